/*
 * Builds a Bluetooth device settings screen: a side menu whose entries each name a nested data
 * provider class, plus the providers that build each entry's content as one view tree. The remote,
 * peripheral and iTee providers work in two passes. When their cached data field is null, they
 * start a fetch from the dongle protocol or the cloud API, store the result (or an empty
 * placeholder), and post themselves back to the UI handler. Only on the second pass do they read
 * parentData and build views. Each build replaces currentContentList with a single item and sends
 * message 2, while the menu sends message 1. Static helpers build the themed title, label-value
 * rows and empty-state image that the list screens reuse.
 */
package com.melsadex.join.homed.operator.ble;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.melsadex.android.Log;
import cn.melsadex.android.graphics.drawable.DrawableCompat;
import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.res.ResUtils;

import com.melsadex.cloud.model.account.BTDevicesResp;
import com.melsadex.cloud.model.account.DeviceInfo;
import com.melsadex.cloud.model.account.LoginResp;
import com.melsadex.cloud.model.account.RoomInfo;
import com.melsadex.join.homed.operator.usb.DongleManager;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.CloudApi;
import com.melsadex.join.homed.stb.EntryRouter;
import com.melsadex.join.homed.stb.StaticResources;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.StringConfig;
import com.melsadex.join.homed.stb.user.basedata.SuperDataProviderFragment;
import com.melsadex.join.homed.stb.user.data.CommonDataProvider_0;
import com.melsadex.join.homed.stb.user.data.CommonDataProvider_X;
import com.melsadex.join.homed.stb.user.fragment.CommonFragment_X;
import com.melsadex.join.homed.stb.util.DialogUtils;
import com.melsadex.join.homed.stb.util.LayoutBuilder;
import com.melsadex.join.homed.stb.util.LocalIntentUtils;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.iot.usb_dongle.BTHeaderPhone;
import com.melsadex.join.iot.usb_dongle.DongleProtocol;
import com.melsadex.join.protocol.a7.ServiceHelper;
import com.melsadex.join.topway.homed.live.Messager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Menu fragment whose content is the fixed entry list built in getCurrentMenuList. Each entry's
 * dataClassName names one of the nested provider classes below, and its uiClassName is
 * CommonFragment_X for all four.
 */
public class BTDevicesMenu extends SuperDataProviderFragment {
    /**
     * Shared log tag; the static nested providers log under this outer name rather than their own.
     */
    static String TAG = BTDevicesMenu.class.getSimpleName();
    ThemeManager.Theme theme;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The theme is resolved from the hosting activity before the menu is built, so the
        // activity must already exist here.
        theme = ThemeManager.forContext(getActivity());
        getCurrentMenuList();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void getCurrentMenuList() {

        // Clearing first makes a repeated call rebuild the menu instead of appending a second copy
        // of every entry.
        currentMenuItemList.clear();
        BaseMenuItem baseMenuItem = null;

        String topTitle = "蓝牙设备";

        baseMenuItem = new BaseMenuItem();
        baseMenuItem.topTitleName = topTitle;
        baseMenuItem.dataClassName = BTDevicesMenu.RCList.class.getName();
        baseMenuItem.uiClassName = CommonFragment_X.class.getName();
        baseMenuItem.menuName = "遥控器";
        currentMenuItemList.add(baseMenuItem);

        baseMenuItem = new BaseMenuItem();
        baseMenuItem.topTitleName = topTitle;
        baseMenuItem.dataClassName = BTDevicesMenu.BTPeripheralList.class.getName();
        baseMenuItem.uiClassName = CommonFragment_X.class.getName();
        baseMenuItem.menuName = "蓝牙外设";
        currentMenuItemList.add(baseMenuItem);

        // The iTee binding entry is added only when the dongle protocol reports an IoT remote.
        // DongleManager.sMe and its protocol are dereferenced without a check, so both must exist
        // before the menu is built.
        if (DongleManager.sMe.protocol.isIOTRemote()) {
            baseMenuItem = new BaseMenuItem();
            baseMenuItem.topTitleName = topTitle;
            baseMenuItem.dataClassName = BTDevicesMenu.iTeeList.class.getName();
            baseMenuItem.uiClassName = CommonFragment_X.class.getName();
            baseMenuItem.menuName = "iTee绑定";
            currentMenuItemList.add(baseMenuItem);
        }

        baseMenuItem = new BaseMenuItem();
        baseMenuItem.topTitleName = topTitle;
        baseMenuItem.dataClassName = BTDevicesMenu.ReadWriteSpeedTest.class.getName();
        baseMenuItem.uiClassName = CommonFragment_X.class.getName();
        baseMenuItem.menuName = "读写测速";
        currentMenuItemList.add(baseMenuItem);

        // Dropping any pending message 1 before sending a new one keeps at most one menu refresh
        // queued when this runs several times in a row.
        uiHandler.removeMessages(1);
        uiHandler.sendEmptyMessage(1);
    }

