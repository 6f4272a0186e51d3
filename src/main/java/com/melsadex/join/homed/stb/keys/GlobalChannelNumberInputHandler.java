/*
 * Gathers remote-control digits into a channel number, shows them in a custom toast, and then
 * switches channel or opens live playback. append checks each digit and adds it to the buffer,
 * then posts a UI refresh and offers the number to common operation 106. If that operation does
 * not claim the number, rescheduleExecute delays the channel switch and restarts the delay on each
 * new digit. In fast-switch mode the switch fires quickly on each digit, and the buffer is cleared
 * only by a later MSG_NUMBER_INPUT_END. inputBuf, mToast and hideDisplay are shared between append
 * and the handler callbacks, which run on the main looper.
 */
package com.melsadex.join.homed.stb.keys;

import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import cn.melsadex.android.LogHelper;
import cn.melsadex.android.util.WeakRefHandler;

import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.homed.stbportal.ThemeWidgetBuilder;
import com.melsadex.join.topway.homed.live.LiveActivity;
import com.melsadex.join.topway.homed.live.LiveApp;
import com.melsadex.join.topway.homed.live.datasource.AbsChannel;
import com.melsadex.join.topway.homed.live.datasource.ChannelDataSource;
import com.melsadex.join.topway.homed.live.datasource.DataSourceManager;

import java.util.List;

public class GlobalChannelNumberInputHandler {
    static final String TAG = GlobalChannelNumberInputHandler.class.getSimpleName();
    private static final int MSG_REFRESH_UI = 1;
    private static final int MSG_GOTO_CHANNEL = 2;
    private static final int MSG_NUMBER_INPUT_END = 3;
    private Toast mToast;
    /**
     * Created eagerly; the private constructor leaves get() as the only way to reach it.
     */
    private static GlobalChannelNumberInputHandler sMe = new GlobalChannelNumberInputHandler();

    /**
     * When true, refresh messages are ignored and setHideDisplay cancels the toast, but digits are
     * still buffered and channels still switched.
     */
    private boolean hideDisplay = false;


    public static GlobalChannelNumberInputHandler get(){
        return sMe;
    }

    private GlobalChannelNumberInputHandler(){}
    private void notifyInputEnd(){
        if(StbApp.sApp.getCurrentActivity() instanceof LiveActivity){
            LiveActivity liveActivity = (LiveActivity) StbApp.sApp.getCurrentActivity();
            liveActivity.notifyNumberInputEnd();
        }
    }

    private StringBuffer inputBuf = new StringBuffer();
    /**
     * Returns the live buffer itself, so callers see the current digits and any change they make
     * alters this handler's state.
     */
    public StringBuffer getInputBuf() {
        return inputBuf;
    }

