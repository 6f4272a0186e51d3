package com.melsadex.join.homed.stb.dvb;

import com.melsadex.join.homed.operator.ArtMessageChannel;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Talks to the CA (conditional access) module of the ART container: commands go out as
 * "art.name@ca" messages, and its notices for a play (tick) come back as MsgTsWatchStart.
 */
public class CaProxyManager {
    private static final CaProxyManager sMe = new CaProxyManager();

    /**
     * A CA notice for the play started at tick: visiable shows it (as msgHtml or the notice
     * lines, styled by the theme button themeButtonId); otherwise it is closed.
     */
    public static class MsgTsWatchStart {
        public long tick;
        public boolean visiable;
        public List<String> notice;
        public String msgHtml;
        public String themeButtonId;
    }

    public static CaProxyManager getMe() {
        return sMe;
    }

    /**
     * Sends a command ("ts_watch_start", "ts_watch_end" …) to the CA module.
     */
    public void sendCmd(String cmd) {
        try {
            ArtMessageChannel.sendMsg2Art(ArtMessageChannel.MSG_CA, new JSONObject().put("action", cmd).toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
