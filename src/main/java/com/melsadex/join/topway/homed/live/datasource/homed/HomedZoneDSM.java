/*
 * Loads the channel list for one zone from the Homed service. It does not persist the list and
 * skips DVB channel verification. init copies the zone filters (root label, channel id, channel
 * type, and the uni_id and ds_url extras) from a launching LiveZonesActivity before base
 * initialization runs. getAllChannels picks one request path by priority: channel type, then a
 * single channel id, then a program list from ds_url or the root label; each success fills
 * mHomedChannels and calls matchWithDVBData. The onMatchComplete override trims the result to one
 * group when no user is logged in, publishes final_channels and notifies channelSource.
 * isUpdatingChannels keeps at most one request in flight.
 */
package com.melsadex.join.topway.homed.live.datasource.homed;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.Log;

import cn.melsadex.android.LogHelper;
import cn.melsadex.android.net.http.RequestParams;

import com.melsadex.join.homed.lib.data.HomedAPI;
import com.melsadex.join.homed.lib.data.homed.Program;
import com.melsadex.join.homed.lib.data.search.RespProgramList;
import com.melsadex.join.homed.lib.data.media.Channel;
import com.melsadex.join.homed.lib.data.media.RespChannelList;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.PosterSizeConfig;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.protocol.a7.ServiceHelper;
import com.melsadex.join.topway.homed.live.LiveZonesActivity;
import com.melsadex.join.topway.homed.live.datasource.AbsChannel;
import com.melsadex.join.topway.homed.live.datasource.AbsChannelGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class HomedZoneDSM extends HomedDataSourceManager {
    private static final String TAG = HomedZoneDSM.class.getSimpleName();

    /**
     * Sent as the label parameter of the program list request; init replaces it with the
     * activity's value.
     */
    protected String rootLabel;
    protected String uniId, dsUrl;
    /**
     * When non-empty and chnlType is not positive, only this one channel is fetched; it must be a
     * decimal number because the response handler parses it with Long.parseLong.
     */
    protected String chnl_id;
    /**
     * -1 means unset; only values above zero select the by-type request, which then takes priority
     * over every other filter.
     */
    protected int chnlType = -1;

    /**
     * The one group kept by onMatchComplete when no user is logged in; init never changes it.
     */
    protected String groupId;

    public HomedZoneDSM(Context ctx, String rootLabel, String groupId) {
        super(ctx);
        this.rootLabel = rootLabel;
        this.groupId = groupId;
    }

    @Override
    public void init(Activity ctx) {
        Log.d(TAG, "init: ");
        channelListUpdateTime = -1L; // 每次都会刷新一次保证频道列表正常展示
        // Only a LiveZonesActivity supplies filters; for any other activity the fields keep their
        // constructor or earlier values. Absent intent extras yield null, which TextUtils.isEmpty
        // treats as empty.
        if (ctx instanceof LiveZonesActivity) {
            LiveZonesActivity live = (LiveZonesActivity) ctx;
            this.rootLabel = live.rootLabel;
            this.chnl_id = live.chnl_id;
            this.chnlType = live.chnlType;
            this.uniId = live.getIntent().getStringExtra("uni_id");
            this.dsUrl = live.getIntent().getStringExtra("ds_url");
        }
        // The filters are assigned first so they are already set while base initialization runs.
        super.init(ctx);
    }

    /**
     * The value is passed straight to notifyDataSourceReady in onMatchComplete, so zone channels
     * are never stored to the database.
     */
    @Override
    protected boolean persistData() {
        return false;
    }

    @Override
    protected boolean shouldReloadChannelList() {
        return true;
    }

    @Override
    protected boolean isLiveDataSource() {
        return false;
    }

    @Override
    protected String getRootLabel() {
        return rootLabel;
    }

    @Override
    protected boolean skipDvbChannelVerify() {
        return true;
    }

    @Override
    protected void onMatchComplete() {
        Log.d(TAG, "onMatchComplete: groupId =" + groupId);
        boolean persistToDB = persistData();
        // Logged-in users keep every group. Example: groups A, B and C with groupId B leave only
        // group B and the channels mapped to B.
        if (!StbApp.isLogin()) {
            // 如果没登录,只取一个专区组及其频道
            Set<String> enabledGroupIds = new HashSet<>(Arrays.asList(groupId));
            List<AbsChannelGroup> enabledGroups = new ArrayList<>();
            for(AbsChannelGroup group : channelGroups) {
                if (enabledGroupIds.contains(group.getGroupId())) {
                    enabledGroups.add(group);
                }
            }

            // Both lists are emptied only after the matching groups are copied into enabledGroups,
            // since clearing channelGroups earlier would lose them.
            channelGroups.clear();
            channels.clear();

            for(AbsChannelGroup group : enabledGroups) {
                Log.d(TAG, "filterLiveChannelData add group " + group.getGroupName() + "/" + group.getGroupId());
                channelGroups.add(group);
                channels.addAll(groupChannelMap.get(group.getGroupId()));
            }
        }

        // This is a read-only view of channels, not a copy, so later changes to channels show
        // through it.
        final_channels = Collections.unmodifiableList(channels);

        channelSource.notifyDataSourceReady(persistToDB);
    }

    @Override
    protected void getAllChannels() {
        Log.d(TAG, "getAllChannels: chnlType=" + chnlType + ", rootLabel=" + rootLabel + ", chnl_id=" + chnl_id + ", isUpdating=" + isUpdatingChannels);
        // Nothing is sent while an update is in flight or when no filter is set, and the flag is
        // then left unchanged. Example: chnlType 3 with chnl_id 100 takes only the by-type path.
        if (!isUpdatingChannels && (!TextUtils.isEmpty(rootLabel) || !TextUtils.isEmpty(chnl_id) || chnlType > 0)) {
            // elapsedRealtime is monotonic, so wall clock changes do not affect this timestamp.
            lastHomedChannelUpdateTime = SystemClock.elapsedRealtime();
            // Set before the async call and cleared in each response handler, on failure too, so a
            // failed request does not block later ones.
            isUpdatingChannels = true;
            if (chnlType > 0) { // 按频道类型获取
                getChannelsByType(chnlType);
                return;
            }
            RequestParams params = HomedDataManager.getRequestParams();
            if (!TextUtils.isEmpty(chnl_id)) { // 获取单个频道信息
                params.put("chnlid", chnl_id);
                serviceHelper.setRootUrl(HomedAPI.MEDIA_CHANNEL_GET_INFO);
                serviceHelper.callServiceAsync(mCtx, params, Channel.class, new ServiceHelper.ResponseHandlerT<Channel>() {
                    @Override
                    public void onResponse(boolean success, Channel result) {
                        // On failure the previous mHomedChannels stays untouched and no matching
                        // runs; the short-circuit keeps result from being read when success is
                        // false.
                        if (success && result.isSuccess()) {
                            mHomedChannels.clear();
                            // The requested id is written into the response before wrapping it, so
                            // the channel carries the id the caller asked for.
                            result.chnl_id = Long.parseLong(chnl_id);
                            HomedChannel channel = new HomedChannel(result);
                            mHomedChannels.add(channel);
                            forceUseDVBData = false;
                            matchWithDVBData();
                        }
                        isUpdatingChannels = false;
                    }
                });
                return;
            }
            String url;
            // ds_url is used as is, with only the base request params and no paging or label.
            if (!TextUtils.isEmpty(dsUrl)) { // 取数据源
                url = dsUrl;
            } else { // 读取所有单个频道
                url = HomedAPI.HOMED_PROGRAM_GET_LIST;
                // Only the first page of at most 100 programs is requested.
                params.put("pageidx", "1");
                params.put("pagenum", "100");
                params.put("label", getRootLabel());
                if (StbApp.isUserprofileOn()) {
                    // 如果开启了推荐,则加入用户兴趣排序
                    params.put("additive_sort", "2");
                }
            }
            // serviceHelper is shared by all request paths, so its root URL is set right before
            // each call.
            serviceHelper.setRootUrl(url);
            serviceHelper.callServiceAsync(mCtx, params, RespProgramList.class,
                    new ServiceHelper.ResponseHandlerT<RespProgramList>() {
                        @Override
                        public void onResponse(boolean success, RespProgramList result) {
                            // The success flag is not checked here; only a non-null result with
                            // ret 0 counts. A null list or a nonzero ret keeps the previous
                            // channels.
                            if (result != null && result.ret == 0) {
                                if (result.list == null) {
                                    LogHelper.i(TAG, "getAllChannels result.chnl_list == null");
                                } else {
                                    final List<AbsChannel> chList = new ArrayList<>();
                                    final String PROP_AREA_CODE = "sys.cacard.areacode";
                                    String areaCode = SystemProperties.get(PROP_AREA_CODE);
                                    LogHelper.i(TAG, PROP_AREA_CODE + "=" + areaCode);
                                    // A program is kept only when is_hide is not 1 and
                                    // commonOp(144, ch) returns null; any other program is logged
                                    // and skipped.
                                    for (Program ch : result.list) {
                                        //do not play the hided channel
                                        if (ch.is_hide != 1 && (StbApp.sApp.mOpApp.commonOp(144, ch) == null)) {
                                            HomedChannel hch = new HomedChannel(ch);
                                            LogHelper.i(TAG, "getAllChannels chnl_name=" + hch.getChannelName() + ", chnl_num=" + hch.getChannelNumber() + "serviceId=" + hch.serviceId);
                                            chList.add(hch);
                                        } else {
                                            LogHelper.i(TAG, "skip hided channel name=" + ch.chnl_name + ", id=" + ch.chnl_id);
                                        }
                                    }
                                    // The list is replaced by a new one rather than cleared and
                                    // refilled as in the other paths.
                                    mHomedChannels = chList;
                                    forceUseDVBData = false;
                                    matchWithDVBData();
                                }
                            }
                            isUpdatingChannels = false;
                        }
                    });
        }
    }

    /**
     * Requests one page of channels of the given type, sized by BusinessConfig.sLiveHomedChannels,
     * with caching and cache headers set on the shared serviceHelper, then keeps only channels of
     * the current channel's sub type.
     */
    private void getChannelsByType(int chnlType) {
        Log.d(TAG, "getChannelsByType " + chnlType);
        String url = HomedAPI.MEDIA_CHANNEL_GET_LIST;
        RequestParams params = HomedDataManager.getRequestParams();
        params.put("pageidx", "1");
        params.put("pagenum", String.valueOf(BusinessConfig.sLiveHomedChannels));
        params.put("popularflag", "0");
        params.put("chnltype", "" + chnlType);
        params.put("postersize", PosterSizeConfig.map(BusinessConfig.sListPosterDefaultImg));
        params.put("livesize", PosterSizeConfig.map(BusinessConfig.sListPosterDefaultImg));
        serviceHelper.setRootUrl(url);
        serviceHelper.setUseCache(true);
        serviceHelper.setHeaders(StbApp.sApp.getCacheHeader());
        serviceHelper.callServiceAsync(mCtx, params, RespChannelList.class, new ServiceHelper.ResponseHandlerT<RespChannelList>() {
            @Override
            public void onResponse(boolean success, RespChannelList result) {
                // A failed or empty response leaves the previous channel list untouched; only the
                // updating flag is cleared.
                if (result != null && result.ret == 0 && result.chnl_list != null && result.chnl_list.size() > 0) {
                    mHomedChannels.clear();
                    // 根据uniId找到当前频道,找不到则取第一个
                    Channel current = null;
                    // uniId is compared as text with each chnl_id, so uni_id 205 matches chnl_id
                    // 205.
                    if (!TextUtils.isEmpty(uniId)) {
                        for (Channel ch : result.chnl_list) {
                            if (uniId.equals("" + ch.chnl_id)) {
                                current = ch;
                                break;
                            }
                        }
                    }
                    if (current == null) {
                        current = result.chnl_list.get(0);
                    }
                    Log.d(TAG, "current channel = " + current.chnl_name + ", sub_type=" + current.sub_type);
                    // TextUtils.equals treats two null sub types as equal. Example: current sub
                    // type A with X(A), Y(B) and hidden Z(A) keeps only X; a hidden current
                    // channel is itself left out.
                    for (Channel ch : result.chnl_list) {
                        if (ch.is_hide != 1 && TextUtils.equals(current.sub_type, ch.sub_type)) {
                            // 不显示隐藏分集
                            mHomedChannels.add(new HomedChannel(ch));
                        }
                    }
                    forceUseDVBData = false;
                    matchWithDVBData();
                }
                isUpdatingChannels = false;
            }
        });
    }
}
