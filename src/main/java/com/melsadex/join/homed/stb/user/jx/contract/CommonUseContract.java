/*
 * Pairs a presenter and view for a paged, deletable list of CommonUseItem entries, extending
 * CommonPresenter and CommonView. The presenter also accepts a title string, and its load method
 * shares the name getFavoriteList with FavoriteContract.
 */
package com.melsadex.join.homed.stb.user.jx.contract;

import com.melsadex.join.homed.stb.user.jx.bean.CommonUseItem;

import java.util.List;

public interface CommonUseContract {
    interface Presenter extends CommonPresenter<View> {

        boolean isLastOne(CommonUseItem channel);

        void onItemClick(CommonUseItem program);

        void getFavoriteList();

        boolean hasData();

        void setDeleteMode(boolean deleteMode);

        boolean onBackPress();

        void setBottom(boolean isBottom);

        void setPage(int pageNumber);

        void setTitle(String title);

        void deleteAll();

    }

    interface View extends CommonView {
        void setDeleteMode(boolean deleteMode);

        void setTotalPage(int cp, int tp);

        void showTipNoData(boolean enable);

        void setTipsInfo(boolean fromPage);

        /**
         * Carries an int type alongside the list, the same kind of argument that notifyDataChange
         * takes.
         */
        void setFavoritePager(List<CommonUseItem> data, int type);

        void notifyDataChange(int type);

        void scrollToTop();
    }
}
