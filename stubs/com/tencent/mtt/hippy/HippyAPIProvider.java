// Stand-in for the Hippy JS engine (no registry serves it; the engine is not rebuilt): the types
// the ES SDK files use.
package com.tencent.mtt.hippy;

/** Supplies a host's native modules and views to the engine. */
public interface HippyAPIProvider {
}
