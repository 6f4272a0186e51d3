/*
 * Detail page for the item the hosting VideoPlayerActivity is playing or about to play. Each
 * onRefresh copies the movie, event, series and authorization data from the activity, then fills
 * the title, metadata line, description, actor row and action buttons. It also fills a vertical
 * pager of content lines (episodes, recommendations, ads) through LineAdapter. Moving focus into
 * or out of the pager flips the top panel between a big and a small layout, and the inline video
 * window is resized through the activity's switchVideo. onShow and onHide bracket visibility: they
 * register and remove the focus listener, and on hide stop the progress polling and return the
 * video to full screen.
 */
package com.melsadex.join.homed.operator.jscn;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.VerticalViewPager2;
import android.support.v4.view.ViewPager2;
import android.text.Layout;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Scroller;
import android.widget.TextView;

import cn.melsadex.android.net.http.RequestParams;
import cn.melsadex.android.net.imgcache.BaseImageFetchTask;
import cn.melsadex.android.net.imgcache.ImageFetchListener;
import cn.melsadex.android.net.imgcache.ImageFetchTask;
import cn.melsadex.android.net.imgcache.ImageFetcher;
import cn.melsadex.android.net.imgcache.ImageWorker;
import cn.melsadex.android.otto.OttoUtils;
import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.util.IntentUtils;
import cn.melsadex.android.widget.ArrayPagerAdapter;
import cn.melsadex.android.widget.SelectorRelativeLayout;

import com.melsadex.join.homed.lib.data.BaseMedia;
import com.melsadex.join.homed.lib.data.BaseResponse;
import com.melsadex.join.homed.lib.data.HomedAPI;
import com.melsadex.join.homed.lib.data.Template;
import com.melsadex.join.homed.lib.data.ad.AdListResp;
import com.melsadex.join.homed.lib.data.ad.ListAd;
import com.melsadex.join.homed.lib.data.ad.widget.ImgAdView2;
import com.melsadex.join.homed.lib.data.edtv.OttoEdtvSceneEvent;
import com.melsadex.join.homed.lib.data.homed.Program;
import com.melsadex.join.homed.lib.data.media.Event;
import com.melsadex.join.homed.lib.data.media.RespAuthorityInfo;
import com.melsadex.join.homed.lib.data.media.RespSeriesEventList;
import com.melsadex.join.homed.lib.data.media.RespStarList;
import com.melsadex.join.homed.lib.data.media.SeriesInfo;
import com.melsadex.join.homed.lib.data.media.Video;
import com.melsadex.join.homed.lib.data.score.RespPraise;
import com.melsadex.join.homed.stb.AppICHelper;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.EntryRouter;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.PosterSizeConfig;
import com.melsadex.join.homed.stb.R;
import com.melsadex.join.homed.stb.StaticResources;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.StringConfig;
import com.melsadex.join.homed.stb.V3TrackHelper;
import com.melsadex.join.homed.stb.commonui.view.MarqueeText;
import com.melsadex.join.homed.stb.domain.SceneItem;
import com.melsadex.join.homed.stb.util.DetailUtils;
import com.melsadex.join.homed.stb.util.LocalIntentUtils;
import cn.melsadex.android.res.ResUtils;
import com.melsadex.join.homed.stb.util.ToastTools;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.homed.stbportal.ThemeSelectorHelper;
import com.melsadex.join.homed.stbportal.ThemeWidgetBuilder;
import com.melsadex.join.homed.stbportal.domain.FocusConfig;
import com.melsadex.join.homed.stbportal.ui.TopTitleWidget;
import com.melsadex.join.homed.stbportal.ui.widget.ItemHolder;
import com.melsadex.join.homed.stbportal.ui.widget.ProgramAdapter;
import com.melsadex.join.protocol.a7.ServiceHelper;
import com.melsadex.join.topway.homed.live.Messager;
import com.melsadex.join.topway.homed.live.manager.UIManager;
import com.melsadex.join.topway.homed.vod.BaseFragment;
import com.melsadex.join.topway.homed.vod.ICHelper;
import com.melsadex.join.topway.homed.vod.IHomedADProvider;
import com.melsadex.join.topway.homed.vod.OrderedRelativeLayout;
import com.melsadex.join.topway.homed.vod.RecommendManager;
import com.melsadex.join.topway.homed.vod.VideoPlayerActivity;
import com.melsadex.join.topway.homed.vod.ui.homed.BaseMenuLine;
import com.melsadex.join.topway.homed.vod.ui.homed.IVodDetails;
import com.melsadex.join.topway.homed.vod.ui.homed.MenuLineEntry;
import com.melsadex.join.topway.homed.vod.ui.homed.MenuLineImgAd;
import com.melsadex.join.topway.homed.vod.video.VideoPlayerListener;
import com.melsadex.join.topway.homed.widget.RoundedImgAdView;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The fragment itself is the listener for view clicks, recommendation data changes, pager page
 * changes and global focus changes; each registration points back to this instance.
 */
