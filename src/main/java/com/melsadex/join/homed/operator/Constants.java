/*
 * Holds shared string keys: hyphenated IDs, several groups of intent names told apart by prefix,
 * slot names, skill names and skill IDs, plus a helper that reads overrides from the running
 * application's BuildConfig class. Most values are compile-time literals. The fields built with
 * getBuildConfig or BusinessConfig.getBuildConfig are filled in once, when this class is first
 * initialised, so their values depend on the application and build fields present at that moment.
 * Many values differ from one another only by case, an underscore or a digit, so each must be kept
 * exactly as spelled.
 */
package com.melsadex.join.homed.operator;

import cn.melsadex.android.reflect.SysUtils;

import com.melsadex.join.homed.stb.BusinessConfig;

import java.lang.reflect.Field;

/**
 * All members are static, and nothing changes after class initialisation.
 */
public class Constants {
    //读取应用 BuildConfig 中的字段，读取失败时返回默认值
    public static String getBuildConfig(String key, String defaultValue) {
        // Any failure along the way is swallowed and the default is returned instead. Examples are
        // no current application, no BuildConfig class for the package, a field that cannot be
        // read statically, or a null field value whose toString throws.
        try {

            String packageName = SysUtils.currentApplication().getPackageName();
            // The class name is built from the runtime package name: with package a.b the lookup
            // is for a.b.BuildConfig. An application whose BuildConfig lives under another package
            // always gets the default.
            Class<?> clazz = Class.forName(packageName + ".BuildConfig");
            Field f = SysUtils.getClassField(clazz, key);
            // A null field from the lookup falls through to the default, exactly as an exception
            // does.
            if (f != null) {
                // The field is read with a null receiver, so it must be static, and its value is
                // turned into text with toString. A boolean build field set to true comes back as
                // "true".
                return f.get(null).toString();
            }
        } catch (Exception ignore) {
        }
        return defaultValue;
    }

    //天猫精灵的设备Id
    public static final String FEI_ID_HOMED2 = "OS7311236214.Homed2";
    //天猫技能的ID
    public static final String ID_COMMON_CONTROL = "8dab4796-fa37-4114-0000-7637fa2b0000";
    //主题里转给集约的Id
    public static final String ID_LIVE_CONTROL = "8dab4796-fa37-1441-5aa5-ea74c500700e";
    /**
     * The _B entries are values separate from the IDs just above them, sharing only their leading
     * groups. Every ID here has the hyphenated 8-4-4-4-12 shape.
     */
    public static final String ID_LIVE_CONTROL_B = "8dab4796-fa37-1441-5b5c-55756e7e2018";
    public static final String ID_SEARCH_CONTROL = "8dab4796-fa37-1441-5aa5-db156440700d";
    public static final String ID_SEARCH_CONTROL_B = "8dab4796-fa37-1441-5b23-8054a30ec010";
    public static final String ID_SHARES = "8dab4796-fa37-4114-0033-7637fa2b0001";
    public static final String ID_SEARCH_OPEN = "8dab4796-fa37-4114-0026-7637fa2b0001";
    public static final String ID_WEATHER = "8dab4796-fa37-4114-0012-7637fa2b0003";
    /**
     * The TNTENT_ prefix is spelled this way in each member of this group, so references must use
     * it as written.
     */
    public static final String TNTENT_SYSTEM = "system_set";//打开设置图标
    public static final String TNTENT_HISTORY = "watch_history";//进入看过的频道
    public static final String TNTENT_EXIT_APK = "quit_apk";
    public static final String TNTENT_RESTART_APK = "restart_apk";
    //天猫技能APK跳转
    public static final String INTENT_COLUMN_SWITCH3 = "Column_switch3";//快捷栏

    /**
     * switch_channel_2 and switch_channel_1 are distinct values that differ only in the final
     * digit.
     */
    public static final String INTENT_LIVE = "switch_channel_2";//跳转直播的意图，增加直播aliasName
    public static final String INTENT_TV_SWITCH = "switch_channel_1";//跳转直播频道界面
    public static final String INTENT_TV_CRL = "tv_crl";//跳转超高清
    public static final String INTENT_COLLECTION = "tv_collectionchannel";//收藏频道
    /**
     * advert and check1 carry the same note about the theme's configured picture, but they are
     * still different values.
     */
    public static final String INTENT_ADVERT = "advert";//跳转主题是配置图
    public static final String INTENT_CHECK1 = "check1";//跳转主题是配置图 天猫的

