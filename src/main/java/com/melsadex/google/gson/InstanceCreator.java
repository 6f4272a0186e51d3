/*
 * Callback that builds a new object of the requested type during deserialization.
 */
package com.melsadex.google.gson;

import java.lang.reflect.Type;

public interface InstanceCreator<T> {
    T createInstance(Type type);
}
