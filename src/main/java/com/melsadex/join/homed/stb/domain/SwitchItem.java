package com.melsadex.join.homed.stb.domain;

/**
 * A configured on/off setting of a menu (BusinessConfig.sCustomSwitchItemMap).
 */
public class SwitchItem {
    public String id;
    public String name;
    public String value;
}
