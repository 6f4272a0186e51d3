/*
 * Builds a looping frame animation from decoded GIF frames, one bitmap drawable per frame, each
 * shown for its own delay.
 */
package cn.melsadex.android.gif;

import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;

import java.util.List;

/**
 * 由已解出的GIF帧组成的循环动画
 */
public class GifAnimationDrawable extends AnimationDrawable {

    public GifAnimationDrawable(Resources res, List<GifDecoder.GifFrame> frames) {
        for (GifDecoder.GifFrame f : frames) {
            // Frames with no image are left out, so the animation can have fewer frames than the
            // list.
            if (f.image != null) {
                addFrame(new BitmapDrawable(res, f.image), f.delay);
            }
        }
        setOneShot(false);
    }
}
