package com.melsadex.join.homed.stb.tools;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.melsadex.join.homed.lib.data.HomedConf;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.DexManager;
import com.melsadex.join.homed.stb.HomedDataManager;

/**
 * Routes the Homed API hosts through a local proxy when the option "api.proxy" names one, as
 * "class[?task=...]" (e.g. the React Native HttpProxy). Runs when the hosts are set up, before
 * the API urls are rebuilt from them.
 */
public class ApiProxy {
    static final String TAG = ApiProxy.class.getSimpleName();

    public static BaseProxy sProxy;

    /**
     * A proxy of the API hosts; getProxyUrl gives the url to use instead of a host url.
     */
    public abstract static class BaseProxy {
        /**
         * Starts the proxy for the Homed host; 0 when it serves.
         */
        public abstract int init(String task, String host);

        public String getProxyUrl(String url) {
            return url;
        }
    }

    public static void init() {
        String option = BusinessConfig.getExtOption("api.proxy");
        if (TextUtils.isEmpty(option)) {
            return;
        }
        if (sProxy == null) {
            String cls = Uri.parse(option).getPath();
            try {
                sProxy = (BaseProxy) DexManager.loadClass(cls).newInstance();
            } catch (Throwable e) {
                Log.w(TAG, "no proxy " + cls, e);
                return;
            }
            if (sProxy.init(option, HomedDataManager.getHost()) != 0) {
                Log.w(TAG, "proxy " + cls + " refused");
                sProxy = null;
                return;
            }
        }
        HomedConf.HOST_SLAVE = sProxy.getProxyUrl(HomedConf.HOST_SLAVE);
        HomedConf.HOST_ACCESS = sProxy.getProxyUrl(HomedConf.HOST_ACCESS);
        HomedConf.HOST_WS = sProxy.getProxyUrl(HomedConf.HOST_WS);
        Log.d(TAG, "hosts through proxy: " + HomedConf.HOST_SLAVE + ", " + HomedConf.HOST_ACCESS);
    }
}
