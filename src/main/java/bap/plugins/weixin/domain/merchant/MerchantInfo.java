/*
 * Serializable record of a payment merchant: its API key, merchant id and display name, held in
 * plain fields behind unchecked setters.
 */
package bap.plugins.weixin.domain.merchant;

import java.io.Serializable;

/**
 * 微信支付商户
 */
public class MerchantInfo implements Serializable {

    /**
     * Fixed serialization version id; it must change if a field change should make old serialized
     * forms unreadable.
     */
    private static final long serialVersionUID = 6103810849197860622L;

    // 商户API密钥
    private String apiKey;
    /**
     * Kept as text, so any leading zeros in the id stay as they were.
     */
    private String mchId;
    private String mchName;

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public String getMchId() {
        return mchId;
    }

    public void setMchId(String mchId) {
        this.mchId = mchId;
    }

    public String getMchName() {
        return mchName;
    }

    public void setMchName(String mchName) {
        this.mchName = mchName;
    }
}
