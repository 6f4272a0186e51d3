package com.melsadex.join.homed.stb.videoportal;
import android.text.TextUtils;
import android.util.Log;

import cn.melsadex.android.LogHelper;
import cn.melsadex.android.net.http.RequestParams;

import com.melsadex.join.homed.lib.data.BaseMedia;
import com.melsadex.join.homed.lib.data.HomedAPI;
import com.melsadex.join.homed.lib.data.homed.Program;
import com.melsadex.join.homed.lib.data.media.Channel;
import com.melsadex.join.homed.lib.data.media.RespChannelList;
import com.melsadex.join.homed.pay.data.PriceItem;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.PosterSizeConfig;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.StringConfig;
import com.melsadex.join.homed.stb.domain.BaseItem;
import com.melsadex.join.homed.stb.domain.BaseMediaItem;
import com.melsadex.join.homed.stb.domain.BaseTreeItem;
import com.melsadex.join.homed.stb.domain.RespMediaRelatedExtentContent;
import com.melsadex.join.protocol.a7.ServiceHelper;
import com.melsadex.join.topway.homed.live.datasource.AbsChannelGroup;
import com.melsadex.join.topway.homed.live.datasource.homed.HomedGroup;
import com.melsadex.join.topway.homed.live.ui.wx.Item;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Homed-backed data provider. Each screen builder saves the navigation stack first, then replaces
 * the tree, combined and subject lists, then notifies the UI through message 2 or the load
 * callback.
 */
public class DataProviderHomed extends DataProviderFragment {

    /**
     * One helper is shared by every request, so each call sets the root URL, cache, headers and
     * serializer again before it runs.
     */
    ServiceHelper sHelper = ServiceHelper.createOneHelper();
    MenuDataUtils menuDataUtils = new MenuDataUtils();

    public static class HomedPriceItem extends BaseMediaItem {
        PriceItem.Price price;

        public HomedPriceItem() {

        }

        /**
         * The price must not be null, because its name and id are read at once.
         */
        public HomedPriceItem(PriceItem.Price price) {
            this.price = price;
            this.name = price.price_name;
            this.id = price.price_id;
        }

    }

    public static class HomedActorItem extends BaseMediaItem {

        public BaseMedia.StarTimeSequence starTimeSequence;

        public HomedActorItem() {
        }

        /**
         * The id is drawn from Math.random and lies in [1, 1000) as a decimal string. For example,
         * 0.5 gives "500.5".
         */
        public HomedActorItem(String name, String id) {
            this.name = name;
            this.id = String.valueOf(Math.random() * 999 + 1);
        }
    }

    // VOD价格列表
    private void showHomedPricesList(BaseMediaItem item, List<PriceItem> list) {
        saveToNavStack();

        activeTreeItem = new BaseTreeItem();
        activeTreeItem.type = 2;
        activeTreeItem.name = item.name;

        currentTreeItemList = null;
        currentCombinedSelectedItem = null;
        currentCombinedList = new ArrayList<BaseItem>();

        // Flattens every price of every PriceItem in order. PriceItems with a null price list add
        // nothing.
        for (int i = 0; i < list.size(); i++) {
            List<PriceItem.Price> temp = list.get(i).price;
            for (int j = 0; temp != null && j < temp.size(); j++) {
                // Back-link so each Price can reach the PriceItem it came from.
                temp.get(j).item = list.get(i);

                HomedPriceItem homedPriceItem = new HomedPriceItem(temp.get(j));
                currentCombinedList.add(homedPriceItem);
                LogHelper.i(TAG, "showHomedPricesList temp.get(j) :"+temp.get(j) +" ,usable_duration :"+(temp.get(j)!=null?temp.get(j).usable_duration:null));
            }
        }
        LogHelper.i(TAG + " showHomedPricesList:" + currentCombinedList.size());
        uiHandler.sendEmptyMessage(2);

    }

    // 直播频道且当天有热门节目时，显示相关人员数据
    @Override
    public void showChannelEPG(BaseMediaItem item, final DataLoadedCallBack mDataLoadedCallBack) {
        // Only HomedMediaItems are handled. For other items the callback is never invoked.
        if (item instanceof DataUtils.HomedMediaItem) {
            DataUtils.HomedMediaItem hi = (DataUtils.HomedMediaItem) item;
            List<BaseItem> offsetToDayHotEvents = getOffsetToDayHotEvents(hi, 0, true);
            // Persons load only for type 1 items that have at least one hot event at day offset 0.
            if (hi.type == 1 && offsetToDayHotEvents != null && offsetToDayHotEvents.size() > 0) {
                showRelatedPersonsData(hi, 0, true, mDataLoadedCallBack);
            }
        }
    }

