/*
 * Abstract channel catalogue: subclasses supply all channels, groups and group membership, and
 * this class builds lookup indexes from them and announces readiness on the Otto bus.
 * notifyDataSourceReady calls populateMaps, which clears and refills the id, frequency/service,
 * service-id, group-id and group-name maps, special channels first, before the ready event is
 * posted. Lookups by id, service id, frequency pair and group read those maps, so they find
 * nothing before a populate; lookups by name, number and service type scan getAllChannels
 * directly. init registers a producer that hands the last sticky event to new subscribers, and
 * onDestroy unregisters it.
 */
package com.melsadex.join.topway.homed.live.datasource;

import android.text.TextUtils;
import android.util.Log;

import cn.melsadex.android.LogHelper;
import cn.melsadex.android.otto.OttoUtils;

import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.squareup.otto.Produce;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 频道获取类，提供频道列表获取和查询.
 */
public abstract class ChannelDataSource {
    static final String TAG = ChannelDataSource.class.getSimpleName();

    /**
     * Subscribers to OttoChannelSourceEvent that register later get mEvent at once; it stays null
     * until a sticky notify and is reset by clearDataSourceReadyEvent.
     */
    protected Object mOttoProducer = new Object() {
        @Produce
        public OttoChannelSourceEvent getOttoDataSourceEvent() {
            return mEvent;
        }
    };

    public static class DVBKey {
        public DVBKey(long frequency, int serviceId) {
            this.frequency = frequency;
            this.serviceId = serviceId;
        }

        public long frequency;
        public int serviceId;

        @Override
        public boolean equals(Object o) {
            if (o instanceof DVBKey) {
                DVBKey key = (DVBKey) o;
                return frequency == key.frequency && serviceId == key.serviceId;
            }
            return super.equals(o);
        }

        @Override
        public int hashCode() {
            // Hashes the text form, e.g. frequency 1000 and service 5 hash "1000.5", so keys equal
            // by value always hash alike.
            return (frequency + "." + serviceId).hashCode();
        }
    }

    /**
     * One channel may appear under its id, external id, original id and VOD id; a later channel
     * with the same key replaces the earlier one.
     */
    protected Map<String, AbsChannel> mChannelIdMap = new LinkedHashMap<String, AbsChannel>();
    protected Map<DVBKey, AbsChannel> mFreqServiceMap = new LinkedHashMap<DVBKey, AbsChannel>();
    /**
     * Unlike the id map, every channel sharing a service id is kept, in insertion order, so
     * duplicates are listed rather than overwritten.
     */
    protected Map<Integer, List<AbsChannel>> mServiceMap = new LinkedHashMap<Integer, List<AbsChannel>>();
    protected Map<String, AbsChannelGroup> mGroupIdMap = new LinkedHashMap<String, AbsChannelGroup>();
    protected Map<String, AbsChannelGroup> mGroupNameMap = new LinkedHashMap<String, AbsChannelGroup>();
    protected final List<AbsChannel> emptyChannels = new ArrayList<AbsChannel>();
    protected final List<AbsChannelGroup> emptyGroups = new ArrayList<AbsChannelGroup>();

    public static class OttoChannelSourceEvent {
        public OttoChannelSourceEvent(ChannelDataSource source, boolean isExternal) {
            this.source = source;
            this.isExternal = isExternal;
        }

        public OttoChannelSourceEvent(ChannelDataSource source) {
            this(source, false);
        }

        public boolean isExternal = false;

        public ChannelDataSource source;
    }

    /**
     * 获取全部频道
     */
    public abstract List<AbsChannel> getAllChannels();

    public abstract List<AbsChannel> getChannelByGroup(AbsChannelGroup group);

    /**
     * Last sticky ready event handed out by the producer; null means nothing is replayed to new
     * subscribers.
     */
    protected OttoChannelSourceEvent mEvent;

    boolean isRegistered = false;

    /**
     * 初始化DataSource, 注册到Otto总线
     */
    public void init() {
        // The flag makes repeated init calls harmless and pairs each registration with one
        // unregister in onDestroy.
        if (!isRegistered) {
            Log.d(TAG, "register producer: " + mOttoProducer);
            OttoUtils.getBus().register(mOttoProducer);
            isRegistered = true;
        }
    }

