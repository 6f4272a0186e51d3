/*
 * Displays a touch-screen information panel for time-shifted live playback: the playing channel's
 * name, the watched event with its start and end times, and a seek bar. The bar's primary progress
 * marks the play position and its secondary progress marks the live edge, both within the current
 * time window. Dragging the bar turns its position back into a timestamp and seeks there, while
 * taps on the labels open other screens, send the app to the background, or toggle play and pause.
 * A self-posted refresh message redraws the panel every 500 ms while playback runs. When the shown
 * value is numeric, the fragment collects digits in inputBuf instead, and message 999 later turns
 * them into a channel switch.
 */
package com.melsadex.join.topway.homed.live.ui.touch;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.melsadex.android.LogHelper;
import cn.melsadex.android.reflect.SysUtils;

import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.StaticResources;
import com.melsadex.join.homed.stb.StringConfig;
import com.melsadex.join.homed.stb.util.TimeHelper;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.homed.stbportal.ThemeWidgetBuilder;
import com.melsadex.join.topway.homed.live.base.BaseFragment;
import com.melsadex.join.topway.homed.live.datasource.AbsChannel;
import com.melsadex.join.topway.homed.live.datasource.AbsEPGEvent;
import com.melsadex.join.topway.homed.live.datasource.EPGDataSource;
import com.melsadex.join.topway.homed.live.manager.UIManager;
import com.melsadex.join.topway.homed.live.manager.impl.BaseStationManagerImpl;
import com.melsadex.join.topway.homed.live.ui.LiveSeekBar;
import com.melsadex.join.ui.ext.R;

import java.util.Map;

