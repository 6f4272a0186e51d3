package com.melsadex.join.homed.stb.usb;

import cn.melsadex.android.otto.OttoUtils;

import com.melsadex.join.homed.stb.user.basedata.SuperDataProviderFragment;
import com.melsadex.join.topway.homed.live.Messager;
import com.squareup.otto.Subscribe;

/**
 * A page of the USB setup wizard opened from UsbSetupMenu: one menu entry whose provider talks to UsbDeviceProxy.
 * While resumed it hears the proxy's answers: a failure is shown, the answer of type doneType closes the page.
 */
abstract class WizardMenu extends SuperDataProviderFragment {
    final String menuName;
    final Class<?> dataClass;
    final Class<?> uiClass;
    final int doneType;

    WizardMenu(String menuName, Class<?> dataClass, Class<?> uiClass, int doneType) {
        this.menuName = menuName;
        this.dataClass = dataClass;
        this.uiClass = uiClass;
        this.doneType = doneType;
    }

    @Override
    public void onResume() {
        super.onResume();
        OttoUtils.getBus().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        OttoUtils.getBus().unregister(this);
    }

    @Override
    public void getCurrentMenuList() {
        currentMenuItemList.clear();
        BaseMenuItem item = new BaseMenuItem();
        item.topTitleName = "设置向导";
        item.menuName = menuName;
        item.dataClassName = dataClass.getName();
        item.uiClassName = uiClass.getName();
        currentMenuItemList.add(item);
        uiHandler.removeMessages(MSG_MENU_LIST_UPDATE);
        uiHandler.sendEmptyMessage(MSG_MENU_LIST_UPDATE);
    }

    @Subscribe
    public void onDataUpdate(UsbDeviceProxy.DataUpdate update) {
        if (update.type == -1) {
            Messager.show(update.msg, 3000);
        } else if (update.type == doneType) {
            onDone();
        } else if (contentData != null) {
            contentData.getCurrentContentList();
        }
    }

    void onDone() {
        if (getActivity() != null)
            getActivity().finish();
    }
}
