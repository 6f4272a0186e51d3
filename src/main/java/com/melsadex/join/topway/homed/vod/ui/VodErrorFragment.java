/*
 * Shows a playback error message and may end playback after a delay. If the theme has the
 * vod_fullscreen_error button, onCreateView restyles the view and points mValue at the centred
 * speed text; otherwise the default message bubble stays. onShow may start an animated loading GIF
 * and always schedules a check five seconds later. onRefresh writes the fragment value into
 * mValue, and onHide stops the GIF and any pending check. Back, escape, centre and enter call
 * doEndPlayAction(true).
 */
package com.melsadex.join.topway.homed.vod.ui;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.melsadex.android.gif2.GifDrawable;
import cn.melsadex.android.net.imgcache.BaseImageFetchTask;
import cn.melsadex.android.net.imgcache.ImageFetchListener;
import cn.melsadex.android.net.imgcache.ImageFetcher;
import cn.melsadex.android.net.imgcache.SharedImageFetcher;
import cn.melsadex.android.reflect.SysUtils;

import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.R;
import com.melsadex.join.homed.stb.StaticResources;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.homed.stbportal.ThemeWidgetBuilder;
import com.melsadex.join.topway.homed.vod.BaseFragment;

public class VodErrorFragment extends BaseFragment
{
    private ImageView loadingImg;
    private TextView loadingSpeed;
    /**
     * After onCreateView this is either the msg view or, with a theme button, loadingSpeed.
     */
    public TextView mValue;
    private ThemeManager.ButtonItem vodError;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container)
    {
        View v = inflater.inflate(R.layout.vod_frag_loading, container, false);
        View msgWrap = v.findViewById(R.id.msg_wrap);
        msgWrap.setBackgroundDrawable(StaticResources.buildRoundRect(0x80000000, SysUtils.dp2px(64)));
        loadingImg = v.findViewById(R.id.loading_img);
        loadingSpeed = v.findViewById(R.id.loading_speed);
        mValue = v.findViewById(R.id.msg);

        ThemeManager.Theme t = ThemeManager.mainTheme;
        vodError = ThemeManager.getButton("vod_fullscreen_error");
        Log.d(TAG, "vodError = "+vodError);
        if (vodError != null) {
        	vodError.focusable = false;
			ThemeWidgetBuilder.setBgStyle(v, t, vodError, 0.0F);
			ThemeWidgetBuilder.setTextStyle(t, vodError, loadingSpeed);
			// From here on onRefresh writes into the speed text, which is re-anchored to the
			// centre of the parent instead of sitting below the hidden image.
			mValue = loadingSpeed;
			msgWrap.setVisibility(View.GONE);
			loadingImg.setVisibility(View.GONE);
			
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) loadingSpeed.getLayoutParams();
			lp.removeRule(RelativeLayout.BELOW);
			lp.topMargin = 0;
			lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		}

        return v;
    }

    /**
     * Handles the single message posted by onShow five seconds later. A negative
     * sVodErrorRetryDelay finishes the activity when onErrorExitSkipDetails is set and otherwise
     * calls doEndPlayAction(false). Any other delay leaves the screen as it is.
     */
    Handler uiHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			Log.d(VodErrorFragment.this.TAG, "handleMessage sVodErrorRetryDelay="+BusinessConfig.sVodErrorRetryDelay);
			if (BusinessConfig.sVodErrorRetryDelay < 0) {
				Log.d(VodErrorFragment.this.TAG, "handleMessage onErrorExitSkipDetails = "+getVodActivity().onErrorExitSkipDetails);
				if (getVodActivity().onErrorExitSkipDetails) {
					getVodActivity().finish();
				} else {
					getVodActivity().doEndPlayAction(false);
				}
			}
		}
	}; 
    
    @Override
    public void onShow()
    {
    	// The GIF loads only in the default style, and only for a non-null errorWhat other than
    	// -100.
    	if (vodError == null && getVodActivity().errorWhat != null && getVodActivity().errorWhat != -100) {
    		ImageFetcher fetcher = SharedImageFetcher.getSharedFetcher(getActivity());
	 		BaseImageFetchTask task = fetcher.getBaseTask("asset:///imgs/loading_blue_dots.gif");
	 		task.setEnableGifLoading(true);
	 		task.setListener(new ImageFetchListener() {
				@Override
				public void OnComplete(int flag) {
					// Flag 0 is treated as a finished load, and the drawable is started only if it
					// decoded as a GifDrawable.
					if (flag == 0) {
						if (loadingImg.getDrawable() instanceof GifDrawable) {
					   	    final GifDrawable gif = (GifDrawable) loadingImg.getDrawable();
					   	    gif.start();
					    } 
					}
				}
			});
	 		
	 		fetcher.loadImage(task, loadingImg);
    	}
	 	
	 	uiHandler.sendEmptyMessageDelayed(0, 5000);
    }
    
    @Override
    public void onRefresh()
    {
        Log.d(TAG, "onRefresh text="+getValue());
        // String.valueOf makes a null value show as the text "null".
        mValue.setText(String.valueOf(getValue()));
    }

    @Override
    public void onHide()
    {
    	if (loadingImg.getDrawable() instanceof GifDrawable) {
    		GifDrawable gif = (GifDrawable) loadingImg.getDrawable();
    		gif.stop();
    	}
    	uiHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    { 
		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE 
		    		|| keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
			// These keys pass true, unlike the timed path, which passes false; every key is
			// consumed either way.
			getVodActivity().doEndPlayAction(true);
		}
        return true;
    }

	@Override
	public void onDataChange(int what, Object v) {
	}
}
