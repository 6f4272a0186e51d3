/*
 * Composes GIF frames in order onto one screen-sized ARGB pixel array and copies the result into a
 * single reused bitmap. advance moves a frame pointer that wraps to 0. getNextFrame then applies
 * the previous frame's disposal, LZW-decodes this frame's color indices from the shared data
 * buffer, draws the non-transparent pixels and keeps a snapshot for restore-to-previous disposal.
 * Composition builds on the last composed frame, so stepping forward costs one frame, while a jump
 * or a wrap replays from frame 0. The LZW tables, pixel arrays and bitmap are fields reused across
 * calls.
 */
package cn.melsadex.android.gif2;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * 按顺序逐帧解码GIF：LZW解压各帧的像素，按帧的处理方式(保留、清为背景、恢复前一帧)合成到整幅画面
 */
public class StandardGifDecoder {
    /**
     * The GIF limit on codes (12-bit), which sizes the prefix, suffix and pixel stack tables.
     */
    private static final int MAX_STACK_SIZE = 4096;

    private final GifBitmapProvider bitmapProvider;
    private final GifHeader header;
    private final ByteBuffer rawData;
    /**
     * The composed canvas, one ARGB int per screen pixel in row-major order with header.width
     * pixels per row; 0 is transparent.
     */
    private final int[] dest;
    /**
     * Copy of dest after the last frame whose disposal keeps its pixels; it is restored after a
     * frame with DISPOSAL_PREVIOUS.
     */
    private int[] savedPixels;
    /**
     * Holds one data sub-block, whose length byte allows at most 255 bytes.
     */
    private final byte[] block = new byte[256];
    /**
     * LZW dictionary: code n expands to the string of prefix[n] followed by suffix[n].
     */
    private final short[] prefix = new short[MAX_STACK_SIZE];
    private final byte[] suffix = new byte[MAX_STACK_SIZE];
    /**
     * The extra slot holds the first index pushed for a code that is not yet in the table.
     */
    private final byte[] pixelStack = new byte[MAX_STACK_SIZE + 1];
    /**
     * Color indices of the frame being drawn, iw by ih; it grows but never shrinks.
     */
    private byte[] mainPixels;
    private Bitmap currentImage;
    /**
     * -1 until the first advance.
     */
    private int framePointer = -1;
    /** 上一次合成到dest的帧，-1表示dest为空 */
    private int composedFrame = -1;

    public StandardGifDecoder(GifBitmapProvider provider, GifHeader header, ByteBuffer rawData) {
        this.bitmapProvider = provider;
        this.header = header;
        this.rawData = rawData.asReadOnlyBuffer();
        // A width or height of 0 gives an empty canvas.
        this.dest = new int[header.width * header.height];
    }

    public int getWidth() {
        return header.width;
    }

    public int getHeight() {
        return header.height;
    }

    public int getFrameCount() {
        return header.frames.size();
    }

    public int getCurrentFrameIndex() {
        return framePointer;
    }

    /**
     * 移到下一帧，最后一帧之后回到第一帧
     */
    public void advance() {
        if (getFrameCount() > 0) {
            // For example, with 3 frames the pointer goes -1, 0, 1, 2, 0.
            framePointer = (framePointer + 1) % getFrameCount();
        }
    }

    public int getDelay(int n) {
        return n >= 0 && n < getFrameCount() ? header.frames.get(n).delay : -1;
    }

    public int getNextDelay() {
        // Before the first advance the pointer is -1, so frame 0's delay is returned. With no
        // frames the result is -1.
        return getDelay(Math.max(0, framePointer));
    }

    /**
     * 合成当前帧，每次返回同一个位图对象
     */
    public synchronized Bitmap getNextFrame() {
        if (getFrameCount() <= 0 || framePointer < 0) {
            return null;
        }
        // The same frame is asked for again, and the bitmap already holds it.
        if (composedFrame == framePointer && currentImage != null) {
            return currentImage;
        }
        // Each frame builds on the earlier ones through disposal. Unless dest holds exactly the
        // previous frame, frames 0 to framePointer-1 are replayed first, for example on a wrap
        // from 4 to 0 or a jump from 1 to 5.
        if (framePointer == 0 || composedFrame != framePointer - 1) {
            // restart from an empty canvas
            Arrays.fill(dest, 0);
            savedPixels = null;
            for (int i = 0; i < framePointer; i++) {
                compose(i);
            }
        }
        compose(framePointer);
        if (currentImage == null) {
            currentImage = bitmapProvider.obtain(header.width, header.height, Bitmap.Config.ARGB_8888);
        }
        // Overwrites the shared bitmap, so a caller holding an earlier result sees it change.
        currentImage.setPixels(dest, 0, header.width, 0, 0, header.width, header.height);
        return currentImage;
    }

