/*
 * Builds an outgoing message by chaining put calls onto a JSON object; toString joins the function
 * type, "|" and the JSON text.
 */
package com.melsadex.join.homed.lib.data.websocket;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A message to send over the Homed WebSocket, written as "functionType|{json}".
 */
public class WSMessage {
	public final String functionType;
	public JSONObject jobj = new JSONObject();

	public WSMessage(String functionType) {
		this.functionType = functionType;
	}

	public WSMessage put(String name, Object value) {
		try {
			jobj.put(name, value);
		} catch (JSONException e) {
			// A JSONException, such as one for a null name or a non-finite number, is rethrown
			// unchecked so that put calls can still chain.
			throw new IllegalArgumentException(e);
		}
		return this;
	}

	public WSMessage put(String name, int value) {
		return put(name, (Object) value);
	}

	public WSMessage put(String name, long value) {
		return put(name, (Object) value);
	}

	@Override
	public String toString() {
		return functionType + "|" + jobj;
	}
}
