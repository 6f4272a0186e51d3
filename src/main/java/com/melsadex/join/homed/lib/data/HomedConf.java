package com.melsadex.join.homed.lib.data;

import android.os.SystemProperties;
import android.text.TextUtils;

/**
 * The Homed server hosts. The slave, access, WebSocket and ad hosts are set from the settings
 * when the app sets up its hosts; the other services run on the slave host (the access host for
 * IZone) unless a system property names their own.
 */
public class HomedConf {
	public static String HOST_SLAVE = "";
	public static String HOST_ACCESS = "";
	public static String HOST_WS = "";
	public static String HOST_ADP = "";

	public static String getSlaveHost() {
		return HOST_SLAVE;
	}

	public static String getAccessHost() {
		return HOST_ACCESS;
	}

	public static String getWSHost() {
		return HOST_WS;
	}

	public static String getMessageHost() {
		return prop("persist.sys.homed.message", HOST_SLAVE);
	}

	public static String getBonusPointHost() {
		return prop("persist.sys.homed.bonuspoint", HOST_SLAVE);
	}

	public static String getEdtvHost() {
		return prop("persist.sys.homed.edtv", HOST_SLAVE);
	}

	public static String getIZoneHost() {
		return prop("persist.sys.homed.izone", HOST_ACCESS);
	}

	private static String prop(String key, String def) {
		String val = SystemProperties.get(key);
		return TextUtils.isEmpty(val) ? def : val;
	}
}
