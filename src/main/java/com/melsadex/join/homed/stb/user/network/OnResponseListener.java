/*
 * Outcome callback: onSuccess carries no data, while onFailed carries the failure as an Exception.
 */
package com.melsadex.join.homed.stb.user.network;

public interface OnResponseListener {
    void onSuccess();

    void onFailed(Exception e);
}
