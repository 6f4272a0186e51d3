/*
 * Loads the channel list saved by a local scan from a file whose path is kept in the app key-value
 * store. The file is parsed on a private HandlerThread and turned into a channel list, a group
 * list and a group-to-channel map, which the ChannelDataSource reads on each call. initCtx marks
 * the manager active and queues a load unless one is already queued or running; a finished or
 * failed load posts an Otto refresh event on the UI thread only while active. onPause clears the
 * active flag, and onDestroy drops queued loads and stops the thread. The EPG and business sources
 * hold no data.
 */
package com.melsadex.join.homed.operator.channel;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;

import cn.melsadex.android.LogHelper;
import cn.melsadex.android.otto.OttoUtils;
import cn.melsadex.android.util.IOUtils;

import com.melsadex.join.homed.lib.data.media.Channel;
import com.melsadex.join.homed.lib.data.media.Group;
import com.melsadex.join.homed.lib.data.media.RespChannelList;
import com.melsadex.join.homed.operator.usb.DongleManager;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.KVStore;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.topway.homed.live.datasource.AbsChannel;
import com.melsadex.join.topway.homed.live.datasource.AbsChannelGroup;
import com.melsadex.join.topway.homed.live.datasource.AbsEPGEvent;
import com.melsadex.join.topway.homed.live.datasource.BasicGroup;
import com.melsadex.join.topway.homed.live.datasource.BussinessDataSource;
import com.melsadex.join.topway.homed.live.datasource.ChannelDataSource;
import com.melsadex.join.topway.homed.live.datasource.DataSourceManager;
import com.melsadex.join.topway.homed.live.datasource.EPGDataSource;
import com.melsadex.join.topway.homed.live.datasource.homed.HomedChannel;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 获取本地存储数据
 */

public class LocalDSM extends DataSourceManager {
    static final String TAG = LocalDSM.class.getSimpleName();

    /**
     * Set in initCtx and cleared in onPause; a load that finishes while paused updates the fields
     * but posts no refresh event.
     */
    protected boolean isActive = false;
    /**
     * Set before the load task is posted and cleared in the task's finally block, so a second
     * initCtx during a queued or running load does not queue another.
     */
    boolean isUpdatingChannels = false;
    /**
     * These fields are filled on the work thread. Channels, the group list and the group map are
     * replaced as whole objects.
     */
    protected Map<String, Set<AbsChannel>> mGroupChannelMap = new HashMap<>();
    protected List<AbsChannelGroup> mChannelGroups = new ArrayList<>();
    protected List<AbsChannel> mChannels = new ArrayList<>();

    /**
     * Reads the fields at call time, so callers see the new objects as soon as a load swaps them
     * in.
     */
    ChannelDataSource cds = new ChannelDataSource() {
        @Override
        public List<AbsChannel> getAllChannels() {
            return mChannels;
        }

        @Override
        public List<AbsChannelGroup> getChannelGroups() {
            return LocalDSM.this.mChannelGroups;
        }

        @Override
        public List<AbsChannel> getChannelByGroup(AbsChannelGroup group) {
            // Keys are group ids; an unknown id gives an empty list, and a copy is returned so
            // callers cannot change the shared set, which keeps scan order.
            Set<AbsChannel> channels = mGroupChannelMap.get(group.getGroupId());
            if (channels == null) {
                return new ArrayList<>();
            } else {
                return new ArrayList<>(channels);
            }
        }

        @Override
        public List<AbsChannelGroup> getGroupForChannel(AbsChannel channel) {
            List<AbsChannelGroup> list = new ArrayList<>();
            if (channel instanceof HomedChannel) {
                HomedChannel hc = (HomedChannel) channel;
                // The label is a pipe-separated list of group ids, e.g. "1|5" looks up groups "1"
                // and "5", and ids without a group are skipped; only the label is read here, while
                // the map built during a load also adds sub_type.
                String[] secs = hc.homedChannel.label.split("\\|");
                for (String s : secs) {
                    AbsChannelGroup g = getGroupById(s);
                    if (g != null) {
                        list.add(g);
                    }
                }
            }
            return list;
        }
    };

    /**
     * Keeps no programme data: every getter returns null and requests do nothing.
     */
    EPGDataSource eds = new EPGDataSource() {
        @Override
        public List<AbsEPGEvent> getPF(AbsChannel channel) {
            return null;
        }

        @Override
        public List<AbsEPGEvent> getEPG(AbsChannel channel, int dayOffsetToToday) {
            return null;
        }

        @Override
        public void requestPF(AbsChannel channel) {

        }

        @Override
        public void requestEPG(AbsChannel channel, int offsetToToday) {

        }
    };

