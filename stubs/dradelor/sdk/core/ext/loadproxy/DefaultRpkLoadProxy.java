// Stand-in for the ES SDK core (vendor code no registry serves): what the first-commit ES SDK
// files call, written from their calls.
package dradelor.sdk.core.ext.loadproxy;

import com.sunrain.toolkit.utils.net.HttpRequest;

import dradelor.sdk.core.entity.InfoEntity;
import dradelor.sdk.core.entity.NewBaseEntity;
import dradelor.sdk.core.internal.ApiUrls;
import dradelor.sdk.core.utils.RequestHelper;
import dradelor.sdk.support.EsException;

import java.io.File;
import java.util.Map;

/** Asks the SDK server's app-info API; archives are left to the SDK's own decoder. */
public class DefaultRpkLoadProxy implements IEsRpkLoadProxy {
    @Override
    public InfoEntity requestRpkInfo(Map<String, String> params) {
        HttpRequest request = RequestHelper.prepareRequest(HttpRequest.get(ApiUrls.getAppInfoUrl(), params, true));
        int code = request.code();
        if (code != 200) {
            throw new EsException(-1002, code + " " + request.message());
        }
        NewBaseEntity<InfoEntity> entity = NewBaseEntity.getJsonObject(request.body(), InfoEntity.class);
        if (entity.result == null) {
            throw new EsException(-1003, entity.message);
        }
        return entity.result;
    }

    @Override
    public int decryptRpk(File archive, File zipFile) {
        return 1;
    }
}