    /**
     * Several pairs from here on encode the on and off forms of one action, such as tv_reservation
     * with tv_unreservation and Parental_control1 with Parental_control2. The off form is marked
     * either by an un prefix or by a trailing digit.
     */
    public static final String INTENT_CHARGE = "tv_recharge";//充值开关
    public static final String INTENT_BOOK_CANCEL = "tv_unreservation";//取消预约
    public static final String INTENT_BOOK = "tv_reservation";//预约
    public static final String INTENT_PARENTAl_CONTROL1 = "Parental_control1";//成人锁开
    public static final String INTENT_PARENTAl_CONTROL2 = "Parental_control2";//成人锁关
    public static final String INTENT_UN_FULL_SCREEN = "unfull_screen";//取消全屏
    public static final String INTENT_FULL_SCREEN = "full_screen";//全屏

    public static final String INTENT_COLLECTION_CANCEL = "tv_uncollection";//取消收藏频道
    public static final String INTENT_TO_HOME = "tv_switch";//回到主题页

    /**
     * tv_lookback is the replay intent, while tv_lookback2 further down jumps to filter selection;
     * the two differ only by the trailing digit.
     */
    public static final String INTENT_BACK_WATCH = "tv_lookback";//回看
    /**
     * Catch_up is the only value in this block with a capital letter, so any case-sensitive
     * comparison must keep it.
     */
    public static final String INTENT_CATCH_UP = "Catch_up";//赶回看
    public static final String INTENT_CATCH_UP_LIVE = "tv_unshift";//赶直播
    /**
     * Starting time shift and resuming it share this single value.
     */
    public static final String INTENT_SHIFT = "tv_timeshift";//时移,以及时移续播

    public static final String INTENT_PLAY = "on_play";//继续播放
    public static final String INTENT_SUSPEND = "suspend";//暂停播放
    public static final String INTENT_FILTER_SELECT = "tv_lookback2";//跳转筛选条件
    /**
     * actor_lens and unactor_lens switch the microphone ducking on and off. The DU_INTENT_ group
     * has matching values TV_ACTOR_LENS and UNACTOR_LENS, which differ in case and prefix.
     */
    public static final String INTENT_ACTOR_LENS = "actor_lens";//开麦降音
    public static final String INTENT_UN_ACTOR_LENS = "unactor_lens";//关麦降音
    public static final String INTENT_HDMI = "hdmi";//TV华为hdmi切换
    public static final String INTENT_PIC_QUALITY = "pic_quality";//画质调节

    /**
     * One value covers both opening and closing the programme list.
     */
    public static final String INTENT_EPG = "EPG_cmd";//打开,关闭EPG列表
    public static final String INTENT_START_LOOK = "start_look";//跳转开始观影
    public static final String INTENT_JUMP1 = "jump1";//跳转后续的内容
    public static final String INTENT_RECOMMAND = "Relevant_Recommendation";//视频详情-->相关推荐
    public static final String INTENT_VIDEO_COLLECTION1 = "video_collection1";//视频收藏
    public static final String INTENT_VIDEO_COLLECTION2 = "video_collection2";//视频取消收藏

    public static final String INTENT_PERSONAL_CENTER = "Personal_Center";//进入个人中心
    /**
     * These three values are Chinese phrases rather than ASCII identifiers. The source must be
     * compiled with UTF-8 encoding, or the compiled strings will differ from what is written here.
     */
    public static final String INTENT_PAGE_UP = "向前翻页";     //影片汇向前翻页
    public static final String INTENT_PAGE_DOWN = "向后翻页";   //影片汇向后翻页
    public static final String INTENT_VOD = "点播视频";
    public static final String INTENT_SWITCH_ROLES = "switch_roles1";//我-->角色切换
    /**
     * Inf_search, with a capital I, is distinct from inf_search1 to inf_search7 in the FEI_INTENT_
     * group. inf_search_3 below differs from inf_search3 only by its underscore.
     */
    public static final String INTENT_SEARCH = "Inf_search";//爬虫搜索
    public static final String INTENT_SEARCH_CHOOSE = "inf_search_3";//选择进入二级菜单

