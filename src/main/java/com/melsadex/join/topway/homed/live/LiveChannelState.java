/*
 * Tracks, per URL scheme, when live playback last failed, and uses that record to drop URLs whose
 * scheme failed recently. BusinessConfig.sLiveErrorBlock maps each watched scheme to a block time
 * in seconds, where -1 means the block never expires. markPlayError stores a timestamped UrlInfo
 * for each scheme, and filterPlayUrl and isSchemeErrorBlocked read it back through isInLimit.
 */
package com.melsadex.join.topway.homed.live;

import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;

import cn.melsadex.android.Log;

import com.melsadex.join.homed.stb.BusinessConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class LiveChannelState {
	final static String TAG = LiveChannelState.class.getSimpleName();
	public String lastPlayUrl;
	/**
	 * Holds only the latest error for each scheme, so every new error replaces the timestamp and
	 * restarts the block window.
	 */
	private final Map<String, UrlInfo> schemeErrorInfo = new HashMap<>();

	public boolean markPlayError(String playUrl) {
		if (BusinessConfig.sLiveErrorBlock == null)
			return false;
		Log.d(TAG, "markPlayError sLiveErrorBlock = " + BusinessConfig.sLiveErrorBlock.keySet() + ", playUrl=" + playUrl);
		if (!TextUtils.isEmpty(playUrl)) {
			try {
				UrlInfo info = new UrlInfo(playUrl);
				String scheme = info.uri.getScheme();
				if (BusinessConfig.sLiveErrorBlock.containsKey(scheme)) {
					Log.d(TAG, "markPlayError for url " + playUrl);
					UrlInfo lastInfo = schemeErrorInfo.put(scheme, info);
					// True when no earlier error is still inside its window. With a 30 s limit, an
					// error at 0 s returns true; another at 10 s returns false and moves the
					// window's end to 40 s.
					return !(lastInfo != null && lastInfo.isInLimit());
				}
			} catch (Exception e) {
			}
		}
		return false;
	}

	/**
	 * 对外的过滤器
	 */
	public List<String> filterPlayUrl(List<String> ret) {
		if (schemeErrorInfo.isEmpty() || BusinessConfig.sLiveErrorBlock == null)
			return ret;
		List<String> result = new ArrayList<>(ret);
		Iterator<String> iterator = result.iterator();
		while (iterator.hasNext()) {
			String url = iterator.next();
			if (isSchemeErrorBlocked(url)) {
				Log.d(TAG, "filterPlayUrl block " + url);
				iterator.remove();
			}
		}
		// If every URL is blocked, the unfiltered list is returned so that playback still has
		// something to try.
		return result.isEmpty() ? ret : result;
	}

	public boolean isSchemeErrorBlocked(String playUrl) {
		if (schemeErrorInfo.isEmpty() || BusinessConfig.sLiveErrorBlock == null)
			return false;
		Uri uri = Uri.parse(playUrl);
		String scheme = uri.getScheme();
		UrlInfo info = schemeErrorInfo.get(scheme);
		return (info != null) && info.isInLimit();
	}

	public static class UrlInfo {
		public Uri uri;
		public long elapsedTime;

		public UrlInfo(String url) {
			uri = Uri.parse(url);
			elapsedTime = SystemClock.elapsedRealtime();
		}

		public boolean isInLimit() {
			Integer limit = BusinessConfig.sLiveErrorBlock.get(uri.getScheme());
			if (limit != null) {
				// The limit is in seconds and is compared against elapsedRealtime milliseconds;
				// callers check sLiveErrorBlock for null before reaching this point.
				return limit == -1 || (SystemClock.elapsedRealtime() - elapsedTime) < limit * 1000L;
			}
			return false;
		}
	}
}
