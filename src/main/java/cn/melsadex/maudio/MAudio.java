/*
 * Loads three native libraries once and wraps them as an Android audio backend: an AudioTrackProxy
 * factory that plays PCM through native track handles, an echo-cancellation path fed with
 * reference audio by AECEstimate, and echo-cancelled microphone reads through AECMic. The static
 * block decides availability, and every guarded entry point checks sNativeInitSuccess before
 * touching native code. AECEstimate and AECMic share the static handle sAECSourceIns and the flag
 * sAECState. AECMic reuses the handle AECEstimate opened only while sAECState is 1, and
 * AECMic.stop resets that flag to 0.
 */
package cn.melsadex.maudio;

import android.media.AudioFormat;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import cn.melsadex.android.reflect.SysUtils;

import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.audio.AudioTrackProxy;
import com.melsadex.join.plugin.BaseVideoTalkHandler;
import com.melsadex.join.plugin.Resample;

import java.io.File;
import java.nio.ByteBuffer;

public class MAudio {
    static final String TAG = "MAudio";
    static boolean debug=false;
    
    /**
     * Numeric event codes; they are not contiguous, since 5632 to 5637 are not defined and 5640 is
     * declared before 5638 and 5639.
     */
    public interface EVENT_TYPE {
    	public static final int VOIP_INIT_SUCCESS = 5600;	/**< 初始化成功*/
    	public static final int VOIP_INIT_FAILED = 5601;		/**< 初始化失败*/
    	public static final int VOIP_LOGIN_SUCCESS = 5602;	/**< 登录成功*/
    	public static final int VOIP_LOGIN_FAILED = 5603;		/**< 登录失败*/
    	public static final int VOIP_LOGOUT_SUCCESS = 5604;	/**< 登出成功*/
    	public static final int VOIP_LOGOUT_FAILED = 5605;	/**< 登出失败*/
    	public static final int VOIP_CONNECTING = 5606;		/**< 正在连接*/
    	public static final int VOIP_CALL_RING = 5607;		/**< 呼叫振铃状态*/
    	public static final int VOIP_CALL_SUCCESS = 5608;	/**< 呼叫成功*/
    	public static final int VOIP_CALL_FAILED = 5609;		/**< 呼叫失败*/
    	public static final int VOIP_CALL_FINISHED = 5610;	/**< 呼叫结束*/
    	public static final int VOIP_CONTACT_STATUS_CHANGED = 5611;	/**< 联系人状态改变*/
    	public static final int VOIP_HAVE_CALL = 5612;		/**< 有电话呼入*/
    	public static final int VOIP_ACCEPT_CALL = 5613;		/**< 接听电话*/
    	public static final int VOIP_REJECT_CALL = 5614;		/**< 拒绝呼叫*/
    	public static final int VOIP_TERMINATE_CALL = 5615;	/**< 终止呼叫*/
    	public static final int VOIP_SAVE_SUCCESS = 5616;			/**< 保存设置成功*/
    	public static final int VOIP_SAVE_FAILED = 5617;			/**< 保存设置失败*/
    	public static final int VOIP_CONTACT_ADD_SUCCESS = 5618;	/**< 添加联系人成功 */	
    	public static final int VOIP_CONTACT_ADD_FAILED = 5619;		/**< 添加联系人失败 */
    	public static final int VOIP_HAVE_NEWMESSAGE = 5620;			/**< 有新消息 */
    	public static final int VOIP_HOLDON_CALL = 5621;				/**< 呼叫保持 */
    	public static final int VOIP_RESUME_CALL = 5622;		   /** < 恢复通话 */
    	public static final int VOIP_TRANSFERCALL = 5623;           /**< 转移呼叫 */
    	public static final int VOIP_HAVE_OFFLINEMESSAGE = 5624;	/**< 有离线消息 */
    	public static final int VOIP_NEW_CALL = 5625;				/**< 有新呼叫到达 */
    	public static final int VOIP_RECEIVENEWS_SUCCESS = 5626;	/**< 会议通知*/
    	public static final int VOIP_TRANSFERANSWER = 5627;			/**< 转接*/
    	
