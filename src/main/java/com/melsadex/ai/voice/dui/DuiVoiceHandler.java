/*
 * Streams microphone PCM audio to a speech service over a WebSocket and passes the JSON replies to
 * the result listener inherited from BaseAIVoiceHandler. start registers one instance, and that
 * instance owns a background HandlerThread. asrInit resets the cache and request type, then posts
 * the connection to that thread: either a URL built from the product key, or a signed URL that
 * needs device credentials from shared preferences or from an HTTP registration. asrPushData and
 * asrEnd also post to the same thread, so the cache, its counters and the socket field change in
 * call order. Pushed audio goes out as STEP-sized WAV frames after one start JSON, and asrEnd
 * flushes the rest and sends an empty end frame.
 */
package com.melsadex.ai.voice.dui;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.widget.Toast;

import cn.melsadex.android.Log;
import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.util.HttpUtils;

import com.melsadex.join.plugin.BaseAIVoiceHandler;
import com.melsadex.join.plugin.BaseVideoTalkHandler;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.UUID;

import org.apache.http.entity.StringEntity;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Built only through start, because the constructor is private.
 */
public class DuiVoiceHandler extends BaseAIVoiceHandler {
    /**
     * Set by start before the instance is built, and sent as deviceId in the registration body.
     */
    private static String DEVICE_NO;
    /**
     * Capacity in bytes of the pending-audio cache. savePCMCache stops appending once the position
     * reaches 512000 - 704 = 511296.
     */
    private final int PCM_CACHE = 512000;
    private final boolean isSaveLocal = false;
    private final static String TAG = DuiVoiceHandler.class.getSimpleName();
    private final String TAG_VOICE = "DuiVoice";
    private final String pcmFilePath = "/mnt/sdcard/audio.pcm";
    private final String wavFilePath = "/mnt/sdcard/realAudio.wav";
    private final String wavFileExamplePath = "/mnt/sdcard/8K.wav";
    private final String wavFileExamplePath1 = "mnt/sdcard/dkyy.wav";
    private final String pcmFileExamplePath = "/mnt/sdcard/testAudioaudio.pcm";
    /**
     * Created in asrInit, and every getWAVBytes call uses it, so asrInit has to run before any
     * push or end.
     */
    private PcmToWavUtil pcmToWavUtil;
    private PcmToWavUtil2 pcmToWavUtil2;
    /**
     * Bound to the main looper so showTost can post toasts from any thread.
     */
    private Handler mainHandler;
    /**
     * Runs every connect, push, end and disconnect step one after another on handlerThread, so
     * this code shares the cache and socket field without locks.
     */
    private Handler threadHandler;
    private HandlerThread handlerThread;
    private FileOutputStream fileOutputStreamPCM;
    private FileOutputStream fileOutputStreamWAV;
    private MyCustomWebSocketClient myCustomWebsocketClient;
    private BufferedOutputStream bufferedOutputStream;
    /**
     * Holds audio that has been pushed but not yet sent, and its position is the count of pending
     * bytes. To read it, the code calls clear(), which sets the position back to 0 and the limit
     * to capacity without erasing data, and then calls get from the front.
     */
    private ByteBuffer byteBufferPCMCache;
    private int readBufferIndex;
    /**
     * Follows the pending byte count and decides when a frame is ready. After each send it is
     * reset from the cache position.
     */
    private int writeBufferIndex;
    /**
     * 3200 bytes, which is 1600 samples at the 2 bytes per sample and one channel declared in the
     * start message.
     */
    private static final int STEP = 1600 * 2;

    /**
     * Read from the "type" key of the asrInit params. 0 picks the start template without aiType,
     * and any other value picks the one with aiType "asr".
     */
    private int requestType;
    /**
     * volatile because asrInit writes it on the caller's thread while the posted tasks read and
     * write it on handlerThread. It makes sure the start JSON goes out once per utterance.
     */
    private volatile boolean isStartUpload;
    /**
     * When a message with this what reaches threadHandler, the callback closes the current socket.
     */
    private final int MSG_DISCONNECT = 0x10;

