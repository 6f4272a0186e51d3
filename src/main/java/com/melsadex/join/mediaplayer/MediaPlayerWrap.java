/*
 * Adapts the platform MediaPlayer to the AbstractMediaPlayer API. Most calls forward directly to
 * one internal MediaPlayer created in the constructor. Each platform callback is re-raised to the
 * matching base-class listener, with this wrapper rather than the platform player as the source.
 * On prepared, initPlay refreshes the audio and subtitle language fields before the outer listener
 * runs, so that listener sees current track data. Track listing and selection need API 16, where
 * TrackInfo exists; on older releases the lists come back empty and the selection calls do
 * nothing.
 */
package com.melsadex.join.mediaplayer;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MediaPlayerWrap extends AbstractMediaPlayer {
	
	/**
	 * The one platform player this wrapper owns; it is created in the constructor and not
	 * reassigned in this class, so it cannot be used after release().
	 */
	MediaPlayer mMediaPlayer;
	
	public MediaPlayerWrap(){
		
		mMediaPlayer = new MediaPlayer();
		
		// The listener fields are read when each callback fires, not when it is registered, so
		// listeners set after construction still receive events.
		mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){
			@Override
			public void onPrepared(MediaPlayer mp) {
				// Runs before the outer listener, so mAudioInfo and both lists are already filled
				// when onPrepared reaches the caller.
				initPlay();
				
				if (mOnPreparedListener != null)
					mOnPreparedListener.onPrepared(MediaPlayerWrap.this);
			}
		});
		
		mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){

			@Override
			public void onCompletion(MediaPlayer mp) {
				if (mOnCompletionListener != null)
					mOnCompletionListener.onCompletion(MediaPlayerWrap.this);
			}
			
		});
		
		mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener(){

			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// With no outer listener this returns false, which tells MediaPlayer the error was
				// not handled; MediaPlayer then goes on to call its completion listener.
				if (mOnErrorListener!=null)
					return mOnErrorListener.onError(MediaPlayerWrap.this, what, extra);
				else
					return false;
			}
		});
		
		mMediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener(){

			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				if (mOnBufferingUpdateListener!=null)
					mOnBufferingUpdateListener.onBufferingUpdate(MediaPlayerWrap.this, percent);
			}
		});
		
		mMediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener(){

			@Override
			public void onVideoSizeChanged(MediaPlayer mp, int width,
					int height) {
				if (mOnVideoSizeChangedListener!=null)
					mOnVideoSizeChangedListener.onVideoSizeChanged(  MediaPlayerWrap.this,width,height);
				
			}
		});
		
		mMediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener(){
			@Override
			public boolean onInfo(MediaPlayer mp, int what, int extra) {
				if (mOnInfoListener!=null)
					return mOnInfoListener.onInfo(MediaPlayerWrap.this, what, extra);
				else
					return false;
			}
		});
	}
	
	protected void initPlay(){
		
		// Cleared first so that preparing a new source neither keeps the old languages nor appends
		// to the old lists.
		mAudioInfo = "";
		mSubtitleInfo = "";
		mAudioInfoList.clear();
		mSubtitleInfoList.clear();
		
		if (Build.VERSION.SDK_INT>=16){
			List<Integer> audioTracks = getAudioTracks();
			if (audioTracks.size()>0){
				// The default audio language is that of the lowest-index audio track: for tracks
				// [video, audio "eng", audio "fra"], index 1 gives "eng".
				mAudioInfo = mMediaPlayer.getTrackInfo()[audioTracks.get(0)].getLanguage();
			}
			try{		
				MediaPlayer.TrackInfo[] trackInfo = mMediaPlayer.getTrackInfo();
				for (int i=0;i<trackInfo.length;i++){
					if ( trackInfo[i].getTrackType()==MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO){
						 // A space is appended to each language. Entries keep track order, so the
						 // n-th entry matches the n-th index from getAudioTracks.
						 mAudioInfoList.add(trackInfo[i].getLanguage() + " "); 
					}
					else if (trackInfo[i].getTrackType()==MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT){
						 // Timed-text entries line up with getSubtitleTracks in the same way.
						 mSubtitleInfoList.add(trackInfo[i].getLanguage() + " "); 
					}
				}
			}catch (Throwable t){
				t.printStackTrace();
			}
			
		}
		
	}

	
	public long getCurrentPosition(){
		return mMediaPlayer.getCurrentPosition();
	}
    public boolean isPlaying(){
		return mMediaPlayer.isPlaying();
	}
    public long getDuration(){
		return mMediaPlayer.getDuration();
	}
    public void seekTo(int seek){
		mMediaPlayer.seekTo(seek);
	}
    public void prepareAsync()
			throws IllegalStateException, IOException{
		mMediaPlayer.prepareAsync();
	}
    public void setDataSource(String path)
            throws IOException{
		mMediaPlayer.setDataSource(path);
	}
	@Override
	public void setDataSource(Context ctx, Uri uri)  throws IOException{
		mMediaPlayer.setDataSource(ctx,uri);
	}
    public void pause(){
		mMediaPlayer.pause();
	}
    public void start(){
		mMediaPlayer.start();
	}
    public void stop(){
		mMediaPlayer.stop();
	}
	/**
	 * peer is ignored; this behaves exactly like stop().
	 */
	public void stop(int peer){
		mMediaPlayer.stop();
	}
    public void release(){
    	// The player is reset before release, and after this call none of this wrapper's methods
    	// can be used.
    	mMediaPlayer.reset();
		mMediaPlayer.release();
	}
    public void setDisplay(SurfaceHolder surfaceView){
		mMediaPlayer.setDisplay(surfaceView);
	}
    @Override
	public void setSurface(Surface surface) {
    	mMediaPlayer.setSurface(surface);
	}
	public void setAudioStreamType(int type){
		mMediaPlayer.setAudioStreamType(type);
	}
	public void reset  (){
		mMediaPlayer.reset();
    }
    public boolean isLooping(){
    	return mMediaPlayer.isLooping();
    }
    @Override
	public void setLooping(boolean looping) {
    	mMediaPlayer.setLooping(looping);
	}
	@Override
	public int getPlayMode() {
		// Play modes are not supported: getPlayMode always reports 0, and setPlayMode always
		// returns false.
		return 0;
	}
	@Override
	public boolean setPlayMode(int playMode) {
		return false;
	}
	/**
	 * track is an index into the full getTrackInfo() array, as returned by getAudioTracks, not a
	 * position among the audio tracks alone.
	 */
	public void setAudioTrack(int track){
		if (Build.VERSION.SDK_INT>=16){
			mMediaPlayer.selectTrack(track);
			mAudioInfo = mMediaPlayer.getTrackInfo()[track].getLanguage();
		}
	}
	/**
	 * Returns indexes into the full track array: for [video, audio, timedtext, audio] the result
	 * is [1, 3]. The list is empty below API 16 or if reading the tracks fails.
	 */
	public List<Integer> getAudioTracks(){
		List<Integer> list = new ArrayList<Integer>();
		if (Build.VERSION.SDK_INT>=16){
			try{
				MediaPlayer.TrackInfo[] trackInfoArray = mMediaPlayer.getTrackInfo();
				for (int i=0;i<trackInfoArray.length;i++){
					if (trackInfoArray[i].getTrackType()==MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO)
						list.add(i);
				}
			}catch(Throwable t){
				t.printStackTrace();
			}
		}
		return list;
	}

	/**
	 * setPlayType, setProp and setUseSoftDecoder have no effect in this player, and getProp always
	 * returns null.
	 */
	@Override
	public void setPlayType(int playType) {
		
	}

	@Override
	public String getProp(int op) {
		return null;
	}

	@Override
	public void setProp(int op, String val) {
		
	}

	@Override
	public void setUseSoftDecoder(boolean useSoftDecoder) {
		
	}

	@Override
	public void setDataSource(Context ctx, Uri uri,
			Map<String, String> headers) throws IOException {
		// Headers need API 14; on older releases they are dropped and only ctx and uri are passed.
		if (Build.VERSION.SDK_INT>=14)
			mMediaPlayer.setDataSource(ctx,uri,headers);
		else
			mMediaPlayer.setDataSource(ctx,uri);
	}

	@Override
	public void setScreenOnWhilePlaying(boolean on) {
		mMediaPlayer.setScreenOnWhilePlaying(on);
	}

	@Override
	public int getVideoWidth() {
		return mMediaPlayer.getVideoWidth();
	}

	@Override
	public int getVideoHeight() {
		return mMediaPlayer.getVideoHeight();
	}

	@Override
	public List<Integer> getSubtitleTracks() {
		// Works like getAudioTracks but collects timed-text track indexes.
		List<Integer> list = new ArrayList<Integer>();
		if (Build.VERSION.SDK_INT>=16){
			try{
				MediaPlayer.TrackInfo[] trackInfoArray = mMediaPlayer.getTrackInfo();
				for (int i=0;i<trackInfoArray.length;i++){
					if (trackInfoArray[i].getTrackType()==MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT)
						list.add(i);
				}
			}catch(Throwable t){
				t.printStackTrace();
			}
		}
		return list;
	}

	@Override
	public void selectSubtitleTrack(int track) {
		if (Build.VERSION.SDK_INT>=16){
			mMediaPlayer.selectTrack(track);
			mSubtitleInfo = mMediaPlayer.getTrackInfo()[track].getLanguage();
		}
	}

	@Override
	public void deselectSubtitleTrack(int track) {
		if (Build.VERSION.SDK_INT>=16){
			mMediaPlayer.deselectTrack(track);
			// Cleared whatever index was passed, because only one subtitle language is tracked.
			mSubtitleInfo = "";
		}
	}

	@Override
	public void setVolume(float left, float right){
		mMediaPlayer.setVolume(left, right);
	}
	
	@Override
	public int getAudioSessionId() {
		return mMediaPlayer.getAudioSessionId();
	}

	
}
