/*
 * Carries one user's profile as filled from outside. It covers identity, nickname and avatar,
 * login state and type, and province, city and county names with their codes. It also holds VIP
 * status with its end time, phone, area type, group and a list of rights. Every field goes through
 * plain accessors with no checks or links between fields, and toString writes them all on one line
 * for logging.
 */
package com.ixrerix.dvblive.login.entity;

import java.util.List;

public class UserInfo {

    /**
     * Printed by toString under the label userId, not uid.
     */
    private String uid;
    private String nickname;
    private String openid;
    /**
     * Printed by toString under the label headImgUrl.
     */
    private String headimgurl;
    /**
     * Stored as text, unlike loginType, which is an int.
     */
    private String loginState;
    /**
     * Each name and code pair, such as cityHz and cityCode, is stored separately. Setting one
     * never updates the other, so callers must keep the pair matching.
     */
    private String cityHz;
    private String cityCode;
    private String countyHz;
    private String countyCode;
    private String provinceCode;
    private String provinceHz;
    /**
     * An int, while the LoginType constants are strings such as "1" or "11". The two must be
     * converted before they are compared; for example, "11" must become 11.
     */
    private int loginType;
    /**
     * An int flag, unlike the string isVip in RightInfo, and it reads 0 when never set.
     */
    private int isVip;
    /**
     * Kept as text; this class neither parses nor checks the end time.
     */
    private String vipEndTime;
    private String phone;
    private String areaType;
    private String userGroup;
    /**
     * May be null. The getter hands back the stored list, so edits made through it change this
     * object.
     */
    private List<RightInfo> vipInfos;


    public String getAreaType() {
        return areaType;
    }

    public String getCityCode() {
        return cityCode;
    }

    public String getCityHz() {
        return cityHz;
    }

    public String getCountyCode() {
        return countyCode;
    }

    public String getCountyHz() {
        return countyHz;
    }

    public String getHeadimgurl() {
        return headimgurl;
    }

    public int getIsVip() {
        return isVip;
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

    public String getProvinceCode() {
        return provinceCode;
    }

    public String getProvinceHz() {
        return provinceHz;
    }

    public String getUid() {
        return uid;
    }

    public String getUserGroup() {
        return userGroup;
    }

    public String getVipEndTime() {
        return vipEndTime;
    }

    public List<RightInfo> getVipInfos() {
        return vipInfos;
    }

    public void setAreaType(String areaType) {
        this.areaType = areaType;
    }

    public void setCityCode(String cityCode) {
        this.cityCode = cityCode;
    }

    public void setCityHz(String cityHz) {
        this.cityHz = cityHz;
    }

    public void setCountyCode(String countyCode) {
        this.countyCode = countyCode;
    }

    public void setCountyHz(String countyHz) {
        this.countyHz = countyHz;
    }

    public void setHeadimgurl(String headimgurl) {
        this.headimgurl = headimgurl;
    }

    public void setIsVip(int isVip) {
        this.isVip = isVip;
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

    public void setProvinceCode(String provinceCode) {
        this.provinceCode = provinceCode;
    }

    public void setProvinceHz(String provinceHz) {
        this.provinceHz = provinceHz;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setUserGroup(String userGroup) {
        this.userGroup = userGroup;
    }

    public void setVipEndTime(String vipEndTime) {
        this.vipEndTime = vipEndTime;
    }

    public void setVipInfos(List<RightInfo> vipInfos) {
        this.vipInfos = vipInfos;
    }

    @Override
    public String toString() {
        // Null fields print as the text null and ints print as numbers. vipInfos expands each
        // RightInfo and its orders through their own toString, so one call can produce a long
        // line.
        return new StringBuffer("UserInfo{")
                .append("userId='").append(uid).append('\'')
                .append(", nickname='").append(nickname).append('\'')
                .append(", openid='").append(openid).append('\'')
                .append(", headImgUrl='").append(headimgurl).append('\'')
                .append(", loginState=").append(loginState).append('\'')
                .append(", cityHz=").append(cityHz).append('\'')
                .append(", cityCode=").append(cityCode).append('\'')
                .append(", countyHz=").append(countyHz).append('\'')
                .append(", countyCode=").append(countyCode).append('\'')
                .append(", provinceCode=").append(provinceCode).append('\'')
                .append(", provinceHz=").append(provinceHz).append('\'')
                .append(", loginType=").append(loginType).append('\'')
                .append(", isVip=").append(isVip).append('\'')
                .append(", vipEndTime=").append(vipEndTime).append('\'')
                .append(", phone=").append(phone).append('\'')
                .append(", areaType=").append(areaType).append('\'')
                .append(", userGroup=").append(userGroup).append('\'')
                .append(", vipInfos=").append(vipInfos).append('\'')
                .append('}')
                .toString();
    }
}
