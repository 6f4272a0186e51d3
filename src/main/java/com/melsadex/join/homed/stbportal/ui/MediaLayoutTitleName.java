/*
 * Renders one program item as a row of two texts: a short title view pinned to the left edge and a
 * wider name view pinned to the right, both vertically centered. init builds the views. onItemInit
 * keeps the item holder and adapter host and applies theme text styles and the ellipsize mode.
 * bindData fills the texts and applies per-position overrides taken from the host. onItemInit has
 * to run before bindData, because bindData reads holder and host without null checks.
 */
package com.melsadex.join.homed.stbportal.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.melsadex.android.net.imgcache.ImageWorker;
import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.res.ResUtils;

import com.melsadex.join.homed.lib.data.homed.Program;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.R;
import com.melsadex.join.homed.stb.StaticResources;
import com.melsadex.join.homed.stb.util.LayoutBuilder;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.homed.stbportal.ThemeWidgetBuilder;
import com.melsadex.join.homed.stbportal.domain.FocusConfig;
import com.melsadex.join.homed.stbportal.ui.widget.ItemHolder;
import com.melsadex.join.homed.stbportal.ui.widget.ProgramAdapter;

public class MediaLayoutTitleName extends BaseMediaLayout {
    public TextView titleView;
    public TextView nameView;
    /**
     * Set only by the two-argument constructor; the field default of 0 keeps the gravity the
     * builder gave the name view in init.
     */
    protected int gravity;
    /**
     * Theme value read in onItemInit. A value of 1 makes the texts truncate with an end ellipsis
     * while unfocused and scroll as a marquee while focused; other values keep the marquee set on
     * the name view in init.
     */
    protected int ellipsizeStyle;
    protected ProgramAdapter.AdapterHost host;
    protected ItemHolder holder;

    public MediaLayoutTitleName(Context context) {
        super(context);
    }

    public MediaLayoutTitleName(Context context, int align) {
        super(context);
        gravity = align;
    }

