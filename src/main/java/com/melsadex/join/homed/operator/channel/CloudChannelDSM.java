/*
 * Loads the live channel list, either from a cloud API, from a local search or offline file, or by
 * falling back to the parent data source manager's homed loading. getAllChannels and
 * loadOffLineData both go through getAllChannelsClouds, which chooses a path from
 * BusinessConfig.sLiveChannelSource and login or operator state. Each cloud request takes a
 * version from reqVer, and responses or cache loads carrying an older version are dropped.
 * isUpdatingChannels blocks overlapping loads, and the static channelListSource records which path
 * last supplied the list. A successful list is cached in the key-value store, and its
 * transport_info is written to a file whose path is published under TSINFO_PATH.
 */
package com.melsadex.join.homed.operator.channel;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.util.IOUtils;

import com.melsadex.join.homed.lib.data.media.Channel;
import com.melsadex.join.homed.lib.data.media.RespChannelList;
import com.melsadex.join.homed.operator.UserUtils;
import com.melsadex.join.homed.operator.dvb.DvbUtils;
import com.melsadex.join.homed.operator.usb.DongleManager;
import com.melsadex.join.homed.operator.usb.DongleUpgradeApi;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.CloudApi;
import com.melsadex.join.homed.stb.CoreDataManager;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.KVStore;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.protocol.a7.BaseCacheManager;
import com.melsadex.join.protocol.a7.ServiceHelper;
import com.melsadex.join.topway.homed.live.LiveActivity;
import com.melsadex.join.topway.homed.live.datasource.AbsChannel;
import com.melsadex.join.topway.homed.live.datasource.homed.HomedChannel;
import com.melsadex.join.topway.homed.live.datasource.homed.HomedDataSourceManager;

import java.io.File;
import java.util.List;

public class CloudChannelDSM extends HomedDataSourceManager {
    static final String TAG = CloudChannelDSM.class.getSimpleName();
    public static final String KV_CHNL_LIST = "cloud.chnllist";
    private int nitState = 0;

    public CloudChannelDSM(Context ctx) {
        super(ctx);
        // The external EPG source is used only when the build config VGATE_EIT is exactly "1";
        // otherwise the parent's epgSource is kept.
        if ("1".equals(BusinessConfig.getBuildConfig("VGATE_EIT"))) {
            epgSource = new ExtEPGDataSource(this);
        }
        // Runs on every construction, so TSINFO_PATH always points at some file before any channel
        // list loads.
        ensureTsInfo();
    }

    @Override
    public boolean isReady() {
        // Any positive nitState reports not ready, whatever the parent would say.
        if (nitState > 0) {
            Log.d(TAG, "isReady nitState = " + nitState);
            return false;
        } else {
            return super.isReady();
        }
    }

    @Override
    public void initCtx(Context ctx) {
        super.initCtx(ctx);
    }

    @Override
    public void initExtDsm(Context ctx) {
        super.initExtDsm(ctx);
        // A local DSM is created only when the parent left mExtDSM null and the live source is 2.
        // In that case the EIT manager is started only if the external EPG source was chosen in
        // the constructor.
        if (mExtDSM == null) {
            if (BusinessConfig.sLiveChannelSource == 2) {
                Log.d(TAG, "initExtDsm create local dsm");
                mExtDSM = new LocalDSM();
                mExtDSM.initCtx(ctx);
                if (epgSource instanceof ExtEPGDataSource)
                    ((ExtEPGDataSource) epgSource).initEitManager();
            }
        }
    }

    public static final String TSINFO_PATH = "ipanel.tsinfo.path";

    /**
     * An existing TSINFO_PATH entry is kept as is, even if its file is missing. Otherwise a
     * minimal JSON document with version 0 is written to live_tsinfo.json under the app files
     * directory, made readable by all users, and its path is stored.
     */
    private void ensureTsInfo() {
        String tsinfoPath = KVStore.defaultStore().getAppKV(TSINFO_PATH);
        Log.i(TAG, "ipanel.tsinfo.path = " + tsinfoPath);
        if (!TextUtils.isEmpty(tsinfoPath)) {
            Log.i(TAG, "ensureTsInfo file size = " + new File(tsinfoPath).length());
            return;
        }
        File tsinfo = new File(mCtx.getFilesDir(), "live_tsinfo.json");
        tsinfoPath = tsinfo.getAbsolutePath();
        Log.d(TAG, "ensureTsInfo save default info to " + tsinfoPath);
        IOUtils.saveText2File("{\"spec\":\"1.1\",\"version\": 0}", tsinfoPath);
        tsinfo.setReadable(true, false);
        Log.d(TAG, "ensureTsInfo save end len=" + tsinfo.length());
        KVStore.defaultStore().setAppKV(TSINFO_PATH, tsinfo.getAbsolutePath());
    }

