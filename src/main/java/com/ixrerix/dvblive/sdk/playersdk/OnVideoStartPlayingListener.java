package com.ixrerix.dvblive.sdk.playersdk;

public interface OnVideoStartPlayingListener {
    /**
     * @param first true for the first start of a source
     */
    void onVideoStartPlaying(IPlayerCore playerCore, boolean first);
}
