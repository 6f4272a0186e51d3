/*
 * Maps voice commands to actions on the attached VideoPlayerActivity's player. The constructor
 * registers play, episode and favourite commands with the inherited scene. The VoiceControlManager
 * is created in onActivityCreated, registers this fragment as its video executor in onResume and
 * unregisters it in onPause, so commands are routed only while the fragment is resumed. Seek-type
 * commands first pass validateSeekState and keep the target within the video's bounds. When
 * BusinessConfig.sEnableCollectV2 is set, they report the action through AppICHelper. They then
 * seek via videoPlayerControl and show the ID_UI_VOD_SHIFT overlay. Play and pause use
 * getPlayState to decide whether to toggle.
 */
package com.melsadex.join.topway.homed.vod.voice;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import cn.melsadex.android.LogHelper;

import com.melsadex.join.homed.lib.data.media.Video;
import com.melsadex.join.homed.stb.AppICHelper;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.voice.iflytek.BaseVoiceControlFragment;
import com.melsadex.join.topway.homed.live.Messager;
import com.melsadex.join.topway.homed.live.base.UIFragment;
import com.melsadex.join.topway.homed.live.manager.UIManager;
import com.melsadex.join.topway.homed.live.voice.VoiceControlManager;
import com.melsadex.join.topway.homed.vod.BasePlayerActivity;
import com.melsadex.join.topway.homed.vod.VideoPlayerActivity;
import com.melsadex.xiri.executor.VideoControlExecutor;

public class VoiceControlFragment extends BaseVoiceControlFragment<VideoPlayerActivity> implements VoiceControlManager.VideoControlExecutor, VideoControlExecutor {
    VoiceControlManager vcm;
    public final static String TAG = VoiceControlFragment.class.getSimpleName();
    public static final String CMD_SETFAV = "vod_setfav";//收藏

    public VoiceControlFragment() {
        // Registers the play and episode command sets, plus the favourite command with its spoken
        // label, on the inherited scene.
        scene.addPlayCmd();
        scene.addEpisodeCmd();
        scene.addCmd(CMD_SETFAV, "收藏");
    }

    @Override
    protected boolean handleCommand(String command, Intent intent) {
        // Favouriting does not consume the command: super.handleCommand still runs and its result
        // is returned.
        if (CMD_SETFAV.equals(command)) {
            getAttachedActivity().setFavorite(true);
        }
        return super.handleCommand(command, intent);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // vcm must exist before onResume and onPause use it; the fragment lifecycle runs
        // onActivityCreated before either.
        vcm = new VoiceControlManager(getActivity());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        vcm = null;
    }

    @Override
    public void onResume(){
        Log.d(TAG, "onResume");
        super.onResume();
        vcm.registerVideoExecutor(this);

    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause");
        // Unregistering before super.onPause stops voice commands from reaching this fragment once
        // it leaves the foreground.
        vcm.unregisterExecutor();
        super.onPause();
    }


    @Override
    public void playVideo() {
        // A value of -1 from getPlayState means there is no player control, so nothing happens.
        int playStatus = getPlayState();
        LogHelper.d(TAG, "playVideo playStatus = " + playStatus);
        if(playStatus == -1){
            return;
        }
        // 1: playing
        if(playStatus != 1) {
            // playOrPause toggles, so it is called only when the state is not already 1.
            playOrPause();
        }
    }

