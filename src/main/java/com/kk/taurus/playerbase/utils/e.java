package com.kk.taurus.playerbase.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class e {

    /**
     * The local calendar date of a time in milliseconds, e.g. "2024-05-01".
     */
    public static String a(long timeMillis) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(timeMillis));
    }
}
