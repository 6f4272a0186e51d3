/*
 * Callback through which the player reports state changes to its controller, passing one of the
 * STATE_ codes, from 0 for play to 8 for seek complete.
 */
package com.melsadex.join.topway.homed.vod.video;

public interface VideoPlayerControlListener {
    
    public final static int STATE_PLAY = 0;
    public final static int STATE_PAUSE = 1;
    public final static int STATE_STOP = 2;
    public final static int STATE_BACKWARD = 3;
    public final static int STATE_FASTWARD = 4;
    public final static int STATE_BACKWARD_ONE = 5;
    public final static int STATE_FASTWARD_ONE = 6;
    public final static int STATE_DURATION_INFO = 7;
    public final static int STATE_SEEK_COMPLETE = 8;

    public void notifyPlayerStateChanged(int state);
}
