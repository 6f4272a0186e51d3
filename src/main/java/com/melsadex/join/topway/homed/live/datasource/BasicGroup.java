/*
 * Minimal group built from an id and a name; equality comes from the id alone through
 * AbsChannelGroup.
 */
package com.melsadex.join.topway.homed.live.datasource;

public class BasicGroup extends AbsChannelGroup {

    public String name;
    public String id;

    public BasicGroup(String id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public String getGroupName() {
        return name;
    }

    @Override
    public String getGroupId() {
        return id;
    }
}
