package com.melsadex.join.homed.lib.data.product.meal;

import com.melsadex.join.homed.lib.data.BaseResponse;

import java.util.List;

/**
 * The info of a package; extend is the JSON of an Extend.
 */
public class ResponsePackageInfoList extends BaseResponse {
	private static final long serialVersionUID = 1L;
	public String extend;
	public transient Extend extra;

	/**
	 * More about a package: the packages it can be upgraded to.
	 */
	public static class Extend {
		public List<String> upgradepackage;
	}
}
