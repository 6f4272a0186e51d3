/*
 * Abstract editable channel with shared public fields for type, id, number, lock, favorite and
 * hide flags, and name; subclasses define how the flags are read and written.
 */
package com.melsadex.join.homed.stb.user.jx.bean;

public abstract class EditChannel{
	public int type;
	public long chnl_id;
	public long chnl_num;
	public int is_lock;
	public int is_favorite;
	public int is_hide;
	public String chnl_name;

	public EditChannel() {
		
	}
	
	public abstract boolean isFavorite() ;

	public abstract boolean isLocked() ;

	public abstract boolean isHide() ;
	
	public abstract void setFavorite(int favorite);

	public abstract void setLock(int lock); 

	public abstract void setHide(int hide); 
	
	public abstract void setChnl_num(int num);

}
