/*
 * Resolves a monitor channel to a play url through VodPlayDataHelper and plays it in a full-screen
 * VideoSurface. play reads the intent in onCreate and again in onNewIntent, so a new channel sent
 * to a running activity replaces the one playing. A program extra is used as given; otherwise a
 * numeric channelid is wrapped into a Program, and without either the activity finishes. The
 * helper answers in onDataResult, which either starts playback or shows an error message.
 */
package com.melsadex.join.homed.stb.camera;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.melsadex.join.homed.lib.data.homed.Program;
import com.melsadex.join.homed.stb.ClientActivity;
import com.melsadex.join.homed.stb.StringConfig;
import com.melsadex.join.homed.stb.util.VodPlayDataHelper;
import com.melsadex.join.mediaplayer.IMediaPlayer;
import com.melsadex.join.mediaplayer.VideoSurface;
import com.melsadex.join.protocol.a7.ServiceHelper;
import com.melsadex.join.topway.homed.live.Messager;

/**
 * Client "monitor": plays a monitor (camera) channel full screen. Extras: channelid, and the
 * portal's program when it has one.
 */
public class MonitorPlayActivity extends ClientActivity implements VodPlayDataHelper.OnDataResultListener {
    static final String TAG = MonitorPlayActivity.class.getSimpleName();
    /**
     * Homed media type of monitor channels.
     */
    static final int TYPE_MONITOR = 9;

    VideoSurface videoSurface;
    /**
     * One helper serves every load, and its callbacks are cleared in onDestroy.
     */
    final ServiceHelper sHelper = ServiceHelper.createOneHelper();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        videoSurface = new VideoSurface(this);
        root.addView(videoSurface, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);
        videoSurface.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer mp, int what, int extra) {
                Messager.show(StringConfig.sVodError404, 3000);
                return true;
            }
        });
        play();
    }

    @Override
    protected void onNewIntent(android.content.Intent intent) {
        super.onNewIntent(intent);
        // setIntent comes first so that play reads the new extras rather than those of the first
        // launch.
        setIntent(intent);
        play();
    }

    void play() {
        Program p = (Program) getIntent().getSerializableExtra("program");
        String channelId = getIntent().getStringExtra("channelid");
        if (p == null) {
            // Checking for digits first keeps parseLong from throwing on a value such as "12a",
            // and a missing or empty id also ends here.
            if (TextUtils.isEmpty(channelId) || !TextUtils.isDigitsOnly(channelId)) {
                Log.w(TAG, "no channel " + channelId);
                finish();
                return;
            }
            p = new Program();
            p.id = Long.parseLong(channelId);
            p.type = TYPE_MONITOR;
        }
        // Each play builds a new helper, and it reports back through onDataResult on this
        // activity.
        new VodPlayDataHelper(p, sHelper).load(this);
    }

    @Override
    public void onDataResult(VodPlayDataHelper vodHelper, boolean ret, String errinfo) {
        // getPlayUrl is only asked when the load succeeded; a failed load leaves url null.
        String url = ret ? vodHelper.getPlayUrl(null) : null;
        Log.d(TAG, "play " + url + ", error " + errinfo);
        if (TextUtils.isEmpty(url)) {
            // The helper's own error text is preferred, with the generic not-found text used when
            // it is empty. The activity stays open either way.
            Messager.show(TextUtils.isEmpty(errinfo) ? StringConfig.sVodError404 : errinfo, 3000);
            return;
        }
        videoSurface.setVideoURI(Uri.parse(url));
        videoSurface.start();
    }

    @Override
    protected void onDestroy() {
        sHelper.clearCallbackHandler();
        videoSurface.stopPlayback();
        super.onDestroy();
    }
}
