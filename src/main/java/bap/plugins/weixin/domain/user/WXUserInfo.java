/*
 * One bean shared by two kinds of user record: service account followers fill the first block of
 * fields and enterprise members the second, so for any one user most fields of the other block
 * stay null. Getters and setters keep the underscored names, such as getSubscribe_time, and store
 * or return every value, lists included, by reference with no checks.
 */
package bap.plugins.weixin.domain.user;

import java.io.Serializable;
import java.util.List;

/**
 * 微信用户信息：服务号关注者与企业号成员共用，字段名即接口JSON的键名
 */
public class WXUserInfo implements Serializable {

    /**
     * Fixed serialization version id; adding fields keeps old serialized forms readable, while
     * removing or retyping one can break them.
     */
    private static final long serialVersionUID = 8842514861359412280L;

    // 服务号关注者
    private Integer subscribe;
    /**
     * Follower id within one service account; for an enterprise member this stays null and userid
     * is used instead.
     */
    private String openid;
    private String nickname;
    /**
     * Held as a String, so whatever value the source sends is kept unchanged.
     */
    private String sex;
    private String city;
    private String country;
    private String province;
    private String language;
    private String headimgurl;
    /**
     * Boxed Long, so a missing time stays null rather than 0.
     */
    private Long subscribe_time;
    private String unionid;
    private String remark;
    /**
     * Integer, the same type as GroupInfo's id field.
     */
    private Integer groupid;
    // 企业号成员
    private String userid;
    private String weixinid;
    private String email;
    private String mobile;
    private String position;
    private String name;
    /**
     * Integer ids, the same type as DepartmentInfo's id; a member may list several.
     */
    private List<Integer> department;
    private Integer status;
    private String avatar_mediaid;
    /**
     * A list here, unlike DepartmentInfo's single Integer order.
     */
    private List<Integer> order;
    private String telephone;
    /**
     * Integer rather than Boolean, so whatever number the source sends is kept as is.
     */
    private Integer hide_mobile;
    /**
     * Integer rather than Boolean; null means the value was never set.
     */
    private Integer enable;
    private String english_name;
    /**
     * Integer rather than Boolean, so any numeric value passes through unchanged.
     */
    private Integer isleader;

    /**
     * Boxed Integer, so null for an absent value is distinct from 0.
     */
    public Integer getSubscribe() {
        return subscribe;
    }

    public void setSubscribe(Integer subscribe) {
        this.subscribe = subscribe;
    }

    public String getOpenid() {
        return openid;
    }

    /**
     * No format or emptiness check; an empty string is stored as is.
     */
    public void setOpenid(String openid) {
        this.openid = openid;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getHeadimgurl() {
        return headimgurl;
    }

    public void setHeadimgurl(String headimgurl) {
        this.headimgurl = headimgurl;
    }

    public Long getSubscribe_time() {
        return subscribe_time;
    }

    public void setSubscribe_time(Long subscribe_time) {
        this.subscribe_time = subscribe_time;
    }

    public String getUnionid() {
        return unionid;
    }

    public void setUnionid(String unionid) {
        this.unionid = unionid;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public Integer getGroupid() {
        return groupid;
    }

    public void setGroupid(Integer groupid) {
        this.groupid = groupid;
    }

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getWeixinid() {
        return weixinid;
    }

    public void setWeixinid(String weixinid) {
        this.weixinid = weixinid;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<Integer> getDepartment() {
        return department;
    }

    /**
     * Keeps the caller's list reference, so later changes to that list show through getDepartment.
     */
    public void setDepartment(List<Integer> department) {
        this.department = department;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public String getAvatar_mediaid() {
        return avatar_mediaid;
    }

    public void setAvatar_mediaid(String avatar_mediaid) {
        this.avatar_mediaid = avatar_mediaid;
    }

    public List<Integer> getOrder() {
        return order;
    }

    /**
     * Keeps the caller's list reference without copying or checking its length against department.
     */
    public void setOrder(List<Integer> order) {
        this.order = order;
    }

    public String getTelephone() {
        return telephone;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    public Integer getHide_mobile() {
        return hide_mobile;
    }

    public void setHide_mobile(Integer hide_mobile) {
        this.hide_mobile = hide_mobile;
    }

    public Integer getEnable() {
        return enable;
    }

    public void setEnable(Integer enable) {
        this.enable = enable;
    }

    public String getEnglish_name() {
        return english_name;
    }

    public void setEnglish_name(String english_name) {
        this.english_name = english_name;
    }

    public Integer getIsleader() {
        return isleader;
    }

    public void setIsleader(Integer isleader) {
        this.isleader = isleader;
    }
}
