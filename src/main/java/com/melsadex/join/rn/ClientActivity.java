package com.melsadex.join.rn;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceView;

import androidx.fragment.app.FragmentActivity;

import cn.melsadex.android.reflect.SysUtils;

import com.melsadex.join.homed.stb.DeviceCompatibilityUtils;
import com.melsadex.join.homed.stb.DisplayMetricsUtil;
import com.melsadex.join.homed.stb.EntryRouter;
import com.melsadex.join.homed.stb.HostActivity;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.keys.BaseCommonKeyEventHandler;
import com.melsadex.join.homed.stb.keys.KeyConfigManager;

/**
 * Activity to be hosted by HostActivity
 */
public class ClientActivity extends FragmentActivity implements HostActivity.IHostClient {
    // HostActivity containing this client activity
    protected HostActivity mHostActivity;
    /**
     * Id the host gave this client; passed to the key handler when key sequences are set up.
     */
    protected String mHostClientId;
    /**
     * Set when finish or moveTaskToBack is called before a host is attached; setHostActivity
     * consumes it and resets it.
     */
    protected boolean mPendingFinish = false;
    /**
     * Stops the host from being asked twice to finish this client; every onResume sets it back to
     * false.
     */
    protected boolean mIsFinished = false;

    protected BaseCommonKeyEventHandler baseCommonKeyEventHandler = new BaseCommonKeyEventHandler();

    @Override
    public void setHostActivity(HostActivity activity, String clientId) {
        mHostActivity = activity;
        mHostClientId = clientId;

        // A deferred finish is posted to the decor view, so it runs after this attach call returns
        // rather than inside it. Key sequences are not set up for a client that is about to
        // finish.
        if(mPendingFinish) {
            getWindow().getDecorView().post(new Runnable() {
                @Override
                public void run() {
                    mHostActivity.finishActivity(ClientActivity.this);
                }
            });
            mPendingFinish = false;
        } else {
            baseCommonKeyEventHandler.setupKeySequences(this, mHostClientId);
        }
    }

    @Override
    public void onClientActivityDetached() {
    }
    @Override
    public void onHostPaused() {
    }

    /**
     * Set by onResume and cleared by onPause, so back presses that arrive while paused are
     * dropped.
     */
    protected boolean _mResumed = false;
    @Override
    public void onBackPressed() {
        if (!_mResumed) {
            Log.d(getClass().getSimpleName(), "onBackPressed skip for not resumed");
            return;
        }

        super.onBackPressed();
    }

    public Activity getHostActivity() {
        return mHostActivity;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The context is wrapped before it reaches the framework, so resource lookups for this
        // activity go through DisplayMetricsUtil's wrapper.
        newBase = DisplayMetricsUtil.hookContext(newBase);
        super.attachBaseContext(newBase);
    }

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        Log.d(getClass().getSimpleName(), "onCreate this = " + this + ", classLoader = " + getClassLoader());

        // Runs only on a fresh creation and is skipped when restoring from saved state.
        if (savedInstanceState == null) {
            StbApp.fakeScreenSWDP(this, 1280);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // On the project DeviceCompatibilityUtils matches here, a static SurfaceView field is
        // cleared by reflection after destruction.
        if (DeviceCompatibilityUtils.isProject("120368")) {
            SysUtils.clearStaticField(SurfaceView.class, "mSurfaceContext");
        }
    }

    @Override
    public void recreate() {
        // Once attached, the whole host is recreated, not only this client.
        if (mHostActivity != null) {
            mHostActivity.recreate();
        } else {
            super.recreate();
        }
    }

    /**
     * Skips the host routing in finish() and ends this activity directly.
     */
    public void realFinish() {
        super.finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        _mResumed = false;
    }

    @Override
    protected void onResume() {
        // Cleared before super.onResume, so a client that is shown again can be finished through
        // the host again.
        mIsFinished = false;
        super.onResume();
        _mResumed = true;
    }

    public boolean isFinished() {
        return mIsFinished;
    }

    @Override
    public void finish() {
        if(mHostActivity != null) {
            // let the host activity finish this client
            if (!mIsFinished) {
                mIsFinished = true;
                mHostActivity.finishActivity(this);
            }
        } else if(getIntent() != null && getIntent().hasExtra("_target_")) {
            // If the intent's component is this class, the activity was started directly and
            // finishes normally. Otherwise finishing is deferred until a host attaches.
            if(getIntent().getComponent() != null && getIntent().getComponent().getClassName().equals(getClass().getName())) {
                super.finish();
            } else {
                mPendingFinish = true;
                Log.d(getClass().getSimpleName(), "finish called before host switching process skip");
            }

        } else {
            super.finish();
        }
    }

    @Override
    public boolean moveTaskToBack(boolean nonRoot) {
        if(mHostActivity != null) {
            // let the host activity finish this client
            if (!mIsFinished) {
                mIsFinished = true;
                mHostActivity.finishActivity(this);
            }
            // Reports success even though the task is not moved, because the host finishes the
            // client instead.
            return true;
        } else if(getIntent().hasExtra("_target_")) {
            if(getIntent().getComponent() != null && getIntent().getComponent().getClassName().equals(getClass().getName())) {
                return super.moveTaskToBack(nonRoot);
            } else {
                mPendingFinish = true;
                Log.d(getClass().getSimpleName(), "moveTaskToBack called before host switching process skip");
                return true;
            }
        } else {
            return super.moveTaskToBack(nonRoot);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        final int kc = event.getKeyCode();
        // ESC key-ups, and ESC with Alt or Meta held, return false so the system can handle them.
        // A plain ESC key-down goes through the normal chain.
        if(kc == KeyEvent.KEYCODE_ESCAPE && (event.getAction() != KeyEvent.ACTION_DOWN || event.isAltPressed() || event.isMetaPressed())) {
            Log.d(getClass().getSimpleName(), "Alt + ESC, HID home key emulation, let system handle it");
            return false;
        }
        if(event.getKeyCode() == KeyEvent.KEYCODE_I && event.isCtrlPressed()) {
            if(event.getAction() == KeyEvent.ACTION_DOWN) {
                Log.d(getClass().getSimpleName(), "ctrl + i to open home");
                startActivity(EntryRouter.getRealHome());
            }
            return true;
        } else if(KeyConfigManager.get().executeMappedKeyAction(this, 1, event)) {
            Log.d(getClass().getSimpleName(), "KeyConfigManager consumed " + event);
            return true;
        } else {
            baseCommonKeyEventHandler.beforeDispatchKeyEvent(this, event);
            return super.dispatchKeyEvent(event)
                || baseCommonKeyEventHandler.dispatchKeyEvent(this, event)
                || KeyConfigManager.get().executeMappedKeyAction(this, -1, event);
        }
    }

	@Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        // Each launch from this client is first reported to StbApp.sApp.mOpApp, before the
        // platform starts it.
        StbApp.sApp.mOpApp.onStartActivity(intent);
        super.startActivityForResult(intent, requestCode, options);
    }
}
