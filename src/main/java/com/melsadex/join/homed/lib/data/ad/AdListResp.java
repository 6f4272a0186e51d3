package com.melsadex.join.homed.lib.data.ad;

import com.melsadex.join.homed.lib.data.BaseResponse;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The ads of a video, each inserted at insert_time seconds; also the text ads (fly) of a slot.
 */
public class AdListResp extends BaseResponse {
	private static final long serialVersionUID = 1L;

	public List<AdItem> list;

	public static class AdItem {
		public String adid;
		public String adsoltid;
		public String clk_url;
		/** The text of a text ad. */
		public String fly;
		public long insert_time;
		/** Seconds. */
		public long duration;
		/** 0 not played, 1 playing, 2 played. */
		public transient int _playState;
	}

	/**
	 * Orders the ads by insert time.
	 */
	public void sort() {
		if (list != null) {
			Collections.sort(list, new Comparator<AdItem>() {
				@Override
				public int compare(AdItem a, AdItem b) {
					return Long.compare(a.insert_time, b.insert_time);
				}
			});
		}
	}

	/**
	 * Seconds left of the ad break at insertTime: the rest of the ad playing (position of
	 * duration) and the ads of that break not played yet.
	 */
	public long getRemainTime(long insertTime, long position, long duration) {
		long remain = Math.max(0, duration - position);
		if (list != null) {
			for (AdItem item : list) {
				if (item.insert_time == insertTime && item._playState == 0) {
					remain += item.duration;
				}
			}
		}
		return remain;
	}
}
