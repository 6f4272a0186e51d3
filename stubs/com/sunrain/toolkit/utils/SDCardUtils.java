// Stand-in for the vendor toolkit (com.sunrain.toolkit), which no registry serves: the members the
// ES SDK files call, written from their calls.
package com.sunrain.toolkit.utils;

import android.os.Environment;
import android.os.StatFs;

public final class SDCardUtils {
    public static long getExternalTotalSize() {
        StatFs fs = new StatFs(Environment.getExternalStorageDirectory().getPath());
        return fs.getTotalBytes();
    }
}
