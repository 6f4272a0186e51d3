// Stand-in for the Hippy JS engine (no registry serves it; the engine is not rebuilt): the types
// the ES SDK files use.
package com.tencent.mtt.hippy.common;

public class HippyJsException extends RuntimeException {
    private final String stack;

    public HippyJsException(String message, String stack) {
        super(message);
        this.stack = stack;
    }

    public String getStack() {
        return stack;
    }
}