    /**
     * TV_on1 through TV_on4 are four separate values, and only the first carries the turn-on note.
     */
    public static final String FEI_INTENT_TV_ON1 = "TV_on1";//打开电视
    public static final String FEI_INTENT_TV_ON2 = "TV_on2";
    public static final String FEI_INTENT_TV_ON3 = "TV_on3";
    public static final String FEI_INTENT_TV_ON4 = "TV_on4";
    public static final String FEI_INTENT_COLUMN = "Column_switch";//打开快捷栏控制
    public static final String FEI_INTENT_COLUMN1 = "Column_switch1";//打开快捷栏控制
    public static final String FEI_INTENT_COLUMN2 = "Column_switch2";//打开快捷栏控制
    public static final String FEI_INTENT_COLUMN4 = "Column_switch4";//打开快捷栏控制
    public static final String FEI_INTENT_CUT_TABLE = "Cut_table";
    public static final String FEI_INTENT_EPG = "EPG";//打开节目单
    public static final String FEI_INTENT_COLLECTION = "TV_collection";//打开收藏
    public static final String FEI_INTENT_CANCEL_COLLECTION = "TV_Cancelcollection";//取消收藏
    /**
     * reservation and cancel_reservation are different strings from tv_reservation and
     * tv_unreservation in the INTENT_ group.
     */
    public static final String FEI_INTENT_BOOK = "reservation";
    public static final String FEI_INTENT_CANCEL_BOOK = "cancel_reservation";
    public static final String FEI_INTENT_RECOMMEND = "TV_recommend";
    public static final String FEI_INTENT_RECOMMEND1 = "TV_recommend1";
    public static final String FEI_INTENT_TIME_SHIFT = "time_shift";//时移
    public static final String FEI_INTENT_CANCEL_SHIFT = "cancel_TV_cmd";//返回直播

    /**
     * The note lists choices 1 to 4 for the channel list, but the value itself carries no number.
     */
    public static final String FEI_INTENT_LIST_CHOICE = "choice";//选择,频道列表(1,2,3,4)


    public static final String FEI_INTENT_LOOK_ACTOR1 = "Look_actor1";//查看演员
    public static final String FEI_INTENT_LOOK_ACTOR2 = "Look_actor2";
    /**
     * Out_actor and Page_return carry the same back-or-exit note, yet they are separate values.
     */
    public static final String FEI_INTENT_OUT_ACTOR = "Out_actor";//返回,退出
    public static final String FEI_INTENT_CHANNEL_CHANGE1 = "channel_change1";//频道加减
    public static final String FEI_INTENT_CHANNEL_CHANGE2 = "channel_change2";
    public static final String FEI_INTENT_CHANNEL_CHANGE3 = "channel_change3";
    public static final String FEI_INTENT_CHANNEL_CHANGE4 = "channel_change4";
    public static final String FEI_INTENT_PAGE_RETURN = "Page_return";//返回,退出
    /**
     * Play_control2 and Play_control3 share the play-or-continue note but remain different values.
     */
    public static final String FEI_INTENT_PLAY_CONTROL = "Play_control";//播放器控制
    public static final String FEI_INTENT_PLAY_CONTROL1 = "Play_control1";//播放器暂停
    public static final String FEI_INTENT_PLAY_CONTROL2 = "Play_control2";//播放器播放,继续
    public static final String FEI_INTENT_PLAY_CONTROL3 = "Play_control3";//播放器播放,继续

    public static final String FEI_INTENT_DATE_SWITCH = "Date_switch";//打开日历
    public static final String FEI_INTENT_RECHARGE = "account_recharge";
    public static final String FEI_INTENT_VOLUME_SEARCH = "volume_search";
    /**
     * volume_num_control is the only volume value noted as a percentage.
     */
    public static final String FEI_INTENT_VOLUME_CONTROL = "volume_num_control";//百分数
    public static final String FEI_INTENT_VOLUME_CONTROL_TV = "volume_reduce_or_recovery";//天猫
    public static final String FEI_INTENT_VOLUME_CONTROL_MUTE = "volume_mute_or_unmute";//静音

    public static final String FEI_INTENT_WEATHER = "weather_forecast";//天气
    public static final String FEI_INTENT_BACK_WATCH = "show_back";//呼起回看浮层
    public static final String FEI_INTENT_BACK_HOME = "back_home";//返回桌面

