/*
 * Keeps the lists of side panels for a video portal screen: related programs, a most-watched top
 * list, watch history, personal recommendations, a ranked list, channel groups for live items and
 * label-based program lists. Each panel is keyed by an int type, and fetched lists are cached in
 * one shared SparseArray with a timestamp per type. A caller picks a panel through request, which
 * sets the current type and either serves the cached list or starts one request for that type.
 * Asynchronous responses always update the cache. They are pushed to the listener only while their
 * type is still current. History timestamps are cleared by a bus event, so the next video change
 * re-fetches history.
 */
package com.melsadex.join.homed.stb.videoportal;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.util.SparseArray;

import cn.melsadex.android.LogHelper;
import cn.melsadex.android.net.http.RequestParams;
import cn.melsadex.android.net.imgcache.ImageFetcher;
import cn.melsadex.android.net.imgcache.SharedImageFetcher;
import cn.melsadex.android.otto.OttoUtils;
import cn.melsadex.android.util.WeakRefHandler;

import com.melsadex.join.homed.lib.data.HomedAPI;
import com.melsadex.join.homed.lib.data.history.RespHistoryList;
import com.melsadex.join.homed.lib.data.homed.Program;
import com.melsadex.join.homed.lib.data.homed.ProgramType;
import com.melsadex.join.homed.lib.data.homed.RespProgramList;
import com.melsadex.join.homed.lib.data.recommend.RespRecommendList;
import com.melsadex.join.homed.lib.data.recommend.RespRecommendList2;
import com.melsadex.join.homed.lib.data.top.RespTopList;
import com.melsadex.join.homed.stb.AppICHelper;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.PosterSizeConfig;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.domain.BaseItem;
import com.melsadex.join.homed.stb.domain.BaseMediaItem;
import com.melsadex.join.homed.stb.domain.BaseTreeItem;
import com.melsadex.join.homed.stb.otto.OttoEventHistoryDirty;
import com.melsadex.join.protocol.a7.ServiceHelper;
import com.melsadex.join.topway.homed.live.datasource.AbsChannel;
import com.melsadex.join.topway.homed.live.datasource.AbsChannelGroup;
import com.melsadex.join.topway.homed.live.datasource.homed.HomedChannel;
import com.melsadex.join.topway.homed.live.datasource.homed.HomedGroup;
import com.melsadex.join.topway.homed.live.ui.wx.Item;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Related programs, Top10, History list, Recommendation 
 */
public class RecommendManager {
	protected static final String TAG = RecommendManager.class.getSimpleName();
	/**
	 * Panel type codes, used as keys in datas, dataUpdateTime and runningTask and passed to the
	 * listener so the UI knows which panel a list belongs to. requestNewsL2LabelPrograms uses
	 * label ids cast to int as keys in the same maps.
	 */
	public static final int TYPE_RELATE = 3;
	public static final int TYPE_HISTORY = 33;
	public static final int TYPE_RECOMMEND = 29;
	public static final int TYPE_LOOKING = 40;
	public static final int TYPE_RANK = 41;
	public static final int TYPE_GROUP_01 = 5;
	public static final int TYPE_GROUP_02 = 6;
	public static final int TYPE_GROUP_03 = 7;
	public static final int TYPE_GROUP_04 = 8;
	public static final int TYPE_GROUP_05 = 9;
	
	public static final int TYPE_SAME_SERIES = 52;

	/**
	 * Message code handled by callback. When it is handled, related programs are re-fetched and
	 * their posters are preloaded. request removes any pending one before it fetches TYPE_RELATE
	 * itself.
	 */
	static final int MSG_PRELOAD_RELATED = 1;
	/**
	 * Type the UI last asked for, set by request and requestNewsL2LabelPrograms. Every response
	 * handler compares against it, so a late response for a panel the user has left is cached but
	 * not shown.
	 */
	private int current = TYPE_RELATE;
	/**
	 * Page size sent as num or pagenum in the recommendation, history and label requests. The top
	 * list sends a fixed 10, and the rank request sends one item per content type.
	 */
	private int pageNum = 30;
	private VideoPortalActivity mActivity;
	/**
	 * Cache of built item lists per panel type. An empty or missing entry makes request fetch
	 * again.
	 */
	private SparseArray<List<BaseItem>> datas;
	
	/**
	 * Maps a media id to the cached lists. Every put stores the same datas instance, so each entry
	 * is a marker that results were stored while that id was active. request discards the cached
	 * list when the active id has no entry.
	 */
	private Map<String, SparseArray<List<BaseItem>>> datasMaps;
	
	
	/**
	 * Types with a request in flight. request adds a type before fetching and returns early if it
	 * is already present, so repeated calls for one panel start only one request. Each handler
	 * removes the type when it finishes.
	 */
	private Set<Integer> runningTask = new HashSet<Integer>();
	/**
	 * Elapsed-realtime stamp of the last successful load per type, read by isDataValid and cleared
	 * per type by onHistoryUpdate.
	 */
	private SparseArray<Long> dataUpdateTime;
	/**
	 * Runs on the main looper through handler, so a re-fetch it starts begins on the UI thread.
	 */
	private Handler.Callback callback = new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_PRELOAD_RELATED:
				requestRecommendById(true);
				break;

