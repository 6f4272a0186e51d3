package com.ixrerix.dvblive.sdk.playersdk;

/**
 * Accepted by the player and not called: it plays no ads and switches no resolution by itself.
 */
public interface OnVideoResolutionAutoChangedListener {
}
