/*
 * Shows a row of program titles over a full-size background poster, steps the row forward on a
 * timer and swaps the poster to match the current title. initCell must run before showItems,
 * because setCurrent reads absPosition and imgFetcher and the adapter reads theme. showItems
 * either installs a new adapter, replaces its items or only rebinds, and calls setCurrent whenever
 * there is an item to show; setCurrent loads the poster and re-arms the handler's single delayed
 * message. Each tick advances the pager only while it is unfocused and on screen, then re-arms
 * itself, while focusing a title moves the pager and poster to it. releaseBitmaps stops the timer
 * and drops the adapter, image and current item.
 */
package com.melsadex.join.homed.stbportal.ui;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager2;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Scroller;
import android.widget.TextView;

import cn.melsadex.android.Log;
import cn.melsadex.android.net.imgcache.BaseImageFetchTask;
import cn.melsadex.android.net.imgcache.ImageFetchListener;
import cn.melsadex.android.net.imgcache.ImageFetcher;
import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.res.ResUtils;
import cn.melsadex.android.util.WeakRefHandler;
import cn.melsadex.android.widget.ArrayPagerAdapter;

import com.melsadex.join.homed.lib.data.homed.Program;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.R;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.homed.stbportal.ThemeWidgetBuilder;
import com.melsadex.join.homed.stbportal.domain.FocusConfig;
import com.melsadex.join.homed.stbportal.ui.widget.BaseLine;
import com.melsadex.join.homed.stbportal.ui.widget.ItemHolder;
import com.melsadex.join.homed.stbportal.ui.widget.ProgramAdapter;

import java.util.List;

public class TextSlideshowLayout extends BaseMediaLayout {

    ThemeManager.Theme theme;
    ThemeManager.AbsPosition absPosition;
    ImageFetcher imgFetcher;
    BgImgView bg;
    ViewPager2 pager;
    ProgramAdapter.AdapterHost host;

    /**
     * Reused on every timer tick to hold the pager's on-screen rectangle.
     */
    Rect gRect = new Rect();
    /**
     * Delay between auto-advance ticks in milliseconds; initCell replaces it with the template's
     * slideshowtime only when that is positive.
     */
    public int switchDelay = 3000;

    /**
     * Handles message 0; for example, with 4 items a tick at page 3 wraps to page 0, and with 0 or
     * 1 items nothing moves but the timer is still re-armed.
     */
    private final Handler.Callback callback = new Handler.Callback() {
        @Override public boolean handleMessage(Message msg) {
            TextItemAdapter adapter = (TextItemAdapter) pager.getAdapter();
            // While the pager has focus the user is choosing a title, so auto-advance is skipped.
            if (adapter != null && !pager.hasFocus()) {
                int count = adapter.getCount();
                if (count > 1) {
                    // 判断控件是否可见
                    pager.getGlobalVisibleRect(gRect);
                    DisplayMetrics dm = pager.getContext().getResources().getDisplayMetrics();
                    // The pager counts as visible when its global rectangle touches the screen on
                    // both axes; edges are compared inclusively.
                    if (gRect.right >= 0 && gRect.left <= dm.widthPixels &&
                        gRect.bottom >= 0 && gRect.top <= dm.heightPixels) {
                        int current = pager.getCurrentItem();
                        if (++current >= count)
                            current = 0;
                        pager.setCurrentItem(current);
                        // The item is read back from the pager's position after the move;
                        // setCurrent must run before the rebind because bindData compares each
                        // page against current.
                        setCurrent(adapter.getItem(pager.getCurrentItem()));
                        pager.rebindDataSet();
                    }
                }
            }
            // Removing pending messages first keeps at most one tick queued, since setCurrent
            // posts message 0 too.
            handler.removeMessages(0);
            handler.sendEmptyMessageDelayed(0, switchDelay);
            return false;
        }
    };

    /**
     * Declared after callback, which it is built from; the callback reads this field only when a
     * message arrives, by which time it is set.
     */
    private final Handler handler = new WeakRefHandler(callback);

    public TextSlideshowLayout(Context context) {
        super(context);
    }

