/*
 * A data provider that either passes a ready data source straight to the player or, when the
 * source has no data, signals start and hands itself to DrmManager.parseDrmSource. It carries the
 * request parameters through chainable setters and plain getters. Cancellation state is shared by
 * cancel(), setFetcher, setUpdating and setCancelRequested, all synchronized on this object, so a
 * fetcher registered after cancel() is cancelled at once instead of being kept. onSourceMessage
 * forwards a destroy message to DrmManager on its first call only.
 */
package com.ixrerix.dvblive.player.drm;

import android.text.TextUtils;

import com.ixrerix.dvblive.base.net.NetworkFetcher;
import com.ixrerix.dvblive.player.util.PlayerLog;
import com.novel_supertv.drm.ILocalPlayURL;

import java.util.concurrent.atomic.AtomicBoolean;

public class DrmSourceDataProvider extends com.kk.taurus.playerbase.provider.BaseDataProvider {

    private String licenseUrl;
    private String playUrl;
    private int quality;
    private String cacheKey;
    private ILocalPlayURL localPlayUrl;
    private boolean prefetch;
    private boolean localPlayback;

    /**
     * The network fetch stored by setFetcher while no dispose is pending; cancel() stops it if it
     * is not already cancelled.
     */
    private NetworkFetcher fetcher;
    /**
     * When true, a repeated cancel() runs its cancel path again even though cancelRequested is
     * already set.
     */
    private boolean updating;
    /**
     * Set by cancel() and reported by isCanceled(); setCancelRequested can clear it.
     */
    private boolean cancelRequested;
    private long startPosition;
    private Integer playerId;
    /**
     * Set by every cancel() call and not cleared anywhere in this class; once true, setFetcher
     * cancels and rejects each new fetcher.
     */
    private boolean shouldDispose;

    private String sessionToken;
    private int streamType;
    private int retryInterval;
    private String contentId;
    private String mediaUrl;
    /**
     * Guards onSourceMessage so the destroy message reaches DrmManager once per provider.
     */
    private AtomicBoolean destroyed = new AtomicBoolean(false);
    private int readTimeout;
    private int connectTimeout;
    private String timeRange;
    private int connectionTimeout;
    private int totalTimeout;
    private boolean dupMac;
    private String initUrl;
    private String licenseServerUrl;

    /**
     * Assigned only on the DRM path of handleSourceData; stays null when the source already had
     * data.
     */
    private com.kk.taurus.playerbase.entity.DataSource dataSource;

    @Override
    public void handleSourceData(com.kk.taurus.playerbase.entity.DataSource dataSource) {
        com.kk.taurus.playerbase.log.PlayerBaseLog.debug("DrmSourceDataProvider", "handleSourceData: dataSource=" + dataSource);
        // An empty data string means the playable address still has to be resolved; a non-empty
        // one is reported as success unchanged.
        if (TextUtils.isEmpty(dataSource.getData())) {
            boolean isStart = isStarted();
            com.kk.taurus.playerbase.log.PlayerBaseLog.debug("DrmSourceDataProvider", "handleSourceData: isProviderDataStart=" + isStart);
            // isStarted prevents a second resolve for the same provider; if it has already
            // started, an empty source is ignored.
            if (!isStart) {
                // Start is signalled before parseDrmSource, so the start notification precedes
                // anything DrmManager reports back, even synchronously.
                notifyDataStart(this);

                // Stored before parseDrmSource so that getDataSource() already returns it while
                // DrmManager handles this provider.
                this.dataSource = dataSource;
                com.kk.taurus.playerbase.log.PlayerBaseLog.debug("DrmSourceDataProvider", "handleSourceData: " + this);
                DrmManager.getInstance().parseDrmSource(this);
            }
        } else {
            com.kk.taurus.playerbase.log.PlayerBaseLog.debug("DrmSourceDataProvider", "handleSourceData1: dataSource=" + dataSource);

            notifyDataSuccess(this, dataSource);
        }
    }

    public DrmSourceDataProvider setLocalPlayUrl(ILocalPlayURL localPlayUrl) {
        this.localPlayUrl = localPlayUrl;
        return this;
    }

    public DrmSourceDataProvider setLocalPlayback(boolean localPlayback) {
        this.localPlayback = localPlayback;
        return this;
    }

    public DrmSourceDataProvider setCacheKey(String cacheKey) {
        this.cacheKey = cacheKey;
        return this;
    }

    public DrmSourceDataProvider setLicenseUrl(String licenseUrl) {
        this.licenseUrl = licenseUrl;
        return this;
    }


