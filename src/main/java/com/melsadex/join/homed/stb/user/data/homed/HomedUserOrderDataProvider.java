/*
 * Requests the order list from the fee manager, for the changed user when one is set and otherwise
 * for the logged-in user. The result is shown as a single order card item with name, sum and time
 * headers. The list is cleared before the reply is checked, so a failed or empty reply posts a
 * refresh with no card. Only the first 100 orders are requested.
 */
package com.melsadex.join.homed.stb.user.data.homed;

import android.text.TextUtils;

import cn.melsadex.android.net.http.RequestParams;

import com.melsadex.join.homed.lib.data.HomedAPI;
import com.melsadex.join.homed.lib.data.feemanager.OrderItem;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.user.data.CommonDataProvider_6;
import com.melsadex.join.homed.stb.user.jx.presenter.user.order.OrderPresenter;
import com.melsadex.join.homed.stb.user.network.Network;
import com.melsadex.join.protocol.a7.ServiceHelper;
import com.melsadex.join.ui.user.R;

import java.util.ArrayList;

/**
 * 我的账单: the user's orders from the fee manager, in the order card (CommonFragment_6).
 */
public class HomedUserOrderDataProvider extends CommonDataProvider_6 {

    @Override
    public void getCurrentContentList() {
        super.getCurrentContentList();
        RequestParams params = HomedDataManager.getRequestParams();
        // changed_user_id wins when it is non-empty; otherwise the logged-in user's id is sent as
        // a string.
        params.put("userid", !TextUtils.isEmpty(changed_user_id) ? changed_user_id : String.valueOf(HomedDataManager.getUserId()));
        params.put("pageidx", "1");
        params.put("pagenum", "100");
        ServiceHelper helper = Network.getServiceHelper();
        helper.setRootUrl(HomedAPI.FEEMANAGER_ORDERMANAGER_GET_ORDER_LIST);
        helper.callServiceAsync(mActivity, params, OrderPresenter.RespOrderList.class, new ServiceHelper.ResponseHandlerT<OrderPresenter.RespOrderList>() {
            @Override
            public void onResponse(boolean success, OrderPresenter.RespOrderList result) {
                currentContentList.clear();
                if (success && result != null && result.list != null && !result.list.isEmpty()) {
                    // The orders are copied into a new ArrayList, so the card does not hold the
                    // response's own list.
                    currentContentList.add(new ContentItem_6(new ArrayList<OrderItem>(result.list), mActivity.getString(R.string.user_order_name),
                            mActivity.getString(R.string.user_order_sum), mActivity.getString(R.string.user_order_time)));
                }
                uiHandler.removeMessages(2);
                uiHandler.sendEmptyMessage(2);
            }
        });
    }
}
