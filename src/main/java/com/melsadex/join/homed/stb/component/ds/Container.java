package com.melsadex.join.homed.stb.component.ds;

/**
 * An area of a server-described page that lays out components or other containers. The JSON
 * "type" names the subclass (see DataHelper).
 */
public class Container {
    public String type;
    public String id;
    public String name;
}
