// Stand-in for the scene ad SDK (a vendor ad service, not rebuilt; no registry serves it): what
// the first-commit files call, written from their calls.
// The ad server is not rebuilt: every request fails as when the server can't be reached.
package tv.scene.extscreenad.http.api;

import android.content.Context;

public class NetworkClient {
    private static final NetworkClient sInstance = new NetworkClient();

    public static NetworkClient getInstance() {
        return sInstance;
    }

    public void requestAdConfig(Context context, String appKey, ResponseCallback<String> callback) {
        callback.onFailure(-1, "no ad server");
    }
}
