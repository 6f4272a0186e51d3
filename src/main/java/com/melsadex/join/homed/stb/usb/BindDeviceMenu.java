package com.melsadex.join.homed.stb.usb;

import android.content.Intent;
import android.os.Bundle;

import com.melsadex.join.homed.stb.user.CommonActivity;
import com.melsadex.join.homed.stb.user.data.CommonDataProvider_3;
import com.melsadex.join.homed.stb.user.fragment.CommonFragment_3;

/**
 * Wizard page: binds the device to the phone number typed in, then goes on to the operator page.
 */
public class BindDeviceMenu extends WizardMenu {

    public BindDeviceMenu() {
        super("绑定设备", PhoneInput.class, CommonFragment_3.class, UsbDeviceProxy.DATA_BIND);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getCurrentMenuList();
    }

    @Override
    void onDone() {
        Intent intent = CommonActivity.getIntent(OperatorMenu.class.getName());
        startActivity(intent);
        super.onDone();
    }

    public static class PhoneInput extends CommonDataProvider_3 {

        @Override
        public void getCurrentContentList() {
            currentContentList.clear();
            // data type 0: digits, checked as a phone number by the card
            currentContentList.add(new ContentItem_3("请输入手机号", "", 0));
            uiHandler.removeMessages(MSG_CONTENT_LIST_UPDATE);
            uiHandler.sendEmptyMessage(MSG_CONTENT_LIST_UPDATE);
        }

        @Override
        public void modify(String value, String label) {
            UsbDeviceProxy.sMe.bind(value);
        }
    }
}
