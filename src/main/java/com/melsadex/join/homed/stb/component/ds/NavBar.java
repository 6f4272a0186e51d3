package com.melsadex.join.homed.stb.component.ds;

import java.util.List;

/**
 * Navigation above a page's content. nav_type 1000 is a full-width bar of items, 1001 a box that
 * drives the content list through its filter.
 */
public class NavBar {
    public int nav_type;
    public String name;
    public List<TreeItem> items;
    public ListContainer filter;
}
