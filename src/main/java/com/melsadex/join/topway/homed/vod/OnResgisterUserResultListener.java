/*
 * Callback delivering the success flag and response of a user registration.
 */
package com.melsadex.join.topway.homed.vod;

import com.melsadex.join.homed.lib.data.BaseResponse;

public interface OnResgisterUserResultListener {
    void onResponseResult(boolean success, BaseResponse response);
}
