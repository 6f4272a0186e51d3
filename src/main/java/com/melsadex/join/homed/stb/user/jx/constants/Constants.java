/*
 * Layout and display constants; two of them depend on BusinessConfig flags read once when this
 * class initialises.
 */
package com.melsadex.join.homed.stb.user.jx.constants;

import com.melsadex.join.homed.stb.BusinessConfig;

public class Constants {
    public static final boolean DEBUG = false;
    /**
     * The width is fixed at class initialisation from BusinessConfig, so later flag changes do not
     * alter it.
     */
    public static final float COMMOM_PAGE_WIDTH = BusinessConfig.sIsShowUserListTopKeyTips ? 0.46f : 0.425f;
    // 登录页面，注册页面
    public static final int SHOW_NUM_PER_ROW = 5;
    // 收藏界面
    public static final int FAVORITE_SHOW_NUM_PER_ROW = 4;
    // 预约界面
    public static final int BOOK_SHOW_NUM_PER_ROW = 3;

    // 用户头像界面，包括联网账号显示和换头像显示
    public static final int USER_ICON_SHOW_NUM_PER_ROW = BusinessConfig.sEnableUserCenter ? 6 : 8;

    public static final int GRID_ITEM_HEIGHT_PX = 245;
    public static final int GRID_ITEM_SPACE = 30;

    /**
     * Column counts for the share, follow, member and purchased grids.
     */
    public static final int SHARE_COLUMNS = 5;
    public static final int FOLLOW_COLUMNS = 5;
    public static final int MEMBER_COLUMNS = 4;
    public static final int PURCHASED_COLUMNS = 5;
    
}
