/*
 * Holds process-wide playback state in static fields: a short-lived record of where playback of
 * each id stopped, the current media and series, and a one-shot playlist hand-off. getOffTime
 * returns a position stored by saveOffTime only within RECORD_VALID_TIME milliseconds of saving
 * it. The next getPlaylist call takes the filtered, read-only playlist stored by setPlaylist and
 * clears it.
 */
package com.melsadex.join.topway.homed.vod;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.melsadex.join.homed.lib.data.BaseMedia;
import com.melsadex.join.homed.lib.data.homed.Program;
import com.melsadex.join.homed.lib.data.media.SeriesInfo;
import com.melsadex.join.homed.stb.BusinessConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VodBussinessUtils {
	static final String TAG = VodBussinessUtils.class.getSimpleName();

	/**
	 * Age in milliseconds after which getOffTime no longer returns a saved position.
	 */
	static final int RECORD_VALID_TIME = 5000;

	public static class OffTimeRecord {
		public String id;
		public long offTime;
		public long updateTime;

		public OffTimeRecord(String id, long offTime) {
			this.id = id;
			this.offTime = offTime;
			// elapsedRealtime does not follow wall-clock changes, so the age check in getOffTime
			// depends only on time passed.
			this.updateTime = SystemClock.elapsedRealtime();
		}
	}

	private static Map<String, OffTimeRecord> offTimeRecordMap = new HashMap<String, VodBussinessUtils.OffTimeRecord>();

	public static void saveOffTime(String id, long offTime, long duration) {
		if (duration <= 0 || TextUtils.isEmpty(id))
			return;

		// A stop point close to the end is saved as 0: with duration 3600, offTime 3590 and a
		// threshold above 10, playback would restart from the beginning.
		if (duration - offTime < BusinessConfig.sVodEndResetDuration)
			offTime = 0;

		Log.d(TAG, "saveOffTime id=" + id + ", offTime=" + offTime);
		offTimeRecordMap.put(id, new OffTimeRecord(id, offTime));
	}

	public static long getOffTime(String id) {
		OffTimeRecord r = offTimeRecordMap.get(id);
		if (r != null
				&& SystemClock.elapsedRealtime() - r.updateTime < RECORD_VALID_TIME) {
			Log.d(TAG, "getOffTime id=" + id + ", offTime=" + r.offTime);
			return r.offTime;
		}

		// -1 means there is no record or the record is older than RECORD_VALID_TIME; a stale
		// record stays in the map.
		return -1;

	}

	public static <T> List<T> sparseArrayToList(SparseArray<T> a) {
		List<T> r = new ArrayList<T>();
		for (int i = 0; i < a.size(); ++i)
			r.add(a.valueAt(i));
		return r;
	}

	public static BaseMedia currentMediaInfo;

	public static SeriesInfo currentSeriesInfo;

	public static class PlayListData {
		public Program item;
		public List<Program> playList;
		public boolean allowAllMediaType = false;
		public int strategy = 0;

		public PlayListData(List<Program> list, Program item) {
			playList = Collections.unmodifiableList(list);
			this.item = item;
		}

		public PlayListData() {

		}
	}

	private static PlayListData playList;

	public static PlayListData setPlaylist(List<Program> list, Program item) {
		// A null list clears the stored playlist; otherwise null entries and entries with a type
		// of 0 or below are dropped first.
		playList = list != null ? new PlayListData(filter(list), item) : null;
		if (item != null && list != null)
			Log.d(TAG, "setPlaylist for " + item.name + ", list size=" + list.size());
		else
			Log.d(TAG, "setPlaylist invalid");
		
		return playList;
	}
	
	private static List<Program> filter(List<Program> list){
		List<Program> nList = new ArrayList<Program>();
		for(Program p:list){
		    if((p != null) && (p.type > 0)){
		    	nList.add(p);
		    }
		}
		Log.d(TAG, "filter origin size = "+list.size()+", new size = "+nList.size());
		return nList;
	}


	public static PlayListData getPlaylist() {
		PlayListData list = playList;
		// Clearing the field hands each stored playlist out once; a second call returns null until
		// setPlaylist runs again.
		playList = null;
		return list;
	}
	
}
