/*
 * Builds a single-line text cell from a theme position, with the position's imgKey icon drawn left
 * of the text. The position's gravity, text size, colour and padding override the theme's
 * defaults. An ItemHolder set as the view's tag carries the position and the bound program and
 * index; bindData updates the holder and the text.
 */
package com.melsadex.join.homed.stbportal.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import cn.melsadex.android.net.imgcache.BaseImageFetchTask;
import cn.melsadex.android.net.imgcache.ImageFetcher;
import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.res.ResUtils;

import com.melsadex.join.homed.lib.data.homed.Program;
import com.melsadex.join.homed.stb.R;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.homed.stbportal.domain.FocusConfig;
import com.melsadex.join.homed.stbportal.ui.widget.ItemHolder;
import com.melsadex.join.homed.stbportal.ui.widget.ProgramAdapter;

/**
 * A text cell with the theme icon of its position (imgKey) on the left; it shows the name of the
 * program bound to it and opens it through its ItemHolder.
 */
public class IconTextView extends TextView {
    protected final ThemeManager.AbsPosition position;
    protected final ThemeManager.Theme theme;
    protected final ItemHolder holder;

    public IconTextView(Context context, ProgramAdapter.AdapterHost host, ThemeManager.Theme theme, ImageFetcher imgFetcher,
                        ThemeManager.AbsPosition pos) {
        super(context);
        this.theme = theme;
        this.position = pos;
        // Each style field of the position is optional; a null value falls back to centred
        // gravity, the theme's 22dp text size, or a colour list that switches between the theme's
        // focus and normal text colours.
        setGravity(pos.gravity != null ? pos.gravity : Gravity.CENTER);
        setSingleLine();
        setEllipsize(TextUtils.TruncateAt.END);
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, pos.nameSize != null ? pos.nameSize : theme.textDp22);
        setTypeface(theme.primaryTypeface);
        setTextColor(pos.nameColor != null ? pos.nameColor : ResUtils.getColorList(theme.primaryTextFocusColor, theme.primaryTextColor));
        if (pos.padding != null) {
            setPadding(pos.padding.left, pos.padding.top, pos.padding.right, pos.padding.bottom);
        }
        setCompoundDrawablePadding(SysUtils.dp2px(8));
        setFocusable(pos.focusable);
        setTag(R.id.tag_focus_type, new FocusConfig("main_text", true).zoom(theme.posterFocusZoom));
        holder = new ItemHolder(imgFetcher, host, this);
        holder.absPosition = pos;
        setTag(holder);
        // An empty or null imgKey leaves the cell without an icon.
        Drawable icon = TextUtils.isEmpty(pos.imgKey) ? null : theme.syncGetImgOrGradient(pos.imgKey);
        setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
    }

    public void bindData(Program program, int index) {
        holder.data = program;
        holder.position = index;
        // A null program blanks the text and also clears the holder's data.
        setText(program == null ? null : program.name);
    }

    /**
     * This clears only the compound drawables, and bindData never sets the icon again.
     */
    public void releaseBitmap() {
        setCompoundDrawables(null, null, null, null);
    }

    /**
     * Draws an image made for a screen targetScreenWidth pixels wide at the same relative size.
     */
    public static void setTaskDensity(BaseImageFetchTask task, int targetScreenWidth) {
        // The bitmap density is scaled by the ratio of the target width to the real width, so the
        // image keeps its share of the screen. For example, a 1920-wide, 320dpi screen with a 1280
        // target gives 320*1280/1920 = 213, since integer division drops the fraction. On a screen
        // exactly the target width, the task is left unchanged.
        DisplayMetrics dm = SysUtils.currentApplication().getResources().getDisplayMetrics();
        if (dm.widthPixels != targetScreenWidth) {
            task.setBitmapDensity(dm.densityDpi * targetScreenWidth / dm.widthPixels);
        }
    }
}
