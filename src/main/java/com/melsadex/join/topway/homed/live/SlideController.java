/*
 * Turns touch drags on the live playback screen into volume, brightness, seek, channel-switch and
 * enter-shift actions on the owning LiveActivity. The first onScroll call whose offset from the
 * start point passes the touch slop picks a mode and stores it in slideState. Later onScroll calls
 * act on that mode, and onUp finishes the action and resets to idle. Horizontal drags seek or
 * enter shift play depending on the station manager's shift mode, while vertical drags are split
 * by their starting x into screen thirds. lastDragTime and nextPlayChannel carry state between
 * scroll calls and onUp.
 */
package com.melsadex.join.topway.homed.live;

import android.content.Context;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import cn.melsadex.android.LogHelper;

import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.topway.homed.live.datasource.AbsChannel;
import com.melsadex.join.topway.homed.live.manager.UIManager;

@SuppressWarnings({"unused", "FieldCanBeLocal", "ConstantConditions"})
public class SlideController {
    static final String TAG = SlideController.class.getSimpleName();

    // Set only when the constructor's context is a LiveActivity; every gesture branch that acts on
    // playback or UI goes through it, so it must be a LiveActivity.
    private LiveActivity activity;

    // Modes of the current drag; only IDLE lets onScroll choose a new mode, and onUp always
    // returns to IDLE.
    static final int SLIDE_STATE_IDLE                 = 0;
    static final int SLIDE_STATE_VOLUME               = 1;
    static final int SLIDE_STATE_BRIGHTNESS           = 2;
    static final int SLIDE_STATE_FAST_FORWARD_REWIND  = 3;
    static final int SLIDE_STATE_SWITCH_CHANNEL       = 4;
    static final int SLIDE_STATE_ENTER_SHIFT          = 5;

    private int slideState = SLIDE_STATE_IDLE;

    // Screen size and slop are read once at construction and used for every later gesture.
    private final float touchSlop;
    private final int screenWidth;
    private final int screenHeight;

    public SlideController(Context context) {
        if (context instanceof LiveActivity) {
            this.activity = ((LiveActivity) context);
        }

        final ViewConfiguration configuration = ViewConfiguration.get(context);
        // The paging slop is the minimum offset from the drag's start before any mode is picked or
        // any action taken.
        touchSlop = configuration.getScaledPagingTouchSlop();

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;

        LogHelper.d(TAG, "touchSlop = " + touchSlop +
                ", screenWidth = " + screenWidth +
                ", screenHeight = " + screenHeight);

    }

    public boolean onDown(MotionEvent e) {
        LogHelper.d(TAG, "onDown getX = " + e.getX() +
                ", getY = " + e.getY() +
                ", slideState = " + slideState);

        return true;
    }

    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // Offsets are measured from the gesture's start event, so they grow over the drag rather
        // than being per-event steps.
        final float deltaX = e2.getX() - e1.getX();
        final float deltaY = e2.getY() - e1.getY();

        LogHelper.d(TAG, "onScroll e1.getX = " + e1.getX() +
                ", e1.getY = " + e1.getY() +
                ", e2.getX = " + e2.getX() +
                ", e2.getY = " + e2.getY() +
                ", deltaX = " + deltaX +
                ", deltaY = " + deltaY +
                ", distanceX = " + distanceX +
                ", distanceY = " + distanceY);

