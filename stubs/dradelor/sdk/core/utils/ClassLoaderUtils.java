// Stand-in for the ES SDK core (vendor code no registry serves): what the first-commit ES SDK
// files call, written from their calls.
package dradelor.sdk.core.utils;

import android.content.Context;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

public class ClassLoaderUtils {
    /** Puts dir first among the folders the app's class loader loads native libraries from. */
    @SuppressWarnings("unchecked")
    public static void addNativeLibraryDir(Context context, File dir) {
        try {
            Field pathListField = Class.forName("dalvik.system.BaseDexClassLoader").getDeclaredField("pathList");
            pathListField.setAccessible(true);
            Object pathList = pathListField.get(context.getClassLoader());
            Field dirsField = pathList.getClass().getDeclaredField("nativeLibraryDirectories");
            dirsField.setAccessible(true);
            ((List<File>) dirsField.get(pathList)).add(0, dir);
        } catch (Exception e) {
            throw new IllegalStateException("can't add native library folder " + dir, e);
        }
    }
}
