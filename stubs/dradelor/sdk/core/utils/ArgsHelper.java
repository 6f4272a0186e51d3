// Stand-in for the ES SDK core (vendor code no registry serves): what the first-commit ES SDK
// files call, written from their calls.
package dradelor.sdk.core.utils;

import dradelor.sdk.support.args.EsMap;

public class ArgsHelper {
    /** The launch arguments in the engine's form; an app without arguments gets an empty map. */
    public static Object convert(EsMap args) {
        return args == null ? new EsMap() : args;
    }
}
