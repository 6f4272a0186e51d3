package com.melsadex.ai.voice.dui;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Wraps recorded PCM (16 kHz, 16-bit, mono, as the handler records) into a WAV file image.
 */
public class PcmToWavUtil {
    static final int SAMPLE_RATE = 16000;
    static final int CHANNELS = 1;
    static final int BITS = 16;

    public byte[] pcmToWav(byte[] pcm, int size) {
        ByteBuffer wav = ByteBuffer.allocate(44 + size).order(ByteOrder.LITTLE_ENDIAN);
        wav.put(header(size));
        wav.put(pcm, 0, size);
        return wav.array();
    }

    /**
     * The 44-byte RIFF/WAVE header for dataLength bytes of PCM.
     */
    static byte[] header(long dataLength) {
        int byteRate = SAMPLE_RATE * CHANNELS * BITS / 8;
        ByteBuffer h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        h.put("RIFF".getBytes()).putInt((int) (36 + dataLength)).put("WAVE".getBytes());
        h.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) CHANNELS);
        h.putInt(SAMPLE_RATE).putInt(byteRate).putShort((short) (CHANNELS * BITS / 8)).putShort((short) BITS);
        h.put("data".getBytes()).putInt((int) dataLength);
        return h.array();
    }
}
