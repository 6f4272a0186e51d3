/*
 * Field annotation kept at runtime, with two flags that both default to true and mark whether the
 * field takes part in serialization and in deserialization.
 */
package com.melsadex.google.gson.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface Expose {

    boolean serialize() default true;

    boolean deserialize() default true;

}
