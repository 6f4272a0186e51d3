/*
 * Adds a 640×360 dp video window above the programme row and previews whichever programme keeps
 * focus. Each focus change restarts a one-second timer posted on the video view. When the timer
 * fires, a fresh VodPlayDataHelper is started and stored in loading, and only that helper's answer
 * may start or stop playback. Pausing cancels the timer and forgets both focused and loading, and
 * resuming replays the focus event so the preview starts again.
 */
package com.melsadex.join.homed.stb.programs;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import cn.melsadex.android.reflect.SysUtils;

import com.melsadex.join.homed.lib.data.homed.Program;
import com.melsadex.join.homed.stb.util.VodPlayDataHelper;
import com.melsadex.join.mediaplayer.VideoSurface;
import com.melsadex.join.protocol.a7.ServiceHelper;

/**
 * The programmes of one label (style 1) with a video window above the row: the focused programme
 * plays in it once focus has rested on it for a second.
 */
public class ProgramsVideoFragment extends ProgramsFragment implements VodPlayDataHelper.OnDataResultListener {
    /**
     * Milliseconds between a focus change and the start of the load; moving on within this time
     * cancels the pending load.
     */
    static final long PLAY_DELAY = 1000;

    VideoSurface videoSurface;
    final ServiceHelper sHelper = ServiceHelper.createOneHelper();
    Program focused;
    VodPlayDataHelper loading;

    final Runnable playFocused = new Runnable() {
        @Override
        public void run() {
            if (focused != null) {
                loading = new VodPlayDataHelper(focused, sHelper);
                loading.load(ProgramsVideoFragment.this);
            }
        }
    };

    @Override
    protected void addContent(Context ctx) {
        videoSurface = new VideoSurface(ctx);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(SysUtils.dp2px(640), SysUtils.dp2px(360));
        lp.bottomMargin = SysUtils.dp2px(20);
        root.addView(videoSurface, lp);
    }

    @Override
    protected void onProgramFocused(Program program) {
        // Compared by reference: focusing the same object again keeps the running timer instead of
        // restarting it. After onPause sets focused to null, any programme counts as new.
        if (program == focused) {
            return;
        }
        focused = program;
        videoSurface.removeCallbacks(playFocused);
        videoSurface.postDelayed(playFocused, PLAY_DELAY);
    }

    @Override
    public void onDataResult(VodPlayDataHelper vodHelper, boolean ret, String errinfo) {
        // A result from any helper but the latest one started is dropped, and so is one that
        // arrives after the fragment has left its activity.
        if (vodHelper != loading || getActivity() == null) {
            return;
        }
        String url = ret ? vodHelper.getPlayUrl(null) : null;
        if (TextUtils.isEmpty(url)) {
            videoSurface.stopPlayback();
            return;
        }
        videoSurface.setVideoURI(Uri.parse(url));
        videoSurface.start();
    }

    @Override
    public void onPause() {
        videoSurface.removeCallbacks(playFocused);
        videoSurface.stopPlayback();
        focused = null;
        loading = null;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The pause stopped the focused programme's load, so it starts again.
        View v = pager.findFocus();
        if (v != null) {
            host.onFocusChange(v, true);
        }
    }

    @Override
    public void onDestroy() {
        sHelper.clearCallbackHandler();
        super.onDestroy();
    }
}
