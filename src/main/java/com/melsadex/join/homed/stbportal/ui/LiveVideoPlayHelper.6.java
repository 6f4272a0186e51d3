package com.melsadex.join.homed.stbportal.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import cn.melsadex.android.Func;
import cn.melsadex.android.ObjHolder;
import com.melsadex.join.homed.lib.data.media.Channel;
import com.melsadex.join.homed.stb.AppICHelper;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.StringConfig;
import com.melsadex.join.homed.stb.V3TrackHelper;
import com.melsadex.join.homed.stb.account.admin.AccountPlayTimeTracker;
import com.melsadex.join.homed.stb.domain.ErrorCodeMapItem;
import com.melsadex.join.homed.stb.domain.SceneItem;
import com.melsadex.join.homed.stb.util.VodPlayDataHelper;
import com.melsadex.join.homed.stbportal.MainActivity;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.homed.stbportal.ThemeWidgetBuilder;
import com.melsadex.join.homed.stbportal.ui.widget.BaseVideoLine;
import com.melsadex.join.homed.stbportal.ui.widget.FullscreenVideoPager;
import com.melsadex.join.mediaplayer.VideoSurface;
import com.melsadex.join.topway.homed.live.datasource.AbsChannel;
import com.melsadex.join.topway.homed.live.datasource.homed.HomedChannel;
import com.melsadex.join.topway.homed.vod.ICHelper;
import com.melsadex.join.topway.homed.vod.VodBussinessUtils;

public class LiveVideoPlayHelper {
    private static final String TAG = LiveVideoPlayHelper.class.getSimpleName();

    public VideoSurface activeVideo;
    public View playerContainer;
    private Handler uiHandler;
    private BaseVideoLine baseLine;
    public Channel activeProgram;
    public VodPlayDataHelper vodPlayDataHelper;
    public boolean dvbForceUseVideoSurface = false;

    private boolean isPlaying;

    private int vodType = -1;
    public ErrorCodeMapItem codeMapItem;
    public TextView videoDefaultImageView;

    private String maybeHookPlayUrl(String url) {
        // The hook may replace the URL by returning a String. Any other result, or no hook at all,
        // keeps the original URL.
        Func portalPlayHook= (Func) ObjHolder.getObj("portal_play_hook");
        Log.d(TAG, "maybeHookPlayUrl " + portalPlayHook);
        if (portalPlayHook != null) {
            Object result = portalPlayHook.call("hook_play", url, this);
            if (result instanceof String)
                url = (String) result;
        }
        return url;
    }

    public void stopPlayer() {
        Log.d(TAG, "stopPlayer");
        // The teardown runs only if playback started or was pre-initialised. The flags below are
        // reset in every case, so calling this twice is harmless.
        if (isPlaying || isPreInited) {
            Log.d(TAG, "stopPlayer: vodPlayDataHelper = " + vodPlayDataHelper);
            if (vodPlayDataHelper != null) {
                // Reporting happens before stopPlayback so the player still holds the position and
                // duration being saved.
                reportVodPlayData(vodPlayDataHelper.labelId, vodPlayDataHelper.getPlayUrl(vodType,
                        null), vodPlayDataHelper.vodInfo, true);
                // Milliseconds are converted to whole seconds, so 125400 ms is saved as 125.
                VodBussinessUtils.saveOffTime(vodPlayDataHelper.programId, activeVideo
                        .getCurrentPosition() / 1000L, activeVideo.getDuration() / 1000L);
            }
            if (activeProgram != null) {
                reportLiveExit(new HomedChannel(activeProgram));
            }
            boolean isPaused = true;
            Context context = activeVideo.getContext();
            if (context instanceof MainActivity) {
                isPaused = ((MainActivity) context).paused;
            }
            Log.d(TAG, "stopPlayer pause = " + isPaused);
            // Release runs asynchronously only while the MainActivity is in the foreground. It is
            // synchronous when the activity is paused or the context is not a MainActivity, since
            // isPaused defaults to true.
            activeVideo.setOption("releaseAsync", String.valueOf(!isPaused));
            activeVideo.stopPlayback();
            Func portalPlayHook = (Func) ObjHolder.getObj("portal_play_hook");
            if (portalPlayHook != null) {
                portalPlayHook.call("hook_stop", this);
            }
            activeVideo.setVisibility(View.INVISIBLE);
            vodType = -1;
            showDefaultVideoImage();
            StbApp.setMediaPlayingState(false);
            AccountPlayTimeTracker.sMe.onPlayStop();
        }
        isPlaying = false;
        isPreInited = false;
        // A pending message 2 resets idleState to 0 here, because the next line drops every queued
        // message and callback.
        if (uiHandler.hasMessages(2)) {
            idleState = 0;
            Log.d(TAG, "stopPlayer save idle state");
        }
        uiHandler.removeCallbacksAndMessages(null);
        // The countdown is stopped only when countdownState is 1.
        if (countdownState == 1) {
            stopShowCountdown();
        }
    }

