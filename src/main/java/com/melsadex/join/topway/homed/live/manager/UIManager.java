/*
 * Abstract contract for the player's overlay screens. It defines integer UIDs that identify each
 * screen, display durations in milliseconds, and abstract show, hide, key and config operations
 * that subclasses implement. The concrete helpers here are built only from those abstract calls:
 * showUI(uid) forwards null data, hideCurrentUI hides whatever getCurrentUID reports, and
 * setUiDisabled flips a UIConfig flag and then hides the screen. Groups of UIDs collected by
 * addExclusiveUids are kept in a protected list for subclasses to use, and clearExclusiveUids
 * empties it.
 */
package com.melsadex.join.topway.homed.live.manager;

import android.view.KeyEvent;

import com.melsadex.join.topway.homed.live.base.UIFragment;
import com.melsadex.join.topway.homed.live.manager.impl.BaseUIManagerImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public abstract class UIManager {
    /**
     * Durations are in milliseconds, so 5 * 1000 is 5000 ms, or five seconds.
     */
    public static final int DEFAULT_DURATION_OF_SHOW_UI = 5 * 1000;
    public static final int SHIFT_DURATION_OF_SHOW_UI = 5 * 1000;
    public static final int REWATCH_DURATION_OF_SHOW_UI = 2 * 1000;
    public static final int RECOMMEND_DURATION_OF_SHOW_UI = 10 * 1000;

    /**
     * Negative, unlike the millisecond durations around it, so it cannot be mistaken for a real
     * time span; how it is acted on is left to implementations.
     */
    public static final int FOREVER_DURATION_OF_SHOW_UI = -1;
    public static final int TIME_SELECT_DURATION_OF_SHOW_UI = 30 * 1000;
    /**
     * Each inner list is one addExclusiveUids call's varargs array wrapped by Arrays.asList, so it
     * is fixed-size and backed by that array.
     */
    protected List<List<Integer>> mExclusiveUids = new ArrayList<>();

    // notify data changed
    public static final int DATA_CHANGE_FAVORITE = 1001;
    /**
     * The type code, such as DATA_CHANGE_FAVORITE, decides what the untyped value argument holds.
     */
    public abstract void dispatchDataChange(int type, Object value);

    /**
     * 是否是暂停模式
     * @param pause 是否暂停
     */
    public abstract void setPaused(boolean pause);
    public abstract boolean handleKeyEvent(int uid, KeyEvent event);
    public abstract void resetHideTimer();
    public abstract UIFragment getCurrentFragment();
    /**
     * hideCurrentUI treats -1 from this method as "no screen shown".
     */
    public abstract int getCurrentUID();
    public abstract boolean isFragmentAdded(int uid);

    /**
     * 直播节目管理支持Volume、PF、ChannelInfo
     */
    public static final int ID_UI_LIVE_INFO = 13;       // PF+当前+REC
    public static final int ID_UI_LIVE_NUMBER = 14;     // 用户输入频道号
    public static final int ID_UI_SHIFT_QUIT = 15;      // 是否退出时移
    public static final int ID_UI_SOUND_TRACK = 16;     // 音轨选择
    public static final int ID_UI_RECOMMEND = 17;       // 推荐列表
    public static final int ID_UI_LIVE_EPG = 18;
    public static final int ID_UI_TOOL_SHIP = 19;            // 工具箱
    public static final int ID_UI_SHIFT_LOADING = 20;  // 时移正在加载
    public static final int ID_UI_SHIFT_INFO = 21;      // 时移菜单提示+播放控制
    public static final int ID_UI_SHIFT_PAUSE = 22;     // shift_pause
    public static final int ID_UI_SEEK = 23;     // 播放seek
    public static final int ID_UI_SHIFT_PAUSE_NOAD = 24;     // shift_pause_no ad
    public static final int ID_UI_SHIFT_ERROR = 25;     // shift_error
    public static final int ID_UI_WATCH_STATE = 26;     // 直播节目切至试看图标，切至试看剩余时间，切至付费节目等提示
    public static final int ID_UI_CAPTION = 27;         // 字幕
    public static final int ID_UI_OSD = 28;             // 窗口消息提示
    public static final int ID_UI_CROSS = 29;           // 跨列提示
    public static final int ID_UI_PF = 30;              // 节目简介
    public static final int ID_UI_LIVE_CHANNEL_INFO = 31;      // 频道信息，上下频道，上下切换播放，上下切换不播放版本，不带选台，有时移版本
    public static final int ID_UI_LIVE_CHANNEL_GROUP = 32;     // 频道分组选择
    public static final int ID_UI_FAVOROT = 33;         // 添加收藏弹窗
    public static final int ID_UI_CHANNEL_LOCKED = 34;    // 当前频道已经被锁定，是否进行解锁
    public static final int ID_UI_PWD_UNLOCK = 35;      // 按返回，父母锁解锁
    public static final int ID_UI_EVENT_INFO = 36;      // appointment tips
    public static final int ID_UI_COMMENT = 37;         // comment
    public static final int ID_UI_CHOOSE_SERiES = 38;   // 选集
    // 直播功能
    public static final int ID_UI_LIVE_GROUP_CHNL = 61;// 组频道列表
    public static final int ID_UI_LIVE_WEEK_EVENT = 62;// 频道周事件表
    public static final int ID_UI_LIVE_CHANNEL_NOT_PURCHASED = 64;// 提示整个频道未订购
    public static final int ID_UI_LIVE_CHANNEL_MSG = 65;// 频道消息提示
    public static final int ID_UI_LIVE_MSG_CLOSABLE = 66;// 暂无节目单 频道加锁 未订购 购买提示
    public static final int ID_UI_LIVE_MOSAIC = 70;// 智能盒子直播马赛克全景图
    public static final int ID_UI_SPEED_TEST = 71;// 网络测速
    public static final int ID_UI_CHANNEL_LOCKED_OFFLINE = 72;// 弹出频道锁定用户必须授权登录本地信源盒子才能解锁
    public static final int ID_UI_FLOAT_AD = 73;// 直播浮动广告
    public static final int ID_UI_CHILD_LOCKED = 74;// 儿童锁
    public static final int ID_UI_ACTION_MENU = 75;// 圆点菜单
    public static final int ID_UI_LIVE_SIGNAL_DETECT = 76;// 信号检测

    public static final int ID_UI_LIVE_BALANCE_WARNING = 147;// 余额预警
    public static final int ID_UI_LIVE_FIXED_AD = 148;// 定点广告
    public static final int ID_UI_LIVE_PURCHASE_TIP = 150;// 订购提示
    public static final int ID_UI_LIVE_BROADCAST_NAME = 155;// 切台播放频道名称
    public static final int ID_UI_LIVE_PAY = 154;// 智能盒子直播视频看点商城
    public static final int ID_UI_LIVE_VOLUME_BRIGHTNESS = 157;// 智能盒子直播音量
    public static final int ID_UI_DVB_INFO = 50;// dvbinfo调解信息
    public static final int ID_UI_LIVE_PIP = 125; // 画中画
    // VOD
    public static final int ID_UI_VOLUME     = 11;      // 音量+台标
    public static final int ID_UI_VOD_VOLUME_BRIGHTNESS     = 158;           // 音量+亮度
    public static final int ID_UI_VOD_MENU       = 102;         //点播主菜单实现
    public static final int ID_UI_VOD_DETAILS    = 103;       // vod details, 详情包括组件
    public static final int ID_UI_VOD_FUNCTION_MENU = 123; // 功能菜单
    public static final int ID_UI_LIVE_FUNCTION_MENU = 124; // 功能菜单
    public static final int ID_UI_LIVE_SERIES = 126; // 直播电视家系列台选择
    public static final int ID_UI_VOD_SERIES = 127; // 点播电视家系列台选择
    public static final int ID_UI_MAIL = 127; // 邮件
    public static final int ID_UI_VOD_SCREEN_SHOTS = 128; // 点播截图
    public static final int ID_UI_VOD_PLAY_END = 153;
    public static final int ID_UI_VOD_STAR_SEEK_HINT = 130; // 点播开始时长选择
    public static final int ID_UI_VOD_NEXT_HINT = 131; // 点播下一集提示
    public static final int ID_UI_VOD_NOT_PURCHASED = 142; // str_noorderinfo 点播节目未订购情况下提示
    public static final int ID_UI_VOD_COMMENT = 105; // comments //点播评论实现
    public static final int ID_UI_VOD_BUFFERING = 118; // VOD_PLAY缓冲
    public static final int ID_UI_VOD_RECOMMEND  = 101;      // vod recommendation
    public static final int ID_UI_VOD_SHARE  = 104;          //vod share
    public static final int ID_UI_VOD_REWATCH    = 111;  // vod rewatch
    public static final int ID_UI_VOD_BACKSIGN  = 112;   // backsign
    public static final int ID_UI_VOD_BACKSIGN_PAUSE  = 113;   // vod play_pause
    public static final int ID_UI_VOD_PAUSE  = 108;          // vod play_pause
    public static final int ID_UI_VOD_CHOOSE  = 109;
    public static final int ID_UI_VOD_LOADING  = 110;
    public static final int ID_UI_VOD_ERROR  = 117;   // VOD_PLAY_ERROR
    public static final int ID_UI_VOD_SHIFT_INFO = 116;   // shifvod
    public static final int ID_UI_VOD_TRY_WATCH_TIP = 119;  // vod 试看提示
    public static final int ID_UI_VOD_TRY_WATCH_OVER = 120;    // vod 试看结束
    public static final int ID_UI_VOD_WATCH = 121;
    public static final int ID_UI_VOD_PAY  = 122;            // vod 付费
    public static final int ID_UI_VOD_PURCHASE_TIP = 152;//vod 订购提示
    public static final int ID_UI_VOD_VOTE  = 151;   // 投票
    public static final int ID_UI_VOD_END_PLAY_RECOMMEND = 145; //vod停止播放的推荐界面
    public static final int ID_UI_VOD_SHORT_VIDEO_LIST = 144; // 短视频
    public static final int ID_UI_STAR_RECOGNITION = 143; //明星识别
    public static final int ID_UI_SHANDONG_GQCX = 136; //山东高清超享
    public static final int ID_UI_SHANDONG_LIST_AD = 137; //山东列表广告
    public static final int ID_UI_VOD_AD_PLAY = 135; // vod开始播放前广告（不用进度条）
    public static final int ID_UI_LIVE_SETTING_MSG = 140; //直播回看设置菜单提示
    public static final int ID_UI_LIVE_TEEVEE_MSG = 141;
    public static final int ID_UI_LIVE_TRY_WATCH_TIP = 138;
    public static final int ID_UI_DOLBY = 159;
    public static final int ID_UI_SHIFT_HELP = 51;
    public static final int ID_UI_VOD_SPECIAL_SUBJECT = 146; //专题视频
    public static final int ID_EXIT_CONFIRM = 41;   // VOD_PLAY播放退出确认
    public static final int ID_UI_VOD_SHIFT  = 106;
    public static final int ID_UI_VOD_OVER  = 107;           // vod end
    public static final int ID_UI_OPTIONS = 43;
    public static final int ID_UI_PICTURE_CHANNELS = 40;
    public static final int ID_FULLSCREEN_HINT = 42;
    public static final int ID_UI_LIVE_LABEL = 139; // 是否展示直播台标
    public abstract void clearCurrentFragment();
    /**
     * May return null for an unknown uid, which is why setUiDisabled checks the result before use.
     */
    public abstract BaseUIManagerImpl.UIConfig getConfigUI(int uid);
    public abstract HashMap<Integer, BaseUIManagerImpl.UIConfig> getConfigMap();
    /**
     * Default is a no-op, so managers without reloadable configuration need not override it.
     */
    public void reloadConfig() {}
    public abstract void hideFragment(UIFragment fragment);
    public abstract void hideUI(int uid);
    public abstract void showUI(int uid, Object data);

    /**
     * Same as showUI(uid, null), for screens that need no input data.
     */
    public void showUI(int uid) {
        showUI(uid, null);
    }

    public void hideCurrentUI() {
        // Checking for -1 keeps hideUI from being called with the no-current-screen marker.
        int uid = getCurrentUID();
        if (uid != -1) {
            hideUI(uid);
        }
    }

    /**
     * Disabling hides the screen at once, but enabling does not show it again. A uid with no
     * config is ignored entirely and nothing is hidden.
     */
    public void setUiDisabled(int uid, boolean disabled) {
        BaseUIManagerImpl.UIConfig uiConfig = getConfigUI(uid);
        if (uiConfig != null) {
            uiConfig.disabled = disabled;
            if (disabled) {
                hideUI(uid);
            }
        }
    }

    public void addExclusiveUids(Integer... uids) {
        // Calling with no arguments adds an empty group, and the same uid may appear in several
        // groups because nothing is deduplicated.
        mExclusiveUids.add(Arrays.asList(uids));
    }

    public void clearExclusiveUids() {
        // Drops every group added so far; later addExclusiveUids calls start a fresh list.
        mExclusiveUids.clear();
    }

    public abstract boolean detatchExclusiveFagment();
}