    	public static final int VOIP_CONTACT_ADD_REQUEST = 5628;	/**< 请求添加联系人*/
    	public static final int VOIP_MESSAGE_SEND_FAILED = 5629;	/**< 消息发送失败*/
    	public static final int VOIP_CONTACT_DEL_SUCCESS = 5630;	/**< 删除联系人成功*/
    	public static final int VOIP_CONTACT_DEL_FAILED = 5631;			/**< 删除联系人失败*/
    	public static final int VOIP_AUDIO_FORMAT_CHANGE = 5640;	/**< 通知音频格式发生变化*/
    	public static final int VOIP_CONTACT_RENAME_SUCCESS = 5638;	/**< 重命名成功*/
    	public static final int VOIP_CONTACT_RENAME_FAILED = 5639;	/**< 重命名失败*/
    	public static final int VOIP_END = 5641;
    }
    /**
     * Becomes true only after all three libraries load without throwing; it gates
     * maybeSetAudioTrackProxy, setBluetoothOutput, setAudioTrackOutput and hasMAudioModule.
     */
    private static boolean sNativeInitSuccess = false;
    
    /**
     * Payload size in bytes of one AEC packet and of one native mic chunk; it starts at 512 and is
     * replaced by the native value when the libraries load.
     */
    public static int sAECBufSize = 512;
    
    static {
    	// Any Throwable from loading, such as UnsatisfiedLinkError, is caught and logged, leaving
    	// sNativeInitSuccess false and the rest of the block skipped.
    	try {
    		System.loadLibrary ("ipanelmaudiotrack");
    		System.loadLibrary ("ipanelmaudioaec");
    		System.loadLibrary ("ipanelmaudio");
    		sNativeInitSuccess = true;
    		// getAECFs falls back to 16000 if the native query throws, so the mic rate is always
    		// set once loading succeeds.
    		BaseVideoTalkHandler.MIC_SAMPLE_RATE = getAECFs();
    		// A failing size query keeps 512 without undoing the successful load.
    		try {
    			sAECBufSize = nativeSourceGetBufSize();
    			Log.d(TAG, "nativeSourceGetBufSize = "+sAECBufSize);
    		} catch (Throwable e) {
    			sAECBufSize = 512;
    		}
    	} catch (Throwable e) {
    		Log.w(TAG, "failed to load mAudio module, "+e.getLocalizedMessage());
    	}
    }
    
    /**
     * Installed as AudioTrackProxy.sFactory by maybeSetAudioTrackProxy; each create call builds a
     * new native-backed track.
     */
    public static AudioTrackProxy.AudioTrackFactory sTrackFactory = new AudioTrackProxy.AudioTrackFactory() {
		@Override
		public AudioTrackProxy create(int streamType,
				int sampleRateInHz, int channelConfig, int audioFormat,
				int bufferSizeInBytes, int mode, String param) {
			return new MAudioTrack(streamType, sampleRateInHz, channelConfig, audioFormat, bufferSizeInBytes, mode, param);
		}
    };
    
    /**
     * Forwards playback calls to one native handle, ins, and keeps a byte count and start time so
     * waitForTime can pace writers.
     */
    public static class MAudioTrack extends AudioTrackProxy {
    	private long ins;
		private long totalWrites;
		private long playClockTime;
		private int bytePerMs;
		private int playBuffer;

		public MAudioTrack(int streamType,
				int sampleRateInHz, int channelConfig, int audioFormat,
				int bufferSizeInBytes, int mode, String option) {
			// For example, 44100 Hz stereo 16-bit gives
			// "machinebyteorder=little-endian|samplerate=44100|channel=2|format=s16", and a
			// non-empty option is appended after another "|".
			String param = toParam(sampleRateInHz, channelConfig, audioFormat);
			if (!TextUtils.isEmpty(option)) {
				param+="|"+option;
			}
			Log.d(TAG, "Create track param="+param);
			ins = nativeTrackCreate(param);
			// Uses 2 bytes per sample whatever audioFormat is; 44100 Hz stereo gives 176400 / 1000
			// = 176 after integer division.
			bytePerMs = sampleRateInHz * 2 * toChNum(channelConfig) / 1000;
			// Bytes allowed to run ahead of real time, for example 176 * 500 = 88000.
			playBuffer = bytePerMs * 500; // 500ms
			Log.d(TAG, "bytePerMs = "+bytePerMs+", playBuffer = "+playBuffer);
		}

		@Override
		public void play() throws IllegalStateException {
			// Resets the clock and the byte count, so pacing is measured from the latest play
			// call.
			nativeTrackStart(ins);
			playClockTime = SystemClock.elapsedRealtime();
			totalWrites = 0;
		}

