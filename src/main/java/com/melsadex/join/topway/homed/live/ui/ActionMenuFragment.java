/*
 * Shows a TopTitleWidget bound to a theme title line whose key is the fragment's value, and hides
 * itself when no such line exists. Options on the title line can set the auto-hide duration
 * ("hide_delay"), delay the first display ("show_delay", in milliseconds) and give an intent URI
 * to run on confirm ("click_intent"). Once the widget is bound it takes focus and the showed flag
 * turns on left/right/confirm handling. After that, any key other than power hides the fragment.
 */
package com.melsadex.join.topway.homed.live.ui;

import android.content.Context;
import android.net.Uri;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import cn.melsadex.android.Log;

import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.util.LayoutBuilder;
import com.melsadex.join.homed.stb.util.LocalIntentUtils;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.homed.stbportal.ui.TopTitleWidget;
import com.melsadex.join.topway.homed.live.base.UIFragment;
import com.melsadex.join.topway.homed.live.manager.impl.BaseUIManagerImpl;

public class ActionMenuFragment extends UIFragment {
	TopTitleWidget widget;
	ThemeManager.TitleLine titleLine;
	/**
	 * Reset to false on each onShow and set true only once the widget is bound, so key presses
	 * during a show delay skip the key switch.
	 */
	boolean showed = false;
	ThemeManager.Theme theme;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup root) {
		Context ctx = inflater.getContext();
		theme = ThemeManager.forContext(ctx);
		LayoutBuilder lb = new LayoutBuilder(ctx, FrameLayout.class).layout(-1, -1);
		widget = lb.add(TopTitleWidget.class).layout(-2, -2).getView();
		return lb.root().getView();
	}
	
	@Override
	public void onShow() {
		super.onShow();
		showed = false;
		String key = (String)getValue();
		titleLine = key != null ? ThemeManager.getTitleLine(key, null) : null;
		Log.d(TAG, "onShow "+key+" = "+titleLine);
		// An unknown key or a null value hides the fragment at once, before any option is read.
		if(titleLine == null) {
			getUIManager().hideFragment(this);
			return;
		}

		{
			// A non-empty hide_delay replaces this fragment's UI config duration and restarts the
			// hide timer; a non-numeric value makes parseInt throw.
			String val = titleLine.getOption("hide_delay");
			if(!TextUtils.isEmpty(val)) {
				BaseUIManagerImpl.UIConfig config = getUIManager().getConfigUI(getUID());
				config.setDuration(Integer.parseInt(val));
				resetHideTimer();
			}
		}
		
		String val = titleLine.getOption("show_delay");
		int showDelay = 0;
		if(!TextUtils.isEmpty(val))
			showDelay = Integer.parseInt(val);//毫秒
		Log.d(TAG, "onShow showDelay = "+showDelay);

		// When delayed, isResumed is checked so a fragment that went away in the meantime does not
		// bind, and the hide timer restarts so its countdown runs from the moment the widget
		// actually appears.
		if(showDelay > 0) {
			mHandler.postDelayed(() -> {
				if(isResumed()) {
					widget.bindData(theme, ThemeManager.sImageFetcher, titleLine);
					resetHideTimer();
					setAsShowed();
				}
			}, showDelay);
		} else {
			widget.bindData(theme, ThemeManager.sImageFetcher, titleLine);
			setAsShowed();
		}
	}

	@Override
	public void onHide() {
		// Drops any pending delayed show so it cannot bind after the fragment is hidden.
		mHandler.removeCallbacksAndMessages(null);
		super.onHide();
	}

	private void setAsShowed() {
		// Focus is requested in a posted runnable so it runs after the current layout and binding
		// work.
		widget.post(()-> {
			widget.requestFocus();
		});
		showed = true;

		if(HomedDataManager.isSystemUser()) {
			SystemProperties.set("sys.display.stat", "1");
            Log.d(TAG, "set sys.display.stat");
        }
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(showed)
        switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_LEFT:
			case KeyEvent.KEYCODE_DPAD_RIGHT: //focus change
				if(changeFocus(keyCode))
					return true;
				break;

			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_ENTER:
			{
				if(titleLine != null) {
					String intent = titleLine.getOption("click_intent");
					if(intent != null) {
						Log.d(TAG, "clickIntent = "+intent);
						try {
							LocalIntentUtils.runIntentUri(getActivity(), Uri.parse(intent), getActivity());
						} catch(Exception e) {
							Log.w(TAG, e);
						}
						return true;
					}
				}
				break;
			}
		}
		// Handled left/right and click keys return early; everything else except power hides the
		// fragment, posted so the hide runs after this key event finishes.
		if(keyCode != KeyEvent.KEYCODE_POWER)
			// close it when any key is pressed.
			widget.post(()-> getUIManager().hideFragment(this));
        return super.onKeyDown(keyCode, event);
    }
}
