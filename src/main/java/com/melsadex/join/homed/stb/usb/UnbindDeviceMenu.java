/*
 * Shows the bound phone and a confirm row; confirming sends an unbind for that phone, and the
 * DATA_UNBIND answer closes the page through WizardMenu.
 */
package com.melsadex.join.homed.stb.usb;

import android.os.Bundle;

import com.melsadex.join.homed.stb.user.data.CommonDataProvider_0;
import com.melsadex.join.homed.stb.user.fragment.CommonFragment_0;

/**
 * Wizard page: unbinds the device from the phone number passed as the "phone" extra, once confirmed.
 */
public class UnbindDeviceMenu extends WizardMenu {

    public UnbindDeviceMenu() {
        super("解绑设备", Confirm.class, CommonFragment_0.class, UsbDeviceProxy.DATA_UNBIND);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getCurrentMenuList();
    }

    public static class Confirm extends CommonDataProvider_0 {

        String phone() {
            // Read from the activity's intent on each call, so the row shown and the number sent
            // come from the same extra; null when the extra is absent.
            return parentData.getActivity().getIntent().getStringExtra("phone");
        }

        @Override
        public void getCurrentContentList() {
            currentContentList.clear();
            currentContentList.add(new ContentItem_0("绑定手机", phone()));
            currentContentList.add(new ContentItem_0("确认解绑", ""));
            uiHandler.removeMessages(MSG_CONTENT_LIST_UPDATE);
            uiHandler.sendEmptyMessage(MSG_CONTENT_LIST_UPDATE);
        }

        @Override
        public void clickRightMenu(BaseContentItem baseContentItem) {
            // Only the confirm row acts; clicking the phone row does nothing.
            if ("确认解绑".equals(baseContentItem.contentName)) {
                UsbDeviceProxy.sMe.unbind(phone());
            }
        }
    }
}
