/*
 * Hook, reached through the static INSTANCE, that lets other packages make a JsonReader treat its
 * pending name as a value.
 */
package com.melsadex.google.gson.internal;

import com.melsadex.google.gson.stream.JsonReader;

import java.io.IOException;

@SuppressWarnings("UnusedParameters")
public abstract class JsonReaderInternalAccess {
    public static JsonReaderInternalAccess INSTANCE;

    public abstract void promoteNameToValue(JsonReader reader) throws IOException;
}
