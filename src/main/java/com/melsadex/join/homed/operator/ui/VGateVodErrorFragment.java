/*
 * Shows a playback-error screen inside the video player. Depending on the active scene item's
 * display mode, it shows either a full-screen themed message or a bottom message with a diagnostic
 * panel. onActivityCreated parses a JSON description of which diagnostic rows to show. onRefresh
 * runs handlePromptShowStyle, which lays out the message, may fill the panel through
 * showDeviceInfo, and applies the theme module through handleModule; if nothing was handled, it
 * falls back to plain text. Dongle, remote and release-info rows are filled later by asynchronous
 * callbacks that write straight into their TextViews and cache dongle values in fields. Back ends
 * playback, and in display mode 4 confirm opens a provider web page.
 */
package com.melsadex.join.homed.operator.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.util.Base64;

import com.melsadex.join.homed.lib.data.media.SeriesInfo;
import com.melsadex.join.homed.operator.MsgConfig;
import com.melsadex.join.homed.operator.VGateAppImpl;
import com.melsadex.join.homed.operator.log.LogReporter;
import com.melsadex.join.homed.operator.usb.DongleManager;
import com.melsadex.join.homed.operator.usb.DongleUpgradeApi;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.CloudApi;
import com.melsadex.join.homed.stb.EntryRouter;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.KVStore;
import com.melsadex.join.homed.stb.R;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.StringConfig;
import com.melsadex.join.homed.stb.domain.SceneItem;
import com.melsadex.join.homed.stb.util.LocalIntentUtils;
import com.melsadex.join.homed.stb.util.PlayerStates;
import com.melsadex.join.homed.stb.util.TimeHelper;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.homed.stbportal.ThemeWidgetBuilder;
import com.melsadex.join.iot.usb_dongle.DongleProtocol;
import com.melsadex.join.protocol.a7.ServiceHelper;
import com.melsadex.join.topway.homed.vod.BaseFragment;
import com.melsadex.join.topway.homed.vod.VideoPlayerActivity;

import java.util.List;

import org.json.JSONObject;

public class VGateVodErrorFragment extends BaseFragment {

    /**
     * Every diagnostic row is built as FONT_1 + label + FONT_2 + value + FONT_END_TAG and rendered
     * through StringConfig.setHtmlText. The label font carries alpha D9 and the value font alpha
     * 99 on the same base colour, so values appear dimmer than their labels.
     */
    protected static final String FONT_1 = "<font xcolor=\"#D9F1F1F4\">";
    protected static final String FONT_2 = "</font><font xcolor=\"#99F1F1F4\">";
    protected static final String FONT_END_TAG = "</font>";

    /**
     * msg carries the error text in every mode; its layout params and padding are rewritten by
     * handlePromptShowStyle on each refresh, and handleModule may restyle it from the theme.
     */
    protected TextView msg;
    protected TextView time;

    /**
     * Copied from the series info on each refresh and used as the ext-option key that looks up the
     * shop URL on confirm; it stays null until a series info is seen.
     */
    protected String mProviderId = null;
    protected View mRoot;
    protected SeriesInfo mSeriesInfo;
    /**
     * True only when the last scene item with a module and module type had display 4; it gates the
     * confirm key in onKeyDown and keeps its previous value when no such scene item is present.
     */
    protected boolean mShouldShowShop;

    /**
     * Container for the version, terminal and fault rows; it is made visible only for display 3
     * and hidden for displays 0 and 4.
     */
    protected View mDeviceInfoWrapper;
    /**
     * Slots filled in order from the matching config list: six version slots and eight slots each
     * for terminal and fault. Config items beyond a list's slot count are never displayed.
     */
    private TextView[] mVersionArray;
    private TextView[] mTerminalArray;
    private TextView[] mFaultArray;
    /**
     * Parsed once in onActivityCreated; while it is null, showDeviceInfo draws nothing.
     */
    private MsgConfig mMsgConfig;
    /**
     * Label and value views of the single URL row, shown only when the config has a url object.
     */
    private TextView mTvUrl;
    private TextView mTvUrlText;

    /**
     * Cached by the dongle upload callback, which writes both values from one reply. Later
     * dongle_rom and dongle_sn rows redraw from the cache without another query. A null or
     * unparsable reply, or one missing the field, stores null or empty, so the next draw queries
     * again.
     */
    private String mDongleRom;
    private String mDongleSn;
    /**
     * Smart card id; it is overwritten both when the ca row reads the KV store and when the smit
     * device info is parsed.
     */
    private String mCardId;
    private String mTestText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        // Binds the fixed set of row views. Each layout line has two TextViews, and each takes one
        // config item.
        View view = inflater.inflate(R.layout.vod_frag_vgate_error_msg, container, false);
        msg = (TextView) view.findViewById(R.id.vod_frag_vgate_error_msg);
        time = (TextView) view.findViewById(R.id.vod_frag_vgate_error_tv_time);
        mRoot = view.findViewById(R.id.vod_frag_vgate_error_root);
        mDeviceInfoWrapper = view.findViewById(R.id.vod_frag_vgate_error_device_info_wrapper);

        TextView versionLine1Tv1 = view.findViewById(R.id.vod_frag_vgate_error_version_line1_tv1);
        TextView versionLine1Tv2 = view.findViewById(R.id.vod_frag_vgate_error_version_line1_tv2);
        TextView versionLine2Tv1 = view.findViewById(R.id.vod_frag_vgate_error_version_line2_tv1);
        TextView versionLine2Tv2 = view.findViewById(R.id.vod_frag_vgate_error_version_line2_tv2);
        TextView versionLine3Tv1 = view.findViewById(R.id.vod_frag_vgate_error_version_line3_tv1);
        TextView versionLine3Tv2 = view.findViewById(R.id.vod_frag_vgate_error_version_line3_tv2);

