/*
 * A RelativeLayout that hands selector drawing to a ViewGroupSelector. dispatchDraw saves the
 * canvas, lets the selector draw before and after the children, then restores the canvas. When the
 * focused child is to be brought to the front and padding is not clipped, drawChild restores the
 * canvas early, just before that child, and calls beforeDrawFocus. Window focus, visibility and
 * selection accessibility events are forwarded to the selector.
 */
package cn.melsadex.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.RelativeLayout;

import cn.melsadex.android.util.ViewGroupSelector;

public class SelectorRelativeLayout extends RelativeLayout implements IViewGroupSelector{
	
	protected ViewGroupSelector mViewGroupSelector = new ViewGroupSelector(this);
    /**
     * A value of -1 means there is no pending save; drawChild sets it back to -1 after an early
     * restore, so dispatchDraw skips its own restore.
     */
    private int saveCount = -1;
	/**
	 * Kept as a copy so dispatchDraw can check it on every frame.
	 */
	private boolean clipToPadding;
	
	
	public SelectorRelativeLayout(Context context) {
		super(context);
	}

	public SelectorRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public SelectorRelativeLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void setSelector(Drawable d){
		mViewGroupSelector.setSelector(d);
	}
	
	public void setDrawSelectorOnTop(boolean drawSelecorOnTop) {
		mViewGroupSelector.setDrawSelectorOnTop(drawSelecorOnTop);
	}

	public ViewGroupSelector getViewGroupSelector() {
		return mViewGroupSelector;
    }
		
	public void setViewGroupSelector(ViewGroupSelector vgs) {
		// The new selector may be null, which turns off every selector hook in this class.
		if(mViewGroupSelector!=null)
			mViewGroupSelector.release(); 
		mViewGroupSelector = vgs;
	    postInvalidate();
    }
	
	public void setClipToPadding(boolean clipToPadding) {
		this.clipToPadding = clipToPadding;
		super.setClipToPadding(clipToPadding);
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		if(mViewGroupSelector!=null){
			saveCount = canvas.save();
			mViewGroupSelector.useBeforeDrawFocus = hasFocus()&&!clipToPadding&&mViewGroupSelector.isBringFocusToFront();
			mViewGroupSelector.beforeDispatchDraw(canvas);
		}
		
        super.dispatchDraw(canvas);
        
		if(mViewGroupSelector!=null)
			mViewGroupSelector.afterDispatchDraw(canvas);
		if(saveCount!=-1)
			canvas.restoreToCount(saveCount);
	}
	
	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		if(mViewGroupSelector!=null&&mViewGroupSelector.useBeforeDrawFocus
				&&child.hasFocus()){
			// This pops the state pushed before the children were drawn, so the focused child is
			// drawn without it.
			canvas.restoreToCount(saveCount);
			saveCount = -1;
			mViewGroupSelector.beforeDrawFocus(canvas);
		}
		return super.drawChild(canvas, child, drawingTime);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
		if(mViewGroupSelector!=null)
			mViewGroupSelector.onWindowFocusChanged(hasWindowFocus);
	}
	
	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		if(mViewGroupSelector!=null)
			mViewGroupSelector.onWindowFocusChanged(visibility==View.VISIBLE);
	}
	
	public boolean requestSendAccessibilityEvent(View child, AccessibilityEvent event) {
		// A selection event from any descendant refreshes the selector before the event is passed
		// up.
		if(mViewGroupSelector!=null&&event!=null&&event.getEventType()==AccessibilityEvent.TYPE_VIEW_SELECTED)
			mViewGroupSelector.notifyFocusChanged();
		return super.requestSendAccessibilityEvent(child, event);
	}
	
}
