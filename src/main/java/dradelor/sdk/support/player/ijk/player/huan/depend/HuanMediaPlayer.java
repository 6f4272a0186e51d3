/*
 * Wraps an ijk player behind the IHuanMediaPlayer interface, choosing between the platform-backed
 * AndroidMediaPlayer and the native IjkMediaPlayer by the type passed to the constructor. The
 * constructor only records settings. init() then creates the inner player, either at once or after
 * IjkLibManager has loaded the native library, and reports the outcome through the
 * OnLoadLibraryListener. Option type and option list must be set before init(), because they are
 * read only when the IjkMediaPlayer is built. Every other method forwards to the inner player, and
 * does nothing or returns a default while that player is still null. Ijk callbacks and results are
 * rewrapped in Huan types so callers never see the ijk classes.
 */
package dradelor.sdk.support.player.ijk.player.huan.depend;

import android.content.Context;
import android.net.Uri;
import android.view.Surface;
import android.view.SurfaceHolder;

import dradelor.sdk.support.player.ijk.player.IjkLibManager;
import dradelor.sdk.support.player.ijk.player.IjkMediaOption;
import dradelor.sdk.support.player.ijk.player.huan.depend.proxy.ProxyMediaInfo;
import dradelor.sdk.support.player.ijk.player.huan.depend.proxy.ProxyTimeText;
import dradelor.sdk.support.player.ijk.player.huan.depend.proxy.ProxyTrackInfo;
import dradelor.sdk.support.player.ijk.player.huan.depend.standard.HuanMediaInfo;
import dradelor.sdk.support.player.ijk.player.huan.depend.standard.IHuanMediaDataSource;
import dradelor.sdk.support.player.ijk.player.huan.depend.standard.IHuanMediaPlayer;
import dradelor.sdk.support.player.ijk.player.huan.depend.standard.IHuanTrackInfo;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import tv.danmaku.ijk.media.player.AndroidMediaPlayer;
import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;
import tv.danmaku.ijk.media.player.misc.IMediaDataSource;
import tv.danmaku.ijk.media.player.misc.ITrackInfo;

/**
 * 基于 ijk 库封装的播放器，内部使用 AndroidMediaPlayer 或 IjkMediaPlayer
 * 设置播放器相关参数 {@link IHuanMediaPlayer.OnPreparedListener} 等监听的效果
 */
public class HuanMediaPlayer implements IHuanMediaPlayer {

    /*公用的播放器*/
    public static final int PV_PLAYER__AndroidMediaPlayer = 1;
    public static final int PV_PLAYER__IjkMediaPlayer = 2;
    public static final int PV_PLAYER__IjkExoMediaPlayer = 3;
    public static final int PV_PLAYER__Auto = 0;

    /**
     * Loads the native library without building a player. If it is already loaded, success is
     * reported synchronously on the calling thread. Otherwise the result comes from
     * IjkLibManager's callback. A null listener is allowed; the load still happens.
     */
    public static void preLoadLibrary(OnLoadLibraryListener listener){
        if (isLibraryLoaded()){
            if (listener != null) {
                listener.onLibraryLoadSuccess();
            }
            return;
        }
        IjkLibManager.getInstance().loadLibrary(new IjkLibManager.IIjkLibLoadCallback() {
            @Override
            public void onLibraryLoadSuccess() {
                if (listener != null) {
                    listener.onLibraryLoadSuccess();
                }
            }

            @Override
            public void onLibraryLoadError(Throwable e) {
                if (listener != null){
                    // Only the message of the Throwable is passed on, so the stack trace and the
                    // exception type are not available to the listener here.
                    listener.onLibraryLoadError(e.getMessage());
                }
            }
        });
    }

    public static boolean isLibraryLoaded(){
        return IjkLibManager.getInstance().isLibraryLoaded();
    }

