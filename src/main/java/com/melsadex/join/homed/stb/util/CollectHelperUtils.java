/*
 * Builds one column-tracking record for a top-bar button and hands it to AppICHelper. The column
 * id and name come from HomedDataManager, and the navigate name comes from the button's
 * "collectText" option. A static timestamp pairs a leave event with the time of the previous call.
 */
package com.melsadex.join.homed.stb.util;

import android.content.Context;
import android.util.Log;

import com.melsadex.join.homed.stb.AppICHelper;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stbportal.ThemeManager;

/**
 * 点击标签采集
 */


public class CollectHelperUtils {
    private static final String TAG = CollectHelperUtils.class.getSimpleName();
    /**
     * Shared across all calls; 0 means no collection has happened yet.
     */
    protected static long lastStartTime = 0;//用来记录上一次采集的时间

    public static void collectTopBtnWidget(ThemeManager.ButtonItem item, String operateType, int isLeaveLabel, Context context) {
        String navigateName = null;
        // Without an item or options, the navigate name stays null.
        if (item != null && item.options != null){
            navigateName = item.options.get("collectText");
            Log.d(TAG, "collectTopBtnWidget: navigateName = "+navigateName);
        }

        AppICHelper.Action colunmAction = AppICHelper.me.setColumAction(40, 1, 0l, 0, "1", "", 1, "4", "0131");
        ((AppICHelper.ColunmAction)colunmAction).drainageMode ="1";
        ((AppICHelper.ColunmAction) colunmAction).columId = HomedDataManager.getColumnID(context);
        ((AppICHelper.ColunmAction) colunmAction).columName = HomedDataManager.getColumnName(context);
        ((AppICHelper.ColunmAction) colunmAction).menuID = HomedDataManager.getColumnID(context)+"";
        ((AppICHelper.ColunmAction) colunmAction).menuName= HomedDataManager.getColumnName(context);
        ((AppICHelper.ColunmAction) colunmAction).operateType = operateType;
        long startTime;
        // An enter event (0), or the first event, starts now. A leave event (1) reuses the
        // previous call's time: enter at T1 then leave at T2 gives start T1 and end T2.
        if (isLeaveLabel == 0 || lastStartTime == 0){
            startTime = System.currentTimeMillis();
        }else {
            startTime = lastStartTime;
        }
        ((AppICHelper.ColunmAction) colunmAction).startTime = TimeHelper.getDetailTime(startTime);
        ((AppICHelper.ColunmAction) colunmAction).endTime = isLeaveLabel == 1?TimeHelper.getDetailTime(System.currentTimeMillis()):"";
        // Updated on every call, leaves included, so two leaves in a row report the first leave's
        // time as the start.
        lastStartTime = System.currentTimeMillis();
        ((AppICHelper.ColunmAction) colunmAction).navigateName = navigateName;
        ((AppICHelper.ColunmAction) colunmAction).isLeave = isLeaveLabel;
        AppICHelper.me.trackColumAction(colunmAction);
    }

}
