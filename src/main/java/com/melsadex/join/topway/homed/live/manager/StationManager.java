/*
 * StationManager is the abstract playback controller for a live channel. Subclasses implement
 * channel switching, live and time-shift play, seek, drag, speed, volume and video region.
 * Listeners learn about channel changes, shift progress and play-state codes through CallBack.
 * Many hooks default to no-ops or fixed values, so a subclass overrides only what its player
 * supports. Video scale flags are read once from a system property when the class loads.
 */
package com.melsadex.join.topway.homed.live.manager;

import android.graphics.Rect;
import android.text.TextUtils;

import cn.melsadex.android.Log;
import cn.melsadex.android.reflect.SysUtils;

import com.melsadex.join.topway.homed.live.datasource.AbsChannel;
import com.melsadex.join.topway.homed.live.datasource.AbsEPGEvent;
import com.melsadex.join.topway.homed.live.datasource.homed.HomedChannel;
import com.melsadex.join.topway.homed.live.homedplay.HomedPlayInterface;

public abstract class StationManager {

    /**
     * These constants are shift-type codes. startShiftPlay takes an int shiftMode argument.
     */
    public static final int SHIFT_TYPE_WATCH_TAIL = 0;
    public static final int SHIFT_TYPE_WATCH_HEAD = 1;

    /**
     * PLAY_STATE_LIVE is -1, and the other states run from 0 upward. The value 4 is not assigned.
     */
    public static final int PLAY_STATE_LIVE = -1;
    public static final int PLAY_STATE_REQUEST = 0;
    public static final int PLAY_STATE_READY = 1;
    public static final int PLAY_STATE_PLAYING = 2;
    public static final int PLAY_STATE_PAUSE = 3;
    public static final int PLAY_STATE_TRANSLATE_LEFT = 5;
    public static final int PLAY_STATE_TRANSLATE_RIGHT = 6;
    public static final int PLAY_STATE_ERROR = 7;
    public static final int PLAY_STATE_DESTROY = 8;
    public static final int PLAY_STATE_DRAG = 9;
    public static final int PLAY_STATE_SPEED = 10;

    /**
     * This array is static but not final, so code elsewhere can reassign the array or its entries.
     */
    public static int[] SOUND_FLAGS = new int[]{0, 128, 256};

    /**
     * Computed once during class initialization. Changing the system property afterwards has no
     * effect until the process restarts.
     */
    public static final int[] SCALE_FLAGS = getScaleFlags();

    /**
     * Starts at -1, which matches neither shift-type constant.
     */
    public int shiftVodType = -1;
    public int caUnreadMailCount = 0;

    public String lastPlayStaticInfo;

    /**
     * The property holds comma-separated integers. Only the first four entries are used, each
     * trimmed and parsed, so "1, 2,3,4,5" gives {1,2,3,4}. An empty property, or one with fewer
     * than four entries, falls back to {0, 512, 512, 0}. A non-numeric entry makes
     * Integer.parseInt throw while the class is initializing.
     */
    private static int[] getScaleFlags() {
        String flagValue = SysUtils.getSystemProperty("persist.sys.scale_flags");
        if(!TextUtils.isEmpty(flagValue)){
            Log.i(StationManager.class.getSimpleName(), "persist.sys.scale_flags = " + flagValue);
            String[] flags = flagValue.split(",");
            if(flags.length >= 4){
                return new int[] {Integer.parseInt(flags[0].trim()), Integer.parseInt(flags[1].trim()), Integer.parseInt(flags[2].trim()), Integer.parseInt(flags[3].trim())};
            }
        }
        return new int[]{0, 512, 512, 0};
    }

    public interface CallBack {
        public void onChannelBeforeChange(AbsChannel oldChannel, AbsChannel newChannel);

        public void onChannelAfterChange(AbsChannel oldChannel, AbsChannel newChannel);

        public void onShiftPrepareStart(AbsChannel channel);

        public void onShiftReady();

        public void onPlayStateChanged(int state);

        public void onPlayMaxDot();

        public void onPlayMinDot();

        public void onShiftTimeUp();

        public void onShiftError(String message);

        public void onShiftError(String message, int what, int extra);

        public void giveUpShiftPaly();
    }

    /**
     * A plain stored value with no validation. Nothing in this class reads it.
     */
    public int extTunerState = 0;
    public void setExtTunerState(int state) {
        this.extTunerState = state;
    }


    public abstract boolean isPlayingMedia();

    public abstract boolean isReadbyOK();

    /**
     * A lock counts only outside shift mode. If channelLocked is true and isShiftMode() returns
     * true, this method returns false.
     */
    public boolean isChannelLocked() {
        return channelLocked && (!isShiftMode());
    }

