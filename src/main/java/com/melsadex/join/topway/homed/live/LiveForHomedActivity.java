/*
 * Hosts live TV playback and turns remote-control keys into channel, time-shift, volume,
 * sound-track and menu actions. It plugs its own ad, setting, station and UI manager
 * implementations into the LiveActivity base, and it reuses the application-wide data source
 * manager. Each key first goes to the UI manager, which can consume it. If the UI manager does
 * not, onKeyDown works through a fixed chain: two fixed switches, then configured key mappings,
 * then an operator hook, then the base class. The station manager's shift-mode flag decides, for
 * most keys, whether the key acts on live channels or on time-shifted media.
 */
package com.melsadex.join.topway.homed.live;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import cn.melsadex.android.LogHelper;

import com.melsadex.join.homed.stb.AppICHelper;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.EntryRouter;
import com.melsadex.join.homed.stb.R;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.StringConfig;
import com.melsadex.join.homed.stb.account.admin.AccountAdminManager;
import com.melsadex.join.homed.stb.keys.GlobalChannelNumberInputHandler;
import com.melsadex.join.homed.stb.keys.KeyConfigManager;
import com.melsadex.join.homed.stb.playlist.PlaylistManager;
import com.melsadex.join.homed.stb.util.LocalIntentUtils;
import com.melsadex.join.homed.stb.util.ShowHelper;
import com.melsadex.join.mediaplayer.VideoSurface;
import com.melsadex.join.topway.homed.live.base.UIFragment;
import com.melsadex.join.topway.homed.live.datasource.AbsChannel;
import com.melsadex.join.topway.homed.live.datasource.AbsEPGEvent;
import com.melsadex.join.topway.homed.live.datasource.DataSourceManager;
import com.melsadex.join.topway.homed.live.manager.ADManager;
import com.melsadex.join.topway.homed.live.manager.SettingManager;
import com.melsadex.join.topway.homed.live.manager.StationManager;
import com.melsadex.join.topway.homed.live.manager.UIManager;
import com.melsadex.join.topway.homed.live.manager.impl.homed.HomedADManagerImpl;
import com.melsadex.join.topway.homed.live.manager.impl.homed.HomedSettingManagerImpl;
import com.melsadex.join.topway.homed.live.manager.impl.homed.HomedStationManagerImpl;
import com.melsadex.join.topway.homed.live.manager.impl.homed.HomedUIManagerImpl;

import java.util.List;

public class LiveForHomedActivity extends LiveActivity{
    private static final String ACTION_BOOK_RECEIVER = "xiaowei.channel.book";
	private static final String ACTION_BOOK_CANCEL_RECEIVER = "xiaowei.channel.book.cancel";
	private static final String ACTION_COLLECTION_RECEIVER = "xiaowei.channel.collection";
	private static final String ACTION_COLLECTION_CANCEL_RECEIVER = "xiaowei.channel.collection.cancel";
	private static final String ACTION_OPEN_EPG_RECEIVER = "xiaowei.channel.open.epg";
	private static final String ACTION_TIME_SHIFT_RECEIVER = "xiaowei.channel.shift";
	private List<String> actionList;
	/**
	 * Surface found in onCreate and passed to HomedStationManagerImpl in createStationManager, so
	 * that manager gets whatever this field holds when it is built.
	 */
	VideoSurface video;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		video = (VideoSurface) findViewById(R.id.video);
		// Forces the video surface visible whenever the activity is created, whatever its
		// visibility in the layout.
		video.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void caculateShowsOnResume(AbsChannel channel, boolean isNewIntent) {
	}

	@Override
	protected void loadFragments() {
		super.loadFragments();
	}

