/*
 * Captures voice on a set-top box and turns it into actions. Key events, broadcasts or a forced
 * start set recordState to 1 and post MSG_RECORD to a private record thread. That thread streams
 * 16-bit mono PCM into the recognizer from one of three sources: the platform AudioRecord, a
 * dongle pipe or AEC module, or a supplied Base64 buffer. The dongle path also runs a local
 * keyword matcher. Recognizer callbacks come back through OnVoiceResultListener and are forwarded
 * as JSON to VGateVoiceHandler. aiState and the pending command fields decide whether a cloud
 * result or a local keyword match acts. A program-ID window is shown when capture starts and
 * dismissed through uiHandler messages, with a 10 s timed fallback.
 */
package com.melsadex.join.homed.operator.voice;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.melsadex.android.CallbackT;
import cn.melsadex.android.fragment.BaseFragment;
import cn.melsadex.android.otto.OttoUtils;
import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.util.Base64;
import cn.melsadex.android.util.IOUtils;
import cn.melsadex.android.util.ScreenUtils;
import cn.melsadex.maudio.MAudio;

import com.melsadex.google.gson.reflect.TypeToken;
import com.melsadex.join.homed.operator.VGateVoiceHandler;
import com.melsadex.join.homed.operator.VoiceControlManager;
import com.melsadex.join.homed.operator.XiaoChiVoice;
import com.melsadex.join.homed.operator.XiaoDuVoice;
import com.melsadex.join.homed.operator.usb.DongleManager;
import com.melsadex.join.homed.operator.usb.DongleUpgradeApi;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.HostActivity;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.StringConfig;
import com.melsadex.join.homed.stb.keys.KeyConfigManager;
import com.melsadex.join.homed.stb.stub.StubActivityZ;
import com.melsadex.join.homed.stb.util.LocalIntentUtils;
import com.melsadex.join.homed.stb.voice.IVoiceCmdClient;
import com.melsadex.join.homed.stb.voice.ShowProgramIDManager;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.homed.stbportal.ui.widget.ItemHolder;
import com.melsadex.join.iot.usb_dongle.DongleProtocol;
import com.melsadex.join.plugin.BaseAIVoiceHandler;
import com.melsadex.join.plugin.BaseAIVoiceHandler2;
import com.melsadex.join.plugin.BaseVoiceCmd;
import com.melsadex.join.plugin.PYSearchFactory;
import com.melsadex.join.topway.homed.live.Messager;
import com.melsadex.xiaowei.view.view.ShowView;
import com.squareup.otto.Subscribe;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Used as the eager singleton sMe and registered as the recognizer's result listener. Capture runs
 * on the record thread, while UI work and command execution run on the main looper through
 * uiHandler.
 */
