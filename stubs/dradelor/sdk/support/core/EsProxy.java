// Stand-in for the ES SDK's support layer (vendor code no registry serves): what the first-commit
// ES SDK files call, written from their calls.
package dradelor.sdk.support.core;

import dradelor.sdk.core.internal.SoInstaller;
import dradelor.sdk.support.ISoManager;

/** The SDK's version and its native-library installer. */
public class EsProxy {
    private static final EsProxy sInstance = new EsProxy();
    private final ISoManager soManager = new SoInstaller();

    public static EsProxy get() {
        return sInstance;
    }

    public ISoManager getSoManager() {
        return soManager;
    }

    public double getDradeLorVersionCode() {
        return 2.54;
    }

    public String getDradeLorVersionName() {
        return "2.5.4";
    }

    public String getSdkVersionName() {
        return "2.5.4";
    }
}
