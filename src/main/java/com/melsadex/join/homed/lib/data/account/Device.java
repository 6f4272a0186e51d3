package com.melsadex.join.homed.lib.data.account;

import java.io.Serializable;

/**
 * A device bound to the home.
 */
public class Device implements Serializable {
	private static final long serialVersionUID = 1L;
	public long device_id;
	public String device_no;
	public int device_type;
	public String device_name;
}
