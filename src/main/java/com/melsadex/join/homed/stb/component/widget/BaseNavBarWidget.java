/*
 * Provides the base view for a navigation bar that belongs to a container, with the same
 * change-only state flags as the other widget bases. bind stores the shared helpers and the owning
 * container's name on every call. It runs updateData only when a different nav bar instance is
 * bound. The static create method picks the concrete subclass from the nav bar's nav_type. The
 * container widget link is set separately through setContainerWidget.
 */
package com.melsadex.join.homed.stb.component.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import cn.melsadex.android.net.imgcache.ImageFetcher;
import cn.melsadex.android.widget.SelectorRelativeLayout;

import com.melsadex.join.homed.stb.component.ds.NavBar;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.protocol.a7.ServiceHelper;

public class BaseNavBarWidget<T extends NavBar> extends SelectorRelativeLayout {
    public String TAG = getClass().getSimpleName();
    /**
     * 所属的container名称
     */
    protected String mContainerName;
    /**
     * Raw-typed link to the container widget. bind does not set it, so it stays null until
     * setContainerWidget is called.
     */
    public BaseContainerWidget mContainerWidget;
    protected T mNavBar;
    protected ThemeManager.Theme theme;
    protected ImageFetcher imageFetcher;
    protected ServiceHelper serviceHelper;

    /**
     * 当前选中状态
     */
    protected boolean isActive;
    /**
     * 是否处于空闲状态
     */
    protected boolean isIdle = true;

    protected boolean activityResumed = true;

    public BaseNavBarWidget(Context context) {
        super(context);
    }

    public BaseNavBarWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseNavBarWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void bind(ImageFetcher imageFetcher, ServiceHelper serviceHelper, ThemeManager.Theme theme, final NavBar navBar, String containerName) {
        this.imageFetcher = imageFetcher;
        this.serviceHelper = serviceHelper;
        this.theme = theme;
        // The container name is replaced on every bind, even when the nav bar is unchanged and
        // updateData is skipped.
        mContainerName = containerName;
        Log.d(TAG, "bind theme : " + theme+";mNavBar : "+mNavBar +";navBar : "+navBar +";mContainerName : "+ mContainerName);
        // This compares references, so the same nav bar instance bound again does not trigger
        // updateData.
        if (mNavBar != navBar) {
            mNavBar = (T) navBar;
            updateData();
        }
    }

    protected void updateData() {
        Log.d(TAG, "updateData");
    }

    public void releaseImages() {

    }

    public void releaseContent() {

    }

    public void destroy() {

    }

    public void setActive(boolean active) {
        // A repeated value is ignored, so onActiveChange runs only on a real transition.
        if (isActive != active) {
            isActive = active;
            Log.d(TAG, "activeChange " + active + ", " + (mNavBar == null ? "null" : mNavBar.name));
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

    }

    public void setActivityResumed(boolean resumed) {
        if (activityResumed != resumed) {
            activityResumed = resumed;
            onActivityResumeChange(resumed);
        }
    }

    protected void onActivityResumeChange(boolean resumed) {

    }

    public static BaseNavBarWidget<? extends NavBar> create(Context context, NavBar navBar) {
        Log.d("BaseNavBarWidget", "create navBar = " + navBar);
        // navBar must not be null, because nav_type is read directly. A value of 1000 gives the
        // portal bar, 1001 the list bar, and any other value the base bar.
        switch (navBar.nav_type) {
            case 1000:
                return new PortalNavBarWidget(context);
            case 1001:
                return new ListNavBarWidget(context);
            default:
                return new BaseNavBarWidget<>(context);
        }
    }

    public void setContainerWidget(BaseContainerWidget widget) {
        this.mContainerWidget = widget;
    }
}
