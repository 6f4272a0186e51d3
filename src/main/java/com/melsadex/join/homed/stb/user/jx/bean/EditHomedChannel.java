/*
 * Wraps a media Channel for editing. The constructor copies the channel's fields into the
 * EditChannel fields. Each setter writes both the wrapped Channel and this copy, so the two stay
 * in step.
 */
package com.melsadex.join.homed.stb.user.jx.bean;

import com.melsadex.join.homed.lib.data.media.Channel;

public class EditHomedChannel extends EditChannel{
	public Channel homedChannel;
	public EditHomedChannel(Channel hchannel) {
		super();
		this.homedChannel = hchannel;
		this.is_favorite = hchannel.is_favorite;
		this.is_hide = hchannel.is_hide;
		this.is_lock = hchannel.is_lock;
		this.chnl_name = hchannel.chnl_name;
		this.chnl_id = hchannel.chnl_id;
		this.chnl_num = hchannel.chnl_num;
		// The type is taken from the channel's chnl_type field.
		this.type = hchannel.chnl_type;
	}

	public boolean isFavorite() {
		// Only the value 1 counts as true; 0, 2 or any other int reads as false.
		return is_favorite == 1;
	}

	public boolean isLocked() {
		return is_lock == 1;
	}

	public boolean isHide() {
		return is_hide == 1;
	}
	
	public void setFavorite(int favorite){
		// Both targets are updated so that later reads agree.
		this.homedChannel.is_favorite = favorite;
		this.is_favorite = favorite;
	}

	public void setHide(int hide){
		this.homedChannel.is_hide = hide;
		this.is_hide = hide;
	}

	public void setLock(int lock){
		this.homedChannel.is_lock = lock;
		this.is_lock = lock;
	}
	
	public void setChnl_num(int num){
		// The int argument widens into the long chnl_num fields.
		this.homedChannel.chnl_num = num;
		this.chnl_num = num;
	}
	
}