    @Override
    public void seekVideo(int seconds) {
        // This check comes first, so a blocked seek only shows the not-supported message and never
        // touches the UI.
        if(!validateSeekState()) {
            Messager.show("当前不支持此操作", 3000);
            return;
        }
        LogHelper.d(TAG, "seekVideo seconds = " + seconds);
        if(getAttachedActivity().videoPlayerControl != null){
            // Here seconds is an absolute position, with 0, -1 and -2 as special values. 0 seeks
            // to the start, -1 calls replayWithStartOrEnd(false) and -2 calls it with true.
            if(seconds == 0){
                if(BusinessConfig.sEnableCollectV2){
                    AppICHelper.me.setVodSeekAction(17,seconds * 1000,5
                            ,getAttachedActivity().isVod(),getAttachedActivity().isVod() ? getAttachedActivity().vodInfo :getAttachedActivity().eventInfo);
                }
                getAttachedActivity().videoPlayerControl.seek(0);
            } else if(-1 == seconds){
                    getAttachedActivity().videoPlayerControl.replayWithStartOrEnd(false);
            } else if(-2 == seconds){
                    getAttachedActivity().videoPlayerControl.replayWithStartOrEnd(true);
            } else if(seconds * 1000L < getAttachedActivity().videoPlayerControl.getDuration()) {
                // 不要超出时长
                if(BusinessConfig.sEnableCollectV2){
                    AppICHelper.me.setVodSeekAction(17,seconds * 1000,5
                            ,getAttachedActivity().isVod(),getAttachedActivity().isVod() ? getAttachedActivity().vodInfo :getAttachedActivity().eventInfo);
                }
                // Example: 90 seconds with a duration of 3,600,000 ms passes the check above and
                // seeks to 90,000 ms. A request for 4,000 seconds would fail the check and fall
                // through to the message.
                getAttachedActivity().videoPlayerControl.seek(seconds * 1000L);
            } else {
                Messager.show("超出视频播放长度", 3000);
            }
            // The shift overlay is shown after every branch, including the out-of-range one.
            getAttachedActivity().getUIManager().showUI(UIManager.ID_UI_VOD_SHIFT,null);
        }
    }

    /**
     * Seeking needs a player control and a seekable medium. With no vodInfo it is allowed. With
     * vodInfo it is allowed if the item is purchased, if free_trial_type is 2, or if there is no
     * positive free_trial_time. So a time-limited trial of an unpurchased item blocks seeking.
     */
    public boolean validateSeekState(){
        if(getAttachedActivity().videoPlayerControl == null)
        {
            return false;
        }

        if(!getAttachedActivity().isMediaSeekAble){
            return false;
        }
        Video vi = getAttachedActivity().vodInfo;
        return vi == null || vi.is_purchased != 0
                || vi.free_trial_type == 2
                || vi.free_trial_time <= 0;
    }

    @Override
    public void setSpeed(float speed) {
        // Stays false when there is no player control, so that case also shows the not-supported
        // message.
        boolean isTrickPlay = false;
        if(getAttachedActivity().videoPlayerControl != null){
            isTrickPlay = getAttachedActivity().videoPlayerControl.setPlayRate(speed);
        }
        if(!isTrickPlay){
            Messager.show("当前不支持此操作",3000);
        }
    }

    @Override
    public void fastForwardVideo(int seconds) {
        LogHelper.d(TAG, "fastForwardVideo seconds = " + seconds);
        if(!validateSeekState()) {
            Messager.show("当前不支持此操作", 3000);
            return;
        }

        if(getAttachedActivity().videoPlayerControl != null) {
            long position = getAttachedActivity().videoPlayerControl.getCurrentPosition();
            // Here seconds is relative. Example: position 50,000 ms, seconds 30 and duration
            // 60,000 gives 80,000 >= 60,000, so the player seeks to the end at 60,000 instead.
            if(position + seconds * 1000 >= getAttachedActivity().videoPlayerControl.getDuration()){
                LogHelper.d(TAG, "reach end of video");
                if(BusinessConfig.sEnableCollectV2){
                    // The collection report gets the clamped end position, cast to int, which
                    // matches the seek below.
                    AppICHelper.me.setVodSeekAction(17, (int) getAttachedActivity().videoPlayerControl.getDuration()
                            ,5
                            ,getAttachedActivity().isVod(),getAttachedActivity().isVod() ? getAttachedActivity().vodInfo :getAttachedActivity().eventInfo);
                }
                getAttachedActivity().videoPlayerControl.seek(getAttachedActivity().videoPlayerControl.getDuration());
            } else {
                if(BusinessConfig.sEnableCollectV2){
                    AppICHelper.me.setVodSeekAction(17,  (int) position + (seconds * 1000)
                            ,5
                            ,getAttachedActivity().isVod(),getAttachedActivity().isVod() ? getAttachedActivity().vodInfo :getAttachedActivity().eventInfo);
                }
                getAttachedActivity().videoPlayerControl.seek(position + (seconds * 1000));
            }
            getAttachedActivity().getUIManager().showUI(UIManager.ID_UI_VOD_SHIFT,null);
        }
    }

