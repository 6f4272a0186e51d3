package com.melsadex.join.homed.stbportal.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Scroller;

import cn.melsadex.android.net.imgcache.IDrawableHost;
import cn.melsadex.android.net.imgcache.ImageFetcher;
import cn.melsadex.android.net.imgcache.ImageWorker;

import com.melsadex.join.homed.stbportal.ThemeManager;

/**
 * The portal background. It takes drawables as an image host; a large background (taller than the
 * screen, when supported) scrolls with the content, and a hole can be left open for video playing
 * behind the window.
 */
public class BgImgView extends View implements IDrawableHost {
    /**
     * The drawable set last, and the one before it: that one stays shown while the new one loads.
     */
    protected Drawable workingDrawable;
    protected Drawable lastWorkingDrawable;
    private Rect hole;
    private boolean largeBgSupport;
    private final Scroller scroller;

    public BgImgView(Context context) {
        this(context, null);
    }

    public BgImgView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
    }

    @Override
    public Drawable getDrawable(String type) {
        return workingDrawable;
    }

    @Override
    public void setDrawable(String type, Drawable d) {
        switchWorkDrawable(d);
    }

    public void switchWorkDrawable(Drawable d) {
        if (workingDrawable == d) {
            return;
        }
        if (lastWorkingDrawable != null) {
            lastWorkingDrawable.setCallback(null);
        }
        lastWorkingDrawable = isValidDrawable() ? workingDrawable : null;
        if (lastWorkingDrawable == null && workingDrawable != null) {
            workingDrawable.setCallback(null);
        }
        workingDrawable = d;
        if (d != null) {
            d.setCallback(this);
        }
        invalidate();
    }

    /**
     * True when the drawable set last is there and has loaded.
     */
    public boolean isValidDrawable() {
        return workingDrawable != null && !(workingDrawable instanceof ImageWorker.AsyncDrawable
                && ((ImageWorker.AsyncDrawable) workingDrawable).isRunning());
    }

    /**
     * The same with the theme's portal background ("portal_bg") as the fallback.
     */
    public void loadForTheme(String url, ImageFetcher fetcher, ThemeManager.Theme theme) {
        loadForTheme(url, fetcher, theme, "portal_bg");
    }

    /**
     * The image url, else the theme's image key, else the theme's background colour.
     */
    public void loadForTheme(String url, ImageFetcher fetcher, ThemeManager.Theme theme, String key) {
        if (!TextUtils.isEmpty(url)) {
            fetcher.loadDrawable(url, this);
            return;
        }
        ThemeManager.ImageItem item = theme.getImgFile(key);
        if (item != null) {
            theme.loadDrawable(this, item, fetcher);
        } else {
            switchWorkDrawable(new ColorDrawable(theme.primaryBgColor));
        }
    }

    public void clearDrawables() {
        switchWorkDrawable(null);
        if (lastWorkingDrawable != null) {
            lastWorkingDrawable.setCallback(null);
            lastWorkingDrawable = null;
        }
    }

    public void setLargeBgSupport(boolean support) {
        largeBgSupport = support;
        invalidate();
    }

    /**
     * A rect (window coordinates) left undrawn; null closes it.
     */
    public void setHole(Rect hole) {
        this.hole = hole;
        invalidate();
    }

    public void startScroll(int dy, int duration) {
        scroller.forceFinished(true);
        scroller.startScroll(0, getScrollY(), 0, dy, duration);
        postInvalidateOnAnimation();
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(0, scroller.getCurrY());
            postInvalidateOnAnimation();
        }
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        return who == workingDrawable || who == lastWorkingDrawable || super.verifyDrawable(who);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = isValidDrawable() ? workingDrawable : lastWorkingDrawable;
        if (drawable == null) {
            return;
        }
        int w = getWidth();
        int h = getHeight();
        int iw = drawable.getIntrinsicWidth();
        int ih = drawable.getIntrinsicHeight();
        if (largeBgSupport && iw > 0 && ih > 0) {
            h = Math.max(h, ih * w / iw);
        }
        drawable.setBounds(0, 0, w, h);
        int save = canvas.save();
        if (hole != null) {
            canvas.clipOutRect(hole.left, hole.top + getScrollY(), hole.right, hole.bottom + getScrollY());
        }
        drawable.draw(canvas);
        canvas.restoreToCount(save);
    }
}
