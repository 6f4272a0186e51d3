/*
 * Carries a VIP-oriented view of a user. It covers identity and profile, the VIP flag, type, name
 * and end time, login state, mode and type, and a polling time. It also holds product type,
 * language, update time, province and city choices, and the list of rights. Like UserInfo, it is a
 * plain holder whose accessors store and return values as given. Several names differ from
 * UserInfo, such as userId instead of uid and headImgUrl instead of headimgurl, so copying between
 * the two means mapping each field by hand.
 */
package com.ixrerix.dvblive.login.entity;

import java.util.List;

public class VipUserInfo {

    /**
     * Named userId here, while UserInfo stores uid and only uses the userId label in its toString.
     */
    private String userId;
    private String nickname;
    /**
     * An int flag that defaults to 0 when unset, while RightInfo holds isVip as a string.
     */
    private int isVip;
    private String vipEndTime;
    /**
     * An int, with no value range checked here.
     */
    private int vipType;
    /**
     * An int that defaults to 0 when never set, and this class fixes no unit for it. Callers must
     * decide what a 0 means.
     */
    private int pollingTime;
    /**
     * Text, while loginType below is an int; loginMode is a third, separate text field.
     */
    private String loginState;
    private String productType;
    private String loginMode;
    /**
     * An int, so matching it against the string LoginType codes needs a conversion, for example
     * turning the string "4" into the number 4.
     */
    private int loginType;
    private String openid;
    /**
     * Free text; nothing here checks it against a list of allowed values.
     */
    private String language;
    /**
     * Held as a string, with no format checked.
     */
    private String updateTime;
    /**
     * An int that reads 0 when never set; no value range is enforced.
     */
    private int sex;
    private String phone;
    private String headImgUrl;
    private String subscriberId;
    private String vipName;
    /**
     * provinceCode and provinceName are separate fields, and setting one does not change the
     * other.
     */
    private String provinceCode;
    private String provinceName;
    /**
     * defaultCity, defaultCityCode and selectCity are stored separately. Nothing here keeps the
     * selected city in step with the default pair.
     */
    private String defaultCity;
    private String defaultCityCode;
    private String selectCity;
    /**
     * A string, not a boolean, so callers must compare its text rather than test it directly.
     */
    private String isOpenCitySelectPop;
    /**
     * May be null. The getter returns the stored list itself, so edits made through it change this
     * object.
     */
    private List<RightInfo> vipInfos;

    public String getDefaultCity() {
        return defaultCity;
    }

    public String getDefaultCityCode() {
        return defaultCityCode;
    }

    public String getHeadImgUrl() {
        return headImgUrl;
    }

    public String getIsOpenCitySelectPop() {
        return isOpenCitySelectPop;
    }

    public int getIsVip() {
        return isVip;
    }

    public String getLanguage() {
        return language;
    }

    public String getLoginMode() {
        return loginMode;
    }

    public String getLoginState() {
        return loginState;
    }

    public int getLoginType() {
        return loginType;
    }

    public String getNickname() {
        return nickname;
    }

    public String getOpenid() {
        return openid;
    }

    public String getPhone() {
        return phone;
    }

    public int getPollingTime() {
        return pollingTime;
    }

    public String getProductType() {
        return productType;
    }

    public String getProvinceCode() {
        return provinceCode;
    }

    public String getProvinceName() {
        return provinceName;
    }

    public String getSelectCity() {
        return selectCity;
    }

    public int getSex() {
        return sex;
    }

    public String getSubscriberId() {
        return subscriberId;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public String getUserId() {
        return userId;
    }

    public String getVipEndTime() {
        return vipEndTime;
    }

    public List<RightInfo> getVipInfos() {
        return vipInfos;
    }

    public String getVipName() {
        return vipName;
    }

    public int getVipType() {
        return vipType;
    }

    public void setDefaultCity(String defaultCity) {
        this.defaultCity = defaultCity;
    }

    public void setDefaultCityCode(String defaultCityCode) {
        this.defaultCityCode = defaultCityCode;
    }

    public void setHeadImgUrl(String headImgUrl) {
        this.headImgUrl = headImgUrl;
    }

    public void setIsOpenCitySelectPop(String isOpenCitySelectPop) {
        this.isOpenCitySelectPop = isOpenCitySelectPop;
    }

    public void setIsVip(int isVip) {
        this.isVip = isVip;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setLoginMode(String loginMode) {
        this.loginMode = loginMode;
    }

    public void setLoginState(String loginState) {
        this.loginState = loginState;
    }

    public void setLoginType(int loginType) {
        this.loginType = loginType;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setOpenid(String openid) {
        this.openid = openid;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setPollingTime(int pollingTime) {
        this.pollingTime = pollingTime;
    }

    public void setProductType(String productType) {
        this.productType = productType;
    }

    public void setProvinceCode(String provinceCode) {
        this.provinceCode = provinceCode;
    }

    public void setProvinceName(String provinceName) {
        this.provinceName = provinceName;
    }

    public void setSelectCity(String selectCity) {
        this.selectCity = selectCity;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public void setSubscriberId(String subscriberId) {
        this.subscriberId = subscriberId;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setVipEndTime(String vipEndTime) {
        this.vipEndTime = vipEndTime;
    }

    public void setVipInfos(List<RightInfo> vipInfos) {
        this.vipInfos = vipInfos;
    }

    public void setVipName(String vipName) {
        this.vipName = vipName;
    }

    public void setVipType(int vipType) {
        this.vipType = vipType;
    }

    @Override
    public String toString() {
        // Prints int fields bare and text fields in single quotes, and null values as null. It
        // expands each RightInfo in vipInfos through its own toString.
        return new StringBuffer("VipUserInfo{")
                .append("userId='").append(userId).append('\'')
                .append(", nickname='").append(nickname).append('\'')
                .append(", isVip=").append(isVip)
                .append(", vipEndTime='").append(vipEndTime).append('\'')
                .append(", vipType=").append(vipType)
                .append(", pollingTime=").append(pollingTime)
                .append(", loginState='").append(loginState).append('\'')
                .append(", productType='").append(productType).append('\'')
                .append(", loginMode='").append(loginMode).append('\'')
                .append(", loginType=").append(loginType)
                .append(", openid='").append(openid).append('\'')
                .append(", language='").append(language).append('\'')
                .append(", updateTime='").append(updateTime).append('\'')
                .append(", sex=").append(sex)
                .append(", phone='").append(phone).append('\'')
                .append(", headImgUrl='").append(headImgUrl).append('\'')
                .append(", subscriberId='").append(subscriberId).append('\'')
                .append(", vipName='").append(vipName).append('\'')
                .append(", provinceCode='").append(provinceCode).append('\'')
                .append(", provinceName='").append(provinceName).append('\'')
                .append(", defaultCity='").append(defaultCity).append('\'')
                .append(", defaultCityCode='").append(defaultCityCode).append('\'')
                .append(", selectCity='").append(selectCity).append('\'')
                .append(", isOpenCitySelectPop='").append(isOpenCitySelectPop).append('\'')
                .append(", vipInfos=").append(vipInfos)
                .append('}')
                .toString();
    }
}
