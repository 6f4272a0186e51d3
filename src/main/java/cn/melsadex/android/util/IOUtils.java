package cn.melsadex.android.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import cn.melsadex.android.Log;

/**
 * File and stream helpers.
 */
public class IOUtils {
    static final String TAG = IOUtils.class.getSimpleName();
    static final int BUFFER_SIZE = 8192;

    public interface ICopyProgress {
        /**
         * @param current bytes copied so far
         * @param tag     the tag given to the copy
         */
        void onProgress(long current, int tag);
    }

    public static void closeSilently(AutoCloseable c) {
        if (c != null) {
            try {
                c.close();
            } catch (Exception ignored) {
            }
        }
    }

    public static long streamCopy(InputStream in, OutputStream out) throws IOException {
        return streamCopy(in, out, false, null, 0);
    }

    /**
     * @param close closes both streams when done, also on failure
     */
    public static long streamCopy(InputStream in, OutputStream out, boolean close) throws IOException {
        return streamCopy(in, out, close, null, 0);
    }

    public static long streamCopy(InputStream in, OutputStream out, ICopyProgress progress) throws IOException {
        return streamCopy(in, out, false, progress, 0);
    }

    /**
     * Copies in to out until the end of in, and flushes out.
     *
     * @return the number of bytes copied
     */
    public static long streamCopy(InputStream in, OutputStream out, boolean close, ICopyProgress progress, int tag)
            throws IOException {
        try {
            byte[] buf = new byte[BUFFER_SIZE];
            long total = 0;
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
                total += n;
                if (progress != null) {
                    progress.onProgress(total, tag);
                }
            }
            out.flush();
            return total;
        } finally {
            if (close) {
                closeSilently(in);
                closeSilently(out);
            }
        }
    }

    public static byte[] IS2ByteArray(InputStream in) throws IOException {
        ByteArrayOutputStream bao = new ByteArrayOutputStream();
        streamCopy(in, bao, true);
        return bao.toByteArray();
    }

    public static String IS2String(InputStream in, String charset) throws IOException {
        return new String(IS2ByteArray(in), charset);
    }

    /**
     * @return the file's text, or null when it cannot be read
     */
    public static String loadFileText(String path, String charset) {
        try {
            return IS2String(new FileInputStream(path), charset);
        } catch (IOException e) {
            Log.w(TAG, "loadFileText " + path + ", " + e);
            return null;
        }
    }

    public static boolean saveText2File(String text, String path) {
        return saveText2File(text, path, false);
    }

    /**
     * Writes text (UTF-8) to path, replacing the file.
     *
     * @param sync waits until the data is on the storage device
     */
    public static boolean saveText2File(String text, String path, boolean sync) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(path);
            out.write(text.getBytes("UTF-8"));
            out.flush();
            if (sync) {
                out.getFD().sync();
            }
            return true;
        } catch (IOException e) {
            Log.w(TAG, "saveText2File " + path + ", " + e);
            return false;
        } finally {
            closeSilently(out);
        }
    }

    public static boolean fileCopy(File src, File dst) throws IOException {
        return fileCopy(src, dst, false);
    }

    /**
     * @param sync waits until the copy is on the storage device
     */
    public static boolean fileCopy(File src, File dst, boolean sync) throws IOException {
        FileInputStream in = new FileInputStream(src);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(dst);
            streamCopy(in, out);
            if (sync) {
                out.getFD().sync();
            }
            return true;
        } finally {
            closeSilently(in);
            closeSilently(out);
        }
    }

    /**
     * Copies a file, or a folder with all it holds, to dst.
     *
     * @return false when any part failed
     */
    public static boolean copyRecursive(File src, File dst) {
        if (src.isDirectory()) {
            if (!dst.isDirectory() && !dst.mkdirs()) {
                return false;
            }
            File[] files = src.listFiles();
            if (files != null) {
                for (File f : files) {
                    if (!copyRecursive(f, new File(dst, f.getName()))) {
                        return false;
                    }
                }
            }
            return true;
        }
        try {
            return fileCopy(src, dst);
        } catch (IOException e) {
            Log.w(TAG, "copyRecursive " + src + ", " + e);
            return false;
        }
    }

    public static boolean deleteRecursive(File f) {
        return deleteRecursive(f, true);
    }

    /**
     * Deletes what a folder holds, and the folder itself when deleteSelf is set. A file is
     * deleted when deleteSelf is set.
     *
     * @return false when something could not be deleted
     */
    public static boolean deleteRecursive(File f, boolean deleteSelf) {
        if (f == null || !f.exists()) {
            return true;
        }
        boolean ok = true;
        if (f.isDirectory()) {
            File[] files = f.listFiles();
            if (files != null) {
                for (File child : files) {
                    ok &= deleteRecursive(child, true);
                }
            }
        }
        if (deleteSelf) {
            ok &= f.delete();
        }
        return ok;
    }

    /**
     * @return the bytes this process may still write under dir
     */
    public static long getUsableSpace(File dir) {
        return dir.getUsableSpace();
    }

    /**
     * Reads an "asset://path" or "file://path" url.
     *
     * @param saveTo receives the bytes when not null; otherwise the text is returned
     * @return the text in charset, or null when it went to saveTo
     */
    public static String syncGet(Context ctx, String url, String charset, OutputStream saveTo) throws IOException {
        InputStream in;
        if (url.startsWith("asset://")) {
            in = ctx.getAssets().open(url.substring("asset://".length()));
        } else if (url.startsWith("file://")) {
            in = new FileInputStream(url.substring("file://".length()));
        } else {
            throw new IOException("unsupported url " + url);
        }
        if (saveTo != null) {
            streamCopy(in, saveTo);
            closeSilently(in);
            return null;
        }
        return IS2String(in, charset);
    }
}
