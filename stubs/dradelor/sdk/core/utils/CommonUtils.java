// Stand-in for the ES SDK core (vendor code no registry serves): what the first-commit ES SDK
// files call, written from their calls.
package dradelor.sdk.core.utils;

import com.sunrain.toolkit.utils.NetworkUtils;

import dradelor.sdk.core.internal.EsContext;

public class CommonUtils {
    public static boolean isContainsFlag(int flags, int flag) {
        return (flags & flag) == flag;
    }

    public static boolean hasNetworkByPing() {
        return NetworkUtils.getNetworkType() != NetworkUtils.NetworkType.NETWORK_NO;
    }

    /** SDK flag 32: the API is spoken encrypted. */
    public static boolean isEnableApiEnc() {
        return isContainsFlag(EsContext.get().getSdkFlags(), 32);
    }
}
