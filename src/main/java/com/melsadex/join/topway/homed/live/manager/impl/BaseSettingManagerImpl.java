/*
 * Implements SettingManager for playback volume, mute, sound track, video scale and the
 * last-watched channel. Most operations first ask StbApp.sApp.mOpApp, and fall back to the Android
 * AudioManager's STREAM_MUSIC only when that call returns -1 or false. What counts as muted
 * depends on BusinessConfig.sSystemMuteType: when it is 1, mute means a volume of 0 rather than
 * the stream's mute flag. Sound track and video scale indexes are cached in fields and written
 * through mOpApp, with sound tracks keyed by the channel the station manager reports as playing.
 * The last live channel goes into SharedPreferencesManager, and getSaveHistoryChannel reads part
 * of it back.
 */
package com.melsadex.join.topway.homed.live.manager.impl;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;

import cn.melsadex.android.LogHelper;
import cn.melsadex.android.reflect.SysUtils;

import com.melsadex.join.homed.stb.AppICHelper;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.util.SharedPreferencesManager;
import com.melsadex.join.topway.homed.live.datasource.AbsChannel;
import com.melsadex.join.topway.homed.live.manager.IManager;
import com.melsadex.join.topway.homed.live.manager.SettingManager;
import com.melsadex.join.topway.homed.live.manager.StationManager;

public class BaseSettingManagerImpl extends SettingManager {
    /**
     * Told about every changeMute request, including ones that change nothing.
     */
    protected SettingManager.CallBack mCallBack;
    protected IManager mContext;
    protected AudioManager mAudioManager;

    /**
     * Index into StationManager.SOUND_FLAGS. setChannelVolume range-checks it before storing, but
     * setSoundTrackIndex does not.
     */
    int mSoundTrackIndex = 0;
    protected int mVideoScaleIndex = 0;
    protected SharedPreferencesManager mSharedPreferencesMenager;

    /**
     * Both the AudioManager and the preferences helper come from the IManager's Android Context,
     * so that context must already be available when this object is built.
     */
    public BaseSettingManagerImpl(IManager context, SettingManager.CallBack cb) {
        mContext = context;
        mCallBack = cb;

        mAudioManager = (AudioManager) context.getContext().getSystemService(Context.AUDIO_SERVICE);
        mSharedPreferencesMenager = SharedPreferencesManager.getInstance(mContext.getContext());
    }

