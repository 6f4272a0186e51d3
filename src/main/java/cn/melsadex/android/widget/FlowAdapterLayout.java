/*
 * Arranges adapter-supplied views left to right, wrapping to a new line of fixed height when the
 * next view would overflow the width, up to the adapter's maximum number of lines. onMeasure
 * creates, reuses and removes children so that child index i always holds adapter position i. It
 * records each child's position in its LayoutParams, and onLayout only copies those positions.
 * Measured sizes are cached until requestLayout clears them. Key handling moves focus between
 * children with a focus finder, and drawing is wrapped by a ViewGroupSelector.
 */
package cn.melsadex.android.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.FocusFinder;
import android.view.KeyEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.BaseAdapter;

import cn.melsadex.android.Log;
import cn.melsadex.android.util.ViewGroupSelector;

import ipanel.join.configuration.JoinFocusFinder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * 由左到右，由上到下的流布局
 *
 */
public class FlowAdapterLayout extends ViewGroup implements IViewGroupSelector{

	static final String TAG = FlowAdapterLayout.class.getSimpleName();
	
	static boolean DEBUG = false;
	
	/**
	 * Cached result of the last full measure pass; while both values are nonzero and no layout is
	 * pending, onMeasure reuses them instead of rebuilding children.
	 */
	public int mLastMeasuedWidth;
	public int mLastMeasuredHeight;
	/**
	 * Chooses JoinFocusFinder instead of the platform FocusFinder in arrowScroll.
	 */
	public boolean useJoinFocusFinder = false;
	/**
	 * When set, focus entering this group goes to the selected child rather than the nearest one
	 * (see addFocusables and requestFocus).
	 */
	public boolean focusOnSelectedChildFirst = false;
	private FlowAdapter mAdapter;
	/**
	 * Registered on the adapter in setAdapter so data changes trigger a new layout pass.
	 */
	private AdapterObserver mObserver = new AdapterObserver(this);
	/**
	 * Off by default because bringChildToFront moves a child to the end of the child list, and
	 * onMeasure treats child index as adapter position.
	 */
	protected boolean enableBringToFront = false;
	protected ViewGroupSelector mViewGroupSelector = new ViewGroupSelector(this);
	private WeightGridLayout.OnKeyDispatchListener mKeyDispatchListener;
	public FlowAdapterLayout(Context context) {
		super(context);
	}

