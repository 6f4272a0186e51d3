/*
 * Delivers a PayAuthInfo typed with JsProduct, plus an error code and message.
 */
package com.ixrerix.dvblive.pay.listener;

import com.ixrerix.dvblive.pay.entity.JsProduct;
import com.ixrerix.dvblive.pay.entity.PayAuthInfo;

public interface OnGetProductListListener {
  void onGetProductList(PayAuthInfo<JsProduct> payAuthInfo, String errorCode,String errorMsg);
}
