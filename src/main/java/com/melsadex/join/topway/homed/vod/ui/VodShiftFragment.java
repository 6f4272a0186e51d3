/*
 * Drives the overlay shown during on-demand playback. It has a seek bar with a current-time and
 * duration label, an optional thumbnail preview, and a grid of menu choices below. Once shown, the
 * bar is refreshed from the activity's player control every 500 ms through mHandler. While the
 * time label has focus, D-pad left/right and the media keys become throttled fast-forward or
 * rewind steps, which are finished on key-up. The grid swaps between adapters: the main menu,
 * built from configuration and activity state, and sub-lists for episodes, star segments, aspect
 * ratio, sound track, audio mode, play speed, bitrate and intro/outro skipping. onCreateView must
 * run before onActivityCreated and onShow, because both use the views and the listener
 * registration it sets up.
 */
package com.melsadex.join.topway.homed.vod.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.res.ResUtils;
import cn.melsadex.android.util.StringUtils;
import cn.melsadex.android.widget.SelectorFrameLayout;

import com.melsadex.join.homed.lib.data.BaseMedia;
import com.melsadex.join.homed.lib.data.BaseResponse;
import com.melsadex.join.homed.stb.videoportal.DataUtils;
import com.melsadex.join.homed.lib.data.MarkInfo;
import com.melsadex.join.homed.lib.data.ad.widget.ImgAdView2;
import com.melsadex.join.homed.lib.data.homed.Program;
import com.melsadex.join.homed.lib.data.media.Event;
import com.melsadex.join.homed.lib.data.media.SeriesInfo;
import com.melsadex.join.homed.lib.data.media.Video;
import com.melsadex.join.homed.stb.AppICHelper;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.EntryRouter;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.PosterSizeConfig;
import com.melsadex.join.homed.stb.R;
import com.melsadex.join.homed.stb.StaticResources;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.StringConfig;
import com.melsadex.join.homed.stb.ad.AdHelper;
import com.melsadex.join.homed.stb.drawable.SuperProgressDrawable;
import com.melsadex.join.homed.stb.otto.OttoBleDeviceData;
import com.melsadex.join.homed.stb.playlist.PlaylistManager;
import com.melsadex.join.homed.stb.util.AnimUtils;
import com.melsadex.join.homed.stb.util.LocalIntentUtils;
import com.melsadex.join.homed.stb.util.SeekImageWorker;
import com.melsadex.join.homed.stb.util.SharedPreferencesManager;
import com.melsadex.join.homed.stb.view.LiveSeekBar;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.homed.stbportal.ThemeWidgetBuilder;
import com.melsadex.join.protocol.a7.ServiceHelper;
import com.melsadex.join.topway.homed.live.Messager;
import com.melsadex.join.topway.homed.live.manager.UIManager;
import com.melsadex.join.topway.homed.live.ui.wx.ChildLockMenu;
import com.melsadex.join.topway.homed.live.ui.wx.DownTriangleDrawable;
import com.melsadex.join.topway.homed.live.ui.wx.Item;
import com.melsadex.join.topway.homed.vod.BaseFragment;
import com.melsadex.join.topway.homed.vod.BasePlayerActivity;
import com.melsadex.join.topway.homed.vod.ICHelper;
import com.melsadex.join.topway.homed.vod.IQiyiState;
import com.melsadex.join.topway.homed.vod.VideoPlayerActivity;
import com.melsadex.join.topway.homed.vod.VodVideo;
import com.melsadex.join.topway.homed.vod.utils.BeanUtil;
import com.melsadex.join.topway.homed.vod.video.CommUtil;
import com.melsadex.join.topway.homed.vod.video.VideoPlayerControlListener;
import com.melsadex.join.topway.homed.vod.video.VideoPlayerListener;
import com.melsadex.join.topway.homed.widget.ArrayLoopWeightGridAdapter;
import cn.melsadex.android.widget.WeightGridLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;

/**
 * Registers itself with the activity's player control in onCreateView, so the control can call
 * notifyPlayerStateChanged and updateArrows on it. It also passes itself to ChildLockMenu as the
 * listener for menu state.
 */
public class VodShiftFragment extends BaseFragment implements VideoPlayerControlListener, ChildLockMenu.MenuStateListener {

    /**
     * Times in milliseconds of the last right and last left key-down that actually issued a seek
     * step. They are static, so every instance of the fragment shares them, and each is compared
     * with down_time_limit to throttle held keys.
     */
    public static long old_left_down_time, old_right_down_time;
    /**
     * Builds the yyyyMMdd folder part of event thumbnail URLs in onRefresh. Unlike SDF, no time
     * zone is set on it, so it formats in the JVM default zone.
     */
    public static SimpleDateFormat FDT = new SimpleDateFormat("yyyyMMdd", Locale.CHINA);

    private VideoPlayerActivity mActivity;
    private TextView current_event, now_time, end_time, play_time_text, right_info; // texts
    private LinearLayout play_time_image_layout;
    private ImageView state, pf_bg, play_time_image, leftArrow, rightArrow;
    public LiveSeekBar watch_progress;
    private WeightGridLayout grid;
    private View tooltipWrap, tooltipArrow;
    private TextView tooltipTxt, play_mark_info;

    /**
     * Playback window in milliseconds. start is set to 0 in onCreateView and never changes; end is
     * refreshed from the player duration in onRefresh. Every position/progress conversion divides
     * by end - start, and end > 0 guards the seek paths against a duration that is not yet known.
     */
    private long start, end; // cache for start and end time;
    public SuperProgressDrawable superProgressDrawable;
    /**
     * onCreateView sets this format to GMT, so a millisecond position wrapped in a Date prints as
     * elapsed time rather than wall-clock time. For example, 3,725,000 ms prints as 01:02:05.
     */
    public SimpleDateFormat SDF = new SimpleDateFormat("HH:mm:ss", Locale.CHINA);
    private boolean isDragSeek; // 判断是不是拖动快进快退
    /**
     * Minimum gap in milliseconds between two accepted seek steps while a direction key is held.
     * It defaults to 100 when the ext option is absent.
     */
    private int down_time_limit = BusinessConfig.getExtNumOption("vod.seek.down_time_limit", 100).intValue();
    private View inputFrame;
    private MenuAdapter menuAdapter;
    /**
     * URL prefix for seek thumbnails, chosen in onShow. When it is null or empty and playerImpl is
     * not 1, no thumbnail is shown and only the time label follows the bar.
     */
    private String IframeUrl;
    SelectorFrameLayout mRoot;
    private SeekImageWorker mSeekWorker;
    private FrameLayout adHintHolder;
    /**
     * Used by SeriesAdapter to turn an idx longer than 8 characters, read as epoch seconds, into a
     * yyyyMMdd label.
     */
    SimpleDateFormat ymd = new SimpleDateFormat("yyyyMMdd", Locale.CHINA);

    /**
     * Inflates the overlay, binds and themes every view, and hooks the seek bar, the play/pause
     * icon and the key handling for the time labels. It then registers this fragment as the player
     * control listener, so videoPlayerControl must already be non-null when this runs.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup root) {
        ViewGroup container = (ViewGroup) inflater.inflate(R.layout.vod_frag_shift_info, root, false);
        mRoot = container.findViewById(R.id.selector_view);
        current_event = container.findViewById(R.id.current_event_name);
        right_info = container.findViewById(R.id.right_info);
        end_time = container.findViewById(R.id.end_time);
        now_time = container.findViewById(R.id.play_time);
        watch_progress = container.findViewById(R.id.pf_progress);
        watch_progress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.i(TAG, "onStopTrackingTouch");
                // Converts the bar's 0..1000 progress into a millisecond position. For example,
                // progress 250 with a duration of 3,600,000 ms seeks to 900,000 ms. Nothing is
                // seeked until a duration is known.
                if (getVodActivity().videoPlayerControl != null && end > 0) {
                    long prog = seekBar.getProgress();
                    prog = prog * (end - start) / 1000;
                    Log.i(TAG, "seekTo " + prog);
                    getVodActivity().videoPlayerControl.seek(prog);
                }
                // The periodic refresh was stopped in onStartTrackingTouch so it would not pull
                // the bar back under the user's finger; it is restarted here once the drag ends.
                mHandler.sendEmptyMessageDelayed(MSG_REFRESH_SELF, 100);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

                // Pauses the 500 ms refresh loop for the duration of the touch drag.
                mHandler.removeMessages(MSG_REFRESH_SELF);
            }

            @Override
            public void onProgressChanged(SeekBar seekbar, int progress, boolean isChanged) {
                // seek drag
                if (isChanged) {
                    Log.d(TAG, "onProgressChanged progress = " + progress);
                    // drag to refresh current_time

                    if (end > 0) {
                        // progress is an int but end - start is a long, so the product is computed
                        // in long arithmetic and cannot overflow int here.
                        long prog = progress * (end - start) / 1000;
                        now_time.setText(SDF.format(new Date(prog)));
                    }
                    // Horizontal offset that keeps the time label and the thumbnail above the
                    // thumb: the progress fraction times the configured track width in dp (default
                    // 671), converted to pixels. Progress 500, for example, gives 335 dp before
                    // conversion. onRefresh uses the same formula.
                    int left = StbApp.dp2px((int) ((progress / 1000f) * BusinessConfig.getExtNumOption("vod.pf.seek_width", 671).intValue()));
                    play_time_image_layout.setTranslationX(left);
                    now_time.setTranslationX(left);
                }
            }
        });
        state = container.findViewById(R.id.play_state);
        // Toggles playback and re-shows the watch UI. It returns early when playOrPause reports
        // true. Otherwise, if the control now reports state 2 (the state setPlayStateIcon draws as
        // paused), it also shows this shift overlay and the pause-ad UI, each only when its config
        // flag allows it.
        state.setOnClickListener(v -> {
            if (getVodActivity().videoPlayerControl != null) {
                boolean pause = getVodActivity().videoPlayerControl.playOrPause();
                getUIManager().showUI(UIManager.ID_UI_VOD_WATCH, null);
                setPlayStateIcon();
                if (pause) {
                    return;
                }
                if (getVodActivity().videoPlayerControl.getPlayState() == 2) {
                    if (BusinessConfig.sShowVodPfAndPauseInSameTime) {
                        getUIManager().showUI(UIManager.ID_UI_VOD_SHIFT, null);
                    }
                    if (BusinessConfig.sVodPauseAd != 0) {
                        getUIManager().showUI(UIManager.ID_UI_VOD_PAUSE, null);
                    }
                }
            }
        });
        // The icon reacts to clicks but never takes D-pad focus, so focus stays among the time
        // label and the grid.
        state.setFocusable(false);
        play_time_image_layout = container.findViewById(R.id.play_time_image_layout);
        play_time_image = container.findViewById(R.id.play_time_image);
        pf_bg = container.findViewById(R.id.pf_bg);
        play_time_text = container.findViewById(R.id.play_time_text);
        play_mark_info = container.findViewById(R.id.play_mark_info);
        // A vertical black-to-transparent shadow, opaque at the bottom, placed behind the mark
        // description text.
        GradientDrawable shadow = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[] { 0xff000000, 0 });
        play_mark_info.setBackground(shadow);
        grid = container.findViewById(R.id.grid);
        leftArrow = container.findViewById(R.id.arrow_left);
        rightArrow = container.findViewById(R.id.arrow_right);
        tooltipWrap = container.findViewById(R.id.tooltip_wrap);
        tooltipArrow = container.findViewById(R.id.tooltip_arrow);
        tooltipTxt = container.findViewById(R.id.tooltip_txt);

        // Grid setup: focus goes to the selected child first, populate optimization is on, and
        // dividers are drawn between cells but not on the outer edges.
        grid.setFocusOnSelectedChildFirst(true);
        grid.setPopulateOptimization(true);
        grid.setDrawDividerOnParentEdge(false);
        grid.setDivider(getResources().getDrawable(R.drawable.divider_line_drawable), null);
        ThemeManager.Theme theme = ThemeManager.mainTheme;
        // The focus selector is a flat fill in the theme's primary focus color, drawn beneath the
        // children.
        mRoot.getViewGroupSelector().setSelector(new ColorDrawable(theme.primaryFocusColor));
        mRoot.getViewGroupSelector().setDrawSelectorOnTop(false);
        // now time TextView

        Drawable dpListNormal = theme.syncGetImgOrGradient("vod_seek_bg", mRoot.getResources().getDrawable(R.drawable.seek_bg_normal));
        Drawable dpListFocused = theme.syncGetImgOrGradient("vod_seek_bg", mRoot.getResources().getDrawable(R.drawable.seek_bg_normal));
        // Both states load the same themed image "vod_seek_bg", falling back to the seek_bg_normal
        // resource. The first drawable handed to the state list is wrapped in a
        // DownTriangleDrawable in the focus color.
        now_time.setBackgroundDrawable(ResUtils.getDrawableList(new DownTriangleDrawable(dpListNormal, theme.primaryFocusColor), dpListFocused));
        now_time.setTextColor(ResUtils.getColorList(theme.primaryTextFocusColor, theme.secondaryTextFocusColor));

        // now time image TextView
        dpListNormal = theme.syncGetImgOrGradient("vod_seek_bg", mRoot.getResources().getDrawable(R.drawable.seek_bg_normal));
        dpListFocused = theme.syncGetImgOrGradient("vod_seek_bg", mRoot.getResources().getDrawable(R.drawable.seek_bg_normal));
        // The thumbnail box gets the same kind of two-state background, built from fresh drawable
        // instances so the two views do not share one.
        play_time_image_layout.setBackgroundDrawable(ResUtils.getDrawableList(new DownTriangleDrawable(dpListNormal, theme.primaryFocusColor), dpListFocused));
        play_time_text.setTextColor(ResUtils.getColorList(theme.primaryTextFocusColor, theme.secondaryTextFocusColor));

        // The title and right-hand info take their sizes from theme dp values rather than from the
        // layout.
        current_event.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.textDp26);
        right_info.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.textDp24);

        // The input frame starts hidden; nothing else in this fragment shows it.
        inputFrame = container.findViewById(R.id.input_frame);
        inputFrame.setVisibility(View.GONE);
        // Both the plain time label and the thumbnail box share onkeyListener, so seeking keeps
        // working whichever of the two holds focus.
        now_time.setOnKeyListener(onkeyListener);
        play_time_image_layout.setOnKeyListener(onkeyListener);
        // When the thumbnail box loses focus while visible, the pending auto-hide (message 0 on
        // handler) is cancelled and the plain time label is shown again at once.
        play_time_image_layout.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (play_time_image_layout.getVisibility() == View.VISIBLE && !hasFocus) {
                    handler.removeMessages(0);
                    play_time_image_layout.setVisibility(View.INVISIBLE);
                    now_time.setVisibility(View.VISIBLE);
                }
            }
        });
        // holder for the ad hint, set up in onShow()
        adHintHolder = new FrameLayout(container.getContext());
        // The ad hint holder stays GONE until AdHelper.setupPfAdHint fills it in onShow. It is
        // pinned bottom-right, and fragmentHandleDirection moves focus to it on a right press from
        // the grid edge.
        adHintHolder.setVisibility(View.GONE);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        container.addView(adHintHolder, lp);

        // mActivity caches the activity for onShow, onRefresh and the key listener, which read it
        // directly.
        mActivity = getVodActivity();
        // From here on the player control delivers notifyPlayerStateChanged and updateArrows to
        // this fragment.
        getVodActivity().videoPlayerControl.setVideoPlayerControlListener(this);

        // start stays 0, so progress and seek math treat the whole duration as the bar's range.
        start = 0;
        SDF.setTimeZone(TimeZone.getTimeZone("GMT"));
        return container;
    }

    /**
     * Chooses the play/pause icon. State 2 gets an icon built by StaticResources.buildIcon; every
     * other state uses the live_play_pause_state drawable resource. It does nothing when there is
     * no player control.
     */
    private void setPlayStateIcon() {
        if (getVodActivity().videoPlayerControl == null) {
            return;
        }
        boolean pause = getVodActivity().videoPlayerControl.getPlayState() == 2 ? true
                : false;
        if (pause) {
            state.setImageDrawable(StaticResources.buildIcon(50, -1, 45, "\u25b6"));
        } else {
            state.setImageResource(com.melsadex.join.ui.ext.R.drawable.live_play_pause_state);
        }
    }

