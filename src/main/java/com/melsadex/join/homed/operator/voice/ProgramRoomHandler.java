/*
 * Links a program scene on screen to a cloud voice chat room. Scene events on the Otto bus cancel
 * any queued lookup and leave the old room. On entry with an active IOT remote, a lookup is queued
 * five seconds later on the main-looper handler. The async response is stored as current and
 * posted back on the bus, where onRoomStateChange joins the channel and starts a 100 ms loop that
 * lowers video volume while playback is loud. Leaving hangs up, stops the loop and restores full
 * video volume.
 */
package com.melsadex.join.homed.operator.voice;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import cn.melsadex.android.otto.OttoUtils;
import cn.melsadex.android.reflect.SysUtils;

import com.melsadex.cloud.model.addressbook.ProgramRoomRequest;
import com.melsadex.cloud.model.addressbook.ProgramRoomResp;
import com.melsadex.join.homed.lib.data.edtv.OttoEdtvSceneEvent;
import com.melsadex.join.homed.operator.VoiceControlManager;
import com.melsadex.join.homed.operator.usb.DongleManager;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.CloudApi;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.otto.OttoAudioState;
import com.melsadex.join.homed.stb.otto.OttoProgramRoom;
import com.melsadex.join.plugin.BaseVideoTalkHandler;
import com.melsadex.join.protocol.a7.ServiceHelper;
import com.squareup.otto.Subscribe;

import java.util.concurrent.atomic.AtomicInteger;

public class ProgramRoomHandler {
    static final String TAG = ProgramRoomHandler.class.getSimpleName();

    /**
     * Built when the class loads, and its constructor registers it on the bus, so subscribers are
     * live from then on; init only logs.
     */
    public static final ProgramRoomHandler sMe = new ProgramRoomHandler();

    private static final int MSG_GET_ROOM = 1;
    private static final int MSG_MONITOR_VOLUME = 2;
    private static final int MSG_RESUME_VOLUME = 3;

    /**
     * Bumped on every room lookup and whenever a scene starts or ends. A response whose captured
     * value no longer matches is dropped, so only the latest lookup can set current.
     */
    private final AtomicInteger ver = new AtomicInteger();
    private final ServiceHelper sHelper = ServiceHelper.createOneHelper();

    /**
     * Room from the latest accepted lookup; onRoomStateChange moves it from state 1 to 2, and
     * maybeLeaveRoom sets it to -2.
     */
    private OttoProgramRoom current;
    /**
     * 0 while video plays at full volume and 1 while it is lowered to 0.2, so the volume call is
     * made once per change.
     */
    private int videoVolumeState = 0;

    /**
     * A single reused instance, refilled with mic and playback dB and reposted on every monitor
     * tick.
     */
    private OttoAudioState state = new OttoAudioState();

    private ProgramRoomHandler() {
        Log.d(TAG, "000");
        OttoUtils.registerOnUiThread(this);
        sHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
    }

    public void init() {
        Log.d(TAG, "init");
    }

    @Subscribe
    public void onEdtSceneEvent(OttoEdtvSceneEvent event) {
        Log.d(TAG, "onEdtSceneEvent scene=" + event.scene + ", action=" + event.action + ", target=" + event.targetId + ", sTVChatRoom = " + BusinessConfig.sTVChatRoom);
        // A zero flag turns the chat-room feature off completely.
        if (0 == BusinessConfig.sTVChatRoom) {
            return;
        }
        // Only scene 3 is handled: action 1 leaves the old room, drops the queued lookup, drops
        // any response still in flight and queues a new lookup, while action -1 just leaves.
        if (event.scene == 3) {
            if (event.action == 1) {
                maybeLeaveRoom();
                uiHandler.removeMessages(MSG_GET_ROOM);
                ver.incrementAndGet();
                maybeGetRoomInfo(event);
            } else if (event.action == -1) {
                uiHandler.removeMessages(MSG_GET_ROOM);
                ver.incrementAndGet();
                maybeLeaveRoom();
            }
        }
    }

    public void maybeGetRoomInfo(OttoEdtvSceneEvent event) {
        //判断是否已经激活（已经连接过）的IOT遥控器
        if (DongleManager.sMe.isDongleOpened() && DongleManager.sMe.protocol.isIOTRemote() && DongleManager.sMe.protocol.isRcConnected()) {
            Message msg = uiHandler.obtainMessage(MSG_GET_ROOM, event.targetId);
            // The lookup waits 5 s, and a later scene event removes it before it runs.
            uiHandler.sendMessageDelayed(msg, 5000);
        } else {
            Log.d(TAG, "maybeGetRoomInfo skip for no active iot remote");
        }
    }

