/*
 * Copies a PCM file into a WAV file. The 44-byte header is written first, sized from the input
 * file, and the samples follow in 4 KB chunks. On an I/O error it logs and keeps whatever was
 * already written.
 */
package com.melsadex.ai.voice.dui;

import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Converts a recorded PCM file (format of PcmToWavUtil) into a WAV file.
 */
public class PcmToWavUtil2 {
    static final String TAG = "PcmToWavUtil2";

    public void pcmToWav(String inFilename, String outFilename) {
        try (FileInputStream in = new FileInputStream(inFilename);
             FileOutputStream out = new FileOutputStream(outFilename)) {
            out.write(PcmToWavUtil.header(in.getChannel().size()));
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        } catch (IOException e) {
            Log.w(TAG, "pcmToWav " + inFilename, e);
        }
    }
}
