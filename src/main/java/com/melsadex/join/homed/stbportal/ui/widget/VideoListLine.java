/*
 * Shows a portal row with one large slot and a vertical grid of text items; the slot is a static
 * poster, an embedded video surface or a slideshow. setLineEntry picks which slot is visible from
 * the line config and template, then refreshLineEntry fetches the top programs and showItems puts
 * one program in the slot and the others in the grid. For the video slot, getVideoInfo resolves
 * the active program (VOD metadata or a monitor-channel request) and playOrStopVideo builds the
 * URL and starts it. Playback needs the line active, idleState 0 and isError false. The player
 * callbacks, the grid focus listener and the idle handler all share activeProgram, isPlaying,
 * idleState and vodType, and stopPlayback drops pending service callbacks and handler messages.
 */
package com.melsadex.join.homed.stbportal.ui.widget;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.melsadex.android.net.http.RequestParams;
import cn.melsadex.android.net.imgcache.BaseImageFetchTask;
import cn.melsadex.android.net.imgcache.ImageFetchListener;
import cn.melsadex.android.net.imgcache.ImageWorker;
import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.res.ResUtils;
import cn.melsadex.android.util.IntentUtils;
import cn.melsadex.android.util.WeakRefHandler;
import cn.melsadex.android.widget.ArrayLoopWeightGridAdapter;
import cn.melsadex.android.widget.WeightGridLayout;

import com.melsadex.join.homed.lib.data.HomedAPI;
import com.melsadex.join.homed.lib.data.homed.Program;
import com.melsadex.join.homed.lib.data.monitor.MonitorChannel;
import com.melsadex.join.homed.stb.AppICHelper;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.HostActivity;
import com.melsadex.join.homed.stb.R;
import com.melsadex.join.homed.stb.StaticResources;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.util.VodPlayDataHelper;
import com.melsadex.join.homed.stbportal.MainActivity;
import com.melsadex.join.homed.stbportal.PortalConfig;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.homed.stbportal.domain.FocusConfig;
import com.melsadex.join.homed.stbportal.domain.LineEntry;
import com.melsadex.join.homed.stbportal.domain.SpecialAction;
import com.melsadex.join.homed.stbportal.ui.RoundRelativeLayout;
import com.melsadex.join.homed.stbportal.ui.widget.sd.SlideShowHelper;
import com.melsadex.join.mediaplayer.IMediaPlayer;
import com.melsadex.join.mediaplayer.SharedVideoSurfaceHost;
import com.melsadex.join.mediaplayer.VideoSurface;
import com.melsadex.join.protocol.a7.ServiceHelper;
import com.melsadex.join.topway.homed.vod.VodBussinessUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONObject;

/**
 * Relies on inherited members that are not declared here: the isActive field and isActive()
 * method, lineEntry, titleView, imgFetcher, getTheme() and TAG.
 */
public class VideoListLine extends BaseLine {
    WeightGridLayout vGridView;
    // 当前播放的程序
    Program activeProgram;

    /**
     * Surface inside p1Live that plays the active program; it stays GONE until the line becomes
     * active while a shared surface host exists.
     */
    VideoSurface activeVideo;
    /**
     * Id used when saving the resume position; it is only assigned when VOD metadata loads
     * successfully, so for live or monitor programs it keeps whatever value it last held.
     */
    String activeVideoId;
    /**
     * Static poster slot; initItem stores an ItemHolder as its tag, and bindItem casts that tag,
     * so initItem must run first.
     */
    View poster;

    View p1Live;
    ViewGroup p1Pager;
    SlideShowHelper slideShowHelper;
    TextView videoDefaultImageView;
    Drawable live;
    VodPlayDataHelper vodPlayDataHelper;
    /**
     * -1 means not decided yet. With IPQAM fallback enabled, playOrStopVideo picks 1 or 0 once,
     * onError drops 1 to 0 for a retry, and stopPlayback puts it back to -1 so the next start
     * decides again.
     */
    int vodType = -1;
    /**
     * Set when VOD metadata fails to load; playOrStopVideo stops instead of playing until the next
     * getVideoInfo clears it.
     */
    boolean isError = false;
    /**
     * Read once in init; any positive value puts the program's poster over the video slot when the
     * line goes idle, when it is deactivated and when a new active program is picked.
     */
    int showVideoPosterBeforePlay = 0;

    /**
     * Programs shown in the grid; playNextVideo and trackPageInfo look up positions in it, so it
     * must be the list last passed to the adapter.
     */
    List<Program> programList;

    ThemeManager.PortalLine lineConfig;
    MonitorChannel monitorChannel;

    /**
     * 0 means the content is idle and playback may run; any other value blocks playback.
     * setContentIdleState sets it and the delayed MSG_SET_STATE message sets it back to 0.
     */
    private int idleState;
    private boolean isPlaying;

    private final int MSG_SET_STATE = 1;
    /**
     * One helper serves both the VOD metadata load and the monitor request; its callbacks are
     * cleared before each new request and in stopPlayback.
     */
    ServiceHelper sHelper = ServiceHelper.createOneHelper();

