/*
 * Draws selector and focus highlights for a FrameLayout by wrapping child drawing with
 * ViewGroupSelector hooks. dispatchDraw saves the canvas, calls the selector before and after the
 * children and restores the canvas. When the focused highlight must come to the front, drawChild
 * restores the canvas early and draws focus before the focused child. Window focus and visibility
 * changes and selected accessibility events are forwarded to the selector, and every hook is
 * skipped while the selector is null.
 */
package cn.melsadex.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.FrameLayout;

import cn.melsadex.android.util.ViewGroupSelector;

public class SelectorFrameLayout extends FrameLayout implements IViewGroupSelector{

	protected ViewGroupSelector mViewGroupSelector=new ViewGroupSelector(this);
	/**
	 * -1 means no saved canvas state is waiting to be restored.
	 */
	private int saveCount=-1;
	/**
	 * Kept here because dispatchDraw needs the current clip-to-padding setting.
	 */
	private boolean clipToPadding;
	
	public SelectorFrameLayout(Context context) {
		super(context);
	}

	public SelectorFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SelectorFrameLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void setSelector(Drawable d) {  
		mViewGroupSelector.setSelector(d);
	}  
	
	public void setDrawSelectorOnTop(boolean drawSelecorOnTop) {
		mViewGroupSelector.setDrawSelectorOnTop(drawSelecorOnTop);
	}

	@Override
	public ViewGroupSelector getViewGroupSelector() {
		return mViewGroupSelector;
	}
	
	/**
	 * Releases the old selector before the swap; postInvalidate redraws with the new one and may
	 * be called off the UI thread.
	 */
	public void setViewGroupSelector(ViewGroupSelector vgs){
		if(mViewGroupSelector!=null)
			mViewGroupSelector.release();
		mViewGroupSelector=vgs;
		postInvalidate();
	}
	
	@Override 
	public void setClipToPadding(boolean clipToPadding) { 
		this.clipToPadding=clipToPadding;
		super.setClipToPadding(clipToPadding); 	
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		if (mViewGroupSelector !=null) {
			saveCount =  canvas.save();  
			// 将 focus的highlight 显示在最上层的方案,
			if(this.hasFocus()&&!clipToPadding&&mViewGroupSelector.isBringFocusToFront())
				mViewGroupSelector.useBeforeDrawFocus=true;
			else
				mViewGroupSelector.useBeforeDrawFocus=false;
			mViewGroupSelector.beforeDispatchDraw(canvas);
		}
		super.dispatchDraw(canvas);
		if (mViewGroupSelector !=null) {
			mViewGroupSelector.afterDispatchDraw(canvas);
		}
		// Skipped when drawChild has already restored the canvas.
		if (saveCount != -1) {
			canvas.restoreToCount(saveCount);
		}
	}
	
	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		if(mViewGroupSelector !=null&&mViewGroupSelector.useBeforeDrawFocus&&child.hasFocus()){
			// Undoes what beforeDispatchDraw set up before the focused child and its highlight are
			// drawn.
			canvas.restoreToCount(saveCount);
			saveCount=-1;
			mViewGroupSelector.beforeDrawFocus(canvas);
		}
		return super.drawChild(canvas, child, drawingTime);
	}
	
	@Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if(mViewGroupSelector !=null)
        	mViewGroupSelector.onWindowFocusChanged(hasWindowFocus);
    }
	
    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if(mViewGroupSelector !=null)
        	mViewGroupSelector.onWindowFocusChanged(visibility==View.VISIBLE);
    }
	
    @Override
    public boolean requestSendAccessibilityEvent(View child,
    		AccessibilityEvent event) {
  	// A selected event from any child prompts the selector to update its focus; the event still
  	// propagates.
  	if(mViewGroupSelector!=null&&event!=null&&event.getEventType()==AccessibilityEvent.TYPE_VIEW_SELECTED){
	        mViewGroupSelector.notifyFocusChanged();
  	}
  	return super.requestSendAccessibilityEvent(child, event);
    }
}
