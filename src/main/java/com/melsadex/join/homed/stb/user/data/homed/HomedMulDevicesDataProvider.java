/*
 * Feeds the signed-in-devices card with the device list from MultiDevicePresenter and sends a
 * device click back to the presenter for a forced logout. The presenter is created and given a
 * user id only once: the changed user when one is set, otherwise the logged-in user. The home id
 * is passed again on every load. The presenter answers through refreshDevices and showTips; the
 * QR-code callbacks do nothing here.
 */
package com.melsadex.join.homed.stb.user.data.homed;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.melsadex.join.homed.lib.data.account.Device;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.user.data.CommonDataProvider_7;
import com.melsadex.join.homed.stb.user.jx.contract.user.multidevice.MultiDeviceContract;
import com.melsadex.join.homed.stb.user.jx.presenter.user.multidevice.MultiDevicePresenter;
import com.melsadex.join.homed.stb.user.utils.ToastHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 多终端登录: the devices signed in to the user's account (CommonFragment_7), as MultiDevicePresenter loads them; a
 * device is forced out when it is clicked.
 */
public class HomedMulDevicesDataProvider extends CommonDataProvider_7 implements MultiDeviceContract.View {
    private MultiDevicePresenter presenter;

    @Override
    public void getCurrentContentList() {
        super.getCurrentContentList();
        if (presenter == null) {
            presenter = new MultiDevicePresenter();
            presenter.attachView(this, mActivity);
            presenter.setUserId(!TextUtils.isEmpty(changed_user_id) ? changed_user_id : String.valueOf(HomedDataManager.getUserId()));
        }
        // This runs on each load, after the one-time setup, so every load passes the current home
        // id.
        presenter.setHomeId(String.valueOf(HomedDataManager.getHomeId()));
    }

    @Override
    public void refreshDevices(List<Device> devices) {
        currentContentList.clear();
        // A null list is replaced by an empty one, so the card still gets its single item.
        currentContentList.add(new ContentItem_7(devices != null ? devices : new ArrayList<Device>()));
        uiHandler.removeMessages(2);
        uiHandler.sendEmptyMessage(2);
    }

    @Override
    public void forceLogout(Device item) {
        presenter.forceLogout(item);
    }

    @Override
    public void onQRCodeSuccess(Bitmap qrcode) {
    }

    @Override
    public void onQRCodeFailed() {
    }

    @Override
    public void showTips(ToastHelper.ToastLevel level, String tips) {
        ToastHelper.showToast(mActivity, level, tips);
    }
}
