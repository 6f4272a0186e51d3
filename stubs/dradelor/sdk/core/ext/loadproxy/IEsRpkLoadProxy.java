// Stand-in for the ES SDK core (vendor code no registry serves): what the first-commit ES SDK
// files call, written from their calls.
package dradelor.sdk.core.ext.loadproxy;

import dradelor.sdk.core.entity.InfoEntity;

import java.io.File;
import java.util.Map;

/** How an ES app's newest version is asked for and how its archive is decrypted. */
public interface IEsRpkLoadProxy {
    InfoEntity requestRpkInfo(Map<String, String> params) throws Exception;

    /** @return 0 when decrypted into zipFile, 1 to use the SDK's own decoder */
    int decryptRpk(File archive, File zipFile) throws Exception;
}
