/*
 * Drives a factory-line screen for provisioning a USB dongle: an info grid shows model, ROM,
 * PID/VID, OID, CA id and MAC, and a program grid of numbered steps starts device authentication
 * or the CA check when a tile is tapped. Results come back as Otto bus events while the fragment
 * is resumed, and each handler writes a result line and recolors matching tiles red or green
 * through updateBg. The shared clicked flag blocks a second step until a failure or CA-finished
 * message clears it. After the CA step succeeds the dongle is sent to U-Boot mode, and a
 * vendor-specific boot device found on the bus is opened, after a USB permission round trip if
 * needed, to download a driver or burn a MAC depending on its product name.
 */
package com.melsadex.join.homed.operator.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import cn.melsadex.android.fragment.BaseFragment;
import cn.melsadex.android.otto.OttoUtils;
import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.res.ResUtils;
import cn.melsadex.android.util.Base64;
import cn.melsadex.android.util.IOUtils;
import cn.melsadex.android.widget.ArrayLoopWeightGridAdapter;
import cn.melsadex.android.widget.WeightGridLayout;

import com.melsadex.join.homed.stb.R;
import com.melsadex.join.homed.stb.StaticResources;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.otto.OttoDongleState;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.homed.stbportal.ThemeWidgetBuilder;
import com.melsadex.join.iot.usb_dongle.DongleProtocol;
import com.melsadex.join.iot.usb_dongle.DongleUtils;
import com.melsadex.join.iot.usb_dongle.UsbDeviceMonitor;
import com.squareup.otto.Subscribe;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class FactoryProgramFragment extends BaseFragment implements View.OnClickListener {
    static final String TAG = FactoryProgramFragment.class.getSimpleName();

    /**
     * Column and row counts that ItemAdapter reports for the info grid; the seven info items span
     * 2+2+1+1+2+2+2 = 12 cells, which fits two rows of six.
     */
    static final int ITEM_INFO_X_SIZE = 6;
    static final int ITEM_INFO_Y_SIZE = 3;
    /**
     * Passed to ArrayLoopWeightGridAdapter as its display size, with ITEM_PROGRAM_LINE_SIZE as its
     * line size, for the vertically laid out step tiles.
     */
    static final int ITEM_PROGRAM_DISPLAY_SIZE = 18;
    static final int ITEM_PROGRAM_LINE_SIZE = 6;

    /**
     * Used both as the IntentFilter action for receiver and as the action of the PendingIntent
     * given to requestPermission, so the permission result comes back to this fragment's receiver.
     */
    static final String USB_PERMISSION = "cn.melsadex.factory.USB_DONGLE_PERMISSION";
    Button btnStart;
    Button btnWriteFlag;
    Button btnExit;
    WeightGridLayout gridInfo;
    WeightGridLayout gridProgram;
    TextView tvVersion;
    TextView tvPrompt;
    TextView tvResult;

    /**
     * Set when a step tile is tapped and cleared only by the failure and CA-finished branches of
     * onDongleStateChanged, so at most one step runs at a time; "deviceAuth succeed" leaves it
     * set.
     */
    boolean clicked = false;

    /**
     * Tracks whether receiver is registered on the application context; registration happens on
     * the first permission request and is undone in onDestroy, not onPause.
     */
    boolean hasRegisterReceiver = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.factory_program_layout, container, false);
        btnStart = (Button) layout.findViewById(R.id.factory_program_layout_btn_start);
        btnWriteFlag = (Button) layout.findViewById(R.id.factory_program_layout_btn_write_flag);
        btnExit = (Button) layout.findViewById(R.id.factory_program_layout_btn_exit);
        gridInfo = (WeightGridLayout) layout.findViewById(R.id.factory_program_layout_grid_info);
        gridProgram = (WeightGridLayout) layout.findViewById(R.id.factory_program_layout_grid_program);
        tvVersion = (TextView) layout.findViewById(R.id.factory_program_layout_tv_version);
        tvPrompt = (TextView) layout.findViewById(R.id.factory_program_layout_tv_prompt);
        tvResult = (TextView) layout.findViewById(R.id.factory_program_layout_tv_result);

        gridInfo.setPopulateOptimization(true);
        gridProgram.setPopulateOptimization(true);

        ThemeManager.Theme theme = ThemeManager.mainTheme;
        ThemeWidgetBuilder.setBgStyle(btnStart, theme, null, SysUtils.dp2px(8));
        ThemeWidgetBuilder.setDefaultTextStyle(theme, btnStart, theme.textDp20);
        btnStart.setOnClickListener(this);
        // The start and write-flag buttons are hidden; their click branches in onClick only log,
        // so exit is the one button with an effect.
        btnStart.setVisibility(View.GONE);

        ThemeWidgetBuilder.setBgStyle(btnWriteFlag, theme, null, SysUtils.dp2px(8));
        ThemeWidgetBuilder.setDefaultTextStyle(theme, btnWriteFlag, theme.textDp20);
        btnWriteFlag.setOnClickListener(this);
        btnWriteFlag.setVisibility(View.GONE);

        ThemeWidgetBuilder.setBgStyle(btnExit, theme, null, SysUtils.dp2px(8));
        ThemeWidgetBuilder.setDefaultTextStyle(theme, btnExit, theme.textDp20);
        btnExit.setOnClickListener(this);

        ThemeWidgetBuilder.setDefaultTextStyle(theme, tvPrompt, theme.textDp20);
        ThemeWidgetBuilder.setDefaultTextStyle(theme, tvResult, theme.textDp20);
        return layout;
    }

    @Override
    public void onResume() {
        // The bus registration comes before super.onResume and is undone in onPause, so the
        // @Subscribe handlers below only receive events while the fragment is resumed.
        OttoUtils.getBus().register(this);

        super.onResume();

        Log.d(TAG, "onResume");
        List<Item> infoList = buildInfoItems();
        gridInfo.setAdapter(new ItemAdapter(infoList));

        // Rebuilds the step tiles with a new adapter on every resume, which also drops any red or
        // green coloring left from an earlier run.
        buildProgramItems();

        String service = "正式集群";
        // The label switches to the test-cluster text only when the host literal contains that
        // marker; with the host shown here it stays the production label.
        if (!TextUtils.isEmpty("api.factory-cloud.example") && "api.factory-cloud.example".contains("ipanelcloud2")) {
            service = "测试集群";
        }
        String version = "2.0.0-20250829150409";
        Log.d(TAG, "onResume service = " + service + ", version = " + version);
        // The shown text is the prefix, the build string and the service label in parentheses,
        // joined with no separator.
        tvVersion.setText("v1.0" + version + "(" + service + ")");
    }

    @Override
    public void onPause() {
        OttoUtils.getBus().unregister(this);

        Log.d(TAG, "onPause hasRegisterReceiver = " + hasRegisterReceiver);

        super.onPause();
        Log.d(TAG, "onPause");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG, "onStop");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d(TAG, "onDestroyView");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy hasRegisterReceiver = " + hasRegisterReceiver);

        if (hasRegisterReceiver) {
            // Unregisters against the application context because requestUsbPermission registered
            // there; the flag reset lets a later request register again.
            StbApp.sApp.unregisterReceiver(receiver);
            hasRegisterReceiver = false;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.d(TAG, "onDetach");
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.factory_program_layout_btn_start) {
            Log.d(TAG, "onClick start");
        } else if (v.getId() == R.id.factory_program_layout_btn_write_flag) {
            Log.d(TAG, "onClick write_flag");
        } else if (v.getId() == R.id.factory_program_layout_btn_exit) {
            Log.d(TAG, "onClick exit");

            // Exit closes the whole hosting activity rather than popping just this fragment.
            getActivity().finish();
        }
    }

    /**
     * Replaces a tile's background with a drawable list built from the theme's focused drawable
     * and a rounded rectangle in normalColor, which is how updateBg shows red or green per step.
     */
    private void setBgStyle(View convertView, ThemeManager.Theme theme, float radius, int normalColor) {
        convertView.setBackgroundDrawable(ResUtils.getDrawableList(
                theme.getPrimaryFocusDrawable(radius),
                StaticResources.buildRoundRect(normalColor, radius)));
    }

    private void closeUSBMode() {
        // Only reachable from a tile whose label contains the close-USB text; the ep0 call runs
        // synchronously on the calling thread and its boolean decides both the message and the
        // tile color.
        tvPrompt.setText(getResources().getString(R.string.ap_factory_program_prompt));

        boolean ret = DongleManager.sMe.protocol.ep0SetUdevState(true);
        Log.d(TAG, "closeUSBMode ret = " + ret);

        tvResult.setText(ret ? "关闭USB模式成功！" : "关闭USB模式失败！");
        // Success restores the theme's normal item color instead of green; failure paints the
        // matching tile red.
        updateBg(ret ? ThemeManager.mainTheme.commonItemBgColor : Color.RED, "关闭USB模式");
    }

    /**
     * Walks every program tile by its origin position and restyles those whose label contains any
     * of texts; matching by substring lets plain step names match numbered labels, e.g. "网络连接检查"
     * matches "1.网络连接检查".
     */
    private void updateBg(int color, String... texts) {
        for (int i = 0; i < gridProgram.getChildCount(); i++) {
            View view = gridProgram.getChildByOriginPosition(i);
            CharSequence text = ((TextView) view).getText();
            Log.d(TAG, "updateBg text = " + text);
            // Tiles with no text cannot match anything, so they are skipped before the string
            // conversion.
            if (TextUtils.isEmpty(text)) {
                continue;
            }

            String textStr = text.toString();
            if (!matchText(textStr, texts)) {
                continue;
            }

            Log.d(TAG, "updateBg matchText text = " + text);
            setBgStyle(view, ThemeManager.mainTheme, SysUtils.dp2px(8), color);
        }
    }

    /**
     * Returns true on the first text that target contains; a null array or an empty varargs list
     * both return false.
     */
    private boolean matchText(String target, String... texts) {
        if (texts == null) {
            return false;
        }

        for (String text : texts) {
            if (target.contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Subscribe
    public void onDongleStateChanged(DongleManager.OttoDongleMessage e) {
        Log.d(TAG, "onDongleMessage e.type = " + e.type + ", e.msg = " + e.msg);

        tvResult.setText(e.msg);
        // These messages mean authentication failed before the usr partition steps could finish,
        // so the lock is released and steps 1 to 3 turn red.
        if (TextUtils.equals("tvid or sn not ready", e.msg) ||
                TextUtils.equals("bad dongle version", e.msg) ||
                TextUtils.equals("not enableCloudApi", e.msg) ||
                TextUtils.equals("get dongle uploadData failed", e.msg) ||
                TextUtils.equals("failed to loadDongleAuthData", e.msg) ||
                TextUtils.equals("deviceAuth failed", e.msg)) {
            clicked = false;
            tvResult.setText("获取设备信息失败！");
            updateBg(Color.RED, "网络连接检查", "写入usr分区", "读取usr分区");
        } else if (TextUtils.equals("deviceAuth succeed", e.msg)) {
            tvPrompt.setText("正在写入/读取CA信息...");
            tvResult.setText("");
            updateBg(Color.parseColor("#5acd6c"), "网络连接检查", "写入usr分区", "读取usr分区");
        } else if (TextUtils.equals("wrong device type", e.msg) ||
                TextUtils.equals("ca_provider is null", e.msg) ||
                TextUtils.equals("no reset_key", e.msg) ||
                TextUtils.equals("noCardCaBind failed", e.msg) ||
                TextUtils.equals("getCaAuthKeys failed", e.msg) ||
                TextUtils.equals("unknown", e.msg)) {
            clicked = false;
            tvResult.setText("写入/读取CA信息失败！");
            updateBg(Color.RED, "写入CA信息", "读取CA信息");
        } else if (TextUtils.equals("check no card ca", e.msg) ||
                TextUtils.equals("card bind success", e.msg)) {
            clicked = false;
            tvResult.setText("写入/读取CA信息成功！");
            updateBg(Color.parseColor("#5acd6c"), "写入CA信息", "读取CA信息");

            // switch the dongle into U-Boot mode
            int rc = DongleManager.sMe.protocol.txGotoUboot();
            Log.d(TAG, "onDongleMessage rc = " + rc);
        }
    }

    @Subscribe
    public void onDongleInfoLoaded(DongleProtocol.OttoDongleInfoLoaded e) {
        Log.d(TAG, "onDongleInfoLoaded e.source = " + e.source);
        // Source 0 only refreshes the info grid; source 1 moves on to device authentication by
        // serial number; any other source value is ignored.
        if (e.source == 0) {
            refreshInfo();
        } else if (e.source == 1) {

            tvPrompt.setText("正在获取设备信息...");

            DongleManager.sMe.deviceAuthBySn();
        }
    }

    @Subscribe
    public void onUsbDeviceListChanged(UsbDeviceMonitor.OttoUsbDeviceListChanged e) {
        Log.d(TAG, "onUsbDeviceListChanged e.added = " + e.added + ", e.removed = " + e.removed);
        // The info grid is refreshed on every add or remove, before any boot device handling.
        refreshInfo();

        UsbDevice txBootDevice = findTxBootDevice();
        Log.d(TAG, "onUsbDeviceListChanged device = " + txBootDevice);
        if (txBootDevice != null) {
            // Permission already held opens the device at once; otherwise the request is sent and
            // receiver opens it when the result arrives.
            boolean granted = DongleManager.sMe.protocol.mUsbManager.hasPermission(txBootDevice);
            Log.d(TAG, "onUsbDeviceListChanged hasPermission = " + granted);
            if (granted) {
                openTxBootDevice(txBootDevice);
            } else {
                requestUsbPermission(txBootDevice);
            }
        }
    }

    @Subscribe
    public void onDongleStateChange(OttoDongleState state) {
        Log.d(TAG, "onDongleStateChange state = " + state);
    }

    /**
     * Handles only the USB_PERMISSION action; a missing EXTRA_PERMISSION_GRANTED counts as
     * granted.
     */
    final private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive " + intent.toUri(0));
            final String action = intent.getAction();
            if (USB_PERMISSION.equals(action)) {
                boolean granted = true;
                if (intent.hasExtra(UsbManager.EXTRA_PERMISSION_GRANTED)) {
                    granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true);
                }
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                Log.d(TAG, "onReceive granted = " + granted + ", device = " + device);

                if (granted) {
                    // Re-checks the device because the broadcast carries whatever device the
                    // request was for; only a matching boot device is opened.
                    if (isTxBootDevice(device)) {
                        openTxBootDevice(device);
                    }
                } else {
                    Log.d(TAG, "onReceive try request permission");
                    // A denial sends the request again, so the permission prompt returns until the
                    // user grants it.
                    requestUsbPermission(device);
                }
            }
        }
    };

    /**
     * Returns the first device in the USB manager's list that passes isTxBootDevice, or null when
     * there is no manager, no list or no match; map order decides which match is first.
     */
    private UsbDevice findTxBootDevice() {
        UsbManager usbManager = (UsbManager) getActivity().getSystemService(Context.USB_SERVICE);
        if (usbManager == null) {
            Log.d(TAG, "findTxBootDevice usbManager is null");
            return null;
        }

        Map<String, UsbDevice> uspMap = usbManager.getDeviceList();
        if (uspMap == null) {
            Log.d(TAG, "findTxBootDevice uspMap is null");
            return null;
        }

        List<UsbDevice> listDevice = new ArrayList<>(uspMap.values());
        Log.d(TAG, "findTxBootDevice listDevice = " + listDevice);

        if (!listDevice.isEmpty()) {
            for (UsbDevice device : listDevice) {
                if (isTxBootDevice(device)) {
                    Log.d(TAG, "findTxBootDevice device = " + device);
                    return device;
                }
            }
        }
        return null;
    }

    private boolean isTxBootDevice(UsbDevice device) {
        if (device == null) {
            Log.d(TAG, "isTxBootDevice device is null");
            return false;
        }
        // a vendor-specific interface with the Tx boot device's product and vendor ids
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface interface_ = device.getInterface(i);
            // USB_CLASS_VENDOR_SPEC is 0xFF; both the interface class and the subclass must equal
            // it, and only then are the product and vendor ids compared.
            if (interface_.getInterfaceClass() == UsbConstants.USB_CLASS_VENDOR_SPEC &&
                    interface_.getInterfaceSubclass() == UsbConstants.USB_CLASS_VENDOR_SPEC) {
                int pid = device.getProductId();
                int vid = device.getVendorId();
                Log.d(TAG, "isTxBootDevice pid = " + pid + ", vid = " + vid + ", device = " + device);
                if (pid == 33808 && vid == 40978) {
                    return true;
                }
            }
        }
        return false;
    }

    private void requestUsbPermission(UsbDevice device) {
        Log.d(TAG, "requestUsbPermission hasRegisterReceiver = " + hasRegisterReceiver + ", device = " + device);
        // Registers receiver once, lazily, on the application context so the registration does not
        // depend on this fragment's view.
        if (!hasRegisterReceiver) {
            hasRegisterReceiver = true;
            IntentFilter filter = new IntentFilter(USB_PERMISSION);
            StbApp.sApp.registerReceiver(receiver, filter);
        }

        Intent intent = new Intent(USB_PERMISSION);
        // FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 1, so only the
        // newest permission request delivers a result.
        PendingIntent permissionIntent = PendingIntent.getBroadcast(StbApp.sApp, 1, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        DongleManager.sMe.protocol.mUsbManager.requestPermission(device, permissionIntent);
    }

    /**
     * Opens the device and, for each vendor-specific interface, collects endpoint addresses and
     * picks an action by product name; a name that matches neither prefix does nothing.
     */
    private void openTxBootDevice(UsbDevice device) {
        UsbDeviceConnection usbDeviceConnection = DongleManager.sMe.protocol.mUsbManager.openDevice(device);
        if (usbDeviceConnection == null) {
            Log.d(TAG, "openTxBootDevice failed to open device " + device);
            return;
        }

        // Stay -1 if the interface has no IN or OUT endpoint; when several exist in one direction,
        // the last one scanned wins.
        int epin = -1;
        int epout = -1;

        int interfaceCount = device.getInterfaceCount();
        Log.d(TAG, "openTxBootDevice interfaceCount = " + interfaceCount);
        for (int i = 0; i < interfaceCount; i++) {
            UsbInterface myInterface = device.getInterface(i);
            if (myInterface.getInterfaceClass() == UsbConstants.USB_CLASS_VENDOR_SPEC &&
                    myInterface.getInterfaceSubclass() == UsbConstants.USB_CLASS_VENDOR_SPEC) {
                int endpointCount = myInterface.getEndpointCount();
                Log.d(TAG, "openTxBootDevice endpointCount = " + endpointCount);
                for (int j = 0; j < endpointCount; j++) {
                    if (myInterface.getEndpoint(j).getDirection() == UsbConstants.USB_DIR_IN) {
                        epin = myInterface.getEndpoint(j).getAddress();
                    } else if (myInterface.getEndpoint(j).getDirection() == UsbConstants.USB_DIR_OUT) {
                        epout = myInterface.getEndpoint(j).getAddress();
                    }
                }

                // The raw file descriptor is what the native DongleProtocol calls below take in
                // place of the Java connection.
                int fd = usbDeviceConnection.getFileDescriptor();
                Log.d(TAG, "openTxBootDevice epin = " + epin + ", epout = " + epout + ", fd = " + fd + ", SDK_INT = " + Build.VERSION.SDK_INT);

                String productName;
                // getProductName on UsbDevice needs Lollipop; older systems read the string
                // descriptor through the open connection instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    productName = device.getProductName();
                } else {
                    productName = getProductName(usbDeviceConnection);
                }
                Log.d(TAG, "openTxBootDevice productName = " + productName);

                // The boot-loader name gets the driver image; a name starting with "USB2.0" gets
                // the MAC burn. A null name matches neither.
                if (productName != null && productName.startsWith("HGIC UBOOT1.0")) {
                    Log.d(TAG, "openTxBootDevice found Tx HGIC UBOOT1.0 usb interface");
                    doTxDownloadDriver(epin, epout, fd);
                } else if (productName != null && productName.startsWith("USB2.0")) {
                    Log.d(TAG, "openTxBootDevice found TxBootDevice usb interface");
                    doTxBurnMac(epin, epout, fd);
                }
            }
        }
    }

    private void doTxDownloadDriver(int epin, int epout, int fd) {
        Log.d(TAG, "doTxDownloadDriver");
        try {
            // Loads the whole driver asset into memory and passes it with its length to the native
            // download; an IOException is logged and nothing is sent.
            InputStream is = StbApp.sApp.getAssets().open("txw81x_driver_h.bin");
            ByteArrayOutputStream bao = new ByteArrayOutputStream();
            IOUtils.streamCopy(is, bao);
            byte[] data = bao.toByteArray();

            Log.d(TAG, "doTxDownloadDriver data.length = " + data.length);
            int rc = DongleProtocol.txDownloadDriver(fd, epin, epout, data, data.length);
            Log.d(TAG, "doTxDownloadDriver rc = " + rc);
        } catch (IOException e) {
            Log.d(TAG, "doTxDownloadDriver e = " + e);
        }
    }

    private void doTxBurnMac(int epin, int epout, int fd) {
        Log.d(TAG, "doTxBurnMac");
        // A fixed six-byte array is passed, so every device burned through this path receives the
        // same value.
        byte[] mac = {(byte) 0x00, (byte) 0x11, (byte) 0x2b, 0, 0, 0};
        int rc = DongleProtocol.txBurnMac(fd, epin, epout, mac);
        Log.d(TAG, "doTxBurnMac rc = " + rc);
    }

    // reads the product string descriptor (GET_DESCRIPTOR, index 2, en-US)
    public String getProductName(UsbDeviceConnection con) {
        // The reply buffer's first byte is the descriptor's bLength and the second its type; the
        // UTF-16LE name starts at offset 2.
        String name = null;
        byte[] reply = new byte[255];
        int ret = con.controlTransfer(UsbConstants.USB_DIR_IN | 0x00, 0x06, 0x0302, 0x0409, reply, 255, 500);
        if (ret < 0) {
            // A failed first read with a 500 ms timeout is retried once with 3000 ms.
            ret = con.controlTransfer(UsbConstants.USB_DIR_IN | 0x00, 0x06, 0x0302, 0x0409, reply, 255, 3000);
        }
        Log.d(TAG, "getProductName retlen=" + ret + "  datalen=" + (reply[0] - 2));
        // Example: bLength 26 gives 24 payload bytes, decoded as 12 UTF-16LE characters. Because
        // Java bytes are signed, a bLength above 127 reads as negative, fails this check, and the
        // method returns null.
        if (ret > 0 && reply[0] > 2) {
            try {
                byte[] data = new byte[reply[0] - 2];
                System.arraycopy(reply, 2, data, 0, reply[0] - 2);
                name = new String(data, "UTF-16LE");
            } catch (Exception e) {
                Log.d(TAG, "getProductName e = " + e);
            }
        }
        Log.d(TAG, "getProductName name=" + name);
        return name;
    }

    /**
     * Reuses the existing ItemAdapter when there is one, so setItems swaps the list and notifies;
     * otherwise a new adapter is installed.
     */
    private void refreshInfo() {
        List<Item> infoList = buildInfoItems();
        if (gridInfo.getAdapter() != null && gridInfo.getAdapter() instanceof ItemAdapter) {
            ((ItemAdapter) gridInfo.getAdapter()).setItems(infoList);
        } else {
            gridInfo.setAdapter(new ItemAdapter(infoList));
        }
    }

    /**
     * Each value is taken from the first supported dongle if one is attached, and falls back to
     * DongleManager's remembered state when the USB device gives zero or null.
     */
    private List<Item> buildInfoItems() {
        List<Item> list = new ArrayList<>();

        int pid = 0;
        int vid = 0;
        String dongleType = null;
        List<UsbDevice> listDevice = DongleUtils.getSupportedDongles(getActivity());
        Log.d(TAG, "buildInfoItems listDevice = " + listDevice);
        if (listDevice != null && !listDevice.isEmpty()) {
            UsbDevice device = listDevice.get(0);
            pid = device.getProductId();
            vid = device.getVendorId();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                dongleType = device.getProductName();
            } else {
                dongleType = DongleUtils.getDeviceType(device);
            }
            Log.d(TAG, "buildInfoItems pid = " + device.getProductId() + ", vid = " + device.getVendorId() + ", dongleType = " + DongleUtils.getDeviceType(device) + ", device = " + device);
        }

        // Zero is treated as unknown here, so a remembered non-zero pid or vid from the dongle
        // state replaces it.
        if (pid == 0 && DongleManager.sMe.dongleState.pid != 0) {
            pid = DongleManager.sMe.dongleState.pid;
        }

        if (vid == 0 && DongleManager.sMe.dongleState.vid != 0) {
            vid = DongleManager.sMe.dongleState.vid;
        }

        if (dongleType == null && !TextUtils.isEmpty(DongleManager.sMe.currentDeviceType)) {
            dongleType = DongleManager.sMe.currentDeviceType;
        }

        Log.d(TAG, "buildInfoItems pid = " + pid + ", vid = " + vid + ", dongleType = " + dongleType);

        list.add(new Item("产品型号：", dongleType, 2));

        Item dongleRomItem = new Item("ROM：", "1.0.1", 2);
        list.add(dongleRomItem);
        // The item is added before getDongleRom runs, so the callback can rewrite its value in
        // place and notify the grid without rebuilding the list.
        getDongleRom(dongleRomItem);

        list.add(new Item("PID：", pid + "", 1));
        list.add(new Item("VID：", vid + "", 1));
        // When usr2Map exists but has no "oid" key, the value is null and bindData shows the text
        // "null" after the label.
        String oid = DongleManager.sMe.protocol.usr2Map != null ? DongleManager.sMe.protocol.usr2Map.get("oid") : "";
        Log.d(TAG, "buildInfoItems oid = " + oid + ", usr2Map = " + DongleManager.sMe.protocol.usr2Map + ", getAuthOID = " + DongleUpgradeApi.getAuthOID());
        list.add(new Item("OID：", oid, 2));
        String caid = DongleManager.sMe.getSmitCardID();
        list.add(new Item("CAID：", caid, 2));
        list.add(new Item("MAC：", DongleManager.sMe.protocol.dongleMac, 2));

        Log.d(TAG, "buildInfoItems size = " + list.size());
        return list;
    }

    /**
     * Asks the protocol for upload data; the callback Base64-decodes it, parses JSON and writes a
     * non-empty rom_version into the item. Bad data or missing rom_version leave the default
     * value.
     */
    private void getDongleRom(Item dongleRomItem) {
        boolean result = DongleManager.sMe.protocol.getDongleUploadData((data) -> {
            if (data != null) {
                String s = new String(Base64.decodeBase64(data));
                Log.d(TAG, "dongle data = " + s);
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    String rom_version = jsonObject.optString("rom_version");
                    Log.d(TAG, "dongle rom_version = " + rom_version);
                    if (!TextUtils.isEmpty(rom_version)) {
                        dongleRomItem.value = rom_version;
                        // Notifies whichever adapter the info grid holds when the callback runs,
                        // which after refreshInfo may already hold a newer item list than the one
                        // this item belongs to.
                        gridInfo.getAdapter().notifyDataSetChanged();
                    }
                } catch (Exception e) {
                }
            }
        });
        Log.d(TAG, "getDongleRom result = " + result);
        // When the request could not be started, a later check overrides an earlier one: a dongle
        // that is both not opened and busy shows the busy message.
        if (!result) {
            String msg = "获取dongle信息失败";
            if (!DongleManager.sMe.protocol.isOpened()) {
                msg = "Dongle未连接";
            }
            if (DongleManager.sMe.protocol.isBusy()) {
                msg = "Dongle通信中，请稍后再试";
            }
            dongleRomItem.value = msg;
        }
    }

    /**
     * Same flow as getDongleRom for the remote control's upload data, with one more fallback: any
     * rcStatus other than 1 overrides the other messages with the RC-not-connected text.
     */
    private void getRcRom(Item rcRomItem) {
        boolean result = DongleManager.sMe.protocol.getRcUploadData((data) -> {
            if (data != null) {
                String s = new String(Base64.decodeBase64(data));
                Log.d(TAG, "rc data = " + s);
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    String rom_version = jsonObject.optString("rom_version");
                    Log.d(TAG, "rc rom_version = " + rom_version);
                    if (!TextUtils.isEmpty(rom_version)) {
                        rcRomItem.value = rom_version;
                        gridInfo.getAdapter().notifyDataSetChanged();
                    }
                } catch (Exception e) {
                }
            }
        });
        Log.d(TAG, "getRcRom result = " + result);
        if (!result) {
            String msg = "获取RC信息失败";
            if (!DongleManager.sMe.protocol.isOpened()) {
                msg = "Dongle未连接";
            }
            if (DongleManager.sMe.protocol.isBusy()) {
                msg = "Dongle通信中，请稍后再试";
            }
            if (DongleManager.sMe.protocol.rcStatus != 1) {
                msg = "RC 未连接";
            }
            rcRomItem.value = msg;
        }
    }

    /**
     * Labels carry the step number as a prefix; onClick and updateBg match on the step text inside
     * them, so renaming a step must keep those substrings in step.
     */
    private void buildProgramItems() {
        List<Item> list = new ArrayList<>();
        list.add(new Item("1.网络连接检查", ""));
        list.add(new Item("2.写入usr分区", ""));
        list.add(new Item("3.读取usr分区", ""));
        list.add(new Item("4.写入CA信息", ""));
        list.add(new Item("5.读取CA信息", ""));
        Log.d(TAG, "buildProgramItems size = " + list.size());
        gridProgram.setAdapter(new ProgramItemAdapter(list));
    }

    /**
     * One grid cell: label and value are joined for display, and xSize is the number of grid
     * columns the cell spans.
     */
    static class Item {
        public String label;
        public String value;
        public int xSize = 1;
        public int ySize = 1;

        public String intent;

        public Item(String label, String value) {
            this.label = label;
            this.value = value;
        }

        public Item(String label, String value, int xSize) {
            this.label = label;
            this.value = value;
            this.xSize = xSize;
        }
    }

    /**
     * Static adapter for the info grid; it keeps no reference to the fragment, so getDongleRom
     * reaches it through gridInfo.getAdapter().
     */
    static class ItemAdapter extends WeightGridLayout.WeightGridAdapter {
        List<Item> items;

        public ItemAdapter(List<Item> items) {
            this.items = items;
        }

        public void setItems(List<Item> items) {
            Log.d(TAG, "setItems size = " + items.size());
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public int getChildXSize(int position) {
            return getItem(position).xSize;
        }

        @Override
        public int getChildYSize(int position) {
            return getItem(position).ySize;
        }

        @Override
        public int getXSize() {
            return ITEM_INFO_X_SIZE;
        }

        @Override
        public int getYSize() {
            return ITEM_INFO_Y_SIZE;
        }

        @Override
        public int getCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public Item getItem(int position) {
            // Returns null for an empty list; otherwise the position wraps, e.g. with 7 items
            // position 8 gives item 1.
            if (items == null || items.isEmpty()) {
                return null;
            }
            List<Item> items = this.items;
            return items.get(position % items.size());
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = createView(parent, position);
            }

            bindData(convertView, position);

            return convertView;
        }

        public void bindData(final View convertView, int position) {
            TextView tv = (TextView) convertView;
            Item data = getItem(position);

            // Label and value are concatenated then parsed as HTML, so a value containing markup
            // or entities is rendered, not shown literally.
            tv.setText(Html.fromHtml(data.label + data.value));

        }

        public View createView(ViewGroup parent, int position) {
            TextView textView = new TextView(parent.getContext());
            textView.setTextColor(Color.WHITE);
            textView.setGravity(Gravity.CENTER_VERTICAL);
            // Single-line cells keep each cell's height fixed whatever the length of the value.
            textView.setSingleLine();
            ThemeWidgetBuilder.setDefaultTextStyle(ThemeManager.mainTheme, textView, ThemeManager.mainTheme.textDp26);
            return textView;
        }
    }

    /**
     * Inner rather than static because its click handler reads and sets the fragment's clicked
     * flag and calls the fragment's prompt and USB methods.
     */
    class ProgramItemAdapter extends ArrayLoopWeightGridAdapter<Item> implements View.OnClickListener {

        public ProgramItemAdapter(List<Item> items) {
            // The loop adapter gets its size, vertical orientation and line size before setItems,
            // and looping is turned off so the five steps appear once.
            super(ITEM_PROGRAM_DISPLAY_SIZE);
            setOrientation(ORIENTATION_VERTICAL);
            setEnableLoop(false);
            setLineSize(ITEM_PROGRAM_LINE_SIZE);
            setItems(items);
        }

        @Override
        public void bindData(final View convertView, int position) {
            TextView tv = (TextView) convertView;
            Item data = getItem(position);

            tv.setText(data.label);
        }

        @Override
        public int getChildXSize(int position) {
            return getItem(position).xSize;
        }

        @Override
        public View createView(ViewGroup parent, int position) {
            TextView textView = new TextView(parent.getContext());
            textView.setTextColor(Color.WHITE);
            textView.setGravity(Gravity.CENTER);
            textView.setSingleLine();
            textView.setFocusable(true);
            // Every tile shares this adapter as its click listener; the tile's own label decides
            // which step runs.
            textView.setOnClickListener(this);
            ThemeWidgetBuilder.setBgStyle(textView, ThemeManager.mainTheme, null, SysUtils.dp2px(8));
            ThemeWidgetBuilder.setDefaultTextStyle(ThemeManager.mainTheme, textView, ThemeManager.mainTheme.textDp20);
            return textView;
        }

        @Override
        public int getCount() {
            return super.getCount();
        }

        @Override
        public int getXSpace() {
            return SysUtils.dp2px(16);
        }

        @Override
        public int getYSpace() {
            return SysUtils.dp2px(16);
        }

        @Override
        public void onClick(View v) {
            CharSequence text = ((TextView) v).getText();
            Log.d(TAG, "onClick text = " + text + ", clicked = " + clicked);

            // A second tap is ignored while clicked is set; the flag is set before dispatch so a
            // slow call cannot be started twice.
            if (TextUtils.isEmpty(text) || clicked) {
                return;
            }

            clicked = true;

            String textStr = text.toString();
            if (textStr.contains("关闭USB模式")) {
                closeUSBMode();
            } else if (textStr.contains("写入CA信息") || textStr.contains("读取CA信息")) {
                tvPrompt.setText("正在写入/读取CA信息...");
                DongleManager.sMe.maybeCheckNoCardCaState();
            } else if (textStr.contains("网络连接检查") || textStr.contains("写入usr分区") || textStr.contains("读取usr分区")) {
                DongleManager.sMe.deviceAuthBySn();
            }
        }
    }
}
