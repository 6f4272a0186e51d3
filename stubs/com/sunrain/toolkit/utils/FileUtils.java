// Stand-in for the vendor toolkit (com.sunrain.toolkit), which no registry serves: the members the
// ES SDK files call, written from their calls.
package com.sunrain.toolkit.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class FileUtils {
    /** Deletes a file or a folder with all it holds; true when nothing is left. */
    public static boolean delete(File file) {
        if (file == null) {
            return false;
        }
        File[] children = file.listFiles();
        if (children != null) {
            for (File c : children) {
                delete(c);
            }
        }
        return file.delete() || !file.exists();
    }

    public static boolean createOrExistsDir(File dir) {
        return dir != null && (dir.isDirectory() || dir.mkdirs());
    }

    /** Copies and closes both streams. */
    public static void copy(InputStream is, OutputStream os) throws IOException {
        try {
            byte[] buf = new byte[8192];
            int n;
            while ((n = is.read(buf)) != -1) {
                os.write(buf, 0, n);
            }
        } finally {
            is.close();
            os.close();
        }
    }
}
