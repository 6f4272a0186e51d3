/*
 * Keeps one process-wide instance holding the SDK's setup values, handed out by the getters as
 * stored. Only getContext substitutes a default, the application from the toolkit's Utils, when no
 * context was set; any other unset value comes back as null or 0.
 */
package dradelor.sdk.core.internal;

import android.content.Context;

import com.sunrain.toolkit.utils.Utils;

import dradelor.sdk.core.ext.loadproxy.IEsRpkLoadProxy;

import com.tencent.extend.ESBaseConfigManager;

import java.util.List;

/**
 * What the host app set up the SDK with: its context, ids, servers and extensions. Unset values
 * mean the defaults: the application context, the SDK's own servers, no flags, no extensions.
 */
public class EsContext {
    /**
     * Created eagerly when the class loads, so get never returns null.
     */
    private static final EsContext sInstance = new EsContext();

    private Context context;
    private String appId;
    private String appChannel;
    private String deviceId;
    private String clientId;
    private String customServer;
    private String customTrackServer;
    private int sdkFlags;
    private List<Object> apiProviderList;
    private IEsRpkLoadProxy esRpkLoadProxy;
    private ESBaseConfigManager esBaseConfigManager;
    private Object imageLoader;
    private Object borderDrawableProvider;
    private String proxyHostName;
    /**
     * Stays 0 while unset, alongside a null proxyHostName.
     */
    private int proxyPort;

    public static EsContext get() {
        return sInstance;
    }

    public Context getContext() {
        // The fallback is chosen on each call, so a context set later takes over at once.
        return context != null ? context : Utils.getApp();
    }

    public String getAppId() { return appId; }
    public String getAppChannel() { return appChannel; }
    public String getDeviceId() { return deviceId; }
    public String getClientId() { return clientId; }
    public String getCustomServer() { return customServer; }
    public String getCustomTrackServer() { return customTrackServer; }
    public int getSdkFlags() { return sdkFlags; }
    public List<Object> getApiProviderList() { return apiProviderList; }
    public IEsRpkLoadProxy getEsRpkLoadProxy() { return esRpkLoadProxy; }
    public ESBaseConfigManager getEsBaseConfigManager() { return esBaseConfigManager; }
    public Object getImageLoader() { return imageLoader; }
    public Object getBorderDrawableProvider() { return borderDrawableProvider; }
    public String getProxyHostName() { return proxyHostName; }
    public int getProxyPort() { return proxyPort; }
}
