// Stand-in for the iFlytek Xiri TV voice SDK (vendor jar on no registry; it talks to the Xiri
// voice service of the box, absent here): a scene only holds its listener, and no command arrives.
package com.iflytek.xiri.scene;

import android.content.Context;

public class Scene {
    private ISceneListener listener;

    public Scene(Context context) {
    }

    public void init(ISceneListener listener) {
        this.listener = listener;
    }

    public void release() {
        listener = null;
    }
}
