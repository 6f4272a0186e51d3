/*
 * Adapts the package's MediaPlayer to the AbstractMediaPlayer interface. The constructor creates
 * the player and registers a message listener that turns numeric player message codes into calls
 * on the inherited error, info, completion and prepared listeners. Callers store a URL through
 * setDataSource and a target through setSurface or setDisplay before prepareAsync, which opens the
 * stream with the current play type. Playback control then forwards to the player, while a local
 * flag tracks the playing state and the surface holder's keep-screen-on setting follows start,
 * stop and release.
 */
package com.melsadex.join.homed.media;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.melsadex.join.mediaplayer.AbstractMediaPlayer;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public class HomedPlayerWrap extends AbstractMediaPlayer {

    static final String TAG = HomedPlayerWrap.class.getSimpleName();
    MediaPlayer mMediaPlayer;
    Surface surface;
    SurfaceHolder surfaceHolder;
    String url;

    /**
     * Kept locally rather than read back from the player: start and seekTo set it, while pause,
     * both stop forms, release and reset clear it.
     */
    boolean isPlaying = false;

    public HomedPlayerWrap(){
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setOnPlayerMessageListener(new MediaPlayer.OnPlayerMessageListener() {

            // Runs for each message from the player; arguments pass through unchanged except for
            // code 5222, and codes without a case are only logged.
            @Override
            public void onMessage(int what,int otp,String s) {
                Log.d(TAG,"onMessage what = " + what + ", otp="+otp+",s="+s);
                // Native player message codes mapped to the listener callbacks
                switch (what) {
                    // Both codes reach the error listener with the message code as what and otp as
                    // the extra value.
                    case 5203:
                    case 5225:
                        // Each listener is checked for null because callers may leave any of them
                        // unset, in which case the event is dropped.
                        if (mOnErrorListener != null) {
                            mOnErrorListener.onError(HomedPlayerWrap.this, what,otp);
                        }
                        break;
                    case 5222:
                        if (mOnInfoListener != null) {
                            // 702 once otp reaches 100, otherwise 701
                            int info_what = (otp==100)?702:701;
                            mOnInfoListener.onInfo(HomedPlayerWrap.this,info_what,otp);
                        }
                        break;
                    case 5210:
                        if (mOnCompletionListener != null) {
                            mOnCompletionListener.onCompletion(HomedPlayerWrap.this);
                        }
                        break;
                    case 5202:
                        if (mOnPreparedListener != null) {
                            mOnPreparedListener.onPrepared(HomedPlayerWrap.this);
                        }
                        break;
                }
            }
        });
    }


    @Override
    public long getCurrentPosition() {
        return mMediaPlayer.getCurrentPosition();
    }

    @Override
    public boolean isPlaying(){
        return isPlaying;
    }



    @Override
    public long getPresentTime() {
        return mMediaPlayer.getPresentTime();
    }

    @Override
    public long getStartTime(){
        return mMediaPlayer.getStartTime();
    }

    @Override
    public long getEndTime() {
        return mMediaPlayer.getEndTime();
    }

    @Override
    public long getDuration() {
        return mMediaPlayer.getDuration();
    }
    /**
     * A seek marks the wrapper as playing, so isPlaying reports true afterwards even if playback
     * was paused before the seek.
     */
    @Override
    public void seekTo(long seek) {
        mMediaPlayer.seek(seek);
        isPlaying = true;

    }

    /**
     * Same effect on the playing flag as the long overload.
     */
    @Override
    public void seekTo(int seek) {

        mMediaPlayer.seek(seek);
        isPlaying = true;
    }

    /**
     * Opens nothing unless a URL is set and at least one of surface or surfaceHolder is present,
     * and a direct Surface takes precedence over the holder's surface. Readiness is not signalled
     * here but later, through message 5202 in the constructor's listener.
     */
    @Override
    public void prepareAsync() throws IllegalStateException, IOException {
        if(url!=null) {
            if(surface!=null || surfaceHolder!=null) {
                if (surface != null) {
                    mMediaPlayer.open(url, surface, playType);
                } else {
                    mMediaPlayer.open(url, surfaceHolder.getSurface(), playType);
                }
            }

            // A non-null holder means open was already called above; the screen is kept on from
            // the moment of opening as well as in start.
            if(surfaceHolder!=null){
                surfaceHolder.setKeepScreenOn(true);
            }

        }
    }

    @Override
    public void setDataSource(String path) throws IOException {
        // Only stored; the stream is not opened until prepareAsync.
        this.url = path;

    }

    @Override
    public void setDataSource(Context context, Uri uri) throws IOException {
        this.url = uri.toString();
    }

    /**
     * The headers are ignored; only the URI's string form is kept as the URL.
     */
    @Override
    public void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException {
        this.url = uri.toString();
    }

    @Override
    public void setAudioStreamType(int streamtype) {

    }

    @Override
    public void setAudioTrack(int track) {

    }

    @Override
    public List<Integer> getAudioTracks() {
        return null;
    }

    @Override
    public List<Integer> getSubtitleTracks() {
        return null;
    }

    @Override
    public void selectSubtitleTrack(int index) {

    }

    @Override
    public void deselectSubtitleTrack(int index) {

    }

    @Override
    public void setLooping(boolean looping) {

    }

    @Override
    public void setScreenOnWhilePlaying(boolean screenOn) {

    }

    @Override
    public int getVideoWidth() {
        return 0;
    }

    @Override
    public int getVideoHeight() {
        return 0;
    }

    @Override
    public boolean isLooping() {
        return false;
    }

    @Override
    public void pause() {
        mMediaPlayer.pause();
        isPlaying = false;
    }

    @Override
    public void start() {
        mMediaPlayer.play();
        isPlaying = true;
        if(surfaceHolder!=null) surfaceHolder.setKeepScreenOn(true);

    }

    /**
     * Passes the caller's peer value through to the player instead of any handle of its own.
     */
    @Override
    public void stop(int peer) {
        mMediaPlayer.stop(peer);
        isPlaying = false;
        if(surfaceHolder!=null) surfaceHolder.setKeepScreenOn(false);

    }

    @Override
    public void stop(){
        mMediaPlayer.stop();
        isPlaying = false;
        if(surfaceHolder!=null) surfaceHolder.setKeepScreenOn(false);
    }

    @Override
    public void setVolume(float leftVolume, float rightVolume) {

    }

    @Override
    public void release() {
        mMediaPlayer.release();
        isPlaying = false;
        if(surfaceHolder!=null) surfaceHolder.setKeepScreenOn(false);
    }

    @Override
    public void reset() {

        // Closes the current stream on the player, whereas release tears the player down.
        mMediaPlayer.close();
        isPlaying = false;
    }


    /**
     * Defaults to 3 and is read only by prepareAsync, so setPlayType must be called before it to
     * affect the open call.
     */
    private int playType = 3;
    @Override
    public void setPlayType(int type) {
        this.playType = type;
    }

    @Override
    public String getProp(int op) {
        return null;
    }

    @Override
    public void setProp(int op, String val) {

    }

    @Override
    public void setDisplay(SurfaceHolder sh) {
        this.surfaceHolder = sh;
    }

    @Override
    public void setSurface(Surface surface) {
        this.surface = surface;
    }

    @Override
    public int getPlayMode() {
        // The play mode is the player's speed value, read back directly.
        return mMediaPlayer.getSpeed();
    }

    @Override
    public boolean setPlayMode(int speed) {
        // Returns true whatever the outcome of setSpeed.
        mMediaPlayer.setSpeed(speed);
        return true;
    }

    @Override
    public void setUseSoftDecoder(boolean soft) {

    }
}
