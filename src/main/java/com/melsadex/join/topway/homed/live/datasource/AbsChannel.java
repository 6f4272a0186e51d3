/*
 * Abstract channel model that concrete sources fill in through the abstract getters, while most
 * optional features fall back to neutral defaults such as null, -1 or 0. A channel may wrap an
 * external channel, and DVB presence, extra data, the external id and present/following updates
 * are resolved by looking through that wrapped channel. Identity is the pair of channel id and
 * service id, so equals and hashCode need getChannelId to be non-null. Play URLs, 4K detection and
 * scheme URLs for DVB are delegated to the operator app reached through StbApp.
 */
package com.melsadex.join.topway.homed.live.datasource;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import cn.melsadex.android.util.IntentUtils;

import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.sdk.IChannel;

import velririx.toolkit.db.DatabaseObjectification;

import java.util.Map;

public abstract class AbsChannel extends BaseObject implements IChannel {
    @Override
    public abstract String getChannelId();

    @Override
    public abstract String getChannelName();

    @Override
    public abstract int getChannelNumber();

    public abstract void setChannelNumber(int channel_number);

    public abstract int getTsId();

    @Override
    public abstract long getFrequency();

    @Override
    public abstract int getServiceId();

    @Override
    public abstract int getServiceType();

    public abstract int getType();

    public abstract void setChannelTsTv(int is_tv);

    public boolean isDVBChannel = false;

    public int min_shift_time;

    public String subType;
    public String subTypeName;

    // for dvb channel extend
    protected AbsChannel externalChannel; // for virtual dvb channel

    public AbsChannel getExternalChannel() {
        return externalChannel;
    }

    public void setExternalChannel(AbsChannel chs) {
        this.externalChannel = chs;
    }

    /**
     * True if this channel is DVB or its directly wrapped channel is; only one level of wrapping
     * is checked, since the wrapper's field is read rather than its hasDvbChannel.
     */
    public boolean hasDvbChannel() {
        return isDVBChannel
                || (externalChannel != null && externalChannel.isDVBChannel);
    }

    public Map<String, Object> extra;

    /**
     * The own map wins; when it is null the lookup recurses down the external-channel chain, and
     * with no wrapped channel the result is null.
     */
    public Map<String, Object> getExtra() {
        return extra != null ? extra
                : externalChannel != null ? externalChannel.getExtra() : extra;
    }

    @Override
		public String getOriginChannelName() {
        return getChannelName();
    }

    public int getOnId() {
        return -1;
    }

    /**
     * Origin values default to the current ones; ChannelDataSource keys its frequency/service and
     * service-id maps on them, so overriding these moves the channel in those lookups.
     */
    public int getOriginServiceId() {
        return getServiceId();
    }

    public long getOriginFrequency() {
        return getFrequency();
    }
    @Override
    public String getChannelOriginalId() {
        return null;
    }

    /**
     * Defaults to the original id, so saveToMap skips it as a duplicate unless a subclass returns
     * something different.
     */
    public String getChannelOriginalVodId() {
        return getChannelOriginalId();
    }

    public boolean fccEnable = false;

    public int getIsTsTv() {
        return 0;
    }

    public long playTick;
    public long shiftRequestTime;

    /**
     * Follows the wrap chain to its last link and returns that link's id; e.g. A wrapping B
     * returns B's id, while an unwrapped channel returns its own.
     */
    public String getExtChannelId() {
        AbsChannel ext = getExternalChannel();
        return ext != null ? ext.getExtChannelId() : getChannelId();
    }

    public int max_shift_time;

    public String getChannelPrice() {
        return null;
    }

    // for ipanel live play url:

    protected String mIpUrl;

    public int isLock;

    public boolean isVirtualChannel = false;

    public boolean supportBtvPlayback = false;

    public void setIPPlayUrl(String url) {
        this.mIpUrl = url;
    }

