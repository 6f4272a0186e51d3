/*
 * Runs a portal line that pairs a row of category tabs with a lead area and a vertical list of
 * programs, and can play a preview video in the lead area. setLineEntry picks the lead view
 * (poster p1, video p1Live or slideshow p1Pager) and styles the controls, then refreshLineEntry
 * gets the line's top programs. showTopPrograms turns up to three of them into tabs, takes the
 * fourth and fifth as scrolling-message and rank targets when there are at least five, and opens
 * the first tab through showL2, which loads that tab's list once and hands it to showItems.
 * Playback goes getVideoInfo (per-type data) then playOrStopVideo (URL and start), and is stopped
 * by stopPlayback, onLineActive and setContentIdleState. The fields activeProgram, isPlaying,
 * idleState, isError and vodType are shared by these steps and decide whether each call starts,
 * skips or stops playback.
 */
package com.melsadex.join.homed.stbportal.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.melsadex.android.LogHelper;
import cn.melsadex.android.net.http.RequestParams;
import cn.melsadex.android.net.imgcache.ImageFetcher;
import cn.melsadex.android.net.imgcache.ImageWorker;
import cn.melsadex.android.net.imgcache.SharedImageFetcher;
import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.res.ResUtils;
import cn.melsadex.android.util.WeakRefHandler;
import cn.melsadex.android.widget.ArrayLoopWeightGridAdapter;
import cn.melsadex.android.widget.ScrollTextViewX;
import cn.melsadex.android.widget.WeightGridLayout;

import com.melsadex.join.homed.lib.data.BaseRequest;
import com.melsadex.join.homed.lib.data.BaseResponse;
import com.melsadex.join.homed.lib.data.HomedAPI;
import com.melsadex.join.homed.lib.data.homed.Program;
import com.melsadex.join.homed.lib.data.monitor.MonitorChannel;
import com.melsadex.join.homed.lib.data.score.RespPraise;
import com.melsadex.join.homed.lib.data.subject.RespSubjectProgramList;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.HostActivity;
import com.melsadex.join.homed.stb.PosterSizeConfig;
import com.melsadex.join.homed.stb.R;
import com.melsadex.join.homed.stb.StaticResources;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.StringConfig;
import com.melsadex.join.homed.stb.util.DialogUtils;
import com.melsadex.join.homed.stb.util.TimeHelper;
import com.melsadex.join.homed.stb.util.ToastTools;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Line widget built on BaseLine; lineEntry, isActive, imgFetcher, titleView and TAG come from the
 * base class, and every data load here is asynchronous, so callbacks recheck activity and current
 * entry before touching views.
 */
public class VideoListLine_106 extends BaseLine {

    /**
     * Program in the lead area; it is the target of keys 1 and 2, of a p1Live click, of playback,
     * and is what ItemAdapter marks as selected.
     */
    Program activeProgram;
    Program focusedProgram;
    /**
     * p1 shows a poster item, p1Live holds the video surface and its default image, p1Pager hosts
     * a slideshow; showItems checks their visibility in that order to decide what the first list
     * entry fills.
     */
    View p1;
    View p1Live;
    RelativeLayout content_root;
    ViewGroup p1Pager;
    SlideShowHelper slideShowHelper;
    VideoSurface activeVideo;
    /**
     * Program id reported by VodPlayDataHelper; saveOffTime uses it on completion and when
     * playback stops.
     */
    String activeVideoId;
    ScrollTextViewX scrollMsg;
    TextView img_rank;
    TextView img_qr;
    TextView page_up;
    TextView page_down;
    ThemeManager.PortalLine lineConfig;
    /**
     * Fifth top program (index 4) when the line has at least five; img_rank launches it and does
     * nothing while it is null.
     */
    Program rankProgram;
    /**
     * Fourth top program (index 3); its name becomes the scrolling text and the click dialog
     * title.
     */
    Program scrollProgram;
    TextView tip_01;
    TextView tip_02;
    TextView tip_03;
    WeightGridLayout hGridView;
    WeightGridLayout vGridView;
    /**
     * Play-route choice passed to getPlayUrl: -1 means not chosen yet, playOrStopVideo sets it,
     * onError drops it from 1 to 0 for a retry, and stopPlayback resets it to -1.
     */
    int vodType = -1;
    TextView videoDefaultImageView;
    VodPlayDataHelper vodPlayDataHelper;
    /**
     * Set when VodPlayDataHelper fails to load; blocks every play attempt until the next
     * getVideoInfo clears it.
     */
    boolean isError = false;