        TextView terminalLine1Tv1 = view.findViewById(R.id.vod_frag_vgate_error_terminal_line1_tv1);
        TextView terminalLine1Tv2 = view.findViewById(R.id.vod_frag_vgate_error_terminal_line1_tv2);
        TextView terminalLine2Tv1 = view.findViewById(R.id.vod_frag_vgate_error_terminal_line2_tv1);
        TextView terminalLine2Tv2 = view.findViewById(R.id.vod_frag_vgate_error_terminal_line2_tv2);
        TextView terminalLine3Tv1 = view.findViewById(R.id.vod_frag_vgate_error_terminal_line3_tv1);
        TextView terminalLine3Tv2 = view.findViewById(R.id.vod_frag_vgate_error_terminal_line3_tv2);
        TextView terminalLine4Tv1 = view.findViewById(R.id.vod_frag_vgate_error_terminal_line4_tv1);
        TextView terminalLine4Tv2 = view.findViewById(R.id.vod_frag_vgate_error_terminal_line4_tv2);

        TextView faultLine1Tv1 = view.findViewById(R.id.vod_frag_vgate_error_fault_line1_tv1);
        TextView faultLine1Tv2 = view.findViewById(R.id.vod_frag_vgate_error_fault_line1_tv2);
        TextView faultLine2Tv1 = view.findViewById(R.id.vod_frag_vgate_error_fault_line2_tv1);
        TextView faultLine2Tv2 = view.findViewById(R.id.vod_frag_vgate_error_fault_line2_tv2);
        TextView faultLine3Tv1 = view.findViewById(R.id.vod_frag_vgate_error_fault_line3_tv1);
        TextView faultLine3Tv2 = view.findViewById(R.id.vod_frag_vgate_error_fault_line3_tv2);
        TextView faultLine4Tv1 = view.findViewById(R.id.vod_frag_vgate_error_fault_line4_tv1);
        TextView faultLine4Tv2 = view.findViewById(R.id.vod_frag_vgate_error_fault_line4_tv2);

        mTvUrl = view.findViewById(R.id.vod_frag_vgate_error_fault_tv_url);
        mTvUrlText = view.findViewById(R.id.vod_frag_vgate_error_fault_tv_url_text);

        mVersionArray = new TextView[]{versionLine1Tv1, versionLine1Tv2,
                versionLine2Tv1, versionLine2Tv2,
                versionLine3Tv1, versionLine3Tv2};

        mTerminalArray = new TextView[]{terminalLine1Tv1, terminalLine1Tv2,
                terminalLine2Tv1, terminalLine2Tv2,
                terminalLine3Tv1, terminalLine3Tv2,
                terminalLine4Tv1, terminalLine4Tv2};

