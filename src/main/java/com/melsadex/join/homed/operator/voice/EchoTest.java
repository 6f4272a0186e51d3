/*
 * Runs a microphone echo test: while the fragment is resumed, a background thread captures mono
 * 16-bit PCM and plays each chunk straight back through an AudioTrack, also writing it to a file
 * on /sdcard when that file can be opened. When a dongle is open, the audio comes from the
 * remote-control protocol through a pipe or from the MAudio AEC module; otherwise it comes from
 * the system mic through AudioRecord. The recording thread and the UI thread share totalPcmBytes,
 * lastKeyTime, maxVol and two bounded reading lists, and the lists are locked on themselves. A
 * handler message repeats every 100 ms to show these readings, and another renews the remote's
 * sleep-mode setting. onPause clears recordState and joins the thread, and recordState is the only
 * stop signal the loops check.
 */
package com.melsadex.join.homed.operator.voice;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.melsadex.android.fragment.BaseFragment;
import cn.melsadex.android.otto.OttoUtils;
import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.util.IOUtils;
import cn.melsadex.maudio.MAudio;

import com.melsadex.join.homed.operator.usb.DongleManager;
import com.melsadex.join.homed.stb.audio.AudioTrackProxy;
import com.melsadex.join.homed.stb.otto.OttoDongleState;
import com.melsadex.join.homed.stb.util.LayoutBuilder;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.homed.stbportal.ThemeWidgetBuilder;
import com.melsadex.join.topway.homed.live.Messager;
import com.squareup.otto.Subscribe;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.LinkedList;
import java.util.List;

public class EchoTest extends BaseFragment {
    static final String TAG = EchoTest.class.getSimpleName();
    /**
     * Handler message that sends setSleepMode with 120 to the remote protocol and then reschedules
     * itself 100 000 ms later.
     */
    final int MSG_RC_AWAKE = 1;
    /**
     * Last remote-control state seen, compared in onOttoDongleState to detect a change to state 1.
     */
    int rcState;
    /**
     * 1 while the recording loop should keep running; onResume sets it to 1, and onPause and each
     * recording method's finally block set it to 0.
     */
    private int recordState;

    TextView textView;
    TextView healthText;
    Thread thread;
    final int MSG_REFRESH = 10;
    /**
     * Holds up to the last 100 dB readings, dropping the oldest first; the recording thread
     * appends and the UI thread reads, both under this list's lock.
     */
    final List<Integer> volList = new LinkedList<>();
    public PCMVolumeMonitor micVolumeMonitor;
    public int maxVol = 0;
    /**
     * Bytes captured since the last fresh key press; the recording thread adds to it, onKeyDown
     * resets it, and the refresh message shows it.
     */
    public volatile long totalPcmBytes = 0;
    public volatile long lastKeyTime = SystemClock.elapsedRealtime();
    /**
     * Holds up to 100 AEC loss-rate samples, taken on every fourth chunk and only when AECMic
     * supplies the audio.
     */
    final List<Integer> healthList = new LinkedList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        LayoutBuilder lb = new LayoutBuilder(context, LinearLayout.class)
                .layout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                .orientation(LinearLayout.VERTICAL)
                .padding(40)
                .gravity(Gravity.CENTER);

