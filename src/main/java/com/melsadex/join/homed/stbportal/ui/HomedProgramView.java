/*
 * Draws one portal tile: a poster image, the name text, info and score labels, an optional
 * abstract, a channel icon or channel programme name, a tag, a rank badge, a progress bar, and
 * focus and play icons, with optional rounded corners. setProgram or setMediaItem stores the data,
 * and updateElements turns it into StaticLayouts and drawable bounds sized to the current width
 * and height; onLayout repeats this whenever the size changes. Images arrive through the
 * IDrawableHost methods, keyed by host-type strings. onDraw composes everything in a fixed order
 * and switches layouts and offsets while focus is shown. The name, info and abstract marquees
 * share one delayed start task and a -1/0/1 state each.
 */
package com.melsadex.join.homed.stbportal.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.view.ViewCompat;
import android.text.DynamicLayout;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewOutlineProvider;

import cn.melsadex.android.net.imgcache.BaseImageFetchTask;
import cn.melsadex.android.net.imgcache.IDrawableHost;
import cn.melsadex.android.net.imgcache.ImageFetchListener;
import cn.melsadex.android.net.imgcache.ImageWorker;
import cn.melsadex.android.otto.OttoUtils;
import cn.melsadex.android.reflect.StaticLayoutWithMaxLines;
import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.res.ResUtils;
import cn.melsadex.android.text.SpanUtils;
import cn.melsadex.android.util.ViewGroupSelector;
import cn.melsadex.android.widget.IExpandView;
import cn.melsadex.android.widget.IExpandViewGroup;

import com.melsadex.join.homed.lib.data.HomedAPI;
import com.melsadex.join.homed.lib.data.PFInfo;
import com.melsadex.join.homed.lib.data.config.tag.RespTagList;
import com.melsadex.join.homed.lib.data.history.HistoryItem;
import com.melsadex.join.homed.lib.data.homed.Program;
import com.melsadex.join.homed.lib.data.media.RespRelatedWorks;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.PosterSizeConfig;
import com.melsadex.join.homed.stb.StaticResources;
import com.melsadex.join.homed.stb.StringConfig;
import com.melsadex.join.homed.stb.domain.IMedia;
import com.melsadex.join.homed.stb.otto.OttoActivePortalVideo;
import com.melsadex.join.homed.stb.util.APNGImageProcessor;
import com.melsadex.join.homed.stbportal.FontIcon;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.ui.ext.R;
import com.squareup.otto.Subscribe;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Acts as an IDrawableHost, so the image loader can push posters and icons in by key. Acts as a
 * focus-region handler, so the focus highlight can be resized. Acts as an IExpandView, whose extra
 * space the parent IExpandViewGroup gets through getExpandOffset.
 */
public class HomedProgramView extends View implements IDrawableHost, ViewGroupSelector.IFocusRegionHandler, IExpandView {
    public static final String DRAWABLE_HOST_TYPE_ICON_PROVIDER = "icon_provider";
    public static final String HOST_TYPE_TAG = "tag";
    public static final String HOST_TYPE_PLAY_ICON = "play_icon";
    public static final String HOST_TYPE_SELECT = "select";
    /**
     * Used by getSeriesDisplay when an index longer than eight characters parses as a count of
     * seconds. sdf gives the full year-month-day form when cmsFormat is set; sdf2 gives only month
     * and day. Both are shared static instances.
     */
    static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
    static SimpleDateFormat sdf2 = new SimpleDateFormat("MM-dd", Locale.ROOT);
    public static final String HOST_TYPE_DEFAULT = "default";
    public static final String HOST_TYPE_FOCUS = "focus";
    /**
     * Upper end of the Drawable level range. doRefreshProgress maps a percentage onto it, so 37
     * percent becomes level 3700.
     */
    private static final int MAX_LEVEL = 10000;
    static final String TAG = HomedProgramView.class.getSimpleName();

    protected TextPaint mNamePaint;
    protected TextPaint mInfoPaint;
    protected TextPaint mInfoLeftPaint;
    protected TextPaint mAbstractPaint;
    protected Paint mPaint;
    protected Paint mClipPaint;
    /**
     * Name layout used when focus is not shown. It is rebuilt in updateElements and, for the
     * one-line style-1 case, again in setPlayIconDrawable so it leaves room for the play icon.
     */
    protected StaticLayout mName;
    /**
     * Multi-line variant of the name. It is used only when mNameOnPosterStyle is above zero and
     * focus is shown, and is null for style 0 and for style 1 with the name on the poster.
     */
    protected StaticLayout mNameFocus;
    /**
     * Single ellipsized line at the visible width. It is built only when
     * BusinessConfig.sMediaNameEllipse is set and the style is 0, and drawName draws it instead of
     * mName while unfocused with mMarqueeType 0.
     */
    protected StaticLayout mNameEllipse;
    /**
     * Width of mName's first line. drawName compares it with the visible width to choose between
     * marquee, centering and widening the name past the view.
     */
    protected float mNameLineWidth;
    /**
     * Right-hand info label: a score, a series progress text or a tag text. It is a DynamicLayout
     * when the tag text is Spanned and a StaticLayout otherwise.
     */
    protected Layout mInfo;
    /**
     * Left-hand info label, built from tag position 2 or from series text when scores are shown
     * for series. drawInfo puts it at the bottom-left corner.
     */
    protected Layout mInfoLeft;
    protected Drawable mIconProvider;
    protected Drawable mIconPoster;
    protected Drawable mDefaultDrawable;
    protected Drawable mDefaultFocusBg;
    protected Drawable mTag;
    protected ColorStateList mNameColor;
    protected ColorStateList mNameBackgroundColor;
    protected Drawable mNameBackgroundDrawable;
    // size in pixel
    protected int mNameHeight;
    /**
     * Set together with mNameHeight in init and not reassigned anywhere, so it keeps the initial
     * strip height even after setNameHeight or setNameOnPoster change mNameHeight. The abstract
     * and info offsets use two thirds of it, and the style-2 placement uses it as a minimum.
     */
    protected int mFixedNameHeight;
    protected boolean mHideBottomShadowUnFocus = false;
    public int mNamePadding;
    public int mTagMargin;
    /**
     * Fill colour of the square drawn behind the position number in onDraw.
     */
    public int mPositionBgColor = 0x60FFFFFF;
    /**
     * -1 means no position number. updatePositionText does nothing until this is zero or more, and
     * setProgram and setMediaItem reset it to -1.
     */
    protected int mPosition = -1;
    protected Drawable mBottomShadowDrawable;
    protected StaticLayout mChannelIcon;
    protected TextPaint mChannelIconPaint;
    /**
     * Layout mode. 0 is the full poster with name strip, overlays and info. 2 draws a circular
     * poster with the name to its right, and 5 places the name to the right of a square area. 3
     * adds the top-right tag; 1, 3 and 4 give the poster the whole view height.
     */
    public int mode;
    /**
     * Horizontal gap between the end of one copy of scrolling text and the start of the next copy.
     * One marquee cycle is therefore text width plus this gap.
     */
    protected int mMarqueeGap;

    public boolean mHideInfo = false;
    public boolean mChannelPresentAsName = false;
    /**
     * Presentation of channel items (type 1). 0 draws the icon-font channel logo. 6 shows the
     * channel name on the poster and centres the poster at its own aspect. Other values show the
     * current programme from pf_info; 3, 5, and 1 with a name strip also get a live progress bar.
     */
    public int mLivePoster = 0;
    public float mCornerRadius = 0;
    /**
     * Chooses how corners are rounded when mCornerRadius is positive. True draws into an offscreen
     * layer and erases the corners in clipRadius; false clips the canvas to a rounded path. It
     * starts true only on API 19 and above with BusinessConfig.sPostalCornerAA set.
     */
    public boolean mCornerAntiAlias = Build.VERSION.SDK_INT >= 19 && BusinessConfig.sPostalCornerAA;
    protected StaticLayout mChannelName;
    protected StaticLayout mChannelNameMarquee;
    protected TextPaint mChannelNamePaint;
    /**
     * 设置name的显示内容（否则根据data计算）
     */
    public CharSequence mNameOverride = null;

    public int mNameLeftOffset = 0;
    /**
     * When true, the name sits below the focus highlight. handleFocusRegion removes the strip from
     * the focus rect, the unfocused-state colour is always used for the name, and updateElements
     * forces mNameOnPosterStyle to 0.
     */
    public boolean mNameOutsideFocusRect = false;

    public boolean mForceNameColorForState = false;
    /**
     * Negative values let the poster reach above the view's top. setPosterDrawableBound clamps the
     * poster's top to it, and getOriginHeight adds it back while the top expansion is active.
     */
    public int mPosterTopOffset;
    /**
     * True once getExpandOffset has asked the parent for the upward poster expansion. onDraw then
     * translates by the offset, and a null setExpandOffset clears it.
     */
    public boolean mPosterTopExpanded = false;
    /**
     * Extra bottom height last reported to the parent for the focused style-1 name. It stays zero
     * until focus expands the name, and while it is set, poster bounds and the name and icon
     * positions subtract it.
     */
    public int mExpandNameHeight = 0;
    public boolean mForceSeriesIdx = false;
    /**
     * Name drawn over the bottom of the poster instead of in a separate strip. setNameOnPoster
     * then defaults the strip height to zero and sets a 40dp info offset for style 0.
     */
    protected boolean mNameOnPoster = false;
    public Program mData;
    protected IMedia mMediaItem;
    public int mInfoOffset = 0;
    protected Drawable mPoster;
    protected Drawable mProgressDrawable;
    protected int mProgressHeight;
    /**
     * Name visibility override. With mode not 0 or the name on the poster, 0 hides the name and 2
     * hides it unless focus is shown. In drawName, 2 also hides a style-0 name while unfocused; in
     * channel text, null or 1 prefixes the channel name when there is no strip.
     */
    public Integer medianame;
    protected Drawable mPlayIcon;
    protected Drawable mFocusIcon;
    /**
     * Focused name layout style, copied from BusinessConfig.sPosterNameDisplayStyle only in mode 0
     * without mNameOutsideFocusRect, otherwise 0. 1 grows the tile downward through the parent to
     * show a two-line name. 2 replaces the one-line name with a multi-line one laid out upward
     * over the poster.
     */
    public int mNameOnPosterStyle = 0;
    protected Drawable mInfoBg;
    public int mNameHighlightColor = Color.parseColor("#ffb400");
    public int mNameFocusTopOffset = SysUtils.dp2px(10);
    public int mNameFocusPadding = SysUtils.dp2px(10);
    protected StaticLayout mAbstract;
    /**
     * 1 enables the abstract line. updateElements builds mAbstract only in mode 0 with non-empty
     * abstract text and a qualifying item type.
     */
    public int mAbstractDisplay = 0;
    protected float mInfoLineWidth;
    public ThemeManager.Theme theme = ThemeManager.mainTheme;
    /**
     * 1 when the left label's tag has type 1. drawInfo then skips the background and shifts the
     * text by the poster.lb margin instead.
     */
    protected int mInfoLeftType;

    private Rect currentOffset;
    private Path clipPath;
    private RectF clipRect;
    /**
     * Same meaning as mInfoLeftType, for the right-hand label. Type 1 also makes drawInfo measure
     * the label by its first line alone, without padding.
     */
    protected int mInfoType;
    protected TextPaint mRankPaint;
    protected CharSequence mRankText;
    protected StaticLayout mRank;
    protected Drawable mRankBg;
    protected int mRankBgMarginLeft, mRankBgMarginTop;

    /**
     * Theme margin poster.lb, converted with dp2px, applied to info labels that have no
     * background.
     */
    private int mPosterLB = 0;
    public boolean displayFocusIcon = true;
    public int mNameFocusYOffset = 0;
    protected float mNameMarqueeX = 0;
    protected float mInfoMarqueeX = 0;
    protected float mAbstractMarqueeX = 0;
    protected long mMarqueeUpdateTime;
    protected long mAbstractMarqueeUpdateTime;
    /**
     * Marquee state for each line: -1 idle, 0 armed with mMarqueeStartTask posted, 1 scrolling.
     * Only MarqueeTask moves a state from 0 to 1. The draw methods return a state to -1 when focus
     * is lost or the text no longer needs to scroll.
     */
    protected int mNameMarqueeState = -1;
    protected int mInfoMarqueeState = -1;
    protected int mAbstractMarqueeState = -1;
    /**
     * Scroll step in pixels: half the display density times BusinessConfig.sPortalMarqueeTxtSpeed.
     * For example, density 1.5 and speed 2 give 1.5 px. The name and abstract marquees scale it by
     * elapsed time over 16 ms; the info marquees add it once per frame.
     */
    protected float mMarqueeDx;
    /**
     * Milliseconds between arming a marquee and MarqueeTask switching it to scrolling.
     */
    protected int mMarqueeStartDelay = 600;
    public int mMarqueeType = 0; //0：选中(焦点)后滚动，1: 即使无焦点也滚动
    /**
     * Last size seen by onLayout, so layouts and bounds are rebuilt only when the width or height
     * really changes.
     */
    protected int mLastWidth;
    protected int mLastHeight;
    protected Drawable mPosterSelect;
    protected Drawable mPosterFocus;
    public String clkUrl;
    protected int mNameFocusMode = 1;    //形容图片宽度的状态.0: 图片宽度固定（名称超出宽度按照Marquee滚动或者省略号） 1：图片宽度根据名称动态调整，最大不超过容器的范围
    /**
     * Margin added on each side of a name that grows past the view in focus mode 1, so the widened
     * name is the text width plus twice this. Mode 2 also uses 8/5 of it as the poster's left
     * inset.
     */
    protected int mFocusWidth;
    protected BlinkAnimation mBlinkAnimation;
    protected StaticLayout mPositionText;
    /**
     * True while registered on the Otto bus for active-video events. The corner layer is then kept
     * off hardware, and focus changes re-run onOttoActivePortalVideo.
     */
    protected boolean monitoringActivePortalVideo = false;

    /**
     * Each constructor calls init, which creates the paints and default sizes. Nothing else in the
     * class works before init has run outside edit mode.
     */
    public HomedProgramView(Context context) {
        super(context);
        init();
    }

    public HomedProgramView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HomedProgramView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Stores the theme and reads the name offsets and the poster.lb margin from config. Existing
     * layouts are not rebuilt and the view is not invalidated here, so the new offsets show on the
     * next draw.
     */
    public void setTheme(ThemeManager.Theme theme) {
        this.theme = theme;
        mNameFocusTopOffset = SysUtils.dp2px(BusinessConfig.getExtNumOption("poster_name_top_offset", 10).intValue());
        mNameFocusPadding = SysUtils.dp2px(BusinessConfig.getExtNumOption("poster_name_focus_padding", 10).intValue());
        mPosterLB = SysUtils.dp2px(theme.getExtNumber("poster.lb", 0).intValue());
    }

    /**
     * Focus counts as shown either when setDisplayFocus forced it or when the view really has
     * focus. Every draw and layout decision about focus goes through this.
     */
    public boolean displayFocus() {
        return displayFocus || hasFocus();
    }

    /**
     * While focus is forced, only state_focused is returned, so other states such as selected are
     * dropped for the name colour and background. Otherwise the real drawable state is used.
     */
    public int[] myDrawableState() {
        if(displayFocus) {
            return new int[]{android.R.attr.state_focused};
        }
        return getDrawableState();
    }

    private boolean displayFocus = false;

