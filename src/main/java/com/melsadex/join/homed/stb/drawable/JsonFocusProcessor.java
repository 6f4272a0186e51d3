/*
 * Turns image ids of the jsonfocus scheme into drawn rounded-rectangle bitmaps. addTo registers an
 * instance on an ImageFetcher for that scheme, and the fetcher passes each matching id to
 * processBitmap. processBitmap parses the JSON after the scheme and paints a fill, then an
 * outline.
 */
package com.melsadex.join.homed.stb.drawable;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.util.Log;

import cn.melsadex.android.net.imgcache.IImageProcessor;
import cn.melsadex.android.net.imgcache.ImageFetchTask;
import cn.melsadex.android.net.imgcache.ImageFetcher;
import cn.melsadex.android.reflect.SysUtils;

import org.json.JSONObject;

/**
 * Draws focus frames described in the image url itself instead of loading a picture:
 * "jsonfocus:{"w":200,"h":120,"stroke":4,"radius":8,"color":"#ffffffff","fill":"#00000000"}",
 * sizes in dp.
 */
public class JsonFocusProcessor implements IImageProcessor {
    public static final String SCHEME = "jsonfocus";
    static final String TAG = JsonFocusProcessor.class.getSimpleName();

    public static void addTo(ImageFetcher fetcher) {
        fetcher.addImageProcessor(SCHEME, new JsonFocusProcessor());
    }

    @Override
    public Bitmap processBitmap(String id, ImageFetchTask task) {
        try {
            // getSchemeSpecificPart drops the "jsonfocus:" prefix and leaves the JSON object.
            // Missing keys default to 100x100 dp, stroke 2, radius 0, a white outline and a
            // transparent fill.
            JSONObject json = new JSONObject(Uri.parse(id).getSchemeSpecificPart());
            int w = SysUtils.dp2px(json.optInt("w", 100));
            int h = SysUtils.dp2px(json.optInt("h", 100));
            float stroke = SysUtils.dp2px(json.optInt("stroke", 2));
            float radius = SysUtils.dp2px(json.optInt("radius", 0));
            Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmp);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // The rect is inset by half the stroke so the centred outline stays inside the bitmap;
            // with w 100px and stroke 4px it spans 2 to 98.
            RectF rect = new RectF(stroke / 2, stroke / 2, w - stroke / 2, h - stroke / 2);
            paint.setColor(Color.parseColor(json.optString("fill", "#00000000")));
            canvas.drawRoundRect(rect, radius, radius, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(stroke);
            paint.setColor(Color.parseColor(json.optString("color", "#ffffffff")));
            canvas.drawRoundRect(rect, radius, radius, paint);
            return bmp;
        } catch (Exception e) {
            Log.w(TAG, "bad focus " + id, e);
            return null;
        }
    }
}
