/*
 * Forwards calls from SDK code to the current EsHost and adds null-safe checks on the host's
 * EsData. release drops the host reference, after which every forwarding method would throw
 * NullPointerException, so it must be the last call.
 */
package dradelor.sdk.core.internal;

import com.tencent.mtt.hippy.HippyEngineContext;

import dradelor.sdk.core.EsData;

import java.io.File;
import java.util.Objects;

public class HostDelegate {
    private EsHost host;

    public HostDelegate(EsHost host) {
        this.host = host;
    }

    public void finish() {
        host.finish();
    }

    public void sendEvent(int code, String eventName, Object param) {
        host.sendUIEvent(code, eventName, param);
    }

    public void putData(String key, Object data) {
        host.putData(key, data);
    }

    /**
     * Uses Objects.equals, so a null pkg matches when the package name is also null. With no
     * EsData the answer is false.
     */
    public boolean isCurrentPackage(String pkg) {
        EsData esData = host.getEsData();
        if (esData != null) {
            return Objects.equals(esData.getEsPackage(), pkg);
        }
        return false;
    }

    public File getEsDir() {
        return host.getEsDir();
    }
    public HippyEngineContext getEngineContext() {
        return host.getEngineContext();
    }

    public EsData getEsData() {
        return host.getEsData();
    }

    public EsHost getHost() { return host;}
    /**
     *  是否是首页
     */
    public boolean isHomePage() {
        EsData esData = host.getEsData();
        return esData != null && esData.isHomePage();
    }

    public void release() {
        host = null;
    }
}
