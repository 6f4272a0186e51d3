/*
 * Selects between two player backends, as each constant's inline comment names.
 */
package com.ixrerix.dvblive.sdk.playersdk;

public enum PlayerType {
    SYSTEM_PLAYER,// android.media.MediaPlayer
    EXO_PLAYER// ExoPlayer
}
