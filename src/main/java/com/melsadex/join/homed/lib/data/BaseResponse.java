package com.melsadex.join.homed.lib.data;

import java.io.Serializable;

/**
 * Common head of every Homed reply: ret 0 means success, ret_msg tells why not.
 */
public class BaseResponse implements Serializable {
	private static final long serialVersionUID = 1L;

	public int ret;
	public String ret_msg;

	public boolean isSuccess() {
		return ret == 0;
	}
}
