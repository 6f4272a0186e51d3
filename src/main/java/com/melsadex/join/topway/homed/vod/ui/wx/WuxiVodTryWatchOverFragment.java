/*
 * Shown when a trial viewing ends, with a text label and two buttons: buy, which has the initial
 * focus, and quit. Buy opens payment and hides this fragment, but only once the activity's vodInfo
 * is loaded. Quit hides UI 119 and this fragment, then finishes the activity. Back and Escape
 * finish the activity, left and right go to changeFocus, and other keys fall through to the base
 * class.
 */
package com.melsadex.join.topway.homed.vod.ui.wx;

import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import cn.melsadex.android.LogHelper;

import com.melsadex.join.homed.stb.R;
import com.melsadex.join.homed.stb.StringConfig;
import com.melsadex.join.topway.homed.vod.BaseFragment;
import com.melsadex.join.topway.homed.vod.BasePlayerActivity;

public class WuxiVodTryWatchOverFragment extends BaseFragment implements View.OnClickListener, View.OnFocusChangeListener {
    protected final static String TAG = WuxiVodTryWatchOverFragment.class.getSimpleName();
    /**
     * Captured in onCreateView; onClick reads vodInfo through it, so it must be set before any
     * button can be clicked.
     */
    private BasePlayerActivity mActivity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        View v = inflater.inflate(R.layout.wuxi_vod_try_watch_over_fragment, container, false);
        TextView try_watch_over = (TextView) v.findViewById(R.id.try_watch_over);
        try_watch_over.setText(StringConfig.sTryWatch);
        Button btnWatch = (Button) v.findViewById(R.id.wuxi_vod_try_watch_over_fragment_btn_to_watch);
        btnWatch.setText(StringConfig.sBuyInstantly);
        Button btnQuit = (Button) v.findViewById(R.id.wuxi_vod_try_watch_over_fragment_btn_quit);
        btnWatch.setOnClickListener(this);
        btnQuit.setOnClickListener(this);
        // Focus starts on the buy button, so confirming without moving focus takes the purchase
        // path.
        btnWatch.requestFocus();
        mActivity = getVodActivity();
        Log.d(TAG, "onCreateView mActivity.type = " + (mActivity == null ? "mActivity is null" : mActivity.type));
        return v;
    }

    @Override
    public void onShow() {
        LogHelper.d(TAG, "onShow");
        // UI 119 is hidden both when this prompt shows and again on the quit path.
        getUIManager().hideUI(119);
    }

    @Override
    public void onRefresh() {
        LogHelper.d(TAG, "onRefresh");
    }

    @Override
    public void onHide() {
        LogHelper.d(TAG, "onHide");
    }

    @Override
    public void onDataChange(int type, Object value) {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_ESCAPE:
                // Calls Activity.finish() directly rather than the activityFinish() used by the
                // other player fragments.
                getVodActivity().finish();
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                // Left and right are always consumed after changeFocus; any key not handled in
                // this switch goes to the base class handler.
                changeFocus(keyCode);
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.wuxi_vod_try_watch_over_fragment_btn_to_watch) {
			LogHelper.d(TAG, "btn_to_watch mActivity.vodInfo = " + mActivity.vodInfo);
			// Without vodInfo the click only logs, and the prompt stays visible with nothing
			// changed.
			if (mActivity.vodInfo != null) {
				getVodActivity().openPay();
				getUIManager().hideFragment(this);
			}

		} else if (id == R.id.wuxi_vod_try_watch_over_fragment_btn_quit) {
			LogHelper.d(TAG, "btn_quit");
			// UI 119 and this fragment are hidden before the activity is finished.
			getUIManager().hideUI(119);
			getUIManager().hideFragment(this);
			getVodActivity().finish();
		}
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
	}

}
