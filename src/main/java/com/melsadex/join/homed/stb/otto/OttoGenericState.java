package com.melsadex.join.homed.stb.otto;

import java.util.HashMap;
import java.util.Map;

/**
 * The state of a named service (serviceName), with free data.
 */
public class OttoGenericState {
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
}