    /**
     * Each field except device_labels is read when the object is constructed, so a new instance is
     * needed per request to pick up a current token or area. The caller fills device_labels.
     */
    public static class ReqChannelList {
        public String action = "get_channel_list";
        public String accesstoken = HomedDataManager.getToken();
        public String app_id = SysUtils.getSysSpProp("ipanel.app.id");
        public String tv_id = SysUtils.getDeviceId();
        public String oid = DongleUpgradeApi.getAuthOID();
        public String address_code = SysUtils.getSysSpProp("user.area");
        public String operator_uuid = SysUtils.getSysSpProp("user.operator", System.getProperty("mini.operator"));
        public List<String> device_labels;
    }

    @Override
    public void maybeHookHomedChannel(Channel channel) {
        if (channel == null) return;
        // When the list came from the cloud or local search (source 1), the channel's URLs are
        // replaced with those of the matching HomedChannel. The match is tried by ID first, then
        // by name. Unmatched or non-homed matches leave the channel untouched.
        if (channelListSource == 1) {
            AbsChannel ch = getChannelSource().getChannelByID(channel.chnl_id + "");
            if (ch == null)
                ch = getChannelSource().getChannelByName(channel.chnl_name);
            Log.d(TAG, "maybeHookHomedChannel id = " + channel.chnl_id + ", name = " + channel.chnl_name + ", matched = " + ch);
            if (ch instanceof HomedChannel) {
                HomedChannel hc = (HomedChannel) ch;
                channel.url = hc.homedChannel.livetv_url;
                channel.livetv_url = hc.homedChannel.livetv_url;
            }
        } else
            super.maybeHookHomedChannel(channel);
    }

    @Override
    protected void getAllChannels() {
        getAllChannelsClouds(null);
    }

    /**
     * Updated from every non-null response that still matches the current request version, whether
     * or not it succeeded.
     */
    public static long lastRetCode = 0;
    /**
     * Zero until a load finishes. It is set to 1 when a cloud, cached or local-search list is
     * processed, and to 2 when loading falls back to the parent's homed path.
     */
    public static int channelListSource = 0;

    @Override
    protected boolean shouldReloadChannelList() {
        // Forces a reload when there is no homed host, no channels are loaded, or more than
        // 1,800,000 ms (30 minutes) have passed since the last successful cloud update.
        if (TextUtils.isEmpty(HomedDataManager.getHost())
                || mHomedChannels.isEmpty()
                || SystemClock.elapsedRealtime() - lastHomedChannelUpdateTime > 1800000) {
            return true;
        } else {
            return super.shouldReloadChannelList();
        }
    }

    @Override
    public void loadOffLineData(String localPath) {
        Log.d(TAG, "loadOffLineData url = " + localPath);
        getAllChannelsClouds(localPath);
    }

