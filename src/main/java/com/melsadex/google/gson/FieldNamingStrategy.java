/*
 * Maps a Java field to the name it is given in JSON.
 */
package com.melsadex.google.gson;

import java.lang.reflect.Field;

public interface FieldNamingStrategy {
    String translateName(Field f);
}
