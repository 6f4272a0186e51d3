/*
 * Runs the playback info overlay for an on-demand stream: it shows a seek bar with time labels,
 * optional thumbnail previews while seeking, mark segments and a mark caption, an ad image, and a
 * horizontal menu grid whose entries open episode, sound-track, aspect-ratio and sound-mode lists.
 * onCreateView binds the views and registers the fragment with the activity's player control.
 * onActivityCreated creates the thumbnail worker that onRefresh and onHide use. onShow reads the
 * activity's data source, then starts a refresh loop that repeats every 500 ms through mHandler
 * and handleFragmentMessage until onHide removes it. Left and right keys step the player backward
 * or forward, and a second handler hides the preview 2 s after the last key.
 */
package com.melsadex.join.homed.stb.component;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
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

import cn.melsadex.android.net.imgcache.SharedImageFetcher;
import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.res.ResUtils;
import cn.melsadex.android.widget.SelectorFrameLayout;

import com.melsadex.join.homed.lib.data.MarkInfo;
import com.melsadex.join.homed.lib.data.ad.widget.ImgAdView2;
import com.melsadex.join.homed.stb.AppICHelper;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.StringConfig;
import com.melsadex.join.homed.stb.component.ds.Button;
import com.melsadex.join.homed.stb.component.ds.ImageText;
import com.melsadex.join.homed.stb.component.ds.InputResponse;
import com.melsadex.join.homed.stb.component.ds.LocalAction;
import com.melsadex.join.homed.stb.component.ds.LocalFunction;
import com.melsadex.join.homed.stb.component.ds.TreeItem;
import com.melsadex.join.homed.stb.component.ds.VideoItem;
import com.melsadex.join.homed.stb.drawable.SuperProgressDrawable;
import com.melsadex.join.homed.stb.util.AnimUtils;
import com.melsadex.join.homed.stb.util.SeekImageWorker;
import com.melsadex.join.homed.stb.view.LiveSeekBar;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.topway.homed.live.ui.wx.ChildLockMenu;
import com.melsadex.join.topway.homed.live.ui.wx.DownTriangleDrawable;
import com.melsadex.join.topway.homed.live.ui.wx.Item;
import com.melsadex.join.topway.homed.vod.BaseFragment;
import com.melsadex.join.topway.homed.vod.ICHelper;
import com.melsadex.join.topway.homed.vod.VideoPlayerActivity;
import com.melsadex.join.topway.homed.vod.video.CommUtil;
import com.melsadex.join.topway.homed.vod.video.VideoPlayerControlListener;
import com.melsadex.join.topway.homed.widget.ArrayLoopWeightGridAdapter;
import cn.melsadex.android.widget.WeightGridLayout;
import com.melsadex.join.ui.ext.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * 点播时移信息
 */
public class VodInfoFragment extends BaseFragment implements VideoPlayerControlListener, ChildLockMenu.MenuStateListener {
    /**
     * Builds the yyyyMMdd folder part of thumbnail URLs for type 2 items; it keeps the default
     * time zone, unlike SDF.
     */
    public static SimpleDateFormat FDT = new SimpleDateFormat("yyyyMMdd", Locale.CHINA);
    /**
     * Progress is set in thousandths of the duration by onRefresh, and the bar is never set below
     * 1.
     */
    public LiveSeekBar watch_progress;
    public SuperProgressDrawable superProgressDrawable;
    VodDataSource vodDataSource;
    SelectorFrameLayout mRoot;

    /**
     * Times in ms of the last accepted left and right seek step; being static, they are shared by
     * every instance of this fragment.
     */
    public static long old_left_down_time;
    public static long old_right_down_time;
    /**
     * Formats a position in ms as a clock time; onCreateView sets it to GMT so a position of
     * 3,725,000 ms reads 01:02:05 with no local offset added.
     */
    public SimpleDateFormat SDF = new SimpleDateFormat("HH:mm:ss", Locale.CHINA);
    private final static int MSG_REFRESH_SELF = 100;
    /**
     * end holds the duration in ms; start is set to 0 in onCreateView, so progress is simply the
     * position divided by the duration.
     */
    private long end;
    private long start;
    private VideoPlayerActivity mActivity;
    /**
     * True from the first seek key down until key up, so the switch to the preview runs only once
     * per drag.
     */
    private boolean isDragSeek;

    private TextView end_time;
    private TextView now_time;
    private ImageView state;
    private ImageView pf_bg;
    private LinearLayout play_time_image_layout;
    private ImageView play_time_image;
    private TextView play_time_text;
    /**
     * Base URL for seek thumbnails, reset in onShow and read from the VOD data source; null or
     * empty means no preview, and now_time stays the focused seek label.
     */
    private String IframeUrl;
    private TextView play_mark_info;
    /**
     * Created in onActivityCreated and loads each thumbnail URL into play_time_image.
     */
    private SeekImageWorker mSeekWorker;

    private WeightGridLayout grid;
    private ImageView leftArrow;
    private ImageView rightArrow;
    private View tooltipWrap;
    private View tooltipArrow;
    private TextView tooltipTxt;

    private TextView current_event;
    private TextView right_info;//右侧信息

