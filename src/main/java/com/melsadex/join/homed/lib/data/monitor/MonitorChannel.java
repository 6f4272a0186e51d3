package com.melsadex.join.homed.lib.data.monitor;

import com.melsadex.join.homed.lib.data.BaseMedia;

import java.util.List;

/**
 * The play address of a monitor (camera) channel.
 */
public class MonitorChannel extends BaseMedia {
	private static final long serialVersionUID = 1L;
	public List<String> demand_url;
}
