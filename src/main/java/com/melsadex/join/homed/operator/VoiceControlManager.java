/*
 * Turns parsed voice-assistant results into actions in the set-top box app. Each static method
 * checks the activity in front, either passed in or taken from StbApp.sApp.getCurrentActivity(),
 * with instanceof tests, then drives the live player, the VOD player, the portal home screen, the
 * search pages, the child-lock settings or the system audio. The JSON handlers, such as
 * handleVolumeCmd, handleLiveSwitch and handleDianBoCmd, pull slot values with the
 * getValueFromArray helpers and pass them to action methods like switchTv, chooseVodSeries and
 * handleSearchCmd. Shared state lives outside the class: StbApp statics for the application,
 * users, program tree and labels, XiaoWeiMapToHomed.chnnelMap for channel-name aliases, and
 * AccountAdminManager for the child-lock mode. Many methods do nothing when the current activity
 * is not of the type they expect.
 */
package com.melsadex.join.homed.operator;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;

import cn.melsadex.android.LogHelper;

import com.melsadex.join.homed.lib.data.BaseMedia;
import com.melsadex.join.homed.lib.data.BaseResponse;
import com.melsadex.join.homed.lib.data.account.User;
import com.melsadex.join.homed.lib.data.account.admin.RespRestrict;
import com.melsadex.join.homed.lib.data.homed.ProgramType;
import com.melsadex.join.homed.lib.data.userlabel.RespLabelList;
import com.melsadex.join.homed.list.ListActivity;
import com.melsadex.join.homed.operator.usb.DongleManager;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.EntryRouter;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.ModeSwitchPopup;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.account.admin.AccountAdminManager;
import com.melsadex.join.homed.stb.domain.MenuLabel;
import com.melsadex.join.homed.stb.pay.PayDelegate;
import com.melsadex.join.homed.stb.user.CommonActivity;
import com.melsadex.join.homed.stb.user.utils.ToastHelper;
import com.melsadex.join.homed.stb.videoportal.VideoPortalActivity;
import com.melsadex.join.homed.stb.voice.ShowProgramIDManager;
import com.melsadex.join.homed.stbportal.ColumnManagementActivity;
import com.melsadex.join.homed.stbportal.MainActivity;
import com.melsadex.join.homed.stbportal.PortalConfig;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.homed.stbportal.domain.MenuEntry;
import com.melsadex.join.protocol.a7.ServiceHelper;
import com.melsadex.join.topway.homed.live.LiveActivity;
import com.melsadex.join.topway.homed.live.LiveApp;
import com.melsadex.join.topway.homed.live.LiveForHomedActivity;
import com.melsadex.join.topway.homed.live.Messager;
import com.melsadex.join.topway.homed.live.base.UIFragment;
import com.melsadex.join.topway.homed.live.datasource.AbsChannel;
import com.melsadex.join.topway.homed.live.datasource.ChannelDataSource;
import com.melsadex.join.topway.homed.live.datasource.homed.HomedChannel;
import com.melsadex.join.topway.homed.live.manager.UIManager;
import com.melsadex.join.topway.homed.search.jx.list.MainListActivity;
import com.melsadex.join.topway.homed.vod.BasePlayerActivity;
import com.melsadex.join.topway.homed.vod.VideoPlayerActivity;
import com.melsadex.join.topway.homed.vod.VodVideo;
import com.melsadex.join.topway.homed.vod.ui.homed.VodDetailsFragment;
import com.melsadex.join.topway.homed.vod.utils.BeanUtil;
import com.melsadex.xiaowei.view.view.ShowView;
import com.melsadex.xiaowei.view.view.XiaoweiSearchActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds static helpers apart from the instance method powerOff, and keeps no field other than the
 * log tag, so no state carries over between voice commands.
 */
public class VoiceControlManager {

    /**
     * Log tag used by the Log and LogHelper calls in this class.
     */
    static final String TAG = "VoiceControlManager";

    /**
     * 清晰度名称转换为清晰度代码
     */
    public static String mapQuality(String quality) {
        // Maps the three spoken quality words by exact match: 高清 gives "hd", 标清 gives "ld" and 超清
        // gives "shd". Any other word, null included, yields an empty string, because equals is
        // called on the literals.
        if ("高清".equals(quality)) {
            return "hd";
        }
        if ("标清".equals(quality)) {
            return "ld";
        }
        if ("超清".equals(quality)) {
            return "shd";
        }
        return "";
    }

    /**
     * 切换用户/模式
     *
     * @param age 儿童
     */
    public static void switchUserByAge(Activity current, String age) {

        // The home's user list only gates the switch; the mode itself is chosen inside
        // ModeSwitchPopup from the age word.
        List<User> users = StbApp.sHome.user_list;

        if (!TextUtils.isEmpty(age)) {
            // A switch is attempted only when there is more than one user and the user labels are
            // loaded. With one user or none, nothing happens.
            if (users != null && users.size() > 1 && StbApp.sUserLabels != null) {
                List<RespLabelList.ComboItem> modes = StbApp.sUserLabels.comb_list;

                // 孩子 (child) is rewritten to 儿童 so that both spoken forms reach the popup as the
                // same word.
                if ("孩子".equals(age)) {
                    age = "儿童";
                }

                ModeSwitchPopup.switchUserOrMode(age);
            }
        }
    }

    /**
     * 显示智能推荐/目录
     *
     */
    public static void showRecommand(Activity current) {
        // Only the live and VOD players react. The VOD recommend panel receives "menu" as its
        // argument, the live one receives null, and other activities ignore the command.
        if (current instanceof LiveActivity) {
            LiveActivity liveOne = (LiveActivity) current;
            liveOne.getUIManager().showUI(UIManager.ID_UI_RECOMMEND, null);
        } else if (current instanceof VideoPlayerActivity) {
            VideoPlayerActivity vod = (VideoPlayerActivity) current;
            vod.getUIManager().showUI(UIManager.ID_UI_VOD_RECOMMEND, "menu");
        }
    }

    /**
     * Applies a per-actor time sequence in the VOD player: an empty name clears the active
     * sequence and a known name selects it. Nothing happens outside VideoPlayerActivity or while
     * starTimeSequenceMap is still null.
     */
    public static void actorLens(Activity current, String person) {
        if (!(current instanceof VideoPlayerActivity)) {
            return;
        }

        VideoPlayerActivity player = (VideoPlayerActivity) current;
        if (player.starTimeSequenceMap == null) {
            return;
        }

        if (TextUtils.isEmpty(person)) {
            player.setActiveStarTimeSequence(null);
        } else {
            BaseMedia.StarTimeSequence sequence = player.starTimeSequenceMap.get(person);

            // A name missing from the map leaves the current selection unchanged rather than
            // clearing it.
            if (sequence != null) {
                Log.d(TAG, "setActiveStarTimeSequence: " + person);
                player.setActiveStarTimeSequence(sequence);
            }
        }
    }

    /**
     * 回到正在直播
     * @param current
     */
    public static void catchUpLive(Activity current) {

        // Moves the live player back to the live edge through the station manager; other
        // activities ignore the command.
        if (current instanceof LiveActivity) {
            LiveActivity live = (LiveActivity) current;
            live.getStationManager().startLivePlay();
        }
    }

    /*
    打开直播页面，不自动播放直播
     */
    public static void openLiveCmd(Activity current) {
        // When the live player is already in front, nothing is launched.
        if (!(current instanceof LiveActivity)) {
            Intent intent = EntryRouter.getLive();
            try {
                // NEW_TASK is required because the intent is started from the application context,
                // not from an activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                StbApp.sApp.startActivity(intent);
            } catch (Exception e) {
                // A launch failure is only logged with the intent URI; the caller is not told.
                Log.i(TAG, "open packageName wrong：" + intent.toUri(0));
            }
        }
    }

    /**
     * @param volume 调节播放器音量
     */
    public static void setAnyVideoVolume(float volume) {
        Log.i(TAG,"setAnyVideoVolume volume = " + volume);
        // The volume is not applied here. A broadcast with cmd setVolume carries the same value
        // for the left and right channels to whichever player listens for this action.
        Intent intent = new Intent("com.melsadex.media.ACTION.CONTROL");
        intent.putExtra("cmd", "setVolume");
        intent.putExtra("left", volume);
        intent.putExtra("right", volume);
        StbApp.sApp.sendBroadcast(intent);
    }

