/*
 * Pairs a presenter and view for a paged, deletable list of share items, where the presenter
 * extends CommonPresenter. Like PurchaseContract, its View extends IBaseView directly and declares
 * its own afterClear and showDeleteDialog.
 */
package com.melsadex.join.homed.stb.user.jx.contract;

import com.melsadex.join.homed.lib.data.share.RespShareList;
import com.melsadex.join.homed.stb.user.jx.IBaseView;

import java.util.List;

public interface ShareContract {

    interface Presenter extends CommonPresenter<View> {

        boolean isLastOne(RespShareList.ShareItem item);

        /**
         * Takes the share item that was clicked, in place of the generic onItemClick.
         */
        void onShareClick(RespShareList.ShareItem item);

        void getShareList();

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

        void showShareList(List<RespShareList.ShareItem> data);

        void scrollToTop();

        void afterClear();

        void showDeleteDialog();
    }
}
