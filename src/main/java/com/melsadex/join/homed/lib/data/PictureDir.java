package com.melsadex.join.homed.lib.data;

import java.io.Serializable;

/**
 * The folder of the pictures of one type.
 */
public class PictureDir implements Serializable {
	private static final long serialVersionUID = 1L;
	public int type;
	public String dir;
}