    /**
     * Applies the same side effects as onFocusChanged for a view that must look focused without
     * holding focus. It switches the layer type, asks the parent to expand or collapse, forwards
     * to the blink animation, refreshes the play icon, and restarts the focus poster's animation.
     */
    public void setDisplayFocus(boolean focus) {
        // A hardware layer is used only while unfocused and not monitoring video. It is kept for
        // the style-1 anti-aliased corner case where the outline cannot be used.
        if(BusinessConfig.sCornerLayerType == 1 && mPosterTopOffset >= 0 && mNameOnPosterStyle == 1 && mCornerRadius > 0 && mCornerAntiAlias && !supportOutline()) {
            setLayerType(focus || monitoringActivePortalVideo ? LAYER_TYPE_NONE : LAYER_TYPE_HARDWARE, null);
        }
        // The flag is set after the layer type but before getExpandOffset, which reads
        // displayFocus-dependent state through the name layouts.
        displayFocus = focus;
        if (mNameOnPosterStyle == 1 && getParent() instanceof IExpandViewGroup) {
            IExpandViewGroup group = (IExpandViewGroup) getParent();
            group.expandChild(this, getExpandOffset(focus));
        }
        if (mBlinkAnimation != null && (this.mode == 0 || mBlinkAnimation.mode == 1)) {
            mBlinkAnimation.onFocusChanged(focus);
        }
        if (monitoringActivePortalVideo) {
            // Passing null re-checks the active video id, so the play icon switches between its
            // focused and normal forms.
            onOttoActivePortalVideo(null); //update IsActivePortalVideo
        }
        // Runs only when gaining focus; losing focus leaves the poster animations as they are.
        if (mPosterFocus != null && focus) {   //有焦点大图处理activate
            setPosterActive(isActivated());
        }
        invalidate();
    }

    /**
     * Abstract drawn as its own line above the name strip; used only for style 0.
     */
    public boolean shouldDisplayAbstract() {
        return mAbstractDisplay == 1 && mNameOnPosterStyle == 0 && mAbstract != null && displayFocus();
    }

    /**
     * Abstract drawn under the name inside drawName for styles 1 and 2. It needs a visible name
     * height or a positive focus Y offset to have room.
     */
    public boolean shouldDisplayAbstract2() {
        return mAbstractDisplay == 1 && mNameOnPosterStyle > 0 && mAbstract != null && displayFocus() && (calcNameHeight() > 0 || mNameFocusYOffset > 0);
    }

    /**
     * Height the abstract adds under a style-1 or style-2 name: its layout height plus dp2px(6).
     * For example, a 26 px layout with 6 px spacing gives 32 px; otherwise 0.
     */
    public int getAbstractHeightExtra() {
        return shouldDisplayAbstract2() ? mAbstract.getHeight() + SysUtils.dp2px(6) : 0;
    }

    /**
     * In the layout editor the method returns before creating any paint, so no other method can
     * draw there.
     */
    private void init() {
        if(isInEditMode()) {
            return;
        }
        mNamePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        mInfoPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        mInfoLeftPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        mAbstractPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        mRankPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        mChannelNamePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        mChannelIconPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        mNamePaint.setTextSize(SysUtils.dp2px(24));
        mChannelNamePaint.setTextSize(SysUtils.dp2px(18));
        mChannelIconPaint.setTextSize(SysUtils.dp2px(70));
        mChannelNamePaint.setColor(Color.WHITE);
        mChannelIconPaint.setColor(Color.WHITE);
        FontIcon.applyTypeface(getContext(), mChannelIconPaint);
        mInfoPaint.setTextSize(SysUtils.dp2px(18));
        mInfoLeftPaint.setTextSize(SysUtils.dp2px(18));
        mAbstractPaint.setTextSize(SysUtils.dp2px(22));

        mRankPaint.setTextSize(SysUtils.dp2px(26));

        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mClipPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
        mClipPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        // The corner paint's transfer mode must match clipRadius. On API 27 and below, unless
        // sCornerClipType is 1, it keeps only what lies under the rounded path (DST_IN). Otherwise
        // clipRadius draws the rectangle minus the rounded path, and DST_OUT erases those corners.
        if(Build.VERSION.SDK_INT<=27 && BusinessConfig.sCornerClipType != 1) {
            mClipPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        }
        else {
            mClipPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        }
        // Both the changeable strip height and the fixed reference height start at dp2px(40).
        mFixedNameHeight = mNameHeight = SysUtils.dp2px(40);
        mTagMargin = SysUtils.dp2px(0);
        mNamePadding = SysUtils.dp2px(4);
        // Builds the scroll step from density, so text scrolls at a similar physical speed on
        // different screens.
        mMarqueeDx = getResources().getDisplayMetrics().density;
        mMarqueeDx /= 2.0f;
        mMarqueeDx *= BusinessConfig.sPortalMarqueeTxtSpeed;
        mMarqueeGap = SysUtils.dp2px(40);
        mInfoPaddingRight = SysUtils.dp2px(10);
        mInfoPaddingLeft = SysUtils.dp2px(10);
        mRankBgMarginLeft = SysUtils.dp2px(-11);
        mRankBgMarginTop = SysUtils.dp2px(-9);
        mProgressHeight = SysUtils.dp2px(3);
        mFocusWidth = SysUtils.dp2px(20);
    }

    /**
     * updateElements returns early while the size is zero, so this size-change hook is where
     * layouts and bounds first get built. It also refreshes the position text and every drawable's
     * bounds.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int width = getWidth(), height = getHeight();
        if(width != mLastWidth || height != mLastHeight) {
            updateElements();
            updatePositionText();
            updatePosterBounds(mDefaultDrawable);
            updatePosterBounds(mDefaultFocusBg);
            updatePosterBounds(mPoster);
            updatePosterBounds(mPosterFocus);
            updatePosterBounds(mPosterSelect);
            updateProgressBounds(mProgressDrawable);
            mLastHeight = height;
            mLastWidth = width;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // -1 marks that no save was made. ori records the corner layer or save, and tord the
        // translation used while the poster is expanded upward.
        int ori = -1, tord = -1;
        boolean focus = displayFocus();
        boolean supportOutline = supportOutline();
        // While expanded upward, all drawing is shifted by -mPosterTopOffset (an offset of -30
        // translates by 30). tord is restored at the very end.
        if(mPosterTopExpanded){ //海报向上放大
            tord = canvas.save();
            canvas.translate(0,-mPosterTopOffset);
        }
        // The focused name layout is used only for styles 1 and 2 while focus is shown and that
        // layout exists.
        StaticLayout name = mName;
        if(mNameOnPosterStyle > 0 && focus && mNameFocus != null) {
            name = mNameFocus;
        }
        // Three corner paths. With outline support the view clips itself and nothing is saved.
        // With anti-aliasing a layer is saved for clipRadius to erase the corners later. Otherwise
        // the canvas is clipped to a rounded path right away.
        if(mCornerRadius > 0) {
            if(!supportOutline) {
                // A poster reaching above the top cannot stay in a hardware layer here, so the
                // layer is dropped once it is found active.
                if(BusinessConfig.sCornerLayerType == 1 && mPosterTopOffset < 0 && getLayerType() == LAYER_TYPE_HARDWARE) {
                    setLayerType(LAYER_TYPE_NONE, null);
                }
                if(mCornerAntiAlias) {
                    int mh = getOriginHeight();
                    if (this.mode == 0 && mNameOnPosterStyle == 1 && name != null && (mNameOnPoster || mNameHeight > 0) && focus) {
                        mh += getNameHeightExtra(name);
                    }
                    // The layer spans from mPosterTopOffset down to the poster height. It includes
                    // the extra height of an expanded style-1 name, so the name is inside the area
                    // whose corners get rounded.
                    ori = canvas.saveLayer(0, mPosterTopOffset, getWidth(), mh, null, Canvas.ALL_SAVE_FLAG);
                } else {
                    ori = canvas.save();
                }
            }
            // This clip path is also used when outline support is on, as long as anti-aliasing is
            // off.
            if(!mCornerAntiAlias) {
                if(clipPath == null) {
                    clipPath = new Path();
                }
                else {
                    clipPath.reset();
                }
                float roundPx = mCornerRadius;
                int mw = getWidth();
                int mh = getOriginHeight();
                // Evaluated as (mode 0 and unfocused) or name outside the focus rect; either way
                // the name strip is left outside the rounded clip.
                if(this.mode == 0 && !focus || mNameOutsideFocusRect) {
                    mh -= mNameHeight;
                }
                if (this.mode == 0 && mNameOnPosterStyle == 1 && name != null && (mNameOnPoster || mNameHeight > 0) && focus) {
                    mh += getNameHeightExtra(name);
                    mh -= getExpandHeight();
                }
                if(clipRect == null) {
                    clipRect = new RectF();
                }
                // Only a real poster (not the ImageWorker placeholder) extends the clip above the
                // top, matching where setPosterDrawableBound put it.
                if(this.mPosterTopOffset < 0 && mPoster != null && !(mPoster instanceof ImageWorker.AsyncDrawable)){
                    clipRect.set(0, mPosterTopOffset, mw, mh);
                }
                else {
                    clipRect.set(0, 0, mw, mh);
                }
                clipPath.addRoundRect(clipRect, roundPx, roundPx, Path.Direction.CW);
                canvas.clipPath(clipPath);
            }
        }
        super.onDraw(canvas);
        // The default image shows in modes 0, 3 and 5. With mLivePoster 6 it always shows, because
        // the real poster is drawn centred at its own size and does not cover it. Otherwise it
        // shows only until a real poster replaces the placeholder.
        if (this.mode == 0 || this.mode == 3 || this.mode == 5) {
            if (mDefaultDrawable != null) {
                if(mLivePoster != 6) {
                    if(mPoster == null || mPoster instanceof ImageWorker.AsyncDrawable) { //mPoster存在时不显示默认图标
                        mDefaultDrawable.draw(canvas);
                    }
                }
                else {
                    mDefaultDrawable.draw(canvas);
                }
            }
        }

        // Outside mode 0 the name shares the whole tile, so its background colour or drawable
        // fills the full origin height behind everything.
        if (this.mode != 0 && !mNameOutsideFocusRect && calcNameHeight() > 0) {
            if (mNameBackgroundDrawable != null) {
                mNameBackgroundDrawable.setState(myDrawableState());
                mNameBackgroundDrawable.setBounds(0, 0, getWidth(), getOriginHeight());
                mNameBackgroundDrawable.draw(canvas);
            }
            else if(mNameBackgroundColor != null) {
                int color = mNameBackgroundColor.getColorForState(myDrawableState(), 0);
                if (color != 0) {
                    mPaint.setColor(color);
                    mPaint.setStyle(Paint.Style.FILL);
                    canvas.drawRect(0, 0, getWidth(), getOriginHeight(), mPaint);
                }
            }
        }

        // Picks the focus image first, then the selected image, then the normal poster. The
        // alternates are used only once ImageWorker reports them loaded, so a pending focus image
        // never blanks the tile.
        Drawable poster = mPoster;
        if (focus && ImageWorker.isLoadedDrawable(mPosterFocus)) {
            poster = mPosterFocus;
        } else if (isSelected() && ImageWorker.isLoadedDrawable(mPosterSelect)) {
            poster = mPosterSelect;
        }
        // The themed focus background is drawn under the poster only once a real poster is set.
        // This includes no poster at all, since null is not a placeholder.
        if (mode == 0 && focus && mDefaultFocusBg != null && !(poster instanceof ImageWorker.AsyncDrawable)) {
            mDefaultFocusBg.draw(canvas);
        }

        if (mode == 2) {
            drawCirclePoster(canvas, poster);
        }
        else if (poster != null) {
            poster.draw(canvas);
        }
        else if (mIconPoster != null) {
            int c = canvas.save();
            canvas.translate((getWidth() - mIconPoster.getBounds().width()) >> 1, (getOriginHeight() - mNameHeight - mIconPoster.getBounds().height()) >> 1);
            mIconPoster.draw(canvas);
            canvas.restoreToCount(c);
        }
        // Mode 3 draws only the tag among the overlays. Mode 0 draws the tag again later, after
        // its info labels.
        if (mode == 3 && mTag != null) {
            int c = canvas.save();
            canvas.translate(getWidth() - mTag.getBounds().width() - mTagMargin, mTagMargin);
            mTag.draw(canvas);
            canvas.restoreToCount(c);
        }
        // Mode 0 overlays in back-to-front order: provider icon, bottom shadow, channel icon,
        // channel name, info, abstract, tag, rank badge and progress bar.
        if (this.mode == 0) {
            if (mIconProvider != null) {
                int c = canvas.save();
                canvas.translate(0, 0);
                mIconProvider.draw(canvas);
                canvas.restoreToCount(c);
            }
            // The shadow is skipped while unfocused when mHideBottomShadowUnFocus is set, and
            // skipped for a focused style-2 name.
            if (mBottomShadowDrawable != null && (!mHideBottomShadowUnFocus || focus) && (mNameOnPosterStyle != 2 || !focus)) {    //name on poster（包括channel类“底部文字和阴影”）
                int c = canvas.save();
                // The shadow ends where the name strip starts. For example, origin height 300,
                // name height 40 and a 100 px shadow give y = 160.
                float y = getOriginHeight() - calcNameHeight() - mBottomShadowDrawable.getIntrinsicHeight();
                if (this.mode == 0 && name != null && mNameOnPosterStyle > 0 && (mNameOnPoster || mNameHeight > 0) && focus) {//展开
                    // For a focused expanded name, the shadow is placed dp2px(20) above the name's
                    // second line, so it ends near the first line's bottom.
                    y = getOriginHeight() - mBottomShadowDrawable.getIntrinsicHeight() - SysUtils.dp2px(20) - name.getHeight() + name.getLineBottom(0);
                }
                canvas.translate(0, y);

                mBottomShadowDrawable.draw(canvas);
                canvas.restoreToCount(c);
            }
            if (mChannelIcon != null) {
                int c = canvas.save();
                // The channel icon is centred vertically in the area above the name strip.
                canvas.translate(0, (getOriginHeight() - mNameHeight - mChannelIcon.getHeight()) >> 1);
                mChannelIcon.draw(canvas);
                canvas.restoreToCount(c);
            }
            if (mChannelName != null) {
                int c = canvas.save();
                // The channel name sits one padding above the strip and moves up by
                // mNameFocusTopOffset when the focused name grows.
                float y = getOriginHeight() - mNameHeight - mChannelName.getHeight() - mNamePadding;
                if (this.mode == 0 && name != null && mNameOnPosterStyle > 0 && focus && mNameHeight > 0) {    //pad延伸
                    y -= mNameFocusTopOffset;
                }
                canvas.translate(0, y);
                // Only a channel name that was ellipsized gets a marquee layout, and it scrolls
                // only while focus is shown.
                if (mChannelNameMarquee != null && focus) {  //滚动
                    drawChannelNameMarquee(canvas, y);
                } else {
                    // Losing focus cancels a pending start and resets the shared info marquee, so
                    // the next focus starts again from the padding.
                    if(mChannelNameMarquee != null && mInfoMarqueeState != -1) {
                        Handler h = getHandler();
                        if(h != null) {
                            h.removeCallbacks(mMarqueeStartTask);
                        }
                        mInfoMarqueeState = -1;
                        mInfoMarqueeX = 0;
                    }
                    mChannelName.draw(canvas);
                }
                canvas.restoreToCount(c);
            }
            // Info labels are drawn when HomedAPI.sVersion is at least 132608 or mHideInfo is
            // false.
            if(HomedAPI.sVersion >= 132608L || !mHideInfo)
            drawInfo(canvas);
            drawAbstract(canvas);
            if (mTag != null) {
                int c = canvas.save();
                canvas.translate(getWidth() - mTag.getBounds().width() - mTagMargin, mTagMargin);
                mTag.draw(canvas);
                canvas.restoreToCount(c);
            }
            drawRank(canvas);
            if (mProgressDrawable != null) {
                int c = canvas.save();
                // For live channel items with programme info, progress is the elapsed share of the
                // current programme. For example, start 1000, end 4600 and now 2800 give
                // 1800*100/3600 = 50. It is not updated before the start or when the end is not
                // after the start.
                if(mData != null && (mLivePoster != 0 && mData.type == 1 && mData.pf_info != null && mData.pf_info.size() > 0)) {
                    PFInfo pfInfo = mData.pf_info.get(0);
                    long current = System.currentTimeMillis() / 1000;
                    if(pfInfo.end_time > pfInfo.start_time && current >= pfInfo.start_time) {
                        int progress = (int) ((current - pfInfo.start_time) * 100 / (pfInfo.end_time - pfInfo.start_time));
                        doRefreshProgress(mProgressDrawable, android.R.id.progress, progress);
                    }
                }
                // The bar sits directly above the name strip. For a focused style-2 name it sits
                // above the whole grown name area instead.
                int h = getOriginHeight() - mNameHeight - mProgressHeight;
                if(this.mode == 0 && mNameOnPosterStyle == 2 && focus) {
                    h = getOriginHeight() - calcNameHeight(name, true) - mProgressHeight;
                }
                canvas.translate(0, h);

                mProgressDrawable.draw(canvas);
                canvas.restoreToCount(c);
            }
        }
        // The blink effect covers only the poster area, above the name strip.
        if(mBlinkAnimation != null) {
            mBlinkAnimation.draw(canvas, getWidth(), getOriginHeight() - mNameHeight);
        }
        // When unfocused, or with the name outside the focus rect, the corners are cut before the
        // name is drawn, so the name is not clipped. When focused, this waits until after drawName
        // so the name is included.
        if((!focus || mNameOutsideFocusRect) && mCornerRadius >0 && ori > 0){
            if(mCornerAntiAlias) {
                clipRadius(canvas, focus);
            }
            canvas.restoreToCount(ori);
        }
        // The position badge is a square with side equal to the origin height, filled with
        // mPositionBgColor, with the number centred vertically.
        if (mPositionText != null) {
            mPaint.setColor(mPositionBgColor);
            mPaint.setStyle(Paint.Style.FILL);
            canvas.drawRect(0, 0, getOriginHeight(), getOriginHeight(), mPaint);
            int c = canvas.save();
            canvas.translate(0, (getOriginHeight() - mPositionText.getHeight()) >> 1);
            mPositionText.draw(canvas);
            canvas.restoreToCount(c);
        }
        drawName(canvas);
        if(focus && !mNameOutsideFocusRect && mCornerRadius > 0  && ori > 0) {
            if(mCornerAntiAlias) {
                clipRadius(canvas, true);
            }
            canvas.restoreToCount(ori);
        }
        // Skipped when the corner radius is 0.4 of the width or more; for example, a 200 px wide
        // tile shows it only below radius 80.
        if (mFocusIcon != null && focus && mCornerRadius < 0.4f * getWidth()) { //圆角>mw/2的效果不好
            // The icon follows the grown name upward, by the on-poster shift or the focus top
            // offset plus the extra name height. It also moves up by the abstract and the reported
            // expansion, and down by the Y offset when anti-aliased.
            int y = 0;
            if(this.mode == 0 && name != null && mNameOnPosterStyle > 0) {
                if (mNameOnPoster) {    //name on poster
                    y -= getNameOnPoserDy(name);
                } else if(mNameHeight > 0) {
                    y -= mNameFocusTopOffset;
                    if(mNameOnPosterStyle == 2) {
                        y -= getNameHeightExtra(name);
                    }
                }
                y -= getAbstractHeightExtra();
                y -= getExpandHeight();
                y += mCornerAntiAlias ? mNameFocusYOffset : 0;
            }

            canvas.save();
            canvas.translate(0, y);
            mFocusIcon.draw(canvas);
            if (mPlayIcon != null) {
                Rect r = mFocusIcon.getBounds();
                // The play icon is centred on the focus icon's bounds.
                canvas.translate(r.left + ((r.width() - mPlayIcon.getIntrinsicWidth()) >> 1), r.top + ((r.height() - mPlayIcon.getIntrinsicHeight()) >> 1));
                mPlayIcon.draw(canvas);
                if (mPlayIcon instanceof Animatable) {
                    // Animated play icons keep requesting redraws of their own area, adjusted by
                    // y.
                    ViewCompat.postInvalidateOnAnimation(HomedProgramView.this, r.left, r.top + y, r.right, r.bottom + y);
                }
            }
            canvas.restore();
        }
        // Undoes the upward-expansion translation last, after every other save has been restored.
        if(tord != -1) {
            canvas.restoreToCount(tord);
        }
    }

    /**
     * Uses the info marquee's state and offset, which drawInfo also uses. It assumes the canvas
     * was already translated to y. While armed, the text sits at the padding. While scrolling, a
     * second copy follows at text width plus gap, and the offset wraps to 0 after one cycle,
     * growing by mMarqueeDx per frame.
     */
    private void drawChannelNameMarquee(Canvas canvas, float y) {
        if(mInfoMarqueeState == -1) {
            mInfoMarqueeState = 0;
            mInfoMarqueeX = -mNamePadding;
            Handler handler = getHandler();
            if(handler != null) {
                handler.removeCallbacks(mMarqueeStartTask);
                handler.postDelayed(mMarqueeStartTask, mMarqueeStartDelay);
            }
        }

        int w = getWidth();
        float tw = mChannelNameMarquee.getLineWidth(0);
        int h = mChannelNameMarquee.getHeight();
        canvas.clipRect(0, 0, w, h);
        canvas.translate(mInfoMarqueeState == 1 ? -mInfoMarqueeX : mNamePadding, 0);
        mChannelNameMarquee.draw(canvas);
        // The trailing copy is drawn only once the first copy's end plus the gap has come inside
        // the view width.
        if(mInfoMarqueeState == 1 && mMarqueeGap + tw - mInfoMarqueeX < w) {
            canvas.translate(mMarqueeGap + tw, 0);
            mChannelNameMarquee.draw(canvas);
        }
        if(mInfoMarqueeState == 1) {
            mInfoMarqueeX += mMarqueeDx;
            if(mInfoMarqueeX > mMarqueeGap + tw) {
                mInfoMarqueeX = 0;
            }
            ViewCompat.postInvalidateOnAnimation(HomedProgramView.this, 0, (int) y, w, (int)(y + h));
        }
    }

