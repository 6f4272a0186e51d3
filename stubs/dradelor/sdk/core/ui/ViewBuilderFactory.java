// Stand-in for the ES SDK core (vendor code no registry serves): what the first-commit ES SDK
// files call, written from their calls.
package dradelor.sdk.core.ui;

import android.content.Context;

import com.tencent.extend.ESBaseConfigManager;
import com.tencent.mtt.hippy.HippyAPIProvider;

import dradelor.sdk.core.internal.EsHost;
import dradelor.sdk.core.utils.ProxyConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Collects what an ES app's engine needs and builds its host. */
public class ViewBuilderFactory {
    /** An SDK extension added to an app's engine. */
    public interface Plugin {
        String getName();
    }

    public static ViewBuilder create(Context context, String esPackage) {
        return new ViewBuilder(context, esPackage);
    }

    public static class ViewBuilder {
        final Context context;
        final String esPackage;
        String appName;
        File appDir;
        EsHost host;
        int indexSource;
        String indexBundle;
        String vendorBundle;
        boolean debug;
        String debugUrl;
        boolean logEnabled;
        Object imageLoader;
        Object borderProvider;
        ESBaseConfigManager configManager;
        ProxyConfig proxy;
        final List<Plugin> plugins = new ArrayList<>();
        final List<HippyAPIProvider> apiProviders = new ArrayList<>();

        ViewBuilder(Context context, String esPackage) {
            this.context = context;
            this.esPackage = esPackage;
        }

        public ViewBuilder setAppName(String v) { appName = v; return this; }
        public ViewBuilder setAppDir(File v) { appDir = v; return this; }
        public ViewBuilder setHost(EsHost v) { host = v; return this; }
        /** source 0: the bundle is an asset, 1: a file of the app folder. */
        public ViewBuilder setVendorBundle(int source, String name) { vendorBundle = name; return this; }
        public ViewBuilder setIndexBundle(int source, String name) { indexSource = source; indexBundle = name; return this; }
        public ViewBuilder setDebugMode(boolean v, String url) { debug = v; debugUrl = url; return this; }
        public ViewBuilder setImageLoader(Object v) { imageLoader = v; return this; }
        public ViewBuilder setBorderProvider(Object v) { borderProvider = v; return this; }
        public ViewBuilder setConfigManager(ESBaseConfigManager v) { configManager = v; return this; }
        public ViewBuilder setLogEnabled(boolean v) { logEnabled = v; return this; }
        public void setProxy(ProxyConfig v) { proxy = v; }
        public void addPlugin(Plugin p) { plugins.add(p); }
        public void addApiProvider(HippyAPIProvider p) { apiProviders.add(p); }

        public EsViewHost build() {
            return new EsViewHost(this);
        }
    }
}
