/*
 * Pushes this view's screen rectangle onto another view's margin layout params, so that view is
 * placed and sized to cover this one. The follower is held weakly and mirrored when it is set and
 * after each layout of this view. The last rectangle is cached so the params are rewritten only
 * when it changes.
 */
package com.melsadex.join.topway.homed.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;

public class PositionMirrorView extends View {

	/**
	 * Weak, so this view does not keep a removed follower alive; a collected follower makes
	 * mirroring do nothing.
	 */
	private WeakReference<View> follower;
	private Rect position;

	public PositionMirrorView(Context context) {
		super(context);
	}

	public PositionMirrorView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PositionMirrorView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public void setFollower(View view) {
		if (view == null) {
			follower = null;
			position = null;
		} else {
			follower = new WeakReference<View>(view);
			// Clearing the cache forces the new follower's params to be written even if this view
			// has not moved.
			position = null;
			mirrorFollower();
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		mirrorFollower();
	}

	public void mirrorFollower() {
		if (follower == null)
			return;
		View view = follower.get();
		if (view == null)
			return;
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		if (!(lp instanceof ViewGroup.MarginLayoutParams))
			return;
		ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
		Rect newRect = new Rect();
		getGlobalVisibleRect(newRect);
		// Right and bottom come from the full size, since the visible rect is clipped when parts
		// of this view are off-screen.
		newRect.right = newRect.left + getWidth();
		newRect.bottom = newRect.top + getHeight();

		if (position == null || !position.equals(newRect)) {
			position = newRect;
			// The margins hold global coordinates, so the follower lines up only if its parent
			// starts at the screen origin.
			mlp.leftMargin = position.left;
			mlp.topMargin = position.top;
			mlp.width = position.width();
			mlp.height = position.height();

			view.setLayoutParams(mlp);
		}
	}
}
