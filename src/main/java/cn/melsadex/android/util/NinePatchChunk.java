package cn.melsadex.android.util;

import android.graphics.Rect;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The 9-patch chunk of a compiled PNG (the framework's Res_png_9patch, as
 * {@link android.graphics.Bitmap#getNinePatchChunk()} returns it).
 */
public class NinePatchChunk {
    /** Padding of the content area: left, top, right, bottom. */
    public final Rect mPaddings = new Rect();
    public int[] mDivX;
    public int[] mDivY;
    public int[] mColor;

    /**
     * @return the chunk, or null when data is not a serialized 9-patch chunk
     */
    public static NinePatchChunk deserialize(byte[] data) {
        if (data == null || data.length < 32) {
            return null;
        }
        ByteBuffer buf = ByteBuffer.wrap(data).order(ByteOrder.nativeOrder());
        if (buf.get() == 0) {
            return null;
        }
        NinePatchChunk chunk = new NinePatchChunk();
        chunk.mDivX = new int[buf.get()];
        chunk.mDivY = new int[buf.get()];
        chunk.mColor = new int[buf.get()];
        // offsets of the arrays, which follow the header
        buf.getInt();
        buf.getInt();
        chunk.mPaddings.left = buf.getInt();
        chunk.mPaddings.right = buf.getInt();
        chunk.mPaddings.top = buf.getInt();
        chunk.mPaddings.bottom = buf.getInt();
        buf.getInt();
        if (buf.remaining() < 4 * (chunk.mDivX.length + chunk.mDivY.length + chunk.mColor.length)) {
            return null;
        }
        readInts(buf, chunk.mDivX);
        readInts(buf, chunk.mDivY);
        readInts(buf, chunk.mColor);
        return chunk;
    }

    private static void readInts(ByteBuffer buf, int[] out) {
        for (int i = 0; i < out.length; i++) {
            out[i] = buf.getInt();
        }
    }
}
