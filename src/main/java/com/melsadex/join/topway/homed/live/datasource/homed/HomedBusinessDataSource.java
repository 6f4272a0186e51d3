/*
 * Each booking call asks isServerBooking() which store to use: in server mode an in-memory copy of
 * the order list is changed at once and the server request follows, and a refusal rolls the change
 * back; otherwise rows go straight to the content provider. Every change ends in bookingsChanged,
 * which posts an Otto event and a single alarm refresh on the main looper. Locking and unlocking
 * first check the parental password through verifyPassword and report through notify callbacks.
 * Favourites live on the Homed channel object for a logged-in user, else in SharedPreferences.
 * Time-shift data is fetched per channel and stored on its Channel object, where getShiftPlayURL
 * reads it.
 */
package com.melsadex.join.topway.homed.live.datasource.homed;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import cn.melsadex.android.net.http.RequestParams;
import cn.melsadex.android.otto.OttoUtils;

import com.melsadex.join.homed.lib.data.BaseResponse;
import com.melsadex.join.homed.lib.data.HomedAPI;
import com.melsadex.join.homed.lib.data.media.Channel;
import com.melsadex.join.homed.lib.data.media.EventOrdered;
import com.melsadex.join.homed.lib.data.media.RespEventOrderList;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.account.admin.AccountAdminManager;
import com.melsadex.join.homed.stb.util.TimeHelper;
import com.melsadex.join.protocol.a7.ServiceHelper;
import com.melsadex.join.topway.homed.live.Constant;
import com.melsadex.join.topway.homed.live.LiveTVProvider;
import com.melsadex.join.topway.homed.live.book.Alarms;
import com.melsadex.join.topway.homed.live.data.BookData;
import com.melsadex.join.topway.homed.live.datasource.AbsChannel;
import com.melsadex.join.topway.homed.live.datasource.AbsEPGEvent;
import com.melsadex.join.topway.homed.live.datasource.BussinessDataSource;
import com.melsadex.join.topway.homed.live.otto.OttoTimeShiftLoadingError;
import com.melsadex.join.topway.homed.live.provider.AbsContentProvider;
import com.melsadex.join.topway.homed.vod.BasePlayerActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Bookings, favourites, locks and time-shift of the Homed channels.
 * Bookings are kept on the Homed server (its order list) for a logged-in Homed user, else in live.db
 * through LiveTVProvider; each change sets the reminder alarm again (Alarms). A locked channel stays
 * locked until the parental password is verified, and then only for this run.
 */
public class HomedBusinessDataSource extends BussinessDataSource {
    static final String TAG = "HomedBusinessDS";
    /**
     * All local reads, inserts and deletes of bookings use this content URI.
     */
    public static final Uri BOOK_URI = Uri.parse("content://" + LiveTVProvider.AUTHORITY + "/" + BookData.TABLE);
    /**
     * The parental (admin) password of AccountAdminManager.
     */
    static final int PWD_TYPE_PARENTAL = 1;

    /**
     * Gives the context (mCtx) for requests, the content resolver and the alarms, and the EPG
     * source used by getShiftProgramAtTime.
     */
    protected final HomedDataSourceManager dsm;
    /**
     * One helper serves every request here; each caller sets the root URL just before its
     * callServiceAsync, and the constructor sets JSON once for all of them.
     */
    protected final ServiceHelper serviceHelper = ServiceHelper.createOneHelper();
    /**
     * Cache of the server order list, used only while isServerBooking() holds; every access
     * synchronizes on the list itself.
     */
    protected final List<AbsEPGEvent> serverBookings = new ArrayList<>();
    /**
     * Channel ids opened by a verified password; isChannelLocked checks it before any stored flag,
     * and lockChannel removes the id again.
     */
    protected final Set<String> unlockedChannels = new HashSet<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * bookingsChanged removes a pending post of this before posting it, so several changes before
     * the main looper runs lead to one setNextAlert.
     */
    private final Runnable mSetAlert = new Runnable() {
        @Override
        public void run() {
            Alarms.setNextAlert(dsm.mCtx);
        }
    };

    public HomedBusinessDataSource(HomedDataSourceManager dsm) {
        this.dsm = dsm;
        // Set once here because every request of this class shares the helper.
        serviceHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
    }

    public void init() {
        // In local mode this only fires the change event and the alarm refresh, since the rows are
        // read when asked.
        updateBookedEvents();
    }

