/*
 * Drives the live-TV info panel shown over playback: channel number and name, the current and next
 * programme with their times, a progress bar, a time-shift seek marker with a preview image, and a
 * horizontal menu row. The value passed on show or refresh picks one of two states. An Integer
 * value is a typed digit, appended to a channel-number buffer that the centre key or message 999
 * turns into a channel switch. A String or null value picks a pf mode ("seek", "info" or none),
 * which decides focus and whether menu items can be focused. caculateShow is the central refresh:
 * it reads the play channel and EPG events from the activity's managers, fills the views, and
 * starts a versioned series-list request whenever the present event changes. onShow registers with
 * the event bus and onHide unregisters, so the two must alternate.
 */
package com.melsadex.join.homed.operator.ui;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.melsadex.android.LogHelper;
import cn.melsadex.android.net.http.RequestParams;
import cn.melsadex.android.otto.OttoUtils;
import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.res.ResUtils;
import cn.melsadex.android.widget.SelectorRelativeLayout;
import cn.melsadex.android.widget.WeightGridLayout;

import com.melsadex.join.homed.lib.data.HomedAPI;
import com.melsadex.join.homed.lib.data.media.EventLite;
import com.melsadex.join.homed.lib.data.media.RespSeriesEventList;
import com.melsadex.join.homed.operator.OperatorAppImpl;
import com.melsadex.join.homed.stb.AppICHelper;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.EntryRouter;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.PosterSizeConfig;
import com.melsadex.join.homed.stb.R;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.StringConfig;
import com.melsadex.join.homed.stb.otto.OttoProgramRoom;
import com.melsadex.join.homed.stb.playlist.PlaylistManager;
import com.melsadex.join.homed.stb.util.AnimUtils;
import com.melsadex.join.homed.stb.util.LocalIntentUtils;
import com.melsadex.join.homed.stb.util.SeekImageWorker;
import com.melsadex.join.homed.stb.util.SharedPreferencesManager;
import com.melsadex.join.homed.stb.util.ShowHelper;
import com.melsadex.join.homed.stb.util.TaskRateLimiter;
import com.melsadex.join.homed.stb.util.TimeHelper;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.protocol.a7.ServiceHelper;
import com.melsadex.join.topway.homed.live.LiveActivity;
import com.melsadex.join.topway.homed.live.LiveICHelper;
import com.melsadex.join.topway.homed.live.Messager;
import com.melsadex.join.topway.homed.live.base.BaseFragment;
import com.melsadex.join.topway.homed.live.datasource.AbsChannel;
import com.melsadex.join.topway.homed.live.datasource.AbsEPGEvent;
import com.melsadex.join.topway.homed.live.datasource.BussinessDataSource;
import com.melsadex.join.topway.homed.live.datasource.DataSourceManager;
import com.melsadex.join.topway.homed.live.datasource.EPGDataSource;
import com.melsadex.join.topway.homed.live.datasource.dvb.DVBChannel;
import com.melsadex.join.topway.homed.live.datasource.homed.HomedChannel;
import com.melsadex.join.topway.homed.live.manager.StationManager;
import com.melsadex.join.topway.homed.live.manager.UIManager;
import com.melsadex.join.topway.homed.live.manager.impl.BaseStationManagerImpl;
import com.melsadex.join.topway.homed.live.ui.LiveSeekBar;
import com.melsadex.join.topway.homed.live.ui.wx.ChildLockMenu;
import com.melsadex.join.topway.homed.live.ui.wx.DownTriangleDrawable;
import com.melsadex.join.topway.homed.live.ui.wx.Item;
import com.melsadex.join.topway.homed.widget.ArrayLoopWeightGridAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

public class LiveInfoFragment extends BaseFragment implements ChildLockMenu.MenuStateListener{
    
    /**
     * Panel root; its selector draws the theme focus colour while a pf mode is set, and onRefresh
     * removes it when there is none.
     */
    SelectorRelativeLayout mRoot;
    TextView channel_name, current_eventName, current_eventTime,next_eventName,next_eventTime,playTime, channelNum;
    LiveSeekBar watch_progress;
    ImageView iframeImage;
    View iframeLayout;
    TextView iframePlayTime;
    private FrameLayout adHintHolder;        //广告提示占位
    private SeekImageWorker mSeekWorker;
    /**
     * Base URL for seek preview images, set from the play channel on every caculateShow; when it
     * is empty the plain time label is used instead of the preview.
     */
    private String IframeUrl;


    /**
     * Digits typed so far. It is emptied by clearInput and, before an append, when it already
     * holds sChannelNumberInputMaxLength characters; with a maximum of 3, "123" followed by 4
     * becomes "4".
     */
    private StringBuffer inputBuf = new StringBuffer();

    /**
     * Set by onShow and cleared by onHide.
     */
    boolean isShowing = false;
    /**
     * True while the panel collects a channel number. onShow sets it for any non-null value, but
     * onRefresh only for an Integer value.
     */
    boolean mInput;
    /**
     * With null the menu cells are not focusable, menu clicks are ignored and the root selector is
     * removed.
     */
    String pfMode;//"seek","info",null
    MenuAdapter menuAdapter;
    /**
     * Reset to 0 on every show; holds the list index of the last clicked menu item.
     */
    int lastMenuPosition = 0;

    /**
     * Its pending tasks are cleared on hide.
     */
    TaskRateLimiter taskRateLimiter = new TaskRateLimiter();
    /**
     * Copied from the first series event of the last accepted reply; 2 or 3 make the series menu
     * item use the "states" label.
     */
    int idxType=0;

    /**
     * Inflates without attaching, because the caller adds the returned view. The play-time label
     * and the preview layout each get a two-state background from ResUtils, one state with a
     * triangle in the theme focus colour and one plain, plus a matching two-colour text list. A
     * hidden holder is also added at the bottom right; fragmentHandleDirection can move focus into
     * it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup root) {
        ViewGroup root2 = (ViewGroup)inflater.inflate(R.layout.live_frag_live_info, root,false);

        mRoot = (SelectorRelativeLayout) root2.findViewById(R.id.root);
        channel_name = (TextView) root2.findViewById(R.id.channel_name);
        current_eventTime = (TextView) root2.findViewById(R.id.current_eventTime);
        current_eventName = (TextView) root2.findViewById(R.id.current_eventName);
        next_eventName = (TextView) root2.findViewById(R.id.next_eventName);
        next_eventTime = (TextView) root2.findViewById(R.id.next_eventTime);
        playTime = (TextView) root2.findViewById(R.id.play_time);
        iframeLayout = root2.findViewById(R.id.play_time_image_layout);
        iframePlayTime = (TextView) root2.findViewById(R.id.play_time_text);
        iframeImage = (ImageView) root2.findViewById(R.id.play_time_image);

        channelNum =(TextView) root2.findViewById(R.id.channel_num);

        ThemeManager.Theme theme = ThemeManager.mainTheme;
        mRoot.getViewGroupSelector().setSelector(new ColorDrawable(theme.primaryFocusColor));
        mRoot.getViewGroupSelector().setDrawSelectorOnTop(false);
        Drawable bg1 = mRoot.getResources().getDrawable(R.drawable.seek_bg_normal);
        Drawable bg2 = mRoot.getResources().getDrawable(R.drawable.seek_bg_normal);
        playTime.setBackgroundDrawable(ResUtils.getDrawableList(
                new DownTriangleDrawable(bg1,theme.primaryFocusColor), bg2));

        playTime.setTextColor(ResUtils.getColorList(theme.primaryTextFocusColor, theme.secondaryTextFocusColor));

        Drawable bg3 = mRoot.getResources().getDrawable(R.drawable.seek_bg_normal);
        Drawable bg4 = mRoot.getResources().getDrawable(R.drawable.seek_bg_normal);
        iframeLayout.setBackgroundDrawable(ResUtils.getDrawableList(
                new DownTriangleDrawable(bg3,theme.primaryFocusColor), bg4));

        iframePlayTime.setTextColor(ResUtils.getColorList(theme.primaryTextFocusColor, theme.secondaryTextFocusColor));


        // A selected TextView is the usual Android trigger for a marquee, so long channel names
        // can scroll if the layout enables one.
        channel_name.setSelected(true);
        watch_progress = (LiveSeekBar) root2.findViewById(R.id.watch_progress);
        adHintHolder = new FrameLayout(root2.getContext());
        adHintHolder.setVisibility(View.GONE);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.RIGHT|Gravity.BOTTOM;
        root2.addView(adHintHolder, lp);
        return root2;
    }

    /**
     * Fallback for the adapters when their grid cannot move focus sideways. Only a right move
     * counts, and only while the ad holder is visible; it returns whether the holder took focus,
     * and false makes the caller shake the focused view.
     */
    private boolean fragmentHandleDirection(int direction) {
        if (direction==View.FOCUS_RIGHT) {
            if (adHintHolder!=null&&adHintHolder.getVisibility()==View.VISIBLE) {
                return adHintHolder.requestFocus();
            }
        }
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The seek worker needs iframeImage, which exists only after onCreateView, so it is built
        // here before caculateShow can load images into it.
        mSeekWorker = new SeekImageWorker(iframeImage);
    }

