/*
 * Produces a TypeAdapter for a type token, or null when it does not handle that type.
 */
package com.melsadex.google.gson;

import com.melsadex.google.gson.reflect.TypeToken;

public interface TypeAdapterFactory {
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type);
}
