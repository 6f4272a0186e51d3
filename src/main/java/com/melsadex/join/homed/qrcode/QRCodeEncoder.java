/*
 * Turns a string into an opaque black-and-white ARGB bitmap through zxing's QR writer; an optional
 * margin can be set before encodeAsBitmap is called.
 */
package com.melsadex.join.homed.qrcode;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.EnumMap;
import java.util.Map;

/**
 * Encodes a text as a square black-on-white QR code bitmap of the given size in pixels.
 */
public class QRCodeEncoder {
    private static final int WHITE = 0xFFFFFFFF;
    private static final int BLACK = 0xFF000000;

    private final String contents;
    private final int dimension;
    /**
     * -1 means unset, so encodeAsBitmap adds no MARGIN hint.
     */
    private int margin = -1;

    public QRCodeEncoder(String contents, int dimension) {
        this.contents = contents;
        this.dimension = dimension;
    }

    /**
     * Quiet zone in modules around the code; without it zxing's default (4) is used.
     */
    public QRCodeEncoder margin(int margin) {
        this.margin = margin;
        return this;
    }

    /**
     * Returns null for an empty text.
     */
    public Bitmap encodeAsBitmap() throws WriterException {
        // isEmpty also covers null, so a null text gives null too.
        if (TextUtils.isEmpty(contents)) {
            return null;
        }
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        // UTF-8, so non-ASCII text is encoded as its UTF-8 bytes.
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        if (margin >= 0) {
            hints.put(EncodeHintType.MARGIN, margin);
        }
        BitMatrix result = new QRCodeWriter().encode(contents, BarcodeFormat.QR_CODE, dimension, dimension, hints);
        // The bitmap takes its size from the matrix rather than from dimension, in case the two
        // differ.
        int width = result.getWidth();
        int height = result.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                // Row-major: module (x, y) goes to index y*width + x, matching the stride of width
                // given to setPixels.
                pixels[offset + x] = result.get(x, y) ? BLACK : WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
}