	/**
	 * Finds the first EPG event for the start timestamp whose name contains the given text,
	 * matched with String.contains, which is case-sensitive. For example, event "News" matches
	 * "Evening News". When the channel is null, the station manager's playing channel is searched
	 * instead. It returns null when the text is null, the EPG list is null or empty, or no name
	 * matches.
	 */
	public AbsEPGEvent getBookEvent(AbsChannel xiaoweiChannel, int xiaoweiStartTimeStamp, String event) {
		AbsEPGEvent xiaoweiEPGEvent = null;
		if (xiaoweiChannel != null) {
			if (event != null) {
				// The EPG source is asked for events of the given channel starting at the
				// timestamp, and the loop returns on the first match in list order.
				List<AbsEPGEvent> xiaoweiEvents = getDataManager().getEpgSource().getEPG(xiaoweiChannel, xiaoweiStartTimeStamp);
				if (xiaoweiEvents != null && xiaoweiEvents.size() > 0) {
					for (AbsEPGEvent e : xiaoweiEvents) {
						Log.d("xiaowei", e.getName() + "--" + event);
						if (e.getName().contains(event)) {
							return e;
						}
					}
				}
			}
		} else {
			if (event != null) {
				// The fallback branch uses the playing channel at call time, so the result depends
				// on what the station manager is playing now.
				List<AbsEPGEvent> xiaoweiEvents = getDataManager().getEpgSource().getEPG(getStationManager().getPlayChannel(), xiaoweiStartTimeStamp);
				if (xiaoweiEvents != null && xiaoweiEvents.size() > 0) {
					for (AbsEPGEvent e : xiaoweiEvents) {
						Log.d("xiaowei", e.getName() + "--" + event);
						if (e.getName().contains(event)) {
							return e;
						}
					}
				}
			}
		}

		return xiaoweiEPGEvent;
	}

	@Override
	protected ADManager createADManager() {
		return new HomedADManagerImpl(this);
	}

	@Override
	protected DataSourceManager createDataManager() {
		// Returns the shared instance held by LiveApp rather than building a new one, so channel,
		// EPG and business data are the same objects other code reads through LiveApp.
		return LiveApp.getInstance().dataSourceManager;
	}

	@Override
	protected SettingManager createSettingManager() {
		return new HomedSettingManagerImpl(this, mVMCallBack);
	}

	@Override
	protected StationManager createStationManager() {
		// The station manager draws into the R.id.frame container and the video surface, and
		// reports back through mSMCallBack.
		return new HomedStationManagerImpl(this, (ViewGroup) findViewById(R.id.frame), mSMCallBack, video);
	}

