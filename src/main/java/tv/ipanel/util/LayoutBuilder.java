/*
 * Builds Android view trees through chained calls, where each builder wraps one view and applies
 * settings to it or to its layout params. The add, addImage and addText methods create child
 * builders whose container is this builder's view. Sizes given in dp become pixels through a
 * density cached statically on the first construction. Every builder in a tree shares the root's
 * id counter, so each added view gets the next sequential id, and parent() and root() walk back up
 * the chain. The view needs layout params of the container's type before margin, weight,
 * layoutGravity or addRule take effect.
 */
package tv.ipanel.util;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melsadex.join.homed.stb.util.HiddenApiReflection;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicInteger;

@SuppressWarnings({"unchecked", "UnusedDeclaration"})
public class LayoutBuilder {
    static final String TAG = LayoutBuilder.class.getSimpleName();
    // Display density read once by init. While it is null, dp2px returns values unchanged.
    private static Float density = null;
    // Cached reflective handle to ViewGroup.generateDefaultLayoutParams, shared by all builders
    // and looked up on the first layout() call that needs it.
    static Method sGenDefaultLP;

    private final ViewGroup mParent;
    private final Context mContext;
    protected View mView;
    // Set once the view is added to mParent, which prevents adding it twice and makes
    // dupParentState fail afterwards.
    protected boolean attached = false;
    // Builder of the containing view, or null for a root builder.
    protected LayoutBuilder parent;
    // Replaced in initChild by the parent's instance, so a whole tree draws ids from one counter.
    protected AtomicInteger idGenerator = new AtomicInteger();

    // Wraps an existing view. It is added only when parent is non-null and attach is true;
    // otherwise attach() can add it later.
    public LayoutBuilder(Context context, ViewGroup parent, View me, boolean attach) {
        mContext = context;
        init(context);
        mParent = parent;
        mView = me;
        if (parent != null && attach) {
            parent.addView(me);
            attached = true;
        }
    }

    public LayoutBuilder(Context context, ViewGroup parent, Class<? extends View> viewCls, boolean attach) {
        mContext = context;
        init(context);
        mParent = parent;
        try {
            // Creates the view through its (Context, AttributeSet) constructor with null
            // attributes. If that constructor is missing or throws, a plain View is used instead.
            mView = viewCls.getConstructor(Context.class, AttributeSet.class).newInstance(context, null);
        } catch (Exception e) {
            Log.w(TAG, e);
            mView = new View(context);
        }
        if (mParent != null && attach) {
            mParent.addView(mView);
            attached = true;
        }
    }

    public LayoutBuilder(Context context, Class<? extends View> viewCls) {
        this(context, null, viewCls, false);
    }

    public LayoutBuilder(Context context, View me) {
        this(context, null, me, false);
    }

    // Adds the view to the parent given at construction unless already added. Does nothing for
    // builders without a parent.
    public LayoutBuilder attach() {
        if (mParent != null && !attached) {
            mParent.addView(mView);
            attached = true;
        }
        return this;
    }

    public LayoutBuilder dupParentState(boolean dup) {
        if (attached)
            throw new IllegalStateException("Framework limitation, setDuplicateParentStateEnabled should be set before" +
                    " attach to parent");
        mView.setDuplicateParentStateEnabled(dup);
        return this;
    }

