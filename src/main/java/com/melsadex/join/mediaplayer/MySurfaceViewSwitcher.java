/*
 * Plays a stream through two stacked VideoSurface views, index 0 for the DVB source and index 1
 * for the HTTP source, and switches the display from HTTP to DVB. setVideoURI creates both
 * surfaces on first use. A TYPE_4K url of the form http@@dvb starts the HTTP surface first, and a
 * Handler message starts the muted DVB player three seconds later; any other url plays on the DVB
 * surface only. When DVB reports its first rendered frame, a delayed message hides and mutes the
 * HTTP surface and unmutes DVB. Hidden surfaces are shrunk to 1x1 rather than removed, and most
 * outer listeners reach only the DVB surface.
 */
package com.melsadex.join.mediaplayer;

import android.content.Context;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

public class MySurfaceViewSwitcher extends FrameLayout {


	static final String TAG = MySurfaceViewSwitcher.class.getSimpleName();
    /**
     * Same value as the platform's rendering-start info code; both inner info listeners react to
     * it.
     */
    static final int MEDIA_INFO_VIDEO_RENDERING_START = 3;

    /**
     * Info code sent to the outer info listener, with a null player, when the display switches
     * from HTTP to DVB.
     */
    static final int MEDIA_INFO_VIDEO__ICC_TO_DVB = 10101;

    /**
     * Play-type flags for setVideoURI; this class acts only on TYPE_4K, and uses TYPE_LIVE when
     * starting DVB.
     */
    public static final int    TYPE_LIVE = 0;
    public static final int    TYPE_VOD = 1;
    public static final int    TYPE_TSTV = 2;
    public static final int    TYPE_HTTP = 3;
    public static final int    TYPE_HLS = 4;
    public static final int    TYPE_4K = 5;
    
    

    /**
     * Indexes into mVideoSurface and mVideoShowStatus.
     */
    static final int DVB_PLAYER_INSTANCE = 0;
    static final int HTTP_PLAYER_INSTANCE = 1;
    
    /**
     * Carried in Message.arg1, not in what, and read that way by the handler.
     */
    static final int HANDLER_MSG_IP_TO_DVB = 256;
    static final int HANDLER_MSG_START_DVB_PLAYER = 257;

