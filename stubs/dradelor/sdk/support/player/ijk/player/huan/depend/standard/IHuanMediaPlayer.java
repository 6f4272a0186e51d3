// Stand-in for the ES SDK's player layer (vendor code no registry serves): what the first-commit
// player files call, written from their calls.
package dradelor.sdk.support.player.ijk.player.huan.depend.standard;

import android.content.Context;
import android.net.Uri;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.Map;

public interface IHuanMediaPlayer {
    void setDisplay(SurfaceHolder sh);
    void setDataSource(Context context, Uri uri) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException;
    void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException;
    void setDataSource(FileDescriptor fd) throws IOException, IllegalArgumentException, IllegalStateException;
    void setDataSource(String path) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException;
    String getDataSource();
    void prepareAsync() throws IllegalStateException;
    void start() throws IllegalStateException;
    void stop() throws IllegalStateException;
    void pause() throws IllegalStateException;
    void setScreenOnWhilePlaying(boolean screenOn);
    int getVideoWidth();
    int getVideoHeight();
    boolean isPlaying();
    void seekTo(long msec) throws IllegalStateException;
    long getCurrentPosition();
    long getDuration();
    void release();
    void reset();
    void setVolume(float leftVolume, float rightVolume);
    int getAudioSessionId();
    HuanMediaInfo getMediaInfo();
    void setLogEnabled(boolean enable);
    boolean isPlayable();
    void setOnPreparedListener(OnPreparedListener listener);
    void setOnCompletionListener(OnCompletionListener listener);
    void setOnBufferingUpdateListener(OnBufferingUpdateListener listener);
    void setOnSeekCompleteListener(OnSeekCompleteListener listener);
    void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener);
    void setOnErrorListener(OnErrorListener listener);
    void setOnInfoListener(OnInfoListener listener);
    void setOnTimedTextListener(OnTimedTextListener listener);
    void setAudioStreamType(int streamtype);
    void setKeepInBackground(boolean keepInBackground);
    int getVideoSarNum();
    int getVideoSarDen();
    void setWakeMode(Context context, int mode);
    void setLooping(boolean looping);
    boolean isLooping();
    IHuanTrackInfo[] getTrackInfo();
    void setSurface(Surface surface);
    void setDataSource(IHuanMediaDataSource mediaDataSource);

    interface OnLoadLibraryListener {
        void onLibraryLoadSuccess();

        void onLibraryLoadError(String message);
    }

    interface OnPreparedListener {
        void onPrepared(IHuanMediaPlayer mp);
    }

    interface OnCompletionListener {
        void onCompletion(IHuanMediaPlayer mp);
    }

    interface OnBufferingUpdateListener {
        void onBufferingUpdate(IHuanMediaPlayer mp, int percent);
    }

    interface OnSeekCompleteListener {
        void onSeekComplete(IHuanMediaPlayer mp);
    }

    interface OnVideoSizeChangedListener {
        void onVideoSizeChanged(IHuanMediaPlayer mp, int width, int height, int sarNum, int sarDen);
    }

    interface OnErrorListener {
        boolean onError(IHuanMediaPlayer mp, int what, int extra);
    }

    interface OnInfoListener {
        boolean onInfo(IHuanMediaPlayer mp, int what, int extra);
    }

    interface OnTimedTextListener {
        void onTimedText(IHuanMediaPlayer mp, HuanTimedText text);
    }
}
