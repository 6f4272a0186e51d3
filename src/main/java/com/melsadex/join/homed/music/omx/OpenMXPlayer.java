/*
 * Plays one source on a thread of its own. start() launches run(), which picks the first audio
 * track, decodes it with MediaCodec and writes 16-bit PCM to a streaming AudioTrack until end of
 * stream or until stop() is called. The volatile flags stopped and playing are shared between the
 * caller's thread and the decoding thread. Events are posted to mainHandler only when a listener
 * is set, and the finally block releases the codec, the track and the extractor.
 */
package com.melsadex.join.homed.music.omx;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Plays one audio clip (a URL, a file or an asset) on its own thread: MediaCodec decodes it and the PCM goes to an
 * AudioTrack. Events go to the PlayerEvents listener on the main thread.
 */
public class OpenMXPlayer implements Runnable {
    private static final String TAG = "OpenMXPlayer";

    /**
     * run() uses sourceAsset first when it is set, and uses this path otherwise.
     */
    private String sourcePath;
    private AssetFileDescriptor sourceAsset;
    private PlayerEvents events;
    private Thread thread;
    /**
     * stop() sets this flag and the decoding loop reads it once per pass, so playback ends after
     * the pass in progress.
     */
    private volatile boolean stopped;
    /**
     * True from audio_out.play() until the loop ends or fails.
     */
    private volatile boolean playing;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public void setDataSource(String src) {
        sourcePath = src;
        // Clearing the asset makes run() use this path.
        sourceAsset = null;
    }

    /**
     * Plays the asset of that name; a missing asset is logged and the start reports onError.
     */
    public void setDataSource(Context context, String assetName) {
        sourcePath = null;
        try {
            sourceAsset = context.getAssets().openFd(assetName);
        } catch (IOException e) {
            Log.e(TAG, "no asset " + assetName, e);
        }
    }

    public void setEventsListener(PlayerEvents events) {
        this.events = events;
    }

    public synchronized void start() {
        // While a decoding thread is alive, a second start is ignored; after that thread ends, a
        // new one plays the same source again. synchronized keeps the check and the creation
        // together.
        if (thread != null && thread.isAlive()) {
            return;
        }
        // Resets the flag so an earlier stop() does not end the new run at once.
        stopped = false;
        thread = new Thread(this, TAG);
        thread.start();
    }

    public void stop() {
        // Only sets the flag and returns. The decoding thread releases the codec and the track in
        // its finally block once the loop sees the flag.
        stopped = true;
    }

    public boolean isPlaying() {
        return playing;
    }

