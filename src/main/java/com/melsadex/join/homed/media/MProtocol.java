/*
 * Java side of a native player library, which is loaded when the class initializes. Each instance
 * obtains a native handle (peer) from native_init, and its control methods forward to native
 * methods. A static weak reference records which instance last opened a stream. Close and release
 * reach the native side only when the calling instance is that one or none is recorded, so an
 * older instance cannot tear down a newer stream. Native events return through the static
 * native_callback, which resolves the weak reference given at init and hands them to the
 * instance's Callback.
 */
package com.melsadex.join.homed.media;

import android.util.Log;
import android.view.Surface;

import java.lang.ref.WeakReference;

class MProtocol{


    /**
     * Several values repeat across the property, PROTOCOL and result groups (7, 9 and 1 each occur
     * more than once), so a number's meaning depends on which call receives it.
     */
    public static final int MPLAYER_PROP_DURATION = 7;
    /* /< 节目长度 */
    public static final int MPLAYER_PROP_SPEED = 3;
    /* /< 播放速度 */
    public static final int MPLAYER_PROP_STATUS = 1;
    /* /< 媒体播放状态 */
    public static final int MPLAYER_PROP_ELAPSED = 8;
    /* /< 已播放时间点 */
    public static final int MPLAYER_PROP_TSTV_ENDTIME = 10;
    /* /< 时移结束时间点 */
    public static final int MPLAYER_PROP_TSTV_STARTTIME = 9;
    /* /< 时移开始时间点 */
    public static final int MPLAYER_PROP_TSTV_PRESENTTIME = 5003;
    /* /< 节目已经录制到的时间点 */
    public static final int PROTOCOL_PREPARE = 0;
    /* /<准备播放*/
    public static final int PROTOCOL_PLAY = 1;
    /* /< 开始播放*/
    public static final int PROTOCOL_PAUSE = 2;
    /* /< 暂停播放*/
    public static final int PROTOCOL_STOP = 3;
    /* /< 停止播放*/
    public static final int PROTOCOL_CLOSE = 4;
    /* /< 关闭播放*/
    public static final int PROTOCOL_FASTFORWARD = 5;
    /* /< 快进播放*/
    public static final int PROTOCOL_BACKFORWARD = 6;
    /* /< 快退播放*/
    public static final int PROTCCOL_SEEK = 7;
    /* /< seek 到某个时间点*/

    public static final int PROTOCOL_BEGIN = 8;

    public static final int PROTOCOL_END = 9;



    public static final int MPLAYER_SET_MEDIA_INFO = 9;
    public static final int MPLAYER_PLAY_SUCCESS = 0;
    public static final int PROTOCOL_OPT_SUCCESS = 1;
    public static final int PROTOCOL_OPT_FAILURE = 2;
    static final String TAG = MProtocol.class.getSimpleName();
    /**
     * Shared by all instances and guarded by sActiveLock. Once the recorded instance is collected,
     * get returns null, and isActiveInstance is false for every instance until another open.
     */
    private static WeakReference<MProtocol> activeInstance;
    private static final Object sActiveLock = new Object();

    static{
        System.loadLibrary("ipanel_homed_player_jni");
    }
    /**
     * A zero handle from native_init is treated as failure, so the constructor throws rather than
     * leave an unusable object.
     */
    int peer = 0;
    com.melsadex.join.homed.media.MProtocol.Callback mCallback;
    MProtocol(com.melsadex.join.homed.media.MProtocol.Callback callback){
        mCallback = callback;
        if((peer = native_init(new WeakReference<MProtocol>(this)))==0){
            throw new RuntimeException("impl error");
        }
    }

