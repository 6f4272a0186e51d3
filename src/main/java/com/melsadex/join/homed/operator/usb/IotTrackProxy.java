/*
 * Replaces audio track output by sending PCM to the dongle protocol in fixed 16 ms blocks,
 * optionally feeding each block to an echo-cancellation estimate as reference data. write fills
 * one reusable buffer and sends it whenever it is full, then waitForTime sleeps so sending keeps
 * real-time pace; play resets the clock and byte count.
 */
package com.melsadex.join.homed.operator.usb;

import android.os.SystemClock;
import android.util.Log;

import cn.melsadex.maudio.MAudio;

import com.melsadex.join.homed.stb.audio.AudioTrackProxy;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class IotTrackProxy extends AudioTrackProxy {
	private static final String TAG = IotTrackProxy.class.getSimpleName();
	private MAudio.AECEstimate estimate;
	private int bytePerMs;
	private int playBuffer;
	private ByteBuffer playBuf;
	private long playClockTime;
	private int totalWrites;

	public IotTrackProxy(MAudio.AECEstimate estimate, int sampleRateInHz, int channelConfig) {
		this.estimate = estimate;
		// Assumes 16-bit samples, e.g. 48000 Hz with two channels gives 48000*2*2/1000 = 192 bytes
		// per ms and a block of 192*16 = 3072 bytes.
		bytePerMs = sampleRateInHz * 2 * MAudio.toChNum(channelConfig) / 1000;
		playBuffer = bytePerMs * 16;
		Log.d(TAG, "bytePerMs = " + bytePerMs + ", playBuffer = " + playBuffer);
		playBuf = ByteBuffer.allocate(playBuffer);
	}

	@Override
	public void play() throws IllegalStateException {
		playClockTime = SystemClock.elapsedRealtime();
		totalWrites = 0;
	}

	@Override
	public int write(byte[] buffer, int offsetInBytes, int len) {
		int remain = playBuf.remaining();
		int offset = 0;
		while (offset < len) {
			// Data shorter than the free space is only buffered until a later write completes the
			// block; partial blocks are never sent.
			if (len - offset < remain) {
				playBuf.put(buffer, offset, len - offset);
				break;
			} else {
				playBuf.put(buffer, offset, remain);
				offset += remain;
			}

			byte[] writeBuf = playBuf.array();
			if (totalWrites == 0) {
				// The clock starts when the first full block is sent, so time spent filling it is
				// not counted.
				playClockTime = SystemClock.elapsedRealtime();
			}
			totalWrites += writeBuf.length;

			if (estimate != null) {
				estimate.writeRefData(writeBuf, writeBuf.length);
			}
			DongleManager.sMe.protocol.rcWriteAudioData(writeBuf, writeBuf.length);
			((Buffer) playBuf).rewind();
			remain = playBuf.remaining();

			waitForTime();
		}
		return len;
	}

	@Override
	public void setVolume(float volume) {
		// Fractional volumes are truncated toward zero before being sent.
		DongleManager.sMe.protocol.rcSetVolume((int) volume);
	}

	@Override
	public void waitForTime() {
		long td = SystemClock.elapsedRealtime() - playClockTime;
		// Sending may run one block ahead: with 3072-byte blocks at 192 bytes per ms, after three
		// blocks dd = (9216-3072)/192 = 32, so the call sleeps until 32 ms have passed since the
		// first block.
		long dd = (totalWrites - playBuffer) / bytePerMs;
		long delta = dd - td;
		if (delta > 0) {
			try {
				Log.d(TAG, "waitForTime " + delta + "ms");
				// An interrupt ends the wait early without further handling.
				synchronized (this) {
					this.wait(delta);
				}
			} catch (InterruptedException ignore) {
			}
		}
	}
}