    public void onDestroy() {
        if (isRegistered) {
            Log.d(TAG, "unregister producer: " + mOttoProducer);
            OttoUtils.getBus().unregister(mOttoProducer);
            isRegistered = false;
        }
    }

    public abstract List<AbsChannelGroup> getChannelGroups();

    public abstract List<AbsChannelGroup> getGroupForChannel(AbsChannel channel);

    public void clearDataSourceReadyEvent() {
        mEvent = null;
    }

    /**
     * Indexes are rebuilt before posting so subscribers see fresh lookups; with sticky true the
     * event is also kept in mEvent for the producer, otherwise only current subscribers get it.
     */
    public void notifyDataSourceReady(boolean sticky) {
        populateMaps();
        if (sticky) {
            OttoUtils.postOnUiThread(mEvent = new OttoChannelSourceEvent(this));
        } else {
            OttoUtils.postOnUiThread(new OttoChannelSourceEvent(this));
        }
        Log.d(TAG, "notifyDataSourceReady end");
    }

    /**
     * Special channels are saved first, so a regular channel with the same id or frequency pair
     * overwrites them in those maps but comes after them in a service-id list.
     */
    public synchronized void populateMaps() {
        LogHelper.i(TAG, "populateMaps");
        mChannelIdMap.clear();
        mFreqServiceMap.clear();
        mServiceMap.clear();
        mGroupIdMap.clear();
        mGroupNameMap.clear();
        List<AbsChannel> spec = getSpecialChannels();
        for (AbsChannel ch : spec) {
            saveToMap(ch);
        }

        for (AbsChannel ch : getAllChannels()) {
            saveToMap(ch);
        }

        for (AbsChannelGroup gp : getChannelGroups()) {
            mGroupIdMap.put(gp.getGroupId(), gp);
            mGroupNameMap.put(gp.getGroupName(), gp);
            // Membership is fetched only to log its size; it is not stored, and a later group with
            // an existing name replaces it in the name map.
            List<AbsChannel> vvvv = getChannelByGroup(gp);
            Log.d(TAG, "populateMaps group " + gp.getGroupId() + "/" + gp.getGroupName()
                    + ", channel count =" + (vvvv != null ? vvvv.size() : 0));
        }
        LogHelper.i(TAG, "populateMaps done");
    }

    public void saveToMap(AbsChannel ch) {
        // e.g. channel "10" wrapping "E10" with original id "O10" is reachable by all three ids;
        // unwrapped, the external id equals the own id and the second put repeats the first.
        mChannelIdMap.put(ch.getChannelId(), ch);
        String extId = ch.getExtChannelId();
        if (extId != null)
            mChannelIdMap.put(extId, ch);
        String orgId = ch.getChannelOriginalId();
        if (!TextUtils.isEmpty(orgId))
            mChannelIdMap.put(orgId, ch);
        String vodId = ch.getChannelOriginalVodId();
        // Skipped when equal to the original id, which is the base-class default, so one key is
        // not written twice.
        if (!TextUtils.isEmpty(vodId) && !TextUtils.equals(vodId, orgId))
            mChannelIdMap.put(vodId, ch);

        long freq = ch.getOriginFrequency();
        int serviceId = ch.getOriginServiceId();
        mFreqServiceMap.put(new DVBKey(freq, serviceId), ch);

        // The first channel for a service id starts a new list; later ones are appended and logged
        // against the first.
        if (!mServiceMap.containsKey(serviceId)) {
            List<AbsChannel> chx = new ArrayList<AbsChannel>();
            chx.add(ch);
            mServiceMap.put(serviceId, chx);
        } else {
            List<AbsChannel> chx = mServiceMap.get(serviceId);
            chx.add(ch);
            AbsChannel vv = chx.get(0);
            LogHelper.i(TAG, "duplicate serviceId for: " + ch.getChannelName() + ", "
                    + vv.getChannelName() + ", serviceId=" + serviceId);
        }
    }

