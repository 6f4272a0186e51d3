/*
 * Pairs a presenter and view for a paged, deletable list of bought records, where the presenter
 * extends CommonPresenter. Its View extends IBaseView directly instead of CommonView, so it
 * declares its own afterClear and a delete-dialog method named showDeleteDialog.
 */
package com.melsadex.join.homed.stb.user.jx.contract;

import com.melsadex.join.homed.lib.data.feemanager.RespBoughtRecord;
import com.melsadex.join.homed.stb.user.jx.IBaseView;

import java.util.List;

public interface PurchaseContract {

    interface Presenter extends CommonPresenter<View> {

        boolean isLastOne(RespBoughtRecord.Record item);

        /**
         * Takes the record that was clicked, in place of the onItemClick used by the other list
         * presenters.
         */
        void onPurchasedClick(RespBoughtRecord.Record item);

        void getBoughtRecords();

        boolean hasData();

        void setDeleteMode(boolean deleteMode);

        boolean onBackPress();

        void setBottom(boolean isBottom);

        void setPage(int pageNumber);

        void deleteAll();

    }

    interface View extends IBaseView {

        void notifyPagerChange(int position);

        void setDeleteMode(boolean deleteMode);

        void setTotalPage(int cp, int tp);

        void showTipNoData(boolean enable);

        void setTipsInfo(boolean fromPage);

        void showPurchasedList(List<RespBoughtRecord.Record> data);

        void scrollToTop();

        void afterClear();

        /**
         * Is the counterpart of CommonView's showDialogDelete under a different name.
         */
        void showDeleteDialog();
    }
}
