package com.melsadex.join.homed.stb.component.ds;

/**
 * The page of a person: the header and the list of works.
 */
public class StarPage extends Page {
    public StarTopComponent top;
    public Container list;
}
