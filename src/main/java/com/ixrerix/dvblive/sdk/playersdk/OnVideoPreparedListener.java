/*
 * Single callback carrying the IPlayerCore whose source was prepared.
 */
package com.ixrerix.dvblive.sdk.playersdk;

public interface OnVideoPreparedListener {
    void onVideoPrepared(IPlayerCore playerCore);
}
