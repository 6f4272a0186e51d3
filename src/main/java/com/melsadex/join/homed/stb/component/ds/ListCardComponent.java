package com.melsadex.join.homed.stb.component.ds;

import com.melsadex.join.homed.stbportal.ThemeManager;

import java.util.List;

/**
 * A card of posts laid out by a portal line config (positions of its items); the title, when it
 * has a name, is drawn above them.
 */
public class ListCardComponent extends Component {
    public TreeItem title;
    public List<Post> items;
    public ThemeManager.PortalLine lineConfig;
}
