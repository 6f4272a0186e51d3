/*
 * A process-wide singleton tracks DRM sources in insertion order and licenses each one on a
 * background executor. parseDrmSource registers a provider and queues it. parse opens the source
 * with the DRM agent and reports either a local play URL or an error to the provider.
 * sendDestroyDrmMessage and stopAllDrmSource unregister and cancel providers. sendDrmInitMessage
 * should come first, because parse reads the saved context for the device serial and fetchInitUrl
 * reads the saved token.
 */
package com.ixrerix.dvblive.player.drm;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.ixrerix.dvblive.base.entity.BaseEntity;
import com.ixrerix.dvblive.base.net.CallBack;
import com.ixrerix.dvblive.base.net.NetworkFetcher;
import com.ixrerix.dvblive.base.net.RequestConfig;
import com.ixrerix.dvblive.base.utils.NetUtils;
import com.ixrerix.dvblive.player.auth.PlayAuthManager;
import com.ixrerix.dvblive.player.auth.PlayUrls;
import com.ixrerix.dvblive.player.util.PlayerLog;
import com.kk.taurus.playerbase.entity.DataSource;
import com.novel_supertv.drm.DrmAgent;
import com.novel_supertv.drm.ILocalPlayURL;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;

/**
 * Licenses DRM sources through the vendor's DRM agent, one at a time on its own thread. A
 * licensed source plays from the agent's local URL; a refused one ends in a player error -88000
 * carrying a DrmException.
 */
public class DrmManager {

    private static final String TAG = "DrmManager";
    private static DrmManager instance;

    private final ExecutorService drmExecutor = cn.melsadex.android.util.ThreadUtils.newSingleThreadExecutor("LiveSdk-drm");
    /**
     * Holds sources that are registered and not yet destroyed, so stopAllDrmSource can cancel
     * them; it is guarded by this. A source that finishes parsing stays here until it is destroyed
     * or stopped.
     */
    private final Set<DrmSourceDataProvider> activeSources = new LinkedHashSet<>();
    private Context context;
    private String token;

    private DrmManager() {
    }

    public static synchronized DrmManager getInstance() {
        if (instance == null) {
            instance = new DrmManager();
        }
        return instance;
    }

    /**
     * Keeps the token the agent is initialized with; the init URL is asked for on the first
     * source that brings none.
     */
    public synchronized void sendDrmInitMessage(Context context, String token) {
        if (context != null) {
            // The application context is stored; a null argument keeps the previous one.
            this.context = context.getApplicationContext();
        }
        // Replaced even when the new token is null.
        this.token = token;
    }

    public void parseDrmSource(final DrmSourceDataProvider provider) {
        synchronized (this) {
            // Registered before queuing, so stopAllDrmSource can also cancel a source still
            // waiting for the executor.
            activeSources.add(provider);
        }
        drmExecutor.execute(new Runnable() {
            @Override
            public void run() {
                parse(provider);
            }
        });
    }

    private void parse(DrmSourceDataProvider provider) {
        // A source cancelled while waiting is skipped without any callback.
        if (provider.isCanceled()) {
            return;
        }
        String initUrl = provider.getInitUrl();
        if (TextUtils.isEmpty(initUrl)) {
            // The source has no init URL, so one is fetched from the server synchronously on this
            // thread. The result may be null.
            initUrl = fetchInitUrl();
        }
        // Blocking call on the DRM thread. The device serial comes from the stored context, which
        // is null if sendDrmInitMessage never supplied one.
        ILocalPlayURL localPlayURL = DrmAgent.open(initUrl, provider.getLicenseServerUrl(), provider.getContentId(),
                provider.getLicenseUrl(), DrmUtils.getDrmSn(context));
        ILocalPlayURL.LocalUrl localUrl = localPlayURL.getLocalUrl();
        // Checked again because the source may be cancelled while the agent call blocks; a late
        // result is then dropped without a callback.
        if (provider.isCanceled()) {
            return;
        }
        // Success needs a non-empty String in the local URL's data; any other result counts as
        // refused.
        if (localUrl != null && localUrl.data instanceof String && !TextUtils.isEmpty((String) localUrl.data)) {
            DataSource dataSource = provider.getDataSource();
            // Both the provider and its DataSource get the local URL before success is reported.
            provider.setLocalPlayUrl(localPlayURL).setPlayUrl((String) localUrl.data);
            dataSource.setData((String) localUrl.data);
            provider.notifyDataSuccess(provider, dataSource);
        } else {
            // A null local URL is reported as code -1. The detail code is "D" plus the absolute
            // code padded to three digits, e.g. code -1 gives D001 and code 42 gives D042.
            int code = localUrl != null ? localUrl.code : -1;
            PlayerLog.warn(TAG, "parseDrmSource: refused, code=" + code + ", contentId=" + provider.getContentId());
            DrmException exception = new DrmException("DRM agent refused the source, code " + code)
                    .setErrorCode(String.valueOf(code))
                    .setDetailErrorCode(String.format("D%03d", Math.abs(code)));
            Bundle bundle = com.kk.taurus.playerbase.event.EventBundles.create();
            bundle.putSerializable("serializable_data", exception);
            bundle.putString("error_message", exception.getMessage());
            provider.notifyError(-88000, bundle);
        }
    }

    private String fetchInitUrl() {
        String token;
        synchronized (this) {
            token = this.token;
        }
        // The token, possibly null, is appended without encoding, followed by the common
        // parameters for version 1261.
        String url = PlayUrls.getDrmInitUrl() + "?token=" + token
                + NetUtils.getBaseParams(1261, "1.2.61", PlayAuthManager.accessUserId);
        RequestConfig requestConfig = new RequestConfig.Builder().setUrl(url).get().setCheckCode(true)
                .setVersionCode(1261).setVersionName("1.2.61").build();
        BaseEntity<String> entity = new NetworkFetcher().fetch(requestConfig, new CallBack<BaseEntity<String>>() {
        });
        // A null entity yields a null init URL, which is still passed to the agent.
        return entity != null ? entity.getData() : null;
    }

    /**
     * msg 8 means the player now plays the source; 9 (reset) and 10 (release) end its licence.
     */
    public void sendDestroyDrmMessage(DrmSourceDataProvider provider, int msg) {
        PlayerLog.debug(TAG, "sendDestroyDrmMessage: msg=" + msg + ", provider=" + provider);
        // Every msg other than 8 unregisters and cancels the source, not only 9 and 10.
        if (msg == 8) {
            return;
        }
        synchronized (this) {
            activeSources.remove(provider);
        }
        provider.cancel();
    }

    public void stopAllDrmSource() {
        List<DrmSourceDataProvider> sources;
        synchronized (this) {
            // Copied and cleared under the lock, so provider.cancel runs without holding it.
            sources = new ArrayList<>(activeSources);
            activeSources.clear();
        }
        for (DrmSourceDataProvider provider : sources) {
            provider.cancel();
        }
    }
}
