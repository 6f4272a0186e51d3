/*
 * A fluent builder that creates Android views, or wraps views that already exist, and sets their
 * layout, style, text, images and click actions through chained calls that each return a builder.
 * Sizes, margins, paddings and text sizes given as numbers pass through SysUtils.dp2px before they
 * reach the view. Calls such as add, addText and addImage create child builders. Each child keeps
 * a link to the builder that made it and shares that builder's AtomicInteger id counter, so ids
 * keep rising across the whole tree. parent, root and rootView walk back up that chain, and find
 * wraps views that already sit in the hierarchy in a new builder.
 */
package com.melsadex.join.homed.stb.util;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.melsadex.android.reflect.SysUtils;

import com.melsadex.join.homed.stb.StringConfig;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.homed.stbportal.ThemeWidgetBuilder;

import ipanel.join.widget.RelativeLayout;

import java.lang.reflect.Method;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

public class LayoutBuilder {
    static final String TAG = LayoutBuilder.class.getSimpleName();

    /**
     * Context used to create views, resolve the theme and run click intents; builders created by
     * this one reuse it.
     */
    protected final Context mContext;
    /**
     * Theme resolved from the context once, at construction; it supplies text sizes, images and
     * button styles by id.
     */
    public ThemeManager.Theme theme;
    /**
     * The view every setter acts on; add and the addText and addImage methods cast it to
     * ViewGroup, so it must be a ViewGroup before children are added to it.
     */
    protected View mView;
    /**
     * ViewGroup the view is added to by attach, and the source of default layout params in layout;
     * it is null for builders made by find or with no parent.
     */
    private final ViewGroup mParent;
    /**
     * Builder that created or found this one; null marks the root, and id relies on that to decide
     * whether to reset the counter.
     */
    protected LayoutBuilder parent;
    /**
     * Set once the view has been added to mParent; attach checks it so the view is never added
     * twice, and dupParentState refuses to run after it.
     */
    protected boolean attached = false;

    /**
     * initChild replaces this with the creator's instance, so one counter serves the whole tree.
     * Builders made by find keep their own counter, which starts at zero.
     */
    protected AtomicInteger idGenerator = new AtomicInteger();

    /**
     * Wraps an existing view. With attach set and a non-null parent, the view is added at once; a
     * view that already has a parent makes addView throw IllegalStateException.
     */
    public LayoutBuilder(Context context, ViewGroup parent, View me, boolean attach) {
        mContext = context;
        mParent = parent;
        theme = ThemeManager.forContext(context);

        mView = me;
        if (parent != null && attach) {
            parent.addView(me);
            attached = true;
        }
    }

    /**
     * Creates the view by reflection. The (Context, AttributeSet) constructor used by XML
     * inflation is tried first, then (Context). If both fail, the first error is logged and a
     * plain View is used, so the builder always has a view.
     */
    public LayoutBuilder(Context context, ViewGroup parent, Class<? extends View> viewCls, boolean attach) {
        mContext = context;
        mParent = parent;
        theme = ThemeManager.forContext(context);

        try {
            mView = viewCls.getConstructor(Context.class, AttributeSet.class).newInstance(context, null);
        } catch (Exception e) {
            try {
                mView = viewCls.getConstructor(Context.class).newInstance(context);
            } catch (Exception e1) {
                Log.w(TAG, "failed to init " + viewCls, e);
                mView = new View(context);
            }
        }
        if (mParent != null && attach) {
            mParent.addView(mView);
            attached = true;
        }
    }

    /**
     * Maps the short aliases linear, frame, relative, text and image to class names; any other
     * name, and null, is returned unchanged for Class.forName. For example "text" becomes
     * android.widget.TextView, while "com.x.MyView" passes through.
     */
    public static String mapName(String name) {
        if (name != null) {
            switch (name) {
                case "linear":
                    return LinearLayout.class.getName();
                case "frame":
                    return FrameLayout.class.getName();
                case "relative":
                    return RelativeLayout.class.getName();
                case "text":
                    return TextView.class.getName();
                case "image":
                    return ImageView.class.getName();
            }
        }
        return name;
    }

    public LayoutBuilder(Context context, String clsName) throws ClassNotFoundException {
        this(context, null, clsName);
    }

