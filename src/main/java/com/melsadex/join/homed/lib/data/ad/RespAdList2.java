package com.melsadex.join.homed.lib.data.ad;

import com.melsadex.join.homed.lib.data.BaseResponse;

import java.util.List;

/**
 * The ads of an image-ad slot, with the version of the list.
 */
public class RespAdList2 extends BaseResponse {
	private static final long serialVersionUID = 1L;
	public long version;
	public List<ListAd> list;
}
