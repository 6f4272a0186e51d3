package com.kk.taurus.playerbase.provider;

/**
 * Resolves a DataSource before it plays and hears how its playback goes.
 */
public interface IDataProvider {

    int MSG_SOURCE_PLAYING = 8;
    int MSG_SOURCE_RESET = 9;
    int MSG_SOURCE_RELEASED = 10;

    /**
     * Told 8 once the player has the source, 9 on reset and 10 on release.
     */
    void onSourceMessage(int msg);
}