    /**
     * The unchecked cast is not checked at run time; a name that Class.forName cannot resolve
     * throws ClassNotFoundException out of this constructor.
     */
    public LayoutBuilder(Context context, ViewGroup parent, String clsName) throws ClassNotFoundException {
        this(context, parent, (Class<? extends View>) Class.forName(mapName(clsName)), false);
    }

    public LayoutBuilder(Context context, Class<? extends View> viewCls) {
        this(context, null, viewCls, false);
    }

    public LayoutBuilder(Context context, View me) {
        this(context, null, me, false);
    }

    /**
     * Deferred attach for builders created with attach false. It has no effect without a parent or
     * when the view is already attached, so calling it twice is harmless.
     */
    public LayoutBuilder attach() {
        if (mParent != null && !attached) {
            mParent.addView(mView);
            attached = true;
        }
        return this;
    }

    /**
     * Builder whose view is a TextView. A class that falls back to a plain View in the reflective
     * constructor makes the cast in these constructors throw ClassCastException.
     */
    public static class TextBuilder extends LayoutBuilder {
        protected TextView textView;

        public TextBuilder(Context context, Class<? extends TextView> viewCls) {
            super(context, viewCls);
            textView = (TextView) mView;
        }

        public TextBuilder(Context context, ViewGroup parent, Class<? extends TextView> viewCls, boolean attach) {
            super(context, parent, viewCls, attach);
            textView = (TextView) mView;
        }

        public TextBuilder(Context context, TextView textView) {
            super(context, textView);
            this.textView = textView;
        }

        /**
         * Evaluates func as a URI through LocalIntentUtils.evalFunc, passing this builder along.
         * The result must be a CharSequence or null, or the cast throws ClassCastException.
         */
        public TextBuilder textFunc(String func) {
            return text((CharSequence) LocalIntentUtils.evalFunc(mContext, Uri.parse(func), this));
        }

        public TextBuilder html(String html) {
            StringConfig.setHtmlText(textView, html);
            return this;
        }

        public TextBuilder text(CharSequence text) {
            textView.setText(text);
            return this;
        }

        /**
         * Looks up a theme text size by id and applies it in dip; a null size from the theme fails
         * with NullPointerException on unboxing.
         */
        public TextBuilder size(String id) {
            Integer sz = theme.getTextSize(id);
            return size(sz.intValue());
        }

        public TextBuilder size(float size) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
            return this;
        }

        public TextBuilder color(int color) {
            textView.setTextColor(color);
            return this;
        }

        public TextBuilder color(String color) {
            textView.setTextColor(ThemeManager.parseColor(color));
            return this;
        }

        public TextBuilder color(String normal, String select, String focus) {
            return color(ThemeWidgetBuilder.parseColors(normal, select, focus));
        }

        public TextBuilder color(ColorStateList color) {
            textView.setTextColor(color);
            return this;
        }

        public TextBuilder typeface(Typeface typeface, int style) {
            textView.setTypeface(typeface, style);
            return this;
        }

        public TextBuilder inputType(int inputType) {
            textView.setInputType(inputType);
            return this;
        }

        /**
         * The name is upper-cased before TruncateAt.valueOf, so "end" gives END and "marquee"
         * gives MARQUEE; an unknown name throws IllegalArgumentException. A repeat limit of -1
         * makes a marquee repeat without end.
         */
        public TextBuilder ellipse(String ellipse, int marqueeRepeatLimit) {
            return ellipse(TextUtils.TruncateAt.valueOf(ellipse.toUpperCase(Locale.ROOT)), marqueeRepeatLimit);
        }

        public TextBuilder ellipse(TextUtils.TruncateAt ellipse, int marqueeRepeatLimit) {
            textView.setEllipsize(ellipse);
            textView.setMarqueeRepeatLimit(marqueeRepeatLimit);
            return this;
        }

        public TextBuilder lines(int lines) {
            textView.setLines(lines);
            return this;
        }

        public TextBuilder maxLines(int maxLines) {
            textView.setMaxLines(maxLines);
            return this;
        }

