/*
 * Base activity for screens that run either on their own or as a client inside a HostActivity,
 * which attaches itself later through setHostActivity with a client id. Once hosted, finish,
 * moveTaskToBack and recreate go to the host instead of the platform. setIntent also merges the
 * new intent into the host's stored launch intent for that id. Before a host exists, finish or
 * moveTaskToBack on an intent carrying "_target_" only sets mPendingFinish, and setHostActivity
 * replays it. Key events pass through an ESC passthrough, a shift+home shortcut, KeyConfigManager
 * mappings and normal dispatch, in that order, with BaseCommonKeyEventHandler and a last mapping
 * pass as fallbacks.
 */
package com.melsadex.join.homed.stb;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceView;

import cn.melsadex.android.reflect.SysUtils;

import com.melsadex.join.homed.stb.keys.BaseCommonKeyEventHandler;
import com.melsadex.join.homed.stb.keys.KeyConfigManager;
import com.melsadex.join.homed.stb.util.LocalIntentUtils;

public class ClientActivity extends BaseFragmentActivity implements HostActivity.IHostClient {
    public static final String EXTRA_DATA_URL = "data_url";
    public static final String EXTRA_DATA_CLS = "data_cls";
    protected HostActivity mHostActivity;
    protected String mHostClientId;
    /**
     * Set when a finish or moveTaskToBack arrives with no host while the intent has "_target_";
     * setHostActivity consumes it and clears it.
     */
    protected boolean mPendingFinish = false;

    /**
     * Ensures the host's finishActivity is called at most once per resume; onResume clears it.
     */
    protected boolean mIsFinished = false;


    public void setHostActivity(HostActivity act, String clientId) {
        mHostActivity = act;
        mHostClientId = clientId;
        // A deferred finish is posted to the decor view so it runs on a later UI-loop message
        // rather than inside this call; key sequences are only set up when no finish is pending.
        if (mPendingFinish) {
            getWindow().getDecorView().post(new Runnable() {
                @Override
                public void run() {
                    mHostActivity.finishActivity(ClientActivity.this);
                }
            });
            mPendingFinish = false;
        } else {
            baseCommonKeyEventHandler.setupKeySequences(this, clientId);
        }
    }

    public void onHostPaused() {

    }

    public void onClientActivityDetached() {

    }

    protected BaseCommonKeyEventHandler baseCommonKeyEventHandler = new BaseCommonKeyEventHandler();

    /**
     * True only between onResume and onPause; onBackPressed ignores presses outside that window.
     */
    protected boolean _mResumed = false;


