/*
 * Turns chunks of 16-bit little-endian PCM into a loudness level. Each onPcmData call averages
 * absolute sample values from the end of the chunk into level; getDb converts level to
 * 20·log10(level).
 */
package com.melsadex.join.homed.operator.voice;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class PCMVolumeMonitor {
    private long start;
    public int level;
    private int db;
    private final int count;
    private int sum;
    private String tag;
    private ByteBuffer bb;

    public PCMVolumeMonitor(String tag, int count) {
        this.count = count;
        this.tag = tag;
        bb = ByteBuffer.allocate(2);
        bb.order(ByteOrder.LITTLE_ENDIAN);
    }

    // averages the absolute amplitude of the last count 16-bit little-endian samples
    public void onPcmData(byte[] data, int offset, int len) {
        sum = 0;

        // Starts at most count samples before len. Example: offset 0, len 1000, count 100 starts
        // at byte 800 and reads 100 samples. The sum is still divided by count when fewer samples
        // are read.
        for(int i = offset + Math.max(0, len - offset - count * 2); i < len - 1; i+=2) {
            int ab;
            bb.rewind();
            bb.put(data[i]).put(data[i + 1]);
            short s = bb.getShort(0);
            ab = Math.abs(s);
            sum += ab;
        }

        level = sum / count;
        if(level > 0) {
            db = (int) (20 * Math.log10(level));
        }
    }

    /**
     * Recomputed on every call; a level of 0 gives 0, and a level of 1000 gives 60.
     */
    public int getDb() {
        if(level > 0) {
            db = (int) (20 * Math.log10(level));
        }else{
            db = 0;
        }
        return db;
    }
}
