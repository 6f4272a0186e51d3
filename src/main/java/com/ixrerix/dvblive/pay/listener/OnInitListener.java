/*
 * Single callback that reports only whether init succeeded, as a boolean.
 */
package com.ixrerix.dvblive.pay.listener;

public interface OnInitListener {
  void onInitResult(boolean isSuccess);
}