        textView = new TextView(context);
        ThemeManager.Theme theme = ThemeManager.mainTheme;
        theme.setBackground((View) lb.root().getView(), ThemeManager.sImageFetcher);
        ThemeWidgetBuilder.setDefaultTextStyle(theme, textView, theme.textDp28);
        textView.setGravity(Gravity.CENTER);
        lb.add(textView, true)
                .layout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        healthText = (TextView) lb.addText(TextView.class)
                .color(theme.primaryTextColor)
                .size(theme.textDp28)
                .layout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .gravity(Gravity.CENTER)
                .margin(0, 0, 30, 0)
                .getView();
        return (View) lb.root().getView();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the initial press resets the timer and byte count; auto-repeat events while the
        // voice key is held leave them running.
        if (event.getRepeatCount() == 0) {
            lastKeyTime = SystemClock.elapsedRealtime();
            totalPcmBytes = 0;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void handleUiMsg(Message msg) {
        if (msg.what == MSG_RC_AWAKE) {
            // removeMessages before the delayed send keeps at most one pending copy, so events
            // that post this message again do not stack extra timers.
            DongleManager.sMe.protocol.setSleepMode(120, null);
            mUiHandler.removeMessages(MSG_RC_AWAKE);
            mUiHandler.sendEmptyMessageDelayed(MSG_RC_AWAKE, 100000);
        } else if (msg.what == MSG_REFRESH) {
            synchronized (volList) {
                long time = SystemClock.elapsedRealtime() - lastKeyTime;
                // Converts bytes to milliseconds assuming 16000 Hz, 16-bit mono: 16000 samples × 2
                // bytes = 32 bytes per ms, so 32000 bytes shows 1000 ms.
                long pcmTime = totalPcmBytes / 32;
                String text = "录音时间: " + time + "ms"
                        + ", PCM时长: " + pcmTime + "ms"
                        + ", PCM长度: " + totalPcmBytes + "\n"
                        + "音量：" + volList + ", max = " + maxVol
                        ;
                textView.setText(text);
            }
            synchronized (healthList) {
                healthText.setText("AEC delay:" + SysUtils.getSysSpProp("maudio.aec.delay") + "\n AEC 丢包率:" + healthList);
            }
            // Reschedules itself every 100 ms; only onPause's removeMessages ends the cycle.
            mUiHandler.sendEmptyMessageDelayed(MSG_REFRESH, 100);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // These branches only choose the enable call and the toast; the thread below picks the
        // capture source on its own, from isDongleOpened alone.
        if (DongleManager.sMe.protocol.isRcConnected()) {
            boolean ret = DongleManager.sMe.protocol.setRcMicEnabled(true);
            Log.d(TAG, "setRcMicEnabled ret = " + ret);
            if (!DongleManager.sMe.protocol.isIOTRemote()) {
                Messager.show("BLE遥控器，请按住语音键说话", 3000);
            }
        } else if (DongleManager.sMe.isDongleOpened()) {
            Messager.show("RC未连接", 3000);
        } else {
            Messager.show("使用系统MIC", 3000);
        }
        // Takes a snapshot before registering, so the first dongle event is compared against the
        // current state rather than 0.
        rcState = DongleManager.sMe.dongleState.rcState;
        OttoUtils.registerOnUiThread(this);
        // Set before the thread starts so the loop condition is already true on its first check.
        recordState = 1;
        thread = new Thread() {
            @Override
            public void run() {
                if (!DongleManager.sMe.isDongleOpened()) {
                    doSystemAudioRecording();
                } else {
                    doRecordingPipe();
                }
            }
        };
        thread.start();
        mUiHandler.sendEmptyMessage(MSG_RC_AWAKE);
        mUiHandler.sendEmptyMessage(MSG_REFRESH);
    }

    @Override
    public void onPause() {
        OttoUtils.unregister(this);
        // Clearing the flag and then joining lets the loop exit and release its AudioTrack, mic
        // and pipe before the remote mic is disabled; join blocks the UI thread until the current
        // read or sleep returns.
        recordState = 0;
        try {
            thread.join();
        } catch (InterruptedException e) {
            Log.w(TAG, e);
        }
        mUiHandler.removeMessages(MSG_RC_AWAKE);
        mUiHandler.removeMessages(MSG_REFRESH);
        DongleManager.sMe.protocol.setRcMicEnabled(false);
        DongleManager.sMe.protocol.setSleepMode(false, 5, null);
        super.onPause();
    }

    @Subscribe
    public void onOttoDongleState(OttoDongleState state) {
        // Reacts only to a change into state 1, so repeated events with the same state do not
        // re-enable the mic; the awake message is sent at once and its timer restarts.
        if (rcState != state.rcState && state.rcState == 1) {
            boolean ret = DongleManager.sMe.protocol.setRcMicEnabled(true);
            Log.d(TAG, "setRcMicEnabled ret = " + ret);
            mUiHandler.removeMessages(MSG_RC_AWAKE);
            mUiHandler.sendEmptyMessage(MSG_RC_AWAKE);
        }
        rcState = state.rcState;
    }

    /**
     * Captures dongle audio at the rate MAudio.getAECFs returns, echoes it, feeds the volume
     * monitor and, with AEC, samples the loss rate until recordState leaves 1.
     */
    private void doRecordingPipe() {
        int micRate = MAudio.getAECFs();
        int micChannel = AudioFormat.CHANNEL_IN_MONO;
        int encoding = AudioFormat.ENCODING_PCM_16BIT;
        int minBufSize = AudioRecord.getMinBufferSize(micRate, micChannel, encoding);
        Log.d(TAG, "doRecordingPipe openMic sampleRate=" + micRate
                + ", channel=" + micChannel
                + ", encoding=" + encoding
                + ", bufferSize=" + minBufSize);

        ParcelFileDescriptor[] pipe = null;
        MAudio.AECMic aecMic = null;
        AudioTrackProxy audioTrack = null;
        int bufferSize = 0;
        int outChannel = AudioFormat.CHANNEL_OUT_MONO;
        int outMinBufSize = AudioTrack.getMinBufferSize(micRate, outChannel, AudioFormat.ENCODING_PCM_16BIT);
        audioTrack = AudioTrackProxy.sFactory.create(AudioManager.STREAM_MUSIC,
                micRate,
                outChannel,
                AudioFormat.ENCODING_PCM_16BIT,
                outMinBufSize,
                AudioTrack.MODE_STREAM);
        audioTrack.setVolume(1.0f);
        audioTrack.play();
        // The global flag is set here and cleared in finally, so it stays 1 for the whole time the
        // loop may run.
        AIVoiceHandler.sMe.globalRecordingState = 1;

        // The second argument is one two-hundredth of the sample rate, for example 80 at 16000 Hz.
        micVolumeMonitor = new PCMVolumeMonitor("PCM_MIC", micRate / 200);

        try {
            // Exactly one of pipe and aecMic ends up non-null, and that choice decides which
            // branch the read loop takes: without the module, the protocol writes framed audio
            // into the pipe's write end; with it, AECMic returns chunks directly.
            if (!MAudio.hasMAudioModule()) {
                pipe = ParcelFileDescriptor.createPipe();
                bufferSize = 512;
            } else {
                Log.d(TAG, "use mAudio AECMic to process mic data");
                aecMic = new MAudio.AECMic(micRate, micChannel, encoding);
                bufferSize = MAudio.sAECBufSize;
                Log.d(TAG, "AEC delay = " + MAudio.getAECDelay() + ", bufferSize = " + bufferSize);
            }

            if (pipe != null) {
                DongleManager.sMe.protocol.setAudioRecordFD(pipe[1]);
            }
            byte[] micData = new byte[bufferSize];
            DataInputStream stream = null;
            if (pipe != null) {
                stream = new DataInputStream(new FileInputStream(pipe[0].getFileDescriptor()));
            }
            BufferedOutputStream dos = null;
            try {
                // When the file cannot be opened, dos stays null and the later writes are skipped.
                dos = new BufferedOutputStream(new FileOutputStream("/sdcard/echo_test.dat"));
            } catch (Exception e) {
                // dumping to file is optional
            }
            int inputCount = 0;
            int firstTs = 0, lastTs = 0;
            int totalDataLen = 0;

            long startTime = SystemClock.elapsedRealtime();
            while (recordState == 1) {
                int micDataLen;
                if (stream != null) {
                    // Polls with a 5 ms sleep instead of blocking in a read, so the loop still
                    // checks recordState while no frames arrive.
                    if (stream.available() == 0) {
                        Thread.sleep(5);
                        continue;
                    }
                    // Each frame is a discarded 4-byte int, a 4-byte timestamp, a 2-byte length
                    // and then that many PCM bytes, all big-endian as DataInputStream reads them;
                    // micData is reallocated whenever the length changes.
                    stream.readInt();
                    int timeStamp = stream.readInt();
                    int len = stream.readShort();
                    if (len != micData.length) {
                        micData = new byte[len];
                    }
                    // Zero marks "not yet set", so a frame stamped 0 does not fix firstTs and the
                    // next stamp is taken instead.
                    if (firstTs == 0) {
                        firstTs = timeStamp;
                    }
                    lastTs = timeStamp;

                    stream.readFully(micData);
                    micDataLen = micData.length;
                    totalDataLen += micData.length;
                } else {
                    // The array returned by AECMic is used as is, so its length is this chunk's
                    // length.
                    micData = aecMic.readMicData();
                    micDataLen = micData.length;
                    totalDataLen += micDataLen;
                }
                totalPcmBytes += micDataLen;
                audioTrack.write(micData, 0, micDataLen);
                inputCount += 1;
                if (micVolumeMonitor != null) {
                    micVolumeMonitor.onPcmData(micData, 0, micDataLen);
                    synchronized (volList) {
                        int db = micVolumeMonitor.getDb();
                        maxVol = Math.max(maxVol, db);
                        volList.add(db);
                        if (volList.size() > 100) {
                            volList.remove(0);
                        }
                    }
                    // Loss rate is sampled on every fourth chunk, for example on chunks 4, 8 and
                    // 12.
                    if (aecMic != null && inputCount % 4 == 0) {
                        synchronized (healthList) {
                            int lossRate = MAudio.getAECLossRate();
                            healthList.add(lossRate);
                            if (healthList.size() > 100) {
                                healthList.remove(0);
                            }
                        }
                    }
                }
                if (dos != null) {
                    dos.write(micData, 0, micDataLen);
                }
            }
            // Timestamps are only present in pipe mode, so this log line appears only when frames
            // came through the pipe.
            if (firstTs != 0 && lastTs != 0) {
                Log.d(TAG, "firstTs = " + firstTs + ", lastTs = " + lastTs + ", totalPcmBytes=" + totalDataLen);
            }
            IOUtils.closeSilently(dos);
            IOUtils.closeSilently(stream);
            long sysTime = SystemClock.elapsedRealtime() - startTime;
            // Duration implied by the data, bytes × 1000 / (rate × 2); 64000 bytes at 16000 Hz
            // gives 2000 ms, which can be compared with the wall-clock sysMs.
            long dataTime = totalDataLen * 1000L / (micRate * 2);
            Log.d(TAG, "recording end len inputCount=" + inputCount
                    + ", totalDataLen = " + totalDataLen
                    + ", dataMs=" + dataTime
                    + ", sysMs=" + sysTime
            );
        } catch (Exception e) {
            Log.w(TAG, e);
        } finally {
            // audioTrack is created before the try, so it is non-null here; this block also clears
            // the protocol's record FD, stops AECMic, closes both pipe ends and resets both
            // recording flags even after an exception.
            audioTrack.stop();
            audioTrack.release();
            DongleManager.sMe.protocol.setAudioRecordFD(null);
            if (aecMic != null) {
                aecMic.stop();
            }
            if (pipe != null) {
                for (ParcelFileDescriptor pipeFd : pipe) {
                    IOUtils.closeSilently(pipeFd);
                }
            }
            recordState = 0;
            AIVoiceHandler.sMe.globalRecordingState = 0;
        }
    }

    /**
     * 处理系统音频录制
     */
    private void doSystemAudioRecording() {
        // Fixed at 16000 Hz, which matches the 32 bytes per ms used by the refresh text.
        int sampleRate = 16000;
        int channelConfig = AudioFormat.CHANNEL_IN_MONO;
        int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
        int bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
        
        Log.d(TAG, "doSystemAudioRecording sampleRate=" + sampleRate 
                + ", channel=" + channelConfig 
                + ", encoding=" + audioFormat 
                + ", bufferSize=" + bufferSize);

        // 初始化音频输出
        AudioTrackProxy audioTrack = null;
        int outChannel = AudioFormat.CHANNEL_OUT_MONO;
        int outMinBufSize = AudioTrack.getMinBufferSize(sampleRate, outChannel, AudioFormat.ENCODING_PCM_16BIT);
        
        // 初始化音量监控
        micVolumeMonitor = new PCMVolumeMonitor("PCM_SYSTEM_MIC", sampleRate / 200);

        AudioRecord audioRecord = null;
        try {
            audioRecord = new AudioRecord(android.media.MediaRecorder.AudioSource.MIC,
                    sampleRate,
                    channelConfig,
                    audioFormat,
                    bufferSize);

            audioTrack =  AudioTrackProxy.sFactory.create(AudioManager.STREAM_MUSIC,
                    sampleRate,
                    outChannel,
                    AudioFormat.ENCODING_PCM_16BIT,
                    outMinBufSize,
                    AudioTrack.MODE_STREAM);
            audioTrack.setVolume(1.0f);
            audioTrack.play();

            // Recording starts only when AudioRecord initialized; otherwise the error is logged
            // and the finally block still releases everything.
            if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                audioRecord.startRecording();
                AIVoiceHandler.sMe.globalRecordingState = 1;
                
                // 创建输出文件
                BufferedOutputStream dos = null;
                try {
                    dos = new BufferedOutputStream(new FileOutputStream("/sdcard/system_audio_test.dat"));
                } catch (Exception e) {
                    Log.w(TAG, "Failed to create output file: " + e.getMessage());
                }
                
                // Sized to AudioRecord's minimum buffer, so one read returns at most that many
                // bytes.
                byte[] micData = new byte[bufferSize];
                int inputCount = 0;
                int totalDataLen = 0;
                long startTime = SystemClock.elapsedRealtime();
                
                while (recordState == 1) {
                    int read = audioRecord.read(micData, 0, micData.length);
                    // A read of zero or a negative error code is logged and followed by a 10 ms
                    // sleep, so a failing recorder does not spin the CPU while recordState stays
                    // 1.
                    if (read > 0) {
                        // 写入音频输出
                        audioTrack.write(micData, 0, read);
                        
                        totalDataLen += read;
                        totalPcmBytes += read;
                        inputCount++;

                        // 处理音量监控
                        if (micVolumeMonitor != null) {
                            micVolumeMonitor.onPcmData(micData, 0, read);
                            synchronized (volList) {
                                int db = micVolumeMonitor.getDb();
                                maxVol = Math.max(maxVol, db);
                                volList.add(db);
                                if (volList.size() > 100) {
                                    volList.remove(0);
                                }
                            }
                        }

                        // 保存数据到文件
                        if (dos != null) {
                            dos.write(micData, 0, read);
                        }
                    } else {
                        Log.w(TAG, "AudioRecord read returned: " + read);
                        Thread.sleep(10);
                    }
                }
                
                IOUtils.closeSilently(dos);
                
                long sysTime = SystemClock.elapsedRealtime() - startTime;
                long dataTime = totalDataLen * 1000L / (sampleRate * 2); // 16bit = 2 bytes per sample
                Log.d(TAG, "system audio recording end inputCount=" + inputCount
                        + ", totalDataLen=" + totalDataLen
                        + ", dataMs=" + dataTime
                        + ", sysMs=" + sysTime);
                
            } else {
                Log.e(TAG, "AudioRecord initialization failed");
            }
        } catch (Exception e) {
            Log.w(TAG, "System audio recording error: " + e.getMessage(), e);
        } finally {
            if (audioRecord != null) {
                // stop() is called only if recording actually began, because startRecording is
                // skipped when initialization failed.
                if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    audioRecord.stop();
                }
                audioRecord.release();
            }
            // audioTrack can still be null if the AudioRecord constructor threw before the track
            // was created.
            if (audioTrack != null) {
                audioTrack.stop();
                audioTrack.release();
            }
            // Cleared here as well as in onPause, so the state flags show idle even when the
            // thread ends on its own.
            recordState = 0;
            AIVoiceHandler.sMe.globalRecordingState = 0;
        }
    }
}