	public FlowAdapterLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FlowAdapterLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}
	
	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(android.view.ViewGroup.LayoutParams p) {
		if (p == null) {
			return generateDefaultLayoutParams();
		}
		return new LayoutParams(p);
	}

	@Override
	public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new LayoutParams(getContext(), attrs);
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof LayoutParams;
	}
	
	/**
	 * True when the last pass placed one partly visible child at the end of the final line; it is
	 * excluded from the displayed item count.
	 */
	boolean hasHalfDisplayChild;
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(0, widthMeasureSpec);
        // can't own children without an adapter
        if (mAdapter == null || width == 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        
		int maxLines = mAdapter.getMaxLines();
		final int ySpace = mAdapter.getYSpace();
		final int xSpace = mAdapter.getXSpace();
		final int lineHeight = mAdapter.getLineHeight();
		final int maxWidth = width - getPaddingLeft() - getPaddingRight();
		final int wSpec = MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST);
		final int hSpec = MeasureSpec.makeMeasureSpec(lineHeight, MeasureSpec.EXACTLY);
		if (DEBUG) {
			Log.d(TAG, "onMeasure childCount="+getChildCount()+", adapter count="+mAdapter.getCount()
					+", paddingTop="+getPaddingTop()+", paddingBottom="+getPaddingBottom()
					+ "maxWidth = " + maxWidth + "width = " + width);
			Log.d(TAG, "onMeasure lastMeasuredWidth/height = "+mLastMeasuedWidth+"/"+mLastMeasuredHeight);
		}
		// The cached size is used only when nothing requested layout, so adapter or size changes
		// always go through requestLayout first.
		if (!isLayoutRequested() && mLastMeasuedWidth != 0 && mLastMeasuredHeight != 0) {
			setMeasuredDimension(mLastMeasuedWidth, mLastMeasuredHeight);
		} else {
			hasHalfDisplayChild = false;
			int l = getPaddingLeft();
			int t = getPaddingTop();
			int line = 0;
			boolean isLeftMost = true;
			View lastChild = null;
			final int childCount = getChildCount();
			final int count = mAdapter.getCount();
			// Loops over the larger of adapter count and child count so that leftover children
			// beyond the adapter's data are visited and removed.
			final int newCount = Math.max(count, childCount);
			for (int i=0; i<newCount; ++i) {
					View child = null;
					if (i < getChildCount()) {
						child = getChildAt(i);
					}
					// Children past the last allowed line or past the adapter count are removed;
					// focus moves first to the last focusable placed child so it is not lost.
					if (line >= maxLines || i >= count) {
						if (child == null) {
							break;
						} else {
							if (child.hasFocus()) {
								Log.d(TAG, "onMeasure remove focused view "+child + ", lastChild="+lastChild);
								if (lastChild != null) {
									lastChild.requestFocus();
								}
							}
							if (DEBUG) {
								Log.d(TAG, "onMeasure remove "+i + " view = "+child);
							}
							removeViewInLayout(child);
							// Removal shifts the later children down one index, so i is stepped
							// back to revisit the same slot.
							--i;
							continue;
						}
					}
					// The current child at i is passed as the convert view. A different returned
					// view replaces it at index i.
					View convertView = mAdapter.getView(i, child, this);
					if (convertView != child) {
						if (child != null) {
							removeViewInLayout(child);
						}
						addViewInLayout(convertView, i, convertView.getLayoutParams());
					}
					child = convertView;
					// GONE children keep their index but take no space and do not advance the
					// cursor.
					if (child.getVisibility() == View.GONE) {
						continue;
					}
	        	   final LayoutParams lp = (LayoutParams) child.getLayoutParams();
	        	   lp.originalPosition = i;
	        	   // Width is capped at the content width and height is forced to the line height,
	        	   // so every line is exactly lineHeight tall.
	        	   child.measure(wSpec, hSpec);
	        	   if (DEBUG) {
	        		   Log.d(TAG, "onMeasure "+i+" child.width = "+child.getMeasuredWidth()+", left = "+l + ",line = "+line);
	        	   }
	        	   // A child wraps only if it is not first on its line, so a lone child wider than
	        	   // the row still stays on it. Example: width 300, padding 0, l 220, child 100:
	        	   // 220+100 > 300 wraps.
	        	   if (!isLeftMost && l + child.getMeasuredWidth() + getPaddingRight() > width) {
	        		   // On the last line with half display allowed, the overflowing child stays
	        		   // on that line at the current left, running past the right edge. t and line
	        		   // then move past the limit, so every later child is removed.
	        		   if (line == maxLines - 1 && mAdapter.allowLastHalfDisplayedChild) {
	        		   		lp.setData(l, t, line, isLeftMost);
	        		   		t += lineHeight;
	        		   		line += 1;
		        		    if (child.hasFocus()) {
								if (lastChild != null) {
									Log.d(TAG, "onMeasure set focused halfdisplay view "+child +", lastChild="+lastChild);
									lastChild.requestFocus();
								}
		        		    }
		        		    mAdapter.setChildHalfDisplayed(child, i, true);
		        			hasHalfDisplayChild = true;
		        			continue;
	        		   }
	        		   // Starts a new line: left resets to padding, top advances by one line plus
	        		   // the vertical gap, and the previous placed child is marked as ending its
	        		   // line.
	        		   l = getPaddingLeft();
	    			   t += lineHeight + ySpace;
	    			   line += 1;
	    			   if (lastChild != null) {
	    				   ((LayoutParams) lastChild.getLayoutParams()).isRightMost = true;
	    			   }
	        		   isLeftMost = true;
	        		   if (line < maxLines) {
	        			   lp.setData(l, t, line, isLeftMost);
	        			   isLeftMost = false;
	        			   l += child.getMeasuredWidth() + xSpace;
	        			   if (mAdapter.allowLastHalfDisplayedChild) {
	        				   mAdapter.setChildHalfDisplayed(child, i, false);
	        			   }
	        			   
	        		   }
	        		    else {
	        		    	t -= ySpace;
	        		    	if (child.hasFocus()) {
	        		    		if (lastChild != null) {
	        		    			lastChild.requestFocus();
	        		    		}
	        		    	}
	        		    	removeViewInLayout(child);
	        		    	--i;
	        		    } 
	        	   } else {
	        		   lp.setData(l, t, line, isLeftMost);
	        		   isLeftMost = false;
	        		   l += child.getMeasuredWidth() + xSpace;
	        		   if (mAdapter.allowLastHalfDisplayedChild) {
	        			   mAdapter.setChildHalfDisplayed(child, i, false);
	        		   }
	        	   }
	        	   if (child.hasFocusable()) {
	        		   lastChild = child;
	        	   }
	            }
			// Adds the height of an unfinished last line; after an overflow isLeftMost is true or
			// line equals maxLines, so nothing is added twice.
			if (!isLeftMost && line < maxLines) {
				t += lineHeight;
			}
			// A single-line layout shrinks to its content. Example: children 100 and 80, xSpace
			// 10, padding 0 and 5: l is 200, so width is min(width, 205), including the trailing
			// gap.
			if (maxLines == 1 && line == 0) {
				width = Math.min(width, getPaddingRight() + l);
			}
			setMeasuredDimension(width, t + getPaddingBottom());
			mLastMeasuedWidth = getMeasuredWidth();
			mLastMeasuredHeight = getMeasuredHeight();
		}
		// Runs on the cached path too, reusing the half-display flag from the last full pass.
		mAdapter.setDisplayItemNum(getChildCount() +(hasHalfDisplayChild?-1:0));
		if (DEBUG) {
			Log.d(TAG, "onMeasure end, width="+getMeasuredWidth()+", height="+getMeasuredHeight() 
					+ ", default width = " + width
					+ ", isLayoutRequested="+isLayoutRequested() +", childCount="+getChildCount() + ", hasHalfDisplayChild="+hasHalfDisplayChild);	
		}

	}
	

	
	@Override
	public void requestLayout() {
		super.requestLayout();
		// Clearing the cache forces the next onMeasure to rebuild and re-place children.
		mLastMeasuedWidth = 0;
		mLastMeasuredHeight = 0;
		if (DEBUG) {
			Log.d(TAG, "requestLayout");
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (DEBUG) {
			Log.d(TAG, "onLayout, isLayoutRequested="+isLayoutRequested());
		}
		// Positions are only meaningful after a measure pass rebuilt them, so children are placed
		// only while a layout is pending; each uses the left and top stored by
		// LayoutParams.setData.
		if (isLayoutRequested()) {
			int childCount = getChildCount();
			for (int i =0; i<childCount; i++ ) {
				View child = getChildAt(i);
				LayoutParams lp = (LayoutParams) child.getLayoutParams();
				child.layout(lp.left, lp.top, lp.left + child.getMeasuredWidth(), lp.top + child.getMeasuredHeight());
			}
		}
	}
	@Override
	public void addFocusables(ArrayList<View> views, int direction,
			int focusableMode) {
		int focusableCount = views.size();
		final int descendantFocusability = getDescendantFocusability();
		if (descendantFocusability != FOCUS_BLOCK_DESCENDANTS) {
			final int count = getChildCount();
			View selectedChild = null;
			// Only checked while the group lacks focus, so moving between children inside the
			// group still sees all candidates.
			if (focusOnSelectedChildFirst && !hasFocus()) {
				for (int i = 0; i < count; i++) {
					View child = getChildAt(i);
					if (child.isSelected()) {
						selectedChild = child;
						break;
					}
				}
			}
			if (selectedChild != null) {
				selectedChild.addFocusables(views, direction, focusableMode);
			} else {
				final int w = getWidth();
				final int h = getHeight();
				for (int i=0; i<count; ++i) {
					final View child = getChildAt(i);
					// Only visible children whose bounds overlap this view's area are offered, so
					// children laid out outside it cannot take focus.
					if (child.getVisibility() == VISIBLE && 
							child.getLeft() < w && child.getTop() < h 
							&& child.getRight() > 0 && child.getBottom() > 0) {
						child.addFocusables(views, direction, focusableMode);
					}
				}
			}
			// If children are focusable but none were added, the ViewGroup default collects them
			// instead.
			if (hasFocusable() && focusableCount == views.size()) {
				super.addFocusables(views, direction, focusableMode);
				return;
			}
		}
		// Mirrors ViewGroup: the group itself is offered when descendants come after it or none
		// were found, subject to focusability and touch-mode rules.
		if (descendantFocusability != FOCUS_AFTER_DESCENDANTS || focusableCount == views.size()) {
			if (!isFocusable()) {
				return;
			}
			if ((focusableMode & FOCUSABLES_TOUCH_MODE) ==
					FOCUSABLES_TOUCH_MODE && isInTouchMode() && !isFocusableInTouchMode()) {
				return;
			}
			views.add(this);
		}
	}
	
	@Override
	public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
		boolean result = false;
		// Gives focus to the first visible selected child; if none accepts, normal focus search
		// runs.
		if (!hasFocus() && focusOnSelectedChildFirst) {
			final int count = getChildCount();
			for (int i=0; i<count; ++i) {
				View child = getChildAt(i);
				if (child.isSelected() && child.getVisibility() == VISIBLE) {
					result = child.requestFocus(direction, previouslyFocusedRect);
					if (result) {
						invalidate();
						return result;
					}
				}
			}
		}
		return super.requestFocus(direction, previouslyFocusedRect);
	}

	public void setAdapter(FlowAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mObserver);
		}
		mAdapter = adapter;
		// Old views came from the previous adapter and cannot be reused as convert views, so all
		// are dropped before the new adapter fills the group.
		removeAllViewsInLayout();
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mObserver);
		}
		requestLayout();
		invalidate();
	}
	
	public FlowAdapter getAdapter() {
		return mAdapter;
	}
	
	public void setEnableBringToFront(boolean enableBringToFront) {
		this.enableBringToFront = enableBringToFront;
	}
	
	@Override
	public void bringChildToFront(View child) {
		if (enableBringToFront) {
			super.bringChildToFront(child);
		}
	}
	
	public void dataSetChanged() {
		requestLayout();
	}

	private static class AdapterObserver extends DataSetObserver {

		/**
		 * Held weakly so an adapter that outlives this layout does not keep it alive; a cleared
		 * reference makes notifications no-ops.
		 */
		final WeakReference<FlowAdapterLayout> ref;

		public AdapterObserver(FlowAdapterLayout adapterView) {
			ref = new WeakReference<FlowAdapterLayout>(adapterView);
		}

		@Override
		public void onChanged() {
			FlowAdapterLayout gl = ref.get();
			if (gl != null) {
				gl.dataSetChanged();
			}
		}

		@Override
		public void onInvalidated() {
			// Invalidation is handled like a change: both only request a new layout.
			onChanged();
		}

	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (!isEnabled()) {
            return super.dispatchKeyEvent(event);
		}
		boolean handled = false;
		final WeightGridLayout.OnKeyDispatchListener l = getOnKeyDispatchListener();
		
		// An explicit listener, or else an adapter that implements the interface, sees every key
		// first and can consume it.
		if (l != null && l.onDispatchKey(event)) {
			return true;
		}
		
        // Only key-down arrow presses move focus; key-up and other keys go to the default
        // dispatch.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_UP:
                handled = arrowScroll(FOCUS_UP);
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                handled = arrowScroll(FOCUS_DOWN);
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                handled = arrowScroll(FOCUS_LEFT);
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                handled = arrowScroll(FOCUS_RIGHT);
                break;
            default:
                break;
            }
        }
        if (handled) {
        	return true;
        }
        return super.dispatchKeyEvent(event);
	}
	
    public boolean arrowScroll( int  direction)  {
    	
        View currentFocused = findFocus();
        // Focus on the group itself counts as none, so the finder starts from the group's edge.
        if (currentFocused == this) currentFocused = null;

        View nextFocused;
        boolean handled = false;
        // The search is limited to this group's descendants, so focus does not leave it here.
        if (useJoinFocusFinder) {
        	nextFocused = JoinFocusFinder.getInstance().findNextFocus(this, currentFocused, direction);
        } else {
        	nextFocused = FocusFinder.getInstance().findNextFocus(this, currentFocused, direction);
        }
		if (nextFocused != null && nextFocused != currentFocused) {
			handled = nextFocused.requestFocus();
		}
		Log.d(TAG, "arrowScroll direction="+direction+", nextFocused="+nextFocused+", handled="+handled);
        if (handled) {
            invalidate();
        }
        if (handled) {
            playSoundEffect(SoundEffectConstants.getContantForFocusDirection(direction));
        }
        // When no child can take focus in that direction, an adapter implementing
        // OnUnhandledFocusDirectionListener may handle it, for example by paging.
        if (!handled && getOnUnhandledFocusDirectionListener() != null) {
        	handled = getOnUnhandledFocusDirectionListener().onUnhandledDirection(direction);
        }
        return handled;
    }
    
    public WeightGridLayout.OnUnhandledFocusDirectionListener getOnUnhandledFocusDirectionListener() {
    	if (mAdapter instanceof WeightGridLayout.OnUnhandledFocusDirectionListener) {
    		return (WeightGridLayout.OnUnhandledFocusDirectionListener) mAdapter;
    	}
    	return null;
    }
    
    public void setOnKeyDispatchListener(WeightGridLayout.OnKeyDispatchListener l) {
    	mKeyDispatchListener = l;
    }
    
    public WeightGridLayout.OnKeyDispatchListener getOnKeyDispatchListener() {
    	// The explicitly set listener takes priority over the adapter.
    	if (mKeyDispatchListener != null) {
    		return mKeyDispatchListener;
    	}
    	if (mAdapter instanceof WeightGridLayout.OnKeyDispatchListener) {
    		return (WeightGridLayout.OnKeyDispatchListener) mAdapter;
    	}
    	return null;
    }
    
    public void setSelector(Drawable d) {
		mViewGroupSelector.setSelector(d);
	}

	public void setDrawSelectorOnTop(boolean drawSelectorOnTop) {
		mViewGroupSelector.setDrawSelectorOnTop(drawSelectorOnTop);
	}

	@Override
	public ViewGroupSelector getViewGroupSelector() {
		return mViewGroupSelector;
	}

	public void setViewGroupSelector(ViewGroupSelector vgs) {
		if (mViewGroupSelector != null) {
			mViewGroupSelector.release();
		}
		mViewGroupSelector = vgs;
		postInvalidate();
	}

	private boolean clipToPadding;
	
	@Override
	public void setClipToPadding(boolean clipToPadding) {
		this.clipToPadding = clipToPadding;
		super.setClipToPadding(clipToPadding);
	}

	private int saveCount = -1;
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		if (mViewGroupSelector != null) {
			saveCount = canvas.save();
			// Focus-first drawing is used only when the group has focus, does not clip to padding
			// and the selector brings focus to the front; drawChild acts on it.
			mViewGroupSelector.useBeforeDrawFocus = hasFocus() && !clipToPadding && mViewGroupSelector.isBringFocusToFront();
			mViewGroupSelector.beforeDispatchDraw(canvas);
		}
		super.dispatchDraw(canvas);
		if (mViewGroupSelector != null) {
			mViewGroupSelector.afterDispatchDraw(canvas);
		}
		// saveCount is -1 if drawChild already restored the canvas for the focused child, which
		// prevents a second restore.
		if (saveCount != -1) {
			canvas.restoreToCount(saveCount);
		}
	}
	
	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		// Before the focused child draws, the canvas is restored to the state saved in
		// dispatchDraw so beforeDrawFocus applies to that state, and the marker is cleared.
		if (mViewGroupSelector != null && mViewGroupSelector.useBeforeDrawFocus && child.hasFocus()) {
			canvas.restoreToCount(saveCount);
			saveCount = -1;
			mViewGroupSelector.beforeDrawFocus(canvas);
		}
		return super.drawChild(canvas, child, drawingTime);
	}
    
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
		if (mViewGroupSelector != null) {
			mViewGroupSelector.onWindowFocusChanged(hasWindowFocus);
		}
    }
	
	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		if (mViewGroupSelector != null) {
			// Window visibility is reported to the selector as window focus, so a hidden window is
			// treated like an unfocused one.
			mViewGroupSelector.onWindowFocusChanged(visibility == View.VISIBLE);
		}
	}
	
	@Override
	public boolean requestSendAccessibilityEvent(View child,
			AccessibilityEvent event) {
		if (mViewGroupSelector != null && event != null) {
			// A child reporting selection tells the selector that focus changed.
			if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_SELECTED) {
				mViewGroupSelector.notifyFocusChanged();
			}
		}
		return super.requestSendAccessibilityEvent(child, event);
	}
	
    @SuppressWarnings("hiding")
	public static class LayoutParams extends ViewGroup.LayoutParams {
		public LayoutParams(Context c, AttributeSet attrs) {
			super(c, attrs);
		}

		public LayoutParams(int w, int h) {
			super(w, h);
		}
		
		public LayoutParams(android.view.ViewGroup.LayoutParams source) {
			super(source);
		}
		
		/**
		 * Left and top stay -1 until the child has been placed by a measure pass.
		 */
		int left = -1;
		int top = -1;
		/**
		 * Zero-based line the child was placed on.
		 */
		public int lineIndex = -1;
		/**
		 * Adapter position the child was last bound to.
		 */
		int originalPosition = -1;
		
		public boolean isLeftMost;
		/**
		 * Set on the last child of a line when the following child wraps.
		 */
		public boolean isRightMost;
		void setData(int left, int top, int line, boolean isLeftMost) {
			this.left = left;
			this.top = top;
			this.lineIndex = line;
			this.isLeftMost = isLeftMost;
		}
	}
	
	public static abstract class FlowAdapter extends BaseAdapter {

		/**
		 * When set, onMeasure may leave one overflowing child partly shown at the end of the last
		 * line and reports each child's half-display state.
		 */
		protected boolean allowLastHalfDisplayedChild = false;
		/**
		 * Number of fully shown items, set after each measure.
		 */
		protected int displayedItemNum;
		
		public abstract int getMaxLines();
		public abstract int getLineHeight();
		
		public int getXSpace() {
			return 0;
		}
		
		public int getYSpace() {
			return 0;
		}
		
		protected void setDisplayItemNum(int num) {
			this.displayedItemNum = num;
		}
		
		/**
		 * By default a partly shown child cannot take focus, and a fully shown one becomes
		 * focusable again.
		 */
		protected void setChildHalfDisplayed(View child, int position, boolean isHalfDisplayed) {
			child.setFocusable(!isHalfDisplayed);
		}
	}

}