    /**
     * Draws the abstract above the name strip while shouldDisplayAbstract holds, arming a marquee
     * when the text is wider than the view minus padding. Here ltr is true for a right-to-left
     * first paragraph; that case starts scrolled to the end and moves the other way. Otherwise it
     * resets the marquee.
     */
    private void drawAbstract(Canvas canvas) {
        boolean focus = displayFocus();
        StaticLayout name = mName;
        if(mNameOnPosterStyle > 0 && focus && mNameFocus != null) {
            name = mNameFocus;
        }

        if(shouldDisplayAbstract()) {
            int w = getWidth();
            int ah = mAbstract.getHeight();
            float tw = mAbstract.getLineWidth(0);
            int visibleWidth = w - mNamePadding - mNamePadding;
            int direction = mAbstract.getParagraphDirection(0);
            boolean ltr = direction == Layout.DIR_RIGHT_TO_LEFT;
            if(mAbstractMarqueeState == -1 && tw > visibleWidth) {
                mAbstractMarqueeState = 0;
                // Start offset. Right-to-left text begins with its end visible; for example, text
                // 300, visible 192 and padding 4 give 112. Other text begins at -padding.
                mAbstractMarqueeX = ltr ? tw - visibleWidth + mNamePadding : -mNamePadding;
                Handler h = getHandler();
                if (h != null) {
                    h.removeCallbacks(mMarqueeStartTask);
                    h.postDelayed(mMarqueeStartTask, mMarqueeStartDelay);
                }
            }
            int ori = canvas.save();
            // Sits above the name strip and info offset, raised by two thirds of the fixed name
            // height. For example, 300 - 40 - 0 - 26.67 gives 233.33.
            float y = getOriginHeight() - mNameHeight - (mInfoOffset) - (mFixedNameHeight * 2 / 3.0f);
            // When the focused name grows, the abstract moves up by the same amount the name's top
            // moves.
            if (this.mode == 0 && mNameOnPosterStyle > 0 && focus) {    //pad延伸
                if (mNameOnPoster) {
                    y -= getNameOnPoserDy(name);
                } else if (mNameOnPosterStyle == 2) {   //name去掉
                    y -= calcNameHeight(name, true) - mNameHeight;
                } else if(mNameHeight > 0){
                    y -= mNameFocusTopOffset;
                }
            }
            Log.d(TAG, "drawAbstract: dy = "+y);
            canvas.translate(0, y);
            // Only text at least as wide as the visible area is clipped, to the padded width.
            if(tw >= getWidth() - mNamePadding - mNamePadding){
                canvas.clipRect(0, 0, getWidth() - mNamePadding - mNamePadding, ah + mNamePadding + mNamePadding);
            }
            // Chooses the x position: the scroll offset while scrolling, otherwise the padding.
            // Right-to-left text is shifted left by its overflow.
            float dx =  mNamePadding;
            if(mAbstractMarqueeState == 1) {
                dx = -mAbstractMarqueeX;
            }
            else if(ltr) {
                dx = mNamePadding + tw - visibleWidth;
                dx = -dx;
            }
            canvas.translate(dx, 0);
            mAbstract.draw(canvas);
             // The second copy precedes right-to-left text once the offset is negative. Otherwise
             // it follows at text width plus gap once room appears.
             if(mAbstractMarqueeState == 1) {
                 if(ltr){
                     if(mAbstractMarqueeX < 0){
                         canvas.translate(-tw - mMarqueeGap, 0);
                         mAbstract.draw(canvas);
                     }
                 }
                 else if(mMarqueeGap + tw - mAbstractMarqueeX < w) {
                     canvas.translate(mMarqueeGap + tw, 0);
                     mAbstract.draw(canvas);
                 }
             }
            canvas.restoreToCount(ori);
            if(mAbstractMarqueeState == 1) {
                long t = SystemClock.elapsedRealtime();
                // Time-scaled step: mMarqueeDx times elapsed ms over 16. For example, a 1.5 px
                // step and 32 ms give 3 px; the int cast keeps whole milliseconds.
                mAbstractMarqueeX += (ltr ? -1 : 1) * mMarqueeDx * (int)(t - mAbstractMarqueeUpdateTime) / 16.0f;
                mAbstractMarqueeUpdateTime = t;
                if(ltr) {
                    // Right-to-left text wraps back to its end once it has moved a full visible
                    // width plus gap past zero. Other text wraps to 0 after text width plus gap.
                    if(mAbstractMarqueeX < -visibleWidth - mMarqueeGap) {
                        mAbstractMarqueeX = tw  - visibleWidth;
                    }
                }
                else if(mAbstractMarqueeX > mMarqueeGap + tw) {
                    mAbstractMarqueeX = 0;
                }
                ViewCompat.postInvalidateOnAnimation(HomedProgramView.this, 0, (int)y, w, (int) (y + ah));
            }
        }
        else if(mAbstractMarqueeState != -1) {
            Handler h = getHandler();
            if (h != null) {
                h.removeCallbacks(mMarqueeStartTask);
            }
            mAbstractMarqueeState = -1;
            mAbstractMarqueeX = 0;
        }
    }

    /**
     * Draws the poster into its own layer and then paints a rounded rectangle with radii equal to
     * the full width and height, using mClipPaint's transfer mode. This shapes the tile in mode 2.
     * A new Path and RectF are made on each call.
     */
    private void drawCirclePoster(Canvas canvas, Drawable poster) {
        if (poster != null) {
            Rect bounds = poster.getBounds();
            int c = canvas.saveLayer(bounds.left, bounds.top, bounds.right, bounds.bottom, null, Canvas.ALL_SAVE_FLAG);
            poster.draw(canvas);
            Path cpath = new Path();
            cpath.addRoundRect(new RectF(bounds), bounds.width(), bounds.height(), Path.Direction.CW);
            canvas.drawPath(cpath, mClipPaint);
            canvas.restoreToCount(c);
        }
    }

    /**
     * Builds the rounded rectangle for the current state and draws it over the saved layer with
     * mClipPaint. On API 27 and below, unless sCornerClipType is 1, the path itself is drawn with
     * DST_IN. Otherwise the rectangle minus the path is drawn with DST_OUT, so the corners are
     * removed either way.
     */
    private void clipRadius(Canvas canvas, boolean focus) {
        StaticLayout name = mName;
        if(mNameOnPosterStyle > 0 && displayFocus() && mNameFocus != null) {
            name = mNameFocus;
        }
        Path clipPath = new Path();
        RectF rect = null;
        float roundPx = mCornerRadius;
        int mw = getWidth();
        int mh = getOriginHeight();
        // Here the name strip is removed only in mode 0, when unfocused or when the name is
        // outside the focus rect.
        if(this.mode == 0 && (!focus || mNameOutsideFocusRect)) {
            mh -= mNameHeight;
        }
        // A focused style-1 name adds its extra height, minus what is already reported as
        // expansion, plus the Y offset when anti-aliased. This matches the name's own placement in
        // drawName.
        if (this.mode == 0 && mNameOnPosterStyle == 1 && name != null && (mNameOnPoster || mNameHeight > 0) && focus) {
            mh += getNameHeightExtra(name);
            mh -= getExpandHeight();
            mh += mCornerAntiAlias ? mNameFocusYOffset : 0;
        }
        if(mPosterTopOffset < 0 && mPoster != null && !(mPoster instanceof ImageWorker.AsyncDrawable)){
            rect = new RectF(0, mPosterTopOffset, mw, mh);
        }
        else {
            rect = new RectF(0, 0, mw, mh);
        }
        clipPath.addRoundRect(rect, roundPx, roundPx, Path.Direction.CW);
        if(Build.VERSION.SDK_INT <= 27 && BusinessConfig.sCornerClipType != 1) {
            canvas.drawPath(clipPath, mClipPaint);
        }
        else {
            Path path = new Path();
            path.addRect(rect, Path.Direction.CW);
            path.op(clipPath, Path.Op.DIFFERENCE);
            canvas.drawPath(path, mClipPaint);
        }
    }


    protected int mInfoPaddingLeft;
    protected int mInfoPaddingRight;

    /**
     * Promotes every armed marquee (state 0) to scrolling and resets both time bases, so the first
     * time-scaled step does not jump. Nothing happens if focus is no longer shown, unless
     * mMarqueeType is 1.
     */
    private class MarqueeTask implements Runnable {
        @Override
        public void run() {
            if(displayFocus() || mMarqueeType == 1) {
                if(mNameMarqueeState == 0) {
                    mNameMarqueeState = 1;
                }
                if(mInfoMarqueeState == 0) {
                    mInfoMarqueeState = 1;
                }
                if(mAbstractMarqueeState == 0) {
                    mAbstractMarqueeState = 1;
                }
                mMarqueeUpdateTime = SystemClock.elapsedRealtime();
                mAbstractMarqueeUpdateTime = SystemClock.elapsedRealtime();
                invalidate();
            }
        }
    }

    /**
     * A single Runnable serves the name, info, abstract and channel-name marquees; each arms it
     * with removeCallbacks then postDelayed.
     */
    protected Runnable mMarqueeStartTask = new MarqueeTask();

