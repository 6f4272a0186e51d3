/*
 * Reply for one interaction, whose content and display stay untyped Objects, plus a template url.
 */
package com.melsadex.join.homed.lib.data.edtv;

import com.melsadex.join.homed.lib.data.BaseResponse;

public class RespInteractionInfo extends BaseResponse {
	private static final long serialVersionUID = 1L;
	public Object content;
	public Object display;
	public String template_url;
}