    public static final String FEI_INTENT_STOCK = "stock_check";//股票查询

    public static final String FEI_INTENT_SEARCH1 = "inf_search1";//影视搜索
    public static final String FEI_INTENT_SEARCH2 = "inf_search2";
    public static final String FEI_INTENT_SEARCH3 = "inf_search3";
    public static final String FEI_INTENT_SEARCH4 = "inf_search4";
    public static final String FEI_INTENT_SEARCH5 = "inf_search5";
    public static final String FEI_INTENT_SEARCH6 = "inf_search6";
    public static final String FEI_INTENT_SEARCH7 = "inf_search7";


    /**
     * CHECK and INTENT_SWITCH_VOICE_AI are upper-case, unlike most intent values above.
     */
    public static final String INTENT_CHECK_VOICE_AI = "CHECK";//检测第三方VoiceAI APK是否已经安装
    public static final String INTENT_SWITCH_VOICE_AI = "INTENT_SWITCH_VOICE_AI";//支持外部跳转参数 打开或关闭VoiceAI

    /**
     * This value has a type/subtype shape with one slash, unlike every other intent name in this
     * class.
     */
    public static final String MIME_LIVE = "xiri/com.iflytek.xiri.zhuozhuang.livechannels";//跳转直播的意图

    /**
     * Every DU_NAME_ and DU_MOIVE_ value starts with user_. The MOIVE spelling appears only in the
     * constant names; the values spell movie.
     */
    public static final String DU_NAME_SWITCH = "user_switch_option";
    public static final String DU_NAME_EPG = "user_tv_epg";
    public static final String DU_NAME_USER_TV = "user_tv_action";
    public static final String DU_NAME_USER_TIME = "user_time";
    public static final String DU_MOIVE_ACTOR = "user_actor";//电影演员
    public static final String DU_MOIVE_DIRECTOR = "user_director";//电影导演
    public static final String DU_MOIVE_AREA = "user_area";//电影地区
    public static final String DU_MOIVE_TYPE = "user_movie_type";
    public static final String DU_MOIVE_NAME = "user_movie_name";
    public static final String DU_MOIVE_NAME_AMBI = "user_movie_name_ambi";
    public static final String DU_MOIVE_TIME = "user_command_time";

    /**
     * Most DU_INTENT_ values equal the constant name without its DU_INTENT_ prefix. The exceptions
     * are ACTOR_LENS, whose value is TV_ACTOR_LENS, and OPEN_SETTING, whose value is SETTING.
     */
    public static final String DU_INTENT_TVINFO                 = "TVINFO";                 //电视信息
    public static final String DU_INTENT_TVRANK                 = "TVRANK";                 //电视排行榜
    public static final String DU_INTENT_TV_EPG                 = "TV_EPG";                 //TV节目单
    public static final String DU_INTENT_TV_RECHARGE            = "TV_RECHARGE";            //TV充值
    /**
     * TV_RECHARGE and TV_RECHARGE_2 share one note but are separate values.
     */
    public static final String DU_INTENT_TV_RECHARGE_2          = "TV_RECHARGE_2";          //TV充值
    public static final String DU_INTENT_TV_SWITCH              = "TV_SWITCH";              //TV频道切换
    public static final String DU_INTENT_TV_TIMESHIFT           = "TV_TIMESHIFT";           //TV时移
    public static final String DU_INTENT_TV_LIVE                = "TV_LIVE";                //TV直播频道
    public static final String DU_INTENT_TV_UNSHIFT             = "TV_UNSHIFT";             //TV返回直播频道
    public static final String DU_INTENT_OPEN_MUTE              = "OPEN_MUTE";              //打开TV静音
    public static final String DU_INTENT_CLOSE_MUTE             = "CLOSE_MUTE";             //关闭TV静音
    public static final String DU_INTENT_CHANGE_VOL             = "CHANGE_VOL";             //调节TV音量
    public static final String DU_INTENT_MOVIE_INFO             = "MOVIE_INFO";             //视频信息
    public static final String DU_INTENT_COLLECTION             = "COLLECTION";             //视频收藏
    public static final String DU_INTENT_UNCOLLECTION           = "UNCOLLECTION";           //视频取消收藏
    public static final String DU_INTENT_FULL_SCREEN            = "FULL_SCREEN";            //视频全屏
    public static final String DU_INTENT_UNFULL_SCREEN          = "UNFULL_SCREEN";          //视频取消全屏
    public static final String DU_INTENT_RELEVANT_RECOMMENDATION = "RELEVANT_RECOMMENDATION";//视频相关推荐
    public static final String DU_INTENT_PLAY_EPISODES          = "PLAY_EPISODES" ;         //点播剧集
    public static final String DU_INTENT_SELECTED_EPISODES      = "SELECTED_EPISODES" ;     //点播指定剧集
    public static final String DU_INTENT_USER_WEATHER           = "USER_WEATHER";           //用户天气
    public static final String DU_INTENT_MOVIE_RANK             = "MOVIE_RANK";             //视频排行

