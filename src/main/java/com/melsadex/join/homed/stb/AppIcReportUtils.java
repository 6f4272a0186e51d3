/*
 * Each public report method asks ICManager for a record of its kind and passes it, with the
 * message, to report. reportLive, reportTimeShift and reportUserInfoAction add data of their own
 * first. Records are handled as plain Objects, and every value and the commit go through call.
 * call looks up a public method by name and argument types through reflection, so a record type
 * that lacks a method silently skips that value. The withAction flag decides whether arg1 and arg2
 * are reported.
 */
package com.melsadex.join.homed.stb;

import android.os.Message;
import android.util.Log;

import com.melsadex.info.ICManager;
import com.melsadex.join.homed.lib.data.BaseMedia;
import com.melsadex.join.homed.lib.data.homed.Program;
import com.melsadex.join.topway.homed.live.LiveActivity;
import com.melsadex.join.topway.homed.live.datasource.AbsChannel;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Turns the tracking messages of AppICHelper (what = the report type, arg1 the action, arg2 the
 * parameter, obj the AppICHelper.Action) into the collector's records (com.melsadex.info) and
 * commits them. Every set public field of the action, and the id and name of what it is about, go
 * into the record.
 */
public class AppIcReportUtils {
    static final String TAG = AppIcReportUtils.class.getSimpleName();

    /**
     * The ICManager instance is looked up on each call rather than held.
     */
    static ICManager ic() {
        return ICManager.getInstance(StbApp.sApp);
    }

    public static void reportUserAction(Message msg) {
        report(ic().creatUserDo(), msg, false);
    }

    public static void reportLive(Message msg, LiveActivity live) {
        Object info = ic().createLive();
        // The playing channel is added only when the message is not itself about a channel;
        // otherwise report adds the message's channel.
        if (!(msg.obj instanceof AbsChannel) && live != null && live.getStationManager() != null) {
            AbsChannel ch = live.getStationManager().getPlayChannel();
            if (ch != null) {
                call(info, "reportChnl_name", ch.getChannelName());
                other(info, "chnl_id", ch.getChannelId());
            }
        }
        report(info, msg, true);
    }

    public static void reportVod(Message msg) {
        report(ic().createVod(), msg, true);
    }

    public static void reportTimeShift(Message msg, LiveActivity live) {
        Object info = ic().createTimeShift();
        // Unlike reportLive, the playing channel is added even when the message is about a
        // channel.
        if (live != null && live.getStationManager() != null) {
            AbsChannel ch = live.getStationManager().getPlayChannel();
            if (ch != null) {
                call(info, "reportChanel_name", ch.getChannelName());
                other(info, "chnl_id", ch.getChannelId());
            }
        }
        report(info, msg, true);
    }

    public static void reportStartOver(Message msg) {
        report(ic().createStartOver(), msg, true);
    }

    public static void reportColumAction(Message msg) {
        report(ic().createColumApp(), msg, true);
    }

    public static void reportFilterAction(Message msg) {
        report(ic().createFilter(), msg, false);
    }

    public static void reportRecommendAction(Message msg) {
        report(ic().creatRecommendation(), msg, true);
    }

    public static void reportUserInfoAction(Message msg) {
        Object info = ic().createUserInfo();
        // The user fields are set only when logged in, and the ids are turned into strings with
        // String.valueOf.
        if (StbApp.isLogin()) {
            call(info, "reportUserId", String.valueOf(StbApp.currentLogin.user_id));
            call(info, "reportUserName", StbApp.currentLogin.user_name);
            call(info, "reportNickName", StbApp.currentLogin.nick_name);
            call(info, "reportHomedId", String.valueOf(StbApp.currentLogin.home_id));
        }
        report(info, msg, false);
    }

    public static void reportSearchAction(Message msg) {
        report(ic().createSearch(), msg, false);
    }

    public static void reportImgTxtInfo(Message msg) {
        report(ic().createInfoImgTxt(), msg, false);
    }

    public static void reportAppAction(Message msg) {
        report(ic().createApp(), msg, true);
    }

    /**
     * Fills info from the message and commits it.
     */
    static void report(Object info, Message msg, boolean withAction) {
        // A null record means nothing is reported or committed.
        if (info == null) return;
        try {
            if (withAction) {
                // arg1 and arg2 are passed as boxed Integers, which call matches to int or Integer
                // parameters.
                call(info, "reportAction", msg.arg1);
                call(info, "reportParameter", msg.arg2);
            }
            Object action = msg.obj;
            // For an Action, the object the record is about is its obj field; otherwise it is
            // msg.obj itself.
            Object about = action instanceof AppICHelper.Action ? ((AppICHelper.Action) action).obj : action;
            // The types are checked in this order and the first match wins, so an object matching
            // several types gets only the first type's data.
            if (about instanceof Program) {
                other(info, "programid", String.valueOf(((Program) about).id));
                other(info, "program_name", ((Program) about).name);
            } else if (about instanceof AbsChannel) {
                other(info, "chnl_id", ((AbsChannel) about).getChannelId());
                other(info, "chnl_name", ((AbsChannel) about).getChannelName());
            } else if (about instanceof BaseMedia) {
                other(info, "providerid", ((BaseMedia) about).providerid);
            }
            if (action instanceof AppICHelper.Action) {
                // Walks the action's class and each superclass below Object, taking declared
                // fields of any visibility.
                for (Class<?> c = action.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
                    for (Field f : c.getDeclaredFields()) {
                        if (Modifier.isStatic(f.getModifiers()) || f.isSynthetic()) continue;
                        Class<?> t = f.getType();
                        // Only primitive and String fields are reported, e.g. an int field count
                        // holding 3 goes in as ("count", "3"). A null String is skipped, while
                        // primitive fields are always reported.
                        if (t.isPrimitive() || t == String.class) {
                            f.setAccessible(true);
                            Object v = f.get(action);
                            if (v != null) other(info, f.getName(), String.valueOf(v));
                        }
                    }
                }
            }
            // Any exception before this line skips the commit and is logged with the message's
            // what.
            call(info, "commit");
        } catch (Exception e) {
            Log.w(TAG, "report " + msg.what, e);
        }
    }

    static void other(Object info, String key, String value) {
        // Null values never reach the record.
        if (value != null) call(info, "reportOtherData", key, value);
    }

    /**
     * Calls the record's method of that name that takes these arguments, when it has one.
     */
    static void call(Object info, String name, Object... args) {
        // getMethods lists public methods, including inherited ones.
        for (Method m : info.getClass().getMethods()) {
            if (!m.getName().equals(name) || m.getParameterTypes().length != args.length) continue;
            Class<?>[] types = m.getParameterTypes();
            boolean ok = true;
            for (int i = 0; i < args.length && ok; i++) {
                Class<?> t = types[i];
                // A null argument matches any reference parameter. An Integer argument matches an
                // int parameter, but no other primitive parameter accepts a boxed value.
                ok = args[i] == null ? !t.isPrimitive()
                        : t.isInstance(args[i]) || (t == int.class && args[i] instanceof Integer);
            }
            // The first matching method is invoked and the search ends. If the call throws, the
            // error is logged and no other overload is tried.
            if (ok) {
                try {
                    m.invoke(info, args);
                } catch (Exception e) {
                    Log.w(TAG, name + " " + e);
                }
                return;
            }
        }
    }
}
