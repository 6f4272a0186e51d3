/*
 * Implements the platform DevInfoManager contract by reading and writing name/value rows through a
 * content provider. Each getValue or update call first scans the installed packages to choose
 * between two provider URIs. It then runs a synchronous query or update through the Context's
 * ContentResolver on the calling thread. SWDevInfoManager.getDevInfoManager uses this class when
 * the system service lookup returns null.
 */
package com.chinamobile.impl;

import android.app.DevInfoManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;

import com.chinamobile.Logger;

import java.util.List;

/**
 * DevInfoManager 实现类
 */
public class DevInfoManagerImpl implements DevInfoManager {

    private static final String AUTHORITY = "com.aspire.jshdc.soft.terminal";
    private static final String AUTHORITY_COMBO = "com.aspire.jshdc.soft.combo.terminal";
    /**
     * The two URIs share the /devinfo path and differ only in authority; one is chosen per call.
     */
    private static final Uri STUDENT_URI = Uri.parse("content://" + AUTHORITY + "/devinfo");
    private static final Uri STUDENT_COMBO_URI = Uri.parse("content://" + AUTHORITY_COMBO + "/devinfo");
    private static final String NAME = "name";
    private static final String VALUE = "value";
    private static final String SELECTION = "name=?";
    private static final String ATTRIBUTE = "attribute";
    /**
     * Only the value column is requested, so each returned row carries just that column.
     */
    private static final String[] PROJECTION = {"value"};
    private final Logger LOGGER = Logger.getLogger("DevInfoManagerImpl");
    private String mCaller;
    private ContentResolver mResolver;
    private Context context;

    public DevInfoManagerImpl(Context context) {
        mCaller = context.getPackageName();
        LOGGER.info("Init: caller=" + mCaller);
        mResolver = context.getContentResolver();
        this.context = context;
    }

    @Override
    public String getValue(String name) {
        String eventInfo = "Get value: caller=" + mCaller + ", name=" + name;
        LOGGER.info(eventInfo + " => start");
        Uri authUri;
        // The check repeats on every call, so installing or removing the combo package changes the
        // target without a new instance.
        if (!isInstallPackage(context, "com.aspirecn.combo.soft")) {
            LOGGER.info("Init: start packageName=" + AUTHORITY);
            authUri = STUDENT_URI;
        } else {
            LOGGER.info("Init: start packageName=" + "com.aspirecn.combo.soft");
            authUri = STUDENT_COMBO_URI;
        }
        String value = null;
        // The name is the sole argument for name=?. A null cursor or one with no rows leaves value
        // null.
        Cursor cursor = mResolver.query(authUri, PROJECTION, SELECTION, new String[]{name}, null);
        if (cursor != null) {
            // Only the first matching row is read; any further rows are ignored.
            if (cursor.moveToNext()) {
                // The column is looked up by name rather than assumed to be at index 0.
                int valueIndex = cursor.getColumnIndex(VALUE);
                value = cursor.getString(valueIndex);
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        LOGGER.info(eventInfo + " => value=" + value);
        return value;
    }

    @Override
    public int update(String name, String value, int attribute) {
        String eventInfo = "Update: caller=" + mCaller + ", name=" + name + ", value=" + value;
        LOGGER.info(eventInfo + " => start");
        Uri authUri;
        if (!isInstallPackage(context, "com.aspirecn.combo.soft")) {
            LOGGER.info("Init: start packageName=" + AUTHORITY);
            authUri = STUDENT_URI;
        } else {
            LOGGER.info("Init: start packageName=" + "com.aspirecn.combo.soft");
            authUri = STUDENT_COMBO_URI;
        }
        ContentValues values = new ContentValues();
        values.put(NAME, name);
        values.put(VALUE, value);
        values.put(ATTRIBUTE, attribute);
        // No selection is given: the name travels only inside the values, together with value and
        // attribute. The returned count is whatever the provider reports.
        int result = mResolver.update(authUri, values, null, null);
        LOGGER.info(eventInfo + " => result=" + result);
        return result;
    }

    /********************************************************
     *@Description:  检测包名是否存在
     *@Param: [context, packageName]
     *@return: boolean  true 存在  否则不存在
     **********************************************************/
    private boolean isInstallPackage(Context context, String packageName) {
        PackageManager pManager = context.getPackageManager();
        // Flag 0 lists packages without extra details. The loop compares exact package names and
        // stops at the first match, returning false if none matches.
        List<PackageInfo> pinfo = pManager.getInstalledPackages(0);
        if (pinfo != null) {
            for (int i = 0; i < pinfo.size(); i++) {
                String pn = pinfo.get(i).packageName;
                if (pn.equals(packageName)) {
                    return true;
                }
            }
        }
        return false;
    }
}