    /**
     * Merges cloud-registered devices with MACs paired on the dongle. Each cloud device with a
     * usable btmac gets a row, bound when its upper-cased btmac is in macs. Each paired MAC with
     * no cloud match gets a row with only mac set. Example: macs ["AA:01", "BB:02"] and one cloud
     * device with btmac "aa:01" give a bound row for that device and an unnamed bound row for
     * "BB:02". macs must be non-null.
     */
    public static List<iTeeBindItem> getBindingList(List<String> macs) {
        Map<String, DeviceInfo> iteeMap = new HashMap<>();
        List<iTeeBindItem> list = new ArrayList<>();
        if (CloudApi.loginResp != null) {
            // The device types come from a business option, with a comma-separated default. The
            // string is split on commas only, so spaces in a configured value stay part of the
            // type names.
            String typeList = BusinessConfig.getExtOption("iot.itee.type_list",
                    "itee,iteeair,iteeremovable");
            Log.d(TAG, "getBindingList typeList = " + typeList);
            List<DeviceInfo> deviceList = CloudApi.loginResp.getDeviceBy(typeList.split(","));
            Log.i(TAG, "itee raw count = " + deviceList.size());
            // Without a login response this loop is skipped, and every paired MAC ends up as a
            // nameless row from the second loop.
            for (DeviceInfo di : deviceList) {
                if (di.extend == null) {
                    Log.i(TAG, "ignore itee without extend " + di.device_name + "/" + di.device_mac);
                    continue;
                }
                if (!(di.extend instanceof Map)) {
                    Log.i(TAG, "ignore itee invalid extend " + di.device_name + "/" + di.device_mac);
                    continue;
                }
                // extend must be a map holding "btmac" as a String; a value of another type makes
                // this cast throw ClassCastException.
                String realMac = (String) ((Map) di.extend).get("btmac");
                if (TextUtils.isEmpty(realMac)) {
                    Log.i(TAG, "ignore itee empty real mac" + di.device_name + "/" + di.device_mac);
                    continue;
                }
                // Upper-casing with Locale.ROOT normalises only the cloud side. The paired MACs
                // are compared exactly as given, so they match only if they are already
                // upper-case.
                realMac = realMac.toUpperCase(Locale.ROOT);
                // The map only records which real MACs the cloud covers. If two devices share a
                // btmac, both still get rows, but the map keeps the later one.
                iteeMap.put(realMac, di);
                iTeeBindItem iTeeBindItem = new iTeeBindItem();
                iTeeBindItem.realMac = realMac;
                iTeeBindItem.iTee = di;
                if (macs.contains(realMac)) {
                    iTeeBindItem.mac = realMac;
                }
                list.add(iTeeBindItem);
            }
        }
        // Paired MACs already covered by a cloud row are skipped. A MAC listed twice in macs and
        // absent from the cloud produces two rows.
        for (String mac : macs) {
            if (iteeMap.containsKey(mac)) continue;
            iTeeBindItem iTeeBindItem = new iTeeBindItem();
            iTeeBindItem.mac = mac;
            list.add(iTeeBindItem);
        }
        return list;
    }

    /**
     * Same row without a leading icon, which keeps the value TextView at child index 1 of the row.
     */
    private static LayoutBuilder addLabelValue(ThemeManager.Theme theme, LayoutBuilder lb, String label, String value, int labelMax) {
        return addLabelValue(theme, lb, label, value, labelMax, null);
    }

    /**
     * Adds an 80-pixel-high focusable row under lb: optional icon, label limited to labelMax wide,
     * then a weighted, right-aligned value filling the rest. Both texts duplicate the row's
     * pressed and focused state, so they recolour with the row background. The row builder is
     * returned so callers can attach a tag or click handler.
     */
    private static LayoutBuilder addLabelValue(ThemeManager.Theme theme, LayoutBuilder lb, String label, String value, int labelMax, Drawable icon) {
        LayoutBuilder llb = lb.add(LinearLayout.class).layout(ViewGroup.LayoutParams.MATCH_PARENT, 80).orientation(
                LinearLayout.HORIZONTAL).padding(40, 0, 45, 0).focusable(true).bg(theme.getStateListBgDrawable(0, false)).gravity(
                Gravity.CENTER_VERTICAL).margin(0, 0, 0, 5);
        if (icon != null) {
            llb.addImage(ImageView.class, false).drawable(icon).attach().margin(0, 10, 0, 0);
        }
        llb.addText(TextView.class, false).text(label).size(theme.textDp30).color(theme.getTextColorList(
                false)).singleLine(true).maxWidth(labelMax).layout(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).dupParentState(true).attach().margin(0, 10, 0, 0);
        TextView tv = (TextView) llb.addText(TextView.class, false).size(theme.textDp30).color(
                theme.getTextColorList(
                        false)).singleLine(true).maxWidth(labelMax).layout(0, ViewGroup.LayoutParams.WRAP_CONTENT).dupParentState(
                true).gravity(
                Gravity.RIGHT).attach().weight(1).getView();
        // The value is fitted into a width budget of 780 minus labelMax, with theme.textDp18
        // passed as the smaller size. For example, labelMax 560 leaves 220 pixels, and labelMax
        // 150 leaves 630.
        StringConfig.fitText(tv, value, theme.textDp30, 780 - labelMax, theme.textDp18);
        return llb;
    }

