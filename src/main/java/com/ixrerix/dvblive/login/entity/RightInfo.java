/*
 * Holds one membership right as text fields, plus the list of ordered items it covers. UserInfo
 * and VipUserInfo each carry a list of these. Flags such as isVip and isReorder are strings here,
 * while UserInfo and VipUserInfo store isVip as an int. Values must therefore be converted when
 * they are copied between these types.
 */
package com.ixrerix.dvblive.login.entity;

import java.util.List;

/**
 * 会员信息
 */
public class RightInfo {

    private String isVip;
    private String rightId;
    private String rightName;
    private String rightType;
    private String rightDesc;
    private String vipEndTime;
    private String isReorder;
    /**
     * May be null or empty because nothing here creates a default list. The getter returns the
     * stored reference itself, so changes a caller makes through it show in this object.
     */
    private List<OrderDetail> orderDetail;

    public String getIsReorder() {
        return isReorder;
    }

    public String getIsVip() {
        return isVip;
    }

    public List<OrderDetail> getOrderDetail() {
        return orderDetail;
    }

    public String getRightDesc() {
        return rightDesc;
    }

    public String getRightId() {
        return rightId;
    }

    public String getRightName() {
        return rightName;
    }

    public String getRightType() {
        return rightType;
    }

    public String getVipEndTime() {
        return vipEndTime;
    }

    public void setIsReorder(String isReorder) {
        this.isReorder = isReorder;
    }

    public void setIsVip(String isVip) {
        this.isVip = isVip;
    }

    public void setOrderDetail(List<OrderDetail> orderDetail) {
        this.orderDetail = orderDetail;
    }

    public void setRightDesc(String rightDesc) {
        this.rightDesc = rightDesc;
    }

    public void setRightId(String rightId) {
        this.rightId = rightId;
    }

    public void setRightName(String rightName) {
        this.rightName = rightName;
    }

    public void setRightType(String rightType) {
        this.rightType = rightType;
    }

    public void setVipEndTime(String vipEndTime) {
        this.vipEndTime = vipEndTime;
    }

    @Override
    public String toString() {
        // The output is labelled VipInfo, not RightInfo, so log searches must use that label. A
        // null orderDetail prints as null, and a list prints each OrderDetail through its own
        // toString.
        return new StringBuffer("VipInfo{")
                .append("isVip='").append(isVip).append('\'')
                .append(", rightId='").append(rightId).append('\'')
                .append(", rightName='").append(rightName).append('\'')
                .append(", rightType='").append(rightType).append('\'')
                .append(", rightDesc='").append(rightDesc).append('\'')
                .append(", vipEndTime='").append(vipEndTime).append('\'')
                .append(", isReorder='").append(isReorder).append('\'')
                .append(", orderDetail=").append(orderDetail)
                .append('}').toString();
    }
}