    /**
     * Set only by the third constructor; when set, the surfaces are added to this parent instead
     * of to this view.
     */
    private FrameLayout frameLayout = null;
    public MySurfaceViewSwitcher(Context context) {
        super(context);
    }
    public MySurfaceViewSwitcher(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MySurfaceViewSwitcher(Context context,FrameLayout parent){
        super(context);
        frameLayout = parent;
    }

    /**
     * mHttpUrl is non-null only after a 4K url has been split; otherwise mDvbUrl holds the whole
     * url.
     */
    private String mHttpUrl = null;
    private String mDvbUrl = null;
    
    private String mLastHttpUrl = null;
    private String mLastDvbUrl = null;
    private VideoSurface[] mVideoSurface = new VideoSurface[2];

    /**
     * True while the surface at that index is full size. The array also serves as the lock for
     * showing and hiding.
     */
    private boolean[] mVideoShowStatus = new boolean[2];
    /**
     * flagHttpNeedHide lets DVB's rendering start hide the HTTP surface; it is set when there is
     * no HTTP url or after an HTTP error. flagHttpError shortens the switch delay to 1 ms.
     */
    private boolean flagHttpNeedHide = false;
    private boolean flagHttpError = false;


    /**
     * Saved by resolveAdjustedSize and passed to each surface only when that surface is created.
     */
    private int desiredSize;
    private int measureSpec;

    /**
     * A Handler built without a Looper binds to the thread that constructs this view, so show and
     * hide steps run there.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.arg1 == HANDLER_MSG_IP_TO_DVB) {
                Log.w(TAG,"switch to dvb surfaceview!!hide http view,and pause player");
                setViewHide(HTTP_PLAYER_INSTANCE);
                // DVB is unmuted here because HANDLER_MSG_START_DVB_PLAYER starts it muted while
                // HTTP is still showing.
                mVideoSurface[DVB_PLAYER_INSTANCE].setVolume(1.0f, 1.0f);
                // The outer listener hears of the switch only when an HTTP source was in use.
                if (mOnInfoListener != null && mHttpUrl != null) {
                	mOnInfoListener.onInfo(null, MEDIA_INFO_VIDEO__ICC_TO_DVB, 0);
                }
            } else if (msg.arg1 == HANDLER_MSG_START_DVB_PLAYER) {
                Log.w(TAG,"create dvb live player call in ");
                if (mVideoSurface[DVB_PLAYER_INSTANCE] != null) {
                    mVideoSurface[DVB_PLAYER_INSTANCE].setVideoURI(Uri.parse(mDvbUrl), TYPE_LIVE);
                    mVideoSurface[DVB_PLAYER_INSTANCE].start();
                    mVideoSurface[DVB_PLAYER_INSTANCE].setVolume(0, 0);
                }

            }
        }
    };
    
    /**
     * The one-argument form does nothing; playback starts only through the flag overloads.
     */
    public void setVideoURI(String url){
    	
    }
    
    public void setVideoURI(Uri uri,int flag){
    	setVideoURI(uri.toString(),flag);
    }
    
    public void setVideoURI(String url,int flag){
        Log.d(TAG,"setVideoURI:" + url + ",flag=" + flag);
        
        mLastHttpUrl = mHttpUrl;
        mLastDvbUrl = mDvbUrl;
    	
        // Drops pending start and switch messages from the previous url, so they cannot act on the
        // new one.
        if (handler != null)
            handler.removeCallbacksAndMessages(null);
        flagHttpNeedHide = false;
        flagHttpError = false;
        mHttpUrl = null;
        mDvbUrl = url;
    //filter for 4K test url!
        if (flag == TYPE_4K && url.indexOf("@@") >0) {
            String splitStr[] = url.split("@@");
            if (splitStr != null) {
                mHttpUrl = splitStr[0];
                mDvbUrl = splitStr[1];
            }
        }
        // Surfaces are created once and reused, so listeners and sizes set after the first
        // creation do not reach them.
        for (int i=0;i<2;i++){
            if (mVideoSurface[i] == null) {
                mVideoSurface[i] = new VideoSurface(getContext());
                if (frameLayout != null)
                    frameLayout.addView(mVideoSurface[i]);
                else
                    addView(mVideoSurface[i]);
                
                mVideoSurface[i].resolveAdjustedSize(desiredSize, measureSpec);
                if (i == HTTP_PLAYER_INSTANCE) {
                    mVideoSurface[HTTP_PLAYER_INSTANCE].setOnErrorListener(mHttpErrorListener);
                    mVideoSurface[HTTP_PLAYER_INSTANCE].setOnInfoListener(mHttpInfoListener);
                    // The HTTP surface is stacked on top but starts hidden at 1x1 until it
                    // renders.
                    mVideoSurface[HTTP_PLAYER_INSTANCE].bringToFront();
                    mVideoSurface[HTTP_PLAYER_INSTANCE].setUseSoftDecoder(true);
                    setViewHide(HTTP_PLAYER_INSTANCE);
                } else {
            		// The outer completion and general listeners go straight to DVB. Prepared,
            		// info and error pass through the wrapping listeners below.
            		if (mOnCompletionListener != null)
            			mVideoSurface[DVB_PLAYER_INSTANCE].setOnCompletionListener(mOnCompletionListener);
                    mVideoSurface[DVB_PLAYER_INSTANCE].setOnPreparedListener(mDvbPreparedListener);
                    mVideoSurface[DVB_PLAYER_INSTANCE].setOnInfoListener(mDvbInfoListener);
                    mVideoSurface[DVB_PLAYER_INSTANCE].setOnErrorListener(mDvbErrorListener);
                    if (mGeneralListener != null)
                    	mVideoSurface[DVB_PLAYER_INSTANCE].setGeneralListener(mGeneralListener);
                }
            }
        
        }

        // HTTP path: DVB is paused and HTTP plays. DVB starts 3000 ms later, and the display
        // switch waits until DVB reports its first rendered frame.
        if (mHttpUrl != null){
            if (mVideoSurface[DVB_PLAYER_INSTANCE]!=null)
            	mVideoSurface[DVB_PLAYER_INSTANCE].pause();
            mVideoSurface[HTTP_PLAYER_INSTANCE].setVideoURI(Uri.parse(mHttpUrl + "&4Ktest=1"), 0);
            mVideoSurface[HTTP_PLAYER_INSTANCE].start();
            if (mDvbUrl != null)
                createSourceSwitchTask(3000);
        } else {
            // No HTTP source, so the DVB rendering-start handler will hide an HTTP surface still
            // shown from an earlier url.
            flagHttpNeedHide = true;
            mVideoSurface[DVB_PLAYER_INSTANCE].setVideoURI(Uri.parse(mDvbUrl),TYPE_LIVE);
            mVideoSurface[DVB_PLAYER_INSTANCE].start();
        }

    }

    private void setViewShow(int index) {
        synchronized (mVideoShowStatus){
	        // Restores full size, makes sure the surface is playing, and unmutes it; this is
	        // called when HTTP renders its first frame.
	        LayoutParams params = (LayoutParams) mVideoSurface[index].getLayoutParams();
	        params.width = LayoutParams.MATCH_PARENT;
	        params.height = LayoutParams.MATCH_PARENT;
            mVideoSurface[index].getHolder().setFixedSize(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            if (!mVideoSurface[index].isPlaying())
            	mVideoSurface[index].start();
            mVideoSurface[index].setVolume(1, 1);
	        mVideoShowStatus[index] = true;
            Log.d(TAG,"setViewShow: id = " + index);
        }
        
    }

    // Shrinks the view to 1x1 and mutes it instead of removing it
    private void setViewHide(int index) {
        // The surface is paused as well as muted, so setViewShow restarts it when it is shown
        // again.
        synchronized (mVideoShowStatus){
            LayoutParams params = (LayoutParams) mVideoSurface[index].getLayoutParams();
            params.width = 1;
            params.height = 1;
	        mVideoSurface[index].getHolder().setFixedSize(1,1);
	        mVideoSurface[index].pause();
            mVideoSurface[index].setVolume(0, 0);
            mVideoShowStatus[index] = false;
            Log.d(TAG,"setViewHide: id = " + index);
        }
    }

    public void stopPlayback(){
        // Pending messages are cancelled first, so no delayed task reaches a surface after it is
        // nulled. The surfaces are recreated on the next setVideoURI.
        if (handler != null)
            handler.removeCallbacksAndMessages(null);
        for (int i=0;i<2;i++){
            if (mVideoSurface[i] != null) {
            	mVideoSurface[i].stopPlayback();
                if (frameLayout != null)
                    frameLayout.removeView(mVideoSurface[i]);
                else
                    removeView(mVideoSurface[i]);
                mVideoSurface[i] = null;
            }
        }
    }

    /**
     * Schedules the DVB player start, which is muted and hidden behind HTTP, after delay ms.
     */
    public void createSourceSwitchTask(int delay) {
        Log.w(TAG,"create source switch task!delay = " + delay);
        Message msg = new Message();
        msg.arg1 = MySurfaceViewSwitcher.HANDLER_MSG_START_DVB_PLAYER;
        msg.arg2 = 0;
        handler.sendMessageDelayed(msg,delay);
    }

    /**
     * Schedules the display switch from HTTP to DVB after delay ms.
     */
    public void createSurfaceViewSwitchTask(int delay) {
        Log.w(TAG,"create surfaceview switch task!delay = " + delay);
        Message msg = new Message();
        msg.arg1 = MySurfaceViewSwitcher.HANDLER_MSG_IP_TO_DVB;
        msg.arg2 = 0;
        handler.sendMessageDelayed(msg,delay);
    }
    private IMediaPlayer.OnErrorListener mHttpErrorListener = new IMediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(IMediaPlayer player, int what, int extra) {
        	
            Log.w(TAG,"onError what=" + what + ",extra = " + extra);
            // On an HTTP error, pending tasks are replaced: DVB is started after 10 ms instead of
            // the usual 3000, and the switch then uses the 1 ms delay.
            handler.removeCallbacksAndMessages(null);
            flagHttpNeedHide = true;
            flagHttpError = true;
            if (mDvbUrl != null)
                createSourceSwitchTask(10);
            return false;
        }
    };

    private IMediaPlayer.OnInfoListener mHttpInfoListener = new IMediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(IMediaPlayer mp, int what, int extra) {
            Log.d(TAG,"http " + "onInfo: arg0=" + what + ",arg1=" + extra);
            // The HTTP surface stays at 1x1 until it reports its first rendered frame.
            if (what == MEDIA_INFO_VIDEO_RENDERING_START) {
                setViewShow(HTTP_PLAYER_INSTANCE);
            }
            return false;
        }
    };
    