    /**
     * 0 selects the product-key URL. Any other value selects the device-credential flow in
     * initSocketWithDevice.
     */
    private final int INIT_MODE = Config.INIT_DUI_MODE;
    private String deviceName;
    private String deviceSecret;
    /**
     * sig, nonce and timestamp are computed when credentials are loaded or registered. They are
     * recomputed only when deviceName or deviceSecret is missing, so later reconnects reuse them.
     */
    private String sig;
    private String nonce;
    private String timestamp;
    private String productId = Config.Product_ID;
    private String productKey = Config.Product_Key;
    private String productSecret = Config.Product_Secret;

    /**
     * Field initializers run before this body, so callback is already set when threadHandler is
     * built around the new looper.
     */
    private DuiVoiceHandler() {
        Log.i(TAG, "DuiVoiceHandler init");
        mainHandler = new Handler(Looper.getMainLooper());
        handlerThread = new HandlerThread("thread_dui_voice");
        handlerThread.start();
        threadHandler = new Handler(handlerThread.getLooper(), callback);
    }

    /**
     * Every call builds and registers a new instance, each with its own HandlerThread.
     */
    public static void start(String deviceNo) {
        DEVICE_NO = deviceNo;
        BaseAIVoiceHandler.register(new DuiVoiceHandler());
        Log.d(TAG, "start DEVICE_NO==" + DEVICE_NO);
    }

