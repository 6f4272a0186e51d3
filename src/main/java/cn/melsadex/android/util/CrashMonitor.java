/*
 * Writes diagnostics to a PrintWriter and chains extra uncaught-exception handlers in front of the
 * process default handler. The first call to addUncaughtExceptionHandler installs a dispatcher as
 * the default handler; the dispatcher runs the registered handlers in order of registration, then
 * the handler that was default before. Each print method writes one section, the thread dump
 * without a header, and flushes the writer, so they can be called in any order onto one report.
 */
package cn.melsadex.android.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Debug;
import android.os.Process;
import android.util.DisplayMetrics;

import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Diagnostics written to a report: app, device, network and threads; and extra handlers for
 * uncaught exceptions.
 */
public class CrashMonitor {
    /**
     * CopyOnWriteArrayList lets the dispatcher iterate while another thread adds a handler,
     * without ConcurrentModificationException.
     */
    private static final List<Thread.UncaughtExceptionHandler> sHandlers = new CopyOnWriteArrayList<>();
    /**
     * The handler that was default before the dispatcher went in; null until the first
     * registration.
     */
    private static Thread.UncaughtExceptionHandler sDefaultHandler;

    /**
     * Calls h with every uncaught exception, before the handler that was installed before.
     */
    public static synchronized void addUncaughtExceptionHandler(Thread.UncaughtExceptionHandler h) {
        // A handler already registered is ignored, so it runs once per exception.
        if (sHandlers.contains(h)) {
            return;
        }
        sHandlers.add(h);
        if (sDefaultHandler == null) {
            // Saved before being replaced so the dispatcher can still pass each exception on to
            // it.
            sDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread t, Throwable e) {
                    for (Thread.UncaughtExceptionHandler handler : sHandlers) {
                        // A handler that throws is ignored so the later ones and the saved default
                        // still run.
                        try {
                            handler.uncaughtException(t, e);
                        } catch (Throwable ignored) {
                        }
                    }
                    // The saved default runs last, after every registered handler.
                    if (sDefaultHandler != null) {
                        sDefaultHandler.uncaughtException(t, e);
                    }
                }
            });
        }
    }

    /**
     * Without a context only the time, pid, uid and heap lines are written.
     */
    public static void printAppInfo(PrintWriter pw, Context ctx) {
        pw.println("------- app -------");
        pw.println("time: " + new Date());
        pw.println("pid: " + Process.myPid() + ", uid: " + Process.myUid());
        if (ctx != null) {
            pw.println("package: " + ctx.getPackageName());
            try {
                PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
                pw.println("version: " + pi.versionName + " (" + pi.versionCode + ")");
            } catch (Exception e) {
                pw.println("version: unknown, " + e);
            }
            ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null) {
                ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
                am.getMemoryInfo(mi);
                // Sizes are whole kilobytes by integer division; the memory class is in megabytes.
                pw.println("memory: avail " + mi.availMem / 1024 + "K of " + mi.totalMem / 1024 + "K, low=" + mi.lowMemory
                        + ", class " + am.getMemoryClass() + "M");
            }
        }
        Runtime rt = Runtime.getRuntime();
        // Used Java heap is total minus free; the native heap figure is counted apart from it.
        pw.println("heap: used " + (rt.totalMemory() - rt.freeMemory()) / 1024 + "K, max " + rt.maxMemory() / 1024
                + "K, native " + Debug.getNativeHeapAllocatedSize() / 1024 + "K");
        pw.flush();
    }

    public static void printDeviceInformation(PrintWriter pw, Context ctx) {
        pw.println("------- device -------");
        pw.println("model: " + Build.MANUFACTURER + " " + Build.MODEL + " (" + Build.DEVICE + "/" + Build.HARDWARE + ")");
        pw.println("android: " + Build.VERSION.RELEASE + " sdk " + Build.VERSION.SDK_INT);
        pw.println("fingerprint: " + Build.FINGERPRINT);
        pw.println("abis: " + String.join(",", Build.SUPPORTED_ABIS));
        if (ctx != null) {
            DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
            pw.println("display: " + dm.widthPixels + "x" + dm.heightPixels + ", density " + dm.density + " (" + dm.densityDpi + "dpi)");
        }
        pw.flush();
    }

    public static void printNetworkInformation(PrintWriter pw) {
        pw.println("------- network -------");
        // Writes one line per interface: name, MAC in hex if known, up or down, then every
        // address.
        for (NetworkInterface ni : Collections.list(NetUtils.getNetworkInterfaces())) {
            StringBuilder sb = new StringBuilder(ni.getName());
            byte[] mac = NetUtils.getMac(ni);
            if (mac != null) {
                sb.append(" mac=").append(StringUtils.toHex(mac));
            }
            try {
                // isUp may throw SocketException; the state is then left out of the line.
                sb.append(ni.isUp() ? " up" : " down");
            } catch (Exception ignored) {
            }
            for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
                sb.append(' ').append(addr.getHostAddress());
            }
            pw.println(sb);
        }
        pw.flush();
    }

    public static void printThreadStack(PrintWriter pw) {
        // Takes a snapshot of the live threads and writes each with its stack, one blank line
        // apart.
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            Thread t = e.getKey();
            pw.println("\"" + t.getName() + "\" prio=" + t.getPriority() + " tid=" + t.getId() + " " + t.getState());
            for (StackTraceElement el : e.getValue()) {
                pw.println("    at " + el);
            }
            pw.println();
        }
        pw.flush();
    }
}