    /**
     * Whether the bookings are the Homed server's order list.
     */
    protected boolean isServerBooking() {
        // Checked on every call, so a login or config change switches the store at once; e.g.
        // logged in, DVB channel groups off and sLiveBookDataWithLocal false gives the server, any
        // one of them flipped gives live.db.
        return StbApp.isLogin() && !HomedDataManager.useDvbChannelGroups() && !BusinessConfig.sLiveBookDataWithLocal;
    }

    private void bookingsChanged() {
        // The change event goes to the UI thread, and the alarm is set again from the current list
        // of bookings.
        OttoUtils.postOnUiThread(new OttoBookEventChange());
        mHandler.removeCallbacks(mSetAlert);
        mHandler.post(mSetAlert);
    }

    @Override
    public void updateBookedEvents() {
        if (!isServerBooking()) {
            // Local bookings need no load; listeners and the alarm are still told.
            bookingsChanged();
            return;
        }
        RequestParams params = HomedDataManager.getRequestParams();
        // Asks page 1 with 100 entries per page.
        params.put("pageidx", "1");
        params.put("pagenum", "100");
        serviceHelper.setRootUrl(HomedAPI.MEDIA_EVENT_GET_ORDER_LIST);
        serviceHelper.callServiceAsync(dsm.mCtx, params, RespEventOrderList.class, new ServiceHelper.ResponseHandlerT<RespEventOrderList>() {
            @Override
            public void onResponse(boolean success, RespEventOrderList result) {
                // On failure the old cache stays and no change event is posted.
                if (result == null || !result.isSuccess()) {
                    Log.d(TAG, "updateBookedEvents failed");
                    return;
                }
                synchronized (serverBookings) {
                    // The cache is replaced whole, so bookings the server dropped disappear here
                    // too.
                    serverBookings.clear();
                    if (result.event_list != null) {
                        for (EventOrdered e : result.event_list) {
                            serverBookings.add(new HomedOrderedEvent(e));
                        }
                    }
                }
                bookingsChanged();
            }
        });
    }

