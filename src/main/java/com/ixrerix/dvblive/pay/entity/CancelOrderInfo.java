package com.ixrerix.dvblive.pay.entity;

/**
 * Cancel result: the id of the order that was cancelled.
 */
public class CancelOrderInfo {

    private String orderId;

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    @Override
    public String toString() {
        return "CancelOrderInfo{orderId='" + orderId + "'}";
    }
}
