/*
 * Single callback delivering an OrderRecordsInfo with an error code and message.
 */
package com.ixrerix.dvblive.pay.listener;

import com.ixrerix.dvblive.pay.entity.OrderRecordsInfo;

public interface GetOrderRecordListener {

  void getOrderRecord(OrderRecordsInfo info, String errorCode, String errorMsg);
}
