package com.melsadex.join.homed.stbportal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;

import com.melsadex.join.homed.stb.HostActivity;

import homedstub.HomedStubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** The portal tests' start: the app's host activity against the stand-in Homed server, driven with remote keys. */
class PortalHost {
    final HomedStubServer stub;
    final ActivityController<HostActivity> c;
    final Canvas frame = new Canvas(Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888));

    PortalHost(Intent launch) throws Exception {
        stub = HomedStubServer.startAndPointApp();
        // a box without the operator's collector app
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("android.intent.action.ipanel.CollectorManagerService");
        stub.pointApp();
        c = Robolectric.buildActivity(HostActivity.class, launch).setup().windowFocusChanged(true);
    }

    PortalHost() throws Exception {
        this(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
    }

    Activity current() {
        return c.get().getCurrentActivity();
    }

    /** The home page once it shows at least n columns. */
    MainActivity home(int n) throws Exception {
        MainActivity home = (MainActivity) current();
        for (int i = 0; i < 100 && (home.menuList == null || home.menuList.size() < n); i++) {
            settle(100);
        }
        return home;
    }

    /**
     * The home page once it shows at least n columns and stays built: a theme that comes after the first one builds
     * its pages anew (and puts the focus back on the titles).
     */
    MainActivity settledHome(int n) throws Exception {
        MainActivity home = home(n);
        Object adapter = null;
        // the same pages for four settles in a row (two seconds of the servers' time)
        for (int i = 0, same = 0; i < 40 && same < 4; i++) {
            same = adapter == home.contentLayout.getAdapter() ? same + 1 : 0;
            adapter = home.contentLayout.getAdapter();
            settle(1000);
        }
        return home;
    }

    void settle(long ms) throws Exception {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
        Thread.sleep(ms / 2);
        ShadowLooper.idleMainLooper();
        // a frame, as the display would draw it: pagers move on in computeScroll
        for (int i = 0; i < 2 && c != null; i++) {
            c.get().getWindow().getDecorView().draw(frame);
            ShadowLooper.idleMainLooper();
        }
    }

    /** Remote keys, as the system's input pipeline hands them to the window. */
    void keys(int... codes) throws Exception {
        for (int code : codes) {
            long t = SystemClock.uptimeMillis();
            for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
                c.get().getWindow().getDecorView().getViewRootImpl().dispatchInputEvent(new KeyEvent(t, t, action, code, 0, 0,
                        KeyCharacterMap.VIRTUAL_KEYBOARD, 0, 0, InputDevice.SOURCE_KEYBOARD));
                settle(300);
            }
        }
    }

    View focus() {
        return c.get().getWindow().getDecorView().findFocus();
    }

    Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
