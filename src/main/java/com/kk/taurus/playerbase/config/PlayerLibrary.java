package com.kk.taurus.playerbase.config;

import android.content.Context;

/**
 * Library init: keeps the application context that engines are built with.
 */
public class PlayerLibrary {

    private static Context appContext;

    public static synchronized void init(Context context) {
        if (context != null) {
            appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
    }

    public static synchronized Context getAppContext() {
        return appContext;
    }
}