    /**
     * 0 means the line may play; a nonzero value from setContentIdleState stops playback and keeps
     * it stopped until the delayed MSG_SET_STATE brings it back to 0.
     */
    private int idleState;
    private final int MSG_SET_STATE = 1;
    /**
     * Handles the delayed MSG_SET_STATE posted by setContentIdleState(0).
     */
    private Handler.Callback callback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SET_STATE:
                    // Applying the idle state only after the delay means a quick run of calls such
                    // as 0 then 1 never reaches this point, because setContentIdleState removes
                    // the pending message each time.
                    idleState = 0;
                    if (lineEntry != null) Log.d(TAG, "MSG set state idle " + lineEntry.parent.name + "-" + lineEntry.title + ", isPlaying=" + isPlaying);
                    SharedVideoSurfaceHost videoSurfaceHost = HostActivity.getVideoSurfaceHost();
                    // Keeps the shared surface host aligned with this line's video view before any
                    // start.
                    if (videoSurfaceHost != null && isActive()) {
                        videoSurfaceHost.syncPosition(activeVideo);
                    }
                    // isPlaying guards against a second start when the video is already running.
                    if (isActive() && !isPlaying && idleState == 0) {
                        playOrStopVideo();
                    }
                    break;
            }
            return true;
        }
    };
    /**
     * Every message of this handler goes to callback; stopPlayback clears all of its messages.
     */
    private Handler uiHandler = new WeakRefHandler(callback);
    /**
     * Helper used for VOD data, monitor info and subject lists; getVideoInfo and stopPlayback call
     * clearCallbackHandler on it before moving on.
     */
    ServiceHelper sHelper = ServiceHelper.createOneHelper();
    /**
     * True only after playOrStopVideo has handed a URL to the player; stopPlayback and the IP
     * fallback in onError set it back to false.
     */
    private boolean isPlaying = false;

    /**
     * Host for the lead poster: uses the line config's defaultImgKey when present, otherwise a
     * fixed pair of sizes.
     */
    ProgramAdapter.AdapterHost host2 = new BaseLine.BaseLineAdapterHost() {
        @Override
        public String getImgKey(int position) {
            if (lineEntry.lineConfig != null && lineEntry.lineConfig.defaultImgKey != null) {
                return lineEntry.lineConfig.defaultImgKey;
            }
            return "640x338|500x280";
        }
    };

    /**
     * Host for slideshow pages: one page per screen width, pages not focusable, name and info
     * hidden and the poster raised by 25 dp.
     */
    ProgramAdapter.AdapterHost hostSlideshow = new BaseLine.BaseLineAdapterHost() {
        @Override
        public String getImgKey(int position) {
            return "640x338|500x280";
        }

        @Override
        public int getItemLayoutId() {
            return R.layout.portal_item_program0;
        }

        @Override
        public float getPageWidth(int position) {
            return 1.0f;
        }

        @Override
        public void onItemInit(ItemHolder holder) {
            super.onItemInit(holder);
            holder.homedProgramView.setFocusable(false);
            holder.homedProgramView.setNameHeight(0);
            holder.homedProgramView.mHideInfo = true;
            holder.homedProgramView.mPosterTopOffset = StbApp.dp2px(-25);
        }
    };

    /**
     * 5 dp gap, used both between rows of vGridView and between columns of hGridView.
     */
    int ySpace = SysUtils.dp2px(5);
    SimpleDateFormat hm = new SimpleDateFormat("HH:mm:ss");


    public VideoListLine_106(Context context, int itemResId) {
        super(context, itemResId);
    }

    /**
     * Binds the views and wires their listeners; setLineEntry needs p1, p1Live, p1Pager and the
     * text views found here, so init must run first.
     */
    @Override
    protected void init() {
        super.init();
        hGridView = (WeightGridLayout) findViewById(R.id.hgrid);
        vGridView = (WeightGridLayout) findViewById(R.id.vgrid);
        // Both grids take focus on every child and return focus to the selected child first, so
        // coming back into a grid lands on the active tab or program.
        hGridView.addFocusForAllChild = true;
        hGridView.setFocusOnSelectedChildFirst(true);
        vGridView.addFocusForAllChild = true;
        vGridView.setFocusOnSelectedChildFirst(true);
        content_root = (RelativeLayout) findViewById(R.id.content_root);
        p1Live = findViewById(R.id.p1_live);
        tip_01 = (TextView) findViewById(R.id.tip_01);
        tip_02 = (TextView) findViewById(R.id.tip_02);
        tip_03 = (TextView) findViewById(R.id.tip_03);
        img_qr = (TextView) findViewById(R.id.img_qr);
        img_rank = (TextView) findViewById(R.id.img_rank);

        page_up = (TextView) findViewById(R.id.page_up);
        page_down = (TextView) findViewById(R.id.page_down);

        scrollMsg = (ScrollTextViewX) findViewById(R.id.scroll_msg);
        // Placeholder text until initScrollMsg replaces it with the fourth top program's name.
        scrollMsg.setText(StringConfig.sPlentyProgMeetDemand);
        scrollMsg.textSpace = StbApp.dp2px(80);
        scrollMsg.setFromBegin(true);
        scrollMsg.getPaint().setAntiAlias(true);
        // Yellow while unfocused and white while focused, matching the focus listener below.
        scrollMsg.setTextColor(Color.parseColor("#ffff00"));
        scrollMsg.scrollStrategy = BusinessConfig.sPortalScrollMsgStrategy;
        scrollMsg.refreshDelta = BusinessConfig.sPortalScrollMsgRefresh;
        scrollMsg.setSpeed(BusinessConfig.sPortalScrollMsgSpeed);
        scrollMsg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "scrollMsg ");
                // With no scrollProgram the dialog gets an empty title.
                DialogUtils.showPortalModelDescDialog(getContext(), scrollProgram != null ? scrollProgram.name : "");
            }
        });
        scrollMsg.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                Log.d(TAG, "scrollMsg hasFocus :" + hasFocus);
                if (hasFocus) {
                    scrollMsg.setTextColor(Color.WHITE);
                } else {
                    scrollMsg.setTextColor(Color.parseColor("#ffff00"));
                }
            }
        });

        img_rank.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "img_rank ");
                if (rankProgram != null)
                    HomedDataManager.launch(getContext(), rankProgram);
            }
        });

        page_up.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "page_up :" + vGridView.getAdapter());

                // vGridView only ever receives an ItemAdapter, which extends
                // ArrayLoopWeightGridAdapter, so the cast holds once showItems has run; before
                // that the adapter is null and the click is ignored.
                if(vGridView.getAdapter() != null) {
                    ArrayLoopWeightGridAdapter gridAdapter = (ArrayLoopWeightGridAdapter) vGridView.getAdapter();
                    gridAdapter.pageUp();
                }
            }
        });

        page_down.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "page_down :" + vGridView.getAdapter());

                if(vGridView.getAdapter() != null) {
                    ArrayLoopWeightGridAdapter gridAdapter = (ArrayLoopWeightGridAdapter) vGridView.getAdapter();
                    gridAdapter.pageDown();
                }
            }
        });

        p1Live.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Before launching, a running video saves its position and duration in seconds,
                // e.g. 125400 ms and 600000 ms become 125 and 600.
                if (activeProgram != null) {
                    if (activeVideo != null && activeVideo.isPlaying()) {
                        VodBussinessUtils.saveOffTime(String.valueOf(activeProgram.id), activeVideo.getCurrentPosition() / 1000, activeVideo.getDuration() / 1000);
                    }
                    HomedDataManager.launch(v.getContext(), activeProgram);
                }
            }
        });
        // The surface starts hidden; onLineActive makes it visible only when a surface host
        // exists.
        activeVideo = (VideoSurface) p1Live.findViewById(R.id.video);
        activeVideo.setVideoPlayStrategy(HomedDataManager.getVideoStrategy());
        activeVideo.setVisibility(View.GONE);
        videoDefaultImageView = (TextView) p1Live.findViewById(R.id.video_default_img);
        // Once prepared, the placeholder is hidden and, while the line is active, MainActivity is
        // told where the video area is.
        activeVideo.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer mp) {
                Log.d(TAG, "onPrepared " + mp);
                videoDefaultImageView.setVisibility(View.GONE);
                if (isActive()) {
                    if (activeVideo.getContext() instanceof MainActivity) {
                        ((MainActivity) activeVideo.getContext()).syncVideoHole(activeVideo);
                    }
                }
            }
        });
        activeVideo.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer mp, int what, int extra) {
                Log.d(TAG, "onError what= " + what + ", extra=" + extra);
                // When fallback is on and route 1 was in use, the player is stopped directly
                // rather than through stopPlayback, so vodType stays 0 and the next
                // playOrStopVideo keeps it instead of choosing again.
                if (BusinessConfig.sEnableIPQAMFallbackToIP) {
                    if (vodPlayDataHelper != null && vodType == 1 && isActive()) {
                        activeVideo.stopPlayback();
                        isPlaying = false;
                        vodType = 0;
                        getVideoInfo();
                        return true;
                    }
                }
                // Any other error leaves the placeholder showing; returning true in both branches
                // marks the error handled.
                showDefaultVideoImage();
                return true;
            }
        });
        activeVideo.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer mp) {
                Log.d(TAG, "onCompletion ");
                // Position 0 is saved because the program played to its end.
                VodBussinessUtils.saveOffTime(activeVideoId, 0, activeVideo.getDuration() / 1000);
                // mediaType 3 with a non-empty list moves to the next program; otherwise the same
                // program is fetched and played again.
                if (lineConfig != null && lineConfig.mediaType == 3 && programList != null && programList.size() > 0) {
                    playNextVideo();
                } else {
                    stopPlayback();
                    getVideoInfo();
                }
            }
        });
        p1 = findViewById(R.id.p1);
        p1Pager = (ViewGroup) findViewById(com.melsadex.join.ui.ext.R.id.p1_pager);
        slideShowHelper = new SlideShowHelper(p1Pager);
    }

    /**
     * Advances activeProgram through programList and restarts playback. Examples with four
     * entries: active at index 1 goes to 2, active at 3 wraps to 0, an active program not in the
     * list goes to 0, and a next entry with negative id also sends it back to 0.
     */
    private void playNextVideo() {
        int idx = programList.indexOf(activeProgram);
        if (idx < 0) {
            idx = 0;
        } else {
            idx++;
            if (idx >= programList.size()) {
                idx = 0;
            }
            if (programList.get(idx).id < 0) {
                idx = 0;
            }
        }
        activeProgram = programList.get(idx);
        stopPlayback();
        getVideoInfo();
        // Rebinding moves the selected highlight, since ItemAdapter marks the item equal to
        // activeProgram.
        vGridView.getAdapter().notifyDataSetChanged();
    }

    /**
     * Follows the line becoming active or inactive: the slideshow runs only while active, and the
     * video path attaches the surface and fetches data on activation, and stops and detaches it on
     * deactivation.
     */
    @Override
    public void onLineActive(boolean active) {
        Log.d(TAG, "onLineActive " + active + ", idleState=" + contentIdleState + ", video visibility = " + p1Live.getVisibility() + ", idleState = " + idleState);
        super.onLineActive(active);
        if (p1Pager.getVisibility() == View.VISIBLE) {
            slideShowHelper.setActive(active);
        }
        if (p1Live.getVisibility() == View.VISIBLE) {
            if (active) {
                // The program type of the last loaded VOD data is passed as a string, or "-1" when
                // nothing was loaded yet.
                activeVideo.setVideoSurfaceHost(HostActivity.getVideoSurfaceHost(), vodPlayDataHelper != null ? String.valueOf(vodPlayDataHelper.program.type) : "-1");
                if (HostActivity.getVideoSurfaceHost() != null) {
                    activeVideo.setVisibility(View.VISIBLE);
                }
                getVideoInfo();
            } else {
                // stopPlayback below removes the pending MSG_SET_STATE, so its effect of clearing
                // idleState is applied here instead of being lost.
                if (uiHandler.hasMessages(MSG_SET_STATE)) {
                    idleState = 0;
                }
                // Defaults to true for a non-MainActivity context; only then, or when MainActivity
                // reports paused, the pause media id is recorded.
                boolean pause = true;
                if (activeVideo.getContext() instanceof MainActivity) {
                    pause = ((MainActivity) activeVideo.getContext()).paused;
                }
                if (pause) {
                    if (vodPlayDataHelper != null) {
                        HostActivity.setPauseMediaId(String.valueOf(vodPlayDataHelper.program.type), vodPlayDataHelper.programId);
                    }
                }
                stopPlayback();
                // Surface host and video hole are released only after playback stopped.
                activeVideo.setVideoSurfaceHost(null, null);
                if (activeVideo.getContext() instanceof MainActivity) {
                    ((MainActivity) activeVideo.getContext()).syncVideoHole(null);
                }
            }
        }
    }

    /**
     * Keys 1 and 2 are consumed on key down while activeProgram is set, and act on it.
     * Key 1 likes only when the record is -1 and shows the already-liked text when it is 1; other
     * values are ignored, but the key is still consumed.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        Log.d(TAG, "dispatchKeyEvent: event = " + event.getAction() + " ,keycode :" + event.getKeyCode());
        if (event.getAction() == KeyEvent.ACTION_DOWN && activeProgram != null) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_1://点赞
                    int myPraiseRecord = activeProgram.my_praise_record;
                    LogHelper.d(TAG, "dispatchKeyEvent myPraiseRecord:" + myPraiseRecord);
                    if (myPraiseRecord == -1) {//点赞
                        setPraiseDegrade(1);
                    } else if (myPraiseRecord == 1) {
                        showMessage(StringConfig.sVodDetailGiveALike, null);
                    }
                    return true;
                case KeyEvent.KEYCODE_2://收藏
                    int isFavorite = activeProgram.is_favorite;
                    LogHelper.d(TAG, "dispatchKeyEvent isFavorite:" + isFavorite);
                    // A record of 1 cancels the favorite; any other value, including 0 or unknown,
                    // sets it.
                    boolean isFav = isFavorite == 1 ? false : true;
                    setFavorite(isFav);
                    return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Shows the toast only for a successful call with ret 0; a ret 7411 reply forwarded by
     * homedSetFavorite with success false updates the flag but shows nothing.
     */
    private void setFavorite(final boolean isFav) {
        homedSetFavorite(isFav, new ServiceHelper.ResponseHandlerT<BaseResponse>() {
            @Override
            public void onResponse(boolean success, BaseResponse result) {
                if (success && result.ret == 0) {
                    showFavMessage(isFav);
                }
            }
        });
    }

    /**
     * 显示收藏message
     */
    public void showFavMessage(boolean isFav) {
        if (isFav) {
            showMessage(StringConfig.sCollectSuccess, StringConfig.sFindCollectProgram);
        } else {
            showMessage(StringConfig.sCancelCollectSuccess, null);
        }
    }

    /**
     * Sets or cancels the favorite for activeProgram through the shared HomedDataManager helper;
     * the root URL is set on that helper just before the call, so it must be chosen per request.
     */
    public void homedSetFavorite(final boolean isFav, final ServiceHelper.ResponseHandlerT<BaseResponse> listener) {
        ServiceHelper helper = HomedDataManager.sHelper;
        helper.setSerializerType(ServiceHelper.SerializerType.JSON);
        String root = isFav ? HomedAPI.FAVORITE_SET : HomedAPI.FAVORITE_CANCEL;
        helper.setRootUrl(root);
        RequestParams params = new RequestParams();
        HomedDataManager.fillCommonParams(params);
        params.put("id", String.valueOf(activeProgram.id));
        helper.callServiceAsync(getContext(), params, BaseResponse.class, new ServiceHelper.ResponseHandlerT<BaseResponse>() {

            @Override
            public void onResponse(boolean success, BaseResponse result) {
                LogHelper.d(TAG, "homedSetFavorite isFav:" + isFav + " ,success:" + success + " ,activeProgram.type:" + activeProgram.type);
                // Success with ret 0, or any reply with ret 7411, counts as done; the flag is then
                // updated and the listener called.
                if ((success && result != null && result.ret == 0) || (result != null && result.ret == 7411)) {
                    int isFavorite = isFav ? 1 : 0;
                    // is_favorite changes only for types 2 and 4; for other types the listener
                    // still runs but the flag stays, so key 2 keeps sending the same request.
                    if (2 == activeProgram.type) {
                        activeProgram.is_favorite = isFavorite;
                    } else if (4 == activeProgram.type) {
                        activeProgram.is_favorite = isFavorite;
                    }
                    LogHelper.d(TAG, "homedSetFavorite isFavorite:" + activeProgram.is_favorite);
                    if (listener != null) listener.onResponse(success, result);
                }
            }
        });
        LogHelper.d(TAG, "homedSetFavorite");
    }

    /**
     * state -1 calls the cancel endpoint with no praise value; any other state calls the praise
     * endpoint with praise set to the state. This class only calls it with 1.
     */
    private void setPraiseDegrade(final int state) {
        ServiceHelper helper = ServiceHelper.getHelper();
        helper.setSerializerType(ServiceHelper.SerializerType.JSON);
        String root = state == -1 ? HomedAPI.SCORE_CANCEL_PRAISE : HomedAPI.SCORE_PRAISE;
        helper.setRootUrl(root);
        RequestParams params = new RequestParams();
        HomedDataManager.fillCommonParams(params);
        params.put("id", String.valueOf(activeProgram.id));
        if (state != -1) {
            params.put("praise", String.valueOf(state));
        }
        helper.callServiceAsync(getContext(), params, RespPraise.class, new ServiceHelper.ResponseHandlerT<RespPraise>() {

            @SuppressWarnings("deprecation")
            @Override
            public void onResponse(boolean success, RespPraise result) {
                // ret 61006 is accepted like 0 but shows the already-liked text instead of the
                // success text.
                if (success && (result.ret == 0 || result.ret == 61006)) {
                    if (state == 1) {
                        showMessage(result.ret == 0 ? StringConfig.sClickFavSuccess : StringConfig.sVodDetailGiveALike, null);
                    }
                    // Stores the new record and count, then rebinds vGridView so the praise count
                    // text refreshes.
                    if (activeProgram != null) {
                        activeProgram.my_praise_record = state;
                        activeProgram.praise_num = result.praise_num;
                        if (vGridView != null && vGridView.getAdapter() != null)
                            vGridView.getAdapter().notifyDataSetChanged();
                    }
                }
            }
        });
    }

    public void showMessage(String msg, String msg2) {
        ToastTools.showToastInfo(getContext(), msg, msg2);
    }

    /**
     * State 0 restarts a 500 ms wait before MSG_SET_STATE clears idleState and may start playback;
     * any other state is stored and stops playback at once. Removing the pending message first
     * lets each call restart the wait.
     */
    @Override
    public void setContentIdleState(int state) {
        if (lineEntry != null) Log.d(TAG, "setContentIdleState state " + state + ", " + lineEntry.parent.name + "-" + lineEntry.title);
        uiHandler.removeMessages(MSG_SET_STATE);
        if (state == 0) {
            uiHandler.sendEmptyMessageDelayed(MSG_SET_STATE, 500);
        } else {
            idleState = state;
            stopPlayback();
        }
    }

    /**
     * Prepares playback for activeProgram by type: 2 and 4 load VOD data, 9 loads monitor info, 1
     * and 3 play straight away, any other type stops playback. Does nothing without a program or
     * while the line is inactive.
     */
    private void getVideoInfo() {
        Log.d(TAG, "getVideoInfo program=" + activeProgram + ", isActive = " + isActive);
        if (activeProgram == null || !isActive) return;
        Log.d(TAG, "getVideoInfo" + " name=" + activeProgram.name + ", type=" + activeProgram.type + ", id=" + activeProgram.id + ", series_id=" + activeProgram.series_id);
        sHelper.clearCallbackHandler();
        // A new attempt clears the previous failure so playOrStopVideo can run again.
        isError = false;
        if (activeProgram.type == 2 || activeProgram.type == 4) {
            // A fresh helper per call; playOrStopVideo reads its play URL and provider id, and
            // onLineActive reads its program type and id.
            vodPlayDataHelper = new VodPlayDataHelper(activeProgram, sHelper);
            vodPlayDataHelper.load(new VodPlayDataHelper.OnDataResultListener() {
                @Override
                public void onDataResult(VodPlayDataHelper dataHelper, boolean success, String info) {
                    if (success) {
                        if (isActive) {
                            activeVideoId = vodPlayDataHelper.programId;
                            // Rechecked here because the line may have gone inactive, idle or
                            // started playing while the data loaded.
                            if (isActive() && idleState == 0 && !isPlaying && !isError) {
                                playOrStopVideo();
                            }
                        }
                    } else {
                        // Failure text replaces the placeholder image, and isError keeps later
                        // attempts from playing.
                        isError = true;
                        showVideoMsg(info);
                    }
                }
            });
        } else if (activeProgram.type == 9) {
            getMonitorInfo();
        } else if (activeProgram.type == 1) {
            if (isActive() && idleState == 0 && !isPlaying && !isError) {
                playOrStopVideo();
            }
        } else if (activeProgram.type == 3) {
            if (isActive() && idleState == 0 && !isPlaying && !isError) {
                playOrStopVideo();
            }
        } else {
            stopPlayback();
        }
    }

    /**
     * Turns the placeholder view into a message panel: error background, 26 dp white centred text.
     */
    private void showVideoMsg(CharSequence msg) {
        Log.d(TAG, "showVideoMsg " + msg);
        videoDefaultImageView.setBackgroundColor(BusinessConfig.sPortalVideoErrorBg);
        videoDefaultImageView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 26);
        videoDefaultImageView.setGravity(Gravity.CENTER);
        videoDefaultImageView.setText(msg);
        videoDefaultImageView.setTextColor(Color.WHITE);
        videoDefaultImageView.setVisibility(View.VISIBLE);
    }

    /**
     * Set by getMonitorInfo; playOrStopVideo reads its demand_url and play_token for type 9.
     */
    MonitorChannel monitorChannel;

    /**
     * Fetches the channel info for activeProgram.id and, when the reply reports success, stores it
     * and plays if the line is active, not idle and not playing; failed replies leave
     * monitorChannel as it was.
     */
    private void getMonitorInfo() {
        sHelper.setRootUrl(HomedAPI.MONITOR_GET_INFO);
        sHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
        RequestParams params = HomedDataManager.getRequestParams();
        params.put("chnlid", String.valueOf(activeProgram.id));
        sHelper.callServiceAsync(getContext(), params, MonitorChannel.class, new ServiceHelper.ResponseHandlerT<MonitorChannel>() {
            @Override
            public void onResponse(boolean success, MonitorChannel result) {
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
     * Applies a new entry: picks the lead view, styles the controls from the theme and starts the
     * data load. Lead view order: mediaType 2 or 3 gives video, template.play then overrides (2
     * video, anything else poster), and a slideshow replaces the poster only when video is hidden,
     * mediaType is not 1 or 3 and template.slideshow is above 1.
     */
    @Override
    public void setLineEntry(final LineEntry entry) {
        super.setLineEntry(entry);
        lineConfig = entry.lineConfig;
        if (p1Live instanceof RoundRelativeLayout) {
            ((RoundRelativeLayout) p1Live).mCornerRadius = StbApp.dp2px(getTheme().posterCornerRaiusDp);
        }
        {
            // p1 and p1Live share one focus config without zoom.
            FocusConfig fc = new FocusConfig(R.drawable.portal_focus_rect).zoom(0);
            initItem(p1, fc);
            p1Live.setTag(R.id.tag_focus_type, fc);
        }

        ImageView tag = (ImageView) p1Live.findViewById(R.id.tag);
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) tag.getLayoutParams();
        // Top and right margins of the tag icon both follow the theme's tagMargin.
        lp.topMargin = StbApp.dp2px(getTheme().tagMargin);
        lp.rightMargin = lp.topMargin;

        // Hidden by default; only the slideshow rule further down shows it.
        p1Pager.setVisibility(View.GONE);
        if (lineConfig != null) {
            Log.d(TAG, "setLineEntry entry = " + entry.title + ", parent= " + entry.parent.name + ", mediaType=" + lineConfig.mediaType);
            titleView.setVisibility(lineConfig.hideTitle ? View.GONE : View.VISIBLE);
            if (lineConfig.mediaType == 2 || lineConfig.mediaType == 3) {
                p1Live.setVisibility(View.VISIBLE);
                showDefaultVideoImage();
                p1.setVisibility(View.GONE);
            } else {
                p1.setVisibility(View.VISIBLE);
                p1Live.setVisibility(View.GONE);
            }
        } else {
            showDefaultVideoImage();
        }
        if (lineEntry.template != null && lineEntry.template.play != null) {
            if (lineEntry.template.play == 2) {
                p1Live.setVisibility(View.VISIBLE);
                showDefaultVideoImage();
                p1.setVisibility(View.GONE);
            } else {
                p1.setVisibility(View.VISIBLE);
                p1Live.setVisibility(View.GONE);
            }
        }
        if (p1Live.getVisibility() == View.GONE && !isRelated() && lineEntry.template != null && lineEntry.template.slideshow > 1) {
            p1.setVisibility(View.GONE);
            p1Pager.setVisibility(View.VISIBLE);
            slideShowHelper.configSlideShow(lineEntry.template);
        }
        ThemeManager.Theme theme = getTheme();

        page_up.setTypeface(theme.primaryTypeface);
        page_up.setTextColor(ResUtils.getColorList(Color.WHITE, Color.WHITE, Color.parseColor("#ffff00")));
        page_up.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.textDp24);
        page_up.setBackgroundDrawable(ResUtils.getDrawableList(theme.primaryFocusColor, theme.commonItemBgColor));

        page_down.setTypeface(theme.primaryTypeface);
        page_down.setTextColor(ResUtils.getColorList(Color.WHITE, Color.WHITE, Color.parseColor("#ffff00")));
        page_down.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.textDp24);
        page_down.setBackgroundDrawable(ResUtils.getDrawableList(theme.primaryFocusColor, theme.commonItemBgColor));

        tip_01.setTypeface(theme.primaryTypeface);
        tip_01.setTextColor(ResUtils.getColorList(theme.primaryTextFocusColor, theme.primaryTextSelectedColor, theme.primaryTextColor));
        tip_01.setBackgroundDrawable(ResUtils.getDrawableList(theme.primaryFocusColor, theme.commonItemBgColor));

        tip_02.setTypeface(theme.primaryTypeface);
        tip_02.setTextColor(ResUtils.getColorList(theme.primaryTextFocusColor, theme.primaryTextSelectedColor, theme.primaryTextColor));
        tip_02.setBackgroundDrawable(ResUtils.getDrawableList(theme.primaryFocusColor, theme.commonItemBgColor));

        tip_03.setTypeface(theme.primaryTypeface);
        tip_03.setTextColor(ResUtils.getColorList(theme.primaryTextFocusColor, theme.primaryTextSelectedColor, theme.primaryTextColor));
        tip_03.setBackgroundDrawable(ResUtils.getDrawableList(theme.primaryFocusColor, theme.commonItemBgColor));


        img_qr.setTypeface(theme.primaryTypeface);
        img_qr.setTextColor(ResUtils.getColorList(theme.primaryTextFocusColor, theme.primaryTextSelectedColor, theme.primaryTextColor));
        img_qr.setBackgroundDrawable(ResUtils.getDrawableList(theme.primaryFocusColor, theme.commonItemBgColor));

        // The QR image is optional and loaded only when the theme provides it.
        ThemeManager.ImageItem t = theme.getImgFile("portal_model_106_qr_img");
        if (t != null) {
            ThemeManager.mainTheme.loadImage(img_qr, t, SharedImageFetcher.getSharedFetcher(img_qr.getContext()));
        }

        img_rank.setTypeface(theme.primaryTypeface);
        img_rank.setTextColor(ResUtils.getColorList(Color.WHITE, Color.WHITE, Color.parseColor("#ffff00")));
        img_rank.setBackgroundDrawable(ResUtils.getDrawableList(theme.primaryFocusColor, theme.commonItemBgColor));

        scrollMsg.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.textDp24);
        scrollMsg.setBackgroundDrawable(ResUtils.getDrawableList(theme.primaryFocusColor, theme.commonItemBgColor));

        Log.d(TAG, "entry = " + entry.title + ", p1Live visibility = " + p1Live.getVisibility());

        // Data load comes last, after visibility is fixed, because showItems decides what to fill
        // from that visibility.
        refreshLineEntry();
    }

    /**
     * Shows cached top programs when hasTopPrograms returns 1; otherwise asks for an update and
     * shows it only if this line still holds the same entry when the reply arrives. A return of 0
     * also shows the empty placeholder meanwhile.
     */
    @Override
    public void refreshLineEntry() {
        final LineEntry entry = lineEntry;
        int data = entry.hasTopPrograms();
        if (data == 1) {
            showTopPrograms(entry);
        } else {
            entry.updateTopPrograms(getLabel(), getReqNum(), new Runnable() {
                @Override
                public void run() {
                    if (entry == lineEntry) {
                        showTopPrograms(entry);
                    }
                }
            });
            if (data == 0)
                showEmpty();
        }
    }

    /**
     * Wraps the view in an ItemHolder using host2 with name and info hidden; bindItem reads that
     * holder back from the view tag.
     */
    public void initItem(View view, final FocusConfig focusConfig) {
        ItemHolder holder = new ItemHolder(imgFetcher, host2, view);
        holder.homedProgramView.setNameHeight(0);
        holder.homedProgramView.mHideInfo = true;
        view.setTag(holder);
        view.setTag(R.id.tag_focus_type, focusConfig);
    }

    /**
     * Works only on views prepared by initItem, whose tag is an ItemHolder.
     */
    protected void bindItem(View p1, Program program, int position) {
        ItemHolder itemHolder = (ItemHolder) p1.getTag();
        itemHolder.bindData(program, position);
    }


    @Override
    public void setActivated(boolean activated) {
        super.setActivated(activated);
        ItemHolder.setActivatedView(p1, activated);
    }

    @Override
    public void releaseBitmaps() {
        super.releaseBitmaps();
        ItemHolder.releaseView(p1);
        slideShowHelper.releaseBitmaps();
    }

    /**
     * Requests 5 top programs for mediaType 1 or 3 and 7 otherwise.
     */
    private String getReqNum() {
        return lineConfig != null && isRelated() ? "5" : "7";
    }

    private void showL2(final Program blockItem) {
        showL2(blockItem, true);
    }

    /**
     * Makes blockItem the current tab and shows its programs. A list cached on the program is
     * reused; otherwise it is fetched once, and a failed or empty reply leaves the grid as it was.
     */
    private void showL2(final Program blockItem, final boolean resetProgram) {
        // Set before the fetch so the tab highlight moves at once and the focus handler does not
        // reload the same tab.
        currentL2 = blockItem;
        LogHelper.i(TAG + " showL2 blockItem.list :" + blockItem.program_list);
        if (blockItem.program_list == null) {
            getSubjectItems(blockItem, new ServiceHelper.ResponseHandlerT<RespSubjectProgramList>() {
                @Override
                public void onResponse(boolean success, RespSubjectProgramList result) {
                    LogHelper.i(TAG + " success :" + success + " ,result:" + result);
                    if (result != null && result.ret == 0 && result.list != null && result.list.size() > 0) {
                        blockItem.program_list = result.list;
                        LogHelper.i(TAG + " showL2 blockItem.list :" + blockItem.program_list);
                        refreshShowL2(blockItem.program_list, resetProgram);
                    }
                }
            });
        } else {
            refreshShowL2(blockItem.program_list, resetProgram);
        }
    }

    /**
     * A non-empty list goes to showItems, anything else shows the empty placeholder.
     */
    public void refreshShowL2(List<Program> program_list, boolean resetProgram) {
        if (program_list != null && program_list.size() > 0) {
            LogHelper.i(TAG + " refreshShowL2.list.size() :" + program_list.size());
            showItems(program_list, resetProgram);
        } else {
            showEmpty();
        }
    }

    /**
     * Requests the first page of up to 100 programs of the subject through the shared sHelper,
     * with the request class of VideoListLine_105.
     */
    public void getSubjectItems(Program blockItem, ServiceHelper.ResponseHandlerT<RespSubjectProgramList> callback) {
        VideoListLine_105.SubjectItemsRequest request = new VideoListLine_105.SubjectItemsRequest();
        request.accesstoken = HomedDataManager.getToken();
        request.subjectid = String.valueOf(blockItem.id);
        request.pageidx = 1;
        request.pagenum = 100;
        sHelper.setRootUrl(HomedAPI.SUBJECT_PROGRAM_GET_LIST);
        sHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
        sHelper.callServiceAsync(getContext(), request, RespSubjectProgramList.class, callback);
    }

    /**
     * Builds the tabs from the entry's data. With five or more entries, index 3 feeds the
     * scrolling text, index 4 the rank button and only indices 0 to 2 become tabs; e.g. seven
     * entries give three tabs and entries 5 and 6 are not used. With one to four entries all
     * become tabs; with none nothing changes.
     */
    private void showTopPrograms(LineEntry entry) {
        // Copied so subList below does not touch the entry's own list.
        List<Program> block_list = new ArrayList<Program>((List<Program>) entry.data);
        LogHelper.i(TAG + " showTopPrograms block_list :" + block_list.size());
        if (block_list.size() > 0) {
            if (block_list.size() >= 5) {
                Program program = block_list.get(3);
                Program program2 = block_list.get(4);

                initScrollMsg(program);

                initRankInfo(program2);
            }
            if (block_list.size() >= 5) {
                block_list = block_list.subList(0, 3);
            }
            L2MenuItemAdapter adapter = (L2MenuItemAdapter) hGridView.getAdapter();
            if (adapter == null) {
                hGridView.setAdapter(new L2MenuItemAdapter(block_list));
            } else {
                adapter.setItems(block_list);
            }
            Program blockItem = block_list.get(0);
            // Opens the first tab, which replaces the lead item and the program grid.
            showL2(blockItem);
        }
    }

    private void initRankInfo(Program program2) {
        LogHelper.i(TAG + " initRankInfo program :" + (program2 != null ? program2.desc : null));
        rankProgram = program2;
    }

    private void initScrollMsg(Program program) {
        LogHelper.i(TAG + " initScrollMsg program :" + (program != null ? program.name : null));
        scrollProgram = program;
        // Requires a non-null program; showTopPrograms only passes an element of the list.
        scrollMsg.setText(program.name);
    }


    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Dialogs from DialogUtils are cleared when the line leaves the window.
        DialogUtils.clearDialogs();
    }

    /**
     * Shows a single SpecialAction entry as placeholder; with its default type it takes the poster
     * path in showItems.
     */
    private void showEmpty() {
        List<Program> list = new ArrayList<Program>();
        list.add(new SpecialAction("暂无数据", 0, null));
        showItems(list);
    }

    private void showItems(List<Program> list) {
        showItems(list, true);
    }

    /**
     * Fills the lead area and the program grid from list, which must not be empty. A first entry
     * of type 2 or 4 switches to video, anything else to the poster, stopping playback first.
     * resetProgram false keeps the current video program, so reloading the same list does not
     * restart it.
     */
    private void showItems(List<Program> list, boolean resetProgram) {
        int endIndex = 1;// 第一项由p1显示，列表从下一项开始
        int processed = endIndex;

        if (list.get(0).type == 2
                || list.get(0).type == 4) {
            p1Live.setVisibility(View.VISIBLE);
            showDefaultVideoImage();
            p1.setVisibility(View.GONE);
        } else {
            if (isPlaying) {
                stopPlayback();
            }
            p1.setVisibility(View.VISIBLE);
            p1Live.setVisibility(View.GONE);
        }
        if (p1.getVisibility() == View.VISIBLE) {
            // The poster path always takes the first entry as activeProgram.
            activeProgram = list.get(0);
            bindItem(p1, activeProgram, 0);
        } else if (p1Live.getVisibility() == View.VISIBLE) {
            if (resetProgram) {
                if (isPlaying) {
                    stopPlayback();
                }
                activeProgram = list.get(0);
                getVideoInfo();
            }
        } else if (p1Pager.getVisibility() == View.VISIBLE) {
            // slideShow
            int endS = lineEntry.template.slideshow + endIndex;
            endS = Math.min(endS, list.size());
            // Slideshow pages take entries 1 up to template.slideshow, limited by the list size.
            slideShowHelper.showItems(imgFetcher, hostSlideshow, list.subList(endIndex, endS));
            processed = lineEntry.template.slideshow;
        }

        boolean isRelated = isRelated();
        // For mediaType 1 or 3 the grid gets the whole list, lead item included, so focusing any
        // item can move it to the lead area; otherwise it gets the entries after processed, e.g.
        // six entries give five, and an empty list when processed reaches the size.
        programList = isRelated ? list : (processed < list.size() ? list.subList(processed, list.size()) : new ArrayList<Program>());
        programList = PortalConfig.setupMore(lineEntry, programList, 5, 5);
        LogHelper.i(TAG + " showItems programList :" + programList.size());
        // The adapter is created once and refilled afterwards, so focus state of the grid survives
        // tab changes.
        ItemAdapter adapter = (ItemAdapter) vGridView.getAdapter();
        if (adapter == null) {
            vGridView.setAdapter(new ItemAdapter(programList));
        } else {
            adapter.setItems(programList);
        }
    }

    /**
     * Related mode is mediaType 1 or 3; lineConfig must be set before this is called.
     */
    private boolean isRelated() {
        return lineConfig.mediaType == 1 || lineConfig.mediaType == 3;
    }

    /**
     * Programs shown in vGridView; playNextVideo cycles through it.
     */
    List<Program> programList;

    /**
     * Program list in vertical pages without looping; focus picks the lead program in related mode
     * and click launches the program.
     */
    class ItemAdapter extends ArrayLoopWeightGridAdapter<Program> implements
            OnFocusChangeListener, View.OnClickListener {

        public ItemAdapter(Collection<Program> items) {
            super(4);
            setOrientation(ORIENTATION_VERTICAL);
            setEnableLoop(false);
            setItems(items);
        }

        @Override
        public int getYSpace() {
            return ySpace;
        }

        /**
         * Binds one program: theme colours, poster, play and praise counts, duration for types 2
         * and 4, and the selected mark when it is activeProgram. The program is stored as the view
         * tag for the focus and click handlers.
         */
        @Override
        public void bindData(View convertView, int position) {
            TextView name = (TextView) convertView.findViewById(R.id.name);
            TextView video_ext_info = (TextView) convertView.findViewById(R.id.video_ext_info);
            ImageView video_img = (ImageView) convertView.findViewById(R.id.video_img);
            TextView video_time = (TextView) convertView.findViewById(R.id.video_time);

            ThemeManager.Theme theme = getTheme();

            if (theme.isImageFocus()) {
                FocusConfig fc = new FocusConfig(R.drawable.portal_focus_rect).zoom(0);
                convertView.setTag(R.id.tag_focus_type, fc);
            }

            name.setTypeface(theme.primaryTypeface);
            name.setTextColor(ResUtils.getColorList(theme.primaryTextFocusColor, theme.primaryTextSelectedColor, theme.primaryTextColor));
            video_ext_info.setTypeface(theme.primaryTypeface);
            video_ext_info.setTextColor(ResUtils.getColorList(theme.primaryTextFocusColor, theme.primaryTextSelectedColor, theme.primaryTextColor));
            video_time.setTypeface(theme.primaryTypeface);

            convertView.setBackgroundDrawable(ResUtils.getDrawableList(theme.primaryFocusColor, theme.commonItemBgColor));

            Program data = getItem(position);
            name.setText(data.name);

            if (data.poster_list != null) {
                String defaultPic = PosterSizeConfig.map(BusinessConfig.sListPosterDefaultHorizontalImg);
                // The default horizontal poster name is passed as fallback when asking for the
                // URL; an empty result loads nothing.
                String url = data.poster_list.getUrl(true, new String[]{defaultPic});
                LogHelper.i(TAG + " data.name :" + data.name + " ,times:" + data.times + " ,type:" + data.type + " ,url :" + url + " ---" + (isRelated() && data == activeProgram) + " ,praise_num :" + data.praise_num);
                if (!TextUtils.isEmpty(url)) {
                    ImageFetcher fetcher = SharedImageFetcher.getSharedFetcher(convertView.getContext());
                    fetcher.loadImage(url, video_img);
                }
            }
            video_ext_info.setText("播放量 " + data.times + "次    点赞量 " + data.praise_num + "次");
            if (data.type == 2
                    || data.type == 4) {
                video_time.setVisibility(View.VISIBLE);
                // Duration in seconds formatted as hh:mm:ss, e.g. 3725 gives 01:02:05; zero or
                // less shows 00:00:00.
                video_time.setText(data.duration > 0 ? TimeHelper.getTime_hh_mm_ss((int) data.duration) : "00:00:00");
            } else {
                video_time.setVisibility(View.INVISIBLE);
            }
            convertView.setSelected(data == activeProgram);
            convertView.setTag(data);
        }

        @Override
        public View createView(ViewGroup parent, final int position) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.portal_item_videolistline_106, parent, false);
            view.setOnFocusChangeListener(this);
            view.setOnClickListener(this);
            return view;
        }

        /**
         * Only in related mode, on gaining focus on another program, it becomes the lead: types 2
         * and 4 load and play video, other types show the poster. Entries with id 0 or below are
         * ignored, so focus passes over them without change.
         */
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            Program program = (Program) v.getTag();
            LogHelper.i(TAG + " ItemAdapter onFocusChange :" + program.name + "  ,program != activeProgram:" + (program != activeProgram) + " ,activeProgram :" + activeProgram);
            if (hasFocus && isRelated() && (program != activeProgram)) {
                if (program.id > 0)
                    activeProgram = program;
                else return;

                if (program.type == 2
                        || program.type == 4) {
                    p1Live.setVisibility(View.VISIBLE);
                    showDefaultVideoImage();
                    p1.setVisibility(View.GONE);
                } else {
                    p1.setVisibility(View.VISIBLE);
                    p1Live.setVisibility(View.GONE);
                }
                if (p1Live.getVisibility() == View.VISIBLE) {
                    if (isPlaying) {
                        stopPlayback();
                    }
                    getVideoInfo();
                } else {
                    if (isPlaying) {
                        stopPlayback();
                    }
                    bindItem(p1, program, 0);
                }
                // Rebinding moves the selected mark to the new activeProgram.
                notifyDataSetChanged();
            }
        }

        @Override
        public void onClick(View v) {
            Program program = (Program) v.getTag();
            LogHelper.i(TAG + " ItemAdapter onClick :" + program.name);
            HomedDataManager.launch(getContext(), program);
        }
    }

    /**
     * Tab whose programs are in the grid; set by showL2 and used to mark the selected tab.
     */
    Program currentL2;

    /**
     * Tab row of the line, horizontal and without looping; focusing a tab loads its programs.
     */
    class L2MenuItemAdapter extends ArrayLoopWeightGridAdapter<Program> implements OnFocusChangeListener {

        public L2MenuItemAdapter(Collection<Program> items) {
            super(3);
            setOrientation(ORIENTATION_HORIZONTAL);
            setEnableLoop(false);
            setItems(items);
        }

        @Override
        public int getXSpace() {
            return ySpace;
        }

        @Override
        public void bindData(View convertView, int position) {
            TextView name = (TextView) convertView.findViewById(R.id.name);
            ThemeManager.Theme theme = getTheme();

            if (theme.isImageFocus()) {
                // Tabs zoom slightly on focus, unlike the grid items which do not zoom.
                FocusConfig fc = new FocusConfig(R.drawable.portal_focus_rect).zoom(0.02f);
                convertView.setTag(R.id.tag_focus_type, fc);
            }

            name.setTypeface(theme.primaryTypeface);
            name.setTextColor(ResUtils.getColorList(theme.primaryTextFocusColor, theme.primaryTextSelectedColor, theme.primaryTextColor));
            name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.textDp24);

            // Rounded background with separate focused, selected and normal colours.
            convertView.setBackgroundDrawable(ResUtils.getDrawableList(StaticResources.buildRoundRect(theme.primaryFocusColor, theme.posterCornerRaiusDp),
                    StaticResources.buildRoundRect(theme.primarySelectedColor, theme.posterCornerRaiusDp),
                    StaticResources.buildRoundRect(theme.commonItemBgColor, theme.posterCornerRaiusDp)));

            Program data = getItem(position);

            name.setText(data.name);
            LogHelper.i(TAG + " L2MenuItemAdapter data.sub_name :" + data.name + " ,data == currentL2 :" + (data == currentL2));

            convertView.setSelected(data == currentL2);

            convertView.setTag(data);
        }

        @Override
        public View createView(ViewGroup parent, final int position) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.portal_item_program_txt, parent, false);
            view.setPadding(0, 0, 0, 0);
            View icon = view.findViewById(tvkit.item.R.id.icon);
            icon.setVisibility(View.GONE);
            ((TextView) view.findViewById(R.id.name)).setGravity(Gravity.CENTER);
            view.setOnFocusChangeListener(this);
            return view;
        }

        @Override
        public boolean onUnhandledDirection(int effect) {
            return super.onUnhandledDirection(effect);
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            Program blockItem = (Program) v.getTag();
            LogHelper.i(TAG + " L2MenuItemAdapter onFocusChange :" + blockItem.name + ",currentL2 :" + (currentL2 == null ? null : currentL2.name));
            // Focusing another tab loads its list at once and rebinds the row so the selected mark
            // moves.
            if (hasFocus && blockItem != currentL2) {
                showL2(blockItem);
                notifyDataSetChanged();
            }
        }

    }

    static class SubjectInfoRequest extends BaseRequest {
        public String subjectid;
    }

    static class SubjectItemsRequest extends VideoListLine_105.SubjectInfoRequest {
        public int pageidx;
        public int pagenum;
    }

    /**
     * Uses the entry's own label id, falling back to the parent's label when the entry has none.
     */
    protected String getLabel() {
        if (lineEntry.label == null) {
            return String.valueOf(lineEntry.parent.label.id);
        } else {
            return String.valueOf(lineEntry.label.id);
        }
    }

    /**
     * 播放或停止视频
     */
    protected void playOrStopVideo() {
        // Starts playback of activeProgram when the line is active, not idle and without error,
        // otherwise stops it. A running video is left alone, and a null URL leaves isPlaying
        // false.
        if (activeVideo == null) return;
        Log.d(TAG, "playOrStopVideo isActive = " + isActive + ", idleState = " + idleState + ", isError=" + isError + ",activeProgram.extend_content :" + (activeProgram != null ? activeProgram.extend_content : null));
        if (isActive && idleState == 0 && !isError) {
            // Early return keeps repeated calls from restarting the running video.
            if (activeVideo.isPlaying()) {
                return;
            }
            activeVideo.setVisibility(View.VISIBLE);
            showDefaultVideoImage();
            // Offsets derive from 4 dp; at a density giving 4 px the rect is (-4, -4, 8, 8).
            int offset = StbApp.dp2px(4);
            activeVideo.setVideoBoundsOffset(new Rect(-offset, -offset, offset * 2, offset * 2));
            if (activeProgram != null) {
                String videoUrl = null;
                if (activeProgram.type == 2
                        || activeProgram.type == 4) {
                    // With fallback on, the route is chosen once per playback, 1 when IPQAM is
                    // available else 0, and kept so the onError switch to 0 holds; without
                    // fallback it is read anew on each call.
                    if (BusinessConfig.sEnableIPQAMFallbackToIP) {
                        if (vodType == -1) {
                            vodType = HomedDataManager.isIPQAMAvailable() ? 1 : 0;
                        }
                    } else {
                        vodType = HomedDataManager.getVodType();
                    }
                }
                if (activeProgram.type == 2 && vodPlayDataHelper != null) {
                    videoUrl = vodPlayDataHelper.getPlayUrl(vodType, null);
                } else if (activeProgram.type == 4 && vodPlayDataHelper != null) {
                    videoUrl = vodPlayDataHelper.getPlayUrl(vodType, null);
                } else if (activeProgram.type == 1) {
                    // Type 1 builds a live URL from the program's own url with a fixed token
                    // string.
                    videoUrl = HomedDataManager.buildLivePlayUrl(activeProgram.url, activeProgram.id + "", "DUMMYTOKENLIVE");
                } else if (activeProgram.type == 9) {
                    // Type 9 needs monitorChannel from getMonitorInfo; it is only reached through
                    // that reply or a later call after it.
                    videoUrl = HomedDataManager.buildLivePlayUrl(monitorChannel.demand_url, activeProgram.id + "", monitorChannel.play_token);
                } else if (activeProgram.type == 3) {
                    // Type 3 reads extendurl from the program's extend_content JSON; a parse
                    // failure leaves no URL and nothing plays.
                    JSONObject json = null;
                    try {
                        json = new JSONObject(activeProgram.extend_content);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    String url = json != null ? json.optString("extendurl") : null;
                    if (!TextUtils.isEmpty(url)) {
                        videoUrl = url;
                        // A value starting with "playur" is cut after its first '=', e.g.
                        // "playurl=abc" becomes "abc".
                        if (videoUrl.startsWith("playur")) {
                            videoUrl = videoUrl.substring(videoUrl.indexOf("=") + 1);
                        }
                    }
                }
                Log.d(TAG, "playOrStopVideo url = " + videoUrl);
                if (videoUrl != null) {
                    if (HomedDataManager.showVGateTag()) { // 播放添加图标水印
                        ImageView v = (ImageView) p1Live.findViewById(R.id.tag2);
                        v.setImageDrawable(videoUrl.contains("dvb2IP://") ? StaticResources.tag_dvb : StaticResources.tag_ip);
                    }
                    activeVideo.setVideoURI(Uri.parse(videoUrl));
                    activeVideo.start();
                    if (vodPlayDataHelper != null) {
                        StaticResources.setWatermark(activeVideo, vodPlayDataHelper.getProviderId()); // add water mark
                    }
                    // Marked playing right after start, before onPrepared, so other callers skip a
                    // second start.
                    isPlaying = true;
                    StbApp.setMediaPlayingState(true);
                }
            }
        } else {
            // Any blocked condition (inactive, idle or error) stops playback instead.
            stopPlayback();
        }
    }

    /**
     * Shows the placeholder: a drawable from commonOp(2) first, else the themed "poster_default"
     * tag when it is still loading, else the default poster. Text is cleared so a message from
     * showVideoMsg does not stay.
     */
    private void showDefaultVideoImage() {
        Drawable drawable = (Drawable) StbApp.sApp.mOpApp.commonOp(2);
        String tag = "poster_default";
        if (drawable == null) {
            if (StaticResources.tagHost.getDrawable(tag) instanceof ImageWorker.AsyncDrawable) {
                StaticResources.setTagForView(tag, videoDefaultImageView);
            } else {
                videoDefaultImageView.setBackgroundDrawable(StaticResources.getPosterDefault());
            }
        } else {
            videoDefaultImageView.setBackgroundDrawable(drawable);
        }
        videoDefaultImageView.setText(null);
        videoDefaultImageView.setVisibility(View.VISIBLE);
    }

    private void stopPlayback() {
        if (lineEntry != null) Log.d(TAG, "stopPlayback " + lineEntry.parent.name + "-" + lineEntry.title);
        // Pending callbacks and all handler messages, MSG_SET_STATE included, are dropped on every
        // call, even when nothing is playing.
        sHelper.clearCallbackHandler();
        uiHandler.removeCallbacksAndMessages(null);
        if (isPlaying) {
            // Saves position and duration in seconds before the player is stopped, since both are
            // read from it.
            VodBussinessUtils.saveOffTime(activeVideoId, activeVideo.getCurrentPosition() / 1000, activeVideo.getDuration() / 1000);
            boolean pause = true;
            if (activeVideo.getContext() instanceof MainActivity) {
                pause = ((MainActivity) activeVideo.getContext()).paused;
            }
            // releaseAsync is set to the opposite of MainActivity's paused flag; for other
            // contexts paused counts as true, so release is not asynchronous.
            activeVideo.setOption("releaseAsync", String.valueOf(!pause));
            activeVideo.stopPlayback();
            activeVideo.setVisibility(View.INVISIBLE);
            // Resets the route so the next playback chooses it again.
            vodType = -1;
            showDefaultVideoImage();
            StbApp.setMediaPlayingState(false);
        }
        // Cleared in every case so the next getVideoInfo or idle message may start playback.
        isPlaying = false;
    }


}
