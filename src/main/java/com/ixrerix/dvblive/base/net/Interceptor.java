/*
 * Hooks that inspect a finished response with its raw JSON and connection, and that verify that
 * JSON against a checksum.
 */
package com.ixrerix.dvblive.base.net;

import java.net.HttpURLConnection;

public interface Interceptor {
	/**
	 * 具体拦截处理
	 * 
	 * @param response
	 * @param resultJson
	 */
	void intercept(NetResponse response, String resultJson, HttpURLConnection connection);

	boolean checkSum(String resultJson, HttpURLConnection connection, String checkSum);
}
