/*
 * Pairs a presenter and view for choosing a user icon from a paged list of RespIconList.Icon
 * entries. The presenter tracks the selected position and icon type, and the view shows pages and
 * a confirm dialog, then finishes with or without the chosen icon.
 */
package com.melsadex.join.homed.stb.user.jx.contract.user.info;

import com.melsadex.join.homed.lib.data.account.RespIconList;
import com.melsadex.join.homed.lib.data.account.User;
import com.melsadex.join.homed.stb.user.jx.IBasePresenter;
import com.melsadex.join.homed.stb.user.jx.IBaseView;
import com.melsadex.join.homed.stb.user.utils.ToastHelper;

import java.util.List;

public interface UserIconContract {

    interface View extends IBaseView {

        void showTips(ToastHelper.ToastLevel level, String message);

        /**
         * Takes the current page and total page count as two ints.
         */
        void showPage(int current, int total);

        void doFinishResult(String icon);

        void doFinish();

        void showIconList(List<RespIconList.Icon> data);

        void showUserDialog();

        void showIconType(String userType);
    }

    interface Presenter extends IBasePresenter<View> {

        void setUser(User user);

        void setUserIcon();

        void showSetIconDialog(RespIconList.Icon item);

        /**
         * Receives both the list position and the icon at that position.
         */
        void setSelected(int position, RespIconList.Icon item);

        void setIconType(String type);

        void onBack();
    }
}
