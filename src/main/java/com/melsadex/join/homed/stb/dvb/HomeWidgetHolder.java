package com.melsadex.join.homed.stb.dvb;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.mediaplayer.SharedVideoSurfaceHost;
import com.melsadex.join.topway.homed.live.datasource.AbsChannel;
import com.melsadex.join.topway.homed.live.homedplay.HomedPlayInterface;

/**
 * The DVB player of the home page's small video: the widget view of the live context's DVB
 * player, placed over a view of the page. Without a live context (no DVB plug-in) there is no
 * widget and nothing plays.
 */
public class HomeWidgetHolder {
    static final String TAG = HomeWidgetHolder.class.getSimpleName();

    public boolean isPlaying;
    private HomedPlayInterface player;
    private View widget;
    private boolean autoBounds;

    /**
     * The player's widget view, created on first use; null without a DVB player.
     */
    public View initRemoteView(Context ctx) {
        if (player == null) {
            BaseLiveContext live = HomedDataManager.getLiveContext();
            player = live != null ? live.initDvbPlayer(ctx, null) : null;
            widget = player != null ? player.getWidgetView() : null;
            if (widget != null) {
                widget.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
                    if (autoBounds) autoAdjustBounds();
                });
            }
            Log.d(TAG, "initRemoteView player = " + player + ", widget = " + widget);
        }
        return widget;
    }

    public boolean isPlaying() {
        return isPlaying;
    }

    public void play(AbsChannel channel, String ipUrl, long frequency, int serviceId, int onId, int tsId) {
        if (player == null) {
            return;
        }
        String furi = StbApp.sApp.mOpApp.getChannelUrlByScheme(channel, "frequency");
        String puri = StbApp.sApp.mOpApp.getChannelUrlByScheme(channel, "program");
        Log.d(TAG, "play " + channel + ", freq = " + frequency + ", sid = " + serviceId + ", furi = " + furi);
        player.select(ipUrl, furi, 0, puri, 0);
        isPlaying = true;
    }

    public void select4vod(String url, int type, int streamType, int flags) {
        if (player != null) {
            player.select4vod(url, type, streamType, flags);
            isPlaying = true;
        }
    }

    public void setDrmParams(String json) {
        if (player != null) player.setDrmParams(json);
    }

    public void setVideoSurfaceHost(SharedVideoSurfaceHost host, String mediaType) {
        if (player != null) player.setVideoSurfaceHost(host, mediaType);
    }

    /**
     * The video follows the widget view's place on the screen from now on.
     */
    public void setAutoVideoBounds() {
        autoBounds = true;
        autoAdjustBounds();
    }

    public void autoAdjustBounds() {
        if (player == null || widget == null || widget.getWidth() <= 0) {
            return;
        }
        int[] loc = new int[2];
        widget.getLocationOnScreen(loc);
        player.setDisplay(loc[0], loc[1], widget.getWidth(), widget.getHeight());
    }

    public void resume() {
        if (widget != null) widget.setVisibility(View.VISIBLE);
    }

    /**
     * Stops the play; release true also frees the player.
     */
    public void deleteWidget(boolean release) {
        isPlaying = false;
        autoBounds = false;
        if (player != null) {
            player.shiftStop();
            if (release) {
                player.release();
                player = null;
                widget = null;
            }
        }
    }

    public void release() {
        deleteWidget(true);
    }
}
