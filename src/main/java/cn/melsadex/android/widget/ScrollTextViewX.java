/*
 * Scrolls one line of text, like a marquee, on whichever of two drawing surfaces displayMode
 * picks: a SurfaceView for 0, or a TextureView for any other value. When the active surface is
 * created, a single-thread scheduled executor runs a ScrollTask at a fixed rate. Each tick clears
 * the canvas and redraws the text one step further along, or runs the vertical line-by-line mode.
 * The UI thread sets text, paint, textWidth, viewWidth and textY through onMeasure and
 * measureText, and the worker thread reads them. The task counts down times passes, then stops and
 * posts onScrollEnd to the UI thread unless it was canceled.
 */
package cn.melsadex.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.SurfaceTexture;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;

import cn.melsadex.android.Log;
import cn.melsadex.android.util.ThreadUtils;

import ipanel.join.widget.FrameLayout;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class ScrollTextViewX extends FrameLayout implements TextureView.SurfaceTextureListener, SurfaceHolder.Callback {

	public interface OnScrollEndListener {
		public void onScrollEnd();
	}

	/**
	 * Base tick period; the real period is REFRESH_INTERVAL * refreshDelta cast to long, e.g. 16
	 * ms for refreshDelta 1 and 32 ms for 2.
	 */
	private static final int REFRESH_INTERVAL = 16; // ms
	private final String TAG = "ScrollTextViewX";

	// 0: SurfaceView 显示，1: TextureView 显示
	private int displayMode = 0;

	private TextPaint paint = new TextPaint();

	private boolean clickEnable = false;
	private boolean isHorizontal = true;
	/**
	 * 反向移动。正向移动为向左移动，反向移动则是向右移动
	 */
	protected boolean reverseDirection = false;
	/**
	 * 第一次不滚动，而是直接在左侧或者右侧开始滚
	 */
	protected boolean fromBegin = false;

	/**
	 * Gap in px between the end of the text and a trailing copy; zero or negative means no
	 * trailing copy, and each pass then restarts just off the right edge.
	 */
	public int textSpace = -1;

	/**
	 * Pixels moved per tick, scaled by refreshDelta; setSpeed clamps its input to 0.1..20 and
	 * divides it by 2.4.
	 */
	private float speed = 1;

	/**
	 * Scales both the tick period and the step per tick, so the speed in pixels per second stays
	 * the same while the frame rate changes.
	 */
	public float refreshDelta = 1.f;

	private String text = "";

	private float textSize = 15;

	private int textColor = 0xff000000;

	/**
	 * Passes left to scroll; startScroll turns any value of zero or less into Integer.MAX_VALUE.
	 */
	private int times = Integer.MAX_VALUE;

	private int viewWidth = 0;
	private int viewHeight = 0;

	private float textWidth = 0;

	private float density = 1.0f;

	private float textY = 0;

	/**
	 * Distance from "text just off the right edge" to "text fully past the left edge"; measureText
	 * recomputes it.
	 */
	private float viewWidth_plus_textLength = 0;

	/**
	 * 0 is a plain marquee; 1 draws text narrower than the view once at x 0 and stops, and shakes
	 * text only slightly wider than the view.
	 */
	public int scrollStrategy = 0;

	/**
	 * Under strategy 1, text wider than the view but narrower than this multiple of it shakes
	 * instead of looping, e.g. below 500 px for a 400 px view.
	 */
	public float shakeScrollLimit = 1.25f;

	public int shakeScrollStopTime = 1000;

	/**
	 * When 1, the surface is cleared on pauseScroll and when a stopped task next ticks.
	 */
	public int clearOnPause = 0;

	protected OnScrollEndListener onScrollEndListener;

	/**
	 * Holds all position state for one run; startExecutor and startScroll build a new instance, so
	 * every start begins from a fresh position.
	 */
	protected class ScrollTask implements Runnable {

		boolean bStop = false;
		/**
		 * bStop makes the next tick cancel the schedule; bCanceled keeps a stopped task from
		 * firing the end listener.
		 */
		boolean bCanceled = false; // 被取消后不再回调滚动结束监听

		/**
		 * Distance moved so far: forward mode draws at x = viewWidth - textX, reverse mode at x =
		 * textX - textWidth.
		 */
		private float textX = 0;

		/**
		 * For very long text, textIndex is the first character drawn and scrolledX is minus the
		 * total width of the skipped characters.
		 */
		private float scrolledX = 0;
		private int textIndex = 0;

		private int time = 0;

		/**
		 * Sign (+1 or -1) of each textX step in shake mode.
		 */
		private int shakeDirection = 1;

		/**
		 * visibleCount is how many "1" glyphs fit across the view, e.g. 400 / 10 = 40; it caps how
		 * many characters a long-text frame draws. With fromBegin, textX is chosen so the first
		 * frame puts the text's left edge at x 0 in either direction.
		 */
		public ScrollTask(int t) {
			time = t;
			visibleCount = (int) (viewWidth / paint.measureText("1"));
			if (fromBegin && isHorizontal) {
				if (reverseDirection) {
					textX = textWidth;
				} else {
					textX = viewWidth;
				}
			}
		}

		@Override
		public void run() {
			Thread.currentThread().setPriority(Thread.MIN_PRIORITY); // 最低优先级运行
			// cancel(false) ends the periodic schedule without interrupting the tick that is
			// running.
			if (bStop) { // 停止滚动
				if (clearOnPause == 1) {
					clearDisplay();
				}
				scrollFuture.cancel(false);
				return;
			}

			if (isHorizontal) {
				// Returns before the countdown, so this static case never fires the end listener.
				if (scrollStrategy == 1 && viewWidth > 0 && viewWidth > textWidth) { // 居中显示
					draw(0, textY);
					bStop = true;
					scrollFuture.cancel(false);
					Log.d(TAG, "stop scrolling for strategy " + scrollStrategy);
					return;
				}
				if (reverseDirection) {
					draw(-textWidth + textX, textY);
				} else {
					draw(viewWidth - textX, textY);
				}
				// Shake mode bounces textX between viewWidth and textWidth. For a 400 px view and
				// 450 px text, forward x stays between 0 and -50. A task that starts at textX 0
				// snaps to viewWidth on its first tick, which counts as a bounce.
				if (scrollStrategy == 1 && textWidth > viewWidth && textWidth < shakeScrollLimit * viewWidth) { // 抖动滚动
					boolean bShake = false;
					textX += shakeDirection * speed * refreshDelta;
					if (textX > textWidth) { // 向右
						shakeDirection = -1; // 反向
						textX = textWidth;
						bShake = true;
					} else if (textX < viewWidth) { // 向左
						shakeDirection = 1; // 反向
						textX = viewWidth;
						bShake = true;
					} 
					if (bShake) {
						time--; // 滚一次算一次
						try {
							// The sleep holds the executor's only thread, so no frames are drawn
							// during the pause.
							Thread.sleep(shakeScrollStopTime);
						} catch (InterruptedException e) {
						}
					}
				}
				else {
					textX += speed * refreshDelta;
					// The text is past the left edge. With a gap, restart where the trailing copy
					// already sits (x = 0, or viewWidth - textWidth in reverse). Otherwise restart
					// just off the right edge (textX 0 gives x = viewWidth). The skip state for long
					// text is reset too.
					if (textX > viewWidth_plus_textLength + (textSpace > 0 ? textSpace : 0)) {
						scrolledX = 0;
						textIndex = 0;
						if (textSpace > 0) {
							if (reverseDirection) {
								textX = viewWidth; // 从拖尾文本所在的位置开始
							} else {
								textX = viewWidth;
							}
						} else {
							textX = 0;
						}
						// Each completed pass counts one toward times; e.g. view 400, text 300,
						// gap 50 restarts once textX passes 750.
						time--;
					}
				}
			} else { // 垂直滚动
				// One call scrolls every line through while blocking this tick, and the whole
				// sweep counts as a single pass.
				drawVerteclScroll();
				time--;
			}
			if (time <= 0) {
				bStop = true;
				// pauseScroll and startScroll cancel with interruption, so a forced stop ends here
				// without a callback; interrupted() also clears the flag.
				if (Thread.interrupted()) {
					return;
				}
				if (bCanceled) {
					return;
				}
				if (onScrollEndListener != null) {
					post(new Runnable() {
						@Override
						public void run() {
							// Rechecked on the UI thread because the listener may have been
							// cleared after the post.
							if (onScrollEndListener != null)
								onScrollEndListener.onScrollEnd();
						}
					});
				}
			}
		}

		private int visibleCount;

		// 垂直滚动，逐行从下往上滚过，每行在中间位置停留一段时间
		private void drawVerteclScroll() {
			// Used only to find where lines break at viewWidth; every line is then drawn at x 0.
			StaticLayout mTextLayout = new StaticLayout(text, paint, viewWidth, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false);

			float height = getFontHeight();
			// Baseline that centres a line vertically, e.g. (40 + 20) / 2 - 5 = 25 for height 40,
			// size 20 and descent 5.
			int GPoint = (int) ((viewHeight + height) / 2 - paint.descent());

			for (int n = 0; n < mTextLayout.getLineCount(); n++) {
				// The baseline moves down in 3 px steps from below the view to above it, and each
				// step is drawn as its own frame with no wait between steps other than the hold
				// below.
				for (float i = viewHeight + height; i > -height; i -= 3) {
					Canvas canvas = lockCanvas();
					if (canvas != null) {
						try {
							canvas.drawColor(0, PorterDuff.Mode.CLEAR);
							canvas.drawText(text, mTextLayout.getLineStart(n), mTextLayout.getLineEnd(n), 0, i, paint);
						} finally {
							unlockCanvasAndPost(canvas);
						}
					}
					if (i - GPoint < 4 && i - GPoint > 0) {
						try {
							// Hold time is 3000 * refreshDelta / speed ms, e.g. 3000 ms at speed
							// 1; an interrupt abandons the remaining lines.
							Thread.sleep((long) (10.0f / speed * refreshDelta * 300));// 停留时间
						} catch (InterruptedException e) {
							return;
						}
					}
				}
			}
		}

		/**
		 * Skips the frame silently when the surface is unavailable or locking fails, so a frame
		 * can be lost while the surface is being created or destroyed.
		 */
		public synchronized void draw(float X, float Y) {
			String text = ScrollTextViewX.this.text;
			Canvas canvas = null;
			try {
				if (!isAvailable()) {
					return;
				}
				canvas = lockCanvas();
			} catch (Exception e) {
			}

			if (canvas == null) {
				return;
			}

			try {
				canvas.drawColor(0, PorterDuff.Mode.CLEAR);

				if (isHorizontal) {
					if(textWidth > viewWidth * 2) { // 文本宽度超过view的2倍时，只绘制要显示的部分
						// Resets the skip state when the text has become shorter than the saved
						// index.
						if (textIndex > text.length()) {
							textIndex = 0;
							scrolledX = 0;
						}
						float tempX = X;
						// When X grows (reverse direction), skipped characters that are visible again are restored.
						while (textIndex > 0 && X > scrolledX) {
							textIndex--;
							scrolledX += paint.measureText(text, textIndex, textIndex + 1);
						}
						if(tempX < 0) {
							// X表示的是绘制起点的x坐标，要实现往左移走的效果，那么scrolledX始终都小于X
							// 为了简化实现，可以认为每个英文字母都有相等的宽度，那么可以累计需要绘制开始的偏移
							// textIndex是真正要开始绘制的字符
							while(X < scrolledX && textIndex < text.length()) {
								float charWidth = paint.measureText(text, textIndex, textIndex+1);
								if(scrolledX - charWidth < X) { // 这是为了让最后出来显示的字母是完整显示的
									break;
								}
								textIndex++;
								scrolledX -= charWidth;
							}
							tempX = (X - scrolledX);
						}

						// 只绘制从textIndex开始的最多visibleCount个字符
						canvas.drawText(text, textIndex, Math.min(text.length(), textIndex + visibleCount),
								tempX, Y, paint);
					} else {
						canvas.drawText(text, X, Y, paint);
					}
					// The trailing copy is drawn only with a positive gap, and never while the
					// text is shaking.
					if (textSpace > 0 && (scrollStrategy == 0 || textWidth > shakeScrollLimit * viewWidth)) {
						if (reverseDirection) {
							// Once the leading copy's left edge is past the gap, a copy is drawn
							// one text width plus gap to its left, e.g. at -250 for X 100, text
							// 300, gap 50.
							if (X > textSpace) {
								X = X - textWidth - textSpace;
								canvas.drawText(text, X, Y, paint);
							}
						} else {

							// The copy appears once the gap behind the text has fully entered from
							// the right; a second copy is added when the first has also moved
							// fully in.
							if (textX > textWidth + textSpace) {
								X = (textWidth + X + textSpace);
								canvas.drawText(text, 0, Math.min(text.length(), visibleCount), X, Y, paint);
							}

							if (textX > (textWidth + textSpace) * 2) {
								X = (textWidth + X + textSpace);
								canvas.drawText(text, 0, Math.min(text.length(), visibleCount), X, Y, paint);
							}
						}
					}
				}

			} finally {
				// Reached only with a locked canvas, since a null canvas returns earlier.
				unlockCanvasAndPost(canvas);
			}
		}
	}

	/**
	 * The running task and its future; stopExecutor and pauseScroll keep the reference after
	 * stopping it.
	 */
	private ScrollTask scrollTextThread;
	private ScheduledExecutorService scheduledExecutorService;
	private ScheduledFuture<?> scrollFuture;
	private SurfaceView surfaceView;
	private TextureView textureView;

	/**
	 * The SurfaceView is translucent and placed on top, so clearing it shows what lies behind.
	 * Both surface listeners are registered so surface creation can start the executor.
	 */
	public ScrollTextViewX(Context context, AttributeSet attrs) {
		super(context, attrs);

		surfaceView = new SurfaceView(context);
		textureView = new TextureView(context);
		textureView.setOpaque(false);
		textureView.setVisibility(View.GONE);
		textureView.setSurfaceTextureListener(this);
		surfaceView.getHolder().addCallback(this);
		surfaceView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
		surfaceView.setZOrderOnTop(true);
		addView(textureView);
		addView(surfaceView);

		setDisplayMode(displayMode);
		paint.setColor(textColor);
		paint.setTextSize(textSize);
		DisplayMetrics metric = getResources().getDisplayMetrics();
		density = metric.density; // 屏幕密度（0.75 / 1.0 / 1.5）
	}

	public ScrollTextViewX(Context context) {
		this(context, null);
	}

	/**
	 * Changing the mode while an executor runs stops it first, so lock and unlock never go to
	 * different surfaces; scrolling restarts from the new surface's creation callback.
	 */
	public void setDisplayMode(int displayMode) {
		if (null != scheduledExecutorService && this.displayMode != displayMode) {
			stopExecutor();
		}
		Log.d(TAG, "setDisplayMode " + displayMode);
		this.displayMode = displayMode;
		if (displayMode == 0) {
			surfaceView.setVisibility(View.VISIBLE);
			textureView.setVisibility(View.GONE);
		} else {
			surfaceView.setVisibility(View.GONE);
			textureView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Only the active child is forwarded the visibility; the hidden one stays GONE.
	 */
	@Override
	public void setVisibility(int visibility) {
		if (displayMode == 0) {
			surfaceView.setVisibility(visibility);
		} else {
			textureView.setVisibility(visibility);
		}
		super.setVisibility(visibility);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// Height becomes the rounded-up font height within the spec, e.g. 24 px for 24 px text
		// under AT_MOST 100.
		setMeasuredDimension(getMeasuredWidth(), resolveSize(getFontRealHeight(), heightMeasureSpec));

		viewWidth = getMeasuredWidth();
		viewHeight = getMeasuredHeight();

		if (isHorizontal) {
			measureText();
		}
	}

	/**
	 * Null text returns early, keeping the previous width and baseline. textY centres the baseline
	 * using text size and descent, shifted by the top padding minus the bottom padding.
	 */
	public void measureText() {
		if (null == text) {
			return;
		}

		textWidth = paint.measureText(text);
		viewWidth_plus_textLength = viewWidth + textWidth;

		textY = (viewHeight + getFontHeight()) / 2 + getPaddingTop() - getPaddingBottom() - paint.descent();
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
		if (displayMode == 1) {
			clearDisplay();
			startExecutor();
		}
		Log.d(TAG, "onSurfaceTextureAvailable " + surface);
		// In mode 1 this replaces the task startExecutor just made, recreating the executor with a
		// 100 ms start; with no executor it only stores times.
		if (!TextUtils.isEmpty(text)) {
			startScroll(times);
		}
	}

	/**
	 * The first tick comes after 1000 ms; the single thread keeps ticks from overlapping.
	 */
	private void startExecutor() {
		scheduledExecutorService = ThreadUtils.newScheduledExecutor(1, "ScrollTextViewX");
		scrollTextThread = new ScrollTask(times);
		scrollFuture = scheduledExecutorService.scheduleAtFixedRate(scrollTextThread, 1000, (long) (REFRESH_INTERVAL * refreshDelta),
				TimeUnit.MILLISECONDS);
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		Log.d(TAG, "onSurfaceTextureDestroyed " + surface);
		if (displayMode == 1) {
			stopExecutor();
		}
		Log.d(TAG, "onSurfaceTextureDestroyed end");
		// Returning true lets the TextureView release the SurfaceTexture.
		return true;
	}

	/**
	 * Requires a live executor; it waits at most 100 ms for the worker, and bCanceled is not set
	 * here.
	 */
	private void stopExecutor() {
		if (scrollTextThread != null) {
			scrollTextThread.bStop = true;
			scrollFuture.cancel(true);
		}
		scheduledExecutorService.shutdown();
		try {
			scheduledExecutorService.awaitTermination(100, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		scheduledExecutorService = null;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {
	}

	/**
	 * Text size truncated to int, used as a rough line height; getFontRealHeight instead rounds
	 * descent minus ascent up.
	 */
	public int getFontHeight() {
		return (int) paint.getTextSize();
	}

	public int getFontRealHeight() {
		Paint.FontMetrics fm = paint.getFontMetrics();
		return (int) Math.ceil(fm.descent - fm.ascent); // 实际字符高度
	}

	/**
	 * Stores times even with no executor, so a later surface creation uses it. A previous task is
	 * canceled, which suppresses its callback, and the executor is recreated; the new task starts
	 * after 100 ms.
	 */
	public void startScroll(int times) {
		Log.d(TAG, "startScroll times = " + times + ", displayMode = " + displayMode);
		if (times <= 0) {
			this.times = Integer.MAX_VALUE;
		} else {
			this.times = times;
		}
		if (scheduledExecutorService == null) {
			return;
		}
		Log.d(TAG, "startScroll scrollTextThread = " + scrollTextThread);
		if (scrollTextThread != null) {
			scrollTextThread.bCanceled = true; // 取消绘制
			scrollTextThread.bStop = true; // 停止线程
			scrollFuture.cancel(true); // 强制停止
			scheduledExecutorService.shutdown();
			try {
				scheduledExecutorService.awaitTermination(100, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			scheduledExecutorService = ThreadUtils.newScheduledExecutor(1, "ScrollTextViewX");
		}
		scrollTextThread = new ScrollTask(this.times);
		scrollFuture = scheduledExecutorService.scheduleAtFixedRate(scrollTextThread, 100, (long) (REFRESH_INTERVAL * refreshDelta),
				TimeUnit.MILLISECONDS);
	}

	/**
	 * Keeps the executor alive; a later startScroll replaces the stopped task.
	 */
	public void pauseScroll() {

		if (scrollTextThread != null) {
			Log.d(TAG, "pauseScroll scrollTextThread = " + scrollTextThread);
			scrollTextThread.bCanceled = true; // 取消绘制
			scrollTextThread.bStop = true; // 停止线程
			scrollFuture.cancel(true); // 强制停止
			if (clearOnPause == 1) {
				clearDisplay(); // 清除显示
			}
		}
	}

	/**
	 * The running task picks up the new text on its next tick, with no restart and no relayout.
	 */
	public void setText(String text) {
		Log.d(TAG, "setText text = " + text);
		this.text = text;
		measureText();
	}

	public String getText() {
		return text;
	}

	public void setSpeed(float speed) {
		// E.g. 12 gives 5 px per tick; 100 is clamped to 20, giving about 8.33.
		this.speed = Math.min(20, Math.max(0.1f, speed)) / 2.4f; // 取值0.1~20
	}

	public void setHorizontal(boolean isHorizontal) {
		this.isHorizontal = isHorizontal;
	}

	public void setReverseDirection(boolean reverseDirection) {
		this.reverseDirection = reverseDirection;
	}

	public void setFromBegin(boolean fromBegin) {
		// Read only when a ScrollTask is built, unlike the direction flags, which each tick reads.
		this.fromBegin = fromBegin;
	}

	/**
	 * Unlike the texture path, this starts with the stored times and does not call startScroll.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.d(TAG, "surfaceCreated");
		if (displayMode == 0) {
			clearDisplay();
            startExecutor();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.d(TAG, "surfaceDestroyed");
		if (displayMode == 0) {
			stopExecutor();
		}
	}

	public void setOnScrollEndListener(OnScrollEndListener onScrollEndListener) {
		this.onScrollEndListener = onScrollEndListener;
	}

	/**
	 * displayMode is read at call time, so it must not change between lockCanvas and this call.
	 */
	private void unlockCanvasAndPost(Canvas canvas) {
		if(displayMode == 0) {
			surfaceView.getHolder().unlockCanvasAndPost(canvas);
		} else {
			textureView.unlockCanvasAndPost(canvas);
		}
	}

	private boolean isAvailable() {
		if(displayMode == 0) {
			Surface surface = surfaceView.getHolder().getSurface();
			return surface != null && surface.isValid();
		} else {
			return textureView.isAvailable();
		}
	}

	private Canvas lockCanvas() {
		if(displayMode == 0) {
			return surfaceView.getHolder().lockCanvas();
		} else {
			return textureView.lockCanvas();
		}
	}

	/**
	 * Clears to transparent; both the UI thread and the worker call it.
	 */
	public synchronized void clearDisplay() {
		Canvas canvas = null;
		try {
			if (!isAvailable()) {
				return;
			}
			canvas = lockCanvas();
		} catch (Exception e) {
		}
		if(canvas == null) {
			return;
		}
		try {
			Log.d(TAG, "clearDisplay displayMode = " + displayMode);
			canvas.drawColor(0, PorterDuff.Mode.CLEAR);
		} finally {
			unlockCanvasAndPost(canvas);
		}
	}

	public void setTextColor(int color) {
		this.textColor = color;
		paint.setColor(color);
	}

	public void setTextSize(float size) {
		textSize = size;
		paint.setTextSize(size);
		measureText();
		// Relayout is needed because the measured height follows the font height.
		requestLayout();
	}

	public void setTextSize(int unit, float size) {
		setTextSize(TypedValue.applyDimension(unit, size, getResources().getDisplayMetrics()));
	}

	/**
	 * Returns the live paint, so changes show on the next frame, but textWidth stays stale until
	 * measureText.
	 */
	public Paint getPaint() {
		return paint;
	}
}