    private Handler uiHandler;
    /**
     * Handles only MSG_SET_STATE, which setContentIdleState posts 500 ms after the content becomes
     * idle.
     */
    private Handler.Callback callback = new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SET_STATE: {
                    // Cleared before the checks below so playOrStopVideo sees the idle state and
                    // does not stop at once.
                    idleState = 0;
                    if (lineEntry != null) {
                        Log.d(TAG, "MSG set state idle " + lineEntry.parent.name + "-" + lineEntry.title + ", isPlaying=" + isPlaying);
                    }
                    SharedVideoSurfaceHost host = HostActivity.getVideoSurfaceHost();
                    if (host != null && isActive()) {
                        // Keeps the shared host's video window aligned with this surface's current
                        // position while the line is active.
                        host.syncPosition(activeVideo);
                    }
                    if (isActive() && !isPlaying && idleState == 0) {
                        playOrStopVideo();
                    }
                    break;
                }

            }
            return true;
        }
    };

    @Override
    public void releaseBitmaps() {
        // Besides the base bitmaps, frees the poster, the slideshow images and the background of
        // the default video image.
        super.releaseBitmaps();

        ItemHolder.releaseView(poster);
        slideShowHelper.releaseBitmaps();
        ItemHolder.releaseViewBg(videoDefaultImageView);
    }


    public VideoListLine(Context context, int template) {
        super(context, template);
        uiHandler = new WeakRefHandler(callback);
    }

    @Override
    protected void init() {
        super.init();
        // A missing option gives 0, which turns the poster-before-play behaviour off.
        showVideoPosterBeforePlay = BusinessConfig.getExtNumOption("portal.video.list.show.poster", 0).intValue();
        Log.d(TAG, "showVideoPosterBeforePlay = " + showVideoPosterBeforePlay);
        vGridView = (WeightGridLayout) findViewById(R.id.vgrid);
        {

            // Every grid child takes part in focus search, and focus entering the grid lands on
            // the selected child first.
            vGridView.addFocusForAllChild = true;
            vGridView.setFocusOnSelectedChildFirst(true);

        }

        p1Live = findViewById(R.id.p1_live);
        // A click on the video slot saves the resume position if a video is playing, records the
        // click and opens the active program.
        p1Live.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (activeProgram != null) {
                    if (activeVideo != null && activeVideo.isPlaying()) {
                        // Positions are divided by 1000L with truncation, for example 95,800
                        // becomes 95 and 3,600,000 becomes 3,600.
                        VodBussinessUtils.saveOffTime(String.valueOf(activeProgram.id), activeVideo.getCurrentPosition() / 1000L, activeVideo.getDuration() / 1000L);
                    }
                    Log.d(TAG, "p1Live onClick activeProgram = " + activeProgram);
                    trackPageInfo(activeProgram);
                    HomedDataManager.launch(v.getContext(), activeProgram);
                }
            }
        });
        activeVideo = (VideoSurface) p1Live.findViewById(R.id.video);
        {
            activeVideo.setVideoPlayStrategy(HomedDataManager.getVideoStrategy());
            activeVideo.setVisibility(View.GONE);
            videoDefaultImageView = (TextView) p1Live.findViewById(R.id.video_default_img);

            // The default image stays visible when the custom operation returns a non-null result;
            // otherwise it is hidden once the video is ready.
            activeVideo.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(IMediaPlayer mp) {
                    Log.d(TAG, "onPrepared " + mp);
                    // 定制操作返回null时隐藏默认图
                    if (StbApp.sApp.mOpApp.commonOp(71, videoDefaultImageView, vodPlayDataHelper) == null) {
                        videoDefaultImageView.setVisibility(View.GONE);
                    }
                    if (isActive() && (activeVideo.getContext() instanceof MainActivity)) {
                        ((MainActivity) activeVideo.getContext()).syncVideoHole(activeVideo);
                    }
                }
            });
            activeVideo.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(IMediaPlayer mp, int what, int extra) {
                    Log.d(TAG, "onError what= " + what + ", extra=" + extra);
                    // 如果IPQAM失败,切换到IP点播
                    if (BusinessConfig.sEnableIPQAMFallbackToIP && vodPlayDataHelper != null && vodType == 1 && isActive()) {
                        activeVideo.stopPlayback();
                        isPlaying = false;
                        vodType = 0;
                        getVideoInfo();
                    } else {
                        showDefaultVideoImage();

                    }
                    // Returning true marks the error as handled by this listener.
                    return true;
                }
            });
            activeVideo.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(IMediaPlayer mp) {
                    Log.d(TAG, "onCompletion ");
                    // Saves position 0 so the finished program starts from the beginning next
                    // time.
                    VodBussinessUtils.saveOffTime(activeVideoId, 0L, activeVideo.getDuration() / 1000L);
                    // mediaType 3 moves on to the next program in the grid; otherwise the same
                    // program is stopped and loaded again, so it replays.
                    if (lineConfig != null && lineConfig.mediaType == 3) {
                        // Posted so playNextVideo, which stops the player, runs after the
                        // completion callback has returned.
                        activeVideo.post(new Runnable() {
                            @Override
                            public void run() {
                                playNextVideo();
                            }
                        });
                    } else {
                        stopPlayback();
                        getVideoInfo();
                    }
                }
            });

        }
        poster = findViewById(R.id.p1);
        p1Pager = (ViewGroup) findViewById(com.melsadex.join.ui.ext.R.id.p1_pager);
        // The slideshow helper owns p1Pager; it is only shown when setLineEntry configures a
        // slideshow.
        slideShowHelper = new SlideShowHelper(p1Pager);
    }

    /**
     * Picks the program after activeProgram in programList. With the list [A, B, C]: active B
     * gives C; active C gives -1, so playback stops and the poster shows; an active program not in
     * the list gives A. An entry with a negative id also ends the sequence.
     */
    private void playNextVideo() {
        int index = programList.indexOf(activeProgram);
        int lastIndex = index;
        if (index < 0) {
            index = 0;
        } else {
            index++;
            if (index >= programList.size()) {
                index = -1;
            } else {
                // 处理忽略更多项
                Program pr = programList.get(index);
                if (pr.id < 0) {
                    index = -1;
                }
            }
        }
        Log.d(TAG, "playNextVideo index = " + index + ", lastIndex = " + lastIndex);
        if (index == -1 || index == lastIndex) {
            stopPlayback();
            showVideoPoster();
        } else {
            // With focus in the grid, moving focus down makes onFocusChange pick and play the next
            // item, so the state is not changed here a second time.
            if (vGridView.hasFocus()) {
                Log.d(TAG, "playNextVideo move focus down");
                vGridView.arrowScroll(View.FOCUS_DOWN);
            } else {
                activeProgram = programList.get(index);
                stopPlayback();
                getVideoInfo();
                // Rebinds the grid so the marker icon moves to the new active program.
                vGridView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onLineActive(boolean active) {
        Log.d(TAG, "onLineActive " + active + ", idleState=" + contentIdleState + ", video visibility = " + p1Live.getVisibility() + ", idleState = " + idleState);
        // The base class is updated first so the isActive checks made by getVideoInfo below
        // already see the new state.
        super.onLineActive(active);
        if (p1Pager.getVisibility() == View.VISIBLE) {
            slideShowHelper.setActive(active);
        }
        if (this.p1Live.getVisibility() == View.VISIBLE) {
            if (active) {
                // The media type is passed as text, or "-1" when no VOD metadata has been loaded
                // yet.
                activeVideo.setVideoSurfaceHost(HostActivity.getVideoSurfaceHost(), vodPlayDataHelper != null ? String.valueOf(vodPlayDataHelper.program.type) : "-1");
                if (HostActivity.getVideoSurfaceHost() != null) {
                    activeVideo.setVisibility(View.VISIBLE);
                }
                getVideoInfo();
            } else {
                // A pending idle message is about to be removed by stopPlayback, so its effect
                // (idleState 0) is applied here instead.
                if (uiHandler.hasMessages(MSG_SET_STATE)) {
                    idleState = 0;
                }
                // Contexts other than MainActivity count as paused; in MainActivity, the pause
                // media id is recorded only when the activity itself is paused.
                boolean pauseToExit = true;
                if (activeVideo.getContext() instanceof MainActivity) {
                    pauseToExit = ((MainActivity) activeVideo.getContext()).paused;
                }
                if (pauseToExit && vodPlayDataHelper != null) {
                    // 记录暂停的媒资
                    HostActivity.setPauseMediaId(String.valueOf(vodPlayDataHelper.program.type), vodPlayDataHelper.programId);
                }
                stopPlayback();
                // Detaching the host and clearing the video hole stops a leftover video window
                // from showing after the line leaves.
                activeVideo.setVideoSurfaceHost(null, null);
                if (activeVideo.getContext() instanceof MainActivity) {
                    ((MainActivity) activeVideo.getContext()).syncVideoHole(null);
                }
                if (showVideoPosterBeforePlay > 0) {
                    showVideoPoster();
                }
            }
        }
    }

    @Override
    public void setContentIdleState(int state) {

        if (lineEntry != null) {
            Log.d(TAG, "setContentIdleState state " + state + ", " + lineEntry.parent.name + "-" + lineEntry.title);
        }
        // Each call cancels the previous idle message, so quick changes restart the delay: state 0
        // at 0 ms and again at 300 ms makes the message fire at 800 ms.
        uiHandler.removeMessages(MSG_SET_STATE);
        if (state == 0) {
            uiHandler.sendEmptyMessageDelayed(MSG_SET_STATE, 500);
            if (this.p1Live != null && this.p1Live.getVisibility() == View.VISIBLE && showVideoPosterBeforePlay > 0) {
                showVideoPoster();
            }
        } else {
            // A busy state stops playback right away instead of waiting.
            idleState = state;
            stopPlayback();
        }
    }

    /**
     * Sends the active program to the loader for its type. Types 2 and 4 load VOD metadata, type 9
     * requests monitor-channel info and type 1 can play at once. Any other type only stops
     * playback. Nothing happens while the line is inactive or no program is active.
     */
    private void getVideoInfo() {
        Log.d(TAG, "getVideoInfo program=" + activeProgram + ", isActive = " + isActive);
        if (activeProgram == null || !isActive)
            return;
        Log.d(TAG, "getVideoInfo name=" + activeProgram.name + ", type=" + activeProgram.type + ", id=" + activeProgram.id
            + ", series_id=" + activeProgram.series_id);
        // Drops callbacks of earlier requests on the shared helper before a new one starts.
        sHelper.clearCallbackHandler();
        isError = false;
        if (activeProgram.type == 2 || activeProgram.type == 4) {
            vodPlayDataHelper = new VodPlayDataHelper(activeProgram, sHelper);
            vodPlayDataHelper.load(new VodPlayDataHelper.OnDataResultListener() {

                @Override
                public void onDataResult(VodPlayDataHelper helper, boolean succ, String msg) {
                    if (succ) {
                        // A late success after deactivation is ignored so no video starts off
                        // screen.
                        if (!isActive) {
                            return;
                        }
                        activeVideoId = vodPlayDataHelper.programId;
                        if (isActive() && idleState == 0 && !isPlaying && !isError) {
                            playOrStopVideo();
                        }
                    } else {
                        isError = true;
                        // On failure the message text replaces the default image in the same view.
                        showVideoMsg(msg);
                    }

                }
            });
        } else if (activeProgram.type == 9) {
            // Cleared so playOrStopVideo cannot use the previous program's channel before this
            // response arrives.
            monitorChannel = null;
            getMonitorInfo();
        } else if (activeProgram.type == 1) {
            if (isActive() && idleState == 0 && !isPlaying && !isError) {
                playOrStopVideo();
            }
        } else {
            stopPlayback();
        }
    }

    // 媒资播放错误提示
    private void showVideoMsg(CharSequence msg) {
        Log.d(TAG, "showVideoMsg " + msg);
        // The error view reuses videoDefaultImageView: error background color, white centred text
        // at 26 dip.
        videoDefaultImageView.setBackgroundColor(BusinessConfig.sPortalVideoErrorBg);
        videoDefaultImageView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 26);
        videoDefaultImageView.setGravity(Gravity.CENTER);
        videoDefaultImageView.setText(msg);
        videoDefaultImageView.setTextColor(0xFFFFFFFF);
        videoDefaultImageView.setVisibility(View.VISIBLE);

    }

    // 显示视频海报图
    private void showVideoPoster() {
        if (activeProgram != null) {
            videoDefaultImageView.setText(null);
            videoDefaultImageView.setVisibility(View.VISIBLE);
            // The image key string is split on "|", so the fallback "500x280|640x338" gives two
            // size keys.
            String posterUrl = ItemHolder.getPosterUrl(activeProgram, isLivePosterLine(), false, host2.getImgKey(0).split("\\|"));
            Log.d(TAG, "showVideoPoster " + posterUrl);
            BaseImageFetchTask poster = imgFetcher.getBaseTask(posterUrl);
            poster.setListener(new ImageFetchListener() {

                @Override
                public void OnComplete(int status) {
                    if (status != 0) {
                        showDefaultVideoImage();
                    }
                }
            });
            imgFetcher.loadImage(poster, videoDefaultImageView);
        }
    }

    private void getMonitorInfo() {
        // Root URL and JSON serializer are set on the shared helper before each monitor request.
        sHelper.setRootUrl(HomedAPI.MONITOR_GET_INFO);
        sHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
        RequestParams params = HomedDataManager.getRequestParams();
        params.put("chnlid", String.valueOf(activeProgram.id));
        sHelper.callServiceAsync(getContext(), params, MonitorChannel.class, new ServiceHelper.ResponseHandlerT<MonitorChannel>() {

            @Override
            public void onResponse(boolean success, MonitorChannel result) {
                // Failed responses are ignored, so the default image stays and monitorChannel
                // stays null.
                if (success && result.isSuccess()) {
                    monitorChannel = result;
                    updateVideoDisplay();
                    if (isActive() && idleState == 0 && !isPlaying) {
                        playOrStopVideo();
                    }

                }
            }
        });
    }

    private void updateVideoDisplay() {

    }

    /**
     * Picks the visible slot in three steps. First lineConfig.mediaType (2 or 3 gives video,
     * anything else the poster). Then a non-null template.play overrides that (2 gives video,
     * anything else the poster). Last, the slideshow replaces a hidden video slot when the line is
     * not related and template.slideshow is above 1. Example: mediaType 2 with play 1 ends with
     * the poster. The chosen layout then decides how showItems splits the programs.
     */
    @Override
    public void setLineEntry(LineEntry entry) {
        super.setLineEntry(entry);
        lineConfig = entry.lineConfig;

        if (p1Live instanceof RoundRelativeLayout) {
            ((RoundRelativeLayout) p1Live).mCornerRadius = StbApp.dp2px(getTheme().posterCornerRaiusDp);
        }
        FocusConfig focusConfig = new FocusConfig(R.drawable.portal_focus_rect).zoom(0f);
        initItem(poster, focusConfig);

        // The video slot shares the poster's focus style: a rectangle with zoom 0.
        p1Live.setTag(R.id.tag_focus_type, focusConfig);
        ImageView tag = (ImageView) p1Live.findViewById(R.id.tag);
        {
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) tag.getLayoutParams();
            lp.topMargin = StbApp.dp2px(getTheme().tagMargin);
            // Top and right margins of the corner tag are kept equal.
            lp.rightMargin = lp.topMargin;
        }
        // Hidden first; only the slideshow step below turns it back on.
        p1Pager.setVisibility(View.GONE);
        if (lineConfig != null) {
            Log.d(TAG, "setLineEntry entry = " + entry.title + ", parent= " + entry.parent.name + ", mediaType=" + lineConfig.mediaType);
            titleView.setVisibility(lineConfig.hideTitle ? View.GONE : View.VISIBLE);
            if (lineConfig.mediaType == 2 || lineConfig.mediaType == 3) {
                this.p1Live.setVisibility(View.VISIBLE);
                showDefaultVideoImage();
                poster.setVisibility(View.GONE);

            } else {// 设置海报
                poster.setVisibility(View.VISIBLE);
                this.p1Live.setVisibility(View.GONE);
            }
        } else {
            showDefaultVideoImage();
        }
        // play is a boxed value, so it is null-checked before being compared with 2.
        if (lineEntry.template != null && lineEntry.template.play != null) {
            if (lineEntry.template.play == 2) {
                this.p1Live.setVisibility(View.VISIBLE);
                showDefaultVideoImage();
                poster.setVisibility(View.GONE);
            } else {
                poster.setVisibility(View.VISIBLE);
                this.p1Live.setVisibility(View.GONE);
            }
        }
        if (this.p1Live.getVisibility() == View.GONE && !isRelated() && lineEntry.template != null && lineEntry.template.slideshow > 1) {
            poster.setVisibility(View.GONE);
            p1Pager.setVisibility(View.VISIBLE);
            slideShowHelper.configSlideShow(lineEntry.template);

        }
        Log.d(TAG, "entry = " + entry.title + ", p1Live visibility = " + p1Live.getVisibility());
        refreshLineEntry();
    }

    @Override
    public void refreshLineEntry() {
        final LineEntry entry = lineEntry;
        int hasTopPrograms = entry.hasTopPrograms();
        if (hasTopPrograms == 1) {
            showTopPrograms(entry);
        } else {
            entry.updateTopPrograms(getLabel(), getReqNum(), new Runnable() {

                @Override
                public void run() {
                    if (entry == lineEntry) {
                        showTopPrograms(entry);
                        setTitle(entry.title);
                    }
                }
            });
            if (hasTopPrograms == 0) {
                showEmpty();
            }
        }
    }

    /**
     * Sets up a program holder with its name row and info hidden; bindItem later reads the holder
     * back from the view tag.
     */
    public void initItem(View poster, FocusConfig fc) {
        ItemHolder holder = new ItemHolder(imgFetcher, host2, poster);
        holder.homedProgramView.setNameHeight(0);
        holder.homedProgramView.mHideInfo = true;
        poster.setTag(holder);
        poster.setTag(R.id.tag_focus_type, fc);
    }

    protected void bindItem(View poster, Program program, int position) {
        ItemHolder holder = (ItemHolder) poster.getTag();
        {
            holder.bindData(program, position);
        }

    }

    /**
     * Image key for the poster slot: the line config's key if present, otherwise the built-in
     * pair.
     */
    ProgramAdapter.AdapterHost host2 = new BaseLineAdapterHost() {

        @Override
        public String getImgKey(int position) {
            return (lineEntry.lineConfig != null && lineEntry.lineConfig.defaultImgKey != null) ? lineEntry.lineConfig.defaultImgKey : "500x280|640x338";
        }

    };

    /**
     * Slideshow pages are not focusable, each fills one full page width and the poster is shifted
     * up by 25 dp.
     */
    ProgramAdapter.AdapterHost hostSlideshow = new BaseLineAdapterHost() {

        @Override
        public String getImgKey(int position) {
            return "640x338|500x280";
        }

        @Override
        public void onItemInit(ItemHolder holder) {
            super.onItemInit(holder);
            holder.homedProgramView.setFocusable(false);
            holder.homedProgramView.setNameHeight(0);
            holder.homedProgramView.mHideInfo = true;
            holder.homedProgramView.mPosterTopOffset = StbApp.dp2px(-25);
        }

        @Override
        public float getPageWidth(int position) {

            return 1;
        }

        @Override
        public int getItemLayoutId() {
            return R.layout.portal_item_program0;
        }

    };

    @Override
    public void setActivated(boolean activated) {

        super.setActivated(activated);
        ItemHolder.setActivatedView(poster, activated);
    }

    /**
     * Related lines ask for 6 programs; every other case, including a missing lineConfig, asks for
     * 7.
     */
    private String getReqNum() {
        if (lineConfig != null && isRelated()) {
            // 相关点播请求6个
            return "6";
        }
        return "7"; // 请求6个，考虑更多项
    }

    private void showTopPrograms(LineEntry entry) {
        // Copied so the slicing in showItems and PortalConfig.setupMore never change entry.data;
        // entry.data must hold Program objects or the cast fails later.
        List<Program> programs = new ArrayList<>((List<Program>) entry.data);
        if (programs.size() > 0) {
            showItems(programs);

        } else {
            showEmpty();
        }
    }

    /**
     * The placeholder has id 0, so onFocusChange, which needs id > 0, never starts playback for
     * it.
     */
    private void showEmpty() {
        List<Program> programs = new ArrayList<Program>();
        SpecialAction sa = new SpecialAction("暂无数据", 0L, null);
        programs.add(sa);
        showItems(programs);
    }

    /**
     * Splits the list between the slot and the grid; programs must not be empty, which both
     * callers ensure. With seven programs and the poster visible, index 0 goes to the poster and 1
     * to 6 to the grid. On a related line the grid gets all seven and the active one is marked.
     */
    private void showItems(List<Program> programs) {
        int startIndex = 1;
        if (poster.getVisibility() == View.VISIBLE) {
            activeProgram = programs.get(0);
            bindItem(poster, activeProgram, 0);
        } else if (p1Live.getVisibility() == View.VISIBLE) {
            // The video slot keeps its current program when it is still in the refreshed list, so
            // a refresh does not restart playback.
            if (activeProgram == null || programs.indexOf(activeProgram) == -1) {
                activeProgram = programs.get(0);
                getVideoInfo();
                if (showVideoPosterBeforePlay > 0) {
                    showVideoPoster();
                }
            }
        } else if (p1Pager.getVisibility() == View.VISIBLE) {
            slideShowHelper.showItems(imgFetcher, hostSlideshow,
                    programs.subList(startIndex, Math.min(lineEntry.template.slideshow + startIndex, programs.size())));
            startIndex = lineEntry.template.slideshow;
        }
        boolean isRelated = isRelated();
        programList = isRelated ? programs : (startIndex < programs.size() ? programs.subList(startIndex, programs.size()) : new ArrayList<Program>());
        programList = PortalConfig.setupMore(lineEntry, programList, 6, 6);
        ItemAdapter adapter = (ItemAdapter) vGridView.getAdapter();
        // The adapter is created on the first call and reused after that.
        if (adapter == null) {
            vGridView.setAdapter(new ItemAdapter(programList));
        } else {
            adapter.setItems(programList);
        }
    }

    // 是否是可选择的相关推荐
    private boolean isRelated() {
        // A missing `lineConfig` means the line is not related.
        return lineConfig != null && (lineConfig.mediaType == 1 || lineConfig.mediaType == 3);
    }

    protected String getLabel() {
        // Falls back to the parent's label when the entry has none.
        return lineEntry.label == null ? String.valueOf(lineEntry.parent.label.id) : String.valueOf(lineEntry.label.id);
    }

    /**
     * Checks run in this order: no surface returns; inactive, busy or errored stops; already
     * playing returns. Then the surface is shown and the URL is built for the program type: VOD
     * through vodPlayDataHelper, live from the program URL, monitor from monitorChannel. No URL
     * leaves the default image and isPlaying false.
     */
    protected void playOrStopVideo() {
        if (activeVideo == null) {
            return;
        }
        Log.d(TAG, "playOrStopVideo isActive = " + isActive + ", idleState = " + idleState + ", isError=" + isError);
        if (!isActive || idleState != 0 || isError) {
            stopPlayback();
            return;
        }
        if (isPlaying) {
            return;
        }
        activeVideo.setVisibility(View.VISIBLE);
        showDefaultVideoImage();
        // Grows the video bounds by 4 dp; at a density of 2, p is 8 and the rect is (-8, -8, 16,
        // 16).
        int p = StbApp.dp2px(4);
        activeVideo.setVideoBoundsOffset(new Rect(-p, -p, p * 2, 2 * p));
        if (activeProgram == null) {
            return;
        }

        String mUri = null;
        if (activeProgram.type == 2 || activeProgram.type == 4) {
            // With fallback enabled the type is only decided while vodType is -1, which keeps the
            // 0 set by onError for the retry.
            if (BusinessConfig.sEnableIPQAMFallbackToIP) {
                if (vodType == -1) {
                    vodType = HomedDataManager.isIPQAMAvailable() ? 1 : 0;
                }
            } else {
                vodType = HomedDataManager.getVodType();
            }
        }
        if (activeProgram.type == 2 && vodPlayDataHelper != null) { // 单点播
            mUri = vodPlayDataHelper.getPlayUrl(vodType, null);
        } else if (activeProgram.type == 4 && vodPlayDataHelper != null) { // 合集点播
            mUri = vodPlayDataHelper.getPlayUrl(vodType, null);
        } else if (activeProgram.type == 1) { // 直播
            mUri = HomedDataManager.buildLivePlayUrl(activeProgram.url, "" + activeProgram.id, "DUMMYTOKENLIVE");
        } else if (activeProgram.type == 9 && monitorChannel != null) { // 监控
            mUri = HomedDataManager.buildLivePlayUrl(monitorChannel.demand_url, "" + activeProgram.id, monitorChannel.play_token);
        }
        Log.d(TAG, "playOrStopVideo url = " + mUri);
        if (mUri != null) {
            if (HomedDataManager.showVGateTag()) {
                ImageView vTag = (ImageView) p1Live.findViewById(R.id.tag2);
                vTag.setImageDrawable(mUri.contains("dvb2IP://") ? StaticResources.tag_dvb : StaticResources.tag_ip);
            }
            // When the host already plays this media id, the stream is not restarted, but the line
            // is still marked as playing.
            if (!HostActivity.isPlayingMediaId(vodPlayDataHelper != null ? vodPlayDataHelper.programId : String.valueOf(activeProgram.id))) {
                activeVideo.setVideoURI(Uri.parse(mUri));
                activeVideo.start();
            }
            if (vodPlayDataHelper != null) {
                StaticResources.setWatermark(activeVideo, vodPlayDataHelper.getProviderId());
            }
            isPlaying = true;
            StbApp.setMediaPlayingState(true);
        }
    }

    /** 显示默认视频图片 */
    private void showDefaultVideoImage() {
        // A drawable from the custom operation takes priority. Otherwise the shared
        // "poster_default" is bound through the tag host when it is still loading asynchronously,
        // or set directly.
        Drawable back = (Drawable) StbApp.sApp.mOpApp.commonOp(2);
        if (back == null) {
            if (StaticResources.tagHost.getDrawable("poster_default") instanceof ImageWorker.AsyncDrawable) {
                StaticResources.setTagForView("poster_default", videoDefaultImageView);
            } else {
                videoDefaultImageView.setBackgroundDrawable(StaticResources.getPosterDefault());
            }
        } else {
            videoDefaultImageView.setBackgroundDrawable(back);
        }
        videoDefaultImageView.setText(null);
        videoDefaultImageView.setVisibility(View.VISIBLE);
    }

    /**
     * Always clears service callbacks and every handler message, even when nothing is playing.
     * Only an actual playback saves the resume position, releases the player, hides the surface,
     * resets vodType and clears the global playing flag.
     */
    private void stopPlayback() {
        if (lineEntry != null) {
            Log.d(TAG, "stopPlayback " + lineEntry.parent.name + "-" + lineEntry.title);
        }
        sHelper.clearCallbackHandler();
        uiHandler.removeCallbacksAndMessages(null);
        if (isPlaying) {
            VodBussinessUtils.saveOffTime(activeVideoId, activeVideo.getCurrentPosition() / 1000L, activeVideo.getDuration() / 1000L);
            boolean pauseToExit = true;
            if (activeVideo.getContext() instanceof MainActivity) {
                pauseToExit = ((MainActivity) activeVideo.getContext()).paused;
            }
            // The player is released asynchronously only while the activity is not paused.
            activeVideo.setOption("releaseAsync", String.valueOf(!pauseToExit));
            activeVideo.stopPlayback();
            // INVISIBLE keeps the surface's layout space so the slot does not collapse.
            activeVideo.setVisibility(View.INVISIBLE);

            vodType = -1;
            showDefaultVideoImage();
            StbApp.setMediaPlayingState(false);
        }

        isPlaying = false;

    }

    private void trackPageInfo(Program program) {
        // The position is -1 when the program is not in programList, for example the poster slot's
        // program, and 0 when no list exists yet.
        int lineIndex = programList != null ? programList.indexOf(program) : 0;
        int lineEntryIndex = 0;
        if (getContext() instanceof MainActivity) {
            MainActivity ma = (MainActivity) getContext();
            lineEntryIndex = ma.getCurrentLineEntryIndex();
        }
        long blockId = 0;
        if (lineEntry != null && lineEntry.blockItem != null) {
            blockId = lineEntry.blockItem.sub_id;
        }
        String contentId = "0";
        String contentType = program.type + "";
        long contentName = program.id;
        String columnId = AppICHelper.me.getColumnId(lineEntry);
        String pageUrl = HomedDataManager.getCurrentPageName();
        Log.d(TAG, "trackPageInfo blockId = " + blockId + ", _subject_id_ = " + program._subject_id_ + ", original_id = " + program.original_id
                + ", label = " + program.label + ", name = " + program.name + ", columnId = " + columnId + ", indexLine = " + lineIndex + ", lineEntryIndex = "
                + lineEntryIndex + ", elementType = " + contentType + ", elementId = " + contentName + ", pageUrl = " + pageUrl);

        AppICHelper.PageInfoAction action = AppICHelper.me.buildPageInfoAction(columnId, "" + lineIndex, "1", contentId, "" + blockId, contentType, pageUrl, "" + contentName,
                program.name);

        String appId = null, appName = null, apkName = null, appParam = null, tabName = null;
        JSONObject json = program.getExtendJson();
        // optString gives an empty string for missing keys, while a program without extend JSON
        // leaves all five values null.
        if (json != null) {
            appId = json.optString("APPID");
            appName = json.optString("APPName");
            apkName = json.optString("packagename");
            appParam = json.optString("EMP");
            tabName = json.optString("MDP");
        }
        action.element_pos = appParam;
        action.module_pos = tabName;
        action.blockLocation = lineIndex;
        AppICHelper.me.trackPageInfo(1, 0L, 0L, lineIndex + "", contentType, contentName, lineEntryIndex, (int) blockId, columnId, pageUrl, appId, appName, apkName, 0L,
                action);
    }

    /**
     * Vertical, non-looping adapter for the grid. Each view carries its Program as tag, which the
     * focus and click handlers read back.
     */
    class ItemAdapter extends ArrayLoopWeightGridAdapter<Program> implements View.OnFocusChangeListener, View.OnClickListener {

        /**
         * Vertical gap between grid rows, 6 dp.
         */
        int ySpace = SysUtils.dp2px(6);

        public ItemAdapter(Collection<Program> data) {
            super(6);
            setOrientation(ORIENTATION_VERTICAL);
            setEnableLoop(false);
            setItems(data);
        }

        @Override
        public int getYSpace() {
            return ySpace;
        }

        @Override
        public void bindData(View convertView, int position) {
            ImageView img = (ImageView) convertView.findViewById(tvkit.item.R.id.icon);
            TextView title = (TextView) convertView.findViewById(R.id.name);
            ThemeManager.Theme t = getTheme();
            // The focus zoom is only set when the theme focuses on images.
            if (t.isImageFocus()) {
                FocusConfig focusConfig = new FocusConfig(R.drawable.portal_focus_rect).zoom(t.posterFocusZoom);
                convertView.setTag(R.id.tag_focus_type, focusConfig);
            }
            title.setTypeface(t.primaryTypeface);
            title.setTextColor(ResUtils.getColorList(t.primaryTextFocusColor, t.primaryTextColor));
            title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, t.textDp24);
            convertView.setBackgroundDrawable(ResUtils.getDrawableList(StaticResources.buildRoundRect(t.primaryFocusColor, t.posterCornerRaiusDp),
                    StaticResources.buildRoundRect(t.commonItemBgColor, t.posterCornerRaiusDp)));
            Program item = getItem(position);
            title.setText(item.name);
            // On related lines the active program gets a left-triangle icon; the icon is cleared
            // on every other row because views are reused.
            if (isRelated() && item == activeProgram) {
                Drawable d = StaticResources.buildIcon(20, t.primaryTextFocusColor, t.primaryTextColor, 16,
                        title.getResources().getString(com.melsadex.join.ui.user.R.string.iconfont_triangle_left));
                img.setImageDrawable(d);

            } else {
                img.setImageDrawable(null);
            }
            convertView.setTag(item);
        }

        @Override
        public View createView(ViewGroup parent, int position) {

            View textView = LayoutInflater.from(parent.getContext()).inflate(R.layout.portal_item_program_txt, parent, false);
            textView.setOnFocusChangeListener(this);
            textView.setOnClickListener(this);
            return textView;
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            Program item = (Program) v.getTag();
            TextView title = (TextView) v.findViewById(R.id.name);
            title.setSelected(hasFocus);
            // Only related lines react, and only to real programs (id > 0). Focusing another item
            // stops the current video and loads the new one, or rebinds the poster. Focusing the
            // active item again restarts playback if it had stopped.
            if (hasFocus && isRelated() && item.id > 0) {
                if (item != activeProgram) {
                    activeProgram = item;
                    if (p1Live.getVisibility() == View.VISIBLE) {
                        if (isPlaying) {
                            stopPlayback();
                        }
                        getVideoInfo();
                    } else {
                        bindItem(poster, item, 0); // 图片海报
                    }
                    // Rebinds so the active marker moves to the newly focused row.
                    notifyDataSetChanged();
                } else if (!isPlaying && p1Live.getVisibility() == View.VISIBLE) {
                    getVideoInfo();
                }
            }

        }

        @Override
        public void onClick(View v) {
            Program program = (Program) v.getTag();
            Log.d(TAG, "ItemAdapter onClick program = " + program);
            // A SpecialAction with id -1 and a block item first tries the "androidurl" inside the
            // "extendcontent" object of its externurl JSON. If parsing fails or the URL is empty,
            // it opens a type 21 program with the block's sub_id. Other special actions, such as
            // the placeholder with id 0, do nothing.
            if (program instanceof SpecialAction) {
                SpecialAction sa = (SpecialAction) program;
                if (sa.id == -1 && sa._blockItem != null) {
                    if (!TextUtils.isEmpty(sa._blockItem.externurl)) {
                        try {
                            String externurl = sa._blockItem.externurl;
                            JSONObject jobj = new JSONObject(externurl);
                            jobj = jobj.getJSONObject("extendcontent");
                            String uri = jobj.getString("androidurl");
                            if (!TextUtils.isEmpty(uri)) {
                                IntentUtils.runIntentUri(v.getContext(), Uri.parse(uri));
                                return;
                            }
                        } catch (Exception e) {

                            Log.w(TAG, e);
                        }
                    }
                    Program p = new Program();
                    p.id = sa._blockItem.sub_id;
                    p.type = 21;
                    // The click is recorded with the original special action, not with the program
                    // built for launching.
                    trackPageInfo(program);
                    HomedDataManager.launch(v.getContext(), p);
                }
            } else {
                trackPageInfo(program);
                HomedDataManager.launch(v.getContext(), program);
            }
        }
    }

}
