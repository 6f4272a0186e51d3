/*
 * Program subclass for a favorite entry that adds off time, favorite count and last-viewed
 * indexes; FavoriteItem instances are equal when their ids match.
 */
package com.melsadex.join.homed.stb.user.jx.bean;

import com.melsadex.join.homed.lib.data.homed.Program;

public class FavoriteItem extends Program {
	private static final long serialVersionUID = -2457633942793294965L;
	public int off_time;
	public int favorite_num;
	public String last_viewed_idx;
	public int last_viewd_series_idx;

	@Override
	public boolean equals(Object o) {
		if (o instanceof FavoriteItem){
			FavoriteItem histItem = (FavoriteItem) o;
			return this.id == histItem.id;
		}
		return super.equals(o);
	}
	
}