    /**
     * Shared by now_time and the preview layout, so seek keys keep working after focus moves from
     * one to the other.
     */
    private View.OnKeyListener onkeyListener = new View.OnKeyListener() {

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Returning false when the media can't seek lets the keys pass on to other handlers.
            if (!mActivity.isMediaSeekAble) return false;

            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                    case KeyEvent.KEYCODE_MEDIA_REWIND: {
                        // On the first key down of a drag, when thumbnails exist, the preview
                        // layout replaces now_time and takes focus; without thumbnails only
                        // isDragSeek is set.
                        if (!isDragSeek && now_time.getVisibility() == View.VISIBLE) {
                            if (!TextUtils.isEmpty(IframeUrl)) {
                                play_time_image_layout.setVisibility(View.VISIBLE);
                                now_time.setVisibility(View.INVISIBLE);
                                play_time_image_layout.requestFocus();
                            }
                            isDragSeek = true;
                        }
                        // Restarts the 2 s timer that hides the preview, so holding the key keeps
                        // it shown.
                        resetMessage();
                        long curr_time = System.currentTimeMillis();
                        Log.d(TAG, "" + (curr_time - old_left_down_time));
                        // Throttles held keys to one step per 100 ms: a down at 1000 ms steps, one
                        // at 1050 ms is ignored (50 < 100), and one at 1100 ms steps again.
                        if (curr_time - old_left_down_time >= 100) {
                            Log.i(TAG, "====");
                            getVodActivity().videoPlayerControl.backward();
                            old_left_down_time = curr_time;
                        }
                        return true;
                    }
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                    case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD: {
                        if (!isDragSeek && now_time.getVisibility() == View.VISIBLE) {
                            if (!TextUtils.isEmpty(IframeUrl)) {
                                play_time_image_layout.setVisibility(View.VISIBLE);
                                now_time.setVisibility(View.INVISIBLE);
                                play_time_image_layout.requestFocus();
                            }
                            isDragSeek = true;
                        }
                        resetMessage();
                        long curr_right_time = System.currentTimeMillis();
                        if (curr_right_time - old_right_down_time >= 100) {
                            getVodActivity().videoPlayerControl.fastward();
                            old_right_down_time = curr_right_time;
                        }
                        return true;
                    }
                    default:
                        return false;
                }
            } else {
                // Any action other than key down is handled as a release; the null check guards
                // the player control.
                boolean isSeeking = getVodActivity().videoPlayerControl != null && getVodActivity().videoPlayerControl.isSeeking();
                switch (keyCode) {
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                    case KeyEvent.KEYCODE_MEDIA_REWIND: {
                        // Removing the pending refresh before posting a new one keeps only one
                        // refresh message queued, and it runs 500 ms after release.
                        mHandler.removeMessages(MSG_REFRESH_SELF);
                        Log.d(TAG, "onKeyUp Left isSeeking = " + isSeeking);
                        if (isSeeking) {
                            // When collection V2 is enabled, the current action is recorded with
                            // these fixed values before the player is told about the release.
                            if (BusinessConfig.sEnableCollectV2) {
                                AppICHelper.me.currentAction = new AppICHelper.Action(4, 16, 2);
                            }
                            // backwardUp is sent only if the player reports that a seek is in
                            // progress.
                            getVodActivity().videoPlayerControl.backwardUp();
                        }
                        mHandler.sendEmptyMessageDelayed(MSG_REFRESH_SELF, 500);
                        // Cleared so the next key down sets up the preview again.
                        isDragSeek = false;
                        return true;

                    }
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                    case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD: {
                        mHandler.removeMessages(MSG_REFRESH_SELF);
                        Log.d(TAG, "onKeyUp Right isSeeking = " + isSeeking);
                        if (isSeeking) {
                            if (BusinessConfig.sEnableCollectV2) {
                                AppICHelper.me.currentAction = new AppICHelper.Action(3, 15, 2);
                            }
                            getVodActivity().videoPlayerControl.fastwardUp();
                        }
                        mHandler.sendEmptyMessageDelayed(MSG_REFRESH_SELF, 500);
                        isDragSeek = false;
                        return true;

                    }
                }
            }

            // A release of any other key is not consumed.
            return false;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup root) {
        // Inflated without attaching to root; the caller adds the returned view.
        ViewGroup frag = (ViewGroup) inflater.inflate(R.layout.vod_frag_shift_info, root, false);

        this.mRoot = frag.findViewById(R.id.selector_view);
        current_event = frag.findViewById(R.id.current_event_name);
        right_info = frag.findViewById(R.id.right_info);
        end_time = (TextView) frag.findViewById(R.id.end_time);
        now_time = (TextView) frag.findViewById(R.id.play_time);
        watch_progress = (LiveSeekBar) frag.findViewById(R.id.pf_progress);
        state = (ImageView) frag.findViewById(R.id.play_state);
        play_time_image_layout = (LinearLayout) frag.findViewById(R.id.play_time_image_layout);
        play_time_image = (ImageView) frag.findViewById(R.id.play_time_image);
        pf_bg = (ImageView) frag.findViewById(R.id.pf_bg);
        play_time_text = (TextView) frag.findViewById(R.id.play_time_text);
        play_mark_info = (TextView) frag.findViewById(R.id.play_mark_info);
        // Opaque black at the bottom fading to transparent at the top, placed behind the mark
        // caption.
        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[]{0xff000000, 0});
        play_mark_info.setBackground(gd);

        this.grid = frag.findViewById(R.id.grid);
        this.leftArrow = frag.findViewById(R.id.arrow_left);
        this.rightArrow = frag.findViewById(R.id.arrow_right);
        this.tooltipWrap = frag.findViewById(R.id.tooltip_wrap);
        this.tooltipArrow = frag.findViewById(R.id.tooltip_arrow);
        this.tooltipTxt = frag.findViewById(R.id.tooltip_txt);

        grid.setFocusOnSelectedChildFirst(true);
        grid.setPopulateOptimization(true);
        grid.setDrawDividerOnParentEdge(false);
        grid.setDivider(getResources().getDrawable(R.drawable.divider_line_drawable), null);

        ThemeManager.Theme theme = ThemeManager.mainTheme;
        // The grid selector uses the theme focus color and is drawn under the child views.
        this.mRoot.getViewGroupSelector().setSelector(new ColorDrawable(theme.primaryFocusColor));
        this.mRoot.getViewGroupSelector().setDrawSelectorOnTop(false);

        Drawable drawable1 = mRoot.getResources().getDrawable(R.drawable.seek_bg_normal);
        Drawable drawable2 = mRoot.getResources().getDrawable(R.drawable.seek_bg_normal);
        // A two-state background pairs a copy marked with a down triangle in the focus color with
        // a plain copy; text color follows the same focus state.
        now_time.setBackgroundDrawable(ResUtils.getDrawableList(new DownTriangleDrawable(drawable1, theme.primaryFocusColor), drawable2));
        now_time.setTextColor(ResUtils.getColorList(theme.primaryTextFocusColor, theme.secondaryTextFocusColor));

        // Fresh drawables are fetched so the preview layout gets its own instances, not the ones
        // given to now_time.
        drawable1 = mRoot.getResources().getDrawable(R.drawable.seek_bg_normal);
        drawable2 = mRoot.getResources().getDrawable(R.drawable.seek_bg_normal);
        play_time_image_layout.setBackgroundDrawable(ResUtils.getDrawableList(new DownTriangleDrawable(drawable1, theme.primaryFocusColor), drawable2));
        play_time_text.setTextColor(ResUtils.getColorList(theme.primaryTextFocusColor, theme.secondaryTextFocusColor));
        current_event.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.textDp26);
        right_info.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.textDp24);

        frag.findViewById(R.id.input_frame).setVisibility(View.GONE);

        now_time.setOnKeyListener(onkeyListener);
        play_time_image_layout.setOnKeyListener(onkeyListener);
        // If the preview loses focus while shown, the hide timer is cancelled and now_time comes
        // back at once instead of after 2 s.
        play_time_image_layout.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (play_time_image_layout.getVisibility() == View.VISIBLE && !hasFocus) {
                    handler.removeMessages(0);
                    play_time_image_layout.setVisibility(View.INVISIBLE);
                    now_time.setVisibility(View.VISIBLE);
                }
            }
        });
        // mActivity must be set here, because onShow and the key listener dereference it.
        mActivity = getVodActivity();
        // Registers this fragment so the player reports state changes to notifyPlayerStateChanged.
        getVodActivity().videoPlayerControl.setVideoPlayerControlListener(this);
        start = 0;
        // GMT lets SDF show durations and positions as plain clock values.
        SDF.setTimeZone(TimeZone.getTimeZone("GMT"));

        return frag;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The worker needs play_time_image, which exists only after onCreateView, and onRefresh
        // and onHide call it.
        mSeekWorker = new SeekImageWorker(play_time_image);
    }

    @Override
    public void onShow() {
        // Cleared on every show; it is set again below only when the activity holds a
        // VodDataSource.
        IframeUrl = null;
        // vodDataSource is only reassigned here and never cleared, so a data source of another
        // type leaves the earlier value in place.
        if (mActivity.unifiedDS instanceof VodDataSource) {
            vodDataSource = (VodDataSource) mActivity.unifiedDS;
        }

        if (mActivity.unifiedDS != null) {
            current_event.setText(mActivity.unifiedDS.mActiveMediaItem.name);
        }

        Map<String, ThemeManager.GradientItem> progressItemMap =ThemeManager.mainTheme.detailsProgressDrawable;
        if(progressItemMap !=null) {
            watch_progress.setProgressDrawable(ThemeManager.toProgressDrawable(progressItemMap));
        }

        // Wraps the bar's drawable in a SuperProgressDrawable unless it already is one; the cast
        // requires that drawable to be a LayerDrawable.
        if (!(watch_progress.getProgressDrawable() instanceof SuperProgressDrawable)) {
            watch_progress.setProgressDrawable(superProgressDrawable = new SuperProgressDrawable((LayerDrawable) watch_progress.getProgressDrawable()));
        } else superProgressDrawable = (SuperProgressDrawable) watch_progress.getProgressDrawable();
        if (superProgressDrawable != null) {
            // Stars and progress segments are cleared before being added again, so marks of
            // earlier media don't stay on the bar.
            superProgressDrawable.setStarSequence(null);
            superProgressDrawable.clearProgressItemMap();
            if (getVodActivity().activeStarTimeSequence != null)
                superProgressDrawable.setStarSequence(getVodActivity().activeStarTimeSequence.star_time);
            superProgressDrawable.setStarSequenceColor(Color.parseColor("#6DF411"));

            // Collects each type 11 mark as a [start, end] pair; an end before the start is
            // replaced by start + 1, so start 120 with end 0 becomes [120, 121].
            if (mActivity.markInfo != null && mActivity.markInfo.mark_list != null) {
                Log.d(TAG, "MarkInfo total size = " + mActivity.markInfo.mark_list.size());
                List<List<Integer>> progressItemList = new ArrayList<>();
                for (MarkInfo.Mark mark : mActivity.markInfo.mark_list) {
                    if (mark.type == 11) {
                        List<Integer> progressItem = new ArrayList<>();
                        progressItem.add((int) mark.start_time);
                        if (mark.end_time < mark.start_time)
                            progressItem.add((int) (mark.start_time + 1));
                        else
                            progressItem.add((int) mark.end_time);
                        progressItemList.add(progressItem);
                    }
                }
                // Segments are added only when at least one type 11 mark was found.
                if (progressItemList.size() > 0) {
                    Log.d(TAG, "MarkInfo type 11 mark size =" + progressItemList.size());
                    superProgressDrawable.addProgressItem("11", progressItemList, -1, true);
                }
            }
        }

        // The menu gets an empty list when there is no VOD data or page info, so MenuAdapter never
        // receives null from here.
        List<TreeItem> items = new ArrayList<>();
        if (vodDataSource != null) {
            IframeUrl = vodDataSource.vodPage.item.iframe_url;
            if (vodDataSource.vodPage.info != null) {
                items = vodDataSource.vodPage.info.menu.children;
            }
        }

        // One adapter is created and then refilled on later shows.
        if (menuAdapter == null) {
            menuAdapter = new MenuAdapter(items);
        } else menuAdapter.setItems(items);

        // If a submenu such as the episode list is still in the grid, the top menu is restored
        // without taking focus.
        if (grid.getAdapter() != menuAdapter)
            showMenu(false);

        // Both time labels start at the left edge until the first refresh moves them.
        play_time_image_layout.setTranslationX(0);
        now_time.setTranslationX(0);
        // The fragment value picks the first focus: "menu" focuses the grid, "series" opens the
        // episode list, and any other string focuses nothing; with no value, now_time gets focus.
        if (getValue() != null) {
            String tag = (String) getValue();
            if ("menu".equals(tag)) {
                grid.requestFocus();
            } else if ("series".equals(tag)) {
                showSeries();
            }
        } else {
            now_time.requestFocus();
        }

        // Starts the refresh loop; handleFragmentMessage posts it again each time and onHide stops
        // it.
        mHandler.sendEmptyMessageDelayed(MSG_REFRESH_SELF, 500);

        // ad
        ImgAdView2 iv_ad = (ImgAdView2) getView().findViewById(R.id.ad);
        ThemeManager.Theme theme = ThemeManager.mainTheme;
        // The theme image is loaded first, and the ad set below may then replace it.
        if (theme.livePfAdImage != null) {
            theme.loadImage(iv_ad, theme.livePfAdImage, SharedImageFetcher.getSharedFetcher(getActivity()));
        }

        // The ad id depends on whether the activity plays on-demand content or replays a channel.
        String adId = getVodActivity().isVod() ? BusinessConfig.sHomedAdIdVodPf : BusinessConfig.sHomedAdIdBtvPf;
        // With ad type 1 the ad URI is requested only when the user is logged in and an id exists;
        // for non-VOD content the channel id is passed as a string, for VOD null is passed. Other
        // types hand the view to the operator app.
        if (BusinessConfig.sImageAdType == 1) {
            iv_ad.adShowedListener = ICHelper.getInstance().getAdShowedListener();
            if (StbApp.isLogin() && !TextUtils.isEmpty(adId)) {
                iv_ad.setAdUri(HomedDataManager.getAdUri2(adId, !getVodActivity().isVod() ? "" + mActivity.eventInfo.chnl_id : null).toString());
            }
        } else {
            StbApp.sApp.mOpApp.applyCustomAd(iv_ad, adId, null);
        }

        // Selecting the title lets a TextView set up for marquee start scrolling.
        current_event.setSelected(true);
    }

    @Override
    public void onRefresh() {
        // Duration in ms; the progress drawable gets it in seconds, e.g. 600,000 ms gives 600.
        end = (int) getVodActivity().videoPlayerControl.getDuration();
        if (superProgressDrawable != null)
            superProgressDrawable.setDuration(end / 1000);
        long curr = getVodActivity().videoPlayerControl.getCurrentPosition();
        Log.d(TAG, "vodshift current position:" + curr);
        // With start at 0, a position of 30,000 ms in a duration of 120,000 ms gives 250; with
        // both at 0 the float division yields NaN, which casts to 0, and the minimum of 1 applies.
        int progress = (int) ((curr - start) / (float) (end - start) * 1000);
        progress = Math.max(1, progress);
        watch_progress.setProgress(progress);
        end_time.setText(SDF.format(new Date(end)));
        now_time.setText(SDF.format(new Date(curr)));

        end_time.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ThemeManager.mainTheme.textDp22);
        now_time.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ThemeManager.mainTheme.textDp22);
        // Moves the time label along a 671 dp track: progress 250 gives (int) 167.75 = 167 dp,
        // then converted to pixels.
        int margin = StbApp.dp2px((int) ((progress / (float) 1000) * 671));
        if (IframeUrl == null || "".equals(IframeUrl)) {
            now_time.setVisibility(View.VISIBLE);
        } else {
            play_time_text.setText(SDF.format(new Date(curr)));
            // For type 2 items the thumbnail name is the event start plus the position, in
            // seconds, placed in a folder named by its date; other items use the position alone,
            // as base + time + ".jpg".
            long positionTime = CommUtil.getPosterTime(curr);
            String iFrame = "";
            // vodDataSource is non-null here, because IframeUrl is only ever set from it in
            // onShow.
            if (vodDataSource.vodPage.item.type == 2) {
                long eventBeginTime = vodDataSource.vodPage.item.start_time;
                Log.d(TAG, "refreshProgress eventInfo = " + eventBeginTime);
                long imgTime = eventBeginTime + positionTime;
                iFrame = IframeUrl + FDT.format(new Date(imgTime * 1000)) + "/" + imgTime + ".jpg";
            } else {
                iFrame = IframeUrl + positionTime + ".jpg";
            }
            Log.e(TAG, "shift seek url:" + iFrame);
            mSeekWorker.load(iFrame);
            play_time_image_layout.setTranslationX(margin);
        }
        // now_time moves with the preview, so whichever one is shown sits over the current
        // position.
        now_time.setTranslationX(margin);

        // mark info
        play_mark_info.setVisibility(View.GONE);
        if (mActivity.markInfo != null) {
            // Searches type 11 marks at the current second with a window of the tolerance rate
            // times the duration in seconds; a rate of 0.01 with 600,000 ms gives 6.
            MarkInfo.Mark mark = mActivity.markInfo.findFirstBy(11, curr / 1000,
                    (long) (BusinessConfig.sVodMarkToleranceRate * end / 1000f));
            if (mark != null) {
                String markDesc = mark.getMarkDesc();
                Log.d(TAG, "show mark start_time=" + mark.start_time + ", desc=" + markDesc);
                play_mark_info.setVisibility(View.VISIBLE);
                play_mark_info.setMaxLines(2);
                play_mark_info.setText(markDesc);
            }
        }

        // The right text is looked up by the activity's VOD type, and setText is skipped when the
        // text already matches, so the 500 ms loop doesn't keep resetting it.
        if (StringConfig.sVodPfRightInfoMap != null) {
            String msg = StringConfig.sVodPfRightInfoMap.get(String.valueOf(getVodActivity().vodType));
            if (!TextUtils.equals(msg, right_info.getText().toString()))
                right_info.setText(msg);
        } else if (!TextUtils.isEmpty(right_info.getText())) {
            right_info.setText(null);
        }
    }

    @Override
    public void notifyPlayerStateChanged(int phase) {
        Log.i(TAG, "notifyPlayerStateChanged start state = " + phase);
        // Phases 3 and 4 (logged as backward and fast-forward) refresh at once; phase 8 restarts
        // the 500 ms loop; other phases are only logged.
        switch (phase) {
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
        }
        Log.i(TAG, "notifyPlayerStateChanged end");
    }

    @Override
    public void onDataChange(int what, Object obj) {

    }

    /**
     * Message 0 on the local handler hides the preview; removing it first leaves only one pending
     * hide.
     */
    private void resetMessage() {
        handler.removeMessages(0);
        handler.sendEmptyMessageDelayed(0, 2000);
    }

    /**
     * Runs on the main looper apart from the fragment's mHandler; it brings back now_time and
     * moves focus to it only if the preview held focus, so focus elsewhere is left alone.
     */
    Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            boolean hasNowTimeFocus = false;
            if (play_time_image_layout.hasFocus())
                hasNowTimeFocus = true;
            play_time_image_layout.setVisibility(View.INVISIBLE);
            now_time.setVisibility(View.VISIBLE);
            if (hasNowTimeFocus)
                now_time.requestFocus();
        }

    };

    @Override
    public void handleFragmentMessage(Message message) {
        switch (message.what) {
            // Each refresh posts the next one, giving a 500 ms cycle until the message is removed.
            case MSG_REFRESH_SELF:

                onRefresh();
                mHandler.sendEmptyMessageDelayed(MSG_REFRESH_SELF, 500);
                break;
            default:
                super.handleFragmentMessage(message);
                break;
        }
    }

    protected List<Item> getMenuItems() {
        return null;
    }

    protected void onMenuItemClick(Item item) {

    }

    /**
     * Puts the top menu back in the grid and hides the tooltip; focus is taken only when asked.
     */
    protected void showMenu(boolean focus) {
        tooltipWrap.setVisibility(View.INVISIBLE);
        grid.setAdapter(menuAdapter);
        if (focus)
            grid.requestFocus();
    }

    /**
     * Replaces the grid contents with a submenu and focuses it, so the user can pick at once.
     */
    public void showAdapterItems(WeightGridLayout.WeightGridAdapter adapter) {
        grid.setAdapter(adapter);
        grid.requestFocus();
        tooltipWrap.setVisibility(View.INVISIBLE);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Left and right are consumed here so they don't reach the base handling; seeking is
        // driven by onkeyListener.
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT: {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onHide() {
        // Stops thumbnail loading and the refresh loop while the overlay is hidden.
        mSeekWorker.stop();
        mHandler.removeMessages(MSG_REFRESH_SELF);
    }

    @Override
    public void updateArrows(boolean left, boolean right) {
        // Skipped while the fragment is not visible, since adapters call this from every bind.
        if (!isVisible())
            return;
        leftArrow.setVisibility(left ? View.VISIBLE : View.INVISIBLE);
        rightArrow.setVisibility(right ? View.VISIBLE : View.INVISIBLE);
    }

    private MenuAdapter menuAdapter;

    /**
     * Top-level menu of TreeItems: a click runs the item's action, or opens its children or a
     * built-in list.
     */
    class MenuAdapter extends ArrayLoopWeightGridAdapter<TreeItem> implements View.OnClickListener, View.OnFocusChangeListener {

        /**
         * The last focused item, shown as selected whenever views are rebound so the highlight
         * survives scrolling.
         */
        TreeItem selectedItem;

        public MenuAdapter(List<TreeItem> children) {
            // The display size is worked out from the list before it is handed over, since the
            // super constructor needs it.
            super(calcDisplaySize(children));
            setOrientation(ORIENTATION_HORIZONTAL);
            setEnableLoop(false);
            setItems(children);
        }

        @Override
        public void bindData(View view, int position) {
            TextView textView = (TextView)view;
            TreeItem item = getItem(position);
            textView.setSelected(item == selectedItem);
            textView.setTag(item);
            textView.setText(item.name);
            // Left arrow when the window is scrolled, right arrow when items remain after it: 8
            // items with 5 shown at offset 0 hide the left and show the right.
            updateArrows(offset > 0, offset + getDisplaySize() < items.size());
        }

        @Override
        public View createView(ViewGroup parent, int position) {
            TextView textView = createTextVew(parent.getContext());
            textView.setOnClickListener(this);
            textView.setOnFocusChangeListener(this);
            return textView;
        }

        @Override
        public void onClick(final View v) {
            final TreeItem item = (TreeItem) v.getTag();
            Log.d(VodInfoFragment.this.TAG, "MenuAdapter onClick click_action = " + item.click_action + ";name : " + item.name);
            // The action runs through ActionHelper; if the response carries an updated button, the
            // item's action and label are replaced by the button's focused and selected text.
            if (item.click_action != null) {
                ActionHelper.run(v.getContext(), item.click_action,
                        getVodActivity().loadingHelper.serviceHelper, Button.class, new ResponseCallback<InputResponse<Button>>() {
                    @Override
                    public void onResponse(boolean success,InputResponse<Button> resp) {
                        if(resp!=null) {
                            Log.i(VodInfoFragment.this.TAG, "onClick onResponse update_item : " + resp.update_item);
                            if (resp.update_item != null) {
                                Button btn = resp.update_item;
                                Log.i(VodInfoFragment.this.TAG, "onClick onResponse btn : " + btn);
                                item.click_action = btn.click_action;
                                if (v instanceof TextView) {
                                    TextView textView = (TextView) v;
                                    ImageText btnTxt = btn.getByState(true, true);
                                    textView.setText(btnTxt.text);
                                    item.name = btnTxt.text;
                                }
                            }
                        }
                    }
                });
                // For a local function named player.next the title is reread from the activity's
                // active media item right after the action is started.
                if(item.click_action instanceof LocalAction) {
                    LocalAction localAction = item.click_action;
                    LocalFunction common_func = localAction.getFunction();
                    Log.d(VodInfoFragment.this.TAG, "onClick common_func : " + common_func);
                    if(common_func!=null && TextUtils.equals("player.next", common_func.func_name)){
                        if (mActivity.unifiedDS != null) {
                            current_event.setText(mActivity.unifiedDS.mActiveMediaItem.name);
                        }
                    }
                }
            }else if (item.has_children) {
                if (item.children != null) {
                    showAdapterItems(new MenuAdapter(item.children));
                } else if (item.children_source != null && item.children_source.local_source > 0) {
                    switch (item.children_source.local_source) {
                        case 1:
                            showSeries();
                            break;
                        case 2:
                            showAdapterItems(createSoundTrackAdapter());
                            break;
                        case 3:
                            showAdapterItems(createScalesAdapter());
                            break;
                        case 4:
                            showAdapterItems(createSoundModeAdapter());
                            break;
                    }
                }
            }
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                selectedItem = (TreeItem) v.getTag();
            }
        }

        private ValueAnimator anim;

        /**
         * At a left or right edge the base class tries to scroll; if it can't, the root shakes in
         * the direction opposite the key. Returning false leaves the focus search to continue.
         */
        @Override
        public boolean onUnhandledDirection(View current, int direction) {
            if (direction == View.FOCUS_LEFT || direction == View.FOCUS_RIGHT) {
                boolean res = super.onUnhandledDirection(current, direction);
                if (!res) {
                    anim = AnimUtils.startShakeAnimator(anim, mRoot, current, direction == View.FOCUS_LEFT ? 1 : -1, true);
                }
            }
            return false;
        }
    }

    /**
     * Builds the focusable, centered label used by the menu and episode lists, white or themed
     * when focused and grey otherwise.
     */
    public TextView createTextVew(Context context) {

        TextView textView = new TextView(context);
        textView.setFocusable(true);
        textView.setTextColor(ResUtils.getColorList(ThemeManager.mainTheme.primaryTextFocusColor, 0xff999999));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,ThemeManager.mainTheme.textDp24);
        textView.setGravity(Gravity.CENTER);
        return textView;
    }

    /**
     * Episode list built from the play list: a click switches episode by series offset and updates
     * the title at once.
     */
    class SeriesAdapter extends ArrayLoopWeightGridAdapter<VideoItem> implements View.OnClickListener {

        public SeriesAdapter(List<VideoItem> children) {
            super(calcDisplaySize(children));
            setOrientation(ORIENTATION_HORIZONTAL);
            setEnableLoop(false);
            setItems(children);
        }

        @Override
        public void bindData(View view, int position) {
            TextView textView = (TextView)view;
            VideoItem item = getItem(position);
            // Marks the episode whose id matches the item now playing.
            textView.setSelected(item.id.equals(vodDataSource.vodPage.item.id));
            textView.setTag(item);
            textView.setText(item.series_idx);
            updateArrows(offset > 0, offset + getDisplaySize() < items.size());
        }


        @Override
        public View createView(ViewGroup parent, int position) {
            TextView textView = createTextVew(parent.getContext());
            textView.setOnClickListener(this);
            return textView;
        }

        @Override
        public void onClick(View v) {
            VideoItem item = (VideoItem)v.getTag();
            vodDataSource.switchSeries(item.series_offset);
            Log.d(VodInfoFragment.this.TAG, "SeriesAdapter onClick series_offset = " + item.series_offset + ";name : " + item.name);
            current_event.setText(item.name);
        }

        private ValueAnimator anim;

        @Override
        public boolean onUnhandledDirection(View current, int direction) {
            if (direction == View.FOCUS_LEFT || direction == View.FOCUS_RIGHT) {
                boolean res = super.onUnhandledDirection(current, direction);
                if (!res) {
                    anim = AnimUtils.startShakeAnimator(anim, mRoot, current, direction == View.FOCUS_LEFT ? 1 : -1, true);
                }
            }
            return false;
        }
    }

    public void showSeries() {
        // Does nothing when there is no play list; the array is wrapped in a list for the adapter.
        if (vodDataSource.playList != null) {
            showAdapterItems(new SeriesAdapter(Arrays.asList(vodDataSource.playList)));
        }
    }

    public void updateTooltips(final View v, final String text) {
        // Posted so it runs after layout, when v's screen position is known.
        v.post(new Runnable() {
            @Override
            public void run() {
                tooltipTxt.setText(text);
                tooltipTxt.setSelected(true);
                int[] pos = new int[2];
                v.getLocationOnScreen(pos);
                // measure(0,0) measures the tooltip with unspecified size, so its width fits its
                // text.
                tooltipWrap.measure(0,0);
                int measuredWidth = tooltipWrap.getMeasuredWidth();
                int seekLeft = grid.getLeft();
                int seekRight = grid.getRight() - measuredWidth;

                int centerX = pos[0] + v.getWidth() / 2;
                // Centers the tooltip over v but clamps it to the grid: with grid left 100, right
                // 1000 and width 200 (seekRight 800), center 150 pins it at 100 and moves the
                // arrow to 50 minus half its width; center 500 places it at 400 with the arrow
                // centered.
                if (centerX - measuredWidth / 2 < seekLeft) {
                    tooltipWrap.setTranslationX(seekLeft);
                    tooltipArrow.setTranslationX(centerX - seekLeft - tooltipArrow.getMeasuredWidth() / 2);
                } else if (centerX - measuredWidth / 2 < seekRight) {
                    tooltipWrap.setTranslationX(centerX - measuredWidth / 2);
                    tooltipArrow.setTranslationX((measuredWidth - tooltipArrow.getMeasuredWidth()) / 2);
                } else {
                    tooltipWrap.setTranslationX(seekRight);
                    tooltipArrow.setTranslationX(centerX - seekRight - tooltipArrow.getMeasuredWidth() / 2);
                }
                // An empty text hides the tooltip after it has been placed.
                tooltipWrap.setVisibility(TextUtils.isEmpty(text) ? View.INVISIBLE : View.VISIBLE);
            }
        });
    }

    /**
     * Settings list whose rows are a FrameLayout wrapping a TextView; the factory methods override
     * isSelected, and the selected row gets a check mark.
     */
    class CommonItemAdapter extends ArrayLoopWeightGridAdapter<Item> implements View.OnFocusChangeListener {
        Drawable selectNormal;
        Drawable selectFocused;
        private View.OnClickListener clickListener;

        public CommonItemAdapter(int displaySize, List<Item> items, View.OnClickListener listener) {
            super(displaySize);
            selectNormal = VodInfoFragment.this.getResources().getDrawable(R.drawable.icon_selected_normal);
            selectNormal.setBounds(0, 0, selectNormal.getMinimumWidth(), selectNormal.getMinimumHeight());
            selectFocused = VodInfoFragment.this.getResources().getDrawable(R.drawable.icon_selected_focused);
            selectFocused.setBounds(0, 0, selectFocused.getMinimumWidth(), selectFocused.getMinimumHeight());
            clickListener = listener;
            setOrientation(ORIENTATION_HORIZONTAL);
            setEnableLoop(false);
            setItems(items);
        }

        @Override
        public void bindData(View view, int position) {
            FrameLayout frameLayout = (FrameLayout) view;
            TextView textView = (TextView) frameLayout.getChildAt(0);
            Item item = getItem(position);
            textView.setText(item.name);
            boolean selected = isSelected(item);
            if (selected) {
                // The check mark uses a state list of the focused and normal icons, so it follows
                // the row's focus.
                Drawable states = ResUtils.getDrawableList(selectFocused, selectNormal);
                textView.setCompoundDrawablesWithIntrinsicBounds(states, null, null, null);
            } else {
                // Rows that are not selected lose any check mark left from an earlier bind.
                textView.setCompoundDrawables(null, null, null, null);
            }
            view.setSelected(selected);
            view.setTag(item);
            updateArrows(offset > 0, offset + getDisplaySize() < items.size());
        }

        /**
         * Returns false here, so without an override no row shows a check mark.
         */
        public boolean isSelected(Item item) {
            return false;
        }

        @Override
        public View createView(ViewGroup parent, int position) {
            FrameLayout frameLayout = new FrameLayout(parent.getContext());
            frameLayout.setFocusable(true);
            frameLayout.setOnFocusChangeListener(this);
            frameLayout.setOnClickListener(clickListener);
            TextView textView = new TextView(parent.getContext());

            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.CENTER_VERTICAL|Gravity.CENTER_HORIZONTAL;
            textView.setSingleLine();
            // A repeat limit of -1 makes the marquee repeat forever for labels too long for one
            // line.
            textView.setMarqueeRepeatLimit(-1);
            textView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            textView.setCompoundDrawablePadding(SysUtils.dp2px(5));
            int padding = SysUtils.dp2px(3);
            textView.setPadding(padding, 0, padding, 0);


            textView.setTextColor(ResUtils.getColorList(ThemeManager.mainTheme.primaryTextFocusColor, 0xff999999));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,24);

            textView.setGravity(Gravity.CENTER);
            // The FrameLayout takes focus, so the text copies its state to switch color and
            // check-mark icon.
            textView.setDuplicateParentStateEnabled(true);
            frameLayout.addView(textView, layoutParams);
            return frameLayout;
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

        private ValueAnimator anim;

        @Override
        public boolean onUnhandledDirection(View current, int direction) {
            if (direction == View.FOCUS_LEFT || direction == View.FOCUS_RIGHT) {
                boolean res = super.onUnhandledDirection(current, direction);
                if (!res) {
                    anim = AnimUtils.startShakeAnimator(anim, mRoot, current, direction == View.FOCUS_LEFT ? 1 : -1, true);
                }
            }
            return false;
        }
    }

    /**
     * Aspect-ratio choices; the full-screen entry appears only with the DVB player. A click saves
     * the index, passes it to the player, replays when configured, and rebinds so the check mark
     * moves.
     */
    CommonItemAdapter createScalesAdapter() {
        List<Item> list = new ArrayList<>();
        if (HomedDataManager.isDvbPlayer())
            list.add(new Item(0, StringConfig.sVodPfFullScreen));
        list.add(new Item(1, StringConfig.sVodPfAuto));
        list.add(new Item(2, "4：3"));
        list.add(new Item(3, "16：9"));

        return new CommonItemAdapter(3, list, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Item item = (Item) v.getTag();
                getSettingManager().setVideoScaleIndex(item.type);
                getVodActivity().videoPlayerControl.setProgramFlag(item.type);
                if(BusinessConfig.sLivePfSettingIsRePlay){
                    getVodActivity().changeScaleRePlay();
                }
                grid.getAdapter().notifyDataSetChanged();
            }
        }) {
            @Override
            public boolean isSelected(Item item) {
                return item.type == getSettingManager().getVideoScaleIndex();
            }
        };
    }

    /**
     * Sound-track choices; a click saves the index and mutes one side: type 1 calls setVolume(1,
     * 0) for left only, type 2 calls setVolume(0, 1) for right only, and type 0 keeps both at 1.
     */
    CommonItemAdapter createSoundTrackAdapter() {
        List<Item> list = new ArrayList<>();
        list.add(new Item(0, StringConfig.sVodPfStereo));
        list.add(new Item(1, StringConfig.sVodPfLeft));
        list.add(new Item(2, StringConfig.sVodPfRight));


        return new CommonItemAdapter(3, list, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Item item = (Item) v.getTag();
                getSettingManager().setSoundTrackIndex(item.type);
                if (getVodActivity().videoPlayerControl != null)
                    getVodActivity().videoPlayerControl.setVolume((float) (item.type == 2 ? 0 : 1), (float) (item.type == 1 ? 0 : 1));
                grid.getAdapter().notifyDataSetChanged();
            }
        }) {
            @Override
            public boolean isSelected(Item item) {
                return item.type == getSettingManager().getSoundTrackIndex();
            }
        };
    }

    /**
     * Sound-mode choices, with the second entry only when enabled in BusinessConfig; the stored
     * sound-track volumes are applied again and the list rebound only if setAudioMode returns
     * true.
     */
    CommonItemAdapter createSoundModeAdapter() {
        List<Item> list = new ArrayList<>();
        list.add(new Item(0, "PCM"));
        if (BusinessConfig.sEnableDuBiSoundMode)
            list.add(new Item(1, "杜比透传"));

        return new CommonItemAdapter(2, list, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Item item = (Item) v.getTag();
                if (StbApp.sApp.mPlayerApp.setAudioMode(item.type)) {
                    int soundTrackIndex = getSettingManager().getSoundTrackIndex();
                    getVodActivity().videoPlayerControl.setVolume((float) (soundTrackIndex == 2 ? 0 : 1), (float) (soundTrackIndex == 1 ? 0 : 1));
                    grid.getAdapter().notifyDataSetChanged();
                }
            }
        }) {
            @Override
            public boolean isSelected(Item item) {
                return item.type == StbApp.sApp.mPlayerApp.getAudioMode();
            }
        };
    }

    /**
     * Chooses how many cells show at once: 3 for up to 3 items, 5 for 4 or 5, and for more than 5
     * it gives 5 if any TreeItem name or VideoItem index is longer than 3 characters, else 10;
     * twelve episodes labelled 1 to 12 give 10.
     */
    private static int calcDisplaySize(List<?> items) {
        if (items.size() <= 3) return 3;
        else if (items.size() > 5) {
            for (Object item:items){
                String name = null;
                if(item instanceof TreeItem) name = ((TreeItem)item).name;
                else if(item instanceof VideoItem) name = ((VideoItem)item).series_idx;
                if(!TextUtils.isEmpty(name)&&name.length()>3)
                    return 5;
            }
            return 10;
        }
        return 5;
    }
}
