package com.melsadex.join.homed.lib.data.userlabel;

import com.melsadex.join.homed.lib.data.BaseResponse;

import java.util.List;

/**
 * The label types a user may set and their labels; only one label of a mutex type is kept.
 */
public class RespConfigList extends BaseResponse {
	private static final long serialVersionUID = 1L;
	public List<ConfigType> list;

	public static class ConfigType {
		public long type_id;
		public String type_name;
		public boolean mutex;
		public List<ConfigLabel> user_label_list;
	}

	public static class ConfigLabel {
		public long id;
		public String name;
	}
}
