/*
 * Turns one recognised voice command, given as a JSON array of slot records, into an action on the
 * set-top box: channel switching, search, volume, seeking, paging, collections, bookings and
 * opening screens. parseXiaoFeiJson asks VoiceControlManager for the payload, reads its intent
 * name and slots object, and then runs at most one branch of a long if/else chain keyed on that
 * name, usually against the activity currently in front. Each branch reads slot values through
 * VoiceControlManager helpers and passes the work to VoiceControlManager, VGateVoiceHandler, the
 * audio service or a method of the foreground activity. The only state kept between calls is the
 * static lastVolume, which a volume reduce command writes and a later recovery command reads.
 */
package com.melsadex.join.homed.operator;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;

import cn.melsadex.android.LogHelper;

import com.melsadex.join.homed.lib.data.BaseMedia;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.EntryRouter;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.topway.homed.live.LiveActivity;
import com.melsadex.join.topway.homed.live.LiveForHomedActivity;
import com.melsadex.join.topway.homed.live.Messager;
import com.melsadex.join.topway.homed.live.base.UIFragment;
import com.melsadex.join.topway.homed.live.datasource.AbsChannel;
import com.melsadex.join.topway.homed.live.manager.UIManager;
import com.melsadex.join.topway.homed.search.jx.list.MainListActivity;
import com.melsadex.join.topway.homed.vod.BasePlayerActivity;
import com.melsadex.join.topway.homed.vod.VideoPlayerActivity;
import com.melsadex.join.topway.homed.vod.ui.homed.VodDetailsFragment;
import com.melsadex.xiaowei.view.view.ShowView;
import com.melsadex.xiaowei.view.view.XiaoweiSearchActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members and is never instantiated here, so every call works on the
 * process-wide audio service and the current activity.
 */
public class XiaoFeiVoice {

    static final String TAG = "xiaofeivoice";
    /**
     * Stream volume saved by a volume_reduce command so that a later volume_recovery can restore
     * it. It starts at 0, and recovery treats any value of 0 or below as nothing saved and keeps
     * the current volume instead.
     */
    public static int lastVolume;

