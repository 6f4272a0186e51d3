/*
 * Single callback carrying the IPlayerCore that showed a first frame.
 */
package com.ixrerix.dvblive.sdk.playersdk;

public interface OnVideoFirstFrameListener {
    void onVideoFirstFrame(IPlayerCore playerCore);
}
