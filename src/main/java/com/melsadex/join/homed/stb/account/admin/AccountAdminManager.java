/*
 * Keeps the set-top box's child-lock state in one place. It fetches restriction settings from the
 * account admin service and turns them into timed lock and unlock messages on a main-looper
 * handler. When a locked action is attempted, it opens a password or age verification screen. Otto
 * events (program type, portal update, screen on) call getRestrict, whose response stores
 * respRestrict and runs setUpTimeLimit; the messages it schedules end in setChildLock, which may
 * launch verification, and the outcome comes back through onVerifyResult to the single pending
 * VerifyResult. The setters either post to the service or, once a failed fetch has set emulateApi,
 * change local state only, and every request goes through one shared ServiceHelper whose root URL
 * is set just before each call.
 */
package com.melsadex.join.homed.stb.account.admin;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import cn.melsadex.android.CallbackT;
import cn.melsadex.android.net.http.RequestParams;
import cn.melsadex.android.otto.OttoUtils;
import cn.melsadex.android.util.HashUtils;
import cn.melsadex.android.util.ThreadUtils;
import cn.melsadex.android.util.WeakRefHandler;

import com.melsadex.join.homed.lib.data.BaseRequest;
import com.melsadex.join.homed.lib.data.BaseResponse;
import com.melsadex.join.homed.lib.data.HomedAPI;
import com.melsadex.join.homed.lib.data.account.RespLogin;
import com.melsadex.join.homed.lib.data.account.User;
import com.melsadex.join.homed.lib.data.account.admin.RespRestrict;
import com.melsadex.join.homed.lib.data.account.admin.SetLockStatusRequest;
import com.melsadex.join.homed.lib.data.homed.ProgramType;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.EntryRouter;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.R;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.otto.OttoEventUpdatePortal;
import com.melsadex.join.homed.stb.otto.OttoScreenStateChange;
import com.melsadex.join.homed.stb.stub.StubActivityX;
import com.melsadex.join.homed.stb.util.LocalIntentUtils;
import com.melsadex.join.homed.stb.util.SharedPreferencesManager;
import com.melsadex.join.homed.stbportal.MainActivity;
import com.melsadex.join.protocol.a7.ServiceHelper;
import com.melsadex.join.topway.homed.live.LiveActivity;
import com.squareup.otto.Subscribe;

import java.util.Calendar;
import java.util.Collections;

/**
 * Save/Verify Password by Server
 */
public final class AccountAdminManager {
    static final String TAG = AccountAdminManager.class.getSimpleName();
    /**
     * Set to true when a restriction fetch fails and back to false when one succeeds; while true,
     * the setters below change only local state and report success without any network call.
     */
    public static boolean emulateApi = false;

    /**
     * Password kept in memory by pwd() in emulate mode; while it is null, verifyPwd in emulate
     * mode accepts any input.
     */
    private static String localPwd = null;

    /**
     * Eagerly created singleton; the constructor also assigns itself here, so get() and sMe always
     * refer to the same instance.
     */
    private static AccountAdminManager sMe = new AccountAdminManager();

    public static AccountAdminManager get() {
        return sMe;
    }

