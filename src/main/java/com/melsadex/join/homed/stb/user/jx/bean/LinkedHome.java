/*
 * Plain data holder for one linked home: id, name, address and default flag.
 */
package com.melsadex.join.homed.stb.user.jx.bean;

public class LinkedHome {
	public int home_id;

	public String home_name;
	public String address;
	public int is_default;
}
