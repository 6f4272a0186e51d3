package com.melsadex.join.homed.stbportal.ui;

import android.content.Context;

/**
 * A poster cell that links to another cell: it takes its activated state itself (see
 * ItemHolder.setActivatedView) instead of through its holder.
 */
public class MediaLayoutLinkImg extends MediaLayoutImg {
    public MediaLayoutLinkImg(Context context) {
        super(context);
    }
}
