package com.melsadex.join.homed.stb.sdk;

/**
 * What the USB-live SDK tells the app that uses it.
 */
public interface OnSdkStateListener {
    /**
     * The SDK is ready (status 0) or failed to start (msg says why).
     */
    void onSdkInitResult(int status, String msg);

    /**
     * A state of the SDK changed (type: what; state: its value).
     */
    void onSDKState(int type, int state, String msg);

    /**
     * The network through the USB device went up (1) or down (0).
     */
    void onUsbNetState(int state, String msg);

    /**
     * A message of the device's own (name, JSON content).
     */
    void onPlaycubeMsg(String name, String json);
}
