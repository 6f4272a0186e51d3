package com.melsadex.join.homed.stb.user.constants;

/**
 * Strategy ids of the password items (BaseContentItem.strategyId): which password a change applies to.
 */
public class Constants {
    public static final int ROOT_PWD_SETTING = 1;
    public static final int CHANNEL_LOCKED_PWD_SETTING = 2;
}
