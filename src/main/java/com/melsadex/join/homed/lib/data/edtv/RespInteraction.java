package com.melsadex.join.homed.lib.data.edtv;

import com.melsadex.join.homed.lib.data.BaseResponse;

import com.melsadex.google.gson.Gson;

import org.json.JSONObject;

import java.util.List;

/**
 * The interactions (pop-ups) related to what plays, with how they show.
 */
public class RespInteraction extends BaseResponse {
	private static final long serialVersionUID = 1L;
	/** Minutes. */
	public int max_time;
	public List<Interaction> relation_list;

	public RespInteraction() {
	}

	/**
	 * Reads the reply from its JSON text.
	 */
	public RespInteraction(String json) {
		RespInteraction r = new Gson().fromJson(json, RespInteraction.class);
		ret = r.ret;
		ret_msg = r.ret_msg;
		request_id = r.request_id;
		max_time = r.max_time;
		relation_list = r.relation_list;
	}

	public static class Interaction {
		public long interaction_id;
		public long relation_id;
		public String title;
		public long priority;
		/** 2 when it has no time window. */
		public int timetype;
		public long starttime;
		public long endtime;
		public Display display;

		public transient RespInteractionInfo _interaction_info_;
		public transient int _localState_;
		public transient long _lastDismissTime;
	}

	/**
	 * How an interaction shows: up to showtimes times, interval seconds apart; displaytimes
	 * counts the showings.
	 */
	public static class Display {
		public int showtimes;
		public int interval;
		public int displaytimes;
		/** showtimes as the server gave it. */
		public transient int _originShowTimes;

		public Display() {
		}

		public Display(JSONObject json) {
			showtimes = json.optInt("showtimes");
			interval = json.optInt("interval");
			displaytimes = json.optInt("displaytimes");
			_originShowTimes = showtimes;
		}
	}
}
