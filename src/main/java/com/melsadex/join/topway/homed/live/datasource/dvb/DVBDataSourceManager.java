/*
 * Supplies DVB channel data from a navigation fragment. init creates the DVBChannelDataSource and
 * obtains a NaviInterface from a NaviFragment attached to the activity. When the navi layer
 * reports onNaviUpdated, initChannelData rebuilds the valid groups and channels, the channel
 * source is notified, and loadGroupChannels links each group to its channels. The lists shared
 * with DVBChannelDataSource are rebuilt in place, and channel numbers are reassigned per type,
 * which the lookups by number depend on.
 */
package com.melsadex.join.topway.homed.live.datasource.dvb;

import android.app.Activity;
import android.util.Log;

import cn.melsadex.android.LogHelper;

import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.topway.homed.live.datasource.AbsChannel;
import com.melsadex.join.topway.homed.live.datasource.AbsChannelGroup;
import com.melsadex.join.topway.homed.live.datasource.BussinessDataSource;
import com.melsadex.join.topway.homed.live.datasource.ChannelDataSource;
import com.melsadex.join.topway.homed.live.datasource.DataSourceManager;
import com.melsadex.join.topway.homed.live.datasource.EPGDataSource;
import com.melsadex.join.topway.homed.live.manager.DataManager;
import com.melsadex.join.topway.homed.live.manager.IManager;
import com.melsadex.join.topway.homed.live.navi.DatabaseObjects;
import com.melsadex.join.topway.homed.live.navi.NaviCallback;
import com.melsadex.join.topway.homed.live.navi.NaviFragment;
import com.melsadex.join.topway.homed.live.navi.NaviInterface;

