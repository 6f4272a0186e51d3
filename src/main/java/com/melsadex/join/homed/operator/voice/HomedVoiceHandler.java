/*
 * Streams microphone audio to a speech-recognition WebSocket service and routes its replies. Text
 * results go to the voice result listener, intents to the NLP callback and actions to
 * HomedVoiceAction, while binary replies are played as 16 kHz mono PCM. Socket setup, resampling,
 * playback and idle teardown all run on one HandlerThread, whose Handler also times two messages:
 * a disconnect 30 s after the last traffic, and an AudioTrack release about 1 s after the last
 * buffer ends. asrInit connects or reuses an AsrClient, which sends a START carrying user, device,
 * volume, scenario and on-screen focusable items; asrPushData then feeds audio and asrEnd sends
 * END.
 */
package com.melsadex.join.homed.operator.voice;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Rect;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.melsadex.android.otto.OttoUtils;
import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.util.Base64;
import cn.melsadex.android.util.ScreenUtils;

import com.melsadex.join.homed.lib.data.homed.Program;
import com.melsadex.join.homed.lib.data.websocket.WSMessage;
import com.melsadex.join.homed.operator.ble.BluetoothHidUtils;
import com.melsadex.join.homed.operator.channel.CloudChannelDSM;
import com.melsadex.join.homed.operator.usb.DongleManager;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.CloudApi;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.HostActivity;
import com.melsadex.join.homed.stb.KVStore;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.audio.AudioTrackProxy;
import com.melsadex.join.homed.stb.multiscreen.IMultiScreenInterface;
import com.melsadex.join.homed.stb.otto.OttoHostState;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.homed.stbportal.ui.HomedProgramView;
import com.melsadex.join.homed.stbportal.ui.widget.ItemHolder;
import com.melsadex.join.iot.usb_dongle.DongleProtocol;
import com.melsadex.join.plugin.BaseAIVoiceHandler;
import com.melsadex.join.plugin.BaseVideoTalkHandler;
import com.melsadex.join.plugin.Resample;
import com.squareup.otto.Subscribe;

import java.lang.ref.WeakReference;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A voice handler that keeps at most one current AsrClient in a field that the work thread, the
 * socket callbacks and sendText all read and replace.
 */
public class HomedVoiceHandler extends BaseAIVoiceHandler {
    private static final String TAG = "HomedVoiceHandler";
    public static final String HOMED = "homed";

    public static final String AVATAR_SESSION_ID = "avatar_session_id";

    /**
     * Holds either the map given to config (kept as that same reference) or a ConcurrentHashMap
     * created lazily by setOption; the keys read here are the avatar session id, "wsurl",
     * "model_name" and "start_params".
     */
    private Map<String, String> options;
    /**
     * Minimum clipping tolerance, in pixels, that dumpTree allows before a partly hidden view is
     * left out of the page items.
     */
    int maxShift = SysUtils.dp2px(20);
    private AsrClient asrClient;
    /**
     * -1 while no recognition is requested (initially and after asrEnd), 0 after asrInit; onOpen
     * sends START only when this is not -1.
     */
    private int asrState = -1;

    /**
     * Both branches resolve in the same order: the "wsurl" option, then the ai.voice.wsurl config
     * value, then a default built from the current host on port 12390.
     */
    private String getWSUrl() {
        if (options != null) {
            String avatar_session_id = options.get(AVATAR_SESSION_ID);
            if (!TextUtils.isEmpty(avatar_session_id)) {
                return getAvatarUrl();
            }
            String url = options.get("wsurl");
            if (!TextUtils.isEmpty(url)) {
                return url;
            }
        }
        return BusinessConfig.getExtOption("ai.voice.wsurl", "ws://iasrproxy." + HomedDataManager.getHost() + ":12390/asr");
    }

    private String getAvatarUrl() {
        String url = options.get("wsurl");
        if (!TextUtils.isEmpty(url)) {
            return url;
        }
        return BusinessConfig.getExtOption("ai.voice.wsurl", "ws://iasrproxy." + HomedDataManager.getHost() + ":12390/asr");
    }

    /**
     * Started in the constructor, so its looper exists before the Handler below is built.
     */
    private final HandlerThread workThread = new HandlerThread(TAG);
    /**
     * Serializes every step that touches asrClient creation and the audioTrack, and carries the
     * two delayed messages defined next.
     */
    private final Handler workHandler;
    static final int MSG_DISCONNECT_ASR = 1;
    static final int MSG_PCM_OUT_IDLE = 2;
    /**
     * Created lazily by onPcmOut and released by MSG_PCM_OUT_IDLE; it is only touched from posts
     * and messages on workHandler.
     */
    AudioTrackProxy audioTrack;

