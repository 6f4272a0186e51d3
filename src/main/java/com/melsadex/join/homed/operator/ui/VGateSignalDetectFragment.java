/*
 * Shows a live signal-detection panel for the playing channel, with either a DVB layout or an IP
 * multicast layout chosen by the current dongle device type. onCreateView binds the views, applies
 * theme styling and reads the refresh interval. onShow publishes that interval to the app
 * key-value store, reads the status JSON back from it, fills the matching layout and draws a
 * device QR code. Each fill pass parses the JSON, uses defaults for empty keys, adds units and
 * text sizing, then reschedules detectRunable on mHandler, which reads the JSON again and refills
 * it. This polling loop runs until onHide removes the callback and resets the watch key to "0".
 */
package com.melsadex.join.homed.operator.ui;

import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.melsadex.android.Log;
import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.res.ResUtils;
import cn.melsadex.android.util.ViewGroupSelector;
import cn.melsadex.android.widget.SelectorRelativeLayout;

import com.melsadex.join.homed.operator.usb.DongleManager;
import com.melsadex.join.homed.operator.usb.DongleUpgradeApi;
import com.melsadex.join.homed.qrcode.QRCodeEncoder;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.KVStore;
import com.melsadex.join.homed.stb.R;
import com.melsadex.join.homed.stb.StaticResources;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.StringConfig;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.homed.stbportal.ui.BaseMediaLayout;
import com.melsadex.join.topway.homed.live.base.BaseFragment;
import com.melsadex.join.topway.homed.live.datasource.AbsChannel;
import com.melsadex.join.topway.homed.live.manager.UIManager;

import org.json.JSONObject;

/**
 * Fragment managed by the live activity's UIManager; the stop button asks UIManager to hide
 * ID_UI_LIVE_SIGNAL_DETECT, which closes this panel.
 */
public class VGateSignalDetectFragment extends BaseFragment {
    /**
     * Outer container of the panel; onCreateView rounds its corners to 10dp.
     */
    protected BaseMediaLayout mRoot;
    /**
     * Holds the IP multicast, FCC and FEC readouts. It is shown instead of mDvbWrapper for the IP
     * device type, and for a DVB device whose status reports delivery "igmp".
     */
    protected LinearLayout mIpWrapper;
    /**
     * IP信号检测界面
     */
    protected TextView mIpUrl;
    protected TextView mIpPort;
    protected TextView mIpMulticastSpeed;
    protected TextView mIpMulticastdata;
    protected TextView mIpMulticastMax;
    protected TextView mIpMulticastAverage;
    protected TextView mIpMulticastStartup;
    protected TextView mIpMulticastMin;
    protected TextView mIpFccSpeed;
    protected TextView mIpFccdata;
    protected TextView mIpFccDuration;
    protected TextView mIpFccDisplacement;
    protected TextView mIpFccAverage;
    protected TextView mIpFccStartup;
    protected TextView mIpFecSpeed;
    protected TextView mIpFecdata;
    protected TextView mIpFecMax;
    protected TextView mIpFecLoss;
    protected TextView mIpFecAverage;
    protected TextView mIpFecMin;
    protected TextView mIpFecDelay;
    /**
     * Holds the DVB tuning, signal and relay readouts. Only one of this and mIpWrapper is made
     * visible at a time by onShow or by the "igmp" redirect in showDvbSignalDetectInfo.
     */
    protected RelativeLayout mDvbWrapper;
    /**
     * DVB信号检测界面
     */
    protected TextView mDvbVideoPID;
    protected TextView mDvbAudioPID;
    protected TextView mDvbFraq;
    protected TextView mDvbModulation;
    protected TextView mDvbSymbol;
    protected TextView mDvbServiceID;
    protected TextView mDvbPCRCPID;
    protected TextView mDvbCAID;
    protected TextView mDvbSignalStrength;
    /**
     * Each signal ProgressBar below is paired with the TextView above it. showDvbSignalDetectInfo
     * sets the bar from the same value parsed as an integer before the unit suffix is appended to
     * the text.
     */
    protected ProgressBar mDvbSignalStrengthBar;
    protected TextView mDvbSignalQuality;
    protected ProgressBar mDvbSignalQualityBar;
    protected TextView mDvbSignalSnr;
    protected ProgressBar mDvbSignalSnrBar;
    protected TextView mDvbSignalBer;
    protected ProgressBar mDvbSignalBerBar;
    protected TextView mDvbSignalLoss;
    protected ProgressBar mDvbSignalLossBar;
    protected TextView mDvbIccSpeed;
    protected TextView mDvbData;
    protected TextView mDvbStartup;
    protected TextView mDvbAverage;
    protected TextView mDvbDuration;
    protected TextView mDvbDisplacement;
    protected TextView mDvbIccLoss;
    protected TextView mDvbMax;
    protected TextView mDvbMin;
    protected TextView mDvbLossAverage;


    /**
     * Both QR views receive the same encoded content in onShow, so one of them is visible
     * whichever wrapper is shown.
     */
    protected ImageView mIpQr;
    protected ImageView mDvbQr;
    protected TextView mChannelName;
    /**
     * Stop button: onShow gives it focus and brings it to front, and a click hides the panel
     * through UIManager.
     */
    protected TextView mStopDetect;
    protected View mTopLine;
    /**
     * FONT_1 opens the label part of a label/value line, FONT_2 closes it and opens the value
     * part, and FONT_END_TAG closes the value. The strings are joined and passed to
     * StringConfig.setHtmlText.
     */
    protected static final String FONT_1 = "<font xcolor=\"#CCFFFFFF\">";
    protected static final String FONT_2 = "</font><font xcolor=\"#FFFFFF\">";
    protected static final String FONT_END_TAG = "</font>";
    protected static final String FONTSIZE_1 = "<font size='48'>";
    protected static final String FONTSIZE_2 = "</font><font size='27'>";