    @Override
    public List<AbsEPGEvent> getBookedEvents() {
        if (isServerBooking()) {
            synchronized (serverBookings) {
                // A copy is returned so callers can iterate while callbacks change the cache.
                return new ArrayList<>(serverBookings);
            }
        }
        List<AbsEPGEvent> list = new ArrayList<>();
        // Sorted by start_time ascending; a null cursor gives an empty list.
        Cursor c = dsm.mCtx.getContentResolver().query(BOOK_URI, null, null, null, "start_time");
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    BookData d = AbsContentProvider.fromCursor(c, BookData.class);
                    list.add(new BookEPGEvent(d.channelId, d.serviceId, d.eventId, d.eventName, d.startTime, d.endTime));
                }
            } finally {
                c.close();
            }
        }
        return list;
    }

    /**
     * The booked event that starts at this time (ms), whatever its channel.
     */
    @Override
    public AbsEPGEvent getBookedEvent(long startTime) {
        // Linear scan over a fresh list; with two bookings at one start time on different
        // channels, the first in list order is returned.
        for (AbsEPGEvent e : getBookedEvents()) {
            if (e.getStartTime() == startTime) {
                return e;
            }
        }
        return null;
    }

    @Override
    public boolean isEventBooked(String channelId, long startTime) {
        for (AbsEPGEvent e : getBookedEvents()) {
            // Both start time and channel must match, so the same slot on another channel counts
            // as not booked.
            if (e.getStartTime() == startTime && TextUtils.equals(e.getChannelId(), channelId)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean bookEvent(AbsChannel channel, AbsEPGEvent event) {
        if (channel == null || event == null) {
            return false;
        }
        if (isEventBooked(channel.getChannelId(), event.getStartTime())) {
            // A duplicate booking returns false and changes nothing.
            return false;
        }
        if (isServerBooking()) {
            final EventOrdered order = new EventOrdered();
            // parseLong turns a non-numeric id into 0.
            order.chnl_id = parseLong(channel.getChannelId());
            order.chnl_name = channel.getChannelName();
            order.event_id = parseLong(event.getEventId());
            order.event_name = event.getName();
            // The server order uses seconds; integer division drops the rest, e.g. 1500 ms gives
            // 1.
            order.start_time = event.getStartTime() / 1000;
            order.end_time = event.getEndTime() / 1000;
            // This exact object is kept so a refusal removes this booking and no other.
            final HomedOrderedEvent booked = new HomedOrderedEvent(order);
            synchronized (serverBookings) {
                // Added before the reply so the UI shows the booking at once.
                serverBookings.add(booked);
            }
            RequestParams params = HomedDataManager.getRequestParams();
            params.put("chnlid", channel.getChannelId());
            params.put("eventid", event.getEventId());
            serviceHelper.setRootUrl(HomedAPI.MEDIA_EVENT_SET_ORDER);
            serviceHelper.callServiceAsync(dsm.mCtx, params, BaseResponse.class, new ServiceHelper.ResponseHandlerT<BaseResponse>() {
                @Override
                public void onResponse(boolean success, BaseResponse result) {
                    // A successful reply leaves the cache as it is; a refusal removes the booking
                    // and posts the change again.
                    if (result == null || !result.isSuccess()) {
                        Log.d(TAG, "bookEvent refused by server: " + order.event_name);
                        synchronized (serverBookings) {
                            serverBookings.remove(booked);
                        }
                        bookingsChanged();
                    }
                }
            });
        } else {
            BookData d = new BookData();
            d.channelId = channel.getChannelId();
            d.serviceId = channel.getServiceId();
            d.eventId = event.getEventId();
            d.eventName = event.getName();
            d.startTime = event.getStartTime();
            d.endTime = event.getEndTime();
            // A failed insert returns false with no change event.
            if (dsm.mCtx.getContentResolver().insert(BOOK_URI, AbsContentProvider.toValues(d)) == null) {
                return false;
            }
        }
        // In server mode this runs before the server has answered.
        bookingsChanged();
        return true;
    }

    /**
     * Deletes the booking that starts at this time (ms).
     */
    @Override
    public boolean deleteBookedEvent(long startTime) {
        boolean deleted = false;
        if (isServerBooking()) {
            AbsEPGEvent found = null;
            // The first cached booking with this start time is taken, whatever its channel.
            synchronized (serverBookings) {
                for (AbsEPGEvent e : serverBookings) {
                    if (e.getStartTime() == startTime) {
                        found = e;
                        break;
                    }
                }
                serverBookings.remove(found);
            }
            if (found != null) {
                RequestParams params = HomedDataManager.getRequestParams();
                params.put("chnlid", found.getChannelId());
                params.put("eventid", found.getEventId());
                serviceHelper.setRootUrl(HomedAPI.MEDIA_EVENT_CANCEL_ORDER);
                // The cancel is sent without a reply handler; the booking already left the cache,
                // so deleted is true before the server answers.
                serviceHelper.callServiceAsync(dsm.mCtx, params, BaseResponse.class, null);
                deleted = true;
            }
        } else {
            ContentResolver cr = dsm.mCtx.getContentResolver();
            // Removes every row with this start time, whatever the channel; true when at least one
            // row went.
            deleted = cr.delete(BOOK_URI, "start_time=?", new String[]{String.valueOf(startTime)}) > 0;
        }
        if (deleted) {
            bookingsChanged();
        }
        return deleted;
    }

    private static long parseLong(String s) {
        try {
            // A null or non-numeric string makes Long.parseLong throw, which gives 0 here.
            return Long.parseLong(s);
        } catch (Exception e) {
            return 0;
        }
    }

    // ---- locks

    @Override
    public boolean isChannelLocked(AbsChannel channel) {
        // A session unlock wins over any stored flag; a null channel counts as unlocked.
        if (channel == null || unlockedChannels.contains(channel.getChannelId())) {
            return false;
        }
        if (channel instanceof HomedChannel) {
            // Homed channels read the server's is_lock, other channels their own isLock field.
            return ((HomedChannel) channel).homedChannel.is_lock > 0;
        }
        return channel.isLock > 0;
    }

    /**
     * Unlocks the channel for this run when the parental password is right; the result is posted
     * (OttoChannelUnlockedEvent).
     */
    @Override
    public void unlockChannel(final AbsChannel channel, String pwd) {
        verifyPassword(pwd, new ServiceHelper.ResponseHandlerT<BaseResponse>() {
            @Override
            public void onResponse(boolean success, BaseResponse result) {
                boolean ok = result != null && result.isSuccess();
                if (ok) {
                    // Only the id is kept; the channel's stored lock flag is left as it is.
                    unlockedChannels.add(channel.getChannelId());
                }
                // Called on both outcomes, so the UI can show a wrong password as well.
                notifyChannelUnlocked(channel, ok);
            }
        });
    }

    /**
     * Locks the channel when the parental password is right (on the server for a logged-in user's
     * Homed channel); the result is posted (OttoChannelLockEvent).
     */
    @Override
    public void lockChannel(final AbsChannel channel, String pwd) {
        verifyPassword(pwd, new ServiceHelper.ResponseHandlerT<BaseResponse>() {
            @Override
            public void onResponse(boolean success, BaseResponse result) {
                if (result == null || !result.isSuccess()) {
                    notifyChannelLocked(channel, false);
                    return;
                }
                // Dropping the session unlock lets the stored flag decide again.
                unlockedChannels.remove(channel.getChannelId());
                // In server mode the local flag is set only after the server accepts the lock.
                if (channel instanceof HomedChannel && StbApp.isLogin()) {
                    final Channel hc = ((HomedChannel) channel).homedChannel;
                    RequestParams params = HomedDataManager.getRequestParams();
                    params.put("userid", String.valueOf(HomedDataManager.getUserId()));
                    params.put("id", String.valueOf(hc.chnl_id));
                    serviceHelper.setRootUrl(HomedAPI.LOCK_SET);
                    serviceHelper.callServiceAsync(dsm.mCtx, params, BaseResponse.class, new ServiceHelper.ResponseHandlerT<BaseResponse>() {
                        @Override
                        public void onResponse(boolean succ, BaseResponse resp) {
                            boolean ok = resp != null && resp.isSuccess();
                            if (ok) {
                                hc.is_lock = 1;
                            }
                            notifyChannelLocked(channel, ok);
                        }
                    });
                } else {
                    // Without the server both flags are set at once and success is reported.
                    channel.isLock = 1;
                    if (channel instanceof HomedChannel) {
                        ((HomedChannel) channel).homedChannel.is_lock = 1;
                    }
                    notifyChannelLocked(channel, true);
                }
            }
        });
    }

    protected void verifyPassword(String pwd, ServiceHelper.ResponseHandlerT<BaseResponse> listener) {
        // An empty password is answered at once with a response whose ret is -1, without asking
        // AccountAdminManager.
        if (TextUtils.isEmpty(pwd)) {
            BaseResponse r = new BaseResponse();
            r.ret = -1;
            listener.onResponse(false, r);
            return;
        }
        AccountAdminManager.get().verifyPwd(PWD_TYPE_PARENTAL, pwd, listener);
    }

    // ---- favourites

    private SharedPreferences favoritePrefs() {
        // Keys are channel ids and a stored true marks a favourite; mode 0 is private to the app.
        return dsm.mCtx.getSharedPreferences("live_favorite_channels", 0);
    }

    @Override
    public boolean isFavoriteChannel(AbsChannel channel) {
        if (channel == null) {
            return false;
        }
        // For a logged-in user the Homed channel's flag decides and the preferences are not read.
        if (channel instanceof HomedChannel && StbApp.isLogin()) {
            return ((HomedChannel) channel).homedChannel.is_favorite > 0;
        }
        return favoritePrefs().getBoolean(channel.getChannelId(), false);
    }

    @Override
    public void setChannelFavorite(AbsChannel channel, final boolean like) {
        if (channel == null) {
            return;
        }
        if (channel instanceof HomedChannel && StbApp.isLogin()) {
            final Channel hc = ((HomedChannel) channel).homedChannel;
            // The flag is changed before the request, and old is kept to restore it if the server
            // refuses.
            final int old = hc.is_favorite;
            hc.is_favorite = like ? 1 : 0;
            RequestParams params = HomedDataManager.getRequestParams();
            params.put("id", String.valueOf(hc.chnl_id));
            // The "function" parameter of 0 is sent only when cancelling.
            if (!like) {
                params.put("function", "0");
            }
            serviceHelper.setRootUrl(like ? HomedAPI.FAVORITE_SET : HomedAPI.FAVORITE_CANCEL);
            serviceHelper.callServiceAsync(dsm.mCtx, params, BaseResponse.class, new ServiceHelper.ResponseHandlerT<BaseResponse>() {
                @Override
                public void onResponse(boolean success, BaseResponse result) {
                    if (result == null || !result.isSuccess()) {
                        hc.is_favorite = old;
                    }
                }
            });
        } else if (like) {
            favoritePrefs().edit().putBoolean(channel.getChannelId(), true).apply();
        } else {
            // Unliking removes the key rather than storing false; a missing key reads as false.
            favoritePrefs().edit().remove(channel.getChannelId()).apply();
        }
    }

    // ---- time-shift

    @Override
    public boolean isShiftChannel(AbsChannel channel) {
        if (!(channel instanceof HomedChannel)) {
            return false;
        }
        Channel hc = ((HomedChannel) channel).homedChannel;
        // Either the channel is flagged for time-shift or a non-empty URL is already stored, e.g.
        // by requestChannelShift.
        return hc.is_tstv == 1 || (hc.tstv_url != null && !hc.tstv_url.isEmpty());
    }

    /**
     * Asks the shift data (urls and token) of the playing channel; when it is there the shift play
     * may start (Constant.SHIFT_DATA_READY), else the loading error is posted.
     */
    @Override
    public void requestChannelShift(AbsChannel channel) {
        requestChannelShift(channel, new ChannelShiftCallback() {
            @Override
            public void callBack(boolean success, Channel result) {
                if (success) {
                    // Success only raises the shared flag; the URL and token were stored by the
                    // overload below.
                    Constant.SHIFT_DATA_READY = true;
                } else {
                    // Without a server message a fixed fallback text is posted.
                    OttoUtils.postOnUiThread(new OttoTimeShiftLoadingError(result != null && result.ret_msg != null
                            ? result.ret_msg : "时移数据获取失败"));
                }
            }
        });
    }

    @Override
    public void requestChannelShift(final AbsChannel channel, final ChannelShiftCallback cb) {
        if (!(channel instanceof HomedChannel)) {
            // Non-Homed channels fail at once with a null result, without a request.
            cb.callBack(false, null);
            return;
        }
        final Channel hc = ((HomedChannel) channel).homedChannel;
        RequestParams params = HomedDataManager.getRequestParams();
        params.put("chnlid", hc.getHomedId());
        serviceHelper.setRootUrl(HomedAPI.MEDIA_CHANNEL_GET_INFO);
        serviceHelper.callServiceAsync(dsm.mCtx, params, Channel.class, new ServiceHelper.ResponseHandlerT<Channel>() {
            @Override
            public void onResponse(boolean success, Channel result) {
                // Success also needs a non-empty tstv_url; the callback gets the server result
                // even when it fails.
                boolean ok = result != null && result.isSuccess() && result.tstv_url != null && !result.tstv_url.isEmpty();
                if (ok) {
                    hc.tstv_url = result.tstv_url;
                    hc.shift_play_token = result.shift_play_token;
                    // URL, token and request time are stored on the channel object, where
                    // getShiftPlayURL reads them.
                    hc._shiftRequestTime = System.currentTimeMillis();
                }
                cb.callBack(ok, result);
            }
        });
    }

    @Override
    public AbsEPGEvent getShiftProgramAtTime(AbsChannel channel, long timeAt) {
        if (channel == null) {
            return null;
        }
        AbsEPGEvent e = dsm.getEpgSource().findEventByTime(channel.getChannelId(), timeAt);
        if (e == null) {
            // Days between timeAt and TimeHelper.startWithDay(0), floored; 30 h after that base
            // gives 1, 2 h before gives -1.
            int day = (int) Math.floor((timeAt - TimeHelper.startWithDay(0)) / (24 * 3600 * 1000.0));
            // A cache miss starts loading that day's EPG and still returns null now; a later call
            // can find the event.
            dsm.getEpgSource().getEPG(channel, day);
        }
        return e;
    }

    @Override
    public String getShiftPlayURL(int type, AbsChannel channel, long start, long end) {
        if (!(channel instanceof HomedChannel)) {
            return null;
        }
        Channel hc = ((HomedChannel) channel).homedChannel;
        // Built from the tstv_url and shift_play_token last stored by requestChannelShift.
        return HomedDataManager.buildTimeshiftPlayUrl(type, hc.tstv_url, hc.getHomedId(), hc.shift_play_token);
    }

    /**
     * Plays a past event as catch-up (video type 4) in the player.
     */
    @Override
    public void openBtvEvent(AbsEPGEvent event) {
        // Arguments are event id, video type "4", name, series id as text, no fourth value,
        // channel id and 0.
        Intent intent = BasePlayerActivity.getStartIntent(StbApp.sApp, event.getEventId(), "4", event.getName(),
                String.valueOf(event.getSeriesId()), null, event.getChannelId(), 0);
        StbApp.sApp.startActivity(intent);
    }

    /**
     * Tells the server the channel to start with next time (the "off" channel).
     */
    @Override
    public void saveOffChannel(AbsChannel channel) {
        // Only a logged-in user's Homed channel is sent; the call has no reply handler.
        if (!(channel instanceof HomedChannel) || !StbApp.isLogin()) {
            return;
        }
        RequestParams params = HomedDataManager.getRequestParams();
        params.put("chnlid", channel.getChannelId());
        serviceHelper.setRootUrl(HomedAPI.MEDIA_CHANNEL_SET_OFF_CHANNEL);
        serviceHelper.callServiceAsync(dsm.mCtx, params, BaseResponse.class, null);
    }
}