    // 网上直播列表
    @Override
    public void showHomedChannelList(final BaseMediaItem item, List<Program> list, final DataLoadedCallBack mDataLoadedCallBack) {
        // A null or empty list triggers a fetch. A non-empty list is shown as given.
        if (list == null || ((list != null && list.size() == 0))) {
            String url = HomedAPI.MEDIA_CHANNEL_GET_LIST;
            RequestParams params = HomedDataManager.getRequestParams();
            // Only the first page is requested, sized by sLiveHomedChannels.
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
                    // On a failed or non-zero response, or a null channel list, nothing is shown
                    // and the callback is not called.
                    if (result != null && result.ret == 0) {
                        if (result.chnl_list == null) {
                            Log.d(TAG, "showHomedChannelList result.chnl_list == null");
                            return;
                        }
                        List<Program> list = new ArrayList<>();
                        for (Channel ch : result.chnl_list) {
                            // Channels with is_hide == 1 never reach the groups or the list.
                            if (ch.is_hide == 1) {
                                LogHelper.i(TAG, "showHomedChannelList skip hided channel name=" + ch.chnl_name + ", id=" + ch.chnl_id);
                            } else {
                                if (BusinessConfig.sAppUINewPerform) {
                                    // With the new UI flag set, this substring is removed from
                                    // channel names before Program objects are built.
                                    if (ch.chnl_name.contains("\u9ad8\u6e05")) {
                                        ch.chnl_name = ch.chnl_name.replace("\u9ad8\u6e05", "");
                                    }
                                }
                                Program program = new Program(ch);
                                program.is_tstv = ch.is_tstv;
                                list.add(program);
                            }
                        }
                        // Groups are built from the filtered list, so hidden channels are excluded
                        // from them as well.
                        processHomedChannelGroups(list);

                        showProcessHomedChannelList(item, list, mDataLoadedCallBack);

                    }

                }
            });
        } else {
            showProcessHomedChannelList(item, list, mDataLoadedCallBack);
        }
    }

    // 显示网上直播列表
    private void showProcessHomedChannelList(final BaseMediaItem item, List<Program> list, DataLoadedCallBack mDataLoadedCallBack) {
        saveToNavStack();

        List<BaseTreeItem> channelGroups = getChannelGroup();
        currentTreeItemList = new ArrayList<BaseTreeItem>();
        // The first group becomes active. With no groups the tree list is empty and activeTreeItem
        // keeps its old value.
        if (channelGroups != null && channelGroups.size() > 0) {
            currentTreeItemList.addAll(channelGroups);
            activeTreeItem = currentTreeItemList.get(0);
        }

        currentCombinedSelectedItem = null;
        currentCombinedList = new ArrayList<BaseItem>();
        List<BaseMediaItem> mediaList = DataUtils.toMediaList(list);
        // Only playable media are listed.
        List<BaseMediaItem> mediaItems = DataUtils.filterPlayableMedia(mediaList);
        currentCombinedList.addAll(mediaItems);
        LogHelper.i(TAG + " showProcessHomedChannelList:" + currentCombinedList.size());

        // 先设定选中频道activeMediaItem!=null
        if (currentCombinedList.size() > 0) {
            for (BaseItem baseItem : currentCombinedList) {
                if (activeMediaItem != null && activeMediaItem.id.equals(baseItem.id)) {
                    currentCombinedSelectedItem = baseItem;
                    break;
                }
            }
        }

        if (mDataLoadedCallBack != null) {
            mDataLoadedCallBack.loadCompleted();
        }
    }

    // 点击分组
    public void getChannelsByGroup(DataUtils.HomedTreeItem homedTreeItem) {
        // Does nothing when the map is empty or the group has no channels. The list order follows
        // the set's iteration order.
        if (homedGroupChannelMap != null && homedGroupChannelMap.size() > 0) {
            Set<Program> programs = homedGroupChannelMap.get(homedTreeItem.id);
            if (programs != null && programs.size() > 0) {
                List<Program> mhc = new ArrayList<Program>(programs);
                showMediaList(mhc, null);
            }
        }
    }

    // 分组构造
    public List<BaseTreeItem> getChannelGroup() {
        // Returns null without a data source manager, and an empty list when no group is a
        // HomedGroup. extType 1 tags the result as a channel group.
        if (mDataSourceManager != null) {
            List<BaseTreeItem> baseTreeItems = new ArrayList<BaseTreeItem>();
            List<AbsChannelGroup> channelGroups = mDataSourceManager.getChannelSource().getChannelGroups();
            for (AbsChannelGroup group : channelGroups) {
                if (group instanceof HomedGroup) {
                    DataUtils.HomedTreeItem homedTreeItem = new DataUtils.HomedTreeItem(((HomedGroup) group).homedGroup);
                    homedTreeItem.extType = 1;
                    baseTreeItems.add(homedTreeItem);
                }
            }

            return baseTreeItems;
        }

        return null;
    }


    // 演职人员列表
    private void showMediaActorsList(BaseMediaItem item) {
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
            // Actors and actor ids are "|"-separated and paired by index. For example, "A|B" with
            // "7" maps A to 7 and B to null. A repeated name keeps its last id.
            if (!TextUtils.isEmpty(activeMediaItem.actors)) {
                actor_names = activeMediaItem.actors.split("\\|");
                if (activeMediaItem.actorid != null) {
                    ids = activeMediaItem.actorid.split("\\|");
                }

                HashMap<String, String> maps = new HashMap<>();
                for (int i = 0; i < actor_names.length; i++) {
                    maps.put(actor_names[i], ids != null && i < ids.length ? ids[i] : null);
                }

                // Only names that are keys of starTimeSequenceMap become items. A name without an
                // id gets a random id in [1, 1000).
                if (hi.starTimeSequenceMap != null && hi.starTimeSequenceMap.keySet().size() > 0) {

                    for (String name : hi.starTimeSequenceMap.keySet()) {
                        HomedActorItem homedActorItem = new HomedActorItem();
                        homedActorItem.name = name;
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

        // The first actor is preselected when any exist.
        if (currentCombinedList != null && currentCombinedList.size() > 0) {
            currentCombinedSelectedItem = currentCombinedList.get(0);
        }
        // The list is stored on the item even when it is empty.
        item.relatedPersons = currentCombinedList;
        LogHelper.i(TAG + " showMediaActorsList:" + currentCombinedList.size());
        uiHandler.sendEmptyMessage(2);
    }

    // 0:播放bar菜单
    private List<BaseItem> addOnlineMenuList() {

        List<BaseItem> pfbarDataList = getPfbarDataList(0);
        return pfbarDataList;
    }

    // 节目集系列作品
    private List<BaseItem> addSeriesCommends() {

        List<BaseItem> recommedsDataList = getPfbarDataList(1);

        return recommedsDataList;
    }

    // 播放推荐菜单，无数据时使用默认
    @Override
    public List<BaseItem> getRecommentLabels() {
        // Falls back to the parent's labels when the template gives null or an empty list.
        List<BaseItem> dataList = getPfbarDataList(2);// playrecommends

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

        try {
            if (activeMediaItem != null && activeMediaItem instanceof DataUtils.HomedMediaItem) {

                List<BaseItem> list = null;
                list = new ArrayList<BaseItem>();

                RespMediaRelatedExtentContent template = ((DataUtils.HomedMediaItem) activeMediaItem).mRelatedExtentContent;
                Map<String, RespMediaRelatedExtentContent.FuncItem> dataMaps = null;
                if (dataMode == 0 && template != null && template.recommends != null) {
                    dataMaps = template.playbar;
                } else if (dataMode == 1 && template != null && template.playbar != null) {
                    dataMaps = template.recommends;
                } else if (dataMode == 2 && template != null && template.playrecommends != null) {
                    dataMaps = template.playrecommends;
                }

                if (dataMaps != null) {
                    // Menu order comes from the template's ordering, not from the map's iteration
                    // order.
                    String[] ids = template.getOrderedFuncIds(dataMaps);//排序

                    for (String id : ids) {
                        Item item = menuDataUtils.getItemByMenuId(id);
                        RespMediaRelatedExtentContent.FuncItem funcItem = dataMaps.get(id);

                        boolean showLevel_1 = true;

                        // Ids with no local menu item or no template entry are dropped.
                        if (item != null && funcItem != null) {
                            if (!TextUtils.isEmpty(funcItem.name) && !item.name.equals(funcItem.name)) {
                                item.name = funcItem.name;
                            }
                            // Showlevel "1" or "3" shows the item at top level and "2" only as a
                            // child. Any other value keeps the default of top level.
                            if ("1".equals(funcItem.showlevel) || "3".equals(funcItem.showlevel)) {
                                showLevel_1 = true;
                            } else if ("2".equals(funcItem.showlevel)) {
                                showLevel_1 = false;
                            }


                            DataUtils.BarInfoMenuTreeItem baseItem = null;
                            // p1 needs more than one episode. p4 and p17 appear only when type is
                            // not 1, p5 and p6 only when type is 1, and p3 is renamed for type 1.
                            // Other ids are always built.
                            if ("p1".equals(id)) {
                                LogHelper.i(TAG + " activeMediaItem.seriesTotal :" + (activeMediaItem != null ? activeMediaItem.seriesTotal : null));
                                if (activeMediaItem != null && activeMediaItem.seriesTotal > 1) {
                                    baseItem = new DataUtils.BarInfoMenuTreeItem(item);
                                }
                            } else if ("p3".equals(id)) {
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

                            if (baseItem != null) {
                                // Children are attached whenever the item was built, even if it is
                                // then kept off the top level.
                                addMenuChildItem(baseItem, showLevel_1, list, funcItem);
                            }

                            if (showLevel_1 && baseItem != null) {
                                if (isTypeWithSubject(baseItem)) {
                                    baseItem.isShowIcon = false;
                                }

                                if (funcItem != null) {
                                    baseItem.datasource = funcItem.datasource;
                                    baseItem.showlevel = funcItem.showlevel;
                                }
                                list.add(baseItem);
                            }

                        }
                    }
                    LogHelper.i(TAG + " getPfbarDataList list:" + list.size());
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
        LogHelper.i(TAG + " getMenuList isFresh:" + isFresh);
        List<Item> raw = null;
        if (raw == null && BusinessConfig.sVodInfoMenu != null) {
            raw = BusinessConfig.sVodInfoMenu;
        }

        List<BaseItem> list = new ArrayList<BaseItem>();
        List<BaseItem> filterlist = new ArrayList<BaseItem>();
        boolean hasOnlineMenuList = false;
        // There are three sources, in order: the online template menu, then the configured
        // sVodInfoMenu, then local level-1 data.
        List<BaseItem> baseItems = addOnlineMenuList();
        if (baseItems != null && baseItems.size() > 0) {
            hasOnlineMenuList = true;
            list.addAll(baseItems);
        }
        if (hasOnlineMenuList) {
            for (BaseItem baseItem : list) {
                // Bar menu items of type 2 stay in the combined list but are left out of the
                // subject list.
                if (!(baseItem instanceof DataUtils.BarInfoMenuTreeItem) || !(((DataUtils.BarInfoMenuTreeItem) baseItem).type == 2)) {
                    filterlist.add(baseItem);
                }
            }

            saveToNavStack();

            activeTreeItem = new BaseTreeItem();
            activeTreeItem.type = 4;
            if (activeMediaItem != null) {
                // The cast assumes a HomedMediaItem whenever seriesTotal > 1. A series shows
                // videoName if present, otherwise program.name; a single item shows its own name.
                activeTreeItem.name = activeMediaItem.seriesTotal > 1 ? (((DataUtils.HomedMediaItem) activeMediaItem).videoName != null ? activeMediaItem.videoName : ((DataUtils.HomedMediaItem) activeMediaItem).program.name) : activeMediaItem.name;
            }

            currentSubjectList = filterlist;
            currentTreeItemList = null;
            currentCombinedList = new ArrayList<BaseItem>();
            currentCombinedList.addAll(list);

        } else {
            if (raw != null) {
                for (Item item : raw) {
                    DataUtils.BarInfoMenuTreeItem barInfoMenuTreeItem = new DataUtils.BarInfoMenuTreeItem(new Item(item.type, item.name));
                    // Only type 1 entries get child items.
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
                    activeTreeItem.name = activeMediaItem.seriesTotal > 1 ? ((DataUtils.HomedMediaItem) activeMediaItem).program.name : activeMediaItem.name;
                }

                currentSubjectSelectedItem = null;
                currentCombinedSelectedItem = null;
                currentSubjectList = list;
                currentTreeItemList = null;
                currentCombinedList = new ArrayList<BaseItem>();
                currentCombinedList.addAll(list);

                // This branch always redraws, and it redraws a second time below when isFresh is
                // set.
                uiHandler.sendEmptyMessage(2);
            } else {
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


        if (isFresh) {
            uiHandler.sendEmptyMessage(2);
        }

    }

    /**
     * Top-level variant with no target list and no template entry.
     */
    private void addMenuChildItem(BaseMediaItem baseItem) {
        addMenuChildItem(baseItem, true, null, null);

    }

}
