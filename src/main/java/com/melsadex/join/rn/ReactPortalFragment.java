/*
 * Hosts a React Native screen as one page of the portal menu. setEntry takes the text after '|' in
 * the entry's fragmentCls, turns that URI into an Intent, and stores the Intent's app_name and
 * extras as the fragment arguments that name the component and its launch options. Visibility
 * changes resume or pause the React host only when an instance exists, a delegate exists and the
 * resumed flag is set. A back press goes to the React delegate first; if JS does not consume it,
 * invokeDefaultOnBackPressed tells MainActivity that the content has reached its top.
 */
package com.melsadex.join.rn;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import cn.melsadex.android.util.IntentUtils;

import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stbportal.MainActivity;
import com.melsadex.join.homed.stbportal.domain.MenuEntry;
import com.melsadex.join.homed.stbportal.ui.FragmentFactory;

public class ReactPortalFragment extends ReactFragment implements FragmentFactory.IPortalFragment, DefaultHardwareBackBtnHandler {


    protected MenuEntry mMenuEntry;

    @Override
    public void setEntry(MenuEntry e) {
        mMenuEntry = e;

        if (e.fragmentCls != null) {
            // The '|' is escaped because split takes a regex, where a bare '|' means alternation.
            // For a value "A|B", secs[1] is "B"; with no '|', secs has one element and no
            // arguments are set.
            String[] secs = e.fragmentCls.split("\\|");
            //url to rn param
            if (secs.length > 1) {
                Intent intent = IntentUtils.getIntentFromUri(StbApp.sApp, Uri.parse(secs[1]));

                Bundle param = new Bundle();
                param.putString("arg_component_name", intent.getStringExtra("app_name"));
                param.putBundle("arg_launch_options", intent.getExtras());
                setArguments(param);
            }
        }
    }

    @Override
    public void onClientActivityDetached() {
    }

    @Override
    protected void onBundleFailed() {
    }

    @Override
    protected void callReactResume() {
        // The visibility check keeps a hidden menu page from resuming the shared React host when
        // the fragment itself resumes.
        if (getReactNativeHost().hasInstance() && getUserVisibleHint()) {
            getReactNativeHost().getReactInstanceManager().onHostResume(getActivity(), this);
        }
    }

    @Override
    public boolean backToTop() {
        // With no delegate yet, back is reported as not handled.
        return mReactDelegate
                    != null
                    ? mReactDelegate.onBackPressed()
                    : false;
    }

    @Override
    public MenuEntry getMenuEntry() {
        return mMenuEntry;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        //only forward visibility changes once the fragment has been resumed
        if (getReactNativeHost().hasInstance() && mReactDelegate != null && resumed) {
            if (isVisibleToUser) {
                getReactNativeHost().getReactInstanceManager().onHostResume(getActivity(), this);
            } else {
                mReactDelegate.onHostPause();
            }
        }
    }

    @Override
    public void invokeDefaultOnBackPressed() {
        Activity activity = getActivity();
        // Only MainActivity is told that the content reached its top; any other host activity
        // ignores the unhandled back.
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).onContentReachTop(true);
        }
    }

}