    /**
     * The badge background is offset by mRankBgMarginLeft and mRankBgMarginTop so it overhangs the
     * top-left corner. The text is centred horizontally on it; for example, a 60 px badge and 30
     * px text give 15. The vertical move cancels the top offset and adds two paddings. mRankBg
     * must be set whenever mRank is.
     */
    protected void drawRank(Canvas canvas) {
        if(mRank != null) {
            int c = canvas.save();
            canvas.translate(mRankBgMarginLeft, mRankBgMarginTop);
            mRankBg.draw(canvas);
            float tw = mRank.getLineWidth(0);
            canvas.translate((mRankBg.getBounds().width() - tw)/2.0f, -mRankBgMarginTop + mNamePadding * 2);
            mRank.draw(canvas);
            canvas.restoreToCount(c);
        }
    }

    /**
     * Draws the left label at the bottom-left with a background, and the right label right-aligned
     * at the bottom-right. Both are raised when the focused name grows. Only the right label
     * scrolls, when it is wider than the view minus tag margins, and it shares its marquee state
     * with the channel name.
     */
    protected void drawInfo(Canvas canvas) {
        boolean focus = displayFocus();
        StaticLayout name = mName;
        if(mNameOnPosterStyle > 0 && focus && mNameFocus != null) {
            name = mNameFocus;
        }
        // Labels are skipped when the corner radius is 0.4 of the width or more.
        if(mInfoLeft != null && mCornerRadius < 0.4f * getWidth()) { //圆角>mw/2的效果不好
            // Padded label width, and height with padding above and below. The label's bottom sits
            // above the name strip, the info offset and the tag margin.
            float labelWidth = mInfoLeft.getLineWidth(0) + mInfoPaddingLeft + mInfoPaddingRight;
            int mw = getWidth() - mTagMargin - mTagMargin;
            int lh = mInfoLeft.getHeight();
            float labelHeight = lh + mNamePadding + mNamePadding;
            float x = mTagMargin;
            float y = getOriginHeight() - mTagMargin - mNameHeight - labelHeight - mInfoOffset;
            if(shouldDisplayAbstract()) {
                y -= (mFixedNameHeight * 2 / 3.0f);
            }
            if (this.mode == 0 && mNameOnPosterStyle > 0 && focus) {    //pad延伸
                if (mNameOnPoster) {    //name on poster
                    y -= getNameOnPoserDy(name);
                } else if (mNameOnPosterStyle == 2) {   //name去掉
                    y -= calcNameHeight(name, true) - mNameHeight;
                } else if(mNameHeight > 0 && focus){
                    y -= mNameFocusTopOffset;
                }
                y -= getAbstractHeightExtra();
                y -= getExpandHeight();
            }
            int ori = canvas.save();
            canvas.translate(x, y);
            // Type-0 labels get a background. Type-1 labels skip it and shift by the poster.lb
            // margin, undoing the left padding that follows.
            if (mInfoLeftType == 0) {
                drawInfoBg(canvas, labelWidth, mw, labelHeight, 1);
            }
            else {
                canvas.translate(-mInfoPaddingLeft + mPosterLB, mNamePadding - mPosterLB);
            }

            canvas.translate(mInfoPaddingLeft, mNamePadding);
            // A left label wider than the available width is clipped to the width minus both
            // paddings.
            if(labelWidth > mw) {
                canvas.clipRect(0, 0, mw - mInfoPaddingLeft - mInfoPaddingRight, labelHeight);
            }
            mInfoLeft.draw(canvas);
            canvas.restoreToCount(ori);

        }

            if(mInfo != null && mCornerRadius < 0.4f * getWidth()) { //圆角>mw/2的效果不好
                // A type-0 Spanned label is measured without left padding and drawn without it,
                // with one padding less in height.
                final boolean dynamic = mInfoType == 0 && mInfo instanceof DynamicLayout;
                float lw = mInfoType == 1 ? mInfo.getLineWidth(0) :( dynamic ? mInfo.getLineWidth(0) + mInfoPaddingRight : (mInfoLineWidth + mInfoPaddingLeft + mInfoPaddingRight));
                int mw = getWidth() - mTagMargin - mTagMargin;
                Handler h = getHandler();
                if(focus) {
                    // Arms the marquee only when focused and the label is wider than the width
                    // between the tag margins. Losing focus resets it.
                    if (mInfoMarqueeState == -1 && lw > mw) {
                        mInfoMarqueeState = 0;
                        mInfoMarqueeX = -mInfoPaddingLeft;
                        if (h != null) {
                            h.removeCallbacks(mMarqueeStartTask);
                            h.postDelayed(mMarqueeStartTask, mMarqueeStartDelay);
                        }
                    }
                }
                else if(mInfoMarqueeState != -1) {
                    if (h != null) {
                        h.removeCallbacks(mMarqueeStartTask);
                    }
                    mInfoMarqueeState = -1;
                    mInfoMarqueeX = 0;

                }
                float lh = mInfo.getHeight() + (dynamic ? mNamePadding : mNamePadding + mNamePadding);

                float x = mTagMargin;
                float y = getOriginHeight() - mTagMargin - mNameHeight - lh - mInfoOffset;
                if(shouldDisplayAbstract()) {
                    y -= (mFixedNameHeight * 2 / 3.0f);
                }
                if(this.mode == 0 && mNameOnPosterStyle > 0 && focus) {    //pad延伸
                    if (mNameOnPoster) {    //name on poster
                        y -= getNameOnPoserDy(name);
                    } else if (mNameOnPosterStyle == 2) {   //name去掉
                        y -= calcNameHeight(name, true) - mNameHeight;
                    } else if(mNameHeight > 0 && focus){
                        y -= mNameFocusTopOffset;
                    }
                    y -= getAbstractHeightExtra();
                    y -= getExpandHeight();
                }
                // Narrower labels are right-aligned. For example, width 200, label 80 and margin 0
                // give x = 120.
                if(lw < mw) {
                    x = mw - lw + mTagMargin;
                }
                int ori = canvas.save();
                canvas.translate(x, y);
                if (mInfoType == 0) {
                    drawInfoBg(canvas, lw, mw, lh, 2);
                }
                else {
                    canvas.translate(-mInfoPaddingLeft + mPosterLB, mNamePadding - mPosterLB);
                }
                // While scrolling the full width is shown; otherwise the overflow is cut at the
                // padded width.
                if (lw > mw) {
                    if(mInfoMarqueeState == 1) {
                        canvas.clipRect(0, 0, mw, lh);
                    }
                    else {
                        canvas.clipRect(0, 0, mw - mInfoPaddingLeft - mInfoPaddingRight + mTagMargin, lh);
                    }
                }

                // While scrolling, the offset replaces the left padding; the second copy follows
                // at label width plus gap.
                canvas.translate(mInfoMarqueeState == 1 ? -mInfoMarqueeX : dynamic ? 0 : mInfoPaddingLeft, mNamePadding);
                mInfo.draw(canvas);
                if(mInfoMarqueeState == 1 && mMarqueeGap + lw - mInfoMarqueeX < mw) {
                    canvas.translate(mMarqueeGap + lw, 0);
                    mInfo.draw(canvas);
                }
                canvas.restoreToCount(ori);

                // Unlike the name and abstract, this offset grows by a fixed mMarqueeDx per drawn
                // frame and wraps after label width plus gap.
                if(mInfoMarqueeState == 1) {
                    mInfoMarqueeX += mMarqueeDx;
                    if(mInfoMarqueeX > mMarqueeGap + lw) {
                        mInfoMarqueeX = 0;
                    }
                    ViewCompat.postInvalidateOnAnimation(HomedProgramView.this, 0, (int) y, mw,(int) (y + lh));
                }

        }
    }

    /**
     * How far an on-poster name rises when focused. Style 2 uses the larger of the fixed name
     * height and the layout height plus twice the top offset. Otherwise it uses the height below
     * the first line plus twice the top offset; for example, a 60 px layout with a 30 px first
     * line and offset 10 gives 50.
     */
    private int getNameOnPoserDy(StaticLayout name) {
        return mNameOnPosterStyle == 2 ? Math.max(mFixedNameHeight, name.getHeight() + mNameFocusTopOffset * 2) : name.getHeight() - name.getLineBottom(0) + mNameFocusTopOffset*2;
    }

    /**
     * Uses the themed info background when present, sized to the smaller of label and available
     * width. Otherwise it fills a rounded rectangle with a fixed colour and the tile's corner
     * radius. index is not read.
     */
    private void drawInfoBg(Canvas canvas, float lw, int mw, float lh, int index) {
        if(mInfoBg != null) {
            mInfoBg.setBounds(0, 0, (int)Math.min(lw, mw), (int)lh);
            mInfoBg.draw(canvas);
        }
        else {
            mPaint.setColor(Color.parseColor("#b2000000"));
            mPaint.setStyle(Paint.Style.FILL);
            RectF oval1 = new RectF(0, 0, Math.min(lw, mw), lh);
            canvas.drawRoundRect(oval1, mCornerRadius, mCornerRadius, mPaint);
        }
    }

    /**
     * Draws the name, and for styles 1 and 2 the abstract under it and the play icon after it. It
     * also handles the name marquee for style 0 in fixed-width mode. Placement depends on mode,
     * style, on-poster state and focus. In focus mode 1, a long focused name is widened beyond the
     * view within the parent's width.
     */
    protected void drawName(Canvas canvas) {
        boolean focus = displayFocus();
        // A style-1 on-poster name is hidden until focus is shown.
        if (this.mode == 0 && mNameOnPoster && mNameOnPosterStyle == 1 && !focus) {
            return;
        }
        int nameH = calcNameHeight();
        // medianame 2 hides a style-0 name while unfocused.
        if(medianame != null && medianame == 2 && mNameOnPosterStyle == 0 && !focus) {
            return;
        }
        final StaticLayout name = mNameOnPosterStyle > 0 && focus && mNameFocus != null ? mNameFocus : mName;
        // A focused style-1 or style-2 name adds its extra height and the top offset to the strip
        // height.
        if(nameH > 0 && mNameOnPosterStyle > 0 && focus) {
            nameH += getNameHeightExtra(name) + mNameFocusTopOffset;
        }
        int leftOffset = calcNameLeftOffset();
        // name on poster always keeps a fixed width
        int nameFocusMode = mNameOnPoster ? 0 : mNameFocusMode;
        if(name != null && mNameColor != null && (nameH > 0 || mNameOnPoster && mChannelName == null)) {
            float tw = mNameLineWidth;
            boolean ltr = name.getParagraphDirection(0) == Layout.DIR_RIGHT_TO_LEFT;
            int mw = getWidth() - leftOffset;
            int visibleWidth = mw - mNamePadding - mNamePadding;
            // The play icon plus dp2px(6) is taken from the visible width, since the icon is drawn
            // right after it.
            if(mPlayIcon != null){
                visibleWidth -= mPlayIcon.getIntrinsicWidth() + SysUtils.dp2px(6);
            }
            // The name marquee is managed only for style 0 in fixed-width mode. It runs while
            // focus is shown, or always with mMarqueeType 1, and only for text wider than the
            // visible width.
            if(nameFocusMode == 0 && mNameOnPosterStyle == 0) {
                Handler h = getHandler();
                if (!focus && mMarqueeType != 1) {
                    if (mNameMarqueeState != -1) {
                        if (h != null) {
                            h.removeCallbacks(mMarqueeStartTask);
                        }
                        mNameMarqueeState = -1;
                        mNameMarqueeX = 0;
                    }
                } else {
                    if(mNameMarqueeState == -1 && tw > visibleWidth) {
                        mNameMarqueeState = 0;
                        mNameMarqueeX = ltr ? tw - visibleWidth + mNamePadding : -mNamePadding;
                        if (h != null) {
                            h.removeCallbacks(mMarqueeStartTask);
                            h.postDelayed(mMarqueeStartTask, mMarqueeStartDelay);
                        }
                    }
                }
            }

            int ori = canvas.save();
            // Base top of the name. An on-poster name without abstract is raised by half of the
            // info offset plus its own height; otherwise it starts where the strip starts.
            int y = this.mNameOnPoster && !shouldDisplayAbstract() ? getOriginHeight() - nameH - (mInfoOffset + name.getHeight()) / 2  : getOriginHeight() - nameH;
            int abstractHeightExtra = getAbstractHeightExtra();
            if (this.mode == 0) {
                if(mNameOnPosterStyle == 1) {
                    if (mNameOnPoster) {
                        // A style-1 on-poster name keeps its first line inside the tile bottom:
                        // origin height minus the layout height, plus the first line's bottom,
                        // minus twice the top offset.
                        y = getOriginHeight() - name.getHeight() + name.getLineBottom(0) - mNameFocusTopOffset * 2;
                    }
                    else if(focus){
                        // A focused style-1 strip name starts at the old strip top and grows
                        // downward, into the space the parent added.
                        y = getOriginHeight() - nameH + getNameHeightExtra(name);
                    }
                    y -= abstractHeightExtra;
                    y -= getExpandHeight();
                    y += mCornerAntiAlias ? mNameFocusYOffset : 0;
                }
                else if(mNameOnPosterStyle == 2){
                    if (mNameOnPoster) {
                        // A style-2 on-poster name rises by the same amount getNameOnPoserDy
                        // returns for it.
                        y =  getOriginHeight() - Math.max(mFixedNameHeight, name.getHeight() + mNameFocusTopOffset * 2);
                    } else if(focus){   //name去掉
                        y = getOriginHeight() - nameH;
                    }
                }
            }
            canvas.translate(leftOffset, y);

            // The parent must be a View. The name area grows to the text plus two focus margins,
            // capped at the parent's inner width. It shifts left so the grown area stays inside:
            // near the left edge it goes no further than the parent's left, otherwise it keeps its
            // right edge within the parent's width. For example, pw 1000, l 800, r 1000, width
            // 200, tw 300 and margin 20 give mw 340 and a shift of -120.
            if(nameFocusMode == 1 && focus && tw > visibleWidth) {
                View parent = (View) getParent();
                int pw = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
                int l = getLeft() - parent.getScrollX();
                int r = getRight() - parent.getScrollX();
                mw = (int)Math.min(Math.ceil(mFocusWidth * 2 + tw), pw);
                int dx = mw - getWidth();
                if(l < mw / 2) {
                    dx = Math.max(-l - mFocusWidth, -dx/2);
                }
                else {
                    int dx2 = Math.max(-pw + r - mFocusWidth, -dx/2);
                    dx = -dx - dx2;
                }
                canvas.translate(dx, 0);
            }
            // Mode 0 draws a name background unless the name is on the poster and either the style
            // is 0, or focus is not shown, with no abstract.
            if (this.mode == 0 && !((mNameOnPosterStyle <= 0 || !focus) && mNameOnPoster && !shouldDisplayAbstract())) {
                if(!mNameOutsideFocusRect){
                    // The background height is the on-poster layout with padding, or the strip
                    // height, plus any abstract under the name.
                    int nh = mNameOnPosterStyle > 0 && mNameOnPoster ?  name.getHeight() + mNameFocusPadding * 2 : nameH;
                    nh += abstractHeightExtra;
                    if (mNameBackgroundDrawable != null) {
                        mNameBackgroundDrawable.setState(myDrawableState());
                        mNameBackgroundDrawable.setBounds(this.mode == 2 ? -leftOffset : 0, 0, mw, nh);
                        mNameBackgroundDrawable.draw(canvas);
                    }
                    else if(mNameBackgroundColor != null) {
                        int color = mNameBackgroundColor.getColorForState(myDrawableState(), 0);
                        if (color != 0) {
                            mPaint.setColor(color);
                            mPaint.setStyle(Paint.Style.FILL);
                            canvas.drawRect(this.mode == 2 ? -leftOffset : 0, 0, mw, nh, mPaint);
                        }
                    }
                }
            }

            // Style 0, and style 2 while unfocused, clip the name to its strip so scrolling text
            // does not spill.
            if(mNameOnPosterStyle == 0 || mNameOnPosterStyle == 2 && !focus) {
                canvas.clipRect(0, 0, mw, this.mNameOnPoster ? name.getHeight() + this.mNamePadding * 2 + abstractHeightExtra : nameH + abstractHeightExtra);
            }
            // Right-to-left text is shifted by its line's left edge, so its right end lines up.
            if(ltr) {
                if(mNameEllipse != null && !focus && mMarqueeType != 1) {
                    canvas.translate(-mNameEllipse.getLineLeft(0), 0);
                }
                else {
                    canvas.translate(-name.getLineLeft(0), 0);
                }
            }

            float dx = mNameMarqueeState == 1 ? -mNameMarqueeX : ltr ? -(mNamePadding + tw - visibleWidth) : mNamePadding;
            // Short single-line names are centred in modes 0, 1 and 3 for styles 0 and 2; for
            // example, width 200 and text 120 give 40. Short multi-line names get two paddings.
            // Long names in focus mode 1 start at the focus margin when focused.
            if(tw < visibleWidth) {
                if(mode != 2 && mode != 4 && mode != 5 && (mNameOnPosterStyle == 0 || mNameOnPosterStyle == 2)) {
                    if(name.getLineCount() == 1) {
                        dx = (mw - tw) / 2;
                    }
                    else {
                        dx = mNamePadding * 2;
                    }
                }
            }
            else if(nameFocusMode == 1) {
                dx = focus ? mFocusWidth : mNamePadding;
            }

            // Centres the layout vertically in the strip; for example, strip 40 and layout 30 give
            // 5. An on-poster name without abstract is not shifted. Style 1 on the poster uses the
            // focus padding, and style 2 centres it in the space below y.
            int dy = mNameOnPoster && !shouldDisplayAbstract() ? 0 : (nameH - name.getHeight()) >> 1;
            if(this.mode == 0 && mNameOnPoster) {
                if(mNameOnPosterStyle == 1) {
                    dy = mNameFocusPadding;
                }
                else if(mNameOnPosterStyle == 2){
                    dy = (getOriginHeight() - y - name.getHeight()) >> 1;
                }
            }
            canvas.translate(dx, dy);
            // Styles 1 and 2 clip to the layout plus the abstract height, so extra lines do not
            // show outside.
            if(mNameOnPosterStyle > 0) {
                canvas.clipRect(0, 0, mw, this.mNameOnPoster ? name.getHeight() + this.mNamePadding  + abstractHeightExtra: nameH + abstractHeightExtra);
            }
            // The state colour is used unless the name is outside the focus rect, or is a style-0
            // on-poster name without abstract; those always use the default colour.
            // mForceNameColorForState overrides both.
            if (mForceNameColorForState) {
                mNamePaint.setColor(mNameColor.getColorForState(myDrawableState(), mNameColor.getDefaultColor()));
            }
            else if(mNameOutsideFocusRect || mNameOnPoster && mNameOnPosterStyle == 0 && !shouldDisplayAbstract()) {

                mNamePaint.setColor(mNameColor.getDefaultColor());
            }
            else {
                mNamePaint.setColor(mNameColor.getColorForState(myDrawableState(), mNameColor.getDefaultColor()));
            }
            if(mNameEllipse != null && !focus && mMarqueeType != 1) {
                mNameEllipse.draw(canvas);
            }
            else {
                name.draw(canvas);
            }
            // The abstract sits dp2px(6) below the name, tinted from the name colour with 0.6
            // alpha through ResUtils.tintAlpha.
            if(shouldDisplayAbstract2()) {
                canvas.translate(0, name.getHeight() + SysUtils.dp2px(6));
                mAbstractPaint.setColor(ResUtils.tintAlpha(0.6f, this.mNamePaint.getColor()));
                mAbstract.draw(canvas);
            }
            if(mNameMarqueeState == 1) {
                if(ltr){
                    if(mNameMarqueeX < 0){
                        canvas.translate(-tw - mMarqueeGap, 0);
                        name.draw(canvas);
                    }
                }
                else if(mMarqueeGap + tw - mNameMarqueeX < mw) {
                    canvas.translate(mMarqueeGap + tw, 0);
                    name.draw(canvas);
                }
            }
            // With the focus icon shown the play icon is already part of it, so it is drawn here
            // only while unfocused or when there is no focus icon. It sits dp2px(6) past the
            // visible width, vertically centred on the name, raised when an abstract follows.
            if(mPlayIcon != null){
                if(mFocusIcon == null || !focus) {  //mFocusIcon已包含
                    int h = name.getHeight();
                    int py = (h - mPlayIcon.getIntrinsicHeight()) >> 1;
                    if(shouldDisplayAbstract2()) {
                        py -= h + SysUtils.dp2px(6);
                    }
                    canvas.translate(SysUtils.dp2px(6) + visibleWidth, py);
                    mPlayIcon.draw(canvas);
                }
            }
            canvas.restoreToCount(ori);

            // Same time-scaled step and wrap as the abstract marquee, redrawing from y to the
            // origin height.
            if(mNameMarqueeState == 1) {
                long t = SystemClock.elapsedRealtime();
                mNameMarqueeX += (ltr ? -1 : 1) * mMarqueeDx * (int)(t - mMarqueeUpdateTime) / 16.0f;
                mMarqueeUpdateTime = t;
                if(ltr) {
                    if (mNameMarqueeX < -visibleWidth - mMarqueeGap) {
                        mNameMarqueeX = tw - visibleWidth;
                    }
                }
                else if(mNameMarqueeX > mMarqueeGap + tw) {
                    mNameMarqueeX = 0;
                }
                ViewCompat.postInvalidateOnAnimation(HomedProgramView.this, 0, y, mw, getOriginHeight());
            }
            else if(this.mPlayIcon != null && mPlayIcon instanceof Animatable) {
                ViewCompat.postInvalidateOnAnimation(HomedProgramView.this, 0, y, mw, getOriginHeight());
            }
        }
    }

