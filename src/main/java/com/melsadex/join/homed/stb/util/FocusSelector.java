/*
 * Draws a focus highlight drawable around the focused child of a host ViewGroup, moving its bounds
 * from the previous focus to the new one and scaling focused views up. drawSelector finds the
 * focused view and builds a target rectangle in host coordinates, enlarged by the drawable padding
 * and the zoom amount. It then interpolates the selector bounds between begin and target using
 * animProgress, which an InvalidateAnimation started on the host advances. translateViews keeps a
 * set of scaled views: the focused one follows animProgress, and views that lost focus shrink back
 * and are dropped at zero or once detached.
 */
package com.melsadex.join.homed.stb.util;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;

import cn.melsadex.android.util.ScreenUtils;
import cn.melsadex.android.util.ViewGroupSelector;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;

public class FocusSelector extends ViewGroupSelector {
	private static final String TAG = FocusSelector.class.getSimpleName();
	/**
	 * Insertion order is kept, and each view appears at most once because ViewAnimProgress
	 * equality and hash use the view alone.
	 */
	protected HashSet<ViewAnimProgress> zoomingViews = new LinkedHashSet<FocusSelector.ViewAnimProgress>();
	/**
	 * Extra scale fraction: a focused view grows toward 1 + zoom, and the selector grows by zoom
	 * times the focused rect.
	 */
	private float zoom;
	private boolean drawSelector = true;

	/**
	 * Pairs a view with its last applied progress (0 to 1) and a ZoomTranslator fixed to the zoom
	 * value current at creation.
	 */
	class ViewAnimProgress {
		View view;
		float progress;
		IFocusTranslator focusTranslator;

		public ViewAnimProgress(View v, float zoom) {
			view = v;
			focusTranslator = new ZoomTranslator(zoom);
		}

		@Override
		public boolean equals(Object o) {
			if (o instanceof ViewAnimProgress) {
				return this.view == ((ViewAnimProgress) o).view;
			}
			return super.equals(o);
		}

		@Override
		public int hashCode() {
			return view.hashCode();
		}

	}

	public FocusSelector(ViewGroup host) {
		super(host);
	}

