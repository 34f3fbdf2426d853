/*
 * Holds the settings of a WeChat official account: its name, id, secret, third-party token,
 * message encryption key and type. Instances come from the static build factory or the setters,
 * and equality depends only on the id and secret.
 */
package bap.plugins.weixin.domain;

import java.io.Serializable;

import org.apache.commons.lang.StringUtils;

/**
 * 微信-公众号参数
 * 
 *
 */
public class WXBaseInfo implements Serializable {

    private static final long serialVersionUID = -1409463015366005078L;
    
    // 公众号名称
    private String appName;
    // 公众号标识
    private String pubId;
    // 公众号密钥
    private String secret;
    // 第三方通信令牌
    private String token;
    // 第三方通信加密密钥
    private String msgAesKey;
    // 公众号类型
    private int appType = 0;
    
    @Override
    public boolean equals(Object obj) {
        // A null argument fails instanceof, so comparing with null returns false.
        if (!(obj instanceof WXBaseInfo)) {
            return false;
        }
        WXBaseInfo baseObject= (WXBaseInfo) obj;
        // Name, token, key and type are ignored. StringUtils.equals treats two nulls as equal, so
        // two objects with null id and null secret compare equal.
        if (StringUtils.equals(getPubId(), baseObject.getPubId())
                && StringUtils.equals(getSecret(), baseObject.getSecret())) {
            return true;
        }
        return false;
    }
    
    /**
     * The appId argument fills pubId and type fills appType; the other arguments map to their
     * same-named fields.
     */
    public static WXBaseInfo build(String name, String appId, String secret, 
            String token, String msgAesKey, int type){
        WXBaseInfo object=new WXBaseInfo();
        object.setAppName(name);
        object.setPubId(appId);
        object.setSecret(secret);
        object.setMsgAesKey(msgAesKey);
        object.setAppType(type);
        object.setToken(token);
        return object;
    }

    @Override
    public int hashCode() {
        // Hashing only pubId, one of the two fields equals compares, keeps equal objects on equal
        // hashes; a null id hashes to 0.
        return pubId == null ? 0 : pubId.hashCode();
    }

    public String getPubId() {
        return pubId;
    }

    public void setPubId(String pubId) {
        this.pubId = pubId;
    }

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getMsgAesKey() {
        return msgAesKey;
    }

    public void setMsgAesKey(String msgAesKey) {
        this.msgAesKey = msgAesKey;
    }

    public int getAppType() {
        return appType;
    }

    public void setAppType(int appType) {
        this.appType = appType;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }
    
    
}
