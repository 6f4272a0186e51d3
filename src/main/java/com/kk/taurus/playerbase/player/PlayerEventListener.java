/*
 * Receiver for player events, each given as an integer code with a Bundle of extra data.
 */
package com.kk.taurus.playerbase.player;

import android.os.Bundle;

public interface PlayerEventListener {
    void onPlayerEvent(int what, Bundle bundle);
}
