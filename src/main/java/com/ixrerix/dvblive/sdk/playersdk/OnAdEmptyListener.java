/*
 * Single callback that hands back the IPlayerCore that raised it.
 */
package com.ixrerix.dvblive.sdk.playersdk;

public interface OnAdEmptyListener {
    void onAdEmpty(IPlayerCore playerCore);
}
