/*
 * Reads a DVB main frequency in MHz from a dialog on the current activity. It passes the value to
 * the ART plug-in channel as the main frequency of an EPG start-up message.
 */
package com.melsadex.join.homed.operator.dvb;

import android.app.Activity;
import android.app.Dialog;
import android.util.Log;

import com.melsadex.join.homed.operator.ArtMessageChannel;
import com.melsadex.join.homed.operator.UserUtils;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.topway.homed.live.Messager;

public class DvbUtils {
    static final String TAG = "DvbUtils";

    /**
     * Asks the user for the DVB main frequency in MHz (e.g. 251) and hands it to the ART plug-in,
     * in Hz, to start EPG sampling on it. Input that is not a number keeps the dialog open.
     */
    public static void inputMainFreq() {
        Activity activity = StbApp.sApp.getCurrentActivity();
        // Without a foreground activity there is nothing to host the dialog, so the request is
        // dropped with only a log line.
        if (activity == null) {
            Log.d(TAG, "inputMainFreq no activity");
            return;
        }
        UserUtils.getInputDialog(activity, ThemeManager.mainTheme, "请输入DVB主频点(MHz)", "例如：251", "确定",
                new UserUtils.InputHandler() {
                    @Override
                    public boolean onSubmit(Dialog dlg, String result) {
                        long hz;
                        try {
                            // Converts MHz to Hz with rounding, so fractional input works: 251
                            // gives 251000000 and 251.5 gives 251500000. Blank or non-numeric text
                            // throws NumberFormatException.
                            hz = Math.round(Double.parseDouble(result.trim()) * 1000000);
                        } catch (NumberFormatException e) {
                            Messager.show("频点格式不正确", 3000);
                            return true;
                        }
                        Log.d(TAG, "inputMainFreq frequency = " + hz);
                        // Only the frequency field is filled, as a decimal string of Hz, and only
                        // mainFrequency is set on the start-up message.
                        ArtMessageChannel.DvbFreqInfo main = new ArtMessageChannel.DvbFreqInfo();
                        main.frequency = String.valueOf(hz);
                        ArtMessageChannel.EpgStartUp startUp = new ArtMessageChannel.EpgStartUp();
                        startUp.mainFrequency = main;
                        ArtMessageChannel.setDvbMainFreq(startUp);
                        return false;
                    }

                    @Override
                    public void onCancel() {
                        Log.d(TAG, "inputMainFreq cancelled");
                    }
                }).show();
    }
}
