package com.ixrerix.dvblive.player.auth;

public interface PlayerEngine {
    /**
     * The source can be any PlaySource, since that interface declares no methods.
     */
    void play(String cnCode,String versionCode, String url, String drmurl, PlaySource source);
	void release();
}
