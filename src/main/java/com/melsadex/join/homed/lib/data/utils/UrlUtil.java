package com.melsadex.join.homed.lib.data.utils;

import java.util.List;

/**
 * Reads DVB tuning data from "delivery://frequency.symbolrate.modulation.serviceid[...]" urls.
 */
public class UrlUtil {
	private static final String DELIVERY = "delivery://";

	/**
	 * The first delivery url of the list, or null.
	 */
	public static String getDeliveryUrl(List<String> urls) {
		if (urls != null) {
			for (String url : urls) {
				if (url != null && url.regionMatches(true, 0, DELIVERY, 0, DELIVERY.length())) {
					return url;
				}
			}
		}
		return null;
	}

	/**
	 * The service id (fourth field), or null when the url has fewer fields.
	 */
	public static String getServiceIdFromDelivery(String url) {
		String[] fields = fields(url);
		return fields != null && fields.length > 3 ? fields[3] : null;
	}

	/**
	 * The tuning point "frequency.symbolrate.modulation", or null when the url has fewer fields.
	 */
	public static String getChannelPointFromDelivery(String url) {
		String[] fields = fields(url);
		return fields != null && fields.length > 2 ? fields[0] + "." + fields[1] + "." + fields[2] : null;
	}

	private static String[] fields(String url) {
		if (url == null || !url.regionMatches(true, 0, DELIVERY, 0, DELIVERY.length())) {
			return null;
		}
		String s = url.substring(DELIVERY.length());
		int end = s.indexOf('?');
		if (end != -1) {
			s = s.substring(0, end);
		}
		return s.split("\\.");
	}
}