        mFaultArray = new TextView[]{faultLine1Tv1, faultLine1Tv2,
                faultLine2Tv1, faultLine2Tv2,
                faultLine3Tv1, faultLine3Tv2,
                faultLine4Tv1, faultLine4Tv2};

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Row configuration comes from the ext option "vgate_vod_msg_config". When that is empty,
        // a built-in default is used. The default lists six version items, eight terminal items,
        // five fault items and a url item, so it fills the version and terminal slots exactly and
        // leaves three fault slots hidden.
        String config = BusinessConfig.getExtOption("vgate_vod_msg_config");
        if (TextUtils.isEmpty(config)) {
            Log.d(TAG, "[onActivityCreated] use default config");
            config = "{\"version_list\": [{\"label\": \"Mini版本：\",\"key\": \"mini_ver\"},{\"label\": \"Public版本：\",\"key\": \"public_ver\"},{\"label\": \"Guide版本：\",\"key\": \"guide_ver\"},{\"label\": \"遥控器ROM：\",\"key\": \"rc_rom\"},{\"label\":\"Dongle ROM：\",\"key\": \"dongle_rom\"},{\"label\": \"国微ROM：\",\"key\": \"smit_rom\"}],\"terminal_list\": [{\"label\": \"电视机品牌：\",\"key\": \"tv_brand\"},{\"label\": \"电视机型号：\",\"key\": \"tv_model\"},{\"label\": \"系统版本：\",\"key\": \"system_ver\"},{\"label\": \"CA：\",\"key\": \"ca\"},{\"label\": \"TVID：\",\"key\": \"tv_id\"},{\"label\": \"DongleSN：\",\"key\": \"dongle_sn\"},{\"label\": \"公网IP：\",\"key\": \"public_ip\"},{\"label\": \"日志级别：\",\"key\": \"log_level\"}],\"fault_list\": [{\"label\": \"运营商授权ID：\",\"key\": \"provider_authorize_id\"},{\"label\": \"遥控器：\",\"key\": \"rc\"},{\"label\": \"播放代码：\",\"key\": \"play_code\"},{\"label\": \"含义：\",\"key\": \"meaning\"},{\"label\": \"节目id：\",\"key\": \"program_id\"}],\"url\": {\"label\": \"URL：\",\"key\": \"url\"}}";
        }
        Log.d(TAG, "[onActivityCreated] conf = " + config);
        if (!TextUtils.isEmpty(config)) {
            // Gson maps version_list, terminal_list, fault_list and url onto MsgConfig; each item
            // supplies label, key and optionally func, and showDeviceInfo reads these fields.
            mMsgConfig = HomedDataManager.gson.fromJson(config, MsgConfig.class);
        }
        Log.d(TAG, "[onActivityCreated] mMsgConfig = " + mMsgConfig);
    }

    @Override
    public void onShow() {
        Log.d(TAG, "onShow");
        // The display-time option defaults to 0. Only with 0 is the time line stamped with the
        // current detailed time each time the fragment is shown; any other value leaves the time
        // text as it was.
        int displayTime = BusinessConfig.getExtIntOption("vgate.msg.display.time", 0);
        Log.d(TAG, "[onShow] displayTime = " + displayTime);
        if (displayTime == 0) {
            time.setText(String.format("时间：%s", TimeHelper.getDetailTime(TimeHelper.currentTime())));
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d(TAG, "onKeyDown keyCode = " + keyCode);
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_ESCAPE:
                // Back and escape end playback through the activity with true; the uiHandler exit
                // path passes false instead.
                getVodActivity().doEndPlayAction(true);
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                // Confirm does anything only when the last scene item had display 4; otherwise the
                // key is swallowed after logging.
                if(!mShouldShowShop) {
                    Log.d(TAG, "onKeyDown ignore");
                    break;
                }
                // The shop URL is the ext option keyed by the provider id; an empty result opens
                // nothing. Without series info, the URL is opened unchanged.
                String url = BusinessConfig.getExtOption(mProviderId);
                Log.d(TAG, "onKeyDown providerId = " + mProviderId + ";url = "+url);
                if (!TextUtils.isEmpty(url)) {
                    if(mSeriesInfo != null) {
                        // Two URL forms are supported. If neither "datafrom" nor "original_id"
                        // appears, the business code is appended, so "shop?code=" with code "A1"
                        // becomes "shop?code=A1". Otherwise placeholders are substituted: $Channel
                        // becomes the business code or "", $From the activity's _datafrom or "0",
                        // and $O_ID the original id or "0".
                        if (!url.contains("datafrom") && !url.contains("original_id")) {
                            url += mSeriesInfo.provider_business_code;
                        } else {
                            url = url.replace("$Channel",
                                    TextUtils.isEmpty(mSeriesInfo.provider_business_code) ? "" : mSeriesInfo.provider_business_code)
                                    .replace("$From", TextUtils.isEmpty(getVodActivity()._datafrom) ? "0" : getVodActivity()._datafrom)
                                    .replace("$O_ID", !TextUtils.isEmpty(mSeriesInfo.original_id) ? mSeriesInfo.original_id : "0");
                        }
                    }
                    Log.d(TAG, "onKeyDown url = "+url);
                    // The final URL is handed to the hosted "webview" entry as the "url" extra.
                    Intent intent = EntryRouter.getHostedEntry("webview");
                    intent.putExtra("url", url);
                    startActivity(intent);
                }
                break;
            case KeyEvent.KEYCODE_MENU:
                return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    @Override
    public void onRefresh() {
        Log.d(TAG, "onRefresh text = " + getValue());
        // When handlePromptShowStyle reports the theme module drew the message, the plain
        // rendering is skipped; otherwise getValue is shown as plain text on a white rounded
        // background.
        if (handlePromptShowStyle()) return;
        msg.setBackground(getResources().getDrawable(com.melsadex.join.ui.ext.R.drawable.white_corner_background));
        msg.setText((CharSequence)getValue());
    }

    @Override
    public void onHide() {
        Log.d(TAG, "onHide");
        // Drops every queued message and callback on uiHandler, so handleMessage, which can end
        // playback, is not reached after the fragment is hidden.
        uiHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onDataChange(int id, Object data) {
    }

    /**
     * Fills the three row sections and the URL row from mMsgConfig. For each section, slot i is
     * shown and filled when i is below the list size and hidden otherwise. A null or empty list
     * leaves that section's slots untouched. A recognised key whose branch is absent leaves the
     * slot visible with its previous text.
     */
    private void showDeviceInfo() {
        if (mMsgConfig != null) {
            List<MsgConfig.ItemConfig> versionList = mMsgConfig.version_list;
            if (versionList != null && !versionList.isEmpty()) {
                for (int i=0; i<mVersionArray.length; i++) {
                    if (i < versionList.size()) {
                        mVersionArray[i].setVisibility(View.VISIBLE);
                        MsgConfig.ItemConfig version = versionList.get(i);
                        if (!TextUtils.isEmpty(version.func) && version.func.startsWith("func://")) {
                            String value = (String) LocalIntentUtils.evalFunc(version.func);
                            String finalValue = FONT_1 + version.label + FONT_2 + value + FONT_END_TAG;
                            Log.d(TAG, "version label = " + version.label + ", key = " + version.key + ", func = " + version.func + ", finalValue = " + finalValue);
                            StringConfig.setHtmlText(mVersionArray[i], finalValue);
                        } else {
                            if (TextUtils.equals("mini_ver", version.key)) {
                                // Uses the Java system property "mini.release" as the release id;
                                // if the lookup returns no tag, the literal "mini.release" is
                                // shown instead.
                                getReleaseInfo(System.getProperty("mini.release"), "mini.release", mVersionArray[i], version);
                            } else if (TextUtils.equals("public_ver", version.key)) {
                                // A fixed release id is passed as both the id and the fallback, so
                                // a failed lookup shows the id string itself.
                                getReleaseInfo("a16fc9530e97a8cc68c2cc65dc280c06", "a16fc9530e97a8cc68c2cc65dc280c06", mVersionArray[i], version);
                            } else if (TextUtils.equals("guide_ver", version.key)) {
                                // The guide row shows the system property
                                // persist.sys.partnerUserId read through SysUtils.
                                String guideVersion = SysUtils.getSystemProperty("persist.sys.partnerUserId");
                                Log.d(TAG, "partnerUserId = " + guideVersion);
                                guideVersion = FONT_1 + version.label + FONT_2 + guideVersion + FONT_END_TAG;
                                StringConfig.setHtmlText(mVersionArray[i], guideVersion);
                            } else if(TextUtils.equals("rc_rom", version.key)) {
                                getRcUploadData(mVersionArray[i], version);
                            } else if(TextUtils.equals("dongle_rom", version.key)) {
                                // Reuses the cached dongle ROM when present; otherwise it starts
                                // an asynchronous dongle query that fills this row and refreshes
                                // the cache.
                                Log.d(TAG, "mDongleRom = " + mDongleRom);
                                if(!TextUtils.isEmpty(mDongleRom)) {
                                    String guideVersion = FONT_1 + version.label + FONT_2 + mDongleRom + FONT_END_TAG;
                                    StringConfig.setHtmlText(mVersionArray[i], guideVersion);
                                }else{
                                    getDongleUploadData(mVersionArray[i], version);
                                }
                            } else if(TextUtils.equals("smit_rom", version.key)) {
                                getSmitDeviceInfo(mVersionArray[i], version);
                            }
                        }
                    } else {
                        mVersionArray[i].setVisibility(View.GONE);
                    }
                }
            }

            List<MsgConfig.ItemConfig> terminalList = mMsgConfig.terminal_list;
            if (terminalList != null && !terminalList.isEmpty()) {
                for (int i=0; i<mTerminalArray.length; i++) {
                    if (i < terminalList.size()) {
                        mTerminalArray[i].setVisibility(View.VISIBLE);
                        MsgConfig.ItemConfig terminal = terminalList.get(i);
                        if (!TextUtils.isEmpty(terminal.func) && terminal.func.startsWith("func://")) {
                            String value = (String) LocalIntentUtils.evalFunc(terminal.func);
                            String finalValue = FONT_1 + terminal.label + FONT_2 + value + FONT_END_TAG;
                            Log.d(TAG, "terminal label = " + terminal.label + ", key = " + terminal.key + ", func = " + terminal.func + ", finalValue = " + finalValue);
                            StringConfig.setHtmlText(mTerminalArray[i], finalValue);
                        } else {
                            if (TextUtils.equals("tv_brand", terminal.key)) {
                                String tvBrand = FONT_1 + terminal.label + FONT_2 + Build.BRAND + FONT_END_TAG;
                                StringConfig.setHtmlText(mTerminalArray[i], tvBrand);
                            } else if (TextUtils.equals("tv_model", terminal.key)) {
                                String tvModel = FONT_1 + terminal.label + FONT_2 + Build.MODEL + FONT_END_TAG;
                                StringConfig.setHtmlText(mTerminalArray[i], tvModel);
                            } else if (TextUtils.equals("system_ver", terminal.key)) {
                                // Shows the release string with the API level in parentheses, for
                                // example "11(30)".
                                String systemVersion = FONT_1 + terminal.label + FONT_2 + Build.VERSION.RELEASE + "("+ Build.VERSION.SDK_INT +")" + FONT_END_TAG;
                                StringConfig.setHtmlText(mTerminalArray[i], systemVersion);
                            } else if (TextUtils.equals("tv_id", terminal.key)) {
                                String deviceId = SysUtils.getDeviceId();
                                Log.d(TAG, "deviceId = " + deviceId);
                                String tvId = FONT_1 + terminal.label + FONT_2 + deviceId + FONT_END_TAG;
                                StringConfig.setHtmlText(mTerminalArray[i], tvId);
                            } else if (TextUtils.equals("dongle_sn", terminal.key) || TextUtils.equals("dongle_oesn", terminal.key)) {
                                Log.d(TAG, "mDongleSn = " + mDongleSn);
                                if(!TextUtils.isEmpty(mDongleSn)) {
                                    String guideVersion = FONT_1 + terminal.label + FONT_2 + mDongleSn + FONT_END_TAG;
                                    StringConfig.setHtmlText(mTerminalArray[i], guideVersion);
                                } else {
                                    getDongleUploadData(mTerminalArray[i], terminal);
                                }
                            } else if (TextUtils.equals("ca", terminal.key)) {
                                // Reads the stored smart card id from the app KV store, which also
                                // replaces mCardId.
                                mCardId = KVStore.defaultStore().getAppKV("vgate.ca.smartcardid");
                                Log.d(TAG, "mCardId = " + mCardId);
                                String caId = FONT_1 + terminal.label + FONT_2 + mCardId + FONT_END_TAG;
                                StringConfig.setHtmlText(mTerminalArray[i], caId);
                            } else if(TextUtils.equals("ip", terminal.key)) {
                                String ip;
                                if(StbApp.lastLoginResp != null && !TextUtils.isEmpty(StbApp.lastLoginResp.last_logged_ip)) {
                                    ip = FONT_1 + terminal.label + FONT_2 + StbApp.lastLoginResp.last_logged_ip + FONT_END_TAG;
                                }else{
                                    ip = FONT_1 + terminal.label + FONT_2 + FONT_END_TAG;
                                }
                                StringConfig.setHtmlText(mTerminalArray[i], ip);
                            }
                            else if (TextUtils.equals("public_ip", terminal.key)) {
                                String publicIp;
                                if(StbApp.lastLoginResp != null && !TextUtils.isEmpty(StbApp.lastLoginResp.last_logged_ip)) {
                                    publicIp = FONT_1 + terminal.label + FONT_2 + StbApp.lastLoginResp.last_logged_ip + FONT_END_TAG;
                                }else{
                                    publicIp = FONT_1 + terminal.label + FONT_2 + FONT_END_TAG;
                                }
                                StringConfig.setHtmlText(mTerminalArray[i], publicIp);
                            } else if(TextUtils.equals("log_level", terminal.key)) {
                                // Shows the current static log level held by LogReporter.
                                Log.d(TAG, "sLogLevel = " + LogReporter.sLogLevel);
                                String logLevel = FONT_1 + terminal.label + FONT_2 + LogReporter.sLogLevel + FONT_END_TAG;
                                StringConfig.setHtmlText(mTerminalArray[i], logLevel);
                            }
                        }
                    } else {
                        mTerminalArray[i].setVisibility(View.GONE);
                    }
                }
            }

            List<MsgConfig.ItemConfig> fault_list = mMsgConfig.fault_list;
            if (fault_list != null && !fault_list.isEmpty()) {
                for (int i=0; i<mFaultArray.length; i++) {
                    if (i < fault_list.size()) {
                        mFaultArray[i].setVisibility(View.VISIBLE);
                        MsgConfig.ItemConfig fault = fault_list.get(i);
                        if (!TextUtils.isEmpty(fault.func) && fault.func.startsWith("func://")) {
                            String value = (String) LocalIntentUtils.evalFunc(fault.func);
                            String finalValue = FONT_1 + fault.label + FONT_2 + value + FONT_END_TAG;
                            Log.d(TAG, "fault label = " + fault.label + ", key = " + fault.key + ", func = " + fault.func + ", finalValue = " + finalValue);
                            StringConfig.setHtmlText(mFaultArray[i], finalValue);
                        } else {
                            Log.d(TAG, "fault label = " + fault.label + ", key = " + fault.key);
                            if (TextUtils.equals("provider_authorize_id", fault.key)) {
                                // The provider authorisation row shows the OID reported by
                                // DongleUpgradeApi.
                                String oId = DongleUpgradeApi.getAuthOID();
                                Log.d(TAG, "oId = " + oId);
                                oId = FONT_1 + fault.label + FONT_2 + oId + FONT_END_TAG;
                                StringConfig.setHtmlText(mFaultArray[i], oId);
                            } else if (TextUtils.equals("rc", fault.key)) {
                                String remoteControl;
                                // A connected remote is labelled as the IOT or BLE variant
                                // according to the dongle protocol; otherwise the row reads "RC
                                // 未连接".
                                if(DongleManager.sMe.protocol.isRcConnected()) {
                                    if (DongleManager.sMe.protocol.isIOTRemote()) {
                                        remoteControl = FONT_1 + fault.label + FONT_2 + "iStick IOT" + FONT_END_TAG;
                                    }else{
                                        remoteControl = FONT_1 + fault.label + FONT_2 + "iStick BLE" + FONT_END_TAG;
                                    }
                                } else {
                                    remoteControl = FONT_1 + fault.label + FONT_2 + "RC 未连接" + FONT_END_TAG;
                                }
                                StringConfig.setHtmlText(mFaultArray[i], remoteControl);
                            } else if (TextUtils.equals("play_code", fault.key)) {
                                // The play code and its meaning come from the operator app, cast
                                // to VGateAppImpl; an empty value is shown as "无".
                                String errorCode = ((VGateAppImpl)StbApp.sApp.mOpApp).mErrorCode;
                                Log.d(TAG, "errorCode = " + errorCode);
                                errorCode = FONT_1 + fault.label + FONT_2 + (TextUtils.isEmpty(errorCode) ? "无" : errorCode) + FONT_END_TAG;
                                StringConfig.setHtmlText(mFaultArray[i], errorCode);
                            } else if (TextUtils.equals("meaning", fault.key)) {
                                String errorMsg = ((VGateAppImpl)StbApp.sApp.mOpApp).mErrorMsg;
                                Log.d(TAG, "errorMsg = " + errorMsg);
                                errorMsg = FONT_1 + fault.label + FONT_2 + (TextUtils.isEmpty(errorMsg) ? "无" : errorMsg) + FONT_END_TAG;
                                StringConfig.setHtmlText(mFaultArray[i], errorMsg);
                            } else if(TextUtils.equals("test_result", fault.key)) {
                                // test_result, frequency, service_id and signal_status show fixed
                                // values: "无", empty, empty and "弱" respectively.
                                String testResults = FONT_1 + fault.label + FONT_2 + "无" + FONT_END_TAG;
                                StringConfig.setHtmlText(mFaultArray[i], testResults);
                            } else if(TextUtils.equals("frequency", fault.key)) {
                                String frequencyInformation = FONT_1 + fault.label + FONT_2 +  FONT_END_TAG;
                                StringConfig.setHtmlText(mFaultArray[i], frequencyInformation);
                            }  else if(TextUtils.equals("service_id", fault.key)) {
                                String serviceId = FONT_1 + fault.label + FONT_2 +  FONT_END_TAG;
                                StringConfig.setHtmlText(mFaultArray[i], serviceId);
                            } else if(TextUtils.equals("signal_status", fault.key)) {
                                String strength = "弱";
                                strength = FONT_1 + fault.label + FONT_2 +  strength + FONT_END_TAG;
                                StringConfig.setHtmlText(mFaultArray[i], strength);
                            } else if(TextUtils.equals("program_id", fault.key)) {
                                VideoPlayerActivity videoPlayerActivity = getVodActivity();
                                Log.d(TAG, videoPlayerActivity.vodInfo == null ? "vodInfo is null"
                                        : videoPlayerActivity.vodInfo.originalinfo == null ? "originalinfo is null" : "programid = "+videoPlayerActivity.vodInfo.originalinfo.programid);
                                // Program id order: the programid in vodInfo.originalinfo when
                                // both exist, else originalId, else seriesId when originalId is
                                // empty.
                                String programId = videoPlayerActivity.vodInfo != null && videoPlayerActivity.vodInfo.originalinfo != null ? videoPlayerActivity.vodInfo.originalinfo.programid :
                                        TextUtils.isEmpty(videoPlayerActivity.originalId) ? videoPlayerActivity.seriesId : videoPlayerActivity.originalId;
                                programId = FONT_1 + fault.label + FONT_2 + programId + FONT_END_TAG;
                                StringConfig.setHtmlText(mFaultArray[i], programId);
                            }
                        }
                    } else {
                        mFaultArray[i].setVisibility(View.GONE);
                    }
                }
            }

            Log.d(TAG, "mMsgConfig.url = " + mMsgConfig.url);
            // The URL row appears only when the config has a url object; mTvUrl shows its label
            // and mTvUrlText the value.
            if (mMsgConfig.url != null) {
                mTvUrl.setVisibility(View.VISIBLE);
                mTvUrlText.setVisibility(View.VISIBLE);
                if (!TextUtils.isEmpty(mMsgConfig.url.func) && mMsgConfig.url.func.startsWith("func://")) {
                    String value = (String) LocalIntentUtils.evalFunc(mMsgConfig.url.func);
                    Log.d(TAG, "url label = " + mMsgConfig.url.label + ", key = " + mMsgConfig.url.key + ", func = " + mMsgConfig.url.func + ", value = " + value);
                    StringConfig.setHtmlText(mTvUrlText, value);
                    mTvUrl.setText(mMsgConfig.url.label);
                } else {
                    // Without a func, the value is the current VOD play URL held by PlayerStates.
                    String urlText = PlayerStates.getVodPlayUrl();
                    Log.d(TAG, "urlText2 = " + urlText);
                    StringConfig.setHtmlText(mTvUrlText, urlText);
                    mTvUrl.setText(mMsgConfig.url.label);
                }
            } else {
                mTvUrl.setVisibility(View.GONE);
                mTvUrlText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns true only when handleModule applied a theme module; onRefresh then skips the plain
     * rendering. It returns false when there is no activity or when the scene item lacks module or
     * moduleType. Series info and provider id are refreshed from the activity first, so onKeyDown
     * sees the current values.
     */
    private boolean handlePromptShowStyle() {
        VideoPlayerActivity vpa = getVodActivity();
        boolean handled = false;
        if (vpa != null) {
            mSeriesInfo = vpa.seriesInfo;
            if(mSeriesInfo != null) {
                mProviderId = mSeriesInfo.providerid;
            }
            Log.d(TAG, "handlePromptShowStyle mProviderId = " + mProviderId);
            SceneItem sceneItem = vpa.mSceneItem;
            Log.d(TAG, "[handlePromptShowStyle] " + (sceneItem == null ? "sceneItem is null" : sceneItem.toString()));
            if (sceneItem != null && !TextUtils.isEmpty(sceneItem.module) && !TextUtils.isEmpty(sceneItem.moduleType)) {
                // Display codes act as follows: 4 enables the confirm-to-shop action; 0 and 4
                // produce a full-screen message; 3 produces a bottom banner with diagnostics.
                // Other values keep the current layout.
                mShouldShowShop = (sceneItem.display == 4);
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)msg.getLayoutParams();
                // Full-screen form: the diagnostics are hidden, msg fills the parent with zero
                // margins and centered gravity, and it gets a 50 dp padding on every side.
                if (sceneItem.display == 0 || sceneItem.display == 4) {
                    mDeviceInfoWrapper.setVisibility(View.GONE);
                    layoutParams = (FrameLayout.LayoutParams) msg.getLayoutParams();
                    layoutParams.bottomMargin = 0;
                    layoutParams.gravity = Gravity.CENTER;
                    layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    layoutParams.leftMargin = 0;
                    layoutParams.rightMargin = 0;
                    int padding = StbApp.dp2px(50);
                    msg.setPadding(padding, padding, padding, padding);

                    msg.setLayoutParams(layoutParams);
                } else if (sceneItem.display == 3) {
                    mDeviceInfoWrapper.setVisibility(View.VISIBLE);
                    layoutParams = (FrameLayout.LayoutParams) msg.getLayoutParams();
                    layoutParams.bottomMargin = StbApp.dp2px(80);
                    layoutParams.gravity = Gravity.BOTTOM;
                    layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    int margin = StbApp.dp2px(264);
                    layoutParams.leftMargin = margin;
                    layoutParams.rightMargin = margin;
                    msg.setPadding(0, 0, 0, 0);
                    msg.setLayoutParams(layoutParams);

                    showDeviceInfo();
                }
                // handleModule runs for any display value once module and moduleType are present,
                // and its result decides whether the plain fallback is skipped.
                handled = handleModule(sceneItem);
            }
        }
        Log.d(TAG, "handlePromptShowStyle handled = " + handled + " ,mShouldShowShop = " + mShouldShowShop);
        return handled;
    }

    /**
     * Applies the theme module named by the scene item to the root and msg. A "buttonItem" styles
     * background, text and margins from the theme button. An "imageItem" loads a theme image into
     * the root. It returns false for other module types or when the named module is not in the
     * theme, so the caller falls back to plain text.
     */
    private boolean handleModule(SceneItem sceneItem) {
        boolean handled = false;
        ThemeManager.Theme theme = ThemeManager.mainTheme;
        if (TextUtils.equals(sceneItem.moduleType, "buttonItem")) {
            ThemeManager.ButtonItem item = ThemeManager.getButton(sceneItem.module);
            Log.d(TAG, "[handleModule] item = " + item);
            if (item != null) {
                item.focusable = false;
                ThemeWidgetBuilder.setBgStyle(mRoot, theme, item, 0f);
                ThemeWidgetBuilder.setTextStyle(theme, item, msg);

                // lp is the same params object that handlePromptShowStyle just configured, so the
                // button's bounds overwrite the margins chosen for the display mode.
                ViewGroup.LayoutParams lp = msg.getLayoutParams();
                if (item.bounds != null && lp instanceof ViewGroup.MarginLayoutParams) {
                    ThemeWidgetBuilder.setMargin((ViewGroup.MarginLayoutParams) lp, item.bounds);
                }
                Log.d(TAG, "[handleModule] item.text = " + item.text);
                // Displays 0 and 3 show the button's own text, or the error value when that text
                // is empty. Display 4 blanks the text, and other displays keep the current text.
                if (sceneItem.display == 0 || sceneItem.display == 3) {
                    if (!TextUtils.isEmpty(item.text)) {
                        StringConfig.setHtmlText(msg, item.text);
                    } else {
                        String errorMessage = (String) getValue();
                        Log.d(TAG, "[handleModule] errorMessage = " + errorMessage);
                        StringConfig.setHtmlText(msg, errorMessage);
                    }
                } else if(sceneItem.display == 4) {
                    msg.setText("");
                }

                Log.d(TAG, "[handleModule] item.intent = " + item.intent + ", item.tag = "+item.tag);
                // The theme button's tag is stored on msg; the image branch clears the tag to
                // null.
                msg.setTag(item.tag);
                handled = true;
            }
        } else if (TextUtils.equals(sceneItem.moduleType, "imageItem")) {
            ThemeManager.ImageItem imageItem = theme.getImgFile(sceneItem.module);
            Log.d(TAG, "[handleModule] imageItem = " + imageItem);
            if (imageItem != null) {
                theme.loadImage(mRoot, imageItem, ThemeManager.sImageFetcher);
                String errorMessage = (String)getValue();
                Log.d(TAG, "[handleModule] errorMessage = " + errorMessage);
                // With an image background, the error value is shown except in display 4, where
                // the text is cleared.
                msg.setText(sceneItem.display == 4 ? null : errorMessage);
                msg.setTag(null);
                handled = true;
            }
        }
        return handled;
    }

    /**
     * Asks the cloud release service for the tag of release id and writes "label + tag" into
     * textView once the asynchronous reply arrives. prefixStr is shown instead whenever no tag can
     * be read. Callers rely on this to fill rows after showDeviceInfo has returned.
     */
    public void getReleaseInfo(String id, String prefixStr, TextView textView, MsgConfig.ItemConfig itemConfig) {
        Log.d(TAG, "getReleaseInfo id = " + id + ", prefix = " + prefixStr);
        ServiceHelper sHelper = ServiceHelper.createOneHelper();
        sHelper.setSerializerType(ServiceHelper.SerializerType.TEXT);
        sHelper.setContentType("application/json; charset=UTF-8");
        sHelper.setRootUrl(CloudApi.HOST_CLOUD_SECURE + "/s/todolist/git");
        // The request body is a JSON object with action "get_release_info" and the given id, sent
        // as text with a JSON content type.
        String req = "{\n" +
                "    \"action\":\"get_release_info\",\n" +
                "    \"id\":\"" + id + "\"}";

        StbApp sApp = StbApp.sApp;
        ServiceHelper.ResponseHandlerT<String> responseHandler = new ServiceHelper.ResponseHandlerT<String>(){
            @Override
            public void onResponse(boolean isSuccess, String result) {
                Log.d(TAG, "getReleaseInfo result = " + result);
                String tag = null;
                // The tag is read from result.tag. If the reply has no "result" object,
                // optJSONObject yields null and the following call throws, which the catch
                // absorbs, leaving tag null. isSuccess is not consulted; only non-empty text
                // matters.
                if (!TextUtils.isEmpty(result)) {
                    try {
                        JSONObject json = new JSONObject(result).optJSONObject("result");
                        tag = json.optString("tag");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                Log.d(TAG, "getReleaseInfo tag = " + tag + ",VENDOR_RELEASE_ID = a16fc9530e97a8cc68c2cc65dc280c06," + "releaseId = " + id);
                if (TextUtils.isEmpty(tag)) {
                    tag = prefixStr;
                }
                // Runs inside the reply callback and writes directly into the TextView captured at
                // call time.
                tag = FONT_1 + itemConfig.label + FONT_2 + tag + FONT_END_TAG;
                Log.d(TAG, "getReleaseInfo textValue = " + tag);
                StringConfig.setHtmlText(textView, tag);
            }
        };
        sHelper.callServiceAsync(sApp, req, String.class, responseHandler);
    }

    /**
     * Requests the dongle's upload data. The reply is a Base64 JSON string from which the ROM
     * version and serial are read, cached in mDongleRom and mDongleSn, and written into textView.
     * If the request cannot be issued, an explanatory status is written immediately instead.
     */
    public void getDongleUploadData(TextView textView, MsgConfig.ItemConfig itemConfig) {
        boolean dongleResult = DongleManager.sMe.protocol.getDongleUploadData(
                new DongleProtocol.AsyncCallback<String>() {
                    @Override
                    public void onResult(String result) {
                        String rom_version = null;
                        String sn = null;
                        if (result != null) {
                            String dongleData = new String(Base64.decodeBase64(result));
                            Log.d(TAG, "dongle data " + dongleData);
                            try {
                                JSONObject json = new JSONObject(dongleData);
                                rom_version = json.optString("rom_version");
                                String key = "sn";
                                // A key containing "oesn", such as dongle_oesn, reads the "oesn"
                                // field; every other key reads "sn".
                                if(!TextUtils.isEmpty(itemConfig.key) && itemConfig.key.contains("oesn")) {
                                    key = "oesn";
                                }
                                Log.d(TAG, "dongle key = " + key);
                                sn = json.optString(key);
                            } catch(Exception e) {}
                        }
                        mDongleRom = rom_version;
                        mDongleSn = sn;
                        String tag;
                        // The dongle_rom row shows the ROM version; any other row that triggered
                        // the query shows the serial.
                        if (TextUtils.equals("dongle_rom", itemConfig.key)) {
                            tag = FONT_1 + itemConfig.label + FONT_2 + rom_version + FONT_END_TAG;
                        } else {
                            tag = FONT_1 + itemConfig.label + FONT_2 + sn + FONT_END_TAG;
                        }
                        Log.d(TAG, "dongle rom_version = " + rom_version + ",sn = " + sn + ",key = " + itemConfig.key + ",textValue = " + tag);
                        StringConfig.setHtmlText(textView, tag);
                    }
                }
        );
        Log.d(TAG, "dongle result = " + dongleResult);
        // When the request is refused, the status starts as a generic failure text. It is replaced
        // with "not connected" if the protocol is not opened, and then with "busy" if the protocol
        // is busy, so busy wins when both hold.
        if (!dongleResult) {
            String what = "获取dongle信息失败";
            if (!DongleManager.sMe.protocol.isOpened()) { // 连接
                what = "Dongle未连接";
            }
            if (DongleManager.sMe.protocol.isBusy()) { // 忙
                what = "Dongle通信中，请稍后再试";
            }
            String remoteControl = FONT_1 + itemConfig.label + FONT_2 + what + FONT_END_TAG;
            StringConfig.setHtmlText(textView, remoteControl);
        }
    }

    /**
     * When the smit device is disconnected, it shows "未连接". When connected, it parses the device
     * info JSON, takes cardid into mCardId, and starts a release lookup for ReleaseId when that is
     * non-empty, passing the raw info string as the fallback text.
     */
    private void getSmitDeviceInfo(TextView textView, MsgConfig.ItemConfig itemConfig) {
        boolean isConnected = DongleManager.sMe.smitDeviceUtils.isConnected();
        Log.d(TAG, "isSmitDeviceConnected " + isConnected);
        String rom_version = "未连接";
        if (isConnected) {
            rom_version = DongleManager.sMe.smitDeviceUtils.getSmitDeviceInfo();
            Log.d(TAG, "smit Connected " + rom_version);
            try {
                JSONObject json = new JSONObject(rom_version);
                mCardId = json.optString("cardid");
                String rom_id = json.optString("ReleaseId");
                Log.d(TAG, "smit releaseId " + rom_id + ",mCardId = " + mCardId);
                if (!TextUtils.isEmpty(rom_id)) {
                    getReleaseInfo(rom_id, rom_version, textView, itemConfig);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // If the info is not valid JSON, the raw info string is shown first.
                String tag = FONT_1 + itemConfig.label + FONT_2 + rom_version + FONT_END_TAG;
                StringConfig.setHtmlText(textView, tag);
            }
            // After the try block the row shows mCardId. If a release lookup was started, its
            // asynchronous reply replaces this text when it arrives.
            String tag = FONT_1 + itemConfig.label + FONT_2 + mCardId + FONT_END_TAG;
            StringConfig.setHtmlText(textView, tag);
        } else {
            String tag = FONT_1 + itemConfig.label + FONT_2 + rom_version + FONT_END_TAG;
            StringConfig.setHtmlText(textView, tag);
        }
    }

    /**
     * Requests the remote control's upload data through the dongle. The reply is Base64 JSON whose
     * rom_version is written into textView, and null is shown if decoding or parsing fails. A
     * refused request writes a status text immediately instead.
     */
    public void getRcUploadData(TextView textView, MsgConfig.ItemConfig itemConfig) {
        boolean rcResult = DongleManager.sMe.protocol.getRcUploadData(
                new DongleProtocol.AsyncCallback<String>() {
                    @Override
                    public void onResult(String result) {
                        String rom_version = null;
                        if (result != null) {
                            String rcData = new String(Base64.decodeBase64(result));
                            Log.d(TAG, "rc data " + rcData);
                            try {
                                JSONObject json = new JSONObject(rcData);
                                rom_version = json.optString("rom_version");
                            } catch(Exception e) {}
                        }
                        Log.d(TAG, "rc rom_version " + rom_version);
                        String remoteControl = FONT_1 + itemConfig.label + FONT_2 + rom_version + FONT_END_TAG;
                        StringConfig.setHtmlText(textView, remoteControl);
                    }
                }
        );
        Log.d(TAG, "rc result = " + rcResult);
        if (!rcResult) {
            String what = "获取RC信息失败";
            if (!DongleManager.sMe.protocol.isOpened()) { // 连接
                what = "Dongle未连接";
            }
            if (DongleManager.sMe.protocol.isBusy()) { // 忙
                what = "Dongle通信中，请稍后再试";
            }
            // Checked last, so an rcStatus other than 1 shows "RC 未连接" over the dongle connection
            // and busy texts.
            if (DongleManager.sMe.protocol.rcStatus != 1) {
                what = "RC 未连接";
            }
            String remoteControl = FONT_1 + itemConfig.label + FONT_2 + what + FONT_END_TAG;
            StringConfig.setHtmlText(textView, remoteControl);
        }
    }

    /**
     * Runs on the main looper. For any message it acts only when sVodErrorRetryDelay is negative:
     * the activity finishes if onErrorExitSkipDetails is set, otherwise playback ends with false.
     * onHide empties its queue.
     */
    Handler uiHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            Log.d(VGateVodErrorFragment.this.TAG, "handleMessage sVodErrorRetryDelay=" + BusinessConfig.sVodErrorRetryDelay);
            if (BusinessConfig.sVodErrorRetryDelay < 0) {
                Log.d(VGateVodErrorFragment.this.TAG, "handleMessage onErrorExitSkipDetails = " + getVodActivity().onErrorExitSkipDetails);
                if(getVodActivity().onErrorExitSkipDetails) {
                    getVodActivity().finish();
                }else{
                    getVodActivity().doEndPlayAction(false);
                }
            }
        }
    };
}
