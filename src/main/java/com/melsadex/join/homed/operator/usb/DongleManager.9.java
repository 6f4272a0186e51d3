package com.melsadex.join.homed.operator.usb;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import cn.melsadex.android.fragment.BaseFragment;
import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.maudio.AudioUtils;
import cn.melsadex.maudio.MAudio;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.CloudApi;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.iot.smit.SmitDeviceUtils;
import com.melsadex.join.iot.usb_dongle.DongleProtocol;
import com.melsadex.join.topway.homed.live.Messager;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.List;

public class DongleManager {
    public static class OttoDongleUsbConnected {
    }

    static final String TAG = DongleManager.class.getSimpleName();
    public static DongleManager sMe = new DongleManager();
    static int lastAudioSource = -1;
    static int lastSuccessAudioSource = -1;
    private long lastRequestTime = -1L;
    public DongleProtocol protocol;
    public SmitDeviceUtils smitDeviceUtils;

    /*处理USB与麦克风授权流程*/
    public static class PermissionHandleFragment extends BaseFragment {
        public static final int OPEN_MIC_DELAY = 200;
        static final int MSG_REQ_TIMEOUT = 1;
        static final int MSG_OPEN_MIC = 2;
        static final int MSG_WAIT_OPEN = 3;
        /*状态：等待回调，等待返回，结束处理*/
        static int state = -1;

        int micState;
        long pausedTime;//暂停的时间点
        boolean isPaused = false;
        /**
         * state and activeFragment are static, so they are shared across instances and with the
         * mic thread. state is -1 for idle, 0 for created, 1 for USB permission requested, 2 for
         * the system dialog having taken focus or paused us, and 3 for finishing.
         */
        static WeakReference<PermissionHandleFragment> activeFragment;
        boolean noMic = false;

        void exit() {
            Activity activity = getActivity();
            if (activity != null && !activity.isFinishing()) {
                activity.finish();
            }
        }

