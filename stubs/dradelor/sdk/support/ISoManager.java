// Stand-in for the ES SDK's support layer (vendor code no registry serves): what the first-commit
// ES SDK files call, written from their calls.
package dradelor.sdk.support;

import java.io.File;

/** Downloads and loads the native libraries the SDK needs, by tag. */
public interface ISoManager {
    interface Callback {
        void onSuccess();

        void onError(EsException e);
    }

    void enableHackMode(boolean enable);

    File getSoFilePath(String soTag);

    void loadLibrary(String soTag, String libName);

    void prepareSoFiles(String tag, Callback result);
}
