/*
 * Runs the on-screen playback bar of a video-on-demand player. The bar shows a title, elapsed and
 * total time, a 0–1000 progress bar, a seek preview image, a horizontal menu row and an optional
 * episode row beneath it. onShow loads the current item from the hosting VideoPlayerActivity,
 * picks the source of preview images and starts a self-refresh message; handleFragmentMessage
 * answers it with onRefresh and re-posts it every 500 ms until onHide removes it. Left and right
 * keys on the time row step the player and raise the preview, which a separate handler hides 2 s
 * after the last key. The inner adapters fill the menu, episode, star-sequence and option grids,
 * reading and writing state on the activity, the settings manager or shared preferences.
 * onCreateView must run before onShow and onRefresh, because it binds every view and registers
 * this fragment as the player-control listener.
 */
package com.melsadex.join.homed.operator.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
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
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.res.ResUtils;
import cn.melsadex.android.util.StringUtils;
import cn.melsadex.android.widget.SelectorFrameLayout;

import com.melsadex.join.homed.lib.data.BaseMedia;
import com.melsadex.join.homed.lib.data.BaseResponse;
import com.melsadex.join.homed.stb.videoportal.DataUtils;
import com.melsadex.join.homed.lib.data.MarkInfo;
import com.melsadex.join.homed.lib.data.homed.Program;
import com.melsadex.join.homed.lib.data.media.Event;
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
import com.melsadex.join.homed.stb.drawable.SuperProgressDrawable;
import com.melsadex.join.homed.stb.playlist.PlaylistManager;
import com.melsadex.join.homed.stb.util.AnimUtils;
import com.melsadex.join.homed.stb.util.LocalIntentUtils;
import com.melsadex.join.homed.stb.util.SeekImageWorker;
import com.melsadex.join.homed.stb.util.SharedPreferencesManager;
import com.melsadex.join.homed.stb.view.LiveSeekBar;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.protocol.a7.ServiceHelper;
import com.melsadex.join.topway.homed.live.Messager;
import com.melsadex.join.topway.homed.live.manager.UIManager;
import com.melsadex.join.topway.homed.live.ui.wx.ChildLockMenu;
import com.melsadex.join.topway.homed.live.ui.wx.DownTriangleDrawable;
import com.melsadex.join.topway.homed.live.ui.wx.Item;
import com.melsadex.join.topway.homed.vod.BaseFragment;
import com.melsadex.join.topway.homed.vod.BasePlayerActivity;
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

public class VodShiftFragment extends BaseFragment implements VideoPlayerControlListener, ChildLockMenu.MenuStateListener {

    /**
     * Id of the periodic redraw message. Key-up and player state 8 remove any pending copy before
     * re-posting it with a 500 ms delay.
     */
    private static final int MSG_REFRESH_SELF = 100;
    /**
     * Static, so these key-down timestamps are shared by every instance. A left or right key-down
     * that comes less than 100 ms after the last accepted one in the same direction is swallowed
     * without stepping the player.
     */
    public static long old_left_down_time;
    public static long old_right_down_time;
    /**
     * Formats the date folder of the per-event seek image URL. Its time zone is never set, so it
     * uses the device default, unlike SDF.
     */
    public static SimpleDateFormat FDT = new SimpleDateFormat("yyyyMMdd", Locale.CHINA);
    private LinearLayout play_time_image_layout;
    private ImageView play_time_image;
    /**
     * Formats millisecond values as clock text. onCreateView switches it to GMT so a position
     * reads as elapsed time: 3725000 ms prints "01:02:05" in any device zone, and values of 24 h
     * or more wrap around.
     */
    public SimpleDateFormat SDF = new SimpleDateFormat("HH:mm:ss", Locale.CHINA);
    private TextView current_event;
    public LiveSeekBar watch_progress;
    private TextView right_info;
    private TextView now_time;
    private TextView end_time;
    private TextView current_time;
    private TextView play_time_text;
    /**
     * Origin of the progress scale. onCreateView sets it to 0, so progress is simply position over
     * duration.
     */
    private long start;
    private ImageView pf_bg;
    private ImageView state;
    /**
     * Base of the seek-preview image URL, chosen again on every onShow. Null or empty means no
     * preview image unless playerImpl is 1.
     */
    private String IframeUrl;
    private TextView play_mark_info;
    private View inputFrame;
    private VideoPlayerActivity mActivity;
    private Video video;
    private Event event;
    /**
     * Episode index of the playing item. It is matched against VodVideo.idx to pre-scroll the
     * episode grid and to mark the playing cell.
     */
    private String currentIdx;
    /**
     * Episode list parsed in onShow. The title, the menu and the episode row treat it as a series
     * only when it holds more than one entry.
     */
    protected List<VodVideo> series = null;
    public SuperProgressDrawable superProgressDrawable;
    private WeightGridLayout grid;
    private WeightGridLayout seriesGrid;
    SelectorFrameLayout mRoot;
    ChildLockMenu childLockMenu;
    private FrameLayout adHintHolder;
    /**
     * Last menu cell that gained focus. UP from the episode grid returns focus here, and its
     * selected state is cleared whenever the episode row closes.
     */
    private View selectedGrid;
    private SeekImageWorker mSeekWorker;
    private MenuAdapter menuAdapter;
    /**
     * Duration in ms read by the last onRefresh. It is the upper bound of the progress scale and
     * the base of the mark tolerance.
     */
    private long end;

    /**
     * Set by the first seek key-down that arrives while the plain time label is visible, and
     * cleared on key-up. showSeekImage shows the preview only while it is true.
     */
    private boolean isDragSeek;

