/*
 * Callback that tells the JSON mapper to skip whole classes or single fields.
 */
package com.melsadex.google.gson;

public interface ExclusionStrategy {
    boolean shouldSkipClass(Class<?> clazz);

    boolean shouldSkipField(FieldAttributes f);
}
