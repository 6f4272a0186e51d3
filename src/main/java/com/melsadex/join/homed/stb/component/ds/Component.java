package com.melsadex.join.homed.stb.component.ds;

/**
 * One block of a server-described page. The JSON "type" names the subclass (see DataHelper).
 */
public class Component {
    public String type;
    public String id;
    public String name;
}
