package com.melsadex.join.homed.stb.user.jx.bean;

import com.melsadex.join.homed.lib.data.BaseResponse;

public class PictureCode extends BaseResponse {
	private static final long serialVersionUID = -2288932930146618166L;
	/**
	 * picid and image arrive together in one response, and neither is checked here.
	 */
	public int picid;
	public String image;

}
