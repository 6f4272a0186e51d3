package com.melsadex.join.homed.stb.component.ds;

/**
 * Answer of a video's auth_source: the url to play (empty when not authorised).
 */
public class AuthResponse {
    public int ret;
    public String msg;
    public String url;
}
