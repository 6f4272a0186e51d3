/*
 * Keeps one DVB playback widget inside a fixed container view and moves it over whichever
 * placeholder view is currently active, so that one player appears at that placeholder's window
 * position and size. initRemoteView creates the widget once, adds it to the container and
 * registers this object as a layout listener on the placeholder. Each later layout change of that
 * placeholder calls adjustPosition, which copies the placeholder's window offset and size into the
 * widget's margin layout params and then asks the dvb holder to refit its video bounds. play,
 * resume and deleteWidget switch the container's visibility around the matching HomeWidgetHolder
 * calls.
 */
package com.melsadex.join.homed.stbportal.ui;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import cn.melsadex.android.util.ScreenUtils;
import cn.melsadex.android.util.ThreadUtils;

import com.melsadex.join.homed.stb.AppICHelper;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.dvb.HomeWidgetHolder;
import com.melsadex.join.homed.stbportal.MainActivity;
import com.melsadex.join.mediaplayer.SharedVideoSurfaceHost;
import com.melsadex.join.topway.homed.live.LiveICHelper;
import com.melsadex.join.topway.homed.live.datasource.AbsChannel;

public class SharedDvbPlayerHolder implements View.OnLayoutChangeListener{

    static final String TAG = SharedDvbPlayerHolder.class.getSimpleName();
    private HomeWidgetHolder dvbHolder = new HomeWidgetHolder();
    private View widgetView; // 播放微件
    /**
     * The placeholder the widget currently tracks; set by initRemoteView, cleared by deleteWidget,
     * and used to filter layout callbacks coming from other views.
     */
    private View activeWrapper;
    private ViewGroup holder;

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Only layout changes of the tracked placeholder move the widget; nothing happens before
        // the widget exists or after release.
        if(v == activeWrapper && widgetView != null){
            adjustPosition(v);
        }
    }

    public SharedDvbPlayerHolder(ViewGroup holder){
        this.holder = holder;
        // The container starts hidden and stays so until play or resume makes it visible.
        holder.setVisibility(View.INVISIBLE);
    }

    /**
     * 释放dvb资源
     */
    public void release() {
        Log.d(TAG, "release");
        dvbHolder.release();
        // Clearing the reference makes the next initRemoteView create and add a new widget.
        widgetView = null;
    }

    public boolean isPlaying(){
        return dvbHolder.isPlaying();
    }

    /**
     * 将播放状态置为false
     */
    public void clearPlaying(){
        dvbHolder.isPlaying = false;
    }

    /**
     * 初始化微件
     */
    public View initRemoteView(Context context, View root) {
        // The widget is created and added to the container only once, and later calls only
        // retarget it to a new root; if creation yields null nothing is added and the next call
        // tries again.
        if(widgetView == null) {
            widgetView = dvbHolder.initRemoteView(context);
            if(widgetView != null)
                holder.addView(widgetView);
        }
        if(root != null) {
            // The first positioning is posted 50 ms later on root instead of running now, so
            // root's window coordinates are read after it has had a chance to lay out; the layout
            // listener handles later moves.
            root.postDelayed(new Runnable() {
                @Override
                public void run() {
                    adjustPosition(root);
                }
            }, 50);
            activeWrapper = root;
            root.addOnLayoutChangeListener(this);
        }
        return null;
    }

    /**
     * Does nothing until initRemoteView has set a placeholder, and again after deleteWidget.
     */
    public void adjustPosition(){
        if(activeWrapper != null){
            adjustPosition(activeWrapper);
        }
    }

    /**
     * 按root的位置和大小调整微件位置
     */
    public void adjustPosition(final View root) {
        if(widgetView == null)
            return;
        // Margins are measured from the container while these are window coordinates, so the
        // widget lines up with root only when the container sits at the window's top-left corner.
        int left = ScreenUtils.getLeftInWindow(root);
        int top = ScreenUtils.getTopInWindow(root);
        Log.d(TAG, "adjustPosition mainThread = " + ThreadUtils.isMainThread());
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) widgetView.getLayoutParams();
        // Params are rewritten only when size or offset differ; e.g. root moving from 0,0 at
        // 1280x720 to 100,80 at 640x360 sets all four fields and forces the container to lay out
        // again, and autoAdjustBounds is posted so it runs after that pass.
        if(lp.width != root.getWidth() || lp.height != root.getHeight()
                || lp.topMargin != top || lp.leftMargin != left) {
            lp.width = root.getWidth();
            lp.height = root.getHeight();
            lp.leftMargin = left;
            lp.topMargin = top;
            Log.d(TAG, "adjustPosition left =" + lp.leftMargin +", top=" +lp.topMargin +", width=" + lp.width +", height=" + lp.height);
            widgetView.setLayoutParams(lp);
            holder.forceLayout();
            holder.requestLayout();
            widgetView.post(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "adjustPosition end " + widgetView);
                    dvbHolder.autoAdjustBounds();
                }
            });
        }
        else {
            Log.d(TAG, "adjustPosition lp not changed " + widgetView);
            Log.d(TAG, "adjustPosition unchanged left =" + lp.leftMargin +", top=" +lp.topMargin +", width=" + lp.width +", height=" + lp.height);
            // Params already match, but the widget's actual size can still lag behind them; then
            // only the widget is laid out again and the bounds refit is posted, otherwise bounds
            // are refit at once.
            if(widgetView.getWidth() != lp.width || widgetView.getHeight() != lp.height){
                Log.d(TAG, "adjustPosition unchanged requestLayout");
                widgetView.requestLayout();
                widgetView.post(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "adjustPosition end2 " + widgetView);
                        dvbHolder.autoAdjustBounds();
                    }
                });
            }
            else {
                dvbHolder.autoAdjustBounds();
            }
        }
        // When root belongs to MainActivity the activity also syncs its video hole to root, on
        // every call whether or not the params changed.
        if(root.getContext() instanceof MainActivity){
            Log.d(TAG, "try syncVideoHole");
            MainActivity mainActivity = (MainActivity) root.getContext();
            mainActivity.syncVideoHole(root);
        }
    }

    /**
     * 播放频道
     *
     * @param serviceId : 数字ID
     * @param onId      : ON ID
     * @param tsId      : TS ID
     */
    public void play(AbsChannel absChannel, String ipPlayUrl, long freq, int serviceId, int onId, int tsId) {
        Log.d(TAG, "play freq=" + freq +", serviceId=" + serviceId + ", url=" + ipPlayUrl + ", this=" + this);
        Log.d(TAG, "play channel = " + absChannel);
        // The widget is placed over the current placeholder before the container is made visible
        // and playback starts.
        adjustPosition();
        holder.setVisibility(View.VISIBLE);
        dvbHolder.play(absChannel, ipPlayUrl, freq, serviceId, onId, tsId);
        // Channel switches are tracked only when portal collection is enabled; the V2 flag selects
        // the AppICHelper path, which fills its shared currentAction before tracking, over the
        // LiveICHelper call, and both record a non-fullscreen switch.
        if (BusinessConfig.sEnableCollectPortalVideoPlay) {
            if (BusinessConfig.sEnableCollectV2) {
                AppICHelper.me.setChannelSwitchAction(0);
                AppICHelper.me.currentAction.isFullScreen = false;
                AppICHelper.me.currentAction.absChannel = absChannel;
                AppICHelper.me.trackChannelSwitch(AppICHelper.me.currentAction);
            }
            else
                LiveICHelper.me.trackChannelSwitch(0, false, absChannel);
        }
    }

    /**
     * 再次显示窗口
     */
    public void resume(){
        holder.setVisibility(View.VISIBLE);
        dvbHolder.resume();
        dvbHolder.setAutoVideoBounds();
    }

    public void setVideoSurfaceHost(SharedVideoSurfaceHost host, String mediaType) {
        Log.d(TAG, "setVideoSurfaceHost dvbHolder = " + dvbHolder);
        if(dvbHolder != null)
            dvbHolder.setVideoSurfaceHost(host,  mediaType);
    }

    /**
     * 销毁微件
     */
    public void deleteWidget(View root) {
        Log.d(TAG, "deleteWidget");
        if(root != null){
            // Detaching the listener stops repositioning; with a null root the listener stays on
            // the old view, but onLayoutChange ignores it once activeWrapper is cleared below.
            root.removeOnLayoutChangeListener(this);
        }
        // widgetView is kept here, so a later initRemoteView reuses the same widget instead of
        // creating one.
        dvbHolder.deleteWidget(false);
        holder.setVisibility(View.INVISIBLE);
        activeWrapper = null;
    }

    /**
     * @param drmJson
     */
    public void setDrmParams(String drmJson){
        dvbHolder.setDrmParams( drmJson);
    }

    public void select4vod(String url, int type, int streamType, int flags) {
        dvbHolder.select4vod(url, type, streamType, flags);
    }
    public interface ISharedDvbPlayerHolder{
        SharedDvbPlayerHolder getSharedDvbPlayerHolder();
    }
}
