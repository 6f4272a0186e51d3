package com.melsadex.join.homed.stbportal;

/**
 * Ids of theme buttons (ThemeManager.getButton) shared by several screens.
 */
public class ButtonIds {
    /**
     * Fallback style of an item in a VOD menu.
     */
    public static final String VOD_MENU_COMMON_ITEM = "vod_menu_common_item";
}
