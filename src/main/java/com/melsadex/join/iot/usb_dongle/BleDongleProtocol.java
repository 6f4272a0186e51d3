package com.melsadex.join.iot.usb_dongle;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import cn.melsadex.android.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The link between BleDongle (the system Bluetooth stack) and the BLE daemon on a local socket.
 * A path starting with '/' is a file-system socket, any other name an abstract one. Frames in
 * both directions are: type u8, length u16 (big-endian), payload.
 * <ul>
 * <li>1, data (both ways): ATT handle u16, ATT type u8, data</li>
 * <li>2, remote status (to the daemon): status u8, mac (6 bytes), version (3 chars), name</li>
 * <li>3, peripheral configuration (from the daemon): 12-byte records of device type u16, flags u8
 * (bit 0: connection required), mac (6 bytes, least significant first), 3 reserved</li>
 * </ul>
 */
public class BleDongleProtocol {
    static final String TAG = "BleDongleProtocol";
    static final int FRAME_DATA = 1;
    static final int FRAME_STATUS = 2;
    static final int FRAME_CONFIG = 3;

    public interface BleProtocolInterface {
        boolean onData(int attHandle, byte[] data, int len, int attType);

        void onBlePeriphConfigureChange(ArrayList<BleDongle.BlePeriphDeviceInfo> bleperiphList);
    }

    /**
     * The remote's state as the daemon is told it: 0 closed, 1 paired, 2 active.
     */
    public static class BleStausInfo {
        public int status;
        public byte[] mac = new byte[6];
        public String name = "";
        public String version = "";

        public void setName(String name, String version) {
            this.name = name != null ? name : "";
            this.version = version != null ? version : "";
        }

        /**
         * Sets the status and the mac, given as "AA:BB:CC:DD:EE:FF".
         */
        public void getMac2Bytes(int status, String mac) {
            this.status = status;
            byte[] b = DongleProtocol.getMac2Bytes(mac, false);
            if (b != null) {
                this.mac = b;
            }
        }

        public void setStatus(int status) {
            this.status = status;
        }
    }

    private final BleProtocolInterface callback;
    private LocalSocket socket;
    private OutputStream out;
    private Thread reader;
    private volatile ArrayList<BleDongle.BlePeriphDeviceInfo> periphConfig = new ArrayList<>();

    public BleDongleProtocol(BleProtocolInterface callback) {
        this.callback = callback;
    }

    public synchronized boolean initBleDongle(String unixUrl) {
        if (socket != null) {
            return true;
        }
        if (unixUrl == null) {
            return false;
        }
        LocalSocket s = new LocalSocket();
        try {
            s.connect(new LocalSocketAddress(unixUrl, unixUrl.startsWith("/")
                    ? LocalSocketAddress.Namespace.FILESYSTEM : LocalSocketAddress.Namespace.ABSTRACT));
            out = s.getOutputStream();
            final DataInputStream in = new DataInputStream(s.getInputStream());
            socket = s;
            reader = new Thread(() -> readLoop(in), TAG);
            reader.start();
            return true;
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "failed to connect " + unixUrl, e);
            try {
                s.close();
            } catch (IOException ignored) {
            }
            return false;
        }
    }

    public synchronized void deinitBleDongle() {
        if (socket == null) {
            return;
        }
        try {
            socket.shutdownInput();
            socket.close();
        } catch (IOException e) {
            Log.w(TAG, "close", e);
        }
        socket = null;
        out = null;
        reader = null;
    }

    /**
     * The peripheral list the daemon sent last (empty before the first).
     */
    public List<BleDongle.BlePeriphDeviceInfo> getBlePeriphConfig() {
        return periphConfig;
    }

    public void onBleStatus(BleStausInfo info) {
        byte[] name = info.name.getBytes(StandardCharsets.UTF_8);
        ByteBuffer bb = ByteBuffer.allocate(10 + name.length);
        bb.put((byte) info.status).put(info.mac, 0, 6);
        byte[] ver = (info.version + "   ").getBytes(StandardCharsets.US_ASCII);
        bb.put(ver, 0, 3).put(name);
        send(FRAME_STATUS, bb.array());
    }

    /**
     * Returns the number of data bytes sent, or -1 when the daemon is not connected.
     */
    public int writeToDongle(int attHandle, byte[] data, int len, int attType) {
        ByteBuffer bb = ByteBuffer.allocate(3 + len);
        bb.putShort((short) attHandle).put((byte) attType).put(data, 0, len);
        return send(FRAME_DATA, bb.array()) ? len : -1;
    }

    private synchronized boolean send(int type, byte[] payload) {
        if (out == null) {
            return false;
        }
        try {
            ByteBuffer frame = ByteBuffer.allocate(3 + payload.length);
            frame.put((byte) type).putShort((short) payload.length).put(payload);
            out.write(frame.array());
            out.flush();
            return true;
        } catch (IOException e) {
            Log.w(TAG, "send failed", e);
            return false;
        }
    }

    private void readLoop(DataInputStream in) {
        try {
            while (true) {
                int type = in.readUnsignedByte();
                byte[] payload = new byte[in.readUnsignedShort()];
                in.readFully(payload);
                if (type == FRAME_DATA && payload.length >= 3) {
                    int handle = ((payload[0] & 0xFF) << 8) | (payload[1] & 0xFF);
                    byte[] data = new byte[payload.length - 3];
                    System.arraycopy(payload, 3, data, 0, data.length);
                    callback.onData(handle, data, data.length, payload[2] & 0xFF);
                } else if (type == FRAME_CONFIG) {
                    ArrayList<BleDongle.BlePeriphDeviceInfo> list = new ArrayList<>();
                    for (int i = 0; i + 12 <= payload.length; i += 12) {
                        int devType = ((payload[i] & 0xFF) << 8) | (payload[i + 1] & 0xFF);
                        list.add(new BleDongle.BlePeriphDeviceInfo(devType, (payload[i + 2] & 0x01) == 1,
                                DongleProtocol.byte2mac(payload, i + 3, true).replace('-', ':')));
                    }
                    periphConfig = list;
                    callback.onBlePeriphConfigureChange(list);
                } else {
                    Log.d(TAG, "ignored frame " + type + ", length " + payload.length);
                }
            }
        } catch (IOException e) {
            Log.i(TAG, "daemon link closed: " + e.getMessage());
            synchronized (this) {
                if (reader == Thread.currentThread()) {
                    deinitBleDongle();
                }
            }
        }
    }
}
