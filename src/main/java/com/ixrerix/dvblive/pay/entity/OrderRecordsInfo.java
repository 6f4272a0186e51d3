/*
 * Holds one page of a user's order history: the user id, mac, page size, total count and an
 * ArrayList of OrderListBean records. Each record carries order and product identity, chnId, an
 * integer price, status and pay mode ints, and pay, effective and expiry times kept as strings.
 * Everything goes through plain accessors with no validation. Nothing here keeps pageSize or total
 * consistent with the list's actual size. toString prints the whole structure, including every
 * record through its own toString.
 */
package com.ixrerix.dvblive.pay.entity;

import java.util.ArrayList;

public class OrderRecordsInfo {

    private String userId;
    private String mac;
    /**
     * pageSize and total are independent ints that default to 0; neither is compared with
     * orderList.size(). A page may therefore hold fewer records than pageSize, or total may exceed
     * the list length, without any error here.
     */
    private int pageSize;
    private int total;
    /**
     * The setter stores the caller's list reference and the getter returns that same reference.
     * Changes made through either side are visible to the other, and the list stays null until it
     * is set.
     */
    private ArrayList<OrderListBean> orderList;

    public String getMac() {
        return mac;
    }

    /**
     * May return null when no list was set, so iterate only after a null check.
     */
    public ArrayList<OrderListBean> getOrderList() {
        return orderList;
    }

    public int getPageSize() {
        return pageSize;
    }

    public int getTotal() {
        return total;
    }

    public String getUserId() {
        return userId;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setOrderList(ArrayList<OrderListBean> orderList) {
        this.orderList = orderList;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("OrderRecordsInfo{");
        sb.append("userId='").append(userId).append('\'');
        sb.append(", mac='").append(mac).append('\'');
        sb.append(", pageSize=").append(pageSize);
        sb.append(", total=").append(total);
        sb.append(", orderList=").append(orderList);
        sb.append('}');
        return sb.toString();
    }

    /**
     * Declared static so records can be created on their own and added to orderList without an
     * outer instance.
     */
    public static class OrderListBean {
        private String orderId;
        private String productId;
        private String productName;
        private int productType;
        private String productTypeName;
        private String chnId;
        /**
         * An int amount with no formatting helper here; JsProduct.getProductPrice shows one way an
         * int price is rendered as text.
         */
        private int price;
        /**
         * All three times are stored as raw Strings and never parsed, so ordering or comparing
         * them is textual unless a caller converts them.
         */
        private String payTime;
        /**
         * The meaning of each status value is not defined in this class; it is stored and returned
         * as given.
         */
        private int status;
        private String effectiveTime;
        private String expiredTime;
        /**
         * An int here, while PayResultInfo and AccountOrderInfo.OrderInfoBean hold payMode as a
         * String.
         */
        private int payMode;

        public String getChnId() {
            return chnId;
        }

        public String getEffectiveTime() {
            return effectiveTime;
        }

        public String getExpiredTime() {
            return expiredTime;
        }

        public String getOrderId() {
            return orderId;
        }

        public int getPayMode() {
            return payMode;
        }

        public String getPayTime() {
            return payTime;
        }

        public int getPrice() {
            return price;
        }

        public String getProductId() {
            return productId;
        }

        public String getProductName() {
            return productName;
        }

        public int getProductType() {
            return productType;
        }

        public String getProductTypeName() {
            return productTypeName;
        }

        public int getStatus() {
            return status;
        }

        public void setChnId(String chnId) {
            this.chnId = chnId;
        }

        public void setEffectiveTime(String effectiveTime) {
            this.effectiveTime = effectiveTime;
        }

        public void setExpiredTime(String expiredTime) {
            this.expiredTime = expiredTime;
        }

        public void setOrderId(String orderId) {
            this.orderId = orderId;
        }

        public void setPayMode(int payMode) {
            this.payMode = payMode;
        }

        public void setPayTime(String payTime) {
            this.payTime = payTime;
        }

        public void setPrice(int price) {
            this.price = price;
        }

        public void setProductId(String productId) {
            this.productId = productId;
        }

        public void setProductName(String productName) {
            this.productName = productName;
        }

        public void setProductType(int productType) {
            this.productType = productType;
        }

        public void setProductTypeName(String productTypeName) {
            this.productTypeName = productTypeName;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        /**
         * Produces one record's text; the outer toString embeds it for each element of orderList.
         */
        @Override
        public String toString() {
            final StringBuffer sb = new StringBuffer("OrderListBean{");
            sb.append("orderId='").append(orderId).append('\'');
            sb.append(", productId='").append(productId).append('\'');
            sb.append(", productName='").append(productName).append('\'');
            sb.append(", productType=").append(productType);
            sb.append(", productTypeName='").append(productTypeName).append('\'');
            sb.append(", chnId='").append(chnId).append('\'');
            sb.append(", price=").append(price);
            sb.append(", payTime='").append(payTime).append('\'');
            sb.append(", status=").append(status);
            sb.append(", effectiveTime='").append(effectiveTime).append('\'');
            sb.append(", expiredTime='").append(expiredTime).append('\'');
            sb.append(", payMode='").append(payMode).append('\'');
            sb.append('}');
            return sb.toString();
        }
    }
}
