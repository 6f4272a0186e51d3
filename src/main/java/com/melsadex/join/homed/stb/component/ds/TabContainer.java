package com.melsadex.join.homed.stb.component.ds;

import java.util.List;

/**
 * Tabs, each a TreeItem whose content comes from children_source (a Container) when it is
 * selected. tab_type 1001 lays the tabs out horizontally, anything else vertically.
 */
public class TabContainer extends Container {
    public int tab_type;
    public List<TreeItem> tabs;
    public int selected;
}
