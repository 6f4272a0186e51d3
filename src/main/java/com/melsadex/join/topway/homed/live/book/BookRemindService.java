/*
 * Shows a full-screen reminder for a booked program and can switch to its live channel.
 * onStartCommand takes the event and posts message 3. The handler waits for app init, shows the
 * overlay and deletes the booking, while message 2 runs a one-second countdown and message 1
 * closes the overlay. dismissOverlay removes the view, schedules the next alarm through
 * Alarms.setNextAlert and clears every pending handler message. It runs on cancel, on Home or
 * Back, before going live and on destroy.
 */
package com.melsadex.join.topway.homed.live.book;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.WindowManager;
import android.widget.TextView;

import cn.melsadex.android.LogHelper;

import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.EntryRouter;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.HostActivity;
import com.melsadex.join.homed.stb.R;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.StringConfig;
import com.melsadex.join.homed.stb.dvb.BaseLiveContext;
import com.melsadex.join.homed.stb.util.TimeHelper;
import com.melsadex.join.topway.homed.live.LiveApp;
import com.melsadex.join.topway.homed.live.datasource.AbsChannel;
import com.melsadex.join.topway.homed.live.datasource.AbsEPGEvent;
import com.melsadex.join.topway.homed.live.datasource.BussinessDataSource;
import com.melsadex.join.topway.homed.live.datasource.ChannelDataSource;

public class BookRemindService extends Service {
    /**
     * dismissOverlay treats a non-null mOverlay together with a non-null wm as a shown overlay. wm
     * is only assigned once the event is confirmed as still booked.
     */
    View mOverlay;
    WindowManager wm;
    WindowManager.LayoutParams params;
    int flag = 0;
    TextView event_name, channel_name, book_enter, book_cancel;