public class TouchShiftInfoFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Handler message code for redrawing the panel; handleFragmentMessage reposts it each time, so
     * one pending copy keeps a 500 ms refresh loop alive.
     */
    private static final int MSG_REFRESH_SELF = 100;

    protected ThemeManager.Theme theme;
    protected TextView tvChannelName;
    protected TextView tvTime;
    protected TextView tvEvent;
    protected LiveSeekBar watchProgress;

    protected TextView tvChannel;
    protected TextView tvBtv;
    protected TextView tvBack;

    protected ImageView playStateIcon;

    /**
     * Recomputed on each onRefresh: true when the shown value was a number or a digit-only string,
     * which stops redrawing and lets message 999 act on inputBuf.
     */
    protected boolean mInput;
    /**
     * Digits of the channel number typed so far; emptied on hide, after a jump, and whenever it
     * has already reached the configured maximum length before a new digit is appended.
     */
    protected StringBuffer inputBuf = new StringBuffer();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.live_frag_touch_shift_info, container, false);

        tvBack = (TextView) view.findViewById(R.id.live_frag_touch_shift_info_tv_back);
        tvChannelName = (TextView) view.findViewById(R.id.live_frag_touch_shift_info_tv_channel_name);
        tvBtv = (TextView) view.findViewById(R.id.live_frag_touch_shift_info_tv_btv);
        tvTime = (TextView) view.findViewById(R.id.live_frag_touch_shift_info_tv_time);
        tvEvent = (TextView) view.findViewById(R.id.live_frag_touch_shift_info_tv_current_event);
        // Android only scrolls a marquee-ellipsized TextView while it is selected, so this lets a
        // long event name scroll.
        tvEvent.setSelected(true);

        tvChannel = (TextView) view.findViewById(R.id.live_frag_touch_shift_info_tv_channel);
        playStateIcon = (ImageView) view.findViewById(R.id.live_frag_touch_shift_info_imgv_play_state);

        watchProgress = (LiveSeekBar) view.findViewById(R.id.live_frag_touch_shift_info_sb_progress);
        watchProgress.setEnabled(true);
        watchProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.d(TAG, "onStopTrackingTouch");
                AbsChannel mChannel = getLiveActivity().getStationManager().getPlayChannel();
                if (mChannel == null) {
                    Log.d(TAG, "onStopTrackingTouch error state of empty channel");
                    return;
                }
                EPGDataSource eds = getLiveActivity().getDataManager().getEpgSource();
                long mCurrentTime = getLiveActivity().getStationManager().getPlayTime();

                long p_start;
                long p_end;
                if (getLiveActivity().getStationManager().isHeadShiftMode()) {
                    p_start = getLiveActivity().getStationManager().getHeadShiftProgram().getStartTime();
                    p_end = getLiveActivity().getStationManager().getHeadShiftProgram().getEndTime();
                } else {
                    p_start = getLiveActivity().getStationManager().getMinShiftTime();
                    p_end = getLiveActivity().getStationManager().getMaxShiftTime();
                    AbsEPGEvent current = eds.findEventByTime(mChannel, 0, mCurrentTime);
                    if (current != null) {
                        p_start = current.getStartTime();
                        p_end = current.getEndTime();
                    }
                }
                int progress = seekBar.getProgress();
                int maxProgress = seekBar.getMax();
                // Multiplying before dividing in long arithmetic keeps precision; e.g. window
                // 1000..5000 with progress 250 of max 1000 gives 4000 * 250 / 1000 + 1000 = 2000.
                long position = (p_end - p_start) * progress / maxProgress + p_start;
                Log.i(TAG, "onStopTrackingTouch seekTo position = " + position
                        + ", pEnd = " + p_end + ", pStart = " + p_start
                        + ", progress = " + progress + ", maxProgress = " + maxProgress);
                getLiveActivity().getStationManager().seekMedia(position);
                // Restarts the refresh loop shortly after the seek so the bar soon shows the new
                // play time.
                mHandler.sendEmptyMessageDelayed(MSG_REFRESH_SELF, 100);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                Log.d(TAG, "onStartTrackingTouch");
                // Stops the refresh loop while the user drags, so calculateShow does not move the
                // thumb mid-gesture.
                mHandler.removeMessages(MSG_REFRESH_SELF);
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Log.d(TAG, "onProgressChanged progress = " + progress + ", fromUser = " + fromUser);
            }
        });

        tvBack.setOnClickListener(this);
        tvBtv.setOnClickListener(this);
        tvChannel.setOnClickListener(this);
        playStateIcon.setOnClickListener(this);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        theme = ThemeManager.mainTheme;
        ThemeWidgetBuilder.setDefaultTextStyle(theme, tvChannelName, theme.textDp24);
        ThemeWidgetBuilder.setDefaultTextStyle(theme, tvTime, theme.textDp24);
        ThemeWidgetBuilder.setDefaultTextStyle(theme, tvEvent, theme.textDp24);

        ThemeWidgetBuilder.setDefaultTextStyle(theme, tvBtv, theme.textDp24);
        ThemeWidgetBuilder.setDefaultTextStyle(theme, tvChannel, theme.textDp24);

        Map<String, ThemeManager.GradientItem> detailsProgressDrawable = theme.detailsProgressDrawable;
        if (detailsProgressDrawable != null)
            watchProgress.setProgressDrawable(ThemeManager.toProgressDrawable(detailsProgressDrawable));
    }

    @Override
    public void onShow() {
        Log.d(TAG, "onShow");

        setPlayStateIcon();
    }

    @Override
    public void onRefresh() {
        Object val = getValue();
        mInput = val instanceof Number || (val instanceof String && TextUtils.isDigitsOnly((String) getValue()));
        Log.d(TAG, "onRefresh value=" + val + ", mInput=" + mInput);
        if (!mInput) {
            calculateShow();
        } else {
            // Clears the buffer when it is already at the limit, so the new digit starts a fresh
            // number; with a limit of 3, buffer "123" plus digit 4 becomes "4".
            if (inputBuf.length() >= BusinessConfig.sChannelNumberInputMaxLength) {
                inputBuf.setLength(0);
            }
            inputBuf.append(getValue());
            Log.d(TAG, "onRefresh input buffer = " + inputBuf.toString());
        }
    }

    @Override
    public void onHide() {
        Log.d(TAG, "onHide");

        clearInput();
        // Hiding ends the refresh loop; setPlayStateIcon can restart it on the next onShow.
        mHandler.removeMessages(MSG_REFRESH_SELF);
    }

    @Override
    public void onDataChange(int type, Object data) {
        Log.d(TAG, "onDataChange type:" + type + ",data:" + data);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d(TAG, "onKeyDown keyCode = " + keyCode + ", mInput = " + mInput);
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void handleFragmentMessage(Message msg) {
        Log.d(TAG, "handleFragmentMessage what = " + msg.what + ", mInput = " + mInput);
        // 999: jump to the channel whose number was typed in
        if (mInput && msg.what == 999) {
            AbsChannel play = getLiveActivity().getStationManager().getPlayChannel();
            // Resolves the typed number relative to the playing channel; the buffer text is copied
            // and cleared before the result is handled, so every path leaves the input empty.
            AbsChannel input = getLiveActivity().getDataManager().jumpToTarget(play, getInputNumber());
            String inputStr = inputBuf.toString();
            clearInput();

            Log.d(TAG, "handleFragmentMessage play = " + play + ", input = " + input + ", inputStr = " + inputStr);
            if (input == null) {
                getLiveActivity().showMessage(StringConfig.sNoChannel);
            } else if (input != play) {
                getLiveActivity().getStationManager().setPlayCircle(Integer.MAX_VALUE - 5);
                getLiveActivity().getStationManager().switchTVChannel(input);
            }
            // Runs after every outcome, including no switch when the number resolves to the
            // channel already playing.
            getUIManager().showUI(UIManager.ID_UI_LIVE_INFO, null);
        } else if (msg.what == MSG_REFRESH_SELF) {
            if (!mInput) {
                // While digits are being typed, the panel is not redrawn, but the loop keeps
                // running.
                calculateShow();
            }
            // Removing before reposting keeps at most one pending refresh, even if the message was
            // also queued from elsewhere.
            mHandler.removeMessages(MSG_REFRESH_SELF);
            mHandler.sendEmptyMessageDelayed(MSG_REFRESH_SELF, 500);
        } else {
            super.handleFragmentMessage(msg);
        }
    }

    private void clearInput() {
        inputBuf.setLength(0);
    }

    private int getInputNumber() {
        // Parses the whole buffer as a decimal number; called only from the 999 branch while
        // mInput is set.
        return Integer.parseInt(inputBuf.toString());
    }

    private void calculateShow() {
        Log.d(TAG, "calculateShow");
        AbsChannel mChannel = getLiveActivity().getStationManager().getPlayChannel();
        if (mChannel == null) {
            Log.d(TAG, "error state of empty channel");
            return;
        }

        tvChannelName.setText(mChannel.getChannelName());

        EPGDataSource eds = getLiveActivity().getDataManager().getEpgSource();
        // The present event is the default source for the labels; outside head-shift mode it is
        // replaced by the event found at the play time, if there is one.
        AbsEPGEvent present = eds.getPresentEvent(mChannel);

        long mCurrentTime = getLiveActivity().getStationManager().getPlayTime();
        // The live edge is the current clock minus the station manager's fixed offset; it drives
        // the secondary progress.
        long liveTime = TimeHelper.currentTime() - BaseStationManagerImpl.VEDIO_DISTANCE_LIVE;

        long p_start, p_end;
        if (getLiveActivity().getStationManager().isHeadShiftMode()) {
            p_start = getLiveActivity().getStationManager().getHeadShiftProgram().getStartTime();
            p_end = getLiveActivity().getStationManager().getHeadShiftProgram().getEndTime();
        } else {
            p_start = getLiveActivity().getStationManager().getMinShiftTime();
            p_end = getLiveActivity().getStationManager().getMaxShiftTime();
            AbsEPGEvent current = eds.findEventByTime(mChannel, 0, mCurrentTime);
            if (current != null) {
                present = current;
                p_start = current.getStartTime();
                p_end = current.getEndTime();
            }
        }

        if (present != null) {
            tvTime.setText(String.format("%s-%s", TimeHelper.getHMSTime(present.getStartTime()), TimeHelper.getHMSTime(present.getEndTime())));
            tvEvent.setText(present.getName());
        } else {
            tvTime.setText("");
            tvEvent.setText("");
        }

        // Adding 0f forces float division; e.g. play time 2000 in window 1000..5000 with max 1000
        // gives 0.25 * 1000 = 250.
        int p = (int) (((mCurrentTime - p_start + 0f) / (p_end - p_start + 0f)) * watchProgress.getMax());
        watchProgress.setProgress(p);

        // Same mapping for the live edge, so the gap between the two progress values shows how far
        // playback lags behind live.
        int sp = (int) (((liveTime - p_start + 0f) / (p_end - p_start + 0f)) * watchProgress.getMax());
        watchProgress.setSecondaryProgress(sp);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        Log.d(TAG, "onClick id = " + id);
        if (id == R.id.live_frag_touch_shift_info_tv_back) {
            // Passing true moves the whole task to the background without finishing the activity.
            getLiveActivity().moveTaskToBack(true);
        } else if (id == R.id.live_frag_touch_shift_info_tv_btv) {
            getUIManager().showUI(UIManager.ID_UI_LIVE_WEEK_EVENT);
        } else if (id == R.id.live_frag_touch_shift_info_tv_channel) {
            getUIManager().showUI(UIManager.ID_UI_LIVE_CHANNEL_GROUP);
        } else if (id == R.id.live_frag_touch_shift_info_imgv_play_state) {
            // Play and pause are toggled only in shift mode; otherwise the tap only logs the
            // state.
            boolean isShiftMode = getLiveActivity().getStationManager().isShiftMode();
            int state = getLiveActivity().getStationManager().getPlayStatus();
            LogHelper.d(TAG, "onClick isShiftMode = " + isShiftMode + ", state = " + state);
            if (isShiftMode) {
                getLiveActivity().getStationManager().playOrPauseMedia();
                setPlayStateIcon();
            }
        }
    }

    /**
     * Chooses the icon from the play status and drives the refresh loop: statuses 3, 10 and 7 get
     * a glyph icon drawn at runtime and stop the refresh, while any other status gets the resource
     * icon and restarts the 500 ms loop.
     */
    private void setPlayStateIcon() {
        int state = getLiveActivity().getStationManager().getPlayStatus();
        LogHelper.d(TAG, "setPlayStateIcon state = " + state);
        if (state == 3
                || state == 10
                || state == 7) {
            // The glyph icon is built from dp sizes converted to pixels, in white.
            playStateIcon.setImageDrawable(StaticResources.buildIcon(SysUtils.dp2px(38), SysUtils.dp2px(44),
                    Color.WHITE, SysUtils.dp2px(45), "\u25b6"));
            mHandler.removeMessages(MSG_REFRESH_SELF);
        } else {
            playStateIcon.setImageDrawable(getResources().getDrawable(R.drawable.live_touch_play_icon));
            mHandler.removeMessages(MSG_REFRESH_SELF);
            mHandler.sendEmptyMessageDelayed(MSG_REFRESH_SELF, 500);
        }
    }
}
