/*
 * Shows a trial-viewing banner with a buy link during preview playback. onRefresh fills in the
 * remaining preview time, taken from vodInfo or, when present, from the iQiyi state and divided by
 * 60 with truncation. The banner is hidden whenever the video view sits in the narrow layout that
 * isVideoViewCeilingDisplay detects, and data change 10 re-runs that check through updateSize. If
 * provider matching is enabled and the provider is in the disable list, onShow removes the banner
 * and finishes the activity. Back, confirm and arrow keys are left to the details UI when it is
 * current; confirm and the buy link open payment when video or event info exists.
 */
package com.melsadex.join.topway.homed.vod.ui.wx;

import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.melsadex.android.reflect.SysUtils;

import com.melsadex.join.homed.lib.data.media.Video;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.R;
import com.melsadex.join.homed.stb.StringConfig;
import com.melsadex.join.topway.homed.live.manager.UIManager;
import com.melsadex.join.topway.homed.vod.BaseFragment;
import com.melsadex.join.topway.homed.vod.VideoPlayerActivity;

public class WuxiVodTryWatchTipFragment extends BaseFragment {
    /**
     * Set in onCreateView; onShow, onRefresh, onKeyDown and updateSize all dereference it without
     * a null check.
     */
    private VideoPlayerActivity mActivity;

