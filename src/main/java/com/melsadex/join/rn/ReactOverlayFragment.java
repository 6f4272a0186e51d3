/*
 * Overlay variant of ReactFragment that is its own back-button handler. It registers bundles with
 * the entry value 2 and resumes the shared instance only when the host has no current activity or
 * is not in a resumed state. A dialog fragment that handles back is passed as the back handler,
 * and a failed bundle dismisses that dialog instead of asking to retry.
 */
package com.melsadex.join.rn;

import android.app.Activity;
import android.app.DialogFragment;
import android.util.Log;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;

import java.io.File;

public class ReactOverlayFragment extends ReactFragment implements DefaultHardwareBackBtnHandler {
    /**
     * May be null; each use checks it first.
     */
    DialogFragment dialogFragment;

    @Override
    protected DynamicRNHost.JSFileEntry createJSFileEntry(String bundleId, File local){
        return new DynamicRNHost.JSFileEntry(2, bundleId, local.getAbsolutePath());
    }

    @Override
    protected void callReactResume(){
        int count = getReactNativeHost().onReactResume();
        Log.d(TAG, "callReactResume overlay "+this+", count = "+count);

        if(getReactNativeHost().hasInstance() &&
                (getReactNativeHost().getCurrentActivity() == null
                    || !getReactNativeHost().isResumedState())){
            ReactInstanceManager instanceManager = getReactNativeHost().getReactInstanceManager();
            instanceManager.onHostResume(getActivity(), dialogFragment instanceof DefaultHardwareBackBtnHandler ?
                    (DefaultHardwareBackBtnHandler) dialogFragment : this);

        }
    }

    @Override
    public void invokeDefaultOnBackPressed() {
    }

    @Override
    protected void onBundleFailed(){
        Activity activity = getActivity();
        Log.i(TAG, "ReactOverlayFragment onBundleFailed "+activity+", this = "+this);
        if(dialogFragment != null && dialogFragment.isAdded()){
            dialogFragment.dismiss();
            dialogFragment = null;
        }
    }
}