	/**
	 * Turning drawing on only repaints; turning it off clears the target and empties the set of
	 * scaled views.
	 */
	public void setDrawSelector(boolean drawSelector) {
		if (drawSelector) {
			this.drawSelector = drawSelector;
			host.postInvalidate();
		} else {
			if (zoomingViews.size() > 0) {
				target.setEmpty();
				Iterator<ViewAnimProgress> iter = zoomingViews.iterator();
				while (iter.hasNext()) {
					ViewAnimProgress vap = iter.next();
					final View view = vap.view;
					if (zoom > 0.0F) {
						ValueAnimator scaleAnim = ValueAnimator.ofFloat(1.0F, 0.0F);
						scaleAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
							@Override
							public void onAnimationUpdate(ValueAnimator animation) {
								float value = (Float) animation.getAnimatedValue();
								// The value runs from 1 to 0, so with zoom 0.1 the scale eases
								// from 1.1 back to 1.0 over 200 ms.
								float calcZoom = zoom * value + 1.0F;
								view.setScaleX(calcZoom);
								view.setScaleY(calcZoom);
							}
						});
						scaleAnim.setDuration(200L);
						scaleAnim.start();
					}
					// The entry is removed at once; the running animation keeps its own final
					// reference to the view.
					iter.remove();
				}
			}
			this.drawSelector = drawSelector;
		}
	}

	@Override
	public void setFocusZoom(float zoom) {
		this.zoom = zoom;
	}

	@Override
	public void beforeDispatchDraw(Canvas canvas) {
		if (drawSelector) {
			super.beforeDispatchDraw(canvas);
		}
	}

	@Override
	public void afterDispatchDraw(Canvas canvas) {
		if (drawSelector) {
			super.afterDispatchDraw(canvas);
		}
	}

	@Override
	protected void drawSelector(Canvas canvas) {
		if (selector == null || host == null) {
			return;
		}
		Drawable selector = this.selector;
		View focus = null;
		// Priority is an explicit selectorHost, then a host implementing ISelectorHost, then
		// host.findFocus; the first two may supply a per-view drawable.
		if (selectorHost != null) {
			focus = selectorHost.getSelectorView(host);
			if (focus != null) {
				selector = selectorHost.getSelector(focus);
			}
		} else if (host instanceof ISelectorHost) {
			focus = ((ISelectorHost) host).getSelectorView(host);
			if (focus != null) {
				selector = ((ISelectorHost) host).getSelector(focus);
			}
		} else {
			focus = host.findFocus();
		}
		if (focus != null && selector != null && focus != host) {// 有焦点
			selector.getPadding(padding);

			boolean isAdapterView = focus instanceof AdapterView;
			// Use the adapter's selected child; without one, the adapter view's own focused rect
			// is used instead.
			if (isAdapterView) {
				View selectView = ((AdapterView<?>) focus).getSelectedView();
				if (selectView != null) {
					focus = selectView;
					isAdapterView = false;
				}
			}

			int focusLeft = ScreenUtils.getLeftInWindow(focus, host);
			int focusTop = ScreenUtils.getTopInWindow(focus, host);

			if (isAdapterView) {
				focus.getFocusedRect(subFocusRect);
				focusLeft += subFocusRect.left;
				focusTop += subFocusRect.top;
			}

			int focusWidth = isAdapterView ? subFocusRect.width() : focus.getWidth();
			int focusHeight = isAdapterView ? subFocusRect.height() : focus.getHeight();

			// Padding pushes the rect outward: focus at (100,50) sized 200x100 with padding 10
			// gives 90,40,310,160.
			tempRect.set(//
					focusLeft - padding.left, //
					focusTop - padding.top, //
					focusLeft + focusWidth + padding.right,//
					focusTop + focusHeight + padding.bottom);
			// Keeps the rect before zoom growth, used as the start bounds when selector movement
			// is disabled.
			tempRect0.set(tempRect);
			translateSelector(tempRect, focus);

			if (enableSelectorAnimation && !tempRect.equals(target)) {// 目标改变了
				if (multiSelectorTransitionEnabled && isSelectorChanged(selector) && lastSelector != null) {// 切换selector绘，初始范围指定为上一个view的有效大小
					Drawable dd = lastSelector.get();
					if (dd != null) {
						selector.setBounds(dd.getBounds());
					}
				}

				if (isFocusChanged(focus) && animDuration != 0) {// 焦点改变了
					if (disableSelectorMovement) {
						begin.set(tempRect0);
					} else {
						selector.copyBounds(begin);
					}
					// With no earlier target or start bounds, the selector jumps straight to the
					// target without animating.
					if (!target.isEmpty() && !begin.isEmpty()) {// 从当前处理starTime == 0,其它情况都是连续重绘
						animProgress = 0.0F;
						Animation animation = host.getAnimation();
						if (animation != null) {
							animation.cancel();
						}
						// Posting defers the start until after this draw pass.
						host.post(new Runnable() {
							@Override
							public void run() {
								host.startAnimation(new InvalidateAnimation());
							}
						});
					}
					if (bringFocusToFront) {
						focus.bringToFront();
					}
					target.set(tempRect);
					lastFocus = new WeakReference<View>(focus);
					lastSelector = new WeakReference<Drawable>(selector);
				} else if (animProgress < 1.0F) {// 动画绘制中，再次触发了焦点改变
					target.set(tempRect);
				}
			}

			if (!mFreezeSelector) {// 限定selector范围
				// Linear interpolation: begin.left 0, target.left 100 and progress 0.25 give left
				// 25.
				if (animProgress < 1.0F) {
					selector.setBounds(//
							(int) (begin.left + (target.left - begin.left) * animProgress),//
							(int) (begin.top + (target.top - begin.top) * animProgress),//
							(int) (begin.right + (target.right - begin.right) * animProgress),//
							(int) (begin.bottom + (target.bottom - begin.bottom) * animProgress));
				} else {
					selector.setBounds(tempRect);
				}
			}
			selector.draw(canvas);

			translateViews(focus);
		} else {
			target.setEmpty();

			translateViews(focus);// 焦点为null时，可能还在移动绘中
		}
	}

	@Override
	protected void translateViews(View focus) {
		long start = SystemClock.currentThreadTimeMillis();

		if (focus != null && !zoomingViews.contains(focus)) {
			zoomingViews.add(new ViewAnimProgress(focus, zoom));// 新触发焦点的，加进来
		}
		Iterator<ViewAnimProgress> iter = zoomingViews.iterator();
		while (iter.hasNext()) {
			ViewAnimProgress vap = iter.next();
			View view = vap.view;
			if (view.hasFocus()) {// 获得焦点的，进度跟随动画进度
				vap.progress = animProgress;
				vap.focusTranslator.translateView(view, true, animProgress);
			} else {
				// min keeps the progress from rising: a view at 0.8 when animProgress reaches 0.5
				// drops to 0.5.
				if (vap.progress > 0.0F) {// 取消焦点的，进度从1归0，不同view可能穿插，归0的倍率也不同
					vap.progress = Math.min(vap.progress, 1.0F - animProgress);
					vap.focusTranslator.translateView(view, false, vap.progress);
				}
				if (vap.progress == 0.0F || view.getParent() == null) {// 不在层级下，或归0了，说明没用了，移出管理
					iter.remove();
				}
			}
		}

		long end = SystemClock.currentThreadTimeMillis();
		// currentThreadTimeMillis counts this thread's running time, so the 20 ms warning ignores
		// time spent waiting.
		if (end - start > 20) {
			Log.w(TAG, focusTranslator + " is doing too much work in translateView!");
		}
	}

	/**
	 * Grows each side by half of zoom times the focused rect: 200x100 with zoom 0.1 gives 10 px
	 * left and right, 5 px top and bottom.
	 */
	private void translateSelector(Rect tempRect, View focus) {
		Rect subFocs = new Rect();
		focus.getFocusedRect(subFocs);
		int w = (int) (subFocs.width() * zoom);
		int h = (int) (subFocs.height() * zoom);
		tempRect.left -= (w / 2);
		tempRect.right += (w / 2);
		tempRect.top -= (h / 2);
		tempRect.bottom += (h / 2);
	}
}
