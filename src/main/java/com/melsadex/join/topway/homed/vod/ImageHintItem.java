/*
 * Plain data holder for an image hint with duration, position and type.
 */
package com.melsadex.join.topway.homed.vod;

public class ImageHintItem {
    public String img;
    public int duration;
    public int x;
    public int y;
    public int type;

}
