/*
 * Plays one video component inside a portal card, showing channel, event and time info and a
 * placeholder TextView that doubles as an error banner. Playback runs only while the widget is
 * active, idle and its activity is resumed, and the active, idle and resume callbacks all funnel
 * into playOrStop, as does data rebinding. The prepared counter gates playback: 0 means not
 * prepared, 1 means an authorization request is pending, and 2 means a URL can be resolved. The
 * URL comes from the authorization reply, then a live channel lookup, then the component's own
 * url.
 */
package com.melsadex.join.homed.stb.component.widget;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.DeviceCompatibilityUtils;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.HostActivity;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.StringConfig;
import com.melsadex.join.homed.stb.component.DataHelper;
import com.melsadex.join.homed.stb.component.ds.AuthResponse;
import com.melsadex.join.homed.stb.component.ds.VideoComponent;
import com.melsadex.join.homed.stb.util.TimeHelper;
import com.melsadex.join.mediaplayer.IMediaPlayer;
import com.melsadex.join.mediaplayer.SharedVideoSurfaceHost;
import com.melsadex.join.mediaplayer.VideoSurface;
import com.melsadex.join.protocol.a7.ServiceHelper;
import com.melsadex.join.topway.homed.live.LiveApp;
import com.melsadex.join.topway.homed.live.datasource.AbsChannel;
import com.melsadex.join.topway.homed.live.datasource.AbsEPGEvent;
import com.melsadex.join.topway.homed.live.datasource.ChannelDataSource;
import com.melsadex.join.ui.ext.R;

import java.util.Date;

public class ComponentVideoWidget extends BaseComponentWidget<VideoComponent> {
    public VideoSurface activeVideo;
    /**
     * Preparation state shared by playOrStop and prepare: 0 idle, 1 waiting for the auth_source
     * reply, 2 ready. It is reset to 0 whenever playback stops or data is rebound, so the next
     * play runs authorization again.
     */
    int prepared = 0;
    protected TextView videoDefaultImageView;
    TextView time;
    TextView event;
    TextView channel;
    View infoWrap;
    /**
     * Reply from auth_source; when set, its url takes precedence in getPlayUrl. It is cleared at
     * the start of each prepare so an earlier reply is not reused.
     */
    AuthResponse authResponse;

    public ComponentVideoWidget(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.cmpt_video, this);
        DeviceCompatibilityUtils.fixViewHeightForMitv4(this);

        activeVideo = (VideoSurface) findViewById(R.id.video);
        activeVideo.setVideoPlayStrategy(HomedDataManager.getVideoStrategy());

        videoDefaultImageView = (TextView) findViewById(R.id.video_default_img);

        time = (TextView) findViewById(R.id.time);
        event = (TextView) findViewById(R.id.event);
        channel = (TextView) findViewById(R.id.channel);
        // The info block is the channel label's parent, so hiding it hides channel, event and time
        // together.
        infoWrap = (View) channel.getParent();

