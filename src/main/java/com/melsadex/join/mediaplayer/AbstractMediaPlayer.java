/*
 * Holds the callbacks and track descriptions shared by player implementations, and gives default
 * behaviour for the optional parts of IMediaPlayer. Each setter only stores its listener in a
 * protected field, which subclasses read when they raise events; nothing here calls a listener.
 * The long-based time and seek methods route to the int-based getCurrentPosition, getDuration and
 * seekTo that subclasses supply. Optional features do nothing and return fixed values such as 0,
 * false, -1 or null until a subclass overrides them.
 */
package com.melsadex.join.mediaplayer;

import java.util.ArrayList;
import java.util.List;

abstract public class AbstractMediaPlayer implements IMediaPlayer {

	protected OnPreparedListener mOnPreparedListener;
	protected OnCompletionListener mOnCompletionListener;
	protected OnBufferingUpdateListener mOnBufferingUpdateListener;
	protected OnVideoSizeChangedListener mOnVideoSizeChangedListener;
	protected OnErrorListener mOnErrorListener;
	protected OnSeekCompleteListener mOnSeekCompleteListener;
	protected OnInfoListener mOnInfoListener;
	protected OnSubtitleUpdateListener mOnSubtitleUpdateListener;

	/**
	 * These start empty rather than null, so the getters below return a usable value before a
	 * subclass fills them in.
	 */
	protected String mAudioInfo = "";
	protected String mSubtitleInfo = "";
	protected List<String> mAudioInfoList = new ArrayList<String>();
	protected List<String> mSubtitleInfoList = new ArrayList<String>();
	
	@Override
	public void setOnPreparedListener(OnPreparedListener listener) {
		mOnPreparedListener = listener;
	}

	@Override
	public void setOnCompletionListener(OnCompletionListener listener) {
		mOnCompletionListener = listener;
	}

	@Override
	public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
		mOnBufferingUpdateListener = listener;
	}

	@Override
	public void setOnVideoSizeChangedListener(
			OnVideoSizeChangedListener listener) {
		mOnVideoSizeChangedListener = listener;
	}

	@Override
	public void setOnErrorListener(OnErrorListener listener) {
		mOnErrorListener = listener;
	}

	@Override
	public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
		mOnSeekCompleteListener = listener;
	}

	@Override
	public void setOnInfoListener(OnInfoListener listener) {
		mOnInfoListener = listener;
	}

	@Override
	public void setGeneralListener(Object listener) {
	}

	@Override
	public String getAudioTrackDesc() {
		return mAudioInfo;
	}

	@Override
	public String getSubtitleTrackDesc() {
		return mSubtitleInfo;
	}
	
	/**
	 * Returns the field itself, not a copy, so a caller that changes the list changes the state
	 * that subclasses see.
	 */
	@Override
	public List<String> getAudioTrackDescList() {
		return mAudioInfoList;
	}
	
	@Override
	public List<String> getSubtitleTrackDescList() {
		return mSubtitleInfoList;
	}
	
	@Override
	public void setOnSubtitleUpdateListener(
			OnSubtitleUpdateListener listener) {
		mOnSubtitleUpdateListener = listener;
	}
	
	@Override
	public void setDisplayRange(int left, int top, int width, int height) {
		return;
	}
	
	@Override
	public void setFreezeMode(int mode) {
		return ;
	}
    
	@Override
    public long getStartTime(){
    	// By default time counts from zero, so the present time and end time below equal the
    	// current position and the duration.
    	return 0;
    }
    
	@Override
    public long getPresentTime(){
    	return getCurrentPosition();
    }
    
	@Override
    public void seekTo(long seek){
    	// The cast keeps only the low 32 bits, so a target beyond the int range wraps to a
    	// different value before it reaches seekTo(int).
    	seekTo((int)seek);
    }
    
	@Override
    public long getEndTime()  {
    	return getDuration();
    }
    
	@Override
    public void setVodServer(String address, int port){
    	return;
    }
    
	@Override
    public boolean setLiveDataSource(String url){
    	return false;
    }
    //IMediaPlayer API
    @Override
    public void setSameVideoSwitch(boolean smoothSwitch, int switchDelay){
    	return;
    }
	@Override
	public void setUseSoftDecoderFor(String audioOrVideo, boolean enable){}

	@Override
	public int getAudioSessionId() { return 0; }
	
	@Override
	public long getVideoCachedDuration(){
		return -1;
	};
	
	@Override
	public String getExtData(String key) {
		return null;
	}
	
	@Override
	public void setKeepLastFrame(boolean isKeep) {
		return;
	}
}
