/*
 * Reports the device's launcher apps to the server once, and again after each package change.
 * maybeSyncApp builds a JSON body holding the access token plus the name, package and activity
 * class of each app, and posts it synchronously. syncState stops repeat calls: 0 means idle, 1
 * posting, 2 done. A receiver registered once on the application sets it back to 0 on any package
 * add, replace or remove, and asks StbApp to update its type list.
 */
package com.melsadex.join.homed.stb.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import cn.melsadex.android.Log;
import cn.melsadex.android.util.HttpUtils;

import com.melsadex.join.homed.lib.data.HomedAPI;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.StbApp;

import java.util.List;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

public class AppListSync {
    static final String TAG = AppListSync.class.getSimpleName();

    static int syncState = 0;
    private static BroadcastReceiver appReceiver;

    public static synchronized void maybeSyncApp(){
        // Returns at once when the option is 0 or when a sync is running or already done; only the
        // package receiver re-arms it.
        if(BusinessConfig.getExtIntOption(new String[]{"app.list.sync"}) == 0
                || syncState != 0) return;
        syncState = 1;
        if(appReceiver == null) {
            appReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Log.d(TAG, "onReceive " +intent.toUri(0) + ", syncState = " + syncState);
                    syncState = 0;
                    StbApp.sApp.updateTypeList();
                }
            };
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_PACKAGE_ADDED);
            filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
            filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
            filter.addDataScheme("package");
            StbApp.sApp.registerReceiver(appReceiver, filter);
        }

        // The post runs on the caller's thread while the class lock is held, so concurrent callers
        // block until it finishes.
        try {
            PackageManager pm = StbApp.sApp.getPackageManager();
            Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            JSONObject root = new JSONObject();
            root.put("accesstoken", HomedDataManager.getToken());
            JSONArray jsa = new JSONArray();
            root.put("app", jsa);

            List<ResolveInfo> rlist = pm.queryIntentActivities(mainIntent, 0);

            // Uses the same system-app filter as the grid, but not its blacklist.
            final boolean disableSystemApp = BusinessConfig.getExtIntOption("app_list.system_app", 1) == 0;
            for(final ResolveInfo info: rlist) {
                if(disableSystemApp){
                    try {
                        ApplicationInfo ai = pm.getApplicationInfo(info.activityInfo.packageName, 0);
                        if((ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0
                                || (ai.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) continue;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                JSONObject app = new JSONObject();
                app.put("name", String.valueOf(info.loadLabel(pm)));
                app.put("package", info.activityInfo.packageName);
                app.put("className", info.activityInfo.name);
                jsa.put(app);
            }

            String appPost = root.toString();
            Log.d(TAG, "maybeSyncApp post " + appPost);
            String resp = HttpUtils.syncPost(HomedAPI.SYSTEM_SET, new StringEntity(appPost, "UTF-8"));
            Log.d(TAG, "maybeSyncApp resp = " + resp);
        } catch (Exception e) {
            Log.w(TAG, "maybeSyncApp error", e);
        }finally {
            // Set to 2 even on failure, so a failed post is not retried until a package change
            // resets the state.
            syncState = 2;
        }
    }
}
