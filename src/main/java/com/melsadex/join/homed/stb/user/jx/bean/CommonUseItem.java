/*
 * Program subclass that adds a display name and compares CommonUseItem instances by id.
 */
package com.melsadex.join.homed.stb.user.jx.bean;

import com.melsadex.join.homed.lib.data.homed.Program;

public class CommonUseItem extends Program {
	public String showname;

	@Override
	public boolean equals(Object o) {
		if (o instanceof CommonUseItem){
			CommonUseItem histItem = (CommonUseItem) o;
			// Two items match on id alone, whatever their other fields hold.
			return this.id == histItem.id;
		}
		// Any other type falls back to Program's equality.
		return super.equals(o);
	}
	
}
