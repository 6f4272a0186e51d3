package com.kk.taurus.playerbase.event;

import android.os.Bundle;

/**
 * Player events: -99001 source set, -99004 start, -99005 pause, -99006 resume, -99007 stop,
 * -99008 reset, -99009 release, -99010/-99011 buffering start/end, -99014 seek complete, -99015
 * first frame, -99016 complete, -99017 video size (int_arg1 width, int_arg2 height), -99018
 * prepared, -99019 timer update (position, duration), -99032 buffer percent, -99053 info (what,
 * extra).
 */
public interface OnPlayerEventListener {
    void onPlayerEvent(int eventCode, Bundle bundle);
}
