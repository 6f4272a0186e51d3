// Stand-in for the iFlytek Xiri TV voice SDK (vendor jar on no registry; it talks to the Xiri
// voice service of the box): the listener a scene registers.
package com.iflytek.xiri.scene;

import android.content.Intent;

public interface ISceneListener {
    /**
     * The scene's commands, as JSON.
     */
    String onQuery();

    /**
     * A matched command; the intent carries "_scene", "_command" and "_action".
     */
    void onExecute(Intent intent);
}
