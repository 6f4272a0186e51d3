/*
 * Holds the outcome of one payment as six Strings: order id, status, pay mode, expiry time,
 * message and product id. They are set and read through plain accessors with no parsing or checks,
 * and toString prints all six fields for inspection.
 */
package com.ixrerix.dvblive.pay.entity;

public class PayResultInfo {

    private String orderId;
    /**
     * Status is a String here, unlike the int status in OrderRecordsInfo.OrderListBean, so compare
     * it with equals and not with ==.
     */
    private String status;
    private String payMode;
    /**
     * Kept as unparsed text, in the same way as OrderListBean.expiredTime.
     */
    private String expiredTime;
    private String message;
    private String productId;

    public String getExpiredTime() {
        return expiredTime;
    }

    public String getMessage() {
        return message;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPayMode() {
        return payMode;
    }

    public String getProductId() {
        return productId;
    }

    public String getStatus() {
        return status;
    }

    public void setExpiredTime(String expiredTime) {
        this.expiredTime = expiredTime;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setPayMode(String payMode) {
        this.payMode = payMode;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    @Override
    public String toString() {
        // String concatenation renders unset fields as "null" instead of throwing.
        return "PayResultInfo{" +
                "orderId='" + orderId + '\'' +
                ", status='" + status + '\'' +
                ", payMode='" + payMode + '\'' +
                ", expiredTime='" + expiredTime + '\'' +
                ", message='" + message + '\'' +
                ", productId='" + productId + '\'' +
                '}';
    }
}