		@Override
		public void stop() throws IllegalStateException {
			nativeTrackStop(ins);
		}

		@Override
		public void release() {
			nativeTrackDestroy(ins);
		}

		@Override
		public void setVolume(float volume) {
			nativeTrackSetVolume(ins, volume);
		}

		@Override
		public int write(byte[] audioData, int offsetInBytes, int sizeInBytes) {
			// Counts the requested size, not the number of bytes the native push reports.
			totalWrites += sizeInBytes;
			return nativeTrackPushData(ins, audioData, offsetInBytes,
					sizeInBytes);
		}

        @Override
        public void setSceneVolumeScaleFactor(String v) {
            try {
                nativeTrackSetSceneVolumeScalefactor(ins, v);
            } catch (Throwable e) {
                Log.w(TAG, "setSceneVolumeScaleFactor to "+v+" error", e);
            }
        }

		@Override
		public void waitForTime() {
			// Compares how many ms of audio were written beyond the 500 ms allowance with the ms
			// elapsed since play. Example: bytePerMs 176, 264000 bytes written, 800 ms elapsed
			// gives dd = (264000 - 88000) / 176 = 1000 and delta = 200, so the caller waits 200
			// ms. While fewer than playBuffer bytes have been written, dd is negative and it
			// returns at once.
			long td = SystemClock.elapsedRealtime() - playClockTime;
			long dd = (totalWrites - playBuffer) / bytePerMs;
			long delta = dd - td;
			if (delta > 0) {
				try {
					Log.d(TAG, "waitForTime "+delta+"ms");
					// wait needs this object's monitor; it works as a timed sleep, and an
					// interrupt just ends it early.
					synchronized (this) {
						this.wait(delta);
					}
				} catch (InterruptedException e) {
				}
			}
		}
    }
    
    /**
     * Only logs the event code and message.
     */
    private static void nativeCallback(int eventType, String param) {
    	Log.d(TAG, "nativeCallback eventType="+eventType+", msg="+param);
    }
    
    
    /**
     * Opens a native AEC source and stores its handle in the shared sAECSourceIns, then streams
     * reference audio into it as fixed-size packets, each with a sequence number and a timestamp.
     */
    public static class AECEstimate {
        private int aecFs;
        private int refFs;
		private long startTime;
		private int sn;
		private ByteBuffer refBuf;
		boolean debug;

        public AECEstimate(int sampleRate,int channelConfig,int format) {
            // Target rate that reference audio is resampled to before it is packed.
            aecFs = getAECFs();
            int aecBufSize = sAECBufSize;
            String param = MAudio.toParam(sampleRate, channelConfig, format);
            Log.d(TAG, "AECEstimate open param = "+param);
            // The frames argument is half the byte size, for example 512 / 2 = 256 samples of 16
            // bits. Each construction overwrites the shared handle.
            sAECSourceIns = nativeSourceOpen(param, sampleRate, aecBufSize/2, 1);
            // Per-packet logging turns on only if a file named dump_pcm exists in the debug path.
            debug = new File(new File(StbApp.getDebugPath()), "dump_pcm").exists();
            Log.d(TAG, "nativeSourceOpen handle = "+sAECSourceIns+", debug = "+debug);
        }

        public int start() {
            return nativeSourceStartEstimate();
        }

        /**
         * True only when the native state is exactly 1; getEstimateState returns the raw value.
         */
        public boolean isDone() {
            return nativeSourceIsEstimateDone() == 1;
        }

        public int getEstimateState() {
        	return nativeSourceIsEstimateDone();
        }
        
        public int getEstimate() {
            return nativeSourceGetEstimate();
        }
        
        public void setDelay(int d) {
        	nativeSourceSetDelay(d);
        }
        
        public void startAec(int flag_ans, int flag_agc) {
        	nativeSourceStartAEC(flag_ans, flag_agc);
        }

        /**
         * Must be given a positive rate before writeRefData, which otherwise throws
         * IllegalArgumentException.
         */
        public void setRefSampleRate(int rate) {
			refFs = rate;
		}

