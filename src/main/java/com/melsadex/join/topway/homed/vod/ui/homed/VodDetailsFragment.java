/*
 * Shows the detail page for a video-on-demand title or broadcast event inside the player activity.
 * The page has a small video window, the title, year and score, metadata rows, action buttons, and
 * a vertical pager of content lines below: episodes, recommendations, stars and ads. onRefresh is
 * the main entry point. It copies the activity's current movie, event and series objects into
 * fields, and only when the item id changed does it rebuild the text through the show*Info
 * methods, apply the template's buttons, elements and names, and rebuild the pager adapter. The
 * later steps read fields written by earlier ones (videoType, score, updateTo, currentIdx, lang,
 * rawDesc), so reordering those calls changes what is displayed. onShow and onHide move the
 * activity's video between the small window and full screen, and mHandler polls playback progress
 * every 500 ms while the page is shown.
 */
package com.melsadex.join.topway.homed.vod.ui.homed;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.VerticalViewPager2;
import android.support.v4.view.ViewPager2;
import android.text.Html;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Scroller;
import android.widget.TextView;

import cn.melsadex.android.net.http.RequestParams;
import cn.melsadex.android.net.imgcache.BaseImageFetchTask;
import cn.melsadex.android.net.imgcache.ImageFetchListener;
import cn.melsadex.android.net.imgcache.ImageFetcher;
import cn.melsadex.android.net.imgcache.ImageWorker;
import cn.melsadex.android.otto.OttoUtils;
import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.util.ViewGroupSelector;
import cn.melsadex.android.widget.ArrayPagerAdapter;
import cn.melsadex.android.widget.SelectorRelativeLayout;

import com.melsadex.join.homed.lib.data.BaseMedia;
import com.melsadex.join.homed.lib.data.BaseResponse;
import com.melsadex.join.homed.stb.videoportal.DataUtils;
import com.melsadex.join.homed.lib.data.HomedAPI;
import com.melsadex.join.homed.lib.data.PosterList;
import com.melsadex.join.homed.lib.data.Template;
import com.melsadex.join.homed.lib.data.config.tag.RespTagList;
import com.melsadex.join.homed.lib.data.edtv.OttoEdtvSceneEvent;
import com.melsadex.join.homed.lib.data.homed.Program;
import com.melsadex.join.homed.lib.data.media.Event;
import com.melsadex.join.homed.lib.data.media.RespSeriesEventList;
import com.melsadex.join.homed.lib.data.media.RespStarList;
import com.melsadex.join.homed.lib.data.media.SeriesInfo;
import com.melsadex.join.homed.lib.data.media.Video;
import com.melsadex.join.homed.lib.data.score.RespPraise;
import com.melsadex.join.homed.pay.data.PriceItem;
import com.melsadex.join.homed.pay.data.RespPriceInfo;
import com.melsadex.join.homed.stb.AppICHelper;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.EntryRouter;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.PosterSizeConfig;
import com.melsadex.join.homed.stb.R;
import com.melsadex.join.homed.stb.StaticResources;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.StringConfig;
import com.melsadex.join.homed.stb.account.admin.AccountPlayTimeTracker;
import com.melsadex.join.homed.stb.commonui.view.MarqueeText;
import com.melsadex.join.homed.stb.util.DetailUtils;
import cn.melsadex.android.res.ResUtils;
import com.melsadex.join.homed.stb.util.ToastTools;
import com.melsadex.join.homed.stb.view.ReorderableLinearLayout;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.homed.stbportal.ThemeWidgetBuilder;
import com.melsadex.join.protocol.a7.ServiceHelper;
import com.melsadex.join.topway.homed.live.Messager;
import com.melsadex.join.topway.homed.live.manager.UIManager;
import com.melsadex.join.topway.homed.vod.BaseFragment;
import com.melsadex.join.topway.homed.vod.ICHelper;
import com.melsadex.join.topway.homed.vod.IHomedADProvider;
import com.melsadex.join.topway.homed.vod.OrderedRelativeLayout;
import com.melsadex.join.topway.homed.vod.RecommendManager;
import com.melsadex.join.topway.homed.vod.VideoPlayerActivity;
import com.melsadex.join.topway.homed.vod.video.VideoPlayerListener;
import com.melsadex.join.topway.homed.widget.CornerImgTextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Fragment that acts as the click handler for every button it styles, as the recommendation
 * manager's data listener (registered in onActivityCreated, cleared in onDestroy) and as the
 * content pager's page-change listener. All of its views are looked up from the root inflated in
 * onCreateView, so every view-touching method requires onCreateView to have run first.
 */