    /*播放器参数类型*/
    private int mIjkOptionType;
    /**
     * Values for setOptionType. Any value other than IJK_OPTION_TYPE_FAST makes initMediaPlayer
     * apply the traditional preset.
     */
    public static final int IJK_OPTION_TYPE_NORMAL = 0;
    public static final int IJK_OPTION_TYPE_FAST = 1;

    /**
     * Stays null until initMediaPlayer runs. That happens inside init() or inside the library-load
     * callback, so every delegating method below null-checks it.
     */
    private IMediaPlayer innerMediaPlayer;
    private final int playerType;
    /**
     * Caller-supplied options, held by reference and read only once, when the IjkMediaPlayer is
     * created.
     */
    private List<IjkMediaOption> ijkOptions;
    private final OnLoadLibraryListener onLoadLibraryListener;

    public HuanMediaPlayer() {
        this(PV_PLAYER__Auto);
    }

    public HuanMediaPlayer(int playerType) {
        this(playerType, null);
    }

    public HuanMediaPlayer(OnLoadLibraryListener listener) {
        this(PV_PLAYER__Auto, listener);
    }

    /**
     * Every other constructor ends here. Only the type and the listener are fixed; no player or
     * library work starts until init().
     */
    public HuanMediaPlayer(int playerType, OnLoadLibraryListener listener) {
        this.playerType = playerType;
        this.onLoadLibraryListener = listener;
        mIjkOptionType = IJK_OPTION_TYPE_NORMAL;
    }


    /**
     * 设置参数的类型
     * @param optionType
     */
    public void setOptionType(int optionType) {
        // Takes effect only if called before init(), since the preset is chosen while the inner
        // player is being built.
        mIjkOptionType = optionType;
    }

    /**
     * 初始化内部播放器
     * 注意：初始化之前需要调用 {@link #setIjkOptionList} 其它的方法设置参数
     */
    public void init(){
        // The Android player needs no native library, so it is built synchronously. The listener's
        // success callback then fires before init() returns. The same holds for any type once the
        // library is already loaded.
        if (playerType == PV_PLAYER__AndroidMediaPlayer || isLibraryLoaded()) {
            initMediaPlayer();
            if (onLoadLibraryListener != null) {
                onLoadLibraryListener.onLibraryLoadSuccess();
            }
        } else {
            // Asynchronous path. The inner player stays null until the load callback runs, so
            // calls made right after init() are silently ignored until onLibraryLoadSuccess.
            initIjkPlayerLibrary();
        }
    }

    /**
     * 初始化 Ijk 播放器需要的so
     */
    private void initIjkPlayerLibrary() {
        // Same loader as preLoadLibrary. Here success also builds the player before notifying, so
        // the listener can safely use this object when it is told.
        IjkLibManager.getInstance().loadLibrary(new IjkLibManager.IIjkLibLoadCallback() {
            @Override
            public void onLibraryLoadSuccess() {
                initMediaPlayer();
                if (onLoadLibraryListener != null) {
                    onLoadLibraryListener.onLibraryLoadSuccess();
                }
            }

            @Override
            public void onLibraryLoadError(Throwable e) {
                // On failure no inner player is created, and the object stays a no-op wrapper.
                e.printStackTrace();
                if (onLoadLibraryListener != null) {
                    onLoadLibraryListener.onLibraryLoadError(e.getMessage());
                }
            }
        });
    }

