/*
 * Plain mutable bean for an application under an enterprise account: numeric id, name and two logo
 * URLs, each behind a getter and setter that store values without checks.
 */
package bap.plugins.weixin.domain;

/**
 * 企业号应用
 */
public class WXAgentInfo {

    /**
     * Integer rather than int, so an id that was never set stays null instead of reading as 0.
     */
    private Integer agentid;
    private String name;
    private String square_logo_url;
    private String round_logo_url;

    public Integer getAgentid() {
        return agentid;
    }

    public void setAgentid(Integer agentid) {
        this.agentid = agentid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSquare_logo_url() {
        return square_logo_url;
    }

    public void setSquare_logo_url(String square_logo_url) {
        this.square_logo_url = square_logo_url;
    }

    public String getRound_logo_url() {
        return round_logo_url;
    }

    public void setRound_logo_url(String round_logo_url) {
        this.round_logo_url = round_logo_url;
    }
}
