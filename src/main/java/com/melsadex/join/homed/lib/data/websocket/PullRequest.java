package com.melsadex.join.homed.lib.data.websocket;

/**
 * A request from another device to pull what this one plays.
 */
public class PullRequest extends BaseWSResp {
	private static final long serialVersionUID = 1L;
	public String sessionid;
	public long srcuserid;
	public long srchomeid;
	public long srcdeviceid;
}
