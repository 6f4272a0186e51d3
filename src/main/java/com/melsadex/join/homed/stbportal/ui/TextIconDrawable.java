/*
 * Text drawable whose typeface comes from a theme font item that may not be cached yet.
 * setFontItem applies the font at once when ThemeManager returns it; otherwise it keeps the item,
 * subscribes to the file-cache event and retries when that event arrives, unsubscribing first.
 * While an item is pending, draw paints nothing, so the icon is never shown in the wrong typeface;
 * a null item with no font simply draws with the current typeface.
 */
package com.melsadex.join.homed.stbportal.ui;

import android.graphics.Canvas;
import android.graphics.Typeface;

import cn.melsadex.android.graphics.drawable.TextDrawable;
import cn.melsadex.android.otto.OttoUtils;

import com.melsadex.join.homed.stbportal.FileCacheManager;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.squareup.otto.Subscribe;

/**
 * 自定义图标Drawable
 *
 */
public class TextIconDrawable extends TextDrawable{

    protected ThemeManager.ImageItem fontItem;
    public TextIconDrawable(TextDrawable.Builder builder) {
        super(builder);
    }

    public void setFontItem(ThemeManager.ImageItem item) {
        Typeface typeface = ThemeManager.getFont(item);
        if(typeface != null) {
            textPaint.setTypeface(typeface);
            this.fontItem = null;
            invalidateSelf();
        }
        else  {
            this.fontItem = item;
            if(item != null)
                OttoUtils.registerOnUiThread(this);
        }
    }

    @Subscribe
    public void onFileCacheComplete(FileCacheManager.OttoFileCacheComplete event){
        OttoUtils.getBus().unregister(this);
        setFontItem(this.fontItem);
    }

    @Override
    public void draw(Canvas canvas) {
        if(this.fontItem == null)
        super.draw(canvas);
    }
}
