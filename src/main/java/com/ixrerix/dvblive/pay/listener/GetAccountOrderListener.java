/*
 * Single callback that delivers an AccountOrderInfo together with an error code and message.
 */
package com.ixrerix.dvblive.pay.listener;

import com.ixrerix.dvblive.pay.entity.AccountOrderInfo;

public interface GetAccountOrderListener {
  void onGetLoginQRCode(AccountOrderInfo alipayResultInfo, String errorCode, String errorMsg);
}
