/*
 * Callback for PayDataManager requests: success flag plus typed response.
 */
package com.melsadex.join.homed.pay;

public interface PayCallBackListener<T> {
	void onCallBack(boolean isSuccessed, T t);
}