    private void compose(int index) {
        GifHeader.GifFrame current = header.frames.get(index);
        GifHeader.GifFrame previous = index > 0 ? header.frames.get(index - 1) : null;
        // The previous frame's disposal runs before this frame is drawn. Background clears its
        // rectangle to transparent. Previous restores the last snapshot, or clears everything if
        // none was saved.
        if (previous != null) {
            if (previous.dispose == GifHeader.GifFrame.DISPOSAL_BACKGROUND) {
                fillRect(previous, 0);
            } else if (previous.dispose == GifHeader.GifFrame.DISPOSAL_PREVIOUS) {
                if (savedPixels != null) {
                    System.arraycopy(savedPixels, 0, dest, 0, dest.length);
                } else {
                    Arrays.fill(dest, 0);
                }
            }
        }
        // The local table takes precedence. A frame with neither table is not drawn, but its
        // snapshot and composedFrame are still updated.
        int[] act = current.lct != null ? current.lct : header.gct;
        if (act != null) {
            // The table is cloned before the transparent entry is zeroed, so the header's table
            // stays intact. An index outside the table is ignored.
            if (current.transparency && current.transIndex < act.length) {
                act = act.clone();
                act[current.transIndex] = 0;
            }
            decodeBitmapData(current);
            drawFrame(current, act);
        }
        // Only frames that keep their pixels update the snapshot, so DISPOSAL_PREVIOUS returns to
        // the canvas before the undone frame.
        if (current.dispose == GifHeader.GifFrame.DISPOSAL_UNSPECIFIED || current.dispose == GifHeader.GifFrame.DISPOSAL_NONE) {
            if (savedPixels == null) {
                savedPixels = new int[dest.length];
            }
            System.arraycopy(dest, 0, savedPixels, 0, dest.length);
        }
        composedFrame = index;
    }

    /**
     * Clips the rectangle to the canvas. For example, ix 90 and iw 20 on a 100-wide canvas fill
     * columns 90 to 99, and an ix beyond the width fills nothing.
     */
    private void fillRect(GifHeader.GifFrame frame, int color) {
        int w = header.width;
        for (int y = frame.iy; y < Math.min(frame.iy + frame.ih, header.height); y++) {
            int from = y * w + frame.ix;
            int to = Math.min(y * w + frame.ix + frame.iw, (y + 1) * w);
            if (from < to) {
                Arrays.fill(dest, from, to, color);
            }
        }
    }

    private void drawFrame(GifHeader.GifFrame frame, int[] act) {
        // Interlaced rows arrive in four passes: every 8th row from 0, every 8th from 4, every 4th
        // from 2, then every 2nd from 1. For example, with ih 8 the rows are 0, 4, 2, 6, 1, 3, 5,
        // 7.
        int pass = 1;
        int inc = 8;
        int iline = 0;
        for (int i = 0; i < frame.ih; i++) {
            int line = i;
            if (frame.interlace) {
                if (iline >= frame.ih) {
                    pass++;
                    switch (pass) {
                        case 2:
                            iline = 4;
                            break;
                        case 3:
                            iline = 2;
                            inc = 4;
                            break;
                        case 4:
                            iline = 1;
                            inc = 2;
                            break;
                        default:
                            break;
                    }
                }
                line = iline;
                iline += inc;
            }
            line += frame.iy;
            // Rows below the canvas are skipped.
            if (line >= header.height) {
                continue;
            }
            int k = line * header.width;
            int dx = k + frame.ix;
            // Clips each row at the canvas width, as fillRect does.
            int dlim = Math.min(dx + frame.iw, k + header.width);
            // Source row i in mainPixels, which holds rows in decoding order.
            int sx = i * frame.iw;
            while (dx < dlim) {
                int c = act[mainPixels[sx++] & 0xff];
                // Only the zeroed transparent entry is 0, because the tables are otherwise opaque,
                // so those pixels leave the canvas unchanged.
                if (c != 0) {
                    dest[dx] = c;
                }
                dx++;
            }
        }
    }

