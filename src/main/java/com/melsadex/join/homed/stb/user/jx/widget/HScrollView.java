/*
 * A horizontal strip that builds one child view per adapter item inside a single LinearLayout, and
 * scrolls so that the item being moved to sits in the middle. Building waits for a measured width:
 * setAdapter stores the adapter, and onMeasure calls it again whenever the width changes. Item
 * views get this class as their click and key listener. A weak map from view to adapter position
 * turns those callbacks into position-based calls on OnItemClickListener and OnItemKeyListener.
 * D-pad left and right scroll to the neighbour ahead of time and leave the focus move itself to
 * the framework.
 */
package com.melsadex.join.homed.stb.user.jx.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.util.Map;
import java.util.WeakHashMap;

public class HScrollView extends HorizontalScrollView implements View.OnFocusChangeListener, View.OnClickListener, View.OnKeyListener{
	public static final String TAG = HScrollView.class.getSimpleName();
	/**
	 * The scroll view's only direct child; items are added in adapter order, so a child index
	 * equals the adapter position.
	 */
	private LinearLayout mContainer;
	private BaseAdapter mAdapter;
	private int mLastItemPosition = -1;
	private View mConvertView;
	/**
	 * Weak keys let entries for removed item views disappear once those views are collected; the
	 * map is cleared on every rebuild.
	 */
	private Map<View,Integer> mViewPos = new WeakHashMap<View, Integer>();
	private OnItemClickListener mOnItemClickListener;
	private OnItemKeyListener mOnItemKeyListener;
	private View mCurrentView;
	private boolean isFirstOne = false;
	private boolean addLast = false;
    private int showCount = 0;
    /**
     * Gap in pixels to the right of every item except the last.
     */
    private int mMargin = 20;
    private int mPadding = 12;
    private int mChildWidth;
    /**
     * Measured width of this view; it is zero until the first measure, and while it is zero
     * setAdapter only stores the adapter.
     */
    private int mHWidth;
    private int mChildHeight;
	public HScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}
	public HScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}
	public HScrollView(Context context) {
		super(context);
		initView(context);
	}
	private void initView(Context context){
		// Clears the scroll view's own padding through the four-argument View method, not the
		// single-value overload below that pads the container.
		setPadding(0, 0, 0, 0);
		mContainer = new LinearLayout(context);
		mContainer.setOrientation(LinearLayout.HORIZONTAL);
		mContainer.setClipToPadding(false);
		addView(mContainer);
	}
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		Log.d(TAG, "initView get hScroll width onMeasure "+getWidth()+" "+getMeasuredWidth());
		// Rebuilding on a width change keeps the centring in moveToCenter in step with the new
		// width.
		if(mHWidth == 0 || mHWidth != getMeasuredWidth()){
			mHWidth = getMeasuredWidth();
			setAdapter(mAdapter);
		}
	}
	
	@Override
	protected void onFocusChanged(boolean gainFocus, int direction,
			Rect previouslyFocusedRect) {
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
	}
	public void setAdapter(BaseAdapter adapter){
		Log.d(TAG, "setAdapter margin "+mMargin+" padding "+mPadding+" h width "+getMeasuredWidth());
		mAdapter = adapter;
		if(mHWidth == 0) return;
		mConvertView = null;
		if(mContainer != null){
			mContainer.removeAllViews();
			mViewPos.clear();
			invalidate();
		}
		if(mAdapter == null || adapter.getCount() == 0) return;
		
		// The first item is measured at its natural size to cache child width and height;
		// measureView does this only while either is still zero.
		View first = mAdapter.getView(0, null, mContainer);
		measureView(first);
        Log.d(TAG,"show "+showCount+" child width "+mChildWidth);
        int total = adapter.getCount();
        showCount = (total < showCount) ? total : showCount;
        showCount = (total);
        for(int i=0;i<showCount;i++){//从0开始啊
        	// Each view is created with no convert view, so the adapter builds it afresh.
        	View v = mAdapter.getView(i, null, mContainer);
        	LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        	if(i == showCount-1)//最后一个不需要右边距
				params.setMargins(0, 0, 0, 0);
			else
				params.setMargins(0, 0, mMargin, 0);
        	v.setLayoutParams(params);
        	// Wiring the views to this class lets their key and click events be turned into
        	// adapter positions through mViewPos.
        	v.setOnKeyListener(this);
        	v.setOnClickListener(this);
        	mContainer.addView(v);
        	mViewPos.put(v, i);
        	mLastItemPosition = i;
        }
        isFirstOne = true;
        addLast = false;
        // A new list always starts scrolled to the far left.
        scrollTo(0, 0);
	}
	public void setVerticalSpace(int space){
		mMargin = space;
	}
	public void setPadding(int padding){
		mPadding = padding;
		// Pads the container, so the padding surrounds the whole row of items.
		mContainer.setPadding(padding, padding, padding, padding);
	}
	public void setSelectItem(int position){
		// Positions at or beyond the child count are ignored.
		if(mContainer.getChildCount()>position){
			mContainer.getChildAt(position).requestFocus();
			moveToCenter(mContainer.getChildAt(position));
		}
	}
	private void measureView(View child) {  
        if (mChildHeight == 0 || mChildWidth == 0)  
        {  
            int w = View.MeasureSpec.makeMeasureSpec(0,  
                    MeasureSpec.UNSPECIFIED);  
            int h = View.MeasureSpec.makeMeasureSpec(0,  
                    MeasureSpec.UNSPECIFIED);  
            child.measure(w, h);  
            mChildWidth = child.getMeasuredWidth();  
            mChildHeight = child.getMeasuredHeight();  
            //初始化个数
            showCount = mHWidth / (mChildWidth + mMargin) + 2;
        }  
    }
	public void moveToCenter(View v){
		mCurrentView = v;
		Log.d(TAG, "move to center : "+v.getWidth()+" left "+v.getLeft());
		// Offset that puts the view's middle at the strip's middle: a 200-pixel view at left 660
		// in a 1280-pixel strip gives 660 - 540 = 120, so on screen it then spans 540 to 740.
		int move = (v.getLeft()-((mHWidth-v.getWidth())/2));
		Log.d(TAG, "move to center "+move);
		smoothScrollTo(move, 0);  
	}
	public View getCurrentFocusView(){
		return mCurrentView;
	}
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if(hasFocus){
			addLast = false;
			moveToCenter(v);
			mCurrentView = v;
		}
	}
	
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		Log.d(TAG,"l "+l+" t "+t+" oldl "+oldl+" oldt "+oldt+" getScrollX "+getScrollX()+" "+mChildWidth*(mLastItemPosition-showCount+2));
		if(l == oldl+1 && getScrollX() >= mChildWidth){
			Log.d(TAG,"addNextView");
		}else if(getScrollX() == 0 && mContainer.getChildCount()<showCount){
			Log.d(TAG,"addPreView");
		}
	}
	
	@Override
	public void computeScroll() {
		super.computeScroll();
	}
	private void addPreView(){
		if(isFirstOne)return;
		int head = mLastItemPosition-showCount;
		if(head<0)return;
		if(head == 0) isFirstOne = true;
		//add on first and remove from last
		int last = mContainer.getChildCount()-1;
		Log.d(TAG,"addPreView remove "+last);
		mContainer.removeViewAt(last);
		Log.d(TAG,"addPreView add "+head);
		View v = mAdapter.getView(head, null, mContainer);
		addViewWithParams(v,false);
		addLast = false;
		mLastItemPosition--;
	}
	private void addNextView(){
		if(mLastItemPosition == mAdapter.getCount()-1 || addLast) return;
		isFirstOne = false;
		Log.d(TAG,"addNextView remove 0 scrollX "+getScrollX());
		int width = mContainer.getChildAt(0).getWidth()+mMargin;
		scrollTo(getScrollX()-width, 0);
		//add on end and remove from first
		mContainer.removeViewAt(0);
		View v = mAdapter.getView(++mLastItemPosition, null, mContainer);
		addViewWithParams(v,true);
		Log.d(TAG,"addNextView add "+mLastItemPosition);
		addLast = true;
	}
	private void addViewWithParams(View v,boolean last){
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		if(last)
			params.setMargins(mMargin, mPadding, 0, mPadding);
		else
			params.setMargins(0, mPadding, mMargin, mPadding);
		v.setLayoutParams(params);
		mContainer.addView(v);
	}
	public void setOnItemClickListener(OnItemClickListener l){
		mOnItemClickListener = l;
	}
	public void setOnItemKeyListener(OnItemKeyListener l){
		mOnItemKeyListener = l;
	}
	@Override
	public void onClick(View v) {
		// Only views registered by setAdapter are forwarded, together with their adapter position.
		if(mOnItemClickListener != null && mViewPos.containsKey(v))
			mOnItemClickListener.onClick(v,mViewPos.get(v));
	}
	public static interface OnItemClickListener{
		public void onClick(View v,int position);
	}
	public static interface OnItemFocusListener{
		public void onFocus(View v,int position);
	}
	public static interface OnItemKeyListener{
		public void onKey(int position,View v, int keyCode, KeyEvent event);
	}
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Every adapter item is a child in order, so the stored position also serves as the child
		// index used below.
		int position = mViewPos.get(v);
		if(event.getAction() == KeyEvent.ACTION_DOWN){
			switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_LEFT:
				// Left from position 0 or right from the last child scrolls nothing.
				if(position>0){
					Log.d(TAG,"onKey left  "+(position-1));
					moveToCenter(mContainer.getChildAt(position-1));
				}
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				if(position<mContainer.getChildCount()-1){
					moveToCenter(mContainer.getChildAt(position+1));
				}
				break;
			default:
				break;
			}
		}
		if(mOnItemKeyListener != null) mOnItemKeyListener.onKey(position,v, keyCode, event);
		// Returning false leaves the event unconsumed, so the framework still moves focus to the
		// neighbour this method scrolled into view.
		return false;
	}
}
