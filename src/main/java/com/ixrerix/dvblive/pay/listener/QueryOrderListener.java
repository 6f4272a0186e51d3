/*
 * Delivers PayResultInfo entries as a concrete ArrayList, plus an error code and message.
 */
package com.ixrerix.dvblive.pay.listener;

import com.ixrerix.dvblive.pay.entity.PayResultInfo;

import java.util.ArrayList;

public interface QueryOrderListener {

  void onPayResult(ArrayList<PayResultInfo> payResultInfos, String errorCode, String errorMsg);
}