    /**
     * LZW解压一帧的颜色索引到mainPixels，数据不足的部分填0
     */
    private void decodeBitmapData(GifHeader.GifFrame frame) {
        int npix = frame.iw * frame.ih;
        // The buffer is reused when it is big enough; only the first npix entries are written.
        if (mainPixels == null || mainPixels.length < npix) {
            mainPixels = new byte[npix];
        }
        rawData.position(frame.bufferFrameStart);
        // The first byte at bufferFrameStart is the minimum code size, and the data sub-blocks
        // follow it.
        int dataSize = rawData.get() & 0xff;
        // For example, a code size of 8 gives clear 256, end of information 257, first free code
        // 258, and codes starting 9 bits wide.
        int clear = 1 << dataSize;
        int endOfInformation = clear + 1;
        int available = clear + 2;
        int oldCode = -1;
        int codeSize = dataSize + 1;
        int codeMask = (1 << codeSize) - 1;
        // Codes below clear stand for themselves as single indices.
        for (int code = 0; code < clear && code < MAX_STACK_SIZE; code++) {
            prefix[code] = 0;
            suffix[code] = (byte) code;
        }
        int datum = 0, bits = 0, count = 0, first = 0, top = 0, pi = 0, bi = 0;
        decode:
        while (pi < npix) {
            // Bytes are added to datum least significant bits first. A zero-length or missing
            // sub-block ends decoding.
            if (count == 0) {
                count = readBlock();
                if (count <= 0) {
                    break;
                }
                bi = 0;
            }
            datum += (block[bi] & 0xff) << bits;
            bits += 8;
            bi++;
            count--;
            // Takes codes while enough bits are held. For example, at 9 bits, two bytes give 16
            // bits, one code is taken and 7 bits remain.
            while (bits >= codeSize) {
                int code = datum & codeMask;
                datum >>= codeSize;
                bits -= codeSize;
                if (code == clear) {
                    // A clear code resets the code width and the dictionary and forgets the
                    // previous code.
                    codeSize = dataSize + 1;
                    codeMask = (1 << codeSize) - 1;
                    available = clear + 2;
                    oldCode = -1;
                    continue;
                } else if (code == endOfInformation || code > available) {
                    break decode;
                } else if (oldCode == -1) {
                    mainPixels[pi++] = suffix[code];
                    oldCode = code;
                    first = code;
                    if (pi >= npix) {
                        break decode;
                    }
                    continue;
                }
                int inCode = code;
                // A code equal to the next free one is not yet in the table. It means the previous
                // string plus that string's first index, so that index is pushed and the previous
                // code is expanded.
                if (code >= available) {
                    pixelStack[top++] = (byte) first;
                    code = oldCode;
                }
                // Walks the prefix chain pushing suffixes. The string comes out reversed, and
                // popping it below restores the order.
                while (code >= clear) {
                    pixelStack[top++] = suffix[code];
                    code = prefix[code];
                }
                first = suffix[code] & 0xff;
                pixelStack[top++] = (byte) first;
                // Adds the previous string plus this string's first index as a new code. Once 4096
                // codes exist, nothing more is added and the width stays at 12 bits.
                if (available < MAX_STACK_SIZE) {
                    prefix[available] = (short) oldCode;
                    suffix[available] = (byte) first;
                    available++;
                    // For example, at 9 bits, when available reaches 512 the width becomes 10 and
                    // codeMask becomes 511 + 512 = 1023.
                    if ((available & codeMask) == 0 && available < MAX_STACK_SIZE) {
                        codeSize++;
                        codeMask += available;
                    }
                }
                oldCode = inCode;
                // Pops the string into the output and drops whatever would go past the frame's
                // pixel count.
                while (top > 0 && pi < npix) {
                    mainPixels[pi++] = pixelStack[--top];
                }
                top = 0;
            }
        }
        // Pixels the data did not cover get index 0.
        Arrays.fill(mainPixels, pi, npix, (byte) 0);
    }

    /**
     * Reads the next sub-block into block and returns its length, clamped to the bytes left. It
     * returns 0 at the end of the data or for the terminator block.
     */
    private int readBlock() {
        if (!rawData.hasRemaining()) {
            return 0;
        }
        int size = rawData.get() & 0xff;
        size = Math.min(size, rawData.remaining());
        rawData.get(block, 0, size);
        return size;
    }
}
