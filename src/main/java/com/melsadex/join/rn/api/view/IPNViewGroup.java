/*
 * Extends ReactViewGroup into a key-driven container for D-pad navigation. It adds the following:
 * steering focus toward a selected child, throttling repeated arrow keys, fallback focus handling
 * (JoinFocusFinder search, edge redirects, shake feedback, blocked keys), radio-style selection
 * and state-driven visibility. Rounded corners are clipped either through the view outline or by
 * masking an offscreen layer. A ViewGroupSelector is hooked into the draw pass and into focus and
 * window events. When a focused child is removed, focus is restored to a view with the same tag.
 * Fragments built from MenuEntry objects are hosted inside this view's own id and kept sized to
 * it.
 */
package com.melsadex.join.rn.api.view;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.ViewParent;
import android.view.accessibility.AccessibilityEvent;

import androidx.fragment.app.FragmentActivity;

import cn.melsadex.android.net.imgcache.IDrawableHost;
import cn.melsadex.android.util.ScreenUtils;
import cn.melsadex.android.util.ViewGroupSelector;
import cn.melsadex.android.widget.IViewGroupSelector;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.UIManagerHelper;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.facebook.react.views.view.ReactViewGroup;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stbportal.AnimUtils;
import com.melsadex.join.homed.stbportal.domain.MenuEntry;
import com.melsadex.join.homed.stbportal.ui.FragmentFactory;

