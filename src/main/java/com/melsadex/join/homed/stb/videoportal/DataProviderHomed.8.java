package com.melsadex.join.homed.stb.videoportal;

import android.util.Log;

import cn.melsadex.android.LogHelper;
import cn.melsadex.android.net.http.RequestParams;
import com.melsadex.join.homed.lib.data.HomedAPI;
import com.melsadex.join.homed.lib.data.account.User;
import com.melsadex.join.homed.lib.data.homed.Program;
import com.melsadex.join.homed.lib.data.homed.RespProgramList;
import com.melsadex.join.homed.lib.data.media.RespSeriesEventList;
import com.melsadex.join.homed.lib.data.media.SeriesInfo;
import com.melsadex.join.homed.lib.data.recommend.RespRecommendList;
import com.melsadex.join.homed.lib.data.recommend.RespRecommendList2;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.PosterSizeConfig;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.domain.BaseItem;
import com.melsadex.join.homed.stb.domain.BaseMediaItem;
import com.melsadex.join.homed.stb.domain.BaseTreeItem;
import com.melsadex.join.homed.stb.domain.MenuLabel;
import com.melsadex.join.homed.stb.util.DetailUtils;
import com.melsadex.join.protocol.a7.ServiceHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataProviderHomed extends DataProviderFragment {

    public static String MEDIA_EVENT_RELATED_GET_LIST = HomedAPI.HOST_SLAVE + "/media/event/get_related_series";
    public static String MEDIA_SERIES_SAME_LIST = HomedAPI.HOST_SLAVE + "/program/get_same_series";
    ServiceHelper sHelper = ServiceHelper.createOneHelper();
    Map<String, List<BaseItem>> seriesEventsMap = new HashMap<>();

    public static class MenuTreeItem extends BaseTreeItem {
        public MenuLabel menuLabel;

        public MenuTreeItem(MenuLabel menuLabel, List<MenuLabel> child) {
            this.menuLabel = menuLabel;
            // id and name both come from the label name, so two labels with the same name get the
            // same id.
            id = menuLabel.name;
            name = menuLabel.name;
            if (child != null) {
                children = new ArrayList<>();
                for (MenuLabel p : child) {
                    // Children are built with null, so the tree is at most one level deep below
                    // this item.
                    children.add(new MenuTreeItem(p, null));
                }
            }
        }
    }

    //user list
    public static class HomedUserItem extends BaseMediaItem {
        public User user;

        public HomedUserItem(User user) {
            this.user = user;
            name = user.getDisplayName(BusinessConfig.sUserDisplayName);
            id = String.valueOf(user.user_id);
        }

        @Override
        public String getImgUrl(String... imgSize) {
            // Only the first requested size is looked up in the icon map. With no icon map, or no
            // size argument, it falls back to the base image lookup.
            if (user.icon_url != null && imgSize != null) {
                return user.icon_url.get(imgSize[0]);
            }
            return super.getImgUrl(imgSize);
        }
    }

    private void showUserList(MenuTreeItem mi) {
        if (StbApp.sHome == null || StbApp.sHome.user_list == null || StbApp.sHome.user_list.size() <= 0) {
            return;
        }
        // Pushes the current view state before replacing it, so going back restores the previous
        // list. When there are no users it returns before this and nothing changes.
        saveToNavStack();
        activeTreeItem = mi;
        currentTreeItemList = new ArrayList<>();
        currentTreeItemList.add(mi);

        currentCombinedList = new ArrayList<>();
        for (User u : StbApp.sHome.user_list) {
            HomedUserItem i = new HomedUserItem(u);
            currentCombinedList.add(i);
            // Preselects the logged-in user in the list. When nobody is logged in,
            // selectedMediaItem keeps its previous value.
            if (StbApp.isLogin() && StbApp.currentLogin.user_id == i.user.user_id) {
                selectedMediaItem = i;
            }
        }
        uiHandler.sendEmptyMessage(2);
    }

    boolean isUpdateRelatedSeries;
    /**
     * Shared by getSeriesEventList and getSeriesEventList_2, so only one series request of either
     * kind is in flight at a time. A call made while one is pending is dropped, not queued.
     */
    boolean isUpdatingSereisEvents;

    private void requestRelatedSeries(final BaseMediaItem item) {
        // Repeated calls are dropped while a request is pending; the flag is cleared in the
        // callback whatever the outcome.
        if (isUpdateRelatedSeries) {
            return;
        }
        isUpdateRelatedSeries = true;
        String url = MEDIA_EVENT_RELATED_GET_LIST;
        RequestParams params = HomedDataManager.getRequestParams();
        // Prefers the series id when known; otherwise the related series are looked up by the
        // event's video id.
        if (activeMediaItem != null && activeMediaItem.seriesId != null) {
            params.put("seriesid", activeMediaItem.seriesId);
        } else {
            params.put("eventid", activeMediaItem.videoId);
        }
        params.put("isdesc", "0");
        params.put("priorityset", "0");
        // sHelper is one instance shared by every request in this class, so URL, headers and
        // serializer are set again before each call.
        sHelper.setRootUrl(url);
        sHelper.setHeaders(StbApp.sApp.getCacheHeader());
        sHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
        sHelper.callServiceAsync(getActivity(), params, RespProgramList.class, new ServiceHelper.ResponseHandlerT<RespProgramList>() {
            @Override
            public void onResponse(boolean success, RespProgramList result) {
                isUpdateRelatedSeries = false;
                if (success && result != null && result.list != null && result.list.size() > 0) {
                    processRelatedSeries(result, item);
                }
            }
        });
    }

    private void processRelatedSeries(RespProgramList result, BaseMediaItem item) {
        saveToNavStack();
        activeTreeItem = new BaseTreeItem();
        activeTreeItem.type = 2;
        activeTreeItem.name = item.name;
        if (activeTreeItem.children != null && activeTreeItem.children.size() > 0) {
            currentSubjectList = new ArrayList<>(activeTreeItem.children);
        }
        // Clearing the tree list and the combined selection makes the recommendation list replace
        // the previous view fully.
        currentTreeItemList = null;
        currentCombinedSelectedItem = null;
        List<BaseMediaItem> list = DataUtils.toMediaList(result.list);
        // Items that cannot be played are dropped, so the list shown can be shorter than the one
        // the server returned.
        currentMediaList = DataUtils.filterPlayableMedia(list);
        currentCombinedList = new ArrayList<>();
        currentCombinedList.addAll(currentMediaList);
        if (dataProviderCallback != null) {
            dataProviderCallback.onDataMessage(4);
        }
        uiHandler.sendEmptyMessage(2);
    }

     public void getSeriesEventList_2(BaseMediaItem item,final String subId, final boolean isFresh) {
        if (item instanceof DataUtils.HomedMediaItem) {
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
            ServiceHelper sh = ServiceHelper.getHelper();
            sh.setRootUrl(url);
            sh.setSerializerType(ServiceHelper.SerializerType.JSON);
            sh.callServiceAsync(StbApp.sApp, req, RespProgramList.class, new ServiceHelper.ResponseHandlerT<RespProgramList>() {
                @Override
                public void onResponse(boolean success, final RespProgramList result) {
                    // Cleared first, before any parsing, so a failed or throwing response still
                    // lets the next series request go out.
                    isUpdatingSereisEvents = false;
                    try {
                        Log.d(TAG, "getSeriesEventList_2 result = " + result + " ,isFresh:" + isFresh);
                        if (result != null && result.isSuccess() && result.list != null && result.list.size() > 0) {
                            List<Program> programs = result.list;
                            List<BaseMediaItem> items = DataUtils.toMediaList(programs);
                            DataUtils.HomedMediaItem hi;
                            // Here the count is simply the number of programs returned, while
                            // getSeriesEventList takes series_num from the server.
                            baseItem.seriesNum = result.list.size();
                            baseItem.seriesTotal = result.seriesTotal;
                            baseItem.relatedPersons = new ArrayList<>();
                            for (BaseMediaItem baseMediaItem : items) {
                                hi = (DataUtils.HomedMediaItem) baseMediaItem;
                                hi.name = DataUtils.getDisplayName(hi.program.idx);
                                hi.seriesNum = baseItem.seriesNum;
                                hi.seriesTotal = baseItem.seriesTotal;
                                // The response's current index is copied onto every episode's
                                // program.
                                hi.program.current_idx = result.current_idx;
                                hi.extType = 1;
                                // With idxType 1 the row shows only the episode index. Otherwise
                                // the row shows the program name, and the index text moves to
                                // info.
                                if (baseItem.idxType != 1) {
                                    hi.name = hi.program.name;
                                    hi.info = DataUtils.getDisplayName(hi.program, hi.program.idx);
                                }
                                hi.parentBaseItem = baseItem;
                                baseItem.relatedPersons.add(hi);
                                Log.d(TAG, "getSeriesEventList_2 hi.name = "+hi.name+" ,item.idxType :" + item.idxType);
                            }
                            if (baseItem.relatedPersons != null && baseItem.relatedPersons.size() > 0) {//设置子集数量，显示时需要
                                // Episode count shown with the item, for example 12 episodes give
                                // "全部12个".
                                baseItem.info = "全部" + baseItem.relatedPersons.size() + "个";
                            }
                            if (seriesEventsMap != null) {
                                // Keyed by the parent item's id. The stored list is the same
                                // instance held in relatedPersons, so later changes to one show in
                                // the other.
                                seriesEventsMap.put(baseItem.id, baseItem.relatedPersons);
                            }
                            if (isFresh) {
                                // With isFresh false the data is only cached on the item and in
                                // seriesEventsMap, and nothing is shown.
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

    public void getSeriesEventList(BaseMediaItem item, final String name, final boolean isFresh) {
        if (item instanceof DataUtils.HomedMediaItem) {
            if (isUpdatingSereisEvents) {
                return;
            }
            isUpdatingSereisEvents = true;
            final BaseMediaItem baseItem = item;
            String url = HomedAPI.MEDIA_SERIES_GET_EVENT_LIST;
            RequestParams req = HomedDataManager.getRequestParams();
            // An item with extType 2 is an episode row, so the channel comes from its parent. A
            // type 1 item is the channel itself. Any other item sends no chnlid.
            if (((DataUtils.HomedMediaItem) item).extType == 2) {
                req.put("chnlid", item.parentBaseItem.id);
            } else if (item.type == 1) {
                req.put("chnlid", item.id);
            }
            req.put("name", name);
            req.put("topchnlflag", "0");
            req.put("pageidx", "1");
            // Only the first page of up to 100 events is fetched; longer series are cut off at
            // 100.
            req.put("pagenum", "100");
            req.put("isdesc", "0");
            ServiceHelper sh = ServiceHelper.getHelper();
            sh.setRootUrl(url);
            sh.setSerializerType(ServiceHelper.SerializerType.JSON);
            sh.callServiceAsync(StbApp.sApp, req, RespSeriesEventList.class, new ServiceHelper.ResponseHandlerT<RespSeriesEventList>() {
                @Override
                public void onResponse(boolean success, final RespSeriesEventList result) {
                    // Cleared first, before any parsing, so a failed or throwing response still
                    // lets the next series request go out.
                    isUpdatingSereisEvents = false;
                    try {
                        Log.d(TAG, "getSeriesEventList result = " + result + " ,isFresh:" + isFresh);
                        if (result != null && result.isSuccess() && result.series_event != null
                                && result.series_event.size() > 0) {
                            // Only the first series in the response is used. Its idx_type,
                            // series_num and chnl_id apply to every episode built below.
                            RespSeriesEventList.SeriesEvent seriesEvent = result.series_event.get(0);
                            List<Program> programs = DetailUtils.changeEventLiteToProgram(result);
                            List<BaseMediaItem> items = DataUtils.toMediaList(programs);
                            DataUtils.HomedMediaItem hi;
                            baseItem.idxType = seriesEvent.idx_type;
                            baseItem.seriesNum = (int) seriesEvent.series_num;
                            baseItem.seriesTotal = result.series_total;
                            baseItem.relatedPersons = new ArrayList<>();
                            for (BaseMediaItem baseMediaItem : items) {
                                hi = (DataUtils.HomedMediaItem) baseMediaItem;
                                hi.name = DataUtils.getDisplayName(hi.program.series_idx);
                                hi.channelId = "" + seriesEvent.chnl_id;
                                hi.extType = 1;
                                // With idxType 1 the row shows only the episode index. Otherwise
                                // the row shows the program name, and the index text moves to
                                // info.
                                if (baseItem.idxType != 1) {
                                    hi.name = hi.program.name;
                                    hi.info = DataUtils.getDisplayName(hi.program, hi.program.series_idx);
                                }
                                hi.parentBaseItem = baseItem;
                                baseItem.relatedPersons.add(hi);
                                Log.d(TAG, "getSeriesEventList hi.name = " + hi.name + " ,item.idxType :" + baseItem.idxType);
                            }
                            // Stores the server's series id on the item, so later requests for it
                            // can send seriesid instead of eventid.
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

    @Override
    public void showRecommends(BaseMediaItem item) {
        if (item instanceof DataUtils.BarInfoMenuTreeItem) {
            DataUtils.BarInfoMenuTreeItem item1 = (DataUtils.BarInfoMenuTreeItem) item;
                // Only type 3, recommend by the active item, and type 29, recommend for the user,
                // load data; other types are ignored.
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
        // Sends an empty id when no media item is active.
        req.put("id", activeMediaItem != null ? activeMediaItem.id : "");
        req.put("excludedid", "");
        sHelper.setRootUrl(url);
        sHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
        sHelper.callServiceAsync(StbApp.sApp, req, SeriesInfo.class, new ServiceHelper.ResponseHandlerT<SeriesInfo>() {
            @Override
            public void onResponse(boolean success, SeriesInfo result) {
                LogHelper.i(TAG + " requestRecommendById success :" + success + " ,result:" + result);
                try {
                    // The response is only logged here; no list or view state changes.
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

    private void requestRecommendById(final BaseMediaItem barInfoMenu) {
        String url = HomedAPI.RECOMMEND_GET_RECOMMEND_BY_ID;
        RequestParams req = HomedDataManager.getRequestParams();
        // Recommendations are based on the active media item, or an empty id when none is active.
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
                    if (success && result.ret == 0) {
                        // Merged result list; an empty list leaves the current view and nav stack
                        // untouched.
                        List<Program> list = result.getMergedList();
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
                                dataProviderCallback.onDataMessage(4);
                            }
                            uiHandler.sendEmptyMessage(2);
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
                        // No item id is sent, so the server chooses by the user in the common
                        // request parameters.
                        List<Program> list = result.recommend_list;
                        // An empty list leaves the current view and nav stack untouched.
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
                                dataProviderCallback.onDataMessage(4);
                            }
                            uiHandler.sendEmptyMessage(2);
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
}
