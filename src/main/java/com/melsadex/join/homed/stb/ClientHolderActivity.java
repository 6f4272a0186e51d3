/*
 * Abstract ClientActivity that shows fragments through a FragmentHelper, which the subclass
 * supplies in onCreate. Key down, key up and back presses are offered to the helper first, then to
 * the afterFragmentOnKeyDown hook for key down, and then to the inherited handling. Each key-down
 * and each resume resets the helper's auto-hide, and pause removes its pending messages.
 * showExternalFragment loads a fragment class from a dex app item, registers and shows it on the
 * UI thread, and finishes the activity if loading fails.
 */
package com.melsadex.join.homed.stb;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import cn.melsadex.android.fragment.BaseFragment;
import cn.melsadex.android.fragment.FragmentHelper;
import cn.melsadex.android.fragment.FragmentHolder;

public abstract class ClientHolderActivity extends ClientActivity implements FragmentHolder {

    /**
     * Null until onCreate calls createFragmentHelper, which is why the key and lifecycle callbacks
     * check it first.
     */
    protected FragmentHelper fHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fHelper = createFragmentHelper();
        // When recreated from saved state, every fragment is hidden, so the restored helper starts
        // with nothing shown.
        if (savedInstanceState != null) {
            fHelper.hideAllFragments();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down events reset auto-hide, so releasing a key does not extend it.
        if (fHelper != null && event.getAction() == KeyEvent.ACTION_DOWN) {
            fHelper.resetAutoHide();
        }
        return super.dispatchKeyEvent(event);
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (fHelper != null && fHelper.onKeyDown(keyCode, event)) {
            return true;
        }
        // Subclass hook that runs after the fragments decline a key-down but before the inherited
        // handling.
        if (afterFragmentOnKeyDown(keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    protected abstract FragmentHelper createFragmentHelper();

    public boolean afterFragmentOnKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    @Override protected void onResume() {
        super.onResume();
        if(fHelper != null) {
            fHelper.resetAutoHide();
        }
    }

    @Override protected void onPause() {
        // The helper's pending messages are removed before super.onPause so none of them run while
        // the activity is paused.
        if (fHelper != null) {
            fHelper.removeMsgs();
        }
        super.onPause();
    }

    @Override public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (fHelper != null && fHelper.onKeyUp(keyCode, event)) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override public void onBackPressed() {
        if (fHelper != null && fHelper.onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    @Override public FragmentHelper getFragmentHelper() {
        return fHelper;
    }

    public void showFragment(Class<?> clz) {
        getFragmentHelper().showFragment(clz);
    }

    public void showFragment(String id) {
        getFragmentHelper().showFragment(id);
    }

    public void hideFragment(String id) {
        getFragmentHelper().hideFragmentBy(id);
    }

    public void showExternalFragment(final String url, final Object data, final boolean replace) {
        DexManager.sMe.loadAppItem(this, url, new DexManager.AppItemResultListener() {
            @Override
            public void onAppItemLoaded(boolean success, final DexManager.AppItem item, ClassLoader cl) {
                if (success) {
                    try {
                        // item.entry names the fragment class in the loaded dex, and that class
                        // needs a public no-arg constructor. Any exception here, such as a missing
                        // class or a failed instantiation, falls through to the failure path.
                        Class<BaseFragment> fCls = (Class<BaseFragment>) cl.loadClass(item.entry);
                        final BaseFragment fragment = fCls.newInstance();
                        runOnUiThread(new Runnable() {
                            @Override public void run() {
                                // Any fragment already shown under the same UID is hidden before
                                // the new instance is registered, then shown with data and the
                                // replace flag.
                                fHelper.hideFragmentBy(fragment.getUID());
                                fHelper.register(fragment);
                                fHelper.showFragment(fragment.getUID(), data, replace);
                            }
                        });
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Reached when loading reports failure or instantiation throws; finish goes
                // through ClientActivity.finish, so it may be routed to the host or deferred.
                Log.d(ClientHolderActivity.class.getSimpleName(), "failed to load " + url);
                finish();
            }
        });
    }
}
