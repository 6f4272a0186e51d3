/*
 * Declares a single-method contract for types that expose an int value.
 */
package com.ixrerix.dvblive.base.utils;

public interface IntValue {

    int intValue();

}
