/*
 * Adds an alignRead hook to AlignedBufferReader that counts consecutive failed reads and, after
 * three zero-byte reads in a row, fills the buffer with silence sized by elapsed time.
 */
package cn.melsadex.maudio;

import android.os.SystemClock;

public abstract class StablePcmReader extends AlignedBufferReader {
    int readFailCount = 0;
    public int bytePerMs;
    long bytesRead = 0;
    final long startTime;

    public StablePcmReader(int maxRead, int bytePerMs) {
        super(maxRead);
        this.startTime = SystemClock.elapsedRealtime();
        this.bytePerMs = bytePerMs;
    }

    /**
     * A positive read resets the failure count; zero or negative reads raise it. Only zero
     * triggers filling, from the third consecutive failure on. Example: bytePerMs 32 and 100 ms
     * since construction gives 3200 bytes, so min(len, 3200) bytes are zeroed and returned as
     * read.
     */
    protected int alignRead(int read, byte[] buffer, int len) {
        if (read > 0) {
            readFailCount = 0;
        } else {
            readFailCount ++;
        }
        if (read == 0 && readFailCount > 2) {
            final long bytesShouldHaveRead = (SystemClock.elapsedRealtime() - startTime) * bytePerMs;
            final long bytesToPlay = bytesShouldHaveRead;
            if (bytesToPlay > 0) {
                final int zeroCount = (int) Math.min(len, bytesToPlay);
                for (int i = 0; i < zeroCount; i++) {
                    buffer[i] = 0;
                }
                read = zeroCount;
                bytesRead += read;
            }
        }
        if (read > 0) {
            bytesRead += read;
        }
        return read;
    }
}
