/*
 * Default player-extension hooks. create() loads PlayerAppImpl by reflection and falls back to
 * this base on any failure. Most methods do nothing or return null, false or 0 so that callers
 * keep their defaults. getLastLiveChannel does real work: it reads the first row of the live-TV
 * history-channel content provider and turns it into a BasicChannel. A row that cannot be read
 * gives null, and for the DVB player a row with no usable service id also gives null.
 */
package com.melsadex.join.homed.stb;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import cn.melsadex.android.util.IOUtils;

import com.melsadex.join.homed.stb.dvb.BaseLiveContext;
import com.melsadex.join.topway.homed.live.datasource.AbsChannel;
import com.melsadex.join.topway.homed.live.datasource.BasicChannel;
import com.melsadex.join.topway.homed.live.manager.IManager;
import com.melsadex.join.topway.homed.live.manager.impl.BaseUIManagerImpl;

import java.util.HashMap;
import java.util.List;

public class BasePlayerApp {

    /**
     * Codes passed to setPlayerOptions and getPlayerOption; this base ignores them and returns
     * null.
     */
    public interface OptionCode {
        int DVB_USE_TICK_CLOCK = 0x01;
        int DVB_HAS_LIVE_INFO_UPDATE_CALLBACK = 0x02;
        int DVB_PLAY_SERVICE = 0x03;
        int ALLOW_COMPLETE_BY_ELAPSE = 0x04;
    }

    public static BasePlayerApp create() {
        try {
            Class<?> cls = Class.forName("com.melsadex.join.homed.player.PlayerAppImpl");
            return (BasePlayerApp) cls.newInstance();
        } catch (Throwable e) {
            return new BasePlayerApp();
        }
    }

    public void initConfig(IManager manager, HashMap<Integer, BaseUIManagerImpl.UIConfig> config) {

    }

    public void setPlayerOptions(int optionCode, Object... params) {
    }

    public Object getPlayerOption(int optionCode) {
        return null;
    }

    public void onAppCreateBegin(Context appCtx) {
    }

    public void onAppCreateEnd(Context appCtx) {
    }

    public void onAppCreateBg(Context appCtx) {
    }

    public List<AbsChannel> getChannelByGroup(String group) {
        return null;
    }

    public AbsChannel getLastLiveChannel() {
        ContentResolver cr = StbApp.sApp.getContentResolver();
        Cursor cursor = null;
        try {
            cursor = cr.query(Uri.parse("content://tv.ipanel.join.app.tv.watchtv.database.LiveTVProvider/historychannel"), null, null, null, null);
            // A null cursor, when the provider is absent, or an empty table gives null.
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            String name = cursor.getString(cursor.getColumnIndex("name"));
            String fre = cursor.getString(cursor.getColumnIndex("freq"));
            String prog = cursor.getString(cursor.getColumnIndex("prog"));
            String chId = cursor.getString(cursor.getColumnIndex("channel_id"));

            BasicChannel channel = new BasicChannel();
            if (!TextUtils.isEmpty(fre)) {
                // The stored freq is multiplied by 100; e.g. "3070" becomes 307000.
                channel.frequency = Long.parseLong(fre) * 100L;
            }
            if (!TextUtils.isEmpty(prog)) {
                channel.serviceId = Integer.parseInt(prog);
            }
            channel.name = name;
            channel.id = chId;
            // A service id of zero or less, which includes an empty prog when BasicChannel's
            // default is not positive, is rejected only for the DVB player.
            if (channel.serviceId <= 0 && HomedDataManager.isDvbPlayer()) {
                // the DVB player needs a valid service id
                return null;
            }
            return channel;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on every path, including the early returns, so the cursor is always closed.
            IOUtils.closeSilently(cursor);
        }
        return null;
    }

    public BaseLiveContext createLiveContext() {
        return null;
    }

    public int getAudioMode() {
        return 0;
    }

    public boolean setAudioMode(int mode) {
        return false;
    }

    public boolean setTvConfig(String service, String config) {
        return false;
    }

    public String getVodServer() {
        return null;
    }

}
