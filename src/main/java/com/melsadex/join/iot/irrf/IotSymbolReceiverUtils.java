/*
 * Loads the remote_controller native library once, when the class loads. startReceiver and
 * stopReceiver pass the USB file descriptor and endpoint numbers to native code, but only if that
 * load succeeded. Any string given to onSymbolRecv is wrapped in an OttoSymbolReceiveEvent and
 * posted on the UI thread through OttoUtils.
 */
package com.melsadex.join.iot.irrf;

import android.content.Context;
import android.util.Log;

import cn.melsadex.android.otto.OttoUtils;

public class IotSymbolReceiverUtils {
    private static final String TAG = IotSymbolReceiverUtils.class.getSimpleName();
    /**
     * Stays false unless loadLibrary succeeded; while false, startReceiver and stopReceiver return
     * false without reaching native code.
     */
    private static boolean initFlag;

    public long receiverHandle = 0;

    /**
     * 接收信息事件
     */
    public static class OttoSymbolReceiveEvent {
        public String receiveMsg;
    }

    static {
        initFlag = false;
        try {
            Log.d(TAG, "loadLibrary remote_controller");
            System.loadLibrary("remote_controller");
            initFlag = true;
        } catch (Throwable ex) {
            ex.printStackTrace();
            Log.d(TAG, "ex : " + ex);
        }
    }

    private native boolean nativeStartSymbolReceiver(int fd, int endpIn, int endpOut);

    private native boolean nativeStopSymbolReceiver();

    public IotSymbolReceiverUtils(Context context) {
    }

    public void notifySymbolReceiveEvent(String str) {
        OttoSymbolReceiveEvent ev = new OttoSymbolReceiveEvent();
        ev.receiveMsg = str;
        OttoUtils.postOnUiThread(ev);
        Log.d(TAG, "[notifySymbolReceiveEvent] end");
    }

    public void onSymbolRecv(String str) {
        // Logs only the length, and it handles null; a null string is still passed on inside the
        // event.
        Log.d(TAG, "[onSymbolRecv] " + (str == null ? "str is null" : ("length = " + str.length())));
        notifySymbolReceiveEvent(str);
    }

    public boolean startReceiver(int fd, int endpIn, int endpOut) {
        Log.d(TAG, "[startReceiver] initFlag = " + initFlag + ",fd = " + fd + ",endpIn = " + endpIn + ",endpOut = " + endpOut);
        if (!initFlag)
            return false;

        boolean start = nativeStartSymbolReceiver(fd, endpIn, endpOut);
        Log.d(TAG, "[startReceiver] start = " + start);

        return start;
    }

    public boolean stopReceiver() {
        Log.d(TAG, "[stopReceiver] initFlag = " + initFlag);
        if (!initFlag)
            return false;

        boolean stop = nativeStopSymbolReceiver();
        Log.d(TAG, "[stopReceiver] stop = " + stop);

        return stop;
    }
}