        /**
         * Only the extra spacing goes through dp2px; the multiplier is a plain factor, so
         * lineSpace(4, 1.2f) adds the scaled 4 and then multiplies line height by 1.2.
         */
        public TextBuilder lineSpace(float extra, float mult) {
            textView.setLineSpacing(SysUtils.dp2px(extra), mult);
            return this;
        }

        public TextBuilder singleLine(boolean singleLine) {
            textView.setSingleLine(singleLine);
            return this;
        }

        public TextBuilder imeOptions(int options) {
            textView.setImeOptions(options);
            return this;
        }

        public TextBuilder fontPadding(boolean include) {
            textView.setIncludeFontPadding(include);
            return this;
        }

        public TextBuilder hint(CharSequence hint) {
            textView.setHint(hint);
            return this;
        }

        public TextBuilder hintColor(int color) {
            textView.setHintTextColor(color);
            return this;
        }

        public TextBuilder hintColor(String color) {
            return hintColor(ThemeManager.parseColor(color));
        }

        public TextBuilder hintColor(String normal, String select, String focus) {
            return hintColor(ThemeWidgetBuilder.parseColors(normal, select, focus));
        }

        public TextBuilder hintColor(ColorStateList color) {
            textView.setHintTextColor(color);
            return this;
        }

        public TextBuilder maxEms(int maxEms) {
            textView.setMaxEms(maxEms);
            return this;
        }

        /**
         * Overrides the base version, which already handles TextView, with the same scaled value
         * applied directly to textView.
         */
        @Override
        public TextBuilder maxWidth(int maxWidth) {
            textView.setMaxWidth(SysUtils.dp2px(maxWidth));
            return this;
        }