    /**
     * 处理音量指令
     *
     * @param responseObject
     */
    public static void handleVolumeCmd(JSONObject responseObject) {

        if (responseObject == null) {
            return;
        }

        // The foreground activity is read once and used both for the volume overlay and for the
        // episode and page commands below.
        Activity current = StbApp.sApp.getCurrentActivity();
        AudioManager audioManager = (AudioManager) StbApp.sApp.getSystemService(Context.AUDIO_SERVICE);
        // The music stream volume is captured before any change, so the relative raise and lower
        // steps are computed from this value.
        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        try {
            // getJSONArray throws when resource_groups is missing; the JSONException is caught at
            // the end and the command is dropped.
            JSONArray array = responseObject.getJSONArray("resource_groups");
            if (array != null && array.length() > 0) {
                // The id of the first group that carries an id selects the action. The content of
                // the first group that carries content supplies the amount.
                String id = getValueFromArray(array, "id");
                Log.d(TAG, "volume id:" + id);
                // Raise branch: content that is empty or "no" means one system step up; otherwise
                // content is a step count clamped at the stream maximum. Example: current 10,
                // content 3 and max 15 give 13; current 14 and content 3 give 15.
                if ("700001".equals(id)) {
                    String volume_delta = getValueFromArray(array, "content");
                    int delta_value = 0;
                    Log.d(TAG, "volume content is:" + volume_delta);
                    // Unmuting first means a raise also ends a mute.
                    audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
                    if ("".equals(volume_delta) || "no".equals(volume_delta)) {
                        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                    } else {
                        // Non-numeric content makes parseInt throw NumberFormatException. That
                        // exception is not a JSONException, so it reaches the caller.
                        delta_value = Integer.parseInt(volume_delta);
                        int max_volume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                        int final_volume = 0;
                        if (currentVolume + delta_value < max_volume) {
                            final_volume = currentVolume + delta_value;
                        } else {
                            final_volume = max_volume;
                        }
                        Log.d(TAG, "volume delta is:" + final_volume);
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, final_volume, AudioManager.FLAG_SHOW_UI);
                    }

                    // Shows the volume overlay with mode 9 and argument "1" after a raise. The
                    // lower branch passes "0" and the absolute set passes "-1".
                    ShowView.getInstance(current).start(9, "1");
                } else if ("700002".equals(id)) {
                    // Lower branch: an explicit amount is subtracted and floored at 0, so current
                    // 5 minus 8 gives 0. Empty or "no" lowers by one system step. The mute state
                    // is not touched here.
                    String volume_delta = getValueFromArray(array, "content");
                    int delta_value = 0;
                    if (!"".equals(volume_delta) && !"no".equals(volume_delta)) {
                        delta_value = Integer.parseInt(volume_delta);
                        int final_volume = 0;
                        if (currentVolume - delta_value > 0) {
                            final_volume = currentVolume - delta_value;
                        } else {
                            final_volume = 0;
                        }
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, final_volume, AudioManager.FLAG_SHOW_UI);
                    } else {
                        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                    }
                    ShowView.getInstance(current).start(9, "0");
                } else if ("700128".equals(id)) {
                    // Mute branch: ADJUST_SAME with FLAG_SHOW_UI only brings up the system volume
                    // UI. Content "0" mutes, "1" unmutes, and any other value changes nothing.
                    audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
                    String content = getValueFromArray(array, "content");
                    Log.d(TAG, "1:cancel mute,0:mute==" + content);
                    if ("0".equals(content)) {
                        audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
                    } else if ("1".equals(content)) {
                        audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
                    }
                } else if ("700101".equals(id)) {
                    // Absolute set: after unmuting, content is passed as given as the stream index
                    // to setStreamVolume. Empty or "no" does nothing.
                    String volume_delta = getValueFromArray(array, "content");
                    if (!"".equals(volume_delta) && !"no".equals(volume_delta)) {
                        int setVolume = Integer.parseInt(volume_delta);
                        audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, setVolume, AudioManager.FLAG_SHOW_UI);
                        ShowView.getInstance(current).start(9, "-1");
                    }
                } else if ("700005".equals(id)) {
                    // The previous and next episode ids defer to the player. A false return means
                    // there is no such episode, and a 3 second message says so.
                    if (current instanceof BasePlayerActivity) {
                        boolean isSet = ((BasePlayerActivity) current).preOrNextEpisode(false);
                        if (!isSet)
                            Messager.show("无上一集", 3000);
                    }
                } else if ("700006".equals(id)) {
                    if (current instanceof BasePlayerActivity) {
                        boolean isSet = ((BasePlayerActivity) current).preOrNextEpisode(true);
                        if (!isSet)
                            Messager.show("无下一集", 3000);
                    }
                } else if ("700145".equals(id)) {
                    // The episode-number id hands the whole array to handleChooseSeriesNumCmd,
                    // which reads num from the nested content object.
                    handleChooseSeriesNumCmd(current, array);
                } else if ("700148".equals(id)) {
                    // Paging works only in the two search list screens; in any other activity
                    // these ids are ignored.
                    if (current instanceof XiaoweiSearchActivity) {
                        XiaoweiSearchActivity xiaoweiSearchActivity = (XiaoweiSearchActivity) current;
                        xiaoweiSearchActivity.turnPage(false);
                    } else if (current instanceof MainListActivity) {
                        MainListActivity mainListActivity = (MainListActivity) current;
                        mainListActivity.turnPage(false);
                    }
                } else if ("700149".equals(id)) {
                    if (current instanceof XiaoweiSearchActivity) {
                        XiaoweiSearchActivity xiaoweiSearchActivity = (XiaoweiSearchActivity) current;
                        xiaoweiSearchActivity.turnPage(true);
                    } else if (current instanceof MainListActivity) {
                        MainListActivity mainListActivity = (MainListActivity) current;
                        mainListActivity.turnPage(true);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /*
    处理上一集/下一集指令
     */
    public static void handlePreOrNextEpisode(Activity current, String cmd) {
        // Same episode stepping as the 700005 and 700006 ids in handleVolumeCmd, but chosen by the
        // spoken words 下一集 (next) and 上一集 (previous). Other words are ignored.
        if (current instanceof BasePlayerActivity) {
            if ("下一集".equals(cmd)) {
                boolean isSet = ((BasePlayerActivity) current).preOrNextEpisode(true);
                if (!isSet) {
                    Messager.show("无下一集", 3000);
                }
            } else if ("上一集".equals(cmd)) {
                boolean isSet = ((BasePlayerActivity) current).preOrNextEpisode(false);
                if (!isSet) {
                    Messager.show("无上一集", 3000);
                }
            }
        }
    }

    /**
     * Reads the episode number from content.num and forwards it. A missing value returns early,
     * while a non-numeric one makes parseInt throw to the caller.
     */
    public static void handleChooseSeriesNumCmd(Activity current, JSONArray array) {
        if (!(current instanceof VideoPlayerActivity)) {
            return;
        }
        String numString = getValueFromArray(array, "content", "num");
        if (TextUtils.isEmpty(numString)) {
           return;
        }
        int num = Integer.parseInt(numString);
        chooseVodSeries(current, num);
    }

    /**
     * Switches the VOD player to the num-th episode, counting from 1. It builds a player intent
     * and hands it to resetPlayData on the current activity instead of starting a new one.
     */
    public static void chooseVodSeries(Activity current, int num) {
        Log.i(TAG, " chooseVodSeries current:" + current + " ,num :" + num);
        if (!(current instanceof VideoPlayerActivity)) {
            return;
        }
        UIFragment uiFragment = ((BasePlayerActivity) current).getUIManager().getCurrentFragment();
        // While the details fragment is in front, the episode request is ignored.
        if (uiFragment != null && uiFragment instanceof VodDetailsFragment) {
            return;
        }
        List<VodVideo> seriesVideo = null;
        // The episode list source depends on the player's type string: "2" parses seriesInfo and
        // "4" parses mSeriesEvent. Any other type leaves the list null and the call ends.
        if ("2".equals(((VideoPlayerActivity) current).type)) {
            seriesVideo = BeanUtil.parseVodVideo(((VideoPlayerActivity) current).seriesInfo);
        } else if ("4".equals(((VideoPlayerActivity) current).type)) {
            seriesVideo = BeanUtil.parseVodVideo(((VideoPlayerActivity) current).mSeriesEvent);
        }
        if (seriesVideo == null || seriesVideo.size() == 0 || num <= 0) {
            return;
        }
        // A number past the end clamps to the last episode and is then shifted to a 0-based index.
        // Example: with 12 episodes, num 20 becomes 12 and selects index 11, while num 3 selects
        // index 2.
        num = num > seriesVideo.size() ? seriesVideo.size() : num;
        num--;
        VodVideo video = seriesVideo.get(num);
        // The extras carry the chosen VodVideo's channel, ids, name, type and series position,
        // with isFromLiveEpg set to false.
        Intent intent = EntryRouter.getVodPlayer();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("chnlid", video.chnlid);
        intent.putExtra("id", video.id);
        intent.putExtra("name", video.name);
        intent.putExtra("type", video.type);
        intent.putExtra("seriesId", video.series_id);
        intent.putExtra("seriesIdx", video.idx);
        intent.putExtra("original_id", video.original_id);
        intent.putExtra("isFromLiveEpg", false);
        ((BasePlayerActivity) current).resetPlayData(intent);
    }

    /**
     * @param menuName 切换栏目
     */
    public static void switchColumn(Activity current, String menuName) {
        // An empty menu name does nothing.
        if (!TextUtils.isEmpty(menuName)) {
            if (current instanceof MainActivity) {
                MainActivity mainActivity = (MainActivity) current;
                List<MenuEntry> entryList = mainActivity.menuList;
                // On the home screen the title pager jumps to the first entry whose name matches
                // exactly. With one entry or fewer, or with no match, the pager does not move.
                if (entryList != null && entryList.size() > 1) {
                    for (int i = 0; i < entryList.size(); i++) {
                        if (entryList.get(i).name.equals(menuName)) {
                            mainActivity.titlePager.setCurrentItem(i);
                            return;
                        }
                    }
                }
            } else {
                // Outside the home screen, the home is opened with label_position taken from
                // getLablePosition, which is the column's real position rather than its index in
                // the visible menu list.
                Intent intent = EntryRouter.getRealHome();
                intent.putExtra("label_position", getLablePosition(menuName));
                StbApp.sApp.startActivity(intent);
            }
        }
    }

    /**
     * 打开二级栏目，menuName为二级栏目名称
     *
     * @param menuName
     */
    public static void openSecondColumn(Activity current, final String menuName) {
        Log.i(TAG, " openSecondColumn current:" + current + " ,second_column_name :" + menuName);
        if (TextUtils.isEmpty(menuName)) {
            return;
        }

        if (current instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) current;
            // Acts only while the home screen's title pager has focus. The focused top-level entry
            // is looked up in StbApp.root to reach its child columns.
            if (mainActivity.titlePager.hasFocus()) {
                int currentIndex = mainActivity.titlePager.getCurrentItem();
                MenuEntry entry = mainActivity.menuList.get(currentIndex);
                ProgramType program = StbApp.root.findChild(entry.label.id);
                if (program != null && program.children != null) {
                    List<ProgramType> nodes = program.children;
                    for (int i = 0; i < nodes.size(); i++) {
                        // Every child whose name matches is handled. For an entry type other than
                        // 6, the first match opens and the method returns. For type 6, each match
                        // starts its own child-lock check.
                        if (menuName.equals(nodes.get(i).name)) {
                            if (entry.type != 6) {
                                PortalConfig.openMenu(StbApp.sApp, entry, nodes.get(i).id);
                                return;
                            }else {
                                // ColumnManagementActivity opens only when the callback reports a
                                // valid child-lock password; an invalid one leaves the screen as
                                // it is.
                                AccountAdminManager.get().verifyChildLockPwd(2, new AccountAdminManager.VerifyResult() {
                                    @Override
                                    public void onVerifyResult(boolean valid) {
                                        if (!valid) return;

                                        Intent intent = EntryRouter.getHostedEntry(ColumnManagementActivity.class);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        StbApp.sApp.startActivity(intent);
                                    }
                                });
                            }
                        }
                    }
                }
            }
        } else if (current instanceof ListActivity) {
            ((ListActivity) current).setFocus(menuName);
        }
    }

    public static void openNetworkSetting() {
        // Opens the router configuration menu through CommonActivity's provider-class intent.
        // openNetworkSettings uses EntryRouter.getNetworkSettings instead.
        Intent intent = CommonActivity.getIntent("com.melsadex.join.homed.stb.user.data.router.RouterConfigMenu", null, null);
        StbApp.sApp.startActivity(intent);
    }

    /**
     * 打开指定栏目
     *
     * @param name
     */
    public static void openColumn(Activity current, String name) {
        int position = 0;
        MenuEntry entry;
        // 个人中心 (personal center) is launched directly, before any column lookup.
        if ("个人中心".equals(name)) {
            Intent aintent = EntryRouter.getUserCenter();
            aintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            current.startActivity(aintent);
            return;
        }

        // An empty name means the focused column. It requires the home screen, and position stays
        // 0 unless the title pager has focus.
        if (TextUtils.isEmpty(name)) {
            if (!(current instanceof MainActivity)) {
                return;                             //获取焦点有误
            }
            if (((MainActivity) current).titlePager.hasFocus()) {
                position = ((MainActivity) current).titlePager.getCurrentItem();
            }
        } else {
            // A named column is located by its index in StbApp.root.children; an unknown name
            // gives 1.
            position = getTitleIndex(name);
        }

        // On the home screen the position indexes menuList. Elsewhere it indexes
        // StbApp.root.children, and that child is wrapped in a new MenuEntry.
        if (current instanceof MainActivity) {
            entry = ((MainActivity) current).menuList.get(position);
        } else {
            entry = new MenuEntry(StbApp.root.children.get(position));
        }

        // Type 6 entries pass the child-lock password check before ColumnManagementActivity opens.
        // Every other type opens through PortalConfig.openMenu with -1L as the sub-column id.
        if (entry.type == 6) {
            AccountAdminManager.get().verifyChildLockPwd(2, new AccountAdminManager.VerifyResult() {
                @Override
                public void onVerifyResult(boolean valid) {
                    if (!valid) return;

                    Intent intent = EntryRouter.getHostedEntry(ColumnManagementActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    StbApp.sApp.startActivity(intent);
                }
            });
        } else {
            PortalConfig.openMenu(StbApp.sApp, entry, -1L);
        }
    }

    /**
     * 获取栏目在栏目列表中的索引
     *
     * @param menuName
     * @return
     */
    public static int getTitleIndex(String menuName) {
        // Returns the index in StbApp.root.children of the first child whose name matches exactly.
        // An empty name, an empty or null list, or no match all return 1.
        if (TextUtils.isEmpty(menuName)) {
            return 1;
        }
        List<ProgramType> pList = StbApp.root.children;
        if (pList != null && pList.size() > 0) {
            for (int i = 0; i < pList.size(); i++) {
                if (menuName.equals(pList.get(i).name)) {
                    return i;
                }
            }
        }
        return 1;
    }

    /**
     * 获取栏目的位置（方便打开首页指定栏目，直接打开指定栏目， 必须使用栏目的真正位置，如果界面有栏目隐藏，
     * menuList 不是真正的栏目位置）
     *
     * @return
     */
    public static int getLablePosition(String menuName) {
        // Same search as getTitleIndex, but returns the matched child's labelPosition. An empty
        // name or no match returns 1.
        if (TextUtils.isEmpty(menuName)) {
            return 1;
        }
        List<ProgramType> pList = StbApp.root.children;
        if (pList != null && pList.size() > 0) {
            for (int i = 0; i < pList.size(); i++) {
                if (menuName.equals(pList.get(i).name)) {
                    return pList.get(i).labelPosition;
                }
            }
        }
        return 1;
    }

    /**
     * 充值指令
     */
    public static void handleChangeCmd(JSONObject responseObject) {
        // A missing slots key yields null, getValueFromArray turns that into "", and the recharge
        // screen opens with -1. Any exception, including one from a null responseObject, is caught
        // and only printed.
        try {
            JSONArray slots = getSlots(responseObject, "slots");
            String number = getValueFromArray(slots, "number");
            Log.d(TAG, "change number: " + number + "--" + TextUtils.isEmpty(number));
            showChargeView(number);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The recharge screen opens only after the child-lock check with argument 3 succeeds. An empty
     * number becomes -1; otherwise the number is parsed with Long.parseLong.
     */
    public static void showChargeView(final String number) {
        AccountAdminManager.get().verifyChildLockPwd(3, valid -> {
            if (!valid) return;

            PayDelegate.sMe.showRecharge(TextUtils.isEmpty(number) ? -1 : Long.parseLong(number));
        });
    }

    /**
     * Returns the array stored under key, or null when the key is absent. A key that holds a
     * non-array value makes getJSONArray throw JSONException.
     */
    public static JSONArray getSlots(JSONObject responseObject, String key) throws JSONException {
        JSONArray slots = null;
        if (responseObject.has(key)) {
            slots = responseObject.getJSONArray(key);
        }
        return slots;
    }

    /**
     * 回看指令
     */
    public static void handleBackWatchCmd(JSONArray slots, Activity current) {
        if (slots == null || slots.length() == 0) {
            return;
        }
        Log.d(TAG, "slots size: " + slots.length());

        // tv_service_name selects the channel, and title is passed on as btv_name to the catch-up
        // list.
        String cactus = getValueFromArray(slots, "tv_service_name");
        String title = getValueFromArray(slots, "title");
        Log.d(TAG, "handleBackWatchCmd: " + title + "--" + cactus);
        AbsChannel channel = null;
        // A name of zero or one character falls back to the channel now playing, which getChannel
        // returns when given null in a LiveActivity. Longer names are resolved through the alias
        // map and the channel source.
        if (cactus == null || cactus.length() <= 1) {
            channel = getChannel((LiveActivity) current, null);
        } else {
            channel = getChannel((LiveActivity) current, cactus);

        }

        // If no channel resolves, the catch-up list is not opened.
        if (channel != null) {
            openBtvList(channel, title);
        }
    }

    /**
     * 开启时移
     *
     * @param current
     */
    public static void handleShiftCmd(Activity current) {
        if (!(current instanceof LiveActivity)) {
            return;
        }
        // Time-shift starts only when the channel now playing is not locked; startShiftPlayByMode
        // receives -1L and 1 as given.
        boolean isLocked = ((LiveActivity) current).getDataManager().getBusinessSource().isChannelLocked(getChannel((LiveActivity) current, null));
        if (!isLocked) {
            ((LiveActivity) current).startShiftPlayByMode(-1L, 1);
        }
    }

    /**
     * 收藏
     *
     * @param current
     * @param array
     * @param is_collection
     */
    public static void handleCollection(Activity current, JSONArray array, boolean is_collection) {
        if (array == null || array.length() == 0) {
            return;
        }

        // service_name may be empty, in which case collection targets the channel now playing.
        String serviceName = getValueFromArray(array, "service_name");

        collection(current, serviceName, is_collection);
    }

    /**
     * Favorites apply only in the live player. An empty service name resolves to the channel now
     * playing, and any other name goes through the alias map and the channel source.
     */
    public static void collection(Activity current, String serviceName, boolean is_collection) {
        if (!(current instanceof LiveActivity)) {
            return;
        }
        if (!TextUtils.isEmpty(serviceName)) {
            ((LiveForHomedActivity) current).setFav(is_collection, getChannel((LiveActivity) current, serviceName));
        } else {
            ((LiveForHomedActivity) current).setFav(is_collection, getChannel((LiveActivity) current, ""));
        }
    }

    /**
     * VOD counterpart of collection: marks or unmarks the current video through setFavorite.
     */
    public static void collectionInPlayer(Activity current, boolean isCollection) {
        if (!(current instanceof VideoPlayerActivity)) {
            return;
        }
        VideoPlayerActivity player = (VideoPlayerActivity) current;
        player.setFavorite(isCollection);
    }

    /**
     * 重播
     *
     * @param current
     */
    public static void replayInPlayer(Activity current) {
        if (!(current instanceof VideoPlayerActivity)) {
            return;
        }
        VideoPlayerActivity player = (VideoPlayerActivity) current;
        player.videoPlayerControl.replay();
    }

    /**
     * setSkipFilm 跳过片头
     *
     * @param current
     * @param isSkip
     */
    public static void setSkipFilm(Activity current, boolean isSkip) {
        // Passes the skip-intro flag to the VOD player; other activities ignore the command.
        if (!(current instanceof VideoPlayerActivity)) {
            return;
        }
        VideoPlayerActivity player = (VideoPlayerActivity) current;
        player.setSkipFilm(isSkip);
    }

    /**
     * 获取channel
     *
     * @param current
     * @param chnannelName
     */
    public static AbsChannel getChannel(Activity current, String chnannelName) {
        // Resolves a channel in two ways. An empty name in a LiveActivity returns the channel now
        // playing. Any other call first replaces the name with its alias from
        // XiaoWeiMapToHomed.chnnelMap, when one exists, and then looks it up by name in the live
        // channel source. An empty name outside the live player therefore reaches getChannelByName
        // unchanged.
        AbsChannel tempChannel = null;
        if (TextUtils.isEmpty(chnannelName) && current instanceof LiveActivity) {
            LiveActivity liveActivity = (LiveActivity) current;
            tempChannel = liveActivity.getStationManager().getPlayChannel();
        } else {
            ChannelDataSource cds = LiveApp.getInstance().dataSourceManager.getChannelSource();
            // The alias map turns assistant channel names into channel-source names; a name with
            // no alias is looked up as given.
            if (XiaoWeiMapToHomed.chnnelMap.get(chnannelName) != null) {
                chnannelName = XiaoWeiMapToHomed.chnnelMap.get(chnannelName);
            }

            AbsChannel channel = cds.getChannelByName(chnannelName);
            Log.d(TAG, "getchannel name:" + chnannelName + " ,channel :" + channel);
            tempChannel = cds.getChannelByName(chnannelName);
        }
        return tempChannel;
    }

    /**
     * 处理上下台切换
     *
     * @param array
     */
    public static void handleUpDownSwitch(JSONArray array) {
        if (array == null || array.length() == 0) {
            return;
        }
        // switch_option 下一个 (next) moves by +1 and 上一个 (previous) by -1 on the foreground
        // activity. Any other value does nothing.
        String option = getValueFromArray(array, "switch_option");
        Log.d(TAG, "option: " + option);
        if ("下一个".equals(option)) {
            changeChannel(StbApp.sApp.getCurrentActivity(), 1);
        } else if ("上一个".equals(option)) {
            changeChannel(StbApp.sApp.getCurrentActivity(), -1);
        }
    }

    /**
     * 处理切回直播
     *
     * @param responseObject
     */
    public static void handleLiveSwitch(JSONObject responseObject) {
        if (responseObject == null) {
            return;
        }
        try {
            // Both service_name and channel_num are read. switchTv uses the name first and falls
            // back to the number only when the name is empty.
            JSONArray slots = getSlots(responseObject, "slots");
            if (slots == null || slots.length() == 0) {
                return;
            }
            String channelName = getValueFromArray(slots, "service_name"); //电视频道服务名称
            String channelNum = getValueFromArray(slots, "channel_num");
            switchTv(channelName, channelNum);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 打开直播频道
     *
     * @param channelName
     * @param channelId
     */
    public static void switchTv(String channelName, String channelId) {
        //if current channel
        if (isCurrentChannel(channelName, channelId)) return;

        // Because the channel already playing is filtered out just above, no live launch happens
        // for it. A name is replaced by its alias when one exists and is otherwise used as spoken.
        // The number path runs only when no name was given.
        if (!TextUtils.isEmpty(channelName)) {
            String res = XiaoWeiMapToHomed.chnnelMap.get(channelName);
            Log.d(TAG, "live:" + channelName + "--mapped name:" + res);
            if (!TextUtils.isEmpty(res)) {
                HomedDataManager.startLiveActivityByChannelName(StbApp.sApp, res);
            } else {
                HomedDataManager.startLiveActivityByChannelName(StbApp.sApp, channelName);
            }
        } else if (!TextUtils.isEmpty(channelId)) {
            Log.d(TAG, "live:" + channelId);
            HomedDataManager.startLiveActivityByChannelNum(StbApp.sApp, channelId);
        }
    }

    /**
     * Returns true only in the live player, when the channel now playing matches. A name match,
     * direct or through its alias, is tried first. If that fails or the name is empty, a non-empty
     * number is compared with getChannelNumber.
     */
    public static boolean isCurrentChannel(String channelName, String channelId) {
        Activity current = StbApp.sApp.getCurrentActivity();
        if (!(current instanceof LiveActivity))
            return false;

        AbsChannel cc = getChannel((LiveActivity)current, null);

        if (cc != null) {
            if (!TextUtils.isEmpty(channelName)
                    && (cc.getChannelName().equals(channelName) || cc.getChannelName().equals(XiaoWeiMapToHomed.chnnelMap.get(channelName)))) {
                return true;
            } else if (!TextUtils.isEmpty(channelId)) {
                // A non-numeric channelId makes parseInt throw to the caller.
                int id = Integer.parseInt(channelId);
                if (cc.getChannelNumber() == id) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * 打开指定影片
     *
     * @param num
     */
    public static void openSpecifyVideo(String num, Activity current) {
        // An empty string does nothing; otherwise the number goes to whichever list screen is in
        // front, and other screens ignore it. A null num passes this check and makes parseInt
        // throw.
        if (!"".equals(num)) {
            Log.d(TAG, "main list activity num:" + num);
            int number = Integer.parseInt(num);

            if (current instanceof XiaoweiSearchActivity) {
                ((XiaoweiSearchActivity) current).openVideoByXiaoWei(number);
            } else if (current instanceof MainListActivity) {
                ((MainListActivity) current).openVideoByXiaoWei(number);
            } else if (current instanceof MainActivity) {
                ((MainActivity) current).openVideoByXiaoFei(number);
            }
        }
    }

    public static void openSpecifyProgramID(String programid) {
    	// Integer.valueOf throws NumberFormatException on non-numeric input. The parsed id goes to
    	// ShowProgramIDManager, which performs the programme click.
    	int id = Integer.valueOf(programid);
    	ShowProgramIDManager.getInstance().invokHomedProgramOnClick(id);
    }

    public static void setChildLockSet(final Activity current, final String cmd) {
        // Any mode other than 0 counts as the child lock already being on.
        RespRestrict state = AccountAdminManager.get().getState();
        final boolean locked_state = (state.mode != 0);

        // An empty cmd only turns child mode on with setMode(2), showing an error toast when it is
        // already on. No time limit is set on this path.
        if (TextUtils.isEmpty(cmd)) {
            //启用儿童锁
            if (locked_state) {
                ToastHelper.showToast(current, ToastHelper.ToastLevel.TOAST_LEVEL_ERROR, "儿童锁处于开启状态，无需重复打开哟");
            } else {
                AccountAdminManager.get().setMode(2, null, new ServiceHelper.ResponseHandlerT<BaseResponse>() {
                    @Override
                    public void onResponse(boolean result, BaseResponse data) {
                        if (data != null && data.isSuccess()) {
                            Messager.show("启用儿童模式成功", 3000);

                            // After enabling, a CommonActivity re-requests its current content
                            // list.
                            if (current instanceof CommonActivity) {
                                ((CommonActivity) current).dataProvider.contentData.getCurrentContentList();
                            }
                        } else {
                            Messager.show("启用儿童模式失败", 3000);
                        }
                    }
                });
            }
        } else {
            Log.d(TAG, "setChildLockSet locked_state:" + locked_state + " ,cmd :" + cmd);

            // A non-empty cmd is a number followed by '.' and a unit word. The part before the
            // first '.' is converted to minutes: 秒 (seconds) divides by 60, 小时 (hours) multiplies
            // by 60 and 天 (days) by 1440. Example: "7200.0秒" and "2.0小时" both give 120, and "1.0天"
            // gives 1440. A cmd with none of these units leaves the duration at 0.
            String duration_str = cmd;
            int duration = 0;
            if (cmd.contains("秒")) {
                duration_str = cmd.substring(0, cmd.indexOf("."));
                duration = Integer.parseInt(duration_str);
                duration = duration/60;
            } else if (cmd.contains("小时")) {
                duration_str = cmd.substring(0, cmd.indexOf("."));
                duration = Integer.parseInt(duration_str);
                duration = duration*60;
            } else if (cmd.contains("天")) {
                duration_str = cmd.substring(0, cmd.indexOf("."));
                duration = Integer.parseInt(duration_str);
                duration = duration*60*24;
            }

            Log.d(TAG, "setChildLockSet cmd:" + duration_str + " ,duration :" + duration);


            // When the lock is already on, only the time limit is sent. Otherwise child mode is
            // enabled first and the limit is sent from its success callback, so the two requests
            // run in that order.
            if (locked_state) {
                setChildLockedTime(current, duration);
            } else {
                // Copied to a final local so that the anonymous callback can capture it.
                final int finalDuration = duration;
                AccountAdminManager.get().setMode(2, null, new ServiceHelper.ResponseHandlerT<BaseResponse>() {
                    @Override
                    public void onResponse(boolean result, BaseResponse data) {
                        if (data != null && data.isSuccess()) {
                            Messager.show("启用儿童模式成功", 3000);

                            if (current instanceof CommonActivity) {
                                ((CommonActivity) current).dataProvider.contentData.getCurrentContentList();
                            }

                            setChildLockedTime(current, finalDuration);

                        } else {
                            Messager.show("启用儿童模式失败", 3000);
                        }
                    }
                });
            }
        }
    }

    public static void setChildLockedTime(final Activity current, final int duration) {
        // Writes the duration and _switch 1 into the work_time of the object that getState
        // returns, then sends that work_time through timeLimit. The toast reports whether the
        // response succeeded.
        RespRestrict state = AccountAdminManager.get().getState();
        state.work_time.duration = duration;
        state.work_time._switch = 1;

        AccountAdminManager.get().timeLimit(state.work_time, new ServiceHelper.ResponseHandlerT<BaseResponse>() {
            @Override
            public void onResponse(boolean result, BaseResponse data) {
                if (data != null && data.isSuccess()) {
                    ToastHelper.showToast(current, ToastHelper.ToastLevel.TOAST_LEVEL_SUCCESS, "设置成功");
                } else {
                    ToastHelper.showToast(current, ToastHelper.ToastLevel.TOAST_LEVEL_ERROR, "设置失败");
                }
            }
        });
    }

    public static void closeChildLockSet(Activity current) {
        RespRestrict state = AccountAdminManager.get().getState();
        boolean locked_state = (state.mode != 0);
        Log.d(TAG, "closeChildLockSet current :" + current + " ,locked_state :" + locked_state);

        // When the lock is on, switching it off goes through the hosted child_lock_vfy entry. When
        // it is off, only an error toast appears.
        if (locked_state) {
            current.startActivity(EntryRouter.getHostedEntry("child_lock_vfy"));
        } else {
            ToastHelper.showToast(current, ToastHelper.ToastLevel.TOAST_LEVEL_ERROR, "儿童锁未开，无需重复关闭哟");
        }
    }

    public static void openChildLockActivity(Activity current) {
        Intent intent = CommonActivity.getIntent("com.melsadex.join.homed.stb.user.data.menu.HomedMenuCommonProvider", "3", "");
        current.startActivity(intent);
    }

    public static void openSystemSetting(Activity current) {
        EntryRouter.openSettings(current);
    }

    /**
     * 打开第三方应用程序
     *
     * <p>
     * 根据应用程序名称查找并启动应用
     * </p>
     *
     * @param appName 应用程序名称
     */
    public static boolean openThirdApplication(String appName) {
        Log.i(TAG, "openThirdApplication appName==" + appName);
        // 打开第三方应用程序
        PackageManager packageManager = StbApp.sApp.getPackageManager();
        // Scans every installed package and compares the spoken name with each app label. An exact
        // match or a label containing appName both count, and the first such package with a launch
        // intent is started. Returns false when there is none.
        List<PackageInfo> packageInfoList = packageManager
                .getInstalledPackages(PackageManager.GET_ACTIVITIES);
        // 根据应用程序名称找包名
        for (PackageInfo packageInfo : packageInfoList) {
            String packageName = packageInfo.applicationInfo.packageName;
            String packageAppName = packageInfo.applicationInfo.loadLabel(
                    packageManager).toString();
            Log.i(TAG, "openThirdApplication packageName==" + packageName
                    + " label==" + packageAppName);

            // Because containment counts, a short name can match a longer label, and the order of
            // the installed-package list decides which app opens.
            if (appName.equals(packageAppName)
                    || packageAppName.contains(appName)) {
                // 打开第三方应用程序
                Intent intent = packageManager
                        .getLaunchIntentForPackage(packageName);
                // A package without a launchable activity is skipped so the scan can reach a later
                // match.
                if (intent == null) {
                    continue;
                }
                StbApp.sApp.startActivity(intent);
                return true;
            }
        }

        return false;
    }

    /**
     * 打开网络设置
     *
     */
    public static void openNetworkSettings() {
        Log.i(TAG, "openSpecificApplication");
        // Uses EntryRouter's network settings intent with NEW_TASK, since it is started from the
        // application context.
        Intent intent = EntryRouter.getNetworkSettings();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        StbApp.sApp.startActivity(intent);
    }


    /**
     * 退出当前apk
     *
     */
    public static void exitApk(Activity current) {
        // System.exit stops the whole process at once, whatever activity is passed in.
        System.exit(0);

    }


    /**
     * 重启当前apk
     *
     */
    public static void resetApk(Activity current) {
        if (current == null) {
            return;
        }

        // Schedules the home entry to launch 2 seconds later on the elapsed-realtime clock, then
        // exits. The alarm is held by the system AlarmManager, so the relaunch happens after the
        // process is gone.
        Intent intent = EntryRouter.getRealHome();
        PendingIntent restartIntent = PendingIntent.getActivity(
                current, 100, intent,
                Intent.FLAG_ACTIVITY_NEW_TASK);
        AlarmManager mgr = (AlarmManager) current.getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 2000, restartIntent); // 2秒钟后重启应用
        System.exit(0);
    }

    /**
     * 去除句尾的句号。如果有
     *
     * @param name
     *
     * @return
     */
    public static String deleteFullPoint(String name) {
        if (TextUtils.isEmpty(name)) {
            return "";
        }

        // Removes exactly one trailing full-width 。, so "打开电视。" becomes "打开电视". A half-width '.'
        // or an inner 。 stays, and null or empty input gives "".
        int length = name.length();
        if (name != null && "。".equals(name.substring(length - 1))) {
            return name.substring(0, length - 1);
        }
        return name;
    }


    public static String deleteSpace(String name) {
        if (TextUtils.isEmpty(name)) {
            return "";
        }

        // Removes every ASCII space; full-width spaces and tabs remain. Null or empty input gives
        // "".
        return name.replaceAll(" ", "");
    }

    /**
     * 降低或恢复视频音量
     */
    public static void setVideosVolume(Activity current, boolean isLower) {
        // Sets player volume to 0.1 when isLower is true and restores 1.0 otherwise, through the
        // setVolume broadcast. The system stream volume is not changed.
        float volume = 1.0f;
        if (isLower) {
            volume = 0.1f;
        }

        setAnyVideoVolume(volume);
    }

    public static void timeShiftToLive(Activity current) {
        if (!(current instanceof LiveActivity)) {
            return;
        }
        LiveActivity live = (LiveActivity) current;
        // Restarts live play on the channel already playing, which leaves time-shift; nothing
        // happens when there is no play channel.
        AbsChannel channel = live.getStationManager().getPlayChannel();
        if (channel != null) {
            live.getStationManager().startLivePlay(channel);
        }
    }

    /**
     * 时移|点播 播放指令
     *
     * @param cmd {0:stop; 1:start; 2:pause; }
     *
     */
    public static void playOrPauseOnTimeShiftPlay(Activity current, int cmd) {
        if (current instanceof LiveActivity) {
            LiveActivity live = (LiveActivity) current;
            // The live branch reads the station play status. cmd 0 toggles unless the status is 3,
            // 10 or 7. cmd 1 first hides the shift-pause panel and toggles only when the status is
            // one of those three. cmd 2 only hides the panel.
            int status = live.getStationManager().getPlayStatus();
            if (cmd == 0) {
                if (status == 3 || status == 10 ||
                        status == 7) {
                    return;
                }
                live.getStationManager().playOrPauseMedia();
            } else if (1 == cmd) {
                if ((((LiveActivity) current).getUIManager().isFragmentAdded(UIManager.ID_UI_SHIFT_PAUSE))) {
                    (((LiveActivity) current).getUIManager()).hideUI(UIManager.ID_UI_SHIFT_PAUSE);
                }
                if (status == 3 || status == 10 ||
                        status == 7) {
                    live.getStationManager().playOrPauseMedia();
                }

            } else if (2 == cmd) {
                if ((((LiveActivity) current).getUIManager().isFragmentAdded(UIManager.ID_UI_SHIFT_PAUSE))) {
                    (((LiveActivity) current).getUIManager()).hideUI(UIManager.ID_UI_SHIFT_PAUSE);
                }
            }

        } else if(current instanceof VideoPlayerActivity){
            // In the VOD player, cmd 0 becomes 暂停 (pause) and cmd 1 becomes 播放 (play); cmd 2 does
            // nothing there.
            if (cmd == 0) {
                playOrPauseVodPlay(current, "暂停");
            } else if (1 == cmd) {
                playOrPauseVodPlay(current, "播放");
            }

        }
    }

    public static void playOrPauseVodPlay(Activity current, String cmd) {
        if (!(current instanceof VideoPlayerActivity)) {
            return;
        }

        // Both branches end in playOrPause, which toggles playback and then updates the pause
        // overlay.
        int state = getPlayState(current);
        LogHelper.d(TAG, "playVideo playState = " + state);

        if ("暂停".equals(cmd)) {
            // Pause does nothing while ID_UI_VOD_DETAILS is current. Otherwise it toggles unless the state is
            // -1 (no player) or 2.
            if(((BasePlayerActivity) current).getUIManager().getCurrentUID() != UIManager.ID_UI_VOD_DETAILS){
                if (state == -1) {
                    return;
                }
                if (state != 2) {
                    playOrPause(current);
                }
            }
        } else if ("播放".equals(cmd)) {
            if(((BasePlayerActivity) current).getUIManager().getCurrentUID() == UIManager.ID_UI_VOD_DETAILS){
                ((VodDetailsFragment)((BasePlayerActivity) current).getUIManager().getCurrentFragment()).clickPlay();
            } else if (state != 1) {
                // Play toggles unless the state is already 1. When ID_UI_VOD_DETAILS is current, its details
                // fragment receives the play click instead.
                playOrPause(current);
            }
        }
    }

    /**
     * 处理快进快退指令
     *
     * @param seek_delta 快进或快退时间，秒
     *
     */
    public static void handleSeekCmd(int seek_delta, Activity current, String seek_or_back, boolean is_random) {
        Log.d(TAG, "handleSeekCmd");
        Log.d(TAG, "seek time delta:" + seek_delta + "is seekto: " + is_random);
        // Three player kinds are handled. BasePlayerActivity seeks its videoPlayerControl in
        // milliseconds, LiveActivity moves the time-shift position, and VideoPortalActivity seeks
        // its videoSurface only when sAppUINewPerform is set.
        if (current instanceof BasePlayerActivity) {
            BasePlayerActivity playerActivity = (BasePlayerActivity) current;
            if (playerActivity.videoPlayerControl == null) {
                return;
            }
            // is_random means an absolute jump: seek_delta seconds is used as the target position,
            // whatever seek_or_back says.
            if (is_random) {
                playerActivity.videoPlayerControl.seek(seek_delta * 1000); //直接跳到时间
            } else {
                if (TextUtils.isEmpty(seek_or_back)) {
                    return;
                }
                //快进快退
                long currentPosition = playerActivity.videoPlayerControl.getCurrentPosition();
                long playTotalTimeLength = playerActivity.videoPlayerControl.getDuration();
                // With an explicit delta, 快进 (forward) must land strictly before the end, or a
                // message is shown and nothing moves. 快退 (back) clamps at 0. 切换 (jump) seeks to
                // seek_delta seconds when that lies within the duration. Example: at 60000 ms in a
                // 90000 ms video, forward 20 seeks to 80000, forward 40 is refused and back 90
                // seeks to 0.
                if (seek_delta != 0) {
                    if ("快进".equals(seek_or_back)) { //快进
                        if ((currentPosition + (seek_delta * 1000)) < playTotalTimeLength) {
                            playerActivity.videoPlayerControl.seek(currentPosition + (seek_delta * 1000));
                        } else {
                            Messager.show("超过影片总时长,请指定正确时间操作！", 3000);
                            return;
                        }
                    } else if ("快退".equals(seek_or_back)) { //快退
                        if ((currentPosition - (seek_delta * 1000)) <= 0) {
                            playerActivity.videoPlayerControl.seek(0);
                        } else {
                            playerActivity.videoPlayerControl.seek(currentPosition - (seek_delta * 1000));
                        }
                    } else if ("切换".equals(seek_or_back)) {
                        if ((seek_delta * 1000) >= 0 && (seek_delta *1000) < playTotalTimeLength) {
                            playerActivity.videoPlayerControl.seek((seek_delta * 1000));
                        } else {
                            Messager.show("超过影片总时长,请指定正确时间操作！", 3000);
                            return;
                        }
                    }
                } else {
                    // A zero delta means a default step of 30 seconds in either direction; 切换 with
                    // a zero delta does nothing.
                    if ("快进".equals(seek_or_back)) { //快进
                        if ((currentPosition + (30 * 1000)) < playTotalTimeLength) {
                            playerActivity.videoPlayerControl.seek(currentPosition + (30 * 1000));
                        }else {
                            Messager.show("超过影片总时长,请指定正确时间操作！", 3000);
                            return;
                        }
                    } else if ("快退".equals(seek_or_back)) { //快退
                        if ((currentPosition - (30 * 1000)) <= 0) {
                            playerActivity.videoPlayerControl.seek(0);
                        } else {
                            playerActivity.videoPlayerControl.seek(currentPosition - (30 * 1000));
                        }
                    }
                }
            }
            // The VOD shift bar is shown after every path that did not return early, the absolute
            // jump included.
            playerActivity.getUIManager().showUI(UIManager.ID_UI_VOD_SHIFT, null);
        } else if(current instanceof LiveActivity){
            // Live time-shift gets a signed millisecond delta, positive for forward and negative
            // for back. is_random is not consulted here, and other words are ignored.
            if ("快进".equals(seek_or_back)) { //快进
                timeShiftSeek(current, seek_delta * 1000);
            }else if("快退".equals(seek_or_back)){ //快退
                timeShiftSeek(current, -seek_delta * 1000);
            }
        } else if (BusinessConfig.sAppUINewPerform && current instanceof VideoPortalActivity) {
            VideoPortalActivity playerActivity = (VideoPortalActivity) current;
            if (playerActivity.videoSurface == null) {
                return;
            }
        	LogHelper.d(TAG, "handleSeekCmd getPlayState = " + ((VideoPortalActivity)current).getPlayState());
            if (is_random) {
                playerActivity.videoSurface.seekTo(seek_delta * 1000); //直接跳到时间
            } else {
                if (TextUtils.isEmpty(seek_or_back)) {
                    return;
                }
                //快进快退
                {
                    long currentPosition = playerActivity.videoSurface.getCurrentPosition();
                    long playTotalTimeLength = playerActivity.videoSurface.getDuration();
                    if (seek_delta != 0) {
                        if ("快进".equals(seek_or_back)) { //快进
                            if ((currentPosition + (seek_delta * 1000)) < playTotalTimeLength) {
                                playerActivity.videoSurface.seekTo(currentPosition + (seek_delta * 1000));
                            } else {
                                Messager.show("超过影片总时长,请指定正确时间操作！", 3000);
                                return;
                            }
                        } else if ("快退".equals(seek_or_back)) { //快退
                        	playerActivity.videoSurface.seekTo(currentPosition - (seek_delta * 1000));
                        }
                    } else {
                        if ("快进".equals(seek_or_back)) { //快进
                        	playerActivity.videoSurface.seekTo(currentPosition + (30 * 1000));
                        } else if ("快退".equals(seek_or_back)) { //快退
                        	playerActivity.videoSurface.seekTo(currentPosition - (30 * 1000));
                        }
                    }
                }
            }
            // The portal activity refreshes its play state after every seek path that did not
            // return early.
            playerActivity.reFreshPlayState();
        }
    }

    /**
     * 点播指令
     *
     * @param responseObject
     * @param current
     */
    public static void handleDianBoCmd(JSONObject responseObject, Activity current) {
        if (responseObject == null) {
            return;
        }

        // Rebuilds the assistant's VOD slots into the single-object slot array that
        // handleSearchCmd takes.
        JSONArray slotsRebuild = new JSONArray();
        JSONObject slotsMap = new JSONObject();
        try {
            JSONArray oldArray = getSlots(responseObject, "slots");
            String star_name = getValueFromArray(oldArray, "actor_name");
            String directory_name = getValueFromArray(oldArray, "director_name");
            // With both an actor and a director, star_name holds "actor|director"; with only one
            // of them, it holds that one, so a lone director also ends up under star_name.
            if(!TextUtils.isEmpty(star_name) && !TextUtils.isEmpty(directory_name)){
                slotsMap.put("star_name",star_name + "|" + directory_name); // 演员名 ,director_name是导演名
            }else {
                if(!TextUtils.isEmpty(star_name)){
                    slotsMap.put("star_name", star_name); //演员
                }
                if(!TextUtils.isEmpty(directory_name)){
                    slotsMap.put("star_name", directory_name);
                }
            }

            String playName = getValueFromArray(oldArray, "play_name");
            // Missing slots come back from getValueFromArray as "", so title, search_class and
            // T.NUMBER are always present, possibly empty.
            slotsMap.put("title", playName + ""); //片名

            String videoClass = getValueFromArray(oldArray,"video_channel");
            slotsMap.put("search_class", videoClass + "");//片类型

            slotsMap.put("T.NUMBER", "" + getValueFromArray(oldArray,"season"));
            slotsRebuild.put(slotsMap);
            handleSearchCmd(slotsRebuild, current);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void handleSearchCmd(JSONArray array, Activity current) {

        if (array == null) {
            return;
        }
        // When the search screen is already in front, the query runs in place. Ext option
        // voice_search_type "1" uses the local keyword search, and any other value, "0" by
        // default, uses the regular request. Elsewhere the search activity is launched with the
        // array in its keywords extra.
        if (current instanceof XiaoweiSearchActivity) {
            XiaoweiSearchActivity searchActivity = (XiaoweiSearchActivity) current;
            String voiceSearchType = BusinessConfig.getExtOption("voice_search_type", "0");
            Log.d(TAG, "handleSearchCmd voice_search_type: " + voiceSearchType);
            if(voiceSearchType.equals("1")){
                searchActivity.startRequestLocalByKeyWord(array);
            }else {
                searchActivity.startRequest(array);
            }
        } else {
            startSearchActivity(array);
        }
    }

    /**
     *
     * @param array 给定值数组
     * @param key 将要匹配的键值
     * @return 返回给定键对应的值;若没有对应的值，默认返回空字符串
     */
    public static String getValueFromArray(JSONArray array, String key) {
        String reString = "";
        JSONObject object;
        if (array == null ||array.length() == 0) {
            return reString;
        }
        try {
            // Scans the objects in order and returns getString of key from the first one that has
            // it. An element that is not a JSONObject raises a ClassCastException, which is not
            // caught. A JSONException stops the scan and returns "".
            for (int j = 0; j < array.length(); j++) {
                object = (JSONObject) array.get(j);
                if(object.has(key)){
                    reString = object.getString(key);
                    return reString;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return reString;
    }

    /**
     *
     * @param array 给定值数组
     * @param father_key 将要匹配的键值
     * @param key
     * @return 返回给定键对应的值的键对应的值
     */
    public static String getValueFromArray(JSONArray array, String father_key, String key) {
        String reString = "";
        JSONObject object;
        if (array == null || array.length() == 0) {
            return reString;
        }
        try {
            // Finds the first object that has father_key and reads key from the nested object. If
            // that nested read fails, the JSONException returns "" without trying later elements.
            // Example: [{"content":{"num":"3"}}] with content and num gives "3".
            for (int j = 0; j < array.length(); j++) {
                object = (JSONObject) array.get(j);
                if(object.has(father_key)){
                    object = object.getJSONObject(father_key);
                    reString = object.getString(key);
                    return reString;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return reString;
    }

    /**
     *
     * @param array 给定值数组
     * @param key 将要匹配的键值
     * @param value 将要匹配的值
     * @param word 将要返回的信息
     * @return 返回给定键值对应的值
     */
    public static String getSpecifyValueFromArray(JSONArray array, String key, String value, String word) {
        String reString = "";
        JSONObject object;
        if (array == null || array.length() == 0) {
            return reString;
        }
        try {
            // Returns word from the first object whose key equals value as a string. A match
            // without word stops the scan and returns "". Example:
            // [{"type":"a","v":"1"},{"type":"b","v":"2"}] with type, b and v gives "2".
            for (int j = 0; j < array.length(); j++) {
                object = (JSONObject) array.get(j);
                if(object.has(key) && value.equals(object.getString(key))){
                    if(object.has(word)){
                        reString = object.getString(word);
                    }
                    break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return reString;
    }

    //2016年  TO 2016

    public static String getYear(String time){

        // Returns the text before the first 年, so "1998年上映" gives "1998". Input without 年, or
        // empty input, gives "".
        if(!TextUtils.isEmpty(time)){
            int index = time.indexOf("年");
            if(index != -1){
                return time.substring(0,index);
            }
        }
        return "";
    }

    public static void playOrPause(Activity current) {
        // Portal branch: a play state of 2 starts the surface with play type 1, and any other
        // state pauses it with play type 2. The play state is then refreshed and the VOD path is
        // skipped.
        if (BusinessConfig.sAppUINewPerform && current instanceof VideoPortalActivity) {
            VideoPortalActivity playerActivity = (VideoPortalActivity) current;
            if (playerActivity.videoSurface== null) {
                return;
            }

            LogHelper.d(TAG, "playOrPause getPlayState = " + playerActivity.getPlayState());
            if (playerActivity.getPlayState() == 2) {
            	playerActivity.videoSurface.start();
            	playerActivity.videoSurface.setPlayType(1);
			} else if (playerActivity.getPlayState() != 2) {
            	playerActivity.videoSurface.pause();
            	playerActivity.videoSurface.setPlayType(2);
			}
            playerActivity.reFreshPlayState();
            return;
        }

        if (!(current instanceof BasePlayerActivity)) {
            return;
        }
        BasePlayerActivity basePlayerActivity = (BasePlayerActivity) current;
        if (basePlayerActivity.videoPlayerControl == null) {
            return;
        }

        // When the control's own playOrPause returns true, the method ends and the overlay is left
        // as it is. Otherwise the overlay follows the new state.
        boolean flag = basePlayerActivity.videoPlayerControl.playOrPause();
        LogHelper.d(TAG, "playOrPause flag = " + flag);
        if (flag) {
            return;
        }

        int state = getPlayState(current);
        LogHelper.d(TAG, "playOrPause playState = " + state);
        if (state == -1) {
            return;
        }

        // After the toggle, state 2 shows ID_UI_VOD_PAUSE. Any other state hides whatever fragment is
        // current.
        if (state == 2) {
            basePlayerActivity.getUIManager().showUI(UIManager.ID_UI_VOD_PAUSE, null);
        } else {
            UIFragment fragment = basePlayerActivity.getUIManager().getCurrentFragment();
            Log.d(TAG, "playOrPause current = " + fragment);
            if (fragment != null) {
                basePlayerActivity.getUIManager().hideFragment(fragment);
            }
        }
    }

    /**
     * 时移进度条跳转
     * @param current
     * @param delta
     */
    public static void timeShiftSeek(Activity current, int delta) {
        if (current instanceof LiveActivity) {
            LiveActivity live = (LiveActivity) current;
            // Acts only in time-shift mode. If the play time has passed the maximum shift time,
            // play returns to live instead of seeking; otherwise it seeks by delta milliseconds
            // from the play time. Example: play time 600000 and delta 30000 seek to 630000.
            if (live.getStationManager().isShiftMode()) {
                long playTime = live.getStationManager().getPlayTime();
                long maxTime = live.getStationManager().getMaxShiftTime();
                if (playTime > maxTime) {
                    live.getStationManager().startLivePlay();
                } else {
                    live.getStationManager().seekMedia(playTime + delta);
                }
            }
        } else if (BusinessConfig.sAppUINewPerform && current instanceof VideoPortalActivity) {
            // The portal player is moved with a simulated D-pad key: right for a positive delta,
            // left for zero or a negative one. The size of delta is not used.
            int key = delta > 0 ? KeyEvent.KEYCODE_DPAD_RIGHT : KeyEvent.KEYCODE_DPAD_LEFT;
            VGateVoiceHandler.sendKeyEventCmd(key);
        }
    }

    /**
     * 时移暂停/播放
     * @param current
     */
    public static void timeThiftPlayOrPause(Activity current, boolean isStop) {
        if (current instanceof LiveActivity) {
            // Acts only during time-shift. With isStop true it toggles unless the status is 3, 10
            // or 7; with isStop false it toggles unless the status is 2.
            if (((LiveForHomedActivity) current).getStationManager().isShiftMode()) {

                int playState = ((LiveForHomedActivity) current).getStationManager().getPlayStatus();
                if (isStop) {
                    if (playState == 3
                            || playState == 10
                            || playState == 7) {
                        return;
                    }

                } else {
                    if (playState == 2) {
                        return;
                    }
                }
                ((LiveForHomedActivity) current).getStationManager().playOrPauseMedia();
            }

        } else if (BusinessConfig.sAppUINewPerform && current instanceof VideoPortalActivity) {
        	VideoPortalActivity playerActivity = (VideoPortalActivity) current;
            if (((VideoPortalActivity) current).videoSurface == null) {
                return;
            }
            LogHelper.d(TAG, "timeThiftPlayOrPause getPlayState = " + ((VideoPortalActivity)current).getPlayState());
            if (playerActivity.getPlayState() == 2) {
            	playerActivity.videoSurface.start();
            	playerActivity.videoSurface.setPlayType(1);
			} else if (playerActivity.getPlayState() != 2) {
            	playerActivity.videoSurface.pause();
            	playerActivity.videoSurface.setPlayType(2);
			}
            playerActivity.reFreshPlayState();
        }
    }

    /**
     * 获取点播当前播放状态
     * @param current
     * @return
     */
    public static int getPlayState(Activity current) {
        // -1 covers both an activity that is not a player and a player without its control. Any
        // other value comes straight from videoPlayerControl.getPlayState().
        if (!(current instanceof BasePlayerActivity)) {
            return -1;
        }

        if (((BasePlayerActivity) current).videoPlayerControl != null) {
            return ((BasePlayerActivity) current).videoPlayerControl.getPlayState();
        }
        return -1;
    }

    public static void changeChannel(final Activity current, final int offset) {
        Log.d(TAG, "changeChannel");
        if (current instanceof LiveActivity) {
            LiveActivity live = (LiveActivity) current;
            AbsChannel playChannel = ((LiveActivity) current).getStationManager().getPlayChannel();
            // The data manager computes the target channel from the offset, the current play
            // circle and the channel now playing. A null result means no switch and no info panel.
            AbsChannel newChannel = live.getDataManager().caculateChannelChange(offset, ((LiveActivity) current).getStationManager().getPlayCircle(), playChannel);
            if (newChannel == null) {
                return;
            }
            live.getStationManager().switchTVChannel(newChannel);
            Log.d(TAG, "changeChannel: " + newChannel.getChannelName());
            // ID_UI_LIVE_INFO is shown after the switch.
            live.getUIManager().showUI(UIManager.ID_UI_LIVE_INFO, null);
        }
    }

    public static void randomSwitchChannel(Activity current) {
        Log.d(TAG, "random switch channel");
        if (current instanceof LiveActivity) {
            List<AbsChannel> post = ((LiveActivity) current).getDataManager().getChannelSource().getAllChannels();
            if (post != null && post.size() > 0) {
                // Draws a channel number from 1 to size-1 inclusive and switches by number, not by
                // list position. Example: 50 channels give a number from 1 to 49, and a single
                // channel always gives 1.
                int i = (int) (Math.random() * (post.size() - 1) + 1);
                Log.d(TAG, "channel num:" + i);
                switchTv(null, i+"");
            }
        }
    }

    public static void openHomeColumn(int position) {
        // Opens the home with the given label position, the same extra that switchColumn sets from
        // getLablePosition.
        Intent intent = EntryRouter.getRealHome();
        intent.putExtra("label_position", position);
        StbApp.sApp.startActivity(intent);
    }

    public static void startSearchActivity(final JSONArray array) {
        Intent entry = EntryRouter.getEntry("xiaowei_search", XiaoweiSearchActivity.class);
        entry.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // setFlags replaces any flags on the intent with NEW_TASK alone. The slot array travels as
        // JSON text in keywords, or as "" when null.
        entry.putExtra("keywords", array != null ? array.toString() : "");
        StbApp.sApp.startActivity(entry);
    }

    public static void startHomedSearchActivity() {
        Intent intent = EntryRouter.getSearch();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        StbApp.sApp.startActivity(intent);
    }

    public void powerOff() {
        // A system user gets a simulated power key through VGateVoiceHandler.
        if (HomedDataManager.isSystemUser()) {
            Log.d(TAG, "powerOff as system user");
            VGateVoiceHandler.sendKeyEventCmd(KeyEvent.KEYCODE_POWER);
        } else if (DongleManager.sMe.protocol.isOpened()) {
            Log.d(TAG, "powerOff via dongle");
        }
    }

    public static void openBtvList(AbsChannel channel, String title) {
        Log.d(TAG, "openBtvList");
        Intent btvList = EntryRouter.getBtvList();
        // Channel extras are added only for a non-null channel. The cast expects a HomedChannel,
        // and the channel id string must parse as a long.
        if (channel != null) {
            btvList.putExtra("is_btv_push", true);
            btvList.putExtra("channel_name", channel.getChannelName());
            btvList.putExtra("child_labels", ((HomedChannel) channel).homedChannel.label);
            if(!TextUtils.isEmpty(title)){
                btvList.putExtra("btv_name", title);
            }
            btvList.putExtra("channel_id", Long.parseLong(channel.getChannelId()));
        }
        btvList.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Log.d(TAG, "start activity intent =" + btvList.toUri(0));
        StbApp.sApp.startActivity(btvList);

    }

    public static void sendBroadcast(final Intent intent) {
        // Logs the intent URI before broadcasting it from the application context.
        Log.d(TAG, "sendBroadcast intent=" + intent.toUri(0));
        StbApp.sApp.sendBroadcast(intent);
    }

    public static JSONObject getXiaoFeiPayLoad(JSONArray values) {
        if(values == null || values.length() == 0){
            return null;
        }
        try {
            // Returns the payload object of the first element whose payload contains slots. An
            // element without a payload makes getJSONObject throw, and the catch returns null at
            // once without checking later elements.
            for (int i = 0; i < values.length(); i++) {
                JSONObject object =  values.getJSONObject(i);
                JSONObject jb = object.getJSONObject("payload");
                if(jb.has("slots")){
                    return jb;
                }
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 计算 "开始时间/结束时间" 格式字符串的时间差
     *
     * @param str 以 "/" 分隔的开始与结束时间
     * @return 时间差，单位毫秒
     */
    public static long countMinus(String str) {
        // Splits at the first '/' and subtracts the parsed start from the parsed end, in
        // milliseconds, so a start and end one hour apart give 3600000. A string without '/' makes
        // substring throw, and a side that does not parse counts as 0.
        long count = 0;
        int index = str.indexOf("/");
        String startTime = str.substring(0, index);
        String endTime = str.substring(str.indexOf("/") + 1);
        count = (parseDateTime(endTime) - parseDateTime(startTime));
        return count;
    }

    /**
     * 计算播放时长
     *
     * @param str
     * @return
     */
    public static int getXiaoChiProgressSecond(String str) {
        // Drops the first character, then converts the rest from HH:mm:ss to seconds; "X01:02:03"
        // gives 3723.
        String progressString = str.substring(1);
        Log.i(TAG, "getXiaoChiProgressSecond time==" + progressString);
        int millionSecond = getSeconds(progressString);
        Log.i(TAG, "getXiaoChiProgressSecond millionSecond==" + millionSecond);
        return millionSecond;
    }



    /**
     * 计算播放时长
     *
     * @param str
     * @return
     */
    public static int getXiaoChiProgressSecondWithNoCharacter(String str) {
        String progressString = str;
        Log.i(TAG, "getXiaoChiProgressSecondWithNoCharacter time==" + progressString);
        // Same conversion as getXiaoChiProgressSecond, but the whole string is parsed without
        // dropping a leading character.
        int millionSecond = getSeconds(progressString);
        Log.i(TAG, "getXiaoChiProgressSecondWithNoCharacter millionSecond==" + millionSecond);
        return millionSecond;
    }

    /**
     * 计算播放时长
     *
     * @param time HH:mm:ss 格式时间
     * @return 秒数
     */
    public static int getSeconds(String time) {
        int millionSecond = 0;
        int hour = 0;
        int min = 0;
        int second = 0;
        // Parses the text as HH:mm:ss and rebuilds the total from the hour, minute and second
        // fields, so "01:02:03" gives 3723. A parse failure is printed and returns 0.
        SimpleDateFormat parser = new SimpleDateFormat("HH:mm:ss");
        Date date = null;
        try {
            date = parser.parse(time);
            hour = date.getHours();
            min = date.getMinutes();
            second = date.getSeconds();
            millionSecond = hour * 60 * 60 + min * 60 + second;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return millionSecond;
    }

    /**
     * @param time 将String类型的日期转换成Long类型（单位毫秒）
     * @return
     */
    public static long parseDateTime(String time) {
        long i = 0;
        // Parses yyyy-MM-dd'T'HH:mm:ss in the device's default time zone and returns epoch
        // milliseconds. Text that does not parse returns 0.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        java.util.Date date;
        try {
            date = sdf.parse(time);
            i = date.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return i;
    }

    public static String getNameByKey(JSONObject o, String key) {
        if (o == null) {
            return "";
        }

        try {
            // Reads value from the nested object under key. A null object, a missing key, a
            // non-object value or a missing value field all give "".
            if (o.has(key)) {
                JSONObject jo = o.getJSONObject(key);
                return jo.getString("value");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String getNormalValueByKey(JSONObject o, String key) {
        if (o == null) {
            return "";
        }

        try {
            // Same lookup as getNameByKey, but reads normValue.
            if (o.has(key)) {
                JSONObject jo = o.getJSONObject(key);
                return jo.getString("normValue");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static int getNum(String num) {
        if (TextUtils.isEmpty(num)) {
            return 0;
        }

        String baseNum = num;
        // Keeps the part before the first '.', so "12.0" gives 12. Empty input gives 0, and a
        // non-numeric remainder makes parseInt throw.
        if (num.indexOf(".") != -1) {
            baseNum = num.substring(0, num.indexOf("."));
        }
        Log.d(TAG, "num is:" + baseNum);
        return Integer.parseInt(baseNum);
    }

    public static JSONArray generateSearchArray(String search_class, String star_name, String title, String area, String tag,
                                           String time, String user_star_level) {
        JSONObject object;
        try {
            // Builds the one-object slot array that handleSearchCmd takes, storing tag under
            // user_movie_type and user_star_level under user_movie_rank. JSONObject.put with a
            // null value leaves that key out.
            object = new JSONObject();
            object.put("search_class", search_class);
            object.put("star_name", star_name);
            object.put("title", title);
            object.put("area", area);
            object.put("user_movie_type", tag);
            object.put("time", time);
            object.put("user_movie_rank", user_star_level);
            JSONArray slotsRebuild = new JSONArray();
            slotsRebuild.put(object);
            return slotsRebuild;
        } catch (Exception e) {
            return null;
        }
    }


    public static void openPersonalCenter(Activity current, String second_name) {
        List<MenuLabel> mMenuList = new ArrayList<>();
        // The tab list comes from the theme's user tabs when they exist; otherwise
        // mOpApp.userCreateHomeMenuList fills it.
        if (ThemeManager.mainTheme.userTabList != null) {
            for (ThemeManager.PortalLine portalLine : ThemeManager.mainTheme.userTabList) {
                mMenuList.add(new MenuLabel(portalLine.type, portalLine.name));
            }
        } else {
            StbApp.sApp.mOpApp.userCreateHomeMenuList(mMenuList);
        }

        Log.i(TAG, " openPersonalCenter menuName :" + second_name + " ,mMenuList :" + mMenuList.size());
        // The first tab whose name matches second_name supplies its type as extra_fragment. No
        // match, or a null name, sends 0.
        int whichfragment = 0;
        for (int i = 0; i < mMenuList.size(); i++) {
            if (second_name != null && second_name.equals(mMenuList.get(i).name)) {
                whichfragment = mMenuList.get(i).type;
                break;
            }
        }
        Log.i(TAG, " openPersonalCenter which :" + whichfragment);
        Intent intent = EntryRouter.getUserCenter();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("extra_fragment",whichfragment);
        current.startActivity(intent);
    }
}
