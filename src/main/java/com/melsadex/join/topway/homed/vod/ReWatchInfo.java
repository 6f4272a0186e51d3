/*
 * Pairs an int resource value with an untyped info object.
 */
package com.melsadex.join.topway.homed.vod;

public class ReWatchInfo {
	public int resource;
	public Object info;
	
	public ReWatchInfo(int resource, Object info) {
		this.resource = resource;
		this.info = info;
	}
}
