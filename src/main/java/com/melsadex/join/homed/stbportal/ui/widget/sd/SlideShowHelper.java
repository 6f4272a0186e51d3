/*
 * Runs an auto-advancing carousel of programs inside a given parent ViewGroup, which keeps the
 * focus and passes clicks, focus changes and keys to the page on screen. A handler loop moves the
 * pager forward every switchDelay ms while active is true. The same handler carries a delayed
 * tracking task, so clearing it stops both. As the pager's overlay, beforeDraw and then draw clip
 * the canvas and paint the indicator dots on top. showItems builds or refreshes a looping adapter,
 * and expand-offset calls pass between the page views and the parent container.
 */
package com.melsadex.join.homed.stbportal.ui.widget.sd;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager2;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.ViewParent;

import cn.melsadex.android.Log;
import cn.melsadex.android.LogHelper;
import cn.melsadex.android.net.imgcache.IDrawableHost;
import cn.melsadex.android.net.imgcache.ImageFetcher;
import cn.melsadex.android.net.imgcache.ImageWorker;
import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.util.ViewGroupSelector;
import cn.melsadex.android.util.WeakRefHandler;
import cn.melsadex.android.widget.ArrayPagerAdapter;
import cn.melsadex.android.widget.IExpandView;
import cn.melsadex.android.widget.IExpandViewGroup;

import com.melsadex.join.homed.lib.data.homed.Program;
import com.melsadex.join.homed.stb.AppICHelper;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.homed.stbportal.ThemeWidgetBuilder;
import com.melsadex.join.homed.stbportal.domain.LayoutTemplate;
import com.melsadex.join.homed.stbportal.ui.HomedProgramView;
import com.melsadex.join.homed.stbportal.ui.widget.BaseLine;
import com.melsadex.join.homed.stbportal.ui.widget.ItemHolder;
import com.melsadex.join.homed.stbportal.ui.widget.ProgramAdapter;

import java.util.List;

public class SlideShowHelper implements ViewPager2.IOverlay, View.OnClickListener, View.OnFocusChangeListener, View.OnKeyListener, ViewPager2.OnPageChangeListener, ViewGroupSelector.IFocusRegionHandler, IExpandView {
    static String TAG = SlideShowHelper.class.getSimpleName();
    private ViewPager2 pager;
    private View pagerWrap;
    /**
     * Gates the auto-advance loop: handleMessage only advances and reschedules while this is true,
     * and only setActive changes it.
     */
    private boolean active;
    /**
     * Milliseconds between automatic advances, also the pause after a key press or setCurrentItem;
     * configSlideShow replaces it only with a positive template value.
     */
    public int switchDelay = 3000;

    public int slideshowIndex;    // 首页起始index
    public BaseLine baseLine;

    public int textSize;
    public int normalTextColor;
    public int selectTextColor;

    public Drawable normalBg;
    public Drawable selectBg;
    /**
     * Extra width of the selected dot as a fraction of radius: with radius 9 and selectZoom 1 the
     * selected dot is 18 wide and the others 9.
     */
    public float selectZoom;  // 加权(1+n)
    public int paddingRight;
    /**
     * The chained assignment gives both side paddings 20dp; the paddingRight field above has no
     * initializer of its own and gets its value here.
     */
    public int paddingLeft = paddingRight = SysUtils.dp2px(20);
    public int paddingBottom = SysUtils.dp2px(32);
    public int space = SysUtils.dp2px(14);
    /**
     * Used as the height and the normal width of each indicator dot, and as the corner radius in
     * setupOutline.
     */
    public float radius = SysUtils.dp2px(9.0F);
    /**
     * NO_GRAVITY is neither CENTER_HORIZONTAL nor LEFT, so by default draw takes its right-aligned
     * branch.
     */
    public int indicatorGravity = Gravity.NO_GRAVITY;

    /**
     * Fill colors used only when normalBg or selectBg is missing; colorNormal is white with
     * partial alpha.
     */
    public int colorSelect = 0xffffffff;
    public int colorNormal = 0x60ffffff;

    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Set when the auto-advance wraps to page 0; the delayed tracking task then skips tracking if
     * the single-bob option is on.
     */
    private boolean singleBobEnd = false;
    public boolean displayFocusIcon = true;
    public boolean displayIndicator = true;

