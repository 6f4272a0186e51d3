package com.melsadex.join.homed.stb.component.ds;

/**
 * A whole screen: a theme id, an optional nav bar and the content container. localType is set by
 * the client for pages opened from the player.
 */
public class Page extends Container {
    public String theme;
    public NavBar navbar;
    public Container content;
    public int localType;
}
