/*
 * Opens the "ex_home" theme entry while a dongle is open. It is triggered by resuming with the
 * dongle already open, by a main-theme change with source 1, or by a USB dongle connection. Every
 * trigger goes through one debounced, delayed message on a main-looper Handler.
 */
package com.melsadex.join.homed.operator;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.melsadex.android.Log;
import cn.melsadex.android.otto.OttoUtils;

import com.melsadex.join.homed.operator.usb.DongleManager;
import com.melsadex.join.homed.stb.ClientActivity;
import com.melsadex.join.homed.stb.EntryRouter;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.squareup.otto.Subscribe;

public class ExHomeActivity extends ClientActivity {

    String TAG = ExHomeActivity.class.getSimpleName();

    final int MSG_TO_EX_HOME = 1;

    /**
     * A null intent from EntryRouter is skipped, and a failure to start the activity is printed
     * rather than thrown.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_TO_EX_HOME) {
                Intent intent = EntryRouter.getThemeIntent("ex_home");
                Log.d(TAG, "MSG_TO_EX_HOME intent = "+intent);
                if (intent != null) {
                    try {
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    @Subscribe
    public void onThemeUpdate(ThemeManager.OttoMainThemeChanged e) {
        if (e.source == 1) {
            if (DongleManager.sMe.isDongleOpened()) {
                Log.d(TAG, "onThemeUpdate");
                scheduleToExHome();
            }
        }
    }

    @Subscribe
    public void onDongleConnect(DongleManager.OttoDongleUsbConnected e) {
        Log.d(TAG, "onDongleConnect");
        scheduleToExHome();
    }

    private void scheduleToExHome() {
        // Removing the pending message first collapses bursts: two triggers 200 ms apart yield one
        // launch, 500 ms after the second.
        uiHandler.removeMessages(MSG_TO_EX_HOME);
        uiHandler.sendEmptyMessageDelayed(MSG_TO_EX_HOME, 500);
    }

    boolean needUnregister = false;

    @Override
    protected void onResume() {
        super.onResume();
        if (DongleManager.sMe.isDongleOpened()) {
            Log.d(TAG, "onResume dongle is opened");
            scheduleToExHome();
        }
        // Registration comes after the resume check, so events are received only while the
        // activity is resumed.
        OttoUtils.registerOnUiThread(this);
    }

    @Override
    protected void onPause() {
        // Passing null clears every pending callback and message, so a jump still waiting out its
        // delay never fires after pause.
        uiHandler.removeCallbacksAndMessages(null);
        OttoUtils.unregister(this);
        needUnregister = false;
        super.onPause();
    }
}