    /**
     * The toast is built once and then reused; gotoLive and setHideDisplay set it to null, which
     * makes the next call rebuild it. It sits 64 by 56 dp in from the top-right unless the theme
     * button "live_rt_chnl_num" has bounds, in which case their right and top are used.
     */
    private void refreshUI(){
        if(mToast == null){
            mToast = new Toast(StbApp.sApp);
            TextView textView = new TextView(StbApp.sApp);
            textView.setShadowLayer( 1, 0, 0, Color.parseColor("#FF000000" ) );
            textView.setTextColor(Color.parseColor("#FFFF00"));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 75);
            textView.setTypeface(ThemeManager.mainTheme.primaryTypeface);
            int xOffset = 64;
            int yOffset = 56;
            ThemeManager.ButtonItem item = ThemeManager.getButton("live_rt_chnl_num");
            if(item != null){
                item.focusable = false;
                ThemeWidgetBuilder.setTextStyle(ThemeManager.mainTheme, item, textView);
                if(item.bounds != null){
                    xOffset = item.bounds.right;
                    yOffset = item.bounds.top;
                }
            }
            Log.d(TAG, "refreshUI xOffset = "+ xOffset + ", yOffset = " + yOffset);

            mToast.setView(textView);
            mToast.setGravity(Gravity.RIGHT | Gravity.TOP, StbApp.dp2px(xOffset), StbApp.dp2px(yOffset));
            mToast.setDuration(Toast.LENGTH_LONG);
        }
        TextView tv = (TextView) mToast.getView();
        tv.setText(inputBuf.toString());
        Log.d(TAG, "refreshUI getText = " + tv.getText() + " , W = " + tv.getWidth() + ", H = " + tv.getHeight() );
        // The text view is made to measure itself again for the new text length. The show runs 100
        // later on uiHandler and checks mToast again, because the toast may have been cancelled
        // and nulled in the meantime.
        tv.forceLayout();
        tv.requestLayout();
        Log.d(TAG, "refreshUI W = " + tv.getWidth() + ", H = " + tv.getHeight() );
        final TextView finalTv = tv;
        try{
        uiHandler.postDelayed(() -> {

            Log.d(TAG, "refreshUI run getText = " + finalTv.getText() + " , W = " + finalTv.getWidth() + ", H = " + finalTv.getHeight() );
            if(mToast != null){
                mToast.show();
            }
        }, 100);}catch (Exception e){
            e.printStackTrace();
        }

    }

    private Handler.Callback handlerCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REFRESH_UI:
                    if(!hideDisplay)
                        refreshUI();
                    break;
                case MSG_GOTO_CHANNEL:
                    gotoLive();
                    break;
                case MSG_NUMBER_INPUT_END:
                    // Ends a fast-switch input: the buffer is emptied before LiveActivity is told,
                    // so any digit typed next starts a new number.
                    inputBuf.setLength(0);
                    Log.d(TAG, "on number input end buf=" + inputBuf);
                    notifyInputEnd();
                    break;
            }
            return true;
        }
    };

    /**
     * Bound to the main looper, so every message is handled on the UI thread whichever thread
     * sends it.
     */
    private Handler uiHandler = new WeakRefHandler(Looper.getMainLooper(), handlerCallback);

    private void gotoLive(){
        Log.d(TAG, "gotoLive currentActivity = " + StbApp.sApp.getCurrentActivity());
        // An empty buffer skips switching, but the reset below still runs.
        if(inputBuf.length() > 0){


            Object opRet = null;

            // common operation 200: channel number input finished
            opRet = StbApp.sApp.mOpApp.commonOp(
                   200,
                   StbApp.sApp.getCurrentActivity(),
                   inputBuf.toString());

            Log.d(TAG, "gotoLive opRet = " + opRet);
            // A null result means operation 200 did not handle the number. In LiveActivity,
            // liveMode 3 starts live playback by number. Any other mode switches directly when the
            // activity is ready, or else stores live_tag=2 and the number in its intent. Outside
            // LiveActivity, a non-null result from operation 106 means the switch was done another
            // way; otherwise live playback is started.
            if(opRet == null){
                if(StbApp.sApp.getCurrentActivity() instanceof LiveActivity){
                    LiveActivity liveActivity = (LiveActivity) StbApp.sApp.getCurrentActivity();
                    Log.d(TAG, "gotoLive liveMode = " + liveActivity.liveMode);
                    if(liveActivity.liveMode != 3){
                        if(liveActivity.isReadyOK()){
                            liveActivity.switchChannelByNum(Integer.parseInt(inputBuf.toString()));
                        }else{
                            Intent intent = liveActivity.getIntent();
                            if(intent != null){
                                Log.d(TAG, "gotoLive not ready, set intent instead");
                                intent.putExtra("live_tag", 2);
                                intent.putExtra("live_channel_number_tag", inputBuf.toString());
                            }else {
                                Log.w(TAG, "gotoLive not ready and no intent!");
                            }

                        }
                    }else {
                        HomedDataManager.startLiveActivityByChannelNum(StbApp.sApp,inputBuf.toString());
                    }
                }else {
                    //先通过commonoperation判断能否切台
                    if (StbApp.sApp.mOpApp.commonOp(106,

                            StbApp.sApp.getCurrentActivity(),
                            inputBuf.toString() == null?0:Integer.parseInt(inputBuf.toString())
                    )!=null){
                        LogHelper.i(TAG+ "gotoLive switchChannelByNum to another way");
                    }else{
                        HomedDataManager.startLiveActivityByChannelNum(StbApp.sApp,inputBuf.toString());
                    }
                }
            }
        }
        // With fast switch off, the toast and the buffer are dropped right after the switch. With
        // it on, both stay, so a further digit extends the number and switches again.
        if (!BusinessConfig.sLiveNumberInputFastSwitch){
            if(mToast != null){
                mToast.cancel();
                mToast = null;
            }
            inputBuf.setLength(0);
        }
    }

    private boolean isNumberInputAllowed(){
        return true;
    }

    public void append(String num){
        if(!isNumberInputAllowed()){
            Log.d(TAG, "append num="+num + " skipped, not allowed number input");
            return;
        }
        if(num != null && TextUtils.isDigitsOnly(num)){
            // A full buffer starts over with the new digit: with a maximum of 3, "123" plus "4"
            // gives "4".
            if(inputBuf.length() >= BusinessConfig.sChannelNumberInputMaxLength){
                Log.d(TAG, "resetBuff maxLength = " + BusinessConfig.sChannelNumberInputMaxLength);
                inputBuf.setLength(0);
            }
            inputBuf.append(num);
            // Single digits are never checked. If the longer number matches no channel prefix, it
            // restarts from the new digit: "1" plus "9" with no channel starting "19" gives "9".
            if(inputBuf.length() > 1 && !isValidNumberPrefix(inputBuf.toString())){
                Log.d(TAG, "resetBuffer no channel number starts with " +  inputBuf.toString());
                inputBuf.setLength(0);
                inputBuf.append(num);
            }
            uiHandler.sendEmptyMessage(MSG_REFRESH_UI);
            inputBuf.toString();
            // common operation 106: switch channel by number through another way
            if (StbApp.sApp.mOpApp.commonOp(106,

                    StbApp.sApp.getCurrentActivity(),
                    Integer.parseInt(inputBuf.toString())
                    )!=null){
                    Log.i(TAG, "append switchChannelByNum to another way");
                    inputBuf.setLength(0);
                    return;
            }
            rescheduleExecute();
            Log.d(TAG, "append num=" + num + ", buffer=" + inputBuf);
        }
    }

    /**
     * Always true when fast switch is off. The prefix is compared as a decimal string, so "12"
     * matches channels 12 and 125. Service type 0 searches all channels. Special service types map
     * to 1. Without a channel source the method returns false.
     */
    private boolean isValidNumberPrefix(String num){
        if(!BusinessConfig.sLiveNumberInputFastSwitch){
            return true;
        }
        int serviceType = 0;
        ChannelDataSource cds = null;
        if(StbApp.sApp.getCurrentActivity() instanceof LiveActivity){
            LiveActivity liveActivity = (LiveActivity) StbApp.sApp.getCurrentActivity();
            cds = liveActivity.getDataManager().getChannelSource();
            if (BusinessConfig.sLiveNumberSwitchLockServiceType){
                AbsChannel channel = liveActivity.getStationManager().getPlayChannel();
                if(channel != null){
                    serviceType = channel.getServiceType();
                    if(BusinessConfig.sLiveSpecialServiceTypes != null &&
                            BusinessConfig.sLiveSpecialServiceTypes.contains(serviceType)){
                        serviceType = 1;
                    }
                }
            }
        }else{
            DataSourceManager dsm = LiveApp.getInstance().dataSourceManager;
            if(dsm != null){
                cds = dsm.getChannelSource();
            }

            serviceType = BusinessConfig.sGlobalNumberSwitchServiceType;
        }
        if(cds != null){
            List<AbsChannel> list;
            if(serviceType == 0){
                list = cds.getAllChannels();
            }else{
                list = cds.getChannelByServiceType(serviceType);
            }
            for(AbsChannel channel : list){
                if(String.valueOf(channel.getChannelNumber()).startsWith(num)){
                    return true;
                }
            }
            Log.d(TAG, "failed to find channel start with "+num +", serviceType=" + serviceType + ", total=" + list.size());
        }

        return false;
    }

    private void rescheduleExecute(){
        uiHandler.removeMessages(MSG_GOTO_CHANNEL);
        // Debounces the switch: each digit cancels the pending one, so "1" then "2" inside the
        // delay gives a single switch to 12. Fast mode fires after 100 and pushes the end-of-input
        // clear back by the configured delay.
        uiHandler.sendEmptyMessageDelayed(MSG_GOTO_CHANNEL, BusinessConfig.sLiveNumberInputFastSwitch?100:BusinessConfig.sChannelNumberInputDelay);
        if (BusinessConfig.sLiveNumberInputFastSwitch){
            uiHandler.removeMessages(MSG_NUMBER_INPUT_END);
            uiHandler.sendEmptyMessageDelayed(MSG_NUMBER_INPUT_END, BusinessConfig.sChannelNumberInputDelay);
        }

    }

    /**
     * Unhiding redraws only when digits are buffered; hiding cancels and discards the toast so
     * that it is rebuilt later.
     */
    public void setHideDisplay(boolean hideDisplay) {
        this.hideDisplay = hideDisplay;
        if(!hideDisplay && inputBuf.length() > 0){
            refreshUI();
        }else if(hideDisplay){
            if(mToast != null){
                mToast.cancel();
                mToast = null;
            }
        }
    }
}
