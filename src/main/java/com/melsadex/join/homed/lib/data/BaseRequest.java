package com.melsadex.join.homed.lib.data;

/**
 * Common part of the JSON bodies posted to Homed: the user's access token.
 */
public class BaseRequest {
	public String accesstoken;
}
