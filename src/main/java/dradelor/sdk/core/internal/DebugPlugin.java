package dradelor.sdk.core.internal;

import dradelor.sdk.core.ui.ViewBuilderFactory;

/**
 * Added to the engine when it runs from downloaded libraries, to debug apps against a dev server.
 */
public class DebugPlugin implements ViewBuilderFactory.Plugin {
    @Override
    public String getName() {
        return "debug";
    }
}
