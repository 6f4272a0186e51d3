package com.melsadex.join.homed.lib.data.application.portal;

import android.content.Intent;

import com.melsadex.join.homed.lib.data.BaseResponse;

import java.util.List;

/**
 * The portals (home page designs) a user may pick.
 */
public class RespPortalList extends BaseResponse {
	private static final long serialVersionUID = 1L;
	public List<Portal> list;

	public static class Portal {
		public int portal_id;
		public String portal_name;
		public String thumb_url;
		public String icon_font;
		/** Set on an entry that opens another app instead of a portal. */
		public transient Intent intent;
	}
}
