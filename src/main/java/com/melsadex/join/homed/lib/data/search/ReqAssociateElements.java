/*
 * Request parameters for keyword association: keyword, result count, access token and language.
 */
package com.melsadex.join.homed.lib.data.search;

public class ReqAssociateElements {
	
	public String keyword ;
	public int num ;
	public String accesstoken ;
	public String language ;
	
}
