/*
 * Builds a settings screen with a single menu entry whose content comes from the nested
 * StartupSettings provider. That provider shows up to three SwitchLine rows: boot into an app
 * through the dongle's boot mode, launch an app when the dongle connects, and boot into live.
 * StartupSettings reads all three stored values before building the rows, so each switch starts in
 * the stored state. Toggling the boot-into-app row writes to the dongle only after a one-second
 * debounce on MSG_SET_PARAMETER, and any pending write is flushed in onPause. The other two rows
 * write their properties as soon as they change.
 */
package com.melsadex.join.homed.operator.usb;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.melsadex.android.Log;
import cn.melsadex.android.reflect.SysUtils;

import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.CloudApi;
import com.melsadex.join.homed.stb.KVStore;
import com.melsadex.join.homed.stb.domain.MenuLabel;
import com.melsadex.join.homed.stb.user.basedata.SuperDataProviderFragment;
import com.melsadex.join.homed.stb.user.data.CommonDataProvider_X;
import com.melsadex.join.homed.stb.user.fragment.CommonFragment_X;
import com.melsadex.join.homed.stb.util.BeanFactory;
import com.melsadex.join.homed.stb.util.LayoutBuilder;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.topway.homed.live.Messager;
import com.melsadex.join.ui.ext.R;

import java.util.Arrays;
import java.util.List;

public class CommonSettings extends SuperDataProviderFragment {
    ThemeManager.Theme theme;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The theme must be set before the menu is built, because StartupSettings reads
        // parent.theme when it creates its switch rows.
        theme = ThemeManager.forContext(getActivity());
        getCurrentMenuList();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void getCurrentMenuList() {
        // Clearing first keeps repeated calls from stacking duplicate copies of the single entry.
        currentMenuItemList.clear();

        // The entry names StartupSettings as its data class and CommonFragment_X as its UI class,
        // both by class name.
        BaseMenuItem baseMenuItem = new BaseMenuItem();
        baseMenuItem.topTitleName = "通用设置";
        baseMenuItem.dataClassName = StartupSettings.class.getName();
        baseMenuItem.uiClassName = CommonFragment_X.class.getName();
        baseMenuItem.menuName = "开机设置";
        currentMenuItemList.add(baseMenuItem);

        // Removing before sending collapses several refresh requests into one pending message 1.
        // The same pattern is used for message 2 and MSG_SET_PARAMETER.
        uiHandler.removeMessages(1);
        uiHandler.sendEmptyMessage(1);
    }

    public static class StartupSettings extends CommonDataProvider_X {
        final static String PROP_LAUNCH_TO = "persist.sys.homed.launch_to";
        final static String PROP_APP_USB_LAUNCH = "app.usb.launch";
        final static String PROP_BOOT_MODE = "dongle.boot.mode";
        SwitchLine lineApp, lineTerminalApp, lineLive;
        /**
         * Each of these holds 0 or 1 and mirrors a switch row. Each row shows "on" only when its
         * value is exactly 1.
         */
        int toApp, toLive, usbLaunch;
        /**
         * This is the dongle boot-mode string in the form "toApp|xx|yy", for example the fallback
         * "0|60|15".
         */
        String bootMode;

        ContentItemX item = new ContentItemX();

