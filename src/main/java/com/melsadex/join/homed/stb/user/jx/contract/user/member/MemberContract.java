package com.melsadex.join.homed.stb.user.jx.contract.user.member;

import com.melsadex.join.homed.stb.user.jx.IBasePresenter;
import com.melsadex.join.homed.stb.user.jx.IBaseView;
import com.melsadex.join.homed.stb.user.utils.ToastHelper;

/**
 * One family member: info, rank, growth and points, device id, and unlinking from the home.
 */
public interface MemberContract {

    interface View extends IBaseView {
        void showUserInfo(String nickName, String userName, String rank, String iconUrl);

        void showUserBalance(int growUp, int integration);

        void showCaCard(String caCard);

        void showTips(ToastHelper.ToastLevel level, String tips);

        void showRankIcon(int rank);

        void onCancelRelevanceSuccess();

        void showCancelRelevanceDialog(String username, String homename);
    }

    interface Presenter extends IBasePresenter<View> {
        void setUserId(String userId);

        void updateUserInfo();

        /**
         * A menu entry of the member page (a menu label type) was clicked.
         */
        void onItemClick(int type);

        void onCancelRelevanceClick();

        void cancelRelevance();
    }
}
