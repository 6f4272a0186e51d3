package com.melsadex.join.homed.lib.data.ad;

import android.text.TextUtils;

/**
 * An image ad of an ad slot: ad_url is the image, clk_url where a click leads. show_time and
 * interval_time are seconds; start_time and end_time (epoch seconds) bound when it may show.
 */
public class ListAd {
	public String adsoltid;
	public String adid;
	public String ad_url;
	public String clk_url;
	public String show_time;
	public String interval_time;
	public long start_time;
	public long end_time;

	public String getAdUrl() {
		return ad_url;
	}

	public String getUrl() {
		return clk_url;
	}

	public int getShowTime() {
		return parse(show_time);
	}

	public int getIntervalTime() {
		return parse(interval_time);
	}

	public Long getNextTimePoint() {
		return getNextTimePoint(System.currentTimeMillis());
	}

	/**
	 * Milliseconds from now until the ad may show (0 when it may show now), or null when its
	 * time is over.
	 */
	public Long getNextTimePoint(long now) {
		if (end_time > 0 && now >= end_time * 1000L) {
			return null;
		}
		if (start_time > 0 && now < start_time * 1000L) {
			return start_time * 1000L - now;
		}
		return 0L;
	}

	private static int parse(String seconds) {
		if (TextUtils.isEmpty(seconds)) {
			return 0;
		}
		try {
			return (int) Double.parseDouble(seconds.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
