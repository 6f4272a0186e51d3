/*
 * Connects the plugin's voice hooks to Baidu's cloud services: streaming speech recognition over a
 * WebSocket, a one-shot HTTP recognition fallback, text-to-speech URLs, dialogue queries and
 * upload of contact numbers into a dynamic slot. Every HTTP request and every audio push runs as a
 * Runnable on one HandlerThread. That keeps calls through the shared sHelper, whose root URL is
 * reset before each request, from overlapping. A recognition session goes asrInit, then
 * asrPushData per chunk, then asrEnd; audio is resampled to 16 kHz, packed into frames by
 * AsrClient and sent, and results return through onVoiceResultListener. Separate speech and
 * dialogue access tokens are cached with their expiry times and refreshed on demand.
 */
package com.melsadex.ai.voice.baidu;

import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import cn.melsadex.android.net.http.RequestParams;
import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.util.Base64;
import cn.melsadex.android.util.HashUtils;
import cn.melsadex.android.util.IOUtils;

import com.melsadex.join.plugin.BaseAIVoiceHandler;
import com.melsadex.join.plugin.BaseVideoTalkHandler;
import com.melsadex.join.plugin.Resample;
import com.melsadex.join.protocol.a7.ServiceHelper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaiduVoiceHandler extends BaseAIVoiceHandler {
    public static final String TAG = BaiduVoiceHandler.class.getSimpleName();
    /**
     * Prefix for error codes given to listeners, followed by err_no for speech errors or by nlp_
     * and error_code for dialogue errors.
     */
    public static final String BAIDU_ERROR = "baidu_error_";

    /**
     * Builds one instance and passes it to the base class's register; the constructor already
     * starts its worker thread.
     */
    public static void start() {
        register(new BaiduVoiceHandler());
    }

    /**
     * Message code for the teardown that asrEnd schedules ten seconds out and asrInit cancels, so
     * a session started soon after can reuse the open socket.
     */
    static final int MSG_DISCONNECT_ASR = 1;

    /**
     * Root URL and content type are set just before each call, so every use sits inside a task on
     * the work thread.
     */
    private ServiceHelper sHelper;
    private HandlerThread workThread;
    private Handler workHandler;

    /**
     * Current streaming socket, or null. It is written by tasks on the work thread and cleared
     * from onClose, and AsrClient callbacks compare themselves against it to ignore replaced
     * sockets.
     */
    private AsrClient asrClient;
    /**
     * Set by config. syncContacts does nothing while it is null, and nlp adds the dynamic slot
     * only when it holds voip_slot.
     */
    private Map<String, String> options;

    /**
     * Body of the one-shot HTTP recognition request, sent by sHelper in JSON mode; len is the raw
     * PCM byte count and speech its Base64 text.
     */
    public static class AsrReq {
        public String format = "pcm";
        public int rate = 16000;
        public int dev_pid = 1537;
        public int channel = 1;
        public String token;
        public String cuid;
        public int len;
        public String speech;
    }

    /**
     * expires_in is in seconds; the ensure methods multiply it by 1000 to compare it with
     * elapsedRealtime milliseconds.
     */
    public static class TokenResp {
        public String access_token;
        public long expires_in;
    }

    /**
     * In asrPushData a non-empty result counts as success; otherwise err_no and err_msg are
     * reported.
     */
    public static class AsrResp {
        public String err_msg;
        public int err_no;
        public List<String> result;
        public String sn;
    }

    public static class NlpQueryInfo {
        public String type = "TEXT";
        public String source = "ASR";
    }

    /**
     * The remembered-skills list comes from splitting a comma-separated constant; chat history
     * starts empty for every request.
     */
    public static class NlpContext {
        public List<String> SYS_REMEMBERED_SKILLS = Arrays.asList(BaiduConst.NLP_SKILLS.split(","));
        public List<String> SYS_CHAT_HIST = new ArrayList<>();
    }

    /**
     * Maps a slot name to values injected for one query. nlp fills it with the device id, the same
     * id doSyncContacts uses as the dynamic dictionary id.
     */
    public static class NlpHyperParams {
        public Map<String, List<String>> dynamic_slots = new HashMap<>();
    }

    public static class NlpRequest {
        /**
         * Keyed by the skill id from voip_skill.
         */
        public Map<String, NlpHyperParams> hyper_params;
        public String query;
        public String user_id;
        public NlpQueryInfo query_info = new NlpQueryInfo();
    }
    /**
     * session_id carries the previous reply's value; log_id is a fresh UUID for each call.
     */
    public static class NlpReq {
        public String version = "2.0";
        public String service_id = BaiduConst.NLP_SERVICE_ID;
        public String session_id;
        public String log_id;
        public NlpContext context = new NlpContext();
        public NlpRequest request = new NlpRequest();
    }

    public static class NlpResult {
        public String session_id;
    }

    /**
     * Parsed with gson from the reply text in nlp; error_code 0 is success and the only case that
     * updates the session id.
     */
    public static class NlpResp {
        public int error_code;
        public String error_msg;
        public NlpResult result;
    }

    /**
     * Handles only the delayed disconnect by closing and dropping the socket. Returning false lets
     * the Handler also run its own handleMessage, which a plain Handler leaves empty.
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
            }
            return false;
        }
    };

    /**
     * Cached speech token and its expiry in elapsedRealtime milliseconds. One-shot recognition and
     * tts use it, and it is only read or written on the work thread.
     */
    private String asrToken;
    private long asrTokenExpireTime;

    /**
     * The worker thread is started before the Handler is built because getLooper returns null for
     * a thread that never started; workCB and every posted task then run on that looper.
     */
    public BaiduVoiceHandler() {
        sHelper = ServiceHelper.createOneHelper();
        sHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
        sHelper.allowTransform = false;

        workThread = new HandlerThread(TAG);
        workThread.start();
        workHandler = new Handler(workThread.getLooper(), workCB);
    }

    @Override
    public void config(Map<String, String> options) {
        this.options = options;
        Log.d(TAG, "config " + options);
    }

    /**
     * Posts the upload to the work thread; any exception, including a NumberFormatException when
     * voip_skill is missing, is logged and swallowed there.
     */
    @Override
    public void syncContacts(final List<String> mobiles) {
        if (options == null) return;
        if (mobiles == null) return;
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    doSyncContacts(mobiles);
                } catch (Exception e) {
                    Log.w(TAG, "syncContacts error", e);
                }
            }
        });
    }

    /**
     * Hashes the list's toString with MD5 and compares it with the hash saved by the last
     * completed run, so an unchanged list costs no requests. Order counts: [a, b] and [b, a] hash
     * differently.
     */
    protected void doSyncContacts(List<String> mobiles) throws JSONException {
        String newMd5 = HashUtils.calcMD5(mobiles.toString());
        String md5 = SysUtils.getSysSpProp("ai.baidu.contact_hash");
        Log.d(TAG, "contacts md5 = " + newMd5 + ", last = " + md5);

        if (TextUtils.equals(newMd5, md5)) return;

        String slotName = options.get("voip_slot");
        String skillId = options.get("voip_skill");

        // Slot calls need the dialogue token, not the speech one.
        if (!ensureNlpToken()) {
            Log.i(TAG, "failed to get nlp token");
            return;
        }

        String dictId = deviceId;

        sHelper.setRootUrl("https://aip.baidubce.com/rpc/2.0/unit/v3/slot/list?access_token=" + nlpToken);
        sHelper.setContentType("application/json");

        // Asks for the first page of 20 slots only; a slot beyond it is not found and the sync
        // stops below.
        JSONObject req = new JSONObject();
        req.put("skillId", Long.parseLong(skillId));
        req.put("pageNo", 1);
        req.put("pageSize", 20);

        String rawReq = req.toString();
        Log.d(TAG, "slot/list req = " + rawReq);
        String ret = sHelper.callServiceSync(context, rawReq, String.class);
        Log.d(TAG, "slot list = " + ret);

        Long slotId = null;

        {
            JSONArray jsa = new JSONObject(ret).getJSONObject("result").getJSONArray("slots");
            // Every slot is checked, so if two share the name the last one's id wins.
            for (int i = 0; i < jsa.length(); i++) {
                JSONObject jobj = jsa.getJSONObject(i);
                if (TextUtils.equals(slotName, jobj.getString("slotName"))) {
                    slotId = jobj.getLong("slotId");
                }
            }
        }

        // Stopping here saves no hash, so the next call tries again.
        if (slotId == null) {
            Log.i(TAG, "failed to find slot " + slotName);
            return;
        }

        if (TextUtils.equals(newMd5, md5)) {
            sHelper.setRootUrl("https://aip.baidubce.com/rpc/2.0/unit/v3/slot/dynamicValue?access_token=" + nlpToken);

            JSONObject req1 = new JSONObject();
            req1 .put("skillId", Long.parseLong(skillId));
            req1 .put("slotId", slotId);
            req1 .put("dynamicDictId", dictId);
            req1 .put("pageNo", 1);
            req1 .put("pageSize", 200);
            String rawReq1 = req1 .toString();
            Log.d(TAG, "slot/dynamicValue req = " + rawReq1);
            String ret1 = sHelper.callServiceSync(context, rawReq1, String.class);

            Log.d(TAG, "slot/dynamicValue = " + ret1);
        } else {
            // Empties the device's dictionary for this slot, then adds each number with its own
            // request, all under the device id as dictionary id.
            sHelper.setRootUrl("https://aip.baidubce.com/rpc/2.0/unit/v3/slot/clearDynamicValue?access_token=" + nlpToken);

            JSONObject req1 = new JSONObject();
            req1 .put("skillId", Long.parseLong(skillId));
            req1 .put("slotId", slotId);
            req1 .put("dynamicDictId", dictId);

            String ret1 = sHelper.callServiceSync(context, req1 .toString(), String.class);

            Log.d(TAG, "clear dict ret = " + ret1);

            for (String mobile : mobiles) {
                sHelper.setRootUrl("https://aip.baidubce.com/rpc/2.0/unit/v3/slot/addDynamicValue?access_token=" + nlpToken);

                JSONObject req2 = new JSONObject();
                req2.put("skillId", Long.parseLong(skillId));
                req2.put("slotId", slotId);
                req2.put("dynamicDictId", dictId);
                req2.put("slotValue", mobile);

                String ret2 = sHelper.callServiceSync(context, req2.toString(), String.class);

                Log.d(TAG, "add value " + mobile + " ret = " + ret2);
            }
            Log.d(TAG, "syncContact done save md5 " + newMd5);
            // Saved only after the loop ends; an exception part way leaves the old hash, so the
            // next sync redoes the full clear-and-add.
            SysUtils.setSysSpProp("ai.baidu.contact_hash", newMd5);
        }
    }

    /**
     * Returns true with the cached token until elapsedRealtime passes the stored expiry, then
     * fetches again. Example: expires_in 3600 fetched at elapsedRealtime 10,000 sets the expiry to
     * 3,610,000. A failed fetch returns false and keeps the old token.
     */
    private boolean ensureAsrToken() {
        if (TextUtils.isEmpty(asrToken) || SystemClock.elapsedRealtime() > asrTokenExpireTime) {
            TokenResp resp = getToken(BaiduConst.AppKey, BaiduConst.SecretKey);
            if (resp == null || resp.access_token == null) return false;
            this.asrToken = resp.access_token;
            asrTokenExpireTime = SystemClock.elapsedRealtime() + resp.expires_in * 1000;
            return true;
        }
        return true;
    }

    /**
     * Client-credentials request with the given key pair; both callers treat a null reply or a
     * missing access_token as failure.
     */
    private TokenResp getToken(String appKey, String secretKey) {
        sHelper.setRootUrl("https://aip.baidubce.com/oauth/2.0/token");

        RequestParams params = new RequestParams();
        params.put("grant_type", "client_credentials");
        params.put("client_id",appKey);
        params.put("client_secret", secretKey);

        return sHelper.callServiceSync(context, params, TokenResp.class);
    }

    private String nlpToken;
    private long nlpTokenExpireTime;

    /**
     * Same caching as ensureAsrToken, with the dialogue key pair and its own fields.
     */
    private boolean ensureNlpToken() {
        if (TextUtils.isEmpty(nlpToken) || SystemClock.elapsedRealtime() > nlpTokenExpireTime) {
            TokenResp resp = getToken(BaiduConst.AppKey_nlp, BaiduConst.SecretKey_nlp);
            if (resp == null || resp.access_token == null) return false;
            this.nlpToken = resp.access_token;
            nlpTokenExpireTime = SystemClock.elapsedRealtime() + resp.expires_in * 1000;
            return true;
        }
        return true;
    }

    /**
     * asrStateError blocks the one-shot fallback in asrPushData and keeps onOpen from sending
     * START; asrEnd and a failed fallback reply set it, asrInit resets it to none.
     */
    private static final int asrStateNone = 0;
    private static final int asrStateError = -1;
    private int asrState = asrStateNone;

    @Override
    public void asrInit(String params) {
        try {
            // Resampled audio is dumped to pcm_baidu.dat only when the debug path property names a
            // directory holding mic_cfg; any failure just leaves os unset.
            String path = System.getProperty("ipanel.debug.path");
            if (!TextUtils.isEmpty(path) && new File(path, "mic_cfg").exists()) {
                os = new BufferedOutputStream(new FileOutputStream(new File(path, "pcm_baidu.dat")));
            }
        } catch (Exception e) {
            ;
        }
        // Reset on the caller's thread before posting, so chunks pushed right after asrInit may
        // use the fallback again.
        asrState = 0;
        // Cancels a pending teardown from the last asrEnd so an open socket survives into this
        // session.
        workHandler.removeMessages(MSG_DISCONNECT_ASR);
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                // A socket that exists but is not open is closed and replaced; each new one gets a
                // random sn query value.
                if (asrClient != null) {
                    if (!asrClient.isOpen()) {
                        asrClient.close();
                        asrClient = null;
                    }
                }
                if (asrClient == null) {
                    asrClient = new AsrClient(URI.create("wss://vop.baidu.com/realtime_asr?sn=" + UUID.randomUUID().toString()));
                    asrClient.connect();
                } else if (asrClient.isOpen()) { // 可能通道被reuse 了
                    asrClient.sendStartMessage();
                }
            }
        });
    }


    /**
     * Debug dump stream opened by asrInit and closed by asrEnd; null when dumping is off.
     */
    BufferedOutputStream os = null;

    @Override
    public void asrPushData(final byte[] origData, final int offset, int origLen) {
        // Copies only when offset is non-zero, so with offset 0 the caller's array passes straight
        // through.
        final byte[] src = offset == 0 ? origData : Arrays.copyOfRange(origData, offset, offset + origLen);
        final byte[] pcm = Resample.resample(src, origLen, false, BaseVideoTalkHandler.MIC_SAMPLE_RATE, 16000);
        // Uses the new array's full length if Resample returned one, else the original length.
        // pushOffset keeps the caller's offset only when the caller's own array reaches the
        // socket: offset 0 without resampling pushes origData from 0 for origLen bytes, while
        // offset 100 pushes a copy from 0.
        int len = pcm != src ? pcm.length : origLen;
        final int pushOffset = pcm == origData ? offset : 0;

        if (os != null) {
            try {
                os.write(pcm);
            } catch (IOException e) {
            }
        }

        final int nDatLen = len;
        // Queued behind asrInit's task, so a socket created there is seen here. With a socket the
        // chunk is buffered and may be sent; without one, this chunk alone goes out as a one-shot
        // HTTP request.
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                AsrClient client = asrClient;
                if (client != null) {
                    client.push(pcm, pushOffset, nDatLen);
                    return;
                }
                if (!ensureAsrToken()) {
                    Log.d(TAG, "failed to get token");
                    return;
                }
                // After an error reply or asrEnd, chunks still queued with no socket are dropped
                // rather than sent over HTTP.
                if (asrState == asrStateError) return;
                Log.d(TAG, "asr start");
                sHelper.setRootUrl("https://vop.baidu.com/server_api");
                sHelper.setContentType("application/json");
                AsrReq req = new AsrReq();
                req.cuid = deviceId;
                req.len = pcm.length;
                req.token = asrToken;
                req.speech = Base64.encodeBase64String(pcm, false);

                AsrResp resp = sHelper.callServiceSync(context, req, AsrResp.class);

                Log.d(TAG, "asr end resp =" + resp);
                // A null reply reports nothing. A non-empty result list is reported as status 0
                // with its toString, for example [hello]; anything else is reported as -1 and
                // stops later fallback requests.
                if (resp != null && onVoiceResultListener != null) {
                    if (resp.result != null && resp.result.size() > 0) {
                        onVoiceResultListener.onAsrResult(0, resp.result.toString(), resp.sn);
                    } else {
                        String errCode = BAIDU_ERROR + resp.err_no;
                        onVoiceResultListener.onAsrResult(-1, "[" + errCode + "] " + resp.err_msg, errCode);
                        asrState = asrStateError;
                    }
                }
            }
        });
    }

    /**
     * Marks the session ended at once on the caller's thread, so queued fallback chunks are
     * skipped. Then, on the work thread, it flushes the partial frame and sends FINISH, and it
     * schedules the socket to close after ten seconds unless asrInit cancels that first.
     */
    @Override
    public void asrEnd() {
        IOUtils.closeSilently(os);
        asrState = asrStateError;
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                if (asrClient != null && asrClient.isOpen()) {
                    try {
                        // The partial frame goes out before FINISH, so its audio is not sent after
                        // the end marker.
                        asrClient.onPushEnd();
                        JSONObject json = new JSONObject();
                        json.put("type", "FINISH");
                        String msg = json.toString();
                        Log.d(TAG, "send end msg: " + msg);
                        asrClient.send(msg);
                    } catch (Exception e) {
                        Log.w(TAG, e);
                    }
                }
            }
        });

        workHandler.removeMessages(MSG_DISCONNECT_ASR);
        workHandler.sendEmptyMessageDelayed(MSG_DISCONNECT_ASR, 1000 * 10);
    }


    /**
     * Uses the speech token. No audio is fetched here: a URL holding the token, device id and text
     * is built and passed to onTtsResult with status 0, and the listener handles playback.
     */
    @Override
    public void tts(final String msg) {
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!ensureAsrToken()) {
                    Log.d(TAG, "failed to get token for tts");
                    return;
                }
                String url;
                try {
                    Uri.Builder builder = Uri.parse("https://tsn.baidu.com/text2audio").buildUpon();
                    builder.appendQueryParameter("aue", "3");
                    builder.appendQueryParameter("tok", asrToken);
                    builder.appendQueryParameter("cuid", deviceId);
                    builder.appendQueryParameter("ctp", "1");
                    builder.appendQueryParameter("lan", "zh");
                    builder.appendQueryParameter("tex", URLEncoder.encode(msg, "UTF-8"));
                    url = builder.build().toString();

                    if (onVoiceResultListener != null) {
                        onVoiceResultListener.onTtsResult(0, url, msg);
                    }
                } catch (UnsupportedEncodingException e) {
                    Log.w(TAG, e);
                    return;
                }
            }
        });
    }

    /**
     * Starts empty and takes the session_id from each successful reply, so consecutive queries
     * share dialogue state; an error reply leaves it as it was.
     */
    private String nlpSessionId = "";

    @Override
    public void nlp(final String query, final String dstSkills) {
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!ensureNlpToken()) {
                    Log.d(TAG, "failed to get nlp token");
                    return;
                }

                Log.d(TAG, "nlp start");
                sHelper.setRootUrl("https://aip.baidubce.com/rpc/2.0/unit/service/chat?access_token=" + nlpToken);

                NlpReq req = new NlpReq();
                req.session_id = nlpSessionId;
                req.request.user_id = deviceId;
                req.request.query = query;
                req.log_id = UUID.randomUUID().toString();
                // The dynamic slot is sent only when options are set, a device id exists and
                // voip_slot is configured.
                if (options != null && SysUtils.hasDeviceId()) {
                    String slotName = options.get("voip_slot");
                    if (slotName != null) {
                        NlpHyperParams hyperParams = new NlpHyperParams();
                        String skillID = options.get("voip_skill");
                        hyperParams.dynamic_slots.put(slotName, Collections.singletonList(deviceId));
                        req.request.hyper_params = new HashMap<>();
                        req.request.hyper_params.put(skillID, hyperParams);
                    }
                }

                try {
                    String resp = sHelper.callServiceSync(context, req, String.class);
                    Log.d(TAG, "nlp resp=" + resp);
                    // The raw reply text goes to onNlpResult on success; only error_code,
                    // error_msg and session_id are read here. A reply that fails to parse, a null
                    // one included, ends in the catch and reports nothing.
                    NlpResp nlpResp = sHelper.gson.fromJson(resp, NlpResp.class);
                    if (nlpResp.error_code == 0) {
                        if (nlpResp.result != null && nlpResp.result.session_id != null) {
                            nlpSessionId = nlpResp.result.session_id;
                        }
                        if (onVoiceResultListener != null)
                            onVoiceResultListener.onNlpResult(0, resp, null);
                    } else {
                        if (onVoiceResultListener != null) {
                            String errCode = BAIDU_ERROR + "nlp_" + nlpResp.error_code;
                            onVoiceResultListener.onNlpResult(-1, "[" + errCode + "]" + nlpResp.error_msg, errCode);
                        }
                    }
                } catch (Exception e) {
                    Log.w(TAG, "nlp parse failed", e);
                }
            }
        });
    }

    /**
     * Library callbacks run on the WebSocket client's own threads, while push and onPushEnd run on
     * the work thread. Audio collects in a byte buffer of at least 5120 bytes and is sent as
     * binary frames, and text messages carry START, FINISH and the results.
     */
    private class AsrClient extends WebSocketClient {
        byte[] buffer = new byte[5120];
        ByteBuffer bb = ByteBuffer.wrap(buffer);

        public AsrClient(URI serverURI) {
            super(serverURI);
        }

        @Override
        public void onOpen(ServerHandshake handshakedata) {
            Log.i(TAG, "WS Opened asrState = " + asrState);
            if (asrState != asrStateError) {
                sendStartMessage();
            }
        }

        /**
         * Also called by asrInit when an open socket is reused; send errors are logged, not
         * thrown.
         */
        public void sendStartMessage() {
            try {
                JSONObject params = new JSONObject();
                params.put("appid", BaiduConst.AppId);
                params.put("appkey", BaiduConst.AppKey);
                params.put("dev_pid", 15372);
                params.put("cuid", deviceId);
                params.put("format", "pcm");
                params.put("sample", 16000);
                JSONObject json = new JSONObject();
                json.put("type", "START");
                json.put("data", params);
                String msg = json.toString();
                Log.d(TAG, "send start msg: " + msg);
                send(msg);
            } catch (Exception e) {
                Log.w(TAG, e);
            }
        }

        @Override
        public void onMessage(String message) {
            Log.d(TAG, "WS onMessage " + message);
            // Ignores messages from a socket that is no longer current, such as one replaced in
            // asrInit.
            if (asrClient != this) {
                Log.d(TAG, "drop unmatch message");
                return;
            }
            try {
                if (onVoiceResultListener != null) {
                    JSONObject json = new JSONObject(message);
                    String type = json.getString("type");
                    // Heartbeats are ignored. Partial text is reported with status 1, final text
                    // with 0, and a non-zero err_no with -1; other types with err_no 0 are
                    // dropped.
                    if ("HEARTBEAT".equals(type)) return;
                    int err_no = json.getInt("err_no");
                    if (err_no == 0) {
                        if ("MID_TEXT".equals(type)) {
                            onVoiceResultListener.onAsrResult(1, json.getString("result"), null);
                        } else if ("FIN_TEXT".equals(type)) {
                            onVoiceResultListener.onAsrResult(0, json.getString("result"), null);
                        }

                    } else {
                        String errCode = BAIDU_ERROR + json.optString("err_no");
                        onVoiceResultListener.onAsrResult(-1, "[" + errCode + "] " + json.getString("err_msg"), errCode);
                    }
                }
            } catch (Exception e) { // json
                Log.w(TAG, "failed to parse message ", e);
            }
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            Log.d(TAG, "WS onClose code=" + code + ", reason=" + reason + ", remote=" + remote);
            // Clears the field only if it still points here, so an old socket closing cannot drop
            // a newer one. The next push then takes the HTTP fallback unless the session has
            // ended.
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
         * Example: with 5000 of 5120 bytes used and a 640-byte chunk, 120 bytes top up the buffer
         * and all 5120 are sent. A new 5120-byte buffer then takes the other 520. A chunk bigger
         * than 5120 gets a buffer its own size, so the leftover always fits. A chunk that exactly
         * fills the buffer waits for the next push, and a full buffer is dropped when the socket
         * is closed.
         */
        public void push(byte[] data, int offset, int len) {
            if (len <= bb.remaining()) {
                bb.put(data, offset, len);
            } else {
                int remain = bb.remaining();
                if (remain > 0) bb.put(data, offset, remain);
                if (isOpen()) {
                    Log.d(TAG, "send audio frame");
                    send(buffer);
                } else {
                    Log.d(TAG, "drop audio frame isOpen=" + isOpen());
                }
                buffer = new byte[Math.max(len, 5120)];
                bb = ByteBuffer.wrap(buffer);
                bb.put(data, offset + remain, len - remain);
            }
        }

        /**
         * Sends only the filled part, then rewinds to position 0 so the next push starts a fresh
         * frame; the limit stays at capacity.
         */
        public void onPushEnd() {
            Log.d(TAG, "onPush end position = " + bb.position());
            if (bb.position() > 0) {
                byte[] dat = new byte[bb.position()];
                ((Buffer) bb).position(0);
                bb.get(dat);
                send(dat);
                ((Buffer) bb).rewind();
            }
        }
    }


}
