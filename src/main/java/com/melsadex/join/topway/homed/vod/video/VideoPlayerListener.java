/*
 * Contract that a video player implements for the VOD screens. It covers starting a URL at a given
 * start position and transport controls such as pause, stop, seek, trick play and rate changes. It
 * also covers position and duration queries, volume and display layout, and hooks for previews,
 * ads and mark info. A controller registers a VideoPlayerControlListener to receive state codes
 * back.
 */
package com.melsadex.join.topway.homed.vod.video;

import android.graphics.Rect;

import com.melsadex.join.homed.lib.data.MarkInfo;
import com.melsadex.join.homed.lib.data.ad.AdListResp;
import com.melsadex.join.homed.lib.data.media.Video;

public interface VideoPlayerListener {

    public void setVideoPlayerControlListener(VideoPlayerControlListener listener);

    public boolean start(String videoUrl,String vodName, long startPosition);
    public void setPlayState(int state);
    public int getPlayState();

    public boolean playOrPause();

    public void pause();

    public void replay();

    public void stop();

    public int volumeAdd();

    public int volumeMin();

    public void setProgramFlag(int flag);

    public void seek(long time);

    public long backward();

    public long backwardUp();

    public long fastward();

    public long fastwardUp();

    public long getCurrentPosition();

    public long getDuration();

    public float getPlayRate();

    /**
     * The voice fragment treats a false return as trick play being unsupported and shows a
     * message.
     */
    public boolean setPlayRate(float rate);

    public void setDisplay(Rect frame);

    public void setVolume(float leftVolume, float rightVolume);

    public void onDestroy();

    public void restartOriginVideo(long playTime);

    public void scheduleErrorRetry(long millis, final int msg);

    public boolean isSeeking();

    public void setMarkInfo(MarkInfo markInfo);

    Video.PreviewMediaInfo getPlayingPreview();

    AdListResp.AdItem getPlayingAd();

    void playPreview(Video.PreviewMediaInfo adInfo);
    void replayWithStartOrEnd(boolean seekStart);

    void setSameVideoSwitch(boolean isSwitch, int position);

    boolean isPlayingAd();

    String getProp(int id);
}
