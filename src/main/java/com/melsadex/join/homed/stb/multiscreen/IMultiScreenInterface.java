package com.melsadex.join.homed.stb.multiscreen;

import com.melsadex.join.homed.lib.data.websocket.WSMessage;

/**
 * A page that tells a phone (multi-screen) or the voice assistant what it shows: it puts its
 * media into the reply message.
 */
public interface IMultiScreenInterface {
    void handlePullRequest(WSMessage replyMessage);
}
