package cn.melsadex.android.graphics.drawable;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableWrapper;

/**
 * A drawable that draws, sizes and pads as the drawable it wraps; subclasses add to it.
 */
public class DrawableWrapperDonut extends DrawableWrapper {

    public DrawableWrapperDonut(Drawable drawable) {
        super(drawable);
    }
}