    /**
     * The URL stored by setIPPlayUrl is not returned as is; the operator app gets it together with
     * this channel and decides the final value.
     */
    public String getIPPlayUrl() {
        return StbApp.sApp.mOpApp.getExternalChannelIPurl(this, mIpUrl);
    }

    public String getIFrameUrl() {
        return null;
    }


    public String getChannelCode() {
        return null;
    }

    public boolean playHasDvb;

    public int reach_uv;

    public int getAdsGroupNum() {
        return -1;
    }

    @Override
    public boolean equals(Object o) {
        // Both channel id and service id must match, consistent with hashCode below; a null
        // channel id on this side throws.
        if (o instanceof AbsChannel) {
            AbsChannel ac = (AbsChannel) o;
            return getChannelId().equals(ac.getChannelId())
                    && (getServiceId() == ac.getServiceId());
        }
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        // e.g. id "a" (hash 97) with service id 5 gives 102; equal channels always produce equal
        // sums.
        return getChannelId().hashCode() + getServiceId();
    }

    public int getTrialWatchTimeMs() {
        return 0;
    }

    public int getTrialWatchTimes() {
        return 0;
    }

    public int getIsPurchased() {
        return 1;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[name=" + getChannelName() + ", serviceId="
                + getServiceId() + ", id=" + getChannelId() + ", hasDvb=" + hasDvbChannel() + "]";
    }

    public boolean is4K() {
        return StbApp.sApp.mOpApp.is4K(this) ;
    }
    
    public String getUrlByScheme(String scheme) {
        return null;
    }

    public int getDefinition() {
        return -1;
    }

    public String getLiveUrlBy(String scheme) {
        return null;
    }

    public void setDvbPf(DatabaseObjectification.Program present, DatabaseObjectification.Program follow) {
        // Forwarded only to a wrapped DVB-capable channel; without one, the present and following
        // programmes are dropped here.
        if (externalChannel != null && externalChannel.hasDvbChannel()) {
            externalChannel.setDvbPf(present, follow);
        }
    }

    public String getProvider() {
        return null;
    }
    
    public int getVolume(){
    		return -1;
    }
    
    public int getAudioTrack(){
    		return  -1;
    }
    
    public String buildDvbLiveUri(int fflags, int pflags) {
        // e.g. frequency 1000, flags 1 and 2 and service 5 give the query
        // freq=1000&fflags=1&pflags=2&program=5 on the live scheme with an empty authority.
        final Uri.Builder builder = new Uri.Builder();
        builder.scheme("live")
                .authority("")
                .appendQueryParameter("freq", String.valueOf(getFrequency()))
                .appendQueryParameter("fflags", String.valueOf(fflags))
                .appendQueryParameter("pflags", String.valueOf(pflags))
                .appendQueryParameter("program", String.valueOf(getServiceId()));

        String url = StbApp.sApp.mOpApp.getChannelUrlByScheme(this, "dvbHttp");
        if (!TextUtils.isEmpty(url)) {
            builder.appendQueryParameter("httpUrl", url);
        }
        String fUri = StbApp.sApp.mOpApp.getChannelUrlByScheme(this, "frequency");
        String pUri = StbApp.sApp.mOpApp.getChannelUrlByScheme(this, "program");
        // furi and puri are appended only as a pair, so a reader of the URI never gets one without
        // the other; httpUrl above is likewise added only when non-empty.
        if (!TextUtils.isEmpty(fUri) && !TextUtils.isEmpty(pUri)) {
            builder.appendQueryParameter("furi", fUri)
                    .appendQueryParameter("puri", pUri);
        }
        return builder.toString();
    }

    public boolean maybeLaunchVirtualChannel(Context ctx) {
        // Only a channel with service type -1 and a non-empty intent URL is launched, by parsing
        // and running that URL; the run's result is returned, and every other case returns false.
        if (getServiceType() == -1) {
            String intent = getUrlByScheme("intent");
            if (!TextUtils.isEmpty(intent)) {
                return IntentUtils.runIntentUri(ctx, Uri.parse(intent));
            }
        }
        return false;
    }

}
