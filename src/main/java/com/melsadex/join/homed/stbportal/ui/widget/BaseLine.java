/*
 * Implements one portal row as a RelativeLayout that shows a LineEntry through a title, an
 * optional title image, an "all" button, a pager or weighted grid of item views, and background
 * images. doSetLineEntry is the entry point. It runs init once to look up the child views. When a
 * different LineEntry object arrives it restyles padding, title, button and margins and then calls
 * the subclass hook setLineEntry. For the same object it calls refreshLineEntry instead. Image
 * loading is gated by contentIdleState through shouldBindImage, and onLineActive swaps the
 * activity-wide background between this line's pwImage and the portal default. Styling comes from
 * the theme of the parent's label, with fallbackTheme passed along.
 */
package com.melsadex.join.homed.stbportal.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.SystemClock;
import android.support.v4.view.ViewPager2;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.melsadex.android.net.imgcache.BaseImageFetchTask;
import cn.melsadex.android.net.imgcache.ImageFetchListener;
import cn.melsadex.android.net.imgcache.ImageFetcher;
import cn.melsadex.android.net.imgcache.ImageWorker;
import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.res.ResUtils;
import cn.melsadex.android.widget.WeightGridLayout;

import com.melsadex.join.homed.lib.data.PosterList;
import com.melsadex.join.homed.lib.data.homed.Program;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.PosterSizeConfig;
import com.melsadex.join.homed.stb.R;
import com.melsadex.join.homed.stb.StaticResources;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.StringConfig;
import com.melsadex.join.homed.stbportal.MainActivity;
import com.melsadex.join.homed.stbportal.PortalConfig;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.homed.stbportal.domain.FocusConfig;
import com.melsadex.join.homed.stbportal.domain.LineEntry;
import com.melsadex.join.homed.stbportal.ui.BgImgView;

import java.util.List;

/**
 * Implements the page listener only so that selecting a pager page re-applies the title styling.
 */
public class BaseLine extends RelativeLayout implements ViewPager2.OnPageChangeListener {

    public LineEntry lineEntry;
    public ImageFetcher imgFetcher;
    public int layout_item_program = R.layout.portal_item_program;
    public int layout_item_video = R.layout.portal_item_video;

    protected WeightGridLayout hGridView;
    protected ViewPager2 hPagerView;
    protected Button allBtn;
    protected TextView titleView;
    protected ImageView titleImgView;
    protected TextView endLineTextView;
    protected String title;
    protected String TAG = getClass().getSimpleName();

    /**
     * Zero means images may be bound; any other value makes shouldBindImage false, so title,
     * background and item images are not loaded.
     */
    public int contentIdleState = 0;
    /**
     * The adapter host enables live refresh only while this equals 1.
     */
    public int fragmentState = 0;
    /**
     * Set by setFragmentState or setContentIdleState when a value actually changes, and cleared
     * again at the start of each doSetLineEntry.
     */
    public boolean stateChanged = false;
    public ThemeManager.Theme fallbackTheme;
    /**
     * Insets subtracted from each edge of the clip rectangle in dispatchDraw; only read while
     * clipHostChildren is true.
     */
    protected Rect clipHostChildrenOffset;

    protected boolean isActive = false;
    protected boolean clipHostChildren = false;
    /**
     * True once this line has pushed its pwImage to the activity background, so maybeResetBgImg
     * knows it must restore the default.
     */
    protected boolean needResetBgImg;
    /**
     * URL of the title image last requested, compared in updateTitleImgDisplay to skip reloading
     * the same image.
     */
    protected String lastTitleImgUrl;

    /**
     * Does not inflate anything, so init finds only views added by other means; every view field
     * it leaves null is guarded before use.
     */
    public BaseLine(Context context) {
        super(context);
    }

    /**
     * Inflates the given layout at construction, which is the path that gives init real child
     * views to find.
     */
    public BaseLine(Context context, int layout_id) {
        super(context);
        inflateLayout(layout_id);
    }

