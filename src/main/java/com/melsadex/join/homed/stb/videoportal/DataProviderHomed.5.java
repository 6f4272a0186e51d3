package com.melsadex.join.homed.stb.videoportal;

import android.util.Log;

import cn.melsadex.android.LogHelper;
import cn.melsadex.android.net.cache.JSONApiHelper;
import cn.melsadex.android.net.http.RequestParams;
import com.melsadex.join.homed.lib.data.HomedAPI;
import com.melsadex.join.homed.lib.data.homed.Program;
import com.melsadex.join.homed.lib.data.media.Event;
import com.melsadex.join.homed.lib.data.media.RespEventList;
import com.melsadex.join.homed.lib.data.subject.RespSubjectProgramList;
import com.melsadex.join.homed.pay.data.RespPriceInfo;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.domain.BaseItem;
import com.melsadex.join.homed.stb.domain.BaseMediaItem;
import com.melsadex.join.homed.stb.domain.BaseTreeItem;
import com.melsadex.join.homed.stb.util.DateUtil;
import com.melsadex.join.protocol.a7.ServiceHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DataProviderHomed extends DataProviderFragment {
    ServiceHelper sHelper = ServiceHelper.createOneHelper();

    Map<String, Map<Integer, List<BaseItem>>> channelEventsMap = new HashMap<>();//频道的热播事件,<频道ID,<天数,事件list>>

    private void homedSetOfftime(long offtime, BaseMediaItem item) {//记录播放历史
        // History is marked dirty before the request, so it is reloaded whatever the server
        // answers.
        HomedDataManager.notifyHistoryListDirty();

        // Type 2 reports through the video offtime API with videoid. Every other type uses the
        // event API with eventid.
        if (2 == item.type) {
            if (item instanceof DataUtils.HomedMediaItem) {
                if (((DataUtils.HomedMediaItem) item).seriesInfo != null) {
                    ((DataUtils.HomedMediaItem) item).seriesInfo.last_viewed_idx = item.series_idx;
                }
            }

            String url = HomedAPI.MEDIA_VIDEO_SET_OFFTIME;
            RequestParams params = HomedDataManager.getRequestParams();
            // videoId is used when set, otherwise the item's own id.
            params.put("videoid", item.videoId != null ? item.videoId : item.id);
            params.put("offtime", "" + offtime);

            JSONApiHelper.callJSONAPI(StbApp.sApp, JSONApiHelper.CallbackType.NoCache, url, params, new JSONApiHelper.StringResponseListener() {

                @Override
                public void onResponse(String response) {
                    if (response != null) {
                        Log.i(TAG, "media-set offtime: " + response);

                        try {
                            JSONObject json = new JSONObject(response);
                            int ret = json.getInt("ret");
                            // These two codes, which the log labels as logged out, end handling
                            // before ret_msg is read.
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
        } else {
            if (item instanceof DataUtils.HomedMediaItem) {
                if (((DataUtils.HomedMediaItem) item).seriesInfo != null) {
                    ((DataUtils.HomedMediaItem) item).seriesInfo.last_viewed_idx = item.series_idx;
                }
            }

            String url = HomedAPI.MEDIA_EVENT_SET_OFFTIME;
            RequestParams params = HomedDataManager.getRequestParams();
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
        // By default the current view is pushed onto the nav stack.
        showRelatedPersonsData(itemData, offset, true);
    }

    @Override
    public void showRelatedPersonsData(BaseMediaItem itemData, int offset, boolean isSave) {
        showRelatedPersonsData(itemData, offset, isSave, null);
    }
    //展示后面的详情数据
    @Override
    public void showRelatedPersonsData(BaseMediaItem itemData, int offset, boolean isSave, final DataProviderFragment.DataLoadedCallBack mDataLoadedCallBack) {
        if (itemData instanceof DataUtils.HomedMediaItem) {
            DataUtils.HomedMediaItem item = (DataUtils.HomedMediaItem) itemData;
            List<BaseItem> mediaList = null;

            // extType 2 marks the series entries built in processHomedHotEvents. Channels (type 1)
            // load the hot events of the offset day instead.
            if (item.extType == 2) {
                mediaList = getHotSeriesEvents(itemData, true);
            } else if (item.type == 1) {
                mediaList = getOffsetToDayHotEvents(itemData, offset, isSave);
            }
            LogHelper.i(TAG+" showRelatedPersonsData baseItems:"+ mediaList + " ,offsetToToday :" +offset + " ,isSaveStack:"+isSave);
            if (mediaList != null && mediaList.size() > 0) {

                if(isSave){
                    saveToNavStack();
                }
                currentTreeItemList = null;
                currentSubjectSelectedItem = null;
                currentCombinedList = new ArrayList<>();
                activeTreeItem = new BaseTreeItem();
                // Only idxType 1 gives tree type 1. Only that type gets a preselected first item
                // and the subject list below.
                activeTreeItem.type = (item.idxType == 1) ? 1 : 0;
                activeTreeItem.name = itemData.name;
                activeTreeItem.offsetToToday = offset;
                Calendar calendar = DateUtil.getBeginOfDay(offset);
                if(item.type == 1){
                    String loadstr = DateUtil.getDate_Format_01(calendar);
                    String weekDay = DateUtil.getWeekDay(calendar);
                    // Offset 0 shows 今天 in place of the weekday name.
                    if (offset==0) {
                        weekDay = "今天";
                    }
                    // The label is markup with iconfont glyphs on both sides of the weekday and
                    // date.
                    activeTreeItem.name = "<font face=\"iconfont\" sizef=\"0.8\">" + "\u00ef  " + "</font>"+
                            weekDay+ "  " +loadstr + "<font face=\"iconfont\" sizef=\"0.8\">" + "\u00f1" + "</font>";
                }

                currentTreeItemList = null;
                for(BaseItem baseItem :mediaList){
                    currentCombinedList.add(baseItem);
                }
                if (currentCombinedList != null && currentCombinedList.size() > 0 && activeTreeItem.type == 1) {
                    //列表数据的第一个视频默认选中
                    currentSubjectList = new ArrayList<>();
                    List<BaseItem> subjectListCommend = addSeriesCommends();
                    if(subjectListCommend!=null && subjectListCommend.size()>0){
                        currentSubjectList = new ArrayList<>();
                        currentSubjectList.addAll(subjectListCommend);
                    }
                    currentCombinedSelectedItem = (BaseMediaItem) currentCombinedList.get(0);
                }
                LogHelper.i(TAG+" showRelatedPersonsData currentMediaList.:"+( currentCombinedList!=null ? currentCombinedList.size() :0) + ",name:" +
                        DateUtil.getDate(calendar)+ ",hi.idxType:" + item.idxType + " ,hi.type:" + item.type + " ,currentSubjectList:"+(currentSubjectList!=null?currentSubjectList.size():null));
                // A supplied callback takes the place of the UI message, so only one of them
                // fires.
                if(mDataLoadedCallBack!=null){
                    mDataLoadedCallBack.loadCompleted();
                }else{
                    uiHandler.sendEmptyMessage(2);
                }
            }
        }
    }

    //展开或收起列表项的子数据
    @Override
    public void showBarMenuPersonsData(BaseMediaItem itemData){
        if(itemData.relatedPersons != null && itemData.relatedPersons.size()>0){
            saveToNavStack();
            // The title of the current view is kept across the new type-4 tree item.
            String name = activeTreeItem.name;
            activeTreeItem = new BaseTreeItem();
            activeTreeItem.type = 4;
            activeTreeItem.name = name;
            currentTreeItemList = null;

            if (currentCombinedList != null && currentCombinedList.size() > 0) {
                // If itemData is not in the list, indexOf gives -1 and the children are inserted
                // at the front.
                int index = currentCombinedList.indexOf(itemData);
                ArrayList<BaseItem> mlist = new ArrayList<>();
                for (BaseItem item : itemData.relatedPersons) {
                    if (item instanceof DataUtils.BarInfoMenuTreeItem) {
                        ((DataUtils.BarInfoMenuTreeItem) item).extType = 0;
                        item.name = item.name;
                    }
                    mlist.add(item);
                }
                // isShowChild true means this call expands. Children go right after the parent,
                // and collapsing removes them again by equality.
                if (itemData.isShowChild) {
                    if( mlist.size() > 0){
                        currentCombinedList.addAll(index + 1, mlist);
                    }
                } else {
                    currentCombinedList.removeAll(mlist);
                }
                // The flag is only toggled when the combined list is non-empty, so a press on an
                // empty list does not change state.
                itemData.isShowChild = !itemData.isShowChild;
            }
            LogHelper.i(TAG + " showRelatedPersonsData currentMediaList.:" + (currentCombinedList != null ? currentCombinedList.size() : 0) + " ,item.isShowChild:"+itemData.isShowChild);
            uiHandler.sendEmptyMessage(2);
        }
    }


    public static String MEDIA_CHANNEL_HOT_EVENT_GET_LIST = HomedAPI.HOST_SLAVE + "/media/event/get_merge_list";

    boolean isUpdatingHotEvents;//是否正在更新热播事件
    //请求频道的热播事件
    private void requestHotEventList(BaseMediaItem item, int offset) {
        // Clearing the flag first means this overload always sends a request, even while one is
        // pending.
        isUpdatingHotEvents = false;
        requestHotEventList(item, offset, false,true);
    }

    //请求频道熱播事件
    private void requestHotEventList(final BaseMediaItem item, final int offsetToToday, final boolean refresh, final boolean isNeedToSave) {
        // Only one hot-event request runs at a time. The flag is cleared in the callback whether
        // or not the request succeeded.
        if (isUpdatingHotEvents) {
            return;
        }
        isUpdatingHotEvents = true;
        final Calendar calendar = DateUtil.getBeginOfDay(offsetToToday);
        String url = MEDIA_CHANNEL_HOT_EVENT_GET_LIST;
        RequestParams params = HomedDataManager.getRequestParams();
        params.put("chnlid", item.id);

        params.put("starttime", "" + calendar.getTimeInMillis() / 1000);
        // The window is one day in seconds from the start of the offset day. For example,
        // starttime 1700000000 gives endtime 1700086400.
        long endtime = calendar.getTimeInMillis() / 1000 + 3600 * 24;
        params.put("endtime", "" + endtime);
        params.put("sortby", "2");

        // sHelper is shared by every request in this class. Root URL, headers and serializer must
        // be set on each call, just before it is sent.
        sHelper.setRootUrl(url);
        sHelper.setHeaders(StbApp.sApp.getCacheHeader());
        sHelper.setSerializerType(ServiceHelper.SerializerType.JSON);

        sHelper.callServiceAsync(this.getActivity(), params, RespEventList.class, new ServiceHelper.ResponseHandlerT<RespEventList>() {

            @Override
            public void onResponse(boolean success, RespEventList result) {
                isUpdatingHotEvents = false;

                if (success && result != null) {
                    if (result.event_list != null && result.event_list.size() > 0) {

                        processHomedHotEvents(result, item, offsetToToday, refresh, isNeedToSave);
                    }
                }
            }
        });
    }

    public void processHomedHotEvents(RespEventList result,BaseMediaItem itemData,int offsetToToday,final boolean refresh,boolean isNeedToSave){
        List<BaseItem> mediaList = new ArrayList<>();
        Map<Integer,List<BaseItem>> dayofEventMaps = new HashMap<>();
        for(Event itemEvent : result.event_list){
            Program p = new Program();
            p.name = itemEvent.merge_name;
            p.poster_list = itemEvent.poster_list;
            p.series_id = itemEvent.series_id;
            if(itemEvent.merge_list!=null && itemEvent.merge_list.size()>0){
                // idx_type comes from the first merged entry only. With no merged entries it keeps
                // Program's default.
                p.idx_type = itemEvent.merge_list.get(0).idx_type;
            }
            DataUtils.HomedMediaItem homedMediaItem = new DataUtils.HomedMediaItem(p);
            // Math.random()*999+1 lies in [1, 1000), so the id is a decimal string such as
            // "512.37…". Each fetch makes new ids, so anything keyed on these items' id, like
            // seriesEventsMap in getHotSeriesEvents, does not carry over to a refetched list.
            homedMediaItem.id = String.valueOf(Math.random()*999+1);
            homedMediaItem.parentBaseItem = itemData;
            homedMediaItem.extType = 2;
            mediaList.add(homedMediaItem);
        }
        // The channel's relatedPersons is replaced by the new list, so entries from an earlier day
        // are dropped.
        itemData.relatedPersons = mediaList;

        dayofEventMaps.put(offsetToToday,itemData.relatedPersons);
        // A fresh inner map holding only this offset replaces the channel's entry, so at most one
        // day per channel stays cached. Asking for another day drops the day cached before it.
        channelEventsMap.put(itemData.id,dayofEventMaps);
        LogHelper.i(TAG + " getOffsetToDayHotEvents channelEventsMap:"+ (channelEventsMap!=null?channelEventsMap.size():null) );
        // With refresh set, this re-enters showRelatedPersonsData. That call now finds the cached
        // list and builds the view, since the first call got null from getOffsetToDayHotEvents and
        // showed nothing.
        if(refresh) showRelatedPersonsData(itemData,offsetToToday, isNeedToSave);
    }

    //获取偏移量的天数的热播事件
    public List<BaseItem> getOffsetToDayHotEvents(BaseMediaItem item,final int offsetToToday, boolean isNeedToSave){
        // Any null map or missing key is treated as a cache miss and triggers a request.
        if(channelEventsMap!=null){
            List<BaseItem> createTimelist = null;
            if(channelEventsMap.containsKey(item.id)){
                Map<Integer,List<BaseItem>> dayofEventMaps = channelEventsMap.get(item.id);
                if(dayofEventMaps!=null && dayofEventMaps.containsKey(offsetToToday)){
                    createTimelist = dayofEventMaps.get(offsetToToday);
                    return  createTimelist;
                }else{
                    requestHotEventList(item,offsetToToday,true, isNeedToSave);
                }
            }else{
                requestHotEventList(item,offsetToToday,true, isNeedToSave);
            }
        }else{
            requestHotEventList(item,offsetToToday,true, isNeedToSave);
        }
        // On a cache miss the request runs and null is returned. The caller shows nothing until
        // processHomedHotEvents calls back with refresh.
        return  null;
    }


    public void requestSubjectItems(final BaseMediaItem item) {
        getSubjectItems(item, new ServiceHelper.ResponseHandlerT<RespSubjectProgramList>() {
            @Override
            public void onResponse(boolean success, RespSubjectProgramList data) {
                LogHelper.i(TAG + " requestSubjectItems success :" + success + " ,result:" + data);
                if (data != null && data.ret == 0 && data.list != null && data.list.size() > 0) {
                    List<Program> programs = data.list;
                    if (programs != null && programs.size() > 0) {
                        saveToNavStack();
                        activeTreeItem = new BaseTreeItem();
                        activeTreeItem.type = 3;
                        activeTreeItem.name = item.name;

                        // A null or non-media parent clears the subject list. A media parent with
                        // no related items leaves the previous subject list in place.
                        if (item.parentBaseItem != null && item.parentBaseItem instanceof BaseMediaItem) {
                            if (((BaseMediaItem) item.parentBaseItem).relatedPersons != null && ((BaseMediaItem) item.parentBaseItem).relatedPersons.size() > 0) {
                                currentSubjectList = ((BaseMediaItem) item.parentBaseItem).relatedPersons;
                            }
                        } else {
                            currentSubjectList = null;
                        }
                        currentTreeItemList = null;
                        currentCombinedSelectedItem = null;
                        List<BaseMediaItem> mediaList = DataUtils.toMediaList(programs);
                        // Only playable media are kept in the list shown.
                        currentMediaList = DataUtils.filterPlayableMedia(mediaList);
                        currentCombinedList = new ArrayList<>();
                        currentCombinedList.addAll(currentMediaList);

                        // Message 4 goes to the callback before the UI refresh message.
                        if (dataProviderCallback != null)
                            dataProviderCallback.onDataMessage(4);
                        uiHandler.sendEmptyMessage(2);
                    } else {
                        LogHelper.i(TAG + " list is null or size is 0");
                    }
                }
            }
        });
    }

    public void getSubjectItems(BaseMediaItem item, ServiceHelper.ResponseHandlerT<RespSubjectProgramList> callback) {
        getSubjectItems(item.id, callback);
    }
    //根据专题id获取节目集合，需要分页
    public void getSubjectItems(String subjectid,ServiceHelper.ResponseHandlerT<RespSubjectProgramList> callback) {

        SubjectItemsRequest req = new SubjectItemsRequest();
        req.accesstoken = HomedDataManager.getToken();
        req.subjectid = subjectid;
        // Only the first page of at most 100 programs is fetched.
        req.pageidx = 1;
        req.pagenum = 100;

        sHelper.setRootUrl(HomedAPI.SUBJECT_PROGRAM_GET_LIST);
        sHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
        sHelper.callServiceAsync(StbApp.sApp, req, RespSubjectProgramList.class, callback);
    }

    Map<String,List<BaseItem>> seriesEventsMap = new HashMap<>();//系列节目的热播事件,<节目ID,事件list>
    //获取串联单的热播事件
    public void getHotSeriesEvents( BaseMediaItem itemData){
        // The returned list is discarded. This overload only warms the cache without saving the
        // nav stack.
        getHotSeriesEvents(itemData, false);
    }

    public List<BaseItem> getHotSeriesEvents(BaseMediaItem itemData,boolean isSave){
        if(seriesEventsMap!=null){
            List<BaseItem> createTimelist = null;
            if(seriesEventsMap.containsKey(itemData.id)){
                createTimelist = seriesEventsMap.get(itemData.id);
                // An empty cached list counts as a miss and is fetched again.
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
        saveToNavStack();
        activeTreeItem = new BaseTreeItem();
        activeTreeItem.type = 2;
        activeTreeItem.name = item.name;
        currentTreeItemList = null;
        currentCombinedSelectedItem = null;
        currentCombinedList =  new ArrayList<>();
        if(item.relatedPersons!=null && item.relatedPersons.size()>0){
            currentCombinedList.addAll(item.relatedPersons);
        }
        LogHelper.i(TAG+" showMenuLevel2Data:"+currentCombinedList.size());
        uiHandler.sendEmptyMessage(2);
    }

    public void showNetUpdatesList(final BaseMediaItem item) {
        String url = HomedAPI.FEEMANAGER_ORDERMANAGER_GET_PRICE_INFO;
        sHelper.setRootUrl(url);

        RequestParams req = new RequestParams();
        HomedDataManager.fillCommonParams(req);
        // Price info is asked for activeMediaItem, not the item argument. The item argument is
        // only passed on to showHomedPricesList.
        req.put("programid", activeMediaItem.videoId);
        // Media type 4 is sent as programtype 3, and every other type as 2.
        req.put("programtype", String.valueOf((activeMediaItem.type == 4) ? 3 : 2));
        req.put("apiVersion", "v2");

        // This runs after setRootUrl because it reads the root URL back from sHelper. It may
        // change the params before the call.
        StbApp.sApp.mOpApp.handleHomedApiParams(sHelper.getRootUrl(), req);
        sHelper.callServiceAsync(StbApp.sApp, req, RespPriceInfo.class, new ServiceHelper.ResponseHandlerT<RespPriceInfo>() {
            @Override
            public void onResponse(boolean success, RespPriceInfo data) {
                if (success && data != null && data.list!=null && data.list.size() > 0) {
                    showHomedPricesList(item, data.list);
                } else {
                    LogHelper.i(TAG + " success :" + success + " ,result:" + data);
                }
            }
        });
    }

    /**
     * Adds paging to the subject request. pageidx starts at 1.
     */
    static class SubjectItemsRequest extends SubjectInfoRequest {
        public int pageidx, pagenum;
    }
}