			default:
				break;
			}
			return true;
		}
	};
	/**
	 * A WeakRefHandler is used here instead of a plain Handler. onDestroy clears all of its
	 * messages.
	 */
	private Handler handler = new WeakRefHandler(Looper.getMainLooper(), callback);
	private OnDataChangeListener listener = null;
	
	// 数据上报 相关
		public AppICHelper.RecommendAction action;
		/**
		 * Id of the media item for which requestData last fired its requests. A repeat call for
		 * the same id is ignored.
		 */
		private String lastId;
		
	/**
	 * Receives a panel type with its list. A null list means the request failed or no playable
	 * item was active.
	 */
	public interface OnDataChangeListener{
		public void onDataChange(int type, List<BaseItem> data);
	}
	
	/**
	 * Only one listener is kept, and a new call replaces the old one. Passing null stops delivery,
	 * and then the relate and group handlers preload posters instead of pushing data.
	 */
	public void setOnDataChangeListener(OnDataChangeListener l) {
		listener = l;
	}
	
	ImageFetcher imageFetcher;

	/**
	 * Builds the empty caches and its own image fetcher. It also registers with the event bus on
	 * the UI thread so onHistoryUpdate receives history events. The action object for reporting
	 * exists only when sEnableCollectV2 is set, so every later write to it is guarded by a null
	 * check.
	 */
	public RecommendManager(VideoPortalActivity host) {
		mActivity = host;
		imageFetcher = SharedImageFetcher.getNewFetcher(host, 1);
		datas = new SparseArray<List<BaseItem>>();
		datasMaps = new HashMap<String, SparseArray<List<BaseItem>>>();//以频道为分组缓存数据 
		dataUpdateTime = new SparseArray<>();
		if (BusinessConfig.sEnableCollectV2)
			action = (AppICHelper.RecommendAction) AppICHelper.me.setRecommendAction();
		OttoUtils.registerOnUiThread(this);
	}
	/**
	 * video changed
	 * @param mediaItem
	 */
	public void requestData(BaseMediaItem mediaItem) {
		/* 如果当前展示的是推荐页面，重头请求数据图片容易闪烁 ，直接return ，等待自动跟新机制 */
		if(mActivity.getFragmentHelper()!= null && mActivity.getFragmentHelper().isFragmentVisible(RecommendFragment.class.getSimpleName())) {
			// While the recommendation fragment is visible, nothing is re-fetched here. Reloading
			// would make its images flicker, so the cached lists stay until request is called
			// again.
			Log.d(TAG, "requestData --0");
			return;
		}
		
		// Repeat calls for the same item do nothing. lastId is set only at the end, so an item
		// that returned early (not logged in) is tried again next time.
		if (lastId != null && lastId.equals(mediaItem.id)) {
			Log.d(TAG, "requestData video id not changed id=" + mediaItem.id);
			return;
		}
		// Type 1 items get only the first channel group. Its cache entry is dropped first, so a
		// failed or skipped reload leaves no stale group list behind.
		if (mediaItem.type == 1) {
			if(datas != null) {
				datas.remove(TYPE_GROUP_01);
			}
			if(!StbApp.isLogin()){
				Log.d(TAG, "requestData skip, homed not login");
				return;
			} else {
				requestGroupChannelData(TYPE_GROUP_01, true);
			}
		} else {
			// force reload
			datas.remove(TYPE_RELATE);
			requestRecommendById(true);
			
			if(!isDataValid(TYPE_HISTORY)){
				requestHistoryData();
			}
			
			if(!isDataValid(TYPE_LOOKING)){
				requestTopData();
			}
			
			if(!isDataValid(TYPE_RANK)){
				requestRankData();
			}
			
			if(!isDataValid(TYPE_RECOMMEND)){
				requestRecommendByUser();
			}
		}
		// Recorded only for type 1 items after login, and for all other item types.
		lastId = mediaItem.id;
	}
	/**
	 * Called by the event bus when history changes. Removing the timestamp makes
	 * isDataValid(TYPE_HISTORY) false, so the next requestData fetches history again. The cached
	 * list itself stays until then.
	 */
	@Subscribe
	public void onHistoryUpdate(OttoEventHistoryDirty e){
		dataUpdateTime.remove(TYPE_HISTORY);
	}
	
	/**
	 * A list counts as fresh for five minutes (5 * 60 * 1000 = 300000 ms) after its last
	 * successful load. For example, a stamp of 1,000,000 is still valid at 1,250,000 (250,000
	 * elapsed) but not at 1,300,000. A type that was never loaded, or was cleared, is always
	 * invalid.
	 */
	public boolean isDataValid(int type){
		Long uTime = dataUpdateTime.get(type);
		if(uTime == null)
			return false;
		if(SystemClock.elapsedRealtime() - uTime < 5 * 60 * 1000)
			return true;
		else
			return  false;
	}
	
	/**
	 * Pending handler messages are removed first so no re-fetch starts during teardown. After
	 * this, datas and runningTask are null and the object must not be used again.
	 */
	public void onDestroy() {
		handler.removeCallbacksAndMessages(null);
		imageFetcher.stopFetcher();
		datas.clear();
		dataUpdateTime.clear();
		OttoUtils.getBus().unregister(this);
		datas=null;
		runningTask.clear();
		runningTask = null;
		listener = null;
		lastId = null;
	}
	
	/**
	 * Entry point when the user selects a panel. It records the type as current, then either
	 * pushes the cached list at once or starts one request whose handler pushes the result later.
	 */
	public void request(int type) {
		this.current = type;
		List<BaseItem> data = datas.get(type);
		LogHelper.i(TAG+" request type :" + type + " ,data :" + (data != null ? data.size() : null));
		// Entered only with an active item, when that item is non-live or the type is
		// TYPE_GROUP_05.
		if (mActivity.dataProvider.activeMediaItem != null
				&& (mActivity.dataProvider.activeMediaItem.type != 1
		    || type == TYPE_GROUP_05)) {
			
			String id = mActivity.dataProvider.activeMediaItem.id;
			LogHelper.i(TAG+" request type :" + type + " ,data :" + (data != null ? data.size() : null)+",id:"+id);
			//如果按照频道来ID来区分点播视频，则需要考虑延时请求回来的情况 
			if ((datasMaps != null && (datasMaps == null || datasMaps.size() == 0))  
					|| (datasMaps != null && (datasMaps.size() > 0 &&datasMaps.get(id) == null)) ) {
				// Cached data is ignored, forcing a fetch, when no id has been recorded yet or the
				// active id has none. This applies only to non-type-1 items and to TYPE_GROUP_05.
				data=null;
			}
		}
		LogHelper.i(TAG+" request type--1 :" + type + " ,data :" + (data != null ? data.size() : null)+";sRecommendDataType : "+BusinessConfig.sRecommendDataType);
		if (data == null || data.size() == 0) {
			// A request for this type is already running. Its handler delivers the result because
			// current now equals the type.
			if (runningTask.contains(type))
				return;
			runningTask.add(type);
			// Each fetched panel also sets the reporting method and scene codes on action, when
			// reporting is enabled. The group types 1 to 3 and TYPE_GROUP_05 are fetched without
			// setting them. Any type not listed, TYPE_RECOMMEND included, falls through to the
			// per-user recommendation request.
			if (type == TYPE_RELATE) {
				handler.removeMessages(MSG_PRELOAD_RELATED);
				if (action != null) {
					action.method = "3";
					action.sceneId = "1";
				}
				requestRecommendById(false);
			}
			else if (type == TYPE_LOOKING) {
				if (action != null) {
					action.method = "2";
					action.sceneId = "3";
				}
				requestTopData();
			}
			else if (type == TYPE_HISTORY) {
				if (action != null) {
					action.method = "0";
					action.sceneId = "0";
				}
				requestHistoryData();
			}
			else if (type == TYPE_RANK || type == TYPE_GROUP_04) {
				if (action != null) {
					action.method = "1";
					action.sceneId = "6";
				}
				requestRankData();
			}
			else if (type == TYPE_GROUP_01 || type == TYPE_GROUP_02 || type == TYPE_GROUP_03) {
				requestGroupChannelData(type, false);
			}
			else if (type == TYPE_GROUP_05) {
				requestHotEvents(type);
			}
			else {
				if (action != null) {
					action.method = "4";
					action.sceneId = "2";
				}
				requestRecommendByUser();
			}
		} else if (listener != null) {
			if (type == TYPE_RELATE) {
				if (action != null) {
					action.method = "3";
					action.sceneId = "1";
				}
			}
			else if (type == TYPE_LOOKING) {
				if (action != null) {
					action.method = "2";
					action.sceneId = "3";
				}
			}
			else if (type == TYPE_HISTORY) {
				if (action != null) {
					action.method = "0";
					action.sceneId = "0";
				}
			}
			else if (type == TYPE_RANK) {
				if (action != null) {
					action.method = "1";
					action.sceneId = "6";
				}
			}
			else {
				if (action != null) {
					action.method = "4";
					action.sceneId = "2";
				}
			}
			listener.onDataChange(type, data);
		}
	}
	
	/**
	 * Warms the image cache with posters for the first items of a cached panel, for example 7 of a
	 * 30-item list or all 4 of a 4-item list. Pending fetcher tasks are cleared first so older
	 * preloads do not compete. Items that are not HomedMediaItem, such as inserted menu entries,
	 * are skipped.
	 */
	public void preloadImage(int type) {
		List<BaseItem> data = datas.get(type);
		Log.d(TAG, "preloadImage data = " + data);
		if (data != null && data.size() > 0) {
			imageFetcher.clearTasks();
			String size = PosterSizeConfig.map(BusinessConfig.sListPosterDefaultImg);
			int count = Math.min(7, data.size());
			for (int i = 0; i < count; i++) {
				if (data.get(i) instanceof DataUtils.HomedMediaItem) {
					Program item = ((DataUtils.HomedMediaItem) data.get(i)).program;
					String url;
					// Live items (type 1) use the live poster URL unless sLivePosterStrategy is 2.
					// Every other item uses the normal poster URL at the same size.
					if (BusinessConfig.sLivePosterStrategy == 2 
							|| item.type != 1) {
						url = item.poster_list.getUrl(size);
					} else {
						url = item.poster_list.getLiveUrl(size);
					}
					Log.d(TAG, "preloadImage type=" + type + ", url=" + url);
					imageFetcher.loadImage(url, null);
				}
			}

		}
	}
	
	/**
	 * Fetches programs related to the active item. The listener gets null, and the in-flight flag
	 * is cleared, when the active item is not a HomedMediaItem, so a non-program item leaves the
	 * panel empty rather than waiting.
	 */
	private void requestRecommendById(final boolean preloadImage) {
		// 不是点播 
		BaseMediaItem playChannel = mActivity.dataProvider.activeMediaItem;
		if(! (playChannel instanceof DataUtils.HomedMediaItem) ) {
			if (current == TYPE_RELATE && listener != null) {
				listener.onDataChange(TYPE_RELATE, null);
			}
			runningTask.remove(TYPE_RELATE);
			return;
		}
		
		if(playChannel == null){
			if (current == TYPE_RELATE && listener != null) {
				listener.onDataChange(TYPE_RELATE, null);
			}
			runningTask.remove(TYPE_RELATE);
			return;
		}
		// The program id is used both as the request parameter and as the datasMaps key written on
		// success. It is also reported as the current column.
		final String id = "" + ((DataUtils.HomedMediaItem) playChannel).program.id;
		if(action != null){
			action.curr_column = id;
		}
		String url = HomedAPI.RECOMMEND_GET_RECOMMEND_BY_ID;
		RequestParams req = HomedDataManager.getRequestParams();
		req.put("id", id );
		req.put("num", "" + pageNum);
		req.put("isdesc", "0");
		req.put("postersize", PosterSizeConfig.mapReq(BusinessConfig.sListPosterDefaultImg));

		// datatype is sent only for the values 1 and 2. Any other setting leaves the choice to the
		// server, and the same rule holds in the user, rank and top requests.
		if (BusinessConfig.sRecommendDataType > 0 && BusinessConfig.sRecommendDataType < 3) {
			req.put("datatype", "" + BusinessConfig.sRecommendDataType);
		}
		
		// The helper is configured with its URL and JSON serializer before the async call, and the
		// same order is followed in every request below.
		final int type = TYPE_RELATE;
		ServiceHelper sh = ServiceHelper.getHelper();
		sh.setRootUrl(url);
		sh.setSerializerType(ServiceHelper.SerializerType.JSON);
		sh.callServiceAsync(mActivity, req, RespRecommendList.class, new ServiceHelper.ResponseHandlerT<RespRecommendList>() {
			@Override
			public void onResponse(boolean success, RespRecommendList result) {
				try {
					// On failure only the current panel is told, with null. The cache and
					// timestamp stay as they were, so an earlier list survives a failed reload.
					if (!success || result.ret != 0) {
						if (current == type && listener != null) {
							Log.e(TAG, "error:" + result.ret_msg);
							listener.onDataChange(type, null);
						}
					} else {
						List<Program> results = result.getMergedList();
						LogHelper.i(TAG+" requestRecommendById mDisableRecommendSelfManagerData :"+BusinessConfig.mDisableRecommendSelfManagerData);
						// With mDisableRecommendSelfManagerData set, programs with chnl_type 4 are
						// removed in place before caching. The same filter runs in the user,
						// history, rank and top handlers.
						if(BusinessConfig.mDisableRecommendSelfManagerData){
							Iterator<Program> iterator = results.iterator();
							while(iterator.hasNext()){
								Program item = iterator.next();
								if(item != null && item.chnl_type == 4){
									iterator.remove();
								}
							}
						}
						datas.put(type , toMediaList(type, results));
						// Records that results were stored while this program id was active, which
						// request later checks before reusing the cache.
						datasMaps.put(id, datas);
						dataUpdateTime.put(type , SystemClock.elapsedRealtime());
						// Posters are preloaded only when no listener is set. With a listener, the
						// list is delivered instead.
						if (preloadImage && listener == null) {
							preloadImage(type);
						}
						// The listener gets a second list built by toMediaList, separate from the
						// cached one, so changes to one list do not affect the other.
						if (current == type && listener != null) {
							listener.onDataChange(type , toMediaList(type, results));
						}
					}
					// Inside the try, so the flag is cleared after both success and a reported
					// failure.
					runningTask.remove(type);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		
	}
	
	
	/**
	 * Wraps each program in a HomedMediaItem in input order. For the hot-events type the program
	 * name becomes the item id, with extType 2.
	 */
	private List<BaseItem> toMediaList(int type, List<? extends Program> list) {
		List<BaseItem> mediaList = new ArrayList<>();
		for (Program p : list) {
			DataUtils.HomedMediaItem item = new DataUtils.HomedMediaItem(p);
			if (type == TYPE_GROUP_05) {
				item.id = p.name;
				item.extType = 2;// name list
			}
			mediaList.add(item);
		}
		// For active item types 2 and 4 with more than four programs, two fixed menu entries are
		// inserted at positions 2 and 3. For example, 6 programs become 8 items, with programs at
		// 0, 1 and 4 to 7. Shorter lists are returned unchanged.
		if(mActivity.dataProvider.activeMediaItem != null 
		&&(mActivity.dataProvider.activeMediaItem.type == 2 || mActivity.dataProvider.activeMediaItem.type == 4)
		&& mediaList.size() > 4){
			Item item = new Item(30, "电影");
			item.intent = "intent://?package=com.melsadex.join.homed.stb&className=com.melsadex.join.homed.stb.HostActivity&es__target_=list&el_label=102";
			DataUtils.BarInfoMenuTreeItem barInfoItem_01 = new DataUtils.BarInfoMenuTreeItem(item);
			setBarInfoMenuTreeItemImgUrl(barInfoItem_01);
			mediaList.add(2,barInfoItem_01);
			
			item = new Item(31, "综艺");
			item.intent ="intent://?package=com.melsadex.join.homed.stb&className=com.melsadex.join.homed.stb.HostActivity&es__target_=list&el_label=104";
			DataUtils.BarInfoMenuTreeItem barInfoItem_02 = new DataUtils.BarInfoMenuTreeItem(item);
			setBarInfoMenuTreeItemImgUrl(barInfoItem_02);
			mediaList.add(3,barInfoItem_02);
		}
		
		return mediaList;
	}
	
	/**
	 * Looks up a category tree item with the same name as the menu entry. When it carries a poster
	 * list, the menu entry takes its 240x300 poster. Otherwise the image URL is left as it was.
	 */
	public void setBarInfoMenuTreeItemImgUrl(DataUtils.BarInfoMenuTreeItem bfMenuTreeItem){
		BaseTreeItem treeItemByName = mActivity.dataProvider.getBaseTreeItemByName(bfMenuTreeItem.name);
		if(treeItemByName instanceof DataUtils.HomedTreeItem){
			ProgramType label = ((DataUtils.HomedTreeItem)treeItemByName).programType;
			if(label != null && label.poster_list != null){
				LogHelper.i(TAG+" setBarInfoMenuTreeItemImgUrl :"+label.poster_list.toString());
				bfMenuTreeItem.imgUrl = label.poster_list.getUrl(PosterSizeConfig.map("240x300"));
			}
		}
	}
	

	/**
	 * Fetches recommendations for the logged-in user, with no item id. It is cached under
	 * TYPE_RECOMMEND, and request also uses it for any type without its own branch.
	 */
	private void requestRecommendByUser() {
		RequestParams req = HomedDataManager.getRequestParams();
		String url = HomedAPI.RECOMMEND_GET_RECOMMEND_BY_USER;
		req.put("num", "" + pageNum);
		req.put("isdesc", "0");
		req.put("postersize", PosterSizeConfig.mapReq(BusinessConfig.sListPosterDefaultImg));

		if (BusinessConfig.sRecommendDataType > 0 && BusinessConfig.sRecommendDataType < 3) {
			req.put("datatype", "" + BusinessConfig.sRecommendDataType);
		}
		final int type = TYPE_RECOMMEND;
		ServiceHelper sh = ServiceHelper.getHelper();
		sh.setRootUrl(url);
		sh.setSerializerType(ServiceHelper.SerializerType.JSON);
		sh.callServiceAsync(mActivity, req, RespRecommendList2.class, new ServiceHelper.ResponseHandlerT<RespRecommendList2>() {
			@Override
			public void onResponse(boolean success, RespRecommendList2 result) {
				try {
					if (!success || result.ret != 0) {
						if (current == type && listener != null) {
							Log.e(TAG, "error:" + result.ret_msg);
							listener.onDataChange(type, null);
						}
					} else {
						// The response list is filtered in place and then cached, unlike the
						// history and top handlers, which copy into a new list first.
						List<Program> results = result.recommend_list;
						if (BusinessConfig.mDisableRecommendSelfManagerData) {
							Iterator<Program> iterator = results.iterator();
							while (iterator.hasNext()) {
								Program item = iterator.next();
								if (item != null && item.chnl_type == 4) {
									iterator.remove();
								}
							}
						}
						datas.put(type, toMediaList(type, results));
						dataUpdateTime.put(type , SystemClock.elapsedRealtime());
						if (current == type && listener != null) {
							listener.onDataChange(type, toMediaList(type, results));
						}
					}
					runningTask.remove(type);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

	}

	/**
	 * Fetches the first page of watch history. The response list is copied before filtering, so
	 * the response object itself is not changed.
	 */
	private void requestHistoryData() {
		String url = HomedAPI.HISTORY_GET_LIST;
		RequestParams req = HomedDataManager.getRequestParams();
		req.put("pageidx", "1");
		req.put("pagenum" , "" + pageNum);
		req.put("isdesc", "0");
		req.put("postersize", PosterSizeConfig.mapReq(BusinessConfig.sListPosterDefaultImg));
		
		final int type = TYPE_HISTORY;
		ServiceHelper sh = ServiceHelper.getHelper();
		sh.setRootUrl(url);
		sh.setSerializerType(ServiceHelper.SerializerType.JSON);
		sh.callServiceAsync(mActivity, req, RespHistoryList.class, new ServiceHelper.ResponseHandlerT<RespHistoryList>() {

			@Override
			public void onResponse(boolean success, RespHistoryList result) {
				try {
					if (!success || result.ret != 0) {
						if (current == type && listener != null) {
							Log.e(TAG, "error:" + result.ret_msg);
							listener.onDataChange(type, null);
						}
					} else {
						List<Program> results = new ArrayList<>();
						results.addAll(result.list);
						if(BusinessConfig.mDisableRecommendSelfManagerData){
							Iterator<Program> iterator = results.iterator();
							while(iterator.hasNext()){
								Program item = iterator.next();
								if(item != null && item.chnl_type == 4){
									iterator.remove();
								}
							}
						}
						datas.put(type, toMediaList(type, results));
						dataUpdateTime.put(type , SystemClock.elapsedRealtime());
						if (current == type && listener != null) {
							listener.onDataChange(type, toMediaList(type, results));
						}
					}
					runningTask.remove(type);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
		});
	}
	
	//新闻 热点则读取关联人物 
	private void requestHotEvents(final int type){
		// Hot events are built without a network call, from the related persons of a live (type 1)
		// HomedMediaItem. Every early return clears the in-flight flag so the type can be
		// requested again.
		if(mActivity.dataProvider == null || mActivity.dataProvider.activeMediaItem == null) {
			runningTask.remove(type);
			return;
		}
		if(mActivity.dataProvider.activeMediaItem.type != 1){
			runningTask.remove(type);
			return;
		}
		
		BaseMediaItem activeMediaItem = mActivity.dataProvider.activeMediaItem;
		Log.e(TAG, "requestHotEvents activeMediaItem.id :"+(activeMediaItem != null ? activeMediaItem.id : null));
		if(activeMediaItem ==null || !(activeMediaItem instanceof DataUtils.HomedMediaItem)) {
			runningTask.remove(type);
			return;
		}
		
		// An empty or missing list leaves the cache and listener untouched, so the panel is never
		// told that loading ended.
		List<BaseItem> list = ((DataUtils.HomedMediaItem)activeMediaItem).relatedPersons;
		if(list != null && list.size() > 0){
			Log.e(TAG, "requestHotEvents list:" + list);
			if (list != null) {
				datas.put(type, list);
				// The persons list is cached as-is, without toMediaList, and the active id is
				// marked in datasMaps so request keeps using it for this item.
				datasMaps.put(activeMediaItem.id, datas);
				
				if (current == type && listener != null) {
					listener.onDataChange(type, list);
				}
			}
		}
		runningTask.remove(type);
	}
	

	/**
	 * Builds a channel group panel from the local channel source, with no network call. It is
	 * called only with TYPE_GROUP_01 to 03, each of which sets a group-name key. The in-flight
	 * flag is cleared at the end whether or not a group was found.
	 */
	private void requestGroupChannelData(final int type , boolean preloadImage) {
		Log.e(TAG, "requestGroupChannelData type:" + type);
		if (mActivity.getDataManager() != null && mActivity.getDataManager().getChannelSource().getChannelGroups().size() > 0) {
			String key = null;
			if(type == TYPE_GROUP_01){
				key ="央视频道";
			} else if(type == TYPE_GROUP_02){
				key= "本地频道";
			} else if(type == TYPE_GROUP_03){
				key ="卫视频道";
			}
			 List<AbsChannelGroup> channelGroups = mActivity.getDataManager().getChannelSource().getChannelGroups();
			 AbsChannelGroup currentGroup = null;
			 for(AbsChannelGroup group:channelGroups){
				 // A group matches when its name equals the key or is contained in it. The loop
				 // does not stop early, so when several groups match, the last one is used.
				 if(group instanceof HomedGroup && (key.equals(group.getGroupName()) || key.contains(group.getGroupName()))){
					 currentGroup = group;
				 }
			 }
			 
			 Log.e(TAG, "requestGroupChannelData currentGroup:"+(currentGroup != null ? currentGroup.getGroupName() : null));
			 if(currentGroup  != null){
				List<AbsChannel> channelByGroup = mActivity.getDataManager().getChannelSource().getChannelByGroup(currentGroup);
				List<Program> programs = new ArrayList<>();
				if (channelByGroup != null) {
					for (AbsChannel ac : channelByGroup) {
						if (ac instanceof HomedChannel) {
							Program program = new Program(((HomedChannel)ac).homedChannel);
							programs.add(program);
						}
					}
				}
				
				Log.e(TAG, "requestGroupChannelData programs:"+programs);
				// Non-HomedChannel channels are skipped. A group with no channels still caches an
				// empty list and a timestamp, and the empty list makes request fetch again.
				datas.put(type, toMediaList(type, programs));
				dataUpdateTime.put(type , SystemClock.elapsedRealtime());
				if (preloadImage && listener == null) {
					preloadImage(type);
				}
				if (current == type && listener != null) {
					listener.onDataChange(type, toMediaList(type, programs));
				}
			 }
		}
		runningTask .remove(type);
	}
	
	/**
	 * Requests one top-ranked item per content type. The types come from sRecommendContentTypes
	 * when it is set, and otherwise from the built-in list minus the types switched off by the
	 * sDisable flags.
	 */
	private void requestRankData() {
		String url = HomedAPI.RANK_GET_LIST;
		RequestParams req = HomedDataManager.getRequestParams();
		List<Integer> allTypes = BusinessConfig.sRecommendContentTypes;
		if (allTypes == null) {
			allTypes = Arrays.asList(
				1001, // 直播频道
				1100,
				1101, 1102, 1103, 1104, 1105, 1106, 1107,
				1112, // 明星名人
				1113, 1114
			);
		}
		StringBuilder type = new StringBuilder();
		StringBuilder num = new StringBuilder();
		// The disable flags apply only to the built-in list. A configured list is sent as given.
		for (int tp : allTypes) {
			if (BusinessConfig.sRecommendContentTypes == null) {
				if (BusinessConfig.sDisableLiveRank && tp == 1001 // 直播频道
				|| BusinessConfig.sDisableApps && tp == 1113 // 应用
				|| BusinessConfig.sDisableNews && tp == 1104 // 新闻
				|| BusinessConfig.sDisableStars && tp == 1112 // 明星名人
				|| BusinessConfig.sDisableMusics && tp == 1103 // 音乐
				) {	continue; }
			}
			// Builds two parallel pipe-joined strings of the same length. For example, the
			// built-in list with only sDisableLiveRank set gives 11 types, 1100|1101|...|1114, and
			// num 1|1|...|1 with eleven 1s.
			if (type.length() > 0) {
				type.append("|");
				num.append("|");
			}
			type.append(tp); // 内容类型
			num.append("1"); // 请求每个分类的数量
		}
		req.put("contenttype", type.toString());
		req.put("num", num.toString()); // 每个内容类型个数，和contenttype的长度必须一样。
		req.put("accordtype", "0");
		req.put("period", "1");
		req.put("isdesc", "0");
		req.put("postersize", PosterSizeConfig.mapReq(BusinessConfig.sListPosterDefaultImg));

		if (BusinessConfig.sRecommendDataType > 0 && BusinessConfig.sRecommendDataType < 3) {
			req.put("datatype", "" + BusinessConfig.sRecommendDataType);
		}
		
		ServiceHelper sh = ServiceHelper.getHelper();
		sh.setRootUrl(url);
		sh.setSerializerType(ServiceHelper.SerializerType.JSON);
		sh.callServiceAsync(mActivity, req, RespTopList.class, new ServiceHelper.ResponseHandlerT<RespTopList>() {

			@Override
			public void onResponse(boolean success, RespTopList result) {
				// The cache key is chosen when the response arrives: TYPE_GROUP_04 if the active
				// item is live (type 1), otherwise TYPE_RANK. The same ranked list therefore fills
				// whichever panel fits the item playing now.
				final int type = (mActivity.dataProvider != null && mActivity.dataProvider.activeMediaItem!=null && mActivity.dataProvider.activeMediaItem.type == 1) ? TYPE_GROUP_04 : TYPE_RANK;
				try {
					if (!success || result.ret != 0) {
						if (current == type && listener != null) {
							Log.e(TAG, "error:" + result.ret_msg);
							listener.onDataChange(type, null);
						}
					} else {
						List<Program> results = result.getMergedList();
						if (BusinessConfig.mDisableRecommendSelfManagerData) {
							Iterator<Program> iterator = results.iterator();
							while (iterator.hasNext()) {
								Program item = iterator.next();
								if (item != null && item.chnl_type == 4) {
									iterator.remove();
								}
							}
						}
						datas.put(type , toMediaList(type, results));
						dataUpdateTime.put(type, SystemClock.elapsedRealtime());
						Log.e(TAG, "rank success data.size:" + results.size());
						if (current == type && listener != null) {
							listener.onDataChange(type , toMediaList(type, results));
						}
					}
					// Clears the in-flight flag for the key chosen above, which is based on the
					// item active at response time.
					runningTask.remove(type);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	
	/**
	 * Fetches ten items of content type 1100 with chart type 2, cached as TYPE_LOOKING. The
	 * response is parsed with the history list class and copied before filtering.
	 */
	private void requestTopData() {
		String url = HomedAPI.TOP_GET_LIST;
		RequestParams req = HomedDataManager.getRequestParams();
		req.put("contenttype", "1100");
		req.put("num", "10");
		req.put("charttype", "2");
		req.put("isdesc", "0");
		req.put("postersize", PosterSizeConfig.mapReq(BusinessConfig.sListPosterDefaultImg));
		
		if (BusinessConfig.sRecommendDataType > 0 && BusinessConfig.sRecommendDataType < 3) {
			req.put("datatype", "" + BusinessConfig.sRecommendDataType);
		}
		final int type = TYPE_LOOKING;
		ServiceHelper sh = ServiceHelper.getHelper();
		sh.setRootUrl(url);
		sh.setSerializerType(ServiceHelper.SerializerType.JSON);
		sh.callServiceAsync(mActivity, req, RespHistoryList.class, new ServiceHelper.ResponseHandlerT<RespHistoryList>() {

			@Override
			public void onResponse(boolean success, RespHistoryList result) {
				try {
					if (!success || result.ret != 0) {
						if (current == type && listener != null) {
							Log.e(TAG, "error:" + result.ret_msg);
							listener.onDataChange(type, null);
						}
					} else {
						List<Program> results = new ArrayList<>();
						results.addAll(result.list);
						if(BusinessConfig.mDisableRecommendSelfManagerData){
							Iterator<Program> iterator = results.iterator();
							while(iterator.hasNext()){
								Program item = iterator.next();
								if(item != null && item.chnl_type == 4){
									iterator.remove();
								}
							}
						}

						datas.put(type ,  toMediaList(type, results));
						dataUpdateTime.put(type , SystemClock.elapsedRealtime());
						if (current == type && listener != null) {
							listener.onDataChange(type, toMediaList(type, results));
						}
					}
					runningTask.remove(type);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
		});

	}
	
	/**
	 * Loads the first page of programs for a label id. The label is also the panel key and becomes
	 * current, so it shares datas and the listener with the fixed panel types. A cached non-empty
	 * list is delivered at once.
	 */
	public void requestNewsL2LabelPrograms(final long id ) {
		// The long id is narrowed to int, keeping only its low 32 bits, and that value is used as
		// the cache and in-flight key.
		final int type = (int) id;
		this.current = type;
		
		List<BaseItem> data = datas.get(type);
		// Like request, an empty cached list counts as missing, and a label already being fetched
		// is not requested twice.
		if (data == null || data.size() == 0) {

			if (runningTask.contains(type))
				return;
			runningTask.add(type);

			String url = HomedAPI.HOMED_PROGRAM_GET_LIST;
			RequestParams req = HomedDataManager.getRequestParams();
			req.put("label", String.valueOf(id));
			req.put("pageidx", "1");
			req.put("pagenum", "" + pageNum);
			if (StbApp.isUserprofileOn())
				req.put("additive_sort", "2");
			
			ServiceHelper sh = ServiceHelper.getHelper();
			sh.setRootUrl(url);
			sh.setSerializerType(ServiceHelper.SerializerType.JSON);
			sh.callServiceAsync(mActivity, req, RespProgramList.class, new ServiceHelper.ResponseHandlerT<RespProgramList>() {

				@Override
				public void onResponse(boolean success, final RespProgramList result) {
					Log.d(TAG, "requestNewsL2LabelPrograms success : " + success + ";type : " + type + ";current : " + current + ";result : " + result);
					// The flag is cleared before the result is checked, so a failed response still
					// lets the label be requested again.
					runningTask.remove(type);
					if (!success || result.ret != 0) {
						if (current == type && listener != null) {
							Log.d(TAG, "error:" + result.ret_msg);
							listener.onDataChange(type, null);
						}
					} else {
						List<Program> results = result.list;
						datas.put(type, toMediaList(type, results));
						dataUpdateTime.put(type , SystemClock.elapsedRealtime());
						Log.d(TAG, "requestNewsL2LabelPrograms success data.size:" + results.size());
						if (current == type && listener != null) {
							listener.onDataChange(type, toMediaList(type, results));
						}
					}
				}
			});
			
		} else {
			Log.d(TAG, "requestNewsL2LabelPrograms cache type : " + type + ";data : " + data);
			if (listener != null)
				listener.onDataChange(type, data);
		}
		
	}
}