    /**
     * Shared by the time label and the preview. Key-down steps the player, and any other action is
     * treated as the release that commits the seek. When the activity reports the media as not
     * seekable it returns false, so the key travels on to other handlers.
     */
    private View.OnKeyListener onkeyListener = new View.OnKeyListener() {

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            Log.i(TAG, "onKey mActivity.isMediaSeekAble:" + mActivity.isMediaSeekAble + ",keyCode" + keyCode + ",action:" + event.getAction());

            if (!mActivity.isMediaSeekAble) {
                return false;
            }

            Log.i(TAG, "onKey isDragSeek:" + isDragSeek + ",v:" + now_time.getVisibility());

            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                    case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD: {

                        // The flag is raised only while the plain label shows, which is the case
                        // for the first key of a press run. Later repeats leave it as it is.
                        if (!isDragSeek) {

                            if (now_time.getVisibility() == View.VISIBLE) {
                                isDragSeek = true;
                            }
                        }

                        // Moves the preview's auto-hide to 2 s after this key.
                        resetMessage();

                        long currentRightTime = java.lang.System.currentTimeMillis();

                        // Throttles key repeats. With repeats every 50 ms, the keys at 0 and 100
                        // ms step the player and the one at 50 ms (difference 50) is dropped.
                        if ((currentRightTime - old_right_down_time) >= 100) {
                            getVodActivity().videoPlayerControl.fastward();
                            old_right_down_time = currentRightTime;
                        }
                        // Returns true even for a throttled key, so the repeat is not passed on to
                        // other handlers.
                        return true;

                    }

                    case KeyEvent.KEYCODE_DPAD_LEFT:
                    case KeyEvent.KEYCODE_MEDIA_REWIND: {

                        if (!isDragSeek) {

                            if (now_time.getVisibility() == View.VISIBLE) {
                                isDragSeek = true;
                            }
                        }

                        resetMessage();

                        long currentTime = java.lang.System.currentTimeMillis();
                        Log.d(TAG, "" + (currentTime - old_left_down_time));
                        if ((currentTime - old_left_down_time) >= 100) {
                            Log.i(TAG, "====");
                            getVodActivity().videoPlayerControl.backward();
                            old_left_down_time = currentTime;
                        }
                        return true;
                    }
                }
            } else {

                // isSeeking is read once before the switch. With no player control it stays false
                // and only the redraw restart runs.
                boolean isSeeking = false;
                if (getVodActivity().videoPlayerControl != null) {
                    isSeeking = getVodActivity().videoPlayerControl.isSeeking();
                }

                switch (keyCode) {
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                    case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD: {
                        // Cancels the pending redraw and re-posts it 500 ms after the seek is
                        // committed, so the next redraw comes no sooner than 500 ms after release.
                        mHandler.removeMessages(MSG_REFRESH_SELF);
                        Log.d(TAG, "onKeyUp Right isSeeking = " + isSeeking);
                        if (isSeeking) {
                            // When collection V2 is enabled, the action is recorded before
                            // fastwardUp, with its numbers passed as they stand.
                            if (BusinessConfig.sEnableCollectV2)
                                AppICHelper.me.currentAction = new AppICHelper.Action(3, 15, 2);
                            getVodActivity().videoPlayerControl.fastwardUp();
                        }
                        mHandler.sendEmptyMessageDelayed(MSG_REFRESH_SELF, 500);
                        isDragSeek = false;
                        return true;
                    }

                    case KeyEvent.KEYCODE_DPAD_LEFT:
                    case KeyEvent.KEYCODE_MEDIA_REWIND: {
                        mHandler.removeMessages(MSG_REFRESH_SELF);
                        Log.d(TAG, "onKeyUp Left isSeeking = " + isSeeking);
                        if (isSeeking) {
                            if (BusinessConfig.sEnableCollectV2)
                                AppICHelper.me.currentAction = new AppICHelper.Action(4, 16, 2);
                            getVodActivity().videoPlayerControl.backwardUp();
                        }
                        mHandler.sendEmptyMessageDelayed(MSG_REFRESH_SELF, 500);
                        isDragSeek = false;
                        return true;
                    }
                }
            }
            // Keys other than the four seek codes are left unhandled in both branches.
            return false;
        }

    };

    /**
     * Inflates the bar layout and binds every view. It also applies theme colours and sizes, wires
     * the key and focus listeners, adds a hidden ad-hint holder and registers this fragment as the
     * player control's listener.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup root) {
        ViewGroup container = (ViewGroup) inflater.inflate(R.layout.vod_frag_shift_info2, root, false);

        mRoot = container.findViewById(R.id.selector_view);
        // 底部信息栏
        {
            // 顶部内容
            current_event = container.findViewById(R.id.current_event_name);

            right_info = container.findViewById(R.id.right_info);
            end_time = container.findViewById(R.id.end_time);
            // 底部内容
            now_time = container.findViewById(R.id.play_time);
            current_time = container.findViewById(R.id.current_time);
            watch_progress = container.findViewById(R.id.pf_progress);
            // play pause
            state = container.findViewById(R.id.play_state);
            state.setOnClickListener(v -> {
                if (getVodActivity().videoPlayerControl != null) {
                    boolean isPaused = getVodActivity().videoPlayerControl.playOrPause();
                    getUIManager().showUI(UIManager.ID_UI_VOD_WATCH, null);

                    setPlayStateIcon();

                    if (isPaused)
                        return;

                    if (getVodActivity().videoPlayerControl.getPlayState() == 2) {
                        //暂停显示PF
                        if (BusinessConfig.sShowVodPfAndPauseInSameTime)
                            getUIManager().showUI(UIManager.ID_UI_VOD_SHIFT, null);
                        if (BusinessConfig.sVodPauseAd != 0)
                            getUIManager().showUI(UIManager.ID_UI_VOD_PAUSE, null);
                    }

                }
            });
            state.setFocusable(false);
            // seek 处理区
            play_time_image_layout = container.findViewById(R.id.play_time_image_layout);
            play_time_image = container.findViewById(R.id.play_time_image);
            pf_bg = container.findViewById(R.id.pf_bg);
            play_time_text = container.findViewById(R.id.play_time_text);
            play_mark_info = container.findViewById(R.id.play_mark_info);
        }

        grid = container.findViewById(R.id.grid);
        seriesGrid = container.findViewById(R.id.series_grid);
        // For activity type "4" the menu grid is hidden and the bar block is shrunk to 104 dp with
        // a 74 dp bottom margin, by editing its layout params object in place.
        if ("4".equals(getVodActivity().type)) {
            grid.setVisibility(View.GONE);

            FrameLayout.LayoutParams fl = (FrameLayout.LayoutParams) mRoot.getLayoutParams();
            fl.height = SysUtils.dp2px(104);
            fl.bottomMargin = SysUtils.dp2px(74);
        }

        // When focus enters the grid, it lands on the selected child first.
        grid.setFocusOnSelectedChildFirst(true);
        grid.setPopulateOptimization(true);

        // Black at the bottom fading to transparent at the top, drawn behind the mark description
        // text.
        GradientDrawable shadow = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[]{0xff000000, 0x00000000});
        play_mark_info.setBackground(shadow);

        ThemeManager.Theme theme = ThemeManager.mainTheme;
        //确定图标，指示出当前进度对应的时间
        mRoot.getResources().getDrawable(R.drawable.seek_bg_normal);
        mRoot.getResources().getDrawable(R.drawable.seek_bg_normal);
        Drawable focus = mRoot.getResources().getDrawable(R.drawable.seek_bg_normal);
        Drawable normal = mRoot.getResources().getDrawable(R.drawable.seek_bg_normal);
        // In the focused state, the preview background draws a DownTriangleDrawable over
        // seek_bg_normal in the theme's focus colour; in the normal state it is the plain
        // drawable. The preview text colour switches between two theme colours the same way.
        play_time_image_layout.setBackgroundDrawable(ResUtils.getDrawableList(new DownTriangleDrawable(focus, theme.primaryFocusColor), normal));
        play_time_text.setTextColor(ResUtils.getColorList(theme.primaryTextFocusColor, theme.secondaryTextFocusColor));
        current_event.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.textDp26);
        right_info.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.textDp24);

        inputFrame = container.findViewById(R.id.input_frame);
        // The input frame starts hidden and is not shown again anywhere in this class.
        inputFrame.setVisibility(View.GONE);

        // Both views get the same key listener, so seek keys work whether the plain label or the
        // preview holds focus.
        now_time.setOnKeyListener(onkeyListener);
        play_time_image_layout.setOnKeyListener(onkeyListener);
        // When the shown preview loses focus, the pending auto-hide is dropped and the label comes
        // back at once, rather than up to 2 s later.
        play_time_image_layout.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (play_time_image_layout.getVisibility() == View.VISIBLE) {
                    if (!hasFocus) {
                        handler.removeMessages(0);
                        play_time_image_layout.setVisibility(View.INVISIBLE);
                        now_time.setVisibility(View.VISIBLE);
                    }
                }
            }

        });

        // An empty frame anchored bottom-right and hidden at first. fragmentHandleDirection moves
        // focus into it on RIGHT when it is visible.
        adHintHolder = new FrameLayout(container.getContext());
        adHintHolder.setVisibility(View.GONE);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        container.addView(adHintHolder, lp);

        // Registering the listener is what routes player states into notifyPlayerStateChanged.
        mActivity = getVodActivity();
        getVodActivity().videoPlayerControl.setVideoPlayerControlListener(this);
        start = 0;
        SDF.setTimeZone(TimeZone.getTimeZone("GMT"));
        return container;
    }

    /**
     * Play state 2 gets a play glyph built by StaticResources.buildIcon; any other state shows the
     * pause-state drawable. It returns early with no player control.
     */
    private void setPlayStateIcon() {
        if (getVodActivity().videoPlayerControl == null)
            return;
        // 播放状态 2 为暂停
        boolean isPause = getVodActivity().videoPlayerControl.getPlayState() == 2;
        if (isPause) {
            Drawable icon_play = null;
            if (isPause)
                icon_play = StaticResources.buildIcon(50, Color.WHITE, 45, "▶");
            state.setImageDrawable(icon_play);
        } else {
            state.setImageResource(com.melsadex.join.ui.ext.R.drawable.live_play_pause_state);
        }
    }

    /**
     * Fallback used by the grid adapters after their own edge handling fails. It returns true only
     * for RIGHT when the ad hint is visible and accepts focus; a false result makes the adapter
     * shake the cell.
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
     * playerImpl 1 asks the player's state object whether the video view supports preview images.
     * Every other player relies on a non-empty IframeUrl, so the answer holds only after onShow
     * has set it.
     */
    public boolean supportSeekImage() {
        if (getVodActivity().playerImpl == 1) {
            return getVodActivity().iQiyiState.supportSeekImage(getVodActivity().videoview);
        } else {
            return !TextUtils.isEmpty(IframeUrl);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Needs play_time_image from onCreateView. The worker loads preview images into that view
        // until onHide stops it.
        mSeekWorker = new SeekImageWorker(play_time_image);
    }

    /**
     * Reloads the bar for the current item: the title, the preview URL source and the episode
     * list. It then resets the label position, focuses the time row, starts the 500 ms redraw loop
     * and fills or refreshes the menu grid.
     */
    @Override
    public void onShow() {

        // The remembered menu position is reset every time the bar is shown.
        lastMenuPosition = 0;

        Set<String> disableProvider = null;
        // The config is split on commas with no trimming, so "p1,p2" gives {"p1","p2"} and an
        // entry written as " p2" would not match provider "p2".
        if (BusinessConfig.sVodSeekImageDisabledProviders != null) {
            disableProvider = new HashSet<>(Arrays.asList(BusinessConfig.sVodSeekImageDisabledProviders.split(",")));
        }

        // Cleared before each load, so a URL from the previous item cannot carry over. The
        // unifiedDS branch leaves it null.
        IframeUrl = null;
        if (mActivity.unifiedDS != null) {
            current_event.setText(mActivity.unifiedDS.mActiveMediaItem.name);
        } else {
            if ("2".equals(mActivity.type)) {
                video = mActivity.vodInfo;
                // With no info, the fragment hides and returns before focus or the redraw loop is
                // set up.
                if (video == null) {
                    getUIManager().hideFragment(this);
                    return;
                }
                currentIdx = video.video_idx;
                // A preview URL is taken only when the provider is not disabled and the operator
                // app agrees for this item.
                if ((disableProvider == null || !disableProvider.contains(video.providerid)) && StbApp.sApp.mOpApp.isNeedShowSeekFrame(video))
                    IframeUrl = video.iframe_url;
                // During preview playback no seek images are used.
                if (getVodActivity().videoPlayerControl.getPlayingPreview() != null) {//预览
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
                if ((disableProvider == null || !disableProvider.contains(event.providerid)) && StbApp.sApp.mOpApp.isNeedShowSeekFrame(event))
                    IframeUrl = event.iframe_url;
                series = BeanUtil.parseVodVideo(mActivity.mSeriesEvent);
            }

            if ("2".equals(mActivity.type)) {
                // Title rule. An idx of 8 or more characters goes through DataUtils.getDisplayName
                // and takes the stage suffix instead of the set suffix. Example: name "N", idx
                // "3", twelve episodes and sVodSeriesIdxToName > 0 give "N" + sVodDetailDI + "3" +
                // sPortalWatchSet. A single episode or an empty idx gives the bare name.
                boolean isQi = !TextUtils.isEmpty(video.video_idx) && video.video_idx.length() >= 8;
                String idx = video.video_idx;
                if (isQi)
                    idx = DataUtils.getDisplayName(idx);

                if (BusinessConfig.sVodSeriesIdxToName > 0) {
                    if (series != null && series.size() > 1 && !TextUtils.isEmpty(video.video_idx)) {
                        String name = video.video_name + StringConfig.sVodDetailDI + idx
                                + (isQi ? StringConfig.sPortalWatchStage : StringConfig.sPortalWatchSet);
                        current_event.setText(name);
                    } else
                        current_event.setText(video.video_name);
                } else
                    current_event.setText(video.video_name);
            } else if ("4".equals(mActivity.type)) {
                // Same title rule for events; isQi tests only for null, and an empty idx is caught
                // by the isEmpty check below.
                boolean isQi = event.event_idx != null && event.event_idx.length() >= 8;

                String idx = event.event_idx;
                if (isQi)
                    idx = DataUtils.getDisplayName(idx);

                if (BusinessConfig.sVodSeriesIdxToName > 0) {
                    if (series != null && series.size() > 1 && !TextUtils.isEmpty(event.event_idx)) {
                        String name = event.event_name + StringConfig.sVodDetailDI + idx
                                + (isQi ? StringConfig.sPortalWatchStage : StringConfig.sPortalWatchSet);
                        current_event.setText(name);
                    } else
                        current_event.setText(event.event_name);
                } else
                    current_event.setText(event.event_name);
            } else {
                current_event.setText("");
            }
        }

        // Every branch's result, including a null one, passes through
        // PosterSizeConfig.maybeHookUrl.
        IframeUrl = PosterSizeConfig.maybeHookUrl(IframeUrl);

        // When a star sequence is active, its seek hint is shown along with the bar.
        if (getVodActivity().activeStarTimeSequence != null)
            getUIManager().showUI(UIManager.ID_UI_VOD_STAR_SEEK_HINT, null);

        // Clears the offsets from the last show, so the label starts at the left edge until the
        // first redraw places it.
        play_time_image_layout.setTranslationX(0);
        now_time.setTranslationX(0);

        // The label takes focus so the seek keys reach onkeyListener. The first redraw follows 500
        // ms later.
        now_time.requestFocus();
        mHandler.sendEmptyMessageDelayed(MSG_REFRESH_SELF, 500);
        current_event.setSelected(true);
        // The adapter is built once. Later shows rebuild its items from getMenuItems, and it is
        // attached only when the grid has no adapter yet.
        if (grid.getVisibility() == View.VISIBLE) {
            if (menuAdapter == null)
                menuAdapter = new MenuAdapter();
            else
                menuAdapter.setItems();
            if (grid.getAdapter() == null)
                grid.setAdapter(menuAdapter);
        }
    }

    /**
     * Main-looper handler whose only message, what 0, comes from resetMessage. It hides the
     * preview and shows the label. Focus is read before hiding, because a focused view that
     * becomes invisible drops its focus, and it is moved back to the label if the preview had it.
     */
    Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            boolean hasFocus = play_time_image_layout.hasFocus();
            play_time_image_layout.setVisibility(View.INVISIBLE);
            now_time.setVisibility(View.VISIBLE);
            if (hasFocus)
                now_time.requestFocus();
        }

    };
    /**
     * Used by SeriesAdapter to show idx values longer than 8 characters as dates. It is a separate
     * instance from FDT and also uses the device zone.
     */
    SimpleDateFormat ymd = new SimpleDateFormat("yyyyMMdd", Locale.CHINA);

    /**
     * Redraws the bar from the player's position and duration: progress, times, the position of
     * the label and preview, the preview image, the mark text and the right-hand info. It returns
     * at once with no player control.
     */
    @Override
    public void onRefresh() {

        VideoPlayerListener vpc = getVodActivity().videoPlayerControl;
        if (vpc == null)
            return;

        // The duration is narrowed through int and then kept as a long in both l and end. The
        // drawable takes seconds, so 5400000 ms becomes 5400.
        long l = end = (int) vpc.getDuration();
        if (superProgressDrawable != null)
            superProgressDrawable.setDuration(l / 1000);
        long play = getVodActivity().videoPlayerControl.getCurrentPosition();

        Log.d(TAG, "vodshift current position:" + play);

        // Position scaled to 0–1000 between start and end. With start 0, play 30000 and end
        // 120000, p = 0.25 × 1000 = 250.
        int p = (int) ((play - start + 0.0f) / (end - start + 0.0f) * 1000);
        // Floor of 1. A zero duration gives 0/0 = NaN, which casts to 0 and is raised to 1.
        p = Math.max(1, p);
        watch_progress.setProgress(p);
        end_time.setText(SDF.format(new Date(end)));
        current_time.setText(SDF.format(new Date(play)));
        end_time.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ThemeManager.mainTheme.textDp22);
        now_time.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ThemeManager.mainTheme.textDp22);

        //----------图片显示
        int leftMargin = StbApp.dp2px((int) (p / 1000f * 839));

        // playerImpl 1 takes the preview frame from the player. With no frame only the plain label
        // is shown; either way the label moves to the offset.
        if (getVodActivity().playerImpl == 1) {
            IQiyiState.RegionImage regionImage = getVodActivity().iQiyiState.getSeekImage(getVodActivity().videoview, play);
            if (regionImage == null)
                now_time.setVisibility(View.VISIBLE);
            else {
                play_time_text.setText(SDF.format(new Date(play)));
                mSeekWorker.load(regionImage);
                play_time_image_layout.setTranslationX(leftMargin);
                showSeekImage();
            }
            now_time.setTranslationX(leftMargin);
        } else {
            // Other players use the URL from onShow; without one only the label is shown and
            // moved.
            if (IframeUrl == null || "".equals(IframeUrl)) {
                now_time.setVisibility(View.VISIBLE);
                now_time.setTranslationX(leftMargin);
            } else {
                play_time_text.setText(SDF.format(new Date(play)));

                String url = null;
                // The URL is built from the poster time of the position. Type "4" adds it to the
                // event start, treated as seconds since it is multiplied by 1000 for the date:
                // base + yyyyMMdd of tt + "/" + tt + ".jpg". Other types use base + time + ".jpg",
                // so time 120 gives base + "120.jpg".
                long time = CommUtil.getPosterTime(play);
                if ("4".equals(mActivity.type)) {
                    if (event != null) {
                        Log.d(TAG, "refreshProgress eventInfo = " + event.start_time);
                        long tt = event.start_time + time;
                        url = IframeUrl + FDT.format(new Date(tt * 1000)) + "/" + tt + ".jpg";
                    }
                } else
                    url = IframeUrl + time + ".jpg";
                Log.e(TAG, "shift seek url:" + url);
                // The image is requested on every redraw while a URL exists, but showSeekImage
                // shows it only during a drag seek.
                mSeekWorker.load(url);
                play_time_image_layout.setTranslationX(leftMargin);
                now_time.setTranslationX(leftMargin);
                showSeekImage();
            }
        }

        // Hidden on each redraw and shown again only when a mark lies near the position. The
        // position is passed in seconds with a tolerance of sVodMarkToleranceRate × end / 1000; a
        // rate of 0.01 with end 3600000 ms gives 36.
        play_mark_info.setVisibility(View.GONE);
        if (mActivity.markInfo != null) {
            MarkInfo.Mark mark = mActivity.markInfo.findFirstBy(11, play / 1000L, (long) (BusinessConfig.sVodMarkToleranceRate * end / 1000f));
            if (mark != null) {
                String desc = mark.getMarkDesc();
                Log.d(TAG, "show mark start_time=" + mark.start_time + ", desc=" + desc);
                play_mark_info.setVisibility(View.VISIBLE);
                play_mark_info.setMaxLines(2);
                play_mark_info.setText(desc);
            }
        }

        // The text comes from a map keyed by the activity's vodType. It is written only when it
        // differs, so the redraw every 500 ms does not reset the same text; without a map any old
        // text is cleared.
        if (StringConfig.sVodPfRightInfoMap != null) {
            String msg = StringConfig.sVodPfRightInfoMap.get(String.valueOf(getVodActivity().vodType));
            if (!TextUtils.equals(msg, right_info.getText().toString()))
                right_info.setText(msg);
        } else if (!TextUtils.isEmpty(right_info.getText())) {
            right_info.setText(null);
        }
    }

    /**
     * States 3 and 4 redraw at once, so each seek step shows up immediately. State 8 restarts the
     * 500 ms loop timer, and every other state is ignored.
     */
    @Override
    public void notifyPlayerStateChanged(int state) {
        Log.i(TAG, "notifyPlayerStateChanged start state = " + state);
        switch (state) {
            case 3: {
                Log.i(TAG, "notifyPlayerStateChanged BackWard");
                onRefresh();
                break;
            }
            case 4: {
                Log.i(TAG, "notifyPlayerStateChanged FastWard");
                onRefresh();
                break;
            }
            case 8: {
                mHandler.removeMessages(MSG_REFRESH_SELF);
                mHandler.sendEmptyMessageDelayed(MSG_REFRESH_SELF, 500);
                break;
            }
            default:
                break;
        }
        Log.i(TAG, "notifyPlayerStateChanged end");
    }

    /**
     * 重置隐藏拖动预览图的消息
     */
    private void resetMessage() {
        // Only one hide is ever pending. Keys at 0 s and 1.5 s hide the preview at 3.5 s.
        handler.removeMessages(0);
        handler.sendEmptyMessageDelayed(0, 2000);
    }

    /**
     * While a drag seek runs, swaps the time label for the preview and keeps key focus on the row.
     */
    private void showSeekImage() {
        if (!isDragSeek)
            return;
        // Focus must be read before the label is hidden, because hiding a focused view clears its
        // focus.
        boolean hasFocus = now_time.hasFocus();
        play_time_image_layout.setVisibility(View.VISIBLE);
        if (hasFocus)
            play_time_image_layout.requestFocus();
        now_time.setVisibility(View.INVISIBLE);
    }


    /**
     * Fragment-level navigation between the time row, the menu grid and the episode grid. Other
     * keys go to the base class.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.i(TAG, "onKeyDown keyCode:" + keyCode + ",focus:" + getActivity().getCurrentFocus());
        switch (keyCode) {
            // Consumed here; the actual stepping runs in onkeyListener on the focused view.
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return true;
            // DOWN moves from the time row into the menu grid, but only when the grid is visible.
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (grid.getVisibility() == View.VISIBLE && (now_time.hasFocus() || play_time_image_layout.hasFocus())) {
                    grid.requestFocus();
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                // UP from the episode grid returns to the menu cell that opened it, or to the grid
                // when none is remembered.
                if (seriesGrid != null && seriesGrid.hasFocus() && grid.getVisibility() == View.VISIBLE) {
                    if (selectedGrid != null)
                        selectedGrid.requestFocus();
                    else
                        grid.requestFocus();

                    return true;
                }

                // UP from the menu grid returns to the time label, closes the episode row back to
                // a 180 dp block and clears the menu selection.
                if (grid.getVisibility() == View.VISIBLE && grid.hasFocus()) {
                    now_time.requestFocus();
                    now_time.setVisibility(View.VISIBLE);

                    if (seriesGrid != null) {
                        FrameLayout.LayoutParams fl = (FrameLayout.LayoutParams) mRoot.getLayoutParams();
                        fl.height = SysUtils.dp2px(180);
                        seriesGrid.setVisibility(View.GONE);
                    }

                    if (selectedGrid != null) {
                        selectedGrid.setSelected(false);
                    }
                    return true;
                } else if (now_time.hasFocus() || play_time_image_layout.hasFocus()) {
                    return true;
                }

        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Stops image loading, clears the menu selection and ends the redraw loop; the next onShow
     * starts it again.
     */
    @Override
    public void onHide() {
        mSeekWorker.stop();
        if (selectedGrid != null)
            selectedGrid.setSelected(false);
        mHandler.removeMessages(MSG_REFRESH_SELF);
    }

    @Override
    public void onDataChange(int dataID, Object data) {

    }

    /**
     * Redraws and re-posts the message, which keeps the 500 ms loop running. Other ids go to the
     * base class.
     */
    @Override
    public void handleFragmentMessage(Message msg) {
        switch (msg.what) {
            case MSG_REFRESH_SELF:
                onRefresh();
                mHandler.sendEmptyMessageDelayed(MSG_REFRESH_SELF, 500);
                break;
            default:
                super.handleFragmentMessage(msg);
        }
    }

    /**
     * Two-choice picker bound to the shared preference "isSkipFilmHeaderAndEnd". The check icon
     * sits on item 101 when it is true and on item 102 when it is false. Two cells per page, no
     * looping.
     */
    class FilmItemAdapter extends ArrayLoopWeightGridAdapter<Item> implements View.OnClickListener, View.OnFocusChangeListener {
        SharedPreferencesManager spm;

        Drawable selectNormal;
        Drawable selectFocused;

        private ValueAnimator anim;

        public FilmItemAdapter(Context ctx) {
            super(2);
            setOrientation(ORIENTATION_HORIZONTAL);
            setEnableLoop(false);

            spm = SharedPreferencesManager.getInstance(ctx);
            selectNormal = ctx.getResources().getDrawable(R.drawable.icon_selected_normal);
            selectNormal.setBounds(0, 0, selectNormal.getMinimumWidth(), selectNormal.getMinimumHeight());
            selectFocused = ctx.getResources().getDrawable(R.drawable.icon_selected_focused);
            selectFocused.setBounds(0, 0, selectFocused.getMinimumWidth(), selectFocused.getMinimumHeight());

            List<Item> items = new ArrayList<>();
            Item it;
            it = new Item();
            it.type = 101;
            it.name = StringConfig.sVodPfSkip;
            items.add(it);

            it = new Item();
            it.type = 102;
            it.name = StringConfig.sVodPfNoSkip;
            items.add(it);

            changeItemLang(items);
            setItems(items);
        }

        @Override
        public void bindData(View convertView, int position) {
            FrameLayout layout = (FrameLayout) convertView;
            TextView tv = (TextView) layout.getChildAt(0);
            Item data = getItem(position);
            // Only the checked item gets padding and an icon, focused or normal to match the cell;
            // the other item has its icons cleared.
            if (spm.getValueBoolean("isSkipFilmHeaderAndEnd")) {
                if (data.type == 101) {
                    tv.setCompoundDrawablePadding(10);
                    if (convertView.hasFocus()) {
                        tv.setCompoundDrawables(selectFocused, null, null, null);
                    } else {
                        tv.setCompoundDrawables(selectNormal, null, null, null);
                    }

                } else {
                    tv.setCompoundDrawables(null, null, null, null);
                }
            } else {
                if (data.type == 101) {
                    tv.setCompoundDrawables(null, null, null, null);
                } else {
                    tv.setCompoundDrawablePadding(10);
                    if (convertView.hasFocus()) {
                        tv.setCompoundDrawables(selectFocused, null, null, null);
                    } else {
                        tv.setCompoundDrawables(selectNormal, null, null, null);
                    }
                }
            }
            tv.setText(data.name);
            convertView.setTag(data);
            updateArrows(offset > 0, offset + getDisplaySize() < items.size());
        }

        @Override
        public View createView(ViewGroup parent, int position) {
            FrameLayout fl = new FrameLayout(parent.getContext());
            fl.setFocusable(true);
            fl.setOnFocusChangeListener(this);
            fl.setOnClickListener(FilmItemAdapter.this);
            TextView tv = new TextView(parent.getContext());
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.CENTER;
            tv.setTextColor(ResUtils.getColorList(ThemeManager.mainTheme.primaryTextFocusColor, 0xff999999));
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ThemeManager.mainTheme.textDp24);
            tv.setGravity(Gravity.CENTER);
            tv.setDuplicateParentStateEnabled(true);
            fl.addView(tv, lp);
            return fl;
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            FrameLayout layout = (FrameLayout) v;
            TextView tv = (TextView) layout.getChildAt(0);
            Item data = (Item) v.getTag();

            // Focus changes swap only the checked item's icon between its focused and normal
            // forms.
            if (spm.getValueBoolean("isSkipFilmHeaderAndEnd")) {
                if (data.type == 101) {
                    if (hasFocus) {
                        tv.setCompoundDrawables(selectFocused, null, null, null);
                    } else {
                        tv.setCompoundDrawables(selectNormal, null, null, null);
                    }
                }
            } else {
                if (data.type == 102) {
                    if (hasFocus) {
                        tv.setCompoundDrawables(selectFocused, null, null, null);
                    } else {
                        tv.setCompoundDrawables(selectNormal, null, null, null);
                    }
                }
            }
        }

        @Override
        public void onClick(View v) {
            Item data = (Item) v.getTag();
            // Writes and saves the preference, then rebinds so the check moves to the clicked
            // item.
            if (data.type == 101) {
                spm.putValueBoolean("isSkipFilmHeaderAndEnd", true);
            } else {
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

        /**
         * Tries the adapter's own paging, then the fragment fallback, then shakes the cell: sign 1
         * for LEFT, -1 for RIGHT. It always returns false.
         */
        @Override
        public boolean onUnhandledDirection(View v, int direction) {
            if (direction == View.FOCUS_LEFT || direction == View.FOCUS_RIGHT) {
                boolean result = super.onUnhandledDirection(v, direction);
                if (!result)
                    result = fragmentHandleDirection(direction);
                if (!result) {
                    int sign = direction == View.FOCUS_LEFT ? 1 : -1;
                    anim = AnimUtils.startShakeAnimator(anim, mRoot, v, sign, true);
                }
            }
            return false;
        }
    }

    /**
     * Picker over the activity's star time sequences, five cells per page.
     */
    class StarTimeSequenceAdapter extends ArrayLoopWeightGridAdapter<BaseMedia.StarTimeSequence> implements View.OnFocusChangeListener, View.OnClickListener {
        private ValueAnimator anim;
        Drawable selectNormal;
        Drawable selectFocused;

        public StarTimeSequenceAdapter() {
            super(5);
            setOrientation(ORIENTATION_HORIZONTAL);
            setEnableLoop(false);

            selectNormal = getResources().getDrawable(R.drawable.icon_selected_normal);
            selectNormal.setBounds(0, 0, selectNormal.getMinimumWidth(), selectNormal.getMinimumHeight());
            selectFocused = getResources().getDrawable(R.drawable.icon_selected_focused);
            selectFocused.setBounds(0, 0, selectFocused.getMinimumWidth(), selectFocused.getMinimumHeight());

            // A blank sequence is put at index 0 to stand for the full version. The view then
            // scrolls so the active sequence is in view.
            List<BaseMedia.StarTimeSequence> list = new ArrayList<>(getVodActivity().starTimeSequenceMap.values());
            list.add(0, new BaseMedia.StarTimeSequence());
            setItems(list);

            BaseMedia.StarTimeSequence active = getVodActivity().activeStarTimeSequence;
            if (active != null) {
                setOffsetForItem(active);
            }
        }

        @Override
        public void bindData(View convertView, int position) {
            FrameLayout layout = (FrameLayout) convertView;
            TextView tv = (TextView) layout.getChildAt(0);
            BaseMedia.StarTimeSequence data = getItem(position);
            // The blank entry, which has no star name, shows a fixed label.
            if (data.star_name == null)
                tv.setText("看完整版");
            else
                tv.setText(data.star_name);
            // Selection is by identity with the activity's active sequence. The selected cell
            // shows a state-list check icon and is marked selected.
            boolean selected = data == getVodActivity().activeStarTimeSequence;
            if (selected) {
                Drawable left = ResUtils.getDrawableList(selectFocused, selectNormal);
                tv.setCompoundDrawablesWithIntrinsicBounds(left, null, null, null);
            } else
                tv.setCompoundDrawables(null, null, null, null);
            convertView.setSelected(selected);
            convertView.setTag(data);

            updateArrows(offset > 0, offset + getDisplaySize() < items.size());
        }

        @Override
        public View createView(ViewGroup parent, int position) {
            FrameLayout fl = new FrameLayout(parent.getContext());
            fl.setFocusable(true);
            fl.setOnFocusChangeListener(this);
            fl.setOnClickListener(this);
            TextView tv = new TextView(parent.getContext());
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.CENTER;
            tv.setSingleLine();
            tv.setMarqueeRepeatLimit(-1);
            tv.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            tv.setCompoundDrawablePadding(SysUtils.dp2px(5));
            int dp3 = SysUtils.dp2px(3);
            tv.setPadding(dp3, 0, dp3, 0);
            tv.setTextColor(ResUtils.getColorList(ThemeManager.mainTheme.primaryTextFocusColor, 0xff999999));
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ThemeManager.mainTheme.textDp24);
            tv.setGravity(Gravity.CENTER);
            tv.setDuplicateParentStateEnabled(true);
            fl.addView(tv, lp);
            return fl;
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            FrameLayout layout = (FrameLayout) v;
            TextView tv = (TextView) layout.getChildAt(0);
            tv.setSelected(hasFocus);
        }

        @Override
        public void onClick(View v) {
            // Clicking the blank entry or the already active one clears the selection; any other
            // entry becomes active.
            BaseMedia.StarTimeSequence data = (BaseMedia.StarTimeSequence) v.getTag();
            if (data.star_name == null)
                getVodActivity().setActiveStarTimeSequence(null);
            else if (data == getVodActivity().activeStarTimeSequence)
                getVodActivity().setActiveStarTimeSequence(null);
            else
                getVodActivity().setActiveStarTimeSequence(data);
            // The progress drawable and ID_UI_VOD_STAR_SEEK_HINT follow the new state. Then the cells rebind and the
            // bar redraws.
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

        @Override
        public boolean onUnhandledDirection(View v, int direction) {
            if (direction == View.FOCUS_LEFT || direction == View.FOCUS_RIGHT) {
                boolean result = super.onUnhandledDirection(v, direction);
                if (!result) {
                    int sign = direction == View.FOCUS_LEFT ? 1 : -1;
                    anim = AnimUtils.startShakeAnimator(anim, mRoot, v, sign, true);
                }
            }
            return false;
        }
    }

    /**
     * Shared base for the option pickers: speed, rate, scale, sound track and sound mode. Each
     * caller supplies the page size, the items and the click listener, and overrides isSelected to
     * mark the current choice.
     */
    class CommonItemAdapter extends ArrayLoopWeightGridAdapter<Item> implements View.OnFocusChangeListener {
        Drawable selectNormal;
        Drawable selectFocused;
        private ValueAnimator anim;
        private View.OnClickListener clickListener;

        public CommonItemAdapter(int size, List<Item> items, View.OnClickListener listener) {
            super(size);
            selectNormal = getResources().getDrawable(R.drawable.icon_selected_normal);
            selectNormal.setBounds(0, 0, selectNormal.getMinimumWidth(), selectNormal.getMinimumHeight());
            selectFocused = getResources().getDrawable(R.drawable.icon_selected_focused);
            selectFocused.setBounds(0, 0, selectFocused.getMinimumWidth(), selectFocused.getMinimumHeight());
            clickListener = listener;
            setOrientation(ORIENTATION_HORIZONTAL);
            setEnableLoop(false);
            changeItemLang(items);
            setItems(items);
        }

        @Override
        public void bindData(View convertView, int position) {
            FrameLayout layout = (FrameLayout) convertView;
            TextView tv = (TextView) layout.getChildAt(0);
            Item data = getItem(position);
            tv.setText(data.name);
            boolean selected = isSelected(data);
            if (selected) {
                Drawable left = ResUtils.getDrawableList(selectFocused, selectNormal);
                tv.setCompoundDrawablesWithIntrinsicBounds(left, null, null, null);
            } else
                tv.setCompoundDrawables(null, null, null, null);
            convertView.setSelected(selected);
            convertView.setTag(data);

            updateArrows(offset > 0, offset + getDisplaySize() < items.size());
        }

        /**
         * With no override, no cell is shown as chosen.
         */
        public boolean isSelected(Item data) {
            return false;
        }

        @Override
        public View createView(ViewGroup parent, int position) {
            FrameLayout fl = new FrameLayout(parent.getContext());
            fl.setFocusable(true);
            fl.setOnFocusChangeListener(this);
            fl.setOnClickListener(clickListener);
            TextView tv = new TextView(parent.getContext());
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.CENTER;
            tv.setSingleLine();
            tv.setMarqueeRepeatLimit(-1);
            tv.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            tv.setCompoundDrawablePadding(SysUtils.dp2px(5));
            int dp3 = SysUtils.dp2px(3);
            tv.setPadding(dp3, 0, dp3, 0);
            tv.setTextColor(ResUtils.getColorList(ThemeManager.mainTheme.primaryTextFocusColor, 0xff999999));
            // A fixed 24 dip, unlike the theme size used by the other adapters.
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
            tv.setGravity(Gravity.CENTER);
            tv.setDuplicateParentStateEnabled(true);
            fl.addView(tv, lp);
            return fl;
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

        @Override
        public boolean onUnhandledDirection(View v, int direction) {
            if (direction == View.FOCUS_LEFT || direction == View.FOCUS_RIGHT) {
                boolean result = super.onUnhandledDirection(v, direction);
                if (!result)
                    result = fragmentHandleDirection(direction);
                if (!result) {
                    int sign = direction == View.FOCUS_LEFT ? 1 : -1;
                    anim = AnimUtils.startShakeAnimator(anim, mRoot, v, sign, true);
                }
            }
            return false;
        }
    }

    /**
     * Empty here; menu items of type 18 are bound through it, so a subclass must fill in their
     * text.
     */
    protected void bindAIData(TextView tv, Item item) {
    }

    /**
     * Empty, so the updateArrows calls in the adapters that reach this method show nothing.
     */
    @Override
    public void updateArrows(boolean leftStatus, boolean rightStatus) {
    }

    /**
     * Picks the stage or series wording by isQi and passes it through the activity's language
     * mapping.
     */
    protected String getSeriesSelectText(boolean isQi) {
        return getVodActivity().toLangStr(isQi ? StringConfig.sVodPfChooseStates : StringConfig.sVodPfChooseSeries);
    }

    protected String getSeriesNextVideoText(boolean isQi) {
        return getVodActivity().toLangStr(isQi ? StringConfig.sVodPfNextQi : StringConfig.sVodPfNextVideo);
    }

    /**
     * A non-empty intent string on the item wins: it is run as a URI and nothing else happens.
     * Otherwise the item type picks the action, and unknown types do nothing.
     */
    protected void onMenuItemClick(Item item) {
        if (!TextUtils.isEmpty(item.intent)) {
            LocalIntentUtils.runIntentUri(getActivity(), Uri.parse(item.intent), getActivity());
            return;
        }
        switch (item.type) {
            // Restarts from the beginning: hides this bar, shows a 1.5 s notice and replays.
            case 1:
                getVodActivity().getUIManager().hideUI(UIManager.ID_UI_VOD_SHIFT);
                Messager.show(StringConfig.sSwitchingToHead, 1500);
                getVodActivity().videoPlayerControl.replay();
                break;
            case 3:
                getVodActivity().getUIManager().showUI(UIManager.ID_UI_VOD_RECOMMEND, "menu");
                break;
            case 4:
                // Flips the favourite state. On success the menu rebinds, so the favourite cell
                // changes its label.
                mActivity.setFavorite(!mActivity.isFavorite(), new ServiceHelper.ResponseHandlerT<BaseResponse>() {
                    @Override
                    public void onResponse(boolean isSucc, BaseResponse data) {
                        if (isSucc)
                            menuAdapter.notifyDataSetChanged();
                    }
                });
                break;
            case 5:
                HomedDataManager.openSearchHomeActivity(getActivity());
                break;
            case 9:
                getUIManager().showUI(UIManager.ID_UI_SPEED_TEST, null);
                break;
            case 22:
                getVodActivity().getUIManager().showUI(UIManager.ID_UI_VOD_SHORT_VIDEO_LIST, null);
                break;
            // Finds the program matching either the activity's origin id or its series id, taking
            // the first match only.
            case 23:
                if (getVodActivity().playListData != null && getVodActivity().playListData.playList != null) {
                    List<Program> playList = new ArrayList<>(getVodActivity().playListData.playList);
                    Program removeProgram = null;
                    Log.d(TAG, "[onMenuItemClick] remove1 = " + getVodActivity().id + ", series_id = " + getVodActivity().seriesId + ", original_id = " + getVodActivity().originId
                            + ", name = " + getVodActivity().name + ", size = " + playList.size());
                    for (Program p : playList) {
                        Log.d(TAG, "[onMenuItemClick] remove = " + p.id + ", series_id = " + p.series_id + ", original_id = " + p.original_id + ", name = " + p.name);
                        if (TextUtils.equals(getVodActivity().originId, String.valueOf(p.id)) || TextUtils.equals(getVodActivity().seriesId, String.valueOf(p.series_id))) {
                            removeProgram = p;
                            Log.d(TAG, "[onMenuItemClick] name = " + p.name);
                            break;
                        }
                    }
                    // The next playlist program starts before the entry is removed. Removal works
                    // on a copy, which is then stored as an unmodifiable list; remove returns
                    // false when nothing matched.
                    getVodActivity().playNextOrPrevPlaylistProgram(true);
                    boolean remove = playList.remove(removeProgram);
                    getVodActivity().playListData.playList = Collections.unmodifiableList(playList);
                    Log.d(TAG, "[onMenuItemClick] remove = " + remove + ", size = " + getVodActivity().playListData.playList.size());
                }
                break;
            case 37:
                // Shown only when filterMenuItems found a next video.
                mActivity.showEndFragment();
                break;
            default:
                break;
        }
    }

    /**
     * Translates names in place, so any Item passed twice goes through toLangStr twice.
     */
    public void changeItemLang(List<Item> list) {
        if (list != null) {
            for (Item item : list) {
                item.name = getVodActivity().toLangStr(item.name);
            }
        }
    }

    /**
     * Order of sources: a playlist account gets a fixed short list; otherwise the activity's
     * mInfoItems list is returned as the same instance; otherwise a configured menu, per content
     * type first and global second, is filtered; otherwise a default list is built from flags and
     * player abilities.
     */
    protected List<Item> getMenuItems() {
        VideoPlayerActivity vodActivity = getVodActivity();

        List<Item> list = new ArrayList<>();
        if (PlaylistManager.isPlaylistAccount()) {
            list.add(new Item(1, StringConfig.sVodPfFromBegin));
            if (series != null && series.size() > 1 && PlaylistManager.isCurrentProgramSeries()) {
                list.add(new Item(2, StringConfig.sVodPfChooseSeries));
            }
            list.add(new Item(12, StringConfig.sVodPfSkipBeginEnd));
            return list;
        }

        if (vodActivity.mInfoItems != null)
            return vodActivity.mInfoItems;

        List<Item> raw = BusinessConfig.sVodTypedInfoMenu == null ? null : BusinessConfig.sVodTypedInfoMenu.get(String.valueOf(vodActivity.contentType));
        if (raw == null && BusinessConfig.sVodInfoMenu != null)
            raw = BusinessConfig.sVodInfoMenu;

        if (raw != null) {
            filterMenuItems(vodActivity, list, raw);
            return list;
        }

        list.add(new Item(1, StringConfig.sVodPfFromBegin));
        // The episode item needs more than one episode, and either the config flag or no event.
        if (series != null && series.size() > 1 && (BusinessConfig.sDetailsSeriesEventInfo || event == null)) {
            list.add(new Item(2, StringConfig.sVodPfChooseSeries));
        }

        // playerImpl 0 can add the star-only and rate items; playerImpl 1 adds play speed only
        // when the player supports rates.
        if (vodActivity.playerImpl == 0) {
            if (vodActivity.starTimeSequenceMap != null && vodActivity.starTimeSequenceMap.size() > 0)
                list.add(new Item(10, StringConfig.sVodPfStarOnly));
            if (vodActivity.rateList != null && vodActivity.rateList.size() > 0 && BusinessConfig.sEnableVideoRate)
                list.add(new Item(11, StringConfig.sVodPfVideoRate));
        } else if (vodActivity.playerImpl == 1) {
            if (vodActivity.iQiyiState.support_rate)
                list.add(new Item(25, StringConfig.sVodPfPlaySpeed));
        }

        if (StbApp.isLogin() && vodActivity.mEnableRecommend)
            list.add(new Item(3, StringConfig.sVodPfRecommends));
        list.add(new Item(4, StringConfig.sVodPfFavorite));

        if (BusinessConfig.sEnableChildLock)
            list.add(new Item(8, StringConfig.sVodPfChildLock));
        if (vodActivity.playerImpl == 0 && BusinessConfig.sEnablePlayerSpeedTest)
            list.add(new Item(9, StringConfig.sVodPfSpeedTest));
        if (BusinessConfig.sEnableBackSearch)
            list.add(new Item(5, StringConfig.sVodPfSearch));

        if (BusinessConfig.sEnableVodPlayerVideoScaleAndSkipBeginEnd) {
            list.add(new Item(6, StringConfig.sVodPfVideoRatio));

            if (HomedDataManager.isDvbPlayer()) {
                list.add(new Item(13, StringConfig.sVodPfSoundTrack));
                list.add(new Item(14, StringConfig.sVodPfAudioMode));
            }

            if (BusinessConfig.sEnableSkipBeginEnd)
                list.add(new Item(12, StringConfig.sVodPfSkipBeginEnd));

        }

        Log.d(TAG, "[getMenuItems] playListData = " + vodActivity.playListData);
        if (vodActivity.playListData != null && vodActivity.playListData.playList != null && vodActivity.playListData.playList.size() > 0) {
            list.add(new Item(22, StringConfig.sVodProgramList));
            list.add(new Item(23, StringConfig.sVodNotInterested));
        }

        // The finished list is passed to the operator app's commonOp(3, list) before it is
        // returned.
        StbApp.sApp.mOpApp.commonOp(3, list);
        return list;
    }

    /**
     * Copies the configured items in order, leaving out the episode item without a series, the
     * star item without sequences, the rate item without rates and item 37 when there is no next
     * video. Every other type passes.
     */
    private void filterMenuItems(BasePlayerActivity vodActivity, List<Item> list, List<Item> raw) {
        for (Item item : raw) {
            if (item.type == 2 && (series == null || series.size() <= 1))
                continue;
            if (item.type == 10 && (vodActivity.starTimeSequenceMap == null || vodActivity.starTimeSequenceMap.size() == 0))
                continue;
            if (item.type == 11 && (vodActivity.rateList == null || vodActivity.rateList.size() == 0))
                continue;

            if (item.type == 37 && getVodActivity().getPrevOrNextVideo(true) == null)
                continue;

            list.add(item);
        }
    }

    /**
     * Focusable centred cell with the menu background, shared by the menu and episode grids.
     */
    public TextView createTextVew(Context context) {
        TextView tv = new TextView(context);
        tv.setFocusable(true);
        tv.setTextColor(ResUtils.getColorList(ThemeManager.mainTheme.primaryTextFocusColor, 0xFFFFFFFF));
        tv.setBackground(getResources().getDrawable(R.drawable.vod_shift_menu_bg));
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ThemeManager.mainTheme.textDp24);
        tv.setGravity(Gravity.CENTER);
        return tv;
    }

    /**
     * Main menu row, eight cells per page, no looping. Clicks run onMenuItemClick, and focus on
     * the episode item opens the episode row.
     */
    class MenuAdapter extends ArrayLoopWeightGridAdapter<Item> implements View.OnClickListener, View.OnFocusChangeListener {

        private ValueAnimator anim;
        Item selectedItem = null;

        public MenuAdapter() {
            super(8);
            setOrientation(ORIENTATION_HORIZONTAL);
            setEnableLoop(false);
            setItems();
        }

        /**
         * Rebuilds from getMenuItems and translates the names; onShow calls it again on each later
         * show.
         */
        public void setItems() {
            List<Item> list = getMenuItems();
            Log.i(TAG, "menu setItems list:" + (list == null ? null : list.size()));
            changeItemLang(list);
            setItems(list);
            updateArrows(offset > 0, offset + getDisplaySize() < items.size());
        }

        @Override
        public void onClick(View v) {
            Item item = (Item) v.getTag();
            onMenuItemClick(item);

            // Remembers where the click happened; indexOf gives -1 if the item is no longer in the
            // list.
            lastMenuPosition = items.indexOf(item);
        }

        @Override
        public void bindData(View convertView, int position) {
            TextView tv = (TextView) convertView;
            Item item = getItem(position);
            tv.setTextColor(ResUtils.getColorList(ThemeManager.mainTheme.primaryTextFocusColor, 0xffffffff));
            // A series favourite uses the after-play pair of labels. For example, isSeriesFav
            // false with isFav true gives sVodPfHaveFavorite.
            if (4 == item.type) {
                boolean isSeriesFav = getVodActivity().isSeriesFav();
                boolean isFav = getVodActivity().isFavorite();
                String favStr = isSeriesFav ? StringConfig.sVodPfAfterPlaying : StringConfig.sVodPfHaveFavorite;
                String unfavStr = isSeriesFav ? StringConfig.sVodPfAfterPlay : StringConfig.sVodPfFavorite;
                tv.setText(getVodActivity().toLangStr(isFav ? favStr : unfavStr));
            } else if (2 == item.type) {
                // The wording depends on the first episode's idx length. With no series, or an
                // empty first idx, the label is greyed out.
                if (series != null && series.size() > 1) {
                    String idx = series.get(0).idx;
                    if (!TextUtils.isEmpty(idx)) {
                        boolean isQi = idx.length() >= 8;
                        tv.setText(getSeriesSelectText(isQi));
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
                        boolean isQi = idx.length() >= 8;
                        tv.setText(getSeriesNextVideoText(isQi));
                    } else {
                        tv.setText(getSeriesNextVideoText(false));
                        tv.setTextColor(Color.parseColor("#3f3f3f"));
                    }
                } else {
                    tv.setText(getSeriesNextVideoText(false));
                    tv.setTextColor(Color.parseColor("#3f3f3f"));
                }
            } else if (18 == item.type) {
                bindAIData(tv, item);
            } else {
                tv.setText(item.name);
            }
            tv.setTag(item);

            updateArrows(offset > 0, offset + getDisplaySize() < items.size());
        }

        @Override
        public View createView(ViewGroup parent, int position) {
            TextView tv = createTextVew(parent.getContext());
            tv.setOnClickListener(this);
            tv.setOnFocusChangeListener(this);
            return tv;
        }

        /**
         * Focus on the episode item grows the block to 230 dp and opens the episode row; focus on
         * any other item closes it back to 180 dp. Losing focus from the episode item keeps the
         * row open, so DOWN can reach it; losing focus elsewhere closes it.
         */
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            Item item = (Item) v.getTag();
            if (hasFocus) {
                if (item.type == 2) {
                    FrameLayout.LayoutParams fl = (FrameLayout.LayoutParams) mRoot.getLayoutParams();
                    fl.height = SysUtils.dp2px(230);
                    seriesGrid.setVisibility(View.VISIBLE);
                    showSeries();
                    v.setSelected(true);
                } else {
                    seriesGrid.setVisibility(View.GONE);
                    FrameLayout.LayoutParams fl = (FrameLayout.LayoutParams) mRoot.getLayoutParams();
                    fl.height = SysUtils.dp2px(180);

                    if (selectedGrid != null) {
                        selectedGrid.setSelected(false);
                    }
                }

                selectedItem = item;
                selectedGrid = v;
            } else if (item.type != 2) {
                if (seriesGrid != null && seriesGrid.getVisibility() == View.VISIBLE) {
                    seriesGrid.setVisibility(View.GONE);

                    FrameLayout.LayoutParams fl = (FrameLayout.LayoutParams) mRoot.getLayoutParams();
                    fl.height = SysUtils.dp2px(180);
                }

                if (selectedGrid != null) {
                    selectedGrid.setSelected(false);
                }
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

        @Override
        public boolean onUnhandledDirection(View v, int direction) {
            if (direction == View.FOCUS_LEFT || direction == View.FOCUS_RIGHT) {
                boolean result = super.onUnhandledDirection(v, direction);
                if (!result)
                    result = fragmentHandleDirection(direction);
                if (!result) {
                    int sign = direction == View.FOCUS_LEFT ? 1 : -1;
                    anim = AnimUtils.startShakeAnimator(anim, mRoot, v, sign, true);
                }
            }
            return false;
        }
    }

    /**
     * Episode picker. Clicking the playing episode hides the bar; any other episode reloads the
     * player in place.
     */
    class SeriesAdapter extends ArrayLoopWeightGridAdapter<VodVideo> implements View.OnClickListener, View.OnFocusChangeListener {

        private ValueAnimator anim;


        /**
         * Five cells per page when indexes are long, ten otherwise. The view scrolls to the cell
         * whose idx equals currentIdx, if any.
         */
        public SeriesAdapter(boolean isQi, List<VodVideo> datas) {
            super(isQi ? 5 : 10);
            setOrientation(ORIENTATION_HORIZONTAL);
            setEnableLoop(false);
            setItems(datas);
            VodVideo current = null;
            for (VodVideo vv : datas) {
                if (vv.idx.equals(currentIdx)) {
                    current = vv;
                    break;
                }
            }
            if (current != null)
                setOffsetForItem(current);
        }

        @Override
        public void bindData(View convertView, int position) {

            TextView tv = (TextView) convertView;
            VodVideo data = getItem(position);
            String val = data.idx;
            // An 8-character idx gets the stage suffix. A longer one is read as epoch seconds and
            // shown as yyyyMMdd plus the suffix. Shorter ones show as they are, so "12" stays
            // "12".
            if (val.length() == 8) {
                val += StringConfig.sPortalWatchStage;
            } else if (val.length() > 8) {
                val = ymd.format(new Date(Long.parseLong(val) * 1000)) + StringConfig.sPortalWatchStage;
            }
            tv.setText(val);
            tv.setTag(data);

            // Cleared first, then set only on the playing episode, since cells are reused across
            // positions.
            convertView.setSelected(false);
            updateArrows(offset > 0, offset + getDisplaySize() < items.size());
            convertView.setSelected(data.idx.equals(currentIdx));
        }

        @Override
        public View createView(ViewGroup parent, int position) {
            TextView tv = createTextVew(parent.getContext());
            tv.setOnFocusChangeListener(this);
            tv.setOnClickListener(this);
            return tv;
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {

        }

        /**
         * The current play is reported as exited before the intent is built; resetPlayData then
         * reloads the activity with the chosen episode.
         */
        @Override
        public void onClick(View v) {
            VodVideo data = (VodVideo) v.getTag();
            Log.d(TAG, "current id = " + getVodActivity().id + " onClick id = " + data.id);
            if (getVodActivity().id.equals(data.id)) {
                getUIManager().hideFragment(VodShiftFragment.this);
                return;
            }
            getVodActivity().reportExit(0);
            Intent intent = EntryRouter.getVodPlayer();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("chnlid", data.chnlid);
            intent.putExtra("id", data.id);
            intent.putExtra("name", data.name);
            intent.putExtra("type", data.type);
            intent.putExtra("seriesId", data.series_id);
            intent.putExtra("seriesIdx", data.idx);
            intent.putExtra("idx_type", getVodActivity().idxType);
            intent.putExtra("isFromLiveEpg", false);
            if (BusinessConfig.sEnableCollectV2)
                intent.putExtra("play_scene", 19);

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
        public boolean onUnhandledDirection(View v, int direction) {
            if (direction == View.FOCUS_LEFT || direction == View.FOCUS_RIGHT) {
                boolean result = super.onUnhandledDirection(v, direction);
                if (!result)
                    result = fragmentHandleDirection(direction);
                if (!result) {
                    int sign = direction == View.FOCUS_LEFT ? 1 : -1;
                    anim = AnimUtils.startShakeAnimator(anim, mRoot, v, sign, true);
                }
            }
            return false;
        }
    }

    /**
     * Attaches the episode adapter once, and only when there is more than one episode and the
     * first idx is non-empty. That first idx decides the page size.
     */
    public void showSeries() {
        if (series != null && series.size() > 1) {
            String idx = series.get(0).idx;
            if (!TextUtils.isEmpty(idx)) {
                Log.d(TAG, "showSeries currentIdx =" + currentIdx);
                boolean isQi = idx.length() >= 8;
                if (seriesGrid.getAdapter() == null)
                    seriesGrid.setAdapter(new SeriesAdapter(isQi, series));
            }
        }
    }

    /**
     * Index of the last clicked menu item; onShow resets it to 0.
     */
    int lastMenuPosition = 0;

    /**
     * playerImpl 1 builds its list from the player. Otherwise each configured speed f becomes
     * label f + "X" with f's string in url, so 1.5 gives "1.5X" and "1.5".
     */
    CommonItemAdapter createPlaySpeedListAdapter() {
        if (getVodActivity().playerImpl == 1)
            return createIqiyiSpeedListAdapter();

        List<Item> items = new ArrayList<>();
        for (Float f : BusinessConfig.sVodPlaySpeeds) {
            Item item = new Item(0, f + "X");
            item.url = String.valueOf(f);
            items.add(item);
        }

        return new CommonItemAdapter(4, items, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Item data = (Item) v.getTag();
                VideoPlayerListener vpc = getVodActivity().videoPlayerControl;
                if (vpc != null)
                    vpc.setPlayRate(Float.parseFloat(data.url));
                getUIManager().hideFragment(VodShiftFragment.this);
            }
        }) {
            @Override
            public boolean isSelected(Item data) {
                VideoPlayerListener vpc = getVodActivity().videoPlayerControl;
                if (vpc == null)
                    return false;
                // Compared as strings, so a play rate of 1.5 matches url "1.5".
                return StringUtils.compare(data.url, String.valueOf(vpc.getPlayRate())) == 0;
            }
        };
    }

    /**
     * The player property holds a JSON int array of speeds. The value 150 gives label "1.5X", and
     * a click writes "150" back. Any parse error logs and returns null.
     */
    private CommonItemAdapter createIqiyiSpeedListAdapter() {
        try {
            String data = getVodActivity().videoview.getProp(3);
            JSONArray jsa = new JSONArray(data);
            List<Item> items = new ArrayList<>();
            for (int i = 0; i < jsa.length(); i++) {
                int val = jsa.optInt(i);
                items.add(new Item(val, (val / 100f) + "X"));
            }

            return new CommonItemAdapter(4, items, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Item data = (Item) v.getTag();
                    getVodActivity().videoview.setProp(2, String.valueOf(data.type));
                    getUIManager().hideFragment(VodShiftFragment.this);
                }
            }) {
                @Override
                public boolean isSelected(Item data) {
                    String speed = getVodActivity().videoview.getProp(2);
                    return String.valueOf(data.type).equals(speed);
                }
            };
        } catch (Exception e) {
            Log.w(TAG, e);
            return null;
        }
    }

    /**
     * The first entry is the original with a null url. "org" is skipped, and every other rate gets
     * a display name.
     */
    CommonItemAdapter createRateListAdapter() {
        List<Item> items = new ArrayList<>();
        items.add(new Item(0, StringConfig.sVodDetailOriginal));
        for (String rate : getVodActivity().rateList) {
            if ("org".equals(rate))
                continue;
            Item item = new Item(0, toRateName(rate));
            item.url = rate;
            items.add(item);
        }

        return new CommonItemAdapter(4, items, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Item data = (Item) v.getTag();
                // setRate runs only when the choice differs; the bar hides either way.
                if (StringUtils.compare(data.url, getVodActivity().rate) != 0) {
                    getVodActivity().setRate(data.url);
                }
                getUIManager().hideFragment(VodShiftFragment.this);
            }
        }) {
            @Override
            public boolean isSelected(Item data) {
                return StringUtils.compare(data.url, getVodActivity().rate) == 0;
            }
        };
    }

    /**
     * Maps the four known rate codes to display strings and returns any other code unchanged.
     */
    private String toRateName(String rate) {
        String result = rate;
        if ("shd".equals(rate))
            return StringConfig.sVodDetailSHD;
        if ("hd".equals(rate))
            return StringConfig.sVodDetailHD;
        if ("sd".equals(rate))
            return StringConfig.sVodDetailSD;
        if ("ld".equals(rate))
            return StringConfig.sVodDetailLD;
        return result;
    }

    /**
     * The item type is the scale index; full screen (0) is offered only on the DVB player.
     */
    CommonItemAdapter createScalesAdapter() {
        List<Item> items = new ArrayList<>();
        if (HomedDataManager.isDvbPlayer())
            items.add(new Item(0, StringConfig.sVodPfFullScreen));
        items.add(new Item(1, StringConfig.sVodPfAuto));
        items.add(new Item(2, "4：3"));
        items.add(new Item(3, "16：9"));

        return new CommonItemAdapter(3, items, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Item data = (Item) v.getTag();
                // The index is saved and applied, and the player replays when
                // sLivePfSettingIsRePlay is set.
                getSettingManager().setVideoScaleIndex(data.type);
                getVodActivity().videoPlayerControl.setProgramFlag(data.type);
                if (BusinessConfig.sLivePfSettingIsRePlay)
                    getVodActivity().changeScaleRePlay();
            }
        }) {
            @Override
            public boolean isSelected(Item data) {
                return data.type == getSettingManager().getVideoScaleIndex();
            }
        };
    }

    /**
     * Types map to channel volumes: 0 gives setVolume(1, 1), 1 gives (1, 0), 2 gives (0, 1).
     */
    CommonItemAdapter createSoundTrackAdapter() {
        List<Item> items = new ArrayList<>();
        items.add(new Item(0, StringConfig.sVodPfStereo));
        items.add(new Item(1, StringConfig.sVodPfLeft));
        items.add(new Item(2, StringConfig.sVodPfRight));

        return new CommonItemAdapter(3, items, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Item data = (Item) v.getTag();
                getSettingManager().setSoundTrackIndex(data.type);
                if (getVodActivity().videoPlayerControl != null)
                    getVodActivity().videoPlayerControl.setVolume(data.type == 2 ? 0 : 1, data.type == 1 ? 0 : 1);
            }
        }) {
            @Override
            public boolean isSelected(Item data) {
                return data.type == getSettingManager().getSoundTrackIndex();
            }
        };
    }

    CommonItemAdapter createSoundModeAdapter() {
        List<Item> items = new ArrayList<>();
        items.add(new Item(0, "PCM"));
        if (BusinessConfig.sEnableDuBiSoundMode)
            items.add(new Item(1, "杜比透传"));

        return new CommonItemAdapter(2, items, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Item data = (Item) v.getTag();
                // After a successful mode change, the saved track's volumes are applied again
                // using the same mapping.
                if (StbApp.sApp.mPlayerApp.setAudioMode(data.type)) {
                    int index = getSettingManager().getSoundTrackIndex();
                    getVodActivity().videoPlayerControl.setVolume(index == 2 ? 0 : 1, index == 1 ? 0 : 1);
                }
            }
        }) {
            @Override
            public boolean isSelected(Item data) {
                return data.type == StbApp.sApp.mPlayerApp.getAudioMode();
            }
        };
    }

    /**
     * Asks the activity to set the favourite. On success with ret 0, it writes 1 or 0 into
     * is_binge_viewing or is_favorite on the video or event, chosen by the series-favourite state
     * read before the call.
     */
    private void setFavorite(String id, final boolean isFav) {
        final boolean seriesFav = getVodActivity().isSeriesFav();
        getVodActivity().setFavorite(isFav, new ServiceHelper.ResponseHandlerT<BaseResponse>() {
            @Override
            public void onResponse(boolean isSucc, BaseResponse data) {
                if (isSucc && data.ret == 0) {
                    int state = isFav ? 1 : 0;
                    if ("2".equals(mActivity.type)) {
                        if (seriesFav)
                            video.is_binge_viewing = state;
                        else
                            video.is_favorite = state;
                    } else if ("4".equals(mActivity.type)) {
                        if (seriesFav)
                            event.is_binge_viewing = state;
                        else event.is_favorite = state;
                    }
                }
            }
        });
    }
}
