package com.kk.taurus.playerbase.render;

/**
 * Aspect ratio of the render: MATCH_PARENT stretches the video to the view, FILL_PARENT fills the
 * view keeping the video's ratio, cropping what overflows.
 */
public enum AspectRatio {
    AspectRatio_MATCH_PARENT,
    AspectRatio_FILL_PARENT
}
