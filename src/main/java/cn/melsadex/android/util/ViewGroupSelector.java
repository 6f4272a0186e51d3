/*
 * Draws a selector drawable around the focused view, or the view an ISelectorHost picks, inside a
 * host ViewGroup, and can animate its bounds from the old focus to the new one. The host calls
 * beforeDispatchDraw and afterDispatchDraw around drawing its children, or beforeDrawFocus.
 * drawSelector then finds the view, pads its rect and interpolates the drawable's bounds from
 * begin to target using animProgress, which InvalidateAnimation advances. ViewTreeObserver
 * callbacks registered in setSelector call notifyFocusChanged, which sends host invalidations
 * through a main-looper Handler no more often than every 16 ms. Nested selectors are found through
 * getParentSelector, and release unregisters the listeners and drops the selector and host.
 */
package cn.melsadex.android.util;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AdapterView;

import cn.melsadex.android.Log;
import cn.melsadex.android.net.imgcache.ImageWorker;
import cn.melsadex.android.widget.IViewGroupSelector;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

public class ViewGroupSelector {
    static final String TAG = ViewGroupSelector.class.getSimpleName();
    /**
     * Not final, so it can be switched at runtime; it turns on verbose logging in the drawing,
     * notify and pre-draw paths of every instance.
     */
    static boolean DEBUG = false;

    /**
     * translateSelector edits the padded selector rect in place before it is compared with target;
     * translateView is called from translateViews with the current progress, from 0 to 1, for each
     * view it tracks.
     */
    public interface IFocusTranslator {
        public void translateView(View v, boolean focus, float animProgress);

        public void translateSelector(Rect tempRect, View focus);
    }

    /**
     * Implemented by the focused view itself; drawSelector passes it the padded rect so it can
     * reshape the region before any IFocusTranslator runs.
     */
    public interface IFocusRegionHandler {
        public void handleFocusRegion(Rect r);
    }

    /**
     * Padding lookup, tried on selectorHost first and then on the host, unless fixedPadding is
     * set.
     */
    public interface ISelectorHostExt {
        public void getPadding(Drawable drawable, Rect r);
    }

    /**
     * Consulted through selectorHost when one is set, otherwise through the host if the host
     * implements this; failing both, host.findFocus() picks the view.
     */
    public interface ISelectorHost {

        /**
         * return null when no selector has to be drawn
         */
        public View getSelectorView(ViewGroup host);

        /**
         * return the selector to draw for selectorView, null draws none
         */
        public Drawable getSelector(View selectorView);
    }

    /**
     * A selector drawable that implements this gets drawOverlay after the children and the
     * selector, from afterDispatchDraw.
     */
    public interface ISelectorOverlay {
        public void drawOverlay(Canvas canvas);
    }

    /**
     * getSelector returns null, and drawSelector draws nothing for a null selector, so a subclass
     * must override it for anything to show.
     */
    public static class BaseSelectorHost implements ISelectorHost, ISelectorHostExt {
        @Override
        public View getSelectorView(ViewGroup host) {
            return host.findFocus();
        }

        @Override
        public Drawable getSelector(View selectorView) {
            return null;
        }

        @Override
        public void getPadding(Drawable drawable, Rect r) {
            drawable.getPadding(r);
        }
    }

    /**
     * Equality and hash go by view identity, so zoomingViews holds at most one entry per view;
     * adding a new one for a view already present keeps the existing entry and its progress.
     */
    class ViewAnimProgress {

        /**
         * Last progress applied to view; after the view loses focus it decays toward 0 in
         * translateViews.
         */
        float progress;

        View view;

        public ViewAnimProgress(View v) {
            view = v;
        }

        public boolean equals(Object o) {
            if (o instanceof ViewAnimProgress) {
                return view == ((ViewAnimProgress) o).view;
            }
            return super.equals(o);
        }

        public int hashCode() {
            return view.hashCode();
        }
    }

    /**
     * Lets a scrolling child move the selector of its nearest ancestor, but only when that
     * selector animates.
     */
    static public void notifyParentSelectorOnScroll(View v) {
        ViewGroupSelector vgs = getParentSelector(v);
        if (vgs != null && vgs.isSelectorAnimationEnabled()) {
            vgs.notifyFocusChanged();
        }
    }

    /**
     * Starts at v's parent, not v, and climbs recursively; an IViewGroupSelector ancestor without
     * a selector or host is passed over and the search goes on upward, returning null at the root.
     */
    static public ViewGroupSelector getParentSelector(View v) {
        if (v != null) {
            ViewParent p = v.getParent();
            if (p instanceof IViewGroupSelector) {
                ViewGroupSelector vgs = ((IViewGroupSelector) p).getViewGroupSelector();
                if (vgs.selector != null && vgs.host != null) {
                    return vgs;
                }
            }
            if (p instanceof View) {
                return getParentSelector((View) p);
            }
        }
        return null;
    }

