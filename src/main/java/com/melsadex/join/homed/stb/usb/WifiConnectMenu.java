package com.melsadex.join.homed.stb.usb;

import android.os.Bundle;

import com.melsadex.join.homed.stb.user.data.CommonDataProvider_3;
import com.melsadex.join.homed.stb.user.fragment.CommonFragment_3;

/**
 * Wizard page: the password of the encrypted WiFi passed as the "wifi" extra. Once it is entered the device is told
 * to connect and the page closes; UsbSetupMenu, resumed, hears the result.
 */
public class WifiConnectMenu extends WizardMenu {

    public WifiConnectMenu() {
        super("连接WiFi", PasswordInput.class, CommonFragment_3.class, UsbDeviceProxy.DATA_WIFI_CONNECT);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getCurrentMenuList();
    }

    UsbDeviceProxy.WifiItem wifiItem() {
        return (UsbDeviceProxy.WifiItem) getActivity().getIntent().getSerializableExtra("wifi");
    }

    public static class PasswordInput extends CommonDataProvider_3 {

        @Override
        public void getCurrentContentList() {
            currentContentList.clear();
            ContentItem_3 item = new ContentItem_3(((WifiConnectMenu) parentData).wifiItem().ssid, "", 4).maxValue(63);
            item.pwdHintTxt = "请输入WiFi密码";
            currentContentList.add(item);
            uiHandler.removeMessages(MSG_CONTENT_LIST_UPDATE);
            uiHandler.sendEmptyMessage(MSG_CONTENT_LIST_UPDATE);
        }

        @Override
        public int modifyType() {
            return 1;
        }

        @Override
        public void modify(String value, String label) {
            WifiConnectMenu menu = (WifiConnectMenu) parentData;
            UsbDeviceProxy.sMe.connectWifi(menu.wifiItem(), value);
            menu.onDone();
        }
    }
}
