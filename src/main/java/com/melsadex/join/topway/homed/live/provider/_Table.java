/*
 * Annotation kept at run time, placed on types only, that carries one string named table.
 */
package com.melsadex.join.topway.homed.live.provider;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface _Table {
	String table();
}
