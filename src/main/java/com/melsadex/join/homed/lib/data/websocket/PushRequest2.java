package com.melsadex.join.homed.lib.data.websocket;

import java.util.List;

/**
 * A request from another device to play something here.
 */
public class PushRequest2 extends BaseWSResp {
	private static final long serialVersionUID = 1L;
	public int playstatus;
	public List<Parameter> parameter;

	/**
	 * What to play: a channel (and a time of it), an event or a video, with the offset in
	 * seconds where playing stopped.
	 */
	public static class Parameter {
		public long channelid;
		public long eventid;
		public long videoid;
		public String seriesid;
		public String name;
		public long starttime;
		public long offtime;

		public long getOfftimeMs() {
			return offtime * 1000L;
		}
	}
}