    protected ViewGroup host;
    /**
     * transitionDrawable is drawn instead of the selector while an animation runs after the
     * selector drawable changed, and it always gets the selector's bounds.
     */
    protected Drawable selector, transitionDrawable;
    protected ISelectorHost selectorHost;
    /**
     * When set and the selector drawable differs from the last one, the new drawable starts from
     * the old one's bounds, so the move animates from where the old selector was.
     */
    protected boolean multiSelectorTransitionEnabled = false;
    /**
     * When set, the animation starts from the untranslated rect of the new focus rather than from
     * the selector's old bounds, so the selector grows in place instead of travelling.
     */
    protected boolean disableSelectorMovement = false;
    /**
     * While any still-live view here has focus, neither the selector nor the overlay is drawn.
     */
    protected List<WeakReference<View>> ignoredViews = new ArrayList<WeakReference<View>>();

    /**
     * Deduplicates by identity against live references; cleared references stay in the list until
     * clearIgnoredViews.
     */
    public void addIgnoredView(View v) {
        for (WeakReference<View> ref : ignoredViews) {
            if (ref.get() == v) {
                return;
            }
        }
        ignoredViews.add(new WeakReference<View>(v));
    }

    public void clearIgnoredViews() {
        ignoredViews.clear();
    }

    public void setMultiSelectorTransitionEnabled(boolean enabled) {
        multiSelectorTransitionEnabled = enabled;
    }

    public void disableSelectorMovement(boolean disable) {
        disableSelectorMovement = disable;
    }

    /**
     * Holds only a weak reference back to this selector, so registering it with the
     * ViewTreeObserver does not keep the selector reachable.
     */
    protected InternalFocusChangeListener gFocusChangeListener = new InternalFocusChangeListener(this);

    public void notifyFocusChanged() {
        notifyFocusChanged(false);
    }

    /**
     * Set by uiHandler each time it invalidates the host; notifyFocusChanged measures the 16 ms
     * spacing from it.
     */
    protected long lastInvalidateTime = 0;

    static final protected int MSG_INVALIDATE = 0;

    /**
     * With restartAnimator, the selector for the current view is resolved the same way
     * drawSelector does it, and an Animatable one is stopped and started again. Then an
     * invalidation is scheduled, unless the host's animation is running or one is already queued.
     */
    public void notifyFocusChanged(boolean restartAnimator) {
        if (selector == null || host == null)
            return;

        if (restartAnimator) {
            Drawable selector = this.selector;
            View focus = null;

            if (selectorHost != null) {
                focus = selectorHost.getSelectorView(host);
                if (focus != null) {
                    selector = selectorHost.getSelector(focus);
                }
            } else {
                if (host instanceof ISelectorHost) {
                    focus = ((ISelectorHost) host).getSelectorView(host);
                    if (focus != null) {
                        selector = ((ISelectorHost) host).getSelector(focus);
                    }
                } else {
                    focus = host.findFocus();
                }
            }

            // If the focused view's nearest selector belongs to another host, that nested selector
            // frames it, so this one leaves its drawable alone.
            if (focus != null && useOnlyFirstVGS) {
                ViewGroupSelector vgs = getParentSelector(focus);
                if (vgs != null && vgs.getHost() != host) {
                    selector = null;
                }
            }

            if (selector instanceof Animatable) {
                ((Animatable) selector).stop();
                ((Animatable) selector).start();
            }
        }

        // A running animation on the host, normally InvalidateAnimation, already redraws each
        // frame.
        Animation a = host.getAnimation();
        if (a != null && a.hasStarted() && !a.hasEnded()) {
            return;
        }

        // Collapses repeated notifications into the one queued message.
        if (uiHandler.hasMessages(MSG_INVALIDATE)) {
            return;
        }

        long now = SystemClock.elapsedRealtime();
        long delta = now - lastInvalidateTime; // guard against a negative delta
        // Example: the last invalidation was 10 ms ago, so the message is delayed by 6 ms; at 16
        // ms or more it is sent at once.
        if (delta >= 0 && delta < 16) {
            uiHandler.sendEmptyMessageDelayed(MSG_INVALIDATE, 16 - delta);
        } else {
            uiHandler.sendEmptyMessage(MSG_INVALIDATE);
        }
    }

