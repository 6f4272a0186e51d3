/*
 * Presents a list of files and folders as a tree of options for TreeInputManager. Folders become
 * EnumOption entries that carry a child count and a name width, and files become Option entries
 * with icon and poster URIs looked up by extension. With a single root, that root is the only root
 * option; with several, a synthetic "$" parent groups them. Children of "$" are built on the
 * caller thread, while real folders are listed on a worker HandlerThread and the result is posted
 * back to the main looper. The constructor starts that thread and release stops it.
 */
package com.melsadex.join.homed.stb.input;

import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;

import cn.melsadex.android.CallbackT;
import cn.melsadex.android.util.StringUtils;

import com.melsadex.cloud.model.treeinput.EnumOption;
import com.melsadex.cloud.model.treeinput.Option;
import com.melsadex.join.homed.stbportal.ThemeManager;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FileInputSource implements TreeInputManager.InputSource {

    /**
     * Its size decides the root shape; an empty list takes the multi-root branch, giving "$" a
     * child count of 0 and a width of 4.
     */
    private List<File> root;
    private FilenameFilter filter;
    private Handler uiHandler = new Handler(Looper.getMainLooper());
    private final HandlerThread workThread;
    private final Handler workHandler;

    /**
     * Returns -1, 0 or 1, so (2, 5) gives -1; the sort passes its arguments swapped so that higher
     * type values come first.
     */
    public static int intCompare(int x, int y) {
        return (x < y) ? -1 : ((x == y) ? 0 : 1);
    }

    /**
     * The worker thread starts here, before any listing is requested, and keeps running until
     * release quits it.
     */
    public FileInputSource(List<File> list) {
        root = list;

        workThread = new HandlerThread(FileInputSource.class.getSimpleName());
        workThread.start();
        workHandler = new Handler(workThread.getLooper());
    }

    public FileInputSource(String path) {
        this(Collections.singletonList(new File(path)));
    }

    /**
     * Returns this for chaining; the filter applies to every later listFiles call, including the
     * child counts computed in from.
     */
    public FileInputSource filter(FilenameFilter filter) {
        this.filter = filter;
        return this;
    }

    /**
     * A null listing (not a directory, or an I/O failure) yields an empty list; entries are sorted
     * by type descending, then by name ignoring case.
     */
    private List<Option> fromFolder(File file) {
        List<Option> list = new ArrayList<>();
        File[] files;
        if (filter != null) {
            files = file.listFiles(filter);
        } else {
            files = file.listFiles();
        }
        if (files != null) {
            for (File f : files) {
                list.add(from(f));
            }
        }
        Collections.sort(list, (o1, o2) -> {
            int ret = intCompare(o2.type, o1.type);
            if (ret == 0) {
                ret = StringUtils.compareIgnoreCase(o1.name, o2.name);
            }
            return ret;
        });
        return list;
    }

    /**
     * Returns the longest display name plus one, with at least 3 before the +1, but stops at the
     * first name of 10 or more characters and returns 10. For example, names "a" and "report" give
     * 7, an empty array gives 4, and "longfilename" gives 10.
     */
    private int getMaxEms(File[] files) {
        int maxEms = 10; //防止标题过长，超过指定长度后直接指定为总长度
        int ems = 3; //最小ems

        for (File file : files) {
            String name = getFileName(file);
            if (name.length() >= maxEms) {
                return maxEms;
            }
            ems = Math.max(ems, name.length());
        }
        return ems + 1;
    }

    /**
     * Directories keep their whole name, while files lose everything from the last dot:
     * "movie.tar.gz" becomes "movie.tar" and ".hidden" becomes an empty name.
     */
    String getFileName(File file) {
        if (file.isDirectory()) {
            return file.getName();
        } else {
            String name = file.getName();
            int dot = name.lastIndexOf(".");
            if (dot != -1) {
                name = name.substring(0, dot);
            }
            return name;
        }
    }

    /**
     * Listing a folder here to count its children does disk I/O on whichever thread calls this; a
     * failed listing gives a count of 0 and a width of 2.
     */
    private Option from(File file) {
        if (file.isDirectory()) {
            EnumOption option = new EnumOption();
            option.id = file.getAbsolutePath();
            option.name = file.getName();
            option.icon = toUri(ThemeManager.mainTheme.getImgCacheFile("folder.icon"));
            File[] files;
            if (filter != null) {
                files = file.listFiles(filter);
            } else {
                files = file.listFiles();
            }
            option.child_count = files != null ? files.length : 0;
            option.child_name_max_ems = files != null ? getMaxEms(files) : 2;

            return option;
        } else {
            Option option = new Option();
            option.id = file.getAbsolutePath();
            String name = file.getName();
            String ext = "";
            int dot = name.lastIndexOf(".");
            if (dot != -1) {
                ext = name.substring(dot + 1);
                name = name.substring(0, dot);
            }
            option.name = name;
            option.icon = toUri(ThemeManager.mainTheme.getImgCacheFile("file.icon." + ext, "file.icon_default"));
            option.poster = toUri(ThemeManager.mainTheme.getImgCacheFile("file.poster." + ext, "file.poster_default"));
            return option;
        }
    }

    /**
     * Null or empty paths come back unchanged; any other path becomes a file-scheme URI string.
     */
    private String toUri(String file) {
        if (TextUtils.isEmpty(file)) {
            return file;
        }
        return Uri.fromFile(new File(file)).toString();
    }

    @Override
    public void getRootOptions(String sid, CallbackT<TreeInputManager.ResultData> result) {
        // The "$" id is the marker that getChildOptions checks to return the roots themselves.
        if (root.size() == 1) {
            result.onCallback(0, new TreeInputManager.ResultData(Collections.singletonList(from(root.get(0)))));
        } else {
            EnumOption op = new EnumOption();
            op.id = "$";
            op.name = "";
            op.child_count = root.size();
            op.child_name_max_ems = getMaxEms(root.toArray(new File[0]));
            result.onCallback(0, new TreeInputManager.ResultData(Collections.singletonList(op)));
        }
    }

    @Override
    public void getChildOptions(String contextId, EnumOption parent, CallbackT<TreeInputManager.ResultData> callback) {
        // Root children are built and delivered synchronously, while folder contents arrive later
        // on the main thread through uiHandler.
        if ("$".equals(parent.id)) {
            List<Option> list = new ArrayList<>();
            for (File f : root) {
                list.add(from(f));
            }
            callback.onCallback(0, new TreeInputManager.ResultData(list));
        } else {
            workHandler.post(() -> {
                TreeInputManager.ResultData resultData = new TreeInputManager.ResultData(fromFolder(new File(parent.id)));
                uiHandler.post(() -> callback.onCallback(0, resultData));
            });
        }
    }

    @Override
    public String getOption(String optKey) {
        // Only "ui_type" is answered; every other key gives null.
        if ("ui_type".equals(optKey)) { //用于指定输入配置的窗口类型
            return "host";
        }
        return null;
    }

    @Override
    public void release() {
        // Pending listings are dropped before the looper quits.
        workHandler.removeCallbacksAndMessages(null);
        workThread.quit();
    }
}
