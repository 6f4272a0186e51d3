/*
 * Mutable bean holding one user's account and VIP rights: identity fields, VIP status kept as
 * ints, location and city-selection settings, and a list of VipInfo entries, one per right. It has
 * only a no-argument constructor plus a getter and setter per field, so it is filled by setters
 * one field at a time and nothing checks or links the values. int fields start at 0 and references
 * at null until set. toString renders the whole object, including each nested VipInfo and its
 * order details, as one line.
 */
package com.ixrerix.dvblive.pay.entity;

import java.util.List;

public class UserRightInfo {
  private String    userId;
  private String    nickname;
  private String    subscriberId;
  private String    headImgUrl;
  /**
   * Kept as an int, not a boolean as in VipInfo; nothing here limits it to 0 or 1, so any value
   * set is stored and printed as is.
   */
  private int       isVip;
  /**
   * A plain String, never parsed here, so its format is whatever the setter received.
   */
  private String    vipEndTime;
  private int       vipType;
  private String    vipName;
  private int       pollingTime;
  private int       loginState;
  private String    productType;
  private String       provinceCode;
  private String       provinceName;
  private String    defaultCity;
  private String    defaultCityCode;
  /**
   * Both city-selection fields are ints with no range check; their meaning comes only from whoever
   * sets them.
   */
  private int    isOpenCitySelectPop;
  private int selectCity;
  /**
   * Holds the exact list reference passed to setVipInfos, and getVipInfos returns that same list,
   * so a change made through either is seen by both; it stays null until set.
   */
  private List<VipInfo> vipInfos;

  public UserRightInfo() {
  }

  public String getDefaultCity() {
    return defaultCity;
  }

  public String getDefaultCityCode() {
    return defaultCityCode;
  }

  public String getHeadImgUrl() {
    return headImgUrl;
  }

  public int getIsOpenCitySelectPop() {
    return isOpenCitySelectPop;
  }

  public int getIsVip() {
    return isVip;
  }

  public int getLoginState() {
    return loginState;
  }

  public String getNickname() {
    return nickname;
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

  public int getSelectCity() {
    return selectCity;
  }

  public String getSubscriberId() {
    return subscriberId;
  }

  public String getUserId() {
    return userId;
  }

  public String getVipEndTime() {
    return vipEndTime;
  }

  public List<VipInfo> getVipInfos() {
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

  public void setIsOpenCitySelectPop(int isOpenCitySelectPop) {
    this.isOpenCitySelectPop = isOpenCitySelectPop;
  }

  public void setIsVip(int isVip) {
    this.isVip = isVip;
  }

  public void setLoginState(int loginState) {
    this.loginState = loginState;
  }

  public void setNickname(String nickname) {
    this.nickname = nickname;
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

  public void setSelectCity(int selectCity) {
    this.selectCity = selectCity;
  }

  public void setSubscriberId(String subscriberId) {
    this.subscriberId = subscriberId;
  }

  public void setUserId(String userId) {
    this.userId = userId;
  }

  public void setVipEndTime(String vipEndTime) {
    this.vipEndTime = vipEndTime;
  }

  public void setVipInfos(List<VipInfo> vipInfos) {
    this.vipInfos = vipInfos;
  }

  public void setVipName(String vipName) {
    this.vipName = vipName;
  }

  public void setVipType(int vipType) {
    this.vipType = vipType;
  }

  /**
   * Fields appear in declaration order except that selectCity comes before isOpenCitySelectPop.
   * String fields are wrapped in single quotes and a null prints as null, so nickname null gives
   * nickname='null'. vipInfos is appended through List.toString, which calls each VipInfo.toString
   * and in turn each OrderDetailBean.toString; a null list prints as vipInfos=null.
   */
  @Override
  public String toString() {
    return new StringBuffer("UserRightInfo{").append("userId='").append(userId).append('\'')
        .append(", nickname='").append(nickname).append('\'').append(", subscriberId='")
        .append(subscriberId).append('\'').append(", headImgUrl='").append(headImgUrl).append('\'')
        .append(", isVip=").append(isVip).append(", vipEndTime='").append(vipEndTime).append('\'')
        .append(", vipType=").append(vipType).append(", vipName='").append(vipName).append('\'')
        .append(", pollingTime=").append(pollingTime).append(", loginState=").append(loginState)
        .append(", productType='").append(productType).append('\'').append(", provinceCode='")
        .append(provinceCode).append('\'').append(", provinceName='").append(provinceName)
        .append('\'').append(", defaultCity='").append(defaultCity).append('\'')
        .append(", defaultCityCode='").append(defaultCityCode).append('\'').append(", selectCity=")
        .append(selectCity).append(", isOpenCitySelectPop=").append(isOpenCitySelectPop)
        .append(", vipInfos=").append(vipInfos).append('}').toString();
  }
}