    /**
     * Returns true on only two paths: when VoiceControlManager finds no payload, and when a pause
     * is asked for while getPlayState reports -1. Every other path returns false, including the
     * intents that are handled on purpose and those that match no branch. A JSONException from a
     * missing key ends the call through the catch below, but runtime exceptions such as
     * NumberFormatException from Integer.parseInt are not caught here.
     */
    public static boolean parseXiaoFeiJson(String json){
        try {
            JSONArray slots = new JSONArray(json);
            JSONObject payload = VoiceControlManager.getXiaoFeiPayLoad(slots);
            // With no payload there is nothing to dispatch, so the method returns before it reads
            // "intent" or "slots".
            if(payload == null)
                return true;
            String intentName = payload.getString("intent");
            JSONObject slotvalue = payload.getJSONObject("slots");
            // Taken once before dispatch, so every branch checks and casts the same activity, even
            // when a branch later calls getCurrentActivity again.
            Activity activity = StbApp.sApp.getCurrentActivity();
            Log.d(TAG, "parseXiaoFeiJson intentName :" + intentName);
            if("channel_change1".equals(intentName) || "channel_change2".equals(intentName)||"channel_change3".equals(intentName)||
                    "channel_change4".equals(intentName)){
                String channel_name = VoiceControlManager.getNormalValueByKey(slotvalue, "channel_name");
                String channel_num = VoiceControlManager.getNameByKey(slotvalue, "number");
                String channel_switch = VoiceControlManager.getNameByKey(slotvalue, "Cut_table");
                String channel_list = VoiceControlManager.getNormalValueByKey(slotvalue, "TV_back_List");
                LogHelper.i(TAG + " channel_name:" + channel_name + " ,channel_num:"+channel_num + " ,Cut_table:" +channel_switch
                        + " ,TV_back_List :" + channel_list);

                // The Cut_table slot wins over everything else. Text containing 上 sends a D-pad up
                // key, and any other non-empty text sends D-pad down.
                if (!TextUtils.isEmpty(channel_switch)){
                    if (channel_switch.contains("上"))
                        VGateVoiceHandler.sendKeyEventCmd(KeyEvent.KEYCODE_DPAD_UP);
                    else
                        VGateVoiceHandler.sendKeyEventCmd(KeyEvent.KEYCODE_DPAD_DOWN);
                }else if (!TextUtils.isEmpty(channel_name) || !TextUtils.isEmpty(channel_num) || !TextUtils.isEmpty(channel_list)) {
                    // The name comes from channel_name first and otherwise from TV_back_List, so a
                    // spoken name overrides the back-list value. When only a number was heard, the
                    // name stays "" and switchTv gets only channel_num.
                    String channelname = "";
                    if (!TextUtils.isEmpty(channel_name)) {
                        channelname = channel_name;
                    } else if (!TextUtils.isEmpty(channel_list)) {
                        channelname = channel_list;
                    }
                    // Keeps only the text before the first backquote. For example, "abc`def"
                    // becomes "abc" before it is passed to switchTv.
                    if (channelname != null && channelname.contains("`")) {
                        channelname = channelname.split("`")[0];
                    }
                    VoiceControlManager.switchTv(channelname, channel_num);
                } else {

                    // With no switch direction, name, number or list, the command simply opens the
                    // live screen. NEW_TASK is added because the start may come from outside a
                    // task context.
                    Intent intent = EntryRouter.getLive();
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(intent);

                }
            }else if("inf_search1".equals(intentName)||"inf_search2".equals(intentName)||"inf_search3".equals(intentName)||
                    "inf_search4".equals(intentName)||"inf_search5".equals(intentName)||"inf_search6".equals(intentName)||
                    "inf_search7".equals(intentName)){
                String star_name = VoiceControlManager.getNameByKey(slotvalue, "star_name");
                String search_class = VoiceControlManager.getNameByKey(slotvalue, "search_class");
                String title = VoiceControlManager.getNameByKey(slotvalue, "title");
                String movie_type = VoiceControlManager.getNameByKey(slotvalue, "movie_type");
                String movie_rank = VoiceControlManager.getNameByKey(slotvalue, "movie_rank");
                String time = VoiceControlManager.getNameByKey(slotvalue, "time");
                String time1 = VoiceControlManager.getNameByKey(slotvalue, "time1");
                String search_place = VoiceControlManager.getNameByKey(slotvalue, "search_place");
                // Rebuilds a new slot object with only the non-empty values, and renames some keys
                // for handleSearchCmd: movie_rank becomes user_movie_rank, search_place becomes
                // area and movie_type becomes user_movie_type.
                JSONObject slots_rebuild = new JSONObject();
                LogHelper.i(TAG + " search_class", search_class + " ,time :"+ time + " ,star_name :"+star_name + " ,title :"
                        + title + " ,movie_type :"+movie_type +",movie_rank :"+movie_rank + " ,search_place :"+search_place);
                if (!TextUtils.isEmpty(search_class))
                    slots_rebuild.put("search_class", search_class);
                if (!TextUtils.isEmpty(title))
                    slots_rebuild.put("title", title);
                if (!TextUtils.isEmpty(movie_rank))
                    slots_rebuild.put("user_movie_rank", movie_rank);
                if (!TextUtils.isEmpty(star_name))
                    slots_rebuild.put("star_name", star_name);
                // Both time1 and time are written under the key "time". Because time is put later,
                // it overwrites time1 when both are present: time1 "x" and time "y" leave "time"
                // set to "y".
                if (!TextUtils.isEmpty(time1))
                    slots_rebuild.put("time", time1);
                if (!TextUtils.isEmpty(search_place))
                    slots_rebuild.put("area", search_place);
                if (!TextUtils.isEmpty(movie_type))
                    slots_rebuild.put("user_movie_type", movie_type);
                if (!TextUtils.isEmpty(time))
                    slots_rebuild.put("time", time);
                // handleSearchCmd gets a one-element array wrapping the rebuilt object, the same
                // array shape this method itself received.
                JSONArray slots1 = new JSONArray();
                slots1.put(slots_rebuild);
                VoiceControlManager.handleSearchCmd(slots1, activity);
            }else if("weather_forecast".equals(intentName) ||
                    "stock_check".equals(intentName)){
                // Weather and stock queries are not handled here and return false at once.
                return false;
            }else if ("Cut_table".equals(intentName)){
                String switch_action = VoiceControlManager.getNameByKey(slotvalue, "Cut_table");
                // The same Cut_table intent means different things by screen. On live, 下 moves one
                // channel forward (+1) and 上 one back (-1). On a player, it moves to the next or
                // previous episode and shows a three-second message when there is none. On any
                // other activity nothing happens.
                if (activity instanceof LiveActivity) {
                    if (switch_action.contains("下"))
                        VoiceControlManager.changeChannel(StbApp.sApp.getCurrentActivity(), 1);
                    else if (switch_action.contains("上"))
                        VoiceControlManager.changeChannel(StbApp.sApp.getCurrentActivity(), -1);
                }else if (activity instanceof BasePlayerActivity){
                    if (switch_action.contains("下")){
                        if (!((BasePlayerActivity)activity).preOrNextEpisode(true))
                            Messager.show("无下一集", 3000);
                    }else if (switch_action.contains("上")){
                        if (!((BasePlayerActivity)activity).preOrNextEpisode(false))
                            Messager.show("无上一集", 3000);
                    }
                }
            }else if("volume_mute_or_unmute".equals(intentName) ||
                    "volume_num_control".equals(intentName) || "volume_search".equals(intentName)||
                    "volume_reduce_or_recovery".equals(intentName)){
                String number = VoiceControlManager.getNameByKey(slotvalue, "number");
                String volume_control = VoiceControlManager.getNameByKey(slotvalue, "volume_control");
                String voice = VoiceControlManager.getNameByKey(slotvalue, "voice");
                // The variable names are crossed with the slot keys: mute_or_unmute holds the
                // non_user_behavior slot, and mute holds the mute_or_unmute slot. Only mute is
                // compared with "true" further down.
                String mute_or_unmute = VoiceControlManager.getNameByKey(slotvalue, "non_user_behavior");
                String mute = VoiceControlManager.getNameByKey(slotvalue, "mute_or_unmute");
                String reduce_or_recovery = VoiceControlManager.getNormalValueByKey(slotvalue, "volume_reduce_or_recovery");
                Log.d(TAG, "volume_control:" + volume_control + "--voice :" +  voice + "----num :" +number + " ,mute_or_unmute:" + mute_or_unmute
                + " ,reduce_or_recovery:" + reduce_or_recovery + ",non_user_behavior:" + mute);
                // Default step of 5, used when no number is spoken. In the reduce branch it is
                // also the absolute level the volume drops to.
                int volume_step = 5;
                AudioManager audioManager = (AudioManager)StbApp.sApp.getSystemService(Context.AUDIO_SERVICE);
                int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);//获取当前音量
                int max_volume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);//获取系统最大音量
                if ("volume_num_control".equals(intentName)){
                    if (volume_control.contains("加") || volume_control.contains("大")){
                        if (!TextUtils.isEmpty(number))
                            volume_step = Integer.parseInt(number);
                        // Increasing clamps at the stream maximum. For example, volume 10 with
                        // step 5 and max 15 gives 15, and volume 13 with step 5 also gives 15.
                        // Unmuting first makes the new level audible.
                        volume = (volume+volume_step >= max_volume) ? max_volume : volume+volume_step;
                        audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume,AudioManager.FLAG_SHOW_UI);
                        ShowView.getInstance(activity).start(9,"1");
                    }else if (volume_control.contains("减") || volume_control.contains("小")){
                        // Decreasing bottoms out at 0. For example, volume 12 with step 5 gives 7,
                        // while volume 3 with step 5 gives -2, which fails the "> 0" test and sets
                        // 0. An exact 0 result also stays 0.
                        int set_volume = 0;
                        if (!TextUtils.isEmpty(number))
                            volume_step = Integer.parseInt(number);
                        if (volume-volume_step > 0)
                            set_volume = volume-volume_step;
                        audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, set_volume,AudioManager.FLAG_SHOW_UI);
                        ShowView.getInstance(activity).start(9,"0");
                    }else if (volume_control.contains("调")){
                        // A direct "set to" command needs both the voice slot naming 音量 and a
                        // number. The number goes to setStreamVolume as is, with no clamping
                        // against max_volume.
                        if(!TextUtils.isEmpty(voice) && voice.contains("音量")){
                            if (!TextUtils.isEmpty(number)){
                                int volume_number = Integer.parseInt(number);
                                audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
                                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume_number,AudioManager.FLAG_SHOW_UI);
                            }
                        }
                    }
                }else if ("volume_mute_or_unmute".equals(intentName)){
                    // Mute or unmute applies only when no volume_control slot came with the
                    // command. Otherwise this intent does nothing.
                    if (TextUtils.isEmpty(volume_control)){
                       if ("静音".equals(mute_or_unmute))
                           audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
                       else if ("取消静音".equals(mute_or_unmute))
                           audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
                    }

                }else if ("volume_search".equals(intentName)){
                    // Only shows the volume view with "-1" and leaves the volume unchanged, unlike
                    // the "1" and "0" passed after raising or lowering.
                    ShowView.getInstance(activity).start(9,"-1");
                }else if ("volume_reduce_or_recovery".equals(intentName)){
                    if (!TextUtils.isEmpty(reduce_or_recovery)){
                        if ("volume_recovery".equals(reduce_or_recovery)){
                            // Recovery restores lastVolume when one was saved (above 0). A "true"
                            // mute slot sets the level with flags 0, so no system volume UI is
                            // shown. Otherwise FLAG_SHOW_UI is used.
                            volume = (lastVolume <= 0) ? volume : lastVolume;
                            if (mute != null && "true".equals(mute))
                                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
                            else
                                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, AudioManager.FLAG_SHOW_UI);
                        }
                        else if ("volume_reduce".equals(reduce_or_recovery)){
                            // Saves the current level before dropping to volume_step (5), so a
                            // later volume_recovery can restore it. For example, at 12 the level
                            // drops to 5 and lastVolume becomes 12.
                            lastVolume = volume;
                            if (mute != null && "true".equals(mute))
                                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume_step, 0);
                            else
                                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume_step, AudioManager.FLAG_SHOW_UI);
                        }
                        else {
                            // any other value sets the maximum volume
                            if (mute != null && "true".equals(mute))
                                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, max_volume, 0);
                            else
                                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, max_volume, AudioManager.FLAG_SHOW_UI);
                        }
                    }

                }
            }else if("back_home".equals(intentName)){
                StbApp.sApp.startActivity(EntryRouter.getRealHome());
            }else if("account_recharge".equals(intentName)){ //充值
                    // For recharge, a video player on its details screen triggers the fragment's
                    // buy action, and one with no fragment shown opens payment directly. A player
                    // showing any other fragment does nothing, and every other activity gets the
                    // generic charge view.
                    if (activity instanceof VideoPlayerActivity) {
                        UIFragment fragment = ((BasePlayerActivity)activity).getUIManager().getCurrentFragment();
                        if (((BasePlayerActivity)activity).getUIManager().getCurrentUID() == UIManager.ID_UI_VOD_DETAILS){
                            VodDetailsFragment vodDetailFragment = (VodDetailsFragment)fragment;
                            vodDetailFragment.clickBuy();
                        }else if (null == fragment) {
                            ((VideoPlayerActivity)activity).openPay();
                        }
                    }else{
                        VoiceControlManager.showChargeView(null);
                    }
            }else if("Page_return".equals(intentName)){//page翻页
                // The return slot is checked before the Page slot, so 返回 always sends BACK. Only
                // when it is absent does page_action decide the direction, and page_action must
                // then be non-null.
                String page_action = VoiceControlManager.getNameByKey(slotvalue, "Page");
                String return_action = VoiceControlManager.getNameByKey(slotvalue, "return");
                Log.d(TAG, "Page action:" + page_action + " ,current :" + activity+ ",back:"+return_action );
                Instrumentation ins = new Instrumentation();
                if ("返回".equals(return_action))
                    VGateVoiceHandler.sendKeyEventCmd(KeyEvent.KEYCODE_BACK);
                else if (page_action.contains("下")) {
                    // Search and list screens turn their own pages. Any other screen receives a
                    // PAGE_DOWN key, and the same holds for PAGE_UP below.
                    if (activity instanceof XiaoweiSearchActivity) {
                        ((XiaoweiSearchActivity) activity).turnPage(true);
                    }else if (activity instanceof MainListActivity) {
                        ((MainListActivity) activity).turnPage(true);
                    }
                    else{
                        VGateVoiceHandler.sendKeyEventCmd(KeyEvent.KEYCODE_PAGE_DOWN);
                    }
                }
                else if (page_action.contains("上")) {
                    if (activity instanceof XiaoweiSearchActivity) {
                        ((XiaoweiSearchActivity) activity).turnPage(false);
                    }else if (activity instanceof MainListActivity) {
                        ((MainListActivity) activity).turnPage(false);
                    }
                    else{
                        VGateVoiceHandler.sendKeyEventCmd(KeyEvent.KEYCODE_PAGE_UP);
                    }
                }
            }else if ("show_back".equals(intentName) && activity instanceof LiveActivity){ //回看
                String live = VoiceControlManager.getNameByKey(slotvalue, "TV_back_List");
                    AbsChannel btvChannel = null;
                    // A back-list value of one character or less is treated as absent and null is
                    // passed, which leaves the choice of channel to getChannel. If no channel is
                    // found, the back list is not opened.
                    if (null != live && live.length() > 1)
                        btvChannel = VoiceControlManager.getChannel((LiveActivity) activity, live);
                    else
                        btvChannel = VoiceControlManager.getChannel((LiveActivity) activity, null);

                    if (null != btvChannel)
                        VoiceControlManager.openBtvList(btvChannel, null);
            }else if ("Date_switch".equals(intentName)){ //时间切换
                if (activity instanceof MainListActivity) {
                    // Reads the nested path slots.datetime.normValue.datetime. Any missing level
                    // throws JSONException, which ends the call through the outer catch.
                    JSONObject Datetime = slotvalue.getJSONObject("datetime");
                    JSONObject normValue = Datetime.getJSONObject("normValue");
                    String date = normValue.getString("datetime");
                    ((MainListActivity) activity).selectFilter(date);
                }
            }else if ("EPG".equals(intentName) && activity instanceof LiveActivity){ //请求EPG
                // The BusinessConfig flag chooses which list UI the EPG request opens: the grouped
                // channel list or the channel-group list, each with its own argument.
                if (BusinessConfig.sLiveUseGroupChannelAsList) {
                    // 频道分组
                    ((LiveActivity) activity).getUIManager().showUI(UIManager.ID_UI_LIVE_GROUP_CHNL, "channel");
                }
                else {
                    // 分类分组
                    ((LiveActivity) activity).getUIManager().showUI(UIManager.ID_UI_LIVE_CHANNEL_GROUP, "toRight");
                }
            } else if ("time_shift".equals(intentName)){ //跳转时移播放
                VoiceControlManager.handleShiftCmd(activity);
            }else if ("cancel_TV_cmd".equals(intentName) && activity instanceof LiveActivity){ //退出回看,时移播放
                // Restarts live playback on the channel already playing, which leaves look-back or
                // time-shift playback. With no playing channel nothing happens.
                AbsChannel channel = ((LiveActivity)activity).getStationManager().getPlayChannel();
                if (null != channel)
                    ((LiveActivity)activity).getStationManager().startLivePlay(channel);
            }else if ("TV_collection".equals(intentName)){ //频道收藏
                String normalName = VoiceControlManager.getNameByKey(slotvalue, "Television");
                // getNormalValue never returns null, so the equals check below cannot fail on
                // null. A missing slot gives "" and is passed to collection as is.
                String channelName = getNormalValue(normalName);
                Log.i(TAG, " TV_collection normal_name :"+ normalName + " ,channel_name :" + channelName);
                // When the spoken target is the generic word 频道 and the screen is a Homed live
                // activity, the current channel's name is used instead. If nothing is playing, the
                // literal word is passed on.
                if (channelName.equals("频道") && activity instanceof LiveForHomedActivity){
                    AbsChannel play_channel = ((LiveForHomedActivity)activity).getStationManager().getPlayChannel();
                    if (null != play_channel)
                        channelName = play_channel.getChannelName();
                }
                VoiceControlManager.collection(activity, channelName, true);
            }else if ("TV_Cancelcollection".equals(intentName)){ //取消频道收藏
                String normalName = VoiceControlManager.getNameByKey(slotvalue, "Television");
                String channelName = getNormalValue(normalName);
                if (channelName.equals("频道") && activity instanceof  LiveForHomedActivity){
                    AbsChannel play_channel = ((LiveForHomedActivity)activity).getStationManager().getPlayChannel();
                    if (null != play_channel)
                        channelName = play_channel.getChannelName();
                }
                Log.i(TAG, " TV_Cancelcollection normal_name :"+ normalName+ " ,channel_name :"+ channelName);
                VoiceControlManager.collection(activity, channelName, false);
            }else if ("reservation".equals(intentName)){ //预约
                String event_name = VoiceControlManager.getNameByKey(slotvalue, "title");
                String channlel_name = "";
                Log.i(TAG, " reservation event_name :"+ event_name +" ,channel_name :" + channlel_name);
                // The title is only logged. book gets an empty channel name and empty second
                // argument, with 1 for this booking branch and 2 for the cancel branch below.
                VGateVoiceHandler.book(channlel_name, "", activity, 1);
            }else if("cancel_reservation".equals(intentName)){ //取消预约
                String event_name = VoiceControlManager.getNameByKey(slotvalue, "title");
                String channlel_name = "";
                Log.i(TAG, " cancel_reservation event_name :"+ event_name +" ,channel_name :" + channlel_name);
                VGateVoiceHandler.book(channlel_name, "", activity, 2);
            }else if ("Play_control1".equals(intentName) || "Play_control2".equals(intentName) || "Play_control3".equals(intentName)){ //快进快退某一时间
                String number = VoiceControlManager.getNameByKey(slotvalue, "number");
                String time = VoiceControlManager.getNameByKey(slotvalue, "time");
                String number_time = VoiceControlManager.getNormalValueByKey(slotvalue, "Play_control2");
                Log.d(TAG, "play_control2:" +number_time + "----num :" +number + " ,time:" + time);
                // Converts the spoken amount to seconds by unit. For example, number "2" with 分钟
                // gives 120, and "1" with 小时 gives 3600. An unknown unit leaves 0, and an empty
                // number with a known unit makes parseLong throw.
                long seconds = 0;
                if (time.equals("小时"))
                    seconds = Long.parseLong(number) * 60 * 60;
                else if (time.equals("分钟"))
                    seconds = Long.parseLong(number) * 60;
                else if (time.equals("秒"))
                    seconds = Long.parseLong(number);
                // Play_control1 seeks with no direction text and true as the last flag.
                // Play_control2 passes the Play_control2 slot text with false, and only when that
                // text is present. Play_control3 does no seek and injects a fast-forward or rewind
                // media key instead.
                if ("Play_control1".equals(intentName)){
                    if (!TextUtils.isEmpty(number))
                        VoiceControlManager.handleSeekCmd((int)seconds, activity, null, true);
                }else if ("Play_control2".equals(intentName)){
                    if (!TextUtils.isEmpty(number_time))
                        VoiceControlManager.handleSeekCmd((int)seconds, activity, number_time, false);
                }else if ("Play_control3".equals(intentName)){
                    if ("快进".equals(number_time))
                        sendInstrumentationKeyAction(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
                    else if ("快退".equals(number_time))
                        sendInstrumentationKeyAction(KeyEvent.KEYCODE_MEDIA_REWIND);
                }

            }else if ("Play_control".equals(intentName)){//快进快退,播放暂停
                String play_control = VoiceControlManager.getNameByKey(slotvalue, "tv_cmd");
                // The normalised value of this slot is itself JSON text, so it is parsed again to
                // read its "datetime" field.
                String tv_cmd_minus_time = VoiceControlManager.getNormalValueByKey(slotvalue, "IFLYTEK.Datetime1.1");
                String tv_cmd_minus_time_v = null;
                if (!TextUtils.isEmpty(tv_cmd_minus_time)) {
                    JSONObject dateTime = new JSONObject(tv_cmd_minus_time);
                    tv_cmd_minus_time_v = dateTime.getString("datetime");
                }

                if ("快进".equals(play_control) || "快退".equals(play_control)){
                    long seconds = 0;
                    if (!TextUtils.isEmpty(tv_cmd_minus_time_v)) {
                        seconds = VoiceControlManager.countMinus(tv_cmd_minus_time_v);
                    }
                    // The cast binds before the division, so the long from countMinus is narrowed
                    // to int and then divided by 1000. For example, 90000 becomes 90. With no
                    // datetime, 0 is passed along with the spoken direction.
                    VoiceControlManager.handleSeekCmd((int) seconds / 1000, activity, play_control, false);
                } else if ("播放".equals(play_control)) {
                    int status = VoiceControlManager.getPlayState(activity);
                    LogHelper.d(TAG, "playVideo playState = " + status);
                    // On the details screen, play starts through the fragment's play action.
                    // Otherwise playOrPause toggles only when the state is not 1, so a second play
                    // command does not pause.
                    if (activity instanceof VideoPlayerActivity) {
                        if (((BasePlayerActivity)activity).getUIManager().getCurrentUID() == UIManager.ID_UI_VOD_DETAILS){
                            VodDetailsFragment vodDetailFragment = (VodDetailsFragment)((BasePlayerActivity)activity).getUIManager().getCurrentFragment();
                            vodDetailFragment.clickPlay();
                        }else if (status != 1) {
                            VoiceControlManager.playOrPause(activity);
                        }
                    }
                } else if ("暂停".equals(play_control)) {
                    int status = VoiceControlManager.getPlayState(activity);
                    LogHelper.d(TAG, "playVideo playState = " + status);
                    // Pause applies only to a video player that is not on its details screen. A
                    // state of -1 returns true early, and a state of 2 is left alone so the toggle
                    // does not resume.
                    if (activity instanceof VideoPlayerActivity
                            && ((BasePlayerActivity)activity).getUIManager().getCurrentUID() != UIManager.ID_UI_VOD_DETAILS) {
                        if (status == -1) {
                            return true;
                        } else if (status != 2)
                            VoiceControlManager.playOrPause(activity);
                    }

                }
            }else if ("TV_on1".equals(intentName) || "TV_on2".equals(intentName)){//换集
                String switch_action = VoiceControlManager.getNameByKey(slotvalue, "ctr_action1");
                String num_text = VoiceControlManager.getNameByKey(slotvalue, "number");
                LogHelper.d(TAG, "ctr_action1 = " + switch_action + " ,number :" + num_text);
                // TV_on1 moves by the ctr_action1 text through handlePreOrNextEpisode. TV_on2
                // jumps to the spoken episode number, which must parse as an int.
                if ("TV_on1".equals(intentName)){
                    if (!TextUtils.isEmpty(switch_action))
                        VoiceControlManager.handlePreOrNextEpisode(activity, switch_action);
                }else if ("TV_on2".equals(intentName)){
                    if (!TextUtils.isEmpty(num_text))
                        VoiceControlManager.chooseVodSeries(activity,Integer.parseInt(num_text));
                }
            }else if ("Look_actor1".equals(intentName) || "Look_actor2".equals(intentName)){//选择演员
                if (activity instanceof VideoPlayerActivity) {
                    String actor = VoiceControlManager.getNameByKey(slotvalue, "actor");
                    String action = VoiceControlManager.getNameByKey(slotvalue, "Look_actor");
                    LogHelper.d(TAG, "name = " + actor + " ,Look_actor :" + action);
                    if ("Look_actor1".equals(intentName)) {
                        // Looks the actor up in the player's star time-sequence map and activates
                        // that sequence. An unknown name or a missing map leaves the current one
                        // unchanged, while Look_actor2 and Out_actor clear it with null.
                        if (!TextUtils.isEmpty(actor) && ((VideoPlayerActivity) activity).starTimeSequenceMap != null) {
                            BaseMedia.StarTimeSequence ss = ((VideoPlayerActivity) activity).starTimeSequenceMap.get(actor);
                            if (ss != null) {
                                ((VideoPlayerActivity) activity).setActiveStarTimeSequence(ss);
                            }
                        }
                    }else if ("Look_actor2".equals(intentName)){
                        ((VideoPlayerActivity) activity).setActiveStarTimeSequence(null);
                    }

                }
            } else if ("Out_actor".equals(intentName)){//退出演员
                if (activity instanceof VideoPlayerActivity)
                    ((VideoPlayerActivity) activity).setActiveStarTimeSequence(null);
            } else if ("TV_recommend".equals(intentName) || "TV_recommend1".equals(intentName)){
                // Recommendations open the live recommend UI on a live screen or the VOD recommend
                // UI with "menu" on a video player. Other screens do nothing.
                if (activity instanceof LiveActivity)
                    ((LiveActivity) activity).getUIManager().showUI(UIManager.ID_UI_RECOMMEND,null);
                else if (activity instanceof VideoPlayerActivity)
                    ((VideoPlayerActivity) activity).getUIManager().showUI(UIManager.ID_UI_VOD_RECOMMEND, "menu");
            }else if ("Column_switch".equals(intentName) || "Column_switch1".equals(intentName) || "Column_switch2".equals(intentName)){//栏目切换
                // Column_switch1 switches to the named column and Column_switch2 opens it. Plain
                // Column_switch reads the name but runs neither call.
                String name = VoiceControlManager.getNameByKey(slotvalue, "program_name");
                if (!TextUtils.isEmpty(name)){
                    if ("Column_switch1".equals(intentName))
                        VoiceControlManager.switchColumn(activity, name);
                    else if ("Column_switch2".equals(intentName))
                        VoiceControlManager.openColumn(activity, name);
                }
            }else if ("choice".equals(intentName)){//选台
                String channel_num = VoiceControlManager.getNameByKey(slotvalue, "number");
                if (!TextUtils.isEmpty(channel_num))
                    VoiceControlManager.openSpecifyVideo(channel_num, activity);

            }else if ("INTENT_SWITCH_VOICE_AI".equals(intentName) || "CHECK".equals(intentName)){//语音关闭小微
                 // Switching the voice assistant off and CHECK are not handled here and return
                 // false, like weather and stock.
                 return false;
            }else if ("Personal_Center".equals(intentName)){//个人中心
                String Personal_Center = VoiceControlManager.getNameByKey(slotvalue, "Personal_Center");
                Log.i(TAG, " personal_Center :"+ Personal_Center);
                VoiceControlManager.openPersonalCenter(activity, Personal_Center);
            }else if ("switch_roles1".equals(intentName)){//一键切身份
                String switch_roles = VoiceControlManager.getNameByKey(slotvalue, "switch_roles");
                Log.i(TAG, " switch_roles :"+ switch_roles);
                VoiceControlManager.switchUserByAge(activity, switch_roles);
            }else if ("check1".equals(intentName)){//一键查询
                String check = VoiceControlManager.getNameByKey(slotvalue, "check");
                Log.i(TAG, " check :"+ check);
                VoiceControlManager.startHomedSearchActivity();
            }else if ("Column_switch3".equals(intentName)){//二级栏目
                String column_switch3 = VoiceControlManager.getNameByKey(slotvalue, "Column_switch3");
                Log.i(TAG, " column_switch3 :"+ column_switch3);
                VoiceControlManager.openSecondColumn(activity, column_switch3);
            }else if ("video_collection1".equals(intentName)){//添加收藏
                VoiceControlManager.collectionInPlayer(activity,true);
            }else if ("video_collection2".equals(intentName)){//取消收藏
                VoiceControlManager.collectionInPlayer(activity,false);
            }
            else if ("start_look".equals(intentName)){//开始收看
                VoiceControlManager.replayInPlayer(activity);
            }
            else if ("jump1".equals(intentName)){//是否跳过片头片尾
                String jump = VoiceControlManager.getNameByKey(slotvalue, "jump");
                Log.i(TAG, " jump :"+ jump);
                if (!TextUtils.isEmpty(jump)){
                    if ("跳过".equals(jump))
                        VoiceControlManager.setSkipFilm(activity,true);
                    else if ("不跳过".equals(jump))
                        VoiceControlManager.setSkipFilm(activity,false);
                }
            }
            else if ("suspend".equals(intentName)){//暂停
                VoiceControlManager.playOrPauseOnTimeShiftPlay(activity, 0);
            }
            else if ("on_play".equals(intentName)){//播放
                VoiceControlManager.playOrPauseOnTimeShiftPlay(activity, 1);
            }
            else if ("Catch_up".equals(intentName)){//赶上直播
                VoiceControlManager.timeShiftToLive(activity);
            }
            else if ("advert".equals(intentName)){//广告
                VoiceControlManager.playOrPauseOnTimeShiftPlay(activity, 2);
            }
            else if ("hdmi".equals(intentName)){//切换源

            }else if ("full_screen".equals(intentName)){//进入全屏

                if (activity instanceof VideoPlayerActivity) {
                    // Entering full screen only acts on the details screen by starting play. A
                    // player already showing no fragment is left as it is.
                    if (((BasePlayerActivity)activity).getUIManager().getCurrentUID() == UIManager.ID_UI_VOD_DETAILS) {
                        VodDetailsFragment vodDetailFragment = (VodDetailsFragment)((BasePlayerActivity)activity).getUIManager().getCurrentFragment();
                        vodDetailFragment.clickPlay();
                    }
                }
            }else if ("unfull_screen".equals(intentName)){//退出全屏
                if (activity instanceof VideoPlayerActivity) {
                    UIFragment fragment = ((BasePlayerActivity)activity).getUIManager().getCurrentFragment();
                    // Leaving full screen sends BACK only when no fragment is shown, so an open
                    // overlay is not dismissed by mistake.
                    if (fragment == null) {
                       VGateVoiceHandler.sendKeyEventCmd(KeyEvent.KEYCODE_BACK);
                    }
                }
            }else if ("Parental_control1".equals(intentName)){//关闭家长控制
                VoiceControlManager.closeChildLockSet(activity);
            }else if ("Parental_control2".equals(intentName)){//设置家长控制
                VoiceControlManager.openChildLockActivity(activity);
            }else if ("system_set".equals(intentName)){//系统设置
                VoiceControlManager.openSystemSetting(activity);
            }else if ("quit_apk".equals(intentName)){//退出apk
                VoiceControlManager.exitApk(activity);
            }else if ("restart_apk".equals(intentName)){//重启apk
                VoiceControlManager.resetApk(activity);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Returns "" for null or empty input and the text before the first backquote otherwise. For
     * example, "abc`def" gives "abc", and "abc" with no backquote is returned unchanged.
     */
    public static String getNormalValue(String name){
        if (TextUtils.isEmpty(name))
            return "";
        if (name.contains("`"))
            return name.substring(0,name.indexOf("`"));
        return name;
    }

    /**
     * Injects a key down and up pair through Instrumentation. Its synchronous key methods refuse
     * to run on the app's main thread, so the call runs on a new thread, and this method returns
     * before the key is delivered.
     */
    public static void sendInstrumentationKeyAction(final int keyCode) {
        final Instrumentation ins = new Instrumentation();
        new Thread(new Runnable() {
            @Override
            public void run() {
                ins.sendKeyDownUpSync(keyCode);
            }
        }).start();
    }
}