    private IMediaPlayer.OnPreparedListener mDvbPreparedListener = new IMediaPlayer.OnPreparedListener(){

		@Override
		public void onPrepared(IMediaPlayer mp) {
			// Passes on the DVB player itself, not this view.
			if (mOnPreparedListener != null)
				mOnPreparedListener.onPrepared(mp);
		}
    	
    };
    
    private IMediaPlayer.OnErrorListener mDvbErrorListener = new IMediaPlayer.OnErrorListener() {
    	@Override
        public boolean onError(IMediaPlayer player, int what, int extra) {
    		if (mOnErrorListener!=null)
    			return mOnErrorListener.onError(player, what, extra);
    		else
    			return false;
        }
    };
    
    private IMediaPlayer.OnInfoListener mDvbInfoListener = new IMediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(IMediaPlayer mp, int what, int extra) {
            Log.d(TAG,"dvb " + "onInfo: arg0=" + what + ",arg1=" + extra);
            // When DVB first renders and an HTTP source is in use, the switch is scheduled 2000 ms
            // later, or 1 ms after an HTTP error. Normal 4K trace: HTTP starts at 0, DVB starts at
            // 3000 ms, and the switch comes 2000 ms after DVB's first frame.
            if (what == MEDIA_INFO_VIDEO_RENDERING_START) {
                if (mHttpUrl != null) {
                    if (flagHttpError)
                        createSurfaceViewSwitchTask(1);
                    else
                        createSurfaceViewSwitchTask(2000);
                }

                // Without an HTTP source, an HTTP surface left full size from an earlier url is
                // hidden at once.
                if (mVideoShowStatus[HTTP_PLAYER_INSTANCE] && flagHttpNeedHide)
                    setViewHide(HTTP_PLAYER_INSTANCE);
            }
            
            // Every DVB info event, including rendering start, is forwarded to the outer listener.
            if (mOnInfoListener!=null)
            	return mOnInfoListener.onInfo(mp, what, extra);
            else
            	return false;

        }
    };
    
    private IMediaPlayer.OnPreparedListener mOnPreparedListener = null;
    public void setOnPreparedListener(
			IMediaPlayer.OnPreparedListener l) {
    	mOnPreparedListener = l;
    }
    
    /**
     * An untyped listener, handed to the DVB surface's setGeneralListener only when that surface
     * is created.
     */
    private Object mGeneralListener = null;
    
    public void setGeneralListener(Object l) {
    	mGeneralListener = l;
    }
    
    private IMediaPlayer.OnCompletionListener mOnCompletionListener = null;
    public void setOnCompletionListener(
			IMediaPlayer.OnCompletionListener l) {
    	mOnCompletionListener = l;
    }
    
    private IMediaPlayer.OnErrorListener mOnErrorListener = null;
    public void setOnErrorListener(
			IMediaPlayer.OnErrorListener l) {
    	mOnErrorListener = l;
    }
    
    private IMediaPlayer.OnInfoListener mOnInfoListener = null;
    public void setOnInfoListener(
    		IMediaPlayer.OnInfoListener l) {
    	mOnInfoListener = l;
    }
	/**
	 * Takes effect only if it is called before the first setVideoURI creates the surfaces.
	 */
	public void resolveAdjustedSize(int desiredSize, int measureSpec) {
        this.desiredSize = desiredSize;
        this.measureSpec = measureSpec;
    }
	
	/**
	 * start, pause, setKeepLastFrame, setSameVideoSwitch, setVideoBoundsOffset and seekTo do
	 * nothing in this view.
	 */
	public void start(){
	
	}
	
	public void pause(){
		
	}
	
	public boolean isPlaying(){
		// Reports only the DVB surface at index 0; it is false before setVideoURI and after
		// stopPlayback.
		return mVideoSurface[0] != null && mVideoSurface[0].isPlaying();
	}

    public void setKeepLastFrame(boolean keepLastFrame) {

    }

	public void setSameVideoSwitch(boolean same, int delay) {
	
	}

	public void setVideoBoundsOffset(Rect rect) {
	
	}

	public void seekTo(long msec) {
	
	}
}
