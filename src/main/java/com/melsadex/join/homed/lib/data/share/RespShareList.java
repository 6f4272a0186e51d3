/*
 * Shared-item list response: a total plus ShareItem entries describing each share's sharer, media
 * details, score, definition, praise counts and provider. Items compare equal by share_id.
 */
package com.melsadex.join.homed.lib.data.share;

import com.melsadex.join.homed.lib.data.BaseResponse;
import com.melsadex.join.homed.lib.data.PosterList;

import java.io.Serializable;
import java.util.List;

public class RespShareList extends BaseResponse {
	/**
	 * UID
	 */
	private static final long serialVersionUID = 7845719423279258739L;

	public int total ;
	public List<ShareItem> list ;
	
	/**
	 * Inner, non-static class, so each instance holds a reference to its enclosing RespShareList.
	 */
	public class ShareItem implements Serializable {
		/**
		 * UID
		 */
		private static final long serialVersionUID = -724492594425139069L;

		public String share_id ;
		public String share_time ;
		public int sharer_id ;
		public String sharer_name ;
		public int type ;
		public String share_info ;
		public int score ;
		public long times ;
		public PosterList poster_list;
		public String icon_url ;
		public String name ;
		public int id ;
		public String desc ;
		public String reason ;
		public String tag ;
		public int definition;
		public long praise_num;
		public long degrade_num;
		public String provider_id;
		public String provider_icon_font;

		/**
		 * Two items with share_id "a" are equal whatever their other fields; objects that are not
		 * ShareItems fall back to Object's identity check.
		 */
		@Override
		public boolean equals(Object o) {
			if (o instanceof ShareItem) {
				ShareItem item = (ShareItem) o;
				return this.share_id.equals(item.share_id);
			}
			
			return super.equals(o);
		}
	}
}