    /**
     * 初始化内部播放器
     */
    private void initMediaPlayer() {
        // Only type 1 selects AndroidMediaPlayer. Auto (0), 2, 3 and any other value all build an
        // IjkMediaPlayer.
        if (playerType == PV_PLAYER__AndroidMediaPlayer) {
            innerMediaPlayer = new AndroidMediaPlayer();
        } else {
            IjkMediaPlayer ijkMediaPlayer = new IjkMediaPlayer();
            // A static call, so it is not tied to this instance.
            IjkMediaPlayer.native_setLogLevel(IjkMediaPlayer.IJK_LOG_ERROR);

            // The preset is applied first. The caller's list below is applied after it, so a
            // caller option with the same category and name is set last.
            if (mIjkOptionType == IJK_OPTION_TYPE_FAST) {
                setFastOptions(ijkMediaPlayer);
            } else {
                setTraditionOptions(ijkMediaPlayer);
            }
            try {
                // A null or empty list simply leaves the preset as it is.
                if (ijkOptions != null && ijkOptions.size() > 0) {
                    for (IjkMediaOption option : ijkOptions) {
                        // Each option gets its own try, so one option that throws does not stop
                        // the ones after it. A type other than 0 or 1 matches no case and is
                        // skipped without notice.
                        try {
                            // 0：long 类型参数，1：String 类型参数
                            switch (option.getType()) {
                                case 0: {
                                    ijkMediaPlayer.setOption(option.getCategory(), option.getName(), option.getLongValue());
                                    break;
                                }
                                case 1: {
                                    ijkMediaPlayer.setOption(option.getCategory(), option.getName(), option.getStringValue());
                                    break;
                                }
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

            // Assigned only after all options are set, so no delegating call can reach a
            // half-configured native player.
            innerMediaPlayer = ijkMediaPlayer;
        }
    }

    /**
     * 设置传统的播放参数
     *
     * @param ijkMediaPlayer IjkMediaPlayer
     */
    private void setTraditionOptions(IjkMediaPlayer ijkMediaPlayer) {
        //视频是否开启硬解，0：关闭 1：开启
        ijkMediaPlayer.setOption(4, "mediacodec-all-videos", 1);
        //0： 不允许竖屏自动旋转 1 允许竖屏自动旋转
        ijkMediaPlayer.setOption(4, "mediacodec-auto-rotate", 0);
        //值设为 1 时，视频分辨率变化时自动处理
        ijkMediaPlayer.setOption(4, "mediacodec-handle-resolution-change", 0);
        //是否使用 OpenSL ES 输出音频，0：不使用
        ijkMediaPlayer.setOption(4, "opensles", 0);
        //视频输出像素格式 RV32
        ijkMediaPlayer.setOption(4, "overlay-format", IjkMediaPlayer.SDL_FCC_RV32);
        //CPU 处理慢时允许丢帧
        ijkMediaPlayer.setOption(4, "framedrop", 1);
        //准备好立即播放 1：准备好立即播放，0：准备好不立即播放
        ijkMediaPlayer.setOption(4, "start-on-prepared", 0);
        //不检测 http 的 range 支持
        ijkMediaPlayer.setOption(1, "http-detect-range-support", 0);
        //打开跳过环路滤波的模式，跳过会提升速度但是画质略有下降
        ijkMediaPlayer.setOption(2, "skip_loop_filter", 48L);
        //支持变速不变调
        ijkMediaPlayer.setOption(4, "soundtouch", 1);
        //开启精确 seek
        ijkMediaPlayer.setOption(4, "enable-accurate-seek", 1);
        ijkMediaPlayer.setOption(4, "mediacodec_mpeg4", 1);
        ijkMediaPlayer.setOption(4, "enable-accurate-seek", 1);
        //限制可以使用的协议
        ijkMediaPlayer.setOption(1, "protocol_whitelist", "async,cache,crypto,file,http,https,ijkhttphook,ijkinject,ijklivehook,ijklongurl,ijksegment,ijktcphook,pipe,sdp,rtp,rtmp,rtsp,rtmpt,tcp,tls,udp,ijkurlhook,data");
        // 开启字幕显示
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "subtitle", 1);
    }

    /**
     * 飞速打开视频
     *
     * @param ijkMediaPlayer IjkMediaPlayer
     */
    private void setFastOptions(IjkMediaPlayer ijkMediaPlayer) {
        // The fast preset is the common fast settings plus two extra ones. Buffering is turned off
        // and the analyze duration is cut to 1, trading startup robustness for speed.
        setFastCommonOptions(ijkMediaPlayer);
        //关闭缓冲，0：关闭
        ijkMediaPlayer.setOption(4, "packet-buffering", 0);

        //探测时长，单位微秒，这里设为1
        ijkMediaPlayer.setOption(1, "analyzeduration", 1);
    }
    /**
     * Shared body of the fast preset. Unlike the traditional preset, it turns accurate seek off,
     * limits probing, flushes packets and caps the buffer.
     */
    private void setFastCommonOptions(IjkMediaPlayer ijkMediaPlayer) {
        // 开启硬解码
        ijkMediaPlayer.setOption(4, "mediacodec", 1);
        //0： 不允许竖屏自动旋转 1 允许竖屏自动旋转
        ijkMediaPlayer.setOption(4, "mediacodec-auto-rotate", 0);
        //值设为 1 时，视频分辨率变化时自动处理
        ijkMediaPlayer.setOption(4, "mediacodec-handle-resolution-change", 0);
        //mpeg4 使用硬解码
        ijkMediaPlayer.setOption(4, "mediacodec_mpeg4", 1);
        //限制可以使用的协议
        ijkMediaPlayer.setOption(1, "protocol_whitelist", "async,cache,crypto,file,http,https,ijkhttphook,ijkinject,ijklivehook,ijklongurl,ijksegment,ijktcphook,pipe,sdp,rtp,rtmp,rtsp,rtmpt,tcp,tls,udp,ijkurlhook,data");
        //视频是否开启硬解，0：关闭 1：开启
        ijkMediaPlayer.setOption(4, "mediacodec-all-videos", 1);
        ijkMediaPlayer.setOption(4, "opensles", 0);
        //变速不变调
        ijkMediaPlayer.setOption(4, "soundtouch", 1);
        //准备好立即播放 1：准备好立即播放，0：准备好不立即播放
        ijkMediaPlayer.setOption(4, "start-on-prepared", 0);
        //渲染前等待开始
        ijkMediaPlayer.setOption(4, "render-wait-start", 1);
        ijkMediaPlayer.setOption(1, "reconnect", 1);
        // 视频输出像素格式 RV32
        ijkMediaPlayer.setOption(4, "overlay-format", IjkMediaPlayer.SDL_FCC_RV32);
        // 加载的最大探测时间，设置为100
        ijkMediaPlayer.setOption(1, "analyzemaxduration", 100L);
        // 指定大小的数据读取后就进行探测判断流的格式
        ijkMediaPlayer.setOption(1, "probesize", 10240L);
        //关闭精确 seek
        ijkMediaPlayer.setOption(4, "enable-accurate-seek", 0);
        // 快速seek，提速的
        ijkMediaPlayer.setOption(1, "fflags", "fastseek");
        // 每个包处理后立即 flush 数据
        ijkMediaPlayer.setOption(1, "flush_packets", 1);
        // CPU 处理慢时允许丢帧
        ijkMediaPlayer.setOption(4, "framedrop", 1);
        // 打开跳过环路滤波的模式，跳过会提升速度但是画质略有下降
        ijkMediaPlayer.setOption(2, "skip_loop_filter", 48L);
        // 不检测 http 的 range 支持
        ijkMediaPlayer.setOption(1, "http-detect-range-support", 0);
        //缓存大小,设置为1mb
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "max-buffer-size", 1024 * 1024);
    }

    /**
     * Returns the constructor argument unchanged, including 0 for Auto.
     */
    public int getPlayerType() {
        return playerType;
    }

    public int getRealPlayerType() {
        // Resolves Auto to the ijk player. For example, 0 yields 2 and 1 yields 1. Any other
        // value, such as 3, is returned as is, though initMediaPlayer builds an IjkMediaPlayer for
        // it.
        return playerType == PV_PLAYER__Auto ? PV_PLAYER__IjkMediaPlayer : playerType;
    }

    /**
     * Must be called before init(). The list is kept by reference, and changes made to it after
     * the player is built are not applied.
     */
    public void setIjkOptionList(List<IjkMediaOption> options) {
        ijkOptions = options;
    }

    /**
     * 设置显示 surface
     *
     * @param sh 显示 surface
     */
    @Override
    public void setDisplay(SurfaceHolder sh) {
        // Before the inner player exists, the holder is dropped rather than stored, so it has to
        // be set again after init has finished.
        if (innerMediaPlayer != null)
            innerMediaPlayer.setDisplay(sh);
    }

    /**
     * 设置播放的 url
     *
     * @param context 用于与 ContentProvider 内容提供器的交互
     * @param uri     播放的 uri
     */
    @Override
    public void setDataSource(Context context, Uri uri) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException {
        if (innerMediaPlayer != null)
            innerMediaPlayer.setDataSource(context, uri);
    }

    /**
     * 设置播放的 url 和 请求头 header
     *
     * @param context 用于与 ContentProvider 内容提供器的交互
     * @param uri     播放的 uri
     * @param headers 请求头信息
     */
    @Override
    public void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException {
        if (innerMediaPlayer != null)
            innerMediaPlayer.setDataSource(context, uri, headers);
    }

    /**
     * 设置文件描述符
     *
     * @param fd 文件描述符
     */
    @Override
    public void setDataSource(FileDescriptor fd) throws IOException, IllegalArgumentException, IllegalStateException {
        if (innerMediaPlayer != null)
            innerMediaPlayer.setDataSource(fd);
    }

    /**
     * 设置文件地址
     *
     * @param path 文件地址
     */
    @Override
    public void setDataSource(String path) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException {
        if (innerMediaPlayer != null)
            innerMediaPlayer.setDataSource(path);
    }

    /**
     * 获取播放地址
     *
     * @return 播放地址
     */
    @Override
    public String getDataSource() {
        if (innerMediaPlayer != null){
            // Null both before init and when the inner player has no source.
            return innerMediaPlayer.getDataSource();
        }
        return null;
    }

    /**
     * 异步准备播放视频
     */
    @Override
    public void prepareAsync() throws IllegalStateException {
        if (innerMediaPlayer != null)
            innerMediaPlayer.prepareAsync();
    }

    /**
     * 播放
     */
    @Override
    public void start() throws IllegalStateException {
        if (innerMediaPlayer != null)
            innerMediaPlayer.start();
    }

    /**
     * 停止播放
     */
    @Override
    public void stop() throws IllegalStateException {
        if (innerMediaPlayer != null)
            innerMediaPlayer.stop();
    }

    /**
     * 暂停播放
     */
    @Override
    public void pause() throws IllegalStateException {
        if (innerMediaPlayer != null)
            innerMediaPlayer.pause();
    }

    /**
     * 设置播放时是否保持屏幕常亮
     *
     * @param screenOn 是否保持屏幕常亮
     */
    @Override
    public void setScreenOnWhilePlaying(boolean screenOn) {
        if (innerMediaPlayer != null)
            innerMediaPlayer.setScreenOnWhilePlaying(screenOn);
    }

    /**
     * 获取视频的宽度
     *
     * @return 视频的宽度
     */
    @Override
    public int getVideoWidth() {
        // 0 stands for "unknown" here, both before init and as whatever the inner player reports.
        return innerMediaPlayer != null ? innerMediaPlayer.getVideoWidth() : 0;
    }

    /**
     * 获取视频的高度
     *
     * @return 视频的高度
     */
    @Override
    public int getVideoHeight() {
        return innerMediaPlayer != null ? innerMediaPlayer.getVideoHeight() : 0;
    }

    /**
     * 是否正在播放
     *
     * @return 是否正在播放
     */
    @Override
    public boolean isPlaying() {
        // False until the inner player exists, so polling before init never throws.
        return innerMediaPlayer != null && innerMediaPlayer.isPlaying();
    }

    /**
     * @param msec 定位到具体时间
     */
    @Override
    public void seekTo(long msec) throws IllegalStateException {
        if (innerMediaPlayer != null)
            innerMediaPlayer.seekTo(msec);
    }

    /**
     * 获取当前播放位置
     *
     * @return 当前播放位置
     */
    @Override
    public long getCurrentPosition() {
        // Both position and duration fall back to 0 before init. A ratio computed from them has to
        // guard against a zero duration.
        return innerMediaPlayer != null ? innerMediaPlayer.getCurrentPosition() : 0;
    }

    /**
     * 获取总时长
     *
     * @return 总时长
     */
    @Override
    public long getDuration() {
        return innerMediaPlayer != null ? innerMediaPlayer.getDuration() : 0;
    }

    /**
     * 释放播放器
     */
    @Override
    public void release() {
        // The inner reference is not cleared after release, so later calls still reach the
        // released player.
        if (innerMediaPlayer != null)
            innerMediaPlayer.release();
    }

    /**
     * 重置播放器
     */
    @Override
    public void reset() {
        if (innerMediaPlayer != null)
            innerMediaPlayer.reset();
    }

    /**
     * 设置音量
     *
     * @param leftVolume  左边声道
     * @param rightVolume 右边声道
     */
    @Override
    public void setVolume(float leftVolume, float rightVolume) {
        if (innerMediaPlayer != null)
            innerMediaPlayer.setVolume(leftVolume, rightVolume);
    }

    /**
     * 音频的 session id
     *
     * @return 音频的 session id
     */
    @Override
    public int getAudioSessionId() {
        // -1 marks "no player yet", as opposed to a session id supplied by the inner player.
        return innerMediaPlayer != null ? innerMediaPlayer.getAudioSessionId() : -1;
    }

    /**
     * 获取媒体信息
     */
    @Override
    public HuanMediaInfo getMediaInfo() {
        // A new ProxyMediaInfo is built on every call, wrapping whatever the inner player returns.
        return innerMediaPlayer != null ? new ProxyMediaInfo(innerMediaPlayer.getMediaInfo()) : null;
    }

    /**
     * 输出日志信息
     *
     * @param enable 是否输出日志信息
     */
    @Override
    public void setLogEnabled(boolean enable) {
        if (innerMediaPlayer != null)
            innerMediaPlayer.setLogEnabled(enable);
    }

    /**
     * 是否可以播放
     *
     * @return 是否可以播放
     */
    @Override
    public boolean isPlayable() {
        return innerMediaPlayer != null && innerMediaPlayer.isPlayable();
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        // Registration only works once the inner player exists. Passing null does nothing, so it
        // cannot clear an earlier listener. The lambda passes this wrapper, not the inner player,
        // to the caller's listener.
        if (innerMediaPlayer != null && listener != null)
            innerMediaPlayer.setOnPreparedListener(iMediaPlayer -> listener.onPrepared(HuanMediaPlayer.this));
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        if (innerMediaPlayer != null && listener != null)
            innerMediaPlayer.setOnCompletionListener(iMediaPlayer -> listener.onCompletion(HuanMediaPlayer.this));
    }

    @Override
    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        if (innerMediaPlayer != null && listener != null)
            innerMediaPlayer.setOnBufferingUpdateListener((iMediaPlayer, percent) -> listener.onBufferingUpdate(HuanMediaPlayer.this, percent));
    }

    @Override
    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        if (innerMediaPlayer != null && listener != null)
            innerMediaPlayer.setOnSeekCompleteListener(iMediaPlayer -> listener.onSeekComplete(HuanMediaPlayer.this));
    }

    @Override
    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        if (innerMediaPlayer != null && listener != null)
            innerMediaPlayer.setOnVideoSizeChangedListener((iMediaPlayer, width, height, sarNum, sarDen) -> listener.onVideoSizeChanged(HuanMediaPlayer.this, width, height, sarNum, sarDen));
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        if (innerMediaPlayer != null && listener != null)
            innerMediaPlayer.setOnErrorListener((iMediaPlayer, what, extra) -> listener.onError(HuanMediaPlayer.this, what, extra));
    }

