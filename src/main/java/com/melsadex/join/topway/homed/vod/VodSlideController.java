/*
 * Turns touch drags on the video player into volume, brightness or seek actions. The first drag
 * past the touch slop fixes the mode until onUp: a mostly horizontal drag seeks, while a vertical
 * drag adjusts brightness on the left half of the screen and volume on the right half. Later
 * onScroll calls apply the change through the hosting VideoPlayerActivity and show the matching
 * overlay. onUp ends a seek or hides the overlay, then returns to idle.
 */
package com.melsadex.join.topway.homed.vod;

import android.content.Context;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import cn.melsadex.android.LogHelper;

import com.melsadex.join.topway.homed.live.manager.UIManager;
import com.melsadex.join.topway.homed.vod.video.VideoPlayerListener;

public class VodSlideController {
	static final String TAG = VodSlideController.class.getSimpleName();

	static final int SLIDE_STATE_IDLE = 0;
	static final int SLIDE_STATE_VOLUME = 1;
	static final int SLIDE_STATE_BRIGHTNESS = 2;
	static final int SLIDE_STATE_FAST_FORWARD_REWIND = 3;

	/**
	 * Minimum distance in pixels from the down point before a drag counts as a slide.
	 */
	private final float touchSlop;
	private final int screenWidth;
	private final int screenHeight;

	private VideoPlayerActivity activity;

	private int slideState = SLIDE_STATE_IDLE;

	private long lastDragTime = -1;// 上次滑动事件回调时间
	/**
	 * Direction of the latest seek step, kept so that onUp releases the same direction.
	 */
	private boolean isFastForward;

	public VodSlideController(Context context) {
		if (context instanceof VideoPlayerActivity) {
			this.activity = (VideoPlayerActivity) context;

		}
		// 获取此上下文中ViewConfiguration可用的屏幕密度，大小，滚动距离像素列表的视图
		touchSlop = ViewConfiguration.get(context).getScaledPagingTouchSlop();
		// 获得屏幕的宽高像素
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		LogHelper.d(TAG, "touchSlop = " + touchSlop + ", screenWidth = " + screenWidth + ", screenHeight = " + screenHeight);
	}

	// 处理手势按下事件
	public boolean onDown(MotionEvent e) {
		LogHelper.d(TAG, "onDown getX = " + e.getX() + ", getY = " + e.getY());
		return true;
	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {

		float deltaX = e2.getX() - e1.getX();
		float deltaY = e2.getY() - e1.getY();
		LogHelper.d(TAG, "onScroll e1.getX = " + e1.getX() + ", e1.getY = "
				+ e1.getY() + ", e2.getX = " + e2.getX() + ", e2.getY = "
				+ e2.getY() + ", deltaX = " + deltaX + ", deltaY = " + deltaY
				+ ", distanceX = " + distanceX + ", distanceY = " + distanceY);
		// Deltas are measured from the first point of the gesture, e1, not from the previous
		// event.
		if (Math.abs(deltaX) > touchSlop || Math.abs(deltaY) > touchSlop) {
			// 如果当前状态没有声音，亮度，快进快退这种功能
			if (slideState == SLIDE_STATE_IDLE) {
				if (Math.abs(deltaX) >= Math.abs(deltaY)) {// 横向移动（左右滑动）
					// Equal horizontal and vertical movement counts as horizontal.
					slideState = SLIDE_STATE_FAST_FORWARD_REWIND;
				} else {
					// A vertical drag that starts exactly on the centre line sets no mode, so the
					// state stays idle and the next event tries again.
					if (e1.getX() < screenWidth / 2f) {
						slideState = SLIDE_STATE_BRIGHTNESS;// 屏幕左半屏，调节亮度
					} else if (e1.getX() > screenWidth / 2f) {
						slideState = SLIDE_STATE_VOLUME;
					}
				}
				LogHelper.d(TAG, "onScroll slideState = " + slideState);
			} else if (slideState == SLIDE_STATE_VOLUME) {// 音量
				// Uses the total displacement from e1 on every call, not the step since the last
				// event, and dragging up gives a positive change: 400 px up on a 1080 px screen
				// gives 400*0.25/1080 ≈ 0.093.
				float percentage = (float) (-1 * deltaY * 0.25 / screenHeight);
				activity.getSettingManager().changeVolumeBySlide(
						percentage);
				activity.getUIManager().showUI(UIManager.ID_UI_VOD_VOLUME_BRIGHTNESS, "volume");
			} else if (slideState == SLIDE_STATE_BRIGHTNESS) {// 亮度;
				// Same sign rule with a much smaller factor: 400 px up on a 1080 px screen gives
				// about 0.0072.
				float percentage = (float) (-1 * deltaY * 0.0195 / screenHeight); 
				activity.getSettingManager().changeBrightnessBySlide(percentage,
						activity);
				activity.getUIManager().showUI(UIManager.ID_UI_VOD_VOLUME_BRIGHTNESS,
						"brightness");
			} else if (slideState == SLIDE_STATE_FAST_FORWARD_REWIND) {// 快进快退
				long currentTime = SystemClock.elapsedRealtime();
				// lastDragTime starts at -1, so the first seek event of a drag always passes the
				// 150 ms throttle.
				long delta = currentTime - lastDragTime;
				LogHelper.d(TAG, "onScroll delta = " + delta
						+ ", lastDragTime = " + lastDragTime + ", current = "
						+ currentTime);
				// 回调过于频繁时不执行快进快退
				if (delta >= 150) {
					lastDragTime = SystemClock.elapsedRealtime();

					VideoPlayerListener vpc = activity.videoPlayerControl;
					if (vpc == null) {
						LogHelper.d(TAG, "onScroll vpc is null");
						return false;
					}

					// distanceX is the previous position minus the current one, so a negative
					// value means the finger moved right, which counts as fast forward.
					isFastForward = distanceX < 0;

					LogHelper.d(TAG, "onScroll isFastForward = " + isFastForward);
					if (isFastForward) {
						vpc.fastward();
					} else {
						vpc.backward();
					}

					activity.getUIManager().showUI(UIManager.ID_UI_VOD_SHIFT);
				}
			}
		}
		
		return true;
	}

	// 处理手势抬起事件
	public boolean onUp(View v, MotionEvent event) {
		LogHelper.d(TAG, "onUp getAction = " + event.getAction()
				+ ", slideState = " + slideState);
		if (slideState == SLIDE_STATE_FAST_FORWARD_REWIND) {
			// Resetting lets the next seek drag take its first step without waiting.
			lastDragTime = -1;
			VideoPlayerListener vpc = activity.videoPlayerControl;
			if (vpc == null) {
				LogHelper.d(TAG, "onUp vpc is null");
				return false;
			}

			LogHelper.d(TAG, "onUp isFastForward = " + isFastForward);
			if (isFastForward) {
				// Sends the release that matches the step calls made during the drag.
				vpc.fastwardUp();
			} else {
				vpc.backwardUp();
			}

			isFastForward = false;
		} else if (slideState == SLIDE_STATE_BRIGHTNESS
				|| slideState == SLIDE_STATE_VOLUME) {
			activity.getUIManager().hideUI(UIManager.ID_UI_VOD_VOLUME_BRIGHTNESS);
		}

		// Back to idle, so the next drag chooses its mode again.
		slideState = SLIDE_STATE_IDLE;
		return true;
	}

}
