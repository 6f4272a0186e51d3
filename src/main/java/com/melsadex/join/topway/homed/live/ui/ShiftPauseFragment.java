package com.melsadex.join.topway.homed.live.ui;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.res.ResUtils;

import com.melsadex.join.homed.lib.data.ad.widget.ImgAdView2;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.R;
import com.melsadex.join.homed.stb.StaticResources;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.StringConfig;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.topway.homed.live.base.BaseFragment;
import com.melsadex.join.topway.homed.live.manager.StationManager;

/**
 * The time-shift pause (UI 22): the pause ad of the playing channel with 继续观看, which resumes the
 * shift play, and 关闭广告, which only closes the overlay and leaves the play paused. BACK resumes
 * as 继续观看 does.
 */
public class ShiftPauseFragment extends BaseFragment implements View.OnClickListener {
    ImgAdView2 ad;
    TextView play;
    TextView close;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup root) {
        View v = inflater.inflate(R.layout.live_frag_homed_shift_pause, root, false);
        ad = (ImgAdView2) v.findViewById(R.id.ad_img);
        play = (TextView) v.findViewById(R.id.play_continue);
        play.setText(StringConfig.sContiuneWatch);
        play.setOnClickListener(this);
        close = (TextView) v.findViewById(R.id.close_ad);
        close.setText(StringConfig.sCloseAd);
        close.setOnClickListener(this);
        Drawable normal = v.getResources().getDrawable(R.drawable.vod_wx_try_watch_btn_normal);
        int radius = SysUtils.dp2px(10);
        play.setBackground(ResUtils.getDrawableList(StaticResources.buildRoundRect(ThemeManager.mainTheme.primaryFocusColor, radius), normal));
        close.setBackground(ResUtils.getDrawableList(StaticResources.buildRoundRect(ThemeManager.mainTheme.primaryFocusColor, radius), normal));
        return v;
    }

    /**
     * The ad of the shift-pause slot for the playing channel, asked as the VOD pause asks its own.
     */
    @Override
    public void onShow() {
        StationManager sm = getLiveActivity().getStationManager();
        String adId = BusinessConfig.sHomedAdIdShiftPause;
        Log.d(TAG, "onShow adId = " + adId + ", sImageAdType = " + BusinessConfig.sImageAdType);
        if (BusinessConfig.sImageAdType == 1) {
            Uri uri = HomedDataManager.getAdUri2(adId, sm.getHomedPlayChannelId());
            ad.setAdUri(uri.toString());
        } else {
            StbApp.sApp.mOpApp.applyCustomAd(ad, adId, sm.getPlayChannel());
        }
        play.requestFocus();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                changeFocus(keyCode);
                return true;
            case KeyEvent.KEYCODE_BACK:
                onClick(play);
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        if (v == play) {
            getLiveActivity().getStationManager().playOrPauseMedia();
        }
        getUIManager().hideFragment(this);
    }
}
