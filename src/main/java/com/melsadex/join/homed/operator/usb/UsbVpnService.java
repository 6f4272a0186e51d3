/*
 * Routes device traffic through the USB dongle with Android's VpnService. startVPN does nothing
 * unless the build flag is "true". When user consent is still needed, it opens
 * VpnPermissionFragment in a stub activity; otherwise it starts the service. onStartCommand builds
 * the tunnel interface once and hands its file descriptor to the dongle side, and onDestroy closes
 * both.
 */
package com.melsadex.join.homed.operator.usb;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;

import cn.melsadex.android.fragment.BaseFragment;

import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.KVStore;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.stub.StubActivityZ;
import com.melsadex.join.iot.usb_dongle.DongleProtocol;
import com.melsadex.join.topway.homed.live.Messager;

/**
 * USB dongle vpn 服务，开启后所有流量经 dongle 转发。
 */
public class UsbVpnService extends VpnService {
    static final String TAG = UsbVpnService.class.getSimpleName();
    private ParcelFileDescriptor mInterface;

    public static void startVPN() {
        String flag = BusinessConfig.getBuildConfig("IPANEL_TEST_VPN");
        Log.d(TAG, "IPANEL_TEST_VPN = " + flag);
        if (!"true".equals(flag)) {
            return;
        }

        // prepare returns an intent only while the app still lacks VPN consent; null means the
        // service can start right away.
        Intent intent = VpnService.prepare(StbApp.sApp);
        Log.d(TAG, "startVPN intent = " + intent);
        if (intent != null) {
            // 无权限，启动带界面的 Fragment 申请 vpn 权限
            intent = new Intent(StbApp.sApp, StubActivityZ.class);
            intent.putExtra("fragment", VpnPermissionFragment.class.getName());
            // NEW_TASK is required because the start comes from the application context rather
            // than an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            StbApp.sApp.startActivity(intent);
        } else {
            // 有权限，直接开启
            StbApp.sApp.startService(new Intent(StbApp.sApp, UsbVpnService.class));
        }
    }

    public static void stopVPN() {
        boolean ret = StbApp.sApp.stopService(new Intent(StbApp.sApp, UsbVpnService.class));
        Log.d(TAG, "stopVPN ret = " + ret);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand");
        // The interface is built only on the first start; later starts reuse it and only call
        // openVpn again.
        if (mInterface == null) {
            Builder builder = new Builder();
            String ip = KVStore.defaultStore().getAppKV("vgate.eth.ipaddr", "10.0.0.2");
            String dns = KVStore.defaultStore().getAppKV("vgate.eth.dns", "10.0.0.2");
            if (TextUtils.isEmpty(ip)) {
                Log.i(TAG, "usb network not connected");
                // usb 网络未连接，停止服务
                stopSelf();
                return START_NOT_STICKY;
            }
            int prefix = 32;
            Log.d(TAG, "onStartCommand ip = " + ip + ", prefix = " + prefix + ", dns = " + dns);
            mInterface = builder.setMtu(1400)
                    .addAddress(ip, prefix)
                    .addDnsServer(dns)
                    .addRoute("0.0.0.0", 0)
                    .establish();
        }

        if (!DongleProtocol.openVpn(mInterface.getFd())) {
            Log.e(TAG, "DongleProtocol openVpn failed");
        }

        // Not sticky, so the system will not restart the service on its own after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy");
        // The dongle side is closed before the descriptor it was given. Close errors are ignored
        // and the field is cleared, so the next start builds a fresh interface.
        if (mInterface != null) {
            DongleProtocol.closeVpn();
            try {
                mInterface.close();
            } catch (Exception e) {
                // ignore
            }
            mInterface = null;
        }
    }

    public static class VpnPermissionFragment extends BaseFragment {
        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            // Request code 1 is only logged in onActivityResult; the result code alone decides
            // whether the service starts.
            Intent i = VpnService.prepare(getActivity());
            if (i != null) {
                try {
                    startActivityForResult(i, 1);
                } catch (ActivityNotFoundException e) {
                    Log.w(UsbVpnService.TAG, e);
                    Messager.show("Unable to request VPN permission for " + i.toUri(0), 5000);
                    getActivity().finish();
                }
            } else {
                getActivity().startService(new Intent(getActivity(), UsbVpnService.class));
                getActivity().finish();
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            Log.d(UsbVpnService.TAG, "onActivityResult req = " + requestCode + ", result = " + resultCode
                    + ", data = " + data);
            if (resultCode != Activity.RESULT_OK) {
                Messager.show("VPN connect request failed", 3000);
            } else {
                getActivity().startService(new Intent(getActivity(), UsbVpnService.class));
            }

            // The stub activity is closed whether or not consent was given.
            getActivity().finish();
        }
    }
}
