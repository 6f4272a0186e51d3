/*
 * Abstract channel group whose identity is its group id alone: equals and hashCode both use
 * getGroupId, so groups sharing an id but not a name are equal, and a null id throws.
 */
package com.melsadex.join.topway.homed.live.datasource;

import com.melsadex.join.homed.stb.sdk.IChannelGroup;

public abstract class AbsChannelGroup extends BaseObject implements IChannelGroup {
	private static final long serialVersionUID = -5768364146864359717L;

	@Override
	public abstract String getGroupId();

    @Override
    public abstract String getGroupName();

    @Override
    public boolean equals(Object o) {
        if (o instanceof AbsChannelGroup) {
            AbsChannelGroup ac = (AbsChannelGroup) o;
            return getGroupId().equals(ac.getGroupId());
        }
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        return getGroupId().hashCode();
    }
}
