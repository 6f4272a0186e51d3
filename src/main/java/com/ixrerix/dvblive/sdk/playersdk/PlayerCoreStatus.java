/*
 * Integer player states numbered 0 to 12 in listed order, plus UN_INIT_SDK at 99, set apart from
 * that run.
 */
package com.ixrerix.dvblive.sdk.playersdk;

/** Player status definitions.  */
public interface PlayerCoreStatus {

    int IDLE = 0;
    int AUTHORIZING = 1;
    int AD_BUFFERING = 2;
    int AD_PLAYING = 3;
    int AD_PAUSED = 4;
    int PREPARING = 5;
    int FIRST_FRAME_BUFFERING = 6;
    int VIDEO_BUFFERING = 7;
    int VIDEO_PLAYING = 8;
    int VIDEO_PAUSED = 9;
    int SUSPENDED = 10;
    int COMPLETE = 11;
    int RELEASED = 12;
    int UN_INIT_SDK = 99;

}
