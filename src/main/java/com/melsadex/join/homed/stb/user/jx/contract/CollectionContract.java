/*
 * Pairs a presenter and view for a paged, deletable list of FavoriteItem entries on top of
 * CommonPresenter and CommonView. The presenter also accepts a function string through
 * setFunction, which no other list contract in this package declares.
 */
package com.melsadex.join.homed.stb.user.jx.contract;

import com.melsadex.join.homed.stb.user.jx.bean.FavoriteItem;

import java.util.List;

public interface CollectionContract {
    interface Presenter extends CommonPresenter<View> {

        boolean isLastOne(FavoriteItem item);

        void onItemClick(FavoriteItem item);

        void getFavoriteList();

        boolean hasData();

        void setDeleteMode(boolean deleteMode);

        boolean onBackPress();

        void setBottom(boolean isBottom);

        void setPage(int pageNumber);

        void setFunction(String function);

        void deleteAll();


    }

    interface View extends CommonView {

        /**
         * Unlike the no-argument notifyPagerChange in BookContract, this one receives an int
         * position.
         */
        void notifyPagerChange(int position);

        void setDeleteMode(boolean deleteMode);

        void setTotalPage(int cp, int tp);

        void showTipNoData(boolean enable);

        void setTipsInfo(boolean fromPage);

        void setCollectionPager(List<FavoriteItem> data);

        void scrollToTop();
    }
}
