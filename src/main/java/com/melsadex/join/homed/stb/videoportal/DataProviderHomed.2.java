package com.melsadex.join.homed.stb.videoportal;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import cn.melsadex.android.LogHelper;
import cn.melsadex.android.net.http.RequestParams;
import com.melsadex.join.homed.lib.data.HomedAPI;
import com.melsadex.join.homed.lib.data.homed.Program;
import com.melsadex.join.homed.lib.data.media.Channel;
import com.melsadex.join.homed.lib.data.media.RespChannelList;
import com.melsadex.join.homed.lib.data.patchwall.RespPatchwalList;
import com.melsadex.join.homed.lib.data.recommend.RespRecommendList;
import com.melsadex.join.homed.lib.data.subject.RespSubjectProgramList;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.domain.BaseItem;
import com.melsadex.join.homed.stb.domain.BaseMediaItem;
import com.melsadex.join.homed.stb.domain.BaseTreeItem;
import com.melsadex.join.homed.stb.util.SharedPreferencesManager;
import com.melsadex.join.homed.stbportal.PortalConfig;
import com.melsadex.join.protocol.a7.ServiceHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Loads channel lists, patch-wall pages and top recommendations from the Homed API and turns them
 * into tree and media items. Patch-wall requests are limited per tree item id to one running
 * request at a time, plus a 5-second replay window.
 */
public class DataProviderHomed extends DataProviderFragment {

    long lastWeatherUpdateTime;

    ServiceHelper sHelper = ServiceHelper.createOneHelper();
    private boolean isUpdatingPatchWall = false;
    private int patchWallTotal = 0;

    private int patchWallPageIndex = 1;


    /**
     * Keys are tree item ids; a key is present only while its patch-wall request is in flight.
     */
    final Set<String> runningRequest = new HashSet<>();
    /**
     * Time of the last successful patch-wall response per key, in System.currentTimeMillis.
     */
    final Map<String, Long> requestTimeMap = new HashMap<>();
    final Map<String, RespPatchwalList> baseTreeItemMaps = new HashMap<>();


    /**
     * Tree entry that wraps either a patch-wall block (id from sub_id) or a Program (id from its
     * id); each constructor sets only one of the two fields.
     */
    public static class HomedTreeBlockItem extends BaseTreeItem {
        public Program mProgram;
        public RespPatchwalList.BlockItem blockItem;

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
     * Hidden channels (is_hide == 1) are left out. In the new UI, "高清" is removed from the name,
     * and this changes the Channel object itself. The saved channel id picks the channel to play.
     */
    private void processHomedChannels(RespChannelList result) {
        List<Program> chList = new ArrayList<>();
        for (Channel ch : result.chnl_list) {
            if (ch.is_hide == 1) {
                LogHelper.i(TAG, "skip hided channel name=" + ch.chnl_name + ", id=" + ch.chnl_id);
                continue;
            }

            if (BusinessConfig.sAppUINewPerform) {
                String nameKill = ch.chnl_name;
                if (nameKill.contains("高清")) {
                    nameKill = nameKill.replace("高清", "");
                }
                ch.chnl_name = nameKill;
            }
            Program program = new Program(ch);
            program.is_tstv = ch.is_tstv;
            chList.add(program);
        }

        this.chList = chList;
        processHomedChannelGroups(chList);

        SharedPreferencesManager spm = SharedPreferencesManager.getInstance(getActivity());
        showMediaList(chList, spm.getSaveChannelId());

    }

