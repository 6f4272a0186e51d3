/*
 * Subclass of the lib account User that adds only its own serialVersionUID.
 */
package com.melsadex.join.homed.pay.data;

public class User extends com.melsadex.join.homed.lib.data.account.User {

    private static final long serialVersionUID = 361429553483321378L;

}
