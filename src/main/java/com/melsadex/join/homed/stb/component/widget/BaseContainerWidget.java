/*
 * Provides the base view for a container area, with the same bind pattern and state flags as the
 * component widget but no forwarding to children. The constructor fixes localType once from the
 * hosting context. The static create method picks the concrete subclass from the container's
 * runtime type. Idle changes reach the registered listener only while the container is active.
 * PageInfo holds zero-based position counters, and subclasses can show them as one-based text.
 */
package com.melsadex.join.homed.stb.component.widget;

import android.app.Fragment;
import android.content.Context;
import android.util.Log;
import android.view.View;

import cn.melsadex.android.net.imgcache.ImageFetcher;
import cn.melsadex.android.widget.SelectorRelativeLayout;

import com.melsadex.join.homed.stb.component.VodRecommendFragment;
import com.melsadex.join.homed.stb.component.ds.Container;
import com.melsadex.join.homed.stb.component.ds.ListContainer;
import com.melsadex.join.homed.stb.component.ds.SearchContainer;
import com.melsadex.join.homed.stb.component.ds.TabContainer;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.protocol.a7.ServiceHelper;
import com.melsadex.join.topway.homed.vod.VideoPlayerActivity;

/**
 * 区域
 */
public class BaseContainerWidget<T extends Container> extends SelectorRelativeLayout {
    public String TAG = getClass().getSimpleName();

    /**
     * All four counters start at -1, meaning unknown. Both string methods return an empty string
     * until their index is at least 0 and their total is positive.
     */
    public static class PageInfo {
        public int itemIndex = -1;
        public int lineIndex = -1;
        public int totalLine = -1;
        public int totalItem = -1;

        public String getLineStr() {
            if (lineIndex >= 0 && totalLine > 0) {
                // The zero-based index is shown one-based: lineIndex 0 with totalLine 5 gives
                // "1/5".
                return (lineIndex + 1) + "/" + totalLine;
            }
            return "";
        }
        public String getItemStr() {
            if (itemIndex >= 0 && totalItem > 0) {
                // For example, itemIndex 2 with totalItem 10 gives "3/10", and totalItem 0 gives
                // "".
                return (itemIndex + 1) + "/" + totalItem;
            }
            return "";
        }
    }
    public T mContainer;
    /**
     * This is held apart from mContainer and is set only through setListContainer.
     */
    public ListContainer mListContainer;

    public int localType;
    protected ThemeManager.Theme theme;
    protected ImageFetcher imageFetcher;
    protected ServiceHelper serviceHelper;

    protected OnContainerStateChangeListener onContainerStateChangeListener;

    /**
     * 当前选中状态
     */
    protected boolean isActive;
    /**
     * 是否处于空闲状态
     */
    protected boolean isIdle = true;

    protected boolean activityResumed = true;

    /**
     * One instance lives for the widget's lifetime. getPageInfo hands out this same object, so
     * callers see later updates to its fields.
     */
    protected PageInfo pageInfo = new PageInfo();

    public BaseContainerWidget(Context context) {
        super(context);
        // This is computed once from the context passed in. Later changes in the hosting
        // activity's fragment are not picked up.
        localType = getLocalType(context);
        Log.d(TAG, "localType : " + localType);
    }

    public void setOnContainerStateChangeListener(OnContainerStateChangeListener onContainerStateChangeListener) {
        this.onContainerStateChangeListener = onContainerStateChangeListener;
    }

    /**
     * 如果当前内容可以焦点回到首个位置，则焦点回首并返回true，否则返回false
     */
    public boolean backToTop() {
        return false;
    }

    public void bind(ImageFetcher imageFetcher, ServiceHelper serviceHelper, ThemeManager.Theme theme, final Container container) {
        this.imageFetcher = imageFetcher;
        this.serviceHelper = serviceHelper;
        this.theme = theme;
        // This compares references, so rebinding the same container instance skips updateData. The
        // cast to T is unchecked.
        if (mContainer != container) {
            mContainer = (T) container;
            updateData();
        }
    }

