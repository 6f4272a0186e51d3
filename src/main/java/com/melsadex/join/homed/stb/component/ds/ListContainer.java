package com.melsadex.join.homed.stb.component.ds;

import java.util.List;

/**
 * A vertical list of cards. More cards are paged in from source (page index and filters are added
 * to its params); filters, when given, are the rows of a filter card.
 */
public class ListContainer extends Container {
    public List<Component> components;
    public LocalAction source;
    public List<TreeItem> filters;
    public int total;
    public String end_line_hint;
}