    /**
     * The names keep a lower-case l in PARENTAl, while both values spell PARENTAL with an
     * upper-case L, so name and value differ in case.
     */
    public static final String DU_INTENT_UN_PARENTAl_CONTROL    = "UN_PARENTAL_CONTROL";    //家长控制，解锁清除密码
    public static final String DU_INTENT_PARENTAl_CONTROL       = "PARENTAL_CONTROL";       //家长控制，播放锁定
    public static final String DU_INTENT_ACTOR_LENS             = "TV_ACTOR_LENS";          //开启语音降音
    public static final String DU_INTENT_UNACTOR_LENS           = "UNACTOR_LENS";           //关闭语音降音
    public static final String DU_INTENT_LIST_COMMAND           = "LIST_COMMAND";           //使用 指令操作 列表UI      （指令通支持 指令的添加跟删除）
    public static final String DU_INTENT_LIST_SELECT            = "LIST_SELECT";            //使用 指令选择 列表UI      （支持选择）
    public static final String DU_INTENT_TURNOFF_TV             = "TURNOFF_TV";             //关机
    public static final String DU_INTENT_SET_FASTBACK           = "SET_FASTBACK";           //快进快退
    /**
     * SET_FASTBACK and SET_FASTBACK_TO share one note, as do CHANGE_VOL and CHANGE_VOL_TO; each
     * _TO form is a value of its own.
     */
    public static final String DU_INTENT_SET_FASTBACK_TO        = "SET_FASTBACK_TO";        //快进快退
    public static final String DU_INTENT_CHANGE_VOL_TO          = "CHANGE_VOL_TO";          //调节TV音量
    public static final String DU_INTENT_SWITCH_CHANNEL         = "SWITCH_CHANNEL";         //切换频道
    public static final String DU_INTENT_OPEN_SETTING           = "SETTING";                //设置
    public static final String DU_INTENT_PLAY_CONTROL           = "PLAY_CONTROL";           //播放
    /**
     * PLAY_CONTROL and PLAY_CTRL are distinct values with the same note.
     */
    public static final String DU_INTENT_PLAY_CTRL              = "PLAY_CTRL";              //播放
    public static final String DU_INTENT_TV_LOOKBACK            = "TV_LOOKBACK";            //电视回看
    public static final String DU_INTENT_SWITCH_USER            = "SWITCH_USER";            //切换用户
    public static final String DU_INTENT_SWITCH_COLUMNS         = "SWITCH_COLUMNS";         //打开快捷栏
    /**
     * The COLCUMN spelling is in both the name and the value, while SWITCH_COLUMNS_3 next to it
     * uses COLUMNS.
     */
    public static final String DU_INTENT_SWITCH_COLCUMN_2       = "SWITCH_COLCUMN_2";       //关闭快捷栏
    public static final String DU_INTENT_SWITCH_COLUMNS_3       = "SWITCH_COLUMNS_3";
    public static final String DU_INTENT_IOT_TV                 = "IOT_TV" ;                //语音中控
    public static final String DU_INTENT_SCREEN_SCROLL          = "SCREEN_SCROLL";          //翻页

    /**
     * The nine CHI_SKILL_ names pair by suffix with the nine CHI_SKILL_ID_ values below.
     * CHI_INTENT_PALY_MOVIE has no ID partner.
     */
    public static final String CHI_SKILL_WEATHER               = "天气"      ;
    public static final String CHI_SKILL_DEVICE_CONTROL        = "中控"      ;
    public static final String CHI_SKILL_ADVANCED_MOVIE        = "高级影视"   ;
    public static final String CHI_SKILL_DATE                  = "日历"      ;
    public static final String CHI_SKILL_TV_LIVE               = "高级电视直播"   ;
    public static final String CHI_SKILL_TV_CONTROL            = "电视控制"   ;
    public static final String CHI_SKILL_PLAY_CONTROL          = "播放控制"   ;
    public static final String CHI_SKILL_APPLICATION_CONTROL   = "新应用控制"   ;
    public static final String CHI_SKILL_SHOPPING_MALL         = "电视商城"   ;
    public static final String CHI_INTENT_PALY_MOVIE           = "播放影视"   ;

