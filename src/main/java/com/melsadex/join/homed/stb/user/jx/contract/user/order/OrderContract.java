package com.melsadex.join.homed.stb.user.jx.contract.user.order;

import com.melsadex.join.homed.lib.data.feemanager.OrderItem;
import com.melsadex.join.homed.stb.domain.MenuLabel;
import com.melsadex.join.homed.stb.user.jx.IBasePresenter;
import com.melsadex.join.homed.stb.user.jx.IBaseView;

import java.util.List;

/**
 * A user's orders by month: the months, the orders of one, their sums, and deleting.
 */
public interface OrderContract {

    interface View extends IBaseView {
        void showTitle();

        void showTitleMonth(String month);

        void showMonthList(List<MenuLabel> months);

        void showOrders(List<OrderItem> orders);

        void showNoOrdersLayout(boolean isEmpty);

        void showOrderSum(float recharge, float pay);

        void showPage(int totalPage);

        /**
         * Delete mode on or off.
         */
        void onDelete(boolean isDeleteMode);

        void showDeleteDialog(String month);

        int getSelectedMonthPosition();
    }

    interface Presenter extends IBasePresenter<View> {
        void setUserId(String userId);

        /**
         * The orders of the month at position of the month list.
         */
        void getOrder(int position);

        void getAllOrder();

        void onItemCilck(OrderItem item);

        /**
         * MENU enters delete mode, BACK leaves it; true when the key was used.
         */
        boolean onKey(int keyCode);

        boolean focusable();

        void delete();

        void deleteAll();
    }
}
