/*
 * Measures the acoustic echo cancellation delay. A test clip plays through OpenMXPlayer while a
 * background thread runs MAudio.AECEstimate. Each successful result goes into running statistics,
 * and the suggested delay is shown in an edit field that the user can save to system shared
 * preferences. The player callbacks, the estimate thread and onPause coordinate through mutex, and
 * estimateState gates new runs. onResume also probes AudioTrack latency, enables the
 * remote-control microphone and starts a self-rescheduling keep-awake message; onPause undoes
 * these.
 */
package com.melsadex.join.homed.operator.voice;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTimestamp;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.melsadex.android.fragment.BaseFragment;
import cn.melsadex.android.otto.OttoUtils;
import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.maudio.MAudio;

import com.melsadex.join.homed.music.omx.OpenMXPlayer;
import com.melsadex.join.homed.music.omx.PlayerEvents;
import com.melsadex.join.homed.operator.usb.DongleManager;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.otto.OttoDongleState;
import com.melsadex.join.homed.stb.util.LayoutBuilder;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.topway.homed.live.Messager;
import com.squareup.otto.Subscribe;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class AECDelayEstimate extends BaseFragment {
    static final String TAG = AECDelayEstimate.class.getSimpleName();

    TextView info;
    EditText etDelay;
    /**
     * avgDelay, std and maxDelay are written only by addDelay/calculateSD, which run on the
     * estimate thread, and are read by the UI runnable it posts.
     */
    float avgDelay;
    double std;
    int maxDelay;
    /**
     * Last remote-control state seen; onOttoDongleState compares against it to detect a change to
     * 1.
     */
    int rcState;
    /**
     * Handler message that resends the remote's sleep-mode command and reschedules itself every
     * 100 s while the fragment is resumed.
     */
    final int MSG_RC_AWAKE = 1;
    private OpenMXPlayer player;
    /**
     * 0 idle, 1 measuring, 2 result taken and waiting for the UI update; startEstimate does
     * nothing unless it is 0.
     */
    int estimateState = 0;
    /**
     * The estimate thread waits on this for up to 5 s; the player's onStart and onPause notify it
     * so the wait can end early.
     */
    private final Object mutex = new Object();
    /**
     * Every successful measurement since the fragment was created; the statistics are recomputed
     * over the whole list each time.
     */
    List<Integer> delayList = new ArrayList<>();
    /**
     * Loss rates, appended in step with delayList.
     */
    List<Integer> lossRate = new ArrayList<>();
    int suggestDelay = 0;
    /**
     * Starts at Integer.MAX_VALUE so the first measurement always becomes the minimum; maxDelay
     * starts at the int default of 0.
     */
    int minDelay = Integer.MAX_VALUE;
    /**
     * Keeps the hogCpu threads spinning; onPause clears it so they exit.
     */
    boolean hogCpu;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        ThemeManager.Theme theme = ThemeManager.forContext(context);
        LayoutBuilder lb = new LayoutBuilder(context, LinearLayout.class).layout(-1, -1).orientation(LinearLayout.VERTICAL).padding(40).gravity(Gravity.CENTER);
        info = (TextView) lb.addText(TextView.class).color(theme.primaryTextColor).size(theme.textDp28)
                .padding(15).layout(-2, -2).getView();

        lb.addText(Button.class).color(theme.getTextColorList(false)).size(theme.textDp28).text("开始测量时延").layout(-2, -2)
                .bg(theme.getStateListBgDrawable(SysUtils.dp2px(10), false)).focusable(true).padding(40, 20, 40, 20).click(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startEstimate();
            }
        });

        lb.addText(Button.class).color(theme.getTextColorList(false)).size(theme.textDp28).text("保存时延").layout(-2, -2)
                .focusable(true).bg(theme.getStateListBgDrawable(SysUtils.dp2px(10), false)).margin(0, 0, 30, 0)
                .padding(40, 20, 40, 20).click(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty field saves nothing; otherwise the text is stored as-is, as a string.
                String sDelay = etDelay.getText().toString();
                if (!TextUtils.isEmpty(sDelay)) {
                    SysUtils.getSysSp(getActivity()).edit().putString("maudio.aec.delay", sDelay).apply();
                    Messager.show("延迟已保存", 3000);
                }
            }
        });
        // etDelay is assigned after the save button is built; its listener reads the field only at
        // click time, when it is already set.
        etDelay = (EditText) lb.addText(EditText.class).color(theme.getTextColorList(false)).size(theme.textDp28).singleLine(true)
                .layout(180, -2).touchFocusable(true).bg(theme.getStateListBgDrawable(SysUtils.dp2px(10), false))
                .padding(20).margin(0, 0, 30, 0).getView();
        return (View) lb.root().getView();
    }

    /**
     * Runs on the UI thread from the button; the state check makes repeated clicks ignored until
     * the previous run has posted its result.
     */
    private void startEstimate() {
        if(estimateState != 0)
            return;
        Messager.show("开始时延测量", 3000);
        player = new OpenMXPlayer();
        // An ext option can override the test clip; otherwise the bundled aec_sample.m4a asset is
        // played.
        final String url = BusinessConfig.getExtOption("aec.test.audio");
        Log.d(TAG, "startEstimate url = " + url);
        if(!TextUtils.isEmpty(url)) {
            player.setDataSource(url);
        }else{
            player.setDataSource(getActivity(), "aec_sample.m4a");
        }
        player.setEventsListener(new PlayerEvents() {
            @Override
            public void onStart(String mime, int sampleWidth, int AudioFormat, long duration) {
                Log.d(TAG, "onStart mime = " + mime + ", sampleRate = " + sampleWidth +", channels=" + AudioFormat + ", duration=" + duration);
                synchronized (mutex){
                    // Wakes the estimate thread if it is blocked waiting for playback to begin.
                    mutex.notifyAll();
                }
            }

            @Override
            public void onPlay() {

            }

            @Override
            public void onPlayUpdate(int percent, long currentms, long totalms) {

            }

            @Override
            public void onStop() {
                Log.d(TAG, "onStop");
            }

            @Override
            public void onError() {
                Log.d(TAG, "onError");
                Messager.show("音频播放错误, url = " + url, 3000);
            }
        });
        player.start();
        // Set before the worker thread starts, so a second click arriving meanwhile is already
        // rejected.
        estimateState = 1;
        new Thread(){
            @Override
            public void run() {
                try {
                    final MAudio.AECEstimate estimate = new MAudio.AECEstimate(MAudio.getAECFs(), 16, 2);
                    // Gives the player time to start before the playing check below.
                    Thread.sleep(1500);
                    estimate.setDelay(0);
                    Log.d(TAG, "start AEC estimate isPlaying = " + player.isPlaying());
                    synchronized (mutex) {
                        // If the player is still not playing, wait for onStart (up to 5 s) plus a
                        // 200 ms grace. If it still is not playing, stop it, reset the state and
                        // report failure.
                        if (!player.isPlaying()) {
                            Log.d(TAG, "wait for player to start");
                            mutex.wait(5000);
                            Thread.sleep(200);
                            Log.d(TAG, "wait for player to start end " + player.isPlaying());
                            if (!player.isPlaying()) {
                                player.stop();
                                estimateState = 0;
                                Messager.show("音频播放失败", 3000);
                                return;
                            }
                        }
                    }
                    int ret = estimate.start();
                    Log.d(TAG, "start ret = " + ret);
                    // Polls every 200 ms. The loop ends when the estimator leaves state 0 or when
                    // playback stops, whether the clip ends, fails, or onPause stops it.
                    while (estimate.getEstimateState() == 0 && player.isPlaying()) {
                        Thread.sleep(200);
                    }
                    // Not done means the run failed; only the state is reset here, and the player
                    // is left as it is.
                    if(!estimate.isDone()){
                        Log.d(TAG, "AEC estimate failed state = " + estimate.getEstimateState());
                        Messager.show("时延测量失败", 3000);
                        estimateState = 0;
                    }else {
                        final int delay = estimate.getEstimate();
                        final int loss = MAudio.getAECLossRate();
                        player.stop();
                        estimateState = 2;
                        Messager.show("测量的时延为 " + delay, 3000);
                        Log.d(TAG, "AEC estimate delay = " + delay + ", loss = " + loss);
                        // The statistics are updated on this worker thread before the UI runnable
                        // that reads them is posted.
                        addDelay(delay);
                        lossRate.add(loss);
                        // Views may only be touched on the UI thread. estimateState returns to 0
                        // there, so a new run can start only after the result is shown.
                        etDelay.post(new Runnable() {
                            @Override
                            public void run() {
                                info.setText("min: " + minDelay + ", max: " + maxDelay + ", avg: " + String.format("%.2f", avgDelay) + ", std: " + String.format("%.4f", std) + ", suggest: " + suggestDelay + "\ndelays: " + delayList + "\nlossRatio: "+ lossRate);
                                Log.d(TAG, "delay info: " + info.getText() );
                                etDelay.setText(String.valueOf(suggestDelay));
                                estimateState = 0;
                            }
                        });
                        estimate.startAec(0,0);
                    }
                    Log.d(TAG, "AEC estimate done");
                } catch (Exception e) {
                    Log.w(TAG, e);
                }
            }
        }.start();
    }

    /**
     * Appends a delay, then recomputes the statistics and the suggestion. Example: delays [100,
     * 104] give a mean of 102 and std sqrt((4+4)/2) = 2. The margin is 28 − 4 = 24, so
     * suggestDelay = (int)(102 − 24) = 78.
     */
    void addDelay(int delay){
        delayList.add(delay);
        std = calculateSD();
        // suggested delay: average minus a margin that shrinks as the spread grows
        suggestDelay = (int) (avgDelay - (28.0 - std * 2));
    }

    /**
     * Population standard deviation (divides by n, not n−1). As side effects it sets avgDelay and
     * widens minDelay/maxDelay, which are never reset, so they keep the extremes of every run. It
     * is only called after an add, so length is at least 1.
     */
    public double calculateSD()
    {
        double sum = 0.0, standardDeviation = 0.0;
        int length = delayList.size();

        for(int num : delayList) {
            sum += num;
            minDelay = Math.min(minDelay, num);
            maxDelay = Math.max(maxDelay, num);
        }
        double mean = sum/length;
        avgDelay = (float) mean;

        for(int num: delayList) {
            standardDeviation += Math.pow(num - mean, 2);
        }
        return Math.sqrt(standardDeviation/length);
    }

    /**
     * Starts count threads at raised priority. Each loops on sqrt of a random number, logging and
     * yielding each time, until the hogCpu flag is cleared.
     */
    public void hogCpu(int count){
        hogCpu = true;
        for(int i = 0; i < count; i++) {
            new Thread() {
                @Override
                public void run() {
                    Process.setThreadPriority(Process.THREAD_PRIORITY_MORE_FAVORABLE);
                    Random r = new Random();
                    while(hogCpu) {
                        double ret = Math.sqrt(r.nextDouble());
                        Log.d(TAG, "hogCpu ret =" + ret);
                        Thread.yield();
                    }
                }
            }.start();
        }
    }

    /**
     * Builds a streaming AudioTrack with twice the minimum buffer and shows its reported latency.
     * A background thread then writes three buffers of zeros and appends the last timestamp and
     * head position to info.
     */
    public void testAudioTrackLatency(final int sampleRate){
        int FORMAT = AudioFormat.ENCODING_PCM_16BIT;
        int CHANNEL = AudioFormat.CHANNEL_IN_STEREO | AudioFormat.CHANNEL_OUT_STEREO;
        final int BUFFER_SIZE = AudioTrack.getMinBufferSize(sampleRate, CHANNEL, FORMAT) * 2;
        Log.d(TAG, "bufferSize = " + BUFFER_SIZE+ ", sampleRate = " + sampleRate);
        final AudioTrack audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                sampleRate, CHANNEL,
                FORMAT, BUFFER_SIZE, AudioTrack.MODE_STREAM);

        String text;
        try {
            // getLatency is not public API, so it is reached by reflection. If that fails, the
            // error text is shown and the playback thread below still runs.
            Method m = AudioTrack.class.getMethod("getLatency");
            int latency = ((Integer)m.invoke(audioTrack)).intValue();
            Log.d(TAG, "latency = " + latency + ", sampleRate = " + sampleRate);
            // Assumes 2 channels of 2 bytes each. Example: at 48000 Hz a 7680-byte buffer gives
            // 7680 × 1000 / 192000 = 40 ms.
            int bufferTime = BUFFER_SIZE * 1000 /(sampleRate * 2 * 2);
            text = "AudioTrack sampleRate = " + sampleRate + ", bufferSize = " + BUFFER_SIZE + ", latency = " + latency + ", bufferMs = " + bufferTime;
            Log.d(TAG, text);
            info.setText(text);
        }catch (Exception e){
            text = "getLatency failed " + e;
            info.setText(text);
        }

        new Thread() {
            @Override
            public void run() {
                try {
                    byte[] b = new byte[BUFFER_SIZE];
                    AudioTimestamp ts = new AudioTimestamp();
                    Log.d(TAG, "start push audio");
                    // Each write blocks in stream mode until the data fits. The timestamp is read
                    // after each write, and the delta compares its nanoTime with System.nanoTime
                    // taken afterwards.
                    audioTrack.play();
                    for (int i = 0; i < 3; i++) {
                        audioTrack.write(b, 0, b.length);
                        audioTrack.getTimestamp(ts);
                        Log.d(TAG, "fp=" + ts.framePosition + ", nano=" + ts.nanoTime + ", hp = " + audioTrack.getPlaybackHeadPosition());
                    }
                    long nanoTime = System.nanoTime();
                    final String msg = "framePosition = " + ts.framePosition + ", nanoTime = " + ts.nanoTime + ", currentNano = " + nanoTime + ", delta = " + (nanoTime - ts.nanoTime) + ", PlaybackHeadPosition = " + audioTrack.getPlaybackHeadPosition();
                    Log.d(TAG, msg);
                    info.post(new Runnable() {
                        @Override
                        public void run() {
                            info.setText(info.getText() + "\n" + msg);
                        }
                    });
                    Log.d(TAG, "end push audio");
                } finally {
                    // Releases the track whether or not the loop throws.
                    audioTrack.release();
                }
            }
        }.start();
    }

    @Override
    protected void handleUiMsg(Message msg) {
        // Removing pending copies before rescheduling keeps only one keep-awake cycle alive, even
        // when onOttoDongleState sends an extra message.
        if(msg.what == MSG_RC_AWAKE){
            DongleManager.sMe.protocol.setSleepMode(120, null);
            mUiHandler.removeMessages(MSG_RC_AWAKE);
            mUiHandler.sendEmptyMessageDelayed(MSG_RC_AWAKE, 100 * 1000);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        StbApp.setMediaPlayingState(true);
        // Runs the AudioTrack latency probe at 48 kHz on every resume and writes its result into
        // info.
        testAudioTrackLatency(48000);
        if(DongleManager.sMe.protocol.isRcConnected()) {
            boolean ret = DongleManager.sMe.protocol.setRcMicEnabled(true);
            Log.d(TAG, "setRcMicEnabled ret = " + ret);
            if(!DongleManager.sMe.protocol.isIOTRemote())
                Messager.show("BLE遥控器，请按住语音键录音", 3000);
        }else{
            Messager.show("RC未连接", 3000);
        }
        rcState = DongleManager.sMe.dongleState.rcState;
        OttoUtils.registerOnUiThread(this);
        // Starts the keep-awake cycle immediately.
        mUiHandler.sendEmptyMessage(MSG_RC_AWAKE);
    }

    @Override
    public void onPause() {
        StbApp.setMediaPlayingState(false);
        hogCpu = false;
        if(player != null)
            player.stop();
        synchronized (mutex){
            // Releases an estimate thread blocked in mutex.wait; the player has just been stopped,
            // so that thread then reports failure and exits.
            mutex.notifyAll();
        }
        OttoUtils.unregister(this);
        mUiHandler.removeMessages(MSG_RC_AWAKE);
        DongleManager.sMe.protocol.setRcMicEnabled(false);
        // Ends the keep-awake cycle and the microphone, then sends the remote a different
        // sleep-mode command.
        DongleManager.sMe.protocol.setSleepMode(true, 5, null);
        super.onPause();
    }

    @Subscribe
    public void onOttoDongleState(OttoDongleState o) {
        if(rcState != o.rcState && o.rcState == 1){
            boolean ret = DongleManager.sMe.protocol.setRcMicEnabled(true);
            Log.d(TAG, "setRcMicEnabled ret = " + ret);
            mUiHandler.removeMessages(MSG_RC_AWAKE);
            mUiHandler.sendEmptyMessage(MSG_RC_AWAKE);
        }
        rcState = o.rcState;
    }
}