		public void writeRefData(byte[] data, int len) {
            if (refFs <= 0) {
                throw new IllegalArgumentException("invalid refFs "+refFs);
            }
            // For example, 48000 Hz reference data is converted to the AEC rate, and len becomes
            // the resampled array's length.
            if (refFs != aecFs) {
                data = Resample.resample(data, len, false, refFs, aecFs);
                len = data.length;
            }
            // Allocated lazily on the first write, so the sequence numbers and timestamps count
            // from then, not from construction.
            if (refBuf == null) {
				// Layout: a 4-byte sequence number, then a 4-byte ms offset from startTime
				// (ByteBuffer's default big-endian order), then sAECBufSize payload bytes, for
				// example 8 + 512 = 520.
				refBuf = ByteBuffer.allocate(sAECBufSize + 8); // SN + timestamp = 4 + 4
				sn = 0;
            	startTime = SystemClock.elapsedRealtime();
            }
            // A partly filled packet survives between calls, so the remaining space is read from
            // the buffer's current position.
            int remain = refBuf.remaining();
            for (int pos = 0; pos < len;) {
            	// A header is written only when a packet is empty, so sn rises once per packet
            	// sent.
            	if (refBuf.position() == 0) {
            		if (debug) {
            			Log.d(TAG, "writeRefData new buf begin sn = "+sn);
            		}
            		refBuf.putInt(sn++);
            		refBuf.putInt((int) (SystemClock.elapsedRealtime() - startTime));
            		remain =  refBuf.remaining();
            	}
            	// Leftover data smaller than the free space stays in refBuf, and its position
            	// carries it into the next call.
            	if (len - pos < remain) {
            		refBuf.put(data, pos, len - pos);
            		break;
            	}
            	// Example with 512-byte payloads and len 1000: packet 0 takes bytes 0 to 511 and
            	// is sent, packet 1 gets a header and bytes 512 to 999, and 24 payload bytes stay
            	// free for the next call.
            	refBuf.put(data, pos, remain);
            	pos += remain;
            	// The whole backing array, header included, is sent.
            	byte[] d = refBuf.array();
                // A native failure is only logged, and that packet's data is dropped.
                try {
                    int ret = nativeSourceWriteData(sAECSourceIns, d, d.length);
                    if (debug) {
                			Log.d(TAG, "writeRefData writeData sn = "+(sn-1)+", dataLen = "+d.length+", ret = "+ret);
                    }
                } catch (Throwable e) {
                    Log.d(TAG, e.getLocalizedMessage());
                }
                // Position goes back to 0 so that the next pass writes a fresh header over the old
                // contents.
                refBuf.rewind();
                remain =  refBuf.remaining();
            }
        }
    }
     
    
    /**
     * Reads echo-cancelled microphone data from a native source and, when asked, repacks the fixed
     * native chunks into any requested length.
     */
    public static class AECMic {
    	public int bytePerMs;
    	
    	int offset;
    	int remain;
    	byte[] buf0;
    	/**
    	 * Holds the bytes of the last native chunk that the previous call did not use, starting at
    	 * offset, with remain of them left.
    	 */
    	byte[] buf1 = new byte[sAECBufSize];
    	long sourceIns;

		public AECMic(int sampleRate,int channelConfig,int format) {
			int aecBufSize = sAECBufSize;
			// The delay comes from a system property and is set before the source opens. An
			// unparsable value is logged and no delay is set; an empty or missing one means 25.
			String delay = SysUtils.getSysSpProp("maudio.aec.delay");
			if(!TextUtils.isEmpty(delay)){
				Log.d(TAG, "AECMic set delay "+delay);
				try {
					int delayInt = Integer.parseInt(delay);
					nativeSourceSetDelay(delayInt);
				} catch (Exception e) {
					Log.d(TAG, "AECMic set delay exception "+e);
				}
			} else {
				Log.d(TAG, "AECMic use default delay 25");
				nativeSourceSetDelay(25);
			}
    		String param = MAudio.toParam(sampleRate, channelConfig, format);
    		Log.d(TAG, "AECMic open param = "+param+", sAECState = "+sAECState);
    		// Reuses the handle opened by AECEstimate when sAECState is 1, otherwise opens a
    		// separate source.
    		if (sAECState == 1) {
    			sourceIns = sAECSourceIns;
    		} else {
    			sourceIns = nativeSourceOpen(param, sampleRate, aecBufSize / 2, 1);
    		}
        	Log.d(TAG, "nativeSourceOpen handle = "+sourceIns);
        	bytePerMs = sampleRate * 2 * toChNum(channelConfig) / 1000;
			// Both flags default to on (1) when the setting is absent.
			int flag_ns = HomedDataManager.getsHomedSettingsSP().getBoolean("operator.audio.aec_ns", true)?1:0;
			int flag_agc = HomedDataManager.getsHomedSettingsSP().getBoolean("operator.audio.aec_agc", true)?1:0;
			Log.d(TAG, "AECMic flag ns = " + flag_ns + ", agc = " + flag_agc);
			startAec(flag_ns,flag_agc);
    	}
    	
