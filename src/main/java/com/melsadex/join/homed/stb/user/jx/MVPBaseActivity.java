package com.melsadex.join.homed.stb.user.jx;

import android.os.Bundle;

import com.melsadex.join.homed.stb.ClientActivity;

/**
 * Base of the user-centre screens: creates the presenter named by the class's {@link Presenter} annotation and
 * attaches this activity to it as its view.
 */
public abstract class MVPBaseActivity<V extends IBaseView, P extends IBasePresenter<V>> extends ClientActivity {
    private P mPresenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Presenter annotation = getClass().getAnnotation(Presenter.class);
        try {
            mPresenter = (P) annotation.value().newInstance();
        } catch (Exception e) {
            throw new IllegalStateException("no presenter for " + getClass().getName(), e);
        }
        mPresenter.attachView((V) this, this);
        super.onCreate(savedInstanceState);
    }

    public P getPresenter() {
        return mPresenter;
    }
}
