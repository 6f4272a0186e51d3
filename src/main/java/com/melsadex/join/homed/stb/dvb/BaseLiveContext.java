package com.melsadex.join.homed.stb.dvb;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.melsadex.join.homed.lib.data.homed.Program;
import com.melsadex.join.homed.stb.user.jx.view.user.channel.WardshipManagerInterface;
import com.melsadex.join.topway.homed.live.datasource.AbsChannel;
import com.melsadex.join.topway.homed.live.datasource.DataSourceManager;
import com.melsadex.join.topway.homed.live.homedplay.HomedPlayCallback;
import com.melsadex.join.topway.homed.live.homedplay.HomedPlayInterface;

/**
 * The DVB side of live TV that an operator or player plug-in brings (BaseOperatorApp and
 * BasePlayerApp createLiveContext): its channel data, its player and its parental locks. Without
 * a plug-in there is none and live TV plays over IP.
 */
public abstract class BaseLiveContext {

    /**
     * Puts the extras that make live TV open a channel into intent; key is the channel id (type
     * 0), its number (1), its service id (2) or its name (3). False when this context does not
     * know the channel.
     */
    public boolean fillChannelParams(Intent intent, int type, Object key) {
        return false;
    }

    /**
     * The same for the channel of a programme.
     */
    public boolean fillChannelParams(Intent intent, Program program) {
        return false;
    }

    /**
     * The same for a channel of the live data sources, found by its id.
     */
    public boolean fillChannelParams(Intent intent, AbsChannel channel) {
        return channel != null && fillChannelParams(intent, 0, channel.getChannelId());
    }

    /**
     * The DVB channel data, or null to use the Homed channels only.
     */
    public DataSourceManager getDvbDSM() {
        return null;
    }

    /**
     * The DVB player of live TV, or null to play over IP.
     */
    public HomedPlayInterface initDvbPlayer(Context ctx, HomedPlayCallback callback) {
        return null;
    }

    /**
     * The channel locks of the DVB middleware, or null.
     */
    public WardshipManagerInterface initWardshipManager(Context ctx) {
        return null;
    }

    /**
     * Shows a message of the DVB player (signal, CA) in msg; hidden when there is nothing to show.
     */
    public void processPlayMsg(TextView msg, String playMsg, boolean show) {
        msg.setText(playMsg);
    }
}
