/*
 * Defines the main playback contract: selecting live, VOD and advised streams, program guide
 * queries, display and volume, time-shift control, CA password and DRM setup, session loosening,
 * properties, stream and signal sync, and release. CA mail handling is reached through
 * getPlayCaImp.
 */
package com.melsadex.join.topway.homed.live.homedplay;

import android.view.View;

import com.melsadex.join.mediaplayer.SharedVideoSurfaceHost;

import velririx.toolkit.db.DatabaseObjectification;

public interface HomedPlayInterface {
    /**
     * Bit flags: SHIFT_FLAG_IP_0 is 16 and SHIFT_FLAG_IP_1 is 32. They are distinct bits, so
     * OR-ing both gives 48.
     */
    public static final int SHIFT_FLAG_IP_0 = 1 << 4;
    public static final int SHIFT_FLAG_IP_1 = 1 << 5;

    // 播放主接口

    public void setVideoSurfaceHost(SharedVideoSurfaceHost host, String tag);

    /**
     * The three select overloads differ in the channel handle type, long or String, and in their
     * trailing arguments: either an int hd, or an audio PID string with an int video PID.
     */
    public void select(String url,long channel_handle,int startPos,int endPos,int profile);
    public void select4vod(String url,int startPos,int endPos,int profile);
    public void select(String url,long channel_handle,int startPos,int endPos,int profile,int hd);
    public void select(String url,String channel_handle,int startPos,String audioPid,int videoPid);
    public void advice(String chid, String url, long channel_handle, int time, int width, int height);

    public void observeProgramGuide(DatabaseObjectification.ChannelKey channelKey, long channel_handle);
    public void getPresentAndFollow(DatabaseObjectification.ChannelKey channelKey);

    public void setDisplay(int x,int y,int width,int height);
    public void setVolume(float volume);

    public void shift(String chid,int startPos,int endPos,int profile);
    public void shiftSeek(long position);
    public void shiftErrorOnLive(int param1,String param2);
    public void shiftPause(String chid);
    public void shiftStop();
    public void shiftStop(int useDVBC);

    // CA
    public void checkPassword(String password);
    public void setDrmParams(String js);

    // CA邮件的接口
    public HomedPlayCaInterface  getPlayCaImp();

    // 内部标识性
    public void setLoosen(boolean val);
    public void setProgramFlags(int flags);

    // 内部资源杀手
    public void loosenAllSession(boolean recording,boolean priority);

    // 视图
    public View getWidgetView();

    // 内部机制变量
    public static final String PROP_ERROR_INTENT="error_intent";
    /**
     * setProp takes an int and a string field, while getProp looks up by string key, so the two do
     * not form a symmetric get and set pair.
     */
    public  void setProp(int param,String field);
    public String getProp(String key);

    public void syncStreamInfo(long channel_handle,int source);
    public void syncSignalStatus();
    public void release();
}
