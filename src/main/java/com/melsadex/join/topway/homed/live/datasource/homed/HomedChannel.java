/*
 * Wraps a server Channel as an AbsChannel for the live player. The constructor copies the lock,
 * shift-time, subtype and ts id fields once and parses the service id. loadDeliveryInfo then
 * splits the channel point into frequency, symbol rate and modulation, and if the service id is
 * still 0 it takes one from the delivery part of the live url. Most getters read the wrapped
 * Channel on each call, but tsId, serviceId and the delivery fields are snapshots taken at
 * construction. getIPPlayUrl rebuilds the play url from the live url and play token every time it
 * is called.
 */
package com.melsadex.join.topway.homed.live.datasource.homed;

import android.net.Uri;
import android.text.TextUtils;

import com.melsadex.join.homed.lib.data.homed.Program;
import com.melsadex.join.homed.lib.data.media.Channel;
import com.melsadex.join.homed.lib.data.utils.UrlUtil;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.topway.homed.live.datasource.AbsChannel;

/**
 * A channel of the Homed server list, wrapping the server's Channel. The DVB delivery fields
 * (frequency, symbol rate, modulation, service id) come from its "delivery://" url, or from the DVB
 * channel it is matched with.
 */
public class HomedChannel extends AbsChannel {
    private static final long serialVersionUID = 4377145281262514917L;

    /**
     * The wrapped server record. Getters read it live, so later changes to it show at once, and
     * setChannelNumber and setChannelTsTv write back into it.
     */
    public Channel homedChannel;
    public long frequency;
    public int serviceId;
    public int symbolRate;
    /**
     * The modulation value, taken from the third field of the channel point; it is 0 when that
     * field is missing or is not a number.
     */
    public int moduration;
    public int tsId;
    /**
     * Nothing in this class changes it, so getServiceType returns 1 unless a caller sets this
     * public field.
     */
    public int serviceType = 1;
    /**
     * Set before any parsing, so a second loadDeliveryInfo call does nothing even when the first
     * one found no channel point.
     */
    private boolean deliveryLoaded;

    public HomedChannel(Channel channel) {
        homedChannel = channel;
        tsId = channel.ts_id;
        isLock = channel.is_lock;
        min_shift_time = channel.min_shift_time;
        max_shift_time = channel.max_shift_time;
        subType = channel.sub_type;
        subTypeName = channel.subtype_name;
        // Becomes 0 when the server's service id is empty or not a number; loadDeliveryInfo then
        // tries the live url instead.
        serviceId = parseInt(channel.getServiceId());
        loadDeliveryInfo();
    }

    public HomedChannel(Program program) {
        this(new Channel(program));
    }

    /**
     * Reads frequency, symbol rate and modulation from the channel point
     * ("frequency.symbolrate.modulation") once.
     */
    public void loadDeliveryInfo() {
        if (deliveryLoaded) {
            return;
        }
        deliveryLoaded = true;
        String point = homedChannel.getChannelPoint();
        if (point != null) {
            String[] fields = point.split("\\.");
            // A point such as "259000.6875.3" gives frequency 259000, symbol rate 6875 and
            // moduration 3. A point of only "259000" leaves the other two at 0.
            frequency = fields.length > 0 ? parseLong(fields[0]) : 0;
            symbolRate = fields.length > 1 ? parseInt(fields[1]) : 0;
            moduration = fields.length > 2 ? parseInt(fields[2]) : 0;
        }
        // Only a zero service id from the constructor is replaced, so a value from the server wins
        // over one found in the live url. If the url yields nothing, the id stays 0.
        if (serviceId == 0) {
            serviceId = parseInt(UrlUtil.getServiceIdFromDelivery(UrlUtil.getDeliveryUrl(homedChannel.livetv_url)));
        }
    }

    /**
     * Casts the long result, so a value outside the int range keeps only its low 32 bits.
     */
    private static int parseInt(String s) {
        return (int) parseLong(s);
    }

    /**
     * Null or empty text gives 0, surrounding spaces are trimmed, and any text that is not a whole
     * number gives 0; for example " 42 " gives 42 and "4a" gives 0.
     */
    private static long parseLong(String s) {
        if (TextUtils.isEmpty(s)) {
            return 0;
        }
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public String getChannelId() {
        return String.valueOf(homedChannel.chnl_id);
    }

    @Override
    public String getChannelName() {
        return homedChannel.chnl_name;
    }

    @Override
    public String getOriginChannelName() {
        // Falls back to the display name when standard_name is null or empty.
        return !TextUtils.isEmpty(homedChannel.standard_name) ? homedChannel.standard_name : homedChannel.chnl_name;
    }

    @Override
    public int getChannelNumber() {
        return homedChannel.chnl_num;
    }

    @Override
    public void setChannelNumber(int channel_number) {
        homedChannel.chnl_num = channel_number;
    }

    @Override
    public int getTsId() {
        return tsId;
    }

    @Override
    public long getFrequency() {
        return frequency;
    }

    @Override
    public int getServiceId() {
        return serviceId;
    }

    @Override
    public int getServiceType() {
        return serviceType;
    }

    @Override
    public int getType() {
        return homedChannel.chnl_type;
    }

    @Override
    public void setChannelTsTv(int is_tv) {
        homedChannel.is_tstv = is_tv;
    }

    @Override
    public int getIsTsTv() {
        return homedChannel.is_tstv;
    }

    @Override
    public String getChannelOriginalId() {
        return homedChannel.original_id;
    }

    @Override
    public String getChannelOriginalVodId() {
        return homedChannel.getOriginalVodId();
    }

    @Override
    public int getIsPurchased() {
        return homedChannel.is_purchased;
    }

    /**
     * The trial of an unpaid channel, from the server's trial_short (seconds).
     */
    @Override
    public int getTrialWatchTimeMs() {
        // Converts seconds to ms; a trial_short of 30 gives 30000.
        return homedChannel.trial_short * 1000;
    }

    @Override
    public int getTrialWatchTimes() {
        return homedChannel.trial_times;
    }

    @Override
    public String getChannelPrice() {
        return homedChannel.price;
    }

    @Override
    public String getIFrameUrl() {
        return homedChannel.iframe_url;
    }

    @Override
    public int getDefinition() {
        return homedChannel.definition;
    }

    @Override
    public String getProvider() {
        return homedChannel.provider_name;
    }

    /**
     * The play url is built from the live urls and the play token on each call, so a new token
     * takes effect at once.
     */
    @Override
    public String getIPPlayUrl() {
        // With a null or empty live url the stored url is left as it was, and the inherited
        // getIPPlayUrl decides the result.
        if (homedChannel.livetv_url != null && !homedChannel.livetv_url.isEmpty()) {
            mIpUrl = HomedDataManager.buildLivePlayUrl(homedChannel.livetv_url, getChannelId(), homedChannel.play_token);
            // The url is also kept on the wrapped Channel, so code holding that object sees the
            // url built last.
            homedChannel._origin_play_url = mIpUrl;
        }
        return super.getIPPlayUrl();
    }

    @Override
    public String getUrlByScheme(String scheme) {
        Uri uri = HomedDataManager.getUriByScheme(homedChannel.livetv_url, scheme);
        // Gives null when no uri of that scheme comes back.
        return uri != null ? uri.toString() : null;
    }

    @Override
    public String getLiveUrlBy(String scheme) {
        return getUrlByScheme(scheme);
    }
}
