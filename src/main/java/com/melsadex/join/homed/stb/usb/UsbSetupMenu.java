/*
 * Runs a setup screen for a USB-attached device. The fragment builds a left menu of two or three
 * entries, each naming one of the nested data providers, and each provider fills its right-hand
 * list from the shared UsbDeviceProxy.sMe singleton. The fragment listens on the Otto bus only
 * between onResume and onPause. DeviceState events rebuild the menu, request WiFi scans and fetch
 * operator data. DataUpdate events close the progress dialog, report errors, auto-connect to the
 * TV's WiFi on the first scan and refresh whichever provider is shown. Each rebuild posts message
 * 1 or 2 to uiHandler so the UI redraws.
 */
package com.melsadex.join.homed.stb.usb;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import cn.melsadex.android.otto.OttoUtils;
import cn.melsadex.android.util.StringUtils;

import com.melsadex.join.homed.stb.R;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.user.CommonActivity;
import com.melsadex.join.homed.stb.user.basedata.SuperDataProviderFragment;
import com.melsadex.join.homed.stb.user.data.CommonDataProvider_0;
import com.melsadex.join.homed.stb.user.fragment.CommonFragment_0;
import com.melsadex.join.homed.stb.util.DialogUtils;
import com.melsadex.join.topway.homed.live.Messager;
import com.squareup.otto.Subscribe;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UsbSetupMenu extends SuperDataProviderFragment {
    /**
     * Progress dialog shown while an open WiFi network is connecting; it is dismissed and cleared
     * on DataUpdate types 15 and -1 and in onDestroy.
     */
    Dialog dialog;
    /**
     * Set together with bus registration, so it is true exactly while the fragment is unregistered
     * from the bus.
     */
    boolean paused = false;
    /**
     * Stays 0 until the first non-empty scan result is handled, then becomes 1 for the rest of
     * this fragment's life; that stops both the auto-connect and the scan requests from
     * onDeviceState.
     */
    int wifiReqState = 0;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs before the first menu build, which reflects the proxy state at this moment; later
        // DeviceState events rebuild the menu as the state changes.
        UsbDeviceProxy.sMe.auth();
        getCurrentMenuList();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration and unregistration are paired across onResume and onPause, so bus handlers
        // never run while the fragment is paused.
        OttoUtils.getBus().register(this);
        paused = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        OttoUtils.getBus().unregister(this);
        paused = true;
    }

    @Subscribe
    public void onDeviceState(UsbDeviceProxy.DeviceState status) {
        // Status 2 or higher adds the WiFi menu entry. While wifiReqState is still 0, every such
        // event requests another scan, so repeated events can queue several scans before the first
        // result arrives.
        if (status.status >= 2) {
            getCurrentMenuList();
            if (wifiReqState == 0) {
                UsbDeviceProxy.sMe.getWifiList();
            }
        }
        // Operator data is fetched only until an operator object exists; after that, later status
        // 3 events skip both requests.
        if (status.status == 3 && UsbDeviceProxy.sMe.operator == null) {
            UsbDeviceProxy.sMe.getOperator();
            UsbDeviceProxy.sMe.getOperatorList();
        }
        // contentData is the provider currently shown on the right, and it is refreshed on every
        // state event whatever its type.
        if (null != contentData) {
            contentData.getCurrentContentList();
        }
    }

    @Subscribe
    public void onDataUpdate(UsbDeviceProxy.DataUpdate status) {
        // Type -1 carries an error text; the return keeps the switch from also handling it.
        if (status.type == -1) {
            if (dialog != null && dialog.isShowing())
                dialog.dismiss();
            dialog = null;
            Messager.show(status.msg, 3000);
            return;
        }
        switch (status.type) {
            // The reply text decides the path: "yes" opens the next menu directly, and anything
            // else first asks whether to continue even though the device and the TV are on
            // different networks. In both paths the next menu is OperatorMenu when status is 3,
            // otherwise BindDeviceMenu.
            case 15: {
                if (dialog != null && dialog.isShowing())
                    dialog.dismiss();
                dialog = null;
                if ("yes".equals(status.msg)) {
                    startActivity(CommonActivity.getIntent(
                            UsbDeviceProxy.sMe.state.status == 3 ? OperatorMenu.class.getName() : BindDeviceMenu.class.getName()));
                } else {
                    DialogUtils.ask(getActivity(), "设备所连WiFi与电视不在同一网络，是否继续使用?", "是", "否", new DialogUtils.OnDialogResultListener() {
                        @Override
                        public void onDialogResult(boolean ok) {
                            if (ok) {
                                startActivity(
                                        CommonActivity.getIntent(UsbDeviceProxy.sMe.state.status == 3 ? OperatorMenu.class.getName() : BindDeviceMenu.class.getName()));
                            }
                        }
                    });
                }
            }
            break;
            // The braced block covers only the auto-connect; the refresh after it still belongs to
            // this case and runs on every type 1 event.
            case 1: {
                // On the first scan result, reconnect the device to the WiFi the TV is on
                if (wifiReqState == 0 && UsbDeviceProxy.sMe.wifiItems != null && UsbDeviceProxy.sMe.wifiItems.size() > 0) {
                    // Set before the SSID search, so even when no scanned network matches the TV's
                    // SSID, the auto-connect is not tried again.
                    wifiReqState = 1;
                    if (!TextUtils.isEmpty(UsbDeviceProxy.sMe.wifiSsid)) {
                        for (UsbDeviceProxy.WifiItem item : UsbDeviceProxy.sMe.wifiItems) {
                            // Only the first item with the TV's SSID is connected; other entries
                            // with the same name are ignored.
                            if (UsbDeviceProxy.sMe.wifiSsid.equals(item.ssid)) {
                                connect(item);
                                break;
                            }
                        }
                    }
                }
            }
                // The list is rebuilt only when the WiFi provider is the one on screen; otherwise
                // the new scan is picked up the next time that provider builds.
                if (contentData instanceof UsbSetupMenu.WifiList) {
                    contentData.getCurrentContentList();
                }
                break;
            // Type 8 refreshes only the device-information provider.
            case 8:
                if (contentData instanceof UsbSetupMenu.ConnState) {
                    contentData.getCurrentContentList();
                }
                break;
        }
    }

    @Override
    public void getCurrentMenuList() {
        // The list is rebuilt from scratch each time. For example, status 1 gives two entries (TV
        // info, device info), and status 2 or 3 adds the third WiFi entry.
        currentMenuItemList.clear();
        BaseMenuItem bindMenu = new BaseMenuItem();
        bindMenu.topTitleName = "设置向导";
        bindMenu.dataClassName = DeviceInfo.class.getName();
        bindMenu.uiClassName = CommonFragment_0.class.getName();
        bindMenu.menuName = "电视信息";
        currentMenuItemList.add(bindMenu);
        BaseMenuItem info = new BaseMenuItem();
        info.dataClassName = ConnState.class.getName();
        info.uiClassName = CommonFragment_0.class.getName();
        info.menuName = "设备信息";
        currentMenuItemList.add(info);
        if (UsbDeviceProxy.sMe.state.status > 1) {
            BaseMenuItem wifi = new BaseMenuItem();
            wifi.uiClassName = CommonFragment_0.class.getName();
            wifi.dataClassName = WifiList.class.getName();
            wifi.menuName = "连接WiFi";
            currentMenuItemList.add(wifi);
        }

        // Dropping any pending message 1 first means a burst of rebuilds causes only one redraw.
        uiHandler.removeMessages(1);
        uiHandler.sendEmptyMessage(1);
    }

    private void connect(UsbDeviceProxy.WifiItem wifiItem) {
        // The encryption type is compared ignoring case. Open networks connect at once with an
        // empty password behind a non-cancelable dialog, which only a DataUpdate of type 15 or -1,
        // or onDestroy, closes. Other networks hand the item to WifiConnectMenu as the "wifi"
        // extra, so WifiItem must be Parcelable or Serializable.
        if ("none".equalsIgnoreCase(wifiItem.encrypt_type)) {
            UsbDeviceProxy.sMe.connectWifi(wifiItem, "");
            dialog = DialogUtils.getDialog(getActivity(), "WiFi 连接", "正在连接到 " + wifiItem.ssid + " ", null, null, null);
            dialog.setCancelable(false);
            dialog.show();
        } else {
            Intent intent = CommonActivity.getIntent(WifiConnectMenu.class.getName());
            intent.putExtra("wifi", wifiItem);
            startActivity(intent);
        }
    }

    @Override
    public void onDestroy() {
        // Dismissing here keeps a dialog from outliving its activity's window.
        super.onDestroy();
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
        dialog = null;
    }

    /**
     * Lists the networks the device scanned, with a final row that starts a rescan; tapping a
     * network connects the device through the parent menu.
     */
    public static class WifiList extends CommonDataProvider_0 {
        String currentSsid = null;

        @Override
        public void getCurrentContentList() {
            currentContentList.clear();
            List<UsbDeviceProxy.WifiItem> wifiItems = UsbDeviceProxy.sMe.wifiItems;
            if (wifiItems != null) {
                // Strongest signal first, then by SSID
                Collections.sort(wifiItems, new Comparator<UsbDeviceProxy.WifiItem>() {
                    @Override
                    public int compare(UsbDeviceProxy.WifiItem o1, UsbDeviceProxy.WifiItem o2) {
                        // Higher signal values come first: with signals -40 and -70,
                        // Long.compare(-70, -40) is negative, so -40 sorts ahead. Equal signals
                        // fall back to StringUtils.compare on the SSIDs.
                        if (o1.signal != o2.signal)
                            return Long.compare(o2.signal, o1.signal);
                        return StringUtils.compare(o1.ssid, o2.ssid);
                    }
                });
                WifiDataItem currentItem = null;
                // The SSID path is wizard_info.result → wifi_info → ssid. When either level is
                // missing, currentSsid keeps the value from the previous build.
                UsbDeviceProxy.DeviceResp wizard_info = UsbDeviceProxy.sMe.wizard_info;
                if (wizard_info != null) {
                    Map<String, ?> sub_info = UsbDeviceProxy.getAsMap(wizard_info.result, "wifi_info");
                    if (sub_info != null) {
                        currentSsid = UsbDeviceProxy.getAsMap(sub_info, "ssid");
                    }
                }
                for (UsbDeviceProxy.WifiItem item : wifiItems) {
                    // Only the first item matching the device's SSID is pulled out; later
                    // duplicates stay in sorted order among the rest.
                    if (currentSsid != null && currentItem == null && currentSsid.equals(item.ssid)) {
                        currentItem = new WifiDataItem(item);
                    } else
                        currentContentList.add(new WifiDataItem(item));
                }
                // The network the device is currently on goes to the top
                if (null != currentItem) {
                    currentContentList.add(0, currentItem);
                }
            }
            // The refresh row is always last, even with no scan data. It is not a WifiDataItem, so
            // tapping it reaches the rescan branch in clickRightMenu.
            currentContentList.add(new ContentItem_0("刷新列表", ""));
            uiHandler.removeMessages(2);
            uiHandler.sendEmptyMessage(2);
        }

        @Override
        public void clickRightMenu(BaseContentItem baseContentItem) {
            if (baseContentItem instanceof WifiDataItem) {
                final UsbSetupMenu menu = (UsbSetupMenu) parentData;
                final UsbDeviceProxy.WifiItem wifiItem = ((WifiDataItem) baseContentItem).wifiItem;
                String ssid = UsbDeviceProxy.sMe.wifiSsid;
                // The warning appears only when the TV's SSID is known and differs from the chosen
                // one; if the TV's SSID is empty, the connect starts without asking.
                if (!TextUtils.isEmpty(ssid) && !ssid.equals(wifiItem.ssid)) {
                    DialogUtils.ask(menu.getActivity(), "您要连接的WiFi " + wifiItem.ssid + " 与电视机已连接的WiFi不同, 是否继续？",
                            "是", "否", new DialogUtils.OnDialogResultListener() {
                                @Override
                                public void onDialogResult(boolean ok) {
                                    if (ok) {
                                        menu.connect(wifiItem);
                                    }
                                }
                            });
                } else {
                    menu.connect(wifiItem);
                }
            } else {
                UsbDeviceProxy.sMe.getWifiList();
            }
        }

        /**
         * A row bound to one scanned network. It is a non-static inner class, so each row holds a
         * reference to its WifiList.
         */
        public class WifiDataItem extends ContentItem_0 {
            UsbDeviceProxy.WifiItem wifiItem;

            WifiDataItem(UsbDeviceProxy.WifiItem wifiItem) {
                this.wifiItem = wifiItem;
                contentName = wifiItem.ssid;
                contentValueOne = " ";
                // Encrypted networks get a lock icon on the left; a type of "none", in any case,
                // gets none. Every row shows the WiFi icon on the right.
                left = "none".equalsIgnoreCase(wifiItem.encrypt_type) ? null : (StbApp.sApp.getResources().getDrawable(R.drawable.ic_lock));
                right = StbApp.sApp.getResources().getDrawable(R.drawable.ic_wifi);
            }
        }
    }

    /**
     * Shows facts about the TV itself: the OS build, USB host support, WiFi and WAN location data
     * from the proxy, attached USB devices and their interfaces, and each network interface's MAC
     * and addresses.
     */
    public static class DeviceInfo extends CommonDataProvider_0 {

        @Override
        public void getCurrentContentList() {
            currentContentList.clear();
            PackageManager pm = StbApp.sApp.getPackageManager();
            ContentItem_0[] datas = {
                    new ContentItem_0("系统版本", Build.VERSION.RELEASE),
                    new ContentItem_0("品牌", Build.BRAND),
                    new ContentItem_0("生产商", Build.MANUFACTURER),
                    new ContentItem_0("型号", Build.MODEL),
                    new ContentItem_0("USB Host", pm.hasSystemFeature(PackageManager.FEATURE_USB_HOST) ? "支持" : "不支持"),
            };
            currentContentList.addAll(Arrays.asList(datas));
            // Optional rows appear only when their source value is non-empty. The IP location row
            // follows the WAN IP check without being checked itself, and latitude is shown
            // whenever longitude is present.
            if (!TextUtils.isEmpty(UsbDeviceProxy.sMe.wifiSsid)) {
                currentContentList.add(new ContentItem_0("已连接WiFi", UsbDeviceProxy.sMe.wifiSsid));
            }
            if ( ! TextUtils.isEmpty(UsbDeviceProxy.sMe.wanIp)) {
                currentContentList.add(new ContentItem_0("外网IP", UsbDeviceProxy.sMe.wanIp));
                currentContentList.add(new ContentItem_0("IP归属地", UsbDeviceProxy.sMe.wanIpCity));
            }
            if ( ! TextUtils.isEmpty(UsbDeviceProxy.sMe.wanLon)) {
                currentContentList.add(new ContentItem_0("经纬度", UsbDeviceProxy.sMe.wanLon + ", " + UsbDeviceProxy.sMe.wanLat));
            }
            UsbManager manager = (UsbManager) StbApp.sApp.getSystemService(Context.USB_SERVICE);
            // The API level check is needed because the manufacturer, product and serial-number
            // getters on UsbDevice exist only from API 21.
            if (manager != null && Build.VERSION.SDK_INT >= 21) {
                HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
                if (deviceList != null) {
                    for (Map.Entry<String, UsbDevice> entry : deviceList.entrySet()) {
                        UsbDevice device = entry.getValue();
                        currentContentList.add(new ContentItem_0(device.getManufacturerName() +  "\n" + device.getProductName(),
                                device.getSerialNumber()));
                        if (device.getInterfaceCount() > 0) {
                            for (int idx = 0; idx < device.getInterfaceCount(); idx++) {
                                UsbInterface usbInterface = device.getInterface(idx);
                                // Interface rows are indented by two spaces so they read as
                                // children of the device row just above them.
                                currentContentList.add(new ContentItem_0("  " + usbInterface.getId(),
                                        usbInterface.getName()));
                            }
                        }
                    }
                }
            }

            try {
                for (Enumeration<NetworkInterface> enu = NetworkInterface.getNetworkInterfaces(); enu.hasMoreElements(); ) {
                    NetworkInterface ni = enu.nextElement();
                    byte[] mac = ni.getHardwareAddress();
                    if (mac != null) {
                        StringBuilder buf = new StringBuilder();
                        // Each byte becomes two uppercase hex digits and a dash, and the formatter
                        // treats bytes as unsigned. For example, bytes 0x00 and 0xAB give
                        // "00-AB-", and the last dash is then removed to give "00-AB".
                        for (int idx = 0; idx < mac.length; idx++)
                            buf.append(String.format("%02X-", mac[idx]));
                        // Guards an empty hardware address, where there is no trailing dash to
                        // remove.
                        if (buf.length() > 0)
                            buf.deleteCharAt(buf.length() - 1);
                        String macStr = buf.toString();
                        currentContentList.add(new ContentItem_0(ni.getDisplayName() + " MAC", macStr));
                        Log.d(TAG, "mac: " + macStr);
                    }
                    for (Enumeration<InetAddress> aenu = ni.getInetAddresses(); aenu.hasMoreElements(); ) {
                        InetAddress addr = aenu.nextElement();
                        // Loopback addresses are skipped; upper-casing affects only the hex
                        // letters of IPv6 addresses.
                        if (!addr.isLoopbackAddress()) {
                            String sAddr = addr.getHostAddress().toUpperCase();
                            currentContentList.add(new ContentItem_0(ni.getDisplayName() + " IP", sAddr));
                        }
                    }
                }
            } catch (SocketException e) {
                e.printStackTrace();
            }


            uiHandler.removeMessages(2);
            uiHandler.sendEmptyMessage(2);

        }
    }

    /**
     * Shows the device side, meaning its room, name, WiFi and bound phone from wizard_info, plus
     * one status row. That row states whether the device is connected, whether it is bound, and
     * which operator it uses.
     */
    public static class ConnState extends CommonDataProvider_0 {

        @Override
        public void getCurrentContentList() {
            currentContentList.clear();
            UsbDeviceProxy.DeviceResp wizard_info = UsbDeviceProxy.sMe.wizard_info;
            Log.d(TAG, "wizard_info = " + wizard_info);
            if (wizard_info != null) {
                // Each section is added only when its sub-map exists. getAsMap is used both for
                // nested maps and for string leaves, with the assignment target choosing the type.
                Map<String, ?> sub_info = UsbDeviceProxy.getAsMap(wizard_info.result, "geo_info");
                Log.d(TAG, "sub_info = " + sub_info);
                if (sub_info != null) {
                    String val = UsbDeviceProxy.getAsMap(sub_info, "room_name");
                    currentContentList.add(new ContentItem_0("设备房间", val));
                    val = UsbDeviceProxy.getAsMap(sub_info, "device_name");
                    currentContentList.add(new ContentItem_0("设备名称", val));
                }
                sub_info = UsbDeviceProxy.getAsMap(wizard_info.result, "wifi_info");
                if (sub_info != null) {
                    String val = UsbDeviceProxy.getAsMap(sub_info, "ssid");
                    currentContentList.add(new ContentItem_0("已连接WiFi", val));
                }
                sub_info = UsbDeviceProxy.getAsMap(wizard_info.result, "auth_info");
                if (sub_info != null) {
                    String val = UsbDeviceProxy.getAsMap(sub_info, "phone_number");
                    currentContentList.add(new ContentItem_0("绑定手机", val));
                }

            }
            // The fallback text depends on StbApp.usbNetState being 1, and the value defaults to
            // the status number as a string. For example, status 1 shows "1" beside the waiting or
            // fetching text. Statuses 2 and 3 then override both values.
            String info, value = "";
            if (StbApp.usbNetState == 1)
                info = "正在获取设备信息";
            else
                info = "等待设备连接";

            // Status 3: device bound, status 2: device not bound yet
            value = String.valueOf(UsbDeviceProxy.sMe.state.status);
            if (UsbDeviceProxy.sMe.state.status == 3) {
                UsbDeviceProxy.Operator operator = UsbDeviceProxy.sMe.operator;
                // An operator counts as set only when it has a non-empty uuid; it is then shown as
                // name-config.
                if (operator != null && !TextUtils.isEmpty(operator.operator_uuid)) {
                    info = "当前运营商";
                    value = operator.operator_name_c + "-" + operator.operator_config ;
                } else {
                    info = "点击设置运营商";
                    value = "";
                }
            } else if (UsbDeviceProxy.sMe.state.status == 2) {
                info = "设备未绑定，请连接WiFi绑定设备";
                value = "";
            }

            currentContentList.add(new ContentItem_0(info, value));

            uiHandler.removeMessages(2);
            uiHandler.sendEmptyMessage(2);

        }

        @Override
        public void clickRightMenu(BaseContentItem baseContentItem) {
            // Taps do anything only at status 3. Any row whose name contains "运营商" opens
            // OperatorMenu, which covers both the current-operator row and the set-operator row. A
            // row named exactly "解绑设备" opens UnbindDeviceMenu and passes the row's ID as "phone".
            UsbSetupMenu parentData = (UsbSetupMenu) this.parentData;
            if (UsbDeviceProxy.sMe.state.status == 3) {
                if (baseContentItem.contentName.contains("运营商")) {
                    startActivity(CommonActivity.getIntent(OperatorMenu.class.getName()));
                } else if ("解绑设备".equals(baseContentItem.contentName)) {
                    Intent intent = CommonActivity.getIntent(UnbindDeviceMenu.class.getName());
                    intent.putExtra("phone", baseContentItem.ID);
                    startActivity(intent);
                }
            }
        }
    }
}
