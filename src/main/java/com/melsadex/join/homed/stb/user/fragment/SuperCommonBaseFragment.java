/*
 * Base for these fragments: it takes a SuperDataProviderFragment through setData and registers
 * itself as that provider's callback. Content updates then trigger updateDisplay. The callback is
 * set again in onResume and cleared in onPause, together with the provider's own onPause, so a
 * paused fragment gets no updates. It also sets or clears the page text of a hosting
 * CommonActivity.
 */
package com.melsadex.join.homed.stb.user.fragment;

import android.util.Log;

import cn.melsadex.android.fragment.BaseFragment;

import com.melsadex.join.homed.stb.user.CommonActivity;
import com.melsadex.join.homed.stb.user.basedata.SuperDataProviderFragment;

public class SuperCommonBaseFragment extends BaseFragment<CommonActivity> implements SuperDataProviderFragment.IDataProviderCallback {

    /**
     * Uses the runtime class name, so log lines from subclasses carry the subclass name.
     */
    private final String TAG = this.getClass().getSimpleName();
    public SuperDataProviderFragment dataProvider;

    @Override
    public void onStart() {
        Log.d(TAG, "onStart: ");
        super.onStart();
    }

    @Override
    public void setData(Object data) {
        super.setData(data);
        Log.d(TAG, "setData ::" + (data == null ? " data is null" : " data = " + data));
        // Data of any other type is ignored, and an earlier provider stays bound.
        if (data instanceof SuperDataProviderFragment) {
            dataProvider = (SuperDataProviderFragment) data;
            dataProvider.dataProviderCallback = this;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume ::" + (dataProvider == null ? " dataProvider is null" : " dataProvider = " + dataProvider + ", contentData = " + dataProvider.contentData));

        if (dataProvider != null) {
            // The provider holds a single callback, so the fragment that resumes last receives its
            // updates.
            dataProvider.dataProviderCallback = this;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause ::" + (dataProvider == null ? " dataProvider is null" : " dataProvider = " + dataProvider + ", contentData = " + dataProvider.contentData));
        if (dataProvider != null) {
            dataProvider.dataProviderCallback = null;
            dataProvider.onPause();
        }
    }

    @Override
    public void onStop() {
        Log.d(TAG, "onStop: ");
        super.onStop();
    }


    @Override
    public void onMenuListUpdate() {
        Log.d(TAG, "onMenuListUpdate: ");
    }

    @Override
    public void onContentListUpdate() {
        // Updates that arrive while the fragment is not added are dropped. Errors from
        // updateDisplay are logged so they do not reach the provider.
        boolean isVisible = isAdded();
        Log.d(TAG, "onContentListUpdate: isAdded = " + isVisible);
        if (isVisible) {
            try {
                updateDisplay();
            } catch (Throwable e) {
                Log.w(TAG, "onContentListUpdate updateDisplay error", e);
            }
        }
    }

    @Override
    public void onDataMessage(int id, Object... data) {
        Log.d(TAG, "onDataMessage code = " + id);
    }

    public void setPageInfo(int index, int amount, boolean isNeedTrans) {
        CommonActivity activity = getActivity() instanceof CommonActivity ? (CommonActivity) getActivity() : null;
        // Shows "index/amount" only for a visible fragment in a CommonActivity when isNeedTrans is
        // true; otherwise it clears the text of a hosting CommonActivity.
        if (getActivity() instanceof CommonActivity && isVisible() && isNeedTrans) {
            // For example, index 2 and amount 5 give "2/5".
            activity.setPageInfo(index + "/" + amount);
        } else if (activity != null) {
            activity.setPageInfo("");
        }
    }
}
