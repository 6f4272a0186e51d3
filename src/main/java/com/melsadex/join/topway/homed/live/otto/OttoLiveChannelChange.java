package com.melsadex.join.topway.homed.live.otto;

import com.melsadex.join.topway.homed.live.datasource.AbsChannel;

/**
 * The live player changed to this channel.
 */
public class OttoLiveChannelChange {
    public final AbsChannel channel;

    public OttoLiveChannelChange(AbsChannel channel) {
        this.channel = channel;
    }
}
