/*
 * Output targets a player can draw into: a render view, a SurfaceHolder, or a raw Surface.
 */
package com.kk.taurus.playerbase.player;

import android.view.Surface;
import android.view.SurfaceHolder;

import com.kk.taurus.playerbase.render.IRender;

public interface DisplayTarget {
    void setDisplay(IRender render);

    void setDisplay(SurfaceHolder holder);

    void setSurface(Surface surface);
}
