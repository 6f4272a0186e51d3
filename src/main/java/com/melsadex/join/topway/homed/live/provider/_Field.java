/*
 * Annotation kept at run time, placed on fields or types, that carries one string named field.
 */
package com.melsadex.join.topway.homed.live.provider;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.TYPE})
public @interface _Field {
	String field();
}
