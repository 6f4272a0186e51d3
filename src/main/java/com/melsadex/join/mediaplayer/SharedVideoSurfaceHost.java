package com.melsadex.join.mediaplayer;

import android.net.Uri;
import android.view.View;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * One VideoSurface (host) shared by the pages of the host activity, so a video keeps playing
 * when the user moves between pages. A VideoSurface attached to it (setVideoSurfaceHost) plays
 * through the host instead of itself; refCount counts the attached surfaces. The owner
 * overrides the hooks to place the host over a page's view and to react to new content.
 */
public class SharedVideoSurfaceHost {
    public VideoSurface host;
    public final AtomicInteger refCount = new AtomicInteger();
    /**
     * The media kept playing while its page is left, so the next page may continue it.
     */
    public volatile String mPauseMediaType;
    public volatile String mPauseMediaId;

    /**
     * Moves the host over the target view.
     */
    public void syncPosition(View target) {
    }

    public void onNewVideoUri(Uri videoUri) {
    }

    /**
     * Called when a surface attaches with the type of media it is going to play.
     */
    public void onMediaType(String currentMediaType) {
    }
}