    /**
     * Each message moves one page forward and queues the next. With more than one item the adapter
     * reports Integer.MAX_VALUE pages, so count is that size and the wrap to 0 only happens at
     * that bound; with one item count is 1 and nothing moves.
     */
    private Handler.Callback callback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            LogHelper.i("SlideShowHelper handleMessage active:" + active);
            if (active) {
                PagerAdapter adapter = pager.getAdapter();
                if (adapter != null) {
                    int count = adapter.getCount();
                    if (count > 1) {
                        int cur = pager.getCurrentItem();
                        cur++;
                        if (cur >= count) {
                            cur = 0;
                            singleBobEnd = true;
                        }
                        pager.setCurrentItem(cur);
                        // Re-applies the focus frame to the page views after the move, but only
                        // while the wrapper holds focus.
                        if (pagerWrap.hasFocus()) {
                            toggleItemFocus(true);
                        }
                    }
                }
                // 下一条消息
                handler.sendEmptyMessageDelayed(0, switchDelay);
            }
            // Returning false lets the Handler also run its own handleMessage, as Handler.Callback
            // defines.
            return false;
        }
    };
    /**
     * Every timer uses message what 0 or a posted Runnable on this handler, so
     * removeCallbacksAndMessages(null) stops the loop and any pending tracking task together.
     */
    private Handler handler = new WeakRefHandler(callback);
    /**
     * How far the indicator row is raised above its normal bottom position; set by getExpandOffset
     * or expandChild and cleared by setExpandOffset(null).
     */
    private int mExpandHeight = 0;
    private int mIndicatorBgHeight = 0;
    public Drawable indicatorBg;

    /**
     * Adds the pager as the parent's child and makes the parent the focusable view that receives
     * click, focus and key events.
     */
    public SlideShowHelper(ViewGroup parent) {
        pagerWrap = parent;

        pager = new InnerPager(parent.getContext());
        // The 25dp top padding and the matching negative top margin keep the pages where they
        // would be, but extend the pager 25dp upward; with clipping off, page content can draw
        // into that band.
        int h = SysUtils.dp2px(25);
        pager.setPadding(0, h, 0, 0);
        parent.setClipChildren(false);
        parent.setFocusable(true);
        parent.addView(pager);
        // Assumes the parent gives MarginLayoutParams to added children; any other type throws
        // ClassCastException here.
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) pager.getLayoutParams();
        lp.topMargin = -h;
        pager.setLayoutParams(lp);

        // The pager itself never takes focus; keys reach it only through onKey on the parent.
        pager.setFocusable(false);
        pager.setClipChildren(false);
        pager.setClipToPadding(false);
        pager.setPageScrollDuration(500);
        // Makes the pager call beforeDraw and draw, which save and then restore the canvas around
        // the indicator drawing.
        pager.overlayDrawer = this;
        pager.setOnPageChangeListener(this);
        // 可配置的透明度切换效果
        String transformFlag =  BusinessConfig.getExtOption("portal.slide.alpha.transformer");
        Log.d(TAG,"alphaTransformer = "+transformFlag);
        if (TextUtils.equals("1",transformFlag)){
            pager.setPageTransformer(false,new AlphaPageTransformer());
        }
        parent.setOnClickListener(this);
        parent.setOnFocusChangeListener(this);
        parent.setOnKeyListener(this);
    }

    /**
     * Copies indicator styling from a theme button item; a null item keeps every default, and each
     * field is replaced only when the item supplies it.
     */
    public void setIndicator(ThemeManager.Theme holder, ThemeManager.ButtonItem item) {
        if (item == null) {
            return;
        }
        normalBg = holder.syncGetImgOrGradient(item.bg);
        selectBg = holder.syncGetImgOrGradient(item.bg_select);
        selectZoom = item.focus_zoom;
        if (!TextUtils.isEmpty(item.text_color))
            normalTextColor = Color.parseColor(item.text_color);
        if (!TextUtils.isEmpty(item.text_color_select))
            selectTextColor = Color.parseColor(item.text_color_select);
        if (!TextUtils.isEmpty(item.layout_gravity))
            indicatorGravity = ThemeWidgetBuilder.parseGravity(item.layout_gravity);


        // A text size id takes precedence: if it is set but the theme has no size for it, textSize
        // stays unchanged and text_size is ignored.
        if (!TextUtils.isEmpty(item.text_size_id)) {
            //得到textsize
            Integer dp = holder.getTextSize(item.text_size_id);
            if (dp != null) {
                textSize = SysUtils.dp2px(dp);
            }
        } else if (item.text_size > 0) {
            textSize = SysUtils.dp2px(item.text_size);
        }

        // radius comes from bounds width converted from dp, or else from normalBg's intrinsic
        // width in pixels without conversion, or else keeps 9dp.
        if (item.bounds != null) {
            radius = SysUtils.dp2px(item.bounds.width());
        } else if (normalBg != null) {
            int normalBgW = normalBg.getIntrinsicWidth();
            if (normalBgW > 0)
                radius = normalBgW;
        }
        if (item.gap != null) {
            space = SysUtils.dp2px(item.gap);
        }
        if (item.margin != null) {
            paddingRight = SysUtils.dp2px(item.margin.right);
            paddingBottom = SysUtils.dp2px(item.margin.bottom);
            paddingLeft = SysUtils.dp2px(item.margin.left);
        }
        Log.d(TAG, "options = " + item.options);
        if (item.options != null) {
            String bgUrl = item.options.get("indicatorBg");
            Log.d(TAG, "indicatorBgUrl = " + bgUrl);
            if (!TextUtils.isEmpty(bgUrl)) {
                indicatorBg =  holder.syncGetImgOrGradient(bgUrl);
                if (indicatorBg != null) {
                    mIndicatorBgHeight = indicatorBg.getIntrinsicHeight();
                    // An intrinsic height of -1 means the drawable has no natural size, so the
                    // bounds height is used as given, without dp conversion.
                    if (mIndicatorBgHeight == -1 && item.bounds != null) {
                        mIndicatorBgHeight = item.bounds.height();
                    }
                }
            }
        }
        Log.d(TAG, "setIndicator text size=" + textSize + ", normalColor=" + normalTextColor + ", selectColor=" + selectTextColor
                + ", normalBg=" + normalBg + ", selectBg=" + selectBg + ", selectZoom=" + selectZoom
                + ", indicatorGravity=" + indicatorGravity + ", radius=" + radius + ", space=" + space
                + ", paddingRight=" + paddingRight + ", paddingBottom=" + paddingBottom
                + ", indicatorBg=" + indicatorBg + ", mIndicatorBgHeight=" + mIndicatorBgHeight);
    }

    /**
     * A slideshowtime of zero or less keeps the current delay.
     */
    public void configSlideShow(LayoutTemplate template) {
        if (template.slideshowtime > 0) {
            switchDelay = template.slideshowtime;
        }
    }

    public static class AlphaPageTransformer implements ViewPager2.PageTransformer {

        private static final float MIN_ALPHA = 0.0f;

        /**
         * position is 0 for the centered page and -1 or 1 one page away. Translating by
         * -pageWidth*position cancels the pager's scroll, so pages stay in place and only fade: at
         * 0.25 the shift is -0.25 width and alpha 0.75. Beyond one page alpha is 0.
         */
        @Override
        public void transformPage(View view, float position) {
            int pageWidth = view.getWidth();

            if (position < -1f) {
                view.setAlpha(MIN_ALPHA);
            } else if (position <= 1f) {
                if (position < 0) {
                    view.setTranslationX(-pageWidth * position);
                } else {
                    view.setTranslationX(pageWidth);
                    view.setTranslationX(-pageWidth * position);
                }
                float alphaFactor = Math.max(MIN_ALPHA, 1 - Math.abs(position));
                view.setAlpha(alphaFactor);
            } else {
                view.setAlpha(MIN_ALPHA);
            }
        }


    }
    /**
     * Canvas save count from beforeDraw; draw restores to it and sets it back to -1, so each save
     * is undone once.
     */
    int saveCount = -1;

    @Override
    public void beforeDraw(View v, Canvas canvas) {
        saveCount = canvas.save();

        int x = v.getScrollX();
        int y = v.getScrollY();
        int w = v.getRight() - v.getLeft();
        int h = v.getBottom() - v.getTop();

        // 裁剪绘制区域，底部多留出40dp
        canvas.clipRect(x, y, x + w, y + h+SysUtils.dp2px(40));
    }

    /**
     * Draws the indicator only for two or more items with displayIndicator on, then always
     * restores the canvas from beforeDraw. The current page index is taken modulo count because
     * pager positions are virtual.
     */
    @Override
    public void draw(View v, Canvas canvas) {
        ArrayPagerAdapter<?> adapter = (ArrayPagerAdapter<?>) pager.getAdapter();
        if (adapter != null) {
            int count = adapter.getItemCount();    //0123等圆的个数
            int position = count > 0 ? pager.getCurrentItem() % count : 0; //点中的圆
            int width = v.getWidth();
            int height = v.getHeight();
            if (count > 1 && displayIndicator) {
                //在绘制之前保存当前坐标，即0的位置
                float w = radius * count + (radius * selectZoom) + (space * (count - 1));
                canvas.save();
                // sx is where the first dot's x origin goes, half a radius in from its left edge:
                // centered in a 1000 wide view with the row above it is (1000-87)/2+4.5=461.
                int hgrav = (indicatorGravity & Gravity.HORIZONTAL_GRAVITY_MASK);
                float sx = 0;
                if (hgrav == Gravity.CENTER_HORIZONTAL) { // 水平居中
                    sx = (width - w) / 2 + (radius / 2);
                } else if (hgrav == Gravity.LEFT) { // 左对齐
                    sx = paddingLeft + radius / 2;
                } else { // 右对齐
                    sx = width - w - paddingRight + radius / 2;
                }

                // The background strip spans the full width at the bottom; translating by scroll X
                // keeps it fixed while the pages scroll under it.
                if (indicatorBg != null) {
                    canvas.save();
                    indicatorBg.setBounds(0,0,width,mIndicatorBgHeight);
                    canvas.translate(v.getScrollX(), height - indicatorBg.getBounds().height());
                    indicatorBg.draw(canvas);
                    canvas.restore();
                }

                // Moves the origin to the vertical middle of the dot row: radius/2 plus
                // paddingBottom above the bottom, raised further by mExpandHeight.
                canvas.translate(v.getScrollX() + sx, height - radius / 2 - paddingBottom - mExpandHeight);
                int x = 0;//每一个圆的位置
                for (int i = 0; i < count; i++) {
                    float ww = 0;
                    if (position == i) {
                        ww = radius * (1 + selectZoom);// 选中项宽度放大 (1 + selectZoom) 倍
                    } else {
                        ww = radius;
                    }

                    if (normalBg != null && selectBg != null) {
                        Drawable bg = normalBg;
                        if (i == position) // 选中
                            bg = selectBg;

                        // Each dot runs from x-radius/2 to x-radius/2+ww, so the selected dot
                        // grows only to the right.
                        int left = (int) (x - radius / 2);
                        bg.setBounds(left, (int) (-radius / 2), (int) ww + left, (int) (radius / 2));
                        bg.draw(canvas);
                    } else {
                        paint.setColor(i == position ? colorSelect : colorNormal);
                        paint.setStyle(Paint.Style.FILL);
                        RectF r = new RectF(x - radius / 2, -radius / 2, x + (ww - radius / 2), radius / 2);
                        canvas.drawRoundRect(r, radius / 2, radius / 2, paint);
                    }
                    // Numbers are drawn only when textSize and both text colors are nonzero; the
                    // label is i+1, so dots read from 1.
                    if (textSize > 0 && normalTextColor != 0 && selectTextColor != 0) {
                        paint.setTextSize(textSize);
                        paint.setTextAlign(Paint.Align.CENTER);
                        paint.setStyle(Paint.Style.STROKE);
                        paint.setColor(i == position ? selectTextColor : normalTextColor);
                        // The baseline y of (radius-textSize)/2 is set relative to the row's
                        // vertical middle.
                        canvas.drawText(String.valueOf(i % count + 1), x, (radius - textSize) / 2, paint);
                    }

                    // Moves by this dot's width plus the gap, so dots after the selected one shift
                    // right by radius*selectZoom.
                    x += ww + space;
                }
                canvas.restore();
            }
        }
        if (saveCount != -1) {
            canvas.restoreToCount(saveCount);
            saveCount = -1;
        }
    }

    /**
     * Passes a click on the parent to the ItemHolder stored as the current page's tag; a page
     * without one ignores the click.
     */
    @Override
    public void onClick(View v) {
        // 当前页
        View child = pager.getCurrentView();
        Log.d(TAG, "onClick");
        if (child != null && child.getTag() instanceof ItemHolder) {
            ItemHolder item = (ItemHolder) child.getTag();
            item.onClick(child);
        }
    }

    /**
     * Applies to every attached child that is a HomedProgramView, not only the current page.
     */
    private void toggleItemFocus(boolean focus) {
        Log.d(TAG, "toggleItemFocus focus = " + focus);
        int count = pager.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = pager.getChildAt(i);
            if (child instanceof HomedProgramView) {
                HomedProgramView item = (HomedProgramView) child;
                item.setDisplayFocus(focus);
            }
        }
    }

    /**
     * When the portal.slideshow.focus option is 0, the default, a focus change restarts the timer
     * and also drops any pending tracking task. The current page's tag is then cast to ItemHolder
     * without a check.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        Log.d(TAG, "onFocusChange hasFocus = " + hasFocus);
        if (BusinessConfig.getExtNumOption("portal.slideshow.focus", 0).intValue() == 0) {
            handler.removeCallbacksAndMessages(null);
            handler.sendEmptyMessageDelayed(0, switchDelay);
        }

        toggleItemFocus(hasFocus);
        // 当前页
        View child = pager.getCurrentView();
        if (child != null) {
            ItemHolder item = (ItemHolder) child.getTag();
            item.onFocusChange(v, hasFocus);
        }
    }

    /**
     * Losing window focus stops every timer; gaining it restarts the loop, which stops again after
     * one message if active is false.
     */
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        Log.d(TAG, "onWindowFocusChanged " + hasWindowFocus);

        handler.removeCallbacksAndMessages(null);
        if (hasWindowFocus) {
            handler.sendEmptyMessageDelayed(0,switchDelay);
        }
    }

    /**
     * The first call creates the adapter. Later calls call setItems when the list changed and
     * otherwise rebind the existing pages. A Runnable posted at the end runs after this call,
     * shows the focus frame if the wrapper has focus, and asks for layout.
     */
    public void showItems(ImageFetcher fetcher, ProgramAdapter.AdapterHost host, List<Program> items) {
        ProgramAdapter pa = (ProgramAdapter) pager.getAdapter();
        Log.d(TAG, "showItems items.size = " + items.size() + ", slideshowIndex = " + slideshowIndex
                + ", getCurrentItem = " + pager.getCurrentItem() + (baseLine != null ? ", isActive = " + baseLine.isActive() : ""));
        if (pa == null) {
            Log.d(TAG, "showItems getCurrentItem = " + pager.getCurrentItem());
            // Returns to page 0 without animation before the new adapter is set, so a new list
            // does not open on an old virtual position.
            if (pager.getCurrentItem() != 0) { // 重置到第一页
                pager.setCurrentItem(0, false);
                pager.scrollTo(0, 0);
            }
            pager.setAdapter(new ProgramAdapter(fetcher, host, items) {

                // Reporting Integer.MAX_VALUE for two or more items lets the pager keep paging
                // forward; positions are later reduced modulo the real count where indexes are
                // needed.
                @Override
                public int getCount() {
                    int c = super.getCount();
                    if (c > 1) {
                        return Integer.MAX_VALUE;
                    }
                    return c;
                }

                // Copies the helper's slideshowIndex and displayFocusIcon onto the page's holder
                // before the base binding runs, so the binding sees current values.
                @Override
                public void bindData(View v, int position) {
                    ItemHolder holder = (ItemHolder) v.getTag();
                    holder.slideshowIndex = SlideShowHelper.this.slideshowIndex;
                    holder.displayFocusIcon = SlideShowHelper.this.displayFocusIcon;
                    super.bindData(v, position);
                }
            });
        } else {
            boolean changed = false;
            // A different size counts as a change without checking the items.
            if (items.size() != pa.getItemCount()) {
                changed = true;
            } else {
                for (int i = 0; i < items.size(); i++) {
                    // Compares by reference, so an equal but distinct Program still counts as a
                    // change and leads to setItems.
                    if (items.get(i) != pa.getItem(i)) {
                        changed = true;
                    }
                }
            }
            Log.d(TAG, "showItems changed = " + changed + ", focused = " + pagerWrap.isFocused());
            if (changed) {
                pa.setItems(items);
            } else {
                pager.rebindDataSetOrderly();
            }
        }
        pager.post(new Runnable() {

            @Override
            public void run() {
                // 焦点在当前栏目时,显示焦点框
                toggleItemFocus(pagerWrap.isFocused());
                // 绑定数据可能会导致 UI 变化
                pager.requestLayout();
            }
        });
    }

    /**
     * Acts only when the value changes: turning on restarts the loop and schedules tracking,
     * turning off clears every pending message and Runnable.
     */
    public void setActive(boolean active) {
        LogHelper.i("SlideShowHelper this.active :"+this.active+" ,active:"+active);
        if (this.active != active) {
            this.active = active;
            if (active) {
                handler.removeMessages(0);
                handler.sendEmptyMessageDelayed(0, switchDelay);

                trackSlideShow();
            } else {
                handler.removeCallbacksAndMessages(null);
            }
        }
    }

    /**
     * Sends parent key events to the pager only when arrow scrolling is enabled and there are
     * items; other events return false.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (!BusinessConfig.sPortalSlideShowArrowScroll)
            return false;
        ProgramAdapter pa = (ProgramAdapter) pager.getAdapter();
        if (pa == null || pa.getItemCount() == 0)
            return false;
        // 第一项按左键或最后一项按右键时不处理，交由外部移动焦点
        int position = pager.getCurrentItem() % pa.getItemCount();
        // At the first real item LEFT, or at the last RIGHT, returns false so focus can leave the
        // carousel: with 3 items and virtual position 5, 5%3=2 is last, so RIGHT is not consumed.
        if ((position == 0 && keyCode == KeyEvent.KEYCODE_DPAD_LEFT) ||
                (position == pa.getItemCount() - 1 && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)) {
            return false;
        }
        // Any key event, not only the arrows, goes to the pager; when it is consumed the wait
        // before the next automatic advance starts over.
        boolean ret = pager.dispatchKeyEvent(event);
        if (ret) {
            // 停留时间，从按键开始计时
            handler.removeMessages(0);
            handler.sendEmptyMessageDelayed(0, switchDelay);
        }
        return ret;
    }

    /**
     * position is a real index below the item count; larger values, one-item lists or an inactive
     * helper are ignored.
     */
    public void setCurrentItem(int position) {
        if (active) { // 如果可见
            ProgramAdapter pa = (ProgramAdapter) pager.getAdapter();
            if (pa != null) {
                int count = pa.getItemCount();
                if (count > 1) {
                    if (position < count) {
                        pager.setCurrentItem(position);
                        // 停留时间重新计时
                        handler.removeMessages(0);
                        handler.sendEmptyMessageDelayed(0, switchDelay);
                    }
                }
            }
        }
    }

    /**
     * Releases images of every attached page through ItemHolder.releaseView, falling back to
     * ImageWorker for drawable hosts it does not handle, then hides the focus frame and returns to
     * page 0 without animation.
     */
    public void releaseBitmaps() {
        if (pager != null) {
            int count = pager.getChildCount();
            for (int i = 0; i < count; i++) {
                View child = pager.getChildAt(i);
                if (ItemHolder.releaseView(child) == false && child instanceof IDrawableHost) {
                    ImageWorker.releaseDrawableHost((IDrawableHost) child, null);
                }
            }

            toggleItemFocus(false); // 取消焦点显示

            pager.setCurrentItem(0, false);
        }
    }

    /**
     * Read only in onPageSelected, where it gates notifying mSlideShowIml.
     */
    boolean isAutoScroll = true;//是否能自动切换
    public void enableAutoScroll(boolean enable) {
        isAutoScroll = enable;
    }

    /**
     * Receives the Program of a newly selected page.
     */
    public static interface SlideShowIml {
        public  void setCurrentItem(Program program);
    }
    SlideShowIml mSlideShowIml;
    public void setSlideShowIml(SlideShowIml slideShowIml) {
        mSlideShowIml = slideShowIml;
    }
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

    @Override
    public void onPageScrollStateChanged(int state) {    }

    /**
     * Notifies mSlideShowIml only while active and isAutoScroll are both true, passing the adapter
     * the virtual position; the page is tracked in every case.
     */
    @Override
    public void onPageSelected(int position) {
        LogHelper.i("SlideShowHelper onPageSelected:"+position+" ---"+isAutoScroll);
        if(mSlideShowIml != null){
            if (active&&isAutoScroll) {
                ProgramAdapter pa = (ProgramAdapter) pager.getAdapter();
                if (pa != null) {
                    Program program = pa.getItem(position);
                    mSlideShowIml.setCurrentItem(program);
                }
            }
        }
        trackSlideShowElement(position);
    }

    /**
     * Passes the focus region to the current page if it handles regions itself; otherwise the
     * region is left as it is.
     */
    @Override
    public void handleFocusRegion(Rect region) {
        // 当前页
        View child = pager.getCurrentView();
        if (child instanceof ViewGroupSelector.IFocusRegionHandler) {
            ViewGroupSelector.IFocusRegionHandler item = (ViewGroupSelector.IFocusRegionHandler) child;
            item.handleFocusRegion(region);
        }
    }

    /**
     * Takes the offset of the last attached HomedProgramView. The first positive bottom is stored
     * in mExpandHeight and the view redrawn so the dots rise; after that the returned bottom is
     * set to 0, so the parent does not expand a second time.
     */
    @Override
    public Rect getExpandOffset() {
        Rect rc = null;
        int count = pager.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = pager.getChildAt(i);
            if (child instanceof HomedProgramView) {
                HomedProgramView item = (HomedProgramView) child;
                rc = item.getExpandOffset();
            }
        }
        if (rc != null && rc.bottom > 0) {
            if (mExpandHeight > 0) {// 已记录扩展高度，不再重复扩展
                rc.bottom = 0;
            } else {
                mExpandHeight = rc.bottom;
                pager.invalidate();
            }
        }

        return rc;
    }

    /**
     * A null rect clears the indicator lift and redraws; either way the rect goes to every
     * attached HomedProgramView.
     */
    @Override
    public void setExpandOffset(Rect rect) {
        if (rect == null) {
            mExpandHeight = 0;
            pager.invalidate();
        }
        int count = pager.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = pager.getChildAt(i);
            if (child instanceof HomedProgramView) {
                HomedProgramView item = (HomedProgramView) child;
                item.setExpandOffset(rect);
            }
        }
    }

    /**
     * On API 21 and up, clips the view to a rounded rectangle whose corner radius is radius, read
     * when the outline is built; radius 0 or less removes the clip, and older APIs are left as
     * they are.
     */
    private void setupOutline(View v) {
        Log.d(TAG, "setupOutline SDK_INT = " + Build.VERSION.SDK_INT + ", radius = " + radius
                + ", getWidth = " + v.getWidth() + ", getHeight = " + v.getHeight() + ", v = " + v);
        if (Build.VERSION.SDK_INT >= 21) {
            if (radius > 0) {
                v.setOutlineProvider(new ViewOutlineProvider() {

                    @Override
                    public void getOutline(View view, Outline outline) {
                        Log.d(TAG, "getOutline getWidth = " + view.getWidth() + ", getHeight = " + view.getHeight()
                            + ", view = " + view);
                        outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
                    }
                });
                v.setClipToOutline(true);
            } else {
                v.setOutlineProvider(null);
                v.setClipToOutline(false);
            }
        }
    }

    /**
     * Passes a child's expand request upward only for the current page, only when the wrapper is
     * an IExpandView whose parent is an IExpandViewGroup; a null rect is ignored and who must be a
     * View.
     */
    public class InnerPager extends ViewPager2 implements IExpandViewGroup {

        public InnerPager(Context context) {
            super(context);
        }

        @Override
        public void expandChild(IExpandView who, Rect rect) {
            if (rect == null)
                return;

            View view = (View) who;
            if (view == SlideShowHelper.this.pager.getCurrentView() && SlideShowHelper.this.pagerWrap instanceof IExpandView) {
                ViewParent vp = SlideShowHelper.this.pagerWrap.getParent();
                Log.d(SlideShowHelper.TAG, "expandChild vp=" + vp + ", offset = " + rect + ", expandH=" + SlideShowHelper.this.mExpandHeight);
                if (vp instanceof IExpandViewGroup) {
                    // Once a positive height is stored, more positive requests are dropped; a
                    // bottom of 0 or less resets the stored height to 0 and is passed on.
                    if (SlideShowHelper.this.mExpandHeight > 0 && rect.bottom > 0)
                        return;
                    SlideShowHelper.this.mExpandHeight = Math.max(0, rect.bottom);
                    ((IExpandViewGroup) vp).expandChild((IExpandView) SlideShowHelper.this.pagerWrap, rect);
                }
            }
        }
    }

    /**
     * Reports a page with an index of slideshowIndex plus its real position: with slideshowIndex
     * 5, 3 items and virtual position 7, current is 1 and index 6. Requires an adapter with at
     * least one item, since count is used as the modulus.
     */
    private void trackSlideShowElement(int position) {
        ProgramAdapter pa = (ProgramAdapter) pager.getAdapter();
        if (pa == null) {
            LogHelper.i(TAG, "trackSlideShowElement adapter is null");
            return;
        }
        int count = pa.getItemCount();
        int current = position % count;
        Program program = pa.getItem(position);
        String columnId = null;
        String blockId = null;
        boolean isSubMenuProgram = false;
        if (baseLine != null) {
            columnId = AppICHelper.me.getColumnId(baseLine.lineEntry);
            isSubMenuProgram = AppICHelper.me.isSubMenuProgram(baseLine.lineEntry);
            LogHelper.i(TAG, "trackSlideShowElement position  = " + position + ", name = " + program.name + ", columnId = " + columnId + ", isSubMenuProgram = " + isSubMenuProgram);

            if(baseLine.lineEntry.blockItem != null) {
                blockId = ""+baseLine.lineEntry.blockItem.sub_id;
            }
        }
        // A program with no subject id takes the block's sub_id, which stays null when there is no
        // baseLine or block item.
        if(TextUtils.isEmpty(program._subject_id_)){
            program._subject_id_ = blockId;
            LogHelper.i(TAG, "trackSlideShowElement set _subject_id_  = " + program._subject_id_ + ", name = " + program.name);
        }
        int index = slideshowIndex + current;
        LogHelper.i(TAG, "trackSlideShowElement position  = " + position + ", name = " + program.name + ", columnId = " + columnId + ", blockId = " + blockId + ", index = " + index + ", current = " + current + ", isSubMenuProgram = " + isSubMenuProgram + ", _subject_id_ = " + program._subject_id_ + ", parent = " + program.parent);
        AppICHelper.me.trackLineEntryElement(program, index, columnId,
                "0", isSubMenuProgram);
    }

    /**
     * Schedules tracking of the current page only when baseLine exists and is active. An option
     * value of 0 waits sPortalFocusKeepTimes plus 500ms, and any other value posts with no delay.
     */
    private void trackSlideShow() {
        Log.d(TAG, "getCurrentItem = " + pager.getCurrentItem()
        + (baseLine != null ? ", isActive = " + baseLine.isActive() : ""));
        if (baseLine != null && baseLine.isActive()) {
            final int firstDelay = BusinessConfig.getExtNumOption("first.slide.show.delay",0).intValue();
            Log.d(TAG, "trackSlideShow firstDelay = " + firstDelay);
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    int currentItem = pager.getCurrentItem();
                    Log.d(TAG, "trackSlideShow run currentItem = " + currentItem);
                    // Skips tracking after the loop has wrapped and the single-bob option is
                    // "true"; the task runs on handler, so setActive(false) or a focus reset
                    // cancels it.
                    if (singleBobEnd
                            && Boolean.parseBoolean(BusinessConfig.getExtOption("enable.single.bob", "false"))) { // 单BOB播放完不track
                        return;
                    }
                    trackSlideShowElement(currentItem);

                }
            }, firstDelay == 0 ? BusinessConfig.sPortalFocusKeepTimes + 500L : 0L);
        }
    }
}
