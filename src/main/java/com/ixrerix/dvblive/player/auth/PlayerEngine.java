package com.ixrerix.dvblive.player.auth;

public interface PlayerEngine {
    /**
     * PlayAuthManager passes the access token, the user id, the content id and the play type, in
     * that order; the decision comes back through source.
     */
    void play(String cnCode,String versionCode, String url, String drmurl, PlaySource source);
	void release();
}
