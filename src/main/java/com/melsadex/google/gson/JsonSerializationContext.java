/*
 * Lets custom serializers turn nested objects into JSON elements, with or without an explicit
 * type.
 */
package com.melsadex.google.gson;

import java.lang.reflect.Type;

public interface JsonSerializationContext {
    public JsonElement serialize(Object src);

    public JsonElement serialize(Object src, Type typeOfSrc);
}