        @Override
        public void getCurrentContentList() {
            // The three loads must run before the rows are added, because setInitialState reads
            // toApp, usbLaunch and toLive.
            loadBootMode();
            loadAppUsbLaunch();
            loadLaunchTo();
            Context context = parentData.getActivity();
            Log.d(TAG, "getCurrentContentList dataParam = " + dataParam);
            // If the activity is gone, the method returns before building anything and leaves
            // currentContentList unchanged.
            if (context == null) {
                Log.d(TAG, "getCurrentContentList context is null");
                return;
            }
            CommonSettings parent = (CommonSettings) parentData;
            LayoutBuilder lb = new LayoutBuilder(context, LinearLayout.class)
                    .orientation(LinearLayout.VERTICAL)
                    .padding(40, 30, 40, 30);

            // A configured list chooses the rows and their order by exact name match. Unknown
            // names are skipped. A repeated name adds the row again, and the field then points to
            // the last copy. A null or empty list falls back to all three rows in a fixed order.
            List<MenuLabel> list = BusinessConfig.getCustomMenu("boot_settings_right_content_list");
            Log.d(TAG, "getCurrentContentList list = " + list);
            if (list == null || list.isEmpty()) {
                addLineApp(lb, context, parent);
                addLineTerminalApp(lb, context, parent);
                addLineLive(lb, context, parent);
            } else {
                for (MenuLabel ml : list) {
                    if ("开机启动应用".equals(ml.name)) {
                        addLineApp(lb, context, parent);
                    } else if ("连接端子时启动应用".equals(ml.name)) {
                        addLineTerminalApp(lb, context, parent);
                    } else if ("开机进入直播".equals(ml.name)) {
                        addLineLive(lb, context, parent);
                    }
                }
            }

            // The one ContentItemX is reused, and its view is replaced on every rebuild.
            item.itemView = (View) lb.root().getView();
            currentContentList.clear();
            currentContentList.add(item);
            uiHandler.removeMessages(2);
            uiHandler.sendEmptyMessage(2);
        }

        private void addLineApp(LayoutBuilder lb, Context context, CommonSettings parent) {
            lb.add(lineApp = new SwitchLine(context, parent.theme) {
                @Override
                public void setOn(boolean on) {
                    super.setOn(on);
                    toApp = on ? 1 : 0;
                    Log.d(TAG, "lineApp setOn on =" + on);
                    if (DongleManager.sMe.protocol.isOpened()) {
                        Log.d(TAG, "lineApp hasMessages = " + uiHandler.hasMessages(MSG_SET_PARAMETER));
                        uiHandler.removeMessages(MSG_SET_PARAMETER);
                        uiHandler.sendEmptyMessageDelayed(MSG_SET_PARAMETER, 1000);
                    } else {
                        Log.d(TAG, "lineApp setOn dongle closed");
                        Messager.show("dongle 未连接", 3000);
                    }
                }
            }, true).layout(-1, 80).padding(30, 0, 30, 0);
            // setInitialState only updates the display and skips the overridden setOn, so building
            // the screen never triggers a write.
            lineApp.setInitialState(toApp == 1);
            lineApp.label.setText("开机启动应用");
        }

        private void addLineTerminalApp(LayoutBuilder lb, Context context, CommonSettings parent) {
            lb.add(lineTerminalApp = new SwitchLine(context, parent.theme) {
                @Override
                public void setOn(boolean on) {
                    super.setOn(on);
                    int value = on ? 1 : 0;
                    Log.d(TAG, "lineTerminalApp setOn on =" + on + ", value = " + value);
                    // This row writes its property on every toggle, with no debounce and no dongle
                    // check.
                    SysUtils.setSysSpProp(PROP_APP_USB_LAUNCH, String.valueOf(value));
                    usbLaunch = value;
                }
            }, true).layout(-1, 80).margin(0, 0, 10, 0).padding(30, 0, 30, 0);
            lineTerminalApp.setInitialState(usbLaunch == 1);
            lineTerminalApp.label.setText("连接端子时启动应用");
        }

        private void addLineLive(LayoutBuilder lb, Context context, CommonSettings parent) {
            lb.add(lineLive = new SwitchLine(context, parent.theme) {
                @Override
                public void setOn(boolean on) {
                    super.setOn(on);
                    int value = on ? 1 : 0;
                    Log.d(TAG, "lineLive setOn on =" + on + ", value = " + value);
                    // This row uses the synchronous property setter and then calls syncAppProp2DE.
                    SysUtils.setSysSpPropSync(PROP_LAUNCH_TO, String.valueOf(value));
                    BeanFactory.sMe.syncAppProp2DE();
                    toLive = value;
                }
            }, true).layout(-1, 80).margin(0, 0, 10, 0).padding(30, 0, 30, 0);
            lineLive.setInitialState(toLive == 1);
            lineLive.label.setText("开机进入直播");
        }


