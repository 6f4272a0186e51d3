package com.melsadex.join.homed.lib.data.userlabel;

import com.melsadex.join.homed.lib.data.BaseResponse;
import com.melsadex.join.homed.lib.data.PosterList;

import java.util.List;

/**
 * The labels of the user (list) and the label combinations (modes) to switch to (comb_list).
 */
public class RespLabelList extends BaseResponse {
	private static final long serialVersionUID = 1L;
	public List<LabelItem> list;
	public List<ComboItem> comb_list;

	public static class LabelItem {
		public long type_id;
		public String type_name;
		public long label_id;
		public String label_name;
	}

	public static class ComboItem {
		public String id;
		public String name;
		public String mode_id;
		public PosterList posterlist;
	}
}