    @Override
    public void setOnInfoListener(OnInfoListener listener) {
        if (innerMediaPlayer != null && listener != null)
            innerMediaPlayer.setOnInfoListener((iMediaPlayer, what, extra) -> listener.onInfo(HuanMediaPlayer.this, what, extra));
    }

    @Override
    public void setOnTimedTextListener(OnTimedTextListener listener) {
        if (innerMediaPlayer != null && listener != null)
            innerMediaPlayer.setOnTimedTextListener((iMediaPlayer, ijkTimedText) -> listener.onTimedText(HuanMediaPlayer.this, new ProxyTimeText(ijkTimedText)));
    }

    @Override
    public void setAudioStreamType(int streamtype) {
        if (innerMediaPlayer != null) {
            innerMediaPlayer.setAudioStreamType(streamtype);
        }
    }

    @Override
    public void setKeepInBackground(boolean keepInBackground) {
        if (innerMediaPlayer != null) {
            innerMediaPlayer.setKeepInBackground(keepInBackground);
        }
    }

    @Override
    public int getVideoSarNum() {
        // Before init, both sample-aspect parts are -1.
        return innerMediaPlayer != null ? innerMediaPlayer.getVideoSarNum() : -1;
    }

    @Override
    public int getVideoSarDen() {
        return innerMediaPlayer != null ? innerMediaPlayer.getVideoSarDen() : -1;
    }

