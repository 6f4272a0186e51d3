// Stand-in for the Hippy JS engine (no registry serves it; the engine is not rebuilt): the types
// the ES SDK files use.
package com.tencent.mtt.hippy;

import com.tencent.mtt.hippy.common.HippyJsException;

public abstract class HippyEngine {
    public enum EngineInitStatus {
        STATUS_OK, STATUS_WRONG_STATE, STATUS_ERR_BRIDGE, STATUS_ERR_DEVSERVER
    }

    public enum ModuleLoadStatus {
        STATUS_OK(0), STATUS_ERR_RUN_BUNDLE(-1);

        private final int value;

        ModuleLoadStatus(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }
    }

    public interface ModuleListener {
        void onLoadCompleted(ModuleLoadStatus statusCode, String msg, HippyRootView view);

        boolean onJsException(HippyJsException e);
    }
}
