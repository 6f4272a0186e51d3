/*
 * Turns a PlayDvbMessageBody into a Play protobuf message and sends it with sendPingBack. Both
 * protobuf builders are static and reused, so each report clears them first, and buildVideoStream
 * returns the shared video-stream builder itself. Most fields are copied only when isInvalid
 * returns false. The preview and H.265 flags are always set, and video-stream values overwrite
 * some earlier ones. The new-user flag comes from comparing the message's access token with the
 * one kept by AccessTokenStore.
 */
package com.ixrerix.dvblive.player.util;

import android.content.Context;
import android.text.TextUtils;

import cn.ixrerix.dvblivesdk.android.Base;
import cn.ixrerix.dvblivesdk.android.Play;
import cn.ixrerix.dvblivesdk.android.SiHorizontal;
import cn.ixrerix.dvblivesdk.android.VideoStream;

import com.ixrerix.dvblive.base.SdkInitManager;
import com.ixrerix.dvblive.base.utils.PingBackUtils;
import com.ixrerix.dvblive.player.protobuf.data.PlayDvbMessageBody;
import com.ixrerix.dvblive.player.protobuf.data.VideoStreamMessageBody;
import com.ixrerix.dvblive.player.protobuf.rule.PlayType;

/**
 * 继承基础参数获取类
 */
public class PlayPingBackUtils extends PingBackUtils {

    private static VideoStream.Builder videoStreamBuilder = VideoStream.newBuilder();//视频流参数
    private static Play.Builder playBuilder = Play.newBuilder();//播放参数

    /**
     * 发送直播播放埋点
     */
    public static void sendPlayPingBack(Context context, PlayDvbMessageBody playMessageBody, long headerSeq, long ppplike) {
        // Passes a null user id to buildSiHorizontal.
        sendPlayPingBackForUser(context, playMessageBody, headerSeq, ppplike, null);
    }