    /**
     * Bound to the main looper, so the invalidation runs on the UI thread whichever thread
     * notified; selector and host are checked again because release may have cleared them while
     * the message waited.
     */
    protected Handler uiHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_INVALIDATE:
                    if (selector != null && host != null) {
                        host.invalidate();
                        lastInvalidateTime = SystemClock.elapsedRealtime();
                    }
                    break;
            }
        }
    };

    /**
     * Reused on every draw to hold the padding chosen for the current selector.
     */
    protected Rect padding = new Rect();
    /**
     * When non-null, it replaces any padding reported by the drawable or hosts.
     */
    protected Rect fixedPadding = null;
    /**
     * In ms; read by InvalidateAnimation when it is constructed.
     */
    protected int animDuration = 200;
    protected boolean enableSelectorAnimation = false;
    /**
     * Interpolation fraction from 0 to 1; 1 means no move is in progress. It is set to 0 on a
     * focus change and advanced by InvalidateAnimation.
     */
    protected float animProgress = 1;
    /**
     * Start and end bounds of the selector's move, in the host's drawing coordinates.
     */
    protected Rect begin = new Rect();
    protected Rect target = new Rect();
    /**
     * The rect computed for the current frame after translation; tempRect0 keeps the copy from
     * before the translator ran.
     */
    protected Rect tempRect = new Rect();
    protected Rect tempRect0 = new Rect();
    protected Rect subFocusRect = new Rect();
    /**
     * mFreezeSelector keeps the drawn bounds fixed; a non-zero mFreezeType also stops animation,
     * translation and the no-focus animation case.
     */
    protected boolean mFreezeSelector = false;
    protected int mFreezeType = 0;
    /**
     * Chooses transitionDrawable over the selector while the current move animates.
     */
    protected boolean mSelectorChanged = false;
    protected boolean drawSelecorOnTop = true;
    protected boolean bringFocusToFront = false;

    /**
     * When positive and the selector is an ImageWorker.AsyncDrawable that reports running, drawing
     * is skipped and retried after this many ms; -1 turns it off.
     */
    public long loadingSelectorRefreshDelay = -1; // ms

    public void setFixedPadding(Rect fixedPadding) {
        this.fixedPadding = fixedPadding;
        if (host != null) {
            host.postInvalidate();
        }
    }

    public ISelectorHost getSelectorHost() {
        return selectorHost;
    }

    /**
     * A LinkedHashSet, so views are translated in the order they first gained the selector.
     */
    protected HashSet<ViewAnimProgress> zoomingViews = new LinkedHashSet<ViewAnimProgress>();

    /**
     * Weak, so a removed view is not retained; lastNotifyFocus stops onPreDraw from notifying
     * twice for the same view.
     */
    protected Reference<View> lastFocus = null, lastNotifyFocus = null;
    protected Reference<Drawable> lastSelector = null;

    public ViewGroupSelector(ViewGroup host) {
        this.host = host;
    }

    /**
     * The drawable's callback is set to the host so its invalidations reach the host; the focus,
     * scroll and pre-draw listeners are registered only while a selector is set.
     */
    public void setSelector(Drawable d) {
        selector = d;
        if (host != null) {
            if (selector != null) {
                selector.setCallback(host);
            }
            ViewTreeObserver vto = host.getViewTreeObserver();
            if (vto.isAlive()) {
                vto.removeOnGlobalFocusChangeListener(gFocusChangeListener);
                if (selector != null) {
                    vto.addOnGlobalFocusChangeListener(gFocusChangeListener);
                    vto.addOnScrollChangedListener(gFocusChangeListener);
                    vto.addOnPreDrawListener(gFocusChangeListener);
                }
            }
            host.postInvalidate();
        }
    }

    public void setTransitionDrawable(Drawable d) {
        transitionDrawable = d;
    }

    /**
     * The selector host chooses the view to frame and its selector, before the host view does.
     */
    public void setSelectorHost(ISelectorHost selectorHost) {
        this.selectorHost = selectorHost;
        if (host != null) {
            host.postInvalidate();
        }
    }

    /**
     * With lastFocus cleared, the next draw sees a focus change; with zero bounds, copyBounds
     * yields an empty begin, so animProgress stays 1 and the selector jumps straight to the new
     * rect.
     */
    public void resetSelector() {
        lastFocus = null;
        lastNotifyFocus = null;
        lastSelector = null;
        if (selector != null) {
            selector.setBounds(0, 0, 0, 0);
        }
        animProgress = 1;
        begin.setEmpty();
        target.setEmpty();
        tempRect.setEmpty();
    }

    /**
     * On top, the selector is drawn in afterDispatchDraw above the children; otherwise
     * beforeDispatchDraw or beforeDrawFocus draws it beneath them.
     */
    public void setDrawSelectorOnTop(boolean top) {
        if (drawSelecorOnTop != top) {
            drawSelecorOnTop = top;
            host.postInvalidate();
        }
    }

    public boolean isDrawSelectorOnTop() {
        return drawSelecorOnTop;
    }

    public boolean isBringFocusToFront() {
        return bringFocusToFront;
    }

    public void setBringFocusToFront(boolean to) {
        bringFocusToFront = to;
    }

    /**
     * Example: 0.1 scales the focused view up to 1.1 and widens the selector by 10% of the focused
     * rect.
     */
    public void setFocusZoom(float focusZoom) {
        focusTranslator = new ZoomTranslator(focusZoom);
    }

    /**
     * Every view tracked in zoomingViews is reset through the old translator with focus false and
     * progress 0 before it is swapped; target is cleared so the next draw's comparison sees a
     * change.
     */
    public void setFocusTranslator(IFocusTranslator focusTranslator) {
        if (this.focusTranslator != null) {
            for (Iterator<ViewAnimProgress> i = zoomingViews.iterator(); i.hasNext(); ) {
                ViewAnimProgress vap = i.next();
                this.focusTranslator.translateView(vap.view, false, 0);
                i.remove();
            }
        }
        this.focusTranslator = focusTranslator;
        target = new Rect();
        animProgress = 1;
        host.postInvalidate();
    }

    public void setSelectorAnimDuration(int duration) {
        animDuration = duration;
    }

    public void enableSelectorAnimation(boolean enable) {
        enableSelectorAnimation = enable;
    }

    public boolean isSelectorAnimationEnabled() {
        return enableSelectorAnimation;
    }

    /**
     * Must be paired with afterDispatchDraw, which restores the saved canvas. Example of the clip:
     * a 300x200 host scrolled to (0,50) with a 10-pixel offset on each side clips to
     * (10,60,290,240).
     */
    public void beforeDispatchDraw(Canvas canvas) {
        // The clip forces drawing here, before the canvas is clipped, when the selector is not on
        // top.
        if (clipHostChildren) {
            useBeforeDrawFocus = false;
        }
        if (!drawSelecorOnTop && !useBeforeDrawFocus) {
            drawSelector(canvas);
        }
        if (clipHostChildren) {
            saveCount = canvas.save();

            int mScrollX = host.getScrollX();
            int mScrollY = host.getScrollY();
            int mRight = host.getRight();
            int mLeft = host.getLeft();
            int mBottom = host.getBottom();
            int mTop = host.getTop();

            if (clipHostChildrenOffset != null) {
                canvas.clipRect(mScrollX + clipHostChildrenOffset.left, mScrollY + clipHostChildrenOffset.top,
                        mScrollX + mRight - mLeft - clipHostChildrenOffset.right,
                        mScrollY + mBottom - mTop - clipHostChildrenOffset.bottom);
            } else {
                canvas.clipRect(mScrollX, mScrollY, mScrollX + mRight - mLeft, mScrollY + mBottom - mTop);
            }
        }
    }

    /**
     * When true and the selector is not on top, the host is expected to call beforeDrawFocus, and
     * beforeDispatchDraw skips drawing.
     */
    public boolean useBeforeDrawFocus = false;
    /**
     * When true, a view whose nearest selector-owning ancestor has a different host is left to
     * that nested selector.
     */
    public boolean useOnlyFirstVGS = true;

    private int saveCount = -1; // -1 when no canvas state was saved
    protected boolean clipHostChildren = false;
    protected Rect clipHostChildrenOffset;

    protected IFocusTranslator focusTranslator;
    /**
     * While false, neither the selector nor the overlay is drawn.
     */
    public boolean hasWindowFocus = true;

    /**
     * Acts only on a real change and asks for a redraw so the selector appears or disappears.
     */
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        if (this.hasWindowFocus != hasWindowFocus) {
            if (DEBUG) {
                Log.d(TAG, "onWindowFocuseChange this=" + this + ", host=" + host + ", hasWindowFocus=" + hasWindowFocus);
            }
            this.hasWindowFocus = hasWindowFocus;
            this.notifyFocusChanged();
        }
    }

    /**
     * The clip is restored first, so a selector drawn on top is not clipped by clipHostChildren;
     * the overlay comes last.
     */
    public void afterDispatchDraw(Canvas canvas) {
        if (saveCount != -1) {
            canvas.restoreToCount(saveCount);
            saveCount = -1;
        }
        if (drawSelecorOnTop) {
            drawSelector(canvas);
        }
        drawOverlay(canvas);
    }

    public void beforeDrawFocus(Canvas canvas) {
        if (!drawSelecorOnTop) {
            drawSelector(canvas);
        }
    }

    public void setClipHostChildren(boolean clip) {
        clipHostChildren = clip;
        notifyFocusChanged();
    }

    public void setClipHostChildrenOffset(Rect offset) {
        clipHostChildrenOffset = offset;
        notifyFocusChanged();
    }

    /**
     * While frozen, the selector is still drawn, at its old bounds; unfreezing requests a redraw
     * so it catches up.
     */
    public void freezeSelector(boolean freeze) {
        if (mFreezeSelector != freeze) {
            mFreezeSelector = freeze;
            if (!freeze) {
                notifyFocusChanged();
            }
        }
    }

    /**
     * Any non-zero type freezes; a redraw is requested only on the return to 0.
     */
    public void setFreezeType(int type) {
        if (mFreezeType != type) {
            if ((mFreezeType = type) == 0) {
                notifyFocusChanged();
            }
        }
    }

    /**
     * Resolves the view and selector the same way drawSelector does, and draws only if that
     * selector implements ISelectorOverlay and a view remains.
     */
    protected void drawOverlay(Canvas canvas) {
        if (selector == null || host == null || !hasWindowFocus) {
            return;
        }
        for (WeakReference<View> ref : ignoredViews) {
            View view = ref.get();
            if (view != null && view.hasFocus()) {
                return;
            }
        }
        Drawable selector = this.selector;

        // get focused
        View focus = null;
        if (selectorHost != null) {
            focus = selectorHost.getSelectorView(host);
            if (focus != null) {
                selector = selectorHost.getSelector(focus);
            }
        } else {
            if (host instanceof ISelectorHost) {
                focus = ((ISelectorHost) host).getSelectorView(host);
                if (focus != null) {
                    selector = ((ISelectorHost) host).getSelector(focus);
                }
            } else {
                focus = host.findFocus();
            }
        }

        if (focus != null && useOnlyFirstVGS) {
            ViewGroupSelector vgs = getParentSelector(focus);
            if (vgs != null && vgs.getHost() != host) {
                selector = null;
                focus = null;
            }
        }

        if (!(selector instanceof ISelectorOverlay) || focus == null) {
            return;
        }
        ((ISelectorOverlay) selector).drawOverlay(canvas);
    }

    /**
     * Resolves the view and drawable, builds the padded and translated rect, starts a move
     * animation when focus or the rect changed, sets the interpolated bounds and draws, then
     * updates translated views.
     */
    protected void drawSelector(Canvas canvas) {
        if (selector == null || host == null || !hasWindowFocus) {
            return;
        }

        for (WeakReference<View> ref : ignoredViews) {
            View view = ref.get();
            if (view != null && view.hasFocus()) {
                return;
            }
        }
        Drawable selector = this.selector;

        // get focused
        View focus = null;
        if (selectorHost != null) {
            focus = selectorHost.getSelectorView(host);
            if (focus != null) {
                selector = selectorHost.getSelector(focus);
            }
        } else {
            if (host instanceof ISelectorHost) {
                focus = ((ISelectorHost) host).getSelectorView(host);
                if (focus != null) {
                    selector = ((ISelectorHost) host).getSelector(focus);
                }
            } else {
                focus = host.findFocus();
            }
        }

        if (focus != null && useOnlyFirstVGS) {
            ViewGroupSelector vgs = getParentSelector(focus);
            if (vgs != null && vgs.getHost() != host) {
                selector = null;
                focus = null;
            }
        }

        // Zero size means layout is not finished, so it retries on the next animation frame
        // instead of computing the rect.
        if (focus != null && (host.getWidth() == 0 || host.getHeight() == 0)) {
            ViewCompat.postInvalidateOnAnimation(host);
            return;
        }

        // Compared against lastFocus before it is updated further down.
        boolean focusChanged = isFocusChanged(focus);

        if (DEBUG) {
            Log.d(TAG, "drawSelector " + (focusChanged ? "focusChanged" : "") + " focus = " + focus + ", selector=" + selector + ", host=" + host);
        }

        // if focus is host, or focus is null and animation for no focus is
        // not enable, not draw selector
        if (selector == null || focus == host || focus == null && (!enableSelectorAnimation || mFreezeType != 0)) {
            // Clearing lastFocus makes the next view to appear count as a change; translateViews
            // still runs so views zoomed earlier can shrink back.
            lastFocus = null;
            target.setEmpty();
            translateViews(focus);
            return;
        }

        // lazy load
        if (loadingSelectorRefreshDelay > 0 && selector instanceof ImageWorker.AsyncDrawable) {
            ImageWorker.AsyncDrawable ad = (ImageWorker.AsyncDrawable) selector;
            if (ad.isRunning()) {
                // Earlier messages are removed so only one delayed retry stays queued.
                uiHandler.removeMessages(MSG_INVALIDATE);
                uiHandler.sendEmptyMessageDelayed(MSG_INVALIDATE, loadingSelectorRefreshDelay);
                return;
            }
        }

        // Precedence: fixedPadding, then selectorHost, then the host, then the drawable's own
        // padding.
        if (fixedPadding != null) {
            padding.set(fixedPadding);
        } else {
            if (selectorHost instanceof ISelectorHostExt) {
                ((ISelectorHostExt) selectorHost).getPadding(selector, padding);
            } else {
                if (host instanceof ISelectorHostExt) {
                    ((ISelectorHostExt) host).getPadding(selector, padding);
                } else {
                    selector.getPadding(padding);
                }
            }
        }

        // For an AdapterView, its selected child is framed; only when there is none does the
        // AdapterView's focused rect stand in, offset from its own position.
        boolean isAdpater = focus instanceof AdapterView;
        if (isAdpater) {
            View av = ((AdapterView<?>) focus).getSelectedView();
            if (av != null) {
                focus = av;
                isAdpater = false;
            }
        }

        if (focus != null) {
            int left = cn.melsadex.android.util.ScreenUtils.getLeftInWindow(focus, host);
            int top = ScreenUtils.getTopInWindow(focus, host);
            if (isAdpater) {
                // no selected item view, use the adapter view's focused rect
                focus.getFocusedRect(subFocusRect);
                left += subFocusRect.left;
                top += subFocusRect.top;
            }
            int w = isAdpater ? subFocusRect.width() : focus.getWidth();
            int h = isAdpater ? subFocusRect.height() : focus.getHeight();
            // Example: a view at (100,50) sized 80x40 with padding 6 on each side gives
            // (94,44,186,96).
            tempRect.set(left - padding.left, top - padding.top, left + w + padding.right, top + h + padding.bottom);

            if (focus instanceof IFocusRegionHandler) {
                ((IFocusRegionHandler) focus).handleFocusRegion(tempRect);
            }
        }

        // The untranslated rect, used as begin when disableSelectorMovement is set.
        tempRect0.set(tempRect);
        if (focus != null) {
            if (focusTranslator != null && mFreezeType == 0) {
                focusTranslator.translateSelector(tempRect, focus);
            }
        }

        if (DEBUG) Log.d(TAG, "drawSelector tempRect = " + tempRect + ", target=" + target + ", padding=" + padding + ", progress=" + animProgress + ", host=" + host);
        // A move starts on a new view or on a changed rect, such as after a scroll, and only when
        // not frozen by type.
        if (enableSelectorAnimation && (focusChanged || !tempRect.equals(target)) && mFreezeType == 0) {
            if (focus != null) {
                // Compared with lastSelector before it is replaced below, so this frame still sees
                // the change.
                mSelectorChanged = isSelectorChanged(selector);
                if (mSelectorChanged && selector instanceof Animatable) {
                    Animatable ani = (Animatable) selector;
                    if (!ani.isRunning()) {
                        ani.start();
                    }
                }

                if (multiSelectorTransitionEnabled) {
                    if (isSelectorChanged(selector)) {
                        if (lastSelector != null) {
                            Drawable dd = lastSelector.get();
                            if (dd != null) {
                                // The new drawable takes the old one's bounds, so copyBounds below
                                // starts the move from the old selector's place.
                                selector.setBounds(dd.getBounds());
                                if (transitionDrawable != null) {
                                    transitionDrawable.setBounds(dd.getBounds());
                                }
                            }
                        }
                    }
                }
            }
            // Same view but a moved rect: during an animation only the end point is moved;
            // otherwise the bounds are set directly to tempRect below.
            if (!focusChanged) {
                if (DEBUG) Log.d(TAG, "drawSelector focus not changed animProgress = " + animProgress);
                if (animProgress < 1) {
                    target.set(tempRect);
                }
            } else {
                if (focus != null) {
                    if (disableSelectorMovement) {
                        begin.set(tempRect0);
                    } else {
                        // begin is where the selector was last drawn.
                        selector.copyBounds(begin);
                    }
                }
                if (DEBUG) Log.d(TAG, "drawSelector focus changed begin = " + begin + ", target = " + target);
                // An empty begin, on the first draw or after resetSelector, means there is no
                // place to move from, so no animation.
                if (!begin.isEmpty()) {
                    animProgress = 0;

                    // A running animation is cancelled and InvalidateAnimation is posted, so it
                    // starts after the current draw pass.
                    Animation a = host.getAnimation();
                    if (a != null) {
                        a.cancel();
                    }

                    host.post(new Runnable() {
                        @Override
                        public void run() {
                            host.startAnimation(new InvalidateAnimation());
                        }
                    });

                }
                if (focus != null && bringFocusToFront) {
                    final View f = focus;
                    focus.post(new Runnable() {
                        @Override
                        public void run() {
                            f.bringToFront();
                        }
                    });
                }
                // lastNotifyFocus is cleared so onPreDraw may report a later change of view.
                target.set(tempRect);
                lastFocus = focus == null ? null : new WeakReference<View>(focus);
                lastSelector = new WeakReference<Drawable>(selector);
                lastNotifyFocus = null;
            }
        }

        if (focus != null) {
            if (!mFreezeSelector && mFreezeType == 0) {
                if (animProgress < 1) {
                    // Linear interpolation per edge; example: begin.left 0, target.left 100 and
                    // progress 0.25 give 25.
                    selector.setBounds((int) (begin.left + (target.left - begin.left) * animProgress), (int) (begin.top + (target.top - begin.top) * animProgress),
                            (int) (begin.right + (target.right - begin.right) * animProgress), (int) (begin.bottom + (target.bottom - begin.bottom) * animProgress));
                } else {
                    selector.setBounds(tempRect);
                }
                if (transitionDrawable != null) {
                    transitionDrawable.setBounds(selector.getBounds());
                }
            }
            if (animProgress < 1) {
                // transitionDrawable replaces the selector only while a move after a drawable
                // change is animating.
                if (transitionDrawable != null && mSelectorChanged) {
                    transitionDrawable.draw(canvas);
                } else {
                    selector.draw(canvas);
                    mSelectorChanged = false;
                }
            } else {
                selector.draw(canvas);
                mSelectorChanged = false;
            }
        }

        // Runs even when the drawable was not drawn, so zoom levels track animProgress.
        translateViews(focus);

        // keep redrawing the selector region while its animation runs
        if (focus != null && selector instanceof Animatable) {
            Animatable ani = (Animatable) selector;
            if (ani.isRunning()) {
                // Only the selector's bounds are invalidated, not the whole host.
                Rect r = selector.getBounds();
                if (DEBUG) Log.d(TAG, "drawSelector invalidate " + host + ", on region " + r);
                ViewCompat.postInvalidateOnAnimation(host, r.left, r.top, r.right, r.bottom);
            }
        }

        if (DEBUG) Log.d(TAG, "drawSelector end tempRect = " + tempRect + ", target=" + target + ", progress=" + animProgress + ", focus=" + focus + (focus != null ? ", fscale=" + focus.getScaleX() : ""));
    }

    /**
     * True when nothing was recorded, or the recorded drawable was collected or is a different
     * instance.
     */
    protected boolean isSelectorChanged(Drawable s) {
        return lastSelector == null || lastSelector.get() != s;
    }

    /**
     * Both null gives false; no recorded view with a non-null one gives true; otherwise the
     * recorded referent is compared by identity.
     */
    protected boolean isFocusChanged(View focus) {
        return focus == null && lastFocus == null ? false : lastFocus == null ? true : lastFocus.get() != focus;
    }

    /**
     * an animation that only updates animProgress and invalidates the host
     */
    public class InvalidateAnimation extends Animation {
        /**
         * The duration is read once here, so a later setSelectorAnimDuration applies to the next
         * move.
         */
        public InvalidateAnimation() {
            setDuration(animDuration);
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // The Transformation is left untouched, so the host itself is not moved; only
            // animProgress changes, and the whole host is redrawn.
            animProgress = interpolatedTime;
            if (host != null) {
                if (DEBUG) Log.d(TAG, "InvalidateAnimation invalidate whole host " + host);
                ViewCompat.postInvalidateOnAnimation(host);
            }
        }
    }

    /**
     * Focused views follow animProgress; others decay as min(own, 1 - animProgress). Example: a
     * view left at 1 while the new move is at 0.3 drops to 0.7, and at 1 reaches 0 and is removed.
     * Detached views are removed too, and a warning is logged when the pass takes over 20 ms of
     * thread time.
     */
    protected void translateViews(View focus) {
        if (focusTranslator != null && mFreezeType == 0) {
            long t0 = SystemClock.currentThreadTimeMillis();
            if (focus != null) {
                zoomingViews.add(new ViewAnimProgress(focus));
            }
            for (Iterator<ViewAnimProgress> i = zoomingViews.iterator(); i.hasNext(); ) {
                ViewAnimProgress vap = i.next();
                View view = vap.view;
                if (view.hasFocus()) {
                    vap.progress = animProgress;
                    focusTranslator.translateView(view, true, animProgress);
                } else {
                    if (vap.progress > 0) {
                        vap.progress = Math.min(vap.progress, 1 - animProgress);
                        focusTranslator.translateView(view, false, vap.progress);
                    }
                    if (vap.progress == 0 || view.getParent() == null) {
                        i.remove();
                    }
                }
            }
            long t1 = SystemClock.currentThreadTimeMillis();
            if (t1 - t0 > 20) {
                Log.w(TAG, focusTranslator + " is doing too much work in translateView!");
            }
        }
    }

    public static class ZoomTranslator implements IFocusTranslator {

        protected float focusZoom;
        Rect subFocs = new Rect();

        public ZoomTranslator(float focusZoom) {
            this.focusZoom = focusZoom;
        }

        @Override
        public void translateSelector(Rect tempRect, View focus) {
            // Grows the rect by focusZoom times the focused rect's size, the odd pixel going right
            // or bottom. Example: 0.15 on a 100-wide rect gives 15, so left moves 7 and right 8.
            focus.getFocusedRect(subFocs);
            int w = (int) (subFocs.width() * focusZoom);
            int h = (int) (subFocs.height() * focusZoom);
            tempRect.left -= w / 2;
            tempRect.right += (w + 1) / 2;
            tempRect.top -= h / 2;
            tempRect.bottom += (h + 1) / 2;
        }

        @Override
        public void translateView(View view, boolean focus, float animProgress) {
            // Scale depends only on the progress; example: 0.1 at progress 0.5 gives 1.05. An
            // unfocused view shrinks as translateViews lowers its progress to 0.
            float f = 1 + focusZoom * animProgress;
            view.setScaleX(f);
            view.setScaleY(f);
        }
    }

    @Override
    protected void finalize() throws Throwable {
        // Runs release when the object is collected.
        release();
        super.finalize();
    }

    public ViewGroup getHost() {
        return host;
    }

    /**
     * Afterwards selector and host are null, so notifications, queued messages and listener
     * callbacks return early. An Animatable selector is stopped on the main thread directly, or by
     * posting to the host otherwise.
     */
    public void release() {
        if (host != null && gFocusChangeListener != null) {
            final ViewTreeObserver vto = host.getViewTreeObserver();
            if (vto.isAlive()) {
                vto.removeOnGlobalFocusChangeListener(gFocusChangeListener);
                vto.removeOnScrollChangedListener(gFocusChangeListener);
                vto.removeOnPreDrawListener(gFocusChangeListener);
            }
        }

        if (selector != null) {
            if (selector instanceof Animatable) {
                if (ThreadUtils.isMainThread()) {
                    ((Animatable) selector).stop();
                } else if (host != null) {
                    final Drawable fs = selector;
                    host.post(new Runnable() {
                        @Override
                        public void run() {
                            ((Animatable) fs).stop();
                        }
                    });
                }
            }
            selector.setCallback(null);
        }
        selector = null;
        host = null;
    }

    /**
     * Each callback returns at once when its selector was collected or released.
     */
    private static class InternalFocusChangeListener implements ViewTreeObserver.OnGlobalFocusChangeListener,
            ViewTreeObserver.OnScrollChangedListener, ViewTreeObserver.OnPreDrawListener {
        final WeakReference<ViewGroupSelector> ref;

        public InternalFocusChangeListener(ViewGroupSelector holder) {
            ref = new WeakReference<ViewGroupSelector>(holder);
        }

        @Override
        public void onGlobalFocusChanged(View oldFocus, View newFocus) {
            ViewGroupSelector vgs = ref.get();
            if (vgs == null) {
                return;
            }
            if (vgs.selector == null || vgs.host == null) {
                return;
            }
            // A new focus restarts an Animatable selector.
            vgs.notifyFocusChanged(true);
        }

        @Override
        public boolean onPreDraw() {
            ViewGroupSelector vgs = ref.get();
            if (vgs == null || vgs.host == null || !vgs.enableSelectorAnimation) {
                return true;
            }
            if (vgs.lastFocus == null) {
                return true;
            }
            View focus = null;
            if (vgs.selectorHost != null) {
                focus = vgs.selectorHost.getSelectorView(vgs.host);
            } else {
                if (vgs.host instanceof ISelectorHost) {
                    focus = ((ISelectorHost) vgs.host).getSelectorView(vgs.host);
                } else {
                    focus = vgs.host.findFocus();
                }
            }
            if (focus != null && vgs.lastFocus != null && vgs.isFocusChanged(focus)) {
                if (vgs.lastNotifyFocus != null && vgs.lastNotifyFocus.get() == focus) {
                    return true;
                }
                if (DEBUG) Log.d(TAG, "onPreDraw notify host=" + vgs.host + ", focus=" + focus);
                vgs.lastNotifyFocus = new WeakReference<View>(focus);
                vgs.notifyFocusChanged(true);
            }
            return true;
        }

        @Override
        public void onScrollChanged() {
            ViewGroupSelector vgs = ref.get();
            if (vgs == null) {
                return;
            }
            if (vgs.selector == null || vgs.host == null) {
                return;
            }
            // Scrolling only redraws so the selector follows; the animator is not restarted.
            vgs.notifyFocusChanged();
        }
    }
}
