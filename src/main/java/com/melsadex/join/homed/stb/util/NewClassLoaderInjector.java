/*
 * Builds a DexClassLoader over a list of dex files and, when asked, makes it the app's class
 * loader. The files are joined into one class path in list order, optimized output goes to
 * dexOptDir, and native libraries resolve from the app's library directory. Replacement unwraps
 * the context down to its innermost base, swaps the loader held in that context's mPackageInfo,
 * and sets the current thread's context loader.
 */
package com.melsadex.join.homed.stb.util;

import android.content.Context;
import android.util.Log;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

/**
 * Loads the app from a new class loader holding the patch's dex files first (then the base APK):
 * the new loader takes the place of the app's in its LoadedApk and on the current thread.
 */
public class NewClassLoaderInjector {
    static final String TAG = NewClassLoaderInjector.class.getSimpleName();

    public static ClassLoader inject(Context app, ClassLoader oldClassLoader, File dexOptDir, boolean replaceAppLoader,
                                     List<File> dexFiles) throws Exception {
        StringBuilder path = new StringBuilder();
        for (File f : dexFiles) {
            // Separators go only between entries, so one file gives a bare path and an empty list
            // gives an empty class path.
            if (path.length() > 0) path.append(File.pathSeparator);
            path.append(f.getAbsolutePath());
        }
        if (!dexOptDir.exists()) {
            dexOptDir.mkdirs();
        }
        String libPath = app.getApplicationInfo().nativeLibraryDir;
        // The parent is the old loader's parent, not the old loader, so a class present in
        // dexFiles is not first taken from the old loader.
        ClassLoader loader = new DexClassLoader(path.toString(), dexOptDir.getAbsolutePath(), libPath, oldClassLoader.getParent());
        if (replaceAppLoader) {
            Context base = app;
            while (base instanceof android.content.ContextWrapper && ((android.content.ContextWrapper) base).getBaseContext() != null) {
                base = ((android.content.ContextWrapper) base).getBaseContext();
            }
            Field packageInfo = HiddenApiReflection.findField(base, "mPackageInfo");
            Object loadedApk = packageInfo.get(base);
            if (loadedApk != null) {
                HiddenApiReflection.findField(loadedApk, "mClassLoader").set(loadedApk, loader);
            }
            Thread.currentThread().setContextClassLoader(loader);
        }
        Log.d(TAG, "inject " + path + " -> " + loader);
        return loader;
    }
}
