/*
 * Given to custom deserializers so they can hand nested elements back to the mapper.
 */
package com.melsadex.google.gson;

import java.lang.reflect.Type;

public interface JsonDeserializationContext {
    public <T> T deserialize(JsonElement element, Type typeOfT) throws JsonParseException;
}
