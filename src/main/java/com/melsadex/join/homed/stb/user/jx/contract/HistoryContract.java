/*
 * Pairs a presenter and view for paged, deletable viewing history, extending CommonPresenter and
 * CommonView. The view receives the items already split into three time buckets, and the presenter
 * adds an init call that the other list contracts lack.
 */
package com.melsadex.join.homed.stb.user.jx.contract;

import com.melsadex.join.homed.stb.user.jx.bean.HistoryItem;

import java.util.List;

public interface HistoryContract {

    interface Presenter extends CommonPresenter<View> {

        boolean isLastOne(HistoryItem item);

        void onItemClick(HistoryItem item);

        void getVodHistoryList();

        boolean hasData();

        void setDeleteMode(boolean deleteMode);

        boolean onBackPress();

        void setBottom(boolean isBottom);

        void setPage(int pageNumber);

        void deleteAll();

        void init();

    }

    interface View extends CommonView {

        void notifyDataChange();

        void setDeleteMode(boolean deleteMode);

        /**
         * Takes three separate lists, one per time bucket, rather than a single list.
         */
        void setHistoryPage(List<HistoryItem> today, List<HistoryItem> week, List<HistoryItem> earlier);

        /**
         * Reports the current and total page here, where the other list views use setTotalPage.
         */
        void setPageNumber(int page,int total);

        void showTipNoData(boolean enable);

        void setTipsInfo(boolean fromPage);

        void scrollToTop();
    }
}
