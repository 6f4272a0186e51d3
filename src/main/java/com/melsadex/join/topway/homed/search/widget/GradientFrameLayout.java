/*
 * FrameLayout with a rounded 24dp state background: the theme focus color when focused,
 * commonItemBgColor with a 1dp translucent stroke when selected, and transparent otherwise. The
 * view registers itself as its own focus listener and sends focus changes to onFocusAnimation.
 * setSelected(false) ends any running anim and puts the state-list background back.
 */
package com.melsadex.join.topway.homed.search.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import cn.melsadex.android.res.ResUtils;

import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stbportal.ThemeManager;

public class GradientFrameLayout extends FrameLayout implements View.OnFocusChangeListener{
    
    private ValueAnimator anim;

    private Drawable stateBackground;

    public GradientFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        // Calling setOnFocusChangeListener again later replaces this listener, and
        // onFocusAnimation is then no longer called.
        setOnFocusChangeListener(this);
        
        ThemeManager.Theme theme = ThemeManager.mainTheme;
        Drawable f = getShapeDrawable(true, theme.primaryFocusColor);
        Drawable s = getShapeDrawable(false, theme.commonItemBgColor);
        Drawable n = getShapeDrawable(true, Color.TRANSPARENT);

        // Kept in a field so setSelected can reinstall this same instance.
        stateBackground = ResUtils.getDrawableList(f, s, n);
        setBackgroundDrawable(stateBackground);
        
    }

    public GradientFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GradientFrameLayout(Context context) {
        this(context, null);
    }
    
    @Override
    public void setSelected(boolean selected) {
        // Deselecting restores the state-list background from the constructor, so the focus and
        // selected drawables keep working.
        super.setSelected(selected);
        if (!selected) {
            if (anim != null && anim.isRunning()) {
                // Update listeners are removed before end() so that the final update cannot change
                // the background restored just below.
                anim.removeAllUpdateListeners();
                anim.end();
            }
            setBackgroundDrawable(stateBackground);
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        onFocusAnimation(hasFocus);
    }

    private void onFocusAnimation(boolean hasFocus) {
    }

    private GradientDrawable getShapeDrawable(boolean hasFocus, int mainColor) {
        GradientDrawable gd = new GradientDrawable();
        gd.setCornerRadius(StbApp.dp2px(24));
        gd.setColor(mainColor);
        // Only non-focus shapes get the stroke; in the constructor that is only the selected
        // drawable, because f and n pass true.
        if (!hasFocus) {
            gd.setStroke(StbApp.dp2px(1), Color.parseColor("#20FFFFFF"));
        }

        return gd;
    }
}
