/*
 * Holds a single public string constant. The class has no fields or methods of its own.
 */
package com.ixrerix.dvblive.player.entity;

public class ThirdProductExtends {

    public static final String SN_PRODUCT_EXTENDS = "P01";

}
