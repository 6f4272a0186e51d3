/*
 * Creates a new instance of T with no arguments.
 */
package com.melsadex.google.gson.internal;

public interface ObjectConstructor<T> {

    public T construct();
}