public class VodDetailsFragment extends BaseFragment implements View.OnClickListener, IVodDetails, RecommendManager.OnDataChangeListener,
        VerticalViewPager2.OnPageChangeListener {

    private FrameLayout btn_more, btn_live;
    private View btn_rate_wrap;
    private TextView btn_praise, btn_degrade;
    private FrameLayout btn_paly, btn_book, btn_collect, btn_comment, btn_vr_play;
    private TextView purchasedTag;
    private RatingBar ratingBar;
    private ProgressBar mVedioProgress;
    /**
     * Value containers for the metadata rows: line2 holds region or channel, line3 holds type
     * chips or start time, line4 holds actor chips or duration, and director_value holds director
     * chips. Each is emptied with removeAllViews before it is refilled, so repeated refreshes do
     * not stack up old labels.
     */
    private LinearLayout line2_value, line3_value, line4_value, director_value;
    TextView detail_video_error_tips;
    ViewGroup detail_video_error_tips_ll;
    private TextView vod_num;
    private TextView mDesc;
    private TextView vod_score;
    private TextView vod_score_unit;
    private TextView year;
    private MarqueeText name;
    private FrameLayout btn_xj;
    private TextView play_text;
    View play_layout;
    /**
     * Non-null only while the "more" description popup exists; its dismiss listener sets it back
     * to null, and onHide dismisses it if it is still showing.
     */
    public PopupWindow mDescWindow;
    /**
     * Root container of the detail layout; its ViewGroupSelector draws the shared focus highlight
     * configured in initView.
     */
    public SelectorRelativeLayout mContent;
    /**
     * Overlay added into play_layout by showChildLockMsg when the child play-time limit is
     * reached; onRefresh and onHide remove it and reset the field, so at most one overlay exists
     * at a time.
     */
    View childLockView;

    private Drawable mItemFocus;
    private Drawable mBtnFocus1;
    private Drawable mBtnFocus2;
    private Drawable mBtnVipFocus;

    /**
     * Gate read by updatePriceDisplay. showMovieInfo sets it from sDetailsPriceDisplay, and a
     * template "price" element can later override it.
     */
    private boolean showPriceLine = false;
    /**
     * Layout selector for series rows and the play button text: 0 is a single item, 1 is numbered
     * episodes, 2 is an index of 8 or more characters; findDescView recomputes it and can also
     * produce 3. showInfo and setupShowNames branch on whatever value was stored last.
     */
    private int videoType = 0;
    /**
     * Index of the item now playing, taken from the movie's video_idx, the event's event_idx or
     * the activity, in that order. calcHeight copies it into each menu line so the line can mark
     * the current entry.
     */
    public String currentIdx;
    private String provider_name;
    /**
     * Last known like state from the server or from setPraiseDegrade: 1 means liked, 0 means
     * disliked, and any other value (setPraiseDegrade stores -1 after a cancel) means neither.
     * onClick uses it to decide between like, dislike, cancel or a hint message.
     */
    private int myPraiseRecord;

    /**
     * Duration text in whole minutes, filled by setupShowNames and reused by the description
     * popup's duration row; it stays empty until a template has been applied.
     */
    String duratin = "";
    private boolean isFavorite = false;
    /**
     * Purchase state of the current movie. It starts as true, so focus hints and clickBuy behave
     * as "purchased" until updateBookDisplay runs with loading complete and stores the real value.
     */
    private boolean isBook = true;
    /**
     * Whether the small window plays video; when false a poster is drawn as the window's
     * background instead. initView takes it from BusinessConfig and onRefresh syncs it with the
     * activity's flag.
     */
    boolean showDetailVideoFlag = true;

    /**
     * Score on a 0–10 scale (the raw value divided by 10), written by showInfo and read by
     * setupElements to decide whether the score row may be shown.
     */
    float score;
    /**
     * Episode-progress sentence built by showInfo (for example "updated to N" or "N complete");
     * the description popup reuses it for its series-number row.
     */
    String updateTo;
    public SeriesInfo seriesInfo;
    private Video movieInfo;
    public RespSeriesEventList seriesEventInfo;
    private Event eventInfo;

    /**
     * Id of the item whose details are on screen. onRefresh compares it with the activity's id to
     * choose between a full rebuild and a purchase-only update, and onHide nulls it so the next
     * refresh always rebuilds.
     */
    private String videoId;
    private ImageView providerImage;
    private TextView providerInfo;
    private View providerLine;
    public CornerImgTextView cornerImgTextView;

    public RelativeLayout cornerImg;
    public TextView blTag, brTag;
    RecommendManager dataManager;
    public ImageFetcher mFetcher;
    /**
     * Description without the provider prefix, kept so setupElements can restore it when the
     * template hides the provider line.
     */
    private String rawDesc;
    /**
     * Language key from the template for the current provider; toLangStr looks strings up under
     * it, and null means the default text is used.
     */
    private String lang;
    VerticalViewPager2 contentPager;
    private ThemeManager.Theme theme;
    View root;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        // Read before inflating so initView can hide the progress bar and video hints when details
        // video is disabled.
        showDetailVideoFlag = BusinessConfig.sDetailsPlayVideo;
        root = inflater.inflate(R.layout.vod_frag_details, container, false);
        // The theme is captured before initView because every styling call in initView reads this
        // field.
        theme = ThemeManager.mainTheme;
        initView();
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The recommendation manager and image fetcher belong to the activity and are shared with
        // it. This fragment registers itself as the manager's listener here, and onDestroy clears
        // it again.
        dataManager = getVodActivity().mRecommendManager;
        mFetcher = getVodActivity().mFetcher;
        dataManager.setOnDataChangeListener(this);
        dataManager.setType(-1);
    }

    @Override
    public void onDestroyView() {
        // Releases the bitmap that setBigPoster may have set as the window background, then
        // detaches the pager adapter so no line pages stay bound after the views are gone.
        ImageWorker.releaseViewBackground(play_layout);
        if (contentPager != null)
            contentPager.setAdapter(null);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistered after super.onDestroy so that data callbacks no longer reach a fragment
        // whose views are gone.
        dataManager.setOnDataChangeListener(null);
    }

    /**
     * Scoped to the inflated root instead of the activity; before onCreateView or after the root
     * is lost it returns null, and callers here do not check for that.
     */
    public View findViewById(int id) {
        if (root == null)
            return null;
        return root.findViewById(id);
    }

    /**
     * Returns the focused view inside this fragment's root; the focus selector host uses it to
     * decide which view gets the highlight.
     */
    public View getCurrentFocus() {

        if (root == null)
            return null;
        return root.findFocus();
    }

    /**
     * Looks up every view, applies theme sizes and drawables, configures the focus selector and
     * the content pager, and finally gives the play button initial focus. It reads root, theme and
     * showDetailVideoFlag, so it must run after onCreateView has set them.
     */
    public void initView() {
        mContent = (SelectorRelativeLayout) findViewById(R.id.program_detail_new_layout);
        contentPager = (VerticalViewPager2) findViewById(R.id.vpager);
        play_layout = mContent.findViewById(R.id.video_layout);
        detail_video_error_tips = (TextView) mContent.findViewById(R.id.detail_video_error_tips);
        detail_video_error_tips_ll = (ViewGroup) mContent.findViewById(R.id.detail_video_error_tips_ll);
        // Error tip box: black at 50% alpha (0x80) with 40 dp rounded corners, drawn over the
        // video window.
        detail_video_error_tips_ll.setBackgroundDrawable(StaticResources.buildRoundRect(0x80000000, SysUtils.dp2px(40)));
        mVedioProgress = (ProgressBar) mContent.findViewById(R.id.play_progressbar);
        // A theme entry under "vod.details.progress" wins; otherwise the theme's
        // detailsProgressDrawable is converted, and when both are null the layout's own progress
        // drawable stays.
        Drawable pb = ThemeManager.toProgressDrawable(theme, "vod.details.progress", ThemeManager.toProgressDrawable(theme.detailsProgressDrawable));
        if (pb != null)
            mVedioProgress.setProgressDrawable(pb);
        mDesc = (TextView) mContent.findViewById(R.id.desc);
        name = (MarqueeText) mContent.findViewById(R.id.vod_name);
        year = (TextView) mContent.findViewById(R.id.vod_year);
        line2_value = (LinearLayout) mContent.findViewById(com.melsadex.join.ui.star.R.id.line2_value);
        line3_value = (LinearLayout) mContent.findViewById(com.melsadex.join.ui.star.R.id.line3_value);
        line4_value = (LinearLayout) mContent.findViewById(com.melsadex.join.ui.star.R.id.line4_value);
        director_value = (LinearLayout) mContent.findViewById(R.id.line_value_director);
        vod_score = (TextView) findViewById(R.id.vod_detail_score_tv);
        vod_score_unit = (TextView) findViewById(R.id.vod_detail_score_unit);
        vod_score_unit.setText(StringConfig.sVodDetailScoreUnit);
        vod_num = (TextView) findViewById(R.id.play_tv);
        play_text = (TextView) mContent.findViewById(R.id.play_text);
        btn_more = (FrameLayout) mContent.findViewById(R.id.btn_more);
        TextView btn_more_text = (TextView) mContent.findViewById(R.id.btn_more_text);
        btn_more_text.setText(StringConfig.sPortalMore);
        btn_more_text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ThemeManager.mainTheme.textDp22);
        btn_paly = (FrameLayout) mContent.findViewById(R.id.btn_play);
        btn_vr_play = (FrameLayout) mContent.findViewById(R.id.btn_vr_play);
        btn_xj = (FrameLayout) mContent.findViewById(R.id.btn_xj);
        btn_book = (FrameLayout) mContent.findViewById(R.id.btn_book);
        btn_collect = (FrameLayout) mContent.findViewById(R.id.btn_collect);
        btn_comment = (FrameLayout) mContent.findViewById(R.id.btn_comment);
        btn_live = (FrameLayout) mContent.findViewById(R.id.btn_live);
        btn_rate_wrap = mContent.findViewById(R.id.btn_rate_wrap);
        btn_praise = (TextView) btn_rate_wrap.findViewById(R.id.btn_praise);
        btn_degrade = (TextView) btn_rate_wrap.findViewById(R.id.btn_down_grade);
        ratingBar = (RatingBar) mContent.findViewById(R.id.vod_detail_ratingBar);
        purchasedTag = (TextView) mContent.findViewById(R.id.vod_detail_purchased_tag);

        play_text.setText(toLangStr(StringConfig.sVodDetailAllScreen));
        year.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.textDp20);
        play_text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.textDp22);
        // Play and VR buttons get their left icon from theme state-list drawables; setupBtnIcon
        // does nothing when the theme has no drawable for the prefix.
        setupBtnIcon(play_text, "vod_btn_play");
        setupBtnIcon((TextView) mContent.findViewById(R.id.vr_play_text), "vod_btn_vr_play");
        // Every action button goes through setupBtn, which also registers this fragment as its
        // click listener; the video window only gets the click listener because its focus
        // highlight comes from the selector host.
        setupBtn(btn_more);
        play_layout.setOnClickListener(this);
        setupBtn(btn_paly);
        setupBtn(btn_book);
        setupBtn(btn_collect);
        setupBtn(btn_vr_play);
        setupBtn(btn_comment);
        setupBtn(btn_live);
        setupBtnIcon(btn_live.getChildAt(0), "vod_btn_live");
        // The rating widget appears only when rating is enabled. The dislike half and its divider
        // show only for rate type 1, and the divider simply copies the dislike button's
        // visibility.
        ratingBar.setVisibility(BusinessConfig.sDetailsEnableRatingBar ? View.VISIBLE : View.GONE);
        if (BusinessConfig.sDetailsEnableRate) {
            setupRateWrap();
            btn_rate_wrap.setVisibility(View.VISIBLE);
            btn_degrade.setVisibility(BusinessConfig.sDetailsRateType == 1 ? View.VISIBLE : View.GONE);
            mContent.findViewById(R.id.rate_divider).setVisibility(btn_degrade.getVisibility());
        }
        // INVISIBLE rather than GONE keeps the space the score area takes, so neighbouring views
        // do not shift when it is disabled.
        if (BusinessConfig.sDisableScore) {
            ((View) vod_score.getParent()).setVisibility(View.INVISIBLE);
        }
        // Toggles the hints over the video window. While it has focus, the full-screen and OK
        // hints show, and the trial hint (play_sk) shows only for an unpurchased movie with trial
        // time above 0 and free_trial_type not 2. On focus loss a purchased item hides all three
        // hints, while an unpurchased one hides only the OK hint and leaves the others as they
        // were.
        play_layout.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (isBook) {
                        findViewById(R.id.play_qp).setVisibility(View.VISIBLE);
                        findViewById(com.melsadex.join.ui.ext.R.id.play_ok).setVisibility(View.VISIBLE);
                        findViewById(R.id.play_sk).setVisibility(View.INVISIBLE);
                    } else {
                        findViewById(R.id.play_qp).setVisibility(View.VISIBLE);
                        findViewById(com.melsadex.join.ui.ext.R.id.play_ok).setVisibility(View.VISIBLE);
                        if (movieInfo != null
                                && movieInfo.free_trial_type != 2
                                && movieInfo.free_trial_time > 0) {
                            findViewById(R.id.play_sk).setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    if (isBook) {
                        findViewById(R.id.play_qp).setVisibility(View.INVISIBLE);
                        findViewById(com.melsadex.join.ui.ext.R.id.play_ok).setVisibility(View.INVISIBLE);
                        findViewById(R.id.play_sk).setVisibility(View.INVISIBLE);
                    } else {
                        findViewById(com.melsadex.join.ui.ext.R.id.play_ok).setVisibility(View.INVISIBLE);
                    }
                }
            }
        });

        if (BusinessConfig.sDetailsFavoriteBtn == 0) {
            btn_collect.setVisibility(View.GONE);
        }

        // Without details video the window shows a poster, so it drops its full-screen hint and
        // progress bar and cannot take focus.
        if (!showDetailVideoFlag) {
            findViewById(R.id.play_qp).setVisibility(View.GONE);
            mVedioProgress.setVisibility(View.GONE);
            play_layout.setFocusable(false);
        }

        // Both focus drawables come from the same "main" theme entry; mItemFocus is used for the
        // video window and mBtnFocus1 for ordinary buttons.
        mItemFocus = theme.getFocusDrawable("main");
        mBtnFocus1 = theme.getFocusDrawable("main");

        // The shared selector animates in over 250 ms, draws above the children and does not slide
        // between views; the multi-selector transition setting is enabled as well.
        ViewGroupSelector fs = mContent.getViewGroupSelector();
        fs.setSelector(mBtnFocus1);
        fs.enableSelectorAnimation(true);
        fs.disableSelectorMovement(true);
        fs.setDrawSelectorOnTop(true);
        fs.setSelectorAnimDuration(250);
        fs.setMultiSelectorTransitionEnabled(true);
        // Decides per focused view which highlight the shared selector draws. There is none while
        // the pager has focus or for btn_more, and none for actor and director chips, which carry
        // their own focus backgrounds from addActorView. The video window gets mItemFocus and
        // every other view gets mBtnFocus1. Focus zoom is reset to 0 on all paths except the chip
        // case.
        fs.setSelectorHost(new ViewGroupSelector.ISelectorHost() {
            @Override
            public Drawable getSelector(View focus) {
                if (focus != null) {
                    if (contentPager.hasFocus())
                        return null;
                    if (focus.getId() == R.id.video_layout) {
                        mContent.getViewGroupSelector().setFocusZoom(0f);
                        return mItemFocus;
                    } else if (focus.getId() == R.id.btn_more) {
                        mContent.getViewGroupSelector().setFocusZoom(0f);
                        return null;
                    } else if (!line4_value.hasFocus() && !director_value.hasFocus()) {
                        mContent.getViewGroupSelector().setFocusZoom(0f);
                        return mBtnFocus1;
                    } else {
                        return null;
                    }
                }
                mContent.getViewGroupSelector().setFocusZoom(0f);
                return null;
            }

            @Override
            public View getSelectorView(ViewGroup host) {
                // Hides the selector entirely while the pager owns focus, since the menu lines
                // draw their own focus.
                if (contentPager.hasFocus())
                    return null;
                return getCurrentFocus();
            }
        });
        btn_paly.requestFocus();

        btn_comment.setVisibility(View.GONE);
        // The vertical pager scrolls between lines with an accelerate–decelerate scroller over 500
        // ms, caps flings at 300 ms and limits key repeat to one page move per 150 ms.
        contentPager.setScroller(new Scroller(contentPager.getContext(), new AccelerateDecelerateInterpolator()));
        contentPager.setOnPageChangeListener(this);
        contentPager.setFreezeKeyWhenScrolling(false);
        contentPager.allowNoneFocusPaging = false;
        contentPager.setPageScrollDuration(500);
        contentPager.setMaxPageFlingDuration(300);
        contentPager.setKeyRepeatDelayLimit(150);
        contentPager.setFocusItemOffset(0);
        contentPager.useJoinFocusFinder = true;
        contentPager.setInterPageFocusMode(1);
        contentPager.setInterPageFocusSeekRange(1);
        contentPager.setClipToPadding(false);

        providerLine = findViewById(R.id.provider_line);
        providerInfo = (TextView) findViewById(R.id.provider_hint);
        providerImage = (ImageView) findViewById(R.id.provider_img);

        // The play-count area keeps its space (INVISIBLE) when disabled; a template "times"
        // element can override this in setupElements.
        View timesWrap = findViewById(com.melsadex.join.ui.ext.R.id.vod_detail_times_wrap);
        timesWrap.setVisibility(BusinessConfig.sDetailsEnablePlayTimes ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Sets a themed state-list drawable as the left compound icon. Non-TextView arguments, such as
     * a container whose first child is not a TextView, are silently ignored, as is a theme without
     * the drawable.
     */
    private void setupBtnIcon(View textView, String prefix) {
        if (!(textView instanceof TextView)) {
            return;
        }
        Drawable drawable = ThemeWidgetBuilder.getStateListDrawable(theme, prefix, null);
        if (drawable != null) {
            ((TextView) textView).setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        }
    }


    /**
     * Styles one action button. btn_more gets a 50 dp pill radius, and the others use the
     * "details.btn.corner" option (default 0 dp). The normal state is a faint translucent fill,
     * with a 1 px grey stroke when sButtonFrame is 1 (never on btn_more). The book button uses a
     * focus gradient built from #D29950, while the rest use the theme's primary focus drawable.
     * For container buttons the first child must be the TextView label, whose color list switches
     * to the theme focus color.
     */
    void setupBtn(View btn) {
        int radius = SysUtils.dp2px(btn == btn_more ? 50 :
                BusinessConfig.getExtNumOption("details.btn.corner", 0).intValue());
        GradientDrawable normal = StaticResources.buildRoundRect(
                0x10efefef, radius);
        if (btn != btn_more && BusinessConfig.sButtonFrame == 1) {
            normal.setStroke(1, 0x80a0a0a0);
        }

        Drawable focus = theme.getPrimaryFocusDrawable(radius);
        Drawable vipFocus = theme.getGradientDrawable(Color.parseColor("#D29950"), radius, theme.primaryFocusGradient);

        if (btn.getId() == btn_book.getId()) {
            btn.setBackgroundDrawable(ResUtils.getDrawableList(vipFocus, normal));
        } else {
            btn.setBackgroundDrawable(ResUtils.getDrawableList(focus, normal));
        }
        btn.setOnClickListener(this);
        if (btn instanceof ViewGroup) {
            TextView tv = (TextView) ((ViewGroup) btn).getChildAt(0);
            tv.setTextColor(ResUtils.getColorList(theme.primaryTextFocusColor, 0xffaab5bf));
        }
    }

    /**
     * Styles the like/dislike pair. The wrapper carries the normal rounded background, and each
     * half gets a focus drawable over a transparent normal state, so only the focused half lights
     * up inside the shared frame.
     */
    void setupRateWrap() {
        int radius = SysUtils.dp2px(BusinessConfig.getExtNumOption("details.btn.corner", 0).intValue());
        GradientDrawable normal = StaticResources.buildRoundRect(
                0x10efefef, radius);
        if (BusinessConfig.sButtonFrame == 1) {
            normal.setStroke(1, 0x80a0a0a0);
        }
        btn_rate_wrap.setBackground(normal);
        Drawable focus = theme.getPrimaryFocusDrawable(radius);
        btn_praise.setBackground(ResUtils.getDrawableList(focus, new ColorDrawable(Color.TRANSPARENT)));
        btn_praise.setTextColor(ResUtils.getColorList(theme.primaryTextFocusColor, 0xffaab5bf));
        // A second drawable is requested for the dislike button instead of reusing the first,
        // because a single Drawable instance holds one set of bounds and state and cannot serve
        // two views at once.
        focus = theme.getPrimaryFocusDrawable(radius);
        btn_degrade.setBackground(ResUtils.getDrawableList(focus, new ColorDrawable(Color.TRANSPARENT)));
        btn_degrade.setTextColor(ResUtils.getColorList(theme.primaryTextFocusColor, 0xffaab5bf));
        btn_praise.setOnClickListener(this);
        btn_degrade.setOnClickListener(this);

    }

    /**
     * Dispatches clicks by view id. Like: while disliked (record 0) only a hint is shown; while
     * liked (1) the like is cancelled (-1); otherwise a like (1) is sent. Dislike mirrors this:
     * while liked it shows a hint, while disliked it cancels, otherwise it sends a dislike (0).
     * For example, from record -1 a like click sends 1, and a second click sends -1. The favorite
     * and rating actions wait until videoId is known.
     */
    @Override
    public void onClick(View v) {
        getVodActivity();
        Log.d(TAG, "onClick: " + v.getId());
        int id = v.getId();
        if (id == R.id.video_layout || id == R.id.btn_play) {
            clickPlay();
        } else if (id == R.id.btn_more) {
            showDescWindow();
        } else if (id == R.id.btn_book) {
            clickBuy();
        } else if (id == R.id.btn_collect) {
            if (videoId != null) {
                setFavorite(!isFavorite);
            }
        } else if (id == R.id.btn_live) {
            // The live button is only made visible by showBTVInfo, so eventInfo is set whenever
            // this branch can be reached.
            HomedDataManager.startLiveActivityByChannelId(getActivity(), String.valueOf(eventInfo.chnl_id));
        } else if (id == R.id.btn_praise) {
            if (videoId != null) {
                if (myPraiseRecord == 0)
                    showMessage(StringConfig.sVodDetailGIveAHate, null);
                else
                    setPraiseDegrade(myPraiseRecord == 1 ? -1 : 1);

            }
        } else if (id == R.id.btn_down_grade) {
            if (videoId != null) {
                if (myPraiseRecord == 1)
                    showMessage(StringConfig.sVodDetailGiveALike, null);
                else
                    setPraiseDegrade(myPraiseRecord == 0 ? -1 : 0);
            }
        }
    }

    /**
     * Opens full-screen playback, or routes to purchase first. An unpurchased movie with no free
     * trial and no preview goes through the operator's authentication call: -1 shows the movie's
     * error text in the tip box, 2 opens payment, and any other result does nothing. Every other
     * case leaves the details page for full screen.
     */
    @Override
    public void clickPlay() {
        Log.d(TAG, "clickPlay: ");
        VideoPlayerActivity ctx = getVodActivity();
        if (movieInfo != null && movieInfo.is_purchased == 0 && !movieInfo.allowFreeTrial() && movieInfo.preview_relation == null) {
            //非预览资产
            int isOrder = StbApp.sApp.mOpApp.commonAuthentication(getVodActivity(), movieInfo);
            Log.d(TAG, "onClick: isOrder=" + isOrder);
            if (isOrder == -1) { // 不能点播的资产
                showVideoErrorTips(movieInfo.vidioExcit);
            } else if (isOrder == 2) { // 需要订购的资产
                // through the activity, which marks the purchase screen as entered: on coming back
                // the page finishes loading and shows its 订购 button again
                ctx.openPay();
            }

        } else {
            Log.d(TAG, "clickPlay: open FullScreen");
            // Hands off to full screen only when no error tip is showing, the window plays video,
            // and the end-poster mode does not report a finished video; otherwise playback is
            // restarted instead of resumed.
            if (detail_video_error_tips_ll.getVisibility() != View.VISIBLE && showDetailVideoFlag
                    && (!BusinessConfig.sVodDetailsEndPoster || !getVodActivity().videoComplete)) {
                if (movieInfo != null || eventInfo != null) {
                    // The operator hook and the scene event get whichever media object is loaded,
                    // movie first, and the scene event is labelled with that media's name.
                    StbApp.sApp.mOpApp.commonOp(9, ctx, movieInfo == null ? eventInfo : movieInfo);
                    OttoUtils.postOnUiThread(new OttoEdtvSceneEvent(4, 1, videoId, movieInfo != null ? movieInfo.video_name : eventInfo.event_name));
                }
                getVodActivity().showFullScreenHint();
            } else {
                getVodActivity().restartPlayback();
            }
            Log.d(TAG, "clickPlay: sEnableCollectVodFromSmallToFullScreen = " + BusinessConfig.sEnableCollectVodFromSmallToFullScreen);
            if (BusinessConfig.sEnableCollectVodFromSmallToFullScreen) {
                Log.d(TAG, "clickPlay: collect vod play action");
                getVodActivity().collectStartPlayData();
            }
            StbApp.sApp.mOpApp.commonOp(162);
            AppICHelper.me.trackVodSmallToSFullPlayAction(AppICHelper.me.currentAction, true);
            // Hiding this fragment is the last step, after tracking has read the current action,
            // and leads back to the player's full-screen UI.
            getUIManager().hideFragment(this);
        }
    }

    @Override
    public void onVideoStateEvent(int state, String data) {

    }

    /**
     * Purchase button handler. When not purchased it runs the same authentication as clickPlay,
     * but for result 2 it first tries the one-time pay dialog and opens the payment screen only if
     * that dialog was not shown. When already purchased it only shows the "purchased" message.
     */
    public void clickBuy() {
        if (!isBook) {
            //非预览资产
            int isOrder = StbApp.sApp.mOpApp.commonAuthentication(getVodActivity(), movieInfo);
            Log.d(TAG, "onClick: isOrder=" + isOrder);
            if (isOrder == -1) { // 不能点播的资产
                showVideoErrorTips(movieInfo.vidioExcit);
            } else if (isOrder == 2) { // 需要订购的资产
                if (getVodActivity().loadingHelper.tryShowOneTimePayDialog())
                    return;
                if (!isBook)
                    getVodActivity().openPay();
            }
        } else {
            showMessage(getString(R.string.vod_isbooked), null);
        }
    }

    /**
     * Fills the header from series data. The videoType rule is: series_total of 1 or less gives 0;
     * idx_type 2 or 3, or a first video whose series_idx has 8 or more characters, gives 2;
     * anything else gives 1. For example, "12" gives 1 and an 8-character index gives 2. The year
     * defaults to the movie's screen_time, and completeNum is passed only when series_num equals
     * series_total (series finished), otherwise -1.
     */
    protected void showSeriesInfo(SeriesInfo result) {
        seriesInfo = result;
        Log.d(TAG, "showSeriesInfo result.series_total: " + result.series_total);
        if (result.series_total <= 1) {
            videoType = 0;
        } else if (result.idx_type == 2 || result.idx_type == 3 || (result.video_list != null && result.video_list.size() > 0 && result.video_list.get(0).series_idx.length() >= 8)) {
            videoType = 2;
        } else {
            videoType = 1;
        }
        String year = movieInfo != null ? movieInfo.screen_time : "";

        // Year source by config: mode 2 prefers result.year and then premiere_time, mode 1 uses
        // premiere_time. Premiere values of 3 characters or fewer are ignored; showInfo later
        // trims the chosen value to 4 characters.
        if (BusinessConfig.sDetailsYearDisplay == 2) {
            if (!TextUtils.isEmpty(result.year)) {
                year = result.year;
            } else if (!TextUtils.isEmpty(result.premiere_time) && result.premiere_time.length() > 3) {
                year = result.premiere_time;
            }
        }
        if (BusinessConfig.sDetailsYearDisplay == 1 && !TextUtils.isEmpty(result.premiere_time) && result.premiere_time.length() > 3) {
            year = result.premiere_time;
        }

        showInfo(result.series_name, null, result.current_idx, result.country,
                result.subtype_name, year, result.series_desc, currentIdx, result.providerid,
                result.series_num == result.series_total ? result.series_num : -1);

        // In poster mode the window background needs the series poster, which only exists once
        // seriesInfo is known.
        if (!showDetailVideoFlag) {
            setBigPoster();
        }
    }

    /**
     * Fills the header from a series of broadcast events and assumes at least one event group.
     * With one or no events in the first group videoType is 0; with a first event_idx shorter than
     * 8 characters it is 1; otherwise 2. Types 0 and 1 pass series_total as the episode count and
     * the first event index as the current number. Type 2 passes the first event index as the
     * current index and keeps the currentIdx field as the current number.
     */
    protected void showSeriesEventInfo(RespSeriesEventList result) {
        seriesEventInfo = result;
        Log.d(TAG, "showSeriesEventInfo result.video_list.size(): " + result.series_event.size());
        if (result.series_event.get(0).event_list.size() <= 1) {
            videoType = 0;
        } else if (result.series_event.get(0).event_list.get(0).event_idx.length() < 8) {
            videoType = 1;
        } else {
            videoType = 2;
        }

        if (videoType != 2 && videoType != 3) {
            showInfo(result.series_name, result.actor,
                    result.series_total + "", result.country,
                    result.subtype_name, "", result.series_desc, result.series_event.get(0).event_list.get(0).event_idx, result.providerid,
                    result.series_num == result.series_total ? result.series_num : -1);
        } else {
            showInfo(result.series_name, result.actor,
                    result.series_event.get(0).event_list.get(0).event_idx, result.country,
                    result.tab, "", result.series_desc, currentIdx, result.providerid,
                    result.series_num == result.series_total ? result.series_num : -1);
        }
        if (!showDetailVideoFlag) {
            setBigPoster();
        }
    }

    /**
     * Fills movie-specific parts. The shared header comes from here only when no series is loaded,
     * because showSeriesInfo has already drawn it. After that it sets the buttons, the actor and
     * director chips, purchase state, provider line, rating and price. movieInfo is stored before
     * those later calls because updateBookDisplay, updateProviderLine and the chip helpers all
     * read it.
     */
    protected void showMovieInfo(Video result) {
        if (seriesInfo == null) {
            showInfo(result.video_name, null, result.series_idx, result.country,
                    result.label_name, result.screen_time, result.desc, currentIdx, result.providerid,
                    result.series_num == result.series_total ? result.series_num : -1);
        }
        this.movieInfo = result;
        btn_collect.setVisibility(BusinessConfig.sDetailsFavoriteBtn == 0 ? View.GONE : View.VISIBLE);
        btn_comment.setVisibility(View.GONE);
        btn_live.setVisibility(View.GONE);
        // The VR button appears only for items with dimension 2 or more when the VR option is on;
        // onRefresh hides it again before each rebuild.
        if (BusinessConfig.sDetailsEnableVRBtn && result.dimension >= 2) {
            btn_vr_play.setVisibility(View.VISIBLE);
        }

        addActorView(line4_value, result.actors, result.actorid);
        LinearLayout director_value = (LinearLayout) findViewById(R.id.line_value_director);
        TextView director_title = (TextView) findViewById(R.id.line_title_director);
        director_title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.textDp20);
        director_title.setText(StringConfig.sVodDetailDirector);

        addActorView(director_value, result.director, result.directorid);

        Log.d(TAG, "showMovieInfo  seriesInfo : " + seriesInfo);

        // is_purchased of 0 means not purchased; any other value counts as purchased.
        updateBookDisplay(result.is_purchased == 0 ? false : true, result.free_trial_time, result);
        updateProviderLine(result.providerid, BusinessConfig.sShowProviderIcon);
        updateRateDisplay(result.praise_num, result.degrade_num, result.my_praise_record);
        // Price visibility starts from the global option; setupElements may override it when a
        // template has a "price" element.
        showPriceLine = BusinessConfig.sDetailsPriceDisplay == 1;
        updatePriceDisplay();
    }

    /**
     * Stores the like state and redraws both halves. Counts are abbreviated by getDisplayNum when
     * the rate-number option is on; otherwise no count is written and a 16 dp top padding is
     * applied instead. The like icon uses its highlighted variant only for record 1 and the
     * dislike icon only for record 0, taken from theme keys ending in _1 or _0 with built-in
     * drawables as fallback.
     */
    private void updateRateDisplay(long praise_num, long degrade_num, int my_praise_record) {
        myPraiseRecord = my_praise_record;
        if (BusinessConfig.sDetailsRateNumber) {
            btn_praise.setText(getDisplayNum(praise_num));
            btn_degrade.setText(getDisplayNum(degrade_num));
        } else {
            btn_praise.setPadding(0, SysUtils.dp2px(16), 0, 0);
            btn_degrade.setPadding(0, SysUtils.dp2px(16), 0, 0);
        }
        btn_praise.setCompoundDrawablesWithIntrinsicBounds(null, ThemeWidgetBuilder.getStateListDrawable(theme, "vod_btn_praise_" + (my_praise_record == 1 ? "1" : "0"),
                getResources().getDrawable(my_praise_record == 1 ? R.drawable.vod_ic_thumb_up2 : R.drawable.vod_ic_thumb_up)), null, null);
        btn_degrade.setCompoundDrawablesWithIntrinsicBounds(null, ThemeWidgetBuilder.getStateListDrawable(theme, "vod_btn_degrade_" + (my_praise_record == 0 ? "1" : "0"),
                getResources().getDrawable(my_praise_record == 0 ? R.drawable.vod_ic_thumb_down2 : R.drawable.vod_ic_thumb_down)), null, null);
    }

    /**
     * Sends a like (1), dislike (0) or cancel (-1) for videoId as a JSON request. A cancel goes to
     * the cancel endpoint and omits the "praise" parameter. On success with ret 0 it shows a
     * message, redraws the counts and writes them into the loaded media object, so re-showing that
     * object keeps the new numbers. The tracking call at the end fires right away, whatever the
     * server answers.
     */
    private void setPraiseDegrade(final int state) {
        ServiceHelper serviceHelper = ServiceHelper.getHelper();
        serviceHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
        serviceHelper.setRootUrl(state == -1 ? HomedAPI.SCORE_CANCEL_PRAISE : HomedAPI.SCORE_PRAISE);
        RequestParams requestParams = new RequestParams();
        HomedDataManager.fillCommonParams(requestParams);
        requestParams.put("id", videoId);
        if (state != -1) requestParams.put("praise", String.valueOf(state));
        serviceHelper.callServiceAsync(getActivity(), requestParams, RespPraise.class, new ServiceHelper.ResponseHandlerT<RespPraise>() {

            @Override
            public void onResponse(boolean successed, RespPraise result) {
                if (successed) {
                    if (result.ret != 0)
                        return;
                    if (state == -1) {
                        // The cancel message is chosen from the record as it was before this
                        // request, which is why it is read before updateRateDisplay overwrites
                        // myPraiseRecord.
                        showMessage(myPraiseRecord == 1 ? StringConfig.sCancelFavSuccess : StringConfig.sCancelStepSuccess, null);
                    } else
                        showMessage(state == 1 ? StringConfig.sClickFavSuccess : StringConfig.sClickStepSuccess, null);
                    updateRateDisplay(result.praise_num, result.degrade_num, state);
                    BaseMedia media = movieInfo != null ? movieInfo : eventInfo;
                    if (media != null) {
                        media.praise_num = result.praise_num;
                        media.degrade_num = result.degrade_num;
                        media.my_praise_record = state;
                    }
                }
            }
        });
        // An activity type of "2" means the movie is the tracked item; any other type reports the
        // event.
        if ("2".equals(getVodActivity().type)) {
            ICHelper.helper.trakVodPraise(true, state, movieInfo);
        } else {
            ICHelper.helper.trakVodPraise(false, state, eventInfo);
        }
    }

    /**
     * Abbreviates counts to one decimal place using integer division first. 2,345,678 becomes 23
     * after dividing by 100000, then 2.3, giving "2.3m"; 12,345 becomes 123, then 12.3, giving
     * "12.3k". Values of 1000 or less are printed as they are, and exactly 1,000,000 falls into
     * the k branch as "1000.0k".
     */
    private String getDisplayNum(long praise_num) {
        if (praise_num > 1000000)
            return praise_num / 100000 / 10f + "m";
        if (praise_num > 1000)
            return praise_num / 100 / 10f + "k";
        return String.valueOf(praise_num);
    }

    /**
     * Shows or hides the provider row. The logo URL comes from the movie's provider posters, then
     * the event's, then the theme's icon for the provider id; the text comes from the configured
     * per-provider map. The row is shown if either one exists. With a theme icon the hint is
     * always visible. With a fetched URL and no provider text, the hint stays invisible until the
     * image loads with result 0. If the flag is false or nothing is found, the row is GONE.
     */
    private void updateProviderLine(String providerid, boolean showProviderInfo) {
        Log.d(TAG, "updateProviderLine providerid=" + providerid + ", show=" + showProviderInfo);

        if (showProviderInfo) {
            String url = null;
            ThemeManager.ImageItem imageItem = null;
            if (movieInfo != null && movieInfo.provider_poster_list != null) {
                url = movieInfo.provider_poster_list.getUrl(true, PosterSizeConfig.map("android"));
            } else if (eventInfo != null && eventInfo.provider_poster_list != null) {
                url = eventInfo.provider_poster_list.getUrl(true, PosterSizeConfig.map("android"));
            } else {
                imageItem = theme.getDetailsProviderIcon(providerid);
                if (imageItem != null) {
                    url = imageItem.url;
                }
            }
            String providerText = null;
            if (StringConfig.sDetailsProviderTextMap != null) {
                providerText = StringConfig.sDetailsProviderTextMap.get(providerid);
            }
            Log.d(TAG, "updateProviderLine url=" + url + ", providerText = " + providerText);
            if (url != null || providerText != null) {
                providerLine.setVisibility(View.VISIBLE);
                if (providerText != null) {
                    StringConfig.setHtmlText(providerInfo, StringConfig.sDetailsProviderHint + providerText);
                } else {
                    providerInfo.setText(StringConfig.sDetailsProviderHint);
                }

                providerInfo.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.textDp18);
                if (imageItem != null) {
                    providerInfo.setVisibility(View.VISIBLE);
                    theme.loadImage(providerImage, imageItem, mFetcher);
                } else if (url != null) {
                    BaseImageFetchTask task = mFetcher.getBaseTask(url);
                    providerInfo.setVisibility(providerText == null ? View.INVISIBLE : View.VISIBLE);
                    task.setListener(new ImageFetchListener() {
                        @Override
                        public void OnComplete(int result) {
                            Log.d(TAG, "updateProviderLine image result = " + result);
                            if (result == 0) {
                                providerInfo.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                    mFetcher.loadImage(task, providerImage);
                }
                // Early return so the final GONE only applies when the row is disabled or has
                // neither a logo nor a text.
                return;
            }
        }
        providerLine.setVisibility(View.GONE);
    }

    /**
     * Header for a single broadcast event. The year "0" becomes empty and longer values are cut to
     * 4 characters. The rows show the channel, the start time and the length in whole minutes, for
     * example (5400 s difference) / 60 = 90. Book, favorite and comment are hidden and the
     * live-channel button is shown.
     */
    protected void showBTVInfo(Event eventInfo) {
        String year = eventInfo.screen_time;
        if ("0".equals(year)) {
            year = "";
        }
        if (year.length() > 4) {
            year = year.substring(0, 4);
        }
        fitName(eventInfo.event_name, year);
        this.year.setText(year);
        mDesc.setText("");

        ((TextView) findViewById(com.melsadex.join.ui.star.R.id.line2_title)).setText(R.string.current_chnl);
        ((TextView) findViewById(com.melsadex.join.ui.star.R.id.line3_title)).setText(R.string.screen_time);
        ((TextView) findViewById(com.melsadex.join.ui.star.R.id.line4_title)).setText(R.string.event_total_time);
        addLabelView(line2_value, eventInfo.chnl_name, theme.textDp20);

        TextView tv1 = new TextView(getActivity());
        // start_time is in seconds, hence the multiplication by 1000L. A configured date pattern
        // is used when present, and any failure from the pattern or formatting falls back to
        // DetailUtils' own format; a start time of 0 leaves the row blank.
        if (eventInfo.start_time != 0) {
            String fmt = BusinessConfig.getExtOption("vod.btv.start_time_format");
            if (!TextUtils.isEmpty(fmt)) {
                try {
                    String text = new SimpleDateFormat(fmt, Locale.getDefault())
                            .format(new Date(eventInfo.start_time * 1000L));
                    tv1.setText(text);
                } catch (Throwable e) {
                    tv1.setText(DetailUtils.UtcToData2(eventInfo.start_time + ""));
                }
            } else {
                tv1.setText(DetailUtils.UtcToData2(eventInfo.start_time + ""));
            }
        }
        tv1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        line3_value.removeAllViews();
        line3_value.addView(tv1);

        TextView tv2 = new TextView(getActivity());
        tv2.setText((eventInfo.end_time - eventInfo.start_time) / 60 + getString(R.string.vod_fz));
        tv2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        line4_value.removeAllViews();
        line4_value.addView(tv2);
        play_text.setText(toLangStr(StringConfig.sVodDetailFullscreenWatch));
        btn_book.setVisibility(View.GONE);
        btn_collect.setVisibility(View.GONE);
        btn_comment.setVisibility(View.GONE);
        btn_live.setVisibility(View.VISIBLE);

        vod_num.setText(eventInfo.times + "");
        updateProviderLine(eventInfo.providerid, BusinessConfig.sShowProviderIcon);
        updateRateDisplay(eventInfo.praise_num, eventInfo.degrade_num, eventInfo.my_praise_record);
    }

    /**
     * Shrinks the title to fit in one line. The maximum is 410 dp when a year is shown beside it
     * and 490 dp otherwise, and the text is measured at textDp36. If too wide, the size scales by
     * max/width with integer math and a floor of 26; for example 36 * 820 / 1000 = 29. If the
     * result is 26, the title also starts marquee scrolling at the configured speed times
     * density/2.
     */
    private void fitName(String name, String year) {
        int textSize = theme.textDp36;
        this.name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
        int width = (int) Math.ceil(this.name.getPaint().measureText(name));
        int max = SysUtils.dp2px(TextUtils.isEmpty(year) ? 490 : 410);
        this.name.setMaxWidth(max);
        this.name.pauseScroll();
        if (width > max) {
            textSize = Math.max(26, textSize * max / width);
            Log.d(TAG, "fitName textSize=" + textSize + ", width=" + width + ", max=" + max);
            this.name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
            if (textSize == 26) {
                float mMarqueeDx = getResources().getDisplayMetrics().density / 2;
                this.name.setSpeed(BusinessConfig.sPortalMarqueeTxtSpeed * mMarqueeDx);
                this.name.startScroll(Integer.MAX_VALUE);
            }
        }

        this.name.setText(name);
    }

    /**
     * Central header fill shared by series, series-event and movie paths. Empty country, type and
     * description become the "no data" text, and the raw description is kept before the provider
     * prefix is added. It then sets the score, the rating, the episode-progress text and the play
     * button text by videoType, and finally gives btn_more a chance to appear via adaptiveText.
     */
    public void showInfo(String name, String actor, String
            current_idx, String country, String type, String year, String desc, String currentNum, String providerid, int completeNum) {
        Log.i(TAG, "showInfo name = " + name + "  ;actor=" + actor
                + "  current_idx = " + current_idx + ", year = " + year);

        country = replaceEmpty(country);
        type = replaceEmpty(type);
        desc = replaceEmpty(desc);
        rawDesc = desc;
        if ("0".equals(year)) {
            year = "";
        }
        if (year.length() > 4) {
            year = year.substring(0, 4);
        }
        fitName(name, year);
        this.year.setText(year);
        addTypeView(line3_value, type, theme.textDp18);
        if (actor != null) {
            addLabelView(line4_value, replaceEmpty(actor), theme.textDp18);
        }
        mDesc.setText(wrapDesc(desc, providerid));
        // the last two characters of the score are drawn at half size
        RelativeSizeSpan span = new RelativeSizeSpan(0.5f);
        // Score source order: seriesInfo, then seriesEventInfo, then the movie or event. The raw
        // value is divided by 10, so 85 becomes 8.5; the string "8.5" has its last two characters
        // ".5" drawn at half size. Only seriesInfo's content type can force the score hidden.
        score = 0f;
        boolean hideScore = false;

        if (seriesInfo != null) {
            if (BusinessConfig.sDetailsContentTypeDisableShowScores.contains(seriesInfo.content_type))
                hideScore = true;
            score = seriesInfo.score / 10f;
            SpannableString c1 = new SpannableString(score + "");
            c1.setSpan(span, c1.length() - 2, c1.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            vod_score.setText(c1);
            vod_num.setText(seriesInfo.times + "");
        } else if (seriesEventInfo != null) {
            score = seriesEventInfo.score / 10f;
            SpannableString c1 = new SpannableString(score + "");
            c1.setSpan(span, c1.length() - 2, c1.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            vod_score.setText(c1);
            vod_num.setText(seriesEventInfo.times + "");
        } else {
            score = (movieInfo != null ? movieInfo.score : eventInfo.score) / 10f;
            SpannableString c1 = new SpannableString(score + "");
            c1.setSpan(span, c1.length() - 2, c1.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            vod_score.setText(c1);
            vod_num.setText(movieInfo != null ? movieInfo.times + "" : eventInfo.times + "");
        }

        // This only hides the score area and rating bar; nothing in this method shows them again,
        // so a later template "s" element decides whether they reappear.
        if (hideScore || score <= 0) {
            ((View) vod_score.getParent()).setVisibility(View.INVISIBLE);
            ratingBar.setVisibility(View.GONE);
        }
        ratingBar.setMax(5);
        // The five-star bar shows half the 0–10 score rounded: 8.5 / 2 = 4.25, which rounds to 4
        // stars.
        ratingBar.setProgress(Math.round(score / 2f));
        Log.d(TAG, "videoType: " + videoType + ", series_complete " + currentNum);
        // An index of 8 or more characters counts as an issue ("stage") rather than an episode,
        // which switches the wording of the progress line and the play button.
        boolean isQi = currentNum != null && currentNum.length() >= 8;
        String current_idx1 = getDisplayName(current_idx);
        currentNum = DataUtils.getDisplayName(currentNum);
        TextView line4_title = (TextView) findViewById(com.melsadex.join.ui.star.R.id.line4_title);
        TextView line2_title = (TextView) findViewById(com.melsadex.join.ui.star.R.id.line2_title);
        TextView line3_title = (TextView) findViewById(com.melsadex.join.ui.star.R.id.line3_title);
        TextView line2_2_title = (TextView) findViewById(R.id.line2_2_title);
        LinearLayout line2_2_value = (LinearLayout) findViewById(R.id.line2_2_value);
        // Single items show the region row; series show the episode-count row instead.
        findViewById(com.melsadex.join.ui.ext.R.id.vod_line2).setVisibility(videoType == 0 ? View.VISIBLE : View.GONE);
        findViewById(R.id.vod_line2_2).setVisibility(videoType == 0 ? View.GONE : View.VISIBLE);
        line2_title.setText(StringConfig.sVodDetailArea);
        line3_title.setText(StringConfig.sVodDetailType);

        addLabelView(line2_value, country, theme.textDp20);
        // Progress wording: a finished series shows its total with the "complete" text, and an
        // unfinished one shows "updated to" plus the current index and the unit (issue or
        // episode).
        if (isQi) {
            if (completeNum > 0) {
                updateTo = completeNum + StringConfig.sPortalWatchStageComplete;
            } else {
                updateTo = StringConfig.sPortalUpdateToCollect + current_idx1 + StringConfig.sPortalWatchStage;
            }
        } else {
            if (completeNum > 0) {
                updateTo = current_idx1 + StringConfig.sPortalWatchCollectAll;
            } else {
                updateTo = StringConfig.sPortalUpdateToCollect + current_idx1 + StringConfig.sPortalWatchSet;
            }
        }

        if (videoType == 0) {
            line4_title.setText(StringConfig.sVodDetailStarring);
            play_text.setText(toLangStr(StringConfig.sVodDetailAllScreen));
            line2_2_title.setText(isQi ? StringConfig.sVodDetailStages : StringConfig.sVodDetailCollects);
            addLabelView(line2_2_value, updateTo, theme.textDp20);

        } else if (videoType == 1) {
            line2_2_title.setText(StringConfig.sVodDetailCollects);
            line4_title.setText(StringConfig.sVodDetailStarring);
            addLabelView(line2_2_value, updateTo, theme.textDp20);
            // For numbered episodes the play button reads the "episode" prefix plus the number,
            // with a unit appended only when the number is all digits (see getFormatString).
            String fmt = getFormatString(StringConfig.sVodDetailDI + "%s", currentNum, isQi);
            play_text.setText(String.format(fmt, currentNum));
        } else if (videoType == 2) {
            line2_2_title.setText(StringConfig.sVodDetailStages);
            line4_title.setText(StringConfig.sVodDetailGuest);
            addLabelView(line2_2_value, updateTo, theme.textDp20);
            String fmt = getFormatString("%s", currentNum, isQi);
            play_text.setText(String.format(fmt, currentNum));
        } else if (videoType == 3) {
            line2_2_title.setText(StringConfig.sVodDetailStages);
            line4_title.setText(StringConfig.sVodDetailGuest);
            addLabelView(line2_2_value, updateTo, theme.textDp20);
            String fmt = toLangStr("%s" + (isQi ? StringConfig.sPortalWatchStage : StringConfig.sPortalWatchSet));
            play_text.setText(String.format(fmt, currentNum));
        }
        line2_2_title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.textDp20);
        line2_title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.textDp20);
        line4_title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.textDp20);
        // btn_more starts hidden on every fill; adaptiveText shows it again only if the
        // description had to be cut or the config always wants it.
        btn_more.setVisibility(View.GONE);
        mDesc.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.textDp22);
        adaptiveText(mDesc);

        btn_paly.requestFocus();

    }

    public void adaptiveText(final TextView textView) {
        textView.postDelayed(new Runnable() {
            @Override
            public void run() {
                Layout layout = textView.getLayout();
                if (layout == null) {
                    Log.d(TAG, "adaptiveText not layout yet");
                    return;
                }
                layout = new StaticLayout(textView.getText(), textView.getPaint(), textView.getWidth(), Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
                int lineCount = layout.getLineCount();
                Log.i(TAG, "adaptiveText lineCount: " + lineCount + ", width=" + textView.getWidth() + ", layout width ="
                        + layout.getWidth() + ", length=" + textView.getText().length() + ", getTextSize = " + textView.getPaint().getTextSize());
                if (lineCount == 0)
                    return;
                int ellipsisCount = layout.getEllipsisCount(lineCount - 1);
                boolean textChange = false;
                if (lineCount == 2) {
                    int start = layout.getLineStart(1);
                    int end = layout.getLineVisibleEnd(1);
                    Log.d(TAG, "adaptiveText line 2 start=" + start + ", end=" + end);
                    textChange = end < textView.getText().length();
                }
                Log.i(TAG, "adaptiveText ellipsisCount: " + ellipsisCount + ", textChange = " + textChange);
                if (lineCount > 2 || lineCount == 2 && ellipsisCount > 0 || textChange) {
                    Log.i(TAG, "adaptiveText line 1 right = " + layout.getLineRight(0) + ",2 right = " + layout.getLineRight(1));
                    String s = textView.getText().toString();
                    int end = layout.getLineEnd(1);
                    if (end > 3) {
                        end -= Math.min(5, end);
                        textView.setText(s.substring(0, end) + "...");
                    }
                    // The check uses the layout measured before the cut; when that second line
                    // reaches past the width, the whole check runs again 100 ms later on the
                    // shortened text and returns without touching btn_more.
                    if (layout.getLineRight(1) > layout.getWidth()) {
                        adaptiveText(textView);
                        return;
                    }
                    Log.i(TAG, "adaptiveText ellipsisCount mDesc :" + textView.getText());
                    if (BusinessConfig.sDetailsEnableBtnMore) {
                        btn_more.setVisibility(View.VISIBLE);
                    }
                }
                if (BusinessConfig.sDetailsAlwaysShowBtnMore)
                    btn_more.setVisibility(View.VISIBLE);
            }
        }, 100);
    }

    /**
     * Turns an episode index into display text. Longer than 8 characters: parsed as epoch seconds
     * and formatted yyyy-MM-dd, or returned unchanged when not a number. Exactly 8: dashes are
     * inserted, so "12345678" becomes "1234-56-78". Shorter values and null come back unchanged.
     */
    public static String getDisplayName(String event_idx) {
        if (event_idx == null)
            return null;
        if (event_idx.length() > 8) {
            try {
                long utc = Long.parseLong(event_idx);
                return FMT_YMD.format(new Date(utc * 1000));
            } catch (Exception e) {
                e.printStackTrace();
                return event_idx;
            }
        } else if (event_idx.length() == 8) {
            return event_idx.substring(0, 4) + '-' + event_idx.substring(4, 6) + '-' + event_idx.substring(6, 8);
        } else {
            return event_idx;
        }
    }

    public String replaceEmpty(String str) {
        if (TextUtils.isEmpty(str)) {
            return StringConfig.sVodDetailNoData;
        }
        return str;
    }

    /**
     * Shared static formatter; SimpleDateFormat keeps mutable state, so it must not be used from
     * two threads at once.
     */
    static SimpleDateFormat FMT_YMD = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Prefixes the description with the provider name through the configured format pattern, for
     * example "[%s] " with name "X" gives "[X] text". The text is returned unchanged when the
     * pattern, provider id or provider name is empty, or when the id is in the disabled list.
     * provider_name is only set from a movie in onRefresh.
     */
    public String wrapDesc(String text, String providerid) {
        if (TextUtils.isEmpty(BusinessConfig.sVodDetailsDescProviderPrefix) || TextUtils.isEmpty(providerid)
                || TextUtils.isEmpty(provider_name)
                || BusinessConfig.sVodDetailsDescProviderPrefixDisabledList != null && BusinessConfig.sVodDetailsDescProviderPrefixDisabledList.contains(providerid))
            return text;
        String prefix = String.format(BusinessConfig.sVodDetailsDescProviderPrefix, provider_name);
        return prefix + text;
    }

    /**
     * Replaces the row's content with one plain white label per '|'-separated value, stopping
     * after 6. For example, "A|B|C" gives three labels, each with 5 dp side padding and a 5 dp
     * right margin.
     */
    public void addLabelView(LinearLayout layout, String country, int textSize) {
        String countrys[] = country.split("\\|");
        layout.removeAllViews();
        for (int i = 0; i < countrys.length; i++) {
            if (i >= 6)
                break;
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, 0, StbApp.dp2px(5), 0);

            TextView text = new TextView(getActivity());
            text.setText(countrys[i]);
            text.setGravity(Gravity.CENTER_VERTICAL);
            text.setTextColor(Color.WHITE);
            text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
            text.setPadding(StbApp.dp2px(5), 0, StbApp.dp2px(5), 0);
            text.setLayoutParams(lp);
            layout.addView(text);
        }
    }

    /**
     * Like addLabelView, but type labels can be clickable. The ids come from filter_id and the
     * column from filter_column, of the series when loaded, else of the movie. Label i becomes a
     * focusable chip when ids[i] exists and is neither empty nor "0". For example, type
     * "Drama|Comedy" with filter_id "12|0" makes only "Drama" clickable.
     */
    public void addTypeView(LinearLayout layout, String type, int textSize) {
        if (TextUtils.isEmpty(type))
            type = StringConfig.sVodDetailNoData;
        String countrys[] = type.split("\\|"), ids[] = null, columns[] = null;
        String filterIds = null;
        String filter_column = null;
        if (seriesInfo != null) {
            filterIds = seriesInfo.filter_id;
            filter_column = seriesInfo.filter_column;
        } else if (movieInfo != null) {
            filterIds = movieInfo.filter_id;
            filter_column = movieInfo.filter_column;
        }
        Log.d(TAG, "addTypeView type=" + type + ", ids=" + filterIds + ", column = " + filter_column);

        if (filterIds != null) {
            ids = filterIds.split("\\|");
        }
        if (filter_column != null) {
            columns = filter_column.split("\\|");
        }
        layout.removeAllViews();
        for (int i = 0; i < countrys.length; i++) {
            if (i >= 6)
                break;
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, 0, StbApp.dp2px(5), 0);

            TextView text = new TextView(getActivity());
            text.setText(countrys[i]);
            text.setGravity(Gravity.CENTER_VERTICAL);
            text.setTextColor(Color.WHITE);
            text.setSingleLine();
            if (ids != null && columns != null && columns.length > 0
                    && ids.length > 0 && i < ids.length) {
                String id = ids[i];
                text.setTag(id);
                final String[] labels = columns;
                if (!TextUtils.isEmpty(id) && !"0".equals(id)) {
                    int radius = 0;
                    GradientDrawable normal = StaticResources.buildRoundRect(
                            theme.commonItemBgColor, radius);
                    if (BusinessConfig.sButtonFrame == 1 && BusinessConfig.sDetalStartUserFrame) {
                        normal.setStroke(1, 0x80a0a0a0);
                    }

                    Drawable focus = theme.getPrimaryFocusDrawable(radius);
                    text.setBackgroundDrawable(ResUtils.getDrawableList(BusinessConfig.sDetalStartUserFrame ? theme.getPrimaryFocusDrawable(0f) : focus,
                            normal));

                    text.setTextColor(ResUtils.getColorList(theme.primaryTextFocusColor, theme.primaryTextColor));
                    text.setFocusable(true);
                    // Opens the filtered list: the first column value parsed as a long is the
                    // label, the filter type is fixed to "1", and the chip's tag carries the
                    // subtype id.
                    text.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = EntryRouter.getList();
                            intent.putExtra("label", Long.parseLong(labels[0]));
                            intent.putExtra("filter_type_id", "1");
                            intent.putExtra("filter_subtype_id", (String) v.getTag());
                            startActivity(intent);
                        }
                    });

                }

            }
            text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
            text.setPadding(StbApp.dp2px(5), StbApp.dp2px(2), StbApp.dp2px(5), StbApp.dp2px(2));
            text.setLayoutParams(lp);
            layout.addView(text);
        }
    }

    /**
     * Builds up to 6 actor or director chips within a 415 dp budget. Each name costs its measured
     * text width plus 15 dp, and the name that would exceed the budget, and all after it, is
     * dropped. For example, costs of 145, 155 and 175 dp add up to 145, 300 and 475, so the third
     * is left out. Names with an id other than empty or "0" become focusable chips that open that
     * person's page.
     */
    public void addActorView(LinearLayout layout, String type, String actorids) {
        if (TextUtils.isEmpty(type))
            type = StringConfig.sVodDetailNoData;
        Log.d(TAG, "addActorView actors=" + type + ", ids=" + actorids);

        String countrys[] = type.split("\\|");
        String ids[] = null;
        if (actorids != null) {
            ids = actorids.split("\\|");
        }
        layout.removeAllViews();

        int maxWidth = SysUtils.dp2px(415), used = 0;
        for (int i = 0; i < countrys.length; i++) {
            if (i >= 6)
                break;
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, 0, StbApp.dp2px(5), 0);

            TextView text = new TextView(getActivity());
            text.setText(countrys[i]);
            text.setGravity(Gravity.CENTER_VERTICAL);
            text.setTextColor(Color.WHITE);
            text.setSingleLine();
            if (ids != null && ids.length > 0 && i < ids.length) {
                String id = ids[i];
                text.setTag(id);
                if (!TextUtils.isEmpty(id) && !"0".equals(id)) {
                    // Chips are pills with a 50 dp radius unless the square-frame option is on,
                    // which also allows the grey stroke when the frame option is 1.
                    int radius = SysUtils.dp2px(BusinessConfig.sDetalStartUserFrame ? 0 : 50);
                    GradientDrawable normal = StaticResources.buildRoundRect(
                            theme.commonItemBgColor, radius);
                    if (BusinessConfig.sButtonFrame == 1 && BusinessConfig.sDetalStartUserFrame) {
                        normal.setStroke(1, 0x80a0a0a0);
                    }

                    Drawable focus = theme.getPrimaryFocusDrawable(radius);
                    text.setBackgroundDrawable(ResUtils.getDrawableList(BusinessConfig.sDetalStartUserFrame ? theme.getPrimaryFocusDrawable(0f) : focus,
                            normal));
                    text.setTextColor(ResUtils.getColorList(theme.primaryTextFocusColor, theme.primaryTextColor));
                    text.setFocusable(true);
                    text.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            HomedDataManager.openStar(v.getContext(), (String) v.getTag());
                        }
                    });

                }

            }
            // The text size is set before the width is measured below, so the budget uses the size
            // actually drawn.
            text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.textDp18);
            text.setPadding(StbApp.dp2px(5), StbApp.dp2px(2), StbApp.dp2px(5), StbApp.dp2px(2));
            text.setLayoutParams(lp);
            used += SysUtils.dp2px(15) + text.getPaint().measureText(text.getText().toString());
            if (used > maxWidth)
                break;
            layout.addView(text);
        }
    }

    /**
     * Asks the activity to change the favorite state. Whether the item counts as a series is
     * captured before the request so the success message matches the state at the time of the
     * click. The button redraws only after a successful response with ret 0.
     */
    private void setFavorite(final boolean isFav) {
        final boolean fav = isSeriesFav();
        getVodActivity().setFavorite(isFav, new ServiceHelper.ResponseHandlerT<BaseResponse>() {
            @Override
            public void onResponse(boolean successed, BaseResponse result) {
                if (successed && result.ret == 0) {
                    getVodActivity().showFavMessage(isFav, fav);
                    updateFavoriteDisplay(isFav);
                }
            }
        });
    }


    public void showMessage(String msg, String title) {
        ToastTools.showToastInfo(getActivity(), msg, title);
    }


    public boolean isSeriesFav() {
        return getVodActivity().isSeriesFav();
    }

    /**
     * The original string is both the lookup key and the fallback, so a missing language or
     * missing entry yields the text unchanged.
     */
    public String toLangStr(String origin) {
        return StringConfig.getLanString(lang, origin, origin);
    }

    /**
     * Redraws the favorite button and stores the state that onClick toggles. Series use one pair
     * of texts and single items another, each with a filled or empty icon, taken from the theme
     * key vod_btn_fav_1 or _0 with built-in drawables as fallback. A disabled favorite option
     * hides the button and leaves isFavorite untouched.
     */
    private void updateFavoriteDisplay(boolean isFav) {
        if (BusinessConfig.sDetailsFavoriteBtn == 0) {
            btn_collect.setVisibility(View.GONE);
            return;
        }
        btn_collect.setVisibility(View.VISIBLE);
        isFavorite = isFav;
        TextView fav = (TextView) findViewById(R.id.detail_favorite);
        boolean isSeries = isSeriesFav();
        if (isSeries) {
            fav.setText(toLangStr(isFav ? StringConfig.sVodDetailAfterPlaying : StringConfig.sVodDetailAfterPlay));
        } else {
            fav.setText(toLangStr(isFav ? StringConfig.sVodDetailShared : StringConfig.sVodDetailShare));
        }
        fav.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.textDp22);
        fav.setCompoundDrawablesWithIntrinsicBounds(ThemeWidgetBuilder.getStateListDrawable(theme, "vod_btn_fav_" + (isFav ? "1" : "0"),
                getResources().getDrawable(isFav ? R.drawable.detail_menu3_1 : R.drawable.detail_menu3_0)), null, null, null);
    }

    private void setDrawableLeft(TextView textView) {
        Drawable drawableLeft = getResources().getDrawable(R.drawable.ic_launcher);
        textView.setCompoundDrawablesWithIntrinsicBounds(drawableLeft, null, null, null);
        textView.setCompoundDrawablePadding(4);
    }

    /**
     * Applies purchase state, but only once the activity reports loading complete; before that it
     * returns and isBook keeps its previous value. An unpurchased item with a positive boss price
     * shows the price when the buy-button option is 1, for example 1250 gives "￥12.5"; otherwise
     * it shows the purchased or buy text. Unpurchased items with trial time show the trial hint in
     * minutes, for example 300 s gives "5".
     */
    private void updateBookDisplay(boolean isBooked, long triaTime, Video video) {
        if (!getVodActivity().isLoadingComplete) {
            return;
        }
        Log.d(TAG, "updateBookDisplay isBook=" + isBooked + ", triaTime=" + triaTime + " ,package_id = " + video.package_id);
        isBook = isBooked;
        TextView fav = (TextView) btn_book.findViewById(R.id.detail_book);
        RespPriceInfo priceInfo = getVodActivity().priceInfo;
        if (BusinessConfig.sDetailsBuyBtn == 1 &&
                !isBook && priceInfo != null && priceInfo.bossPrice > 0) {
            fav.setText(String.format(Locale.getDefault(), "￥%.1f", priceInfo.bossPrice / 100.0f));
        } else {
            fav.setText(toLangStr(getString(isBook ? R.string.vod_ydg : R.string.vod_dg)));
        }
        fav.setCompoundDrawablesWithIntrinsicBounds(ThemeWidgetBuilder.getStateListDrawable(theme, "vod_btn_book_" + (isBook ? "1" : "0"),
                getResources().getDrawable(isBook ? R.drawable.detail_menu2_1 : R.drawable.detail_menu2_0)), null, null, null);
        fav.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.textDp22);
        TextView skView = (TextView) findViewById(R.id.play_sk);
        // Purchased items can show the purchased tag, keep the book button visible only when the
        // buy-button option is 1, and always hide the trial hint.
        if (isBook) {
            if (BusinessConfig.sDetailsEnablePurchaseTag) {
                purchasedTag.setText(toLangStr(getString(R.string.vod_ydg)));
                purchasedTag.setVisibility(View.VISIBLE);
            }
            int visibility = View.GONE;
            if (BusinessConfig.sDetailsBuyBtn == 1) {
                visibility = View.VISIBLE;
            }
            btn_book.setVisibility(visibility);
            skView.setVisibility(View.INVISIBLE);
        } else {
            purchasedTag.setVisibility(View.GONE);
            btn_book.setVisibility(View.VISIBLE);
            if (showDetailVideoFlag) {
                findViewById(R.id.play_qp).setVisibility(View.VISIBLE);
                if (triaTime > 0 && (this.movieInfo == null || this.movieInfo.free_trial_type != 2)) {
                    skView.setVisibility(View.VISIBLE);
                    skView.setText(String.format(toLangStr(getString(R.string.play_sk)), String.valueOf(triaTime / 60)));
                }
            }
        }
        Log.d(TAG, "updateBookDisplay end book visibility =" + btn_book.getVisibility());
    }

    /**
     * Shows the lowest price and returns 1 when the row is visible, 0 otherwise, so setupElements
     * can count visible rows. Only order type 1 entries with an amount above 0 are considered. The
     * amount is in hundredths: 1990 is shown as 19.90. When shown, the type row is hidden to make
     * room.
     */
    public int updatePriceDisplay() {
        View price_line = findViewById(R.id.vod_line2_0);
        if (price_line == null) {
            return 0;
        }
        RespPriceInfo priceInfo = getVodActivity().priceInfo;
        if (!showPriceLine || priceInfo == null || priceInfo.list == null || priceInfo.list.size() <= 0) {
            price_line.setVisibility(View.GONE);
            return 0;
        }
        PriceItem.Price minPrice = null;
        for (PriceItem pi : priceInfo.list) {
            if (pi.price != null && pi.order_type == 1) {
                for (PriceItem.Price p : pi.price) {
                    if (p.amount > 0 && (minPrice == null || p.amount < minPrice.amount)) {
                        minPrice = p;
                    }
                }
            }
        }
        Log.d(TAG, "updatePriceDisplay price=" + minPrice);
        if (minPrice != null) {
            price_line.setVisibility(View.VISIBLE);
            TextView textView = ((TextView) price_line.findViewById(R.id.line2_0_title));
            String val = String.format(Locale.ROOT, "%.2f", minPrice.amount / 100.0);
            textView.setText(Html.fromHtml("价格<font color='#E00000'>" + val + "</font>元"));
            findViewById(com.melsadex.join.ui.ext.R.id.vod_line3).setVisibility(View.GONE);
        } else {
            price_line.setVisibility(View.GONE);
        }
        return minPrice == null ? 0 : 1;
    }

    /**
     * Opens the full-screen "more" popup. findDescView must run first because it sets cornerImg,
     * which the corner-tag code fills. The player is paused while the popup is open, and
     * dismissing it calls playOrPause, releases the poster bitmap and clears mDescWindow. Back on
     * the scroll view dismisses the popup, and returning false lets the key continue.
     */
    private void showDescWindow() {

        // "layout_inflater" is the value of Context.LAYOUT_INFLATER_SERVICE.
        View view = ((LayoutInflater) getActivity().getSystemService("layout_inflater"))
                .inflate(R.layout.detail_program_desc_layout, null);
        theme.setBackground(view, mFetcher);
        findDescView(view);
        final ScrollView scrollView = (ScrollView) view.findViewById(R.id.desc_scroll);

        if (getVodActivity().videoPlayerControl != null)
            getVodActivity().videoPlayerControl.pause();
        if (seriesInfo != null && seriesInfo.tag_list != null) {
            Log.i(TAG, "tag_list=" + seriesInfo.tag_list);
            cornerImgTextView = new CornerImgTextView(cornerImg.getContext());
            cornerImg.addView(cornerImgTextView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            blTag = new TextView(cornerImg.getContext());
            blTag.setPadding(SysUtils.dp2px(4), SysUtils.dp2px(4), SysUtils.dp2px(4), SysUtils.dp2px(4));
            cornerImg.addView(blTag, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            ViewGroup.LayoutParams lp = blTag.getLayoutParams();
            if (lp instanceof RelativeLayout.LayoutParams) {
                RelativeLayout.LayoutParams mlp = (RelativeLayout.LayoutParams) lp;
                mlp.leftMargin = SysUtils.dp2px(8);
                mlp.bottomMargin = SysUtils.dp2px(8);
                // -1 is RelativeLayout.TRUE, which anchors the tag to the left and bottom of its
                // parent.
                mlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
                mlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
            }
            brTag = new TextView(cornerImg.getContext());
            brTag.setPadding(SysUtils.dp2px(4), SysUtils.dp2px(4), SysUtils.dp2px(4), SysUtils.dp2px(4));
            cornerImg.addView(brTag, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            lp = brTag.getLayoutParams();
            if (lp instanceof RelativeLayout.LayoutParams) {
                RelativeLayout.LayoutParams mlp = (RelativeLayout.LayoutParams) lp;
                mlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
                mlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
            }
            blTag.setVisibility(View.GONE);
            brTag.setVisibility(View.GONE);
            // Corner tags by position: 1 top-left and 3 top-right always load an image. 2
            // bottom-left and 4 bottom-right load an image for type 1; for other types they clear
            // the image slot and show a text tag, hidden when the tag is empty or the type is 4.
            for (int i = 0; i < seriesInfo.tag_list.size(); i++) {

                RespTagList.TagItem item = seriesInfo.tag_list.get(i);
                Log.i(TAG, "tag_item=" + item);
                int position = item.position;
                String imageUrl = item.corner_mark_image;
                int type = item.type;
                if (position == 1) {
                    mFetcher.loadDrawable(imageUrl, "lt", cornerImgTextView);
                } else if (position == 2) {
                    if (type == 1) {
                        mFetcher.loadDrawable(imageUrl, "lb", cornerImgTextView);
                    } else {
                        cornerImgTextView.setDrawable("lb", null);
                        CharSequence tag = StaticResources.processTextTag(seriesInfo, 2, blTag);
                        if (TextUtils.isEmpty(tag) || type == 4) {
                            blTag.setVisibility(View.GONE);
                        } else {
                            blTag.setText(tag);
                            blTag.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    if (position == 3) {
                        mFetcher.loadDrawable(imageUrl, "rt", cornerImgTextView);
                    } else {
                        if (position == 4) {
                            if (type == 1) {
                                mFetcher.loadDrawable(imageUrl, "rb", cornerImgTextView);
                            } else {
                                cornerImgTextView.setDrawable("rb", null);
                                CharSequence tag = StaticResources.processTextTag(seriesInfo, 2, blTag);
                                if (TextUtils.isEmpty(tag) || type == 4) {
                                    brTag.setVisibility(View.GONE);
                                } else {
                                    brTag.setText(tag);
                                    brTag.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    }
                }
            }
        }

        // Focusable so the popup receives key events, which is what lets the scroll view's key
        // listener handle back.
        mDescWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mDescWindow.setFocusable(true);
        mDescWindow.showAtLocation(mContent, Gravity.CENTER, 0, 0);
        mDescWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                if (getVodActivity().videoPlayerControl != null)
                    getVodActivity().videoPlayerControl.playOrPause();
                View v = mDescWindow.getContentView();
                if (v != null) {
                    ImageView largePoster = (ImageView) v.findViewById(R.id.vod_poster);
                    ImageWorker.releaseImageView(largePoster);
                }
                mDescWindow = null;
            }
        });

        scrollView.setFocusable(true);
        scrollView.setFocusableInTouchMode(true);
        scrollView.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                Log.i(TAG, "showDescWindow keyCode =" + keyCode);
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    mDescWindow.dismiss();
                }
                return false;
            }
        });
    }

    /**
     * Fills the popup's name, five info rows, description and large poster. The legacy style uses
     * fixed titles. The template style is used when the "detail.more.desc.style" option is
     * non-zero and the template has both showname and elements; each row then appears only when
     * its element is "1", and a hidden row zeroes the next row's top margin to close the gap. It
     * reuses duratin and updateTo computed earlier on the page.
     */
    private void findDescView(View view) {
        TextView vodName = (TextView) view.findViewById(R.id.vod_name);
        TextView line1_title = (TextView) view.findViewById(com.melsadex.join.ui.star.R.id.line1_title);
        TextView line2_title = (TextView) view.findViewById(com.melsadex.join.ui.star.R.id.line2_title);
        TextView line3_title = (TextView) view.findViewById(com.melsadex.join.ui.star.R.id.line3_title);
        TextView line4_title = (TextView) view.findViewById(com.melsadex.join.ui.star.R.id.line4_title);
        TextView line5_title = (TextView) view.findViewById(com.melsadex.join.ui.star.R.id.line5_title);
        TextView line1_value = (TextView) view.findViewById(com.melsadex.join.ui.star.R.id.line1_value);
        TextView line2_value = (TextView) view.findViewById(com.melsadex.join.ui.star.R.id.line2_value);
        TextView line3_value = (TextView) view.findViewById(com.melsadex.join.ui.star.R.id.line3_value);
        TextView line4_value = (TextView) view.findViewById(com.melsadex.join.ui.star.R.id.line4_value);
        TextView line5_value = (TextView) view.findViewById(com.melsadex.join.ui.star.R.id.line5_value);
        TextView desc = (TextView) view.findViewById(R.id.vod_desc);


        final boolean isShowBigPoster = BusinessConfig.sDetailMoreIsShowPoster;

        line3_title.setText(StringConfig.sVodDetailType);

        ImageView largePoster = (ImageView) view.findViewById(R.id.vod_poster);
        cornerImg = (RelativeLayout) view.findViewById(R.id.vod_tag);
        if (isShowBigPoster) {
            largePoster.setVisibility(View.VISIBLE);
            cornerImg.setVisibility(View.VISIBLE);
        } else {
            largePoster.setVisibility(View.GONE);
            cornerImg.setVisibility(View.GONE);
        }

        Template.ExtendContent templateConfig = getVodActivity().templateConfig;
        final int showStyle = BusinessConfig.getExtNumOption("detail.more.desc.style", 0).intValue();
        final boolean useNewStyle = showStyle != 0 &&
                templateConfig != null && templateConfig.showname != null && templateConfig.elements != null;
        Log.i(TAG, " showStyle ：" + showStyle + ",useNewStyle = " + useNewStyle);

        if (seriesInfo != null) {

            // Recomputes videoType from the first video's index length: shorter than 8 gives 1,
            // exactly 8 gives 2, longer gives 3; a series with at most one entry gives 0.
            if (seriesInfo.series_total > 1) {

                if (seriesInfo.video_list.get(0).series_idx.length() < 8) {
                    videoType = 1;
                } else if (seriesInfo.video_list.get(0).series_idx.length() == 8) {
                    videoType = 2;
                } else if (seriesInfo.video_list.get(0).series_idx.length() > 8) {
                    videoType = 3;
                } else {
                    videoType = 4;
                }

            } else {
                videoType = 0;
            }


            // Legacy style picks its titles by videoType: 0 and 1 use the movie titles, and the
            // rest use the host and guest titles.
            if (!useNewStyle) {
                if (videoType == 0 || videoType == 1) {
                    line1_title.setText(getString(R.string.vod_dq2));
                    line2_title.setText(getString(R.string.vod_lx2));
                    line3_title.setText(getString(R.string.vod_dy2));
                    line4_title.setText(getString(R.string.vod_zy2));
                    line5_title.setText(getString(R.string.vod_sb2));
                    line1_value.setText(seriesInfo.country);
                    Log.i(TAG, " seriesInfo.label_name ：" + seriesInfo.label_name + " seriesInfo.sub_type :" + seriesInfo.subtype_name);
                    line2_value.setText((seriesInfo.subtype_name.replaceAll("\\|", BusinessConfig.sSeparation)));
                    line3_value.setText(seriesInfo.director.replaceAll("\\|", BusinessConfig.sSeparation));
                    line4_value.setText(seriesInfo.actors.replaceAll("\\|", BusinessConfig.sSeparation));
                    line5_value.setText(DetailUtils.StringToDate1(seriesInfo.premiere_time));
                } else {
                    line1_title.setText(getString(R.string.vod_dq2));
                    line2_title.setText(getString(R.string.vod_lx2));
                    line3_title.setText(StringConfig.sVodDetailCompere);
                    line4_title.setText(getString(R.string.vod_jb2));
                    line5_title.setText(getString(R.string.vod_sb2));
                    line1_value.setText(seriesInfo.country);
                    Log.i(TAG, " seriesInfo.label_name ：" + seriesInfo.label_name + " seriesInfo.sub_type :" + seriesInfo.subtype_name);
                    line2_value.setText((seriesInfo.subtype_name.replaceAll("\\|", BusinessConfig.sSeparation)));
                    line3_value.setText(seriesInfo.director.replaceAll("\\|", BusinessConfig.sSeparation));
                    line4_value.setText(seriesInfo.actors.replaceAll("\\|", BusinessConfig.sSeparation));
                    line5_value.setText(DetailUtils.StringToDate1(seriesInfo.premiere_time));
                }
            } else {
                final String val_country = templateConfig.elements.get("country");
                final String val_duration = templateConfig.elements.get("duration");

                // Row 1 shows the country when enabled, else the duration when that is enabled,
                // else the row is hidden.
                if ("1".equals(val_country)) {
                    String s = !TextUtils.isEmpty(templateConfig.showname.get("country")) ? templateConfig.showname.get("country") + " : " : getString(R.string.vod_dq2);
                    line1_title.setText(s);
                    line1_value.setText(seriesInfo.country);
                } else if ("1".equals(val_duration)) {
                    String s = !TextUtils.isEmpty(templateConfig.showname.get("duration")) ? templateConfig.showname.get("duration") + " : " : StringConfig.sVodDetailTotalTime;
                    line1_title.setText(s);
                    line1_value.setText(duratin);
                } else {
                    view.findViewById(com.melsadex.join.ui.ext.R.id.vod_line1).setVisibility(View.GONE);
                    ((ViewGroup.MarginLayoutParams) view.findViewById(com.melsadex.join.ui.ext.R.id.vod_line2).getLayoutParams()).topMargin = 0;

                }
                String s;
                String val = templateConfig.elements.get("seriesnum");
                if (TextUtils.equals("1", val)) {
                    s = !TextUtils.isEmpty(templateConfig.showname.get("seriesnum")) ? templateConfig.showname.get("seriesnum") + " : " : getString(R.string.vod_js2);
                    line2_title.setText(s);
                    line2_value.setText(updateTo);
                } else {
                    view.findViewById(com.melsadex.join.ui.ext.R.id.vod_line2).setVisibility(View.GONE);
                    ((ViewGroup.MarginLayoutParams) view.findViewById(com.melsadex.join.ui.ext.R.id.vod_line3).getLayoutParams()).topMargin = 0;
                }
                String val1 = templateConfig.elements.get("subtype");
                if (TextUtils.equals("1", val1)) {
                    s = !TextUtils.isEmpty(templateConfig.showname.get("subtype")) ? templateConfig.showname.get("subtype") + " : " : StringConfig.sVodDetailType;
                    line3_title.setText(s);
                    Log.i(TAG, " seriesInfo.label_name ：" + seriesInfo.label_name + " seriesInfo.sub_type :" + seriesInfo.subtype_name);
                    line3_value.setText(seriesInfo.subtype_name.replaceAll("\\|", BusinessConfig.sSeparation));
                } else {
                    view.findViewById(com.melsadex.join.ui.ext.R.id.vod_line3).setVisibility(View.GONE);
                    ((ViewGroup.MarginLayoutParams) view.findViewById(com.melsadex.join.ui.ext.R.id.vod_line4).getLayoutParams()).topMargin = 0;
                }
                val1 = templateConfig.elements.get("director");
                if (TextUtils.equals("1", val1)) {
                    s = !TextUtils.isEmpty(templateConfig.showname.get("director")) ? templateConfig.showname.get("director") + " : " : getString(R.string.vod_dy2);
                    line4_title.setText(s);
                    line4_value.setText(seriesInfo.director.replaceAll("\\|", BusinessConfig.sSeparation));
                } else {
                    view.findViewById(com.melsadex.join.ui.ext.R.id.vod_line4).setVisibility(View.GONE);
                    ((ViewGroup.MarginLayoutParams) view.findViewById(com.melsadex.join.ui.ext.R.id.vod_line5).getLayoutParams()).topMargin = 0;
                }
                val1 = templateConfig.elements.get("actors");
                if (TextUtils.equals("1", val1)) {
                    s = !TextUtils.isEmpty(templateConfig.showname.get("actors")) ? templateConfig.showname.get("actors") + " : " : getString(R.string.vod_zy2);
                    line5_title.setText(s);
                    line5_value.setText(seriesInfo.actors.replaceAll("\\|", BusinessConfig.sSeparation));
                } else {
                    view.findViewById(com.melsadex.join.ui.ext.R.id.vod_line5).setVisibility(View.GONE);
                    ((ViewGroup.MarginLayoutParams) view.findViewById(com.melsadex.join.ui.ext.R.id.vod_line5).getLayoutParams()).topMargin = 0;
                }


            }

            // The series description gets the provider prefix only when the provider line is
            // visible on the page; passing a null id makes wrapDesc return the plain text.
            desc.setText(wrapDesc(seriesInfo.series_desc, providerLine.getVisibility() == View.VISIBLE ? seriesInfo.providerid : null));
            vodName.setText(seriesInfo.series_name);

            // The poster URL is mapped to the configured large size, and the default poster sits
            // behind as background until the fetch replaces it.
            if (seriesInfo.series_poster_list != null) {
                PosterSizeConfig.maybeMapPosterHost(seriesInfo.series_poster_list);
                String url = seriesInfo.series_poster_list.getUrl(true, PosterSizeConfig.map(BusinessConfig.sDetailsLargePoster));
                BaseImageFetchTask task = mFetcher.getBaseTask(url);
                largePoster.setBackgroundDrawable(StaticResources.getPosterDefault());
                mFetcher.loadImage(task, largePoster);
            }

        } else if (seriesEventInfo != null) {

            // Series-event details take videoType directly from the first group's idx_type instead
            // of measuring index lengths.
            if (seriesEventInfo.series_event.size() > 0)
                videoType = seriesEventInfo.series_event.get(0).idx_type;

            if (!useNewStyle) {
                if (videoType == 1 || videoType == 0) {
                    line1_title.setText(StringConfig.sVodDetailArea);
                    line2_title.setText(StringConfig.sVodDetailType);
                    line3_title.setText(StringConfig.sVodDetailDirector);
                    line4_title.setText(StringConfig.sVodDetailStarring);
                    line5_title.setText(StringConfig.sVodDetailPremiere);
                    line1_value.setText(seriesEventInfo.country);
                    line2_value.setText((seriesEventInfo.tab.replaceAll("\\|", BusinessConfig.sSeparation)));
                    line3_value.setText(seriesEventInfo.director.replaceAll("\\|", BusinessConfig.sSeparation));
                    line4_value.setText(seriesEventInfo.actor.replaceAll("\\|", BusinessConfig.sSeparation));
                } else {
                    line1_title.setText("地　区 : ");
                    line2_title.setText("类　型 : ");
                    line3_title.setText(StringConfig.sVodDetailCompere);
                    line4_title.setText("嘉　宾 : ");
                    line5_title.setText("首　播 : ");
                    line1_value.setText(seriesEventInfo.country);
                    line2_value.setText(seriesEventInfo.tab.replaceAll("\\|", BusinessConfig.sSeparation));
                    line3_value.setText(seriesEventInfo.director.replaceAll("\\|", BusinessConfig.sSeparation));
                    line4_value.setText(seriesEventInfo.actor.replaceAll("\\|", BusinessConfig.sSeparation));
                }
                // The legacy layout for event series has no premiere value, so row 5 is always
                // hidden.
                view.findViewById(com.melsadex.join.ui.ext.R.id.vod_line5).setVisibility(View.GONE);
            } else {
                final String val_country = templateConfig.elements.get("country");
                final String val_duration = templateConfig.elements.get("duration");


                if ("1".equals(val_country)) {
                    String s = !TextUtils.isEmpty(templateConfig.showname.get("country")) ? templateConfig.showname.get("country") + " : " : getString(R.string.vod_dq2);
                    line1_title.setText(s);
                    line1_value.setText(seriesEventInfo.country);
                } else if ("1".equals(val_duration)) {
                    String s = !TextUtils.isEmpty(templateConfig.showname.get("duration")) ? templateConfig.showname.get("duration") + " : " : StringConfig.sVodDetailTotalTime;
                    line1_title.setText(s);
                    line1_value.setText(duratin);
                } else {
                    view.findViewById(com.melsadex.join.ui.ext.R.id.vod_line1).setVisibility(View.GONE);
                    ((ViewGroup.MarginLayoutParams) view.findViewById(com.melsadex.join.ui.ext.R.id.vod_line2).getLayoutParams()).topMargin = 0;

                }
                String s;
                String val = templateConfig.elements.get("seriesnum");

                if (TextUtils.equals("1", val)) {
                    s = !TextUtils.isEmpty(templateConfig.showname.get("seriesnum")) ? templateConfig.showname.get("seriesnum") + " : " : getString(R.string.vod_js2);
                    line2_title.setText(s);
                    line2_value.setText(updateTo);
                } else {
                    view.findViewById(com.melsadex.join.ui.ext.R.id.vod_line2).setVisibility(View.GONE);
                    ((ViewGroup.MarginLayoutParams) view.findViewById(com.melsadex.join.ui.ext.R.id.vod_line3).getLayoutParams()).topMargin = 0;
                }

                String val1 = templateConfig.elements.get("subtype");
                if (TextUtils.equals("1", val1)) {
                    s = !TextUtils.isEmpty(templateConfig.showname.get("subtype")) ? templateConfig.showname.get("subtype") + " : " : getString(R.string.vod_lx2);
                    line3_title.setText(s);
                    Log.i(TAG, "seriesEventInfo.tab ：" + seriesEventInfo.tab);
                    line3_value.setText(seriesEventInfo.tab.replaceAll("\\|", BusinessConfig.sSeparation));
                } else {
                    view.findViewById(com.melsadex.join.ui.ext.R.id.vod_line3).setVisibility(View.GONE);
                    ((ViewGroup.MarginLayoutParams) view.findViewById(com.melsadex.join.ui.ext.R.id.vod_line4).getLayoutParams()).topMargin = 0;
                }
                val1 = templateConfig.elements.get("director");
                if (TextUtils.equals("1", val1)) {
                    s = !TextUtils.isEmpty(templateConfig.showname.get("director")) ? templateConfig.showname.get("director") + " : " : getString(R.string.vod_dy2);
                    line4_title.setText(s);
                    line4_value.setText(seriesEventInfo.director.replaceAll("\\|", BusinessConfig.sSeparation));
                } else {
                    view.findViewById(com.melsadex.join.ui.ext.R.id.vod_line4).setVisibility(View.GONE);
                    ((ViewGroup.MarginLayoutParams) view.findViewById(com.melsadex.join.ui.ext.R.id.vod_line5).getLayoutParams()).topMargin = 0;
                }

                val1 = templateConfig.elements.get("actors");
                if (TextUtils.equals("1", val1)) {
                    s = !TextUtils.isEmpty(templateConfig.showname.get("actors")) ? templateConfig.showname.get("actors") + " : " : getString(R.string.vod_zy2);
                    line5_title.setText(s);
                    line5_value.setText(seriesEventInfo.actor.replaceAll("\\|", BusinessConfig.sSeparation));
                } else {
                    view.findViewById(com.melsadex.join.ui.ext.R.id.vod_line5).setVisibility(View.GONE);
                    ((ViewGroup.MarginLayoutParams) view.findViewById(com.melsadex.join.ui.ext.R.id.vod_line5).getLayoutParams()).topMargin = 0;
                }

            }
            desc.setText(wrapDesc(seriesEventInfo.series_desc, seriesEventInfo.providerid));
            vodName.setText(seriesEventInfo.series_name);
            PosterList series_poster_list = seriesEventInfo.series_event.get(0).series_poster_list;
            if (series_poster_list != null) {
                PosterSizeConfig.maybeMapPosterHost(series_poster_list);
                String url = series_poster_list.getUrl(true, PosterSizeConfig.map(BusinessConfig.sDetailsLargePoster));
                BaseImageFetchTask task = mFetcher.getBaseTask(url);
                largePoster.setBackgroundDrawable(StaticResources.getPosterDefault());
                mFetcher.loadImage(task, largePoster);
            }
        }
    }

    /**
     * Draws a poster in the video window when it does not play video. The operator hook with code
     * 38 may handle it and return non-null, in which case nothing else happens. Otherwise a
     * 640x338 poster, with the configured horizontal default, is loaded into play_layout from the
     * series or the first event group; a plain movie gets no poster here.
     */
    public void setBigPoster() {
        if (StbApp.sApp.mOpApp.commonOp(38, mFetcher, play_layout) != null) {
            Log.i(TAG, "setbigPoster is other way!");
            return;
        }

        PosterList poster_list;
        if (seriesInfo != null && seriesInfo.series_poster_list != null) {
            poster_list = seriesInfo.series_poster_list;
            mFetcher.loadImage(poster_list.getUrl(PosterSizeConfig.map("640x338"), PosterSizeConfig.map(BusinessConfig.sListPosterDefaultHorizontalImg)), play_layout);
        } else if (seriesEventInfo != null && seriesEventInfo.series_event.size() > 0 && seriesEventInfo.series_event.get(0).series_poster_list != null) {
            poster_list = seriesEventInfo.series_event.get(0).series_poster_list;
            mFetcher.loadImage(poster_list.getUrl(PosterSizeConfig.map("640x338"), PosterSizeConfig.map(BusinessConfig.sListPosterDefaultHorizontalImg)), play_layout);
        }
    }


    /**
     * Back and escape first scroll the pager back to the first line and only finish the activity
     * from there. Center, enter and menu are consumed here because clicks arrive through the
     * views' own listeners. The arrow keys are routed to changeFocus.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_ESCAPE: {
                if (contentPager.getCurrentItem() != 0) {
                    contentPager.setCurrentItem(0);
                } else {
                    getVodActivity().activityFinish();
                }
                return true;
            }
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_MENU:
                return true;
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                changeFocus(keyCode);
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Runs when the page becomes visible. It loads the details background if the root has none or
     * only a plain color, moves the video into the 520x295 dp window at 85,50 dp, shows or hides
     * the watch UI to match the details-video flag, hides UI 119 and any player ad, and notifies
     * the operator with the details scene id.
     */
    @Override
    public void onShow() {
        Log.i(TAG, "onShow");
        OrderedRelativeLayout rootView = getVodActivity().rootView;
        if (rootView.getBackground() == null || rootView.getBackground() instanceof ColorDrawable)
            getVodActivity().loadDetailsBg();
        getVodActivity().switchVideo(true, SysUtils.dp2px(85), SysUtils.dp2px(50), SysUtils.dp2px(520), SysUtils.dp2px(295));
        getVodActivity().onDetailsChange(true);

        if (showDetailVideoFlag) {
            getUIManager().showUI(UIManager.ID_UI_VOD_WATCH, null);
        } else {
            getUIManager().hideUI(UIManager.ID_UI_VOD_WATCH);
        }
        getUIManager().hideUI(119);
        if (IHomedADProvider.PlayerActivityADProxy.getProxy() != null) {
            IHomedADProvider.PlayerActivityADProxy.getProxy().hideAD();
        }

        StbApp.sApp.mOpApp.commonOp(14, BusinessConfig.sIOTSceneIdDetails);
    }

    /**
     * Refreshes the page from the activity's state. A String value is an error tip: it is shown,
     * cleared and nothing else is refreshed. Otherwise the fields are copied, the video window
     * mode is synced, and when the item id is unchanged only purchase and price are updated. When
     * it changed, rows are reset, the show*Info methods run, the template is applied, focus is set
     * and the pager is rebuilt.
     */
    @Override
    public void onRefresh() {
        if (getValue() instanceof String) {
            final String errorTips = (String) getValue();
            if (!TextUtils.isEmpty(errorTips)) {
                showVideoErrorTips(errorTips);
            }
            setValue(null);
            return;
        }
        if (getVodActivity().sFromFullToDerail) {
            AppICHelper.me.trackVodFullToSmallPlayAction(AppICHelper.me.currentAction, true);
        } else {
            AppICHelper.me.currentAction.isFullScreen = false;
        }
        Log.d(TAG, "onRefresh sFromFullToDerail=" + getVodActivity().sFromFullToDerail + ", isFullScreen=" + AppICHelper.me.currentAction.isFullScreen);
        toggleTryWatchOver(getVodActivity().trialWatchOver);
        if (BusinessConfig.sChildLockDurationUI == 1 &&
                AccountPlayTimeTracker.sMe.isPlayTimeReached()) {
            showChildLockMsg();
        } else if (childLockView != null) {
            ((ViewGroup) play_layout).removeView(childLockView);
            childLockView = null;
        }
        if (getVodActivity().hasVideoErrorTips) {
            showVideoErrorTips();
        } else {
            clearVideoErrorTips();
        }
        VideoPlayerActivity activity = getVodActivity();
        // Compared before videoId is reassigned further down; a null videoId (first show or after
        // onHide) always counts as a change.
        boolean videoChanged = videoId == null || !videoId.equals(getVodActivity().id);

        Log.d(TAG, "onRefresh videoChanged=" + videoChanged + ", videoId=" + videoId
                + " ,hasVideoErrorTips: " + getVodActivity().hasVideoErrorTips
                + ", showDetailVideoFlag=" + showDetailVideoFlag
                + ", mDetailsPlayVideo=" + activity.mDetailsPlayVideo);
        movieInfo = activity.vodInfo;
        eventInfo = activity.eventInfo;
        seriesInfo = activity.seriesInfo;
        seriesEventInfo = activity.mSeriesEvent;
        // The activity can switch between playing video and showing a poster; this brings the
        // hints, progress bar, focusability and background in line with it.
        if (showDetailVideoFlag != activity.mDetailsPlayVideo) {
            showDetailVideoFlag = activity.mDetailsPlayVideo;
            findViewById(R.id.play_qp).setVisibility(showDetailVideoFlag ? View.VISIBLE : View.GONE);
            mVedioProgress.setVisibility(showDetailVideoFlag ? View.VISIBLE : View.GONE);
            play_layout.setFocusable(showDetailVideoFlag);
            if (!showDetailVideoFlag) {
                getUIManager().hideUI(UIManager.ID_UI_VOD_WATCH);

                setBigPoster();
            } else {
                ImageWorker.releaseViewBackground(play_layout);

            }
        }

        btn_xj.setVisibility(View.GONE);
        btn_vr_play.setVisibility(View.GONE);

        // In end-poster mode a finished video turns the window into an unfocusable poster, and an
        // unfinished one restores video mode and clears any poster background.
        if (BusinessConfig.sVodDetailsEndPoster && showDetailVideoFlag) {
            if (getVodActivity().videoComplete) {
                findViewById(R.id.play_qp).setVisibility(View.GONE);
                mVedioProgress.setVisibility(View.GONE);
                play_layout.setFocusable(false);
                setBigPoster();
            } else {
                findViewById(R.id.play_qp).setVisibility(View.VISIBLE);
                mVedioProgress.setVisibility(View.VISIBLE);
                play_layout.setFocusable(true);
                play_layout.setBackgroundDrawable(null);
            }
        }
        provider_name = null;
        if (movieInfo != null) {
            currentIdx = movieInfo.video_idx;
            provider_name = movieInfo.provider_name;
        } else if (eventInfo != null) {
            currentIdx = eventInfo.event_idx;
        } else {
            currentIdx = activity.currentIdx;
        }

        if (!videoChanged) {
            // 只需要更新购买信息即可
            if (movieInfo != null) {
                updateBookDisplay(movieInfo.is_purchased == 0 ? false : true, movieInfo.free_trial_time, movieInfo);
                updatePriceDisplay();
            }
            return;
        }

        // The language is reset per item and resolved from the template by the activity's provider
        // id; toLangStr calls below depend on it.
        lang = null;
        Template.ExtendContent template = getVodActivity().templateConfig;
        if (template != null) {
            final String providerid = getVodActivity().getProviderId();
            Log.d(TAG, "onRefresh providerid = " + providerid);
            if (providerid != null) {
                lang = template.getLang(providerid);
            }
        }
        Log.d(TAG, "onRefresh lang = " + lang + ", available = " +
                (StringConfig.sLangMap != null ? StringConfig.sLangMap.keySet() : null));

        TextView vod_ok_fullscreen = (TextView) mContent.findViewById(R.id.vod_ok_fullscreen);
        vod_ok_fullscreen.setText(toLangStr(StringConfig.sOkFullScreen));

        year.setVisibility(View.VISIBLE);
        ratingBar.setVisibility(BusinessConfig.sDetailsEnableRatingBar ? View.VISIBLE : View.GONE);

        // Row defaults before refilling: region, type and actors visible; the price,
        // episode-count, director and language rows hidden; and the description's right margin set
        // to 85 dp.
        findViewById(R.id.vod_line2_0).setVisibility(View.GONE);
        findViewById(com.melsadex.join.ui.ext.R.id.vod_line2).setVisibility(View.VISIBLE);
        findViewById(R.id.vod_line2_2).setVisibility(View.GONE);
        findViewById(R.id.vod_line_director).setVisibility(View.GONE);
        findViewById(R.id.vod_line2_1).setVisibility(View.GONE);
        findViewById(com.melsadex.join.ui.ext.R.id.vod_line4).setVisibility(View.VISIBLE);
        findViewById(com.melsadex.join.ui.ext.R.id.vod_line3).setVisibility(View.VISIBLE);
        View line = findViewById(com.melsadex.join.ui.ext.R.id.vod_line5);
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) line.getLayoutParams();
        lp.rightMargin = SysUtils.dp2px(85);
        line.setLayoutParams(lp);

        View timesWrap = findViewById(com.melsadex.join.ui.ext.R.id.vod_detail_times_wrap);
        timesWrap.setVisibility(BusinessConfig.sDetailsEnablePlayTimes ? View.VISIBLE : View.INVISIBLE);

        // Series data goes first so that showMovieInfo, seeing seriesInfo, skips redrawing the
        // header and only adds the movie-specific parts.
        if (seriesInfo != null) {
            showSeriesInfo(seriesInfo);
        } else if (seriesEventInfo != null) {
            showSeriesEventInfo(seriesEventInfo);
        }
        if (movieInfo != null) {
            showMovieInfo(movieInfo);
            videoId = getVodActivity().id;
        } else if (eventInfo != null) {
            showBTVInfo(eventInfo);
            videoId = getVodActivity().id;
        }
        if (videoId != null) {
            updateFavoriteDisplay(getVodActivity().isFavorite());
        }
        // Template steps come after the show*Info calls because setupElements reads score and
        // setupShowNames reads videoType, and both override titles and visibilities those calls
        // set.
        if (template != null) {
            Log.d(TAG, "template = " + HomedDataManager.gson.toJson(template));
            setupButtons(template.getOrderedFuncIds(template.functions));
            setupElements(template.elements);
            setupShowNames(template.showname, template.elements);
        }

        btn_paly.requestFocus();
        // The book button may take focus instead of play, but only for unpurchased items when
        // configured.
        if (BusinessConfig.sVodDetailFirstFocusInBookBtn && !isBook) {
            btn_book.requestFocus();
        }

        // Dropping the adapter first makes setupContentAdapter create a fresh LineAdapter for the
        // new item rather than reusing the old pages.
        contentPager.setAdapter(null);
        if (movieInfo != null || eventInfo != null) {
            // Restarts progress polling cleanly: any pending poll is removed before a new one is
            // queued 500 ms later.
            mHandler.removeMessages(MSG_VIDEO_PROGRESS);
            mHandler.sendEmptyMessageDelayed(MSG_VIDEO_PROGRESS, 500);
            setupContentAdapter();
        }
    }

    /**
     * Shows the child-lock message over the video window. The theme button is looked up as
     * "childlock.portal.small_" plus the lock type, with the base key as fallback. The overlay
     * view is created once and reused, and its style and text are only applied when a button entry
     * is found.
     */
    private void showChildLockMsg() {
        int sw = AccountPlayTimeTracker.sMe.getLockType();
        String key = "childlock.portal.small";
        ThemeManager.ButtonItem bi = ThemeManager.getButton(key + "_" + sw, key);

        Log.d(TAG, "showChildLockMsg key = " + key + ", item = " + bi);
        if (childLockView == null) {
            childLockView = ThemeWidgetBuilder.buildButton(getActivity(), theme, theme.textDp28);
            childLockView.setFocusable(false);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            ((ViewGroup) play_layout).addView(childLockView, lp);
        }
        if (bi != null) {
            bi.focusable = false;
            ThemeWidgetBuilder.setButtonStyle(childLockView, theme, bi, 0f);
            ThemeWidgetBuilder.setButtonText(childLockView, bi);
        }
    }


    /**
     * Applies template display names to the header titles, appending " : " to custom names and
     * falling back to the built-in strings. It also computes duratin rounded up to whole minutes:
     * (3601 + 59) / 60 = 61, and for events (end + 59 - start) / 60. A "duration" row replaces the
     * region values with that text.
     */
    private void setupShowNames(Map<String, String> showname, Map<String, String> elements) {
        if (showname == null || elements == null)
            return;
        TextView line4_title = (TextView) findViewById(com.melsadex.join.ui.star.R.id.line4_title);
        TextView line2_title = (TextView) findViewById(com.melsadex.join.ui.star.R.id.line2_title);
        TextView line3_title = (TextView) findViewById(com.melsadex.join.ui.star.R.id.line3_title);
        TextView line2_2_title = (TextView) findViewById(R.id.line2_2_title);
        final String val_country = elements.get("country");
        final String val_duration = elements.get("duration");
        getVodActivity();

        if (movieInfo != null) {
            duratin = (movieInfo.duration + 59) / 60 + getString(R.string.vod_fz);
        } else if (eventInfo != null) {
            duratin = (eventInfo.end_time + 59 - eventInfo.start_time) / 60 + getString(R.string.vod_fz);
        }

        if (seriesInfo != null || seriesEventInfo != null) {
            if ("1".equals(val_country)) {
                String s = !TextUtils.isEmpty(showname.get("country")) ? showname.get("country") + " : " : StringConfig.sVodDetailArea;
                line2_title.setText(s);
            } else if ("1".equals(val_duration)) {
                String s = !TextUtils.isEmpty(showname.get("duration")) ? showname.get("duration") + " : " : StringConfig.sVodDetailTotalTime;
                line2_title.setText(s);
                line2_value.removeAllViews();
                addLabelView(line2_value, duratin, theme.textDp20);
            }
            line3_title.setText(!TextUtils.isEmpty(showname.get("subtype")) ? showname.get("subtype") + " : " : StringConfig.sVodDetailType);
            line4_title.setText(!TextUtils.isEmpty(showname.get("actors")) ? showname.get("actors") + " : " : StringConfig.sVodDetailStarring);

            if (videoType == 1 || videoType == 2 || videoType == 3) {
                String s = !TextUtils.isEmpty(showname.get("seriesnum")) ? showname.get("seriesnum") + " : " : StringConfig.sVodDetailCollects;
                line2_2_title.setText(s);
            }

        }
        // For movies, the header titles are only set here when no series is loaded; the director
        // title is always updated.
        if (movieInfo != null) {

            if (seriesInfo == null) {
                if ("1".equals(val_country)) {
                    String s = !TextUtils.isEmpty(showname.get("country")) ? showname.get("country") + " : " : StringConfig.sVodDetailArea;
                    line2_title.setText(s);
                } else if ("1".equals(val_duration)) {
                    String s = !TextUtils.isEmpty(showname.get("duration")) ? showname.get("duration") + " : " : StringConfig.sVodDetailTotalTime;
                    line2_title.setText(s);
                    line2_value.removeAllViews();
                    addLabelView(line2_value, duratin, theme.textDp20);
                }
                line3_title.setText(!TextUtils.isEmpty(showname.get("subtype")) ? showname.get("subtype") + " : " : StringConfig.sVodDetailType);
                line4_title.setText(!TextUtils.isEmpty(showname.get("actors")) ? showname.get("actors") + " : " : StringConfig.sVodDetailStarring);
                if (videoType == 1 || videoType == 2 || videoType == 3) {
                    String s = !TextUtils.isEmpty(showname.get("seriesnum")) ? showname.get("seriesnum") + " : " : StringConfig.sVodDetailCollects;
                    line2_2_title.setText(s);
                }
            }

            TextView director_title = (TextView) findViewById(R.id.line_title_director);
            director_title.setText(!TextUtils.isEmpty(showname.get("director")) ? showname.get("director") + " : " : StringConfig.sVodDetailDirector);
        } else if (eventInfo != null) {
            line4_title.setText(!TextUtils.isEmpty(showname.get("duration")) ? showname.get("duration") + " : " : StringConfig.sVodDetailTotalTime);
        }
    }

    /**
     * Applies template visibility flags. Each key that is present overrides the default, and "1"
     * means show. The score row needs "s" = "1" and a score above 0. count sums the visible price,
     * episode-count, type, actor and director rows, so with price, type and actors shown it is 3
     * and the description's right margin becomes 85 dp; with 2 or fewer it uses
     * "desc.right.margin" (default 185 dp).
     */
    private void setupElements(Map<String, String> elements) {
        if (elements == null)
            return;

        String val;
        val = elements.get("s");
        if (val != null) {
            ((View) vod_score.getParent()).setVisibility("1".equals(val) && score > 0 ? View.VISIBLE : View.INVISIBLE);
            ratingBar.setVisibility("1".equals(val) && score > 0 && BusinessConfig.sDetailsEnableRatingBar ? View.VISIBLE : View.GONE);
        }

        val = elements.get("provider");
        String providerId = null;
        if (movieInfo != null) {
            providerId = movieInfo.providerid;
        }
        // For events the description is always re-wrapped with the provider prefix here, since
        // showBTVInfo leaves it empty.
        if (eventInfo != null) {
            providerId = eventInfo.providerid;
            mDesc.setText(wrapDesc(eventInfo.desc, eventInfo.providerid));
        }
        if (val != null && providerId != null) {
            updateProviderLine(providerId, "1".equals(val));
            Log.d(TAG, "setupElements Provider providerId = " + providerId + ", val = " + val);
            // A template that hides the provider also removes the provider prefix from the
            // description, which is why rawDesc was kept.
            if (!"1".equals(val)) {
                mDesc.setText(rawDesc);
                adaptiveText(mDesc);
            }
        }
        int count = 0;
        val = elements.get("times");
        if (val != null) {
            final View timesWrap = findViewById(com.melsadex.join.ui.ext.R.id.vod_detail_times_wrap);
            timesWrap.setVisibility("1".equals(val) ? View.VISIBLE : View.INVISIBLE);
        }
        val = elements.get("y");
        if (val != null) {
            year.setVisibility("1".equals(val) ? View.VISIBLE : View.GONE);
        }

        // The region row stays visible if either the country or the duration element is "1".
        String valCountry = val = elements.get("country");
        String valDuration = val = elements.get("duration");
        if (valCountry != null || valDuration != null) {
            final View line = findViewById(com.melsadex.join.ui.ext.R.id.vod_line2);
            line.setVisibility(!"1".equals(valCountry) && !("1".equals(valDuration)) ? View.GONE : View.VISIBLE);
        }

        if ((val = elements.get("price")) != null) {
            showPriceLine = "1".equals(val);
            count += updatePriceDisplay();
        }

        if ((val = elements.get("seriesnum")) != null) {
            View line = findViewById(R.id.vod_line2_2);
            line.setVisibility("1".equals(val) ? View.VISIBLE : View.GONE);
            count += line.getVisibility() == View.VISIBLE ? 1 : 0;
        }
        if ((val = elements.get("subtype")) != null) {
            View line = findViewById(com.melsadex.join.ui.ext.R.id.vod_line3);
            line.setVisibility("1".equals(val) ? View.VISIBLE : View.GONE);
            count += line.getVisibility() == View.VISIBLE ? 1 : 0;
        }
        if ((val = elements.get("actors")) != null) {
            View line = findViewById(com.melsadex.join.ui.ext.R.id.vod_line4);
            line.setVisibility("1".equals(val) ? View.VISIBLE : View.GONE);
            count += line.getVisibility() == View.VISIBLE ? 1 : 0;
        }
        if ((val = elements.get("director")) != null) {
            View line = findViewById(R.id.vod_line_director);
            line.setVisibility("1".equals(val) ? View.VISIBLE : View.GONE);
            count += line.getVisibility() == View.VISIBLE ? 1 : 0;
        }
        if ((val = elements.get("desc")) != null) {
            View line = findViewById(com.melsadex.join.ui.ext.R.id.vod_line5);
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) line.getLayoutParams();
            int descRightMargin = BusinessConfig.getExtIntOption("desc.right.margin", 185);
            Log.d(TAG, "setupElements Desc rightMargin = " + lp.rightMargin + ", descRightMargin = " + descRightMargin);
            lp.rightMargin = SysUtils.dp2px(count > 2 ? 85 : descRightMargin);
            line.setLayoutParams(lp);
            line.setVisibility("1".equals(val) ? View.VISIBLE : View.GONE);
            Log.d(TAG, "setupElements Desc count = " + count + ", val = " + val + ", rightMargin = " + lp.rightMargin);
            if ("1".equals(val)) {
                adaptiveText(mDesc);
            }
        }

        // The language row is hidden unless the template asks for it and a series or movie
        // supplies the second language name.
        val = elements.get("languages");
        View line = findViewById(R.id.vod_line2_1);
        if ("1".equals(val)) {
            line.setVisibility(View.VISIBLE);
            TextView tv = (TextView) line.findViewById(R.id.line2_1_title);
            if (seriesInfo != null) {
                tv.setText(seriesInfo.second_lang_name);
            } else if (movieInfo != null) {
                tv.setText(movieInfo.second_lang_name);
            } else {
                line.setVisibility(View.GONE);
            }
        } else {
            line.setVisibility(View.GONE);
        }
    }

    /**
     * Shows and orders the action buttons from template codes: "s" play, "b" book, "f" favorite,
     * "l" rating; other codes are ignored. Listed buttons are placed in the given order and the
     * rest of the six are hidden. For example, ["b","s"] gives book then play. The book button's
     * visibility is left to updateBookDisplay so purchase state still controls it.
     */
    private void setupButtons(String[] functions) {
        Log.d(TAG, "setupButtons " + Arrays.toString(functions));
        if (functions == null) {
            return;
        }
        ReorderableLinearLayout line = (ReorderableLinearLayout) findViewById(R.id.btn_wrap);
        List<View> allBtns = new ArrayList<>(Arrays.asList(btn_paly, btn_book, btn_collect, btn_rate_wrap, btn_comment, btn_live));
        List<View> usedBtns = new ArrayList<>();
        for (String func : functions) {
            View view = null;
            if ("s".equals(func)) {
                view = btn_paly;
            } else if ("b".equals(func)) {
                view = btn_book;
            } else if ("f".equals(func)) {
                view = btn_collect;
            } else if ("l".equals(func)) {
                view = btn_rate_wrap;
            }
            if (view != null) {
                allBtns.remove(view);
                usedBtns.add(view);
                if (view != btn_book) // special process for btn_book
                    view.setVisibility(View.VISIBLE);
            }
        }
        for (View v : allBtns)
            v.setVisibility(View.GONE);
        Log.d(TAG, "setupButtons " + usedBtns);
        line.reorderViews(usedBtns.toArray(new View[0]));
    }

    /**
     * Shows or hides the trial-over picture over the video window. The operator hook with code 20
     * can take over by returning non-null. Otherwise the theme image "vod_bg_trial_over_1" is
     * used, or "_0" when the loaded movie does not allow a free trial, with a built-in background
     * as fallback.
     */
    private void toggleTryWatchOver(boolean show) {
        TextView tv = (TextView) findViewById(R.id.detail_video_ad_pic);
        Log.d(TAG, "toggleTryWatchOver trialWatchOver =" + show);
        if (show) {

            if (StbApp.sApp.mOpApp.commonOp(20, tv) != null)
                return;
            int freetrial = 1;
            if (movieInfo != null && !movieInfo.allowFreeTrial()) {
                freetrial = 0;
            }
            ThemeManager.ImageItem bi = theme.getImgFile("vod_bg_trial_over_" + freetrial);
            if (bi != null) {
                theme.loadImage(tv, bi, mFetcher);
            } else
                tv.setBackgroundResource(R.drawable.vod_bg_trial_over);

            tv.setVisibility(View.VISIBLE);
            tv.setTextColor(Color.WHITE);
            tv.setGravity(Gravity.CENTER);
            tv.setPadding(0, SysUtils.dp2px(80), 0, 0);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 28);
            tv.setText(StringConfig.sVodDetailTryWatchOverTip);
        } else {
            tv.setVisibility(View.GONE);
            tv.setText("");
        }

    }

    /**
     * Runs when the page goes away. Clearing videoId forces the next onRefresh to rebuild, and the
     * exposure report and progress polls are cancelled. Unless the activity is paused, the video
     * returns to full screen and, for unpurchased trial content, either the trial-over flow or UI
     * 119 opens. The popup is closed, the ad resumes unless the activity is finishing, and a
     * child-lock overlay is swapped for the locked UI.
     */
    @Override
    public void onHide() {
        Log.i(TAG, "onHide activity pause = " + getVodActivity().isPause);
        videoId = null;
        getVodActivity().mHandler.removeMessages(VideoPlayerActivity.MSG_PROGRAM_EXPOSURE_COLLECT);
        mHandler.removeCallbacksAndMessages(null);
        if (!getVodActivity().isPause) {
            getVodActivity().rootView.setBackgroundColor(Color.BLACK);
            getVodActivity().switchVideo(false, 0, 0, -1, -1);
            getUIManager().showUI(UIManager.ID_UI_VOD_WATCH, null);
            StbApp.sApp.mOpApp.commonOp(37, getVodActivity().vodInfo);

            Log.d(TAG, "onHide trialWatchOver =" + getVodActivity().trialWatchOver);
            // Order matters: a finished trial wins; otherwise an unpurchased movie with trial type
            // other than 2 opens UI 119 when it has trial time, and the trial-over flow when it
            // has neither trial time nor previews.
            if (getVodActivity().trialWatchOver) { // 试看结束
                getVodActivity().openVodTryWatchOverUiByStrategy();
            } else if (movieInfo != null && movieInfo.is_purchased == 0
                    && movieInfo.free_trial_type != 2) {
                if (movieInfo.free_trial_time > 0) {
                    getUIManager().showUI(119, null);

                } else if (movieInfo.preview_relation == null || movieInfo.preview_relation.size() <= 0) {
                    Log.d(TAG, "onHide show tryWatchOver for preview");
                    getVodActivity().openVodTryWatchOverUiByStrategy();
                }
            }
            getVodActivity().onDetailsChange(false);
        }
        if (mDescWindow != null && mDescWindow.isShowing()) {
            mDescWindow.dismiss();
        }

        if (!getVodActivity().isFinishing() && IHomedADProvider.PlayerActivityADProxy.getProxy() != null) {
            IHomedADProvider.PlayerActivityADProxy.getProxy().resumeAD();
        }

        if (null != childLockView) {
            ((ViewGroup) play_layout).removeView(childLockView);
            childLockView = null;
            getUIManager().showUI(UIManager.ID_UI_CHILD_LOCKED);
        }
    }

    /**
     * Shows the tip box with whatever text it already holds; onRefresh uses it when the activity
     * reports an error.
     */
    private void showVideoErrorTips() {
        detail_video_error_tips_ll.setVisibility(View.VISIBLE);
    }

    private void showVideoErrorTips(String msg) {
        detail_video_error_tips.setText(msg);
        detail_video_error_tips_ll.setVisibility(View.VISIBLE);
    }

    private void clearVideoErrorTips() {
        detail_video_error_tips.setText("");
        detail_video_error_tips_ll.setVisibility(View.GONE);
    }

    /**
     * Reuses the adapter when there is one, otherwise creates it. The exposure tracking is posted
     * so it runs after the pager has laid out and getCurrentView can return the selected line.
     */
    void setupContentAdapter() {
        LineAdapter adaptor = (LineAdapter) contentPager.getAdapter();
        List<MenuLineEntry> entries = generateMenuEntries();
        if (adaptor == null) {
            contentPager.setAdapter(new LineAdapter(entries));
        } else {
            adaptor.setItems(entries);
        }

        contentPager.post(() -> {
            Log.i(TAG, "setupContentAdapter currItem : " + contentPager.getCurrentItem());
            trackSelectedPagePrograms();
        });
    }

    /**
     * Builds the pager lines in order: template ads, then the episode line, then recommendation
     * lines in template order, or the default set when there is no template. The episode line type
     * starts as 1 for idxType 1 and 2 otherwise, is forced to 2 for configured content types, and
     * can be overridden by the template. A series needs a non-empty video list with more than one
     * entry or total to get an episode line.
     */
    private List<MenuLineEntry> generateMenuEntries() {
        List<MenuLineEntry> entries = new ArrayList<>();

        int idxType = getVodActivity().idxType;
        long content_type = getVodActivity().contentType;
        Log.d(TAG, "generateMenuEntries idxType = " + idxType + " ,content_type :" + content_type);
        int type = idxType == 1 ? 1 : 2;
        if (BusinessConfig.sVodDetailsShowPosterSeriesContentTypes != null) {
            Set<String> contentTypes = new HashSet<>(Arrays.asList(BusinessConfig.sVodDetailsShowPosterSeriesContentTypes.split(",")));
            if (contentTypes.contains(String.valueOf(content_type))) {
                type = 2;
            }
        }
        Template.ExtendContent template = getVodActivity().templateConfig;
        //加入广告
        if (template != null && template.ads != null) {
            String[] ads = template.ads.split("\\|");
            addAds(entries, ads);
        }

        type = MenuLineEntry.getSeriesType(getVodActivity().templateConfig, type);
        Log.d(TAG, "generateMenuEntries type = " + type);

        String label = toLangStr(StringConfig.sVODDetailCollectList);
        int order = BusinessConfig.getExtNumOption("series.ascending.order", 0).intValue();
        if (seriesInfo != null && seriesInfo.video_list != null && seriesInfo.video_list.size() > 0
                && (seriesInfo.series_total > 1 || seriesInfo.video_list.size() > 1)) {
            List<Program> data = DetailUtils.toProgramList(seriesInfo, getVodActivity().seriesId);
            // Ascending order applies only when the option is 1, the series is complete, and the
            // content type is not one of the three listed.
            if (order == 1 && seriesInfo.series_num == seriesInfo.series_total &&
                    content_type != 1102 && content_type != 1105 && content_type != 9910) { // 正序
                Collections.sort(data, new ComparatorProgram());
            }
            MenuLineEntry e = new MenuLineEntry(type, label, data);
            if (BusinessConfig.sSPIQiyiProviderIds != null &&
                    BusinessConfig.sSPIQiyiProviderIds.contains(seriesInfo.providerid)) {
                e.imgKey = "480x270";
            }
            entries.add(calcHeight(e));
        } else if (BusinessConfig.sDetailsSeriesEventInfo &&
                seriesEventInfo != null
                && seriesEventInfo.series_event.get(0).event_list.size() > 1) {
            List<Program> data = DetailUtils.changeEventLiteToProgram(seriesEventInfo);
            if (order == 1 && seriesEventInfo.series_num == seriesEventInfo.series_total &&
                    content_type != 1102 && content_type != 1105 && content_type != 9910) { // 正序
                Collections.sort(data, new ComparatorProgram());
            }
            entries.add(calcHeight(new MenuLineEntry(type, label, data)));
        }

        if (template != null && template.recommends != null) {
            String[] funcIds = template.getOrderedFuncIds(template.recommends);
            Log.d(TAG, "template recommends: " + Arrays.toString(funcIds));
            // Template codes: "rc" related, "ru" you-like, "str" stars, "rs" subjects, "p34" extra
            // series videos. With a template the method returns after this loop, so the default
            // lines below are never added.
            for (String id : funcIds) {
                if ("rc".equals(id)) {
                    addProgramList(entries, 0,
                            toLangStr(StringConfig.sHomedRecommendRelate),
                            BusinessConfig.sDetailsMaxRecommends);
                } else if ("ru".equals(id)) {
                    addProgramList(entries, 4,
                            toLangStr(StringConfig.sHomedYouLike),
                            -1);
                } else if ("str".equals(id)) {
                    addStars(entries);
                } else if ("rs".equals(id)) {
                    // Subjects that are not loaded yet are requested; onDataChange rebuilds the
                    // lines when they arrive.
                    if (!addProgramList(entries, 6,
                            toLangStr(StringConfig.sHomedSubjectList),
                            -1)) {
                        dataManager.request(6);
                    }
                } else if ("p34".equals(id)) {
                    if (getVodActivity().extSeriesVideoList != null) {
                        List<Program> data = DetailUtils.toProgramList(seriesInfo, getVodActivity().extSeriesVideoList, getVodActivity().seriesId);
                        entries.add(calcHeight(new MenuLineEntry(2,
                                toLangStr(StringConfig.sVODDetailTrailer), data)));
                    }
                }

            }
            return entries;
        }

        addProgramList(entries, 0,
                StringConfig.sHomedRecommendRelate,
                BusinessConfig.sDetailsMaxRecommends);

        if (BusinessConfig.sDetailsUserRecommend)
            addProgramList(entries, 4,
                    StringConfig.sHomedYouLike,
                    -1);
        if (BusinessConfig.sDetailsStarList)
            addStars(entries);

        return entries;
    }

    private void addStars(List<MenuLineEntry> entries) {
        if (BusinessConfig.sDisableStars)
            return;
        List<RespStarList.Star> data = dataManager.getStarList();
        if (data != null && data.size() > 0) {
            entries.add(calcHeight(new MenuLineEntry(3, StringConfig.sHomedStarList,
                    DetailUtils.starListToProgram(data))));
        }
    }

    /**
     * Adds an ad line whose items follow the template's id order, picking from the activity's ads
     * list by id. The line is added even when no id matches, and nothing is added when the
     * activity has no ads list.
     */
    private void addAds(List<MenuLineEntry> entries, String[] ads) {
        if (getVodActivity().ads_list == null || ads.length <= 0)
            return;
        List<Program> data = new ArrayList<>();
        for (String ad : ads) {
            for (Program e : getVodActivity().ads_list) {
                if (ad.equals(String.valueOf(e.id))) {
                    data.add(e);
                }
            }
        }
        entries.add(calcHeight(new MenuLineEntry(6, StringConfig.sVodDetailLineAd, data)));
    }

    /**
     * Adds a recommendation line and returns true whenever data existed, even if a subject line
     * was skipped, so the caller does not request it again. When max is positive and below size -
     * 1, the list is cut to the configured maximum. Subjects (type 6) need at least 3 items and
     * use line type 5; other recommendation types use line type 3. Related recommendations are
     * also reported to tracking.
     */
    private boolean addProgramList(List<MenuLineEntry> entries, int type, String label, int max) {
        List<Program> data = dataManager.getProgramList(type);
        if (data != null && data.size() > 0) {
            if (max > 0 && max < data.size() - 1)
                data = data.subList(0, BusinessConfig.sDetailsMaxRecommends);
            if (type == 6 && data.size() < 3) {
                Log.d(TAG, "Subject recommend ignored count = " + data.size());
                return true;
            }
            StaticResources.processSceneTags("S7", data);
            entries.add(calcHeight(new MenuLineEntry(type == 6 ? 5 : 3, label, data)));
            Log.d(TAG, "addProgramList type = " + type + ", label = " + label +
                    ", sEnableCollectDetailRecommend = " + BusinessConfig.sEnableCollectDetailRecommend);
            if (BusinessConfig.sEnableCollectDetailRecommend &&
                    (type == 0 ||
                            TextUtils.equals(label, StringConfig.sHomedRecommendRelate))) {
                trackRecommend(data);
            }
            return true;
        }
        return false;
    }

    /**
     * Sets each line's share of a pager page as height / 365. Episode lines use 125 for up to 10
     * items and the "dimen.vod.poster.ji" option (default 180) above that; type 2 uses 250, so 250
     * / 365 ≈ 0.68; type 4 uses 265 or 320; type 5 uses 312; ads use the configured height; type
     * 11 uses 250 or 310. Other types keep 320.
     */
    private MenuLineEntry calcHeight(MenuLineEntry entry) {
        int height = 320;
        entry.currentIdx = currentIdx;
        List<Program> list;
        switch (entry.type) {
            case 1:
                list = (List<Program>) entry.data;
                Log.d(TAG, "calcHeight data size=" + (list != null ? list.size() : 0));
                if (list == null || list.size() > 10) {
                    height = BusinessConfig.getExtNumOption("dimen.vod.poster.ji", 180).intValue();
                } else {
                    height = 125;
                }
                break;
            case 2:
                height = 250;
                break;
            case 4:
                list = (List<Program>) entry.data;
                if (list == null || list.size() > 9) {
                    height = 320;
                } else {
                    height = 265;
                }
                break;
            case 5:
                height = 312;
                break;
            case 6:
                height = BusinessConfig.sDetailsAdLineHeight;
                break;
            case 11:
                list = (List<Program>) entry.data;
                if (list == null || list.size() > 10) {
                    height = 310;
                } else {
                    height = 250;
                }
                break;
        }
        entry.heightFactor = height / 365f;
        return entry;
    }

    /**
     * Ignores data until an item is loaded. Focus moves out of the pager to the play button before
     * the rebuild so it is not left on a page that may be replaced.
     */
    @Override
    public void onDataChange(int type, List<Program> data) {
        Log.d(TAG, "onRecommendDataChange type = " + type + ", size=" + (data == null ? 0 : data.size()));
        if (movieInfo == null && eventInfo == null)
            return;
        if (contentPager.hasFocus()) {
            btn_paly.requestFocus();
        }
        setupContentAdapter();
    }

    /**
     * Type 1001 carries the favorite state as a Boolean and redraws the favorite button.
     */
    @Override
    public void onDataChange(int type, Object data) {
        switch (type) {
            case 1001:
                updateFavoriteDisplay((Boolean) data);
                break;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        if (position > 0 && !backToTopHintShowed) {
            if (!Messager.getInstance(getActivity()).isShowing()) {
                Messager.show(null, null, 4, 3 * 1000);
            }
            backToTopHintShowed = true;
        } else if (position == 0) {
            backToTopHintShowed = false;
        }

        Log.i(TAG, "onPageSelected position : " + position);
        trackSelectedPagePrograms();
    }

    boolean backToTopHintShowed = false;

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Cancels any pending exposure report (the activity's MSG_PROGRAM_EXPOSURE_COLLECT) and schedules a new one only for
     * the related and you-like lines. A page passed through within sPageBobCollectDuration is
     * therefore never reported.
     */
    private void trackSelectedPagePrograms() {
        View selectedPageView = contentPager.getCurrentView();
        if (selectedPageView != null && selectedPageView.getTag() instanceof MenuLineEntry) {
            MenuLineEntry menuLineEntry = (MenuLineEntry) selectedPageView.getTag();
            Log.i(TAG, "trackSelectedPagePrograms entry.name : " + menuLineEntry.name);
            // The pending report is removed on every selection, so only a line that stays selected
            // for the full delay gets reported.
            getVodActivity().mHandler.removeMessages(VideoPlayerActivity.MSG_PROGRAM_EXPOSURE_COLLECT);
            if (TextUtils.equals(menuLineEntry.name, StringConfig.sHomedRecommendRelate) ||
                    TextUtils.equals(menuLineEntry.name, StringConfig.sHomedYouLike)) {
                Log.i(TAG, "trackSelectedPagePrograms exposure : " + menuLineEntry.name);
                Message message = getVodActivity().mHandler.obtainMessage(VideoPlayerActivity.MSG_PROGRAM_EXPOSURE_COLLECT, menuLineEntry.data);
                getVodActivity().mHandler.sendMessageDelayed(message, BusinessConfig.sPageBobCollectDuration);
            }
        }
    }

    /**
     * Reports the recommendation list through the shared action object when the V2 collection
     * option is on. The fields are filled from the first program only when the list is non-empty;
     * for an empty list the action is sent with whatever values it already held.
     */
    private void trackRecommend(List<Program> data) {
        VideoPlayerActivity vpa = getVodActivity();
        Log.d(TAG, "trackRecommend vpa = " + vpa + ",data = " + data);
        if (vpa == null) {
            return;
        }
        if (BusinessConfig.sEnableCollectV2) {
            if (data != null && data.size() > 0) {
                Program p = data.get(0);
                vpa.mRecommendManager.action.method = "3";
                vpa.mRecommendManager.action.sceneId = "1";
                vpa.mRecommendManager.action.startIdx = "0";
                vpa.mRecommendManager.action.resultType = "" + p.type;
                vpa.mRecommendManager.action.result = "" + p.id;
                vpa.mRecommendManager.action.prgidx = "0";
                vpa.mRecommendManager.action.series_id = p.series_id + "";
                vpa.mRecommendManager.action.series_name = p.name;
                vpa.mRecommendManager.action.scene = "S7";
                vpa.mRecommendManager.action.resultScene = AppICHelper.me.getSceneByProgramType(p.type);
                vpa.mRecommendManager.action.programids = AppICHelper.me.getProgramids(data);
            }
            AppICHelper.me.currentAction.recommend = vpa.mRecommendManager.action.method;
            AppICHelper.me.trackRecommendAction(vpa.mRecommendManager.action);
        }
    }

    /**
     * Appends the issue or episode unit only when currentNum is all digits. For example, "12"
     * gives prefix + unit, while "1234-56-78" or an empty value gives the prefix alone; the result
     * is still a format string for the caller's String.format.
     */
    private String getFormatString(String prefix, String currentNum, boolean isQi) {
        Log.d(TAG, "getFormatString prefix = " + prefix + ",currentNum = " + currentNum + ",isQi = " + isQi);
        if (TextUtils.isEmpty(currentNum) || !TextUtils.isDigitsOnly(currentNum)) {
            return toLangStr(prefix);
        }
        return toLangStr(prefix + (isQi ? StringConfig.sPortalWatchStage : StringConfig.sPortalWatchSet));
    }


    /**
     * Pager adapter whose pages are BaseMenuLine views built from MenuLineEntry items. The page
     * type is the entry type, so views are only reused between lines of the same kind. The page
     * extent is the entry's heightFactor from calcHeight.
     */
    protected class LineAdapter extends ArrayPagerAdapter<MenuLineEntry> implements ViewPager2.FastRebind {

        public LineAdapter(List<MenuLineEntry> items) {
            setItems(items);
        }

        @Override
        public void bindData(View page, int position) {
            // The entry is stored as the view tag so trackSelectedPagePrograms can find which line
            // the selected page shows.
            BaseMenuLine v = (BaseMenuLine) page;
            MenuLineEntry item = getItem(position);
            item.bindPosition = position;
            v.setLineEntry(item);
            v.setTag(item);
        }

        @Override
        public int getCount() {
            return super.getCount();
        }

        @Override
        public MenuLineEntry getItem(int position) {
            return super.getItem(position);
        }

        @Override
        public int getPageType(int position) {
            MenuLineEntry nEntry = getItem(position);
            return nEntry.type;
        }

        @Override
        public View createView(ViewGroup container, int position) {
            // Every line view gets the fragment's shared fetcher; onViewDetached releases its
            // bitmaps when the pager lets go of it.
            BaseMenuLine v = MenuLineEntry.createLine(container, getItem(position));
            v.setImageFetcher(mFetcher);
            return v;
        }

        @Override
        protected void onViewDetached(View view) {
            if (view instanceof BaseMenuLine) {
                ((BaseMenuLine) view).releaseBitmaps();
            }
        }

        @Override
        public float getPageWidth(int position) {
            return getItem(position).heightFactor;
        }
    }

    /**
     * Message codes for mHandler: progress polling and end-of-play handling.
     */
    public static final int MSG_VIDEO_PROGRESS = 1;
    public static final int MSG_COLLECT_DOWN = 9;
    public static final int MSG_VIDEO_PLAY_END = 15;


    /**
     * Main-thread handler, since the no-argument Handler binds to the creating thread's looper.
     * Progress is position / duration * 100: 30000 of 120000 ms gives 25. Polling repeats every
     * 500 ms while a player exists, keeps going without updating while the duration is 0, and
     * stops with the bar at 0 when there is no player.
     */
    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            VideoPlayerListener player = getVodActivity().videoPlayerControl;
            switch (msg.what) {
                case MSG_VIDEO_PROGRESS:
                    if (player != null) {
                        if (player.getDuration() > 0) {
                            int p = (int) ((((float) player.getCurrentPosition()) / player.getDuration()) * 100);
                            mVedioProgress.setProgress(p);
                        }
                        mHandler.removeMessages(MSG_VIDEO_PROGRESS);
                        mHandler.sendEmptyMessageDelayed(MSG_VIDEO_PROGRESS, 500);
                    } else {
                        mVedioProgress.setProgress(0);
                    }
                    break;
                // At end of play the detail ad picture is shown, with the theme ad image when one
                // exists, or kept hidden when the option is off.
                case MSG_VIDEO_PLAY_END:
                    View iv = findViewById(R.id.detail_video_ad_pic);
                    if (BusinessConfig.sShowDetailAdAfterEndPlay) {
                        iv.setVisibility(View.VISIBLE);
                        if (theme.detailAdImage != null)
                            theme.loadImage(iv, theme.detailAdImage, mFetcher);
                    } else {
                        iv.setVisibility(View.GONE);
                    }
                    break;

            }
        }

    };

    /**
     * Orders episodes by series_idx as plain strings, so equal-length digit indexes sort
     * numerically, for example "03" before "12". The one special case puts "中" before "下", which a
     * code-point comparison would order the other way.
     */
    public static class ComparatorProgram implements Comparator<Program> {
        @Override
        public int compare(Program a, Program b) {
            if (TextUtils.isDigitsOnly(a.series_idx)) {
                return a.series_idx.compareTo(b.series_idx);
            } else if (TextUtils.equals("中", a.series_idx) && TextUtils.equals("下", b.series_idx)) {
                return -1;
            }
            return a.series_idx.compareTo(b.series_idx);
        }
    }

}
