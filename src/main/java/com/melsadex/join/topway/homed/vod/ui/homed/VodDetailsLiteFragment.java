/*
 * Drives a video-on-demand detail screen laid over the player activity: a top panel with the
 * title, a meta line, a truncated description, provider and badge images, action buttons and actor
 * chips, and below it a vertical pager of content lines (episodes, ads, recommendations, stars).
 * onRefresh copies the current media objects from the activity. It rebuilds the text, buttons,
 * badges and pager only when the video id differs from the one last shown; otherwise it rebuilds
 * just the buttons. RecommendManager callbacks rebuild the pager as data arrives. A global focus
 * listener, registered in onShow and removed in onHide, shrinks or enlarges the top panel and the
 * video window depending on which pager line holds focus. onHide also decides whether to return
 * the video to full screen and which trial-watch prompt to open.
 */
package com.melsadex.join.topway.homed.vod.ui.homed;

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
import com.melsadex.join.homed.stb.BaseDialog;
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

public class VodDetailsLiteFragment extends BaseFragment
        implements View.OnClickListener, IVodDetails, RecommendManager.OnDataChangeListener
        , VerticalViewPager2.OnPageChangeListener, ViewTreeObserver.OnGlobalFocusChangeListener {

    TopTitleWidget topTitleWidget;
    public SelectorRelativeLayout mContent;
    /**
     * Current top-panel mode. It starts true to match the layout, so the switchTopPanel(true) call
     * in onShow returns early on first show.
     */
    protected boolean isBig = true;
    /**
     * Error text drawn over the video area. Its visibility also decides in clickPlay whether to
     * play in place or restart playback.
     */
    TextView ssError;
    View root;

    protected LinearLayout btn_line;
    protected LinearLayout person_line;
    RoundedImgAdView imgAdView;
    private ImageView providerImage;
    View play_layout;
    private MarqueeText name;
    VerticalViewPager2 contentPager;

    protected TextView line2_0_title;
    protected ImageView line2_0_img;
    protected TextView line3_title;
    /**
     * Filled by showInfo and read by setupPopup, so the popup shows the same name and the same
     * prefixed description as the panel.
     */
    protected String data_name;
    protected String data_desc;
    View descWrapper;

    /**
     * Created fresh by every showPopup call and dismissed and nulled by hidePopup, which onHide
     * also calls.
     */
    Dialog mDescWindow;
    /**
     * Ad id for the top image ad, read once in onActivityCreated. onRefresh later uses it to
     * request the ad content.
     */
    String adId;

    /**
     * Id of the video whose details are on screen. onRefresh compares it with the activity id to
     * decide on a full rebuild, and onHide nulls it so the next show always rebuilds.
     */
    private String videoId;
    private Event eventInfo;
    private Video movieInfo;
    /**
     * Set by showSeriesInfo and showSeriesEventInfo and read by showInfo. 1 appends an
     * episode-count suffix and 2 an issue-count suffix; 0 appends none.
     */
    private int videoType = 0;//对于单集没有选集，对于多集有剧集，对于少儿有期数
    private RespAuthorityInfo authInfo;
    private ProgressBar mVedioProgress;
    private ThemeManager.Theme theme;
    private TextView mDesc;
    public SeriesInfo seriesInfo;
    public RespSeriesEventList seriesEventInfo;
    public ImageFetcher mFetcher;
    /**
     * True when the top panel plays the video and false when it shows a still poster. Seeded from
     * BusinessConfig, then kept in step with the activity's mDetailsPlayVideo by onRefresh.
     */
    boolean showDetailVideoFlag = true;
    /**
     * Recomputed in onRefresh from the vip_type option when series info exists.
     * handleProviderImage checks it before loading the badge into line2_0_img.
     */
    private boolean enableShowVipProviderImg = true;

    /**
     * Index of the playing item. calcHeight copies it into every MenuLineEntry so episode lines
     * can mark the current one.
     */
    public String currentIdx;
    RecommendManager dataManager;
    private String provider_name;
    /**
     * Provider of the shown media. The buy button uses it as an ext-option key to find a purchase
     * web page.
     */
    String providerId = null;
    protected ImageView order_status_img;
    /**
     * Set by clickPlay when small-to-full-screen collection is enabled. onHide consumes it to
     * report the play start, then resets it.
     */
    boolean clickToPlay = false;
    /**
     * Cleared when an ad click successfully launched its URI. onHide then neither moves the video
     * back to full screen nor shows the trial tip.
     */
    boolean needShowTryWatchTip = true;
    /**
     * Set by adaptiveText once the description had to be cut. The wrapper's focus listener shows
     * the "more" hint only while this is true.
     */
    boolean showMore;
    /**
     * Static and shared by all instances; getDisplayName uses it to print epoch-second indices as
     * dates in the device time zone.
     */
    static SimpleDateFormat FMT_YMD = new SimpleDateFormat("yyyy-MM-dd");
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        // Read before initView, because initView hides the progress bar when detail video playback
        // is off.
        showDetailVideoFlag = BusinessConfig.sDetailsPlayVideo;
        root = inflater.inflate(R.layout.vod_frag_details_lite, container, false);
        theme = ThemeManager.mainTheme;
        initView();
        return root;
    }

    /**
     * Sends one page-view event through either the V3 tracker or the older AppICHelper, depending
     * on sEnableCollectV3. Id and type are parsed as int, so a non-numeric value in the activity
     * throws NumberFormatException here.
     */
    private void collectPageInfoData() {
        if (BusinessConfig.sEnableCollectV3) {
            Program p = new Program();
            // An empty id or type leaves the Program field at its default instead of failing the
            // parse.
            if (!TextUtils.isEmpty(getVodActivity().id)) {
                p.id = Integer.parseInt(getVodActivity().id);
            }
            if (!TextUtils.isEmpty(getVodActivity().type)) {
                p.type = Integer.parseInt(getVodActivity().type);
            }
            p._subject_id_ = getVodActivity()._subject_id_;
            p.datafrom = getVodActivity()._datafrom;
            p.name = getVodActivity().name;
            V3TrackHelper.PageTrackInfo pageInfo = V3TrackHelper.me.getPageTrackInfo("2", "0",
                    "0", "", "","",  p, "MS005", "SS200");
            V3TrackHelper.me.trackPage(pageInfo);
        } else {
            AppICHelper.PageInfoAction action2 = new AppICHelper.PageInfoAction();
            action2.onClickType = "2";
            action2.ElementType = "13";
            action2.PageURL = "com.melsadex.join.topway.homed.vod.ui.homed.VodDetailsLiteFragment";
            AppICHelper.me.trackPageInfo(2, 0, 0, "0", null, 0, 0, 0, null, null, null, null, null, 0, action2);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        useJoinFocusFinder = true;
        dataManager = getVodActivity().mRecommendManager;
        mFetcher = getVodActivity().mFetcher;
        // From here on, onDataChange callbacks can rebuild the pager or restyle the favorite
        // button.
        dataManager.setOnDataChangeListener(this);
        dataManager.setType(-1);
        ThemeSelectorHelper.setupSelector(mContent.getViewGroupSelector(), theme, true);
        ThemeManager.TitleLine titleLine = ThemeManager.getTitleLine("details");
        if (titleLine != null) {
            StbApp.sApp.mOpApp.commonOp(156, titleLine);
            topTitleWidget.bindData(theme, mFetcher, titleLine);
        }

        // With no top ad id, the ad view is made non-focusable so D-pad navigation skips it. Its
        // theme background below still loads either way.
        adId = BusinessConfig.getExtOption("adid_details_top");
        Log.d(TAG, "[onActivityCreated] " + imgAdView.isClickable() + " - " + imgAdView.isFocusable() + " - " + adId);
        if (!TextUtils.isEmpty(adId)) {
            imgAdView.setFocusable(true);
            imgAdView.setClickable(true);
            imgAdView.adClickListener = new ImgAdView2.OnAdShowClickListener() {
                @Override
                public void onAdClick(ListAd adItem) {
                    String url = adItem.getUrl();
                    Log.d(TAG, "[onAdClick] url = " + url);
                    if (!TextUtils.isEmpty(url)) {
                        // Before leaving for the ad target, the trial tip UI (119) and the ad-play
                        // UI are hidden so they do not linger behind the launched screen.
                        getUIManager().hideUI(119);
                        getUIManager().hideUI(UIManager.ID_UI_VOD_AD_PLAY);
                        if (BusinessConfig.sEnableCollectV3) {
                            V3TrackHelper.me.adOnClickListener.onAdClick(adItem);
                        } else {
                            AppICHelper.me.trackAd(adItem.adsoltid, 3, adItem.adid, adItem.getAdUrl(), null, url);
                        }
                        // If the URI starts something, needShowTryWatchTip turns false; a failed
                        // launch keeps it true and the usual trial handling applies.
                        boolean runIntentUri = IntentUtils.runIntentUri(getActivity(), Uri.parse(url));
                        needShowTryWatchTip = !runIntentUri;
                        Log.d(TAG, "[onAdClick] hideUI needShowTryWatchTip = " + needShowTryWatchTip + ";runIntentUri = " + runIntentUri);
                    }
                }
            };
        } else {
            imgAdView.setFocusable(false);
        }
        // The theme's Details_ad1 image is loaded as a background task onto the ad view, which
        // works as a frame behind the ad content.
        ThemeManager.ImageItem imageItem = theme.getImgFile("Details_ad1");
        if (imageItem != null) {
            BaseImageFetchTask task = mFetcher.getBaseTask(imageItem.url);
            task.setTaskType(ImageFetchTask.TaskType.BACKGROUND);
            mFetcher.loadImage(task, imgAdView);
        }
    }


    @Override
    public void onDestroyView() {
        // Releases the bitmap that setBigPoster may have set as the video area background.
        ImageWorker.releaseViewBackground(play_layout);
        if (contentPager != null) {
            // Detaching the adapter lets the pager drop its pages together with the view.
            contentPager.setAdapter(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs after super.onDestroy so the recommend manager stops calling back into a dead
        // fragment.
        dataManager.setOnDataChangeListener(null);
    }

    /**
     * Looks only inside this fragment's own root and returns null before onCreateView has inflated
     * it.
     */
    public View findViewById(int id) {
        if (root == null) return null;
        return root.findViewById(id);
    }

    /**
     * Focused view inside this fragment's root, or null when nothing here has focus or nothing is
     * inflated yet.
     */
    public View getCurrentFocus() {
        if (root == null) return null;
        return root.findFocus();
    }

    /**
     * Resolves views and styles them from the theme, configures the vertical pager's paging and
     * focus behaviour, and wires the description wrapper. It must run after root and theme are
     * set, as onCreateView does.
     */
    public void initView() {
        mContent = (SelectorRelativeLayout) findViewById(R.id.program_detail_new_layout);
        contentPager = (VerticalViewPager2) findViewById(R.id.vpager);
        play_layout = mContent.findViewById(R.id.video_layout);
        topTitleWidget = (TopTitleWidget) mContent.findViewById(com.melsadex.join.ui.user.R.id.title_wrap);
        imgAdView = (RoundedImgAdView) mContent.findViewById(R.id.ad_img);
        imgAdView.setRadius(SysUtils.dp2px(theme.posterCornerRaiusDp));
        ssError = (TextView) mContent.findViewById(R.id.ss_error);
        ThemeWidgetBuilder.setDefaultTextStyle(theme, ssError, theme.textDp20);
        providerImage = (ImageView) mContent.findViewById(R.id.provider_image);
        mVedioProgress = (ProgressBar) mContent.findViewById(R.id.play_progressbar);
        ThemeWidgetBuilder.setVideoProgress(mVedioProgress, theme);
        mDesc = (TextView) mContent.findViewById(R.id.desc);
        name = (MarqueeText) mContent.findViewById(R.id.vod_name);
        line2_0_img = (ImageView) mContent.findViewById(R.id.line2_0_img);

        line2_0_title = (TextView) mContent.findViewById(R.id.line2_0_title);
        line3_title = (TextView) mContent.findViewById(com.melsadex.join.ui.star.R.id.line3_title);

        person_line = (LinearLayout) mContent.findViewById(com.melsadex.join.ui.ext.R.id.vod_line2);
        btn_line = (LinearLayout) mContent.findViewById(R.id.btn_wrap);

        if (!showDetailVideoFlag) {
            mVedioProgress.setVisibility(View.INVISIBLE);
        }

        contentPager.setScroller(new Scroller(contentPager.getContext(), new AccelerateDecelerateInterpolator()));
        contentPager.setFocusable(false);//disable on focus change, instead rely ViewTreeObserver.OnGlobalFocusChangeListener
        // Page selection drives the back-to-top hint, track info and exposure reporting in
        // onPageSelected.
        contentPager.setOnPageChangeListener(this);
        contentPager.setFreezeKeyWhenScrolling(false);
        contentPager.allowNoneFocusPaging = false;
        contentPager.setPageScrollDuration(500);
        contentPager.setMaxPageFlingDuration(300);
        contentPager.setKeyRepeatDelayLimit(150);
        contentPager.setFocusItemOffset(0);
        contentPager.useJoinFocusFinder = true;//enable join focus finder in viewpager
        contentPager.setInterPageFocusMode(1);
        contentPager.setInterPageFocusSeekRange(1);
        contentPager.setClipToPadding(false);
        contentPager.setClipChildren(false);
        // Orders pages for the pager's drawing order. When both pages are at or after the current
        // item, higher positions sort first; otherwise lower positions sort first. Example with
        // current 2: pages 3 and 4 give 4 - 3 = 1, so page 4 precedes page 3. It depends on every
        // page tag being the MenuLineEntry set in LineAdapter.bindData.
        contentPager.setPositionComparator(new Comparator<View>() {
            @Override
            public int compare(View lhs, View rhs) {
                MenuLineEntry lhsItem = (MenuLineEntry) lhs.getTag();
                MenuLineEntry rhsItem = (MenuLineEntry) rhs.getTag();
                int pl = lhsItem.bindPosition;
                int pr = rhsItem.bindPosition;
                int current = contentPager.getCurrentItem();
                if (pl >= current && pr >= current) {
                    return pr - pl;
                } else {
                    return pl - pr;
                }
            }
        });
        // An empty transformer leaves pages drawn as laid out.
        contentPager.setPageTransformer(false, new VerticalViewPager2.PageTransformer() {
            @Override
            public void transformPage(View page, float position) {
            }
        });

        // The star-button theme item supplies the focus text color for the description and the
        // "more" label. Without it both keep their layout colors and the wrapper gets no focus
        // config tag.
        ThemeManager.ButtonItem item = ThemeManager.getButton("details_btn_star");
        descWrapper = findViewById(R.id.desc_wrapper);
        final View btn_more = findViewById(R.id.btn_more);
        final TextView btn_more_text = (TextView) findViewById(R.id.btn_more_text);
        btn_more_text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.textDp22);
        if (item != null) {
            // Focused text takes the theme color, other states a translucent white.
            // Color.parseColor throws if the theme value is missing or malformed.
            mDesc.setTextColor(ResUtils.getColorList(Color.parseColor(item.text_color_focus), Color.parseColor("#66FFFFFF")));
            btn_more_text.setTextColor(ResUtils.getColorList(Color.parseColor(item.text_color_focus), Color.parseColor("#66FFFFFF")));
            FocusConfig focusConfig = new FocusConfig(item.focus, false).noFocusFrame(TextUtils.isEmpty(item.focus));
            focusConfig.zoom = item.focus_zoom;
            descWrapper.setTag(R.id.tag_focus_type, focusConfig);
        }
        // Focused state draws the theme's rounded primary focus drawable; other states draw a
        // transparent background.
        descWrapper.setBackgroundDrawable(ResUtils.getDrawableList(ThemeManager.mainTheme.getPrimaryFocusDrawable(SysUtils.dp2px(theme.posterCornerRaiusDp)),
                getResources().getDrawable(com.melsadex.join.ui.ext.R.drawable.transparent_background)));
        descWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopup();
            }
        });
        descWrapper.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The "more" hint appears only while the wrapper has focus and adaptiveText has
                // flagged the text as cut.
                btn_more.setVisibility((!hasFocus||!showMore) ? View.GONE : View.VISIBLE);
            }
        });

    }

    /**
     * 简介超过两行时截断并以"..."结尾，同时标记需要显示"更多"
     */
    public void adaptiveText(final TextView textView) {
        // Runs after 100 ms so the TextView has a layout; if it still has none, it gives up
        // without retrying. For more than two lines, or two lines with an ellipsis on the last, it
        // keeps the text up to the end of line two minus three characters and appends "...".
        // Example: line two ends at index 80, so 77 characters plus "..." remain. If line two
        // still reaches past the layout width, it schedules itself again; otherwise it sets
        // showMore.
        textView.postDelayed(new Runnable() {
            @Override
            public void run() {
                Layout layout = textView.getLayout();
                if (layout == null) {
                    Log.d(TAG,"adaptiveText not layout yet");
                    return;
                }
                // Line count comes from mDesc, which is the TextView that showInfo, the only
                // caller, passes in.
                int lineCount = mDesc.getLineCount();
                Log.i(TAG, "lineCount: " + lineCount + ", width="+ textView.getWidth() + ", layout width ="+ layout.getWidth());
                int ellipsisCount = layout.getEllipsisCount(lineCount - 1);
                Log.i(TAG,"ellipsisCount: " + ellipsisCount);
                if (lineCount > 2 || (lineCount == 2 && ellipsisCount > 0)) {
                    Log.i(TAG,"line 1 right = " + layout.getLineRight(0) + ",2 right = " + layout.getLineRight(1));
                    String s = textView.getText().toString();
                    int end = layout.getLineEnd(1);
                    Log.i(TAG,"end :" + end + ";s = " + s);
                    // When line two ends at index 3 or less, the text is left uncut, but the width
                    // check below still runs.
                    if (end > 3) {
                        end -= Math.min(3, end);
                        textView.setText(s.substring(0, end)+"...");
                    }
                    if (layout.getLineRight(1)>layout.getWidth()) {
                        adaptiveText(textView);
                    }else {
                        Log.i(TAG,"ellipsisCount mDesc :" + textView.getText());
                        showMore = true;
                    }
                }
            }
        }, 100);
    }

    /**
     * Resizes the video area to 584x328 dp with a 16 dp top margin in big mode, or 284x160 dp with
     * no margin in small mode. The right column takes the same height. Small mode hides the
     * buttons, ad, actor chips and description and shows the single actor text line instead. The
     * activity then moves the real video surface to the new rectangle at 54 dp from the left.
     * Returning early when the mode is unchanged avoids relayout on every focus move.
     */
    public void switchTopPanel(boolean isBig) {
        Log.d(TAG, "switchTopPanel this.isBig : " + this.isBig + ";isBig = " + isBig);
        if (this.isBig == isBig) {
            return;
        }
        int height = SysUtils.dp2px(isBig ? 328 : 160);
        int width = SysUtils.dp2px(isBig ? 584 : 284);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) play_layout.getLayoutParams();
        lp.width = width;
        lp.height = height;
        lp.topMargin = SysUtils.dp2px(isBig ? 16 : 0);
        View right_wrap = (View) name.getParent();
        RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams) right_wrap.getLayoutParams();
        lp1.topMargin = SysUtils.dp2px(isBig ? 16 : 0);
        lp1.height = height;
        // Small mode gives the right column a solid theme background and 20 dp of top padding in
        // place of the big-mode layout.
        right_wrap.setBackgroundDrawable(isBig ? null : new ColorDrawable(theme.commonItemBgColor));
        right_wrap.setPadding(0, SysUtils.dp2px(isBig ? 0 : 20), 0, 0);
        btn_line.setVisibility(isBig ? View.VISIBLE : View.GONE);
        imgAdView.setVisibility(isBig ? View.VISIBLE : View.GONE);
        person_line.setVisibility(isBig ? View.VISIBLE : View.GONE);
        mDesc.setVisibility(isBig ? View.VISIBLE : View.GONE);
        line3_title.setVisibility(isBig ? View.GONE : View.VISIBLE);
        VideoPlayerActivity videoActivity = getVodActivity();
        Log.d(TAG, "switchTopPanel : " + videoActivity);
        if (videoActivity != null) {
            // The top offset differs per mode, 88 dp big and 72 dp small, matching the area's
            // changed top margin.
            videoActivity.switchVideo(true, SysUtils.dp2px(54), SysUtils.dp2px(isBig ? 88 : 72), width, height);
        }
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
        if (movieInfo != null &&
                movieInfo.is_purchased == 0 && !movieInfo.allowFreeTrial() && movieInfo.preview_relation == null) {
            int isOrder = StbApp.sApp.mOpApp.commonAuthentication(getVodActivity(), movieInfo);
            Log.d(TAG, "onClick: isOrder=" + isOrder);
            // Hook result -1 shows the video's error text over the panel, and 2 means the pay page
            // is needed.
            if (isOrder == -1) {
                showVideoErrorTips(movieInfo.vidioExcit);
            } else if (isOrder == 2) {
                EntryRouter.openPay(ctx, ctx.id, "2", movieInfo.poster_list.getUrl(true, BusinessConfig.sListPosterDefaultImg), movieInfo.video_name);
            }
            EntryRouter.openPay(ctx, ctx.id, "2", movieInfo.poster_list.getUrl(true, BusinessConfig.sListPosterDefaultImg), movieInfo.video_name);
        } else {
            if (ssError.getVisibility() != View.VISIBLE && showDetailVideoFlag
                    && (!BusinessConfig.sVodDetailsEndPoster || !getVodActivity().videoComplete)) {
                // The play op and scene event need at least one media object; the movie is
                // preferred, and the event's name is used when there is no movie.
                if (movieInfo != null || eventInfo != null) {
                    StbApp.sApp.mOpApp.commonOp(9, ctx, (movieInfo == null) ? eventInfo : movieInfo);
                    OttoUtils.postOnUiThread(new OttoEdtvSceneEvent(4, 1, videoId, movieInfo != null ? movieInfo.video_name : eventInfo.event_name));
                }
                getVodActivity().showFullScreenHint();
            } else {
                getVodActivity().restartPlayback();
            }
            // Only marks the request here; onHide reports it after the fragment is gone.
            if (BusinessConfig.sEnableCollectVodFromSmallToFullScreen) {
                Log.d(TAG, "clickPlay: collect vod play action");
                clickToPlay = true;
            }
            getUIManager().hideFragment(this);
        }
    }

    @Override
    public void onVideoStateEvent(int state, String data) {
        Log.d(TAG,"onVideoStateEvent state ="+state);
        if (state == 1) {
            if (isBig) {
                View btn = btn_line.findViewWithTag("b");
                if (btn != null) {
                    Log.d(TAG, "try to focus on buy button");
                    btn.requestFocus();
                }
            }
        }
    }

    /**
     * Buy flow without a vendor web page. Authentication result -1 shows the error text. Result 2
     * offers the activity's one-time pay dialog first and opens the general pay page only if that
     * dialog was not shown.
     */
    public void clickBuy() {
        int isOrder = StbApp.sApp.mOpApp.commonAuthentication(getVodActivity(), movieInfo);
        Log.d(TAG, "onClick: isOrder=" + isOrder);
        if (isOrder == -1) {
            showVideoErrorTips(movieInfo.vidioExcit);
        } else if (isOrder == 2) {
            if (getVodActivity().loadingHelper.tryShowOneTimePayDialog()) {
                return;
            }
            getVodActivity().openPay();
        }
    }

    /**
     * Derives videoType: a total of 1 or less gives 0. Otherwise idx_type 2 or 3, or a first
     * episode index of 8 or more characters such as "20170628", gives 2, and anything else gives
     * 1. Example: series_total 30 with index "12" gives 1. The year defaults to the movie's screen
     * time; with sDetailsYearDisplay 1, a premiere time longer than 3 characters replaces it.
     */
    protected void showSeriesInfo(SeriesInfo result) {
        seriesInfo = result;
        Log.d(TAG, "showSeriesInfo result.series_total: " + result.series_total);
        if (result.series_total <= 1) {
            videoType = 0;
        } else {
            boolean isQi = (result.idx_type == 2 || result.idx_type == 3) || (result.video_list != null && result.video_list.size() > 0 && result.video_list.get(0).series_idx.length() >= 8);
            videoType = isQi ? 2 : 1;
        }
        String year = "";
        if (movieInfo != null) {
            year = movieInfo.screen_time;
        }
        if (BusinessConfig.sDetailsYearDisplay == 1 && !TextUtils.isEmpty(result.premiere_time) && result.premiere_time.length() > 3)
            year = result.premiere_time;
        showInfo(result.content_type, result.series_name, null, result.current_idx, result.country, result.subtype_name, year, result.series_desc, currentIdx, result.providerid, result.series_total);
        // Without detail video, the series poster fills the video area.
        if (!showDetailVideoFlag) {
            setBigPoster();
        }
    }

    /**
     * Reads only the first series_event entry, so the list must not be empty. More than one event
     * makes a multi-part item, and an index of 8 or more characters, such as a date, makes it type
     * 2.
     */
    protected void showSeriesEventInfo(RespSeriesEventList result) {
        seriesEventInfo = result;
        Log.d(TAG, "showSeriesEventInfo result.video_list.size(): " + result.series_event.size());
        if (result.series_event.get(0).event_list.size() <= 1) {
            videoType = 0;
        } else {
            boolean isQi = result.series_event.get(0).event_list.get(0).event_idx.length() >= 8;
            videoType = isQi ? 2 : 1;
        }
        // For issue-style series the meta line uses the event tab as its type text; otherwise it
        // uses the subtype name.
        if (videoType == 2)
            showInfo(result.content_type, result.series_name, result.actor, result.series_event.get(0).event_list.get(0).event_idx, result.country, result.tab, "", result.series_desc, currentIdx, result.providerid, result.series_total);
        else
            showInfo(result.content_type, result.series_name, result.actor, result.series_total + "", result.country, result.subtype_name, "", result.series_desc, result.series_event.get(0).event_list.get(0).event_idx, result.providerid, result.series_total);
        if (!showDetailVideoFlag) {
            setBigPoster();
        }
    }

    /**
     * When series info exists, the series header from showSeriesInfo stays and only the actors and
     * buttons change. movieInfo is assigned before setupButtons because the button keys read its
     * purchase and praise state.
     */
    protected void showMovieInfo(Video result) {
        if (seriesInfo == null) {
            // 概要
            showInfo(result.content_type,
                    result.video_name,
                    null,
                    result.series_idx,
                    result.country,
                    result.label_name,
                    result.screen_time,
                    result.desc, currentIdx, result.providerid, result.series_total);
        }
        movieInfo = result;
        addActorView(person_line, result.actors, result.actorid);

        if (!TextUtils.isEmpty(result.actors)) {
            // The pipe-separated actor names are joined with "、" for the small-mode actor line.
            line3_title.setText("主演： " + result.actors.replaceAll("\\|", "、"));
        }
        setupButtons();
        Log.d(TAG, "showMovieInfo  seriesInfo : " + seriesInfo);
    }

    /**
     * Maps a button key to its theme button id with a state suffix: f_2 or f_1 for favorite,
     * follow_2 or follow_1, b_3 when the order status is 2, else b_2 when purchased or b_1, and
     * l_2 when liked or l_1. Other keys pass through, so "s" becomes "details_btn_s". The f
     * branch's new value no longer matches any case in the chain that follows.
     */
    private String getFuncKey(String key) {
        if ("f".equals(key)) {
            key = key + "_" + (getVodActivity().isFavorite() ? 2 : 1);
        }
        if ("follow".equals(key)) {//复用f 后面加类型
            key = key + "_" + (getVodActivity().isFollow() ? 2 : 1);
        } else if ("b".equals(key)) {
            if (getVodActivity() != null && getVodActivity().getOrderStatus() == 2) { //被预约
                key = key + "_" + 3;
            } else {
                key = key + "_" + (movieInfo != null && movieInfo.is_purchased == 1 ? 2 : 1);
            }
        } else if ("l".equals(key)) {
            key = key + "_" + (movieInfo != null && movieInfo.my_praise_record == 1 ? 2 : 1);
        }
        return "details_btn_" + key;
    }

    /**
     * Rebuilds the button row from the template's ordered function ids, or "s", "b", "f" when
     * there is no template list. Each button is tagged with its key so click handling and
     * updateButton can find it with findViewWithTag. Buttons are 44 dp high with a 10 dp right
     * margin. The row takes focus afterwards and the description wrapper becomes focusable.
     */
    private void setupButtons() {
        String[] btns = null;
        Template.ExtendContent templateConfig = getVodActivity().templateConfig;
        if (templateConfig != null) {
            btns = templateConfig.getOrderedFuncIds(templateConfig.functions);
        }
        if (btns == null) {
            btns = new String[]{"s", "b", "f"};
        }
        Log.d(TAG, "setupButtons: btns size = " + (btns != null ? btns.length : 0));
        btn_line.removeAllViews();
        for (String key : btns) {
            // "moreInfo" is always skipped, and "follow" is skipped once the series has finished
            // updating.
            if ("moreInfo".equals(key) || ("follow".equals(key) && getVodActivity().isSeriesUpdateComplete())) {//暂时去掉"更多信息"按钮
                Log.d(TAG, "filterFollow or MoreInfo");
                continue;
            }
            Object o = StbApp.sApp.mOpApp.commonOp(166);//在有预约的地方不屏蔽去看按钮
            // The hook is queried once per key. Only an Integer 0 result sets orderBtn, which
            // keeps the buy button even when the filters below would drop it.
            boolean orderBtn = o != null && ((Integer) o).intValue() == 0;
            Log.d(TAG, "setupButtons: orderBtn = " + orderBtn);
            // Without that override, the buy button is dropped when the order status is 1, when
            // there is no auth info, or when the auth info carries a buyTag.
            if ("b".equals(key) && getVodActivity() != null && //预约的时候不出提前观看或收费信息 已付费内容不出去看按钮
                    (getVodActivity().getOrderStatus() == 1 || getVodActivity().authInfo == null ||
                    (getVodActivity().authInfo != null && !TextUtils.isEmpty(getVodActivity().authInfo.buyTag)) ) && !orderBtn) {
                Log.d(TAG, "filterBuy");
                continue;
            }
            View btn = ThemeWidgetBuilder.buildButton(getActivity(), theme, theme.textDp22);
            setButtonStyle(key, btn);
            btn.setTag(key);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The key comes from the clicked view's tag, so one listener shape serves
                    // every button type.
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
                        // A provider-specific ext option, when set, sends buy clicks to a hosted
                        // web page after the activity rewrites its URL.
                        String url = BusinessConfig.getExtOption(providerId);
                        Log.i(TAG, "onClick providerId = " + providerId + ";url = " + url);
                        if (!TextUtils.isEmpty(url)) {
                            url = getVodActivity().processVipPurchaseUrl(url);
                            Log.i(TAG, "onClick url = " + url);
                            Intent intent = EntryRouter.getHostedEntry("webview");
                            intent.putExtra("url", url);
                            startActivity(intent);
                        } else {
                            // Next, a theme button with an intent URI takes over the click. Only
                            // without one does the built-in buy flow run.
                            String btn_key = getFuncKey(key);
                            ThemeManager.ButtonItem item = ThemeManager.getButton(btn_key);
                            if (item != null && !TextUtils.isEmpty(item.intent)) {
                                Log.i(TAG, "item.intent = " + item.intent);
                                LocalIntentUtils.runIntentUri(getActivity(), Uri.parse(item.intent), this);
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
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, SysUtils.dp2px(44));
            lp.rightMargin = SysUtils.dp2px(10);
            btn_line.addView(btn, lp);
        }
        btn_line.requestFocus();//剧集也没有按钮 也需要返回整页到剧集播放
        descWrapper.setFocusable(true);
    }

    /**
     * Styles a button from its state-specific theme item and sets its label. For the booked state
     * b_3 with a positive price, the price is divided by 100, printed with two decimals and put
     * into the theme text's format slot; for example 1990 becomes "19.90". With no theme item, the
     * raw theme key serves as the label.
     */
    private void setButtonStyle(String key, View btn) {
        String btn_key = getFuncKey(key);
        ThemeManager.ButtonItem item = ThemeManager.getButton(btn_key);
        ThemeWidgetBuilder.setButtonStyle(btn, theme, item, SysUtils.dp2px(22));
        Log.d(TAG, "setButtonStyle  btn_key : " + btn_key + (item == null ? " item is null" : " text = " + item.text) + (authInfo == null ? "authInfo is null" : " price = " + authInfo.price));
        String priceText = null;
        if (TextUtils.equals("details_btn_b_3", btn_key) && item != null && authInfo != null && authInfo.price > 0) {
            DecimalFormat df = new DecimalFormat("0.00");
            priceText = String.format(item.text, "" + df.format((float) authInfo.price / 100));
        }
        TextView name = (TextView) btn.findViewById(R.id.name);
        Log.d(TAG, "setButtonStyle  priceText : " + priceText);
        if (TextUtils.equals("details_btn_b_3", btn_key)) {
            // Without a price text, b_3 shows the raw key as its label.
            StringConfig.setHtmlText(name, TextUtils.isEmpty(priceText) ? btn_key : priceText);
        } else {
            StringConfig.setHtmlText(name, item == null ? btn_key : item.text);
        }
    }

    /**
     * Event path: sets the title from the event name and clears the description. The meta line and
     * actor chips are left as they were, and the buttons are rebuilt.
     */
    protected void showBTVInfo(Event eventInfo) {
        String year = eventInfo.screen_time;
        if ("0".equals(year)) year = "";
        if (year.length() > 4) year = year.substring(0, 4);
        fitName(eventInfo.event_name);
        mDesc.setText("");

        setupButtons();
    }

    private void fitName(String text) {
        // The title always uses the theme's 36 dp size, whatever its length; the marquee view
        // handles overflow.
        int textSize = theme.textDp36;
        name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
        name.setText(text);
    }

    /**
     * Fills the title, meta line and description. Empty country, type and description become the
     * no-data placeholder, so the country part of the meta line is never empty. A year of "0" is
     * dropped, and longer years keep their first 4 characters, so "2017-06-28" gives "2017".
     * Example: type name T, country "A|B", year 2019, videoType 1 and 40 total give "T · A · B ·
     * 2019 · 共40" plus the episode unit.
     */
    public void showInfo(long contentType, String name, String actor, String current_idx, String country, String type, String year, String desc, String currentNum, String providerid, int completeNum) {
        Log.i(TAG, "showInfo name = " + name + "  ;actor=" + actor + "  current_idx = " + current_idx);
        country = replaceEmpty(country);
        type = replaceEmpty(type);
        desc = replaceEmpty(desc);
        if ("0".equals(year)) year = "";
        if (year.length() > 4) year = year.substring(0, 4);
        fitName(name);
        data_name = name;

        StringBuilder sb = new StringBuilder();
        String divider =  " · ";
        String updateTo = null;
        Log.i(TAG,"showInfo videoType = " + videoType);
        if (videoType != 0) {
            if (videoType == 2) //少儿 连载
                updateTo = "共" + completeNum + StringConfig.sPortalWatchStage;
            else {//既有电影又有电视剧
                updateTo = "共" + completeNum + StringConfig.sPortalWatchSet;
            }
            Log.i(TAG,"showInfo updateTo = " + updateTo);
        }
        // Content types without an entry in sContentTypeMap just leave the type out of the meta
        // line.
        String typeString = BusinessConfig.sContentTypeMap.get("" + contentType);
        if (!TextUtils.isEmpty(typeString)) {
            sb.append(typeString);
        }
        if (!TextUtils.isEmpty(country)) {
            if (sb.length() > 0) sb.append(divider);
            sb.append(country.replaceAll("\\|", divider));
        }
        if (!TextUtils.isEmpty(year)) {
            if (sb.length() > 0) sb.append(divider);
            sb.append(year);
        }
        if (!TextUtils.isEmpty(updateTo)) {
            if (sb.length() > 0) sb.append(divider);
            sb.append(updateTo);
        }
        line2_0_title.setText(sb.toString());

        mDesc.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.textDp22);
        // data_desc keeps the prefixed text for the popup. adaptiveText then cuts the on-screen
        // copy and decides whether "more" is shown.
        mDesc.setText(data_desc = wrapDesc(desc, providerid));
        adaptiveText(mDesc);

    }

    /**
     * Indices longer than 8 characters are taken as epoch seconds; for example 1498608000 is
     * 2017-06-28 00:00 UTC, printed in the device's time zone. An index that fails to parse is
     * returned unchanged.
     */
    public static String getDisplayName(String event_idx) {
        if (event_idx == null) {
            return null;
        } else if (event_idx.length() > 8) { // posix time
            try {
                long utcSeconds = Long.parseLong(event_idx);
                return FMT_YMD.format(new Date(utcSeconds * 1000L));
            } catch (Exception e) {
                e.printStackTrace();
                return event_idx;
            }
        } else if (event_idx.length() == 8) {
            // 20170628
            return event_idx.substring(0, 4) + "-" + event_idx.substring(4, 6) + "-" + event_idx.substring(6, 8);
        } else {
            // 2, 3, 34, ...
            return event_idx;
        }
    }

    /**
     * Empty or null values become the configured no-data text.
     */
    public String replaceEmpty(String str) {
        if (TextUtils.isEmpty(str)) {
            return StringConfig.sVodDetailNoData;
        }
        return str;
    }

    /**
     * Prepends the formatted provider prefix only when the prefix is configured, both the provider
     * id and provider_name are set, and the provider is not in the disabled list. provider_name
     * comes from movieInfo in onRefresh, so pages without a movie never get the prefix.
     */
    public String wrapDesc(String desc, String providerid) {
        if (TextUtils.isEmpty(BusinessConfig.sVodDetailsDescProviderPrefix)) {
            return desc;
        }
        if (!TextUtils.isEmpty(providerid) && !TextUtils.isEmpty(provider_name)) {
            if (BusinessConfig.sVodDetailsDescProviderPrefixDisabledList != null
                    && BusinessConfig.sVodDetailsDescProviderPrefixDisabledList.contains(providerid)) {
                return desc;
            }
            return String.format(BusinessConfig.sVodDetailsDescProviderPrefix, provider_name) + desc;
        }
        return desc;
    }

    /**
     * Fills the actor chip row, matching names to ids by position. An empty label hides the row; a
     * row hidden by small mode stays hidden. The chips share a budget of 550 dp minus the width of
     * the trailing "演员/简介" button. Chips are added until the running width passes the budget, then
     * that button is appended, which opens the popup. A chip whose id is empty or "0" is plain
     * text that cannot take focus; the others open the star page.
     */
    public void addActorView(LinearLayout layout, String label, String actorids) {
        Log.d(TAG, "addActorView actors=" + label + ", ids=" + actorids);
        String[] typeArr = label != null ? label.split("\\|") : null;
        String[] ids = null;
        if (actorids != null) ids = actorids.split("\\|");

        layout.removeAllViews();
        if (TextUtils.isEmpty(label)) {
            layout.setVisibility(View.GONE);
            return;
        } else if (isBig) {
            layout.setVisibility(View.VISIBLE);
        }
        LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, SysUtils.dp2px(30));
        View btn1 = ThemeWidgetBuilder.buildButton(getActivity(), theme, theme.textDp18);
        TextView text1 = (TextView) btn1.findViewById(R.id.name);
        text1.setText("演员/简介");
        ThemeWidgetBuilder.setButtonStyle(btn1, theme, ThemeManager.getButton("details_btn_star"), SysUtils.dp2px(15));
        int width = (int) (btn1.getPaddingLeft() + btn1.getPaddingRight() + text1.getPaint().measureText(text1.getText().toString()));
        int max = SysUtils.dp2px(550) - width;
        Log.d(TAG, "addActorView width=" + width + ";max = " + max);
        int used = 0;
        for (int i = 0; i < typeArr.length; i++) {
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-2, SysUtils.dp2px(30));
            layoutParams.setMargins(0, 0, StbApp.dp2px(10), 0);
            View btn = ThemeWidgetBuilder.buildButton(getActivity(), theme, theme.textDp18);
            TextView text = (TextView) btn.findViewById(R.id.name);
            text.setText(typeArr[i]);
            ThemeWidgetBuilder.setButtonStyle(btn, theme, ThemeManager.getButton("details_btn_star"), SysUtils.dp2px(15));
            // When there are fewer ids than names, the extra chips get no tag and no click handler
            // but stay focusable.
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

            // The running width adds each chip's text and padding, plus its 10 dp margin from the
            // second chip on. The chip that passes the budget is not added.
            used += (int) (btn.getPaddingLeft() + btn.getPaddingRight() + text.getPaint().measureText(text.getText().toString()) + (i > 0 ? StbApp.dp2px(10) : 0));
            Log.d(TAG, "addActorView used=" + used + ";max = " + max);
            if (used > max) break;
            layout.addView(btn, layoutParams);
        }
        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopup();
            }
        });
        layout.addView(btn1, layoutParams1);

    }

    /**
     * The activity makes the request. Only a successful, still-attached response shows the message
     * and restyles the "follow" or "f" button to its new state.
     */
    private void setFavorite(final boolean isFav, final boolean seriesFav, String sFav) {
        getVodActivity().homedSetFavorite(isFav, seriesFav, sFav, new ServiceHelper.ResponseHandlerT<BaseResponse>() {
            @Override
            public void onResponse(boolean retainInstance, BaseResponse result) {
                if (retainInstance && result.ret == 0) {
                    getVodActivity().showFavMessage(isFav, seriesFav);
                    updateButton(seriesFav ? "follow" : "f");
                }
            }
        });
    }

    /**
     * Toggles praise: a current record of 1 sends a cancel request with state -1, anything else a
     * praise request with state 1. It uses the shared ServiceHelper in JSON mode with the root URL
     * chosen by state. On success the media's counts and record are updated, so getFuncKey
     * restyles the like button. Tracking runs right away rather than in the response.
     */
    private void like() {
        int type = movieInfo == null ? (eventInfo == null ? -1 : eventInfo.my_praise_record) : movieInfo.my_praise_record;
        final int state = type == 1 ? -1 : 1;
        ServiceHelper serviceHelper = ServiceHelper.getHelper();
        serviceHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
        String rootUrl = state == -1 ? HomedAPI.SCORE_CANCEL_PRAISE : HomedAPI.SCORE_PRAISE;
        serviceHelper.setRootUrl(rootUrl);
        RequestParams requestParams = new RequestParams();
        HomedDataManager.fillCommonParams(requestParams);
        requestParams.put("id", videoId);
        // The cancel request carries no praise value.
        if (state != -1) {
            requestParams.put("praise", String.valueOf(state));
        }
        serviceHelper.callServiceAsync(VodDetailsLiteFragment.this.getActivity(), requestParams, RespPraise.class, new ServiceHelper.ResponseHandlerT<RespPraise>() {
            @Override
            public void onResponse(boolean retainInstance, RespPraise result) {
                if (retainInstance && result.ret == 0) {
                    if (state == -1) {
                        showMessage(StringConfig.sCancelFavSuccess, null);
                    } else {
                        showMessage(StringConfig.sClickFavSuccess, null);
                    }
                    BaseMedia media = movieInfo != null ? movieInfo : eventInfo;
                    if (media != null) {
                        media.praise_num = result.praise_num;
                        media.degrade_num = result.degrade_num;
                        media.my_praise_record = state;
                    }

                    updateButton("l");
                }
            }
        });
        if ("2".equals(getVodActivity().type)) {
            ICHelper.helper.trakVodPraise(true, state, movieInfo);
        } else {
            ICHelper.helper.trakVodPraise(false, state, eventInfo);
        }
    }

    /**
     * Does nothing when no button has that key, for example when the filter dropped it.
     */
    public void updateButton(String key) {
        View btn = btn_line.findViewWithTag(key);
        if (btn != null) {
            setButtonStyle(key, btn);
        }
    }

    public void showMessage(String msg, String msg2) {
        ToastTools.showToastInfo(getActivity(), msg, msg2);
    }

    public boolean isSeriesFav() {
        return getVodActivity().isSeriesFav();
    }

    /**
     * An operator hook can handle the poster itself. Otherwise the series poster wins over the
     * first series-event poster, both requested at the mapped 640x338 size with the default
     * horizontal image as fallback. Without either, the area is left as it is.
     */
    public void setBigPoster() {
        if (StbApp.sApp.mOpApp.commonOp(38, mFetcher, play_layout) != null) {
            Log.i(TAG, "setbigPoster is other way!");
            return;
        }

        if (seriesInfo != null && seriesInfo.series_poster_list != null) {
            mFetcher.loadImage(seriesInfo.series_poster_list.getUrl(PosterSizeConfig.map("640x338"), PosterSizeConfig.map(BusinessConfig.sListPosterDefaultHorizontalImg)), play_layout);
        } else if (seriesEventInfo != null && seriesEventInfo.series_event.size() > 0 && seriesEventInfo.series_event.get(0).series_poster_list != null) {
            mFetcher.loadImage(seriesEventInfo.series_event.get(0).series_poster_list.getUrl(PosterSizeConfig.map("640x338"), PosterSizeConfig.map(BusinessConfig.sListPosterDefaultHorizontalImg)), play_layout);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                changeFocus(keyCode);
                return true;
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_MENU:
                //app 几项不用 do nothing, 防止事件发给父类
                return true;
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_ESCAPE:
                if (contentPager.getCurrentItem() != 0) {
                    contentPager.setCurrentItem(0);
                    return true;
                }
                if (!isBig) {
                    switchTopPanel(true);
                    btn_line.requestFocus();
                    return true;
                }
                getVodActivity().activityFinish();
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
        getVodActivity().switchVideo(true, SysUtils.dp2px(54), SysUtils.dp2px(88), SysUtils.dp2px(584), SysUtils.dp2px(328));
        if (showDetailVideoFlag) {
            getUIManager().showUI(UIManager.ID_UI_VOD_WATCH, null);
        } else {
            getUIManager().hideUI(UIManager.ID_UI_VOD_WATCH);
        }
        if (!needShowTryWatchTip()) {
            Log.i(TAG,"onShow hideUI 119");
            getUIManager().hideUI(119);//只有能观看的时候才显示试看回退提示
        }
        if (IHomedADProvider.PlayerActivityADProxy.getProxy() != null) {
            IHomedADProvider.PlayerActivityADProxy.getProxy().hideAD();
        }
        StbApp.sApp.mOpApp.commonOp(14, BusinessConfig.sIOTSceneIdDetails);

        //add focus change listener
        root.getViewTreeObserver().addOnGlobalFocusChangeListener(this);
        // Also resets the mode flag in case the fragment was hidden in small mode.
        switchTopPanel(true);

        getVodActivity().onDetailsChange(true);
        collectPageInfoData();
    }

    @Override
    public void onRefresh() {
        Log.d(TAG, "onRefresh getVisibility=" + person_line.getVisibility() + ", getChildCount=" + person_line.getChildCount());
        if (getValue() instanceof String) {
            String msg = (String) getValue();
            if (!TextUtils.isEmpty(msg)) {
                showVideoErrorTips(msg);
            }
            setValue(null); //安全处理
            return;
        }
        toggleTryWatchOver(getVodActivity().trialWatchOver);
        if (getVodActivity().hasVideoErrorTips) {
            showVideoErrorTips();
        } else {
            clearVideoErrorTips();
        }
        VideoPlayerActivity activity = getVodActivity();
        // True on the first refresh after onHide, because onHide nulls videoId, or when the
        // activity now shows another id.
        boolean videoChanged = videoId == null || !videoId.equals(getVodActivity().id);
        Log.d(TAG, "onRefresh videoChanged=" + videoChanged + ", videoId=" + videoId + " ,hasVideoErrorTips: " + getVodActivity().hasVideoErrorTips);

        movieInfo = activity.vodInfo;
        eventInfo = activity.eventInfo;
        seriesInfo = activity.seriesInfo;
        seriesEventInfo = activity.mSeriesEvent;
        authInfo = activity.authInfo;

        // When the activity switches between video and poster, the progress bar and watch UI
        // follow. Switching to video releases the poster background.
        if (showDetailVideoFlag != activity.mDetailsPlayVideo) {
            showDetailVideoFlag = activity.mDetailsPlayVideo;
            mVedioProgress.setVisibility(showDetailVideoFlag ? View.VISIBLE : View.INVISIBLE);
            if (!showDetailVideoFlag) {
                getUIManager().hideUI(UIManager.ID_UI_VOD_WATCH);
                setBigPoster();
            } else {
                ImageWorker.releaseViewBackground(play_layout);
            }
        }


        // In end-poster mode a finished video shows the poster and hides the play icon and
        // progress; an unfinished one clears the poster.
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

        // The current index is taken from the movie first, then the event, and then the activity.
        provider_name = null;
        if (movieInfo != null) {
            currentIdx = movieInfo.video_idx;
            provider_name = movieInfo.provider_name;
        } else if (eventInfo != null) {
            currentIdx = eventInfo.event_idx;
        } else {
            currentIdx = activity.currentIdx;
        }
        // Order-status images are tagged so handleProviderImage does not replace them with the
        // badge image. A new video with no order status clears the tag so the badge can load.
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
        } else if(videoChanged) {
            line2_0_img.setImageDrawable(null);
            line2_0_img.setTag(null);
        }
        // For the same video only the buttons are rebuilt, since favorite, purchase or order state
        // may have changed.
        if (!videoChanged) {
            setupButtons();
            return;
        }
        String url = null;
        person_line.removeAllViews();
        DisplayMetrics dm = SysUtils.currentApplication().getResources().getDisplayMetrics();
        // The provider poster size key includes the screen height; for example 1080 gives
        // "detail_3_source_1080p".
        String source = "detail_3_source_" + dm.heightPixels + "p";
        String rightsKey = "detail_3_rights_" + dm.heightPixels + "p";
        if (seriesInfo != null) {
            String vip_type = BusinessConfig.getExtOption("vip_type");
            // With vip_type "1" configured, the badge is allowed only for series whose vip_type is
            // "2"; otherwise it is always allowed.
            enableShowVipProviderImg = TextUtils.equals("1", vip_type) ?
                    TextUtils.equals(seriesInfo.vip_type,"2") : true;
            providerId = seriesInfo.providerid;
            if (seriesInfo.provider_poster_list != null) {
                url = seriesInfo.provider_poster_list.getUrl(true, PosterSizeConfig.map(source));
            }
            showSeriesInfo(seriesInfo);
        } else if (seriesEventInfo != null) {
            providerId = seriesEventInfo.providerid;
            if (seriesEventInfo.provider_poster_list != null) {
                url = seriesEventInfo.provider_poster_list.getUrl(true, PosterSizeConfig.map(source));
            }
            showSeriesEventInfo(seriesEventInfo);
        }

        // Movie or event data runs after the series branch, so its provider id and poster URL
        // override the series values.
        if (movieInfo != null) {
            providerId = movieInfo.providerid;
            if (movieInfo.provider_poster_list != null) {
                url = movieInfo.provider_poster_list.getUrl(true, PosterSizeConfig.map(source));
            }
            showMovieInfo(movieInfo);
            videoId = getVodActivity().id;
        } else if (eventInfo != null) {
            Event event = eventInfo;
            providerId = event.providerid;
            if (eventInfo.provider_poster_list != null) {
                url = eventInfo.provider_poster_list.getUrl(true, PosterSizeConfig.map(source));
            }
            showBTVInfo(eventInfo);
            videoId = getVodActivity().id;
        }
        String vipUrl = getVipUrl(activity);
        handleProviderImage(url, providerId, vipUrl);

        // Nulling the adapter first makes setupContentAdapter create a new LineAdapter instead of
        // reusing the old pages.
        contentPager.setAdapter(null);
        if (movieInfo != null || eventInfo != null) {
            mHandler.removeMessages(MSG_VIDEO_PROGRESS);
            // Progress polling starts after 500 ms; the handler then repeats it every second.
            mHandler.sendEmptyMessageDelayed(MSG_VIDEO_PROGRESS, 500);
            setupContentAdapter();//custom recommend
        }
        Log.d(TAG, "onRefresh adId = " + adId);
        // With image ad type 1, the ad URI comes from HomedDataManager only for a logged-in user
        // with a top ad id. Non-VOD events add their channel id. Other ad types go to the operator
        // hook.
        if (BusinessConfig.sImageAdType == 1) {
            imgAdView.adShowedListener = ICHelper.getInstance().getAdShowedListener();
            if (StbApp.isLogin() && !TextUtils.isEmpty(adId)) {
                imgAdView.setAdUri(HomedDataManager.getAdUri2(adId,
                        (!getVodActivity().isVod() && eventInfo != null) ? ("" + eventInfo.chnl_id) : null).toString());
            }
        } else {
            StbApp.sApp.mOpApp.applyCustomAd(imgAdView, adId, null);
        }
    }

    /**
     * A theme icon configured for the provider id wins over the media's provider poster URL; with
     * neither, the provider image is hidden. For the badge, an empty vipUrl hides line2_0_img
     * whatever it holds. A non-empty one is loaded only when no order-status image is tagged there
     * and the badge is allowed.
     */
    private void handleProviderImage(String url, String providerId, String vipUrl) {
        ThemeManager.ImageItem imageItem = theme.getDetailsProviderIcon(providerId);
        Log.d(TAG, "handleProviderImage providerId = " + providerId + " ;imageItem = " + imageItem + ";url =" + url + ";vipUrl =" + vipUrl);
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
        if (TextUtils.isEmpty(vipUrl)) {
            line2_0_img.setVisibility(View.GONE);
        } else {
            Object tag = line2_0_img.getTag();
            Log.d(TAG, "handleProviderImage tag = " + tag + ", enableShowVipProviderImg = " + enableShowVipProviderImg);
            if (tag == null) {
                if (enableShowVipProviderImg) {
                    BaseImageFetchTask task = mFetcher.getBaseTask(vipUrl);
                    task.setBitmapDensity(StbApp.getBitmapDensity(1920));
                    task.setListener(new ImageFetchListener() {
                        @Override
                        public void OnComplete(int state) {
                            Log.d(TAG, "OnComplete status = " + state + ";getVisibility = " + line2_0_img.getVisibility());
                            // The badge becomes visible only when the load completes with state 0,
                            // so a failed download leaves the view hidden.
                            line2_0_img.setVisibility(state == 0 ? View.VISIBLE : View.GONE);
                        }
                    });
                    mFetcher.loadImage(task, line2_0_img);
                } else {
                    line2_0_img.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * The overlay is the same view the end-of-play handler uses for the ad picture. An operator
     * hook may style it; without the hook, it shows the trial-over background and tip in white 28
     * dp text with 80 dp top padding. Turning it off hides it and clears its text.
     */
    private void toggleTryWatchOver(boolean trial) {
        final TextView tv = (TextView) findViewById(R.id.detail_video_ad_pic);
        Log.d(TAG, "toggleTryWatchOver trialWatchOver =" + trial);
        if (trial) {
            if (StbApp.sApp.mOpApp.commonOp(20, tv, movieInfo, seriesInfo) == null) {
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
        getVodActivity().mHandler.removeMessages(VideoPlayerActivity.MSG_PROGRAM_EXPOSURE_COLLECT);
        mHandler.removeCallbacksAndMessages(null);
        if (!getVodActivity().isPause) {
            getVodActivity().rootView.setBackgroundColor(0xff000000);
            Log.d(TAG,"onHide needShowTryWatchTip = " + needShowTryWatchTip);
            if (needShowTryWatchTip) {
                getVodActivity().switchVideo(false, 0, 0, -1, -1);
            }
            getUIManager().showUI(UIManager.ID_UI_VOD_WATCH, null);//切回视频
            StbApp.sApp.mOpApp.commonOp(37, getVodActivity().vodInfo);
            Log.d(TAG, "onHide trialWatchOver =" + getVodActivity().trialWatchOver);
            // A finished trial opens the trial-over UI. For an unpurchased title whose
            // free_trial_type is not 2, a positive trial time shows the trial tip unless an ad is
            // in play state 1. A non-empty preview relation shows nothing here, and any other case
            // opens the trial-over UI.
            if (getVodActivity().trialWatchOver) {
                getVodActivity().openVodTryWatchOverUiByStrategy();
            } else {
                if (movieInfo != null && movieInfo.is_purchased == 0 && movieInfo.free_trial_type != 2) {
                    Log.d(TAG, "onHide needShowTryWatchTip = " + needShowTryWatchTip + ";free_trial_time = " + movieInfo.free_trial_time);
                    if (movieInfo.free_trial_time > 0 && needShowTryWatchTip) {
                        AdListResp.AdItem adItem = null;
                        if (getVodActivity().videoPlayerControl != null) {
                            adItem = getVodActivity().videoPlayerControl.getPlayingAd();
                        }
                        Log.d(TAG, "onHide " + (adItem == null ? "adItem is null" : "_playState = " + adItem._playState));
                        //试看
                        if (!(adItem != null && adItem._playState == 1)) {
                            getUIManager().showUI(119, null);
                        }
                    } else if (movieInfo.preview_relation != null && movieInfo.preview_relation.size() > 0) {
                        //其它试看
                    } else if (movieInfo != null) {
                        Log.d(TAG, "onHide show tryWatchOver for preview");
                        getVodActivity().openVodTryWatchOverUiByStrategy();
                    }
                }
            }
            getVodActivity().onDetailsChange(false);
        }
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
     * Shows whatever text the error view already holds. The provider image is raised so it stays
     * visible over the error.
     */
    private void showVideoErrorTips() {
        ssError.setVisibility(View.VISIBLE);
        providerImage.bringToFront();
    }

    /**
     * The activity's scene module may render the message itself. Otherwise the error view takes
     * the details_lite_error theme style, made non-focusable, and the message as HTML.
     */
    private void showVideoErrorTips(String msg) {
        providerImage.bringToFront();
        if (handleVideoErrorTips(msg)) {
            return;
        }

        ThemeManager.ButtonItem item = ThemeManager.getButton("details_lite_error");
        Log.d(TAG, "showVideoErrorTips msg=" + msg + ", buttonItem=" + item);
        if (item != null) {
            item.focusable = false;
            ThemeWidgetBuilder.setBgStyle(ssError, theme, item, 0);
            ThemeWidgetBuilder.setTextStyle(theme, item, ssError);
        }
        StringConfig.setHtmlText(ssError, msg);
        ssError.setVisibility(View.VISIBLE);
    }

    private void clearVideoErrorTips() {
        ssError.setText("");
        ssError.setVisibility(View.GONE);
    }

    /**
     * Handler message ids: progress polling and the end-of-play ad picture.
     */
    public static final int MSG_VIDEO_PROGRESS = 1;
    public static final int MSG_VIDEO_PLAY_END = 15;
    public static final int MSG_COLLECT_DOWN = 9;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the fragment. Every
     * message reads the player control from the activity at handling time.
     */
    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            VideoPlayerListener mPlayerControl = getVodActivity().videoPlayerControl;
            switch (msg.what) {
                case MSG_VIDEO_PROGRESS:
                    if (mPlayerControl != null) {
                        if (mPlayerControl.getCurrentPosition() != 0 && mPlayerControl.getDuration() != 0) {
                            // Percentage of the position over the duration; for example 30000 of
                            // 120000 gives 25. A zero position or duration skips the update but
                            // keeps polling.
                            int pos = (int) (mPlayerControl.getCurrentPosition() * 1f / mPlayerControl.getDuration() * 100f);
                            mVedioProgress.setProgress(pos);
                        }
                        // Polling continues every second only while a player control exists;
                        // onHide removes all messages.
                        mHandler.removeMessages(MSG_VIDEO_PROGRESS);
                        mHandler.sendEmptyMessageDelayed(MSG_VIDEO_PROGRESS, 1000);
                    }
                    break;

                case MSG_VIDEO_PLAY_END:
                    final View iv = findViewById(R.id.detail_video_ad_pic);
                    // After playback ends, the ad picture shows the theme's detail ad image when
                    // configured; otherwise it is hidden.
                    if (BusinessConfig.sShowDetailAdAfterEndPlay) {
                        iv.setVisibility(View.VISIBLE);
                        if (theme.detailAdImage != null) {
                            theme.loadImage(iv, theme.detailAdImage, mFetcher);
                        }
                    } else {
                        iv.setVisibility(View.GONE);
                    }
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Makes the pager focusable, which initView had turned off, and builds the line list, adding
     * the theme's end line of type 10 when it exists. A first call creates the adapter; later
     * calls from onDataChange swap the items in place.
     */
    void setupContentAdapter() {
        contentPager.setFocusable(true);
        LineAdapter lineAdapter = (LineAdapter) contentPager.getAdapter();
        List<MenuLineEntry> lineEntries = generateMenuEntries();
        ThemeManager.ButtonItem item = ThemeManager.getButton("portal_end_line");
        Log.d(TAG, "setupContentAdapter item = " + item);
        if (item != null) {
            lineEntries.add(calcHeight(new MenuLineEntry(10, null, item)));
        }

        if (lineAdapter == null) {
            contentPager.setAdapter(new LineAdapter(lineEntries));//set adapter
        } else {
            lineAdapter.setItems(lineEntries);
        }
    }

    /**
     * Builds the lines in order: template ad line, episode line, bottom1 ad, then the
     * recommendation lines, then the bottom2 ad. With template recommends, those ids set the order
     * and content. Otherwise related programs are used, plus guess-you-like when
     * sDetailsUserRecommend is set. The episode line type starts as 1 for idxType 1 and 2
     * otherwise. It is forced to 2 for configured content types, and the template may change it.
     */
    private List<MenuLineEntry> generateMenuEntries() {
        List<MenuLineEntry> menus = new ArrayList<MenuLineEntry>();
        long idxType = getVodActivity().idxType;
        long content_type = getVodActivity().contentType;
        Log.d(TAG,"generateMenuEntries idxType = " + idxType + " ,content_type :" + content_type);
        int type = idxType == 1 ? 1 : 2;
        if (BusinessConfig.sVodDetailsShowPosterSeriesContentTypes != null) {
            Set<String> vodContentTypes = new HashSet<>(Arrays.asList(BusinessConfig.sVodDetailsShowPosterSeriesContentTypes.split(",")));
            if (vodContentTypes.contains(String.valueOf(content_type))) {
                type = 2;
            }
        }

        Template.ExtendContent template = getVodActivity().templateConfig;
        // ad after detail line
        if (template != null && template.ads != null) {
            // Template ad ids are pipe-separated and resolved against the activity's ads_list in
            // addAds.
            String[] adIds = template.ads.split("\\|");
            addAds(menus, adIds);
        }

        type = MenuLineEntry.getSeriesType(getVodActivity().templateConfig, type);
        Log.d(TAG, "generateMenuEntries type = " + type);
        String name = StringConfig.sVODDetailCollectList;
        // The episode line appears only when there is more than one episode, by total or by list
        // size.
        if (seriesInfo != null && seriesInfo.video_list != null && seriesInfo.video_list.size() > 0
                && (seriesInfo.series_total > 1 || seriesInfo.video_list.size() > 1)) {
            MenuLineEntry menuLineEntry = new MenuLineEntry(type, name, DetailUtils.toProgramList(seriesInfo, getVodActivity().seriesId));
            if (BusinessConfig.sSPIQiyiProviderIds != null && BusinessConfig.sSPIQiyiProviderIds.contains(seriesInfo.providerid)) {
                menuLineEntry.imgKey = "480x270";
            }
            menus.add(calcHeight(menuLineEntry));
        } else if (BusinessConfig.sDetailsSeriesEventInfo && seriesEventInfo != null && seriesEventInfo.series_event.get(0).event_list.size() > 1) {
            menus.add(calcHeight(new MenuLineEntry(type, name, DetailUtils.changeEventLiteToProgram(seriesEventInfo))));
        }

        // ad after detail line
        String adid = BusinessConfig.getExtOption("adid_details_bottom1");
        if (!TextUtils.isEmpty(adid)) {
            menus.add(calcHeight(new MenuLineEntry(7, null, adid)));
        }

        if (template != null && template.recommends != null) {//custom recommend

            String[] ids = template.getOrderedFuncIds(template.recommends);
            Log.d(TAG, "template recommends: " + Arrays.toString(ids));
            for (final String id : ids) {
                if ("rc".equals(id)) {//相关推荐
                    addProgramList(menus, 0, StringConfig.sHomedRecommendRelate, BusinessConfig.sDetailsMaxRecommends);
                } else if ("ru".equals(id)) {
                    addProgramList(menus, 4, StringConfig.sHomedYouLike, -1);
                } else if ("str".equals(id)) {
                    addStars(menus);
                } else if ("rs".equals(id)) {
                    // When the subject list is not loaded yet, it is requested. The manager's
                    // onDataChange then rebuilds the pager with it.
                    if (!addProgramList(menus, 6, StringConfig.sHomedSubjectList, -1)) {
                        dataManager.request(6);
                    }
                } else if ("p34".equals(id)) {// series extend
                    // The "p34" id adds a type-2 line of extended series videos, shown under the
                    // trailer label.
                    if (getVodActivity().extSeriesVideoList != null) {
                        menus.add(calcHeight(new MenuLineEntry(2, StringConfig.sVODDetailTrailer, DetailUtils.toProgramList(seriesInfo, getVodActivity().extSeriesVideoList, getVodActivity().seriesId))));
                    }
                }
            }
            // ad aft recommends
            String adid2 = BusinessConfig.getExtOption("adid_details_bottom2");
            Log.d(TAG, "adid_details_bottom2 = " + adid2);
            if (!TextUtils.isEmpty(adid2)) {
                menus.add(calcHeight(new MenuLineEntry(7, null, adid2)));
            }
            return menus;
        }

        addProgramList(menus, 0, StringConfig.sHomedRecommendRelate, BusinessConfig.sDetailsMaxRecommends);
        // 猜你想看
        if (BusinessConfig.sDetailsUserRecommend) {
            addProgramList(menus, 4, StringConfig.sHomedYouLike, -1);
        }
        // ad 2 last
        String adid2 = BusinessConfig.getExtOption("adid_details_bottom2");
        Log.d(TAG, "adid_details_bottom2 = " + adid2);
        if (!TextUtils.isEmpty(adid2)) {
            menus.add(calcHeight(new MenuLineEntry(7, null, adid2)));
        }
        return menus;
    }

    /**
     * Adds the star line only when stars are enabled and the manager already holds a non-empty
     * list.
     */
    private void addStars(List<MenuLineEntry> menus) {
        if (!BusinessConfig.sDisableStars) {//主演列表
            List<RespStarList.Star> starList = dataManager.getStarList();
            if (starList != null && starList.size() > 0) {
                menus.add(calcHeight(new MenuLineEntry(3, StringConfig.sHomedStarList, DetailUtils.starListToProgram(starList))));
            }
        }
    }

    /**
     * Picks the activity's ad programs in template id order; an id that matches several programs
     * adds each of them. The line is added whenever ads_list exists and ids were given, even if
     * nothing matched.
     */
    private void addAds(List<MenuLineEntry> menus, String[] adIds) {
        if (getVodActivity().ads_list != null && adIds.length > 0) {
            List<Program> programs = new ArrayList<>();
            for (String ad : adIds) {
                for (Program program : getVodActivity().ads_list) {
                    if (ad.equals(String.valueOf(program.id))) {
                        programs.add(program);
                    }
                }
            }
            menus.add(calcHeight(new MenuLineEntry(6, StringConfig.sVodDetailLineAd, programs)));
        }
    }

    /**
     * Returns true when the manager had data for the type, even if the line was then skipped.
     * Lists whose limit is less than size - 1 are cut to the first sDetailsMaxRecommends items,
     * the value the only caller with a positive limit passes. Example: a limit of 10 cuts a list
     * of 12 to 10 but leaves a list of 11 as it is.
     */
    private boolean addProgramList(List<MenuLineEntry> menus, int type, String label, int maxCount) {
        List<Program> dataList = dataManager.getProgramList(type);
        if (dataList != null && dataList.size() > 0) {
            if (maxCount > 0 && maxCount < dataList.size() - 1) {
                dataList = dataList.subList(0, BusinessConfig.sDetailsMaxRecommends);
            }
            // Subject lists under 3 items are dropped, and returning true keeps the caller from
            // requesting them again.
            if (type == 6 && dataList.size() < 3) {
                Log.d(TAG, "Subject recommend ignored count = " + dataList.size());
                return true;
            }
            StaticResources.processSceneTags("S7", dataList);
            int entryType = 3;
            if (type == 6) entryType = 5;
            Log.d(TAG, "label = " + label + ";entryType = " + entryType);
            // Guess-you-like is split into rows of 6 with at most 12 items: 15 gives two rows of
            // 6, dropping 3, and 9 gives rows of 6 and 3. The second row has an empty label.
            if (TextUtils.equals(label, StringConfig.sHomedYouLike)) {
                int size = dataList.size();
                if (size >= 12) {
                    menus.add(calcHeight(new MenuLineEntry(entryType, label, dataList.subList(0, 6))));
                    menus.add(calcHeight(new MenuLineEntry(entryType, "", dataList.subList(6, 12))));
                } else if (size > 6 && size < 12) {
                    menus.add(calcHeight(new MenuLineEntry(entryType, label, dataList.subList(0, 6))));
                    menus.add(calcHeight(new MenuLineEntry(entryType, "", dataList.subList(6, dataList.size()))));
                } else {
                    menus.add(calcHeight(new MenuLineEntry(entryType, label, dataList)));
                }
            } else {
                menus.add(calcHeight(new MenuLineEntry(entryType, label, dataList)));
            }


            return true;
        }
        return false;
    }

    /**
     * Stamps the current index and 54 px padding, then sets heightFactor from a pixel height on a
     * 480 base, which LineAdapter returns as the page width. Defaults are 320, or 267 for unnamed
     * type 3. Type 1 uses 125 for 10 or fewer items, else the dimen option, default 180. Type 2
     * uses 250, type 4 265 or 320, 5 312, 7 114, 10 100, and 11 250 or 310. Example: type 2 gives
     * 250 / 480 ≈ 0.52.
     */
    private MenuLineEntry calcHeight(MenuLineEntry menuLineEntry) {
        menuLineEntry.currentIdx = currentIdx;
        int pxHeight = 320;
        menuLineEntry.padding = 54;
        switch (menuLineEntry.type) {
            case 1:
                List<Program> list = (List<Program>) menuLineEntry.data;
                Log.d(TAG,"calcHeight data size=" + (list != null ? list.size() : 0));
                if (list != null && list.size() <= 10) {
                    pxHeight = 125;
                } else {
                    pxHeight = BusinessConfig.getExtNumOption("dimen.vod.poster.ji", 180).intValue();
                }
                break;
            case 2:
                pxHeight = 250;
                break;
            case 3:
                if (TextUtils.isEmpty(menuLineEntry.name)) {
                    pxHeight = 267;
                }
                break;
            case 4:
                List<Program> list2 = (List<Program>) menuLineEntry.data;
                if (list2 != null && list2.size() <= 9) {
                    pxHeight = 265;
                } else {
                    pxHeight = 320;
                }
                break;
            case 5:
                pxHeight = 312;
                break;
            case 7:
                pxHeight = 114;
                break;
            case 10:
                pxHeight = 100;
                break;
            case 11:
                List<Program> list3 = (List<Program>) menuLineEntry.data;
                if (list3 != null && list3.size() <= 10) {
                    pxHeight = 250;
                } else {
                    pxHeight = 310;
                }
                break;
        }

        menuLineEntry.heightFactor = pxHeight / 480.0f;
        return menuLineEntry;
    }

    @Override
    public void onDataChange(int type, List<Program> dataList) {
        Log.d(TAG, "onRecommendDataChange type = " + type + ", size=" + (dataList == null ? 0 : dataList.size()));
        if (movieInfo != null || eventInfo != null) {
            setupContentAdapter();
        }
    }

    @Override
    public void onDataChange(int type, Object tag) {
        switch (type) {
            case 1001:
                String key = "f";
                updateButton(key);
                break;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    boolean backToTopHintShowed = false;

    @Override
    public void onPageSelected(int position) {
        if (position > 0 && !backToTopHintShowed) {
            if (!Messager.getInstance(getActivity()).isShowing()) {
                Messager.show(null, null, 4, 3000);
            }
            backToTopHintShowed = true;
        } else if (position == 0 && backToTopHintShowed) {
            backToTopHintShowed = false;
        }

        // Recomputes the drawing order with the comparator, which depends on the new current item.
        contentPager.updateDrawingOrder();

        // Sets the scene track info for the focused line. Any pending exposure report is
        // cancelled, and for related, guess-you-like and trailer lines a new one is scheduled
        // after sPageBobCollectDuration. Fast paging therefore reports only the line the user
        // stays on.
        View view = contentPager.getCurrentView();
        if (view != null && view.getTag() instanceof MenuLineEntry) {
            MenuLineEntry entry = (MenuLineEntry) view.getTag();
            setTrackInfo(entry);
            getVodActivity().mHandler.removeMessages(VideoPlayerActivity.MSG_PROGRAM_EXPOSURE_COLLECT);
            if (TextUtils.equals(entry.name, StringConfig.sHomedRecommendRelate) ||
                    TextUtils.equals(entry.name, StringConfig.sHomedYouLike) ||
                    TextUtils.equals(entry.name, StringConfig.sVODDetailTrailer)) {
                Log.i(TAG, "onPageSelected exposure : " + entry.name);
                Message message = getVodActivity().mHandler.obtainMessage(VideoPlayerActivity.MSG_PROGRAM_EXPOSURE_COLLECT, entry.data);
                getVodActivity().mHandler.sendMessageDelayed(message, BusinessConfig.sPageBobCollectDuration);
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onGlobalFocusChanged(View oldFocus, View newFocus) {
        contentPager.post(new Runnable() {
            @Override
            public void run() {
                boolean isBig = true;
                if (contentPager.hasFocus()) {
                    View view = contentPager.getCurrentView();
                    if (view != null && view.getTag() instanceof MenuLineEntry) {
                        MenuLineEntry entry = (MenuLineEntry) view.getTag();
                        Log.d(TAG,"onGlobalFocusChanged entry.type = " + entry.type + ";entry.name = " + entry.name);
                        // the top panel stays big only for episode lines (trailer line excluded)
                        if (entry.type != 1 && ((entry.type != 2 && entry.type != 11)
                                || TextUtils.equals(StringConfig.sVODDetailTrailer, entry.name))) {
                            isBig = false;
                        }
                    }
                }
                Log.d(TAG,"onGlobalFocusChanged isBig = " + isBig);
                switchTopPanel(isBig);
            }
        });
    }

    /**
     * Page type equals the entry type, so createView builds the matching line class through
     * MenuLineEntry.createLine and pages are reused per type. bindData stamps bindPosition and
     * sets the entry as the page tag, which the pager comparator and focus logic read.
     */
    protected class LineAdapter extends ArrayPagerAdapter<MenuLineEntry> implements ViewPager2.FastRebind {

        public LineAdapter(List<MenuLineEntry> items) {
            setItems(items);
        }

        @Override
        public void bindData(View page, int position) {
            BaseMenuLine v = (BaseMenuLine) page;
            // bind data
            MenuLineEntry item = getItem(position);
            item.bindPosition = position;
            v.setLineEntry(item);
            v.setTag(item);// set entry to view's tag
            // Image ad lines get the Details_ad2 frame for the bottom1 ad id and Details_ad3 for
            // others.
            if (v instanceof MenuLineImgAd) {
                String adId = (String) item.data;
                String tag = BusinessConfig.getExtOption("adid_details_bottom1");
                Log.d(TAG, "bindData adId = " + adId + ";tag = " + tag);
                ThemeManager.ImageItem imageItem = theme.getImgFile(TextUtils.equals(adId, tag) ? "Details_ad2" : "Details_ad3");
                if (imageItem != null) {
                    BaseImageFetchTask task = mFetcher.getBaseTask(imageItem.url);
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
            // determine view type
            MenuLineEntry nEntry = getItem(position);
            return nEntry.type;
        }

        @Override
        public View createView(ViewGroup container, int position) {
            BaseMenuLine v = MenuLineEntry.createLine(container, getItem(position));//create view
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
     * Each call inflates and shows a new full-screen translucent dialog with the current name,
     * description and star list.
     */
    public void showPopup() {

        View contentView = getActivity().getLayoutInflater().inflate(R.layout.vod_frag_detials_lite_pop, null);
        setupPopup(contentView);
        mDescWindow = new BaseDialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        mDescWindow.setContentView(contentView);
        mDescWindow.show();
    }

    public void hidePopup() {
        // Safe to call when no popup exists; onHide calls it every time.
        if (mDescWindow != null && mDescWindow.isShowing()) {
            mDescWindow.dismiss();
        }
        mDescWindow = null;
    }

    /**
     * Fills the popup from data_name and data_desc. The description scrolls and its scrollbar
     * thumb switches drawable with focus. With stars, it shows a circular star pager; without
     * them, the label moves up to a 30 dp top margin and the pager is hidden.
     */
    private void setupPopup(View contentView) {
        Log.i(TAG, "setupPopup");

        View right = contentView.findViewById(R.id.right_wrap);
        View shadow = contentView.findViewById(R.id.shadow);
        TextView title = (TextView) contentView.findViewById(tvkit.item.R.id.title);
        TextView label = (TextView) contentView.findViewById(R.id.label);
        final TextView desc = (TextView) contentView.findViewById(R.id.desc);

        ViewPager2 pager = (ViewPager2) contentView.findViewById(R.id.pager);
        ThemeSelectorHelper.setupSelector(pager.getViewGroupSelector(), theme, true);
        pager.setPageMargin(SysUtils.dp2px(20));
        desc.setMovementMethod(ScrollingMovementMethod.getInstance());

        right.setBackgroundDrawable(StaticResources.buildRoundRect(new int[]{0xdd000000, 0xff000000}, 0));
        shadow.setBackgroundDrawable(StaticResources.buildRoundRect(new int[]{0, 0xdd000000}, 0));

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
            public void onFocusChange(View view, boolean hasFocus) {
                Log.i(TAG, "onFocusChange hasFocus: " + hasFocus);
                SysUtils.setVerticalThumbDrawable(desc, hasFocus ?
                        theme.syncGetImgOrGradient("focus_vertical_thumb_drawable"):
                        theme.syncGetImgOrGradient("normal_vertical_thumb_drawable"));
            }
        });



        List<RespStarList.Star> stars = dataManager.getStarList();
        Log.i(TAG, "setupPopup " + (stars == null ? "starList is null" : "size = " + stars.size()));
        if (stars != null) {
            List<Program> starList = DetailUtils.starListToProgram(stars);
            Log.i(TAG, "setupPopup " + (starList == null ? "starList is null" : "size = " + starList.size()));
            if (starList != null && starList.size() > 0) {
                ProgramAdapter.AdapterHost host = new ProgramAdapter.SimpleAdapterHost() {
                    @Override
                    public int getItemLayoutId() {
                        return R.layout.portal_item_program0;
                    }

                    @Override
                    public String getImgKey(int index) {
                        return "240x240";
                    }

                    @Override
                    public float getPageWidth(int position) {
                        // Each star takes 120 / 600 = 0.2 of the pager width, so five fit per
                        // page.
                        return 120 / 600f;//比例
                    }

                    @Override
                    public void onItemInit(ItemHolder holder) {
                        super.onItemInit(holder);
                        holder.homedProgramView.setNameFocusMode(0);
                        holder.forceImageFocus = true;
                        holder.homedProgramView.mNameOutsideFocusRect = true;
                        holder.homedProgramView.mCornerRadius = SysUtils.dp2px(60);
                        holder.homedProgramView.setNameHeight(SysUtils.dp2px(72));
                        holder.homedProgramView.setTag(R.id.tag_focus_type, new FocusConfig("circle_180").zoom(theme.posterFocusZoom));
                        holder.homedProgramView.mForceNameColorForState = true;
                        holder.homedProgramView.setNameColor(ResUtils.getColorList(theme.secondaryTextFocusColor, theme.primaryTextColor));
                    }

                    @Override
                    public boolean onClick(View view) {
                        // The popup is closed before the default click handling opens the star.
                        hidePopup();
                        return super.onClick(view);
                    }


                };
                pager.setAdapter(new ProgramAdapter(mFetcher, host, starList));
                return;
            }
        }
        //如果没有starList 则desc文字上移
        Log.i(TAG, "setupPopup no stars");
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) label.getLayoutParams();
        params.topMargin = SysUtils.dp2px(30);
        label.setLayoutParams(params);
        pager.setVisibility(View.GONE);

    }

    /**
     * True only when a preview applies, either through the activity's preview state or through an
     * unpurchased title with a positive trial time whose free_trial_type is not 2. The player must
     * also exist, not be playing an ad, and have played at least one second. Example: 800 ms gives
     * 0 after the division, so it returns false.
     */
    private boolean needShowTryWatchTip() {

        VideoPlayerActivity activity = getVodActivity();
        Log.i(TAG, "needShowTryWatchTip " + (activity.vodInfo == null ? "vodInfo is null" :
                "is_purchased = " + activity.vodInfo.is_purchased + ";free_trial_type = " + activity.vodInfo.free_trial_type + ";free_trial_time = " + activity.vodInfo.free_trial_time));
        Log.i(TAG, "needShowTryWatchTip " + (activity.iQiyiState == null ? "iQiyiState is null" :
                "previewTime = " + activity.iQiyiState.previewTime));
        boolean iQiyiPreview = activity.iQiyiState != null && activity.iQiyiState.previewTime > 0;
        boolean commonPreview = activity.vodInfo != null && activity.vodInfo.is_purchased == 0
                && activity.vodInfo.free_trial_type != 2 && activity.vodInfo.free_trial_time > 0;
        if (iQiyiPreview || commonPreview) {
            VideoPlayerListener c = activity.videoPlayerControl;
            if (c != null) {
                if (c.isPlayingAd()) {
                    Log.i(TAG, "needShowTryWatchTip isPlayingAd");
                    return false;
                }
                //正片起播前 不需要展示
                long elapsed = c.getCurrentPosition();
                elapsed /= 1000;
                Log.i(TAG, "needShowTryWatchTip elapsed = " + elapsed);
                return elapsed > 0;
            }
        }
        return false;

    }

    /**
     * Only related and guess-you-like lines set track info, with separate scene ids for activity
     * type "4" and for other types.
     */
    private void setTrackInfo(MenuLineEntry entry) {
        VideoPlayerActivity vpa = getVodActivity();
        Log.d(TAG, "setTrackInfo " + (vpa != null ? "type = " + vpa.type : "vpa is null") + (entry != null ? ", name = " + entry.name : " ,entry is null"));
        if (entry == null  || vpa == null) {
            return;
        }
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

    /**
     * Returns true when the activity's scene module displayed the message in the error view, so
     * the default styling is skipped.
     */
    private boolean handleVideoErrorTips(String msg) {
        VideoPlayerActivity activity = getVodActivity();
        boolean handled = false;
        if (activity != null && activity.mSceneItem != null) {
            SceneItem sceneItem = activity.mSceneItem;
            Log.d(TAG,"handleVideoErrorTips " + sceneItem);
            handled = activity.handleModule(sceneItem,ssError,msg);
        }
        Log.d(TAG,"handleVideoErrorTips handled = " + handled);
        return handled;
    }

    /**
     * Takes the tag image URL at position 11 and, when a rights image name is configured, replaces
     * the file name after the last slash. Example: ".../img/a.png" with name "b.png" gives
     * ".../img/b.png". A URL with no slash, or only a leading one, is left as it is.
     */
    private String getVipUrl(VideoPlayerActivity activity) {
        String vipUrl = activity.getTagImageUrlByPosition(11);
        if (!TextUtils.isEmpty(vipUrl)) {
            int lastSlashIndex = vipUrl.lastIndexOf('/');
            String imageName = StringConfig.getExtString("detail_3_rights_name");
            Log.d(TAG, "getVipUrl imageName = " + imageName);
            if (lastSlashIndex > 0 && !TextUtils.isEmpty(imageName)) {
                String prefix = vipUrl.substring(0, lastSlashIndex + 1);
                vipUrl = prefix + imageName;
            }
        }
        return vipUrl;
    }
}
