/*
 * A focusable LinearLayout whose children act as tabs, with exactly one index marked selected
 * through the child's selected state. Each change stores the previous index and tells the listener
 * the new index, the old one and the new child. Moves go one step at a time, either wrapping at
 * the ends or stopping there. The layout takes focus before its children.
 */
package com.melsadex.join.topway.homed.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import cn.melsadex.android.LogHelper;

public class TabSelect extends LinearLayout {
    private static final String TAG = TabSelect.class.getSimpleName();
    private int selectIndex = 0;
    /**
     * Stays -1 until the first switch, so the listener sees -1 as the previous index when the
     * selection is applied on attach.
     */
    private int lastIndex = -1;
    private OnTabSelectChangeListener mTabSelectChangeListener;

    public TabSelect(Context context) {
        super(context);
        setFocusable(true);
        setDescendantFocusability(FOCUS_BEFORE_DESCENDANTS);
    }

    public TabSelect(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(true);
        setDescendantFocusability(FOCUS_BEFORE_DESCENDANTS);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Applies the stored selection each time the view is attached and notifies the listener.
        LogHelper.d(TAG, "onAttachedToWindow getChildCount() = " + getChildCount() + ";selectIndex = " + selectIndex);
        if (selectIndex < getChildCount()) {
            View child = getChildAt(selectIndex);
            child.setSelected(true);
            if (mTabSelectChangeListener != null)
                mTabSelectChangeListener.onTabSelectChange(selectIndex, lastIndex, child);
        }
        if(getChildCount()>0)
        {
        	View child = getChildAt(0);
        	child.setSelected(selectIndex == 0);
        	// In horizontal layouts the first tab's left neighbour is itself, so pressing left on
        	// it keeps focus there.
        	if(getOrientation()==TabSelect.HORIZONTAL)
        	child.setNextFocusLeftId(child.getId());
        }
    }


    public void setOnTabSelectChangeListener(OnTabSelectChangeListener listener) {

        mTabSelectChangeListener = listener;
    }

    /**
     * Clamps against the current child count, so children must be added first: with 4 children, 7
     * becomes 3 and -2 becomes 0.
     */
    public void setSelectIndex(int index) {

        if (index < 0) index = 0;
        else if (index >= getChildCount()) index = getChildCount() - 1;

        this.selectIndex = index;
    }

    public int getSelectIndex() {

        return selectIndex;
    }

    /**
     * 切换选中index， 对加模型的控件进行循环选中
     *
     * @param up 上 or 下 (左 or 右)
     */
    public void switchChildSelectIndexLoop(boolean up) {
        LogHelper.d(TAG, "before selectIndex: " + selectIndex);
        if (selectIndex < 0) selectIndex = 0;
        else if (selectIndex >= getChildCount()) selectIndex = getChildCount() - 1;
        LogHelper.d(TAG, "after selectIndex: " + selectIndex);
        View view = getChildAt(selectIndex);
        view.setSelected(false);//取消当前选中

        // The old index is saved before stepping, so the listener receives both values.
        lastIndex = selectIndex;
        // 切换选中children
        if (up) {
            selectIndex--;
            // Wraps around: with 3 tabs, moving up from 0 gives 2 and moving down from 2 gives 0.
            if (selectIndex < 0) selectIndex = getChildCount() - 1;
        } else {
            selectIndex++;
            if (selectIndex >= getChildCount()) selectIndex = 0;
        }
        LogHelper.d(TAG, "last selectIndex: " + selectIndex);
        View view1 = getChildAt(selectIndex);
        view1.setSelected(true);
        if (mTabSelectChangeListener != null)
            mTabSelectChangeListener.onTabSelectChange(selectIndex, lastIndex, view1);
    }

    /**
     * 切换选中index， 到达首尾时停留在首尾
     *
     * @param up 上 or 下 (左 or 右)
     */
    public void switchChildSelectIndex(boolean up) {
        LogHelper.d(TAG, "before selectIndex: " + selectIndex);
        if (selectIndex < 0) selectIndex = 0;
        else if (selectIndex >= getChildCount()) selectIndex = getChildCount() - 1;
        LogHelper.d(TAG, "after selectIndex: " + selectIndex);
        View view = getChildAt(selectIndex);
        view.setSelected(false);//取消当前选中

        lastIndex = selectIndex;
        // 切换选中children
        if (up) {
            selectIndex--;
            // Stops at the ends: with 3 tabs, moving up from 0 stays at 0, yet the listener still
            // fires with both positions equal to 0.
            if (selectIndex < 0) selectIndex = 0;
        } else {
            selectIndex++;
            if (selectIndex >= getChildCount()) selectIndex = getChildCount() - 1;
        }
        LogHelper.d(TAG, "last selectIndex: " + selectIndex);
        View view1 = getChildAt(selectIndex);
        view1.setSelected(true);
        if (mTabSelectChangeListener != null)
            mTabSelectChangeListener.onTabSelectChange(selectIndex, lastIndex, view1);
    }



    /**
     * tab 选中变化监听器
     */
    public interface OnTabSelectChangeListener {
        void onTabSelectChange(int position, int lastPosition, View selectView);
    }


}
