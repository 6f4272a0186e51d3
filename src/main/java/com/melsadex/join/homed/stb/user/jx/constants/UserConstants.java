/*
 * Integer codes grouped under user constants: CA, GROW_UP and INTEGRATION.
 */
package com.melsadex.join.homed.stb.user.jx.constants;

public class UserConstants {

    public static final int CA = 1;
    public static final int GROW_UP = 9999;
    public static final int INTEGRATION = 10001;

}
