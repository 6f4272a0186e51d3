/*
 * Pairs a presenter and view for a paged, deletable list of FavoriteItem entries, extending
 * CommonPresenter and CommonView. The shape matches CommonUseContract except for the item type and
 * the absence of setTitle.
 */
package com.melsadex.join.homed.stb.user.jx.contract;

import com.melsadex.join.homed.stb.user.jx.bean.FavoriteItem;

import java.util.List;

public interface FavoriteContract {
    interface Presenter extends CommonPresenter<View> {

        boolean isLastOne(FavoriteItem item);

        void onItemClick(FavoriteItem item);

        void getFavoriteList();

        boolean hasData();

        void setDeleteMode(boolean deleteMode);

        boolean onBackPress();

        void setBottom(boolean isBottom);

        void setPage(int pageNumber);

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
        void setFavoritePager(List<FavoriteItem> data, int type);

        void notifyDataChange(int type);

        void scrollToTop();
    }
}
