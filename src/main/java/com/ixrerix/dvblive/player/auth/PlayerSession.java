/*
 * Declares a playback session: start and load take the same arguments in a different order, plus a
 * PlayerListener; stop and isReady complete it.
 */
package com.ixrerix.dvblive.player.auth;

import android.content.Context;

/**
 * 播放会话接口
 */
public interface PlayerSession {
	void start(Context context, String name, String productModuleId, String contentId, PlayerListener listener);

	void load(String name, String productModuleId, Context context, PlayerListener listener);

	void stop();

	boolean isReady();
}
