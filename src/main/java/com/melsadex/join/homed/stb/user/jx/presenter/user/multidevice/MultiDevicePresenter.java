/*
 * Lists the devices signed in to a user's account within a home, and forces a chosen one to log
 * out. setUserId must come first, because setHomeId stores the home id and immediately fetches the
 * list using both ids. After a successful forced logout the list is fetched again, so the view
 * shows the server's state instead of removing the device locally. Every request goes through a
 * fresh service helper, and results reach the view only from the async callbacks.
 */
package com.melsadex.join.homed.stb.user.jx.presenter.user.multidevice;

import cn.melsadex.android.net.http.RequestParams;

import com.melsadex.join.homed.lib.data.BaseResponse;
import com.melsadex.join.homed.lib.data.HomedAPI;
import com.melsadex.join.homed.lib.data.account.Device;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.user.jx.BasePresenter;
import com.melsadex.join.homed.stb.user.jx.contract.user.multidevice.MultiDeviceContract;
import com.melsadex.join.homed.stb.user.network.Network;
import com.melsadex.join.homed.stb.user.utils.ToastHelper;
import com.melsadex.join.protocol.a7.ServiceHelper;

import java.util.List;

/**
 * The devices signed in to the user's account, from the account server; forcing one out.
 */
public class MultiDevicePresenter extends BasePresenter<MultiDeviceContract.View> implements MultiDeviceContract.Presenter {
    /**
     * Set by the caller before any request and sent as is with each one.
     */
    private String mUserId;
    /**
     * Sent with the list request; set through setHomeId, which also starts the load.
     */
    private String mHomeId;

    /**
     * Reply of the device list.
     */
    public static class RespDeviceList extends BaseResponse {
        /**
         * Handed to the view unchanged.
         */
        public List<Device> device_list;
    }

    @Override
    public void setUserId(String userId) {
        mUserId = userId;
    }

    @Override
    public void setHomeId(String homeId) {
        mHomeId = homeId;
        // Setting the home triggers the load, so the user id must already be set by now.
        getDevices();
    }

    @Override
    public void getDevices() {
        RequestParams params = HomedDataManager.getRequestParams();
        params.put("userid", mUserId);
        params.put("homeid", mHomeId);
        ServiceHelper helper = Network.getServiceHelper();
        helper.setRootUrl(HomedAPI.ACCOUNT_DEVICE_GET_LIST);
        helper.callServiceAsync(getContext(), params, RespDeviceList.class, new ServiceHelper.ResponseHandlerT<RespDeviceList>() {
            @Override
            public void onResponse(boolean success, RespDeviceList result) {
                // Failures are silent and leave the shown list as it was.
                if (success && result != null && result.isSuccess()) {
                    getView().refreshDevices(result.device_list);
                }
            }
        });
    }

    @Override
    public void forceLogout(Device device) {
        RequestParams params = HomedDataManager.getRequestParams();
        params.put("userid", mUserId);
        // A device is identified by its number and type together.
        params.put("deviceno", device.device_no);
        params.put("devicetype", String.valueOf(device.device_type));
        ServiceHelper helper = Network.getServiceHelper();
        helper.setRootUrl(HomedAPI.ACCOUNT_FORCE_LOGOUT);
        helper.callServiceAsync(getContext(), params, BaseResponse.class, new ServiceHelper.ResponseHandlerT<BaseResponse>() {
            @Override
            public void onResponse(boolean success, BaseResponse result) {
                if (success && result != null && result.isSuccess()) {
                    getView().showTips(ToastHelper.ToastLevel.TOAST_LEVEL_SUCCESS, "已强制下线");
                    // Reloading from the server makes the logged-out device drop off the list.
                    getDevices();
                } else {
                    // With a reply, its server message is shown; the fallback text is used only
                    // when no reply arrived.
                    getView().showTips(ToastHelper.ToastLevel.TOAST_LEVEL_ERROR, result != null ? result.ret_msg : "强制下线失败");
                }
            }
        });
    }
}
