/*
 * Rounds the corners of an image ad by clipping the view to a rounded-rectangle outline whose
 * radius setRadius sets; a radius of zero or less returns to the background's outline with no
 * clipping.
 */
package com.melsadex.join.topway.homed.widget;

import android.content.Context;
import android.graphics.Outline;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;

import com.melsadex.join.homed.lib.data.ad.widget.ImgAdView2;

/**
 * An image ad with rounded corners.
 */
public class RoundedImgAdView extends ImgAdView2 {
    /**
     * Read by the outline provider on each outline query, so the provider always uses the latest
     * value.
     */
    private float radius;

    public RoundedImgAdView(Context context) {
        super(context);
    }

    public RoundedImgAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRadius(float radius) {
        this.radius = radius;
        setOutlineProvider(radius > 0 ? new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // Uses the view's current size on every query, so the rounding follows resizes;
                // e.g. radius 8 on a 200x100 view clips to (0,0,200,100) with 8 px corners.
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), RoundedImgAdView.this.radius);
            }
        } : ViewOutlineProvider.BACKGROUND);
        setClipToOutline(radius > 0);
        // Makes the view ask its provider again, so the new radius shows at once.
        invalidateOutline();
    }
}