import ipanel.join.configuration.JoinFocusFinder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class IPNViewGroup extends ReactViewGroup implements IDrawableHost, IViewGroupSelector {

    /**
     * Resource id under which getDrawable and setDrawable expose the selector drawable; any other
     * id is ignored.
     */
    public static final String TYPE_SELECTOR = "selector";
    /**
     * Codes stored as values in mFocusShiftEdges; searchFocusForAction maps each to a relocated
     * search rectangle plus a search direction, e.g. ACT_LEFT_DOWN slides the rectangle to the
     * left edge and searches downward.
     */
    public static final int ACT_LEFT_DOWN = 0;
    public static final int ACT_RIGHT_UP = 1;
    public static final int ACT_UP_RIGHT = 2;
    public static final int ACT_DOWN_LEFT = 3;
    public static final int ACT_RIGHT_LEFT = 4;
    public static final int ACT_LEFT_RIGHT = 5;
    public static final int ACT_UP_DOWN = 6;
    public static final int ACT_DOWN_UP = 7;

    public ReadableMap mExtProp;
    /**
     * Maps "up", "down", "left" or "right" to one ACT_ code; consulted only after normal dispatch
     * and JoinFocusFinder left the key unhandled.
     */
    public ReadableMap mFocusShiftEdges;
    /**
     * Directions that play a shake animation instead of moving focus; null disables shaking.
     */
    public List<String> mShakeEdges;
    /**
     * Key codes consumed as the last fallback when nothing else handled a press, so focus stays
     * where it is.
     */
    public Set<Integer> blockEdgeKeys = new HashSet<>();
    /**
     * Minimum gap in milliseconds between accepted repeated arrow presses; 0 turns throttling off.
     */
    public int naviRepeatLimit = 0;
    protected Drawable selector;
    /**
     * setLayer applies a hardware layer only when this is true and radius is above 0.
     */
    public boolean enableHardwareLayer = BusinessConfig.sCornerLayerType == 1;
    /**
     * 1 : clip corners with the view outline
     */

    public int outline = 1;
    /**
     * Read by both setRadius and draw; set it before setRadius, because setRadius picks the paint
     * mode from its value at that moment.
     */
    public int cornerClipType = BusinessConfig.sCornerClipType;// 0: PorterDuff.Mode.DST_IN, 1: PorterDuff.Mode.DST_OUT
    /**
     * When true, focus entering the group goes to the first visible selected child;
     * focusOnSelectedChildDepth says how many first-child levels down the selected flag is read.
     */
    public boolean focusOnSelectedChildFirst;
    public int focusOnSelectedChildDepth = 0;
    /**
     * Enables the fallback chain in dispatchKeyEvent: JoinFocusFinder search, edge redirects and
     * shakes, then blocked keys.
     */
    public boolean useJoinFocusFinder;
    /**
     * Depth passed to JSResUtils when changeSelectStates picks the ancestor and the matching
     * descendants of its children.
     */
    public int selectOnFocusDepth;
    protected ViewGroupSelector mViewGroupSelector = new ViewGroupSelector(this);
    /**
     * Canvas save count taken in dispatchDraw; drawChild may restore early and set it back to -1
     * so the canvas is not restored twice.
     */
    private int saveCount = -1;
    /**
     * Mirrors the value given to super so dispatchDraw can read it.
     */
    private boolean clipToPadding;
    private final RCTEventEmitter eventEmitter;
    private boolean selectOnFocus;
    private Set<String> showOnStates;
    private ValueAnimator anim;
    private long lastRepeatTime;
    /**
     * Static, so a focus restore pending in any instance suspends the removal focus checks in
     * every instance until the queued task clears it.
     */
    private static Object pendingTag;

    /**
     * Fragment id to manager type: 0 for android.app.Fragment, 1 for androidx. ConcurrentHashMap
     * lets removeAllFragments remove entries while iterating the keys.
     */
    private final Map<String, Integer> addedFragments = new ConcurrentHashMap<>();
    /**
     * Entries requested before the view had a window token; replayed and cleared in
     * onAttachedToWindow.
     */
    private final List<MenuEntry> pendingFragments = new ArrayList<>();

    /**
     * Resolves the JS event emitter once; receiveEvent sends each event tagged with this view's
     * React id.
     */
    public IPNViewGroup(ThemedReactContext context) {
        super(context);
        eventEmitter = context.getJSModule(RCTEventEmitter.class);
    }

    public void receiveEvent(String eventName, WritableMap params) {
        eventEmitter.receiveEvent(getId(), eventName, params);
    }

    /**
     * Applies the selection immediately when the view already holds focus; otherwise it takes
     * effect on the next focus gain.
     */
    public void setSelectOnFocus(boolean selectOnFocus) {
        this.selectOnFocus = selectOnFocus;
        if(isFocused()) {
            changeSelectStates();
        }
    }

    @Override
    public void requestChildFocus(View child, View focused) {
        super.requestChildFocus(child, focused);
    }

    /**
     * Sends topFocus or topBlur with this view's id to JS on every focus change, whether or not
     * selectOnFocus is set; selection changes only on gain.
     */
    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        if(selectOnFocus) {
            if(gainFocus) {
                changeSelectStates();
            }
        }
        WritableMap event = Arguments.createMap();
        event.putInt("target", getId());
        receiveEvent(gainFocus ? "topFocus" : "topBlur", event);
    }

    /**
     * Selects this view and deselects its peers. The ancestor at selectOnFocusDepth is taken, each
     * of its children is walked down the same depth, and only the descendant that is this view
     * stays selected. If the ancestor is not a ViewGroup, only this view changes. The
     * setSelected(true) before the loop keeps this view selected even when the walk does not reach
     * it.
     */
    private void changeSelectStates() {
        ViewParent parent = JSResUtils.getParentDepth(this, selectOnFocusDepth);
        setSelected(true);
        if(parent instanceof ViewGroup) {
            ViewGroup parentGroup = (ViewGroup) parent;
            int count = parentGroup.getChildCount();
            View other;
            for(int i = 0; i < count; i++) {
                other = JSResUtils.getChildDepth(parentGroup.getChildAt(i), selectOnFocusDepth);
                if(other != null) {
                    other.setSelected(other == this);
                }
            }
        }
    }

    /**
     * Null removes visibility control entirely; an array replaces the set and re-evaluates
     * visibility at once. An empty array makes the view invisible in every state.
     */
    public void setShowOnStates(ReadableArray states) {
        if(states == null) {
            showOnStates = null;
        } else {
            showOnStates = new HashSet<>();
            for(int i = 0; i < states.size(); i++) {
                showOnStates.add(states.getString(i));
            }
        }
        drawableStateChanged();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if(showOnStates != null) {
            int[] state = getDrawableState();
            boolean selected = false;
            boolean focused = false;
            if(state != null) {
                for(int s : state) {
                    if(s == android.R.attr.state_selected) {
                        selected = true;
                    } else if(s == android.R.attr.state_focused) {
                        focused = true;
                    }
                }
            }
            // Focus wins over selection: with states ["select"], a view that is both focused and
            // selected becomes INVISIBLE because "focus" is not listed. INVISIBLE keeps the layout
            // space, unlike GONE.
            boolean show;
            if(focused) {
                show = showOnStates.contains("focus");
            } else if(selected) {
                show = showOnStates.contains("select");
            } else {
                show = showOnStates.contains("normal");
            }
            setVisibility(show ? VISIBLE : INVISIBLE);
        }
    }

    /**
     * Rebuilds ViewGroup's focusable collection. With focusOnSelectedChildFirst set, a group not
     * yet holding focus offers only its first visible selected child, steering directional focus
     * into the selected item. Invisible children never contribute. The group appends itself after
     * its descendants, subject to descendant focusability and touch mode.
     */
    @Override
    public void addFocusables(ArrayList<View> views, int direction, int focusableMode) {
        // Size before collection, used to tell whether any descendant added something.
        int focusableCount = views.size();

        final int descendantFocusability = getDescendantFocusability();

        if(descendantFocusability != ViewGroup.FOCUS_BLOCK_DESCENDANTS) {
            final int count = getChildCount();
            View child = null;
            // Skipped while the group already holds focus, so moves within it still see every
            // child.
            if(focusOnSelectedChildFirst && !hasFocus()) {
                for(int i = 0; i < count; i++) {
                    child = getChildAt(i);
                    if(isChildSelected(child) && child.getVisibility() == VISIBLE) {
                        break;
                    } else {
                        child = null;
                    }
                }
            }

            if(child != null) {
                child.addFocusables(views, direction, focusableMode);
            } else {
                for(int i = 0; i < count; i++) {
                    child = getChildAt(i);
                    if(child.getVisibility() == VISIBLE) {
                        child.addFocusables(views, direction, focusableMode);
                    }
                }
            }

            // If the group reports focusables but none were collected, the default collection is
            // used instead and this method ends.
            if(hasFocusable() && focusableCount == views.size()) {
                super.addFocusables(views, direction, focusableMode);
                return;
            }
        }

        if(descendantFocusability == ViewGroup.FOCUS_AFTER_DESCENDANTS && focusableCount != views.size()) {
            return;
        }
        if(!isFocusable()) {
            return;
        }
        if((focusableMode & FOCUSABLES_TOUCH_MODE) == FOCUSABLES_TOUCH_MODE && isInTouchMode() && !isFocusableInTouchMode()) {
            return;
        }

        views.add(this);
    }

    /**
     * Depth 0 checks the child itself; depth n follows getChildAt(0) n times, e.g. depth 2 checks
     * the child's first child's first child. Any level that is not a ViewGroup or has no children
     * yields false.
     */
    private boolean isChildSelected(View child) {
        if(focusOnSelectedChildDepth == 0) {
            return child.isSelected();
        }
        for(int i = 0; i < focusOnSelectedChildDepth; i++) {
            if(child instanceof ViewGroup) {
                ViewGroup parent = (ViewGroup) child;
                if(parent.getChildCount() > 0) {
                    child = parent.getChildAt(0);
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }
        return child.isSelected();
    }

    /**
     * Tries visible selected children in child order; the first that accepts focus wins, otherwise
     * default handling applies.
     */
    @Override
    public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
        if(focusOnSelectedChildFirst) {
            int count = getChildCount();
            View child;
            for(int i = 0; i < count; i++) {
                child = getChildAt(i);
                if(child.getVisibility() == VISIBLE && isChildSelected(child)) {
                    if(child.requestFocus()) {
                        return true;
                    }
                }
            }
        }
        return super.requestFocus(direction, previouslyFocusedRect);
    }

    /**
     * Repeated DPAD_UP to DPAD_RIGHT down events arriving within naviRepeatLimit ms of the last
     * accepted repeat are consumed. With a limit of 200 and repeats every 50 ms, the repeats at 0
     * and 200 pass and those at 50, 100 and 150 are dropped, because lastRepeatTime moves only on
     * an accepted repeat. Unhandled down events then go through JoinFocusFinder, onUnhandledKey
     * and isDirectionBlocked in that order, stopping at the first that returns true.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        //屏蔽长按,重复事件
        if(naviRepeatLimit > 0 && event.getRepeatCount() > 0 && event.getAction() == KeyEvent.ACTION_DOWN
                && event.getKeyCode() >= KeyEvent.KEYCODE_DPAD_UP && event.getKeyCode() <= KeyEvent.KEYCODE_DPAD_RIGHT) {
            long current = SystemClock.elapsedRealtime();
            if(current - lastRepeatTime < naviRepeatLimit) {
                return true;
            }
            lastRepeatTime = current;
        }
        return super.dispatchKeyEvent(event) || (useJoinFocusFinder && event.getAction() == KeyEvent.ACTION_DOWN
                && (JoinFocusFinder.getInstance().searchFocus(this, event) || onUnhandledKey(event) || isDirectionBlocked(event)));
    }

    /**
     * Null disables shaking; otherwise the list replaces the previous one.
     */
    public void setShakeDirection(ReadableArray directions) {
        if(directions == null) {
            mShakeEdges = null;
        } else {
            mShakeEdges = new ArrayList<>();
            for(int i = 0; i < directions.size(); i++) {
                mShakeEdges.add(directions.getString(i));
            }
        }
        Log.d("IPNView", "setShakeDirection " + mShakeEdges);
    }


    /**
     * Runs only when a descendant other than this group holds focus. For each arrow key the
     * configured ACT_ redirect is tried first; if it finds nothing, the shake for that direction
     * is tried. Returns false for other keys or when neither applies.
     */
    private boolean onUnhandledKey(KeyEvent event) {
        int action = -1;
        View currentFocused = findFocus();
        if(currentFocused != this && currentFocused != null && event.getAction() == KeyEvent.ACTION_DOWN) {
            switch(event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    if(mFocusShiftEdges != null && mFocusShiftEdges.hasKey("up")) {
                        action = mFocusShiftEdges.getInt("up");
                        if(searchFocusForAction(action, currentFocused)) {
                            return true;
                        }
                    }
                    if(shakeOnDirection("up", currentFocused)) {
                        return true;
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if(mFocusShiftEdges != null && mFocusShiftEdges.hasKey("down")) {
                        action = mFocusShiftEdges.getInt("down");
                        if(searchFocusForAction(action, currentFocused)) {
                            return true;
                        }
                    }
                    if(shakeOnDirection("down", currentFocused)) {
                        return true;
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if(mFocusShiftEdges != null && mFocusShiftEdges.hasKey("left")) {
                        action = mFocusShiftEdges.getInt("left");
                        if(searchFocusForAction(action, currentFocused)) {
                            return true;
                        }
                    }
                    if(shakeOnDirection("left", currentFocused)) {
                        return true;
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if(mFocusShiftEdges != null && mFocusShiftEdges.hasKey("right")) {
                        action = mFocusShiftEdges.getInt("right");
                        if(searchFocusForAction(action, currentFocused)) {
                            return true;
                        }
                    }
                    if(shakeOnDirection("right", currentFocused)) {
                        return true;
                    }
                    break;
            }
        }
        return false;
    }

    /**
     * Returns true whenever the direction is listed, consuming the key even though focus does not
     * move. The animation root is the host of the focused view's nearest ViewGroupSelector, or
     * this group if there is none. Left and up pass 1, right and down pass -1, and the boolean
     * marks horizontal shakes. The previous animator is handed in and the returned one kept for
     * the next shake.
     */
    private boolean shakeOnDirection(String direction, View currentFocused) {
        if(mShakeEdges != null && mShakeEdges.contains(direction)) {
            //向代理容器寻找第一级的IViewSelector并用此容器作为Shake的根视图
            ViewGroupSelector vgs = ViewGroupSelector.getParentSelector(currentFocused);
            View root;
            if(vgs != null && vgs.getHost() != null) {
                root = vgs.getHost();
            } else {
                root = this;
            }
            if("left".equals(direction)) {
                anim = AnimUtils.startShakeAnimator(anim, root, currentFocused, 1, true); //左
            } else if("right".equals(direction)) {
                anim = AnimUtils.startShakeAnimator(anim, root, currentFocused, -1, true); //右
            } else if("up".equals(direction)) {
                anim = AnimUtils.startShakeAnimator(anim, root, currentFocused, 1, false); //上
            } else if("down".equals(direction)) {
                anim = AnimUtils.startShakeAnimator(anim, root, currentFocused, -1, false);//下
            }
            Log.d("IPNView", "shakeOnDirection " + direction);
            return true;
        }
        return false;
    }

    /**
     * Builds the focused view's rectangle from ScreenUtils offsets relative to this group and the
     * view's size. It then moves the rectangle onto or just past an edge according to the ACT_
     * code and asks JoinFocusFinder for the next view from there in the chosen direction. Succeeds
     * only if a different view is found and accepts focus; an unknown code returns false without
     * searching.
     */
    private boolean searchFocusForAction(int action, View currentFocused) {
        int newDirection = -1;
        Rect rect = new Rect();
        rect.left = ScreenUtils.getLeftInWindow(currentFocused, this);
        rect.right = rect.left + currentFocused.getWidth();
        rect.top = ScreenUtils.getTopInWindow(currentFocused, this);
        rect.bottom = rect.top + currentFocused.getHeight();

        // Keeps the width and slides to the left edge: left 300, right 500 becomes 0..200, then
        // searches down.
        if(action == ACT_LEFT_DOWN) {
            rect.right -= rect.left;
            rect.left = 0;
            newDirection = View.FOCUS_DOWN;
        } else if(action == ACT_RIGHT_UP) {
            if(getWidth() > rect.right) {
                rect.right = getWidth();
                rect.left = rect.right - currentFocused.getWidth();
            }
            newDirection = View.FOCUS_UP;
        } else if(action == ACT_LEFT_RIGHT) {
            // move to 0 point
            int offset = rect.right;
            // Slides so the right side sits at 0: 300..500 becomes -200..0, just left of the
            // group, then searches right.
            if(offset > 0) {
                rect.left -= offset;
                rect.right -= offset;
            }
            newDirection = View.FOCUS_RIGHT;
        } else if(action == ACT_RIGHT_LEFT) {
            int offset = rect.left;
            if(getWidth() > offset) {
                offset = getWidth() - offset;
                rect.left += offset;
                rect.right += offset;
            }
            newDirection = View.FOCUS_LEFT;
        } else if(action == ACT_UP_RIGHT) {
            int offset = rect.top;
            if(offset > 0) {
                rect.top -= offset;
                rect.bottom -= offset;
            }
            newDirection = View.FOCUS_RIGHT;
        } else if(action == ACT_DOWN_LEFT) {
            // Moves the rectangle to start at the bottom edge. The search direction is FOCUS_LEFT.
            int offset = rect.bottom;
            // With height 720, top 100 and bottom 200 become 620..720, flush with the bottom edge.
            if(getHeight() > offset) {
                offset = getHeight() - offset;
                rect.top += offset;
                rect.bottom += offset;
            }
            newDirection = View.FOCUS_LEFT;
        } else if(action == ACT_UP_DOWN) {
            int offset = rect.bottom;
            if(offset > 0) {
                rect.top -= offset;
                rect.bottom -= offset;
            }
            newDirection = View.FOCUS_DOWN;
        } else if(action == ACT_DOWN_UP) {
            // Places the rectangle starting at the bottom edge. The search direction here is
            // FOCUS_UP.
            int offset = rect.top;
            // With height 720, 100..200 becomes 720..820, just below the group.
            if(getHeight() > offset) {
                offset = getHeight() - offset;
                rect.top += offset;
                rect.bottom += offset;
            }
            newDirection = View.FOCUS_UP;
        }
        if(newDirection != -1) {
            Log.d("IPNView", "searchFocusForAction action = " + action + ", direction=" + newDirection + ", rect =" + rect);
            View next = JoinFocusFinder.getInstance().findNextFocusFromRect(this, rect, newDirection);
            Log.d("IPNView", "searchFocusForAction next = " + next + ", this = " + this);
            if(next != null && next != currentFocused && next.requestFocus()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Consumes the key when its code is listed, as the last step of the fallback chain.
     */
    private boolean isDirectionBlocked(KeyEvent event) {
        return blockEdgeKeys.contains(event.getKeyCode());
    }

    /**
     * Corner radius; above 0 enables rounded clipping. The paint, path and rect are reused across
     * draws.
     */
    private float radius;
    private final Paint mClipPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path clipPath = new Path();
    private final RectF rect = new RectF();

    /**
     * When outline clipping is unavailable, content is drawn into an offscreen layer and then
     * masked with mClipPaint, whose transfer mode setRadius chose. In the first branch the path is
     * the full rectangle minus the rounded rectangle, i.e. only the four corners, erased with
     * DST_OUT. In the other branch the rounded rectangle itself is drawn with DST_IN, so only its
     * inside is kept. This condition must stay the exact opposite of the DST_IN condition in
     * setRadius.
     */
    @Override
    public void draw(Canvas canvas) {
        if(radius > 0 && (Build.VERSION.SDK_INT < 21 || !supportOutline())) {
            int x = 0, y = 0;
            int w = getWidth(), h = getHeight();
            final int saveCount = canvas.saveLayer(x, y, w, h, null, Canvas.ALL_SAVE_FLAG);
            super.draw(canvas);
            clipPath.reset();
            rect.set(x, y, w, h);
            clipPath.addRoundRect(rect, radius, radius, Path.Direction.CW);
            if(Build.VERSION.SDK_INT > 27 || (cornerClipType == 1 && Build.VERSION.SDK_INT >= 19)) {
                Path exclude = new Path();
                rect.set(x, y, w, h);
                exclude.addRect(rect, Path.Direction.CW);
                exclude.op(clipPath, Path.Op.DIFFERENCE);
                canvas.drawPath(exclude, mClipPaint);
            } else {
                canvas.drawPath(clipPath, mClipPaint);
            }
            canvas.restoreToCount(saveCount);
        } else {
            super.draw(canvas);
        }
    }

    /**
     * With outline support, clipping is done by the view outline. Otherwise the layer type and
     * paint mode are set, and setWillNotDraw stays false while a radius is set so draw runs even
     * without a background.
     */
    public void setRadius(float radius) {
        this.radius = radius;
        if(supportOutline()) {
            setupOutline();
        } else {
            setLayer();
            if(Build.VERSION.SDK_INT <= 27 && (cornerClipType != 1 || Build.VERSION.SDK_INT < 19)) {
                mClipPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            } else {
                mClipPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
            }
            setWillNotDraw(getBackground() == null && radius <= 0);
            invalidate();
        }
    }

    /**
     * The provider reads the radius field on each call; a radius of 0 or less removes the outline
     * and clipping. Below API 21 nothing happens.
     */
    private void setupOutline() {
        if(Build.VERSION.SDK_INT >= 21) {
            if(radius > 0) {
                setOutlineProvider(new ViewOutlineProvider() {
                    @Override
                    public void getOutline(View view, Outline outline) {
                        outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
                    }
                });
                setClipToOutline(true);
            } else {
                setOutlineProvider(null);
                setClipToOutline(false);
            }
        }
    }

    /**
     * True only on API 21 or later with outline equal to 1.
     */
    private boolean supportOutline() {
        return Build.VERSION.SDK_INT >= 21 && outline == 1;
    }

    public void setLayer() {
        if(enableHardwareLayer && radius > 0) {
            setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            setLayerType(View.LAYER_TYPE_NONE, null);
        }
    }

    /**
     * Keeps the drawable locally so getDrawable can return it.
     */
    public void setSelector(Drawable drawable) {
        mViewGroupSelector.setSelector(drawable);
        this.selector = drawable;
    }

    public void setDrawSelectorOnTop(boolean drawSelectorOnTop) {
        mViewGroupSelector.setDrawSelectorOnTop(drawSelectorOnTop);
    }

    public ViewGroupSelector getViewGroupSelector() {
        return mViewGroupSelector;
    }

    /**
     * The previous selector is released before replacement; null is accepted, since each drawing
     * and focus hook checks for it.
     */
    public void setViewGroupSelector(ViewGroupSelector selector) {
        if(mViewGroupSelector != null) {
            mViewGroupSelector.release();
        }
        mViewGroupSelector = selector;
        postInvalidate();
    }

    public void setClipToPadding(boolean clipToPadding) {
        this.clipToPadding = clipToPadding;
        super.setClipToPadding(clipToPadding);
    }

    /**
     * The canvas is saved before the selector's pre-draw step so drawChild or the end of this
     * method can undo it. useBeforeDrawFocus is true only when the group holds focus, does not
     * clip to padding, and the selector asks to bring focus to the front.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        if(mViewGroupSelector != null) {
            saveCount = canvas.save();
            mViewGroupSelector.useBeforeDrawFocus = hasFocus() && !clipToPadding && mViewGroupSelector.isBringFocusToFront();
            mViewGroupSelector.beforeDispatchDraw(canvas);
        }
        super.dispatchDraw(canvas);
        if(mViewGroupSelector != null) {
            mViewGroupSelector.afterDispatchDraw(canvas);
        }
        if(saveCount != -1) {
            canvas.restoreToCount(saveCount);
        }
    }

    /**
     * On reaching the child that holds focus, the saved canvas state is restored early and
     * saveCount is set to -1 so dispatchDraw skips its own restore. The selector's focus pre-draw
     * then runs before that child is drawn.
     */
    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        if(mViewGroupSelector != null && mViewGroupSelector.useBeforeDrawFocus && child.hasFocus()) {
            canvas.restoreToCount(saveCount);
            saveCount = -1;
            mViewGroupSelector.beforeDrawFocus(canvas);
        }
        boolean drawn = super.drawChild(canvas, child, drawingTime);
        return drawn;
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if(mViewGroupSelector != null) {
            mViewGroupSelector.onWindowFocusChanged(hasWindowFocus);
        }
    }

    /**
     * Window visibility is forwarded as a window focus flag: visible counts as focused.
     */
    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if(mViewGroupSelector != null) {
            mViewGroupSelector.onWindowFocusChanged(visibility == View.VISIBLE);
        }
    }

    /**
     * A TYPE_VIEW_SELECTED event from any descendant tells the selector that focus moved.
     */
    @Override
    public boolean requestSendAccessibilityEvent(View child, AccessibilityEvent event) {
        if(mViewGroupSelector != null && event != null && event.getEventType() == AccessibilityEvent.TYPE_VIEW_SELECTED) {
            mViewGroupSelector.notifyFocusChanged();
        }
        return super.requestSendAccessibilityEvent(child, event);
    }


    /**
     * Only TYPE_SELECTOR is known; other ids return null.
     */
    @Override
    public Drawable getDrawable(String resId) {
        if(TYPE_SELECTOR.equals(resId)) {
            return selector;
        }
        return null;
    }

    @Override
    public void setDrawable(String resId, Drawable drawable) {
        if(TYPE_SELECTOR.equals(resId)) {
            setSelector(drawable);
        }
    }

    /**
     * Only logs when a descendant holding focus is removed; no restore is attempted here.
     */
    @Override
    public void removeAllViewsInLayout() {
        if(hasFocus() && !isFocused()) {
            Log.d("IPNView", "removeAllViewsInLayout removing focus view in " + this);
        }
        super.removeAllViewsInLayout();
    }

    /**
     * Schedules focus restoration before the focused child goes away, unless a restore is already
     * pending.
     */
    @Override
    public void removeView(View view) {
        if(pendingTag == null && view != null && view.hasFocus()) {
            Log.d("IPNView", "removeView removing focus view " + view + " from " + this);
            maybeResumeFocus(view);
        }
        super.removeView(view);
    }

    @Override
    public void removeViewsInLayout(int start, int count) {
        checkFocusRemoved(start, count);
        super.removeViewsInLayout(start, count);
    }

    /**
     * Acts only when focus is inside a descendant, not on this group; the first focused child in
     * the range triggers a restore and the scan stops.
     */
    protected void checkFocusRemoved(int start, int count) {
        if(pendingTag == null && hasFocus() && !isFocused()) {
            for(int i = start; i < start + count; i++) {
                View view = getChildAt(i);
                if(view != null && view.hasFocus()) {
                    Log.d("IPNView", "removeViewsInLayout removed i = " + i + " removing focus view " + view + " from " + this);
                    maybeResumeFocus(view);
                    return;
                }
            }
        }
    }

    /**
     * The child is looked up only when no restore is pending, so with one pending this is a plain
     * removal.
     */
    @Override
    public void removeViewAt(int index) {
        View view = null;
        if(pendingTag == null) {
            view = getChildAt(index);
        }
        if(view != null && view.hasFocus()) {
            Log.d("IPNView", "removeViewAt " + index + " removing focus view " + view + " from " + this + ", tag = " + view.getTag());
            maybeResumeFocus(view);
        }
        super.removeViewAt(index);
    }

    /**
     * Views without a tag are ignored. Otherwise the tag is remembered, the nearest parent
     * selector is frozen, and a task is queued via runOnUiQueueThread. That task looks up a view
     * with the same tag in this group, focuses it if found, unfreezes the selector and clears
     * pendingTag.
     */
    protected void maybeResumeFocus(View curView) {
        final Object tag = curView.getTag();
        if(tag != null) {
            pendingTag = tag;
            ReactContext reactContext = UIManagerHelper.getReactContext(this);
            final ViewGroupSelector selector = ViewGroupSelector.getParentSelector(curView);
            if(selector != null) {
                selector.setFreezeType(1);
            }
            reactContext.runOnUiQueueThread(() -> {
                View v = IPNViewGroup.this.findViewWithTag(tag);
                Log.d("IPNView", "try to resume removed focus tag " + tag + ", v=" + v);
                if(v != null) {
                    v.requestFocus();
                }
                if(selector != null) {
                    selector.setFreezeType(0);
                }
                pendingTag = null;
            });
        }
    }

    /**
     * Returns the context itself if it is an Activity, else the current activity of a
     * ThemedReactContext, else null.
     */
    public Activity getCurrentActivity() {
        Context context = getContext();
        if(context instanceof Activity) {
            return (Activity) context;
        } else if(context instanceof ThemedReactContext) {
            ThemedReactContext reactContext = (ThemedReactContext) context;
            if(reactContext.hasCurrentActivity()) {
                return reactContext.getCurrentActivity();
            }
        }
        return null;
    }

    /**
     * Replays fragments requested before attachment, then empties the queue so they are not added
     * twice.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        for(MenuEntry mi : pendingFragments) {
            addFragment(mi);
        }
        pendingFragments.clear();
    }

    /**
     * When the new child is the view of a hosted fragment, it is sized exactly to this group's
     * measured size and placed at 0,0.
     */
    @Override
    public void addView(View child, int index, LayoutParams params) {
        super.addView(child, index, params);
        if(!addedFragments.isEmpty()) {
            for(String id : addedFragments.keySet()) {
                View v = findFragmentView(id);
                if(v == child) {
                    v.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
                    v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
                }
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    /**
     * Fragment views are re-laid out after the default layout, so they keep matching the group's
     * size.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        layoutFragmentViews();
    }

    /**
     * Each layout request also posts a fragment-view pass, so fragment views follow size changes
     * after the pending layout.
     */
    @Override
    public void requestLayout() {
        super.requestLayout();
        post(() -> {
            layoutFragmentViews();
        });
    }

    /**
     * Measures each fragment view at exactly this group's measured width and height and places it
     * at the top-left; fragments whose view is not created yet are skipped.
     */
    private void layoutFragmentViews() {
        if(addedFragments == null || addedFragments.isEmpty()) {
            return;
        }
        for(String id : addedFragments.keySet()) {
            View v = findFragmentView(id);
            if(v != null) {
                v.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
                v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
            }
        }
    }

    /**
     * Without a window token the entry is queued for onAttachedToWindow. Otherwise any fragment
     * with the same id is removed first. The factory result is then added into this view's id
     * under the tag "IPNView" plus the id, and its manager type is recorded. The androidx branch
     * needs the current activity to be a FragmentActivity; results of neither type are not
     * recorded.
     */
    public void addFragment(MenuEntry mi) {
        IBinder token = getWindowToken();
        if(token == null) {
            pendingFragments.add(mi);
            return;
        }
        removeFragment(mi.id, false);
        Object fragment = FragmentFactory.createFragment(mi);
        Log.i("IPNView", getId() + " addFragment " + mi.id + ", fragment = " + fragment + ", windowToken = " + token);
        if(fragment instanceof Fragment) {
            Activity context = getCurrentActivity();
            FragmentManager fm = context.getFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.add(getId(), (Fragment) fragment, "IPNView" + mi.id);
            transaction.commit();
            addedFragments.put(mi.id, 0);
        } else if(fragment instanceof androidx.fragment.app.Fragment) {
            FragmentActivity context = (FragmentActivity) getCurrentActivity();
            androidx.fragment.app.FragmentManager fm = context.getSupportFragmentManager();
            androidx.fragment.app.FragmentTransaction transaction = fm.beginTransaction();
            transaction.add(getId(), (androidx.fragment.app.Fragment) fragment, "IPNView" + mi.id);
            transaction.commit();
            addedFragments.put(mi.id, 1);
        }
    }

    /**
     * Commits each removal without waiting, then runs pending transactions once per manager type
     * that had removals.
     */
    public void removeAllFragments() {
        if(addedFragments.isEmpty()) {
            return;
        }
        Log.i("IPNView", "removeAllFragments " + addedFragments.keySet());
        Set<Integer> types = new HashSet<>();
        Integer removed;
        for(String id : addedFragments.keySet()) {
            removed = removeFragment(id, false);
            if(removed != null) {
                types.add(removed);
            }
        }
        if(types.contains(0)) {
            Activity context = getCurrentActivity();
            FragmentManager fm = context.getFragmentManager();
            fm.executePendingTransactions();
        }
        if(types.contains(1)) {
            FragmentActivity context = (FragmentActivity) getCurrentActivity();
            androidx.fragment.app.FragmentManager fm = context.getSupportFragmentManager();
            fm.executePendingTransactions();
        }
    }

    /**
     * Returns the removed type, or null when the id was unknown; sync runs the removal at once
     * instead of leaving it queued.
     */
    public Integer removeFragment(String id, boolean sync) {
        Integer type = addedFragments.remove(id);
        Log.i("IPNView", "removeFragment id = " + id + ", type = " + type);
        if(type != null) {
            if(type == 0) {
                Activity context = getCurrentActivity();
                FragmentManager fm = context.getFragmentManager();
                Fragment fragment = fm.findFragmentByTag("IPNView" + id);
                if(fragment != null) {
                    FragmentTransaction transaction = fm.beginTransaction();
                    transaction.remove(fragment);
                    transaction.commit();
                    if(sync) {
                        fm.executePendingTransactions();
                    }
                }
            } else if(type == 1) {
                FragmentActivity context = (FragmentActivity) getCurrentActivity();
                androidx.fragment.app.FragmentManager fm = context.getSupportFragmentManager();
                androidx.fragment.app.Fragment fragment = fm.findFragmentByTag("IPNView" + id);
                if(fragment != null) {
                    androidx.fragment.app.FragmentTransaction transaction = fm.beginTransaction();
                    transaction.remove(fragment);
                    transaction.commit();
                    if(sync) {
                        fm.executePendingTransactions();
                    }
                }
            }
        }
        return type;
    }

    /**
     * Returns an android.app.Fragment or an androidx Fragment according to the recorded type, or
     * null for empty or unknown ids.
     */
    public Object findFragment(String id) {
        if(TextUtils.isEmpty(id)) {
            return null;
        }
        Integer type = addedFragments.get(id);
        Log.i("IPNView", "findFragment id = " + id + ", type = " + type);
        if(type != null) {
            if(type == 0) {
                Activity context = getCurrentActivity();
                FragmentManager fm = context.getFragmentManager();
                return fm.findFragmentByTag("IPNView" + id);
            } else if(type == 1) {
                FragmentActivity context = (FragmentActivity) getCurrentActivity();
                androidx.fragment.app.FragmentManager fm = context.getSupportFragmentManager();
                return fm.findFragmentByTag("IPNView" + id);
            }
        }
        return null;
    }

    /**
     * Also returns null when the fragment exists but has not created its view yet.
     */
    public View findFragmentView(String id) {
        if(TextUtils.isEmpty(id)) {
            return null;
        }
        Integer type = addedFragments.get(id);
        if(type != null) {
            if(type == 0) {
                Activity context = getCurrentActivity();
                FragmentManager fm = context.getFragmentManager();
                Fragment fragment = fm.findFragmentByTag("IPNView" + id);
                if(fragment != null) {
                    return fragment.getView();
                }
            } else if(type == 1) {
                FragmentActivity context = (FragmentActivity) getCurrentActivity();
                androidx.fragment.app.FragmentManager fm = context.getSupportFragmentManager();
                androidx.fragment.app.Fragment fragment = fm.findFragmentByTag("IPNView" + id);
                if(fragment != null) {
                    return fragment.getView();
                }
            }
        }
        return null;
    }

    /**
     * Forwards the hint to the fragment; empty or unknown ids are ignored.
     */
    public void setFragmentVisibleHint(String id, boolean visibleHint) {
        if(TextUtils.isEmpty(id)) {
            return;
        }
        Integer type = addedFragments.get(id);
        Log.i("IPNView", "setFragmentVisibleHint id = " + id + ", type = " + type + ", visible = " + visibleHint);
        if(type != null) {
            if(type == 0) {
                Activity context = getCurrentActivity();
                FragmentManager fm = context.getFragmentManager();
                Fragment fragment = fm.findFragmentByTag("IPNView" + id);
                if(fragment != null) {
                    fragment.setUserVisibleHint(visibleHint);
                }
            } else if(type == 1) {
                FragmentActivity context = (FragmentActivity) getCurrentActivity();
                androidx.fragment.app.FragmentManager fm = context.getSupportFragmentManager();
                androidx.fragment.app.Fragment fragment = fm.findFragmentByTag("IPNView" + id);
                if(fragment != null) {
                    fragment.setUserVisibleHint(visibleHint);
                }
            }
        }
    }

}
