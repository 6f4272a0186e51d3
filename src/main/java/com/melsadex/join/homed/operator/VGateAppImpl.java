package com.melsadex.join.homed.operator;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import cn.melsadex.android.CallbackT;
import cn.melsadex.android.Log;

import com.melsadex.join.homed.operator.voice.AIVoiceHandler;
import com.melsadex.join.homed.operator.voice.HomedVoiceHandler;
import com.melsadex.join.homed.operator.voice.ProgramRoomHandler;
import com.melsadex.join.homed.operator.usb.DongleManager;
import com.melsadex.join.homed.stb.BaseOperatorApp;
import com.melsadex.join.homed.stb.EntryRouter;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.plugin.BaseAIVoiceHandler;

import java.util.Collections;

/**
 * The operator app of vGate builds (OperatorAppImpl extends it): in the main process it starts the
 * log hook, the ART plug-in channel, the USB dongle manager, the voice key and the programme room;
 * it runs the start-up loading through VGateLoadingTask, keeps the last play error for the error
 * page, and shows the dongle or account blocker when the login does not come.
 */
public class VGateAppImpl extends BaseOperatorApp {
    static final String TAG = "VGateAppImpl";

    /**
     * Code and message of the last play error, shown by VGateVodErrorFragment.
     */
    public String mErrorCode;
    public String mErrorMsg;

    @Override
    public void onAppCreateEnd(Context appCtx) {
        super.onAppCreateEnd(appCtx);
        if (!StbApp.sApp.isMainApp) {
            return;
        }
        Log.i(TAG, "onAppCreateEnd start dongle manager, ART channel and voice");
        // the log hook as the maintenance panel left it ("operator.log", applied at the next start)
        XHookDelegate.setEnable(HomedDataManager.getsHomedSettingsSP().getBoolean("operator.log", false));
        XHookDelegate.init(appCtx, Collections.singletonMap("deviceId", HomedDataManager.getDeviceNo()));
        ArtMessageChannel.init();
        DongleManager.sMe.mayBeOpenUsb();
        BaseAIVoiceHandler.register(new HomedVoiceHandler());
        AIVoiceHandler.sMe.init();
        ProgramRoomHandler.sMe.init();
    }

    @Override
    public int startLoadingTask(CallbackT<Integer> whenDone) {
        return new VGateLoadingTask(whenDone).start();
    }

    @Override
    public boolean hostDispatchKeyEvent(KeyEvent event) {
        return AIVoiceHandler.sMe.handleGlobalKeyEvent(event);
    }

    @Override
    public void onPlayErrorMsg(String token, String msg) {
        mErrorCode = token;
        mErrorMsg = msg;
    }

    /**
     * The device was authorized but the login did not follow: without the dongle that USB
     * authorization needs, the "insert the dongle" blocker shows; otherwise the authorization
     * values (auth_info), with which the account is activated.
     */
    public void showDongleMissingOrAuthInfo() {
        if (UserUtils.isUsbAuth() && !DongleManager.sMe.isDongleOpened()) {
            Log.i(TAG, "showDongleMissingOrAuthInfo dongle missing");
            UserUtils.showDongleMissing();
        } else {
            Log.i(TAG, "showDongleMissingOrAuthInfo auth info");
            Intent intent = EntryRouter.getHostedEntry("auth_info");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            StbApp.sApp.startActivity(intent);
        }
    }
}