    /**
     * Modes 5 and 2 put the name to the right of a square with side equal to the origin height.
     * Mode 5 gives height plus padding; for example, 100 plus 4 gives 104. Mode 2 adds 8/5 of the
     * focus margin, so 136 with a 20 px margin. Other modes use mNameLeftOffset.
     */
    private int calcNameLeftOffset() {
        return mode == 5 ? getOriginHeight() + mNamePadding : mode == 2 ? getOriginHeight() + mNamePadding + mFocusWidth * 8 / 5 : mNameLeftOffset;
    }

    /**
     * Modes 2, 4 and 5 use the full height. An on-poster name with the abstract shown uses the
     * fixed height. medianame 0, or 2 while unfocused, gives 0 outside mode 0 or on the poster.
     * Mode 0 uses mNameHeight, and other modes the full height.
     */
    public int calcNameHeight() {
        if(mode == 5 || mode == 4 || mode == 2) {
            return getOriginHeight();
        }
        return mNameOnPoster && shouldDisplayAbstract()? mFixedNameHeight: (medianame != null && (mode != 0 || mNameOnPoster) && (medianame == 0 || medianame == 2 && !displayFocus())) ? 0 : mode == 0 ? mNameHeight : getOriginHeight();
    }

    /**
     * Adds the focused extra name height and top offset to the base height when the style is above
     * zero and focus is given. A zero base height stays zero.
     */
    public int calcNameHeight(StaticLayout name, boolean focus) {
        int nameH = calcNameHeight();
        if(nameH > 0 && mNameOnPosterStyle > 0 && focus) {
            nameH += getNameHeightExtra(name) + mNameFocusTopOffset;
        }
        return nameH;
    }

    /**
     * Layouts are rebuilt only when the value really changes, with null and equal Integers counted
     * as equal.
     */
    public void setMedianame(Integer medianame) {
        if(!equals(this.medianame, medianame)) {
            this.medianame = medianame;
            updateElements();
        }
    }

    /**
     * Compares two Objects allowing null values and using equals method.
     */
    public static boolean equals(Object a, Object b) {
        return (a == null) ? (b == null) : a.equals(b);
    }

    @Override
    public Rect getExpandOffset() {
        return getExpandOffset(displayFocus());
    }

    public int getExpandHeight() {
        return mExpandNameHeight;
    }

    /**
     * Computes the space to ask the parent for; this has side effects. The upward poster expansion
     * is requested once and sets mPosterTopExpanded. The style-1 name expansion is measured once
     * per focus into mExpandNameHeight, so a second focused call adds nothing. Returns null when
     * BusinessConfig.sFocusExpand is 0.
     */
    public Rect getExpandOffset(boolean focus) {
        if(BusinessConfig.sFocusExpand == 0) {
            return null;
        }
        Rect rect = new Rect();
        if(BusinessConfig.sPosterTopExpand == 1 && mPosterTopOffset < 0 && mCornerRadius > 0 && !mPosterTopExpanded) {
            // The top grows by the poster's overhang, and the bottom gives the same amount back.
            rect.top = -mPosterTopOffset;
            rect.bottom = mPosterTopOffset;
            mPosterTopExpanded = true;
        }
        if (mNameOnPosterStyle == 1) {
            if (focus) {
                if (mExpandNameHeight == 0) {
                    StaticLayout name = mNameFocus != null ? mNameFocus : mName;
                    if(name != null) {
                        mExpandNameHeight = getNameHeightExtra(name);
                        rect.bottom += mExpandNameHeight;
                        rect.bottom += mNameFocusYOffset;
                    }
                }
            }
            else if(currentOffset != null && mExpandNameHeight != 0) {
                if(mNameFocusYOffset == 0) {
                    rect.bottom = -mExpandNameHeight;
                }
                mExpandNameHeight = 0;

            }
        }
        return rect;
    }

    @Override
    public void setExpandOffset(Rect expandOffset) {
        if(expandOffset == null) {
            mPosterTopExpanded = false;
            mExpandNameHeight = 0;
        }
        currentOffset = expandOffset;
        if(mPosterTopOffset != 0) {
            Log.d(TAG, "setExpandOffset " + expandOffset);
        }
    }

    /**
     * Height of the tile as laid out before the upward expansion. For example, a height of 330
     * with an offset of -30 gives 300.
     */
    public int getOriginHeight() {
        if(mPosterTopExpanded) {
            return getHeight() + mPosterTopOffset;
        }
        return getHeight();
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        if(BusinessConfig.sCornerLayerType == 1 && mPosterTopOffset >= 0 && mNameOnPosterStyle == 1 && mCornerRadius > 0 && mCornerAntiAlias && !supportOutline()) {
            setLayerType(gainFocus || monitoringActivePortalVideo ? LAYER_TYPE_NONE : LAYER_TYPE_HARDWARE, null);
        }
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);