    /**
     * The disconnect message closes and clears the client after 30 s without traffic. The idle
     * message releases the AudioTrack, so the next onPcmOut builds a fresh one.
     */
    private Handler.Callback workCB = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_DISCONNECT_ASR:
                    if (asrClient != null) {
                        Log.d(TAG, "disconnect asrClient");
                        asrClient.close();
                        asrClient = null;
                    }
                    break;
                case MSG_PCM_OUT_IDLE:
                    Log.d(TAG, "pcm out idle asrState = " + asrState);
                    if (audioTrack != null) {
                        audioTrack.release();
                        audioTrack = null;
                    }

                    switch (asrState) {
                    }
                    break;
            }

            return false;
        }
    };

    /**
     * HandlerThread.getLooper returns null before the thread is started, so start must come first.
     */
    public HomedVoiceHandler() {
        workThread.start();
        workHandler = new Handler(workThread.getLooper(), workCB);
    }

    @Override
    public void config(Map<String, String> options) {
        this.options = options;
    }

    /**
     * A null value removes the key instead of storing it, which matters because ConcurrentHashMap
     * rejects null values. When options came from config, puts and removes change the caller's
     * map.
     */
    @Override
    public void setOption(String key, String value) {
        if (value == null) {
            if (options != null) {
                options.remove(key);
            }
            return;
        }
        if (options == null) {
            options = new ConcurrentHashMap<>();
        }
        options.put(key, value);
    }

    @Override
    public String getOption(String key) {
        return options != null ? options.get(key) : null;
    }

    /**
     * Reads the in-memory "host.scenario.<id>" entry and falls back to the host id itself; the
     * result is null only when there is no current host id.
     */
    private static String getScenario() {
        String id = HostActivity.getCurrentId();
        return id != null ? KVStore.defaultStore().getMemKV("host.scenario." + id, id) : null;
    }

    /**
     * Builds the START context: user info, plus scenarioInfo with volume, scenario, visible page
     * items and the theme's voice commands, plus mediaInfo when one can be found.
     */
    private JSONObject buildContextInfo() throws JSONException {
        JSONObject params = new JSONObject();
        params.put("userInfo", buildUser());
        JSONObject scenarioInfo = new JSONObject();
        JSONObject sysInfo = new JSONObject();
        AudioManager audioManager = (AudioManager) StbApp.sApp.getSystemService(Context.AUDIO_SERVICE);
        sysInfo.put("volume", SysUtils.getLastAudibleStreamVolume(audioManager, AudioManager.STREAM_MUSIC));
        sysInfo.put("maxVolume", audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        scenarioInfo.put("sysInfo", sysInfo);
        String scenario = getScenario();
        scenarioInfo.put("scenario", scenario);
        scenarioInfo.put("pageItems", buildPageItems());
        scenarioInfo.put("cmdList", toJSONArray(AIVoiceHandler.sMe.getVoiceSceneCommandList()));
        params.put("scenarioInfo", scenarioInfo);
        params.put("scenetype", "0");

        // mediaInfo comes from the foreground activity's "f02" pull reply when it supports
        // multiscreen. Otherwise it comes from the "host.mediainfo.<scenario>" memory entry, a key
        // that reads "host.mediainfo.null" when the scenario is null. Unparseable entries are
        // logged and left out.
        Activity curActivity = StbApp.sApp.getCurrentActivity();
        if (curActivity instanceof IMultiScreenInterface) {
            WSMessage wsMessage = new WSMessage("f02");
            IMultiScreenInterface activity = (IMultiScreenInterface) curActivity;
            activity.handlePullRequest(wsMessage);
            params.put("mediaInfo", wsMessage.jobj);
        } else {
            String mediaInfo = KVStore.defaultStore().getMemKV("host.mediainfo." + scenario);
            if (!TextUtils.isEmpty(mediaInfo)) {
                try {
                    params.put("mediaInfo", new JSONObject(mediaInfo));
                } catch (JSONException e) {
                    Log.w(TAG, "failed to parse mediaInfo " + mediaInfo, e);
                }
            }
        }
        return params;
    }

    /**
     * A null list yields an empty array; a command whose fields fail to serialize is skipped by
     * the continue, so only complete entries are added.
     */
    private JSONArray toJSONArray(List<ThemeManager.VoiceSceneCommand> voiceSceneCommandList) {
        JSONArray array = new JSONArray();
        if (voiceSceneCommandList != null) {
            for (ThemeManager.VoiceSceneCommand command : voiceSceneCommandList) {
                JSONObject json = new JSONObject();
                try {
                    json.put("intent", command.intent);
                    JSONArray kwds = new JSONArray();
                    for (String it : command.keywords) {
                        kwds.put(it);
                    }
                    json.put("keywords", kwds);
                } catch (JSONException e) {
                    continue;
                }
                array.put(json);
            }
        }
        return array;
    }

    /**
     * When there are no window views, the object is returned empty, without "items" or "total".
     */
    private JSONObject buildPageItems() throws JSONException {
        JSONObject pageItems = new JSONObject();
        JSONArray items = dumpVisibleItems();
        if (items == null) {
            return pageItems;
        }
        pageItems.put("items", items);
        pageItems.put("total", items.length());
        return pageItems;
    }

    /**
     * The view cache is cleared first and only replaced after the whole dump succeeds, so a null
     * view list or a JSONException leaves HomedVoiceAction with no cache.
     */
    private JSONArray dumpVisibleItems() throws JSONException {
        List<View> views = ScreenUtils.getWindowManagerViews();
        HomedVoiceAction.setViewCache(null);
        if (views == null) {
            return null;
        }
        List<JSONObject> items = new ArrayList<>();
        Map<String, WeakReference<View>> cache = new ConcurrentHashMap<>();
        // The window list is copied before iterating. Only views that currently have window focus
        // are walked.
        for (View view : new ArrayList<>(views)) {
            if (view.hasWindowFocus()) {
                dumpTree(items, view, cache);
            }

        }
        // sort items top to bottom, then left to right
        Collections.sort(items, (o1, o2) -> {
            // For example, items at (100,50) and (20,80) sort by y, so the first comes first;
            // items at (30,50) and (10,50) share y and sort by x, so (10,50) comes first.
            int x1 = o1.optJSONObject("layout").optInt("x");
            int y1 = o1.optJSONObject("layout").optInt("y");
            int x2 = o2.optJSONObject("layout").optInt("x");
            int y2 = o2.optJSONObject("layout").optInt("y");
            if (y1 == y2) {
                return Integer.compare(x1, x2);
            } else {
                return Integer.compare(y1, y2);
            }
        });
        JSONArray array = new JSONArray();
        for (JSONObject it : items) {
            // Ids are 1-based in sorted order, so the third item from the top-left gets id 3.
            it.put("id", array.length() + 1);
            array.put(it);
        }
        // The cache maps each reported name to a weak reference, so holding it does not keep views
        // alive.
        HomedVoiceAction.setViewCache(cache);
        return array;
    }

    /**
     * True for a focusable plain view, a focusable group with no children, or a focusable group
     * none of whose children contains anything focusable. A focusable row holding a focusable
     * button is not a leaf.
     */
    public static boolean isLeafFocusable(View view) {
        if (!view.isFocusable()) {
            return false;
        }
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            if (vg.getChildCount() == 0) {
                return true;
            }
            for (int i = 0; i < vg.getChildCount(); i++) {
                View v = vg.getChildAt(i);
                if (v.hasFocusable()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Walks children before their parent, so descendants are added to items ahead of their
     * containers; the sort later reorders them by position.
     */
    private void dumpTree(List<JSONObject> items, View view, Map<String, WeakReference<View>> cache) throws JSONException {
        if (view instanceof HomedProgramView) {
            // HACK: skip subview of program view
        } else {
            // A null, INVISIBLE or GONE view stops the walk here, so none of its descendants are
            // reported. A program view skips this check and is tested at the next step.
            if (!(view != null && view.getVisibility() == View.VISIBLE)) {
                return;
            }

            if (view instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) view;
                for (int i = 0; i < vg.getChildCount(); i++) {
                    dumpTree(items, vg.getChildAt(i), cache);
                }
            }
        }

        // A candidate must be VISIBLE and either a focusable leaf or clickable, so a clickable
        // container can be reported along with its children.
        if (view.getVisibility() == View.VISIBLE && (isLeafFocusable(view) || view.isClickable())) {
            Rect rect = new Rect();
            boolean visible = view.getGlobalVisibleRect(rect);
            int width = rect.width();
            int height = rect.height();
            int h = view.getHeight(), w = view.getWidth();
            // Each hidden dimension must be under the larger of a quarter of its size and
            // maxShift. For example, with w=200, h=40 and maxShift=30, a 160x40 visible rect
            // passes (40<50, 0<30), but 140x40 fails (60≥50). Program views that display focus are
            // kept regardless.
            if ((visible && w - width < Math.max(w * 0.25f, maxShift) && h - height < Math.max(h * 0.25f, maxShift))
                    || (view instanceof HomedProgramView && ((HomedProgramView) view).displayFocus())) {
                JSONObject item = new JSONObject();
                List<String> names = new ArrayList<>();
                // Returns the view's best text and fills names with every descendant text scoring
                // above 1.
                String name = retrieveText(view, true, names);
                int[] location = new int[2];
                view.getLocationInWindow(location);
                item.put("name", name);
                // The view's own toString serves as an identifying string for the entry.
                item.put("index", view.toString());
                JSONObject layout = new JSONObject();
                // x and y are window coordinates, while w and h are the view's full size, not its
                // clipped size.
                layout.put("x", location[0]);
                layout.put("y", location[1]);
                layout.put("w", w);
                layout.put("h", h);
                item.put("layout", layout);
                // The main name always overwrites any earlier view stored under it. Extra names
                // are stored only when still free, so views dumped earlier keep them. For example,
                // with name "Movies" and names ["Movies","New"], "Movies" is skipped as already
                // cached and the item is named "Movies|New".
                if (!TextUtils.isEmpty(name)) {
                    cache.put(name, new WeakReference<>(view));
                    StringBuilder sb = new StringBuilder();
                    sb.append(name);
                    for (String it : names) {
                        if (cache.containsKey(it)) {
                            continue;
                        }
                        cache.put(it, new WeakReference<>(view));
                        if (sb.length() > 0) {
                            sb.append("|");
                        }
                        sb.append(it);
                    }
                    item.put("name", sb.toString());
                }
                items.add(item);
            }
        }
    }

    /**
     * Checks, in order: a TextView's text, a program view's program name, an ItemHolder tag's
     * program name, and, when recursive, the best child text of a group. Other views yield null.
     */
    private String retrieveText(View view, boolean recuresive, List<String> names) {
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            return textView.getText().toString();
        } else if (view instanceof HomedProgramView) {
            Program program = ((HomedProgramView) view).mData;
            if (program != null) {
                return program.name;
            }
        } else if (view.getTag() instanceof ItemHolder) {
            Program program = ((ItemHolder) view.getTag()).data;
            if (program != null) {
                return program.name;
            }
        } else if (recuresive && view instanceof ViewGroup) {
            // Keeps the highest-scoring child text, and the first one on a tie since the test is
            // strict. A digits-only text such as "123" scores 1, so it can still win against
            // nothing but is never added to names.
            int score = 0;
            String ret = null;
            ViewGroup vg = (ViewGroup) view;
            for (int i = 0; i < vg.getChildCount(); i++) {
                View v = vg.getChildAt(i);
                String text = retrieveText(v, true, names);
                if (!TextUtils.isEmpty(text)) {
                    int s = textScore(text);
                    if (s > 1) {
                        names.add(text);
                    }
                    if (s > score) {
                        ret = text;
                        score = s;
                    }
                }
            }
            return ret;
        }
        return null;
    }

    /**
     * Starts at 1 and adds 2 for each CJK ideograph and 1 for each other letter, while digits,
     * spaces and punctuation add nothing. For example, "TV 2" scores 1+1+1=3, two ideographs score
     * 5, and an empty or null text scores 0.
     */
    public static int textScore(String text) {
        if (TextUtils.isEmpty(text)) {
            return 0;
        }
        int score = 1, length = text.length();
        for (int i = 0; i < length; i++) {
            char c = text.charAt(i);
            Character.UnicodeBlock block = Character.UnicodeBlock.of(c);

            if (Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS.equals(block)
                    || Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS.equals(block)
                    || Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A.equals(block)
            ) { // 汉字
                score += 2;
            } else if (Character.isLetter(c)) {
                score += 1;
            }
        }
        return score;
    }

    /**
     * Android's JSONObject.put drops the key when the value is null, so any unset field here is
     * simply omitted from the user object.
     */
    private static JSONObject buildUser() throws JSONException {
        JSONObject user = new JSONObject();
        user.put("user_id", HomedDataManager.getUserId());
        // Login fields are sent only when logged in, and cloud fields only when a cloud login
        // response with a result exists.
        if (StbApp.isLogin()) {
            user.put("accesstoken", StbApp.currentLogin.access_token);
            user.put("role_id", StbApp.currentLogin.mode_id);
            user.put("userlabel", StbApp.currentLogin.userlabel_id);
            user.put("home_id", StbApp.currentLogin.home_id);
            user.put("device_id", StbApp.currentLogin.device_id);
            user.put("region_id", StbApp.currentLogin.regioncode);
            user.put("last_logged_ip", StbApp.currentLogin.last_logged_ip);
            if (StbApp.currentLogin.header_params instanceof Map) {
                user.put("user_group", ((Map) StbApp.currentLogin.header_params).get("i_user_group"));
            }
        }
        user.put("device_type", HomedDataManager.getDeviceType());
        user.put("device_no", HomedDataManager.getDeviceNo());
        user.put("domain", HomedDataManager.getHost());
        if (CloudApi.loginResp != null && CloudApi.loginResp.result != null) {
            user.put("cloud_token", CloudApi.loginResp.result.access_token);
            user.put("cloud_account_id", CloudApi.loginResp.result.account_id);
            if (CloudApi.loginResp.result.user != null) {
                user.put("cloud_user_id", CloudApi.loginResp.result.user.user_id);
            }
        }
        user.put("tvid", SysUtils.getDeviceId());
        user.put("is_sys_uid", HomedDataManager.isSystemUser());
        user.put("player_type", "proxy");
        user.put("dongle_type", DongleManager.sMe.currentDeviceType);
        user.put("live_chnl_source", CloudChannelDSM.channelListSource);
        // Remote info comes from the dongle's last remote MAC, with its type when the dongle knows
        // its state; the else branch uses the first connected HID device.
        String lastRcMac = DongleManager.sMe.protocol.lastRcMac;
        if (!TextUtils.isEmpty(lastRcMac)) {
            DongleProtocol.BTDeviceState rcState = DongleManager.sMe.protocol.getDeviceState(lastRcMac);
            if (rcState != null) {
                user.put("rc_type", rcState.type);
            }
            user.put("rc_mac", lastRcMac);
        } else {
            // fall back to the first connected bluetooth HID device
            List<BluetoothDevice> devices = BluetoothHidUtils.getConnectedHidDevices(StbApp.sApp);
            if (devices != null && devices.size() > 0) {
                BluetoothDevice device = devices.get(0);
                user.put("rc_mac", device.getAddress());
                user.put("rc_name", device.getName());
            }
        }
        user.put("appid", SysUtils.getSysSpProp("ipanel.app.id"));
        return user;
    }

    /**
     * One WebSocket connection. sessionId is renewed on each START and read by sendText;
     * ragBuilder accumulates RAG fragments until the next TEXT reply.
     */
    private class AsrClient extends WebSocketClient {
        String sessionId;
        StringBuilder ragBuilder;

        public AsrClient(URI serverURI) {
            super(serverURI);
        }

        /**
         * Runs on the WebSocket library's thread. START goes out only if asrInit is still in
         * effect, and the notify wakes the work thread waiting in asrInit. Event registration is
         * undone in onClose.
         */
        @Override
        public void onOpen(ServerHandshake handshakedata) {
            Log.i(TAG, "WS Opened asrState = " + asrState);
            if (asrState != -1) {
                sendStartMessage();
                synchronized (this) {
                    asrClient.notifyAll();
                }
            }
            OttoUtils.registerOnUiThread(AsrClient.this);
        }

        /**
         * Host-state type 6 sends a SCENARIO update with volume, scenario and, for multiscreen
         * activities, media info. Unlike START, it carries no user info or page items and has no
         * memory-store media fallback.
         */
        @Subscribe
        public void onHostState(OttoHostState e) {
            if (e.type == 6) {
                try {
                    JSONObject json = new JSONObject();
                    json.put("action", "SCENARIO");
                    JSONObject scenarioInfo = new JSONObject();
                    JSONObject sysInfo = new JSONObject();
                    AudioManager audioManager = (AudioManager) StbApp.sApp.getSystemService(Context.AUDIO_SERVICE);
                    sysInfo.put("volume", SysUtils.getLastAudibleStreamVolume(audioManager, AudioManager.STREAM_MUSIC));
                    sysInfo.put("maxVolume", audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
                    scenarioInfo.put("sysInfo", sysInfo);
                    scenarioInfo.put("scenario", getScenario());
                    json.put("scenarioInfo", scenarioInfo);
                    json.put("scenetype", "0");
                    Activity curActivity = StbApp.sApp.getCurrentActivity();
                    if (curActivity instanceof IMultiScreenInterface) {
                        WSMessage wsMessage = new WSMessage("f02");
                        IMultiScreenInterface activity = (IMultiScreenInterface) curActivity;
                        activity.handlePullRequest(wsMessage);
                        json.put("mediaInfo", wsMessage.jobj);
                    }
                    String msg = json.toString();
                    Log.d(TAG, "onHostState send SCENARIO msg: " + msg);
                    send(msg);
                } catch (Exception e1) {
                    Log.w(TAG, e1);
                }
            }
        }

        public void sendEndMessage() {
            try {
                JSONObject json = new JSONObject();
                json.put("action", "END");
                String msg = json.toString();
                Log.d(TAG, "send end msg: " + msg);
                send(msg);
            } catch (Exception e) {
                Log.w(TAG, e);
            }
        }

        /**
         * Each START makes a fresh UUID session id. The keys of the start_params JSON are copied
         * last, so they replace built fields; for example, {"sample":8000} replaces 16000. A bad
         * start_params is only logged, but any other failure is logged and no START is sent.
         */
        public void sendStartMessage() {
            try {
                JSONObject json = new JSONObject();
                json.put("accesstoken", HomedDataManager.getToken());
                // With no model_name, the null value leaves the key out.
                json.put("model_name", options != null ? options.get("model_name") : null);
                json.put("session_id", sessionId = UUID.randomUUID().toString());
                json.put("format", "pcm");
                json.put("sample", 16000);
                json.put("action", "START");
                json.put("context_info", buildContextInfo());

                if (options != null) {
                    String avatar_session_id = options.get(AVATAR_SESSION_ID);
                    if (!TextUtils.isEmpty(avatar_session_id)) {
                        json.put(AVATAR_SESSION_ID, avatar_session_id);
                        json.put("agent_type", 1);
                        json.put("send_to_avatar", 1);
                    }
                    String extParams = options.get("start_params");
                    if (!TextUtils.isEmpty(extParams)) {
                        try {
                            JSONObject extJson = new JSONObject(extParams);
                            for (Iterator<String> it = extJson.keys(); it.hasNext(); ) {
                                String key = it.next();
                                json.put(key, extJson.get(key));
                            }
                        } catch (Exception e1) {
                            Log.w(TAG, "failed to parse " + extParams, e1);
                        }
                    }
                }
                String startMsg = json.toString();
                Log.d(TAG, "send start msg, session_id = " + sessionId);
                send(startMsg);
            } catch (Exception e) {
                Log.w(TAG, e);
            }
        }

        @Override
        public void onMessage(ByteBuffer bytes) {
            // Binary frames are posted to the work thread, so playback is ordered with resampling
            // and teardown; unlike text frames, they are not checked against the current client.
            workHandler.post(() -> onPcmOut(bytes));
        }

        @Override
        public void onMessage(String message) {
            Log.d(TAG, "WS onMessage " + message);
            // Drops replies from a client that has since been replaced or cleared.
            if (asrClient != this) {
                Log.d(TAG, "drop unmatch message");
                return;
            }
            try {
                // Replies are parsed only while a listener is set, and only those whose "from" is
                // PROCESS are acted on; a missing required field throws and is logged below.
                if (onVoiceResultListener != null) {
                    JSONObject jobj = new JSONObject(message);
                    String from = jobj.getString("from");
                    if ("PROCESS".equals(from)) {
                        String type = jobj.getString("type");
                        if ("TEXT".equals(type)) {
                            // A TEXT reply ends any RAG stream, so the next RAG fragment starts a
                            // new hint.
                            ragBuilder = null;
                            String text_type = jobj.optString("text_type");
                            String text = jobj.getString("text");
                            // FIN reports code 0, or -1 when the text equals the server's fixed
                            // empty-result text; MID reports 1 for a partial result; EMPTY reports
                            // -1.
                            if ("FIN".equals(text_type) || text_type == null) {
                                onVoiceResultListener.onAsrResult("识别结果为空".equals(text) ? -1 : 0, text, HOMED);
                            } else if ("MID".equals(text_type)) {
                                onVoiceResultListener.onAsrResult(1, text, HOMED);
                            } else if ("EMPTY".equals(text_type)) {
                                onVoiceResultListener.onAsrResult(-1, text, HOMED);
                            }
                        } else if ("INTENT".equals(type)) {
                            JSONObject intent_reply = jobj.getJSONObject("intent_reply");
                            onVoiceResultListener.onNlpResult(0, intent_reply.toString(), HOMED);
                        } else if ("ACTION".equals(type)) {
                            JSONObject intent_reply = jobj.getJSONObject("intent_reply");
                            HomedVoiceAction.handle(intent_reply);
                        } else if ("RAG".equals(type)) {
                            // Fragments are appended and the whole text so far is shown; "Hel"
                            // then "lo" shows "Hel" and then "Hello".
                            String text = jobj.getString("text");
                            if (ragBuilder == null) {
                                ragBuilder = new StringBuilder();
                            }
                            ragBuilder.append(text);
                            AIVoiceHandler.sMe.updateHint(ragBuilder.toString());
                        } else if ("ERROR".equals(type)) {
                            // Code and message are joined with a space and reported as a failed
                            // result (-1) behind a fixed prefix.
                            String err = jobj.optInt("code") + " " + jobj.optString("msg");
                            onVoiceResultListener.onAsrResult(-1, "语音服务异常: " + err, HOMED);
                        }
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "failed to parse message ", e);
            }
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            Log.d(TAG, "WS onClose code=" + code + ", reason=" + reason + ", remote=" + remote);
            OttoUtils.unregister(AsrClient.this);
            // Clears the shared field only when it still points here, so closing an old client
            // cannot drop a newer one.
            if (asrClient == this) {
                Log.d(TAG, "clear asrClient");
                asrClient = null;
            }
        }

        @Override
        public void onError(Exception ex) {
            Log.d(TAG, "WS onError", ex);
        }

        /**
         * Both send only while open; otherwise the END or the audio chunk is silently dropped.
         */
        public void onPushEnd() {
            if (isOpen()) {
                sendEndMessage();
            }
        }

        public void push(byte[] buffer, int offset, int length) {
            if (isOpen()) {
                send(ByteBuffer.wrap(buffer, offset, length));
            }
        }
    }

    /**
     * Goes through sendText, so the current session id is added.
     */
    public void sendCancelHint() {
        JSONObject json = new JSONObject();
        try {
            json.put("action", "CANCEL_HINT");
            String msg = json.toString();
            Log.d(TAG, "sendCancelHint json = " + msg);
            sendText(msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing without a client or with empty text. Any send pushes back the 30 s idle
     * disconnect. When a session exists and the text is a JSON object, its session_id is set or
     * replaced; non-JSON text is sent unchanged. This runs on the caller's thread, not the work
     * thread.
     */
    public void sendText(String str) {
        if (asrClient == null || TextUtils.isEmpty(str)) {
            return;
        }
        resetDisconnectMsg();
        if (!TextUtils.isEmpty(asrClient.sessionId)) {
            try {
                JSONObject json = new JSONObject(str);
                json.put("session_id", asrClient.sessionId);
                str = json.toString();
            } catch (JSONException e) {
                Log.w(TAG, "failed to parse " + str);
            }
        }
        asrClient.send(str);
    }

    /**
     * Decodes the Base64 text and sends the bytes as a binary frame, again pushing back the idle
     * disconnect.
     */
    public void sendBinary(String text) {
        if (asrClient == null) {
            return;
        }
        byte[] bytes = Base64.decodeBase64(text);
        if (asrClient != null) {
            resetDisconnectMsg();
            asrClient.send(bytes);
        }
    }

    @Override
    public void asrPushData(byte[] buffer, int offset, int length) {
        // The slice is copied before posting, so later reuse of the caller's buffer cannot change
        // the queued audio.
        byte[] audioData = new byte[length];
        System.arraycopy(buffer, offset, audioData, 0, length);
        workHandler.post(() -> {
            if (asrClient != null) {
                // 做采样率调整
                byte[] b = Resample.resample(audioData, length, false, BaseVideoTalkHandler.MIC_SAMPLE_RATE, 16000);
                // Sends the resampled array's full length, or the original length when Resample
                // hands back the same array.
                int len = b != audioData ? b.length : length;
                asrClient.push(b, 0, len);
            }
        });
    }

    /**
     * Decodes Base64 PCM on the work thread and plays it exactly like a received binary reply.
     */
    public void testPcmOut(String text) {
        workHandler.post(() -> {
            byte[] return_buffer = Base64.decodeBase64(text);
            Log.d(TAG, "testPcmOut len = " + return_buffer.length + ", strlen=" + text.length());
            onPcmOut(ByteBuffer.wrap(return_buffer));
        });
    }

    /**
     * Each buffer pushes back both the idle disconnect and the playback-idle release. The track is
     * built at 16 kHz, mono, 16-bit with the minimum buffer size, so incoming data must be in that
     * format.
     */
    private void onPcmOut(ByteBuffer byteBuffer) {
        resetDisconnectMsg();
        workHandler.removeMessages(MSG_PCM_OUT_IDLE);
        int sampleRate = 16000;
        if (audioTrack == null) {
            int channelConfig = AudioFormat.CHANNEL_OUT_MONO;
            int minSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
            Log.d(TAG, "onPcmOut create AudioTrack minSize = " + minSize + ", sampleRate = " + sampleRate);
            audioTrack = AudioTrackProxy.sFactory.create(AudioManager.STREAM_MUSIC, sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT, minSize, AudioTrack.MODE_STREAM, "scene=1");
            audioTrack.setVolume(1.0f);
            audioTrack.play();
        }
        // idle timeout: 1s after the playback time of this buffer
        long delay = 1000L + (1000L * byteBuffer.remaining()) / (sampleRate * 2);
        // Uses the buffer's backing array from its position, which the wrapped buffers here
        // provide.
        audioTrack.write(byteBuffer.array(), byteBuffer.position(), byteBuffer.remaining());
        workHandler.sendEmptyMessageDelayed(MSG_PCM_OUT_IDLE, delay);
    }

    /**
     * Removing before re-sending keeps a single pending disconnect, due 30 s after the latest
     * activity.
     */
    private void resetDisconnectMsg() {
        workHandler.removeMessages(MSG_DISCONNECT_ASR);
        workHandler.sendEmptyMessageDelayed(MSG_DISCONNECT_ASR, 30000);
    }

    @Override
    public void asrInit(String params) {
        super.asrInit(params);
        Log.d(TAG, "asrInit params = " + params);
        // Set on the caller's thread before posting, so an onOpen that arrives while the post is
        // queued already sees an active request.
        asrState = 0;
        // Cancelled for the whole session; asrEnd re-arms it.
        workHandler.removeMessages(MSG_DISCONNECT_ASR);
        workHandler.post(() -> {
            Log.d(TAG, "asrInit workHandler asrClient = " + asrClient + ", asrState = " + asrState);
            // A client that exists but is not open is discarded and replaced; an open one is
            // reused, and its START is sent directly.
            if (asrClient != null && !asrClient.isOpen()) { // close first
                asrClient.close();
                asrClient = null;
            }
            if (asrClient == null) {
                String wsUrl = getWSUrl();
                Log.d(TAG, "asrInit wsUrl = " + wsUrl);
                asrClient = new AsrClient(URI.create(wsUrl));
                // connect is asynchronous. The wait below blocks the work thread up to 1000 ms or
                // until onOpen notifies, so audio posted meanwhile queues behind it instead of
                // being dropped by a closed socket.
                asrClient.connect();
                synchronized (asrClient) {
                    try {
                        Log.d(TAG, "asrInit wait for start complete " + wsUrl);
                        asrClient.wait(1000);
                        Log.d(TAG, "asrInit start completed");
                    } catch (InterruptedException e) {
                        Log.w(TAG, e);
                    }
                }
            } else if (asrClient.isOpen()) { // request asr
                asrClient.sendStartMessage();
            } else {
                Log.d(TAG, "asrInit asrClient is not open");
            }
        });
    }

    @Override
    public void asrEnd() {
        Log.d(TAG, "asrEnd");
        // Reset before posting, so a late onOpen will not send START for an ended session.
        asrState = -1;
        // Posted, so END follows any audio chunks already queued on the work thread.
        workHandler.post(() -> {
            if (asrClient != null && asrClient.isOpen()) {
                try {
                    asrClient.onPushEnd();
                } catch (Exception e) {
                    Log.w(TAG, e);
                }
            }
        });
        // Re-arms the idle disconnect, so an unused connection closes 30 s after the session ends.
        resetDisconnectMsg();
    }
}
