/*
 * Converts 16-bit little-endian PCM between sample rates, for mono or interleaved stereo. The
 * byte[] entry turns a byte count into a sample count and dispatches on the rates: a higher target
 * goes to upsample, which linearly interpolates between neighbouring input samples, and a lower
 * one goes to downsample, which averages windows of input with fractional weights at their edges.
 */
package com.melsadex.join.plugin;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

public class Resample {
    /**
     * 采样率转换
     */
    public static byte[] resample(byte[] data, int maxLen, boolean needStereo, int fromKz, int toKz) {
        // Equal rates return the very same array, so the caller may get back its own buffer.
        if (fromKz == toKz) return data;
        ByteBuffer byteBuffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);

        // maxLen is in bytes; halving gives 16-bit samples, e.g. 640 bytes is 320 samples,
        // counting both channels for stereo.
        ByteBuffer buffer = resample(byteBuffer, maxLen / 2, needStereo, fromKz, toKz);
        return buffer.array();
    }

    public static ByteBuffer resample(ByteBuffer data, int intputLength, boolean needsStereo, int inKz, int outKz) {
        if (inKz < outKz) {
            return upsample(data, intputLength, needsStereo, inKz, outKz);
        } else if (inKz > outKz) {
            return downsample(data, intputLength, needsStereo, inKz, outKz);
        }
        return data;
    }

    private static ByteBuffer upsample(ByteBuffer in, int intputLength, boolean inputIsStereo, int inKz, int outKz) {
        ShortBuffer data = in.asShortBuffer();

        // k is how far the input position advances per output sample; 8000 to 16000 gives k = 0.5,
        // so 320 mono input samples yield 640 outputs taken at positions 0, 0.5, 1.0 and so on.
        double k = inKz / (double) outKz;
        double pos = 0.0d;
        double v;

        ByteBuffer outBuf;
        if (!inputIsStereo) {
            outBuf = ByteBuffer.allocate((int) (intputLength / k) * 2).order(ByteOrder.LITTLE_ENDIAN);
            ShortBuffer newData = outBuf.asShortBuffer();

            for (int i = 0; i < newData.limit(); i++) {
                int pl = (int) pos;
                v = pos - pl;
                // Near the end the last two samples are reused with v = 1, which yields the final
                // input sample; this needs at least two input samples.
                if (pl >= intputLength - 1) {
                    pl = intputLength - 2;
                    v = 1.0d;
                }

                double v1 = data.get(pl) * (1.0d - v);
                double v2 = data.get(pl + 1) * v;

                newData.put((short) Math.round(v1 + v2));
                pos += k;
            }
        } else {
            // Stereo is sized in frames: intputLength / 2 frames become that many divided by k, at
            // 4 bytes per frame; pls is the left sample of frame pl and pls + 2 the left sample of
            // the next frame.
            outBuf = ByteBuffer.allocate((int) (intputLength / 2 / k) * 4).order(ByteOrder.LITTLE_ENDIAN);
            ShortBuffer newData = outBuf.asShortBuffer();

            for (int i = 0; i < newData.limit() / 2; i++) {
                int pl = (int) pos;
                v = pos - pl;
                int pls = pl * 2;
                if (pls >= intputLength - 3) {
                    pls = intputLength - 4;
                    v = 1.0d;
                }

                double v1 = data.get(pls) * (1.0 - v);
                double v2 = data.get(pls + 2) * v;
                newData.put((short) Math.round(v1 + v2));

                v1 = data.get(pls + 1) * (1.0d - v);
                v2 = data.get(pls + 3) * v;
                newData.put((short) Math.round(v1 + v2));

                pos += k;
            }
        }
        // Returned with position 0 because writes went through a ShortBuffer view, so array()
        // holds every output sample.
        return outBuf;
    }

    private static ByteBuffer downsample(ByteBuffer in, int intputLength, boolean inputIsStereo, int inKz, int outKz) {
        ShortBuffer data = in.asShortBuffer();

        // k is the share of one output sample that each input covers; 48000 to 16000 gives k =
        // 1/3, so three inputs each add a third to v and the third pushes pos + k to 1, writing
        // their average.
        double k = outKz / (double) inKz;
        double pos = 0.0d;
        double v;

        int oPos, iPos;
        ByteBuffer outBuf;
        if (!inputIsStereo) {
            oPos = 0;
            iPos = 0;
            v = 0.0d;

            outBuf = ByteBuffer.allocate((int) (intputLength * k) * 2).order(ByteOrder.LITTLE_ENDIAN);
            ShortBuffer newData = outBuf.asShortBuffer();

            while (oPos < newData.limit()) {
                double d = data.get(iPos++);
                if (pos + k >= 1.0d) {
                    v += d * (1.0d - pos);
                    newData.put(oPos++, (short) Math.round(v));
                    v = d * (pos + k - 1.0d);
                    pos = pos + k - 1.0d;
                } else {
                    pos += k;
                    v += d * k;
                }
                // When input is exhausted, the partial sum is divided by its covered fraction pos
                // to give the average of the remaining samples.
                if (iPos >= intputLength && oPos < newData.limit()) {
                    newData.put(oPos++, (short) Math.round(v / pos));
                }
            }
        } else {
            oPos = 0;
            iPos = 0;
            double v1 = 0.0d;
            double v2 = 0.0d;

            outBuf = ByteBuffer.allocate((int) (intputLength / 2 * k) * 4).order(ByteOrder.LITTLE_ENDIAN);
            ShortBuffer newData = outBuf.asShortBuffer();

            while (oPos < newData.capacity()) {
                double d = data.get(iPos++);
                double d2 = data.get(iPos++);

                if (pos + k >= 1.0d) {
                    v1 += d * (1.0d - pos);
                    v2 += d2 * (1.0d - pos);

                    newData.put(oPos++, (short) Math.round(v1));
                    newData.put(oPos++, (short) Math.round(v2));

                    v1 = d * (pos + k - 1.0d);
                    v2 = d2 * (pos + k - 1.0d);
                    pos = pos + k - 1.0d;
                } else {
                    pos += k;
                    v1 += d * k;
                    v2 += d2 * k;
                }
                if (iPos >= intputLength && oPos < newData.limit()) {
                    newData.put(oPos++, (short) Math.round(v1 / pos));
                    newData.put(oPos++, (short) Math.round(v2 / pos));
                }
            }
        }
        return outBuf;
    }

    /**
     * Returns data itself when the length already matches; otherwise copies the first length
     * samples, which throws if length exceeds data.length.
     */
    public static short[] trimArray(short[] data, int length) {
        if (data.length == length) return data;
        short[] newData = new short[length];
        System.arraycopy(data, 0, newData, 0, length);
        return newData;
    }
}
