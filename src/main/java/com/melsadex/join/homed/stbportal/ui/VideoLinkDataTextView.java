/*
 * Renders a text-only portal cell that shows "abstract:name" on one marquee line over a state
 * background that changes on focus. It can also draw a logo at the right edge while the cell has
 * focus. Theme and position settings configure it once in the constructor, and an ItemHolder tag
 * carries the bound data and position for the adapter. The logo comes in through
 * IDrawableHost.setDrawable, which sizes it in setLogoBounds. onLayout resizes it again when the
 * bounds change, and onDraw paints it beneath the children.
 */
package com.melsadex.join.homed.stbportal.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import cn.melsadex.android.net.imgcache.IDrawableHost;
import cn.melsadex.android.net.imgcache.ImageFetcher;
import cn.melsadex.android.reflect.SysUtils;

import com.melsadex.join.homed.lib.data.homed.Program;
import com.melsadex.join.homed.stb.R;
import com.melsadex.join.homed.stb.StaticResources;
import cn.melsadex.android.res.ResUtils;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.homed.stbportal.ThemeWidgetBuilder;
import com.melsadex.join.homed.stbportal.domain.FocusConfig;
import com.melsadex.join.homed.stbportal.ui.widget.ItemHolder;
import com.melsadex.join.homed.stbportal.ui.widget.ProgramAdapter;

/**
 * 仅显示文字的cell
 *
 */
public class VideoLinkDataTextView extends BaseMediaLayout implements IDrawableHost {
    static final String TAG = VideoLinkDataTextView.class.getSimpleName();
    protected Program media;
    protected ThemeManager.Theme theme;
    protected ItemHolder holder;
    protected Drawable rightLogo;

    protected TextView text;
    protected ThemeManager.AbsPosition position;
    protected boolean needReload;

    public VideoLinkDataTextView(Context context, ProgramAdapter.AdapterHost host, final ThemeManager.Theme theme, ImageFetcher imgFetcher
            , final ThemeManager.AbsPosition pos) {
        super(context);
        this.theme = theme;
        this.position = pos;
        // The default 5dp side padding is replaced entirely when the position supplies its own
        // padding.
        setPadding(SysUtils.dp2px(5), 0, SysUtils.dp2px(5), 0);
        setGravity(Gravity.CENTER);
        if (pos.padding != null) {
            setPadding(pos.padding.left, pos.padding.top, pos.padding.right, pos.padding.bottom);
        }

        setFocusable(false);

        //拥有自己的焦点行为
        float cor = 0;
        // Corners are only rounded when the theme zooms focused posters; otherwise the radius
        // stays 0.
        if (theme.posterFocusZoom > 0) {
            cor = SysUtils.dp2px(theme.posterCornerRaiusDp);
        }
        // The state list uses the focus drawable when focused, and otherwise the position's
        // rounded colour or transparent.
        setBackground(ResUtils.getDrawableList(theme.getPrimaryFocusDrawable(cor), pos.bgColor != null ? StaticResources.buildRoundRect(pos.bgColor, cor) : new ColorDrawable(Color.TRANSPARENT)));

        //名称浮层
        holder = new ItemHolder(imgFetcher, host, this);
        holder.absPosition = pos;
        setTag(holder);

        text = new TextView(context);
        // The text copies the cell's state, so its colour list and its marquee, which runs while
        // the TextView is selected, follow the cell.
        text.setDuplicateParentStateEnabled(true);
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, pos.nameSize != null ? pos.nameSize : theme.textDp22);
        text.setTypeface(theme.primaryTypeface);
        text.setTextColor(pos.nameColor != null ? pos.nameColor
                : ResUtils.getColorList(theme.primaryTextFocusColor, theme.primaryTextHighlightColor, theme.primaryTextColor));
        text.setSingleLine();
        text.setGravity(Gravity.CENTER);
        text.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        // A repeat limit of -1 makes the marquee scroll indefinitely.
        text.setMarqueeRepeatLimit(-1);

        addView(text);
        FocusConfig fConfig = new FocusConfig("main_text", false);
        // A positive focusFactor scales the theme zoom. For example, a factor of 0.5 with a theme
        // zoom of 1.2 gives 0.6; otherwise the theme zoom is used unchanged.
        float zoom = pos.focusFactor > 0 ? pos.focusFactor * theme.posterFocusZoom : theme.posterFocusZoom;
        fConfig.zoom(zoom);
        setTag(R.id.tag_focus_type, fConfig);

        if (pos.styleId != null) {
            ThemeWidgetBuilder.applyStyle(host.getTheme(), pos.styleId, text, this);
        }
    }

    /**
     * Data that is not a Program, including null, returns early and leaves the holder and text
     * untouched.
     */
    @Override
    public void bindData(Object data, int pos, boolean c) {
        if (!(data instanceof Program)) {
            return;
        }
        Program media = (Program) data;
        holder.data = media;
        holder.position = pos;

        Log.d(TAG, "bindData position = " + pos + ", media = " + this.media + ", program = " + media
                + ", needReload = " + needReload + ", itemType = " + position.itemType);
        // The comparison is by identity, so rebinding the same object keeps the text; a different
        // object with equal fields still updates it.
        if (this.media != media) {
            this.media = media;
            if (media != null) {
                String name = media.name;
                text.setText(media.abstract_ + ":" + name);
                Log.d(TAG, "bindData position = " + pos + ", name = " + name);
            } else {
                text.setText(null);
            }
        }
        if (media != null && needReload && position.itemType == 1003) {
            needReload = false;
        }
    }

    public void bindData(Program media, int id) {

    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The logo shows only while this cell or a child has focus, and it is painted before super
        // so the text draws over it.
        if (rightLogo != null && hasFocus()) {
            rightLogo.draw(canvas);
        }
        super.onDraw(canvas);
    }

    @Override
    public void setSelected(boolean selected) {
        isSelected();
        super.setSelected(selected);
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        if (gainFocus) {
            // Bringing the focused cell to the front lets its zoomed focus effect draw over
            // neighbouring cells.
            this.bringToFront();
        }
        // For item type 1001, selection follows focus, which drives the selected colours and the
        // marquee.
        if (position.itemType == 1001) {
            setSelected(gainFocus);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
    }

    @Override
    public Drawable getDrawable(String id) {
        return rightLogo;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            setLogoBounds();
        }
    }

    @Override
    public void setDrawable(String id, Drawable drawable) {
        // setWillNotDraw(false) is only set while a logo exists, so onDraw is called just when
        // something needs painting.
        if (drawable != rightLogo) {
            rightLogo = drawable;
            setLogoBounds();
            setWillNotDraw(rightLogo == null);
            invalidate();
        }
    }

    public void setLogoBounds() {
        if (rightLogo != null) {
            // Scales the logo to the full view height, keeping its aspect ratio, and right-aligns
            // it. A 100x50 logo in a 300x40 view gives scale 0.8 and bounds (220, 0, 300, 40).
            float scale = (float) getHeight() / rightLogo.getIntrinsicHeight();
            rightLogo.setBounds((int) (getWidth() - rightLogo.getIntrinsicWidth() * scale), 0,
                    getWidth(), (int) (rightLogo.getIntrinsicHeight() * scale));
        }
    }
}
