package com.melsadex.join.homed.stbportal.ui;

import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import cn.melsadex.android.net.http.RequestParams;
import cn.melsadex.android.otto.OttoUtils;
import com.melsadex.join.homed.lib.data.HomedAPI;
import com.melsadex.join.homed.lib.data.homed.Program;
import com.melsadex.join.homed.lib.data.media.Channel;
import com.melsadex.join.homed.lib.data.subject.RespSubjectProgramList;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.CloudApi;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.HostActivity;
import com.melsadex.join.homed.stb.StaticResources;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.StringConfig;
import com.melsadex.join.homed.stb.account.admin.AccountPlayTimeTracker;
import com.melsadex.join.homed.stb.domain.ErrorCodeMapItem;
import com.melsadex.join.homed.stb.subject.SubjectActivity;
import com.melsadex.join.homed.stb.util.VodPlayDataHelper;
import com.melsadex.join.homed.stbportal.MainActivity;
import com.melsadex.join.homed.stbportal.PortalSharedStates;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.homed.stbportal.ui.widget.BaseVideoLine;
import com.melsadex.join.mediaplayer.SharedVideoSurfaceHost;
import com.melsadex.join.mediaplayer.VideoSurface;
import com.melsadex.join.protocol.a7.ServiceHelper;
import com.melsadex.join.topway.homed.live.datasource.homed.HomedChannel;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class LiveVideoPlayHelper  {
    private static final String TAG = LiveVideoPlayHelper.class.getSimpleName();
    public VideoSurface activeVideo;
    public boolean lastActive;
    public ThemeManager.AbsPosition playerAbsPosition;
    
    public VodPlayDataHelper vodPlayDataHelper;
    public ErrorCodeMapItem codeMapItem;

    public Program rawProgram;
    public Program subjectProgram;
    public TextView videoDefaultImageView;
    public int playType;
    public String extern_url;


    private AtomicInteger loadingVersion;
    private String activeChannelId;
    private boolean isPlaying = false;
    private String dvbPlayingId = null;
    private long dvbPlayStartTime = 0;
    private SharedDvbPlayerHolder dvbHolder;
    private boolean pendingClearHostPlaying = false;

    private String videoPosition;
    
    private int vodType = -1;

    private ServiceHelper sHelper;

    public Channel activeProgram;
    public boolean playError = false;
    public  int errorCount = 0;

    private int idleState;

    private boolean errorRetryState = false;

    private BaseVideoLine baseLine;

    boolean registered;
    final Object ottoObject;

    private Handler uiHandler;

    /**
     * Position is pushed to the shared host surface and the video hole only while this line is
     * active, so an inactive line never moves the shared surface.
     */
    public void syncHostVideoPosition() {
        SharedVideoSurfaceHost host = HostActivity.getVideoSurfaceHost();
        if (host != null && baseLine.isActive()) {
            host.syncPosition(activeVideo);
        }
        if(baseLine.isActive() && activeVideo.getContext() instanceof MainActivity){
             ((MainActivity) activeVideo.getContext()).syncVideoHole(activeVideo);
        }
    }  
    
    /**
     * Maps a gateway error message through the configured code table; returns the input message
     * unchanged when it is empty or no mapping matches.
     */
    private String mapVGrateMessage(int errorCode, String message) {
        if (!TextUtils.isEmpty(message)) {
            String strCode = CloudApi.extractCode(message);
            // Overwrites codeMapItem on every non-empty message, leaving it null when the
            // extracted code has no entry.
            codeMapItem = BusinessConfig.getErrorCodeMapItem(strCode, false);
            Log.d(TAG, "mapVGrateMessage by vgateMsg = " + codeMapItem);
            if(codeMapItem != null) {
                int code = errorCode;
                try {
                    // A non-numeric mapping keeps the caller's errorCode rather than failing the
                    // report.
                    code = Integer.parseInt(codeMapItem.mapping);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                if(!TextUtils.isEmpty(codeMapItem.message)) {
                    message = codeMapItem.message;
                }
                StbApp.sApp.mOpApp.commonOp(165, codeMapItem.report,code,message);
            }
         }
        return message;
    }
    
    public void onVideoPrepared() {
        clearDefaultImage();
        syncHostVideoPosition();
    }
    public void  onVodComplete() {
        // A template play_cycle of 1 means loop; without a template the global small-video loop
        // option decides.
        boolean restart = true;
        if (baseLine.lineEntry.lineConfig != null &&
                baseLine.lineEntry.lineConfig.template != null &&
                baseLine.lineEntry.template.play_cycle != null) {
            restart = baseLine.lineEntry.template.play_cycle == 1;
        } else {
            restart = BusinessConfig.sEnableSmallVideoRecylePlay;
        }
       
        Log.d(TAG, "onVodComplete restart = " + restart);
        // The player is stopped only when looping, so getVodData below starts the same item again
        // from a stopped state.
        if (restart && vodPlayDataHelper != null && baseLine.isActive()) {
            Log.d(TAG, "onCompletion stop");
            this.activeVideo.stopPlayback();
            isPlaying = false;
        }
        getVodData();
    }
    public boolean isPlaying() {
        return isPlaying;
    }
    
    boolean isMute;
    TextView muteView;
    
    public void showMuteIcon(boolean active) {
        // isMute is refreshed only from MainActivity; in any other context the last known value is
        // kept.
        if(activeVideo.getContext() instanceof MainActivity){
           if(((MainActivity) activeVideo.getContext()).getMute()){isMute=true;
           }else{isMute=false;}
        }
            if(isMute){muteView.setVisibility(View.VISIBLE);
                 muteView.setText(StaticResources.buildIconText("\u8003",""));
            }else{muteView.setVisibility(View.GONE);}
            if(playerContainer instanceof RelativeLayout){
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
               // The mute icon is shown over the player only while muted and active; otherwise it
               // is detached.
               if(isMute&&active){
                ((ViewGroup) playerContainer).addView(muteView,layoutParams); 
               }else{((RelativeLayout) playerContainer).removeView(muteView);}
            }
    }
    
    private void scheduleErrorRetry() {
        // Any pending retry is dropped first, so at most one retry message is ever queued.
        uiHandler.removeMessages(3);
        if (baseLine.isActive() && idleState == 0) {
            int count;
            count= BusinessConfig.getExtNumOption("portal.video.error.max_retry",-1);
            Log.d(TAG, "schedule error retry in " + BusinessConfig.sPortalVideoErrorRetryDelay+", errorCount = "+errorCount+", max = "+count);
            // -1 means no limit; otherwise retries continue while errorCount is below the maximum,
            // e.g. max 3 allows retries at errorCount 0, 1 and 2.
            if(count==-1||count>errorCount){
            uiHandler.sendEmptyMessageDelayed(3, BusinessConfig.sPortalVideoErrorRetryDelay);
            }else{Log.d(TAG, "skip error retry max retry reached");}
        }
    }
    public void clearDefaultImage() {
        // Op 71 returning null means no custom handling, so the default image is hidden and reset
        // to fill its parent.
        if (StbApp.sApp.mOpApp.commonOp(71, videoDefaultImageView, vodPlayDataHelper) == null) {
            Log.d(TAG, "clearDefaultImage getVisibility = " + videoDefaultImageView.getVisibility());
            videoDefaultImageView.setVisibility(View.GONE);
            videoDefaultImageView.setTag(null);
            ViewGroup.LayoutParams lp = videoDefaultImageView.getLayoutParams();
            if (lp != null) {
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            }
        }
    }
    
    public void setVodProgram(int type, Program program) {
        // Each new program takes a fresh version number, and retry state is reset, so errors from
        // the previous program do not count against this one.
        int version = this.loadingVersion.incrementAndGet();
        this.errorCount=0;
        this.errorRetryState = false;
        playerAbsPosition = null;
        Log.d(TAG, "setVodProgram ver=" + version);

        if(program != null) {
            videoPosition = program.position;
            
        }
        Log.d(TAG, "setVodProgram: videoPosition = " + videoPosition);
        
        // programs that only carry an external url are played like live channels
        if (program != null && program.type == 3 && program.ext_type == 10)
        {
            type  = 0;
            extern_url = program.extern_url;
            // With program cleared, the VOD and subject branches below are skipped and rawProgram
            // ends up null; extern_url carries the source instead.
            program = null;
        } else {
            extern_url = null;
        }

        // Playback is interrupted only when a different program replaces a playing one of type 1;
        // re-setting the same program keeps it playing.
        if (type == 1 && program != rawProgram && isPlaying) {
            Log.d(TAG, "stop or pause last playback active = " +baseLine.isActive());
            if (program != null && (program.type == 1 || program.type == 2
                    || program.type == 4 || program.type == 9))
            {  if (HomedDataManager.isDvbPlayer()) {dvbHolder.clearPlaying();}
                isPlaying = false;
            } else {
                stopPlayer();
            }
        }
        sHelper.clearCallbackHandler();
        Log.d(TAG," setVodProgram playError = "+playError+", rawProgram = "+rawProgram);
        // This must run before activeProgram is cleared below, because op 164 receives the program
        // that failed.
        if(playError){
            if (playType == type && type == 1&& rawProgram == program) {
                StbApp.sApp.mOpApp.commonOp(164, activeProgram);
            }
        }
        this.playType = type;
        this.activeProgram = null;
        this.rawProgram = program;
        this.vodPlayDataHelper = null;
        this.subjectProgram = null;
        Log.d(TAG," setVodProgram --0 "+program+" playType = "+playType
                +", program="+program);
        if (program != null) {
            StbApp.sApp.mOpApp.commonOp(199, activeProgram);
            Log.d(TAG," setVodProgram name="+program.name+", id="+program.id);
            // Types 2, 4 and 9 get a VOD data helper; 21 is a subject; type 1 keeps rawProgram
            // with no helper; any other type is dropped.
            if (program.type == 2||program.type == 4||program.type == 9) {
                this.vodPlayDataHelper =
                        new VodPlayDataHelper(program, sHelper);
            } else if (program.type == 21) {
                this.subjectProgram = program;
                if (program.program_list != null) {
                    // The list must hold at least one item here, since get(0) on an empty list
                    // throws.
                    this.rawProgram = subjectProgram.program_list.get(0);
                    this.vodPlayDataHelper =
                            new VodPlayDataHelper(rawProgram, sHelper);
                } else {
                    this.rawProgram = null;
                    // rawProgram stays null until the subject list arrives and onSubjectList fills
                    // it.
                    getSubjectPrograms(program);
                }
            } else if (program.type != 1) {
                rawProgram = null;
                Log.d(TAG,"invalid media program "+program.name);
            }
        }
        Log.d(TAG," setVodProgram lastActive = "+lastActive);
        // Loading starts at once only for the active line; an inactive line loads when
        // onLineActive(true) calls getOffChannel.
        if (lastActive) {
            getOffChannel();
        }
    }

    /**
     * Fetches the first page of up to 15 items of a subject; failed or empty responses are only
     * logged, so nothing plays for that subject.
     */
    private void getSubjectPrograms(final Program program) {
        sHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
        this.sHelper.setRootUrl(HomedAPI.SUBJECT_PROGRAM_GET_LIST);
        final int pageNum = 15;
        // Option value 1 selects the cached form-parameter request; any other value sends the
        // request object without cache headers.
        if (BusinessConfig.getExtNumOption("subject.get", 0) == 1) {
            sHelper.setUseCache(true);
            sHelper.setHeaders(StbApp.sApp.getCacheHeader());
            RequestParams params = HomedDataManager.getRequestParams();
            params.put("subjectid", String.valueOf(program.id));
            params.put("pageidx", "1");
            params.put("pagenum", "" + pageNum);
            sHelper.callServiceAsync(this.baseLine.getContext(), params, RespSubjectProgramList.class,
                    new ServiceHelper.ResponseHandlerT<RespSubjectProgramList>() {
                        @Override
                        public void onResponse(boolean success, RespSubjectProgramList result) {
                            if (result == null || result.ret != 0 || result.list == null ||
                                    result.list.size() <= 0) {
                                Log.d(TAG, "failed to get subject list for " + program.name);
                                return;
                            } else {
                                Log.d(TAG, "onResponse2 " + baseLine.lineEntry.title + " - " +
                                        program.name);
                                LiveVideoPlayHelper.this.onSubjectList(result.list);
                            }

                        }
                    });
        } else {
            SubjectActivity.SubjectItemsRequest subjectRequest = new SubjectActivity.SubjectItemsRequest();
            subjectRequest.accesstoken = HomedDataManager.getToken();
            subjectRequest.subjectid = String.valueOf(program.id);
            subjectRequest.pageidx = 1;
            subjectRequest.pagenum = pageNum;
            sHelper.callServiceAsync(this.baseLine.getContext(), subjectRequest,
                    RespSubjectProgramList.class,
                    new ServiceHelper.ResponseHandlerT<RespSubjectProgramList>() {
                        @Override
                        public void onResponse(boolean success, RespSubjectProgramList result) {
                            if (result == null || result.ret != 0 || result.list == null ||
                                    result.list.size() <= 0) {
                                Log.d(TAG, "failed to get subject list for " + program.name);
                                return;
                            } else {
                                Log.d(TAG, "onResponse3 " + baseLine.lineEntry.title + " - " +
                                        program.name);
                                LiveVideoPlayHelper.this.onSubjectList(result.list);
                            }

                        }
                    });
        }
    }
    
    private void onSubjectList(List<Program> programs) {
        // A null subjectProgram means another non-subject program was set while the request was in
        // flight, so the late response is dropped.
        if (subjectProgram == null) {
            Log.d(TAG, "onSubjectList subjectProgram is null");
            return;
        }
        subjectProgram.program_list = programs;
        // Callers pass only non-empty lists, so get(0) is present.
        rawProgram = this.subjectProgram.program_list.get(0);
        vodPlayDataHelper = new VodPlayDataHelper(rawProgram, sHelper);
        if (lastActive) {
            getOffChannel();
        }
    }

    /**
     * Switches to another item of the current subject without touching subjectProgram or the
     * version counter.
     */
    public void playNextSubjectProgram(Program program) {
        rawProgram = program;
        vodPlayDataHelper = new VodPlayDataHelper(program, sHelper);
        if (lastActive) {
            getOffChannel();
        }
    }

    public View playerContainer;

    private void showChildLockMsg() {
        int type = AccountPlayTimeTracker.sMe.getLockType();
        
        String title = isImmersiveStyle() ? "childlock.portal.full" : "childlock.portal.small";
        showVideoMsg(StringConfig.sChildLockPlayTimeoutHint, ThemeManager.getButton(title + "_" + type, title));
    }

    public void onLineActive(boolean active) {
        if(baseLine != null && baseLine.lineEntry != null) {
            Log.d(TAG, "onLineActive active = " + active + ", idleState=" + idleState +", "+ baseLine.lineEntry.parent.name+"-"+baseLine.lineEntry.title +", lastActive = " + lastActive+", isPlaying="+isPlaying);
        }

        // Op 201 is notified on every call, including the unchanged-state case below.
        StbApp.sApp.mOpApp.commonOp(201, active);

        if (active == lastActive) {
            Log.d(TAG, "active state not changed skipped");
            // Same state again: while playing, the position is resynced after 100 ms instead of
            // reloading.
            if (active && isPlaying) {
                Log.d(TAG, "syncHostVideoPosition delayed");
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "syncHostVideoPosition");
                        syncHostVideoPosition();
                    }
                }, 100);
            }
            return;
        }
        
        if (BusinessConfig.sAppUINewPerform) {
            showMuteIcon(active);
        }
        
        if(active) {
            PortalSharedStates.setActivePlayer(this);

            // The surface is made visible only when a shared host exists; the host is attached on
            // the next line either way.
            if (HostActivity.getVideoSurfaceHost() != null) {
                this.activeVideo.setVisibility(View.VISIBLE);
            }

            // The media type is the VOD program type, or "1" for live when no VOD helper is set.
            this.activeVideo.setVideoSurfaceHost(HostActivity.getVideoSurfaceHost(), vodPlayDataHelper != null ? String.valueOf(vodPlayDataHelper.program.type) : "1");
            this.activeVideo.setVideoPlayStrategy(HomedDataManager.getVideoStrategy());

            this.pendingClearHostPlaying = true;
            int version = this.loadingVersion.incrementAndGet();

            Log.d(TAG, "onLineActive ver=" + version+ ", this = "+this+ ", line = "+baseLine);


            getOffChannel();
            // registered keeps the bus registration to exactly one while active.
            if (!registered) {
                OttoUtils.registerOnUiThread(ottoObject);
                registered = true;
            }
        } else {
            this.errorRetryState = false;
            if (registered) {
                OttoUtils.getBus().unregister(ottoObject);
                registered = false;
            }

            // A pending idle message means the idle timer had not fired yet, so the idle state is
            // reset to 0.
            if (uiHandler.hasMessages(2)) {
                idleState = 0;
            }
            // Outside MainActivity the pause point is always recorded; inside it, only when the
            // activity itself is paused.
            boolean needPause = true;
            if (activeVideo.getContext() instanceof MainActivity) {
                needPause = ((MainActivity) activeVideo.getContext()).paused;
            }
            if (needPause) {
                Log.d(TAG, "pause playing =" + this.activeVideo.isPlaying() +", activeChannelId="+activeChannelId+", dvbPlayingId="+dvbPlayingId);
                if (activeVideo.isPlaying()) {
                    if (vodPlayDataHelper != null) {
                        HostActivity.setPauseMediaId(String.valueOf(vodPlayDataHelper.program.type),
                                vodPlayDataHelper.programId);
                    } else {
                        HostActivity.setPauseMediaId("1", activeChannelId);
                    }
                } else if (!TextUtils.isEmpty(dvbPlayingId) && SystemClock.elapsedRealtime() - dvbPlayStartTime > 1000) {
                    Log.d(TAG, "setDvbPlay pause media id "+ dvbPlayingId);
                    HostActivity.setPauseMediaId("1", dvbPlayingId);
                }
            }

            stopPlayback();
            if(activeVideo.getContext() instanceof MainActivity){
                ((MainActivity) activeVideo.getContext()).syncVideoHole(null);
            }

            Log.d(TAG, "onLineActive playError = " + playError
                    + ",activeProgram = " + activeProgram + ",vodPlayDataHelper = "
                    + vodPlayDataHelper);
            // Leaving the line after a failed play still reports the VOD session or live exit for
            // the failed item.
            if (playError) {
                if (vodPlayDataHelper != null) {
                    reportVodPlayData(vodPlayDataHelper.labelId,vodPlayDataHelper.getPlayUrl(vodType, null),
                            vodPlayDataHelper.vodInfo, true);
                }

                if (activeProgram != null) {
                    reportLiveExit(new HomedChannel(activeProgram));

                }
            }

            // Both surfaces drop the shared host, so the next active line can take it over.
            activeVideo.setVideoSurfaceHost(null, null);
            if (dvbHolder != null && lastActive) {
                dvbHolder.setVideoSurfaceHost(null, null);
            }
        }
        // Updated last, so the calls above still see the previous state.
        lastActive = active;
    }

  
}