    /**
     * The native open and the owner update happen under one lock, so close and isActiveInstance on
     * other threads observe both together.
     */
    protected void open(final String url,final Surface surface,final int type) {
        synchronized (sActiveLock) {
            native_open(url, surface,type);
            activeInstance = new WeakReference<MProtocol>(this);
        }
    }
    /**
     * True when no owner is recorded or this instance is the owner. close also calls this while
     * already holding the lock, which Java monitors allow because they are reentrant.
     */
    protected boolean isActiveInstance(){
        synchronized (sActiveLock) {
            return activeInstance == null || activeInstance.get() == this;
        }

    }
    protected boolean close() {
        synchronized (sActiveLock) {
            if(!isActiveInstance()){
                return false;
            }
            // Clears the owner before the native close, so any instance may then close or release.
            activeInstance = null;
            return native_close();
        }

    }


    /**
     * Unlike close, this leaves activeInstance unchanged and passes this instance's own peer to
     * native_exit.
     */
    protected void release(){
        if(isActiveInstance()) {
            native_exit(peer);
        }
    }
    /**
     * play and setSpeed share native_play: play passes 1, and setSpeed passes the given speed.
     */
    protected boolean play(){
        return   native_play(1);
    }
    protected boolean setSpeed(int speed){
        return   native_play(speed);
    }
    protected boolean fastForward(int speed) {
        return  native_fastForward(speed);
    }

    protected boolean backForward(int speed){
       return  native_backForward(speed);
    }

    /**
     * The position reaches native code as decimal text, for example 90000 becomes "90000".
     */
    protected boolean seek(long position) {
       return  native_seek(Long.toString(position));
    }

    protected boolean pause(){
       return  native_pause();
    }

    /**
     * Stops a caller-supplied handle rather than this instance's peer.
     */
    protected boolean stop(int _peer){
        Log.i(TAG,"stop,peer="+_peer);
       return  native_stop(_peer);
    }
    protected boolean stop(){
        Log.i(TAG,"stop,peer="+peer);
        return  native_stop(peer);
    }

    /**
     * Native properties come back as strings. Any parse failure, including a null string, yields
     * 0, so "3600" gives 3600L and "12x" gives 0L.
     */
    protected long getProperties(int prop){
        String str=native_get(prop);
        try {
            return Long.parseLong(str);
        }
        catch (Exception e){
            return 0L;
        }
    }
    protected void setProperty(int prop,int val){

        native_set(prop,val);
    }





    private   native int  native_init(WeakReference<MProtocol> weak_this);
    private   native void native_open(String url, Surface surface);
    private   static native void native_open(String url, Surface surface, int type);
    private native  boolean native_close();

    private   native void native_exit(int peer);
    private   native boolean native_stop(int peer);
    private   native boolean native_play(int type);
    private   native boolean native_pause();
    private   native boolean native_fastForward(int speed);
    private   native boolean native_backForward(int speed);
    private   native boolean native_seek(String params);

    private   native String  native_get(int prop);
    private   native boolean native_set(int prop,int speed);


    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }
    /**
     * Called from native code with the weak reference handed to native_init. Events are dropped if
     * the instance has been collected or has no callback; otherwise the arguments are forwarded
     * unchanged.
     */
    private static final void native_callback(@SuppressWarnings("rawtypes") Object ref,int msg, int ext1, int ext2,String str){
        if(ref instanceof WeakReference){
            @SuppressWarnings("unchecked")
            WeakReference<com.melsadex.join.homed.media.MProtocol> r = ((WeakReference<com.melsadex.join.homed.media.MProtocol>)ref);
            com.melsadex.join.homed.media.MProtocol myProtocol = r.get();
           if(myProtocol!=null&&myProtocol.mCallback!=null){
               Log.i(TAG,"Native_Callback msg is "+msg);
               myProtocol.mCallback.notifyCallback(msg,ext1,ext2,str);
           }
        }
    }
    /**
     * Implemented by the owner of an MProtocol to receive native events; it runs on whichever
     * thread native code calls native_callback from.
     */
    protected interface Callback {
        public void notifyCallback(int msg,int ext1,int ext2,String str);
    }
}
