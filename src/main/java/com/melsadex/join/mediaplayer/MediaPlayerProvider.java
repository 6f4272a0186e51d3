/*
 * Exposes one shared player through a ContentProvider whose query calls act as commands. Each URI
 * path, such as start or seekTo, is matched to a code, and its arguments come from query
 * parameters. The result comes back as a one-row cursor with a single val column, which is "0"
 * unless the command sets it. The player is created lazily through MediaPlayerFactory with this
 * provider as its prepared, error, info and completion listener. Those events go back to clients
 * as change notifications on URIs under the same authority. A same-video switch lets a new
 * setDataSource for the program already playing reuse the current playback.
 */
package com.melsadex.join.mediaplayer;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.IOException;

public class MediaPlayerProvider extends ContentProvider implements
		IMediaPlayer.OnErrorListener, IMediaPlayer.OnPreparedListener,
		IMediaPlayer.OnInfoListener, IMediaPlayer.OnCompletionListener {

	static final String TAG = MediaPlayerProvider.class.getSimpleName();
	public static String AUTHORITY = "com.melsadex.join.homed.player.Provider";

	/**
	 * Set by onCreate so the static setPlayerDisplay can reach the live provider; it stays null
	 * until the system creates the provider.
	 */
	private static MediaPlayerProvider SINSTANCE;

	static final int SET_DATA_SOURCE = 1;
	static final int START = 2;
	static final int STOP = 3;
	static final int PAUSE = 4;
	static final int SEEK_TO = 5;
	static final int RELEASE = 6;
	static final int SET_DISPLAY = 7;
	static final int GET_CURRENT_POSITION = 8;
	static final int GET_DURATION = 9;
	static final int SET_PLAY_TYPE = 10;
	static final int SET_VOD_SERVER = 11;
	static final int IS_PLAYING = 12;
	static final int SET_SAME_VIDEO_SWITCH = 13;
	static final int GET_PROP = 14;
	static final int SET_PROP = 15;

	/**
	 * Created on demand by initMPlayer and cleared by RELEASE or the delayed stop; query and
	 * setDisplay use it under the provider's lock.
	 */
	IMediaPlayer mPlayer = null;

	private static UriMatcher sMatcher;

	/**
	 * Builds the path-to-code table once; query calls this on every request, and the null check
	 * makes later calls return at once.
	 */
	static void init() {
		if (sMatcher != null)
			return;

		sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		sMatcher.addURI(AUTHORITY, "setDataSource", SET_DATA_SOURCE);
		sMatcher.addURI(AUTHORITY, "start", START);
		sMatcher.addURI(AUTHORITY, "stop", STOP);
		sMatcher.addURI(AUTHORITY, "pause", PAUSE);
		sMatcher.addURI(AUTHORITY, "seekTo", SEEK_TO);
		sMatcher.addURI(AUTHORITY, "release", RELEASE);
		sMatcher.addURI(AUTHORITY, "setDisplay", SET_DISPLAY);
		sMatcher.addURI(AUTHORITY, "getCurrentPosition", GET_CURRENT_POSITION);
		sMatcher.addURI(AUTHORITY, "getDuration", GET_DURATION);
		sMatcher.addURI(AUTHORITY, "setPlayType", SET_PLAY_TYPE);
		sMatcher.addURI(AUTHORITY, "setVodServer", SET_VOD_SERVER);
		sMatcher.addURI(AUTHORITY, "isPlaying", IS_PLAYING);
		sMatcher.addURI(AUTHORITY, "setSameVideoSwitch", SET_SAME_VIDEO_SWITCH);
		sMatcher.addURI(AUTHORITY, "getProp", GET_PROP);
		sMatcher.addURI(AUTHORITY, "setProp", SET_PROP);
	}

	static  void setPlayerDisplay(SurfaceHolder shAreaSurface) {
		MediaPlayerProvider instance = SINSTANCE;
		if (instance != null)
			instance.setDisplay(shAreaSurface);
	}
	
	private synchronized void setDisplay(SurfaceHolder shAreaSurface) {
		Log.d(TAG, "setDisplay holder=" + shAreaSurface + ", mPlayer="
				+ mPlayer);

		if (mPlayer != null)
			mPlayer.setDisplay(shAreaSurface);
	}

	@Override
	public boolean onCreate() {
		SINSTANCE = this;
		return true;
	}

	/**
	 * 0 is normal playback. 1 means a switch is armed while playing, so STOP and RELEASE are
	 * ignored and a delayed stop may be pending. 2 means setDataSource reused the running
	 * playback. START resets it to 0, and SEEK_TO only acts at 0.
	 */
	int mSameVideoSwitch = 0;
	/**
	 * Last path given to setDataSource, compared by isProgramChanged; cleared whenever the player
	 * is stopped or released.
	 */
	Uri playingPath = null;

	/**
	 * Runs on the main looper, so the delayed stop fires between queries. If an armed switch is
	 * not followed in time by a matching setDataSource, it stops and releases the player.
	 */
	Handler uiHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_DELAYED_STOP:
				Log.d(TAG, "sameVideoSwitch do delayed stop");
				if (null != mPlayer) {
					mPlayer.stop();
					mPlayer.release();
					mPlayer = null;
					playingPath = null;
				}
				break;
			default:
				break;
			}
		}
	};

	static final int MSG_DELAYED_STOP = 1;

	@Override
	public synchronized Cursor query(Uri uri, String[] projection,
			String selection, String[] selectionArgs, String sortOrder) {
		init();

		int code = sMatcher.match(uri);
		Log.d(TAG, "query uri=" + uri.toString() + ", match=" + code
				+ ", sameVideoSwitch=" + mSameVideoSwitch);

		if (code == UriMatcher.NO_MATCH)
			return null;
		String ret = "0";
		switch (code) {
		// With the switch armed and the same program requested, the player keeps running and
		// onPrepared is called directly so the client still gets its prepared notification.
		// Otherwise the source is loaded and prepared afresh. An IOException skips cancelling the
		// delayed stop and leaves playingPath unchanged.
		case SET_DATA_SOURCE:
			if (mPlayer == null)
				initMPlayer();
			try {
				Uri path = Uri.parse(uri.getQueryParameter("path"));
				if (mSameVideoSwitch == 1 && !isProgramChanged(path)) {
					Log.d(TAG, "sameVideoSwitch success");
					mSameVideoSwitch = 2;
					onPrepared(mPlayer);
				} else {
					mSameVideoSwitch = 0;
					mPlayer.setDataSource(getContext(), path);
					mPlayer.prepareAsync();
				}
				uiHandler.removeMessages(MSG_DELAYED_STOP);
				playingPath = path;
			} catch (IOException e) {
				e.printStackTrace();
			}
			break;
		case START:
			if (mPlayer != null) {
				mPlayer.start();
				mSameVideoSwitch = 0;
			}
			break;
		// While a switch is armed, stop is ignored so playback survives until the next
		// setDataSource.
		case STOP:
			if (mSameVideoSwitch != 1) {
				if (null != mPlayer)
					mPlayer.stop();
				playingPath = null;
			}
			break;
		case PAUSE:
			if (mPlayer != null)
				mPlayer.pause();
			break;
		// A missing or non-numeric seek parameter makes parsing throw a NumberFormatException that
		// query does not catch; the same holds for the other parsed parameters.
		case SEEK_TO:
			if (mPlayer != null && mSameVideoSwitch == 0)
				mPlayer.seekTo(Long.parseLong(uri.getQueryParameter("seek")));
			break;
		case RELEASE:
			if (mSameVideoSwitch != 1) {
				if (mPlayer != null)
					mPlayer.release();
				mPlayer = null;
				playingPath = null;
			}
			break;
		case SET_DISPLAY:
			if (mPlayer != null) {
				mPlayer.setDisplayRange(Integer.parseInt(uri.getQueryParameter("left")),
						Integer.parseInt(uri.getQueryParameter("top")),
						Integer.parseInt(uri.getQueryParameter("width")),
						Integer.parseInt(uri.getQueryParameter("height")));
			}
			break;
		case GET_CURRENT_POSITION:
			if (mPlayer != null)
				ret = String.valueOf(mPlayer.getCurrentPosition());
			break;
		case GET_DURATION:
			if (mPlayer != null)
				ret = String.valueOf(mPlayer.getDuration());
			break;
		// This setter and the next two create the player if needed, so they can be applied before
		// setDataSource.
		case SET_PLAY_TYPE:
			if (mPlayer == null)
				initMPlayer();
			if (mPlayer != null)
				mPlayer.setPlayType(Integer.parseInt(uri
						.getQueryParameter("type")));
			break;
		case SET_VOD_SERVER:
			if (mPlayer == null)
				initMPlayer();
			if (mPlayer != null)
				mPlayer.setVodServer(uri.getQueryParameter("name"),
						Integer.parseInt(uri.getQueryParameter("f")));
			break;
		case IS_PLAYING:
			if (mPlayer != null)
				ret = String.valueOf(mPlayer.isPlaying());
			break;
		// Arms only while playing. switch=true with delay 3000 sets state 1 and schedules a stop
		// 3000 ms later, while delay 0 arms with no timeout. switch=false disarms, and any earlier
		// pending stop has already been removed.
		case SET_SAME_VIDEO_SWITCH:
			if (mPlayer != null && mPlayer.isPlaying()) {
				uiHandler.removeMessages(MSG_DELAYED_STOP);
				mSameVideoSwitch = Boolean.parseBoolean(uri
						.getQueryParameter("switch")) ? 1 : 0;
				int delay = Integer.parseInt(uri.getQueryParameter("delay"));
				if (mSameVideoSwitch == 1 && delay > 0)
					uiHandler.sendEmptyMessageDelayed(MSG_DELAYED_STOP, delay);
			}
			break;
		case GET_PROP:
			// Unlike the other commands, the default here is null, so the row holds null when
			// there is no player.
			ret = null;
			if (mPlayer != null)
				ret = mPlayer.getProp(Integer.parseInt(uri.getQueryParameter("op")));
			break;
		case SET_PROP:
			if (mPlayer == null)
				initMPlayer();
			if (mPlayer != null)
				mPlayer.setProp(Integer.parseInt(uri.getQueryParameter("op")), uri.getQueryParameter("value"));
			break;
		default:
			break;
		}
		MatrixCursor mc = new MatrixCursor(new String[] { "val" });
		mc.addRow(new String[] { ret });
		return mc;
	}

	/**
	 * Reports a change when either path is null. For a new http URI only playtype, programid and
	 * scheme are compared, so ?playtype=1&programid=5&t=1 and ?playtype=1&programid=5&t=2 on
	 * different hosts count as the same program. Other schemes need identical strings.
	 */
	private boolean isProgramChanged(Uri path) {
		if (playingPath == null || path == null)
			return true;

		Log.d(TAG, "isProgramChanged new path=" + path.toString() + ", last="
				+ playingPath.toString());
		String playingScheme = playingPath.getScheme();
		String newScheme = path.getScheme();
		if ("http".equalsIgnoreCase(newScheme)) {
			String playingType = playingPath.getQueryParameter("playtype");
			String playingProgramId = playingPath.getQueryParameter("programid");
			String newType = path.getQueryParameter("playtype");
			String newProgramId = path.getQueryParameter("programid");

			return !(TextUtils.equals(playingType, newType)
					&& TextUtils.equals(playingProgramId, newProgramId)
					&& TextUtils.equals(playingScheme, newScheme));
		}
		return !TextUtils.equals(playingPath.toString(), path.toString());
	}

	/**
	 * Uses the factory's default choice with no context or key, and registers this provider for
	 * the four events it forwards.
	 */
	private void initMPlayer() {
		mPlayer = MediaPlayerFactory.createPlayer();
		mPlayer.setOnPreparedListener(this);
		mPlayer.setOnErrorListener(this);
		mPlayer.setOnInfoListener(this);
		mPlayer.setOnCompletionListener(this);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}

	@Override
	public boolean onInfo(IMediaPlayer mp, int what, int extra) {
		// Sends what and extra as query parameters of the notification URI.
		getContext()
				.getContentResolver()
				.notifyChange(
						Uri.parse("content://" + AUTHORITY + "/onInfo?what="
								+ what + "&extra=" + extra), null);
		return false;
	}

	@Override
	public void onPrepared(IMediaPlayer mp) {
		// Also called directly by SET_DATA_SOURCE when playback is reused, so clients see the same
		// notification either way.
		getContext().getContentResolver().notifyChange(
				Uri.parse("content://" + AUTHORITY + "/onPrepared"), null);
	}

	@Override
	public boolean onError(IMediaPlayer mp, int what, int extra) {
		getContext()
				.getContentResolver()
				.notifyChange(
						Uri.parse("content://" + AUTHORITY
								+ "/onError?what=" + what + "&extra=" + extra),
						null);
		return true;
	}

	@Override
	public void onCompletion(IMediaPlayer mp) {
		getContext().getContentResolver().notifyChange(
				Uri.parse("content://" + AUTHORITY + "/onCompletion"), null);
	}

}
