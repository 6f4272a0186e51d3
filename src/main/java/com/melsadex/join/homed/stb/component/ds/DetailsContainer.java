package com.melsadex.join.homed.stb.component.ds;

/**
 * Details of a programme: the top area and the list below it.
 */
public class DetailsContainer extends Container {
    public DetailsTopComponent top;
    public Container list;
}