        if (mNameOnPosterStyle == 1 && getParent() instanceof IExpandViewGroup) {
            IExpandViewGroup group = (IExpandViewGroup) getParent();
            group.expandChild(this, getExpandOffset(gainFocus));
        }
        if(gainFocus && mNameFocusMode == 1) {  //动态调整大小的效果需要向上走
            bringToFront();
        }
        if (mBlinkAnimation != null && (this.mode == 0 || mBlinkAnimation.mode == 1)) {
            mBlinkAnimation.onFocusChanged(gainFocus);
        }
        if(monitoringActivePortalVideo) {
            onOttoActivePortalVideo(null); //update IsActivePortalVideo
        }
        // Unlike setDisplayFocus, this runs on both gaining and losing focus, so the poster
        // animations switch either way.
        if(mPosterFocus != null) {
            setPosterActive(isActivated());
        }
    }

    /**
     * The platform outline is used only on Lollipop and above with BusinessConfig.sPostalOutline
     * set and an expanding parent. It also needs mode 0, no upward poster, and a name on the
     * poster or no strip. If there is a focus icon, the name height must also be above zero.
     */
    private boolean supportOutline() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && BusinessConfig.sPostalOutline == 1 && (getParent() instanceof IExpandViewGroup) && mPosterTopOffset >= 0 && (mNameOnPoster || mNameHeight == 0) && mode == 0 && (mFocusIcon == null || calcNameHeight() > 0);
    }

    /**
     * With outline support and a positive radius, the view is clipped to a rounded rectangle of
     * its full size. Otherwise any outline clipping is turned off.
     */
    private void setupOutline(boolean supportOutline) {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        if(mCornerRadius > 0 && supportOutline) {
            setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), mCornerRadius);
                }
            });
            setClipToOutline(true);
        }
        else {
            setOutlineProvider(null);
            setClipToOutline(false);
        }
    }

    /**
     * Only a different object triggers work. Related-works items get their series_name written
     * into the program's name field. The media item, position and play icon are cleared before
     * rebuilding.
     */
    public void setProgram(Program program) {
        if (mData != program) {
            mData = program;
            if(program instanceof RespRelatedWorks.RelatedWorks) {
                program.name = ((RespRelatedWorks.RelatedWorks) program).series_name;
            }
            mPosition = -1;
            mMediaItem = null;
            clearDrawableCallback(mPlayIcon);
            mPlayIcon = null;
            updateElements();
            invalidate();
        }
    }

    /**
     * mData is cleared, so only the name and the on-poster shadow are built for a media item.
     */
    public void setMediaItem(IMedia mediaItem) {
        if (mMediaItem != mediaItem) {
            mMediaItem = mediaItem;
            mPosition = -1;
            mData = null;
            updateElements();
            invalidate();
        }
    }

    public void setPosition(int position) {
        mPosition = position;
        updatePositionText();
        invalidate();
    }

    /**
     * Builds a centred, ellipsized number that fits a square with side equal to the origin height.
     * The position is shown one-based with at least two digits: 0 gives "01" and 99 gives "100".
     */
    protected void updatePositionText() {
        if(getWidth() == 0 || getOriginHeight() == 0 || mPosition < 0) {
            return;
        }
        int w = getOriginHeight();
        String text = String.format(Locale.ROOT, "%02d", mPosition + 1);
        mPositionText = new StaticLayout(text, 0, text.length(), mNamePaint, w,  Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f,
                false, TextUtils.TruncateAt.END, w);
    }

    /**
     * Rebuilds every layout and data-driven drawable for the current size, data and flags; it
     * returns at once while either dimension is zero. With no data it clears them all. A media
     * item gets only the name and shadow. A program also gets info labels, progress, channel
     * elements and the abstract.
     */
    private void updateElements() {
        if(getWidth() <= 0 || getHeight() <= 0) {
            return;
        }
        // Clearing also ends video monitoring and detaches the poster drawables' callbacks, so no
        // animation keeps running.
        if(mData == null && mMediaItem == null) {
            cancelActivePortalVideoMonitor();
            clearDrawableCallback(mPoster);
            clearDrawableCallback(mPosterFocus);
            clearDrawableCallback(mPosterSelect);
            mPoster = null;
            mPosterFocus = null;
            mPosterSelect = null;
            mChannelIcon = null;
            mChannelName = null;
            mName = null;
            mNameFocus = null;
            mNameEllipse = null;
            mTag = null;
            mInfo = null;
            mAbstract = null;
            mInfoLeft = null;
            mBottomShadowDrawable = null;
            mIconProvider = null;
            mFocusIcon = null;
            mInfoBg = null;
            return;
        }
        // The focus icon key depends on whether a play icon is bound.
        setFocusIcon(mPlayIcon != null);
        mNameOnPosterStyle = this.mode == 0 && !mNameOutsideFocusRect ? BusinessConfig.sPosterNameDisplayStyle : 0;
        Log.d(TAG, "mode = " + mode + ",mNameOutsideFocusRect = " + mNameOutsideFocusRect
                + ",mNameOnPosterStyle = " + mNameOnPosterStyle + ",sPosterNameDisplayStyle = "
                + BusinessConfig.sPosterNameDisplayStyle);
        // The hardware layer is used except for a focused style-1 tile, and only for anti-aliased
        // corners without outline support. All other tiles use no layer.
        if(BusinessConfig.sCornerLayerType == 1 && mPosterTopOffset >= 0 && mCornerRadius > 0 && mCornerAntiAlias && !supportOutline()) {
            setLayerType(mNameOnPosterStyle == 1 && displayFocus() ? LAYER_TYPE_NONE : LAYER_TYPE_HARDWARE, null);
        }
        else {
            setLayerType(LAYER_TYPE_NONE, null);
        }
        // The outline decision is applied on the next message-loop turn through post, not during
        // this rebuild.
        post(new Runnable() {
            @Override
            public void run() {
                setupOutline(supportOutline());
            }
        });
        // A width of fifteen times the view is used for single-line names, so the layout keeps the
        // whole text and mNameLineWidth is its real width.
        int w = getWidth() * 15;
        CharSequence name = getName();
        if(name == null) {
            name = "";
        }
        // Style 1 lays the name out at the padded width. An on-poster name gets up to two lines. A
        // strip name gets one line, narrowed by the play icon plus dp2px(2), with a two-line
        // focused variant.
        if(mode == 0 && mNameOnPosterStyle == 1) {
            w = getWidth() - mNamePadding - mNamePadding;
            if(mNameOnPoster) {
                mName = StaticLayoutWithMaxLines.create(name, 0, name.length(), mNamePaint, w, Layout.Alignment.ALIGN_NORMAL, 1, 0, false, TextUtils.TruncateAt.END, w, 2);
                mNameFocus = null;
            }
            else {
                int nw = w;
                if(mPlayIcon != null && mPlayIcon.getIntrinsicWidth() > 0) {
                    nw -= mPlayIcon.getIntrinsicWidth() + SysUtils.dp2px(2);
                }
                mName = StaticLayoutWithMaxLines.create(name, 0, name.length(), mNamePaint, nw, Layout.Alignment.ALIGN_NORMAL, 1, 0, false, TextUtils.TruncateAt.END, nw, 1);
                mNameFocus = StaticLayoutWithMaxLines.create(name, 0, name.length(), mNamePaint, w, Layout.Alignment.ALIGN_NORMAL, 1, 0, false, TextUtils.TruncateAt.END, w, 2);
            }
        }
        else if(mode == 0 && mNameOnPosterStyle == 2) {
            w = getWidth() - mNamePadding - mNamePadding;
            // Style 2 allows as many lines as fit below the reserved top space, capped by
            // poster.name.max_lines and at least 2. For example, height 300, 60 px reserved and 24
            // px text give 10, and a limit of 3 gives 3.
            int maxLines = (int) ((getHeight() - SysUtils.dp2px(BusinessConfig.getExtNumOption("poster.top.reserved", 60).intValue())) / mNamePaint.getTextSize());
            int limit = BusinessConfig.getExtNumOption("poster.name.max_lines", -1).intValue();
            if(limit > 0) {
                maxLines = Math.min(limit, maxLines);
            }
            maxLines = Math.max(2, maxLines);
            // The unfocused style-2 name is a single line five widths wide and not ellipsized; it
            // is clipped when drawn.
            mName = StaticLayoutWithMaxLines.create(name, 0, name.length(), mNamePaint, getWidth() * 5, Layout.Alignment.ALIGN_NORMAL, 1, 0, false, null, getWidth() * 5, 1);
            mNameFocus = StaticLayoutWithMaxLines.create(name, 0, name.length(), mNamePaint, w, Layout.Alignment.ALIGN_NORMAL, 1, 0, false, TextUtils.TruncateAt.END, w, maxLines);
        }
        else {
            mName = StaticLayoutWithMaxLines.create(name, 0, name.length(), mNamePaint, w, Layout.Alignment.ALIGN_NORMAL, 1, 0, false, TextUtils.TruncateAt.END, w, 1);
        }
        mNameLineWidth = mName.getLineWidth(0);
        if(BusinessConfig.sMediaNameEllipse && mNameOnPosterStyle == 0) {
            mNameEllipse = StaticLayoutWithMaxLines.create(name, 0, name.length(), mNamePaint, w, Layout.Alignment.ALIGN_NORMAL, 1, 0, false, TextUtils.TruncateAt.END, getWidth() - mNamePadding - mNamePadding, 1);
        }
        // A media item has no info or channel data; only a style-0 on-poster name gets the bottom
        // shadow.
        if(mData == null) {
            if(mNameOnPoster && mNameOnPosterStyle == 0) {
                if(mBottomShadowDrawable == null) {
                    mBottomShadowDrawable = getResources().getDrawable(R.drawable.portal_pic2_cover2);
                }
                mBottomShadowDrawable.setBounds(0, 0, getWidth(), mBottomShadowDrawable.getIntrinsicHeight());
            }
            else {
                mBottomShadowDrawable = null;
            }
            return;
        }
        mInfo = null;
        mInfoBg = null;
        mInfoType = 0;
        mInfoLeftType = 0;
        mChannelNameMarquee = null;
        mInfoLeft = null;
        boolean isHistory = mData instanceof HistoryItem;
        // Progress is kept only for history items and for live channel items with programme info
        // and mLivePoster above zero.
        if(!isHistory && (mLivePoster <= 0 || mData.type != 1 || mData.pf_info == null)) {
            mProgressDrawable = null;
        }
        // With a name override, the program's own name is shown as the info label instead.
        if(mNameOverride != null && !TextUtils.isEmpty(mData.name)) {
            mInfoPaint.setColor(Color.WHITE);
            CharSequence text = mData.name;
            mInfo = new StaticLayout(text, 0, text.length(), mInfoPaint, w, Layout.Alignment.ALIGN_NORMAL, 1, 0, false, TextUtils.TruncateAt.END, w);
        }
        else {
            // From HomedAPI.sVersion 132608 on, the labels come from tag positions 4 (right) and 2
            // (left). Spanned text gets a DynamicLayout, and a type-1 tag drops the background.
            if(HomedAPI.sVersion >= 132608L) {
                mInfoPaint.setColor(Color.WHITE);
                CharSequence text = StaticResources.processTextTag(mData, 4, this);
                if(text != null) {
                    if(text instanceof Spanned) {
                        RespTagList.TagItem tagItem = mData.getTagItemByPosition(4);
                        if(tagItem != null && tagItem.type == 1) {
                            mInfoType = 1;
                        }
                        mInfo = new DynamicLayout(text, text, mInfoPaint, w, Layout.Alignment.ALIGN_NORMAL, 1, 0, false, TextUtils.TruncateAt.END, w);
                    }
                    else {
                        mInfo = new StaticLayout(text, 0, text.length(), mInfoPaint, w, Layout.Alignment.ALIGN_NORMAL, 1, 0, false, TextUtils.TruncateAt.END, w);
                    }
                }
                text = StaticResources.processTextTag(mData, 2, this);
                if(text != null) {
                    mInfoLeftPaint.setColor(Color.WHITE);
                    if(text instanceof Spanned) {
                        RespTagList.TagItem tagItem = mData.getTagItemByPosition(2);
                        if(tagItem != null && tagItem.type == 1) {
                            mInfoLeftType = 1;
                        }
                        mInfoLeft = new DynamicLayout(text, text, mInfoLeftPaint, w, Layout.Alignment.ALIGN_NORMAL, 1, 0, false, TextUtils.TruncateAt.END, w);
                    }
                    else {
                        mInfoLeft = new StaticLayout(text, 0, text.length(), mInfoLeftPaint, w, Layout.Alignment.ALIGN_NORMAL, 1, 0, false, TextUtils.TruncateAt.END, w);
                    }
                }
            }
            else if(mData.type == 2 || mData.type == 4) {
                if(ThemeManager.mainTheme.seriesShowScore && mData.series_total > 1 && mData.content_type == 1100L) {
                    mInfoLeftPaint.setColor(Color.WHITE);
                    CharSequence text = getSeriesDisplay(mData);
                    mInfoLeft = new StaticLayout(text, 0, text.length(), mInfoLeftPaint, w, Layout.Alignment.ALIGN_NORMAL, 1, 0, false, TextUtils.TruncateAt.END, w);
                    if(mData.score > 0) {
                        mInfoPaint.setColor(getColorForScore(mData.score));
                        // Scores are stored in tenths, so 85 is shown as "8.5".
                        text = String.valueOf(mData.score / 10.0f);
                        mInfo = new StaticLayout(text, 0, text.length(), mInfoPaint, w, Layout.Alignment.ALIGN_NORMAL, 1, 0, false, TextUtils.TruncateAt.END, w);
                    }
                }
                else if(mData.series_total > 1) {
                    mInfoPaint.setColor(Color.WHITE);
                    CharSequence text = getSeriesDisplay(mData);
                    mInfo = new StaticLayout(text, 0, text.length(), mInfoPaint, w, Layout.Alignment.ALIGN_NORMAL, 1, 0, false, TextUtils.TruncateAt.END, w);
                }
                else if(!BusinessConfig.sDisableScore && mData.score > 0 && !BusinessConfig.sDisableContentTypeShowScores.contains(mData.content_type)) {
                    mInfoPaint.setColor(getColorForScore(mData.score));
                    String text = String.valueOf(mData.score / 10.0f);
                    mInfo = new StaticLayout(text, 0, text.length(), mInfoPaint, w, Layout.Alignment.ALIGN_NORMAL, 1, 0, false, TextUtils.TruncateAt.END, w);
                }
            }
            if(mInfo != null) {
                mInfoLineWidth = mInfo.getLineWidth(0);
            }
            if(mInfo != null || mInfoLeft != null) {
                // The themed info background is loaded only when at least one label exists.
                mInfoBg = theme.syncGetImgOrGradient("poster_info_bg");
            }
            if(mData.type == 2 || mData.type == 4) {
                long duration = mData.getDuration();
                if(isHistory && duration > 0) {
                    // A history item's progress is its offtime as a percentage of the duration;
                    // for example, 1200 of 3600 gives 33.
                    int progress = (int) (((HistoryItem) mData).offtime * 100L / duration);
                    if(mProgressDrawable == null) {
                        initProgressDrawable();
                    }
                    mProgressDrawable.setBounds(0, 0, getWidth(), mProgressHeight);
                    doRefreshProgress(mProgressDrawable, android.R.id.progress, progress);
                }
            }
        }
        // The on-poster shadow is added for styles 0 and 2 when the item is not a channel.
        if(mNameOnPoster && (mNameOnPosterStyle == 0 || mNameOnPosterStyle == 2) && mData.type != 1) {
            if(mBottomShadowDrawable == null) {
                mBottomShadowDrawable = getResources().getDrawable(R.drawable.portal_pic2_cover2);
            }
            mBottomShadowDrawable.setBounds(0, 0, getWidth(), mBottomShadowDrawable.getIntrinsicHeight());
        }
        else if(mData.type == 1) {
            if(mLivePoster == 0) {
                int dp70 = SysUtils.dp2px(70);
                mChannelIconPaint.setTextSize(dp70);
                String iconFont = mData.poster_list != null ? PosterSizeConfig.maybeHookFontIcon(mData.poster_list.icon_font) : null;
                if(iconFont == null) {
                    iconFont = "";
                }
                float iconWidth = mChannelIconPaint.measureText(iconFont);
                int visibleWidth = getWidth() - mNamePadding - mNamePadding;
                if(iconWidth > visibleWidth) {
                    // The icon text shrinks in proportion to fit the padded width; for example,
                    // 105 px text measuring 300 px in a 200 px space becomes 70 px.
                    mChannelIconPaint.setTextSize(dp70 * visibleWidth / iconWidth);
                }
                mChannelIcon = new StaticLayout(iconFont, mChannelIconPaint, getWidth(), Layout.Alignment.ALIGN_CENTER, 1, 0, false);
                if(mChannelPresentAsName) {
                    makeOnPosterChannelName();
                }
                else {
                    mChannelName = null;
                }
            }
            else if(mLivePoster == 6) {
                makeOnPosterChannelName();
            }
            else {
                if(mData.pf_info != null && mData.pf_info.size() > 0) {
                    // Progress is kept only for mLivePoster 3 or 5, or for 1 with a name strip.
                    if(mLivePoster != 3 && mLivePoster != 5 && (mNameHeight == 0 || mLivePoster != 1)) {
                        mProgressDrawable = null;
                    }
                    else {
                        if(mProgressDrawable == null) {
                            initProgressDrawable();
                        }
                        mProgressDrawable.setBounds(0, 0, getWidth(), mProgressHeight);
                    }
                    if(mLivePoster != 2 && mLivePoster != 5) {
                        mChannelNamePaint.setTextSize(SysUtils.dp2px(18));
                        String str = mData.pf_info.get(0).name;
                        // Without a name strip, and with medianame null or 1, the channel name is
                        // prefixed to the programme name.
                        if(mNameHeight == 0 && (medianame == null || medianame == 1)) {
                            str = mData.name + ": " + str;
                        }
                        Log.d(TAG, "updateElements:str = " + str);
                        mChannelName = StaticLayoutWithMaxLines.create(str, 0, str.length(), mChannelNamePaint, getWidth(), Layout.Alignment.ALIGN_CENTER, 1, 0, false, TextUtils.TruncateAt.END, getWidth(), 1);
                        // When the one-line channel text is ellipsized and there is no strip, a
                        // wide unwrapped copy is kept for scrolling while focused.
                        if(mNameHeight == 0 && mChannelName.getEllipsisCount(0) > 0) {
                            int tw = getWidth() * 10;
                            mChannelNameMarquee = new StaticLayout(str, 0, str.length(), mChannelNamePaint, tw, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
                        }
                        if(mBottomShadowDrawable == null) {
                            mBottomShadowDrawable = getResources().getDrawable(R.drawable.portal_pic2_cover2);
                        }
                        mBottomShadowDrawable.setBounds(0, 0, getWidth(), mBottomShadowDrawable.getIntrinsicHeight());
                    }
                }
                else {
                    mProgressDrawable = null;
                    mChannelName = null;
                }
                mChannelIcon = null;
            }
            if(mNameOnPoster && mChannelName == null) {
                if(mBottomShadowDrawable == null) {
                    mBottomShadowDrawable = getResources().getDrawable(R.drawable.portal_pic2_cover2);
                }
                mBottomShadowDrawable.setBounds(0, 0, getWidth(), mBottomShadowDrawable.getIntrinsicHeight());
            }
        }
        else {
            mChannelName = null;
            mChannelIcon = null;
            mBottomShadowDrawable = null;
        }
        // The bottom shadow is hidden while unfocused for an on-poster name with medianame 2.
        mHideBottomShadowUnFocus = mNameOnPoster && mBottomShadowDrawable != null && medianame != null && medianame == 2;
        Log.d(TAG, "sPosterAbstractType = " + BusinessConfig.sPosterAbstractType);
        // The abstract is built for series and type-4 items in mode 0 with mAbstractDisplay 1 and
        // a non-empty abstract. Type-3 items qualify when show_app_abstract is 1, and every type
        // qualifies when sPosterAbstractType is 1.
        if(this.mode == 0 && mData != null && (mData.type == 2 || mData.type == 4
                || BusinessConfig.getExtIntOption("show_app_abstract", 0) == 1 && mData.type == 3
                || BusinessConfig.sPosterAbstractType == 1) && mAbstractDisplay == 1
                && !TextUtils.isEmpty(mData.abstract_)) {
            // Style 0 needs a shadow behind the abstract; one added here appears only while
            // focused.
            if(mBottomShadowDrawable == null && mNameOnPosterStyle == 0) {
                mHideBottomShadowUnFocus = true;
                mBottomShadowDrawable = getResources().getDrawable(R.drawable.portal_pic2_cover2);
                mBottomShadowDrawable.setBounds(0, 0, getWidth(), mBottomShadowDrawable.getIntrinsicHeight());
            }
            String text = mData.abstract_;
            if(mNameOnPosterStyle > 0) {
                // Under a style-1 or style-2 name, the abstract uses 20/24 of the name size, so 24
                // px becomes 20 px. Its colour is set later in drawName. Style 0 draws it white,
                // with several lines allowed.
                mAbstractPaint.setTextSize(mNamePaint.getTextSize() * 20.0f / 24.0f);
            }
            else {
                mAbstractPaint.setColor(Color.WHITE);
            }
            if(mNameOnPosterStyle > 0) {
                mAbstract = StaticLayoutWithMaxLines.create(text, 0, text.length(), mAbstractPaint, w, Layout.Alignment.ALIGN_NORMAL, 1, 0, false, TextUtils.TruncateAt.END, w, 1);
            }
            else {
                mAbstract = new StaticLayout(text, 0, text.length(), mAbstractPaint, w, Layout.Alignment.ALIGN_NORMAL, 1, 0, false, TextUtils.TruncateAt.END, w);
            }
        }
        else {
            mAbstract = null;
        }
    }

    /**
     * Removes the bottom shadow and fits the channel name on one centred line. The text size
     * shrinks in proportion when it is wider than the padded width; for example, 27 px text
     * measuring 300 px in 200 px becomes 18 px.
     */
    private void makeOnPosterChannelName() {
        mBottomShadowDrawable = null;
        int dp18 = SysUtils.dp2px(18);
        mChannelNamePaint.setTextSize(dp18);
        float nameWidth = mChannelNamePaint.measureText(mData.name);
        int visibleWidth = getWidth() - mNamePadding - mNamePadding;
        if(nameWidth > visibleWidth) {
            mChannelNamePaint.setTextSize(dp18 * visibleWidth / nameWidth);
        }
        mChannelName = new StaticLayout(mData.name, mChannelNamePaint, getWidth(), Layout.Alignment.ALIGN_CENTER, 1, 0, false);
    }

    /**
     * Precedence: the override, the media item's name, then the program name with the matching
     * word highlighted. Next comes the current programme when the channel is shown as the name in
     * mode 0. For older versions, type-3 items with ext_type 3 use the abstract. Otherwise the
     * plain name is returned.
     */
    protected CharSequence getName() {
        if (mNameOverride != null) {
            return mNameOverride;
        }
        if (mMediaItem != null) {
            return mMediaItem.getName();
        } else {
            if(mData == null) {
                return null;
            }
            if(!TextUtils.isEmpty(mData.matching_word)) {
                // Semicolons are removed from the matching word, and only its first occurrence is
                // coloured. For example, "Sh;ow" in "Big Show" colours characters 4 to 8.
                // Highlighting returns before the channel-as-name check.
                String hString = mData.matching_word.replaceAll(";", "");
                SpannableStringBuilder style = new SpannableStringBuilder(mData.name);
                if(!TextUtils.isEmpty(hString)) {
                    int index = mData.name.indexOf(hString);
                    if(index >= 0) {
                        style.setSpan(new ForegroundColorSpan(mNameHighlightColor), index, index + hString.length() - 1 + 1, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                    }
                }
                return style;
            }
        }
        if(mChannelPresentAsName && mode == 0) {
            if(mData.pf_info != null && mData.pf_info.size() > 0) {
                return mData.pf_info.get(0).name;
            }
        }
        if(HomedAPI.sVersion < 132608L && mData.type == 3 && mData.ext_type == 3) {
            return (TextUtils.isEmpty(mData.abstract_) ? mData.name : mData.abstract_);
        }
        else {
            return mData.name;
        }
    }

    /**
     * The provider icon is placed at the theme's poster.lt margin, one dp2px unit higher than that
     * margin, at its own size.
     */
    public void setIconProvider(Drawable icon) {
        if (mIconProvider != icon) {
            mIconProvider = icon;
            if (icon != null) {
                int left = SysUtils.dp2px(theme.getExtNumber("poster.lt",5).intValue());
                int top = left - SysUtils.dp2px(1);
                icon.setBounds(left, top, left + icon.getIntrinsicWidth(), left + icon.getIntrinsicHeight());
            }
            invalidate();
        }
    }

    /**
     * An icon poster replaces the real poster; setDrawable does the reverse when a real poster
     * arrives.
     */
    public void setIconPoster(Drawable icon) {
        if (mIconPoster != icon) {
            mIconPoster = icon;
            if (icon != null) {
                clearDrawableCallback(mPoster);
                mPoster = null;
                icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
            }
            invalidate();
        }
    }

    //region DrawableHost
    @Override
    public android.graphics.drawable.Drawable getDrawable(String hostType) {
        if ("icon".equals(hostType)) {
            return mIconPoster;
        } else if (HOST_TYPE_TAG.equals(hostType)) {
            return mTag;
        } else if(DRAWABLE_HOST_TYPE_ICON_PROVIDER.equals(hostType)) {
            return mIconProvider;
        } else if(HOST_TYPE_DEFAULT.equals(hostType)) {
            return mDefaultDrawable;
        } else if(HOST_TYPE_FOCUS.equals(hostType)) {
            return mPosterFocus;
        } else if(HOST_TYPE_SELECT.equals(hostType)) {
            return mPosterSelect;
        } else if(HOST_TYPE_PLAY_ICON.equals(hostType)) {
            return mPlayIcon;
        } else {
            return mPoster;
        }
    }

    @Override
    public void setDrawable(String hostType, android.graphics.drawable.Drawable drawable) {
        if ("icon".equals(hostType)) {
            setIconPoster(drawable);
        } else if (HOST_TYPE_TAG.equals(hostType)) {
            setTag(drawable);
        } else if(DRAWABLE_HOST_TYPE_ICON_PROVIDER.equals(hostType)) {
            setIconProvider(drawable);
        } else if(HOST_TYPE_DEFAULT.equals(hostType)) {
            setDefaultDrawable(drawable);
        } else if(HOST_TYPE_FOCUS.equals(hostType)) {
            setFocusDrawable(drawable);
        } else if(HOST_TYPE_SELECT.equals(hostType)) {
            setSelectDrawable(drawable);
        } else if(HOST_TYPE_PLAY_ICON.equals(hostType)) {
            setPlayIconDrawable(drawable);
        } else {
            if (mPoster != drawable) {
                clearDrawableCallback(mPoster);
                mPoster = drawable;
                if (drawable != null) {
                    mIconPoster = null;
                    drawable.setCallback(this);
                    if (mode == 0) {
                        mDefaultFocusBg = theme.syncGetImgOrGradient("poster_default_focus_bg");
                        updatePosterBounds(mDefaultFocusBg);
                    }
                }
                updatePosterBounds(drawable);
                invalidate();
            }
        }
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        return who == mPoster || who == mPosterFocus || who == mPosterSelect || super.verifyDrawable(who);
    }

    //endregion
    public void clearDrawableCallback(Drawable drawable) {
        if (drawable != null) {
            if (drawable instanceof Animatable) {
                ((Animatable) drawable).stop();
            }
            drawable.setCallback(null);
            unscheduleDrawable(drawable);
        }
    }

    /**
     * Only the bounds are updated; no redraw is requested.
     */
    public void setDefaultDrawable(Drawable drawable) {
        if(mDefaultDrawable != drawable) {
            mDefaultDrawable = drawable;
            updatePosterBounds(drawable);
        }
    }

    public void setFocusDrawable(Drawable drawable) {
        if(mPosterFocus != drawable) {
            clearDrawableCallback(mPosterFocus);
            mPosterFocus = drawable;
            updatePosterBounds(drawable);
            if (drawable != null) {
                drawable.setCallback(this);
            }
            invalidate();
        }
    }

    public void setSelectDrawable(Drawable drawable) {
        if(mPosterSelect != drawable) {
            clearDrawableCallback(mPosterSelect);
            mPosterSelect = drawable;
            updatePosterBounds(drawable);
            if (drawable != null) {
                drawable.setCallback(this);
            }
            invalidate();
        }
    }

    /**
     * Besides swapping the icon, this re-lays a style-1 strip name to leave room for it. The width
     * is the padded width minus the icon and dp2px(2); for example, 200, 4, 24 and 2 give 166.
     */
    public void setPlayIconDrawable(Drawable drawable) {
        if(mPlayIcon != drawable) {
            clearDrawableCallback(mPlayIcon);
            mPlayIcon = drawable;
            if(mData != null) {
                Log.d(TAG, "setPlayIconDrawable " + drawable + ", for "+mData.name);
            }
            if (drawable != null) {
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                drawable.setCallback(this);
                Log.d(TAG, "setPlayIconDrawable bounds = "+drawable.getBounds());
            }
            if (mode == 0 && mNameOnPosterStyle > 0 && !mNameOnPoster && mName != null) {
                final CharSequence name = getName();
                final int w = getWidth() - mNamePadding - mNamePadding - (drawable == null ? 0 : drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() + SysUtils.dp2px(2) : 0);
                mName = StaticLayoutWithMaxLines.create(name, 0, name.length(), mNamePaint, w, Layout.Alignment.ALIGN_NORMAL, 1, 0, false, TextUtils.TruncateAt.END, w, 1);
            }
            invalidate();
        }
    }

    /**
     * Sets a poster-type drawable's bounds for the current mode, and does nothing while the view
     * has no size. Afterwards the main poster's animation is synchronised with the activated
     * state.
     */
    private void updatePosterBounds(Drawable drawable) {
        if(drawable == null) {
            return;
        }
        int w = getWidth();
        int h = getHeight();
        if(w > 0 && h > 0) {
            // With mLivePoster 6, images other than the default are shown at their own aspect, no
            // wider than the view, centred and one padding from the top. For example, width 200
            // and a 100x50 image give x 50 and height 50.
            if(mLivePoster == 6 && drawable != mDefaultDrawable) {
                int mw = getWidth();
                int iw = drawable.getIntrinsicWidth();
                int ih = drawable.getIntrinsicHeight();
                int dw = Math.min(iw, mw);
                int dh = iw > 0 ? ih * dw / iw : 0;
                int x = (mw - dw) / 2;
                int y = mNamePadding;
                drawable.setBounds(x, y, (mw + dw) / 2, y + dh);
            }
            else if(mode == 2){
                int x = (mFocusWidth * 8 / 5) + mNamePadding;
                drawable.setBounds(x, mNamePadding, getOriginHeight() + x - mNamePadding, getOriginHeight() - mNamePadding);
            }
            else if(mode != 1 && mode != 3 && mode != 4){
                // With an upward offset, the posters are cropped by setPosterDrawableBound above
                // the strip and the reported expansion.
                if((drawable == mPoster || drawable == mPosterFocus || drawable == mPosterSelect) && mPosterTopOffset != 0) {
                    setPosterDrawableBound(drawable, getWidth(), getOriginHeight() - mNameHeight - getExpandHeight());
                }
                else if(mNameFocusYOffset > 0) {
                    if(shouldDisplayAbstract2()) {
                        drawable.setBounds(0, 0, getWidth(), getOriginHeight() - mNameHeight - (hasFocus() ? getExpandHeight() + mNameFocusYOffset : 0));
                    }
                    else {
                        drawable.setBounds(0, 0, getWidth(), getOriginHeight() - mNameHeight - (hasFocus() ? mNameFocusYOffset : 0));
                    }
                }
                else {
                    drawable.setBounds(0, 0, getWidth(), getOriginHeight() - mNameHeight - getExpandHeight());
                }
            }
            else {
                drawable.setBounds(0, 0, getWidth(), getOriginHeight());
            }
            if(drawable == mPoster) {
                setPosterActive(isActivated());
            }
        }
    }

    /**
     * Keeps the shown poster's animation in step with the activated state.
     */
    @Override
    public void setActivated(boolean activated) {
        super.setActivated(activated);
        setPosterActive(activated);
    }

    /**
     * Attach, detach and window focus start or stop only an animated play icon; poster animations
     * follow activation and focus instead.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        setAnimateDrawable(false);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        setAnimateDrawable(true);
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        setAnimateDrawable(hasWindowFocus);
    }

    private void setAnimateDrawable(boolean visible) {
        if(mPlayIcon instanceof Animatable) {
            if (visible) {
                ((Animatable) mPlayIcon).start();
            } else {
                ((Animatable) mPlayIcon).stop();
            }
        }
    }

    /**
     * Releases every loader-managed drawable slot, the main poster included through the null key.
     * It ends video monitoring, which also clears the play icon, and drops the default and focus
     * images.
     */
    public void releaseBitmaps() {
        cancelActivePortalVideoMonitor();
        mDefaultDrawable = null;
        mDefaultFocusBg = null;
        ImageWorker.releaseDrawableHost(this, null);
        ImageWorker.releaseDrawableHost(this, DRAWABLE_HOST_TYPE_ICON_PROVIDER);
        ImageWorker.releaseDrawableHost(this, HOST_TYPE_TAG);
        ImageWorker.releaseDrawableHost(this, HOST_TYPE_FOCUS);
        ImageWorker.releaseDrawableHost(this, HOST_TYPE_SELECT);
        ImageWorker.releaseDrawableHost(this, HOST_TYPE_PLAY_ICON);
        clearDrawableCallback(mFocusIcon);
        mFocusIcon = null;
    }

    public boolean hasName() {
        return mNameHeight > 0;
    }

    /**
     * Registers for active-video events once. It drops the hardware layer and applies the current
     * state at once, without waiting for the next event.
     */
    public void monitorActivePortalVideo() {
        if(!monitoringActivePortalVideo) {
            OttoUtils.registerOnUiThread(this);
            monitoringActivePortalVideo = true;
            setLayerType(LAYER_TYPE_NONE, null);
            onOttoActivePortalVideo(null);
        }
    }

    /**
     * The play icon is cleared even when the view was not monitoring.
     */
    public void cancelActivePortalVideoMonitor() {
        if(monitoringActivePortalVideo) {
            OttoUtils.getBus().unregister(this);
            monitoringActivePortalVideo = false;
        }
        setPlayIconDrawable(null);
    }

    @Subscribe
    public void onOttoActivePortalVideo(OttoActivePortalVideo event) {
        if(mData != null){
            if(TextUtils.equals(OttoActivePortalVideo.sId, mData.id+"")) {
                Log.d(TAG, "bindPlayIcon activeId="  + OttoActivePortalVideo.sId + ", this=" + mData.name);
                setSelected(true);
                mFocusIcon = null;
                setFocusIcon(true);
                bindPlayIcon(displayFocus());
            }
            else {
                mFocusIcon = null;
                setFocusIcon(false);
                setSelected(false);
                setPlayIconDrawable(null);
            }
        }

    }

    private void bindPlayIcon(boolean focus) {

        String prefix = BusinessConfig.getExtOption("poster.play_icon.prefix", "live_play_");
        // Focused with no focus icon uses live_play_poster_focus. Focused with a focus icon uses
        // the configured prefix plus focus, and unfocused uses the prefix plus normal. A key
        // missing from the theme clears the icon.
        String key = focus ?  mFocusIcon == null ? "live_play_poster_focus" : prefix + "focus" :prefix + "normal";
        ThemeManager.ImageItem item = theme.getImgFile(key);
        if(item != null) {
            APNGImageProcessor.addTo(ThemeManager.sImageFetcher);
            Log.d(TAG, "bindPlayIcon key="+key);
            BaseImageFetchTask task = theme.getDrawableTask(HOST_TYPE_PLAY_ICON, item, ThemeManager.sImageFetcher, new ImageFetchListener() {
                @Override
                public void OnComplete(int i) {
                    // After a successful load (result 0), the icon now held in the play-icon slot
                    // is started if it animates.
                    if(i == 0) {
                        Drawable drawable = HomedProgramView.this.getDrawable(HOST_TYPE_PLAY_ICON);
                        if(drawable instanceof Animatable) {
                            Log.d(TAG, "start play animation "+drawable);
                            ((Animatable)drawable).start();
                        }
                    }
                }
            });
            task.setEnableGifLoading(true);
            ThemeManager.sImageFetcher.loadDrawable(task, this);
        }
        else {
            setPlayIconDrawable(null);
        }
    }

    /**
     * Only the drawable onDraw would show (focus, then selected, then normal) may animate; it
     * starts or stops with activated. Every other animated poster is stopped.
     */
    public void setPosterActive(boolean activated) {
        Drawable drawable = mPoster;
        if (displayFocus() && ImageWorker.isLoadedDrawable(mPosterFocus)) {
            drawable = mPosterFocus;
        } else if (isSelected() && ImageWorker.isLoadedDrawable(mPosterSelect)) {
            drawable = mPosterSelect;
        }
        if(drawable instanceof Animatable) {
            Animatable gifDrawable = (Animatable) drawable;
            if(activated) {
                drawable.setVisible(true, false);
                gifDrawable.start();
            }
            else {
                gifDrawable.stop();
            }
        }
        Drawable[] ds = {mPoster, mPosterFocus, mPosterSelect};
        for(Drawable d : ds) {
            if(d != drawable && d instanceof Animatable) {
                ((Animatable) d).stop();
            }
        }
    }

    /**
     * Crops an upward-extended poster. The top is the scaled image top, but no higher than
     * mPosterTopOffset and no lower than 0. For example, w 200, h 300, a 200x400 image and offset
     * -50 give top max(-50, -100) = -50. Images without an intrinsic size keep their old bounds.
     */
    protected void setPosterDrawableBound(Drawable poster, int w, int h) {
        if(poster != null && w > 0){
            int iw = poster.getIntrinsicWidth();
            int ih = poster.getIntrinsicHeight();
            if(iw > 0 && ih > 0) {
                int l = 0;
                int t = Math.min(0, Math.max(mPosterTopOffset, h - ih * w / iw));
                poster.setBounds(l, t, w, h);
            }
        }
    }

    /**
     * The progress bar spans the full width at mProgressHeight; onDraw moves it vertically.
     */
    private void updateProgressBounds(Drawable drawable) {
        if(drawable == null || getWidth() <= 0 || getHeight() <= 0) {
            return;
        }
        drawable.setBounds(0, 0, getWidth(), mProgressHeight);
    }

    //**************************************
    //properties

    public void setNameColor(ColorStateList color) {
        mNameColor = color;
    }

    public void setNameSize(float nameSize) {
        mNamePaint.setTextSize(nameSize);
    }

    public void setNameFocusMode(int mode) {
        mNameFocusMode = mode;
    }

    /**
     * A new strip height changes the name layouts and every poster's height, so all of them are
     * recomputed.
     */
    public void setNameHeight(int nameHeight) {
        if (mNameHeight != nameHeight) {
            mNameHeight = nameHeight;
            updateElements();
            updatePosterBounds(mDefaultDrawable);
            updatePosterBounds(mDefaultFocusBg);
            updatePosterBounds(mPoster);
            updatePosterBounds(mPosterFocus);
            updatePosterBounds(mPosterSelect);
        }
    }

    public void setNameOnPoster(boolean nameOnPoster) {
        setNameOnPoster(nameOnPoster, -1);
    }

    /**
     * A negative height picks the default: 0 for an on-poster name, dp2px(40) otherwise. The style
     * is re-derived, and style-0 on-poster names get a 40dp info offset.
     */
    public void setNameOnPoster(boolean nameOnPoster, int nameHeight) {
        if(nameHeight < 0) {
            nameHeight = SysUtils.dp2px(nameOnPoster ? 0 : 40);
        }
        if (mNameOnPoster != nameOnPoster || mNameHeight != nameHeight) {
            mNameOnPoster = nameOnPoster;
            mNameHeight = nameHeight;
            mNameOnPosterStyle = this.mode == 0 && !mNameOutsideFocusRect ? BusinessConfig.sPosterNameDisplayStyle : 0;
            mInfoOffset = SysUtils.dp2px(nameOnPoster && mNameOnPosterStyle == 0 ? 40 : 0);
            updateElements();
            updatePosterBounds(mDefaultDrawable);
            updatePosterBounds(mDefaultFocusBg);
            updatePosterBounds(mPoster);
            updatePosterBounds(mPosterFocus);
            updatePosterBounds(mPosterSelect);
        }
    }

    public void setInfoSize(float size) {
        mInfoPaint.setTextSize(size);
        mInfoLeftPaint.setTextSize(size);
    }

    public void setTypeface(Typeface tf) {
        mNamePaint.setTypeface(tf);
        mInfoPaint.setTypeface(tf);
        mInfoLeftPaint.setTypeface(tf);
        mChannelNamePaint.setTypeface(tf);
    }

    /**
     * A name background colour and drawable are mutually exclusive; setting one clears the other,
     * and the drawable wins in drawing.
     */
    public void setNameBackgroundColor(ColorStateList color) {
        mNameBackgroundColor = color;
        if(color != null) {
            mNameBackgroundDrawable = null;
        }
    }

    public void setNameBackgroundDrawable(Drawable shadow) {
        mNameBackgroundDrawable = shadow;
        if(shadow != null) {
            mNameBackgroundColor = null;
        }
    }

    /**
     * The tag keeps its own size; onDraw places it at the top-right inside mTagMargin.
     */
    public void setTag(Drawable tag) {
        if (mTag != tag) {
            mTag = tag;
            if (tag != null) {
                tag.setBounds(0, 0, tag.getIntrinsicWidth(), mTag.getIntrinsicHeight());
            }
            invalidate();
        }
    }

    public void setBlinkAnimationEnabled(boolean enabled) {
        if(!enabled) {
            mBlinkAnimation = null;
        }
        else if(mBlinkAnimation == null) {
            mBlinkAnimation = new BlinkAnimation(this);
        }
    }

    /**
     * Chooses which index to show. series_idx is used when forced and non-empty, or when
     * current_idx is empty. Using series_idx also drops the update label and marks the text as an
     * update with the full-date format.
     */
    private CharSequence getSeriesDisplay(Program data) {
        String currentIdx = data.current_idx;
        boolean forceSeriesIdx = mForceSeriesIdx && !TextUtils.isEmpty(data.series_idx);
        if(TextUtils.isEmpty(data.current_idx) && !TextUtils.isEmpty(data.series_idx)) {
            forceSeriesIdx = true;
        }
        if(forceSeriesIdx) {
            currentIdx = data.series_idx;
        }
        return getSeriesDisplay(forceSeriesIdx ? "" : StringConfig.sPortalUpdateToCollect, forceSeriesIdx, currentIdx, data.series_num, data.series_total, forceSeriesIdx);
    }

    /**
     * Returns the empty string for a null index. Indexes under eight characters count as episodes:
     * the whole-collection text is used when the number equals the total and this is not an
     * update, otherwise the label and index. A number that cannot be parsed keeps the label form.
     * Longer indexes count as stages or dates. When the theme sets seriesNumberColor, the text is
     * passed with idx and a colour span to SpanUtils.append.
     */
    public static CharSequence getSeriesDisplay(String label, boolean cmsFormat, String current_idx, long seriesNum, int seriesTotal, boolean isUpdate) {
        if(current_idx == null) {
            return "";
        }
        String idx = current_idx;
        boolean digits = TextUtils.isDigitsOnly(idx);
        String text = label + current_idx + (digits ? StringConfig.sPortalWatchSet : "");

        if(idx.length() < 8) {
            try {
                // The number comes from seriesNum, or from the index itself when seriesNum is 0.
                long num = seriesNum == 0 ? Long.parseLong(idx) : seriesNum;
                if(num == seriesTotal && !isUpdate) {
                    text = idx + (digits ?  StringConfig.sPortalWatchCollectAll : "");
                }
                else {
                    text = label + idx + (digits ? StringConfig.sPortalWatchSet : "");
                }
            }
            catch (Exception e){

            }
        }
        else {
            // Longer indexes show a completed-stage text when the number equals the total. Eight
            // characters are split 4-2-2 with hyphens for cmsFormat, or only the last four as 2-2.
            // Other lengths are parsed as seconds and formatted with sdf or sdf2; a failed parse
            // keeps the label text.
            if(seriesNum == seriesTotal){
                text = seriesNum + StringConfig.sPortalWatchStageComplete;
            }
            else {
                if(idx.length() == 8) {
                    if (cmsFormat){
                        idx = idx.substring(0, 4) + "-" + idx.substring(4, 6) + "-" + idx.substring(6,8);
                    } else {
                        idx = idx.substring(4, 6) + "-" + idx.substring(6,8);
                    }
                    text = label + idx + StringConfig.sPortalWatchStage;
                }
                else{
                    try{
                        long date = Long.parseLong(current_idx);
                        idx = (cmsFormat ? sdf : sdf2).format(new Date(date * 1000));
                        text = label + idx + StringConfig.sPortalWatchStage;
                    }
                    catch (Exception ignored){}
                }
            }
        }

        String color = ThemeManager.mainTheme.seriesNumberColor;
        if(color != null) {
            SpannableStringBuilder ssb = new SpannableStringBuilder();
            SpanUtils.append(ssb, text, idx, new ForegroundColorSpan(Color.parseColor(color)), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            return ssb;
        }
        return text;
    }

    /**
     * The theme's list is searched in order, and the first entry whose threshold is at or below
     * the score wins, so it must run from highest to lowest. Without a list, 80 and above, 50 to
     * 79 and below 50 each get their own fixed colour.
     */
    public static int getColorForScore(int score) {
        List<ThemeManager.ScoreColor> scList = ThemeManager.mainTheme.scoreColorList;
        if(scList != null && scList.size() > 0) {
            for(ThemeManager.ScoreColor sc : scList) {
                if(score >= sc.score) {
                    return Color.parseColor(sc.color);
                }
            }
        }
        return Color.parseColor(score >= 80 ? "#ff8c7f" : score >= 50 ? "#feff00" : "#f0f0f0");
    }

    /**
     * Loads focus_rb_ plus the item type, with _1 added when a play icon is bound; for example,
     * type 2 with a play icon gives focus_rb_2_1. It is placed at the bottom-right just above the
     * name strip, pulled in by the theme margins. Nothing changes outside mode 0, without data, or
     * when the image is not cached.
     */
    private void setFocusIcon(boolean hasPlayIcon) {
        if (mData != null && mode == 0 && displayFocusIcon) {
            ThemeManager.ImageItem item = theme.getImgFile("focus_rb_" + mData.type + (hasPlayIcon ? "_1" : ""));
            if (item != null) {
                Drawable drawable = theme.syncGetCachedDrawable(item);
                if (drawable != null) {
                    mFocusIcon = drawable;
                    int left = getWidth() - drawable.getIntrinsicWidth();
                    int top = getOriginHeight() - mNameHeight - drawable.getIntrinsicHeight();
                    if (item.margin != null) {
                        left -= item.margin.right;
                        top -= item.margin.bottom;
                    }
                    drawable.setBounds(left, top, left + drawable.getIntrinsicWidth(), top + drawable.getIntrinsicHeight());
                }
            }
        }
    }

    /**
     * Prefers the theme's progress drawing and falls back to the bundled green bar.
     */
    private void initProgressDrawable() {
        if(ThemeManager.mainTheme.detailsProgressDrawable != null) {
            mProgressDrawable = ThemeManager.toProgressDrawable(ThemeManager.mainTheme.detailsProgressDrawable);
        }
        else {
            mProgressDrawable = getResources().getDrawable(R.drawable.portal_green_progress);
        }
    }

    /**
     * Maps a 0 to 100 percentage onto the drawable level. Layered drawables update only the layer
     * with android.R.id.progress, when present; for example, 50 gives 5000.
     */
    private synchronized void doRefreshProgress(Drawable progress, int viewIndex, int percent) {
        int max = 100;
        float percentNum=(percent/(float)max);
        if (progress != null) {
            Drawable dr = null;
            if (progress instanceof LayerDrawable) {
                LayerDrawable drawable = (LayerDrawable) progress;
                dr = drawable.findDrawableByLayerId(viewIndex);
            }
            ((dr != null ? dr : progress)).setLevel((int) (percentNum * MAX_LEVEL));
        }
    }

    public void setRank(int resid, CharSequence text) {
        setRank(getResources().getDrawable(resid), text);
    }

    /**
     * The text is compared by reference, so an equal but different CharSequence still rebuilds the
     * layout. The background gets its own size.
     */
    public void setRank(Drawable rankBg, CharSequence text) {
        if(mRankText != text) {
            mRankText = text;
            updateRank();
        }
        if(mRankBg != rankBg) {
            mRankBg = rankBg;
            if(rankBg != null) {
                rankBg.setBounds(0, 0, rankBg.getIntrinsicWidth(), mRankBg.getIntrinsicHeight());
            }
        }
        invalidate();
    }

    /**
     * The badge text is laid out at unbounded width, so it never wraps; drawRank centres it by its
     * first line.
     */
    private void updateRank() {
        if(mRankText == null) {
            mRank = null;
            return;
        }
        final int w = Integer.MAX_VALUE;
        CharSequence text = mRankText;
        mRankPaint.setColor(Color.WHITE);
        mRank = new StaticLayout(text, 0, text.length(), mRankPaint, w,  Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f,
                false, TextUtils.TruncateAt.END, w);
    }

    @Override
    public void handleFocusRegion(Rect r) {
        if (mNameOutsideFocusRect && this.mode == 0) {
            r.bottom -= mNameHeight;
        }
        StaticLayout name = mNameFocus != null ? mNameFocus : mName;
        if(mNameOnPosterStyle != 2 && name != null) {
            r.bottom += getNameHeightExtra(name) - getExpandHeight() + (mCornerAntiAlias ? mNameFocusYOffset : 0);
        }
        if(mPosterTopExpanded) {
            r.top -= mPosterTopOffset;
        }
    }

    /**
     * Extra height a focused name needs beyond the strip. A style-1 on-poster name without channel
     * text uses its first line plus twice the difference between the focus padding and the top
     * offset. Strip names, and style 2, use the layout plus padding minus the strip height, never
     * negative; for example, 60 + 10 - 40 gives 30. Otherwise it is 0.
     */
    public int getNameHeightExtra(StaticLayout name) {
        if (mNameOnPosterStyle > 0 && this.mode == 0 && name != null) {
            return mNameOnPosterStyle == 1 && mNameOnPoster && mChannelName == null ? name.getLineBottom(0) + (mNameFocusPadding - mNameFocusTopOffset) * 2 : (mNameHeight > 0 || mNameOnPosterStyle == 2) ? Math.max(0, name.getHeight() + mNameFocusPadding - mNameHeight) : 0;
        }
        return 0;
    }


    /**
     * Effect 1 turns on the blink animation; any other value removes it.
     */
    public void setFocusEffect(int effect){
        setBlinkAnimationEnabled(effect == 1);
    }
}
