/*
 * Collects several LiveGroup records under one display name. addLiveGroup appends to the list, and
 * getLiveGroups returns the internal list itself.
 */
package com.melsadex.join.topway.homed.live.datasource.dvb;

import com.melsadex.join.topway.homed.live.datasource.AbsChannelGroup;
import com.melsadex.join.topway.homed.live.navi.DatabaseObjects;

import java.util.ArrayList;
import java.util.List;

/**
 * 对分为不同组但名称相同的组进行合并
 */
public class DVBMergedGroup extends AbsChannelGroup {
	private static final long serialVersionUID = -9004283172703882362L;
	List<DatabaseObjects.LiveGroup> liveGroups = new ArrayList<>();
	String name, id;

	public DVBMergedGroup(String name) {
		this.name = name;
		// The id depends only on the name: names hashing to 42 or -42 both give "-42", so equal
		// names always yield equal ids.
		this.id = String.valueOf(-Math.abs(name.hashCode()));
	}


	public void addLiveGroup(DatabaseObjects.LiveGroup lg) {
		liveGroups.add(lg);
	}

	public List<DatabaseObjects.LiveGroup> getLiveGroups() {
		return liveGroups;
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
