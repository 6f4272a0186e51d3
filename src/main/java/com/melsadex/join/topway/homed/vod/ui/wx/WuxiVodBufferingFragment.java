/*
 * Shows a buffering message whose text comes from StringConfig; its lifecycle hooks do nothing.
 * Back and Escape end the player through activityFinish(), and every other key goes to the shared
 * generalKeyHandle routine.
 */
package com.melsadex.join.topway.homed.vod.ui.wx;

import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melsadex.join.homed.stb.R;
import com.melsadex.join.homed.stb.StringConfig;
import com.melsadex.join.topway.homed.vod.BaseFragment;

public class WuxiVodBufferingFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        // Inflated with a null parent, so layout_ attributes on the layout's root are not applied
        // against any container.
        View v = inflater.inflate(R.layout.live_frag_wx_shift_buffering, null);
        TextView video_buffering = (TextView) v.findViewById(R.id.video_buffering);
        video_buffering.setText(StringConfig.sVideobuffering);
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
    public void onDataChange(int type, Object value) {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only Back and Escape are consumed here; the result for every other key is whatever
        // generalKeyHandle returns.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_ESCAPE:
                getVodActivity().activityFinish();
                return true;
            default:
                return generalKeyHandle(keyCode, event);
        }
    }
    
}
