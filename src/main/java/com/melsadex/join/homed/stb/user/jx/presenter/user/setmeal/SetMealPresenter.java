/*
 * Asks the server for the packages the user has bought and passes them to the view. A call to
 * getBoughtRecords sends an asynchronous request, and its callback either shows the no-data tip or
 * shows the list.
 */
package com.melsadex.join.homed.stb.user.jx.presenter.user.setmeal;

import cn.melsadex.android.net.http.RequestParams;

import com.melsadex.join.homed.lib.data.HomedAPI;
import com.melsadex.join.homed.lib.data.feemanager.RespBoughtRecord;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.user.jx.BasePresenter;
import com.melsadex.join.homed.stb.user.jx.contract.user.setmeal.SetMealContract;
import com.melsadex.join.homed.stb.user.network.Network;
import com.melsadex.join.protocol.a7.ServiceHelper;

/**
 * The packages the user bought, from the fee manager.
 */
public class SetMealPresenter extends BasePresenter<SetMealContract.View> implements SetMealContract.Presenter {

    @Override
    public void getBoughtRecords() {
        RequestParams params = HomedDataManager.getRequestParams();
        // Asks for the first page of at most 100 records, so records past the hundredth are never
        // requested.
        params.put("pageidx", "1");
        params.put("pagenum", "100");
        ServiceHelper helper = Network.getServiceHelper();
        helper.setRootUrl(HomedAPI.MEDIA_GET_PACKAGE_LIST);
        helper.callServiceAsync(getContext(), params, RespBoughtRecord.class, new ServiceHelper.ResponseHandlerT<RespBoughtRecord>() {
            @Override
            public void onResponse(boolean success, RespBoughtRecord result) {
                // A failed call, a null body, a null list and an empty list all count as empty.
                boolean empty = !success || result == null || result.list == null || result.list.isEmpty();
                // This runs in both cases, so a tip shown earlier is hidden again once records
                // arrive.
                getView().showNoDataTips(empty);
                if (!empty) {
                    getView().showSetMeal(result.list);
                }
            }
        });
    }
}
