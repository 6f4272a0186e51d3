/*
 * Defines the contract through which the live-TV code reaches its channel, EPG and business data.
 * Subclasses supply the three sources after init. The remaining methods are hooks with do-nothing
 * or null defaults that a subclass overrides as needed. The default channel stepping in
 * caculateChannelChange is built on getChannelSource, so it only works once a subclass returns a
 * non-null channel source.
 */
package com.melsadex.join.topway.homed.live.datasource;

import android.app.Activity;
import android.content.Context;

import com.melsadex.join.homed.lib.data.media.Channel;

import java.util.List;

public abstract class DataSourceManager {
    /**
     * 初始化数据源
     *
     * @param ctx 当前Activity
     */
    public abstract void init(Activity ctx);

    /**
     * 返回频道数据源，即获取频道列表数据
     *
     * @return 频道数据源
     */
    public abstract ChannelDataSource getChannelSource();

    /**
     * 返回EPG数据源，即获取EPG等数据
     *
     * @return EPG数据源
     */
    public abstract EPGDataSource getEpgSource();

    /**
     * 返回业务类数据源，即导视栏，广告等不便放到前两类数据源之中的数据
     *
     * @return 业务数据源
     */
    public abstract BussinessDataSource getBusinessSource();
    //end 三大类，数据分离


    // start 自定义类别，用于特定区域使用
    public void loadOffLineData(String path) {

    }

    public AbsChannel getLiveChannelByNumber(int inputNumber) {
        return null;
    }

    /**
     * 根据频道号跳到目标频道
     *
     * @param play  当前频道
     * @param index 目标频道号
     * @return 目标频道
     */
    public AbsChannel jumpToTarget(AbsChannel play, int index) {
        return null;
    }

    /**
     * 在同一服务类型的频道中按偏移量循环切换
     *
     * @return 返回下一个频道
     */
    public AbsChannel caculateChannelChange(int offset, long circle, AbsChannel play) {
        // Returns null when nothing is playing, and also when the service type has one channel or
        // none, since there is nothing to step to.
        if (play == null)
            return null;
        List<AbsChannel> currentChannels = getChannelSource().getChannelByServiceType(play.getServiceType());
        if (currentChannels != null && currentChannels.size() > 1) {
            int length = currentChannels.size();
            // Steps within the channels that share play's service type, wrapping at both ends.
            // With 5 channels, index 0 and offset -1 give -1, then (5 + -1) % 5 = 4. Index 4 and
            // offset 2 give 6, then 6 % 5 = 1.
            int index = currentChannels.indexOf(play);
            index += offset;
            if (index < 0) {
                index = (length + index) % length;
            }
            if (index > length - 1) {
                index = index % length;
            }
            return currentChannels.get(index);
        }
        return null;
    }
    //end 自定义类别，用于特定区域使用


    public void maybeHookHomedChannel(Channel channel) {

    }


    /**
     * @param channel 任意类型的频道
     * @return 与时移服务相关的信息
     */
    public Object isShiftChannel(AbsChannel channel) {
        return null;
    }

    public boolean isReady() {
        return true;
    }

    public void initCtx(Context ctx) {

    }

    /**
     * 当程序切换到后台
     */
    public void onPause() {
        getChannelSource().onDestroy();
    }

    /**
     * 当关闭程序时，释放
     */
    public void onDestroy() {

    }

    /**
     * 重置数据源为初始状态
     */
    public void resetData() {

    }

}
