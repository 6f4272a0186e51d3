/*
 * All state lives under this object's monitor. readPos and count mark the filled region, which may
 * wrap past the array end, and every read, write and close takes that lock and wakes waiters with
 * notifyAll. Closing the input makes writes fail, and makes reads fail once the buffer is empty.
 * Closing the output makes further writes fail, while the reader drains what is left and then gets
 * the end of stream.
 */
package cn.melsadex.android.multicast.proxy;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A fixed-size ring buffer between one writer and one reader, each with its own stream.
 * <p>
 * Reads block until data comes or the output stream is closed (then they return the end of
 * stream). A write that does not fit waits for room when writes block; otherwise it is dropped
 * whole, so a live stream keeps whole packets and its writer never stalls.
 */
public class CircularByteBuffer {
    private final byte[] buffer;
    private final boolean blockingWrite;
    /**
     * Index of the oldest unread byte; the next write goes at (readPos + count) mod size.
     */
    private int readPos;
    private int count;
    private boolean outputClosed;
    private boolean inputClosed;
    /**
     * Dropped writes are counted in full.
     */
    private long dropped;

    private final InputStream in = new InputStream() {
        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            // Uses the bulk read, and the mask returns 0 to 255 so that a 0xFF byte is not taken
            // for -1.
            return read(one, 0, 1) == -1 ? -1 : one[0] & 0xFF;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            return CircularByteBuffer.this.read(b, off, len);
        }

        @Override
        public int available() {
            return getAvailable();
        }

        @Override
        public void close() {
            synchronized (CircularByteBuffer.this) {
                inputClosed = true;
                CircularByteBuffer.this.notifyAll();
            }
        }
    };

    private final OutputStream out = new OutputStream() {
        @Override
        public void write(int b) throws IOException {
            write(new byte[]{(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            CircularByteBuffer.this.write(b, off, len);
        }

        @Override
        public void close() {
            synchronized (CircularByteBuffer.this) {
                outputClosed = true;
                CircularByteBuffer.this.notifyAll();
            }
        }
    };

    public CircularByteBuffer(int size, boolean blockingWrite) {
        this.buffer = new byte[size];
        this.blockingWrite = blockingWrite;
    }

    public InputStream getInputStream() {
        return in;
    }

    public OutputStream getOutputStream() {
        return out;
    }

    /**
     * @return the bytes that can be read without blocking
     */
    public synchronized int getAvailable() {
        return count;
    }

    /**
     * @return the bytes dropped because the buffer was full
     */
    public synchronized long getDropped() {
        return dropped;
    }

    private synchronized int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            // A zero-length request returns without waiting, as InputStream requires.
            return 0;
        }
        // Buffered data is returned even after either stream is closed. Only when the buffer is
        // empty does a closed input fail or a closed output give the end of stream.
        while (count == 0) {
            if (inputClosed) {
                throw new IOException("input stream closed");
            }
            if (outputClosed) {
                return -1;
            }
            waitHere();
        }
        int n = Math.min(len, count);
        // Copies in up to two pieces when the data wraps. For example, with size 8, readPos 6,
        // count 4 and len 4, bytes 6 and 7 are copied, then bytes 0 and 1, and readPos becomes 2.
        int first = Math.min(n, buffer.length - readPos);
        System.arraycopy(buffer, readPos, b, off, first);
        System.arraycopy(buffer, 0, b, off + first, n - first);
        readPos = (readPos + n) % buffer.length;
        count -= n;
        // Wakes writers that are waiting for room.
        notifyAll();
        return n;
    }

    private synchronized void write(byte[] b, int off, int len) throws IOException {
        if (outputClosed) {
            throw new IOException("output stream closed");
        }
        if (inputClosed) {
            throw new IOException("input stream closed");
        }
        if (len > buffer.length - count) {
            // A write larger than the whole buffer is also dropped, because waiting could never
            // make enough room.
            if (!blockingWrite || len > buffer.length) {
                dropped += len;
                return;
            }
            // Rechecked after each wake-up, because notifyAll also fires for reads that freed too
            // little.
            while (len > buffer.length - count) {
                waitHere();
                if (inputClosed) {
                    throw new IOException("input stream closed");
                }
            }
        }
        // For example, with size 8, readPos 5 and count 2, writePos is 7, and a 3-byte write puts
        // 1 byte at 7 and 2 bytes at 0 and 1.
        int writePos = (readPos + count) % buffer.length;
        int first = Math.min(len, buffer.length - writePos);
        System.arraycopy(b, off, buffer, writePos, first);
        System.arraycopy(b, off + first, buffer, 0, len - first);
        count += len;
        // Wakes a reader that is waiting for data.
        notifyAll();
    }

    private void waitHere() throws IOException {
        try {
            wait();
        } catch (InterruptedException e) {
            // Restores the interrupt flag before reporting the interrupt as an IOException, so
            // callers can still see it.
            Thread.currentThread().interrupt();
            throw new IOException("interrupted");
        }
    }
}
