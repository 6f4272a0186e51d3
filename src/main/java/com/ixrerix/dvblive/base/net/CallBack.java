/*
 * Typed response listener that must be subclassed with a concrete type argument, as in new
 * CallBack<Auth>() {}. The constructor stores that type for JsonParser, and both hooks do nothing
 * by default.
 */
package com.ixrerix.dvblive.base.net;

import java.lang.reflect.Type;

public abstract class CallBack<T> {

	private final Type type;

	public CallBack() {

		type = JsonParser.getSuperclassTypeParameter(getClass());
		if (null == type) {
			throw new RuntimeException("ensure callback type.");
		}
	}

	public Type getType() {
		return type;
	}

	/**
	 * 任务取消
	 */
	public void onCanceled() {
	}

	/**
	 * 
	 * @param t 响应数据 有可能为空
	 * @param response
	 */
	public void onResponse(T t, NetResponse response) {
	}
}
