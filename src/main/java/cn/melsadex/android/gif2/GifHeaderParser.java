/*
 * Walks the GIF block structure once and fills a GifHeader, reading the screen descriptor and
 * global table, then each extension and image block up to the trailer. setData must come before
 * parseHeader; it makes a little-endian read-only view at position 0, so the caller's buffer
 * position is not moved. Pixel data is skipped, and only its start position is stored in the frame
 * for StandardGifDecoder. A graphic control extension creates the pending frame that the next
 * image descriptor completes.
 */
package cn.melsadex.android.gif2;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 解析GIF数据的文件头与各帧描述(不解码像素)，LZW数据的位置记录在各帧中
 */
public class GifHeaderParser {
    /** 浏览器对过小的帧延时按100ms处理 */
    static final int MIN_FRAME_DELAY = 20;
    /**
     * Used when the encoded delay is below MIN_FRAME_DELAY and when an image has no graphic
     * control extension.
     */
    static final int DEFAULT_FRAME_DELAY = 100;

    private ByteBuffer rawData;
    private GifHeader header;

    public GifHeaderParser setData(ByteBuffer data) {
        rawData = data.asReadOnlyBuffer();
        rawData.position(0);
        rawData.order(ByteOrder.LITTLE_ENDIAN);
        header = new GifHeader();
        return this;
    }

    public GifHeader parseHeader() {
        if (rawData == null) {
            throw new IllegalStateException("You must call setData() before parseHeader()");
        }
        try {
            readHeader();
            // A bad signature leaves the error status set and content parsing is skipped.
            if (header.status == GifHeader.STATUS_OK) {
                readContents();
            }
        } catch (BufferUnderflowException e) {
            // truncated data: the frames read so far are kept
            header.status = GifHeader.STATUS_FORMAT_ERROR;
        }
        return header;
    }

    private void readHeader() {
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            id.append((char) read());
        }
        // Only the three-letter prefix is checked; the version bytes after it are ignored.
        if (!id.toString().startsWith("GIF")) {
            header.status = GifHeader.STATUS_FORMAT_ERROR;
            return;
        }
        // Unsigned 16-bit little-endian values, masked so that sizes above 32767 stay positive.
        header.width = rawData.getShort() & 0xffff;
        header.height = rawData.getShort() & 0xffff;
        int packed = read();
        header.gctFlag = (packed & 0x80) != 0;
        // For example, low bits of 3 give a table of 2 << 3 = 16 entries.
        header.gctSize = 2 << (packed & 7);
        header.bgIndex = read();
        read(); // pixel aspect ratio
        if (header.gctFlag) {
            header.gct = readColorTable(header.gctSize);
        }
    }

    private void readContents() {
        boolean done = false;
        // Ends at the trailer, at an unknown block byte, or when a read runs past the end and
        // throws.
        while (!done && header.status == GifHeader.STATUS_OK) {
            int code = read();
            switch (code) {
                case 0x2C: // image descriptor
                    readImage();
                    break;
                case 0x21: // extension
                    int label = read();
                    if (label == 0xF9) {
                        readGraphicControlExt();
                    } else {
                        // Any other extension label is skipped as a chain of sub-blocks.
                        skip();
                    }
                    break;
                case 0x3B: // trailer
                    done = true;
                    break;
                default:
                    header.status = GifHeader.STATUS_FORMAT_ERROR;
            }
        }
    }

    private void readGraphicControlExt() {
        header.currentFrame = new GifHeader.GifFrame();
        read(); // block size
        int packed = read();
        // Disposal is stored in bits 2 to 4. An unspecified 0 is stored as DISPOSAL_NONE, so the
        // frame keeps its pixels.
        int dispose = (packed & 0x1c) >> 2;
        header.currentFrame.dispose = dispose == 0 ? GifHeader.GifFrame.DISPOSAL_NONE : dispose;
        header.currentFrame.transparency = (packed & 1) != 0;
        // The encoded delay is in hundredths of a second, so 5 becomes 50 ms. Values of 0 or 1 (0
        // or 10 ms) fall under MIN_FRAME_DELAY and become 100 ms.
        int delay = (rawData.getShort() & 0xffff) * 10;
        header.currentFrame.delay = delay < MIN_FRAME_DELAY ? DEFAULT_FRAME_DELAY : delay;
        header.currentFrame.transIndex = read();
        read(); // block terminator
    }

    private void readImage() {
        // An image with no graphic control extension before it gets the default delay and
        // disposal.
        if (header.currentFrame == null) {
            header.currentFrame = new GifHeader.GifFrame();
            header.currentFrame.delay = DEFAULT_FRAME_DELAY;
            header.currentFrame.dispose = GifHeader.GifFrame.DISPOSAL_NONE;
        }
        GifHeader.GifFrame frame = header.currentFrame;
        frame.ix = rawData.getShort() & 0xffff;
        frame.iy = rawData.getShort() & 0xffff;
        frame.iw = rawData.getShort() & 0xffff;
        frame.ih = rawData.getShort() & 0xffff;
        int packed = read();
        boolean lctFlag = (packed & 0x80) != 0;
        frame.interlace = (packed & 0x40) != 0;
        // A local table directly follows the descriptor and replaces the global table for this
        // frame only.
        frame.lct = lctFlag ? readColorTable(2 << (packed & 7)) : null;
        // Recorded before the code size byte, because decodeBitmapData reads that byte first.
        frame.bufferFrameStart = rawData.position();
        read(); // LZW minimum code size
        // Skips the LZW sub-blocks without decoding them.
        skip();
        header.frames.add(frame);
        // Cleared so that a later control extension applies only to the next image.
        header.currentFrame = null;
    }

    private int[] readColorTable(int ncolors) {
        int[] tab = new int[ncolors];
        for (int i = 0; i < ncolors; i++) {
            int r = read();
            int g = read();
            int b = read();
            // Each entry is opaque ARGB; for example, bytes 0x12, 0x34, 0x56 give 0xFF123456.
            tab[i] = 0xFF000000 | (r << 16) | (g << 8) | b;
        }
        return tab;
    }

    /**
     * Each sub-block starts with a length byte, and a zero length ends the chain. The position is
     * clamped to the limit, so a length past the end makes the next read throw, which parseHeader
     * turns into a format error.
     */
    private void skip() {
        int size;
        do {
            size = read();
            rawData.position(Math.min(rawData.position() + size, rawData.limit()));
        } while (size > 0);
    }

    private int read() {
        // Returns 0 to 255. Reading past the end throws BufferUnderflowException.
        return rawData.get() & 0xff;
    }
}
