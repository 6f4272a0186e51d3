/*
 * Control surface for a player: it receives player events and state changes, prepares or sets a
 * data source, and starts, pauses or stops playback.
 */
package com.kk.taurus.playerbase.player;

import android.os.Bundle;

import com.kk.taurus.playerbase.entity.DataSource;

public interface PlayerControl {
    void onPlayerEvent(int eventCode, Bundle bundle);

    void onStateChanged(int stateCode, Bundle bundle);

    int prepare(DataSource dataSource);

    void setDataSource(DataSource dataSource);

    void start();

    void pause();

    void stop();
}
