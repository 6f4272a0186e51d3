/*
 * Fetches a user's orders from the fee manager, either for one of the last six calendar months or
 * with no time range, and lets the user remove entries from the shown list. setUserId builds the
 * month menu once. getOrder turns a month's key into a time range in seconds, and request replaces
 * mOrders, which every later step reads. MENU enters delete mode only when orders are shown, and
 * BACK leaves it. In that mode a click records the order and asks the view to confirm; delete and
 * deleteAll then edit only the local list and redraw it.
 */
package com.melsadex.join.homed.stb.user.jx.presenter.user.order;

import android.view.KeyEvent;

import cn.melsadex.android.net.http.RequestParams;

import com.melsadex.join.homed.lib.data.BaseResponse;
import com.melsadex.join.homed.lib.data.HomedAPI;
import com.melsadex.join.homed.lib.data.feemanager.OrderItem;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.domain.MenuLabel;
import com.melsadex.join.homed.stb.user.jx.BasePresenter;
import com.melsadex.join.homed.stb.user.jx.contract.user.order.OrderContract;
import com.melsadex.join.homed.stb.user.network.Network;
import com.melsadex.join.protocol.a7.ServiceHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * A user's orders from the fee manager, by month (the last six) or all of them. MENU enters delete mode, in which a
 * clicked order (or all shown) is taken off the list.
 */
public class OrderPresenter extends BasePresenter<OrderContract.View> implements OrderContract.Presenter {
    /**
     * Number of months offered, counting the current one.
     */
    private static final int MONTHS = 6;
    private String mUserId;
    /**
     * Month menu, newest first; each label's type encodes year Y and month M (1-12) as Y * 100 +
     * M.
     */
    private final List<MenuLabel> mMonths = new ArrayList<>();
    /**
     * Orders shown now; replaced by each reply, edited by delete, and never null.
     */
    private List<OrderItem> mOrders = new ArrayList<>();
    private boolean mDeleteMode;
    /**
     * Order picked for deletion; set only in delete mode.
     */
    private OrderItem mSelected;

    /**
     * Reply of the order list.
     */
    public static class RespOrderList extends BaseResponse {
        public List<OrderItem> list;
    }

    @Override
    public void setUserId(String userId) {
        mUserId = userId;
        // The menu is built only on the first call; later calls just change the user.
        if (mMonths.isEmpty()) {
            Calendar month = Calendar.getInstance();
            for (int i = 0; i < MONTHS; i++) {
                // Calendar.MONTH is zero-based, hence the + 1 in both the key and the label.
                mMonths.add(new MenuLabel(month.get(Calendar.YEAR) * 100 + month.get(Calendar.MONTH) + 1,
                        month.get(Calendar.YEAR) + "年" + (month.get(Calendar.MONTH) + 1) + "月"));
                // Steps back one month at a time; Calendar rolls the year back when it passes
                // January.
                month.add(Calendar.MONTH, -1);
            }
            getView().showTitle();
            getView().showMonthList(mMonths);
        }
    }

    @Override
    public void getOrder(int position) {
        MenuLabel month = mMonths.get(position);
        Calendar start = Calendar.getInstance();
        start.clear();
        // Decodes the key: type / 100 is the year and type % 100 - 1 the zero-based month, on day
        // 1. Calling clear() first leaves the time of day at midnight.
        start.set(month.type / 100, month.type % 100 - 1, 1);
        Calendar end = (Calendar) start.clone();
        // The end is the first of the next month, so the range covers the whole month.
        end.add(Calendar.MONTH, 1);
        getView().showTitleMonth(month.name);
        // Times are sent in seconds since the epoch.
        request(start.getTimeInMillis() / 1000, end.getTimeInMillis() / 1000);
    }

    @Override
    public void getAllOrder() {
        // A zero end time means no range.
        request(0, 0);
    }

    private void request(long startTime, long endTime) {
        RequestParams params = HomedDataManager.getRequestParams();
        params.put("userid", mUserId);
        // Without an end time, both range parameters are left out.
        if (endTime > 0) {
            params.put("starttime", String.valueOf(startTime));
            params.put("endtime", String.valueOf(endTime));
        }
        params.put("pageidx", "1");
        params.put("pagenum", "100");
        ServiceHelper helper = Network.getServiceHelper();
        helper.setRootUrl(HomedAPI.FEEMANAGER_ORDERMANAGER_GET_ORDER_LIST);
        helper.callServiceAsync(getContext(), params, RespOrderList.class, new ServiceHelper.ResponseHandlerT<RespOrderList>() {
            @Override
            public void onResponse(boolean success, RespOrderList result) {
                // Any failure shows as an empty list instead of keeping the old orders.
                mOrders = success && result != null && result.list != null ? result.list : new ArrayList<OrderItem>();
                showOrders();
            }
        });
    }

    private void showOrders() {
        getView().showNoOrdersLayout(mOrders.isEmpty());
        getView().showOrders(mOrders);
        getView().showPage(mOrders.size());
    }

    @Override
    public void onItemCilck(OrderItem item) {
        if (mDeleteMode) {
            mSelected = item;
            int month = getView().getSelectedMonthPosition();
            // The month name comes from the view's current selection; a position outside the menu
            // gives an empty name.
            getView().showDeleteDialog(month >= 0 && month < mMonths.size() ? mMonths.get(month).name : "");
        }
    }

    @Override
    public boolean onKey(int keyCode) {
        // MENU enters delete mode only when there is something to delete; returning true marks the
        // key as handled.
        if (keyCode == KeyEvent.KEYCODE_MENU && !mDeleteMode && focusable()) {
            setDeleteMode(true);
            return true;
        }
        // BACK is consumed only to leave delete mode; otherwise it falls through to the caller.
        if (keyCode == KeyEvent.KEYCODE_BACK && mDeleteMode) {
            setDeleteMode(false);
            return true;
        }
        return false;
    }

    private void setDeleteMode(boolean deleteMode) {
        mDeleteMode = deleteMode;
        getView().onDelete(deleteMode);
    }

    @Override
    public boolean focusable() {
        return !mOrders.isEmpty();
    }

    @Override
    public void delete() {
        // Removal matches by OrderItem.equals and changes only the local list.
        mOrders.remove(mSelected);
        showOrders();
        // Removing the last order ends delete mode by itself.
        if (mOrders.isEmpty()) {
            setDeleteMode(false);
        }
    }

    @Override
    public void deleteAll() {
        mOrders.clear();
        showOrders();
        setDeleteMode(false);
    }
}
