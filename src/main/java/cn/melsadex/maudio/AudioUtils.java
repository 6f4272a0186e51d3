/*
 * Holds static audio helpers: a helper that chooses an AudioRecord's preferred input device by a
 * list of device types, and a piecewise integer sample-value mapping backed by a breakpoint table.
 */
package cn.melsadex.maudio;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.os.Build;

import cn.melsadex.android.Log;
import cn.melsadex.android.util.NetUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class AudioUtils {
    final static String TAG = AudioUtils.class.getSimpleName();

    public static void setPreferredMic(Context ctx, AudioRecord audioRecord, Integer ...types) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
            AudioDeviceInfo[] audioDevices = am.getDevices(AudioManager.GET_DEVICES_INPUTS);
            if (audioDevices != null && audioDevices.length > 0) {
                List<AudioDeviceInfo> infos = Arrays.asList(audioDevices);
                List<Integer> preferOrder = Arrays.asList(types);
                // Arrays.asList is backed by audioDevices, so this sort also reorders the array
                // that the log loop below walks. Devices are ordered through NetUtils.compare on
                // their index in types, with -1 for types not listed.
                Collections.sort(infos, (o1, o2) -> NetUtils.compare(preferOrder.indexOf(o2.getType()), preferOrder.indexOf(o1.getType())));
                for (AudioDeviceInfo info : audioDevices) {
                    Log.d(TAG, "openMic audioDevice addr:" + info.getAddress() + ", panme: " + info.getProductName()
                            + " id = " + info.getId() + ", type = " + info.getType()
                            + ", rates = " + Arrays.toString(info.getSampleRates())
                            + ", channel = " + Arrays.toString(info.getChannelCounts())
                            + ", enc = " + Arrays.toString(info.getEncodings())
                    );
                }
                // The first device after sorting becomes the preferred one; whether it was set is
                // only logged.
                AudioDeviceInfo prefer = infos.get(0);
                boolean ret = audioRecord.setPreferredDevice(prefer);
                Log.i(TAG, "openMic setPreferredDevice ret = " + ret + ", " + prefer.getProductName());
            }
        }
    }

    /**
     * Keeps the sign and maps the magnitude segment by segment: tidx = magnitude >> 15 selects a
     * base from g_sTab, and the low 15 bits times 7, shifted right by 3*tidx+3, are added to it.
     * For example, 16384 gives 114688 >> 3 = 14336, and 32768 gives 0x7000. A tidx of 5 or more
     * saturates to 32767.
     */
    public static int aws_get_value(int sum) {
        int ret;
        int tmp_value;
        int tidx;
        int tmp;
        if (sum < 0) {
            ret = 0;
            sum = -sum;
        } else {
            ret = 1;
        }

        tidx = sum >> 15;
        tmp = sum & 0x7FFF;

        if (tidx >= 5) {
            tmp_value = 32767;
        } else {
            tmp = tmp * 7;
            tmp_value = g_sTab[tidx] + (tmp >> (tidx * 3 + 3));
        }

        if (ret == 0)
            return (-tmp_value);
        else
            return tmp_value;
    }

    /**
     * Segment bases; each one equals where the previous segment ends plus one, for example
     * 32767*7>>3 = 28671 just before 0x7000.
     */
    static int[] g_sTab = {0x0000, 0x7000, 0x7E00, 0x7FC0, 0x7FF8, 0x7FFF};
}