    @Override
    public void setWakeMode(Context context, int mode) {
        if (innerMediaPlayer != null) {
            innerMediaPlayer.setWakeMode(context, mode);
        }
    }

    @Override
    public void setLooping(boolean looping) {
        if (innerMediaPlayer != null) {
            innerMediaPlayer.setLooping(looping);
        }
    }

    @Override
    public boolean isLooping() {
        // False before init, whatever setLooping was given earlier, because that earlier call was
        // ignored.
        return innerMediaPlayer != null && innerMediaPlayer.isLooping();
    }

    @Override
    public IHuanTrackInfo[] getTrackInfo() {
        // Returns null in two cases: before init, and when the inner player reports no tracks. An
        // empty array is never returned, so callers need only a null check.
        if (innerMediaPlayer == null) {
            return null;
        }

        ITrackInfo[] trackInfo = innerMediaPlayer.getTrackInfo();
        if (trackInfo != null && trackInfo.length > 0) {
            // The array keeps the inner order, so index i here is the same track as index i in the
            // ijk array.
            IHuanTrackInfo[] huanTrackInfos = new IHuanTrackInfo[trackInfo.length];
            for (int i = 0; i < trackInfo.length; i++) {
                huanTrackInfos[i] = new ProxyTrackInfo(trackInfo[i]);
            }
            return huanTrackInfos;
        }
        return null;
    }