public class AIVoiceHandler extends BaseAIVoiceHandler2 implements BaseAIVoiceHandler.OnVoiceResultListener {
    static final String TAG = AIVoiceHandler.class.getSimpleName();
    /**
     * Created when the class loads, so the record thread is already started and all listener
     * registrations are done before any caller touches sMe.
     */
    public static AIVoiceHandler sMe = new AIVoiceHandler();
    private HandlerThread recordThread;
    private Handler recordHandler;
    /**
     * MSG_DISMISS_SHOWID tears the window down fully: it cancels any queued timed dismiss, hides
     * the window, releases it and clears the showing flag. MSG_DISMISS_SHOWID_NOT_RELEASE only
     * hides it and leaves the showing flag as it was.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_DISMISS_SHOWID:
                    removeDelayDismissShowID();
                    ShowProgramIDManager.getInstance().dismissProgramIDWindow();
                    ShowProgramIDManager.getInstance().releaseProgramIDWindow();
                    ShowProgramIDManager.getInstance().setShowing(false);
                    break;
                case MSG_DISMISS_SHOWID_NOT_RELEASE:
                    ShowProgramIDManager.getInstance().dismissProgramIDWindow();
                    break;
                default:
                    break;
            }
            return true;
        }
    });
    /**
     * Holds the last checkMicPermission result: 0 granted, 1 request screen launched, -1 refused
     * or repeated. startRecord only captures at 0, and PermissionHandleFragment sets it back to 0
     * when its screen closes.
     */
    private int micState;
    private final String TAG_DUI_VOICE = "DuiVoice";
    private final Object recordMutex = new Object();
    /**
     * 1 while a capture session is live. It is written from key, broadcast and callback paths and
     * polled by the record loops, so it is volatile. Setting it to 0 is the only stop signal the
     * loops check.
     */
    private volatile int recordState;
    /**
     * Base time for the 15 s capture cap and the starting point of the silence timer, so silence
     * before the first word counts toward recordSilenceMax.
     */
    private volatile long recordStartTime;
    /**
     * A forced (1) session also sets the local matcher to mode 1, disables the remote mic and sets
     * dongle sleep mode after pipe capture, and skips hints and the delayed voice icon.
     */
    private int recordStartType; //0: manual 1:forced
    /**
     * When non-zero, key-started sessions and mic-source-0 starts are refused. It is public and
     * only read in this class.
     */
    public int globalRecordingState = 0;
    /**
     * Maps tag to scene to command list. getVoiceSceneCommandList reads it on the record thread,
     * while registerCmd and clearCmd change it, so both levels are concurrent maps.
     */
    private final Map<String, Map<String, List<ThemeManager.VoiceSceneCommand>>> cmdRegister = new ConcurrentHashMap<>();
    /**
     * Re-evaluated on every MSG_RECORD from whether mic_cfg exists in the debug path. When true,
     * raw PCM is copied to pcm0.dat or pcm1.dat.
     */
    private boolean enableRecording;
    /**
     * Runs on the record thread, so a capture blocks further MSG_RECORD messages until it returns.
     * Returning false lets the Handler fall through to its own handleMessage, which does nothing.
     */
    private Handler.Callback recordCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == MSG_RECORD) {
                int source = msg.arg1;
                // If mic_cfg exists, its trimmed text replaces the source chosen by the caller.
                // Unparsable text keeps msg.arg1 but still turns on the PCM dump.
                File cfg = new File(StbApp.getDebugPath(), "mic_cfg");
                if (cfg.exists()) {
                    enableRecording = true;
                    String mod = IOUtils.loadFileText(cfg.getAbsolutePath(), "UTF-8");
                    try {
                        source = Integer.parseInt(mod.trim());
                    }catch (Exception e){}
                }else {
                    enableRecording = false;
                }
                Log.d(TAG, "MSG_RECORD source = "+source+", enableRecording = "+enableRecording+", recordState = "+recordState);
                // recordState may have been cleared between startRecord and this message being
                // handled, for example by stopRecord. In that case no capture runs, and no cleanup
                // from the recording methods runs either.
                if (recordState == 0) {
                    return false;
                }
                // A supplied buffer wins over any source number. Otherwise source 1 reads the
                // dongle pipe or AEC, and any other value opens the platform mic. For example, arg
                // 1 with mic_cfg containing "0" opens the platform mic.
                if (msg.obj instanceof ByteBuffer) {
                    doRecordingBuffer((ByteBuffer) msg.obj);
                } else if (source == 1) {
                    doRecordingPipe();
                } else {
                    doRecording();
                }
            }
            return false;
        }
    };
    /**
     * Flat keyword list built by each doRecordingPipe session. The index of a keyword plus one
     * equals the matcher's result value, and getHint checks whether the list is empty.
     */
    List<String> cmdList;
    /**
     * 0 means nothing has acted on the current utterance yet. 1 means a local command task or
     * intent ran. 2 means an NLP result was handled. Results are ignored while it is above 0, and
     * startRecord and resetRecordState set it back to 0.
     */
    private volatile int aiState;
    /**
     * A local keyword match is parked here while cloud recognition may still answer. onNlpResult
     * replays it if the cloud result is not handled.
     */
    private ThemeManager.VoiceSceneCommand pendingSceneCmd;
    private String pendingCmdKeyword;
    /**
     * Rebuilt from video-call contact keywords by registerCmd. It stays null until a non-empty
     * list arrives while video talk is enabled.
     */
    public PYSearchFactory.IPYSearch contactsSearch;
    private Rect rect = new Rect();
    private static final int MSG_DISMISS_SHOWID = 1;
    private static final int MSG_DISMISS_SHOWID_NOT_RELEASE = 2;
    /**
     * 10 000 ms. If no result dismisses the program-ID window, it is released this long after it
     * was shown.
     */
    private static final int DISMISS_SHOWID_DELAY_TIME = 10 * 1000;
    /**
     * Hosted in StubActivityZ by requestPermission. state goes 0 (created), 1 (request issued), 2
     * (the dialog took focus or paused us), 3 (finishing). When focus or resume returns at state
     * 2, the activity finishes and micState resets to 0 so the next start checks again. The grant
     * result itself is never read here.
     */
    public static class PermissionHandleFragment extends BaseFragment {
        int state = 0;

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // state becomes 1 even if the reflective call fails, so losing focus for any other
            // reason also counts as the dialog having appeared.
            request_23_Permission(Manifest.permission.RECORD_AUDIO);
            state = 1;
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            Log.d(TAG, "onActivityResult requestCode=" + requestCode + ", resultCode=" + resultCode + ", data=" + data);
        }

        @Override
        public void onResume() {
            super.onResume();
            Log.d(TAG, "onResume state =" + state);
            // Resuming after a pause at state 2 means the dialog has closed. Moving to 3 first
            // makes sure only one of onResume and onWindowFocusChanged posts the finish.
            if (state == 2) {
                Log.d(TAG, "onResume permission done exit");
                state = 3;
                mUiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        getActivity().finish();
                        sMe.micState = 0;
                    }
                });
            }
        }

        @Override
        public void onPause() {
            super.onPause();
            Log.d(TAG, "onPause state =" + state);
            if (state == 1) {
                state = 2;
            }
        }

        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            Log.d(TAG, "PermissionHandleFragment onWindowFocusChanged hasFocus=" + hasFocus + " state=" + state);
            // Losing focus at state 1 is taken as the system dialog covering us. Regaining it at 2
            // ends the flow the same way onResume does.
            if (!hasFocus && state == 1) {
                state = 2;
            } else if (hasFocus && state == 2) {
                Log.d(TAG, "PermissionHandleFragment onWindowFocus exit");
                state = 3;
                mUiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        getActivity().finish();
                        sMe.micState = 0;
                    }
                });
            }
        }

        //反射调用Activity#requestPermissions(String[],int), 兼容Android 6.0
        private boolean request_23_Permission(String... action) {
            try {
                // Uses request code 1. Any reflection failure is logged and reported as false, and
                // the caller ignores the return value.
                Method method = Activity.class.getDeclaredMethod("requestPermissions", new Class<?>[]{String[].class, int.class});
                method.setAccessible(true);
                method.invoke(getActivity(), action, 1);
                return true;
            } catch (Exception e) {
                Log.w(TAG, e);
            }
            return false;
        }
    }


    /**
     * The thread must be started before its looper exists, and the Handler needs that looper. The
     * listener is registered on the shared recognizer, so results for any session reach this
     * singleton.
     */
    private AIVoiceHandler() {
        recordThread = new HandlerThread(TAG);
        recordThread.start();
        recordHandler = new Handler(recordThread.getLooper(), recordCallback);
        BaseAIVoiceHandler.get().setOnVoiceResultListener(this);
        OttoUtils.registerOnUiThread(this);
        BaseAIVoiceHandler2.register(this);
    }

    @Override
    public void registerCmd(String tag, String scene, Object cmdsObject) {
        Log.d(TAG, "registerCmd tag = " + tag + ", scene = " + scene + ", cmds = " + cmdsObject);
        if (cmdsObject instanceof List) {
            registerCmd(tag, scene, (List<ThemeManager.VoiceSceneCommand>) cmdsObject);
        } else if(cmdsObject instanceof String) {
            List<ThemeManager.VoiceSceneCommand> cmds = HomedDataManager.gson.fromJson((String)cmdsObject, new TypeToken<List<ThemeManager.VoiceSceneCommand>>(){}.getType());
            registerCmd(tag, scene, cmds);
        }else if (cmdsObject == null) {
            registerCmd(tag, scene, Collections.emptyList());
        }
    }

    public void registerCmd(String tag, String scene, List<ThemeManager.VoiceSceneCommand> cmds) {
        // Video-call contacts: all keywords are flattened and synced to the recognizer. The
        // contact search is created only for a non-empty list with video talk enabled, but an
        // existing search is re-initialised with any new list, even an empty one.
        if ("videoCall".equals(tag) && cmds != null) {
            List<String> cmdList = new ArrayList<>();
            for (ThemeManager.VoiceSceneCommand cmd : cmds) {
                cmdList.addAll(Arrays.asList(cmd.keywords));
            }
            BaseAIVoiceHandler.get().syncContacts(cmdList);
            try {
                Log.d(TAG, "create contact search list size = " + cmdList.size() + ", sUserVideoTalk = " + BusinessConfig.sUserVideoTalk);
                //仅当联系人非空且视频通话功能开启时才创建联系人搜索
                if (!cmdList.isEmpty() && BusinessConfig.sUserVideoTalk) {
                    contactsSearch = PYSearchFactory.create();
                    Log.d(TAG, "contactsSearch = " + contactsSearch);
                }
                if (contactsSearch != null) {
                    contactsSearch.init(cmdList);
                }
            } catch (Exception e) {
                Log.w(TAG, e);
            }
        }
        // && binds tighter than ||. So a tag is accepted either when no enable-list is configured
        // and the tag is not "videoCall", or when the configured list contains it. With an
        // enable-list of ["home"], only "home" registers, and "videoCall" only if listed.
        if (BusinessConfig.sVoiceEnableTags == null && !"videoCall".equals(tag) || (BusinessConfig.sVoiceEnableTags != null && BusinessConfig.sVoiceEnableTags.contains(tag))) {
            Log.d(TAG, "registerCmd tag = " + tag + " scene " + scene);
            Map<String, List<ThemeManager.VoiceSceneCommand>> sceneCmdsMap = cmdRegister.get(tag);
            if (sceneCmdsMap == null) {
                sceneCmdsMap = new ConcurrentHashMap<>();
                cmdRegister.put(tag, sceneCmdsMap);
            }
            // Replaces any earlier list for the same tag and scene. A session already in progress
            // keeps the keyword list it built at its start.
            sceneCmdsMap.put(scene, cmds);
        } else {
            Log.d(TAG, "registerCmd ignored tag = " + tag + " scene " + scene);
        }
    }

    @Override
    public void clearCmd(String tag) {
        cmdRegister.remove(tag);
    }

    public void clearAllCmd() {
        cmdRegister.clear();
    }

    /**
     * Platform-mic capture. It pushes every chunk to cloud ASR until a stop, silence, the 15 s cap
     * or a read error, and runs all cleanup in finally.
     */
    private void doRecording() {
        final int sampleRate = MAudio.getAECFs();
        final int channel = AudioFormat.CHANNEL_IN_MONO;
        final int encoding = AudioFormat.ENCODING_PCM_16BIT;
        AudioRecord ar = null;
        final int minBufferSize = AudioRecord.getMinBufferSize(sampleRate, channel, encoding);
        Log.d(TAG, "doRecording openMic sampleRate=" + sampleRate + ", channel=" + channel + ", encoding=" + encoding + ", bufferSize=" + minBufferSize);
        // getMinBufferSize returns a negative error code for unsupported settings, so 512 bytes is
        // used instead. The same size serves as the AudioRecord buffer and as the read chunk.
        int readSize = minBufferSize >= 0 ? minBufferSize : 512;
        try {
            ar = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channel, encoding, readSize);
            if (ar.getState() == AudioRecord.STATE_INITIALIZED) {
                // The window work is posted to the main looper. If the window is already showing,
                // the earlier 10 s timer is not restarted.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (ShowProgramIDManager.getInstance().getIsShowing()) {
                            Log.d(TAG, "showProgramIDWindow is already showing");
                        } else {
                            Log.d(TAG, "showProgramIDWindow");
                            ShowProgramIDManager.getInstance().showProgramIDWindow();
                            ShowProgramIDManager.getInstance().setShowing(true);
                            sendDelayDismissShowID();
                        }
                    }
                });
                // The ASR session is opened before the mic starts, so the first chunk read already
                // has a session to go to.
                BaseAIVoiceHandler.get().asrInit(null);
                ar.startRecording();
                DongleManager.sMe.protocol.setMicRecordState(true);
                DongleManager.sMe.protocol.setMicEnabled(true);
                byte[] buffer = new byte[readSize];
                long st;
                int totalDataLen = 0;
                int allZeroCount = 0;
                int inputCount = 0;
                // Silence is measured from the session start, not from when the loop begins. A
                // user who never speaks is cut off recordSilenceMax after startRecord, for example
                // about 2 s after a key start.
                long silenceStart = recordStartTime;
                OutputStream os = null;
                try {
                    if (enableRecording) {
                        os = new BufferedOutputStream(new FileOutputStream(new File(StbApp.getDebugPath(), "pcm0.dat")));
                    }
                }catch (Exception e) {
                }
                st = SystemClock.elapsedRealtime();
                while (recordState == 1) {
                    int ret = ar.read(buffer, 0, readSize);
                    if (ret >= 0) {
                        totalDataLen += ret;
                        // Voice check: scans bytes from the end of the chunk down to just above
                        // ret/4, both halves of each 16-bit sample. The first byte with an
                        // absolute value above 5 counts as voice. With ret 1280, indices 1279 down
                        // to 321 are checked.
                        int i = ret - 1;
                        boolean empty = true;
                        while (i > ret / 4) {
                            int val = Math.abs(buffer[i]);
                            if (val <= 5) {
                                i--;
                                continue;
                            }
                            empty = false;
                            allZeroCount = 0;
                            silenceStart = SystemClock.elapsedRealtime();
                            inputCount++;
                            break;
                        }
                        if (empty)allZeroCount++;
                        // The check runs before pushing, so the silent chunk that ends the session
                        // is never sent to ASR.
                        if (allZeroCount > 0 && SystemClock.elapsedRealtime() - silenceStart > recordSilenceMax) {
                            Log.d(TAG, "No voice detect stop record, allZeroCount=" + allZeroCount + ", delta = " + (SystemClock.elapsedRealtime() - recordStartTime)+", recordSilenceMax = "+recordSilenceMax);
                            break;
                        }
                        BaseAIVoiceHandler.get().asrPushData(buffer, 0, ret);
                        if (os != null)os.write(buffer, 0, ret);
                        // Hard cap of 15 s from recordStartTime, checked after the chunk has been
                        // pushed and dumped.
                        if (SystemClock.elapsedRealtime() - recordStartTime > 15 * 1000) {
                            Log.d(TAG, "recording time out");
                            break;
                        }
                    } else {
                        Log.i(TAG, "AudioRecord read data error " + ret);
                        break;
                    }
                }
                IOUtils.closeSilently(os);
                long sysDelta = SystemClock.elapsedRealtime() - st;
                // Milliseconds of audio for 16-bit mono: bytes × 1000 / (rate × 2). At 16000 Hz,
                // 320000 bytes gives 10000 ms. If wall time is at least three times that, for
                // example 30 s, the data is reported as starved. The 1000L keeps the product in
                // long.
                long dataDelta = (totalDataLen * 1000L) / (sampleRate * 2);
                Log.i(TAG, "recording end len inputCount=" + inputCount + ", totalDataLen = " + totalDataLen + ", dataMs=" + dataDelta + ", sysMs=" + sysDelta);
                if (dataDelta > 0 && sysDelta / dataDelta >= 3) {
                    Log.e(TAG, "onLowMicDataDuration dataMs = "+dataDelta+" sysMs = "+sysDelta+" using sys AudioRecord");
                }
                DongleManager.sMe.protocol.setMicRecordState(false);
                Log.d(TAG, "recording end, inputCount=" + inputCount);
            } else {
                Log.w(TAG, "AudioRecord init failed");
            }
        } catch (Exception e) {
            Log.w(TAG, e);
        } finally {
            // Runs on every exit: ends ASR, releases the mic, clears recordState and wakes
            // stopRecordSync. It also restores the volume ducked by startRecord, unless TTS is
            // playing. The window is only hidden, and the queued 10 s message still releases it.
            BaseAIVoiceHandler.get().asrEnd();
            if (ar != null) {
                ar.release();
            }
            recordState = 0;
            synchronized (recordMutex) {
                recordMutex.notifyAll();
            }
            if (!VGateVoiceHandler.isPlayingTTS())
                VoiceControlManager.setAnyVideoVolume(1.0f);
            dismissShowID();
        }
    }

    /**
     * Replays a decoded PCM buffer as if it came live: 512-byte chunks with 15 ms pauses, after a
     * 100 ms settle following asrInit. Twenty zero chunks (10240 bytes) follow as trailing
     * silence. The loop never checks recordState, so stopRecord does not shorten a replay.
     * recordMutex is not signalled here, so stopRecordSync waits out its 2 s.
     */
    private void doRecordingBuffer(ByteBuffer buffer) {
        uiHandler.post(() -> {
            if (ShowProgramIDManager.getInstance().getIsShowing()) {
                Log.d(TAG, "showProgramIDWindow is already showing");
            } else {
                Log.d(TAG, "showProgramIDWindow");
                ShowProgramIDManager.getInstance().showProgramIDWindow();
                ShowProgramIDManager.getInstance().setShowing(true);
                sendDelayDismissShowID();
            }
        });
        try {
            Log.d(TAG, "doRecordingBuffer asrInit " + buffer.remaining());
            BaseAIVoiceHandler.get().asrInit(null);
            Thread.sleep(100);
            byte[] chunk = new byte[512];
            while (buffer.remaining() > 0) {
                int read = Math.min(chunk.length, buffer.remaining());
                buffer.get(chunk, 0, read);
                BaseAIVoiceHandler.get().asrPushData(chunk, 0, read);
                Thread.sleep(15);
            }
            byte[] tail = new byte[512];
            for (int i = 0; i < 20; i++) {
                BaseAIVoiceHandler.get().asrPushData(tail, 0, tail.length);
                Thread.sleep(15);
            }
            Log.d(TAG, "doRecordingBuffer ends");
        }catch (Exception e) {
        }finally {
            BaseAIVoiceHandler.get().asrEnd();
            recordState = 0;
            if (!VGateVoiceHandler.isPlayingTTS())
                VoiceControlManager.setAnyVideoVolume(1.0f);
            Log.d(TAG, "doRecordingBuffer dismissShowID");
            dismissShowID();
        }
    }

    /**
     * Dongle or AEC capture with optional local keyword matching. It builds the command set, feeds
     * cloud ASR and the matcher from the same chunks, and acts on a keyword match through
     * onVoiceCmdResult.
     */
    private void doRecordingPipe() {
        final int sampleRate = MAudio.getAECFs();
        int channel = AudioFormat.CHANNEL_IN_MONO;
        int encoding = AudioFormat.ENCODING_PCM_16BIT;
        int minBufferSize = AudioRecord.getMinBufferSize(sampleRate, channel, encoding);
        Log.d(TAG, "doRecordingPipe openMic sampleRate=" + sampleRate + ", channel=" + channel + ", encoding=" + encoding + ", bufferSize=" + minBufferSize);
        ParcelFileDescriptor[] pfds = null;
        MAudio.AECMic aec = null;
        BaseVoiceCmd vr = null;
        // Commands for this session come from scene configuration plus the registered lists, then
        // from visible focusable items. An activity implementing IVoiceCmdClient may add its own
        // and overrides the type from voice.cmd.type.
        List<ThemeManager.VoiceSceneCommand> cmds = getVoiceSceneCommandList();
        Activity activity = StbApp.sApp.getCurrentActivity();
        loadUICmds(activity, cmds);
        Log.d(TAG, "addVoiceCmds activity = " + activity);
        int type = BusinessConfig.getExtNumOption("voice.cmd.type", 0).intValue();
        if (activity instanceof IVoiceCmdClient) {
            ((IVoiceCmdClient)activity).addVoiceCmds(cmds);
            type = ((IVoiceCmdClient)activity).getVoiceAIType();
        }
        //0: auto, 1: cloud 2: local
        Log.d(TAG, "aiVoiceType = " + type + ", recordStartType = " + recordStartType+", maxSilence = "+recordSilenceMax);
        // Type 0 enables both cloud and local matching. Type 2 skips asrInit, asrPushData and
        // asrEnd. Type 1 never creates the matcher.
        final boolean enableCloud = type == 1 || type == 0;
        final boolean enableVoiceCmd = type == 2 || type == 0;
        cmdList = new ArrayList<>();
        final Map<String, ThemeManager.VoiceSceneCommand> cmdMap = new HashMap<>();
        // Commands without keywords are skipped. A keyword listed twice appears twice in cmdList,
        // but cmdMap keeps the later command, so both indices resolve to that command.
        for (ThemeManager.VoiceSceneCommand cmd : cmds) {
            if (cmd.keywords == null) {
                Log.w(TAG, "invalid voice cmd: " + HomedDataManager.gson.toJson(cmd));
                continue;
            }
            for (String keyword : cmd.keywords) {
                cmdList.add(keyword);
                cmdMap.put(keyword, cmd);
            }
        }
        Log.d(TAG, "cmdList = " + cmdList);
        // The matcher exists only when there is at least one keyword and local matching is on. It
        // receives the keywords in cmdList order, which is what makes result minus one a cmdList
        // index.
        if (!cmdList.isEmpty() && enableVoiceCmd) {
            vr = BaseVoiceCmd.create(StbApp.sApp);
            Log.d(TAG, "BaseVoiceCmd = " + vr);
            vr.setMode(recordStartType == 1 ? 1 : 0);
            vr.setCmds(cmdList.toArray(new String[0]));
            BaseAIVoiceHandler.get().setLocalCmds(cmdList);
        }

        try {
            int size = 512;
            // Without the MAudio module, a pipe is created and its write end given to the dongle
            // protocol; reads come from the read end in frames. With the module, AEC supplies
            // whole chunks and 512 is replaced by sAECBufSize.
            if (!MAudio.hasMAudioModule()) pfds = ParcelFileDescriptor.createPipe();
            else {
                Log.d(TAG, "use mAudio AECMic to process mic data");
                aec = new MAudio.AECMic(sampleRate, channel, encoding);
                aec.startAec(0, 0);
                size = MAudio.sAECBufSize;
            }
            if (vr != null) vr.start();
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (ShowProgramIDManager.getInstance().getIsShowing()) {
                        Log.d(TAG, "showProgramIDWindow is already showing");
                    } else {
                        Log.d(TAG, "showProgramIDWindow");
                        ShowProgramIDManager.getInstance().showProgramIDWindow();
                        ShowProgramIDManager.getInstance().setShowing(true);
                        sendDelayDismissShowID();
                    }
                }
            });
            if (enableCloud) BaseAIVoiceHandler.get().asrInit(null);
            if (pfds != null) DongleManager.sMe.protocol.setAudioRecordFD(pfds[1]);
            long st;
            int totalDataLen = 0;
            int allZeroCount = 0;
            int inputCount = 0;
            long silenceStart = recordStartTime;
            byte[] buffer = new byte[size];
            DataInputStream is = pfds == null ? null : new DataInputStream(new FileInputStream(pfds[0].getFileDescriptor()));
            OutputStream os = null;
            try {
                if (enableRecording) {
                    os = new BufferedOutputStream(new FileOutputStream(new File(StbApp.getDebugPath(), "pcm1.dat")));
                }
            }catch (Exception e) {
            }
            // Counts consecutive empty polls. 200 polls with 5 ms sleeps is about 1 s without pipe
            // data, which ends the session.
            int noDataReadCount = 0;
            int firstPcmRtp = 0;
            int lastPcmRtp = 0;
            st = SystemClock.elapsedRealtime();
            while (recordState == 1) {
                int ret;
                if (is != null) {
                    if (is.available() == 0) {
                        noDataReadCount++;
                        Thread.sleep(5);
                        if (noDataReadCount >= 200) {
                            Log.d(TAG, "audio pipe empty break noDataCount=" + noDataReadCount);
                            break;
                        }
                        continue;
                    }
                    noDataReadCount = 0;
                    // Frame layout: an int that is skipped, an int index kept for the first/last
                    // log, a short payload length, then that many bytes. A frame of 320 bytes
                    // resizes buffer to 320 until a frame of another size arrives.
                    is.readInt();
                    int rptIndex = is.readInt();
                    int dataSize = is.readShort();
                    if (dataSize != buffer.length)
                        buffer = new byte[dataSize];
                    // 0 doubles as "unset", so a first index of 0 is not kept and the next
                    // non-zero index takes its place.
                    if (firstPcmRtp == 0)firstPcmRtp = rptIndex;
                    lastPcmRtp = rptIndex;
                    is.readFully(buffer);
                    ret = buffer.length;
                    totalDataLen += buffer.length;
                } else {
                    buffer = aec.readMicData();
                    ret = buffer.length;
                    totalDataLen += ret;
                }
                boolean empty = true;
                // Once the matcher reports a non-negative result, the threshold rises from 5 to
                // 80. Quieter input then counts as silence and the session tends to end sooner.
                int limit = 5;
                if (vr != null && vr.result() >= 0) limit = 80;
                int i = ret - 1;
                while (i > ret / 4) {
                    int val = Math.abs(buffer[i]);
                    if (val <= limit) {
                        i--;
                        continue;
                    }
                    empty = false;
                    allZeroCount = 0;
                    silenceStart = SystemClock.elapsedRealtime();
                    inputCount++;
                    break;
                }
                if (empty) allZeroCount++;
                if (allZeroCount > 0 && (SystemClock.elapsedRealtime() - silenceStart) > recordSilenceMax) {
                    Log.d(TAG, "doRecordingPipe No voice detect stop record, allZeroCount=" + allZeroCount + " limit = " + limit + ", delta = " + (SystemClock.elapsedRealtime() - recordStartTime)+", recordSilenceMax = "+recordSilenceMax);
                    break;
                }
                if (enableCloud) BaseAIVoiceHandler.get().asrPushData(buffer, 0, ret);
                if (vr != null) {
                    vr.write(buffer, 0, ret);
                    // Results 1..size map to cmdList[result-1]; for example, result 3 selects
                    // cmdList.get(2). The match is re-sent on every chunk while aiState stays 0.
                    // With type 0 or 1 it is only parked; with type 2 it runs on the main looper.
                    if (aiState == 0 && (vr.result() >= 1 && vr.result() <= cmdList.size())) {
                        String match = cmdList.get(vr.result() - 1);
                        Log.d(TAG, "matched keyword = " + match);
                        ThemeManager.VoiceSceneCommand cmd = cmdMap.get(match);
                        onVoiceCmdResult(type, match, cmd);
                    }
                }
                if (os != null)os.write(buffer, 0, ret);
                // Same 15 s cap as the platform path, without its log line.
                if (SystemClock.elapsedRealtime() - recordStartTime > 15 * 1000) {
                    break;
                }
            }
            if (firstPcmRtp != 0 && lastPcmRtp != 0) {
                Log.d(TAG, "firstTs = " + firstPcmRtp + ", lastTs = " + lastPcmRtp+", totalPcmBytes="+totalDataLen);
            }
            IOUtils.closeSilently(os);
            IOUtils.closeSilently(is);
            final long sysDelta = SystemClock.elapsedRealtime() - st;
            // Same audio-versus-wall-time check as doRecording. Here the starvation log also
            // includes the remote's state and the dongle's upload data.
            final long dataDelta = (totalDataLen * 1000L) / (sampleRate * 2);
            Log.i(TAG, "recording end len inputCount=" + inputCount + ", totalDataLen = " + totalDataLen + ", dataMs=" + dataDelta + ", sysMs=" + sysDelta);
            if (dataDelta > 0 && sysDelta / dataDelta >= 3) {
                DongleProtocol.BTDeviceState rcState = DongleManager.sMe.protocol.getDeviceState(DongleManager.sMe.protocol.lastRcMac);
                String info = "";
                if (rcState != null) info = "rcType =" + rcState.rcType + ", ver =" + rcState.rcVer + ", info = " + rcState.uploadInfo;
                Log.e(TAG, "onLowMicDataDuration dataMs = " + dataDelta + ", inputCount = "+inputCount+", rc = " + DongleManager.sMe.protocol.lastRcMac + ", state = " + info+", dongle info = "+DongleManager.sMe.protocol.dongleUploadData);
            }
            if (aec != null)Log.i(TAG, "MAudioAEC processEnd lossRatio = " + MAudio.getAECLossRate());
            // Only reached on a normal loop exit, so a capture that throws leaves the remote mic
            // setting unchanged.
            boolean forced = recordStartType == 1;
            if (forced) {
                DongleManager.sMe.protocol.setRcMicEnabled(false);
                DongleManager.sMe.protocol.setSleepMode(120, null);
            }
        } catch (Exception e) {
            Log.w(TAG, e);
        } finally {
            // ASR is ended only if it was started. The dongle's FD is cleared before the pipe
            // closes. After the matcher stops, its final result is checked once more, so a match
            // reported at the very end can still park or run its command.
            if (enableCloud) BaseAIVoiceHandler.get().asrEnd();
            DongleManager.sMe.protocol.setAudioRecordFD(null);
            if (vr != null) {
                vr.stop();
                if (aiState == 0 && vr.result() >= 1 && vr.result() <= cmdList.size()) {
                    String match = cmdList.get(vr.result() - 1);
                    Log.d(TAG, "matched keyword = " + match);
                    ThemeManager.VoiceSceneCommand cmd = cmdMap.get(match);
                    onVoiceCmdResult(type, match, cmd);
                }
            }
            if (aec != null) aec.stop();
            if (pfds != null) for (ParcelFileDescriptor fd : pfds) IOUtils.closeSilently(fd);
            recordState = 0;
            synchronized (recordMutex) {
                recordMutex.notifyAll();
            }
            if (!VGateVoiceHandler.isPlayingTTS())
                VoiceControlManager.setAnyVideoVolume(1.0f);
            Log.d(TAG, "doRecordingPipe dismissShowID");
            dismissShowID();
        }
    }

    /**
     * The scene id comes from HostActivity. Each tag's lists for that scene and for "global" are
     * appended to the list returned by getSceneCmds, in tag-iteration order. Both this list and
     * anything added to it later are handed on as one list.
     */
    public List<ThemeManager.VoiceSceneCommand> getVoiceSceneCommandList() {
        String scene = HostActivity.getCurrentId();
        final List<ThemeManager.VoiceSceneCommand> cmds = BusinessConfig.getSceneCmds(scene, null);
        for (Map<String, List<ThemeManager.VoiceSceneCommand>> map : cmdRegister.values()) {
            for (String key : new String[]{scene, "global"}) {
                List<ThemeManager.VoiceSceneCommand> cms = map.get(key);
                if (cms != null) cmds.addAll(cms);
            }
        }
        return cmds;
    }

    /**
     * Does nothing when sVoiceUISource is 0. It prefers the current activity's decor view if that
     * view holds window focus. Otherwise it checks the WindowManager roots from last to first and
     * takes the first one with focus, such as a dialog or overlay. Without a focused root, no UI
     * commands are added.
     */
    private void loadUICmds(Activity activity, List<ThemeManager.VoiceSceneCommand> cmds) {
        if (BusinessConfig.sVoiceUISource == 0) return;
        View root = activity == null ? null : activity.getWindow().getDecorView();
        Log.d(TAG, "loadUICmds activity =" + activity+", root ="+root+", size="+cmds.size());
        if (root == null || !root.hasWindowFocus()) {
            root = null;
            List<View> windowRoots = ScreenUtils.getWindowManagerViews();
            if (windowRoots != null) {
                windowRoots = new ArrayList<>(windowRoots);
                Log.d(TAG, "window manager views "+windowRoots.size());
                Collections.reverse(windowRoots);
                for (View view : windowRoots) {
                    if (view.hasWindowFocus()) {
                        Log.d(TAG, "find window manager focus "+view.findFocus()+", for view "+view);
                        root = view;
                        break;
                    }
                }
            }
        }
        if (root != null) {
            findFocusableItems(root, cmds);
            Log.d(TAG, "loadUICmds ends size = "+cmds.size());
        }
    }

    /**
     * Depth-first walk. A focusable view at least 2 dp inside the visible area yields a command,
     * and its children are still visited. So a focusable row and a focusable child inside it can
     * both add keywords.
     */
    private void findFocusableItems(View view, List<ThemeManager.VoiceSceneCommand> cmds) {
        if (view == null) return;
        if (view.isFocusable() && ScreenUtils.isFullyVisible(view, SysUtils.dp2px(2), SysUtils.dp2px(2))) {
            ThemeManager.VoiceSceneCommand cmd = getCmdForView(view);
            if (cmd != null) cmds.add(cmd);
        }
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            int count = vg.getChildCount();
            for (int i = 0; i < count; i++) {
                View v = vg.getChildAt(i);
                findFocusableItems(v, cmds);
            }
        }
    }

    /**
     * Text is taken, in order, from an ItemHolder tag's data name, a TextView's own text, or the
     * first TextView child of a group with fewer than 4 children. Punctuation, curly quotes, Latin
     * letters and spaces are removed. At least 2 characters must remain, and the text is cut to 8
     * before digits are converted. For example, "CCTV-1 综合" becomes "1综合" and then "一综合".
     */
    private ThemeManager.VoiceSceneCommand getCmdForView(View v) {
        String text = null;
        if (v.getTag() instanceof ItemHolder) {
            ItemHolder holder = (ItemHolder) v.getTag();
            if (holder.data != null) text = holder.data.name;
        } else if (v instanceof TextView) {
            text = ((TextView) v).getText().toString();
        } else if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            int count = vg.getChildCount();
            if (count < 4) {
                for (int i = 0; i < count; i++) {
                    View child = vg.getChildAt(i);
                    if (child instanceof TextView) {
                        text = ((TextView) child).getText().toString();
                        break;
                    }
                }
            }
        }
        if (text != null && text.length() > 1) {
            text = text.replaceAll("[\\p{P}‘’“”a-zA-Z ]", "").trim();
            if (text.length() > 1) {
                ThemeManager.VoiceSceneCommand cmd = new ThemeManager.VoiceSceneCommand();
                if (text.length() > 8) text = text.substring(0, 8);
                text = toChNumbers(text);
                cmd.keywords = new String[] {text};
                cmd.cmdTask = new FocusTask(v);
                return cmd;
            }
        }
        return null;
    }

    /**
     * Converts digit by digit, not by place value, so "105" becomes "一零五". Each digit maps to one
     * character, so the length is unchanged. Every other character is copied as it is.
     */
    public static String toChNumbers(String src) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < src.length(); i++) {
            char c = src.charAt(i);
            switch (c) {
                case '0': sb.append("零");break;
                case '1': sb.append("一");break;
                case '2': sb.append("二");break;
                case '3': sb.append("三");break;
                case '4': sb.append("四");break;
                case '5': sb.append("五");break;
                case '6': sb.append("六");break;
                case '7': sb.append("七");break;
                case '8': sb.append("八");break;
                case '9': sb.append("九");break;
                default:
                    sb.append(src.charAt(i));
                    break;
            }
        }
        return sb.toString();
    }

    /**
     * Task attached to UI-derived commands. When run, it asks its captured view for focus and
     * returns 0 whether or not focus moved.
     */
    static class FocusTask implements CallbackT<String> {
        private final View view;

        public FocusTask(View v) {
            this.view = v;
        }

        @Override
        public int onCallback(int i, String data) {
            boolean ret = view.requestFocus();
            Log.d(TAG, "requestFocus for "+data+", view =" +view+", result = "+ret);
            return 0;
        }
    }

    /**
     * 供测试使用
     */
    public static void testUICmd() {
        Activity activity = StbApp.sApp.getCurrentActivity();
        List<ThemeManager.VoiceSceneCommand> cmds = new ArrayList<>();
        sMe.loadUICmds(activity, cmds);
        if (!cmds.isEmpty()) {
            // Runs the task of one random on-screen command with its keyword, which exercises
            // loadUICmds and FocusTask without any speech.
            ThemeManager.VoiceSceneCommand cmd = cmds.get(new Random().nextInt(cmds.size()));
            cmd.cmdTask.onCallback(0, cmd.keywords[0]);
        }
    }

    /**
     * While aiState is 0 and type is not 2, the cloud may still answer, so the match is only
     * parked. Otherwise, on the main looper, the keyword is forwarded as a "VoiceCmd" recognition.
     * If aiState is still 0 at that point, the command's task, or else its intent, runs and
     * aiState becomes 1. The window is then fully dismissed.
     */
    private void onVoiceCmdResult(final int type, final String keyword, final ThemeManager.VoiceSceneCommand cmd) {
        if (aiState == 0 && type != 2) {
            pendingSceneCmd = cmd;
            pendingCmdKeyword = keyword;
        } else {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        String postStr = "";
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("type", "recognized");
                        jsonObject.put("from", "VoiceCmd");
                        JSONObject json = new JSONObject();
                        jsonObject.put("responsed", json);
                        json.put("txt", keyword);
                        postStr = jsonObject.toString();
                        VGateVoiceHandler.processCmd(postStr);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        if (cmd != null) {
                            if (aiState == 0) {
                                if (cmd.cmdTask != null) {
                                    cmd.cmdTask.onCallback(0, keyword);
                                    aiState = 1;
                                } else if (cmd.intent != null) {
                                    try {
                                        Activity activity = StbApp.sApp.getCurrentActivity();
                                        // Uses the current activity as the context when there is
                                        // one, so the intent can start without a new task;
                                        // otherwise it uses the application.
                                        LocalIntentUtils.runIntentUri(activity != null ? activity : StbApp.sApp, Uri.parse(cmd.intent), cmd);
                                        aiState = 1;
                                    } catch (Exception e) {
                                        Log.w(TAG, e);
                                    }
                                }
                            }
                        }
                        removeDelayDismissShowID();
                        Log.d(TAG, "onVoiceCmdResult MSG_DISMISS_SHOWID");
                        uiHandler.sendEmptyMessage(MSG_DISMISS_SHOWID);
                    }catch (Exception e) {
                        Log.w(TAG, e);
                    }
                }
            });
        }
    }

    /**
     * True for keys that KeyConfigManager matches to Q or P. handleGlobalKeyEvent treats these,
     * with the exact Alt modifiers, as the start trigger.
     */
    public static boolean isVoiceKey(KeyEvent e) {
        int code = e.getKeyCode();
        return KeyConfigManager.matchKey(code, KeyEvent.KEYCODE_Q, "KEYCODE_Q") ||
                KeyConfigManager.matchKey(code, KeyEvent.KEYCODE_P, "KEYCODE_P");
    }

    /**
     * Same mapping check, for E or W.
     */
    public static boolean isVoiceKeyE(KeyEvent e) {
        int code = e.getKeyCode();
        return KeyConfigManager.matchKey(code, KeyEvent.KEYCODE_E, "KEYCODE_E") ||
                KeyConfigManager.matchKey(code, KeyEvent.KEYCODE_W, "KEYCODE_W");
    }

    int lastKeyCode = -1;

    /**
     * A voice key down whose modifiers are exactly ALT_ON | ALT_RIGHT_ON starts a manual session
     * with 2000 ms allowed silence. It is swallowed, returning true, only when video talk or
     * another recording is busy. A non-voice key pressed down twice in a row hides the window.
     * VOICE_ASSIST up stops capture. Every other case returns false, including a successful start.
     */
    public boolean handleGlobalKeyEvent(KeyEvent e) {
        final int lastKey = lastKeyCode;
        lastKeyCode = e.getKeyCode();
        if (e.getAction() == KeyEvent.ACTION_DOWN && isVoiceKey(e) && e.getModifiers() == (KeyEvent.META_ALT_ON | KeyEvent.META_ALT_RIGHT_ON)) {
            if (VideoTalkVoiceHandler.sMe.isRecording() || globalRecordingState != 0) {
                return true;
            }
            recordStartType = 0;
            recordSilenceMax = 2000;
            startRecord();
        } else if (e.getAction() == KeyEvent.ACTION_DOWN && !isVoiceKey(e) && lastKey == e.getKeyCode()) {
            Log.d(TAG, "handleGlobalKeyEvent dismissShowID");
            dismissShowID();
        } else if (e.getAction() == KeyEvent.ACTION_UP && e.getKeyCode() == KeyEvent.KEYCODE_VOICE_ASSIST) {
            if (recordState != 0) {
                Log.d(TAG, "handleGlobalKeyEvent stopRecord from KEYCODE_VOICE_ASSIST");
                stopRecord();
            }
        }
        return false;
    }

    @Override
    public void stopRecord() {
        Log.d(TAG, "stopRecord");
        recordState = 0;
    }

    /**
     * Clears the flag, then waits up to 2000 ms for the finally block's notifyAll. If the loop
     * already ended before the wait began, the full timeout passes.
     */
    public void stopRecordSync() {
        if (recordState != 0) {
            Log.d(TAG, "stopRecordSync");
            recordState = 0;
            try {
                synchronized (recordMutex) {
                    recordMutex.wait(2000);
                }
            } catch (InterruptedException e) {
                Log.d(TAG, "stopRecordSync exception", e);
            }
            Log.d(TAG, "stopRecordSync end");
        }
    }

    /**
     * 超时dismiss showID
     */
    private void sendDelayDismissShowID() {
        if (uiHandler != null) {
            uiHandler.sendEmptyMessageDelayed(MSG_DISMISS_SHOWID, DISMISS_SHOWID_DELAY_TIME);
        }
    }

    /**
     * 取消超时dismiss showID
     */
    private void removeDelayDismissShowID() {
        if (uiHandler != null) {
            uiHandler.removeMessages(MSG_DISMISS_SHOWID);
        }
    }

    /**
     * dismiss showID, 不释放窗口
     */
    public void dismissShowID() {
        // Any queued timed MSG_DISMISS_SHOWID stays in the queue, so the window is still released
        // up to 10 s after it was shown.
        Log.d(TAG, "dismissShowID");
        uiHandler.sendEmptyMessage(MSG_DISMISS_SHOWID_NOT_RELEASE);
    }

    void removeOverlay() {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    @Subscribe
    public void onDongleMicStatus(final DongleProtocol.OttoDongleMicEvent e) {
        Log.d(TAG, "onDongleMicStatus state=" + e.state);
    }

    /**
     * Returns 0 when granted. On M and later it launches the request screen and returns 1. A call
     * made while micState is 1 or -1 returns -1 without asking again, and this repeats until the
     * fragment resets micState to 0. Below M it returns -1.
     */
    public int checkMicPermission() {
        int permission = StbApp.sApp.checkPermission(Manifest.permission.RECORD_AUDIO, Process.myPid(), Process.myUid());
        if (permission != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (micState == 1 || micState == -1) {
                    Log.d(TAG, "checkMicPermission repeated request");
                    return -1;
                }
                if (requestPermission()) {
                    return 1;
                }
            } else {
                Log.d(TAG, "RECORD_AUDIO not granted");
            }
            return -1;
        }
        return 0;
    }

    /**
     * Starts from the application context, so NEW_TASK is required. StubActivityZ reads the
     * "fragment" extra to show PermissionHandleFragment. The result is always true.
     */
    private boolean requestPermission() {
        Intent intent = new Intent(StbApp.sApp, StubActivityZ.class);
        intent.putExtra("fragment", PermissionHandleFragment.class.getName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        StbApp.sApp.startActivity(intent);
        return true;
    }

    /*************自定义语音识别结果界面 start*********************/

    public String getHint() {
        // Returns an empty string while capturing if the last pipe session built local keywords,
        // and null otherwise.
        if (recordState == 1) {
            if (cmdList != null && cmdList.size() > 0) {
                return "";
            }
        }
        return null;
    }

    public void updateHint(final String text) {
        updateHint(text, 0, 0, 0);
    }

    /**
     * Posted to the main looper. Empty or null text closes any open popup instead of showing one.
     */
    public void updateHint(final String text, final int maxEms, final int maxLines, final int duration) {
        Log.d(TAG, "updateHint " + text);
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(text)) {
                    ShowView.mayBeClosePopup();
                    return;
                }
                ShowView showView = ShowView.getInstance(StbApp.sApp);
                showView.start(3, text, maxEms, maxLines, duration);
            }
        });
    }
    /*************自定义语音识别结果界面 end*********************/

    private int recordSilenceMax = 2000; //连续多久(ms)听不到声音则停止录音
    /**
     * Works only when idle with an IoT remote connected through an opened dongle, and only if
     * enabling the remote mic succeeds. Then it starts a forced session with the caller's silence
     * limit; otherwise it shows a message or only logs.
     */
    public void forceStartRecord(int maxSilence) {
        Log.d(TAG, "forceStartRecord recordState = "+recordState);
        if (recordState != 0) return;
        if (DongleManager.sMe.isDongleOpened() && DongleManager.sMe.protocol.isIOTRemote()) {
            if (DongleManager.sMe.protocol.isRcConnected()) {
                boolean result = DongleManager.sMe.protocol.setRcMicEnabled(true);
                Log.d(TAG, "forceStartRecord enable iot mic result = "+result);
                if (result) {
                    recordStartType = 1;
                    recordSilenceMax = maxSilence;
                    startRecord();
                } else {
                    Messager.show("IOT遥控MIC启用失败", 3000);
                }
            } else {
                Log.d(TAG, "forceStartRecord rc offline ");
                Messager.show("IOT遥控器未连接", 3000);
            }
        }else {
            Log.d(TAG, "forceStartRecord none iot remote");
        }
    }

    public void maybeForceStopRecord() {
        // Forced sessions end here. Manual sessions end by silence, the 15 s cap, a key or an ASR
        // result.
        Log.d(TAG, "maybeForceStopRecord recordStarType = "+recordStartType);
        if (recordStartType == 1) {
            stopRecord();
        }
    }


    public void resetRecordState() {
        // Clears the flags and pending match without waiting for the capture loop.
        Log.d(TAG, "resetRecordState");
        recordState = 0;
        aiState = 0;
        pendingCmdKeyword = null;
        pendingSceneCmd = null;
    }

    private void startRecord() {
        // Uses the configured dongle voice source as the mic source.
        startRecord(BusinessConfig.sDongleVoiceSource);
    }

    private void startRecord(String pcmBase64) {
        startRecord(BusinessConfig.sDongleVoiceSource, pcmBase64);
    }

    private void startRecord(int arg) {
        startRecord(arg, null);
    }

    /**
     * Refused while recording or when aivoice.enabled is 0. Source 0 (platform mic) also needs
     * globalRecordingState 0 and a granted permission. Other sources skip the check but still need
     * micState 0 from an earlier call, so a leftover -1 blocks a dongle start too.
     */
    private void startRecord(final int arg, String pcmBase64) {
        int v = BusinessConfig.getExtIntOption("aivoice.enabled", 1);
        Log.d(TAG, "startRecord recordState = " + recordState + ", enabled = " + v+", micSource = "+arg);
        if (recordState != 0 || v == 0)
            return;
        if (arg == 0) {
            if (globalRecordingState != 0) {
                Log.d(TAG, "startRecord skip globalRecordingState = " + globalRecordingState);
                return;
            }
            micState = checkMicPermission();
            Log.i(TAG, "startRecord checkMicPermission micState = " + micState);
            if (micState != 0) {
                return;
            }
        }
        aiState = 0;
        pendingCmdKeyword = null;
        pendingSceneCmd = null;
        if (micState == 0) {
            recordState = 1;
            // Ducks video volume to 0.1. The capture methods restore 1.0 when they finish unless
            // TTS is playing.
            VoiceControlManager.setAnyVideoVolume(0.1f);
            recordStartTime = SystemClock.elapsedRealtime();
            Log.d(TAG, "startRecord "+recordStartTime);
            // A Base64 payload is decoded and sent with the message. The record callback then
            // replays it and ignores the source number.
            if (!TextUtils.isEmpty(pcmBase64)) {
                byte[] data = Base64.decodeBase64(pcmBase64);
                Log.d(TAG, "startRecord binary length = " + data.length + ", base64str length = " + pcmBase64.length());
                recordHandler.obtainMessage(MSG_RECORD, arg, 0, ByteBuffer.wrap(data)).sendToTarget();
            } else recordHandler.obtainMessage(MSG_RECORD, arg, 0).sendToTarget();
            // Manual starts only: 150 ms later, if still recording and no ShowView popup is up,
            // the voice icon is started through VGateVoiceHandler.
            if (recordStartType == 0)uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "startRecord delayed state = " + recordState);
                        if (recordState == 1 && !ShowView.isShowing()) {
                            VGateVoiceHandler.processCmd("{'type':'voiceIcon','act':'start'}");
                        }
                }
            },150);
        }
    }

    @Override
    public void onAsrResult(final int code, final String json, final String from) {
        // A non-empty "homed" result after a handled NLP (aiState 2) starts a new utterance, so it
        // is processed instead of ignored.
        if ("homed".equalsIgnoreCase(from) && aiState == 2 && !TextUtils.isEmpty(json)) {
            Log.d(TAG, "onAsrResult reset ai state");
            aiState = 0;
        }
        if (aiState > 0) {
            Log.d(TAG, "onAsrResult ignored aiState = " + aiState+", text = "+json+", extra = "+from);
            return;
        }
        Log.d(TAG, "onAsrResult state =" + code + ", aiState = " + aiState + ", text=" + json+", extra="+from);
        // Results from TAG_DUI_VOICE are forwarded as "xiaochi" recognitions. Code 1 stops capture
        // and waits for it. That source's NLP arrives separately through onNlpResult.
        if (TextUtils.equals(from, TAG_DUI_VOICE)) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("type", "recognized");
                jsonObject.put("from", "xiaochi");
                JSONObject child = new JSONObject();
                jsonObject.put("responsed", child);
                child.put("txt", json);
                VGateVoiceHandler.processCmd(jsonObject.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (code == 1) {
                if (aiState == 0) {
                    Log.d(TAG, "stopRecord on asr done");
                    stopRecordSync();
                }
            }
            return;
        }
        // Codes 0 and 1 are both forwarded as "xiaodu" recognitions. Only code 0 stops capture and
        // sends the text to NLP.
        if (code == 1 || code == 0) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("type", "recognized");
                        jsonObject.put("from", "xiaodu");
                        JSONObject child = new JSONObject();
                        jsonObject.put("responsed", child);
                        child.put("txt", json);
                        VGateVoiceHandler.processCmd(jsonObject.toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            if (code == 0) {
                if (aiState == 0) {
                    Log.d(TAG, "stopRecord on asr done");
                    stopRecordSync();
                    Log.d(TAG, "stopRecord end aiState = " + aiState);
                    // Checked again after the wait, because a keyword match from the finished
                    // session may have run its command on the main looper. NLP then starts only if
                    // nothing has acted yet.
                    if (aiState == 0)BaseAIVoiceHandler.get().nlp(json, null);
                }
            }
        } else if (code == -1) {
            // Code -1 on a manual start shows the "aivoice_"+from string, or the raw json if that
            // string is not configured, and fully dismisses the window.
            if (recordStartType == 0) {
                updateHint(StringConfig.getExtString("aivoice_" + from, json));
                removeDelayDismissShowID();
                ShowProgramIDManager.getInstance().dismissProgramIDWindow();
                ShowProgramIDManager.getInstance().releaseProgramIDWindow();
                ShowProgramIDManager.getInstance().setShowing(false);
            }
        }
    }

    @Override
    public void onLocalCmd(int code, String cmd, String from) {
    }

    @Override
    public void onNlpResult(final int code, final String json, final String from) {
        Log.d(TAG, "onNlpResult state = " + code + ", aiState = " + aiState + " extra=" + from + ", json=" + json);
        if (TextUtils.equals(from, TAG_DUI_VOICE)) {
            uiHandler.post(() -> {
                if (aiState == 0) {
                    boolean result = false;
                    if (code == 0) { //success
                        result = XiaoChiVoice.parseXiaoChiJson(json);
                    }
                    aiState = 2;
                    if (!result && pendingSceneCmd != null) {
                        onVoiceCmdResult(2, pendingCmdKeyword, pendingSceneCmd);
                        pendingSceneCmd = null;
                        pendingCmdKeyword = null;
                    }
                }
                removeDelayDismissShowID();
                ShowProgramIDManager.getInstance().dismissProgramIDWindow();
                ShowProgramIDManager.getInstance().releaseProgramIDWindow();
                ShowProgramIDManager.getInstance().setShowing(false);
            });
            return;
        }
        // No return follows this branch, so a "homed" result also reaches the generic runnable
        // below. That runnable runs after this one, sees aiState 2 and only repeats the dismissal.
        if (TextUtils.equals(from, "homed")) {
            uiHandler.post(() -> {
                if (aiState == 0) {
                    boolean result = false;
                    if (code == 0) { //success
                        result = HomedVoiceAction.handle(json);
                    }
                    aiState = 2;
                    if (!result && pendingSceneCmd != null) {
                        onVoiceCmdResult(2, pendingCmdKeyword, pendingSceneCmd);
                        pendingSceneCmd = null;
                        pendingCmdKeyword = null;
                    }
                }
                removeDelayDismissShowID();
                ShowProgramIDManager.getInstance().dismissProgramIDWindow();
                ShowProgramIDManager.getInstance().releaseProgramIDWindow();
                ShowProgramIDManager.getInstance().setShowing(false);
            });
        }
        // For code 0 the default parser runs. If it handled the result or no keyword is parked,
        // the first action's "say" text from result.response_list[0].action_list is spoken, unless
        // it is empty or "&nbsp;". A failure on a manual start shows a hint. The parked command
        // replays regardless of the parse result.
        uiHandler.post(() -> {
            if (aiState == 0) {
                if (code == 0) { //success
                    boolean result = XiaoDuVoice.parseXiaoDuJson(json);
                    if (result || pendingSceneCmd == null) {
                        try {
                            JSONObject data = new JSONObject(json).getJSONObject("result");
                            JSONArray array = data.getJSONArray("response_list");
                            JSONObject child = array.getJSONObject(0);
                            String skillId = child.getString("origin");
                            if (child.has("action_list")) {
                                JSONArray subArray = child.getJSONArray("action_list");
                                if (subArray.length() > 0) {
                                    String say = subArray.getJSONObject(0).optString("say").trim();
                                    Log.d(TAG, "skill id " + skillId + ", say=" + say);
                                    if (!TextUtils.isEmpty(say) && !"&nbsp;".equals(say)) {
                                        BaseAIVoiceHandler.get().tts(say);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            Log.w(TAG, e);
                        }
                    }
                } else if (recordStartType == 0) {
                    updateHint(StringConfig.getExtString("aivoice_" + from, json));
                }
                aiState = 2;
                if (pendingSceneCmd != null) {
                    onVoiceCmdResult(2, pendingCmdKeyword, pendingSceneCmd);
                    pendingSceneCmd = null;
                    pendingCmdKeyword = null;
                }
            }
            removeDelayDismissShowID();
            ShowProgramIDManager.getInstance().dismissProgramIDWindow();
            ShowProgramIDManager.getInstance().releaseProgramIDWindow();
            ShowProgramIDManager.getInstance().setShowing(false);
        });
    }

    @Override
    public void onTtsResult(final int code, final String json, final String from) {
        Log.d(TAG, "onTtsResult state = " + code + ", json=" + json + ", extra=" + from);
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (code == 0) {
                    try {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("type", "recognized");
                        jsonObject.put("from", "xiaodu");
                        JSONObject child = new JSONObject();
                        jsonObject.put("responsed", child);
                        child.put("txt", from);
                        if (!TextUtils.isEmpty(json))child.put("mp3url", json);
                        VGateVoiceHandler.processCmd(jsonObject.toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Gives the recognizer the app context and device id. The record button receiver is registered
     * only for the system user.
     */
    public void init() {
        BaseAIVoiceHandler.get().setContext(StbApp.sApp, DongleUpgradeApi.getDeviceId());
        if (HomedDataManager.isSystemUser()) {
            String ACTION_RECORD_BUTTON_START = "com.melsadex.android.intent.action.RECORD_BUTTON_START";
            String ACTION_RECORD_BUTTO_STOP = "com.melsadex.android.intent.action.RECORD_BUTTON_STOP";
            IntentFilter filter = new IntentFilter(ACTION_RECORD_BUTTON_START);
            filter.addAction(ACTION_RECORD_BUTTO_STOP);
            Log.d(TAG, "init register record btn receiver");
            StbApp.sApp.registerReceiver(btnReceiver, filter);
        }
    }

    final String BTN_START = "com.melsadex.android.intent.action.RECORD_BUTTON_START";
    final String BTN_STOP = "com.melsadex.android.intent.action.RECORD_BUTTON_STOP";

    /**
     * A start broadcast always uses mic source 0, so it goes through the permission check whatever
     * dongle source is configured. A stop broadcast only clears the flag.
     */
    BroadcastReceiver btnReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "btnReceive intent " + intent.toUri(0));
            String action = intent.getAction();
            if (BTN_START.equals(action)) {
                Log.d(TAG, "force mic as voice source ");
                startRecord(0);
            } else if (BTN_STOP.equals(action)) {
                stopRecord();
            }
        }
    };

    /**
     * Equal in value to MSG_DISMISS_SHOWID, but the two go to different Handlers, so they do not
     * collide.
     */
    private static final int MSG_RECORD = 1;
}
