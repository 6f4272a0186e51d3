// Stand-in for ijkplayer (tv.danmaku.ijk.media:ijkplayer-java, served by no registry; its native
// decoders are not built here): the members HuanMediaPlayer calls.
package tv.danmaku.ijk.media.player;

import android.content.Context;
import android.media.MediaDataSource;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.Map;

import tv.danmaku.ijk.media.player.misc.IMediaDataSource;
import tv.danmaku.ijk.media.player.misc.ITrackInfo;

/** An IMediaPlayer over the platform's MediaPlayer. */
public class AndroidMediaPlayer implements IMediaPlayer {
    protected final MediaPlayer player = new MediaPlayer();
    private String dataSource;

    @Override public void setDisplay(SurfaceHolder sh) { player.setDisplay(sh); }
    @Override public void setDataSource(Context context, Uri uri) throws IOException { dataSource = uri.toString(); player.setDataSource(context, uri); }
    @Override public void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException { dataSource = uri.toString(); player.setDataSource(context, uri, headers); }
    @Override public void setDataSource(FileDescriptor fd) throws IOException { player.setDataSource(fd); }
    @Override public void setDataSource(String path) throws IOException { dataSource = path; player.setDataSource(path); }

    @Override
    public void setDataSource(final IMediaDataSource source) {
        player.setDataSource(new MediaDataSource() {
            @Override public int readAt(long position, byte[] buffer, int offset, int size) throws IOException { return source.readAt(position, buffer, offset, size); }
            @Override public long getSize() throws IOException { return source.getSize(); }
            @Override public void close() throws IOException { source.close(); }
        });
    }

    @Override public String getDataSource() { return dataSource; }
    @Override public void prepareAsync() { player.prepareAsync(); }
    @Override public void start() { player.start(); }
    @Override public void stop() { player.stop(); }
    @Override public void pause() { player.pause(); }
    @Override public void setScreenOnWhilePlaying(boolean screenOn) { player.setScreenOnWhilePlaying(screenOn); }
    @Override public int getVideoWidth() { return player.getVideoWidth(); }
    @Override public int getVideoHeight() { return player.getVideoHeight(); }
    @Override public boolean isPlaying() { return player.isPlaying(); }
    @Override public void seekTo(long msec) { player.seekTo((int) msec); }
    @Override public long getCurrentPosition() { return player.getCurrentPosition(); }
    @Override public long getDuration() { return player.getDuration(); }
    @Override public void release() { player.release(); }
    @Override public void reset() { player.reset(); }
    @Override public void setVolume(float leftVolume, float rightVolume) { player.setVolume(leftVolume, rightVolume); }
    @Override public int getAudioSessionId() { return player.getAudioSessionId(); }

    @Override
    public MediaInfo getMediaInfo() {
        MediaInfo info = new MediaInfo();
        info.mMediaPlayerName = "android";
        info.mVideoDecoder = info.mAudioDecoder = "HW";
        return info;
    }

    @Override public void setLogEnabled(boolean enable) { }
    @Override public boolean isPlayable() { return true; }
    /**
     * Each setOn...Listener here wraps the given listener in a lambda without a null check. A null
     * listener therefore throws NullPointerException when its event fires. The library instead
     * stores the listener and skips a null one when notifying.
     */
    @Override public void setOnPreparedListener(final OnPreparedListener l) { player.setOnPreparedListener(mp -> l.onPrepared(this)); }
    @Override public void setOnCompletionListener(final OnCompletionListener l) { player.setOnCompletionListener(mp -> l.onCompletion(this)); }
    @Override public void setOnBufferingUpdateListener(final OnBufferingUpdateListener l) { player.setOnBufferingUpdateListener((mp, p) -> l.onBufferingUpdate(this, p)); }
    @Override public void setOnSeekCompleteListener(final OnSeekCompleteListener l) { player.setOnSeekCompleteListener(mp -> l.onSeekComplete(this)); }
    @Override public void setOnVideoSizeChangedListener(final OnVideoSizeChangedListener l) { player.setOnVideoSizeChangedListener((mp, w, h) -> l.onVideoSizeChanged(this, w, h, 1, 1)); }
    @Override public void setOnErrorListener(final OnErrorListener l) { player.setOnErrorListener((mp, what, extra) -> l.onError(this, what, extra)); }
    @Override public void setOnInfoListener(final OnInfoListener l) { player.setOnInfoListener((mp, what, extra) -> l.onInfo(this, what, extra)); }

    @Override
    public void setOnTimedTextListener(final OnTimedTextListener l) {
        player.setOnTimedTextListener((mp, text) -> l.onTimedText(this, text == null ? null : new IjkTimedText(text.getBounds(), text.getText())));
    }

    @Override public void setAudioStreamType(int streamtype) { player.setAudioStreamType(streamtype); }
    @Override public void setKeepInBackground(boolean keepInBackground) { }
    @Override public int getVideoSarNum() { return 1; }
    @Override public int getVideoSarDen() { return 1; }
    @Override public void setWakeMode(Context context, int mode) { player.setWakeMode(context, mode); }
    @Override public void setLooping(boolean looping) { player.setLooping(looping); }
    @Override public boolean isLooping() { return player.isLooping(); }

    @Override
    public ITrackInfo[] getTrackInfo() {
        MediaPlayer.TrackInfo[] tracks = player.getTrackInfo();
        ITrackInfo[] out = new ITrackInfo[tracks.length];
        for (int i = 0; i < tracks.length; i++) {
            final MediaPlayer.TrackInfo t = tracks[i];
            out[i] = new ITrackInfo() {
                @Override public int getTrackType() { return t.getTrackType(); }
                @Override public String getLanguage() { return t.getLanguage(); }
                @Override public String getInfoInline() { return t.toString(); }
            };
        }
        return out;
    }

    @Override public void setSurface(Surface surface) { player.setSurface(surface); }
}