    @Subscribe
    public void onRoomStateChange(OttoProgramRoom event) {
        Log.d(TAG, "onRoomStateChange " + event);
        if (event.state == 1) {
            Log.d(TAG, "joinChatRoom " + event.data.result.channel_name);
            BaseVideoTalkHandler.get().joinChatRoom(event.data.result.channel_name);
            // The room is marked joined before the loop starts because each monitor tick stops
            // unless current.state is 2; Otto hands over the same object that getRoomInfo stored
            // in current.
            event.state = 2;
            uiHandler.sendEmptyMessageDelayed(MSG_MONITOR_VOLUME, 1000);
        } else if (event.state == 3) {
            maybeLeaveRoom();
        }
    }


    @SuppressLint("HandlerLeak")
    private final Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_GET_ROOM) {
                getRoomInfo((String) msg.obj);
            } else if (msg.what == MSG_MONITOR_VOLUME) {
                // Ends the loop once the room is left or replaced by one not yet joined.
                if (current == null || current.state != 2) {
                    return;
                }
                VideoTalkVoiceHandler h = VideoTalkVoiceHandler.sMe;
                if (h.micVolumeMonitor != null) {
                    Log.d(TAG, "mic level: " + h.micVolumeMonitor.level);
                    state.micDb = h.micVolumeMonitor.getDb();
                }
                if (h.playVolumeMonitor != null) {
                    Log.d(TAG, "play level: " + h.playVolumeMonitor.level);
                    state.playDb = h.playVolumeMonitor.getDb();
                    // Playback above 38 dB lowers video to 20% once and cancels any pending
                    // restore, and quieter readings schedule a restore 500 ms later. For example,
                    // 40 dB lowers the volume, 30 dB at time t queues a restore for t+500, and 39
                    // dB at t+200 cancels it.
                    if (state.playDb > 38) {
                        removeMessages(MSG_RESUME_VOLUME);
                        if (videoVolumeState == 0) {
                            videoVolumeState = 1;
                            VoiceControlManager.setAnyVideoVolume(0.2f);
                        }
                    } else {
                        if (videoVolumeState == 1 && !hasMessages(MSG_RESUME_VOLUME)) {
                            sendEmptyMessageDelayed(MSG_RESUME_VOLUME, 500);
                        }
                    }
                }
                OttoUtils.postOnUiThread(state);
                // The loop re-arms itself every 100 ms until the state check above stops it.
                sendEmptyMessageDelayed(MSG_MONITOR_VOLUME, 100);
            } else if (msg.what == MSG_RESUME_VOLUME) {
                videoVolumeState = 0;
                VoiceControlManager.setAnyVideoVolume(1.0f);
            }
        }
    };



    private void getRoomInfo(final String targetId) {
        Log.d(TAG, "getRoomInfo targetId = " + targetId);
        // Bumps ver again, so a response is accepted only if no newer lookup or scene change came
        // after this request.
        final int version = ver.incrementAndGet();

        sHelper.setRootUrl(CloudApi.apiAddressBook());
        sHelper.setHeaders(CloudApi.getHeaders(true));
        ProgramRoomRequest req = new ProgramRoomRequest();
        req.access_token = HomedDataManager.getToken();
        req.app_id = SysUtils.getSysSpProp("ipanel.app.id");
        req.program_id = targetId;
        req.program_type = "1";
        req.region_id = SysUtils.getSysSpProp("user.area");
        sHelper.callServiceAsync(StbApp.sApp, req, ProgramRoomResp.class, new ServiceHelper.ResponseHandlerT<ProgramRoomResp>() {
            @Override
            public void onResponse(boolean success, ProgramRoomResp result) {
                if (version != ver.get()) {
                    return;
                }
                Log.d(TAG, "getRoomInfo result = " + HomedDataManager.gson.toJson(result));
                // Failed or empty responses leave current unchanged.
                if (result != null && result.result != null) {
                    OttoProgramRoom r = new OttoProgramRoom(targetId, result);
                    if (current != null) {
                        // Carries the previous room's type over to the new one.
                        r.type = current.type;
                    }
                    current = r;
                    OttoUtils.postOnUiThread(r);
                }
            }
        });
    }

    public void maybeLeaveRoom() {
        if (current != null) {
            // Hangs up only for a room in state 2 or 3; any other room is just marked as left.
            if (current.state == 2 || current.state == 3) {
                Log.d(TAG, "maybeLeaveRoom exit id=" + current.id + ", state=" + current.state);
                VideoTalkVoiceHandler.sMe.hangUp();
            }
        }
        // These steps run even when there is no room, so the monitor loop and the lowered volume
        // are always cleared.
        uiHandler.removeMessages(MSG_MONITOR_VOLUME);
        videoVolumeState = 0;
        VoiceControlManager.setAnyVideoVolume(1.0f);
        if (current != null) {
            // With -2 the state check at the top of this method fails, so a repeat call does not
            // hang up again.
            current.state = -2;
        }
    }
}
