/*
 * Translates one voice-assistant result into an action on the set-top box. A JSON array payload is
 * parsed, a single member is picked out, and its intent name is matched against a long chain of
 * cases. Each case reads values from the member's slots and then does one of four things: calls
 * into VoiceControlManager or VGateVoiceHandler, acts on the system audio stream, or calls methods
 * on whichever Activity is currently in front. Many cases first check the Activity's type and do
 * nothing when it does not match. The static lastVolume is the only state kept between calls; it
 * lets a later volume-recovery request restore the level saved by an earlier volume-reduce
 * request.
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
 * Static-only dispatcher with no instances; everything it touches is looked up on each call from
 * StbApp.sApp, the current Activity, or the system AudioManager.
 */
public class XiaoFeiAIUIVoice {
    static final String TAG = "XiaoFeiAIUIVoice";

    /**
     * Level of the music stream saved by a volume_reduce request and read back by volume_recovery.
     * In this file it is only written on reduce and is not cleared after a recovery, so repeated
     * recoveries reuse the same saved level.
     */
    public static int lastVolume = 0;//上一次的音量

    /** 解析XiaoFei传来的Json数据，如果当前的Activity界面在接收到json后需要做相应的操作 */
    public static boolean parseXiaoFeiJson(String payLoadJSON) {
        // Any JSONException from parsing or a missing key aborts the whole dispatch and is caught
        // below. A missing "intent" string or "slots" object therefore does nothing, and the
        // method returns false.
        try {
            JSONArray members = new JSONArray(payLoadJSON);
            // VoiceControlManager chooses which member of the array holds the payload. When it
            // finds none, the method returns true without doing anything; the only other path that
            // returns true is the pause case with play state -1.
            JSONObject member = VoiceControlManager.getXiaoFeiPayLoad(members);
            if (member == null) return true;

            final String intentName = member.getString("intent");
            JSONObject slots = member.getJSONObject("slots");
            // The foreground Activity is read once here and reused by every branch. Branches that
            // cast it test its type first, but several pass it straight on to helpers.
            Activity activity =  StbApp.sApp.getCurrentActivity();
            Log.d(TAG, "parseXiaoFeiJson intentName :"+intentName);
            // The four channel_change intents share one handler. A previous/next request wins over
            // everything else. If no name, number or replay-list value is given, live TV is simply
            // opened. Otherwise the tuning request goes to switchTv.
            if ("channel_change1".equals(intentName) || "channel_change2".equals(intentName)
                    || "channel_change3".equals(intentName)
                    || "channel_change4".equals(intentName)) {

                String channel_name = VoiceControlManager.getNormalValueByKey(slots, "channel_name");
                String channel_num = VoiceControlManager.getNameByKey(slots, "number");
                String cut_table = VoiceControlManager.getNameByKey(slots, "Cut_table");//上一个或下一个
                String tv_back_List = VoiceControlManager.getNormalValueByKey(slots, "TV_back_List");

                LogHelper.i(TAG+" channel_name:"+channel_name+" ,channel_num:"+channel_num+" ,Cut_table:"+cut_table+" ,TV_back_List :"+tv_back_List);
                // A previous/next slot short-circuits the rest: any text containing 上 sends one
                // key code and every other non-empty text sends the other, and the name and number
                // slots are ignored.
                if(!TextUtils.isEmpty(cut_table)){
                    if(cut_table.contains("上")){
                        VGateVoiceHandler.sendKeyEventCmd(19);

                    }else{
                        VGateVoiceHandler.sendKeyEventCmd(20);
                    }
                    return false;
                }
                if(TextUtils.isEmpty(channel_name) && TextUtils.isEmpty(channel_num) && TextUtils.isEmpty(tv_back_List)){
                    // NEW_TASK is added before launching the live entry intent, which is then
                    // started from the current Activity.
                    Intent intent = EntryRouter.getLive();
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(intent);

                }else{
                    // The channel name takes priority over the replay-list name; the number is
                    // passed to switchTv separately, so a request may carry both a name and a
                    // number.
                    String param = "";
                    if(!TextUtils.isEmpty(channel_name)){
                        param = channel_name;
                    }else if(!TextUtils.isEmpty(tv_back_List)){
                        param = tv_back_List;
                    }
                    if(param !=null && param.contains("`")){
                        // Slot values may carry extra text after a backtick, and only the part
                        // before it is kept, e.g. "abc`def" becomes "abc".
                        param = param.split("`")[0];
                    }
                    VoiceControlManager.switchTv(param, channel_num);
                }

            }else if("inf_search1".equals(intentName) || "inf_search2".equals(intentName)
                    || "inf_search3".equals(intentName) || "inf_search4".equals(intentName)
                    || "inf_search5".equals(intentName) || "inf_search6".equals(intentName)|| "inf_search7".equals(intentName)){//视频搜索
                String star_name = VoiceControlManager.getNameByKey(slots, "star_name");
                String search_class = VoiceControlManager.getNameByKey(slots, "search_class");
                String movieName = VoiceControlManager.getNameByKey(slots, "title");
                String movie_type = VoiceControlManager.getNameByKey(slots, "movie_type");
                String movie_rank = VoiceControlManager.getNameByKey(slots, "movie_rank");
                String time = VoiceControlManager.getNameByKey(slots, "time");
                String time1 = VoiceControlManager.getNameByKey(slots, "time1");
                String search_place = VoiceControlManager.getNameByKey(slots, "search_place");
                // The search slots are renamed into the keys handleSearchCmd expects, e.g.
                // movie_rank becomes user_movie_rank and search_place becomes area. Both time1 and
                // time write the "time" key. Because time is put last, it overwrites time1 when
                // both are present.
                JSONObject slots_rebuild = new JSONObject();
                LogHelper.i(TAG+" search_class", search_class+" ,time :"+time+" ,star_name :"+star_name+" ,title :"+movieName+" ,movie_type :"+movie_type+",movie_rank :"+movie_rank+" ,search_place :"+search_place);
                if(!TextUtils.isEmpty(search_class)) slots_rebuild.put("search_class",search_class);
                if(!TextUtils.isEmpty(movieName)) slots_rebuild.put("title",movieName);
                if(!TextUtils.isEmpty(movie_rank)) slots_rebuild.put("user_movie_rank",movie_rank);
                if(!TextUtils.isEmpty(star_name)) slots_rebuild.put("star_name",star_name);
                if(!TextUtils.isEmpty(time1)) slots_rebuild.put("time",time1);
                if(!TextUtils.isEmpty(search_place)) slots_rebuild.put("area", search_place);
                if(!TextUtils.isEmpty(movie_type)) slots_rebuild.put("user_movie_type", movie_type);
                if(!TextUtils.isEmpty(time)) slots_rebuild.put("time", time);
                JSONArray members_rebuild = new JSONArray();
                // The rebuilt slots are wrapped in a one-element array so handleSearchCmd receives
                // the same array shape as the raw payload.
                members_rebuild.put(slots_rebuild);
                VoiceControlManager.handleSearchCmd(members_rebuild, activity);
                return false;
            }else if("weather_forecast".equals(intentName) || "stock_check".equals(intentName)){

                // Weather and stock intents are recognised but deliberately produce no action
                // here.
                return false;
            }else if("Cut_table".equals(intentName)){
                // Previous/next program. On live TV it moves one channel, with +1 for text
                // containing 下 and -1 for text containing 上. In a VOD or replay player it steps
                // one episode instead and shows a three-second message when no such episode
                // exists.
                String switch_action = VoiceControlManager.getNameByKey(slots, "Cut_table");//上一个节目或下一个节目(电播)

                if(activity instanceof LiveActivity){
                    // 下 is tested before 上, so text containing both characters is treated as next.
                    if(switch_action.contains("下")){
                        VoiceControlManager.changeChannel(StbApp.sApp.getCurrentActivity(), 1);
                    }else if(switch_action.contains("上")){
                        VoiceControlManager.changeChannel(StbApp.sApp.getCurrentActivity(), -1);
                    }
                    return false;
            }else if(activity instanceof BasePlayerActivity){//当前正在点播或回看界面
                    if(switch_action.contains("下")){
                        // preOrNextEpisode(true) asks for the next episode and (false) for the
                        // previous one. A false result means there was no episode to move to.
                        boolean onNext = ((BasePlayerActivity)activity).preOrNextEpisode(true);
                        if(!onNext){
                            Messager.show("无下一集", 3000);
                        }
                    }else if(switch_action.contains("上")){
                        boolean onNext = ((BasePlayerActivity)activity).preOrNextEpisode(false);
                        if(!onNext){
                            Messager.show("无上一集", 3000);
                        }
                    }
                }
                return false;
            } else if("volume_mute_or_unmute".equals(intentName) || "volume_num_control".equals(intentName)
                    ||"volume_search".equals(intentName) || "volume_reduce_or_recovery".equals(intentName)){ //声音上下大小

                // All four volume intents read their slots and the current and maximum
                // music-stream levels up front; each sub-branch below then uses only the values it
                // needs.
                String number = VoiceControlManager.getNameByKey(slots, "number");
                String volume_control = VoiceControlManager.getNameByKey(slots, "volume_control");//调高，调低
                String voice = VoiceControlManager.getNameByKey(slots, "voice");//音量
                String mute_or_unmute = VoiceControlManager.getNameByKey(slots, "mute_or_unmute");//静音或取消静音
                String reduce_or_recovery = VoiceControlManager.getNormalValueByKey(slots, "volume_reduce_or_recovery");// 减小或恢复(volume_reduce, volume_recovery)

                Log.d(TAG,"volume_control:"+volume_control+"--voice :"+voice +"----num :"+number +" ,mute_or_unmute:"+mute_or_unmute+" ,reduce_or_recovery:"+reduce_or_recovery);
                AudioManager audioManager = (AudioManager)StbApp.sApp.getSystemService(Context.AUDIO_SERVICE);
                int streamType = AudioManager.STREAM_MUSIC;
                int curMusicVolume = audioManager.getStreamVolume(streamType);
                int maxMusicVolume = audioManager.getStreamMaxVolume(streamType);
                // Despite its name this is the flag passed to setStreamVolume, so the system
                // volume UI appears on each change.
                int newValue = AudioManager.FLAG_SHOW_UI;
                if ("volume_num_control".equals(intentName)) {
                    // Raise by the spoken number, or by 5 when none is given, capped at the
                    // maximum. Example: current 10, max 15, no number: 10 + 5 = 15 is not below
                    // 15, so the level becomes 15.
                    if(volume_control.contains("加") || volume_control.contains("大")) {//调高音量，默认调高5
                        int value = 5;
                        if (!TextUtils.isEmpty(number)) value = Integer.parseInt(number);
                        value = (curMusicVolume + value) < maxMusicVolume ? (curMusicVolume + value) : maxMusicVolume;
                        // Unmuting first makes the new level audible even if the stream had been
                        // muted by an earlier request.
                        audioManager.setStreamMute(streamType, false);
                        audioManager.setStreamVolume(streamType, value, newValue);
                        ShowView showview = ShowView.getInstance(activity);
                        showview.start(9,"1");
                    }else if(volume_control.contains("减") || volume_control.contains("小")){//调低音量，默认调低5
                        int value = 5;
                        if(!TextUtils.isEmpty(number)) value = Integer.parseInt(number);
                        value = (curMusicVolume - value) > 0 ? (curMusicVolume - value) : 0;
                        audioManager.setStreamMute(streamType, false);
                        audioManager.setStreamVolume(streamType,value,newValue);
                        ShowView showView = ShowView.getInstance(activity);
                        showView.start(9,"0");
                    }else if(volume_control.contains("调") && !TextUtils.isEmpty(voice) && voice.contains("音量")){
                        if(!TextUtils.isEmpty(number)){
                            int value = Integer.parseInt(number);
                            audioManager.setStreamMute(streamType, false);
                            audioManager.setStreamVolume(streamType,value,newValue);
                        }
                    }
                }else if("volume_mute_or_unmute".equals(intentName)){
                    // Mute and unmute apply only when no volume_control slot came with the
                    // request; any other mute_or_unmute text is ignored.
                    if(TextUtils.isEmpty(volume_control)){
                        if("静音".equals(mute_or_unmute)){
                            audioManager.setStreamMute(streamType, true);
                        }else if("取消静音".equals(mute_or_unmute)){
                            audioManager.setStreamMute(streamType, false);
                        }
                    }
                }else if("volume_search".equals(intentName)){
                    // A volume query only shows the overlay view and changes nothing.
                    ShowView showView = ShowView.getInstance(activity);
                    showView.start(9,"-1");
                }else if("volume_reduce_or_recovery".equals(intentName)){
                    if(!TextUtils.isEmpty(reduce_or_recovery)){
                        // volume_reduce saves the current level in lastVolume and drops to 5.
                        // volume_recovery restores lastVolume, or keeps the current level when
                        // nothing was saved (lastVolume 0). Any other non-empty value falls
                        // through with the default and sets the maximum level.
                        int value = maxMusicVolume;
                        if("volume_recovery".equals(reduce_or_recovery)){
                            value = lastVolume > 0 ? lastVolume : curMusicVolume;
                        }else if("volume_reduce".equals(reduce_or_recovery)){
                            lastVolume = curMusicVolume;
                            value = 5;
                        }
                        audioManager.setStreamVolume(streamType,value,newValue);
                    }

                }
                return false;
            } else if("back_home".equals(intentName)){//返回主页
                // The home intent is started from the application object rather than the current
                // Activity.
                Intent intent =	EntryRouter.getRealHome();
                StbApp.sApp.startActivity(intent);
                return false;
            }  else if ("account_recharge".equals(intentName)) {
                //当前如果是点播详情界面，则直接点击购买，如果是点播界面且没有打开其他界面，则打开购买界面，如果不是点播界面，则直接显示充值界面
                if(activity instanceof VideoPlayerActivity){
                    UIFragment uiFragment = ((BasePlayerActivity)activity).getUIManager().getCurrentFragment();
                    if(((BasePlayerActivity)activity).getUIManager().getCurrentUID() == UIManager.ID_UI_VOD_DETAILS){
                        ((VodDetailsFragment)uiFragment).clickBuy();
                    }else if(uiFragment == null){
                        ((VideoPlayerActivity)activity).openPay();
                    }
                    return false;
                }
                VoiceControlManager.showChargeView(null);
                return false;
            }else if("Page_return".equals(intentName)){
                String action = VoiceControlManager.getNameByKey(slots, "Page");
                String back = VoiceControlManager.getNameByKey(slots, "return");
                Log.d(TAG,"Page action:"+action +" ,current :"+activity+",back:"+back);
                Instrumentation inst = new Instrumentation();
                // An explicit 返回 ("return") sends the back key and ignores the page slot.
                // Otherwise the page slot chooses the direction: the search and list activities
                // page themselves, and other screens get a page key event.
                if("返回".equals(back)){
                    VGateVoiceHandler.sendKeyEventCmd(KeyEvent.KEYCODE_BACK);
                }else{
                    if(action.contains("下")){
                        if(activity instanceof XiaoweiSearchActivity){
                            // turnPage(true) pages forward and turnPage(false) pages back; the
                            // local variable only names the argument.
                            boolean startScroll = true;
                            ((XiaoweiSearchActivity)activity).turnPage(startScroll);
                        }else if(activity instanceof MainListActivity){
                            boolean startScroll = true;
                            ((MainListActivity)activity).turnPage(startScroll);
                        }else{
                            VGateVoiceHandler.sendKeyEventCmd(KeyEvent.KEYCODE_PAGE_DOWN);
                        }
                    }else if(action.contains("上")){
                        if(activity instanceof XiaoweiSearchActivity){
                            boolean startScroll = false;
                            ((XiaoweiSearchActivity)activity).turnPage(startScroll);
                        }else if(activity instanceof MainListActivity){
                            boolean startScroll = false;
                            ((MainListActivity)activity).turnPage(startScroll);
                        }else{
                            VGateVoiceHandler.sendKeyEventCmd(KeyEvent.KEYCODE_PAGE_UP);
                        }
                    }
                }
                return false;
            }else if("show_back".equals(intentName)){//打开回看
                // Replay lists open only from live TV. A channel name of one character or less is
                // treated as absent, and null is passed to getChannel instead.
                if(!(activity instanceof LiveActivity)) return false;
                String  back_tv_name = VoiceControlManager.getNameByKey(slots,"TV_back_List");
                AbsChannel channel = null;
                if(back_tv_name != null && back_tv_name.length()>1){
                    channel = VoiceControlManager.getChannel((LiveActivity)activity ,back_tv_name);
                }else{
                    channel = VoiceControlManager.getChannel((LiveActivity)activity ,null);
                }
                if(channel != null){
                    // Nothing happens when no channel is resolved.
                    VoiceControlManager.openBtvList(channel,null);
                }
                return false;
            }else if("Date_switch".equals(intentName)){//切换回看日期
                if(!(activity instanceof MainListActivity)) return false;
                // The date is read from the nested normValue object of the datetime slot; a
                // missing level throws and is swallowed by the catch below.
                JSONObject date_value = slots.getJSONObject("datetime").getJSONObject("normValue");
                ((MainListActivity)activity).selectFilter(date_value.getString("datetime"));
                return false;
            }else if("EPG".equals(intentName)){//显示频道列表
                if(!(activity instanceof LiveActivity)) return false;
                // A business setting decides which of two live channel-list layouts is shown, each
                // opened with its own argument.
                if(BusinessConfig.sLiveUseGroupChannelAsList) {
                    ((LiveActivity)activity).getUIManager().showUI(UIManager.ID_UI_LIVE_GROUP_CHNL,"channel");
                }else{
                    ((LiveActivity)activity).getUIManager().showUI(UIManager.ID_UI_LIVE_CHANNEL_GROUP,"toRight");
                }
                return false;
            }else if("time_shift".equals(intentName)){//时移、回看
                VoiceControlManager.handleShiftCmd(activity);
                return false;
            }else if ("cancel_TV_cmd".equals(intentName)) {
                if(!(activity instanceof LiveActivity)) return false;
                // Cancelling a TV command restarts playback of the channel that is currently set
                // as the play channel, when there is one.
                LiveActivity liveActivity = ((LiveActivity) activity);
                AbsChannel lastChannel = liveActivity.getStationManager().getPlayChannel();
                if (lastChannel != null) {
                    liveActivity.getStationManager().startLivePlay(lastChannel);
                }
                return false;
            }else if ("TV_collection".equals(intentName)) {
                String normal_name = VoiceControlManager.getNameByKey(slots, "Television");
                // The slot may carry extra text after a backtick, which getNormalValue strips. The
                // generic word 频道 ("channel") is replaced by the name of the channel now playing,
                // but only in LiveForHomedActivity; elsewhere the literal word is passed on.
                String channel_name = getNormalValue(normal_name);
                Log.i(TAG, " TV_collection normal_name :" + normal_name + " ,channel_name :" + channel_name);
                if(channel_name.equals("频道") && activity instanceof LiveForHomedActivity){
                    AbsChannel channel = ((LiveForHomedActivity)activity).getStationManager().getPlayChannel();
                    if(channel != null) channel_name = channel.getChannelName();
                }
                // The same collection call serves both intents, with true to add a favourite here
                // and false below to remove it.
                VoiceControlManager.collection(activity, channel_name, true);
                return false;
            }else if ("TV_Cancelcollection".equals(intentName)) {
                String normal_name = VoiceControlManager.getNameByKey(slots, "Television");
                String channel_name = getNormalValue(normal_name);
                if(channel_name.equals("频道") && activity instanceof LiveForHomedActivity){
                    AbsChannel channel = ((LiveForHomedActivity)activity).getStationManager().getPlayChannel();
                    if(channel != null) channel_name = channel.getChannelName();
                }
                Log.i(TAG, " TV_Cancelcollection normal_name :" + normal_name + " ,channel_name :" + channel_name);
                VoiceControlManager.collection(activity, channel_name, false);
                return false;
            }else if ("reservation".equals(intentName)) {
                String event_name = VoiceControlManager.getNameByKey(slots, "title");
                // The title slot is only logged; book receives an empty channel name and empty
                // second argument, with 1 for reserving and 2 for cancelling.
                String channel_name = "";
                Log.i(TAG, " reservation event_name :" + event_name + " ,channel_name :" + channel_name);
                VGateVoiceHandler.book(channel_name,"", activity,1);
                return false;
            }else if ("cancel_reservation".equals(intentName)) {
                String event_name = VoiceControlManager.getNameByKey(slots, "title");
                String channel_name = "";
                Log.i(TAG, " cancel_reservation event_name :" + event_name + " ,channel_name :" + channel_name);
                VGateVoiceHandler.book(channel_name,"", activity,2);
                return false;
            }else if ("Play_control1".equals(intentName) || "Play_control2".equals(intentName)
                    || "Play_control3".equals(intentName)) {// 全程快进，快进多久(数字+时间单位)
                String num = VoiceControlManager.getNameByKey(slots, "number");
                String time = VoiceControlManager.getNameByKey(slots, "time");
                String play_control2 = VoiceControlManager.getNormalValueByKey(slots, "Play_control2");//快进或快退
                Log.d(TAG, "play_control2:"+play_control2 +"----num :"+num +" ,time:"+time);
                // The spoken number and unit become seconds: 小时 multiplies by 3600, 分钟 by 60 and 秒
                // by 1, e.g. "2" with 分钟 gives 120. An unknown unit leaves 0.
                long seconds = 0;
                if(time.equals("小时")){
                    seconds = Long.parseLong(num) * 60*60;
                }else if(time.equals("分钟")){
                    seconds = Long.parseLong(num) * 60;
                }else if(time.equals("秒")){
                    seconds = Long.parseLong(num);
                }
                // Play_control1 seeks with no direction and a true flag, and only when a number
                // was spoken. Play_control2 seeks with the fast-forward/rewind direction and a
                // false flag. Play_control3 ignores the computed seconds and sends a media key on
                // a background thread.
                if("Play_control1".equals(intentName)){
                    if(!TextUtils.isEmpty(num)){
                        VoiceControlManager.handleSeekCmd((int) seconds,activity,null,true);
                    }
                }else if("Play_control2".equals(intentName)){
                    if(!TextUtils.isEmpty(play_control2)){
                        VoiceControlManager.handleSeekCmd((int) seconds,activity,play_control2,false);
                    }
                }else if("Play_control3".equals(intentName) ){
                    if("快进".equals(play_control2)){
                        sendInstrumentationKeyAction(90);
                    }else if("快退".equals(play_control2)){
                        sendInstrumentationKeyAction(89);
                    }
                }

                return false;

            }else if ("Play_control".equals(intentName)) {// 跳x秒，快进多少，倒退多长
                String tv_cmd = VoiceControlManager.getNameByKey(slots, "tv_cmd");//暂停、播放、快进、快退
                // The normalised date-time slot is itself a JSON string whose "datetime" field
                // countMinus turns into a duration.
                String time = VoiceControlManager.getNormalValueByKey(slots, "IFLYTEK.Datetime1.1");//归一化
                String md = null;
                if(!TextUtils.isEmpty(time)){
                    JSONObject object = new JSONObject(time);
                    md = object.getString("datetime");
                }
                long countMillis = 0;
                if("快进".equals(tv_cmd) || "快退".equals(tv_cmd)){
                    if(!TextUtils.isEmpty(md)){
                        countMillis = VoiceControlManager.countMinus(md);
                    }
                    // Fast-forward or rewind seeks by the duration divided by 1000, the same
                    // seconds unit the Play_control1 branch passes. With no duration given, the
                    // seek amount is 0.
                    VoiceControlManager.handleSeekCmd((int) countMillis/1000,activity,tv_cmd,false);
                }else if("播放".equals(tv_cmd)){
                    int currentState =  VoiceControlManager.getPlayState(activity);
                    LogHelper.d(TAG,"playVideo playState = "+currentState);
                    // Play only acts in the VOD player. On the details screen it presses play
                    // there. Otherwise it toggles playback unless the reported state is 1, so a
                    // second play request does not pause.
                    if(activity instanceof VideoPlayerActivity){
                        if(((BasePlayerActivity)activity).getUIManager().getCurrentUID() == UIManager.ID_UI_VOD_DETAILS){
                            VodDetailsFragment fragment = (VodDetailsFragment) ((BasePlayerActivity)activity).getUIManager().getCurrentFragment();
                            fragment.clickPlay();
                        }else{
                            if(currentState != 1){
                                VoiceControlManager.playOrPause(activity);
                            }
                        }
                    }
                }else if("暂停".equals(tv_cmd)){
                    int currentState =  VoiceControlManager.getPlayState(activity);
                    LogHelper.d(TAG,"playVideo playState = "+currentState);
                    if(activity instanceof VideoPlayerActivity){
                        // Pause is ignored on the details screen. State -1 makes the method return
                        // true without acting, state 2 leaves playback as is, and any other state
                        // toggles.
                        if (((BasePlayerActivity)activity).getUIManager().getCurrentUID() != UIManager.ID_UI_VOD_DETAILS){
                            if(currentState == -1){
                                return true;
                            }else if(currentState != 2){
                                VoiceControlManager.playOrPause(activity);
                            }
                        }
                    }
                }
                return false;
            }else if("TV_on1".equals(intentName) || "TV_on2".equals(intentName)){//上下集或第x集
                String ctr_action1 = VoiceControlManager.getNameByKey(slots, "ctr_action1");
                String number = VoiceControlManager.getNameByKey(slots, "number");

                LogHelper.d(TAG,"ctr_action1 = "+ctr_action1 +" ,number :"+number);
                // TV_on1 moves to the previous or next episode named by ctr_action1, and TV_on2
                // jumps to the spoken episode number.
                if("TV_on1".equals(intentName)){
                    if(!TextUtils.isEmpty(ctr_action1)){
                        VoiceControlManager.handlePreOrNextEpisode(activity,ctr_action1);
                    }
                }else if("TV_on2".equals(intentName)){
                    if(!TextUtils.isEmpty(number)){
                        VoiceControlManager.chooseVodSeries(activity,Integer.parseInt(number));
                    }
                }
                return false;
            }else if("Look_actor1".equals(intentName) || "Look_actor2".equals(intentName)){//看 演员

                if(!(activity instanceof VideoPlayerActivity)) return false;
                String name = VoiceControlManager.getNameByKey(slots, "actor");
                String Look_actor = VoiceControlManager.getNameByKey(slots, "Look_actor");
                LogHelper.d(TAG,"name = "+name +" ,Look_actor :"+Look_actor);
                if("Look_actor1".equals(intentName)){
                    // The actor name is looked up in the player's star time-sequence map and
                    // activated only when the map exists and has an entry. Look_actor2 and
                    // Out_actor both clear the active sequence.
                    if(!TextUtils.isEmpty(name) && ((VideoPlayerActivity)activity).starTimeSequenceMap != null){
                        BaseMedia.StarTimeSequence starTimeSequence = ((VideoPlayerActivity)activity).starTimeSequenceMap.get(name);
                        if (starTimeSequence != null){
                            ((VideoPlayerActivity)activity).setActiveStarTimeSequence(starTimeSequence);
                        }
                    }
                }else if("Look_actor2".equals(intentName)){
                    ((VideoPlayerActivity)activity).setActiveStarTimeSequence(null);
                }
                return false;
            }else if("Out_actor".equals(intentName)){//取消看演员
                if(!(activity instanceof VideoPlayerActivity)) return false;
                ((VideoPlayerActivity)activity).setActiveStarTimeSequence(null);
                return false;
            }else if("TV_recommend".equals(intentName) || "TV_recommend1".equals(intentName)){
                // Recommendations open a different UI in the live and VOD players, with null and
                // "menu" as arguments; other screens do nothing.
                if(activity instanceof LiveActivity){
                    ((LiveActivity)activity).getUIManager().showUI(UIManager.ID_UI_RECOMMEND,null);
                    return false;
                }
                if(activity instanceof VideoPlayerActivity){
                    ((VideoPlayerActivity)activity).getUIManager().showUI(UIManager.ID_UI_VOD_RECOMMEND,"menu");
                    return false;
                }
                return false;
            }else if("Column_switch".equals(intentName) || "Column_switch1".equals(intentName)
                    ||"Column_switch2".equals(intentName)){//栏目

                String program_name = VoiceControlManager.getNameByKey(slots, "program_name");
                if(!TextUtils.isEmpty(program_name)){
                    // Only Column_switch1 (switch) and Column_switch2 (open) act on the program
                    // name; plain Column_switch reads it and does nothing.
                    if("Column_switch1".equals(intentName)){
                        VoiceControlManager.switchColumn(activity,program_name);
                    }else if("Column_switch2".equals(intentName)){
                        VoiceControlManager.openColumn(activity,program_name);
                    }
                }
                return false;
            }else if("Column_switch3".equals(intentName)){
                String column_switch3 = VoiceControlManager.getNameByKey(slots, "Column_switch3");
                Log.i(TAG, " column_switch3 :" + column_switch3);
                VoiceControlManager.openSecondColumn(activity,column_switch3);
                return false;
            }else if("choice".equals(intentName)){//点播和直播共用指定第x个
                // The spoken number is passed on as text; it is not parsed here.
                String number = VoiceControlManager.getNameByKey(slots, "number");
                if(!TextUtils.isEmpty(number)){
                    VoiceControlManager.openSpecifyVideo(number,activity);
                }
                return false;
            }else if("video_collection1".equals(intentName)){
                VoiceControlManager.collectionInPlayer(activity,true);
                return false;
            }else if("video_collection2".equals(intentName)){
                VoiceControlManager.collectionInPlayer(activity,false);
                return false;
            }else if("start_look".equals(intentName)){
                VoiceControlManager.replayInPlayer(activity);
                return false;
            }else if("INTENT_SWITCH_VOICE_AI".equals(intentName) || "CHECK".equals(intentName)){//语音助手和底栏切换
                return false;
            }else if("Personal_Center".equals(intentName)){//我的，二级页面
                String personal_Center = VoiceControlManager.getNameByKey(slots, "Personal_Center");
                Log.i(TAG," personal_Center :"+personal_Center);
                VoiceControlManager.openPersonalCenter(activity,personal_Center);
                return false;
            }else if("switch_roles1".equals(intentName)){//切换角色
                String switch_roles = VoiceControlManager.getNameByKey(slots, "switch_roles");
                Log.i(TAG," switch_roles :"+switch_roles);
                VoiceControlManager.switchUserByAge(activity,switch_roles);
                return false;
            }else if("check1".equals(intentName)){//边看边搜
                String check = VoiceControlManager.getNameByKey(slots, "check");
                Log.i(TAG," check :"+check);
                VoiceControlManager.startHomedSearchActivity();
                return false;
            }else if("jump1".equals(intentName)){//跳过片头
                String jump = VoiceControlManager.getNameByKey(slots, "jump");
                Log.i(TAG," jump :"+jump);
                if(TextUtils.isEmpty(jump)) return false;
                // Only the exact words 跳过 and 不跳过 change the skip setting; any other text is
                // ignored.
                if("跳过".equals(jump)){
                    VoiceControlManager.setSkipFilm(activity,true);
                }else if("不跳过".equals(jump)){
                    VoiceControlManager.setSkipFilm(activity,false);
                }
                return false;

            }else if("suspend".equals(intentName)){//回看暂停
                // The three time-shift requests share one call, told apart by mode 0 for pause, 1
                // for play and 2 for the advert request.
                VoiceControlManager.playOrPauseOnTimeShiftPlay(activity,0);
                return false;
            }else if("on_play".equals(intentName)){//回看播放
                VoiceControlManager.playOrPauseOnTimeShiftPlay(activity,1);
                return false;
            }else if("Catch_up".equals(intentName)){//退出时移回到直播
                VoiceControlManager.timeShiftToLive(activity);
                return false;
            }else if("advert".equals(intentName)){//回看广告
                VoiceControlManager.playOrPauseOnTimeShiftPlay(activity,2);
                return false;
            }else if("hdmi".equals(intentName)){//HDMI
                return false;
            }else if("full_screen".equals(intentName)){//全屏
                if(!(activity instanceof VideoPlayerActivity)) return false;
                // In the VOD player, full-screen only means something on the details screen, where
                // it presses play.
                if(((BasePlayerActivity)activity).getUIManager().getCurrentUID() == UIManager.ID_UI_VOD_DETAILS){
                    VodDetailsFragment fragment = (VodDetailsFragment) ((BasePlayerActivity)activity).getUIManager().getCurrentFragment();
                    fragment.clickPlay();
                }
                return false;
            }else if("unfull_screen".equals(intentName)){//退出全屏
                if(!(activity instanceof VideoPlayerActivity)) return false;
                // Leaving full screen sends back only when no fragment is open, so an open overlay
                // is not closed by mistake.
                if(((BasePlayerActivity)activity).getUIManager().getCurrentFragment() == null){
                    VGateVoiceHandler.sendKeyEventCmd(KeyEvent.KEYCODE_BACK);
                }
                return false;
            }else if("Parental_control1".equals(intentName)){//关闭家长锁设置
                VoiceControlManager.closeChildLockSet(activity);
                return false;
            }else if("Parental_control2".equals(intentName)){//打开家长锁，设置界面
                VoiceControlManager.openChildLockActivity(activity);
                return false;
            }else if("system_set".equals(intentName)){//打开系统设置
                VoiceControlManager.openSystemSetting(activity);
                return false;
            }else if("quit_apk".equals(intentName)){//退出APK
                VoiceControlManager.exitApk(activity);
                return false;
            }else if("restart_apk".equals(intentName)){//重启apk
                VoiceControlManager.resetApk(activity);
                return false;
            }

        }catch (JSONException e) {
            e.printStackTrace();
        }

        // Reached by intents that match no case and after a caught JSONException.
        return false;
    }

    /**
     * Returns the part of a slot value before its first backtick, e.g. "abc`def" gives "abc". A
     * value with no backtick is returned whole, and null or empty input gives "" so callers can
     * call equals on the result.
     */
    public static String getNormalValue(String channel_name) {
        if(TextUtils.isEmpty(channel_name)) return "";
        String channel = "";
        if(channel_name.contains("`")){
            channel = channel_name.substring(0,channel_name.indexOf("`"));
        }else{
            channel = channel_name;
        }
        return channel;
    }


    /**
     * Sends a key down/up pair through Instrumentation on a new thread, so the caller never waits
     * for the synchronous send. Each call starts its own thread, and nothing orders key events
     * sent by separate calls.
     */
    public static void sendInstrumentationKeyAction(int keycode) {
        final Instrumentation ins = new Instrumentation();
        new Thread(new Runnable() {
            @Override
            public void run() {
                ins.sendKeyDownUpSync(keycode);
            }
        }).start();

    }

}
