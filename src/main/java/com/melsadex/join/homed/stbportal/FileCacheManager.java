/*
 * Mirrors a list of remote files into a local folder on one background thread, and records each
 * file's version in a ".versions" properties file that is loaded at construction and rewritten
 * after each sync. setFileList sorts the list and hands it over through the synchronized pending
 * field. The worker gets work only from takePending, which clears worker once nothing is left, so
 * a later call starts a fresh thread. sync refreshes stale files through download, which writes to
 * a ".tmp" sibling and renames it into place. It then deletes unlisted files and posts the
 * completion event. getLocalPath and getInputStream serve readers and treat zero-length files as
 * absent.
 */
package com.melsadex.join.homed.stbportal;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import cn.melsadex.android.net.imgcache.ExternalFileCacheExt;
import cn.melsadex.android.net.imgcache.ImageFetcher;
import cn.melsadex.android.otto.OttoUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * Keeps the theme's files (images, fonts, music) in one folder, one file per url, named after the
 * url's last path segment. setFileList downloads, highest priority first, each file that is missing
 * or of another version, drops the files no longer listed and then posts OttoFileCacheComplete. The
 * image loader reads the same files by base name through ExternalFileCacheExt.
 */
public class FileCacheManager implements ExternalFileCacheExt {
    static final String TAG = FileCacheManager.class.getSimpleName();
    static final String VERSIONS = ".versions";

    public interface FileItem {
        String getFileUrl();

        int getVersion();

        int getPriority();
    }

    /**
     * Posted on the UI thread after a sync has run through its list.
     */
    public static class OttoFileCacheComplete {
    }

    private final File folder;
    private final Properties versions = new Properties();
    /**
     * Holds the newest list the worker has not yet taken, or null when there is none; it is read
     * and written only under this object's lock.
     */
    private List<FileItem> pending;
    /**
     * Non-null exactly while a worker thread runs. setFileList sets it and takePending clears it,
     * and both do so under the same lock.
     */
    private Thread worker;

    public FileCacheManager(File folder) {
        this.folder = folder;
        if (!folder.exists()) {
            folder.mkdirs();
        }
        // If the versions file is missing or cannot be read, versions stays empty, so every listed
        // file counts as stale on the next sync.
        File f = new File(folder, VERSIONS);
        if (f.exists()) {
            try (InputStream in = new FileInputStream(f)) {
                versions.load(in);
            } catch (IOException e) {
                Log.w(TAG, "failed to read versions", e);
            }
        }
    }

    static String baseName(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        // Only the last path segment names the file, so the query string is ignored, and two urls
        // that end in the same segment share one cached file.
        String name = Uri.parse(url).getLastPathSegment();
        return TextUtils.isEmpty(name) ? null : name;
    }

    /**
     * The file that holds (or will hold) the url; it need not exist yet. Null for an empty url.
     */
    public File getCacheFile(String url) {
        String name = baseName(url);
        return name == null ? null : new File(folder, name);
    }

    @Override
    public InputStream getInputStream(String fileBaseName) {
        String path = getLocalPath(fileBaseName);
        try {
            return path == null ? null : new FileInputStream(path);
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public String getLocalPath(String fileBaseName) {
        if (TextUtils.isEmpty(fileBaseName)) {
            return null;
        }
        File f = new File(folder, fileBaseName);
        // length() is 0 both for a missing file and for an empty one, so either case counts as not
        // cached and gives null.
        return f.length() > 0 ? f.getAbsolutePath() : null;
    }

    /**
     * Starts syncing the folder to the list. A list given while a sync runs replaces the rest of the
     * running one.
     */
    public synchronized void setFileList(List<? extends FileItem> items, final ImageFetcher fetcher) {
        List<FileItem> list = new ArrayList<FileItem>(items);
        Collections.sort(list, new Comparator<FileItem>() {
            @Override
            public int compare(FileItem a, FileItem b) {
                // Sorts in descending priority, so an item with priority 5 is downloaded before
                // one with priority 1.
                return b.getPriority() - a.getPriority();
            }
        });
        // Overwrites any list the worker has not taken yet. A running worker picks this list up
        // after its current sync, so no second thread is started.
        pending = list;
        if (worker != null) {
            return;
        }
        worker = new Thread("FileCacheManager") {
            @Override
            public void run() {
                List<FileItem> todo;
                while ((todo = takePending()) != null) {
                    sync(todo, fetcher);
                }
            }
        };
        worker.start();
    }

    private synchronized List<FileItem> takePending() {
        List<FileItem> todo = pending;
        pending = null;
        // Clearing worker under the lock that setFileList also holds means a list set after this
        // check finds worker null and starts a new thread, so it is never left untaken.
        if (todo == null) {
            worker = null;
        }
        return todo;
    }

    void sync(List<FileItem> items, ImageFetcher fetcher) {
        Set<String> names = new HashSet<String>();
        names.add(VERSIONS);
        for (FileItem item : items) {
            String url = item.getFileUrl();
            String name = baseName(url);
            // Items with no file name or with a url that is not http(s) are skipped and not added
            // to names. A file of that name left over from an earlier sync is then deleted below.
            if (name == null || !(url.startsWith("http://") || url.startsWith("https://"))) {
                continue;
            }
            names.add(name);
            File file = new File(folder, name);
            String version = String.valueOf(item.getVersion());
            // A file is current only when it is non-empty and its stored version matches. For
            // example, a stored "3" against item version 4 triggers a download.
            if (file.length() > 0 && version.equals(versions.getProperty(name))) {
                continue;
            }
            // When a download fails, the old file and its version entry stay, and the name is
            // still in names, so the file is kept and the next sync retries it.
            if (download(url, file)) {
                versions.setProperty(name, version);
                if (fetcher != null) {
                    // Drops the image loader's in-memory copy of the url, so the next load reads
                    // the new file.
                    fetcher.clearFromMemoryCache(fetcher.getBaseTask(url));
                }
            }
        }
        File[] files = folder.listFiles();
        if (files != null) {
            for (File f : files) {
                // Every unlisted file other than ".tmp" files is deleted, together with its
                // version entry.
                if (!names.contains(f.getName()) && !f.getName().endsWith(".tmp")) {
                    versions.remove(f.getName());
                    f.delete();
                }
            }
        }
        try (OutputStream out = new FileOutputStream(new File(folder, VERSIONS))) {
            versions.store(out, null);
        } catch (IOException e) {
            Log.w(TAG, "failed to write versions", e);
        }
        // Posted after every pass, even when some downloads failed.
        OttoUtils.postOnUiThread(new OttoFileCacheComplete());
    }

    static boolean download(String url, File file) {
        // The body goes to "<name>.tmp" and is renamed only after it has been read in full, so
        // readers never see a partial file under the real name.
        File tmp = new File(file.getPath() + ".tmp");
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            // Any status other than 200 counts as a failure.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.w(TAG, "download " + url + " failed, code=" + conn.getResponseCode());
                return false;
            }
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(tmp)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
            }
            return tmp.renameTo(file);
        } catch (IOException e) {
            Log.w(TAG, "download " + url + " failed", e);
            return false;
        } finally {
            // Removes a leftover partial file after a failure; after a successful rename the temp
            // no longer exists.
            tmp.delete();
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
