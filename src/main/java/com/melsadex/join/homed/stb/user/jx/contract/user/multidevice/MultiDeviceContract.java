package com.melsadex.join.homed.stb.user.jx.contract.user.multidevice;

import android.graphics.Bitmap;

import com.melsadex.join.homed.lib.data.account.Device;
import com.melsadex.join.homed.stb.user.jx.IBasePresenter;
import com.melsadex.join.homed.stb.user.jx.IBaseView;
import com.melsadex.join.homed.stb.user.utils.ToastHelper;

import java.util.List;

/**
 * The devices signed in to an account, forcing one out, and the QR code to sign in on another.
 */
public interface MultiDeviceContract {

    interface View extends IBaseView {
        void refreshDevices(List<Device> devices);

        void onQRCodeSuccess(Bitmap qrcode);

        void onQRCodeFailed();

        void showTips(ToastHelper.ToastLevel level, String tips);
    }

    interface Presenter extends IBasePresenter<View> {
        void setUserId(String userId);

        void setHomeId(String homeId);

        void getDevices();

        void forceLogout(Device device);
    }
}
