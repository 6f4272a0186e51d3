/*
 * Declares the player contract that MediaPlayerFactory returns and MediaPlayerProvider drives, so
 * callers can swap implementations without changing their code. A caller sets a data source and a
 * display, calls prepareAsync, and learns of readiness, buffering, size changes, errors, info,
 * seek and completion events and subtitle text through the nested listener interfaces it
 * registers. Beyond transport controls it covers track selection, decoder choice, string
 * properties keyed by an integer, and several mode switches whose meanings rest with each
 * implementation.
 */
package com.melsadex.join.mediaplayer;

import android.content.Context;
import android.net.Uri;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public interface IMediaPlayer {

	void setDataSource(Context context, Uri uri) throws IOException;

	void setDataSource(Context c, Uri uri, Map<String, String> headers) throws IOException;

	void setDataSource(String path) throws IOException;

    void setSurface(Surface surface);

	int getAudioSessionId();

	void prepareAsync() throws IllegalStateException, IOException;

	void release();

	void reset();

	void setOnPreparedListener(OnPreparedListener listener);

	void setOnBufferingUpdateListener(OnBufferingUpdateListener listener);

	void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener);

	void setOnErrorListener(OnErrorListener listener);

	void setOnInfoListener(OnInfoListener listener);

	void setOnSeekCompleteListener(OnSeekCompleteListener listener);

	void setOnCompletionListener(OnCompletionListener listener);

	void setOnSubtitleUpdateListener(OnSubtitleUpdateListener listener);

	int getVideoWidth();

	int getVideoHeight();

	long getCurrentPosition();

	long getDuration();

	boolean isPlaying();

	void pause();

	void start();
	
	void stop();

	void stop(int arg);

	/**
	 * Two overloads take an int or a long position; MediaPlayerProvider parses its seek parameter
	 * as a long.
	 */
	void seekTo(int time);

	void seekTo(long time);

	boolean isLooping();

	void setLooping(boolean b);

    void setAudioStreamType(int streamType);
    
    void setScreenOnWhilePlaying(boolean b);
    
    void setDisplay(SurfaceHolder shAreaSurface);
    
    void setDisplayRange(int left, int top, int right, int bottom);
    
    void setVolume(float left, float right);

	void setVodServer(String name, int f);

	/**
	 * Properties are keyed by an integer op and carried as strings; MediaPlayerProvider passes its
	 * parsed op and raw value parameters here.
	 */
	void setProp(int op, String value);
	
	String getProp(int op);


	public interface OnPreparedListener {
		void onPrepared(IMediaPlayer mp);
	}

	public interface OnSeekCompleteListener {
		void onSeekComplete(IMediaPlayer mp);
	}

	public interface OnCompletionListener {
		void onCompletion(IMediaPlayer mp);
	}

	public interface OnBufferingUpdateListener {
		void onBufferingUpdate(IMediaPlayer mp, int percent);
	}

	public interface OnVideoSizeChangedListener {
		void onVideoSizeChanged(IMediaPlayer mp, int width, int height);
	}

	/**
	 * Both error and info listeners return a boolean; MediaPlayerProvider returns true from
	 * onError and false from onInfo.
	 */
	public interface OnErrorListener {
		boolean onError(IMediaPlayer mp, int what, int extra);
	}

	public interface OnInfoListener {
		boolean onInfo(IMediaPlayer mp, int what, int extra);
	}

	/**
	 * An implementer must still provide the inherited three-argument onInfo; this overload adds an
	 * extra string.
	 */
	public interface OnExtInfoListener extends OnInfoListener {
		boolean onInfo(IMediaPlayer mp, int what, int extra, String ext);
	}

	public interface OnSubtitleUpdateListener {
		void onSubtitleUpdate(IMediaPlayer mp, String text);
	}

	void setSameVideoSwitch(boolean on, int delay);

	void setFreezeMode(int mode);
	
	long getStartTime();
	
	long getEndTime();

	long getPresentTime();
	
	void setPlayType(int type);

	boolean setPlayMode(int mode);

	int getPlayMode();
	
	void setKeepLastFrame(boolean enabled);

	long getVideoCachedDuration();

	List<Integer> getAudioTracks();

	void setAudioTrack(int index);

	String getAudioTrackDesc();

	void selectSubtitleTrack(int index);

	void deselectSubtitleTrack(int index);

	List<Integer> getSubtitleTracks();

	String getSubtitleTrackDesc();

	List<String> getSubtitleTrackDescList();

	List<String> getAudioTrackDescList();

	void setUseSoftDecoder(boolean soft);

	void setUseSoftDecoderFor(String codtFamilyName, boolean soft);

	void setGeneralListener(Object listener);

	String getExtData(String param);

	public boolean setLiveDataSource(String data);

}
