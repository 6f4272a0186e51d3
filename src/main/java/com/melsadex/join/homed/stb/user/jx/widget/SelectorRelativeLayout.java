/*
 * A RelativeLayout that hands focus-selector drawing to a ViewGroupSelector. The selector drawable
 * and focus zoom come from XML attributes or from setters. Drawing is wrapped around the
 * children's draw pass, and focus accessibility events tell the selector that focus moved.
 */
package com.melsadex.join.homed.stb.user.jx.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.RelativeLayout;

import cn.melsadex.android.util.ViewGroupSelector;
import cn.melsadex.android.widget.IViewGroupSelector;

import com.melsadex.join.ui.user.R;

public class SelectorRelativeLayout extends RelativeLayout implements
        IViewGroupSelector {

    /**
     * Sentinels meaning the attribute was not given, so a zoom of exactly 0 is never applied from
     * XML.
     */
    public static final int DEF_SELECTOR_ID = -1;
    public static final float DEF_ZOOM_VALUE = 0;

    protected ViewGroupSelector mViewGroupSelector = new ViewGroupSelector(this);

    /**
     * Built without attributes, so no selector or zoom is read here.
     */
    public SelectorRelativeLayout(Context context) {
        super(context);
    }

    public SelectorRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttrs(context, attrs);
    }

    public SelectorRelativeLayout(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        initAttrs(context, attrs);
    }

    private void initAttrs(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.SelectorReletiveLayout);
        int id = a.getResourceId(R.styleable.SelectorReletiveLayout_selector,
                DEF_SELECTOR_ID);
        float zoom = a.getFloat(R.styleable.SelectorReletiveLayout_zoom_value,
                DEF_ZOOM_VALUE);
        // The TypedArray is recycled as soon as both values are read, before either one is used.
        a.recycle();
        if (DEF_SELECTOR_ID != id) {
            Drawable d = context.getResources().getDrawable(id);
            this.setSelector(d);
        }
        if (DEF_ZOOM_VALUE != zoom) {
            getViewGroupSelector().setFocusZoom(zoom);
        }
    }

    public void setSelector(Drawable drawable) {
        mViewGroupSelector.setSelector(drawable);
    }

    public void setFocusZoom(float zoom) {
        mViewGroupSelector.setFocusZoom(zoom);
    }

    public void setDrawSelectorOnTop(boolean onTop) {
        mViewGroupSelector.setDrawSelectorOnTop(onTop);
    }

    @Override
    public ViewGroupSelector getViewGroupSelector() {
        return this.mViewGroupSelector;
    }

    /**
     * The old selector is released before it is replaced, and postInvalidate schedules a redraw
     * from any thread so the new one takes effect.
     */
    public void setViewGroupSelector(ViewGroupSelector viewGroupSelector) {
        if (mViewGroupSelector != null) {
            mViewGroupSelector.release();
        }
        mViewGroupSelector = viewGroupSelector;
        postInvalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // These null checks let drawing go on after a null selector has been set.
        if (mViewGroupSelector != null) {
            // Called before the children are drawn and again after them, so the selector can paint
            // beneath them or on top of them.
            mViewGroupSelector.beforeDispatchDraw(canvas);
        }
        super.dispatchDraw(canvas);
        if (mViewGroupSelector != null) {
            mViewGroupSelector.afterDispatchDraw(canvas);
        }
    }

    @Override
    public boolean requestSendAccessibilityEvent(View child,
            AccessibilityEvent event) {
        // A child requests a focused event as focus lands on it, and that event is the signal for
        // the selector to follow the new focus.
        if (mViewGroupSelector != null && event != null
                && event.getEventType() == AccessibilityEvent.TYPE_VIEW_FOCUSED) {
            mViewGroupSelector.notifyFocusChanged();
        }
        return super.requestSendAccessibilityEvent(child, event);
    }

}
