package com.melsadex.join.iot.usb_dongle;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import cn.melsadex.android.CallbackT;
import cn.melsadex.android.Log;
import cn.melsadex.android.otto.OttoUtils;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class DongleProtocol implements BleDevice.BleDeviceCallback {
    static final String TAG = DongleProtocol.class.getSimpleName();

    class ConnectOp {
        public ConnectOp(boolean connect, String mac) {
            this.connect = connect;
            this.mac = mac;
        }
        String mac;
        boolean connect;
        long opTime;

        /**
         * Two ops are equal when their mac matches, whatever their direction. hashCode requires a
         * non-null mac.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj instanceof ConnectOp) {
                return TextUtils.equals(((ConnectOp) obj).mac, mac);
            }
            return super.equals(obj);
        }

        @Override
        public int hashCode() {
            return mac.hashCode();
        }
    }
    int bleTotalConnectCount, bleSuccessConnectCount;
    long bleTotalConnectTime, bleMinConnectTime, bleMaxConnectTime;

    //rc run param
    public static int DEVICETYPE_RC;
    public static int RC_OP_GET_REMAIN_BATT_VALUE;
    public static int RC_OP_GET_SENSOR_INFO;
    public static int RC_OP_SET_OUTDOOR_TEMPERATURE;
    public static int RC_OP_GET_RUNPARAMS;
    public static int RC_OP_SET_RUNPARAMS;
    public static int RC_OP_PASSTHROUG; // 声控器相关透传动作

    public String lastRcMac; // 最近使用过的声控器mac
    /**
     * Stays -1 until the first successful battery read.
     */
    public int rcBatteryLevel= -1;

    private int appStatus = -1;
    private Handler workHandler;

    public interface AsyncCallback<T> {
        void onResult(T result);
    }

    // 声控器电量信息
    public static class RcBattInfo {
        public int battVal;
        public int voltage;
        public int chargeStatus;
        public RcBattInfo(int battval, int voltage, int chargeStatus) {
            this.battVal = battval;
            this.voltage = voltage;
            this.chargeStatus = chargeStatus;
        }
        @Override
        public String toString() {
            return "RcBattInfo{" +
                    "battVal=" + battVal +
                    ", voltage=" + voltage +
                    ", chargeStatus=" + chargeStatus +
                    '}';
        }
    }

    public static class OttoBtDeviceStateChange {
        public int type;
        public OttoBtDeviceStateChange type(int type) {
            this.type = type;
            return this;
        }
        public BTDeviceState device;
        public OttoBtDeviceStateChange device(BTDeviceState device) {
            this.device = device;
            return this;
        }
        public Object data;
        public OttoBtDeviceStateChange data(Object data) {
            this.data = data;
            return this;
        }
    }

    /**
     * <p>更新声控器电量，并发送电量通知，此为一个<b>异步方法</b>，电量将在稍后通知</p>
     * 尝试3次
     * @return 如果正在忙, 则返回 false
     */
    public boolean updateRcBattVal() {
        if (isBusy()) return false;
        logd("updateRcBattVal");

        // Runs on workHandler after 200 ms. Every read below blocks that thread, including up to
        // three 500 ms sleeps.
        workHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                BTDeviceState ds = getDeviceState(lastRcMac);
                if (ds == null) return;

                // 电量
                for (int i = 0; i < 3; i++) {
                    RcBattInfo rcBattInfo = getRcBattInfo();
                    if (rcBattInfo == null) {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        continue;
                    }
                    // 根据电压计算电量
                    if (rcBattInfo.voltage > 0) {
                        // A positive voltage overrides the level the rc reported. The +0.5f rounds
                        // half up, e.g. 72.6 becomes 73.
                        rcBattInfo.battVal = (int) (Utils.volt2level(rcBattInfo.voltage, ds.rcType) + 0.5f);
                    }
                    rcBatteryLevel = rcBattInfo.battVal;
                    Log.d(TAG, "updateRcBattVal rcBatteryLevel = " + rcBatteryLevel + " voltage = " + rcBattInfo.voltage + " charge = " + rcBattInfo.chargeStatus);
                    ds.battery = rcBatteryLevel;
                    ds.batteryVoltage = rcBattInfo.voltage;
                    ds.chargeStatus = rcBattInfo.chargeStatus;
                    OttoUtils.postOnUiThread(new OttoBtDeviceStateChange().type(1)); // 电量变化
                    break;
                }

                // The temperature and deep-sleep steps only apply to rcType 1.
                if (ds.rcType != 1) return;

                // 温度
                for (int i = 0; i < 3; i++) {
                    Integer temp = getRcSensorInfo();
                    if (temp != null) {
                        Log.d(TAG, "getRcSensorInfo temp = " + temp);
                        // A reading of 45 or more does not end the loop, so it is retried up to
                        // three times without sleeping.
                        if (temp < 45) { // 45及以上的读数视为无效
                            ds.temperature = temp;
                            OttoUtils.postOnUiThread(new OttoBtDeviceStateChange().type(2)); // 温度变化
                            break;
                        }
                    }
                }

                // istick深度睡眠时间
               int val = getIstickRunParam(0x07);
               Log.d(TAG, "IOT deepSleep time = " + val + ", appStatus = " + appStatus);
               // Non-positive reads are left alone, and the value is written only when it differs
               // from 3.
               if (val > 0 && val != 3) {
                   Log.d(TAG, "set IOT deepSleep time to 3");
                   setIstickRunParam(0x07, 3);
               }
            }
        }, 200);
        return true;
    }

    /**
     * 获取声控器电量信息
     * @return 电量信息, 失败返回 null
     */
    public RcBattInfo getRcBattInfo() {
        byte[] parambytes = {(byte) 0xD6,0};
        byte[] data = dongleOperateEx(DEVICETYPE_RC, RC_OP_GET_REMAIN_BATT_VALUE, parambytes, 2);
        if (data != null && data.length == 4) {
            int battVal = (data[0] & 0xff);
            // Big-endian unsigned 16 bits, e.g. 0x0F 0xA0 gives 4000. chargeStatus stays a signed
            // byte, so 0xFF arrives as -1.
            int voltage = ((data[1] & 0xff) << 8 | (data[2] & 0xff)) & 0xffff;
            byte chargeStatus = data[3];
            return new RcBattInfo(battVal, voltage, chargeStatus);
        } else {
            logd("getRcBattInfo failed data =" + byte2hex(data));
        }
        return null;
    }

    /**
     * 设置rc运行参数
     * @param type 参数类型
     * @param value 参数值
     * @return 成功则返回 true
     */
    public boolean setIstickRunParam(int type, int value) {
        byte[] parambytes = {(byte)type,(byte)value};
        return dongleOperate(DEVICETYPE_RC, RC_OP_SET_RUNPARAMS, parambytes, 2) == 0;
    }

    /**
     * 获取rc运行参数
     * @param type 参数类型
     * @return 参数值
     */
    public int getIstickRunParam(int type){
        byte[] parambytes = {(byte)type};
        int ret  = dongleOperate(DEVICETYPE_RC, RC_OP_GET_RUNPARAMS, parambytes, 1);
        logd("Get ret "+ ret);
        return ret;
    }

    // <editor-fold desc="声控器温度">
    /**
     * 获取声控器传感器信息
     * @return 温度信息
     */
    private Integer getRcSensorInfo() {
        byte[] data = dongleOperateEx(DEVICETYPE_RC, RC_OP_GET_SENSOR_INFO, null, 0);
        if (data != null && data.length == 3) {
            if (data[0] == 1) { // status = 1 时数据有效
                // Big-endian unsigned with no sign bit, so the range is 0 to 65535, e.g. 0x00 0x19
                // gives 25.
                return ((data[1] & 0xff) << 8) | (data[2] & 0xff);
            } else {
                Log.w(TAG, "getRcSensorInfo failed: " + byte2hex(data));
            }
        }
        return null;
    }

    /**
     * 设置声控器室外温度
     * @param Temp 范围-45.0 - 65.0
     * @param Hum 范围0-100%
     * @return 0 成功， -1失败
     */
    public int setTemperature(float Temp, float Hum)
    {
        int op;
        logd("set_Temperature " + Temp + " " + Hum);
        if ((Temp > 65.0f) || (Temp < -45.0f) || (Hum > 100.0f) || (Hum < 0.0f)) {
            logd("bad temp :" + Temp + " humidity : " + Hum);
            return -1;
        }
        // Values are sent in tenths and truncated toward zero, e.g. 23.47 gives 234, and humidity
        // 55.5 gives 555, which is bytes 0x02 0x2B.
        Temp *= 10.0f;
        Hum *= 10;
        int itemp = (int) Temp;
        int ihum = (int) Hum;
        logd("dongleOperate " + itemp + " " + ihum);
        byte[] params = new byte[4];
        params[0] = (byte) ((ihum >> 8) & 0xff);
        params[1] = (byte) (ihum & 0xff);
        op = 0;
        // Temperature is sign-magnitude with bit 7 of the high byte as the sign. -12.5 gives 125,
        // sent as 0x80 0x7D. The largest magnitude, 650, fits in the remaining 15 bits.
        if (itemp < 0) {
            itemp = -itemp;
            op = 0x80;
        }
        params[2] = (byte) (op | ((itemp >> 8) & 0xff));
        params[3] = (byte) (itemp & 0xff);
        // 0 only means the command was queued.
        if (asyncDongleOperate(DEVICETYPE_RC, RC_OP_SET_OUTDOOR_TEMPERATURE, params, 4))
            return 0;
        else
            return -1;
    }
    // </editor-fold>

    // <editor-fold desc="HID">
    /**
     * 声控器键盘模拟
     * @param start true: start, false: stop
     * @param keycode 键盘事件  只对start命令有效
     * @param interval 期望发送间隔 只对start命令有效
     * @return true 表示执行命令成功
     */
    public boolean hidKeyEmulate(boolean start, int keycode, int interval) {
            byte[] params = new byte[5];

            try
            {
                params[0]=0x1e;
                params[1]=0x2;

                if (start) {
                    // For stop, params[2] stays 0, but keycode and interval are still sent.
                    // Interval is cut to one byte, e.g. 300 becomes 44.
                    params[2]=0x1;
                }
                params[3]=(byte)keycode;
                params[4]=(byte)interval;
                return dongleOperatePassNoResp(params);
            }catch (Exception e) {
                e.printStackTrace();
            }

            return false;

    }
    private boolean startHidKeyEmulate(int keyevent, int interval, int emuTimes) {
        byte[] parambytes = new byte[4];
        int ret = -1;
        try {
            parambytes[0] = 1;
            parambytes[1] = (byte)keyevent;

            // The interval is in milliseconds and is sent in 10 ms units clamped to 1..255. For
            // example, 5 gives 1, 3000 gives 255, and 125 gives 12.
            if((interval / 10) <= 0)
            {
                interval = 10;
            }
            else if((interval / 10) > 255)
            {
                interval = 2550;
            }
            parambytes[2] = (byte) (interval/10);
            parambytes[3] = (byte) emuTimes;
            ret = dongleOperate(DEVICETYPE_DONGLE,DONGLE_OP_KEY_EMULATE,parambytes,4);
            if(ret == 0) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * RC停止HID键盘模拟
     * @return 0表示停止成功, 否则失败
     */
    private int stopHidKeyEmulate(){
        int ret = -1;
        try
        {
            // The same op with no parameters stops the emulation.
            ret = dongleOperate(DEVICETYPE_DONGLE,DONGLE_OP_KEY_EMULATE,null, 0);
        }catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }
    // </editor-fold>

    // <editor-fold desc="以太网mac">
    /**
     * 设置以太网mac
     * @param bytes mac的byte数组
     * @return true表示成功
     */
    public boolean setVGateeEtherMac(byte[] bytes) {
        try {
            Log.i(TAG,"setVGateeEtherMac " + byte2hex(bytes));
            return asyncDongleOperate(DEVICETYPE_DONGLE, DONGLE_OP_SET_ETHERMAC, bytes, bytes.length);
        }catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 设置以太网mac
     * @param etherMac mac16进制字符串, 例如: 001122334455, 可带 "-" 或 ":" 分隔符
     * @return true表示成功
     */
    public boolean setVGateeEtherMac(String etherMac) {
        try {
            Log.i(TAG,"setVGateeEtherMac " + etherMac);
            // Dashes and colons are stripped before hex2bytes. Any exception, including a null
            // string, is logged and gives false. The byte count is passed through unchecked.
            byte[] bytes = hex2bytes(etherMac.replaceAll("-", "").replaceAll(":", ""));
            return asyncDongleOperate(DEVICETYPE_DONGLE, DONGLE_OP_SET_ETHERMAC, bytes, bytes.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
    return false;
    }
    // </editor-fold>

    // <editor-fold desc="连接/断开">
    Queue<ConnectOp> connectOpQueue = new ConcurrentLinkedQueue<>();
    int connectOpTimeout = 2000;

    /**
     * 在handler同步的任务去找op
     * @param mac 要查找的mac
     * @return op
     */
    ConnectOp connectOpFind(String mac) {
        for (ConnectOp op : connectOpQueue) {
            if (TextUtils.equals(op.mac, mac)) {
                return op;
            }
        }
        return null;
    }

    /**
     * 在handler同步的任务中去操作queue
     * @param op 要移除的op，如果发现找不到,则不移除
     * @param timeout 是否超时
     */
    void connectOpRemove(ConnectOp op, boolean timeout) {
        // Only the head of the queue is in flight. Removing any other op just drops a waiting
        // request, with no statistics and no dispatch of the next op.
        if (op == null) return;

        if (connectOpQueue.peek() == op) { // 如果在第一个
            connectOpQueue.remove();
        } else {
            connectOpQueue.remove(op);
            return;
        }

        // opTime is set just before the op is sent, so delta covers send to result or timeout.
        long delta = SystemClock.elapsedRealtime() - op.opTime;
        Log.i(TAG, "blePeriphCtrlImpl " + (timeout ? "onResultTimeout " : "onResultSuccess ") + op.mac
                + ", connect = " + op.connect + ", usedTime = " + delta + ", queue size = " + connectOpQueue.size());
        bleTotalConnectCount++;
        if (!timeout) {
            if (op.connect) {
                // 连接成功才统计连接时间
                bleMinConnectTime = bleMinConnectTime == 0 ? delta : Math.min(delta, bleMinConnectTime);
                bleMaxConnectTime = Math.max(delta, bleMaxConnectTime);
                bleTotalConnectTime += delta;
            }
            bleSuccessConnectCount++;
        }
        Log.d(TAG, "blePeriphCtrlImpl successRate = " + bleSuccessConnectCount + "/" + bleTotalConnectCount
                + ", min = " + bleMinConnectTime + ", max = " + bleMaxConnectTime + ", avg = " + (bleTotalConnectTime / bleTotalConnectCount));

        ConnectOp next = connectOpQueue.peek();
        if (next != null) { // 继续执行下一个
            // Restarts the clock for the next op, since its queue waiting time must not count.
            next.opTime = SystemClock.elapsedRealtime();
            boolean ret = blePeriphCtrlImpl(next.connect, next.mac);
            if (ret) {
                // 10: 连接超时消息
                Message msg = workHandler.obtainMessage(10, next);
                workHandler.sendMessageDelayed(msg, connectOpTimeout);
            }
        }
    }

    /**
     * 连接/断开指定mac的dongle外连蓝牙, 内部使用了输出队列处理输出对象, 同一个对象同一时间只能被调用一次
     * @param connect true 表示连接; false 表示断开
     * @param blemac mac地址
     * @return true 表示消息成功放入了发送队列
     */
    public boolean blePeriphCtrl(boolean connect, String blemac) {
        final BTDeviceState ds = getDeviceState(blemac);
        // Devices with a bleProvider bypass the queue and the timeout message entirely.
        if (ds != null && ds.bleProvider != null) {  // 通过网络发现的设备功能
            int ret = ds.bleProvider.connectCtrl(connect, blemac);
            Log.d(TAG, "blePeriphCtrl " + blemac + ", connect = " + connect + ", ret = " + ret);
            return ret == 0;
        } else {
            ConnectOp op = connectOpFind(blemac);
            if (op != null) {
                // A waiting request for the same mac in the opposite direction is cancelled rather
                // than replaced, and nothing new is queued. A same-direction duplicate is ignored.
                // The in-flight head is never touched.
                if (op.connect != connect) { // 连接状态不一样
                    if (connectOpQueue.peek() != op) { // 非执行中的命令
                        connectOpQueue.remove(op);
                    }
                }
            } else {
                op = new ConnectOp(connect, blemac);
                // Something is already in flight. This op waits, and connectOpRemove sends it when
                // it reaches the head.
                if (!connectOpQueue.isEmpty()) {
                    connectOpQueue.add(op);
                    return true;
                }

                op.opTime = SystemClock.elapsedRealtime();
                boolean ret = blePeriphCtrlImpl(connect, blemac);
                // The op joins the queue only after a successful send, so the queue head is always
                // the op in flight. A failed send leaves the queue empty and returns false.
                if (ret) { // 执行成功了，才加入队列给后面插播
                    connectOpQueue.add(op);
                    // 超时处理, 10: 连接超时消息
                    Message msg = workHandler.obtainMessage(10, op);
                    workHandler.sendMessageDelayed(msg, connectOpTimeout);
                }
                return ret;
            }
        }

        return true;
    }

    private boolean blePeriphCtrlImpl(boolean connect, String blemac) {
        // Clears the timeout of the previous op before a new one is armed, so at most one message
        // 10 is pending at a time.
        workHandler.removeMessages(10); // 移除上一个操作的超时消息

        Log.i(TAG,"blePeriphCtrlImpl connect = " + connect + " mac = " + blemac);
        boolean ret = false;
        byte[] parambytes = new byte[8];
        byte[] data = null;
        try
        {
            parambytes[0] = 112;
            parambytes[1] = (byte)(connect?1:0);
            data = getMac2Bytes(blemac, true);
            // The frame is 2 header bytes plus exactly 6 mac bytes, filling the 8-byte buffer.
            if (data == null || data.length != 6) {
                Log.e(TAG, "Bad data length");
                return false;
            }
            System.arraycopy(data, 0, parambytes, 2, 6);
            ret = asyncDongleOperate(DEVICETYPE_DONGLE, DONGLE_OP_PASSTHROUG, parambytes, parambytes.length);
            Log.i(TAG,"blePeriphCtrlImpl ret= " + ret);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return ret;
    }
    // </editor-fold>

    // <editor-fold desc="流量统计">
    private int bandwidthOperate(int devtype, int bandwidthtype, int value) {
        byte[] parambytes = new byte[2];
        int ret = -1;
        byte type = (byte)bandwidthtype;
        try {
            parambytes[0] = type;
            // Only the low byte of value is sent.
            parambytes[1] = (byte)value;
            ret = dongleOperate(devtype,DONGLE_OP_STAT_BANDWIDTH, parambytes, parambytes.length);
        }catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * 能耗测试
     * @param devtype 设备类型
     * @param testtype 测试类型, 只支持0和1
     * @return true表示操作成功
     */
    public boolean statOperate(int devtype, int testtype, int oper, int value)
    {
        byte[] params = new byte[5];
        boolean r = false;
        logd("dev " + devtype + " testtype " + testtype + " oper " + oper + " payload " + value);

        try
        {
            params[0]=30;
            params[1]=(byte)testtype;
            params[2]=(byte)oper;
            // Type 0 sends a one-byte value and leaves params[4] at 0. Type 1 sends 16 bits
            // big-endian, e.g. 1000 becomes 0x03 0xE8. Any other type returns before anything is
            // sent.
            if(testtype==0)
            {
                params[3]=(byte)value;
            }
            else if(testtype==1)
            {
                params[3]=(byte)((value>>8)&0xff);
                params[4]=(byte)(value&0xff);
            }
            else
            {
                return false;
            }

            r = dongleOperatePassNoResp(params);
            logd("dongleOperatePassNoResp  statOperate " + r + " " + r);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return r;
    }
    // </editor-fold>

    private boolean isAutoTestMode = false;
    // 透传命令
    public boolean dongleOperatePassNoResp(byte[] params) {
        Log.i (TAG,"dongleOperatePassNoResp " +  "");

        if (params != null)
        {
            if(!isOpened() || isNoTestBusy()) return false;

            // The lambda keeps a reference to params and reads it later on the handler thread, so
            // callers must not reuse or change the array after this call.
            workHandler.post(() -> {
                int ret = -1;
                // Commands built by statOperate drive isAutoTestMode. Type 1 oper 3 clears it
                // before sending, and oper 1 or 2 sets it only when the dongle returns a value of
                // 0 or more.
                if(params[0]==30)
                {
                    int type = params[1];
                    int oper = params[2];

                    if(type==1 && oper==3){
                        isAutoTestMode = false;
                    }

                    ret = dongleOperate(DEVICETYPE_DONGLE,DONGLE_OP_PASSTHROUG, params, params.length);

                    if(ret>-1)
                    {
                        if(type==1 && (oper==1 || oper==2))
                        {
                            isAutoTestMode = true;
                        }
                    }
                }
                else {
                    ret = dongleOperate(DEVICETYPE_DONGLE, DONGLE_OP_PASSTHROUG, params, params.length);
                }
                logd("dongleOperatePassNoResp " + byte2hex(params) + "ret " + ret) ;
            });
            // True only means the command was posted. The dongle result is only logged.
            return true;
        }
        return false;
    }

    // <editor-fold desc="运行时参数">
    public static int DONGLE_OP_STAT_BANDWIDTH;
    public static int DONGLE_OP_ENABLE_PROMISCUOUS_MODE;
    public static int DONGLE_OP_SET_ETHERMAC;
    public static int DONGLE_OP_PASSTHROUG;  //透传数据
    public static int DONGLE_OP_KEY_EMULATE;  //模拟HID

    public static int DEVICETYPE_DONGLE;

    // 是否启用混杂模式抓包
    public boolean enablePromiscuousMode(boolean enable) {
        byte[] parambytes = new byte[1];
        Log.i (TAG,"ENABLE_PROMISCUOUS_MOD " + enable);

        if(enable)
        {
            parambytes[0] = 1 ;
        }else {
            parambytes[0] = 0;
        }

        asyncDongleOperate(DEVICETYPE_DONGLE, DONGLE_OP_ENABLE_PROMISCUOUS_MODE, parambytes, parambytes.length);
        return true;
    }
    // </editor-fold>

    // 按名称通过反射查找 HOTKEY_<NAME>_MASK 字段, 多个名称用 "|" 分隔
    public static int parseHotkey(String hotkey) {
        String[] keys = hotkey.split("\\|");
        int k = 0;
        for (String key : keys) {
            try {
                // Unknown names are logged and add nothing to the mask. Locale.ROOT keeps the
                // field lookup independent of the device locale. A null hotkey throws before the
                // loop.
                k |= DongleProtocol.class.getDeclaredField("HOTKEY_" + key.toUpperCase(Locale.ROOT) + "_MASK").getInt(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return k;
    }

    /**
     * 设置所有快捷键, 只在参数变化时设置
     * @param hotkey 快捷键名称, 多个用 "|" 分隔
     * @return true 表示操作命令成功执行
     */
    public boolean setHotkeys(String hotkey) {
        Log.i(TAG, "setHotkeys mask = " + hotkey);
        return setParameterOnChange(0x3, parseHotkey(hotkey));
    }

    public boolean setParameterOnChange(int op, int parameter) {
        return getParameter(op, (type, data) -> {
            // A null read never writes. Otherwise the write happens only when the value read
            // differs, and it is posted as a separate task.
            if (data != null && data != parameter) {
                setParameter(op, parameter);
            }
            return 0;
        });
    }

    /**
     * @param opercode 操作码, 查看dongle_protocol.h
     * @param parameter 参数
     * @return true 表示操作命令发送(成功),dongle不一定一定成功
     */
    public boolean setParameter(final int opercode, final int parameter) {
        byte[] mbytes = new byte[5];
        Log.i (TAG,"setParameter " + opercode);
        mbytes[0]=0x3e;
        mbytes[1]=(byte)(opercode & 0xff);
        // Opcode 3 carries a 16-bit big-endian value, e.g. mask 0x0102 goes out as 0x01 0x02.
        // Other opcodes send only the low byte.
        if(opercode == 0x3)
        {
            mbytes[2]=(byte)((parameter>>8)&0xff);
            mbytes[3]=(byte)(parameter&0xff);
            mbytes[4]=0;
        }
        else
        {
            mbytes[2]=(byte)(parameter&0xff);
            mbytes[3]=0;
            mbytes[4]=0;
        }
        return dongleOperatePassNoResp(mbytes);
    }

    /**
     * @param opercode 操作码, 查看dongle_protocol.h
     * @return true 表示操作命令发送(成功), dongle不一定一定成功
     */
    public boolean setParameter(final int opercode, final int paramMSB, final int paramLSB) {
        byte[] mbytes = new byte[5];
        Log.i (TAG,"setParameter " + opercode);
        mbytes[0]=0x3e;
        return dongleOperatePassNoResp(mbytes);
    }

    /**
     * @param opercode 操作码, 查看dongle_protocol.h
     * @return true 表示操作命令发送(成功), dongle不一定一定成功
     */
    public boolean setParameter(final int opercode, final int paramMSB, final int paramBLSB, final int paramLSB) {
        byte[] mbytes = new byte[5];
        Log.i (TAG,"setParameter " + opercode);
        mbytes[0]=0x3e;
        mbytes[1]= (byte) (opercode & 0xff);
        mbytes[2]=(byte)(paramMSB & 0xff);
        mbytes[3]=(byte)(paramBLSB & 0xff);
        mbytes[4]=(byte)(paramLSB & 0xff);
        return dongleOperatePassNoResp(mbytes);
    }

    /**
     * @param cb 回调, 第二个参数为读取到的参数值
     * @return true 表示操作命令发送(成功), dongle不一定一定成功
     */
    public boolean getParameter(final int opercode, final CallbackT<Integer> cb) {

        if(!isOpened() || isBusy()) return false;

        workHandler.post(() -> {
            byte[] parambytes = new byte[5];
            Log.i (TAG,"getParameter op = " + opercode);

            parambytes[0]=0x3e;
            // Same frame as setParameter except that bit 7 of the opcode is set, e.g. 0x03 goes
            // out as 0x83.
            parambytes[1]=(byte)((opercode | 0x80) & 0xff);
            int ret = dongleOperate(DEVICETYPE_DONGLE, DONGLE_OP_PASSTHROUG, parambytes, parambytes.length);
            // The first argument is always 0. The second is the raw return of dongleOperate,
            // delivered on the handler thread.
            if (cb != null) cb.onCallback(0, ret);
        });
        return true;
    }

    private boolean asyncDongleOperate(int opType, int op, byte[] params, int paramlength) {
        // Returns false only when not open or busy. The dongle result is only logged.
        if(!isOpened() || isBusy()) return false;

        workHandler.post(() -> {
            int ret = dongleOperate(opType, op, params, paramlength);
            Log.d(TAG, "asyncDongleOperate deviceType = " + opType + ", op = " + op + ", ret = " + ret);
        });
        return true;
    }

    /**
     *
     * @param opType  设备类型, DEVICETYPE_DONGLE 或 DEVICETYPE_RC
     * @param op    op值, 参见相应的宏定义
     * @param payload 传递值
     * @return 未打开或正在忙时，返回false
     */
    public boolean testBandwidth(final int opType, final int op, final int payload, final AsyncCallback<Integer> workback) {
        if(!isOpened() || isBusy()) return false;

        workHandler.post(() -> {
            int ret = bandwidthOperate(opType, op, payload);
            Log.d(TAG, "testBandwidth deviceType = " + opType + ", op=" + op  + ", ret = " + ret);
            // workback runs on the handler thread with the raw result of bandwidthOperate.
            if (workback != null) workback.onResult(ret);
        });
        return true;
    }

    public boolean sendData(byte[] payload, int len) {
        logd("sendData  ");
        // len must be 1..32 and payload must hold at least len bytes. The frame is 3 header bytes
        // plus len, e.g. len 5 gives 8 bytes.
        if (payload == null || len == 0 || len > 32)
        {
            return false;
        }
        try
        {
            if(payload.length>=len)
            {
                byte[] parambytes = new byte[len+3];
                parambytes[0] = (byte)0xc4;
                parambytes[1] = 0;
                parambytes[2] = (byte)len;
                System.arraycopy(payload, 0,parambytes,3,len);
                if (asyncDongleOperate(DEVICETYPE_RC, RC_OP_PASSTHROUG, parambytes, parambytes.length)){
                    return true;
                }
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }
}
