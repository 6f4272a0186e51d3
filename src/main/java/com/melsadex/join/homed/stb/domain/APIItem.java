package com.melsadex.join.homed.stb.domain;

import java.util.Map;

/**
 * A configured server API (BusinessConfig.sRecommendAPIMap): its name and its params.
 */
public class APIItem {
    public String name;
    public Map<String, String> params;
}
