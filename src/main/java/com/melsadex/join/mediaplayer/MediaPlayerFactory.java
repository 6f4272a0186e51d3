/*
 * Picks and builds an IMediaPlayer implementation at run time. A static block registers the sys
 * key, probes for a native library and loads the ijk library by reflection, recording what is
 * available in static flags. setOptions changes those flags or registers more keys in sPlayers.
 * createPlayer consults them in order: a class named by the requested key first, then an ijk-based
 * wrapper set up with any ijk.codec options, then other built-in players. All of this state is
 * static and shared by every caller.
 */
package com.melsadex.join.mediaplayer;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.melsadex.join.homed.media.HomedPlayerWrap;
import com.melsadex.join.homed.proxy.HomedProxyMediaPlayer;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class MediaPlayerFactory {

	static final String TAG = MediaPlayerFactory.class.getSimpleName();
	public static final int MIN_EXO_PLAYER_API = 16;
	public static int sUseExoPlayerApiLevel = MIN_EXO_PLAYER_API;
	public static boolean sUseExoPlayer = true;
	public static boolean sUseHomedProxyPlayer = false;
	public static boolean sUseIjkPlayer = true;
	public static boolean sUseProviderPlayer = false;
	private static boolean hasHomedPlayer = false;
	private static boolean sUseHomedPlayer = true;
	private static boolean hasIjkPlayer = false;
	private static boolean hasExoPlayer = true;
	static boolean sSurfaceFixedSize = true;

	/**
	 * Maps a player key to an implementation class name; keys starting with ijk.codec. hold a true
	 * or false decoder setting instead.
	 */
	static private Map<String, String> sPlayers = new HashMap<String, String>();

	static {
		// Runs once at class load: registers the sys key, then records whether the native library
		// and the ijk library can be loaded.
		sPlayers.put("sys", MediaPlayerWrap.class.getName());
		try {
			System.loadLibrary("ipanel_homed_player_jni");
			hasHomedPlayer = true;
		} catch (UnsatisfiedLinkError t) {
			Log.d(TAG, "No nativemedia player: " + t.getMessage());
		}
		Log.d(TAG, "hasHomedPlayer = " + hasHomedPlayer);
		loadIjkPlayer();
	}
	
	/**
	 * Reaches the ijk class only by reflection, so a missing class or library is caught as a
	 * Throwable and leaves hasIjkPlayer false.
	 */
	private static void loadIjkPlayer() {
		try {
			Log.d(TAG, "loadIjkPlayer");
			Class<?> c = Class.forName("tv.danmaku.ijk.media.player.IjkMediaPlayer");
			Method m = c.getDeclaredMethod("loadLibrariesOnce");
			m.invoke(null);
			hasIjkPlayer = true;
		} catch (Throwable t) {
			Log.d(TAG, "No ijk wrapper or lib: "+t.getMessage(), t);
		}
	}
	
	/**
	 * The four flag names unbox a Boolean, so any other type or null throws. Any other name
	 * registers a key from a class-name String or a Class, and other value types are ignored. For
	 * example ("ijk.codec.h264", "true") later turns on the soft decoder for h264.
	 */
	public static void setOptions(String name, Object value) {
		if ("sUseIjkPlayer".equals(name))
			sUseIjkPlayer = (Boolean)value;
		else if ("sUseHomedProxyPlayer".equals(name))
			sUseHomedProxyPlayer = (Boolean)value;
		else if ("sUseHomedPlayer".equals(name))
			sUseHomedPlayer = (Boolean)value;
		else if ("sSurfaceFixedSize".equals(name))
			sSurfaceFixedSize = (Boolean)value;
		else if (value instanceof String) {
			Log.d(TAG, "register player key = " + name + ", class = " + value);
			sPlayers.put(name, (String) value);
		}
		else if (value instanceof Class) {
			Log.d(TAG, "register player key = " + name + ", value = " + value);
			String cname = ((Class<?>)value).getName();
			sPlayers.put(name, cname);
		}
	}
	
	/**
	 * Returns the registered class name or codec setting, or null when the key was never set.
	 */
	public static String getOption(String name) {
		return sPlayers.get(name);
	}

	/**
	 * Passes no context and no key, so only the default order applies.
	 */
	public static IMediaPlayer createPlayer() {
		return createPlayer(null, null);
	}

	public static IMediaPlayer createPlayer(Context ctx, String player) {
		Log.d(TAG, "createPlayer sUseIjkPlayer==="+sUseIjkPlayer+"--" +
				"-hasIjkPlayer==="+hasIjkPlayer+", player="+player);
		
		// A key whose class cannot be found, lacks a public constructor taking a Context, or
		// throws while being built is logged, and the default order is used instead.
		if (!TextUtils.isEmpty(player)) {
			String impl = sPlayers.get(player);
			Log.d(TAG, "createPlayer impl = "+impl);
			if (!TextUtils.isEmpty(impl)) {
				try {
					Class<? extends IMediaPlayer> clazz = (Class<? extends IMediaPlayer>) Class.forName(impl);
					Constructor<?> constructor = clazz.getConstructor(Context.class);
					return (IMediaPlayer) constructor.newInstance(ctx);
				} catch (Throwable t) {
					Log.d(TAG, "failed to init " + impl, t);
				}
			}
		}
		// Retries the library load on each call while it is missing, so an earlier failure does
		// not rule ijk out for good.
		if (sUseIjkPlayer && !hasIjkPlayer)
			loadIjkPlayer();
		if (sUseIjkPlayer && hasIjkPlayer) {
			try {
				Class<? extends IMediaPlayer> clazz;
				Log.d(TAG, "sUseHomedProxyPlayer===" + sUseHomedProxyPlayer);
				// The proxy flag chooses between two wrapper classes, each built through its
				// public no-argument constructor.
				if (sUseHomedProxyPlayer)
					clazz = (Class<? extends IMediaPlayer>) Class
							.forName("com.melsadex.join.mediaplayer.ijk.HomedProxyIjkPlayer");
				else
					clazz = (Class<? extends IMediaPlayer>) Class
							.forName("com.melsadex.join.mediaplayer.ijk.IjkPlayerWrapper");
				IMediaPlayer mp = clazz.newInstance();
				// Strips the ijk.codec. prefix and passes the parsed flag; any value other than
				// true, ignoring case, parses as false.
				for (String key:sPlayers.keySet()) {
					if (key != null && key.startsWith("ijk.codec.")) {
						String value = sPlayers.get(key);
						if (!TextUtils.isEmpty(value)) {
							String codec = key.substring("ijk.codec.".length());
							Log.d(TAG, "setCodec options "+codec+"="+value);
							mp.setUseSoftDecoderFor(codec, Boolean.parseBoolean(value));
						}
					}
				}
				return mp;
			} catch (Throwable t) {
				t.printStackTrace();
				hasIjkPlayer = false;
			}
		}
		
		Log.d(TAG, "sUseHomedProxyPlayer===" + sUseHomedProxyPlayer);
		if (sUseHomedProxyPlayer || "proxy".equalsIgnoreCase("proxy")) {
			return new HomedProxyMediaPlayer();
		}

		int api = Build.VERSION.SDK_INT;
		if (hasExoPlayer) {
			try {
				Class<? extends IMediaPlayer> cls = (Class<? extends IMediaPlayer>) Class
						.forName("com.google.android.exoplayer.demo.player.ExoPlayerWrap");
				Log.d(TAG, "sUseExoPlayerApiLevel==="+sUseExoPlayerApiLevel+"---" +
						"sUseExoPlayer==="+sUseExoPlayer);
				if (api >= sUseExoPlayerApiLevel && sUseExoPlayer)
					return cls.newInstance();
			} catch (Throwable t) {
				Log.w(TAG, "No exo player: " + t.getMessage());
				hasExoPlayer = false;
			}
		}

		Log.d(TAG, "hasHomedPlayer===" + hasHomedPlayer);
		if (hasHomedPlayer && sUseHomedPlayer && api >= 14)
			return new HomedPlayerWrap();
		else
			return new MediaPlayerWrap();
	}
}