    public BaseLine(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Inflates into this view and sets 74dp side padding; turning off clipping to padding and
     * children lets item views draw past this row's bounds.
     */
    protected void inflateLayout(int layout_id) {
        LayoutInflater.from(getContext()).inflate(layout_id, this, true);
        setPadding(StbApp.dp2px(74), 0, StbApp.dp2px(74), 0);
        setClipToPadding(false);
        setClipChildren(false);
    }

    /**
     * Makes init run only once, on the first doSetLineEntry, regardless of how many entries are
     * bound later.
     */
    boolean inited = false;
    public void doSetLineEntry(LineEntry lineEntry) {
        long startTime = SystemClock.elapsedRealtime();
        if (!inited) {
            init();
        }
        stateChanged = false;
        // Compares by reference, so an equal but distinct LineEntry still takes the full restyling
        // path.
        boolean changed = this.lineEntry != lineEntry;

        this.lineEntry = lineEntry;
        if (changed) {

            // extended padding
            if (lineEntry.lineConfig != null && lineEntry.lineConfig.extConfig != null) {
                // The top padding and title top padding come from the extended config, while the
                // bottom padding is forced to 0 in both branches.
                setPadding(getPaddingLeft(), SysUtils.dp2px(lineEntry.lineConfig.extConfig.topPadding), getPaddingRight(), 0);
                if (titleView != null) {
                    titleView.setPadding(titleView.getPaddingLeft(), SysUtils.dp2px(lineEntry.lineConfig.extConfig.titleTopPadding), titleView.getPaddingRight(), 0);
                }
            } else {
                setPadding(getPaddingLeft(), 0, getPaddingRight(), 0);
            }

            // Only line types strictly above 100 let hideTitle control the title's visibility
            // here.
            if (lineEntry.lineConfig != null && titleView != null && lineEntry.lineConfig.type > 100) {
                titleView.setVisibility(lineEntry.lineConfig.hideTitle ? GONE : VISIBLE);
            }

            // Clearing the remembered URL forces updateTitleImgDisplay to request the title image
            // again for the new entry.
            lastTitleImgUrl = null;
            setTitle(lineEntry.title);
            updateTitleImgDisplay();

            // 全部按钮
            if (allBtn != null) {
                // the end line has no title of its own: its button then reads the portal's "全部"
                allBtn.setText(TextUtils.isEmpty(lineEntry.title) ? StringConfig.sPortalWhole : lineEntry.title);
                // getTheme reads lineEntry.parent.label, so it depends on the assignment to
                // lineEntry made above.
                ThemeManager.Theme theme = getTheme();
                allBtn.setTypeface(theme.primaryTypeface);

                // Rounded themes get a 30dp corner radius and a matching focus tag; both branches
                // pair the theme focus colour with a translucent white as the button's two
                // background states.
                if (theme.useRoundedButton) {
                    allBtn.setTag(R.id.tag_focus_type, new FocusConfig("rrect_r30"));
                    allBtn.setBackgroundDrawable(ResUtils.getDrawableList(
                            StaticResources.buildRoundRect(theme.primaryFocusColor, SysUtils.dp2px(30)),
                            StaticResources.buildRoundRect(0x26ffffff, SysUtils.dp2px(30))));
                } else {
                    allBtn.setBackgroundDrawable(ResUtils.getDrawableList(theme.primaryFocusColor, 0x26ffffff));
                }
                allBtn.setTextColor(ResUtils.getColorList(theme.primaryTextFocusColor, theme.primaryTextColor));
                //noinspection ResourceType
                allBtn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.textDp28);
            }

            if (endLineTextView != null) {
                // Shows the end-of-list hint text, for layouts that contain this view.
                StringConfig.setHtmlText(endLineTextView, StringConfig.sEndLineHint);
            }

            // line margins
            if (titleView != null && titleView.getVisibility() == VISIBLE && hGridView != null && lineEntry.lineConfig == null) {
                ThemeManager.LineLayoutConfig config;
                if (isNormalLine()) {
                    config = ThemeManager.mainTheme.portalVerticalLineLayout;
                } else {
                    config = ThemeManager.mainTheme.portalHorizontalLineLayout;
                }
                if (config != null) {
                    int value = SysUtils.dp2px(config.topSpace);
                    ViewGroup.MarginLayoutParams lp_title = (ViewGroup.MarginLayoutParams) titleView.getLayoutParams();
                    // Layout params are reassigned only when a margin differs, which avoids a
                    // layout request on every rebind.
                    if (lp_title != null && lp_title.topMargin != value) {
                        lp_title.topMargin = value;
                        titleView.setLayoutParams(lp_title);
                    }
                    value = SysUtils.dp2px(config.titlePosterSpace);
                    int value1 = SysUtils.dp2px(config.bottomSpace);
                    ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) hGridView.getLayoutParams();
                    if (lp != null && (lp.topMargin != value || lp.bottomMargin != value1)) {
                        lp.topMargin = value;
                        lp.bottomMargin = value1;
                        hGridView.setLayoutParams(lp);
                    }
                }
            }


            Log.d(TAG, "doSetLineEntry setLineEntry " + lineEntry.title);

            // Calls the subclass binding hook only after the title, button and margins are set up,
            // so subclasses see a styled row.
            setLineEntry(lineEntry);

            updateBgImg();

        } else {
            // For the same entry object, styling is skipped; the content refreshes and the title
            // image and background are rechecked, since the idle state may now allow loading.
            Log.d(TAG, "doSetLineEntry refreshLineEntry " + lineEntry.title);
            refreshLineEntry();
            updateTitleImgDisplay();
            updateBgImg();
        }

