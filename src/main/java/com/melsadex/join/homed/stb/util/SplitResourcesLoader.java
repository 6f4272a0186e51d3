package com.melsadex.join.homed.stb.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.List;

/**
 * Makes the resources of plug-in APKs part of the app's resources (their paths are added to the
 * app's AssetManager).
 */
public class SplitResourcesLoader {
    static final String TAG = SplitResourcesLoader.class.getSimpleName();

    /**
     * Returns how many APKs were added.
     */
    public static int loadResources(Context base, Resources res, List<String> apkPaths) {
        int added = 0;
        try {
            AssetManager assets = res.getAssets();
            Method addAssetPath = HiddenApiReflection.findMethod(AssetManager.class, "addAssetPath", String.class);
            for (String path : apkPaths) {
                Object cookie = addAssetPath.invoke(assets, path);
                Log.d(TAG, "addAssetPath " + path + " = " + cookie);
                if (cookie instanceof Integer && (Integer) cookie != 0) {
                    added++;
                }
            }
            // the configuration is applied again so that the new packages are resolved
            res.updateConfiguration(res.getConfiguration(), res.getDisplayMetrics());
        } catch (Exception e) {
            Log.w(TAG, "loadResources " + apkPaths, e);
        }
        return added;
    }
}
