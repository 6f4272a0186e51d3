package com.melsadex.join.homed.stb.component.ds;

import java.util.List;

/**
 * A node of a menu, filter or info line. Its children are given inline, or come from
 * children_source when has_children is set (local_source > 0 names a list the player builds
 * itself: 1 episodes, 2 sound tracks, 3 scales, 4 sound modes). selected_ids marks the chosen
 * children of a filter row.
 */
public class TreeItem {
    public String id;
    public String name;
    public int type;
    public boolean has_children;
    public List<TreeItem> children;
    public LocalAction children_source;
    public LocalAction click_action;
    public List<String> selected_ids;
}
