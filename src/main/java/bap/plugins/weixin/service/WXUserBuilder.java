/*
 * Builds a WXUserInfo through chained setter calls. newBuilder makes one empty instance, each
 * setter copies its argument onto it and returns the same builder, and build hands back that
 * instance. build does not copy, so setters called after build still change the object already
 * returned, and calling build twice gives the same object. Fields never set keep whatever the
 * WXUserInfo constructor gives them.
 */
package bap.plugins.weixin.service;

import bap.plugins.weixin.domain.user.WXUserInfo;

import java.util.List;

/**
 * 微信用户信息建造者
 *
 */
public class WXUserBuilder {
    /**
     * 微信用户对象
     */
    private WXUserInfo userInfo;

    /**
     * 构造函数
     */
    private WXUserBuilder() {
        // The only WXUserInfo this builder ever touches is created here, so one builder serves one
        // user.
        this.userInfo = new WXUserInfo();
    }

    /**
     * 创建新的建造者实例
     *
     * @return WXUserBuilder对象
     */
    public static WXUserBuilder newBuilder() {
        // The constructor is private, so this is the only way to get a builder.
        return new WXUserBuilder();
    }

    /**
     * 返回WXUserInfo对象
     *
     * @return WXUserInfo对象
     */
    public WXUserInfo build() {
        return this.userInfo;
    }

    /**
     * Each setter passes its value through unchanged, nulls included, and returns this so calls
     * can be chained.
     */
    public WXUserBuilder setSubscribe(Integer subscribe) {
        this.userInfo.setSubscribe(subscribe);
        return this;
    }

    public WXUserBuilder setOpenid(String openid) {
        this.userInfo.setOpenid(openid);
        return this;
    }

    public WXUserBuilder setNickname(String nickname) {
        this.userInfo.setNickname(nickname);
        return this;
    }

    public WXUserBuilder setSex(String sex) {
        this.userInfo.setSex(sex);
        return this;
    }

    public WXUserBuilder setCity(String city) {
        this.userInfo.setCity(city);
        return this;
    }

    public WXUserBuilder setCountry(String country) {
        this.userInfo.setCountry(country);
        return this;
    }

    public WXUserBuilder setProvince(String province) {
        this.userInfo.setProvince(province);
        return this;
    }

    public WXUserBuilder setLanguage(String language) {
        this.userInfo.setLanguage(language);
        return this;
    }

    public WXUserBuilder setHeadimgurl(String headimgurl) {
        this.userInfo.setHeadimgurl(headimgurl);
        return this;
    }

    /**
     * Takes a Long and passes it on as is; no unit conversion happens here.
     */
    public WXUserBuilder setSubscribe_time(Long subscribe_time) {
        this.userInfo.setSubscribe_time(subscribe_time);
        return this;
    }

    public WXUserBuilder setUnionid(String unionid) {
        this.userInfo.setUnionid(unionid);
        return this;
    }

    public WXUserBuilder setRemark(String remark) {
        this.userInfo.setRemark(remark);
        return this;
    }

    public WXUserBuilder setGroupid(Integer groupid) {
        this.userInfo.setGroupid(groupid);
        return this;
    }

    public WXUserBuilder setUserid(String userid) {
        this.userInfo.setUserid(userid);
        return this;
    }

    public WXUserBuilder setWeixinid(String weixinid) {
        this.userInfo.setWeixinid(weixinid);
        return this;
    }

    public WXUserBuilder setEmail(String email) {
        this.userInfo.setEmail(email);
        return this;
    }

    public WXUserBuilder setMobile(String mobile) {
        this.userInfo.setMobile(mobile);
        return this;
    }

    public WXUserBuilder setPosition(String position) {
        this.userInfo.setPosition(position);
        return this;
    }

    public WXUserBuilder setName(String name) {
        this.userInfo.setName(name);
        return this;
    }

    /**
     * No check is made on the list; a null or empty list is passed on as is.
     */
    public WXUserBuilder setDepartment(List<Integer> department) {
        this.userInfo.setDepartment(department);
        return this;
    }

    public WXUserBuilder setStatus(Integer status) {
        this.userInfo.setStatus(status);
        return this;
    }

    public WXUserBuilder setAvatar_mediaid(String avatar_mediaid) {
        this.userInfo.setAvatar_mediaid(avatar_mediaid);
        return this;
    }

    /**
     * Passed on as given, with no check that its size matches the department list.
     */
    public WXUserBuilder setOrder(List<Integer> order) {
        this.userInfo.setOrder(order);
        return this;
    }

    public WXUserBuilder setTelephone(String telephone) {
        this.userInfo.setTelephone(telephone);
        return this;
    }

    public WXUserBuilder setHide_mobile(Integer hide_mobile) {
        this.userInfo.setHide_mobile(hide_mobile);
        return this;
    }

    /**
     * Integer flags such as this one are passed on without range checks.
     */
    public WXUserBuilder setEnable(Integer enable) {
        this.userInfo.setEnable(enable);
        return this;
    }

    public WXUserBuilder setEnglish_name(String english_name) {
        this.userInfo.setEnglish_name(english_name);
        return this;
    }

    public WXUserBuilder setIsleader(Integer isleader) {
        this.userInfo.setIsleader(isleader);
        // Flags of this kind have no defaulting here; an unset one stays as WXUserInfo leaves it.
        return this;
    }

}
