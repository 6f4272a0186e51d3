/*
 * Holds the library version as a constant; the private constructor means no instance can be
 * created.
 */
package com.melsadex.google.gson.internal;

public final class GsonBuildConfig {

    private GsonBuildConfig() {
    }

    public static final String VERSION = "2.8.5";

}
