package com.melsadex.join.homed.stb.videoportal;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import cn.melsadex.android.LogHelper;
import cn.melsadex.android.net.http.RequestParams;
import cn.melsadex.android.otto.OttoUtils;
import com.melsadex.join.homed.lib.data.HomedAPI;
import com.melsadex.join.homed.lib.data.account.Home;
import com.melsadex.join.homed.lib.data.account.User;
import com.melsadex.join.homed.lib.data.application.weather.CityWeather;
import com.melsadex.join.homed.lib.data.homed.Program;
import com.melsadex.join.homed.lib.data.homed.ProgramType;
import com.melsadex.join.homed.lib.data.media.RespChannelList;
import com.melsadex.join.homed.lib.data.patchwall.RespPatchwalList;
import com.melsadex.join.homed.lib.data.subject.RespSubjectProgramList;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.PosterSizeConfig;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.domain.BaseItem;
import com.melsadex.join.homed.stb.domain.BaseMediaItem;
import com.melsadex.join.homed.stb.domain.BaseTreeItem;
import com.melsadex.join.homed.stb.domain.MenuLabel;
import com.melsadex.join.homed.stb.videoportal.DataUtils.HomedTreeItem;
import com.melsadex.join.homed.stbportal.PortalConfig;
import com.melsadex.join.protocol.a7.ServiceHelper;
import com.melsadex.join.topway.homed.live.datasource.AbsChannel;
import com.melsadex.join.topway.homed.live.datasource.AbsEPGEvent;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.os.SystemClock;
import android.view.KeyEvent;
import cn.melsadex.android.fragment.BaseFragment;
import cn.melsadex.android.fragment.FragmentHelper;
import cn.melsadex.android.net.cache.JSONApiHelper;
import cn.melsadex.android.util.JSONUtil;
import com.melsadex.join.homed.lib.data.BaseMedia;
import com.melsadex.join.homed.lib.data.BaseRequest;
import com.melsadex.join.homed.lib.data.BaseResponse;
import com.melsadex.join.homed.lib.data.Template;
import com.melsadex.join.homed.lib.data.application.weather.RespWeatherList2;
import com.melsadex.join.homed.lib.data.application.weather.Weather2;
import com.melsadex.join.homed.lib.data.homed.RespProgramList;
import com.melsadex.join.homed.lib.data.media.Channel;
import com.melsadex.join.homed.lib.data.media.Event;
import com.melsadex.join.homed.lib.data.media.RespEventList;
import com.melsadex.join.homed.lib.data.media.RespRelatedWorks;
import com.melsadex.join.homed.lib.data.media.RespSeriesEventList;
import com.melsadex.join.homed.lib.data.media.SeriesInfo;
import com.melsadex.join.homed.lib.data.media.Video;
import com.melsadex.join.homed.lib.data.recommend.RespRecommendList2;
import com.melsadex.join.homed.lib.data.recommend.RespRecommendList;
import com.melsadex.join.homed.lib.data.score.RespPraise;
import com.melsadex.join.homed.pay.data.PriceItem;
import com.melsadex.join.homed.pay.data.RespPriceInfo;
import com.melsadex.join.homed.stb.AppICHelper;
import com.melsadex.join.homed.stb.EntryRouter;
import com.melsadex.join.homed.stb.StaticResources;
import com.melsadex.join.homed.stb.StringConfig;
import com.melsadex.join.homed.stb.account.admin.AccountAdminManager;
import com.melsadex.join.homed.stb.domain.RespMediaRelatedExtentContent;
import com.melsadex.join.homed.stb.keys.KeyConfigManager;
import com.melsadex.join.homed.stb.util.DateUtil;
import com.melsadex.join.homed.stb.util.DetailUtils;
import com.melsadex.join.homed.stb.util.LocalIntentUtils;
import com.melsadex.join.homed.stb.util.SharedPreferencesManager;
import com.melsadex.join.homed.stb.util.TimeHelper;
import com.melsadex.join.homed.stb.util.VodPlayDataHelper;
import com.melsadex.join.mediaplayer.VideoSurface;
import com.melsadex.join.topway.homed.live.Messager;
import com.melsadex.join.topway.homed.live.datasource.AbsChannelGroup;
import com.melsadex.join.topway.homed.live.datasource.BussinessDataSource;
import com.melsadex.join.topway.homed.live.datasource.EPGDataSource;
import com.melsadex.join.topway.homed.live.datasource.homed.HomedChannel;
import com.melsadex.join.topway.homed.live.datasource.homed.HomedEvent;
import com.melsadex.join.topway.homed.live.datasource.homed.HomedGroup;
import com.melsadex.join.topway.homed.live.manager.impl.BaseStationManagerImpl;
import com.melsadex.join.topway.homed.live.ui.wx.Item;
import com.melsadex.join.topway.homed.vod.VideoPlayerActivity;
import com.melsadex.join.topway.homed.vod.VodBussinessUtils;
import java.util.Calendar;
import java.util.LinkedHashMap;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * a collection of homed's live channels and program (not only live)
 *
 */
public class DataProviderHomed extends DataProviderFragment {
    /**
     * Handled in processMessage, which calls getWeatherData. It is queued 100 ms after each tree
     * load, rescheduled in onResume from the time left, and re-queued 30 minutes after every
     * weather response, with any pending copy removed first each time.
     */
    static final int MSG_UPDATE_WEATHER_DATA = 1001;

  /**
   * Wraps one member of the home for the user list and the user-center screen; id holds the
   * numeric user_id as text, so openItem and onUserList can compare against
   * HomedDataManager.getUserId through the wrapped user rather than through id.
   */
  public static class HomedUserItem extends BaseMediaItem {
    public HomedUserItem(User user) {
      this.user = user;
      name = user.getDisplayName(BusinessConfig.sUserDisplayName);
      id = String.valueOf(user.user_id);
    }


    public User user;

    @Override
    public String getImgUrl(String... sizes) {
      // Only the first requested size is used as the key into icon_url; when the user has no icon
      // map or the caller passes no sizes, the base class resolves the image instead.
      if (user.icon_url != null && sizes != null && sizes.length > 0) {
        return user.icon_url.get(sizes[0]);
      }
      return super.getImgUrl(sizes);
    }
  }
    /**
     * Adapts a MenuLabel and its optional child labels into the tree model used by the menus. Both
     * id and name are taken from the label name. Children are wrapped with a null child list, so
     * the tree built here is at most two levels deep.
     */
    public static class MenuTreeItem extends BaseTreeItem {
        public MenuLabel menuLabel;

        public MenuTreeItem(MenuLabel menuLabel, List<MenuLabel> child) {//convert to BaseTreeItem
            this.menuLabel = menuLabel;
            id = menuLabel.name;
            name = menuLabel.name;
            // A null child list leaves children null, which getMediaList reads as nothing to show;
            // an empty list gives an empty children list, which does get shown as an empty
            // combined list.
            if(child!=null) {
                children = new ArrayList<>();
                for (MenuLabel p : child) {
                    children.add(new MenuTreeItem(p,null));
                }
            }
        }

    }
    /**
     * 点播块：由block或合集节目转换成的树节点
     */
    public static class HomedTreeBlockItem extends BaseTreeItem {
        /**
         * Exactly one of blockItem and mProgram is set, depending on which constructor ran;
         * getMediaList and updatePatchWallData test which one is non-null to decide between
         * showing the block's own list and fetching the program's subject items.
         */
        public RespPatchwalList.BlockItem blockItem;
        public Program mProgram;

        public HomedTreeBlockItem(RespPatchwalList.BlockItem blockItem) {
            this.blockItem = blockItem;
            id = String.valueOf(blockItem.sub_id);
            name = blockItem.sub_name;
        }
        /**
         * Used for the second-level items of naviStyle 2, where each program of the first block
         * becomes a tree node; mProgram.program_list may still be empty and is filled later from
         * the subject response.
         */
        public HomedTreeBlockItem(Program blockItem) {
            this.mProgram = blockItem;
            id = String.valueOf(blockItem.id);
            name = blockItem.name;
        }
    }



    /**
     * 3600 × 24 = 86,400 seconds in one day.
     */
    static final int ONE_DAY_SECONDS = 3600 * 24;
    /**
     * Delay in milliseconds before a live URL message is delivered. getPlayUrl removes any pending
     * MSG_ON_MEDIA_URL before queuing a new one, so channel switches less than 100 ms apart end up
     * delivering only the last URL.
     */
    static long INTERVAL_TIME_LIVE = 100;
    /**
     * These endpoints are built on HomedAPI.HOST_SLAVE when the class is loaded; they are static
     * and not final, so code elsewhere can reassign them.
     */
    public static String MEDIA_CHANNEL_HOT_EVENT_GET_LIST = HomedAPI.HOST_SLAVE +"/media/event/get_merge_list";
    public static String MEDIA_EVENT_RELATED_GET_LIST = HomedAPI.HOST_SLAVE +"/media/event/get_related_series";
    public static String MEDIA_MENU_PF_BAR_CONTENT = HomedAPI.HOST_SLAVE +"/playbar/get_info";
    public static String MEDIA_SERIES_SAME_LIST = HomedAPI.HOST_SLAVE + "/program/get_same_series";

    /**
     * In-flight guards: each is set before its request and cleared first thing in the response
     * handler. While one is set, a new call of the same kind returns at once without queuing;
     * isUpdatingSereisEvents is shared by getSeriesEventList and getSeriesEventList_2.
     */
    boolean isUpdateRelatedSeries;
    boolean isUpdatingHotEvents;
    boolean isUpdatingPfBar;
    boolean isUpdatingSereisEvents;
    /**
     * Created in onActivityCreated with the host activity and released in onDestroy;
     * preloadMediaRb asks it for recommendations of the active item.
     */
    public RecommendManager mRecommendManager;
    /**
     * Shared by almost every request in this class; each caller sets root URL, cache use, headers
     * and serializer on this one instance immediately before callServiceAsync, so those settings
     * belong to whichever call set them last.
     */
    ServiceHelper sHelper = ServiceHelper.createOneHelper();
    /**
     * Looks up menu Item templates by menu id for getPfbarDataList.
     */
    MenuDataUtils menuDataUtils = new MenuDataUtils();
    /**
     * Last city forecast from getWeatherData; updateWeatherDisplay copies its fields into the
     * weather fields read by the callback.
     */
    CityWeather weatherData;
    /**
     * Elapsed-realtime stamp of the last weather request; zero until the first one, which is why
     * onResume only reschedules when it is positive.
     */
    long lastWeatherUpdateTime;
    private boolean isUpdatingPatchWall = false;
    /**
     * Paging state for the active tree item: patchWallPageIndex is the next 1-based page expected,
     * and patchWallTotal is the total reported by page 1. Both are reset to 1 and 0 whenever the
     * active tree item is replaced.
     */
    private int patchWallTotal = 0;
    private int patchWallPageIndex = 1;
    /**
     * Patch-wall label ids with a request in flight. Access is synchronized on the set itself; a
     * second request for the same label is dropped until the first response removes the key.
     */
    final Set<String> runningRequest = new HashSet<>();
    /**
     * Wall-clock time of the last accepted patch-wall response per label id; updatePatchWallData
     * uses it to answer repeats within 5 seconds from baseTreeItemMaps.
     */
    final Map<String, Long> requestTimeMap = new HashMap<>();
    /**
     * Last accepted patch-wall response per label id, written together with requestTimeMap and
     * read back for repeats inside the 5-second window.
     */
    final Map<String, RespPatchwalList> baseTreeItemMaps = new HashMap<>();

