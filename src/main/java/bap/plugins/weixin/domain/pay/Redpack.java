/*
 * Serializable description of a red packet: wishing text, activity name, remark, count, amount,
 * scene id, packet type and amount type. Every field is set and read through plain accessors with
 * no validation, so consistency between count and amount is not checked here.
 */
package bap.plugins.weixin.domain.pay;

import java.io.Serializable;

/**
 * 红包信息
 */
public class Redpack implements Serializable {

    private static final long serialVersionUID = 7674918311415852851L;

    private String wishing;
    private String actName;
    private String remark;
    /**
     * Primitive int, so an unset count reads as 0 rather than null.
     */
    private int totalNum;
    // 金额，单位元
    private Double totalAmount;
    /**
     * Kept as text, so any leading zeros in the scene id are kept.
     */
    private String sceneId;
    // AppConstants.RedpackType的value
    private int redpacketType;
    private String amtType;

    public String getWishing() {
        return wishing;
    }

    public void setWishing(String wishing) {
        this.wishing = wishing;
    }

    public String getActName() {
        return actName;
    }

    public void setActName(String actName) {
        this.actName = actName;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    /**
     * Returns 0 when the count was never set.
     */
    public int getTotalNum() {
        return totalNum;
    }

    public void setTotalNum(int totalNum) {
        this.totalNum = totalNum;
    }

    /**
     * Boxed Double, so the amount may be null, unlike totalNum and redpacketType, which default to
     * 0.
     */
    public Double getTotalAmount() {
        return totalAmount;
    }

    /**
     * Accepts any Double, including null, negative or fractional amounts.
     */
    public void setTotalAmount(Double totalAmount) {
        this.totalAmount = totalAmount;
    }

    public String getSceneId() {
        return sceneId;
    }

    public void setSceneId(String sceneId) {
        this.sceneId = sceneId;
    }

    /**
     * Returns 0 when the type was never set, since the field is a primitive int.
     */
    public int getRedpacketType() {
        return redpacketType;
    }

    public void setRedpacketType(int redpacketType) {
        this.redpacketType = redpacketType;
    }

    public String getAmtType() {
        return amtType;
    }

    /**
     * Stored as given; no set of allowed values is checked here.
     */
    public void setAmtType(String amtType) {
        this.amtType = amtType;
    }
}
