/*
 * Wraps a stream so reads end after a fixed byte count, leaving the rest of the underlying stream
 * for the next reader.
 */
package com.melsadex.join.homed.proxy;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads at most limit bytes of the stream (a response body of known length on a kept-alive socket).
 */
public class BoundedInputStream extends FilterInputStream {
    /**
     * Bytes still allowed; every read, skip and available is capped by it.
     */
    private long remaining;
    private final boolean closeUnderlying;

    public BoundedInputStream(InputStream in, long limit, boolean closeUnderlying) {
        super(in);
        this.remaining = limit;
        this.closeUnderlying = closeUnderlying;
    }

    @Override
    public int read() throws IOException {
        if (remaining <= 0) {
            return -1;
        }
        int b = in.read();
        if (b >= 0) {
            remaining--;
        }
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (remaining <= 0) {
            return -1;
        }
        // Example: with 10 bytes left and len 4096, at most 10 are read; the cast cannot overflow
        // because the minimum is at most len.
        int n = in.read(b, off, (int) Math.min(len, remaining));
        if (n > 0) {
            remaining -= n;
        }
        return n;
    }

    @Override
    public long skip(long n) throws IOException {
        long skipped = in.skip(Math.min(n, remaining));
        remaining -= skipped;
        return skipped;
    }

    @Override
    public int available() throws IOException {
        return (int) Math.min(in.available(), remaining);
    }

    @Override
    public void close() throws IOException {
        // With closeUnderlying false the underlying stream stays open, e.g. so its socket can be
        // reused.
        if (closeUnderlying) {
            in.close();
        }
    }

    @Override
    public boolean markSupported() {
        return false;
    }
}
