/*
 * Base fragment that keeps browsing and playback state for a video portal screen and is found
 * through the fixed tag "_data_". attach returns the existing instance or replaces it with one of
 * the requested subclass. Most public methods are empty hooks or defaults for subclasses. The
 * shown logic moves the active tree and media item through their lists, saves and restores tree
 * navigation on a stack, and keeps a shifted-playback clock. Messages posted to uiHandler are
 * handled on the main thread and forwarded to dataProviderCallback, while a background thread with
 * procHandler lives from onActivityCreated to onDestroy.
 */
package com.melsadex.join.homed.stb.videoportal;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;

import cn.melsadex.android.util.ThreadUtils;
import cn.melsadex.android.util.WeakRefHandler;

import com.melsadex.join.homed.lib.data.ad.AdListResp;
import com.melsadex.join.homed.lib.data.homed.Program;
import com.melsadex.join.homed.lib.data.score.RespPraise;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.domain.BaseItem;
import com.melsadex.join.homed.stb.domain.BaseMediaItem;
import com.melsadex.join.homed.stb.domain.BaseTreeItem;
import com.melsadex.join.mediaplayer.VideoSurface;
import com.melsadex.join.protocol.a7.ServiceHelper;
import com.melsadex.join.topway.homed.live.datasource.AbsEPGEvent;
import com.melsadex.join.topway.homed.live.datasource.DataSourceManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

public class DataProviderFragment extends Fragment {

	/**
	 * These are the what codes handled by processMessage on the main thread. They form a separate
	 * set from the IDataProviderCallback codes, which reuse the same numbers.
	 */
	public static final int MSG_TREE_LIST_UPDATE = 1;
	public static final int MSG_MEDIA_LIST_UPDATE = 2;
	public static final int MSG_ON_MEDIA_URL = 3;

	public List<Program> currentHomedMediaList;
    public List<BaseMediaItem> currentMediaList;
    public BaseTreeItem activeTreeItem;
    public BaseMediaItem activeMediaItem;
    public BaseMediaItem selectedMediaItem;
	public List<BaseTreeItem> rootTreeItemList;
    public List<BaseTreeItem> currentTreeItemList;
    public String label_position;
    public int channel_num;
    public String contentType;
    public List<BaseItem> currentCombinedList;
    public BaseItem currentCombinedSelectedItem;

    public List<BaseItem> currentSubjectList;
    public BaseItem currentSubjectSelectedItem;
    
    //分集标签
    public List<BaseItem> currentSeriesList;
    //最近，直播频道列表
	public List<Program> chList;
	// 我的收藏最近播放的数据
	public List<BaseMediaItem> userList;

    public String labelId;
    public String labelId_2;
    public int naviStyle;

    public Program initProgram;
    
    public String programId;
    
    public boolean isShiftMode;
    public boolean isShiftFromHead;
    
    
    /**
     * Wall-clock milliseconds between now and the shifted playback position. It is set by
     * setShiftPlayTime, grows during pauses in onPlayStateChange, and is reset to 0 when the
     * active media changes.
     */
    protected long shiftToCurrentDelta;
    
    public Map<String, Set<Program>> homedGroupChannelMap = new HashMap<>();

	// Weather Data
	public String  weatherTemperature;
	public String  weatherArea;
	public String  weatherCondition;	
	public AdListResp adList;
	public DataSourceManager mDataSourceManager;
    protected String TAG = getClass().getSimpleName();
    
