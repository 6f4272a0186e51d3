// Stand-in for the ES SDK core (vendor code no registry serves): what the first-commit ES SDK
// files call, written from their calls.
// The JS engine is not rebuilt: the host reports the engine ready when the app's index bundle is
// there, renders nothing into the root view, and has no JS side to take events or the back key.
package dradelor.sdk.core.ui;

import android.util.Log;

import com.tencent.mtt.hippy.HippyEngine;
import com.tencent.mtt.hippy.HippyEngineContext;
import com.tencent.mtt.hippy.HippyRootView;

import dradelor.sdk.support.EsEmptyCallback;

import java.io.File;

public class EsViewHost {
    public interface LoadCallback {
        void onLoad(HippyEngine.EngineInitStatus status, String message);
    }

    private final ViewBuilderFactory.ViewBuilder builder;

    EsViewHost(ViewBuilderFactory.ViewBuilder builder) {
        this.builder = builder;
    }

    public void setLoadCallback(LoadCallback callback) {
        boolean found = builder.indexSource == 0 || (builder.appDir != null && new File(builder.appDir, builder.indexBundle).exists());
        callback.onLoad(found ? HippyEngine.EngineInitStatus.STATUS_OK : HippyEngine.EngineInitStatus.STATUS_ERR_BRIDGE,
                found ? "" : "no " + builder.indexBundle + " in " + builder.appDir);
    }

    public HippyRootView createView(Object args, HippyEngine.ModuleListener listener) {
        HippyRootView view = new HippyRootView(builder.context);
        listener.onLoadCompleted(HippyEngine.ModuleLoadStatus.STATUS_OK, "", view);
        return view;
    }

    public HippyEngineContext getContext() {
        return () -> builder.esPackage;
    }

    public void sendUIEvent(int type, String key, Object value) {
        Log.d("EsViewHost", "ui event " + type + " " + key + "=" + value);
    }

    public void emitEvent(String event, Object message) {
        Log.d("EsViewHost", "event " + event + " " + message);
    }

    /** @return whether the app took the back key */
    public boolean handleBack(EsEmptyCallback callback) {
        return false;
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void onDestroy() {
    }
}