    /**
     * One helper serves every request in this class, so each method sets the root URL right before
     * its own callServiceAsync.
     */
    private ServiceHelper sHelper;
    /**
     * Last restriction settings from the server; null until the first fetch or getState(), and
     * patched in place by the setters after a successful reply.
     */
    private RespRestrict respRestrict;
    private boolean childLocked = false;
    /**
     * Minute count carried by the newest pending MSG_DURATION_SAVE_USED, kept so saveUsedNow can
     * resend it without waiting.
     */
    private int pendingUsed = 0;
    /**
     * Window in milliseconds after a stored unlock time during which verification is skipped; the
     * option is in seconds, so the default 10 gives 10000 ms.
     */
    final int UNLOCK_VALID_TIME = BusinessConfig.getExtIntOption("child_unlock_valid_time",10) * 1000;
    public AccountAdminRestrictPlayList restrictList;
    /**
     * Handles every timer message; because uiHandler is bound to the main looper, all lock changes
     * it triggers run on the UI thread.
     */
    private Handler.Callback callback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            Log.d(TAG, "handle msg " + msg.what);
            switch (msg.what) {
                // Daily duration used up: lock, report the full duration as used, and stop the
                // per-minute used-time chain so it cannot overwrite that value.
                case MSG_DURATION_REACHED:
                    setChildLock(true);
                    setUsedTime(getState().work_time.duration);
                    uiHandler.removeMessages(MSG_DURATION_SAVE_USED);
                    break;

                case MSG_SCHEDULE_START:
                    setChildLock(true);
                    break;
                // The allowed window has begun: unlock, then rerun setUpTimeLimit so any remaining
                // limits are scheduled again (it clears all messages first).
                case MSG_SCHEDULE_END:
                    setChildLock(false);
                    setUpTimeLimit(false); //if there still has duration, schedule it
                    break;
                case MSG_SCHEDULE_CHECK:
                    setUpTimeLimit(false);
                    break;

                // Per-minute used-time chain: arg1 is the previous minute count, so arg1 = 5 saves
                // 6 and reposts itself with 6 to fire 60 s later.
                case MSG_DURATION_SAVE_USED: {
                    int usedTime = msg.arg1 + 1;
                    // Duration type 1 takes minutes from the play-time tracker instead, e.g.
                    // 150000 ms of play gives 2. The chain ends after one last save once the daily
                    // limit is reached or no daily lock exists.
                    if (BusinessConfig.sChildLockDurationType == 1) {
                        usedTime = (int) (AccountPlayTimeTracker.sMe.getPlayTime() / 60000L);
                        if (AccountPlayTimeTracker.sMe.isDailyPlaytimeReached() || !AccountPlayTimeTracker.sMe.hasDailyLock()) {
                            Log.d(TAG, "End used time track");
                            setUsedTime(usedTime);
                            return true;
                        }
                    }
                    setUsedTime(usedTime);
                    pendingUsed = usedTime;
                    Message m = uiHandler.obtainMessage(MSG_DURATION_SAVE_USED, usedTime, 0);
                    uiHandler.sendMessageDelayed(m, 60000L);
                    break;
                }

                // Refresh posted by scheduleDailyUpdate at midnight while locked.
                case MSG_UPDATE_RESTRICT:
                    getRestrict(false);
                    break;
            }
            return true;
        }
    };
    private Handler uiHandler = new WeakRefHandler(Looper.getMainLooper(), callback);

    private AccountAdminManager() {
        sMe = this;
        sHelper = ServiceHelper.createOneHelper();
        sHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
        restrictList = new AccountAdminRestrictPlayList(sHelper, "\u7981\u770b\u7247\u5355");
        OttoUtils.registerOnUiThread(this);
    }

    /**
     * Acts only while a per-minute save is pending. It replaces that message with an immediate one
     * carrying pendingUsed, so pendingUsed + 1 is saved at once and the 60-second chain restarts
     * from there.
     */
    public void saveUsedNow() {
        if (uiHandler.hasMessages(MSG_DURATION_SAVE_USED)) {
            Log.d(TAG, "saveUsedNow");
            uiHandler.removeMessages(MSG_DURATION_SAVE_USED);
            uiHandler.sendMessage(uiHandler.obtainMessage(MSG_DURATION_SAVE_USED, pendingUsed, 0));
        }
    }

    /**
     * Re-prompts for the password while locked, except in jl_verify.lock mode 1, where
     * verification is handled by the unlock-time window instead.
     */
    public void checkChildLock() {
        if (childLocked && (BusinessConfig.getExtIntOption("jl_verify.lock", 0) == 0) ) {
            verifyChildLockPwd(1, null);
        }
    }

    /**
     * Does nothing when the state is unchanged. Locking prompts at once if the app is on top (or
     * in jl_verify.lock mode 1) and arms a refresh at midnight. Unlocking posts
     * OttoEventChildLockEnd and cancels that refresh.
     */
    public void setChildLock(boolean lock) {
        if (childLocked != lock) {
            Log.d(TAG, "setChildLock lock=" + lock);
            childLocked = lock;
            if (lock) {
                if (StbApp.isOnTop() || (BusinessConfig.getExtIntOption("jl_verify.lock", 0) == 1)) {
                    verifyChildLockPwd(1, null);
                }
                scheduleDailyUpdate();
            } else {
                OttoUtils.postOnUiThread(new OttoEventChildLockEnd());
                uiHandler.removeMessages(MSG_UPDATE_RESTRICT);
            }
        }
    }

    public boolean getChildLocked() {
        return childLocked;
    }

    /**
     * Sets the flag only, without the prompt, event or timer side effects of setChildLock.
     */
    public void setChildLocked(boolean isLocked) {
        childLocked = isLocked;
    }

    /**
     * Decides whether an action of the given mode needs verification. With duration UI 1 the mode
     * is ignored: it is locked only in child mode and when any restriction or tracker lock
     * applies. Otherwise modes 1 and 2 follow the restriction mode, 3 needs the first expense
     * limit switched on, and 4 needs identity verification; any other mode, or no respRestrict,
     * gives false.
     */
    private boolean getLockForMode(int mode) {
        if (BusinessConfig.sChildLockDurationUI == 1) {
            return getChildModeType() == 1 && (getState().mode > 0 || get().getState().lock_status == 2
                    || AccountPlayTimeTracker.sMe.hasDailyLock() || AccountPlayTimeTracker.sMe.hasSingleLock());
        }
        if (mode == 1 || mode == 2) {
            return getState().mode > 0;
        }
        if (respRestrict != null) {
            if (mode == 3) {
                return respRestrict.mode > 0 && respRestrict.expense_limit != null &&
                    respRestrict.expense_limit.size() > 0 && respRestrict.expense_limit.get(0)._switch == 1;
            }
            if (mode == 4) {
                return respRestrict.mode > 0 && respRestrict.identity_verify > 0;
            }
        }
        return false;
    }

    /**
     * On a passed verification, successIntent is parsed as a URI and run through LocalIntentUtils;
     * any exception while running it is logged, not thrown.
     */
    public void verifyChildLock(int mode, String successIntent) {
        verifyChildLockPwd(mode, new VerifyResult() {
            @Override
            public void onVerifyResult(boolean result) {
                if (result) {
                    try {
                        LocalIntentUtils.runIntentUri(StbApp.sApp, Uri.parse(successIntent), StbApp.sApp);
                    } catch (Exception e) {
                        Log.w(TAG, "verifyChildLockPwd failed to run " + successIntent, e);
                    }
                }
            }
        });
    }

    /**
     * Stores action as the single pending callback, so a later call replaces an earlier unanswered
     * one; it fires either directly here or later from onVerifyResult.
     */
    public void verifyChildLockPwd(int mode, VerifyResult action) {
        this.action = action;

        Log.d(TAG, "verifyChildLockPwd set_lock_for_children = " + BusinessConfig.getExtIntOption("set_lock_for_children", 0));
        // With the children-lock option on, while the main or live screen is showing and the
        // current login is not the configured lock profile, verification passes at once.
        if((BusinessConfig.getExtIntOption("set_lock_for_children", 0) == 1)
                && (StbApp.sApp.getCurrentActivity() instanceof MainActivity || StbApp.sApp.getCurrentActivity() instanceof LiveActivity)
                && !StbApp.currentLogin.mode_name.equals(BusinessConfig.getExtOption("lock.mode.name", "儿童"))) {
            if (action != null) {
                action.onVerifyResult(true);
            }
            return;
        }


        // In jl_verify.lock mode 1, an unlock stored less than UNLOCK_VALID_TIME ago (e.g. 4 s ago
        // with the 10000 ms default) passes through onVerifyResult and clears the flag; an older
        // timestamp is reset to 0 and saved.
        if (BusinessConfig.getExtIntOption("jl_verify.lock", 0) == 1) {
            Log.d(TAG, "lastUnlockTime = " + SharedPreferencesManager.getInstance(StbApp.sApp).getValueLong("lastUnlockTime") + ", UNLOCK_VALID_TIME = " + UNLOCK_VALID_TIME);
            if (SharedPreferencesManager.getInstance(StbApp.sApp).getValueLong("lastUnlockTime") != 0) {
                if (System.currentTimeMillis() - SharedPreferencesManager.getInstance(StbApp.sApp).getValueLong("lastUnlockTime") < UNLOCK_VALID_TIME) {
                    AccountAdminManager.get().onVerifyResult(true);
                    setChildLocked(false);
                    return;
                } else {
                    SharedPreferencesManager.getInstance(StbApp.sApp).putValueLong("lastUnlockTime", (long)0);
                    SharedPreferencesManager.getInstance(StbApp.sApp).saveData();
                }
            }
        }
        // No screen is shown when nothing is locked for this mode, unless the all-mode option
        // forces the prompt whenever a restriction mode is set.
        if (!childLocked && !getLockForMode(mode) && !(BusinessConfig.getExtIntOption("all.mode.show.childlock",0) != 0 && getState().mode != 0)) {
            if (action != null) {
                action.onVerifyResult(true);
            }
            return;
        }

        Log.d(TAG, "verifyChildLockPwd mode=" + mode);
        // A themed parent center intent is used when one exists; otherwise the stub activity hosts
        // the age or password fragment named by class.
        Intent intent = EntryRouter.getThemeIntent("parent_center");
        // Age verification is used only for modes 2 and 4, when the server requires identity check
        // 2 or the build selects implementation 1.
        boolean verifyAge = (mode == 2 || mode == 4)
                && (respRestrict.identity_verify == 2 || BusinessConfig.sChildLockVerifyImpl == 1);
        if (intent == null) {
            intent = new Intent(StbApp.sApp, StubActivityX.class);
            if (verifyAge) {
                intent.putExtra("fragment", "com.melsadex.join.homed.stb.account.admin.AdminSettingsAgeVerifyFragment");
            } else
            {
                intent.putExtra("fragment", "com.melsadex.join.homed.stb.account.admin.AdminSettingsVerifyPwdFragment");
            }
        }
        intent.putExtra("mode", mode);
        intent.putExtra("type", verifyAge ? 1 : 0);
        intent.putExtra("single_reached", AccountPlayTimeTracker.sMe.isSinglePlayTimeReached());
        intent.putExtra("daily_reached", AccountPlayTimeTracker.sMe.isDailyPlaytimeReached());
        // NEW_TASK is required because the activity is started from the application context, not
        // from an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        StbApp.sApp.startActivity(intent);
    }

    /**
     * Same bypass and unlock-window checks as verifyChildLockPwd, but it skips the lock-state
     * check and always opens the password fragment.
     */
    public void verifyChildLockOffPwd(int mode, VerifyResult action) {
        this.action = action;

        Log.d(TAG, "verifyChildLockPwd set_lock_for_children = " + BusinessConfig.getExtIntOption("set_lock_for_children", 0));
        if((BusinessConfig.getExtIntOption("set_lock_for_children", 0) == 1)
                && (StbApp.sApp.getCurrentActivity() instanceof MainActivity || StbApp.sApp.getCurrentActivity() instanceof LiveActivity)
                && !StbApp.currentLogin.mode_name.equals(BusinessConfig.getExtOption("lock.mode.name", "儿童"))) {
            if (action != null) {
                action.onVerifyResult(true);
            }
            return;
        }


        if (BusinessConfig.getExtIntOption("jl_verify.lock", 0) == 1) {
            Log.d(TAG, "lastUnlockTime = " + SharedPreferencesManager.getInstance(StbApp.sApp).getValueLong("lastUnlockTime") + ", UNLOCK_VALID_TIME = " + UNLOCK_VALID_TIME);
            if (SharedPreferencesManager.getInstance(StbApp.sApp).getValueLong("lastUnlockTime") != 0) {
                if (System.currentTimeMillis() - SharedPreferencesManager.getInstance(StbApp.sApp).getValueLong("lastUnlockTime") < UNLOCK_VALID_TIME) {
                    AccountAdminManager.get().onVerifyResult(true);
                    setChildLocked(false);
                    return;
                } else {
                    SharedPreferencesManager.getInstance(StbApp.sApp).putValueLong("lastUnlockTime", (long)0);
                    SharedPreferencesManager.getInstance(StbApp.sApp).saveData();
                }
            }
        }

        Log.d(TAG, "verifyChildLockOffPwd mode=" + mode);
        Intent intent = new Intent(StbApp.sApp, StubActivityX.class);
        intent.putExtra("mode", mode);
        intent.putExtra("fragment", "com.melsadex.join.homed.stb.account.admin.AdminSettingsVerifyPwdFragment");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        StbApp.sApp.startActivity(intent);
    }

    private VerifyResult action;
    /**
     * Moves itself to the main thread, then runs the pending callback once and clears it, so a
     * repeated result for the same prompt is dropped.
     */
    public void onVerifyResult(boolean result) {
        Log.d(TAG, "onVerifyResult result = " + result);
        if (!ThreadUtils.isMainThread()) {
            uiHandler.post(() -> onVerifyResult(result));
            return;
        }
        if (action != null) {
            action.onVerifyResult(result);
            action = null;
        }
    }

    @Subscribe
    public void onScreenStateChange(OttoScreenStateChange e) {
        // Refreshes restrictions when the screen state becomes 1 while logged in, as long as child
        // lock or child mode applies.
        if (e.state == 1 && StbApp.isLogin()) {
            Log.d(TAG, "onScreenStateChange update restrict");
            if (BusinessConfig.sEnableChildLock || getChildModeType() > 0) {
                getRestrict(false);
            }
        }
    }

    /**
     * Runs when program types load after a login. It drops the cached super token and any pending
     * helper callbacks, then decides between clearing all locks and fetching fresh restrictions.
     */
    @Subscribe
    public void onProgramType(ProgramType root) {
        Log.d(TAG, "onProgramType sEnableChildLock = " + BusinessConfig.sEnableChildLock + ", isChildMode " + getChildModeType());
        RespLogin login = StbApp.currentLogin;

        superToken = null;
        if (login == null) {
            return;
        }

        Log.d(TAG, "onProgramType nick = " + login.nick_name + ", modeId=" + login.mode_id + ", modeName = " + login.mode_name);

        sHelper.clearCallbackHandler();
        if(BusinessConfig.getExtIntOption("jl_verify.lock",0) == 1) {
            getRestrict(false);
            return;
        }

        // With profile switching enabled, the two named profile nicknames count as unrestricted
        // and all lock state is wiped.
        boolean clear = BusinessConfig.sChildLockSwitchMode && (login.nick_name.equals("标准") || login.nick_name.equals("年长"));

        // Wiping stops every timer, empties the restricted playlist, zeroes lock_status and both
        // play-time trackers.
        if (clear || (!BusinessConfig.sEnableChildLock && getChildModeType() <= 0)) {
            Log.d(TAG, "clear locks");
            restrictList.clear();
            uiHandler.removeCallbacksAndMessages(null);
            if (respRestrict != null) {
                respRestrict.lock_status = 0;
            }
            AccountPlayTimeTracker.sMe.reset(0, 0);
            AccountPlayTimeTracker.sMe.resetSingle(0, 0);
        }

        if (!clear && (BusinessConfig.sEnableChildLock || getChildModeType() > 0)) {
            getRestrict(false);
        }
    }

    /**
     * Returns 1 only with duration UI 1, a current login, and a login mode_id equal to the
     * configured child mode id (default "3"); otherwise 0.
     */
    private int getChildModeType() {
        Log.d(TAG, "sChildLockDurationUI :" + BusinessConfig.sChildLockDurationUI +
                "childlock.mode_id :" + BusinessConfig.getExtOption("childlock.mode_id", "3") +
                "mode_id :" + (StbApp.currentLogin != null ? StbApp.currentLogin.mode_id : null));

        if (BusinessConfig.sChildLockDurationUI == 1 && StbApp.currentLogin != null
                && BusinessConfig.getExtOption("childlock.mode_id", "3").equals(StbApp.currentLogin.mode_id)) {
            return 1;
        }

        return 0;
    }

    @Subscribe
    public void onOttoEventUpdatePortal(OttoEventUpdatePortal e) {
        Log.d(TAG, "onOttoEventUpdatePortal");
        if (BusinessConfig.sEnableChildLock || getChildModeType() > 0) {
            // In jl_verify.lock mode 1 the refresh is delayed by 200 ms on a new Handler rather
            // than run at once.
            if(BusinessConfig.getExtIntOption("jl_verify.lock",0) == 1) {
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        getRestrict(false);
                    }
                }, 200);
            } else {
                getRestrict(false);
            }
        }
    }

    /**
     * Public entry that fetches only in child mode, and also drops single-session tracking and
     * pending helper callbacks.
     */
    public void getRestrict() {
        if (getChildModeType() == 0) {
            Log.d(TAG, "getRestrict in none child mode");
            return;
        }

        getRestrict(true);
    }

    public void getRestrict(boolean clearSingle) {
        if(BusinessConfig.getExtIntOption("jl_verify.lock",0) == 1) {
            setChildLocked(false);
        }
        // Captured before the request so the reply can tell whether a reached play-time lock has
        // since been lifted.
        final boolean wasLock = respRestrict != null && AccountPlayTimeTracker.sMe.isPlayTimeReached();
        Log.d(TAG, "getRestrict wasLock = " + wasLock);

        if (clearSingle) {
            sHelper.clearCallbackHandler();
            AccountPlayTimeTracker.sMe.clearSingle();
        }
        restrictList.updatePlaylist();
        uiHandler.removeMessages(MSG_UPDATE_RESTRICT);

        sHelper.setRootUrl(HomedAPI.ACCOUNT_ADMIN_GET_RESTRICT);
        RequestParams params = HomedDataManager.getRequestParams();
        Log.d(TAG, "set_lock_for_children = " + BusinessConfig.getExtIntOption("set_lock_for_children", 0));
        // With the children-lock option, the request targets the last listed home user whose mode
        // name matches the lock profile. If none matches and the current login is not that
        // profile, no request is sent.
        if(BusinessConfig.getExtIntOption("set_lock_for_children", 0) == 1) {
            Long userId = 0L;
            if(StbApp.sHome != null) {
                for (User user: StbApp.sHome.user_list) {
                    if (user.mode_name.equals(BusinessConfig.getExtOption("lock.mode.name", "儿童"))) {
                        userId = user.user_id;
                    }
                }
            }
            if (userId != 0) {
                params.put("userid", String.valueOf(userId));
            } else if(!StbApp.currentLogin.mode_name.equals(BusinessConfig.getExtOption("lock.mode.name", "儿童"))) {
                return;
            }
        }
        sHelper.callServiceAsync(StbApp.sApp, params, RespRestrict.class, new ServiceHelper.ResponseHandlerT<RespRestrict>() {
            @Override
            public void onResponse(boolean result, RespRestrict response) {
                Log.d(TAG, "getRestrict success = " + result);
                // A failed fetch switches the setters to emulate mode; any existing respRestrict
                // is kept.
                if (!result) {
                    Log.d(TAG, "server api not support, use emulate api");
                    emulateApi = true;
                }

                if (result) {
                    emulateApi = false;
                    respRestrict = response;
                    // lock_status_time is in seconds. Comparing day-of-year clears a lock set on
                    // an earlier day, e.g. set on day 100 and fetched on day 101 forces status 0.
                    if (respRestrict.lock_status > 0 && respRestrict.lock_status_time > 0) {
                        Calendar c = Calendar.getInstance();
                        int don = c.get(Calendar.DAY_OF_YEAR);
                        c.setTimeInMillis(respRestrict.lock_status_time * 1000L);
                        int dol = c.get(Calendar.DAY_OF_YEAR);
                        Log.d(TAG, "getRestrict don = " + don + ", dol = " + dol);
                        if (dol != don) {
                            Log.d(TAG, "day changed force clear lock ");
                            setLockStatus(0, true);
                        }
                    }
                    // Trackers are zeroed, then timers are rebuilt from the fresh work_time
                    // without resetting the used count.
                    AccountPlayTimeTracker.sMe.reset(0, 0);
                    AccountPlayTimeTracker.sMe.resetSingle(0, 0);
                    setUpTimeLimit(false);

                    if ((BusinessConfig.sChildLockDurationUI == 1) && wasLock
                            && !AccountPlayTimeTracker.sMe.isPlayTimeReached()) {
                        Log.d(TAG, "notify lock end");
                        OttoUtils.postOnUiThread(new AccountPlayTimeTracker.OttoAccountPlayTimeLockEnd());
                    }
                } else if (respRestrict == null) {
                    respRestrict = new RespRestrict();
                    uiHandler.removeCallbacksAndMessages(null);
                }
            }
        });
    }

    static final int MSG_DURATION_REACHED = 1;
    static final int MSG_SCHEDULE_START = 2;
    static final int MSG_SCHEDULE_END = 3;
    static final int MSG_DURATION_SAVE_USED = 4;
    static final int MSG_SCHEDULE_CHECK = 5;
    static final int MSG_UPDATE_RESTRICT = 6;

    /**
     * Schedules MSG_UPDATE_RESTRICT at midnight, e.g. at 21:30, t = 1290, so due = 150 minutes =
     * 9000000 ms.
     */
    private void scheduleDailyUpdate() { // minutes
        Calendar now = Calendar.getInstance();
        int h = now.get(Calendar.HOUR_OF_DAY);
        int m = now.get(Calendar.MINUTE);
        int t = h * 60 + m;
        int due = 24 * 60 - t;
        Log.d(TAG, "scheduleDailyUpdate in " + due + " minutes");
        uiHandler.removeMessages(MSG_UPDATE_RESTRICT);
        uiHandler.sendEmptyMessageDelayed(MSG_UPDATE_RESTRICT, due * 60000L);
    }

    /**
     * Returns the first work period, or an empty one when none exist. It is a copy except in
     * jl_verify.lock mode 1, where editing the result changes the stored settings.
     */
    public RespRestrict.WorkPeriod getWorkPeriod() {
        RespRestrict rest = getState();
        if (rest.work_time.workperiod == null || rest.work_time.workperiod.size() == 0) {
            return new RespRestrict.WorkPeriod();
        }

        RespRestrict.WorkPeriod wp =  rest.work_time.workperiod.get(0);
        if(BusinessConfig.getExtIntOption("jl_verify.lock",0) == 1) {
            return wp;
        }
        return wp.clone();
    }

    /**
     * Never returns null: creates the response and its work_time lazily, so callers can read
     * work_time fields directly.
     */
    public RespRestrict getState() {
        if (respRestrict == null) {
            respRestrict = new RespRestrict();
        }
        if (respRestrict.work_time == null) {
            respRestrict.work_time = new RespRestrict.WorkTime();
        }
        return respRestrict;
    }

    /**
     * Super user token for setLockStatus; cleared on each program type event so it is fetched
     * again for the new login.
     */
    private String superToken;
    /**
     * Passwords are sent as MD5 hashes, the old password and code only when non-empty. On success
     * restric_pwd is marked set, and the listener gets the raw result. Emulate mode keeps the new
     * password locally instead.
     */
    public void pwd(int pwdType, String pwd, String oldPwd, String code, final ServiceHelper.ResponseHandlerT<BaseResponse> listener) {
        if (emulateApi) {
            if (respRestrict != null) {
                respRestrict.restric_pwd = 1;
                localPwd = pwd;
            }
            if (listener != null) listener.onResponse(true, new BaseResponse());
            return;
        }
        sHelper.setRootUrl(HomedAPI.ACCOUNT_ADMIN_PASSWD);
        RequestParams params = HomedDataManager.getRequestParams();
        params.put("pwdtype", String.valueOf(pwdType));
        params.put("newpwd", HashUtils.calcMD5(pwd));
        if (!TextUtils.isEmpty(oldPwd)) {
            params.put("oldpwd", HashUtils.calcMD5(oldPwd));
        }
        if (!TextUtils.isEmpty(code)) {
            params.put("code", code);
        }
        sHelper.callServiceAsync(StbApp.sApp, params, BaseResponse.class, new ServiceHelper.ResponseHandlerT<BaseResponse>() {
            @Override
            public void onResponse(boolean result, BaseResponse response) {
                if (response != null && response.isSuccess() && respRestrict != null) {
                    respRestrict.restric_pwd = 1;
                }
                if (listener != null) listener.onResponse(result, response);
            }
        });
    }

    public void verifyPwd(int pwdType, String pwd, final ServiceHelper.ResponseHandlerT<BaseResponse> listener) {
        if (emulateApi) {
            if (listener != null) {
                BaseResponse response = new BaseResponse();
                // Emulate check: ret 0 means success and ret 1 means mismatch, with a null local
                // password matching anything.
                boolean succ = localPwd == null || localPwd.equals(pwd);
                response.ret = succ ? 0L : 1L;
                listener.onResponse(succ, response);
            }
            return;
        }
        sHelper.setRootUrl(HomedAPI.ACCOUNT_ADMIN_VERIFY_PWD);
        RequestParams params = HomedDataManager.getRequestParams();
        params.put("pwdtype", String.valueOf(pwdType));
        params.put("pwd", HashUtils.calcMD5(pwd));
        sHelper.callServiceAsync(StbApp.sApp, params, BaseResponse.class, listener);
    }

    /**
     * After a successful change (or in emulate mode) the local mode is updated, mode 0 unlocks,
     * and setUpTimeLimit(true) zeroes used time and rebuilds all timers.
     */
    public void setMode(int mode, String pwd, final ServiceHelper.ResponseHandlerT<BaseResponse> listener) {
        Log.d(TAG, "setMode mode=" + mode + ", emulateApi = " + emulateApi);
        if (emulateApi) {
            if (respRestrict != null) {
                respRestrict.mode = mode;
            }

            if (mode == 0) {
                setChildLock(false);
            }
            setUpTimeLimit(true);

            if (listener != null) listener.onResponse(true, new BaseResponse());
            return;
        }

        sHelper.setRootUrl(HomedAPI.ACCOUNT_ADMIN_SET_RESTRICT);
        RequestParams params = HomedDataManager.getRequestParams();
        params.put("mode", String.valueOf(mode));
        if (!TextUtils.isEmpty(pwd)) {
            params.put("pwd", HashUtils.calcMD5(pwd));
        }
        // With the children-lock option, the last matching lock-profile user is targeted, and "0"
        // is sent if none matches.
        if(BusinessConfig.getExtIntOption("set_lock_for_children", 0) == 1) {
            Long userId = 0L;
            for (User user: StbApp.sHome.user_list) {
                if (user.mode_name.equals(BusinessConfig.getExtOption("lock.mode.name", "儿童"))) {
                    userId = user.user_id;
                }
            }
            params.put("userid", String.valueOf(userId));
        }
        sHelper.callServiceAsync(StbApp.sApp, params, BaseResponse.class, new ServiceHelper.ResponseHandlerT<BaseResponse>() {
            @Override
            public void onResponse(boolean result, BaseResponse response) {
                Log.d(TAG, "setMode mode=" + mode + ", result = " + response);
                if (response != null && response.isSuccess()) {
                    if (respRestrict != null) {
                        respRestrict.mode = mode;
                        Log.d(TAG, "setMode mode=" + respRestrict.mode);
                    }
                    if (mode == 0) {
                        setChildLock(false);
                    }
                    setUpTimeLimit(true);
                }
                if (listener != null) listener.onResponse(result, response);
            }
        });
    }

    /**
     * Builds a label of days plus the first period's time range; it returns an empty string when
     * days or periods are missing or empty.
     */
    public String getWorkPeriodDisplay(RespRestrict.WorkPeriod workPeriod) {
        if (workPeriod.days == null || workPeriod.periods == null
                || workPeriod.periods.size() <= 0 || workPeriod.days.size() <= 0) {
            return "";
        }

        StringBuilder sb = new StringBuilder();

        if (workPeriod.isWeekend()) {
            sb.append("休息日");
        } else if (workPeriod.isWorkDay()) {
            sb.append("工作日");
        } else if (workPeriod.days.size() == 7) {
            sb.append("每天");
        } else {
            // Days are 1-based indexes into the week array, and out-of-range values are skipped.
            // The first day is written whole with a separator after it, and later days drop their
            // first character. Sorting reorders the caller's list in place.
            String[] wks = StbApp.sApp.getResources().getStringArray(R.array.week_7_days_two);
            Collections.sort(workPeriod.days);
            for (int i = 0; i < workPeriod.days.size(); i ++) {
                int d = workPeriod.days.get(i) - 1;
                if (d < 0 || d >= wks.length) {
                    continue;
                }
                if (i == 0) {
                    sb.append(wks[d]).append("、");
                } else {
                    sb.append(wks[d].substring(1));
                    if (i != workPeriod.days.size() - 1) {
                        sb.append("、");
                    }
                }
            }
        }

        sb.append(" ");
        RespRestrict.Period p = workPeriod.periods.get(0);
        // Times are minutes since midnight, so starttime 510 shows as 8:30 and endtime 1265 as
        // 21:05, with minutes padded to two digits.
        int sh = p.starttime / 60;
        int sm = p.starttime % 60;
        int eh = p.endtime / 60;
        int em = p.endtime % 60;

        sb.append(sh).append(":").append(String.format("%02d", sm)).append("至")
            .append(eh).append(":").append(String.format("%02d", em));

        return sb.toString();
    }

    /**
     * Sends the identity switch with the current token and user id; only a successful reply (or
     * emulate mode) updates identity_verify locally.
     */
    public void setIdentityVerify(final int verify, final ServiceHelper.ResponseHandlerT<BaseResponse> listener) {
        if (emulateApi) {
            if (respRestrict != null) {
                respRestrict.identity_verify = verify;
            }

            if (listener != null) listener.onResponse(true, new BaseResponse());
            return;
        }

        Log.d(TAG, "setIdentityVerify verify=" + verify);
        sHelper.setRootUrl(HomedAPI.ACCOUNT_ADMIN_IDENTITY_VERIFY);
        RespRestrict.RequestIdentityVerify params = new RespRestrict.RequestIdentityVerify();
        params._switch = verify;
        params.accesstoken = HomedDataManager.getToken();
        params.userid = String.valueOf(HomedDataManager.getUserId());
        sHelper.callServiceAsync(StbApp.sApp, params, BaseResponse.class, new ServiceHelper.ResponseHandlerT<BaseResponse>() {
            @Override
            public void onResponse(boolean result, BaseResponse response) {
                if (response != null && response.isSuccess() && respRestrict != null) {
                    respRestrict.identity_verify = verify;
                }
                if (listener != null) listener.onResponse(result, response);
            }
        });
    }

    /**
     * The caller's WorkTime gets the token and target user written into it, and after success that
     * same object becomes respRestrict.work_time. With the children-lock option, userid is set
     * only when a lock-profile user is found.
     */
    public void timeLimit(RespRestrict.WorkTime workTime, final ServiceHelper.ResponseHandlerT<BaseResponse> listener) {
        Log.d(TAG, "timeLimit emulateApi=" + emulateApi);
        if (emulateApi) {
            if (respRestrict != null) {
                respRestrict.work_time = workTime;
            }
            if (listener != null) listener.onResponse(true, new BaseResponse());

            setUpTimeLimit(true);
            return;
        }

        sHelper.setRootUrl(HomedAPI.ACCOUNT_ADMIN_TIMELIMIT);
        workTime.accesstoken = HomedDataManager.getToken();
        if(BusinessConfig.getExtIntOption("set_lock_for_children", 0) == 1) {
            Long userId = 0L;
            for (User user: StbApp.sHome.user_list) {
                if (user.mode_name.equals(BusinessConfig.getExtOption("lock.mode.name", "儿童"))) {
                    userId = user.user_id;
                }
            }
            if (userId != 0) {
                workTime.userid = String.valueOf(userId);
            }
        } else {
            workTime.userid = String.valueOf(HomedDataManager.getUserId());
        }
        sHelper.callServiceAsync(StbApp.sApp, workTime, BaseResponse.class, new ServiceHelper.ResponseHandlerT<BaseResponse>() {
            @Override
            public void onResponse(boolean result, BaseResponse response) {
                Log.d(TAG, "timeLimit onResponse=" + response);
                if (response != null && response.isSuccess()) {
                    if (respRestrict != null) {
                        respRestrict.work_time = workTime;
                    }

                    setUpTimeLimit(true);
                }

                if (listener != null) listener.onResponse(result, response);
            }
        });
    }

    /**
     * Central scheduler. It cancels every pending handler message first, including used-time saves
     * and the midnight refresh, then rebuilds timers from respRestrict.work_time; needUsedReset
     * also reports zero used minutes.
     */
    private void setUpTimeLimit(boolean needUsedReset) {
        Log.d(TAG, "setUpTimeLimit clear = " + needUsedReset);
        // With this option, limits apply only while the login's mode_id is "3".
        if (BusinessConfig.getExtIntOption("time.limit.only.for.child", 0) == 1) {
            if (!StbApp.currentLogin.mode_id.equals("3")) {
                return;
            }
        }

        uiHandler.removeCallbacksAndMessages(null);
        if (respRestrict == null || respRestrict.work_time == null) {
            return;
        }

        final RespRestrict.WorkTime workTime = respRestrict.work_time;
        if (needUsedReset) {
            setUsedTime(0);
        }

        // lock_status 2 means the play time was already reached server-side: announce that and
        // schedule nothing.
        if (BusinessConfig.sChildLockDurationUI == 1
                && respRestrict.lock_status == 2) {
            Log.d(TAG, "notify play time reached by lock_status 2");
            OttoUtils.postOnUiThread(new AccountPlayTimeTracker.OttoAccountPlayTimeReached());
            return;
        }
        // Restriction mode 0 means limits are off, so no timers are set.
        if (respRestrict.mode == 0) {
            return;
        }

        // Switch 1 is a daily duration in minutes, with an optional single-session limit handed to
        // the tracker in milliseconds.
        if (workTime._switch == 1) {
            Log.d(TAG, "setUpTimeLimit: switch=1");
            if (BusinessConfig.sChildLockDurationType == 1 && workTime.single_duration > 0) {
                AccountPlayTimeTracker.sMe.resetSingle(0, workTime.single_duration * 60 * 1000L);
            }

            // Used time at or past the duration with lock_status bit 4 clear counts as unlocked
            // for today: duration is zeroed on the stored work_time. In jl_verify.lock mode 1 this
            // happens only after the parent password passes.
            if (workTime.used >= workTime.duration &&
                    (respRestrict.lock_status & 4) != 4) {
                //验证家长锁
                if(BusinessConfig.getExtIntOption("jl_verify.lock",0) == 1) {
                    verifyChildLockOffPwd(1, new VerifyResult() {
                        @Override
                        public void onVerifyResult(boolean result) {
                            if (result) {
                                Log.d(TAG, "daily lock unlocked, ignore duration");
                                workTime.duration = 0;
                            }
                        }
                    });
                } else {
                    Log.d(TAG, "daily lock unlocked, ignore duration");
                    workTime.duration = 0;
                }
            }

            // Example for type 0: duration 60 and used 45 send MSG_DURATION_REACHED after 15
            // minutes (900000 ms) and start the per-minute chain from 45. Type 1 hands used and
            // duration, in milliseconds, to the tracker instead.
            if (workTime.duration > 0) {
                if (BusinessConfig.sChildLockDurationType == 1) {
                    AccountPlayTimeTracker.sMe.reset(workTime.used * 60 * 1000L, workTime.duration * 60 * 1000L);
                }

                if (workTime.used >= workTime.duration) {
                    if (BusinessConfig.sChildLockDurationType == 0) {
                        setChildLock(true);
                        setUsedTime(workTime.used);
                    }
                } else {
                    if (BusinessConfig.sChildLockDurationType == 0) {
                        uiHandler.sendEmptyMessageDelayed(MSG_DURATION_REACHED, (workTime.duration - workTime.used) * 60000L);
                    }
                    pendingUsed = workTime.used;
                    Message m = uiHandler.obtainMessage(MSG_DURATION_SAVE_USED, workTime.used, 0);
                    uiHandler.sendMessageDelayed(m, 60000L);
                    Log.d(TAG, "setup duration lock in " + workTime.duration + " minutes");
                }
            }


        } else if (workTime._switch == 2) {
            Log.d(TAG, "setUpTimeLimit: switch=2");
            if (workTime.workperiod != null && workTime.workperiod.size() > 0) {
                Log.d(TAG, "setUpTimeLimit: step1");
                RespRestrict.WorkPeriod wp = workTime.workperiod.get(0);
                Calendar calendar = Calendar.getInstance();
                int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
                int h = calendar.get(Calendar.HOUR_OF_DAY);
                int m = calendar.get(Calendar.MINUTE);
                int t = h * 60 + m;

                if (wp.days == null || wp.days.size() <= 0 || wp.periods == null || wp.periods.size() <= 0) {
                    return;
                }

                if (wp.days.contains(dayOfWeek)) {
                    RespRestrict.Period p = wp.periods.get(0);
                    if (p.endtime > p.starttime) {
                        // Inside the window, e.g. 1080-1200 at t = 1140, a lock message fires
                        // after 60 minutes. Before the start, it locks now and unlocks at the
                        // start time. After the end, it stays locked.
                        if (t >= p.starttime && t < p.endtime) {
                            uiHandler.sendEmptyMessageDelayed(MSG_SCHEDULE_START, (p.endtime - t) * 60000L);
                            Log.d(TAG, "setup schedule lock in " + (p.endtime - t) + " minutes");
                        } else {
                            setChildLock(true);
                            if (t < p.starttime) {
                                uiHandler.sendEmptyMessageDelayed(MSG_SCHEDULE_END, (p.starttime - t) * 60000L);
                            }
                        }
                    } else {
                        // A period whose end is not after its start never allows viewing.
                        setChildLock(true);
                    }
                } else {
                    // no schedule today
                    setChildLock(true);
                }

                // Rechecks one minute after midnight, e.g. t = 1140 gives 301 minutes, so the next
                // day's rules apply.
                int due = 24 * 60 - t + 1;
                uiHandler.sendEmptyMessageDelayed(MSG_SCHEDULE_CHECK, due * 60000L);
            }
        } else if (workTime._switch == 4) {
            Log.d(TAG, "setUpTimeLimit switch = 4 start = " + workTime.workstart + ", end = " + workTime.workend);
            // Switch 4 uses an absolute window in epoch seconds. Outside it, the box locks;
            // inside, it rechecks one second after the end. If the end is not after the start,
            // nothing happens.
            long now = System.currentTimeMillis() / 1000L;
            if (workTime.workend > workTime.workstart) {
                if (now > workTime.workend || now < workTime.workstart) {
                    setChildLock(true);
                } else {
                    uiHandler.sendEmptyMessageDelayed(MSG_SCHEDULE_CHECK, (workTime.workend + 1L - now) * 1000L);
                }
            }
        } else if (workTime._switch == 5) {
            Log.d(TAG, "setUpTimeLimit switch = 5 single_duration = " + workTime.single_duration);
            // Switch 5 limits one session: type 1 gives the tracker the limit in milliseconds, and
            // type 0 locks after single_duration minutes.
            if (workTime.single_duration > 0) {
                if (BusinessConfig.sChildLockDurationType == 1) {
                    AccountPlayTimeTracker.sMe.resetSingle(0, workTime.single_duration * 60 * 1000L);
                } else if (BusinessConfig.sChildLockDurationType == 0) {
                    uiHandler.sendEmptyMessageDelayed(MSG_DURATION_REACHED, workTime.single_duration * 60000L);
                    Log.d(TAG, "setup duration lock in " + workTime.single_duration + " minutes");
                }
            }
        }
    }

    /**
     * Posted when the child lock is released.
     */
    public static class OttoEventChildLockEnd {
    }

    /**
     * Callback for the outcome of a verification prompt.
     */
    public interface VerifyResult {
        void onVerifyResult(boolean result);
    }

    /**
     * Needs respRestrict to be non-null. A status of 2 is kept unless force is set. The new status
     * is stored locally before any request, and the return value reports whether it was accepted.
     */
    public boolean setLockStatus(int lockStatus, boolean force) {
        Log.d(TAG, "setLockStatus " + lockStatus + ", current =" + respRestrict.lock_status);
        if (respRestrict.lock_status == 2 && !force) { //do not change 2 reached
            Log.d(TAG, "skip setLockStatus for lock_status 2");
            return false;
        }

        respRestrict.lock_status = lockStatus;

        Log.d(TAG, "setLockStatus superToken = " + superToken);
        // Without a super token, it requests one and returns true at once; the callback retries
        // with force once a token arrives, and nothing is sent if none arrives.
        if (superToken == null) {
            StbApp.sApp.getSuperUserToken(sHelper, new CallbackT<String>() {
                @Override
                public int onCallback(int code, String data) {
                    superToken = data;
                    if (superToken != null) {
                        setLockStatus(lockStatus, true);
                    }
                    return 0;
                }
            });
            return true;
        }

        SetLockStatusRequest req = new SetLockStatusRequest();
        req.accesstoken = superToken;
        req.lock_status = lockStatus;
        // With the children-lock option, the target is the last matching lock-profile user, left
        // unset when none matches; otherwise it is the current user. The reply is only logged.
        if(BusinessConfig.getExtIntOption("set_lock_for_children", 0) == 1) {
            Long userId = 0L;
            for (User user: StbApp.sHome.user_list) {
                if (user.mode_name.equals(BusinessConfig.getExtOption("lock.mode.name", "儿童"))) {
                    userId = user.user_id;
                }
            }
            if (userId != 0) {
                req.targetid = userId;
            }
        } else {
            req.targetid = HomedDataManager.getUserId();
        }
        sHelper.setRootUrl(HomedAPI.apiAccountAdminSetLockStatus());

        sHelper.callServiceAsync(StbApp.sApp, req, BaseResponse.class, new ServiceHelper.ResponseHandlerT<BaseResponse>() {
            @Override
            public void onResponse(boolean result, BaseResponse response) {
                Log.d(TAG, "setLockStatus success = " + result + ", " + (response != null ? (response.ret + ": " +response.ret_msg) : ""));
            }
        });

        return true;
    }

    /**
     * Sends the expense limits with the current token and user; only a successful reply (or
     * emulate mode) copies them into respRestrict.
     */
    public void payLimit(RespRestrict.RequestPayLimit payLimit, final ServiceHelper.ResponseHandlerT<BaseResponse> listener) {
        if (emulateApi) {
            if (respRestrict != null) {
                respRestrict.expense_limit = payLimit.expenselimit;
            }
            if (listener != null) listener.onResponse(true, new BaseResponse());
            return;
        }

        sHelper.setRootUrl(HomedAPI.ACCOUNT_ADMIN_PAYLIMIT);
        payLimit.accesstoken = HomedDataManager.getToken();
        payLimit.userid = String.valueOf(HomedDataManager.getUserId());
        sHelper.callServiceAsync(StbApp.sApp, payLimit, BaseResponse.class, new ServiceHelper.ResponseHandlerT<BaseResponse>() {
            @Override
            public void onResponse(boolean result, BaseResponse response) {
                if (response != null && response.isSuccess() && respRestrict != null) {
                    respRestrict.expense_limit = payLimit.expenselimit;
                }
                if (listener != null) listener.onResponse(result, response);
            }
        });
    }

    /**
     * Reports used minutes to the server. It sends nothing when the stored used count already
     * equals the value, and the reply is only logged.
     */
    public void setUsedTime(int usedTime) {
        sHelper.setRootUrl(HomedAPI.ACCOUNT_ADMIN_SET_USEDTIME);
        ReqSetUsed params = new ReqSetUsed();
        params.accesstoken = HomedDataManager.getToken();
        params.used_time = usedTime;
        if (respRestrict != null && respRestrict.work_time != null) {
            if (respRestrict.work_time.used == usedTime) {
                return;
            }
            respRestrict.work_time.used = 0;
        }
        // With the children-lock option, the report is attributed to the last home user whose mode
        // name matches the lock profile.
        if(BusinessConfig.getExtIntOption("set_lock_for_children", 0) == 1) {
            Long userId = 0L;
            for (User user: StbApp.sHome.user_list) {
                if (user.mode_name.equals(BusinessConfig.getExtOption("lock.mode.name", "儿童"))) {
                    userId = user.user_id;
                }
            }
            if (userId != 0) {
                params.userid = userId;
                Log.d(TAG, "set userid for children, userid = " + userId);
            }
        }
        Log.d(TAG, "setUsedTime usedTime=" + usedTime);
        sHelper.callServiceAsync(StbApp.sApp, params, BaseResponse.class, new ServiceHelper.ResponseHandlerT<BaseResponse>() {
            @Override
            public void onResponse(boolean result, BaseResponse response) {
                if (result) {
                    Log.d(TAG, "setUsedTime success");
                }
            }
        });
    }

    /**
     * Request body for the used-time report; userid stays 0 unless a lock-profile user was found.
     */
    static class ReqSetUsed extends BaseRequest {
        public int used_time;
        public long userid;
    }

}
