package dradelor.sdk.support.ad;

import android.app.Application;

import com.sunrain.toolkit.utils.log.L;

import tv.scene.extscreenad.opensdk.SceneAdSDK;
import tv.scene.extscreenad.opensdk.config.AdConfigLoader;

/**
 * Sets up the scene ad SDK once per process and loads its configuration (the anti-fraud switches
 * and request limits that AdConfigLoader keeps).
 */
public class ADManager {
    private static final ADManager sInstance = new ADManager();
    private boolean initialized;

    public static ADManager getInstance() {
        return sInstance;
    }

    public synchronized void init(Application application, String appKey, String appName, String channelCode,
                                  boolean testServer, boolean debug) {
        if (initialized) {
            return;
        }
        if (L.DEBUG) {
            L.logD("ADManager init " + appName + " " + channelCode + " test:" + testServer + " debug:" + debug);
        }
        SceneAdSDK.init(application, appKey);
        AdConfigLoader.loadAdConfig(application, appKey);
        initialized = true;
    }
}
