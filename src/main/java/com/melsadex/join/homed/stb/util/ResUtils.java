package com.melsadex.join.homed.stb.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.widget.TextView;

import com.melsadex.join.homed.qrcode.QRCodeEncoder;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.StringConfig;
import com.melsadex.join.homed.stbportal.ThemeManager;

/**
 * Resource helpers of this package, besides the state lists of cn.melsadex.android.res.ResUtils:
 * the drawables a theme key can name by itself, before the theme's own images are looked up.
 * <ul>
 * <li>{@code qr:<text>}: a QR code of the text;</li>
 * <li>{@code font:<text>}: the text in the theme's icon font ("font_icons");</li>
 * <li>{@code res://<package>/?id=<resource id>}: a drawable of an installed package;</li>
 * <li>{@code gradient:<#color>,<#color>[,...]}: a left-to-right gradient.</li>
 * </ul>
 * Each returns null for a key of another form.
 */
public class ResUtils extends cn.melsadex.android.res.ResUtils {
    static final String TAG = ResUtils.class.getSimpleName();
    static final int QR_SIZE = 300;
    static final int FONT_ICON_DP = 40;

    /**
     * Sets text in the largest size from maxDp down to minDp that fits widthDp.
     */
    public static void fitTextWidth(TextView tv, int maxDp, int minDp, String text, int widthDp) {
        StringConfig.fitText(tv, text, maxDp, widthDp, minDp);
    }

    public static Drawable getQrDrawable(String key) {
        if (key == null || !key.startsWith("qr:")) {
            return null;
        }
        try {
            Bitmap bm = new QRCodeEncoder(key.substring(3), QR_SIZE).margin(1).encodeAsBitmap();
            return bm != null ? new BitmapDrawable(StbApp.sApp.getResources(), bm) : null;
        } catch (Exception e) {
            Log.w(TAG, "getQrDrawable " + key, e);
            return null;
        }
    }

    public static Drawable getFontDrawable(ThemeManager.Theme theme, String key) {
        if (key == null || !key.startsWith("font:") || theme == null) {
            return null;
        }
        ThemeManager.TextIconItem item = new ThemeManager.TextIconItem();
        item.font = "font_icons";
        item.text = key.substring(5);
        item.color = String.format("#%08X", theme.primaryTextColor);
        item.width = FONT_ICON_DP;
        item.font_size = FONT_ICON_DP * 3 / 4;
        return item.toDrawable(theme);
    }

    public static Drawable getResDrawable(String key) {
        if (key == null || !key.startsWith("res://")) {
            return null;
        }
        try {
            Uri uri = Uri.parse(key);
            String id = uri.getQueryParameter("id");
            if (TextUtils.isEmpty(id)) {
                return null;
            }
            Resources res = StbApp.sApp.getPackageManager().getResourcesForApplication(uri.getHost());
            return res.getDrawable(Integer.parseInt(id));
        } catch (Exception e) {
            Log.w(TAG, "getResDrawable " + key + ": " + e);
            return null;
        }
    }

    public static Drawable getGradientDrawable(String key) {
        if (key == null || !key.startsWith("gradient:")) {
            return null;
        }
        String[] parts = key.substring(9).split(",");
        if (parts.length < 2) {
            return null;
        }
        int[] colors = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            colors[i] = ThemeManager.parseColor(parts[i].trim());
        }
        return new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
    }
}
