/*
 * Hosts one child activity inside this ActivityGroup under the id "main", chosen by the extras of
 * the launching intent. When a "_dex_" extra is present, DexManager loads that item asynchronously
 * and its entry class is started with the item's class loader. Otherwise the "_class_" extra names
 * a class that is started with the host's own class loader. Both paths go through wrapIntent,
 * whose IntentWrapper builds activity info when the package manager resolves none. onCreate and
 * onNewIntent both call handleIntent, so a reused instance swaps its child for each new intent.
 */
package com.melsadex.join.homed.stb.external;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Window;

import com.melsadex.join.homed.stb.DexManager;
import com.melsadex.join.topway.homed.live.Messager;

public class BaseHostStubActivity extends ActivityGroup {

    /**
     * Built from the runtime class, so log lines from each subclass carry that subclass's name.
     */
    protected String TAG = getClass().getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes later getIntent calls return this newest intent rather
        // than the one that created the activity.
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * Class of the child last started on the "_class_" path, used to tell a class switch from a
     * repeat; the dex path never updates it.
     */
    protected String lastClassName;

    /**
     * A non-empty "_dex_" takes priority, so "_class_" is ignored whenever both extras are
     * present.
     */
    private void handleIntent(Intent intent) {
        Log.d(TAG, "handleIntent intent=" + intent.toUri(0));
        String dexUrl = intent.getStringExtra("_dex_");
        if (!TextUtils.isEmpty(dexUrl)) {
            // On failure the message is shown for 3000 and the host finishes; on success
            // runOnUiThread makes the child start on the main thread whichever thread delivers the
            // callback.
            DexManager.sMe.loadAppItem(this, dexUrl, new DexManager.ProgressAppItemResultListener() {
                @Override
                public void onStageProgress(int stage, int stageProgress) {
                    Log.d(TAG, "onStageProgress stage=" + stage + ", stageProgress=" + stageProgress);
                }

                @Override
                public void onAppItemLoaded(boolean success, DexManager.AppItem item, ClassLoader classLoader) {
                    if (!success) {
                        Messager.show("应用加载失败", 3000);
                        finish();
                    } else {
                        // the item's entry is the activity to host, from the item's class loader
                        Intent childIntent = new Intent(intent).setClassName(getPackageName(), item.entry);
                        runOnUiThread(() -> switchActivity("main", childIntent, classLoader));
                    }
                }
            });
        } else {
            // A null extras bundle is replaced by an empty one, so putExtras below always gets a
            // bundle.
            Bundle extras = intent.getExtras();
            if (extras == null) {
                extras = new Bundle();
            }
            String clsName = intent.getStringExtra("_class_");
            // With neither a dex url nor a class name there is nothing to host, so the activity
            // closes.
            if (TextUtils.isEmpty(clsName)) {
                finish();
            } else {
                // Only a change of class destroys the old "main" child, so the new class gets a
                // fresh instance under the same id; repeating the same class keeps the existing
                // record.
                if (lastClassName != null && !lastClassName.equals(clsName)) {
                    getLocalActivityManager().destroyActivity("main", true);
                }
                lastClassName = clsName;
                // The child intent carries only the target class and the extras, not the action,
                // data or flags of the launching intent.
                Intent childIntent = new Intent();
                childIntent.setClassName(getPackageName(), clsName);
                childIntent.putExtras(extras);

                switchActivity("main", childIntent);
            }
        }
    }

    /**
     * Starts the child with the host's class loader, calls dispatchStop on the local manager when
     * the current activity changed, then shows the child's decor view as this activity's content.
     */
    private void switchActivity(String id, Intent intent) {
        Log.d(TAG, "switchActivity id=" + id + ", classLoader = " + getClassLoader());

        Activity prev = getCurrentActivity();
        Window window = getLocalActivityManager().startActivity(id, wrapIntent(intent, getClassLoader()));
        Activity current = getCurrentActivity();
        if (prev != current) {
            getLocalActivityManager().dispatchStop();
        }
        setContentView(window.getDecorView());
    }

    /**
     * Same sequence as the other overload, except the wrapped intent is given the class loader of
     * the loaded dex item.
     */
    private void switchActivity(String id, Intent intent, ClassLoader classLoader) {
        Log.d(TAG, "switchActivity id=" + id);
        Activity prev = getCurrentActivity();
        Window window = getLocalActivityManager().startActivity(id, wrapIntent(intent, classLoader));
        Activity current = getCurrentActivity();
        if (prev != current) {
            getLocalActivityManager().dispatchStop();
        }
        setContentView(window.getDecorView());
    }

    /**
     * An intent that is already an IntentWrapper is returned as is, so its class loader is never
     * replaced.
     */
    private Intent wrapIntent(Intent intent, ClassLoader classLoader) {
        if (!(intent instanceof IntentWrapper)) {
            intent = new IntentWrapper(intent, classLoader);
        }
        return intent;
    }

    /**
     * Intent copy that also holds a class loader and supplies activity info for components the
     * package manager does not know.
     */
    private class IntentWrapper extends Intent {

        private ClassLoader cl;

        public IntentWrapper(Intent intent, ClassLoader classLoader) {
            super(intent);
            cl = classLoader;
        }

        /**
         * Returns the package manager's answer when it has one; the built info is used only when
         * that answer is null and a component is set, otherwise null is returned.
         */
        @Override
        public ActivityInfo resolveActivityInfo(PackageManager packageManager, int flags) {
            ActivityInfo ai = super.resolveActivityInfo(packageManager, flags);
            Log.d(TAG, "resolveActivityInfo component= " + getComponent());
            if (ai == null && getComponent() != null) {
                // the component is not declared in the manifest, build its info from the host application
                ai = new ActivityInfo();
                ai.name = getComponent().getClassName();
                ai.packageName = getComponent().getPackageName();
                ai.applicationInfo = getApplicationInfo();
                ai.taskAffinity = ai.applicationInfo.taskAffinity;
                ai.processName = ai.applicationInfo.processName;
                ai.flags = 512;

            }
            return ai;
        }
    }
}
