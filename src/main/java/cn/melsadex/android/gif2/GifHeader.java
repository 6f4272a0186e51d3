/*
 * Holds the result of parsing a GIF: the logical screen size, the global color table, the parse
 * status and the list of frame descriptors. currentFrame is the descriptor being filled between a
 * graphic control extension and its image.
 */
package cn.melsadex.android.gif2;

import java.util.ArrayList;
import java.util.List;

/**
 * GIF文件头及各帧的描述，由{@link GifHeaderParser}填充
 */
public class GifHeader {
    public static final int STATUS_OK = 0;
    public static final int STATUS_FORMAT_ERROR = 1;

    int status = STATUS_OK;
    int width;
    int height;
    boolean gctFlag;
    /**
     * Entry count of the global table, 2 to 256, taken from the low three bits of the screen
     * descriptor.
     */
    int gctSize;
    /**
     * Null when the GIF has no global color table.
     */
    int[] gct;
    int bgIndex;
    final List<GifFrame> frames = new ArrayList<GifFrame>();
    GifFrame currentFrame;

    public int getNumFrames() {
        return frames.size();
    }

    public int getStatus() {
        return status;
    }

    /**
     * 一帧的位置、处理方式、延时及其LZW数据在缓冲中的起点
     */
    static class GifFrame {
        static final int DISPOSAL_UNSPECIFIED = 0;
        static final int DISPOSAL_NONE = 1;
        static final int DISPOSAL_BACKGROUND = 2;
        static final int DISPOSAL_PREVIOUS = 3;

        int ix, iy, iw, ih;
        boolean interlace;
        boolean transparency;
        int dispose;
        int transIndex;
        /** 毫秒 */
        int delay;
        /**
         * Position of the LZW minimum code size byte that begins the frame's image data.
         */
        int bufferFrameStart;
        int[] lct;
    }
}
