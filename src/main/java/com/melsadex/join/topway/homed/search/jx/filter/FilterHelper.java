/*
 * Plain data holders for the filter screen: paging and token fields for requesting a filter list,
 * and the current choice in each filter category.
 */
package com.melsadex.join.topway.homed.search.jx.filter;

import com.melsadex.join.homed.lib.data.filter.ItemType;

public class FilterHelper {
	public static enum SortBy {
		
	}
	
	public static class ReqFilterList {
		public int pageidx;
		public int pagenum;
		public String accesstoken;
		public long contenttype;
	}
	
	public static class FilterSelected {
		public ItemType sortby = new ItemType();
		public ItemType subtype = new ItemType();
		public ItemType country = new ItemType();
		public ItemType years = new ItemType();
		public ItemType free = new ItemType();
		
		/**
		 * Resets every category by swapping in fresh ItemType objects rather than editing the old
		 * ones.
		 */
		public void clear() {
			sortby = new ItemType();
			subtype = new ItemType();
			country = new ItemType();
			years = new ItemType();
			free = new ItemType();
		}
	}
	
}