    /**
     * Only subclasses write this flag. The base class only reads it, in isChannelLocked.
     */
    protected boolean channelLocked = false;

    /**
     * 各栏目判断是否处于时移状态，实现各自逻辑
     *
     * @return
     */
    public abstract boolean isShiftMode();

    /**
     * 各栏目判断是否处于时移状态开始播放
     *
     * @return
     */
    public abstract boolean isShifStart();

    public abstract int getPlayStatus();

    public abstract boolean isIPResourceShift();

    public abstract void handleNetChange(boolean isNetConnect);

    public abstract void setPlayCircle(long playCircle);

    public abstract long getPlayCircle();

    public abstract void startLivePlay(AbsChannel channel, int volume, int volumeEndFlag);

    /**
     * Empty by default. A subclass that plays a stream directly by id and URL must override it.
     */
    public void directLivePlay(String id, String url) {

    }

    public abstract void selectInvalidChannel();

    public abstract void switchTVChannel(AbsChannel channel);

    public abstract void switchTVChannel(AbsChannel channel, boolean isSaveHistory, long pos);

    public abstract void switchTVChannel(AbsChannel channel, boolean isSaveHistory);

    public abstract void setPlayChannel(AbsChannel channel);

    public abstract AbsChannel getPlayChannel();

    public abstract AbsChannel getLastCannel();

    public abstract void startShiftPlay(long startTime, int shiftMode, boolean isWarnViable, boolean needStbPause, long highLimit, long lowLimit);

    public abstract void stopLivePlay();

    public abstract void clearPlayData();

    public abstract void playOrPauseMedia();

    public abstract boolean isHeadShiftMode();

    public abstract long getMinShiftTime();

    public abstract long getMaxShiftTime();

    public abstract AbsEPGEvent getHeadShiftProgram();

    public abstract void seekMedia(long pos);

    public abstract void setMediaVolume(float volume);

    public abstract void setMediaRegion(int x, int y, int w, int h);

    /**
     * The pending-seek hooks (clear, execute, cancel) all do nothing in the base class. Calling
     * them is harmless when a subclass does not track deferred seeks.
     */
    public void clearPendingSeek() {

    }

    public void clearErrorData() {

    }

    public void executePendingSeek() {

    }

    public void cancelPendingSeek() {

    }

    public void setVideoBoundsOffset(Rect rect) {

    }

    public abstract void startDragMedia(boolean isForward);

    public abstract void stopDragMedia();

    public abstract void changeMediaSpeed(boolean isFast);

    public abstract long getPlayTime();

    public abstract void startLivePlay();

    public abstract void startLivePlay(AbsChannel channel);

    public void clearState() {

    }

    public void unlockLivePlayback(String psw) {

    }

    /**
     * The base class reports that no drag is in progress. Subclasses with drag support override
     * this alongside startDragMedia and stopDragMedia.
     */
    public boolean isDragMedia() {
        return false;
    }

    public void clearDirectLivePlayState() {
    }

    public abstract void initVideoArea();

    public void restartShiftPlay() {

    }

    public abstract AbsEPGEvent getPlayingTSProgram();

    public void updatePresentAndFollow(AbsChannel channel) {

    }

    public void updateProgramGuide(AbsChannel channel, long fromTime) {

    }

    public void setProgramFlags() {

    }

    public void setLastChannel(AbsChannel channel) {

    }

    /**
     * Returns null unless overridden, so callers must handle a missing DTV play interface.
     */
    public HomedPlayInterface getDtvPlayInterface() {
        return null;
    }

    public void onDestroy() {

    }

    public void onResume() {

    }

    public void onPause() {

    }

    /**
     * The three DVB state getters return 0 unless a subclass supplies real values.
     */
    public int getIccDvbState() {
        return 0;
    }

    public int getEcmDvbState() {
        return 0;
    }

    public int getAudioDvbState() {
        return 0;
    }

    public void synSignalStatus() {

    }

    public void syncStreamInfo() {

    }

    public String getPlayerProp(int type) {
        return null;
    }

    public void setVideoScaleType(int type) {

    }

    public String getErrorIntent() {
        return null;
    }

    /**
     * Returns false by default, meaning the rate was not applied.
     */
    public boolean setPlayRate(float rate) {
        return false;
    }

    /**
     * Returns an id only when the current channel is a HomedChannel. Any other channel type, or a
     * null channel (which fails instanceof), gives null.
     */
    public String getHomedPlayChannelId() {
        AbsChannel channel = getPlayChannel();
        if (channel instanceof HomedChannel)
            return channel.getChannelId();
        return null;
    }
}
