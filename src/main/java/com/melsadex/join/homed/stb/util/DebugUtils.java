/*
 * Writes a plain-text memory and thread report for the running process to the given writer, one
 * "Name: value" line per metric. It mixes per-process figures from Debug, Java heap figures from
 * Runtime, device-wide figures from ActivityManager, and the current and maximum sizes reported by
 * SharedImageFetcher and RalleTro.
 */
package com.melsadex.join.homed.stb.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Debug;

import cn.melsadex.android.net.imgcache.SharedImageFetcher;

import com.ralletro.RalleTro;

import java.io.PrintWriter;

public class DebugUtils {
    public static void printMemInfo(PrintWriter out, Context ctx) {
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        android.os.Debug.MemoryInfo mem = new Debug.MemoryInfo();
        Debug.getMemoryInfo(mem);
        
        out.println("Model:" + Build.MODEL);
        // Debug.MemoryInfo totals are in kilobytes, so one division by 1024 gives megabytes,
        // whereas the native heap and Runtime values are bytes and need two.
        out.println("TotalPss: " + mem.getTotalPss() / 1024 + "MB");
        out.println("TotalPrivateDirty: " + mem.getTotalPrivateDirty() / 1024 + "MB");
        out.println("TotalSharedDirty: " + mem.getTotalSharedDirty() / 1024 + "MB");
        out.println("NativeHeapAllocatedSize: " + Debug.getNativeHeapAllocatedSize()/1024/1024 + "MB");
        out.println("NativeHeapSize: " + Debug.getNativeHeapSize() / 1024/1024 + "MB");
        
        Runtime runtime = Runtime.getRuntime();
        long totalMemMB = runtime.totalMemory() / 1024 / 1024;
        long usedMemInMB = (runtime.totalMemory() - runtime.freeMemory()) / 1024 / 1024;
        long maxHeapSizeInMB = runtime.maxMemory() / 1024 / 1024;
        // Headroom before the heap limit, which counts memory not yet reserved from the system: a
        // max of 256MB with 40MB used prints 216MB. Each value is truncated by integer division
        // before the subtraction.
        long availHeapSizeInMB = maxHeapSizeInMB - usedMemInMB;
        out.println("TotalHeapMemory: " + totalMemMB+"MB");
        out.println("UsedHeapMemory: " + usedMemInMB+"MB");
        
        out.println("MemoryClass: " + am.getMemoryClass() + "MB");
        out.println("LargeMemoryClass: " + am.getLargeMemoryClass() + "MB");
        
        out.println("MaxMemory: " + maxHeapSizeInMB + "MB");
        out.println("AvailableMemory: " + availHeapSizeInMB + "MB");
        
        // Any failure in this block is swallowed so the bitmap and thread lines below still print.
        try {
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(memoryInfo);

            out.println("FreeMemory: " + memoryInfo.availMem / 1024 / 1024 + "MB");
            
            // MemoryInfo.totalMem exists only from API 16, so older devices skip this line.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                out.println("TotalMemory: " + memoryInfo.totalMem / 1024 / 1024 + "MB");
            }
        } catch (Throwable e) {
        }
        
        out.println("Bitmap cache size: " 
                + SharedImageFetcher.getMemoryCacheSize()/1024/1024 + "/" + SharedImageFetcher.getMemoryCacheMaxSize()/1024/1024
                +"MB");
        
        out.println("Bitmap pool size: " 
                + RalleTro.getCurrentSize()/1024/1024 + "/" + RalleTro.getMaxSize()/1024/1024
                +"MB");
        
        // Counts active threads in the calling thread's group and its subgroups, not every thread
        // of the process.
        out.println("Thread count: " + Thread.activeCount());
    }
}
