package com.melsadex.join.homed.stb.component.ds;

import java.util.Map;

/**
 * A function run on the client: "target.method" of the project's func:// engine (e.g.
 * "player.next"), with its parameters.
 */
public class LocalFunction {
    public String func_name;
    public Map<String, String> params;
}
