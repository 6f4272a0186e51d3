/*
 * Single callback carrying the IPlayerCore whose video completed.
 */
package com.ixrerix.dvblive.sdk.playersdk;

public interface OnVideoCompleteListener {
    void onVideoComplete(IPlayerCore playerCore);
}