    /**
     * Called by the grid adapters when focus cannot move further left or right. Only FOCUS_RIGHT
     * with a visible ad hint is handled, by moving focus into the hint. The return value tells the
     * adapter whether to skip its shake animation.
     */
    private boolean fragmentHandleDirection(int direction) {
        if (direction == View.FOCUS_RIGHT) {
            if (adHintHolder != null && adHintHolder.getVisibility() == View.VISIBLE) {
                return adHintHolder.requestFocus();
            }
        }
        return false;
    }

    /**
     * Decides whether seek keys switch to the thumbnail preview. With playerImpl 1 the player
     * state object answers for the current video view; otherwise it is true exactly when onShow
     * left a non-empty IframeUrl.
     */
    public boolean supportSeekImage() {
        if (getVodActivity().playerImpl == 1) {
            return getVodActivity().iQiyiState.supportSeekImage(getVodActivity().videoview);
        } else {
            return !TextUtils.isEmpty(IframeUrl);
        }
    }

    /**
     * Both objects need views bound in onCreateView: the child-lock menu draws into grid, and the
     * seek worker loads images into play_time_image.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        childLockMenu = new ChildLockMenu(getUIManager(), grid, this);
        mSeekWorker = new SeekImageWorker(play_time_image);
    }

    /**
     * Runs each time the overlay appears. It applies theme overrides, works out the title and
     * thumbnail prefix for the current media, rebuilds the progress decorations and the menu,
     * picks the initial focus, starts the 500 ms refresh loop, wires the ad, and sets the icon.
     * For type "2" or "4" with missing media info it hides itself and returns before any of the
     * later steps.
     */
    @Override
    public void onShow() {
        // apply view styles

        ThemeManager.TitleLine tl = ThemeManager.getTitleLine("vod_layout_pf");
        // Applies themed style overrides to views found by tag. Each key in the title line's
        // other_views map is looked up as a view tag under the root, and tags with no matching
        // view are skipped.
        if (tl != null && tl.other_views != null) {
            View root = getView();
            ThemeManager.Theme theme = ThemeManager.forContext(getActivity());

            for (final String key : tl.other_views.keySet()) {
                View fv = root.findViewWithTag(key);
                if (fv != null) {
                    ThemeManager.ButtonItem btnItem = tl.getOtherView(key);
                    // The view's own focusability is copied into the style item first, so the
                    // themed background is built for the right focus behaviour.
                    btnItem.focusable = fv.isFocusable();
                    ThemeWidgetBuilder.setBgStylePure(fv, theme, btnItem);
                    ThemeWidgetBuilder.setLayoutBounds(btnItem, fv);
                    ThemeWidgetBuilder.layoutGravity(btnItem, fv);
                    if (fv instanceof TextView) {
                        ThemeWidgetBuilder.setTextStyle(theme, btnItem, (TextView) fv);
                    }
                }
            }
        }

        // Resets the saved menu position, so a Back press on this showing does not restore an
        // offset from a previous one.
        lastMenuPosition = 0;
        Set<String> disableProvider = null;
        // A comma-separated list of provider ids whose thumbnails are suppressed; for example
        // "a,b" becomes the set {a, b}. When the option is absent, the set stays null and no
        // provider is excluded.
        if (BusinessConfig.sVodSeekImageDisabledProviders != null) {
            disableProvider = new HashSet<String>(Arrays.asList(BusinessConfig.sVodSeekImageDisabledProviders.split(",")));
        }
        // Cleared on every show so a prefix from the previous media is never reused. On the
        // unifiedDS path it stays null, leaving thumbnails to playerImpl 1 only.
        IframeUrl = null;
        if (mActivity.unifiedDS != null) {
            current_event.setText(mActivity.unifiedDS.mActiveMediaItem.name);
        } else {
            // Type "2" reads video info and type "4" reads event info. Either one missing hides
            // the overlay immediately. currentIdx records which episode SeriesAdapter should
            // highlight.
            if ("2".equals(mActivity.type)) {
                video = mActivity.vodInfo;
                if (video == null) {
                    getUIManager().hideFragment(this);
                    return;
                }
                currentIdx = video.video_idx;
                // The thumbnail prefix is taken only when the provider is not excluded and mOpApp
                // agrees this media needs seek frames.
                if (disableProvider == null || !disableProvider.contains(video.providerid)) {
                    if (StbApp.sApp.mOpApp.isNeedShowSeekFrame(video)) {
                        IframeUrl = video.iframe_url;
                    }
                }
                // While a preview clip is playing, thumbnails are switched off even if the
                // provider allows them.
                if (getVodActivity().videoPlayerControl.getPlayingPreview() != null) {
                    IframeUrl = null;
                }
                series = BeanUtil.parseVodVideo(mActivity.seriesInfo);
            } else if ("4".equals(mActivity.type)) {
                event = mActivity.eventInfo;
                if (event == null) {
                    getUIManager().hideFragment(this);
                    return;
                }
                currentIdx = event.event_idx;
                if (disableProvider == null || !disableProvider.contains(event.providerid)) {
                    if (StbApp.sApp.mOpApp.isNeedShowSeekFrame(event)) {
                        IframeUrl = event.iframe_url;
                    }
                }

                series = BeanUtil.parseVodVideo(mActivity.mSeriesEvent);
            }

            if ("2".equals(mActivity.type)) {
                // An idx of 8 or more characters is treated as a dated issue: it is passed through
                // DataUtils.getDisplayName and suffixed with the "stage" string. A shorter idx is
                // used as-is and suffixed with the "set" string.
                boolean isQi = !TextUtils.isEmpty(video.video_idx) && video.video_idx.length() >= 8;
                String idx_tmp = video.video_idx;
                if (isQi) {
                    idx_tmp = DataUtils.getDisplayName(idx_tmp);
                }
                // The title layout comes from the option vod.pf.name_<content_type>, falling back
                // to vod.pf.name_default. Values 0 to 4 are handled; any other value leaves
                // whatever title text was set before.
                String nameTypeKey = "vod.pf.name_" + video.content_type;
                int nameTypeDefault = BusinessConfig.getExtIntOption("vod.pf.name_default");
                int nameType = BusinessConfig.getExtIntOption(nameTypeKey, nameTypeDefault);
                Log.d(TAG, "nameType: " + nameTypeKey + " = " + nameType + ", default = " + nameTypeDefault);

                SeriesInfo seriesInfo = mActivity.seriesInfo;
                // Layout 0 is the video name, plus the DI string, idx and suffix, but only when
                // sVodSeriesIdxToName > 0, the series has more than one entry and the idx is
                // non-empty. For name "A" with idx "12", that gives "A" + DI + "12" + set string.
                if (nameType == 0) {
                    if (BusinessConfig.sVodSeriesIdxToName > 0) {
                        if (series != null && series.size() > 1 && !TextUtils.isEmpty(video.video_idx)) {
                            String tmp = video.video_name + StringConfig.sVodDetailDI + idx_tmp + (isQi ? StringConfig.sPortalWatchStage : StringConfig.sPortalWatchSet);
                            current_event.setText(tmp);
                        } else {
                            current_event.setText(video.video_name);
                        }
                    } else {
                        current_event.setText(video.video_name);
                    }
                } else if (nameType == 1) {
                    // Layout 1 uses the series name, or the video name when there is no series
                    // info. Layout 2 adds the episode part to that name, layout 3 is the plain
                    // video name, and layout 4 is the episode part alone.
                    current_event.setText(seriesInfo != null ? seriesInfo.series_name : video.video_name);
                } else if (nameType == 2) {
                    String series_name = seriesInfo != null ? seriesInfo.series_name : video.video_name;
                    String tmp = series_name + StringConfig.sVodDetailDI + idx_tmp + (isQi ? StringConfig.sPortalWatchStage : StringConfig.sPortalWatchSet);
                    current_event.setText(tmp);
                } else if (nameType == 3) {
                    current_event.setText(video.video_name);
                } else if (nameType == 4) {
                    String tmp = StringConfig.sVodDetailDI + idx_tmp + (isQi ? StringConfig.sPortalWatchStage : StringConfig.sPortalWatchSet);
                    current_event.setText(tmp);
                }

            } else if ("4".equals(mActivity.type)) {
                // Events use the same 8-character rule and the same sVodSeriesIdxToName gate, but
                // have no per-content-type layouts.
                boolean isQi = event.event_idx != null && event.event_idx.length() >= 8;
                String idx_tmp = event.event_idx;
                if (isQi) {
                    idx_tmp = DataUtils.getDisplayName(idx_tmp);
                }
                if (BusinessConfig.sVodSeriesIdxToName > 0) {
                    if (series != null && series.size() > 1 && !TextUtils.isEmpty(event.event_idx)) {
                        String tmp = event.event_name + StringConfig.sVodDetailDI + idx_tmp + (isQi ? StringConfig.sPortalWatchStage : StringConfig.sPortalWatchSet);
                        current_event.setText(tmp);
                    } else {
                        current_event.setText(event.event_name);
                    }
                } else {
                    current_event.setText(event.event_name);
                }
            } else {
                // Any other media type leaves the title empty.
                current_event.setText("");
            }
        }
        // The chosen prefix, null included, is passed through PosterSizeConfig.maybeHookUrl before
        // it is used.
        IframeUrl = PosterSizeConfig.maybeHookUrl(IframeUrl);

        // A theme-supplied progress drawable replaces the layout's one before the wrap check
        // below.
        if (ThemeManager.mainTheme.detailsProgressDrawable != null) {
            watch_progress.setProgressDrawable(ThemeManager.toProgressDrawable(ThemeManager.mainTheme.detailsProgressDrawable));
        }
        // Guarantees the bar uses a SuperProgressDrawable by wrapping the current drawable. The
        // cast requires that drawable to be a LayerDrawable; once wrapped, later shows reuse it.
        if (!(watch_progress.getProgressDrawable() instanceof SuperProgressDrawable)) {
            watch_progress.setProgressDrawable(superProgressDrawable = new SuperProgressDrawable(
                    (LayerDrawable) watch_progress.getProgressDrawable()));
        } else {
            superProgressDrawable = (SuperProgressDrawable) watch_progress.getProgressDrawable();
        }
        if (superProgressDrawable != null) {
            // Clears the star sequence and mark ranges from the previous media before adding the
            // current ones.
            superProgressDrawable.setStarSequence(null);
            superProgressDrawable.clearProgressItemMap();
            if (getVodActivity().activeStarTimeSequence != null) {
                superProgressDrawable.setStarSequence(getVodActivity().activeStarTimeSequence.star_time);
            }
            superProgressDrawable.setStarSequenceColor(Color.parseColor("#6DF411")); // 绿

            if (mActivity.markInfo != null && mActivity.markInfo.mark_list != null) {
                Log.d(TAG, "MarkInfo total size = " + mActivity.markInfo.mark_list.size());
                List<List<Integer>> rangeList = new ArrayList<List<Integer>>();
                for (MarkInfo.Mark mark : mActivity.markInfo.mark_list) {
                    // Only type-11 marks become highlighted ranges. A mark whose end is before its
                    // start becomes a one-unit range at its start; for example start 120 and end 0
                    // gives [120, 121]. The times are in the same seconds unit that setDuration
                    // and findFirstBy use.
                    if (mark.type == 11) {
                        List<Integer> rangeTime = new ArrayList<>();

                        rangeTime.add((int) mark.start_time);
                        if (mark.end_time < mark.start_time) {
                            rangeTime.add((int) (mark.start_time + 1));
                        } else {
                            rangeTime.add((int) mark.end_time);
                        }
                        rangeList.add(rangeTime);
                    }
                }
                if (rangeList.size() > 0) {
                    Log.d(TAG, "MarkInfo type 11 mark size =" + rangeList.size());
                    // All type-11 ranges are added as a single item keyed "11" and drawn in opaque
                    // white.
                    superProgressDrawable.addProgressItem("11", rangeList, 0xffffffff, true);
                }
            }
        }

        // The menu adapter is created once. Later shows rebuild its items, because getMenuItems
        // depends on the current media, series and activity state.
        if (menuAdapter == null) {
            menuAdapter = new MenuAdapter();
        } else {
            menuAdapter.setItems();
        }

        // With an active star sequence, the star list opens directly and the star seek hint is
        // shown. Otherwise the main menu is installed, unless the grid already shows it.
        if (getVodActivity().activeStarTimeSequence != null) {
            showStarTimeSequences();
            getUIManager().showUI(UIManager.ID_UI_VOD_STAR_SEEK_HINT, null);
        } else if (grid.getAdapter() != menuAdapter) {
            showMenu(false);
        }
        // The labels snap back to the left edge; the first refresh moves them to the real
        // position.
        play_time_image_layout.setTranslationX(0);
        now_time.setTranslationX(0);
        // The value passed to showUI chooses the starting focus. "menu" focuses the grid and
        // "series" opens the episode list; any other non-null value changes nothing. With no
        // value, the time label gets focus, so seek keys work at once.
        if (getValue() != null) {
            String value = (String) getValue();
            if ("menu".equals(value)) {
                grid.requestFocus();
            } else if ("series".equals(value)) {
                showSeries();
            }
        } else {
            now_time.requestFocus();
        }
        // Starts the refresh loop. handleFragmentMessage re-posts the message every 500 ms until
        // onHide, a touch drag or a seek key removes it.
        mHandler.sendEmptyMessageDelayed(MSG_REFRESH_SELF, 500);
        ImgAdView2 ad = getView().findViewById(dradelor.sdk.support.ad.R.id.ad);
        ThemeManager.Theme theme = ThemeManager.mainTheme;
        if (theme.livePfAdImage != null) {
            theme.setImageItem(theme.livePfAdImage, ad, ThemeManager.sImageFetcher, true);
        }
        // On-demand playback uses the VOD ad id and other playback uses the BTV id. The latter
        // also passes eventInfo.chnl_id to the ad URI.
        String adId = getVodActivity().isVod() ? BusinessConfig.sHomedAdIdVodPf : BusinessConfig.sHomedAdIdBtvPf;
        // Ad type 1 loads the ad into the built-in view, with a focusable hint, only for logged-in
        // users with a non-empty ad id. Any other type hands the view to mOpApp.applyCustomAd.
        if (BusinessConfig.sImageAdType == 1) {
            ad.adShowedListener = ICHelper.getInstance().getAdShowedListener();
            if (StbApp.isLogin() && !TextUtils.isEmpty(adId)) {
                AdHelper.setupPfAdHint(ThemeManager.forContext(getActivity()), ad, adHintHolder);
                ad.setAdUri(HomedDataManager.getAdUri2(adId, getVodActivity().isVod() ? null : "" + mActivity.eventInfo.chnl_id).toString());
            }
        } else {
            StbApp.sApp.mOpApp.applyCustomAd(ad, adId, null);
        }

        // support marquee animate
        current_event.setSelected(true);
        // A speed of 0 or below, including the -1 default, keeps the stock marquee speed. A custom
        // speed is posted so it applies after the title has been laid out.
        float speed = BusinessConfig.getExtNumOption("pf.marquee.speed", -1).floatValue();
        if (speed > 0.0f) {
            Log.d(TAG, "setMarqueeSpeed to " + speed);
            current_event.post(() -> SysUtils.setMarqueeSpeed(current_event, speed));
        }

        // The icon is refreshed last so it matches the player state at the moment the overlay
        // appears.
        setPlayStateIcon();
    }

