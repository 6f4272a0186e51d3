// Stand-in for the Hippy JS engine (no registry serves it; the engine is not rebuilt): the types
// the ES SDK files use.
package com.tencent.mtt.hippy;

import android.content.Context;
import android.widget.FrameLayout;

/** The view a JS app renders into. */
public class HippyRootView extends FrameLayout {
    public HippyRootView(Context context) {
        super(context);
    }
}
