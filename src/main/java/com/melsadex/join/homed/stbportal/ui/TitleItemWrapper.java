/*
 * A frame that, while focused, draws lines along its top, left and right edges; while unfocused
 * and selected, it draws an optional tag drawable. It also draws a bottom line when unfocused and
 * selected while its parent holds focus. As an IDrawableHost it can receive the tag through
 * setDrawable, where a non-null type switches the tag from a bottom strip to the full frame.
 * Selection is passed on to children other than ViewPager2.
 */
package com.melsadex.join.homed.stbportal.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager2;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import cn.melsadex.android.net.imgcache.IDrawableHost;
import cn.melsadex.android.reflect.SysUtils;

public class TitleItemWrapper extends FrameLayout implements IDrawableHost {

    public TitleItemWrapper(Context context) {
        super(context);
    }

    public TitleItemWrapper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    protected Drawable bottomTag;
    protected Paint paint = new Paint();
    /**
     * Null until setDrawable stores a type; null means bottom-strip placement.
     */
    protected String type = null;

    /**
     * The tag is re-created from its constant state and mutated, so the bounds set here apply only
     * to this copy. Bounds are set now only if the width is known, otherwise onLayout sets them,
     * and drawing is enabled only while a tag is present.
     */
    public void setBottomTag(Drawable tag) {
        if (tag != bottomTag) {
            if (tag != null)
                tag = tag.getConstantState().newDrawable().mutate();
            if (getWidth() > 0) {
                setTagBounds(tag);
                invalidate();
            }
            bottomTag = tag;
            setWillNotDraw(tag == null);
        }
    }

    /**
     * With type null the tag fills a strip of its own intrinsic height at the bottom, inset 12dp
     * on the left and 18dp (12 + 6) on the right.
     */
    protected void setTagBounds(Drawable tag) {
        if (tag != null) {
            int padding = SysUtils.dp2px(12);
            if (type == null)
                tag.setBounds(padding, getHeight() - tag.getIntrinsicHeight(), getWidth() - padding - padding / 2, getHeight());
            else
                tag.setBounds(0, 0, getWidth(), getHeight());
        }
    }

    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            setTagBounds(bottomTag);
        }
    }

    /**
     * The stroke is 2dp at the current density, for example 4px at density 2.
     */
    public void setLineColor(int color) {
        paint.setColor(color);
        paint.setStrokeWidth(getResources().getDisplayMetrics().density * 2);
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Lines are shifted half a stroke inward so the whole stroke lies inside the view.
        float offset = paint.getStrokeWidth() / 2;
        if (hasFocus()) {
            canvas.drawLine(0, offset, getWidth(), offset, paint);
            canvas.drawLine(offset, 0, offset, getHeight(), paint);
            canvas.drawLine(getWidth() - offset, 0, getWidth() - offset, getHeight(), paint);
        }
        else if (bottomTag != null && isSelected()) {
            bottomTag.draw(canvas);
        }
        // Casts the parent to View, so the frame must sit inside a View parent.
        if (!hasFocus() && ((View) getParent()).hasFocus() && isSelected()) {
            canvas.drawLine(0, getHeight() - offset, getWidth(), getHeight() - offset, paint);
        }
    }

    @Override public Drawable getDrawable(String type) {
        return bottomTag;
    }

    @Override public void setDrawable(String type, Drawable drawable) {
        this.type = type;
        setBottomTag(drawable);
    }

    /**
     * Does not call super, so the frame's selection reaches only children that are not ViewPager2.
     */
    @Override public void dispatchSetSelected(boolean selected) {
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (!(child instanceof ViewPager2))
                child.setSelected(selected);
        }
    }
}
