package com.melsadex.tv.util;

public final class R {
    private R() {}

    public static final class string {
        private string() {}

        public static final int apk_mime_type = 2131362332;
    }
}