    @Override
    public void onBackPressed() {
        if (!_mResumed) {
            Log.d(getClass().getSimpleName(), "onBackPressed skip for not resumed");
            return;
        }
        // The back press is offered to the key mapping as a synthetic ACTION_DOWN BACK event; if a
        // mapping handles it, the default back behaviour is skipped.
        boolean ret = KeyConfigManager.get().executeMappedKeyAction(this
                , KeyEvent.ACTION_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Log.d(getClass().getSimpleName(), "onBackPress handled by KeyConfig ret = " + ret);
        if (ret) {
            return;
        }
        super.onBackPressed();
    }

    public Activity getHostActivity() {
        return mHostActivity;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(DisplayMetricsUtil.hookContext(newBase));
    }

    @Override
    public SharedPreferences getSharedPreferences(String name, int mode) {
        return StbApp.getSharedPreferences(this, name, mode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(getClass().getSimpleName(), "onCreate this = " + this + ", classLoader = " + getClassLoader());
        // The screen width override runs only on a fresh creation, not when restoring from saved
        // state.
        if (savedInstanceState == null) {
            StbApp.fakeScreenSWDP(this, 1280);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The static SurfaceView field is cleared by reflection only when isProject matches this
        // id.
        if(DeviceCompatibilityUtils.isProject("120368")){
            SysUtils.clearStaticField(SurfaceView.class, "mSurfaceContext");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mHostActivity != null) {
            mHostActivity.isStopped = false;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // Everything below runs only when hosted and given a non-null intent, so the host's stored
        // entry for this client is updated.
        if (mHostActivity != null && mHostClientId != null && newIntent != null) {
            Intent appItem = mHostActivity.launchIntents.get(mHostClientId);
            if (appItem != null) {
                // Routing extras from the stored launch intent are copied onto the new one so they
                // survive the replacement. "_target_" is copied unconditionally, while the others
                // are copied only when present, so absent ones do not gain default values such as
                // -1 or 0.
                newIntent.putExtra("_target_", appItem.getStringExtra("_target_"));
                if (appItem.hasExtra("_from_bg_")) {
                    newIntent.putExtra("_from_bg_", appItem.getBooleanExtra("_from_bg_", false));
                }
                if (appItem.hasExtra("_bg_task_id_")) {
                    newIntent.putExtra("_bg_task_id_", appItem.getIntExtra("_bg_task_id_", -1));
                }
                if (appItem.hasExtra("_flags_")) {
                    newIntent.putExtra("_flags_", appItem.getIntExtra("_flags_", 0));
                }
                if (appItem.hasExtra("_back_url_")) {
                    newIntent.putExtra("_back_url_", appItem.getStringExtra("_back_url_"));
                }
                if (appItem.hasExtra("_dex_")) {
                    newIntent.putExtra("_dex_", appItem.getStringExtra("_dex_"));
                }
                if (appItem.hasExtra("_class_")) {
                    newIntent.putExtra("_class_", appItem.getStringExtra("_class_"));
                }
                appItem.getExtras().clear();
                // putExtras copies newIntent's extras, including the carried-over routing ones,
                // into the stored launch intent held by the host.
                appItem.putExtras(newIntent);
                Log.d(getClass().getSimpleName(), "setIntent new combined " + appItem.toUri(0));
            }
        }
    }

    @Override
    public void recreate() {
        // When hosted, recreation is delegated to the host activity rather than this client.
        if (mHostActivity != null) {
            mHostActivity.recreate();
        } else {
            super.recreate();
        }
    }

    /**
     * Calls Activity.finish directly, bypassing the host routing and deferral in finish below.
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
        // Cleared before super.onResume so that a finish after resuming reaches the host again.
        mIsFinished = false;
        super.onResume();
        _mResumed = true;
    }

    public boolean isFinished() {
        return mIsFinished;
    }

    public void finish() {
        Intent intent = getIntent();
        Log.d(getClass().getSimpleName(), "finish called host = " + mHostActivity
                + ", intent = " + (intent != null ? intent.toUri(0) : "null"));
        if (mHostActivity != null) {
            if (!mIsFinished) {
                mIsFinished = true;
                mHostActivity.finishActivity(this);
            }
        } else {
            // No host yet and the intent has "_target_": the finish is recorded and replayed by
            // setHostActivity instead of closing the activity now.
            if (intent != null && intent.hasExtra("_target_")) {
                mPendingFinish = true;
                Log.d(getClass().getSimpleName(), "finish called before host switching process skip");
            } else {
                super.finish();
            }
        }
    }

    @Override
    public boolean moveTaskToBack(boolean nonRoot) {
        if (mHostActivity != null) {
            if (!mIsFinished) {
                mIsFinished = true;
                mHostActivity.finishActivity(this);
            }
            return true;
        } else {
            // Unhosted with "_target_": if the intent's component is this very class, the platform
            // handles the call. Otherwise it is deferred like finish, and true reports it as
            // handled.
            if (getIntent().hasExtra("_target_")) {
                if (getIntent().getComponent() != null
                        && getIntent().getComponent().getClassName().equals(getClass().getName())) {
                    return super.moveTaskToBack(nonRoot);
                }
                mPendingFinish = true;
                Log.d(getClass().getSimpleName(), "moveTaskToBack called before host switching process skip");
                return true;
            } else {
                return super.moveTaskToBack(nonRoot);
            }
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The shared last-key timestamp on HostActivity is only updated here when this activity is
        // not hosted.
        if (mHostActivity == null) {
            HostActivity.lastKeyEventTime = SystemClock.elapsedRealtime();
        }
        int keyCode = event.getKeyCode();
        // ESC key-ups, and ESC with Alt or Meta held, return false so the system sees them. A
        // plain ESC key-down continues through the normal chain.
        if (keyCode == KeyEvent.KEYCODE_ESCAPE && (event.getAction() != KeyEvent.ACTION_DOWN
                || event.isAltPressed() || event.isMetaPressed())) {
            Log.d(getClass().getSimpleName(), "Alt + ESC, HID home key emulation, let system handle it");
            return false;
        }
        // Shift plus home opens the configured intent URI, or the real home when none is set. Only
        // the down event launches, but both down and up are consumed so neither reaches later
        // handlers.
        if (KeyConfigManager.isHomeKey(event) && event.isShiftPressed()) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                String uri = BusinessConfig.getExtOption("app_home_key_intent");
                Log.d(getClass().getSimpleName(), "ctrl + i to open home " + uri);
                if (!TextUtils.isEmpty(uri)) {
                    LocalIntentUtils.runIntentUri(this, Uri.parse(uri), this);
                } else {
                    startActivity(EntryRouter.getRealHome());
                }
            }
            return true;
        }
        // The mapping is consulted twice: first with argument 1 before any view sees the event,
        // and last with -1 only if neither the views nor BaseCommonKeyEventHandler consumed it.
        if (KeyConfigManager.get().executeMappedKeyAction(this, 1, event)) {
            Log.d(getClass().getSimpleName(), "KeyConfigManager consumed " + event);
            return true;
        }
        // beforeDispatchKeyEvent sees every event that got past the checks above, whether or not
        // it is handled afterwards.
        baseCommonKeyEventHandler.beforeDispatchKeyEvent(this, event);
        return super.dispatchKeyEvent(event)
                || baseCommonKeyEventHandler.dispatchKeyEvent(this,event)
                || KeyConfigManager.get().executeMappedKeyAction(this, -1, event);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        // Activity.startActivity variants call through to this overload, so mOpApp is notified of
        // every launch before it happens.
        StbApp.sApp.mOpApp.onStartActivity(intent);
        super.startActivityForResult(intent, requestCode, options);
    }


}
