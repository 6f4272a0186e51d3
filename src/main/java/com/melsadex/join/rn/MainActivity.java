/*
 * Hosts a single ReactFragment in the activity's content view and routes back presses, key events
 * and permission calls to it. The component name comes from the app_name intent extra, defaulting
 * to rn_android, and the intent extras become launch options. A new intent for a different
 * component replaces the fragment. A new intent for the same component, or one without a name, is
 * passed to the existing fragment.
 */
package com.melsadex.join.rn;

import android.app.Fragment;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;

import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;
import com.facebook.react.modules.core.PermissionAwareActivity;
import com.facebook.react.modules.core.PermissionListener;

public class MainActivity extends ClientActivity implements DefaultHardwareBackBtnHandler, PermissionAwareActivity {
    static final String TAG = "ReactMainActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null keeps the fragment manager from restoring earlier fragments, so only the
        // ReactFragment added below sits in the content view.
        super.onCreate(null);
        String bundle = getIntent().getStringExtra("app_name");
        if (TextUtils.isEmpty(bundle)) {
            bundle = "rn_android";
        }
        getFragmentManager().beginTransaction()
                .add(android.R.id.content,
                        new ReactFragment.Builder().setComponentName(bundle)
                                .setLaunchOptions(getIntent().getExtras()).build())
                .commit();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        String bundle = getIntent().getStringExtra("app_name");
        Fragment fg = getFragmentManager().findFragmentById(android.R.id.content);
        if (fg instanceof ReactFragment) {
            String last = ((ReactFragment) fg).getMainComponentName();
            // A null app_name counts as the same component, so the intent goes to the current
            // fragment rather than replacing it.
            if (bundle != null && !bundle.equals(last)) {
                Log.i(TAG, "onNewIntent from new bundle = " + bundle + ", last bundle = " + last);
                getFragmentManager().beginTransaction()
                        .replace(android.R.id.content,
                                new ReactFragment.Builder().setComponentName(bundle)
                                        .setLaunchOptions(getIntent().getExtras()).build())
                        .commit();
            } else {
                ((ReactFragment) fg).onNewIntent(intent);
            }
        } else {
            // Reached when the content view holds no ReactFragment, so a new one is built from
            // this intent's app_name.
            Log.i(TAG, "onNewIntent from new bundle = " + bundle);
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content,
                            new ReactFragment.Builder().setComponentName(bundle)
                                    .setLaunchOptions(getIntent().getExtras()).build())
                    .commit();
        }
    }

    @Override
    public void onBackPressed() {
        Fragment fg = getFragmentManager().findFragmentById(android.R.id.content);
        if (fg instanceof ReactFragment) {
            // A true result means React handled the back press, and the activity must not finish
            // or go back.
            boolean handle = ((ReactFragment) fg).onBackPressed();
            if (handle) {
                Log.d(TAG, "onBackPressed blocked by React");
                return;
            }
        }
        super.onBackPressed();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only logs; the result of the normal dispatch is returned unchanged.
        boolean ret = super.dispatchKeyEvent(event);
        Log.d(TAG, "dispatchKeyEvent focus = " + getCurrentFocus() + ", consumed = "
                + ret + ", event = " + event.getKeyCode() + ", action = " + event.getAction() + ", time = " + event.getEventTime());
        return ret;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Fragment fg = getFragmentManager().findFragmentById(android.R.id.content);
        if (fg instanceof ReactFragment) {
            // Key events first go to the fragment and reach the default handling only if it does
            // not consume them.
            boolean handle = ((ReactFragment) fg).onKeyDown(keyCode, event);
            if (handle) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Fragment fg = getFragmentManager().findFragmentById(android.R.id.content);
        if (fg instanceof ReactFragment) {
            boolean handle = ((ReactFragment) fg).onKeyUp(keyCode, event);
            if (handle) {
                return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Log.d(TAG, "onWindowFocusChanged " + hasFocus);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d(TAG, "onConfigurationChanged " + newConfig);
    }

    @Override
    public void invokeDefaultOnBackPressed() {
        Log.d(TAG, "invokeDefaultOnBackPressed");
        // This calls the superclass directly, bypassing this class's onBackPressed, so React is
        // not asked again after it has declined the back press.
        super.onBackPressed();
    }

    @Override
    public void requestPermissions(String[] permissions, int requestCode, PermissionListener listener) {
        Fragment fg = getFragmentManager().findFragmentById(android.R.id.content);
        // Without a ReactFragment in the content view, the request is dropped, and the listener is
        // not called.
        if (fg instanceof ReactFragment) {
            ((ReactFragment) fg).requestPermissions(permissions, requestCode, listener);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The activity's own handling runs first, then the result is passed to the fragment so
        // that it can reach the listener it registered.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Fragment fg = getFragmentManager().findFragmentById(android.R.id.content);
        if (fg instanceof ReactFragment) {
            fg.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