    private int idleState;

    private void reportLivePlay(AbsChannel channel) {
        Log.d(TAG, "reportLivePlay: ");
        if (BusinessConfig.sEnableCollectV3) {
            Context context = activeVideo.getContext();
            boolean refreshLayout = false;
            if (context instanceof MainActivity) {
                // The track flag is "1" only when the line is a FullscreenVideoPager.
                refreshLayout = baseLine instanceof FullscreenVideoPager;
                ((MainActivity) context).setTrackInfo("SS200", refreshLayout ? "1" : "0", "0", "11");
            }
            V3TrackHelper.me.trackChannelSwitch(0, channel);
        } else {
            // In legacy mode an exit with a null channel can be reported before the new switch.
            if (BusinessConfig.sEnableCollectSmallVideoExitFirst) {
                reportLiveExit(null);
            }
            AppICHelper.me.currentAction.absChannel = channel;
            AppICHelper.me.currentAction.isFullScreen = false;
            AppICHelper.me.currentAction.playAction = 0;
            AppICHelper.me.trackChannelSwitch(AppICHelper.me.currentAction);
            Log.d(TAG, "reportLivePlay: end");
        }

    }

    private void reportLiveExit(AbsChannel channel) {
        Log.d(TAG, "reportLiveExit: sEnableCollectSmallVideoExit = " + BusinessConfig.sEnableCollectSmallVideoExit);
        // Nothing is reported unless small-video exit collection is enabled.
        if (BusinessConfig.sEnableCollectSmallVideoExit) {
            if (BusinessConfig.sEnableCollectV3) {
                Context context = activeVideo.getContext();
                boolean refreshLayout = false;
                if (context instanceof MainActivity) {
                    refreshLayout = baseLine instanceof FullscreenVideoPager;
                    ((MainActivity) context).setTrackInfo("SS200", refreshLayout ? "1" : "0", "0", "11");
                }
                V3TrackHelper.me.trackLiveExit(false, channel);
            } else {
                AppICHelper.me.currentAction.isFullScreen = false;
                AppICHelper.me.setLiveExitAction(0);
                Log.d(TAG, "reportLiveExit: ColumnId = " + AppICHelper.me.currentAction.ColumnId);
                AppICHelper.me.currentAction.playStatus = 7;
                AppICHelper.me.trackLiveExit3(AppICHelper.me.currentAction);
            }
        }
    }

    private int countdownState;

