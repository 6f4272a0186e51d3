package com.melsadex.join.topway.homed.live.base;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Contract for a UI part that is created, shown, hidden and refreshed, and fed data codes through
 * onDataChange.
 */
public interface IUIControl {

    /**
     * create view load layout
     */
    View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup);

    /**
     * when show
     */
    void onShow();

    /**
     * when hide
     */
    void onHide();

    /**
     * when data change, so need to handle self data
     */
    void onDataChange(int what, Object message);

    /**
     * when need refresh UI
     */
    void onRefresh();
}
