/*
 * Pairs a presenter and view for the user home screen, which shows profile details, a rank icon,
 * balance figures, the CA card number, a menu of MenuLabel entries and toast tips. The presenter
 * refreshes user and balance data and handles menu clicks.
 */
package com.melsadex.join.homed.stb.user.jx.contract;

import com.melsadex.join.homed.stb.domain.MenuLabel;
import com.melsadex.join.homed.stb.user.jx.IBasePresenter;
import com.melsadex.join.homed.stb.user.jx.IBaseView;
import com.melsadex.join.homed.stb.user.utils.ToastHelper;

import java.util.List;

public interface UserContract {

    interface View extends IBaseView {

        void showUserInfo(String name, String uid, String address, String icon);

        void showRankIcon(int res);

        /**
         * Gold and purchase count arrive as ints, while balance arrives as a float.
         */
        void showUserBalance(int gold, int purchaseCount,float balance);

        void showCaCard(String caNumber);

        void showMenuList(List<MenuLabel> menuList);

        void showTips(ToastHelper.ToastLevel level, String message);

    }

    interface Presenter extends IBasePresenter<View> {

        /**
         * The dependNet flag is passed straight to the implementation, which decides what it
         * changes.
         */
        void updateUserInfo(boolean dependNet);

        void getBalanceInfo();

        void onItemClick(MenuLabel menu);

        boolean isBindBank();




    }
}
