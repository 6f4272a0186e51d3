package com.melsadex.join.homed.stb.videoportal;

import android.text.TextUtils;
import android.util.Log;

import cn.melsadex.android.LogHelper;
import cn.melsadex.android.net.http.RequestParams;
import com.melsadex.join.homed.lib.data.HomedAPI;
import com.melsadex.join.homed.lib.data.homed.Program;
import com.melsadex.join.homed.lib.data.media.SeriesInfo;
import com.melsadex.join.homed.lib.data.media.Video;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.StringConfig;
import com.melsadex.join.homed.stb.domain.BaseItem;
import com.melsadex.join.homed.stb.domain.BaseMediaItem;
import com.melsadex.join.homed.stb.domain.BaseTreeItem;
import com.melsadex.join.homed.stb.domain.RespMediaRelatedExtentContent;
import com.melsadex.join.homed.stb.util.DetailUtils;
import com.melsadex.join.protocol.a7.ServiceHelper;
import com.melsadex.join.topway.homed.live.ui.wx.Item;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataProviderHomed extends DataProviderFragment {

	ServiceHelper sHelper = ServiceHelper.createOneHelper();

	/**
	 * Builds the child entries of one menu item. Only datasource 1 uses server data, first from
	 * funcItem.data and then from subfunction. Any other value, or a null funcItem, falls back to
	 * the local defaults.
	 */
	private void addMenuChildItem(BaseMediaItem baseItem, boolean showLevel_1, List<BaseItem> list, RespMediaRelatedExtentContent.FuncItem funcItem) {
		if (funcItem != null) {

			Map<String, RespMediaRelatedExtentContent.FuncItem> subfunction = funcItem.subfunction; // 子功能
			int datasource = funcItem.datasource; // 二级页面数据源：1、来自接口返回的数据，其他为本地数据
			LogHelper.i(TAG + " addMenuChildItem datasource :" + datasource);
			if (datasource == 1){
				// data != null，表示页面由data里返回的结果展示

				if (funcItem != null && funcItem.data != null && funcItem.data.size() > 0) {
					List<BaseItem> items = new ArrayList<BaseItem>();
					for (RespMediaRelatedExtentContent.Item item : funcItem.data) {
						BaseMediaItem barMenuItem = new DataUtils.BarInfoMenuTreeItem(new Item(item.type, item.name));
						barMenuItem.id = item.id;
						barMenuItem.parentBaseItem = baseItem;
						if (isTypeWithSubject(barMenuItem)) {
							barMenuItem.isShowIcon = true;
						}
						items.add(barMenuItem);
					}
					baseItem.relatedPersons = items;
					baseItem.info = items.size() + "个";

					// Children are always stored on baseItem, but they are appended to the flat
					// list only when level 1 is not being shown.
					if (!showLevel_1) {
						if (list != null) {
							list.addAll(items);
						}
					}

				} else {

					// With datasource 1, no data and no subfunction, this returns and leaves
					// baseItem untouched. The local defaults are not used in that case.
					if (subfunction == null) {
						return;
					}

					List<BaseItem> items = new ArrayList<BaseItem>();
					// Entries appear in the order given by getOrderedFuncIds. Ids other than f1 to
					// f4 add nothing.
					String[] sub_ids = funcItem.getOrderedFuncIds(subfunction);

					if (sub_ids != null) {
						for(String id : sub_ids){
							RespMediaRelatedExtentContent.FuncItem sub_funcItem = subfunction.get(id);
							DataUtils.BarInfoMenuTreeItem barMenuItem = null;
							// f1: 从头看
							if ("f1".equals(id))
							{
								// A non-empty name from the server replaces the default label.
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
								// The speed travels as text in url: String.valueOf(1.5f) gives
								// "1.5", and String.valueOf(2f) below gives "2.0".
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
							baseItem.relatedPersons = items;
							// info is only set once at least one entry is recognized, so an
							// earlier value stays if none is.
							if (items.size() > 0) {
								baseItem.info = items.size() + "个";
							}

						}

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

		// Only a HomedMediaItem gets a menu. The order of the adds below is the order in which the
		// entries are shown.
		if (activeMediaItem != null) {

			if (activeMediaItem instanceof DataUtils.HomedMediaItem) {
				DataUtils.HomedMediaItem hi = (DataUtils.HomedMediaItem) activeMediaItem;

				DataUtils.BarInfoMenuTreeItem begin_play = new DataUtils.BarInfoMenuTreeItem(new Item(1, "从头看"));// 播放模式
				addMenuChildItem(begin_play);
				list.add(begin_play);

				int type = hi.type;
				String providerId = hi.providerId;
				boolean isTencent = "tencent".equals(providerId);

				LogHelper.i(TAG + " loadChildL1Data type:" + type + " ,isTencent:"+ isTencent + " ,providerId:" + providerId);

				// The membership entries are shown only when providerId is exactly "tencent".
				if (isTencent) {
					list.add(new DataUtils.BarInfoMenuTreeItem(new Item(53, "开通会员")));// 开通会员
					list.add(new DataUtils.BarInfoMenuTreeItem(new Item(54, "会员续费")));// 会员续费
				}

				// Type 1 labels this entry "喜爱" and every other type labels it "收藏". Channel and
				// program lists are also added only for type 1.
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
		// baseItem.type chooses the submenu: 1 for play mode, 6 for aspect ratio, 11 for quality.
		// Other types get no children.
		if (baseItem.type == 1) {
			List<BaseItem> items2 = new ArrayList<>();
			DataUtils.BarInfoMenuTreeItem barInfoMenu01 = new DataUtils.BarInfoMenuTreeItem(new Item(1, "从头看"));
			barInfoMenu01.parentBaseItem = baseItem;
			items2.add(barInfoMenu01);// 播放模式
			DataUtils.BarInfoMenuTreeItem barInfoMenu03 = new DataUtils.BarInfoMenuTreeItem(new Item(30, "预览看"));
			barInfoMenu03.parentBaseItem = baseItem;
			items2.add(barInfoMenu03); // 播放模式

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
			baseItem.relatedPersons = items2;
			baseItem.info = items2.size() + "个";
		}else if (baseItem.type == 6) {
			List<BaseItem> items3 = new ArrayList<>();

			// The full-screen choice is added only for the DVB player.
			if (HomedDataManager.isDvbPlayer()){
				DataUtils.BarInfoMenuTreeItem barInfoMenuItem_00 = new DataUtils.BarInfoMenuTreeItem(
						new Item(0, StringConfig.sVodPfFullScreen));
				barInfoMenuItem_00.parentBaseItem = baseItem;
				items3.add(barInfoMenuItem_00);
			}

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

			if (!showLevel_1 && list != null) {
				list.addAll(items3);
			}
		}else if (baseItem.type == 11) {
			List<BaseItem> items4 = new ArrayList<>();

			items4.add(new DataUtils.BarInfoMenuTreeItem(
					new Item(0, StringConfig.sVodDetailOriginal)));

			// Original quality keeps id 0, and each other rate gets -1, -2 and so on in rateList
			// order. "org" is skipped so the original is not listed twice. For example,
			// ["org","hd","sd"] gives original 0, hd -1 and sd -2.
			int id = 0;
			if (activeMediaItem instanceof DataUtils.HomedMediaItem) {
				DataUtils.HomedMediaItem hi = (DataUtils.HomedMediaItem) activeMediaItem;
				if (hi.rateList != null) {
					for (String rate : hi.rateList) {
						if ("org".equals(rate)) {
							continue;
						}
						--id;
						Item item = new Item(id, toRateName(rate));
						// url keeps the raw rate code, while the name is only for display.
						item.url = rate;
						DataUtils.BarInfoMenuTreeItem barInfoMenuItem_VQ = new DataUtils.BarInfoMenuTreeItem(
								item);
						barInfoMenuItem_VQ.parentBaseItem = baseItem;
						items4.add(barInfoMenuItem_VQ);
					}
				}
			}

			baseItem.relatedPersons = items4;
			baseItem.info = items4.size() + "个";

			if (!showLevel_1 && list != null) {
				list.addAll(items4);
			}
		}
	}

	/**
	 * Maps a rate code to its display name. Unknown codes are returned unchanged.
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
		showSeriesList(hi, true);
	}

	@Override
	public void showSeriesList(final DataUtils.HomedMediaItem hi, boolean isFreshList) {
		LogHelper.i(TAG + " showSeriesList hi.name:" + hi.name + " ,isFreshList:" + isFreshList + ",currentSubjectList:" + currentSubjectList);
		// Without series data, this fetches it asynchronously and comes back here once the data
		// has arrived.
		if (hi.seriesInfo != null && hi.seriesInfo.video_list != null) {

			// 保存当前导航位置
			saveToNavStack();

			BaseTreeItem tempTreeItem = activeTreeItem;
			activeTreeItem = new BaseTreeItem();
			activeTreeItem.name = hi.seriesInfo.series_name;

			currentTreeItemList = null;
			currentSubjectSelectedItem = null;
			activeTreeItem.type = hi.program.idx_type == 1 ? 1 : 0;
			// This reuses the previous tree item's children, so activeTreeItem must be non-null on
			// entry.
			activeTreeItem.children = tempTreeItem.children;

			List<BaseItem> baseItems = addSeriesCommends();

			// Series recommendations replace the subject list. Without them, the existing list
			// gets the children appended.
			if (baseItems != null && baseItems.size() > 0 && activeTreeItem.children != null) {
				currentSubjectList = new ArrayList<>();
				currentSubjectList.addAll(baseItems);
			}else if (currentSubjectList != null && currentSubjectList.size() > 0 && activeTreeItem.children != null) {
				currentSubjectList.addAll(activeTreeItem.children);
			}

			currentCombinedList = new ArrayList<>();

			// 使用接口提供的数据
			List<Program> list = DetailUtils.toProgramList(hi.seriesInfo, String.valueOf(hi.program.series_id));
			for (Program p : list) {
				p.series_num = hi.seriesInfo.series_num;
				p.current_idx = hi.seriesInfo.current_idx;
				DataUtils.HomedMediaItem item = new DataUtils.HomedMediaItem(p);
				item.name = DataUtils.getDisplayName(item.program.series_idx);
				item.templateConfig = hi.templateConfig;
				item.rateList = hi.rateList;
				item.extType = 1;
				// Only idx_type 1 names episodes by their index. Other types use the program name
				// and put the index into info.
				if (activeTreeItem.type != 1) {
					item.name = item.program.name;
					item.info = DataUtils.getDisplayName(hi.program, item.program.series_idx);
				}
				currentCombinedList.add(item);

				if(BusinessConfig.sAppUINewPerform){
					LogHelper.i(TAG + " showSeriesList activeMediaItem before:" + (activeMediaItem != null ? activeMediaItem.name + "---" + activeMediaItem.id + "---" + activeMediaItem.videoId : null));

					// In the new UI mode, a match on either id or videoId counts. The old mode
					// matches on videoId alone.
					if(activeMediaItem != null && ((activeMediaItem.id != null && activeMediaItem.id.equals(item.id)) || (activeMediaItem.videoId != null && activeMediaItem.videoId.equals(item.id)))){
						selectedMediaItem = item;
						
						// In mode 0 the matching episode becomes the active item and takes the
						// detail fields and panel setup from hi.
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

			if(BusinessConfig.sAppUINewPerform){
				currentSeriesList = currentCombinedList;
			}
		
			// In mode 1, if nothing matched above, hi.videoId picks the selected episode, which
			// then becomes active through setActiveMediaItem.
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
			
			currentCombinedSelectedItem = selectedMediaItem;
			LogHelper.i(TAG + " showSeriesList activeMediaItem:" + ( activeMediaItem != null ? activeMediaItem.name : null) + ",sListSelectModeInAppUINewPerform:"+ BusinessConfig.sListSelectModeInAppUINewPerform );
			if (isFreshList){
				uiHandler.sendEmptyMessage(2);
			}

		} else {
			getSeriesInfo(hi);
		}
	}


	@Override
	public boolean isLastIndexInSeriesList(BaseItem mediaItem){
		boolean isLastIndex = false;
		int index = 0;
		if (mediaItem instanceof DataUtils.HomedMediaItem){
			DataUtils.HomedMediaItem  hi = (DataUtils.HomedMediaItem) mediaItem;

			if (currentSeriesList != null && currentSeriesList.size() > 0){
				index = currentSeriesList.indexOf(hi);
				if (index >= 0 && index < (currentSeriesList.size() - 1)){
					isLastIndex = false;
				}else if (index == (currentSeriesList.size() - 1)){
					isLastIndex = true;
				}
			}else if (hi.seriesInfo != null && hi.seriesInfo.video_list.size() > 0){
				List<Program> list = DetailUtils.toProgramList(hi.seriesInfo, String.valueOf(hi.program.series_id));
				for (int i = 0; i < list.size(); i++){
					// Program ids are compared as strings against hi.id.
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

	private void getSeriesInfo(final DataUtils.HomedMediaItem hi){
		final Program program = hi.program;
		// The shared helper's root URL is reset on every call because the helper is a field used
		// for this request.
		sHelper.setRootUrl(HomedAPI.MEDIA_SERIES_GET_INFO);
		RequestParams requestParams = new RequestParams();
		HomedDataManager.fillCommonParams(requestParams);

		requestParams.put("seriesid", String.valueOf(program.series_id));
		// Only page 1 is requested, sized by sSeriesInfoReqMaxNum, so episodes beyond that count
		// are not loaded.
		requestParams.put("pageidx", "1");
		requestParams.put("pagenum", "" + BusinessConfig.sSeriesInfoReqMaxNum);
		requestParams.put("isdesc", "0");

		if(program.idx_type == 2 || program.idx_type == 3){
			requestParams.put("asc", "0");// idx_type 为2和3时需要携带asc参数
		}

		sHelper.callServiceAsync(StbApp.sApp, requestParams, SeriesInfo.class, new ServiceHelper.ResponseHandlerT<SeriesInfo>() {

            @Override
            public void onResponse(boolean success, SeriesInfo result) {
				Log.d(TAG,"getSeriesInfo result = "+result);
				// A failed, non-zero or empty reply does nothing. seriesInfo stays null and the
				// list is not shown.
				if (success && result != null && result.ret == 0 && result.video_list != null && result.video_list.size() > 0){
                    hi.seriesInfo = result;

					if (BusinessConfig.sAppUINewPerform) {
						// When the program id equals the series id, the item stands for the whole
						// series. It then opens on the last viewed episode, or on the first one
						// when that episode is not found.
						if (program.id == program.series_id){
							String seriesIdx = result.last_viewed_idx;
							Video video = result.getVideoBy(seriesIdx);
							Log.d(TAG,"getSeriesInfo last_viewed_idx = "+result.last_viewed_idx);
							if (video == null)
								video = result.video_list.get(0);
							hi.videoId = video.video_id;
						}
					}
					// This re-entry ends because seriesInfo now has a non-empty video_list.
					showSeriesList(hi);
                }
            }
        });
	}



}