	@Override
	protected UIManager createUIManager() {
		// The UI manager places fragments into two containers, first_level and second_level, and
		// reports UI changes to Messager.
		return new HomedUIManagerImpl(this, R.id.first_level, R.id.second_level, Messager.getOnUIChangedListener(this));
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Clears Messager state and re-enables the global channel-number display each time the
		// activity leaves the foreground, so neither carries over to the next resume.
		Messager.clear();
		GlobalChannelNumberInputHandler.get().setHideDisplay(false);
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // code is the globally remapped key code used by most branches; the raw keyCode is still
        // used for the sound-track and mute checks and for computing digit values.
        int code = ShowHelper.changeGlobalKeyCode(event);
        LogHelper.i("onKeyDown code:" + code);

        AbsChannel playingChannel = getStationManager().getPlayChannel();
        // Evaluated once per key press before any dispatch; the left/rewind, 537 and 110005
        // branches use it to block time-shift and EPG actions on a locked channel.
        boolean isPlayChannelLocked = getDataManager().getBusinessSource().isChannelLocked(playingChannel);
        // 声道切换键
        if (keyCode == 1185 || keyCode == 531) {
            // In shift mode the sound track only changes when sEnableShiftSoundTrack is set, but
            // the key is consumed either way.
            if (BusinessConfig.sEnableShiftSoundTrack
                    || !getStationManager().isShiftMode()) {
                keyFuncSwitchSoundTrack();
            }
            return true;
        }
        // Mute is handled here only when both the volume UI and the mute UI are the app's own;
        // otherwise the mute key continues down the chain.
        if (!BusinessConfig.sUseSystemVolumeUI) {
            if ((keyCode == KeyEvent.KEYCODE_VOLUME_MUTE || keyCode == KeyEvent.KEYCODE_MUTE) && !BusinessConfig.sUseSystemMuteUI) {
                keyFuncToggleMute();
                return true;
            }
        }

        // Any fragment on screen gets first refusal on the remapped code; if it consumes the key,
        // nothing below runs.
        if (getUIManager().handleKeyEvent(code, event)) {
            return true;
        }
        LogHelper.i("onKeyDown code:" + code);
        switch (code) {
            // Back works by priority: it hides a visible fragment; in shift mode it resumes paused
            // media or leaves shift; on live it tries a mapped action, returns to the last
            // channel, or exits. Every path consumes the key.
            case KeyEvent.KEYCODE_BACK: {
                UIFragment ui = getUIManager().getCurrentFragment();
                if (ui != null) {
                    getUIManager().hideFragment(ui);
                } else if (getStationManager().isShiftMode()) {
                    // A paused time-shift is resumed on the first Back press and left playing; a
                    // second press then exits time-shift.
                    if (!getStationManager().isPlayingMedia()) {
                        getStationManager().playOrPauseMedia();
                        return true;
                    }
                    // The exit style is chosen by configuration: type 1 shows UI 41, and any other
                    // value goes straight back to live play.
                    if (BusinessConfig.sVodExitType == 1) {
                        getUIManager().showUI(41, null);
                    } else {
                        getStationManager().startLivePlay();
                    }
                }
                else {

                    if (KeyConfigManager.get().executeMappedKeyAction(this, 0, event)) {
                        LogHelper.i("onKeyDown execute config event");
                        return true;
                    }

                    AbsChannel ch = getStationManager().getLastCannel();

                    // 非虚拟频道时按返回键切回上次播放的频道
                    if (BusinessConfig.sEnableIPTVFunction) {
                        // With IPTV enabled, Back on a non-virtual or null playing channel only
                        // ever returns to the previous channel, if one exists and differs, and
                        // never exits the app. On a virtual channel, ch is cleared so the exit
                        // path below is taken.
                        if (getStationManager().getPlayChannel() == null || !getStationManager().getPlayChannel().isVirtualChannel) {
                            if (ch != null && ch != getStationManager().getPlayChannel()) {
                                getStationManager().switchTVChannel(ch);
                                getUIManager().showUI(UIManager.ID_UI_LIVE_INFO, null);
                            }
                            return true;
                        }
                        LogHelper.i("onKeyDown virtual channel back");
                        ch = null;
                    }

                    // A mode-setting dialog, if one is shown, takes the place of both exit and
                    // channel return.
                    if (maybeShowModeSettingDialog()) {
                        LogHelper.i("onKeyDown KEYCODE_BACK handled");
                        return true;
                    }

                    LogHelper.d("onKeyDown backToExit = " + backToExit + " ,lastChannel = " + ch);

                    // With no previous channel, or when backToExit is set, the app exits only
                    // after verifyExitPlay reports success. moveTaskToBack(true) sends the task to
                    // the background instead of finishing the activity.
                    if (backToExit || ch == null) {
                        PlaylistManager.verifyExitPlay(new AccountAdminManager.VerifyResult() {
                            @Override
                            public void onVerifyResult(boolean isVerified) {
                                if (isVerified) {
                                    moveTaskToBack(true);
                                }
                            }
                        });
                    } else {
                        getStationManager().switchTVChannel(ch);
                        getUIManager().showUI(UIManager.ID_UI_LIVE_INFO, null);
                    }
                }
                return true;
            }
            // Digit keys are always consumed. The digit value comes from the raw keyCode, so
            // KEYCODE_7 minus KEYCODE_0 gives 7.
            case KeyEvent.KEYCODE_0:
            case KeyEvent.KEYCODE_1:
            case KeyEvent.KEYCODE_2:
            case KeyEvent.KEYCODE_3:
            case KeyEvent.KEYCODE_4:
            case KeyEvent.KEYCODE_5:
            case KeyEvent.KEYCODE_6:
            case KeyEvent.KEYCODE_7:
            case KeyEvent.KEYCODE_8:
            case KeyEvent.KEYCODE_9:
                LogHelper.i("onKeyDown num liveMode = " + liveMode + " ,sLiveNumberInputFastSwitch = " + BusinessConfig.sLiveNumberInputFastSwitch);
                // In liveMode 3, digits only accumulate in the global channel-number buffer and no
                // live UI is shown.
                if (liveMode == 3) {
                    GlobalChannelNumberInputHandler.get().append(String.valueOf(keyCode - KeyEvent.KEYCODE_0));
                } else if (BusinessConfig.sLiveNumberInputFastSwitch && StbApp.sApp.mOpApp.commonOp(177) == null) {
                    GlobalChannelNumberInputHandler keyHandler = GlobalChannelNumberInputHandler.get();
                    // A leading 0, pressed while the buffer is empty, first tries a mapped key
                    // action. A 0 after other digits is always appended, so input such as 10 still
                    // works.
                    if (code == KeyEvent.KEYCODE_0 && keyHandler.getInputBuf().length() == 0) {
                        if (KeyConfigManager.get().executeMappedKeyAction(this, 0, event)) {
                            return true;
                        }
                    }
                    keyHandler.append(String.valueOf(keyCode - KeyEvent.KEYCODE_0));
                    getUIManager().showUI(UIManager.ID_UI_LIVE_NUMBER, null);
                } else if (!getStationManager().isShiftMode()) {
                    // Outside shift mode, the digit is passed as the argument of the live info UI;
                    // in shift mode it goes to the shift info UI, and only when
                    // sEnableLiveShiftNumKey is set.
                    getUIManager().showUI(UIManager.ID_UI_LIVE_INFO, keyCode - KeyEvent.KEYCODE_0);
                } else if (BusinessConfig.sEnableLiveShiftNumKey) {
                    getUIManager().showUI(UIManager.ID_UI_SHIFT_INFO, keyCode - KeyEvent.KEYCODE_0);
                } else if (KeyConfigManager.get().executeMappedKeyAction(this, 0, event)) {
                    LogHelper.i("onKeyDown num execute config event");
                    return true;
                }
                return true;

            default:
                break;
        }
        
        // Configured key mappings run only for keys that neither the UI manager nor the first
        // switch consumed. Back and digits never reach here, because those cases always return.
        if (KeyConfigManager.get().executeMappedKeyAction(this, 0, event)) {
            LogHelper.i("onKeyDown execute config event");
            return true;
        }

        switch (code) {
            // 166 and 167 are handled the same as DPAD up and down. In shift mode, the operator
            // hook may take the key; otherwise up shows shift info and down shows recommendations,
            // instead of changing channel.
            case KeyEvent.KEYCODE_DPAD_UP:
            case 166:
                if (!getStationManager().isShiftMode()) {
                    keyFuncChannelUp();
                } else {
                    if (StbApp.sApp.mOpApp.keyFuncToDo(this, code)) {
                        return true;
                    }
                    getUIManager().showUI(UIManager.ID_UI_SHIFT_INFO, null);
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case 167:
                if (!getStationManager().isShiftMode()) {
                    keyFuncChannelDown();
                } else {
                    if (StbApp.sApp.mOpApp.keyFuncToDo(this, code)) {
                        return true;
                    }
                    getUIManager().showUI(UIManager.ID_UI_RECOMMEND, null);
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                // Left or rewind starts a backward drag in shift mode. On live, a shift-capable,
                // unlocked channel opens live info with "shift" or "seek", depending on
                // sLiveLeftDpad. A locked channel gets no response, but the key is still consumed.
                if (getStationManager().isShiftMode()) {
                    getStationManager().startDragMedia(false);
                } else if (!isPlayChannelLocked) {
                    if (getDataManager().getBusinessSource().isShiftChannel(getStationManager().getPlayChannel())) {
                        getUIManager().showUI(UIManager.ID_UI_LIVE_INFO, BusinessConfig.sLiveLeftDpad ? "shift" : "seek");
                    } else {
                        showMessage(StringConfig.sNotTimeShiftChannel);
                    }
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                if (getStationManager().isShiftMode()) {
                    getStationManager().startDragMedia(true);
                } else {
                    // On live, right and fast-forward are consumed without action when IPTV is
                    // enabled or the new shift UI is in use. Otherwise they open the EPG or the
                    // seek view of live info.
                    if (BusinessConfig.sEnableIPTVFunction) {//IPTV下禁用 快进/快退
                        return true;
                    }
                    if (LiveApp.newShiftUI()) {
                        return true;
                    }
                    if (BusinessConfig.sLiveRightEpg) {
                        getUIManager().showUI(UIManager.ID_UI_LIVE_EPG, null);
                    } else {
                        getUIManager().showUI(UIManager.ID_UI_LIVE_INFO, "seek");
                    }
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER: {
                // A non-empty error intent from the station manager wins over all other Enter
                // handling, but only if LocalIntentUtils reports that it ran. Otherwise Enter
                // falls through to play/pause or the channel lists.
                String errorIntent = getStationManager().getErrorIntent();
                LogHelper.d("errorIntent = " + errorIntent);

                if (!TextUtils.isEmpty(errorIntent) && LocalIntentUtils.runIntentUri(this, Uri.parse(errorIntent), this)) {
                    LogHelper.d("run error intent " + errorIntent);
                    return true;
                }
                if (getStationManager().isShiftMode()) {
                    getStationManager().playOrPauseMedia();
                } else {
                    // While the channel-locked fragment is added, Enter does nothing on live. A
                    // null playing channel does the same.
                    if (getUIManager().isFragmentAdded(UIManager.ID_UI_CHANNEL_LOCKED)) {
                        return true;
                    }
                    AbsChannel c = getStationManager().getPlayChannel();
                    if (c == null)
                        return true;
                    // Channels with service type 128 open the picture-channel list; other channels
                    // open the group-channel list or the channel-group UI, as configured.
                    if (c.getServiceType() == 128) {
                        getUIManager().showUI(UIManager.ID_UI_PICTURE_CHANNELS, null);
                    } else {
                        if (BusinessConfig.sLiveUseGroupChannelAsList) {
                            getUIManager().showUI(UIManager.ID_UI_LIVE_GROUP_CHNL, "channel");
                        } else {
                            getUIManager().showUI(UIManager.ID_UI_LIVE_CHANNEL_GROUP, "toRight");
                        }
                    }
                }
                return true;
            }
            case KeyEvent.KEYCODE_VOLUME_UP:
                // With the system volume UI, the volume keys break out of the switch. They then
                // reach the operator hook and the base class, so the platform can adjust volume.
                if (BusinessConfig.sUseSystemVolumeUI) {
                    break;
                }
                keyFuncVolumeUp();
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                LogHelper.i("onKeyDown sUseSystemVolumeUI = " + BusinessConfig.sUseSystemVolumeUI);
                if (BusinessConfig.sUseSystemVolumeUI) {
                    break;
                }
                keyFuncVolumeDown();
                return true;
            case KeyEvent.KEYCODE_MENU:
            case 185:
            case 186:
            case 110003:
                // With IPTV, menu is ignored on a virtual channel; otherwise it opens the function
                // menu. Without IPTV, the menu argument goes to shift info or live info, depending
                // on isShifStart.
                if (BusinessConfig.sEnableIPTVFunction) {
                    AbsChannel channel = getStationManager().getPlayChannel();
                    LogHelper.d("onKeyDown", channel == null ? "playChannel is null" : "name = " + channel.getChannelName() + " ,number = " + channel.getChannelNumber() + " ,isVirtualChannel = " + channel.isVirtualChannel);
                    if (channel != null && channel.isVirtualChannel) {
                        return true;
                    }
                    getUIManager().showUI(UIManager.ID_UI_LIVE_FUNCTION_MENU, "");
                } else if (getStationManager().isShifStart()) {
                    getUIManager().showUI(UIManager.ID_UI_SHIFT_INFO, "menu");
                } else {
                    getUIManager().showUI(UIManager.ID_UI_LIVE_INFO, "menu");
                }
                return true;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                if (getStationManager().isShiftMode()) {
                    getStationManager().playOrPauseMedia();
                }
                return true;
            case 131:
            case 1311:
                if (!getStationManager().isShiftMode()) {
                    getUIManager().showUI(UIManager.ID_UI_DVB_INFO, null);
                } else {
                    getUIManager().showUI(UIManager.ID_UI_SHIFT_HELP, null);
                }
                return true;
            // 132 opens system settings only on live; in shift mode it opens shift help with
            // argument 1.
            case 132:
                if (!getStationManager().isShiftMode()) {
                    EntryRouter.openSettings(this);
                } else {
                    getUIManager().showUI(UIManager.ID_UI_SHIFT_HELP, 1);
                }
                return true;
            case 133:
            case 540:
            case 1180:
                // In shift mode, seek is always allowed; on live, it needs a shift-capable playing
                // channel.
                if (getStationManager().isShiftMode()) {
                    getUIManager().showUI(UIManager.ID_UI_SEEK, null);
                } else if (getDataManager().getBusinessSource().isShiftChannel(getStationManager().getPlayChannel())) {
                    getUIManager().showUI(UIManager.ID_UI_SEEK, null);
                } else {
                    showMessage(StringConfig.sNotTimeShiftChannel);
                }
                return true;
            case KeyEvent.KEYCODE_INFO: {
                // The operator hook with op 82 may claim Info first; a non-null result must be a
                // Boolean and is returned as the handled flag.
                Object result = StbApp.sApp.mOpApp.commonOp(82, code);
                if (result != null) {
                    return (boolean) result;
                }
                // Info toggles ID_UI_LIVE_INFO: it hides it if it is on top and shows it otherwise.
                if (getUIManager().getCurrentFragment() == null) {
                    getUIManager().showUI(UIManager.ID_UI_LIVE_INFO, null);
                } else if (getUIManager().getCurrentFragment().getUID() == 13) {
                    getUIManager().hideUI(UIManager.ID_UI_LIVE_INFO);
                } else {
                    getUIManager().showUI(UIManager.ID_UI_LIVE_INFO, null);
                }
                return true;
            }
            case 537:
                if (!getStationManager().isShiftMode() && !isPlayChannelLocked) {
                    // Starts time-shift with -1L and mode 0, only from live and only on an
                    // unlocked channel.
                    startShiftPlayByMode(-1L, 0);
                }
                return true;
            case 1177:
                // Favorites list only in live mode 0, and not while time-shifted.
                if (!getStationManager().isShiftMode() && liveMode == 0) {
                    getUIManager().showUI(UIManager.ID_UI_LIVE_GROUP_CHNL, "favorite");
                }
                return true;
            case 1195:
                if (!getStationManager().isShiftMode()) {
                    getUIManager().showUI(UIManager.ID_UI_RECOMMEND, null);
                }
                return true;
            case 7766:
                getUIManager().showUI(UIManager.ID_UI_LIVE_MOSAIC, null);
                return true;
            case 7777:
                getUIManager().showUI(UIManager.ID_UI_CHANNEL_LOCKED, null);
                return true;
            case 110001:
                setFav(true, getStationManager().getPlayChannel());
                return true;
            case 110002: {
                // Jumps to the last channel. In shift mode it goes through startLivePlay so
                // time-shift ends first. The key is consumed even when there is no last channel.
                AbsChannel ch = getStationManager().getLastCannel();
                if (ch == null)
                    return true;
                if (getStationManager().isShiftMode()) {
                    getStationManager().startLivePlay(ch);
                } else {
                    getStationManager().switchTVChannel(ch);
                }
                getUIManager().showUI(UIManager.ID_UI_LIVE_INFO, null);
                return true;
            }
            case 110004:
                if (!getStationManager().isShiftMode()) {
                    getUIManager().showUI(UIManager.ID_UI_LIVE_CHANNEL_GROUP, "toRight");
                }
                return true;
            case 110005:
                if (!getStationManager().isShiftMode() && !isPlayChannelLocked) {
                    getUIManager().showUI(UIManager.ID_UI_LIVE_EPG, null);
                }
                return true;
            case 110006:
                keyFuncSwitchScaleTrack();
                return true;

            default:
                break;
        }

        // Codes that no branch consumed get one more chance through operator op 82 before the base
        // class handles them.
        Object result = StbApp.sApp.mOpApp.commonOp(82, code);
        if (result != null) {
            return (boolean) result;
        }
        return super.onKeyDown(keyCode, event);
    }

	/**
	 * Sets the channel's favorite state to fav and reports the outcome. For example, fav true on a
	 * channel cached as not favorite stores true, shows the success text and sends change 1001.
	 * When the cache already equals fav, nothing is written and a status text is shown.
	 */
	public void setFav(boolean fav, AbsChannel channel) {
		if (channel == null)
			return;
		boolean favCache = getDataManager().getBusinessSource().isFavoriteChannel(channel);
		if (favCache != fav) {
			// Since favCache differs from fav here, !favCache equals fav, so the stored value is
			// always the requested one.
			getDataManager().getBusinessSource().setChannelFavorite(channel, !favCache);
			showMessage(channel.getChannelName() + (fav ? StringConfig.sCollectSuccess : StringConfig.sCancelCollectSuccess));
			noticyDateChange(1001, fav);
		} else {
			showMessage(channel.getChannelName() + (fav ? " 已收藏" : " 未收藏"));
		}
	}

	/**
	 * Moves one step down (-1) through the data manager's channel order, using the station
	 * manager's play circle. The operator hook for op 32 can veto the change by returning
	 * non-null. A null target means there is nothing to switch to.
	 */
	public void keyFuncChannelDown() {
		AbsChannel curChannel = getStationManager().getPlayChannel();
		AbsChannel channel = getDataManager().caculateChannelChange(-1, getStationManager().getPlayCircle(), curChannel);
		if (StbApp.sApp.mOpApp.commonOp(32, this, curChannel, channel) != null)
			return;
		if (channel == null) {
			return;
		}
		// In shift mode, startLivePlay both leaves time-shift and tunes the new channel, while on
		// live a plain switch is used.
		if (getStationManager().isShiftMode()) {
			getStationManager().startLivePlay(channel);
		} else {
			getStationManager().switchTVChannel(channel);
		}
		// Which UI appears after the switch comes from the extended option live.ch_up_down.ui,
		// with 13 used when it is unset. The tracked switch direction is 2 for down.
		getUIManager().showUI(BusinessConfig.getExtIntOption("live.ch_up_down.ui", 13), null);
		LiveICHelper.me.trackChannelSwitch(2);
	}

	/**
	 * Mirror of keyFuncChannelDown with step +1, tracked as direction 1.
	 */
	public void keyFuncChannelUp() {
		AbsChannel curChannel = getStationManager().getPlayChannel();
		AbsChannel channel = getDataManager().caculateChannelChange(1, getStationManager().getPlayCircle(), curChannel);
		if (StbApp.sApp.mOpApp.commonOp(32, this, curChannel, channel) != null)
			return;
		if (channel == null) {
			return;
		}
		if (getStationManager().isShiftMode()) {
			getStationManager().startLivePlay(channel);
		} else {
			getStationManager().switchTVChannel(channel);
		}
		getUIManager().showUI(BusinessConfig.getExtIntOption("live.ch_up_down.ui", 13), null);
		LiveICHelper.me.trackChannelSwitch(1);
	}

	public void keyFuncVolumeUp() {
		// Changes the volume one step up and then shows UI 115.
		getSettingManager().changeVolume(true);
		getUIManager().showUI(115, null);
	}

	public void keyFuncVolumeDown() {
		getSettingManager().changeVolume(false);
		getUIManager().showUI(115, null);
	}

	protected void keyFuncToggleMute() {
		// Flips the current mute state. UI 115 is refreshed only if it is already on top or
		// sForceShowVolumeAndMuteUI is set, so muting alone does not pop up a panel.
		getSettingManager().changeMute(!getSettingManager().getMute());

		UIFragment ui = getUIManager().getCurrentFragment();
		if ((ui != null && ui.getUID() == 115) || BusinessConfig.sForceShowVolumeAndMuteUI) {
			getUIManager().showUI(115, null);
		}
	}

	protected void keyFuncSwitchSoundTrack() {
		// With switch type 0, every press changes the sound track. With another type, the first
		// press only shows the sound-track UI, and later presses change the track while that UI is
		// still added. After a change, setProgramFlags applies it to the station manager.
		if (getUIManager().isFragmentAdded(UIManager.ID_UI_SOUND_TRACK) || BusinessConfig.sSoundTrackSwitchType == 0) {
			getSettingManager().changeSoundTraceIndex();
			getStationManager().setProgramFlags();
		}
		getUIManager().showUI(UIManager.ID_UI_SOUND_TRACK, null);
	}

	protected void keyFuncSwitchScaleTrack() {
		// Cycles the video scale index and applies it through setProgramFlags; no UI is shown.
		getSettingManager().changeVideoScaleIndex();
		getStationManager().setProgramFlags();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		int code = ShowHelper.changeGlobalKeyCode(event);
		LogHelper.i("onKeyUp code = " + code);
		// Key-up goes to the UI manager first, the same as key-down.
		if (getUIManager().handleKeyEvent(code, event)) {
			return true;
		}

		// A drag started by left/right or rewind/fast-forward in shift mode ends on the next
		// key-up that the UI manager does not consume. That key-up is consumed, whatever key it
		// is.
		if (getStationManager().isDragMedia() && getStationManager().isShiftMode()) {

			// With sEnableCollectV2, the release of a rewind or left key records a backward seek
			// action (16, 4, 2), and a fast-forward or right key a forward one (15, 3, 2), before
			// the drag stops.
			if (BusinessConfig.sEnableCollectV2) {
				switch (keyCode) {
				case KeyEvent.KEYCODE_MEDIA_REWIND:
				case KeyEvent.KEYCODE_DPAD_LEFT:
					if (getStationManager().isShiftMode()) {
						AppICHelper.me.setTimeShiftSeekAction(16, 4, 2);
					}
					break;
				case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
				case KeyEvent.KEYCODE_DPAD_RIGHT:
					if (getStationManager().isShiftMode()) {
						AppICHelper.me.setTimeShiftSeekAction(15, 3, 2);
					}
					break;

				default:
					break;
				}
			}
			getStationManager().stopDragMedia();
			return true;
		}

		return super.onKeyUp(keyCode, event);
	}
    
}
