package com.melsadex.join.homed.stb.otto;

import cn.melsadex.android.otto.OttoUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * The state of a named service (serviceName), with free data. A state sent with sendPersist()
 * is also kept, so a page that starts later reads the last one through get(serviceName).
 */
public class OttoGenericState {
    private static final Map<String, OttoGenericState> sPersisted = new HashMap<>();

    public String serviceName;
    public int state;
    public String info;
    public Map<String, Object> data;

    public OttoGenericState(String serviceName) {
        this.serviceName = serviceName;
    }

    public OttoGenericState putData(String key, Object value) {
        if (data == null) {
            data = new HashMap<>();
        }
        data.put(key, value);
        return this;
    }

    /**
     * The last state of serviceName sent with sendPersist(), or null.
     */
    public static OttoGenericState get(String serviceName) {
        synchronized (sPersisted) {
            return sPersisted.get(serviceName);
        }
    }

    /**
     * Keeps this state as the last of its service and posts it.
     */
    public void sendPersist() {
        synchronized (sPersisted) {
            sPersisted.put(serviceName, this);
        }
        OttoUtils.postOnUiThread(this);
    }
}
