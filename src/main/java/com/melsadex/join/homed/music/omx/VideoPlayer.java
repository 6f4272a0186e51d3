/*
 * Plays a media file by decoding its first video track onto a Surface and its first audio track
 * into an AudioTrack. Calls go setDataSource, then run, then stop. setDataSource creates and
 * configures the decoders, and run starts them and spawns one decoding thread per stream. stop
 * ends both loops through the shared isPlaying flag, joins the threads and releases everything.
 * Each thread reads samples from its own MediaExtractor, feeds its codec and drains the output;
 * video frames wait for their presentation time relative to the first output frame, while audio
 * goes straight to the track.
 */
package com.melsadex.join.homed.music.omx;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import cn.melsadex.android.util.StringUtils;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Random;

public class VideoPlayer implements Runnable {
    private static final String TAG = "VideoPlayer";
    
    private MediaExtractor mExtractor;
    // A second extractor of the same file, on which the audio track is selected for decodeAudio.
    private MediaExtractor mAudioExtractor;
    private MediaCodec mVideoCodec;
    private MediaCodec mAudioCodec;
    private Surface mRenderSurface;
    private AudioTrack mAudioTrack;
    
    /**
     * -1 until setDataSource finds a track of that kind; the checks there keep only the first
     * video track and the first audio track.
     */
    private int mVideoTrackIndex = -1;
    private int mAudioTrackIndex = -1;
    
    /**
     * Volatile because stop() writes it from the caller's thread while both decoding loops read
     * it. It starts true and nothing sets it back, so an instance plays once.
     */
    private volatile boolean isPlaying = true;
    
    // wall-clock time when the first decoded frame was output
    private long mStartTimeMs = -1;
    private final Object mSyncLock = new Object();
    private Thread mVideoThread;
    private Thread mAudioThread;
    
    public VideoPlayer(Surface surface) {
        this.mRenderSurface = surface;
    }
    
    /**
     * Must be called before run(), because it creates and configures the decoders that run()
     * starts; the main extractor's video track is selected only later, by decodeVideo. On
     * IOException the error is logged and whatever was already set up stays in place.
     */
    public void setDataSource(String filePath) {
        try {
            mExtractor = new MediaExtractor();
            mExtractor.setDataSource(filePath);
            
            // 遍历所有轨道找到视频和音频轨道
            for (int i = 0; i < mExtractor.getTrackCount(); i++) {
                MediaFormat format = mExtractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                Log.d(TAG, "Track " + i + ": " + mime);
                
                if (mime.startsWith("video/") && mVideoTrackIndex == -1) {
                    mVideoTrackIndex = i;
                    initVideoCodec(format);
                } else if (mime.startsWith("audio/") && mAudioTrackIndex == -1) {
                    mAudioTrackIndex = i;
                    initAudioCodec(format);
                    // A separate extractor lets the audio thread read and advance without moving
                    // the main extractor's position, which the video thread uses.
                    mAudioExtractor = new MediaExtractor();
                    mAudioExtractor.setDataSource(filePath);
                    mAudioExtractor.selectTrack(i);
                }
            }
            
        } catch (IOException e) {
            Log.e(TAG, "Set data source error", e);
        }
    }
    
    private void initVideoCodec(MediaFormat format) throws IOException {
        String mime = format.getString(MediaFormat.KEY_MIME);
        mVideoCodec = MediaCodec.createDecoderByType(mime);
        Log.d(TAG, "initVideoCodec mVideoCodec:" + mVideoCodec);
        // With the render surface passed here, the codec draws a frame there when its output
        // buffer is released with render set to true.
        mVideoCodec.configure(format, mRenderSurface, null, 0);
    }
    
