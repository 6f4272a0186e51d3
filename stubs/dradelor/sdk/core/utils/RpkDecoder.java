// Stand-in for the ES SDK core (vendor code no registry serves): what the first-commit ES SDK
// files call, written from their calls.
// The RPK encryption is not known here: decode() refuses, so an encrypted app can't be opened
// unless the host's IEsRpkLoadProxy decrypts it.
package dradelor.sdk.core.utils;

import dradelor.sdk.support.EsException;

import java.io.File;

public class RpkDecoder {
    public static void decode(File archive, File zipFile) {
        throw new EsException(-3002, "rpk decryption unavailable");
    }
}
