/*
 * Reports a cancel result as a boolean plus an error code and message.
 */
package com.ixrerix.dvblive.pay.listener;

public interface OnCancelOrderListener {

  void cancelOrderResult(boolean isOrderToPayView, String errorCode, String message);
}
