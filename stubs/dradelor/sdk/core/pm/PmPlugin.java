// Stand-in for the ES SDK core (vendor code no registry serves): what the first-commit ES SDK
// files call, written from their calls.
package dradelor.sdk.core.pm;

import dradelor.sdk.core.ui.ViewBuilderFactory;

/** Lets an ES app ask about and start installed packages. */
public class PmPlugin implements ViewBuilderFactory.Plugin {
    @Override
    public String getName() {
        return "pm";
    }
}