        public void loadBootMode() {
            // bootMode is assigned inside the condition, and only its first character is checked.
            // For example, "1|30|10" gives toApp 1. A missing property gives toApp 0 and the
            // fallback "0|60|15", so setParameter still has timing values.
            if (!TextUtils.isEmpty(bootMode = SysUtils.getSysSpProp(PROP_BOOT_MODE))) {
                if (bootMode.startsWith("1")) {
                    toApp = 1;
                } else {
                    toApp = 0;
                }
            } else {
                toApp = 0;
                bootMode = "0|60|15";
            }
            Log.d(TAG, "loadBootMode bootMode " + bootMode + ", toApp = " + toApp);
        }

        public void loadAppUsbLaunch() {
            String propUsbLaunch = SysUtils.getSysSpProp(PROP_APP_USB_LAUNCH);
            // A missing or non-numeric value gives 1, so the row defaults to on. Any other
            // integer, such as 2, is kept as is and shows as off.
            if (!TextUtils.isEmpty(propUsbLaunch)) {
                try {
                    usbLaunch = Integer.parseInt(propUsbLaunch);
                } catch (NumberFormatException e) {
                    Log.w(TAG, "loadAppUsbLaunch " + e.getLocalizedMessage());
                    usbLaunch = 1;
                }
            } else {
                usbLaunch = 1;
            }
            Log.d(TAG, "loadAppUsbLaunch usbLaunch = " + usbLaunch + ", propUsbLaunch = " + propUsbLaunch);
        }

        public void loadLaunchTo() {
            // The value is resolved in layers. The KVStore value, which defaults to
            // BusinessConfig.sHostDefaultToLive, becomes the default for the property lookup. If
            // parsing fails, the KVStore value is kept. For example, a KVStore value of 0 with the
            // property "1" gives 1.
            toLive = KVStore.defaultStore().decodeInt("theme.sHostDefaultToLive", BusinessConfig.sHostDefaultToLive ? 1 : 0);
            Log.d(TAG, "loadLaunchTo toLive = " + toLive + ", sHostDefaultToLive = " + BusinessConfig.sHostDefaultToLive);
            try {
                String propLaunchTo = SysUtils.getAppOrSysProp(PROP_LAUNCH_TO, "" + toLive);
                Log.d(TAG, "loadLaunchTo propLaunchTo = " + propLaunchTo);
                toLive = Integer.parseInt(propLaunchTo);
            } catch (Throwable ignore) {
            }
            Log.d(TAG, "loadLaunchTo toLive = " + toLive);
        }

        public void setParameter() {
            if (DongleManager.sMe.protocol.isOpened()) {
                // The timings start at 60 and 15. They are replaced by fields 1 and 2 of bootMode
                // when it has at least three parts, then by fields 0 and 1 of the cloud config
                // when that has at least two, so the cloud value wins. For example, bootMode
                // "1|30|10" with cloud "45|20" gives xx 45 and yy 20.
                int xx = 60, yy = 15;
                Log.d(TAG, "setParameter toApp = " + toApp);
                Log.d(TAG, "setParameter dongle.boot.mode = " + bootMode);
                if (!TextUtils.isEmpty(bootMode)) {
                    String[] secs = bootMode.split("\\|");
                    if (secs.length > 2) {
                        xx = Integer.parseInt(secs[1]);
                        yy = Integer.parseInt(secs[2]);
                    } else {
                        Log.d(TAG, "setParameter invalid dongle.boot.mode " + Arrays.toString(secs));
                    }
                }
                String val = CloudApi.getCloudConfig("device.dongle_boot_mode");
                if (!TextUtils.isEmpty(val)) {
                    android.util.Log.d(TAG, "cloud config  = " + val);
                    String[] ss = val.split("\\|");
                    if (ss.length > 1) {
                        xx = Integer.parseInt(ss[0]);
                        yy = Integer.parseInt(ss[1]);
                    }
                }

                // When on, the four-argument call passes the timings. When off, the two-argument
                // call sends none.
                if (toApp == 1) {
                    DongleManager.sMe.protocol.setParameter(0, 1, xx, yy);
                } else {
                    DongleManager.sMe.protocol.setParameter(0, 0);
                }
                // The timings actually used are stored back, so the next loadBootMode sees the
                // same values. This happens only when the dongle is open.
                SysUtils.setSysSpProp(PROP_BOOT_MODE, toApp + "|" + xx + "|" + yy);
            } else {
                Log.d(TAG, "setParameter dongle closed");
            }
        }

