/*
 * Reply listing the portal's styles, each with an id, a name and a thumbnail url.
 */
package com.melsadex.join.homed.lib.data.application.portal;

import com.melsadex.join.homed.lib.data.BaseResponse;

import java.util.List;

/**
 * The styles of the portal.
 */
public class RespPortalStyleList extends BaseResponse {
	private static final long serialVersionUID = 1L;
	public List<PortalStyle> style_list;

	public static class PortalStyle {
		public int style_id;
		public String style_name;
		public String thumb_url;
	}
}
