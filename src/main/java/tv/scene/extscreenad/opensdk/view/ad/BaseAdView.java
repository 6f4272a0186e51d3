/*
 * Base layout for one ad. bind() stores the slot, style, play control, extensions, params and
 * listener, then calls onPrepare and then onInit, so a subclass can read all of them while
 * building its children. Timing comes from the control bean: getDuration gives the total seconds
 * and getExitTime caps the skip point at that total. The defaults here cover the countdown label,
 * the moving position and touch-to-click. Subclasses supply pausing, key and touch handling and
 * the click itself. release() removes the children and drops the listener.
 */
package tv.scene.extscreenad.opensdk.view.ad;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.json.JSONObject;

import java.util.List;

import tv.scene.extscreenad.net.bean.AdControlBean;
import tv.scene.extscreenad.net.bean.AdExt;
import tv.scene.extscreenad.opensdk.AdSlot;
import tv.scene.extscreenad.opensdk.basecallback.AbsAdListener;
import tv.scene.extscreenad.opensdk.view.TextSizeHelper;

/**
 * The view of one ad: the host's slot, how the ad plays and its extensions. bind() lays it out
 * (onPrepare, then onInit); a subclass draws the ad and handles keys and touches.
 */
public abstract class BaseAdView extends RelativeLayout {
    protected final Context mContext;
    protected AdSlot adConfig;
    protected int adStyle;
    protected AdControlBean adControlBean;
    protected List<AdExt> adExtInfo;
    protected JSONObject adParams;
    protected AbsAdListener adListener;
    /**
     * Not assigned in this class; while it is null the countdown uses getDefaultTextSize.
     */
    protected TextSizeHelper textSizeHelper;

    public BaseAdView(Context context) {
        super(context);
        mContext = context;
    }

    /**
     * Must run before any method that reads adConfig, such as isLoadingNeeded.
     */
    public void bind(AdSlot slot, int style, AdControlBean control, List<AdExt> exts, JSONObject params, AbsAdListener listener) {
        adConfig = slot;
        adStyle = style;
        adControlBean = control;
        adExtInfo = exts;
        adParams = params;
        adListener = listener;
        onPrepare();
        onInit();
    }

    /** One of the AdStyle values. */
    public int getAdStyle() {
        return adStyle;
    }

    /** Seconds the ad lasts. */
    public int getDuration() {
        // 0 when no control bean was bound.
        return adControlBean == null ? 0 : adControlBean.getTotal_duration();
    }

    /** Second from which the ad may be skipped; the duration when it may not. */
    public int getExitTime() {
        int exit = adControlBean == null ? 0 : adControlBean.getExit_time();
        // With a duration of 15, an exit of 5 gives 5, an exit of 30 is capped to 15, and an exit
        // of 0 or less gives 15, so no early skip.
        return exit > 0 ? Math.min(exit, getDuration()) : getDuration();
    }

    /**
     * Reads the bound slot, so bind() must have run first.
     */
    protected boolean isLoadingNeeded() {
        return adConfig.isDisplayLoading();
    }

    protected float getDefaultTextSize() {
        return 20f;
    }

    protected ViewGroup.LayoutParams createCountDownParams(AdSlot slot, Context context) {
        return new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    protected TextView createCountDownText(Context context, AdSlot slot) {
        TextView tv = new TextView(context);
        tv.setTextColor(Color.WHITE);
        // 0x80000000 is black at half alpha, behind the white countdown text.
        tv.setBackgroundColor(0x80000000);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeHelper != null ? textSizeHelper.getTextSize() : getDefaultTextSize());
        return tv;
    }

    /** A moving ad starts at the parent's left edge. */
    protected void setupRule(int rule, ViewGroup parentView) {
        // In this default the rule and the parent are ignored; only the horizontal translation is
        // reset to 0.
        setTranslationX(0);
    }

    protected void updateRulePosition(int rule, int originX, ViewGroup parentView) {
        // originX becomes the horizontal offset, in pixels, from the laid-out position.
        setTranslationX(originX);
    }

    protected boolean canClick(AdExt adExt) {
        // Clicking is allowed only when the extension exists and has a non-empty value.
        return adExt != null && !TextUtils.isEmpty(adExt.value);
    }

    /** A touch inside the ad clicks it. */
    protected void onTouchPoint(float x, float y) {
        Rect r = new Rect();
        // x and y are compared with the global visible rectangle, so they must be in the same
        // screen coordinates. An ad with no visible area returns false here and ignores touches.
        if (getGlobalVisibleRect(r) && r.contains((int) x, (int) y)) {
            performAdClick();
        }
    }

    public void release() {
        removeAllViews();
        // Clearing the listener means this view no longer holds a reference to it after release.
        adListener = null;
    }

    protected abstract void onPrepare();

    protected abstract void onInit();

    public abstract void onPause();

    public abstract void onResume();

    public abstract void setParentView(ViewGroup parentView);

    public abstract boolean handleKeyEvent(KeyEvent event);

    public abstract void handleTouch(float x, float y);

    public abstract void performAdClick();
}
