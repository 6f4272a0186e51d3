/*
 * Holds one account order as plain data: the app id, mac, user id, notify URL, wxPlanId and
 * product availability days as strings, plus a nested OrderInfoBean with the order id, pay mode,
 * QR code text and two integer expiry values. Fields are only set and read through accessors, with
 * no checks, so any string or nested bean stays null and any int stays 0 until its setter runs.
 * toString renders every field, and it renders the nested bean through the bean's own toString.
 */
package com.ixrerix.dvblive.pay.entity;

public class AccountOrderInfo {

    private String appId;
    private String mac;
    /**
     * Holds a reference to the nested bean; while it is null, toString prints "null" in its place.
     */
    private OrderInfoBean orderInfo;
    private String userId;
    private String notifyUrl;
    private String wxPlanId;
    /**
     * Kept as a String rather than a number, so a caller that needs day arithmetic must parse it
     * and handle text that is not numeric.
     */
    private String productAvailDays;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public OrderInfoBean getOrderInfo() {
        return orderInfo;
    }

    public void setOrderInfo(OrderInfoBean orderInfo) {
        this.orderInfo = orderInfo;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getNotifyUrl() {
        return notifyUrl;
    }

    public void setNotifyUrl(String notifyUrl) {
        this.notifyUrl = notifyUrl;
    }

    public String getWxPlanId() {
        return wxPlanId;
    }

    public void setWxPlanId(String wxPlanId) {
        this.wxPlanId = wxPlanId;
    }

    public String getProductAvailDays() {
        return productAvailDays;
    }

    public void setProductAvailDays(String productAvailDays) {
        this.productAvailDays = productAvailDays;
    }

    @Override
    public String toString() {
        // StringBuffer.append writes "null" for unset fields, so this never throws; string fields
        // are quoted but orderInfo is not, because it is appended as an object.
        final StringBuffer sb = new StringBuffer("AccountOrderInfo{");
        sb.append("appId='").append(appId).append('\'');
        sb.append(", mac='").append(mac).append('\'');
        sb.append(", orderInfo=").append(orderInfo);
        sb.append(", userId='").append(userId).append('\'');
        sb.append(", notifyUrl='").append(notifyUrl).append('\'');
        sb.append(", wxPlanId='").append(wxPlanId).append('\'');
        sb.append(", productAvailDays='").append(productAvailDays).append('\'');
        sb.append('}');
        return sb.toString();
    }

    /**
     * Declared static so a bean can be built and filled without an outer AccountOrderInfo
     * instance, then attached with setOrderInfo.
     */
    public static class OrderInfoBean {
        private String orderId;
        private String payMode;
        private String qrCode;
        /**
         * Both expiry values are plain ints that default to 0 when unset; nothing in this class
         * gives them a unit or a range.
         */
        private int orderExpires;
        private int qrCodeExpires;

        public String getOrderId() {
            return orderId;
        }

        public void setOrderId(String orderId) {
            this.orderId = orderId;
        }

        public String getPayMode() {
            return payMode;
        }

        public void setPayMode(String payMode) {
            this.payMode = payMode;
        }

        public String getQrCode() {
            return qrCode;
        }

        public void setQrCode(String qrCode) {
            this.qrCode = qrCode;
        }

        public int getOrderExpires() {
            return orderExpires;
        }

        public void setOrderExpires(int orderExpires) {
            this.orderExpires = orderExpires;
        }

        public int getQrCodeExpires() {
            return qrCodeExpires;
        }

        public void setQrCodeExpires(int qrCodeExpires) {
            this.qrCodeExpires = qrCodeExpires;
        }

        @Override
        public String toString() {
            final StringBuffer sb = new StringBuffer("OrderInfoBean{");
            sb.append("orderId='").append(orderId).append('\'');
            sb.append(", payMode='").append(payMode).append('\'');
            sb.append(", qrCode='").append(qrCode).append('\'');
            // Prints qrCodeExpires before orderExpires, the reverse of the field order, so log
            // readers should match values by label rather than by position.
            sb.append(", qrCodeExpires=").append(qrCodeExpires);
            sb.append(", orderExpires=").append(orderExpires);
            sb.append('}');
            return sb.toString();
        }
    }
}