    /**
     * Builds page pageIndex of the patch wall for item, keyed by item.id. Page size is 4, or 8
     * when naviStyle is 2 or the new UI is on.
     */
    private void updatePatchWallData(final BaseTreeItem item, final int pageIndex) {
        int pageNum = 4;
        if (naviStyle == 2 || BusinessConfig.sAppUINewPerform) {
            pageNum = 8;
        }

        final String key = item.id;
        Log.d(TAG, "updatePatchWallData isUpdatingPatchWall：" + this.isUpdatingPatchWall + " ,item.id:" + item.id);
        Long requestTime = requestTimeMap.get(key);
        if (requestTime != null) {
            long currentTime = System.currentTimeMillis();
            // a repeated request within 5 seconds is answered from the cached response
            if (currentTime - requestTime < 5000L) {
                LogHelper.d(TAG, "updatePatchWallData drop repeat patchwall request, key=" + item.id + "---" + item.name + ", requestTime=" + requestTime);
                // The replay uses only the first block list of the stored response and skips the
                // naviStyle 2 tree building below.
                if (baseTreeItemMaps != null && baseTreeItemMaps.containsKey(key)) {
                    RespPatchwalList result = baseTreeItemMaps.get(key);
                    if (result != null) {
                        RespPatchwalList.BlockList blockList = result.type_list.get(0);
                        List<Program> list = new ArrayList<>();
                        List<BaseTreeItem> baseTreeItems = new ArrayList<>();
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

                        patchWallTotal = blockList.total;
                        currentHomedMediaList = list;
                        showMediaList(list, null);
                    }


                }

                return;
            }
        }
        // Stops paging past the known total; a total of 0 means unknown and never stops. With
        // pageNum 8 and a total of 20, page 3 (start 16) is requested and page 4 (start 24)
        // returns here.
        if (patchWallTotal > 0 && (pageIndex - 1) * pageNum > patchWallTotal) {
            return;
        }
        Log.d(TAG, "updatePatchWallData pageIndex = " + pageIndex + ", current index=" + patchWallPageIndex);

        // Only one request per key may be in flight; the key is released first thing in the
        // callback, whether or not the call succeeded.
        synchronized (runningRequest) {
            if (runningRequest.contains(key)) {
                return;
            }
            runningRequest.add(key);
        }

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
        // sHelper is shared by every patch-wall call, so all of its settings are set again before
        // each call.
        sHelper.setRootUrl(url);
        sHelper.setUseCache(true);
        sHelper.setHeaders(StbApp.sApp.getCacheHeader());
        sHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
        sHelper.callServiceAsync(getActivity(), params, RespPatchwalList.class, new ServiceHelper.ResponseHandlerT<RespPatchwalList>() {
            @Override
            public void onResponse(boolean success, RespPatchwalList result) {
                synchronized (runningRequest) {
                    runningRequest.remove(key);
                }

                // Responses for an item that is no longer active, by identity or by id, are
                // dropped so a late reply cannot overwrite the list the user moved to.
                final boolean sameItem = item == activeTreeItem || (activeTreeItem != null && TextUtils.equals(item.id,activeTreeItem.id));
                Log.d(TAG, "updatePatchWallData result index=" + pageIndex + ", sameItem=" + sameItem);


                if (result != null && result.isSuccess() && sameItem && result.type_list != null && result.type_list.size() > 0) {
                    Log.d(TAG, "updatePatchWallData index=" + pageIndex + ", type_list size=" + result.type_list.size() + ", naviStyle=" + naviStyle);

                    RespPatchwalList.BlockList blockList = result.type_list.get(0);
                    List<Program> list = new ArrayList<>();
                    final List<BaseTreeItem> baseTreeItems = new ArrayList<>();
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

                    // Only page 1 resets the total and replaces the lists; later pages are
                    // appended through addToMediaList.
                    if (pageIndex == 1) {
                        patchWallTotal = blockList.total;
                        // With naviStyle 2, the programs of the first block become a second tree
                        // level. A program with a program_list adds its children; a program of
                        // type 2 without one is added itself.
                        if (naviStyle == 2) {
                            if (blockList.block_list != null && blockList.block_list.size() > 0) {
                                final RespPatchwalList.BlockItem blockItem = blockList.block_list.get(0);
                                for (final Program program : blockItem.list) {
                                    baseTreeItems.add(new HomedTreeBlockItem(program));
                                    if (program.program_list != null) {
                                        list.addAll(program.program_list);

                                    } else if (program.type == 2) {
                                        list.add(program);
                                    }
                                }
                            }

                            currentTreeItemList.clear();
                            currentTreeItemList = baseTreeItems;
                            for (BaseTreeItem item : currentTreeItemList) {
                                if (item instanceof HomedTreeBlockItem) {
                                    final RespPatchwalList.BlockItem blockItem = ((HomedTreeBlockItem) item).blockItem;
                                    final Program program = ((HomedTreeBlockItem) item).mProgram;

                                    LogHelper.i(TAG + " HomedTreeBlockItem :" + item.name + " ,program:" + program + " ,blockItem:" + blockItem);

                                    if (blockItem != null) {
                                        // labelId_2 must parse as a long here, or Long.parseLong
                                        // throws NumberFormatException. A match makes that entry
                                        // active and shows only its own list.
                                        if (!TextUtils.isEmpty(labelId_2) && blockItem.sub_id == Long.parseLong(labelId_2)) {
                                            activeTreeItem = item;
                                            list = blockItem.list;
                                            break;
                                        }
                                    } else {
                                        if (program != null && !TextUtils.isEmpty(labelId_2) && program.id == Long.parseLong(labelId_2)) {
                                            activeTreeItem = item;
                                            list = program.program_list;
                                            break;
                                        }
                                    }

                                }

                            }

                            LogHelper.i(TAG + " activeTreeItem :" + (activeTreeItem != null ? activeTreeItem.name : null) + " ,baseTreeItems.size :" + baseTreeItems.size());
                            if (activeTreeItem == null) {
                                activeTreeItem = currentTreeItemList.get(0);

                            }

                            // Removing message 1 first leaves at most one pending tree refresh.
                            uiHandler.removeMessages(1);
                            uiHandler.sendEmptyMessage(1);

                            // This passes only for a non-null, non-empty list. Otherwise the
                            // active program's subject items are fetched and stored in its
                            // program_list, so the next visit can reuse them.
                            if (list != null && (list == null || list.size() != 0)) {
                                currentHomedMediaList = list;
                                showMediaList(list, null);
                            } else {
                                if (activeTreeItem instanceof HomedTreeBlockItem) {
                                    final Program program = ((HomedTreeBlockItem) activeTreeItem).mProgram;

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
                            if (blockList.block_list != null) {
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
                        addToMediaList(list);
                    }
                    // The page counter advances only when the reply is for the page it expects, so
                    // repeated or out-of-order pages do not skip ahead.
                    if (pageIndex == patchWallPageIndex) {
                        patchWallPageIndex++;
                    }

                    // The response and its time are stored only on success, so failed calls never
                    // start the 5-second replay window.
                    synchronized (baseTreeItemMaps) {
                        baseTreeItemMaps.put(key, result);
                    }
                    synchronized (requestTimeMap) {
                        requestTimeMap.put(key, System.currentTimeMillis());
                    }
                }
                isUpdatingPatchWall = false;
            }
        });
    }

    /**
     * Asks for 4 top recommendations for item. The result is shown only if item is still the
     * active tree item by identity.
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

        final ServiceHelper sHelper = StbApp.sApp.sHelper;
        sHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
        sHelper.setRootUrl(url);
        sHelper.setUseCache(true);
        sHelper.setHeaders(StbApp.sApp.getCacheHeader());
        sHelper.callServiceAsync(StbApp.sApp, params, RespRecommendList.class, new ServiceHelper.ResponseHandlerT <RespRecommendList>() {
            @Override
            public void onResponse(boolean success, RespRecommendList result) {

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
     * A new active tree item starts paging again from page 1 with an unknown total.
     */
    @Override
    public boolean setActiveTreeItem(BaseTreeItem item) {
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
     * message 8 is sent and the play URL is requested.
     */
    @Override
    public boolean setActiveMediaItem(BaseMediaItem item) {
        if (item instanceof DataUtils.HomedMediaItem) {
            if (((DataUtils.HomedMediaItem) item).extType == 2) {
                currentCombinedSelectedItem = item; // for series hotspot
                getHotSeriesEvents(item);
                return false;
            } else if (((DataUtils.HomedMediaItem) item).extType == 1) {
                if (!BusinessConfig.sAppUINewPerform) {
                    return false;
                }
            }
        }

        if (!DataUtils.isPlayableItem(item)) {
            return false;
        }

        if (super.setActiveMediaItem(item)) {
            if (dataProviderCallback != null) {
                dataProviderCallback.onDataMessage(8);
            }
            getPlayUrl(item);
            return true;
        }
        return false;
    }

    @Override
    protected boolean processMessage(Message msg) {
        switch (msg.what) {
            case 1001:
                getWeatherData();
                return true;
            default:
                return super.processMessage(msg);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        LogHelper.i(TAG + " onResume activeMediaItem :" + (activeMediaItem != null ? activeMediaItem.name : null));

        // The new UI rebuilds tree and media from label_position and channel_num; otherwise only
        // the current item's play URL is requested again.
        if (BusinessConfig.sAppUINewPerform) {
            calcTreeAndMedia(label_position, channel_num);
        } else {
            if (activeMediaItem != null) {
                getPlayUrl(activeMediaItem);
            }
        }

        // Weather is rescheduled to refresh 30 minutes after the last update. Last updated 10
        // minutes ago, it runs in 20 minutes; if overdue, it runs at once. lastWeatherUpdateTime
        // must use the SystemClock.elapsedRealtime clock.
        if (lastWeatherUpdateTime > 0) {
            long delta = SystemClock.elapsedRealtime() - lastWeatherUpdateTime;
            uiHandler.removeMessages(1001);
            uiHandler.sendEmptyMessageDelayed(1001, Math.max(0, 30*60*1000 - delta));
        }
    }

    /**
     * currentMediaList and currentCombinedList get only the playable items. The item to play is
     * chosen in this order: a match on activeId, then in the new UI a live-label match on
     * channel_num, then initProgram used once, then the first playable item. Message 2 is sent
     * even for an empty list.
     */
    private void showMediaList(List<Program> list, String activeId) {
        Log.d(TAG, "showMediaList id=" + activeId + ", size=" + (list != null ? list.size() : -1));
        List<BaseMediaItem> mediaList = DataUtils.toMediaList(list);

        currentMediaList = DataUtils.filterPlayableMedia(mediaList);
        currentCombinedList = new ArrayList<>();
        currentCombinedList.addAll(currentMediaList);
        // && binds before ||, so the new UI always uses programId, and naviStyle 2 uses it only
        // when programId is set.
        if (!TextUtils.isEmpty(programId) && naviStyle == 2
                || BusinessConfig.sAppUINewPerform
                ) {
            activeId = programId;
        }

        if (mediaList.size() > 0) {
            BaseMediaItem toPlay = null;
            if (activeId != null) {
                for (BaseMediaItem bmi : mediaList) {
                    if (activeId.equals(bmi.id)) {
                        toPlay = bmi;
                        break;
                    }
                }
            }
            if (BusinessConfig.sAppUINewPerform && activeTreeItem instanceof DataUtils.HomedTreeItem) {

                final DataUtils.HomedTreeItem activeTreeItem1 = (DataUtils.HomedTreeItem)activeTreeItem;
                if (activeTreeItem1 != null && activeTreeItem1.programType.labelPosition == PortalConfig.labelLive) {
                    for (BaseMediaItem bmi : mediaList) {
                        if (bmi.channelNum == channel_num) {
                            toPlay = bmi;
                            // channel_num is cleared so the requested channel number selects a
                            // channel only once.
                            channel_num =0 ;
                            break;
                        }
                    }
                }

            }


            LogHelper.i(TAG + " ,toplay :" + toPlay);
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

                getPlayUrl(activeMediaItem);
            }
        }

        uiHandler.sendEmptyMessage(2);
    }

    /**
     * Maps item (or the active item when item is null) to its entry in the combined list. Type 4
     * is matched by channelId; other types except type 1 are matched by seriesId; any type can
     * also match by its parent's id. Without an active item, item is returned unchanged.
     */
    @Override
    public BaseMediaItem wrapBaseMediaItem(BaseMediaItem item) {
        if (activeMediaItem == null) {
            return item;
        }

        if (item == null) {
            item = activeMediaItem;
        }

        if (currentCombinedList.size() > 0 && !currentCombinedList.contains(item)) {
            for (BaseItem baseItem : currentCombinedList) {
                if (baseItem instanceof DataUtils.HomedMediaItem) {
                    if (item.type == 4) {
                        if (((DataUtils.HomedMediaItem) baseItem).id.equals(item.channelId)) {
                            item = (BaseMediaItem) baseItem;
                            break;
                        }
                    } else {
                        if (((DataUtils.HomedMediaItem) baseItem).seriesId != null &&
                                ((DataUtils.HomedMediaItem) baseItem).seriesId.equals(item.seriesId) && item.type != 1) {
                            item = (BaseMediaItem) baseItem;
                            break;
                        }
                    }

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
     * Unlike showMediaList, the combined list here also gets the items that cannot be played.
     */
    private void addToMediaList(List<Program> list) {
        List<BaseMediaItem> mediaList = DataUtils.toMediaList(list);
        currentMediaList.addAll(DataUtils.filterPlayableMedia(mediaList));
        currentCombinedList.addAll(mediaList);

        uiHandler.sendEmptyMessage(2);
    }

    @Override
    public void replayFromBegin() {
        // true asks for playback from the beginning.
        getPlayUrl(activeMediaItem, true);
    }
}
