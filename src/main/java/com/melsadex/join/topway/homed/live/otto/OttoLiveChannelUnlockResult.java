package com.melsadex.join.topway.homed.live.otto;

/**
 * The result of checking the CA password of a locked channel.
 */
public class OttoLiveChannelUnlockResult {
    public final boolean success;

    public OttoLiveChannelUnlockResult(boolean success) {
        this.success = success;
    }
}
