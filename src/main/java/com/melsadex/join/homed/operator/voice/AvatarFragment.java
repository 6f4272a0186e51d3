/*
 * Plays a stream obtained from a remote service. On resume it posts the access token as JSON to
 * the new_conn endpoint; the reply supplies stream_url and session_id, and the stream plays full
 * screen in a VideoSurface. The session id is published through BaseAIVoiceHandler as
 * "avatar_session_id". On pause it clears that option, sends close_conn with the session id and
 * stops playback. A playback error or completion finishes the activity.
 */
package com.melsadex.join.homed.operator.voice;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import cn.melsadex.android.fragment.BaseFragment;

import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.HostActivity;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.util.LayoutBuilder;
import com.melsadex.join.mediaplayer.VideoSurface;
import com.melsadex.join.plugin.BaseAIVoiceHandler;
import com.melsadex.join.protocol.a7.ServiceHelper;
import com.melsadex.join.topway.homed.live.Messager;

public class AvatarFragment extends BaseFragment {
    static final String TAG = "AvatarFragment";
    String host = "http://203.0.113.23:12390";
    String path_new = host + "/avatar/new_conn", path_close = host + "/avatar/close_conn";
    /**
     * One helper serves both endpoints, and setRootUrl changes the target of later calls, so
     * onResume sets path_new again before each request.
     */
    ServiceHelper mHelper = ServiceHelper.createOneHelper();
    protected VideoSurface mVideoSurface;
    /**
     * Reply payload of the last successful new_conn; a non-null value tells onPause that a session
     * needs closing.
     */
    Data mData;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        LayoutBuilder lb = new LayoutBuilder(context, FrameLayout.class);

        mVideoSurface = new VideoSurface(context);
        mVideoSurface.setVideoPlayStrategy(HomedDataManager.getVideoStrategy());
        mVideoSurface.setScaleType(0);
        // Uses the app's tip for the error codes, falling back to a message with extra. The
        // activity is finished, and returning true marks the error as handled.
        mVideoSurface.setOnErrorListener((player, what, extra) -> {
            String msg = StbApp.sApp.mOpApp.getPlayErrorTipByCode(what, extra);
            if(msg == null)
                msg = "播放异常：" + extra;
            Log.d(TAG, "onError what = " + what + ", extra = " + extra + ", msg = " + msg);
            Messager.show(msg, 3000);
            getActivity().finish();
            return true;
        });
        mVideoSurface.setOnCompletionListener(player -> {
            getActivity().finish();
        });

        lb.add(mVideoSurface, true).layout(-1, -1);

        return (View) lb.rootView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onResume() {
        super.onResume();
        // The surface is attached to the activity's video host before any stream is set.
        mVideoSurface.setVideoSurfaceHost(HostActivity.getVideoSurfaceHost(), null);
        mHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
        mHelper.setContentType("application/json");
        mHelper.setRootUrl(path_new);
        Data data = new Data();
        data.accesstoken = HomedDataManager.getToken();
        mHelper.callServiceAsync(StbApp.sApp, data, RespData.class, (s, respData) -> {
            Log.d(TAG, "new_conn onResponse success = " + s + ", result = " + respData);
            // The reply may arrive after onPause, which only closes a session when mData was set,
            // so this branch is what closes a late session.
            if(!isResumed()) {
                // Paused before the reply came: a session it opened is closed instead of played.
                if(respData != null && respData.data != null) {
                    mHelper.setRootUrl(path_close);
                    data.session_id = respData.data.session_id;
                    mHelper.callServiceAsync(StbApp.sApp, data, RespData.class, (c, closeData) -> {
                        Log.d(TAG, "close_conn onResponse success = " + c + ", result = " + closeData);
                    });
                }
                return;
            }
            // A missing reply, payload or stream URL finishes the activity and shows ret_msg when
            // a reply exists, otherwise a generic message.
            if(respData == null || respData.data == null || TextUtils.isEmpty(respData.data.stream_url)) {
                Log.d(TAG, "onResponse result failed = " + respData);
                getActivity().finish();
                Messager.show(respData != null? respData.ret_msg: "获取播放地址失败",5000);
                return;
            }
            mData = respData.data;
            BaseAIVoiceHandler.get().setOption("avatar_session_id", mData.session_id);
            playStreamUrl();
        });
    }

    /**
     * Requires mData with a non-empty stream_url, which the check in onResume guarantees.
     */
    private void playStreamUrl() {
        mVideoSurface.setVideoURI(Uri.parse(mData.stream_url));
        mVideoSurface.start();
        StbApp.setMediaPlayingState(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause mData = " + mData);
        if(mData != null) {
            BaseAIVoiceHandler.get().setOption("avatar_session_id", null);
            // Both endpoint and content type are set again because the helper is shared with the
            // open request.
            mHelper.setRootUrl(path_close);
            mHelper.setContentType("application/json");
            Data data = new Data();
            data.accesstoken = HomedDataManager.getToken();
            data.session_id = mData.session_id;
            mHelper.callServiceAsync(StbApp.sApp, data, RespData.class, (s, respData) -> {
                Log.d(TAG, "close_conn onResponse success = " + s + ", result = " + respData);
            });
        }
        mVideoSurface.stopPlayback();
        mVideoSurface.setVideoSurfaceHost(null, null);
        StbApp.setMediaPlayingState(false);
    }

    /**
     * JSON reply shape for both endpoints: a return code, its message and the payload.
     */
    static class RespData {
        public int ret;
        public String ret_msg;
        public Data data;
    }

    /**
     * Used both as the request body (token, session id) and as the reply payload (stream URL,
     * session id).
     */
    static class Data {
        public String accesstoken;
        public String stream_url;
        public String session_id;

        @Override
        public String toString() {
            // The token is masked so logging this object does not print it.
            return "Data{" +
                    "accesstoken='" + (accesstoken == null ? null : "***") + '\'' +
                    ", session_id='" + session_id + '\'' +
                    ", stream_url='" + stream_url + '\'' +
                    '}';
        }
    }
}
