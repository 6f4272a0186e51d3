package com.melsadex.join.homed.stb.user.jx.constants;

/**
 * 收藏常量类
 */
public class FavoriteConstants {
}