    /**
     * Starts each showing. The menu adapter is created once, bound to the grid and reused on later
     * shows. The bus registration here is matched by the unregister in onHide.
     */
    @Override
    public void onShow() {
        isShowing = true;
        lastMenuPosition = 0;
        current_eventName.setVisibility(View.VISIBLE);
        watch_progress.setVisibility(View.VISIBLE);
        // Unlike onRefresh, any non-null value counts as input here, and caculateShow runs only in
        // that case.
        mInput = getValue()!=null;
        if(mInput) {

            caculateShow();
        }
        if (menuAdapter==null) {
            menuAdapter = new MenuAdapter();
            ((WeightGridLayout) mRoot.findViewById(R.id.grid)).setAdapter(menuAdapter);
        }
        OttoUtils.getBus().register(this);
    }

    /**
     * Handles each new value for the panel. Clearing present and seriesEvent makes the next
     * caculateShow treat the present event as new and request its series again; until that reply
     * arrives the menu is rebuilt without the series item.
     */
    @Override
    public void onRefresh() {
        mInput = getValue() instanceof Integer;
        present = null;
        seriesEvent = null;
        LogHelper.d(TAG,"onRefresh mInput="+mInput);
        playTime.setVisibility(View.INVISIBLE);
        if (menuAdapter!=null) {
            menuAdapter.setItems(false);
        }

        if (!mInput) {
            String val = (String) getValue();
            // Drops a delayed focus request from an earlier refresh so it cannot change the mode
            // chosen now.
            mHandler.removeMessages(MSG_SHOW_PF_FOCUS);
            // Only when the config enables a default focus and no mode was passed. A delay of zero
            // or less picks "seek" or "info" at once. Otherwise the panel first appears without
            // focus; for example, with a delay of 3000 the message arrives 3 s later and sets the
            // mode if it is still null.
            if (BusinessConfig.sLivePfDefaultFocus && val==null) {
                if (BusinessConfig.sLivePfDefaultFocusDelay<=0) {
                    val = BusinessConfig.sLivePfDefaultFocusToTime?"seek":"info";
                } else {
                    mHandler.sendEmptyMessageDelayed(MSG_SHOW_PF_FOCUS, BusinessConfig.sLivePfDefaultFocusDelay);
                }
            }
            if (getLiveActivity().liveMode!=0) {
                updateArrows(false, false);
            }
            StationManager sm = getLiveActivity().getStationManager();
            AbsChannel channel = sm.getPlayChannel();
            BussinessDataSource bds = getLiveActivity().getDataManager().getBusinessSource();
            //非时移频道不允许拖动时移
            if("seek".equals(val) && !bds.isShiftChannel(channel)){
                val = "info";
            }
            // The time label is shown and focused only when the mode changes to "seek"; a repeated
            // "seek" refresh leaves focus where it is, such as on the preview layout.
            if (val!=null && !val.equals(pfMode)) {
                if ("seek".equals(val)) {
                    playTime.setVisibility(View.VISIBLE);
                    playTime.requestFocus();
                }
            }
            pfMode = val;
            if (val==null) {
                mRoot.getViewGroupSelector().setSelector(null);
            } else {
                ThemeManager.Theme theme = ThemeManager.mainTheme;
                mRoot.getViewGroupSelector().setSelector(new ColorDrawable(theme.primaryFocusColor));
            }
            caculateShow();
            // The UI with id 0x0e is shown with the channel number except for configured special
            // service types, for which caculateShow also hides it.
            if (BusinessConfig.sLiveSpecialServiceTypes==null
                    ||!BusinessConfig.sLiveSpecialServiceTypes.contains(channel.getServiceType())) {
                getUIManager().showUI(0x0e, getShowChannelNumber());
            }

        } else {
            // Checked before appending, so the digit that overflows the maximum length starts a
            // new number.
            if (inputBuf.length()>=BusinessConfig.sChannelNumberInputMaxLength){
                inputBuf.setLength(0);
            }
            inputBuf.append(getValue());
            // While typing, the panel's display time becomes the input delay and the hide timer
            // restarts on each digit; clearInput sets it back to 5000.
            getUIManager().getConfigUI(getUID()).setDuration(BusinessConfig.sChannelNumberInputDelay);
            resetHideTimer();
            // Consumes the digit so a later refresh does not append it a second time.
            setValue(null);
            getUIManager().showUI(0x0e, getShowChannelNumber());
        }
        // Rebinds the menu so focusability and selection follow the pfMode just decided.
        menuAdapter.notifyDataSetChanged();
        // The items turn focusable in this rebind, before a new panel is laid out, so the window
        // does not hand them the focus itself. In a mode the panel takes it unless it has it.
        if (pfMode!=null && !mRoot.hasFocus()) {
            mRoot.requestFocus();
        }

        if(BusinessConfig.sEnableCollectV2){
            StationManager sm = getLiveActivity().getStationManager();
            AbsChannel channel = sm.getPlayChannel();
            AppICHelper.me.trackPlayPfAction(true,channel);
        }
    }

    /**
     * First series from the last accepted reply; null means the series menu item is left out.
     */
    RespSeriesEventList.SeriesEvent seriesEvent;
    /**
     * The present event last seen by caculateShow, compared by reference to detect a programme
     * change.
     */
    AbsEPGEvent present;
    /**
     * Bumped before each series request. Each reply compares it with the value captured when it
     * was sent, so only the newest request's reply is applied.
     */
    AtomicInteger requestVersion = new AtomicInteger();
    /**
     * Formats seconds-based event_idx values in SeriesAdapter.
     */
    SimpleDateFormat ymd = new SimpleDateFormat("yyyyMMdd", Locale.CHINA);

