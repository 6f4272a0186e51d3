/*
 * Pairs the portal picker's view with its presenter. The view draws the pager starting at a given
 * page, the left and right arrows, the portal name and tips, and can be told to relogin. The
 * presenter takes the user id and the current page and acts on confirm.
 */
package com.melsadex.join.homed.stb.user.jx.contract.user.portal;

import com.melsadex.join.homed.lib.data.application.portal.RespPortalList;
import com.melsadex.join.homed.stb.user.jx.IBasePresenter;
import com.melsadex.join.homed.stb.user.jx.IBaseView;
import com.melsadex.join.homed.stb.user.utils.ToastHelper;

import java.util.List;

/**
 * Choosing the user's portal, then signing in again with it.
 */
public interface PortalContract {

    interface View extends IBaseView {
        void showPortalPager(List<RespPortalList.Portal> portalList, int lastSelectPage);

        void showArrow(boolean left, boolean right);

        void showPortalName(String name);

        void showTips(ToastHelper.ToastLevel level, String msg);

        void relogin();
    }

    interface Presenter extends IBasePresenter<View> {
        void setUserId(String userId);

        void setCurrentPage(int page);

        void confirm();
    }
}
