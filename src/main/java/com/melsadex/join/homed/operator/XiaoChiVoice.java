/*
 * Turns one JSON voice-recognition result into actions on the set-top box: playback, search,
 * volume, settings, live-channel control, app launching or on-screen text. The single entry point,
 * parseXiaoChiJson, first offers the parsed result to NLPSkill.executeMatchSkill and otherwise
 * picks one branch by comparing skillId or skill against fixed values. Each branch reads the "dm"
 * object, usually its "command" with "api" and "param", and hands the work to VoiceControlManager,
 * AudioManager, ShowView or the current activity. The foreground activity is read once at the
 * start and shared by all branches. The three private helpers only write log lines.
 */
package com.melsadex.join.homed.operator;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.view.KeyEvent;

import cn.melsadex.android.Log;
import cn.melsadex.android.LogHelper;
import cn.melsadex.android.reflect.SysUtils;

import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.EntryRouter;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.util.LocalIntentUtils;
import com.melsadex.join.homed.stb.voice.NLPSkill;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.plugin.BaseVideoTalkVoiceHandler;
import com.melsadex.join.topway.homed.live.LiveActivity;
import com.melsadex.join.topway.homed.live.Messager;
import com.melsadex.join.topway.homed.live.datasource.AbsChannel;
import com.melsadex.join.topway.homed.live.manager.UIManager;
import com.melsadex.join.topway.homed.search.jx.list.MainListActivity;
import com.melsadex.join.topway.homed.vod.BasePlayerActivity;
import com.melsadex.join.topway.homed.vod.VideoPlayerActivity;
import com.melsadex.join.topway.homed.vod.ui.homed.IVodDetails;
import com.melsadex.join.topway.homed.vod.ui.homed.VodDetailsFragment;
import com.melsadex.xiaowei.view.view.ShowView;
import com.melsadex.xiaowei.view.view.XiaoweiSearchActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stateless holder of one static parser and three static log helpers; it keeps no fields besides
 * the log tag, so calls need no setup and no order.
 */
public class XiaoChiVoice {
    private static final String TAG = XiaoChiVoice.class.getSimpleName();

