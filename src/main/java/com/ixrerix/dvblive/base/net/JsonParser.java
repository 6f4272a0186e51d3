/*
 * Gson-based helpers that turn JSON text into the type a CallBack declares, and objects back into
 * JSON. Parsing records failures on a NetResponse instead of throwing. When asked, it also copies
 * BaseEntity code fields into that response through ResponseEntityMapper, so callers can read
 * result codes even when the full type fails to parse.
 */
package com.ixrerix.dvblive.base.net;

import com.ixrerix.dvblive.base.entity.BaseEntity;
import com.ixrerix.dvblive.base.utils.PLog;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonIOException;
import com.google.gson.JsonParseException;
import com.google.gson.internal.$Gson$Types;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.MalformedJsonException;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public class JsonParser {
	/**
	 * For an anonymous new CallBack<List<Auth>>() {}, returns List<Auth> in Gson's canonical form.
	 * A raw or non-generic superclass throws instead.
	 */
	public static Type getSuperclassTypeParameter(Class<?> subclass) {
		Type superclass = subclass.getGenericSuperclass();
		if ((superclass == null) || (superclass instanceof Class)) {
			throw new RuntimeException("Missing type parameter.");
		}
		ParameterizedType parameterized = (ParameterizedType) superclass;
		return $Gson$Types.canonicalize(parameterized.getActualTypeArguments()[0]);
	}

	public static boolean isJsonError(Exception exception, NetResponse response) {
		return (exception instanceof MalformedJsonException) || (exception instanceof JsonParseException);
	}

	public static <T> T parseAsObject(String jsonText, CallBack<T> callback) {
		return parseAsObject(jsonText, false, null, callback);
	}

	public static <T> T parseAsObject(String jsonText, boolean checkCode, CallBack<T> callback) {
		return parseAsObject(jsonText, false, null, callback);
	}

	/**
	 * Returns null on any failure, after storing the exception and a "Json parse error"
	 * description on the response. With checkCode it then reparses the text as a bare BaseEntity,
	 * so the response still gets its code fields.
	 */
	public static <T> T parseAsObject(String jsonText, boolean checkCode, NetResponse response, CallBack<T> callback) {
		try {
			Gson gson = new Gson();
			Object object = gson.fromJson(jsonText, callback.getType());
			if (checkCode && response != null) {
				if (object instanceof BaseEntity) {
					ResponseEntityMapper.fillFromEntity((BaseEntity) object, response);
				}
			}
			return (T) object;
		} catch (Exception e) {
			if (response != null) {
				response.setException(e);
				response.setDesc("Json parse error: " + e.getMessage());
			}
			BaseEntity baseEntity = null;
			if (checkCode && response != null) {
				try {
					// If this second parse also fails, its exception and description replace the
					// first ones on the response.
					baseEntity = new Gson().fromJson(jsonText, new TypeToken<BaseEntity>() {
					}.getType());
					PLog.d("JsonParser", "convert: baseEntity=" + baseEntity);
				} catch (Exception e1) {
					response.setException(e1);
					response.setDesc("Json parse error: " + e1.getMessage());
				}
				if (baseEntity != null) {
					ResponseEntityMapper.fillFromEntity(baseEntity, response);
				}
			}
		}
		return null;
	}

	public static String parseObjectToString(Object object) {
		return parseObjectToString(object, false);
	}

	public static String parseObjectToString(Object object, boolean disableHtmlEscaping) {
		String jsonText = null;
		try {
			if (disableHtmlEscaping) {
				Gson gson = new GsonBuilder().disableHtmlEscaping().create();
				jsonText = gson.toJson(object);
			} else {
				jsonText = new Gson().toJson(object);
			}
		} catch (JsonIOException e) {
			e.printStackTrace();
		}
		return jsonText;
	}

	public static <T> T parseAsObject(String jsonText, NetResponse response, CallBack<T> callback) {
		return parseAsObject(jsonText, false, response, callback);
	}

}
