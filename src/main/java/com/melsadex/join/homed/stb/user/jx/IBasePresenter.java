package com.melsadex.join.homed.stb.user.jx;

import android.content.Context;

/**
 * Root of the contract presenters: the view and its context are handed in once, when the view is created.
 */
public interface IBasePresenter<V extends IBaseView> {

    void attachView(V view, Context context);
}
