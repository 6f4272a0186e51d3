/*
 * Decodes a whole GIF stream at once into a list of full-canvas frames and their delays. The
 * stream is read fully into a buffer, the gif2 parser turns it into a header, and the gif2 decoder
 * then steps through the frames one by one. Each composed frame is copied so that later frames do
 * not overwrite it.
 */
package cn.melsadex.android.gif;

import android.graphics.Bitmap;

import cn.melsadex.android.Log;
import cn.melsadex.android.gif2.GifBitmapProvider;
import cn.melsadex.android.gif2.GifHeader;
import cn.melsadex.android.gif2.GifHeaderParser;
import cn.melsadex.android.gif2.StandardGifDecoder;
import cn.melsadex.android.util.IOUtils;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * 一次解出GIF的全部帧
 */
public class GifDecoder {
    static final String TAG = "GifDecoder";

    /**
     * 一帧图片及其显示时长(毫秒)
     */
    public static class GifFrame {
        public Bitmap image;
        public int delay;

        public GifFrame(Bitmap image, int delay) {
            this.image = image;
            this.delay = delay;
        }
    }

    /**
     * 读取并关闭流，解出每帧的完整画面；不是GIF或读取失败时返回空列表
     */
    public static List<GifFrame> decodeGifFrames(InputStream in) {
        List<GifFrame> frames = new ArrayList<GifFrame>();
        try {
            ByteBuffer data = ByteBuffer.wrap(IOUtils.IS2ByteArray(in));
            GifHeader header = new GifHeaderParser().setData(data).parseHeader();
            StandardGifDecoder decoder = new StandardGifDecoder(new GifBitmapProvider(), header, data);
            for (int i = 0; i < decoder.getFrameCount(); i++) {
                // The decoder starts before the first frame, so advance must come before each
                // getNextFrame; the first call moves it to frame 0.
                decoder.advance();
                Bitmap bmp = decoder.getNextFrame();
                if (bmp != null) {
                    // The decoder returns the same bitmap object for every frame, so an immutable
                    // copy is kept for each frame.
                    frames.add(new GifFrame(bmp.copy(Bitmap.Config.ARGB_8888, false), decoder.getDelay(i)));
                }
            }
        } catch (Exception e) {
            // Any exception ends decoding, and the frames already added are still returned.
            Log.w(TAG, "decode gif failed", e);
        } finally {
            IOUtils.closeSilently(in);
        }
        return frames;
    }
}
