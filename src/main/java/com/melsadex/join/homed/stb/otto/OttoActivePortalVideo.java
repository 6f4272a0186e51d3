package com.melsadex.join.homed.stb.otto;

import cn.melsadex.android.otto.OttoUtils;

/**
 * The video that plays in the portal (or full screen from it) changed: sId/sType name it, null
 * when none plays. The items of the portal mark the one that plays.
 */
public class OttoActivePortalVideo {
    public static volatile String sId;
    public static volatile int sType;

    public final int type;
    public final String id;

    public OttoActivePortalVideo(int type, String id) {
        this.type = type;
        this.id = id;
    }

    public static void notifyActivePortalVideo(int type, String id) {
        sType = type;
        sId = id;
        OttoUtils.postOnUiThread(new OttoActivePortalVideo(type, id));
    }
}
