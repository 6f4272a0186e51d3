/*
 * Mutable bean for one VIP right: flags for VIP status and reorder, the right's id, name, int type
 * and description, an end time kept as text, and a list of OrderDetailBean records, each naming a
 * content item and its expiry. Values arrive only through setters and come back unchanged through
 * getters. The boolean getters are named isIsVip and isIsReorder, so by JavaBeans naming their
 * property names are isVip and isReorder. toString nests each order record's own text in the
 * output.
 */
package com.ixrerix.dvblive.pay.entity;

import java.util.List;

public class VipInfo {
  private boolean                  isVip;
  private String                   rightId;
  private String                   rightName;
  private int                      rightType;
  private String                   rightDesc;
  private String                   vipEndTime;
  private boolean                  isReorder;
  /**
   * Stores the list reference given to setOrderDetail, so the getter and the caller share one
   * list; it is null until set.
   */
  private List<OrderDetailBean>    orderDetail;

  public VipInfo() {
  }

  public List<OrderDetailBean> getOrderDetail() {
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

  public int getRightType() {
    return rightType;
  }

  public String getVipEndTime() {
    return vipEndTime;
  }

  public boolean isIsReorder() {
    return isReorder;
  }

  public boolean isIsVip() {
    return isVip;
  }

  public void setIsReorder(boolean isReorder) {
    this.isReorder = isReorder;
  }

  public void setIsVip(boolean isVip) {
    this.isVip = isVip;
  }

  public void setOrderDetail(List<OrderDetailBean> orderDetail) {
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

  public void setRightType(int rightType) {
    this.rightType = rightType;
  }

  public void setVipEndTime(String vipEndTime) {
    this.vipEndTime = vipEndTime;
  }

  @Override
  public String toString() {
    // Booleans print as true or false, String fields are single-quoted with null shown as null,
    // and orderDetail is rendered through List.toString, which calls OrderDetailBean.toString for
    // each element.
    return new StringBuffer("VipInfo{").append("isVip=").append(isVip).append(", rightId='")
        .append(rightId).append('\'').append(", rightName='").append(rightName).append('\'')
        .append(", rightType=").append(rightType).append(", rightDesc='").append(rightDesc)
        .append('\'').append(", vipEndTime='").append(vipEndTime).append('\'').append(", isReorder=")
        .append(isReorder).append(", orderDetail=").append(orderDetail).append('}').toString();
  }

  /**
   * Static nested class, so a record can be built without a VipInfo instance; its three Strings
   * start null, and expiredTime is kept as raw text.
   */
  public static class OrderDetailBean {
    private String       contentId;
    private String       contentName;
    private String       expiredTime;

    public OrderDetailBean() {
    }

    public String getContentId() {
      return contentId;
    }

    public String getContentName() {
      return contentName;
    }

    public String getExpiredTime() {
      return expiredTime;
    }

    public void setContentId(String contentId) {
      this.contentId = contentId;
    }

    public void setContentName(String contentName) {
      this.contentName = contentName;
    }

    public void setExpiredTime(String expiredTime) {
      this.expiredTime = expiredTime;
    }

    @Override
    public String toString() {
      return new StringBuffer("OrderDetailBean{").append("contentId='").append(contentId)
          .append('\'').append(", contentName='").append(contentName).append('\'')
          .append(", expiredTime='").append(expiredTime).append('\'').append('}').toString();
    }
  }
}