        @Override
        protected void handleUiMsg(Message msg) {
            super.handleUiMsg(msg);
            if (msg.what == MSG_REQ_TIMEOUT) {
                logd("PermissionHandleFragment finish from MSG_REQ_TIMEOUT");
                //检查系统是否支持USB Permission Handler ui
                Intent intent = new Intent();
                // The activity is probed by explicit class name to tell a missing system
                // permission UI apart from a user who simply did not answer. The message shows for
                // 5000 ms.
                intent.setClassName("com.android.systemui", "com.android.systemui.usb.UsbPermissionActivity");
                List<ResolveInfo> resolves = StbApp.sApp.getPackageManager().queryIntentActivities(intent, 0);
                if (resolves == null || resolves.isEmpty()) {
                    Messager.show("USB 授权超时，未检测到系统USB授权UI", 5000);
                }
                exit();
            } else if (msg.what == MSG_WAIT_OPEN) {
                int count = msg.arg1;
                logd("PermissionHandleFragment MSG_WAIT_OPEN count = " + count);
                // The check is polled every 100 ms while the dongle is not yet open but a device
                // is present. The count runs from 0 to 51, so the wait is about 5.1 s before
                // exiting anyway.
                if (!sMe.protocol.isOpened() && (sMe.protocol.mdevice != null || sMe.smitDeviceUtils.mDevice != null) && count <= 50) {
                    Message msg1 = mUiHandler.obtainMessage(MSG_WAIT_OPEN, count + 1, 0);
                    mUiHandler.sendMessageDelayed(msg1, 100);
                } else {
                    logd("PermissionHandleFragment finish from MSG_WAIT_OPEN");
                    exit();
                }
            } else if (msg.what == MSG_OPEN_MIC) {
                if (noMic) {
                    logd("operator.dongle.nomic, skip mic hack");
                    return;
                }
                //麦克风权限已授予时，在后台尝试打开mic
                if (micState == PackageManager.PERMISSION_GRANTED) {
                    logd("MSG_OPEN_MIC start");
                    if (!TextUtils.isEmpty(SysUtils.getSysSpProp("usb.mic.hack_state"))) {
                        logd("MSG_OPEN_MIC usb.mic.hack_state not set, skip mic hack");
                        SysUtils.setSysSpProp("usb.mic.hack_state", "1");
                    } else {
                        new Thread() {
                            @Override
                            public void run() {
                                // If the dongle is already open, only the ep0 authorization is
                                // tried, after 500 ms, and only if the flow is still in state 2.
                                if (sMe.protocol.isOpened() && state == 2) {
                                    try {
                                        Thread.sleep(500);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    if (state == 2) {
                                        Log.d(TAG, "openMic dongle already connected, try ep0 authorize");
                                        sMe.protocol.ep0UsbAuthorization();
                                    }
                                    return;
                                }
                                int source = Integer.parseInt(SysUtils.getSysSpProp("usb.mic.source", "1"));
                                // There are up to 5 attempts. The loop stops as soon as state
                                // leaves 2, and the delay between tries is configurable,
                                // defaulting to 200 ms.
                                for (int i = 0; i < 5; i++) {
                                    if (state != 2) {
                                        logd("openMic exit earlier i = " + i);
                                        return;
                                    }
                                    logd("try openMic i = " + i);
                                    int ret = openMic(i, source);
                                    logd("openMic i=" + i + ", ret=" + ret);
                                    if (ret == -1) {
                                        return;
                                    }
                                    try {
                                        Thread.sleep(BusinessConfig.getExtNumOption("dongle.mic.open_delay", OPEN_MIC_DELAY).intValue());
                                    } catch (Exception e) {
                                    }
                                }
                            }
                        }.start();
                    }
                }
            }
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            logd("PermissionHandleFragment onActivityCreated " + this);
            String value = SysUtils.getSysSpProp("dongle.nomic", BusinessConfig.getBuildConfig("DONGLE_DEFAULT_NO_MIC"));
            boolean defaultNoMic = false;
            if (!TextUtils.isEmpty(value)) {
                logd("DONGLE_DEFAULT_NO_MIC = " + value);
                defaultNoMic = Boolean.parseBoolean(value);
            }
            // noMic is true when the build or system default says so. Otherwise it comes from the
            // local setting, with the cloud config as that setting's fallback.
            noMic = defaultNoMic || HomedDataManager.getsHomedSettingsSP().getBoolean("operator.dongle.nomic", CloudApi.getCloudConfig("device.dongle_nomic", defaultNoMic));
            logd("noMic = " + noMic);

            state = 0;
            activeFragment = new WeakReference<>(this);
            logd("PermissionHandleFragment setAppStatus to 0");
            sMe.protocol.setAppStatus(0);
        }


        @Override
        public void onDestroy() {
            super.onDestroy();
            PermissionHandleFragment active = activeFragment != null ? activeFragment.get() : null;
            logd("PermissionHandleFragment onDestroy state = " + state + ", this=" + this + ", active = " + active);
            // Shared state is reset only by the fragment that is still the active one, and not
            // while a USB request is pending (state 1). This keeps a stale instance's destroy from
            // clearing a newer instance's flow.
            if (state != 1 && active == this) {
                logd("PermissionHandleFragment onDestroy clear state");
                sMe.lastRequestTime = SystemClock.elapsedRealtime();
                state = -1;
                sMe.syncAppStatus();
            }
        }

        @Override
        public void onResume() {
            isPaused = false;
            super.onResume();
            long delta = SystemClock.elapsedRealtime() - pausedTime;
            logd("PermissionHandleFragment onResume state = " + state + ", delta = " + delta);
            micState = checkMicPermission();
            logd("audio record permission = " + micState);
            // 1 means the runtime mic dialog is showing. The USB step waits until the next resume.
            if (micState == 1) {
                logd("wait for microphone permission");
                return;
            }
            // Here the USB permission is requested. If no system dialog pauses or unfocuses us
            // within 1000 ms, MSG_REQ_TIMEOUT ends the activity.
            if (state == 0) {
                state = 1;
                sMe.requestUsbPermission(0);
                mUiHandler.sendEmptyMessageDelayed(MSG_REQ_TIMEOUT, 1000);
            } else if (state == -1 || state == 2 && delta > 200 && !mUiHandler.hasMessages(MSG_OPEN_MIC)) {
                logd("onResume permission done exit");
                state = 3;
                if (!mUiHandler.hasMessages(MSG_WAIT_OPEN)) {
                    mUiHandler.obtainMessage(MSG_WAIT_OPEN, 0, 0).sendToTarget();
                }
            }
        }

        @Override
        public void onPause() {
            super.onPause();
            logd("PermissionHandleFragment onPause state = " + state);
            if (state == 1) {
                mUiHandler.removeMessages(MSG_REQ_TIMEOUT);
                mUiHandler.removeMessages(MSG_OPEN_MIC);
                mUiHandler.sendEmptyMessageDelayed(MSG_OPEN_MIC, OPEN_MIC_DELAY);
                pausedTime = SystemClock.elapsedRealtime();
                state = 2;
            }
            isPaused = true;
        }

        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            logd("PermissionHandleFragment onWindowFocusChanged hasFocus=" + hasFocus + " state=" + state + ", isPaused = " + isPaused);
            super.onWindowFocusChanged(hasFocus);
            // Either focus loss or onPause moves state 1 to 2, whichever comes first. The later
            // one sees state 2 and does nothing, and the pending timeout is cancelled so the
            // dialog is not cut short.
            if (!hasFocus && state == 1) {
                mUiHandler.removeMessages(MSG_REQ_TIMEOUT);
                mUiHandler.removeMessages(MSG_OPEN_MIC);
                mUiHandler.sendEmptyMessageDelayed(MSG_OPEN_MIC, OPEN_MIC_DELAY);
                state = 2;
            } else if (hasFocus && (state == 2 || state == -1)) {
                // Focus coming back after onPause is left to onResume, which applies the 200 ms
                // pause check before exiting.
                if (isPaused) {
                    Log.d(TAG, "ignore window focus after onPause");
                    return;
                }
                logd("PermissionHandleFragment onWindowFocus exit");
                state = 3;
                if (!mUiHandler.hasMessages(MSG_WAIT_OPEN)) {
                    mUiHandler.obtainMessage(MSG_WAIT_OPEN, 0, 0).sendToTarget();
                }
            }
        }