        @Override
        public TextBuilder maxHeight(int maxHeight) {
            textView.setMaxHeight(SysUtils.dp2px(maxHeight));
            return this;
        }
    }

    /**
     * Builder whose view is an ImageView; as with TextBuilder, the casts throw if reflection
     * produced a different view type.
     */
    public static class ImageBuilder extends LayoutBuilder {
        protected ImageView imageView;

        public ImageBuilder(Context context, Class<? extends View> viewCls) {
            super(context, viewCls);
            imageView = (ImageView) mView;
        }

        public ImageBuilder(Context context, ViewGroup parent, Class<? extends View> viewCls, boolean attach) {
            super(context, parent, viewCls, attach);
            imageView = (ImageView) mView;
        }

        public ImageBuilder(Context context, ImageView imageView) {
            super(context, imageView);
            this.imageView = imageView;
        }

        /**
         * Resolves an image or gradient from the theme by id and logs it with its intrinsic size.
         * A null result is still passed on and clears the image.
         */
        public ImageBuilder imgId(String id) {
            Drawable drawable = theme.syncGetImgOrGradient(id);
            Log.d(TAG, "imgId " + id + ", drawable = " + drawable);
            if (drawable != null) {
                Log.d(TAG, "drawable size = "
                        + drawable.getIntrinsicWidth() + " x " + drawable.getIntrinsicHeight());
            }
            return drawable(drawable);
        }

        public ImageBuilder drawable(Drawable drawable) {
            imageView.setImageDrawable(drawable);
            return this;
        }

        /**
         * Accepts lower-case names, so "center_crop" becomes CENTER_CROP; an unknown name throws
         * IllegalArgumentException.
         */
        public ImageBuilder scaleType(String type) {
            return scaleType(ImageView.ScaleType.valueOf(type.toUpperCase(Locale.ROOT)));
        }

        public ImageBuilder scaleType(ImageView.ScaleType scaleType) {
            imageView.setScaleType(scaleType);
            return this;
        }

        public ImageBuilder adjustBounds(boolean adjust) {
            imageView.setAdjustViewBounds(adjust);
            return this;
        }
    }

    /**
     * Values of zero or below are kept as they are, so MATCH_PARENT (-1) and WRAP_CONTENT (-2)
     * survive. For example, layout(120, -2) scales 120 and leaves -2. Call it before margin,
     * weight, layoutGravity and addRule, which need params to exist.
     */
    public LayoutBuilder layout(int width, int height) {
        if (width > 0) { // ignore -1 and -2
            width = SysUtils.dp2px(width);
        }
        if (height > 0) { // ignore -1 and -2
            height = SysUtils.dp2px(height);
        }
        ViewGroup.LayoutParams lp = mView.getLayoutParams();
        // Only unattached views get here, because ViewGroup.addView already gives an attached
        // child its parent's default params. Asking the parent through reflection yields a
        // matching subclass, so margins, weights and rules can apply later.
        if (lp == null && mParent != null) {
            // more lp, such as RelativeLayout.LayoutParams
            if (sGenDefaultLP == null) {
                try {
                    sGenDefaultLP = HiddenApiReflection.findMethod(ViewGroup.class, "generateDefaultLayoutParams", new Class[0]);
                } catch (NoSuchMethodException e) {
                    Log.w(TAG, e);
                }
            }
            if (sGenDefaultLP != null) {
                try {
                    lp = (ViewGroup.LayoutParams) sGenDefaultLP.invoke(mParent);
                    mView.setLayoutParams(lp);
                } catch (Exception e) {
                    Log.w(TAG, e);
                }
            }
        }
        // Fallback when there is no parent or reflection failed. A plain ViewGroup.LayoutParams is
        // not MarginLayoutParams, so margin, weight and layoutGravity then do nothing.
        if (lp == null) {
            lp = new ViewGroup.LayoutParams(width, height);
            mView.setLayoutParams(lp);
        } else {
            lp.width = width;
            lp.height = height;
        }

        return this;
    }

    public LayoutBuilder margin(int margin) {
        return margin(margin, margin, margin, margin);
    }

    /**
     * Rect fields map by name, so rect.top becomes the top margin despite the left, right, top,
     * bottom order of the four-argument version.
     */
    public LayoutBuilder margin(Rect rect) {
        return margin(rect.left, rect.right, rect.top, rect.bottom);
    }

    /**
     * The order here is left, right, top, bottom, unlike padding, which takes left, top, right,
     * bottom.
     */
    public LayoutBuilder margin(int left, int right, int top, int bottom) {
        return margin(Integer.valueOf(left), Integer.valueOf(right), Integer.valueOf(top), Integer.valueOf(bottom));
    }

    /**
     * A null side leaves that margin unchanged. Nothing is set when the params are missing or are
     * not MarginLayoutParams.
     */
    public LayoutBuilder margin(Integer left, Integer right, Integer top, Integer bottom) {
        ViewGroup.LayoutParams lp = mView.getLayoutParams();
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
            if (left != null) {
                mlp.leftMargin = SysUtils.dp2px(left);
            }
            if (right != null) {
                mlp.rightMargin = SysUtils.dp2px(right);
            }
            if (top != null) {
                mlp.topMargin = SysUtils.dp2px(top);
            }
            if (bottom != null) {
                mlp.bottomMargin = SysUtils.dp2px(bottom);
            }
        }
        return this;
    }

    /**
     * Only params of type LinearLayout.LayoutParams carry a weight, so this acts only after layout
     * when the parent is a LinearLayout.
     */
    public LayoutBuilder weight(float weight) {
        ViewGroup.LayoutParams lp = mView.getLayoutParams();
        if (lp instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) lp;
            llp.weight = weight;
        }
        return this;
    }

    public LayoutBuilder layoutGravity(String gravity) {
        return layoutGravity(ThemeWidgetBuilder.parseGravity(gravity));
    }

    /**
     * Only Frame and Linear params hold a gravity; for any other params, including none, the call
     * does nothing.
     */
    public LayoutBuilder layoutGravity(int gravity) {
        ViewGroup.LayoutParams lp = mView.getLayoutParams();
        if (lp instanceof FrameLayout.LayoutParams) {
            ((FrameLayout.LayoutParams) lp).gravity = gravity;
        } else if (lp instanceof LinearLayout.LayoutParams) {
            ((LinearLayout.LayoutParams) lp).gravity = gravity;
        }
        return this;
    }

    public LayoutBuilder clip(boolean clipChildren, boolean clipToPadding) {
        if (mView instanceof ViewGroup) {
            ((ViewGroup) mView).setClipChildren(clipChildren);
            ((ViewGroup) mView).setClipToPadding(clipToPadding);
        }
        return this;
    }

    /**
     * The view's state must be duplicated before it joins a parent, so the check throws once
     * attached is set. Create the builder with attach false, call this, then call attach.
     */
    public LayoutBuilder dupParentState(boolean dup) {
        if (attached) {
            throw new IllegalStateException("Framework limitation, setDuplicateParentStateEnabled should be set before attach to parent");
        }
        mView.setDuplicateParentStateEnabled(dup);
        return this;
    }

    public LayoutBuilder gravity(String gravity) {
        return gravity(ThemeWidgetBuilder.parseGravity(gravity));
    }

    /**
     * Sets the gravity of the view's own content, as opposed to layoutGravity; views that are
     * neither LinearLayout nor TextView ignore it.
     */
    public LayoutBuilder gravity(int gravity) {
        if (mView instanceof LinearLayout) {
            ((LinearLayout) mView).setGravity(gravity);
        } else if (mView instanceof TextView) {
            ((TextView) mView).setGravity(gravity);
        }
        return this;
    }

    public LayoutBuilder orientation(int orientation) {
        if (mView instanceof LinearLayout) {
            ((LinearLayout) mView).setOrientation(orientation);
        }
        return this;
    }

    /**
     * Reflective handle to ViewGroup.generateDefaultLayoutParams, shared by all builders.
     */
    static Method sGenDefaultLP;

    /**
     * The intent string is parsed on every click. An empty or null string makes the listener do
     * nothing, and failures while running the intent are logged rather than thrown into the click
     * handler.
     */
    public LayoutBuilder click(String intent) {
        return click(v -> {
            if (!TextUtils.isEmpty(intent)) {
                try {
                    LocalIntentUtils.runIntentUri(mContext, Uri.parse(intent), mContext);
                } catch (Exception e) {
                    Log.w(TAG, e);
                }
            }
        });
    }

    public LayoutBuilder click(View.OnClickListener listener) {
        mView.setOnClickListener(listener);
        return this;
    }

    public LayoutBuilder focus(View.OnFocusChangeListener listener) {
        mView.setOnFocusChangeListener(listener);
        return this;
    }

    public LayoutBuilder bgId(String id) {
        return bg(theme.syncGetImgOrGradient(id));
    }

    public LayoutBuilder bgColor(String color) {
        return bg(ThemeManager.parseColor(color));
    }

    public LayoutBuilder bg(int color) {
        return bg(new ColorDrawable(color));
    }

    public LayoutBuilder bg(Drawable drawable) {
        mView.setBackgroundDrawable(drawable);
        return this;
    }

    public LayoutBuilder alpha(float alpha) {
        mView.setAlpha(alpha);
        return this;
    }

    public LayoutBuilder visibility(int visibility) {
        mView.setVisibility(visibility);
        return this;
    }

    public LayoutBuilder focusable(boolean focusable) {
        mView.setFocusable(focusable);
        return this;
    }

    public LayoutBuilder descendantFocusability(int focusability) {
        if (mView instanceof ViewGroup) {
            ((ViewGroup) mView).setDescendantFocusability(focusability);
        }
        return this;
    }

    public LayoutBuilder touchFocusable(boolean focusable) {
        mView.setFocusableInTouchMode(focusable);
        return this;
    }

    public LayoutBuilder tag(Object tag) {
        mView.setTag(tag);
        return this;
    }

    public LayoutBuilder tag(int id, Object tag) {
        mView.setTag(id, tag);
        return this;
    }

    /**
     * The width passes through dp2px before it becomes the view's minimum; minHeight below does
     * the same.
     */
    public LayoutBuilder minWidth(int w) {
        w = SysUtils.dp2px(w);
        mView.setMinimumWidth(w);
        return this;
    }

    public LayoutBuilder minHeight(int h) {
        h = SysUtils.dp2px(h);
        mView.setMinimumHeight(h);
        return this;
    }

    /**
     * Only ImageView and TextView have a maximum width; other views ignore it.
     */
    public LayoutBuilder maxWidth(int w) {
        w = SysUtils.dp2px(w);
        if (mView instanceof ImageView) {
            ((ImageView) mView).setMaxWidth(w);
        } else if (mView instanceof TextView) {
            ((TextView) mView).setMaxWidth(w);
        }
        return this;
    }

    public LayoutBuilder maxHeight(int h) {
        h = SysUtils.dp2px(h);
        if (mView instanceof ImageView) {
            ((ImageView) mView).setMaxHeight(h);
        } else if (mView instanceof TextView) {
            ((TextView) mView).setMaxHeight(h);
        }
        return this;
    }

    /**
     * Passes -1 as the anchor, the value RelativeLayout uses for true, so this suits rules such as
     * CENTER_IN_PARENT that take no anchor view.
     */
    public LayoutBuilder addRule(int verb) {
        return addRule(verb, -1);
    }

    /**
     * Missing params throw, while params that are not RelativeLayout params are ignored. Anchor
     * rules need the anchor's id, for example one given by initChild.
     */
    public LayoutBuilder addRule(int verb, int anchor) {
        ViewGroup.LayoutParams lp = mView.getLayoutParams();
        if (lp == null) {
            throw new IllegalStateException("Please call layout before addRule");
        }
        if (lp instanceof android.widget.RelativeLayout.LayoutParams) {
            android.widget.RelativeLayout.LayoutParams mlp = (android.widget.RelativeLayout.LayoutParams) lp;
            mlp.addRule(verb, anchor);
        }
        return this;
    }

    public LayoutBuilder removeRule(int verb) {
        ViewGroup.LayoutParams lp = mView.getLayoutParams();
        if (lp instanceof android.widget.RelativeLayout.LayoutParams) {
            android.widget.RelativeLayout.LayoutParams mlp = (android.widget.RelativeLayout.LayoutParams) lp;
            mlp.removeRule(verb);
        }
        return this;
    }

    /**
     * Only a root builder resets the shared counter. For example, root.id(100) makes the next
     * child 101 and that child's first child 102; calling id on a child does not move the counter.
     */
    public LayoutBuilder id(int id) {
        if (parent == null) {
            idGenerator.set(id);
        }
        mView.setId(id);
        return this;
    }

    public LayoutBuilder padding(int padding) {
        return padding(padding, padding, padding, padding);
    }

    /**
     * The order is left, top, right, bottom, with each side passed through dp2px.
     */
    public LayoutBuilder padding(int left, int top, int right, int bottom) {
        mView.setPadding(SysUtils.dp2px(left), SysUtils.dp2px(top),
                SysUtils.dp2px(right), SysUtils.dp2px(bottom));
        return this;
    }

    public LayoutBuilder add(Class<? extends View> viewCls) {
        return add(viewCls, true);
    }

    /**
     * Builds a theme button and attaches it before styling and labelling it from the button item
     * looked up by id. A click intent is wired only for a non-null item that is focusable and has
     * a non-empty intent.
     */
    public LayoutBuilder addBtn(String btnId) {
        View view = ThemeWidgetBuilder.buildButton(mContext, theme, theme.textDp24);
        LayoutBuilder lb = add(view, true);
        ThemeManager.ButtonItem item = ThemeManager.getButton(btnId);
        ThemeWidgetBuilder.setButtonStyle(view, theme, item, 0);
        ThemeWidgetBuilder.setButtonText(view, item);
        if (item != null && item.focusable && !TextUtils.isEmpty(item.intent)) {
            lb.click(item.intent);
        }
        return lb;
    }

    public LayoutBuilder add(String clsName) {
        return add(clsName, true);
    }

    /**
     * Any failure, such as an unknown name, is logged and replaced by a plain View child, so this
     * overload never throws for a bad name.
     */
    public LayoutBuilder add(String clsName, boolean attach) {
        try {
            return add((Class<? extends View>) Class.forName(mapName(clsName)), attach);
        } catch (Exception e) {
            Log.w(TAG, e);
            return add(View.class, attach);
        }
    }

    public LayoutBuilder add(Class<? extends View> viewCls, boolean attach) {
        // The cast fails with ClassCastException when this builder's view is not a ViewGroup.
        LayoutBuilder layoutBuilder = new LayoutBuilder(mContext, (ViewGroup) mView, viewCls, attach);
        initChild(layoutBuilder);
        return layoutBuilder;
    }

    public LayoutBuilder add(View view, boolean attach) {
        LayoutBuilder layoutBuilder = new LayoutBuilder(mContext, (ViewGroup) mView, view, attach);
        initChild(layoutBuilder);
        return layoutBuilder;
    }

    /**
     * findViewById also matches the view itself, so find returns a builder for mView when the id
     * is its own. A new wrapper is made on each call, and null means nothing matched.
     */
    public <T extends LayoutBuilder> T find(int id) {
        if (mView != null) {
            View v = mView.findViewById(id);
            return toBuilder(v);
        }
        return null;
    }

    public <T extends LayoutBuilder> T find(String tag) {
        if (mView != null) {
            View v = mView.findViewWithTag(tag);
            return toBuilder(v);
        }
        return null;
    }

    /**
     * Chooses the wrapper type by view class: TextView subclasses such as Button get a TextBuilder
     * and ImageView subclasses an ImageBuilder. The wrapper has no parent ViewGroup, so attach
     * does nothing on it.
     */
    private <T extends LayoutBuilder> T toBuilder(View v) {
        if (v instanceof TextView) {
            TextBuilder lb = new TextBuilder(mContext, (TextView) v);
            lb.parent = this;
            return (T) lb;
        } else if (v instanceof ImageView) {
            ImageBuilder lb = new ImageBuilder(mContext, (ImageView) v);
            lb.parent = this;
            return (T) lb;
        } else if (v != null) {
            LayoutBuilder lb = new LayoutBuilder(mContext, v);
            lb.parent = this;
            return (T) lb;
        }

        return null;
    }

    /**
     * The link and the shared counter are set before id is called, so the child's id call sees a
     * parent and only takes the next counter value instead of resetting it.
     */
    private void initChild(LayoutBuilder layoutBuilder) {
        layoutBuilder.parent = this;
        layoutBuilder.idGenerator = idGenerator;
        layoutBuilder.id(idGenerator.incrementAndGet());
    }

    public ImageBuilder addImage(String clsName) throws ClassNotFoundException {
        return addImage(clsName, true);
    }

    /**
     * The cast is unchecked; a class that is not an ImageView ends up as a plain View and fails
     * the ImageBuilder cast.
     */
    public ImageBuilder addImage(String clsName, boolean attach) throws ClassNotFoundException {
        return addImage((Class<? extends ImageView>) Class.forName(mapName(clsName)), attach);
    }

    public ImageBuilder addImage(Class<? extends ImageView> viewCls) {
        return addImage(viewCls, true);
    }

    public ImageBuilder addImage(Class<? extends ImageView> viewCls, boolean attach) {
        ImageBuilder layoutBuilder = new ImageBuilder(mContext, (ViewGroup) mView, viewCls, attach);
        initChild(layoutBuilder);
        return layoutBuilder;
    }

    public TextBuilder addText(String clsName) throws ClassNotFoundException {
        return addText(clsName, true);
    }

    /**
     * Like addImage, an unresolved name throws ClassNotFoundException here, unlike add(String,
     * boolean).
     */
    public TextBuilder addText(String clsName, boolean attach) throws ClassNotFoundException {
        return addText((Class<? extends TextView>) Class.forName(mapName(clsName)), attach);
    }

    public TextBuilder addText(Class<? extends TextView> viewCls) {
        return addText(viewCls, true);
    }

    public TextBuilder addText(Class<? extends TextView> viewCls, boolean attach) {
        TextBuilder layoutBuilder = new TextBuilder(mContext, (ViewGroup) mView, viewCls, attach);
        initChild(layoutBuilder);
        return layoutBuilder;
    }

    /**
     * Returns this at the root, so chained parent calls stop there instead of returning null.
     */
    public LayoutBuilder parent() {
        if (parent != null) {
            return parent;
        }
        return this;
    }

    /**
     * Recursion follows parent links to the builder whose parent is null; the depth equals the
     * nesting depth.
     */
    public LayoutBuilder root() {
        if (parent != null) {
            return parent.root();
        }
        return this;
    }

    /**
     * The unchecked cast means a wrong target type throws ClassCastException at the caller's
     * assignment, not here.
     */
    public <T> T rootView() {
        return (T) root().getView();
    }

    public <T> T getView() {
        return (T) mView;
    }
}
