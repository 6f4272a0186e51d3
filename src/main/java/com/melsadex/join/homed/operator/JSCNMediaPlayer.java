/*
 * Adapts a PlayerCore from the player SDK to the app's IMediaPlayer interface and shows its video
 * inside this FrameLayout. The constructor initializes the core, hands it a device identifier and
 * picks the engine type from system properties and the current activity. It then adds the core's
 * display view as a child and turns each core callback into the matching IMediaPlayer listener
 * call. setDataSource starts playback through vodStart or prepare; start, pause, seeks, position,
 * duration, size and volume go to the core, while many other interface methods do nothing or
 * return fixed values. Errors store their text in mExtData under "error_-1_-1" before onError(-1,
 * -1), so a listener can fetch it with getExtData.
 */
package com.melsadex.join.homed.operator;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.FrameLayout;

import cn.melsadex.android.reflect.SysUtils;

import com.ixrerix.dvblive.player.PlayerCore;
import com.ixrerix.dvblive.sdk.IPluginContext;
import com.ixrerix.dvblive.sdk.playersdk.IPlayerCore;
import com.ixrerix.dvblive.sdk.playersdk.IUpdateProvideAdInfo;
import com.ixrerix.dvblive.sdk.playersdk.OnAuthorizeResultListener;
import com.ixrerix.dvblive.sdk.playersdk.OnVideoCompleteListener;
import com.ixrerix.dvblive.sdk.playersdk.OnVideoFirstFrameListener;
import com.ixrerix.dvblive.sdk.playersdk.OnVideoLoadingListener;
import com.ixrerix.dvblive.sdk.playersdk.OnVideoPreparedListener;
import com.ixrerix.dvblive.sdk.playersdk.OnVideoStartPlayingListener;
import com.ixrerix.dvblive.sdk.playersdk.PlayerType;
import com.ixrerix.dvblive.sdk.playersdk.PlayerVideoInfo;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.mediaplayer.IMediaPlayer;
import com.melsadex.join.topway.homed.vod.VideoPlayerActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class JSCNMediaPlayer extends FrameLayout implements IMediaPlayer {
    static final String TAG = JSCNMediaPlayer.class.getSimpleName();

    /**
     * Custom codes passed as the what argument of onInfo: ERROR and AUTH_FAILED only reach an
     * OnExtInfoListener, with the message as fourth argument, while BUFFERING and START go to any
     * info listener.
     */
    public static final int INFO_ERROR = 100001;
    public static final int INFO_AUTH_FAILED = 100002;
    public static final int INFO_BUFFERING = 100003;
    public static final int INFO_START = 100004;

    /**
     * Playing flag kept by this class: set true by the prepared callback and by start, false by
     * pause; completion and errors leave it unchanged.
     */
    private boolean isPlaying = false;
    private View playerView;
    private PlayerCore gitvPlayer;

    public JSCNMediaPlayer(Context context) {
        super(context);
        this.gitvPlayer = new PlayerCore();
        // The plugin context supplies only the application context and the host activity; its
        // other methods return null or do nothing.
        this.gitvPlayer.init(new IPluginContext() {
            @Override
            public Context getAppContext() {
                return JSCNMediaPlayer.this.getContext().getApplicationContext();
            }
            @Override
            public Activity getHostActivity() {
                // Because of this cast the view must be built with an Activity context, or the
                // core gets a ClassCastException when it asks for the host.
                return (Activity) JSCNMediaPlayer.this.getContext();
            }
            @Override
            public String getSoLibPath() {
                return null;
            }
            @Override
            public String getLogPath() {
                return null;
            }

            @Override
            public void setUpdateProvideAdInfo(IUpdateProvideAdInfo iUpdateProvideAdInfo) {

            }

            @Override
            public IUpdateProvideAdInfo getUpdateProvideAdInfo() {
                return null;
            }
        });

        // This default type is replaced by the final choice made further down.
        this.gitvPlayer.setPlayType(PlayerType.EXO_PLAYER);

        // StbApp.MAC is used only when it is non-null, non-empty and none of the excluded values,
        // with dashes turned into colons, so AA-BB-CC-DD-EE-FF is passed as AA:BB:CC:DD:EE:FF.
        // Otherwise the ipanel.app.id system property is passed, and only when it is non-empty.
        if (StbApp.MAC != null && !StbApp.MAC.equals("02:00:00:00:00:00") && !StbApp.MAC.equals("02-00-00-00-00-00") && !StbApp.MAC.equals("0")&& !StbApp.MAC.isEmpty()) {
            String mac = StbApp.MAC.replace("-", ":");
            Log.d(TAG, "JSCNMediaPlayer: mac = " + mac);
            gitvPlayer.setProperties(7, mac);
        } else {
            String mac = SysUtils.getSysSpProp("ipanel.app.id");
            Log.d(TAG, "JSCNMediaPlayer: mac = " + mac);
            if (mac != null && !mac.isEmpty()) {
                gitvPlayer.setProperties(7, mac);
            }
        }

        // Engine type, highest precedence first: the jscn.vod.player_<type> property while a
        // VideoPlayerActivity is current, then fixed choices for that activity's type, then the
        // jscn.default_player property, then EXO_PLAYER. For example, type "4" with no property
        // set gives EXO_PLAYER, and type "2" gives SYSTEM_PLAYER.
        PlayerType playerType = null;
        if (StbApp.sApp.getCurrentActivity() != null && StbApp.sApp.getCurrentActivity() instanceof VideoPlayerActivity) {
            VideoPlayerActivity videoPlayerActivity = (VideoPlayerActivity) StbApp.sApp.getCurrentActivity();
            final String key = "jscn.vod.player_" + videoPlayerActivity.type;
            String vodPlayerType = SysUtils.getSysSpProp(key);
            Log.d(TAG, "vodPlayerType " + key + " = " + vodPlayerType);
            // Property values are upper-cased and matched against PlayerType names, so
            // system_player selects SYSTEM_PLAYER; a name that matches no constant makes valueOf
            // throw, and construction fails.
            if (!TextUtils.isEmpty(vodPlayerType)) {
                playerType = PlayerType.valueOf(vodPlayerType.toUpperCase(Locale.ROOT));
            }
            // These type fallbacks apply only when the property is null; an empty property leaves
            // playerType null, and the default-player step below decides.
            if (vodPlayerType == null && "4".equals(videoPlayerActivity.type)) {
                playerType = PlayerType.EXO_PLAYER;
            }
            if (vodPlayerType == null && "2".equals(videoPlayerActivity.type)) {
                playerType = PlayerType.SYSTEM_PLAYER;
            }
        }
        if (playerType == null){
            String defaultPlayer = SysUtils.getSysSpProp("jscn.default_player");
            Log.d(TAG, "defaultPlayer = " + defaultPlayer);
            if (!TextUtils.isEmpty(defaultPlayer)) {
                playerType = PlayerType.valueOf(defaultPlayer.toUpperCase(Locale.ROOT));
            } else {
                playerType = PlayerType.EXO_PLAYER;
            }
        }
        Log.d(TAG, "final playerType = " + playerType);
        this.gitvPlayer.setPlayType(playerType);

        gitvPlayer.setProperties(2, 3);
        // The display view is fetched only after the final type is set, and it is added only if
        // the core returned one.
        playerView = gitvPlayer.getDisplayView();
        Log.d(TAG, "run: playerView=" + playerView);

        gitvPlayer.setProperties(1, 0);

        addPlayerView();

        gitvPlayer.setOnVideoPreparedListener(new OnVideoPreparedListener() {
            @Override
            public void onVideoPrepared(IPlayerCore iPlayerCore) {
                Log.d(TAG, "onVideoPrepared: ");
                isPlaying = true;
                if (mOnPreparedListener != null) {
                    mOnPreparedListener.onPrepared(JSCNMediaPlayer.this);
                }
            }
        });
        // A core error reaches an OnExtInfoListener as INFO_ERROR with its message; the text is
        // then stored for getExtData before onError fires with -1, -1.
        gitvPlayer.setOnErrorListener(new com.ixrerix.dvblive.sdk.playersdk.OnErrorListener() {
            @Override
            public void onError(IPlayerCore iPlayerCore, String s) {
                Log.d(TAG, "onError: s=" + s);
                if (mOnInfoListener instanceof OnExtInfoListener) {
                    ((OnExtInfoListener) mOnInfoListener).onInfo(JSCNMediaPlayer.this, INFO_ERROR, 0, s);
                }
                mExtData.put("error_-1_-1", s);
                if (mOnErrorListener != null) {
                    mOnErrorListener.onError(JSCNMediaPlayer.this, -1, -1);
                }
            }
        });
        gitvPlayer.setOnAuthorizeResultListener(new OnAuthorizeResultListener() {
            @Override
            public void onAuthorizeResult(IPlayerCore iPlayerCore, String s) {
                Log.d(TAG, "onAuthorizeResult: code=" + s);
                // Only the code "0000" counts as success; a null, an empty or any other code is
                // handled as a failure.
                if (TextUtils.isEmpty(s) || !s.equals("0000")) {
                    if (mOnInfoListener instanceof OnExtInfoListener) {
                        ((OnExtInfoListener) mOnInfoListener).onInfo(JSCNMediaPlayer.this, INFO_AUTH_FAILED, 0, s);
                    }
                    // String.valueOf turns a null code into "null", since ConcurrentHashMap
                    // refuses null values.
                    mExtData.put("error_-1_-1", String.valueOf(s));
                    if (mOnErrorListener != null) {
                        mOnErrorListener.onError(JSCNMediaPlayer.this, -1, -1);
                    }
                }
            }

            @Override
            public void onAuthorizeResult(IPlayerCore iPlayerCore, String s, String s1) {
                Log.d(TAG, "onAuthorizeResult: code=" + s + ", desc=" + s1);
                // Same check with a description: code 1001 with description expired reaches the
                // info listener as "[1001]expired" and is stored as "1001 expired".
                if (TextUtils.isEmpty(s) || !s.equals("0000")) {
                    String errMsg = "鉴权错误码：" + s + ", " + s1;
                    if (mOnInfoListener instanceof OnExtInfoListener) {
                        ((OnExtInfoListener) mOnInfoListener).onInfo(JSCNMediaPlayer.this, INFO_AUTH_FAILED, 0, "[" + s + "]" + s1);
                    }
                    mExtData.put("error_-1_-1", s + " " + s1);
                    if (mOnErrorListener != null) {
                        mOnErrorListener.onError(JSCNMediaPlayer.this, -1, -1);
                    }
                }
            }
        });
        gitvPlayer.setOnVideoCompleteListener(new OnVideoCompleteListener() {
            @Override
            public void onVideoComplete(IPlayerCore iPlayerCore) {
                Log.d(TAG, "onVideoComplete: ");
                if (mOnCompletionListener != null) {
                    mOnCompletionListener.onCompletion(JSCNMediaPlayer.this);
                }
            }
        });
        gitvPlayer.setOnVideoFirstFrameListener(new OnVideoFirstFrameListener() {
            @Override
            public void onVideoFirstFrame(IPlayerCore iPlayerCore) {
                Log.d(TAG, "onVideoFirstFrame: ");
            }
        });
        gitvPlayer.setOnVideoLoadingListener(new OnVideoLoadingListener() {
            // Buffering progress reaches the info listener as INFO_BUFFERING, with the percentage
            // as the extra argument.
            @Override
            public void onVideoLoading(IPlayerCore iPlayerCore, int bufferPercentage) {
                Log.d(TAG, "onVideoLoading: bufferPercentage=" + bufferPercentage);
                if (mOnInfoListener != null) {
                    mOnInfoListener.onInfo(JSCNMediaPlayer.this, INFO_BUFFERING, bufferPercentage);
                }
            }
        });
        gitvPlayer.setOnVideoStartPlayingListener(new OnVideoStartPlayingListener() {
            @Override
            public void onVideoStartPlaying(IPlayerCore iPlayerCore, boolean b) {
                Log.d(TAG, "onVideoStartPlaying: flag=" + b);
                if (mOnInfoListener != null) {
                    // The core's boolean flag is passed as extra 1 for true or 0 for false.
                    mOnInfoListener.onInfo(JSCNMediaPlayer.this, INFO_START, b?1:0);
                }
            }
        });
    }

    /**
     * Skips a null view, so the layout stays empty if the core has no display view.
     */
    private void addPlayerView() {
        if (playerView != null) {
            addView(playerView);
        }
    }

    protected IMediaPlayer.OnPreparedListener mOnPreparedListener;
    protected IMediaPlayer.OnCompletionListener mOnCompletionListener;
    protected IMediaPlayer.OnBufferingUpdateListener mOnBufferingUpdateListener;
    protected IMediaPlayer.OnVideoSizeChangedListener mOnVideoSizeChangedListener;
    protected IMediaPlayer.OnErrorListener mOnErrorListener;
    protected IMediaPlayer.OnSeekCompleteListener mOnSeekCompleteListener;
    protected IMediaPlayer.OnInfoListener mOnInfoListener;

    /**
     * Filled by the error callbacks and read through getExtData; the key "error_-1_-1" pairs with
     * the -1, -1 passed to onError, and a later error overwrites an earlier one.
     */
    protected Map<String, String> mExtData = new ConcurrentHashMap<>();

    /**
     * Nothing in this class assigns these, so the track getters return an empty string and these
     * same empty lists.
     */
    protected String mAudioInfo = "";
    protected String mSubtitleInfo = "";

    protected List<String> mAudioInfoList = new ArrayList<String>();
    protected List<String> mSubtitleInfoList = new ArrayList<String>();

    /**
     * Register a callback to be invoked when the media source is ready
     * for playback.
     *
     * @param listener the callback that will be run
     */
    public void setOnPreparedListener(OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    /**
     * Register a callback to be invoked when the end of a media source
     * has been reached during playback.
     *
     * @param listener the callback that will be run
     */
    public void setOnCompletionListener(OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        mOnBufferingUpdateListener = listener;
    }

    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        mOnVideoSizeChangedListener = listener;
    }

    /**
     * Register a callback to be invoked when an error or an authorization
     * failure occurs during playback or setup.
     *
     * @param listener The callback that will be run
     */
    public void setOnErrorListener(OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        mOnSeekCompleteListener = listener;
    }

    public void setOnInfoListener(OnInfoListener listener) {
        mOnInfoListener = listener;
    }

    public void setGeneralListener(Object listener) {

    }

    public long getCurrentPosition() {
        return gitvPlayer.getCurrentPosition();
    }

    public boolean isPlaying() {
        return isPlaying;
    }

    public long getDuration() {
        return gitvPlayer.getDuration();
    }

    public String getAudioTrackDesc() {
        return mAudioInfo;
    }

    public String getSubtitleTrackDesc() {
        return mSubtitleInfo;
    }

    /**
     * Returns the internal list itself, so changes made by a caller show up in later calls.
     */
    public List<String> getAudioTrackDescList() {
        return mAudioInfoList;
    }

    public List<String> getSubtitleTrackDescList() {
        return mSubtitleInfoList;
    }

    /**
     * Returns null rather than an empty list.
     */
    public List<Integer> getAudioTracks() {
        return null;
    }

    public List<Integer> getSubtitleTracks() {
        return null;
    }

    public void selectSubtitleTrack(int selectStrmType) {

    }

    public void deselectSubtitleTrack(int selectStrmType) {

    }

    public void setScreenOnWhilePlaying(boolean onOrOff) {

    }

    public void setOnSubtitleUpdateListener(OnSubtitleUpdateListener listener) {
        mOnSubtitleUpdateListener = listener;
    }
    protected OnSubtitleUpdateListener mOnSubtitleUpdateListener;

    public void setDisplayRange(int x, int y, int w, int h) {}

    public void setFreezeMode(int freezeMode) {}

    public  String getProp(int key)
    {
        return null;
    }
    public  void setProp(int key, String val)
    {

    }

    /**
     * The reported timeline runs from 0 to getDuration, with getPresentTime equal to the current
     * position.
     */
    public long getStartTime() {
        return 0;
    }

    public long getPresentTime() {
        return getCurrentPosition();
    }

    /**
     * The int cast keeps only the low 32 bits, so a time above Integer.MAX_VALUE milliseconds
     * wraps around.
     */
    public void seekTo(long timeMs) {
        seekTo((int) timeMs);
    }

    public void prepareAsync() throws IllegalStateException, IOException {

    }

    public void setPlayType(int playType) {}

    public void setDataSource(String path) throws IOException {}

    public long getEndTime() {
        return getDuration();
    }

    public void seekTo(int msec) {
        gitvPlayer.seekTo(msec);
    }

    public void setVodServer(String ip, int port) {}

    public void setUseSoftDecoder(boolean bUse) {

    }

    /**
     * Parses the given URL and passes it to {@link #setDataSource(Context, Uri, Map)}.
     *
     * @return true if the data source was set
     */
    public boolean setLiveDataSource(String urlStr) {
        // False only for null input or when setDataSource throws an IOException; the parsed Uri is
        // passed on with no context and no headers.
        boolean r = false;
        if(urlStr != null) {
            try {
                setDataSource(null, Uri.parse(urlStr), null);
                r = true;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        return r;
    }

    public void setDataSource(Context context, Uri uri) throws IOException {
        setDataSource(context, uri, null);
    }

    /**
     * Starts VOD playback from the "url" and "token" query parameters of the Uri;
     * without a "url" parameter, all "ex_" prefixed parameters are handed to the
     * player as a JSON object, with the prefix removed.
     */
    public void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException {
        if (uri == null) {
            return;
        }
        try {
            // getQueryParameter returns the decoded value, so
            // url=http%3A%2F%2Fsrv%2Fvod%2Fa.m3u8&token=T gives vodStart("/vod/a.m3u8", "T"): only
            // the encoded path is kept, and scheme and host are dropped. A missing token is passed
            // as null.
            String cmd = uri.getQueryParameter("url");
            // An empty url parameter counts as missing and takes the extras branch.
            if (!TextUtils.isEmpty(cmd)) {
                Log.d(TAG, "vodStart url = " + cmd);
                Uri vodUri  = Uri.parse(cmd);
                cmd = vodUri.getEncodedPath();
                Log.d(TAG, "vodStart path = " + cmd);
                gitvPlayer.vodStart(cmd, uri.getQueryParameter("token"));
            } else {
                // For ?ex_id=5&ex_name=abc&other=1 the core receives {"id":"5","name":"abc"} with
                // an empty first argument; a repeated ex_ key contributes only its first value.
                JSONObject extraMap = new JSONObject();
                Iterator<String> ite = uri.getQueryParameterNames().iterator();
                while(ite.hasNext()){
                    String key = ite.next();
                    if (key.startsWith("ex_")) {
                        extraMap.put(key.substring(3), uri.getQueryParameter(key));
                    }
                }
                gitvPlayer.prepare("", extraMap.toString());
            }
        } catch (JSONException e) {
            // A JSON error is logged as a warning, and prepare is not called.
            Log.w(TAG, e);
        }
    }

    /**
     * Pauses playback. Call start() to resume.
     */
    public void pause() {
        gitvPlayer.pause();
        Log.d(TAG, "gitvPlayerpause");
        isPlaying = false;
    }

    /**
     * Starts or resumes playback.
     */
    public void start() {
        gitvPlayer.start();
        isPlaying = true;
    }

    /**
     * Not supported by this player, does nothing.
     */
    public void stop(int who){
    }

    public void stop(){
        stop(0);
    }

    /**
     * Releases resources associated with this player.
     */
    public void release(){
        // Only the core is released; the display view stays a child of this layout.
        gitvPlayer.release();
    }

    public void reset(){}

    public boolean isLooping(){return false; }

    public int getPlayMode(){
        return 0;
    }

    public boolean setPlayMode(int mode){
        return false;
    }

    public void setKeepLastFrame(boolean keep){
    }

    public void setLooping(boolean looping){}

    public void setDisplay(SurfaceHolder sh){
    }

    public void setSurface(Surface surface){

    }

    /**
     * Currently not implemented, does nothing.
     */
    public void setAudioStreamType(int type){}

    public void setAudioTrack(int selectType){

    }

    public  void setSameVideoSwitch( boolean mode, int vol){};

    public  void setUseSoftDecoderFor(String codec, boolean useSoftDec) {

    }

    /**
     * Width and height are 0 while the core has no current video info.
     */
    public int getVideoWidth() {
        int w = 0;
        PlayerVideoInfo ret = gitvPlayer.getCurrentVideoInfo();
        if (ret != null) {
            w = ret.videoWidth;
        }
        return w;
    }

    public int getVideoHeight() {
        int h = 0;
        PlayerVideoInfo ret = gitvPlayer.getCurrentVideoInfo();
        if (ret != null) {
            h = ret.videoHeight;
        }
        return h;
    }

    /**
     * Sets the volume on the UI thread. Only the left volume scalar is used,
     * multiplied by 100.
     *
     * @param left left volume scalar
     * @param right right volume scalar, ignored
     */
    public void setVolume(final float left, final float right) {
        // A left value of 0.555 becomes 55, since the int cast truncates toward zero.
        post(new Runnable() {
            public void run() {
                if (gitvPlayer != null) {
                    gitvPlayer.setVolume((int) (left * 100));
                }
            }
        });
    }

    public int getAudioSessionId(){
        return 0;
    }

    public long getVideoCachedDuration() {
        return -1;
    }

    public String getExtData(String key) {
        // Returns null for a key that was never stored.
        String value = mExtData.get(key);
        Log.d(TAG, "getExtData key = " + key + ", value = " + value);
        return value;
    }
}
