/*
 * Callback for a playback session's outcome, with an optional engine hook.
 */
package com.ixrerix.dvblive.player.auth;

import com.ixrerix.dvblive.player.entity.ChnInfoEntity;
import com.ixrerix.dvblive.player.entity.ExtraInfo;
import com.ixrerix.dvblive.player.entity.PlayInfo;

/**
 * 播放会话监听
 */
public interface PlayerListener {
  /**
   * Defaults to null, so an implementation that doesn't override it supplies no engine.
   */
  default PlayerEngine getEngine() {
    return null;
  }
  void onSessionPlay(PlayerSession session, boolean bSuccess, String errCode, String playErrText, PlayInfo playInfo,
      ExtraInfo extraInfo, ChnInfoEntity chnInfo, String url, String drm, String snUrl);
}