    // preload the extra content (events, related series, recommendations) of the active media item
    Runnable preloadMediaRb = new Runnable() {
        @Override
        public void run() {
            // Items of type 1 are looked up as channels: the day's hot events are requested, and
            // when the EPG has a present event its info is fetched, whose response in turn loads
            // the playbar content for that event. Any other item, or a null activeMediaItem, goes
            // straight to requestMediaRelatedExtentContent.
            if (activeMediaItem != null && activeMediaItem.type == 1) {
                requestHotEventList(activeMediaItem, 0);
                AbsEPGEvent event = getPresentEvent(activeMediaItem);
                if (event != null) {
                    getEventInfo(activeMediaItem, event.getEventId());
                }
            } else {
                requestMediaRelatedExtentContent(activeMediaItem);
            }
            // The recommendation request is posted to uiHandler instead of running on procHandler,
            // where this Runnable was scheduled; it reads activeMediaItem again when it runs.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mRecommendManager != null) {
                        mRecommendManager.requestData(activeMediaItem);
                    }
                }
            });
        }
    };
    /**
     * Hot-event items keyed by channel id, then by day offset from today. processHomedHotEvents
     * puts a fresh inner map for every response, so each channel keeps the entries of the day
     * fetched last.
     */
    Map<String, Map<Integer, List<BaseItem>>> channelEventsMap = new HashMap<>();
    /**
     * Series child items keyed by the media item's id, filled by getSeriesEventList and
     * getSeriesEventList_2 and read by getHotSeriesEvents; an empty list counts as not cached.
     */
    Map<String, List<BaseItem>> seriesEventsMap = new HashMap<>();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // RecommendManager needs the host activity, so it is built here rather than at
        // construction, and the cast requires the host to be a VideoPortalActivity.
        super.onActivityCreated(savedInstanceState);
        mRecommendManager = new RecommendManager((VideoPortalActivity)getActivity());
        LogHelper.i(TAG+" onActivityCreated");
        // Registration is what starts delivery of onProgramType, onUserList and onOttoPFEvent;
        // onDestroy unregisters.
        OttoUtils.getBus().register(this);
    }

    @Override
    public void onDestroy() {
        // Teardown order: recommend manager, callbacks held by the shared helper, bus
        // registration, then the base class.
        mRecommendManager.onDestroy();
        sHelper.clearCallbackHandler();
        OttoUtils.getBus().unregister(this);
        super.onDestroy();
    }

    /**
     * Set back to true on every new program-type tree; getPlayUrl clears it after the first VOD
     * play URL is handled in the new UI.
     */
    boolean isFirstLoading = true;

    /**
     * get base tree item by menu name
     * @param name such as 当前直播频道
     */
    @Override
    public BaseTreeItem getBaseTreeItemByName(String name){
        // Linear scan of the root list that skips entries that are not HomedTreeItem, such as the
        // appended user-center MenuTreeItem; it returns the first exact name match or null, and
        // name must not be null.
        BaseTreeItem item = null;
        for (BaseTreeItem ra: rootTreeItemList) {
            if (!(ra instanceof HomedTreeItem)) continue;
            if(name.equals(ra.name)){
                item = ra;
                break;
            }
        }
        Log.d(TAG, "getBaseTreeItemByName name = "+name+" ,treeItem:"+item);
        return item;
    }
    /**
     * Runs for every ProgramType posted on the bus and rebuilds the whole navigation from it: nav
     * stack cleared, tree converted, active tab chosen, its media requested, users and weather
     * refreshed, and MSG_DS_READY reported.
     */
    @Subscribe
    public void onProgramType(ProgramType root) {
        this.isFirstLoading = true;
    	Log.d(TAG, "onProgramType root = "+root);
        // Clearing the stack and the helper's callback handlers here happens before the new tree
        // is built, so state from the previous tree is dropped first.
        navStack.clear();
        sHelper.clearCallbackHandler();
        DataUtils.HomedTreeItem treeItem = new DataUtils.HomedTreeItem(root);
        // The root and current lists are the same list object at this point; updatePatchWallData
        // compares them by reference so that it never clears the root list.
        currentTreeItemList = treeItem.children;
        rootTreeItemList = currentTreeItemList;
        activeTreeItem = null;
        if (currentTreeItemList != null) {

            //for no strict layout,show usercenter
            if(naviStyle == 0
                    && BusinessConfig.sT_UserCenterList != null && BusinessConfig.sT_UserCenterList.size()>0){
                // Only naviStyle 0 with a non-empty configured user-center list gets this extra
                // node, appended after the server's tabs, so it never wins the selection loop
                // below.
                MenuLabel parent = new MenuLabel(0,"个人中心");
                currentTreeItemList.add(new MenuTreeItem(parent,BusinessConfig.sT_UserCenterList));//convert to BaseTreeItem
            }
            // Tab selection: naviStyle 2 matches labelId against the type id; the new UI matches
            // labelId, then label_position, then contentType against the name; otherwise the first
            // item with focus 1 wins. Example: labelId "12" selects the tab whose programType.id
            // is 12.
            for (BaseTreeItem ra: currentTreeItemList) {
                if (!(ra instanceof HomedTreeItem))
                    continue;
                ProgramType pt = ((HomedTreeItem) ra).programType;
                // labelId and label_position are parsed with Long.parseLong and Integer.parseInt,
                // so when non-empty they must be numeric text or the parse throws.
                if(naviStyle == 2){
                    if(!TextUtils.isEmpty(labelId) && pt.id == Long.parseLong(labelId)){
                        activeTreeItem = ra;
                        break;
                    }
                }else if(BusinessConfig.sAppUINewPerform){
                    // The three conditions are alternatives on one item, so a tab matching only
                    // contentType is still chosen if it comes first in the list.
                    if((!TextUtils.isEmpty(labelId) && pt.id == Long.parseLong(labelId))
                            ||(!TextUtils.isEmpty(label_position) && pt.labelPosition == Integer.parseInt(label_position))
                            ||(!TextUtils.isEmpty(contentType) && pt.name.equals(contentType))){
                        //字符串一致即可
                        activeTreeItem = ra;
                        break;
                    }
                }else if (pt.focus == 1) {
                    activeTreeItem = ra;
                    break;
                }
            }
            LogHelper.i(TAG + " activeTreeItem init-1:" + (activeTreeItem != null ? activeTreeItem.name : null));
            // In the new UI no match falls back to the first focus-1 tab, the same rule the old UI
            // uses directly.
            if (BusinessConfig.sAppUINewPerform) {
                if (activeTreeItem == null) {//如果频道不存在，则取默认分组
                    for (BaseTreeItem ra : currentTreeItemList) {
                        if (!(ra instanceof HomedTreeItem))
                            continue;
                        ProgramType pt = ((HomedTreeItem) ra).programType;
                        if (pt.focus == 1) {//for default
                            activeTreeItem = ra;
                            break;
                        }
                    }
                }
            }
            // Last fallback is the first tab, which requires the converted tree to have at least
            // one child.
            if (activeTreeItem == null) activeTreeItem = currentTreeItemList.get(0);
        }

        LogHelper.i(TAG + " activeTreeItem init-2:" + (activeTreeItem != null ? activeTreeItem.name : null));

        if (activeTreeItem != null) {
            // Paging is reset before the first fetch so a previous tab's page count cannot block
            // or skew page 1.
            patchWallPageIndex = 1;
            patchWallTotal = 0;
            getMediaList(activeTreeItem);
        }

        // Rebuilds the user list from the cached home, since a Home event may have arrived before
        // this tree.
        if (StbApp.sHome != null) {
            onUserList(StbApp.sHome);
        }
        // HomedGroupChannels
        if(naviStyle != 2  && !BusinessConfig.sAppUINewPerform) {
            // In naviStyle 2 updatePatchWallData sends the tree refresh after page 1 instead, and
            // in the new UI this message is not sent from here.
            uiHandler.sendEmptyMessage(MSG_TREE_LIST_UPDATE);
        }

        // Any queued weather refresh is replaced by one 100 ms from now.
        uiHandler.removeMessages(MSG_UPDATE_WEATHER_DATA);
        uiHandler.sendEmptyMessageDelayed(MSG_UPDATE_WEATHER_DATA,100);

        // MSG_DS_READY is reported after the media request has been started, not after it has
        // answered.
        if (dataProviderCallback != null) {
        	dataProviderCallback.onDataMessage(IDataProviderCallback.MSG_DS_READY);
        }
    }

    /**
     * Also called directly from onProgramType with StbApp.sHome; a null home or a null user list
     * leaves userList unchanged.
     */
    @Subscribe
    public void onUserList(Home home) {
    	Log.d(TAG, "onUserList home="+home);
        if (home == null) return;
        if (home.user_list == null) return;

        // The logged-in user is moved to the front with add(0, …) while others keep server order.
        // Example: users A, B, C with B logged in gives B, A, C.
        List<BaseMediaItem> list = new ArrayList<>();
        for (User user : home.user_list) {
            if (user.user_id == HomedDataManager.getUserId()) {
                list.add(0, new HomedUserItem(user));
            } else {
                list.add(new HomedUserItem(user));
            }
        }
        // The list is replaced as a whole, so readers never see a half-built list.
        userList = list;

        if (dataProviderCallback != null) {
            dataProviderCallback.onDataMessage(IDataProviderCallback.MSG_USER_LIST_UPDATE);
        }
    }

    /**
     * In-flight guard for getChannelList; cleared on every response path, including failures.
     */
    private boolean isUpdatingChannels;

    /**
     * Dispatches on the kind of tree item: HomedTreeItem loads channels or patch-wall pages,
     * MenuTreeItem shows its children, HomedTreeBlockItem shows its block list or its program's
     * subject items. Other kinds do nothing.
     */
    private void getMediaList(final BaseTreeItem item) {
    	if (item instanceof HomedTreeItem) {
    		final HomedTreeItem treeItem = (HomedTreeItem) item;
            // In the new UI the chosen tab becomes labelId, which later VOD play requests send,
            // and channel-group items (extType 1) show their channels at once from
            // homedGroupChannelMap built by the last channel load.
            if(BusinessConfig.sAppUINewPerform) {
                labelId = treeItem.id;
                if (treeItem.extType == 1) {//group
                    getChannelsByGroup(treeItem);
                }
            }

            // naviStyle 1 and 2 always use patch-wall pages; otherwise only the tab whose
            // labelPosition equals PortalConfig.labelLive loads the channel list.
            if(naviStyle == 1 || naviStyle == 2){
                updatePatchWallData(item, patchWallPageIndex);
            }else {
                if (treeItem.programType.labelPosition == PortalConfig.labelLive) {
                    getChannelList(item);
                } else {
                    updatePatchWallData(item, patchWallPageIndex);
                }
            }
        } else if(item instanceof MenuTreeItem) {
            // A menu node without children leaves the current lists untouched and sends no
            // refresh.
            MenuTreeItem menuItem = (MenuTreeItem)item;
            if(menuItem.children != null){
                currentCombinedList = new ArrayList<>();
                currentCombinedList.addAll(menuItem.children);
                uiHandler.sendEmptyMessage(MSG_MEDIA_LIST_UPDATE);
            }
        } else if(item instanceof HomedTreeBlockItem){
            HomedTreeBlockItem blockTreeItem = (HomedTreeBlockItem)item;

            // A block with its own list is shown directly; the empty activeId means no preferred
            // item, though showMediaList replaces it with programId in the new UI.
            RespPatchwalList.BlockItem BlockItem2 = blockTreeItem.blockItem;
            Program program = blockTreeItem.mProgram;
            if(BlockItem2 != null && BlockItem2.list != null)
                showMediaList(BlockItem2.list,"");
            else if(program !=null) {
                // A collection program with no children yet fetches its subject items and stores
                // them in mProgram.program_list, so the next visit takes the else branch and shows
                // them without a request.
                if(program.program_list == null || (program.program_list !=null && program.program_list.size()<=0)) {
                    DataProviderHomed.this.getSubjectItems(String.valueOf(program.id), new ServiceHelper.ResponseHandlerT<RespSubjectProgramList>() {
                        @Override
                        public void onResponse(boolean success, RespSubjectProgramList result) {
                            LogHelper.i(TAG + " success :" + success + " ,result:" + result);
                            if (result != null && result.ret == 0 && result.list != null) {
                                HomedTreeBlockItem blockTreeItem = (HomedTreeBlockItem) item;
                                // The cast re-reads the same tree item captured by the callback; a
                                // failed or empty response stores nothing and shows nothing.
                                blockTreeItem.mProgram.program_list = result.list;
                                LogHelper.i(TAG + " showL2 blockItem.list :" + program.program_list);
                                DataProviderHomed.this.showMediaList(result.list, "");
                            }
                        }
                    });
                }else{
                    DataProviderHomed.this.showMediaList(program.program_list,"");
                }
            }
        }
    }

    /**
     * Loads the first page of live channels for the live tab and hands them to
     * processHomedChannels when the response still belongs to the active tab.
     */
    private void getChannelList(final BaseTreeItem item) {
        // A second call while one is pending is dropped, not queued.
        if (isUpdatingChannels) return;
        
        isUpdatingChannels = true;
        
        String url = HomedAPI.MEDIA_CHANNEL_GET_LIST;
        
        RequestParams params = HomedDataManager.getRequestParams();
        // Only page 1 is requested, sized by sLiveHomedChannels, so channels beyond that count are
        // not loaded.
        params.put("pageidx", "1");
        params.put("pagenum", "" + BusinessConfig.sLiveHomedChannels);
        params.put("popularflag", "0");
        if (BusinessConfig.sLiveHomedChannelTypes != null) {
            params.put("chnltype", BusinessConfig.sLiveHomedChannelTypes);
        }
        params.put("postersize", PosterSizeConfig.mapReq(BusinessConfig.sListPosterDefaultImg));
        params.put("livesize", PosterSizeConfig.mapReq(BusinessConfig.sListPosterDefaultImg));
        params.put("pfflag", "1");
        
        // These helper settings are written to the shared sHelper right before the call, since
        // other methods reconfigure the same instance.
        sHelper.setRootUrl(url);
        sHelper.setUseCache(true);
        sHelper.setHeaders(StbApp.sApp.getCacheHeader());
        sHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
        sHelper.callServiceAsync(getActivity(), params, RespChannelList.class, new ServiceHelper.ResponseHandlerT<RespChannelList>() {
            @Override
            public void onResponse(boolean success, RespChannelList result) {
                if (result != null && result.ret == 0) {
                    // Compared by identity: if the user moved to another tab before the answer
                    // came, the channels are not shown.
                    if (item == activeTreeItem) {
                        if (result.chnl_list == null) {
                            Log.d(TAG, "getAllChannels result.chnl_list == null");
                            isUpdatingChannels = false;
                            return;
                        }
                        processHomedChannels(result);
                    }
                }
                // Reached on every path except the early return above, which clears the flag
                // itself.
                isUpdatingChannels = false;
            }
        });
    }




    /**
     * Reconciles the requested label position and channel number with the current tab and item,
     * either switching tab, switching channel or simply replaying the active item.
     */
    @Override
    public void calcTreeAndMedia(String label_position,int channel_num) {
    	Log.d(TAG, "calcTreeAndMedia activeTreeItem="+activeTreeItem
                +" ,activeMediaItem:"+((this.activeMediaItem != null)?this.activeMediaItem.name:null)
                +" ,channel_num :"+channel_num
                +" ,labelPosition:"+label_position);
        // Before both the tree and the combined list exist, there is nothing to search, so only
        // the active item is replayed.
        if(currentTreeItemList == null || currentCombinedList == null){
           if(this.activeMediaItem != null)
               this.getPlayUrl(this.activeMediaItem);
            return;
        }

        // A label position is required for any switching; without one the active item is replayed.
        if (!TextUtils.isEmpty(label_position)) {
            BaseTreeItem treeItem = null;
            // When the active tab is not a HomedTreeItem, nothing in this branch runs and nothing
            // is replayed.
            if (activeTreeItem instanceof HomedTreeItem) {
                treeItem = (HomedTreeItem) activeTreeItem;//first check active
                if (treeItem == null || ((HomedTreeItem) treeItem).programType.labelPosition != PortalConfig.labelLive) {
                    // Active tab is not the live one: look for the tab with the requested label
                    // position, or with labelId, and switch to it.
                    for (BaseTreeItem ra : currentTreeItemList) {
                        if (!(ra instanceof HomedTreeItem))
                            continue;
                        ProgramType pt = ((HomedTreeItem) ra).programType;
                        if ((!TextUtils.isEmpty(label_position) && pt.labelPosition == Integer.parseInt(label_position))
                                || (!TextUtils.isEmpty(labelId) && pt.id == Long.parseLong(labelId))
                                ) {
                            // setActiveTreeItem returns the base class result; when it refuses,
                            // the previous item is replayed so playback still starts.
                            boolean isSucessPlay = setActiveTreeItem(ra);//switch tab

                            if (!isSucessPlay && this.activeMediaItem != null){
                                this.getPlayUrl(this.activeMediaItem);//直接播放之前的节目
                            }
                            break;
                        }
                    }
                }else if(channel_num >0){
                    // Already on the live tab with a channel number: search the combined list for
                    // that number among media items.
                    BaseMediaItem mediaItem = null;
                    for (BaseItem ra : currentCombinedList) {
                        if (!(ra instanceof BaseMediaItem))
                            continue;
                        BaseMediaItem mi = (BaseMediaItem) ra;
                        if(mi.channelNum == channel_num){
                            mediaItem = mi;
                            break;
                        }
                    }
                    // Example: channel_num 5 with the active item already at channelNum 5 replays
                    // its URL; a different item with number 5 becomes active through
                    // setActiveMediaItem, which also plays it. No match does nothing.
                    if(mediaItem != null && (this.activeMediaItem != null && this.activeMediaItem == mediaItem)){
                        this.getPlayUrl(this.activeMediaItem);//直接播放
                    }else if (mediaItem != null){
                        setActiveMediaItem(mediaItem);
                    }
                }else if (this.activeMediaItem != null){
                    this.getPlayUrl(this.activeMediaItem);//直接播放之前的节目
                }
            }

            Log.d(TAG, "calcTreeAndMedia activeTreeItem="+((this.activeTreeItem != null)?this.activeTreeItem.name:null)
            +" ,activeMediaItem :"+((this.activeMediaItem != null)?this.activeMediaItem.name:null));
        }else if (this.activeMediaItem != null){
            // No label position at all: replay the active item.
            this.getPlayUrl(this.activeMediaItem);//直接播放
        }
    }

    @Override
    public AbsEPGEvent getPresentEvent(BaseMediaItem mediaItem) {
        Log.d(TAG, "getPresentEvent channelId="+mediaItem.id);
        // Requires a login, and ids containing '-' are skipped; the check of mediaItem.id happens
        // before the null test on mediaItem below, so mediaItem must not be null.
        if (StbApp.isLogin() && mediaItem.id != null && !mediaItem.id.contains("-")) {//ids with a '-' prefix are skipped
            if(mDataSourceManager != null && mediaItem != null) {
                // The channel is resolved from the data source by id, and its present EPG event is
                // read from the EPG source.
                AbsChannel channelInfo = mDataSourceManager.getChannelSource().getChannelByID(mediaItem.id);
                AbsEPGEvent channelEPG = mDataSourceManager.getEpgSource().getPresentEvent(channelInfo);
                if (channelEPG != null) {
                    // Side effect: the event name is written into mediaItem.info whenever an event
                    // is found.
                    mediaItem.info = channelEPG.getName();
                    return channelEPG;
                }
            }
        }else{
            Log.d(TAG,"skip getChanelInfo");
        }
        return null;
    }




    /**
     * group the homed channels by their labels
     */
    protected void processHomedChannelGroups(List<Program> mHomedChannels) {
        // Null or empty input returns before clearing, so the previous grouping survives.
        if (mHomedChannels == null || mHomedChannels.size() == 0) {
            return;
        }
        // Groups are rebuilt from scratch on every call, replacing any earlier grouping.
        homedGroupChannelMap.clear();
        for (Program channel : mHomedChannels) {
            // Each channel's label is split on '|', so a label "a|b" puts the channel in both
            // groups a and b; label must not be null.
            String[] groups = channel.label.split("\\|");//labels separated by '|'
            for (String group: groups) {
                Set<Program> set = homedGroupChannelMap.get(group);
                if (set == null) {
                    set = new LinkedHashSet<>();
                    homedGroupChannelMap.put(group, set);
                }
                // LinkedHashSet keeps first-seen order and ignores a channel added twice to the
                // same group.
                set.add(channel);
            }
        }
        LogHelper.i(TAG,"processHomedChannelGroups :"+homedGroupChannelMap.size());
        if(homedGroupChannelMap != null && homedGroupChannelMap.size()>0) {
            for (String key: homedGroupChannelMap.keySet()) {
                LogHelper.i(TAG,"processHomedChannelGroups groupLabel:"+key+",channels :"+homedGroupChannelMap.get(key).size());
            }
        }
    }




    /**
     * Turns the channel response into programs, stores them in chList, rebuilds the channel groups
     * and shows them, preferring the saved channel id as the item to play.
     */
    private void processHomedChannels(RespChannelList result) {
        List<Program> chList = new ArrayList<>();
        for (Channel ch : result.chnl_list) {
            // Hidden channels are skipped before any conversion, so they appear in neither chList
            // nor the groups.
            if (ch.is_hide == 1) {
                LogHelper.i(TAG, "skip hided channel name=" + ch.chnl_name + ", id=" + ch.chnl_id);
                continue;
            }

            // In the new UI the substring "高清" is removed from the name, and the change is written
            // back into the response object itself.
            if (BusinessConfig.sAppUINewPerform) {
                String nameKill = ch.chnl_name;
                if (nameKill.contains("高清")) {
                    nameKill = nameKill.replace("高清", "");
                }
                ch.chnl_name = nameKill;
            }
            // Program(ch) copies the channel; is_tstv is copied separately because getPlayUrl and
            // startShiftPlay read it from the program.
            Program program = new Program(ch);
            program.is_tstv = ch.is_tstv;
            chList.add(program);
        }

        // chList is replaced, not merged, so it always matches the last accepted channel response.
        this.chList = chList;
        processHomedChannelGroups(chList);

        // The channel id saved in preferences is passed as activeId; in the new UI showMediaList
        // replaces it with programId.
        SharedPreferencesManager spm = SharedPreferencesManager.getInstance(getActivity());
        showMediaList(chList, spm.getSaveChannelId());

    }

    /**
     * Fetches one patch-wall page for a tab and turns it into media items, second-level tree items
     * or subject lists depending on naviStyle and the new-UI switch. It has three exits before any
     * request: a repeat inside 5 seconds, a page past the reported total, or the same label
     * already in flight.
     */
    private void updatePatchWallData(final BaseTreeItem item, final int pageIndex) {
        // Page size is 4 items by default and 8 for naviStyle 2 or the new UI; it drives both the
        // request and the page-limit check below.
        int pageNum = 4;
        if (naviStyle == 2 || BusinessConfig.sAppUINewPerform) {
            pageNum = 8;
        }

        // The tab id keys all three caches: running requests, response times and cached responses.
        final String key = item.id;
        Log.d(TAG, "updatePatchWallData isUpdatingPatchWall：" + this.isUpdatingPatchWall + " ,item.id:" + item.id);
        // requestTimeMap is only written on accepted responses, so failures never start the
        // 5-second window.
        Long requestTime = requestTimeMap.get(key);
        if (requestTime != null) {
            long currentTime = System.currentTimeMillis();
            // a repeated request within 5 seconds is answered from the cached response
            if (currentTime - requestTime < 5000L) {
                LogHelper.d(TAG, "updatePatchWallData drop repeat patchwall request, key=" + item.id + "---" + item.name + ", requestTime=" + requestTime);
                if (baseTreeItemMaps != null && baseTreeItemMaps.containsKey(key)) {
                    RespPatchwalList result = baseTreeItemMaps.get(key);
                    if (result != null) {
                        // Only type_list[0] is used. The cached response is rebuilt into block
                        // items and one flat program list, then always shown as page 1, whatever
                        // page was asked for.
                        RespPatchwalList.BlockList blockList = result.type_list.get(0);
                        List<Program> list = new ArrayList<>();
                        List<BaseTreeItem> baseTreeItems = new ArrayList<>();
                        if (blockList.block_list != null) {
                            for (final RespPatchwalList.BlockItem blockItem : blockList.block_list) {
                                baseTreeItems.add(new HomedTreeBlockItem(blockItem));
                                if (blockItem.list != null) {
                                    list.addAll(blockItem.list);
                                }
                            }
                        }
                        // The subject list from cached blocks is restored only in the new UI, as
                        // in the live-response branch.
                        if (BusinessConfig.sAppUINewPerform) {
                            currentSubjectList = new ArrayList<>(baseTreeItems);
                        }

                        // The total is restored from the cache so later page-limit checks use it.
                        patchWallTotal = blockList.total;
                        currentHomedMediaList = list;
                        showMediaList(list, null);
                    }


                }

                return;
            }
        }
        // Page limit example with pageNum 8 and patchWallTotal 20: page 3 gives (3 − 1) × 8 = 16,
        // which is not above 20, so it proceeds; page 4 gives 24 and stops. A total of 0 means
        // unknown and never blocks.
        if (patchWallTotal > 0 && (pageIndex - 1) * pageNum > patchWallTotal) {
            return;
        }
        Log.d(TAG, "updatePatchWallData pageIndex = " + pageIndex + ", current index=" + patchWallPageIndex);

        // Check and insert happen under one lock so two concurrent callers cannot both pass for
        // the same label.
        synchronized (runningRequest) {
            if (runningRequest.contains(key)) {
                return;
            }
            runningRequest.add(key);
        }

        // Page index, page size and label identify the page; additive_sort is added when the user
        // profile is on, and depth 2 is asked for in the new UI.
        String url = HomedAPI.HOMED_PATCHWALL_GET_LIST;
        RequestParams params = HomedDataManager.getRequestParams();
        params.put("pageidx", String.valueOf(pageIndex));
        params.put("pagenum", String.valueOf(pageNum));
        params.put("label", item.id);
        if (StbApp.isUserprofileOn()) {
            params.put("additive_sort", "2");
        }
        if (BusinessConfig.sAppUINewPerform) {
            params.put("depth", "2");
        }
        // Helper settings are written right before the call because the same sHelper instance
        // serves other requests.
        sHelper.setRootUrl(url);
        sHelper.setUseCache(true);
        sHelper.setHeaders(StbApp.sApp.getCacheHeader());
        sHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
        sHelper.callServiceAsync(getActivity(), params, RespPatchwalList.class, new ServiceHelper.ResponseHandlerT<RespPatchwalList>() {
            @Override
            public void onResponse(boolean success, RespPatchwalList result) {
                // The key is released first, so even a failed or stale answer lets the next
                // request for this label go out.
                synchronized (runningRequest) {
                    runningRequest.remove(key);
                }

                // Matches by identity or by equal id, so a tab object rebuilt with the same id, as
                // happens on a new program-type tree, still accepts its page.
                final boolean sameItem = item == activeTreeItem || (activeTreeItem != null && TextUtils.equals(item.id,activeTreeItem.id));
                Log.d(TAG, "updatePatchWallData result index=" + pageIndex + ", sameItem=" + sameItem);


                // Failures, stale tabs and empty type lists are dropped without touching the
                // lists; isUpdatingPatchWall is still reset below.
                if (result != null && result.isSuccess() && sameItem && result.type_list != null && result.type_list.size() > 0) {
                    Log.d(TAG, "updatePatchWallData index=" + pageIndex + ", type_list size=" + result.type_list.size() + ", naviStyle=" + naviStyle);

                    RespPatchwalList.BlockList blockList = result.type_list.get(0);
                    List<Program> list = new ArrayList<>();
                    final List<BaseTreeItem> baseTreeItems = new ArrayList<>();
                    // The new UI turns every block into a subject entry and flattens all block
                    // lists into one program list, whatever the page.
                    if (BusinessConfig.sAppUINewPerform) {
                        if (blockList.block_list != null) {
                            for (final RespPatchwalList.BlockItem blockItem : blockList.block_list) {
                                baseTreeItems.add(new HomedTreeBlockItem(blockItem));
                                if (blockItem.list != null) {
                                    list.addAll(blockItem.list);
                                }
                            }
                        }
                        currentSubjectList = new ArrayList<>(baseTreeItems);
                    }

                    // Page 1 replaces the displayed list; later pages append. For later pages,
                    // list holds only what the new-UI step above collected, and with the new UI
                    // off it is empty here.
                    if (pageIndex == 1) {
                        patchWallTotal = blockList.total;
                        // naviStyle 2 makes second-level tabs from the first block: each program
                        // becomes a HomedTreeBlockItem, contributing its program_list children, or
                        // itself when it is of type 2 with no children.
                        if (naviStyle == 2) {
                            if (blockList.block_list != null && blockList.block_list.size() > 0) {
                                final RespPatchwalList.BlockItem blockItem = blockList.block_list.get(0);
                                // A block without a list contributes nothing; the empty list
                                // stands in so the loop needs no separate null branch.
                                for (final Program program : blockItem.list != null ? blockItem.list : new ArrayList<Program>()) {
                                    baseTreeItems.add(new HomedTreeBlockItem(program));
                                    if (program.program_list != null) {
                                        list.addAll(program.program_list);

                                    } else if (program.type == 2) {
                                        // A program of type 2 with no program_list is added as a
                                        // playable item itself.
                                        list.add(program);
                                    }
                                }
                            }

                            // currentTreeItemList is cleared only when it is not the root list, so
                            // returning to the root never finds the root tabs emptied.
                            if (currentTreeItemList != rootTreeItemList) currentTreeItemList.clear();
                            currentTreeItemList = baseTreeItems;
                            // labelId_2 picks the second-level tab; its own list becomes the list
                            // to show, and the loop stops at the first match. labelId_2 must be
                            // numeric text when set.
                            for (BaseTreeItem item : currentTreeItemList) {
                                if (item instanceof HomedTreeBlockItem) {
                                    final RespPatchwalList.BlockItem blockItem = ((HomedTreeBlockItem) item).blockItem;
                                    final Program program = ((HomedTreeBlockItem) item).mProgram;

                                    LogHelper.i(TAG + " HomedTreeBlockItem :" + item.name + " ,program:" + program + " ,blockItem:" + blockItem);

                                    if (blockItem != null) {
                                        if (!TextUtils.isEmpty(labelId_2) && blockItem.sub_id == Long.parseLong(labelId_2)) {
                                            activeTreeItem = item;
                                            list = blockItem.list;
                                            break;
                                        }
                                    } else {
                                        // Program-based tabs match on program.id, and show its
                                        // program_list, which may still be null.
                                        if (program != null && !TextUtils.isEmpty(labelId_2) && program.id == Long.parseLong(labelId_2)) {
                                            activeTreeItem = item;
                                            list = program.program_list;
                                            break;
                                        }
                                    }

                                }

                            }

                            LogHelper.i(TAG + " activeTreeItem :" + (activeTreeItem != null ? activeTreeItem.name : null) + " ,baseTreeItems.size :" + baseTreeItems.size());
                            // Without a labelId_2 match the first second-level tab is taken, which
                            // requires at least one to exist.
                            if (activeTreeItem == null) {
                                activeTreeItem = currentTreeItemList.get(0);

                            }

                            // Removing MSG_TREE_LIST_UPDATE first leaves at most one pending tree refresh.
                            uiHandler.removeMessages(MSG_TREE_LIST_UPDATE);
                            // The tree refresh goes out before the media list is shown or fetched.
                            uiHandler.sendEmptyMessage(MSG_TREE_LIST_UPDATE);

                            // The condition reduces to list non-null and non-empty.
                            if (list != null && (list == null || list.size() != 0)) {
                                currentHomedMediaList = list;
                                showMediaList(list, null);
                            } else {
                                // The chosen tab has no items yet, so its program's subject items
                                // are fetched and written into its program_list; a block-based tab
                                // has no program and cannot be fetched this way.
                                if (activeTreeItem instanceof HomedTreeBlockItem) {
                                    final Program program = ((HomedTreeBlockItem) activeTreeItem).mProgram;

                                    // The response handler reads activeTreeItem again when it
                                    // answers, so it stores the items on whatever tab is active
                                    // then.
                                    getSubjectItems(String.valueOf(program.id), new ServiceHelper.ResponseHandlerT<RespSubjectProgramList>() {

                                        @Override
                                        public void onResponse(boolean success, RespSubjectProgramList result) {

                                            LogHelper.i(TAG + " success :" + success + " ,result:" + result);
                                            if (result != null && result.ret == 0 && result.list != null && result.list.size() > 0) {
                                                final HomedTreeBlockItem homedTreeBlockItem = ((HomedTreeBlockItem) activeTreeItem);
                                                homedTreeBlockItem.mProgram.program_list = result.list;

                                                LogHelper.i(TAG + " showL2 blockItem.list :" + program.program_list);
                                                currentHomedMediaList = result.list;
                                                showMediaList(result.list, "");
                                            }
                                        }
                                    });

                                }
                            }

                        } else {
                            // Outside the new UI, naviStyle other than 2 flattens all blocks here;
                            // in the new UI this was already done above.
                            if (!BusinessConfig.sAppUINewPerform && blockList.block_list != null) {
                                for (final RespPatchwalList.BlockItem blockItem : blockList.block_list) {
                                    baseTreeItems.add(new HomedTreeBlockItem(blockItem));
                                    if (blockItem.list != null) {
                                        list.addAll(blockItem.list);
                                    }
                                }
                            }

                            currentHomedMediaList = list;
                            showMediaList(list, null);
                        }
                    } else {
                        // addToMediaList appends the new page and queues a refresh, keeping
                        // earlier pages.
                        addToMediaList(list);
                    }
                    // The index only advances when this answer is for the expected page, so a late
                    // answer for an older page does not move paging forward twice.
                    if (pageIndex == patchWallPageIndex) {
                        patchWallPageIndex++;
                    }

                    // Each map is written under its own lock; together they allow the 5-second
                    // reuse above.
                    synchronized (baseTreeItemMaps) {
                        baseTreeItemMaps.put(key, result);
                    }
                    synchronized (requestTimeMap) {
                        requestTimeMap.put(key, System.currentTimeMillis());
                    }
                }
                // Reset on every response, accepted or not.
                isUpdatingPatchWall = false;
            }
        });
    }

    /**
     * Fetches 4 top recommendations for a tab through the app-wide helper StbApp.sApp.sHelper
     * instead of the fragment's helper, and shows them only if the tab is still active when the
     * answer arrives.
     */
    public void updateTopPrograms(BaseTreeItem item) {
        if (item == null) {
            return;
        }
        String url = HomedAPI.RECOOMEND_GET_TOP_RECOMMEND;
        RequestParams params = HomedDataManager.getRequestParams();
        params.put("datatype", "2");
        params.put("label", item.id);
        params.put("num", "4");

        // This helper belongs to the application, so its settings are written here just before
        // this one call.
        final ServiceHelper sHelper = StbApp.sApp.sHelper;
        sHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
        sHelper.setRootUrl(url);
        sHelper.setUseCache(true);
        sHelper.setHeaders(StbApp.sApp.getCacheHeader());
        sHelper.callServiceAsync(StbApp.sApp, params, RespRecommendList.class, new ServiceHelper.ResponseHandlerT <RespRecommendList>() {
            @Override
            public void onResponse(boolean success, RespRecommendList result) {

                // result is read after success is checked, so a successful call must deliver a
                // result.
                if (success && result.ret == 0 && result.recommend_list != null) {
                    if (item == activeTreeItem) {
                        currentHomedMediaList = result.getMergedList();
                        showMediaList(currentHomedMediaList, null);
                    }
                }
            }
        });


    }

    /**
     * Any accepted tab change restarts paging and loads the new tab's media; a refused change
     * leaves paging and lists as they were.
     */
    @Override
    public boolean setActiveTreeItem(BaseTreeItem item) {
        // The base class decides whether the change is accepted; this override only adds the
        // reload.
        if (super.setActiveTreeItem(item)) {
            patchWallPageIndex = 1;
            patchWallTotal = 0;
            getMediaList(activeTreeItem);
            return true;
        } else {
            return false;
        }
    }

    /**
     * extType 2 (series hotspot) only loads its events and never becomes active. extType 1 is
     * accepted only in the new UI, and items that cannot be played are rejected. On success,
     * MSG_ON_ACTIVE_MEDIA_CHANGE is sent and the play URL is requested.
     */
    @Override
    public boolean setActiveMediaItem(BaseMediaItem item) {
        if (item instanceof DataUtils.HomedMediaItem) {
            if (((DataUtils.HomedMediaItem) item).extType == 2) {
                // currentCombinedSelectedItem keeps the list focus on the hotspot row while its
                // events load; getHotSeriesEvents returns them at once when cached, or fetches
                // them.
                currentCombinedSelectedItem = item; // for series hotspot
                getHotSeriesEvents(item);
                return false;
            } else if (((DataUtils.HomedMediaItem) item).extType == 1) {
                if (!BusinessConfig.sAppUINewPerform) {
                    return false;
                }
            }
        }

        // Non-playable items are rejected before the base class sees them, so activeMediaItem
        // never becomes one through this method.
        if (!DataUtils.isPlayableItem(item)) {
            return false;
        }

        // The callback hears MSG_ON_ACTIVE_MEDIA_CHANGE before the URL request starts, so UI
        // updates are not held back by the network.
        if (super.setActiveMediaItem(item)) {
            if (dataProviderCallback != null) {
                dataProviderCallback.onDataMessage(IDataProviderCallback.MSG_ON_ACTIVE_MEDIA_CHANGE);
            }
            getPlayUrl(item);
            return true;
        }
        return false;
    }

    /**
     * Only MSG_UPDATE_WEATHER_DATA is handled here; everything else goes to the base class.
     */
    @Override
    protected boolean processMessage(Message msg) {
        switch (msg.what) {
            case MSG_UPDATE_WEATHER_DATA:
                getWeatherData();
                return true;
            default:
                return super.processMessage(msg);
        }
    }

    /**
     * On return to the foreground, playback restarts and the weather refresh is rescheduled from
     * the time already elapsed.
     */
    @Override
    public void onResume() {
        super.onResume();

        LogHelper.i(TAG + " onResume activeMediaItem :" + (activeMediaItem != null ? activeMediaItem.name : null));

        // The new UI recalculates tab and channel from label_position and channel_num; the old UI
        // just replays the active item.
        if (BusinessConfig.sAppUINewPerform) {
            calcTreeAndMedia(label_position, channel_num);
        } else {
            if (activeMediaItem != null) {
                getPlayUrl(activeMediaItem);
            }
        }

        // Example: the last weather fetch was 10 minutes ago, so the next one is queued 20 minutes
        // from now; after 30 minutes or more the delay is max(0, negative) = 0 and it runs at
        // once.
        if (lastWeatherUpdateTime > 0) {
            long delta = SystemClock.elapsedRealtime() - lastWeatherUpdateTime;
            uiHandler.removeMessages(MSG_UPDATE_WEATHER_DATA);
            uiHandler.sendEmptyMessageDelayed(MSG_UPDATE_WEATHER_DATA, Math.max(0, 30*60*1000 - delta));
        }
    }

    /**
     * currentMediaList and currentCombinedList get only the playable items. The item to play is
     * chosen in this order: a match on activeId, then in the new UI a live-label match on
     * channel_num, then initProgram used once, then the first playable item. MSG_MEDIA_LIST_UPDATE is sent
     * even for an empty list.
     */
    private void showMediaList(List<Program> list, String activeId) {
        // Size -1 in the log marks a null list.
        Log.d(TAG, "showMediaList id=" + activeId + ", size=" + (list != null ? list.size() : -1));
        // The full converted list is kept for id matching, while the filtered list is what the
        // screen and the first-item fallback use.
        List<BaseMediaItem> mediaList = DataUtils.toMediaList(list);

        currentMediaList = DataUtils.filterPlayableMedia(mediaList);
        currentCombinedList = new ArrayList<>();
        currentCombinedList.addAll(currentMediaList);
        // && binds tighter than ||, so this is (programId set and naviStyle 2) or new UI; in the
        // new UI activeId is replaced even when programId is empty or null.
        if (!TextUtils.isEmpty(programId) && naviStyle == 2
                || BusinessConfig.sAppUINewPerform
                ) {
            activeId = programId;
        }

        // An empty list skips play selection but still queues MSG_MEDIA_LIST_UPDATE below.
        if (mediaList.size() > 0) {
            BaseMediaItem toPlay = null;
            // The id match searches the unfiltered list, so a matched item is played even when the
            // playable filter would have removed it.
            if (activeId != null) {
                for (BaseMediaItem bmi : mediaList) {
                    if (activeId.equals(bmi.id)) {
                        toPlay = bmi;
                        break;
                    }
                }
            }
            // On the new UI's live tab, a channel number overrides the id match: the first item
            // with that number wins.
            if (BusinessConfig.sAppUINewPerform && activeTreeItem instanceof DataUtils.HomedTreeItem) {

                final DataUtils.HomedTreeItem activeTreeItem1 = (DataUtils.HomedTreeItem)activeTreeItem;
                if (activeTreeItem1 != null && activeTreeItem1.programType.labelPosition == PortalConfig.labelLive) {
                    for (BaseMediaItem bmi : mediaList) {
                        if (bmi.channelNum == channel_num) {
                            toPlay = bmi;
                            // channel_num is consumed so the next list shown does not jump back to
                            // that channel.
                            channel_num =0 ;
                            break;
                        }
                    }
                }

            }


            LogHelper.i(TAG + " ,toplay :" + toPlay);
            // With no match, initProgram is played once and then cleared; otherwise the first
            // playable item is used.
            if (toPlay == null) {
                if (initProgram != null) {
                    toPlay = new DataUtils.HomedMediaItem(initProgram);
                    initProgram = null;
                } else if (currentMediaList.size() > 0) {
                    toPlay = currentMediaList.get(0);
                }
            }

            if (toPlay != null) {
                activeMediaItem = toPlay;

                // activeMediaItem is set directly, not through setActiveMediaItem, so
                // MSG_ON_ACTIVE_MEDIA_CHANGE is not sent from here.
                getPlayUrl(activeMediaItem);
            }
        }

        // Queued whether or not an item was chosen.
        uiHandler.sendEmptyMessage(MSG_MEDIA_LIST_UPDATE);
    }

    /**
     * Maps an item that is not itself in the combined list to the list row it belongs to, so the
     * UI can select that row.
     */
    @Override
    public BaseMediaItem wrapBaseMediaItem(BaseMediaItem item) {
        // With no active item, the argument is returned as is, even null.
        if (activeMediaItem == null) {
            return item;
        }

        // A null argument stands for the active item.
        if (item == null) {
            item = activeMediaItem;
        }

        // Rows are tried in order; the first row that matches under the rules below wins.
        if (currentCombinedList.size() > 0 && !currentCombinedList.contains(item)) {
            for (BaseItem baseItem : currentCombinedList) {
                if (baseItem instanceof DataUtils.HomedMediaItem) {
                    // Type 4 items match the row whose id equals the item's channelId.
                    if (item.type == 4) {
                        if (((DataUtils.HomedMediaItem) baseItem).id.equals(item.channelId)) {
                            item = (BaseMediaItem) baseItem;
                            break;
                        }
                    } else {
                        // Other items match a row with the same seriesId, except type 1 items,
                        // which never match by series.
                        if (((DataUtils.HomedMediaItem) baseItem).seriesId != null &&
                                ((DataUtils.HomedMediaItem) baseItem).seriesId.equals(item.seriesId) && item.type != 1) {
                            item = (BaseMediaItem) baseItem;
                            break;
                        }
                    }

                    // Failing that, a row whose id equals the item's parent id is used, for
                    // children opened from an expanded row.
                    if (item.parentBaseItem != null) {
                        if (((DataUtils.HomedMediaItem) baseItem).id.equals(item.parentBaseItem.id)) {
                            item = (BaseMediaItem) baseItem;
                            break;
                        }
                    }
                }
            }
        }

        return item;
    }

    /**
     * Appends a later patch-wall page: playable items go to currentMediaList, while every
     * converted item, playable or not, goes to currentCombinedList.
     */
    private void addToMediaList(List<Program> list) {
        List<BaseMediaItem> mediaList = DataUtils.toMediaList(list);
        currentMediaList.addAll(DataUtils.filterPlayableMedia(mediaList));
        currentCombinedList.addAll(mediaList);

        uiHandler.sendEmptyMessage(MSG_MEDIA_LIST_UPDATE);
    }

    /**
     * The VOD path resets the break point to 0 when isFromBegin is true; the live path does not
     * read the flag.
     */
    @Override
    public void replayFromBegin() {
        getPlayUrl(activeMediaItem, true);
    }

    /**
     * Reacts to EPG updates for the channel being watched; events for other channels are ignored.
     */
    @Subscribe
    public void onOttoPFEvent(EPGDataSource.OttoPFEvent e) {
        LogHelper.i(TAG + "onOttoPFEvent e.channel" + (e.channel != null ? e.channel.getChannelName() + "--" + e.channel.getChannelId() : null) + " e.eventList," + e.eventList);

        // Matches the event's channel id against the active item's id.
        if (e.channel != null && activeMediaItem != null && e.channel.getChannelId().equals(activeMediaItem.id)) {

            // Only switch mode 1 re-decides between time-shift and live when the EPG changes, and
            // only for channels the business source reports as shift channels.
            if (BusinessConfig.sSwitchChannelModeInAppUINewPerform == 1) {
                AbsChannel channel = e.channel;
                boolean shiftChannel = mDataSourceManager.getBusinessSource().isShiftChannel(channel);

                if (shiftChannel) {
                    if (e.eventList != null && e.eventList.size() > 0) {
                        AbsEPGEvent event = e.eventList.get(0);
                        if (event instanceof HomedEvent) {
                            // The first event drives the choice: is_autotsplay 1 starts time-shift
                            // from the event start, anything else queues the live URL.
                            if (((HomedEvent) event).event.is_autotsplay == 1) {
                                startShiftPlay(true);
                            } else {
                                LogHelper.i(TAG + "onOttoPFEvent to live");

                                String url = getLiveUrlByScheme(channel);
                                uiHandler.obtainMessage(MSG_ON_MEDIA_URL, url).sendToTarget();
                            }
                        }

                        // 如果有事件，查询该事件属性，判断是否时移事件，如果是，则跳转到时移起始点播放；如果不是，则开始播放直播
                        // 如果无事件，则播放直播
                    } else {
                        // No events: play live.
                        String url = getLiveUrlByScheme(channel);
                        uiHandler.obtainMessage(MSG_ON_MEDIA_URL, url).sendToTarget();
                    }
                }
            }
            // The first event's details are fetched in every mode, which also refreshes the
            // playbar content for that event.
            if (e.eventList != null && e.eventList.size() > 0 && e.eventList.get(0) != null) {
                getEventInfo(activeMediaItem, e.eventList.get(0).getEventId());
            }
        }
    }

    /**
     * Fetches one event's details, stores its template id as playbarModeId, then requests the
     * playbar content for that event.
     */
    private void getEventInfo(final BaseMediaItem mediaItem, final String eventId) {
        if (mediaItem == null) return;

        LogHelper.i(TAG + " getEventInfo eventid:" + eventId +" ,channelid:"+mediaItem.id);
        // Only HomedMediaItem carries playbarModeId, so other items are skipped without a request.
        if (mediaItem instanceof DataUtils.HomedMediaItem) {
            sHelper.setRootUrl(HomedAPI.MEDIA_EVENT_GET_INFO);
            // Common params are filled into a fresh RequestParams; vcontrol 0 is sent with the
            // event id.
            RequestParams params = new RequestParams();
            HomedDataManager.fillCommonParams(params);
            params.put("eventid", eventId);
            params.put("vcontrol", "0");
            sHelper.callServiceAsync(StbApp.sApp, params, Event.class, new ServiceHelper.ResponseHandlerT<Event>() {
                @Override
                public void onResponse(boolean success, Event result) {
                    if (success && result != null && result.ret == 0) {
                        // Without a template the previous playbarModeId stays.
                        if (result.template != null) {
                            ((DataUtils.HomedMediaItem) mediaItem).playbarModeId = result.template.id;
                        }
                    }
                    // Runs after failures too, and uses activeMediaItem rather than the item
                    // captured above.
                    requestMediaRelatedExtentContent(activeMediaItem, eventId);
                }
            });
        }
    }

    /**
     * Builds the live URL for a channel: a "live" scheme URI on DVB players with a video surface
     * in the host activity, the channel's IP URL otherwise, and a URL built from the active item
     * when no channel is known.
     */
    private String getLiveUrlByScheme(AbsChannel channel) {
        if (channel != null) {
            // Both the DVB player and sHostActivityVideoSurface 1 are needed for the scheme URI.
            if (HomedDataManager.isDvbPlayer() && BusinessConfig.sHostActivityVideoSurface == 1) {
                // The HTTP URL is read from the original channel before a possible swap to its
                // external channel below.
                String url = channel.getIPPlayUrl();
                Uri.Builder builder = new Uri.Builder();

                // fflags 0 and pflags 1 are sent as fixed values.
                int fflag = 0;
                int pflags = 1;
                String fUrl = StbApp.sApp.mOpApp.getChannelUrlByScheme(channel, "frequency");
                String pUrl = StbApp.sApp.mOpApp.getChannelUrlByScheme(channel, "program");

                Log.w(TAG, "getLiveUrlByScheme channel hasDvbChannel :" + channel.hasDvbChannel() + "---" + channel.getExternalChannel());
                // Strategy 0 swaps to the external DVB channel, so frequency and service id below
                // come from it while httpUrl keeps the IP channel's URL.
                if (BusinessConfig.sLiveChannelStrategy == 0 && channel.hasDvbChannel() && channel.getExternalChannel() != null) {
                    channel = channel.getExternalChannel();
                }

                // Example: frequency 0 and service id 0 give empty freq and program values; furi
                // and puri default to empty when the op app returns null.
                builder.scheme("live").authority("")
                        .appendQueryParameter("freq", String.valueOf(channel.getFrequency() == 0 ? "" : channel.getFrequency()))
                        .appendQueryParameter("program", String.valueOf(channel.getServiceId() == 0 ? "" : channel.getServiceId()))
                        .appendQueryParameter("furi", fUrl != null ? fUrl : "")
                        .appendQueryParameter("puri", pUrl != null ? pUrl : "")
                        .appendQueryParameter("fflags", String.valueOf(fflag))
                        .appendQueryParameter("pflags", String.valueOf(pflags))
                        .appendQueryParameter("httpUrl", url);
                return builder.build().toString();
            } else {
                // Non-DVB setups play the IP URL directly.
                return channel.getIPPlayUrl();
            }
        } else {
            Log.w(TAG, "getLiveUrlByScheme channel is null");
            // Without a channel, only an active live item can give a URL, built from its program
            // URL and id; otherwise null is returned.
            if (activeMediaItem != null && activeMediaItem.type == 1) {
                DataUtils.HomedMediaItem item = (DataUtils.HomedMediaItem) activeMediaItem;
                return HomedDataManager.buildLivePlayUrl(item.program.url, item.id, "DUMMYTOKENLIVE");
            }

        }
        return null;
    }

    /**
     * Plays from the saved break point.
     */
    private void getPlayUrl(final BaseMediaItem mediaItem) {
        getPlayUrl(mediaItem, false);
    }

    /**
     * Resolves and delivers the play URL for an item. mediaItem must be a DataUtils.HomedMediaItem
     * since it is cast without a check; live items answer at once, VOD items after a
     * VodPlayDataHelper load.
     */
    private void getPlayUrl(final BaseMediaItem mediaItem, final boolean isFromBegin) {
        // naviStyle 1 resolves no URL, so nothing plays from this method in that layout.
        if (naviStyle == 1) {
            return;
        }

        // 获取播放链接
        final DataUtils.HomedMediaItem item = (DataUtils.HomedMediaItem) mediaItem;
        // Type 1 is the channel path; its videoId is set to the channel id so history and
        // favourites use it.
        if (item.type == 1) {
            mediaItem.videoId = mediaItem.id;
            AbsChannel channel = mDataSourceManager.getChannelSource().getChannelByID(item.id);
            // Live playback directly when switch mode is 0 or the channel has no time-shift;
            // otherwise the present event decides.
            if (BusinessConfig.sSwitchChannelModeInAppUINewPerform == 0 || item.program.is_tstv == 0) {
                String url = getLiveUrlByScheme(channel);
                Message message = uiHandler.obtainMessage(MSG_ON_MEDIA_URL, url);
                // The old pending MSG_ON_MEDIA_URL is removed before the new one is queued, so rapid
                // channel switching sends only the last URL, 100 ms later. Removing after sending
                // would cancel the new message too.
                uiHandler.removeMessages(MSG_ON_MEDIA_URL);
                uiHandler.sendMessageDelayed(message, INTERVAL_TIME_LIVE);
            } else {
                Log.w(TAG, "getPlayUrl channel ==0");
                // When the EPG has no present event, or it is not a HomedEvent, no URL is sent
                // from this branch.
                AbsEPGEvent presentEvent = getPresentEvent(mediaItem);

                if (presentEvent != null && presentEvent instanceof HomedEvent) {
                    HomedEvent homedEvent = (HomedEvent) presentEvent;
                    // is_autotsplay 1 starts time-shift from the event start instead of live.
                    if (homedEvent != null && homedEvent.event.is_autotsplay == 1) {
                        startShiftPlay(true);
                    } else {
                        String url = getLiveUrlByScheme(channel);
                        Message message = uiHandler.obtainMessage(MSG_ON_MEDIA_URL, url);
                        uiHandler.removeMessages(MSG_ON_MEDIA_URL);
                        uiHandler.sendMessageDelayed(message, INTERVAL_TIME_LIVE);
                    }
                }
            }
            // Extra content is preloaded on every live path, even when no URL was sent.
            preloadMediaData(item);
        } else if (item.type == 2 || item.type == 4 || item.type == 9) {
            // Types 2, 4 and 9 go through VodPlayDataHelper, which loads the play data
            // asynchronously with the shared helper.
            VodPlayDataHelper vodPlayDataHelper = new VodPlayDataHelper(item.program, sHelper);
            if (BusinessConfig.sAppUINewPerform) {
                // In the new UI a series head item, whose id equals its series_id, resumes from
                // the last viewed episode.
                if (item.program.id == item.program.series_id && (item.program.type == 2 || item.program.type == 4)) {
                    vodPlayDataHelper.useLastVideoIdx = true;
                }
                // labelId is passed on so the play data request carries the current tab.
                if (!TextUtils.isEmpty(labelId)) {
                    vodPlayDataHelper.labelId = labelId;
                }
            }
            // Other types resolve no URL here.
            vodPlayDataHelper.load(new VodPlayDataHelper.OnDataResultListener() {
                @Override
                public void onDataResult(final VodPlayDataHelper dataHelper, boolean success, String msg) {
                    // 数据返回过慢，可能还有其他的播放请求已发出
                    if (success && mediaItem == activeMediaItem) {
                        // Only answers for the still-active item are used; a late answer for an
                        // item already left is dropped.
                        String url = dataHelper.getPlayUrl(null);
                        mediaItem.videoId = dataHelper.programId;
                        //根据从头播放options和用户意愿
                        if (!isFromBegin) {
                            // Normal play resumes at the series break point; replay from the start
                            // forces 0.
                            mediaItem.historyBreakPoint = dataHelper.getSeriesOffTime();
                        } else {
                            mediaItem.historyBreakPoint = 0;
                        }

                        // Video info and broadcast-event info are exclusive: the first non-null
                        // one fills the item's fields.
                        if (dataHelper.vodInfo != null) {
                            item.vodInfo = dataHelper.vodInfo;
                            mediaItem.actors = dataHelper.vodInfo.actors;
                            mediaItem.actorid = dataHelper.vodInfo.actorid;
                            mediaItem.my_praise_record = dataHelper.vodInfo.my_praise_record;
                            mediaItem.iframe_url = dataHelper.vodInfo.iframe_url;
                            mediaItem.duration = dataHelper.vodInfo.duration;
                            mediaItem.content_type = dataHelper.vodInfo.content_type;
                            mediaItem.videoName = dataHelper.vodInfo.video_name;
                            item.program.package_id = dataHelper.vodInfo.package_id;
                            // Series favourites read is_binge_viewing, single items read
                            // is_favorite.
                            mediaItem.isFavorite = mediaItem.isSeriesFav ? (dataHelper.vodInfo.is_binge_viewing == 1) : (dataHelper.vodInfo.is_favorite == 1);

                            // The template's extendcontent JSON becomes templateConfig, and its id
                            // the playbarModeId used by requestMediaRelatedExtentContent.
                            if (dataHelper.vodInfo.template != null && !TextUtils.isEmpty(dataHelper.vodInfo.template.extendcontent)) {
                                item.templateConfig = HomedDataManager.gson.fromJson(dataHelper.vodInfo.template.extendcontent, Template.ExtendContent.class);
                                item.playbarModeId = dataHelper.vodInfo.template.id;
                            }

                            // rate_list feeds the quality submenu built in loadLocalChildL2Data.
                            item.rateList = dataHelper.vodInfo.rate_list;

                            item.is_purchased = dataHelper.vodInfo.is_purchased;
                            item.free_trial_time = dataHelper.vodInfo.free_trial_time;
                            item.providerid = dataHelper.vodInfo.providerid;
                            item.preview_relation = dataHelper.vodInfo.preview_relation;
                            // Not purchased and no trial time: the callback gets the trial-end
                            // message and a null URL is sent instead of a play URL.
                            if (item.is_purchased == 0 && item.free_trial_time == 0) {
                                Log.d(TAG, item.name + " no free trial");

                                if (dataProviderCallback != null) {
                                    dataProviderCallback.onDataMessage(IDataProviderCallback.MSG_ON_PLAY_ERROR, StringConfig.sVodTrialEnd);
                                }
                                // A null URL is still sent through MSG_ON_MEDIA_URL, so the
                                // receiver gets an answer for this request.
                                uiHandler.obtainMessage(MSG_ON_MEDIA_URL, null).sendToTarget();
                                return;
                            } else if (item.is_purchased == 0) {
                                // Not purchased but with trial time: play from the start, ignoring
                                // the break point.
                                item.historyBreakPoint = 0;
                            }

                            // star_highlights is a JSON array; it is mapped by star_name into an
                            // insertion-ordered map used by showMediaActorsList.
                            if (!TextUtils.isEmpty(dataHelper.vodInfo.star_highlights)) {
                                try {
                                    // A later sequence with the same star_name replaces the
                                    // earlier one.
                                    List<BaseMedia.StarTimeSequence> list = JSONUtil.fromJSONArray(dataHelper.vodInfo.star_highlights, BaseMedia.StarTimeSequence.class);
                                    item.starTimeSequenceMap = new LinkedHashMap<>(list.size());
                                    for (BaseMedia.StarTimeSequence sequence : list) {
                                        item.starTimeSequenceMap.put(sequence.star_name, sequence);
                                    }
                                } catch (Exception e) {
                                    // A parse failure is logged and leaves starTimeSequenceMap as
                                    // it was, so playback still proceeds.
                                    Log.w(TAG, "failed to parse star_list, error=" + e.getMessage(), e);
                                }
                            }
                        } else if (dataHelper.btvInfo != null) {
                            item.eventInfo = dataHelper.btvInfo;
                            mediaItem.my_praise_record = dataHelper.btvInfo.my_praise_record;
                            mediaItem.iframe_url = dataHelper.btvInfo.iframe_url;
                            // Event duration is end_time − start_time, in the units the event
                            // carries.
                            mediaItem.duration = dataHelper.btvInfo.end_time - dataHelper.btvInfo.start_time;
                            mediaItem.content_type = dataHelper.btvInfo.content_type;
                            mediaItem.videoName = dataHelper.btvInfo.event_name;

                            mediaItem.isFavorite = mediaItem.isSeriesFav ? (dataHelper.btvInfo.is_binge_viewing == 1) : (dataHelper.btvInfo.is_favorite == 1);
                            item.program.package_id = dataHelper.btvInfo.package_id;

                            if (dataHelper.btvInfo.template != null && !TextUtils.isEmpty(dataHelper.btvInfo.template.extendcontent)) {
                                item.templateConfig = HomedDataManager.gson.fromJson(dataHelper.btvInfo.template.extendcontent, Template.ExtendContent.class);
                                item.playbarModeId = dataHelper.btvInfo.template.id;
                            }

                            item.rateList = dataHelper.btvInfo.rate_list;
                            item.providerid = dataHelper.btvInfo.providerid;
                        }
                        // Series index and info are set for both info kinds, and read by
                        // playCompleteMediaAction and showSeriesList.
                        mediaItem.series_idx = dataHelper.getSeriesIdx();
                        ((DataUtils.HomedMediaItem) mediaItem).seriesInfo = dataHelper.seriesInfo;

                        // In the new UI a finished episode may hand off to the next one; in that
                        // case this URL is not sent.
                        if (BusinessConfig.sAppUINewPerform) {
                            if (playCompleteMediaAction(mediaItem)) {
                                return;
                            }
                            isFirstLoading = false;
                        }
                        LogHelper.i(TAG + " getPlayUrl mediaItem.content_type :" + mediaItem.content_type + " ,labelId:" + labelId);

                        // Preload is scheduled before the URL is sent; preloadMediaData only posts
                        // a delayed Runnable.
                        preloadMediaData(item);
                        uiHandler.obtainMessage(MSG_ON_MEDIA_URL, url).sendToTarget();
                    }
                }
            });
        }
    }

    /**
     * Moves a finished series episode on to the next one. It returns true only when another item
     * became active, in which case the caller skips sending its own URL.
     */
    private boolean playCompleteMediaAction(final BaseMediaItem mediaItem) {
        if (mediaItem instanceof DataUtils.HomedMediaItem) {
            DataUtils.HomedMediaItem hi = (DataUtils.HomedMediaItem) mediaItem;
            // Needs series info with at least one video.
            if (hi.seriesInfo != null && hi.seriesInfo.video_list.size() > 0) {
                LogHelper.i(TAG + " playCompleteMediaAction mediaItem.historyBreakPoint:" + mediaItem.historyBreakPoint + "---" + mediaItem.duration + "---" + hi.id);

                // Finished means the break point is within one unit of the duration. Example:
                // duration 2700 with break point 2699 counts as finished.
                if (mediaItem.historyBreakPoint >= mediaItem.duration - 1) {
                    // The series is rebuilt as a program list in order for the index lookup below.
                    List<Program> list = DetailUtils.toProgramList(hi.seriesInfo, String.valueOf(hi.program.series_id));

                    // 剧集总数不足，从头播放
                    if (list == null || list.size() <= 1) {
                        LogHelper.i(TAG + " playCompleteMediaAction play from begin:" + (list == null ? 0 : list.size()));
                        // With one episode or none there is no next one, so the same episode
                        // restarts from 0 and the caller keeps going.
                        mediaItem.historyBreakPoint = 0;
                        return false;
                    }

                    // The current episode is found by comparing videoId with each program id as
                    // text.
                    for (int i = 0; i < list.size(); i++) {
                        if (hi.videoId.equals(String.valueOf(list.get(i).id))) {
                            // Wraps around: with 10 episodes and the last one at i = 9, (9 + 1) %
                            // 10 = 0 picks the first.
                            int index = i + 1;
                            index %= list.size();
                            LogHelper.i(TAG + " playCompleteMediaAction index :" + index + " ,list.size():" + list.size() + " ,i:" + i);
                            hi = new DataUtils.HomedMediaItem(list.get(index));
                            // The next episode keeps the original id, so rows and caches keyed by
                            // the item id still match it.
                            hi.id = mediaItem.id;
                            return setActiveMediaItem(hi);
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Maps one player error to the trial-end message for unpurchased items that had a trial; all
     * other errors use the base text.
     */
    @Override
    public String getPlayErrorMsg(int what, int extra) {
        if (activeMediaItem instanceof DataUtils.HomedMediaItem) {
            DataUtils.HomedMediaItem mediaItem = (DataUtils.HomedMediaItem) activeMediaItem;
            // The error must be what 465 with extra 401 or 404, the item unpurchased, and
            // free_trial_time above 0.
            if (what == 465 && (extra == 401 || extra == 404) && mediaItem.is_purchased == 0 && mediaItem.free_trial_time > 0) {
                return StringConfig.sVodTrialEnd;
            }
        }
        return super.getPlayErrorMsg(what, extra);
    }

    /**
     * The argument is not read; the Runnable reads activeMediaItem when it runs.
     */
    private void preloadMediaData(BaseMediaItem mediaItem) {
        Log.d(TAG, "preloadMediaData");
        if (procHandler != null) {
            // Removing before posting keeps at most one pending preload, so quick item changes
            // load only the last item, 200 ms after it settles.
            procHandler.removeCallbacks(preloadMediaRb);
            procHandler.postDelayed(preloadMediaRb, 200L);
        }
    }

    /**
     * Loads the playbar content without an event id.
     */
    private void requestMediaRelatedExtentContent(BaseMediaItem mediaItem) {
        requestMediaRelatedExtentContent(mediaItem, null);
    }

    /**
     * Fetches the playbar, recommendation and play-recommendation menus for an item and stores
     * them in its mRelatedExtentContent for getPfbarDataList.
     */
    private void requestMediaRelatedExtentContent(final BaseMediaItem mediaItem, final String eventId) {
        // While one request is in flight, further calls are dropped, including the event-specific
        // one from getEventInfo.
        if (isUpdatingPfBar) return;
        if (mediaItem instanceof DataUtils.HomedMediaItem) {
            final DataUtils.HomedMediaItem hi = (DataUtils.HomedMediaItem) mediaItem;
            isUpdatingPfBar = true;

            final String url = MEDIA_MENU_PF_BAR_CONTENT;
            RequestParams params = HomedDataManager.getRequestParams();
            String id = mediaItem.id;

            LogHelper.i(TAG + " requestMediaRelatedExtentContent :" + hi.seriesTotal + " ,mediaItem.seriesId:" + mediaItem.seriesId + " ,eventId:" + eventId);
            // Id choice, from lowest to highest priority: the item id, then the seriesId when
            // seriesTotal > 1, then a non-empty event id. Example: seriesTotal 12 with seriesId
            // "900" and no event sends "900".
            if (hi.seriesTotal > 1 && mediaItem.seriesId != null) {
                id = mediaItem.seriesId; //剧集ID
            }

            if (!TextUtils.isEmpty(eventId)) {
                id = eventId;
            }

            params.put("programid", id);
            // The template id comes from playbarModeId, set by getEventInfo or by the VOD play
            // data.
            params.put("templateid", String.valueOf(((DataUtils.HomedMediaItem) mediaItem).playbarModeId));
            params.put("type", "0");

            sHelper.setRootUrl(url);
            sHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
            sHelper.callServiceAsync(getActivity(), params, RespMediaRelatedExtentContent.class, new ServiceHelper.ResponseHandlerT<RespMediaRelatedExtentContent>() {
                @Override
                public void onResponse(boolean success, RespMediaRelatedExtentContent result) {
                    // Cleared before anything else, so failures do not block later requests.
                    isUpdatingPfBar = false;
                    LogHelper.i(TAG + " requestMediaRelatedExtentContent result:" + result);
                    // A failed call keeps the previous content on the item.
                    if (success && result != null) {
                        ((DataUtils.HomedMediaItem) mediaItem).mRelatedExtentContent = result;
                    }
                }
            });
        }
    }

    /**
     * Actor row shown by showMediaActorsList; openItem uses its id to fetch related works.
     */
    public static class HomedActorItem extends BaseMediaItem {

        /**
         * Appearance times for this star, taken from the item's starTimeSequenceMap.
         */
        public BaseMedia.StarTimeSequence starTimeSequence;

        public HomedActorItem() {
        }

        public HomedActorItem(String name, String id) {
            this.name = name;
            this.id = String.valueOf(Math.random() * 999 + 1);
        }
    }

    /**
     * One price option row shown by showHomedPricesList; selecting it reports MSG_OPEN_PAY_UI.
     */
    public static class HomedPriceItem extends BaseMediaItem {
        PriceItem.Price price;

        public HomedPriceItem() {

        }

        /**
         * price must not be null; its name and id become the row's name and id.
         */
        public HomedPriceItem(PriceItem.Price price) {
            this.price = price;
            this.name = price.price_name;
            this.id = price.price_id;
        }

    }

    /**
     * Requests a time-shift play URL for the active channel, either from the start of the present
     * event or a fixed distance behind live.
     */
    @Override
    public void startShiftPlay(final boolean isFromHead) {
    	Log.d(TAG, "restartShiftPlay");
    	
    	// Channels whose program has is_tstv 0 are refused with a 3-second message, before any
    	// flag changes.
    	if( activeMediaItem != null && activeMediaItem instanceof DataUtils.HomedMediaItem) {
            DataUtils.HomedMediaItem hi = (DataUtils.HomedMediaItem) activeMediaItem;
            if (hi.program.is_tstv == 0) {
            	Log.d(TAG, "restartShiftPlay is not shiftChannel");
                Messager.show("非时移频道", 3000);
                return;
            }
    	}
    	
    	// Stored before the data-source checks, so a later early return leaves it set.
    	isShiftFromHead = isFromHead;
    	
    	if( mDataSourceManager == null || activeMediaItem == null) return;

    	// Without a channel for the active id, nothing happens.
    	final AbsChannel channel = mDataSourceManager.getChannelSource().getChannelByID(activeMediaItem.id);
    	if( channel == null ) return;

        // The business source refreshes the channel's shift data before the URL is built.
        mDataSourceManager.getBusinessSource().requestChannelShift(channel, new BussinessDataSource.ChannelShiftCallback() {
            @Override
            public void callBack(boolean isSuccess, Channel item) {
            	Log.d(TAG, "restartShiftPlay isSuccess:" + isSuccess );
                if (isSuccess) {
                    // The present event is read after the shift data has been refreshed.
                    AbsEPGEvent event = mDataSourceManager.getEpgSource().getPresentEvent(channel);
                    // The refreshed tstv URL, shift token and channel id are copied into the
                    // HomedChannel model, so getShiftPlayURL reads the new values; an empty
                    // tstv_url list keeps the old one.
                    if( item != null ) {
	                	activeMediaItem.iframe_url = item.iframe_url;
	                	if( channel instanceof HomedChannel ) {
	                		if( item.tstv_url != null && item.tstv_url.size() > 0 ) {
		                		((HomedChannel) channel).homedChannel.tstv_url = item.tstv_url;
	                		}
	                		((HomedChannel) channel).homedChannel.shift_play_token = item.shift_play_token;
	                		((HomedChannel) channel).homedChannel.chnl_id = item.chnl_id;
	                	}
                    }
                    // From the start, the URL is asked for with start 0 and the event's end;
                    // otherwise with start = now − VEDIO_DISTANCE_LIVE and end 0.
                    long starttime = 0, endtime = 0;
                    
                	
                    // From the start without a present event, nothing is sent and the shift flags
                    // stay as they were.
                    if( isFromHead ) {
                    	if( event == null ) {
                            LogHelper.e(TAG+"can't find current program at head shift");
                    		return;
                    	}
                    	endtime = event.getEndTime();
                    }
                	else
                    	starttime = System.currentTimeMillis() - BaseStationManagerImpl.VEDIO_DISTANCE_LIVE;
                	
                    Log.d(TAG, "restartShiftPlay start:" + starttime + ",end:" + endtime );

                    // The vod type from HomedDataManager selects the URL form.
                    String url = mDataSourceManager.getBusinessSource().getShiftPlayURL(HomedDataManager.getVodType(), channel, starttime, endtime);
                    // The query times differ from the request times: from the start they are the
                    // event's start and end, otherwise both 0.
                    if( isFromHead ) {
                    	if( event != null ) {
                        	starttime = event.getStartTime();
                        	endtime = event.getEndTime();
                    	} else
                    		starttime = endtime = 0;
                    } else
                    	starttime = endtime = 0;
                	
                	
                    // With no shift URL, both shift flags are cleared and the live URL is sent
                    // through the same MSG_ON_MEDIA_URL instead, so playback falls back to live.
                    if( TextUtils.isEmpty(url) ) {
                    	Log.d(TAG, "restartShiftPlay url is null:");
                        isShiftMode = false;
                        isShiftFromHead = false;
                        String lurl = getLiveUrlByScheme(channel);
                        uiHandler.obtainMessage(MSG_ON_MEDIA_URL, lurl).sendToTarget();
                        return;
                    } else {
    		            Uri.Builder uriBuilder = Uri.parse(url).buildUpon();
    		            
    		            // Non-zero times are formatted by TimeHelper; 0 is sent as the literal
    		            // "0".
    		            String bt = starttime != 0 ? TimeHelper.getStartModeShiftTime(starttime) : "0";
    		            String et = endtime != 0 ? TimeHelper.getStartModeShiftTime(endtime) : "0";
    		            uriBuilder.appendQueryParameter("starttime", bt);
    		            uriBuilder.appendQueryParameter("endtime", et);
    		            url = uriBuilder.build().toString();
                    }
                    Log.d(TAG, "restartShiftPlay url:" + url );
                    
                    // isShiftMode is set only after a non-empty URL has been built; MSG_UPDATE_CHANNEL_INFO goes
                    // to the callback only on this path.
                    isShiftMode = true;
                    uiHandler.obtainMessage(MSG_ON_MEDIA_URL, url).sendToTarget();
	                if (dataProviderCallback != null) {
	                    dataProviderCallback.onDataMessage(IDataProviderCallback.MSG_UPDATE_CHANNEL_INFO);
	                }
	                
                } else {
                    isShiftMode = false;
                }
            }
        });
    }

    /**
     * True when the item, or its parent, has one of the types 32, 47, 48, 49 or 50; the parent is
     * cast to BaseMediaItem.
     */
    @Override
    public boolean isTypeWithSubject(BaseMediaItem item) {
        return
                item.type == 32 || (item.parentBaseItem!=null && ((BaseMediaItem)item.parentBaseItem).type == 32)
                || item.type == 47 || (item.parentBaseItem!=null && ((BaseMediaItem)item.parentBaseItem).type == 47)
                || item.type == 48 || (item.parentBaseItem!=null && ((BaseMediaItem)item.parentBaseItem).type == 48)
                || item.type == 49 || (item.parentBaseItem!=null && ((BaseMediaItem)item.parentBaseItem).type == 49)
                 || item.type == 50 || (item.parentBaseItem!=null && ((BaseMediaItem)item.parentBaseItem).type == 50);
    }
    /**
     * Opens whatever row the user selected; the branch depends on the row's class, and then on its
     * type and the new-UI switch.
     */
    @Override
    public void openItem(final BaseItem item, VideoSurface videoSurface) {
    	LogHelper.i(TAG+" openItem item:"+item+" ,videoSurface:"+videoSurface+",durtion:"+(videoSurface!=null?videoSurface.getDuration():0L));
        // Types 2 and 4 are the VOD path; other HomedMediaItem types go to the launcher or to
        // event lists.
        if (item instanceof DataUtils.HomedMediaItem) {
            final DataUtils.HomedMediaItem hi = (DataUtils.HomedMediaItem) item;
            // videoSurface must not be null on this path, since the position is read from it.
            if(hi.type == 2 || hi.type == 4) {
                // The old UI saves the break point locally from the surface; the new UI also sends
                // it to the server through syncOffTime.
                if (!BusinessConfig.sAppUINewPerform) {
                    VodBussinessUtils.saveOffTime(hi.videoId, videoSurface.getCurrentPosition()/1000, videoSurface.getDuration()/1000);
                } else {
                    syncOffTime(videoSurface);
                }

                // A series head, with series_id equal to its own id and more than one episode,
                // opens the episode list instead of playing.
                if(hi.program.series_id > 0 && hi.program.series_num > 1 && hi.program.series_id == hi.program.id){
                    // Dropping the cached series info makes showSeriesList fetch fresh info in the
                    // new UI.
                    if (BusinessConfig.sAppUINewPerform && hi.seriesInfo != null) {
                        hi.seriesInfo = null;
                    }
                    showSeriesList(hi);
                }else {
                    // The old UI hands playback to VideoPlayerActivity and pops the nav stack; the
                    // new UI plays in place.
                    if (!BusinessConfig.sAppUINewPerform) {
                        startActivity(VideoPlayerActivity.getStartIntent(getActivity(), hi.program));
                        popNavStack();
                    } else {
                        setActiveMediaItem(hi);
                    }
                }
            }else {
                // With collection v2 on, playPa on AppICHelper is reset to 0 before opening.
                if (BusinessConfig.sEnableCollectV2) {
                    AppICHelper.me.playPa = 0;
                }

                // The old UI launches the program through HomedDataManager.
                if( !BusinessConfig.sAppUINewPerform ){
                    HomedDataManager.launch( getActivity(), hi.program);
                }else {
                    LogHelper.i(TAG + " openItem hi.relatedPersons:" + hi.relatedPersons + " ,hi.type :" + hi.type + " ,extType :" + hi.extType);

                    // Day offset 0 is today; the lookup also starts a fetch when today's events
                    // are not cached.
                    final int day_offset = 0;
                    final List<BaseItem> list = getOffsetToDayHotEvents(hi, day_offset, true);

                    // A channel with hot events cached for today shows them; one without plays
                    // directly.
                    if (hi.type == 1){
                        if (list != null && list.size() > 0) {
                            showRelatedPersonsData(hi, 0);
                        } else {
                            setActiveMediaItem(hi);
                        }
                    } else if (hi.extType == 2 && hi.relatedPersons != null && hi.relatedPersons.size() > 0){
                        // A series hotspot with loaded children expands into them; with none,
                        // nothing happens.
                        showRelatedPersonsData(hi, 0);
                    }

                }
            }
        } else if (item instanceof DataUtils.HomedTreeItem) {
            // Opens a sub-menu for a tab; the old UI takes the parent from the active tab, the new
            // UI from the item's own parent.
            DataUtils.HomedTreeItem ti = (DataUtils.HomedTreeItem) item;
            // In the old UI activeTreeItem must be a HomedTreeItem, since it is cast without a
            // check.
            if( !BusinessConfig.sAppUINewPerform ){
                DataUtils.HomedTreeItem parent = (DataUtils.HomedTreeItem) activeTreeItem;
                PortalConfig.openMenu(getActivity(), parent.programType, ti.programType);
            }else {
                // In the new UI a parent that is not a HomedTreeItem makes the click do nothing.
                if (item.parentBaseItem instanceof DataUtils.HomedTreeItem){
                    DataUtils.HomedTreeItem parent = (DataUtils.HomedTreeItem) item.parentBaseItem;
                    PortalConfig.openMenu(getActivity(), parent.programType, ti.programType);
                }
            }
        } else if (item instanceof MenuTreeItem) {
            // Menu rows either list the home's users or run their configured intent.
            MenuTreeItem mi = (MenuTreeItem) item;

            // Only naviStyle 0 with menu type 1 opens the user list.
            if (naviStyle == 0 &&
                    mi.menuLabel.type == 1) {
                showUserList(mi);
                return;
            }
            // An empty click intent does nothing.
            if (!TextUtils.isEmpty(mi.menuLabel.clickIntent)){
                LocalIntentUtils.runIntentUri(getActivity(), Uri.parse(mi.menuLabel.clickIntent), getActivity());
            }
        } else if (item instanceof HomedUserItem) {
            // Selecting yourself opens the user center; selecting another member needs the
            // child-lock password first.
            final HomedUserItem ui = (HomedUserItem) item;
            if( ui.user.user_id ==  HomedDataManager.getUserId() ) {
                Intent intent = EntryRouter.getUserCenter();
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } else {
                // Only after verification is the switch started and a 2-second message shown.
                AccountAdminManager.get().verifyChildLockPwd(2, new AccountAdminManager.VerifyResult() {
                    @Override
                    public void onVerifyResult(boolean isVerify) {
                        if (isVerify) {
                            StbApp.sApp.switchUser(ui.user.user_name, null);
                            Messager.show(StringConfig.sSwitchingUserData, 2000);
                        }
                    }
                });
            }
        } else if (item instanceof HomedTreeBlockItem) {
        	// Block rows open a flat screen of the block's playable items under a synthetic type 3
        	// tab named after the block.
        	saveToNavStack();
            // saveToNavStack has run while the previous tab and lists were still in place.
            activeTreeItem = new BaseTreeItem();
            activeTreeItem.type = 3;
            activeTreeItem.name = item.name;
            
            currentTreeItemList = null;
            // Reads blockItem.list, so the row must be a block-based HomedTreeBlockItem.
            final List<BaseMediaItem> relatedMediaList = DataUtils.toMediaList(((HomedTreeBlockItem) item).blockItem.list);
            currentMediaList = DataUtils.filterPlayableMedia(relatedMediaList);
            currentCombinedList = new ArrayList<>();
            currentCombinedList.addAll(currentMediaList);
            uiHandler.sendEmptyMessage(MSG_MEDIA_LIST_UPDATE);
        } else if (item instanceof DataUtils.BarInfoMenuTreeItem) {
            LogHelper.i(TAG+" openItem BarInfoMenuTreeItem item:"+item);
            // Playbar menu rows: an intent wins, then subject parents, then server data, then the
            // menu type.
            DataUtils.BarInfoMenuTreeItem menu = (DataUtils.BarInfoMenuTreeItem) item;
            LogHelper.i(TAG+" openItem BarInfoMenuTreeItem menu:"+menu.name+"--"+menu.datasource+"---"+menu.showlevel);
            // A non-empty intent URI is run and nothing else happens.
            if (!TextUtils.isEmpty(menu.item.intent) ){
                LocalIntentUtils.runIntentUri(getActivity(), Uri.parse(menu.item.intent), getActivity());
            } else {
            	// A child of a subject-type menu fetches that subject's items by the child's id.
            	if( menu.parentBaseItem!=null && menu.parentBaseItem instanceof DataUtils.BarInfoMenuTreeItem && isTypeWithSubject( (BaseMediaItem)menu.parentBaseItem) )
            		requestSubjectItems(menu);
            	else
	            	if(menu.datasource == 1){
	                    // Server-provided children, in relatedPersons, open as a second-level
	                    // list.
	                    showMenuLevel2Data(menu);
	                }else {
	                    // Menu types decide the action for local menus; unlisted types do nothing.
	                    switch (menu.item.type) {
	                        case 27:
	                            showMediaActorsList((BaseMediaItem) item);
	                            break;
	                        case 28:
	                            showNetUpdatesList( (BaseMediaItem) item);
	                            break;
	                        case 26:
	                            Messager.show("数据获取失败", 1500);
	                            break;
	                        case 4:
	
	                            // Toggles the favourite state of the active item; activeMediaItem
	                            // must not be null here.
	                            setFavorite(activeMediaItem, !activeMediaItem.isFavorite);
	                            break;
	                        case 2:
	                            // The active item must be a HomedMediaItem for the episode list.
	                            showSeriesList( (DataUtils.HomedMediaItem)activeMediaItem);
	                            break;
	
	                        case 3:
	                        case 29:
	                        case 33:
	                        case 40:
	                        case 41:
	                        case 52:
	                            // In click mode 1 the menu is handed to the callback as MSG_OPEN_RECOMMEND_UI
	                            // instead of being shown here.
	                            if(BusinessConfig.sMenuListOnclickModeInAppUINewPerform ==1){
	                                if (dataProviderCallback != null) {
	                                    dataProviderCallback.onDataMessage(IDataProviderCallback.MSG_OPEN_RECOMMEND_UI, item);
	                                }
	                            }else
	                                showRecommends( menu);
	                            break;
	                            
	                        // Related series are requested by the active item's seriesId, or by
	                        // its videoId.
	                        case 42:
	                            requestRelatedSeries(menu);
	                            break;
	                        case 32:
	                        case 47:
	                        case 48:
	                        case 49:
	                        case 50:
	                            showMenuLevel2Data(menu);
	                            break;
	                        default:
	                            break;
	                    }
	                }
            }
        } else if (item instanceof HomedActorItem){
            // Actor rows open the star's related works, looked up by the actor id.
            getStarVideo((BaseMediaItem)item);
        } else if (item instanceof HomedPriceItem) {
            // Price rows only report MSG_OPEN_PAY_UI; the chosen price is not passed.
            if(dataProviderCallback !=null){
               dataProviderCallback.onDataMessage(IDataProviderCallback.MSG_OPEN_PAY_UI);
            }
        }
    }

    /**
     * Saves the playback position of a VOD item locally, and on the server when it is above 0.
     */
    @Override
    public void syncOffTime(final VideoSurface videoSurface ,final  BaseMediaItem mediaItem ,long offtime ) {
        if (videoSurface == null) {
            return;
        }

        // Only types 2 and 4 are saved; others and a null item are ignored.
        if(mediaItem != null && (mediaItem.type == 2 || mediaItem.type == 4)){
            String videoid = mediaItem.videoId;
            // videoId falls back to id when it is empty.
            if(TextUtils.isEmpty(videoid)){
                videoid = mediaItem.id;
            }

            // The break point is in seconds; a positive offtime overrides the surface position.
            // Example: offtime −1 with position 125,400 ms gives 125.
            long breakpoint = videoSurface.getCurrentPosition() / 1000;
            if(offtime > 0) breakpoint = offtime;

            LogHelper.i(TAG+" syncOffTime breakpoint:"+breakpoint+"---"+mediaItem.duration+" ,offtime:"+offtime);

            // The local save always runs, even with a break point of 0.
            VodBussinessUtils.saveOffTime(videoid, breakpoint, videoSurface.getDuration() / 1000);
            // sync the current play position
            if(breakpoint > 0) homedSetOfftime(breakpoint, mediaItem);
        }
    }


    /**
     * Saves the active item at the surface's current position; −1 means no override.
     */
    @Override
    public void syncOffTime(VideoSurface videoSurface) {
        syncOffTime(videoSurface , activeMediaItem, -1);
    }//频道的热播事件,<频道ID,<天数,事件list>>

    /**
     * Marks history dirty, writes last_viewed_idx into the series info, and posts the offset to
     * the video API for type 2 or to the event API otherwise.
     */
    private void homedSetOfftime(long offtime, BaseMediaItem item) {//记录播放历史
        // Notified before the request, so history readers reload even if the request fails.
        HomedDataManager.notifyHistoryListDirty();

        // Type 2 uses the video endpoint with videoid; every other type uses the event endpoint
        // with eventid.
        if (2 == item.type) {
            if (item instanceof DataUtils.HomedMediaItem) {
                // last_viewed_idx is updated locally so reopening the series starts at the same
                // episode without waiting for the server.
                if (((DataUtils.HomedMediaItem) item).seriesInfo != null) {
                    ((DataUtils.HomedMediaItem) item).seriesInfo.last_viewed_idx = item.series_idx;
                }
            }

            String url = HomedAPI.MEDIA_VIDEO_SET_OFFTIME;
            RequestParams params = HomedDataManager.getRequestParams();
            // videoId is preferred because for series it names the episode rather than the series.
            params.put("videoid", item.videoId != null ? item.videoId : item.id);
            params.put("offtime", "" + offtime);

            // NoCache makes the offset write go to the server each time.
            JSONApiHelper.callJSONAPI(StbApp.sApp, JSONApiHelper.CallbackType.NoCache, url, params, new JSONApiHelper.StringResponseListener() {

                @Override
                public void onResponse(String response) {
                    if (response != null) {
                        Log.i(TAG, "media-set offtime: " + response);

                        try {
                            JSONObject json = new JSONObject(response);
                            int ret = json.getInt("ret");
                            // Two return codes end handling early without reading ret_msg.
                            if (ret == 9021 || ret == 9022) {
                                System.out.println("退出登录：  " + TAG + "  " + "onPause");
                                return;
                            }
                            String String_msg = json.getString("ret_msg");
                            System.out.println("onPause,ret_msg=" + String_msg);
                            // Success is judged by ret_msg being exactly "success"; either way
                            // only a log line results.
                            if (String_msg.equals("success")) {
                                System.out.println("播放记录同步成功");
                            } else {
                                System.out.println("播放记录同步失败");
                            }
                        } catch (JSONException e) {
                        }

                    }
                }
            });
        } else {
            // Same bookkeeping as the video branch, for items sent to the event endpoint.
            if (item instanceof DataUtils.HomedMediaItem) {
                if (((DataUtils.HomedMediaItem) item).seriesInfo != null) {
                    ((DataUtils.HomedMediaItem) item).seriesInfo.last_viewed_idx = item.series_idx;
                }
            }

            String url = HomedAPI.MEDIA_EVENT_SET_OFFTIME;
            RequestParams params = HomedDataManager.getRequestParams();
            // Event offsets are keyed by the event id, or the item id as fallback.
            params.put("eventid", item.videoId != null ? item.videoId : item.id);
            params.put("offtime", "" + offtime);

            JSONApiHelper.callJSONAPI(StbApp.sApp, JSONApiHelper.CallbackType.NoCache, url, params, new JSONApiHelper.StringResponseListener() {

                @Override
                public void onResponse(String response) {
                    if (response != null) {
                        Log.i(TAG, "event-set offtime: " + response);

                        try {
                            JSONObject json = new JSONObject(response);
                            int ret = json.getInt("ret");
                            if (ret == 9021 || ret == 9022) {
                                System.out.println("退出登录：  " + TAG + "  " + "onPause");
                                return;
                            }
                            String String_msg = json.getString("ret_msg");
                            System.out.println("onPause,ret_msg=" + String_msg);
                            if (String_msg.equals("success")) {
                                System.out.println("播放记录同步成功");
                            } else {
                                System.out.println("播放记录同步失败");
                            }
                        } catch (JSONException e) {
                        }

                    }
                }
            });
        }
    }

    //展示后面的详情数据,offset为偏移的天数
    public void showRelatedPersonsData(BaseMediaItem itemData, int offset) {
        // Shows the details and saves the navigation position.
        showRelatedPersonsData(itemData, offset, true);
    }

    /**
     * No load callback: completion is signalled by MSG_MEDIA_LIST_UPDATE.
     */
    @Override
    public void showRelatedPersonsData(BaseMediaItem itemData, int offset, boolean isSave) {
        showRelatedPersonsData(itemData, offset, isSave, null);
    }
    //展示后面的详情数据
    @Override
    public void showRelatedPersonsData(BaseMediaItem itemData, int offset, boolean isSave, final DataProviderFragment.DataLoadedCallBack mDataLoadedCallBack) {
        // Two-phase: when the children are not cached, the getter starts a fetch and returns null,
        // and the fetch's response calls this method again to show them.
        if (itemData instanceof DataUtils.HomedMediaItem) {
            DataUtils.HomedMediaItem item = (DataUtils.HomedMediaItem) itemData;
            List<BaseItem> mediaList = null;

            // extType 2 rows are series hotspots, whose children are series events; type 1 rows
            // are channels, whose children are that day's hot events.
            if (item.extType == 2) {
                mediaList = getHotSeriesEvents(itemData, true);
            } else if (item.type == 1) {
                // offset selects the day, 0 being today.
                mediaList = getOffsetToDayHotEvents(itemData, offset, isSave);
            }
            LogHelper.i(TAG+" showRelatedPersonsData baseItems:"+ mediaList + " ,offsetToToday :" +offset + " ,isSaveStack:"+isSave);
            // Nothing changes until there is at least one child.
            if (mediaList != null && mediaList.size() > 0) {

                // isSave false lets day-to-day paging replace the screen without stacking each
                // day.
                if(isSave){
                    saveToNavStack();
                }
                // Any tree and subject selection is cleared so only the child list shows.
                currentTreeItemList = null;
                currentSubjectSelectedItem = null;
                currentCombinedList = new ArrayList<>();
                activeTreeItem = new BaseTreeItem();
                // idxType 1 gives a type 1 tab, which below selects the first row and fills the
                // subject list from series recommendations.
                activeTreeItem.type = (item.idxType == 1) ? 1 : 0;
                activeTreeItem.name = itemData.name;
                activeTreeItem.offsetToToday = offset;
                // Start of the day, offset days from today, used for the channel tab title.
                Calendar calendar = DateUtil.getBeginOfDay(offset);
                // Channel tabs get a title of week day and date between two icon-font glyphs;
                // today shows "今天" instead of the week day.
                if(item.type == 1){
                    String loadstr = DateUtil.getDate_Format_01(calendar);
                    String weekDay = DateUtil.getWeekDay(calendar);
                    if (offset==0) {
                        weekDay = "今天";
                    }
                    activeTreeItem.name = "<font face=\"iconfont\" sizef=\"0.8\">" + "\u00ef  " + "</font>"+
                            weekDay+ "  " +loadstr + "<font face=\"iconfont\" sizef=\"0.8\">" + "\u00f1" + "</font>";
                }

                // Rows are copied one by one into a new list, so later toggles do not change the
                // cached child list.
                currentTreeItemList = null;
                for(BaseItem baseItem :mediaList){
                    currentCombinedList.add(baseItem);
                }
                // For type 1 tabs, the first row is selected and the subject list comes from
                // series recommendations when there are any.
                if (currentCombinedList != null && currentCombinedList.size() > 0 && activeTreeItem.type == 1) {
                    //列表数据的第一个视频默认选中
                    currentSubjectList = new ArrayList<>();
                    // Reads the active item's cached playbar content, mode 1.
                    List<BaseItem> subjectListCommend = addSeriesCommends();
                    if(subjectListCommend!=null && subjectListCommend.size()>0){
                        currentSubjectList = new ArrayList<>();
                        currentSubjectList.addAll(subjectListCommend);
                    }
                    // The first row must be a BaseMediaItem.
                    currentCombinedSelectedItem = (BaseMediaItem) currentCombinedList.get(0);
                }
                LogHelper.i(TAG+" showRelatedPersonsData currentMediaList.:"+( currentCombinedList!=null ? currentCombinedList.size() :0) + ",name:" +
                        DateUtil.getDate(calendar)+ ",hi.idxType:" + item.idxType + " ,hi.type:" + item.type + " ,currentSubjectList:"+(currentSubjectList!=null?currentSubjectList.size():null));
                // With a callback, completion goes to it instead of the refresh message.
                if(mDataLoadedCallBack!=null){
                    mDataLoadedCallBack.loadCompleted();
                }else{
                    uiHandler.sendEmptyMessage(MSG_MEDIA_LIST_UPDATE);
                }
            }
        }
    }

    //展开或收起列表项的子数据
    @Override
    public void showBarMenuPersonsData(BaseMediaItem itemData){
        // Toggles an expanded row: its children are inserted right after it or removed again, and
        // isShowChild flips each time. Rows without children do nothing.
        if(itemData.relatedPersons != null && itemData.relatedPersons.size()>0){
            // Every toggle pushes the nav stack and replaces the tab with a type 4 tab of the same
            // name.
            saveToNavStack();
            String name = activeTreeItem.name;
            activeTreeItem = new BaseTreeItem();
            activeTreeItem.type = 4;
            activeTreeItem.name = name;
            currentTreeItemList = null;

            if (currentCombinedList != null && currentCombinedList.size() > 0) {
                // indexOf −1 for a row not in the list makes the children go in at position 0.
                int index = currentCombinedList.indexOf(itemData);
                ArrayList<BaseItem> mlist = new ArrayList<>();
                for (BaseItem item : itemData.relatedPersons) {
                    // Bar menu children get extType 0 so they render as plain rows.
                    if (item instanceof DataUtils.BarInfoMenuTreeItem) {
                        ((DataUtils.BarInfoMenuTreeItem) item).extType = 0;
                        item.name = item.name;
                    }
                    mlist.add(item);
                }
                // isShowChild true means the children are inserted now; the flip below makes the
                // next toggle remove them.
                if (itemData.isShowChild) {
                    if( mlist.size() > 0){
                        currentCombinedList.addAll(index + 1, mlist);
                    }
                } else {
                    // removeAll uses equals, removing the same child objects that were inserted.
                    currentCombinedList.removeAll(mlist);
                }
                itemData.isShowChild = !itemData.isShowChild;
            }
            LogHelper.i(TAG + " showRelatedPersonsData currentMediaList.:" + (currentCombinedList != null ? currentCombinedList.size() : 0) + " ,item.isShowChild:"+itemData.isShowChild);
            uiHandler.sendEmptyMessage(MSG_MEDIA_LIST_UPDATE);
        }
    }//是否正在更新热播事件
    //请求频道的热播事件
    private void requestHotEventList(BaseMediaItem item, int offset) {
        // Clears the guard first, so this entry always starts a new request even with one in
        // flight.
        isUpdatingHotEvents = false;
        // refresh false: the result is cached without being shown; isNeedToSave true.
        requestHotEventList(item, offset, false,true);
    }

    //请求频道熱播事件
    private void requestHotEventList(final BaseMediaItem item, final int offsetToToday, final boolean refresh, final boolean isNeedToSave) {
        // Guarded entry used by the cache getter; a call while one request is pending is dropped.
        if (isUpdatingHotEvents) {
            return;
        }
        isUpdatingHotEvents = true;
        // The window is one day: from the start of the offset day to 86,400 s later. Example:
        // offset 1 covers tomorrow from midnight for 24 hours.
        final Calendar calendar = DateUtil.getBeginOfDay(offsetToToday);
        String url = MEDIA_CHANNEL_HOT_EVENT_GET_LIST;
        RequestParams params = HomedDataManager.getRequestParams();
        params.put("chnlid", item.id);

        params.put("starttime", "" + calendar.getTimeInMillis() / 1000);
        long endtime = calendar.getTimeInMillis() / 1000 + 3600 * 24;
        params.put("endtime", "" + endtime);
        // sortby 2 is sent with the channel id and window.
        params.put("sortby", "2");

        sHelper.setRootUrl(url);
        sHelper.setHeaders(StbApp.sApp.getCacheHeader());
        sHelper.setSerializerType(ServiceHelper.SerializerType.JSON);

        sHelper.callServiceAsync(this.getActivity(), params, RespEventList.class, new ServiceHelper.ResponseHandlerT<RespEventList>() {

            @Override
            public void onResponse(boolean success, RespEventList result) {
                // Cleared before anything else, so a failure does not block the next day.
                isUpdatingHotEvents = false;

                if (success && result != null) {
                    // Empty or failed answers cache nothing, so the getter will ask again next
                    // time.
                    if (result.event_list != null && result.event_list.size() > 0) {

                        processHomedHotEvents(result, item, offsetToToday, refresh, isNeedToSave);
                    }
                }
            }
        });
    }

    /**
     * Turns merged events into child rows of the channel item, caches them under the channel and
     * offset, and shows them when refresh is set.
     */
    public void processHomedHotEvents(RespEventList result,BaseMediaItem itemData,int offsetToToday,final boolean refresh,boolean isNeedToSave){
        List<BaseItem> mediaList = new ArrayList<>();
        Map<Integer,List<BaseItem>> dayofEventMaps = new HashMap<>();
        // Each merged event becomes a program carrying the merged name, posters and series id.
        for(Event itemEvent : result.event_list){
            Program p = new Program();
            p.name = itemEvent.merge_name;
            p.poster_list = itemEvent.poster_list;
            p.series_id = itemEvent.series_id;
            // idx_type comes from the first merged event; an empty merge list leaves the default.
            if(itemEvent.merge_list!=null && itemEvent.merge_list.size()>0){
                p.idx_type = itemEvent.merge_list.get(0).idx_type;
            }
            DataUtils.HomedMediaItem homedMediaItem = new DataUtils.HomedMediaItem(p);
            // Ids are random numbers between 1 and 1000 as text; these rows are found through the
            // list, not by id.
            homedMediaItem.id = String.valueOf(Math.random()*999+1);
            homedMediaItem.parentBaseItem = itemData;
            // extType 2 marks a series hotspot, so selecting it loads its series events instead of
            // playing.
            homedMediaItem.extType = 2;
            mediaList.add(homedMediaItem);
        }
        // The channel item carries the rows so expansion and later lookups find them.
        itemData.relatedPersons = mediaList;

        // A new inner map replaces any earlier day for this channel.
        dayofEventMaps.put(offsetToToday,itemData.relatedPersons);
        channelEventsMap.put(itemData.id,dayofEventMaps);
        LogHelper.i(TAG + " getOffsetToDayHotEvents channelEventsMap:"+ (channelEventsMap!=null?channelEventsMap.size():null) );
        // refresh is only set by requests started from the cache getter, which want the rows shown
        // once loaded.
        if(refresh) showRelatedPersonsData(itemData,offsetToToday, isNeedToSave);
    }

    //获取偏移量的天数的热播事件
    public List<BaseItem> getOffsetToDayHotEvents(BaseMediaItem item,final int offsetToToday, boolean isNeedToSave){
        // Returns the cached rows for the channel and day, or null after starting a fetch whose
        // response will show them.
        if(channelEventsMap!=null){
            List<BaseItem> createTimelist = null;
            // A cached channel without this day also starts a fetch.
            if(channelEventsMap.containsKey(item.id)){
                Map<Integer,List<BaseItem>> dayofEventMaps = channelEventsMap.get(item.id);
                if(dayofEventMaps!=null && dayofEventMaps.containsKey(offsetToToday)){
                    createTimelist = dayofEventMaps.get(offsetToToday);
                    return  createTimelist;
                }else{
                    // A fetch already pending makes this call return without queuing another.
                    requestHotEventList(item,offsetToToday,true, isNeedToSave);
                }
            }else{
                requestHotEventList(item,offsetToToday,true, isNeedToSave);
            }
        }else{
            requestHotEventList(item,offsetToToday,true, isNeedToSave);
        }
        return  null;
    }


    /**
     * Opens a subject's items as a type 3 tab, keeping the parent's children as the subject list
     * when there are any.
     */
    public void requestSubjectItems(final BaseMediaItem item) {
        getSubjectItems(item, new ServiceHelper.ResponseHandlerT<RespSubjectProgramList>() {
            @Override
            public void onResponse(boolean success, RespSubjectProgramList data) {
                LogHelper.i(TAG + " requestSubjectItems success :" + success + " ,result:" + data);
                // Failures and empty subjects leave the screen as it was.
                if (data != null && data.ret == 0 && data.list != null && data.list.size() > 0) {
                    List<Program> programs = data.list;
                    if (programs != null && programs.size() > 0) {
                        saveToNavStack();
                        activeTreeItem = new BaseTreeItem();
                        activeTreeItem.type = 3;
                        activeTreeItem.name = item.name;

                        // A parent that is a BaseMediaItem but has no children keeps the previous
                        // subject list; no parent clears it.
                        if (item.parentBaseItem != null && item.parentBaseItem instanceof BaseMediaItem) {
                            if (((BaseMediaItem) item.parentBaseItem).relatedPersons != null && ((BaseMediaItem) item.parentBaseItem).relatedPersons.size() > 0) {
                                currentSubjectList = ((BaseMediaItem) item.parentBaseItem).relatedPersons;
                            }
                        } else {
                            currentSubjectList = null;
                        }
                        currentTreeItemList = null;
                        currentCombinedSelectedItem = null;
                        // Only playable items are listed.
                        List<BaseMediaItem> mediaList = DataUtils.toMediaList(programs);
                        currentMediaList = DataUtils.filterPlayableMedia(mediaList);
                        currentCombinedList = new ArrayList<>();
                        currentCombinedList.addAll(currentMediaList);

                        // MSG_RECOMMEND_LIST_UPDATE goes to the callback before the UI refresh message.
                        if (dataProviderCallback != null)
                            dataProviderCallback.onDataMessage(IDataProviderCallback.MSG_RECOMMEND_LIST_UPDATE);
                        uiHandler.sendEmptyMessage(MSG_MEDIA_LIST_UPDATE);
                    } else {
                        LogHelper.i(TAG + " list is null or size is 0");
                    }
                }
            }
        });
    }

    /**
     * Uses the item's id as the subject id.
     */
    public void getSubjectItems(BaseMediaItem item, ServiceHelper.ResponseHandlerT<RespSubjectProgramList> callback) {
        getSubjectItems(item.id, callback);
    }
    //根据专题id获取节目集合，需要分页
    public void getSubjectItems(String subjectid,ServiceHelper.ResponseHandlerT<RespSubjectProgramList> callback) {

        // Only the first page of up to 100 items is requested.
        SubjectItemsRequest req = new SubjectItemsRequest();
        req.accesstoken = HomedDataManager.getToken();
        req.subjectid = subjectid;
        req.pageidx = 1;
        req.pagenum = 100;

        // The shared helper is reconfigured for each call; the caller's handler receives the
        // response.
        sHelper.setRootUrl(HomedAPI.SUBJECT_PROGRAM_GET_LIST);
        sHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
        sHelper.callServiceAsync(StbApp.sApp, req, RespSubjectProgramList.class, callback);
    }//系列节目的热播事件,<节目ID,事件list>
    //获取串联单的热播事件
    public void getHotSeriesEvents( BaseMediaItem itemData){
        // Fetches without showing when not cached.
        getHotSeriesEvents(itemData, false);
    }

    /**
     * Returns cached series rows for the item, or null after starting a fetch that will show them
     * when isSave is set.
     */
    public List<BaseItem> getHotSeriesEvents(BaseMediaItem itemData,boolean isSave){
        if(seriesEventsMap!=null){
            List<BaseItem> createTimelist = null;
            if(seriesEventsMap.containsKey(itemData.id)){
                createTimelist = seriesEventsMap.get(itemData.id);
                // An empty cached list counts as not cached and is fetched again.
                if(createTimelist!=null && createTimelist.size()>0){
                    return  createTimelist;
                }else{
                    getSeriesEventList_2(itemData, itemData.name, isSave);
                }
            }else{
                getSeriesEventList_2(itemData, itemData.name, isSave);
            }
        }else{
            getSeriesEventList_2(itemData, itemData.name, isSave);
        }
        return  null;
    }


    //展示二级菜单的数据
    public void showMenuLevel2Data(BaseMediaItem item){
        // Opens the row's children, such as server-provided menu items, as a type 2 tab; with no
        // children the list is empty but still refreshed.
        saveToNavStack();
        activeTreeItem = new BaseTreeItem();
        activeTreeItem.type = 2;
        activeTreeItem.name = item.name;
        currentTreeItemList = null;
        currentCombinedSelectedItem = null;
        currentCombinedList =  new ArrayList<>();
        // Children are copied, so edits to the screen list do not change the row's own list.
        if(item.relatedPersons!=null && item.relatedPersons.size()>0){
            currentCombinedList.addAll(item.relatedPersons);
        }
        LogHelper.i(TAG+" showMenuLevel2Data:"+currentCombinedList.size());
        uiHandler.sendEmptyMessage(MSG_MEDIA_LIST_UPDATE);
    }

    /**
     * Requests price options for the active VOD item and shows them when any come back.
     */
    public void showNetUpdatesList(final BaseMediaItem item) {
        String url = HomedAPI.FEEMANAGER_ORDERMANAGER_GET_PRICE_INFO;
        sHelper.setRootUrl(url);

        RequestParams req = new RequestParams();
        HomedDataManager.fillCommonParams(req);
        // activeMediaItem must be set, and its videoId names the program.
        req.put("programid", activeMediaItem.videoId);
        // programtype 3 for type 4 items, 2 for all others.
        req.put("programtype", String.valueOf((activeMediaItem.type == 4) ? 3 : 2));
        req.put("apiVersion", "v2");

        // The op app may rewrite the params for this URL before the call.
        StbApp.sApp.mOpApp.handleHomedApiParams(sHelper.getRootUrl(), req);
        sHelper.callServiceAsync(StbApp.sApp, req, RespPriceInfo.class, new ServiceHelper.ResponseHandlerT<RespPriceInfo>() {
            @Override
            public void onResponse(boolean success, RespPriceInfo data) {
                // Failures and empty lists only log; the screen stays as it was.
                if (success && data != null && data.list!=null && data.list.size() > 0) {
                    showHomedPricesList(item, data.list);
                } else {
                    LogHelper.i(TAG + " success :" + success + " ,result:" + data);
                }
            }
        });
    }

  /**
   * Subject request with paging; the subject id is inherited from SubjectInfoRequest.
   */
  static class SubjectItemsRequest extends SubjectInfoRequest {
    public int pageidx;
    public int pagenum;
  }

    // VOD价格列表
    private void showHomedPricesList(BaseMediaItem item, List<PriceItem> list) {
        // Shows every price of every price item as one flat list under a type 2 tab.
        saveToNavStack();

        activeTreeItem = new BaseTreeItem();
        activeTreeItem.type = 2;
        activeTreeItem.name = item.name;

        currentTreeItemList = null;
        currentCombinedSelectedItem = null;
        currentCombinedList = new ArrayList<BaseItem>();

        // Price items without prices add nothing.
        for (int i = 0; i < list.size(); i++) {
            List<PriceItem.Price> temp = list.get(i).price;
            for (int j = 0; temp != null && j < temp.size(); j++) {
                // Each price gets a back reference to its price item before being wrapped.
                temp.get(j).item = list.get(i);

                HomedPriceItem homedPriceItem = new HomedPriceItem(temp.get(j));
                currentCombinedList.add(homedPriceItem);
                LogHelper.i(TAG, "showHomedPricesList temp.get(j) :"+temp.get(j) +" ,usable_duration :"+(temp.get(j)!=null?temp.get(j).usable_duration:null));
            }
        }
        LogHelper.i(TAG + " showHomedPricesList:" + currentCombinedList.size());
        uiHandler.sendEmptyMessage(MSG_MEDIA_LIST_UPDATE);

    }

    // 直播频道且当天有热门节目时，显示相关人员数据
    @Override
    public void showChannelEPG(BaseMediaItem item, final DataLoadedCallBack mDataLoadedCallBack) {
        // Shows today's hot events for a channel when they are cached; otherwise the lookup starts
        // a fetch, which shows them itself when it answers.
        if (item instanceof DataUtils.HomedMediaItem) {
            DataUtils.HomedMediaItem hi = (DataUtils.HomedMediaItem) item;
            // The fetch started here saves the nav position when it completes.
            List<BaseItem> offsetToDayHotEvents = getOffsetToDayHotEvents(hi, 0, true);
            // Only channels, type 1, qualify.
            if (hi.type == 1 && offsetToDayHotEvents != null && offsetToDayHotEvents.size() > 0) {
                showRelatedPersonsData(hi, 0, true, mDataLoadedCallBack);
            }
        }
    }

    // 网上直播列表
    @Override
    public void showHomedChannelList(final BaseMediaItem item, List<Program> list, final DataLoadedCallBack mDataLoadedCallBack) {
        // With no list given, the first page of channels is fetched, filtered and grouped as in
        // processHomedChannels, then shown; a given list is shown directly.
        if (list == null || ((list != null && list.size() == 0))) {
            String url = HomedAPI.MEDIA_CHANNEL_GET_LIST;
            RequestParams params = HomedDataManager.getRequestParams();
            params.put("pageidx", "1");
            params.put("pagenum", BusinessConfig.sLiveHomedChannels + "");
            params.put("popularflag", "0");
            if (BusinessConfig.sLiveHomedChannelTypes != null) {
                params.put("chnltype", BusinessConfig.sLiveHomedChannelTypes);
            }
            params.put("postersize", PosterSizeConfig.mapReq(BusinessConfig.sListPosterDefaultImg));
            params.put("livesize", PosterSizeConfig.mapReq(BusinessConfig.sListPosterDefaultImg));
            params.put("pfflag", "1");

            sHelper.setRootUrl(url);
            sHelper.setUseCache(true);
            sHelper.setHeaders(StbApp.sApp.getCacheHeader());
            sHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
            sHelper.callServiceAsync(getActivity(), params, RespChannelList.class, new ServiceHelper.ResponseHandlerT<RespChannelList>() {
                @Override
                public void onResponse(boolean success, RespChannelList result) {
                    // Unlike getChannelList, there is no in-flight guard and no active-tab check.
                    if (result != null && result.ret == 0) {
                        if (result.chnl_list == null) {
                            Log.d(TAG, "showHomedChannelList result.chnl_list == null");
                            return;
                        }
                        List<Program> list = new ArrayList<>();
                        for (Channel ch : result.chnl_list) {
                            if (ch.is_hide == 1) {
                                LogHelper.i(TAG, "showHomedChannelList skip hided channel name=" + ch.chnl_name + ", id=" + ch.chnl_id);
                            } else {
                                // The same substring strip as processHomedChannels, applied to the
                                // response object.
                                if (BusinessConfig.sAppUINewPerform) {
                                    if (ch.chnl_name.contains("\u9ad8\u6e05")) {
                                        ch.chnl_name = ch.chnl_name.replace("\u9ad8\u6e05", "");
                                    }
                                }
                                Program program = new Program(ch);
                                program.is_tstv = ch.is_tstv;
                                list.add(program);
                            }
                        }
                        // Groups are rebuilt from this list, replacing the previous grouping.
                        processHomedChannelGroups(list);

                        showProcessHomedChannelList(item, list, mDataLoadedCallBack);

                    }

                }
            });
        } else {
            // A supplied list is not regrouped.
            showProcessHomedChannelList(item, list, mDataLoadedCallBack);
        }
    }

    // 显示网上直播列表
    private void showProcessHomedChannelList(final BaseMediaItem item, List<Program> list, DataLoadedCallBack mDataLoadedCallBack) {
        // Replaces the screen with channel groups as tabs and the channels as rows, keeping the
        // playing channel selected.
        saveToNavStack();

        // Group tabs come from the data source, not from the label groups built above.
        List<BaseTreeItem> channelGroups = getChannelGroup();
        currentTreeItemList = new ArrayList<BaseTreeItem>();
        if (channelGroups != null && channelGroups.size() > 0) {
            currentTreeItemList.addAll(channelGroups);
            // The first group becomes the active tab; with no groups the tab stays as it was.
            activeTreeItem = currentTreeItemList.get(0);
        }

        currentCombinedSelectedItem = null;
        currentCombinedList = new ArrayList<BaseItem>();
        // Only playable channels are listed.
        List<BaseMediaItem> mediaList = DataUtils.toMediaList(list);
        List<BaseMediaItem> mediaItems = DataUtils.filterPlayableMedia(mediaList);
        currentCombinedList.addAll(mediaItems);
        LogHelper.i(TAG + " showProcessHomedChannelList:" + currentCombinedList.size());

        // 先设定选中频道activeMediaItem!=null
        if (currentCombinedList.size() > 0) {
            // Selection matches by id against the active item.
            for (BaseItem baseItem : currentCombinedList) {
                if (activeMediaItem != null && activeMediaItem.id.equals(baseItem.id)) {
                    currentCombinedSelectedItem = baseItem;
                    break;
                }
            }
        }

        // Completion goes only to the callback; no refresh message is queued here.
        if (mDataLoadedCallBack != null) {
            mDataLoadedCallBack.loadCompleted();
        }
    }

    // 点击分组
    public void getChannelsByGroup(DataUtils.HomedTreeItem homedTreeItem) {
        // Shows the channels whose label contains the group tab's id, in first-seen order; an
        // unknown or empty group does nothing.
        if (homedGroupChannelMap != null && homedGroupChannelMap.size() > 0) {
            // The tab id must equal a label text split from the channel labels for the lookup to
            // hit.
            Set<Program> programs = homedGroupChannelMap.get(homedTreeItem.id);
            if (programs != null && programs.size() > 0) {
                // A copy is shown, so the group set is not changed by the list.
                List<Program> mhc = new ArrayList<Program>(programs);
                showMediaList(mhc, null);
            }
        }
    }

    // 分组构造
    public List<BaseTreeItem> getChannelGroup() {
        // Builds group tabs marked extType 1, which getMediaList treats as channel groups in the
        // new UI.
        if (mDataSourceManager != null) {
            List<BaseTreeItem> baseTreeItems = new ArrayList<BaseTreeItem>();
            List<AbsChannelGroup> channelGroups = mDataSourceManager.getChannelSource().getChannelGroups();
            for (AbsChannelGroup group : channelGroups) {
                if (group instanceof HomedGroup) {
                    DataUtils.HomedTreeItem homedTreeItem = new DataUtils.HomedTreeItem(((HomedGroup) group).homedGroup);
                    // extType 1 is what routes a click on this tab to getChannelsByGroup.
                    homedTreeItem.extType = 1;
                    baseTreeItems.add(homedTreeItem);
                }
            }

            return baseTreeItems;
        }

        // Without a data source manager there are no groups.
        return null;
    }


    // 演职人员列表
    private void showMediaActorsList(BaseMediaItem item) {
        // Lists the active item's stars that have highlight sequences, under a type 2 tab, and
        // stores the list on the clicked row.
        saveToNavStack();

        activeTreeItem = new BaseTreeItem();
        activeTreeItem.type = 2;
        activeTreeItem.name = item.name;

        currentTreeItemList = null;
        currentCombinedList = new ArrayList<BaseItem>();
        currentCombinedSelectedItem = null;

        if (activeMediaItem instanceof DataUtils.HomedMediaItem) {
            DataUtils.HomedMediaItem hi = (DataUtils.HomedMediaItem) activeMediaItem;
            String[] actor_names = null;
            String[] ids = null;
            // Names and ids are split on '|' and paired by position. Example: "A|B|C" with ids
            // "1|2" gives A→1, B→2, C→null.
            if (!TextUtils.isEmpty(activeMediaItem.actors)) {
                actor_names = activeMediaItem.actors.split("\\|");
                if (activeMediaItem.actorid != null) {
                    ids = activeMediaItem.actorid.split("\\|");
                }

                // Duplicate names keep the id of the last occurrence.
                HashMap<String, String> maps = new HashMap<>();
                for (int i = 0; i < actor_names.length; i++) {
                    maps.put(actor_names[i], ids != null && i < ids.length ? ids[i] : null);
                }

                // Only stars with highlight sequences are listed, in the order of
                // starTimeSequenceMap.
                if (hi.starTimeSequenceMap != null && hi.starTimeSequenceMap.keySet().size() > 0) {

                    for (String name : hi.starTimeSequenceMap.keySet()) {
                        HomedActorItem homedActorItem = new HomedActorItem();
                        homedActorItem.name = name;
                        // A star with no id gets a random id between 1 and 1000 as text.
                        if (maps.get(name) != null) {
                            homedActorItem.id = maps.get(name);
                        } else {
                            homedActorItem.id = String.valueOf(Math.random() * 999 + 1);
                        }
                        homedActorItem.starTimeSequence = hi.starTimeSequenceMap.get(name);
                        homedActorItem.parentBaseItem = item;

                        currentCombinedList.add(homedActorItem);
                    }
                }
            }

        }

        // The first actor is selected when there is one.
        if (currentCombinedList != null && currentCombinedList.size() > 0) {
            currentCombinedSelectedItem = currentCombinedList.get(0);
        }
        // The row keeps the actor list so the same list object is shared with the screen.
        item.relatedPersons = currentCombinedList;
        LogHelper.i(TAG + " showMediaActorsList:" + currentCombinedList.size());
        uiHandler.sendEmptyMessage(MSG_MEDIA_LIST_UPDATE);
    }

    // 0:播放bar菜单
    private List<BaseItem> addOnlineMenuList() {

        // Mode 0: playbar menu entries of the active item.
        List<BaseItem> pfbarDataList = getPfbarDataList(0);
        return pfbarDataList;
    }

    // 节目集系列作品
    private List<BaseItem> addSeriesCommends() {

        // Mode 1: series recommendation entries.
        List<BaseItem> recommedsDataList = getPfbarDataList(1);

        return recommedsDataList;
    }

    // 播放推荐菜单，无数据时使用默认
    @Override
    public List<BaseItem> getRecommentLabels() {
        // Mode 2: play recommendation labels.
        List<BaseItem> dataList = getPfbarDataList(2);// playrecommends

        // Empty or missing content falls back to the base class labels.
        if (dataList != null && dataList.size() > 0) {
            return dataList;
        } else {
            return super.getRecommentLabels();
        }
    }

    /**
     * 0:playbar菜单；1:recommends；2:playrecommends
     */
    private List<BaseItem> getPfbarDataList(int dataMode) {

        // Any exception while building gives null, the same as no content.
        try {
            if (activeMediaItem != null && activeMediaItem instanceof DataUtils.HomedMediaItem) {

                List<BaseItem> list = null;
                list = new ArrayList<BaseItem>();

                // The content was stored by requestMediaRelatedExtentContent; until it arrives the
                // result is null.
                RespMediaRelatedExtentContent template = ((DataUtils.HomedMediaItem) activeMediaItem).mRelatedExtentContent;
                Map<String, RespMediaRelatedExtentContent.FuncItem> dataMaps = null;
                // A missing map for the chosen mode also gives null, while a present but unmatched
                // map gives an empty list.
                if (dataMode == 0 && template != null && template.playbar != null) {
                    dataMaps = template.playbar;
                } else if (dataMode == 1 && template != null && template.recommends != null) {
                    dataMaps = template.recommends;
                } else if (dataMode == 2 && template != null && template.playrecommends != null) {
                    dataMaps = template.playrecommends;
                }

                if (dataMaps != null) {
                    // Entries are built in the order given by getOrderedFuncIds.
                    String[] ids = template.getOrderedFuncIds(dataMaps);//排序

                    for (String id : ids) {
                        // Ids without a local menu template, or without an entry in the map, are
                        // skipped.
                        Item item = menuDataUtils.getItemByMenuId(id);
                        RespMediaRelatedExtentContent.FuncItem funcItem = dataMaps.get(id);

                        boolean showLevel_1 = true;

                        if (item != null && funcItem != null) {
                            // A non-empty server name overwrites the template name, and the
                            // template object is changed in place.
                            if (!TextUtils.isEmpty(funcItem.name) && !item.name.equals(funcItem.name)) {
                                item.name = funcItem.name;
                            }
                            // showlevel "2" hides the entry itself and lists its children in its
                            // place; "1", "3" or anything else shows it.
                            if ("1".equals(funcItem.showlevel) || "3".equals(funcItem.showlevel)) {
                                showLevel_1 = true;
                            } else if ("2".equals(funcItem.showlevel)) {
                                showLevel_1 = false;
                            }


                            DataUtils.BarInfoMenuTreeItem baseItem = null;
                            // The id rules: p1 needs more than one episode, p4 and p17 need a
                            // non-channel item, p5 and p6 need a channel item, p3 is renamed for
                            // channels, and other ids are always added.
                            if ("p1".equals(id)) {
                                LogHelper.i(TAG + " activeMediaItem.seriesTotal :" + (activeMediaItem != null ? activeMediaItem.seriesTotal : null));
                                if (activeMediaItem != null && activeMediaItem.seriesTotal > 1) {
                                    baseItem = new DataUtils.BarInfoMenuTreeItem(item);
                                }
                            } else if ("p3".equals(id)) {
                                // For channels, p3 takes sLiveNoFavMenuName.
                                if (activeMediaItem != null && activeMediaItem.type == 1) {
                                    item.name = StringConfig.sLiveNoFavMenuName;
                                }
                                baseItem = new DataUtils.BarInfoMenuTreeItem(item);
                            } else if ("p2".equals(id)) {
                                baseItem = new DataUtils.BarInfoMenuTreeItem(item);
                            } else if ("p4".equals(id)) {
                                if (activeMediaItem != null && activeMediaItem.type != 1) {
                                    baseItem = new DataUtils.BarInfoMenuTreeItem(item);
                                }
                            } else if ("p5".equals(id)) {
                                if (activeMediaItem != null && activeMediaItem.type == 1) {
                                    baseItem = new DataUtils.BarInfoMenuTreeItem(item);
                                }
                            } else if ("p6".equals(id)) {
                                if (activeMediaItem != null && activeMediaItem.type == 1) {
                                    baseItem = new DataUtils.BarInfoMenuTreeItem(item);
                                }
                            } else if ("p12".equals(id)) {
                                baseItem = new DataUtils.BarInfoMenuTreeItem(item);
                            } else if ("p13".equals(id)) {
                                baseItem = new DataUtils.BarInfoMenuTreeItem(item);
                            } else if ("p17".equals(id)) {
                                if (activeMediaItem != null && activeMediaItem.type != 1) {
                                    baseItem = new DataUtils.BarInfoMenuTreeItem(item);
                                }
                            } else {
                                baseItem = new DataUtils.BarInfoMenuTreeItem(item);
                            }

                            // Children are built before the entry is added, so with showlevel 2
                            // they land in the list in its place.
                            if (baseItem != null) {
                                addMenuChildItem(baseItem, showLevel_1, list, funcItem);
                            }

                            // Subject-type entries get no icon.
                            if (showLevel_1 && baseItem != null) {
                                if (isTypeWithSubject(baseItem)) {
                                    baseItem.isShowIcon = false;
                                }

                                // datasource and showlevel are copied so openItem can route clicks
                                // on the entry.
                                if (funcItem != null) {
                                    baseItem.datasource = funcItem.datasource;
                                    baseItem.showlevel = funcItem.showlevel;
                                }
                                list.add(baseItem);
                            }

                        }
                    }
                    LogHelper.i(TAG + " getPfbarDataList list:" + list.size());
                    // Returned even when empty.
                    return list;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    // 头尾自定义菜单
    @Override
    public void getMenuList(boolean isFresh) {
        // Builds the playbar menu for the active item from online content, else from the
        // configured sVodInfoMenu, else from local defaults, and shows it as a type 4 tab.
        LogHelper.i(TAG + " getMenuList isFresh:" + isFresh);
        // raw always takes sVodInfoMenu, which may be null.
        List<Item> raw = null;
        if (raw == null && BusinessConfig.sVodInfoMenu != null) {
            raw = BusinessConfig.sVodInfoMenu;
        }

        List<BaseItem> list = new ArrayList<BaseItem>();
        List<BaseItem> filterlist = new ArrayList<BaseItem>();
        boolean hasOnlineMenuList = false;
        // Online content wins whenever it has at least one entry.
        List<BaseItem> baseItems = addOnlineMenuList();
        if (baseItems != null && baseItems.size() > 0) {
            hasOnlineMenuList = true;
            list.addAll(baseItems);
        }
        // Entries of type 2 are kept out of the subject list; the combined list keeps all of them.
        if (hasOnlineMenuList) {
            for (BaseItem baseItem : list) {
                if (!(baseItem instanceof DataUtils.BarInfoMenuTreeItem) || !(((DataUtils.BarInfoMenuTreeItem) baseItem).type == 2)) {
                    filterlist.add(baseItem);
                }
            }

            // The nav position is saved before the tab is replaced.
            saveToNavStack();

            activeTreeItem = new BaseTreeItem();
            activeTreeItem.type = 4;
            if (activeMediaItem != null) {
                // Series use the episode's videoName when known, else the program name; single
                // items use the item name.
                activeTreeItem.name = activeMediaItem.seriesTotal > 1 ? (((DataUtils.HomedMediaItem) activeMediaItem).videoName != null ? activeMediaItem.videoName : ((DataUtils.HomedMediaItem) activeMediaItem).program.name) : activeMediaItem.name;
            }

            // No refresh is queued in this branch unless isFresh is set.
            currentSubjectList = filterlist;
            currentTreeItemList = null;
            currentCombinedList = new ArrayList<BaseItem>();
            currentCombinedList.addAll(list);

        } else {
            // Configured menus copy type and name into new Items, and type 1 entries get the local
            // play-mode children.
            if (raw != null) {
                for (Item item : raw) {
                    // Copies are made so renames on the rows do not change the configuration.
                    DataUtils.BarInfoMenuTreeItem barInfoMenuTreeItem = new DataUtils.BarInfoMenuTreeItem(new Item(item.type, item.name));
                    // Only type 1 entries get children here.
                    if (item.type == 1) {
                        addMenuChildItem(barInfoMenuTreeItem);
                    }
                    list.add(barInfoMenuTreeItem);
                }

                for (BaseItem baseItem : list) {
                    if (!(baseItem instanceof DataUtils.BarInfoMenuTreeItem) || !(((DataUtils.BarInfoMenuTreeItem) baseItem).type == 2)) {
                        filterlist.add(baseItem);
                    }
                }

                saveToNavStack();

                activeTreeItem = new BaseTreeItem();
                activeTreeItem.type = 4;
                if (activeMediaItem != null) {
                    // This branch names series by the program name, not videoName.
                    activeTreeItem.name = activeMediaItem.seriesTotal > 1 ? ((DataUtils.HomedMediaItem) activeMediaItem).program.name : activeMediaItem.name;
                }

                currentSubjectSelectedItem = null;
                currentCombinedSelectedItem = null;
                // The subject list is the full list here, including type 2 entries, while
                // filterlist is built and then not assigned.
                currentSubjectList = list;
                currentTreeItemList = null;
                currentCombinedList = new ArrayList<BaseItem>();
                currentCombinedList.addAll(list);

                // Sent unconditionally here; with isFresh it is sent again below.
                uiHandler.sendEmptyMessage(MSG_MEDIA_LIST_UPDATE);
            } else {
                // No online or configured menu: the fixed local menu for the active item is used.
                loadLocalChildL1Data(list);
                for (BaseItem baseItem : list) {
                    if (!(baseItem instanceof DataUtils.BarInfoMenuTreeItem) || !(((DataUtils.BarInfoMenuTreeItem) baseItem).type == 2)) {
                        filterlist.add(baseItem);
                    }
                }

                saveToNavStack();

                activeTreeItem = new BaseTreeItem();
                activeTreeItem.type = 4;
                if (activeMediaItem != null) {
                    activeTreeItem.name = activeMediaItem.seriesTotal > 1 ? (((DataUtils.HomedMediaItem) activeMediaItem).videoName != null ? activeMediaItem.videoName : ((DataUtils.HomedMediaItem) activeMediaItem).program.name) : activeMediaItem.name;
                }

                currentSubjectList = filterlist;
                currentTreeItemList = null;
                currentCombinedList = new ArrayList<BaseItem>();
                currentCombinedList.addAll(list);

            }
        }


        // isFresh asks for a refresh after the lists are in place.
        if (isFresh) {
            uiHandler.sendEmptyMessage(MSG_MEDIA_LIST_UPDATE);
        }

    }

    /**
     * Local children only; no flat list is extended.
     */
    private void addMenuChildItem(BaseMediaItem baseItem) {
        addMenuChildItem(baseItem, true, null, null);

    }

	/**
	 * Fills baseItem.relatedPersons with its children: server items when datasource is 1 with
	 * data, the f1–f4 sub-functions when datasource is 1 without data, or local defaults
	 * otherwise.
	 */
	private void addMenuChildItem(BaseMediaItem baseItem, boolean showLevel_1, List<BaseItem> list, RespMediaRelatedExtentContent.FuncItem funcItem) {
		if (funcItem != null) {

			Map<String, RespMediaRelatedExtentContent.FuncItem> subfunction = funcItem.subfunction; // 子功能
			// datasource 1 means the second level comes from the server response; any other value
			// uses local data.
			int datasource = funcItem.datasource; // 二级页面数据源：1、来自接口返回的数据，其他为本地数据
			LogHelper.i(TAG + " addMenuChildItem datasource :" + datasource);
			// With server items, each becomes a menu row whose id is the server id and whose
			// parent is baseItem.
			if (datasource == 1){
				// data != null，表示页面由data里返回的结果展示

				if (funcItem != null && funcItem.data != null && funcItem.data.size() > 0) {
					List<BaseItem> items = new ArrayList<BaseItem>();
					for (RespMediaRelatedExtentContent.Item item : funcItem.data) {
						BaseMediaItem barMenuItem = new DataUtils.BarInfoMenuTreeItem(new Item(item.type, item.name));
						barMenuItem.id = item.id;
						barMenuItem.parentBaseItem = baseItem;
						// Subject-type children show an icon.
						if (isTypeWithSubject(barMenuItem)) {
							barMenuItem.isShowIcon = true;
						}
						items.add(barMenuItem);
					}
					// info shows the count, for example "3个" for three children.
					baseItem.relatedPersons = items;
					baseItem.info = items.size() + "个";

					// Hidden first-level entries have their children listed in their place.
					if (!showLevel_1) {
						if (list != null) {
							list.addAll(items);
						}
					}

				} else {

					// No data and no sub-functions leave the entry without children.
					if (subfunction == null) {
						return;
					}

					List<BaseItem> items = new ArrayList<BaseItem>();
					// Sub-functions are built in order; only f1, f2, f3 and f4 are recognised,
					// others are skipped.
					String[] sub_ids = funcItem.getOrderedFuncIds(subfunction);

					if (sub_ids != null) {
						for(String id : sub_ids){
							// sub_funcItem must exist for each listed id, since its name is read.
							RespMediaRelatedExtentContent.FuncItem sub_funcItem = subfunction.get(id);
							DataUtils.BarInfoMenuTreeItem barMenuItem = null;
							// f1: 从头看
							if ("f1".equals(id))
							{
								// f1 is a type 1 row and f2 a type 30 row; a missing name falls
								// back to the built-in label.
								barMenuItem = new DataUtils.BarInfoMenuTreeItem(new Item(1, !TextUtils.isEmpty(sub_funcItem.name) ? sub_funcItem.name : "从头看"));// 播放模式
								barMenuItem.parentBaseItem = baseItem;
								items.add(barMenuItem);
							}else if ("f2".equals(id)){
								// f2: 预览看
								barMenuItem = new DataUtils.BarInfoMenuTreeItem(new Item(30, !TextUtils.isEmpty(sub_funcItem.name) ? sub_funcItem.name : "预览看"));// 播放模式
								barMenuItem.parentBaseItem = baseItem;
								items.add(barMenuItem);
							}else if ("f3".equals(id)){
								// f3: 1.5倍速
								Item item = new Item(0, !TextUtils.isEmpty(sub_funcItem.name) ? sub_funcItem.name : "1.5倍数看");// 1.5倍数看
								// Speeds are stored as text in url: String.valueOf(1.5f) gives
								// "1.5" and String.valueOf(2f) gives "2.0".
								item.url = String.valueOf(1.5f);
								barMenuItem = new DataUtils.BarInfoMenuTreeItem(item);// 播放模式
								barMenuItem.parentBaseItem = baseItem;
								items.add(barMenuItem);
							}else if ("f4".equals(id)){
								// f4: 2倍速
								Item item = new Item(0, !TextUtils.isEmpty(sub_funcItem.name) ? sub_funcItem.name : "2倍数看");// 2倍数看
								item.url = String.valueOf(2f);
								barMenuItem = new DataUtils.BarInfoMenuTreeItem(item);// 播放模式
								barMenuItem.parentBaseItem = baseItem;
								items.add(barMenuItem);
							}
							// Written on every pass, so the final list is in place after the loop;
							// info is only set once there is a child.
							baseItem.relatedPersons = items;
							if (items.size() > 0) {
								baseItem.info = items.size() + "个";
							}

						}

						// Hidden entries contribute their children to the flat list.
						if (!showLevel_1 && list != null) {
							list.addAll(items);
						}
					}
				}
			}else{
				LogHelper.i(TAG + " addMenuChildItem is local data--0");
				//is local data
				loadLocalChildL2Data(baseItem,  showLevel_1,  list);
			}
		}else{
			LogHelper.i(TAG + " addMenuChildItem is local data--1");
			//is local data
			loadLocalChildL2Data(baseItem,  showLevel_1,  list);
		}
	}

	/**
	 * 加载第一级本地子项目
	 * @param list
	 */
	private void loadLocalChildL1Data(List<BaseItem> list) {

		// Builds the fixed local playbar menu for the active item; nothing is added when there is
		// none.
		if (activeMediaItem != null) {

			if (activeMediaItem instanceof DataUtils.HomedMediaItem) {
				DataUtils.HomedMediaItem hi = (DataUtils.HomedMediaItem) activeMediaItem;

				// The start-over entry gets the local play-mode and speed children.
				DataUtils.BarInfoMenuTreeItem begin_play = new DataUtils.BarInfoMenuTreeItem(new Item(1, "从头看"));// 播放模式
				addMenuChildItem(begin_play);
				list.add(begin_play);

				int type = hi.type;
				String providerId = hi.providerid;
				// One provider id adds two membership entries.
				boolean isTencent = "tencent".equals(providerId);

				LogHelper.i(TAG + " loadChildL1Data type:" + type + " ,isTencent:"+ isTencent + " ,providerId:" + providerId);

				if (isTencent) {
					list.add(new DataUtils.BarInfoMenuTreeItem(new Item(53, "开通会员")));// 开通会员
					list.add(new DataUtils.BarInfoMenuTreeItem(new Item(54, "会员续费")));// 会员续费
				}

				// Channels, type 1, get a different label for the favourite entry.
				list.add(new DataUtils.BarInfoMenuTreeItem(new Item(4, type != 1 ? "收藏" : "喜爱")));// 喜爱
				DataUtils.BarInfoMenuTreeItem video_rate = new DataUtils.BarInfoMenuTreeItem(new Item(11, "画质"));
				addMenuChildItem(video_rate);
				list.add(video_rate);// 画质
				list.add(new DataUtils.BarInfoMenuTreeItem(new Item(34, "点赞")));// 点赞

				list.add(new DataUtils.BarInfoMenuTreeItem(new Item(3, "推荐")));// 推荐
				list.add(new DataUtils.BarInfoMenuTreeItem(new Item(5, "搜索")));// 搜索

				list.add(new DataUtils.BarInfoMenuTreeItem(new Item(12, "跳过片头片尾")));
				DataUtils.BarInfoMenuTreeItem video_ratto = new DataUtils.BarInfoMenuTreeItem(new Item(6, "画面比例"));
				addMenuChildItem(video_ratto);
				list.add(video_ratto);// 视频宽高比例

				// Channels also get channel-list and program-list entries; series with more than
				// one episode get an episode entry.
				if (type == 1) {
					list.add(new DataUtils.BarInfoMenuTreeItem(new Item(7, "频道列表")));// 频道列表
					list.add(new DataUtils.BarInfoMenuTreeItem(new Item(22, "节目列表")));// 节目列表
				}

				if (activeMediaItem != null  && activeMediaItem.seriesTotal > 1) {
					// 当有序列时才有选集看菜单项
					list.add(new DataUtils.BarInfoMenuTreeItem(new Item(2, "选集看")));// 选集观看
				}

			}
		} else {
			LogHelper.i(TAG + " activeMediaItem is null");
		}
	}

	/**
	 * 加载第二级本地子项目 list
	 * @param baseItem
	 * @param showLevel_1
	 * @param list
	 */
	private void loadLocalChildL2Data(BaseMediaItem baseItem, boolean showLevel_1, List<BaseItem> list) {
		// Local children by menu type: 1 for play modes and speeds, 6 for aspect ratios, 11 for
		// picture quality; other types get none.
		if (baseItem.type == 1) {
			List<BaseItem> items2 = new ArrayList<>();
			DataUtils.BarInfoMenuTreeItem barInfoMenu01 = new DataUtils.BarInfoMenuTreeItem(new Item(1, "从头看"));
			barInfoMenu01.parentBaseItem = baseItem;
			items2.add(barInfoMenu01);// 播放模式
			DataUtils.BarInfoMenuTreeItem barInfoMenu03 = new DataUtils.BarInfoMenuTreeItem(new Item(30, "预览看"));
			barInfoMenu03.parentBaseItem = baseItem;
			items2.add(barInfoMenu03); // 播放模式

			// Speed rows carry the speed as text in url, "1.5" here.
			Item item = new Item(0, "1.5倍数看");
			item.url = String.valueOf(1.5f); // for speed
			DataUtils.BarInfoMenuTreeItem play_rate_15 = new DataUtils.BarInfoMenuTreeItem(item);
			play_rate_15.parentBaseItem = baseItem;
			items2.add(play_rate_15); // 播放速度

			Item item2 = new Item(0, "2倍数看");
			item2.url = String.valueOf(2f); // for speed
			DataUtils.BarInfoMenuTreeItem play_rate_2 = new DataUtils.BarInfoMenuTreeItem(item2);
			play_rate_2.parentBaseItem = baseItem;
			items2.add(play_rate_2); // 播放速度
			// Type 1 children are not added to the flat list, even when the entry itself is
			// hidden.
			baseItem.relatedPersons = items2;
			baseItem.info = items2.size() + "个";
		}else if (baseItem.type == 6) {
			List<BaseItem> items3 = new ArrayList<>();

			// Only DVB players get the full-screen option, listed first.
			if (HomedDataManager.isDvbPlayer()){
				DataUtils.BarInfoMenuTreeItem barInfoMenuItem_00 = new DataUtils.BarInfoMenuTreeItem(
						new Item(0, StringConfig.sVodPfFullScreen));
				barInfoMenuItem_00.parentBaseItem = baseItem;
				items3.add(barInfoMenuItem_00);
			}

			// Aspect rows use fixed negative type ids −1, −2 and −3 to tell them apart.
			DataUtils.BarInfoMenuTreeItem barInfoMenuItem_0 = new DataUtils.BarInfoMenuTreeItem(
					new Item(-1, StringConfig.sVodPfAuto));
			barInfoMenuItem_0.parentBaseItem = baseItem;
			items3.add(barInfoMenuItem_0);
			DataUtils.BarInfoMenuTreeItem barInfoMenuItem_1 = new DataUtils.BarInfoMenuTreeItem(
					new Item(-2, "4：3"));
			barInfoMenuItem_1.parentBaseItem = baseItem;
			items3.add(barInfoMenuItem_1);
			DataUtils.BarInfoMenuTreeItem barInfoMenuItem_2 = new DataUtils.BarInfoMenuTreeItem(
					new Item(-3, "16：9"));
			barInfoMenuItem_2.parentBaseItem = baseItem;
			items3.add(barInfoMenuItem_2);
			baseItem.relatedPersons = items3;
			baseItem.info = items3.size() + "个";

			// Hidden entries contribute their children to the flat list.
			if (!showLevel_1 && list != null) {
				list.addAll(items3);
			}
		}else if (baseItem.type == 11) {
			List<BaseItem> items4 = new ArrayList<>();

			// The original-quality row always comes first with type 0.
			items4.add(new DataUtils.BarInfoMenuTreeItem(
					new Item(0, StringConfig.sVodDetailOriginal)));

			// Quality rows get ids −1, −2, … in rate-list order, skipping "org". Example: ["org",
			// "hd", "sd"] gives hd at −1 and sd at −2.
			int id = 0;
			if (activeMediaItem instanceof DataUtils.HomedMediaItem) {
				DataUtils.HomedMediaItem hi = (DataUtils.HomedMediaItem) activeMediaItem;
				if (hi.rateList != null) {
					for (String rate : hi.rateList) {
						// "org" is covered by the original-quality row above.
						if ("org".equals(rate)) {
							continue;
						}
						--id;
						Item item = new Item(id, toRateName(rate));
						item.url = rate;
						DataUtils.BarInfoMenuTreeItem barInfoMenuItem_VQ = new DataUtils.BarInfoMenuTreeItem(
								item);
						barInfoMenuItem_VQ.parentBaseItem = baseItem;
						items4.add(barInfoMenuItem_VQ);
					}
				}
			}

			// info shows the count including the original row.
			baseItem.relatedPersons = items4;
			baseItem.info = items4.size() + "个";

			if (!showLevel_1 && list != null) {
				list.addAll(items4);
			}
		}
	}

	/**
	 * Maps the four known rate codes to display names; any other code is shown as it is.
	 */
	private String toRateName(String rate) {

		String result = rate;

		if ("shd".equals(rate)) {
			return StringConfig.sVodDetailSHD;
		}
		if ("hd".equals(rate)) {
			return StringConfig.sVodDetailHD;
		}
		if ("sd".equals(rate)) {
			return StringConfig.sVodDetailSD;
		}
		if ("ld".equals(rate)) {
			return StringConfig.sVodDetailLD;
		}

		return result;
	}

	/**
	 * 显示剧集列表
	 * 
	 * @param hi
	 */
	@Override
	public void showSeriesList(final DataUtils.HomedMediaItem hi) {
		// Builds the list and refreshes the screen.
		showSeriesList(hi, true);
	}

	/**
	 * Shows the episodes of a series as a tab; without loaded series info it fetches it first and
	 * comes back here from the response.
	 */
	@Override
	public void showSeriesList(final DataUtils.HomedMediaItem hi, boolean isFreshList) {
		LogHelper.i(TAG + " showSeriesList hi.name:" + hi.name + " ,isFreshList:" + isFreshList + ",currentSubjectList:" + currentSubjectList);
		// video_list is required; null info or null videos go to getSeriesInfo.
		if (hi.seriesInfo != null && hi.seriesInfo.video_list != null) {

			// 保存当前导航位置
			saveToNavStack();

			// The previous tab's children are carried over to the series tab.
			BaseTreeItem tempTreeItem = activeTreeItem;
			activeTreeItem = new BaseTreeItem();
			activeTreeItem.name = hi.seriesInfo.series_name;

			currentTreeItemList = null;
			currentSubjectSelectedItem = null;
			// idx_type 1 gives a type 1 tab, which names rows by episode number.
			activeTreeItem.type = hi.program.idx_type == 1 ? 1 : 0;
			activeTreeItem.children = tempTreeItem.children;

			// Series recommendations, when present, replace the subject list; otherwise the
			// carried-over children are appended to the existing subject list.
			List<BaseItem> baseItems = addSeriesCommends();

			if (baseItems != null && baseItems.size() > 0 && activeTreeItem.children != null) {
				currentSubjectList = new ArrayList<>();
				currentSubjectList.addAll(baseItems);
			}else if (currentSubjectList != null && currentSubjectList.size() > 0 && activeTreeItem.children != null) {
				// Appending adds to the existing list object rather than replacing it.
				currentSubjectList.addAll(activeTreeItem.children);
			}

			currentCombinedList = new ArrayList<>();

			// 使用接口提供的数据
			List<Program> list = DetailUtils.toProgramList(hi.seriesInfo, String.valueOf(hi.program.series_id));
			// Every episode gets the series' count and current index, the parent's template and
			// rates, and extType 1 so setActiveMediaItem accepts it only in the new UI.
			for (Program p : list) {
				p.series_num = hi.seriesInfo.series_num;
				p.current_idx = hi.seriesInfo.current_idx;
				DataUtils.HomedMediaItem item = new DataUtils.HomedMediaItem(p);
				// Type 1 tabs name rows by episode number; other tabs use the program name and put
				// the episode label in info.
				item.name = DataUtils.getDisplayName(item.program.series_idx);
				item.templateConfig = hi.templateConfig;
				item.rateList = hi.rateList;
				item.extType = 1;
				if (activeTreeItem.type != 1) {
					item.name = item.program.name;
					item.info = DataUtils.getDisplayName(hi.program, item.program.series_idx);
				}
				currentCombinedList.add(item);

				// In the new UI the active episode is found by id or videoId; in the old UI by
				// videoId only.
				if(BusinessConfig.sAppUINewPerform){
					LogHelper.i(TAG + " showSeriesList activeMediaItem before:" + (activeMediaItem != null ? activeMediaItem.name + "---" + activeMediaItem.id + "---" + activeMediaItem.videoId : null));

					if(activeMediaItem != null && ((activeMediaItem.id != null && activeMediaItem.id.equals(item.id)) || (activeMediaItem.videoId != null && activeMediaItem.videoId.equals(item.id)))){
						selectedMediaItem = item;
						
						// Select mode 0 swaps activeMediaItem for the list row and copies playback
						// fields from the parent, without starting a new play.
						if(BusinessConfig.sListSelectModeInAppUINewPerform == 0){
							activeMediaItem = item;
							activeMediaItem.id = item.id;
							activeMediaItem.seriesId = item.seriesId;
							activeMediaItem.videoId = item.id;
							activeMediaItem.iframe_url = hi.iframe_url;
							activeMediaItem.actors = hi.actors;
							activeMediaItem.actorid = hi.actorid;
							activeMediaItem.my_praise_record = hi.my_praise_record;
							activeMediaItem.historyBreakPoint = hi.historyBreakPoint;

							if(activeMediaItem instanceof DataUtils.HomedMediaItem){
								((DataUtils.HomedMediaItem)activeMediaItem).mRelatedExtentContent = hi.mRelatedExtentContent; //panel setup
							}
						}
					}
				}else{
					if(activeMediaItem != null && activeMediaItem.videoId != null && activeMediaItem.videoId.equals(item.id)){
						selectedMediaItem = item;
					}						
				}
			}

			// The new UI keeps this list for isLastIndexInSeriesList.
			if(BusinessConfig.sAppUINewPerform){
				currentSeriesList = currentCombinedList;
			}
		
			// Select mode 1 picks the parent's videoId when nothing matched yet, then plays the
			// selection through setActiveMediaItem.
			if(BusinessConfig.sListSelectModeInAppUINewPerform == 1){
				for (BaseItem item : currentCombinedList) {
					if(selectedMediaItem == null){
						if (hi.videoId != null && hi.videoId.equals(item.id)) {
							selectedMediaItem = (BaseMediaItem) item;
						}
					}
				}
				
				if(selectedMediaItem != null){
					setActiveMediaItem(selectedMediaItem);
				}
			}
			
			// The selection carries over from earlier calls when no episode matched this time.
			currentCombinedSelectedItem = selectedMediaItem;
			LogHelper.i(TAG + " showSeriesList activeMediaItem:" + ( activeMediaItem != null ? activeMediaItem.name : null) + ",sListSelectModeInAppUINewPerform:"+ BusinessConfig.sListSelectModeInAppUINewPerform );
			// isFreshList false builds the lists without queuing a refresh.
			if (isFreshList){
				uiHandler.sendEmptyMessage(MSG_MEDIA_LIST_UPDATE);
			}

		} else {
			// The response calls showSeriesList again once info is loaded, always with a refresh.
			getSeriesInfo(hi);
		}
	}


	/**
	 * Reports whether an episode is the last one: first by position in currentSeriesList,
	 * otherwise by id in the series info. Not found gives false.
	 */
	@Override
	public boolean isLastIndexInSeriesList(BaseItem mediaItem){
		boolean isLastIndex = false;
		int index = 0;
		if (mediaItem instanceof DataUtils.HomedMediaItem){
			DataUtils.HomedMediaItem  hi = (DataUtils.HomedMediaItem) mediaItem;

			if (currentSeriesList != null && currentSeriesList.size() > 0){
				// indexOf here compares rows; an episode object not in the list gives −1 and
				// false.
				index = currentSeriesList.indexOf(hi);
				if (index >= 0 && index < (currentSeriesList.size() - 1)){
					isLastIndex = false;
				}else if (index == (currentSeriesList.size() - 1)){
					isLastIndex = true;
				}
			}else if (hi.seriesInfo != null && hi.seriesInfo.video_list.size() > 0){
				// Example: 10 episodes with the item at position 9 gives true; at position 3 gives
				// false.
				List<Program> list = DetailUtils.toProgramList(hi.seriesInfo, String.valueOf(hi.program.series_id));
				for (int i = 0; i < list.size(); i++){
					if (hi.id.equals(String.valueOf(list.get(i).id))){
						index = i;
						if (index >= 0 && index < (list.size() - 1)){
							isLastIndex = false;
						}else if (index == (list.size() - 1)){
							isLastIndex = true;
						}
						break;
					}
				}
			}
		}

		LogHelper.i(TAG + " isLastIndexInSeriesList isLastIndex:" + isLastIndex + " ,index :" + index );

		return isLastIndex;
	}

	/**
	 * Fetches the series info for an item's series and, on success, stores it on the item and
	 * shows the episodes.
	 */
	private void getSeriesInfo(final DataUtils.HomedMediaItem hi){
		final Program program = hi.program;
		sHelper.setRootUrl(HomedAPI.MEDIA_SERIES_GET_INFO);
		RequestParams requestParams = new RequestParams();
		HomedDataManager.fillCommonParams(requestParams);

		// Page 1 with up to sSeriesInfoReqMaxNum episodes, in ascending order.
		requestParams.put("seriesid", String.valueOf(program.series_id));
		requestParams.put("pageidx", "1");
		requestParams.put("pagenum", "" + BusinessConfig.sSeriesInfoReqMaxNum);
		requestParams.put("isdesc", "0");

		// idx_type 2 and 3 also send asc 0.
		if(program.idx_type == 2 || program.idx_type == 3){
			requestParams.put("asc", "0");// idx_type 为2和3时需要携带asc参数
		}

		sHelper.callServiceAsync(StbApp.sApp, requestParams, SeriesInfo.class, new ServiceHelper.ResponseHandlerT<SeriesInfo>() {

            @Override
            public void onResponse(boolean success, SeriesInfo result) {
				Log.d(TAG,"getSeriesInfo result = "+result);
				// Failures and empty series do nothing, so the screen stays as it was.
				if (success && result != null && result.ret == 0 && result.video_list != null && result.video_list.size() > 0){
                    hi.seriesInfo = result;

					if (BusinessConfig.sAppUINewPerform) {
						// In the new UI a series head resumes at the last viewed episode, or the
						// first when that index has no video.
						if (program.id == program.series_id){
							String seriesIdx = result.last_viewed_idx;
							Video video = result.getVideoBy(seriesIdx);
							Log.d(TAG,"getSeriesInfo last_viewed_idx = "+result.last_viewed_idx);
							if (video == null)
								video = result.video_list.get(0);
							hi.videoId = video.video_id;
						}
					}
					// Calls back into showSeriesList, which now takes the info-present branch.
					showSeriesList(hi);
                }
            }
        });
	}

    /**
     * Lists the home's users under the clicked menu tab, selecting the logged-in one; without
     * users nothing changes.
     */
    private void showUserList(MenuTreeItem mi) {
        if (StbApp.sHome == null || StbApp.sHome.user_list == null || StbApp.sHome.user_list.size() <= 0) {
            return;
        }
        saveToNavStack();
        // The menu item itself becomes both the active tab and the only tab.
        activeTreeItem = mi;
        currentTreeItemList = new ArrayList<>();
        currentTreeItemList.add(mi);

        currentCombinedList = new ArrayList<>();
        for (User u : StbApp.sHome.user_list) {
            HomedUserItem i = new HomedUserItem(u);
            currentCombinedList.add(i);
            // Selection is by user id against the current login.
            if (StbApp.isLogin() && StbApp.currentLogin.user_id == i.user.user_id) {
                selectedMediaItem = i;
            }
        }
        uiHandler.sendEmptyMessage(MSG_MEDIA_LIST_UPDATE);
    }

    /**
     * Requests related series for the active item and shows them as a recommendation list.
     */
    private void requestRelatedSeries(final BaseMediaItem item) {
        // A request already in flight makes this call return.
        if (isUpdateRelatedSeries) {
            return;
        }
        isUpdateRelatedSeries = true;
        String url = MEDIA_EVENT_RELATED_GET_LIST;
        RequestParams params = HomedDataManager.getRequestParams();
        // With a seriesId the request asks by series, otherwise by the active item's videoId;
        // activeMediaItem must be set.
        if (activeMediaItem != null && activeMediaItem.seriesId != null) {
            params.put("seriesid", activeMediaItem.seriesId);
        } else {
            params.put("eventid", activeMediaItem.videoId);
        }
        params.put("isdesc", "0");
        params.put("priorityset", "0");
        sHelper.setRootUrl(url);
        sHelper.setHeaders(StbApp.sApp.getCacheHeader());
        sHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
        sHelper.callServiceAsync(getActivity(), params, RespProgramList.class, new ServiceHelper.ResponseHandlerT<RespProgramList>() {
            @Override
            public void onResponse(boolean success, RespProgramList result) {
                // Cleared before anything else, so failures do not block the next request.
                isUpdateRelatedSeries = false;
                if (success && result != null && result.list != null && result.list.size() > 0) {
                    processRelatedSeries(result, item);
                }
            }
        });
    }

    /**
     * Replaces the screen with the related series as a type 2 tab, reports
     * MSG_RECOMMEND_LIST_UPDATE and queues a refresh.
     */
    private void processRelatedSeries(RespProgramList result, BaseMediaItem item) {
        saveToNavStack();
        activeTreeItem = new BaseTreeItem();
        activeTreeItem.type = 2;
        activeTreeItem.name = item.name;
        if (activeTreeItem.children != null && activeTreeItem.children.size() > 0) {
            currentSubjectList = new ArrayList<>(activeTreeItem.children);
        }
        currentTreeItemList = null;
        currentCombinedSelectedItem = null;
        // Only playable items are listed.
        List<BaseMediaItem> list = DataUtils.toMediaList(result.list);
        currentMediaList = DataUtils.filterPlayableMedia(list);
        currentCombinedList = new ArrayList<>();
        currentCombinedList.addAll(currentMediaList);
        // The callback hears the recommendation update before the refresh is queued.
        if (dataProviderCallback != null) {
            dataProviderCallback.onDataMessage(IDataProviderCallback.MSG_RECOMMEND_LIST_UPDATE);
        }
        uiHandler.sendEmptyMessage(MSG_MEDIA_LIST_UPDATE);
    }

     /**
      * Loads a series hotspot's episodes by seriesId through a separate helper, caches them under
      * the item id, and shows them when isFresh is set.
      */
     public void getSeriesEventList_2(BaseMediaItem item,final String subId, final boolean isFresh) {
        if (item instanceof DataUtils.HomedMediaItem) {
            // Shares its guard with getSeriesEventList, so only one of the two can be in flight.
            if (isUpdatingSereisEvents) {
                return;
            }
            isUpdatingSereisEvents = true;
            final BaseMediaItem baseItem = item;
            String url = MEDIA_EVENT_RELATED_GET_LIST;
            RequestParams req = HomedDataManager.getRequestParams();
            Log.d(TAG, "getSeriesEventList_2 item.seriesId:" + item.seriesId);
            req.put("seriesid", item.seriesId);
            req.put("isdesc", "0");
            req.put("priorityset", "1");
            // ServiceHelper.getHelper gives the helper used here instead of the fragment's shared
            // one.
            ServiceHelper sh = ServiceHelper.getHelper();
            sh.setRootUrl(url);
            sh.setSerializerType(ServiceHelper.SerializerType.JSON);
            sh.callServiceAsync(StbApp.sApp, req, RespProgramList.class, new ServiceHelper.ResponseHandlerT<RespProgramList>() {
                @Override
                public void onResponse(boolean success, final RespProgramList result) {
                    isUpdatingSereisEvents = false;
                    try {
                        Log.d(TAG, "getSeriesEventList_2 result = " + result + " ,isFresh:" + isFresh);
                        if (result != null && result.isSuccess() && result.list != null && result.list.size() > 0) {
                            List<Program> programs = result.list;
                            List<BaseMediaItem> items = DataUtils.toMediaList(programs);
                            DataUtils.HomedMediaItem hi;
                            // seriesNum is the count returned, seriesTotal the server's total;
                            // both are copied to each child.
                            baseItem.seriesNum = result.list.size();
                            baseItem.seriesTotal = result.seriesTotal;
                            baseItem.relatedPersons = new ArrayList<>();
                            for (BaseMediaItem baseMediaItem : items) {
                                hi = (DataUtils.HomedMediaItem) baseMediaItem;
                                // Rows are named by episode index; when the parent's idxType is
                                // not 1 they use the program name with the episode label in info.
                                hi.name = DataUtils.getDisplayName(hi.program.idx);
                                hi.seriesNum = baseItem.seriesNum;
                                hi.seriesTotal = baseItem.seriesTotal;
                                hi.program.current_idx = result.current_idx;
                                hi.extType = 1;
                                // idxType comes from the parent item, as set by
                                // processHomedHotEvents.
                                if (baseItem.idxType != 1) {
                                    hi.name = hi.program.name;
                                    hi.info = DataUtils.getDisplayName(hi.program, hi.program.idx);
                                }
                                hi.parentBaseItem = baseItem;
                                baseItem.relatedPersons.add(hi);
                                Log.d(TAG, "getSeriesEventList_2 hi.name = "+hi.name+" ,item.idxType :" + item.idxType);
                            }
                            if (baseItem.relatedPersons != null && baseItem.relatedPersons.size() > 0) {//设置子集数量，显示时需要
                                // The parent shows a label such as "全部12个" for twelve children.
                                baseItem.info = "全部" + baseItem.relatedPersons.size() + "个";
                            }
                            if (seriesEventsMap != null) {
                                // Cached under the parent item's id so getHotSeriesEvents returns
                                // it next time.
                                seriesEventsMap.put(baseItem.id, baseItem.relatedPersons);
                            }
                            if (isFresh) {
                                showRelatedPersonsData(baseItem, 0);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

    }

    /**
     * Loads the events of a named series on a channel, taking the channel from the parent for
     * hotspots or from the item for channels; results are cached and optionally shown as for
     * getSeriesEventList_2.
     */
    public void getSeriesEventList(BaseMediaItem item, final String name, final boolean isFresh) {
        if (item instanceof DataUtils.HomedMediaItem) {
            if (isUpdatingSereisEvents) {
                return;
            }
            isUpdatingSereisEvents = true;
            final BaseMediaItem baseItem = item;
            String url = HomedAPI.MEDIA_SERIES_GET_EVENT_LIST;
            RequestParams req = HomedDataManager.getRequestParams();
            // A hotspot needs a parent, whose id is the channel.
            if (((DataUtils.HomedMediaItem) item).extType == 2) {
                req.put("chnlid", item.parentBaseItem.id);
            } else if (item.type == 1) {
                req.put("chnlid", item.id);
            }
            // The series is matched by name, first page of up to 100 events.
            req.put("name", name);
            req.put("topchnlflag", "0");
            req.put("pageidx", "1");
            req.put("pagenum", "100");
            req.put("isdesc", "0");
            ServiceHelper sh = ServiceHelper.getHelper();
            sh.setRootUrl(url);
            sh.setSerializerType(ServiceHelper.SerializerType.JSON);
            sh.callServiceAsync(StbApp.sApp, req, RespSeriesEventList.class, new ServiceHelper.ResponseHandlerT<RespSeriesEventList>() {
                @Override
                public void onResponse(boolean success, final RespSeriesEventList result) {
                    isUpdatingSereisEvents = false;
                    try {
                        Log.d(TAG, "getSeriesEventList result = " + result + " ,isFresh:" + isFresh);
                        if (result != null && result.isSuccess() && result.series_event != null
                                && result.series_event.size() > 0) {
                            RespSeriesEventList.SeriesEvent seriesEvent = result.series_event.get(0);
                            // Events are converted into programs before wrapping.
                            List<Program> programs = DetailUtils.changeEventLiteToProgram(result);
                            List<BaseMediaItem> items = DataUtils.toMediaList(programs);
                            DataUtils.HomedMediaItem hi;
                            // The parent takes idxType, count and total from the first series
                            // entry.
                            baseItem.idxType = seriesEvent.idx_type;
                            baseItem.seriesNum = (int) seriesEvent.series_num;
                            baseItem.seriesTotal = result.series_total;
                            baseItem.relatedPersons = new ArrayList<>();
                            for (BaseMediaItem baseMediaItem : items) {
                                hi = (DataUtils.HomedMediaItem) baseMediaItem;
                                hi.name = DataUtils.getDisplayName(hi.program.series_idx);
                                // Each row remembers the channel, which wrapBaseMediaItem uses for
                                // type 4 items.
                                hi.channelId = "" + seriesEvent.chnl_id;
                                hi.extType = 1;
                                if (baseItem.idxType != 1) {
                                    hi.name = hi.program.name;
                                    hi.info = DataUtils.getDisplayName(hi.program, hi.program.series_idx);
                                }
                                hi.parentBaseItem = baseItem;
                                baseItem.relatedPersons.add(hi);
                                Log.d(TAG, "getSeriesEventList hi.name = " + hi.name + " ,item.idxType :" + baseItem.idxType);
                            }
                            // The parent's seriesId is set from the response, for later favourite
                            // and praise calls.
                            baseItem.seriesId = String.valueOf(seriesEvent.series_id);
                            if (baseItem.relatedPersons != null && baseItem.relatedPersons.size() > 0) {//设置子集数量，显示时需要
                                baseItem.info = "全部" + baseItem.relatedPersons.size() + "个";
                            }
                            if (seriesEventsMap != null) {
                                seriesEventsMap.put(baseItem.id, baseItem.relatedPersons);
                            }
                            if (isFresh) {
                                showRelatedPersonsData(baseItem, 0);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Routes recommendation menus: type 3 by the active item, type 29 by user; others do nothing.
     */
    @Override
    public void showRecommends(BaseMediaItem item) {
        if (item instanceof DataUtils.BarInfoMenuTreeItem) {
            DataUtils.BarInfoMenuTreeItem item1 = (DataUtils.BarInfoMenuTreeItem) item;
                switch (item.type) {
                    case 3:
                        requestRecommendById(item1);
                        break;

                    case 29:
                        requestRecommendByUser(item1);
                        break;
                    default:
                        break;
                }
        }

    }

    private void requestSeriesSameData(final BaseMediaItem barInfoMenu) {
        String url = MEDIA_SERIES_SAME_LIST;
        RequestParams req = HomedDataManager.getRequestParams();
        req.put("id", activeMediaItem != null ? activeMediaItem.id : "");
        req.put("excludedid", "");
        sHelper.setRootUrl(url);
        sHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
        sHelper.callServiceAsync(StbApp.sApp, req, SeriesInfo.class, new ServiceHelper.ResponseHandlerT<SeriesInfo>() {
            @Override
            public void onResponse(boolean success, SeriesInfo result) {
                LogHelper.i(TAG + " requestRecommendById success :" + success + " ,result:" + result);
                try {
                    if (!success || result == null || result.ret != 0 || result.series_list == null
                            || result.series_list.size() <= 0) {
                        LogHelper.i(TAG + " list is null or size is 0");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Requests recommendations for the active item and shows them as a type 2 tab named after the
     * menu row.
     */
    private void requestRecommendById(final BaseMediaItem barInfoMenu) {
        String url = HomedAPI.RECOMMEND_GET_RECOMMEND_BY_ID;
        RequestParams req = HomedDataManager.getRequestParams();
        // An absent active item sends an empty id.
        req.put("id", activeMediaItem != null ? activeMediaItem.id : "");
        req.put("num", "" + BusinessConfig.sVodRecommendNum);
        req.put("isdesc", "0");
        req.put("postersize", PosterSizeConfig.mapReq(BusinessConfig.sListPosterDefaultImg));
        sHelper.setRootUrl(url);
        sHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
        sHelper.callServiceAsync(StbApp.sApp, req, RespRecommendList.class, new ServiceHelper.ResponseHandlerT<RespRecommendList>() {
            @Override
            public void onResponse(boolean success, RespRecommendList result) {
                LogHelper.i(TAG + " requestRecommendById success :" + success + " ,result:" + result);
                try {
                    // result is read after success is checked, and any exception is caught and
                    // printed below.
                    if (success && result.ret == 0) {
                        List<Program> list = result.getMergedList();
                        if (list != null && list.size() > 0) {

                            // The screen changes only when at least one program came back.
                            saveToNavStack();
                            activeTreeItem = new BaseTreeItem();
                            activeTreeItem.type = 2;
                            activeTreeItem.name = barInfoMenu.name;
                            if (activeTreeItem.children != null && activeTreeItem.children.size() > 0) {
                                currentSubjectList = new ArrayList<>(activeTreeItem.children);
                            }
                            currentTreeItemList = null;
                            currentCombinedSelectedItem = null;
                            List<BaseMediaItem> items = DataUtils.toMediaList(list);
                            // Only playable items are listed.
                            currentMediaList = DataUtils.filterPlayableMedia(items);
                            currentCombinedList = new ArrayList<>();
                            currentCombinedList.addAll(currentMediaList);
                            if (dataProviderCallback != null) {
                                dataProviderCallback.onDataMessage(IDataProviderCallback.MSG_RECOMMEND_LIST_UPDATE);
                            }
                            uiHandler.sendEmptyMessage(MSG_MEDIA_LIST_UPDATE);
                        } else {
                            LogHelper.i(TAG + " list is null or size is 0");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Requests recommendations for the current user and shows them like requestRecommendById.
     */
    private void requestRecommendByUser(final DataUtils.BarInfoMenuTreeItem barInfoMenu) {
        RequestParams req = HomedDataManager.getRequestParams();
        String url = HomedAPI.RECOMMEND_GET_RECOMMEND_BY_USER;
        req.put("num", "" + BusinessConfig.sVodRecommendNum);
        req.put("isdesc", "0");
        req.put("postersize", PosterSizeConfig.mapReq(BusinessConfig.sListPosterDefaultImg));
        sHelper.setRootUrl(url);
        sHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
        sHelper.callServiceAsync(StbApp.sApp, req, RespRecommendList2.class, new ServiceHelper.ResponseHandlerT<RespRecommendList2>() {
            @Override
            public void onResponse(boolean success, RespRecommendList2 result) {
                LogHelper.i(TAG + " requestRecommendByUser success :" + success + " ,result:" + result);
                try {
                    if (success && result.ret == 0) {
                        // This response type gives the list directly.
                        List<Program> list = result.recommend_list;
                        if (list != null && list.size() > 0) {

                            saveToNavStack();
                            activeTreeItem = new BaseTreeItem();
                            activeTreeItem.type = 2;
                            activeTreeItem.name = barInfoMenu.name;
                            if (activeTreeItem.children != null && activeTreeItem.children.size() > 0) {
                                currentSubjectList = new ArrayList<>(activeTreeItem.children);
                            }
                            currentTreeItemList = null;
                            currentCombinedSelectedItem = null;
                            List<BaseMediaItem> items = DataUtils.toMediaList(list);
                            currentMediaList = DataUtils.filterPlayableMedia(items);
                            currentCombinedList = new ArrayList<>();
                            currentCombinedList.addAll(currentMediaList);
                            if (dataProviderCallback != null) {
                                dataProviderCallback.onDataMessage(IDataProviderCallback.MSG_RECOMMEND_LIST_UPDATE);
                            }
                            uiHandler.sendEmptyMessage(MSG_MEDIA_LIST_UPDATE);
                        } else {
                            LogHelper.i(TAG + " list is null or size is 0");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

  /**
   * The host must be a VideoPortalActivity.
   */
  public VideoPortalActivity getVideoActivity() {
    return (VideoPortalActivity) getActivity();
  }


  /**
   * Key handling for the new UI. Configured key mappings run first; the switch either returns, or
   * breaks for left, right, rewind and fast-forward, which then open the bottom menu.
   */
  public boolean toDoNewKeycodeAction(int keyCode, KeyEvent event) {   //处理演示版新增遥控器事件
    // A mapped action consumes the key before any built-in handling.
    if (KeyConfigManager.get().executeMappedKeyAction(this, 0, event)) {
      LogHelper.i(TAG + " toDoNewKeycodeAction onKeyDown execute config event");
      return true;
    }
    VideoPortalActivity vp = getVideoActivity();
    FragmentHelper fHelper = vp.getFragmentHelper();
    switch (keyCode) {
      // Escape opens the portal home with the active tab id as focus_label; activeTreeItem must be
      // set.
      case KeyEvent.KEYCODE_ESCAPE: {
        Intent intent1 = EntryRouter.getHostedEntry("video_portal_home");
        intent1.putExtra("focus_label", activeTreeItem.id);
        intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent1);
        return true;
      }
      // Up and down are always consumed here.
      case KeyEvent.KEYCODE_DPAD_UP:
      case KeyEvent.KEYCODE_DPAD_DOWN:
        if (activeMediaItem != null && activeMediaItem instanceof DataUtils.HomedMediaItem) {
          DataUtils.HomedMediaItem hi = (DataUtils.HomedMediaItem) activeMediaItem;
          LogHelper.i(TAG + " toDoNewKeycodeAction content_type：" + hi.program.content_type);
          // For this content type, up and down switch item and show the "type_news" fragment.
          if (hi.program.content_type == 1104) {//新闻不能点播
            clearNavStack();
            changeMediaItem(keyCode == KeyEvent.KEYCODE_DPAD_DOWN ? 1 : -1);
            vp.getFragmentHelper().showFragment(vp.navId, "type_news", true);
            return true;
          }
        }
        // Without a visible fragment, up and down open the navigation fragment after clearing the
        // stack.
        if (fHelper.getCurrentFragment() == null) {
          clearNavStack();
          vp.reFreshActiveMediaName();
          vp.showFragment(vp.navId);
        }
        return true;
      // On a live item not already in time-shift, left and rewind start time-shift 'behind live'
      // and then fall through to the menu below.
      case KeyEvent.KEYCODE_DPAD_LEFT:
      case KeyEvent.KEYCODE_MEDIA_REWIND: {
        if (activeMediaItem != null && activeMediaItem.type == 1) {
          if (!isShiftMode) {
            startShiftPlay(false); // start shift
          }
        }
        break;
      }
      // Right and fast-forward only open the menu below.
      case KeyEvent.KEYCODE_DPAD_RIGHT:
      case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD: {
        break;
      }
      // Only handled with no fragment showing: unpurchased VOD opens payment, anything else
      // toggles pause.
      case KeyEvent.KEYCODE_ENTER:
      case KeyEvent.KEYCODE_DPAD_CENTER: {
        if (fHelper.getCurrentFragment() == null) {
          if (activeMediaItem != null && (activeMediaItem.type == 2
                  || activeMediaItem.type == 4) && activeMediaItem.is_purchased == 0) {
            vp.openPay(activeMediaItem);
          } else {
            vp.pause();
          }
          return true;
        }
        // With a fragment showing the fragment gets the key instead.
        return false;
      }

      // The system volume UI, when enabled, takes the key instead.
      case KeyEvent.KEYCODE_VOLUME_UP: {
        if (BusinessConfig.sUseSystemVolumeUI) // using android system volume ui
        {
          return false;
        }

        vp.getSettingManager().changeVolume(true);
        vp.reFreshPlayVolume(true);
        return true;
      }
      case KeyEvent.KEYCODE_VOLUME_DOWN: {
        if (BusinessConfig.sUseSystemVolumeUI) // using android system volume ui
        {
          return false;
        }

        vp.getSettingManager().changeVolume(false);
        vp.reFreshPlayVolume(false);
        return true;
      }


      // The mute state flips, and the play state and volume panel are refreshed 200 ms later.
      case KeyEvent.KEYCODE_MUTE:
      case KeyEvent.KEYCODE_VOLUME_MUTE: {
        if (BusinessConfig.sUseSystemVolumeUI) // using android system volume ui
        {
          return false;
        }
        vp.getSettingManager().changeMute(!vp.getSettingManager().getMute());
        // The refresh is delayed, giving the mute change time to take effect first.
        uiHandler.postDelayed(new Runnable() {  //延时刷新播放状态和音量界面
          @Override
          public void run() {
            vp.reFreshPlayState();
            BaseFragment fragment_vod = fHelper.getFragmentBy("NewVolumeFragment");
            if (fragment_vod != null && fragment_vod.isVisible()) {
              fragment_vod.updateDisplay();
            }
          }
        }, 200);
        return true;
      }
      // Menu hides a visible fragment; otherwise an episode tab with a nav history opens the
      // bottom menu, else the playbar menu is rebuilt and shown.
      case KeyEvent.KEYCODE_MENU: {
        BaseFragment currentFragment = fHelper.getCurrentFragment();
        if (currentFragment != null && currentFragment.isVisible()) {
          currentFragment.hideSelf();
        } else {
          // activeTreeItem must be set here.
          if (activeTreeItem.type == 1 && navStack != null && !navStack.isEmpty()) {
            currentSubjectSelectedItem = null;
            vp.showFragment("NewBottomMenuFragment");
          } else {
            getMenuList(true);
          }
        }
        return true;
      }
      // Channel keys switch channel only on the live tab and only with no fragment showing.
      case KeyEvent.KEYCODE_CHANNEL_UP:
      case KeyEvent.KEYCODE_CHANNEL_DOWN: {
        if (fHelper.getCurrentFragment() == null) {
          if (activeTreeItem instanceof DataUtils.HomedTreeItem) {
            DataUtils.HomedTreeItem treeItem = (DataUtils.HomedTreeItem) activeTreeItem;
            if (treeItem.programType.labelPosition == PortalConfig.labelLive) {
              changeMediaItem(keyCode == KeyEvent.KEYCODE_CHANNEL_DOWN ? 1 : -1);
              return true;
            }
          }
        }
        // Otherwise the key is not consumed.
        return false;
      }
      default:
        return false;
    }
    // 左右键及快进快退：弹出底部菜单
    if (activeMediaItem != null) {
      // Reached only from the left, right, rewind and fast-forward cases; an episode tab with
      // history opens the menu directly, otherwise the menu is rebuilt without a refresh and shown
      // focused on seeking.
      if (activeTreeItem.type == 1 && navStack != null && !navStack.isEmpty()) {
        currentSubjectSelectedItem = null;
        vp.showFragment("NewBottomMenuFragment");
      } else {
        getMenuList(false);
        fHelper.showFragment("NewBottomMenuFragment", "focusInSeek", true);
      }
    }
    // These keys are consumed even without an active item.
    return true;
  }

  //获取明星的相关作品
  private void getStarVideo(final BaseMediaItem item) {
    // Fetches a star's related works by lemma id and shows them as a type 2 tab with the first
    // selected.
    RequestParams requestParams = new RequestParams();
    sHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
    sHelper.setRootUrl(HomedAPI.BAIKE_GET_RELATED_WORK);
    // The cache is used only when API caching is enabled.
    if (BusinessConfig.sEnableAPICache) {
      sHelper.setUseCache(true);
    }

    // StbApp.currentLogin must be set, since its token is read.
    requestParams.put("accesstoken", StbApp.currentLogin.access_token);
    requestParams.put("lemmaid", item.id);

    requestParams.put("pageidx", "1");
    requestParams.put("pagenum", "100");

    sHelper.callServiceAsync(StbApp.sApp, requestParams, RespRelatedWorks.class,
            new ServiceHelper.ResponseHandlerT<RespRelatedWorks>() {
              @Override
              public void onResponse(boolean success, RespRelatedWorks result) {
                if (success && result != null && result.relatedWorks.size() > 0) {
                  Log.i(TAG, "relatedWorks size =" + result.relatedWorks.size());

                  // Scene tags for "S5" are applied to the works before they are shown.
                  StaticResources.processSceneTags("S5", result.relatedWorks);
                  saveToNavStack();

                  activeTreeItem = new BaseTreeItem();
                  activeTreeItem.type = 2;
                  activeTreeItem.name = item.name;
                  currentTreeItemList = null;
                  currentCombinedSelectedItem = null;
                  // Only playable works are listed.
                  List<BaseMediaItem> mediaList = DataUtils.toMediaList(result.relatedWorks);
                  currentMediaList = DataUtils.filterPlayableMedia(mediaList);
                  currentCombinedList = new ArrayList<>();
                  currentCombinedList.addAll(currentMediaList);
                  if (currentCombinedList != null && currentCombinedList.size() > 0) {
                    currentCombinedSelectedItem = currentCombinedList.get(0);
                  }

                  uiHandler.sendEmptyMessage(MSG_MEDIA_LIST_UPDATE);

                } else {
                  Log.i(TAG, "getStarVideo fail");
                }
              }
            });
  }

  /**
   * Requests the forecast for the user's city when logged in with weather enabled, and schedules
   * the next fetch from the response.
   */
  public void getWeatherData() {
    Log.d(TAG, "getWeatherData sPortalEnableWeather = " + BusinessConfig.sPortalEnableWeather);
    // When either check fails, nothing is rescheduled and the refresh cycle stops until
    // onProgramType or onResume queues one.
    if (StbApp.isLogin() && BusinessConfig.sPortalEnableWeather) {
      // The stamp is taken when the request starts, so onResume measures from the request.
      lastWeatherUpdateTime = SystemClock.elapsedRealtime();

      String url = HomedAPI.APPLICATION_WEATHER_GET_FORECAST;
      WeatherReq params = new WeatherReq();
      params.accesstoken = HomedDataManager.getToken();
      // One city code and one type "1" are sent as arrays.
      params.code = new String[]{HomedDataManager.getCityCode()};
      params.type = new String[]{"1"};
      sHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
      sHelper.setRootUrl(url);
      sHelper.callServiceAsync(getActivity(), params, RespWeatherList2.class,
              new ServiceHelper.ResponseHandlerT<RespWeatherList2>() {
                @Override
                public void onResponse(boolean success, RespWeatherList2 result) {
                  // result is read after success is checked; only the first city is kept.
                  if (success && result.ret == 0 && result.info_list != null && result.info_list.size() > 0) {
                    weatherData = result.info_list.get(0);

                    updateWeatherDisplay();
                  }
                  // Runs after every response, failed ones included. Removing the pending MSG_UPDATE_WEATHER_DATA
                  // first keeps a single refresh queued, 30 * 60 * 1000 = 1,800,000 ms (30
                  // minutes) ahead. When the login or weather switch check fails, nothing is
                  // rescheduled and the cycle stops.
                  uiHandler.removeMessages(MSG_UPDATE_WEATHER_DATA);
                  uiHandler.sendEmptyMessageDelayed(MSG_UPDATE_WEATHER_DATA, 30 * 60 * 1000);
                }
              });
    }
  }


  /**
   * The city name is taken only when sPortalWeatherNoCity is off, and the condition and
   * temperature come from the first weather_info entry. MSG_WEATHER_UPDATE is sent even when no data
   * arrived, so the view redraws with the previous values.
   */
  private void updateWeatherDisplay() {
    StringBuffer sb = new StringBuffer();
    // With sPortalWeatherNoCity on, the area keeps its previous value.
    if (!BusinessConfig.sPortalWeatherNoCity
            && weatherData != null) {
      weatherArea = weatherData.city_name;
    }
    if (weatherData != null && weatherData.weather_info != null && weatherData.weather_info.size() > 0) {
      Weather2 w2 = weatherData.weather_info.get(0);
      weatherCondition = w2.condition;
      weatherTemperature = w2.temp;
    }

    dataProviderCallback.onDataMessage(IDataProviderCallback.MSG_WEATHER_UPDATE);
  }



  /**
   * Body of the weather request, serialized as JSON by the helper.
   */
  class WeatherReq {
    public String accesstoken;
    public String[] code;
    public String[] type;
  }

  /**
   * Base request carrying the subject id; SubjectItemsRequest adds paging.
   */
  static class SubjectInfoRequest extends BaseRequest {
    public String subjectid;
  }

  /**
   * Sets or clears a favourite on the server and updates isFavorite only after it succeeds.
   */
  @Override
  public void setFavorite(BaseMediaItem mediaItem, boolean isFav) {
    sHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
    sHelper.setRootUrl(isFav ? HomedAPI.FAVORITE_SET : HomedAPI.FAVORITE_CANCEL);

    RequestParams requestParams = new RequestParams();
    HomedDataManager.fillCommonParams(requestParams);
    // Id choice from lowest to highest priority: videoId, the item id for channels, then seriesId
    // for series favourites.
    String id = mediaItem.videoId;
    if (mediaItem.type == 1) {
      id = mediaItem.id;
    }

    // Series favourites also send function 2.
    if (mediaItem.isSeriesFav) {
      id = mediaItem.seriesId;
    }
    LogHelper.i(TAG + " setFavorite mediaItem.videoId:" + mediaItem.videoId + " ,mediaItem.id:" + mediaItem.id + " ,mediaItem.seriesId:" + mediaItem.seriesId + "---" + mediaItem.isSeriesFav);
    requestParams.put("id", id);
    if (mediaItem.isSeriesFav) {
      requestParams.put("function", "2");
    }

    sHelper.callServiceAsync(getActivity(), requestParams, BaseResponse.class,
            new ServiceHelper.ResponseHandlerT<BaseResponse>() {
              @Override
              public void onResponse(boolean success, BaseResponse result) {
                // result is read after success is checked; a positive ret shows the server message
                // for 3 seconds.
                if (success && result.ret == 0) {
                  mediaItem.isFavorite = isFav;
                  uiHandler.sendEmptyMessage(MSG_MEDIA_LIST_UPDATE);
                } else if (result != null && result.ret > 0) {
                  Messager.show(StringConfig.getHomedRetMsg(result.ret, result.ret_msg), 3000);
                }
              }
            });
  }

  /**
   * Uses the default handler, which stores the new state.
   */
  @Override
  public void setPraiseDegrade(BaseMediaItem mediaItem, int state) {
    setPraiseDegrade(mediaItem, state, null);
  }

  /**
   * 点赞，state 为 -1 时取消点赞
   *
   * @param mediaItem
   * @param state
   * @param callback
   */
  @Override
  public void setPraiseDegrade(final BaseMediaItem mediaItem, final int state,
                               ServiceHelper.ResponseHandlerT<RespPraise> callback) {
    // A separate helper from ServiceHelper.getHelper is used here, not the fragment's shared one.
    ServiceHelper sHelper = ServiceHelper.getHelper();
    sHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
    // State −1 cancels through the cancel endpoint; any other value is sent as the praise value.
    sHelper.setRootUrl(state == -1 ? HomedAPI.SCORE_CANCEL_PRAISE : HomedAPI.SCORE_PRAISE);

    RequestParams requestParams = new RequestParams();
    HomedDataManager.fillCommonParams(requestParams);
    // videoId is used, or seriesId for series.
    String id = mediaItem.videoId;

    if (mediaItem.isSeriesFav) {
      id = mediaItem.seriesId;
    }
    requestParams.put("id", id);
    // Cancelling sends no praise parameter.
    if (state != -1) {
      requestParams.put("praise", String.valueOf(state));
    }

    // Without a caller's handler, the default one stores the state on the item and queues a
    // refresh after success.
    if (callback == null) {
      callback = new ServiceHelper.ResponseHandlerT<RespPraise>() {
        @Override
        public void onResponse(boolean success, RespPraise result) {
          if (success && result.ret == 0) {
            mediaItem.my_praise_record = state;

            uiHandler.sendEmptyMessage(MSG_MEDIA_LIST_UPDATE);
          } else if (result != null && result.ret > 0) {
            Messager.show(StringConfig.getHomedRetMsg(result.ret, result.ret_msg), 3000);
          }
        }
      };
    }
    sHelper.callServiceAsync(getActivity(), requestParams, RespPraise.class, callback);
  }


  /**
   * Key handling after fragments: the new UI handler runs first, then style 2 keys, then the base
   * class.
   */
  @Override
  public boolean afterFragmentOnKeyDown(int keyCode, KeyEvent event) {
    // A key consumed by the new UI handler stops here.
    if (BusinessConfig.sAppUINewPerform) {
      if (toDoNewKeycodeAction(keyCode, event)) {//演示版最新
        return true;
      }
    }

    VideoPortalActivity vp = getVideoActivity();
    FragmentHelper fHelper = vp.getFragmentHelper();
    // Cases that break fall through to the base class.
    switch (keyCode) {
      case KeyEvent.KEYCODE_DPAD_DOWN:
      case KeyEvent.KEYCODE_DPAD_UP: {
        // In style 2, up and down switch item, announce it for 5 seconds and show the bottom menu.
        if (vp.mStyle == 2) {
          changeMediaItem(keyCode == KeyEvent.KEYCODE_DPAD_UP ? -1 : 1);
          Messager.show("即将播放  下一节目", activeMediaItem.name, 2, 5000);
          vp.showFragment("BottomMenuFragment");
          return true;
        }
        break;
      }

      case KeyEvent.KEYCODE_DPAD_LEFT:
      case KeyEvent.KEYCODE_DPAD_RIGHT: {
        // In style 2, left and right open navigation.
        if (vp.mStyle == 2) {
          vp.showFragment(vp.navId);
          return true;
        }
        break;
      }
      case KeyEvent.KEYCODE_VOLUME_UP: {
        if (BusinessConfig.sUseSystemVolumeUI) // using android system volume ui
        {
          return false;
        }

        vp.getSettingManager().changeVolume(true);
        // Volume changes show the volume fragment unless the system volume UI is used.
        fHelper.showFragment("VolumeFragment", false);
        return true;
      }
      case KeyEvent.KEYCODE_VOLUME_DOWN: {
        if (BusinessConfig.sUseSystemVolumeUI) // using android system volume ui
        {
          return false;
        }
        vp.getSettingManager().changeVolume(false);
        fHelper.showFragment("VolumeFragment", false);
        return true;
      }


      case KeyEvent.KEYCODE_MUTE:
      case KeyEvent.KEYCODE_VOLUME_MUTE: {
        if (BusinessConfig.sUseSystemVolumeUI) // using android system volume ui
        {
          return false;
        }

        vp.getSettingManager().changeMute(!vp.getSettingManager().getMute());
        BaseFragment fragment = vp.getFragmentHelper().getFragmentBy("VolumeFragment");
        if (fragment != null && fragment.isVisible()) {
          fragment.updateDisplay();
        }
        return true;
      }


      case KeyEvent.KEYCODE_DPAD_CENTER:
      case KeyEvent.KEYCODE_ENTER: {

        // In style 2 the centre key pauses playback and shows the bottom menu, then still passes
        // to the base class.
        if (vp.mStyle == 2) {
          if (vp.videoSurface.isPlaying()) {
            vp.videoSurface.pause();
          }
          vp.showFragment("BottomMenuFragment");
        }

        break;
      }
      // Menu always opens the bottom menu and is consumed.
      case KeyEvent.KEYCODE_MENU:
        vp.showFragment("BottomMenuFragment");
        return true;

      default:
        break;
    }

    // Keys not consumed above go to the base class.
    return super.afterFragmentOnKeyDown(keyCode, event);
  }
}
