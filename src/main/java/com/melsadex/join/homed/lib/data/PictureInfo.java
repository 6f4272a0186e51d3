package com.melsadex.join.homed.lib.data;

import java.io.Serializable;
import java.util.List;

/**
 * The picture file names of one type.
 */
public class PictureInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	public int type;
	public List<String> list;
}
