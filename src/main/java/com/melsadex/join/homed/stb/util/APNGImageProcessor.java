/*
 * Once addTo registers it with an ImageFetcher, processBitmap serves every id of the "apng"
 * scheme. It turns the id into an http URL, reads the whole response into memory through a
 * ByteArrayOutputStream and decodes it into one Bitmap, giving null when anything fails.
 */
package com.melsadex.join.homed.stb.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import cn.melsadex.android.net.imgcache.IImageProcessor;
import cn.melsadex.android.net.imgcache.ImageFetchTask;
import cn.melsadex.android.net.imgcache.ImageFetcher;
import cn.melsadex.android.util.HttpUtils;

import java.io.ByteArrayOutputStream;

/**
 * Images given as "apng://host/path" (animated PNG posters): fetched over http and shown as
 * their first frame, which BitmapFactory decodes from the PNG's default image.
 */
public class APNGImageProcessor implements IImageProcessor {
    static final String TAG = APNGImageProcessor.class.getSimpleName();
    public static final String SCHEME = "apng";

    public static void addTo(ImageFetcher fetcher) {
        if (fetcher != null) {
            fetcher.addImageProcessor(SCHEME, new APNGImageProcessor());
        }
    }

    @Override
    public Bitmap processBitmap(String id, ImageFetchTask task) {
        String url = "http" + id.substring(SCHEME.length());
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            HttpUtils.syncGet(url, null, null, out);
            byte[] data = out.toByteArray();
            // BitmapFactory also returns null for bytes it cannot decode, so the caller gets null
            // for a bad image as well as for a failed download.
            return BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (Exception e) {
            Log.w(TAG, "load " + url + " " + e);
            return null;
        }
    }
}