    public MediaLayoutTitleName(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MediaLayoutTitleName(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void init() {
        super.init();
        LayoutBuilder lb = new LayoutBuilder(getContext(), null, this, false);
        // Both texts are single line, which ellipsizing and marquee need, and relative-layout
        // rules place them at opposite edges of this item.
        titleView = (TextView) lb.addText(TextView.class, false).singleLine(true).layout(81, -1)
                .addRule(RelativeLayout.ALIGN_PARENT_LEFT).gravity(Gravity.CENTER_VERTICAL).dupParentState(true)
                .attach().getView();
        nameView = (TextView) lb.addText(TextView.class, false).singleLine(true)
                .ellipse(TextUtils.TruncateAt.MARQUEE, -1).padding(10, 0, 10, 0).layout(280, -1)
                .addRule(RelativeLayout.ALIGN_PARENT_RIGHT).gravity(Gravity.CENTER_VERTICAL).dupParentState(true)
                .attach().getView();
        setFocusable(true);
    }

    @Override
    public void onItemInit(ItemHolder holder, ProgramAdapter.AdapterHost host) {
        this.holder = holder;
        this.host = host;
        ThemeManager.Theme theme = host.getTheme();
        // Both views look up the same theme key and differ only in the fallback size used when the
        // theme lacks it.
        ThemeWidgetBuilder.setDefaultTextStyle(theme, nameView,
                theme.getExtNumber("portal.media.name", theme.textDp20).intValue());
        ThemeWidgetBuilder.setDefaultTextStyle(theme, titleView,
                theme.getExtNumber("portal.media.name", theme.textDp21).intValue());
        Drawable focus_mode = theme.getFocusDrawable("focus_mode_249");
        ellipsizeStyle = theme.getExtNumber("portal.media.name.ellipsize", Integer.valueOf(0)).intValue();
        // Only style 1 replaces the marquee set in init; onFocusChanged then swaps between END and
        // MARQUEE.
        if (ellipsizeStyle == 1) {
            nameView.setEllipsize(TextUtils.TruncateAt.END);
        }
        Log.d(TAG, "onItemInit: focus_mode = " + focus_mode + ", gravity = " + gravity + ", ellipsizeStyle = "
                + ellipsizeStyle);
        if (gravity > 0) {
            nameView.setGravity(gravity);
        }
        // The title is centered in both axes whatever the gravity field holds.
        titleView.setGravity(Gravity.CENTER);

        if (focus_mode == null || focus_mode instanceof ImageWorker.AsyncDrawable) {
            focus_mode = StaticResources.buildRoundRect(theme.posterFocusColor, 0);
        }
        // The theme gives the corner radius in dp, so it is converted to pixels before reaching
        // the base layout.
        setRadius(SysUtils.dp2px(theme.posterCornerRaiusDp));
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        // A TextView marquee scrolls only while the view is selected or focused, so selection
        // mirrors the item's focus to start or stop scrolling.
        nameView.setSelected(gainFocus);
        titleView.setSelected(gainFocus);
        if (ellipsizeStyle == 1) {
            if (gainFocus) {
                nameView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                // A repeat limit of -1 keeps the marquee scrolling for as long as the item is
                // focused.
                nameView.setMarqueeRepeatLimit(-1);
                titleView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                titleView.setMarqueeRepeatLimit(-1);
            } else {
                nameView.setEllipsize(TextUtils.TruncateAt.END);
                titleView.setEllipsize(TextUtils.TruncateAt.END);
            }
        }
    }

    @Override
    public void bindData(Object data, int position, boolean force) {
        // Refreshed on every bind before the type check, so even non-Program data updates the
        // holder's position info.
        holder.absPosition = host.getChildAbsPosition(position);
        if (data instanceof Program) {
            FocusConfig fConfig = (FocusConfig) getTag(R.id.tag_focus_type);
            // zoom factor
            if (fConfig != null && fConfig.zoom != 0 && BusinessConfig.sPosterZoomFactor != null) {
                String imgKey = host.getImgKey(position);
                if (imgKey != null) {
                    String keys[] = imgKey.split("\\|");
                    for (String key : keys) {
                        Float factor = BusinessConfig.sPosterZoomFactor.get(key);

                        if (factor != null) {
                            fConfig.zoom = factor * host.getTheme().posterFocusZoom;
                            break;
                        }
                    }
                }
            }
            Program p = (Program) data;
            if (holder.absPosition != null) {
                setFocusable(holder.absPosition.focusable);
                // The text colors become a state list of focus and normal colors, but only when
                // both colors are given.
                if ((holder.absPosition.textFocusColor != null) && (holder.absPosition.textColor != null)) {
                    nameView.setTextColor(ResUtils.getColorList(holder.absPosition.textFocusColor,
                            holder.absPosition.textColor));
                    titleView.setTextColor(ResUtils.getColorList(holder.absPosition.textFocusColor,
                            holder.absPosition.textColor));
                }
                if (holder.absPosition.bgColor != null && holder.absPosition.bgFocusColor != null) {
                    Drawable focus_mode = StaticResources.buildRoundRect(holder.absPosition.bgFocusColor, 0);
                    titleView.setBackgroundDrawable(ResUtils.getDrawableList(focus_mode,
                            StaticResources.buildRoundRect(holder.absPosition.bgColor, 0)));
                }
                if (holder.absPosition.nameSize != null) {
                    nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, holder.absPosition.nameSize);
                    titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, holder.absPosition.nameSize);
                }
                // Applied after the state-list colors above, so when both are set a fixed name
                // color replaces them.
                if (holder.absPosition.nameColor != null) {
                    nameView.setTextColor(holder.absPosition.nameColor);
                    titleView.setTextColor(holder.absPosition.nameColor);
                }
                if (holder.absPosition.styleId != null) {
                    ThemeWidgetBuilder.applyStyle(host.getTheme(), holder.absPosition.styleId, nameView, this);
                }
            }
            nameView.setText(p.name);
            // The name background is a state drawable built from a fixed color and the theme's
            // common item background color, passed in the same order as the focus and normal
            // colors of the title background above.
            nameView.setBackgroundDrawable(ResUtils.getDrawableList(StaticResources.buildRoundRect(Color.parseColor("#84849A"), 0), StaticResources.buildRoundRect(host.getTheme().commonItemBgColor, 0)));
            titleView.setText(p.abstract_);
        }
    }
}
