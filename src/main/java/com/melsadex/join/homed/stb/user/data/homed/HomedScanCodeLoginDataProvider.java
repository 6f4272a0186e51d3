/*
 * Adds nothing to CommonDataProvider_27 beyond a debug log when the content list is requested.
 */
package com.melsadex.join.homed.stb.user.data.homed;

import android.util.Log;

import com.melsadex.join.homed.stb.user.data.CommonDataProvider_27;

public class HomedScanCodeLoginDataProvider extends CommonDataProvider_27 {

    private static final String TAG = HomedScanCodeLoginDataProvider.class.getSimpleName();

    @Override
    public void getCurrentContentList() {
        super.getCurrentContentList();
        Log.d(TAG, "getCurrentContentList");
    }
}
