// Stand-in for the vendor toolkit (com.sunrain.toolkit), which no registry serves: the members the
// ES SDK files call, written from their calls.
package com.sunrain.toolkit.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ByteArrayOutputStream;

public final class FileIOUtils {
    /** Writes the stream to the file and closes it; false on failure. */
    public static boolean writeFileFromIS(File file, InputStream is) {
        try {
            File parent = file.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            FileUtils.copy(is, new FileOutputStream(file));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** The file's text as UTF-8, or null when it can't be read. */
    public static String readFile2String(File file) {
        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            FileUtils.copy(new FileInputStream(file), os);
            return os.toString("UTF-8");
        } catch (IOException e) {
            return null;
        }
    }
}
