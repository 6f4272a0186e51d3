/*
 * Lets the user enter a target time as six single digits, two each for hours, minutes and seconds,
 * and seeks to it in either the on-demand player or the live activity. onCreateView links each
 * digit field to its underline view through the view tag, where the shared focus listener shows
 * the underline only while that field has focus. It also writes a range hint suited to the host
 * activity. onKeyDown writes digits into the focused field, limits arrow moves at the ends and
 * calls startSeek on enter. startSeek turns the digits into milliseconds, checks them against the
 * duration or shift window, seeks and hides this fragment.
 */
package com.melsadex.join.topway.homed.vod.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.melsadex.join.homed.stb.R;
import com.melsadex.join.homed.stb.util.DateUtil;
import com.melsadex.join.homed.stb.util.TimeHelper;
import com.melsadex.join.topway.homed.live.LiveActivity;
import com.melsadex.join.topway.homed.live.base.UIFragment;
import com.melsadex.join.topway.homed.live.manager.UIManager;
import com.melsadex.join.topway.homed.vod.VideoPlayerActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class VodTimeChooseFragment extends UIFragment {

    /**
     * Digit fields in order: tens of hours, hours, tens of minutes, minutes, tens of seconds,
     * seconds; startSeek reads them by this index.
     */
    int textIds[] = {R.id.vod_choose_time1, R.id.vod_choose_time2, R.id.vod_choose_time3,
            R.id.vod_choose_time4, R.id.vod_choose_time5, R.id.vod_choose_time6};

    /**
     * Underline views, paired with textIds by index.
     */
    int lineIds[] = {R.id.vod_choose_time1_line, R.id.vod_choose_time2_line, R.id.vod_choose_time3_line,
            R.id.vod_choose_time4_line, R.id.vod_choose_time5_line, R.id.vod_choose_time6_line};

    private List<TextView> time_list;

    /**
     * Scratch buffer for the parsed digits, refilled on each startSeek.
     */
    private int[] timeValue = new int[6];

    View.OnFocusChangeListener changeListener = new View.OnFocusChangeListener() {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Only fields whose tag holds an underline view react.
            if (v.getTag() != null) {
                if (hasFocus) {
                    ((View) v.getTag()).setVisibility(View.VISIBLE);
                } else {
                    ((View) v.getTag()).setVisibility(View.GONE);
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup root) {
        View v = inflater.inflate(R.layout.vod_time_choose, null);

        time_list = new ArrayList<TextView>();
        Log.i("VodTimeChooseFragment", "textIds.length" + textIds.length);
        for (int i = 0; i < textIds.length; i++) {
            TextView tv = (TextView) v.findViewById(textIds[i]);

            tv.setTag(v.findViewById(lineIds[i]));
            tv.setOnFocusChangeListener(changeListener);
            time_list.add(tv);
        }
        // The first digit field starts focused.
        time_list.get(0).requestFocus();
        TextView limit_tip = (TextView) v.findViewById(R.id.limit_tip);
        Context context = inflater.getContext();
        // On demand the hint gives the video's total length; in live it gives the earliest and
        // latest shift times as hours, minutes and seconds.
        if (context instanceof VideoPlayerActivity) {
            VideoPlayerActivity playerActivity = (VideoPlayerActivity) context;
            limit_tip.setText(String.format(getString(R.string.vod_time_choose_tip2), TimeHelper.getTotalTime(playerActivity.videoPlayerControl.getDuration())));
        } else if (context instanceof LiveActivity) {
            LiveActivity liveActivity = (LiveActivity) context;
            limit_tip.setText(String.format("请在 %s - %s 区间选时间", TimeHelper.getHMSTime(liveActivity.getStationManager().getMinShiftTime()), TimeHelper.getHMSTime(liveActivity.getStationManager().getMaxShiftTime())));
        }

        return v;
    }

    @Override
    public void onShow() {
    }

    @Override
    public void onRefresh() {

    }

    @Override
    public void onHide() {

    }

    @Override
    public void onDataChange(int dataType, Object data) {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.i("VodTimeChooseFragment", "keyCode:" + keyCode);
        switch (keyCode) {

            case KeyEvent.KEYCODE_0:
            case KeyEvent.KEYCODE_1:
            case KeyEvent.KEYCODE_2:
            case KeyEvent.KEYCODE_3:
            case KeyEvent.KEYCODE_4:
            case KeyEvent.KEYCODE_5:
            case KeyEvent.KEYCODE_6:
            case KeyEvent.KEYCODE_7:
            case KeyEvent.KEYCODE_8:
            case KeyEvent.KEYCODE_9:
                // Each digit key replaces the focused field's text with that one digit; focus
                // stays in the same field.
                if (getActivity().getCurrentFocus() instanceof TextView)
                    ((TextView) getActivity().getCurrentFocus()).setText((keyCode - KeyEvent.KEYCODE_0) + "");
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                // Left on the last field moves focus to the fifth field.
                if (time_list != null && time_list.get(5).isFocused()) {
                    return changeFocus(keyCode);
                } else if (time_list != null && time_list.get(0).isFocused()) {
                    return true;//第一个得到焦点时，不允许再向左移动
                }
                // Otherwise focus moves to the field beside; the player would take the arrow.
                return changeFocus(keyCode);
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (time_list != null && time_list.get(5).isFocused()) {
                    return true;//第最后一个得到焦点时，不允许再向右移动
                }
                return changeFocus(keyCode);
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                // Only the key-down action seeks; other actions break out to the base class.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {

                    startSeek();
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_CLEAR:
                Log.i("KEYCODE_CLEAR", "keyCode:" + keyCode);
                if (getActivity().getCurrentFocus() instanceof TextView) {
                    TextView tx = (TextView) getActivity().getCurrentFocus();
                    String currentTime = tx.getText() + "";
                    Log.i("KEYCODE_CLEAR", "currentTime:" + currentTime);
                    // Clear resets a non-empty field to 0, and the key is consumed either way.
                    if (!TextUtils.isEmpty(currentTime)) {
                        tx.setText("0");
                    }
                    Log.i("KEYCODE_CLEAR", "currentTime22:" + currentTime);
                }
                return true;

        }
        return super.onKeyDown(keyCode, event);
    }

    private void startSeek() {
        if (time_list != null) {
            for (int i = 0; i <= 5; i++) {
                Log.i("VodTimeChooseFragment", time_list.get(i).getText().toString());
                // Parses the six fields into timeValue in textIds order.
                timeValue[i] = Integer.parseInt(time_list.get(i).getText().toString());
            }
            // Weights follow the digit positions: digits 0,1,2,3,4,5 mean 01:23:45, that is 3600 +
            // 1200 + 180 + 40 + 5 = 5025 s, or 5,025,000 ms. All nines give 362,439 s, which still
            // fits in an int before the multiply by 1000L.
            long seekTime = (timeValue[0] * 10 * 60 * 60 + timeValue[1] * 60 * 60 + timeValue[2] * 10 * 60
                    + timeValue[3] * 60 + timeValue[4] * 10 + timeValue[5]) * 1000L;
            if (getActivity() instanceof VideoPlayerActivity) {
                VideoPlayerActivity videoPlayerActivity = (VideoPlayerActivity) getActivity();
                // A target beyond the duration shows a toast and leaves the chooser open.
                if (seekTime > videoPlayerActivity.videoPlayerControl.getDuration()) {
                    Toast.makeText(getActivity(), getString(R.string.vod_time_choose_tip3), Toast.LENGTH_LONG).show();
                    return;
                }
                videoPlayerActivity.setTrackInfo("vodTimeChoose", "vodTimeChoose");
                videoPlayerActivity.videoPlayerControl.seek(seekTime);
                getUIManager().hideFragment(this);
                // After the seek, the shift UI replaces the chooser.
                getUIManager().showUI(UIManager.ID_UI_VOD_SHIFT, null);
            } else if (getActivity() instanceof LiveActivity) {
                LiveActivity liveActivity = (LiveActivity) getActivity();
                // In live the digits are an offset from the Calendar given by
                // DateUtil.getBeginOfDay(0), so 01:00:00 means that instant plus 3,600,000 ms.
                Calendar day = DateUtil.getBeginOfDay(0);
                seekTime = day.getTimeInMillis() + seekTime;
                // The resulting time must lie within the station's min and max shift times, both
                // ends included.
                if (seekTime < liveActivity.getStationManager().getMinShiftTime() ||
                        seekTime > liveActivity.getStationManager().getMaxShiftTime()) {
                    Toast.makeText(getActivity(), getString(R.string.vod_time_choose_tip3), Toast.LENGTH_LONG).show();
                    return;
                }
                liveActivity.setTrackInfo("vodTimeChoose", "vodTimeChoose");
                // From live the shift starts at that time; the live media takes no seek.
                if (liveActivity.getStationManager().isShiftMode())
                    liveActivity.getStationManager().seekMedia(seekTime);
                else
                    liveActivity.startShiftPlayByMode(seekTime, 0);
                getUIManager().hideFragment(this);
                // The shift info UI is shown only if the station is in shift mode after the call.
                if (liveActivity.getStationManager().isShiftMode())
                    getUIManager().showUI(UIManager.ID_UI_SHIFT_INFO);
            }

        }
    }
}