    /**
     * 发送直播播放埋点
     *
     * @param userID          需要添加userID的时候传入
     */
    public static void sendPlayPingBackForUser(Context context, PlayDvbMessageBody playMessageBody, long headerSeq, long ppplike, String userID) {

        // A null body sends nothing.
        if (playMessageBody == null) {
            return;
        }
        //基础参数
        Base.Builder baseBuilder = getBaseBuilder("1.2.61", headerSeq);

        // playBuilder is initialised statically and never set to null in this class, so clear() is
        // the usual path; it removes fields left over from the previous report.
        if (playBuilder == null) {
            playBuilder = Play.newBuilder();
        } else {
            playBuilder.clear();
        }

        //判断是否新用户
        boolean isNewUser = false;

        String accessTokenFromPlayMessage = playMessageBody.getAccesstoken();

        // A non-empty token that differs from the stored one is saved and flags a new user, so the
        // next report with the same token is not flagged. An empty token never flags.
        if (!TextUtils.isEmpty(accessTokenFromPlayMessage)) {

            String accessToken = AccessTokenStore.loadAccessToken(context);

            if (!TextUtils.equals(accessTokenFromPlayMessage, accessToken)) {
                //save the new accessToken.
                AccessTokenStore.saveAccessToken(context, accessTokenFromPlayMessage);

                isNewUser = true;
            }

        }

        // realtime gets ppplike, or getErrorInt() when ppplike is 0 or negative; for example
        // ppplike -1 reports the error value. A valid getRealTime() below overrides it.
        playBuilder.setBase(baseBuilder)
                .setSihorizontal(buildSiHorizontal(isNewUser, userID))
                .setPt(PingBackUtils.getValue(playMessageBody.getPlayType()))
                .setVt(PingBackUtils.getValue(playMessageBody.getVideoType()))//视频类型
                .setRealtime(ppplike <= 0 ? getErrorInt() : ppplike);

        if (!isInvalid(playMessageBody.getPlayDuration())) {
            playBuilder.setPl(playMessageBody.getPlayDuration());//播放时长
        }
        if (!isInvalid(playMessageBody.getBlockType())) {
            playBuilder.setBt(playMessageBody.getBlockType());//卡顿类型
        }
        if (!isInvalid(playMessageBody.getBlockDuration())) {
            playBuilder.setBm(playMessageBody.getBlockDuration());//卡顿时长
        }
        if (playMessageBody.getVideoStreamMessageBody() != null) {
            playBuilder.setVideostream(buildVideoStream(playMessageBody.getVideoStreamMessageBody()));//视频流参数
        }
        if (!isInvalid(playMessageBody.getDuration())) {
            playBuilder.setTl(playMessageBody.getDuration());
        }
        if (!isInvalid(playMessageBody.getPlayOrder())) {
            playBuilder.setPo(playMessageBody.getPlayOrder());//播放顺序
        }
        if (!isInvalid(playMessageBody.getCodeRate())) {
            playBuilder.setCra(playMessageBody.getCodeRate());//码率
        }

        if (!isInvalid(playMessageBody.getTrit())) {
            playBuilder.setTrit(playMessageBody.getTrit());
        }
        // This overrides the realtime value set from ppplike above.
        if (!isInvalid(Long.valueOf(playMessageBody.getRealTime()))) {
            playBuilder.setRealtime(playMessageBody.getRealTime());
        }
        if (!isInvalid(playMessageBody.getPchange())) {
            playBuilder.setPchange(playMessageBody.getPchange());
        }
        if (!isInvalid(playMessageBody.getExtinfo())) {
            playBuilder.setExtinfo(playMessageBody.getExtinfo());
        }
        if (!isInvalid(playMessageBody.getAccesstoken())) {
            playBuilder.setAccesstoken(playMessageBody.getAccesstoken());
        }
        if (!isInvalid(playMessageBody.getContentid())) {
            playBuilder.setContentid(playMessageBody.getContentid());
            PlayerLog.warn("PlayPingBackUtils", "playMessageBody.getContentid()=" + playMessageBody.getContentid());
        }
        if (!isInvalid(playMessageBody.getStreamtype())) {
            playBuilder.setStreamtype(playMessageBody.getStreamtype());
        }


        // Always set, with no validity check.
        playBuilder.setIsexperi(playMessageBody.getIsPreview());
        playBuilder.setIsh265(playMessageBody.getIsH265());

        VideoStreamMessageBody videoStreamMessageBody;

        // Video-stream values overwrite the access token, content id and extinfo set above from
        // the play body, and supply mediainfo, which has no other source.
        if ((videoStreamMessageBody = playMessageBody.getVideoStreamMessageBody()) != null) {
            PlayerLog.warn("PlayPingBackUtils", "videoStreamMessageBody.getContentId()=" + videoStreamMessageBody.getContentId());

            playBuilder.setAccesstoken(PingBackUtils.getValue(videoStreamMessageBody.getAccessToken()));
            playBuilder.setContentid(PingBackUtils.getValue(videoStreamMessageBody.getContentId()));
            playBuilder.setMediainfo(PingBackUtils.getValue(videoStreamMessageBody.getMediaInfo()));
            playBuilder.setExtinfo(PingBackUtils.getValue(videoStreamMessageBody.getExtraInfo()));

        }

        // Only the resume-after-block play type sends with the flag set to true.
        if (playMessageBody.getPlayType() == PlayType.RESUME_AFTER_BLOCK) {
            sendPingBack(playBuilder.build(), true);

        } else {
            sendPingBack(playBuilder.build(), false);
        }

    }


    /**
     * 构建SiHorizontal参数
     */
    private static SiHorizontal.Builder buildSiHorizontal(boolean isNewUser, String userID) {

        SiHorizontal.Builder siBuilder = SiHorizontal.newBuilder();

        // Falls back to "_" when no unique device id is available.
        String deviceMacAddr = TextUtils.isEmpty(SdkInitManager.getInstance().getUniqueDeviceId()) ? "_" : SdkInitManager.getInstance().getUniqueDeviceId();

        // All values except newuser, gitvdc and userid are fixed literals, and region is
        // lowercased to "chn". newuser is 1 for a new user and getErrorInt() otherwise.
        siBuilder.setHmci("28")
                .setHmcn("JSRHYW")
                .setRegion("CHN".toLowerCase())
                .setNewuser(isNewUser ? 1 : getErrorInt())
                .setGitvdc(deviceMacAddr)
                .setPtype(2);
        if (!isInvalid(userID)) {
            siBuilder.setUserid(userID);
        }
        return siBuilder;
    }


    /**
     * 设置视频流参数
     */
    private static VideoStream.Builder buildVideoStream(VideoStreamMessageBody videoStreamMessageBody) {

        if (videoStreamMessageBody == null) {
            return null;
        }

        // Clears the fields from the previous call, since the same builder instance is returned
        // each time and attached to playBuilder.
        videoStreamBuilder.clear();

        if (!isInvalid(videoStreamMessageBody.getContentId())) {
            videoStreamBuilder.setCc(videoStreamMessageBody.getContentId());
        }

        return videoStreamBuilder;

    }
}
