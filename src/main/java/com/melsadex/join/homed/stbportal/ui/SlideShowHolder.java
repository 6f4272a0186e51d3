/*
 * FrameLayout that forwards focus-region, expand-offset and window attach and focus events to an
 * optional SlideShowHelper assigned through the public helper field. Each forwarding method does
 * nothing while helper is unset, and getExpandOffset then returns null, so the helper may be set
 * at any time after construction.
 */
package com.melsadex.join.homed.stbportal.ui;

import android.content.Context;
import android.graphics.Rect;
import android.util.Log;
import android.widget.FrameLayout;

import cn.melsadex.android.util.ViewGroupSelector;
import cn.melsadex.android.widget.IExpandView;

import com.melsadex.join.homed.stbportal.ui.widget.sd.SlideShowHelper;

public class SlideShowHolder extends FrameLayout implements ViewGroupSelector.IFocusRegionHandler, IExpandView{

    public SlideShowHelper helper;
    public SlideShowHolder(Context context) {
        super(context);
    }

    @Override
    public void handleFocusRegion(Rect outRect) {
        if(helper != null)
            helper.handleFocusRegion(outRect);
    }

    @Override
    public Rect getExpandOffset() {
        if(helper != null)
            return helper.getExpandOffset();
        return null;
    }

    @Override
    public void setExpandOffset(Rect drawBounds) {
        if (helper != null)
            helper.setExpandOffset(drawBounds);
    }

    /**
     * Detaching from the window is reported to the helper as lost window focus and attaching as
     * regained focus, so the helper gets the same signal whether the view leaves the window or the
     * window loses focus.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Log.d("SlideShowHolder", "onDetachedFromWindow: helper = " + helper);
        if(helper != null)
            helper.onWindowFocusChanged(false);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if(helper != null)
            helper.onWindowFocusChanged(true);
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if(helper != null)
            helper.onWindowFocusChanged(hasWindowFocus);
    }
}
