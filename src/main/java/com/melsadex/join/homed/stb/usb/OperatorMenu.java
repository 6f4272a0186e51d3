/*
 * Lists the device's operators and sets the one picked. Opening the page asks the device for its
 * list. That answer's type is not this page's doneType, so WizardMenu refreshes the content, which
 * rebuilds the rows from the cached list. Picking a row raises the setting flag and sends the
 * choice, and the DATA_OPERATOR answer then closes the page.
 */
package com.melsadex.join.homed.stb.usb;

import android.os.Bundle;
import android.text.TextUtils;

import com.melsadex.join.homed.stb.user.data.CommonDataProvider_0;
import com.melsadex.join.homed.stb.user.fragment.CommonFragment_0;

/**
 * Wizard page: the operators the bound device offers; picking one sets it on the device.
 */
public class OperatorMenu extends WizardMenu {
    /**
     * False until a row is picked on this page.
     */
    boolean setting;

    public OperatorMenu() {
        super("选择运营商", OperatorList.class, CommonFragment_0.class, UsbDeviceProxy.DATA_OPERATOR);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The request is only queued; the rows appear when its answer arrives.
        UsbDeviceProxy.sMe.getOperatorList();
        getCurrentMenuList();
    }

    @Override
    void onDone() {
        // The operator the setup menu asks for on its own arrives here too; only the one set here closes the page.
        if (setting)
            super.onDone();
    }

    public static class OperatorList extends CommonDataProvider_0 {

        @Override
        public void getCurrentContentList() {
            currentContentList.clear();
            UsbDeviceProxy.Operator current = UsbDeviceProxy.sMe.operator;
            // Before the list arrives, or if reading it failed, the page shows no rows.
            if (UsbDeviceProxy.sMe.operatorList != null) {
                for (UsbDeviceProxy.Operator op : UsbDeviceProxy.sMe.operatorList) {
                    // Operators are matched by uuid: the current one shows the 当前 label in place
                    // of its config text.
                    boolean isCurrent = current != null && TextUtils.equals(current.operator_uuid, op.operator_uuid);
                    currentContentList.add(new OperatorItem(op, isCurrent ? "当前" : op.operator_config));
                }
            }
            uiHandler.removeMessages(MSG_CONTENT_LIST_UPDATE);
            uiHandler.sendEmptyMessage(MSG_CONTENT_LIST_UPDATE);
        }

        @Override
        public void clickRightMenu(BaseContentItem baseContentItem) {
            if (baseContentItem instanceof OperatorItem) {
                ((OperatorMenu) parentData).setting = true;
                UsbDeviceProxy.sMe.setOperator(((OperatorItem) baseContentItem).operator);
            }
        }

        static class OperatorItem extends ContentItem_0 {
            final UsbDeviceProxy.Operator operator;

            OperatorItem(UsbDeviceProxy.Operator operator, String value) {
                super(operator.operator_name_c, value);
                this.operator = operator;
            }
        }
    }
}