    public int getQuality() {
        return this.quality;
    }

    public String getPlayUrl() {
        return this.playUrl;
    }

    public com.kk.taurus.playerbase.entity.DataSource getDataSource() {
        return dataSource;
    }

    public long getStartPosition() {
        return this.startPosition;
    }


    @Override
    public synchronized boolean isCanceled() {
        return this.cancelRequested;
    }

    public int getRetryInterval() {
        return this.retryInterval;
    }

    public String getContentId() {
        return contentId;
    }

    public String getMediaUrl() {
        return this.mediaUrl;
    }

    public ILocalPlayURL getLocalPlayUrl() {
        return this.localPlayUrl;
    }

    public Integer getPlayerId() {
        return this.playerId;
    }

    public int getReadTimeout() {
        return this.readTimeout;
    }

    public int getConnectTimeout() {
        return this.connectTimeout;
    }

    public String getCacheKey() {
        return this.cacheKey;
    }

    public int getStreamType() {
        return this.streamType;
    }

    public String getLicenseUrl() {
        return this.licenseUrl;
    }

    public String getSessionToken() {
        return this.sessionToken;
    }

    public boolean getPrefetch() {
        return this.prefetch;
    }

    public synchronized boolean getShouldDispose() {
        return this.shouldDispose;
    }

    public boolean getLocalPlayback() {
        return this.localPlayback;
    }

    public DrmSourceDataProvider setPrefetch(boolean prefetch) {
        this.prefetch = prefetch;
        return this;
    }

    public DrmSourceDataProvider setMediaUrl(String mediaUrl) {
        this.mediaUrl = mediaUrl;
        return this;
    }