    protected void updateData() {

    }

    public void releaseImages() {

    }

    public void releaseContent() {

    }

    public void destroy() {

    }

    public void setActive(boolean active) {
        if (isActive != active) {
            isActive = active;
            Log.d(TAG, "activeChange " + active + ", " + (mContainer == null ? "null" : mContainer.name));
            onActiveChange(isActive);
        }
    }

    protected void onActiveChange(boolean isActive) {

    }

    public void setIdle(boolean isIdle) {
        if (this.isIdle != isIdle) {
            this.isIdle = isIdle;
            onIdleChange(this.isIdle);
        }
    }

    protected void onIdleChange(boolean isIdle) {
        // An idle change that happens while the container is inactive is not reported, and it is
        // not replayed when the container later becomes active.
        if (isActive && onContainerStateChangeListener != null) {
            onContainerStateChangeListener.onContentIdle(isIdle);
        }
    }

    public void setActivityResumed(boolean resumed) {
        if (activityResumed != resumed) {
            activityResumed = resumed;
            onActivityResumeChange(resumed);
        }
    }

    protected void onActivityResumeChange(boolean resumed) {

    }

    public View getActiveSelectorView() {
        return null;
    }

    /**
     * Lists are tested first, then tabs, then search. Any other container type gets a plain base
     * widget whose hooks do nothing.
     */
    public static BaseContainerWidget<? extends Container> create(Context context, Container container) {
        if (container instanceof ListContainer) {
            return new ListContainerWidget(context);
        } else if (container instanceof TabContainer) {
            // A tab_type of 1001 selects the horizontal tab widget. Every other value, including
            // 0, falls to the vertical one.
            switch (((TabContainer) container).tab_type) {
                case 1001:
                    return new HTabContainerWidget(context);
                default:
                    return new VTabContainerWidget(context);
            }
        } else if (container instanceof SearchContainer) {
            return new SearchContainerWidget(context);
        } else {
            return new BaseContainerWidget<>(context);
        }
    }

    public PageInfo getPageInfo() {
        return pageInfo;
    }

    public void setListContainer(ListContainer listContainer) {
        mListContainer = listContainer;
    }

    /**
     * Returns 0 unless the context is a VideoPlayerActivity whose current fragment is a
     * VodRecommendFragment with non-null pageData. In that case it returns that page's localType.
     */
    public static int getLocalType(Context context){
        Log.d("BaseContainerWidget", "context : " + context);
        int localType = 0 ;
        if (context instanceof VideoPlayerActivity) {
            VideoPlayerActivity vp = (VideoPlayerActivity) context;
            Fragment fragment = vp.getUIManager().getCurrentFragment();
            boolean isRecommend = fragment instanceof VodRecommendFragment;
            Log.d("BaseContainerWidget", "vp isRecommend : " + isRecommend + ";fragment : " + fragment);
            if (isRecommend){
                VodRecommendFragment vrFragment = (VodRecommendFragment) fragment;
                if (vrFragment.pageData != null) {
                    localType = vrFragment.pageData.localType;
                }
                Log.d("BaseContainerWidget", "vp localType : " + localType);
            }
        }
        return localType;
    }
    /**
     * This interface is package-private. Code outside the package can only use the public empty
     * base listener below.
     */
    interface OnContainerStateChangeListener {
        /**
         * 处于空闲状态
         */
        void onContentIdle(boolean isIdle);

        /**
         * 滚动位置发生变化
         */
        void onContentScrollPositionChange(int scrollPosition);
    }

    /**
     * Both callbacks are empty, so a subclass overrides only the ones it needs.
     */
    public static class BaseContainerStateChangeListener implements OnContainerStateChangeListener {

        @Override
        public void onContentIdle(boolean isIdle) {
        }

        @Override
        public void onContentScrollPositionChange(int scrollPosition) {

        }
    }
}