    private AbsEPGEvent bookProgram;
    /**
     * Countdown seconds. showOverlay resets this to 30 each time, so the config value only seeds
     * the field.
     */
    int secCount = BusinessConfig.getsLiveBookAlertDefaultTime;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        bookProgram = null;
        dismissOverlay();
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The key matches the extra AlarmReceiver sets. A null event posts nothing and no overlay
        // appears.
        bookProgram = (AbsEPGEvent) intent.getExtras().getSerializable("intent.extra.alarm");
        if(bookProgram!=null) {
            Log.i("lixby", "BookRemindService ----onStartCommand------" + bookProgram.getChannelId());
            // Removing a queued message 3 first means repeated starts leave only one pending show.
            mhandler.removeMessages(3);
            mhandler.sendEmptyMessage(3);
        }
        // START_NOT_STICKY keeps the service from being recreated with a null intent after it is
        // killed.
        return START_NOT_STICKY;
    }

    public void dismissOverlay() {
        if (mOverlay != null && wm != null) {
            try {
                // A failure to remove the view is swallowed, and the fields are still cleared
                // below.
                wm.removeView(mOverlay);
            } catch (Throwable e) {
            }
            wm = null;
            mOverlay = null;

            // Scheduling here arms the next booked program whenever a reminder closes. Case 3 has
            // already deleted this booking, so it is not picked again.
            Alarms.setNextAlert(this);
        }
        // This also drops countdown ticks, the hide timer and any pending init retry (message 3).
        mhandler.removeCallbacksAndMessages(null);
    }

    public void showOverlay() {
        secCount = 30;
        LogHelper.i("show book remind dialog");
        Log.d("lixby", "BookRemindService ----show book remind dialog------");

        // Closing a previous overlay first also reschedules the alarm and clears the handler.
        dismissOverlay();
        flag = 0;

        // The overlay is a full-screen system alert by default. Further down it becomes an
        // attached dialog for non-system users.
        params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.CENTER;
        mOverlay = LayoutInflater.from(this).inflate(R.layout.live_event_remind, null);
        channel_name = (TextView) mOverlay.findViewById(R.id.book_channel_tv);
        TextView book_tip = (TextView) mOverlay.findViewById(R.id.book_tip);
        book_tip.setText(StringConfig.sWhetherplay);
        event_name = (TextView) mOverlay.findViewById(R.id.book_event_tv);
        book_enter = (TextView) mOverlay.findViewById(R.id.book_enter);
        book_cancel = (TextView) mOverlay.findViewById(R.id.book_cancel);

        // bookProgram is non-null here, because message 3 is only posted after onStartCommand
        // checked it.
        String startTime = TimeHelper.getNowTime(bookProgram.getStartTime());

        ChannelDataSource cds = LiveApp.getInstance().dataSourceManager.getChannelSource();
        AbsChannel channel = cds.getChannelByID(bookProgram.getChannelId());

        if (channel != null) {
            String text = String.format(getString(R.string.live_book_channel_tip), channel.getChannelName());
            SpannableString span = new SpannableString(text);
            // Shrinks the first four characters to 80%. The formatted text must be at least four
            // characters long, or setSpan throws.
            span.setSpan(new RelativeSizeSpan(0.8f), 0, 4, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            channel_name.setText(span);
        } else {
            // The raw id is set, but the early return below means the overlay is never attached
            // when the channel is unknown.
            channel_name.setText(bookProgram.getChannelId());
        }

        event_name.setText(startTime + " " + bookProgram.getName());
        book_enter.requestFocus();

        book_enter.setOnKeyListener(onKeyListener);
        book_enter.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoLive();
            }
        });
        book_cancel.setOnKeyListener(onKeyListener);
        book_cancel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                sendRefreshBroadcast();
                dismissOverlay();
            }
        });
        book_enter.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
            }
        });
        book_cancel.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
            }
        });

        BussinessDataSource bds = LiveApp.getInstance().dataSourceManager.getBusinessSource();
        if (channel == null) {
            Log.d("BookRemindService", "channel is null return");
            return;
        }
        Log.d("BookRemindService", "channel = " + channel.getChannelId() + "StartTime = " + bookProgram.getStartTime());
        // A null result would throw when unboxed at the if below and land in the catch. The
        // booking is still present here, because case 3 deletes it only after showOverlay returns.
        Boolean isEventBooked = bds.isEventBooked(channel.getChannelId(), bookProgram.getStartTime());
        Log.d("BookRemindService", "isEventBooked = " + isEventBooked);

        try {
            if (isEventBooked) {
                wm = (WindowManager) getSystemService(WINDOW_SERVICE);
                // A non-system user with the app on top gets a dialog attached to the current
                // activity, and HostActivity is preferred when it has a current id. Without any
                // activity, nothing is shown.
                if (!HomedDataManager.isSystemUser() && StbApp.isOnTop()) {
                    params.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
                    Activity activity = StbApp.sApp.getCurrentActivity();
                    HostActivity hostActivity = HostActivity.getHostActivity();
                    if (hostActivity != null && HostActivity.getCurrentId() != null) {
                        activity = hostActivity;
                    }
                    // a non-system user needs a visible activity's window token
                    if (activity == null) {
                        Log.d("BookRemindService", "AddView none system no active activity");
                        return;
                    }

                    params.token = activity.getWindow().getDecorView().getWindowToken();
                }
                wm.addView(mOverlay, params);
                // The first tick runs at once and drops secCount from 30 to 29.
                mhandler.sendEmptyMessage(2);
            }
        } catch (Throwable t) {
            Log.w("BookRemindService", "failed to add overlay", t);
        }
    }


    //to enter live
    public void gotoLive() {

        sendRefreshBroadcast();
        dismissOverlay();

        if (StbApp.sApp.mOpApp.commonOp(107, this, bookProgram) != null) {
            LogHelper.i("BookRemindService gotoLive custom enter");
            return;
        }

        Intent intent = EntryRouter.getLive();
        // NEW_TASK is needed because the activity is started from a Service context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        BaseLiveContext liveContext = HomedDataManager.getLiveContext();
        // With no live context, or when it cannot fill the channel parameters, the channel id is
        // passed as plain extras instead.
        if (liveContext == null || !liveContext.fillChannelParams(intent, 0, bookProgram.getChannelId())) {
            intent.putExtra("live_tag", 6);
            intent.putExtra("live_channel_id_tag", bookProgram.getChannelId());
            intent.putExtra("pa", 7);
        }

        startActivity(intent);
    }

    private void resetHideTimer() {
        mhandler.removeMessages(1);
        // Removing any queued message 1 first keeps a single 30-second hide timer.
        mhandler.sendEmptyMessageDelayed(1, 30 * 1000);
    }

    private void sendRefreshBroadcast() {
    }

    /**
     * The no-argument Handler binds to the looper of the thread that creates the service, so the
     * view changes here run on that thread.
     */
    private Handler mhandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 1:
                    sendRefreshBroadcast();
                    dismissOverlay();
                    break;
                case 2:
                    // Example: starting at 30, the ticks display 29 down to 0, and 0 is reached
                    // about 29 seconds after the first tick.
                    --secCount;
                    book_enter.setText(String.format(BookRemindService.this.getString(R.string.book_remind), secCount));
                    if (secCount == 0) {
                        // Mode 0 jumps to live and mode 1 just closes the overlay. Any other value
                        // leaves the overlay at 0 with no further ticks.
                        int countdownMode = BusinessConfig.getExtIntOption("live.book.countdown.mode", 0);
                        Log.d("BookRemindService", "countdownMode = " + countdownMode);
                        if (countdownMode == 0)
                            gotoLive();
                        else if (countdownMode == 1)
                            dismissOverlay();
                    } else
                        mhandler.sendEmptyMessageDelayed(2, 1000);
                    break;
                case 3:

                    // Retries every 5 seconds until app init completes. The booking is deleted
                    // after showOverlay, so it will not be rescheduled.
                    if (StbApp.sAppInitComplete) {
                        showOverlay();
                        BussinessDataSource bds = LiveApp.getInstance().dataSourceManager.getBusinessSource();
                        bds.deleteBookedEvent(bookProgram.getStartTime());
                    } else {
                        Log.d("BookRemindService", "wailt for app to init complete");
                        this.sendEmptyMessageDelayed(3, 5000);
                    }
                    break;

            }
        }
    };

    /**
     * Home and Back stop the countdown and post a close. Back is consumed, while Home returns
     * false so other handling still sees it.
     */
    private OnKeyListener onKeyListener = new OnKeyListener() {

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_HOME:
                        mhandler.removeMessages(2);
                        mhandler.sendEmptyMessage(1);
                        break;
                    case KeyEvent.KEYCODE_BACK:
                        mhandler.removeMessages(2);
                        mhandler.sendEmptyMessage(1);
                        return true;
                }
            }
            return false;
        }
    };
}
