package com.melsadex.join.homed.stb.domain;

/**
 * The resources of a user mode (BusinessConfig.sUserModeResList): its id, name and icon.
 */
public class UserModeRes {
    public String id;
    public String name;
    public String icon;
}