    	public void startAec(int flag_ans, int flag_agc) {
        	nativeSourceStartAEC(flag_ans, flag_agc);
        }
    	
        /**
         * Returns one native chunk of whatever size the native side produces.
         */
        public byte[] readMicData() {
        	return nativeSourceReadData(sourceIns);
        }

        /**
         * Returns the same buf0 array on every call with the same len, so callers must consume it
         * before calling again. Example with 512-byte chunks and len 320: the first call keeps 192
         * leftover bytes; the second call uses those 192 plus 128 new bytes and keeps 384; the
         * third is served from buf1 alone, leaving 64.
         */
        public byte[] readMicData(final int len) {
            // A request of exactly one chunk bypasses buf0 and buf1.
            if (len == sAECBufSize) {
                return readMicData();
            }
            // Changing len discards any buffered leftover bytes.
            if (buf0 == null || buf0.length != len) {
            	buf0 = new byte[len];
            	remain = 0;
            	offset = 0;
            }
            int pos = 0;
            if (remain >= len) {
            	System.arraycopy(buf1, offset, buf0, 0, len);
            	offset += len;
            	remain -= len;
            	return buf0;
            } else if (remain > 0) {
            	System.arraycopy(buf1, offset, buf0, 0, remain);
            	pos += remain;
            	remain = 0;
            	offset = 0;
            }
            byte[] d = readMicData();
            // Loops when len spans several native chunks.
            while (d.length + pos < len) {
            	System.arraycopy(d, 0, buf0, pos, d.length);
            	pos += d.length;
            	d = readMicData();
            }
            // Bytes of the final chunk past len, saved in buf1 for the next call.
            remain = d.length + pos - len;
			System.arraycopy(d, 0, buf0, pos, len - pos);
			if (remain > 0) {
				System.arraycopy(d, len - pos, buf1, 0, remain);
				offset = 0;
			}
            return buf0;
        }

        /**
         * Closes sourceIns even when it is the handle shared with AECEstimate, and clears
         * sAECState so the next AECMic opens its own source.
         */
        public void stop() {
        	Log.d(TAG, "AECMic stop sAECState = "+sAECState);
        	nativeSourceClose(sourceIns);
        	sAECState = 0;
        }
        
        public int getHealth() {
        	return nativeSourceGetHealth();
        }
    }

    /**
     * Without the native module, any factory already installed stays unchanged.
     */
    public static void maybeSetAudioTrackProxy() {
		if (sNativeInitSuccess) {
			AudioTrackProxy.sFactory = sTrackFactory;
		}
	}
    
	public static boolean hasMAudioModule() {
		return sNativeInitSuccess;
	}
	
	/**
	 * Returns -1 without calling native code when the module failed to load.
	 */
	public static int setBluetoothOutput(long deviceId, String params) {
		if (sNativeInitSuccess) {
			return nativeStartBluetoothOutput(deviceId, params);
		}
		return -1;
	}

	public static int setAudioTrackOutput() {
		if (sNativeInitSuccess) {
			return nativeStartAudioTrackOutput();
		}
		return -1;
	}
	
	/**
	 * Has no load check; the catch turns any Throwable, including an unlinked native method, into
	 * -1.
	 */
	public static int setTrackOption(String key, long value) {
		try {
			return nativeTrackSetOptionLong(key, value);
		} catch (Throwable e) {
			Log.w(TAG, e.getLocalizedMessage());
		}
		return -1;
	}
	
	public static int setTrackOption(String key, String value) {
		try {
			return nativeTrackSetOptionString(key, value);
		} catch (Throwable e) {
			Log.w(TAG, e.getLocalizedMessage());
		}
		return -1;
	}
	
	/**
	 * Only the two mono constants map to 1; every other value, unknown ones included, counts as 2
	 * channels.
	 */
	public static int toChNum(int channelConfig) {
		switch (channelConfig) {
		case AudioFormat.CHANNEL_OUT_MONO:
		case AudioFormat.CHANNEL_IN_MONO:
			return 1;
		}
		return 2;
	}
	