    private void initAudioCodec(MediaFormat format) throws IOException {
        String mime = format.getString(MediaFormat.KEY_MIME);
        mAudioCodec = MediaCodec.createDecoderByType(mime);
        Log.d(TAG, "initAudioCodec mAudioCodec:" + mAudioCodec);
        mAudioCodec.configure(format, null, null, 0);
        
        int sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        int channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        // Any channel count other than 1 maps to stereo. For example, 44100 Hz with 2 channels
        // gives CHANNEL_OUT_STEREO at 16-bit PCM, and the track is sized to the minimum buffer for
        // that setup.
        int channelConfig = (channelCount == 1) ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
        int bufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
    
        mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT, 
                bufferSize, AudioTrack.MODE_STREAM);
    }
    
    @Override
    public void run() {
        if (mVideoCodec != null) {
            mVideoCodec.start();
        }
        
        if (mAudioCodec != null) {
            mAudioCodec.start();
            mAudioTrack.play();
            mAudioThread = new Thread(this::decodeAudio);
            mAudioThread.start();
        }

        // Video and audio decoding each get their own thread, and run() returns as soon as they
        // are started.
        if (mVideoCodec != null) {
            mVideoThread = new Thread(this::decodeVideo);
            mVideoThread.start();
        }
    }
    
    /**
     * Feeds and drains the video decoder on one thread. Each dequeue waits at most 10 ms, so the
     * loop rechecks isPlaying regularly.
     */
    private void decodeVideo() {
        Log.d(TAG, "decodeVideo");
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        byte[] sample = new byte[80];
        Random random = new Random();
        mExtractor.selectTrack(mVideoTrackIndex);
        boolean inputDone = false;
        while (isPlaying) {
            // 将数据送入解码器
            int inputIndex = inputDone ? -1 : mVideoCodec.dequeueInputBuffer(10000);
            if (inputIndex >= 0) {
                ByteBuffer inputBuffer = mVideoCodec.getInputBuffer(inputIndex);
                int sampleSize = mExtractor.readSampleData(inputBuffer, 0);
                if (sampleSize > 0) {
                    mVideoCodec.queueInputBuffer(inputIndex, 0, sampleSize,
                        mExtractor.getSampleTime(), 0);
                    mExtractor.advance();
                } else if (sampleSize < 0) {
                    mVideoCodec.queueInputBuffer(inputIndex, 0, 0, 0,
                        MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    inputDone = true;
                }
            }

            // 获取解码后的帧
            int outputIndex = mVideoCodec.dequeueOutputBuffer(bufferInfo, 10000);
            if (outputIndex >= 0) {
                ByteBuffer decodedBuffer = mVideoCodec.getOutputBuffer(outputIndex);
                // Logs 80 bytes as hex from a random position, and with at least 180 bytes the
                // read stays in range. For size 1000 the position is below 900, so the last byte
                // read is below 980. For size 180 the bound rises to 100, so the read ends before
                // byte 180. Null or shorter buffers take the other branch.
                if (decodedBuffer != null && bufferInfo.size >= 180) {
                    int pos = random.nextInt(Math.max(100, bufferInfo.size - 100));
                    decodedBuffer.position(pos);
                    decodedBuffer.get(sample);
                    Log.d(TAG, "decode sample out: " + bufferInfo.offset + ", " + bufferInfo.size + " " + pos +": " + StringUtils.toHex(sample));
                } else {
                    Log.d(TAG, "decode sample out: " + bufferInfo.offset + ", " + bufferInfo.size + " buffer is null");
                }
                
                if (mStartTimeMs == -1) {
                    mStartTimeMs = System.currentTimeMillis();
                }
                
                // The wait is the frame's time minus the time elapsed since the first output
                // frame. A frame at 2,000,000 us with 1500 ms elapsed sleeps 500 ms; a late frame
                // gives zero or less and renders at once.
                long timeoutMs = bufferInfo.presentationTimeUs / 1000 - (System.currentTimeMillis() - mStartTimeMs);
                
                if (timeoutMs > 0) {
                    try {
                        Thread.sleep(timeoutMs);
                    } catch (InterruptedException e) {
                        // stop() interrupts this thread to cut the sleep short. Restoring the flag
                        // and falling through lets the loop see isPlaying false on its next check.
                        Thread.currentThread().interrupt();
                    }
                }
                
                // 释放并渲染到Surface
                mVideoCodec.releaseOutputBuffer(outputIndex, true);
                // The end-of-stream frame is still rendered before the loop exits.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    break;
                }
            }
        }
        Log.d(TAG, "decodeVideo end");
    }
    
    /**
     * Unlike decodeVideo, this loop keeps no clock of its own, so samples are written to the
     * AudioTrack as soon as they are decoded.
     */
    private void decodeAudio() {
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        ByteBuffer[] outputBuffers = mAudioCodec.getOutputBuffers();
        
        while (isPlaying) {
            int inputIndex = mAudioCodec.dequeueInputBuffer(10000);
            if (inputIndex >= 0) {
                ByteBuffer inputBuffer = mAudioCodec.getInputBuffer(inputIndex);
                int sampleSize = mAudioExtractor.readSampleData(inputBuffer, 0);
                if (sampleSize > 0) {
                    mAudioCodec.queueInputBuffer(inputIndex, 0, sampleSize, 
                        mAudioExtractor.getSampleTime(), 0);
                    mAudioExtractor.advance();
                }
            }
            
            int outputIndex = mAudioCodec.dequeueOutputBuffer(bufferInfo, 10000);
            if (outputIndex >= 0) {
                ByteBuffer outputBuffer = outputBuffers[outputIndex];
                // A new array of exactly the reported size is copied out and written, then the
                // buffer is released without rendering because audio has no surface.
                byte[] pcmData = new byte[bufferInfo.size];
                outputBuffer.get(pcmData);
                
                mAudioTrack.write(pcmData, 0, pcmData.length);
                mAudioCodec.releaseOutputBuffer(outputIndex, false);
            }
        }
    }
    
    /**
     * Releases the video codec, the audio codec, the track and then the extractors. The first
     * exception skips the remaining steps and is only logged.
     */
    public void stop() {
        Log.d(TAG, "stop");
        // Clearing the flag first lets both loops end. The joins then wait for the threads, so no
        // codec or extractor is released while a thread still uses it.
        isPlaying = false;
        if (mVideoThread != null) {
            // Interrupting wakes the video thread from its frame-timing sleep.
            mVideoThread.interrupt();
            try {
                mVideoThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        if (mAudioThread != null) {
            try {
                mAudioThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        try {
            if (mVideoCodec != null) {
                mVideoCodec.stop();
                mVideoCodec.release();
            }
            if (mAudioCodec != null) {
                mAudioCodec.stop();
                mAudioCodec.release();
            }
            if (mAudioTrack != null) {
                mAudioTrack.stop();
                mAudioTrack.release();
            }
            if (mExtractor != null) {
                mExtractor.release();
            }
            if (mAudioExtractor != null) {
                mAudioExtractor.release();
            }
        } catch (Exception e) {
            Log.e(TAG, "Release resources error", e);
        }
    }
}
