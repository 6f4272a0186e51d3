package com.melsadex.join.homed.stb.domain;

/**
 * How a scene of a template shows (BusinessConfig.sTemplate): display mode and the theme module
 * (moduleType "buttonItem": a theme button) that it shows.
 */
public class SceneItem {
    public int display;
    public String moduleType;
    public String module;

    @Override
    public String toString() {
        return "SceneItem{display=" + display + ", moduleType=" + moduleType + ", module=" + module + "}";
    }
}
