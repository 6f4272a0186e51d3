package com.melsadex.join.topway.homed.live;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import cn.melsadex.android.Log;
import cn.melsadex.android.net.http.RequestParams;

import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.topway.homed.live.datasource.AbsChannel;
import com.melsadex.join.topway.homed.live.datasource.DataSourceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The app-wide live state: the channel/EPG/business data service (dataSourceManager, made by the
 * operator app), the channel ids to resume, and the play-url schemes that failed per channel.
 */
public class LiveApp {
    static final String TAG = "LiveApp";

    public static String sLastHomedChannelId;
    public static String sNextResumeChannelId;
    public static String sNextStartChannelId;
    public static String sDefaultChannelId;

    private static LiveApp sInstance;

    public DataSourceManager dataSourceManager;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Per channel id: the url last played, the urls it can choose from and the schemes that failed.
     */
    private static final Map<String, String> sPlayUrls = new HashMap<>();
    private static final Map<String, List<String>> sCandidateUrls = new HashMap<>();
    private static final Map<String, Set<String>> sBlockedSchemes = new HashMap<>();

    public static synchronized LiveApp getInstance() {
        if (sInstance == null) {
            sInstance = new LiveApp();
            if (StbApp.sApp != null) {
                sInstance.init(StbApp.sApp);
            }
        }
        return sInstance;
    }

    public synchronized void init(Context ctx) {
        if (dataSourceManager == null) {
            dataSourceManager = StbApp.sApp.mOpApp.createLiveDataSource();
            Log.d(TAG, "init dataSourceManager = " + dataSourceManager);
        }
        if (BusinessConfig.sLiveDefaultChannelId != null) {
            sDefaultChannelId = BusinessConfig.sLiveDefaultChannelId;
        }
    }

    public void post(Runnable r) {
        mHandler.post(r);
    }

    public void postDelayed(Runnable r, long delayMillis) {
        mHandler.postDelayed(r, delayMillis);
    }

    /**
     * Whether time-shift starts from the live info bar by seeking back (the new shift UI).
     */
    public static boolean newShiftUI() {
        return BusinessConfig.getExtIntOption("live.new_shift_ui", 0) == 1;
    }

    public static synchronized void setLivePlayUrl(String channelId, String url) {
        if (channelId != null) {
            sPlayUrls.put(channelId, url);
        }
    }

    /**
     * Blocks the scheme of the url last played on the channel. True when the channel still has a url
     * of another scheme, so that playing it again tries that one; false when none is left, and the
     * blocked schemes are then forgotten.
     */
    public static synchronized boolean markLivePlayError(String channelId) {
        String url = sPlayUrls.remove(channelId);
        String scheme = schemeOf(url);
        if (scheme == null) {
            return false;
        }
        Set<String> blocked = sBlockedSchemes.get(channelId);
        if (blocked == null) {
            blocked = new HashSet<>();
            sBlockedSchemes.put(channelId, blocked);
        }
        blocked.add(scheme);
        List<String> candidates = sCandidateUrls.get(channelId);
        if (candidates != null) {
            for (String u : candidates) {
                if (!blocked.contains(schemeOf(u))) {
                    Log.d(TAG, "markLivePlayError block " + scheme + " for " + channelId);
                    return true;
                }
            }
        }
        sBlockedSchemes.remove(channelId);
        return false;
    }

    /**
     * The urls of the channel whose scheme has not failed.
     */
    public static synchronized List<String> filterPlayUrl(String channelId, List<String> urls) {
        if (channelId == null || urls == null) {
            return urls;
        }
        sCandidateUrls.put(channelId, new ArrayList<>(urls));
        Set<String> blocked = sBlockedSchemes.get(channelId);
        if (blocked == null || blocked.isEmpty()) {
            return urls;
        }
        List<String> ret = new ArrayList<>();
        for (String u : urls) {
            if (!blocked.contains(schemeOf(u))) {
                ret.add(u);
            }
        }
        return ret.isEmpty() ? urls : ret;
    }

    private static String schemeOf(String url) {
        return TextUtils.isEmpty(url) ? null : Uri.parse(url).getScheme();
    }

    /**
     * The original (operator) id of a channel of the data service, or null.
     */
    public static String toOriginalId(String channelId) {
        LiveApp app = getInstance();
        if (channelId == null || app.dataSourceManager == null) {
            return null;
        }
        AbsChannel ch = app.dataSourceManager.getChannelSource().getChannelByID(channelId);
        return ch != null ? ch.getChannelOriginalId() : null;
    }

    public static void addParamOriginalId(RequestParams params, String channelId) {
        String originalId = toOriginalId(channelId);
        if (!TextUtils.isEmpty(originalId)) {
            params.put("originalid", originalId);
        }
    }
}
