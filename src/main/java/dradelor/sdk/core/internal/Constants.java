package dradelor.sdk.core.internal;

import java.io.File;

/**
 * Where the SDK keeps its files in the host app's private storage.
 */
public class Constants {
    /** One folder per ES app package, holding its versions. */
    public static File getAppsDir() {
        return new File(EsContext.get().getContext().getFilesDir(), "es/apps");
    }

    /** The native libraries the SDK downloads, by package, ABI and version. */
    public static File getSoDir() {
        return new File(EsContext.get().getContext().getFilesDir(), "es/so");
    }
}
