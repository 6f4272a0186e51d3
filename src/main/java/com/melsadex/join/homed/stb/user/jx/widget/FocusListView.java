/*
 * A ListView for key-driven navigation that keeps its selected row when focus leaves and returns,
 * and maps the selected adapter position to the on-screen child view so callers can focus it or
 * fetch it.
 */
package com.melsadex.join.homed.stb.user.jx.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

public class FocusListView extends ListView {
	public static final String TAG = FocusListView.class.getSimpleName();

	public FocusListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onFocusChanged(boolean gainFocus, int d, Rect r) {
		// The selection is read before the superclass handles the change; on gaining focus a
		// missing selection such as -1 falls back to row 0.
		int selected = getSelectedItemPosition();
		Log.d(TAG, "onFocusChanged selected "+selected);
		super.onFocusChanged(gainFocus, d, r);
		if(gainFocus) {
			if(selected < 0) selected=0;
			setSelection(selected);
		}
	}
	public void requestChildFocus() {
        int pos = this.getSelectedItemPosition();
        if (this.getAdapter() != null && (pos >= this.getAdapter().getCount() || pos < 0)) {
            return;
        }
        // getChildAt counts only rows on screen, so the adapter position is offset by the first
        // visible one: selected 12 with 10 first visible gives child 2.
        int index = pos - this.getFirstVisiblePosition();
        View v = this.getChildAt(index);
        if (v != null) {
            v.requestFocus();
        }

    }
	public View getLastSelectedView() {
        int pos = this.getSelectedItemPosition();
        if (this.getAdapter() != null && (pos >= this.getAdapter().getCount() || pos < 0)) {
            return null;
        }
        int index = pos - this.getFirstVisiblePosition();
        // Null when that row is not currently laid out.
        View v = this.getChildAt(index);
        return v;
    }
}
