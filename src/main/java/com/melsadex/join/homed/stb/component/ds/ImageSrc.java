package com.melsadex.join.homed.stb.component.ds;

import android.content.Context;
import android.text.TextUtils;

import java.util.Map;

/**
 * An image given as one url, or as urls per size key ("WxH", e.g. "300x400").
 */
public class ImageSrc {
    public String url;
    public Map<String, String> urls;

    /**
     * The url for the size key, else the plain url.
     */
    public String getUrl(Context context, String key) {
        if (key != null && urls != null && !TextUtils.isEmpty(urls.get(key))) {
            return urls.get(key);
        }
        return url;
    }

    /**
     * Width and height of a size key; 0 when the key is not of the form "WxH".
     */
    public static class Size {
        public int w;
        public int h;

        public Size(String key) {
            if (key == null) {
                return;
            }
            String[] parts = key.split("x");
            if (parts.length == 2 && TextUtils.isDigitsOnly(parts[0]) && TextUtils.isDigitsOnly(parts[1])
                    && parts[0].length() > 0 && parts[1].length() > 0) {
                w = Integer.parseInt(parts[0]);
                h = Integer.parseInt(parts[1]);
            }
        }
    }
}
