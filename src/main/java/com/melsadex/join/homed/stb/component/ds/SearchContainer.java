package com.melsadex.join.homed.stb.component.ds;

/**
 * A keyword field above a result list; source is called with the keyword as "keyword" and answers
 * a ListContainer.
 */
public class SearchContainer extends Container {
    public String hint;
    public LocalAction source;
}
