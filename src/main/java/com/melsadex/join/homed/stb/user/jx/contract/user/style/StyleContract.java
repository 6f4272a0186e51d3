/*
 * Pairs the portal-style chooser with its presenter: the presenter is given the user id and the
 * current portal id, follows the pager position through setCurrentPage, and on confirm drives the
 * view's tips, empty view or reLogin.
 */
package com.melsadex.join.homed.stb.user.jx.contract.user.style;

import com.melsadex.join.homed.lib.data.application.portal.RespPortalStyleList;
import com.melsadex.join.homed.stb.user.jx.IBasePresenter;
import com.melsadex.join.homed.stb.user.jx.IBaseView;
import com.melsadex.join.homed.stb.user.utils.ToastHelper;

import java.util.List;

/**
 * Choosing the style of the user's portal, then signing in again with it.
 */
public interface StyleContract {

    interface View extends IBaseView {
        void showStylePager(List<RespPortalStyleList.PortalStyle> styles);

        /**
         * There is one flag for each side, so each paging arrow can be shown or hidden on its own.
         */
        void showArrow(boolean hasLeft, boolean hasRight);

        void showStyleName(String name);

        void showTips(ToastHelper.ToastLevel level, String tips);

        void showEmptyView();

        void reLogin();
    }

    interface Presenter extends IBasePresenter<View> {
        void setUserId(String userId);

        void setPortalId(int portalId);

        void setCurrentPage(int page);

        void confirm();
    }
}
