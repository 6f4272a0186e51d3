/*
 * Fills the live-TV channel number overlay with a white three-digit number. Depending on the
 * fast-switch setting, the number comes from the digits typed so far, from the playing channel, or
 * from the fragment's own value.
 */
package com.melsadex.join.homed.operator.ui;

import android.graphics.Color;
import android.util.Log;
import android.widget.TextView;

import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.R;
import com.melsadex.join.homed.stb.keys.GlobalChannelNumberInputHandler;
import com.melsadex.join.topway.homed.live.datasource.AbsChannel;

public class ChannelNumberFragment extends com.melsadex.join.topway.homed.live.ui.ChannelNumberFragment {
    TextView mNumber;

    @Override
    public void onRefresh() {
        Log.d(TAG, "onRefresh fastSwitch=" + BusinessConfig.sLiveNumberInputFastSwitch);
        mNumber = (TextView) getView().findViewById(R.id.channel_num);
        mNumber.setTextColor(Color.WHITE);
        Log.d(TAG, "onRefresh fastSwitch=" + BusinessConfig.sLiveNumberInputFastSwitch);
        if (BusinessConfig.sLiveNumberInputFastSwitch) {
            StringBuffer inB = GlobalChannelNumberInputHandler.get().getInputBuf();
            Log.d(TAG, "onRefresh inputBuffer = " + inB);
            // Typed digits are parsed and looked up; if parsing or lookup throws, or no channel
            // matches, the display falls back to "000".
            if (inB.length() > 0) {
                AbsChannel ac = null;
                try {
                    ac = getLiveActivity().getDataManager()
                            .getLiveChannelByNumber(Integer.parseInt(inB.toString()));
                } catch (Exception e) {
                }

                // %03d pads to three digits, so channel 7 shows as "007".
                mNumber.setText(String.format("%03d", (ac == null ? 0 : ac.getChannelNumber())));
            } else {
                // With nothing typed yet, the playing channel's number is shown, or an empty field
                // when nothing is playing.
                AbsChannel ac = getLiveActivity().getStationManager().getPlayChannel();
                if (ac != null) {
                    mNumber.setText(String.format("%03d", ac.getChannelNumber()));
                } else {
                    mNumber.setText("");
                }
            }

        } else {
            // Without fast switch, the number comes from the fragment's value string, with the
            // same "000" fallback on any failure.
            AbsChannel ac = null;
            try {
                ac = getLiveActivity().getDataManager()
                        .getLiveChannelByNumber(Integer.parseInt(getValue().toString()));
            } catch (Exception e) {
            }
            mNumber.setText(String.format("%03d", (ac == null ? 0 : ac.getChannelNumber())));
        }
        Log.d(TAG, "onRefresh end text=" + mNumber.getText());
    }

}
