/*
 * A channel group defined only by a name. Its id is the name's hash code as a decimal string, so
 * equal names give equal ids, and a null name throws in getGroupId.
 */
package com.melsadex.join.topway.homed.live.ui.wx;

import com.melsadex.join.topway.homed.live.datasource.AbsChannelGroup;

public class DummyGroup extends AbsChannelGroup {
	String name;
	public DummyGroup(String name){
		this.name=name;
	}
	@Override
	public String getGroupName() {
		return name;
	}
	@Override
	public String getGroupId() {
		return String.valueOf(name.hashCode());
	}

}