        // Timing and block details are logged only for entries with a template.
        if (lineEntry.template != null) {
            Log.d(TAG, "setLineEntry entry=" + lineEntry.title +
                    ", changed=" + changed +
                    ", template=" + lineEntry.template +
                    (lineEntry.blockItem == null ?
                            "" : (", entry block flag=" + lineEntry.blockItem.flag + ", channelposter=" + lineEntry.blockItem.channelposter + ", nametype=" + lineEntry.blockItem.nametype)) +
                    ", usedTime=" + (SystemClock.elapsedRealtime() - startTime));
        }
    }

    /**
     * Loads pwBgImage as this view's own background when image binding is allowed and the current
     * background is not already a loaded drawable. When there is no pwBgImage the background is
     * cleared. While images are blocked, an existing background is left untouched.
     */
    private void updateBgImg() {
        if (lineEntry.blockItem != null && !TextUtils.isEmpty(lineEntry.blockItem.pwBgImage)) {
            if (shouldBindImage() && !ImageWorker.isLoadedDrawable(getBackground())) {
                Log.d(TAG, "load pwBgImage " + lineEntry.blockItem.pwBgImage);
                imgFetcher.loadImage(lineEntry.blockItem.pwBgImage, this);
            }
        } else {
            setBackgroundDrawable(null);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Lets the entry react to leaving the window; nothing happens for a row that never
        // received an entry.
        if (lineEntry != null) {
            Log.d(TAG, "onDetachedFromWindow title = " + lineEntry.title);
            lineEntry.onDetachedFromWindow();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (lineEntry != null) {
            Log.d(TAG, "onAttachedToWindow title = " + lineEntry.title);
            // Rebinds content only when the entry reports, by returning true, that it needs a
            // refresh after reattaching.
            if (lineEntry.onAttachedToWindow()) {
                refreshLineEntry();
            }
        }
    }

    /**
     * subclass methods
     **/
    public void setLineEntry(LineEntry lineEntry) {
    }

    /**
     * By default a refresh is a full rebind of the current entry through setLineEntry.
     */
    public void refreshLineEntry() {
        setLineEntry(lineEntry);
    }

    /**
     * The default does nothing, and the getters below return null, for lines without linked cells.
     */
    public void bindLinkedCell(View view, String collId, Program program, boolean isAd) {
    }

    public Program getLinkedCellData(String collId) {
        return null;
    }

    public View getLinkedCellSource(String collId) {
        return null;
    }

    public void setImageFetcher(ImageFetcher fetcher) {
        imgFetcher = fetcher;
    }

    public void setTitle(String title) {
        this.title = title;
        updateTitleDisplay();
    }

    /**
     * Shows an image title when the entry has a visible-title line config and a block item with
     * sub_dir and nametype above 0. The URL is sub_dir, then the size mapped for "android", then
     * the list name suffix. A load is issued only if the view has no drawable, still shows an
     * async placeholder, or had a different URL. When the load succeeds with state 0, the text
     * title is shifted down by how much the image is taller than it: a 60px image and a 40px title
     * give 20px, and a shorter image gives 0.
     */
    protected void updateTitleImgDisplay() {
        if (titleImgView == null || titleView == null) {
            return;
        }
        boolean imageViewVisible = false;
        String sub_dir = null;

        if (lineEntry.lineConfig != null && !lineEntry.lineConfig.hideTitle) {
            if (lineEntry.blockItem != null && lineEntry.blockItem.sub_dir != null && lineEntry.blockItem.nametype > 0) {
                imageViewVisible = true;
                sub_dir = lineEntry.blockItem.sub_dir + PosterSizeConfig.map("android") + PosterList.NAME_END;

                if (lineEntry.blockItem.nametype == 2) {
                    // With nametype 2 the text title is made INVISIBLE rather than GONE, so it
                    // keeps its space while the image stands in for it.
                    titleView.setVisibility(View.INVISIBLE);
                }
            }
        }

        if (imageViewVisible && !TextUtils.isEmpty(sub_dir)) {
            if (shouldBindImage()) {
                titleImgView.setVisibility(View.VISIBLE);
                if (titleImgView.getDrawable() == null || titleImgView.getDrawable() instanceof ImageWorker.AsyncDrawable
                        || lastTitleImgUrl == null || !lastTitleImgUrl.equals(sub_dir)) {
                    BaseImageFetchTask task = imgFetcher.getBaseTask(sub_dir);
                    task.setListener(new ImageFetchListener() {
                        @Override
                        public void OnComplete(int state) {
                            if (state == 0) {
                                titleView.setTranslationY(Math.max(0, titleImgView.getDrawable().getIntrinsicHeight() - titleView.getHeight()));
                            }
                        }
                    });
                    imgFetcher.loadImage(task, titleImgView);
                    lastTitleImgUrl = sub_dir;
                }
            }
        } else {
            // Without an image title, the text offset is reset and any previous title image is
            // released.
            titleView.setTranslationY(0);
            titleImgView.setVisibility(View.GONE);
            releaseTitleImgDisplay();
        }

        // custom line title offsets
        if (lineEntry.lineConfig != null) {
            // When a line config exists, these offsets are applied to both views and replace the Y
            // translation set above; a later successful image load can still change the title's Y
            // again.
            float x = SysUtils.dp2px(lineEntry.lineConfig.titleXOffset);
            titleView.setTranslationX(x);
            titleImgView.setTranslationX(x);
            float y = SysUtils.dp2px(lineEntry.lineConfig.titleYOffset);
            titleView.setTranslationY(y);
            titleImgView.setTranslationY(y);
        }
    }

    /**
     * Releasing also forgets the URL, so the next update reloads the title image.
     */
    protected void releaseTitleImgDisplay() {
        if (titleImgView != null) {
            ItemHolder.releaseImageView(titleImgView);
        }
        lastTitleImgUrl = null;
    }

    /**
     * Returns 0, 1 or 2. A block channelposter of 1 gives 2, 2 gives 1, and 0 or above 3 gives 0,
     * ending the check. A value of 3 or below 0 falls through to the theme's live poster setting
     * for a live-positioned parent label, which gives 1, then to a global strategy of 2, which
     * gives 2, and otherwise 0.
     */
    public int isLivePosterLine() {
        if (lineEntry.blockItem != null && lineEntry.blockItem.channelposter >= 0 && lineEntry.blockItem.channelposter != 3) {
            if (lineEntry.blockItem.channelposter == 1) {
                return 2;
            }
            if (lineEntry.blockItem.channelposter == 2) {
                return 1;
            }
            return 0;
        }

        ThemeManager.Theme theme = getTheme();
        if (theme != null && theme.useLivePoster) {
            if (lineEntry.parent.label != null && lineEntry.parent.label.labelPosition == PortalConfig.labelLive) {
                return 1;
            }
        }

        if (BusinessConfig.sLivePosterStrategy == 2) {
            return 2;
        }

        return 0;
    }

    /**
     * Parity is taken from bindPosition and inverted unless the parent type is 1. For example,
     * bindPosition 3 is odd under parent type 1 and even under any other type.
     */
    protected boolean isOddLine() {
        boolean odd = lineEntry.bindPosition % 2 == 1;
        if (lineEntry.parent.type == 1) {
            return odd;
        }
        return !odd;
    }

    /**
     * Every image load in this class and its adapter host checks this, so it is the one switch
     * that pauses image binding.
     */
    public boolean shouldBindImage() {
        return contentIdleState == 0;
    }

    /**
     * Lines with a line config and a type of 100 or more always count as normal.
     **/
    public boolean isNormalLine() {
        // Otherwise a line is normal when its pixel height equals the theme's vertical layout
        // height, or 330 when the theme has no such layout.
        if (lineEntry.lineConfig == null || lineEntry.type < 100) {
            if (ThemeManager.mainTheme.portalVerticalLineLayout != null) {
                return lineEntry.pixelHeight == ThemeManager.mainTheme.portalVerticalLineLayout.height;
            } else {
                return lineEntry.pixelHeight == 330;
            }
        }
        return true;
    }

    /**
     * Called from setTitle and on each page selection. It applies the theme typeface and size,
     * forces left-to-right direction, and sets the stored title.
     */
    protected void updateTitleDisplay() {
        if (titleView == null) {
            return;
        }
        ThemeManager.Theme theme = getTheme();
        titleView.setTypeface(theme.secondaryTypeface);
        //noinspection ResourceType
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.portalL2LabelTextSize);
        titleView.setTextDirection(View.TEXT_DIRECTION_LTR);
        titleView.setText(title);
    }

    /**
     * Requires a bound lineEntry with a parent; the parent's label decides the theme, and
     * fallbackTheme is passed along to ThemeManager.
     */
    public ThemeManager.Theme getTheme() {
        return ThemeManager.getFor(lineEntry.parent.label, fallbackTheme);
    }

    public ThemeManager.ImageItem getAdImageItem() {
        return getTheme().portalLiveAdImage;
    }

    /**
     * An inner class, so each call reads this row's current entry, active flag and fragment state
     * rather than values captured when the adapter host was created.
     */
    public class BaseLineAdapterHost extends ProgramAdapter.SimpleAdapterHost {
        public int layout_p0 = R.layout.portal_item_program0;

        public int getItemLayoutId() {
            return R.layout.portal_item_program;
        }

        public ThemeManager.Theme getTheme() {
            return BaseLine.this.getTheme();
        }

        public boolean excludeNameFromFocusRect() {
            // Keeps the name out of the focus rectangle only for image-focus themes that ask for
            // it; other cases defer to the superclass.
            if (getTheme().isImageFocus() && getTheme().portalExcludeNameFromFocus) {
                return true;
            }
            return super.excludeNameFromFocusRect();
        }

        public boolean bindImage() {
            return BaseLine.this.shouldBindImage();
        }

        public boolean enableLiveRefresh() {
            return fragmentState == 1;
        }

        @Override
        public void bindData(ItemHolder holder, int posn) {
            super.bindData(holder, posn);

            // Copies the row's active state onto each newly bound holder, so items bound after
            // onLineActive still match.
            holder.setActivated(isActive);

            if (lineEntry != null) {
                // Patch-wall parents tag every item with the parent's label and others with the
                // line's own label. If the chosen label is missing, the holder's label fields are
                // not set here.
                if (lineEntry.parent.isPatchWall) {
                    if (lineEntry.parent.label != null) {
                        holder.label = String.valueOf(lineEntry.parent.label.id);
                        holder.labelName = lineEntry.parent.label.name;
                    }
                } else if (lineEntry.label != null) {
                    holder.label = String.valueOf(lineEntry.label.id);
                    holder.labelName = lineEntry.label.name;
                }
            }
        }

        public LineEntry getLineEntry() {
            return lineEntry;
        }

        @Override
        public int getFocusEffect() {
            return BusinessConfig.sPortalFocusEffect;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        updateTitleDisplay();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    public boolean isActive() {
        return isActive;
    }

    /**
     * Acts only on a real change. Activation is pushed to the item views, and the shared
     * background is loaded when the row becomes active and restored when it becomes inactive.
     */
    public void onLineActive(boolean isActive) {
        if (isActive != this.isActive) {
            this.isActive = isActive;
            setActivated(isActive);

            if (!isActive) {
                maybeResetBgImg();
            } else {
                maybeLoadBgImg();
            }
        }
    }

    /**
     * Records the new state unconditionally; stateChanged stays set until the next doSetLineEntry
     * clears it.
     */
    public void setFragmentState(int state) {
        if (state != fragmentState) {
            stateChanged = true;
        }
        fragmentState = state;
    }

    public void setContentIdleState(int state) {
        if (state != contentIdleState) {
            stateChanged = true;
        }
        contentIdleState = state;
    }

    /**
     * Forwards the flag to the ItemHolder tags of the pager and grid children and does not call
     * the superclass, so only the items change their activated state.
     */
    @Override
    public void setActivated(boolean activated) {
        if (hPagerView != null) {
            for (int i = 0, n = hPagerView.getChildCount(); i < n; i++) {
                View v = hPagerView.getChildAt(i);
                if (v.getTag() instanceof ItemHolder) {
                    ((ItemHolder) v.getTag()).setActivated(activated);
                }
            }
        }
        if (hGridView != null) {
            for (int i = 0, n = hGridView.getChildCount(); i < n; i++) {
                View v = hGridView.getChildAt(i);
                if (v.getTag() instanceof ItemHolder) {
                    ((ItemHolder) v.getTag()).setActivated(activated);
                }
            }
        }
    }

    /**
     * Looks up the child views. The title image view is created once, inserted at index 0, and the
     * title is positioned to its right; this casts the title's params to RelativeLayout params.
     * The all button opens the parent's menu with -1L.
     */
    protected void init() {
        titleView = (TextView) findViewById(tvkit.item.R.id.title);
        if (titleImgView == null && titleView != null) {
            titleImgView = new ImageView(getContext());
            titleImgView.setId(R.id.img_left);
            titleImgView.setVisibility(View.GONE);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp.rightMargin = SysUtils.dp2px(5);
            addView(titleImgView, 0, lp);
            lp = (RelativeLayout.LayoutParams) titleView.getLayoutParams();
            lp.addRule(RIGHT_OF, titleImgView.getId());
            titleView.setLayoutParams(lp);
        }
        hPagerView = (ViewPager2) findViewById(com.melsadex.join.ui.ext.R.id.hpager);
        hGridView = (WeightGridLayout) findViewById(R.id.hgrid);
        allBtn = (Button) findViewById(R.id.btn_all);
        endLineTextView = (TextView) findViewById(R.id.end_line_text);
        setClipChildren(false);
        setClipToPadding(false);

        if (hPagerView != null) {
            hPagerView.setPageMargin(StbApp.dp2px(20));
            hPagerView.setClipChildren(false);
            hPagerView.setClipToPadding(false);
            hPagerView.setOnPageChangeListener(this);
        }

        if (hGridView != null) {
            hGridView.setClipChildren(false);
            hGridView.setClipToPadding(false);
            // Populate optimization is enabled and every grid child is made focusable.
            hGridView.setPopulateOptimization(true);
            hGridView.addFocusForAllChild = true;
        }

        if (allBtn != null) {
            allBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    PortalConfig.openMenu(getContext(), lineEntry.parent, -1L);
                }
            });
        }
        inited = true;
    }

    /**
     * Only acts inside MainActivity and for a block with pwImage. It loads that image into the
     * activity's shared background view, marks this line as owning the background, and drops any
     * pending URL the activity held.
     */
    protected void maybeLoadBgImg() {
        if (getContext() instanceof MainActivity) {
            if (lineEntry.blockItem != null && !TextUtils.isEmpty(lineEntry.blockItem.pwImage)) {
                MainActivity activity = (MainActivity) getContext();
                BgImgView bgImgView = activity.bgImgView;
                Log.d(TAG, "maybeLoadBgImg load pwImage " + lineEntry.blockItem.pwImage + ", pending=" + activity.pendingCurrentUrl);

                imgFetcher.loadDrawable(lineEntry.blockItem.pwImage, bgImgView);
                needResetBgImg = true;
                activity.pendingCurrentUrl = null;
                activity.linePwImageLoaded = true;
            }
        }
    }

    /**
     * Only the line that set the background restores it. The theme's portal background is reloaded
     * unless the activity has a pending URL of its own; the flags are cleared either way.
     */
    protected void maybeResetBgImg() {
        if (needResetBgImg && getContext() instanceof MainActivity) {
            MainActivity activity = (MainActivity) getContext();
            BgImgView bgImgView = activity.bgImgView;
            ImageFetcher imgFetcher = activity.imgFetcher;
            Log.d(TAG, "pwImage resetBgImg load default pendingUrl = " + activity.pendingCurrentUrl);
            if (activity.pendingCurrentUrl == null) {
                bgImgView.loadForTheme(lineEntry.parent.getBgImgUrl(), imgFetcher, getTheme(), "portal_bg");
            }
            activity.linePwImageLoaded = false;
            needResetBgImg = false;
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Remains -1 when nothing was saved, so restoreToCount runs only after a matching save.
        int restoreCount = -1;
        if (clipHostChildren) {
            restoreCount = canvas.save();
            int sx = getScrollX();
            int sy = getScrollY();
            int right = getRight();
            int left = getLeft();
            int bottom = getBottom();
            int top = getTop();
            if (clipHostChildrenOffset != null) {
                // Clips to this view's own size in scrolled coordinates, shrunk by the offsets.
                // For example, with a width of 1000, scrollX 0, a left offset of 10 and a right
                // offset of 20, drawing is limited to x from 10 to 980.
                canvas.clipRect(sx + clipHostChildrenOffset.left, sy + clipHostChildrenOffset.top,
                        sx + right - left - clipHostChildrenOffset.right,
                        sy + bottom - top - clipHostChildrenOffset.bottom);
            } else {
                canvas.clipRect(sx, sy, sx + right - left, sy + bottom - top);
            }
        }
        super.dispatchDraw(canvas);
        if (restoreCount != -1) {
            canvas.restoreToCount(restoreCount);
        }
    }

    /**
     * Frees the bitmaps of every pager and grid item, the title image and this view's own
     * background; a later rebind must load them again.
     */
    public void releaseBitmaps() {
        if (hPagerView != null) {
            for (int i = 0, n = hPagerView.getChildCount(); i < n; i++) {
                View v = hPagerView.getChildAt(i);
                if (v.getTag() instanceof ItemHolder) {
                    ((ItemHolder) v.getTag()).releaseBitmap();
                }
            }
        }
        if (hGridView != null) {
            for (int i = 0, n = hGridView.getChildCount(); i < n; i++) {
                View v = hGridView.getChildAt(i);
                if (v.getTag() instanceof ItemHolder) {
                    ((ItemHolder) v.getTag()).releaseBitmap();
                }
            }
        }

        releaseTitleImgDisplay();
        ImageWorker.releaseViewBackground(this);
    }

    public void rebindData() {
        // Only the pager is rebound; grid rows do nothing here.
        if (hPagerView == null) {
            return;
        }
        hPagerView.rebindDataSet();
    }

    /**
     * The default keeps no linked data, so there is nothing to clear.
     */
    public void clearLinkedData(List<Program> list) {
    }
}
