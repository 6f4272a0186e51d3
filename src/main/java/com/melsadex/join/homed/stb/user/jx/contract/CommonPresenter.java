/*
 * Adds a last-page check, raw key-code handling and a fragment-hide hook to IBasePresenter for the
 * list screens.
 */
package com.melsadex.join.homed.stb.user.jx.contract;

import com.melsadex.join.homed.stb.user.jx.IBasePresenter;
import com.melsadex.join.homed.stb.user.jx.IBaseView;

public interface CommonPresenter<V extends IBaseView> extends IBasePresenter<V> {

    boolean isLastPage();

    boolean onKey(int keyCode);

    void onFragmentHide();

}