    /**
     * Keeps no locks, favourites, bookings or time-shift data: queries answer false or null and
     * setters do nothing.
     */
    BussinessDataSource bds = new BussinessDataSource() {

        @Override
        public boolean isChannelLocked(AbsChannel channel) {
            return false;
        }

        @Override
        public void unlockChannel(AbsChannel channel, String pwd) {

        }

        @Override
        public boolean isFavoriteChannel(AbsChannel channel) {
            return false;
        }

        @Override
        public void setChannelFavorite(AbsChannel channel, boolean isFavorite) {

        }

        @Override
        public boolean isEventBooked(String channelId, long startTime) {
            return false;
        }

        @Override
        public AbsEPGEvent getBookedEvent(long startTime) {
            return null;
        }

        @Override
        public boolean deleteBookedEvent(long startTime) {
            return false;
        }

        @Override
        public boolean bookEvent(AbsChannel channel, AbsEPGEvent event) {
            return false;
        }

        @Override
        public List<AbsEPGEvent> getBookedEvents() {
            return null;
        }

        @Override
        public void saveOffChannel(AbsChannel playChannel) {

        }

        @Override
        public boolean isShiftChannel(AbsChannel channel) {
            return false;
        }

        @Override
        public void requestChannelShift(AbsChannel channel) {

        }

        @Override
        public void requestChannelShift(AbsChannel channel, ChannelShiftCallback mChannelShiftCallback) {

        }

        @Override
        public String getShiftPlayURL(int vodType, AbsChannel currentCh, long startTime, long endTime) {
            return null;
        }

        @Override
        public AbsEPGEvent getShiftProgramAtTime(AbsChannel currentCh, long playTime) {
            return null;
        }
    };

    private HandlerThread workThread = new HandlerThread("LocalDSM");
    private Handler workHandler;

    /**
     * The thread is started before the handler is built because the handler needs the thread's
     * looper; all loads then run one at a time on it.
     */
    public LocalDSM() {
        workThread.start();
        workHandler = new Handler(workThread.getLooper());
    }

    @Override
    public void init(Activity ctx) {
        initCtx(ctx);
    }