    /**
     * No request is sent when the user is not logged in or sLiveShiftBtvSupport is 0, so
     * seriesEvent stays as it was. Otherwise it asks for the first page of up to 100 series events
     * matching the channel id and event name, and parses the JSON reply into RespSeriesEventList.
     */
    protected void getSeriesEventList(String channelId, String name) {
        if (!StbApp.isLogin() || BusinessConfig.sLiveShiftBtvSupport == 0)
            return;
        String url = HomedAPI.MEDIA_SERIES_GET_EVENT_LIST;

        RequestParams req = HomedDataManager.getRequestParams();
        req.put("chnlid", channelId);
        req.put("name", name);
        req.put("topchnlflag", "0");
        req.put("pageidx", "1");
        req.put("pagenum", "100");
        req.put("isdesc", "0");
        final ServiceHelper sh = ServiceHelper.getHelper();
        sh.setRootUrl(url);
        sh.setSerializerType(ServiceHelper.SerializerType.JSON);

        // Captured before the async call so the callback can tell whether a newer request has
        // started since.
        final int ver = requestVersion.get();
        sh.callServiceAsync(getLiveActivity(), req, RespSeriesEventList.class, new ServiceHelper.ResponseHandlerT<RespSeriesEventList>() {
            @Override
            public void onResponse(boolean ok, RespSeriesEventList result) {
                // Exceptions are caught and printed so a bad reply cannot escape the callback.
                try {
                    if (requestVersion.get()!=ver) {
                        LogHelper.i(TAG, "drop out of date response");
                        return;
                    }
                    // Only the first series is used. A successful non-empty reply rebuilds the
                    // menu with the series item; any other reply rebuilds it without.
                    if (result != null && result.isSuccess() && result.series_event != null && result.series_event.size() > 0) {
                        seriesEvent = result.series_event.get(0);
                        idxType = seriesEvent.idx_type;
                        if (menuAdapter!=null) {
                            menuAdapter.setItems(true);
                        }
                    } else {
                        if (menuAdapter!=null) {
                            menuAdapter.setItems(false);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Undoes the showing state. It resets pfMode so the next show starts without a focus mode and
     * cancels both delayed messages so they cannot act on a hidden panel. clearInput also puts the
     * display time back to 5000.
     */
    @Override
    public void onHide() {
        taskRateLimiter.clearTask();
        if (ThemeManager.mainTheme.livePfFullHeight) {
            getLiveActivity().getStationManager().setVideoBoundsOffset(null);
        }
        isShowing = false;
        pfMode = null;
        mHandler.removeMessages(MSG_HIDE_IFRAME);
        mHandler.removeMessages(MSG_SHOW_PF_FOCUS);
        iframeLayout.setVisibility(View.INVISIBLE);
        LogHelper.d(TAG, "onHide");
        clearInput();
        getUIManager().hideUI(0x0e);

        if(BusinessConfig.sEnableCollectV2){
            StationManager sm = getLiveActivity().getStationManager();
            AbsChannel channel = sm.getPlayChannel();
            AppICHelper.me.trackPlayPfAction(false,channel);
        }

        OttoUtils.getBus().unregister(this);

    }

    /**
     * Codes 0 and 7 recompute the panel, 7 only when its object equals the playing channel's id.
     * Code 1001 only rebinds the menu labels.
     */
    @Override
    public void onDataChange(int what,Object obj){
        Log.d(TAG,"onDataChange type:"+what+",data:"+obj);
        switch (what) {
        case 0:
            caculateShow();
            break;
        case 7:
            AbsChannel channel = getLiveActivity().getStationManager().getPlayChannel();
            // Updates keyed by another channel id are logged and ignored.
            if (obj.equals(channel.getChannelId())){
                caculateShow();
            }else {
                LogHelper.e("not match key for pf refresh");
            }
            break;
        case 1001:
            if (menuAdapter!=null) {
                menuAdapter.notifyDataSetChanged();
            }
            break;
        }

    }

    /**
     * In input state only the centre key is handled here, where it commits the number; every other
     * key goes to the base class. Otherwise left and right drive time-shift seeking and centre
     * commits a drag.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d(TAG, "onKeyDown keyCode : " + keyCode+",mInput : "+mInput);

        if (mInput) {
            switch(keyCode){
            case KeyEvent.KEYCODE_DPAD_CENTER:
                doChannelChange();
                return true;

            }
        } else {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    // For other login types, a stored area that is non-empty and not "0" blocks
                    // shifting with a message, before the lock, shift-support and purchase checks
                    // that both paths share.
                    if(OperatorAppImpl.mUserInfo != null && (OperatorAppImpl.mUserInfo.getLoginType() == 4 || OperatorAppImpl.mUserInfo.getLoginType() == 11)) {//这两种登录方式不判断网络环境
                        if (disablePlayShift() == true) {
                            Log.d(TAG, "onKeyDown non shift channel ignore");
                            return true;
                        }
                        if (isNotLoggedInOrPurchased() == true) {
                            Log.d(TAG, "onKeyDown not login or purchase ignore");
                            return true;
                        }
                    }else{//按区域判断网络环境
                        String area = SharedPreferencesManager.getInstance(StbApp.sApp).getValueString("area");
                        Log.d(TAG, "area = " + area);
                        if (!TextUtils.isEmpty(area) && !area.equals("0")) {
                            getLiveActivity().showMessage("当前网络环境暂不支持时移功能");
                            return true;
                        }
                        if (disablePlayShift() == true) {
                            Log.d(TAG, "onKeyDown non shift channel ignore");
                            return true;
                        }
                        if (isNotLoggedInOrPurchased() == true) {
                            Log.d(TAG, "onKeyDown not login or purchase ignore");
                            return true;
                        }
                    }

                    // A press made while neither seek control has focus does not seek. With a mode
                    // it is passed to changeFocus; without one it reopens the panel in "seek". For
                    // example, in "info" a right press goes to changeFocus, while in "seek" with
                    // the time label focused it drags forward.
                    if (!playTime.hasFocus()&&!iframeLayout.hasFocus()) {
                        if (pfMode!=null) {
                            changeFocus(keyCode);
                        } else {
                            getUIManager().showUI(UIManager.ID_UI_LIVE_INFO, "seek");
                        }
                        return true;
                    }
                    // The flag is true for right and false for left.
                    getLiveActivity().getStationManager().startDragMedia(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT);
                    caculateShow();

                    // The preview is shown only when a URL exists and the play time is no later
                    // than getMaxTSTime; otherwise the plain time label comes back.
                    if(TextUtils.isEmpty(IframeUrl) || getLiveActivity().getStationManager().getPlayTime() > getMaxTSTime()){
                        hideIframeLayout();
                    }else {
                        showIframeLayout();
                    }
                    return true;
                // While dragging, centre commits the pending seek. With a seek control focused it
                // is consumed so it does not also click; otherwise it goes to the base class.
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    if (getLiveActivity().getStationManager().isDragMedia()) {
                        getLiveActivity().getStationManager().executePendingSeek();
                        return true;
                    }
                    if (playTime.hasFocus() || iframeLayout.hasFocus()) {
                        return true;
                    }
                    break;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * True when the playing channel is locked or does not support time shift.
     */
    private boolean disablePlayShift() {
        LiveActivity liveActivity = getLiveActivity();
        StationManager sm = liveActivity.getStationManager();
        DataSourceManager dsm = liveActivity.getDataManager();
        boolean locked = dsm.getBusinessSource().isChannelLocked(sm.getPlayChannel());
        boolean isShift = dsm.getBusinessSource().isShiftChannel(sm.getPlayChannel());
        Log.d(TAG, "disablePlayShift locked = " + locked + ", isShift = "+isShift);
        return locked || !isShift;
    }

    /**
     * Returns false, meaning allowed, for a HomedChannel with is_purchased 2, or for a third-party
     * login with no pending product. Every other case returns true, including a non-Homed channel
     * under a normal login.
     */
    private boolean isNotLoggedInOrPurchased() {
        AbsChannel absChannel = getLiveActivity().getStationManager().getPlayChannel();
        if (absChannel instanceof HomedChannel) {
            HomedChannel hc = (HomedChannel) absChannel;
            if (hc.homedChannel.is_purchased == 2) {//已购买状态
                return false;
            }
        }
        //第三方登录的时候不判断是否已经购买节目包
        if (OperatorAppImpl.isThirdLogin && OperatorAppImpl.sPendingProduct == null) {
            return false;
        }
        Log.d(TAG, "isNotLoggedInOrPurchased ignore");
        return true;
    }


    /**
     * Swaps the preview for the plain label. Focus is passed back to the label when the preview
     * had it, so it does not stay on an invisible view. Nothing happens while the label is already
     * visible.
     */
    protected void hideIframeLayout(){
        if(playTime.getVisibility() != View.VISIBLE){
            playTime.setVisibility(View.VISIBLE);
            if (iframeLayout.hasFocus()){
                playTime.requestFocus();
            }
            iframeLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The reverse swap. Focus moves into the preview before the label is hidden, and nothing
     * happens while the preview is already visible.
     */
    protected void showIframeLayout(){
        if(iframeLayout.getVisibility() != View.VISIBLE){
            iframeLayout.setVisibility(View.VISIBLE);
            iframeLayout.requestFocus();
            playTime.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * On left or right release, the lock and purchase checks run again for every login type, and a
     * channel without time shift shows its message here, once per press, since key down only logs.
     * Dragging stops only when a seek control has focus; otherwise the key goes to the base class.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Log.d(TAG, "onKeyUp keyCode : " + keyCode);
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (disablePlayShift() == true) {
                    getLiveActivity().showMessage(StringConfig.sNotTimeShiftChannel);
                    Log.d(TAG, "onKeyUp non shift channel ignore");
                    return true;
                }
                if (isNotLoggedInOrPurchased() == true) {
                    Log.d(TAG, "onKeyUp not login or purchase ignore");
                    return true;
                }
                if (playTime.hasFocus() || iframeLayout.hasFocus()) {
                    getLiveActivity().getStationManager().stopDragMedia();
                }  else {
                    break;
                }
                caculateShow();

                //延时隐藏预览图
                if(iframeLayout.hasFocus()){
                    mHandler.removeMessages(MSG_HIDE_IFRAME);
                    mHandler.sendEmptyMessageDelayed(MSG_HIDE_IFRAME, 4000);
                }
                return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Codes for delayed messages on mHandler; code 999 is handled separately in input state.
     */
    static final int MSG_HIDE_IFRAME = 1;
    static final int MSG_SHOW_PF_FOCUS=2;
    /**
     * In input state, message 999 commits the typed number and returns without calling the base
     * class. The focus message applies the default mode only if the panel is still out of input
     * state and has no mode. Every other message still reaches the base class.
     */
    @Override
    public void handleFragmentMessage(Message msg) {
        Log.d(TAG, "handleFragmentMessage msg=" + msg+", mInput="+mInput+", pfMode="+pfMode);
        if (mInput) {
            if (msg.what == 999) {
                doChannelChange();
                return;
            }
        }
        switch (msg.what) {
            case MSG_SHOW_PF_FOCUS:
                if (!mInput) {
                    if (pfMode==null) {
                        pfMode = BusinessConfig.sLivePfDefaultFocusToTime?"seek":"info";
                        ThemeManager.Theme theme = ThemeManager.mainTheme;
                        mRoot.getViewGroupSelector().setSelector(new ColorDrawable(theme.primaryFocusColor));
                        if ("seek".equals(pfMode)) {
                            playTime.setVisibility(View.VISIBLE);
                            playTime.requestFocus();
                        }
                    }
                }
                break;
            case MSG_HIDE_IFRAME:
                hideIframeLayout();
                break;
        }
        super.handleFragmentMessage(msg);
    }

    /**
     * Resolves the typed number with jumpToTarget, starting from the playing channel. The buffer
     * is cleared before the switch. A null result shows a "no channel" message, the same channel
     * is not switched again, and any other channel gets setPlayCircle with a fixed value before
     * switching. In every case the panel is shown again with the current pfMode.
     */
    protected void doChannelChange() {
        AbsChannel play = getLiveActivity().getStationManager().getPlayChannel();
        Log.d(TAG, "current channel serviceType:"+play.getServiceType());

        int number = getInputNumber();
        AbsChannel input = getLiveActivity().getDataManager().jumpToTarget(play, number);
        Log.d(TAG, "doChannelChange input=" + number+", channel="+input);
        clearInput();
        if (input==null) {
            getLiveActivity().showMessage(StringConfig.sNoChannel);
        } else if (input!=play){
            getLiveActivity().getStationManager().setPlayCircle(2147483642L);
            getLiveActivity().getStationManager().switchTVChannel(input);
            LiveICHelper.me.trackChannelSwitch(3);
        }
        getUIManager().showUI(UIManager.ID_UI_LIVE_INFO, pfMode);
    }

    /**
     * In input state this returns the parsed number, so "007" shows as "7". Otherwise it returns
     * the play channel's number through ShowHelper, using 0 when there is no channel.
     */
    private String getShowChannelNumber() {
        int chNum = 0;
        if (mInput) {
            return "" + getInputNumber();
        }
        AbsChannel channel = getLiveActivity().getStationManager().getPlayChannel();
        if (channel != null) chNum = channel.getChannelNumber();
        return ShowHelper.getShowChannel(chNum);
    }
    /**
     * Also restores the 5000 ms display time that typing replaced with the input delay.
     */
    private void clearInput() {
        inputBuf.setLength(0);
        getUIManager().getConfigUI(getUID()).setDuration(5000);
    }

    /**
     * Integer.parseInt throws NumberFormatException on an empty buffer; leading zeros are dropped.
     */
    private int getInputNumber() {
        return Integer.parseInt(inputBuf.toString());
    }

    /**
     * Builds the date folder of preview URLs, using the default locale.
     */
    public static SimpleDateFormat FDT = new SimpleDateFormat("yyyyMMdd");
    /**
     * Recomputes the whole panel from the play channel. It returns early with no channel, fills
     * the names and times, sets both progress values, places the time marker, loads a preview,
     * rebuilds the menu and, when the present event object changes, starts a new series request.
     * It is called after each drag step and data change, so it must stay cheap.
     */
    private void caculateShow() {
        Log.d(TAG,"caculateShow");
        StationManager sm = getLiveActivity().getStationManager();
        AbsChannel channel = sm.getPlayChannel();
        if (channel==null) {
            LogHelper.e("error state of empty channel");
            return;
        }
        IframeUrl = PosterSizeConfig.maybeHookUrl(channel.getIFrameUrl());
        BussinessDataSource bds = getLiveActivity().getDataManager().getBusinessSource();
        channel_name.setText(channel.getChannelName());
        // For special service types the number is blanked and UI 0x0e is hidden.
        if(BusinessConfig.sLiveSpecialServiceTypes != null &&
                BusinessConfig.sLiveSpecialServiceTypes.contains(channel.getServiceType())){
            channelNum.setText("");
            getUIManager().hideUI(0x0e);
        }else{
            // Pads to three digits: 7 becomes "007", while 1234 stays "1234".
            channelNum.setText(String.format("%03d", channel.getChannelNumber()));
        }

        EPGDataSource eds = getLiveActivity().getDataManager().getEpgSource();
        List<AbsEPGEvent> mEpgEvents = eds.getPF(channel);
        AbsEPGEvent present = null;
        AbsEPGEvent follow = null;
        // The PF list gives present at index 0 and following at index 1; shorter lists leave the
        // missing ones null.
        if(mEpgEvents != null && mEpgEvents.size()>1){
            present = mEpgEvents.get(0);
            follow = mEpgEvents.get(1);
        }else if(mEpgEvents != null &&mEpgEvents.size()>0){
            present = mEpgEvents.get(0);
        }
        String present_time = "";
        String follow_time="";
        Log.d(TAG,"calculateShow present = "+present+", follow="
                +follow+" ,isFav :"+bds.isFavoriteChannel(channel));
        // Reset first so a channel with no present event shows an empty bar.
        watch_progress.setProgress(0);
        watch_progress.setSecondaryProgress(0);

        long now = sm.getPlayTime();
        if(present != null){
            // While a seek control has focus, the event is looked up at the play time instead of
            // taken from PF, so the bar and names follow the dragged position; the next event is
            // the one found a minute after it ends. For example, a drag to the middle of an event
            // puts the primary progress near half. The secondary progress marks the newest time
            // that can be shifted to.
            if(playTime.hasFocus() || iframeLayout.hasFocus()){
                long start = present.getStartTime();
                long end = present.getEndTime();
                AbsEPGEvent _present = eds.findEventByTime(channel, 0, now);
                if (_present!=null) {
                   present = _present;
                    start = present.getStartTime();
                    end = present.getEndTime();
                    AbsEPGEvent _following = eds.findEventByTime(channel, 0, end+60*1000);
                    if (_following!=null) {
                        follow = _following;
                    }
                }
                watch_progress.setSecondaryProgress(TimeHelper.getCurrentEventProgress(start, end, getMaxTSTime()));
                watch_progress.setProgress(TimeHelper.getCurrentEventProgress(start, end, now));
            }else {
                watch_progress.setSecondaryProgress(TimeHelper.getCurrentEventProgress(present, getMaxTSTime()));
                watch_progress.setProgress(TimeHelper.getCurrentEventProgress(present, now));
            }
            present_time = TimeHelper.getNowTime(present.getStartTime()) + "-" + TimeHelper.getNowTime(present.getEndTime());
        }

        // The marker offset is 512 dp scaled by the progress fraction, then turned into pixels;
        // progress 50 of max 100 gives 256 dp. Multiplying before dividing keeps small fractions
        // from rounding to 0.
        int left = 512;
        left = left*watch_progress.getProgress()/watch_progress.getMax();
        left = StbApp.dp2px(left);
        playTime.setTranslationX(left);

        playTime.setText(TimeHelper.getHMSTime(now));
        iframeLayout.setTranslationX(left);

        iframePlayTime.setText(playTime.getText());


        //按播放时间加载时移预览图
        if(!TextUtils.isEmpty(IframeUrl) && now <= getMaxTSTime()){
            String u = IframeUrl + FDT.format(new Date(now)) + "/" + now/1000 + ".jpg";
            Log.e(TAG, "shift seek url:"+u);
            mSeekWorker.load(u);
        }
        if (follow != null) {
            follow_time = TimeHelper.getNowTime(follow.getStartTime())+"-"+TimeHelper.getNowTime(follow.getEndTime());
        }
        current_eventName.setText(present==null?"":present.getName());
        current_eventName.setSelected(true);
        current_eventTime.setText(follow == null ? "" : present_time);

        next_eventName.setText(follow == null ? "" : follow.getName());
        next_eventName.setSelected(true);
        next_eventTime.setText(follow == null ? "" : follow_time);
        // Rebinds the menu so the series item matches the current seriesEvent.
        if (present!=null && menuAdapter!=null) {
            menuAdapter.setItems(seriesEvent != null);
        }
        // A reference change of the present event bumps the version, which makes any in-flight
        // reply stale, then fetches the new event's series. onRefresh nulls this.present, so every
        // refresh leads to a new request.
        if (this.present!=present && present!=null) {
            requestVersion.incrementAndGet();//mean new version
            getSeriesEventList(channel.getChannelId(), present.getName());
        }
        this.present = present;
    }

    /**
     * The latest play position treated as shiftable: the current wall-clock time minus the live
     * distance constant.
     */
    protected long getMaxTSTime(){
      return System.currentTimeMillis() - BaseStationManagerImpl.VEDIO_DISTANCE_LIVE;
    }

    @Override
    public void updateArrows(boolean left, boolean right) {
        if (!isVisible()) return;
        if (getLiveActivity().liveMode!=0) {
        }
    }

    protected String getSeriesSelectText(boolean isQi){
        return isQi? StringConfig.sLivePfChooseStates:StringConfig.sLivePfChooseSeries;
    }

    /**
     * In liveMode 1, only the speed-test item is offered, and only with both flags set. Playlist
     * accounts get only "from begin", and only on a shift channel. A non-null sLiveInfoMenu
     * replaces the default list and is filtered item by item. Otherwise the default list is built,
     * with most items offered only after login.
     */
    protected List<Item> getMenuItems(boolean isSeries){
        List<Item> items   = new ArrayList<Item>();
        if (getLiveActivity().liveMode==1) {
            if (BusinessConfig.sEnablePlayerSpeedTest && BusinessConfig.sNeedSpeedTest) {
                items.add(new Item(9, StringConfig.sLivePfSpeedTest));
            }
        } else {
            StationManager sm = getLiveActivity().getStationManager();
            AbsChannel c = sm.getPlayChannel();
            BussinessDataSource bds = getLiveActivity().getDataManager().getBusinessSource();

            if(PlaylistManager.isPlaylistAccount()){
              //播放列表时只支持从头看功能
              if(bds.isShiftChannel(c)){
                items.add(new Item(1, StringConfig.sLivePfFromBegin));
                }
                return items;
            }

            boolean isSpecialServiceType = false;
            if(BusinessConfig.sLiveSpecialServiceTypes!=null
                    && BusinessConfig.sLiveSpecialServiceTypes.contains(c.getServiceType())){
                isSpecialServiceType = true;
            }

            List<Item> listTmp = BusinessConfig.sLiveInfoMenu;
            if(listTmp!=null){
                for(Item m:listTmp){
                    // Filters: type 1 needs a shift channel, onlineOnly needs login, type 2 needs
                    // a series, and types 7 and 4 are dropped for special service types.
                    if(m.type == 1 && !bds.isShiftChannel(c)){
                        continue;
                    }
                    if (m.onlineOnly) {
                        if (!StbApp.isLogin()) {
                            continue;
                        }
                    }
                    if(m.type == 2 && !isSeries){
                        continue;
                    }
                    if(m.type == 7 && isSpecialServiceType){
                        continue;
                    }
                    if(m.type == 4 && isSpecialServiceType){
                        continue;
                    }
                    // Type 16 needs a present PF event and a channel that is not a DVBChannel; for
                    // a HomedChannel, support_playback must also be non-zero.
                    if(m.type==16){
                        EPGDataSource eds = getLiveActivity().getDataManager().getEpgSource();
                        List<AbsEPGEvent> mEpgEvents = eds.getPF(c);
                        LogHelper.i(TAG+ " getMenuItems mEpgEvents :"+mEpgEvents);
                        AbsEPGEvent presentTmp = null;
                        if(mEpgEvents != null && mEpgEvents.size()>1){
                            presentTmp = mEpgEvents.get(0);
                        }else if(mEpgEvents != null &&mEpgEvents.size()>0){
                            presentTmp = mEpgEvents.get(0);
                        }
                        LogHelper.i(TAG+ " getMenuItems present :"+presentTmp);
                       if(presentTmp == null){
                          continue;
                       }
                        if(c instanceof DVBChannel){
                            continue;
                        }
                        if(c instanceof HomedChannel &&((HomedChannel) c).homedChannel.support_playback == 0){
                            continue;
                        }
                    }
                    items.add(m);
                }
                return items;
            }

            if(!isSpecialServiceType){
                items.add(new Item(7, StringConfig.sLivePfChannelLists));
            }
            if (StbApp.isLogin()) {
                if(bds.isShiftChannel(c)){
                    items.add(new Item(1, StringConfig.sLivePfFromBegin));
                }

                if(BusinessConfig.sEnableLiveSwitchSeries && isSeries){
                    items.add(new Item(2, StringConfig.sLivePfChooseSeries));
                }
                items.add(new Item(3, StringConfig.sLivePfRecommends));
                if (BusinessConfig.sHostDefaultToLive) {
                    items.add(new Item(15, StringConfig.sLivePfBackToHome));
                }
                // The chat item appears only when the activity's program room belongs to the
                // playing channel.
                if (getLiveActivity().ottoProgramRoom != null &&
                        TextUtils.equals(getLiveActivity().ottoProgramRoom.id,c.getChannelId())) {
                    items.add(new Item(56,StringConfig.getExtString("live.tvchat", "聊聊节目")));
                }
                if(!isSpecialServiceType){
                    items.add(new Item(4, StringConfig.sLivePfFavorite));
                }

                if(BusinessConfig.sEnableChildLock){//儿童锁
                    items.add(new Item(8, StringConfig.sLivePfChildLock));
                }

                //添加网络测速
                LogHelper.i(TAG + " sEnablePlayerSpeedTest :" + BusinessConfig.sEnablePlayerSpeedTest);
                if (BusinessConfig.sEnablePlayerSpeedTest) {
                    items.add(new Item(9, StringConfig.sLivePfSpeedTest));
                }

                if(BusinessConfig.sEnableLiveSearch){
                    items.add(new Item(5, StringConfig.sLivePfSearch));
                }
            }
            if(BusinessConfig.sEnableLiveVideoRatio){
                items.add(new Item(6, StringConfig.sLivePfVideoRatio));
            }

            if (BusinessConfig.sEnableLiveSettings) {
                items.add(new Item(24, StringConfig.sLiveEpgGroupNameForSetting));
            }
            if (HomedDataManager.isDvbPlayer()) {
                items.add(new Item(13, StringConfig.sLivePfSoundTrack));
                items.add(new Item(14, StringConfig.sLivePfAudioMode));
            }
        }
        return items;
    }

    /**
     * An item carrying an intent URI runs that URI instead of the type dispatch. Types with no
     * case here do nothing.
     */
    protected void onMenuItemClick(Item item){
        if (!TextUtils.isEmpty(item.intent)) {
            LocalIntentUtils.runIntentUri(getActivity(), Uri.parse(item.intent), getActivity());
            return;
        }
        switch (item.type) {
            case 7:
              if(BusinessConfig.sLiveUseGroupChannelAsList){
                   getUIManager().showUI(UIManager.ID_UI_LIVE_GROUP_CHNL, "channel");
                }else{
                  getUIManager().showUI(UIManager.ID_UI_LIVE_CHANNEL_GROUP, "toRight");
              }
                break;
            case 3:

                getLiveActivity().getUIManager().showUI(UIManager.ID_UI_RECOMMEND, "menu");
                break;
            case 1:

                AbsChannel c = getLiveActivity().getStationManager().getPlayChannel();
                boolean isTstv = getLiveActivity().getDataManager().getBusinessSource().isShiftChannel(c);
                if(isTstv){
                    getLiveActivity().startShiftPlayByMode(-1L,1);
                }else{
                    Messager.show("该频道不支持从头看",1500);
                }
                break;
            case 4:
                AbsChannel channel = getLiveActivity().getStationManager().getPlayChannel();

                // Toggles the favourite flag, then rebinds so the label switches between its
                // favourite and favourited texts.
                boolean f =  getLiveActivity().getDataManager().getBusinessSource().isFavoriteChannel(channel);
                getLiveActivity().getDataManager().getBusinessSource().setChannelFavorite(channel, !f);
                menuAdapter.notifyDataSetChanged();
                caculateShow();
                break;
            case 2:
               showSeries();
                break;
            case 5://search 搜索
                HomedDataManager.openSearchHomeActivity(getActivity());
                break;
            case 9:   //网络测速
                getUIManager().showUI(UIManager.ID_UI_SPEED_TEST, null);
                break;
            case 15:
                startActivity(EntryRouter.getRealHome());
                break;
            case 16:
                Intent intent = EntryRouter.getBtvList();
                AbsChannel channel1 = getLiveActivity().getStationManager().getPlayChannel();
                if(channel1 instanceof HomedChannel) {
                    intent.putExtra("channel_name", channel1.getChannelName());
                    intent.putExtra("channel_id", Long.parseLong(channel1.getChannelId()));
                    // The label is split on "|", and its first part is parsed as a long; a label
                    // "12|34" gives child_label 12 and child_labels "12|34".
                    String[] secs = ((HomedChannel) channel1).homedChannel.label.split("\\|");
                    LogHelper.i(TAG+ " onMenuItemClick secs :"+secs[0] +" ,label :"+((HomedChannel) channel1).homedChannel.label);
                    intent.putExtra("child_label", Long.parseLong(secs[0]));
                    intent.putExtra("child_labels", ((HomedChannel) channel1).homedChannel.label);

                }
                startActivity(intent);
                break;
            case 24://Setting
                EntryRouter.openSettings(getActivity());
                break;
        }

    }
    /**
     * Menu row of five visible cells laid out horizontally without looping, first filled without
     * the series item. Clicks commit a typed number in input state and are ignored while pfMode is
     * null.
     */
    class MenuAdapter extends ArrayLoopWeightGridAdapter<Item> implements OnClickListener, OnFocusChangeListener {
        Item selectedItem = null;
        private ValueAnimator anim;
        public MenuAdapter() {
            super(5);
            setOrientation(ORIENTATION_HORIZONTAL);
            setEnableLoop(false);

            setItems(false);
        }

        public void setItems(boolean isSeries){
           List<Item> items =  getMenuItems(isSeries);
            setItems(items);
        }

        @Override
        public void onClick(View v) {
            if (mInput) {
                doChannelChange();
                return;
            }

            if (pfMode == null) {
                return;
            }

            Item item = (Item) v.getTag();

            onMenuItemClick(item);
            lastMenuPosition = items.indexOf(item);
        }

        /**
         * The favourite and series labels are worked out at bind time, so notifyDataSetChanged
         * refreshes them. Cells are focusable only while a mode is set, and only the remembered
         * item shows as selected.
         */
        @Override
        public void bindData(final View convertView, int position) {
            TextView tv = (TextView) convertView;
            Item item = getItem(position);
            tv.setTextColor(ResUtils.getColorList(ThemeManager.mainTheme.primaryTextFocusColor, 0xff999999));
            if (4 == item.type) {
                AbsChannel channel = getLiveActivity().getStationManager().getPlayChannel();
                boolean f =  getLiveActivity().getDataManager().getBusinessSource().isFavoriteChannel(channel);
                tv.setText(f ? StringConfig.sLivePfHaveFavorite: StringConfig.sLivePfFavorite);
            } else if (2 == item.type) {
                boolean isQi = idxType == 2||idxType == 3;
                tv.setText(getSeriesSelectText(isQi));
            } else {
                tv.setText(item.name);
            }

            tv.setSelected(pfMode != null && item == selectedItem);
            tv.setTag(item);
            tv.setFocusable(pfMode != null);
            // Passes whether cells exist before the window and after it; with 8 items, 5 shown and
            // offset 0 this gives (false, true).
            updateArrows(offset > 0, offset + getDisplaySize() < items.size());
        }

        @Override
        public View createView(ViewGroup parent, int position) {
            TextView tv = createTextVew(parent.getContext());
            tv.setOnClickListener(this);
            tv.setOnFocusChangeListener(this);
            return tv;
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                // Remembers the focused item so rebinding can mark it selected.
                selectedItem = (Item) v.getTag();
            }
        }

        @Override
        public int getXSpace() {
            return 1;
        }

        @Override
        public int getYSpace() {
            return 1;
        }

        /**
         * Without a mode, left and right reopen the panel in "seek" on key down and are consumed
         * on both down and up, so the grid does not move focus.
         */
        @Override
        public boolean onDispatchKey(KeyEvent event) {
            if (pfMode==null) {
                switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        getUIManager().showUI(UIManager.ID_UI_LIVE_INFO, "seek");
                    }
                    return true;
                }
            }
            return super.onDispatchKey(event);
        }

        /**
         * Sideways moves the grid cannot handle are offered to the ad holder. If both fail, the
         * focused view shakes, with direction 1 for left and -1 for right. It always returns
         * false.
         */
        @Override
        public boolean onUnhandledDirection(View focusView, int focusDirection) {
            if (focusDirection == View.FOCUS_LEFT || focusDirection == View.FOCUS_RIGHT) {
                boolean success = super.onUnhandledDirection(focusView, focusDirection) || fragmentHandleDirection(focusDirection);
                if (!success) {
                    int dir = focusDirection == View.FOCUS_LEFT ? 1 : -1;
                    anim = AnimUtils.startShakeAnimator(anim, mRoot, focusView, dir, true);
                }
            }
            return false;
        }
    }

    class SeriesAdapter extends ArrayLoopWeightGridAdapter<EventLite> implements OnClickListener, OnFocusChangeListener {
        RespSeriesEventList.SeriesEvent info;

        private ValueAnimator anim;

        public SeriesAdapter(boolean isQi, RespSeriesEventList.SeriesEvent info) {
            // Shows 5 cells when isQi is true and 10 otherwise, filled from the series event list.
            super(isQi ? 5 : 10);
            this.info = info;
            setOrientation(ORIENTATION_HORIZONTAL);
            setEnableLoop(false);

            setItems(info.event_list);
        }

        @Override
        public void bindData(final View convertView, int position) {
            final TextView tv = (TextView) convertView;
            final EventLite data = getItem(position);
            // An 8-character index gets the stage suffix. A longer index is read as epoch seconds,
            // multiplied by 1000 and formatted as yyyyMMdd. A shorter one is shown unchanged.
            String val = data.event_idx;
            if (val.length() == 8) {
                val = val + StringConfig.sPortalWatchStage;
            } else if (val.length() > 8) {
                long tim = Long.parseLong(val);
                val = ymd.format(new Date(tim * 1000)) + StringConfig.sPortalWatchStage;
            }
            tv.setText(val);
            tv.setTag(data);
            updateArrows(offset > 0, offset + getDisplaySize() < items.size());
        }

        @Override
        public View createView(ViewGroup parent, int position) {
            TextView tv = createTextVew(parent.getContext());
            tv.setOnFocusChangeListener(this);
            tv.setOnClickListener(this);
            return tv;
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {

            if (hasFocus) {
                EventLite data = (EventLite) v.getTag();
            }
        }

        @Override
        public void onClick(View v) {
            if (mInput) {
                doChannelChange();
                return;
            }
            EventLite data = (EventLite) v.getTag();
            Intent intent = EntryRouter.getVodPlayer();
            // A new task is needed because the activity is started from a view's context, which
            // need not be an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("chnlid", String.valueOf(info.chnl_id));
            intent.putExtra("id", String.valueOf(data.event_id));
            intent.putExtra("name", data.event_name);
            intent.putExtra("type", "4");
            intent.putExtra("seriesId", String.valueOf(info.series_id));
            intent.putExtra("seriesIdx", data.event_idx);
            intent.putExtra("isFromLiveEpg", true);
            if(BusinessConfig.sEnableCollectV2) {
                intent.putExtra("play_scene", 19);
            }
            v.getContext().startActivity(intent);
        }

        @Override
        public int getXSpace() {
            return 1;
        }

        @Override
        public int getYSpace() {
            return 1;
        }

        @Override
        public boolean onUnhandledDirection(View focusView, int focusDirection) {
            if (focusDirection == View.FOCUS_LEFT || focusDirection == View.FOCUS_RIGHT) {
                boolean success = super.onUnhandledDirection(focusView, focusDirection) || fragmentHandleDirection(focusDirection);
                if (!success) {
                    int dir = focusDirection == View.FOCUS_LEFT ? 1 : -1;
                    anim = AnimUtils.startShakeAnimator(anim, mRoot, focusView, dir, true);
                }
            }
            return false;
        }
    }

    /**
     * Focusable, centred text cell in the theme text size and colours.
     */
    public TextView createTextVew(Context context) {
        TextView tv = new TextView(context);
        tv.setFocusable(true);
        tv.setTextColor(ResUtils.getColorList(ThemeManager.mainTheme.primaryTextFocusColor,0xff999999));
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ThemeManager.mainTheme.textDp24);
        tv.setGravity(Gravity.CENTER);
        return tv;
    }

    public void showSeries() {
        if (seriesEvent==null || seriesEvent.event_list==null || seriesEvent.event_list.size()<=0) return;
        if (seriesEvent.idx_type != 2) {
            int idx_type = seriesEvent.idx_type;
        }
    }

    /**
     * Each item's type is the scale index stored by the setting manager, and full screen (0) is
     * offered only with the DVB player. A click stores the index and reapplies the program flags,
     * restarting live play when the config asks for it.
     */
    CommonItemAdapter createScalesAdapter(){
        List<Item> items = new ArrayList<>();
        if(HomedDataManager.isDvbPlayer())
            items.add(new Item(0, StringConfig.sLivePfFullScreen));
        items.add(new Item(1, StringConfig.sLivePfAuto));
        items.add(new Item(2, "4："+"3"));
        items.add(new Item(3, "16："+"9"));

        CommonItemAdapter adapter = new CommonItemAdapter(3, items, new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mInput) {
                    doChannelChange();
                    return;
                }
                Item data = (Item)v.getTag();
                Log.d(TAG, "Item data:"+data.type);
                getSettingManager().setVideoScaleIndex(data.type);
                getLiveActivity().getStationManager().setProgramFlags();
                if(BusinessConfig.sLivePfSettingIsRePlay)
                    getLiveActivity().getStationManager().startLivePlay();
            }
        }) {
            @Override
            public boolean isSelected(Item data) {
                return data.type == getSettingManager().getVideoScaleIndex();
            }
        };

        return adapter;
    }

    /**
     * Item types 0 to 2 are the stored sound-track index; a click stores it and reapplies the
     * program flags.
     */
    CommonItemAdapter createSoundTrackAdapter(){
        List<Item> items = new ArrayList<>();
        items.add(new Item(0, StringConfig.sLivePfStereo));
        items.add(new Item(1, StringConfig.sLivePfLeft));
        items.add(new Item(2, StringConfig.sLivePfRight));
        CommonItemAdapter adapter = new CommonItemAdapter(3, items, new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mInput) {
                    doChannelChange();
                    return;
                }
                Item data = (Item)v.getTag();
                getSettingManager().setSoundTrackIndex(data.type);
                getLiveActivity().getStationManager().setProgramFlags();
            }
        }) {
            @Override
            public boolean isSelected(Item data) {
                return data.type == getSettingManager().getSoundTrackIndex();
            }
        };
        return adapter;
    }

    /**
     * The program flags are reapplied only when the player accepts the new audio mode.
     */
    CommonItemAdapter createSoundModeAdapter(){
        List<Item> items = new ArrayList<>();
        items.add(new Item(0, "PCM"));
        if (BusinessConfig.sEnableDuBiSoundMode) {
            items.add(new Item(1, "杜比透传"));
        }
        CommonItemAdapter adapter = new CommonItemAdapter(2, items, new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mInput) {
                    doChannelChange();
                    return;
                }
                Item data = (Item)v.getTag();

                if (StbApp.sApp.mPlayerApp.setAudioMode(data.type)) {
                       getLiveActivity().getStationManager().setProgramFlags();
                }
            }
        }) {
            @Override
            public boolean isSelected(Item data) {
                return data.type == StbApp.sApp.mPlayerApp.getAudioMode();
            }
        };
        return adapter;
    }

    /**
     * Item -1 joins or leaves the chat: a state of 0 or less becomes 1, any other becomes 3. Other
     * items set the room type only when it differs. Each change posts the room object via
     * OttoUtils.postOnUiThread.
     */
    CommonItemAdapter createTVChatAdapter(){
        List<Item> items = new ArrayList<>();
        items.add(new Item(0, "音量错开"));
        items.add(new Item(1, "时间错开"));
        items.add(new Item(2, "文字呈现"));
        final OttoProgramRoom ottoProgramRoom = getLiveActivity().ottoProgramRoom;
        items.add(new Item(-1, ottoProgramRoom.state<=0?"加入聊天":"退出聊天"));
        CommonItemAdapter adapter = new CommonItemAdapter(4, items, new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mInput) {
                    doChannelChange();
                    return;
                }
                Item data = (Item)v.getTag();
                if (data.type==-1) {
                    if (ottoProgramRoom.state<=0) {
                        ottoProgramRoom.state = 1;
                    } else {
                        ottoProgramRoom.state = 3;
                    }
                    OttoUtils.postOnUiThread(ottoProgramRoom);
                }else if (ottoProgramRoom.type!=data.type){
                    ottoProgramRoom.type = data.type;
                    OttoUtils.postOnUiThread(ottoProgramRoom);
                }
            }
        }) {
            @Override
            public boolean isSelected(Item data) {
                return data.type == ottoProgramRoom.type;
            }
        };
        return adapter;
    }

    /**
     * Fades the fragment view in when entering and out when leaving, over DEFAULT_ANIMATION_TIME.
     */
    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        float start = enter ? 0f:1.0f;
        float end = enter ? 1.0f:0f;
        ObjectAnimator anim = ObjectAnimator.ofFloat(getView(), "alpha", start, end);
        anim.setDuration(DEFAULT_ANIMATION_TIME);
        return anim;
    }


    /**
     * Generic option row. Each cell is a focusable FrameLayout holding a TextView, and items for
     * which isSelected returns true show a check icon. Subclasses override isSelected to compare
     * against the current setting.
     */
    class CommonItemAdapter extends ArrayLoopWeightGridAdapter<Item> implements OnFocusChangeListener {
        private ValueAnimator anim;
        Drawable selectNormal;
        Drawable selectFocused;
        private OnClickListener clickListener;

        public CommonItemAdapter(int displaySize, List<Item> items, OnClickListener clickListener) {
            super(displaySize);
            this.selectNormal = getResources().getDrawable(R.drawable.icon_selected_normal);
            selectNormal.setBounds(0, 0, selectNormal.getMinimumWidth(), selectNormal.getMinimumHeight());
            this.selectFocused = getResources().getDrawable(R.drawable.icon_selected_focused);
            selectFocused.setBounds(0, 0, selectFocused.getMinimumWidth(), selectFocused.getMinimumHeight());
            this.clickListener = clickListener;
            setOrientation(ORIENTATION_HORIZONTAL);
            setEnableLoop(false);
            setItems(items);
        }

        @Override
        public void bindData(final View convertView, int position) {
            FrameLayout fl = (FrameLayout)convertView;
            TextView tv = (TextView) fl.getChildAt(0);
            Item data = getItem(position);
            tv.setText(data.name);
            boolean selected = isSelected(data);
            if (selected) {
                Drawable d = ResUtils.getDrawableList(selectFocused, selectNormal);
                tv.setCompoundDrawablesWithIntrinsicBounds(d,null,null,null);
            }  else {
                tv.setCompoundDrawables(null, null, null, null);
            }
            convertView.setSelected(selected);
            convertView.setTag(data);

            updateArrows(offset > 0, offset + getDisplaySize() < items.size());
        }

        public boolean isSelected(Item data){
            return false;
        }

        @Override
        public View createView(ViewGroup parent, int position) {
            FrameLayout fl = new FrameLayout(parent.getContext());
            fl.setFocusable(true);
            fl.setOnFocusChangeListener(this);
            fl.setOnClickListener(clickListener);

            TextView tv = new TextView(parent.getContext());

            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.CENTER;
            tv.setSingleLine();
            // In Android, -1 makes the marquee repeat indefinitely.
            tv.setMarqueeRepeatLimit(-1);
            tv.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            tv.setCompoundDrawablePadding(SysUtils.dp2px(5));
            final int padding = SysUtils.dp2px(3);
            tv.setPadding(padding, 0, padding, 0);

            tv.setTextColor(ResUtils.getColorList(ThemeManager.mainTheme.primaryTextFocusColor, 0xff999999));
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
            tv.setGravity(Gravity.CENTER);
            // The text takes its state from the frame, so its colour list follows the frame's
            // focus and selection.
            tv.setDuplicateParentStateEnabled(true);

            fl.addView(tv, lp);
            return fl;
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {

        }

        @Override
        public int getXSpace() {
            return 1;
        }

        @Override
        public int getYSpace() {
            return 1;
        }

        @Override
        public boolean onUnhandledDirection(View focusView, int focusDirection) {
            if (focusDirection == View.FOCUS_LEFT || focusDirection == View.FOCUS_RIGHT) {
                boolean success = super.onUnhandledDirection(focusView, focusDirection) || fragmentHandleDirection(focusDirection);
                if (!success) {
                    int dir = focusDirection == View.FOCUS_LEFT ? 1 : -1;
                    anim = AnimUtils.startShakeAnimator(anim, mRoot, focusView, dir, true);
                }
            }
            return false;
        }
    }

}