    @Override
    public void setSurface(Surface surface) {
        if (innerMediaPlayer != null) {
            innerMediaPlayer.setSurface(surface);
        }
    }


    @Override
    public void setDataSource(IHuanMediaDataSource mediaDataSource) {
        if (innerMediaPlayer != null) {
            // The Huan source is adapted to the ijk interface. The inner player then pulls its
            // data through MyMediaDataSource.
            innerMediaPlayer.setDataSource(new MyMediaDataSource(mediaDataSource));
        }
    }

    /**
     * Adapter that forwards each ijk data-source call to the wrapped Huan source and returns its
     * results and exceptions unchanged.
     */
    public static class MyMediaDataSource implements IMediaDataSource{
        private final IHuanMediaDataSource huanMediaDataSource;

        public MyMediaDataSource(IHuanMediaDataSource huanMediaDataSource) {
            this.huanMediaDataSource = huanMediaDataSource;
        }

        @Override
        public int readAt(long position, byte[] buffer, int offset, int size) throws IOException {
            // Positions, offsets and the returned byte count are passed through as they are, so
            // the Huan source decides what end of data and errors look like.
            return huanMediaDataSource.readAt(position, buffer, offset, size);
        }

        @Override
        public long getSize() throws IOException {
            return huanMediaDataSource.getSize();
        }

        @Override
        public void close() throws IOException {
            huanMediaDataSource.close();
        }
    }
}