    /**
     * 测试dvb数据
     */
    protected String testDvb = "{ " +
            "\"delivery\":\"catv\"," +
            "\"device_type\":\"vgate-r\"," +
            "\"audio_pid\": \"111\"," +
            "\"video_pid\": \"222\"," +
            "\"pcr_pid\": \"121\"," +
            "\"frequency\": \"251000000\"," + //节目频率
            "\"symbol_rate\": \"6875000\"," + //节目码率
            "\"modulation\": \"64QAM\"," + //调制方式
            "\"service_id\": \"66200\"," + //serviceId
            "\"smartcard_no\": \"112233445566778899\"," + //智能卡号
            "\"strength\": \"82\"," + // 信号强度
            "\"quality\": \"51\"," + //信号质量
            "\"snr\": \"128\"," + // 信噪比
            "\"ber\": \"1.17E-6\"," + // 误码率
            "\"loss_rate\":\"2%\"," + // 丢包率
            "\"icc_rate\": \"1200\"," + //实时速率
            "\"icc_total\": \"8320\"," +//累计数据量
            "\"icc_rate_aver\": \"1050\"," +//平均速度
            "\"icc_offset\": \"400\"," +//偏移毫秒数
            "\"icc_startup\": \"2100\"," +//启动速度
            "\"icc_duration\": \"6100\"," +//启动时间
            "\"relay_loss_rate\": \"2%\"," +//中继网络丢包率
            "\"relay_loss_rate_max\": \"2%\"," +//中继网络丢包 - 峰值
            "\"relay_loss_rate_min\": \"2%\"," +//中继网络丢包 - 最小值
            "\"relay_loss_rate_aver\": \"2%\"}";//中继网络丢包 - 平均值

    /**
     * Refresh period in milliseconds between fill passes, default 5000. onCreateView replaces it
     * from the "liveplay.status.watch" business option. onShow publishes it divided by 1000, so
     * any value under 1000 publishes "0".
     */
    protected int SIGNAL_DETECT_INTERNAL = 5000;//刷新信号检测界面
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        // Inflated without attaching; the fragment host adds the returned view.
        View view = inflater.inflate(R.layout.live_frag_vgate_signal_detect, container, false);
        /**
         * 动态设置颜色
         */
        ThemeManager.Theme theme = ThemeManager.mainTheme;
        // The cast assumes the layout's signal_detect_wrapper is a BaseMediaLayout; setRadius
        // takes pixels, hence dp2px.
        mRoot = (BaseMediaLayout) view.findViewById(R.id.signal_detect_wrapper);
        mRoot.setRadius(SysUtils.dp2px(10));

        mTopLine = view.findViewById(R.id.signal_detect_top_line);
        // The top accent line takes the theme's primary focus drawable, built with a 0f argument.
        mTopLine.setBackgroundDrawable(theme.getPrimaryFocusDrawable(0f));
        mIpWrapper = (LinearLayout) view.findViewById(R.id.signal_detect_ip_wrapper);
        // Lookups are scoped to mIpWrapper, so these ids resolve only inside the IP subtree.
        mIpUrl = mIpWrapper.findViewById(R.id.signal_detect_ip_url);
        mIpPort = mIpWrapper.findViewById(R.id.signal_detect_ip_port);
        mIpMulticastSpeed = mIpWrapper.findViewById(R.id.signal_detect_ip_multicast_speed);
        mIpMulticastdata = mIpWrapper.findViewById(R.id.signal_detect_ip_multicast_data);
        mIpMulticastMax = mIpWrapper.findViewById(R.id.signal_detect_ip_multicast_max);
        mIpMulticastAverage = mIpWrapper.findViewById(R.id.signal_detect_ip_multicast_average);
        mIpMulticastStartup = mIpWrapper.findViewById(R.id.signal_detect_ip_multicast_startup);
        mIpMulticastMin = mIpWrapper.findViewById(R.id.signal_detect_ip_multicast_min);
        mIpFccSpeed = mIpWrapper.findViewById(R.id.signal_detect_ip_fcc_speed);
        mIpFccdata = mIpWrapper.findViewById(R.id.signal_detect_ip_fcc_data);
        mIpFccDuration = mIpWrapper.findViewById(R.id.signal_detect_ip_fcc_duration);
        mIpFccDisplacement = mIpWrapper.findViewById(R.id.signal_detect_ip_fcc_displacement);
        mIpFccAverage = mIpWrapper.findViewById(R.id.signal_detect_ip_fcc_average);
        mIpFccStartup = mIpWrapper.findViewById(R.id.signal_detect_ip_fcc_startup);
        mIpFecSpeed = mIpWrapper.findViewById(R.id.signal_detect_ip_fec_speed);
        mIpFecdata = mIpWrapper.findViewById(R.id.signal_detect_ip_fec_data);
        mIpFecLoss = mIpWrapper.findViewById(R.id.signal_detect_ip_fec_loss);
        mIpFecMax = mIpWrapper.findViewById(R.id.signal_detect_ip_fec_max);
        mIpFecAverage = mIpWrapper.findViewById(R.id.signal_detect_ip_fec_average);
        mIpFecMin = mIpWrapper.findViewById(R.id.signal_detect_ip_fec_min);
        mIpFecDelay = mIpWrapper.findViewById(R.id.signal_detect_ip_fec_delay);
        /**
         * dvb设备信号检测
         */
        mDvbWrapper = view.findViewById(R.id.signal_detect_dvb_wrapper);
        mDvbVideoPID = mDvbWrapper.findViewById(R.id.signal_detect_dvb_video_pid);
        mDvbAudioPID = mDvbWrapper.findViewById(R.id.signal_detect_dvb_audio_pid);
        mDvbFraq = mDvbWrapper.findViewById(R.id.signal_detect_dvb_freq);
        mDvbModulation = mDvbWrapper.findViewById(R.id.signal_detect_dvb_modulation);
        mDvbSymbol = mDvbWrapper.findViewById(R.id.signal_detect_dvb_symbol);
        mDvbServiceID = mDvbWrapper.findViewById(R.id.signal_detect_dvb_serviceID);
        mDvbPCRCPID = mDvbWrapper.findViewById(R.id.signal_detect_dvb_PCRCPID);
        mDvbCAID = mDvbWrapper.findViewById(R.id.signal_detect_dvb_CAID);
        mDvbSignalStrength = mDvbWrapper.findViewById(R.id.signal_detect_dvb_signal_strength);
        mDvbSignalStrengthBar = mDvbWrapper.findViewById(R.id.signal_detect_dvb_signal_strength_progressBar);
        mDvbSignalQuality = mDvbWrapper.findViewById(R.id.signal_detect_dvb_signal_quality);
        mDvbSignalQualityBar = mDvbWrapper.findViewById(R.id.signal_detect_dvb_signal_quality_progressBar);
        mDvbSignalSnr = mDvbWrapper.findViewById(R.id.signal_detect_dvb_snr);
        mDvbSignalSnrBar = mDvbWrapper.findViewById(R.id.signal_detect_dvb_snr_progressBar);
        mDvbSignalBer = mDvbWrapper.findViewById(R.id.signal_detect_dvb_ber);
        mDvbSignalBerBar = mDvbWrapper.findViewById(R.id.signal_detect_dvb_ber_progressBar);
        mDvbSignalLoss = mDvbWrapper.findViewById(R.id.signal_detect_dvb_loss);
        mDvbSignalLossBar = mDvbWrapper.findViewById(R.id.signal_detect_dvb_loss_progressBar);
        mDvbIccSpeed = mDvbWrapper.findViewById(R.id.signal_detect_dvb_icc_speed);
        mDvbData = mDvbWrapper.findViewById(R.id.signal_detect_dvb_data);
        mDvbStartup = mDvbWrapper.findViewById(R.id.signal_detect_dvb_startup);
        mDvbAverage = mDvbWrapper.findViewById(R.id.signal_detect_dvb_average);
        mDvbDuration = mDvbWrapper.findViewById(R.id.signal_detect_dvb_duration);
        mDvbDisplacement = mDvbWrapper.findViewById(R.id.signal_detect_dvb_displacement);
        mDvbIccLoss = mDvbWrapper.findViewById(R.id.signal_detect_dvb_icc_loss);
        mDvbMax = mDvbWrapper.findViewById(R.id.signal_detect_dvb_max);
        mDvbMin = mDvbWrapper.findViewById(R.id.signal_detect_dvb_min);
        mDvbLossAverage = mDvbWrapper.findViewById(R.id.signal_detect_dvb_loss_average);