	/**
	 * Only 8-bit PCM maps to "u8"; every other encoding is labelled "s16".
	 */
	public static String toFmt(int format) {
		switch (format) {
		case AudioFormat.ENCODING_PCM_8BIT:
			return "u8";
		default:
			return "s16";
		}
	}
	
	/**
	 * Calling any of these before the libraries load throws UnsatisfiedLinkError.
	 */
	private static native int nativeInputClose(long handle);
	private static native long nativeInputOpen(String param);
	private static native int nativeInputPushData(long handle, byte[] data, int offset, int len);

	private static native int nativeStartBluetoothOutput(long devid, String param);
	private static native int nativeStartAudioTrackOutput();
	private static native int nativeStartSocketOutput(String type, String addr, String path, int port);
	private static native int nativeStopOutput();
	private static native int nativeSipClientOpen();
	private static native int nativeSipClientClose();
	private static native int nativeSipClientConnect(boolean retry);
	private static native int nativeSipClientLogin(String account, String password, String realm, String proxy, int expire);
	private static native int nativeSipClientLogout();
	private static native int nativeSipClientDial(String account);
	private static native int nativeSipClientHangup();
	private static native int nativeSipClientSendDTMF(String dtmf);
	private static native int nativeSipClientREFER(String account);
	private static native int nativeSipClientSendAudio(byte[] data, int len);
	private static native int nativeSipClientSetOutputFd(int fd);

	private static native long nativeTrackCreate(String param);
	private static native int nativeTrackDestroy(long handle);
	private static native int nativeTrackStart(long handle);
	private static native int nativeTrackStop(long handle);
	private static native int nativeTrackSetVolume(long handle, float value);
	private static native int nativeTrackPushData(long handle, byte[] audioData, int offsetInBytes, int sizeInBytes);
	private static native int nativeTrackSetOptionLong(String key, long value);
	private static native int nativeTrackSetOptionString(String key, String value);
	private static native int nativeTrackSetSceneVolumeScalefactor(long handle, String value);

	private static native int nativeSourceGetBufSize();
	private static native int nativeSourceGetFs();
	private static native long nativeSourceOpen(String format, int samplerate_in, int frames, int tx);
	private static native int nativeSourceWriteData(long ins, byte[] data, int len);
	private static native int nativeSourceStartAEC(int flag_ans, int flag_agc);
	private static native byte[] nativeSourceReadData(long ins);
	private static native byte[] nativeSourceReadData(long ins, byte[] buffer, int off, int len);
	private static native int nativeSourceClose(long ins);
	private static native int nativeSourceStartEstimate();
	private static native int nativeSourceIsEstimateDone();
	private static native int nativeSourceGetEstimate();
	private static native int nativeSourceSetDelay(int delay);
	private static native int nativeSourceGetDelay();
	private static native int nativeSourceGetHealth();
	private static native int nativeSourceGetLossRatio();

	/**
	 * Falls back to 16000 Hz if the native call throws.
	 */
	public static int getAECFs() {
	    int fs = 16000;
        try {
            fs = nativeSourceGetFs();
            Log.d(TAG, "getAECFs nativeSourceGetFs fs = "+fs);
        } catch (Throwable e) {
            Log.w(TAG, "nativeSourceGetFs failed ", e);
        }
        return fs;
    }
	/**
	 * Unlike getAECFs, this and getAECLossRate have no fallback and throw if the module is not
	 * loaded.
	 */
	public static int getAECDelay(){
		return nativeSourceGetDelay();
	}
	public static int getAECLossRate(){
		return nativeSourceGetLossRatio();
	}
	/**
	 * Builds the "|"-separated key=value string passed to nativeTrackCreate and nativeSourceOpen.
	 */
	public static String toParam(int sampleRateInHz, int channelConfig, int audioFormat) {
		String unit = "|";
		return "machinebyteorder=little-endian"+unit+"samplerate="+sampleRateInHz+unit+"channel="+MAudio.toChNum(channelConfig)+unit+"format="+MAudio.toFmt(audioFormat);
	}

    /**
     * Written by every AECEstimate constructor; read by writeRefData and by AECMic when sAECState
     * is 1.
     */
    private static long sAECSourceIns;
    /**
     * AECMic.stop resets it to 0.
     */
    public static int sAECState = 0;
}
