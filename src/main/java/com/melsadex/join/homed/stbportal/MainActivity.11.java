package com.melsadex.join.homed.stbportal;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.view.ViewPager2;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import cn.melsadex.android.Func;
import cn.melsadex.android.LogHelper;
import cn.melsadex.android.net.imgcache.ImageFetcher;
import cn.melsadex.android.net.imgcache.SharedImageFetcher;
import cn.melsadex.android.otto.OttoUtils;
import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.util.StringUtils;
import cn.melsadex.android.widget.ScrollTextViewX;
import com.melsadex.join.homed.lib.data.ad.widget.TextAdLoader;
import com.melsadex.join.homed.lib.data.ad.widget.TextAdView3;
import com.melsadex.join.homed.lib.data.homed.Program;
import com.melsadex.join.homed.lib.data.homed.ProgramType;
import com.melsadex.join.homed.stb.AppICHelper;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.ClientActivity;
import com.melsadex.join.homed.stb.EntryRouter;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.StringConfig;
import com.melsadex.join.homed.stb.analytics.AnalyticsManager;
import com.melsadex.join.homed.stb.domain.BaseTreeNavMediaDataSource;
import com.melsadex.join.homed.stb.otto.OttoDongleState;
import com.melsadex.join.homed.stb.otto.OttoMuteState;
import com.melsadex.join.homed.stb.voice.iflytek.BaseVoiceControlFragment;
import com.melsadex.join.homed.stbportal.domain.LineEntry;
import com.melsadex.join.homed.stbportal.domain.MenuEntry;
import com.melsadex.join.homed.stbportal.ui.BaseMenuFragment;
import com.melsadex.join.homed.stbportal.ui.BgImgView;
import com.melsadex.join.homed.stbportal.ui.FragmentFactory;
import com.melsadex.join.homed.stbportal.ui.SharedDvbPlayerHolder;
import com.melsadex.join.topway.homed.live.Messager;
import com.melsadex.join.topway.homed.vod.ICHelper;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainActivity extends ClientActivity  implements View.OnClickListener ,BaseVoiceControlFragment.IDynamicVoiceCommands ,
        SharedDvbPlayerHolder.ISharedDvbPlayerHolder ,BaseTreeNavMediaDataSource.ITreeNavMediaCallback{

    static OttoPortalIdleState portalIdleState;
    static final String TAG = MainActivity.class.getSimpleName()+"_portal";

    public ViewPager2 titlePager, contentLayout;
    public ImageFetcher imgFetcher;

    public ScrollTextViewX scrollMsg;
    public List<MenuEntry> menuList;
     ProgramType displayRoot;
    protected AudioManager mAudioManager;

    OttoDongleState state;

    Map<String, MenuEntry> menuMap = new HashMap<>();
    public MenuEntry currentMenuEntry;
    public PortalOverlay portalOverlay;

    int defaultMenuItem;

    OttoMuteState ottoMuteState = new OttoMuteState();

    public BgImgView bgImgView;
    public String lastBgUrl;

    public String pendingCurrentUrl;

    public boolean isDefaultHome = true;

    Boolean showContentFocusResult = null;

    public boolean windowFocused;

    boolean pendingShowContent = false;

    private int realContentIndex;

    public boolean linePwImageLoaded = false;
    public boolean paused = false;

    boolean visible = false;

    TextAdLoader textAdLoader;

    private TextAdView3 bottomTextAd;

    View mLastSelected;

    ThemeManager.Theme lastTheme;
    public String themeId;

    public ThemeManager.Theme currentTheme = ThemeManager.mainTheme;

    @Override
    public void onHostPaused() {
        Log.d(TAG, "onHostPaused");
        paused = true;
        Object f = getCurrentFragment();
        if(f instanceof Func){
            ((Func) f).call("onHostPaused");
        }
    }

    public boolean getMute() {
        boolean isMute = SysUtils.isStreamMute(mAudioManager,AudioManager.STREAM_MUSIC);
        // Mute type 1 treats a music volume of 0 as muted and ignores the system mute flag.
        if(BusinessConfig.sSystemMuteType == 1) {
            int vloume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            LogHelper.i("isMute type volume = "+vloume);
            isMute = vloume == 0;
        }else{
            LogHelper.i("isMute "+isMute);
        }
        return  isMute;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Log.d(TAG, "onWindowFocusChanged hasFocus = "+hasFocus +", showContentFocusResult="+showContentFocusResult
                    +", getCurrentFocus="+getCurrentFocus());
        super.onWindowFocusChanged(hasFocus);
        // Only retries when an earlier focus attempt is recorded as failed. Null means no attempt
        // has been recorded yet, so a first focus gain does nothing here.
        if(hasFocus&&showContentFocusResult!=null&&!showContentFocusResult){
            contentLayout.forceLayout();
            contentLayout.requestLayout();
            // Title focus counts as success only when sPortalFocusInTitle is set. With the flag
            // off the result stays false even if the title took focus, and the fallback below
            // runs.
            showContentFocusResult =  titlePager.getVisibility()==View.VISIBLE ? (titlePager.requestFocus() && BusinessConfig.sPortalFocusInTitle ) :
                    contentLayout.requestFocus(View.FOCUS_DOWN, null) ;
            Log.d(TAG, "showContentFocusResult = " + showContentFocusResult+", sPortalFocusInTitle = "+
                    (BusinessConfig.sPortalFocusInTitle));
            if( !showContentFocusResult ){
                if(titlePager.getVisibility()==View.VISIBLE&& BusinessConfig.sPortalFocusInTitle){
                    View pupItem= titlePager.getCurrentView();
                    if(pupItem!=null){
                        pupItem.setFocusableInTouchMode(true);
                        showContentFocusResult = pupItem.requestFocus() ;
                        Log.d(TAG, "onWindowFocusChanged set focus to "+pupItem +", result="+showContentFocusResult);
                    }
                }else{
                    // The content focus request is retried once later on the UI thread, and its
                    // result is stored again for the next focus gain.
                    contentLayout.post(new Runnable(){
                        @Override
                        public void run() {
                            showContentFocusResult = contentLayout.requestFocus(View.FOCUS_DOWN, null);
                            Log.d(TAG, "onWindowFocusChanged, try again request focus on content result ="+showContentFocusResult);
                        }
                    });
                }
            }
            Log.d(TAG, "onWindowFocusChanged currentFocus = " + getCurrentFocus()+", title="+titlePager+", content="+contentLayout);
            Object f = getCurrentFragment();
            if(f instanceof BaseMenuFragment){
                BaseMenuFragment bf = (BaseMenuFragment)f;
                // message 1 asks the fragment to rebind its data
                if(!bf.uiHandler.hasMessages(1)){
                    Log.d(TAG, "onWindowFocus try to rebind current fragment");
                    bf.uiHandler.sendEmptyMessage(1);
                }
            }
        }
        windowFocused = hasFocus;
    }

    public void showMenuContent(MenuEntry entry,int vIndex/*content virtual index*/,boolean smooth){
        if(currentMenuEntry!=null&&currentMenuEntry.label!=null){
            AnalyticsManager.sMe.closeColumn(currentMenuEntry.label);
        }
        long start = SystemClock.elapsedRealtime();
        int labelIndex = menuList.indexOf(entry);
        // The content pager uses virtual indexes that wrap over the menus. With 5 menus and
        // current item 12, the real index is 12 % 5 = 2. With no menus it falls back to the
        // label's own index.
        realContentIndex = menuList.size()>0 ? contentLayout.getCurrentItem()%menuList.size(): labelIndex;
        if(!paused){
            // Only one pending message 5 is kept, so fast label switching restarts its delay
            // instead of queuing several.
            uiHandler.removeMessages(5);
            // When the selected label differs from the page being shown, state 2 is posted once.
            // The state check stops it being re-posted on every switch.
            if(labelIndex != realContentIndex && portalIdleState.state != 2){
                Log.d(TAG, "showMenuContent MSG set content state to 2");
                portalIdleState.state = 2;
                OttoUtils.getBus().post(portalIdleState);
            }
            if(portalIdleState.state != 0){
                Message msg = uiHandler.obtainMessage(5,0,0);
                // The delay never drops below 50 ms. A configured sPortalL1SwitchDelay of 0
                // becomes 50.
                uiHandler.sendMessageDelayed(msg, Math.max(BusinessConfig.sPortalL1SwitchDelay, 50));
            }
            Log.d(TAG, "showMenuContent entry="+entry.name+", labelPosition="
                    +(entry.label!=null ? String.valueOf(entry.label.labelPosition) : "0")
                    +" usedTime1="+(SystemClock.elapsedRealtime()-start));
        }
        // The page only moves when arrow switching is off, when content lacks focus, or when the
        // pager is in scroll state 0. This avoids fighting a scroll the user is driving.
        if (BusinessConfig.sPortalContentArrowSwitch == 0 || (!contentLayout.hasFocus()
                || contentLayout.getScrollState() == 0)) {
            contentLayout.setCurrentItem(vIndex,smooth);
        }

        currentMenuEntry = entry;

        if(!TextUtils.isEmpty(BusinessConfig.sPortalColorFilterLabels)){
            setColorFilters();
        }


        if(isDefaultHome&& HomedDataManager.showVGateTag()&&BusinessConfig.sVgateVODQamTest){
            HomedDataManager.forceIPQAM = entry.label!=null&&entry.label.labelPosition == PortalConfig.labelMovie;
        }

        Log.d(TAG, "showMenuContent entry="+entry.name +" usedTime2="+(SystemClock.elapsedRealtime()-start));
        if (lastTheme!=null &&lastTheme.isImageFocus() )
        {
            // One-shot flag. The line's image replaces the label background once. The marker
            // stored in lastBgUrl never equals a real url, so the next label reloads its own
            // image.
            if(linePwImageLoaded){
                Log.d(TAG, "line pwImage loaded, skip label bg image");
                lastBgUrl = "linePwImage";
                linePwImageLoaded = false;
            }else{
                String url = entry.getBgImgUrl();
                Log.d(TAG, "showMenuContent bg image for entry="+entry.name +", url="+url);
                // An unchanged url leaves the current background in place and drops any pending
                // url.
                if(StringUtils.compare(url,lastBgUrl)==0){
                    Log.d(TAG, "showMenuContent bg image url not changed, skip");
                    pendingCurrentUrl = null;
                }else{
                    Drawable d =  getPreloadDrawable(url);
                    pendingCurrentUrl = null;
                    // A preloaded drawable is shown at once. An empty url falls back to the
                    // theme's "portal_bg" and clears lastBgUrl. Any other url is left in
                    // pendingCurrentUrl to be applied once it is loaded.
                    if(d!=null){
                        bgImgView.switchWorkDrawable(d);
                        lastBgUrl = url;
                    }else if(TextUtils.isEmpty(url)){
                        lastBgUrl = null;
                        bgImgView.loadForTheme(url,imgFetcher,lastTheme,"portal_bg");
                    }else{
                        pendingCurrentUrl = url;
                    }
                }
            }

		}

        // The scroll message is only managed here when no portal text ad id is configured.
        // Priority runs from label message to root message to theme message to the default string.
        if(scrollMsg.getVisibility()==View.VISIBLE&& TextUtils.isEmpty(BusinessConfig.sHomedAdIdPortalText)){
            String msg = TextUtils.isEmpty(lastTheme.portalScrollMessage) ? StringConfig.sPlentyProgMeetDemand: lastTheme.portalScrollMessage;
            if( ( displayRoot!=null &&  !TextUtils.isEmpty(displayRoot.message)) ){
                msg = displayRoot.message;
            }
            if( currentMenuEntry.label!=null&& !TextUtils.isEmpty(currentMenuEntry.label.message)){
                msg = currentMenuEntry.label.message;
            }
            // Text is reset and scrolling restarted only on a real change, so an unchanged message
            // keeps scrolling from where it is.
            if( StringUtils.compare(scrollMsg.getText(),msg)!=0){
                Log.d(TAG, "scrollMsg to "+msg +", old = "+scrollMsg.getText());
                scrollMsg.setText(msg);

                updateScrollMsgIcon();
                scrollMsg.startScroll(-1);
            }
        }

        if (entry.label != null) {


            if (!BusinessConfig.sEnableCollectV2) {
                ICHelper.helper.reportColumApp(26, 1, entry.label.id, "1");
            }

            AnalyticsManager.sMe.openColumn(entry.label);
        }

        Log.d(TAG, "showMenuContent end entry="+entry.name +" usedTime2="+(SystemClock.elapsedRealtime()-start));

    }

    public MenuEntry getCurrentMenuEntry(){
        return currentMenuEntry;
    }

    public int getCurrentLineEntryIndex(){
        Object f = getCurrentFragment();
        int selected = 0;
        if(f instanceof BaseMenuFragment){
            BaseMenuFragment bf = (BaseMenuFragment)f;
            selected = bf.getCurrentLineEntryIndex();
        }
        return selected;
    }

    public LineEntry getCurrentLineEntry(){
        Object f = getCurrentFragment();
        LineEntry  entry = null;
        if(f instanceof BaseMenuFragment){
            BaseMenuFragment bf = (BaseMenuFragment)f;
            entry = bf.getCurrentLineEntry();
        }
        return entry;
    }

    // voice command: open the n-th program of the current line
    public void openVideoByXiaoFei(int index) {
        if(getCurrentLineEntry()!=null&& getCurrentLineEntry().data!=null){
            // A copy is taken so the fragment's list is not touched.
            List<Program> list = new ArrayList<Program>( (List)getCurrentLineEntry().data);
            Log.i(TAG, " openVideoByXiaoWei num :"+index+" ,list.size() :"+list.size());
            // The index is 1-based and clamped to the list size. With 3 programs, index 5 opens
            // the third.
            int pos = index<=list.size()? index : list.size();
            Program program = list.get(pos-1);
            if(BusinessConfig.sEnableCollectV2){
                AppICHelper.me.playPa = 33;
            }
            HomedDataManager.launch(MainActivity.this ,  program);
        }
    }


    @Override
    public void onBackPressed() {
      // In the new UI mode on the default home, back always hands off to the hosted video portal,
      // passing the current label id or "" when no menu is selected.
      if(BusinessConfig.sAppUINewPerform && isDefaultHome){
          Intent intent =  EntryRouter.getHostedEntry("home_video_portal");
          intent.putExtra("label" , getCurrentMenuEntry()!=null? getCurrentMenuEntry().id :"" );
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          startActivity(intent);
          return;
      }
        // Exit is allowed when this is not the default home, when sPortalBackToExit is 2, or when
        // it is 1 and the host is not the default home.
        boolean exit = !isDefaultHome||BusinessConfig.sPortalBackToExit==2 || (BusinessConfig.sPortalBackToExit==1&&!HomedDataManager.isDefaultHome())  ;
        Log.d(TAG, "onBackPressed allow Exit = "+exit +", sPortalBackToExit = "+BusinessConfig.sPortalBackToExit);
        boolean sConsume = false;
        // An open overlay absorbs the back press before any focus handling.
        if(portalOverlay!=null&&portalOverlay.isShowing){
            portalOverlay.toggleDisplay();
            return;
        }
        if(contentLayout.hasFocus()){
            if(titlePager.getVisibility() == View.VISIBLE) {
                titlePager.requestFocus();
                sConsume = true;
            }
            if(fragmentBackToTop()){
                sConsume = true;
                if( BusinessConfig.sPortalDownScrollType == 2){
                    // Posted so title focus is requested after the fragment has finished returning
                    // to top.
                    titlePager.post(()->{
                        if(titlePager.getVisibility() == View.VISIBLE){
                            titlePager.requestFocus();
                        }
                    });
                }
            }
        }
        // On the default home without exit permission, back is always consumed. With focus in the
        // title it jumps to the default menu item.
        if( !sConsume && isDefaultHome && !exit ) {
            if( titlePager.hasFocus()&&currentMenuEntry!=null){
                Log.d(TAG, "onBackPressed to default position "+defaultMenuItem+" ,sPortalFocusDefaultInTitle :"+BusinessConfig.sPortalFocusDefaultInTitle);
                switchToMenuPosition(defaultMenuItem,BusinessConfig.sPortalFocusDefaultInTitle);
            }
            sConsume = true;
        }
        if(!sConsume&&isDefaultHome&&BusinessConfig.sPortalBackToExit==2){
            Intent backeHome = EntryRouter.getLive();
            backeHome.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(backeHome);
            sConsume = true;
        }

        if(!sConsume) {
            Log.d(TAG, "onBackPressed do exit");
            if (isDefaultHome) {
                // Strategy 1 finishes the host only when commonOp(205) returns null. Any other
                // strategy just moves the task to the back.
                int type = BusinessConfig.getExtIntOption("portal.back.to.exit.strategy",0);
                Log.d(TAG, "onBackPressed exitStrategy = " + type);
                if(type ==1){
                    if ( StbApp.sApp.mOpApp.commonOp(205)==null ) {
                        getHostActivity().finish();
                    }
                }else{
                    getHostActivity().moveTaskToBack(true);
                }
            } else {
                super.onBackPressed();
            }
        }
    }

    protected boolean fragmentBackToTop(){
        Object f = getCurrentFragment();
        if(f instanceof FragmentFactory.IPortalFragment){
            FragmentFactory.IPortalFragment fm = (FragmentFactory.IPortalFragment)f;
            return fm.backToTop();
        }

        return false;
    }

    private void setupBgMusic(){
        if(currentTheme==null)return;
        // The music key depends on the target. The path stays null when there is no item or the
        // cached file is missing, yet playback is still activated.
        ThemeManager.ImageItem musicItem = currentTheme.getImgFile("music_" +getTarget());
        String path = null;
        if(musicItem!=null){
            File f = ThemeManager.fileCacheManager.getCacheFile(musicItem.url);
            if(f.exists()){
                path = f.getAbsolutePath();
            }
        }
        BgMusicPlay.sMe.setDataSource(path);
        BgMusicPlay.sMe.setActive(true);
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        paused = true;
        clearPreloadDrawable();
        // Keeps fewer pages alive while paused. onResume restores sPortalOffscreenLimit.
        contentLayout.setOffscreenPageLimit(1);
        if(textAdLoader!=null){
            textAdLoader.stopAd();
        }
        if( bottomTextAd!=null){
            bottomTextAd.pauseScroll();
        }
        scrollMsg.pauseScroll();
        Messager.hide();
        super.onPause();
        StbApp.sApp.reSetAutoToLive(false);
        SharedImageFetcher.flushHttpCache();
        // These messages are scheduled while visible and must not fire after pause.
        uiHandler.removeMessages(7);
        uiHandler.removeMessages(10);
        uiHandler.removeMessages(11);
        uiHandler.removeMessages(12);
        // Paired with the registration in onResume. Unregistering a receiver that was never
        // registered throws, so the two must stay balanced.
        unregisterReceiver(timeReceiver);
        if(isDefaultHome){
            StbApp.sApp.mOpApp.onHomePause(this);
        }
        BgMusicPlay.sMe.setActive(false);
    }

    @Override
    public void onClientActivityDetached() {
        Log.d(TAG, "onClientActivityDetached");
        if(portalOverlay!=null&&portalOverlay.isShowing){
            portalOverlay.toggleDisplay();
        }
        Object f = getCurrentFragment();
        if(f instanceof FragmentFactory.IPortalFragment){
            FragmentFactory.IPortalFragment pf = (FragmentFactory.IPortalFragment)f;
            pf.onClientActivityDetached();
        }
        // Minimum memory mode drops cached fragments when the home is detached.
        if ( isDefaultHome&&BusinessConfig.sMinMemoryMode) {
            FragmentFactory.clearCache();
        }
        visible = false;
        if(isDefaultHome){
            if(BusinessConfig.sPortalAutoToLiveType==1){
                StbApp.sApp.reSetAutoToLive(false);
            }
        }
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume currentFocus = " + getCurrentFocus()+", getScrollX = "+titlePager.getScrollX());
        if (BusinessConfig.getExtIntOption("portal_reset_focus", 0) == 1) {
            contentLayout.requestFocus();
        }

        visible = true;

        // The idle state is static and shared, so the activity is held weakly and is set again on
        // every resume.
        portalIdleState.activityRef =  new WeakReference<MainActivity>(MainActivity.this);
        contentLayout.setOffscreenPageLimit(BusinessConfig.sPortalOffscreenLimit);
        super.onResume();
        // The paused flag is read before it is cleared. It picks the timeout below: 6000 ms on a
        // first resume with network, otherwise 5000, unless "portal.load_timeout" overrides it.
        boolean  oldPaused = paused;
          paused = false;
        if( pendingShowContent  ){
            uiHandler.post(new Runnable(){
                @Override
                public void run() {
                    Log.d(TAG, "onResume pendingShowContent showContent");
                    showContent();
                }
            });
        }
        scrollMsg.startScroll(-1);

        if(bottomTextAd!=null){
            bottomTextAd.resumeScroll();
        }
        if(textAdLoader!=null){
            textAdLoader.sendUpdateMsg();
        }
        // Delayed 100 ms so the title pager can create its children before a selection is made.
        // The theme is applied first if none has been yet.
        if(mLastSelected==null){
            uiHandler.postDelayed(new Runnable(){
                @Override
                public void run() {
                    Log.d(TAG, "onResume mLastSelected="+mLastSelected +", childCount="+titlePager.getChildCount() +", current item="+titlePager.getCurrentItem());
                    if(lastTheme==null){
                        applyTheme(ThemeManager.getTheme(themeId));
                    }
                    if (mLastSelected == null) {
                        setItemSelection();
                    }
                }
            },100);
        }
        // Menus are known but the title has no children, so recommends are fetched again.
        if((!BusinessConfig.sPortalEnablePatchWall) && displayRoot!=null&&menuMap.size()>0&&titlePager.getChildCount()==0){
            Log.d(TAG, "try to get recommends");
            getAllMenuRecommends();
        }

        if(portalIdleState.state !=0 && currentMenuEntry!=null){
            uiHandler.removeMessages(5);
            Message msg = uiHandler.obtainMessage(5,0,0);
            uiHandler.sendMessageDelayed(msg, 100);
        }
        if(isDefaultHome&&(displayRoot==null||!StbApp.isLogin()) ){
            // The setting is in seconds. 3 gives 3000 ms, and 0 or a negative value falls back to
            // 5000 ms.
            long delay = BusinessConfig.sLoadOfflineDataMsgDelayMillis >0?BusinessConfig.sLoadOfflineDataMsgDelayMillis *1000L:5000L;
            Log.d(TAG, "[onResume] sLoadOfflineDataMsgDelayMillis = "+BusinessConfig.sLoadOfflineDataMsgDelayMillis+",wasPaused = "+oldPaused
                +",connected = "+StbApp.netState.connected);
            // With no host configured, offline data is loaded at once and no load timeout is
            // scheduled.
            if(TextUtils.isEmpty( HomedDataManager.getHost() ) ){
                Log.d(TAG, "try load offline data for empty host");
                uiHandler.sendEmptyMessage(10);
            }else{
                uiHandler.sendEmptyMessageDelayed(10, delay);
                int delayTime = BusinessConfig.getExtIntOption("portal.load_timeout", !oldPaused && StbApp.netState.connected ? 6000 :5000);
                Log.i(TAG, "schedule MSG_LOAD_DATA_TIMEOUT in "+ delayTime);
                uiHandler.sendEmptyMessageDelayed(11, delayTime);
            }
        }
        resetPlaylistEnterTimer();
        registerReceiver(timeReceiver,new IntentFilter(Intent.ACTION_TIME_CHANGED));
        Log.d(TAG, "onResume end");

        if(isDefaultHome||BusinessConfig.sPortalResumeCustom){
            StbApp.sApp.mOpApp.onHomeResume(this);
            StbApp.sApp.mOpApp.commonOp(14, BusinessConfig.sIOTSceneIdHome);
            if(BusinessConfig.sPortalAutoToLiveType==1){
                StbApp.sApp.reSetAutoToLive(true);
            }
        }
        // A mute state is only posted when muted. Unmuted resumes post nothing.
        if( BusinessConfig.sAppUINewPerform && getMute() ){
            ottoMuteState.mute = true;
            OttoUtils.getBus().post(ottoMuteState);
        }
        setupBgMusic();
    }
}