    /**
     * 根据频道ID获取频道
     */
    public AbsChannel getChannelByID(String channelId) {
        // Reads only the index filled by populateMaps; a miss is logged with the map size only
        // when the IPTV function is enabled.
        AbsChannel absChannel = mChannelIdMap.get(channelId);
        LogHelper.i(TAG, "getChannelByID channelId = " + channelId + ", absChannel = "
                + absChannel);
        if (absChannel == null && BusinessConfig.sEnableIPTVFunction) {
            LogHelper.i(TAG, "getChannelByID failed channelId = " + channelId + ", size = "
                    + mChannelIdMap.size());
            return null;
        } else {
            return absChannel;
        }
    }

    public AbsChannel getChannelByName(String name) {
        // Returns the first channel in list order whose own or origin name matches, or whose
        // directly wrapped channel's name matches.
        if (name == null)
            return null;
        for (AbsChannel ch : getAllChannels()) {

            if (TextUtils.equals(ch.getChannelName(), name)
                    || TextUtils.equals(ch.getOriginChannelName(), name)) {
                return ch;
            } else if (ch.getExternalChannel() != null
                    && TextUtils.equals(ch.getExternalChannel().getChannelName(), name)) {
                return ch;
            }
        }
        return null;
    }

    public AbsChannel getChannelByNumber(int channel_number) {
        // Linear scan, so with duplicate numbers the earliest channel from getAllChannels wins.
        for (AbsChannel ch : getAllChannels()) {
            if (ch.getChannelNumber() == channel_number) {
                return ch;
            }
        }
        return null;
    }

    public AbsChannel getChannelByServiceID(int service_id) {
        // The first channel saved for the service id, which is a special channel when one shares
        // it.
        List<AbsChannel> vv = mServiceMap.get(service_id);
        if (vv == null || vv.size() == 0) {
            return null;
        } else {
            return vv.get(0);
        }
    }

    public AbsChannel getChannelByTsServiceId(int ts_id, int service_id) {
        // Narrows the service-id list by transport stream id; null when no channel in it has that
        // ts id.
        List<AbsChannel> vv = mServiceMap.get(service_id);
        if (vv == null || vv.size() == 0) {
            return null;
        } else {
            for (AbsChannel track : vv) {
                if (track.getTsId() == ts_id) {
                    return track;
                }
            }
            return null;
        }
    }

    public AbsChannel getChannelByServiceTypeAndNumber(int service_type, int channel_number) {
        List<AbsChannel> channels = getChannelByServiceType(service_type);
        for (AbsChannel ch : channels) {
            if (ch.getChannelNumber() == channel_number) {
                return ch;
            }
        }
        return null;
    }

    /**
     * 获取与指定业务类型兼容的频道
     */
    public List<AbsChannel> getChannelByServiceType(int serviceType) {
        // Always a new list, empty when there are no channels; compatibility is decided by
        // HomedDataManager rather than by equality.
        List<AbsChannel> ret = new ArrayList<AbsChannel>();
        List<AbsChannel> chas = getAllChannels();
        if (chas != null && chas.size() > 0) {
            for (AbsChannel ch : chas) {
                if (HomedDataManager.isCompatibleServiceType(ch.getServiceType(), serviceType)) {
                    ret.add(ch);
                }
            }
        }
        return ret;
    }

    public AbsChannel getChannelByFrequencyServiceId(long freq, int service_id) {
        // A fresh key works because DVBKey compares by value; e.g. (1000, 5) finds the channel
        // saved under origin frequency 1000 and service 5.
        return mFreqServiceMap.get(new DVBKey(freq, service_id));
    }

    public AbsChannelGroup getGroupById(String groupId) {
        return mGroupIdMap.get(groupId);
    }

    public AbsChannelGroup getGroupByName(String groupName) {
        return mGroupNameMap.get(groupName);
    }

    public List<AbsChannel> getChannelByGroup(String groupId) {
        // An unknown id passes a null group on to the subclass overload.
        AbsChannelGroup group = getGroupById(groupId);
        return getChannelByGroup(group);
    }

    public List<AbsChannel> getSpecialChannels() {
        // Empty by default; channels returned here are indexed ahead of the regular ones.
        return Collections.emptyList();
    }

    public List<AbsChannel> getRankChannels(int channelCount) {
        return emptyChannels;
    }

}