        // These four views are looked up from the whole inflated view because they sit outside
        // both wrappers.
        mChannelName = view.findViewById(R.id.signal_detect_channel_name);
        mStopDetect = view.findViewById(R.id.signal_detect_stop);
        mIpQr = view.findViewById(R.id.signal_detect_ip_qr);
        mDvbQr = view.findViewById(R.id.signal_detect_dvb_qr);
        /**
         * 设置选择器颜色
         */
        SelectorRelativeLayout focusRoot = (SelectorRelativeLayout) view.findViewById(R.id.focus_root);
        ViewGroupSelector selector = focusRoot.getViewGroupSelector();
        selector.loadingSelectorRefreshDelay = 1000;
        selector.setSelector(ThemeManager.mainTheme.getFocusDrawable("rrect_r22"));
        selector.setDrawSelectorOnTop(false);
        /**
         * 设置btn
         */
        boolean hasTag = true;//是否使用背景图
        // hasTag starts true and is forced back to true if setTagForHost throws, so a failure
        // falls through to clearing the button background.
        try {
            hasTag = StaticResources.setTagForHost("label_bg", null, "bg");
        } catch (Exception e) {
            e.printStackTrace();
            hasTag = true;
        }
        // When the theme draws a bottom label tag, or the host label background was applied, the
        // button gets no background of its own. Otherwise it gets a drawable list built from a
        // focus image or gradient and a selected drawable.
        if(theme.portalL1LabelBottomTag || hasTag) {
            mStopDetect.setBackgroundDrawable(null);
        }else {
            // Rounded buttons build both drawables with a 30dp radius argument; square buttons use
            // 0dp. Otherwise the two branches are identical.
            if (theme.useRoundedButton) {
                mStopDetect.setBackgroundDrawable(ResUtils.getDrawableList(
                        theme.syncGetImgOrGradient("portal_label_bg_focus", theme.getPrimaryFocusDrawable(StbApp.dp2px(30))),
                        theme.getPrimarySelectedDrawable(StbApp.dp2px(30))));
            } else {
                mStopDetect.setBackgroundDrawable(ResUtils.getDrawableList(
                        theme.syncGetImgOrGradient("portal_label_bg_focus", theme.getPrimaryFocusDrawable(StbApp.dp2px(0))),
                        theme.getPrimarySelectedDrawable(StbApp.dp2px(0))));
            }
        }
        // The current value is passed as the default, so without the option the 5000 ms interval
        // stays.
        SIGNAL_DETECT_INTERNAL = BusinessConfig.getExtIntOption("liveplay.status.watch", SIGNAL_DETECT_INTERNAL);
        // Clicking only hides the panel; the refresh callback is then removed by onHide.
        mStopDetect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getLiveActivity().getUIManager().hideUI(UIManager.ID_UI_LIVE_SIGNAL_DETECT);
            }
        });
        return view;
    }

    @Override
    public void onShow() {
        Log.d(TAG, "[onShow]");
        // The channel name is updated only when a channel is playing; with no channel the TextView
        // keeps its previous text.
        AbsChannel absChannel = getLiveActivity().getStationManager().getPlayChannel();
        if(absChannel != null){
            mChannelName.setText(absChannel.getChannelName());
        }
        // Publishes the interval in whole seconds by integer division, e.g. 5000 → "5", 1500 →
        // "1". onHide writes "0" to the same key.
        KVStore.defaultStore().setAppKV("liveplay.status.watch", (SIGNAL_DETECT_INTERNAL / 1000)+"");
        // Status JSON produced elsewhere under "liveplay.status.info"; it may be null or empty,
        // which the fill methods turn into "{}".
        String info = KVStore.defaultStore().getAppKV("liveplay.status.info");
        Log.d(TAG,"[onShow] info:"+info);
        // Focus goes to the stop button so the select and enter keys reach it; onKeyDown consumes
        // the other navigation keys, so focus stays there.
        mStopDetect.requestFocus();
        mStopDetect.bringToFront();
        String currentDeviceType = DongleManager.sMe.currentDeviceType;
        // Three DVB device-type strings select the DVB layout and one IP device-type string
        // selects the IP layout. For any other type neither wrapper's visibility changes and no
        // fill method runs, so no refresh is scheduled.
        if(TextUtils.equals(currentDeviceType,"vgate-c") || TextUtils.equals(currentDeviceType,"vgate-r") || TextUtils.equals(currentDeviceType,"dvbgw-usb")){
            mIpWrapper.setVisibility(View.GONE);
            mDvbWrapper.setVisibility(View.VISIBLE);
            showDvbSignalDetectInfo(info);
        }else if(TextUtils.equals(currentDeviceType,"vgate-e")){
            mDvbWrapper.setVisibility(View.GONE);
            mIpWrapper.setVisibility(View.VISIBLE);
            showIPSignalDetectInfo(info);
        }
        // QR content template from configuration. When it is empty, the default holds three %s
        // slots.
        String qrTemplate = BusinessConfig.getExtOption("qr_device_info");
        Log.d(TAG,"[onShow] template1 :"+qrTemplate);
        if(TextUtils.isEmpty(qrTemplate)){
            qrTemplate = "tv_id=%s;oid=%s;ca_id=%s";
        }
        try {
            // The template is passed through HomedDataManager.extractDynamicParams with the
            // default key-value store before formatting.
            qrTemplate = HomedDataManager.extractDynamicParams(KVStore.defaultStore(), qrTemplate);
            Log.d(TAG,"[onShow] template2 :"+qrTemplate);
            // The three %s slots are filled in order with device id, auth OID and auth CA id.
            // Extra arguments are ignored by String.format, but a template with more specifiers
            // throws and is caught below, leaving both QR views unchanged.
            String content = String.format(qrTemplate, SysUtils.getDeviceId(), DongleUpgradeApi.getAuthOID(), DongleUpgradeApi.getAuthCAID());
            // Each QR view gets its own 300dp bitmap encoded from the same content string.
            mDvbQr.setImageDrawable(new BitmapDrawable(getResources(),new QRCodeEncoder(content, SysUtils.dp2px(300)).encodeAsBitmap()));
            mIpQr.setImageDrawable(new BitmapDrawable(getResources(),new QRCodeEncoder(content, SysUtils.dp2px(300)).encodeAsBitmap()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the DVB layout from the status JSON and reschedules itself through detectRunable.
     * Fields are set in order inside one try, so the first parse failure leaves that field and all
     * later ones showing the previous pass's text.
     */
    private void showDvbSignalDetectInfo(String info){
        // An empty or null string becomes "{}", so every optString returns "" and each field takes
        // its default instead of the JSON constructor throwing.
        if(TextUtils.isEmpty(info)) info = "{}";
        String videoPid,audioPid,PCRCPID,serviceID,signalStrength,freq,symbol,modulation,CAID,signalStrengthBar,snr,ber,loss,signalQuality,iccTotal,iccAver,iccStart,iccDuration,iccOffset,iccLoss,iccLossMax,iccLossAver,iccLossMin;
        SpannableString spannableString;
        // With no DVB wrapper the fill is skipped, but the reschedule at the end still runs.
        if(mDvbWrapper != null) {
            try {
                Resources resources = getResources();
                JSONObject jsonObject = new JSONObject(info);
                // True only for the "vgate-r" device type, despite the variable being a boolean
                // named like a type string.
                boolean currentDeviceType = TextUtils.equals(DongleManager.sMe.currentDeviceType, "vgate-r");
                String delivery = jsonObject.optString("delivery");
                // On that device type, "igmp" delivery means the stream is multicast IP. The
                // layouts swap and the IP fill takes over; it reschedules itself, so the early
                // return skips nothing needed here.
                if (currentDeviceType && TextUtils.equals(delivery, "igmp")) {
                    mDvbWrapper.setVisibility(View.GONE);
                    mIpWrapper.setVisibility(View.VISIBLE);
                    showIPSignalDetectInfo(info);
                    return;
                }
                // Every key below follows one pattern: optString returns "" for a missing key, and
                // an empty value falls back to a default, "0" for most numeric fields.
                if (TextUtils.isEmpty(jsonObject.optString("video_pid"))) {
                    videoPid = "0";
                } else {
                    videoPid = jsonObject.optString("video_pid");
                }
                mDvbVideoPID.setText(videoPid);
                if (TextUtils.isEmpty(jsonObject.optString("audio_pid"))) {
                    audioPid = "0";
                } else {
                    audioPid = jsonObject.optString("audio_pid");
                }
                mDvbAudioPID.setText(audioPid);
                if (TextUtils.isEmpty(jsonObject.optString("pcr_pid"))) {
                    PCRCPID = "0";
                } else {
                    PCRCPID = jsonObject.optString("pcr_pid");
                }
                mDvbPCRCPID.setText(PCRCPID);
                if (TextUtils.isEmpty(jsonObject.optString("frequency"))) {
                    freq = "0";
                } else {
                    freq = jsonObject.optString("frequency");
                }
                // Integer division by 1,000,000 drops the remainder, e.g. "251000000" → "251MHz"
                // and "251500000" → "251MHz". A non-integer value throws and ends this pass.
                freq = (Integer.parseInt(freq) / (1000 * 1000)) + "MHz";
                mDvbFraq.setText(freq);
                if (TextUtils.isEmpty(jsonObject.optString("symbol_rate"))) {
                    symbol = "0";
                } else {
                    symbol = jsonObject.optString("symbol_rate");
                }
                // Integer division by 1000, e.g. "6875000" → "6875KS/s".
                symbol = Integer.parseInt(symbol) / 1000 + "KS/s";
                mDvbSymbol.setText(symbol);
                if (TextUtils.isEmpty(jsonObject.optString("modulation"))) {
                    modulation = "0";
                } else {
                    modulation = jsonObject.optString("modulation");
                }
                mDvbModulation.setText(modulation);
                if (TextUtils.isEmpty(jsonObject.optString("service_id"))) {
                    serviceID = "0";
                } else {
                    serviceID = jsonObject.optString("service_id");
                }
                mDvbServiceID.setText(serviceID);
                // The smartcard number defaults to a single space rather than "0", so the field
                // looks blank.
                if (TextUtils.isEmpty(jsonObject.optString("smartcard_no"))) {
                    CAID = " ";
                } else {
                    CAID = jsonObject.optString("smartcard_no");
                }
                mDvbCAID.setText(CAID);
                if (TextUtils.isEmpty(jsonObject.optString("strength"))) {
                    signalStrength = "0";
                } else {
                    signalStrength = jsonObject.optString("strength");
                }
                // The bar is set before "dBuv" is appended, because the suffixed string could not
                // be parsed; e.g. "82" → progress 82, text "82dBuv".
                mDvbSignalStrengthBar.setProgress(Integer.parseInt(signalStrength));
                signalStrength += "dBuv";
                mDvbSignalStrength.setText(signalStrength);
                if (TextUtils.isEmpty(jsonObject.optString("quality"))) {
                    signalStrengthBar = "0";
                } else {
                    signalStrengthBar = jsonObject.optString("quality");
                }
                // The quality value goes in signalStrengthBar: "51" sets the quality bar to 51 and
                // the text to "51db".
                mDvbSignalQualityBar.setProgress(Integer.parseInt(signalStrengthBar));
                signalStrengthBar += "db";
                mDvbSignalQuality.setText(signalStrengthBar);
                if (TextUtils.isEmpty(jsonObject.optString("snr"))) {
                    snr = "0";
                } else {
                    snr = jsonObject.optString("snr");
                }
                // SNR is shown without a unit, and the bar takes the raw integer, e.g. "128".
                mDvbSignalSnrBar.setProgress(Integer.parseInt(snr));
                mDvbSignalSnr.setText(snr);
                if (TextUtils.isEmpty(jsonObject.optString("ber"))) {
                    ber = "0";
                } else {
                    ber = jsonObject.optString("ber");
                }
                // The BER text is shown exactly as received, e.g. "1.17E-6", and this bar's
                // progress is always set to 0.
                mDvbSignalBerBar.setProgress(0);
                mDvbSignalBer.setText(ber);
                if (TextUtils.isEmpty(jsonObject.optString("loss_rate"))) {
                    loss = "0";
                } else {
                    loss = jsonObject.optString("loss_rate");
                }
                // The '%' is stripped and the float truncated for the bar, e.g. "2%" → 2.0 → 2,
                // while the text keeps "2%".
                mDvbSignalLossBar.setProgress((int) Float.parseFloat(loss.replace("%", "")));
                mDvbSignalLoss.setText(loss);

                if (TextUtils.isEmpty(jsonObject.optString("icc_rate"))) {
                    signalQuality = "0";
                } else {
                    signalQuality = jsonObject.optString("icc_rate");
                }
                // The rate and its label share one TextView. The digits get a 48px size span and
                // the rest, unit plus newline plus label, 27px; e.g. "1200" sizes characters 0–3
                // large and the rest small.
                String bitsPerSecond = resources.getString(R.string.ap_signal_detect_icc_speed);
                String iccRateTxt = signalQuality + "Kb/s" + "\n" + bitsPerSecond;
                spannableString = new SpannableString(iccRateTxt);
                spannableString.setSpan(new AbsoluteSizeSpan(48), 0, signalQuality.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableString.setSpan(new AbsoluteSizeSpan(27), signalQuality.length(), iccRateTxt.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                mDvbIccSpeed.setText(spannableString);

                if (TextUtils.isEmpty(jsonObject.optString("icc_total"))) {
                    iccTotal = "0";
                } else {
                    iccTotal = jsonObject.optString("icc_total");
                }

                // The accumulated total is passed through unitConversion, e.g. "8320" → 8320/1024
                // = 8 → "8MB".
                StringConfig.setHtmlText(mDvbData, FONT_1 + resources.getString(R.string.ap_signal_detect_data) + FONT_2 + unitConversion(iccTotal) + FONT_END_TAG);

                if (TextUtils.isEmpty(jsonObject.optString("icc_startup"))) {
                    iccStart = "0";
                } else {
                    iccStart = jsonObject.optString("icc_startup");
                }
                // Startup, average, duration and offset values are shown as received, with a unit
                // appended: kb/s for rates and ms for times.
                StringConfig.setHtmlText(mDvbStartup, FONT_1 + resources.getString(R.string.ap_signal_detect_startup) + FONT_2 + iccStart + "kb/s" + FONT_END_TAG);

                if (TextUtils.isEmpty(jsonObject.optString("icc_rate_aver"))) {
                    iccAver = "0";
                } else {
                    iccAver = jsonObject.optString("icc_rate_aver");
                }
                StringConfig.setHtmlText(mDvbAverage, FONT_1 + resources.getString(R.string.ap_signal_detect_average) + FONT_2 + iccAver + "kb/s" + FONT_END_TAG);

                if (TextUtils.isEmpty(jsonObject.optString("icc_duration"))) {
                    iccDuration = "0";
                } else {
                    iccDuration = jsonObject.optString("icc_duration");
                }
                StringConfig.setHtmlText(mDvbDuration, FONT_1 + resources.getString(R.string.ap_signal_detect_duration) + FONT_2 + iccDuration + "ms" + FONT_END_TAG);

                if (TextUtils.isEmpty(jsonObject.optString("icc_offset"))) {
                    iccOffset = "0";
                } else {
                    iccOffset = jsonObject.optString("icc_offset");
                }
                StringConfig.setHtmlText(mDvbDisplacement, FONT_1 + resources.getString(R.string.ap_signal_detect_displacement) + FONT_2 + iccOffset + "ms" + FONT_END_TAG);

                if (TextUtils.isEmpty(jsonObject.optString("relay_loss_rate"))) {
                    iccLoss = "0%";
                } else {
                    iccLoss = jsonObject.optString("relay_loss_rate");
                }

                // The large span covers the text before the last '%', e.g. "2%" → i = 1, so "2" is
                // 48px and "%" plus the label is 27px. A value without '%' gives -1, setSpan
                // throws, and the catch skips the remaining relay fields.
                int i = iccLoss.lastIndexOf("%");
                iccLoss = iccLoss + "\n" + resources.getString(R.string.ap_signal_detect_loss2);
                spannableString = new SpannableString(iccLoss);
                spannableString.setSpan(new AbsoluteSizeSpan(48), 0, i, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableString.setSpan(new AbsoluteSizeSpan(27), i, iccLoss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                mDvbIccLoss.setText(spannableString);

                // Relay loss max, min and average default to "0%" and are shown as received,
                // without any unit added.
                if (TextUtils.isEmpty(jsonObject.optString("relay_loss_rate_max"))) {
                    iccLossMax = "0%";
                } else {
                    iccLossMax = jsonObject.optString("relay_loss_rate_max");
                }
                StringConfig.setHtmlText(mDvbMax, FONT_1 + resources.getString(R.string.ap_signal_detect_max) + FONT_2 + iccLossMax + FONT_END_TAG);

                if (TextUtils.isEmpty(jsonObject.optString("relay_loss_rate_min"))) {
                    iccLossMin = "0%";
                } else {
                    iccLossMin = jsonObject.optString("relay_loss_rate_min");
                }
                StringConfig.setHtmlText(mDvbMin, FONT_1 + resources.getString(R.string.ap_signal_detect_min) + FONT_2 + iccLossMin + FONT_END_TAG);

                if (TextUtils.isEmpty(jsonObject.optString("relay_loss_rate_aver"))) {
                    iccLossAver = "0%";
                } else {
                    iccLossAver = jsonObject.optString("relay_loss_rate_aver");
                }
                StringConfig.setHtmlText(mDvbLossAverage, FONT_1 + resources.getString(R.string.ap_signal_detect_average) + FONT_2 + iccLossAver + FONT_END_TAG);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Removing before posting keeps a single pending refresh even when onShow and
        // detectRunable both call this. The posted runnable calls back into a fill method, which
        // posts again, forming the polling loop.
        mHandler.removeCallbacks(detectRunable);
        mHandler.postDelayed(detectRunable, SIGNAL_DETECT_INTERNAL);
    }

    /**
     * Fills the IP layout (multicast, FCC and FEC/loss sections) from the status JSON and
     * reschedules detectRunable, with the same default and failure rules as the DVB fill.
     */
    private void showIPSignalDetectInfo(String info){
        if(TextUtils.isEmpty(info)){
            info = "{}";
        }
        String iAddress,iPort,iTotal,iStartup,iMax,iMin,iAver,iStartUp,iOffSet,iDur,iRate;
        SpannableString spannableString;
        if(mIpWrapper != null) {
            Resources resources = getResources();
            try {
                JSONObject jsonObject = new JSONObject(info);
                // Address and port default to a single space, so only the label shows when they
                // are missing.
                if (TextUtils.isEmpty(jsonObject.optString("igmp_address"))) {
                    iAddress = " ";
                } else {
                    iAddress = jsonObject.optString("igmp_address");
                }
                StringConfig.setHtmlText(mIpUrl, FONT_1 + resources.getString(R.string.ap_signal_detect_multi_ip) + FONT_2 + iAddress + FONT_END_TAG);

                if (TextUtils.isEmpty(jsonObject.optString("igmp_port"))) {
                    iPort = " ";
                } else {
                    iPort = jsonObject.optString("igmp_port");
                }
                StringConfig.setHtmlText(mIpPort, FONT_1 + resources.getString(R.string.ap_signal_detect_multi_port) + FONT_2 + iPort + FONT_END_TAG);

                // Same large/small span layout as the DVB rate: the digits of the multicast rate
                // at 48px, then "Kb/s", a newline and the label at 27px.
                if (TextUtils.isEmpty(jsonObject.optString("igmp_rate"))) {
                    iRate = "0";
                } else {
                    iRate = jsonObject.optString("igmp_rate");
                }
                String bitsPerSecond = resources.getString(R.string.ap_signal_detect_multi_speed);
                String igmpRate = iRate + "Kb/s" + "\n" + bitsPerSecond;
                spannableString = new SpannableString(igmpRate);
                spannableString.setSpan(new AbsoluteSizeSpan(48), 0, iRate.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableString.setSpan(new AbsoluteSizeSpan(27), iRate.length(), igmpRate.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                mIpMulticastSpeed.setText(spannableString);


                if (TextUtils.isEmpty(jsonObject.optString("igmp_total"))) {
                    iTotal = "0";
                } else {
                    iTotal = jsonObject.optString("igmp_total");
                }
                // The multicast total is converted like the DVB total, e.g. "5000000" → 4882MB,
                // above 1024 → "4.77GB".
                StringConfig.setHtmlText(mIpMulticastdata, FONT_1 + resources.getString(R.string.ap_signal_detect_data) + FONT_2 + unitConversion(iTotal) + FONT_END_TAG);

                if (TextUtils.isEmpty(jsonObject.optString("igmp_startup"))) {
                    iStartup = "0";
                } else {
                    iStartup = jsonObject.optString("igmp_startup");
                }
                StringConfig.setHtmlText(mIpMulticastStartup, FONT_1 + resources.getString(R.string.ap_signal_detect_startup) + FONT_2 + iStartup + "Kb/s" + FONT_END_TAG);

                if (TextUtils.isEmpty(jsonObject.optString("igmp_rate_max"))) {
                    iMax = "0";
                } else {
                    iMax = jsonObject.optString("igmp_rate_max");
                }
                StringConfig.setHtmlText(mIpMulticastMax, FONT_1 + resources.getString(R.string.ap_signal_detect_max) + FONT_2 + iMax + "Kb/s" + FONT_END_TAG);


                if (TextUtils.isEmpty(jsonObject.optString("igmp_rate_min"))) {
                    iMin = "0";
                } else {
                    iMin = jsonObject.optString("igmp_rate_min");
                }
                StringConfig.setHtmlText(mIpMulticastMin, FONT_1 + resources.getString(R.string.ap_signal_detect_min) + FONT_2 + iMin + "Kb/s" + FONT_END_TAG);

                if (TextUtils.isEmpty(jsonObject.optString("igmp_rate_aver"))) {
                    iAver = "0";
                } else {
                    iAver = jsonObject.optString("igmp_rate_aver");
                }
                StringConfig.setHtmlText(mIpMulticastAverage, FONT_1 + resources.getString(R.string.ap_signal_detect_average) + FONT_2 + iAver + "Kb/s" + FONT_END_TAG);

                // iRate is reused for the FCC rate; it is recomputed before use, so the multicast
                // value does not carry over.
                if (TextUtils.isEmpty(jsonObject.optString("fcc_rate"))) {
                    iRate = "0";
                } else {
                    iRate = jsonObject.optString("fcc_rate");
                }
                String bitsPerSecond1 = resources.getString(R.string.ap_signal_detect_fcc_speed);
                String fccRate = iRate + "Kb/s" + "\n" + bitsPerSecond1;

                spannableString = new SpannableString(fccRate);
                spannableString.setSpan(new AbsoluteSizeSpan(48), 0, iRate.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableString.setSpan(new AbsoluteSizeSpan(27), iRate.length(), fccRate.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                mIpFccSpeed.setText(spannableString);

                if (TextUtils.isEmpty(jsonObject.optString("fcc_total"))) {
                    iTotal = "0";
                } else {
                    iTotal = jsonObject.optString("fcc_total");
                }
                StringConfig.setHtmlText(mIpFccdata, FONT_1 + resources.getString(R.string.ap_signal_detect_data) + FONT_2 + unitConversion(iTotal) + FONT_END_TAG);

                if (TextUtils.isEmpty(jsonObject.optString("fcc_startup"))) {
                    iStartUp = "0";
                } else {
                    iStartUp = jsonObject.optString("fcc_startup");
                }
                StringConfig.setHtmlText(mIpFccStartup, FONT_1 + resources.getString(R.string.ap_signal_detect_startup) + FONT_2 + iStartUp + "Kb/s" + FONT_END_TAG);

                if (TextUtils.isEmpty(jsonObject.optString("fcc_offset"))) {
                    iOffSet = "0";
                } else {
                    iOffSet = jsonObject.optString("fcc_offset");
                }
                StringConfig.setHtmlText(mIpFccDisplacement, FONT_1 + resources.getString(R.string.ap_signal_detect_displacement) + FONT_2 + iOffSet + "ms" + FONT_END_TAG);

                if (TextUtils.isEmpty(jsonObject.optString("fcc_duration"))) {
                    iDur = "0";
                } else {
                    iDur = jsonObject.optString("fcc_duration");
                }
                StringConfig.setHtmlText(mIpFccDuration, FONT_1 + resources.getString(R.string.ap_signal_detect_duration) + FONT_2 + iDur + "ms" + FONT_END_TAG);

                if (TextUtils.isEmpty(jsonObject.optString("fcc_rate_aver"))) {
                    iAver = "0";
                } else {
                    iAver = jsonObject.optString("fcc_rate_aver");
                }
                StringConfig.setHtmlText(mIpFccAverage, FONT_1 + resources.getString(R.string.ap_signal_detect_average) + FONT_2 + iAver + "Kb/s" + FONT_END_TAG);


                // The "efec_adoption_rate" value is shown with the FEC speed label and the same
                // span layout.
                if (TextUtils.isEmpty(jsonObject.optString("efec_adoption_rate"))) {
                    iRate = "0";
                } else {
                    iRate = jsonObject.optString("efec_adoption_rate");
                }
                String bitsPerSecond2 = resources.getString(R.string.ap_signal_detect_fec_speed);
                String fecRate = iRate + "Kb/s" + "\n" + bitsPerSecond2;
                spannableString = new SpannableString(fecRate);
                spannableString.setSpan(new AbsoluteSizeSpan(48), 0, iRate.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableString.setSpan(new AbsoluteSizeSpan(27), iRate.length(), fecRate.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                mIpFecSpeed.setText(spannableString);
                if (TextUtils.isEmpty(jsonObject.optString("efec_adoption_total"))) {
                    iTotal = "0";
                } else {
                    iTotal = jsonObject.optString("efec_adoption_total");
                }
                StringConfig.setHtmlText(mIpFecdata, FONT_1 + resources.getString(R.string.ap_signal_detect_data) + FONT_2 + unitConversion(iTotal) + FONT_END_TAG);

                // '%' is appended only when a value is present, so a missing max shows "0" rather
                // than "0%"; the same holds for min and average below.
                if (TextUtils.isEmpty(jsonObject.optString("igmp_loss_rate_max"))) {
                    iMax = "0";
                } else {
                    iMax = jsonObject.optString("igmp_loss_rate_max") + "%";
                }
                StringConfig.setHtmlText(mIpFecMax, FONT_1 + resources.getString(R.string.ap_signal_detect_max) + FONT_2 + iMax + FONT_END_TAG);

                if (TextUtils.isEmpty(jsonObject.optString("igmp_loss_rate_min"))) {
                    iMin = "0";
                } else {
                    iMin = jsonObject.optString("igmp_loss_rate_min") + "%";
                }
                StringConfig.setHtmlText(mIpFecMin, FONT_1 + resources.getString(R.string.ap_signal_detect_min) + FONT_2 + iMin + FONT_END_TAG);

                if (TextUtils.isEmpty(jsonObject.optString("igmp_loss_rate_aver"))) {
                    iAver = "0";
                } else {
                    iAver = jsonObject.optString("igmp_loss_rate_aver") + "%";
                }
                StringConfig.setHtmlText(mIpFecAverage, FONT_1 + resources.getString(R.string.ap_signal_detect_average) + FONT_2 + iAver + FONT_END_TAG);


                // iAver is reused here for the delay, shown in ms with the large/small span split
                // after the digits.
                if (TextUtils.isEmpty(jsonObject.optString("igmp_delayed"))) {
                    iAver = "0";
                } else {
                    iAver = jsonObject.optString("igmp_delayed");
                }
                String bitsPerSecond5 = resources.getString(R.string.ap_signal_detect_delay);
                String ipDelay = iAver + "ms" + "\n" + bitsPerSecond5;
                spannableString = new SpannableString(ipDelay);
                spannableString.setSpan(new AbsoluteSizeSpan(48), 0, iAver.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableString.setSpan(new AbsoluteSizeSpan(27), iAver.length(), ipDelay.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                mIpFecDelay.setText(spannableString);
                if (TextUtils.isEmpty(jsonObject.optString("igmp_loss_rate"))) {
                    iAver = "0";
                } else {
                    iAver = jsonObject.optString("igmp_loss_rate");
                }
                // The label has its full-width colon removed because it sits on its own line under
                // the value. '%' is appended after the digits and falls inside the small span,
                // e.g. "3" → "3" large, "%\n" plus the label small.
                String bitsPerSecond4 = resources.getString(R.string.ap_signal_detect_loss).replace("：", "");
                String ipLoss = iAver + "%" + "\n" + bitsPerSecond4;
                spannableString = new SpannableString(ipLoss);
                spannableString.setSpan(new AbsoluteSizeSpan(48), 0, iAver.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableString.setSpan(new AbsoluteSizeSpan(27), iAver.length(), ipLoss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                mIpFecLoss.setText(spannableString);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Same single-pending-callback rescheduling as the DVB fill.
        mHandler.removeCallbacks(detectRunable);
        mHandler.postDelayed(detectRunable, SIGNAL_DETECT_INTERNAL);
    }

    /**
     * Turns a numeric string into a size label by dividing by 1024 for "MB" and again for "GB".
     * Input that is not an integer, or is beyond int range, is returned unchanged, e.g. "1.5" →
     * "1.5".
     */
    private String unitConversion(String value){
        String result = value;
        try {
            // Integer division is used throughout, so the MB figure is truncated before any GB
            // scaling.
            int parseInt = Integer.parseInt(value);
            result = parseInt / 1024 + "MB";
            // Up to 1024 MB the whole-number MB label is kept, e.g. 2048 → "2MB", and 1049599 →
            // 1024 → "1024MB".
            if (parseInt / 1024 <= 1024) {
                return result;
            }
            // GB below 100 get two decimals: 5000000 → 4882 MB → 4882/1024.0 ≈ 4.767 → "4.77GB".
            // String.format uses the default locale, so the decimal separator may differ.
            if (parseInt / 1024 / 1024 < 100) {
                result = String.format("%.2f", ((double) (parseInt / 1024))/1024.0) + "GB";
                return result;
            } else if (parseInt / 1024 / 1024 >= 100) {
                result = String.format("%.1f", ((double) (parseInt / 1024))/1024.0) + "GB";
                return result;
            } else if (parseInt / 1024 / 1024 <= 1024) {
                return result;
            }
            result = String.format("%.2f",((double) (parseInt / 1024 / 1024))/1024.0) + "TB";
        }catch (Exception e){
            e.printStackTrace();
        }
        return result;
    }
    @Override
    public void onRefresh() {

    }
    /**
     * Periodic refresh task posted on mHandler by the fill methods. Each run reads the latest
     * status JSON and refills, and the fill method it calls posts it again.
     */
    Runnable detectRunable = new Runnable() {
        @Override
        public void run() {
            /**
             * 定时刷新信号检测信息
             */
            String info = KVStore.defaultStore().getAppKV("liveplay.status.info");
            Log.d(TAG, "[detectRunable] info:"+info);
            String currentDeviceType = DongleManager.sMe.currentDeviceType;
            // Same device-type dispatch as onShow, but wrapper visibility is not touched here
            // except by the DVB "igmp" redirect. If the device type has changed to an unlisted
            // value, the fill does not run and the loop stops.
            if(TextUtils.equals(currentDeviceType,"vgate-c") || TextUtils.equals(currentDeviceType,"vgate-r") || TextUtils.equals(currentDeviceType,"dvbgw-usb")){
                showDvbSignalDetectInfo(info);
            }else if(TextUtils.equals(currentDeviceType,"vgate-e")){
                showIPSignalDetectInfo(info);
            }
        }
    };
    /**
     * Consumes every key except D-pad center, Enter and Back. Those three go to the base class, so
     * select and close still work while other navigation cannot move focus away.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d(TAG,"onKeyDown keyCode = "+keyCode);
        return keyCode!=KeyEvent.KEYCODE_DPAD_CENTER&&keyCode!=KeyEvent.KEYCODE_ENTER&&keyCode!=KeyEvent.KEYCODE_BACK?true:super.onKeyDown(keyCode, event);
    }

    /**
     * Stops the refresh loop and sets the published watch interval to "0"; onShow sets it again on
     * the next display.
     */
    @Override
    public void onHide() {
        Log.d(TAG, "[onHide]");
        // Removing the pending callback is what ends polling; without it detectRunable would keep
        // refilling views of a hidden panel.
        mHandler.removeCallbacks(detectRunable);
        KVStore.defaultStore().setAppKV("liveplay.status.watch", "0");
    }
}
