package com.melsadex.join.homed.lib.data;

import com.melsadex.join.homed.lib.data.homed.Program;

import java.io.Serializable;
import java.util.List;

/**
 * Common head of every Homed reply: ret 0 means success, ret_msg tells why not.
 */
public class BaseResponse implements Serializable {
	private static final long serialVersionUID = 1L;

	public long ret;
	public String ret_msg;
	/** Id of this reply, passed on to the items taken from it. */
	public String request_id;

	public boolean isSuccess() {
		return ret == 0;
	}

	/**
	 * Gives the items taken from this reply its request_id.
	 */
	public void setRequestId(List<Program> items) {
		if (items != null) {
			for (Program p : items) {
				if (p != null) {
					p.request_id = request_id;
				}
			}
		}
	}
}
