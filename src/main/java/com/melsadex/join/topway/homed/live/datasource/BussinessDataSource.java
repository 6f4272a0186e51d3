/*
 * Abstract business layer for channels: booking of programme events, locks, favourites, time-shift
 * requests and shift play URLs are left to subclasses. Lock and unlock outcomes are broadcast on
 * the Otto bus as event objects, so listeners learn of notifyChannelLocked and
 * notifyChannelUnlocked without holding this source. Channel authorization goes to the operator
 * app through StbApp, and whether an event counts as back-TV follows a global config flag.
 */
package com.melsadex.join.topway.homed.live.datasource;

import cn.melsadex.android.otto.OttoUtils;

import com.melsadex.join.homed.lib.data.media.Channel;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.StbApp;

import java.util.List;

public abstract class BussinessDataSource {

    public static class OttoBookEventChange {
    }

    public abstract AbsEPGEvent getBookedEvent(long alarmId);

    public static class AuthorizeResult {
        public int code;
        public CharSequence msg;
    }

    public abstract List<AbsEPGEvent> getBookedEvents();

    public abstract boolean deleteBookedEvent(long alarmId);

    public abstract boolean bookEvent(AbsChannel channel, AbsEPGEvent event);

    public abstract boolean isEventBooked(String channelId, long startTime);

    public abstract boolean isChannelLocked(AbsChannel channel);

    public void notifyChannelLocked(AbsChannel channel, boolean success) {
        // Wraps the channel and result in an OttoChannelLockEvent that every subscriber on the
        // shared bus receives.
        OttoUtils.getBus().post(new OttoChannelLockEvent(channel, success));
    }

    public static class OttoChannelLockEvent {
        public OttoChannelLockEvent(AbsChannel channel, boolean success) {
            this.channel = channel;
            this.success = success;
        }

        public AbsChannel channel;
        public boolean success;
    }

    public static class OttoChannelUnlockedEvent {
        public OttoChannelUnlockedEvent(AbsChannel channel, boolean success) {
            this.channel = channel;
            this.success = success;
        }

        public AbsChannel channel;
        public boolean success;
    }

    public void notifyChannelUnlocked(AbsChannel channel, boolean success) {
        OttoUtils.getBus().post(new OttoChannelUnlockedEvent(channel, success));
    }

    /**
     * By default no channel is hidden; lockChannel, updateBookedEvents and openBtvEvent are
     * likewise no-ops here.
     */
    public boolean isChannelHide(AbsChannel channel) {
        return false;
    }

    public void lockChannel(AbsChannel channel, String pwd) {
    }

    public abstract boolean isFavoriteChannel(AbsChannel channel);

    public abstract void setChannelFavorite(AbsChannel channel, boolean like);

    public abstract boolean isShiftChannel(AbsChannel channel);

    public abstract void requestChannelShift(AbsChannel channel);

    public interface ChannelShiftCallback {
        void callBack(boolean success, Channel result);
    }

    /**
     * Callback form of the shift request; the callback receives a success flag and a Channel
     * result.
     */
    public abstract void requestChannelShift(AbsChannel channel, ChannelShiftCallback cb);

    public abstract AbsEPGEvent getShiftProgramAtTime(AbsChannel channel, long timeAt);

    public abstract String getShiftPlayURL(int type, AbsChannel channel, long start, long end);

    public abstract void saveOffChannel(AbsChannel channel);

    public abstract void unlockChannel(AbsChannel channel, String pwd);

    public void updateBookedEvents() {
    }

    /**
     * Shared AuthorizeResult whose public fields stay at their defaults, code 0 and a null
     * message, unless some caller changes them.
     */
    public static AuthorizeResult SUCCESS = new AuthorizeResult();

    public AuthorizeResult syncChannelAuthorize(AbsChannel channel) {
        return StbApp.sApp.mOpApp.syncChannelAuthorize(channel);
    }

    public void maybeCancelChannelAuthorize() {
        StbApp.sApp.mOpApp.maybeCancelChannelAuthorize();
    }

    public void openBtvEvent(AbsEPGEvent event) {
    }

    public boolean isBtvEvent(AbsEPGEvent event) {
        // The event is ignored: every event counts as back-TV exactly when the global flag equals
        // 1.
        return BusinessConfig.sLiveShiftBtvSupport == 1;
    }

}
