/*
 * Shows a touch overlay on the video player with the title, a play/pause icon, a seek bar with
 * current and end time, themed menu buttons and an episode picker grid. onCreateView binds the
 * views and the seek listener, onActivityCreated applies theme styling, and onShow fills the title
 * and episode list from the hosting VideoPlayerActivity. Once a MSG_REFRESH_SELF message is
 * posted, handleFragmentMessage calls onRefresh and reposts itself every 500 ms. Dragging the seek
 * bar and onHide cancel that loop, and releasing the bar restarts it. Choosing an episode in
 * SeriesAdapter replays through the activity's resetPlayData.
 */
package com.melsadex.join.topway.homed.vod.ui.touch;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.melsadex.android.LogHelper;
import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.res.ResUtils;
import cn.melsadex.android.widget.ArrayLoopWeightGridAdapter;
import cn.melsadex.android.widget.SelectorFrameLayout;
import cn.melsadex.android.widget.WeightGridLayout;

import com.melsadex.join.homed.stb.videoportal.DataUtils;
import com.melsadex.join.homed.lib.data.media.Event;
import com.melsadex.join.homed.lib.data.media.Video;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.EntryRouter;
import com.melsadex.join.homed.stb.StaticResources;
import com.melsadex.join.homed.stb.StringConfig;
import com.melsadex.join.homed.stb.util.LocalIntentUtils;
import com.melsadex.join.homed.stb.view.LiveSeekBar;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.homed.stbportal.ThemeWidgetBuilder;
import com.melsadex.join.topway.homed.live.manager.UIManager;
import com.melsadex.join.topway.homed.live.ui.wx.Item;
import com.melsadex.join.topway.homed.vod.BaseFragment;
import com.melsadex.join.topway.homed.vod.VideoPlayerActivity;
import com.melsadex.join.topway.homed.vod.VodVideo;
import com.melsadex.join.topway.homed.vod.utils.BeanUtil;
import com.melsadex.join.topway.homed.vod.video.VideoPlayerListener;
import com.melsadex.join.ui.ext.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class TouchVodShiftInfoFragment extends BaseFragment implements View.OnClickListener
{

    /**
     * Formats millisecond positions as clock text; onCreateView sets it to GMT so that 3,725,000
     * ms prints as 01:02:05 instead of being shifted by the local offset.
     */
    private final static SimpleDateFormat SDF = new SimpleDateFormat("HH:mm:ss", Locale.CHINA);
    /**
     * Turns long episode idx values into yyyyMMdd text in bindData; unlike SDF, its time zone is
     * left at the default here.
     */
    private final static SimpleDateFormat YMD = new SimpleDateFormat("yyyyMMdd", Locale.CHINA);
    protected TextView tvBack;
    protected SelectorFrameLayout flWrapper;
    protected LiveSeekBar watchProgress;
    protected TextView tvChannelName;
    protected TextView tvTime;
    protected TextView tvEvent;
    protected TextView tvChooseSeries;
    protected TextView tvBackHome;
    protected ImageView playStateIcon;
    protected WeightGridLayout grid;
    protected ImageView leftArrow;
    protected ImageView rightArrow;
    protected LinearLayout btnLine;
    /**
     * Origin subtracted from positions when computing progress and seek targets; endTime is
     * overwritten with the player duration on each onRefresh, and seeking does nothing until it is
     * positive.
     */
    protected long startTime;
    protected long endTime;

    private static final int MSG_REFRESH_SELF = 100;
    /**
     * Episode list parsed in onShow; when it is null or has only one entry, the choose-series
     * button is hidden and showSeries does nothing.
     */
    protected List <VodVideo> series = null;
    /**
     * idx of the item now playing; SeriesAdapter uses it to scroll to and highlight that episode.
     */
    protected String currentIdx;
    protected ThemeManager.Theme theme;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup root)
    {
        View convertView = inflater.inflate(R.layout.vod_frag_touch_shift_info, root, false);

        flWrapper = convertView.findViewById(R.id.vod_frag_touch_shift_info_lite_wrap_content);

        tvBack = convertView.findViewById(R.id.vod_frag_touch_shift_info_tv_back);
        tvChannelName = convertView.findViewById(R.id.vod_frag_touch_shift_info_tv_channel_name);
        tvTime = convertView.findViewById(R.id.vod_frag_touch_shift_info_tv_time);
        tvEvent = convertView.findViewById(R.id.vod_frag_touch_shift_info_tv_current_event);
        // Marks the title selected, which a TextView needs in order to scroll a marquee if the
        // layout enables one.
        tvEvent.setSelected(true);
        playStateIcon = convertView.findViewById(R.id.vod_frag_touch_shift_info_imgv_play_state);
        watchProgress = (LiveSeekBar) convertView.findViewById(R.id.vod_frag_touch_shift_info_sb_progress);
        watchProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                Log.d(TAG, "onProgressChanged progress = " + progress + ", fromUser = " + fromUser);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
                Log.i(TAG, "onStartTrackingTouch");
                // Cancels the periodic refresh so that onRefresh's setProgress cannot pull the
                // thumb back while the user drags it.
                mHandler.removeMessages(MSG_REFRESH_SELF);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                Log.i(TAG, "onStopTrackingTouch");
                if (getVodActivity().videoPlayerControl != null && endTime > 0)
                {
                    int progress = seekBar.getProgress();
                    int max = seekBar.getMax();
                    // Maps the thumb back to a player position, computed in long arithmetic
                    // because endTime is long; e.g. progress 500 of max 1000 with start 0 and end
                    // 3,600,000 seeks to 1,800,000.
                    long position = (progress * (endTime - startTime)) / max;

                    Log.i(TAG, "onStopTrackingTouch seekTo position = " + position + ", progress = " + progress + ", max = " + max);
                    getVodActivity().videoPlayerControl.seek(position);
                }
                // Restarts the refresh loop shortly after release so the bar and time text follow
                // the new position.
                mHandler.sendEmptyMessageDelayed(MSG_REFRESH_SELF, 100);
            }
        });
        tvBack.setOnClickListener(this);
        playStateIcon.setOnClickListener(this);
        // Forces GMT on the shared formatter so positions print as elapsed time rather than local
        // wall-clock time.
        SDF.setTimeZone(TimeZone.getTimeZone("GMT"));

        grid = convertView.findViewById(R.id.vod_frag_touch_shift_info_grid);
        leftArrow = convertView.findViewById(R.id.vod_frag_touch_shift_info_imgv_arrow_left);
        rightArrow = convertView.findViewById(R.id.vod_frag_touch_shift_info_imgv_arrow_right);
        grid.setFocusOnSelectedChildFirst(true);
        grid.setPopulateOptimization(true);
        grid.setDrawDividerOnParentEdge(false);
        grid.setDivider(getResources().getDrawable(R.drawable.divider_line_drawable), null);
        // The grid and its arrows stay hidden until showSeries; onShow hides them again.
        grid.setVisibility(View.GONE);
        leftArrow.setVisibility(View.GONE);
        rightArrow.setVisibility(View.GONE);

        tvChooseSeries = (TextView) convertView.findViewById(R.id.vod_frag_touch_shift_info_tv_choose_series);
        tvChooseSeries.setOnClickListener(this);
        tvBackHome = (TextView) convertView.findViewById(R.id.vod_frag_touch_shift_info_tv_back_home);
        tvBackHome.setOnClickListener(this);

        btnLine = (LinearLayout) convertView.findViewById(R.id.vod_frag_touch_shift_info_btn_wrap);

        // Must run after btnLine is found, because it clears and refills that layout; it also
        // loads the theme itself, since onActivityCreated has not run yet.
        maybeAddCustomizeMenuItem();

        // Uses the theme focus color as the wrapper's selector, drawn beneath the children.
        flWrapper.getViewGroupSelector().setSelector(
                new ColorDrawable(ThemeManager.mainTheme.primaryFocusColor)
        );
        flWrapper.getViewGroupSelector().setDrawSelectorOnTop(false);

        return convertView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Caches the theme for text styling here and for createTextVew's colors later.
        theme = ThemeManager.mainTheme;

        ThemeWidgetBuilder.setDefaultTextStyle(theme, tvChannelName, theme.textDp24);
        ThemeWidgetBuilder.setDefaultTextStyle(theme, tvTime, theme.textDp24);
        ThemeWidgetBuilder.setDefaultTextStyle(theme, tvEvent, theme.textDp24);
        ThemeWidgetBuilder.setDefaultTextStyle(theme, tvChooseSeries, theme.textDp24);
        ThemeWidgetBuilder.setDefaultTextStyle(theme, tvBackHome, theme.textDp24);
        Map <String, ThemeManager.GradientItem> detailsProgressDrawable = theme.detailsProgressDrawable;
        // Keeps the layout's own progress drawable unless the theme supplies a gradient map.
        if (detailsProgressDrawable != null)
        {
            watchProgress.setProgressDrawable(ThemeManager.toProgressDrawable(detailsProgressDrawable));
        }
    }

    @Override
    public void onShow()
    {
        Log.d(TAG, "onShow");
        // Restores the info views that hideVideoInfo may have hidden and closes any open episode
        // grid, so each show starts on the info view.
        playStateIcon.setVisibility(View.VISIBLE);
        tvTime.setVisibility(View.VISIBLE);
        tvEvent.setVisibility(View.VISIBLE);
        btnLine.setVisibility(View.VISIBLE);
        grid.setVisibility(View.GONE);
        leftArrow.setVisibility(View.GONE);
        rightArrow.setVisibility(View.GONE);
        VideoPlayerActivity vodActivity = getVodActivity();
        if (vodActivity == null)
        {
            Log.d(TAG, "onShow vodActivity is null");
            return;
        }

        // Title source is chosen in order: a unified data source's active item, then type "2" with
        // vodInfo, then type "4" with eventInfo, else an empty title.
        if (vodActivity.unifiedDS != null)
        {
            tvEvent.setText(vodActivity.unifiedDS.mActiveMediaItem.name);
        } else if ("2".equals(vodActivity.type))
        {
            Video vod = vodActivity.vodInfo;
            if (vod == null)
            {
                // Without video info there is nothing to describe, so the overlay hides itself.
                getUIManager().hideFragment(this);
                return;
            }
            currentIdx = vod.video_idx;
            series = BeanUtil.parseVodVideo(vodActivity.seriesInfo);

            // An idx of eight or more characters is shown through DataUtils.getDisplayName with
            // the stage suffix; shorter ones are used as-is with the set suffix.
            boolean isQi = !TextUtils.isEmpty(vod.video_idx) && vod.video_idx.length() >= 8;

            String idx = vod.video_idx;
            if (isQi)
            {
                idx = DataUtils.getDisplayName(idx);
            }

            // The episode number is added only when the config value is positive and there are
            // several episodes; e.g. name "X" with idx "3" becomes X + sVodDetailDI + "3" +
            // sPortalWatchSet.
            if (BusinessConfig.sVodSeriesIdxToName > 0)
            {
                if (series != null && series.size() > 1 && !TextUtils.isEmpty(vod.video_idx))
                {

                    String name = vod.video_name +
                            StringConfig.sVodDetailDI + idx +
                            (isQi ? StringConfig.sPortalWatchStage : StringConfig.sPortalWatchSet);
                    tvEvent.setText(name);
                } else
                {
                    tvEvent.setText(vod.video_name);
                }
            } else
            {
                tvEvent.setText(vod.video_name);
            }
        } else if ("4".equals(vodActivity.type))
        {
            Event event = vodActivity.eventInfo;
            if (event == null)
            {
                getUIManager().hideFragment(this);
                return;
            }
            currentIdx = event.event_idx;
            // Event playback takes its episode list from mSeriesEvent instead of seriesInfo.
            series = BeanUtil.parseVodVideo(vodActivity.mSeriesEvent);

            // Tests only for null, but an empty idx fails the length check anyway, so both
            // branches treat empty the same.
            boolean isQi = event.event_idx != null && event.event_idx.length() >= 8;

            String idx = event.event_idx;
            if (isQi)
            {
                idx = DataUtils.getDisplayName(idx);
            }

            if (BusinessConfig.sVodSeriesIdxToName > 0)
            {
                if (series != null && series.size() > 1 && !TextUtils.isEmpty(event.event_idx))
                {
                    String name = event.event_name +
                            StringConfig.sVodDetailDI + idx +
                            (isQi ? StringConfig.sPortalWatchStage : StringConfig.sPortalWatchSet);

                    tvEvent.setText(name);
                } else
                {
                    tvEvent.setText(event.event_name);
                }
            } else
            {
                tvEvent.setText(event.event_name);
            }
        } else
        {
            tvEvent.setText("");
        }
        if (tvChooseSeries != null)
        {
            Log.d(TAG, "onShow set choose series visibility");
            // Uses the same more-than-one threshold as showSeries, so the button appears only when
            // the grid can open.
            if (series != null && series.size() > 1)
            {
                tvChooseSeries.setVisibility(View.VISIBLE);
            } else
            {
                tvChooseSeries.setVisibility(View.GONE);
            }
        }
        setPlayStateIcon();
    }

    @Override
    public void onRefresh()
    {
        // getVodActivity() is called without a null check here, unlike in onShow.
        VideoPlayerListener vpc = getVodActivity().videoPlayerControl;
        if (vpc == null)
        {
            Log.d(TAG, "onRefresh vpc is null");
            return;
        }
        endTime = vpc.getDuration();
        long current = getVodActivity().videoPlayerControl.getCurrentPosition();
        Log.d(TAG, "onRefresh vod shift current position : " + current);
        long leftSide = current - startTime;
        long rightSide = endTime - startTime;
        // Progress is the fraction of the start-to-end span already played; e.g. current 900,000,
        // start 0, end 3,600,000 and max 1000 give 250.
        int progress = (int) ((leftSide + 0f) / (rightSide + 0f) * watchProgress.getMax());
        // Keeps the bar at least 1, including when the fraction rounds down to 0.
        progress = Math.max(1, progress);
        watchProgress.setProgress(progress);
        // Formats the absolute current and end positions, not values relative to startTime.
        String sCurrent = SDF.format(new Date(current));
        String sEnd = SDF.format(new Date(endTime));
        Log.d(TAG, "onRefresh current : " + sCurrent + ", end = " + sEnd);
        tvTime.setText(String.format("%s-%s", sCurrent, sEnd));
    }

    @Override
    public void onHide()
    {
        Log.d(TAG, "onHide");
        // Stops the refresh loop so no updates run while the overlay is hidden.
        mHandler.removeMessages(MSG_REFRESH_SELF);
    }

    @Override
    public void onDataChange(int type, Object data)
    {
        Log.d(TAG, "onDataChange type:" + type + ",data:" + data);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        Log.d(TAG, "onKeyDown keyCode = " + keyCode);
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void handleFragmentMessage(Message msg)
    {
        Log.d(TAG, "handleFragmentMessage what = " + msg.what);
        if (msg.what == MSG_REFRESH_SELF)
        {
            onRefresh();
            // Removes any queued copy before reposting, so only one refresh message is pending at
            // a time.
            mHandler.removeMessages(MSG_REFRESH_SELF);
            mHandler.sendEmptyMessageDelayed(MSG_REFRESH_SELF, 500);
        } else
        {
            super.handleFragmentMessage(msg);
        }
    }

    @Override
    public void onClick(View v)
    {
        int id = v.getId();
        Log.d(TAG, "onClick id = " + id);
        if (id == R.id.vod_frag_touch_shift_info_tv_back)
        {
            getVodActivity().onBackPressed();
        } else if (id == R.id.vod_frag_touch_shift_info_imgv_play_state)
        {
            if (getVodActivity().videoPlayerControl != null)
            {
                // A true result returns right after the UI update; only a false result goes on to
                // the pause extras below.
                boolean playOrPause = getVodActivity().videoPlayerControl.playOrPause();
                Log.d(TAG, "onClick playOrPause = " + playOrPause);

                // Shows the VOD watch UI after every toggle, before the icon is updated to the new
                // state.
                getUIManager().showUI(UIManager.ID_UI_VOD_WATCH, null);

                setPlayStateIcon();

                if (playOrPause)
                {
                    return;
                }
                int playState = getVodActivity().videoPlayerControl.getPlayState();
                // state 2 means paused
                if (playState == 2)
                {
                    // When paused, the shift UI and the pause-ad UI are each shown only if their
                    // config flag allows it.
                    if (BusinessConfig.sShowVodPfAndPauseInSameTime)
                    {
                        getUIManager().showUI(UIManager.ID_UI_VOD_SHIFT, null);
                    }

                    if (BusinessConfig.sVodPauseAd != 0)
                    {
                        getUIManager().showUI(UIManager.ID_UI_VOD_PAUSE, null);
                    }
                }
            }
        } else if (id == R.id.vod_frag_touch_shift_info_tv_choose_series)
        {
            Log.d(TAG, "onClick showSeries");
            showSeries();
        } else if (id == R.id.vod_frag_touch_shift_info_tv_back_home)
        {
            Log.d(TAG, "onClick back home");
            // Starts the real home activity from EntryRouter instead of only closing the player.
            Intent realHome = EntryRouter.getRealHome();
            startActivity(realHome);
        }
    }


    private void setPlayStateIcon()
    {

        if (getVodActivity().videoPlayerControl == null)
        {
            Log.d(TAG, "setPlayStateIcon vpc is null");
            return;
        }
        // Play state 2 shows a white "▶" icon drawn at runtime; every other state shows the
        // resource play icon.
        boolean isPause = getVodActivity().videoPlayerControl.getPlayState() == 2;
        Log.d(TAG, "setPlayStateIcon isPause = " + isPause);
        if (isPause)
        {
            playStateIcon.setImageDrawable(StaticResources.buildIcon(SysUtils.dp2px(38), SysUtils.dp2px(44), Color.WHITE, SysUtils.dp2px(45), "▶"));
        } else
        {
            playStateIcon.setImageDrawable(getResources().getDrawable(R.drawable.live_touch_play_icon));
        }
    }

    private void maybeAddCustomizeMenuItem()
    {
        LogHelper.d(TAG, "maybeAddCustomizeMenuItem sVodInfoMenu = " + BusinessConfig.sVodInfoMenu);
        // A configured menu replaces the layout's own buttons in btnLine; with no menu the
        // layout's buttons stay.
        if (BusinessConfig.sVodInfoMenu != null)
        {
            theme = ThemeManager.mainTheme;
            btnLine.removeAllViews();
            for (int i = 0; i < BusinessConfig.sVodInfoMenu.size(); i++)
            {
                Item item = BusinessConfig.sVodInfoMenu.get(i);
                TextView menuItem = new TextView(getActivity());
                menuItem.setGravity(Gravity.CENTER);
                menuItem.setSingleLine();
                ThemeWidgetBuilder.setDefaultTextStyle(theme, menuItem, theme.textDp24);
                // Each item is stored as the view's tag, and the click lambda reads it back; items
                // with an empty intent do nothing when clicked.
                menuItem.setTag(item);
                menuItem.setText(item.name);
                menuItem.setOnClickListener((v) ->
                {
                    Item clickedItem = (Item) v.getTag();
                    LogHelper.i(TAG, "maybeAddCustomizeMenuItem onClick type = " + clickedItem.type + ", name = " + clickedItem.name + ", item.intent = " + clickedItem.intent);
                    if (!TextUtils.isEmpty(clickedItem.intent))
                    {
                        LocalIntentUtils.runIntentUri(getActivity(), Uri.parse(clickedItem.intent), getActivity());
                    }
                });
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, SysUtils.dp2px(50));
                // Only items before the last get a 20 dp right margin; with three items, the first
                // two get one.
                if (i != BusinessConfig.sVodInfoMenu.size() - 1)
                {
                    lp.rightMargin = SysUtils.dp2px(20);
                }
                btnLine.addView(menuItem, lp);
            }
        }
    }

    /**
     * Hides the info views so the episode grid has the area to itself; onShow makes them visible
     * again.
     */
    private void hideVideoInfo()
    {
        playStateIcon.setVisibility(View.GONE);
        tvTime.setVisibility(View.GONE);
        tvEvent.setVisibility(View.GONE);
        btnLine.setVisibility(View.GONE);
    }

    public void updateArrows(boolean left, boolean right)
    {
        // Arrow updates are ignored while the fragment is not visible.
        if (!isVisible())
        {
            return;
        }
        // Hidden arrows are set INVISIBLE rather than GONE, so they keep their space and the grid
        // does not shift.
        leftArrow.setVisibility(left ? View.VISIBLE : View.INVISIBLE);
        rightArrow.setVisibility(right ? View.VISIBLE : View.INVISIBLE);
    }


    /**
     * Builds a focusable episode cell whose text color follows focus through a color state list
     * built from the cached theme's colors.
     */
    public TextView createTextVew(Context cx)
    {
        TextView tv = new TextView(cx);
        tv.setFocusable(true);
        tv.setTextColor(ResUtils.getColorList(theme.primaryTextFocusColor, theme.secondaryTextFocusColor, theme.primaryTextColor));
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ThemeManager.mainTheme.textDp24);
        tv.setGravity(Gravity.CENTER);
        return tv;
    }

    public void showSeries()
    {
        Log.d(TAG, "showSeries series = " + series);
        if (series != null && series.size() > 1)
        {
            // Column layout is chosen from the first entry's idx length alone; an empty first idx
            // leaves the info view shown and opens no grid.
            String idx = series.get(0).idx;
            if (!TextUtils.isEmpty(idx))
            {
                hideVideoInfo();
                Log.d(TAG, "showSeries currentIdx = " + currentIdx);
                grid.setVisibility(View.VISIBLE);
                grid.setAdapter(new SeriesAdapter(idx.length() >= 8, series));
                grid.requestFocus();
            }
        }
    }

    /**
     * Horizontal, non-looping episode grid whose cells show idx labels, highlight the playing
     * episode and drive the arrow hints.
     */
    class SeriesAdapter extends ArrayLoopWeightGridAdapter <VodVideo> implements View.OnClickListener, View.OnFocusChangeListener
    {

        public SeriesAdapter(boolean longLength, List <VodVideo> datas)
        {
            // Passes 5 to the base adapter for idx values of eight or more characters and 10
            // otherwise.
            super(longLength ? 5 : 10);
            setOrientation(ORIENTATION_HORIZONTAL);
            setEnableLoop(false);
            setItems(datas);
            VodVideo current = null;
            // Finds the entry matching currentIdx and offsets the grid to it; when none matches,
            // the base adapter's default offset is kept.
            for (VodVideo vv : datas)
            {
                if (vv.idx.equals(currentIdx))
                {
                    current = vv;
                    break;
                }
            }
            if (current != null)
            {
                setOffsetForItem(current);
            }
        }

        @Override
        public void bindData(View convertView, int position)
        {
            TextView tv = (TextView) convertView;
            VodVideo data = getItem(position);
            String val = data.idx;
            // An idx of exactly eight characters is shown with the stage suffix, a longer one
            // becomes a yyyyMMdd date plus the suffix, and a shorter one is shown unchanged.
            if (val.length() == 8)
            {
                val += StringConfig.sPortalWatchStage;
            } else if (val.length() > 8)
            {
                // longer idx values are timestamps in seconds
                val = YMD.format(new Date(Long.parseLong(val) * 1000)) + StringConfig.sPortalWatchStage;
            }

            tv.setText(val);
            tv.setTag(data);
            // Recomputed on every bind; e.g. with 23 items, display size 10 and offset 10, both
            // arrows are visible.
            updateArrows(offset > 0, offset + getDisplaySize() < items.size());
            // Marks only the cell whose idx equals currentIdx as selected.
            convertView.setSelected(data.idx.equals(currentIdx));
        }

        @Override
        public int getXSpace()
        {
            return 1;
        }

        @Override
        public int getYSpace()
        {
            return 1;
        }

        @Override
        public View createView(ViewGroup parent, int position)
        {
            TextView tv = createTextVew(parent.getContext());
            // The cell listens for both focus and click events through this adapter.
            tv.setOnFocusChangeListener(this);
            tv.setOnClickListener(this);
            return tv;
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus)
        {
        }

        @Override
        public void onClick(View v)
        {
            VodVideo data = (VodVideo) v.getTag();
            Log.d(TAG, "current id = " + getVodActivity().id + " onClick id = " + data.id);
            // Picking the episode already playing just closes the overlay.
            if (getVodActivity().id.equals(data.id))
            {
                getUIManager().hideFragment(TouchVodShiftInfoFragment.this);
                return;
            }

            // Other episodes are replayed in place: the intent carries the episode's ids, name,
            // type and series fields and is handed to resetPlayData instead of being started.
            Intent intent = EntryRouter.getVodPlayer();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            intent.putExtra("chnlid", data.chnlid);
            intent.putExtra("id", data.id);
            intent.putExtra("name", data.name);
            intent.putExtra("type", data.type);
            intent.putExtra("seriesId", data.series_id);
            intent.putExtra("seriesIdx", data.idx);
            intent.putExtra("original_id", data.original_id);
            intent.putExtra("idx_type", getVodActivity().idxType);
            intent.putExtra("isFromLiveEpg", false);
            if (BusinessConfig.sEnableCollectV2)
            {
                // The play_scene extra is added only when the collect-v2 setting is enabled.
                intent.putExtra("play_scene", 19);
            }
            getVodActivity().resetPlayData(intent);
        }
    }
}
