/*
 * Provides the base view for a single component inside a container. bind stores the image fetcher,
 * service helper and theme on every call, but calls the updateData hook only when a different
 * component instance arrives. Three flags (active, idle, activity resumed) change only through
 * their setters. Each setter fires its hook only on a real change and then passes the new value to
 * the current active sub-component. This lets one state change reach a whole chain of nested
 * widgets.
 */
package com.melsadex.join.homed.stb.component.widget;

import android.content.Context;

import cn.melsadex.android.net.imgcache.ImageFetcher;

import com.melsadex.join.homed.stb.component.ds.Component;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.homed.stbportal.ui.RoundRelativeLayout;
import com.melsadex.join.protocol.a7.ServiceHelper;

public class BaseComponentWidget<T extends Component> extends RoundRelativeLayout {
    public String TAG = getClass().getSimpleName();
    protected T mComponent;
    protected ThemeManager.Theme theme;
    protected ImageFetcher imageFetcher;
    protected ServiceHelper serviceHelper;
    /**
     * The single child that receives forwarded active, idle and resumed changes. It is null when
     * no child is chosen.
     */
    protected BaseComponentWidget<?> mActiveSubComponent;
    public int localType;
    /**
     * 当前选中状态
     */
    protected boolean isActive;
    /**
     * 是否处于空闲状态
     */
    protected boolean isIdle = true;

    protected boolean activityResumed = true;

    public BaseComponentWidget(Context context) {
        super(context);
    }

    public void bind(ImageFetcher imageFetcher, ServiceHelper serviceHelper, ThemeManager.Theme theme, final Component component) {
        this.imageFetcher = imageFetcher;
        this.serviceHelper = serviceHelper;
        this.theme = theme;
        // This compares references, so binding the same instance again skips updateData even if
        // its contents changed. The cast to T is unchecked.
        if (mComponent != component) {
            mComponent = (T) component;
            updateData();
        }
    }

    protected void updateData() {

    }

    public void releaseImages() {

    }

    public void destroy() {

    }

    public void setActive(boolean hasFocus) {
        // Setting the value it already holds does nothing: no hook runs and the child is not
        // re-synced.
        if (isActive != hasFocus) {
            isActive = hasFocus;
            onActiveChange(isActive);
            if (mActiveSubComponent != null) {
                mActiveSubComponent.setActive(hasFocus);
            }
        }
    }

    protected void onActiveChange(boolean isActive) {

    }

    public void setIdle(boolean isIdle) {
        if (this.isIdle != isIdle) {
            this.isIdle = isIdle;
            onIdleChange(this.isIdle);
            if (mActiveSubComponent != null) {
                mActiveSubComponent.setIdle(isIdle);
            }
        }
    }

    protected void onIdleChange(boolean isIdle) {

    }

    public void setActivityResumed(boolean resumed) {
        if (activityResumed != resumed) {
            activityResumed = resumed;
            onActivityResumeChange(resumed);
            if (mActiveSubComponent != null) {
                mActiveSubComponent.setActivityResumed(resumed);
            }
        }
    }

    protected void onActivityResumeChange(boolean resumed) {

    }

    public void setActiveSubComponent(BaseComponentWidget<?> subComponentWidget) {
        // Choosing the same child again must not reset its state, so the method returns early.
        if (mActiveSubComponent == subComponentWidget) {
            return;
        }
        if (mActiveSubComponent != null) {
            // The outgoing child is only deactivated. Its idle and resumed flags keep their last
            // values.
            mActiveSubComponent.setActive(false);
        }
        mActiveSubComponent = subComponentWidget;
        if (mActiveSubComponent != null) {
            // The new child copies this widget's current state. Resumed and idle are set before
            // active, so the child's onActiveChange runs with the other two flags already current.
            mActiveSubComponent.setActivityResumed(activityResumed);
            mActiveSubComponent.setIdle(isIdle);
            mActiveSubComponent.setActive(isActive);
        }
    }
}
