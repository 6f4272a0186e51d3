/*
 * Pairs an address id with the user's permission value on it.
 */
package com.melsadex.cloud.model.account;

public class UserAddrPerm {
    public String address_id;
    public int permission;
}
