/*
 * Lets callers reach the focus-frame selector a view group draws with.
 */
package cn.melsadex.android.widget;

import cn.melsadex.android.util.ViewGroupSelector;

/**
 * 持有{@link ViewGroupSelector}焦点框的ViewGroup
 */
public interface IViewGroupSelector {
    ViewGroupSelector getViewGroupSelector();
}