    /**
     * 解析小驰返回的数据
     */
    public static boolean parseXiaoChiJson(String jsonObject) {
        Log.i(TAG, "parseXiaoChiJson jsonObject==" + jsonObject);
        // A null argument throws NullPointerException here, outside the try block, so callers must
        // pass a non-null string; an empty string is rejected before any parsing.
        if (jsonObject.isEmpty()) {
            return false;
        }
        // Read once and used by every branch; it can be null, in which case the instanceof tests
        // below fail and the VoiceControlManager calls receive null.
        Activity currentActivity = StbApp.sApp.getCurrentActivity();
        Log.i(TAG, "parseXiaoChiJson currentActivity==" + (currentActivity != null ? currentActivity.getClass().getName() : null));
        try {
            // Malformed JSON throws JSONException, which the catch at the end turns into a false
            // result.
            JSONObject result = new JSONObject(jsonObject);
            String skill = result.optString("skill");
            String skillId = result.optString("skillId");
            // Both fields must be present, because later branches match on either the id or the
            // display name.
            if (skill.isEmpty() || skillId.isEmpty()) {
                return false;
            }
            // Gives the generic skill matcher the first chance, passing the values found at the
            // paths "dm" and "dm.command.param"; when it reports a match, none of the fixed
            // branches below runs.
            if (NLPSkill.executeMatchSkill(skillId, SysUtils.readObjectValue(result, "dm"), SysUtils.readObjectValue(result, "dm.command.param"))) {
                return true;
            }
            // 高级影视
            if (skillId.equals("2019041100000147") || skill.equals("高级影视")) {
                // If "dm" is missing, the next call throws NullPointerException and the outer
                // catch returns false; the same holds for every branch that reads dm below.
                JSONObject dm = result.optJSONObject("dm");
                JSONObject command = dm.optJSONObject("command");
                if (command == null) {
                    printNotSupportSkill("高级影视");
                    return false;
                }
                // Only a search api and an episode-selection api are acted on; any other api still
                // reaches the return true after this block.
                String api = command.optString("api");

                if (api.equals("DUI.App.Search")) {
                    // A missing "param" object makes the optString calls throw
                    // NullPointerException, which ends in false.
                    JSONObject param = command.optJSONObject("param");

                    String category = param.optString("category");
                    String participator = param.optString("participator");
                    String area = param.optString("area");
                    param.optString("region");
                    String title = param.optString("title");
                    String unionStyles = param.optString("unionStyles");
                    String releaseDateOrigin = param.optString("releaseDateOrigin");
                    String hot = param.optString("hot");
                    String input = dm.optString("input");

                    // Renames the recognized fields into the search-slot vocabulary and adds only
                    // non-empty ones. For example, category "电影" and participator "A" give
                    // {"search_class":"电影","star_name":"A"}.
                    JSONObject object = new JSONObject();

                    printIntentLog("高级影视", input);

                    if (!category.isEmpty()) {
                        object.put("search_class", category);
                    }
                    if (!participator.isEmpty()) {
                        object.put("star_name", participator);
                    }
                    if (!area.isEmpty()) {
                        object.put("area", area);
                    }
                    if (!title.isEmpty()) {
                        object.put("title", title);
                    }
                    if (!unionStyles.isEmpty()) {
                        object.put("user_movie_type", unionStyles);
                    }
                    if (!releaseDateOrigin.isEmpty()) {
                        object.put("time", releaseDateOrigin);
                    }
                    // The value of "hot" is not copied; any non-empty value becomes the fixed rank
                    // "热门".
                    if (!hot.isEmpty()) {
                        object.put("user_movie_rank", "热门");
                    }
                    Log.i(TAG, "parseXiaoChiJson skill==" + skill + " " + object.toString());
                    // The slot object is wrapped in a one-element array, which is the shape
                    // handleSearchCmd receives.
                    JSONArray slots_rebuild = new JSONArray();
                    slots_rebuild.put(object);

                    VoiceControlManager.handleSearchCmd(slots_rebuild, currentActivity);
                } else if (api.equals("DUI.MediaController.SelectEpisode")) {       //选集
                    JSONObject param = command.optJSONObject("param");
                    // An empty episode does nothing. The literal "#1" is sent as 999, and any
                    // other value is parsed as a decimal number, so a non-numeric value throws
                    // NumberFormatException and the method returns false.
                    String episode = param.optString("episode");
                    Log.i(TAG, "parseXiaoChiJson skill==" + skill + " episode==" + episode);
                    if (!episode.isEmpty()) {
                        int episodeInt = -1;
                        if (episode.equals("#1")) {
                            VoiceControlManager.chooseVodSeries(currentActivity, 999);
                        } else {
                            episodeInt = Integer.parseInt(episode);
                            VoiceControlManager.chooseVodSeries(currentActivity, episodeInt);
                        }
                    }
                }

                // Returns true even when the api matched neither case above.
                return true;
            } else if (skillId.equals("2022032400000042") || skill.equals("播放控制")) {
                // 播放控制
                JSONObject dm = result.optJSONObject("dm");
                // Unlike the branch above, the intent is logged before the command is checked, so
                // even an unsupported request leaves an input log line.
                JSONObject command = dm.optJSONObject("command");
                String input = dm.optString("input");

                printIntentLog("播放控制", input);

                if (command == null) {
                    printNotSupportSkill("播放控制");
                    return false;
                }

                String api = command.optString("api");
                // Apis not listed in this switch fall through to the final return true without any
                // action.
                switch (api) {
                    case "DUI.MediaController.Prev":    //上一集
                        // Previous and next act only in a BasePlayerActivity. When
                        // preOrNextEpisode reports no such episode, a 3000 ms toast is shown
                        // instead.
                        if (!(currentActivity instanceof BasePlayerActivity))
                            break;
                        if (!((BasePlayerActivity) currentActivity).preOrNextEpisode(false)) {
                            Messager.show("无上一集", 3000);
                        }
                        break;
                    case "DUI.MediaController.Next":     //下一集
                        if (!(currentActivity instanceof BasePlayerActivity))
                            break;
                        if (!((BasePlayerActivity) currentActivity).preOrNextEpisode(true)) {
                            Messager.show("无下一集", 3000);
                        }
                        break;
                    case "DUI.MediaController.Pause":     //暂停
                    case "DUI.MediaController.Stop":
                        // Pause and Stop share one path. It acts only in a VideoPlayerActivity
                        // whose details UI is not in front. A playState of -1 returns true at
                        // once, and playOrPause is called only when playState is not 2.
                        int playState = VoiceControlManager.getPlayState(currentActivity);
                        LogHelper.d(TAG, "playVideo playState = " + playState);

                        if (currentActivity instanceof VideoPlayerActivity) {
                            // 103: 详情页
                            if (((BasePlayerActivity) currentActivity).getUIManager().getCurrentUID() == UIManager.ID_UI_VOD_DETAILS) {
                                break;
                            }
                            if (playState == -1) {
                                return true;
                            }
                            if (playState != 2) {
                                VoiceControlManager.playOrPause(currentActivity);
                            }
                        }
                        break;
                    case "DUI.MediaController.Play":   //播放
                        // The playState variable was declared in the Pause case; because all cases
                        // of a Java switch share one scope, it is only reassigned here.
                        playState = VoiceControlManager.getPlayState(currentActivity);
                        LogHelper.d(TAG, "playVideo playState = " + playState);

                        if (currentActivity instanceof VideoPlayerActivity) {
                            // While the details UI is in front, Play presses the details
                            // fragment's play action instead of toggling the player. The cast
                            // requires that fragment to be a VodDetailsFragment.
                            if (((BasePlayerActivity) currentActivity).getUIManager().getCurrentUID() == UIManager.ID_UI_VOD_DETAILS) {
                                VodDetailsFragment detailsFragment = (VodDetailsFragment) ((BasePlayerActivity) currentActivity).getUIManager().getCurrentFragment();
                                detailsFragment.clickPlay();
                                break;
                            }

                            // A playState of 1 leaves the player untouched; any other state is
                            // passed to playOrPause.
                            if (playState == 1) {
                                break;
                            }
                            VoiceControlManager.playOrPause(currentActivity);
                        }
                        break;
                    case "DUI.MediaController.Progress":  //跳转时标
                        // A missing param returns false rather than the usual true for this
                        // branch.
                        JSONObject param = command.optJSONObject("param");
                        if (param == null) {
                            printNotSupportSkill("播放控制");
                            return false;
                        }
                        String progress = param.optString("progress");

                        // A single "-" or "+" seeks 30 seconds back or forward. A longer string is
                        // checked for "-" first, so a value holding both signs seeks backward. A
                        // string with neither sign is treated as an absolute time code labelled
                        // "切换". An empty string, or a single character other than a sign, does
                        // nothing.
                        if (progress.length() == 1) {
                            if (progress.equals("-")) {          //快退30s
                                VoiceControlManager.handleSeekCmd(30, currentActivity, "快退", false);
                                break;
                            } else if (progress.equals("+")) {   //快进30s
                                VoiceControlManager.handleSeekCmd(30, currentActivity, "快进", false);
                                break;
                            }
                        } else if (progress.length() > 1) {
                            if (progress.contains("-")) {
                                VoiceControlManager.handleSeekCmd(VoiceControlManager.getXiaoChiProgressSecond(progress), currentActivity, "快退", false);
                                break;
                            } else if (progress.contains("+")) {
                                VoiceControlManager.handleSeekCmd(VoiceControlManager.getXiaoChiProgressSecond(progress), currentActivity, "快进", false);
                                break;
                            }

                            //小驰的progress字段如果没有+ - 号，则直接是代表时间码
                            VoiceControlManager.handleSeekCmd(VoiceControlManager.getXiaoChiProgressSecondWithNoCharacter(progress), currentActivity, "切换", false);
                        }
                        break;
                    case "DUI.MediaController.OpenFullScreen":  //全屏
                        // Outside a VideoPlayerActivity this case returns false. Inside one, it
                        // starts playback only when the details UI is in front; otherwise it
                        // changes nothing.
                        if (!(currentActivity instanceof VideoPlayerActivity)) return false;
                        VideoPlayerActivity activity = (VideoPlayerActivity) currentActivity;
                        if (((VideoPlayerActivity) currentActivity).getUIManager().getCurrentUID() == UIManager.ID_UI_VOD_DETAILS) {
                            IVodDetails iVodDetails = (IVodDetails) ((VideoPlayerActivity) currentActivity).getUIManager().getCurrentFragment();
                            iVodDetails.clickPlay();
                        }
                        break;
                    case "DUI.MediaController.CloseFullScreen": //退出全屏
                        if (!(currentActivity instanceof VideoPlayerActivity)) return false;
                        activity = (VideoPlayerActivity) currentActivity;

                        // Shows the details UI only when it is not already current and the
                        // activity's showDetails flag is set.
                        if (activity.getUIManager().getCurrentUID() == UIManager.ID_UI_VOD_DETAILS || !activity.showDetails) {
                            break;
                        }
                        activity.getUIManager().showUI(UIManager.ID_UI_VOD_DETAILS);
                        break;
                    case "DUI.MediaController.AddCollectionList":    //收藏
                        // Both collection cases pass an empty string and differ only in the flag:
                        // true to add, false to remove.
                        VoiceControlManager.collection(currentActivity, "", true);
                        break;
                    case "DUI.MediaController.RemoveCollectionList":    //取消收藏
                        VoiceControlManager.collection(currentActivity, "", false);
                        break;
                    case "DUI.MediaController.Replay":    // 重新播放
                        // Replay and skip are passed straight to VoiceControlManager with the
                        // current activity, which may be null.
                        VoiceControlManager.replayInPlayer(currentActivity);
                        break;
                    case "DUI.MediaController.SkipFragment"://跳过片尾
                        VoiceControlManager.setSkipFilm(currentActivity, true);
                        break;
                }
            } else if (skillId.equals("2019032500000070") || skill.equals("中控")) {
                // 中控
                JSONObject dm = result.optJSONObject("dm");
                String input = dm.optString("input");
                JSONObject command = dm.optJSONObject("command");
                String intentName = dm.optString("intentName");

                // The current and maximum music-stream volumes are read before the intent is
                // checked. All relative volume changes below are computed from these two values.
                AudioManager mAudioManager = (AudioManager) StbApp.sApp.getSystemService(Context.AUDIO_SERVICE);
                int currentVolumeMax = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);          //当前音量
                int maxVolumeMax = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);         //系统最大音量

                printIntentLog("中控", input);

                // Without an intent name, nothing can be chosen, so the method returns false.
                if (intentName.isEmpty()) {
                    Log.i(TAG, "parseXiaoChiJson intentName.isEmpty()");
                    return false;
                }

                if (intentName.equals("参数调节")) {
                    if (command == null) {
                        Log.i(TAG, "parseXiaoChiJson command == null");
                        return false;
                    }

                    String api = command.optString("api");
                    if (api.equals("DUI.MediaController.SetVolume")) {      //控制音量
                        // The stream is unmuted before param is checked, so even a volume command
                        // without parameters ends the mute.
                        mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
                        JSONObject param = command.optJSONObject("param");
                        if (param == null) {
                            Log.i(TAG, "parseXiaoChiJson param == null");
                            return false;
                        }
                        String volume = param.optString("volume");
                        // "+" raises by 5, and "+N" raises by N but is clamped to the maximum. For
                        // example, with current 10 and maximum 15, "+8" gives 18, so the volume is
                        // set to 15 and ShowView gets "-1"; "+3" sets 13 and ShowView gets "1".
                        if (volume.contains("+")) {
                            if (volume.equals("+")) {
                                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolumeMax + 5, AudioManager.FLAG_SHOW_UI);
                                ShowView.getInstance(currentActivity).start(9, "1");
                            } else {
                                if (volume.length() > 1) {
                                    int value = Integer.valueOf(volume.substring(1));
                                    if ((currentVolumeMax + value) <= maxVolumeMax) {
                                        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolumeMax + value, AudioManager.FLAG_SHOW_UI);
                                        ShowView.getInstance(currentActivity).start(9, "1");
                                    } else {
                                        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolumeMax, AudioManager.FLAG_SHOW_UI);
                                        ShowView.getInstance(currentActivity).start(9, "-1");
                                    }
                                }
                            }
                        } else if (volume.contains("-")) {
                            // "-" lowers by 5, and "-N" lowers by N but is clamped at 0. With
                            // current 10, "-3" sets 7 and ShowView gets "0", while "-12" sets 0
                            // and ShowView gets "-1".
                            if (volume.equals("-")) {
                                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolumeMax - 5, AudioManager.FLAG_SHOW_UI);
                                ShowView.getInstance(currentActivity).start(9, "0");
                            } else {
                                if (volume.length() > 1) {
                                    int value = Integer.valueOf(volume.substring(1));
                                    if ((currentVolumeMax - value) >= 0) {
                                        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolumeMax - value, AudioManager.FLAG_SHOW_UI);
                                        ShowView.getInstance(currentActivity).start(9, "0");
                                    } else {
                                        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, AudioManager.FLAG_SHOW_UI);
                                        ShowView.getInstance(currentActivity).start(9, "-1");
                                    }
                                }
                            }
                        } else {
                            // Without a sign, "max" and "min" set the limits and any other value
                            // is an absolute level capped at the maximum. An empty or non-numeric
                            // value makes Integer.valueOf throw, and the method returns false.
                            if (volume.equals("max")) {
                                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolumeMax, AudioManager.FLAG_SHOW_UI);
                                ShowView.getInstance(currentActivity).start(9, "-1");
                            } else if (volume.equals("min")) {
                                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, AudioManager.FLAG_SHOW_UI);
                                ShowView.getInstance(currentActivity).start(9, "-1");
                            } else {
                                int value = Integer.valueOf(volume);
                                if (value <= maxVolumeMax) {
                                    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, value, AudioManager.FLAG_SHOW_UI);
                                } else {
                                    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolumeMax, AudioManager.FLAG_SHOW_UI);
                                }
                                ShowView.getInstance(currentActivity).start(9, "-1");
                            }
                        }
                    }
                } else if (intentName.equals("系统控制")) {
                    // Intent names other than the two handled here do nothing and still return
                    // true.
                    if (command == null) {
                        Log.i(TAG, "parseXiaoChiJson command == null");
                        return false;
                    }
                    String api = command.optString("api");

                    // The param object is used only by the settings api, which tolerates null by
                    // falling back to the system settings.
                    JSONObject param = command.optJSONObject("param");

                    if (api.equals("DUI.System.Sounds.CloseMode")) {        //开声音
                        mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
                        printContentLog("中控 打开声音");
                    } else if (api.equals("DUI.System.Sounds.OpenMode")) {     //静音--关声音
                        mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
                        printContentLog("中控 静音");
                    } else if (api.equals("DUI.System.Reboot")) {       //重启 （机顶盒不支持）
                        // Reboot and shutdown are only logged. They receive the skill id rather
                        // than the name, so the log line shows the id.
                        printNotSupportSkill("2019032500000070");
                    } else if (api.equals("DUI.System.Shutdown")) {     //关机 (机顶盒不支持)
                        printNotSupportSkill("2019032500000070");
                    } else if (api.equals("DUI.System.GoBack")) {
                        // Back is delivered as a synthetic BACK key through VGateVoiceHandler
                        // rather than by acting on the current activity.
                        VGateVoiceHandler.sendKeyEventCmd(KeyEvent.KEYCODE_BACK);
                    } else if (api.equals("DUI.System.GoHome")) {     //打开首页
                        // The home screen is started from the application object, so it works even
                        // when no activity is in front.
                        StbApp.sApp.startActivity(EntryRouter.getRealHome());
                    } else if (api.equals("DUI.System.OpenSettings")) {     //打开系统设置
                        if (param != null) {
                            String page = param.optString("page");
                            // Only the "网络设置" page has its own target, and it returns early. Every
                            // other page, or a missing param, opens the general system settings.
                            if (page.equals("网络设置")) {
                                VoiceControlManager.openNetworkSettings();
                                return true;
                            }
                        }
                        VoiceControlManager.openSystemSetting(currentActivity);
                    }
                }
            } else if (skillId.equals("2019042500000569") || skill.equals("电视控制")) {
                // 电视控制
                JSONObject dm = result.optJSONObject("dm");
                String input = dm.optString("input");
                JSONObject command = dm.optJSONObject("command");
                dm.optString("intentName");
                printIntentLog("电视控制", input);
                if (command == null) {
                    printNotSupportSkill("2019042500000569");
                    return false;
                }
                JSONObject param = command.optJSONObject("param");
                String api = command.optString("api");
                AudioManager mAudioManager = (AudioManager) StbApp.sApp.getSystemService(Context.AUDIO_SERVICE);

                if (api.equals("DUI.System.Sounds.CloseMode")) {        //开声音
                    mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
                    printContentLog("电视控制 打开声音");
                } else if (api.equals("DUI.System.Sounds.OpenMode")) {     //静音--关声音
                    mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
                    printContentLog("电视控制 静音");
                } else if (api.equals("DUI.MediaController.TV.SelectFocus")) {     //选集-选第二集|翻页
                    // "num" and "page" are handled one after the other, so a single command
                    // carrying both selects an item and also turns the page.
                    if (param != null) {
                        String num = param.optString("num");
                        if (!num.isEmpty()) {
                            // On the search results screen, num selects a result from that list;
                            // on any other screen, it is passed on as a program id.
                            if (currentActivity instanceof XiaoweiSearchActivity) {
                                VoiceControlManager.openSpecifyVideo(num, currentActivity);
                            } else {
                                VoiceControlManager.openSpecifyProgramID(num);
                            }
                        }

                        String page = param.optString("page");
                        if (!page.isEmpty()) {
                            // Only "+1" and "-1" are recognized. A list activity turns its own
                            // page, while other screens receive a PAGE_DOWN or PAGE_UP key event.
                            if (page.equals("+1")) {     //右翻页
                                if (currentActivity instanceof MainListActivity) {
                                    ((MainListActivity) currentActivity).turnPage(true);
                                } else {
                                    VGateVoiceHandler.sendKeyEventCmd(KeyEvent.KEYCODE_PAGE_DOWN);
                                }
                            } else if (page.equals("-1")) {     //左翻页
                                if (currentActivity instanceof MainListActivity) {
                                    ((MainListActivity) currentActivity).turnPage(false);
                                } else {
                                    VGateVoiceHandler.sendKeyEventCmd(KeyEvent.KEYCODE_PAGE_UP);
                                }
                            }
                        }
                    }
                } else if (api.equals("DUI.MediaController.TV.OpenHomeCategory")) {
                    // Without param, the command opens the system settings. "搜索" and "推荐" have
                    // their own targets, and any other category, including an empty one, is passed
                    // to openPersonalCenter.
                    if (param != null) {
                        String category = param.optString("category");
                        if (category.equals("搜索")) {       //搜索
                            VoiceControlManager.startHomedSearchActivity();
                        } else if (category.equals("推荐")) {      //推荐
                            VoiceControlManager.showRecommand(currentActivity);
                        } else {
                            VoiceControlManager.openPersonalCenter(currentActivity, category);
                        }
                    } else {        //系统设置
                        VoiceControlManager.openSystemSetting(currentActivity);
                    }
                } else if (api.equals("DUI.System.Display.CloseScreen")) {     //息屏
                    // Screen-off is only logged.
                    printNotSupportSkill("电视控制");
                }
            } else if (skillId.equals("2019092300000600") || skill.equals("高级电视直播")) {
                // 高级电视直播
                JSONObject dm = result.optJSONObject("dm");
                String input = dm.optString("input");
                JSONObject command = dm.optJSONObject("command");
                String intentName = dm.optString("intentName");
                printIntentLog("高级电视直播", input);
                // Both command and param are required here, and each missing one returns false.
                if (command == null) {
                    printNotSupportSkill("2019092300000600");
                    return false;
                }

                JSONObject param = command.optJSONObject("param");
                if (param == null) {
                    Log.i(TAG, "parseXiaoChiJson param == null");
                    return false;
                }
                String type = param.optString("type");

                String api = command.optString("api");
                // Only channel playback is handled. "设备控制" with type "random" opens live TV.
                // "频道控制" passes a channel name as the first argument of switchTv or a channel
                // number as the second, leaving the other empty.
                if (api.equals("DUI.MediaController.TV.PlayChannel")) {     //直播控制
                    if (intentName.equals("设备控制") && type.equals("random")) {
                        VoiceControlManager.openLiveCmd(currentActivity);
                    } else if (intentName.equals("频道控制")) {
                        if (type.equals("channel")) {
                            String value = param.optString("value");
                            VoiceControlManager.switchTv(value, "");
                        } else if (type.equals("number")) {
                            String value = param.optString("value");
                            VoiceControlManager.switchTv("", value);
                        }
                    }
                }
            } else if (skillId.equals(Constants.CHI_SKILL_ID_TV_LIVE_CUSTOM) || skill.equals(Constants.CHI_SKILL_TV_LIVE_CUSTOM)) {
                JSONObject dm = result.optJSONObject("dm");
                String input = dm.optString("input");
                JSONObject command = dm.optJSONObject("command");
                String intentName = dm.optString("intentName");
                printIntentLog(Constants.CHI_SKILL_TV_LIVE_CUSTOM, input);
                if (command == null) {
                    printNotSupportSkill(Constants.CHI_SKILL_ID_TV_LIVE_CUSTOM);
                    return false;
                }

                JSONObject param = command.optJSONObject("param");
                if (param == null) {
                    Log.i(TAG, "parseXiaoChiJson param == null");
                    return false;
                }
                String type = param.optString("type");

                String api = command.optString("api");
                if (api.equals("DUI.MediaController.TV.PlayChannel")) {     //直播控制
                    if (intentName.equals("设备控制") && type.equals("random")) {      // 设备控制
                        VoiceControlManager.openLiveCmd(currentActivity);
                    } else if (intentName.equals("频道号控制")) {      //频道号控制
                        if (type.equals("number")) {
                            String value = param.optString("value");
                            VoiceControlManager.switchTv("", value);
                        }
                    } else if (intentName.equals("频道名控制")) {           //频道名控制
                        if (type.equals("channel")) {
                            String value = param.optString("value");
                            VoiceControlManager.switchTv(value, "");
                        }
                    }
                } else if (api.equals("DUI.MediaController.TV.NextChannel")) {      //切换频道
                    // "next" steps the channel by +1 and "previous" by -1, using a fresh read of
                    // the foreground activity; any other value does nothing.
                    if (type.equals("channel")) {
                        String value = param.optString("value");
                        if (value.equals("next")) {
                            VoiceControlManager.changeChannel(StbApp.sApp.getCurrentActivity(), 1);
                        } else if (value.equals("previous")) {
                            VoiceControlManager.changeChannel(StbApp.sApp.getCurrentActivity(), -1);
                        }
                    }
                } else if (api.equals("DUI.MediaController.TV.LOOK_BACK")) {    //回看
                    // A non-empty value looks the channel up by name; otherwise getChannel is
                    // called with null. Whatever it returns, including null, is passed to
                    // openBtvList.
                    if (type.equals("channel")) {
                        String value = param.optString("value");
                        AbsChannel absChannel = null;
                        if (value != null && !value.isEmpty()) {
                            absChannel = VoiceControlManager.getChannel(currentActivity, value);
                        } else {
                            absChannel = VoiceControlManager.getChannel(currentActivity, null);
                        }

                        if (absChannel != null) {
                            VoiceControlManager.openBtvList(absChannel, null);
                        } else {
                            VoiceControlManager.openBtvList(null, null);
                        }
                    }
                } else if (api.equals("DUI.MediaController.TV.TIME_SHIFT")) {       //进入时移
                    VoiceControlManager.handleShiftCmd(currentActivity);
                } else if (api.equals("DUI.MediaController.TV.TIME_SHIFT_CANCEL")) {        //退出时移
                    // The cast assumes the live activity is in front; on any other screen it
                    // throws ClassCastException and the method returns false. Live play restarts
                    // only when a channel is playing.
                    AbsChannel playChannel = ((LiveActivity) currentActivity).getStationManager().getPlayChannel();
                    if (playChannel != null) {
                        ((LiveActivity) currentActivity).getStationManager().startLivePlay(playChannel);
                    }
                } else if (api.equals("DUI.MediaController.TV.OPEN_WEB_APPLICATION")) {     //webapp
                    String name = param.optString("name");
                    Log.d(TAG, "OPEN_WEB_APPLICATION name==" + name);
                    // Builds a keyword-to-command map from the configured scene commands. Commands
                    // without keywords are skipped. When two commands share a keyword, the one
                    // later in the list overwrites the earlier, and the spoken name must equal a
                    // keyword exactly.
                    List<ThemeManager.VoiceSceneCommand> cmds = BusinessConfig.getSceneCmds("xiaochi", null);
                    Log.d(TAG, "OPEN_WEB_APPLICATION list.size()==" + cmds.size());
                    Map<String, ThemeManager.VoiceSceneCommand> map = new HashMap<>();
                    for (ThemeManager.VoiceSceneCommand cmd : cmds) {
                        if (cmd.keywords == null) { // skip invalid cmd
                            android.util.Log.w(TAG, "invalid voice cmd: " + HomedDataManager.gson.toJson(cmd));
                            continue;
                        }
                        for (String s : cmd.keywords) {
                            map.put(s, cmd);
                        }
                    }
                    Log.d(TAG, "OPEN_WEB_APPLICATION appMap.size()==" + map.size());

                    ThemeManager.VoiceSceneCommand sc = map.get(name);
                    if (sc != null) {
                        Log.i(TAG, "OPEN_WEB_APPLICATION name==" + name + " url==" + sc.intent);
                        Activity activity = StbApp.sApp.getCurrentActivity();
                        // The intent URI is launched from the foreground activity when there is
                        // one, otherwise from the application object.
                        LocalIntentUtils.runIntentUri(activity != null ? activity : StbApp.sApp, Uri.parse(sc.intent), sc);
                    } else {
                        Log.d(TAG, "OPEN_WEB_APPLICATION sc==null");
                    }
                } else if (api.equals("DUI.MediaController.TV.OPEN_HOME_CATEGORY")) {
                    String category = param.optString("category");
                    VoiceControlManager.openPersonalCenter(currentActivity, category);
                } else if (api.equals("DUI.MediaController.TV.PHONE_CALL")) {       //手机通话

                    String name = param.optString("name");
                    // The spoken name is passed unchanged to the shared video-talk handler.
                    BaseVideoTalkVoiceHandler.get().phoneCall(name);
                }

            } else if (skillId.equals("2019042500000544") || skill.equals("天气")) {
                // 天气
                JSONObject dm = result.optJSONObject("dm");

                // This line runs before any null check, so a missing "dm" throws here and the
                // method returns false.
                printContentLog("天气 dm =" + dm.toString());
                String input = dm.optString("input");
                dm.optString("intentName");
                String nlg = dm.optString("nlg");
                printIntentLog("天气", input);
                if (!nlg.isEmpty()) {
                    // The spoken reply text is shown with display type 3 in the application
                    // context. The calendar branch below follows the same steps.
                    ShowView.getInstance(StbApp.sApp).start(3, nlg);
                } else {
                    Log.e(TAG, "skillID==" + skillId + " no support nlg");
                }
            } else if (skillId.equals("2019031800001161") || skill.equals("日历")) {
                // 日历
                JSONObject dm = result.optJSONObject("dm");

                printContentLog("日历 dm =" + dm.toString());
                String input = dm.optString("input");
                dm.optString("intentName");
                String nlg = dm.optString("nlg");
                printIntentLog("日历", input);
                if (!nlg.isEmpty()) {
                    ShowView.getInstance(StbApp.sApp).start(3, nlg);
                } else {
                    Log.e(TAG, "skillID==" + skillId + " no support nlg");
                }
            } else if (skill.equals("新应用控制") ||
                    skill.equals("2021031100000036")) {
                // 新应用控制
                JSONObject dm = result.optJSONObject("dm");

                String input = dm.optString("input");

                printIntentLog("新应用控制", input);

                // For this skill, param is read directly from "dm" and not from "dm.command".
                JSONObject param = dm.optJSONObject("param");
                if (param == null) {
                    Log.i(TAG, "parseXiaoChiJson param == null");
                    return false;
                }
                String appName = param.optString("appName");
                if (appName != null && !appName.isEmpty()) {
                    // When no app is opened, a spoken-style message is shown on the current
                    // activity.
                    boolean isOpen = VoiceControlManager.openThirdApplication(appName);
                    if (!isOpen) {      //未打开指定应用时语音提示
                        ShowView.getInstance(currentActivity).start(3, "对不起，没有找到您说的应用");
                    }
                }
            } else if (skill.equals("电视商城")
                    || skill.equals("2023031500000152")) {     //电视商城
                // Same matching as the branch above: only skill is compared, against a name and an
                // id string.
                JSONObject dm = result.optJSONObject("dm");
                String input = dm.optString("input");

                printIntentLog("电视商城", input);

                JSONObject command = dm.optJSONObject("command");
                // With no command the branch does nothing and the method returns true; with a
                // command but no param it returns false.
                if (command != null) {
                    JSONObject params = command.optJSONObject("param");
                    if (params == null) {
                        Log.i(TAG, "parseXiaoChiJson param == null");
                        return false;
                    }
                    String api = command.optString("api");
                    if (api.equals("DUI.App.Search")) {
                        String keyword = params.optString("keyword");
                        String category = params.optString("category");

                        JSONObject object = new JSONObject();
                        // The category value itself is discarded, and any non-empty category sets
                        // the fixed search class "电商". The keyword becomes the title, and the slot
                        // is wrapped the same way as the video search above.
                        if (!category.isEmpty()) {
                            object.put("search_class", "电商");
                        }
                        if (!keyword.isEmpty()) {
                            object.put("title", keyword);
                        }
                        Log.i(TAG, "parseXiaoChiJson skill==" + skill + " " + object.toString());
                        JSONArray slots_rebuild = new JSONArray();
                        slots_rebuild.put(object);
                        VoiceControlManager.handleSearchCmd(slots_rebuild, currentActivity);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "parseXiaoChiJson JSONException e==" + e.getMessage());
            return false;
        }
        // Reached after any branch that did not return early, and also when no branch matched, so
        // true does not prove that an action ran.
        return true;
    }

    /**
     * Callers pass either a skill name or a skill id, so the logged value varies by branch.
     */
    private static void printNotSupportSkill(String skillID) {
        Log.e(TAG, "skillID==" + skillID + " no support command");
    }

    /**
     * Logs the skill label with the raw spoken input; each branch calls it once with its own
     * label.
     */
    private static void printIntentLog(String skill, String input) {
        Log.i(TAG, "parseXiaoChiJson skill==" + skill + " input==" + input);
    }

    /**
     * Writes a free-form info line under the class tag.
     */
    private static void printContentLog(String content) {
        Log.i(TAG, content);
    }
}