    @Override
    public void asrInit(String params) {
        Log.i(TAG, "asrInit enter isSaveLocal==false params==" + params);
        // Reset here so the first frame of the new utterance is preceded by a start JSON.
        isStartUpload = false;

        if (pcmToWavUtil == null) {
            pcmToWavUtil = new PcmToWavUtil();
        }

        readBufferIndex = 0;
        writeBufferIndex = 0;
        initPCMFile();
        initRequestType(params);


        // connectBlocking in connectSocket holds handlerThread until the handshake finishes.
        // Pushes posted after this task wait in the queue behind it instead of finding an
        // unconnected socket.
        threadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (INIT_MODE == 0) {
                    initSocket(false);
                } else {
                    // Runs first because buildUrlWithSecretKey reads the deviceName, nonce, sig
                    // and timestamp it fills in.
                    initSocketWithDevice();
                    initSocket(true);
                }
            }
        });
    }

    @Override
    public void asrPushData(final byte[] pcm, final int offset, final int len) {
        Log.i(TAG, "asrPushData enter offset==" + offset + " len==" + len);

        // The pcm array is read when this task runs, not at call time, so its contents at that
        // later moment are what gets cached.
        threadHandler.post(new Runnable() {
            @Override
            public void run() {
                // savePCMCache appends the whole array, while the counter below grows by len.
                savePCMCache(pcm);
                writeBufferIndex += len;
                Log.i(TAG, "asrPushData writeBufferIndex==" + writeBufferIndex + " readBufferIndex==" + readBufferIndex);

                // When there is no open socket, the audio stays in the cache. asrEnd or a later
                // push that finds the socket open can send it.
                if (myCustomWebsocketClient == null) {
                    Log.i(TAG, "asrPushData upLoadWithCache myCustomWebsocketClient==null");
                    return;
                } else if (!myCustomWebsocketClient.isOpen()) {
                    Log.i(TAG, "asrPushData upLoadWithCache !myCustomWebsocketClient.isOpen()");
                    return;
                }

                // send one STEP-sized chunk as WAV and keep the remainder in the cache
                if (writeBufferIndex >= STEP) {
                    // The start JSON is sent lazily, just before the first frame, so a push that
                    // doesn't fill a frame sends nothing.
                    if (!isStartUpload) {
                        sendAudioRequestStart(null);
                        isStartUpload = true;
                    }

                    byte[] bytes = new byte[STEP];
                    int position_temp;
                    // Saved before clear(), because clear() sets the position back to 0 and the
                    // pending count would be lost.
                    position_temp = byteBufferPCMCache.position();
                    byteBufferPCMCache.clear();
                    byteBufferPCMCache.get(bytes, 0, STEP);
                    byte[] wavBytes = getWAVBytes(bytes);
                    myCustomWebsocketClient.send(wavBytes);
                    Log.i(TAG, "sendAudioRequestByte send wavBytes.length==" + wavBytes.length);

                    // Only one frame goes out per push. For example, with 5000 bytes pending, 3200
                    // are sent, 1800 move to the front, and writeBufferIndex becomes 1800. With
                    // exactly 3200 pending, the cache is emptied and the counter becomes 0.
                    if (position_temp <= STEP) {
                        byteBufferPCMCache.clear();
                        writeBufferIndex = byteBufferPCMCache.position();
                    } else {
                        byte[] bytesRemain = new byte[position_temp - STEP];
                        // The first get left the position at STEP, so this reads bytes STEP up to
                        // position_temp, which are then copied back to the front.
                        byteBufferPCMCache.get(bytesRemain);
                        byteBufferPCMCache.clear();
                        byteBufferPCMCache.put(bytesRemain);
                        writeBufferIndex = byteBufferPCMCache.position();
                        Log.i(TAG, "sendAudioRequestByte remain writeBufferIndex==" + writeBufferIndex);
                    }

                }

            }
        });
    }

    /**
     * Ends one utterance: flushes the cached backlog if there is one, then sends the empty end
     * frame. If the socket is not open, nothing is sent.
     */
    @Override
    public void asrEnd() {
        Log.i(TAG, "asrEnd enter");

        threadHandler.post(new Runnable() {
            @Override
            public void run() {
                // Cleared on the handler thread, after the pushes queued before this end have run.
                isStartUpload = false;

                if (myCustomWebsocketClient == null) {
                    Log.i(TAG, "asrEnd upLoadWithCache myCustomWebsocketClient==null");
                    return;
                } else if (!myCustomWebsocketClient.isOpen()) {
                    Log.i(TAG, "asrEnd upLoadWithCache !myCustomWebsocketClient.isOpen()");
                    return;
                }

                int remain = byteBufferPCMCache.position();
                Log.i(TAG, "asrEnd writeBufferIndex==" + writeBufferIndex + " remain==" + remain);
                // The backlog is sent in STEP-sized WAV frames, as asrPushData sends them, the last
                // one holding the tail. An empty cache sends no audio frame, only the end marker.
                byteBufferPCMCache.clear();
                for (int sent = 0; sent < remain; sent += STEP) {
                    // With 7000 bytes pending, this sends frames of 3200, 3200 and 600 bytes.
                    // After the loop the buffer position equals remain again, and only asrInit
                    // clears it.
                    byte[] bytes = new byte[Math.min(STEP, remain - sent)];
                    byteBufferPCMCache.get(bytes, 0, bytes.length);
                    byte[] wavBytes = getWAVBytes(bytes);
                    myCustomWebsocketClient.send(wavBytes);
                }

                // Sent after the backlog so the service gets all the audio before the end marker.
                sendAudioRequestEnd();
            }
        });

    }


    /**
     * Writes the cached audio to pcmFilePath, converts that file to wavFilePath, then uploads the
     * file between start and end messages, in that order because each step reads the file the step
     * before it wrote.
     */
    private void saveLocalFileAndUpLoad() {
        savePCMFile(byteBufferPCMCache);
        pcmFileConvertMAV(pcmFilePath, wavFilePath);
        upLoadMAVFile();
    }

    /**
     * Turns the whole cache into one WAV array, which sendAudioRequestByte splits into STEP-sized
     * frames, and wraps them in the start and end messages.
     */
    private void upLoadWithCache() {
        if (myCustomWebsocketClient == null) {
            Log.i(TAG, "asrEnd upLoadWithCache myCustomWebsocketClient==null");
            return;
        } else if (!myCustomWebsocketClient.isOpen()) {
            Log.i(TAG, "asrEnd upLoadWithCache !myCustomWebsocketClient.isOpen()");
            return;
        }

        byte[] bytes = getWAVBytes(byteBufferPCMCache);
        sendAudioRequestStart(null);
        sendAudioRequestByte(bytes, 0, bytes.length);
        sendAudioRequestEnd();
    }

    /**
     * Puts productId and the API key from Config into the query as they are, without URL encoding.
     */
    private String buildUrl() {
        String url = Config.WS_URL
                + "?serviceType=websocket"
                + "&productId=" + Config.Product_ID
                + "&apikey=" + Config.API_KEY;
        return url;
    }

    /**
     * Uses the values set by initSocketWithDevice or parseRegisterResult. A field still null is
     * written into the query as the text "null".
     */
    private String buildUrlWithSecretKey() {
        String url = Config.WS_URL
                + "?serviceType=websocket"
                + "&productId=" + productId
                + "&deviceName=" + deviceName
                + "&nonce=" + nonce
                + "&sig=" + sig
                + "&timestamp=" + timestamp;
        return url;
    }

    /**
     * Runs on handlerThread. It returns true for every message, so the Handler does no further
     * dispatch.
     */
    private Handler.Callback callback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_DISCONNECT:
                    if (myCustomWebsocketClient != null) {
                        myCustomWebsocketClient.close();
                    }
                    break;
                default:
                    break;
            }

            return true;
        }
    };

    /**
     * Has three outcomes: credentials already in memory, so nothing changes; both values stored in
     * preferences, so they are loaded and signed; otherwise getDeviceName registers the device
     * over HTTP.
     */
    private void initSocketWithDevice() {
        Log.i(TAG, "initSocketWithDevice deviceName==" + deviceName);
        if (deviceName == null || deviceName.isEmpty() || deviceSecret == null || deviceSecret.isEmpty()) {

            String local_deviceName = SysUtils.getSysSp(SysUtils.currentApplication()).getString("ai_voice_dui_device_name", "");
            String local_deviceSecret = SysUtils.getSysSp(SysUtils.currentApplication()).getString("ai_voice_dui_device_secret", "");

            Log.i(TAG, "initSocketWithDevice local_deviceName==" + local_deviceName);


            if (local_deviceName.isEmpty() || local_deviceSecret.isEmpty()) {
                getDeviceName();
            } else {
                deviceName = local_deviceName;
                deviceSecret = local_deviceSecret;

                // The signature is Config.hmacsha1 keyed with the device secret over deviceName +
                // nonce + productId + timestamp. parseRegisterResult repeats the same order, and
                // both must match.
                nonce = Config.getRandomString(16, Config.LETTER_AND_NUM);
                timestamp = String.valueOf(System.currentTimeMillis());
                final String content = deviceName + nonce + productId + timestamp;
                final String sigKey = deviceSecret;
                Log.i(TAG, "parseRegisterResult content==" + content);
                try {
                    sig = Config.hmacsha1(sigKey, content);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
    }


    /**
     * Runs on handlerThread, so the synchronous HTTP post blocks only that thread. The local
     * timestamp and nonce hide the fields of the same name and are used only for this request.
     */
    private void getDeviceName() {
        Log.i(TAG, "getDeviceName enter");
        final String host = Config.REGISTER_URL;
        final String path = "";
        final String format = "plain";
        final String contentType = "application/json";


        final String timestamp = String.valueOf(System.currentTimeMillis());
        final String nonce = Config.getRandomString(16, Config.LETTER_AND_NUM);
        // The registration signature covers productKey + format + nonce + productId + timestamp,
        // keyed with productSecret. The same values go into the query below.
        final String content = productKey + format + nonce + productId + timestamp;
        final String sigKey = productSecret;
        Log.i(TAG, "parseRegisterResult content==" + content);
        String sig = null;
        try {
            sig = Config.hmacsha1(sigKey, content);
        } catch (Exception e) {
            e.printStackTrace();
        }

        final String register_url = host + path
                + "?productKey=" + productKey
                + "&format=" + format
                + "&productId=" + productId
                + "&timestamp=" + timestamp
                + "&nonce=" + nonce
                + "&sig=" + sig;


        Log.i(TAG, "getDeviceName register_url==" + register_url);

        DisplayMetrics dm = SysUtils.currentApplication().getResources().getDisplayMetrics();
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        String width_string = String.valueOf(width);
        String height_string = String.valueOf(height);
        // A 1920 by 1080 display gives "1920*1080".
        String resolution_ratio = width_string + "*" + height_string;

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("platform", "android");
            jsonObject.put("deviceId", DEVICE_NO);
            jsonObject.put("packageName", "com.melsadex.join.homed.stb");
            jsonObject.put("buildVariant", "debug");
            jsonObject.put("displayMatrix", resolution_ratio);
            jsonObject.put("buildModel", Build.MODEL);
            jsonObject.put("buildManufacture", Build.BRAND);
            jsonObject.put("buildDevice", Build.PRODUCT);
            String entry = jsonObject.toString();
            Log.i(TAG, "getDeviceName entry==" + entry);

            // Blocks until the server replies, and the raw body goes straight to
            // parseRegisterResult.
            String registerResult = HttpUtils.syncPost(register_url, new StringEntity(entry), contentType);
            Log.i(TAG, "getDeviceName registerResult==" + registerResult);

            parseRegisterResult(registerResult);
        } catch (Exception e) {
            e.printStackTrace();
            Log.i(TAG, "Exception e==" + e.getMessage());
        }
    }

    /**
     * An empty deviceName or deviceSecret in the reply does not replace the current field.
     * Non-empty values are also saved to preferences with apply(), so initSocketWithDevice can
     * skip registration on later runs.
     */
    private void parseRegisterResult(String jsonString) {
        try {
            JSONObject jsonObjectResult = new JSONObject(jsonString);

            String allow = jsonObjectResult.optString("allow");
            String deviceName = jsonObjectResult.optString("deviceName");
            String deviceSecret = jsonObjectResult.optString("deviceSecret");
            jsonObjectResult.optString("productId");
            jsonObjectResult.optString("productPublicKey");

            Log.i(TAG, "allow==" + allow + " deviceName==" + deviceName);

            if (!deviceName.isEmpty()) {
                this.deviceName = deviceName;
                SysUtils.getSysSp(SysUtils.currentApplication()).edit().putString("ai_voice_dui_device_name", deviceName).apply();
            }

            if (!deviceSecret.isEmpty()) {
                this.deviceSecret = deviceSecret;
                SysUtils.getSysSp(SysUtils.currentApplication()).edit().putString("ai_voice_dui_device_secret", deviceSecret).apply();
            }

            // Signs with the deviceName and deviceSecret taken from this reply, not with the
            // fields, so an empty secret in the reply gives an empty key.
            nonce = Config.getRandomString(16, Config.LETTER_AND_NUM);
            timestamp = String.valueOf(System.currentTimeMillis());
            final String content = deviceName + nonce + productId + timestamp;
            final String sigKey = deviceSecret;
            Log.i(TAG, "parseRegisterResult content==" + content);
            sig = Config.hmacsha1(sigKey, content);
        } catch (Exception e) {
            e.printStackTrace();
            Log.i(TAG, "parseRegisterResult Exception e==" + e.getMessage());
        }
    }

    /**
     * When a client exists but is not open, it is closed and connectBlocking is called on the same
     * object. When the field is null, a new client is built. An open client is kept and reused, so
     * nothing happens.
     */
    private void initSocket(boolean isDeviceActivate) {
        if (myCustomWebsocketClient != null && !myCustomWebsocketClient.isOpen()) {
            myCustomWebsocketClient.close();
            Log.i(TAG, "initSocket myCustomWebsocketClient != null && !myCustomWebsocketClient.isOpen()");
            connectSocket();
        }

        if (myCustomWebsocketClient == null) {
            if (isDeviceActivate) {
                Log.i(TAG, "initSocket new MyCustomWebSocketClient URI==" + buildUrlWithSecretKey());
                myCustomWebsocketClient = new MyCustomWebSocketClient(URI.create(buildUrlWithSecretKey()));
            } else {
                Log.i(TAG, "initSocket new MyCustomWebSocketClient URI==" + buildUrl());
                myCustomWebsocketClient = new MyCustomWebSocketClient(URI.create(buildUrl()));
            }
            connectSocket();
        }
    }

    /**
     * The true or false from connectBlocking is only logged. After an interrupt or a failed
     * handshake the client stays in the field without being open, and the send paths check isOpen.
     */
    private void connectSocket() {
        try {
            boolean isConnected = myCustomWebsocketClient.connectBlocking();
            Log.i(TAG, "connectSocket myCustomWebsocketClient.connectBlocking() isConnected==" + isConnected);
        } catch (InterruptedException e) {
            Log.i(TAG, "connectSocket InterruptedException");
            e.printStackTrace();
        }
    }

    /**
     * The two templates differ only in the aiType entry. Each call puts in a new random UUID as
     * recordId and BaseVideoTalkHandler.MIC_SAMPLE_RATE as the sample rate.
     */
    private void sendAudioRequestStart(String tip) {
        JSONObject jsonObject = null;
        String asrParams = "";
        if (requestType == 0) {
            asrParams = String.format("{\n" +
                    "    \"topic\": \"recorder.stream.start\",\n" +
                    "    \"recordId\": \"%s\",\n" +
                    "    \"audio\": {\n" +
                    "        \"audioType\": \"wav\",\n" +
                    "        \"sampleRate\": %s,\n" +
                    "        \"channel\": 1,\n" +
                    "        \"sampleBytes\": 2\n" +
                    "    },\n" +
                    "    \"asrParams\": {\n" +
                    "        \"realBack\": \"true\",\n" +
                    "        \"res\": \"aicantonese-mix\"\n" +
                    "    }\n" +
                    "}", UUID.randomUUID()+"", BaseVideoTalkHandler.MIC_SAMPLE_RATE+"");
        } else {
            asrParams = String.format("{\n" +
                    "    \"topic\": \"recorder.stream.start\",\n" +
                    "    \"recordId\": \"%s\",\n" +
                    "    \"aiType\":\"asr\",\n" +
                    "    \"audio\": {\n" +
                    "        \"audioType\": \"wav\",\n" +
                    "        \"sampleRate\": %s,\n" +
                    "        \"channel\": 1,\n" +
                    "        \"sampleBytes\": 2\n" +
                    "    },\n" +
                    "    \"asrParams\": {\n" +
                    "        \"realBack\": \"true\",\n" +
                    "        \"res\": \"aicantonese-mix\"\n" +
                    "    }\n" +
                    "}", UUID.randomUUID()+"", BaseVideoTalkHandler.MIC_SAMPLE_RATE+"");
        }


        // The formatted text is parsed and then serialized again, so a template that fails to
        // parse sends nothing.
        try {
            jsonObject = new JSONObject(asrParams);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (myCustomWebsocketClient == null) {
            Log.i(TAG, "sendAudioRequestStart upLoadWithCache myCustomWebsocketClient==null");
            return;
        } else if (!myCustomWebsocketClient.isOpen()) {
            Log.i(TAG, "sendAudioRequestStart upLoadWithCache !myCustomWebsocketClient.isOpen()");
            return;
        }

        if (jsonObject != null) {
            myCustomWebsocketClient.send(jsonObject.toString());
            Log.i(TAG, "sendAudioRequestStart send jsonObject==" + jsonObject.toString());
        } else {
            Log.i(TAG, "sendAudioRequestStart send jsonObject==" + null);
        }
    }

    /**
     * 发送二进制pcm 通讯协议自行定制
     *
     * @param bytes 语音BYTE，带WAV Header
     */
    private void sendAudioRequestByte(byte[] bytes, int offset, int len) {
        Log.i(TAG, "sendAudioRequestByte offset==" + offset + " len==" + len);
        ByteBuffer byteBuffer;
        // Input of STEP bytes or fewer is copied into a new STEP-sized buffer and sent as one
        // frame.
        if (len <= STEP) {
            byteBuffer = ByteBuffer.allocate(STEP);
            byteBuffer.put(bytes, offset, len);
            myCustomWebsocketClient.send(byteBuffer);
            Log.i(TAG, "sendAudioRequestByte send offset==" + offset + " len==" + len);
        } else {

            // Longer input is read from the start of the array in STEP-sized reads that reuse one
            // temp array, and each read is sent as its own frame. For example, 7000 bytes take
            // three reads of 3200, 3200 and 600.
            try {
                byte[] temp = new byte[STEP];
                ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytes);
                while (byteArrayInputStream.read(temp) != -1) {
                    byteBuffer = ByteBuffer.wrap(temp);
                    myCustomWebsocketClient.send(byteBuffer);
                    Log.i(TAG, "sendAudioRequestByte byteBuffer.array().length==" + byteBuffer.array().length);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * A missing file only logs. Otherwise the file is read STEP bytes at a time, and each read is
     * sent as a binary frame from one reused array.
     */
    private void sendAudioRequestFile(String url) {
        Log.i(TAG, "sendAudioRequestFile path==" + url);
        File audio = new File(url);

        if (!audio.exists()) {
            Log.e(TAG, "sendAudioRequestFile file not exist");
            return;
        }

        try {
            FileInputStream fis = new FileInputStream(audio);
            byte[] bytes = new byte[STEP];

            while (fis.read(bytes) != -1) {
                ByteBuffer byteBuffer = ByteBuffer.wrap(bytes);
                myCustomWebsocketClient.send(byteBuffer);
                Log.i(TAG, "sendAudioRequestFile byteBuffer.array().length==" + byteBuffer.array().length);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Starts from 0, so null params, malformed JSON or a missing "type" key all leave 0. For
     * example, {"type":1} makes it 1.
     */
    private void initRequestType(String params) {
        requestType = 0;
        if (params == null) {
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject(params);
            int type = jsonObject.optInt("type");
            requestType = type;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The buffer is allocated once and reused. clear() only resets its position and limit.
     */
    private void initPCMFile() {
        Log.i(TAG, "initPCMFile enter");
        if (byteBufferPCMCache == null) {
            byteBufferPCMCache = ByteBuffer.allocate(PCM_CACHE);
        } else {
            byteBufferPCMCache.clear();
        }
    }

    private void savePCMCache(byte[] pcm) {
        // Appends only while fewer than 511296 bytes are pending. Audio pushed past that point is
        // logged and dropped.
        if (byteBufferPCMCache.position() < (PCM_CACHE - 704)) {
            byteBufferPCMCache.put(pcm);
        } else {
            Log.e(TAG, "savePCMCache byteBufferPCMCache.position() >= PCM_CACHE");
        }
    }

    /**
     * Copies the bytes from 0 up to the current position. Afterwards the position is back at that
     * size, so the buffer still reports the same pending count.
     */
    private byte[] getWAVBytes(ByteBuffer byteBuffer1) {
        int size = byteBuffer1.position();
        Log.i(TAG, "getWAVBytes size==" + size);
        byte[] pcm = new byte[size];
        byteBuffer1.clear();
        byteBuffer1.get(pcm, 0, size);
        Log.i(TAG, "getWAVBytes pcm.length==" + pcm.length);
        byte[] wavBytes = pcmToWavUtil.pcmToWav(pcm, size);
        return wavBytes;
    }

    private byte[] getWAVBytes(byte[] bytes) {
        Log.i(TAG, "getWAVBytes bytes length==" + bytes.length);
        byte[] wavBytes = pcmToWavUtil.pcmToWav(bytes, bytes.length);
        return wavBytes;
    }

    /**
     * Copies the pending bytes in the same way as getWAVBytes, writes them through the shared
     * bufferedOutputStream, flushes it and closes it.
     */
    private void savePCMFile(ByteBuffer byteBuffer1) {
        int size = byteBuffer1.position();
        Log.i(TAG, "savePCMFile size==" + size);
        byte[] pcm = new byte[size];
        byteBuffer1.clear();
        byteBuffer1.get(pcm, 0, size);
        Log.i(TAG, "savePCMFile pcm.length==" + pcm.length);

        try {
            if (bufferedOutputStream == null) {
                bufferedOutputStream = new BufferedOutputStream(fileOutputStreamPCM);
            }
            bufferedOutputStream.write(pcm);
            bufferedOutputStream.flush();
            bufferedOutputStream.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes through the same bufferedOutputStream field as savePCMFile, and creates it around the
     * WAV stream only when the field is null.
     */
    private void saveWAVFile(byte[] wavBytes) {
        Log.i(TAG, "savePCMFile pcm.length==" + wavBytes.length);

        try {
            if (bufferedOutputStream == null) {
                bufferedOutputStream = new BufferedOutputStream(fileOutputStreamWAV);
            }

            bufferedOutputStream.write(wavBytes);
            bufferedOutputStream.flush();
            bufferedOutputStream.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void pcmFileConvertMAV(String pathPCM, String pathWAV) {
        Log.i(TAG, "pcmFileConvertMAV pathPCM==" + pathPCM + " pathWAV==" + pathWAV);
        pcmToWavUtil2.pcmToWav(pathPCM, pathWAV);
        Log.i(TAG, "pcmFileConvertMAV end");
    }

    /**
     * Sends a start message, the frames of wavFilePath, then the end marker, and only when the
     * socket is open.
     */
    private void upLoadMAVFile() {
        if (myCustomWebsocketClient == null) {
            Log.i(TAG, "asrEnd upLoadMAVFile myCustomWebsocketClient==null");
            return;
        } else if (!myCustomWebsocketClient.isOpen()) {
            Log.i(TAG, "asrEnd upLoadMAVFile !myCustomWebsocketClient.isOpen()");
            return;
        }

        sendAudioRequestStart(null);
        sendAudioRequestFile(wavFilePath);
        sendAudioRequestEnd();
    }

    /**
     * Does not check the socket itself, so every caller checks it is open first.
     */
    private void sendAudioRequestEnd() {
        // an empty binary frame marks the end of the audio stream
        byte[] closeBytes = new byte[0];
        myCustomWebsocketClient.send(ByteBuffer.wrap(closeBytes));

        Log.i(TAG, "sendAudioRequestEnd over");
    }

    /**
     * Posted to the main looper, which gives Toast the looper thread it needs. context comes from
     * the base class.
     */
    private void showTost(final String content) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, content, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Its callbacks run on the WebSocket library's threads, not on handlerThread. Only onClose
     * moves its change to the socket field onto handlerThread.
     */
    class MyCustomWebSocketClient extends WebSocketClient {

        public MyCustomWebSocketClient(URI serverUri) {
            super(serverUri);
        }

        @Override
        public void onOpen(ServerHandshake handshakedata) {
            Log.i(TAG, "MyCustomWebSocketClient onOpen handshakedata.getHttpStatus()==" + handshakedata.getHttpStatus() + " handshakedata.getHttpStatusMessage()==" + handshakedata.getHttpStatusMessage());
        }

        /**
         * Routes each reply by its keys. "var" goes to onAsrResult with code 0. "text" goes to
         * onAsrResult, with -1 for one fixed reply text and 1 for other non-empty text. Anything
         * else is passed on whole to onNlpResult. Unparseable JSON also reaches onNlpResult with
         * -1.
         */
        @Override
        public void onMessage(String message) {
            Log.i(TAG, "MyCustomWebSocketClient onMessage message==" + message);

            try {

                JSONObject jsonObject = new JSONObject(message);
                if (jsonObject.has("var")) {
                    String var = jsonObject.optString("var");
                    Log.d(TAG, "onMessage var==" + var);
                    if (!var.isEmpty()) {
                        onVoiceResultListener.onAsrResult(0, var, TAG_VOICE);
                    }
                } else if (jsonObject.has("text")) {
                    String text = jsonObject.optString("text");
                    if (text.equals("我听不懂你说了什么，请你再说一遍")) {
                        onVoiceResultListener.onAsrResult(-1, text, TAG_VOICE);
                    } else if (!text.isEmpty()) {
                        onVoiceResultListener.onAsrResult(1, text, TAG_VOICE);
                    }

                } else {
                    // Parses the same message again, which gives the same content as the object
                    // already parsed.
                    jsonObject = new JSONObject(message);
                    JSONObject jsonObjectError = jsonObject.optJSONObject("error");
                    String skill = jsonObject.optString("skill");
                    if (jsonObjectError != null) {
                        String errMsg = jsonObjectError.optString("errMsg");
                        // A reply with an "error" object sends the raw message to onNlpResult with
                        // -1, then an empty ASR result with code 0.
                        onVoiceResultListener.onNlpResult(-1, message, TAG_VOICE);
                        Log.e(TAG, "onMessage errMsg==" + errMsg);
                        onVoiceResultListener.onAsrResult(0, "", TAG_VOICE);
                    } else {
                        // Without an error, a non-empty "skill" marks the reply as an NLP result
                        // (code 0), and anything else counts as a failure (-1).
                        if (!skill.isEmpty()) {
                            onVoiceResultListener.onNlpResult(0, message, TAG_VOICE);
                        } else {
                            Log.e(TAG, "onMessage skill.isEmpty");
                            onVoiceResultListener.onNlpResult(-1, message, TAG_VOICE);
                        }
                    }
                }

            } catch (JSONException e) {
                onVoiceResultListener.onNlpResult(-1, message, TAG_VOICE);
                e.printStackTrace();
            }
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            Log.i(TAG, "MyCustomWebSocketClient onClose code==" + code + " reason==" + reason + " remote==" + remote);
            // Tells the listener, with -1 and a null payload, that the session has ended.
            onVoiceResultListener.onNlpResult(-1, null, TAG_VOICE);
            threadHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Clears the field on handlerThread only if it still points to this client, so
                    // a newer client created in the meantime is kept.
                    if (myCustomWebsocketClient == MyCustomWebSocketClient.this) {
                        myCustomWebsocketClient = null;
                    }
                }
            });
        }

        @Override
        public void onError(Exception ex) {
            ex.printStackTrace();
            Log.i(TAG, "MyCustomWebSocketClient onError ex==" + ex.getMessage());
            // Reports the error to the listener but leaves the socket field unchanged. The send
            // paths still check isOpen before sending.
            onVoiceResultListener.onNlpResult(-1, null, TAG_VOICE);
        }
    }
}
