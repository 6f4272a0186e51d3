/*
 * Custom conversion of a T into a JSON element, given its declared type and a context.
 */
package com.melsadex.google.gson;

import java.lang.reflect.Type;

public interface JsonSerializer<T> {

    public JsonElement serialize(T src, Type typeOfSrc, JsonSerializationContext context);

}
