/*
 * Numeric content-type codes, held as long constants, for channels, movies, teleplays and variety.
 */
package com.melsadex.join.homed.stb.util;

/**
 * 内容类型
 */
public class ContentType {
    /**电视频道*/
    public static final long Channel = 1001;
    public static final long Movie = 1101;
    /**电视剧*/
    public static final long Teleplay = 1100;
    public static final long Variety = 1102;
}