    @Override
    public void rewindVideo(int seconds) {
        if(!validateSeekState()) {
            Messager.show("当前不支持此操作", 3000);
            return;
        }
        LogHelper.d(TAG, "rewindVideo seconds = " + seconds);
        if(getAttachedActivity().videoPlayerControl != null) {
            long position = getAttachedActivity().videoPlayerControl.getCurrentPosition();
            // Example: position 20,000 ms and seconds 30 gives -10,000 <= 0, so the target is
            // clamped to 0. A position of 90,000 would instead seek to 60,000.
            if(position - seconds  * 1000 <= 0){
                LogHelper.d(TAG, "reach start of video");
                if(BusinessConfig.sEnableCollectV2){
                    AppICHelper.me.setVodSeekAction(17, 0,5
                            ,getAttachedActivity().isVod(),getAttachedActivity().isVod() ? getAttachedActivity().vodInfo :getAttachedActivity().eventInfo);
                }
                getAttachedActivity().videoPlayerControl.seek(0);
            } else {
                if(BusinessConfig.sEnableCollectV2){
                    AppICHelper.me.setVodSeekAction(17, (int) position - (seconds  * 1000)
                            ,5
                            ,getAttachedActivity().isVod(),getAttachedActivity().isVod() ? getAttachedActivity().vodInfo :getAttachedActivity().eventInfo);
                }
                getAttachedActivity().videoPlayerControl.seek(position - (seconds  * 1000));
            }
            getAttachedActivity().getUIManager().showUI(UIManager.ID_UI_VOD_SHIFT,null);
        }
    }

    @Override
    public void previousEpisode() {
        LogHelper.d(TAG, "previousEpisode");

        if(getActivity() instanceof BasePlayerActivity) {
            // preOrNextEpisode(false) selects the previous episode, and a false result means there
            // is none. Nothing happens if the host is not a BasePlayerActivity.
            if (!((BasePlayerActivity) getActivity()).preOrNextEpisode(false)) {
                Messager.show("无上一集", 3000);
            }
        }
    }

    @Override
    public void nextEpisode() {
        LogHelper.d(TAG, "nextEpisode");
        if(getActivity() instanceof BasePlayerActivity){
            // true selects the next episode, with the same handling of a false result as
            // previousEpisode.
            if(!((BasePlayerActivity) getActivity()).preOrNextEpisode(true)){
                Messager.show("无下一集",3000);
            }
        }

    }

    @Override
    public void pauseVideo() {
        // Pause commands are ignored while ID_UI_VOD_DETAILS is added.
        if(getAttachedActivity().getUIManager().isFragmentAdded(UIManager.ID_UI_VOD_DETAILS))
        {
            LogHelper.d(TAG, "pauseVideo is lost");
            return;
        }
        int playStatus = getPlayState();
        LogHelper.d(TAG, "pauseVideo playStatus = " + playStatus);
        if(playStatus == -1){
            return;
        }
        // 2: paused
        if(playStatus != 2) {
            // Calls playOrPause only when the state is not already 2, so a repeated pause command
            // does not resume playback.
            playOrPause();
        }
    }

    @Override
    public void stopVideo() {
        LogHelper.d(TAG, "stopVideo");
        if(getAttachedActivity().videoPlayerControl != null) {
            // Only stops the player; the activity stays open, unlike closeVideo.
            getAttachedActivity().videoPlayerControl.stop();
        }
    }

