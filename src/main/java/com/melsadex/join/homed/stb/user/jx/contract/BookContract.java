/*
 * Pairs a presenter and view for a paged list of booked EPG events with a delete mode. Both sides
 * extend the shared list types, so they also carry the last-page, key, fragment-hide,
 * delete-dialog and after-clear calls.
 */
package com.melsadex.join.homed.stb.user.jx.contract;

import com.melsadex.join.topway.homed.live.datasource.AbsEPGEvent;

import java.util.List;

public interface BookContract {
    interface Presenter extends CommonPresenter<View> {

        boolean isLastOne(AbsEPGEvent event);

        void onItemClick(AbsEPGEvent event);

        void getBookedEventList();

        boolean hasData();

        void setDeleteMode(boolean deleteMode);

        boolean onBackPress();

        void setBottom(boolean isBottom);

        void setPage(int pageNumber);

        void deleteAll();


    }

    interface View extends CommonView {
        void notifyPagerChange();

        void setDeleteMode(boolean deleteMode);

        void setTotalPage(int cp, int tp);

        void showTipNoData(boolean enable);

        void setTipsInfo(boolean fromPage);

        /**
         * Takes two event lists at once, where the sibling list views take one.
         */
        void setBookPager(List<AbsEPGEvent> data1, List<AbsEPGEvent> data2);

        void scrollToTop();
    }
}