    @Override
    public void run() {
        MediaExtractor extractor = new MediaExtractor();
        MediaCodec codec = null;
        AudioTrack audio_out = null;
        try {
            if (sourceAsset != null) {
                // An asset descriptor can point into a larger file, so the start offset and length
                // bound the read.
                extractor.setDataSource(sourceAsset.getFileDescriptor(), sourceAsset.getStartOffset(), sourceAsset.getLength());
            } else if (sourcePath != null) {
                extractor.setDataSource(sourcePath);
            } else {
                throw new IOException("no data source");
            }
            MediaFormat format = null;
            // Selects only the first track whose MIME type starts with audio/; any other track is
            // ignored.
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat f = extractor.getTrackFormat(i);
                if (f.getString(MediaFormat.KEY_MIME).startsWith("audio/")) {
                    extractor.selectTrack(i);
                    format = f;
                    break;
                }
            }
            if (format == null) {
                throw new IOException("no audio track in " + sourcePath);
            }
            final String mime = format.getString(MediaFormat.KEY_MIME);
            final int sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            final int channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            // A duration of 0 means the source gave none; it turns off the progress updates below.
            final long duration = format.containsKey(MediaFormat.KEY_DURATION) ? format.getLong(MediaFormat.KEY_DURATION) : 0;
            codec = MediaCodec.createDecoderByType(mime);
            codec.configure(format, null, null, 0);
            codec.start();
            // Any channel count other than 1 maps to stereo, so a 6-channel track is configured as
            // stereo.
            int channelConfig = channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
            // The minimum buffer size for this rate, layout and 16-bit PCM becomes the size of the
            // streaming track's buffer.
            int bufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
            audio_out = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig,
                    AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
            audio_out.play();
            playing = true;
            // Both events go in one runnable, so the listener gets onStart then onPlay back to
            // back.
            post(new Runnable() {
                @Override
                public void run() {
                    events.onStart(mime, sampleRate, channels, duration);
                    events.onPlay();
                }
            });
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean inputDone = false;
            boolean outputDone = false;
            while (!stopped && !outputDone) {
                if (!inputDone) {
                    // The timeout is 10000 microseconds, or 10 ms. A negative index means no input
                    // buffer was free, and the loop goes on to drain output.
                    int in = codec.dequeueInputBuffer(10000);
                    if (in >= 0) {
                        int size = extractor.readSampleData(codec.getInputBuffer(in), 0);
                        // A negative size means the extractor is at the end. The empty
                        // end-of-stream buffer lets the decoder flush and later flag its last
                        // output.
                        if (size < 0) {
                            codec.queueInputBuffer(in, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            codec.queueInputBuffer(in, 0, size, extractor.getSampleTime(), 0);
                            extractor.advance();
                        }
                    }
                }
                // Output is drained on every pass, even while input is still being fed. Negative
                // results, such as try-again or a format change, are skipped.
                int out = codec.dequeueOutputBuffer(info, 10000);
                if (out >= 0) {
                    ByteBuffer buffer = codec.getOutputBuffer(out);
                    // The array has exactly info.size bytes. Moving the position to info.offset
                    // makes get() copy just this buffer's PCM.
                    byte[] pcm = new byte[info.size];
                    buffer.position(info.offset);
                    buffer.get(pcm);
                    // In streaming mode this write blocks until the track takes the data, which
                    // keeps the loop at playback speed.
                    audio_out.write(pcm, 0, pcm.length);
                    // The buffer goes back to the codec only after its bytes have been copied out.
                    codec.releaseOutputBuffer(out, false);
                    if (duration > 0) {
                        final long us = info.presentationTimeUs;
                        post(new Runnable() {
                            @Override
                            public void run() {
                                // Multiplying before dividing keeps the integer percent exact. At
                                // 30,000,000 µs of 120,000,000 the listener gets 25, 30000 ms and
                                // 120000 ms.
                                events.onPlayUpdate((int) (us * 100 / duration), us / 1000, duration / 1000);
                            }
                        });
                    }
                    // Only the end-of-stream flag on an output buffer ends the loop; reaching the
                    // end of input does not.
                    outputDone = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                }
            }
            // Both the end of stream and stop() arrive here, and the listener gets onStop for
            // either.
            playing = false;
            post(new Runnable() {
                @Override
                public void run() {
                    events.onStop();
                }
            });
        } catch (Exception e) {
            // Any exception, including a missing source or no audio track, reports onError instead
            // of onStop.
            Log.e(TAG, "play " + sourcePath + " failed", e);
            playing = false;
            post(new Runnable() {
                @Override
                public void run() {
                    events.onError();
                }
            });
        } finally {
            // Runs on both paths. codec.stop is guarded so that a failure there still lets release
            // run.
            playing = false;
            if (codec != null) {
                try {
                    codec.stop();
                } catch (Exception e) {
                    Log.w(TAG, "codec stop: " + e);
                }
                codec.release();
            }
            if (audio_out != null) {
                audio_out.release();
            }
            extractor.release();
        }
    }

    /**
     * Runnables are queued only when a listener is set at the moment of posting.
     */
    private void post(Runnable r) {
        if (events != null) {
            mainHandler.post(r);
        }
    }
}