    /**
     * Each skill ID is a 16-digit string, which lies beyond the int range, so parsing one would
     * need a long.
     */
    public static final String CHI_SKILL_ID_WEATHER                 = "2019042500000544";
    public static final String CHI_SKILL_ID_ADVANCED_MOVIE          = "2019041100000147";
    public static final String CHI_SKILL_ID_DEVICE_CONTROL          = "2019032500000070";
    public static final String CHI_SKILL_ID_DATE                    = "2019031800001161";
    public static final String CHI_SKILL_ID_TV_LIVE                 = "2019092300000600";
    public static final String CHI_SKILL_ID_TV_CONTROL              = "2019042500000569";
    public static final String CHI_SKILL_ID_PLAY_CONTROL            = "2022032400000042";
    public static final String CHI_SKILL_ID_APPLICATION_CONTROL     = "2021031100000036";
    public static final String CHI_SKILL_ID_SHOPPING_MALL           = "2023031500000152";

    /**
     * This pair is resolved at class initialisation through getBuildConfig. A matching BuildConfig
     * field wins, otherwise the default applies. With no DUI_SKILL_ID_TV_LIVE_CUSTOM field,
     * CHI_SKILL_ID_TV_LIVE_CUSTOM equals CHI_SKILL_ID_TV_LIVE_XJ.
     */
    public static final String CHI_SKILL_TV_LIVE_CUSTOM             = getBuildConfig("DUI_SKILL_TV_LIVE_CUSTOM", "直播技能新疆") ;
    public static final String CHI_SKILL_ID_TV_LIVE_CUSTOM          = getBuildConfig("DUI_SKILL_ID_TV_LIVE_CUSTOM", "2023022800000016") ;
    /**
     * The XJ pair is a compile-time constant, so it is inlined into referring classes. The CUSTOM
     * pair above is read at run time and can differ per build.
     */
    public static final String CHI_SKILL_TV_LIVE_XJ                 = "直播技能新疆" ;
    public static final String CHI_SKILL_ID_TV_LIVE_XJ              = "2023022800000016" ;

    /**
     * These IDs come from BusinessConfig.getBuildConfig, using the given string as the fallback.
     * They are set once when this class initialises and are not compile-time constants.
     */
    public static final String DU_ID_DIY                        = BusinessConfig.getBuildConfig("DU_ID_DIY","74339");        //定制技能ID
    public static final String DU_ID_HOMED_CMD                  = BusinessConfig.getBuildConfig("DU_ID_HOMED_CMD","80778");        //通用指令
    public static final String DU_ID_MOIVE                      = BusinessConfig.getBuildConfig("DU_ID_MOIVE","80844");        //点播
    public static final String DU_ID_MEDIA_SEARCH               = BusinessConfig.getBuildConfig("DU_ID_MEDIA_SEARCH","94292");        //媒资搜索
    public static final String DU_ID_TV_SERIES                  = BusinessConfig.getBuildConfig("DU_ID_TV_SERIES","80841");        //电视剧
    public static final String DU_ID_WEATHER                    = BusinessConfig.getBuildConfig("DU_ID_WEATHER","80843");        //天气技能
    public static final String DU_ID_CONTROL                    = BusinessConfig.getBuildConfig("DU_ID_CONTROL","87003");        //中控技能
    public static final String DU_ID_VIDEO_CHOOSE               = BusinessConfig.getBuildConfig("DU_ID_VIDEO_CHOOSE","86881");        //影视筛选技能
    public static final String DU_ID_VOIP                       = BusinessConfig.getBuildConfig("DU_ID_VOIP","88710");        //网络电话
    /**
     * Unlike the rest of its group, this ID is a plain literal and is not looked up from the build
     * configuration.
     */
    public static final String DU_ID_VOLUME_CHANGE              = "84606";        //声音调节技能    (本地技能)

}
