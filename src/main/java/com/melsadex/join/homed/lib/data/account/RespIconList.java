package com.melsadex.join.homed.lib.data.account;

import com.melsadex.join.homed.lib.data.BaseResponse;

import java.util.List;
import java.util.Map;

/**
 * The user icons to choose from.
 */
public class RespIconList extends BaseResponse {
	private static final long serialVersionUID = 1L;

	public List<Icon> icon_list;

	public static class Icon {
		public long icon_id;
		/** Resolution ("140x140") to url. */
		public Map<String, String> icon_url;

		/**
		 * The 140x140 icon, else any.
		 */
		public String getIconUrl() {
			if (icon_url == null || icon_url.isEmpty()) {
				return null;
			}
			String url = icon_url.get("140x140");
			return url != null ? url : icon_url.values().iterator().next();
		}
	}
}
