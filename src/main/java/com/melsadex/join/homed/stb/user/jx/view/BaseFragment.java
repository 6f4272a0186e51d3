package com.melsadex.join.homed.stb.user.jx.view;

import android.app.Activity;

import com.melsadex.join.homed.stb.user.jx.IBasePresenter;
import com.melsadex.join.homed.stb.user.jx.IBaseView;
import com.melsadex.join.homed.stb.user.jx.Presenter;

/**
 * Base of the user-centre pages shown by UserActivity: creates the presenter named by the class's
 * {@link Presenter} annotation and attaches this fragment to it once it is attached to its activity.
 */
public abstract class BaseFragment<V extends IBaseView, P extends IBasePresenter<V>> extends cn.melsadex.android.fragment.BaseFragment<Activity> {
    protected String menuTitle;
    private P mPresenter;

    public BaseFragment() {
        Presenter annotation = getClass().getAnnotation(Presenter.class);
        try {
            mPresenter = (P) annotation.value().newInstance();
        } catch (Exception e) {
            throw new IllegalStateException("no presenter for " + getClass().getName(), e);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mPresenter.attachView((V) this, activity);
    }

    public P getPresenter() {
        return mPresenter;
    }

    /**
     * The menu name under which UserActivity shows this page.
     */
    public void setTitle(String title) {
        menuTitle = title;
    }

    /**
     * Whether the page has something to take the focus when the user moves into it from the menu.
     */
    public abstract boolean focusable();
}
