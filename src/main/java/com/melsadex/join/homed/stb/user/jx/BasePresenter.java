/*
 * Keeps the view and context given to attachView so subclasses can reach them through getView and
 * getContext. Both are null until attachView is called.
 */
package com.melsadex.join.homed.stb.user.jx;

import android.content.Context;

public abstract class BasePresenter<V extends IBaseView> implements IBasePresenter<V> {
    private V mView;
    private Context mContext;

    @Override
    public void attachView(V view, Context context) {
        mView = view;
        mContext = context;
    }

    public V getView() {
        return mView;
    }

    public Context getContext() {
        return mContext;
    }
}