    // Width and height are in dp. Only positive values are converted, so MATCH_PARENT (-1) and
    // WRAP_CONTENT (-2) pass through unchanged.
    public LayoutBuilder layout(int width, int height) {
        if (width > 0)
            width = dp2px(width);
        if (height > 0)
            height = dp2px(height);
        ViewGroup.LayoutParams lp = mView.getLayoutParams();
        // Asks the parent for its default params so they are the parent's own subclass, e.g.
        // LinearLayout.LayoutParams, which margin and weight need. An attached view already has
        // params from addView, so this branch runs only for unattached children.
        if (lp == null && mParent != null) {
            // 直接new一个可能类型不对
            // First. 尝试ViewGroup.generateDefaultLayoutParams
            if (sGenDefaultLP == null) {
                try {
                    sGenDefaultLP = HiddenApiReflection.findMethod(ViewGroup.class, "generateDefaultLayoutParams");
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
        // Plain ViewGroup.LayoutParams are used when there is no parent or reflection failed.
        // margin, weight, layoutGravity and addRule then have no effect.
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

    // Argument order is left, right, top, bottom, unlike padding. Null sides are left untouched,
    // and nothing changes unless the params are MarginLayoutParams.
    public LayoutBuilder margin(Integer left, Integer right, Integer top, Integer bottom) {
        ViewGroup.LayoutParams lp = mView.getLayoutParams();
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
            if (left != null)
                mlp.leftMargin = dp2px(left);
            if (right != null)
                mlp.rightMargin = dp2px(right);
            if (top != null)
                mlp.topMargin = dp2px(top);
            if (bottom != null)
                mlp.bottomMargin = dp2px(bottom);
        }
        return this;
    }

    // Only FrameLayout or LinearLayout params get the gravity; any other params are left as they
    // are.
    public LayoutBuilder layoutGravity(int gravity) {
        ViewGroup.LayoutParams lp = mView.getLayoutParams();
        if (lp instanceof FrameLayout.LayoutParams) {
            ((FrameLayout.LayoutParams) lp).gravity = gravity;
        } else if (lp instanceof LinearLayout.LayoutParams) {
            ((LinearLayout.LayoutParams) lp).gravity = gravity;
        }
        return this;
    }

    public LayoutBuilder orientation(int orientation) {
        if (mView instanceof LinearLayout)
            ((LinearLayout) mView).setOrientation(orientation);
        return this;
    }

    public LayoutBuilder weight(float weight) {
        ViewGroup.LayoutParams lp = mView.getLayoutParams();
        if (lp instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) lp;
            llp.weight = weight;
        }
        return this;
    }

    public LayoutBuilder click(View.OnClickListener listener) {
        mView.setOnClickListener(listener);
        return this;
    }

    public LayoutBuilder clip(boolean clipChildren, boolean clipToPadding) {
        if (mView instanceof ViewGroup) {
            ((ViewGroup) mView).setClipChildren(clipChildren);
            ((ViewGroup) mView).setClipToPadding(clipToPadding);
        }
        return this;
    }

    // Applies to LinearLayout or TextView views only; others ignore it.
    public LayoutBuilder gravity(int gravity) {
        if (mView instanceof LinearLayout) {
            ((LinearLayout) mView).setGravity(gravity);
        } else if (mView instanceof TextView) {
            ((TextView) mView).setGravity(gravity);
        }
        return this;
    }

    public LayoutBuilder bgRes(int resId) {
        return bg(mView.getResources().getDrawable(resId));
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

    /**
     * Tag other than setTag(key, value)
     * See View.setTag(Object tag)
     */
    public LayoutBuilder tag(Object tag) {
        mView.setTag(tag);
        return this;
    }

    // The minimum is given in dp and converted before being set.
    public LayoutBuilder minWidth(int w) {
        w = dp2px(w);
        mView.setMinimumWidth(w);
        return this;
    }

    public LayoutBuilder minHeight(int h) {
        h = dp2px(h);
        mView.setMinimumHeight(h);
        return this;
    }

    // The value is converted from dp, but it applies only to ImageView or TextView.
    public LayoutBuilder maxWidth(int w) {
        w = dp2px(w);
        if (mView instanceof ImageView) {
            ((ImageView) mView).setMaxWidth(w);
        } else if (mView instanceof TextView) {
            ((TextView) mView).setMaxWidth(w);
        }
        return this;
    }

    public LayoutBuilder maxHeight(int h) {
        h = dp2px(h);
        if (mView instanceof ImageView) {
            ((ImageView) mView).setMaxHeight(h);
        } else if (mView instanceof TextView) {
            ((TextView) mView).setMaxHeight(h);
        }
        return this;
    }

    // Uses anchor -1, which RelativeLayout treats as TRUE for verbs such as ALIGN_PARENT_TOP or
    // CENTER_IN_PARENT.
    public LayoutBuilder addRule(int verb) {
        return addRule(verb, -1);
    }

    public LayoutBuilder addRule(int verb, int anchor) {
        ViewGroup.LayoutParams lp = mView.getLayoutParams();
        if (lp instanceof RelativeLayout.LayoutParams) {
            RelativeLayout.LayoutParams mlp = (RelativeLayout.LayoutParams) lp;
            mlp.addRule(verb, anchor);
        }
        return this;
    }

    public LayoutBuilder removeRule(int verb) {
        ViewGroup.LayoutParams lp = mView.getLayoutParams();
        if (lp instanceof RelativeLayout.LayoutParams) {
            RelativeLayout.LayoutParams mlp = (RelativeLayout.LayoutParams) lp;
            mlp.removeRule(verb);
        }
        return this;
    }

    // On a root builder this also resets the shared counter, so children added afterwards continue
    // from this id. For example, root.id(100) followed by two add calls gives ids 101 and 102.
    // Child builders leave the counter unchanged.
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

    public LayoutBuilder padding(int left, int top, int right, int bottom) {
        mView.setPadding(dp2px(left), dp2px(top), dp2px(right), dp2px(bottom));
        return this;
    }

    // This builder's view must be a ViewGroup or the cast fails. Returns the child builder, not
    // this one.
    public LayoutBuilder add(Class<? extends View> viewCls) {
        LayoutBuilder view = new LayoutBuilder(mContext, (ViewGroup) mView, viewCls, true);
        initChild(view);
        return view;
    }

    public LayoutBuilder add(View view) {
        return add(view, true);
    }

    public LayoutBuilder add(View view, boolean attach) {
        LayoutBuilder lb = new LayoutBuilder(mContext, (ViewGroup) mView, view, attach);
        initChild(lb);
        return lb;
    }

    // parent is set before id(), so the child's id call skips the root-only reset and just assigns
    // the incremented value.
    private void initChild(LayoutBuilder lb) {
        lb.parent = this;
        lb.idGenerator = this.idGenerator;
        lb.id(idGenerator.incrementAndGet());
    }

    public ImageBuilder addImage(Class<? extends ImageView> viewCls) {
        return addImage(viewCls, true);
    }

    public ImageBuilder addImage(Class<? extends ImageView> viewCls, boolean attach) {
        ImageBuilder lb = new ImageBuilder(mContext, (ViewGroup) mView, viewCls, attach);
        initChild(lb);
        return lb;
    }

    public TextBuilder addText(Class<? extends TextView> viewCls) {
        return addText(viewCls, true);
    }

    public TextBuilder addText(Class<? extends TextView> viewCls, boolean attach) {
        TextBuilder lb = new TextBuilder(mContext, (ViewGroup) mView, viewCls, attach);
        initChild(lb);
        return lb;
    }

    // Returns this at the root, so calling parent() past the top stays on the root.
    public LayoutBuilder parent() {
        return parent != null ? parent : this;
    }


    public LayoutBuilder root() {
        return parent != null ? parent.root() : this;
    }

    // Casts to whatever type the caller assigns, so a mismatched type throws ClassCastException at
    // the call site.
    @SuppressWarnings("UnusedDeclaration")
    public <T> T getView() {
        return (T) mView;
    }

    public static void setDensity(float density) {
    }

    // Only the first context's density is kept; later calls change nothing.
    public static void init(Context context) {
        if (density == null)
            density = context.getResources().getDisplayMetrics().density;
    }

    // Rounds half up: at density 1.5, 10 dp gives (int)(15 + 0.5) = 15 and 3 dp gives (int)(4.5 +
    // 0.5) = 5. A value of 1, and any value before init, is returned as is.
    public static int dp2px(int dp) {
        if (density == null || dp == 1) {
            return dp;
        }
        return (int) (dp * density + 0.5f);
    }


    // Adds image setters. The view created from viewCls is cast to ImageView, so viewCls must
    // produce one.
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

        public LayoutBuilder.ImageBuilder drawable(int resId) {
            return drawable(imageView.getResources().getDrawable(resId));
        }

        public LayoutBuilder.ImageBuilder drawable(Drawable drawable) {
            imageView.setImageDrawable(drawable);
            return this;
        }

        public LayoutBuilder.ImageBuilder scaleType(ImageView.ScaleType scaleType) {
            imageView.setScaleType(scaleType);
            return this;
        }

    }

    // Adds text setters. The created view is cast to TextView, and the view class is typed to
    // match.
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


        public TextBuilder text(CharSequence text) {
            textView.setText(text);
            return this;
        }

        /**
         * Size is in dp through COMPLEX_UNIT_DIP, independent of dp2px and its cached density.
         */
        public TextBuilder size(float size) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
            return this;
        }

        public TextBuilder maxEms(int ems) {
            textView.setMaxEms(ems);
            return this;
        }

        public TextBuilder color(int color) {
            textView.setTextColor(color);
            return this;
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
         * The repeat limit only affects MARQUEE truncation.
         */
        public TextBuilder ellipse(TextUtils.TruncateAt ellipse, int marqueeRepeatLimit) {
            textView.setEllipsize(ellipse);
            textView.setMarqueeRepeatLimit(marqueeRepeatLimit);
            return this;
        }

        public TextBuilder lines(int lines) {
            textView.setLines(lines);
            return this;
        }

        public TextBuilder singleLine(boolean singleLine) {
            textView.setSingleLine(singleLine);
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

        public TextBuilder hintColor(ColorStateList color) {
            textView.setHintTextColor(color);
            return this;
        }
    }
}