        @Override
        protected boolean processMessage(Message msg) {
            Log.d(TAG, "processMessage what = " + msg.what);
            switch (msg.what) {
                case MSG_SET_PARAMETER:
                    setParameter();
                    return true;
                default:
                    // Message codes other than MSG_SET_PARAMETER, including the refresh message 2,
                    // go to the superclass.
                    return super.processMessage(msg);
            }
        }

        /**
         * The value 101 keeps the debounced dongle write apart from the refresh messages 1 and 2
         * posted in this file.
         */
        static final int MSG_SET_PARAMETER = 101;

        @Override
        public void onPause() {
            super.onPause();
            // If a write is still pending, it runs now. A toggle made less than a second before
            // leaving the screen still reaches the dongle.
            boolean hasMessages = uiHandler.hasMessages(MSG_SET_PARAMETER);
            Log.d(TAG, "onPause hasMessages = " + hasMessages);
            if (hasMessages) {
                uiHandler.removeMessages(MSG_SET_PARAMETER);
                setParameter();
            }
        }

    }

    /**
     * A focusable row with a label on the left and an on/off value on the right, toggled with the
     * left or right D-pad key. Subclasses override setOn to store the new state.
     */
    public static class SwitchLine extends LinearLayout {
        final static String TAG = SwitchLine.class.getSimpleName();
        public TextView label, value;
        public boolean isOn = false;

        public SwitchLine(Context context, ThemeManager.Theme theme) {
            super(context);
            // The builder uses this view as its root. The row's state-list background follows
            // focus, and the children duplicate the parent state so their text colours follow the
            // row.
            LayoutBuilder lb = new LayoutBuilder(context, null, this, false)
                    .orientation(LinearLayout.HORIZONTAL)
                    .gravity(Gravity.CENTER_VERTICAL)
                    .focusable(true)
                    .bg(theme.getStateListBgDrawable(0, false));

            // A width of 0 with weight 1 lets the label take all the width the wrap-content value
            // text leaves free.
            label = (TextView) lb.addText(TextView.class, false)
                    .size(theme.textDp28)
                    .color(theme.getTextColorList(false))
                    .dupParentState(true)
                    .layout(0, -2).weight(1)
                    .attach().getView();

            value = (TextView) lb.addText(TextView.class, false)
                    .size(theme.textDp28)
                    .color(theme.getTextColorList(false))
                    .dupParentState(true)
                    .layout(-2, -2)
                    .attach().getView();
            value.setCompoundDrawablePadding(SysUtils.dp2px(15));
        }

        @Override
        protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
            super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
            // Arrow icons appear on both sides of the value only while the row has focus. Clearing
            // them resets the value's compound drawables.
            if (gainFocus) {
                value.setCompoundDrawablesWithIntrinsicBounds(R.drawable.user_icon_select_left, 0, R.drawable.user_icon_select_right, 0);
            } else {
                value.setCompoundDrawables(null, null, null, null);
            }
        }

        /**
         * This is the hook for toggles made by the user, and it is the one subclasses override to
         * persist the change. setInitialState makes the same display change without running that
         * override.
         */
        public void setOn(boolean on) {
            isOn = on;
            value.setText(on ? "开启" : "关闭");
        }

        public void setInitialState(boolean on) {
            isOn = on;
            value.setText(on ? "开启" : "关闭");
            Log.d(TAG, "setInitialState isOn = " + isOn);
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            Log.d(TAG,"onKeyDown keyCode = " + keyCode);
            // Left and right both flip the state and consume the key. Every other key goes to the
            // default LinearLayout handling.
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                setOn(!isOn);
                return true;
            }
            return super.onKeyDown(keyCode, event);
        }
    }
}
