/*
 * Drives a loading overlay. onCreateView finds the views, onShow starts the animated dots and a
 * once-a-second download-speed readout, onRefresh sets the message, and onHide stops both. The
 * speed runnable reposts itself on the shared handler, so each onShow needs a matching onHide, or
 * the readout keeps running.
 */
package com.melsadex.join.topway.homed.vod.ui;

import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.melsadex.android.gif2.GifDrawable;
import cn.melsadex.android.net.imgcache.BaseImageFetchTask;
import cn.melsadex.android.net.imgcache.ImageFetchListener;
import cn.melsadex.android.net.imgcache.ImageFetcher;
import cn.melsadex.android.net.imgcache.SharedImageFetcher;
import cn.melsadex.android.reflect.SysUtils;

import com.kk.taurus.playerbase.utils.TrafficUtils;
import com.melsadex.join.homed.stb.R;
import com.melsadex.join.homed.stb.StaticResources;
import com.melsadex.join.homed.stb.StringConfig;
import com.melsadex.join.topway.homed.vod.BaseFragment;

/**
 * Loading overlay (uid 110), shown while a programme opened without its details loads, until the
 * player hides it (onLoadingDone). It shows the loading dots, the loading text (or the shown value)
 * and the download speed, measured each second.
 */
public class VodLoadingFragment extends BaseFragment
{
    private ImageView loadingImg;
    private TextView msg;
    private TextView loadingSpeed;
    /**
     * Received-byte count at the last reading; each new reading subtracts it.
     */
    private long lastRxBytes;

    private final Runnable speedTask = new Runnable() {
        @Override
        public void run() {
            long rx = TrafficUtils.getAppRxBytes(getActivity());
            // Bytes received in the last second, floored at zero in case the counter drops, and
            // shown in whole KB: 307,200 bytes shows as 300KB/s.
            loadingSpeed.setText(Math.max(0, rx - lastRxBytes) / 1024 + "KB/s");
            lastRxBytes = rx;
            // Runs again every second until onHide removes it.
            mHandler.postDelayed(this, 1000);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container)
    {
        View v = inflater.inflate(R.layout.vod_frag_loading, container, false);
        v.findViewById(R.id.msg_wrap).setBackgroundDrawable(StaticResources.buildRoundRect(0x80000000, SysUtils.dp2px(64)));
        loadingImg = v.findViewById(R.id.loading_img);
        msg = v.findViewById(R.id.msg);
        loadingSpeed = v.findViewById(R.id.loading_speed);
        return v;
    }

    @Override
    public void onShow()
    {
        ImageFetcher fetcher = SharedImageFetcher.getSharedFetcher(getActivity());
        BaseImageFetchTask task = fetcher.getBaseTask("asset:///imgs/loading_blue_dots.gif");
        task.setEnableGifLoading(true);
        task.setListener(new ImageFetchListener() {
            @Override
            public void OnComplete(int flag) {
                // The gif starts only when the fetch reports flag 0 and the view really holds a
                // GifDrawable.
                if (flag == 0 && loadingImg.getDrawable() instanceof GifDrawable) {
                    ((GifDrawable) loadingImg.getDrawable()).start();
                }
            }
        });
        fetcher.loadImage(task, loadingImg);
        // The baseline is taken before the first run, which is posted at once, so the first
        // readout shows about 0KB/s and not the app's total traffic.
        lastRxBytes = TrafficUtils.getAppRxBytes(getActivity());
        mHandler.post(speedTask);
    }

    @Override
    public void onRefresh()
    {
        // A set value replaces the default loading text; String.valueOf lets it be any object.
        msg.setText(getValue() != null ? String.valueOf(getValue()) : StringConfig.sAppLoading);
    }

    @Override
    public void onHide()
    {
        // Checked again because the fetch may not have produced a GifDrawable yet, or at all.
        if (loadingImg.getDrawable() instanceof GifDrawable) {
            ((GifDrawable) loadingImg.getDrawable()).stop();
        }
        mHandler.removeCallbacks(speedTask);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back and Escape leave the player; the other keys wait for the programme.
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE) {
            getVodActivity().activityFinish();
            return true;
        }
        return generalKeyHandle(keyCode, event);
    }
}
