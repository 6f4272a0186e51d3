/*
 * Serializable id and name pair for one inform type, as listed in RespInformList.
 */
package com.melsadex.join.homed.lib.data.room;

import java.io.Serializable;

public class InformType implements Serializable {
	/**
	 * UID
	 */
	private static final long serialVersionUID = 1L;
	public int id;
	public String name;
}