    public void loadLocalSearchData() {
        // Set on the calling thread before posting, so an initCtx that arrives before the task
        // starts already sees it.
        isUpdatingChannels = true;
        workHandler.post(() -> {
            try {
                // A missing or empty file runs neither branch, so no event is posted and only the
                // flag is reset; a null path makes the File constructor throw, which the catch
                // turns into an empty-list notice.
                String path = KVStore.defaultStore().getAppKV("ipanel.tsinfo.localsearch.path");
                File file = new File(path);
                Log.i(TAG, "loadLocalSearchData " + path + ", length = " + file.length());
                if (file.exists() && file.length() > 0) {
                    RespChannelList chList = HomedDataManager.gson.fromJson(
                            IOUtils.loadFileText(file.getAbsolutePath(), "UTF-8"),
                            RespChannelList.class);
                    if (chList.chnl_list != null && !chList.chnl_list.isEmpty()) {
                        Log.i(TAG, "loadLocalSearchData channel count " + chList.chnl_list.size());
                        // Order kept here: live TS info is generated, the list source is marked,
                        // the device list is requested, and only then are the channels processed.
                        CloudChannelDSM.generateLiveTSInfo(StbApp.sApp, chList);
                        // channel list comes from the local scan
                        CloudChannelDSM.channelListSource = 1;
                        DongleManager.sMe.getDeviceList();
                        processLocalChannels(chList);
                    } else {
                        Log.i(TAG, "loadLocalSearchData empty channel list");
                        notifyEmptyChannelList();
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "loadLocalSearchData failed", e);
                // Parse errors and failures inside processLocalChannels end here, so listeners
                // still get a refresh with whatever lists were last set.
                notifyEmptyChannelList();
            } finally {
                Log.i(TAG, "loadLocalSearchData end");
                // Runs on every path, so a failed load never blocks the next initCtx.
                isUpdatingChannels = false;
            }
        });
    }

    private void processLocalChannels(RespChannelList result) {
        List<Group> group_list = result.group_list;
        List<AbsChannelGroup> groups = new ArrayList<>();
        if (group_list != null) {
            for (Group group : group_list) {
                // When sLiveGroupAllChannels is set, any group whose name contains "全部" is left
                // out.
                if (BusinessConfig.sLiveGroupAllChannels && group.group_name.contains("全部")) {
                    continue;
                }
                Log.d(TAG, "Add channel list group: " + group.group_id + "-" + group.group_name);
                groups.add(new BasicGroup(group.group_id, group.group_name));
            }
            Log.d(TAG, "use channel list group size = " + groups.size());
        }
        // Replaced even when group_list is null, which leaves an empty group list.
        mChannelGroups = groups;

        List<AbsChannel> chList = new ArrayList<>();
        // When VGATE_NEW_CHNL_NO is set, visible channels are renumbered in list order from that
        // value: "100" with three visible channels gives 100, 101 and 102. Skipped channels use no
        // number. A non-numeric value throws, and the caller's catch reports an empty list after
        // the groups have already been replaced.
        Integer begin = null;
        {
            String newChnlNo = BusinessConfig.getBuildConfig("VGATE_NEW_CHNL_NO");
            if (!TextUtils.isEmpty(newChnlNo)) {
                Log.i(TAG, "loadLocalSearchData newChnlNo = " + newChnlNo);
                begin = Integer.parseInt(newChnlNo);
            }
        }

        Map<String, Set<AbsChannel>> gcm = new HashMap<>();
        for (Channel ch : result.chnl_list) {
            if (ch == null) {
                continue;
            }
            // Hidden channels are left out of the channel list and out of every group.
            if (ch.is_hide > 0) {
                LogHelper.i(TAG, "skip hided channel name=" + ch.chnl_name + ", id=" + ch.chnl_id);
                continue;
            }
            HomedChannel hch = new HomedChannel(ch);
            hch.loadDeliveryInfo();

            if (begin != null) {
                hch.setChannelNumber(begin++);
            }

            LogHelper.i(TAG, "getAllChannels chnl_name=" +
                    hch.getChannelName() + ", chnl_num=" +
                    hch.getChannelNumber() + "serviceId=" +
                    hch.serviceId + ",channelid:" + hch.getChannelId() + " ," +
                    "hch.originChannelName:" + hch.getOriginChannelName());

            chList.add(hch);

            // Group keys come from the label plus sub_type, e.g. label "1|2" and sub_type 3 give
            // keys "1", "2" and "3". The HashSet drops repeated keys, and each group's
            // LinkedHashSet keeps scan order.
            String[] secs = (ch.label + "|" + ch.sub_type).split("\\|");
            Set<String> gSet = new HashSet<>(Arrays.asList(secs));
            for (String s : gSet) {
                Set<AbsChannel> set = gcm.get(s);
                if (set == null) {
                    gcm.put(s, set = new LinkedHashSet<>());
                }
                set.add(hch);
            }
        }
        // The new lists are assigned only after the loop, so readers never see a half-built list;
        // populateMaps runs after the swap and before the spec_info lookups, which go through the
        // same data source.
        mChannels = chList;
        mGroupChannelMap = gcm;
        getChannelSource().populateMaps();
        // Each spec_info map with a numeric service_id and a frequency string is matched to a
        // channel, and all of the map's entries are merged into that channel's extra map. A bad
        // entry, such as a non-numeric frequency, is logged and the remaining entries still run.
        if (result.spec_info instanceof List) {
            List<?> list = (List<?>)result.spec_info;
            for (Object o : list) {
                if (o instanceof Map) {
                    try {
                        Map<String, Object> map = (Map) o;
                        int serviceId = ((Number) map.get("service_id")).intValue();
                        String frequency = (String) map.get("frequency");
                        AbsChannel ch = getChannelSource().getChannelByFrequencyServiceId(Long.parseLong(frequency), serviceId);
                        if (ch != null) {
                            if (ch.extra == null) {
                                ch.extra = new HashMap<>();
                            }
                            ch.extra.putAll(map);
                        } else {
                            Log.d(TAG, "processLocalChannels: spec_info can't find channel for frequency="
                                    + frequency + ", serviceId=" + serviceId);
                        }
                    } catch (Throwable t) {
                        Log.w(TAG, "processLocalChannels: spec_info failed for " + o, t);
                    }
                }
            }
        }
        Log.d(TAG, "processLocalChannels: isActive = " + isActive);
        if (isActive) {
            OttoUtils.postOnUiThread(new ChannelDataSource.OttoChannelSourceEvent(getChannelSource(), true));
        }
    }

    /**
     * Posts the same event as a successful load so listeners refresh, though the lists keep their
     * previous contents.
     */
    private void notifyEmptyChannelList() {
        if (isActive) {
            OttoUtils.postOnUiThread(new ChannelDataSource.OttoChannelSourceEvent(getChannelSource(), true));
        }
    }

    @Override
    public void initCtx(Context ctx) {
        super.initCtx(ctx);
        isActive = true;
        // Skips a new load while one is queued or running; the active flag is still set, so that
        // load's result will be posted.
        if (!isUpdatingChannels) {
            loadLocalSearchData();
        }
    }

    @Override
    public void onPause() {
        // Cleared before the parent pauses, so a load that finishes meanwhile posts nothing.
        isActive = false;
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Drops loads not yet started; a load already running still completes, but the thread then
        // stops, so no later post can run.
        workHandler.removeCallbacksAndMessages(null);
        workThread.quit();
        super.onDestroy();
    }

    @Override
    public ChannelDataSource getChannelSource() {
        return cds;
    }

    @Override
    public EPGDataSource getEpgSource() {
        return eds;
    }

    @Override
    public BussinessDataSource getBusinessSource() {
        return bds;
    }
}
