/*
 * Custom conversion from a parsed JSON element to T, throwing JsonParseException when the input is
 * not acceptable.
 */
package com.melsadex.google.gson;

import java.lang.reflect.Type;

public interface JsonDeserializer<T> {
    T deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException;
}
