/*
 * Drives interactive on-screen dialogs for set-top scenes. Scene enter, leave and push events
 * arrive on the Otto bus. Each scene number gets a main-looper SceneHandler that fetches the
 * interactions scheduled for its target, fetches each one's detail when its start time comes, and
 * hands it to showInteraction. At most one EdtvDialog is current: a higher-priority interaction
 * replaces it, others wait in a priority-sorted queue of up to six, and dismissed dialogs are
 * either reshown later through dialogHandler or parked in the scene's pending list for a later
 * fetch. The static helpers act on one lazily created instance and read it directly.
 */
package com.melsadex.join.homed.stb.edtv;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import cn.melsadex.android.net.http.RequestParams;
import cn.melsadex.android.otto.OttoUtils;

import com.melsadex.join.homed.lib.data.HomedAPI;
import com.melsadex.join.homed.lib.data.edtv.OttoEdtvSceneEvent;
import com.melsadex.join.homed.lib.data.edtv.RespInteraction;
import com.melsadex.join.homed.lib.data.edtv.RespInteractionInfo;
import com.melsadex.join.homed.lib.data.homed.ProgramType;
import com.melsadex.join.homed.lib.data.websocket.BaseWSResp;
import com.melsadex.join.homed.lib.data.websocket.WSMessage;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.multiscreen.WebSocketManager;
import com.melsadex.join.protocol.a7.ServiceHelper;
import com.melsadex.join.topway.homed.live.LiveActivity;
import com.melsadex.join.topway.homed.live.manager.UIManager;
import com.melsadex.join.topway.homed.vod.VideoPlayerActivity;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class EdtvManager {

    final static String TAG = EdtvManager.class.getSimpleName();
    /**
     * Single instance made by init or showMessageDialog; the constructor registers it on the bus,
     * so bus events reach it only after one of those has run.
     */
    static EdtvManager sMe;

    /**
     * Dialog treated as on screen; each dismiss listener compares against it to learn whether its
     * own dialog is still current, and it can also hold a custom HTML dialog from
     * showMessageDialog.
     */
    EdtvDialog currentDialog;

    /**
     * The get-interactions message is the periodic refetch, the info message carries an
     * Interaction whose start time has come, and the tick message carries a whole RespInteraction
     * and reposts itself.
     */
    final static int MSG_GET_INTERACTIONS = 1;
    final static int MSG_GET_INTERACTION_INFO = 2;
    final static int MSG_VOD_TIME_TICK = 3;

    /**
     * Delay in milliseconds before refetching after a failed or unparsable list: 5 * 60 * 1000 =
     * 300000, five minutes.
     */
    final static int ERROR_RETRY_DELAY = 5*60*1000;

    /**
     * One handler per scene number, created on first use and kept for the life of the instance, so
     * its pending list survives leaving and re-entering the scene.
     */
    SparseArray<SceneHandler> sceneHandlers = new SparseArray<>();
    ServiceHelper sHelper = ServiceHelper.createOneHelper();
    /**
     * Scenes currently entered, keyed by scene number; showInteraction drops anything for a scene
     * missing here, and onRootType refetches only these.
     */
    SparseArray<SceneInfo> activeScene = new SparseArray<>();

    /**
     * Where the user is for one scene number: the target from the scene event and the wall-clock
     * millisecond time of the last entry, which offsets interactions whose times are relative to
     * entry.
     */
    static class SceneInfo {
        public int scene;
        public String targetId;
        public String targetName;
        public long startTime;
        public long endTime;
        public long enterTime;

        public SceneInfo(int scene) {
            this.scene = scene;
        }

        /**
         * Events for another scene number are ignored; only an enter action restamps enterTime, so
         * a leave event copies the target but keeps the entry time.
         */
        public void sync(OttoEdtvSceneEvent event) {
            if (this.scene != event.scene) return;
            this.targetId = event.targetId;
            this.targetName = event.targetName;
            this.startTime = event.startTime;
            this.endTime = event.endTime;
            if (event.action == 1)
                enterTime = System.currentTimeMillis();
        }

        @Override
        public SceneInfo clone() {
            // Field-by-field copy used when an entry is parked, so later syncs of the live
            // SceneInfo cannot change the target the parked entry is matched against.
            SceneInfo si = new SceneInfo(scene);
            si.targetId = targetId;
            si.targetName = targetName;
            si.startTime = startTime;
            si.endTime = endTime;
            si.enterTime = enterTime;
            return si;
        }

        @Override
        public String toString() {
            return "scene = " + scene + ", targetId="+targetId
                    + ", targetName=" + targetName
                    + ", enterTime=" + enterTime;
        }
    }

    /**
     * One interaction waiting to be shown, with its scene and already fetched detail; it lives
     * either in the shared interactionEntries queue or in a SceneHandler's pendingList.
     */
    public static class InteractionEntry implements Comparable<InteractionEntry>{
        public SceneInfo scene;
        public RespInteraction.Interaction interaction;
        public RespInteractionInfo interactionInfo;
        public long initTime = SystemClock.elapsedRealtime();

        public InteractionEntry(SceneInfo scene,
                                RespInteraction.Interaction interaction,
                                RespInteractionInfo info) {

            this.scene = scene;
            this.interaction = interaction;
            this.interactionInfo = info;
        }

        @Override
        public int compareTo(InteractionEntry another) {
            // Arguments are swapped so higher priority sorts first: with this priority 5 and
            // another 3, compare(3, 5) is -1, so this entry goes ahead; addEntry relies on that
            // order to drop the last one.
            return compare(another.interaction.priority, interaction.priority);
        }

        @Override
        public String toString() {
            return "InteractionEntry{" +
                    "target="+scene.targetId+
                    ", scene=" + scene +
                    ", interactionId=" + interaction.interaction_id +
                    ", endtime=" + interaction.endtime +
                    '}';
        }
    }

    /**
     * Payload of a delayed reshow; it carries what showInteraction needs because the dialog that
     * produced it has already been dismissed.
     */
    class DialogData {
        int scene;
        RespInteraction.Interaction interaction;
        RespInteractionInfo info;

        public DialogData(int scene,
                          RespInteraction.Interaction interaction,
                          RespInteractionInfo info) {
            this.scene = scene;
            this.interaction = interaction;
            this.info = info;
        }
    }

    /**
     * Runs delayed reshows on the main thread. Code 1 is used for scene 1 and 0 for other scenes,
     * matching the pendingInteractionEntry index; the slot is cleared before showing so a later
     * flush does not queue the same interaction again.
     */
    Handler dialogHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                case 1: {
                    DialogData dd = (DialogData) msg.obj;
                    pendingInteractionEntry[msg.what] = null;
                    showInteraction(dd.scene, dd.interaction, dd.info);
                    break;
                }
            }
        }
    };

    /**
     * ENABLE_TEST lets onRootType schedule showTestDialog for scene 1; VOD_TICK_INTERVAL is the
     * playback-check period in milliseconds.
     */
    static boolean ENABLE_TEST = false;
    static int VOD_TICK_INTERVAL = 500;

    /**
     * Creates the instance if needed, then posts a scene event built from (1, 1); the constructor
     * has already registered the instance, so it receives that event.
     */
    public static void init() {
        if (sMe == null) {
            sMe = new EdtvManager();
        }
        OttoUtils.getBus().post(new OttoEdtvSceneEvent(1, 1));
    }

    /**
     * A showing current dialog of any kind is dismissed first, and the new one becomes
     * currentDialog; the instance is created if missing, but no scene event is posted.
     */
    public static EdtvDialog showMessageDialog(String url,String Args) {
        //自定义html，要使用单例显示
        if(sMe!=null&&sMe.currentDialog!=null&&sMe.currentDialog.isShowing()) {
            sMe.currentDialog.dismiss();
        }
        EdtvDialog dialog = new EdtvDialog(StbApp.sApp, url, Args);
        dialog.show();
        Log.d(TAG, "showMessageDialog sMe = "+sMe);
        if (sMe == null) {
            sMe = new EdtvManager();
        }
        sMe.currentDialog = dialog;
        return dialog;
    }

    //判断是否有自定义html显示，避免重复显示自定义html
    public static EdtvDialog getCurrentEdtvDialog(){
        // Returns null when no instance exists yet, so callers may ask before init.
        return sMe!=null?sMe.currentDialog:null;
    }



    /**
     * Drops every queued and pending entry whose relation_id, as a decimal string, equals
     * relationId, then closes a showing dialog of that relation. Setting both counts to -1 first
     * means its dismiss listener neither reshows it (showtimes > 0 fails) nor saves it for another
     * round (showtimes == 0 fails).
     */
    public static void removeRelationId(String relationId) {
        Log.d(TAG, "removeRelationId "+relationId);
        Iterator<InteractionEntry> it = sMe.interactionEntries.iterator();
        removeRelation(relationId, it);
        int c = sMe.sceneHandlers.size();
        for (int i = 0; i < c; i++) {
            SceneHandler sh = sMe.sceneHandlers.valueAt(i);
            it = sh.pendingList.iterator();
            removeRelation(relationId, it);
        }

        if (sMe.currentDialog != null
                && sMe.currentDialog.isShowing()
                && sMe.currentDialog.interaction != null
                && TextUtils.equals(relationId, "" + sMe.currentDialog.interaction.relation_id)) {
            if (sMe.currentDialog.interaction.display != null) {
                sMe.currentDialog.interaction.display.showtimes = -1;
                sMe.currentDialog.interaction.display.displaytimes = -1;
            }
            sMe.currentDialog.dismiss();
        }
    }

    /**
     * Removing through the iterator allows editing during the walk; entries without an interaction
     * are kept.
     */
    private static void removeRelation(String relationId, Iterator<InteractionEntry> it) {
        while (it.hasNext()) {
            InteractionEntry e = it.next();
            if (e.interaction != null && TextUtils.equals(relationId, "" +e.interaction.relation_id)) {
                Log.d(TAG, "remove "+e);
                it.remove();
            }
        }
    }

    /**
     * Three-way comparison of two longs returning -1, 0 or 1; compare(2, 7) is -1.
     */
    public static int compare(long a, long b) {
        return a < b ? -1 : (a==b ? 0 : 1);
    }

    /**
     * Private, so only the static factories create the instance; each request sets its serializer
     * again because the one helper is shared between both request kinds.
     */
    private EdtvManager() {
        sHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
        OttoUtils.getBus().register(this);
    }

    /**
     * Interactions waiting for the dialog, sorted by descending priority, with no repeated
     * interaction and relation id pair, at most six long; see addEntry.
     */
    private List<InteractionEntry> interactionEntries = new ArrayList<>();

    /**
     * Entry behind each scheduled reshow, indexed by dialogHandler message code; whenever that
     * message is cancelled the entry goes to addEntry, so the interaction returns to the queue
     * instead of being lost.
     */
    private InteractionEntry[] pendingInteractionEntry = new InteractionEntry[2];

    @Subscribe
    public synchronized void onOttoEdtvSceneEvent(OttoEdtvSceneEvent event) {
        if (event == null) return;
        SceneInfo si = activeScene.get(event.scene);
        if (si == null) {
            if (event.action == -1) {
                return;
            }
            si = new SceneInfo(event.scene);
        }
        if (event.action != 0) {
            si.sync(event);
        }
        SceneHandler sh = getSceneHanlder(si);
        if (event.action != 0)
            sh.scene.sync(event);
        // Leaving: a showing dialog of this scene goes back to the queue and is closed; clearing
        // currentDialog makes its dismiss listener, which acts only while its dialog is current,
        // schedule nothing.
        if (event.action == -1) {
            Log.d(TAG, "leave " + si.toString());
            if (currentDialog != null
                    && currentDialog.scene == si.scene
                    && currentDialog.isShowing()) {
                addEntry(new InteractionEntry(
                        activeScene.get(currentDialog.scene),
                        currentDialog.interaction,
                        currentDialog.interactionInfo));
                currentDialog.dismiss();
                currentDialog = null;
            }

            // Flushes reshow slot 0 back into the queue and cancels its message; the slot used for
            // scene 1 reshows is left alone.
            addEntry(pendingInteractionEntry[0]);
            dialogHandler.removeMessages(0);

            // Every queued entry of this scene moves to the handler's pending list with a cloned
            // SceneInfo, so a later fetch for the same target can offer it again; past 30 entries
            // the oldest is dropped.
            Iterator<InteractionEntry> it = interactionEntries.iterator();
            while (it.hasNext()) {
                InteractionEntry e = it.next();
                if (e.scene.scene == si.scene) {
                    Log.d(TAG, "leave scene save interaction " + e.interaction.interaction_id + " for target " + e.scene.targetId);
                    e.scene = e.scene.clone();
                    sh.pendingList.add(e);
                    it.remove();
                    if (sh.pendingList.size() > SceneHandler.MAX_SHOW_LIST_SIZE) {
                        e = sh.pendingList.remove(0);
                        Log.d(TAG, "remove old pending interaction " + e);
                    }
                }
            }
            // Stops this scene's fetch, detail and tick messages before the scene is marked
            // inactive.
            sh.removeCallbacksAndMessages(null);
            activeScene.remove(si.scene);
        } else if(event.action == 1) {
            Log.d(TAG, "enter " + si.toString());
            // Entering: slot 0 is flushed, all earlier handler messages are dropped and, when
            // logged in, a fetch is scheduled after the configured enter delay.
            addEntry(pendingInteractionEntry[0]);
            dialogHandler.removeMessages(0);
            sh.removeCallbacksAndMessages(null);
            if (StbApp.isLogin())
                sh.sendEmptyMessageDelayed(MSG_GET_INTERACTIONS, BusinessConfig.sEdtvSceneEnterRequestDelay);
            activeScene.put(si.scene, si);
        } else if (event.action == 0) {
            // Builds a bare Interaction from the event and asks the scene's handler for its detail
            // at once; relation_id keeps its default when the event has none. The SceneInfo is not
            // stored, so showInteraction still drops it unless the scene is already active.
            Log.d(TAG, "global push interactionId="+event.interactionId+", relation_id="+event.relationId);
            RespInteraction.Interaction interaction = new RespInteraction.Interaction();
            interaction.interaction_id = Long.parseLong(event.interactionId);
            interaction.priority = event.priority;
            if (!TextUtils.isEmpty(event.relationId))
                interaction.relation_id = Long.parseLong(event.relationId);
            interaction.title = "websocket push";
            sh.getInteractionInfo(interaction);
        }
    }

    @Subscribe
    public synchronized void onUserLogout(StbApp.OttoUserLogout e) {
        // Clears the shared queue and, for a non-null event, stops every scene's fetches and
        // timers; pending lists and the current dialog are not touched.
        interactionEntries.clear();
        if (e != null) {
            int size = sceneHandlers.size();
            for (int i = 0; i < size; i++) {
                SceneHandler sh = sceneHandlers.valueAt(i);
                sh.removeCallbacksAndMessages(null);
            }
        }
    }

    @Subscribe
    public synchronized void onRootType(ProgramType rootType) {
        // When logged in, restarts every handler: messages are dropped, active scenes refetch
        // after 100 ms, and scene 1 also gets a test dialog after 3 s when ENABLE_TEST is set.
        Log.d(TAG, "onRootType root="+rootType);
        if (StbApp.isLogin()) {
            int size = sceneHandlers.size();
            for (int i = 0; i < size; i++) {
                SceneHandler sh = sceneHandlers.valueAt(i);
                sh.removeCallbacksAndMessages(null);
                if (activeScene.get(sh.scene.scene) != null)
                    sh.sendEmptyMessageDelayed(MSG_GET_INTERACTIONS, 100);
                if (ENABLE_TEST && sh.scene.scene == 1) {
                    sh.sendEmptyMessageDelayed(MSG_TEST_EDTV_DIALOG, 3000);
                }
            }
        }
    }

    final static int MSG_TEST_EDTV_DIALOG = 90000;

    /**
     * Returns the handler stored for the scene number, creating it around the given SceneInfo on
     * first use; later calls keep that first SceneInfo, which is why callers sync sh.scene as
     * well.
     */
    synchronized SceneHandler getSceneHanlder(SceneInfo scene) {
        SceneHandler sh = sceneHandlers.get(scene.scene);
        if (sh == null) {
            sh = new SceneHandler(scene);
            sceneHandlers.put(scene.scene, sh);
        }
        return sh;
    }

    public static boolean isShowingEdtvDialog() {
        // Counts only a showing dialog that carries an interaction, so a custom HTML dialog
        // without one is not counted.
        return sMe.currentDialog != null && sMe.currentDialog.isShowing() && sMe.currentDialog.interaction != null;
    }

    /**
     * Per-scene worker on the main looper: fetches the interaction list for the current target,
     * schedules each detail fetch, runs the playback tick for video-timed interactions and holds
     * entries parked when the scene was left or a display round ended.
     */
    class SceneHandler extends Handler {

        SceneInfo scene;
        /**
         * Length in seconds of both the fetch window and the refetch period; starts at 1800,
         * thirty minutes, and can only shrink through the server's max_time.
         */
        long timeRange = 1800L;
        List<InteractionEntry> pendingList = new ArrayList<>();

        /**
         * Pending entries are matched to the scene's current target by targetId; the cap drops the
         * oldest entry once the list passes 30.
         */
        final static int MAX_SHOW_LIST_SIZE = 30;

        public SceneHandler(SceneInfo scene) {
            super(Looper.getMainLooper());
            this.scene = scene;
        }

        @Override
        public void handleMessage(Message msg) {
            // While the feature is off every message is ignored, and a dropped tick is not
            // reposted, which ends the tick loop.
            if (!BusinessConfig.sEnableEdtv) return;
            switch (msg.what) {
                case MSG_TEST_EDTV_DIALOG:
                    showTestDialog();
                    break;
                case MSG_GET_INTERACTIONS:
                    // Before refetching, pending entries of the current target are pruned: one
                    // with no showtimes and no displaytimes left, or whose endtime in seconds has
                    // passed, is removed. Survivors get _lastDismissTime reset to 0, undoing the
                    // Long.MAX_VALUE set by maybeSaveForNextTime so the playback tick may show
                    // them again.
                    Iterator<InteractionEntry> it = pendingList.iterator();
                    while (it.hasNext()) {
                        InteractionEntry e = it.next();
                        if (TextUtils.equals(scene.targetId, e.scene.targetId)) {
                            Log.d(TAG, "check pending entry " + e);
                            if (e.interaction.display != null
                                    && e.interaction.display.displaytimes == 0
                                    && e.interaction.display.showtimes == 0) {
                                it.remove();
                                Log.d(TAG, "remove entry no displaytimes and showtimes left");
                                continue;
                            }
                            if (e.interaction.endtime > 0
                                    && e.interaction.endtime * 1000 < System.currentTimeMillis()) {
                                it.remove();
                                Log.d(TAG, "remove entry endTime expired");
                                continue;
                            }
                            e.interaction._lastDismissTime = 0;
                        }
                    }
                    getInteractions();
                    break;
                case MSG_GET_INTERACTION_INFO: {
                    getInteractionInfo((RespInteraction.Interaction) msg.obj);
                    break;
                }
                case MSG_VOD_TIME_TICK: {
                    // Reposts itself with the same response every VOD_TICK_INTERVAL ms; the loop
                    // stops only when its messages are removed.
                    handleVodTimeTick((RespInteraction) msg.obj);
                    Message newMsg = obtainMessage(msg.what, msg.obj);
                    sendMessageDelayed(newMsg, VOD_TICK_INTERVAL);
                    break;
                }
            }
        }

        long[] getVodPlayTime() {
            // Player position and duration from the video view, which callers divide by 1000 to
            // get seconds, or null when the front activity is not the video player.
            Activity a = StbApp.sApp.getCurrentActivity();
            if (a instanceof VideoPlayerActivity) {
                VideoPlayerActivity vp = (VideoPlayerActivity) a;
                return new long[] {vp.videoview.getCurrentPosition(), vp.videoview.getDuration()};
            }
            return null;
        }
        void getInteractions() {
            if (!StbApp.isLogin()) return;
            Log.d(TAG, "getInteractions : " + scene.toString());
            String url = HomedAPI.EDTV_GET_INTERACTION;

            RequestParams params = HomedDataManager.getRequestParams();
            // The scene parameter can be overridden by the ext option edtv.scene_<n>; targetid is
            // sent in preference to targetname.
            String edtvScene = BusinessConfig.getExtOption("edtv.scene_"+scene.scene);
            Log.d(TAG, "getInteractions edtvScene : " + edtvScene);
            if (!TextUtils.isEmpty(edtvScene)) {
                params.put("scene", edtvScene);
            } else {
                params.put("scene", "" + scene.scene);
            }
            if (scene.targetId != null) {
                params.put("targetid", scene.targetId);
            } else if (scene.targetName != null) {
                params.put("targetname", scene.targetName);
            }

            // Window is now to now + timeRange in epoch seconds. For scene 4 with the player open
            // it covers 0 to the duration in seconds; without the player the start is seconds
            // since entry, so entering 120 s ago with timeRange 1800 gives 120 to 1920.
            long start = System.currentTimeMillis()/1000;
            long end = start + timeRange;
            if (scene.scene == 4) {
                long[] pt = getVodPlayTime();
                if (pt != null) {
                    start = 0;
                    end = pt[1]/1000;
                    // A duration of zero or less means the video has not loaded yet, so the fetch
                    // is retried in 5 s.
                    if (end <= 0) {
                        Log.d(TAG, "getInteractions vod invalid duration, try again later");
                        removeMessages(MSG_GET_INTERACTIONS);
                        sendEmptyMessageDelayed(MSG_GET_INTERACTIONS, 5000);
                        return;
                    }
                } else {
                    start -= (scene.enterTime/1000);
                    end = start + timeRange;
                }
            }
            params.put("starttime", String.valueOf(start));
            params.put("endtime", String.valueOf(end));

            // URL and serializer are set right before each call because the helper is shared with
            // getInteractionInfo; this call reads raw text and parses it with RespInteraction.
            sHelper.setRootUrl(url);
            sHelper.setSerializerType(ServiceHelper.SerializerType.TEXT);
            sHelper.callServiceAsync(StbApp.sApp, params, String.class,
                    new ServiceHelper.ResponseHandlerT<String>() {
                        @Override
                        public void onResponse(boolean success, String result) {
                            Log.d(TAG, "getInteraction result=" + result);
                            RespInteraction resp = null;
                            if (success && result != null) {
                                try {
                                    resp = new RespInteraction(result);
                                } catch (Exception e) {
                                    Log.w(TAG, e);
                                }
                            }
                            // A failed call or a body that did not parse schedules one refetch
                            // after ERROR_RETRY_DELAY, replacing any fetch already scheduled.
                            if (!success || resp == null) {
                                Log.d(TAG, "getInteraction error success="+success+", result="+resp);
                                removeMessages(MSG_GET_INTERACTIONS);
                                sendEmptyMessageDelayed(MSG_GET_INTERACTIONS, ERROR_RETRY_DELAY);
                                return;
                            }

                            if (resp.ret == 0 && resp.relation_list != null) {
                                // Parked entries for the same target that still have displaytimes
                                // are added to the fresh list so they are scheduled again with the
                                // new ones; repeats are removed in handleInteractions.
                                for (InteractionEntry e : pendingList) {
                                    Log.d(TAG, "check add local pending entry " + e
                                            + ", scene targetId = " + scene.targetId);
                                    if (TextUtils.equals(scene.targetId, e.scene.targetId)) {
                                        if (e.interaction.display != null
                                                && e.interaction.display.displaytimes > 0) {
                                            Log.d(TAG, "add local pending entry");
                                            resp.relation_list.add(e.interaction);
                                        }
                                    }
                                }

                                if (resp.relation_list.size() > 0) {
                                    handleInteractions(resp);
                                }

                                // max_time is in minutes: max_time 10 gives min(600, 1800) = 600
                                // seconds, used for the next window and the refetch delay.
                                if (resp.max_time > 0)
                                    timeRange = Math.min(resp.max_time * 60, timeRange);

                                if (scene.scene != 4) {
                                    // vod只在进入时拉取一次
                                    removeMessages(MSG_GET_INTERACTIONS);
                                    sendEmptyMessageDelayed(MSG_GET_INTERACTIONS, timeRange * 1000);
                                }
                            }
                        }
                    });
        }

        protected void handleVodTimeTick(RespInteraction resp) {
            // Shows timetype 2 interactions, whose start and end are positions in the video, while
            // playback is inside their range; endtime 0 means no end. Nothing happens without the
            // player or while a dialog is showing.
            long[] t = getVodPlayTime();
            if (t == null) return;
            if (currentDialog != null && currentDialog.isShowing()) return;
            long now = t[0]/1000;
            for (RespInteraction.Interaction i : resp.relation_list) {
                if (i.timetype != 2)
                    continue;
                if (i.starttime > now || (i.endtime > 0 && i.endtime <= now))
                    continue;

                // The first hit fetches the detail; the state stays GETTING_INFO after success and
                // returns to IDLE only on failure, so a failed fetch is retried on a later tick.
                if (i._localState_ == STATE_IDLE) {
                    i._localState_ = STATE_GETTING_INFO;
                    getInteractionInfo(i);
                    continue;
                }

                // With the detail stored, it shows if never dismissed, without display rules, or
                // once its interval in seconds has passed since the last dismiss: interval 60 and
                // a dismiss 61 s ago passes. A _lastDismissTime of Long.MAX_VALUE makes the
                // difference negative and keeps it hidden.
                if (i._interaction_info_ != null
                        && (i._lastDismissTime == 0
                            || i.display == null
                            || (SystemClock.elapsedRealtime()-i._lastDismissTime)/1000 > i.display.interval)) {
                    showInteraction(scene.scene, i, i._interaction_info_);
                }
            }
        }

        protected void handleInteractions(RespInteraction resp) {
            // Restarts the tick loop for the new list immediately, then removes repeats of the
            // same interaction_id@relation_id key, keeping the first.
            removeMessages(MSG_VOD_TIME_TICK);
            Message msg = obtainMessage(MSG_VOD_TIME_TICK, resp);
            sendMessageDelayed(msg, 0);

            Iterator<RespInteraction.Interaction> it = resp.relation_list.iterator();
            Set<String> keySets = new HashSet<>();
            while (it.hasNext()) {
                RespInteraction.Interaction i = it.next();
                String key = i.interaction_id+"@"+ i.relation_id;
                if (keySets.contains(key)) {
                    Log.d(TAG, "SceneHandler handleInteractions remove duplicated "+key+", "+i);
                    it.remove();
                } else {
                    keySets.add(key);
                }
            }

            for (RespInteraction.Interaction i : resp.relation_list) {
                long now1 = i.starttime;
                long now2 = i.endtime;

                // Timetype 2 times are offsets: in scene 4 the tick handles them, elsewhere they
                // are shifted by the entry time in seconds. An interaction is skipped only when it
                // has an end time that has passed.
                if (i.timetype == 2) {
                    if (scene.scene == 4) continue;
                    now1 += scene.enterTime/1000;
                    now2 += scene.enterTime/1000;
                }
                long now = System.currentTimeMillis()/1000;
                // 检测是否已经结束
                if (i.endtime > 0 && now2 < now) {
                    Log.d(TAG, "ignore expired interaction: "+i.interaction_id+", "+i.title);
                    continue;
                }
                // Waits until the start time but at least 5 s: a start 100 s ahead gives 100 s,
                // one already past gives 5 s.
                long seconds = Math.max(5, now1-now);
                Log.d(TAG, "schedule interaction "+i.interaction_id+", "+i.title+" in "+seconds+" seconds");
                msg = obtainMessage(MSG_GET_INTERACTION_INFO, i);
                sendMessageDelayed(msg, seconds*1000);
            }
        }

        /**
         * Values of Interaction._localState_ that keep the playback tick from fetching the same
         * detail on every tick.
         */
        public final static int STATE_IDLE = 0;
        public final static int STATE_GETTING_INFO = 1;

        void getInteractionInfo(final RespInteraction.Interaction interaction) {
            // On success with ret 0 the detail is stored on the interaction and passed to
            // showInteraction; relationid is sent only when nonzero.
            if (!StbApp.isLogin()) return;
            Log.d(TAG, "getInteractionInfo : " + interaction.interaction_id
                    + ", " + interaction.title
                    + ", relation_id="+interaction.relation_id);
            String url = HomedAPI.EDTV_GET_INTERACTION_INFO;

            RequestParams params = HomedDataManager.getRequestParams();
            params.put("interactionid", ""+ interaction.interaction_id);
            if (interaction.relation_id != 0)
                params.put("relationid", ""+ interaction.relation_id);

            sHelper.setRootUrl(url);
            sHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
            sHelper.callServiceAsync(StbApp.sApp, params, RespInteractionInfo.class,
                    new ServiceHelper.ResponseHandlerT<RespInteractionInfo>() {
                        @Override
                        public void onResponse(boolean success, RespInteractionInfo result) {
                            if (success && result != null && result.ret == 0) {
                                interaction._interaction_info_ = result;
                                // Display rules from the detail are used only when the listing had
                                // none; they are copied by serializing with gson and reading the
                                // JSON back into a Display, and a parse failure leaves display
                                // null.
                                if (interaction.display == null && result.display != null) {
                                    try {
                                        String j = HomedDataManager.gson.toJson(result.display);
                                        interaction.display = new RespInteraction.Display(new JSONObject(j));
                                    } catch (JSONException e) {
                                        Log.w(TAG, "failed to parse "+HomedDataManager.gson.toJson(result.display));
                                    }
                                }
                                // find existing display data
                                for (InteractionEntry e : pendingList) {
                                    // A parked entry for the same target, id and relation supplies
                                    // its display object, so remaining showtimes and displaytimes
                                    // carry over rather than restarting; when several match, the
                                    // last one wins.
                                    if (TextUtils.equals(scene.targetId, e.scene.targetId)
                                            && e.interaction.interaction_id == interaction.interaction_id
                                            && e.interaction.relation_id == interaction.relation_id) {
                                        Log.d(TAG, "use existing display data for "+interaction.interaction_id
                                                +"-"+interaction.relation_id);
                                        interaction.display = e.interaction.display;

                                        Log.d(TAG,
                                                "existing display = "
                                                        + HomedDataManager.gson.toJson(interaction.display));
                                    }
                                }
                                showInteraction(scene.scene, interaction, result);
                            } else {
                                Log.d(TAG, "failed to get interactionInfo for: "+interaction.interaction_id);
                                // Resetting to IDLE lets the playback tick ask again.
                                interaction._localState_ = STATE_IDLE;
                                if (result != null && result.ret == 61201L) {
                                    // 该交互不可用，删掉
                                    if (interaction.display != null) {
                                        Log.d(TAG, "remove invalid interaction " +
                                                ""+interaction.interaction_id+"-"+interaction.relation_id);
                                        // Zeroed counts let the next prune drop the parked entry
                                        // and make showInteraction refuse it.
                                        interaction.display.displaytimes = 0;
                                        interaction.display.showtimes = 0;
                                    }
                                }

                            }
                        }
                    });

        }
    }

    /**
     * Drops the interaction when the feature is off, when shouldSkip finds another screen open, or
     * when the scene is not active. It shows when there is no current dialog or the new priority
     * is strictly higher; otherwise it queues, except scene 4 interactions of timetype 2.
     */
    public void showInteraction(final int scene,
                                         final RespInteraction.Interaction interaction,
                                         final RespInteractionInfo info) {
        Log.d(TAG, "showInteraction scene="+scene+", id="+interaction.interaction_id+", "+interaction.title
                +", display=" + interaction.display);
        if (!BusinessConfig.sEnableEdtv) {
            Log.d(TAG, "edtv disabled");
            return;
        }

        if (shouldSkip(scene, interaction)) {
            Log.d(TAG, "skip interaction " + interaction.interaction_id);
            return;
        }

        final SceneInfo activeSI = activeScene.get(scene);
        if (activeSI == null) {
            Log.d(TAG, "skip interaction no active scene for " + scene
                    + ", interaction = "+interaction.interaction_id);
            return;
        }

        if (shouldDelay(scene, interaction)) {
        } else if (currentDialog == null
                || currentDialog.interaction.priority < interaction.priority) {
            // Replacing a dialog that appeared less than a second ago returns it to the queue and
            // detaches its dismiss listener so it schedules nothing of its own.
            if (currentDialog != null) {
                // remove last
                if (currentDialog.interactionInfo != null
                        && SystemClock.elapsedRealtime() - currentDialog.displayTime < 1000) {
                    addEntry(new InteractionEntry(
                            activeScene.get(currentDialog.scene),
                            currentDialog.interaction,
                            currentDialog.interactionInfo));
                    Log.d(TAG, "queued just showed interaction "+interaction.interaction_id
                            +", priority="+interaction.priority);

                    if (interaction.display != null)
                        interaction.display.showtimes ++;
                    currentDialog.setOnDismissListener(null);
                }
                currentDialog.dismiss();
            }
            // Each show spends one showtime: with showtimes 3 and interval 30 it shows now, then
            // 30 s after each dismiss, until the count reaches 0; at 0 it is not shown and may be
            // saved for another round.
            if (interaction.display != null) {
                Log.d(TAG, "showInteraction0 display =" + HomedDataManager.gson.toJson(interaction.display));
                if (interaction.display.showtimes <= 0) {
                    maybeSaveForNextTime(interaction, info, activeSI);
                    return;
                }
                interaction.display.showtimes--;
                Log.d(TAG, "showInteraction display =" + HomedDataManager.gson.toJson(interaction.display));
            }

            // A new dialog cancels both scheduled reshows after returning their interactions to
            // the queue.
            addEntry(pendingInteractionEntry[0]);
            addEntry(pendingInteractionEntry[1]);
            dialogHandler.removeMessages(0);
            dialogHandler.removeMessages(1);

            final EdtvDialog newDialog = new EdtvDialog(StbApp.sApp, scene, interaction, info);
            newDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    RespInteraction.Interaction i = newDialog.interaction;
                    Log.d(TAG, "interaction " + i.interaction_id + ", " + i.title
                            + " dismissed, display= " + i.display);
                    // The listener of a dialog that is no longer current does nothing, so replaced
                    // or forcibly closed dialogs do not reschedule themselves.
                    if (currentDialog != newDialog) return;
                    i._lastDismissTime = SystemClock.elapsedRealtime();
                    RespInteraction.Display d = i.display;
                    Log.d(TAG, "onDismiss display =" + HomedDataManager.gson.toJson(d));
                    // With showtimes left outside scene 4, the interaction is reshown after
                    // interval seconds through dialogHandler, and its entry is kept in the
                    // matching slot so a cancel can requeue it.
                    if (newDialog.scene != 4
                            && d != null && d.showtimes > 0) {
                        Log.d(TAG, "schedule reshow interaction =" + i.interaction_id
                                + ", showtimes=" + d.showtimes + ", interval=" + d.interval);
                        int msgType = (scene == 1) ? 1 : 0;
                        Message msg = dialogHandler.obtainMessage(msgType,
                                new DialogData(newDialog.scene, i, newDialog.interactionInfo));
                        addEntry(pendingInteractionEntry[0]);
                        addEntry(pendingInteractionEntry[1]);
                        dialogHandler.removeMessages(0);
                        dialogHandler.removeMessages(1);
                        dialogHandler.sendMessageDelayed(msg, d.interval * 1000L);
                        pendingInteractionEntry[msgType] = new InteractionEntry(activeSI, interaction, info);
                    } else if (interactionEntries.size() > 0) {
                        if (d != null && d.showtimes == 0) {
                            maybeSaveForNextTime(interaction, info, activeSI);
                        }
                        // 如果没有新的弹出了，则继续弹之前遗漏的信息
                        currentDialog = null;
                        InteractionEntry e = interactionEntries.remove(0);
                        Log.d(TAG, "show queued interaction " + e.interaction.interaction_id);
                        showInteraction(e.scene.scene, e.interaction, e.interactionInfo);
                        return;
                    }

                    if (d != null && d.showtimes == 0) {
                        maybeSaveForNextTime(interaction, info, activeSI);
                    }
                    currentDialog = null;
                }
            });

            newDialog.show();
            // displayTime feeds the one-second check used when a higher priority replaces this
            // dialog.
            newDialog.displayTime = SystemClock.elapsedRealtime();
            currentDialog = newDialog;
            // When the ext option edtv.caosd is 1 and the live screen is in front, its OSD layer
            // is hidden.
            int noauidialog = BusinessConfig.getExtNumOption("edtv.caosd", 0).intValue();
            if (noauidialog == 1) {
                Activity a = StbApp.sApp.getCurrentActivity();
                if(a instanceof LiveActivity) {
                    LiveActivity lm = ((LiveActivity)a);
                    lm.getUIManager().hideUI(UIManager.ID_UI_OSD);
                }
            }
            return;
        }

        // Not queued because handleVodTimeTick offers it again while its time range lasts.
        if (scene == 4
                && interaction.timetype == 2) {
            Log.d(TAG, "drop vod timeTick interaction "+interaction.interaction_id
                    + ", priority="+interaction.priority);
            return;
        }
        addEntry(new InteractionEntry(
                activeSI,
                interaction,
                info));
        Log.d(TAG, "queued interaction "+interaction.interaction_id+", priority="+interaction.priority);
    }

    /**
     * Starts another display round when more than one remains: displaytimes 3 becomes 2, showtimes
     * returns to _originShowTimes, and the entry is parked with a copied SceneInfo to be offered
     * on the next fetch. _lastDismissTime set to Long.MAX_VALUE keeps the playback tick away until
     * that fetch resets it. Callers pass an interaction whose display is set.
     */
    private void maybeSaveForNextTime(RespInteraction.Interaction interaction, RespInteractionInfo info, SceneInfo activeSI) {
        if (interaction.display.displaytimes > 1 && activeSI != null) {
            Log.d(TAG, "reset showtimes for displaytimes = "
                    + interaction.display.displaytimes);
            // 如果展示次数超过1次，
            interaction.display.displaytimes--;
            interaction.display.showtimes = interaction.display._originShowTimes;
            interaction._lastDismissTime = Long.MAX_VALUE;
            SceneHandler sh = getSceneHanlder(activeSI);
            sh.pendingList.add(new InteractionEntry(activeSI.clone(), interaction, info));
            if (sh.pendingList.size() > SceneHandler.MAX_SHOW_LIST_SIZE) {
                InteractionEntry e = sh.pendingList.remove(0);
                Log.d(TAG, "remove old pending interaction " + e);
            }
        }
    }

    private boolean shouldSkip(int scene, RespInteraction.Interaction interaction) {
        // Scene 1 interactions are never skipped; for other scenes a getCurrentUID other than -1
        // on the live screen or video player, or a live program room state above 0, drops the
        // interaction.
        if (scene != 1) {
            Activity a = StbApp.sApp.getCurrentActivity();
            if (a instanceof LiveActivity) {
                LiveActivity lm = ((LiveActivity)a);

                if (lm.getUIManager().getCurrentUID() != -1
                        || (lm.ottoProgramRoom != null && lm.ottoProgramRoom.state > 0)) {
                    // 有其它界面弹出，忽略
                    return true;
                }
            } else if (a instanceof VideoPlayerActivity) {
                VideoPlayerActivity vpa = (VideoPlayerActivity)a;
                if (vpa.getUIManager().getCurrentUID() != -1) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean shouldDelay(int scene, RespInteraction.Interaction interaction) {
        return false;
    }

    private synchronized void addEntry(InteractionEntry interactionEntry) {
        // Ignores null entries and those without scene or interaction, and keeps the first entry
        // per interaction_id and relation_id pair. Collections.sort is stable, so equal priorities
        // keep arrival order. Past six entries the last, lowest-priority one is dropped, which may
        // be the one just added.
        if (interactionEntry == null
                || interactionEntry.scene == null
                || interactionEntry.interaction == null)
            return;
        for (InteractionEntry e : interactionEntries) {
            if (e.interaction.interaction_id == interactionEntry.interaction.interaction_id
                    && e.interaction.relation_id == interactionEntry.interaction.relation_id) {
                Log.d(TAG, "addEntry ignore duplicate " + interactionEntry.interaction.interaction_id
                        +"-"+interactionEntry.interaction.relation_id);
                return;
            }
        }
        interactionEntries.add(interactionEntry);
        Collections.sort(interactionEntries);

        if (interactionEntries.size() > 6) {
            InteractionEntry e = interactionEntries.remove(interactionEntries.size()-1);
            Log.d(TAG, "remove old interaction " + e.interaction.interaction_id
                    + ", priority=" + e.interaction.priority);
        }
    }

    void showTestDialog() {
        Log.d(TAG, "showTestDialog");
        // Shows an empty interaction with a fixed template address in scene 1, passing through the
        // same checks as real ones.
        RespInteraction.Interaction interaction = new RespInteraction.Interaction();
        RespInteractionInfo info = new RespInteractionInfo();
        info.template_url = "http://203.0.113.10/edtv/";
        showInteraction(1, interaction, info);
    }

    public static void sendWebsocketEvent(final BaseWSResp resp) {
        // Turns a websocket push into a bus event carrying the pushed interaction_id, relation_id
        // and priority, then reports it back over the websocket with the ids, user, device and
        // time in epoch seconds.
        try {
            JSONObject o = new JSONObject(resp.rawJson);
            String interactionId = o.optString("interaction_id");
            final OttoEdtvSceneEvent event = new OttoEdtvSceneEvent(1, 0);
            event.interactionId = interactionId;
            event.relationId = o.optString("relation_id");
            event.priority = o.optLong("priority");
            // Posted before the reply is built, so a failure parsing the ids for the reply does
            // not stop the event.
            OttoUtils.postOnUiThread(event);
            WebSocketManager wsm = WebSocketManager.get();
            if (wsm != null) {
                WSMessage msg = new WSMessage("f01");
                msg.put("interactionid", Long.parseLong(event.interactionId));
                msg.put("relationid", Long.parseLong(event.relationId));
                msg.put("userid", HomedDataManager.getUserId());
                msg.put("deviceid", StbApp.currentLogin.device_id);
                msg.put("actiontime", System.currentTimeMillis()/1000);
                msg.put("actiontype", 11002);
                wsm.send(msg);
            }
        } catch (Exception e) {
            Log.d(TAG, "sendWebsocketEvent error", e);
        }

    }
}