    // hook for subclasses to bind AI data on a menu item
    protected void bindAIData(TextView tv, com.melsadex.join.topway.homed.live.ui.wx.Item item) {
    }

    /**
     * Overridable label for the episode-chooser item, localized through the activity. isQi selects
     * the "states" wording for dated issues.
     */
    protected String getSeriesSelectText(boolean isQi) {
        return getVodActivity().toLangStr(isQi ? StringConfig.sVodPfChooseStates : StringConfig.sVodPfChooseSeries);
    }

    /**
     * Overridable label for the next-video item, chosen the same way as the episode-chooser label.
     */
    protected String getSeriesNextVideoText(boolean isQi) {
        return getVodActivity().toLangStr(isQi ? StringConfig.sVodPfNextQi : StringConfig.sVodPfNextVideo);
    }
    /**
     * Message id for the self-rescheduling refresh on mHandler, handled in handleFragmentMessage.
     */
    private static final int MSG_REFRESH_SELF = 100;

    /**
     * Pulls duration and position from the player control and updates the bar, both time labels
     * and the thumbnail, the mark description and the right-hand info. It is called by the 500 ms
     * loop, by fast-seek state changes and by star-sequence clicks.
     */
    @Override
    public void onRefresh() {
        VideoPlayerListener vpc = getVodActivity().videoPlayerControl;
        if (vpc == null) {
            return;
        }
        // end is the duration in milliseconds. The progress drawable gets it in seconds, the unit
        // its star and mark ranges use.
        end = (int) vpc.getDuration();
        if (superProgressDrawable != null) {
            superProgressDrawable.setDuration(end / 1000);
        }

        long play = getVodActivity().videoPlayerControl.getCurrentPosition();
        Log.d(TAG, "vodshift current position:" + play);

        // Progress is scaled to 0..1000. For example, position 900,000 ms in a 3,600,000 ms
        // duration gives 250. With a zero duration the division yields NaN, which casts to 0, and
        // the clamp below then raises it to 1.
        int progress = (int) ((play - start + 0.0f) / (end - start + 0.0f) * 1000);
        progress = Math.max(1, progress);
        watch_progress.setProgress(progress);
        end_time.setText(SDF.format(new Date(end)));
        now_time.setText(SDF.format(new Date(play)));
        end_time.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ThemeManager.mainTheme.textDp22);
        now_time.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ThemeManager.mainTheme.textDp22);

        // Same offset formula as the drag path in onCreateView, so the labels track the thumb
        // either way.
        int left = StbApp.dp2px((int) ((progress / 1000f) * BusinessConfig.getExtNumOption("vod.pf.seek_width", 671).intValue()));
        Log.d(TAG, "onRefresh: leftMargin = " + left + " ,seek_width = " + BusinessConfig.getExtNumOption("vod.pf.seek_width", -100));
        // There are three thumbnail paths: playerImpl 1 asks the player state for a region image;
        // an empty prefix shows only the text label; otherwise a JPEG URL is built from the
        // prefix.
        if (getVodActivity().playerImpl == 1) {
            IQiyiState.RegionImage img = getVodActivity().iQiyiState.getSeekImage(getVodActivity().videoview, play);
            // With no region image, the text label is forced visible. The label still moves with
            // the thumb below.
            if (img == null) {
                now_time.setVisibility(View.VISIBLE);
            } else {
                play_time_text.setText(SDF.format(new Date(play)));
                mSeekWorker.load(img);
                play_time_image_layout.setTranslationX(left);
            }
            now_time.setTranslationX(left);
        } else if (IframeUrl == null || "".equals(IframeUrl)) {
            now_time.setVisibility(View.VISIBLE);
            now_time.setTranslationX(left);
        } else {
            play_time_text.setText(SDF.format(new Date(play)));
            String url = null;
            // The poster time comes from CommUtil.getPosterTime(play). For events it is added to
            // the event's start_time, and the sum is treated as seconds: it is multiplied by 1000
            // for the date folder. A sum of 1030, for example, gives prefix + yyyyMMdd +
            // "/1030.jpg". Other media use prefix + poster time + ".jpg".
            long time = CommUtil.getPosterTime(play);
            if ("4".equals(mActivity.type)) {
                if (event != null) {
                    Log.d(TAG, "refreshProgress eventInfo = " + event.start_time);
                    long tt = event.start_time + time;
                    url = IframeUrl + FDT.format(new Date(tt * 1000)) + "/" + tt + ".jpg";
                }
            } else {
                url = IframeUrl + time + ".jpg";
            }
            Log.e(TAG, "shift seek url:" + url);
            // The worker loads the URL into play_time_image; onHide calls stop on it.
            mSeekWorker.load(url);
            play_time_image_layout.setTranslationX(left);
            now_time.setTranslationX(left);
        }
        // The mark text is hidden on every refresh and shown only while a type-11 mark lies near
        // the current second. The tolerance is sVodMarkToleranceRate times the duration in
        // seconds; a rate of 0.01 on a 3,600,000 ms video gives 36 s.
        play_mark_info.setVisibility(View.GONE);
        if (mActivity.markInfo != null) {
            MarkInfo.Mark mark = mActivity.markInfo.findFirstBy(11, play / 1000,
                    (long) (BusinessConfig.sVodMarkToleranceRate * end / 1000f));
            if (mark != null) {
                String tx = mark.getMarkDesc();
                Log.d(TAG, "show mark start_time=" + mark.start_time + ", desc=" + tx);
                play_mark_info.setVisibility(View.VISIBLE);
                play_mark_info.setMaxLines(2);
                play_mark_info.setText(tx);
            }
        }

        // The right-hand text comes from a map keyed by the activity's vodType, and is set only
        // when it differs from what is already shown. Without the map, any existing text is
        // cleared.
        if (StringConfig.sVodPfRightInfoMap != null) {
            String msg = StringConfig.sVodPfRightInfoMap.get(String.valueOf(getVodActivity().vodType));
            if (!TextUtils.equals(msg, right_info.getText().toString())) {
                right_info.setText(msg);
            }
        } else if (!TextUtils.isEmpty(right_info.getText())) {
            right_info.setText(null);
        }
    }

    /**
     * States 3 and 4 (the fast backward and forward states) redraw at once. State 8 restarts the
     * refresh loop 500 ms from now. All other states are ignored here.
     */
    @Override
    public void notifyPlayerStateChanged(int state) {
        Log.i(TAG, "notifyPlayerStateChanged start state = " + state);
        switch (state) {
            case 3: // fast backward
                Log.i(TAG, "notifyPlayerStateChanged BackWard");
                onRefresh();
                break;
            case 4: // fast forward
                Log.i(TAG, "notifyPlayerStateChanged FastWard");
                onRefresh();
                break;
            case 8:
                mHandler.removeMessages(MSG_REFRESH_SELF);
                mHandler.sendEmptyMessageDelayed(MSG_REFRESH_SELF, 500);
                break;
            default:
                break;
        }
        Log.i(TAG, "notifyPlayerStateChanged end");
    }

    /**
     * Pushes the thumbnail auto-hide 2 s into the future, so the preview stays up while seek keys
     * keep arriving and disappears 2 s after the last one.
     */
    private void resetMessage() {
        handler.removeMessages(0);
        handler.sendEmptyMessageDelayed(0, 2000);
    }

    /**
     * A second main-looper handler, separate from mHandler. Its message 0 swaps the thumbnail box
     * back to the plain time label, and returns focus to the label if the box had it, so keys keep
     * reaching onkeyListener.
     */
    Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            boolean isFocus = play_time_image_layout.hasFocus();
            play_time_image_layout.setVisibility(View.INVISIBLE);
            now_time.setVisibility(View.VISIBLE);
            if (isFocus) {
                now_time.requestFocus();
            }
        }
    };
    /**
     * event and video are filled in onShow for types "4" and "2". series is the parsed episode
     * list, and currentIdx is the idx of the media now playing.
     */
    private Event event;
    private Video video;
    protected List<VodVideo> series = null;
    private String currentIdx;

    /**
     * Seek key handling for the two time labels, active only while the activity says the media is
     * seekable. Key-down steps the player with throttling. Key-up, or any other action, finishes
     * the step and restarts the refresh loop. Both directions return true, so the keys never move
     * focus.
     */
    private OnKeyListener onkeyListener = new OnKeyListener() {

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (false == mActivity.isMediaSeekAble) {
                return false;
            }
            switch (event.getAction()) {
                case KeyEvent.ACTION_DOWN:
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                        case KeyEvent.KEYCODE_DPAD_RIGHT:
                            // Only the first down of a press switches from the plain label to the
                            // thumbnail box, and only when thumbnails are supported. isDragSeek
                            // then stops repeats from re-entering until key-up clears it.
                            if (!isDragSeek) {
                                if (now_time.getVisibility() == View.VISIBLE) {
                                    if (supportSeekImage()) {
                                        play_time_image_layout.setVisibility(View.VISIBLE);
                                        now_time.setVisibility(View.INVISIBLE);
                                        play_time_image_layout.requestFocus();
                                    }
                                    isDragSeek = true;
                                }
                            }
                            // Every down, repeats included, postpones the thumbnail auto-hide.
                            resetMessage();
                            long current_time = System.currentTimeMillis();
                            // Throttle: with a limit of 100 ms and key repeats every 50 ms, only
                            // every second repeat issues a fastward step.
                            if ((current_time - old_right_down_time) >= down_time_limit) {
                                getVodActivity().videoPlayerControl.fastward();
                                old_right_down_time = current_time;
                            }
                            return true;
                        case KeyEvent.KEYCODE_MEDIA_REWIND:
                        case KeyEvent.KEYCODE_DPAD_LEFT:
                            if (!isDragSeek) {
                                if (now_time.getVisibility() == View.VISIBLE) {
                                    if (supportSeekImage()) {
                                        play_time_image_layout.setVisibility(View.VISIBLE);
                                        now_time.setVisibility(View.INVISIBLE);
                                        play_time_image_layout.requestFocus();
                                    }
                                    isDragSeek = true;
                                }
                            }
                            // Rewind follows the same switch, auto-hide and throttle rules as
                            // fast-forward, using its own timestamp so the two directions are
                            // throttled independently.
                            resetMessage();
                            long currentL_ime = System.currentTimeMillis();
                            Log.d(TAG, "" + (currentL_ime - old_left_down_time));
                            if ((currentL_ime - old_left_down_time) >= down_time_limit) {
                                Log.i(TAG, "====");
                                getVodActivity().videoPlayerControl.backward();
                                old_left_down_time = currentL_ime;
                            }
                            return true;
                        default:
                            break;
                    }
                    break;
                default:
                    // Covers ACTION_UP and any other non-down action. The up-call is made only
                    // when the player reports it is still seeking, so a bare tap that issued no
                    // step sends nothing extra.
                    boolean flag = false;
                    if (getVodActivity().videoPlayerControl != null) {
                        flag = getVodActivity().videoPlayerControl.isSeeking() ? true : false;
                    }
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                        case KeyEvent.KEYCODE_DPAD_RIGHT:
                            mHandler.removeMessages(MSG_REFRESH_SELF);
                            Log.d(TAG, "onKeyUp Right isSeeking = " + flag);
                            if (flag) {
                                // When collection v2 is on, the finished seek is recorded as the
                                // current action before the up-call.
                                if (BusinessConfig.sEnableCollectV2) {
                                    AppICHelper.me.currentAction = new AppICHelper.Action(3, 15, 2);
                                }
                                getVodActivity().videoPlayerControl.fastwardUp();
                            }
                            // Refresh resumes 500 ms after release, giving the player time to
                            // settle on the new position.
                            mHandler.sendEmptyMessageDelayed(MSG_REFRESH_SELF, 500);
                            isDragSeek = false;
                            return true;
                        case KeyEvent.KEYCODE_MEDIA_REWIND:
                        case KeyEvent.KEYCODE_DPAD_LEFT:
                            mHandler.removeMessages(MSG_REFRESH_SELF);
                            Log.d(TAG, "onKeyUp Left isSeeking = " + flag);
                            if (flag) {
                                if (BusinessConfig.sEnableCollectV2) {
                                    AppICHelper.me.currentAction = new AppICHelper.Action(4, 16, 2);
                                }
                                getVodActivity().videoPlayerControl.backwardUp();
                            }
                            mHandler.sendEmptyMessageDelayed(MSG_REFRESH_SELF, 500);
                            isDragSeek = false;
                            return true;
                        default:
                            break;
                    }
                    break;
            }

            return false;
        }
    };

    /**
     * Stops any pending thumbnail load and the refresh loop. The auto-hide message on handler is
     * left as is.
     */
    @Override
    public void onHide() {
        mSeekWorker.stop();
        mHandler.removeMessages(MSG_REFRESH_SELF);
    }

    /**
     * Builds the main menu list, checking sources in order: playlist accounts get a fixed short
     * list; an activity-supplied mInfoItems list is returned as is; configured menus are filtered
     * for availability; otherwise a default list is assembled from flags and player state and
     * passed to mOpApp.commonOp(3, items).
     */
    protected List<Item> getMenuItems() {
        VideoPlayerActivity vodActivity = getVodActivity();
        List<Item> items = new ArrayList<Item>();
        // For playlist accounts, the episode chooser appears only when the current playlist
        // program is a series with more than one entry.
        if (PlaylistManager.isPlaylistAccount()) {
            items.add(new Item(1, StringConfig.sVodPfFromBegin));
            if (series != null && series.size() > 1 && PlaylistManager.isCurrentProgramSeries()) {
                items.add(new Item(2, StringConfig.sVodPfChooseSeries));
            }
            items.add(new Item(12, StringConfig.sVodPfSkipBeginEnd));
            return items;
        }
        if (vodActivity.mInfoItems != null) {
            return vodActivity.mInfoItems;
        }

        List<com.melsadex.join.topway.homed.live.ui.wx.Item> raw = null;
        // A menu configured for the activity's contentType wins over the generic configured menu.
        if (BusinessConfig.sVodTypedInfoMenu != null) {
            raw = BusinessConfig.sVodTypedInfoMenu.get(String.valueOf(vodActivity.contentType));
        }
        if (raw == null && BusinessConfig.sVodInfoMenu != null) {
            raw = BusinessConfig.sVodInfoMenu;
        }
        if (raw != null) {
            filterMenuItems(vodActivity, items, raw);
            return items;
        }
        items.add(new Item(1, StringConfig.sVodPfFromBegin));
        // The episode chooser needs more than one entry, and for events it also needs
        // sDetailsSeriesEventInfo.
        if (series != null && series.size() > 1 && (BusinessConfig.sDetailsSeriesEventInfo || event == null)) {
            items.add(new Item(2, StringConfig.sVodPfChooseSeries));
        }
        // playerImpl 0 may offer star-only viewing and bitrate choice; playerImpl 1 may offer play
        // speed when its state reports rate support.
        if (vodActivity.playerImpl == 0) {
            if (vodActivity.starTimeSequenceMap != null && vodActivity.starTimeSequenceMap.size() > 0) {
                items.add(new Item(10, StringConfig.sVodPfStarOnly));
            }
            if (vodActivity.rateList != null && vodActivity.rateList.size() > 0 && BusinessConfig.sEnableVideoRate) {
                items.add(new Item(11, StringConfig.sVodPfVideoRate));
            }
        } else if (vodActivity.playerImpl == 1 && vodActivity.iQiyiState.support_rate) {
            items.add(new Item(25, StringConfig.sVodPfPlaySpeed));
        }
        if (StbApp.isLogin() && vodActivity.mEnableRecommend) {
            items.add(new Item(3, StringConfig.sVodPfRecommends));
        }
        items.add(new Item(4, StringConfig.sVodPfFavorite));
        if (BusinessConfig.sEnableChildLock) {
            items.add(new Item(8, StringConfig.sVodPfChildLock));
        }

        if (vodActivity.playerImpl == 0 && BusinessConfig.sEnablePlayerSpeedTest) {
            items.add(new Item(9, StringConfig.sVodPfSpeedTest));
        }

        if (BusinessConfig.sEnableBackSearch) {
            items.add(new Item(5, StringConfig.sVodPfSearch));
        }

        // Aspect ratio, and for the DVB player sound track and audio mode, are all gated by one
        // flag. Intro/outro skip also needs its own flag.
        if (BusinessConfig.sEnableVodPlayerVideoScaleAndSkipBeginEnd) {
            items.add(new Item(6, StringConfig.sVodPfVideoRatio));
            if (HomedDataManager.isDvbPlayer()) {
                items.add(new Item(13, StringConfig.sVodPfSoundTrack));
                items.add(new Item(14, StringConfig.sVodPfAudioMode));
            }
            if (BusinessConfig.sEnableSkipBeginEnd) {
                items.add(new Item(12, StringConfig.sVodPfSkipBeginEnd));
            }
        }
        Log.d(TAG, "[getMenuItems] playListData = " + vodActivity.playListData);
        // A non-empty playlist adds the program list and the not-interested entries.
        if (vodActivity.playListData != null && vodActivity.playListData.playList != null && vodActivity.playListData.playList.size() > 0) {
            items.add(new Item(22, StringConfig.sVodProgramList));
            items.add(new Item(23, StringConfig.sVodNotInterested));
        }
        StbApp.sApp.mOpApp.commonOp(3, items);
        return items;
    }

    /**
     * Copies configured items into filtered, dropping those that cannot work for the current
     * media. Type 2 needs more than one episode; 10 needs star sequences; 11 needs a bitrate list;
     * 37 needs a next video; 57 needs a url holding a decimal device id with BLE data behind it. A
     * non-numeric url makes Integer.parseInt throw NumberFormatException.
     */
    private void filterMenuItems(BasePlayerActivity vodActivity, List<Item> filtered, List<com.melsadex.join.topway.homed.live.ui.wx.Item> raw) {
        for (com.melsadex.join.topway.homed.live.ui.wx.Item item : raw) {
            if (item.type == 2) {
                if (series == null || series.size() <= 1) {
                    continue;
                }
            }
            if (item.type == 10 && (vodActivity.starTimeSequenceMap == null || vodActivity.starTimeSequenceMap.size() == 0)) {
                continue;
            }
            if (item.type == 11 && (vodActivity.rateList == null || vodActivity.rateList.size() == 0)) {
                continue;
            }
            if (item.type == 37 && getVodActivity().getPrevOrNextVideo(true) == null) {
                continue;
            }
            if (item.type == 57) {
                if (item.url == null) {
                    continue;
                }
                List<OttoBleDeviceData> dd = StbApp.sApp.mOpApp.getBleDeviceData(Integer.parseInt(item.url), 1);
                if (dd == null || dd.isEmpty()) {
                    continue;
                }
            }
            filtered.add(item);
        }
    }

    /**
     * An item that carries an intent URI is launched through LocalIntentUtils and skips the type
     * switch entirely. Otherwise the type decides whether to act on the player, open another UI,
     * or swap the grid to a sub-list.
     */
    protected void onMenuItemClick(com.melsadex.join.topway.homed.live.ui.wx.Item item) {
        if (!TextUtils.isEmpty(item.intent)) {
            LocalIntentUtils.runIntentUri(getActivity(), Uri.parse(item.intent), getActivity());
            return;
        }
        switch (item.type) {
            case 1: // 从头看
                // Restart hides the overlay first, shows a 1500 ms notice, then replays from the
                // beginning.
                getVodActivity().getUIManager().hideUI(UIManager.ID_UI_VOD_SHIFT);
                Messager.show(StringConfig.sSwitchingToHead, 1500);
                getVodActivity().videoPlayerControl.replay();
                break;
            case 2: // 选集
                showSeries();
                break;
            case 3: // 推荐
                getVodActivity().getUIManager().showUI(UIManager.ID_UI_VOD_RECOMMEND, "menu");
                break;
            case 4: { // 收藏
                VideoPlayerActivity mActivity = this.mActivity;
                // Flips the favorite state through the activity. On success the menu rebinds, so
                // the favorite label switches text.
                mActivity.setFavorite(!mActivity.isFavorite(), new ServiceHelper.ResponseHandlerT<BaseResponse>() {
                    @Override
                    public void onResponse(boolean success, BaseResponse result) {
                        if (success) {
                            menuAdapter.notifyDataSetChanged();
                        }
                    }
                });
                break;
            }
            case 5: // 搜索
                HomedDataManager.openSearchHomeActivity(getActivity());
                break;
            case 6: // 画面比例
                showAdapterItems(createScalesAdapter());
                break;
            case 8: // 儿童锁
                showChildLock();
                break;
            case 9: // 测速
                getUIManager().showUI(UIManager.ID_UI_SPEED_TEST, null);
                break;
            case 10:
                showStarTimeSequences();
                break;
            case 11:
                showRateList();
                break;
            case 12:
                showAdapterItems(new FilmItemAdapter(getActivity()));
                break;
            case 13: // 声道
                showAdapterItems(createSoundTrackAdapter());
                break;
            case 14: // 音频模式
                showAdapterItems(createSoundModeAdapter());
                break;
            case 22:
                getVodActivity().getUIManager().showUI(UIManager.ID_UI_VOD_SHORT_VIDEO_LIST, null);
                break;
            // Removes the current program from the playlist. The first program whose id matches
            // originId, or whose series_id matches seriesId, is picked. Playback advances to the
            // next program while the list is unchanged; only after that is the copy trimmed and
            // stored back as an unmodifiable list. With no match, remove(null) returns false and
            // the list stays the same size.
            case 23:
                if (getVodActivity().playListData != null && getVodActivity().playListData.playList != null) {
                    List<com.melsadex.join.homed.lib.data.homed.Program> playList = new ArrayList<Program>(getVodActivity().playListData.playList);
                    Program remove = null;
                    Log.d(TAG, "[onMenuItemClick] remove1 = " + getVodActivity().id + ", series_id = " + getVodActivity().seriesId + ", original_id = " + getVodActivity().originId + ", name = " + getVodActivity().name + ", size = " + playList.size());
                    for (Program program : playList) {
                        Log.d(TAG, "[onMenuItemClick] remove = " + program.id + ", series_id = " + program.series_id + ", original_id = " + program.original_id + ", name = " + program.name);
                        if (TextUtils.equals(getVodActivity().originId, String.valueOf(program.id)) ||
                                TextUtils.equals(getVodActivity().seriesId, String.valueOf(program.series_id))) {
                            Log.d(TAG, "[onMenuItemClick] name = " + program.name);
                            remove = program;
                            break;
                        }
                    }
                    getVodActivity().playNextOrPrevPlaylistProgram(true);
                    boolean result = playList.remove(remove);
                    getVodActivity().playListData.playList = Collections.unmodifiableList(playList);
                    Log.d(TAG, "[onMenuItemClick] remove = " + result + ", size = " + getVodActivity().playListData.playList.size());
                }
                break;
            case 25:
                showPlaySpeedList();
                break;
            case 37:
                this.mActivity.showEndFragment();
                break;
            default:
                break;
        }
    }

    /**
     * Each show* helper swaps the grid to a sub-list and focuses it, and hides the tooltip, which
     * only SeriesAdapter fills.
     */
    private void showPlaySpeedList() {
        grid.setAdapter(createPlaySpeedListAdapter());
        grid.requestFocus();
        tooltipWrap.setVisibility(View.INVISIBLE);
    }

    private void showRateList() {
        grid.setAdapter(createRateListAdapter());
        grid.requestFocus();
        tooltipWrap.setVisibility(View.INVISIBLE);
    }

    private void showStarTimeSequences() {
        grid.setAdapter(new StarTimeSequenceAdapter());
        grid.requestFocus();
        tooltipWrap.setVisibility(View.INVISIBLE);
    }

    /**
     * Created in onActivityCreated; onKeyDown gives it the first chance to consume Back.
     */
    ChildLockMenu childLockMenu;

    public void showChildLock() {
        childLockMenu.showChildLockMenu();
        grid.requestFocus();
        tooltipWrap.setVisibility(View.INVISIBLE);
    }

    /**
     * Localizes item names in place through the activity. It does nothing for a null list.
     */
    public void changeItemLang(List<com.melsadex.join.topway.homed.live.ui.wx.Item> list) {
        if (list != null) {
            for (com.melsadex.join.topway.homed.live.ui.wx.Item i : list) {
                i.name = getVodActivity().toLangStr(i.name);
            }
        }
    }

    /**
     * Called by the player control and by every adapter's bindData. While the fragment is not
     * visible it does nothing.
     */
    @Override
    public void updateArrows(boolean left, boolean right) {
        if (!isVisible()) {
            return;
        }
        leftArrow.setVisibility(left ? View.VISIBLE : View.INVISIBLE);
        rightArrow.setVisibility(right ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Shared cell factory for the main menu and episode list: a focusable centred text view with
     * theme focus color, 0xFF999999 otherwise, and the theme's 24 dp size.
     */
    public TextView createTextVew(Context context) {
        TextView tv = new TextView(context);
        tv.setFocusable(true);
        tv.setTextColor(ResUtils.getColorList(ThemeManager.mainTheme.primaryTextFocusColor, 0xFF999999));
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ThemeManager.mainTheme.textDp24);
        tv.setGravity(Gravity.CENTER);
        return tv;
    }

    @Override
    public void onDataChange(int what, Object value) {
    }

    /**
     * Index of the main menu item last clicked. Back from a sub-list uses it to scroll the menu so
     * that item is in view again.
     */
    int lastMenuPosition = 0;

    /**
     * Back first lets the child-lock menu consume it, then returns from any sub-list to the main
     * menu. From the main menu it falls to the base class. Left moves focus from the ad hint back
     * to the grid; otherwise it falls through into the right case, so left and right presses
     * reaching here are always consumed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (childLockMenu.onBackKey()) {
                    return true;
                }
                if (!(grid.getAdapter() instanceof MenuAdapter)) {
                    showMenu(false);
                    if (lastMenuPosition > 0) {
                        // Passes the saved position and the last visible slot to setOffsetForItem,
                        // so the menu scrolls back to the item that opened the sub-list. Position
                        // 0 needs no scroll.
                        menuAdapter.setOffsetForItem(lastMenuPosition, menuAdapter.getDisplaySize() - 1);
                    }
                    grid.requestFocus();
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (adHintHolder.hasFocus()) {
                    grid.requestFocus();
                    return true;
                }
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Each MSG_REFRESH_SELF refreshes and re-posts itself 500 ms later, forming a loop that runs
     * until removeMessages is called. Other messages go to the base class.
     */
    @Override
    public void handleFragmentMessage(Message message) {
        if (message.what == MSG_REFRESH_SELF) {
            onRefresh();
            mHandler.sendEmptyMessageDelayed(MSG_REFRESH_SELF, 500);
        } else {
            super.handleFragmentMessage(message);
        }
    }

    /**
     * Installs the main menu adapter. The caller decides whether the grid should also take focus.
     */
    protected void showMenu(boolean requestFocus) {
        tooltipWrap.setVisibility(View.INVISIBLE);
        grid.setAdapter(menuAdapter);
        if (requestFocus) {
            grid.requestFocus();
        }
    }

    /**
     * Main menu adapter: five cells per page, horizontal, without wrap-around. It tracks the
     * focused item so exactly one cell shows as selected.
     */
    class MenuAdapter extends ArrayLoopWeightGridAdapter<Item> implements OnClickListener, OnFocusChangeListener {

        private ValueAnimator anim;
        Item selectedItem = null;
        View lastView = null;

        public MenuAdapter() {
            // 5 is the page size handed to the base adapter, the same value other lists here use
            // for five visible cells.
            super(5);
            setOrientation(ORIENTATION_HORIZONTAL);
            setEnableLoop(false);
            setItems();
        }

        /**
         * Rebuilds the list from getMenuItems, localizes it, and updates the arrows for the
         * current offset.
         */
        public void setItems() {
            List<Item> list = getMenuItems();
            changeItemLang(list);
            setItems(list);
            // Arrows: left shows when scrolled past the start, right when items remain past the
            // window. With 8 items, offset 0 and 5 shown, only the right arrow is visible.
            VodShiftFragment.this.updateArrows(offset > 0, offset + getDisplaySize() < items.size());
        }

        @Override
        public void onClick(View v) {
            Item item = (Item) v.getTag();
            // Type 59 first advances its property through toNextAppProp and shows the returned
            // text, then runs the normal click handling.
            if (item.type == 59) {
                TextView tv = (TextView) v;
                tv.setText(item.toNextAppProp());
            }
            onMenuItemClick(item);
            // Recorded after the click is handled, so onMenuItemClick still sees the previous
            // position.
            lastMenuPosition = items.indexOf(item);
        }

        @Override
        public void bindData(View convertView, int position) {
            TextView tv = (TextView) convertView;
            Item item = getItem(position);
            tv.setTextColor(ResUtils.getColorList(ThemeManager.mainTheme.primaryTextFocusColor, 0xFF999999));
            // Type 4 shows the favorited or not-favorited wording, in the binge-watching variant
            // when the activity marks this as a series favorite.
            if (4 == item.type) {
                boolean isDrama = getVodActivity().isSeriesFav();
                boolean hasFav = getVodActivity().isFavorite();
                String FAV = isDrama ? StringConfig.sVodPfAfterPlaying : StringConfig.sVodPfHaveFavorite;
                String FAV_CANCEL = isDrama ? StringConfig.sVodPfAfterPlay : StringConfig.sVodPfFavorite;
                tv.setText(getVodActivity().toLangStr(hasFav ? FAV : FAV_CANCEL));
            } else if (2 == item.type) {
                // Types 2 and 37 pick their wording from the first episode's idx length. They are
                // drawn in dim #3f3f3f when that idx is empty or there is no more than one
                // episode.
                if (series != null && series.size() > 1) {
                    String idx = series.get(0).idx;
                    if (!TextUtils.isEmpty(idx)) {
                        tv.setText(getSeriesSelectText(idx.length() >= 8));
                    } else {
                        tv.setText(getSeriesSelectText(false));
                        tv.setTextColor(Color.parseColor("#3f3f3f"));
                    }
                } else {
                    tv.setText(getSeriesSelectText(false));
                    tv.setTextColor(Color.parseColor("#3f3f3f"));
                }
            } else if (37 == item.type) {
                if (series != null && series.size() > 1) {
                    String idx = series.get(0).idx;
                    if (!TextUtils.isEmpty(idx)) {
                        tv.setText(getSeriesNextVideoText(idx.length() >= 8));
                    } else {
                        tv.setText(getSeriesNextVideoText(false));
                        tv.setTextColor(Color.parseColor("#3f3f3f"));
                    }
                } else {
                    tv.setText(getSeriesNextVideoText(false));
                    tv.setTextColor(Color.parseColor("#3f3f3f"));
                }
            } else if (18 == item.type) {
                // Type 18 text comes from the bindAIData hook, which is empty here, so the cell
                // keeps whatever text it held before.
                bindAIData(tv, item);
            } else if (59 == item.type) {
                tv.setText(item.getAppPropDisplay());
            } else {
                tv.setText(item.name);
            }
            // Rebinding keeps the selected look on the item focused last, even after scrolling
            // reuses cells.
            tv.setSelected(item == selectedItem);
            tv.setTag(item);
            VodShiftFragment.this.updateArrows(offset > 0, offset + getDisplaySize() >= items.size() ? false : true);
        }

        @Override
        public View createView(ViewGroup parent, int position) {
            TextView tv = createTextVew(parent.getContext());
            tv.setOnClickListener(this);
            tv.setOnFocusChangeListener(this);
            return tv;
        }

        /**
         * On focus, records the item and moves the selected state from the previous cell to this
         * one. Losing focus changes nothing, so the last focused cell stays selected.
         */
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                selectedItem = (Item) v.getTag();
                if (lastView != null) {
                    lastView.setSelected(false);
                }
                lastView = v;
                v.setSelected(true);
            }
        }

        @Override
        public int getXSpace() {
            return 1;
        }

        @Override
        public int getYSpace() {
            return 1;
        }

        /**
         * At a left or right edge the base adapter gets the first try, then the ad hint is tried
         * for right presses; if both fail, the root shakes toward the blocked side. Unlike the
         * sub-list adapters, this one returns the outcome.
         */
        @Override
        public boolean onUnhandledDirection(View from, int direction) {
            if (direction == View.FOCUS_LEFT || direction == View.FOCUS_RIGHT) {
                boolean v = super.onUnhandledDirection(from, direction);
                if (!v) {
                    v = VodShiftFragment.this.fragmentHandleDirection(direction);
                }
                if (!v) {
                    int type = (direction == View.FOCUS_LEFT) ? 1 : -1;
                    anim = AnimUtils.startShakeAnimator(anim, mRoot, from, type, true);
                }
                return v;
            }
            return false;
        }
    }

    /**
     * Generic single-choice sub-list. Factories override isSelected to mark the current setting
     * with a check icon, and supply the click listener that applies a choice.
     */
    class CommonItemAdapter extends ArrayLoopWeightGridAdapter<Item> implements OnFocusChangeListener {
        private ValueAnimator anim;
        private OnClickListener clickListener;

        Drawable selectNormal;
        Drawable selectFocused;

        public CommonItemAdapter(int count, List<Item> items, OnClickListener clickListener) {
            super(count);


            // Both check icons are sized to their minimum dimensions, so setCompoundDrawables can
            // show them without an intrinsic-bounds call.
            selectNormal = getResources().getDrawable(R.drawable.icon_selected_normal);
            selectNormal.setBounds(
                    0, 0,
                    selectNormal.getMinimumWidth(),
                    selectNormal.getMinimumHeight());
            selectFocused = getResources().getDrawable(R.drawable.icon_selected_focused);
            selectFocused.setBounds(
                    0, 0,
                    selectFocused.getMinimumWidth(),
                    selectFocused.getMinimumHeight());


            this.clickListener = clickListener;
            setOrientation(ORIENTATION_HORIZONTAL);
            setEnableLoop(false);
            // Item names are localized in place before the list is stored.
            changeItemLang(items);
            setItems(items);
        }

        /**
         * Binds the data represented by the specified {@code index} on to the
         * provided view.
         *
         * @param view  the view to bind the data on to.
         * @param index the index of the data item.
         */
        @Override
        public void bindData(View view, int index) {

            FrameLayout layoutView= (FrameLayout) view;

            TextView tv = (TextView) layoutView.getChildAt(0);
            Item item = getItem(index);
            tv.setText(item.name);
            // isSelected decides the check icon. The icon is a state list that switches between
            // the focused and normal drawables as the cell gains or loses focus.
            boolean selected = isSelected(item);

            if (selected){
                Drawable d = ResUtils.getDrawableList(selectFocused, selectNormal);
                tv.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
            }else{
                tv.setCompoundDrawables(null, null, null, null);
            }

            // The selected flag and tag go on the frame, and click listeners read the item back
            // from that tag.
            view.setSelected(selected);
            view.setTag(item);
            VodShiftFragment.this.updateArrows(offset > 0, offset + getDisplaySize() < items.size() ? true : false);
        }

        /**
         * Default with no selection; every factory below overrides it.
         */
        public boolean isSelected(Item item) {
            return false;
        }

        /**
         * Creates a new view that can be used to display the item provided by
         * the adapter to the {@code index}.
         *
         * @param parent   the parent that gets filled in with the newly created view.
         * @param position
         * @return a newly created view to display the content of the item
         * indicated by {@code type}.
         */
        @Override
        public View createView(ViewGroup parent, int position) {
            // Each cell is a focusable frame carrying the supplied click listener. Its text child
            // duplicates the frame's state, so colors and the check icon follow the frame's focus.
            FrameLayout view = new FrameLayout(parent.getContext());
            view.setFocusable(true);
            view.setOnFocusChangeListener(this);
            view.setOnClickListener(clickListener);

            TextView txt_1 = new TextView(parent.getContext());
            FrameLayout.LayoutParams txt_attrs = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            txt_attrs.gravity = Gravity.CENTER;
            // Single line with an endless marquee for long names.
            txt_1.setSingleLine();
            txt_1.setMarqueeRepeatLimit(-1);
            txt_1.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            txt_1.setCompoundDrawablePadding(SysUtils.dp2px(5));

            int p = SysUtils.dp2px(3);
            txt_1.setPadding(p, 0, p, 0);

            txt_1.setTextColor(ResUtils.getColorList(ThemeManager.mainTheme.primaryTextFocusColor, 0xFF999999));
            // A fixed 24 dp text size, unlike the other adapters, which read the theme's dp value.
            txt_1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
            txt_1.setGravity(Gravity.CENTER);
            txt_1.setDuplicateParentStateEnabled(true);
            view.addView(txt_1, txt_attrs);

            return view;
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
        }

        @Override
        public int getXSpace() {
            return 1;
        }

        @Override
        public int getYSpace() {
            return 1;
        }

        /**
         * The same edge handling as the main menu, but it always returns false to the caller.
         */
        @Override
        public boolean onUnhandledDirection(View from, int direction) {
            if (direction == View.FOCUS_LEFT || direction == View.FOCUS_RIGHT) {
                boolean v = super.onUnhandledDirection(from, direction);
                if (!v) {
                    v = VodShiftFragment.this.fragmentHandleDirection(direction);
                }
                if (!v) {
                    int type = (direction == View.FOCUS_LEFT) ? 1 : -1;
                    anim = AnimUtils.startShakeAnimator(anim, mRoot, from, type, true);
                }
            }
            return false;
        }
    }

    /**
     * Two-choice list for skipping the intro and outro. Type 101 means skip and 102 means do not
     * skip. The stored boolean "isSkipFilmHeaderAndEnd" decides which one shows the check icon,
     * focused or normal.
     */
    class FilmItemAdapter extends ArrayLoopWeightGridAdapter<Item> implements OnClickListener, OnFocusChangeListener {
        private ValueAnimator anim;
        SharedPreferencesManager spm;

        Drawable selectNormal;
        Drawable selectFocused;

        public FilmItemAdapter(Context ctx) {
            super(2);

            setOrientation(ORIENTATION_HORIZONTAL);
            setEnableLoop(false);

            // Preferences are read on every bind and focus change, so the check always reflects
            // the stored value.
            spm = SharedPreferencesManager.getInstance(ctx);

            selectNormal = ctx.getResources().getDrawable(R.drawable.icon_selected_normal);
            selectNormal.setBounds(
                    0, 0,
                    selectNormal.getMinimumWidth(),
                    selectNormal.getMinimumHeight());
            selectFocused = ctx.getResources().getDrawable(R.drawable.icon_selected_focused);
            selectFocused.setBounds(
                    0, 0,
                    selectFocused.getMinimumWidth(),
                    selectFocused.getMinimumHeight());



            // The two entries are built in place, 101 first.
            List<Item> items = new ArrayList<>();
            {
                Item it = new Item();
                it.type = 101; // skip film head and end
                it.name = StringConfig.sVodPfSkip;
                items.add(it);

                it = new Item();
                it.type = 102; // do not skip
                it.name = StringConfig.sVodPfNoSkip;
                items.add(it);
            }

            changeItemLang(items);
            setItems(items);
        }

        @Override
        public void bindData(View view, int index) {

            FrameLayout layoutView= (FrameLayout) view;

            TextView tv = (TextView) layoutView.getChildAt(0);
            Item item = getItem(index);

            // When skipping is stored, 101 gets the check; otherwise 102 does. The other entry
            // always has its icon cleared. Icon padding is 10 px.
            boolean selected = spm.getValueBoolean("isSkipFilmHeaderAndEnd");
            if (selected) {
                if (item.type == 101) {
                    tv.setCompoundDrawablePadding(10);
                    if (view.hasFocus()){
                        tv.setCompoundDrawables(selectFocused, null, null, null);
                    }else{
                        tv.setCompoundDrawables(selectNormal, null, null, null);
                    }
                }else{
                    tv.setCompoundDrawables(null, null, null, null);
                }
            }else{
                if (item.type == 101) {
                    tv.setCompoundDrawables(null, null, null, null);
                }else{
                    tv.setCompoundDrawablePadding(10);
                    if (view.hasFocus()){
                        tv.setCompoundDrawables(selectFocused, null, null, null);
                    }else{
                        tv.setCompoundDrawables(selectNormal, null, null, null);
                    }
                }
            }

            tv.setText(item.name);
            view.setTag(item);

            VodShiftFragment.this.updateArrows(offset > 0, offset + getDisplaySize() < items.size() ? true : false);
        }

        /**
         * Creates a new view that can be used to display the item provided by
         * the adapter to the {@code index}.
         *
         * @param parent   the parent that gets filled in with the newly created view.
         * @param position
         * @return a newly created view to display the content of the item
         * indicated by {@code type}.
         */
        @Override
        public View createView(ViewGroup parent, int position) {
            FrameLayout view = new FrameLayout(parent.getContext());
            view.setFocusable(true);
            view.setOnFocusChangeListener(this);
            view.setOnClickListener(this);

            TextView txt_1 = new TextView(parent.getContext());
            FrameLayout.LayoutParams txt_attrs = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            txt_attrs.gravity = Gravity.CENTER;
            txt_1.setTextColor(ResUtils.getColorList(ThemeManager.mainTheme.primaryTextFocusColor, 0xFF999999));
            txt_1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ThemeManager.mainTheme.textDp24);
            txt_1.setGravity(Gravity.CENTER);
            txt_1.setDuplicateParentStateEnabled(true);
            view.addView(txt_1, txt_attrs);
            return view;
        }

        /**
         * Called when the focus state of a view has changed.
         *
         * @param v        The view whose state has changed.
         * @param hasFocus The new focus state of v.
         */
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Only the checked entry swaps between focused and normal icons. The unchecked entry
            // never gets one here.
            TextView tv = (TextView) ((FrameLayout)v).getChildAt(0);
            boolean selected = spm.getValueBoolean("isSkipFilmHeaderAndEnd");
            Item item = (Item) v.getTag();
            if (selected) {
                if (item.type == 101) {
                    if (hasFocus) {
                        tv.setCompoundDrawables(selectFocused, null, null, null);
                    } else {
                        tv.setCompoundDrawables(selectNormal, null, null, null);
                    }
                }
            }else{
                if (item.type == 102) {
                    if (hasFocus) {
                        tv.setCompoundDrawables(selectFocused, null, null, null);
                    } else {
                        tv.setCompoundDrawables(selectNormal, null, null, null);
                    }
                }
            }

        }

        /**
         * Called when a view is clicked.
         *
         * @param v The view that was clicked.
         */
        @Override
        public void onClick(View v) {
            // 101 stores true and any other item stores false. saveData persists the choice, and
            // notifyDataSetChanged moves the check.
            Item item = (Item) v.getTag();

            if (item.type == 101){
                spm.putValueBoolean("isSkipFilmHeaderAndEnd", true);
            }else{
                spm.putValueBoolean("isSkipFilmHeaderAndEnd", false);
            }

            spm.saveData();
            notifyDataSetChanged();
        }

        @Override
        public int getXSpace() {
            return 1;
        }

        @Override
        public int getYSpace() {
            return 1;
        }

        @Override
        public boolean onUnhandledDirection(View from, int direction) {
            if (direction == View.FOCUS_LEFT || direction == View.FOCUS_RIGHT) {
                boolean v = super.onUnhandledDirection(from, direction);
                if (!v) {
                    v = VodShiftFragment.this.fragmentHandleDirection(direction);
                }
                if (!v) {
                    int type = (direction == View.FOCUS_LEFT) ? 1 : -1;
                    anim = AnimUtils.startShakeAnimator(anim, mRoot, from, type, true);
                }
            }
            return false;
        }
    }

    /**
     * Star-segment list. Clicking the full-version entry clears the active sequence and returns to
     * the main menu. Clicking the active sequence clears it. Clicking any other sequence activates
     * it. Each click updates the bar highlight and the seek hint to match.
     */
    class StarTimeSequenceAdapter extends ArrayLoopWeightGridAdapter<BaseMedia.StarTimeSequence> implements OnFocusChangeListener, OnClickListener {
        private ValueAnimator anim;

        Drawable selectNormal;
        Drawable selectFocused;

        public StarTimeSequenceAdapter() {
            // Five cells per page, like the main menu.
            super(5);

            selectNormal = getResources().getDrawable(R.drawable.icon_selected_normal);
            selectNormal.setBounds(
                    0, 0,
                    selectNormal.getMinimumWidth(),
                    selectNormal.getMinimumHeight());
            selectFocused = getResources().getDrawable(R.drawable.icon_selected_focused);
            selectFocused.setBounds(
                    0, 0,
                    selectFocused.getMinimumWidth(),
                    selectFocused.getMinimumHeight());

            setOrientation(ORIENTATION_HORIZONTAL);
            setEnableLoop(false);
            // Sequences appear in the iteration order of the activity's map, after the
            // full-version entry inserted at the front.
            List<BaseMedia.StarTimeSequence> list = new ArrayList<>(getVodActivity().starTimeSequenceMap.values());

            // first entry stands for the full version
            list.add(0, new BaseMedia.StarTimeSequence());
            setItems(list);
            // The list opens scrolled so the active sequence is in view.
            BaseMedia.StarTimeSequence active = getVodActivity().activeStarTimeSequence;
            if (active != null) {
                setOffsetForItem(active);
            }
        }

        @Override
        public void bindData(View view, int index) {
            final FrameLayout layoutView = (FrameLayout) view;
            final TextView tv = (TextView) layoutView.getChildAt(0);


            final BaseMedia.StarTimeSequence item = getItem(index);
            // The full-version entry is the one with a null star_name; the label for it is fixed
            // text.
            if (item.star_name == null) {
                tv.setText("看完整版");
            } else {
                tv.setText(item.star_name);
            }

            // Selection is by reference to the activity's active sequence, so the freshly created
            // full-version entry is never shown as checked.
            boolean selected = item == getVodActivity().activeStarTimeSequence;

            if (selected){
                Drawable d = ResUtils.getDrawableList(selectFocused, selectNormal);
                tv.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
            }else{
                tv.setCompoundDrawables(null, null, null, null);
            }

            view.setSelected(selected);
            view.setTag(item);

            VodShiftFragment.this.updateArrows(offset > 0, offset + getDisplaySize() < items.size() ? true : false);
        }

        @Override
        public View createView(ViewGroup parent, int position) {
            FrameLayout view = new FrameLayout(parent.getContext());
            view.setFocusable(true);
            view.setOnFocusChangeListener(this);
            view.setOnClickListener(this);

            TextView txt_1 = new TextView(parent.getContext());
            FrameLayout.LayoutParams txt_attrs = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            txt_attrs.gravity = Gravity.CENTER;
            txt_1.setSingleLine();
            txt_1.setMarqueeRepeatLimit(-1);
            txt_1.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            txt_1.setCompoundDrawablePadding(SysUtils.dp2px(5));

            int p = SysUtils.dp2px(3);
            txt_1.setPadding(p, 0, p, 0);

            txt_1.setTextColor(ResUtils.getColorList(ThemeManager.mainTheme.primaryTextFocusColor, 0xFF999999));
            txt_1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ThemeManager.mainTheme.textDp24);
            txt_1.setGravity(Gravity.CENTER);
            txt_1.setDuplicateParentStateEnabled(true);
            view.addView(txt_1, txt_attrs);

            return view;
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            TextView tv = (TextView) ((FrameLayout)v).getChildAt(0);
            tv.setSelected(hasFocus);
        }

        /**
         * After the active sequence changes, the list rebinds and the bar refreshes at once,
         * without waiting for the 500 ms loop.
         */
        @Override
        public void onClick(View v) {
            BaseMedia.StarTimeSequence item = (BaseMedia.StarTimeSequence) v.getTag();
            if (item.star_name == null) {
                getVodActivity().setActiveStarTimeSequence(null);
                showMenu(true); //look full version
            } else if (item == getVodActivity().activeStarTimeSequence) {
                getVodActivity().setActiveStarTimeSequence(null);
            } else {
                getVodActivity().setActiveStarTimeSequence(item);
            }
            // Keeps the bar's star ranges and ID_UI_VOD_STAR_SEEK_HINT in step with the new choice, then refreshes
            // at once.
            if (superProgressDrawable != null) {
                if (getVodActivity().activeStarTimeSequence == null) {
                    superProgressDrawable.setStarSequence(null);
                    getUIManager().hideUI(UIManager.ID_UI_VOD_STAR_SEEK_HINT);
                } else {
                    superProgressDrawable.setStarSequence(getVodActivity().activeStarTimeSequence.star_time);
                    getUIManager().showUI(UIManager.ID_UI_VOD_STAR_SEEK_HINT, null);
                }
            }
            notifyDataSetChanged();
            onRefresh();
        }

        /**
         * No ad-hint fallback here: an edge press either scrolls or shakes.
         */
        @Override
        public boolean onUnhandledDirection(View from, int direction) {
            if (direction == View.FOCUS_LEFT || direction == View.FOCUS_RIGHT) {
                boolean v = super.onUnhandledDirection(from, direction);
                if (!v) {
                    int type = (direction == View.FOCUS_LEFT) ? 1 : -1;
                    anim = AnimUtils.startShakeAnimator(anim, mRoot, from, type, true);
                }
            }
            return false;
        }
    }

    /**
     * Opens the episode list only when there is more than one episode and the first one has a
     * non-empty idx. Otherwise nothing changes. A first idx of 8 or more characters selects the
     * dated layout.
     */
    public void showSeries() {
        if (series != null) {
            if (series.size() > 1) {
                String idx = series.get(0).idx;
                if (!TextUtils.isEmpty(idx)) {
                    Log.d(TAG, "showSeries currentIdx =" + currentIdx);
                    grid.setAdapter(new SeriesAdapter(idx.length() >= 8, series));
                    grid.requestFocus();
                }
            }

        }
    }

    /**
     * Episode list. It opens on the playing episode and shows each entry's description in the
     * tooltip while that entry has focus.
     */
    class SeriesAdapter extends ArrayLoopWeightGridAdapter<VodVideo> implements OnClickListener, OnFocusChangeListener {
        private ValueAnimator anim;

        public SeriesAdapter(boolean isTV, List<VodVideo> list) {
            // Dated issues have longer labels, so they get 5 cells per page instead of 10.
            super(isTV ? 5 : 10);
            setOrientation(ORIENTATION_HORIZONTAL);
            setEnableLoop(false);
            setItems(list);
            VodVideo current = null;
            // Finds the playing episode by idx and scrolls to it. When there is no match, the list
            // starts at the first page.
            for (VodVideo vodvideo : list) {
                if (vodvideo.idx.equals(currentIdx)) {
                    current = vodvideo;
                    break;
                }
            }
            if (current != null) {
                setOffsetForItem(current);
            }
        }

        @Override
        public void bindData(View view, int index) {
            TextView tv = (TextView) view;
            VodVideo item = getItem(index);
            String val = item.idx;
            // Labels: an 8-character idx gets the stage suffix; a longer idx is read as epoch
            // seconds, shown as yyyyMMdd, then suffixed; a shorter idx is shown as is.
            if (val.length() == 8) {
                val += StringConfig.sPortalWatchStage;
            } else if (val.length() > 8) {
                val = ymd.format(new Date(Long.parseLong(val) * 1000)) + StringConfig.sPortalWatchStage;
            }
            tv.setText(val);
            tv.setTag(item);
            VodShiftFragment.this.updateArrows(offset > 0, offset + getDisplaySize() < items.size());
            // The playing episode is marked by matching idx, independent of which cell has focus.
            view.setSelected(item.idx.equals(currentIdx));
        }

        @Override
        public View createView(ViewGroup parent, int position) {
            TextView tv = createTextVew(parent.getContext());
            tv.setOnFocusChangeListener(this);
            tv.setOnClickListener(this);
            return tv;
        }

        /**
         * On focus, the tooltip shows the episode description. On blur, a posted check hides it
         * only if focus has left the grid entirely, so moving between episodes does not flicker.
         */
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                VodVideo item = (VodVideo) v.getTag();
                updateTooltips(v, item.absDesc);
            } else {
                v.post(new Runnable() {

                    @Override
                    public void run() {
                        if (!grid.hasFocus()) {
                            tooltipWrap.setVisibility(View.INVISIBLE);
                        }
                    }
                });
            }
        }

        /**
         * Clicking the playing episode simply closes the overlay. A type "2" episode that is
         * neither purchased nor free to try opens payment instead, unless the auth type is 1.
         * Otherwise playback exit is reported and the activity reloads with the episode's data.
         */
        @Override
        public void onClick(View v) {
            VodVideo item = (VodVideo) v.getTag();

            Log.d(TAG, "current id = " + getVodActivity().id + " onClick id = " + item.id);

            if (getVodActivity().id.equals(item.id)) {
                VodShiftFragment.this.getUIManager().hideFragment(VodShiftFragment.this);
                return;
            } else if ("2".equals(item.type)) {
                if (item.video != null && BusinessConfig.sVodBossAuthType != 1) {
                    if (item.video.is_purchased == 0 && item.video.free_trial_type == 0) {
                        getVodActivity().openPay();
                        return;
                    }
                }
            }

            // open it !
            getVodActivity().reportExit(0);
            // The intent only carries the new media's extras; resetPlayData applies them to the
            // running activity.
            Intent intent = EntryRouter.getVodPlayer();

            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            intent.putExtra("chnlid", item.chnlid);
            intent.putExtra("id", item.id);
            intent.putExtra("name", item.name);
            intent.putExtra("type", item.type);
            intent.putExtra("seriesId", item.series_id);
            intent.putExtra("seriesIdx", item.idx);
            intent.putExtra("original_id", item.original_id);
            // The index type of the current activity is kept for the new episode.
            intent.putExtra("idx_type", getVodActivity().idxType);
            intent.putExtra("isFromLiveEpg", false);
            if (BusinessConfig.sEnableCollectV2) {
                intent.putExtra("play_scene", 19);
            }
            getVodActivity().resetPlayData(intent);
        }

        @Override
        public int getXSpace() {
            return 1;
        }

        @Override
        public int getYSpace() {
            return 1;
        }

        @Override
        public boolean onUnhandledDirection(View from, int direction) {
            if (direction == View.FOCUS_LEFT || direction == View.FOCUS_RIGHT) {
                boolean v = super.onUnhandledDirection(from, direction);
                if (!v) {
                    v = VodShiftFragment.this.fragmentHandleDirection(direction);
                }
                if (!v) {
                    int type = (direction == View.FOCUS_LEFT) ? 1 : -1;
                    anim = AnimUtils.startShakeAnimator(anim, mRoot, from, type, true);
                }
            }
            return false;
        }
    }

    /**
     * Sets the favorite state, and on success with ret 0 mirrors it into the cached media. Series
     * favorites update is_binge_viewing and others update is_favorite, on the video or the event
     * according to the media type. The series flag is read before the request so the response
     * updates the same field.
     */
    private void setFavorite(String id, final boolean isFav) {
        final boolean seriesFav = getVodActivity().isSeriesFav();
        getVodActivity().setFavorite(isFav, new ServiceHelper.ResponseHandlerT<BaseResponse>() {
            @Override
            public void onResponse(boolean success, BaseResponse result) {
                if (success && result.ret == 0) {
                    int favState = isFav ? 1 : 0;
                    if ("2".equals(mActivity.type)) {
                        if (seriesFav) {
                            video.is_binge_viewing = favState;
                        } else {
                            video.is_favorite = favState;
                        }
                    } else if ("4".equals(mActivity.type)) {
                        if (seriesFav) {
                            event.is_binge_viewing = favState;
                        } else {
                            event.is_favorite = favState;
                        }
                    }
                    menuAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    public void showRateChoose() {
        showRateList();
    }

    /**
     * Maps bitrate codes shd, hd, sd and ld to display names. Any other code is shown unchanged.
     */
    private String toRateName(String rate) {
        String RATE = rate;
        if ("shd".equals(rate)) {
            RATE = StringConfig.sVodDetailSHD;
        } else if ("hd".equals(rate)) {
            RATE = StringConfig.sVodDetailHD;
        } else if ("sd".equals(rate)) {
            RATE = StringConfig.sVodDetailSD;
        } else if ("ld".equals(rate)) {
            RATE = StringConfig.sVodDetailLD;
        }
        return RATE;
    }

    /**
     * Aspect ratio list. The item type is the scale index, which is stored in settings and passed
     * to the player. Full screen (index 0) is offered only with the DVB player. When configured,
     * changing the scale also restarts playback.
     */
    CommonItemAdapter createScalesAdapter() {
        final List<com.melsadex.join.topway.homed.live.ui.wx.Item> items = new ArrayList<com.melsadex.join.topway.homed.live.ui.wx.Item>();

        if (HomedDataManager.isDvbPlayer()) {
            items.add(new Item(0, StringConfig.sVodPfFullScreen));
        }
        items.add(new Item(1, StringConfig.sVodPfAuto));
        items.add(new Item(2, "4：3"));
        items.add(new Item(3, "16：9"));

        CommonItemAdapter adapter = new CommonItemAdapter(3, items, new OnClickListener() {
            @Override
            public void onClick(View v) {
                Item data = (Item) v.getTag();
                getSettingManager().setVideoScaleIndex(data.type);
                getVodActivity().videoPlayerControl.setProgramFlag(data.type);

                if (BusinessConfig.sLivePfSettingIsRePlay) {
                    getVodActivity().changeScaleRePlay();
                }
                grid.getAdapter().notifyDataSetChanged();
            }
        }) {
            public boolean isSelected(Item data) {
                return data.type == getSettingManager().getVideoScaleIndex();
            }
        };

        return adapter;
    }

    /**
     * Sound track list. Types 0, 1 and 2 map to setVolume arguments (1, 1), (1, 0) and (0, 1), and
     * the chosen index is stored in settings.
     */
    CommonItemAdapter createSoundTrackAdapter() {
        final List<com.melsadex.join.topway.homed.live.ui.wx.Item> items = new ArrayList<Item>();
        items.add(new Item(0, StringConfig.sVodPfStereo));
        items.add(new Item(1, StringConfig.sVodPfLeft));
        items.add(new Item(2, StringConfig.sVodPfRight));
        CommonItemAdapter adapter = new CommonItemAdapter(3, items, new OnClickListener() {
            @Override
            public void onClick(View v) {
                Item data = (Item) v.getTag();
                getSettingManager().setSoundTrackIndex(data.type);
                if (getVodActivity().videoPlayerControl != null) {
                    getVodActivity().videoPlayerControl.setVolume(data.type == 2 ? 0 : 1, data.type == 1 ? 0 : 1);
                }
                grid.getAdapter().notifyDataSetChanged();
            }
        }) {
            public boolean isSelected(Item data) {
                return data.type == getSettingManager().getSoundTrackIndex();
            }
        };

        return adapter;
    }

    /**
     * Audio mode list. PCM is always offered, with a second mode behind a flag. Only when the mode
     * switch succeeds is the stored sound-track volume applied again and the list rebound.
     */
    CommonItemAdapter createSoundModeAdapter() {
        final List<com.melsadex.join.topway.homed.live.ui.wx.Item> items = new ArrayList<Item>();
        items.add(new Item(0, "PCM"));
        if (BusinessConfig.sEnableDuBiSoundMode) {
            items.add(new Item(1, "杜比透传"));
        }

        CommonItemAdapter adapter = new CommonItemAdapter(2, items, new OnClickListener() {
            @Override
            public void onClick(View v) {
                Item data = (Item) v.getTag();
                if (StbApp.sApp.mPlayerApp.setAudioMode(data.type)) {
                    int index = getSettingManager().getSoundTrackIndex();
                    getVodActivity().videoPlayerControl.setVolume(index == 2 ? 0 : 1, index == 1 ? 0 : 1);
                    grid.getAdapter().notifyDataSetChanged();
                }
            }
        }) {
            public boolean isSelected(Item data) {
                return data.type == StbApp.sApp.mPlayerApp.getAudioMode();
            }
        };

        return adapter;
    }

    /**
     * Play speed list. playerImpl 1 uses the adapter below. Otherwise each configured speed
     * becomes a label with an "X" suffix, and the raw number kept in url.
     */
    CommonItemAdapter createPlaySpeedListAdapter() {
        if (getVodActivity().playerImpl == 1) {
            return createIqiyiSpeedListAdapter();
        }
        List<com.melsadex.join.topway.homed.live.ui.wx.Item> items = new ArrayList<Item>();
        for (Float item : BusinessConfig.sVodPlaySpeeds) {
            Item pi = new Item(0, item + "X");
            pi.url = String.valueOf(item);
            items.add(pi);
        }

        CommonItemAdapter adapter = new CommonItemAdapter(4, items, new OnClickListener() {
            @Override
            public void onClick(View v) {
                Item data = (Item) v.getTag();
                VideoPlayerListener vpc = getVodActivity().videoPlayerControl;
                if (vpc != null) {
                    vpc.setPlayRate(Float.parseFloat(data.url));
                }
                getUIManager().hideFragment(VodShiftFragment.this);
            }
        }) {
            public boolean isSelected(Item data) {
                VideoPlayerListener vpc = getVodActivity().videoPlayerControl;
                if (vpc == null) {
                    return false;
                }
                // The check compares text forms, so 1.5 from config matches a reported rate of 1.5
                // through "1.5".
                return StringUtils.compare(data.url, String.valueOf(vpc.getPlayRate())) == 0;
            }
        };

        return adapter;
    }

    /**
     * Speed list for playerImpl 1. Video view property 3 is parsed as a JSON array of integers in
     * hundredths; for example 150 gives the label "1.5X". The raw value is kept as the item type
     * and written to property 2 on click. Any exception is logged and null is returned.
     */
    private CommonItemAdapter createIqiyiSpeedListAdapter() {
        try {
            // prop 3: list of supported speeds
            String data = getVodActivity().videoview.getProp(3);
            JSONArray jsa = new JSONArray(data);

            List<com.melsadex.join.topway.homed.live.ui.wx.Item> items = new ArrayList<Item>();
            for (int i = 0; i < jsa.length(); i++) {
                int val = jsa.optInt(i);
                Item item = new Item(val, val / 100f + "X");
                items.add(item);
            }

            CommonItemAdapter adapter = new CommonItemAdapter(4, items, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Item data = (Item) v.getTag();
                    // prop 2: current speed
                    getVodActivity().videoview.setProp(2, String.valueOf(data.type));
                    // Choosing a speed closes the overlay.
                    getUIManager().hideFragment(VodShiftFragment.this);
                }
            }) {
                public boolean isSelected(Item data) {
                    String speed = getVodActivity().videoview.getProp(2);
                    return String.valueOf(data.type).equals(speed);
                }
            };
            return adapter;
        } catch (Exception e) {
            Log.w(TAG, e);
            return null;
        }
    }

    /**
     * Bitrate list. The first entry, original, has a null url; "org" from the activity list is
     * skipped because that entry covers it. A click applies the rate only if it differs from the
     * current one, then closes the overlay.
     */
    CommonItemAdapter createRateListAdapter() {
        List<com.melsadex.join.topway.homed.live.ui.wx.Item> items = new ArrayList<com.melsadex.join.topway.homed.live.ui.wx.Item>();
        items.add(new Item(0, StringConfig.sVodDetailOriginal));
        for (String rate : getVodActivity().rateList) {
            if ("org".equals(rate)) {
                continue;
            }
            Item pi = new Item(0, toRateName(rate));
            pi.url = rate;
            items.add(pi);
        }
        CommonItemAdapter adapter = new CommonItemAdapter(4, items, new OnClickListener() {
            @Override
            public void onClick(View v) {
                Item data = (Item) v.getTag();
                if (StringUtils.compare(data.url, getVodActivity().rate) != 0) {
                    getVodActivity().setRate(data.url);
                }
                getUIManager().hideFragment(VodShiftFragment.this);
            }
        }) {
            public boolean isSelected(Item data) {
                return StringUtils.compare(data.url, getVodActivity().rate) == 0;
            }
        };
        return adapter;
    }

    /**
     * Installs any sub-list adapter, focuses the grid and hides the tooltip.
     */
    public void showAdapterItems(WeightGridLayout.WeightGridAdapter adapter) {
        grid.setAdapter(adapter);
        grid.requestFocus();

        tooltipWrap.setVisibility(View.INVISIBLE);
    }

    /**
     * Positions the tooltip over a cell after layout. The box is clamped between the grid's left
     * edge and its right edge minus the box width, and the arrow moves to keep pointing at the
     * cell's centre. For example, with left 100, box width 200 and right limit 700, centre 150
     * pins the box at 100 and the arrow at 50 minus half its width; centre 500 places the box at
     * 400 with the arrow centred.
     */
    public void updateTooltips(final View v, final String text) {
        v.post(new Runnable() {
            @Override
            public void run() {
                tooltipTxt.setText(text);
                tooltipTxt.setSelected(true); // to run marquee text.
                int[] xy = new int[2];
                v.getLocationOnScreen(xy);

                tooltipWrap.measure(0, 0);
                int wrapWidth = tooltipWrap.getMeasuredWidth();
                int left = grid.getLeft();
                int right = grid.getRight() - wrapWidth;
                int x2 = xy[0] + v.getWidth() / 2;
                if (x2 - wrapWidth / 2 < left) {
                    tooltipWrap.setTranslationX(left);
                    tooltipArrow.setTranslationX(x2 - left - tooltipArrow.getMeasuredWidth() / 2);
                } else if (x2 - wrapWidth / 2 < right) {
                    tooltipWrap.setTranslationX(x2 - wrapWidth / 2);
                    tooltipArrow.setTranslationX((wrapWidth - tooltipArrow.getMeasuredWidth()) / 2);
                } else {
                    tooltipWrap.setTranslationX(right);
                    tooltipArrow.setTranslationX(x2 - right - tooltipArrow.getMeasuredWidth() / 2);
                }
                // An empty description keeps the tooltip hidden.
                tooltipWrap.setVisibility(TextUtils.isEmpty(text) ? View.INVISIBLE : View.VISIBLE);
            }
        });
    }
}