        // Either axis may pass the slop, and then the larger axis decides the direction; with a
        // slop of 24, a move of (30, 10) counts as horizontal.
        if (Math.abs(deltaX) > touchSlop || Math.abs(deltaY) > touchSlop) {
            switch (slideState) {
                // Choosing a mode does not act on this event; the action starts on the next
                // scroll. If no mode is chosen (a rightward drag outside shift mode, or a
                // middle-third vertical drag in shift mode), the state stays idle and a later
                // scroll decides again.
                case SLIDE_STATE_IDLE:
                    // 判断初始位置
                    if (Math.abs(deltaX) >= Math.abs(deltaY)) {
                        // 左右
                        boolean isShiftMode = activity.getStationManager().isShiftMode();

                        LogHelper.d(TAG, "onScroll isShiftMode1 = " + isShiftMode);

                        if (isShiftMode) {
                            // 回看 - 左右滑动调整进度
                            slideState = SLIDE_STATE_FAST_FORWARD_REWIND;
                        } else {
                            // 左滑，显示回看页面
                            if (distanceX > 0) {
                                // Only when the latest step's distanceX is positive.
                                slideState = SLIDE_STATE_ENTER_SHIFT;
                            }
                        }
                    } else if (e1.getX() < screenWidth / 3f) {
                        // 屏幕左方1/3区域 - 上下滑动调整亮度
                        slideState = SLIDE_STATE_BRIGHTNESS;
                    } else if (e1.getX() > screenWidth / 3f * 2) {
                        // 屏幕右方1/3区域 - 上下滑动调整音量
                        slideState = SLIDE_STATE_VOLUME;
                    } else {
                        // 屏幕中间区域 - 上下滑动切换频道

                        boolean isShiftMode = activity.getStationManager().isShiftMode();

                        LogHelper.d(TAG, "onScroll isShiftMode2 = " + isShiftMode);

                        // In shift mode a middle-third vertical drag picks no mode.
                        if (!isShiftMode) {
                            slideState = SLIDE_STATE_SWITCH_CHANNEL;
                        }
                    }

                    LogHelper.d(TAG, "onScroll slideState = " + slideState);

                    break;
                // The total drag is used each time, so dragging up half the screen (deltaY = -0.5
                // × height) passes 0.125; upward drags give positive steps.
                case SLIDE_STATE_VOLUME:
                    // 音量：-0.25 乘以滑动距离占屏幕高度的比例
                    float vstep = (float) (-0.25 * deltaY / screenHeight);

                    activity.getSettingManager().changeVolumeBySlide(vstep);
                    activity.getUIManager().showUI(UIManager.ID_UI_LIVE_VOLUME_BRIGHTNESS, "volume");
                    break;
                case SLIDE_STATE_BRIGHTNESS:
                    // 亮度：deltaParam 乘以滑动距离占屏幕高度的比例
                    double deltaParam = -0.0195;
                    // Dragging up the full screen height gives a step of 0.0195.
                    float step = (float) (deltaParam * deltaY / screenHeight);

                    activity.getSettingManager().changeBrightnessBySlide(step, activity);
                    activity.getUIManager().showUI(UIManager.ID_UI_LIVE_VOLUME_BRIGHTNESS, "brightness");
                    break;
                case SLIDE_STATE_FAST_FORWARD_REWIND:
                    final long current = SystemClock.elapsedRealtime();
                    final long delta = current - lastDragTime;
                    LogHelper.d(TAG, "onScroll delta = " + delta +
                            ", lastDragTime = " + lastDragTime +
                            ", current = " + current);
                    // Throttles seek steps to one per 80 ms. With calls at 1000, 1050 and 1090 ms,
                    // the first fires because lastDragTime starts at -1, the second is skipped (50
                    // ms), and the third fires (90 ms).
                    if (delta >= 80) {
                        lastDragTime = SystemClock.elapsedRealtime();
                        // The argument is true when the latest step's distanceX is negative.
                        activity.getStationManager().startDragMedia(distanceX < 0);
                    }
                    break;
                case SLIDE_STATE_SWITCH_CHANNEL:
                    AbsChannel play = activity.getStationManager().getPlayChannel();
                    // Each scroll overwrites the target, stepping +1 when distanceY is positive
                    // and -1 otherwise from the playing channel. The switch happens only in onUp.
                    nextPlayChannel = activity.getDataManager().caculateChannelChange(
                            distanceY > 0 ? 1 : -1,
                            activity.getStationManager().getPlayCircle(),
                            play);
                    break;
                case SLIDE_STATE_ENTER_SHIFT:
                    // Each later scroll while in this mode repeats this call.
                    activity.startShiftPlayByMode(-1, 0);
                    break;
            }
        }

        return true;
    }

    // 记录上次拖动事件
    private long lastDragTime = -1;

    // 记录将要播放的频道变量
    private AbsChannel nextPlayChannel;

    // Acts on the mode chosen during the drag; the View argument is not used.
    public boolean onUp(View v, MotionEvent event) {
        LogHelper.d(TAG, "onUp getAction = " + event.getAction() + ", slideState = " + slideState);

        switch (slideState) {
            case SLIDE_STATE_FAST_FORWARD_REWIND:
                // Resetting to -1 lets the first seek step of the next drag fire without waiting.
                lastDragTime = -1;
                activity.getStationManager().stopDragMedia();
                break;
            case SLIDE_STATE_SWITCH_CHANNEL:
                LogHelper.d(TAG, "onUp nextPlayChannel = " + nextPlayChannel);
                if (nextPlayChannel != null) {
                    activity.getStationManager().switchTVChannel(nextPlayChannel);
                    // The UI id comes from config key live.ch_up_down.ui, defaulting to 13.
                    activity.getUIManager().showUI(BusinessConfig.getExtIntOption("live.ch_up_down.ui", 13), null);
                }
                break;
            case SLIDE_STATE_VOLUME:
            case SLIDE_STATE_BRIGHTNESS:
                // Volume and brightness share ID_UI_LIVE_VOLUME_BRIGHTNESS, so one hide covers both.
                activity.getUIManager().hideUI(UIManager.ID_UI_LIVE_VOLUME_BRIGHTNESS);
                break;
        }

        // Resetting here means the next drag picks its mode afresh, even after an idle drag.
        slideState = SLIDE_STATE_IDLE;

        return true;
    }

}
