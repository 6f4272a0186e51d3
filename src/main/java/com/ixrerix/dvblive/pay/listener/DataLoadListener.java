/*
 * Generic callback giving a load result, typed data, error fields and a cache flag.
 */
package com.ixrerix.dvblive.pay.listener;

public interface DataLoadListener<T> {

  void onDataLoad(boolean success, T data, String errorCode, String errorMsg, boolean fromCache);
}