import velririx.toolkit.db.DatabaseObjectification;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class DVBDataSourceManager extends DataSourceManager {

    static final String TAG = DVBDataSourceManager.class.getSimpleName();

    DVBChannelDataSource mChannelSource;
    NaviInterface mNaviInterface;
    protected final List<AbsChannelGroup> mGroups = new ArrayList<>();
    protected final List<AbsChannel> mTotalChannels = new ArrayList<>();
    protected final List<AbsChannel> mCircleChannels = new ArrayList<>();
    /**
     * Read-only view over mTotalChannels, reassigned on each reload;
     * DVBChannelDataSource.getAllChannels returns it.
     */
    protected List<AbsChannel> mFinalChannels = new ArrayList<>();
    public final HashMap<DatabaseObjectification.ChannelKey, DatabaseObjectification.Program[]> mPFMap = new HashMap<>();

    protected IManager activity;
    protected DataManager.CallBack mCallBack;

    NaviCallback mNaviCallback = new NaviCallback() {

        @Override
        public void onShiftUpdated() {
            LogHelper.i(TAG, "onShiftUpdated");
        }

        @Override
        public void onPresentFollowUpdated() {
            LogHelper.i(TAG, "onPresentFollowUpdated");
        }

        @Override
        public void onNaviUpdated() {
            LogHelper.i(TAG, "onNaviUpdated");
            // 重新加载频道数据
            initChannelData();
            mChannelSource.notifyDataSourceReady(false);
            loadGroupChannels();
        }

        @Override
        public void onGuideUpdated(DatabaseObjectification.ChannelKey key) {
            LogHelper.i(TAG, "onGuideUpdated");
        }

        @Override
        public void onCommitGroupError(String error) {
            LogHelper.i(TAG, "onCommitGroupError name = " + error);
        }
    };

    @Override
    public AbsChannel getLiveChannelByNumber(int inputNumber) {
        // After resortChannel, numbers restart at 1 for each type, so several channels can share a
        // number. The first in list order wins, which is the one with the lowest type since the
        // list is sorted by type.
        int N = mFinalChannels.size();
        for (int i = 0; i < N; i++) {
            if (mFinalChannels.get(i).getChannelNumber() == inputNumber) {
                return mFinalChannels.get(i);
            }
        }
        return null;
    }


    @Override
    public AbsChannel jumpToTarget(AbsChannel play, int index) {
        Log.i("jumptrace", "jumpToTarget" + index);

        // Scans all channels for the given number. When the match has the same number as play,
        // play itself is returned. The result is null when no channel carries that number.
        List<AbsChannel> currentChannels = mChannelSource.getAllChannels();

        for (int i = 0; i < currentChannels.size(); i++) {
            if (currentChannels.get(i).getChannelNumber() == index) {

                if (currentChannels.get(i).getChannelNumber() != play.getChannelNumber()) {
                    Log.i("jumptrace", "jump success" + i);
                    return currentChannels.get(i);
                } else {
                    return play;
                }
            }
        }
        return null;
    }

    @Override
    public AbsChannel caculateChannelChange(int offset, long circle, AbsChannel play) {
        // An empty or null list gives null, and a single channel gives play.
        List<AbsChannel> currentChannels = mChannelSource.getAllChannels();

        if (currentChannels != null && currentChannels.size() > 0) {
            int lenght = currentChannels.size();
            if (lenght > 1) {
                int index = currentChannels.indexOf(play);

                // Takes one wrapped step of size offset per pass and normally stops after the
                // first step. Only in the circle mode tested below does it keep stepping past
                // channels of service type 2. It gives up after one step per channel and returns
                // wherever it stopped. For example, with 4 channels, play at index 3 and offset 1,
                // the index 4 becomes 4 % 4 = 0.
                for (int i = 0; i < lenght; i++) {
                    index += offset;
                    if (index < 0) {
                        index = (lenght + index) % lenght;
                    }
                    if (index > lenght - 1) {
                        index = index % lenght;
                    }
                    // 该循环模式下跳过服务类型为2的频道
                    if (circle == 2147483642L && currentChannels.get(index).getServiceType() == 2)
                        continue;
                    break;
                }

                return currentChannels.get(index);
            }
            return play;
        }
        return null;
    }

    @Override
    public void init(Activity ctx) {
        mChannelSource = new DVBChannelDataSource(this);
        // Reuses a NaviFragment already added under its class name. Otherwise it adds one and runs
        // executePendingTransactions, so the fragment is attached before getNaviInterface is
        // called.
        NaviFragment navi = (NaviFragment) ctx.getFragmentManager().findFragmentByTag(NaviFragment.class.getName());
        if (navi == null) {
            navi = NaviFragment.createInstance();
            ctx.getFragmentManager().beginTransaction().add(navi, NaviFragment.class.getName()).commit();
            ctx.getFragmentManager().executePendingTransactions();
        }
        // Registers mNaviCallback, so later navi updates drive the reloads.
        mNaviInterface = navi.getNaviInterface(mNaviCallback);

    }

    protected void loadGroupChannels() {
        for (AbsChannelGroup g : mGroups) {
            DVBGroup dg = (DVBGroup) g;

            // Each group key is matched against DVBChannel ids, which are the key's string form.
            // Keys with no valid channel are skipped, and the group's list is replaced rather than
            // appended to.
            List<DatabaseObjectification.ChannelKey> keys = dg.liveGroup.getChannelKeys();
            List<AbsChannel> channels = new ArrayList<>();

            for (DatabaseObjectification.ChannelKey k : keys) {
                AbsChannel ch = mChannelSource.getChannelByID(k.toString());
                DVBChannel dch = (DVBChannel) ch;

                if (ch != null) {
                    channels.add(ch);
                    // Also records the back-link that getGroupForChannel reads.
                    dch.groups.add(g);
                }
            }
            dg.channels = channels;
        }
    }


    @Override
    public ChannelDataSource getChannelSource() {
        return mChannelSource;
    }

    @Override
    public EPGDataSource getEpgSource() {
        return null;
    }

    @Override
    public BussinessDataSource getBusinessSource() {
        return null;
    }

    protected void initChannelData() {
        LogHelper.i(TAG, "initChannelData");

        // The lists are cleared in place because DVBChannelDataSource and mFinalChannels refer to
        // these same objects.
        mTotalChannels.clear();
        mCircleChannels.clear();
        mGroups.clear();

        // 添加分组
        List<DatabaseObjects.LiveGroup> gs = mNaviInterface.getGroups();
        int g_lenght = gs.size();

        for (int i = 0; i < g_lenght; i++) {
            DatabaseObjects.LiveGroup entry = gs.get(i);

            // Groups whose name is missing or contains an underscore are dropped, and only kept
            // groups take part in tagging below.
            if (isValidGroup(entry)) {
                mGroups.add(new DVBGroup(entry));
                LogHelper.i("add gorup : id = " + entry.getId() + ", name =" + entry.getName());
            } else {
                LogHelper.i("drop invalid gorup : id = " + entry.getId() + ", name =" + entry.getName());
            }
        }
        final int GROUP_LENGHT = mGroups.size();

        synchronized (mTotalChannels) {
            List<DatabaseObjects.LiveChannel> raw = mNaviInterface.getNumberedChannels();
            final int N = raw.size();
            LogHelper.i("raw channel size :" + N);

            for (int i = 0; i < N; i++) {
                DatabaseObjects.LiveChannel entry = raw.get(i);
                DVBChannel channel = new DVBChannel(entry);

                if (isValidChannel(entry)) {
                    // Tags the channel with the first kept group whose key list contains its key.
                    for (int j = 0; j < GROUP_LENGHT; j++) {
                        if (((DVBGroup) mGroups.get(j)).liveGroup.getChannelKeys().contains(entry.getChannelKey())) {
                            entry.setTag(mGroups.get(j));
                            break;
                        }
                    }


                    if (entry.getTag() instanceof DatabaseObjects.LiveGroup
                            && (HomedDataManager.getDeviceType() != 2
                            || entry.getType() == 4081)) {
                        mCircleChannels.add(channel);
                    }

                    // Invalid channels are left out of mTotalChannels entirely.
                    mTotalChannels.add(channel);
                }
            }
        }

        // Renumbering happens before mFinalChannels is published.
        resortChannel();
        mFinalChannels = Collections.unmodifiableList(mTotalChannels);

        // 排序循环channel
        Collections.sort(mCircleChannels, new NumberComparator());
        LogHelper.i("序号              频道号            频率         TsID       ServiceID       频道名");
        for (int i = 0; i < mCircleChannels.size(); i++) {
            LogHelper.i(i + "    " + mCircleChannels.get(i).getChannelNumber() + "   " + mCircleChannels.get(i).getFrequency() + "   " + mCircleChannels.get(i).getTsId() + "   "
                    + mCircleChannels.get(i).getServiceId() + "   " + mCircleChannels.get(i).getChannelName());
        }
        LogHelper.i("------------------------------>");
        LogHelper.i("" + mCircleChannels.size());
        LogHelper.i("------------------------------>");

    }

    /**
     * 按类型排序，并在每种类型内从1开始重新编号
     */
    protected void resortChannel() {
        // Collections.sort is stable, so channels keep their navi order within each type. For
        // types 1, 1, 3 the numbers become 1, 2, 1.
        Collections.sort(mTotalChannels, (lhs, rhs) -> lhs.getType() - rhs.getType());
        final int N = mTotalChannels.size();
        int lastType = 0;
        int num = 1;
        for (int i = 0; i < N; i++) {
            DatabaseObjects.LiveChannel liveChannel = ((DVBChannel) mTotalChannels.get(i)).liveChannel;
            if (liveChannel.getType() != lastType) {
                lastType = liveChannel.getType();
                num = 1;
            }
            liveChannel.setChannelNumber(num++);
        }
    }

    protected boolean isValidGroup(DatabaseObjects.LiveGroup group) {
        return group != null && group.getName() != null && !group.getName().contains("_");
    }

    protected boolean isValidChannel(DatabaseObjects.LiveChannel channel) {
        if (channel == null) {
            return false;
        }

        // On device type 2, only channels of type 4081 or 4083 are kept; on other devices, any
        // non-null channel is kept.
        if (HomedDataManager.getDeviceType() == 2) {
            return channel.getType() == 4081 || channel.getType() == 4083;
        }
        return true;
    }

    /**
     * Orders channels by ascending channel number; arguments must be AbsChannel or the cast
     * throws.
     */
    public static class NumberComparator implements Comparator<Object> {
        @Override
        public int compare(Object arg0, Object arg1) {
            AbsChannel channel0 = (AbsChannel) arg0;
            AbsChannel channel1 = (AbsChannel) arg1;
            return channel0.getChannelNumber() - channel1.getChannelNumber();
        }
    }
}
