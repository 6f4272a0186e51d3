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

/**
 * a collection of homed's live channels and program (not only live)
 *
 */
public class DataProviderHomed extends DataProviderFragment {
    static final int MSG_UPDATE_WEATHER_DATA = 1001;

    public static class HomedUserItem extends BaseMediaItem {
        public User user;

        public HomedUserItem(User user) {
            this.user = user;
            name = user.getDisplayName(BusinessConfig.sUserDisplayName);
            id = String.valueOf(user.user_id);
        }

        @Override
        public String getImgUrl(String... args) {
            // The first argument is the key into icon_url. With no map or no args the base image
            // URL is used.
            if (user.icon_url == null || args == null) return super.getImgUrl(args);
            return user.icon_url.get(args[0]);
        }
    }
    public static class MenuTreeItem extends BaseTreeItem {
        public MenuLabel menuLabel;

        /**
         * Only one level is converted. Children are built with null, so they never get children of
         * their own.
         */
        public MenuTreeItem(MenuLabel menuLabel, List<MenuLabel> child) {//convert to BaseTreeItem
            this.menuLabel = menuLabel;
            id = menuLabel.name;
            name = menuLabel.name;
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
        public RespPatchwalList.BlockItem blockItem;
        public Program mProgram;

        public HomedTreeBlockItem(RespPatchwalList.BlockItem blockItem) {
            this.blockItem = blockItem;
            id = String.valueOf(blockItem.sub_id);
            name = blockItem.sub_name;
        }
        public HomedTreeBlockItem(Program blockItem) {
            this.mProgram = blockItem;
            id = String.valueOf(blockItem.id);
            name = blockItem.name;
        }
    }



    /**
     * 3600 * 24 = 86400 seconds.
     */
    static final int ONE_DAY_SECONDS = 3600 * 24;
    static long INTERVAL_TIME_LIVE = 100;
    public static String MEDIA_CHANNEL_HOT_EVENT_GET_LIST = HomedAPI.HOST_SLAVE +"/media/event/get_merge_list";
    public static String MEDIA_EVENT_RELATED_GET_LIST = HomedAPI.HOST_SLAVE +"/media/event/get_related_series";
    public static String MEDIA_MENU_PF_BAR_CONTENT = HomedAPI.HOST_SLAVE +"/playbar/get_info";
    public static String MEDIA_SERIES_SAME_LIST = HomedAPI.HOST_SLAVE + "/program/get_same_series";

    boolean isUpdateRelatedSeries;
    boolean isUpdatingHotEvents;
    boolean isUpdatingPfBar;
    boolean isUpdatingSereisEvents;
    public RecommendManager mRecommendManager;
    ServiceHelper sHelper = ServiceHelper.createOneHelper();
    MenuDataUtils menuDataUtils = new MenuDataUtils();
    CityWeather weatherData;
    long lastWeatherUpdateTime;
    private boolean isUpdatingPatchWall = false;
    private int patchWallTotal = 0;
    private int patchWallPageIndex = 1;
    final Set<String> runningRequest = new HashSet<>();
    final Map<String, Long> requestTimeMap = new HashMap<>();
    final Map<String, RespPatchwalList> baseTreeItemMaps = new HashMap<>();

