/*
 * Uses a full-screen VideoSurface as the fragment's view and, once the activity exists, starts it
 * on the "url" argument. The page closes when playback completes or when the url is missing or
 * empty. A playback error only shows a three-second message and leaves the page open, and playback
 * is stopped in onDestroy.
 */
package com.melsadex.join.homed.stb.camera;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.melsadex.android.fragment.BaseFragment;

import com.melsadex.join.homed.stb.StringConfig;
import com.melsadex.join.mediaplayer.IMediaPlayer;
import com.melsadex.join.mediaplayer.VideoSurface;
import com.melsadex.join.topway.homed.live.Messager;

/**
 * Client "direct_play": plays the "url" argument full screen as it is, e.g. a camera stream chosen
 * in a guided input; the page closes when playback ends.
 */
public class DirectPlayFragment extends BaseFragment {
    VideoSurface videoSurface;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        videoSurface = new VideoSurface(inflater.getContext());
        videoSurface.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer mp) {
                // Completion finishes the whole activity, not only this fragment.
                getActivity().finish();
            }
        });
        videoSurface.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer mp, int what, int extra) {
                Messager.show(StringConfig.sVodError404, 3000);
                return true;
            }
        });
        return videoSurface;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Missing arguments and a missing key both give null, which TextUtils.isEmpty treats the
        // same as an empty url.
        String url = getArguments() == null ? null : getArguments().getString("url");
        if (TextUtils.isEmpty(url)) {
            getActivity().finish();
            return;
        }
        videoSurface.setVideoURI(Uri.parse(url));
        videoSurface.start();
    }

    @Override
    public void onDestroy() {
        videoSurface.stopPlayback();
        super.onDestroy();
    }
}
