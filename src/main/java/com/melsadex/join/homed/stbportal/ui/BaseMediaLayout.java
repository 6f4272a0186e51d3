/*
 * Rounds the corners of a RelativeLayout in one of two ways. When the API level is 21 or higher,
 * BusinessConfig.sPostalOutline is 1 and mPosterTopOffset is not negative, a view outline clips
 * the view to a rounded rectangle. Otherwise draw() renders into an offscreen layer and erases the
 * corners with a PorterDuff paint. setRadius chooses the route and sets the paint mode, and draw()
 * must pick the matching path shape. The ItemHolder.ItemBinder callbacks do nothing here and are
 * left for subclasses.
 */
package com.melsadex.join.homed.stbportal.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.RelativeLayout;

import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stbportal.ui.widget.ItemHolder;
import com.melsadex.join.homed.stbportal.ui.widget.ProgramAdapter;

public class BaseMediaLayout extends RelativeLayout implements ItemHolder.ItemBinder {
    protected String TAG = this.getClass().getSimpleName();
    private final Paint mClipPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path clipPath = new Path();
    private final RectF rect = new RectF();
    /**
     * Read once when the view is constructed; setLayer consults it each time it runs.
     */
    public boolean enableHardwareLayer = BusinessConfig.sCornerLayerType == 1;
    private float radius;
    /**
     * A negative value extends the drawn and clipped area above the view: draw() uses min(offset,
     * 0) as the top, so -20 starts the layer 20 pixels higher. Any negative value also turns off
     * outline clipping and the hardware layer.
     */
    public int mPosterTopOffset;

    public BaseMediaLayout(Context context) {
        super(context);
        init();
    }

    public BaseMediaLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BaseMediaLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    protected void init() {

    }

    @Override
    public void draw(Canvas canvas) {
        // The manual corner erase runs only when a radius is set and outline clipping is not in
        // use; in every other case the view draws normally.
        if (radius > 0 && (Build.VERSION.SDK_INT < 21 || !supportOutline())) {
            int left = 0;
            int top = Math.min(mPosterTopOffset, 0);
            int right = getWidth();
            int bottom = getHeight();

            // The offscreen layer keeps the xfermode from erasing pixels that were already on the
            // canvas behind this view.
            int layer = canvas.saveLayer(left, top, right, bottom, null, Canvas.ALL_SAVE_FLAG);
            super.draw(canvas);
            clipPath.reset();
            rect.set(left, top, right, bottom);
            clipPath.addRoundRect(rect, radius, radius, Path.Direction.CW);
            // This condition must match the one in setRadius. With DST_OUT, the area of the full
            // rectangle outside the rounded one is punched out. With DST_IN, drawing the rounded
            // rectangle keeps only what lies inside it.
            if (Build.VERSION.SDK_INT > 27 || (BusinessConfig.sCornerClipType == 1 && Build.VERSION.SDK_INT >= 19)) {
                Path revertPath = new Path();
                revertPath.addRect(new RectF(left, top, right, bottom), Path.Direction.CW);
                revertPath.op(clipPath, Path.Op.DIFFERENCE);
                canvas.drawPath(revertPath, mClipPaint);
            } else {
                canvas.drawPath(clipPath, mClipPaint);
            }
            // Restoring the layer composites the rounded result back onto the parent canvas.
            canvas.restoreToCount(layer);
        } else {
            super.draw(canvas);
        }
    }

    /**
     * setRadius reads mPosterTopOffset through supportOutline and setLayer, so a later change to
     * the offset takes effect only after setRadius is called again.
     */
    public void setRadius(float radius) {
        this.radius = radius;
        if (supportOutline()) {
            setupOutline();
        } else {
            setLayer();
            if (Build.VERSION.SDK_INT > 27 || (BusinessConfig.sCornerClipType == 1 && Build.VERSION.SDK_INT >= 19)) {
                mClipPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
            } else {
                mClipPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            }
            // Drawing has to stay enabled whenever a radius is set, even with no background, or
            // draw() would never run to clip the corners.
            setWillNotDraw(getBackground() == null && radius <= 0);
            invalidate();
        }
    }

    private void setupOutline() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (radius > 0) {
                setOutlineProvider(new ViewOutlineProvider() {
                    @Override
                    public void getOutline(View view, Outline outline) {
                        // The outline reads the radius field each time it is queried, so it always
                        // uses the current value.
                        outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
                    }
                });

                setClipToOutline(true);
            } else {
                // A radius of zero or less removes the outline and turns off clipping.
                setOutlineProvider(null);
                setClipToOutline(false);
            }
        }
    }

    public void setLayer() {
        // A hardware layer is used only when the config enables it, a radius is set and there is
        // no negative top offset.
        if (enableHardwareLayer && radius > 0 && mPosterTopOffset >= 0) {
            setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            setLayerType(View.LAYER_TYPE_NONE, null);
        }
    }

    private boolean supportOutline() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && BusinessConfig.sPostalOutline == 1 && mPosterTopOffset >= 0;
    }

    @Override
    public void onItemInit(ItemHolder holder, ProgramAdapter.AdapterHost adapterHost) {

    }

    @Override
    public void bindData(Object data, int position, boolean dataChanged) {

    }

    @Override
    public void releaseBitmaps() {
    }
}
