/*
 * Callback that receives SDK start-up outcome, error code and message.
 */
package com.ixrerix.dvblive.base;

public interface  SdkInitResultListener {
    void onInitDone(boolean isSuccess, String errorCode, String message);
}