    /**
     * The background fills the layout and is pulled 20dp above its top; the 50dp-tall pager sits
     * in a wrapper pinned to the bottom with 20dp left, 50dp right and 20dp bottom margins.
     */
    @Override protected void init() {
        bg = new BgImgView(getContext());
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lp.topMargin = SysUtils.dp2px(-20);
        addView(bg, lp);
        pager = new ViewPager2(getContext());
        pager.useFocusFinder = false;
        pager.setFocusItemOffset(-3);
        pager.setMaxPageFlingDuration(375);
        // The accelerate-decelerate interpolator eases page moves in and out.
        pager.setScroller(new Scroller(getContext(), new AccelerateDecelerateInterpolator()));
        FrameLayout wrap = new FrameLayout(getContext());
        lp = new RelativeLayout.LayoutParams(-1, SysUtils.dp2px(50));
        lp.leftMargin = SysUtils.dp2px(20);
        lp.rightMargin = SysUtils.dp2px(50);
        lp.bottomMargin = SysUtils.dp2px(20);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // Lets child views draw beyond their own bounds.
        setClipChildren(false);
        pager.setPageMargin(SysUtils.dp2px(20));
        wrap.addView(pager);
        addView(wrap, lp);
    }

    /**
     * Caches the host, theme and image fetcher for later calls; a slideshowtime of 0 or less keeps
     * the current switchDelay.
     */
    public void initCell(BaseLine line, ProgramAdapter.AdapterHost host, ThemeManager.AbsPosition absPosition) {
        this.host = host;
        this.absPosition = absPosition;
        theme = host.getTheme();
        imgFetcher = line.imgFetcher;
        if (line.lineEntry.template.slideshowtime > 0)
            switchDelay = line.lineEntry.template.slideshowtime;
    }

    /**
     * Program whose poster is in bg and whose title gets the highlight bar; it is compared by
     * reference throughout.
     */
    private Program current;

    /**
     * The poster reloads only when p is a different object, but the timer is re-armed on every
     * call, so each call restarts the full delay. If the load reports a non-zero error code, bg is
     * cleared.
     */
    private void setCurrent(Program p) {
        if (current != p) {
            current = p;
            String url = ItemHolder.getPosterUrl(p, 0, false, absPosition.imgKey);
            Log.d(TAG, "setCurrent " + p.name + ", " + absPosition.imgKey + ", url=" + url);
            BaseImageFetchTask task = imgFetcher.getBaseTask(url);
            task.setListener(new ImageFetchListener() {
                @Override public void OnComplete(int errorCode) {
                    if (errorCode != 0) {
                        Log.d(TAG, "load image failed, clear drawable");
                        bg.clearDrawables();
                    }
                }
            });
            imgFetcher.loadDrawable(task, bg);
        }
        handler.removeMessages(0);
        handler.sendEmptyMessageDelayed(0, switchDelay);
    }

    /**
     * Resetting current to null makes the next setCurrent reload the poster even for the same
     * program.
     */
    @Override public void releaseBitmaps() {
        super.releaseBitmaps();
        handler.removeCallbacksAndMessages(null);
        bg.clearDrawables();
        pager.setAdapter(null);
        current = null;
    }

    /**
     * The lists count as unchanged only if they have the same size and the same objects in the
     * same order: [A,B] against [A,B] keeps the current page and just rebinds, while [A,B] against
     * [A,C] or [A] resets to A. With no adapter and an empty list, the adapter is installed but
     * setCurrent is not called, so no tick is armed.
     */
    public void showItems(List<Program> items) {
        TextItemAdapter adapter = (TextItemAdapter) pager.getAdapter();
        Log.d(TAG, "showItems adapter=" + adapter + ", items=" + items);
        if (adapter == null) {
            if (items.size() > 0)
                setCurrent(items.get(0));
            pager.setAdapter(new TextItemAdapter(items));
        } else {
            boolean changed = false;
            if (items.size() == adapter.getItemCount())
                loop: {
                    for (int i = 0; i < items.size(); i++)
                        if (items.get(i) != adapter.getItem(i)) {
                            changed = true;
                            // Leaves the labeled block at the first mismatch.
                            break loop;
                        }
                } else
                changed = true;
            if (changed) {
                if (items.size() > 0)
                    setCurrent(items.get(0));
                adapter.setItems(items);
            } else {
                if (adapter.getCount() > 0)
                    setCurrent(adapter.getItem(pager.getCurrentItem()));
                pager.rebindDataSetOrderly();
            }
        }
    }

