/*
 * Pairs a presenter and view for a paged, deletable list of followed FavoriteItem entries,
 * extending CommonPresenter and CommonView. It mirrors CollectionContract but has no setFunction.
 */
package com.melsadex.join.homed.stb.user.jx.contract;

import com.melsadex.join.homed.stb.user.jx.bean.FavoriteItem;

import java.util.List;

public interface FollowContract {
    interface Presenter extends CommonPresenter<View> {

        boolean isLastOne(FavoriteItem item);

        void onItemClick(FavoriteItem item);

        void getFollowList();

        boolean hasData();

        void setDeleteMode(boolean deleteMode);

        boolean onBackPress();

        void setBottom(boolean isBottom);

        void setPage(int pageNumber);

        void deleteAll();

    }

    interface View extends CommonView {

        /**
         * Receives a position, unlike the no-argument notifyDataChange used by the favorite views.
         */
        void notifyPagerChange(int position);

        void setDeleteMode(boolean deleteMode);

        void setTotalPage(int cp, int tp);

        void showTipNoData(boolean enable);

        void setTipsInfo(boolean fromPage);

        void setFollowPager(List<FavoriteItem> data);

        void scrollToTop();
    }
}
