/*
 * Drives a USB dongle through each HID code in turn, records which Android key event each code
 * produces on the TV, then finds which code opens the TV home screen and uploads the map. Progress
 * lives in the static State, which is saved to SharedPreferences before each step and reloaded on
 * class load, because a tested key may push this screen away. When that happens, onPause schedules
 * a relaunch through the static sHandler and the test resumes where it stopped. Each step is a
 * pair of delayed messages: send the code, then time out after 1.5 s unless onKeyDown or a focus
 * change advances first. After the last code, the possible home codes are replayed one by one with
 * a confirm dialog, and the results go to the report API.
 */
package com.melsadex.join.homed.operator.usb;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.melsadex.android.fragment.BaseFragment;
import cn.melsadex.android.otto.OttoUtils;
import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.util.JSONUtil;

import com.melsadex.join.homed.stb.EntryRouter;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.HostActivity;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.keys.BaseCommonKeyEventHandler;
import com.melsadex.join.homed.stb.otto.OttoNetworkSate;
import com.melsadex.join.homed.stb.util.DialogUtils;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.homed.stbportal.ThemeWidgetBuilder;
import com.melsadex.join.iot.usb_dongle.DongleProtocol;
import com.melsadex.join.protocol.a7.ServiceHelper;
import com.melsadex.join.topway.homed.live.Messager;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Hosted fragment that runs the test; all instances share the static state, MAX and sHandler, so a
 * relaunched instance continues the same run.
 */
public class DongleKeyTestFragment extends BaseFragment
{
    static final String TAG = DongleKeyTestFragment.class.getSimpleName();
    /**
     * Highest code of the plain and consumer range; 255 until initMax or loadState replaces it
     * with the saved state.max. Codes from MAX+1 to MAX+metaKeys.length are the meta combinations,
     * so the run ends once hidCode passes MAX + 8.
     */
    static int MAX = 255;
    /**
     * Sent for codes 256 and up: code 256 + i uses entry i. An entry above 1 << 16 carries a
     * report id in its upper bits, so sendHid sends 0xf0001 with report id 15 and usage 1.
     */
    static final int[] CONSUMER_CODES = {
            0x40, 0x41, 0x46, 0x65, 0x69, 0x6a, 0x6b, 0x6c, 0x6f, 0x70, 0x84, 0x89, 0x8a, 0x8c, 0x8d, 0x90,
            0x91, 0x92, 0x93, 0x94, 0x95, 0x96, 0x97, 0x98, 0x9a, 0x9c, 0x9d, 0xb0, 0xb1, 0xb2, 0xb3, 0xb4,
            0xb5, 0xb6, 0xb7, 0xb8, 0xb9, 0xbf, 0xcd, 0xcf, 0xe2, 0xe9, 0xea, 0xec, 0x182, 0x183, 0x18a,
            0x18c, 0x18d, 0x18e, 0x18f, 0x190, 0x191, 0x192, 0x193, 0x194, 0x196, 0x199, 0x19c, 0x19f,
            0x1a2, 0x1a3, 0x1a4, 0x1a6, 0x1a7, 0x1ab, 0x1ae, 0x1b1, 0x1b4, 0x1b7, 0x1b8, 0x1bd, 0x201,
            0x202, 0x203, 0x204, 0x207, 0x208, 0x209, 0x21a, 0x21b, 0x21c, 0x21d, 0x21f, 0x221, 0x222,
            0x223, 0x224, 0x225, 0x226, 0x227, 0x22a, 0x233, 0x234, 0x23d, 0x25f, 0x269, 0x26a, 0x279,
            0x289, 0x28b, 0x28c, 0xf0001};
    public static final String MSG = "正在测试HID键值，测试过程中界面可能发生跳转，请勿按键，请耐心等待";

    /**
     * Message codes for mUiHandler, except MSG_RESTART, which is also handled by sHandler.
     */
    static final int MSG_SEND_KEY = 1;
    static final int MSG_TIMEOUT = 2;
    static final int MSG_RESTART = 3;
    static final int MSG_DISMISS_DLG = 4;
    static final int MSG_SEND_NEXT_HOME = 5;
    static final int MSG_HOME_TIMEOUT = 6;
    static final int MSG_SEND_NEXT = 7;
    static final int MSG_DONGLE_MISSING = 8;