    public DrmSourceDataProvider setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
        return this;
    }

    public DrmSourceDataProvider setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
        return this;
    }

    public DrmSourceDataProvider setStreamType(int streamType) {
        this.streamType = streamType;
        return this;
    }

    public DrmSourceDataProvider setContentId(String contentId) {
        this.contentId = contentId;
        return this;
    }

    public DrmSourceDataProvider setRetryInterval(int retryInterval) {
        this.retryInterval = retryInterval;
        return this;
    }

    /**
     * Synchronized with cancel(), which reads updating to decide whether a repeated cancel is
     * acted on.
     */
    public synchronized DrmSourceDataProvider setUpdating(boolean updating) {
        this.updating = updating;
        return this;
    }

    public DrmSourceDataProvider setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
        return this;
    }

    public DrmSourceDataProvider setQuality(int quality) {
        this.quality = quality;
        return this;
    }


    @Override
    public int c() {
        return 0;
    }

    @Override
    public boolean e() {
        return false;
    }

    @Override
    public synchronized void cancel() {
        com.kk.taurus.playerbase.log.PlayerBaseLog.debug("DrmSourceDataProvider", "cancelNetworkFetcher: drmSourceDataProvider=" + this + ", cancel=" + cancelRequested + ", updating=" + updating);
        // The dispose flag is set before the early return, so even a repeated call makes later
        // setFetcher calls cancel their fetcher.
        shouldDispose = true;
        // The first call (cancelRequested false) goes on, and a repeat call while updating goes
        // on; a repeat call while not updating returns here.
        if (cancelRequested && !updating) {
            return;
        }
        cancelRequested = true;
        com.kk.taurus.playerbase.log.PlayerBaseLog.debug("DrmSourceDataProvider", "cancelCall: playerId=" + getPlayerId() + ", shouldDispose=" + shouldDispose);
        NetworkFetcher fetcher = this.fetcher;
        com.kk.taurus.playerbase.log.PlayerBaseLog.debug("DrmSourceDataProvider", "cancelCall: fetcher=" + fetcher + ", drmParseEntry.isCancel()=" + cancelRequested);
        // shouldDispose is always true here, so the fetcher is cancelled only if one was stored
        // and has not already been cancelled.
        if (shouldDispose && fetcher != null && !fetcher.isCanceled()) {
            com.kk.taurus.playerbase.log.PlayerBaseLog.debug("DrmSourceDataProvider", "positive cancelCall: fetcher=" + fetcher);
            fetcher.cancelCall();
        }
    }

    /**
     * Shares this object's monitor with cancel(), so a fetcher cannot be stored between the dispose
     * flag being set and the cancel. Returns false when the fetcher was cancelled and not stored.
     */
    public synchronized boolean setFetcher(NetworkFetcher networkFetcher) {
        com.kk.taurus.playerbase.log.PlayerBaseLog.debug("DrmSourceDataProvider", "setNetworkFetcher: playerId=" + getPlayerId() + ", fetcher=" + networkFetcher + ", shouldDispose=" + shouldDispose);
        // This covers the case where cancel() ran before the fetcher existed and so had nothing to
        // stop.
        if (shouldDispose) {
            com.kk.taurus.playerbase.log.PlayerBaseLog.debug("DrmSourceDataProvider", "set call cancel");
            networkFetcher.cancelCall();
            return false;
        } else {
            com.kk.taurus.playerbase.log.PlayerBaseLog.debug("DrmSourceDataProvider", "set fetcher=" + networkFetcher);
            this.fetcher = networkFetcher;
            return true;
        }
    }

    @Override
    public void onSourceMessage(int callByMsg) {
        PlayerLog.warnWithFlags("drm_check", "destroyed:" + callByMsg + ", this=" + this + ", destroyed=" + destroyed.get(), true, false);
        // Only the first call forwards callByMsg to DrmManager; later calls just log.
        if (!destroyed.get()) {
            PlayerLog.warnWithFlags("drm_check", "real destroyed:" + callByMsg + ", this=" + this, true, false);
            destroyed.set(true);
            com.kk.taurus.playerbase.log.PlayerBaseLog.debug("DrmSourceDataProvider", "destroy: " + this);
            DrmManager.getInstance().sendDestroyDrmMessage(this, callByMsg);
        }
    }

    public DrmSourceDataProvider setPlayUrl(String playUrl) {
        this.playUrl = playUrl;
        return this;
    }

    /**
     * Clearing the flag lets cancel() run its cancel path again on the next call.
     */
    public synchronized DrmSourceDataProvider setCancelRequested(boolean cancelRequested) {
        com.kk.taurus.playerbase.log.PlayerBaseLog.debug("DrmSourceDataProvider", "cancel=" + cancelRequested);
        this.cancelRequested = cancelRequested;
        return this;
    }

    public DrmSourceDataProvider setStartPosition(long startPosition) {
        this.startPosition = startPosition;
        return this;
    }


    public boolean isSameLocalPlayUrl(ILocalPlayURL localPlayURL) {
        // A missing argument, local URL or data counts as different, even when this provider's URL
        // is missing too.
        if (localPlayURL == null || localPlayURL.getLocalUrl() == null || localPlayURL.getLocalUrl().data == null) {
            return false;
        }
        // The payload is cast to String, so a payload of another type throws ClassCastException
        // here.
        String data = (String) localPlayURL.getLocalUrl().data;
        String currentData = null;
        // When this provider has no local URL, currentData stays null and the result is false.
        ILocalPlayURL localPlayUrl = getLocalPlayUrl();
        if (!(localPlayUrl == null || localPlayUrl.getLocalUrl() == null)) {
            currentData = (String) localPlayUrl.getLocalUrl().data;
        }
        com.kk.taurus.playerbase.log.PlayerBaseLog.debug("DrmSourceDataProvider", "isSameWithLocalPlayUrl: data=" + data + ", dataTemp=" + currentData);
        // The result is true only when both data strings are non-null and equal; for example "a"
        // and "a" give true, "a" and null give false.
        return (data == null || !data.equals(currentData)) ? false : true;
    }

    public DrmSourceDataProvider setPlayerId(Integer playerId) {
        this.playerId = playerId;
        return this;
    }

    public DrmSourceDataProvider setTimeRange(String timeRange) {
        this.timeRange = timeRange;
        return this;
    }

    public String getTimeRange() {
        return timeRange;
    }

    public DrmSourceDataProvider setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
        return this;
    }

    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    public DrmSourceDataProvider setTotalTimeout(int totalTimeout) {
        this.totalTimeout = totalTimeout;
        return this;
    }

    public int getTotalTimeout() {
        return totalTimeout;
    }

    public DrmSourceDataProvider setDupMac(boolean dupMac) {
        this.dupMac = dupMac;
        return this;
    }

    public boolean getDupMac() {
        return dupMac;
    }

    public DrmSourceDataProvider setInitUrl(String initUrl) {
        this.initUrl = initUrl;
        return this;
    }

    public String getInitUrl() {
        return initUrl;
    }

    public DrmSourceDataProvider setLicenseServerUrl(String licenseServerUrl) {
        this.licenseServerUrl = licenseServerUrl;
        return this;
    }

    public String getLicenseServerUrl() {
        return licenseServerUrl;
    }
}
