/*
 * Turns theme settings and ThemeManager.ButtonItem values into view properties. Each colour or
 * image value goes through toDrawable: empty gives null, '#' gives a colour drawable that is
 * rounded when the radius is positive, and anything else is looked up in the theme. stateList then
 * joins the focused, selected and normal drawables, and the same ordering is used for text colours
 * in parseColors. Buttons from buildButton carry a text view with ID_NAME and an icon with the
 * tvkit icon id, so setButtonText and setButtonStyle can find and restyle them later. setBgStyle
 * fills gaps with theme defaults, while setBgStylePure and applyStyle use only the item's values.
 * Sizes, margins, paddings and gaps are given in dp and converted with SysUtils.dp2px.
 */
package com.melsadex.join.homed.stbportal;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.melsadex.android.net.imgcache.ImageFetcher;
import cn.melsadex.android.reflect.SysUtils;

import com.melsadex.join.homed.stb.R;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stbportal.domain.FocusConfig;

/**
 * Applies the theme to plain views: text sizes, colours and fonts, state-list backgrounds and icons
 * of a ThemeManager.ButtonItem, margins, paddings and gravities given in dp. The image and gradient
 * names of a ButtonItem (bg, bg_focus, icon …) are looked up with Theme.syncGetImgOrGradient; a
 * value starting with '#' is a plain colour.
 */
public class ThemeWidgetBuilder {
    /**
     * Id of the text view in a button made by buildButton; its icon has tvkit.item.R.id.icon.
     */
    public static final int ID_NAME = R.id.name;

    /**
     * State lists pick the first entry whose states match, so the focused entry is added before
     * the selected one and wins when a view is both focused and selected.
     */
    static final int[] STATE_FOCUSED = {android.R.attr.state_focused};
    static final int[] STATE_SELECTED = {android.R.attr.state_selected};

    /**
     * A horizontal, focusable button of an icon and a text, which follow its focus state.
     */
    public static class ButtonBuilder {
        public final LinearLayout layout;
        final ThemeManager.Theme theme;

        /**
         * The layout takes focus itself; its children copy its state instead of taking focus.
         */
        public ButtonBuilder(Context context, ThemeManager.Theme theme) {
            this.theme = theme;
            layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.HORIZONTAL);
            layout.setGravity(Gravity.CENTER);
            layout.setFocusable(true);
        }

        public ButtonBuilder addImage(Drawable drawable) {
            ImageView icon = new ImageView(layout.getContext());
            icon.setId(tvkit.item.R.id.icon);
            // With duplicated parent state, the icon's state-list drawable follows the layout's
            // focus and selection.
            icon.setDuplicateParentStateEnabled(true);
            icon.setImageDrawable(drawable);
            // A null drawable hides the icon so it takes no space, and setButtonStyle can show it
            // later.
            icon.setVisibility(drawable == null ? View.GONE : View.VISIBLE);
            layout.addView(icon, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return this;
        }

        public ButtonBuilder addText(TextView text, int textSizeDp) {
            // ID_NAME is how setButtonText and setButtonStyle find this text view with
            // findViewById.
            text.setId(ID_NAME);
            text.setDuplicateParentStateEnabled(true);
            text.setSingleLine(true);
            text.setGravity(Gravity.CENTER);
            setDefaultTextStyle(theme, text, textSizeDp);
            layout.addView(text, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return this;
        }
    }

    public static View buildButton(Context context, ThemeManager.Theme theme, int textSizeDp) {
        // A hidden icon is added first so that a later setButtonStyle can fill it in, and the icon
        // then sits left of the text.
        return new ButtonBuilder(context, theme).addImage(null).addText(new TextView(context), textSizeDp).layout;
    }

    public static void setDefaultTextStyle(ThemeManager.Theme theme, TextView textView, int textSizeDp) {
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizeDp);
        if (theme.primaryTypeface != null) {
            textView.setTypeface(theme.primaryTypeface);
        }
        // Colours come from the theme's default list; an item's text_color values can replace them
        // later through setTextStyle.
        textView.setTextColor(theme.getTextColorList(false));
    }

