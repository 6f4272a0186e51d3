/*
 * Holds SDK settings as plain mutable fields, plus a table that rewrites server URLs. setServerUrl
 * records a replacement for a built-in base, and resolveUrl applies the first matching entry to a
 * URL. putServerUrls copies another config's table into this one. The log methods route messages
 * to PLog by priority. Only the URL table is accessed under a lock; the other fields have no
 * locking.
 */
package com.ixrerix.dvblive.base;

import android.text.TextUtils;
import android.util.Log;

import com.ixrerix.dvblive.base.utils.PLog;

import java.util.HashMap;
import java.util.Map;

/**
 * SDK configuration. Hosts are given without a scheme (e.g. "dispatch.host:8080"); empty fields are
 * filled later from the province info. Subclasses fix the channel and the error code prefix.
 */
public abstract class AbstractSdkConfig {

    private String provinceCode;
    private String provinceName;
    private String partnerCode;
    private String partnerKey;
    private String channelId;
    private String channelName;
    private String uuid;
    private String dispatchHost;
    private String vodDispatchHost;
    private String infoUrl;
    private String previewHost;
    private String userAuthUrl;
    private String userUrl;
    private String clarityPayAuthUrl;
    private String hostVersionName;
    /**
     * Hex AES key that decrypts the uuid and pkey of the province info. It is not built in.
     */
    private String provinceInfoKey;
    /**
     * Server base URLs by the built-in base they replace, e.g. "https://login.example" to
     * "http://127.0.0.1:8080".
     */
    private final Map<String, String> serverUrls = new HashMap<>();

    /**
     * Prefix of the error codes this side reports, e.g. "60" for the player.
     */
    public abstract String getErrorCodePrefix();

    /**
     * ERROR, WARN and INFO map to the matching PLog level. Any other priority, such as VERBOSE or
     * ASSERT, goes to debug.
     */
    public void log(String tag, String msg, int priority, boolean sensitive, boolean always) {
        switch (priority) {
            case Log.ERROR:
                PLog.e(tag, msg);
                break;
            case Log.WARN:
                PLog.w(tag, msg);
                break;
            case Log.INFO:
                PLog.i(tag, msg);
                break;
            default:
                PLog.d(tag, msg);
        }
    }

    /**
     * Logs at debug priority.
     */
    public void log(String tag, String msg, boolean sensitive, boolean always) {
        log(tag, msg, Log.DEBUG, sensitive, always);
    }

    /**
     * A second call with the same built-in base replaces the earlier mapping.
     */
    public void setServerUrl(String defaultBase, String base) {
        synchronized (serverUrls) {
            serverUrls.put(defaultBase, base);
        }
    }

    /**
     * Locks the source table while iterating and takes this table's lock for each entry. Entries
     * already here under the same key are overwritten.
     */
    void putServerUrls(AbstractSdkConfig config) {
        synchronized (config.serverUrls) {
            for (Map.Entry<String, String> entry : config.serverUrls.entrySet()) {
                setServerUrl(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Returns url with a configured base in place of the built-in one it starts with.
     */
    public String resolveUrl(String url) {
        // Null and empty URLs are returned unchanged.
        if (TextUtils.isEmpty(url)) {
            return url;
        }
        synchronized (serverUrls) {
            // A base matches only on a boundary: the URL must end right after it, or continue with
            // '/', '?' or ':'. So a base ending in a host name also matches that host followed by
            // a port or path, but not a longer host name that merely starts with it. When several
            // bases match, the first one found in the map's iteration order is used.
            for (Map.Entry<String, String> entry : serverUrls.entrySet()) {
                String from = entry.getKey();
                if (url.startsWith(from) && (url.length() == from.length()
                        || "/?:".indexOf(url.charAt(from.length())) >= 0)) {
                    return entry.getValue() + url.substring(from.length());
                }
            }
        }
        return url;
    }

    /**
     * These are plain accessors with no locking. Values are stored as given, with no validation or
     * trimming.
     */
    public String getProvinceCode() {
        return provinceCode;
    }

    public void setProvinceCode(String provinceCode) {
        this.provinceCode = provinceCode;
    }

    public String getProvinceName() {
        return provinceName;
    }

    public void setProvinceName(String provinceName) {
        this.provinceName = provinceName;
    }

    public String getPartnerCode() {
        return partnerCode;
    }

    public void setPartnerCode(String partnerCode) {
        this.partnerCode = partnerCode;
    }

    public String getPartnerKey() {
        return partnerKey;
    }

    public void setPartnerKey(String partnerKey) {
        this.partnerKey = partnerKey;
    }

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public String getChannelName() {
        return channelName;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getDispatchHost() {
        return dispatchHost;
    }

    public void setDispatchHost(String dispatchHost) {
        this.dispatchHost = dispatchHost;
    }

    public String getVodDispatchHost() {
        return vodDispatchHost;
    }

    public void setVodDispatchHost(String vodDispatchHost) {
        this.vodDispatchHost = vodDispatchHost;
    }

    public String getInfoUrl() {
        return infoUrl;
    }

    public void setInfoUrl(String infoUrl) {
        this.infoUrl = infoUrl;
    }

    public String getPreviewHost() {
        return previewHost;
    }

    public void setPreviewHost(String previewHost) {
        this.previewHost = previewHost;
    }

    public String getUserAuthUrl() {
        return userAuthUrl;
    }

    public void setUserAuthUrl(String userAuthUrl) {
        this.userAuthUrl = userAuthUrl;
    }

    public String getUserUrl() {
        return userUrl;
    }

    public void setUserUrl(String userUrl) {
        this.userUrl = userUrl;
    }

    public String getClarityPayAuthUrl() {
        return clarityPayAuthUrl;
    }

    public void setClarityPayAuthUrl(String clarityPayAuthUrl) {
        this.clarityPayAuthUrl = clarityPayAuthUrl;
    }

    public String getHostVersionName() {
        return hostVersionName;
    }

    public void setHostVersionName(String hostVersionName) {
        this.hostVersionName = hostVersionName;
    }

    public String getProvinceInfoKey() {
        return provinceInfoKey;
    }

    public void setProvinceInfoKey(String provinceInfoKey) {
        this.provinceInfoKey = provinceInfoKey;
    }

    @Override
    public String toString() {
        // Leaves out partnerKey, uuid, provinceInfoKey, userAuthUrl, userUrl, clarityPayAuthUrl
        // and the server URL table.
        return getClass().getSimpleName() + "{" +
                "provinceCode='" + provinceCode + '\'' +
                ", provinceName='" + provinceName + '\'' +
                ", partnerCode='" + partnerCode + '\'' +
                ", channelId='" + channelId + '\'' +
                ", channelName='" + channelName + '\'' +
                ", dispatchHost='" + dispatchHost + '\'' +
                ", vodDispatchHost='" + vodDispatchHost + '\'' +
                ", infoUrl='" + infoUrl + '\'' +
                ", previewHost='" + previewHost + '\'' +
                ", hostVersionName='" + hostVersionName + '\'' +
                '}';
    }
}