    /**
     * Pages are focusable single-line TextViews holding each Program in their tag; a click
     * launches it and gaining focus makes it current.
     */
    class TextItemAdapter extends ArrayPagerAdapter<Program> implements View.OnClickListener, View.OnFocusChangeListener {

        public TextItemAdapter(List<Program> items) {
            setItems(items);
        }

        @Override public float getPageWidth(int position) {
            // Each title takes 0.2275 of the pager width, so about 4.4 titles fit across.
            return 0.2275f;
        }

        /**
         * The current item gets an 8dp-wide bar in the highlight color as its left compound
         * drawable, with the radius applied to the top-left and bottom-left corners only, plus 4dp
         * between bar and text; other items get 8dp side padding in place of the bar. Each branch
         * resets what the other sets because the same page is rebound when current moves.
         */
        @Override public void bindData(View page, int position) {
            Program data = getItem(position);
            TextView textView = (TextView) page;
            textView.setText(data.name);
            if (data == current) {
                GradientDrawable gd = new GradientDrawable();
                gd.setShape(GradientDrawable.RECTANGLE);
                gd.setColor(theme.primaryTextHighlightColor);
                float radius = SysUtils.dp2px(theme.posterCornerRaiusDp);
                if (radius > 0)
                    gd.setCornerRadii(new float[] {radius, radius, 0, 0, 0, 0, radius, radius});
                textView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                gd.setSize(SysUtils.dp2px(8), SysUtils.dp2px(50));
                textView.setPadding(0, 0, SysUtils.dp2px(8), 0);
                textView.setCompoundDrawablePadding(SysUtils.dp2px(4));
                textView.setCompoundDrawablesWithIntrinsicBounds(gd, null, null, null);
            } else {
                textView.setEllipsize(TextUtils.TruncateAt.END);
                textView.setCompoundDrawables(null, null, null, null);
                textView.setCompoundDrawablePadding(0);
                textView.setPadding(SysUtils.dp2px(8), 0, SysUtils.dp2px(8), 0);
            }
            // Being selected also lets the marquee set on the current title scroll.
            textView.setSelected(data == current);
            textView.setTag(data);
        }

        @Override public View createView(ViewGroup container, int position) {
            TextView textView = new TextView(container.getContext());
            textView.setSingleLine();
            textView.setGravity(Gravity.CENTER);
            textView.setFocusable(true);
            textView.setOnClickListener(this);
            textView.setOnFocusChangeListener(this);
            textView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            // A repeat limit of -1 makes the marquee scroll indefinitely.
            textView.setMarqueeRepeatLimit(-1);
            textView.setTag(R.id.tag_focus_type, new FocusConfig(null, false).noFocusFrame(true));
            ThemeWidgetBuilder.setDefaultTextStyle(theme, textView, theme.textDp24);
            textView.setTextColor(ResUtils.getColorList(theme.primaryTextFocusColor, theme.primaryTextHighlightColor, theme.primaryTextColor));
            ThemeWidgetBuilder.setBgStyle(textView, theme, null, SysUtils.dp2px(theme.posterCornerRaiusDp), theme.commonItemBgColor);
            return textView;
        }

        @Override public void onClick(View v) {
            Program data = (Program) v.getTag();
            HomedDataManager.launch(v.getContext(), data);
        }

        /**
         * When a title gains focus and is not current, the pager jumps to its index and setCurrent
         * restarts the timer, then the rebind moves the highlight bar to the focused title.
         */
        @Override public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                Log.d(TAG, "onFocus v=" + v);
                Program data = (Program) v.getTag();
                if (data != current) {
                    pager.setCurrentItem(items.indexOf(data));
                    setCurrent(data);
                    pager.rebindDataSet();
                }
            }
        }
    }
}