        /*返回值：0 已授权，1 正在请求，-1 未授权*/
        public int checkMicPermission() {
            // The return values line up with PackageManager constants: 0 equals
            // PERMISSION_GRANTED, which the check for MSG_OPEN_MIC relies on. noMic is treated as
            // granted.
            if (noMic || StbApp.sApp.checkPermission(Manifest.permission.RECORD_AUDIO, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED) {
                return 0;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // A runtime request is made at most once. After a pending (1) or failed (-1)
                // result, the answer stays -1.
                if (micState == 1 || micState == -1) {
                    logd("checkMicPermission repeated request");
                    return -1;
                }
                if (request_23_Permission(Manifest.permission.RECORD_AUDIO)) {
                    return 1;
                }
            } else {
                logd("RECORD_AUDIO not granted");
            }
            return -1;
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            logd("onActivityResult requestCode=" + requestCode + ", resultCode=" + resultCode + ", data=" + data);
            super.onActivityResult(requestCode, resultCode, data);
        }

        private boolean request_23_Permission(String... permissons) {
            try {
                // requestPermissions is invoked through reflection with request code 1. It returns
                // false if the call cannot be made.
                Method method = Activity.class.getDeclaredMethod("requestPermissions", String[].class, int.class);
                method.setAccessible(true);
                method.invoke(getActivity(), permissons, 1);
                return true;
            } catch (Exception ex) {
                Log.w(TAG, ex);
            }
            return false;
        }

        /*短暂打开mic并读取一段数据，耗时过长时返回-1*/
        private int openMic(int i, int usbMicSource) {
            AudioRecord record = null;
            int sampleRateInHz = 16000;
            int channelConfig = AudioFormat.CHANNEL_IN_MONO;
            int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
            int bufferSize = AudioRecord.getMinBufferSize(sampleRateInHz,
                    channelConfig, audioFormat);
            long beginTime = SystemClock.elapsedRealtime();
            int audioSource = usbMicSource;
            lastAudioSource = audioSource;
            logd("openMic sampleRate=" + sampleRateInHz + ", channel=" + channelConfig + ", encoding=" + audioFormat + ", bufferSize=" + bufferSize
                    + ", index = " + i + ", source=" + audioSource + ", lastSuccessSource=" + lastSuccessAudioSource);
            try {
                record = new AudioRecord(audioSource, sampleRateInHz,
                        channelConfig, audioFormat, bufferSize);

                // The USB headset type is added to the preferred-device list only from O upward.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        AudioUtils.setPreferredMic(StbApp.sApp, record,
                                AudioDeviceInfo.TYPE_USB_HEADSET, AudioDeviceInfo.TYPE_USB_DEVICE, AudioDeviceInfo.TYPE_USB_ACCESSORY);
                    } else {
                        AudioUtils.setPreferredMic(StbApp.sApp, record,
                                AudioDeviceInfo.TYPE_USB_DEVICE, AudioDeviceInfo.TYPE_USB_ACCESSORY);
                    }
                }
                if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                    Log.w(TAG, "AudioRecord init failed");
                    // Returning 0 on an init or start failure lets the caller try again.
                    return 0;
                }
                int chNum = MAudio.toChNum(channelConfig);
                // At 16000 Hz mono, bytePerMs is 16000 * 2 * 1 / 1000 = 32, so the array below
                // holds 320 shorts, which at one short per sample is 20 ms of audio.
                int bytePerMs = sampleRateInHz * 2/*short*/ * chNum / 1000;
                logd("start recording " + i + ", bytePerMs = " + bytePerMs);
                record.startRecording();
                if (record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    short[] bytes = new short[bytePerMs * 10];
                    logd("read buffer " + i);
                    int readLen = record.read(bytes, 0, bytes.length);
                    logd("read buffer len = " + readLen);
                } else {
                    Log.w(TAG, "AudioRecord start record failed recordState = " + record.getRecordingState());
                    return 0;
                }
            } catch (Exception e) {
                Log.w(TAG, e);
            } finally {
                if (record != null) {
                    record.release();
                }
            }
            long usedTime = SystemClock.elapsedRealtime() - beginTime;
            logd("openMic end usedTime = " + usedTime + "ms, index=" + i);
            // A single open-and-read that takes over 3000 ms returns -1, and the caller then stops
            // all further attempts. Shorter runs return 0 even after an exception, so the loop
            // moves on to its next try.
            if (usedTime > 3 * 1000) {
                return -1;
            }
            return 0;
        }
    }

}
