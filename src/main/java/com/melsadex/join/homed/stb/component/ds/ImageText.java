package com.melsadex.join.homed.stb.component.ds;

/**
 * A text with an optional image (an icon beside it).
 */
public class ImageText {
    public String text;
    public ImageSrc image;
}
