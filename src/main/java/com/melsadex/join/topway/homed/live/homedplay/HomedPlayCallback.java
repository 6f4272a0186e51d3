/*
 * Receives events from a player: select errors, time-shift progress, CA mails and messages,
 * playback and descrambling errors, channel locks, stream and signal info, present and following
 * program updates, caching state, context readiness, unread mail counts and password check
 * results. Every method returns void, so results reach the listener only through these calls.
 */
package com.melsadex.join.topway.homed.live.homedplay;

import android.net.telecast.FrequencyInfo;
import android.net.telecast.ProgramInfo;
import android.os.Bundle;

import velririx.toolkit.db.DatabaseObjectification;

import java.util.List;

public interface HomedPlayCallback {
    //显示状态
    public void onSelectError(String error);
    public void onShiftMediaTimeSync(long currentTime);
    public void onShiftEnd();
    public void onShiftError(String error);
    public void onShiftDuration(long duration);
    public void onShiftStartTimeUpdated(long startTime);
    public void onShiftPlay(boolean play);
    public void onUrgencyMails(Bundle mails);
    // 显示本地通告
    public void onScrollMessage(String message);
    public void onGeneralMail(String mail);
    public void onCaModuleDispatched(int moduleID);
    // 回传播放信息
    public void onPlayInfo(int err_code, int warn_code, String error);
    public void onDescramError(long channel_handle, int err_code, int descram_type, String error);
    public void onChannelLocked(long channel_handle, int lock_type);
    public void onLiveInfoUpdated();
    /**
     * Two overloads: one takes all ProgramInfo entries for a frequency plus an int id, the other
     * takes a single ProgramInfo.
     */
    public void onSyncStreamInfo(FrequencyInfo fi, List<ProgramInfo> piList, int id);
    public void onSyncStreamInfo(FrequencyInfo fi, ProgramInfo pi);
    public void onSyncSignalStatus(String status);
    public void onPfInfoUpdated(DatabaseObjectification.Program p, DatabaseObjectification.Program f);
    public void onCachingState(boolean state);
    public void onContextReady(String handle);
    public void onUnreadMailCount(int count);
    public void onPasswordChecked(boolean result);
}