    /**
     * Adds a wrap-content title text in the theme's primary colour, offset 53 pixels from the left
     * with 25 pixels below it.
     */
    private static void addTitle(ThemeManager.Theme theme, LayoutBuilder lb, String title) {
        lb.addText(TextView.class).color(theme.primaryTextColor).size(theme.textDp30).text(
                title).layout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).margin(53, 0, 0, 25);
    }

    /**
     * Shown when a list has no entries: a non-focusable, full-size column that places the hint
     * image 80 pixels below its top.
     */
    private static LayoutBuilder addEmptyValue(ThemeManager.Theme theme, LayoutBuilder lb, Drawable icon) {
        LayoutBuilder llb = lb.add(LinearLayout.class).layout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT).orientation(
                LinearLayout.VERTICAL).padding(0, 80, 0, 0).focusable(
                false).layoutGravity(Gravity.CENTER).margin(0, 0, 0, 5);
        llb.addImage(ImageView.class, false).drawable(icon).attach().margin(0, 0, 0, 0);
        return llb;
    }

    /**
     * Joins each byte as two upper-case hex digits with sep between them. For example, bytes
     * {0x0A, (byte) 0xFF} with ":" give "0A:FF", since %X treats a negative byte as unsigned. Null
     * or empty input gives "".
     */
    public static String toMacStr(byte[] bytes, String sep) {
        StringBuilder sb = new StringBuilder();
        if (bytes != null) {
            for (byte b : bytes) {
                if (sb.length() > 0) sb.append(sep);
                sb.append(String.format("%02X", b));
            }
        }
        return sb.toString();
    }

    /**
     * Three-way comparison that avoids the overflow a plain subtraction of two ints could hit.
     * Passing the arguments reversed gives descending order.
     */
    public static int intCmp(int a, int b) {
        return a < b ? -1 : (a == b ? 0 : 1);
    }

    /**
     * Provider for peripherals registered in the cloud for this box's room, each shown with its
     * live connection state from the dongle.
     */
    public static class BTPeripheralList extends CommonDataProvider_X {
        ContentItemX item = new ContentItemX();
        /**
         * Cached cloud response; null means not fetched yet. Once set it is reused on every later
         * call, so the list is not fetched again while this provider lives.
         */
        BTDevicesResp btDevicesResp;

        @Override
        public void getCurrentContentList() {
            Log.d(TAG, "getPublicDeviceList btDevicesResp = " + btDevicesResp);
            // First pass: fetch or fall back to an empty response, post this method to run again,
            // and build nothing now.
            if (btDevicesResp == null) {
                DongleManager.sMe.checkDongleTodoList();
                LoginResp loginResp = CloudApi.loginResp;
                Log.d(TAG, "getPublicDeviceList loginResp = " + loginResp);
                if (loginResp != null) {
                    String tvId = SysUtils.getDeviceId();
                    // The room is found by matching this device's own id against the login data.
                    // Without a room there is nothing to request.
                    RoomInfo roomInfo = loginResp.getRoomInfoByMAC(tvId);

                    Log.d(TAG, "getPublicDeviceList roomInfo = " + roomInfo);
                    if (roomInfo != null) {
                        // Request body naming the cloud path and the room and address ids. The ids
                        // are inserted as-is into the JSON string.
                        String msg = String.format("{\"path\": \"device/get_public_device_list\"," + "\"room_id\": \"%s\",\"address_id\": \"%s\"}", roomInfo.room_id, roomInfo.address_id);
                        ServiceHelper sHelper = StbApp.sApp.sHelper;
                        // The root URL of the application-wide service helper is set from the
                        // room's domain just before the async call.
                        sHelper.setRootUrl(CloudApi.apiGetPublicDeviceList(roomInfo.domain));
                        sHelper.callServiceAsync(StbApp.sApp, msg, BTDevicesResp.class, new ServiceHelper.ResponseHandlerT<BTDevicesResp>() {
                            @Override
                            public void onResponse(boolean success, BTDevicesResp result) {
                                Log.d(BTPeripheralList.this.TAG, "getPublicDeviceList " + "success = " + success + "result = " + result);
                                // A failed or empty reply is stored as an empty response rather
                                // than null. The re-posted pass then shows the empty state instead
                                // of starting another fetch.
                                if (success && result != null) {
                                    BTPeripheralList.this.btDevicesResp = result;
                                } else {
                                    BTPeripheralList.this.btDevicesResp = new BTDevicesResp();
                                }
                                // Re-entering through uiHandler makes the second pass build views
                                // on the handler's thread, whichever thread delivered the reply.
                                uiHandler.post(BTPeripheralList.this::getCurrentContentList);
                            }
                        });
                    } else {
                        btDevicesResp = new BTDevicesResp();
                        uiHandler.post(this::getCurrentContentList);
                    }
                } else {
                    btDevicesResp = new BTDevicesResp();
                    uiHandler.post(this::getCurrentContentList);
                }
                return;
            }

            // Without a parent fragment or its activity there is no context for views. The cached
            // response stays, so a later call can still build.
            if (parentData == null) {
                Log.d(TAG, "getCurrentContentList parentData is null");
                return;
            }
            Context context = parentData.getActivity();
            if (context == null) return;
            ThemeManager.Theme theme = ThemeManager.forContext(context);
            LayoutBuilder lb = new LayoutBuilder(context, new LinearLayout(context)).orientation(
                    LinearLayout.VERTICAL).padding(40, 30, 40, 30);
            ScrollView scrollView = new ScrollView(context);

            BTDevicesMenu.addTitle(theme, lb, "我的设备");
            lb = lb.add(scrollView, true).layout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).focusable(false);
            LayoutBuilder llb = lb.add(LinearLayout.class).orientation(LinearLayout.VERTICAL).layout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // A single icon is built once and shared by every row. Its tint list switches between
            // the focus colour and the primary text colour as the row's state changes.
            Drawable icon = StaticResources.buildIconList3(23, theme.primaryTextFocusColor, theme.primaryTextFocusColor, Color.parseColor("#FFFFFFFF"), theme.textDp30, "\uf948");
            Drawable icon2 = DrawableCompat.wrap(icon);
            DrawableCompat.setTintList(icon2, ResUtils.getColorList(theme.primaryTextFocusColor, theme.primaryTextColor));
            // An empty result shows the theme's empty-state image. If the theme has no such image,
            // the scroll area stays blank.
            if (btDevicesResp == null || btDevicesResp.result == null || btDevicesResp.result.size() <= 0) {
                ThemeManager.ImageItem item = theme.getImgFile("bluetooth_device_empty_image");
                Drawable hint = null;
                if (item != null) {
                    hint = theme.syncGetImageItem(item);
                }
                Log.d(TAG, "getCurrentContentList item = " + item + ", hint = " + hint);
                if (hint != null) {
                    BTDevicesMenu.addEmptyValue(theme, llb, hint);

                }
            } else {
                for (DeviceInfo deviceList : btDevicesResp.result) {
                    String text2 = "";
                    String strMac = deviceList.device_mac;
                    // Stored MACs use colons. The row shows the dash form, and the device state is
                    // looked up with the stored colon form.
                    String keyMac = deviceList.device_mac.replaceAll(":", "-");
                    Log.d(TAG, "getCurrentContentList strMac = " + strMac + ", keyMac = " + keyMac);
                    // A device the dongle has no state for counts as not connected, as does any
                    // status of 0 or below.
                    String state = "未连接";
                    DongleProtocol.BTDeviceState deviceState = DongleManager.sMe.protocol.getDeviceState(strMac);
                    if (deviceState != null) {
                        Log.d(TAG, "getCurrentContentList mac = " + deviceState.mac + ", status =" + " " + deviceState.status + ", chargeStatus = " + deviceState.chargeStatus);
                        state = deviceState.status > 0 ? "已连接" : "未连接";
                    }
                    // The row label is the device name followed by the MAC in dash form.
                    BTDevicesMenu.addLabelValue(theme, llb, deviceList.device_name + " " + text2 + keyMac, state, 560, icon2);
                }
            }

            // The whole screen is one content item, so each rebuild replaces the previous view
            // tree.
            item.itemView = (View) llb.root().getView();
            currentContentList.clear();
            currentContentList.add(item);
            uiHandler.removeMessages(2);
            uiHandler.sendEmptyMessage(2);
            return;
        }
    }

    /**
     * Static screen with two buttons that open the theme's system test page, one for the remote
     * and one for the terminal. No data is fetched.
     */
    public static class ReadWriteSpeedTest extends CommonDataProvider_X {
        ContentItemX item = new ContentItemX();

        @Override
        public void getCurrentContentList() {
            if (parentData == null) {
                Log.d(TAG, "getCurrentContentList parentData is null");
                return;
            }
            Context context = parentData.getActivity();
            ThemeManager.Theme theme = ThemeManager.forContext(getActivity());
            LayoutBuilder lb = new LayoutBuilder(context, LinearLayout.class).orientation(LinearLayout.VERTICAL).padding(16, 40, 16, 0);
            BTDevicesMenu.addTitle(theme, lb, "读写测速");
            lb = lb.add(LinearLayout.class).orientation(LinearLayout.VERTICAL).layout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT).padding(20, 8, 20, 0);
            // If the theme defines a device info background, it is loaded into the button
            // container through the shared image fetcher.
            ThemeManager.ImageItem imageItem = theme.getImgFile("device_info_bg");
            Log.d(TAG, "imageItem = " + imageItem);
            if (imageItem != null) {
                theme.loadImage((View) lb.getView(), imageItem, ThemeManager.sImageFetcher);
            }
            lb.addText(TextView.class).size(theme.textDp28).color(theme.getTextColorList(false)).text("遥控器读写测速").focusable(true).bg(theme.getStateListBgDrawable(0, false)).layout(
                    ViewGroup.LayoutParams.MATCH_PARENT, 80).click(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "遥控器读写测速");
                    String intentstr = EntryRouter.getThemeIntentStr("systemTest");
                    Log.d(TAG, "遥控器读写测速 intent = " + intentstr);
                    // If the theme gives no systemTest intent, the click does nothing. The
                    // parameter is appended with '&', so the theme string must already carry a
                    // query part.
                    if (!TextUtils.isEmpty(intentstr)) {
                        intentstr = intentstr + "&es_type=remoteControl";
                        // The launch runs from the current activity when there is one, and falls
                        // back to the application context.
                        Context context = StbApp.sApp.getCurrentActivity();
                        if (context == null) context = StbApp.sApp;
                        Log.d(TAG, "遥控器读写测速 intent2 = " + intentstr);
                        LocalIntentUtils.runIntentUri(context, Uri.parse(intentstr), context);
                    }
                }
            }).margin(0, 0, 10, 0).gravity(Gravity.CENTER);
            lb.addText(TextView.class).size(theme.textDp28).color(theme.getTextColorList(false)).text("端子读写测速").focusable(true).bg(theme.getStateListBgDrawable(0, false)).layout(
                    ViewGroup.LayoutParams.MATCH_PARENT, 80).click(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "端子读写测速");
                    String intentstr = EntryRouter.getThemeIntentStr("systemTest");
                    Log.d(TAG, "端子读写测速 intent = " + intentstr);
                    if (!TextUtils.isEmpty(intentstr)) {
                        // Same launch as the remote button, with es_type=terminal selecting the
                        // terminal test.
                        intentstr = intentstr + "&es_type=terminal";
                        Context context = StbApp.sApp.getCurrentActivity();
                        if (context == null) context = StbApp.sApp;
                        Log.d(TAG, "端子读写测速 intent2 = " + intentstr);
                        LocalIntentUtils.runIntentUri(context, Uri.parse(intentstr), context);
                    }
                }
            }).margin(0, 0, 10, 0).gravity(Gravity.CENTER);

            item.itemView = (View) lb.root().getView();

            currentContentList.clear();
            currentContentList.add(item);
            uiHandler.removeMessages(2);
            uiHandler.sendEmptyMessage(2);
        }
    }

    /**
     * Provider for headphones reported by BleDataMonitor, listed by signal strength as plain name
     * rows.
     */
    public static class HeadphoneList extends CommonDataProvider_0 {
        public class HeadphoneItem extends ContentItem_0 {
            BTHeaderPhone item;

            HeadphoneItem(BTHeaderPhone item) {
                this.item = item;
                this.contentName = item.name;
                // The value column gets a single space, so each headphone shows only its name.
                this.contentValueOne = " ";
            }
        }

        @Override
        public void getCurrentContentList() {
            currentContentList.clear();
            // The list from BleDataMonitor is sorted in place before rows are made from it.
            List<BTHeaderPhone> list = BleDataMonitor.getHeadphones();
            // strongest signal first
            Collections.sort(list, new Comparator<BTHeaderPhone>() {
                @Override
                public int compare(BTHeaderPhone lhs, BTHeaderPhone rhs) {
                    // Arguments are reversed to sort by descending rssi. For example, rssi -40 and
                    // -70 give intCmp(-70, -40) = -1, so -40 sorts first.
                    return intCmp(rhs.rssi, lhs.rssi);
                }
            });
            for (BTHeaderPhone item : list) {
                currentContentList.add(new HeadphoneItem(item));
            }
            uiHandler.removeMessages(2);
            uiHandler.sendEmptyMessage(2);
        }

        @Override
        public void clickRightMenu(BaseContentItem baseContentItem) {
            super.clickRightMenu(baseContentItem);
        }
    }

    /**
     * Provider for remotes paired with the dongle. A list view shows each pair config, and
     * selecting one switches to a detail view with battery, firmware and delete.
     */
    public static class RCList extends CommonDataProvider_X {
        ContentItemX item = new ContentItemX();

        /**
         * Dongle pair info; null means it must be fetched again. A fetch failure or a closed
         * dongle stores a sentinel with a null cfglist, which renders as the empty state.
         */
        DongleProtocol.IStickInfo info;

        /**
         * Chooses the mode: null shows the list, non-null shows details for that config. Clicks,
         * back keys and deletion change it and rebuild at once.
         */
        DongleProtocol.BleConfigInfo selectedCfg;

        @Override
        public void getCurrentContentList() {
            Log.d(TAG, "getCurrentContentList info = " + info);
            if (info == null) {
                if (DongleManager.sMe.protocol.isOpened()) {
                    // The callback replaces a null result with the sentinel, so the posted second
                    // pass never starts another fetch.
                    DongleManager.sMe.protocol.getDonglePairInfo((data) -> {
                        this.info = data;
                        if (data == null) info = new DongleProtocol.IStickInfo(-1, -1, null);
                        uiHandler.post(this::getCurrentContentList);
                    });
                } else {
                    info = new DongleProtocol.IStickInfo(-1, -1, null);
                    uiHandler.post(this::getCurrentContentList);
                }
                return;
            }

            if (parentData == null) {
                Log.d(TAG, "getCurrentContentList parentData is null");
                return;
            }
            Context context = parentData.getActivity();
            if (context == null) return;
            ThemeManager.Theme theme = ThemeManager.forContext(context);
            // ContentLayout is the root so back presses in the detail view can be caught in its
            // onKeyDown.
            LayoutBuilder lb = new LayoutBuilder(context, new ContentLayout(context)).orientation(
                    LinearLayout.VERTICAL).padding(40, 30, 40, 30);
            ScrollView scrollView = new ScrollView(context);

            if (selectedCfg == null) {
                BTDevicesMenu.addTitle(theme, lb, "我的遥控器");
                lb = lb.add(scrollView, true).layout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).focusable(false);
                lb = lb.add(LinearLayout.class).orientation(LinearLayout.VERTICAL).layout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                if (info != null && info.cfglist != null && info.cfglist.size() > 0) {
                    Log.d(TAG, "getCurrentContentList isRcConnected = " + DongleManager.sMe.protocol.isRcConnected() + ", lastRcMac = " + DongleManager.sMe.protocol.lastRcMac);
                    for (DongleProtocol.BleConfigInfo cfg : info.cfglist) {
                        String strMac = cfg.mac;
                        // The config stores the MAC in dash form. The colon form is used to
                        // compare with lastRcMac and to look up device state, and the dash form is
                        // shown.
                        String keyMac = cfg.mac.replaceAll("-", ":");
                        String state = "未连接";

                        // A remote counts as connected only when a remote connection is up and its
                        // MAC is the last connected remote. Other paired remotes show as not
                        // connected.
                        if (DongleManager.sMe.protocol.isRcConnected() &&
                                TextUtils.equals(keyMac, DongleManager.sMe.protocol.lastRcMac)) {
                            state = "已连接";
                        }
                        DongleProtocol.BTDeviceState deviceState = DongleManager.sMe.protocol.getDeviceState(keyMac);
                        Log.d(TAG, "getCurrentContentList strMac = " + strMac + ", keyMac = " + keyMac + ", state = " + state);
                        String text = "";
                        // The type prefix comes from the config (0 means IOT, 0xff means no
                        // prefix, anything else BLE). Live device state overrides it, with rcType
                        // 1 meaning IOT. For example, rctype 2 with rcType 1 gives "IOT ".
                        if (cfg.rctype != 0xff) {
                            text = cfg.rctype == 0 ? "IOT " : "BLE ";
                        }
                        if (deviceState != null) {
                            text = deviceState.rcType == 1 ? "IOT " : "BLE ";
                        }
                        LayoutBuilder llb = BTDevicesMenu.addLabelValue(theme, lb, "iStick " + text + strMac, state, 560);
                        // Selecting a row keeps info and rebuilds synchronously in detail mode, so
                        // no fetch runs.
                        llb.click((v) -> {
                            selectedCfg = cfg;
                            Log.d(TAG, "getCurrentContentList click rctype = " + selectedCfg.rctype + ", mac = " + selectedCfg.mac);
                            getCurrentContentList();
                        });
                    }
                } else {
                    ThemeManager.ImageItem item = theme.getImgFile(
                            "bluetooth_device_empty_image");
                    Drawable hint = null;
                    if (item != null) {
                        hint = theme.syncGetImageItem(item);
                    }
                    if (hint != null) {
                        BTDevicesMenu.addEmptyValue(theme, lb, hint);
                    }
                }
            } else {
                // Detail mode builds the same type prefix as the list row and uses it as the page
                // title.
                String text = "";
                String strMac = selectedCfg.mac;
                String keyMac = selectedCfg.mac.replaceAll("-", ":");
                DongleProtocol.BTDeviceState deviceState = DongleManager.sMe.protocol.getDeviceState(keyMac);
                text = "";
                if (selectedCfg.rctype != 0xff) {
                    text = selectedCfg.rctype == 0 ? "IOT " : "BLE ";
                }
                if (deviceState != null) {
                    text = deviceState.rcType == 1 ? "IOT " : "BLE ";
                }
                String title = "iStick " + text + strMac;
                BTDevicesMenu.addTitle(theme, lb, title);
                lb = lb.add(scrollView, true).layout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).focusable(false);
                lb = lb.add(LinearLayout.class).orientation(LinearLayout.VERTICAL).layout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Labels get 200 pixels for rcType 0 and 150 otherwise, including when there is no
                // state. Per addLabelValue, that leaves 580 or 630 pixels for values.
                int labelMax = deviceState != null && deviceState.rcType == 0 ? 200 : 150;
                if (deviceState != null && deviceState.rcType == 1) {
                    // Battery is shown only for rcType 1. A zero value prints "-", and the voltage
                    // is added only when positive. For example, battery 0 and 3000 mV give "-
                    // (3000mV)".
                    BTDevicesMenu.addLabelValue(theme, lb, "电量",
                            (deviceState.battery > 0 ? deviceState.battery + "%" : "-") + (deviceState.batteryVoltage > 0 ? " (" + deviceState.batteryVoltage + "mV)" : ""),
                            labelMax);
                }
                BTDevicesMenu.addLabelValue(theme, lb, "MAC", strMac, labelMax);
                Log.d(TAG, "getCurrentContentList " + (deviceState != null ? ", rcType = " + deviceState.rcType + ", uploadInfo = " + deviceState.uploadInfo : "s is null"));

                // Serial and ROM version rows appear only after the remote has uploaded its info.
                // A missing field shows as an empty string.
                if (deviceState != null && deviceState.uploadInfo != null) {
                    BTDevicesMenu.addLabelValue(theme, lb, "序列号", deviceState.uploadInfo.optString("sn"), labelMax);
                    BTDevicesMenu.addLabelValue(theme, lb, "软件版本", deviceState.uploadInfo.optString("rom_version"), labelMax);
                    JSONObject pv = deviceState.uploadInfo.optJSONObject("partitions_version");
                    if (pv != null) {
                        // One row per key of partitions_version, labelled with the upper-cased
                        // key, in the order the JSON object returns its keys.
                        Iterator<String> it = pv.keys();
                        while (it.hasNext()) {
                            String key = it.next();
                            BTDevicesMenu.addLabelValue(theme, lb, key.toUpperCase(Locale.ROOT) + "分区版本", pv.optString(key), labelMax);
                        }
                    }
                }
                lb.addText(Button.class).text("删除设备").size(theme.textDp30).color(
                        theme.getTextColorList(
                                false)).singleLine(true).layout(
                        ViewGroup.LayoutParams.MATCH_PARENT, 80).bg(theme.getStateListBgDrawable(0, false)).gravity(
                        Gravity.CENTER).click(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A full-screen translucent dialog built with the shared frame helper asks
                        // for confirmation. The left button deletes and the right one cancels.
                        final Dialog dlg = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
                        LayoutBuilder lb = DialogUtils.getDlgFrame(context, theme, 548);
                        lb.addText(TextView.class).text(
                                "确认要删除" + title + "吗？").size(
                                theme.textDp28).color(theme.primaryTextColor).layout(
                                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).gravity(Gravity.CENTER_HORIZONTAL).margin(0, 0, 32, 0);
                        lb.addText(TextView.class).text(
                                "设备MAC：" + strMac).size(
                                theme.textDp24).color(ResUtils.tintAlpha(0.8f, theme.primaryTextColor)).layout(
                                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).gravity(Gravity.CENTER_HORIZONTAL).margin(0, 0, 4, 36);
                        DialogUtils.addBtns(lb, theme, new String[]{"删除设备", "取消"},
                                76,
                                new DialogUtils.OnDialogResultListener() {
                                    @Override
                                    public void onDialogResult(boolean isLeft) {
                                        if (isLeft) {
                                            // The config is removed from the cached list first.
                                            // The remaining list is then written back to the
                                            // dongle with the existing limitNum.
                                            info.cfglist.remove(selectedCfg);
                                            Log.d(TAG, "onDialogResult cfglist = " + info.cfglist);
                                            DongleManager.sMe.protocol.setDonglePairLimit(info.limitNum,
                                                    info.cfglist, new DongleProtocol.AsyncCallback<Boolean>() {
                                                        @Override
                                                        public void onResult(Boolean data) {
                                                            // Success or failure is announced for 3000 ms.
                                                            Messager.show("删除" + (data ? "成功" : "失败"), 3000);
                                                            selectedCfg = null;
                                                            // Dropping the cached info makes the next pass
                                                            // reload the pair list from the dongle. A local
                                                            // removal after a failed write is therefore
                                                            // discarded too.
                                                            RCList.this.info = null;
                                                            // The rebuild is posted to uiHandler, so it runs on
                                                            // the handler's thread wherever the dongle callback
                                                            // arrives.
                                                            uiHandler.post(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    getCurrentContentList();
                                                                }
                                                            });
                                                        }
                                                    });
                                        }
                                        // The dialog closes on either button, while the delete
                                        // result arrives later through the callback.
                                        dlg.dismiss();
                                    }
                                });
                        View frameView = (View) lb.root().getView();
                        dlg.setContentView(frameView);
                        dlg.show();
                        frameView.requestFocus();
                    }
                });

            }

            item.itemView = (View) lb.root().getView();
            currentContentList.clear();
            currentContentList.add(item);
            uiHandler.removeMessages(2);
            uiHandler.sendEmptyMessage(2);
            return;
        }

        /**
         * Root layout of the remote screen, created per build. It reads selectedCfg from the
         * enclosing provider.
         */
        class ContentLayout extends LinearLayout {

            public ContentLayout(Context context) {
                super(context);
            }

            // Back/Escape in the detail view returns to the remote list
            @Override
            public boolean onKeyDown(int keyCode, KeyEvent event) {
                if ((keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE) && selectedCfg != null) {
                    selectedCfg = null;
                    getCurrentContentList();
                    return true;
                } else
                    return super.onKeyDown(keyCode, event);
            }
        }
    }

    /**
     * Provider that merges cloud iTee devices with the dongle's connectable list. Each row toggles
     * binding through a confirmation dialog.
     */
    public static class iTeeList extends CommonDataProvider_X {
        ContentItemX item = new ContentItemX();

        /**
         * MACs paired on the dongle; null means not fetched. The list is edited in place after
         * each successful bind or unbind.
         */
        List<String> pairedMacs;
        /**
         * Kept for changeBiding, which builds its dialog after this method has returned.
         */
        ThemeManager.Theme theme;

        @Override
        public void getCurrentContentList() {
            Log.d(TAG, "iTee getCurrentContentList");
            if (pairedMacs == null) {
                // With the dongle closed, nothing is fetched or posted, so the screen stays empty
                // until this method is called again.
                if (DongleManager.sMe.protocol.isOpened()) {
                    DongleManager.sMe.protocol.getIStickPairedMacs((data) -> {
                        this.pairedMacs = data;
                        // A null reply becomes an empty list, so the posted pass builds the cloud
                        // rows instead of fetching again.
                        if (data == null) pairedMacs = new ArrayList<>();
                        uiHandler.post(this::getCurrentContentList);
                    });
                }
                return;
            }

            if (parentData == null) {
                Log.d(TAG, "getCurrentContentList parentData is null");
                return;
            }
            Context context = parentData.getActivity();
            if (context == null) return;
            List<iTeeBindItem> list = BTDevicesMenu.getBindingList(pairedMacs);
            theme = ThemeManager.forContext(context);
            LayoutBuilder lb = new LayoutBuilder(context, LinearLayout.class).orientation(LinearLayout.VERTICAL).padding(40, 30, 40, 30);
            BTDevicesMenu.addTitle(theme, lb, "iTee绑定");

            ScrollView scrollView = new ScrollView(context) {
                @Override
                public boolean executeKeyEvent(KeyEvent event) {
                    // Up presses are reported as handled even when the scroll view has nothing to
                    // do with them, so they are not passed further up the view hierarchy.
                    return super.executeKeyEvent(event) || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP;
                }
            };
            lb = lb.add(scrollView, true).layout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lb = lb.add(LinearLayout.class).orientation(LinearLayout.VERTICAL).layout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            for (iTeeBindItem item : list) {
                LayoutBuilder llb = BTDevicesMenu.addLabelValue(theme, lb,
                        item.getName(),
                        item.mac != null ? "已绑定" : "未绑定",
                        560);
                // Each row carries its item as the view tag; the click handler reads it back from
                // the clicked view.
                llb.tag(item).click(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        iTeeBindItem item = (iTeeBindItem) v.getTag();
                        changeBiding(item, v);
                    }
                });
            }

            this.item.itemView = (View) lb.root().getView();
            currentContentList.clear();
            currentContentList.add(this.item);
            uiHandler.removeMessages(2);
            uiHandler.sendEmptyMessage(2);
            return;
        }

        /**
         * Confirms a bind or unbind of one item, calls the dongle, updates the item and pairedMacs
         * on success, and relabels the row's value text in place without rebuilding the screen.
         */
        private void changeBiding(iTeeBindItem item, View v) {
            Context context = v.getContext();
            // An item with no paired MAC is bound on confirm; one that has a paired MAC is
            // unbound.
            final boolean isAdd = item.mac == null;
            String op = isAdd ? "绑定设备" : "解除绑定";
            final Dialog dlg = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
            LayoutBuilder lb = DialogUtils.getDlgFrame(context, theme, 548);
            lb.addText(TextView.class).text(
                    "确认要" + op + item.getName() + "吗？").size(
                    theme.textDp28).color(theme.primaryTextColor).layout(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).gravity(Gravity.CENTER_HORIZONTAL).margin(0, 0, 32, 0);
            lb.addText(TextView.class).text(
                    "设备MAC：" + item.getMac()).size(
                    theme.textDp24).color(ResUtils.tintAlpha(0.8f, theme.primaryTextColor)).layout(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).gravity(Gravity.CENTER_HORIZONTAL).margin(0, 0, 4, 36);
            DialogUtils.addBtns(lb, theme, new String[]{op, "取消"},
                    76,
                    new DialogUtils.OnDialogResultListener() {
                        @Override
                        public void onDialogResult(boolean isLeft) {
                            if (isLeft) {
                                boolean ret;
                                if (isAdd) {
                                    // With 8 MACs already paired, the bind is refused with a
                                    // message and the dongle is not called.
                                    if (pairedMacs.size() >= 8) {
                                        Messager.show("最多只能绑定8个设备，" +
                                                "请解除其他设备再尝试。", 3000);
                                        dlg.dismiss();
                                        return;
                                    } else {
                                        // For an unbound item, getMac returns the cloud btmac, so
                                        // the cloud MAC is what gets bound.
                                        ret = DongleManager.sMe.protocol.addIStickConnectableSpecDevice(Collections.singletonList(
                                                item.getMac()));
                                        if (ret) {
                                            // Only a successful call marks the item bound and adds
                                            // its MAC to pairedMacs, keeping the count used by the
                                            // limit check.
                                            item.mac = item.getMac();
                                            pairedMacs.add(item.mac);
                                        }
                                    }
                                } else {
                                    ret = DongleManager.sMe.protocol.removeIStickConnectableSpecDevice(Collections.singletonList(
                                            item.getMac()));
                                    if (ret) {
                                        // On success the MAC leaves pairedMacs and the item
                                        // reverts to unbound. A failed call leaves both as they
                                        // were.
                                        pairedMacs.remove(item.mac);
                                        item.mac = null;
                                    }
                                }
                                Messager.show(op + (ret ? "成功" : "失败"), 3000);
                                // The rows are built without an icon, so child 1 is the value
                                // text. The label is updated in place instead of rebuilding the
                                // screen.
                                TextView tv = (TextView) ((ViewGroup) v).getChildAt(1);
                                tv.setText(item.mac != null ? "已绑定" : "未绑定");
                            }
                            dlg.dismiss();
                        }
                    });
            View frameView = (View) lb.root().getView();
            dlg.setContentView(frameView);
            dlg.show();
            frameView.requestFocus();
        }
    }

    /**
     * One row of the iTee binding list. iTee is the cloud device, if any; mac is set only while
     * the device is paired on the dongle; realMac is the cloud btmac.
     */
    public static class iTeeBindItem {
        public DeviceInfo iTee;
        public String mac;
        public String realMac;

        /**
         * Uses the cloud device name when there is one, otherwise a fixed "unknown device" label
         * followed by the paired MAC.
         */
        public String getName() {
            if (iTee != null && !TextUtils.isEmpty(iTee.device_name))
                return iTee.device_name;
            return "未知设备 " + mac;
        }

        /**
         * The paired MAC wins over the cloud btmac. For a bound row from the cloud, the two are
         * the same upper-case value.
         */
        public String getMac() {
            return mac != null ? mac : realMac;
        }

    }
}