    private void setActiveLiveUniId(String uniId) {
        // baseLine and its lineEntry are dereferenced here, so both must be set before this call.
        Log.d(TAG, "setActiveLiveUniId id=" + uniId + ", lineEntry = " + baseLine.lineEntry + ", " +
                "template = " + baseLine.lineEntry.template);
        Context context = activeVideo.getContext();
        if (context instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) context;
            // The global active id is recorded only when this is the default home.
            if (mainActivity.isDefaultHome) {
                StbApp.sPortalActiveLiveUniId = uniId;
            }
        }
        // An empty or null id skips the auto-to-live reset and the countdown.
        if (!TextUtils.isEmpty(uniId)) {
            if (playerContainer != null && playerContainer.hasFocus())
                StbApp.sApp.reSetAutoToLive(true, playerContainer, baseLine);
            else
                StbApp.sApp.reSetAutoToLive(true);
            Log.d(TAG, "setActiveLiveUniId countdownState = " + countdownState);
            if (countdownState == 1 || enableVideoHintShow(baseLine)) {
                autoLiveCountdown();
            }
        }
    }

    private void showChannelLocked() {
        showVideoMsg(StringConfig.sLiveChannelLocked);
    }

    protected void showVideoMsg(CharSequence msg) {
        showVideoMsg(msg, null);
    }

    private boolean errorRetryState = false;

    public void showVideoMsg(CharSequence msg, ThemeManager.ButtonItem messageItem) {
        Log.d(TAG, "showVideoMsg " + msg + ", errorRetryState = " + errorRetryState+", msgItem = "+ messageItem);
        // During an error retry the current default image is kept until a themed message replaces
        // it.
        if (!errorRetryState) {
            clearDefaultImage();
        }
        if (messageItem == null) {
            // With no explicit message item, the common operation gets the first chance to show
            // the message. A non-null result means it took over, and the themed handling below is
            // skipped.
            final Object sView = StbApp.sApp.mOpApp.commonOp(111, videoDefaultImageView,
                    msg, this);
            if (sView != null) {
                return;
            }
            // 处理完通用操作 再做主题部分的操作
        }
        Log.d(TAG, "showVideoMsg " + (codeMapItem == null ? "codeMapItem is null" :
                codeMapItem.toString()));
        boolean handled = false;
        if (codeMapItem != null && !TextUtils.isEmpty(codeMapItem.template)) {
            String key;
            if (isImmersiveStyle()) {
                key = "scene_1";
            } else {
                key = "scene_2";
            }

            SceneItem sceneItem = BusinessConfig.getSceneItem(codeMapItem.template, key);
            Log.d(TAG, "showVideoMsg " + (sceneItem == null ? "sceneItem is null" :
                    sceneItem.toString()));
            // Only display modes 0 and 4 are themed. Any other mode, or a missing module, falls
            // through to the plain error style.
            if (sceneItem != null && !TextUtils.isEmpty(sceneItem.module) &&
                    !TextUtils.isEmpty(sceneItem.moduleType) && (sceneItem.display == 0
                    || sceneItem.display == 4)) {
                if (TextUtils.equals(sceneItem.moduleType, "buttonItem")) {
                    ThemeManager.ButtonItem item = ThemeManager.getButton(sceneItem.module);
                    Log.d(TAG, "showVideoMsg item = " + item);
                    if (item != null) {
                        item.focusable = false;
                        Log.d(TAG, "showVideoMsg before = " + videoDefaultImageView.getBackground());
                        ThemeManager.ImageItem img = baseLine.getTheme().getImgFile(item.bg);
                        Log.d(TAG, "showVideoMsg imageItem = " + img);
                        if (img != null) {
                            Drawable bg = baseLine.getTheme().syncGetImageItem(img);
                            Log.d(TAG, "showVideoMsg bg = " + bg);
                            if (bg != null) {
                                videoDefaultImageView.setBackgroundDrawable(bg);
                            }
                        }
                        Log.d(TAG, "showVideoMsg after = " + videoDefaultImageView.getBackground());
                        ThemeWidgetBuilder.setTextStyle(baseLine.getTheme(), item, videoDefaultImageView);
                        Log.d(TAG, "showVideoMsg item.text = " + item.text + ", isEmpty = " +
                                "" + TextUtils.isEmpty(item.text));
                        // In mode 0 the text comes from the button text first, then the mapped
                        // error message, then msg. Mode 4 shows the background with no text.
                        if (sceneItem.display == 0) {
                            if (!TextUtils.isEmpty(item.text)) {
                                StringConfig.setHtmlText(videoDefaultImageView, item.text);
                            } else if (!TextUtils.isEmpty(codeMapItem.message)) {
                                StringConfig.setHtmlText(videoDefaultImageView, codeMapItem.message);
                            } else {
                                StringConfig.setHtmlText(videoDefaultImageView, TextUtils
                                        .isEmpty(msg) ? null : msg.toString());
                            }
                        } else {
                            videoDefaultImageView.setText(null);
                        }
                        Log.d(TAG, "showVideoMsg item.intent = " + item.intent);
                        // The tag carries the button's intent for later use. It is cleared when
                        // there is none, so no stale intent stays on the view.
                        if (TextUtils.isEmpty(item.intent)) {
                            videoDefaultImageView.setTag(null);
                        } else {
                            videoDefaultImageView.setTag(item.intent);
                        }
                        handled = true;
                    }
                } else if (TextUtils.equals(sceneItem.moduleType, "imageItem")) {
                    ThemeManager.ImageItem img = baseLine.getTheme().getImgFile(sceneItem.module);
                    Log.d(TAG, "showVideoMsg bg = " + img);
                    if (img != null) {
                        baseLine.getTheme().loadImage(videoDefaultImageView, img, baseLine.imgFetcher);
                        StringConfig.setHtmlText(videoDefaultImageView, sceneItem.display ==
                                4 || TextUtils.isEmpty(msg) ?
                                null : msg.toString());
                        videoDefaultImageView.setTag(null);
                        handled = true;
                    }
                }
            }
        }
        Log.d(TAG, "showVideoMsg handled = " + handled + ", getVisibility = " +
                videoDefaultImageView.getVisibility()+",getText = "+videoDefaultImageView.getText()
                );
        // Unit 1 is TypedValue.COMPLEX_UNIT_DIP, so this sets 26dp.
        videoDefaultImageView.setTextSize(1, 26);
        videoDefaultImageView.setGravity(Gravity.CENTER);
        if (handled) {
            clearDefaultImage();
            videoDefaultImageView.setVisibility(View.VISIBLE);
            Log.d(TAG, "showVideoMsg getVisibility = " + videoDefaultImageView.getVisibility()
                    +",getText = "+videoDefaultImageView.getText()
                    +",getBackground = "+videoDefaultImageView.getBackground());
            return;
        }
        // Fallback style is the configured error background with white text. An empty msg is set
        // as-is rather than parsed as HTML.
        videoDefaultImageView.setBackgroundColor(BusinessConfig.sPortalVideoErrorBg);
        if (TextUtils.isEmpty(msg))
            videoDefaultImageView.setText(msg);
        else
            StringConfig.setHtmlText(videoDefaultImageView, msg.toString());
        videoDefaultImageView.setTextColor(Color.WHITE);
        videoDefaultImageView.setVisibility(View.VISIBLE);
        videoDefaultImageView.setTag(null);
        // An explicit message item overrides the fallback background, and its text overrides msg
        // when it is non-empty.
        if (messageItem != null) {
            ThemeManager.ImageItem img = baseLine.getTheme().getImgFile(messageItem.bg);
            Log.d(TAG, "showVideoMsg imageItem = " + img);
            if (img != null) {
                Drawable bg = baseLine.getTheme().syncGetImageItem(img);
                if (bg != null) {
                    videoDefaultImageView.setBackgroundDrawable(bg);
                }
            }
            if (!TextUtils.isEmpty(messageItem.text)) {
                StringConfig.setHtmlText(videoDefaultImageView, messageItem.text);
            }
        }
    }

    private boolean isDvbPlay() {
        // Because && binds tighter than ||, sPortalForceDvbPlayer alone returns true; the other
        // four conditions only matter together when it is false.
        return !dvbForceUseVideoSurface && BusinessConfig.sLiveChannelStrategy != 1 && !BusinessConfig.sLiveForceUdp && HomedDataManager.isDvbPlayer() || BusinessConfig.sPortalForceDvbPlayer;
    }


    private boolean isPreInited = false;

    private void reportVodPlayData(String labelId, String url, Object vodInfo, boolean stop) {
        Log.d(TAG, "reportVodPlayData: ");
        AppICHelper.me.currentAction.isFullScreen = false;
        Context context = activeVideo.getContext();
        boolean refreshLayout = false;
        if (context instanceof MainActivity) {
            refreshLayout = baseLine instanceof FullscreenVideoPager;
            ((MainActivity) context).setTrackInfo("SS200", refreshLayout ? "1" : "0", "0", "11");
        }
        // stop selects between the exit report and the start report. Only a start resets
        // playAction to 0.
        if (!stop) {
            AppICHelper.me.currentAction.playAction = 0;
            ICHelper.helper.trackStart(labelId, true, url, false, vodInfo);
        } else {
            ICHelper.helper.trackExit(true, 0, vodInfo);
        }
    }

    // Builds a vgate ts_play URL from the dotted path: frequency, symbol rate, modulation, program number
    private String toVgateUrl(String url) {
        Uri uri = Uri.parse(url);
        String uri_hier = uri.getEncodedPath();
        if (uri_hier.startsWith("/")) uri_hier = uri_hier.substring(1);
        // The path must have at least four dot-separated parts (frequency, symbol rate,
        // modulation, program number), or the index reads below throw.
        String args[] = uri_hier.split("\\.");
        // A symbol rate of "0" is replaced by 6875, and a modulation of "0" or empty after
        // stripping "-QAM" becomes 64. For example, "/259.0.256-QAM.101" gives fv=259m, fsr=6875k,
        // fmod=qam256, pn=101.
        if ("0".equals(args[1]))
            args[1] = "6875";
        args[2] = args[2].replace("-QAM", "");
        if ("0".equals(args[2]) || TextUtils.isEmpty(args[2]))
            args[2] = "64";

        // buildUpon keeps any query already on the source URI, so these parameters are appended
        // after it. tick is whole seconds since boot.
        final Uri.Builder b = uri.buildUpon().scheme("http")
                .encodedPath("ts_play")
                .encodedAuthority("vgate.lan:29163")
                .appendQueryParameter("handle", "1")
                .appendQueryParameter("mode", "S")
                .appendQueryParameter("td", "c")
                .appendQueryParameter("fv", args[0]+"m")
                .appendQueryParameter("fsr", args[1]+"k")
                .appendQueryParameter("fmod", "qam"+args[2])
                .appendQueryParameter("pn", args[3])
                .appendQueryParameter("tick", String.valueOf(SystemClock.elapsedRealtime() / 1000));
        return b.build().toString();
    }

}