        activeVideo.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer mp) {
                Log.d(TAG, "onPrepared " + mp + ", width =" + activeVideo.getWidth() + ", height="
                        + activeVideo.getHeight());
                // The first frame is ready, so the placeholder or error text is removed; the
                // surface host only follows this view's position while the widget is active.
                clearDefaultImage();
                SharedVideoSurfaceHost host = HostActivity.getVideoSurfaceHost();
                if (host != null && isActive) {
                    host.syncPosition(activeVideo);
                }
            }
        });

        activeVideo.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer mp) {
                Log.d(TAG, "onCompletion");
            }
        });

        activeVideo.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            public boolean onError(IMediaPlayer mp, int what, int extra) {
                Log.d(TAG, "onError what = " + what + ", extra = " + extra);
                // The operator app is asked for a tip matching the error codes; when it has none,
                // a generic message carrying the what code is used.
                String msg = StbApp.sApp.mOpApp.getPlayErrorTipByCode(what, extra);
                if (TextUtils.isEmpty(msg))
                    msg = "视频播放异常, 错误码 " + what;
                showVideoMsg(msg);
                // Playback stops but prepared stays at 2, so a later playOrStop call retries the
                // same URL without authorizing again.
                activeVideo.stopPlayback();
                return true;
            }
        });

        if (HomedDataManager.isDvbPlayer())
            activeVideo.setOnInfoListener(new IMediaPlayer.OnInfoListener() {
                public boolean onInfo(IMediaPlayer mp, int what, int extra) {
                    // -2: DVB signal lost, 2: picture is showing
                    if (-2 == what) {
                        showVideoMsg(StringConfig.sDvbSignalLost);
                    } else if (2 == what) {
                        videoDefaultImageView.setVisibility(View.GONE);
                    }
                    return false;
                }
            });
    }

    @Override
    protected void updateData() {
        super.updateData();
        mCornerRadius = StbApp.dp2px(theme.posterCornerRaiusDp);
        time.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.textDp18);
        event.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.textDp26);
        channel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.textDp26);

        // Post details fill the info block only when both the post and its author exist; otherwise
        // it stays hidden until getPlayUrl fills it for a live channel.
        if (mComponent.post != null && mComponent.post.author != null) {
            channel.setText(mComponent.post.author.name);
            event.setText(mComponent.post.name);
            time.setText(mComponent.post.desc);
            infoWrap.setVisibility(VISIBLE);
        } else
            infoWrap.setVisibility(GONE);

        // Rebinding data resets preparation and re-evaluates playback, so a component bound while
        // already active, idle and resumed starts at once.
        prepared = 0;
        playOrStop();
    }

    private void prepare() {
        // Only state 0 starts preparation, so repeated playOrStop calls while a reply is pending
        // do not send a second request.
        if (prepared != 0)
            return;
        authResponse = null;
        // The shared surface host is attached with the media type before any URL is set.
        activeVideo.setVideoSurfaceHost(HostActivity.getVideoSurfaceHost(), mComponent.video.type());
        if (mComponent.video.auth_source != null) {
            // Marked pending before the request so the reply can be checked against this state.
            prepared = 1;
            DataHelper.callDS(serviceHelper, getContext(), mComponent.video.auth_source,
                    AuthResponse.class, new ServiceHelper.ResponseHandlerT<AuthResponse>() {

                        @Override
                        public void onResponse(boolean success, AuthResponse result) {
                            if (success) {
                                // A reply is dropped unless the widget is still waiting for it,
                                // for example after playback stopped and prepared went back to 0.
                                if (prepared != 1)
                                    return;
                                authResponse = result;
                                prepared = 2;
                                playOrStop();
                            } else {
                                // Failure returns to 0 and shows the not-found message; nothing
                                // retries until the next state change calls playOrStop.
                                prepared = 0;
                                showVideoMsg(StringConfig.sVodError404);
                            }
                        }
                    });
        } else {
            // With no auth source there is nothing to wait for; playOrStop re-enters with prepared
            // 2 and goes straight to playback, so prepare is not called again.
            prepared = 2;
            playOrStop();
        }
    }

    private void showVideoMsg(CharSequence msg) {
        Log.d(TAG, "showVideoMsg " + msg);
        // The placeholder is restyled as centred white text on the error background and made
        // visible.
        videoDefaultImageView.setBackgroundColor(BusinessConfig.sPortalVideoErrorBg);
        videoDefaultImageView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 26);
        videoDefaultImageView.setGravity(Gravity.CENTER);
        videoDefaultImageView.setText(msg);
        videoDefaultImageView.setTextColor(Color.WHITE);
        videoDefaultImageView.setVisibility(View.VISIBLE);
    }

    public void clearDefaultImage() {
        videoDefaultImageView.setVisibility(View.GONE);
    }

    @Override
    protected void onActiveChange(boolean isActive) {
        super.onActiveChange(isActive);
        // On deactivation playOrStop runs first to stop a video that is still playing, then
        // preparation is reset so a later activation authorizes again.
        if (!isActive) {
            playOrStop();
            prepared = 0;
        } else {
            // On activation, a video already playing is reported to the host as the paused media
            // and the surface host is detached; prepare attaches it again.
            if (activeVideo.isPlaying())
                HostActivity.setPauseMediaId(mComponent.video.type(), mComponent.video.id);
            activeVideo.setVideoSurfaceHost(null, null);
        }
        playOrStop();
    }

    @Override
    protected void onIdleChange(boolean isIdle) {
        super.onIdleChange(isIdle);
        playOrStop();
    }

    @Override
    protected void onActivityResumeChange(boolean activityResumed) {
        super.onActivityResumeChange(activityResumed);
        playOrStop();
    }

    protected void playOrStop() {
        // All three flags must hold to play; losing any one stops a playing video and resets
        // preparation.
        if (isActive && isIdle && activityResumed) {
            if (mComponent == null)
                return;
            // Until prepared reaches 2 only preparation runs; prepare calls back here once ready,
            // either at once or from the auth reply.
            if (prepared != 2) {
                prepare();
                return;
            }
            String url = getPlayUrl();
            // An empty resolved URL falls back to the component url; if that is empty too, the
            // not-found message is shown instead of playing.
            if (TextUtils.isEmpty(url))
                url = mComponent.video.url;
            if (TextUtils.isEmpty(url)) {
                showVideoMsg(StringConfig.sVodError404);
                return;
            }

            activeVideo.setVideoURI(Uri.parse(url));
            activeVideo.start();
        } else if (activeVideo.isPlaying()) {
            activeVideo.stopPlayback();
            prepared = 0;
        }
    }

    private String getPlayUrl() {
        // The authorization reply wins over every other source.
        if (authResponse != null)
            return authResponse.url;
        // type 4: live channel
        if (mComponent.video.type == 4) {
            AbsChannel chn;
            // A live video without live details plays the last merged live channel; otherwise the
            // channel is looked up by the video id.
            if (mComponent.video.live == null) {
                chn = HomedDataManager.getLastMergedLiveChannel();
            } else {
                ChannelDataSource cds = LiveApp.getInstance().dataSourceManager.getChannelSource();
                chn = cds.getChannelByID(mComponent.video.id);
            }
            if (chn == null) {
                Log.d(TAG, "Can't find channel by id " + mComponent.video.id);
                return null;
            }
            // Resolving a live channel also refreshes the info block with the channel name and the
            // present EPG event.
            channel.setText(chn.getChannelName());
            AbsEPGEvent event = LiveApp.getInstance().dataSourceManager.getEpgSource()
                    .getPresentEvent(chn);
            if (event != null) {
                this.event.setText(event.getName());
                // Start and end times go on two lines using TimeHelper.formatter_h; with no
                // present event both texts are cleared.
                time.setText(String.format("%s\n%s",
                        TimeHelper.formatter_h.format(new Date(event.getStartTime())),
                        TimeHelper.formatter_h.format(new Date(event.getEndTime()))));
            } else {
                this.event.setText(null);
                time.setText(null);
            }
            infoWrap.setVisibility(VISIBLE);

            // The IP stream URL is used unless the DVB player is configured, in which case the URI
            // from buildDvbLiveUri(0, 0) is returned.
            if (!HomedDataManager.isDvbPlayer())
                return chn.getIPPlayUrl();
            else
                return chn.buildDvbLiveUri(0, 0);
        }
        return mComponent.video.url;
    }
}
