/*
 * Shows the fullscreen details page over the player activity: title, info line, description,
 * provider badges, action buttons, and a vertical pager of content lines such as episodes, ads,
 * recommendations and stars. onRefresh copies the media objects from the activity and checks
 * whether the video id changed. It then fills the text through the show* methods and rebuilds the
 * pager lines through setupContentAdapter. Recommendation data arriving later through onDataChange
 * rebuilds those lines again. Focus moving into the pager calls switchTopPanel to shrink the video
 * into a small window, and Up or Back brings the fullscreen layout back. While the small window is
 * shown, mHandler polls playback progress once per second.
 */
package com.melsadex.join.topway.homed.vod.ui.homed;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.VerticalViewPager2;
import android.support.v4.view.ViewPager2;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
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
import cn.melsadex.android.otto.OttoUtils;
import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.widget.ArrayPagerAdapter;
import cn.melsadex.android.widget.SelectorRelativeLayout;

import com.melsadex.join.homed.lib.data.BaseMedia;
import com.melsadex.join.homed.lib.data.BaseResponse;
import com.melsadex.join.homed.lib.data.HomedAPI;
import com.melsadex.join.homed.lib.data.Template;
import com.melsadex.join.homed.lib.data.ad.AdListResp;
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
import com.melsadex.join.homed.stb.account.admin.AccountPlayTimeTracker;
import com.melsadex.join.homed.stb.commonui.view.MarqueeText;
import com.melsadex.join.homed.stb.domain.ErrorCodeMapItem;
import com.melsadex.join.homed.stb.domain.SceneItem;
import com.melsadex.join.homed.stb.util.DetailUtils;
import com.melsadex.join.homed.stb.util.LocalIntentUtils;
import cn.melsadex.android.res.ResUtils;
import com.melsadex.join.homed.stb.util.ToastTools;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.homed.stbportal.ThemeSelectorHelper;
import com.melsadex.join.homed.stbportal.ThemeWidgetBuilder;
import com.melsadex.join.homed.stbportal.domain.FocusConfig;
import com.melsadex.join.homed.stbportal.ui.widget.ItemHolder;
import com.melsadex.join.homed.stbportal.ui.widget.ProgramAdapter;
import com.melsadex.join.protocol.a7.ServiceHelper;
import com.melsadex.join.topway.homed.live.Messager;
import com.melsadex.join.topway.homed.live.manager.UIManager;
import com.melsadex.join.topway.homed.live.manager.impl.BaseUIManagerImpl;
import com.melsadex.join.topway.homed.vod.BaseFragment;
import com.melsadex.join.topway.homed.vod.ICHelper;
import com.melsadex.join.topway.homed.vod.IHomedADProvider;
import com.melsadex.join.topway.homed.vod.OrderedRelativeLayout;
import com.melsadex.join.topway.homed.vod.RecommendManager;
import com.melsadex.join.topway.homed.vod.VideoPlayerActivity;
import com.melsadex.join.topway.homed.vod.video.VideoPlayerListener;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class VodDetailsFullscreenFragment extends BaseFragment implements
		View.OnClickListener, IVodDetails,
		RecommendManager.OnDataChangeListener,
		VerticalViewPager2.OnPageChangeListener, ViewTreeObserver.OnGlobalFocusChangeListener {

	/**
	 * Handled by mHandler: shows the end-of-play ad picture, with the theme's detailAdImage when
	 * it is set, if BusinessConfig.sShowDetailAdAfterEndPlay is on, and hides it otherwise.
	 */
	public static final int MSG_VIDEO_PLAY_END = 15;
	protected ImageView vip_provider_img;
	protected ImageView provider_img;
	protected LinearLayout provider_img_wrapper;

	private String provider_name;
	String providerId = null;
	private boolean enableShowVipProviderImg = true;
	/**
	 * 0 for a single item, 1 for a numbered series, and 2 when idx_type is 2 or 3 or the first
	 * index has 8 or more characters. Set in showSeriesInfo or showSeriesEventInfo and read by
	 * showInfo to choose the total-count suffix.
	 */
	private int videoType = 0;

	/** 显示精彩视频上面的区域，默认 */
	protected boolean isScrollUp = false;
	/**
	 * In dp. Used as the desc_wrap top margin while the details panel is expanded; adjustTopOffset
	 * replaces the 400 default once the provider row and first line are known.
	 */
	int topOffset = 400;
	protected LinearLayout btn_line;
	protected View shadow_top;
	protected View desc_wrap;
	protected View play_layout;
	protected ImageView order_status_img;
	private ProgressBar mVedioProgress;
	protected TextView line2_title;
	protected TextView line2_0_title;
	protected ImageView line2_0_img;
	protected TextView line3_title;

	protected ImageView arrow_down;

	private Video movieInfo;

	private Event eventInfo;

	public SeriesInfo seriesInfo;

	public RespSeriesEventList seriesEventInfo;

	/**
	 * Rows currently handed to the pager, rebuilt by setupContentAdapter. switchTopPanel(false)
	 * and the post in setupContentAdapter read entry 0 to decide which page to fade, so a
	 * populated list is expected before the small-video state is left.
	 */
	List<MenuLineEntry> lineEntries;

	public ImageFetcher mFetcher;

	/**
	 * Index of the playing item. calcHeight copies it into every MenuLineEntry so each line can
	 * mark the current episode.
	 */
	public String currentIdx;

	RecommendManager dataManager;

	private RespAuthorityInfo authInfo;

	/**
	 * Keeps the back-to-top hint to one showing per trip away from page 0. onPageSelected sets it
	 * on the first move below page 0 and clears it on return to page 0.
	 */
	boolean backToTopHintShowed = false;

	View root;
	public SelectorRelativeLayout mContent;
	VerticalViewPager2 contentPager;
	protected String data_name;
	protected String data_desc;
	private ThemeManager.Theme theme;
	private MarqueeText name;
	private TextView mDesc;

	public static final int MSG_VIDEO_PROGRESS = 1;
	private String videoId;
	/**
	 * Created with the default constructor, so it runs on the thread that built the fragment. The
	 * UI work in handleMessage relies on that being the main thread.
	 */
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			VideoPlayerListener videoPlayerControl = getVodActivity().videoPlayerControl;
			switch (msg.what) {
			case MSG_VIDEO_PROGRESS:
				if (videoPlayerControl != null) {
					if (videoPlayerControl.getCurrentPosition() != 0
							&& videoPlayerControl.getDuration() != 0) {
						// The float cast comes before the division so integer division cannot
						// truncate to 0. For example, position 30000 and duration 120000 give 0.25
						// * 100 = 25 percent. The zero checks above skip the division before
						// playback has a duration.
						int p = (int) ((float) videoPlayerControl
								.getCurrentPosition()
								/ videoPlayerControl.getDuration() * 100f);
						mVedioProgress.setProgress(p);
					}
					// Removing before re-sending keeps exactly one pending tick. The loop stops
					// when videoPlayerControl is null, or when switchTopPanel(false) or onHide
					// removes the message.
					mHandler.removeMessages(MSG_VIDEO_PROGRESS);
					mHandler.sendEmptyMessageDelayed(MSG_VIDEO_PROGRESS, 1000);

				}
				break;

			case MSG_VIDEO_PLAY_END:
				View iv = findViewById(R.id.detail_video_ad_pic);
				// The flag decides visibility each time the message arrives. The theme image is
				// only loaded when the theme defines one, so the view can be shown with whatever
				// it already holds.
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

	private TextView fsError;

	private TextView ssError;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container) {
		root = inflater.inflate(R.layout.vod_frag_details_fullscreen,
				container, false);
		// theme must be assigned before initView, which reads colours, text sizes and images from
		// it.
		theme = ThemeManager.mainTheme;
		initView();
		return root;
	}

	/**
	 * Reports one page view. When sEnableCollectV3 is on it goes through V3TrackHelper with a
	 * Program built from the activity's fields; otherwise it goes through AppICHelper with fixed
	 * action values.
	 */
	private void collectPageInfoData() {
		if (BusinessConfig.sEnableCollectV3) {
			Program program = new Program();
			String id = getVodActivity().id;
			// id and type are parsed only when they are all digits, so a non-numeric value leaves
			// the Program default in place instead of throwing.
			if (!TextUtils.isEmpty(id) && TextUtils.isDigitsOnly(id)) {
				program.id = Integer.parseInt(id);
			}
			String type = getVodActivity().type;
			if (!TextUtils.isEmpty(type) && TextUtils.isDigitsOnly(type)) {
				program.type = Integer.parseInt(type);
			}
			program._subject_id_ = getVodActivity()._subject_id_;
			program.datafrom = getVodActivity()._datafrom;
			program.name = getVodActivity().name;
			V3TrackHelper.PageTrackInfo pageTrackInfo = V3TrackHelper.me
					.getPageTrackInfo("2", "0", "0", "", "", "", program,
							"MS005", "SS200");
			V3TrackHelper.me.trackPage(pageTrackInfo);
		} else {
			AppICHelper.PageInfoAction pageInfoAction = new AppICHelper.PageInfoAction();
			String onClickType = "2";
			pageInfoAction.onClickType = onClickType;
			String ElementType = "13";
			pageInfoAction.ElementType = ElementType;
			String PageURL = VodDetailsFullscreenFragment.class.getName();
			pageInfoAction.PageURL = PageURL;
			int blockId = 0;
			if (getVodActivity() != null
					&& !TextUtils.isEmpty(getVodActivity()._subject_id_)) {
				String BlockId = getVodActivity()._subject_id_;
				pageInfoAction.BlockId = BlockId;
				// A subject id that is not numeric still goes into pageInfoAction.BlockId as text,
				// while the numeric blockId stays 0.
				try {
					blockId = Integer.parseInt(BlockId);
				} catch (NumberFormatException e) {
					e.printStackTrace();
					Log.d(TAG, "collectPageInfoData e = " + e);
				}
			}
			Log.d(TAG, "collectPageInfoData blockId = " + blockId
					+ ";BlockId  = " + pageInfoAction.BlockId);

			AppICHelper.me.trackPageInfo(2, 0L, 0L, "0", null, 0L, 0,
					blockId, null, null, null, null, null, 0L, pageInfoAction);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The recommend manager and image fetcher are owned by the activity and shared.
		// Registering as the listener here means recommendation results reach onDataChange;
		// onDestroy removes the listener again.
		this.useJoinFocusFinder = true;
		dataManager = getVodActivity().mRecommendManager;
		mFetcher = getVodActivity().mFetcher;
		dataManager.setOnDataChangeListener(this);
		dataManager.setType(-1);

		ThemeSelectorHelper.setupSelector(mContent.getViewGroupSelector(),
				theme, true);
	}

	@Override
	public void onDestroyView() {
		// Detaching the adapter lets the pager drop its line pages before the fragment's views go
		// away.
		if (contentPager != null) {
			contentPager.setAdapter(null);
		}
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregistering stops RecommendManager from calling back into a destroyed fragment.
		dataManager.setOnDataChangeListener(null);
	}

	public View findViewById(int id) {
		// Returns null before onCreateView has inflated root.
		return root == null ? null : root.findViewById(id);
	}

	public View getCurrentFocus() {
		return root == null ? null : root.findFocus();
	}

	public void initView() {
		Log.d(TAG, "initView");
		mContent = (SelectorRelativeLayout) findViewById(R.id.program_detail_new_layout);
		contentPager = (VerticalViewPager2) findViewById(R.id.vpager);
		shadow_top = findViewById(R.id.shadow_top);
		Drawable shadowImg;
		shadowImg = theme.syncGetImgOrGradient("recommend_lite_shadow");
		Log.d(TAG,
				"initView "
						+ (shadowImg == null ? "shadowImg is null"
								: "shadowImg = " + shadowImg
										+ ";getConstantState = "
										+ shadowImg.getConstantState())
				+ ";getBackground = " + shadow_top.getBackground());
		// Used when the theme has no shadow image: a top-to-bottom gradient from fully transparent
		// to opaque black, so the text over the video stays readable.
		if (shadowImg == null) {
			shadowImg = StaticResources.buildRoundRect(new int[] { 0x00000000,
					0xbb000000, 0xe1000000, 0xee000000, 0xf0000000,
					0xff000000, }, GradientDrawable.Orientation.TOP_BOTTOM, 0);
		}
		shadow_top.setBackgroundDrawable(shadowImg);
		desc_wrap = findViewById(com.melsadex.join.ui.ext.R.id.desc_wrap);
		play_layout = findViewById(R.id.video_layout);
		mVedioProgress = (ProgressBar) mContent
				.findViewById(R.id.play_progressbar);
		ThemeWidgetBuilder.setVideoProgress(mVedioProgress, theme);
		mDesc = (TextView) mContent.findViewById(R.id.desc);
		mDesc.setVisibility(View.GONE);
		name = (MarqueeText) mContent.findViewById(R.id.vod_name);
		line2_0_img = (ImageView) mContent.findViewById(R.id.line2_0_img);
		vip_provider_img = (ImageView) mContent
				.findViewById(R.id.vip_provider_img);
		provider_img = (ImageView) mContent.findViewById(R.id.provider_img);
		line2_0_title = (TextView) mContent.findViewById(R.id.line2_0_title);
		line2_title = (TextView) mContent.findViewById(com.melsadex.join.ui.star.R.id.line2_title);
		line3_title = (TextView) mContent.findViewById(com.melsadex.join.ui.star.R.id.line3_title);
		provider_img_wrapper = (LinearLayout) mContent
				.findViewById(R.id.provider_img_wrapper);
		btn_line = (LinearLayout) mContent.findViewById(R.id.btn_wrap);
		arrow_down = (ImageView) mContent.findViewById(R.id.arrow_down);
		contentPager
				.setScroller(new Scroller(contentPager.getContext(),
						new AccelerateDecelerateInterpolator()));
		// The pager stays unfocusable until setupContentAdapter gives it lines, so D-pad focus
		// cannot land in an empty pager.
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
		fsError = (TextView) mContent.findViewById(R.id.fs_error);
		ThemeWidgetBuilder.setDefaultTextStyle(theme, fsError,
				theme.textDp28);
		ssError = (TextView) mContent.findViewById(R.id.ss_error);
		ThemeWidgetBuilder.setDefaultTextStyle(theme, ssError,
				theme.textDp20);
	}

	/**
	 * 切换精彩视频，和上面的区域
	 */
	public void switchTopPanel(boolean scrollUp) {
		Log.d(TAG, "switchTopPanel: scrollUp = " + scrollUp
				+ ";this.isScrollUp = " + isScrollUp);
		// Focus callbacks call this often. The early return means the video window is only resized
		// and the layout only rewritten when the mode really changes.
		if (this.isScrollUp == scrollUp)
			return;
		play_layout.setVisibility(scrollUp ? View.VISIBLE : View.GONE);
		shadow_top.setVisibility(scrollUp ? View.GONE : View.VISIBLE);
		btn_line.setVisibility(scrollUp ? View.GONE : View.VISIBLE);
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) desc_wrap
				.getLayoutParams();
		// The collapsed details layout uses a 54 dp left margin and the topOffset from
		// adjustTopOffset. The small-video layout uses a 72 dp top margin, matching the video
		// window's top, and a fixed 160 dp height.
		lp.leftMargin = SysUtils.dp2px(scrollUp ? 0 : 54);
		lp.topMargin = SysUtils.dp2px(scrollUp ? 72 : this.topOffset);

		lp.height = scrollUp ? SysUtils.dp2px(160) : RelativeLayout.LayoutParams.WRAP_CONTENT;
		desc_wrap.setPadding(SysUtils.dp2px(scrollUp ? 32 : 0),
				SysUtils.dp2px(scrollUp ? 10 : 0), 0, 0);
		desc_wrap.setBackgroundDrawable(scrollUp ? new ColorDrawable(
				theme.commonItemBgColor) : null);

		if (!scrollUp) {
			// The black colour sits behind the fullscreen video. Because it is a ColorDrawable,
			// the expanding branch below reloads the details background next time.
			getVodActivity().rootView.setBackgroundColor(0xff000000);

			// A width and height of -1 with a 0,0 origin sends the video back to full screen.
			// Progress polling stops because the progress bar belongs to the small layout.
			getVodActivity().switchVideo(false, 0, 0, -1, -1);
			mHandler.removeMessages(MSG_VIDEO_PROGRESS);
			line2_title.setVisibility(View.GONE);
			line2_0_title.setVisibility(View.VISIBLE);
			if (getVodActivity().hasVideoErrorTips) {
				fsError.setVisibility(View.VISIBLE);
			}
			arrow_down.setVisibility(View.VISIBLE);

			// Fades one pager page to alpha 0 while the video is fullscreen. When the first line
			// is an episode type (1, 2 or 11) that is page 1, otherwise page 0. The
			// setupContentAdapter post uses the same rule, and the small-video branch restores
			// alpha 1.
			MenuLineEntry entry = lineEntries.get(0);
			View view = null;
			if (entry.type == 1
					|| entry.type == 2
					|| entry.type == 11) {
				view = contentPager.getViewForPosition(1);
			} else {
				view = contentPager.getViewForPosition(0);
			}
			if (view != null) {
				view.setAlpha(0);
			}
		} else {
			fsError.setVisibility(View.GONE);
			OrderedRelativeLayout rootView = getVodActivity().rootView;
			// The background is reloaded only when it is missing or still the plain colour set on
			// collapse, so an image that is already loaded is not fetched again.
			if (rootView.getBackground() == null
					|| rootView.getBackground() instanceof ColorDrawable) {
				getVodActivity().loadDetailsBg();
			}
			int height = SysUtils.dp2px(160);
			int width = SysUtils.dp2px(284);
			// Small window at 54 dp left and 72 dp top, sized 284 x 160 dp, a 16:9 frame.
			getVodActivity().switchVideo(true, SysUtils.dp2px(54), SysUtils.dp2px(72), width,
					height);
			mHandler.removeMessages(MSG_VIDEO_PROGRESS);
			mHandler.sendEmptyMessage(MSG_VIDEO_PROGRESS);
			// With the provider badge row visible, the info text moves from line2_0_title to
			// line2_title.
			if (provider_img_wrapper.getVisibility() == View.VISIBLE) {
				line2_0_title.setVisibility(View.GONE);
				line2_title.setVisibility(View.VISIBLE);
			}

			arrow_down.setVisibility(View.INVISIBLE);

			// Restores full opacity on every attached page, undoing the fade applied in the
			// fullscreen branch.
			int count = contentPager.getChildCount();
			for (int i = 0; i < count; i++) {
				View view = contentPager.getChildAt(i);
				Log.d(TAG, "switchTopPanel view = " + view + ";alpha"
						+ view.getAlpha());
				if (view != null) {
					view.setAlpha(1);
				}
			}
		}
		this.isScrollUp = scrollUp;
	}

	@Override
	public void onClick(View v) {
		Log.d(TAG, "onClick: " + v.getId());
		int id = v.getId();
		// Only the video area and the layout's play button come through here. The buttons built in
		// setupButtons have their own listener.
		if (id == R.id.video_layout || id == R.id.btn_play) {
			clickPlay();
		}
	}

	@Override
	public void clickPlay() {
		VideoPlayerActivity ctx = getVodActivity();
		// The payment path is taken only for an unpurchased video with no free trial and no
		// preview relation. Everything else plays or replays.
		if (movieInfo != null && movieInfo.is_purchased == 0
				&& !movieInfo.allowFreeTrial()
				&& movieInfo.preview_relation == null) {
			int isOrder = StbApp.sApp.mOpApp.commonAuthentication(
					getVodActivity(), movieInfo);
			Log.d(TAG, "onClick: isOrder=" + isOrder);
			// A result of -1 shows movieInfo.vidioExcit as the error tip.
			if (isOrder == -1) {
				showVideoErrorTips(movieInfo.vidioExcit);
			} else if (isOrder == 2) {
				EntryRouter.openPay(
						ctx,
						ctx.id,
						"2",
						movieInfo.poster_list.getUrl(true,
								BusinessConfig.sListPosterDefaultImg),
						movieInfo.video_name);
			}
			EntryRouter.openPay(ctx, ctx.id, "2",
					movieInfo.poster_list
							.getUrl(true, BusinessConfig.sListPosterDefaultImg),
					movieInfo.video_name);
		} else {
			// Restarts playback, instead of resuming, when the small error text is visible, or
			// when end posters are enabled and the video has completed.
			if (ssError.getVisibility() == View.VISIBLE
					|| (BusinessConfig.sVodDetailsEndPoster && getVodActivity().videoComplete)) {
				Log.d(TAG, "error or complete, retry playback");
				getVodActivity().restartPlayback();
			} else {
				// Prefers movieInfo over eventInfo both for operation 9 and for the scene event
				// name. When both are null, only the fullscreen hint is shown.
				if (movieInfo != null || eventInfo != null) {
					StbApp.sApp.mOpApp.commonOp(9, ctx,
							movieInfo == null ? eventInfo : movieInfo);
					OttoUtils.postOnUiThread(new OttoEdtvSceneEvent(
							4,
							1, videoId,
							movieInfo != null ? movieInfo.video_name : eventInfo.event_name));
				}
				getVodActivity().showFullScreenHint();
			}
			if (BusinessConfig.sEnableCollectVodFromSmallToFullScreen) {
				Log.d(TAG, "clickPlay: collect vod play action");
				getVodActivity().collectStartPlayData();
			}
			// Both non-payment paths end by hiding this fragment, leaving the player in front.
			getUIManager().hideFragment(this);
		}
	}

	/**
	 * 视频播放状态事件
	 * 
	 * @param state
	 *            VideoPlayerListener中定义的状态值
	 */
	@Override
	public void onVideoStateEvent(int state, String data) {
		Log.d(TAG, "onVideoStateEvent state =" + state);
		// Only acts while the details panel is collapsed. It focuses the button tagged "b" by
		// setupButtons, when that button was not filtered out.
		if (state == 1 && !isScrollUp) {
			View b = btn_line.findViewWithTag("b");
			if (b != null) {
				Log.d(TAG, "try to focus on buy button");
				b.requestFocus();
			}
		}
	}

	public void clickBuy() {
		int isOrder = StbApp.sApp.mOpApp.commonAuthentication(
				getVodActivity(), movieInfo);
		Log.d(TAG, "onClick: isOrder=" + isOrder);
		if (isOrder == -1) {
			showVideoErrorTips(movieInfo.vidioExcit);
		} else if (isOrder == 2) {
			// When a one-time pay dialog can be shown, it takes the place of the normal pay page.
			if (getVodActivity().loadingHelper.tryShowOneTimePayDialog())
				return;
			getVodActivity().openPay();
		}
	}

	protected void showSeriesInfo(SeriesInfo result) {
		seriesInfo = result;
		Log.d(TAG, "showSeriesInfo result.series_total: "
				+ result.series_total);
		// A total of 0 or 1 counts as a single item. For example, a first video_list entry with
		// series_idx "12345678" (8 characters) makes the series period-style, type 2.
		if (result.series_total <= 1) {
			this.videoType = 0;
		} else {
			boolean isQi = result.idx_type == 2
					|| result.idx_type == 3
					|| (result.video_list != null
							&& result.video_list.size() > 0 && result.video_list
							.get(0).series_idx.length() >= 8);
			this.videoType = isQi ? 2 : 1;
		}
		// Defaults to the movie's screen_time, or "" when there is no movie. premiere_time wins
		// when sDetailsYearDisplay is 1 and the value has more than 3 characters; showInfo later
		// keeps only its first 4 characters.
		String year = movieInfo != null ? movieInfo.screen_time : "";
		if (BusinessConfig.sDetailsYearDisplay == 1
				&& !TextUtils.isEmpty(result.premiere_time)
				&& result.premiere_time.length() > 3) {
			year = result.premiere_time;
		}
		showInfo(result.content_type,
				result.series_name,
				null,
				result.current_idx,
				result.country, result.subtype_name,
				year, result.series_desc, currentIdx, result.providerid,
				result.series_total);
	}

	protected void showSeriesEventInfo(RespSeriesEventList result) {
		seriesEventInfo = result;
		Log.d(TAG, "showSeriesEventInfo result.video_list.size(): "
				+ result.series_event.size());
		// Assumes at least one series_event. Its first event_list decides between single (size 1
		// or less), period-style (first event_idx of 8 or more characters), and numbered.
		if (result.series_event.get(0).event_list.size() <= 1) {
			this.videoType = 0;
		} else {
			boolean isQi = result.series_event.get(0).event_list.get(0).event_idx
					.length() >= 8;
			this.videoType = isQi ? 2 : 1;
		}
		// Period-style series pass the tab text and the first event_idx. Numbered series pass the
		// series total as text and the first event_idx as the current number.
		if (videoType == 2) {
			showInfo(result.content_type, result.series_name, result.actor,
					result.series_event.get(0).event_list.get(0).event_idx,
					result.country, result.tab, "", result.series_desc,
					currentIdx, result.providerid, result.series_total);
		} else {
			showInfo(result.content_type, result.series_name, result.actor, ""
					+ result.series_total, result.country, result.subtype_name,
					"", result.series_desc,
					result.series_event.get(0).event_list.get(0).event_idx,
					result.providerid, result.series_total);
		}
	}

	protected void showMovieInfo(Video result) {
		// Series information shown earlier by showSeriesInfo takes priority. The video's own
		// fields fill the header only when no series is loaded.
		if (seriesInfo == null) {
			showInfo(result.content_type, result.video_name, null,
					result.series_idx, result.country, result.label_name,
					result.screen_time, result.desc, currentIdx,
					result.providerid, result.series_total);
		}
		movieInfo = result;

		if (!TextUtils.isEmpty(result.actors)) {
			// Actor names are pipe-separated. For example "A|B" becomes "主演： A、B".
			line3_title.setText("主演： "
					+ result.actors.replaceAll("\\|", "、"));
		} else {
			line3_title.setVisibility(View.GONE);
		}

		// Runs after movieInfo is assigned, because getFuncKey reads its purchase and praise state
		// to pick the button styles.
		setupButtons();
		Log.d(TAG, "showMovieInfo  seriesInfo : " + seriesInfo);
	}

	/**
	 * Builds the theme button key from the action id and its current state. For example, "f" on a
	 * favourite gives "details_btn_f_2". "b" gives "details_btn_b_3" when the order status is 2,
	 * "_2" when purchased, and "_1" otherwise. Unknown ids such as "s" give "details_btn_s".
	 */
	private String getFuncKey(String key) {
		if ("f".equals(key)) {
			int type = getVodActivity().isFavorite() ? 2
					: 1;
			Log.d(TAG, "getFuncKey  key : " + key + ";type = " + type);
			key += "_" + type;
		} else if ("follow".equals(key)) {
			int type = getVodActivity().isFollow() ? 2
					: 1;
			key += "_" + type;
		} else if ("b".equals(key)) {
			if (getVodActivity() != null
					&& getVodActivity().getOrderStatus() == 2) {
				key += "_3";
			} else {
				int type = movieInfo == null || movieInfo.is_purchased != 1 ? 1
						: 2;
				key += "_" + type;
			}
		} else if ("l".equals(key)) {
			int type = movieInfo == null || movieInfo.my_praise_record != 1 ? 1
					: 2;
			key += "_" + type;
		}
		return "details_btn_" + key;
	}

	private void setupButtons() {
		Template.ExtendContent templateConfig = getVodActivity().templateConfig;
		String ids[] = null;
		if (templateConfig != null) {
			ids = templateConfig
					.getOrderedFuncIds(templateConfig.functions);
		}
		// Without a template function list, the buttons are play, buy and favourite, in that
		// order.
		if (ids == null) {
			ids = new String[] { "s", "b",
					"f" };
		}
		btn_line.removeAllViews();
		int length = ids.length;
		for (int i = 0; i < length; i++) {
			String key = ids[i];

			// Follow is dropped for a finished series. Buy is dropped when the order status is 1,
			// when there is no auth info, or when the auth info carries a buyTag.
			if ("follow".equals(key)
					&& getVodActivity().isSeriesUpdateComplete()) {// 屏蔽已完结的按钮
				Log.d(TAG, "filterFollow");
				continue;
			} else if ("b".equals(key)) {
				if (getVodActivity() != null
						&& (getVodActivity().getOrderStatus() == 1
								|| getVodActivity().authInfo == null 
								|| (getVodActivity().authInfo != null && !TextUtils
										.isEmpty(getVodActivity().authInfo.buyTag)))) {
					Log.d(TAG, "filterBuy");
					continue;
				}
			}
			View btn = ThemeWidgetBuilder.buildButton(getActivity(), theme,
					theme.textDp22);
			setButtonStyle(key, btn);
			// The tag is the action id. The click listener below, updateButton and
			// onVideoStateEvent all find the button by it.
			btn.setTag(key);
			btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String key = (String) v.getTag();
					// 收藏
					if ("f".equals(key)) {
						Log.d(TAG, "onClick: FunctionId.Favorite");
						setFavorite(!getVodActivity().isFavorite(), false, "1");

					} else if ("follow".equals(key)) {
						Log.d(TAG, "onClick: FunctionId.Follow");
						setFavorite(!getVodActivity().isFollow(), true, "4");

						// 播放
					} else if ("s".equals(key)) {
						clickPlay();

						// 购买
					} else if ("b".equals(key)) {

						// Buy tries three routes in order: a provider URL from ext options, opened
						// in the web view; then a theme button intent; then clickBuy.
						String url = BusinessConfig
								.getExtOption(providerId);
						Log.i(TAG, "onClick providerId = " + providerId
								+ ";url = " + url);

						if (!TextUtils.isEmpty(url)) {
							url = getVodActivity()
									.processVipPurchaseUrl(url);
							Log.i(TAG, "onClick url = " + url);
							Intent intent = EntryRouter
									.getHostedEntry("webview");
							intent.putExtra("url", url);
							startActivity(intent);
						} else {
							String btn_key = getFuncKey(key);
							ThemeManager.ButtonItem item = ThemeManager
									.getButton(btn_key);
							if (item != null
									&& !TextUtils.isEmpty(item.intent)) {
								Log.i(TAG, "item.intent = " + item.intent);
								LocalIntentUtils
										.runIntentUri(getActivity(), Uri.parse(item.intent), this);
							} else {
								clickBuy();
							}
						}
						// 点赞
					} else if ("l".equals(key)) {
						like();
					} else if ("moreInfo".equals(key)) {
						showPopup();
					}
				}
			});
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, SysUtils.dp2px(44));
			lp.rightMargin = SysUtils.dp2px(10);

			btn_line.addView(btn, lp);
		}// for

		// After a rebuild, focus moves onto the button row so the remote can reach the new
		// buttons.
		btn_line.requestFocus();
	}

	private void setButtonStyle(String key, View btn) {
		String btn_key = getFuncKey(key);
		ThemeManager.ButtonItem item = ThemeManager.getButton(btn_key);
		ThemeWidgetBuilder
				.setButtonStyle(btn, theme, item, SysUtils.dp2px(22));
		Log.d(TAG,
				"setButtonStyle  btn_key : "
						+ btn_key
						+ (item == null ? " item is null"
								: " text = " + item.text)
						+ (authInfo == null ? "authInfo is null" : " price = "
								+ authInfo.price));
		String priceText = null;
		// The price is in hundredths and is formatted into the theme text. For example, price 1990
		// gives "19.90" in place of the format's placeholder.
		if (TextUtils.equals("details_btn_b_3", btn_key) && item != null
				&& authInfo != null && authInfo.price > 0) {
			DecimalFormat df = new DecimalFormat("0.00");
			priceText = String.format(item.text, "" + df.format(authInfo.price / 100f));
		}
		TextView name = (TextView) btn.findViewById(R.id.name);
		Log.d(TAG, "setButtonStyle  priceText : " + priceText);
		// When a button has no theme item, or the price text is empty, the raw key is shown as its
		// label.
		if (TextUtils.equals("details_btn_b_3", btn_key)) {
			StringConfig.setHtmlText(name, TextUtils.isEmpty(priceText) ? btn_key
					: priceText);
		} else {
			StringConfig.setHtmlText(name, item == null ? btn_key : item.text);
		}

	}

	protected void showBTVInfo(Event eventInfo) {
		String year = eventInfo.screen_time;
		// A screen_time of "0" means no year and is treated as empty.
		if ("0".equals(year)) {
			year = "";
		}
		if (year.length() > 4) {
			year.substring(0, 4);
		}
		fitName(eventInfo.event_name);

		mDesc.setText("");
		setupButtons();
	}

	private void fitName(String text) {
		name.setText(text);
	}

	public void showInfo(long contentType, String name, String actor,
			String current_idx, String country, String type, String year,
			String desc, String currentNum, String providerid, int completeNum) {

		Log.i(TAG, "showInfo name = " + name + "  ;actor=" + actor
				+ "  current_idx = " + current_idx + "  year = " + year);
		country = replaceEmpty(country);
		type = replaceEmpty(type);
		desc = replaceEmpty(desc);
		// Trims the year to 4 characters, and "0" becomes empty. For example, "20101" becomes
		// "2010".
		String s = (year.length() > 0 ? year : "");

		if ("0".equals(s))// 修复没有上映时间时，上映时间0年的 问题
			s = "";

		if (s.length() > 4) {
			s = s.substring(0, 4);
		}

		fitName(name);
		data_name = name;
		StringBuilder sb = new StringBuilder();
		String divider = " · ";
		Log.i(TAG, "showInfo videoType = " + videoType);
		String updateTo = null;
		// Non-single items get "共" + total + the period or episode suffix. For example, a total of
		// 12 with videoType 1 gives "共12" followed by sPortalWatchSet.
		if (videoType != 0) {
			if (videoType == 2) {
				updateTo = "共" + completeNum + StringConfig.sPortalWatchStage;
			} else {
				updateTo = "共" + completeNum + StringConfig.sPortalWatchSet;
			}
			Log.i(TAG, "showInfo updateTo = " + updateTo);
		}
		// Parts that are present are joined with " · ": mapped content type, country (its pipes
		// also become dividers), year, and total. For example, country "A|B" with year "2010"
		// gives "A · B · 2010".
		String typeString = BusinessConfig.sContentTypeMap.get("" + contentType);	
		if (!TextUtils.isEmpty(typeString)) {
			sb.append(typeString);
		}
		if (!TextUtils.isEmpty(country)) {
			if (sb.length() > 0) {
				sb.append(divider);
			}
			sb.append(country.replaceAll("\\|", divider));
		}
		if (!TextUtils.isEmpty(s)) {
			if (sb.length() > 0) {
				sb.append(divider);
			}
			sb.append(s);
		}
		if (!TextUtils.isEmpty(updateTo)) {
			if (sb.length() > 0) {
				sb.append(divider);
			}
			sb.append(updateTo);
		}
		String info = sb.toString();
		Log.i(TAG, "showInfo info = " + info);
		if (!TextUtils.isEmpty(info)) {
			line2_0_title.setText(info);
			line2_title.setText(info);
		} else {
			// When no part is present, the whole second line is hidden rather than left blank.
			findViewById(R.id.vod_line2_0).setVisibility(View.GONE);
		}
		// The wrapped description is also kept in data_desc so the popup can show it.
		mDesc.setText(data_desc = wrapDesc(desc, providerid));
		mDesc.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.textDp22);
	}

	/**
	 * Shared formatter used by getDisplayName. It uses the device's default time zone.
	 */
	static SimpleDateFormat FMT_YMD = new SimpleDateFormat("yyyy-MM-dd");

	public static String getDisplayName(String event_idx) {
		if (event_idx == null)
			return null;
		// Over 8 characters is taken as seconds since the epoch and multiplied by 1000 for Date.
		// If parsing fails, the original string is returned.
		if (event_idx.length() > 8) {
			try {
				long utcSeconds = Long.parseLong(event_idx);
				return FMT_YMD.format(new Date(utcSeconds * 1000));

			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (event_idx.length() == 8) {
			return event_idx.substring(0, 4) + "-" + event_idx.substring(4, 6)
					+ "-" + event_idx.substring(6, 8);
		}
		return event_idx;
	}

	/**
	 * Turns "" into null so the TextUtils.isEmpty checks in showInfo treat both the same way.
	 */
	public String replaceEmpty(String str) {
		if (TextUtils.isEmpty(str)) {
			return null;
		}
		return str;
	}

	public String wrapDesc(String desc, String providerid) {
		// The configured prefix is formatted with provider_name and placed before the description.
		// All three values must be non-empty, and the provider must not be in the disabled list.
		// provider_name is only set from movieInfo in onRefresh.
		if (!TextUtils.isEmpty(BusinessConfig.sVodDetailsDescProviderPrefix)
				&& !TextUtils.isEmpty(providerid)
				&& !TextUtils.isEmpty(provider_name)
				&& (BusinessConfig.sVodDetailsDescProviderPrefixDisabledList == null || !BusinessConfig.sVodDetailsDescProviderPrefixDisabledList
						.contains(providerid))) {
			return String.format(
					BusinessConfig.sVodDetailsDescProviderPrefix, provider_name)
					+ desc;
		}
		return desc;
	}

	public void addActorView(LinearLayout actors, String actornames,
			String actorids) {
		Log.d(TAG, "addActorView actors=" + actornames + ", ids=" + actorids);
		// Names and ids are both pipe-separated and paired by position. Any names past the end of
		// the ids get no tag and no click action.
		String[] names = actornames.split("\\|");
		String ids[] = null;
		if (actorids != null) {
			ids = actorids.split("\\|");
		}
		actors.removeAllViews();
		int maxWidth = SysUtils.dp2px(400);
		int textWidth = 0;
		for (int i = 0; i < names.length; i++) {
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, SysUtils.dp2px(30));
			layoutParams.setMargins(0, 0, StbApp.dp2px(10), 0);
			View btn = ThemeWidgetBuilder.buildButton(getActivity(), theme,
					theme.textDp18);
			TextView tv = (TextView) btn.findViewById(R.id.name);
			tv.setText(names[i]);
			ThemeWidgetBuilder.setButtonStyle(btn, theme,
					ThemeManager.getButton("details_btn_star"), SysUtils.dp2px(15));
			// An id that is empty or "0" makes the button non-focusable and removes its
			// background, so it shows as plain text.
			if (ids != null && ids.length > 0 && i < ids.length) {
				String id = ids[i];
				btn.setTag(id);
				if (!TextUtils.isEmpty(id) && !"0".equals(id)) {
					btn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							HomedDataManager.openStar(v.getContext(),
									(String) v.getTag());
						}
					});
				} else {
					btn.setFocusable(false);
					btn.setBackgroundDrawable(null);
				}
			}

			Paint paint = tv.getPaint();
			String str = tv.getText().toString();
			// Button widths (padding plus measured text) are added up. The name that would push
			// the total past 400 dp is not added, and the loop stops there. The 10 dp margins are
			// not counted.
			textWidth += btn.getPaddingLeft() + btn.getPaddingRight()
					+ paint.measureText(str);
			if (textWidth > maxWidth) {
				break;
			}
			actors.addView(btn, layoutParams);
		}
		// The visibility check comes after the loop. A non-empty list always ends with the "演员/简介"
		// button, which opens the description popup.
		if (TextUtils.isEmpty(actornames)) {
			actors.setVisibility(View.GONE);
			return;
		} else {
			actors.setVisibility(View.VISIBLE);
		}

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, SysUtils.dp2px(30));
		View btn = ThemeWidgetBuilder.buildButton(getActivity(), theme,
				theme.textDp18);
		TextView tv = (TextView) btn.findViewById(R.id.name);
		tv.setText("演员/简介");
		ThemeWidgetBuilder.setButtonStyle(btn, theme,
				ThemeManager.getButton("details_btn_star"), SysUtils.dp2px(15));

		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showPopup();
			}
		});
		actors.addView(btn, layoutParams);
	}

	/**
	 * 设置收藏
	 */
	private void setFavorite(final boolean isFav, final boolean isFollow,
			String favType) {
		// favType is "1" for favourites and "4" for follows, as passed by the button listener. On
		// a successful response with ret 0, the message is shown and the matching button is
		// restyled.
		getVodActivity().homedSetFavorite(isFav, isFollow, favType,
				new ServiceHelper.ResponseHandlerT<BaseResponse>() {
					@Override
					public void onResponse(boolean success, BaseResponse result) {
						if (success && result.ret == 0) {
							getVodActivity().showFavMessage(isFav, isFollow);
							updateButton(isFollow ? "follow"
									: "f");
						}
					}
				});

	}

	private void like() {
		// Reads the current praise record from movieInfo, or from eventInfo when there is no
		// movie, or -1 when neither exists.
		int state = 0;
		if (movieInfo == null) {
			state = eventInfo == null ? -1 : eventInfo.my_praise_record;
		} else {
			state = movieInfo.my_praise_record;
		}

		// Toggles the praise: a record of 1 becomes -1, which cancels, and anything else becomes
		// 1, which praises.
		if (state == 1) {
			state = -1;
		} else {
			state = 1;
		}

		// The helper comes from ServiceHelper.getHelper(). Its serializer and root URL are set
		// just before the call so the request goes to the cancel or praise endpoint.
		ServiceHelper serviceHelper = ServiceHelper.getHelper();
		serviceHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
		serviceHelper
				.setRootUrl(state == -1 ? HomedAPI.SCORE_CANCEL_PRAISE
						: HomedAPI.SCORE_PRAISE);
		RequestParams requestParams = new RequestParams();
		HomedDataManager.fillCommonParams(requestParams);
		requestParams.put("id", videoId);
		// A cancel request carries only the id. Only a praise request adds the praise value.
		if (state != -1) {
			requestParams.put("praise", String.valueOf(state));
		}
		final int finalState = state;
		serviceHelper.callServiceAsync(getActivity(), requestParams,
				RespPraise.class, new ServiceHelper.ResponseHandlerT<RespPraise>() {

					@Override
					public void onResponse(boolean success, RespPraise result) {

						if (success && result.ret == 0) {
							if (finalState == -1) {
								showMessage(StringConfig.sCancelFavSuccess, null);
							} else {
								showMessage(StringConfig.sClickFavSuccess, null);
							}

							BaseMedia media = null;
							if (movieInfo != null) {
								media = movieInfo;
							} else {
								media = eventInfo;
							}

							if (media != null) {
								media.praise_num = result.praise_num;
								media.degrade_num = result.degrade_num;
								media.my_praise_record = finalState;
							}
							updateButton("l");

						}
					}
				});
		// Tracking runs right away with the intended state, without waiting for the server
		// response. Type "2" reports against movieInfo, and anything else against eventInfo.
		if ("2".equals(getVodActivity().type)) {
			ICHelper.helper.trakVodPraise(true, finalState, movieInfo);
		} else {
			ICHelper.helper.trakVodPraise(false, finalState, eventInfo);
		}
	}

	public void updateButton(String key) {
		// Does nothing when the button for that key was filtered out in setupButtons.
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

	public static final int MSG_COLLECT_DOWN = 9;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Down, Left and Right go to changeFocus, and the key is consumed.
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_DOWN:
		case KeyEvent.KEYCODE_DPAD_RIGHT:
		case KeyEvent.KEYCODE_DPAD_LEFT:
			changeFocus(keyCode);
			break;
		case KeyEvent.KEYCODE_DPAD_UP:
			// Up on the first page in small-video mode expands back to the fullscreen layout and
			// returns focus to the buttons. Anywhere else, Up moves focus.
			if (isScrollUp && contentPager.getCurrentItem() == 0) {
				switchTopPanel(false);
				btn_line.requestFocus();
			} else {
				changeFocus(keyCode);
			}
			break;
		// Centre, Enter and Menu are swallowed here, so the views handle clicks themselves and
		// Menu does nothing.
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER:
		case KeyEvent.KEYCODE_MENU:
			return true;
		case KeyEvent.KEYCODE_ESCAPE:
		case KeyEvent.KEYCODE_BACK:
			Log.d(TAG, "onBack current = " + contentPager.getCurrentItem()
					+ ", isBig=" + isScrollUp);
			// Back works in steps. From a lower page it first jumps to page 0. A second press
			// collapses the small-video mode. A third press finishes the activity.
			if (contentPager.getCurrentItem() != 0) {
				contentPager.setCurrentItem(0);
			} else if (isScrollUp) {
				switchTopPanel(false);
				btn_line.requestFocus();
			} else {
				getVodActivity().activityFinish();
			}
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	@Override
	public void onShow() {
		Log.i(TAG, "onShow");
		getUIManager().showUI(UIManager.ID_UI_VOD_WATCH, null);
		// UI 119 is shown only when needShowTryWatchTip finds preview time, a player, no ad
		// playing, and at least one elapsed second.
		if (!needShowTryWatchTip()) {
			Log.i(TAG, "onShow hideUI 119");
			getUIManager().hideUI(119);
		} else {
			getUIManager().showUI(119, null);
		}
		if (IHomedADProvider.PlayerActivityADProxy.getProxy() != null) {
			IHomedADProvider.PlayerActivityADProxy.getProxy().hideAD();
		}
		StbApp.sApp.mOpApp.commonOp(14,
				BusinessConfig.sIOTSceneIdDetails);
		// The focus listener drives switchTopPanel. onHide removes it, so it only works while the
		// page is shown.
		root.getViewTreeObserver().addOnGlobalFocusChangeListener(this);
		// This makes each showing start in the fullscreen layout. It does nothing when the panel
		// is already in that state.
		switchTopPanel(false);
		getVodActivity().onDetailsChange(true);
		showArrowDown();
		collectPageInfoData();
	}

	@Override
	public void onRefresh() {
		Log.d(TAG, "onRefresh value = " + getValue() + ";isScrollUp = "
				+ isScrollUp);
		// A null value means a plain refresh, and the panel collapses first.
		if (getValue() == null) {
			switchTopPanel(false);
		}
		// A String value carries an error message. After the tips are shown, the value is cleared
		// and the refresh stops there.
		if (getValue() instanceof String) {
			String msg = (String) getValue();
			if (!TextUtils.isEmpty(msg)) {
				Log.d(TAG, "onRefresh showVideoErrorTips msg=" + msg);
				showVideoErrorTips(msg);
			}

			setValue(null);
			return;
		}
		getVodActivity().setVideoSurfaceScale();
		// A completed video swaps this page for the end fragment instead of refreshing it.
		if (getVodActivity().videoComplete) {
			getUIManager().hideFragment(this);
			getVodActivity().showEndFragment();
			return;
		}
		if (!getVodActivity().hasVideoErrorTips) {
			fsError.setVisibility(View.GONE);
			ssError.setVisibility(View.GONE);
		}
		toggleTryWatchOver(getVodActivity().trialWatchOver);
		VideoPlayerActivity activity = getVodActivity();
		// Compares the cached videoId with the activity's id. When they match, only the buttons
		// are rebuilt below.
		boolean videoChanged = videoId == null
				|| !videoId.equals(getVodActivity().id);
		Log.d(TAG, "onRefresh videoChanged=" + videoChanged + ", videoId="
				+ videoId + " ,hasVideoErrorTips: "
				+ getVodActivity().hasVideoErrorTips);
		movieInfo = activity.vodInfo;
		eventInfo = activity.eventInfo;
		seriesInfo = activity.seriesInfo;
		seriesEventInfo = activity.mSeriesEvent;
		authInfo = activity.authInfo;
		provider_name = null;
		if (movieInfo != null) {
			currentIdx = movieInfo.video_idx;
			provider_name = movieInfo.provider_name;
		} else {
			if (eventInfo != null) {
				currentIdx = eventInfo.event_idx;
			} else {
				currentIdx = activity.currentIdx;
			}
		}
		// Order status 1 or 2 places a status badge in vip_provider_img and tags it.
		// handleProviderImage skips tagged badges so the VIP image does not replace them.
		if (activity != null && activity.getOrderStatus() == 1) {
			Drawable detail_order_status = theme
					.syncGetImgOrGradient("detail_order_status_1");
			Log.d(TAG, "onRefresh detail_order_status1 = "
					+ detail_order_status);
			vip_provider_img.setImageDrawable(detail_order_status);
			vip_provider_img.setVisibility(View.VISIBLE);
			vip_provider_img.setTag("detail_order_status");
		} else if (activity != null && activity.getOrderStatus() == 2) {
			Drawable detail_order_status = theme
					.syncGetImgOrGradient("detail_order_status_2");
			Log.d(TAG, "onRefresh detail_order_status2 = "
					+ detail_order_status);
			vip_provider_img.setImageDrawable(detail_order_status);
			vip_provider_img.setVisibility(View.VISIBLE);
			vip_provider_img.setTag("detail_order_status");
		} else if (videoChanged) {
			Log.d(TAG, "onRefresh clear");
			vip_provider_img.setImageDrawable(null);
			vip_provider_img.setTag(null);
		}

		if (!videoChanged) {
			setupButtons();
			return;
		}
		String url = null;
		DisplayMetrics dm = SysUtils.currentApplication().getResources()
				.getDisplayMetrics();
		// The poster size key follows the screen height. For example, a height of 1080 pixels
		// gives "detail_2_source_1080p".
		String source = "detail_2_source_" + dm.heightPixels + "p";
		String s = "detail_2_rights_" + dm.heightPixels + "p";

		if (seriesInfo != null) {
			String vip_type = BusinessConfig.getExtOption("vip_type");
			// When ext option vip_type is "1", the VIP badge only shows for series whose vip_type
			// is "2". Otherwise it is always allowed.
			enableShowVipProviderImg = TextUtils.equals("1", vip_type) ? TextUtils
					.equals(seriesInfo.vip_type, "2") : true;
			providerId = seriesInfo.providerid;
			if (seriesInfo.provider_poster_list != null) {
				url = seriesInfo.provider_poster_list.getUrl(true,
						PosterSizeConfig.map(source));
			}
			showSeriesInfo(seriesInfo);
		} else if (seriesEventInfo != null) {
			providerId = seriesEventInfo.providerid;
			if (seriesEventInfo.provider_poster_list != null) {
				url = seriesEventInfo.provider_poster_list.getUrl(true,
						PosterSizeConfig.map(source));
			}
			showSeriesEventInfo(seriesEventInfo);
		}
		// Movie or event data is handled after series data, so its providerId and provider poster
		// override the series ones.
		if (movieInfo != null) {
			providerId = movieInfo.providerid;
			if (movieInfo.provider_poster_list != null) {
				url = movieInfo.provider_poster_list.getUrl(true,
						PosterSizeConfig.map(source));
			}
			showMovieInfo(movieInfo);
			// videoId is only set when a movie or event is present. A refresh without either keeps
			// counting as a changed video.
			videoId = getVodActivity().id;
		} else if (eventInfo != null) {
			providerId = eventInfo.providerid;
			if (eventInfo.provider_poster_list != null) {
				url = eventInfo.provider_poster_list.getUrl(true,
						PosterSizeConfig.map(source));
			}
			showBTVInfo(eventInfo);
			videoId = getVodActivity().id;
		}

		String vipUrl = activity.getTagImageUrlByPosition(11);
		handleProviderImage(url, providerId, vipUrl);
		// The adapter is cleared so that setupContentAdapter builds a new one.
		contentPager.setAdapter(null);
		resetDuration(false);
		// setupContentAdapter runs before adjustTopOffset, because the offset depends on the type
		// of the new first line.
		if (movieInfo != null || eventInfo != null) {
			setupContentAdapter();
			adjustTopOffset();
		}
	}

	private void handleProviderImage(String url, String providerId,
			String vipUrl) {
		ThemeManager.ImageItem imageItem = theme.getDetailsProviderIcon(providerId);
		Log.d(TAG, "handleProviderImage providerId = " + providerId
				+ " ;imageItem = " + imageItem + ";url =" + url + ";vipUrl ="
				+ vipUrl);

		// The theme's provider icon comes first, then the poster URL, and with neither the image
		// is hidden.
		if (imageItem != null && !TextUtils.isEmpty(imageItem.url)) {
			provider_img.setVisibility(View.VISIBLE);
			theme.loadImage(provider_img, imageItem, mFetcher);
		} else if (!TextUtils.isEmpty(url)) {
			provider_img.setVisibility(View.VISIBLE);
			BaseImageFetchTask task = mFetcher.getBaseTask(url);
			mFetcher.loadImage(task, provider_img);
		} else {
			provider_img.setVisibility(View.GONE);
		}

		// The VIP image stays hidden until its load reports status 0. Only then does it get a 10
		// dp right margin and become visible.
		if (TextUtils.isEmpty(vipUrl)) {
			vip_provider_img.setVisibility(View.GONE);
		} else {
			Object tag = vip_provider_img.getTag();
			Log.d(TAG, "handleProviderImage tag = " + tag
					+ ", enableShowVipProviderImg = " + enableShowVipProviderImg);
			if (tag == null) {
				vip_provider_img.setVisibility(View.GONE);
				if (enableShowVipProviderImg) {
					BaseImageFetchTask task = mFetcher.getBaseTask(vipUrl);
					task.setBitmapDensity(StbApp.getBitmapDensity(1920));
					task.setListener(new ImageFetchListener() {
						@Override
						public void OnComplete(int status) {
							Log.d(TAG, "vip_provider_img status = " + status);
							if (status == 0) {
								LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) vip_provider_img
										.getLayoutParams();
								lp.rightMargin = SysUtils.dp2px(10);
								vip_provider_img.setLayoutParams(lp);
								vip_provider_img.setVisibility(View.VISIBLE);
							}
						}
					});
					mFetcher.loadImage(task, vip_provider_img);
				}
			}
		}

		// The wrapper is hidden only when both images are GONE at this moment.
		provider_img_wrapper
				.setVisibility(provider_img.getVisibility() == View.GONE
						&& vip_provider_img.getVisibility() == View.GONE ? View.GONE
						: View.VISIBLE);
	}



	private void showArrowDown() {
		ThemeManager.ImageItem arrowDown = theme.getImgFile("immerse_detail_arrow_down");
		Log.d(TAG,
				"showArrowDown "
						+ (arrowDown == null ? "arrowDown is null" : "url = "
								+ arrowDown.url));
		// Without the theme arrow image, the arrow is INVISIBLE rather than GONE, so it keeps its
		// layout space.
		if (arrowDown != null) {
			arrow_down.setVisibility(View.VISIBLE);
			BaseImageFetchTask task = mFetcher.getBaseTask(arrowDown.url);
			mFetcher.loadImage(task, arrow_down);
		} else {
			arrow_down.setVisibility(View.INVISIBLE);
		}

	}

	private void adjustTopOffset() {
		// The base offset in dp is 475 with the provider row and 509 without. A first line of a
		// non-episode type takes off 30. For example, 509 becomes 479.
		topOffset = provider_img_wrapper.getVisibility() == View.VISIBLE ? 475
				: 509;
		// An episode-type first line (1, 2 or 11) subtracts its scaled height, 464 times
		// heightFactor, plus the 20 dp gap, so the description sits above that line.
		if (lineEntries != null && lineEntries.size() > 0) {
			MenuLineEntry entry = lineEntries.get(0);
			if (entry.type == 1
					|| entry.type == 2
					|| entry.type == 11) {
				topOffset = (int) (topOffset - (SysUtils.dp2px(20) + 464 * entry.heightFactor));
			} else {
				topOffset = topOffset - 30;
			}
		}
		Log.d(TAG, "adjustTopOffset2 " + topOffset);
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) desc_wrap.getLayoutParams();
		lp.topMargin = SysUtils.dp2px(topOffset);
		lp = (RelativeLayout.LayoutParams) shadow_top.getLayoutParams();
		// The top shadow starts 50 dp above the description so it fades in before the text.
		lp.topMargin = SysUtils.dp2px(topOffset - 50);
		mContent.requestLayout();
	}

	private void toggleTryWatchOver(boolean trialWatchOver) {
	}

	@Override
	public void onHide() {
		Log.i(TAG, "onHide activity pause = " + getVodActivity().isPause);

		hidePopup();
		// The focus listener is removed and videoId cleared, so the next onShow and onRefresh
		// treat the video as new. Pending progress ticks and the activity's exposure report are
		// dropped too.
		root.getViewTreeObserver().removeOnGlobalFocusChangeListener(this);
		videoId = null;
		getVodActivity().mHandler.removeMessages(VideoPlayerActivity.MSG_PROGRAM_EXPOSURE_COLLECT);
		mHandler.removeCallbacksAndMessages(null);
		// Trial and watch UI is only restored when the page is hidden while the activity is still
		// running, not because it paused.
		if (!getVodActivity().isPause) {
			getUIManager().showUI(UIManager.ID_UI_VOD_WATCH, null);
			StbApp.sApp.mOpApp.commonOp(37,
					getVodActivity().vodInfo);

			Log.d(TAG,
					"onHide trialWatchOver =" + getVodActivity().trialWatchOver
							+ (movieInfo == null ? ", movieInfo is null"
									: ", is_purchased = "
											+ movieInfo.is_purchased
											+ ";free_trial_type = "
											+ movieInfo.free_trial_type
											+ ";free_trial_time = "
											+ movieInfo.free_trial_time));

			// An ended trial opens the try-watch-over UI. An unpurchased video without
			// free_trial_type 2 instead gets trial tips.
			if (getVodActivity().trialWatchOver) {
				getVodActivity().openVodTryWatchOverUiByStrategy();
			} else if (movieInfo != null
					&& movieInfo.is_purchased == 0
					&& movieInfo.free_trial_type != 2) {
				// A positive trial time shows UI 119, unless the playing ad's _playState is 1.
				if (movieInfo.free_trial_time > 0) {
					AdListResp.AdItem adItem = null;
					if (getVodActivity().videoPlayerControl != null) {
						adItem = getVodActivity().videoPlayerControl
								.getPlayingAd();
					}
					Log.d(TAG,
							"onHide "
									+ (adItem == null ? "adItem is null"
											: "_playState = "
													+ adItem._playState));

					if (adItem == null || adItem._playState != 1) {
						getUIManager().showUI(119, null);
					}
				} else {
					// With no trial time and no preview relation, the try-watch-over UI opens at
					// once.
					if (movieInfo.preview_relation == null
							|| movieInfo.preview_relation.size() <= 0) {
						Log.d(TAG,
								"onHide show tryWatchOver for preview");
						getVodActivity().openVodTryWatchOverUiByStrategy();
					}

				}

			}

			getVodActivity().onDetailsChange(false);
		}
		if (!getVodActivity().isFinishing() && IHomedADProvider.PlayerActivityADProxy.getProxy() != null) {
			IHomedADProvider.PlayerActivityADProxy.getProxy().resumeAD();
		}

	}

	@Override
	public void onStop() {
		super.onStop();
		Log.i(TAG, "onStop isScrollUp = " + isScrollUp);
		// Collapsing here means a stopped activity comes back with the fullscreen layout and focus
		// on the buttons.
		if (isScrollUp) {
			switchTopPanel(false);
			btn_line.requestFocus();
		}
	}

	/**
	 * 
	 * @param msg
	 *            错误信息
	 */
	private void showVideoErrorTips(String msg) {
		// Keeps the details UI shown with no hide timer while an error is displayed.
		resetDuration(true);
		if (handleVideoErrorTips(msg))
			return;
		StringConfig.setHtmlText(fsError, msg);
		StringConfig.setHtmlText(ssError, msg);
		// The large error text is shown only in the fullscreen layout. The small one is always
		// shown.
		if (!isScrollUp) {
			fsError.setVisibility(View.VISIBLE);
		} else {
			fsError.setVisibility(View.GONE);
		}
		ssError.setVisibility(View.VISIBLE);
		ThemeManager.ButtonItem item = ThemeManager.getButton("details_fullscreen_error_0");
		if (item != null) {
			item.focusable = false;
			ThemeWidgetBuilder.setBgStyle(fsError, theme, item, 0);
			ThemeWidgetBuilder.setTextStyle(theme, item, fsError);
		}

		item = ThemeManager.getButton("details_fullscreen_error_1");
		if (item != null) {
			item.focusable = false;
			ThemeWidgetBuilder.setBgStyle(ssError, theme, item, 0);
			ThemeWidgetBuilder.setTextStyle(theme, item, ssError);
		}
	}

	void setupContentAdapter() {
		contentPager.setFocusable(true);
		// An existing adapter is reused: its cached views are cleared and it gets the new items.
		// Otherwise a new LineAdapter is created.
		LineAdapter lineAdapter = (LineAdapter) contentPager.getAdapter();
		lineEntries = generateMenuEntries();
		ThemeManager.ButtonItem item = ThemeManager.getButton("portal_end_line");
		Log.d(TAG, "setupContentAdapter item = " + item);
		// A theme "portal_end_line" item adds a type 10 row at the end, which is blank space of
		// 100 units.
		if (item != null) {
			lineEntries
					.add(calcHeight(new MenuLineEntry(
							10, null, item)));
		}
		if (lineAdapter == null) {
			contentPager.setAdapter(new LineAdapter(lineEntries));
		} else {
			Log.d(TAG, "setupContentAdapter setItems");
			lineAdapter.clearCachedView(); // FIXME 优化卸载viewpager
			lineAdapter.setItems(lineEntries);
		}
		// Posted so that it runs after the pager has laid out its pages. It fades the same page
		// that switchTopPanel(false) fades, and only when more than one page is attached.
		contentPager.post(new Runnable() {
			@Override
			public void run() {
				if (contentPager.getChildCount() > 1) {

					MenuLineEntry entry = lineEntries.get(0);
					View view = null;
					if (entry.type == 1
							|| entry.type == 2
							|| entry.type == 11) {
						view = contentPager.getViewForPosition(1);
					} else {
						view = contentPager.getViewForPosition(0);
					}
					if (view != null) {
						view.setAlpha(0);
					}
				}
			}
		});
	}

	private List<MenuLineEntry> generateMenuEntries() {
		List<MenuLineEntry> list = new ArrayList<MenuLineEntry>();
		int idxType = getVodActivity().idxType;
		long content_type = getVodActivity().contentType;
		Log.d(TAG, "generateMenuEntries idxType = " + idxType
				+ " ,content_type :" + content_type);
		// Episodes default to type 1 when idxType is 1, and to type 2 otherwise. Listed content
		// types force type 2, and the template may then override it.
		int type = idxType == 1 ? 1
				: 2;
		// A comma-separated list. For example, "1,3" forces type 2 for content types 1 and 3.
		if (BusinessConfig.sVodDetailsShowPosterSeriesContentTypes != null) {
			Set<String> vodContentTypes = new HashSet<String>(
					Arrays.asList(BusinessConfig.sVodDetailsShowPosterSeriesContentTypes
							.split(",")));
			if (vodContentTypes.contains(String.valueOf(content_type))) {
				type = 2;
			}
		}

		Template.ExtendContent template = getVodActivity().templateConfig;

		// Line order: template ads, episodes, first bottom ad, recommendations, second bottom ad.
		if (template != null && template.ads != null) {
			String[] adIds = template.ads.split("\\|");
			addAds(list, adIds);
		}
		type = MenuLineEntry.getSeriesType(getVodActivity().templateConfig,
				type);
		Log.d(TAG, "generateMenuEntries type = " + type);
		// 选集
		String name = StringConfig.sVODDetailCollectList;
		// Episodes are shown when the series has more than one episode in total or more than one
		// loaded video. A single-item series gets no episode line.
		if (seriesInfo != null && seriesInfo.video_list != null && seriesInfo.video_list.size() > 0
				&& (seriesInfo.series_total > 1 || seriesInfo.video_list.size() > 1)) {
			MenuLineEntry menuLineEntry = new MenuLineEntry(type, name,
					DetailUtils.toProgramList(seriesInfo,
							getVodActivity().seriesId));
			if (BusinessConfig.sSPIQiyiProviderIds != null && BusinessConfig.sSPIQiyiProviderIds
					.contains(seriesInfo.providerid)) {
				menuLineEntry.imgKey = "480x270";
			}
			list.add(calcHeight(menuLineEntry));
		} else if (BusinessConfig.sDetailsSeriesEventInfo
				&& seriesEventInfo != null
				&& seriesEventInfo.series_event.get(0).event_list.size() > 1) {
			list.add(calcHeight(new MenuLineEntry(type, name, DetailUtils
					.changeEventLiteToProgram(seriesEventInfo))));
		}

		// The first bottom ad row appears only when its ext option id is set. bindData later tells
		// it apart from the second one by this same id.
		String adid = BusinessConfig.getExtOption("adid_details_bottom1");
		if (!TextUtils.isEmpty(adid)) {
			list.add(calcHeight(new MenuLineEntry(7,
					null, adid)));
		}

		if (template != null && template.recommends != null) {
			String f[] = template.getOrderedFuncIds(template.recommends);
			Log.d(TAG, "template recommends: " + Arrays.toString(f));
			for (String id : f) {
				if ("rc".equals(id)) {
					addProgramList(list, 0,
							StringConfig.sHomedRecommendRelate,
							BusinessConfig.sDetailsMaxRecommends);
				} else if ("ru".equals(id)) {
					addProgramList(list, 4,
							StringConfig.sHomedYouLike, -1);
				} else if ("str".equals(id)) {
					// 演职人员
					addStars(list);
				} else if ("rs".equals(id)) {
					// 关联专题
					if (!addProgramList(list, 6,
							StringConfig.sHomedSubjectList, -1)) {
						dataManager.request(6);
					}
				} else if ("p34".equals(id)) {
					// 精彩片段
					if (getVodActivity().extSeriesVideoList != null) {
						list.add(calcHeight(new MenuLineEntry(
								2,
								StringConfig.sVODDetailTrailer,
								DetailUtils.toProgramList(
										seriesInfo,
										getVodActivity().extSeriesVideoList,
										getVodActivity().seriesId))));
					}

				}
			}
			// 底部广告BANNER
			adid = BusinessConfig.getExtOption("adid_details_bottom2");
			Log.d(TAG, "adid_details_bottom2 = " + adid);
			if (!TextUtils.isEmpty(adid)) {
				list.add(calcHeight(new MenuLineEntry(
						7, null, adid)));
			}

		} else {// 无模板情况
			// Without a template, the page shows the related recommendations, and "you like" only
			// when sDetailsUserRecommend is on.
			addProgramList(list, 0,
					StringConfig.sHomedRecommendRelate,
					BusinessConfig.sDetailsMaxRecommends);
			if (BusinessConfig.sDetailsUserRecommend) {
				addProgramList(list, 4,
						StringConfig.sHomedYouLike, -1);
			}

			// 底部广告BANNER
			adid = BusinessConfig.getExtOption("adid_details_bottom2");
			Log.d(TAG, "adid_details_bottom2 = " + adid);
			if (!TextUtils.isEmpty(adid)) {
				list.add(calcHeight(new MenuLineEntry(
						7, null, adid)));
			}
		}

		return list;
	}

	private void addStars(List<MenuLineEntry> list) {

		if (!BusinessConfig.sDisableStars) {
			List<RespStarList.Star> stars = dataManager.getStarList();
			if (stars != null && stars.size() > 0) {

				list.add(calcHeight(new MenuLineEntry(
						3,
						StringConfig.sHomedStarList, DetailUtils
								.starListToProgram(stars))));
			}
		}

	}

	// 广告海报
	private void addAds(List<MenuLineEntry> list, String[] adIds) {
		// Ads follow the order of adIds. Each ads_list program whose id equals an ad id is added,
		// so repeated ids add the program again.
		if (getVodActivity().ads_list == null || adIds.length <= 0)
			return;
		List<Program> ps = new ArrayList<Program>();
		for (String adId : adIds) {
			for (Program p : getVodActivity().ads_list) {
				if (adId.equals(String.valueOf(p.id))) {
					ps.add(p);
				}
			}
		}
		list.add(calcHeight(new MenuLineEntry(6,
				StringConfig.sVodDetailLineAd, ps)));
	}

	private boolean addProgramList(List<MenuLineEntry> list,
			int item, String label, int max) {
		List<Program> data = dataManager.getProgramList(item);
		if (data != null && data.size() > 0) {
			Log.d(TAG, "type = " + item + ";" + "size = " + data.size());
			if (max > 0 && max < (data.size() - 1)) {
				data = data.subList(0, BusinessConfig.sDetailsMaxRecommends);
			}
			// Related subjects need at least 3 items. Returning true when there are fewer stops
			// the caller from requesting type 6 again.
			if (item == 6 && data.size() < 3) {
				Log.d(TAG, "Subject recommend ignored count = " + data.size());
				return true;
			}
			StaticResources.processSceneTags("S7", data);
			// Subject lists become type 5 lines and all other lists type 3.
			int entryType = item == 6 ? 5
					: 3;
			Log.d(TAG, "label = " + label + ";entryType = " + entryType);
			// "You like" is split into rows of 6, at most two rows. For example, 9 items give a
			// labelled row of 6 and an unlabelled row of 3. 15 items give two rows of 6, and the
			// last 3 are dropped.
			if (TextUtils.equals(label, StringConfig.sHomedYouLike)) {
				int size = data.size();
				if (size >= 12) {
					list.add(calcHeight(new MenuLineEntry(entryType, label, data
							.subList(0, 6))));
					list.add(calcHeight(new MenuLineEntry(entryType, "", data
							.subList(6, 12))));
				} else if (size > 6 && size < 12) {
					list.add(calcHeight(new MenuLineEntry(entryType, label, data
							.subList(0, 6))));
					list.add(calcHeight(new MenuLineEntry(entryType, "", data
							.subList(6, data.size()))));
				} else {
					list.add(calcHeight(new MenuLineEntry(entryType, label,
							data)));
				}
			} else {
				list
						.add(calcHeight(new MenuLineEntry(entryType, label,
								data)));
			}

			return true;
		}
		return false;
	}

	private MenuLineEntry calcHeight(MenuLineEntry menuLineEntry) {
		int sp320 = 320;
		// Fills in the current index, the 54 padding and a height in units, which varies by type,
		// on the entry and returns the same entry, so callers can chain it into list.add.
		menuLineEntry.currentIdx = currentIdx;
		menuLineEntry.padding = 54;
		switch (menuLineEntry.type) {
		case 1:
			List<Program> data = (List<Program>) menuLineEntry.data;
			Log.d(TAG, "calcHeight data size="
					+ (data == null ? 0 : data.size()));
			// A null list, or more than 10 episodes, uses the configurable "dimen.vod.poster.ji"
			// height (default 180). Shorter lists use 135.
			if (data == null || data.size() > 10) {
				sp320 = BusinessConfig.getExtNumOption("dimen.vod.poster.ji",
						180).intValue();
			} else {
				sp320 = 135;
			}
			break;
		case 2:
			sp320 = 250;
			break;
		case 3:
			if (TextUtils.isEmpty(menuLineEntry.name)) {
				sp320 = 267;
			}
			break;
		case 4:
			List<Program> data1 = (List<Program>) menuLineEntry.data;
			if (data1 == null || data1.size() > 9)
				sp320 = 320;
			else
				sp320 = 265;
			break;
		case 5:
			sp320 = 312;
			break;
		case 7:
			sp320 = 114;
			break;
		case 10:// 留空白区域
			sp320 = 100;
			break;
		case 11:
			List<Program> data2 = (List<Program>) menuLineEntry.data;
			if (data2 == null || data2.size() > 10)
				sp320 = 310;
			else
				sp320 = 250;
			break;
		default:
			break;
		}
		// The factor is the unit height divided by 464. For example, type 2 gives 250 / 464 ≈
		// 0.539. LineAdapter.getPageWidth returns this factor for each page.
		menuLineEntry.heightFactor = sp320 / 464f;
		return menuLineEntry;
	}

	/**
	 * Binds the MenuLineEntry list to pager pages. createLine builds a view for the entry's type,
	 * and bindData fills it and tags it with its entry, which onPageSelected and
	 * onGlobalFocusChanged read.
	 */
	protected class LineAdapter extends ArrayPagerAdapter<MenuLineEntry>
			implements ViewPager2.FastRebind {
		public LineAdapter(List<MenuLineEntry> items) {
			setItems(items);
		}

		@Override
		public void bindData(View page, int position) {
			BaseMenuLine v = (BaseMenuLine) page;
			MenuLineEntry item = getItem(position);
			item.bindPosition = position;
			v.setLineEntry(item);
			v.setTag(item);
			// Image ad rows choose a theme image by id: the first bottom ad id uses "Details_ad2"
			// and any other id uses "Details_ad3". The show listener is attached only when that
			// image exists.
			if (v instanceof MenuLineImgAd) {
				String adId = (String) item.data;
				String tag = BusinessConfig.getExtOption("adid_details_bottom1");
				Log.d(TAG, "bindData adId = " + adId + ";tag = " + tag);
				ThemeManager.ImageItem detailsAd = theme
						.getImgFile(TextUtils.equals(adId, tag) ? "Details_ad2"
								: "Details_ad3");
				if (detailsAd != null) {
					BaseImageFetchTask task = mFetcher
							.getBaseTask(detailsAd.url);
					task.setTaskType(ImageFetchTask.TaskType.BACKGROUND);
					mFetcher.loadImage(task, ((MenuLineImgAd) v).imgAdView);
					((MenuLineImgAd) v).imgAdView.adShowedListener = ICHelper
							.getInstance().getAdShowedListener();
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

		/**
		 * The page type is the entry type, so pages are told apart by their kind of line.
		 */
		@Override
		public int getPageType(int position) {
			MenuLineEntry nEntry = getItem(position);
			return nEntry.type;

		}

		@Override
		public View createView(ViewGroup container, int position) {

			BaseMenuLine v = MenuLineEntry.createLine(container,
					getItem(position));
			v.setImageFetcher(mFetcher);
			return v;
		}

		/**
		 * Bitmaps are released when a page leaves the pager, so off-screen lines do not keep
		 * images in memory.
		 */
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
	public void onDataChange(int type, List<Program> data) {
		Log.d(TAG,
				"onRecommendDataChange type = "
						+ type
						+ ", size="
						+ (data == null
								? 0
								: data.size()));
		// Lines are rebuilt on every recommendation update, but only after onRefresh has loaded a
		// movie or event.
		if (movieInfo != null || eventInfo != null) {
			setupContentAdapter();
		}
	}

	@Override
	public void onDataChange(int type, Object data) {
		// Type 11 keeps the details UI shown with no timer. Type 1001 restyles the favourite
		// button.
		switch (type) {
		case 11:
			resetDuration(true);
			break;
		case 1001:
			updateButton("f");
			break;
		}

	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {
		Log.i(TAG, "onPageSelected position : " + position);
		// The hide timer is not changed once the video has completed, shows an error, or has
		// reached the play-time limit. Otherwise lower pages keep the UI shown and page 0 hides
		// after the timer.
		if (!getVodActivity().videoComplete
				&& !getVodActivity().hasVideoErrorTips
				&& !AccountPlayTimeTracker.sMe.isPlayTimeReached()) {
			resetDuration(position > 0);
		}
		// The hint shows on the first move below page 0 only, and only when no other message is
		// showing.
		if (position > 0 && backToTopHintShowed == false) {
			if (!Messager.getInstance(getActivity()).isShowing()) {
				Messager.show(null, null, 4, 3000);
			}
			backToTopHintShowed = true;
		} else if (position == 0) {
			backToTopHintShowed = false;
		}
		// Tracking follows the entry tag set by LineAdapter.bindData on the current page.
		View view = contentPager.getCurrentView();
		if (view != null && view.getTag() instanceof MenuLineEntry) {
			MenuLineEntry entry = (MenuLineEntry) view.getTag();
			setTrackInfo(entry);
			// Only the line now shown may report exposure. MSG_PROGRAM_EXPOSURE_COLLECT fires after
			// sPageBobCollectDuration, so a line skipped past sooner is never counted.
			getVodActivity().mHandler.removeMessages(VideoPlayerActivity.MSG_PROGRAM_EXPOSURE_COLLECT);
			// 曝光统计，定时
			if (TextUtils.equals(entry.name, StringConfig.sHomedRecommendRelate)
					|| TextUtils.equals(entry.name, StringConfig.sHomedYouLike)
					|| TextUtils.equals(entry.name, StringConfig.sVODDetailTrailer)) {
				Log.i(TAG, "onPageSelected exposure : " + entry.name);
				Message msg = getVodActivity().mHandler.obtainMessage(VideoPlayerActivity.MSG_PROGRAM_EXPOSURE_COLLECT, entry.data);
				getVodActivity().mHandler.sendMessageDelayed(msg, BusinessConfig.sPageBobCollectDuration);
			}
		}

	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onGlobalFocusChanged(View oldFocus, View newFocus) {
		// Posted so that hasFocus reflects the finished focus move rather than the state while it
		// is still in progress.
		contentPager.post(new Runnable() {
			@Override
			public void run() {
				boolean isBig = false;
				if (contentPager.hasFocus()) {
					isBig = true;
					View view = contentPager.getCurrentView();
					if (view != null && view.getTag() instanceof MenuLineEntry) {
						MenuLineEntry entry = (MenuLineEntry) view.getTag();
						Log.d(TAG,
								"onGlobalFocusChanged entry.type = " + entry.type
										+ ";entry.name = " + entry.name);
						// Episode lines (type 1, or 2 and 11 other than the trailer row) keep the
						// fullscreen layout. Any other line with focus switches to the small
						// video.
						if (entry.type == 1
								|| ((entry.type == 2 || entry.type == 11) 
										&& !TextUtils.equals(StringConfig.sVODDetailTrailer,entry.name))) {
							isBig = false;
						}
					}
				}
				Log.d(TAG, "onGlobalFocusChanged isBig = " + isBig);
				switchTopPanel(isBig);

			}
		});

	}

	/**
	 * A new dialog is created on each call and stored in mDescWindow, which hidePopup dismisses.
	 */
	public void showPopup() {
		View view = getActivity().getLayoutInflater().inflate(
				R.layout.vod_frag_detials_lite_pop, null);
		setupPopup(view);

		(mDescWindow = new BaseDialog(getActivity(),
				android.R.style.Theme_Translucent_NoTitleBar_Fullscreen) {
			@Override
			public boolean onKeyUp(int keyCode, KeyEvent event) {
				Log.i(TAG, "mDescWindow onKeyUp keyCode : " + keyCode);
				// Each key release in the popup restarts the details hide timer, so reading the
				// popup keeps the page alive.
				VodDetailsFullscreenFragment.this.resetHideTimer();
				return super.onKeyUp(keyCode, event);
			}
		}).setContentView(view);
		mDescWindow.show();
	}

	public void hidePopup() {
		if (mDescWindow != null && mDescWindow.isShowing()) {
			mDescWindow.dismiss();
		}
		// Cleared even when it was not showing, so the next showPopup starts fresh.
		mDescWindow = null;
	}

	Dialog mDescWindow;

	private void setupPopup(View view) {
		Log.i(TAG, "setupPopup");
		View right = view.findViewById(R.id.right_wrap);
		View shadow = view.findViewById(R.id.shadow);
		TextView title = (TextView) view.findViewById(tvkit.item.R.id.title);
		TextView label = (TextView) view.findViewById(R.id.label);
		final TextView desc = (TextView) view.findViewById(R.id.desc);
		ViewPager2 pager = (ViewPager2) view.findViewById(R.id.pager);
		ThemeSelectorHelper.setupSelector(pager.getViewGroupSelector(), theme);
		pager.setPageMargin(SysUtils.dp2px(20));
		desc.setMovementMethod(ScrollingMovementMethod.getInstance());
		right.setBackgroundDrawable((StaticResources.buildRoundRect(
				new int[] { 0xdd000000, 0xff000000 }, 0)));
		shadow.setBackgroundDrawable((StaticResources.buildRoundRect(
				new int[] { 0x00000000, 0xdd000000 }, 0)));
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
				SysUtils.setVerticalThumbDrawable(
						desc,
						hasFocus ? theme
								.syncGetImgOrGradient("focus_vertical_thumb_drawable")
								: theme.syncGetImgOrGradient("normal_vertical_thumb_drawable"));
			}
		});
		List<RespStarList.Star> stars = dataManager.getStarList();
		Log.i(TAG, "setupPopup " + (stars == null ? "starList is null" : "size = " + stars.size()));
		if (stars != null) {
			List<Program> starList = DetailUtils
					.starListToProgram(stars);
			Log.i(TAG, "setupPopup " + (starList == null ? "starList is null" : "size = " + starList.size()));
			if (starList != null && starList.size() > 0) {
				ProgramAdapter.AdapterHost host = new ProgramAdapter.SimpleAdapterHost() {

					@Override
					public int getItemLayoutId() {
						return R.layout.portal_item_program0;
					}

					@Override
					public String getImgKey(int position) {
						return "240x240";
					}

					// 120 / 600 = 0.2, so each star takes a fifth of the pager and five are
					// visible at once.
					@Override
					public float getPageWidth(int position) {
						float dpw = 600f;
						return 120f / dpw;
					}

					@Override
					public void onItemInit(ItemHolder holder) {
						super.onItemInit(holder);
						holder.homedProgramView.setNameFocusMode(0);
						holder.forceImageFocus = true;
						holder.homedProgramView.mNameOutsideFocusRect = true;
						holder.homedProgramView.mCornerRadius = SysUtils.dp2px(60);
						holder.homedProgramView.setNameHeight(SysUtils.dp2px(72));
						holder.homedProgramView
								.setTag(R.id.tag_focus_type,
										new FocusConfig(
												"circle_180")
												.zoom(theme.posterFocusZoom));
						holder.homedProgramView.mForceNameColorForState = true;
						holder.homedProgramView.setNameColor(ResUtils.getColorList(
								theme.secondaryTextFocusColor,
								theme.primaryTextColor));
					}

					@Override
					public boolean onClick(View v) {
						// Clicking a star closes the popup before the default click handling opens
						// it.
						hidePopup();
						return super.onClick(v);
					}

				};
				pager.setAdapter(new ProgramAdapter(mFetcher, host, starList));
				return;
			}
		}
		// With no stars, the pager is hidden and the label moves to a 30 dp top margin.
		Log.i(TAG, "setupPopup no stars");
		ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) label.getLayoutParams();
		lp.topMargin = SysUtils.dp2px(30);
		label.setLayoutParams(lp);
		pager.setVisibility(View.GONE);
	}

	/**
	 * Adjusts the display time of ID_UI_VOD_DETAILS: -1 keeps it shown and otherwise it hides after 10000 ms.
	 * The timer is restarted so the new duration applies at once. Nothing happens when that UI has
	 * no config.
	 */
	private void resetDuration(boolean alwaysShow) {
		BaseUIManagerImpl.UIConfig configUI = getUIManager().getConfigUI(103);
		Log.i(TAG, "resetDuration configUI: " + configUI);
		if (configUI == null)
			return;
		Log.i(TAG, "resetDuration alwaysShow: " + alwaysShow + "hasMessages = "
				+ mHandler.hasMessages(999));

		// Cancelled before the duration changes, so the restarted timer uses the new value.
		cancelHideTimer();
		configUI.setDuration(alwaysShow ? -1 : 10000);

		Log.i(TAG, "resetDuration hasMessages = "
				+ mHandler.hasMessages(999));
		resetHideTimer();
	}

	private boolean needShowTryWatchTip() {
		VideoPlayerActivity activity = getVodActivity();
		Log.i(TAG,
				"needShowTryWatchTip "
						+ (activity.vodInfo == null ? "vodInfo is null"
								: "is_purchased = " + activity.vodInfo.is_purchased
								+ ";free_trial_type = "
								+ activity.vodInfo.free_trial_type
								+ ";free_trial_time = "
								+ activity.vodInfo.free_trial_time));
		Log.i(TAG,
				"needShowTryWatchTip "
						+ (activity.iQiyiState == null ? "iQiyiState is null"
								: "previewTime = " + activity.iQiyiState.previewTime));
		// Preview time counts when the activity's state reports a positive previewTime, or when an
		// unpurchased vodInfo without free_trial_type 2 has a positive free_trial_time.
		boolean hasIQiyiPreviewTime = activity.iQiyiState != null
				&& activity.iQiyiState.previewTime > 0;
		boolean hasCNTVPreviewTime = activity.vodInfo != null
				&& activity.vodInfo.is_purchased == 0
				&& activity.vodInfo.free_trial_type != 2
				&& activity.vodInfo.free_trial_time > 0;
		// Even with preview time, there is no tip while an ad plays or before a player exists.
		if (hasIQiyiPreviewTime || hasCNTVPreviewTime) {
			VideoPlayerListener control = activity.videoPlayerControl;
			if (control != null) {
				if (control.isPlayingAd()) {
					Log.i(TAG, "needShowTryWatchTip isPlayingAd");
					return false;
				}
				// Position is in milliseconds and is cut down to whole seconds. For example, 999
				// ms gives 0, so no tip is shown during the first second.
				long elapsed = control.getCurrentPosition() / 1000;
				Log.i(TAG, "needShowTryWatchTip elapsed = " + elapsed);
				return elapsed <= 0 ? false : true;
			}

		}
		return false;
	}

	private void setTrackInfo(MenuLineEntry entry) {
		VideoPlayerActivity vpa = getVodActivity();
		Log.d(TAG,
				"setTrackInfo "
						+ (vpa != null ? "type = " + vpa.type : "vpa is null")
						+ (entry != null ? ", name = " + entry.name
								: " ,entry is null"));
		if (entry != null && vpa != null) {
			if (TextUtils.equals(entry.name, StringConfig.sHomedRecommendRelate)) {
				// Type "4" uses the look-back scene codes, and every other type uses the VOD ones.
				// Only the "related" and "you like" lines set tracking info.
				if (TextUtils.equals(vpa.type, "4")) {
					vpa.setTrackInfo("look-back-sub-scene",
							"SS047");
				} else {
					vpa.setTrackInfo("vod-sub-scene",
							"SS037");
				}
			} else if (TextUtils.equals(entry.name, StringConfig.sHomedYouLike)) {
				if (TextUtils.equals(vpa.type, "4")) {
					vpa.setTrackInfo("look-back-sub-scene",
							"SS051");
				} else {
					vpa.setTrackInfo("vod-sub-scene",
							"SS040");
				}
			}

		}
	}
	
	private boolean handleVideoErrorTips(String msg) {
		VideoPlayerActivity activity = getVodActivity();
		boolean handled = false;
		if (activity != null) {
			// The key comes from the converted code with a prefix. If there is no code, it comes
			// from errorWhat, where -100 maps to "vod_unauthorize_-100" and other values to their
			// plain number.
			String code = activity.convertErrorCode();
			String key = null;
			if (!TextUtils.isEmpty(code)) {			
				key = "iqiyi_error_" + code;
			} else if (activity.errorWhat != null) {
				key = activity.errorWhat == -100 ? "vod_unauthorize_-100" : String.valueOf(activity.errorWhat);
			}
			Log.d(TAG, "handleVideoErrorTips code = " + code + " ,key = " + key + " ,errorWhat = " + activity.errorWhat);
			ErrorCodeMapItem errorCodeMapItem = BusinessConfig.getErrorCodeMapItem(key, true);
			Log.d(TAG, "handleVideoErrorTips " 
					 + (errorCodeMapItem == null ? "errorCodeMapItem is null" : errorCodeMapItem.toString()));
			// Only a mapped item with a template is used. Its scene_3 drives the large error view
			// and its scene_4 the small one, each when display is 0 or 4.
			if (errorCodeMapItem != null && !TextUtils.isEmpty(errorCodeMapItem.template)) {
				SceneItem sceneItem_3 = BusinessConfig.getSceneItem(errorCodeMapItem.template, "scene_3");
				SceneItem sceneItem_4 = BusinessConfig.getSceneItem(errorCodeMapItem.template, "scene_4");
				Log.d(TAG, "handleVideoErrorTips " 
						 + (sceneItem_3 == null ? "sceneItem_3 is null" : sceneItem_3.toString()) 
						 + (sceneItem_4 == null ? " ,sceneItem_4 is null" : " ," + sceneItem_4));
				// Once scene_3 applies, the large error view follows the layout mode: shown while
				// fullscreen, hidden in small-video mode.
				if (sceneItem_3 != null && (sceneItem_3.display == 0 || sceneItem_3.display == 4)) {
					handled |= activity.handleModule(sceneItem_3, fsError, msg);
					if (!this.isScrollUp) {
						fsError.setVisibility(View.VISIBLE);
					} else {
						fsError.setVisibility(View.GONE);
					}
				} 
				if (sceneItem_4 != null && (sceneItem_4.display == 0 || sceneItem_4.display == 4)) {
					handled |= activity.handleModule(sceneItem_4, ssError, msg);
				} 
			}
		}
		Log.d(TAG, "handleVideoErrorTips handled = " + handled);
		// True when either scene module handled the message. showVideoErrorTips then skips its
		// default text and styling.
		return handled;
	}
	
}
