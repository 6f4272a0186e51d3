package com.melsadex.join.homed.lib.data.product.meal;

import com.melsadex.join.homed.lib.data.BaseResponse;

/**
 * The info of a package; extend is the JSON of an Extend.
 */
public class ResponsePackageInfoList extends BaseResponse {
	private static final long serialVersionUID = 1L;
	public String extend;
	public transient Extend extra;

	/**
	 * More about a package: the ids of the packages it can be upgraded to, separated by "|".
	 */
	public static class Extend {
		public String upgradepackage;
	}
}
