/*
 * Holds process-wide static state for the portal: weak references to the last active video player
 * and line entry, the program now playing, and a cached list of launchable apps on the device.
 * setActiveEntry clears playingProgram whenever the active entry changes. getAppList builds the
 * app list on first use through updateAppList and merges it with apps supplied by the server. The
 * first updateAppList call registers a package broadcast receiver, which drops the cache and posts
 * OttoLocalAppListUpdate so that the next getAppList rebuilds the list.
 */
package com.melsadex.join.homed.stbportal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import cn.melsadex.android.Log;
import cn.melsadex.android.otto.OttoUtils;

import com.melsadex.join.homed.lib.data.BaseMedia;
import com.melsadex.join.homed.lib.data.PosterList;
import com.melsadex.join.homed.lib.data.homed.Program;
import com.melsadex.join.homed.lib.data.patchwall.RespPatchwalList;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stbportal.domain.LineEntry;
import com.melsadex.join.homed.stbportal.ui.LiveVideoPlayHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class PortalSharedStates {
    static final String TAG = PortalSharedStates.class.getSimpleName();

    private static WeakReference<LiveVideoPlayHelper> lastActivePlayer;

    public static void setActivePlayer(LiveVideoPlayHelper player) {
        lastActivePlayer = new WeakReference<>(player);
    }

    /**
     * Returns the player only while it is still reachable and flagged lastActive; otherwise it
     * returns null.
     */
    public static LiveVideoPlayHelper getActivePlayer() {
        if (lastActivePlayer == null)
            return null;
        LiveVideoPlayHelper player = lastActivePlayer.get();
        if (player != null && player.lastActive)
            return player;
        return null;
    }

    /**
     * WeakReference holding the last active entry.
     */
    private static WeakReference<LineEntry> lastActiveEntry;

    /**
     * Setting the same entry again does nothing and keeps playingProgram. Any change, including a
     * change to null, clears it.
     */
    public static void setActiveEntry(LineEntry entry) {
        LineEntry last = getLastActiveEntry();
        if (last == entry)
            return;

        playingProgram = null;

        if (entry == null) {
            lastActiveEntry = null;
        } else {
            lastActiveEntry = new WeakReference<>(entry);
        }
    }

    public static LineEntry getLastActiveEntry() {
        if (lastActiveEntry != null)
            return lastActiveEntry.get();
        return null;
    }

    /**
     * Cleared by setActiveEntry whenever the active entry changes.
     */
    public static Program playingProgram;

    /**
     * Packages left out of the local app list. It starts empty and gains this app's package and
     * the configured entries on the first updateAppList.
     */
    public static Set<String> BLACK_LIST = new HashSet<>(Arrays.asList(new String[]{
    }));

    /**
     * Cached launcher apps; null means the list is not built yet or was dropped after a package
     * change.
     */
    private static List<Program> localApps;

    /**
     * Matches server apps to installed ones by package name and keeps the local order; when two
     * server entries share a package name, the later one wins. Example: local apps A, B, C and
     * server items B, C, X plus an open_appstore item give B, C and the store item, with
     * elementtotal 2. The open_appstore item also supplies the block's name and poster, and its
     * extend JSON is wrapped as {"extendcontent": ...} into externurl. Without that item, the
     * matches are returned if there are any, otherwise the full local list.
     */
    public static synchronized List<Program> getAppList(RespPatchwalList.BlockItem item) {
        if (localApps == null) {
            updateAppList();
        }
        Log.d(TAG, "getAppList size = " + localApps.size());

        if (item != null && item.list != null && item.list.size() > 0) {
            List<Program> ret = new ArrayList<>();
            Map<String, Program> map = new HashMap<>();
            List<Program> list = item.list;
            Program myApp = null;

            for (Program p : list) {
                if (!TextUtils.isEmpty(p.package_name)) {
                    map.put(p.package_name, p);
                }
                if ("open_appstore".equals(p.providerid)) {
                    myApp = p;
                }
            }
            Log.d(TAG, "getAppList map size = " + map.size());

            if (!map.isEmpty()) {
                for (Program p : localApps) {
                    Program pp = map.get(p.package_name);
                    if (pp != null) {
                        Log.d(TAG, "add server app " + pp.name + " for " + p.package_name);
                        ret.add(pp);
                    } else {
                        Log.i(TAG, "no server app match " + p.name + " for " + p.package_name);
                    }
                }
            }

            if (myApp != null) {
                item.sub_name = myApp.name;
                item.enterposter = myApp.poster;
                item.elementtotal = ret.size();

                // set extend-content in externurl
                JSONObject extend = myApp.getExtendJson();
                if (extend != null) {
                    try {
                        JSONObject root = new JSONObject();
                        root.put("extendcontent", extend);
                        item.externurl = root.toString();
                    } catch (Throwable ignored) {
                    }

                    Log.d(TAG, "myapp externurl = " + item.externurl + ", elementtotal = " + item.elementtotal);
                }

                // The store entry is appended after elementtotal is set, so the count covers only
                // the matched apps.
                ret.add(myApp);
                return ret;
            }

            if (!ret.isEmpty())
                return ret;
        }

        return localApps;
    }

    private static BroadcastReceiver appReceiver;

    /**
     * Rebuilds the local app list from launcher activities; a package with several launcher
     * activities yields several entries.
     */
    public static synchronized void updateAppList() {
        // One-time setup of the receiver and the blacklist. A blacklist option such as a.b|c.d
        // adds two packages.
        if (appReceiver == null) {
            appReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Log.d(TAG, "onReceive " + intent.toUri(0));
                    localApps = null;
                    OttoUtils.postOnUiThread(new OttoLocalAppListUpdate());
                }
            };
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_PACKAGE_ADDED);
            filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
            filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
            filter.addDataScheme("package");
            StbApp.sApp.registerReceiver(appReceiver, filter);

            BLACK_LIST.add(StbApp.sApp.getPackageName());
            String blackList = BusinessConfig.getExtOption("app_list.black_list");
            if (!TextUtils.isEmpty(blackList)) {
                BLACK_LIST.addAll(Arrays.asList(blackList.split("\\|")));
            }
        }

        PackageManager pm = StbApp.sApp.getPackageManager();
        Intent main = new Intent(Intent.ACTION_MAIN, null);
        main.addCategory(Intent.CATEGORY_LAUNCHER);

        List<ResolveInfo> resolveInfoList = pm.queryIntentActivities(main, 0);

        List<Program> ret = new ArrayList<>();
        // System apps, including updated ones, are dropped only when app_list.system_app is 0. The
        // default is 1, which keeps them. If the lookup fails, the app is kept.
        boolean ignoreSystemApps = BusinessConfig.getExtIntOption("app_list.system_app", 1) == 0;
        for (ResolveInfo info : resolveInfoList) {
            if (BLACK_LIST.contains(info.activityInfo.packageName)) {
                continue;
            }

            if (ignoreSystemApps) {
                try {
                    ApplicationInfo ainfo = pm.getApplicationInfo(info.activityInfo.packageName, 0);
                    if ((ainfo.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0) {
                        continue;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            Program p = new Program();
            try {
                PackageInfo pi = pm.getPackageInfo(info.activityInfo.packageName, 0);
                p.start_time = pi.firstInstallTime;
                p.end_time = pi.lastUpdateTime;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            p.name = String.valueOf(info.loadLabel(pm));
            p.package_name = info.activityInfo.packageName;

            p.itemposter = new BaseMedia.ItemPoster();
            p.itemposter.defaultImage = "res://" + info.activityInfo.packageName + "/?id=" + info.icon;
            p.poster_list = new PosterList();

            p.type = 3;
            p.desc = "intent://?package=" + info.activityInfo.packageName
                    + "&className=" + info.activityInfo.name;
            ret.add(p);

            // The check runs after adding, so at most 21 apps are kept, chosen in query order
            // before sorting.
            if (ret.size() > 20) {
                break;
            }
        }

        // Sort mode 1 puts the newest install first and mode 2 the most recent update first. Ties,
        // and any other mode, fall back to name order.
        final int cmp = BusinessConfig.getExtIntOption("portal.app_list.sort");

        Collections.sort(ret, (lhs, rhs) -> {
            if (cmp == 1) {
                if (lhs.start_time != rhs.start_time)
                    return lhs.start_time < rhs.start_time ? 1 : -1;
            } else if (cmp == 2) {
                if (lhs.end_time != rhs.end_time)
                    return lhs.end_time < rhs.end_time ? 1 : -1;
            }
            return lhs.name.compareTo(rhs.name);
        });

        localApps = ret;
    }

    /**
     * Posted on the UI thread after a package is added, replaced or removed, once the cached list
     * has been dropped.
     */
    public static class OttoLocalAppListUpdate {
    }

}
