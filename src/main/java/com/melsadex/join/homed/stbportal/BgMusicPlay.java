package com.melsadex.join.homed.stbportal;

import android.media.MediaPlayer;
import android.text.TextUtils;
import android.util.Log;

/**
 * Background music of the portal: the theme's file "music_&lt;target&gt;", looped while the portal is
 * active (setActive(true) from onResume, false from onPause).
 */
public class BgMusicPlay {
    static final String TAG = BgMusicPlay.class.getSimpleName();
    public static final BgMusicPlay sMe = new BgMusicPlay();

    private String path;
    private boolean active;
    private MediaPlayer player;

    /**
     * A null path means no music; a new path takes effect at once when active.
     */
    public void setDataSource(String path) {
        if (TextUtils.equals(this.path, path)) {
            return;
        }
        this.path = path;
        stop();
        if (active) {
            start();
        }
    }

    public void setActive(boolean active) {
        if (this.active == active) {
            return;
        }
        this.active = active;
        if (active) {
            start();
        } else {
            stop();
        }
    }

    private void start() {
        if (TextUtils.isEmpty(path) || player != null) {
            return;
        }
        try {
            MediaPlayer mp = new MediaPlayer();
            mp.setDataSource(path);
            mp.setLooping(true);
            mp.prepare();
            mp.start();
            player = mp;
        } catch (Exception e) {
            Log.w(TAG, "failed to play " + path, e);
        }
    }

    private void stop() {
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
