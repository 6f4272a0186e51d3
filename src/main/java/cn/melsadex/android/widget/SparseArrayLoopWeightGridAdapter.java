/*
 * Adds only a distinct type to its parent adapter. The constructor just forwards the display size.
 */
package cn.melsadex.android.widget;

/**
 * 允许元素中有占位(不显示)项的循环网格适配器，偏移、分页与按键处理同{@link ArrayLoopWeightGridAdapter}。
 * 占位项由子类在bindData中隐藏。
 */
public abstract class SparseArrayLoopWeightGridAdapter<T> extends ArrayLoopWeightGridAdapter<T> {

    public SparseArrayLoopWeightGridAdapter(int displaySize) {
        super(displaySize);
    }
}
