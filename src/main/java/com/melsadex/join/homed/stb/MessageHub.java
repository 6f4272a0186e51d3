package com.melsadex.join.homed.stb;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import cn.melsadex.android.LogHelper;
import cn.melsadex.android.net.http.RequestParams;
import cn.melsadex.android.otto.OttoUtils;
import cn.melsadex.android.reflect.SysUtils;

import com.melsadex.join.homed.lib.data.BaseResponse;
import com.melsadex.join.homed.lib.data.HomedAPI;
import com.melsadex.join.homed.lib.data.homed.Program;
import com.melsadex.join.homed.lib.data.message.MessageNoticeContent;
import com.melsadex.join.homed.lib.data.message.MessageNoticeContent2;
import com.melsadex.join.homed.lib.data.message.RespNoticesList;
import com.melsadex.join.homed.lib.data.websocket.BaseWSResp;
import com.melsadex.join.homed.stb.edtv.EdtvDialog;
import com.melsadex.join.homed.stb.edtv.EdtvManager;
import com.melsadex.join.homed.stb.otto.OttoEventUpdatePortalLabel;
import com.melsadex.join.homed.stb.otto.OttoGenericState;
import com.melsadex.join.homed.stb.playlist.PlaylistManager;
import com.melsadex.join.homed.stb.util.DateUtil;
import com.melsadex.join.homed.stb.util.DialogUtils;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.protocol.a7.ServiceHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MessageHub {
    static final int MSG_UPDATE_MESSAGE = 1;

    static final String TAG = MessageHub.class.getSimpleName();
    public static int sDroppedMessage;
    private static boolean sResumed = false;
    private static boolean sPullMessagedDone = false;
    private static final List<BaseWSResp> sPendingList = new ArrayList<>();
    public static MessageHub sMe = new MessageHub();
    private ServiceHelper sHelper;
    List<RespNoticesList.MessageNotice> notices = new ArrayList<>();
    RespNoticesList.MessageNotice messageNotice;
    /**
     * Runs on the main looper, so the delayed notice pull started by checkMsg always executes on
     * the UI thread.
     */
    private static Handler uiHandler = new Handler(Looper.getMainLooper()){

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_UPDATE_MESSAGE) {
                sMe.getNoPayMessages();
            }
        }
    };

    private static final int STATE_IN_STB_PORTAL = 1;
    private static int sDisplayState = 0;
    private static final List<MixedMessage> sDisplayPendingList = new ArrayList<>();

    /**
     * Holds either a socket message or a notice. When both are set, the socket message is shown
     * and the notice is ignored.
     */
    public static class MixedMessage {
        public BaseWSResp wsResp;
        public RespNoticesList.MessageNotice notice;
        public Runnable taskOnShow;

        public MixedMessage(BaseWSResp wsResp) {
            this.wsResp = wsResp;
        }

        public MixedMessage(RespNoticesList.MessageNotice notice) {
            this.notice = notice;
        }

        public MixedMessage taskOnShow(Runnable taskOnShow) {
            this.taskOnShow = taskOnShow;
            return this;
        }
    }

    public static void setDisplayState(int state) {
        if (sDisplayState == state) {
            return;
        }
        Log.d(TAG, "setDisplayState from " + sDisplayState + " to " + state);
        sDisplayState = state;
        // Draining starts only when the display frees up. Each queued item is removed before it is
        // shown, so it is never shown twice. The loop stops as soon as one of them opens a dialog
        // and sets the state back to STATE_IN_STB_PORTAL; the rest stay queued until that dialog's
        // dismiss listener sets the state to 0 again.
        if (state == 0) {
            synchronized (sDisplayPendingList) {
                Iterator<MixedMessage> it = sDisplayPendingList.iterator();
                while (it.hasNext()) {
                    MixedMessage mixedMessage = it.next();
                    it.remove();
                    showMixMessage(mixedMessage);
                    if (sDisplayState == STATE_IN_STB_PORTAL) {
                        // Abort if not 0 anymore
                        break;
                    }
                }
            }
        }

    }

    public static void showMixMessage(MixedMessage mixedMessage) {
        if (sDisplayState == 0) {
            if (mixedMessage.wsResp != null) {
                showMessageAlert(mixedMessage.wsResp);
            } else if (mixedMessage.notice != null) {
                showMessageNotice(mixedMessage.notice);
            }
            // taskOnShow runs only when showing the message actually moved the display into
            // STATE_IN_STB_PORTAL. If the message was dropped, consumed or held, the task is not
            // run.
            if (sDisplayState == STATE_IN_STB_PORTAL && mixedMessage.taskOnShow != null) {
                mixedMessage.taskOnShow.run();
            }
        } else {
            synchronized (sDisplayPendingList) {
                sDisplayPendingList.add(mixedMessage);
            }
        }
    }

    public static void onPortalMessageDone() {

        // The flag is set before the flush, so shouldHoldingMessages no longer holds alerts
        // because of the notice pull.
        sPullMessagedDone = true;
        final List<BaseWSResp> pendingList = sPendingList;
        if (!pendingList.isEmpty()) {
            Log.d(TAG, "onAppForeground process pending messages size = " + pendingList.size());
            final List<BaseWSResp> copy = new ArrayList<>(pendingList);
            pendingList.clear();
            for (BaseWSResp wsResp : copy) {
                showMessageAlert(wsResp);
            }
        }
    }

    public static void onAppForeground() {
        final HostActivity hostActivity = HostActivity.getHostActivity();
        if (hostActivity == null || hostActivity.isPaused) {
            Log.i(TAG, "onAppForeground ignored, host not resumed");
            return ;
        }
        // sResumed is set only when the host activity exists and is not paused. Pending alerts are
        // flushed only if nothing else still holds them.
        sResumed = true;
        final List<BaseWSResp> pendingList = sPendingList;
        Log.d(TAG, "onAppForeground process pending messages size = " + pendingList.size());
        if (!pendingList.isEmpty() && !shouldHoldingMessages()) {
            final List<BaseWSResp> copy = new ArrayList<>(pendingList);
            pendingList.clear();
            for (BaseWSResp wsResp : copy) {
                showMessageAlert(wsResp);
            }
        }
        checkMsg();
    }

    public static void checkMsg(){
        if (!sPullMessagedDone && BusinessConfig.sPortalEnableNotice) {
            Log.d(TAG, "checkMsg schedule in 3 seconds");
            //延时3秒检查下消息
            uiHandler.removeMessages(MSG_UPDATE_MESSAGE);
            uiHandler.sendEmptyMessageDelayed(MSG_UPDATE_MESSAGE, 3000);
        }
    }

    public static void showMessageAlert(BaseWSResp wsResp) {
        final String rawJson = wsResp.rawJson;
        Object result = StbApp.sApp.mOpApp.commonOp(120, rawJson);
        // A non-null result from commonOp ends handling here, and the message is not queued
        // anywhere.
        if (result != null) {
            return;
        }
        // Held alerts wait in sPendingList and are replayed by onAppForeground or
        // onPortalMessageDone. sDisplayPendingList is replayed instead by setDisplayState(0).
        if (shouldHoldingMessages()) {
            Log.d(TAG, "sPortalEnableNotice = " + BusinessConfig.sPortalEnableNotice
                    + ", sPortalMessagedDone = " + sPullMessagedDone);
            List<BaseWSResp> wsRespList = sPendingList;
            wsRespList.add(wsResp);
            Log.d(TAG, "showMessageAlert before resume, size = " + wsRespList.size());
            return;
        }
        try {
            Log.d(TAG, "showMessageAlert sDisplayState = " + sDisplayState);
            // A message dialog is already up. The new message waits in sDisplayPendingList and is
            // shown once that dialog's dismiss listener resets the state to 0.
            if (sDisplayState > 0) {
                synchronized (sDisplayPendingList) {
                    sDisplayPendingList.add(new MixedMessage(wsResp));
                }

                int automaticDismiss = BusinessConfig.getExtIntOption("message.dialog.automatic.dismiss", 0);
                final EdtvDialog msgDialog = EdtvManager.getCurrentEdtvDialog();
                Log.d(TAG, "showMessageAlert automaticDismiss=" + automaticDismiss + ", msgDialog = " + msgDialog);
                // With option "message.dialog.automatic.dismiss" set to 1, a newer message closes
                // the current edtv dialog so that the queued one can take its place.
                if (automaticDismiss == 1 && msgDialog != null && msgDialog.isShowing()) {
                    Log.d(TAG, "showMessageAlert dismiss");
                    // Remove edtv dialog if new message arrives.
                    msgDialog.dismiss();
                }
                return;
            }
            JSONObject jsonObj = new JSONObject(wsResp.rawJson);
            int type = jsonObj.getInt("type");

            Log.d(TAG, "showMessageAlert rawJson=" + wsResp.rawJson);
            String profile = BuildConfig.FLAVOR;
            Log.d(TAG, "showMessageAlert BuildConfig.FLAVOR=" + profile);
            // Types 1000 to 9999 are user-facing alerts. 10002 and 10005 have their own handling,
            // and every type above 10000 is also broadcast as OttoGenericState. Type 10000 itself
            // and types below 1000 do nothing.
            if (type >= 1000 && type < 10000) {
                if (type == 1012) {
                    // Update playlist table
                    PlaylistManager.updatePlaylist();
                    return;
                } else if (type == 1999) {
                    // Update edtv dismissed list
                    Object value = SysUtils.readObjectValue(jsonObj, "content.relation_id");
                    Log.d(TAG, "Remove edtv relation_id = " + value);
                    if (value != null) {
                        EdtvManager.removeRelationId(String.valueOf(value));
                    }
                    return;
                }
                String scene = jsonObj.optString("scene");
                if ("3".equals(scene)) { // if scene equals 3 then skip message (like VOD pause)
                    Log.d(TAG, "drop vod pause message");
                    // Counts messages dropped because their scene is "3".
                    sDroppedMessage++;
                    return;
                }
                if (scene != null) {
                    Log.d(TAG, "message scene = " + scene);
                }

                CharSequence contentObj = jsonObj.optString("content");
                Log.d(TAG, "showMessageAlert raw content=" + contentObj);
                Map<String, Object> valueMap = null;
                String content = contentObj.toString();
                boolean embedded = false;
                // Content counts as embedded only when it is a JSON object whose own "content"
                // field is an object; that form is read as MessageNoticeContent2. Any parse
                // failure leaves it false, and the flat MessageNoticeContent form is used.
                if (content.startsWith("{")) {
                    try {
                        JSONObject obj = new JSONObject(content);
                        embedded = obj.get("content") instanceof JSONObject;
                    } catch (Exception ignored) {
                    }
                }
                MessageNoticeContent.PosterInfo posterInfo = null;
                if (embedded) {
                    MessageNoticeContent2 mnc = HomedDataManager.gson.fromJson(content, MessageNoticeContent2.class);
                    // content styled with tags
                    if (mnc.content.msg_content != null) {
                        contentObj = Html.fromHtml(mnc.content.msg_content);
                    } else if (mnc.content.msg_rich_content != null) {
                        contentObj = Html.fromHtml(mnc.content.msg_rich_content);
                    }
                    if (mnc.poster_info != null && mnc.poster_info.size() > 0) {
                        posterInfo = mnc.poster_info.get(0);
                    }
                } else {
                    MessageNoticeContent mnc = HomedDataManager.gson.fromJson(contentObj.toString(), MessageNoticeContent.class);
                    String msgcontent = mnc.getCombinedContent(); // content styled with tags
                    if (msgcontent != null) {
                        contentObj = Html.fromHtml(msgcontent);
                    }
                    valueMap = mnc.value;

                    if (!TextUtils.isEmpty(mnc.templateurl)) {
                        posterInfo = new MessageNoticeContent.PosterInfo();
                        posterInfo.templateid = mnc.templateid;
                        posterInfo.templateurl = mnc.templateurl;
                    } else if (mnc.poster_info != null && mnc.poster_info.size() > 0) {
                        posterInfo = mnc.poster_info.get(0);
                    }
                }
                // The poster is looked up in this order: the parsed content, then a "poster_info"
                // array at the root, then a root "template_url", which wins over "templateurl".
                if (posterInfo == null && jsonObj.has("poster_info")) {
                    if (jsonObj.optJSONArray("poster_info") != null) {
                        Log.d(TAG, "try to parse data without embedded content");
                        PosterInfo piWrapper = HomedDataManager.gson.fromJson(wsResp.rawJson, PosterInfo.class);
                        if (piWrapper.poster_info != null && piWrapper.poster_info.size() > 0) {
                            posterInfo = piWrapper.poster_info.get(0);
                        }
                    }
                }
                if (posterInfo == null && (jsonObj.has("templateurl") || jsonObj.has("template_url"))) {
                    Log.d(TAG, "try to get templateurl from root");
                    posterInfo = new MessageNoticeContent.PosterInfo();
                    if (jsonObj.has("template_url")) {
                        posterInfo.templateurl = jsonObj.getString("template_url");
                    } else if (jsonObj.has("templateurl")) {
                        posterInfo.templateurl = jsonObj.getString("templateurl");
                    }
                }
                Log.d(TAG, "embedded = " + embedded + ", posterInfo=" + posterInfo);
                if (posterInfo != null && !TextUtils.isEmpty(posterInfo.templateurl)) {
                    String templateUrl = posterInfo.templateurl;
                    // A template URL ending in "/" points to a directory. For example, "a/b/"
                    // becomes "a/b/template/index_stb.html".
                    if (templateUrl.endsWith("/")) {
                        templateUrl += "template/index_stb.html";
                    }
                    Log.d(TAG, "show web template " + templateUrl);
                    // The state is set before the dialog opens and reset on dismiss, so any
                    // message arriving in between is queued rather than stacked.
                    setDisplayState(STATE_IN_STB_PORTAL);
                    EdtvDialog dialog = EdtvManager.showMessageDialog(templateUrl, rawJson);
                    dialog.setOnDismissListener(dialog1 -> {
                        Log.d(TAG, "showMessageAlert onDismiss");
                        setDisplayState(0);
                    });
                    return;
                }

                final Map<String, Object> fMap = valueMap;
                // Without a current activity, the alert cannot be shown. It goes to sPendingList
                // and appears only at the next onAppForeground or onPortalMessageDone.
                final Activity activity = StbApp.sApp.getCurrentActivity();
                if (activity != null) {
                    // A new handler per dialog means that removeCallbacksAndMessages(null) in the
                    // result listener cancels only this dialog's auto-dismiss timer.
                    final Handler uiHandler = new Handler(Looper.getMainLooper());
                    StbApp app = StbApp.sApp;
                    CharSequence title = null;
                    String ok = "确定";
                    String cancel = null;

                    // Only type 1005 asks a yes/no question. All other types show a single confirm
                    // button, because a null cancel label adds no second button.
                    if (type == 1005) {
                        ok = "是";
                        cancel = "否";
                    }
                    DialogUtils.OnDialogResultListener l = new DialogUtils.OnDialogResultListener() {
                        @Override
                        public void onDialogResult(boolean confirm) {
                            uiHandler.removeCallbacksAndMessages(null);
                            if (confirm) {
                                // Any missing key, wrong value type or non-numeric id throws
                                // inside this block. The exception is caught and printed, and
                                // nothing is launched.
                                if (fMap != null) {
                                    try {
                                        switch (type) {
                                            // seriesid,seriesname,newidx,transtitle,max_ep,
                                            case 1005: {
                                                Program program = new Program();
                                                program.id = Long.parseLong((String) fMap.get("seriesid"));
                                                program.type = 2;
                                                program.series_id = program.id;
                                                program.name = (String) fMap.get("seriesname");
                                                program.series_idx = (String) fMap.get("newidx");
                                                HomedDataManager.launch(activity, program);
                                            }
                                            break;
                                            // seriesid,seriesname,type,transtitle
                                            case 1008: {
                                                int seriesType = 2;
                                                String typeStr = (String) fMap.get("type");
                                                // The series type from the value map is used only
                                                // when it is all digits; otherwise the default of 2
                                                // stays.
                                                if (TextUtils.isDigitsOnly(typeStr)) {
                                                    seriesType = Integer.parseInt(typeStr);
                                                }
                                                Program program = new Program();
                                                program.id = Long.parseLong((String) fMap.get("seriesid"));
                                                program.type = seriesType;
                                                program.series_id = program.id;
                                                program.name = (String) fMap.get("seriesname");
                                                HomedDataManager.launch(activity, program);
                                            }
                                            break;
                                            case 1013: {
                                                Program program = new Program();
                                                program.id = Long.parseLong((String) fMap.get("series_id"));
                                                program.type = 2;
                                                program.series_id = program.id;
                                                program.name = (String) fMap.get("series_name");
                                                HomedDataManager.launch(activity, program);
                                            }
                                            break;
                                            default:
                                                break;
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    };
                    Dialog dialog = DialogUtils.getDialog(app, title, contentObj, ok, cancel, l);
                    StbApp.maybeSetWindowGlobal(dialog.getWindow());
                    setDisplayState(STATE_IN_STB_PORTAL);
                    dialog.setOnDismissListener(dialog1 -> setDisplayState(0));
                    dialog.show();
                    final Dialog dlg = dialog;

                    String bgColor = BusinessConfig.getExtOption("message.dialog.bg");
                    // The colour string is parsed by Color.parseColor, for example "#RRGGBB". An
                    // unparsable value is logged, and the dialog keeps its default background.
                    if (!TextUtils.isEmpty(bgColor)) {
                        try {
                            int c = Color.parseColor(bgColor);
                            View contentView = dlg.findViewById(R.id.content);
                            contentView.setBackgroundColor(c);
                        } catch (Exception e) {
                            Log.w(TAG, e);
                        }
                    }
                    uiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            DialogUtils.dismissSilently(dlg);
                        }
                    }, BusinessConfig.getExtNumOption("message.dialog.duration", 30).intValue() * 1000);
                } else {
                    Log.d(TAG, "skip message for none top app: " + wsResp.rawJson);
                    List<BaseWSResp> wsRespList = sPendingList;
                    wsRespList.add(wsResp);
                    Log.d(TAG, "save message to pending list");
                }
            } else if (type == 10002) {
                // Here the root "content" is itself a JSON string. Its inner "content" object
                // carries "validtime" in seconds, which is scaled to milliseconds to compare with
                // the wall clock.
                String contentJsonStr = jsonObj.getString("content");
                jsonObj = new JSONObject(contentJsonStr);
                JSONObject contentobj = jsonObj.getJSONObject("content");
                long validTime = contentobj.getLong("validtime");
                validTime = validTime * 1000;
                long curTime = System.currentTimeMillis();
                Log.d(TAG, "sync theme valid time = " + validTime);
                // A time already reached refreshes at once. Otherwise the refresh is delayed by
                // the difference; a validtime 120 s ahead, for example, gives a 120000 ms delay.
                if (validTime <= curTime) {
                    refreshPortal();
                } else {
                    Handler uiHandler = new Handler(Looper.getMainLooper());
                    uiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            refreshPortal();
                        }
                    }, validTime - curTime);
                }
            } else if (type == 10005) {
                OttoEventUpdatePortalLabel event = new OttoEventUpdatePortalLabel();
                try {
                    // A missing label id is logged, and the event is still posted with labelId
                    // left unset.
                    event.labelId = jsonObj.getJSONObject("content").getString("id");
                } catch (Exception e) {
                    Log.w(TAG, e);
                }
                OttoUtils.postOnUiThread(event);
            }
            if (type > 10000) {
                OttoGenericState event = new OttoGenericState("messageHub");
                event.state = type;
                event.info = rawJson;
                OttoUtils.postOnUiThread(event);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static class PosterInfo {
        public List<MessageNoticeContent.PosterInfo> poster_info;
    }

    /**
     * Returns true only when a web template dialog was opened. Bad JSON or content without a
     * template URL returns false. Unlike showMessageAlert, this does not change the display state.
     */
    public static boolean showMessageNotice(RespNoticesList.MessageNotice messageNotice) {
        Log.d(TAG, "showMessageNotice " + messageNotice.typeid + ", " + messageNotice.title);
        Object contentObj = null;
        try {
            JSONObject obj = new JSONObject(messageNotice.content);
            contentObj = obj.optString("content");
            // When the notice carries "poster_info" at its root, the whole notice content is
            // parsed instead of its "content" field.
            if (obj.has("poster_info")) {
                contentObj = messageNotice.content;
            }
        } catch (Exception e) {
            Log.d(TAG, "bad content " + messageNotice.content);
            return false;
        }
        Log.d(TAG, "checkMessageForVodPause raw content=" + contentObj);
        String content = contentObj.toString();
        boolean embedded = false;
        if (content.startsWith("{")) {
            try {
                JSONObject obj = new JSONObject(content);
                embedded = obj.get("content") instanceof JSONObject;
            } catch (Exception ignored) {
            }
        }
        MessageNoticeContent.PosterInfo posterInfo = null;
        if (embedded) {
            MessageNoticeContent2 mnc = HomedDataManager.gson.fromJson(content, MessageNoticeContent2.class);
            if (mnc.poster_info != null && mnc.poster_info.size() > 0) {
                posterInfo = mnc.poster_info.get(0);
            }
        } else {
            MessageNoticeContent mnc = HomedDataManager.gson.fromJson(contentObj.toString(), MessageNoticeContent.class);
            if (!TextUtils.isEmpty(mnc.templateurl)) {
                posterInfo = new MessageNoticeContent.PosterInfo();
                posterInfo.templateid = mnc.templateid;
                posterInfo.templateurl = mnc.templateurl;
            } else if (mnc.poster_info != null && mnc.poster_info.size() > 0) {
                posterInfo = mnc.poster_info.get(0);
            }
        }
        Log.d(TAG, "embedded = " + embedded + ", posterInfo=" + posterInfo);
        if (posterInfo != null && !TextUtils.isEmpty(posterInfo.templateurl)) {
            String templateUrl = posterInfo.templateurl;
            if (templateUrl.endsWith("/")) {
                templateUrl += "template/index_stb.html";
            }
            Log.d(TAG, "show web template " + templateUrl);
            EdtvManager.showMessageDialog(templateUrl, messageNotice.content);
            return true;
        }
        return false;
    }

    /**
     * Alerts are held until the host has resumed. When portal notices are enabled, they are also
     * held until the unread-notice pull has finished, so alerts do not open on top of the notice
     * dialogs.
     */
    public static boolean shouldHoldingMessages() {
        return !sResumed || (BusinessConfig.sPortalEnableNotice && !sPullMessagedDone);
    }

    private static void refreshPortal() {
        // The refresh time is recorded even when the login refresh is deferred. Off the "home"
        // page, the refresh is stored in sPendingHomeAction and replaces any action already stored
        // there.
        HomedCacheManager.sMe.mCacheRefreshTime = SystemClock.elapsedRealtime();
        if ("home".equals(HostActivity.getCurrentId())) {
            ThemeManager.syncTheme(true);
            StbApp.sApp.refreshCurrentLogin(1);
        } else {
            HostActivity.sPendingHomeAction = new Runnable() {
                @Override
                public void run() {
                    StbApp.sApp.refreshCurrentLogin(1);
                }
            };
        }
    }

    private MessageHub() {
        // One helper serves both notice requests, so each call sets its root URL and serializer
        // immediately before calling.
        sHelper = ServiceHelper.createOneHelper();
        sHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
    }

    public void getNoPayMessages(){
        // When skipped, sPullMessagedDone stays false, so alerts remain held while notices are
        // enabled, and checkMsg schedules another pull at the next foreground.
        if (StbApp.isLogin() && StbApp.isOnTop() && BusinessConfig.sPortalEnableNotice ) {
            RequestParams params = HomedDataManager.getRequestParams();
            params.put("pagenum", "20");
            params.put("pageidx", "1");
            params.put("type", "2002");//消息通知
            params.put("read", "0");
            sHelper.setRootUrl(HomedAPI.MESSAGE_NOTICES_GET_LIST);
            sHelper.setSerializerType(ServiceHelper.SerializerType.JSON);

            sHelper.callServiceAsync(StbApp.sApp, params, RespNoticesList.class, (success, result) -> {
                if (success && result.ret == 0 && result.list != null) {
                    notices.clear();
                    if (result.list.size() > 0) {
                        long todayMillis = DateUtil.getBeginOfDay(0).getTimeInMillis() ;
                        for(RespNoticesList.MessageNotice notice:result.list){
                            //仅显示今天的未读消息
                            long serverTime = notice.time * 1000L;
                            if (serverTime >= todayMillis) {
                                notices.add(notice);
                            }
                        }

                        Log.d(TAG, " getNoPayMessages notices :" + notices.size());
                        if (notices.size() > 0) {
                            // The server order is reversed, and display starts from the first
                            // entry after reversing. Each dialog then advances to the next entry.
                            Collections.reverse(notices);
                            final RespNoticesList.MessageNotice messageNotice = notices.get(0);
                            updateMessageNoticeDisplay(messageNotice);
                            return;
                        }
                    }

                }

                // A failed request, an empty list or no notice from today all end the pull here,
                // which releases held alerts.
                onPortalMessageDone();

            });
        } else {
            Log.d(TAG, "getNoPayMessages skipped ");
        }
    }

    public void setNoticeStatus(RespNoticesList.MessageNotice messageNotice){
        if (messageNotice == null) {
            return;
        }
        NoticeReq params = new NoticeReq();
        params.accesstoken = HomedDataManager.getToken();
        params.messageid = messageNotice.messageid;
        // "1" marks the notice as read. The result is only logged, and a failed update does not
        // stop the notice sequence.
        params.status = "1";//0表示未读，1表示已读
        sHelper.setRootUrl(HomedAPI.MESSAGE_NOTICES_SET_STATUS);
        sHelper.setSerializerType(ServiceHelper.SerializerType.JSON);

        sHelper.callServiceAsync(StbApp.sApp, params, BaseResponse.class, (success, result) -> {
            Log.d(TAG, " setNoticeStatus result :" + success + " ---" + result);
            if (success) {
                long ret = result.ret;
            }
        });
    }

    public static class NoticeReq {
        public String accesstoken;
        public String messageid;
        public String status;
    }

    public void updateMessageNoticeDisplay(RespNoticesList.MessageNotice mMessageNotice) {

        messageNotice = mMessageNotice;
        String msgTitle = StringConfig.getExtString("portal.notice.title","消息通知");
        String msgContent = null;
        // Types 2000 to 2999 carry embedded content. The title is taken from msg_title, then the
        // notice title, then the configured default.
        if (mMessageNotice.typeid >= 2000 && mMessageNotice.typeid < 3000) {
            MessageNoticeContent2 mnc = HomedDataManager.gson.fromJson(messageNotice.content, MessageNoticeContent2.class);
            MessageNoticeContent2.EmbeddedContent content = mnc.content;
            LogHelper.i(TAG + " updateMessageNoticeDisplay content :" + (content != null ? content.msg_content : null));
            if (content != null && !TextUtils.isEmpty(content.msg_title)) {
                msgTitle = content.msg_title;
            } else if (!TextUtils.isEmpty(messageNotice.title)) {
                msgTitle = messageNotice.title;
            }
            msgContent = content != null ? content.msg_content : null;
        } else {
            if (!TextUtils.isEmpty(messageNotice.content)) {
                msgContent = messageNotice.content;
            }
        }
        LogHelper.i(TAG + " updateMessageNoticeDisplay title :" + msgTitle + ",content :" + msgContent);
        DialogUtils.showPortalNoticeDialog(StbApp.sApp.getCurrentActivity(), msgTitle, msgContent, new DialogUtils.OnPortalDialogListener() {
            @Override
            public void onConfirm() {
                LogHelper.i(TAG + " updateMessageNoticeDisplay onConfirm:" + notices.size());
                // Confirm and dismiss both mark the shown notice read and move to the next one.
                // Closing the last notice finishes the pull through onPortalMessageDone.
                if (notices != null && notices.size() > 0) {
                    setNoticeStatus(messageNotice);
                    int pos = notices.indexOf(messageNotice);
                    if (pos == notices.size() - 1) {
                        onPortalMessageDone();
                    } else {
                        updateMessageNoticeDisplay(notices.get(pos + 1));
                    }

                }
            }

            @Override
            public void onDismiss() {
                LogHelper.i(TAG + " updateMessageNoticeDisplay onDismiss ：" + notices.size());
                if (notices != null && notices.size() > 0) {
                    setNoticeStatus(mMessageNotice);
                    int pos = notices.indexOf(messageNotice);
                    if (pos == notices.size() - 1) {
                        onPortalMessageDone();
                    } else {
                        updateMessageNoticeDisplay(notices.get(pos + 1));
                    }

                }
            }
        });
    }
}
