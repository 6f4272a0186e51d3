/*
 * Adds a timed slideshow to a subject container. While its line is active, a weak-reference
 * handler fires every switchDelay milliseconds and moves the adapter's offset back and forth
 * between the seventh and first programs. onLineActive starts or cancels this loop, and
 * configSlideShow can replace the default 10000 ms delay.
 */
package com.melsadex.join.homed.stbportal.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import cn.melsadex.android.util.WeakRefHandler;

import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.homed.stbportal.domain.LayoutTemplate;
import com.melsadex.join.homed.stbportal.ui.widget.BaseLine;
import com.melsadex.join.homed.stbportal.ui.widget.ProgramAbsAdapter;

public class AbsSlideshowSubjectContainer extends AbsSubjectContainer {
	private static final int MSG_SWITCH_PROGRAM = 0;
	private boolean active;
	private int switchDelay = 10 * 1000;
	private int index;
	private Handler.Callback callback = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message message) {
			if (active) {
				ProgramAbsAdapter adapter = (ProgramAbsAdapter) absAdapterLayout.getAdapter();
				// Needs at least eight programs; with fewer, the offset is untouched but the next
				// tick is still scheduled.
				if (null != adapter && null != program && null != program.program_list && program.program_list.size() >= 8) {
					// index toggles 0 to 1 to 0, so successive ticks offset to item 6, then item
					// 0, then item 6 again.
					if (0 == index) {
						adapter.setOffsetForItem(program.program_list.get(6));
						index++;
					} else if (index > 0) {
						index--;
						adapter.setOffsetForItem(program.program_list.get(0));
					}
					adapter.notifyDataSetChanged();
				}
				handler.sendEmptyMessageDelayed(MSG_SWITCH_PROGRAM, switchDelay);
			}
			return false;
		}
	};
	private Handler handler = new WeakRefHandler(callback);

	public AbsSlideshowSubjectContainer(Context context, BaseLine baseLine, ThemeManager.AbsPosition absPosition) {
		super(context, baseLine, absPosition);
	}

	@Override
	public void onLineActive(boolean active) {
		Log.d(TAG, "onLineActive active : " + active);
		super.onLineActive(active);
		// Acting only on a change stops repeated true calls from queuing duplicate ticks.
		if (this.active != active) {
			this.active = active;
			if (active) {
				handler.removeMessages(MSG_SWITCH_PROGRAM);
				handler.sendEmptyMessageDelayed(MSG_SWITCH_PROGRAM, switchDelay);
			} else {
				handler.removeCallbacksAndMessages(null);
			}
		}
	}

	public void configSlideShow(LayoutTemplate layoutTemplate) {
		Log.d(TAG, "configSlideShow slideshowtime : " + layoutTemplate.slideshowtime);
		// Zero or negative values keep the current delay; positive values are used as
		// milliseconds.
		if (layoutTemplate.slideshowtime > 0) {
			switchDelay = layoutTemplate.slideshowtime;
		}
	}

}
