/*
 * Holds a public static string map and touches the application resources when the class first
 * loads.
 */
package com.melsadex.join.homed.operator;

import com.melsadex.join.homed.stb.StbApp;

import java.util.HashMap;
import java.util.Map;

public class XiaoWeiMapToHomed {
    public static final Map<String, String> chnnelMap = new HashMap<>();
    static{
        StbApp.sApp.getResources();
    }
}
