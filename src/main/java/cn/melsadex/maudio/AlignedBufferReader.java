/*
 * Reads from a subclass-supplied read() and returns data in chunks of exactly len bytes, keeping
 * any surplus bytes of the last read in readBuf for the next call.
 */
package cn.melsadex.maudio;

import java.io.IOException;

public abstract class AlignedBufferReader {
    byte[] readBuf;
    byte[] alignedBuf;
    /**
     * Start of the unconsumed bytes in readBuf; remain holds their count.
     */
    int offset;
    int remain;

    /**
     *
     * @param maxRead 内部读取缓存的初始大小
     */
    public AlignedBufferReader(int maxRead) {
        readBuf = new byte[maxRead];
    }

    /**
     * 按 len 字节对齐返回读取的数据，多读出的部分保留到下一次调用
     * @param len 每次返回的字节数
     * @return 长度为 len 的数据（内部缓存，下次调用会被覆盖）
     */
    public byte[] alignRead(int len) throws IOException {
        // Changing len drops any leftover bytes.
        if (alignedBuf == null || alignedBuf.length != len) {
            alignedBuf = new byte[len];
            remain = 0;
            offset = 0;
        }
        int pos = 0;
        if (remain >= len) { //缓存中的剩余数据足够
            System.arraycopy(readBuf, offset, alignedBuf, 0, len);
            offset += len;
            remain -= len;
            return alignedBuf;
        }
        if (remain > 0) {
            System.arraycopy(readBuf, offset, alignedBuf, 0, remain);
            pos += remain;
            remain = 0;
            offset = 0;
        }
        // Makes sure a single read can fill a whole chunk.
        if (readBuf == null || readBuf.length < len) {
            readBuf = new byte[len];
        }
        int readLen = read(readBuf, readBuf.length);
        // A negative count from read() is treated as failure; the bytes already copied into
        // alignedBuf are lost.
        if (readLen < 0) throw new IOException("read failed len = " + readLen);
        while (pos + readLen < len) {
            System.arraycopy(readBuf, 0, alignedBuf, pos, readLen);
            pos += readLen;
            readLen = read(readBuf, readBuf.length);
            if (readLen < 0) throw new IOException("read failed len = " + readLen);
        }
        System.arraycopy(readBuf, 0, alignedBuf, pos, len - pos);
        // For example, with len 100, 30 leftover bytes (pos 30) and readLen 256, 70 bytes are
        // copied, leaving remain 186 at offset 70.
        remain = pos + readLen - len;
        offset = len - pos;
        return alignedBuf;
    }

    protected abstract int read(byte buf[], int maxLen);
}