    /**
     * Size, colours, gravity and line limits of the item; what the item leaves unset stays.
     */
    public static void setTextStyle(ThemeManager.Theme theme, ThemeManager.ButtonItem item, TextView textView) {
        if (item == null || textView == null) {
            return;
        }
        // A size of 0 or less means the item sets none, so the current size stays.
        int size = item.getTextSize(theme, 0);
        if (size > 0) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
        }
        // parseColors returns null when the item gives no colour, which keeps the existing
        // colours.
        ColorStateList colors = parseColors(item.text_color, item.text_color_select, item.text_color_focus);
        if (colors != null) {
            textView.setTextColor(colors);
        }
        if (!TextUtils.isEmpty(item.text_gravity)) {
            textView.setGravity(parseGravity(item.text_gravity));
        }
        if (item.text_min_lines > 0) {
            textView.setMinLines(item.text_min_lines);
        }
        if (item.text_max_lines > 0) {
            // A limit of 1 keeps the view single-line; a larger limit turns single-line off so the
            // text can wrap up to that many lines.
            textView.setSingleLine(item.text_max_lines == 1);
            textView.setMaxLines(item.text_max_lines);
        }
    }

    /**
     * A text view styled as a button without icon: default text style, the item's text style and
     * text, and its background.
     */
    public static void setTextOnlyStyle(TextView textView, ThemeManager.Theme theme, ThemeManager.ButtonItem item, float radius) {
        // The order matters: defaults first, then the item's overrides, then text and background;
        // reversing the first two would wipe the item's style.
        setDefaultTextStyle(theme, textView, theme.textDp24);
        setTextStyle(theme, item, textView);
        setText(textView, item);
        setBgStyle(textView, theme, item, radius);
    }

    public static void setText(TextView textView, ThemeManager.ButtonItem item) {
        if (item != null && item.text != null) {
            textView.setText(item.text);
        }
    }

    /**
     * The item's text on the button, hidden when the item has none; without an item the button
     * keeps the text it was given.
     */
    public static void setButtonText(View view, ThemeManager.ButtonItem item) {
        if (item == null) {
            return;
        }
        // Takes either a bare TextView or a buildButton layout; if the layout has no ID_NAME
        // child, no text is set.
        TextView name = view instanceof TextView ? (TextView) view : (TextView) view.findViewById(ID_NAME);
        String text = item.text;
        if (name != null) {
            name.setText(text);
            // Null or empty text hides the text view, e.g. a button with only an icon.
            name.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        }
        // The subtitle is set only when the view holds a TextView with that id.
        View sub = view.findViewById(R.id.subtitle);
        if (sub instanceof TextView) {
            ((TextView) sub).setText(item.secondaryText);
        }
    }

    /**
     * The whole button: background, focusability and focus frame, text style and icon.
     */
    public static void setButtonStyle(View view, ThemeManager.Theme theme, ThemeManager.ButtonItem item, float radius) {
        // The background is set even without an item, so a null item still gets the theme's focus
        // and selected drawables.
        setBgStyle(view, theme, item, radius);
        if (item == null) {
            return;
        }
        view.setFocusable(item.focusable);
        // A FocusConfig tag is created or updated only when the item names a focus frame or a
        // positive zoom.
        if (!TextUtils.isEmpty(item.focus) || item.focus_zoom > 0) {
            setFocusConfig(view, item.focus).zoom(item.focus_zoom);
        }
        TextView name = view instanceof TextView ? (TextView) view : (TextView) view.findViewById(ID_NAME);
        // setTextStyle returns at once when no text view was found.
        setTextStyle(theme, item, name);
        View icon = view.findViewById(tvkit.item.R.id.icon);
        if (icon instanceof ImageView) {
            Drawable d = getStateListDrawable(theme, item.icon_focus, item.icon_select, item.icon);
            ((ImageView) icon).setImageDrawable(d);
            // Without any icon value the icon is hidden, so the text alone is centred.
            icon.setVisibility(d == null ? View.GONE : View.VISIBLE);
            if (icon.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                // The gap is worked out for the focus state at the time of this call.
                setIconGap(item, (ViewGroup.MarginLayoutParams) icon.getLayoutParams(), view.hasFocus());
            }
        }
        // Padding changes only when the item has one.
        setPadding(view, item);
    }

    public static void setBgStyle(View view, ThemeManager.Theme theme, ThemeManager.ButtonItem item, float radius) {
        // A bgColor of 0 adds no normal-state background.
        setBgStyle(view, theme, item, radius, 0);
    }

    /**
     * Focused and selected states take the item's drawables, else the theme's primary ones; the
     * normal state takes the item's bg, else bgColor (none for 0).
     */
    public static void setBgStyle(View view, ThemeManager.Theme theme, ThemeManager.ButtonItem item, float radius, int bgColor) {
        // A null item leaves all three drawables null, so only the theme defaults below apply.
        Drawable focus = item == null ? null : toDrawable(theme, item.bg_focus, radius);
        Drawable select = item == null ? null : toDrawable(theme, item.bg_select, radius);
        Drawable normal = item == null ? null : toDrawable(theme, item.bg, radius);
        if (focus == null) {
            focus = theme.getPrimaryFocusDrawable(radius);
        }
        if (select == null) {
            select = theme.getPrimarySelectedDrawable(radius);
        }
        // For example, an item without bg and a bgColor of 0xff202020 gets a normal state of that
        // colour with the given corner radius.
        if (normal == null && bgColor != 0) {
            normal = roundRect(bgColor, radius);
        }
        // If all three drawables are null, stateList returns null and the view's background is
        // removed.
        view.setBackgroundDrawable(stateList(focus, select, normal));
    }

    /**
     * Only the item's own backgrounds, without theme defaults.
     */
    public static void setBgStylePure(View view, ThemeManager.Theme theme, ThemeManager.ButtonItem item) {
        if (item == null) {
            return;
        }
        // A radius of 0 makes '#' colours plain, unrounded ColorDrawables; when the item has no
        // background values, the background is removed.
        view.setBackgroundDrawable(stateList(toDrawable(theme, item.bg_focus, 0), toDrawable(theme, item.bg_select, 0), toDrawable(theme, item.bg, 0)));
    }

    public static void setBtnIcon(ThemeManager.Theme theme, ThemeManager.ButtonItem item, ImageView view) {
        if (item != null) {
            // With no icon values the image is set to null.
            view.setImageDrawable(getStateListDrawable(theme, item.icon_focus, item.icon_select, item.icon));
        }
    }

    /**
     * The text of a button hidden while unfocused (option text_on_focus "1") leaves no gap.
     */
    public static void setIconGap(ThemeManager.ButtonItem item, ViewGroup.MarginLayoutParams lp, boolean hasFocus) {
        if (item == null || lp == null || item.gap == null) {
            return;
        }
        // The margin drops to 0 only when option text_on_focus is "1" and the button is unfocused;
        // otherwise it is the item's gap converted from dp.
        boolean textHidden = "1".equals(item.getOption("text_on_focus")) && !hasFocus;
        lp.rightMargin = textHidden ? 0 : SysUtils.dp2px(item.gap);
    }

    public static Drawable getStateListDrawable(ThemeManager.Theme theme, String focus, String select, String normal) {
        return stateList(toDrawable(theme, focus, 0), toDrawable(theme, select, 0), toDrawable(theme, normal, 0));
    }

    /**
     * Images named prefix_focus, prefix_select and prefix; def when the theme has none of them.
     */
    public static Drawable getStateListDrawable(ThemeManager.Theme theme, String prefix, Drawable def) {
        // For example, prefix "play" looks up "play_focus", "play_select" and "play".
        Drawable d = getStateListDrawable(theme, prefix + "_focus", prefix + "_select", prefix);
        return d != null ? d : def;
    }

    public static ColorStateList parseColors(String normal, String select, String focus) {
        // Returning null tells callers such as setTextStyle to keep the current colours.
        if (normal == null && select == null && focus == null) {
            return null;
        }
        // A missing normal colour becomes opaque white, and missing select or focus colours fall
        // back to the normal one; with normal and focus given, a selected view shows the normal
        // colour.
        int n = normal == null ? 0xffffffff : ThemeManager.parseColor(normal);
        int s = select == null ? n : ThemeManager.parseColor(select);
        int f = focus == null ? n : ThemeManager.parseColor(focus);
        // The order of focused, selected, then the empty set matters because the first matching
        // set wins, and the empty set matches every state.
        return new ColorStateList(new int[][]{STATE_FOCUSED, STATE_SELECTED, new int[0]}, new int[]{f, s, n});
    }

    /**
     * Gravity names joined by '|', as in layout XML: "left|center_vertical".
     */
    public static int parseGravity(String gravity) {
        int g = Gravity.NO_GRAVITY;
        if (TextUtils.isEmpty(gravity)) {
            return g;
        }
        // Names are trimmed and unknown names are skipped, so "left | center_vertical" gives
        // LEFT|CENTER_VERTICAL.
        for (String s : gravity.split("\\|")) {
            switch (s.trim()) {
                case "left": g |= Gravity.LEFT; break;
                case "right": g |= Gravity.RIGHT; break;
                case "top": g |= Gravity.TOP; break;
                case "bottom": g |= Gravity.BOTTOM; break;
                case "start": g |= Gravity.START; break;
                case "end": g |= Gravity.END; break;
                case "center": g |= Gravity.CENTER; break;
                case "center_vertical": g |= Gravity.CENTER_VERTICAL; break;
                case "center_horizontal": g |= Gravity.CENTER_HORIZONTAL; break;
                case "fill": g |= Gravity.FILL; break;
                default: break;
            }
        }
        return g;
    }

    public static void layoutGravity(ThemeManager.ButtonItem item, View view) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (item == null || lp == null || TextUtils.isEmpty(item.layout_gravity)) {
            return;
        }
        int g = parseGravity(item.layout_gravity);
        // Frame and linear params take the gravity as it is; relative params need it turned into
        // rules.
        if (lp instanceof FrameLayout.LayoutParams) {
            ((FrameLayout.LayoutParams) lp).gravity = g;
        } else if (lp instanceof LinearLayout.LayoutParams) {
            ((LinearLayout.LayoutParams) lp).gravity = g;
        } else if (lp instanceof RelativeLayout.LayoutParams) {
            RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) lp;
            // Each axis is masked out on its own: "center" becomes CENTER_HORIZONTAL plus
            // CENTER_VERTICAL, while "fill" matches none of the checks and adds no rule.
            int h = g & Gravity.HORIZONTAL_GRAVITY_MASK;
            int v = g & Gravity.VERTICAL_GRAVITY_MASK;
            // Rules are only added; rules already on the params stay.
            if (h == Gravity.RIGHT) rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            if (h == Gravity.LEFT) rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            if (h == Gravity.CENTER_HORIZONTAL) rlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
            if (v == Gravity.BOTTOM) rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            if (v == Gravity.TOP) rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            if (v == Gravity.CENTER_VERTICAL) rlp.addRule(RelativeLayout.CENTER_VERTICAL);
        }
        // The params are set again so the view lays out with the new gravity.
        view.setLayoutParams(lp);
    }

    /**
     * bounds gives position (left, top) and size in dp; otherwise margin gives the margins.
     */
    public static void setLayoutBounds(ThemeManager.ButtonItem item, View view) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (item == null || lp == null) {
            return;
        }
        // bounds wins over margin. Bounds (10, 20, 110, 70) give a 100 by 50 dp view with left
        // margin 10 dp, top margin 20 dp, and right and bottom margins 0.
        if (item.bounds != null) {
            lp.width = SysUtils.dp2px(item.bounds.width());
            lp.height = SysUtils.dp2px(item.bounds.height());
            if (lp instanceof ViewGroup.MarginLayoutParams) {
                setMargin((ViewGroup.MarginLayoutParams) lp, item.bounds.left, item.bounds.top, 0, 0);
            }
        } else if (item.margin != null && lp instanceof ViewGroup.MarginLayoutParams) {
            setMargin((ViewGroup.MarginLayoutParams) lp, item.margin);
        }
        view.setLayoutParams(lp);
        // layoutGravity reads the params back from the view, so they must be set first.
        layoutGravity(item, view);
    }

    public static void setMargin(ViewGroup.MarginLayoutParams lp, Rect marginDp) {
        if (lp != null && marginDp != null) {
            setMargin(lp, marginDp.left, marginDp.top, marginDp.right, marginDp.bottom);
        }
    }

    public static void setMargin(ViewGroup.MarginLayoutParams lp, int left, int top, int right, int bottom) {
        lp.setMargins(SysUtils.dp2px(left), SysUtils.dp2px(top), SysUtils.dp2px(right), SysUtils.dp2px(bottom));
    }

    public static void setPadding(View view, ThemeManager.ButtonItem item) {
        if (item != null) {
            setPadding(view, item.padding);
        }
    }

    public static void setPadding(View view, Rect paddingDp) {
        // A null rect leaves the current padding unchanged.
        if (paddingDp != null) {
            view.setPadding(SysUtils.dp2px(paddingDp.left), SysUtils.dp2px(paddingDp.top),
                    SysUtils.dp2px(paddingDp.right), SysUtils.dp2px(paddingDp.bottom));
        }
    }

    /**
     * The view's focus settings (created on first use) with the theme focus frame fMapId.
     */
    public static FocusConfig setFocusConfig(View view, String fMapId) {
        // The config lives in the view tag under R.id.tag_focus_type, so later calls change only
        // fMapId and keep its other settings, such as zoom.
        FocusConfig config = (FocusConfig) view.getTag(R.id.tag_focus_type);
        if (config == null) {
            config = new FocusConfig(fMapId);
            view.setTag(R.id.tag_focus_type, config);
        } else {
            config.fMapId = fMapId;
        }
        return config;
    }

    /**
     * The theme button styleId applied to a cell: text style on a text target, background on the
     * host.
     */
    public static void applyStyle(ThemeManager.Theme theme, String styleId, View target, View host) {
        // The style is looked up through ThemeManager.getButton, not the theme argument; an
        // unknown id changes nothing.
        ThemeManager.ButtonItem item = ThemeManager.getButton(styleId);
        if (item == null) {
            return;
        }
        if (target instanceof TextView) {
            setTextStyle(theme, item, (TextView) target);
            setText((TextView) target, item);
        }
        // Padding goes on the target, while the background goes on the host.
        setPadding(target, item);
        // The host's background changes only if the item has some background value, and then
        // without theme defaults.
        if (host != null && (item.bg != null || item.bg_focus != null || item.bg_select != null)) {
            setBgStylePure(host, theme, item);
        }
    }

    public static void setImageWithMargin(ThemeManager.Theme theme, ImageView view, ImageFetcher fetcher, String key) {
        // The key's image entry may be null, and the overload then hides the view.
        setImageWithMargin(theme, view, fetcher, theme.getImgFile(key));
    }

    /**
     * The item's image with its margin (dp) and gravity; the view is hidden without an item.
     */
    public static void setImageWithMargin(ThemeManager.Theme theme, ImageView view, ImageFetcher fetcher, ThemeManager.ImageItem item) {
        if (item == null) {
            view.setVisibility(View.GONE);
            return;
        }
        view.setVisibility(View.VISIBLE);
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp instanceof ViewGroup.MarginLayoutParams && item.margin != null) {
            setMargin((ViewGroup.MarginLayoutParams) lp, item.margin);
        }
        // Gravity is applied only to FrameLayout params, and a gravity of 0 leaves the current
        // one.
        if (lp instanceof FrameLayout.LayoutParams && item.gravity != 0) {
            ((FrameLayout.LayoutParams) lp).gravity = item.gravity;
        }
        if (lp != null) {
            view.setLayoutParams(lp);
        }
        theme.loadImage(view, item, fetcher);
    }

    /**
     * The theme image key into the view; an animated image starts once shown.
     */
    public static void loadAnimationImage(ThemeManager.Theme theme, ImageFetcher fetcher, ImageView view, String key) {
        ThemeManager.ImageItem item = theme.getImgFile(key);
        if (item == null) {
            // With no image entry, the key is loaded right away as an image or gradient; otherwise
            // the fetcher loads it.
            view.setImageDrawable(theme.syncGetImgOrGradient(key));
        } else {
            theme.loadImage(view, item, fetcher);
        }
        // Only a drawable that is Animatable and already on the view at this point is started.
        Drawable d = view.getDrawable();
        if (d instanceof Animatable) {
            ((Animatable) d).start();
        }
    }

    public static void setVideoProgress(ProgressBar progressBar, ThemeManager.Theme theme) {
        Drawable d = ThemeManager.toProgressDrawable(theme, "vod.details.progress", ThemeManager.toProgressDrawable(theme.detailsProgressDrawable));
        // A null result leaves the bar's current progress drawable in place.
        if (d != null) {
            progressBar.setProgressDrawable(d);
        }
    }

    /**
     * Bitmap density that draws an image made for a screen targetWidth pixels wide at the same
     * relative size here; the screen's own density for no target.
     */
    public static int getBitmapDensity(int targetWidth) {
        DisplayMetrics dm = StbApp.sApp.getResources().getDisplayMetrics();
        // Integer maths with the product taken first: densityDpi 320, width 1920 px and
        // targetWidth 1280 give 320 × 1280 / 1920 = 213.
        return targetWidth > 0 ? dm.densityDpi * targetWidth / dm.widthPixels : dm.densityDpi;
    }

    static Drawable toDrawable(ThemeManager.Theme theme, String key, float radius) {
        // Null or empty gives null, so callers can fall back to a default.
        if (TextUtils.isEmpty(key)) {
            return null;
        }
        if (key.startsWith("#")) {
            return roundRect(ThemeManager.parseColor(key), radius);
        }
        return theme.syncGetImgOrGradient(key);
    }

    static Drawable roundRect(int color, float radius) {
        // At a radius of 0 or less a plain ColorDrawable is enough; a GradientDrawable is made
        // only for rounded corners.
        if (radius <= 0) {
            return new ColorDrawable(color);
        }
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(radius);
        return d;
    }

    static Drawable stateList(Drawable focus, Drawable select, Drawable normal) {
        // null instead of an empty StateListDrawable lets callers clear a background or image.
        if (focus == null && select == null && normal == null) {
            return null;
        }
        StateListDrawable d = new StateListDrawable();
        if (focus != null) {
            d.addState(STATE_FOCUSED, focus);
        }
        if (select != null) {
            d.addState(STATE_SELECTED, select);
        }
        if (normal != null) {
            // The empty state set matches any state, so it goes last to stay the fallback.
            d.addState(new int[0], normal);
        }
        return d;
    }
}
