// Stand-in for the ES SDK core (vendor code no registry serves): what the first-commit ES SDK
// files call, written from their calls.
// The API's encryption is not known here: encryptParams() refuses.
package dradelor.sdk.core.utils;

import com.sunrain.toolkit.utils.AppUtils;
import com.sunrain.toolkit.utils.net.HttpRequest;

import dradelor.sdk.core.internal.EsContext;
import dradelor.sdk.support.EsException;

import java.util.Map;

/** The headers every SDK request carries: who asks (host app, SDK app id and channel). */
public class RequestHelper {
    public static HttpRequest applyHeaders(HttpRequest request) {
        return request.header("es-pkg", AppUtils.getAppPackageName())
                .header("es-appid", String.valueOf(EsContext.get().getAppId()))
                .header("es-channel", String.valueOf(EsContext.get().getAppChannel()));
    }

    public static HttpRequest prepare(HttpRequest request) {
        return applyHeaders(request);
    }

    public static HttpRequest prepareRequest(HttpRequest request) {
        return applyHeaders(request);
    }

    public static HttpRequest prepareEncRequest(HttpRequest request) {
        return applyHeaders(request).header("Content-Type", "application/json");
    }

    public static String encryptParams(Map<String, String> params) {
        throw new EsException(-1004, "api encryption unavailable");
    }
}
