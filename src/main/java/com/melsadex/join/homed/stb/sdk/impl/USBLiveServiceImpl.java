/*
 * Exposes a USB live-TV SDK to remote clients through a binder stub. callOneway handles
 * fire-and-forget requests whose results come back through the registered callbacks, and call
 * handles synchronous requests that return a JSON or plain string. Both methods gate requests by
 * caller uid: opCode 1 on callOneway starts SDK init and marks the caller as pending, and
 * onSdkInitResult promotes that uid to activeUid only on status 0. One player is held at a time,
 * named by an increasing handle that clients must pass back, and PlayerCbHandler drops events from
 * players that have since been replaced. SDK state changes are pushed to every callback through
 * RespBuilder.
 */
package com.melsadex.join.homed.stb.sdk.impl;

import android.hardware.usb.UsbDevice;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.Surface;

import cn.melsadex.android.Log;
import cn.melsadex.android.util.Base64;

import com.melsadex.join.homed.operator.ArtMessageChannel;
import com.melsadex.join.homed.operator.usb.DongleManager;
import com.melsadex.join.homed.operator.usb.DongleUpgradeApi;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.CloudApi;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.sdk.IChannel;
import com.melsadex.join.homed.stb.sdk.IChannelGroup;
import com.melsadex.join.homed.stb.sdk.IPNPlayer;
import com.melsadex.join.homed.stb.sdk.OnSdkStateListener;
import com.melsadex.join.homed.stb.sdk.SdkInf;
import com.melsadex.join.homed.stb.service.ICoreServiceCallback;
import com.melsadex.join.homed.stb.service.OttSdkStub;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class USBLiveServiceImpl extends OttSdkStub implements OnSdkStateListener {
    /**
     * The single live player; null until createPlayer runs, and set back to null by opCode 110 or
     * by the death of the active client.
     */
    private IPNPlayer player;
    /**
     * Handle counter, starting at 0 and raised by one on each createPlayer and never reset, so the
     * first handle is "1" and any handle from an earlier player no longer matches.
     */
    private int playerHandler;
    /**
     * Listener bound to the current handle; replaced on each createPlayer and cleared together
     * with the player.
     */
    private PlayerCbHandler cbHandler;
    /**
     * Created on the first init request and reused by later inits.
     */
    private SdkInf sdkInf;
    /**
     * 0 means no init is in progress; while it is nonzero a new init request is not started again.
     */
    private int pendingInitUid;// 调用init的uid
    /**
     * Stays 0 until an init succeeds.
     */
    private int activeUid = 0;// 调用init，并成功的uid

    @Override
    protected void onClientDied(int uid) {
        // When the active client dies, its player is stopped and released so that the next client
        // does not inherit it. activeUid itself keeps its value, so the dead uid stays the one
        // accepted until another uid's init succeeds.
        Log.i(TAG, "onClientDied uid = " + uid + ", activeUid = " + activeUid);
        if(activeUid == uid) {
            // 释放播放器资源
            if (player != null) {
                Log.i(TAG, "onClientDied release player" + player);
                player.stop();
                player.release();
                player = null;
                cbHandler = null;
            }
        }
        // Clearing a pending init from a dead client lets another client start init.
        if(pendingInitUid == uid) {
            pendingInitUid = 0;
        }
        super.onClientDied(uid);
    }

    @Override
    public void callOneway(int opCode, int reqCode, String data) throws RemoteException {
        // The caller's uid decides whether the request is an accepted init or must match
        // activeUid.
        int uid = getCallingUid();
        // 网络设置和代理设置中含有密码，不写入日志
        Log.d(TAG, "callOneway opCode = " + opCode + ", reqCode = " + reqCode + ", uid=" + uid + ", data ="
                + (opCode == 6 || opCode == 7 ? "***" : data));
        try {
            // An init is started only when none is pending, from any uid, even while another uid
            // is active. Each key of the data JSON is copied as an "init" prop before sdkInf.init,
            // e.g. data {"a":"x"} gives setProp("init", "a", "x").
            if (opCode == 1 && pendingInitUid == 0) {
                if (sdkInf == null) {
                   sdkInf = new USBLiveSDKImpl();
                }
                JSONObject json = new JSONObject(data);
                Iterator<String> it = json.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    sdkInf.setProp("init", key, json.optString(key));
                }
                // The uid must be pending before init runs, because if the SDK reports its result
                // from inside init, onSdkInitResult can only promote a uid that is already
                // pending.
                pendingInitUid = uid;
                sdkInf.init(StbApp.sApp, this);
            }else if(activeUid != uid){
                Log.i(TAG, "invalid callingUid " + uid + ", active = " + activeUid+", pendingInitUid = "+pendingInitUid);
                throw new RemoteException("Invalid callingUid " + uid + ", please call init first");
            }
            switch (opCode) {
                case 1:
                    break;
                case 2: {
                    JSONObject json = new JSONObject(data);
                    // The result arrives later through the lambda and is sent back with the same
                    // opCode and reqCode, so the client can match it to its request. Missing
                    // fields become "" or 0 through the opt getters.
                    sdkInf.authorize(json.optString("channelId"), json.optString("channelName"), json.optLong("frequency"), json.optInt("serviceId"),
                            (status, tick, playUrl) -> new RespBuilder().put("status", status).put("tick", tick).put("playUrl", playUrl).sentCB(opCode, reqCode));
                }
                break;
                case 6: {
                    JSONObject json = new JSONObject(data);
                    setUsbNet(json);
                }
                break;
                case 7: {
                    JSONObject json;
                    // data may be null here, which gives an empty object and so no credentials.
                    if (data == null) {
                        json = new JSONObject();
                    } else {
                        json = new JSONObject(data);
                    }
                    String basicauth = null;
                    String user = json.optString("user");
                    String pwd = json.optString("pwd");
                    // basicauth is set only when both user and pwd are non-empty, e.g. user "a"
                    // and pwd "b" give the Base64 of the bytes of "a:b" in the platform charset.
                    // Otherwise null is passed as the prop value.
                    if (!TextUtils.isEmpty(user) && !TextUtils.isEmpty(pwd)) {
                        basicauth = Base64.encodeBase64String((user + ":" + pwd).getBytes());
                    }
                    sdkInf.setProp("app", "http.proxy.basicauth", basicauth);
                }
                break;
                case 8: {
                    JSONObject json = new JSONObject(data);
                    // getString throws when either key is missing, and that surfaces to the client
                    // as a RemoteException.
                    DongleUpgradeApi.sMe.setOperator(json.getString("address_code"), json.getString("operator_uuid"));
                }
                break;
            }
        } catch (Exception e) {
            Log.w(TAG, e);
            throw new RemoteException(Log.getStackTraceString(e));
        }
    }

    /**
     * The required "type" is read first, so a missing type throws before any prop is changed. The
     * other fields use optString and are stored as "" when absent. A type other than IPOE, PPPOE
     * or static only updates vgate.eth.iptype.
     */
    private void setUsbNet(JSONObject json) throws JSONException {
        String type = json.getString("type");
        sdkInf.setProp("app", "vgate.eth.iptype", type);
        if ("IPOE".equals(type)) {
            sdkInf.setProp("app", "vgate.ipoe.user", json.optString("userName"));
            sdkInf.setProp("app", "vgate.ipoe.password", json.optString("password"));
        } else if ("PPPOE".equals(type)) {
            sdkInf.setProp("app", "vgate.pppoe.user", json.optString("userName"));
            sdkInf.setProp("app", "vgate.pppoe.password", json.optString("password"));
        } else if ("static".equals(type)) {
            sdkInf.setProp("app", "vgate.eth.ipaddr", json.optString("ip"));
            sdkInf.setProp("app", "vgate.eth.netmask", json.optString("netmask"));
            sdkInf.setProp("app", "vgate.eth.gateway", json.optString("gateway"));
            sdkInf.setProp("app", "vgate.eth.dns", json.optString("dns"));
        }
        // A failure while sending the settings message is only logged, so the props set above stay
        // in place and the caller sees success.
        try {
            JSONObject object = new JSONObject();
            object.put("action", "UpdateSetting");
            object.put("type", type);
            ArtMessageChannel.sendMsg2Art("art.name%40IPAddrSetting", object.toString());
        }catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    /**
     * Sends a request result to every registered callback. A callback that throws is logged and
     * skipped, so the remaining callbacks still receive the result.
     */
    private void sendCallback(int opCode, int reqCode, String data){
        Log.d(TAG, "sendCallback opCode = " + opCode + ", reqCode =" + reqCode + ", data =" + data);
        for(ICoreServiceCallback cb: callbacks){
            try {
                cb.onCallback(opCode, reqCode, data);
            } catch (RemoteException e) {
                Log.w(TAG, "onCallback failed for opCode=" + opCode + ", reqCode = " + reqCode + ", cb = " + cb, e);
            }
        }
    }

    /**
     * Pushes an unsolicited event, which carries no reqCode, to every callback, skipping any that
     * throw.
     */
    private void notify(int opCode, String data){
        for(ICoreServiceCallback cb: callbacks){
            try {
                cb.notify(opCode, data);
            } catch (RemoteException e) {
                Log.w(TAG, "notify failed for opCode=" + opCode  + ", cb = " + cb, e);
            }
        }
    }

    @Override
    public String call(int opCode, String data) throws RemoteException {
        // Unlike callOneway, call has no init path: every opCode needs the caller to already be
        // activeUid.
        int uid = getCallingUid();
        Log.d(TAG, "call opCode = " + opCode + ", uid=" + uid + ", data =" + data);
        if(activeUid != uid){
            Log.i(TAG, "invalid callingUid " + uid + ", active = " + activeUid);
            throw new RemoteException("Invalid callingUid " + uid + ", please call init first");
        }
        // Each case returns its own result and turns any exception into a RemoteException. An
        // opCode without a case, including those handled only by callOneway, returns null.
        switch (opCode) {
            case 3: {
                try {
                    return usbInfo();
                } catch (Exception e) {
                    Log.w(TAG, e);
                    throw new RemoteException(Log.getStackTraceString(e));
                }
            }
            case 4:
                try {
                    return epgStatus();
                } catch (Exception e) {
                    Log.w(TAG, e);
                    throw new RemoteException(Log.getStackTraceString(e));
                }
            case 5:
                try {
                    return usbNetInfo();
                } catch (Exception e) {
                    Log.w(TAG, e);
                    throw new RemoteException(Log.getStackTraceString(e));
                }
            case 9: {
                try {
                    // A null channel list from the SDK comes back as "[]".
                    return toJsonChannels(sdkInf.getAllChannels());
                } catch (Exception e) {
                    Log.w(TAG, e);
                    throw new RemoteException(Log.getStackTraceString(e));
                }
            }
            case 10: {
                try {
                    return toJsonGroups(sdkInf.getChannelGroups());
                } catch (Exception e) {
                    Log.w(TAG, e);
                    throw new RemoteException(Log.getStackTraceString(e));
                }
            }
            case 11:
                try {
                    return toJsonChannels(sdkInf.getGroupChannels(data));
                } catch (Exception e) {
                    Log.w(TAG, e);
                    throw new RemoteException(Log.getStackTraceString(e));
                }
            case 12:
                try {
                    return sdkInf.getProp("app", "si.change");
                } catch (Exception e) {
                    Log.w(TAG, e);
                    throw new RemoteException(Log.getStackTraceString(e));
                }
            case 13:
                try {
                    // data must be a decimal long. Non-numeric text throws NumberFormatException,
                    // which reaches the client as a RemoteException.
                    return sdkInf.getErrorMsg(Long.parseLong(data));
                } catch (Exception e) {
                    Log.w(TAG, e);
                    throw new RemoteException(Log.getStackTraceString(e));
                }
            case 14: {
                try {
                    sdkInf.startRegionSelection(StbApp.sApp);
                    return null;
                } catch (Exception e) {
                    Log.w(TAG, e);
                    throw new RemoteException(Log.getStackTraceString(e));
                }
            }
            case 16:
                try {
                    // When the SDK_VERIFY_TOKEN build config is "none", no token is returned and
                    // the client gets null.
                    if ("none".equals(BusinessConfig.getBuildConfig("SDK_VERIFY_TOKEN"))) {
                        return null;
                    }
                    return Security.getPlayToken();
                } catch (Exception e) {
                    Log.w(TAG, e);
                    throw new RemoteException(Log.getStackTraceString(e));
                }
            case 17:
                try {
                    dongleSaveData(new JSONObject(data));
                    return null;
                } catch (Exception e) {
                    Log.w(TAG, e);
                    throw new RemoteException(Log.getStackTraceString(e));
                }
            case 18:
                try {
                    return sdkInf.getProp("dongle", data);
                } catch (Exception e) {
                    Log.w(TAG, e);
                    throw new RemoteException(Log.getStackTraceString(e));
                }
            case 19:
                try {
                    sdkInf.setProp("init", "liveUrlType", data);
                    return null;
                } catch (Exception e) {
                    Log.w(TAG, e);
                    throw new RemoteException(Log.getStackTraceString(e));
                }
            case 101:
                try {
                    // Returns the new handle as a string, which the client must pass to the player
                    // opCodes that follow.
                    return createPlayer();
                } catch (Exception e) {
                    Log.w(TAG, e);
                    throw new RemoteException(Log.getStackTraceString(e));
                }

            case 102:
                try {
                    setDataSource(new JSONObject(data));
                    return null;
                } catch (Exception e) {
                    Log.w(TAG, e);
                    throw new RemoteException(Log.getStackTraceString(e));
                }
            case 103:
                try {
                    // For these opCodes data is the bare handle string, e.g. "2".
                    checkPlayer(data);
                    player.start();
                    return null;
                } catch (Exception e) {
                    Log.w(TAG, e);
                    throw new RemoteException(Log.getStackTraceString(e));
                }

            case 104:
                try {
                    checkPlayer(data);
                    player.stop();
                    return null;
                } catch (Exception e) {
                    Log.w(TAG, e);
                    throw new RemoteException(Log.getStackTraceString(e));
                }

            case 105:
                try {
                    checkPlayer(data);
                    player.pause();
                    return null;
                } catch (Exception e) {
                    Log.w(TAG, e);
                    throw new RemoteException(Log.getStackTraceString(e));
                }

            case 106:
                try {
                    seek(new JSONObject(data));
                    return null;
                } catch (Exception e) {
                    Log.w(TAG, e);
                    throw new RemoteException(Log.getStackTraceString(e));
                }

            case 107:
                try {
                    checkPlayer(data);
                    // Numeric results are returned as decimal strings.
                    return player.getDuration() + "";
                } catch (Exception e) {
                    Log.w(TAG, e);
                    throw new RemoteException(Log.getStackTraceString(e));
                }

            case 108:
                try {
                    checkPlayer(data);
                    return player.getCurrentPosition() + "";
                } catch (Exception e) {
                    Log.w(TAG, e);
                    throw new RemoteException(Log.getStackTraceString(e));
                }

            case 109:
                try {
                    setVolume(new JSONObject(data));
                    return null;
                } catch (Exception e) {
                    Log.w(TAG, e);
                    throw new RemoteException(Log.getStackTraceString(e));
                }

            case 110:
                try {
                    checkPlayer(data);
                    // Clearing both fields after release makes any later request with the old
                    // handle fail checkPlayer.
                    player.release();
                    cbHandler = null;
                    player = null;
                    return null;
                } catch (Exception e) {
                    Log.w(TAG, e);
                    throw new RemoteException(Log.getStackTraceString(e));
                }
            case 111:
                try {
                    checkPlayer(data);
                    return player.getVideoWidth() + "";
                } catch (Exception e) {
                    Log.w(TAG, e);
                    throw new RemoteException(Log.getStackTraceString(e));
                }
            case 112:
                try {
                    checkPlayer(data);
                    return player.getVideoHeight() + "";
                } catch (Exception e) {
                    Log.w(TAG, e);
                    throw new RemoteException(Log.getStackTraceString(e));
                }
        }
        return null;
    }

    /**
     * Both key and value are required, and a missing one throws before anything is stored.
     */
    private void dongleSaveData(JSONObject json) throws JSONException {
        sdkInf.setProp("dongle", json.getString("key"), json.getString("value"));
    }

    /**
     * Builds a JSON array of {groupId, groupName}, one entry per group; a null list gives "[]".
     */
    private String toJsonGroups(List<IChannelGroup> groups) throws JSONException {
        JSONArray jsa = new JSONArray();
        if (groups != null) {
            for (IChannelGroup group : groups) {
                JSONObject json = new JSONObject();
                json.put("groupId", group.getGroupId());
                json.put("groupName", group.getGroupName());
                jsa.put(json);
            }
        }
        return jsa.toString();
    }

    /**
     * Builds a JSON array with one object of eight fields per channel; a null list gives "[]".
     */
    private String toJsonChannels(List<IChannel> channels) throws JSONException {
        JSONArray jsa = new JSONArray();
        if (channels != null) {
            for (IChannel channel : channels) {
                JSONObject json = new JSONObject();
                json.put("channelName", channel.getChannelName());
                json.put("channelId", channel.getChannelId());
                json.put("channelNumber", channel.getChannelNumber());
                json.put("channelOriginalId", channel.getChannelOriginalId());
                json.put("originalChannelName", channel.getOriginChannelName());
                json.put("frequency", channel.getFrequency());
                json.put("serviceId", channel.getServiceId());
                json.put("serviceType", channel.getServiceType());
                jsa.put(json);
            }
        }
        return jsa.toString();
    }

    private void checkPlayer(String data) throws Exception {
        // The handle is compared as text, so "02" does not match handle 2, and a null data never
        // matches because the handle string is never null.
        if (player == null || !TextUtils.equals(data, playerHandler + "")) {
            throw new IllegalStateException("Invalid player state");
        }
    }

    /**
     * Replaces any existing player. Errors while stopping or releasing the old one are only
     * logged, so a new player can still be created. The handle is raised before the new listener
     * is built, so the old player's handler no longer matches and its late events are dropped,
     * e.g. with handle 1 live, a second call returns "2" and events tagged 1 are ignored.
     */
    public String createPlayer() {
        if (player != null) {
            try {
                player.stop();
                player.release();
            } catch (Exception e) {
                Log.w(TAG, e);
            }
        }
        playerHandler++;
        player = sdkInf.createPlayer();
        cbHandler =  new PlayerCbHandler(playerHandler);
        // One handler serves all six listener roles, and each event carries this player's handle.
        player.setOnPreparedListener(cbHandler);
        player.setOnErrorListener(cbHandler);
        player.setOnBufferingUpdateListener(cbHandler);
        player.setOnCompletionListener(cbHandler);
        player.setOnInfoListener(cbHandler);
        player.setOnVideoSizeChangedListener(cbHandler);
        return playerHandler + "";
    }

    private void setDataSource(JSONObject json) throws Exception {
        checkPlayer(json.getString("handle"));
        String url = json.getString("url");
        player.setDataSource(url);
        // Preparation runs asynchronously, and its completion reaches the client later as an
        // onPrepared event with notify opCode 4.
        player.prepareAsync();
    }

    private void seek(JSONObject json) throws Exception {
        checkPlayer(json.getString("handle"));
        // The "seek" value is read as a long and passed unchanged to the player.
        player.seekTo(json.getLong("seek"));
    }

    private void setVolume(JSONObject json) throws Exception {
        checkPlayer(json.getString("handle"));
        // The left and right volumes are read as doubles and narrowed to float.
        player.setVolume((float) json.getDouble("left"), (float) json.getDouble("right"));
    }

    /**
     * Reports the region and the current channel count, giving 0 when the SDK returns no list.
     */
    private String epgStatus() {
        RespBuilder map = new RespBuilder();
        map.put("region", CloudApi.getOperatorUUID(1));
        List<IChannel> list = sdkInf.getAllChannels();
        map.put("channelCount", list != null ? list.size() : 0);
        return map.data();
    }

    /**
     * Reads back the keys written by setUsbNet. Credentials are included only for IPOE or PPPOE,
     * while the static address fields are always included whatever the type.
     */
    private String usbNetInfo() {
        RespBuilder map = new RespBuilder();
        String type = sdkInf.getProp("app", "vgate.eth.iptype");
        map.put("type", type);
        if ("IPOE".equals(type)) {
            map.put("user", sdkInf.getProp("app", "vgate.ipoe.user"));
            map.put("password", sdkInf.getProp("app", "vgate.ipoe.password"));
        } else if ("PPPOE".equals(type)) {
            map.put("user", sdkInf.getProp("app", "vgate.pppoe.user"));
            map.put("password", sdkInf.getProp("app", "vgate.pppoe.password"));
        }
        map.put("ip", sdkInf.getProp("app", "vgate.eth.ipaddr"));
        map.put("netmask", sdkInf.getProp("app", "vgate.eth.netmask"));
        map.put("gateway", sdkInf.getProp("app", "vgate.eth.gateway"));
        map.put("dns", sdkInf.getProp("app", "vgate.eth.dns"));

        return map.data();
    }

    /**
     * state is 1 with sn and mac when the dongle is open, and 0 otherwise. vid and pid appear only
     * when a USB device is known, and deviceType is always present.
     */
    public String usbInfo() {
        RespBuilder map = new RespBuilder();
        if (DongleManager.sMe.isDongleOpened()) {
            map.put("state", 1);
            map.put("sn", DongleManager.sMe.protocol.dongleSn);
            map.put("mac", DongleManager.sMe.protocol.dongleMac);
        } else {
            map.put("state", 0);
        }
        map.put("deviceType", DongleManager.sMe.currentDeviceType);
        UsbDevice dev = DongleManager.sMe.protocol.mdevice;
        if (dev != null) {
            map.put("vid", dev.getVendorId());
            map.put("pid", dev.getProductId());
        }
        return map.data();
    }

    @Override
    public void setSurface(int code, Surface surface) throws RemoteException {
        Log.i(TAG, "setSurface code = "+code+", handle = " + playerHandler + ", player = " + player);
        // This method checks no uid. A code that does not equal the current handle, or a call made
        // with no player, is ignored without error.
        if (code == playerHandler && player != null) {
            player.setSurface(surface);
        }
    }

    @Override
    public void onSdkInitResult(int status, String msg) {
        // 通知status给client
        Log.i(TAG, "onSdkInitResult status = " + status + ", msg = " + msg+", pendingInitUid = "+pendingInitUid);
        if(pendingInitUid != 0 && status == 0){
            activeUid = pendingInitUid;
            pendingInitUid = 0;
            Log.i(TAG, "activeUid = " + activeUid);
        } else {
            pendingInitUid = 0;
        }
        new RespBuilder().put("status", status).put("msg", msg).sentCB(1, 0);
    }

    @Override
    public void onPlaycubeMsg(String name, String json) {
        // SDK events are pushed on fixed notify opCodes: 3 for these messages, 2 for USB network
        // state, 1 for SDK state, and 4 for player events.
        new RespBuilder().put("name", name).put("json", json).notify(3);
    }

    @Override
    public void onUsbNetState(int state, String msg) {
        new RespBuilder().put("state", state).put("msg", msg).notify(2);
    }

    @Override
    public void onSDKState(int type, int state, String msg) {
        // 通知给client
        new RespBuilder().put("type", type).put("state", state).put("msg", msg).notify(1);
    }

    /**
     * Collects key and value pairs into one JSON object and then returns it as text or sends it as
     * a callback result or a notification.
     */
    private class RespBuilder {
        private final JSONObject json;

        public RespBuilder() {
            this.json = new JSONObject();
        }

        /**
         * A JSONException from put is dropped so that chains keep going. With org.json, a null
         * value removes the key, so a null msg leaves no msg field in the output.
         */
        public RespBuilder put(String key, Object val) {
            try {
                json.put(key, val);
            } catch (JSONException e) {
            }
            return this;
        }

        public String data() {
            return json.toString();
        }

        public void sentCB(int opCode, int reqCode) {
            // Sent to all callbacks, not only to the client that made the request.
            sendCallback(opCode, reqCode, json.toString());
        }

        public void notify(int opCode) {
            // The outer class must be named here, because an unqualified notify inside RespBuilder
            // would resolve only against RespBuilder's own notify methods.
            USBLiveServiceImpl.this.notify(opCode, json.toString());
        }
    }

    /**
     * Forwards player events as notify opCode 4 with the handle and event name, but only while its
     * handle is still the current one.
     */
    private class PlayerCbHandler implements IPNPlayer.OnPreparedListener,
            IPNPlayer.OnCompletionListener,
            IPNPlayer.OnErrorListener,
            IPNPlayer.OnInfoListener,
            IPNPlayer.OnVideoSizeChangedListener,
            IPNPlayer.OnBufferingUpdateListener {
        /**
         * The handle of the player this handler was attached to, fixed at creation.
         */
        int handle;

        public PlayerCbHandler(int handle) {
            this.handle = handle;
        }

        @Override
        public void onPrepared(IPNPlayer mp) {
            // Events from a player that has since been replaced are dropped.
            if(playerHandler != handle)
                return;
            new RespBuilder().put("handle", handle).put("event", "onPrepared").notify(4);
        }

        @Override
        public void onCompletion(IPNPlayer mp) {
            if(playerHandler != handle)
                return;
            new RespBuilder().put("handle", handle).put("event", "onCompletion").notify(4);
        }

        @Override
        public boolean onError(IPNPlayer mp, int what, int extra) {
            // A stale error returns true with no event. A current error is forwarded and then
            // returns false.
            if(playerHandler != handle)
                return true;
            new RespBuilder().put("handle", handle).put("event", "onError").put("what", what).put("extra", extra).notify(4);
            return false;
        }

        @Override
        public void onVideoSizeChanged(IPNPlayer mp, int width, int height) {
            if(playerHandler != handle)
                return;
            new RespBuilder().put("handle", handle).put("event", "onVideoSizeChanged").put("width", width).put("height", height).notify(4);
        }

        @Override
        public void onBufferingUpdate(IPNPlayer mp, int percent) {
            if(playerHandler != handle)
                return;
            new RespBuilder().put("handle", handle).put("event", "onBufferingUpdate").put("percent", percent).notify(4);
        }

        @Override
        public boolean onInfo(IPNPlayer mp, int what, int extra, String info) {
            // onInfo returns true whether the event is stale or forwarded.
            if(playerHandler != handle){
                return true;
            }
            new RespBuilder().put("handle", handle).put("event", "onInfo").put("what", what).put("extra", extra).put("info", info).notify(4);
            return true;
        }
    }
}
