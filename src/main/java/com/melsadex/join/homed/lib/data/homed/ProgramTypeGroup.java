package com.melsadex.join.homed.lib.data.homed;

import android.text.TextUtils;

import com.melsadex.join.homed.lib.data.PosterList;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A group of columns shown as one menu entry: label_list holds the column ids ("1|2|3"), main_id
 * the one opened first.
 */
public class ProgramTypeGroup implements Serializable {
	private static final long serialVersionUID = 1L;

	public long main_id;
	public String group_name;
	public String label_list;
	public PosterList poster_list;

	public List<String> getLabelList() {
		if (TextUtils.isEmpty(label_list)) {
			return new ArrayList<>();
		}
		return new ArrayList<>(Arrays.asList(label_list.split("\\|")));
	}

	@Override
	public String toString() {
		return "ProgramTypeGroup{group_name=" + group_name + ", main_id=" + main_id + ", label_list=" + label_list + "}";
	}
}
