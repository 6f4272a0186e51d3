package com.melsadex.join.homed.lib.data.websocket;

import com.melsadex.join.homed.lib.data.BaseResponse;

/**
 * A message from the Homed WebSocket ("f02|{json}"): functionType is the part before "|",
 * rawJson the JSON after it.
 */
public class BaseWSResp extends BaseResponse {
	private static final long serialVersionUID = 1L;
	public int actiontype;
	public int message_type;
	public int redirect_flag;
	public String session_id;
	public transient String functionType;
	public transient String rawJson;
}