    /**
     * If the tagged fragment is missing or of another class, it is removed and a fresh instance of
     * clz is added in one transaction; otherwise the existing one is reused, so repeated calls
     * with the same class return the same object. commit() is asynchronous, but the new instance
     * is returned at once.
     */
    public static<T extends DataProviderFragment> T attach(Activity act, Class<T> clz){
        Fragment dataFragment = act.getFragmentManager().findFragmentByTag("_data_");
        if(!clz.isInstance(dataFragment)){
            FragmentTransaction ft = act.getFragmentManager().beginTransaction();
            if(dataFragment != null){
                ft.remove(dataFragment);
            }
            try {
                dataFragment = clz.newInstance();
            } catch (java.lang.InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
            ft.add(0, dataFragment, "_data_").commit();
        }
        return (T) dataFragment;
    }


    /**
     * Receiver of the tree, media list and URL updates that processMessage forwards on the main
     * thread.
     */
    public interface IDataProviderCallback {
		int MSG_WEATHER_UPDATE = 1;
		int MSG_DS_READY = 2;
		int MSG_USER_LIST_UPDATE = 3;
		int MSG_RECOMMEND_LIST_UPDATE =4;
		int MSG_UPDATE_CHANNEL_INFO = 5;
		int MSG_OPEN_RECOMMEND_UI = 6;
		int MSG_OPEN_PAY_UI = 7;
		int MSG_ON_ACTIVE_MEDIA_CHANGE =8;
		int MSG_ON_PLAY_ERROR =9;

        void onDataMessage(int what, Object... args);
        void onMediaListUpdate();
        void onTreeListUpdate();
        void onActiveMediaUrl(String url, Object... args);
    }

    public IDataProviderCallback dataProviderCallback;

    public void openItem(BaseItem item,VideoSurface surface){};
    public void syncOffTime(VideoSurface txt){};

    public void syncOffTime (VideoSurface txt, BaseMediaItem mbaseMediaItem, long simplePlayTime){}

    public void startShiftPlay(boolean fromHeader){};
    public void showRecommends(BaseMediaItem mediaItem){};
    
    public void  getMenuList(boolean more){};

    public void replayFromBegin(){};

    public void setFavorite(BaseMediaItem item, boolean sel){};
    
    public void showSeriesList (DataUtils.HomedMediaItem hi){}
    public void showSeriesList (DataUtils.HomedMediaItem hi, boolean load){}
    public void calcTreeAndMedia(String labelId, int position){}
    
    public void showRelatedPersonsData (BaseMediaItem baseMediaItem, int offsetToToday, boolean hasPlaybill){}
    public void showRelatedPersonsData (BaseMediaItem baseMediaItem, int offsetToToday, boolean hasPlaybill, DataLoadedCallBack loadedCallBack){}
    public void showBarMenuPersonsData (BaseMediaItem baseMediaItem){}
    
    protected long mShiftPauseTime;
    
    public boolean isTypeWithSubject (BaseMediaItem baseMediaItem) {
    	return false;
    }
    
    public List<BaseItem> getRecommentLabels() {
    	return null;
    }


	public AbsEPGEvent getPresentEvent(BaseMediaItem mediaItem){
        return null;
    }
    
    public boolean isLastIndexInSeriesList (BaseItem baseItem) {
    	return false;
    }
    
    public void showHomedChannelList(BaseMediaItem item, List<Program> list, DataLoadedCallBack callBack) {};
    
    public void showChannelEPG (BaseMediaItem baseMediaItem, DataLoadedCallBack callBack) {};

    public BaseMediaItem wrapBaseMediaItem(BaseMediaItem mediaItem){
        return null;
    }

    public void setPraiseDegrade(BaseMediaItem item, int color) {};
    public void setPraiseDegrade(BaseMediaItem item, int color, ServiceHelper.ResponseHandlerT<RespPraise> callback) {};

    /**
     * Snapshot of the tree-navigation fields. The lists are stored by reference, so later changes
     * to those list objects show up when the state is restored.
     */
    public class TreeNavState{
        public BaseTreeItem activeTreeItem;
        public List<BaseTreeItem> currentTreeItemList;
        public List<BaseItem> currentCombinedList;
        public List<BaseItem> currentSubjectList;
        public BaseItem currentCombinedSelectedItem;
        public BaseItem currentSubjectSelectedItem;
    }
    
    /**
     * saveToNavStack pushes onto this stack and popNavStack restores from it, last-in-first-out.
     */
    public Stack<TreeNavState> navStack = new Stack<TreeNavState>();
    
    public void onUpdateMediaList(boolean hasMore){}
    
    public void onUpdateMediaList(String message){}
    
    public BaseTreeItem getBaseTreeItemByName(String pName){return null;};
    
    /**
     * The offset is stored instead of the time so the position keeps advancing with the clock. For
     * example, millis 9,400,000 at now 10,000,000 gives a delta of 600,000, and five seconds later
     * getShiftPlayTime returns 9,405,000.
     */
    public void setShiftPlayTime(long millis){
        shiftToCurrentDelta = System.currentTimeMillis() - millis;
    }

    /**
     * Returns 0 outside shift mode, whatever delta is stored.
     */
    public long getShiftPlayTime(){
        if(isShiftMode){
            return System.currentTimeMillis()-shiftToCurrentDelta;
        }
        return 0;
    }

    /**
     * activeMediaItem and selectedMediaItem are not saved; popping clears the selection instead.
     */
    public void saveToNavStack(){
        TreeNavState state = new TreeNavState();
        state.activeTreeItem = activeTreeItem;
        state.currentTreeItemList = currentTreeItemList;
        state.currentCombinedList = currentCombinedList;
        state.currentSubjectList = currentSubjectList;
        state.currentCombinedSelectedItem = currentCombinedSelectedItem;
        state.currentSubjectSelectedItem = currentSubjectSelectedItem;
        navStack.push(state);
    }

    public boolean popNavStack(){
    	return popNavStack(true);
    }
    
    /**
     * Returns false and changes nothing on an empty stack. The tree update is posted, not called,
     * so the callback runs later on the main thread, and only while the fragment is resumed and
     * needUpdate is set.
     */
    public boolean popNavStack(boolean needUpdate){
        if(navStack.isEmpty()){
            return false;
        }
        TreeNavState state = navStack.pop();
        this.activeTreeItem = state.activeTreeItem;
        this.currentTreeItemList = state.currentTreeItemList;
        this.currentCombinedList = state.currentCombinedList;
        this.currentSubjectList = state.currentSubjectList;
        this.currentCombinedSelectedItem = state.currentCombinedSelectedItem;
        this.currentSubjectSelectedItem = state.currentSubjectSelectedItem;
        this.selectedMediaItem = null;
  
        if(isResumed() && needUpdate){
            uiHandler.sendEmptyMessage(MSG_TREE_LIST_UPDATE);
            if( BusinessConfig.sAppUINewPerform  ) {
            	// In the new UI mode the restored combined selection is made the active media item
            	// again when it is a HomedMediaItem.
            	if( this.currentCombinedSelectedItem instanceof DataUtils.HomedMediaItem){
            		setActiveMediaItem((BaseMediaItem) this.currentCombinedSelectedItem);
               }
            }
        }
        return true;
    }
    public interface DataLoadedCallBack {
    	public void loadCompleted();
    }
    
    /**
     * Pops with needUpdate false so no UI messages are sent. The fields end up holding the bottom
     * state of the stack, the first one saved. Returns false if the stack was already empty.
     */
    public boolean clearNavStack(){
        if(navStack.isEmpty()){
            return false;
        }
        while(!navStack.isEmpty()){
            popNavStack(false);
        }
        return true;
    }

	/**
	 * Named from TAG, which holds the runtime subclass name and is initialised earlier in field
	 * order. The thread is started in onActivityCreated and quit in onDestroy.
	 */
	private HandlerThread procThread = new HandlerThread(TAG+"procThread");

	protected Handler.Callback callback = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			return processMessage(msg);
		}
	};

	/**
	 * Returning false lets messages fall through to the plain Handler's handleMessage, which does
	 * nothing. A subclass that replaces this field must do so before onActivityCreated, where
	 * procHandler is built with it.
	 */
	protected Handler.Callback proHandlerCb = new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {

			return false;
		}
	};

	/**
	 * Bound to the main looper, so processMessage runs on the UI thread whichever thread posts the
	 * message.
	 */
	protected Handler uiHandler = new WeakRefHandler(Looper.getMainLooper(),callback);

	/**
	 * Messages that arrive with no callback set, for example after onDestroy, are consumed and
	 * dropped. MSG_ON_MEDIA_URL expects msg.obj to be the URL String. Unknown codes are also
	 * consumed.
	 */
	protected boolean processMessage(Message msg) {
		if(dataProviderCallback == null)
			return true;
		switch (msg.what){
		case MSG_TREE_LIST_UPDATE:
			dataProviderCallback.onTreeListUpdate();
			break;
		case MSG_MEDIA_LIST_UPDATE:
			dataProviderCallback.onMediaListUpdate();
			break;
		case MSG_ON_MEDIA_URL:
			dataProviderCallback.onActiveMediaUrl((String)msg.obj);
			break;
		}
		return true;
	}
    
    /**
     * procHandler is null until this runs, because the thread's looper exists only after start().
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        procThread.start();
		procHandler = new Handler(procThread.getLooper(), proHandlerCb);
    }

	/**
	 * The callback is cleared first so that UI messages still queued are dropped by
	 * processMessage.
	 */
	@Override
	public void onDestroy() {
		dataProviderCallback = null;
        ThreadUtils.tryQuitSafely(procThread);
        super.onDestroy();
	}

	/**
	 * Re-selecting the same item still counts as a change in shift mode, which leaves shift mode.
	 * Any change resets the shift flags and the delta, so playback returns to live time. Returns
	 * whether anything changed.
	 */
	public boolean setActiveMediaItem(BaseMediaItem item){
        if(activeMediaItem != item || isShiftMode){
            activeMediaItem = item;
            if(BusinessConfig.sAppUINewPerform){
                currentCombinedSelectedItem =  item;
                selectedMediaItem = null;
            }
            isShiftMode = false;
            isShiftFromHead =false;
            shiftToCurrentDelta = 0;
            return true;
        }
        return false;
	}

	public boolean setActiveTreeItem(BaseTreeItem item){
        if(activeTreeItem != item){
            activeTreeItem = item;
            return true;
        }else
            return false;
	}

	public boolean changeMediaItem(int delta){
		return changeMediaItem(delta, true);
    }

	/**
	 * Needs an active item found in a list of at least two and a non-zero delta. With isFromCycle
	 * the index wraps: in a list of 5, position 0 and delta -1 give (0-1+5)%5 = 4. Otherwise a
	 * move past either end returns false and keeps the current item.
	 */
	public boolean changeMediaItem(int delta,boolean isFromCycle){
        if (activeMediaItem != null
                && currentMediaList != null
                && currentMediaList.size() > 1
                && delta != 0) {
                int pos = currentMediaList.indexOf(activeMediaItem);
                Log.d(TAG, "changeMediaItem index=" + pos + ", delta=" + delta
                        + ", size=" + currentMediaList.size());
                if (pos != -1) {
                    if(isFromCycle){
                        pos = (pos + delta + currentMediaList.size())
                                % currentMediaList.size();
                        return setActiveMediaItem(currentMediaList.get(pos));
                    }else{
                        pos = pos + delta ;
                        if(pos >= 0 && pos < currentMediaList.size()){
                            return setActiveMediaItem(currentMediaList.get(pos));
                        }
                    }

                }
            }
        return false;
	}

    /**
     * There is no wrap-around, so the last item yields null. An active item missing from the list
     * gives index -1, and the first item is returned.
     */
    public  BaseMediaItem getNextMediaItem(){
        if (activeMediaItem != null
                && currentMediaList != null
                && currentMediaList.size() > 1) {
            int pos = currentMediaList.indexOf(activeMediaItem);
            if (pos < currentMediaList.size() -1) {
                return currentMediaList.get(pos +1);
            }

        }
        return null;
    }

	/**
	 * Follows the same wrap-around rule as changeMediaItem: position 3 of 4 with delta +1 gives
	 * (3+1+4)%4 = 0.
	 */
	public boolean changeTreeItem(int delta){
        if (activeTreeItem != null
                && currentTreeItemList !=null
                && currentTreeItemList.size() > 1
                && delta != 0) {
                int pos = currentTreeItemList.indexOf(activeTreeItem);
                Log.d(TAG, "changeTreeItem index=" + pos + ", delta=" + delta);
                if (pos != -1) {
                    pos = (pos + delta + currentTreeItemList.size())
                            % currentTreeItemList.size();
                    return setActiveTreeItem(currentTreeItemList.get(pos));
                }
            }
        return false;
	}
	
    protected Handler procHandler;                                                                    

    public void handleIntent(Activity activity, Intent intent){};
    
    // state 2: paused, state 1: playing
    public void onPlayStateChange(int state){
        // In shift mode the pause start is recorded, and on resume the paused span is added to
        // shiftToCurrentDelta, so the shifted clock does not advance while paused. For example, a
        // 30,000 ms pause moves the reported time back by 30,000 ms. elapsedRealtime is enough
        // here because only the difference is used.
        if(isShiftMode){
            if(state == 2){
                mShiftPauseTime = SystemClock.elapsedRealtime();
            }else if(state == 1){
                if(mShiftPauseTime > 0){
                    shiftToCurrentDelta += SystemClock.elapsedRealtime()-mShiftPauseTime;
                    mShiftPauseTime = 0;
                }
            }
        }else {
            mShiftPauseTime = 0;
        }
    };

    public int onPlayComplete(){
        return -1;
    }

	public boolean afterFragmentOnKeyDown(int keyCode, KeyEvent event){
		return false;
	}
    
    /**
     * Asks StbApp.sApp.mOpApp for a tip for the code pair. If none is given, it falls back to a
     * generic text with both codes, e.g. what 1 and extra 5 give "[1-5]".
     */
    public String getPlayErrorMsg(int what, int extra){
        String errorText = StbApp.sApp.mOpApp.getPlayErrorTipByCode(what, extra);
        if(TextUtils.isEmpty(errorText))
        	errorText = "播放异常 ["+what+"-"+extra+"]";
        return errorText;
    }
}