    @Override
    public int getMaxVoluome() {
        return mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    @Override
    public int getCurrentVoluome() {
        // A result of -1 from mOpApp means it has no value, so the system stream is read instead.
        // While muted, and not in mute type 1, the last audible level is reported, so the shown
        // volume is the one that returns on unmute.
        int ret = StbApp.sApp.mOpApp.getCurrentVoluome();
        if (ret != -1) return ret;
        if (getMute() && BusinessConfig.sSystemMuteType != 1) {
            ret = SysUtils.getLastAudibleStreamVolume(mAudioManager,
                    AudioManager.STREAM_MUSIC);
        } else {
            ret = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        }
        return ret;
    }

    @Override
    public boolean getMute() {
        // In mute type 1 the mute flag is ignored. For example, a volume of 0 reports muted even
        // when isMute is false.
        boolean isMute = SysUtils.isStreamMute(mAudioManager, AudioManager.STREAM_MUSIC);
        int currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        LogHelper.i("isMute " + isMute + " ,currentVolume :" + currentVolume);
        if (BusinessConfig.sSystemMuteType == 1) {
            return currentVolume == 0;
        }
        return isMute;
    }

    @Override
    public void changeVolume(boolean isAdd) {
        int current;
        // Starting from the last audible level while muted means a step resumes from the pre-mute
        // volume rather than from the muted stream's value.
        if (getMute()) {
            current = SysUtils.getLastAudibleStreamVolume(mAudioManager,
                    AudioManager.STREAM_MUSIC);
        } else {
            current = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        }
        LogHelper.i("changeVolume add=" + isAdd + ", current=" + current);
        // Any raise, or any lowering from a level above 0, unmutes first. Lowering when already at
        // 0 (isAdd false, current 0) leaves the mute in place.
        if (isAdd || current > 0) {
            // 恢复正常音频
            changeMute(false);
        }
        try {
            AbsChannel channel = mContext.getStationManager().getPlayChannel();
            // The per-channel volume in mOpApp gets the first chance. If it returns true the
            // system stream is left untouched, and a null channel always takes the fallback below.
            if (channel != null &&
                    StbApp.sApp.mOpApp.changeChannelVolume(channel, isAdd, true)) {
                LogHelper.i("changeVolume by settings");
            } else {
                LogHelper.i("setting is null");
                int maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                LogHelper.i("changeVolume add = " + isAdd + ", maxVolume=" + maxVolume + ", currentVolume=" + current);
                int newVolume;
                if (isAdd) {
                    // Steps by one and clamps to the range 0 to max. For example, with max 15, a
                    // raise from 15 stays at 15 and a lowering from 0 stays at 0.
                    newVolume = Math.min(maxVolume, current + 1);
                } else {
                    newVolume = Math.max(0, current - 1);
                }
                if (BusinessConfig.sEnableCollectV2) {
                    AppICHelper.me.trackPlayVolumeAction(isAdd, current, newVolume, channel);
                }
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newVolume, 0);
                // In mute type 1 mute is defined by volume 0, so stepping down to 0 also sets mute
                // explicitly to keep the two consistent.
                if (BusinessConfig.sSystemMuteType == 1 && newVolume == 0) {
                    changeMute(true);
                }
            }
        } catch (Exception e) {
            // Any exception is only printed. The result log below still runs and reports whatever
            // volume the stream ended at.
            e.printStackTrace();
        }
        LogHelper.i("changeVolume result = " + mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Override
    public void changeVolumeBySlide(float percent) {
        int current;
        if (getMute()) {
            current = SysUtils.getLastAudibleStreamVolume(mAudioManager,
                    AudioManager.STREAM_MUSIC);
        } else {
            current = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        }
        // The sign of percent picks the direction, so a percent of exactly 0 is handled as a
        // lowering.
        boolean isAdd = (percent > 0);
        LogHelper.i("changeVolumeBySlide add = " + isAdd + ", current = " + current + ", percent = " + percent);
        if (isAdd || current > 0) {
            // 恢复正常音频
            changeMute(false);
        }
        try {
            AbsChannel channel = mContext.getStationManager().getPlayChannel();
            if (channel != null &&
                    StbApp.sApp.mOpApp.changeChannelVolumeBySlide(channel, percent, true)) {
                LogHelper.i("changeVolumeBySlide by settings");
            } else {
                LogHelper.i("changeVolumeBySlide setting is null");
                int maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                LogHelper.i("changeVolumeBySlide add = " + isAdd + ", maxVolume = " + maxVolume + ", currentVolume = " + current);

                int newVolume;
                // The cast truncates toward zero. For example, with max 15, a percent of 0.1 gives
                // 1.5 and so a delta of 1, while -0.05 gives -0.75 and so a delta of 0, which
                // leaves the volume unchanged. The lowering branch adds this negative delta.
                int add = (int) (percent * maxVolume);
                if (isAdd) {
                    newVolume = Math.min(maxVolume, current + add);
                } else {
                    newVolume = Math.max(0, current + add);
                }
                if (BusinessConfig.sEnableCollectV2) {
                    AppICHelper.me.trackPlayVolumeAction(isAdd, current, newVolume, channel);
                }
                LogHelper.i("changeVolumeBySlide newVolume = " + newVolume + ", delta = " + add);
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newVolume, 0);
                if (BusinessConfig.sSystemMuteType == 1 && newVolume == 0) {
                    changeMute(true);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        LogHelper.i("changeVolumeBySlide result = " + mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Override
    public void destroyData() {
    }

    @Override
    public void changeMute(final boolean mute) {
        boolean isMute = getMute();
        LogHelper.i("setMute " + mute + ", wasMute=" + isMute);
        // The callback fires before the equality check, so listeners hear the request even when
        // the mute state is already as asked.
        mCallBack.onMuteStateChange(mute);
        if (mute == isMute) {
            return;
        }
        // mOpApp is tried first, and SysUtils sets the stream flag only if it declines. In mute
        // type 1, unmuting a stream left at volume 0 would stay silent, so it is raised one step.
        if (!StbApp.sApp.mOpApp.changeMute(mute, mAudioManager)) {
            SysUtils.setMute(mAudioManager, AudioManager.STREAM_MUSIC, mute);
            if (BusinessConfig.sSystemMuteType == 1) {
                if (!mute) {
                    int current = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    LogHelper.i("setMute to false after, volume = " + current);
                    if (current == 0) {
                        mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                                AudioManager.ADJUST_RAISE, 0);
                    }
                }
            }
        }
    }

    @Override
    public int getSoundTrackIndex() {
        // Returns the cached value only; unlike getVideoScaleIndex, it does not consult mOpApp.
        return mSoundTrackIndex;
    }

    @Override
    public int getVideoScaleIndex() {
        // A result of -1 from mOpApp keeps the cached index; any other value replaces the cache
        // before it is returned.
        int index = StbApp.sApp.mOpApp.getVideoScaleIndex();
        if (index != -1) {
            mVideoScaleIndex = index;
        }
        return mVideoScaleIndex;
    }

    @Override
    public void saveHistoryChannel(AbsChannel abschannel) {
        // 只保存直播电视频道
        if (!HomedDataManager.isCompatibleServiceType(abschannel.getServiceType(), 1)) {
            LogHelper.i("saveHistoryChannel ignore non live tv channel: "
                    + abschannel.getChannelName());
            return;
        }
        LogHelper.i("saveHistoryChannel " + abschannel);
        String tempSaveChannelName = abschannel.getChannelName();
        long tempSaveFrequency = abschannel.getFrequency(); // 频率
        int tempSaveProgramNumber = abschannel.getServiceId();
        int tempSaveChannel = abschannel.getChannelNumber();
        String tempId = abschannel.getChannelId();
        // The IP play URL, channel id and service type are stored as separate strings, while
        // saveChannelData stores the rest. getSaveHistoryChannel reads back only the name, number,
        // frequency and program id.
        mSharedPreferencesMenager
                .putValueString("channel_ip_play_url", abschannel.getIPPlayUrl());
        mSharedPreferencesMenager.putValueString("channel_id", tempId);
        mSharedPreferencesMenager.putValueString("service_type", "" + abschannel.getServiceType());
        mSharedPreferencesMenager
                .saveChannelData(
                        tempSaveChannelName, // 频道名称
                        tempSaveChannel, // 频道号
                        tempSaveFrequency, // 频率
                        tempSaveProgramNumber, // 节目ID
                        abschannel.getTsId()); // tsid
    }

    @Override
    public void setChannelVolume(AbsChannel absChannel) {
        if (absChannel != null) {
            // The track index stored in mOpApp for this channel id wins. -1 falls back to the
            // channel's own audio track, and an index outside SOUND_FLAGS leaves the cache
            // unchanged. For example, with three flags an index of 5 is ignored.
            StbApp.sApp.mOpApp.setChannelVolume(absChannel, true);
            int currentsoundtrackindex = StbApp.sApp.mOpApp
                    .getSoundTrackIndex(absChannel.getChannelId());
            LogHelper.d("setChannelVolume getSoundTrackIndex index ="
                    + currentsoundtrackindex);
            if (currentsoundtrackindex == -1) {
                currentsoundtrackindex = absChannel.getAudioTrack();
            }
            if (currentsoundtrackindex > -1
                    && currentsoundtrackindex < StationManager.SOUND_FLAGS.length) {
                LogHelper.d("setChannel soundtrack index =" + currentsoundtrackindex);
                mSoundTrackIndex = currentsoundtrackindex;
            }
        }
    }

    @Override
    public String[] getSaveHistoryChannel() {
        // The numeric values become strings by concatenation, in the fixed order name, number,
        // frequency and program id, which callers must index by position.
        return new String[]{
                mSharedPreferencesMenager.getSaveChannelName(), // 频道名称
                mSharedPreferencesMenager.getSaveChannel() + "", // 频道号
                mSharedPreferencesMenager.getSaveFreq() + "", // 频率
                mSharedPreferencesMenager.getSaveProg() + "" // 节目ID
        };
    }

    // 通知隐藏系统音量条
    @Override
    public void saveVolumeData() {
        // The same intent is first handed to mOpApp.commonOp and then broadcast through the
        // Android context.
        Intent intent = new Intent();
        intent.setAction("com.melsadex.SYSTEM_HIDE_VOLUME_BAR");
        StbApp.sApp.mOpApp.commonOp(85, intent);
        mContext.getContext().sendBroadcast(intent);
    }

    @Override
    public void restoreVolumeData() {
        // Runs only when the app's own volume UI is in use and the stream is muted. The adjust
        // call with FLAG_SHOW_UI asks the system to display its volume UI.
        if (!BusinessConfig.sUseSystemVolumeUI && getMute()) {
            LogHelper.i("restoreVolumeData try to show system volume ui");
            int dircetion = AudioManager.ADJUST_SAME;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Android M 加了 direction FLAG，在低版本上此参数无效
                dircetion = -100;
            }
            mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                    dircetion, AudioManager.FLAG_SHOW_UI);
            boolean mute = getMute();
            LogHelper.i("restoreVolumeData end getMute = " + mute);
            // If showing the system UI cleared the mute, the mute is set again so the stream stays
            // silent.
            if (!mute) {
                SysUtils.setMute(mAudioManager, 3, true);
            }
        }
    }

    @Override
    public void changeSoundTraceIndex() {
        int index = getSoundTrackIndex();
        // Cycles with wraparound. For example, with three flags an index of 2 becomes 0.
        mSoundTrackIndex = (index + 1) % StationManager.SOUND_FLAGS.length;
        LogHelper.i("set sound track index :" + mSoundTrackIndex);

        saveSoundTrackIndex();
    }

    @Override
    public void changeSoundTraceIndex(int add) {
        int index = getSoundTrackIndex();
        // Java的特性，%后小于0，保留负号
        mSoundTrackIndex = (index + StationManager.SOUND_FLAGS.length + add)
                % StationManager.SOUND_FLAGS.length;
        LogHelper.i("set sound track index :" + mSoundTrackIndex);

        saveSoundTrackIndex();
    }

    @Override
    public void setSoundTrackIndex(int index, boolean save) {
        // The value is stored without a range check and is saved only when save is true.
        mSoundTrackIndex = index;
        LogHelper.i("set sound track index :" + mSoundTrackIndex);
        if (save) {
            saveSoundTrackIndex();
        }
    }

    private void saveSoundTrackIndex() {
        // Indexes are saved per channel id. With no playing channel only the cached field changes,
        // so the choice is not saved.
        AbsChannel c = mContext.getStationManager().getPlayChannel();
        if (c != null) {
            StbApp.sApp.mOpApp.saveSoundTrackIndex(c.getChannelId(), mSoundTrackIndex);
        }
    }

    @Override
    public void changeVideoScaleIndex() {
        // getVideoScaleIndex may first refresh the cache from mOpApp, so the cycle starts from the
        // stored value. The log prints the index from before the change.
        int index = getVideoScaleIndex();
        // The cached index advances and is passed to saveVideoScaleIndex.
        mVideoScaleIndex = (index + 1) % StationManager.SCALE_FLAGS.length;
        StbApp.sApp.mOpApp.saveVideoScaleIndex(mVideoScaleIndex);
        LogHelper.i("changeVideoScaleIndex index :" + index);
    }

    @Override
    public void setVideoScaleIndex(int index) {
        // -1 is cached but not saved. A later getVideoScaleIndex replaces it whenever mOpApp
        // returns a value other than -1.
        mVideoScaleIndex = index;
        if (index != -1) {
            StbApp.sApp.mOpApp.saveVideoScaleIndex(index);
        }
    }
}
