package com.melsadex.join.homed.stb.domain;

/**
 * The resources of a user mode (BusinessConfig.sUserModeResList): its id, name and the icon id
 * of the accounts made for it.
 */
public class UserModeRes {
    public String id;
    public String name;
    public int icon_id;
}
