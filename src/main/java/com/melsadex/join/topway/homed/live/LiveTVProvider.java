/*
 * Content provider backed by a live.db database holding BookData through AbsContentProvider. It
 * adds a read-only historychannel URI that returns the last saved channel from shared preferences
 * as a one-row cursor. onCreate registers the extra URIs on the base matcher after super.onCreate;
 * live_channel and other queries, as well as all writes, are handled by the base class.
 */
package com.melsadex.join.topway.homed.live;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import cn.melsadex.android.LogHelper;

import com.melsadex.join.homed.stb.util.SharedPreferencesManager;
import com.melsadex.join.topway.homed.live.data.BookData;
import com.melsadex.join.topway.homed.live.provider.AbsContentProvider;
import com.melsadex.join.topway.homed.live.provider.ProviderConfig;

import java.lang.reflect.Method;

public class LiveTVProvider extends AbsContentProvider {
	public static final String AUTHORITY = "tv.ipanel.join.app.tv.watchtv.database.LiveTVProvider";
	private String TAG = "LiveTVProvider";

	private static final int HISTORY_CHANNEL = 13;

	private static final int LIVE_CHANNEL = 14;
	
	/**
	 * Reflected getCallingPackage, looked up once and then reused.
	 */
	Method methodGetCaller;

	@Override
	protected ProviderConfig createProviderConfig() {
		return new ProviderConfig() {

			@Override
			public int getDataBaseVersion() {
				return 1;
			}

			@Override
			public String getDataBaseName() {
				return "live.db";
			}

			@Override
			public String getAuthority() {
				return AUTHORITY;
			}

			@Override
			public Class[] createClasses() {
				return new Class[] { BookData.class };
			}

		};
	}

	@Override
	public boolean onCreate() {
		Log.d(TAG, "onCreate");
		boolean ret = super.onCreate();

		mUriMatcher.addURI(AUTHORITY, "historychannel", HISTORY_CHANNEL);

		mUriMatcher.addURI(AUTHORITY, "live_channel", LIVE_CHANNEL);

		return ret;
	}

	/**
	 * Used only for logging; returns null before KITKAT or when the lookup or call throws, and a
	 * null result from invoke becomes the string "null".
	 */
	public String doGetCallingPackage() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			try {
				if (methodGetCaller == null) {
					methodGetCaller = this.getClass().getDeclaredMethod("getCallingPackage");
				}
				return String.valueOf(methodGetCaller.invoke(this));
			} catch (Exception e) {
			}
		}

		return null;
	}


	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Log.d(TAG, "query uri=" + uri + ", caller=" + doGetCallingPackage());

		switch (mUriMatcher.match(uri)) {
		case HISTORY_CHANNEL:
			
			SharedPreferencesManager shareManager = SharedPreferencesManager.getInstance(getContext());
			 long freq = shareManager.getSaveFreq();
				int prog = shareManager.getSaveProg();
				String freqS = "";
				String progS = "";
				// Frequency and program are filled only when prog is non-zero and freq exceeds
				// 100, with freq divided by 100, e.g. 35,000,000 becomes "350000"; otherwise both
				// columns are empty strings.
				if (prog != 0 && freq > 100) {
					freqS = String.valueOf(freq / (long)100);
					progS = String.valueOf(prog);
				}
		
				String channelName = shareManager.getSaveChannelName();
				String validChannel = "" + shareManager.getSaveChannel();
				String channelId = shareManager.getSaveChannelId();
				String channelPlayUrl = shareManager.getValueString("channel_ip_play_url");
				String serviceType = shareManager.getValueString("service_type");
				LogHelper.d("saved channelId:-->"+channelId+", serviceType = "+serviceType+", playUrl = "+channelPlayUrl);
				// Column names and the values below must stay in the same order; the cursor always
				// has exactly one row.
				String[] itemTitles = new String[] { "name", "number", "freq", "prog", "channel_id", "channel_ip_play_url", "service_type" };
				MatrixCursor matrixCursor = new MatrixCursor(itemTitles);
				Object[] itemValues = new String[] { channelName, validChannel, freqS, progS, channelId, channelPlayUrl, serviceType };
				matrixCursor.addRow(itemValues);
				return matrixCursor;
		}

		// Matched live_channel and unmatched URIs alike fall through to the base query.
		return super.query(uri, projection, selection, selectionArgs, sortOrder);
	}

	@Override
	public String getType(Uri uri) {
		return super.getType(uri);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return super.insert(uri, values);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return super.delete(uri, selection, selectionArgs);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return super.update(uri, values, selection, selectionArgs);
	}
}