public class JscnVodDetailsLiteFragment extends BaseFragment implements View.OnClickListener,
        IVodDetails, RecommendManager.OnDataChangeListener, VerticalViewPager2.OnPageChangeListener,
        ViewTreeObserver.OnGlobalFocusChangeListener {
    /**
     * Message codes handled by mHandler; the progress message reschedules itself once a second
     * while a player listener exists.
     */
    public final static int MSG_VIDEO_PROGRESS = 0x01;
    public final static int MSG_COLLECT_DOWN = 0x09;
    /**
     * Sent when playback ends; the handler then shows or hides the picture stacked over the video
     * area, depending on business config.
     */
    public final static int MSG_VIDEO_PLAY_END = 0x0f;

    /**
     * Whether the inline video plays inside the details page. Seeded from BusinessConfig in
     * onCreateView and re-synced from the activity in onRefresh; when false a static poster is
     * drawn into play_layout instead.
     */
    boolean showDetailVideoFlag = true;

    /**
     * Local copies of the activity's current media data, overwritten at the start of every
     * onRefresh before any view is filled.
     */
    private Event eventInfo;
    public SeriesInfo seriesInfo;
    public RespSeriesEventList seriesEventInfo;
    private Video movieInfo;
    private RespAuthorityInfo authInfo;

    /**
     * Id of the item last rendered in full; onRefresh compares it with the activity's id to decide
     * between a full rebuild and a button-only refresh. onHide nulls it so the next refresh
     * rebuilds.
     */
    private String videoId;
    /**
     * Index of the current episode or event, copied into every MenuLineEntry by calcHeight so
     * lines can mark the playing item.
     */
    public String currentIdx;
    RecommendManager dataManager;

    View play_layout;
    /**
     * Set when play is clicked while small-to-full-screen collection is enabled; onHide reports
     * the start of play and then resets it.
     */
    boolean clickToPlay = false;
    /**
     * Cleared when a top-ad click launched an intent; onHide then leaves the video window alone
     * and skips the trial-watch tip.
     */
    boolean needShowTryWatchTip = true;
    protected LinearLayout person_line;
    protected ImageView order_status_img, line2_0_img;
    protected TextView line2_0_title, line3_title;
    /**
     * Provider name of the current movie, reset on every refresh; wrapDesc only prefixes the
     * description when it is non-empty.
     */
    private String provider_name;

    protected LinearLayout btn_line;

    /**
     * Handler created with the no-argument constructor, so it posts to the looper of the thread
     * that constructs the fragment. onHide removes all its messages, which stops the progress
     * loop.
     */
    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            VideoPlayerListener homedListener = getVodActivity().videoPlayerControl;
            switch (msg.what) {
            case MSG_VIDEO_PROGRESS:
                if (homedListener != null) {
                    // Both values must be non-zero, so a player that has not started yet never
                    // divides by a zero duration. Example: position 30000 of 120000 ms gives
                    // (30000 / 120000) * 100 = 25 percent.
                    if (homedListener.getCurrentPosition() != 0
                            && homedListener.getDuration() != 0) {
                        int progress = (int) (((float) homedListener.getCurrentPosition() / (float) homedListener
                                .getDuration()) * 100);
                        mVedioProgress.setProgress(progress);
                    }

                    // Removing pending copies before re-posting keeps a single polling chain even
                    // when onRefresh also starts one.
                    mHandler.removeMessages(MSG_VIDEO_PROGRESS);
                    mHandler.sendEmptyMessageDelayed(MSG_VIDEO_PROGRESS, 1000);
                }
                break;
            case MSG_VIDEO_PLAY_END:
                // The same view id is used as a TextView by toggleTryWatchOver for the trial-over
                // overlay.
                View detail_video_ad_pic = findViewById(R.id.detail_video_ad_pic);
                if (BusinessConfig.sShowDetailAdAfterEndPlay) {
                    detail_video_ad_pic.setVisibility(View.VISIBLE);
                    if (theme.detailAdImage != null) {
                        theme.loadImage(detail_video_ad_pic, theme.detailAdImage, mFetcher);
                    }
                } else {
                    detail_video_ad_pic.setVisibility(View.GONE);
                }
                break;
            }
        }
    };
    private TextView mDesc;

    private ProgressBar mVedioProgress;
    public SelectorRelativeLayout mContent;
    TopTitleWidget topTitleWidget;
    RoundedImgAdView imgAdView;
    private MarqueeText name;

    /**
     * Makes the back-to-top hint appear only once each time the pager leaves its first page; reset
     * when page 0 is selected again.
     */
    boolean backToTopHintShowed;
    /**
     * Current state of the top panel. It starts true, so the first switchTopPanel(true) from
     * onShow returns at once and only a real change resizes views.
     */
    protected boolean isBig = true;
    VerticalViewPager2 contentPager;
    public ImageFetcher mFetcher;
    /**
     * Ad slot id for the top image ad, read from an extended option; empty means the ad view is
     * not focusable and no ad URI is requested.
     */
    String adId;
    /**
     * Title and decorated description kept for the description popup built by setupPopup.
     */
    protected String data_name;
    protected String data_desc;
    View descWrapper;
    Dialog mDescWindow;
    /**
     * Set by setupButtons from an operator query and read by getFuncKey to pick the buy button's
     * theme variant.
     */
    boolean showLoginBtn;
    boolean showOrderBtn;
    View root;
    /**
     * Provider of the current item; the buy button looks up a purchase URL in the extended options
     * by this id.
     */
    String providerId = null;
    TextView ssError;
    private ImageView providerImage;
    private ThemeManager.Theme theme;
    /**
     * 0 for a single item, 1 for numbered episodes, 2 for date-indexed issues; set by
     * showSeriesInfo or showSeriesEventInfo and read by showInfo to choose the episode-count
     * label.
     */
    private int videoType = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        showDetailVideoFlag = BusinessConfig.sDetailsPlayVideo;
        root = inflater.inflate(R.layout.vod_frag_details_lite_jscn, container, false);

        theme = ThemeManager.mainTheme;

        initView();

        return root;
    }

    /**
     * Sends a page-view record, either through the V3 tracker built from the activity's id, type,
     * subject and source, or through the legacy helper with fixed page values. Integer.parseInt
     * throws NumberFormatException if a non-empty id or type is not numeric.
     */
    private void collectPageInfoData() {
        boolean collectV3 = BusinessConfig.sEnableCollectV3;
        if (collectV3) {
            Program program = new Program();

            if (!TextUtils.isEmpty(getVodActivity().id)) {
                program.id = Integer.parseInt(getVodActivity().id);
            }

            if (!TextUtils.isEmpty(getVodActivity().type)) {
                program.type = Integer.parseInt(getVodActivity().type);
            }

            program._subject_id_ = getVodActivity()._subject_id_;
            program.datafrom = getVodActivity()._datafrom;
            program.name = getVodActivity().name;

            V3TrackHelper.PageTrackInfo pageTrackInfo = V3TrackHelper.me.getPageTrackInfo("2", "0",
                    "0", "", "", "", program, "MS005", "SS200");

            V3TrackHelper.me.trackPage(pageTrackInfo);
        } else {
            AppICHelper.PageInfoAction pageInfoAction = new AppICHelper.PageInfoAction();

            pageInfoAction.onClickType = "2";
            pageInfoAction.ElementType = "13";
            pageInfoAction.PageURL = "com.melsadex.join.topway.homed.vod.ui.homed.VodDetailsLiteFragment";

            AppICHelper.me.trackPageInfo(2, 0, 0, "0", null, 0, 0, 0, null, null, null, null,
                    null, 0, pageInfoAction);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        useJoinFocusFinder = true;
        dataManager = getVodActivity().mRecommendManager;
        mFetcher = getVodActivity().mFetcher;
        dataManager.setOnDataChangeListener(this);
        dataManager.setType(-1);

        ThemeSelectorHelper.setupSelector(mContent.getViewGroupSelector(), theme, true);

        ThemeManager.TitleLine titleLine = ThemeManager.getTitleLine("details");
        if (titleLine != null) {
            // Operator hook given the title line before the title widget binds it.
            StbApp.sApp.mOpApp.commonOp(156, titleLine);

            topTitleWidget.bindData(theme, mFetcher, titleLine);
        }

        adId = BusinessConfig.getExtOption("adid_details_top");

        Log.d(TAG, "[onActivityCreated] " + imgAdView.isClickable() + " - " + imgAdView.isFocusable() + " - " + adId);
        // Only a configured top ad slot makes the ad view focusable and clickable. A click hides
        // the trial tip UI and any ad-play UI before launching the ad's URI, so they do not stay
        // over the launched screen.
        if (!TextUtils.isEmpty(adId)) {
            imgAdView.setFocusable(true);
            imgAdView.setClickable(true);
            imgAdView.adClickListener = new ImgAdView2.OnAdShowClickListener() {
                @Override
                public void onAdClick(ListAd adItem) {
                    String url = adItem.getUrl();
                    Log.d(TAG, "[onAdClick] url = " + url);
                    if (!TextUtils.isEmpty(url)) {
                        getUIManager().hideUI(119); // 首先隐藏
                        getUIManager().hideUI(UIManager.ID_UI_VOD_AD_PLAY); // 首先隐藏
                        if (BusinessConfig.sEnableCollectV3) {
                            V3TrackHelper.me.adOnClickListener.onAdClick(adItem);
                        } else {
                            AppICHelper.me.trackAd(adItem.adsoltid,
                                    3, adItem.adid,
                                    adItem.getAdUrl(), null, url);
                        }
                        boolean runIntentUri = IntentUtils.runIntentUri(getActivity(),
                                Uri.parse(url));

                        // A successful launch means the user left the page, so onHide should not
                        // shrink the video back or show the trial tip.
                        needShowTryWatchTip = !runIntentUri;
                        Log.d(TAG, "[onAdClick] hideUI needShowTryWatchTip = "
                                + needShowTryWatchTip + ";runIntentUri = " + runIntentUri);
                    }
                }
            };
        } else {
            imgAdView.setFocusable(false);
        }

        // Theme image drawn as the ad view's background, separate from whatever ad content is
        // later loaded into it.
        ThemeManager.ImageItem detailsAd = theme.getImgFile("Details_ad1");
        if (detailsAd != null) {
            BaseImageFetchTask task = mFetcher.getBaseTask(detailsAd.url);
            task.setTaskType(ImageFetchTask.TaskType.BACKGROUND);
            mFetcher.loadImage(task, imgAdView);
        }

    }

    @Override
    public void onDestroyView() {
        ImageWorker.releaseViewBackground(play_layout);
        if (contentPager != null) {
            contentPager.setAdapter(null);
        }

        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        dataManager.setOnDataChangeListener(null);
    }

    /**
     * Lookups are scoped to this fragment's root and return null before onCreateView has inflated
     * it.
     */
    public View findViewById(int resource) {
        if (root == null)
            return null;
        return root.findViewById(resource);
    }

    public View getCurrentFocus() {
        if (root == null)
            return null;
        return root.findFocus();
    }

    /**
     * Shared formatter used by getDisplayName; it formats in the device's default time zone.
     */
    static SimpleDateFormat FMT_YMD = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Finds every child view under the inflated root and configures the vertical content pager. It
     * runs from onCreateView, before the activity data exists, so views stay empty until
     * onRefresh.
     */
    public void initView() {
        mContent = (SelectorRelativeLayout) findViewById(R.id.program_detail_new_layout);

        contentPager = (VerticalViewPager2) findViewById(R.id.vpager);

        play_layout = mContent.findViewById(R.id.video_layout);

        topTitleWidget = (TopTitleWidget) mContent
                .findViewById(com.melsadex.join.ui.user.R.id.title_wrap);
        imgAdView = (RoundedImgAdView) mContent.findViewById(R.id.ad_img);
        imgAdView.setRadius(SysUtils.dp2px(theme.posterCornerRaiusDp));

        ssError = (TextView) mContent.findViewById(R.id.ss_error);
        ThemeWidgetBuilder.setDefaultTextStyle(theme, ssError, theme.textDp20);

        providerImage = (ImageView) mContent.findViewById(R.id.provider_image);

        mVedioProgress = (ProgressBar) mContent.findViewById(R.id.play_progressbar);
        ThemeWidgetBuilder.setVideoProgress(mVedioProgress, theme);

        mDesc = (TextView) mContent.findViewById(R.id.desc);
        mDesc.setFocusable(false);
        name = ((MarqueeText) mContent.findViewById(R.id.vod_name));

        line2_0_img = (ImageView) mContent.findViewById(R.id.line2_0_img);
        line2_0_title = (TextView) mContent.findViewById(R.id.line2_0_title);

        line3_title = (TextView) mContent.findViewById(com.melsadex.join.ui.star.R.id.line3_title);// 演员行，主题
        person_line = (LinearLayout) mContent.findViewById(com.melsadex.join.ui.ext.R.id.vod_line2);// 演员行，主题
        btn_line = (LinearLayout) mContent.findViewById(R.id.btn_wrap);// 按钮

        if (!showDetailVideoFlag) {
            mVedioProgress.setVisibility(View.INVISIBLE);
        }

        // Page changes ease in and out; with the 500 ms scroll duration and the 150 ms key repeat
        // limit this paces paging under held keys.
        contentPager.setScroller(new Scroller(contentPager.getContext(),
                new AccelerateDecelerateInterpolator()));
        // The pager stays unfocusable until setupContentAdapter has more than one line to show.
        contentPager.setFocusable(false);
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
        contentPager.setClipChildren(false);

        // Decides drawing order from each page's MenuLineEntry tag (set in bindData), so every
        // page child must carry one. Example with current item 2: pages 3 and 5 give 5 - 3 = 2, so
        // page 5 comes first and page 3 draws over it. Pages 0 and 3 give 0 - 3, so page 0 comes
        // first.
        contentPager.setPositionComparator(new Comparator<View>() {
            @Override
            public int compare(View o1, View o2) {
                MenuLineEntry e1 = (MenuLineEntry) o1.getTag();
                MenuLineEntry e2 = (MenuLineEntry) o2.getTag();

                int p1 = e1.bindPosition;
                int p2 = e2.bindPosition;

                int cp = contentPager.getCurrentItem();

                if (p1 >= cp && p2 >= cp) {
                    // 都在右侧，拉开更大的先画
                    return p2 - p1;
                }

                return p1 - p2;
            }

        });

        // The transformer body is empty, so pages keep their laid-out positions while scrolling.
        contentPager.setPageTransformer(false, new VerticalViewPager2.PageTransformer() {

            @Override
            public void transformPage(View page, float position) {
            }

        });

        // The star button theme item also colours the description text and the "more" label, and
        // supplies the description wrapper's focus frame and zoom.
        ThemeManager.ButtonItem item = ThemeManager.getButton("details_btn_star");

        descWrapper = findViewById(R.id.desc_wrapper);
        findViewById(R.id.btn_more);
        TextView btn_more_text = (TextView) findViewById(R.id.btn_more_text);

        btn_more_text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.textDp22);

        if (item != null) {
            // Focused text takes the theme colour; otherwise it is white at alpha 0x66, roughly 40
            // percent.
            mDesc.setTextColor(ResUtils.getColorList(Color.parseColor(item.text_color_focus),
                    Color.parseColor("#66FFFFFF")));
            btn_more_text
                    .setTextColor(ResUtils.getColorList(Color.parseColor(item.text_color_focus),
                            Color.parseColor("#66FFFFFF")));

            FocusConfig focusConfig = new FocusConfig(item.focus, false).noFocusFrame(TextUtils
                    .isEmpty(item.focus));
            focusConfig.zoom = item.focus_zoom;
            descWrapper.setTag(R.id.tag_focus_type, focusConfig);
        }

        // Focus drawable with the poster corner radius when focused, transparent otherwise.
        descWrapper.setBackgroundDrawable(ResUtils.getDrawableList(
                ThemeManager.mainTheme.getPrimaryFocusDrawable(SysUtils
                        .dp2px(theme.posterCornerRaiusDp)),
                getResources().getDrawable(
                        com.melsadex.join.ui.ext.R.drawable.transparent_background)));

        descWrapper.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                showPopup();
            }
        });
        // Kept unfocusable here; setupButtons makes it focusable only after focus has landed in
        // the button row.
        descWrapper.setFocusable(false);
    }

    public void adaptiveText(final TextView tv) {
        tv.postDelayed(new Runnable() {

            @Override
            public void run() {
                Layout layout = tv.getLayout();
                if (null == layout) {
                    Log.d(TAG, "adaptiveText not layout yet");
                    return;
                }
                int lineCount = mDesc.getLineCount();

                Log.i(TAG, "lineCount: " + lineCount + ", width=" + tv.getWidth() + ", layout width ="
                                + layout.getWidth());
                // Ellipsis count of the last line; combined with the line count it catches text
                // already truncated at exactly two lines.
                int ellipsisCount = layout.getEllipsisCount(lineCount - 1);
                Log.i(TAG, "ellipsisCount: " + ellipsisCount);

                if (lineCount > 2 || lineCount == 2 && ellipsisCount > 0) {

                    Log.i(TAG, "line 1 right = " + layout.getLineRight(0)
                            + ",2 right = " + layout.getLineRight(1));

                    String s = tv.getText().toString();
                    int end = layout.getLineEnd(1);
                    Log.i(TAG, "end :" + end + ";s = " + s);
                    if (end > 3) {
                        end -= Math.min(3, end);
                        tv.setText(s.substring(0, end) + "...");
                    }

                    if (layout.getLineRight(1) > layout.getWidth()) {
                        adaptiveText(tv);
                        return;
                    }

                    Log.i(TAG, "ellipsisCount mDesc :" + tv.getText());

                    showMore = true;
                }
            }
        }, 100);
    }

    boolean showMore;

    /**
     * Big layout: 584x328 dp video, buttons, top ad, actor row and description visible. Small
     * layout: 284x160 dp video, right pane filled with the theme item colour, and the single actor
     * text line shown instead. The activity moves the real video surface to x 54 dp, y 88 or 72 dp
     * with the same size, keeping it aligned with play_layout.
     */
    public void switchTopPanel(boolean isBig) {
        Log.d(TAG, "switchTopPanel this.isBig : " + this.isBig + ";isBig = " + isBig);
        if (this.isBig == isBig) {
            return;
        }

        int height = SysUtils.dp2px(isBig ? 328 : 160);
        int width = SysUtils.dp2px(isBig ? 584 : 284);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) play_layout
                .getLayoutParams();
        params.width = width;
        params.height = height;
        params.topMargin = SysUtils.dp2px(isBig ? 16 : 0);

        // The title's parent is the right-hand info pane; it follows the video's height and top
        // margin so both columns stay aligned.
        View right_wrap = (View) name.getParent();
        params = (RelativeLayout.LayoutParams) right_wrap.getLayoutParams();
        params.topMargin = SysUtils.dp2px(isBig ? 16 : 0);// 边框位置变化
        params.height = height;
        right_wrap.setBackgroundDrawable(isBig ? null : (Drawable) new ColorDrawable(
                theme.commonItemBgColor));
        right_wrap.setPadding(0, SysUtils.dp2px(isBig ? 0 : 20), 0, 0);

        // Alpha instead of visibility keeps the button row's space in the layout while hidden.
        btn_line.setAlpha(isBig ? 1f : 0f);
        imgAdView.setVisibility(isBig ? View.VISIBLE : View.GONE);
        person_line.setVisibility(isBig ? View.VISIBLE : View.GONE);
        mDesc.setVisibility(isBig ? View.VISIBLE : View.GONE);

        line3_title.setVisibility(isBig ? View.GONE : View.VISIBLE);

        VideoPlayerActivity videoActivity = getVodActivity();
        Log.d(TAG, "switchTopPanel : "+videoActivity);
        if (videoActivity != null) {
            videoActivity.switchVideo(true, SysUtils.dp2px(54), SysUtils.dp2px(isBig ? 88 : 72),
                    width, height);
        }

        // Stored last, so the early-return check compares against the state the views actually
        // show.
        this.isBig = isBig;
    }

    @Override
    public void onClick(View v) {
        Log.d(TAG, "onClick: " + v.getId());

        int id = v.getId();
        if (id == R.id.video_layout || id == R.id.btn_play) {
            clickPlay();
        }
    }

    @Override
    public void clickPlay() {
        VideoPlayerActivity ctx = getVodActivity();
        if (movieInfo != null && movieInfo.is_purchased == 0 && !movieInfo.allowFreeTrial()
                && movieInfo.preview_relation == null) {// 未购买
            int isOrder = StbApp.sApp.mOpApp.commonAuthentication(getVodActivity(), movieInfo);
            Log.d(TAG, "onClick: isOrder=" + isOrder);
            if (isOrder == -1) {// Error
                showVideoErrorTips(movieInfo.vidioExcit);

            } else if (isOrder == 2) {// no order
                EntryRouter.openPay(ctx, ctx.id, "2",
                        movieInfo.poster_list.getUrl(true, BusinessConfig.sListPosterDefaultImg),
                        movieInfo.video_name);
            }

            EntryRouter.openPay(ctx, ctx.id, "2",
                    movieInfo.poster_list.getUrl(true, BusinessConfig.sListPosterDefaultImg),
                    movieInfo.video_name);// 没权限跳转到支付详情页
        } else {// 已购买播放,或者免费的
            // Inline play needs no visible error tip, details video enabled, and either end-poster
            // mode off or the video not yet complete. In any other case playback restarts from the
            // activity.
            if (ssError.getVisibility() != View.VISIBLE && showDetailVideoFlag
                    && (!BusinessConfig.sVodDetailsEndPoster || !getVodActivity().videoComplete)) {
                if (movieInfo != null || eventInfo != null) {
                    // The movie is preferred; an event is passed as its BaseMedia base type. The
                    // enclosing check guarantees at least one is non-null for the name lookup
                    // below.
                    StbApp.sApp.mOpApp.commonOp(9, ctx,
                            movieInfo == null ? (BaseMedia) eventInfo : movieInfo);
                    OttoUtils.postOnUiThread(new OttoEdtvSceneEvent(
                            4, 1, videoId,
                            (movieInfo != null) ? movieInfo.video_name : eventInfo.event_name));

                }

                ctx.showFullScreenHint();
            } else {
                ctx.restartPlayback();
            }

            if (BusinessConfig.sEnableCollectVodFromSmallToFullScreen) {
                Log.d(TAG, "clickPlay: collect vod play action");
                clickToPlay = true;
            }

            getUIManager().hideFragment(this);
        }
    }

    @Override
    public void onVideoStateEvent(int state, String msg) {
        Log.d(TAG, "onVideoStateEvent state =" + state);
        if (state == 1 && isBig) {
            View btn = btn_line.findViewWithTag("b");
            if (btn != null) {
                Log.d(TAG, "try to focus on buy button");
                btn.requestFocus();
            }
        }

    }

    /**
     * Buy without a configured URL: -1 shows the movie's error text, and 2 first tries the
     * one-time pay dialog, opening the full pay page only if that dialog was not shown. Other
     * results do nothing. The -1 path reads movieInfo, so a movie must be loaded.
     */
    public void clickBuy() {
        int isOrder = StbApp.sApp.mOpApp.commonAuthentication(getVodActivity(), movieInfo);
        Log.d(TAG, "onClick: isOrder=" + isOrder);
        if (isOrder == -1) {// Error
            showVideoErrorTips(movieInfo.vidioExcit);

        } else if (isOrder == 2) {// no order
            if (getVodActivity().loadingHelper.tryShowOneTimePayDialog()) {
                return;
            }
            getVodActivity().openPay();
        }
    }

    /**
     * Sets videoType from the series before calling showInfo. A total of 1 or less is a single
     * item. idx_type 2 or 3, or a first-episode index of 8 or more characters, means date-indexed
     * (type 2). Example: series_total 30, idx_type 1, first index "12" gives type 1; first index
     * "20150115" gives type 2.
     */
    protected void showSeriesInfo(SeriesInfo result) {
        seriesInfo = result;
        boolean isQi = false;
        Log.d(TAG, "showSeriesInfo result.series_total: " + result.series_total);
        if (result.series_total <= 1) {
            videoType = 0;
        } else {
            if (result.idx_type == 2 || result.idx_type == 3 ||
                    (result.video_list != null && result.video_list.size() > 0 && result.video_list
                            .get(0).series_idx.length() >= 8)) {
                isQi = true;
            }

            if (isQi)
                videoType = 2;
            else
                videoType = 1;
        }

        String screen_time = "";
        if (movieInfo != null) {
            screen_time = movieInfo.screen_time;
        }

        // In year display mode 1, a premiere time longer than three characters replaces the
        // movie's screen time; showInfo later keeps only its first four characters.
        if (BusinessConfig.sDetailsYearDisplay == 1 && !TextUtils.isEmpty(result.premiere_time)
                && result.premiere_time.length() > 3) {
            screen_time = result.premiere_time;
        }

        showInfo(result.content_type,result.series_name, null, result.current_idx, result.country,
                result.subtype_name, screen_time, result.series_desc, currentIdx,
                result.providerid, result.series_total);

        // Without inline video the series poster fills the video area.
        if (!showDetailVideoFlag)
            setBigPoster();
    }

    /**
     * Event-series counterpart of showSeriesInfo, classifying by the first group's event list, so
     * series_event must hold at least one group. Date-indexed lists pass the first event's index
     * and the tab text; other lists pass the series total and the subtype.
     */
    protected void showSeriesEventInfo(RespSeriesEventList result) {
        seriesEventInfo = result;
        Log.d(TAG, "showSeriesEventInfo result.video_list.size(): " + result.series_event.size());
        boolean isQi = false;
        if (result.series_event.get(0).event_list.size() <= 1) {
            videoType = 0;
        } else {
            isQi = result.series_event.get(0).event_list.get(0).event_idx.length() >= 8;
            if (isQi)
                videoType = 2;
            else
                videoType = 1;
        }

        if (videoType == 2)
            showInfo(result.content_type, result.series_name, result.actor,
                    result.series_event.get(0).event_list.get(0).event_idx, result.country,
                    result.tab, "", result.series_desc, currentIdx, result.providerid,
                    result.series_total);
        else
            showInfo(result.content_type, result.series_name, result.actor, result.series_total + "",
                    result.country, result.subtype_name, "", result.series_desc,
                    result.series_event.get(0).event_list.get(0).event_idx, result.providerid,
                    result.series_total);

        if (!showDetailVideoFlag)
            setBigPoster();
    }

    /**
     * The metadata line comes from the movie only when no series data has drawn it. The actor row,
     * actor text line and buttons are rebuilt every time. movieInfo is stored before setupButtons
     * because button keys read its purchase and praise flags.
     */
    protected void showMovieInfo(Video result) {
        if (seriesInfo == null) {
            showInfo(result.content_type,result.video_name, null, result.series_idx, result.country,
                    result.label_name, result.screen_time, result.desc, currentIdx,
                    result.providerid, result.series_total);
        }

        movieInfo = result;

        addActorView(person_line, result.actors, result.actorid);
        
        // Pipe-separated names are joined with the enumeration comma: "A|B" becomes "主演： A、B".
        if(!TextUtils.isEmpty(result.actors))
            line3_title.setText("主演： "+result.actors.replaceAll("\\|", "、"));

        setupButtons();

        Log.d(TAG, "showMovieInfo  seriesInfo : " + seriesInfo);
    }

    /**
     * Maps a button code to its theme key "details_btn_<code>[_<state>]". Favorite and follow get
     * _2 when set and _1 when not. Buy gets _3 for order status 2, _1 when ordering is required,
     * _login when login is required, otherwise _2 if purchased and _1 if not. Like gets _2 when
     * already praised. Codes such as "s" stay bare, e.g. "details_btn_s".
     */
    private String getFuncKey(String key) {
        Log.d(TAG, "getFuncKey: key = " + key);
        if ("f".equals(key)) {
            key = key + "_" + (getVodActivity().isFavorite() ? 2 : 1);
        }

        if ("follow".equals(key)) {
            key = key + "_" + (getVodActivity().isFollow() ? 2 : 1);
        } else if ("b".equals(key)) {
            if (getVodActivity() != null && getVodActivity().getOrderStatus() == 2) {
                key = key + "_3";
            } else if (showOrderBtn){
                key = key + "_1";
            }else if(showLoginBtn){
            	key = key + "_login";
            } else {
                key = key + "_" + (movieInfo != null && movieInfo.is_purchased == 1 ? 2 : 1);
            }
        } else if ("l".equals(key)) { // 顶
            key = key + "_" + ((movieInfo != null && movieInfo.my_praise_record == 1) ? 2 : 1);
        }

        key = "details_btn_" + key;
        return key;
    }

    /**
     * Rebuilds the button row from the template's ordered function ids, or from play, buy,
     * favorite when there is no template. More-info is never a button, and follow is dropped once
     * the series has finished updating. Each button is tagged with its code, which updateButton,
     * onVideoStateEvent and the click handler all rely on.
     */
    private void setupButtons() {
        showOrderBtn=false;
        showLoginBtn=false;

        Template.ExtendContent templateConfig = getVodActivity().templateConfig;
        String[] btns = null;
        Log.d(TAG, "setupButtons: templateConfig = " + templateConfig);
        if (templateConfig != null) {
            btns = templateConfig.getOrderedFuncIds(templateConfig.functions);
        }
        Log.d(TAG, "setupButtons: templateConfig btns size = " + (btns != null ? btns.length : 0));

        if (btns == null) {
            btns = new String[] {
                    "s", "b", "f"
            };
        }

        Log.d(TAG, "setupButtons: default btns size = " + (btns != null ? btns.length : 0));

        btn_line.removeAllViews();
        int size = (btns != null ? btns.length : 0);
        for (int i = 0; i < size; ++i) {
            String key = btns[i];

            if ("moreInfo".equals(key) ||
                    ("follow".equals(key) && getVodActivity().isSeriesUpdateComplete())) {

                // 追剧完成时隐藏追剧内容
                Log.d(TAG, "filterFollow or MoreInfo");
                continue;
            }

            // Asked on every pass of the loop; -2 requires a login button and -3 an order button.
            // The flags are set before the buy check of the same pass, so the buy button's filter
            // and style see them.
            Object obj = StbApp.sApp.mOpApp.commonOp(166);
            if (obj != null) {
                if (((Integer) obj) == -2) {
                	showLoginBtn = true;
                }

                if (((Integer) obj) == -3) {
                    showOrderBtn = true;
                }
            }
            Log.d(TAG, "setupButtons: orderBtn = "+showOrderBtn);
            // With order status 1 the buy button is left out unless ordering is required.
            if ("b".equals(key) && getVodActivity() != null
                    && getVodActivity().getOrderStatus() == 1
                    && !showOrderBtn) {
                Log.d(TAG, "filterBuy");
                continue;
            }
            // Favorite is left out when the logged-in user name equals one fixed name.
            if ("f".equals(key) && getVodActivity() != null
                    && StbApp.currentLogin.user_name.equals("InternalUser13")) {
                Log.d(TAG, "filterFavorite");
                continue;
            }

            View btn = ThemeWidgetBuilder.buildButton(getActivity(), theme, theme.textDp22);

            setButtonStyle(key, btn);

            btn.setTag(key);
            btn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The code is read back from the tag rather than captured, so one listener
                    // instance serves any button.
                    String key = (String) v.getTag();
                    if ("f".equals(key)) {
                        Log.d(TAG, "onClick: isFavorite = " + getVodActivity().isFavorite());
                        setFavorite(!getVodActivity().isFavorite(), false, "1");
                    } else if ("follow".equals(key)) {
                        Log.d(TAG, "onClick: isFollow = " + getVodActivity().isFollow());
                        setFavorite(!getVodActivity().isFollow(), true, "4");
                    } else if ("s".equals(key)) {
                        clickPlay();
                    } else if ("b".equals(key)) {
                        // A URL configured for the provider opens in the hosted web view. With
                        // series data, URLs that mention "datafrom" or "original_id" get $Channel,
                        // $From and $O_ID replaced by the business code (or empty), the activity's
                        // source (or "0") and the original id (or "0"). Other URLs have the
                        // business code appended. Example: "...?from=$From&ch=$Channel" with no
                        // source and code "X" becomes "...?from=0&ch=X".
                        String url = BusinessConfig.getExtOption(providerId);
                        Log.i(TAG, "onClick providerId = " + providerId + ";url = " + url);
                        if (!TextUtils.isEmpty(url)) {
                            if (seriesInfo != null) {
                                if (url.contains("datafrom") || url.contains("original_id")) {
                                    
                                    url = url
                                            .replace(
                                                    "$Channel",
                                                    TextUtils
                                                            .isEmpty(seriesInfo.provider_business_code) ? ""
                                                            : seriesInfo.provider_business_code)
                                            .replace(
                                                    "$From",
                                                    TextUtils.isEmpty(getVodActivity()._datafrom) ? "0"
                                                            : getVodActivity()._datafrom)
                                            .replace(
                                                    "$O_ID",
                                                    !TextUtils.isEmpty(seriesInfo.original_id) ? seriesInfo.original_id
                                                            : "0");
                                } else {
                                    url += seriesInfo.provider_business_code;
                                }
                            }

                            Log.i(TAG, "onClick url = " + url);
                            Intent intent = EntryRouter.getHostedEntry("webview");
                            intent.putExtra("url", url);
                            startActivity(intent);
                        } else {

                            // Without a provider URL, a theme intent for the buy button's current
                            // variant takes precedence over the built-in buy flow.
                            String btn_key = getFuncKey(key);
                            ThemeManager.ButtonItem item = ThemeManager.getButton(btn_key);
                            if (item != null && !TextUtils.isEmpty(item.intent)) {
                                Log.i(TAG, "item.intent = " + item.intent);
                                LocalIntentUtils.runIntentUri(getActivity(), Uri.parse(item.intent),
                                        this);
                            } else {
                                clickBuy();
                            }
                        }
                    } else if ("l".equals(key)) {
                        like();
                    } else if ("moreInfo".equals(key)) {
                        showPopup();
                    }
                }
            });

            // Buttons are 44 dp tall with 10 dp between them.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, SysUtils.dp2px(44));
            lp.rightMargin = SysUtils.dp2px(10);

            btn_line.addView(btn, lp);
        }

        // Making the description wrapper unfocusable while requesting focus keeps focus in the
        // button row; afterwards it becomes reachable again by key navigation.
        descWrapper.setFocusable(false);
        btn_line.requestFocus(); // always focus on first item
        descWrapper.setFocusable(true);
    }

    /**
     * Applies the theme item for the button's current key to the button. For the "_3" buy variant
     * with a positive price, the item text is used as a format string and given the price divided
     * by 100 with two decimals (1990 becomes "19.90"). Without an item, or without price text for
     * that variant, the raw key is shown as the label.
     */
    private void setButtonStyle(String key, View btn) {
        String btn_key = getFuncKey(key);
        ThemeManager.ButtonItem item = ThemeManager.getButton(btn_key);
        ThemeWidgetBuilder.setButtonStyle(btn, theme, item, SysUtils.dp2px(22));
        Log.d(TAG, "setButtonStyle  btn_key : " + btn_key + (item == null ? " item is null" : " text = "+item.text) + (authInfo == null ? "authInfo is null" : " price = "+authInfo.price));
        String priceText = null;
        if(TextUtils.equals("details_btn_b_3", btn_key) && item != null && authInfo != null && authInfo.price > 0){
            DecimalFormat df = new DecimalFormat("0.00");
            priceText = String.format(item.text, ""+ df.format(authInfo.price / 100f));
        }
        TextView name = ((TextView) btn.findViewById(R.id.name));
        Log.d(TAG, "setButtonStyle  priceText : " + priceText);
        if(TextUtils.equals("details_btn_b_3", btn_key)){
            StringConfig.setHtmlText(name, TextUtils.isEmpty(priceText) ? btn_key : priceText);
        }
        else{
            StringConfig.setHtmlText(name, (item == null ? btn_key : item.text));
        }
    }

    /**
     * Event pages show only the event name with an empty description, then rebuild the buttons;
     * the metadata line is not touched here.
     */
    protected void showBTVInfo(Event eventInfo) {
        String screen_time = eventInfo.screen_time;
        String year = "0".equals(screen_time) ? "" : screen_time;// 当做海报里的screen_time，详情页显示年代。
        if (year.length() > 4) {
            year = year.substring(0, 4);
        }
        fitName(eventInfo.event_name);
        mDesc.setText("");

        setupButtons();
    }

    /**
     * The title always uses the theme's 36 dp size, whatever its length.
     */
    private void fitName(String name2) {
        int textSize = theme.textDp36;
        name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
        name.setText(name2);// 片名
    }

    /**
     * Fills the title, metadata line and description. The metadata joins the mapped content-type
     * label, country, year and episode count with " · ", skipping empty parts. Example: country
     * "A|B", screen time "2019-05-01", videoType 1, total 40 gives "<type> · A · B · 2019 ·
     * 共40<set label>". A missing country shows the no-data placeholder. The decorated description
     * is kept in data_desc for the popup.
     */
    public void showInfo(long contentType,String name, String actor, String current_idx, String country, String type,
            String screen_time, String desc, String currentNum, String providerid, int completeNum) {

       
        Log.i(TAG, "showInfo name = " + name + "  ;actor=" + actor + "  current_idx = "
                + current_idx);

        String ctry = replaceEmpty(country);// 国家
        String tp = replaceEmpty(type);// 类型
        String desc1 = replaceEmpty(desc);
        // "0" means an unknown date; longer values are cut to their four-digit year.
        String year = "0".equals(screen_time) ? "" : screen_time;// 当做海报里的screen_time，详情页显示年代。

        if (year.length() > 4) {
            year = year.substring(0, 4);
        }

        fitName(name);// 片名

        data_name = name;

        String currentStr = null;
        StringBuilder sb = new StringBuilder();
        String divide = " · ";

        Log.i(TAG, "showInfo videoType = " + videoType);
        // Dated series count issues and numbered series count episodes; single items show no
        // count.
        if (videoType != 0) {
            if (videoType == 2)
                currentStr = "共" + completeNum + StringConfig.sPortalWatchStage;
            else
                currentStr = "共" + completeNum + StringConfig.sPortalWatchSet;

            Log.i(TAG, "showInfo updateTo = " + currentStr);
        }

        // Content types are looked up by their decimal string; an unmapped type adds nothing.
        String contextString = BusinessConfig.sContentTypeMap.get(contentType+"");
        
        if(!TextUtils.isEmpty(contextString)){
            sb.append(contextString);
        }
        
        if (!TextUtils.isEmpty(ctry)) {
            if (sb.length() > 0) {
                sb.append(divide);
            }

            sb.append(ctry.replaceAll("\\|", divide));
        }

        if (!TextUtils.isEmpty(year)) {
            if (sb.length() > 0) {
                sb.append(divide);
            }

            sb.append(year);
        }

        if (!TextUtils.isEmpty(currentStr)) {
            if (sb.length() > 0) {
                sb.append(divide);
            }

            sb.append(currentStr);
        }

        line2_0_title.setText(sb.toString());
        mDesc.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.textDp22);
        mDesc.setText(data_desc = wrapDesc(desc1, providerid));// 描述
    }

    /**
     * Turns an episode index into display text. Null stays null. An index longer than 8 characters
     * is read as UTC seconds and formatted yyyy-MM-dd, or returned as is when not numeric. Exactly
     * 8 characters such as "20150115" becomes "2015-01-15". Shorter indexes are returned
     * unchanged.
     */
    public static String getDisplayName(String event_idx) {
        if (event_idx == null) {
            return null;
        }

        if (event_idx.length() > 8) {
            try {
                long utcSeconds = Long.parseLong(event_idx);
                return FMT_YMD.format(new Date(utcSeconds * 1000));
            } catch (Exception e) {
                e.printStackTrace();
                // case event_idx="20150115a" ...
                return event_idx;
            }
        } else if (event_idx.length() == 8) {
            return event_idx.substring(0, 4) + "-" + event_idx.substring(4, 6) + "-"
                    + event_idx.substring(6, 8);
        }

        return event_idx;
    }

    /**
     * Empty or null text becomes the configured no-data placeholder.
     */
    public String replaceEmpty(String str) {
        return TextUtils.isEmpty(str) ? StringConfig.sVodDetailNoData : str;
    }

    /**
     * Prefixes the description with the configured format string filled with the provider name. It
     * is skipped when the prefix, provider id or provider name is empty, or when the provider id
     * is in the disabled list.
     */
    public String wrapDesc(String desc, String providerid) {
        if (TextUtils.isEmpty(BusinessConfig.sVodDetailsDescProviderPrefix)
                || TextUtils.isEmpty(providerid) || TextUtils.isEmpty(provider_name)
                || (BusinessConfig.sVodDetailsDescProviderPrefixDisabledList != null && BusinessConfig.sVodDetailsDescProviderPrefixDisabledList
                        .contains(providerid))) {
            return desc;
        }

        return String.format(BusinessConfig.sVodDetailsDescProviderPrefix, provider_name) + desc;
    }

    /**
     * Clears and refills the actor row. No actors hides it; otherwise it is shown only in the big
     * layout. A non-focusable label comes first, then one button per actor while their running
     * width fits in 550 dp minus the width of a hidden "more" button. Ids pair with names by
     * position; an empty or "0" id makes that actor plain text, while any other id opens the star
     * page on click.
     */
    public void addActorView(LinearLayout nLine, String actors, String actorids) {
        Log.d(TAG, "addActorView actors=" + actors + ", ids=" + actorids);
        String[] arr = actors == null ? null : actors.split("\\|");
        String[] ids = actorids == null ? null : actorids.split("\\|");

        LinearLayout.LayoutParams lp;
        nLine.removeAllViews();

        if (TextUtils.isEmpty(actors)) {
            nLine.setVisibility(View.GONE);
            return;
        } else {
            if(isBig)
                nLine.setVisibility(View.VISIBLE);
        }

        lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                SysUtils.dp2px(30));

        int width, max;

        View moreBtn = ThemeWidgetBuilder.buildButton(getActivity(), theme, theme.textDp18);
        TextView moreText = (TextView) moreBtn.findViewById(R.id.name);
        moreText.setText("演员/简介");
        moreText.setVisibility(View.GONE);
        ThemeWidgetBuilder.setButtonStyle(moreBtn, theme,
                ThemeManager.getButton("details_btn_star"), SysUtils.dp2px(15));

        // Width of the hidden more button: its paddings plus the measured label. That width is
        // reserved from the 550 dp budget, e.g. 100 px reserved leaves dp2px(550) - 100 for
        // actors.
        width = (int) (moreBtn.getPaddingLeft() + moreBtn.getPaddingRight() + moreText.getPaint().measureText(
                moreText.getText().toString()));
        max = SysUtils.dp2px(550) - width;

        Log.d(TAG, "addActorView width=" + width+";max = "+max);

        int used = 0;

        LinearLayout.LayoutParams lpActor = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, SysUtils.dp2px(30));
        lpActor.setMargins(0, 0, StbApp.dp2px(10), 0);

        View btn = ThemeWidgetBuilder.buildButton(getActivity(), theme, theme.textDp18);
        TextView tv = (TextView) btn.findViewById(R.id.name);
        tv.setText("演员 : ");

        btn.setFocusable(false);
        nLine.addView(btn, lpActor);

        for (int i = 0; i < arr.length; i++) {
            btn = ThemeWidgetBuilder.buildButton(getActivity(), theme, theme.textDp18);
            tv = (TextView) btn.findViewById(R.id.name);
            tv.setText(arr[i]);

            ThemeWidgetBuilder.setButtonStyle(btn, theme,
                    ThemeManager.getButton("details_btn_star"), SysUtils.dp2px(15));
            if (ids != null && ids.length > 0 && i < ids.length) {
                String id = ids[i];
                btn.setTag(id);
                if (TextUtils.isEmpty(id) || "0".equals(id)) {
                    btn.setFocusable(false);
                    btn.setBackgroundDrawable(null);
                } else {
                    btn.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            HomedDataManager.openStar(v.getContext(), (String) v.getTag());
                        }
                    });
                }
            }

            // Every actor after the first also counts its 10 dp right margin. The label button is
            // not counted. The first actor that would exceed the budget stops the loop, so it and
            // all later names are dropped.
            used = (int) (used + (btn.getPaddingLeft() + btn.getPaddingRight() + tv.getPaint().measureText(
                    tv.getText().toString()) + (i > 0 ? StbApp.dp2px(10) : 0)));

            Log.d(TAG, "addActorView used=" + used + ";max = " + max);

            if (used > max)
                break;
            nLine.addView(btn, lpActor);
        }

        moreBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showPopup();
            }
        });
        // The more button is added hidden, so it takes no room in the row.
        moreBtn.setVisibility(View.GONE);
        nLine.addView(moreBtn, lp);
    }

    /**
     * Asks the activity to toggle favorite or follow. Only a successful response with ret 0 shows
     * the message and restyles the matching button, so its key suffix reflects the new state.
     */
    private void setFavorite(final boolean isFav, final boolean seriesFav, String sFav) {
    	getVodActivity().homedSetFavorite(isFav, seriesFav, sFav, new ServiceHelper.ResponseHandlerT<BaseResponse>() {

            @Override
            public void onResponse(boolean success, BaseResponse result) {
                if (success && result.ret == 0) {
                	getVodActivity().showFavMessage(isFav, seriesFav);
                    updateButton(seriesFav ? "follow" : "f");
                }
            }
        });
    }

    /**
     * Toggles praise. A current record of 1 on the movie, or on the event when there is no movie,
     * means cancel (-1); anything else, including no media, means praise (1). Cancel calls the
     * cancel URL without a "praise" parameter. On success the returned counts and the new record
     * are written into the media and the like button is restyled. Tracking is sent at once, before
     * any response.
     */
    private void like() {
        int state;
        if ((movieInfo == null ? (eventInfo == null ? -1 : eventInfo.my_praise_record) : movieInfo.my_praise_record) == 1) {
            state = -1;
        } else {
            state = 1;
        }

        ServiceHelper helper = ServiceHelper.getHelper();
        helper.setSerializerType(ServiceHelper.SerializerType.JSON);
        helper.setRootUrl(state == -1 ? HomedAPI.SCORE_CANCEL_PRAISE : HomedAPI.SCORE_PRAISE);

        final int stateValue = state;
        RequestParams params = new RequestParams();
        HomedDataManager.fillCommonParams(params);
        params.put("id", videoId);

        if (state != -1)
            params.put("praise", String.valueOf(state));

        helper.callServiceAsync(getActivity(), params, RespPraise.class,
                new ServiceHelper.ResponseHandlerT<RespPraise>() {

                    @Override
                    public void onResponse(boolean success, RespPraise result) {
                        if (success && result.ret == 0) {
                            if (stateValue == -1) {
                                showMessage(StringConfig.sCancelFavSuccess, null);
                            } else {
                                showMessage(StringConfig.sClickFavSuccess, null);
                            }

                            BaseMedia media = movieInfo != null ? movieInfo : eventInfo;
                            if (media != null) {
                                media.praise_num = result.praise_num;
                                media.degrade_num = result.degrade_num;
                                media.my_praise_record = stateValue;
                            }

                            updateButton("l");
                        }
                    }

                });

        if ("2".equals(getVodActivity().type)) {// 点播
            ICHelper.helper.trakVodPraise(true, state, movieInfo);
        } else {// BTV
            ICHelper.helper.trakVodPraise(false, state, eventInfo);
        }
    }

    /**
     * Buttons filtered out by setupButtons are not found, so the call does nothing for them.
     */
    public void updateButton(String code) {
        View btn = btn_line.findViewWithTag(code);
        if(btn != null)
            setButtonStyle(code, btn);
    }

    public void showMessage(String msg, String msg2) {
        ToastTools.showToastInfo(getActivity(), msg, msg2);
    }

    public boolean isSeriesFav() {
        return getVodActivity().isSeriesFav();
    }

    /**
     * An operator hook may draw the poster itself; a non-null result skips the defaults. Otherwise
     * the series poster, or else the first event group's poster, is loaded at the mapped 640x338
     * size with a horizontal default image. With neither, play_layout is left as it was.
     */
    public void setBigPoster() {
        if (StbApp.sApp.mOpApp.commonOp(38, mFetcher,
                play_layout) != null) {
            Log.i(TAG, "setbigPoster is other way!");
            return;
        } else if (seriesInfo != null && seriesInfo.series_poster_list != null) {
            mFetcher.loadImage(seriesInfo.series_poster_list.getUrl(PosterSizeConfig.map("640x338"),
                    PosterSizeConfig.map(BusinessConfig.sListPosterDefaultHorizontalImg)),
                    play_layout);
        } else if (seriesEventInfo != null && seriesEventInfo.series_event.size() > 0
                && seriesEventInfo.series_event.get(0).series_poster_list != null) {
            mFetcher.loadImage(seriesEventInfo.series_event.get(0).series_poster_list
                    .getUrl(PosterSizeConfig.map("640x338"),
                            PosterSizeConfig.map(BusinessConfig.sListPosterDefaultHorizontalImg)),
                    play_layout);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
        case KeyEvent.KEYCODE_ESCAPE:
            if (contentPager.getCurrentItem() != 0) {
                contentPager.setCurrentItem(0);
            } else if (!isBig){ // move from bottom to top
                switchTopPanel(true);
                btn_line.requestFocus();
            } else {
                getVodActivity().activityFinish();
            }
            return true;
        case KeyEvent.KEYCODE_DPAD_UP:
        case KeyEvent.KEYCODE_DPAD_DOWN:
        case KeyEvent.KEYCODE_DPAD_LEFT:
        case KeyEvent.KEYCODE_DPAD_RIGHT:
            changeFocus(keyCode);
            return true;
        case KeyEvent.KEYCODE_DPAD_CENTER:
        case KeyEvent.KEYCODE_ENTER:
        case KeyEvent.KEYCODE_MENU:
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onShow() {
        Log.i(TAG, "onShow");

        OrderedRelativeLayout rootView = getVodActivity().rootView;
        if (rootView.getBackground() == null || rootView.getBackground() instanceof ColorDrawable) {
            getVodActivity().loadDetailsBg();
        }

        getVodActivity().switchVideo(true, SysUtils.dp2px(54), SysUtils.dp2px(88),
                SysUtils.dp2px(584), SysUtils.dp2px(328));

        if (showDetailVideoFlag)
            getUIManager().showUI(UIManager.ID_UI_VOD_WATCH, null);
        else
            getUIManager().hideUI(UIManager.ID_UI_VOD_WATCH);

        if (!needShowTryWatchTip()) {
            Log.i(TAG, "onShow hideUI 119");
            getUIManager().hideUI(119);
        }

        if (IHomedADProvider.PlayerActivityADProxy.getProxy() != null) {
            IHomedADProvider.PlayerActivityADProxy.getProxy().hideAD();
        }

        StbApp.sApp.mOpApp.commonOp(14, BusinessConfig.sIOTSceneIdDetails);

        root.getViewTreeObserver().addOnGlobalFocusChangeListener(this);

        switchTopPanel(true);
        getVodActivity().onDetailsChange(true);
        collectPageInfoData();
    }

    @Override
    public void onRefresh() {
        Log.d(TAG, "onRefresh getVisibility=" + person_line.getVisibility()
                + ", getChildCount="
                + person_line.getChildCount());

        if (getValue() instanceof String) {
            String msg = (String) getValue();
            if (!TextUtils.isEmpty(msg)) {
                showVideoErrorTips(msg);
            }
            setValue(null);
            return;
        }

        toggleTryWatchOver(getVodActivity().trialWatchOver);

        if (getVodActivity().hasVideoErrorTips) {
            showVideoErrorTips();
        } else {
            clearVideoErrorTips();
        }

        VideoPlayerActivity activity = getVodActivity();
        String videoId = this.videoId;
        // True when nothing has been rendered yet or the activity switched items; despite its name
        // it means the video changed.
        boolean match = videoId == null || !videoId
                .equals(getVodActivity().id);

        Log.d(TAG, "onRefresh videoChanged=" + match + ", videoId=" + this.videoId
                + " ,hasVideoErrorTips: " + getVodActivity().hasVideoErrorTips);

        boolean videoChanged = match;

        this.movieInfo = activity.vodInfo;
        this.eventInfo = activity.eventInfo;
        this.seriesInfo = activity.seriesInfo;
        this.seriesEventInfo = activity.mSeriesEvent;
        authInfo = activity.authInfo;

        // detailsPlayVideo switched, only update video background
        if(showDetailVideoFlag != activity.mDetailsPlayVideo){
            showDetailVideoFlag = activity.mDetailsPlayVideo;
            mVedioProgress.setVisibility(showDetailVideoFlag ? View.VISIBLE : View.INVISIBLE);
            // Without inline video the watch UI is hidden and a poster fills the slot; re-enabling
            // it releases that poster bitmap so the video shows through.
            if(!showDetailVideoFlag){
                getUIManager().hideUI(UIManager.ID_UI_VOD_WATCH);
                setBigPoster();
            }else{
                // ensure remove bitmap
                ImageWorker.releaseViewBackground(play_layout);
            }
        }

        // In end-poster mode a completed video swaps the progress bar and the play button overlay
        // for the poster; otherwise both come back and the poster is cleared.
        if (BusinessConfig.sVodDetailsEndPoster && showDetailVideoFlag) {
            if (getVodActivity().videoComplete) {
                findViewById(R.id.play_qp).setVisibility(View.GONE);

                mVedioProgress.setVisibility(View.INVISIBLE);
                setBigPoster();
              
            } else {
                findViewById(R.id.play_qp).setVisibility(View.VISIBLE);

                mVedioProgress.setVisibility(View.VISIBLE);
                play_layout.setBackgroundDrawable(null);
            }
        }

        provider_name = null;
        // currentIdx comes from the movie, then the event, then the activity's own value.
        if (movieInfo != null) {
            currentIdx = movieInfo.video_idx;
            provider_name = movieInfo.provider_name;
        } else if (eventInfo != null) {
            currentIdx = eventInfo.event_idx;
        } else {
            currentIdx = activity.currentIdx;
        }

        // Order status 1 or 2 shows the matching badge and tags the view; handleProviderImage
        // loads the rights image only while this tag is null.
        if (activity != null && activity.getOrderStatus() == 1) {
            Drawable detail_order_status = theme.syncGetImgOrGradient("detail_order_status_1");
            line2_0_img.setImageDrawable(detail_order_status);
            line2_0_img.setVisibility(View.VISIBLE);
            line2_0_img.setTag("detail_order_status");
        } else if (activity != null && activity.getOrderStatus() == 2) {
            Drawable detail_order_status = theme.syncGetImgOrGradient("detail_order_status_2");
            line2_0_img.setImageDrawable(detail_order_status);
            line2_0_img.setVisibility(View.VISIBLE);
            line2_0_img.setTag("detail_order_status");
        }

        // Same item as last time: only the buttons are rebuilt, since purchase and favorite states
        // may have changed.
        if (!videoChanged) {
            // refresh buttons
            setupButtons();
            return;
        }

        String url = null;
        String vipUrl = null;
        person_line.removeAllViews();

        // Provider image keys include the screen height, e.g. a 1080-pixel-high display uses
        // "detail_3_source_1080p" and "detail_3_rights_1080p".
        DisplayMetrics dm = SysUtils.currentApplication().getResources().getDisplayMetrics();
        String key = "detail_3_source_" + dm.heightPixels + "p";
        String rightsKey = "detail_3_rights_" + dm.heightPixels + "p";
        if (seriesInfo != null) {
            providerId = seriesInfo.providerid;

            if (seriesInfo.provider_poster_list != null) {
                url = seriesInfo.provider_poster_list.getUrl(true, PosterSizeConfig.map(key));
                if (seriesInfo.provider_poster_list != null) {
                    vipUrl = seriesInfo.provider_poster_list.getUrl(true, PosterSizeConfig.map(rightsKey));
                }
            }

            showSeriesInfo(seriesInfo);
        } else if (seriesEventInfo != null) {
            providerId = seriesEventInfo.providerid;

            if (seriesEventInfo.provider_poster_list != null) {
                url = seriesEventInfo.provider_poster_list.getUrl(true, PosterSizeConfig.map(key));
                if (seriesEventInfo.provider_poster_list != null) {
                    vipUrl = seriesEventInfo.provider_poster_list.getUrl(true, PosterSizeConfig
                            .map(rightsKey));
                }
            }

            showSeriesEventInfo(seriesEventInfo);
        }

        // Movie or event data is applied after series data, so its provider id and images win when
        // both exist.
        if (movieInfo != null) {
            providerId = movieInfo.providerid;
            if (movieInfo.provider_poster_list != null) {
                url = movieInfo.provider_poster_list.getUrl(true, PosterSizeConfig.map(key));
                if (movieInfo.provider_poster_list != null) {
                    vipUrl = movieInfo.provider_poster_list.getUrl(true,
                            PosterSizeConfig.map(rightsKey));
                }
            }

            showMovieInfo(movieInfo);
            // videoId is stored only when a movie or event exists; otherwise it stays null and the
            // next refresh rebuilds again.
            this.videoId = getVodActivity().id;
        } else if (eventInfo != null) {
            providerId = eventInfo.providerid;
            if (eventInfo.provider_poster_list != null) {
                url = eventInfo.provider_poster_list.getUrl(true, PosterSizeConfig.map(key));
                if (eventInfo.provider_poster_list != null) {
                    vipUrl = eventInfo.provider_poster_list.getUrl(true, PosterSizeConfig.map(rightsKey));
                }
            }

            showBTVInfo(eventInfo);
            this.videoId = getVodActivity().id;
        }

        handleProviderImage(url, providerId, vipUrl);

        // Clearing the adapter makes setupContentAdapter create a fresh LineAdapter instead of
        // swapping items into an old one. The first progress poll comes after 500 ms.
        contentPager.setAdapter(null);
        if (movieInfo != null || eventInfo != null) {
            mHandler.removeMessages(MSG_VIDEO_PROGRESS);
            mHandler.sendEmptyMessageDelayed(MSG_VIDEO_PROGRESS, 500);

            setupContentAdapter();
        }

        Log.d(TAG, "onRefresh adId = " + adId);

        // Ad type 1 requests the top ad by URI only for a logged-in user with a configured slot,
        // passing the channel id for non-VOD events. Other ad types go through the operator's
        // custom ad hook.
        if (BusinessConfig.sImageAdType == 1) {
            imgAdView.adShowedListener = ICHelper.getInstance().getAdShowedListener();
            if (StbApp.isLogin() && !TextUtils.isEmpty(adId)) {
                Uri adUri = HomedDataManager.getAdUri2(adId,
                        (getVodActivity().isVod() || eventInfo == null) ? null : eventInfo.chnl_id
                                + "");
                imgAdView.setAdUri(adUri.toString());
            }
        } else {
            StbApp.sApp.mOpApp.applyCustomAd(imgAdView, adId, null);
        }
    }

    /**
     * A theme icon configured for the provider wins over the provider poster URL; with neither,
     * the provider image is hidden. The rights image is loaded only when no order badge occupies
     * line2_0_img, and it becomes visible only if the load completes with error 0.
     */
    private void handleProviderImage(String url, String providerId, String vipUrl) {
        ThemeManager.ImageItem imageItem = theme.getDetailsProviderIcon(providerId);
        Log.d(TAG, "handleProviderImage providerId = " + providerId + " ;imageItem = " + imageItem
                + ";url =" + url + ";vipUrl =" + vipUrl);
        if (imageItem != null && !TextUtils.isEmpty(imageItem.url)) {
            providerImage.setVisibility(View.VISIBLE);
            theme.loadImage(providerImage, imageItem, mFetcher);
        } else if (!TextUtils.isEmpty(url)) {
            providerImage.setVisibility(View.VISIBLE);

            BaseImageFetchTask task = mFetcher.getBaseTask(url);
            mFetcher.loadImage(task, providerImage);
        } else {
            providerImage.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(vipUrl)) {
            Object tag = line2_0_img.getTag();
            Log.d(TAG, "handleProviderImage tag = " + tag);
            if (tag == null) {
                BaseImageFetchTask task = mFetcher.getBaseTask(vipUrl);
                task.setListener(new ImageFetchListener() {

                    @Override
                    public void OnComplete(int error) {
                        Log.d(TAG, "OnComplete status = " + error + ";getVisibility = "
                                + line2_0_img.getVisibility());
                        line2_0_img.setVisibility(error == 0 ? View.VISIBLE : View.GONE);
                    }
                });
                mFetcher.loadImage(task, line2_0_img);
            }
        } else {
            line2_0_img.setVisibility(View.GONE);
        }
    }

    /**
     * When the trial is over, an operator hook may render the overlay; a null result applies the
     * default background, white centred 28 dp text and the configured trial-over tip. Otherwise
     * the overlay is hidden and emptied.
     */
    private void toggleTryWatchOver(boolean watchOver) {

        TextView tv = (TextView) findViewById(R.id.detail_video_ad_pic);
        Log.d(TAG, "toggleTryWatchOver trialWatchOver =" + watchOver);

        if (watchOver) {
            Object opResult = StbApp.sApp.mOpApp.commonOp(
                    20, tv, movieInfo, seriesInfo);

            if (opResult == null) {
                tv.setBackgroundResource(R.drawable.vod_bg_trial_over);
                tv.setVisibility(View.VISIBLE);
                tv.setTextColor(Color.WHITE);
                tv.setGravity(Gravity.CENTER);
                tv.setPadding(0, SysUtils.dp2px(80), 0, 0);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 28);
                tv.setText(StringConfig.sVodDetailTryWatchOverTip);
            }
        } else {
            tv.setVisibility(View.GONE);
            tv.setText("");
        }
    }

    @Override
    public void onHide() {
        Log.i(TAG, "onHide activity pause = " + getVodActivity().isPause);
        hidePopup();

        root.getViewTreeObserver().removeOnGlobalFocusChangeListener(this);
        videoId = null;
        mHandler.removeCallbacksAndMessages(null);

        if (!getVodActivity().isPause) {
            getVodActivity().rootView.setBackgroundColor(Color.BLACK);
            Log.d(TAG, "onHide needShowTryWatchTip = " + needShowTryWatchTip);
            if (needShowTryWatchTip) {
                getVodActivity().switchVideo(false, 0, 0, -1, -1);
            }

            getUIManager().showUI(UIManager.ID_UI_VOD_WATCH, null);

            StbApp.sApp.mOpApp.commonOp(37,
                    getVodActivity().vodInfo);

            Log.d(TAG, "onHide trialWatchOver =" + getVodActivity().trialWatchOver);
            if (!getVodActivity().trialWatchOver && movieInfo != null
                    && movieInfo.is_purchased == 0 && movieInfo.free_trial_type != 2) {
                Log.d(TAG, "onHide needShowTryWatchTip = " + needShowTryWatchTip
                        + ";free_trial_time = " + movieInfo.free_trial_time);
                if (movieInfo.free_trial_time > 0 && needShowTryWatchTip) {

                    AdListResp.AdItem adItem = null;
                    if (getVodActivity().videoPlayerControl != null) {
                        adItem = getVodActivity().videoPlayerControl.getPlayingAd();
                    }

                    Log.d(TAG, "onHide "
                            + (adItem == null ? "adItem is null" : "_playState = "
                                    + adItem._playState));

                    if (adItem == null || adItem._playState != 1) {
                        getUIManager().showUI(119, null);
                    }
                } else if (movieInfo.preview_relation == null
                        || movieInfo.preview_relation.size() <= 0) {
                    // Preview content without a trial time only logs here; no tip is shown.
                    Log.d(TAG, "onHide show tryWatchOver for preview");
                }
            }

            getVodActivity().onDetailsChange(false);
        }

        // Reported here, after the fragment is hidden, so the play record follows the switch to
        // full screen.
        if (clickToPlay) {
            getVodActivity().collectStartPlayData();
        }

        if (!getVodActivity().isFinishing() && IHomedADProvider.PlayerActivityADProxy.getProxy() != null) {
            IHomedADProvider.PlayerActivityADProxy.getProxy().resumeAD();
        }

        clickToPlay = false;
        Log.i(TAG, "onHide end pause = " + getVodActivity().isPause);
    }

    /**
     * Shows the error tip with whatever text it already holds.
     */
    private void showVideoErrorTips() {

        ssError.setVisibility(View.VISIBLE);
    }

    /**
     * The activity's scene module gets the first chance to present the error. Otherwise the themed
     * error style is applied (after setting focusable false on the theme item) and the text is set
     * as HTML.
     */
    private void showVideoErrorTips(String vidioExcit) {
        if (handleVideoErrorTips(vidioExcit)) {
            return;
        }

        ThemeManager.ButtonItem item = ThemeManager.getButton("details_lite_error");
        Log.d(TAG, "showVideoErrorTips msg=" + vidioExcit + ", buttonItem=" + item);

        if (item != null) {
            item.focusable = false;
            ThemeWidgetBuilder.setBgStyle(ssError, theme, item, 0);
            ThemeWidgetBuilder.setTextStyle(theme, item, ssError);
        }

        StringConfig.setHtmlText(ssError, vidioExcit);
        ssError.setVisibility(View.VISIBLE);
    }

    private void clearVideoErrorTips() {
        ssError.setText("");
        ssError.setVisibility(View.GONE);
    }

    /**
     * Builds the line list, appends a type-10 end line when the theme defines one, and leaves the
     * pager unfocusable with one line or fewer. An existing adapter receives the new items;
     * otherwise a new one is created.
     */
    void setupContentAdapter() {
        contentPager.setFocusable(true);

        LineAdapter adapter = (LineAdapter) contentPager.getAdapter();
        List<MenuLineEntry> list = generateMenuEntries();

        ThemeManager.ButtonItem item = ThemeManager.getButton("portal_end_line");
        Log.d(TAG, "setupContentAdapter item = " + item);
        if (item != null) {
            list.add(calcHeight(new MenuLineEntry(10, null, item)));
        }

        Log.d(TAG, " lineEntries.size = " + list.size());
        if (list.size() <= 1) {
            contentPager.setFocusable(false);
        }

        if (adapter == null) {
            contentPager.setAdapter(new LineAdapter(list));
        } else {
            adapter.setItems(list);
        }
    }

    /**
     * Line order: template ads, the episode or event list, bottom ad 1, then the template's
     * recommendation rows (or related plus optional "you like"), then bottom ad 2. The episode
     * line type starts as 1 for idx_type 1 and 2 otherwise. It becomes 2 when the content type is
     * in the configured comma list, and the template may override it. Example: list "3,5" with
     * content type 5 gives 2.
     */
    private List<MenuLineEntry> generateMenuEntries() {
        List<MenuLineEntry> lineEntries = new ArrayList<MenuLineEntry>();

        int idx_type = getVodActivity().idxType;
        long content_type = getVodActivity().contentType;

        Log.d(TAG, "generateMenuEntries idxType = " + idx_type + " ,content_type :"
                + content_type);
        int type = (idx_type == 1) ? 1 : 2;
        if (BusinessConfig.sVodDetailsShowPosterSeriesContentTypes != null) {
            List<String> contentTypeList = Arrays.asList(BusinessConfig.sVodDetailsShowPosterSeriesContentTypes
                    .split(","));
            Set<String> contentTypeSet = new HashSet<String>(contentTypeList);
            if (contentTypeSet.contains(String.valueOf(content_type))) {
                type = 2;
            }
        }
        
        Template.ExtendContent templateConfig=getVodActivity().templateConfig;
        
        if (templateConfig != null&&templateConfig.ads!=null) {
            String[] arr = templateConfig.ads.split("\\|");
            addAds(lineEntries,arr);
        }

        type = MenuLineEntry.getSeriesType(getVodActivity().templateConfig, type);
        Log.d(TAG, "generateMenuEntries type = " + type);

        String name = StringConfig.sVODDetailCollectList;
        // Episode lines need more than one episode, by the series total or by the loaded list
        // size.
        if (seriesInfo != null && seriesInfo.video_list != null && seriesInfo.video_list.size() > 0
                && (seriesInfo.series_total > 1 || seriesInfo.video_list.size() > 1)) {
            MenuLineEntry entry = new MenuLineEntry(type, name, DetailUtils.toProgramList(
                    seriesInfo,
                    getVodActivity().seriesId));

            // Listed providers use the 480x270 image size for episode posters.
            if (BusinessConfig.sSPIQiyiProviderIds != null
                    && BusinessConfig.sSPIQiyiProviderIds.contains(seriesInfo.providerid)) {
                entry.imgKey = "480x270";
            }

            lineEntries.add(calcHeight(entry));
        } else if (BusinessConfig.sDetailsSeriesEventInfo && seriesEventInfo != null
                && seriesEventInfo.series_event.get(0).event_list.size() > 1) {
            lineEntries.add(calcHeight(new MenuLineEntry(type, name, DetailUtils
                    .changeEventLiteToProgram(seriesEventInfo))));
        }

        String adId = BusinessConfig.getExtOption("adid_details_bottom1");
        if (!TextUtils.isEmpty(adId)) {
            lineEntries.add(calcHeight(new MenuLineEntry(7, null, adId)));
        }

        if (templateConfig != null && templateConfig.recommends != null) {
            String[] recommends = templateConfig
                    .getOrderedFuncIds(templateConfig.recommends);
            Log.d(TAG, "template recommends: " + Arrays.toString(recommends));
            for (String r : recommends) {
                if ("rc".equals(r)) {
                    addProgramList(lineEntries, 0,
                            StringConfig.sHomedRecommendRelate,
                            BusinessConfig.sDetailsMaxRecommends);
                } else if ("ru".equals(r)) {
                    addProgramList(lineEntries, 4,
                            StringConfig.sHomedYouLike, -1);
                } else if ("str".equals(r)) {
                    addStars(lineEntries);
                } else if ("rs".equals(r)) {
                    // Subject recommendations not loaded yet are requested; when they arrive,
                    // onDataChange rebuilds the adapter with them.
                    if (!addProgramList(lineEntries, 6,
                            StringConfig.sHomedSubjectList, -1)) {
                        dataManager.request(6);
                    }
                } else if ("p34".equals(r)) {
                    if (getVodActivity().extSeriesVideoList != null) {
                        lineEntries.add(calcHeight(new MenuLineEntry(
                                2, StringConfig.sVODDetailTrailer,
                                DetailUtils
                                        .toProgramList(seriesInfo,
                                                getVodActivity().extSeriesVideoList, getVodActivity().seriesId))));
                    }
                }
            }

            String adId1 = BusinessConfig.getExtOption("adid_details_bottom2");
            Log.d(TAG, "adid_details_bottom2 = " + adId1);
            if (!TextUtils.isEmpty(adId1)) {
                lineEntries.add(calcHeight(new MenuLineEntry(7, null, adId1)));
            }

            return lineEntries;
        }

        // Without template recommendations, related items always come first and "you like" only
        // when enabled in config.
        addProgramList(lineEntries, 0, StringConfig.sHomedRecommendRelate,
                BusinessConfig.sDetailsMaxRecommends);

        if (BusinessConfig.sDetailsUserRecommend) {
            addProgramList(lineEntries, 4, StringConfig.sHomedYouLike, -1);
        }

        String adId1 = BusinessConfig.getExtOption("adid_details_bottom2");
        Log.d(TAG, "adid_details_bottom2 = " + adId1);
        if (!TextUtils.isEmpty(adId1)) {
            lineEntries.add(calcHeight(new MenuLineEntry(7, null, adId1)));
        }

        return lineEntries;
    }

    /**
     * Adds a type-3 star line unless stars are disabled in config or the list is empty.
     */
    private void addStars(List<MenuLineEntry> lineEntries) {
        if (BusinessConfig.sDisableStars) { // disable stars
            return;
        }

        List<RespStarList.Star> starList = dataManager.getStarList();
        if (starList != null && starList.size() > 0) {
            lineEntries
                    .add(calcHeight(new MenuLineEntry(3, StringConfig.sHomedStarList, DetailUtils
                            .starListToProgram(starList))));
        }
    }

    /**
     * Collects the activity's ad programs whose id matches each configured id, in configured
     * order. A line is added even when nothing matched, unless the activity has no ad list or the
     * id array is empty.
     */
    private void addAds(List<MenuLineEntry> lineEntries, String[] ads) {
        if(getVodActivity().ads_list==null||ads.length<=0){
            return;
        }
        List<Program> adList=new ArrayList<Program>();
        for(String ad:ads){
            for(Program adInfo:getVodActivity().ads_list){
                if(ad.equals(String.valueOf(adInfo.id))){
                    adList.add(adInfo);
                }
            }
        }
        lineEntries.add(calcHeight(new MenuLineEntry(6, StringConfig.sVodDetailLineAd, adList)));
    }

    /**
     * Returns false only when the manager has no data of that type. A cut applies only when max is
     * positive and below size - 1, and its length is BusinessConfig.sDetailsMaxRecommends. Subject
     * lists under three items are dropped but still return true, so no new request is made.
     * Subjects become type-5 lines, everything else type 3.
     */
    private boolean addProgramList(List<MenuLineEntry> lineEntries, int type, String label, int max) {
        List<Program> programList = dataManager.getProgramList(type);

        if (programList == null || programList.size() <= 0)
            return false;

        if (max > 0 && max < programList.size() - 1) {
            // limit max count
            programList = programList.subList(0, BusinessConfig.sDetailsMaxRecommends);
        }

        if (type == 6 && programList.size() < 3) {
            Log.d(TAG, "Subject recommend ignored count = " + programList.size());
            return true;
        }

        StaticResources.processSceneTags("S7", programList);

        int entryType = type == 6 ? 5 : 3;
        Log.d(TAG, "label = " + label + ";entryType = " + entryType);
        // "You like" is split into rows of six, with only the first row labelled. 14 items give
        // rows 0-6 and 6-12, with the rest dropped. 9 items give 6 and 3. Six or fewer stay in one
        // row.
        if (TextUtils.equals(label, StringConfig.sHomedYouLike)) {
            int count = programList.size();
            if (count >= 12) {
                lineEntries.add(calcHeight(new MenuLineEntry(entryType, label, programList
                        .subList(0, 6))));
                lineEntries.add(calcHeight(new MenuLineEntry(entryType, "", programList
                        .subList(6, 12))));
            } else if (count > 6 && count < 12) {
                lineEntries.add(calcHeight(new MenuLineEntry(entryType, label, programList
                        .subList(0, 6))));
                lineEntries.add(calcHeight(new MenuLineEntry(entryType, "", programList
                        .subList(6, programList.size()))));
            } else {
                lineEntries.add(calcHeight(new MenuLineEntry(entryType, label, programList)));
            }
        } else {
            lineEntries.add(calcHeight(new MenuLineEntry(entryType, label, programList)));
        }

        return true;
    }

    /**
     * Sets each entry's height as a share of a 480-unit screen; the adapter returns that share as
     * the page width of the vertical pager, so it becomes the line's height. Example: type 2 gives
     * 250 / 480, about 0.52. Type 1 reads a configurable height defaulting to 180. Unnamed type-3
     * rows are shorter at 267. Types 4 and 11 depend on item count. Unlisted types keep 320.
     */
    private MenuLineEntry calcHeight(MenuLineEntry menuLineEntry) {
        menuLineEntry.currentIdx = currentIdx;
        menuLineEntry.padding = 54;

        int height = 320;
        switch (menuLineEntry.type) {
        case 1: {
            List<Program> data = (List<Program>) menuLineEntry.data;

            Log.d(TAG,
                    "calcHeight data size=" + (data == null ? 0 : data.size()));
            height = BusinessConfig.getExtNumOption("dimen.vod.poster.ji", 180).intValue();
        }
            break;
        case 2:
            height = 250;
            break;
        case 3:
            if (TextUtils.isEmpty(menuLineEntry.name)) {
                height = 267;
            }
            break;
        case 4: {
            List<Program> data = (List<Program>) menuLineEntry.data;
            height = (data != null && data.size() <= 9) ? 265 : 320;
        }
            break;
        case 5:
            height = 312;
            break;
        case 7:
            height = 114;
            break;
        case 10:
            height = 100;
            break;
        case 11: {
            List<Program> data = (List<Program>) menuLineEntry.data;
            height = (data != null && data.size() <= 10) ? 250 : 310;
        }
            break;
        }

        menuLineEntry.heightFactor = height / 480f;

        return menuLineEntry;
    }

    @Override
    public void onDataChange(int type, List<Program> data) {
        Log.d(TAG, "onRecommendDataChange type = " + type + ", size="
                + (data == null ? 0 : data.size()));
        if (movieInfo != null || eventInfo != null) {
            setupContentAdapter();
        }
    }

    @Override
    public void onDataChange(int type, Object data) {
        switch (type) {
        case 1001:
            updateButton("f");
            break;
        }
    }

    /**
     * Pager adapter whose pages are BaseMenuLine views created per entry type. bindData stores the
     * position and the entry as the view's tag, which the drawing comparator, onPageSelected and
     * the focus handler read. Image-ad lines get a theme background: "Details_ad2" for the first
     * bottom ad slot, "Details_ad3" for any other. Detached lines release their bitmaps.
     */
    protected class LineAdapter extends ArrayPagerAdapter<MenuLineEntry> implements ViewPager2.FastRebind {

        public LineAdapter(List<MenuLineEntry> list) {
            setItems(list);
        }

        @Override
        public void bindData(View view, int position) {
            BaseMenuLine v = (BaseMenuLine) view;
            MenuLineEntry item = getItem(position);
            item.bindPosition = position;

            v.setLineEntry(item);
            v.setTag(item);

            if (v instanceof MenuLineImgAd) {
                String adId =(String)item.data;
                String adIdTwo = BusinessConfig.getExtOption("adid_details_bottom1");
                Log.d(TAG, "bindData adId = "+adId+";tag = "+adIdTwo);
                ThemeManager.ImageItem detailsAd = theme.getImgFile(TextUtils.equals(adId, adIdTwo) ? "Details_ad2" : "Details_ad3");
                if (detailsAd != null) {
                    BaseImageFetchTask task = mFetcher.getBaseTask(detailsAd.url);
                    task.setTaskType(ImageFetchTask.TaskType.BACKGROUND);
                    mFetcher.loadImage(task, ((MenuLineImgAd) v).imgAdView);
                }
            }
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
            MenuLineEntry item = getItem(position);
            return item.type;
        }

        @Override
        public View createView(ViewGroup container, int position) {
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

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int pos) {
        if (pos > 0 && !backToTopHintShowed) {
            if (!Messager.getInstance(getActivity()).isShowing()) {
                Messager.show(null, null, 4, 3000);
            }

            backToTopHintShowed = true;
        } else if (pos == 0) {
            backToTopHintShowed = false;
        }

        contentPager.updateDrawingOrder();

        View view = contentPager.getCurrentView();

        if (view != null && view.getTag() instanceof MenuLineEntry) {
            MenuLineEntry entry = (MenuLineEntry) view.getTag();
            setTrackInfo(entry);
        }
    }

    @Override
    public void onGlobalFocusChanged(final View oldFocus, View newFocus) {
        contentPager.post(new Runnable() {
            @Override
            public void run() {
                boolean focusOnMenu = contentPager.hasFocus();
                boolean isBig = true;
                if (focusOnMenu) {
                    View view = contentPager.getCurrentView();
                    if (null != view && view.getTag() instanceof MenuLineEntry) {
                        MenuLineEntry entry = (MenuLineEntry) view.getTag();
                        Log.d(TAG, "onGlobalFocusChanged entry.type = " + entry.type + ";entry.name = " + entry.name);
                        isBig = entry.type == 1 || // 针对分集
                                ((entry.type == 2 ||
                                        entry.type == 11) &&
                                        !TextUtils.equals(StringConfig.sVODDetailTrailer,
                                                entry.name));
                    }
                }

                Log.d(TAG, "onGlobalFocusChanged isBig = " + isBig);
                switchTopPanel(isBig);
            }
        });
    }

    /**
     * Each call inflates and shows a new full-screen translucent dialog; hidePopup dismisses and
     * forgets it.
     */
    public void showPopup() {
        View view = getActivity().getLayoutInflater().inflate(R.layout.vod_frag_detials_lite_pop,
                null);
        setupPopup(view);

        mDescWindow = new Dialog(getActivity(),
                android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        mDescWindow.setContentView(view);
        mDescWindow.show();
    }

    public void hidePopup() {
        if (mDescWindow != null && mDescWindow.isShowing()) {
            mDescWindow.dismiss();
        }
        mDescWindow = null;
    }

    /**
     * Fills the description popup with the stored title and description, with a scrollable body
     * whose scroll thumb changes on focus. When stars exist they fill the pager as round avatars,
     * and choosing one closes the popup before the default click handling. With no stars the pager
     * is hidden and the label moves down 30 dp.
     */
    private void setupPopup(View root) {

        Log.i(TAG, "setupPopup");

        View right = root.findViewById(R.id.right_wrap);
        View shadow = root.findViewById(R.id.shadow);
        TextView title = (TextView) root.findViewById(tvkit.item.R.id.title);
        TextView label = (TextView) root.findViewById(R.id.label);
        final TextView desc = (TextView) root.findViewById(R.id.desc);
        ViewPager2 pager = (ViewPager2) root.findViewById(R.id.pager);

        ThemeSelectorHelper.setupSelector(pager.getViewGroupSelector(), theme, true);
        pager.setPageMargin(SysUtils.dp2px(20));
        desc.setMovementMethod(ScrollingMovementMethod.getInstance());

        right.setBackgroundDrawable(StaticResources.buildRoundRect(new int[] {
                0xDD000000, 0xFF000000
        }, 0));
        shadow.setBackgroundDrawable(StaticResources.buildRoundRect(new int[] {
                0, 0xDD000000
        }, 0));

        title.setTextColor(theme.primaryTextColor);
        label.setTextColor(theme.primaryTextColor);
        desc.setTextColor(theme.primaryTextColor);

        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.textDp36);
        label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.textDp26);
        desc.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.textDp18);

        label.setText("简介");
        title.setText(data_name);
        desc.setText(data_desc);

        desc.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View viewText, boolean hasFocus) {
                Log.i(TAG, "onFocusChange hasFocus: " + hasFocus);
                SysUtils.setVerticalThumbDrawable(desc, hasFocus ? theme
                        .syncGetImgOrGradient("focus_vertical_thumb_drawable")
                        : theme.syncGetImgOrGradient("normal_vertical_thumb_drawable"));
            }
        });

        List<RespStarList.Star> starList = dataManager.getStarList();
        Log.i(TAG, "setupPopup " + (starList == null ? "starList is null" : "size = " + starList.size()));

        if (starList != null) {
            List<Program> programs = DetailUtils.starListToProgram(starList);
            Log.i(TAG, "setupPopup " + (programs != null ? "size = " + programs.size() : "starList is null"));
            if (programs != null && programs.size() > 0) {
                ProgramAdapter.SimpleAdapterHost host = new ProgramAdapter.SimpleAdapterHost() {

                    @Override
                    public int getItemLayoutId() {
                        return R.layout.portal_item_program0;
                    }

                    @Override
                    public String getImgKey(int position) {
                        return "240x240";
                    }

                    @Override
                    public float getPageWidth(int position) {
                        // Each avatar takes 120 / 600 = 0.2 of the pager width, so five fit at
                        // once.
                        return 120f / 600f; // rate of width / height
                    }

                    @Override
                    public void onItemInit(ItemHolder holder) {
                        super.onItemInit(holder);

                        holder.homedProgramView.setNameFocusMode(0);
                        holder.forceImageFocus = true;
                        holder.homedProgramView.mNameOutsideFocusRect = true;
                        holder.homedProgramView.mCornerRadius = SysUtils.dp2px(60);
                        holder.homedProgramView.setNameHeight(SysUtils.dp2px(72));
                        holder.homedProgramView.setTag(R.id.tag_focus_type, new FocusConfig(
                                "circle_180").zoom(theme.posterFocusZoom));
                        holder.homedProgramView.mForceNameColorForState = true;
                        holder.homedProgramView.setNameColor(ResUtils.getColorList(theme.secondaryTextFocusColor, theme.primaryTextColor));

                    }

                    @Override
                    public boolean onClick(View v) {
                        hidePopup();
                        return super.onClick(v);
                    }
                };

                pager.setAdapter(new ProgramAdapter(mFetcher, host, programs));
                return;
            }
        }

        Log.i(TAG, "setupPopup no stars");

        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) label.getLayoutParams();
        lp.topMargin = SysUtils.dp2px(30);
        label.setLayoutParams(lp);

        pager.setVisibility(View.GONE);
    }

    /**
     * True only when a preview applies (preview time positive, or an unpurchased movie with a
     * positive trial time and trial type other than 2), a player exists, no ad is playing, and
     * playback has reached a whole second. Example: position 999 ms gives 999 / 1000 = 0, so
     * false.
     */
    private boolean needShowTryWatchTip() {
        VideoPlayerActivity ctx = getVodActivity();
        Log.i(TAG, "needShowTryWatchTip " + (ctx.vodInfo == null ? "vodInfo is null" : "is_purchased = " + ctx.vodInfo.is_purchased
                + ";free_trial_type = " + ctx.vodInfo.free_trial_type + ";free_trial_time = " + ctx.vodInfo.free_trial_time));
        Log.i(TAG, "needShowTryWatchTip " + (ctx.iQiyiState == null ? "iQiyiState is null" : "previewTime = " + ctx.iQiyiState.previewTime));

        boolean withIQiyiPreview = ctx.iQiyiState != null && ctx.iQiyiState.previewTime > 0;
        boolean withCommonPreview = (ctx.vodInfo != null && ctx.vodInfo.is_purchased == 0
                && ctx.vodInfo.free_trial_type != 2
                && ctx.vodInfo.free_trial_time > 0);

        if (withIQiyiPreview || withCommonPreview) {

            VideoPlayerListener c = ctx.videoPlayerControl;
            if (c != null) {
                if (c.isPlayingAd()) {
                    Log.i(TAG, "needShowTryWatchTip isPlayingAd");
                    return false;
                } else {
                    long elapsed = c.getCurrentPosition() / 1000;
                    Log.i(TAG, "needShowTryWatchTip elapsed = " + elapsed);
                    return elapsed > 0;
                }
            }
        }
        return false;
    }

    /**
     * Related and "you like" lines set look-back scene codes for activity type "4" and VOD codes
     * otherwise; other lines leave the track info unchanged.
     */
    private void setTrackInfo(MenuLineEntry entry) {
        VideoPlayerActivity vpa = getVodActivity();
        Log.d(TAG, "setTrackInfo " + (vpa != null ? "type = " + vpa.type : "vpa is null") + (entry != null ? ", name = " + entry.name : " ,entry is null"));
        if (entry != null && vpa != null) {
            if (TextUtils.equals(entry.name, StringConfig.sHomedRecommendRelate)) {
                if (TextUtils.equals(vpa.type, "4")) {
                    vpa.setTrackInfo("look-back-sub-scene", "SS047");
                } else {
                    vpa.setTrackInfo("vod-sub-scene", "SS037");
                }
            } else if (TextUtils.equals(entry.name, StringConfig.sHomedYouLike)) {
                if (TextUtils.equals(vpa.type, "4")) {
                    vpa.setTrackInfo("look-back-sub-scene", "SS051");
                } else {
                    vpa.setTrackInfo("vod-sub-scene", "SS040");
                }
            }
        }
    }

    /**
     * Returns true only when the activity has a scene item and its module handled the error text.
     */
    private boolean handleVideoErrorTips(String vidioExcit) {
        VideoPlayerActivity vpa = getVodActivity();
        boolean handled = false;
        if (vpa != null && vpa.mSceneItem != null) {
            SceneItem sceneItem = vpa.mSceneItem;
            Log.d(TAG, "handleVideoErrorTips " + sceneItem);
            handled = vpa.handleModule(sceneItem, ssError, vidioExcit);
        }
        Log.d(TAG, "handleVideoErrorTips handled = " + handled);
        return handled;
    }

}
