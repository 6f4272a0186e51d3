/*
 * Turns voice-assistant JSON messages into on-screen feedback, spoken replies and control of
 * whichever set-top-box activity is in front. processCmd queues the raw string onto the
 * main-thread handler, where parseJson branches on the "type" field and, for recognition results,
 * on the "from" source, passing xiaowei responses to parseXiaoWeiJson and other sources to their
 * own parsers. playTTS and releasePlayer share one static OpenMXPlayer and lower or restore the
 * video volume around each spoken reply. Reservation commands store the target channel, title and
 * event in static fields and then run a short retry loop of uihandler messages, so book has to
 * fill those fields before it posts the message. Sensor reports are kept in a static field and
 * published on the Otto bus, with a producer that hands the latest report to new subscribers.
 */
package com.melsadex.join.homed.operator;

import android.app.Activity;
import android.app.Instrumentation;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;

import cn.melsadex.android.otto.OttoUtils;

import com.melsadex.join.homed.lib.data.BaseMedia;
import com.melsadex.join.homed.music.omx.OpenMXPlayer;
import com.melsadex.join.homed.music.omx.PlayerEvents;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.EntryRouter;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.account.admin.AccountAdminManager;
import com.melsadex.join.homed.stb.otto.OttoIOTSensorInfo;
import com.melsadex.join.homed.stb.pay.PayDelegate;
import com.melsadex.join.homed.stbportal.MainActivity;
import com.melsadex.join.homed.stbportal.domain.MenuEntry;
import com.melsadex.join.topway.homed.live.LiveActivity;
import com.melsadex.join.topway.homed.live.LiveForHomedActivity;
import com.melsadex.join.topway.homed.live.Messager;
import com.melsadex.join.topway.homed.live.base.UIFragment;
import com.melsadex.join.topway.homed.live.datasource.AbsChannel;
import com.melsadex.join.topway.homed.live.datasource.AbsEPGEvent;
import com.melsadex.join.topway.homed.live.manager.UIManager;
import com.melsadex.join.topway.homed.search.jx.list.MainListActivity;
import com.melsadex.join.topway.homed.vod.BasePlayerActivity;
import com.melsadex.join.topway.homed.vod.VideoPlayerActivity;
import com.melsadex.join.topway.homed.vod.ui.homed.VodDetailsFragment;
import com.melsadex.xiaowei.view.view.ShowView;
import com.melsadex.xiaowei.view.view.XiaoweiSearchActivity;
import com.squareup.otto.Produce;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VGateVoiceHandler {
	static final String TAG = VGateVoiceHandler.class.getSimpleName();
	// ===================feihu voice============================
	private static JSONObject root;
	/**
	 * Latest sensor report, or null until reportIOTSensorInfo runs; the producer below returns it
	 * as it stands.
	 */
	private static OttoIOTSensorInfo sOttoIOTSensorInfo;
	private static Object ottoProvider = new Object() {
		@Produce
		public OttoIOTSensorInfo getSensorInfo() {
			return sOttoIOTSensorInfo;
		}
	};
	static {
		// Runs once, when the class is first loaded, so the producer is on the bus before any
		// report is posted.
		OttoUtils.registerOnUiThread(ottoProvider);
	}

	/**
	 * Always returns true, because parsing happens later on the main thread and parseJson's own
	 * result is discarded there.
	 */
	public static boolean processCmd(final String json) {
		Log.d(TAG, "processCmd json=" + json);

		// Posting to the main-looper handler keeps all view and activity work on the UI thread,
		// whatever thread delivered the command.
		uihandler.post(new Runnable() {
			public void run() {
				parseJson(json);
			}
		});
		return true;
	}

	/**
	 * Returns false only for null input or an unrecognised "type"; a missing type, a handled type
	 * and a caught exception all end in true. For example {"type":"voiceIcon","act":"start"}
	 * lowers video volume, stops any reply and opens the voice popup.
	 */
	public static boolean parseJson(String json) {
		if (json == null)
			return false;
		Log.d(TAG, "start parse json");
		// The foreground activity is read once here and used by every branch below.
		Activity current = StbApp.sApp.getCurrentActivity();
		try {
			root = new JSONObject(json);
			// A message without a "type" is accepted and ignored, returning true with no action.
			if (!root.has("type") || root.getString("type") == null) {
				Log.d(TAG, "parse json end");
				return true;
			}
			String voice_ctrl_type = root.getString("type");
			// "start" and "stop" bracket a voice press; any other "act" value falls through to the
			// final return true.
			if ("voiceIcon".equalsIgnoreCase(voice_ctrl_type)) {
				String pressStatus = root.getString("act");
				if ("start".equalsIgnoreCase(pressStatus)) {
					VoiceControlManager.setVideosVolume(
							StbApp.sApp.getCurrentActivity(), true);
					// Passing true stops any running reply without restoring the volume that was
					// just lowered.
					releasePlayer(true);
					ShowView.getInstance(current).start(1, "");
					return true;
				} else if ("stop".equalsIgnoreCase(pressStatus)) {
					VoiceControlManager.setVideosVolume(
							StbApp.sApp.getCurrentActivity(), false);
					// The text "分析中..." (analysing) stays on screen until the recognition result
					// arrives.
					ShowView.getInstance(current).start(3, "分析中...");
					return true;
				}
			} else if ("recognized".equalsIgnoreCase(voice_ctrl_type)) {
				JSONObject responsed = root.getJSONObject("responsed");
				// A message without "from" is treated as coming from xiaowei.
				String from = root.optString("from", "xiaowei");
				if (responsed != null) {
					String recognizedText = responsed.getString("txt");
					String mp3url;
					// For xiaodu, "mp3url" wins over "wavurl"; when neither is present no audio
					// plays but the text is still shown below.
					if ("xiaodu".equals(from)) {
						if (responsed.has("mp3url")) {
							mp3url = responsed.getString("mp3url");
							Log.d(TAG, "mp3 url: " + mp3url);
							playTTS(mp3url);
						} else if (responsed.has("wavurl")) {
							mp3url = responsed.getString("wavurl");
							Log.d(TAG, "wavurl: " + mp3url);
							playTTS(mp3url);
						}
					} else if ("xiaofei".equals(from)) {
						if (responsed.has("result")) {
							JSONArray result = responsed.getJSONArray("result");
							// Only the first "audio_player.audio_out" entry that carries a "url"
							// is played; the break stops the scan there.
							for (int i = 0; i < result.length(); i++) {
								JSONObject obj = result.getJSONObject(i);
								JSONObject header = obj.getJSONObject("header");
								if (header.has("name")) {
									String name = header.getString("name");
									if ("audio_player.audio_out".equals(name)) {
										JSONObject payload = obj
												.getJSONObject("payload");
										if (payload.has("url")) {
											VoiceControlManager.setVideosVolume(current, true);
											mp3url = payload.getString("url");
											Log.d(TAG, "xiaofei mp3 url: "
													+ mp3url);
											playTTS(mp3url);
											break;
										}
									}
								}
							}
						}
					} else if ("xiaochi".equals(from)) {
						// xiaochi returns early, so its text goes through deleteSpace rather than
						// the deleteFullPoint display below.
						return parseJsonXiaoChiAsr(recognizedText, current);
					}
					// An empty recognition still refreshes the popup, with an empty string, so
					// stale text is not left showing.
					if (!TextUtils.isEmpty(recognizedText)) {
						ShowView.getInstance(current).start(
								3,
								VoiceControlManager
										.deleteFullPoint(recognizedText));
					} else {
						ShowView.getInstance(current).start(
								3, "");
					}
				}
			} else if ("responsed".equalsIgnoreCase(voice_ctrl_type)) {
				JSONObject responsed = root.getJSONObject("responsed");
				String from = root.optString("from", "xiaowei");
				// The nested "result" is passed on as raw JSON text to the source's own parser;
				// the top-level "result" checked below is a separate status field.
				String voiceRawJson = responsed.getString("result");
				if ("xiaowei".equals(from)) {
					// Any status other than "OK" shows "对不起，请再说一次" (please say it again) and skips
					// parsing.
					if ("OK".equalsIgnoreCase(root.getString("result"))) {
						return parseXiaoWeiJson(voiceRawJson);
					} else {
						ShowView.getInstance(current).start(
								3, "对不起，请再说一次");
					}
				} else if ("xiaodu".equals(from)) {
					return XiaoDuVoice.parseXiaoDuJson(voiceRawJson);
				} else if ("xiaofei".equals(from)) {
					// Within this branch the local root is the result array, so the loop reads
					// entries from it rather than from the static field.
					JSONArray root = responsed.getJSONArray("result");
					VoiceControlManager.getXiaoFeiPayLoad(root);
					String recognizedText;
					String mp3url;
					// A malformed entry, for example one without a "header", throws and ends the
					// loop here; the exception is dropped so that parseXiaoFeiJson below still
					// runs.
					try {
						for (int i = 0; i < root.length(); i++) {
							JSONObject obj = root.getJSONObject(i);
							JSONObject header = obj.getJSONObject("header");
							if (header.has("name")) {
								String name = header.getString("name");
								if ("audio_player.audio_out".equals(name)) {
									JSONObject payload = root.getJSONObject(i)
											.getJSONObject("payload");
									if (payload.has("metadata")) {
										JSONObject metadata = payload
												.getJSONObject("metadata");
										recognizedText = metadata
												.getString("text");
										if (!TextUtils
												.isEmpty(recognizedText)) {
											ShowView.getInstance(current)
													.start(
															3,
															VoiceControlManager
																	.deleteFullPoint(recognizedText));
										}
									}
									if (payload.has("url")) {
										VoiceControlManager.setVideosVolume(current, true);
										mp3url = payload.getString("url");
										Log.d(TAG, "xiaofei mp3 url: " + mp3url);
										playTTS(mp3url);
									}
									// The scan stops at the first "audio_player.audio_out" entry,
									// whether or not it had a "url".
									break;
								}
							}
						}
					} catch (Exception e) {
					}
					return XiaoFeiVoice.parseXiaoFeiJson(voiceRawJson);
				} else if ("xiaofei_aiui".equals(from)) {
					// Same display-and-play scan as the xiaofei branch; only the final parser
					// differs.
					JSONArray root = responsed.getJSONArray("result");
					VoiceControlManager.getXiaoFeiPayLoad(root);
					String recognizedText;
					String mp3url;
					try {
						for (int i = 0; i < root.length(); i++) {
							JSONObject obj = root.getJSONObject(i);
							JSONObject header = obj.getJSONObject("header");
							if (header.has("name")) {
								String name = header.getString("name");
								if ("audio_player.audio_out".equals(name)) {
									JSONObject payload = root.getJSONObject(i)
											.getJSONObject("payload");
									if (payload.has("metadata")) {
										JSONObject metadata = payload
												.getJSONObject("metadata");
										recognizedText = metadata
												.getString("text");
										if (!TextUtils
												.isEmpty(recognizedText)) {
											ShowView.getInstance(current)
													.start(
															3,
															VoiceControlManager
																	.deleteFullPoint(recognizedText));
										}
									}
									if (payload.has("url")) {
										VoiceControlManager.setVideosVolume(current, true);
										mp3url = payload.getString("url");
										Log.d(TAG, "xiaofei mp3 url: " + mp3url);
										playTTS(mp3url);
									}
									break;
								}
							}
						}
					} catch (Exception e) {
					}
					return XiaoFeiAIUIVoice.parseXiaoFeiJson(voiceRawJson);
				}
			} else if ("EC".equalsIgnoreCase(voice_ctrl_type)) {
				// The weight is shown exactly as sent with "Kg" appended, so "65.2" is shown as
				// "65.2Kg".
				String weight = root.getString("weight");
				ShowView.getInstance(current).start(3,
						weight + "Kg");
			} else if ("soundbox".equals(voice_ctrl_type)) {
				String volume_action = root.getString("event");
				ShowView.getInstance(current).start(8,
						volume_action);
			} else if ("voip".equals(voice_ctrl_type)) {
				// The caller is shown as "contactName sn" when a name is known; for contactName
				// "Home" and sn "1001" the popup gets "Home 1001". A contactName of "nil" counts
				// as no name.
				String phone_status = root.getString("action");
				String sn = root.getString("sn");
				String contactName = root.getString("contactName");
				if (!TextUtils.isEmpty(contactName)
						&& !"nil".equals(contactName)) {
					sn = contactName + " " + sn;
				}
				if ("voipConnecting".equals(phone_status)) {
					ShowView.getInstance(current).start(4, sn);
				} else if ("voipConnectFinish".equals(phone_status)) {
					// "ok" is compared as the string "true" or "false"; any other value shows
					// nothing.
					String dail_result = root.getString("ok");
					if ("true".equals(dail_result)) {
						ShowView.getInstance(current).start(
								5, sn);
					} else if ("false".equals(dail_result)) {
						ShowView.getInstance(current).start(
								6,
								root.getString("reason"));
					}
				}
			} else if ("iot".equals(voice_ctrl_type)) {
				String message = root.getString("message");
				if (!TextUtils.isEmpty(message))
					ShowView.getInstance(current).start(
							3, message);
			} else if ("reportSensorInfo".equalsIgnoreCase(voice_ctrl_type)) {
				reportIOTSensorInfo(root);
			} else if ("show_message".equalsIgnoreCase(voice_ctrl_type)) {
				Messager.show(root.getString("text"), 5, 3000);
			} else {
				// Unknown types are the only parsed messages that make this method return false.
				return false;
			}

		} catch (Exception e) {
			// JSON errors in any branch land here and are logged, yet the method still reports
			// true.
			e.printStackTrace();
		}
		Log.d(TAG, "parse json end");
		return true;
	}

	/**
	 * Always returns true; an empty recognition asks the user to repeat.
	 */
	private static boolean parseJsonXiaoChiAsr(String recognizedText,
			Activity current) {
		if (!TextUtils.isEmpty(recognizedText)) {
			ShowView.getInstance(current).start(3,
					VoiceControlManager.deleteSpace(recognizedText));
		} else {
			ShowView.getInstance(current).start(3,
					"对不起，请再说一次");
		}
		return true;
	}

	/**
	 * The one active reply player; it is non-null from playTTS until releasePlayer stops it.
	 */
	private static OpenMXPlayer player;

	/**
	 * An empty url does nothing. Otherwise the video volume is lowered, any earlier reply is
	 * stopped with volume kept low, and a new player streams the url; the listener restores the
	 * volume when playback stops or fails.
	 */
	public static void playTTS(String mp3url) {
		if (TextUtils.isEmpty(mp3url))
			return;
		// A null activity is passed here, unlike the other volume calls, which pass the foreground
		// activity.
		VoiceControlManager.setVideosVolume(null, true);
		if (player != null) {
			releasePlayer(true);
		}
		player = new OpenMXPlayer();
		try {
			player.setEventsListener(new PlayerEvents() {
				@Override
				public void onStart(String mime, int sampleRate,
						int channels, long duration) {
					Log.d(TAG, "onStart mime=" + mime + ", sampleRate="
							+ sampleRate + ", channels=" + channels
							+ ", duration=" + duration);
				}
				@Override
				public void onPlay() {
					Log.d(TAG, "onPlay");
				}
				@Override
				public void onPlayUpdate(int percent, long currentms,
						long totalms) {
				}
				@Override
				public void onStop() {
					Log.d(TAG, "onStop");
					// Passing false restores the video volume and may close the popup once speech
					// ends.
					releasePlayer(false);
				}
				@Override
				public void onError() {
					Log.d(TAG, "onError");
					releasePlayer(false);
				}
			});
			player.setDataSource(mp3url);
			player.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns false when no reply has been started or the last one has been released.
	 */
	public static boolean isPlayingTTS() {
		if (player != null) {
			return player.isPlaying();
		} else
			return false;
	}

	/**
	 * Returns true when a player was stopped, otherwise whatever mayBeClosePopup returns.
	 * volume_lowwer true leaves the video volume low (a new reply or voice press follows); false
	 * restores it.
	 */
	public static boolean releasePlayer(boolean volume_lowwer) {
		Log.d(TAG, "releaseplayer");
		if (player != null) {
			player.stop();
			player = null;
			Log.d(TAG, "player released");
			if (!volume_lowwer)
				VoiceControlManager.setVideosVolume(StbApp.sApp
						.getCurrentActivity(), false);
			ShowView.mayBeClosePopup();
			return true;
		}
		return ShowView.mayBeClosePopup();
	}

	/**
	 * Replaces the stored report first so the producer hands out this one, then posts it on the UI
	 * thread to current subscribers.
	 */
	public static void reportIOTSensorInfo(JSONObject root) {
		sOttoIOTSensorInfo = new OttoIOTSensorInfo(root);
		OttoUtils.postOnUiThread(sOttoIOTSensorInfo);
	}

	// =========================xiaowei's solutin===========================
	private static int bookEventRequestTimes = 0;
	/**
	 * Programme found for the booking request, or null while it has not been fetched yet.
	 */
	private static AbsEPGEvent xiaowei_book_event;
	private static AbsChannel targetChannel_global;
	private static String title_global;

	/**
	 * Branches first on skill_info.id, then on response_data.intentName. Returns true for the
	 * handled intents of the first two id groups and for the volume id; returns false for null
	 * input, a JSONException (including a missing skill_info), the quote, riddle and unknown ids,
	 * and player-only intents issued outside a player.
	 */
	public static boolean parseXiaoWeiJson(String json) {
		if (json == null)
			return false;
		Activity current = StbApp.sApp.getCurrentActivity();
		JSONObject root;
		try {
			root = new JSONObject(json);
			JSONObject skill_info_object = root.getJSONObject("skill_info");
			if (skill_info_object != null) {
				Log.d(TAG, "skill_info_object1");
				String id = skill_info_object.getString("id");
				// This group of ids covers search, playback control, page turning, actor shots and
				// picture quality.
				if ("8dab4796-fa37-1441-5aa5-db156440700d".equals(id)
						|| "8dab4796-fa37-4114-0026-7637fa2b0001".equals(id)
						|| "8dab4796-fa37-1441-5b23-8054a30ec010".equals(id)) {
					JSONObject response_object = root
							.getJSONObject("response_data");
					String intent_name = response_object
							.getString("intentName");
					if ("Inf_search".equalsIgnoreCase(intent_name)) {
						JSONArray slots = VoiceControlManager.getSlots(
								response_object, "slots");
						VoiceControlManager.handleSearchCmd(slots, current);
					} else if ("inf_search_3".equalsIgnoreCase(intent_name)) {
						JSONArray slots = VoiceControlManager.getSlots(
								response_object, "slots");
						String num = VoiceControlManager.getValueFromArray(
								slots, "number");
						VoiceControlManager.openSpecifyVideo(num, current);
					} else if ("tv_crl".equalsIgnoreCase(intent_name)) {
						JSONArray slots = VoiceControlManager.getSlots(
								response_object, "slots");
						String search_class = VoiceControlManager
								.getValueFromArray(slots, "search_class");
						String tv_cmd = VoiceControlManager.getValueFromArray(
								slots, "tv_cmd");
						// "直播" (live) opens the live channel list; "点播" (on demand) is accepted
						// without action.
						if ("直播".equals(search_class)) {
							// 打开直播频道列表
							VoiceControlManager.openLiveCmd(current);
							return true;
						} else if ("点播".equals(search_class)) {
							return true;
						} else if (!TextUtils.isEmpty(search_class)) {
							// On the home screen the first menu tab whose name contains
							// search_class is selected, but only when there are at least two tabs.
							// With no match, control falls through to the tv_cmd checks; on other
							// screens a search activity starts with [{"search_class": value}].
							if (current instanceof MainActivity) {
								List<MenuEntry> menuList = ((MainActivity) current).menuList;
								if (menuList != null && menuList.size() > 1) {
									for (int i = 0; i < menuList.size(); i++) {
										if (menuList.get(i).name
												.contains(search_class)) {
											((MainActivity) current).titlePager
													.setCurrentItem(i);
											return true;
										}
									}
								}
							} else {
								JSONObject jsonObject = new JSONObject();
								jsonObject.put("search_class", search_class);
								JSONArray jsonArray = new JSONArray();
								jsonArray.put(jsonObject);
								VoiceControlManager
										.startSearchActivity(jsonArray);
							}
						}
						// "暂停" and "播放" are pause and play; "快进" and "快退" seek forwards and
						// backwards.
						if ("暂停".equals(tv_cmd) || "播放".equals(tv_cmd)) {
							VoiceControlManager.playOrPauseVodPlay(current,
									tv_cmd);
							return true;
						} else if ("快进".equals(tv_cmd) || "快退".equals(tv_cmd)) {
							String delta = VoiceControlManager
									.getValueFromArray(slots, "number");
							Log.d(TAG, tv_cmd + "==" + delta);
							// The spoken number counts minutes and is turned into seconds, so "5"
							// seeks 300 seconds; an empty number seeks 0. A non-numeric value
							// throws NumberFormatException, which the JSONException catch below
							// does not handle.
							int seek_delta = 0;
							if (!TextUtils.isEmpty(delta))
								seek_delta = Integer.parseInt(delta);
							VoiceControlManager.handleSeekCmd(
									seek_delta * 60/* 机顶盒时间单位为秒 */,
									current, tv_cmd, false);
							return true;
						} else if ("返回".equals(tv_cmd)) {
							// The BACK key is injected, and control then reaches the group's
							// shared return true.
							sendKeyEventCmd(KeyEvent.KEYCODE_BACK);
						}
					} else if ("Relevant_Recommendation".equals(intent_name)) {
						VoiceControlManager.showRecommand(current);
					} else if ("actor_lens".equals(intent_name)) {
						if (!(current instanceof VideoPlayerActivity)) {
							return false;
						}
						JSONArray slots = VoiceControlManager.getSlots(
								response_object, "slots");
						String name = VoiceControlManager.getValueFromArray(
								slots, "name");
						// The shot sequence is looked up by actor name; an unknown name leaves the
						// active sequence unchanged.
						if (((VideoPlayerActivity) current).starTimeSequenceMap != null) {
							BaseMedia.StarTimeSequence starSequence = ((VideoPlayerActivity) current).starTimeSequenceMap
									.get(name);
							if (starSequence != null) {
								Log.d(TAG, "setActiveStarTimeSequence: " + name);
								((VideoPlayerActivity) current)
										.setActiveStarTimeSequence(starSequence);
							}
						}
					} else if ("unactor_lens".equals(intent_name)) {
						if (current instanceof VideoPlayerActivity) {
							((VideoPlayerActivity) current)
							.setActiveStarTimeSequence(null);
						}
					} else if ("pic_quality".equals(intent_name)) {
						if (!(current instanceof VideoPlayerActivity)) {
							return false;
						}
						JSONArray slots = VoiceControlManager.getSlots(
								response_object, "slots");
						String quality = VoiceControlManager.getValueFromArray(
								slots, "quality");
						// A recognised quality is applied directly; otherwise the rate steps to
						// the next one in rateList, wrapping around. With rateList [A, B, C],
						// current C (index 2, the last) goes to A and current A goes to B; a
						// current rate not in the list gives index -1, so index + 1 picks A.
						String mappedQ = VoiceControlManager.mapQuality(quality);
						if (((VideoPlayerActivity) current).rateList == null
								|| ((VideoPlayerActivity) current).rateList
										.size() == 0) {
							// With no rates available the command is rejected and false is
							// returned.
							return false;
						} else {
							if (!TextUtils.isEmpty(mappedQ)) {
								((VideoPlayerActivity) current).setRate(mappedQ);
								return true;
							} else {
								String currentRate = ((VideoPlayerActivity) current).rate;
								if (currentRate != null) {
									int index = ((VideoPlayerActivity) current).rateList
											.indexOf(currentRate);
									if (index == ((VideoPlayerActivity) current).rateList
											.size() - 1) {
										((VideoPlayerActivity) current)
												.setRate(((VideoPlayerActivity) current).rateList
														.get(0));
									} else {
										((VideoPlayerActivity) current)
												.setRate(((VideoPlayerActivity) current).rateList
														.get(index + 1));
									}
								} else {
									((VideoPlayerActivity) current)
											.setRate(((VideoPlayerActivity) current).rateList
													.get(0));
								}
							}
						}
					} else if ("点播视频".equals(intent_name)) {
						VoiceControlManager.handleDianBoCmd(response_object,
								current);
					} else if ("向前翻页".equals(intent_name)) {
						// "向前翻页" calls turnPage(false) and "向后翻页" calls turnPage(true), on
						// whichever of the two list screens is showing.
						if (current instanceof XiaoweiSearchActivity) {
							((XiaoweiSearchActivity) current).turnPage(false);
						} else if (current instanceof MainListActivity) {
							((MainListActivity) current).turnPage(false);
						}
					} else if ("向后翻页".equals(intent_name)) {
						if (current instanceof XiaoweiSearchActivity) {
							((XiaoweiSearchActivity) current).turnPage(true);
						} else if (current instanceof MainListActivity) {
							((MainListActivity) current).turnPage(true);
						}
					}
					// Every intent in this group that did not return earlier, including unknown
					// ones, is reported as handled.
					return true;
				} else if ("8dab4796-fa37-1441-5aa5-ea74c500700e".equals(id)
						|| "8dab4796-fa37-1441-5b5c-55756e7e2018".equals(id)) {
					// This group of ids covers recharge, channel switching, going home, look-back
					// and the live-only intents below.
					JSONObject response_object = root
							.getJSONObject("response_data");
					String intent_name = response_object
							.getString("intentName");
					Log.d(TAG, "live control intent name: " + intent_name);
					if ("tv_recharge".equalsIgnoreCase(intent_name)) {
						// 打开充值界面,如果现在已经在充值界面了，就选择充值
						if (current instanceof VideoPlayerActivity) {
							// The current fragment decides the action: on the details UI it
							// triggers buy, with no fragment it opens payment, and with any other
							// fragment nothing happens.
							UIFragment currentFragment = ((BasePlayerActivity) current)
									.getUIManager().getCurrentFragment();
							if (((BasePlayerActivity) current).getUIManager()
									.getCurrentUID() == UIManager.ID_UI_VOD_DETAILS) {
								((VodDetailsFragment) currentFragment)
										.clickBuy();
							} else if (currentFragment == null) {
								((VideoPlayerActivity) current).openPay();
							}
						} else {
							// Outside the video player the recharge request is passed to
							// handleChangeCmd with the whole response.
							VoiceControlManager
									.handleChangeCmd(response_object);
						}
						return true;
					} else if ("switch_channel_2".equals(intent_name)) {
						// 寻址换台
						VoiceControlManager.handleLiveSwitch(response_object);
						return true;
					} else if ("tv_switch".equals(intent_name)) {
						// 回到初始界面
						Log.d(TAG, "to home");
						StbApp.sApp.startActivity(EntryRouter.getRealHome());
						return true;
					} else if ("tv_lookback2".equals(intent_name)) {
						// Date selection applies only to the list screen; elsewhere the intent is
						// refused with false.
						if (current instanceof MainListActivity) {
							JSONArray slots = VoiceControlManager.getSlots(
									response_object, "slots");
							String selectDate = VoiceControlManager
									.getValueFromArray(slots, "time", "date");
							((MainListActivity) current)
									.selectFilter(selectDate);
							return true;
						} else {
							return false;
						}
					} else if (current instanceof LiveActivity) {
						Log.d(TAG, "it is in liveActivity");
						JSONArray slots = VoiceControlManager.getSlots(
								response_object, "slots");
						if ("switch_channel_1".equalsIgnoreCase(intent_name)) {
							VoiceControlManager.handleUpDownSwitch(slots);
						} else if ("tv_collectionchannel"
								.equalsIgnoreCase(intent_name)) {
							// 收藏频道
							VoiceControlManager.handleCollection(current,
									slots, true);
						} else if ("tv_uncollection"
								.equalsIgnoreCase(intent_name)) {
							// 取消收藏
							VoiceControlManager.handleCollection(current,
									slots, false);
						} else if ("tv_timeshift"
								.equalsIgnoreCase(intent_name)) {
							// 我想时移播放（暂停直播）
							VoiceControlManager.handleShiftCmd(current);
						} else if ("tv_reservation"
								.equalsIgnoreCase(intent_name)) {
							// 节目预约
							handleBookCmd(slots, current, VGateVoiceHandler.MSG_REQUEST_BOOK_EVENT);
						} else if ("tv_unreservation"
								.equalsIgnoreCase(intent_name)) {
							// The message code passed through book picks the flow:
							// MSG_REQUEST_BOOK_EVENT reserves and MSG_BOOK_CANCEL_EVENT cancels.
							handleBookCmd(slots, current, VGateVoiceHandler.MSG_BOOK_CANCEL_EVENT);
						} else if ("EPG_cmd".equalsIgnoreCase(intent_name)) {
							// 打开节目单
							if (BusinessConfig.sLiveUseGroupChannelAsList) {
								((LiveActivity) current).getUIManager()
										.showUI(
												UIManager.ID_UI_LIVE_GROUP_CHNL,
												"channel");
							} else {
								((LiveActivity) current).getUIManager()
										.showUI(
												UIManager.ID_UI_LIVE_CHANNEL_GROUP,
												"toRight");
							}
						} else if ("tv_lookback"
								.equalsIgnoreCase(intent_name)) {
							VoiceControlManager.handleBackWatchCmd(slots,
									current);
						} else if ("tv_unshift".equals(intent_name)) {
							// Restarting live play on the current channel leaves time shift; with
							// no channel playing nothing happens.
							AbsChannel play = ((LiveActivity) current)
									.getStationManager().getPlayChannel();
							if (play != null) {
								((LiveActivity) current).getStationManager()
										.startLivePlay(play);
							}
						}
					}
					return true;
				} else if ("8dab4796-fa37-4114-0000-7637fa2b0000".equals(id)) {
					// 我要放大声音
					VoiceControlManager.handleVolumeCmd(root);
					return true;
				}else if("8dab4796-fa37-4114-0012-7637fa2b0003".equals(id)){
					//处理名人名言
					ShowView.getInstance(current).start(7, json);
				}else if("8dab4796-fa37-4114-0033-7637fa2b0001".equals(id)){
					//处理谜语
					String sharesRes=VoiceControlManager.getValueFromArray(root.getJSONArray("resource_groups"), "content");
					// The riddle text is the "content" value found in resource_groups.
					ShowView.getInstance(current).start(
							3, sharesRes);
					
				}else{
					ShowView.getInstance(current)
							.start(
									3,
									"抱歉~我还在持续学习中，希望未来能听懂您说的话");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Reached by the quote, riddle and unknown-id paths and after a caught JSONException.
		return false;
	}

	/**
	 * The key is sent from a new thread because Instrumentation's synchronous key methods throw
	 * when called on the main thread, where parseJson runs.
	 */
	public static void sendKeyEventCmd(final int keycode) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				instrumentation.sendKeyDownUpSync(keycode);
			}
		}).start();

	}

	private static Instrumentation instrumentation = new Instrumentation();

	/**
	 * Empty or missing slots are ignored; otherwise the "title" and "service_name" slots go to
	 * book.
	 */
	private static void handleBookCmd(JSONArray slots, Activity current, int what) {
		if (slots == null || slots.length() == 0)
			return;
		String title = VoiceControlManager.getValueFromArray(slots, "title");
		String channelName = VoiceControlManager.getValueFromArray(slots,
				"service_name");
		book(channelName, title, current, what);
	}

	/**
	 * Works only on the live screen. A channel name longer than one character is looked up through
	 * XiaoWeiMapToHomed.chnnelMap; a shorter or missing name uses the channel now playing.
	 */
	public static void book(String channelName, String title,
			Activity current, int what) {
		if (!(current instanceof LiveActivity)) {
			return;
		}
		Log.i(TAG, " channelName :" + channelName + " ,title :" + title + " ,what :" + what);
		AbsChannel targetChannel = null;
		if (channelName != null && channelName.length() > 1) {
			targetChannel = ((LiveActivity) current).getDataManager()
					.getChannelSource()
					.getChannelByName(XiaoWeiMapToHomed.chnnelMap.get(channelName));
		} else {
			targetChannel = ((LiveActivity) current).getStationManager()
					.getPlayChannel();
		}
		// Nothing is stored or posted unless both a title and a channel were found.
		if (title != null && targetChannel != null) {
			targetChannel_global = targetChannel;
			title_global = title;
			xiaowei_book_event = null;
			xiaowei_book_event = ((LiveForHomedActivity) current)
					.getBookEvent(targetChannel, 1, title);
			// The counter is reset and any pending message of the same kind removed, so a fresh
			// request starts with its full retries and only one loop runs.
			bookEventRequestTimes = 0;
			uihandler.removeMessages(what);
			uihandler.sendEmptyMessage(what);
		}
	}

	/**
	 * Main-looper handler that runs queued parseJson calls, the booking retry loops, the recharge
	 * dialog and the clear-all request.
	 */
	static Handler uihandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_REQUEST_BOOK_EVENT:
				Activity current2 = StbApp.sApp.getCurrentActivity();
				if (!(current2 instanceof LiveActivity))
					break;
				// A found programme is reserved unless the channel already has a booking at that
				// start time, in which case the user is told so.
				if (xiaowei_book_event != null) {
					// 已经预约
					if (!((LiveActivity) current2).getDataManager()
							.getBusinessSource()
							.isEventBooked(targetChannel_global.getChannelId(),
									xiaowei_book_event.getStartTime())) {
						// 进行预约
						((LiveActivity) current2).getDataManager()
								.getBusinessSource()
								.bookEvent(
										targetChannel_global,
										xiaowei_book_event);
						Messager.show("预约成功！", "预约功能努力完善中...", 3, 2000);
					} else {
						Messager.show("您已预约过此节目", "预约功能努力完善中...", 3, 2000);
					}
				} else {
					// While the programme is still missing, it is requested again and this message
					// re-posted after 1000 ms; after two retries, the third empty result shows the
					// failure message.
					if (xiaowei_book_event == null
							&& bookEventRequestTimes < 2) {
						// 重新进行请求
						xiaowei_book_event = ((LiveForHomedActivity) current2)
								.getBookEvent(targetChannel_global, 1,
										title_global);
						// Removing first keeps at most one delayed retry pending.
						this.removeMessages(MSG_REQUEST_BOOK_EVENT);
						this.sendEmptyMessageDelayed(MSG_REQUEST_BOOK_EVENT,
								1000);
						bookEventRequestTimes += 1;
					} else {
						Messager.show("未获取到预约节目信息", "预约功能努力完善中...", 3, 2000);
					}
				}
				break;
			case MSG_BOOK_CANCEL_EVENT:
				current2 = StbApp.sApp.getCurrentActivity();
				if (!(current2 instanceof LiveActivity))
					break;
				// The first booking on the target channel whose name contains the spoken title is
				// deleted by its start time; for example the title "News" matches "Evening News".
				List<AbsEPGEvent> bookedEvents = ((LiveActivity) current2)
						.getDataManager().getBusinessSource()
						.getBookedEvents();
				if (bookedEvents != null && bookedEvents.size() > 0) {
					for (AbsEPGEvent aee : bookedEvents) {
						if (aee.getChannelId().equals(
								targetChannel_global.getChannelId())
								&& aee.getName().contains(
										title_global)) {
							((LiveActivity) current2).getDataManager()
									.getBusinessSource()
									.deleteBookedEvent(
										aee.getStartTime());
							Messager.show("取消预约节目成功", "预约功能努力完善中...", 3, 2000);
							return;
						}
					}
					// A non-empty list with no matching booking ends silently.
					return;
				} else {
					// Only a null list is fetched again; an empty list shows the failure message
					// straight away.
					if (bookedEvents == null && bookEventRequestTimes < 2) {
						((LiveActivity) current2).getDataManager()
								.getBusinessSource().getBookedEvents();
						this.removeMessages(MSG_BOOK_CANCEL_EVENT);
						this.sendEmptyMessageDelayed(MSG_BOOK_CANCEL_EVENT,
								1000);
						bookEventRequestTimes += 1;
					} else {
						Messager.show("未获取到预约节目信息", "预约功能努力完善中...", 3, 2000);
					}
					// Each path in this case returns, so control never reaches the recharge case
					// below.
					return;
				}
			case MSG_SHOW_CHARGE_DIALOG:
				// The recharge screen opens only after the child-lock password check succeeds; a
				// failed check does nothing.
				AccountAdminManager.get().verifyChildLockPwd(3, new AccountAdminManager.VerifyResult() {
					@Override
					public void onVerifyResult(boolean result) {
						if(result){
							PayDelegate.sMe.showRecharge(-1L);
						}
					}
				});
				break;
			case MSG_REMOVE_ALL_TASK:
				// Clears every pending message and runnable on this handler, including queued
				// parseJson posts and booking retries.
				uihandler.removeCallbacksAndMessages(null);
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Public codes, so callers of book can choose between reserving and cancelling.
	 */
	public static final int MSG_REQUEST_BOOK_EVENT = 1;
	public static final int MSG_BOOK_CANCEL_EVENT = 2;
	public static final int MSG_SHOW_CHARGE_DIALOG = 3;
	private static final int MSG_SHOW_RECOGNIZED_TEXT = 4;
	private static final int MSG_REMOVE_ALL_TASK=5;

}