    /**
     * Elapsed-realtime of the last dongle send; onDestroy compares it with the current time to
     * tell whether the last code led to the home entry within 5 s.
     */
    static long lastHidSendTime;
    /**
     * Static so a pending relaunch survives this fragment's pause and destruction; onPause removes
     * the fragment's own messages but posts MSG_RESTART here. It handles only that code, the same
     * way as the MSG_RESTART case of handleUiMsg: the code being tested when the screen was left
     * counts as a possible home key, then the test entry is started again in a new task.
     */
    static Handler sHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what) {
            case MSG_RESTART:
                Log.d(TAG, "restart test ui, onTop = " + StbApp.isOnTop() + ", hidCode=" + state.hidCode);
                if (state.hidCode <= MAX && !state.isTestingHome) {
                    state.possibleHome.add(state.hidCode);
                }

                Intent intent = EntryRouter.getHostedEntry("dongle_test");
                intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
                StbApp.sApp.startActivity(intent);

                break;
            }
        }
    };

    /**
     * Persisted progress of one run, stored as JSON by saveState. hidCode is the code last sent;
     * resultMap maps codeToKey keys to key names, where null marks a code seen without a key
     * event; the sets keep insertion order, so the upload lists codes in test order.
     */
    public static class State {
        public int hidCode = 0;
        public boolean isTestingHome = false;
        /**
         * Index into testingHome during the home phase; -1 means the phase was set up but not
         * started, and testingHome.size() means the Alt+Esc attempt.
         */
        public int homeIndex = 0;
        public String altName;
        public String metaName;
        public int alt = 0;  // ALT 修饰键的 HID 值
        public int scanMode = 0;  // 跳过可能的电源按钮
        public int meta = 0;  // META 修饰键的 HID 值
        /**
         * MAX saved per run so a relaunch keeps the same range without asking the dongle again; 0
         * until initMax runs.
         */
        public int max = 0;
        public List<Integer> testingHome = new ArrayList<>();
        public String confirmedHome = null;
        public Map<String, String> resultMap = new HashMap<>();  // 保存所有按键结果  hidCode -> keycode
        /**
         * Codes that, per onDestroy, led to the home entry within 5 s of being sent.
         */
        public Set<String> oneKeys = new LinkedHashSet<>();
        public Set<Integer> possibleHome = new LinkedHashSet<>();  // 有可能是回到主界面的按钮，主界面动画，等情况
        public Set<Integer> possibleVolumes = new LinkedHashSet<>();  // 可能是音量调整的按键
        /**
         * Codes that produced no key event and changed neither volume nor mute within 1.5 s.
         */
        public Set<Integer> timeouts = new LinkedHashSet<>();
        public Set<Integer> sysDlgs = new LinkedHashSet<>();  // 弹出系统界面的按键
    }

    /**
     * Loaded during class initialisation after MAX is set, so a restored max overrides the 255
     * default rather than being overwritten by it.
     */
    static State state = loadState();
    public boolean audioMute;
    public int audioVolume;
    private Dialog dlgDongleMissing;

    TextView textView;

    int modifyCode = 0;

    /**
     * Skipped by sendNext only while scanMode is 0.
     */
    Set<Integer> blackList = new HashSet<>(Arrays.asList(0x66, 0xf8, 0xf9));  // 电源,LEFT+METAL, RIGHT+METAL
    List<Integer> modifiers = Arrays.asList(0x39, 0x3a, 0x3b, 0x3c, 0x71, 0x72, 0x75, 0x76);  // shift/ctrl/alt/meta
    /**
     * Letters sent with the meta modifier after the plain range; step MAX+1 uses 'a' and step
     * MAX+8 uses 's'.
     */
    char[] metaKeys = {'a','b','c','e','l','m','p','s'};
    /**
     * Input device of the dongle, learned from the first KEYCODE_A while hidCode is 4; until then,
     * events from any device are accepted.
     */
    int deviceId = -1;
    /**
     * isPaused keeps a focus loss during pause from being read as an overlay; inGlobalDialog marks
     * that focus was lost while the test was running.
     */
    boolean isPaused = false;
    boolean inGlobalDialog = false;

    private Dialog homeConfirmDlg;

    /**
     * Reads the saved JSON; an empty or unparsable value gives a fresh State. A restored run with
     * hidCode in 1..MAX outside the home phase adds that code to possibleHome, since the class is
     * being loaded again while that code was the last one sent.
     */
    private static State loadState()
    {
        String json = StbApp.sApp.getSharedPreferences(TAG, 0).getString("state", null);
        State s = null;
        try {
            if (! TextUtils.isEmpty(json)) {
                s = HomedDataManager.gson.fromJson(json, State.class);
            }
        }catch (Exception ex) {

        }

        if (null == s) {
            s = new State();
        }else {
            if (s.hidCode > 0 && s.hidCode <= MAX && !s.isTestingHome) {
                Log.d(TAG, "loadState resume from "+ s.hidCode);
                s.possibleHome.add(s.hidCode);
            }
        }

        if (s.max > 0) {
            MAX = s.max;
            Log.d(TAG, "loadState max = "+ MAX);
        }

        return s;
    }

    /**
     * Writes synchronously with commit so the state is stored before a key that may leave this
     * screen is sent.
     */
    private static void saveState()
    {
        SharedPreferences sp = StbApp.sApp.getSharedPreferences(TAG, 0);
        sp.edit().putString("state", HomedDataManager.gson.toJson(state)).commit();
    }

    /**
     * Resets the run in memory only; the next saveState writes it. The static MAX stays as is
     * until initMax sees max 0 again.
     */
    public static void clearState()
    {
        state.max= 0;
        state.hidCode = 0;
        state.confirmedHome = null;
        state.metaName = null;
        state.possibleVolumes.clear();
        state.homeIndex = 0;
        state.alt = 0;
        state.altName = null;
        state.meta = 0;
        state.scanMode = 0;
        state.isTestingHome = false;
        state.testingHome.clear();
        state.resultMap.clear();
        state.oneKeys.clear();
        state.possibleHome.clear();
        state.timeouts.clear();
        state.sysDlgs.clear();
    }

    /**
     * Builds the result-map key for a code. For example, 4 gives "4", and 256 gives "CONSUMER+64"
     * when consumer codes are enabled. A code above MAX gives the meta name plus the dongle HID of
     * metaKeys[hidCode - MAX - 1].
     */
    String codeToKey(int hidCode)
    {
        if (hidCode > MAX) {
            int index = hidCode - MAX - 1;
            if (index < metaKeys.length) {
                String pre = state.metaName == null? "META_LEFT+" : state.metaName + "+";
                return pre + DongleProtocol.charToHid(metaKeys[index]);
            }
        } else if(hidCode > 0xff) {
            int code = CONSUMER_CODES[hidCode - 256];
            if (code > 1 << 16) {
                int reportId = code >> 16;
                return "REPORTID"+reportId+"+"+(code | 0xffff);  // 为了不和普通键值重复
            }else {
                return "CONSUMER+"+ code;
            }
        }

        return "" + hidCode;
    }

    /**
     * Keeps the last known mute flag and volume of the music stream; MSG_TIMEOUT compares them
     * before and after a send.
     */
    public void refreshAudioState()
    {
        if (audioManager != null) {
            audioMute = SysUtils.isMute(audioManager, AudioManager.STREAM_MUSIC);
            audioVolume = SysUtils.getLastAudibleStreamVolume(audioManager, AudioManager.STREAM_MUSIC);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        textView = new TextView(inflater.getContext());
        ThemeManager.mainTheme.setBackground(textView, ThemeManager.sImageFetcher);
        ThemeWidgetBuilder.setDefaultTextStyle(ThemeManager.mainTheme, textView, ThemeManager.mainTheme.textDp28);
        textView.setGravity(Gravity.CENTER);
        textView.setText(MSG);
        textView.setFocusableInTouchMode(true);

        audioManager = (AudioManager) textView.getContext().getSystemService(Context.AUDIO_SERVICE);

        return textView;
    }

    AudioManager audioManager;

    /**
     * Records the key event for the code just sent and schedules the next code 300 ms later, which
     * also cancels that code's timeout. Events go to the default handling during the home phase or
     * while the dongle check is pending, and are swallowed when they come from another device once
     * deviceId is known.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        Log.d(TAG, "onKeyDown hidCode=" +state.hidCode+", event="+event);

        if (state.isTestingHome || mUiHandler.hasMessages(MSG_DONGLE_MISSING)) {
            return super.onKeyDown(keyCode, event);
        }

        if (deviceId == -1) {
            if (state.hidCode == 4 && event.getKeyCode() == KeyEvent.KEYCODE_A) {
                deviceId = event.getDeviceId();
                Log.d(TAG, "confirm deviceId "+ deviceId );
            }
        }else if(deviceId !=  event.getDeviceId()) {
            Log.d(TAG, "invalid deviceId "+event.getDeviceId()+", should be " + deviceId);
            return true;
        }

        // Plain and consumer range: the first ALT or META seen also sets the modifier bit used
        // later for Alt+Esc and for the meta combinations.
        if (state.hidCode <= MAX) {
            if (state.alt == 0 && (keyCode == KeyEvent.KEYCODE_ALT_LEFT || keyCode == KeyEvent.KEYCODE_ALT_RIGHT)) {
                state.alt = (keyCode == KeyEvent.KEYCODE_ALT_LEFT)? 0x4:0x40;  // KEY_MODIFIER_LEFTALT 0x4. KEY_MODIFIER_RIGHTALT 0x40
                state.altName = keyCode == KeyEvent.KEYCODE_ALT_LEFT? "ALT_LEFT" : "ALT_RIGHT"; // KEYCODE_ALT_LEFT 	KEYCODE_ALT_RIGHT

                Log.d(TAG, "set alt key hid to " + state.hidCode);
            }else if (state.meta == 0 && (keyCode == KeyEvent.KEYCODE_META_LEFT || keyCode == KeyEvent.KEYCODE_META_RIGHT)) {  // KEYCODE_META_LEFT 	KEYCODE_META_RIGHT
                state.meta = (keyCode == KeyEvent.KEYCODE_META_LEFT)? 0x8: 0x80;  // KEY_MODIFIER_LEFTMETA 0x8. KEY_MODIFIER_RIGHTMETA 0x80
                state.metaName = keyCode == KeyEvent.KEYCODE_META_LEFT? "META_LEFT" : "META_RIGHT";

                // The code that yields META is also kept as a possible home key.
                state.possibleHome.add(state.hidCode);
                Log.d(TAG, "set meta key hid to " + state.hidCode);
            }

            // Overwrites any null left for this code by onPause or a focus change.
            state.resultMap.put(codeToKey(state.hidCode), KeyEvent.keyCodeToString(event.getKeyCode()));
            mUiHandler.removeMessages(MSG_SEND_NEXT);
            mUiHandler.sendEmptyMessageDelayed(MSG_SEND_NEXT, 300);
        }else {
            if (modifiers.contains(keyCode)) {
                Log.d(TAG, "ignore modifiers key");
            }else {
                mUiHandler.removeMessages(MSG_SEND_NEXT);
                mUiHandler.sendEmptyMessageDelayed(MSG_SEND_NEXT, 300);
            }
        }

        // HOME is passed on so the system can act on it; the result is already recorded.
        if (keyCode == KeyEvent.KEYCODE_HOME) {
            Log.d(TAG, "let sys process home key");
            return super.onKeyDown(keyCode, event);
        }

        return true;
    }

    /**
     * Handles the MSG_ codes that the methods here post to mUiHandler.
     */
    @Override
    protected void handleUiMsg(Message msg)
    {
        switch (msg.what) {
        case MSG_SEND_NEXT:
            sendNext();
            break;

        // Prepares the TV audio before sending: unmutes and, if volume is 0, raises it twice, so a
        // volume-down or mute key can later show up as a change in MSG_TIMEOUT.
        case MSG_SEND_KEY:
            Log.d(TAG, "sendHid modify="+modifyCode+",hidCode="+state.hidCode+" / " + String.format("%02x", state.hidCode));
            textView.setText(MSG + "\n"+state.hidCode+"/"+(MAX + metaKeys.length) + "\n"+ state.oneKeys.toString());

            if (audioManager != null && audioMute) {
                Log.d(TAG, "audio mute, try to unmute");
                try {
                    SysUtils.setMute(audioManager, AudioManager.STREAM_MUSIC, false);
                }catch (Throwable ex) {
                    Log.d(TAG, "setMute failed", ex);
                }
            }

            refreshAudioState();
            if (audioManager != null &&  audioVolume == 0) {
                Log.d(TAG, "volume 0, try to increase volume");
                try {
                    audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 0);
                    audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 0);
                }catch (Throwable ex) {
                    Log.d(TAG, "adjustStreamVolume exception ", ex);
                }

                refreshAudioState();
            }

            // Meta step: the META bit found during the scan, or left meta (0x8) when none was
            // seen, plus a metaKeys letter. For example, with MAX 255, code 257 sends 'b'.
            if (state.hidCode > MAX) {
                int index = state.hidCode - MAX - 1;
                if ( index < metaKeys.length) {
                    int modify = state.meta == 0? 0x8: state.meta;
                    int hid = DongleProtocol.charToHid(metaKeys[index]);
                    Log.d(TAG, "send meta ="+modify+", hid="+hid);
                    sendHid(modify, hid);
                }
            }else {
                sendHid(modifyCode, state.hidCode);
            }

            break;

        // No key event within 1.5 s: a volume change is recorded as VOLUME_DOWN or VOLUME_UP by
        // its direction, a mute change as VOLUME_MUTE, and anything else goes to timeouts. For
        // example, volume 5 before and 4 after maps the code to KEYCODE_VOLUME_DOWN.
        case MSG_TIMEOUT:
            Log.d(TAG, "timeout modify=" + modifyCode + ",hidCode=" + state.hidCode);
            boolean lastMute = audioMute;
            int lastVol = audioVolume;
            refreshAudioState();

            if (lastVol != audioVolume) {
                state.possibleVolumes.add(state.hidCode);
                Log.d(TAG, "timeout volume change lastVol=" + lastVol + ", newVol=" + audioVolume + ", hid=" + state.hidCode);

                if (lastVol > audioVolume) {
                    state.resultMap.put(codeToKey(state.hidCode), KeyEvent.keyCodeToString(KeyEvent.KEYCODE_VOLUME_DOWN));

                }else {
                    state.resultMap.put(codeToKey(state.hidCode), KeyEvent.keyCodeToString(KeyEvent.KEYCODE_VOLUME_UP));
                }
            }else if (lastMute != audioMute) {
                Log.d(TAG, "timeout mute changed hid=" + state.hidCode);
                state.possibleVolumes.add(state.hidCode);
                state.resultMap.put(codeToKey(state.hidCode), KeyEvent.keyCodeToString(KeyEvent.KEYCODE_VOLUME_MUTE));
            }else {
                state.timeouts.add(state.hidCode);
            }

            sendNext();
            break;

        // Same relaunch as sHandler performs; onPause posts it to sHandler, not here.
        case MSG_RESTART:
            Log.d(TAG, "restart test ui, onTop = " + StbApp.isOnTop() + ", hidCode=" + state.hidCode);
            if (state.hidCode <= MAX && !state.isTestingHome) {
                state.possibleHome.add(state.hidCode);
            }

            Intent intent = EntryRouter.getHostedEntry("dongle_test");
            intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
            StbApp.sApp.startActivity(intent);

            break;

        // Focus stayed away for 8 s: the code is counted as opening a system dialog and a back key
        // is sent; regaining focus then continues the test.
        case MSG_DISMISS_DLG:
            if (state.hidCode <= MAX && !state.isTestingHome) {
                state.sysDlgs.add(state.hidCode);
            }

            Log.d(TAG, "try to send back to dismiss system dialog");
            sendHid(0, 0xf1);  // back
            break;

        // Home phase step. homeIndex starts at -1, so the first step tries testingHome[0]; each
        // try waits 5 s for MSG_HOME_TIMEOUT unless the screen is left first. With two candidates,
        // index 0 and 1 send codes, index 2 sends Alt+Esc and index 3 uploads.
        case MSG_SEND_NEXT_HOME:
            state.homeIndex++;
            mUiHandler.removeMessages(MSG_HOME_TIMEOUT);
            if (state.homeIndex < state.testingHome.size()) {
                // Saved before sending because a working home key leaves this screen, and the
                // relaunched instance needs homeIndex to ask the confirm question.
                saveState();
                int hid = state.testingHome.get(state.homeIndex);
                Log.d(TAG, "try possible home "+ hid);
                mUiHandler.sendEmptyMessageDelayed(MSG_HOME_TIMEOUT, 5000);

                sendHid(0, hid);
            } else if (state.homeIndex == state.testingHome.size()) {
                saveState();
                Log.d(TAG, "try alt esc home");
                mUiHandler.sendEmptyMessageDelayed(MSG_HOME_TIMEOUT, 5000);
                // Uses the ALT bit found during the scan, or 0x4 when none was seen.
                sendHid(state.alt == 0? 0x4:state.alt, 0x29);  // Alt + Esc
            } else {
                uploadResults();
            }
            break;

        case MSG_HOME_TIMEOUT:
            Log.d(TAG, "on MSG_HOME_TIMEOUT");
            sendNextHome();
            break;

        case MSG_DONGLE_MISSING:
            Log.d(TAG, "on MSG_DONGLE_MISSING");
            maybeShowDongleMissing();
            break;
        }
    }

    /**
     * Codes above 0xff are mapped through CONSUMER_CODES with report id 1, or with the id from the
     * entry's upper 16 bits; code 256, for example, sends usage 0x40 with report id 1. The send
     * time is stored for onDestroy before the report goes to the dongle.
     */
    private void sendHid(int modifyCode, int hid)
    {
        int reportId = 0;
        if (hid > 0xff) {
            reportId = 1;
            int code = CONSUMER_CODES[hid - 256];
            if (code > 1 << 16) {
                reportId = code >> 16;
                hid = code & 0xffff;
            }else {
                hid =  code;
            }

            Log.d(TAG, "hidCode " + hid+" to consumer "+ code + " reportId = " + reportId);
        }
        lastHidSendTime = SystemClock.elapsedRealtime();
        DongleManager.sMe.protocol.sendHid(reportId, modifyCode, hid);
    }

    /**
     * Replaces any pending step, so a timeout and a dialog answer arriving close together advance
     * homeIndex only once.
     */
    private void sendNextHome()
    {
        mUiHandler.removeMessages(MSG_SEND_NEXT_HOME);
        mUiHandler.sendEmptyMessageDelayed(MSG_SEND_NEXT_HOME, 100);
    }

    /**
     * Advances to the next code, except in the home phase, where hidCode stays past the end. It
     * then clears every pending step message and either schedules the send at 100 ms and the
     * timeout at 1500 ms, or starts or resumes the home phase once the range is done.
     */
    private void sendNext()
    {
        if(mUiHandler.hasMessages(MSG_DONGLE_MISSING)) {
            return;
        }

        mUiHandler.removeMessages(MSG_SEND_NEXT);  // 防止被两个消息触发

        if (!state.isTestingHome) {
            state.hidCode++;

            // For example, after 0xf7 both 0xf8 and 0xf9 are skipped through recursion and 0xfa is
            // sent.
            if (state.scanMode == 0 && blackList.contains(state.hidCode)) {
                Log.d(TAG, "ignore blacklist key "+ state.hidCode);
                sendNext();
                return;
            }
        }

        mUiHandler.removeMessages(MSG_SEND_KEY);
        mUiHandler.removeMessages(MSG_TIMEOUT);
        mUiHandler.removeMessages(MSG_HOME_TIMEOUT);
        mUiHandler.removeMessages(MSG_SEND_NEXT_HOME);

        // With MAX 255 this is hidCode 264, after the 8 meta steps.
        if (state.hidCode > MAX + metaKeys.length) {
            Log.d(TAG, "test complete isTestingHome " + state.isTestingHome);

            // A relaunch after a home try returns here with homeIndex at 0 or more and asks
            // whether the home screen opened. With homeIndex -1 the phase had not started, so the
            // candidate list is rebuilt from possibleHome and the start dialog is shown again.
            if (state.isTestingHome && state.homeIndex != -1) {
                showHomeConfirmDialog();
            }else {
                state.isTestingHome = true;
                state.homeIndex = -1;
                state.testingHome.clear();
                state.testingHome.addAll(state.possibleHome);

                Log.d(TAG, "test home " + state.testingHome.toString());

                String msg = "测试电视机主页";
                // Option 0 starts the first home try; the other option uploads without a confirmed
                // home key.
                Dialog dlg = DialogUtils.getOptionsDialog(getActivity(), null, msg, new DialogUtils.OnDialogOptionsResultListener()
                {
                    @Override
                    public void onDialogResult(int option)
                    {
                        if (option == 0) {
                            sendNextHome();
                        }else {
                            uploadResults();
                        }
                    }
                }, "开始", "跳过，直接上传结果");

                dlg.show();
            }

            return;
        }

        // Saved before sending so a relaunch resumes from this code.
        saveState();

        mUiHandler.sendEmptyMessageDelayed(MSG_SEND_KEY, 100);
        mUiHandler.sendEmptyMessageDelayed(MSG_TIMEOUT, 1500);
    }

    /**
     * Asks whether the last home try opened the TV home screen. Yes stores the tried code, or the
     * ALT name plus 41 for the Alt+Esc try, as confirmedHome and uploads. No moves to the next
     * try, which after the Alt+Esc try is the upload. The third option discards the run and
     * closes. The dialog can't be cancelled, so one of the three options must be chosen.
     */
    private void showHomeConfirmDialog()
    {
        // Keeps at most one confirm dialog of this instance open.
        if (homeConfirmDlg != null && homeConfirmDlg.isShowing()) {
            homeConfirmDlg.dismiss();
        }

        String msg = "刚刚是否打开了电视机主页？";
        boolean isLast = state.homeIndex == state.testingHome.size();
        Log.d(TAG, "showHomeConfirmDialog index = "+state.homeIndex+", isLast = "+ isLast+", this = " + this);
        Dialog dlg = DialogUtils.getOptionsDialog(getActivity(), null, msg, new DialogUtils.OnDialogOptionsResultListener()
        {
            @Override
            public void onDialogResult(int option)
            {
                Log.d(TAG, "showHomeConfirmDialog onDialogResult option = "+ option + ", this = " + DongleKeyTestFragment.this);
                if (option == 0) {
                    String pre = state.altName == null? "ALT_LEFT+" : state.altName + "+";
                    state.confirmedHome = state.homeIndex < state.testingHome.size() ?
                            codeToKey(state.testingHome.get(state.homeIndex)) : pre + 41;
                    uploadResults();
                } else if (option == 1) {
                    sendNextHome();
                } else {
                    clearState();

                    Activity activity = getActivity();
                    if (activity != null) {
                        activity.finish();
                    }
                }
            }
        }, "是", isLast? "上传结果":"否，下一个", "放弃测试");

        dlg.setCancelable(false);
        homeConfirmDlg = dlg;

        dlg.show();
    }

    /**
     * Posts the run as JSON to the report API: the home key, one-key codes, timeouts, possibleHome
     * as otherapps, dialog codes and hidmap. The response or any exception ends in showEndDialog.
     */
    private void uploadResults()
    {
        Log.d(TAG, "uploadResults");

        final ServiceHelper sHelper = ServiceHelper.createOneHelper();
        sHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
        sHelper.setRootUrl(DongleUpgradeApi.apiReportHid());
        sHelper.setContentType("application/json");

        try {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("action", "report_tv_key_hid");
            jsonObj.put("tv_id", DongleUpgradeApi.getDeviceId());
            jsonObj.put("homekey", state.confirmedHome);

            jsonObj.put("onekeyStrings", JSONUtil.toJSONArray(new ArrayList<>(state.oneKeys)));

            jsonObj.put("timeouts", JSONUtil.toJSONArray(new ArrayList<>(state.timeouts)));
            jsonObj.put("otherapps", JSONUtil.toJSONArray(new ArrayList<>(state.possibleHome)));
            jsonObj.put("dialogs", JSONUtil.toJSONArray(new ArrayList<>(state.sysDlgs)));

            JSONObject map = new JSONObject();
            jsonObj.put("hidmap", map);
            // Null values are dropped, so codes marked seen without a key event don't appear in
            // hidmap.
            for (Map.Entry<String, String> e: state.resultMap.entrySet()) {
                String val = e.getValue();
                if (val != null) {
                    map.put(e.getKey(), val);
                }
            }

            String content = jsonObj.toString();
            Log.d(TAG, "upload " + content);

            sHelper.callServiceAsync(getActivity(), content, DongleUpgradeApi.TodoResp.class, new ServiceHelper.ResponseHandlerT<DongleUpgradeApi.TodoResp>()
            {
                @Override
                public void onResponse(boolean success, DongleUpgradeApi.TodoResp obj)
                {
                    if (obj == null || !obj.isSuccess()) {
                        showEndDialog(obj == null || obj.result == null? "数据上传失败" :obj.result.toString());
                    }else {
                        showEndDialog("上传成功");
                    }
                }
            });
        }catch (Exception ex) {
            showEndDialog(ex.getLocalizedMessage());
        }
    }

    /**
     * Confirming clears the state and closes the activity. Without an activity nothing is shown,
     * and the saved state remains.
     */
    private void showEndDialog(String msg)
    {
        Activity activity = getActivity();
        Log.d(TAG, "showEndDialog msg ="+msg+", activity ="+ activity);

        if (activity == null) {
            return;
        }

        DialogUtils.getConfirmDlg(activity, null, msg, "确定", new DialogUtils.OnDialogResultListener()
        {
            @Override
            public void onDialogResult(boolean ok)
            {
                clearState();

                Activity activity = getActivity();
                if (activity != null) {
                    activity.finish();
                }
            }
        }).show();
    }

    /**
     * Continue proceeds with the test anyway: the scan mode question on a fresh run, otherwise the
     * next code; cancel closes the activity.
     */
    private void showWarnDialog(String msg)
    {
        Log.d(TAG, "showWarnDialog msg = " + msg);

        DialogUtils.OnDialogResultListener listener = new DialogUtils.OnDialogResultListener()
        {
            @Override
            public void onDialogResult(boolean ok)
            {
                if (ok) {
                    if (state.hidCode == 0) {
                        showScanModeDlg();
                    }else {
                        sendNext();
                    }
                } else {
                    Activity activity = getActivity();
                    if (activity != null) {
                        activity.finish();
                    }
                }
            }
        };

        DialogUtils.ask(getActivity(), msg, "继续", "取消", listener);
    }

    /**
     * Answering yes keeps scanMode 0, so sendNext skips the blacklisted codes; no sets it to 1 and
     * tests them.
     */
    private void showScanModeDlg()
    {
        String msg = "是否跳过可能的电源按键测试？";
        DialogUtils.OnDialogResultListener listener = new DialogUtils.OnDialogResultListener()
        {
            @Override
            public void onDialogResult(boolean ok)
            {
                state.scanMode = !ok? 1 : 0;
                sendNext();
            }
        };

        DialogUtils.ask(getActivity(), msg, "是", "否", listener);
    }

    /**
     * Leaving the screen is treated as an effect of the last code: the code is marked seen, every
     * pending step is cancelled and a relaunch is scheduled on the static handler. The delay is 1
     * s during the scan and 5 s during the home phase, and nothing is scheduled before the first
     * code is sent.
     */
    @Override
    public void onPause()
    {
        Log.d(TAG, "onPause " + state.hidCode+", homeIndex = " + state.homeIndex+", this = "+this);
        isPaused = true;
        inGlobalDialog = false;

        OttoUtils.getBus().unregister(this);

        String key = codeToKey(state.hidCode);
        // null is put only when the key is absent, so a key name recorded by onKeyDown is kept.
        if (! state.resultMap.containsKey(key)) {
            state.resultMap.put(key, null);
        }
        mUiHandler.removeMessages(MSG_DONGLE_MISSING);
        mUiHandler.removeMessages(MSG_SEND_NEXT);
        mUiHandler.removeMessages(MSG_HOME_TIMEOUT);
        mUiHandler.removeMessages(MSG_SEND_NEXT_HOME);

        mUiHandler.removeMessages(MSG_SEND_KEY);
        mUiHandler.removeMessages(MSG_TIMEOUT);
        sHandler.removeMessages(MSG_RESTART);
        if (state.hidCode > 0) {
            sHandler.sendEmptyMessageDelayed(MSG_RESTART, state.isTestingHome? 5000:1000);
        }

        super.onPause();

        saveState();

        // Re-enabled here after onResume turned it off.
        BaseCommonKeyEventHandler.enable = true;
    }

    /**
     * Losing focus without a pause during the test is taken as an overlay, so sending stops and
     * MSG_DISMISS_DLG is armed for 8 s. Getting focus back first cancels it, marks the code seen
     * and continues after 300 ms.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        Log.d(TAG, "onWindowFocusChanged hasFocus =" + hasFocus + ", hidCode=" + state.hidCode+", homeIndex = " + state.homeIndex+", this = "+this);
        if (! isPaused && ! hasFocus && state.hidCode > 0 && state.hidCode <= MAX + metaKeys.length) {  // 可能弹出了系统界面或厂商菜单
            Log.d(TAG, "maybe global dialog");
            inGlobalDialog = true;

            mUiHandler.removeMessages(MSG_SEND_KEY);
            mUiHandler.removeMessages(MSG_SEND_NEXT);
            mUiHandler.removeMessages(MSG_TIMEOUT);
            mUiHandler.sendEmptyMessageDelayed(MSG_DISMISS_DLG, 8000);
        }else if (inGlobalDialog && hasFocus) {
            inGlobalDialog = false;
            mUiHandler.removeMessages(MSG_DISMISS_DLG);

            String key = codeToKey(state.hidCode);
            if (! state.resultMap.containsKey(key)) {
                state.resultMap.put(key, null);
            }
            mUiHandler.removeMessages(MSG_SEND_NEXT);
            mUiHandler.sendEmptyMessageDelayed(MSG_SEND_NEXT, 300);
        }

        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Cancels the missing-dongle check, then starts or resumes the test the same way onResume
     * does.
     */
    @Subscribe
    public void onDongleConnected(DongleManager.OttoDongleUsbConnected e)
    {
        Log.d(TAG, "onDongleConnected");
        mUiHandler.removeMessages(MSG_DONGLE_MISSING);

        initMax();
        if (verifyProperty()) {
            if (state.hidCode == 0) {
                showScanModeDlg();
            }else {
                sendNext();
            }
        }
    }

    /**
     * Only below API 29: a lost connection with Wi-Fi switched off makes it try to switch Wi-Fi
     * back on; failures are only logged.
     */
    @Subscribe
    public void onNetworkChanged(OttoNetworkSate e)
    {
        Log.d(TAG, "onNetStateChanged connected=" + e.connected + ", type=" + e.type);
        if (! e.connected && Build.VERSION.SDK_INT < 29) {
            WifiManager wm = (WifiManager) StbApp.sApp.getSystemService(Context.WIFI_SERVICE);
            if (wm != null && ! wm.isWifiEnabled()) {
                Log.d(TAG, "Connection off try to enable wifi");
                try{
                    wm.setWifiEnabled(true);
                }catch (Throwable ex) {
                    Log.d(TAG, "failed to enable wifi", ex);
                }
            }
        }
    }

    /**
     * Registers for bus events, drops any pending relaunch, then starts or resumes the test if the
     * dongle is open. Otherwise MSG_DONGLE_MISSING fires in 5 s unless onDongleConnected cancels
     * it.
     */
    @Override
    public void onResume()
    {
        textView.requestFocus();

        refreshAudioState();

        BaseCommonKeyEventHandler.enable = false;
        Log.d(TAG, "onResume " + state.hidCode + ", homeIndex = " + state.homeIndex+", this = "+this);
        isPaused = false;

        OttoUtils.getBus().register(this);

        super.onResume();

        sHandler.removeMessages(MSG_RESTART);
        if (DongleManager.sMe.protocol.isOpened()) {
            Log.d(TAG, "onResume dongle connected, max = " + state.max);

            initMax();

            if (verifyProperty()) {
                if (state.hidCode == 0) {
                    showScanModeDlg();
                }else {
                    sendNext();
                }
            }

        }else {
            Log.d(TAG, "onResume dongle not connected, schedule to check dongle missing in 5 seconds");
            mUiHandler.sendEmptyMessageDelayed(MSG_DONGLE_MISSING, 5000);
        }
    }

    /**
     * Runs once per run: a protocol version of 'd' followed by a hex value of at least 0x30
     * enables the consumer table. For example, 'd30' gives MAX 0xff + CONSUMER_CODES.length, while
     * 'd2f', an empty version or one without a leading 'd' gives 255.
     */
    private void initMax()
    {
        if (state.max == 0) {
            String protocolVer = DongleManager.sMe.protocol.dongleProtocolVersion;
            boolean supportConsumer  = false;
            if (! TextUtils.isEmpty(protocolVer) && protocolVer.startsWith("d")) {
                int hex = Integer.parseInt(protocolVer.substring(1), 16);
                supportConsumer = hex >= 0x30;
            }

            MAX = 0xff;
            if (supportConsumer) {
                MAX = 0xff + CONSUMER_CODES.length;
            }

            state.max = MAX;

            Log.d(TAG, "dongle protocol version = "+protocolVer+", supportConsumer="+supportConsumer+", MAX = " + MAX);
        }
    }

    /**
     * Tries to open the USB device once more; only if no device is found does it offer to clear
     * the saved run before closing.
     */
    void maybeShowDongleMissing()
    {
        if (!DongleManager.sMe.isDongleOpened()) {
            DongleManager.sMe.mayBeOpenUsb();

            if (DongleManager.sMe.protocol.mdevice == null) {
                String msg = "未检测到USB设备, 是否清除测试数据？";
                dlgDongleMissing = DialogUtils.getDialog(getActivity(), null, msg, "清除数据", "仅退出", confirmed ->
                {
                    if (confirmed) {
                        clearState();
                    }

                    Activity activity = getActivity();
                    if (activity != null) {
                        activity.finish();
                    }
                });
                dlgDongleMissing.show();
            }
        }
    }

    /**
     * Static, so each warning is shown at most once per process; later checks pass even if the
     * setting is still wrong.
     */
    static boolean warnShowed = false;

    /**
     * Returns false only when it shows a warning, whose continue button then resumes the test
     * itself.
     */
    private boolean verifyProperty()
    {
        ContentResolver cr = getActivity().getContentResolver();
        String status = Settings.Secure.getString(cr, "user_setup_complete");

        // 只提示一次，之后继续测试
        if (!"1".equals(status) && ! warnShowed) {
            showWarnDialog("user_setup_complete: " + status + " error. try set it with: adb shell settings put secure user_setup_complete 1");
            warnShowed = true;
            return false;
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            status = Settings.Secure.getString(cr, "tv_user_setup_complete");  // ANDROID 8.0
            if (!"1".equals(status) && ! warnShowed) {
                showWarnDialog("tv_user_setup_complete: " + status + "error. try set it with: adb shell settings put secure tv_user_setup_complete 1 default");
                warnShowed = true;
                return false;
            }
        }

        return true;
    }

    /**
     * 500 ms after destruction, if the host shows the 'home' entry while a code is in range, the
     * relaunch from onPause is replaced by an immediate one. When the last send was under 5 s ago,
     * the code is also recorded as a one-key code and announced through Messager for 5 s.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // check one keyevent
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                String id = HostActivity.getCurrentId();
                long delta = SystemClock.elapsedRealtime() - lastHidSendTime;
                Log.d(TAG, "onDestroy hidCode=" + state.hidCode+", currentId="+id+", delta = "+ delta);
                if (state.hidCode > 0 && state.hidCode <= MAX + metaKeys.length && "home".equals(id)) {
                    sHandler.removeMessages(MSG_RESTART);

                    if (delta < 5000) {
                        state.oneKeys.add(codeToKey(state.hidCode));
                        Messager.show("一键启动hid键值 "+codeToKey(state.hidCode), 5000);
                    }

                    Intent intent = EntryRouter.getHostedEntry("dongle_test");
                    intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
                    StbApp.sApp.startActivity(intent);
                }
            }
        }, 500);
    }
}
