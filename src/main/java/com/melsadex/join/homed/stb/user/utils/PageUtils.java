package com.melsadex.join.homed.stb.user.utils;

public class PageUtils {
	/**
	 * 计算分页的页数
	 * 
	 * @param size
	 *            所有项的个数
	 * @param pagecount
	 *            每一页显示的个数
	 * @return 总页数
	 */
	public static int caculatePage(int size, int pagecount) {
		// Ceiling division: 25 items at 10 per page give 3, and 0 items give 0.
		int pagenum = 0;
		if (size % pagecount == 0) {
			pagenum = size / pagecount;
		} else {
			pagenum = size / pagecount + 1;
		}
		return pagenum;
	}
}