    // preload the extra content (events, related series, recommendations) of the active media item
    Runnable preloadMediaRb = new Runnable() {
        @Override
        public void run() {
            // Only items of type 1 get the hot event list and present-event info. Every other
            // case, including a null item, goes to the related-content request.
            if (activeMediaItem != null && activeMediaItem.type == 1) {
                requestHotEventList(activeMediaItem, 0);
                AbsEPGEvent event = getPresentEvent(activeMediaItem);
                if (event != null) {
                    getEventInfo(activeMediaItem, event.getEventId());
                }
            } else {
                requestMediaRelatedExtentContent(activeMediaItem);
            }
            // Posted to uiHandler, so the recommendation request reads activeMediaItem when the
            // handler runs, which may differ from the item preloaded above.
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
    Map<String, Map<Integer, List<BaseItem>>> channelEventsMap = new HashMap<>();
    Map<String, List<BaseItem>> seriesEventsMap = new HashMap<>();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mRecommendManager = new RecommendManager((VideoPortalActivity)getActivity());
        LogHelper.i(TAG+" onActivityCreated");
        OttoUtils.getBus().register(this);
    }

    @Override
    public void onDestroy() {
        // Unregistering matches the register in onActivityCreated, so events stop reaching this
        // fragment once it is destroyed.
        mRecommendManager.onDestroy();
        sHelper.clearCallbackHandler();
        OttoUtils.getBus().unregister(this);
        super.onDestroy();
    }

    boolean isFirstLoading = true;

    /**
     * get base tree item by menu name
     * @param name such as 当前直播频道
     */
    @Override
    public BaseTreeItem getBaseTreeItemByName(String name){
        BaseTreeItem item = null;
        for (BaseTreeItem ra: rootTreeItemList) {
            // Only HomedTreeItem entries are compared. The first exact name match is returned, or
            // null if none matches.
            if (!(ra instanceof HomedTreeItem)) continue;
            if(name.equals(ra.name)){
                item = ra;
                break;
            }
        }
        Log.d(TAG, "getBaseTreeItemByName name = "+name+" ,treeItem:"+item);
        return item;
    }
    @Subscribe
    public void onProgramType(ProgramType root) {
        this.isFirstLoading = true;
    	Log.d(TAG, "onProgramType root = "+root);
        navStack.clear();
        sHelper.clearCallbackHandler();
        DataUtils.HomedTreeItem treeItem = new DataUtils.HomedTreeItem(root);
        // The root and current lists are the same object, so the user-center item added below
        // appears in both.
        currentTreeItemList = treeItem.children;
        rootTreeItemList = currentTreeItemList;
        activeTreeItem = null;
        if (currentTreeItemList != null) {

            //for no strict layout,show usercenter
            if(naviStyle == 0
                    && BusinessConfig.sT_UserCenterList != null && BusinessConfig.sT_UserCenterList.size()>0){
                MenuLabel parent = new MenuLabel(0,"个人中心");
                currentTreeItemList.add(new MenuTreeItem(parent,BusinessConfig.sT_UserCenterList));//convert to BaseTreeItem
            }
            for (BaseTreeItem ra: currentTreeItemList) {
                if (!(ra instanceof HomedTreeItem))
                    continue;
                ProgramType pt = ((HomedTreeItem) ra).programType;
                // With naviStyle 2 only labelId can select the tab, and it must be numeric or
                // parseLong throws. The first match wins.
                if(naviStyle == 2){
                    if(!TextUtils.isEmpty(labelId) && pt.id == Long.parseLong(labelId)){
                        activeTreeItem = ra;
                        break;
                    }
                }else if(BusinessConfig.sAppUINewPerform){
                    // Any one of the three matches is enough. label_position must be numeric, and
                    // contentType is compared with equals against the type name.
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
            // The focus==1 fallback only runs in the new-UI mode. In the other modes focus was
            // already the rule above.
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
            // Final fallback is the first item in the list.
            if (activeTreeItem == null) activeTreeItem = currentTreeItemList.get(0);
        }

        LogHelper.i(TAG + " activeTreeItem init-2:" + (activeTreeItem != null ? activeTreeItem.name : null));

        if (activeTreeItem != null) {
            // Paging restarts at page 1 for the newly selected tab before its media are loaded.
            patchWallPageIndex = 1;
            patchWallTotal = 0;
            getMediaList(activeTreeItem);
        }

        if (StbApp.sHome != null) {
            onUserList(StbApp.sHome);
        }
        // HomedGroupChannels
        if(naviStyle != 2  && !BusinessConfig.sAppUINewPerform) {
            uiHandler.sendEmptyMessage(1);
        }

        // Removing the pending message first leaves one weather update, 100 ms later, however
        // often the tree is reloaded.
        uiHandler.removeMessages(MSG_UPDATE_WEATHER_DATA);
        uiHandler.sendEmptyMessageDelayed(MSG_UPDATE_WEATHER_DATA,100);

        // Sent only after the tree, the active item and the user list have been set.
        if (dataProviderCallback != null) {
        	dataProviderCallback.onDataMessage(2);
        }
    }

    @Subscribe
    public void onUserList(Home home) {
    	Log.d(TAG, "onUserList home="+home);
        if (home == null) return;
        if (home.user_list == null) return;

        List<BaseMediaItem> list = new ArrayList<>();
        for (User user : home.user_list) {
            if (user.user_id == HomedDataManager.getUserId()) {
                // The logged-in user always goes to index 0. Other users keep their order from
                // home.user_list.
                list.add(0, new HomedUserItem(user));
            } else {
                list.add(new HomedUserItem(user));
            }
        }
        userList = list;

        if (dataProviderCallback != null) {
            dataProviderCallback.onDataMessage(3);
        }
    }

    private boolean isUpdatingChannels;

    private void getMediaList(final BaseTreeItem item) {
    	if (item instanceof HomedTreeItem) {
    		final HomedTreeItem treeItem = (HomedTreeItem) item;
            if(BusinessConfig.sAppUINewPerform) {
                // labelId follows the opened tab in the new-UI mode, so later lookups in
                // calcTreeAndMedia match this tab.
                labelId = treeItem.id;
                if (treeItem.extType == 1) {//group
                    getChannelsByGroup(treeItem);
                }
            }

            // naviStyle 1 and 2 always use the patch wall. Otherwise only the live label position
            // loads the channel list.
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
            MenuTreeItem menuItem = (MenuTreeItem)item;
            if(menuItem.children != null){
                currentCombinedList = new ArrayList<>();
                currentCombinedList.addAll(menuItem.children);
                uiHandler.sendEmptyMessage(2);
            }
        } else if(item instanceof HomedTreeBlockItem){
            HomedTreeBlockItem blockTreeItem = (HomedTreeBlockItem)item;

            RespPatchwalList.BlockItem BlockItem2 = blockTreeItem.blockItem;
            Program program = blockTreeItem.mProgram;
            if(BlockItem2 != null && BlockItem2.list != null)
                showMediaList(BlockItem2.list,"");
            else if(program !=null) {
                // Subject items are fetched only when program_list is null or empty. The result is
                // stored in mProgram.program_list, so reopening the block shows it without another
                // request.
                if(program.program_list == null || (program.program_list !=null && program.program_list.size()<=0)) {
                    DataProviderHomed.this.getSubjectItems(String.valueOf(program.id), new ServiceHelper.ResponseHandlerT<RespSubjectProgramList>() {
                        @Override
                        public void onResponse(boolean success, RespSubjectProgramList result) {
                            LogHelper.i(TAG + " success :" + success + " ,result:" + result);
                            if (result != null && result.ret == 0 && result.list != null) {
                                HomedTreeBlockItem blockTreeItem = (HomedTreeBlockItem) item;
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

    private void getChannelList(final BaseTreeItem item) {
        // A call made while a channel request is still in flight is dropped, not queued. The flag
        // is cleared in the response callback.
        if (isUpdatingChannels) return;
        
        isUpdatingChannels = true;
        
        String url = HomedAPI.MEDIA_CHANNEL_GET_LIST;
        
        RequestParams params = HomedDataManager.getRequestParams();
        // Only the first page is requested, and its size comes from sLiveHomedChannels.
        params.put("pageidx", "1");
        params.put("pagenum", "" + BusinessConfig.sLiveHomedChannels);
        params.put("popularflag", "0");
        if (BusinessConfig.sLiveHomedChannelTypes != null) {
            params.put("chnltype", BusinessConfig.sLiveHomedChannelTypes);
        }
        params.put("postersize", PosterSizeConfig.mapReq(BusinessConfig.sListPosterDefaultImg));
        params.put("livesize", PosterSizeConfig.mapReq(BusinessConfig.sListPosterDefaultImg));
        params.put("pfflag", "1");
        
        // sHelper is shared by every request in this class, so its URL, cache, headers and
        // serializer must be set again right before each call.
        sHelper.setRootUrl(url);
        sHelper.setUseCache(true);
        sHelper.setHeaders(StbApp.sApp.getCacheHeader());
        sHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
        sHelper.callServiceAsync(getActivity(), params, RespChannelList.class, new ServiceHelper.ResponseHandlerT<RespChannelList>() {
            @Override
            public void onResponse(boolean success, RespChannelList result) {
                if (result != null && result.ret == 0) {
                    // Only applied while the requesting tab is still the active one, so a late
                    // reply for a tab the user already left does not overwrite the current list.
                    if (item == activeTreeItem) {
                        if (result.chnl_list == null) {
                            Log.d(TAG, "getAllChannels result.chnl_list == null");
                            return;
                        }
                        processHomedChannels(result);
                    }
                }
                isUpdatingChannels = false;
            }
        });
    }




    @Override
    public void calcTreeAndMedia(String label_position,int channel_num) {
    	Log.d(TAG, "calcTreeAndMedia activeTreeItem="+activeTreeItem
                +" ,activeMediaItem:"+((this.activeMediaItem != null)?this.activeMediaItem.name:null)
                +" ,channel_num :"+channel_num
                +" ,labelPosition:"+label_position);
        // Without tree or media lists nothing can be matched, so the current item, if any, is
        // played again.
        if(currentTreeItemList == null || currentCombinedList == null){
           if(this.activeMediaItem != null)
               this.getPlayUrl(this.activeMediaItem);
            return;
        }

        if (!TextUtils.isEmpty(label_position)) {
            BaseTreeItem treeItem = null;
            if (activeTreeItem instanceof HomedTreeItem) {
                treeItem = (HomedTreeItem) activeTreeItem;//first check active
                // If the active tab is not the live one, switch to the first tab matching
                // label_position or labelId. When the switch reports no playback, the previous
                // item is replayed.
                if (treeItem == null || ((HomedTreeItem) treeItem).programType.labelPosition != PortalConfig.labelLive) {
                    for (BaseTreeItem ra : currentTreeItemList) {
                        if (!(ra instanceof HomedTreeItem))
                            continue;
                        ProgramType pt = ((HomedTreeItem) ra).programType;
                        if ((!TextUtils.isEmpty(label_position) && pt.labelPosition == Integer.parseInt(label_position))
                                || (!TextUtils.isEmpty(labelId) && pt.id == Long.parseLong(labelId))
                                ) {
                            boolean isSucessPlay = setActiveTreeItem(ra);//switch tab

                            if (!isSucessPlay && this.activeMediaItem != null){
                                this.getPlayUrl(this.activeMediaItem);//直接播放之前的节目
                            }
                            break;
                        }
                    }
                }else if(channel_num >0){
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
            this.getPlayUrl(this.activeMediaItem);//直接播放
        }
    }

    @Override
    public AbsEPGEvent getPresentEvent(BaseMediaItem mediaItem) {
        Log.d(TAG, "getPresentEvent channelId="+mediaItem.id);
        // Skipped when not logged in or when the id contains '-' anywhere, not only as a prefix.
        // On a hit the event name is also written into mediaItem.info.
        if (StbApp.isLogin() && mediaItem.id != null && !mediaItem.id.contains("-")) {//ids with a '-' prefix are skipped
            if(mDataSourceManager != null && mediaItem != null) {
                AbsChannel channelInfo = mDataSourceManager.getChannelSource().getChannelByID(mediaItem.id);
                AbsEPGEvent channelEPG = mDataSourceManager.getEpgSource().getPresentEvent(channelInfo);
                if (channelEPG != null) {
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
        // A null or empty list returns before the map is cleared, so the groups from the last
        // non-empty list are kept.
        if (mHomedChannels == null || mHomedChannels.size() == 0) {
            return;
        }
        homedGroupChannelMap.clear();
        for (Program channel : mHomedChannels) {
            // The pattern is a regex, so the pipe is escaped. A channel with several labels is
            // added to each group's set, and the LinkedHashSet keeps first-seen order and ignores
            // a repeated channel.
            String[] groups = channel.label.split("\\|");//labels separated by '|'
            for (String group: groups) {
                Set<Program> set = homedGroupChannelMap.get(group);
                if (set == null) {
                    set = new LinkedHashSet<>();
                    homedGroupChannelMap.put(group, set);
                }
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


}
