package com.ixrerix.dvblive.sdk.playersdk;

public interface OnVideoLoadingListener {
    /**
     * @param percent 0 when buffering starts, 100 when it ends
     */
    void onVideoLoading(IPlayerCore playerCore, int percent);
}