    public void loadLocalSearchData() {
        // Set before posting so getAllChannelsClouds skips while the file is parsed; the finally
        // block clears it on every outcome.
        isUpdatingChannels = true;
        workHandler.post(() -> {
            try {
                String tsinfoPath = KVStore.defaultStore().getAppKV("ipanel.tsinfo.localsearch.path");
                File tsInfoFile = new File(tsinfoPath);
                Log.i(TAG, "loadLocalSearchData " + tsinfoPath + ", length = " + tsInfoFile.length());
                // A missing path makes new File throw a NullPointerException, which the catch
                // turns into an empty-list notification. A missing or zero-length file, by
                // contrast, just ends without notifying.
                if (tsInfoFile.exists() && tsInfoFile.length() > 0L) {
                    RespChannelList chList = HomedDataManager.gson.fromJson(IOUtils.loadFileText(tsInfoFile.getAbsolutePath(), "UTF-8"), RespChannelList.class);
                    if (chList.chnl_list != null && !chList.chnl_list.isEmpty()) {
                        Log.i(TAG, "loadLocalSearchData channel count " + chList.chnl_list.size());
                        generateLiveTSInfo(mCtx, chList);
                        channelListSource = 1;
                        DongleManager.sMe.getDeviceList();
                        processHomedChannels(chList);
                        String newChannelNumber = BusinessConfig.getBuildConfig("VGATE_NEW_CHNL_NO");
                        if (!TextUtils.isEmpty(newChannelNumber)) {
                            Log.i(TAG, "loadLocalSearchData newChnlNo = " + newChannelNumber);
                            // Channels are renumbered in list order from the configured start:
                            // "100" gives 100, 101, 102 and so on. A non-numeric value throws and
                            // is handled by the catch.
                            int chnlNo = Integer.parseInt(newChannelNumber);
                            for (AbsChannel channel : mHomedChannels) {
                                channel.setChannelNumber(chnlNo++);
                            }
                        }
                    } else {
                        Log.i(TAG, "loadLocalSearchData empty channel list");
                        notifyEmptyChannelList();
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "loadLocalSearchData failed", e);
                notifyEmptyChannelList();
            } finally {
                Log.i(TAG, "loadLocalSearchData end");
                isUpdatingChannels = false;
            }
        });
    }

    public void getAllChannelsClouds(final String localSearchOrOffLine) {
        Log.i(TAG, "getAllChannelsClouds local = " + localSearchOrOffLine + ", sLiveChannelSource = " + BusinessConfig.sLiveChannelSource + ", isUpdatingChannels = " + isUpdatingChannels);
        // Source -1 never calls the cloud API. It clears the tsinfo path and delegates at once,
        // even while another update is running.
        if (BusinessConfig.sLiveChannelSource == -1) {
            channelListSource = 2;
            KVStore.defaultStore().removeAppKV(TSINFO_PATH);
            super.getAllChannels(localSearchOrOffLine);
        } else if (isUpdatingChannels) {
            return;
        } else if (BusinessConfig.sLiveChannelSource == 2) {
            if (mExtDSM == null) {
                Log.d(TAG, "getAllChannelsClouds initExtDsm");
                initExtDsm(StbApp.sApp);
            } else {
                // The external DSM's context is refreshed only while the live screen is not in
                // front; channels are then fetched through the parent only for a logged-in user.
                if (!(StbApp.sApp.getCurrentActivity() instanceof LiveActivity))
                    mExtDSM.initCtx(StbApp.sApp);
            }
            if (StbApp.isLogin()) {
                super.getAllChannels(localSearchOrOffLine);
            }
        } else if (DongleUpgradeApi.isStoreVersion() && (!DongleUpgradeApi.hasUserOperator() || !CloudApi.isAppInitComplete())) {
            Log.d(TAG, "getAllChannelsClouds skip for operator not set");
            return;
        } else {
            isUpdatingChannels = true;
            // Incrementing the shared version makes every callback from an earlier request
            // recognize itself as stale and return without effect.
            final long ver = reqVer.incrementAndGet();
            Log.d(TAG, "getAllChannelsClouds ver = " + ver);
            // A non-empty local or offline path replaces the API root URL, so the same request and
            // response handling serves both file and network sources.
            serviceHelper.setRootUrl(!TextUtils.isEmpty(localSearchOrOffLine) ? localSearchOrOffLine : DongleUpgradeApi.apiChannelList());
            ReqChannelList req = new ReqChannelList();
            req.device_labels = DongleManager.sMe.getDeviceList();
            serviceHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
            serviceHelper.setHeaders(null);
            serviceHelper.callServiceAsync(mCtx, req, RespChannelList.class, new ServiceHelper.ResponseCacheHandlerT<RespChannelList>() {
                @Override
                public void onResponse(boolean fromCache, RespChannelList result) {
                    if (ver != reqVer.get()) {
                        Log.d(TAG, "onResponse drop invalid response ver " + ver + ", current = " + reqVer.get());
                        return;
                    }
                    if (result != null) {
                        lastRetCode = result.ret;
                    }

                    try {
                        if (result != null && result.isSuccess()
                                && result.chnl_list != null && !result.chnl_list.isEmpty()) {
                            // Processing runs on workHandler. It resets the homed error count,
                            // clears the backup tsinfo key, and stamps lastHomedChannelUpdateTime,
                            // which shouldReloadChannelList compares against.
                            workHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    generateLiveTSInfo(mCtx, result);
                                    homedChannelErrorCount = 0;
                                    channelListSource = 1;
                                    KVStore.defaultStore().removeAppKV(TSINFO_PATH + ".o");
                                    DongleManager.sMe.getDeviceList();
                                    processHomedChannels(result);
                                    channelListUpdateTime = -1;
                                    lastHomedChannelUpdateTime = SystemClock.elapsedRealtime();
                                }
                            });
                        } else {
                            Log.d(TAG, "failed to get channel list, fallback to homed");
                            boolean notifyEmpty = true;
                            if (result == null) {
                                // A network or parse failure with no result keeps an already
                                // loaded list from any source. The early return still passes
                                // through the finally block, so the updating flag is cleared.
                                if (channels.size() > 0 && channelListSource > 0) {
                                    Log.d(TAG, "api error, use existing data channelListSource=" + channelListSource);
                                    return;
                                }
                            } else if (result.ret == 66004) {
                                if (DongleManager.sMe.isDongleOpened()) {
                                    // input freq
                                    DvbUtils.inputMainFreq();
                                    notifyEmpty = false;
                                }
                            } else if (result.ret == 66003) {
                                UserUtils.selectAddress();
                                notifyEmpty = false;
                            }
                            // Every other failure switches to the homed source and removes the
                            // tsinfo path. A logged-in user gets the parent's channel load;
                            // otherwise the empty notification fires only when no homed host is
                            // configured.
                            isUpdatingChannels = false;
                            channelListSource = 2;
                            KVStore.defaultStore().removeAppKV(TSINFO_PATH);
                            DongleManager.sMe.getDeviceList();
                            if (StbApp.isLogin()) {
                                CloudChannelDSM.super.getAllChannels();
                            } else {
                                if (notifyEmpty && TextUtils.isEmpty(HomedDataManager.getHost())) {
                                    notifyEmptyChannelList();
                                }
                            }

                        }
                    } finally {
                        isUpdatingChannels = false;
                    }
                }

                @Override
                public BaseCacheManager.CacheResponse loadLocalCache() {
                    // A cache lookup belonging to an outdated request returns null, so nothing
                    // from it is processed.
                    if (ver != reqVer.get()) {
                        Log.d(TAG, "loadLocalCache drop invalid response ver " + ver);
                        return null;
                    }
                    // When a cloud list is already in memory, the stored copy is skipped and only
                    // the network response is used.
                    if (mHomedChannels.size() > 0 && channelListSource == 1) {
                        return null;
                    } else {
                        Log.d(TAG, "kv load channel list");
                        RespChannelList chList = KVStore.defaultStore().decodeSerial(KV_CHNL_LIST, RespChannelList.SERIALIZER);
                        // The stored hash is returned with the cached list inside the
                        // CacheResponse.
                        int hash = KVStore.defaultStore().decodeInt(KV_CHNL_LIST + ".hash");
                        Log.d(TAG, "kv load channel list result = " + chList);
                        if (chList != null && chList.chnl_list.size() > 0) {
                            channelListSource = 1;
                            String tsinfoPath = KVStore.defaultStore().getAppKV(TSINFO_PATH);
                            KVStore.defaultStore().removeAppKV(TSINFO_PATH + ".o");
                            Log.i(TAG, "ipanel.tsinfo.path = " + tsinfoPath);
                            if (!TextUtils.isEmpty(tsinfoPath)) {
                                Log.i(TAG, "tsinfo file size = " + new File(tsinfoPath).length());
                            }
                            DongleManager.sMe.getDeviceList();
                            Log.d(TAG, "kv processHomedChannels size  = " + chList.chnl_list.size());
                            processHomedChannels(chList);
                            channelListUpdateTime = -1;
                            Log.d(TAG, "kv processHomedChannels end");
                            return new BaseCacheManager.CacheResponse(chList, hash);
                        } else {
                            return null;
                        }
                    }
                }

                @Override
                public void saveToCache(RespChannelList data, int hash) {
                    Log.d(TAG, "saveToCache data = " + data + ", hash = " + hash);
                    isUpdatingChannels = false;
                    if (data != null && data.chnl_list != null && !data.chnl_list.isEmpty()) {
                        Log.d(TAG, "kv save channel list size = " + data.chnl_list.size());
                        CoreDataManager.kvSave(KV_CHNL_LIST, data, RespChannelList.SERIALIZER);
                        CoreDataManager.kvSave(KV_CHNL_LIST + ".hash", hash);
                        Log.d(TAG, "kv save channel list end");
                    }
                }
            });
        }
    }

    private void notifyEmptyChannelList() {
        Log.i(TAG, "notifyEmptyChannelList");
        onMatchComplete(false);
    }

    /**
     * Does nothing when transport_info is null. After writing, the field is set to null, so
     * calling this again with the same result object writes nothing.
     */
    public static void generateLiveTSInfo(Context ctx, RespChannelList result) {
        if (result.transport_info != null) {
            File tsinfo = new File(ctx.getFilesDir(), "live_tsinfo.json");
            String tsinfoPath = tsinfo.getAbsolutePath();
            Log.d(TAG, "save transport_info to " + tsinfoPath);
            IOUtils.saveText2File(HomedDataManager.gson.toJson(result.transport_info), tsinfoPath);
            tsinfo.setReadable(true, false);
            Log.d(TAG, "save end len=" + tsinfo.length());
            KVStore.defaultStore().setAppKV(TSINFO_PATH, tsinfo.getAbsolutePath());
            result.transport_info = null;
            Log.i(TAG, "tsinfo.path = " + KVStore.defaultStore().getAppKV(TSINFO_PATH));
        }
    }
}