    @Override
    public void closeVideo() {
        LogHelper.d(TAG, "closeVideo");
		getAttachedActivity().finish();
    }

    @Override
    public void collection(boolean collect) {
        getAttachedActivity().setFavorite(collect);
    }

    @Override
    public void fullscreen(boolean fullscreen) {
        getAttachedActivity().setFullscreen(fullscreen);
    }

    /**
     * Toggles through videoPlayerControl.playOrPause. A true result ends the method with no
     * overlay change. Otherwise the state is read after the toggle, and that state decides which
     * overlays are shown or hidden.
     */
    public void playOrPause(){
        if(getAttachedActivity().videoPlayerControl != null){
            boolean flag = getAttachedActivity().videoPlayerControl.playOrPause();
            LogHelper.d(TAG, "playOrPause flag = " + flag);
            if(flag){
                return;
            }
            int playStatus = getPlayState();
            LogHelper.d(TAG, "playOrPause playStatus = " + playStatus);
            if(playStatus == -1){
                return;
            }
            // ID_UI_VOD_WATCH is shown in both the paused and the playing branch.
            getAttachedActivity().getUIManager().showUI(UIManager.ID_UI_VOD_WATCH,null);
            // State 2 after the toggle means playback is now paused. ID_UI_VOD_SHIFT and
            // ID_UI_VOD_PAUSE are added only when their BusinessConfig switches are on.
            if(playStatus == 2){
                if(BusinessConfig.sShowVodPfAndPauseInSameTime)
                    getAttachedActivity().getUIManager().showUI(UIManager.ID_UI_VOD_SHIFT,null);
                if(BusinessConfig.sVodPauseAd != 0 )
                    getAttachedActivity().getUIManager().showUI(UIManager.ID_UI_VOD_PAUSE,null);
            } else {
                // When not paused, the current overlay and, if configured, ID_UI_VOD_PAUSE are hidden.
                UIFragment current  = getAttachedActivity().getUIManager().getCurrentFragment();
                LogHelper.d(TAG, "playOrPause current = " + current);
                if(current != null) {
                    // Hides whichever UIFragment the manager reports as current, whatever its id.
                    getAttachedActivity().getUIManager().hideFragment(current);
                }
                if(BusinessConfig.sShowVodPfAndPauseInSameTime && getAttachedActivity().getUIManager().isFragmentAdded(UIManager.ID_UI_VOD_PAUSE))
                    getAttachedActivity().getUIManager().hideUI(UIManager.ID_UI_VOD_PAUSE);
            }
        }
    }

    @Override
    public void changeToEpisode(int episode) {
        LogHelper.d(TAG, "changeToEpisode");
        if(getActivity() instanceof BasePlayerActivity) {
            ((BasePlayerActivity) getActivity()).changeToEpisode(episode);
        }
    }

    @Override
    public void restartVideo() {
        LogHelper.d(TAG, "restartVideo");
        VideoPlayerActivity context = getAttachedActivity();
        // Unlike the other handlers, this one also guards against a missing attached activity.
        if (context == null || context.videoPlayerControl == null) {
            return;
        }
        if(BusinessConfig.sEnableCollectV2){
            AppICHelper.me.setVodSeekAction(17, 0,5
                    ,getAttachedActivity().isVod(),getAttachedActivity().isVod() ? getAttachedActivity().vodInfo :getAttachedActivity().eventInfo);
        }
        context.videoPlayerControl.seek(0);
        // Calling playVideo after the seek resumes playback if the player was not in state 1, so a
        // paused video starts playing again from 0.
        playVideo();
    }


    /**
     * Returns the player's own state code, or -1 as the no-player value that each caller here
     * checks before acting.
     */
    public int getPlayState(){
        if(getAttachedActivity().videoPlayerControl != null){
            return getAttachedActivity().videoPlayerControl.getPlayState();
        }
        return -1;
    }
}