    private TextView mTvTryWatchTip;
    private FrameLayout wrapper;
    /**
     * True between onHide and the next onShow; while it is set, onDataChange ignores resize
     * notifications.
     */
    private boolean isOnPause;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        View v = inflater.inflate(R.layout.wuxi_vod_try_watch_tip_fragment, null);
        mTvTryWatchTip = (TextView) v.findViewById(R.id.vod_try_watch_tip_text);
        // The wrapper id comes from the ui.ext resource class, while the other ids come from the
        // stb resource class.
        wrapper = (FrameLayout) v.findViewById(com.melsadex.join.ui.ext.R.id.vod_try_watch_tip_fr_wrapper);
        TextView tip_buy_instantly = (TextView) v.findViewById(R.id.tip_buy_instantly);
        tip_buy_instantly.setText(StringConfig.sBuyInstantly);
        // The buy link and the confirm key both lead to the same payment call.
        tip_buy_instantly.setOnClickListener(view -> clickBuy());
        mActivity = getVodActivity();
        return v;
    }

    @Override
    public void onShow() {
    	// Cleared first so that resize notifications are handled again while the banner is
    	// visible.
    	isOnPause  = false;
        if (BusinessConfig.sEnableShowTryWatchMatchProviders && mActivity.vodInfo != null) {
        	Log.d(TAG, "onShow: "+" providerid = "+mActivity.vodInfo.providerid);
        	//hide fragment if tryWatch not need show, delay finish activity
            if (BusinessConfig.sVodDisableRecommendProviders.contains(mActivity.vodInfo.providerid)) {
            	// The fragment hides itself at once, while finishing the activity is posted to the
            	// handler so it runs on a later message-loop turn.
            	getUIManager().hideFragment(this);
            	VideoPlayerActivity activity = getVodActivity();
            	mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						// The activity was captured before posting; the isFinishing check skips
						// the call if it is already closing.
						if (activity != null && !activity.isFinishing()) {
			        		Log.d(TAG, "onShow delayed finish " + String.valueOf(activity));
			        		activity.activityFinish();
			        	}
					}
				});
            	
            }
        }
    }

    @Override
    public void onRefresh() {
        String prompt = StringConfig.sPreviewOkWatchAll;
        // A later assignment wins, so a non-null iQiyiState previewTime overrides the vodInfo
        // free_trial_time; with neither, time stays 0.
        long time = 0;
        if (mActivity.vodInfo != null) {
            time = mActivity.vodInfo.free_trial_time;
        }
        if (getVodActivity().iQiyiState != null) {
            time = getVodActivity().iQiyiState.previewTime;
        }
        int currentUID = mActivity.getUIManager().getCurrentUID();
        Log.d(TAG, "onRefresh showDetails = " + mActivity.showDetails + ";currentUID = " + currentUID + ";sVodDetailsType = " + BusinessConfig.sVodDetailsType);
        // In the narrow layout only the wrapper is hidden; the tip text is not updated.
        if (isVideoViewCeilingDisplay(currentUID)) {
            hideTipView();
        } else {
            Log.d(TAG, "time = " + time);
            // Integer division truncates: 150 gives 2, which is formatted into the prompt, while
            // 59 gives 0 and the generic preview text is shown.
            time = time / 60;
            if (time > 0) {
                mTvTryWatchTip.setText(String.format(prompt, String.valueOf(time)));
            } else {
                mTvTryWatchTip.setText(StringConfig.sVodPreviewWatch);
            }
        }
    }

    @Override
    public void onHide() {
    	isOnPause = true;
        Log.d(TAG, "onHide");
    }

    @Override
    public void onDataChange(int type, Object value) {
        Log.d(TAG, "onDataChange type = " + type+";isOnPause = "+isOnPause);
        // Type 10 is the only type acted on; other types are only logged.
        if (type == 10) {
            if (getView() == null || isOnPause) {
                Log.d(TAG, "onDataChange skip, fragment not attached");
                return;
            }
            updateSize();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_ESCAPE:
                // Returning false leaves the key unconsumed, so the details UI can handle it.
                if (getUIManager().getCurrentUID() == UIManager.ID_UI_VOD_DETAILS) {
                    Log.d(TAG, "let details fragment handle back key");
                    return false;
                }
                getVodActivity().activityFinish();
                return true;
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                if (getUIManager().getCurrentUID() == UIManager.ID_UI_VOD_DETAILS) {
                    Log.i(TAG, "onKeyDown show detail return");
                    return false;
                }
                // If neither vodInfo nor eventInfo is set, the key is still consumed but nothing
                // happens.
                if (mActivity.vodInfo != null || mActivity.eventInfo != null) {
                    getVodActivity().openPay();
                    getUIManager().hideFragment(this);
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                //if showDetails should deliver direction keys
                if (getUIManager().getCurrentUID() == UIManager.ID_UI_VOD_DETAILS) {
                    return false;
                }
                // Arrow keys outside the details UI leave the switch and go to the key-code
                // strategy below.
                break;
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_MUTE:
            case KeyEvent.KEYCODE_VOLUME_MUTE:
                // Volume and mute keys always go to the base class, whatever the strategy setting.
                return super.onKeyDown(keyCode, event);
        }
        // Strategy 0 routes unhandled keys to generalKeyHandle; any other value sends them to the
        // base class.
        if (BusinessConfig.sVodTryWatchKeycodeStrategy == 0) {
            return generalKeyHandle(keyCode, event);
        } else return super.onKeyDown(keyCode, event);
    }

    public void clickBuy() {
        if (mActivity.vodInfo != null || mActivity.eventInfo != null) {
            getVodActivity().openPay();
            getUIManager().hideFragment(this);
        }
    }

    public void updateSize() {
        int currentUID = mActivity.getUIManager().getCurrentUID();
        // The current text is read back and set again unchanged after the wrapper becomes visible.
        String text = mTvTryWatchTip.getText().toString();
        Log.d(TAG, "updateSize currentUID = " + currentUID + ";sVodDetailsType = " + BusinessConfig.sVodDetailsType + ";text = " + text);
        if (isVideoViewCeilingDisplay(currentUID)) {
            hideTipView();
        } else {
            wrapper.setVisibility(View.VISIBLE);
            mTvTryWatchTip.setText(text);
            // Removing pending messages before sending collapses repeated resizes into one queued
            // message 0.
            mHandler.removeMessages(0);
            mHandler.sendEmptyMessage(0);
        }
    }

    private void hideTipView() {
        wrapper.setVisibility(View.GONE);
        Log.d(TAG, "hideTipView");
    }

    /**
     * Narrow means the current UI id is 103 and the width is a concrete size below 584 dp in
     * pixels; the MATCH_PARENT check is needed because that constant is -1, which is also below
     * any positive limit.
     */
    private boolean isVideoViewCeilingDisplay(int currentUID) {
        // The cast requires the video view to be laid out inside a RelativeLayout.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mActivity.videoview.getLayoutParams();
        Log.d(TAG, "isVideoViewCeilingDisplay lp.width = " + lp.width);
        return currentUID == 103 && lp.width != RelativeLayout.LayoutParams.MATCH_PARENT && lp.width < SysUtils.dp2px(584);
    }
}
