/*
 * Drives the search screen's vertical pager. Pages are rows of program posters, and may be
 * preceded by a hot-keyword flow page and a local search-history page. An inner PageLoadingHelper
 * fetches each data page synchronously from the search service. When there is no keyword it falls
 * back to a rank list, and when a search finds nothing it falls back to recommendations; it then
 * hands the results to onDataUpdate. setLabel, hot-keyword clicks, content-type focus and history
 * clicks all follow the same steps: clear the items, reset the loader, cancel image tasks, then
 * request page 0 again. loadingVer makes late results from an earlier query get dropped. In layout
 * 2 the results are regrouped into ResultLineItem rows, each with its own type and height.
 */
package com.melsadex.join.homed.search;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Message;
import android.support.v4.view.ViewPager2;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import cn.melsadex.android.net.http.RequestParams;
import cn.melsadex.android.net.imgcache.ImageFetcher;
import cn.melsadex.android.net.imgcache.SharedImageFetcher;
import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.res.ResUtils;
import cn.melsadex.android.text.SpanUtils;
import cn.melsadex.android.util.PageLoadingHelper;
import cn.melsadex.android.util.StringUtils;
import cn.melsadex.android.widget.ArrayLoopWeightGridAdapter;
import cn.melsadex.android.widget.ArrayPagerAdapter;
import cn.melsadex.android.widget.FlowAdapterLayout;
import cn.melsadex.android.widget.WeightGridLayout;

import com.melsadex.join.homed.lib.data.HomedAPI;
import com.melsadex.join.homed.lib.data.homed.Program;
import com.melsadex.join.homed.lib.data.homed.ProgramType;
import com.melsadex.join.homed.lib.data.homed.RespProgramList;
import com.melsadex.join.homed.lib.data.recommend.RespRecommendList;
import com.melsadex.join.homed.lib.data.recommend.RespRecommendList2;
import com.melsadex.join.homed.lib.data.search.RespHotKeyword;
import com.melsadex.join.homed.stb.AppICHelper;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.PosterSizeConfig;
import com.melsadex.join.homed.stb.R;
import com.melsadex.join.homed.stb.StaticResources;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.StringConfig;
import com.melsadex.join.homed.stb.V3TrackHelper;
import com.melsadex.join.homed.stb.domain.APIItem;
import com.melsadex.join.homed.stb.domain.BaseMediaItem;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.homed.stbportal.ThemeWidgetBuilder;
import com.melsadex.join.homed.stbportal.domain.FocusConfig;
import com.melsadex.join.homed.stbportal.ui.widget.ItemHolder;
import com.melsadex.join.homed.stbportal.ui.widget.ProgramAdapter;
import com.melsadex.join.protocol.a7.ServiceHelper;
import com.melsadex.join.topway.homed.vod.ICHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Pager positions map to an optional hot-keyword page (type 1), then an optional history page
 * (type 3), then poster lines (type 0, or 2 for the last line with the end marker). When lineItems
 * is set, every position is a ResultLineItem instead, and that item supplies the type and width.
 */
public class SearchProgramAdapter<T> extends ArrayPagerAdapter<T>{
	final static String TAG = SearchProgramAdapter.class.getSimpleName();
	SearchActivity searchActivity;
	
	/**
	 * Its name is compared with result labels when sSearchFilter is on, and with content-type
	 * names in both content-type adapters.
	 */
	ProgramType label;
	String keyword;
	/**
	 * 0 means all types. Any other value narrows the search through the contenttype parameter. It
	 * is changed only by focusing an entry in a content-type chooser, and reset to 0 by setLabel.
	 */
	long contentType;
	int type;
	LocalSearchHistory localSearchHistory;
	/**
	 * Snapshot of the stored history. Clearing the history replaces it with an empty list, and
	 * setLabel re-reads it.
	 */
	List<LocalSearchHistory.SearchItem> localSearches;
	/**
	 * Stays true until the first layout-2 page 0 with lines arrives. It decides whether
	 * onDataUpdate keeps the existing first row view or drops every cached page.
	 */
	boolean newKeyword = true;
	
	ImageFetcher imgFetcher;
	/**
	 * Server total for the current query. It drives getVirtualCount and the check that stops
	 * further page requests.
	 */
	int total = 0;
	/**
	 * Type counts after filtering, with an "all" entry of type 0 first. When null, no content-type
	 * chooser is shown and no result header is shown.
	 */
	List<ContentTypeItem> contentTypeCounts;
	List<RespHotKeyword.HotKeyword> hotKeywords;
	RespHotKeyword.HotKeyword selectedKeyword;
	/**
	 * setLabel increments this. The loader copies it on page 0, and onDataUpdate and loadNextPage
	 * drop any result whose copy no longer matches.
	 */
	private final AtomicInteger loadingVer = new AtomicInteger();
	/**
	 * Set when a keyword search returns total 0 and recommendations are shown in its place. It
	 * switches the header text and stops the jump to the first result line.
	 */
	boolean iseEmptyRecommend = false;
	/**
	 * True only between a hot-keyword text click and the next search report. It picks keywordFrom
	 * or searchType in the tracking payloads.
	 */
	boolean onClickHotKeyWord = false;
	/**
	 * When this equals "1", the search report is sent late through MSG_TRACK_SEARCH instead of at
	 * once.
	 */
	String enableTrackDelay = BusinessConfig.getExtOption("search.keyword.track.delay");

	//REST API
	ServiceHelper sHelper = ServiceHelper.createOneHelper();
	
	/**
	 * Builds the hot-keyword flow and the history page once; createView hands these same views
	 * back for page types 1 and 3. The loader is only installed from processHotKeywords, so the
	 * constructor ends by starting the hot-keyword fetch.
	 */
	public SearchProgramAdapter(SearchActivity activity, ProgramType label,
			String keyword, int type) {
		super();
		
		this.searchActivity = activity;
		this.label = label;
		this.keyword = keyword;
		this.type = type;
		localSearchHistory = activity.localSearchHistory;
		localSearches = localSearchHistory.getList();
		// The image fetcher gets 3 workers on API 15 and above, otherwise 1.
		imgFetcher = SharedImageFetcher.getNewFetcher(activity, Build.VERSION.SDK_INT >= 15 ? 3 : 1);
		setItemsPerPage(10);

		flowAdapterLayout = new FlowAdapterLayout(activity);
		flowAdapterLayout.useJoinFocusFinder =true;
		flowAdapterLayout.setPadding(0, dp20, 0, dp20);
		
		// localHistoryWrap is the whole page view returned for type 3. The flow inside it holds
		// the history entries.
		localHistoryAdapterLayout = (FlowAdapterLayout)(
					localHistoryWrap = LayoutInflater.from(activity).inflate(R.layout.portal_list_item_flow, null)
				).findViewById(R.id.flow);

		TextView localTitle = (TextView)localHistoryWrap.findViewById(R.id.label);
		localTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, activity.theme.textDp32);
		localTitle.setTypeface(activity.theme.primaryTypeface);
		localTitle.setText("历史搜索");
		
		ThemeManager.Theme theme = getTheme();
		Button btn = (Button)localHistoryWrap.findViewById(R.id.btn);
		GradientDrawable normal = StaticResources.buildRoundRect(theme.commonItemBgColor, 0);
		// When sButtonFrame is 1, the normal background gets a 1px grey stroke.
		if(BusinessConfig.sButtonFrame == 1) {
			normal.setStroke(1, 0x80A0A0A0);
		}
		btn.setBackgroundDrawable(ResUtils.getDrawableList(theme.getPrimaryFocusDrawable(0), normal));
		btn.setTextColor(ResUtils.getColorList(theme.primaryTextFocusColor, theme.primaryTextColor, theme.primaryTextColor));

		StringConfig.setHtmlText(btn, "<font face=\"iconfont\">\u6824</font>清空历史");
		// Clearing history empties the store and the local list. hasLocalSearches then returns
		// false, so rebuilding from page 0 removes the history page. Focus is requested in a post
		// so it lands after the pager has rebuilt.
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				localSearchHistory.clear();
				localSearches = new ArrayList<LocalSearchHistory.SearchItem>();

				searchActivity.contentPager.setCurrentItem(0, false);
				clear();
				loader.reset();
				imgFetcher.clearTasks();

				loader.requestPage(0, 3);
				searchActivity.contentPager.post(new Runnable() {
					@Override
					public void run() {
						searchActivity.contentPager.requestFocus();
					}
				});
			}
		});

		// The grid lives in the activity layout. Only layout 0 ever shows it (see
		// showContentTypes).
		contentTypeGrid = (WeightGridLayout)activity.findViewById(R.id.content_type_list);
		contentTypeGrid.setFocusOnSelectedChildFirst(true);
		if(getTheme().isImageFocus()) {
			contentTypeGrid.setSelector(activity.getResources().getDrawable(R.drawable.portal_focus_rect));
		} else {
			contentTypeGrid.setSelector(null);
		}
		contentTypeHList = activity.contentTypeHList;

		// Results load only after this completes, because processHotKeywords is what calls
		// setPageLoader.
		getHotKeywords(0);
	}

	/**
	 * Increments loadingVer first, so any page still in flight is dropped in onDataUpdate. It then
	 * resets every per-query field and hides both choosers. Last, it calls getHotKeywords, which
	 * reinstalls the loader and starts the new search.
	 */
	public void setLabel(ProgramType label, String keyword, int type) {
		//stop currently works
		int ver = loadingVer.incrementAndGet();
		Log.d(TAG, "setLabel keyword=" + keyword + " ver=" + ver);
		// With the height at 0, doGetPageWidth falls back to its default width for the hot-keyword
		// page until the flow is measured again.
		flowMeasuredHeight = 0;
		contentType = 0;
		
		clear();
		hotKeywords = null;
		localSearches = localSearchHistory.getList();

		contentTypeGrid.setVisibility(View.GONE);
		contentTypeGrid.setAdapter(null);
		contentTypeHList.setVisibility(View.GONE);
		contentTypeHList.setAdapter(null);
		contentTypeCounts = null;
		// In layout 0 this puts back the 80dp right padding, replacing the 220dp that
		// showContentTypes sets while the grid is visible.
		if(searchActivity.layout == 0) {
			View v = searchActivity.contentPager;
			v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), SysUtils.dp2px(80), v.getPaddingBottom());
		}

		selectedKeyword = null;
		iseEmptyRecommend = false;
		// With lineItems null, getCount, getPageType and bindData go back to plain poster-line
		// mode.
		lineItems = null;
		totalLines = 0;
		totalOriginal = 0;
		loadedOriginal = 0;

		this.label = label;
		this.keyword = keyword;
		this.type = type;
		newKeyword = true;

		loader.reset();
		imgFetcher.clearTasks();
		getHotKeywords(0);
	}
	
	/**
	 * Selecting a hot keyword here resets the results without touching the grid visibility or the
	 * pager padding. HotKeywordAdapter.setHotKeyword, by contrast, hides the grid and restores the
	 * padding.
	 */
	public void setHotKeyword(RespHotKeyword.HotKeyword hotKeyword) {
		contentTypeCounts = null;
		contentTypeHList.setVisibility(View.GONE);
		
		selectedKeyword = hotKeyword;
		iseEmptyRecommend = false;
		
		clear();
		loader.reset();
		loader.requestPage(0, 3);
	}

	HotKeywordAdapter adapter;
	FlowAdapterLayout flowAdapterLayout;
	public List<ResultLineItem> lineItems;
	int loadedOriginal, totalOriginal, totalLines;
	WeightGridLayout contentTypeGrid;
	FlowAdapterLayout contentTypeHList;

	/**
	 * The history page appears only in layout 0, with the history option on, no typed keyword, no
	 * hot keyword selected, and at least one stored entry.
	 */
	public boolean hasLocalSearches() {
		return searchActivity.layout == 0 && BusinessConfig.sSearchLocalHistory && TextUtils.isEmpty(keyword)
				&& selectedKeyword == null && localSearches != null && localSearches.size() > 0;
	}
	public boolean hasHotkeywords() {
		return hotKeywords != null && hotKeywords.size() > 0;
	}

	FlowAdapterLayout localHistoryAdapterLayout;
	View localHistoryWrap;

	/**
	 * In any of these cases an empty response is posted instead of making a request, so
	 * processHotKeywords still runs on the UI thread and still installs the loader.
	 */
	void getHotKeywords(int page) {
		if(searchActivity.uniDS != null || BusinessConfig.sSearchHotKeywords == 0
				|| (searchActivity.layout == 1)
				|| (searchActivity.layout == 2)) {
			searchActivity.contentPager.post(new Runnable() {
				@Override
				public void run() {
					RespHotKeyword resp = new RespHotKeyword();
					resp.list = new ArrayList<RespHotKeyword.HotKeyword>();
					resp.total = 0;
					processHotKeywords(resp, page); 
				}
			});
			return;
		}


		RequestParams param = HomedDataManager.getRequestParams();
		String url = HomedAPI.SEARCH_SEARCH_HOT_KEYWORD;
		// A CJK keyword is sent unchanged with matchingtype 2. Any other keyword is lowercased and
		// sent with matchingtype 1, so "ABC" goes out as "abc".
		boolean isCJK = StringUtils.isCJK(keyword);
		// pageidx is 1-based and each page holds 40 keywords. HotKeywordAdapter.onClick relies on
		// this when it computes the next page as size / 40.
		param.put("pageidx", String.valueOf(page + 1));
		param.put("pagenum", "40");
		param.put("keyword", isCJK ? keyword : keyword.toLowerCase());
		param.put("matchingtype", isCJK ? "2" : "1");
		searchActivity.addFixedParams(param);

		ServiceHelper sHelper = ServiceHelper.getHelper();
		sHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
		sHelper.setRootUrl(url);
		sHelper.callServiceAsync(searchActivity, param, RespHotKeyword.class,
				new ServiceHelper.ResponseHandlerT<RespHotKeyword>(){
					@Override
					public void onResponse(boolean success, RespHotKeyword resp) {
						Log.d(TAG, "getHotKeywords page = " + page);
						// A failed first page is treated as an empty list so the loader still gets
						// installed. A failed later page is ignored.
						if(resp == null && page == 0) {
							resp = new RespHotKeyword();
							resp.list = new ArrayList<RespHotKeyword.HotKeyword>();
							resp.total = 0;
						}
						if(resp != null)
							processHotKeywords(resp, page);
					}
		});
	}

	/**
	 * Page 0 replaces the keyword list, measures the flow and the history page, and installs the
	 * loader. Later pages append to the list and move the adapter offset past the keywords already
	 * shown.
	 */
	public void processHotKeywords(RespHotKeyword resp, int page) {
		if(page == 0) {
			hotKeywords = resp.list;
			totalKeyword = resp.total;
			if(adapter == null) {
				adapter = new HotKeywordAdapter(hotKeywords);
				flowAdapterLayout.setAdapter(adapter);
			} else {
				adapter.offset = 0;
				adapter.setHotKeywords(hotKeywords);
			}

			//MEASURE HEGIHT
			flowAdapterLayout.removeAllViews();
			// The flow is measured off-screen: at most 730dp wide while the grid is visible,
			// otherwise 868dp, and at most 720dp tall. Its children are removed before and after
			// measuring so the flow can add them again once it is attached.
			int w = View.MeasureSpec.makeMeasureSpec(StbApp.dp2px(contentTypeGrid.getVisibility() == View.VISIBLE
					? 730 : 868), View.MeasureSpec.AT_MOST);
			int h = View.MeasureSpec.makeMeasureSpec(StbApp.dp2px(720), View.MeasureSpec.AT_MOST);
			flowAdapterLayout.onMeasure(w, h);
			flowMeasuredHeight = flowAdapterLayout.getMeasuredHeight();
			Log.d(TAG, "measure height = " + flowMeasuredHeight);
			//RE-ATTACH VIEWS
			flowAdapterLayout.removeAllViews();

			if(hasLocalSearches()) {
				localHistoryAdapterLayout.setAdapter(new LocalHistoryAdapter());

				//MEASURE HEGIHT
				localHistoryAdapterLayout.removeAllViews();
				localHistoryAdapterLayout.onMeasure(w, h);
				// The extra 70dp allows for the history title and the clear button that sit around
				// the flow.
				localHistoryMeasuredHeight = localHistoryAdapterLayout.getMeasuredHeight() + SysUtils.dp2px(70);
				//RE-ATTACH VIEWS
				localHistoryAdapterLayout.removeAllViews();
			}

			// Installing the loader only now means page types already reflect whether hot keywords
			// exist before the first result page arrives.
			setPageLoader(loader);

		} else {
			// Child count minus the title and switch entries at positions 0 and 1 gives the
			// keywords that were shown, so the next batch starts right after them.
			int displayed = flowAdapterLayout.getChildCount() - 2;
			hotKeywords.addAll(resp.list);
			adapter.offset += displayed;
			adapter.setHotKeywords(hotKeywords);
			reloadFlowHeight();
		}
	}

	/**
	 * Posted so the measured height is read after the next layout pass. notifyDataSetChanged then
	 * makes the pager query getPageWidth again.
	 */
	void reloadFlowHeight() {
		flowAdapterLayout.post(new Runnable() {
			@Override
			public void run() {
				flowMeasuredHeight = flowAdapterLayout.getMeasuredHeight();
				notifyDataSetChanged();
			}
		});
	}
	int localHistoryMeasuredHeight = 0;
	int flowMeasuredHeight = 0;
	int totalKeyword;
	int dp20 = StbApp.dp2px(20);

	/**
	 * The label parameter is the theme's default label when the current label is the root;
	 * otherwise the current label id, sent only for non-CJK keywords. pagenum is 30 in layout 1
	 * and 20 otherwise, and syncGetPageData's stop check uses the same sizes.
	 */
	public void fillSearchParams(int page, String keyword, RequestParams param) {
		final boolean isCJK = StringUtils.isCJK(keyword);
		boolean isDefault = searchActivity.current == StbApp.root
				&& searchActivity.theme.searchDefaultLabel != null;
		
		if(isDefault) {
			param.put("label", searchActivity.theme.searchDefaultLabel);
		} else if(!isCJK ) {
			param.put("label", String.valueOf(searchActivity.current.id));
		}
		param.put("pageidx", String.valueOf(page + 1));
		param.put("pagenum", searchActivity.layout == 1 ? "30" : "20");
		param.put("keyword", isCJK ? keyword : keyword.toLowerCase());
		param.put("matchingtype", isCJK ? "2" : "1");
		// A value containing '&' is read as key=value pairs, so "a=1&b=2" adds a=1 and b=2, and
		// sections without '=' are skipped. Any other value is sent as type together with
		// count_num 100.
		if(!TextUtils.isEmpty(BusinessConfig.sSearchParamType)) {
			if(BusinessConfig.sSearchParamType.contains("&")) {
				String[] sections = BusinessConfig.sSearchParamType.split("&");
				for(String sec : sections) {
					int idx = sec.indexOf('=');
					if(idx != -1) {
						param.put(sec.substring(0, idx),
								sec.substring(idx + 1));
					}
				}
			} else {
				param.put("type", BusinessConfig.sSearchParamType);
				param.put("count_num", "100");
			}
		}

        Log.d(TAG,"fillSearchParams contentType = " + contentType + ", layout = " + searchActivity.layout
		+ ", sSearchTypes = " + BusinessConfig.sSearchTypes);
		// Layout 2 sends contenttype only once a type is chosen. Other layouts with sSearchTypes
		// on also send count=1, and page 0 then reads contenttype_count from the response.
		if(searchActivity.layout == 2) {
			//List Search
			if(contentType > 0)
				param.put("contenttype", String.valueOf(contentType));
		} else if(BusinessConfig.sSearchTypes) {
			param.put("count", "1");
			if(contentType > 0)
				param.put("contenttype", String.valueOf(contentType));
		}
		
		// When no type is chosen, the configured content types restrict the search instead.
		if(!TextUtils.isEmpty(BusinessConfig.sSearchContentTypes) && contentType <= 0) {
			param.put("contenttype", BusinessConfig.sSearchContentTypes);
		}

		if(!TextUtils.isEmpty(BusinessConfig.sSearchProviderId)) {
			param.put("providerid", BusinessConfig.sSearchProviderId);
		}
		searchActivity.addFixedParams(param);
	}

	/**
	 * Each entry looks like "type|count", so "1101|35" becomes an item with type 1101 and count
	 * 35. Entries with one section, entries with a non-numeric part, and types missing from
	 * sContentTypeMap are dropped. An "all" item carrying the given total is put first only if
	 * something survived, so an empty input gives an empty list.
	 */
	private List<ContentTypeItem> filterValidContentTypes(
			List<String> contenttype_count, long total) {
		ContentTypeItem item;
		List<ContentTypeItem> list = new ArrayList<ContentTypeItem>();
		long value;
		for(String str : contenttype_count) {
			String[] secs = str.split("\\|");
			if(secs.length > 1) {
				try {
					value = Long.parseLong(secs[0]);
					if(!BusinessConfig.sContentTypeMap.containsKey(String.valueOf(value))) {
						Log.d(TAG, "filterValidContentTypes ignore " + value);
						continue; //filter those not in sContentTypeMap
					}
					item = new ContentTypeItem(value, Long.parseLong(secs[1]));
					list.add(item);
				} catch (NumberFormatException e) {
				}
			}
		}
		Log.d(TAG, "filterValidContentTypes size=" + list.size() + ", raw=" + contenttype_count);

		//sort with sSearchContentTypes
		if(!TextUtils.isEmpty(BusinessConfig.sSearchContentTypes) && list.size() > 1) {
			// Sorts by position in sSearchContentTypes, with types not in it placed after all
			// listed ones. With order "1100|1101", type 1100 sorts as 0, 1101 as 1, and 1104 as
			// max = 2.
			final List<String> orderList = Arrays.asList(BusinessConfig.sSearchContentTypes.split("\\|"));
			final int max = orderList.size();
			Collections.sort(list, new Comparator<ContentTypeItem>() {
				@Override
				public int compare(ContentTypeItem lhs, ContentTypeItem rhs) {
					int left = orderList.indexOf(String.valueOf(lhs.contentType));
					int right = orderList.indexOf(String.valueOf(rhs.contentType));
					return Integer.compare(left < 0 ? max : left, right < 0 ? max : right);
				}
			});
		}
		if(list.size() > 0) {
			//add a 全部
			list.add(0, new ContentTypeItem(0, total));
		}
		
		return list;
	}

	/**
	 * Layout 0 shows the vertical grid and widens the pager's right padding to 220dp; the
	 * hot-keyword width then changes, so the flow height is refreshed. Layout 1 shows the
	 * horizontal list. Layout 2 shows types inside ResultLineItem through TypeAdapter instead.
	 */
	private void showContentTypes() {
		Log.d(TAG, "showContentTypes");
		if(searchActivity.layout == 0) {
			contentTypeGrid.setVisibility(View.VISIBLE);
			ContentTypesAdapter adapter = (ContentTypesAdapter)contentTypeGrid.getAdapter();
			if(adapter == null)
				contentTypeGrid.setAdapter(new ContentTypesAdapter(contentTypeCounts));
			else adapter.setItems(contentTypeCounts);
			
			View v = searchActivity.contentPager;
			v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), SysUtils.dp2px(220), v.getPaddingBottom());
			reloadFlowHeight();
		} else if(searchActivity.layout == 1) {
			contentTypeHList.setVisibility(View.VISIBLE);
			ContentTypesHAdapter adapter = (ContentTypesHAdapter)contentTypeHList.getAdapter();
			if(adapter == null)
				contentTypeHList.setAdapter(new ContentTypesHAdapter(contentTypeCounts));
			else adapter.setItems(contentTypeCounts);
		}
	}

	/**
	 * Loads one data page at a time and calls syncGetPageData off the UI thread. Its results reach
	 * onDataUpdate, which checks the version and adds them to the adapter.
	 */
	PageLoadingHelper<T> loader = new PageLoadingHelper<T>() {
		int currentVer;
		// Line groupings built by syncGetPageData in layout 2, keyed by loader page. onDataUpdate
		// reads them and reset clears them.
		Map<Integer, List<ResultLineItem>> lineItemMap = new HashMap<Integer, List<ResultLineItem>>();
		
		@Override
		public void requestPage(int page) {
			// Maps the incoming index to a data page by dividing by 5 in layout 1 and by 3
			// otherwise; index 7 in layout 0 becomes page 2.
			super.requestPage(page / (searchActivity.layout == 1 ? 5 : 3));
		}
		
		@Override
		public List<T> syncGetPageData(int page) throws Exception{
			// Only page 0 captures the version. Later pages of the same run reuse it, so
			// onDataUpdate drops them as well once setLabel has moved on.
			if(page == 0)
				currentVer = loadingVer.get();
			Log.d(TAG, "syncGetPageData page=" + page + ", ver=" + currentVer);

			// A data source on the activity replaces the search service entirely. total is read
			// back in finally, even if the fetch throws.
			if(searchActivity.uniDS != null) {
				try {
					return (List<T>)searchActivity.uniDS.syncGetMediaItems(null, sHelper, keyword,
							selectedKeyword == null ? null : selectedKeyword.hot_keyword, page, 20);
				} finally {
					total = searchActivity.uniDS.getTotalMediaItems(null);
				}
			}

			String keyword = selectedKeyword == null ? SearchProgramAdapter.this.keyword : selectedKeyword.hot_keyword;
			// With no effective keyword, page 0 shows the rank list with total 0 and later pages
			// return nothing.
			if(TextUtils.isEmpty(keyword)) {
				if(page == 0) {
					total = 0;
					return getRankList();
				} else return null;
			}
			// Stops once line mode has all totalLines, or once the page start passes total. With
			// total 45 in layout 0, page 2 starts at 40 and loads, while page 3 starts at 60 and
			// is blocked.
			if(page > 0) {
				if((totalLines > 0 && items.size() >= totalLines) ||
						(page * (searchActivity.layout == 1 ? 30 : 20) > total)) {
					Log.d(TAG, "block syncGetPageData page=" + page
							+ " totalLiens=" + totalLines
							+ ", total=" + total
									+ ", layout=" + searchActivity.layout);
					return null;
				}
			}
			RequestParams param = HomedDataManager.getRequestParams();
			String url = HomedAPI.SEARCH_SEARCH_BY_KEYWORD;
			fillSearchParams(page, keyword, param);
			// Layout 2 page 0 asks for 6 items of list type 0. Later pages ask for list type 1 and
			// overwrite pageidx with page itself, so loader page 1 requests service page 1 of that
			// second list.
			if(searchActivity.layout == 2) {
				param.put("listtype", page == 0 ? "0" : "1");
				if(page > 0) {
					param.put("pageidx", "" + page);
				} else {
					param.put("pagenum","6");
				}
			}
			sHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
			sHelper.setRootUrl(url);
			final RespProgramList resp = sHelper
					.callServiceSync(searchActivity, param, RespProgramList.class);
			if(resp == null)
				return null;
			//过滤搜索结果
			if(BusinessConfig.sSearchFilter && !Objects.equals(label.name, "默认栏目树")){
				List<Program> temp = new ArrayList<>();
				int total_count = 0;
               if(resp != null){
				   for (int idx = 0; idx < resp.list.size(); idx++) {
					   if(resp.list.get(idx).label_list != null){
						   if(resp.list.get(idx).label_list.get(0).label.name.contains(label.name)) {
							   temp.add(resp.list.get(idx));
							   total_count++;
						   }
					   }else {
						   if(resp.list.get(idx).label_name != null){
							   if (resp.list.get(idx).label_name.contains(label.name)) {
								   temp.add(resp.list.get(idx));
								   total_count++;
							   }
						   }
					   }
				   }
				   resp.list = temp;
			   }
				List<String> type_count = new ArrayList<>();
			   switch (label.name){
				   case "电影":
					   type_count.add("1101");
					   break;
				   case "电视剧":
					   type_count.add("1100");
					   break;
			   }
			   if(resp.result_count != null)
				   resp.result_count.contenttype_count = type_count;
				resp.total = total_count;
			}
			// Content-type counts are built only from page 0 and only while all types are
			// selected, so picking a type keeps the existing list.
			if(page == 0) {
				if(SearchProgramAdapter.this.contentType == 0 && resp.result_count != null
						&& resp.result_count.contenttype_count != null
						&& resp.result_count.contenttype_count.size() > 0) {
					contentTypeCounts = filterValidContentTypes(resp.result_count.contenttype_count, resp.total);
				}
				
				total = resp.total;
				// No hits: a user recommendation is used if the "search" API entry is
				// get_recommend_by_user, otherwise the top recommendation. That list becomes page
				// 0 and is optionally reported as a recommendation exposure.
				if(total == 0) {
					iseEmptyRecommend = true;
					APIItem item;
					Log.d(TAG,"sRecommendAPIMap = " + BusinessConfig.sRecommendAPIMap);
					List<T> topRecommendList;
					if(BusinessConfig.sRecommendAPIMap != null
							&& (item = BusinessConfig.sRecommendAPIMap.get("search")) != null
							&& TextUtils.equals(item.name, "get_recommend_by_user")) {
						Log.d(TAG," name = " + item.name + " ,params = " + item.params);
						topRecommendList = getUserRecommend(item.params);
					} else {
						topRecommendList = getTopRecommend();
					}
					//推荐曝光采集
					Log.d(TAG,"sEnableCollectRecommendDisplay = " + BusinessConfig.sEnableCollectRecommendDisplay
							+ ",size = " + (topRecommendList == null ? 0 : topRecommendList.size()));
					if (BusinessConfig.sEnableCollectRecommendDisplay){
						trackRecommendDisplay((List<Program>)topRecommendList);
					}
					return topRecommendList;
				}
				// Layout 2: the first results are grouped two per line, and totalLines is that
				// line count rounded up, so 5 results give 3 lines. super.requestPage(1) then
				// fetches the second list straight away.
				if(searchActivity.layout == 2) {
					totalOriginal = total;
					lineItemMap.put(page, toLineItemList(true, page, (List<T>)resp.list));
					loadedOriginal = resp.list.size();
					
					totalLines = (resp.list.size() + 1) / 2;
					
					//head
					super.requestPage(1);
				}
				
			} else {
				// Page 1 adds the second list's total and groups its results three per line,
				// starting at page index 0. (t + 2) / 3 rounds up, so 7 more results add 3 lines.
				if(searchActivity.layout == 2 && page == 1) {
					total += resp.total;
					lineItemMap.put(page, toLineItemList(false, page - 1, (List<T>)resp.list));
					totalLines += (resp.total + 2) / 3;
					Log.d(TAG, "totalLines = " + totalLines + ", total = " + total);
				}
			}

			return (List<T>)StaticResources.processSceneTags("S3", resp.list);
		}

		// Rank list shown when there is no keyword. It returns null when search recommendation is
		// off. The content type comes from sPortalSearchContentType, or else from an extended
		// option that defaults to "0"; the count defaults to 20.
		protected List<T> getRankList() {
			if(BusinessConfig.sSearchRecommend == 0)
				return null;
			RequestParams param = HomedDataManager.getRequestParams();
			String url = HomedAPI.RANK_GET_LIST;

			if(BusinessConfig.sPortalSearchContentType != null) {
				param.put("contenttype", BusinessConfig.sPortalSearchContentType);
			} else {
				param.put("contenttype", BusinessConfig.getExtOption("search.ranklist.contenttype", "0"));
			}
			param.put("accordtype", "0");
			param.put("period", "1");
			param.put("num", BusinessConfig.getExtOption("search.ranklist.num", "20"));
			searchActivity.addFixedParams(param);

			sHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
			sHelper.setRootUrl(url);
			RespProgramList resp = sHelper
					.callServiceSync(searchActivity, param, RespProgramList.class);
			Log.d(TAG , "getRankList assignment request_id : " + resp.request_id);
			resp.setRequestId(resp.list);
			return (List<T>)StaticResources.processSceneTags("S3", resp.list);
		}
		/**
		 * 获取热门推荐频道
		 */
		protected List<T> getTopRecommend() {
			if(BusinessConfig.sSearchRecommend == 0) {
				return null;
			}
			RequestParams param = HomedDataManager.getRequestParams();
			String url = HomedAPI.RECOOMEND_GET_TOP_RECOMMEND;
			param.put("label", String.valueOf(searchActivity.current.id));
			param.put("num","20");
			param.put("datatype", "2");
		
			searchActivity.addFixedParams(param);
			sHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
			sHelper.setRootUrl(url);
			RespRecommendList resp = sHelper.callServiceSync(searchActivity, param, RespRecommendList.class);
			List<Program> recommendList = resp.getMergedList();
			StbApp.sApp.mOpApp.commonOp(65, recommendList);
			return (List<T>)StaticResources.processSceneTags("S3", recommendList);
		}

		/**
		 * 用户推荐频道
		 */
		protected List<T> getUserRecommend(Map<String, String> params) {
			if(BusinessConfig.sSearchRecommend == 0) {
				return null;
			}
			RequestParams param = HomedDataManager.getRequestParams();
			String url = HomedAPI.RECOMMEND_GET_RECOMMEND_BY_USER;
			param.put("num", "20");
			param.put("isdesc", "0");
			param.put("postersize", PosterSizeConfig.map(BusinessConfig.sListPosterDefaultImg));
			Set<Map.Entry<String, String>> entries;
			String key, value, finalValue;
			int type = 0;
			if(params != null && params.size() > 0) {
				entries = params.entrySet();
				for(Map.Entry<String, String> entry : entries) {
					key = entry.getKey();
					value = entry.getValue();
					finalValue = HomedDataManager.extractDynamicParams(searchActivity, value);
					Log.d(TAG,"getUserRecommend key = " + key + ", value = " + value + ", finalValue = " + finalValue);
					if(TextUtils.equals("contenttype", key) && value.contains("|")) {
						type = 1;
					}
					param.put(key, finalValue);
				}
			}
			Log.d(TAG,"getUserRecommend type = " + type);
			sHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
			sHelper.setRootUrl(url);
			if(type > 0) {
				RespRecommendList resp = sHelper.callServiceSync(searchActivity, param, RespRecommendList.class);
				List<Program> recommend_list = resp.getMergedList();
				return (List<T>) StaticResources.processSceneTags("S3", recommend_list);
			}else {
				RespRecommendList2 resp = sHelper.callServiceSync(searchActivity, param, RespRecommendList2.class);
				return (List<T>) StaticResources.processSceneTags("S3", resp.recommend_list);
			}
		}


		@Override
		public void reset() {
			lineItemMap.clear();
			super.reset();
		}

		@Override
		public void onDataUpdate(final int page, final List<T> list) {
			if(currentVer != loadingVer.get()) {
				Log.d(TAG, "drop invalid ver callback currentVer = " + currentVer);
				return;
			}
			if(list != null) {
				List<ResultLineItem> lines = lineItemMap.get(page);
				Log.d(TAG, "onDataUpdate page=" + page
						+ ", lines=" + (lines != null)
						+ ", keyword=" + keyword
						+ ", newKeyword=" + newKeyword);

				if(lines != null && lines.size() > 0) {
					if(page == 0) {
						lineItems = new ArrayList<>(lines);
						//TODO keep first line and redraw
						if(totalOriginal > 0 && !newKeyword) {
							ArrayPagerAdapter.ItemInfo ii = itemInfos.get(0);
							itemInfos.clear();
							if (ii != null) {
								itemInfos.put(0, ii);
								View view = ii.viewRef.get();
								if (view != null) {
									bindData(view, 0);
								}
							}
						} else {
							itemInfos.clear();
						}
						newKeyword = false;
					} else {
						if(lineItems != null)
							lineItems.addAll(lines);
					}
					
				} else if(searchActivity.layout == 2 && page == 0) {
					Log.d(TAG, "onDataUpdate clear itemInfos lineItems =" + lineItems);
					itemInfos.clear();
				}

				//hide items
				if(getPageType(page) == 1) {
					items.clear();
					ArrayPagerAdapter.ItemInfo ii = itemInfos.get(0);
					itemInfos.clear();
					if(searchActivity.layout != 2)
						itemInfos.put(0, ii);
					
					if(selectedKeyword != null && list.size() > 0 && !iseEmptyRecommend) {
						flowAdapterLayout.post(new Runnable() {
							@Override
							public void run() {
								searchActivity.contentPager.setCurrentItem(1);
							}
						});
					}
				}
				
				if(page == 0 && contentType == 0 && contentTypeCounts != null && contentTypeCounts.size() > 0) {
					showContentTypes();
				}
				// Appends to the adapter's items. Poster lines are windows into that same list.
				addAll(list);
				
				//曝光以及点击推荐采集
				if(BusinessConfig.sEnableCollectV3 && page == 0) {
					trackSearch("0", null);
				} else if(BusinessConfig.sEnableCollectV2 && page == 0) {
					StringBuffer programids = new StringBuffer();
					int prgidx = 0;
					if (list != null && list.size() >= getCount()) {
						List<T> items = list.subList(0, getCount());
						for(T item : items) {
							if(item instanceof Program) {
								if(programids.length() > 0) {
									programids.append('|');
								}
								programids.append(((Program) item).id);
							} else if(item instanceof BaseMediaItem) {
								if(programids.length() > 0) {
									programids.append('|');
								}
								programids.append(((BaseMediaItem) item).id);
							}
						}
					}
					String keywordFrom;
					Log.d(TAG, "onDataUpdate: onClickHotKeyWord = " + onClickHotKeyWord);
					// With hot keywords mode 1, keywordFrom is "2" after a hot-keyword click and
					// "1" otherwise. In other modes it is "3" while the history page shows and "1"
					// otherwise.
					if(BusinessConfig.sSearchHotKeywords == 1) {
						keywordFrom = (onClickHotKeyWord ? "2" : "1");
					} else {
						keywordFrom = (hasLocalSearches() ? "3" : "1");
					}
					String collectKeyWord = keyword;
					if (onClickHotKeyWord) {
						collectKeyWord = selectedKeyword != null ? selectedKeyword.hot_keyword : keyword;
					}
					Log.d(TAG, "onDataUpdate: collectKeyWord = " + collectKeyWord + " ,keywordF = " + keywordFrom
							+ " ,enableTrackDelay = " + enableTrackDelay);
					final AppICHelper.SearchAction searchAction = buildSearchAction(collectKeyWord, keywordFrom,
							programids + "", prgidx + "", null, false);
					// With the delay enabled, the search report waits sPortalFocusKeepTimes as
					// MSG_TRACK_SEARCH and replaces any pending one. A click sends it early, so it still
					// precedes the click report.
					if (TextUtils.equals("1", enableTrackDelay)) {
						searchActivity.uiHandler.removeMessages(SearchActivity.MSG_TRACK_SEARCH);
						final Message msg = searchActivity.uiHandler.obtainMessage(SearchActivity.MSG_TRACK_SEARCH, searchAction);
						searchActivity.uiHandler.sendMessageDelayed(msg, BusinessConfig.sPortalFocusKeepTimes);
					} else {
						AppICHelper.me.trackSearchAction(searchAction);
					}
					onClickHotKeyWord = false;
				}
				// Runs after the items are added, so the page-info hook and the page tracking see
				// the new counts.
				if(page == 0) {
					Log.d(TAG,"total = " + total + ", getCount=" + getCount() + ", getVirtualCount=" + getVirtualCount());
					updatePageInfo();
					searchActivity.trackLabelSelectedPagePrograms(page);
				}
			}
		}
		
	};

	/**
	 * Both labelId and area carry the current label id, and obj repeats the clicked program, which
	 * is null for a plain search report.
	 */
	private AppICHelper.SearchAction buildSearchAction(String collectKeyWord, String keywordFrom,
													   String programIds, String prgIdx, Program searchClickProgram,
													   boolean isClickAction) {
		AppICHelper.SearchAction searchAction = new AppICHelper.SearchAction();
		searchAction.labelId = String.valueOf(searchActivity.current.id);
		searchAction.area = String.valueOf(searchActivity.current.id);
		searchAction.keyword = collectKeyWord;
		searchAction.searchType = 0;
		searchAction.keywordFrom = keywordFrom;
		searchAction.programids = programIds;
		searchAction.prgidx = prgIdx;
		searchAction.searchClickProgram = searchClickProgram;
		searchAction.isClickAction = isClickAction;
		searchAction.obj = searchClickProgram;
		return searchAction;
	}

	float mPagerHeight = 720.0f;
	
	
	/**
	 * True only for content type 1104 while the news display type is 1. Lines then hold one
	 * text-only item, with no images and a 100-pixel base height.
	 */
	public boolean isNameOnly() {
		return contentType == 1104 && BusinessConfig.sSearchNewsDisplayType == 1;
	}

	/**
	 * Marks the first result position, counting past the hot-keyword and history pages, as the one
	 * carrying a header. That applies only for the rank list, the no-hit recommendations, or when
	 * type counts exist; with both pages present that is position 2.
	 */
	public boolean isHotSearch(int position) {
		String keyword = selectedKeyword == null ? this.keyword : selectedKeyword.hot_keyword;
		return position == (hasHotkeywords() ? 1 : 0) + (hasLocalSearches() ? 1 : 0)
				&& (TextUtils.isEmpty(keyword) || iseEmptyRecommend || contentTypeCounts != null);
	}
	
	/**
	 * Index in items of a line's first poster. With only the hot-keyword page and displaySize 5,
	 * position 3 gives (3 - 1) * 5 = 10.
	 */
	private int getPageOffset(int position, int displaySize) {
		return (position - (hasHotkeywords() ? 1 : 0) - (hasLocalSearches() ? 1 : 0))
				* displaySize;
	}

	/**
	 * Types 1 and 3 are the prebuilt flow and history views and need no binding. In line mode the
	 * ResultLineItem binds itself.
	 */
	@Override
	public void bindData(View page, int position) {
		if(getPageType(position) == 1 || getPageType(position) == 3)
			return;

		Log.d(TAG, "bindData position = " + position + ", type=" + getPageType(position) + ", view=" + page);

		if(lineItems != null) {
			lineItems.get(position).bindData(page, position);
			return;
		}

		final WeightGridLayout grid = (WeightGridLayout)page.findViewById(R.id.grid);
		grid.setPopulateOptimization(true);
		
		View endLine = page.findViewById(R.id.end_line);
		TextView endLineTextView = (TextView)endLine.findViewById(R.id.end_line_text);
		endLineTextView.setText(StringConfig.textWithIconFont(StringConfig.sEndLineHint));
		TextView label = (TextView) page.findViewById(R.id.label);
		label.setTypeface(getTheme().primaryTypeface);
		label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getTheme().textDp32);
		
		Log.d(TAG, "bindData position = " + position + ", isHotSearch=" + isHotSearch(position));
		
		// With type counts, the header shows the type name and the total, or stays empty in layout
		// 1. Otherwise it shows the no-match text or the hot-list text.
		if(isHotSearch(position)) {
			if(contentTypeCounts != null) {
				if(searchActivity.layout == 1) {
					label.setText("");
				} else {
					String name = contentType == 0 ? StringConfig.sPortalWhole : BusinessConfig.sContentTypeMap.get(String.valueOf(contentType));
					label.setText(Html.fromHtml(name  + "    <small><font color='#888888'>搜索结果共" + total + "个</font></small>"));
				}
			} else {
				label.setText(iseEmptyRecommend ? StringConfig.sPortalSearchNoMatch : StringConfig.sPortalSearchHot);
			}
			label.setVisibility(View.VISIBLE);
		} else {
			label.setVisibility(View.GONE);
		}

		// The grid is brought to the front whenever the end marker shows, so the posters draw over
		// it.
		endLine.setVisibility(showEndLine(position) ? View.VISIBLE : View.GONE);
		if(endLine.getVisibility() == View.VISIBLE) {
			grid.bringToFront();
			Log.d(TAG, "bindData bringToFront");
		}
		LineAdapter adapter = (LineAdapter)grid.getAdapter();
		// Posters per line are 6 in layout 1, 4 while the grid is visible, otherwise 5, and 1 in
		// name-only mode. These sizes must stay in step with getLineCount.
		int displaySize;
		if(searchActivity.layout == 1) {
			displaySize = 6;
		} else {
			displaySize = contentTypeGrid.getVisibility() == View.VISIBLE ? 4 : 5;
		}
		if(isNameOnly()){
			displaySize = 1;
			page.setPadding(page.getPaddingLeft(), SysUtils.dp2px(10), page.getPaddingRight(), SysUtils.dp2px(10));
		} else {
			page.setPadding(page.getPaddingLeft(), SysUtils.dp2px(20), page.getPaddingRight(), 
					SysUtils.dp2px(searchActivity.layout == 2 ? 0 : 20));
		}
		int offset = getPageOffset(position, displaySize);
		// Reused pages keep their LineAdapter and only move its window.
		if (adapter != null) {
			adapter.setOffset(displaySize, offset);
		} else {
			adapter = new LineAdapter(displaySize, offset);
			grid.setAdapter(adapter);
		}
	}
	
	@Override
	protected void onViewDetached(View v) {
		if(v == null)
			return;
		if(v instanceof ViewGroup) {
			ViewGroup parent = (ViewGroup)v;
			ViewGroup grid = (ViewGroup)v.findViewById(R.id.grid);
			if(grid != null)
				parent = grid;
			int count = parent.getChildCount();
			View child;
			for(int i = 0; i < count; ++i) {
				child = parent.getChildAt(i);
				if(child.getTag() instanceof ItemHolder) {
					((ItemHolder)child.getTag()).releaseBitmap();
				}
			}
		}
	}
	
	ThemeManager.Theme getTheme() {
		return searchActivity.theme;
	}
	
	@Override
	public int getCount() {
		if(lineItems != null) {
			return lineItems.size();
		}
		int size = items.size();
		if(size == 0) {
			return 0;
		}
		return (hasHotkeywords() ? 1 : 0) + (hasLocalSearches() ? 1 : 0) + getLineCount(size);
	}

	/**
	 * Line count rounded up: 12 items at 5 per line give (12 + 4) / 5 = 3.
	 */
	public int getLineCount(int size) {
		int displaySize;
		if(searchActivity.layout == 1) {
			displaySize = 6;
		} else {
			displaySize = contentTypeGrid.getVisibility() == View.VISIBLE ? 4 : 5;
		}
		if(isNameOnly()){
			displaySize = 1;
		}
		return (size + displaySize - 1) / displaySize;
	}

	/**
	 * Uses the larger of total and the loaded count, so the pager can offer lines not fetched yet.
	 * With total 23, 10 loaded, 5 per line and hot keywords, that is 1 + 5 = 6.
	 */
	public int getVirtualCount() {
		if(lineItems != null)
			return totalLines;
		return (hasHotkeywords() ? 1 : 0) + (hasLocalSearches() ? 1 : 0) + getLineCount(Math.max(total, items.size()));
	}

	@Override
	public View createView(ViewGroup container, int position) {
		if(lineItems != null && position < lineItems.size()) {
			return lineItems.get(position).createView(container, position);
		}
		
		if(getPageType(position) == 1) {
			return flowAdapterLayout;
		}
		if(getPageType(position) == 3) {
			return localHistoryWrap;
		}

		View page = LayoutInflater.from(container.getContext()).inflate(R.layout.portal_list_item_grid2, container, false);
		page.setTag(position);
		return page;
	}

	/**
	 * Called after page 0 arrives and whenever a poster gains focus; it does nothing in this
	 * class.
	 */
	protected void updatePageInfo() {
	}

	@Override
	public int getPageType(int position) {
		if(lineItems != null) {
			return lineItems.get(position).type;
		}
		if(position == 0 && hasHotkeywords()) {
			return 1;
		}
		if((position == 0 && !hasHotkeywords() && hasLocalSearches())
				|| (position == 1 && hasHotkeywords() && hasLocalSearches())) {
			return 3;
		}
		if(showEndLine(position)) {
			return 2;
		}
		return 0;
	}

	@Override
	public float getPageWidth(int position) {
		if(lineItems != null) {
			return lineItems.get(position).width;
		}
		float value = doGetPageWidth(position);
		Log.d(TAG, "getPageWidth position=" + position + ", value=" + value);
		return value;
	}
	/**
	 * Widths are fractions of the 720-unit pager height. The flow and history pages use their
	 * measured heights over dp2px(720). Other pages use a base of 100, 267 or the configured
	 * poster size (default 287), plus 90 for the end line and 20 + textDp32 * 1.2 for a header.
	 */
	public float doGetPageWidth(int position) {
		if(getPageType(position) == 1) {
			if(flowMeasuredHeight > 0) {
				return (float) flowMeasuredHeight / StbApp.dp2px(mPagerHeight);
			}
			return 0.44444445f;
		}

		if(getPageType(position) == 3) {
			if(localHistoryMeasuredHeight > 0) {
				return (float) localHistoryMeasuredHeight / StbApp.dp2px(mPagerHeight);
			}
		}

		float base;
		if(isNameOnly()){
			base = 100.0f;
		} else		if(searchActivity.layout == 1)
			base = 267.0f;
		else
			base = BusinessConfig.getExtNumOption("dimen.list.poster", 287.0f).intValue();

		if(showEndLine(position)) {
			base += 90.0f;
		}

		if(isHotSearch(position)) {
			// For example, base 287 with textDp32 32 gives (287 + 20 + 38.4) / 720, about 0.48.
			return (base
					+ 20.0f + searchActivity.theme.textDp32 * 1.2f
					) / mPagerHeight;
		}
		return base / mPagerHeight;
	}
	
	/**
	 * The end marker appears only when there are more than two virtual pages, and only on the last
	 * one.
	 */
	protected boolean showEndLine(int position) {
		return getVirtualCount() > 2 && position == getVirtualCount() - 1;
	}

	/**
	 * The color list covers the focused, selected and normal states. The background is transparent
	 * when the view is neither focused nor selected.
	 */
	public TextView createTextView(ViewGroup parent, int padding) {
		//TODO CACHE AND RESUE
		TextView tv = new TextView(parent.getContext());
		tv.setGravity(Gravity.CENTER_VERTICAL);
		tv.setSingleLine();
		int pad = StbApp.dp2px(padding);
		tv.setPadding(pad, 0, pad, 0);
		tv.setBackgroundDrawable(ResUtils.getDrawableList(getTheme().getPrimaryFocusDrawable(0)
				, getTheme().getPrimarySelectedDrawable(0), new ColorDrawable(0)));
		tv.setTextColor(ResUtils.getColorList(getTheme().primaryTextFocusColor
				, getTheme().primaryTextSelectedColor, getTheme().searchHotKeywordTextColor));
		tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getTheme().textDp24);
		tv.setTypeface(getTheme().primaryTypeface);
		tv.setFocusable(true);

		return tv;
	}

	/**
	 * Horizontal, non-looping grid showing displaySize posters from a window of the outer items
	 * list. ResultLineItem instead gives it its own list through setItems.
	 */
	class LineAdapter extends ArrayLoopWeightGridAdapter<T> {
		/**
		 * ResultLineItem.bindData overrides the image key and the layout for some line sizes.
		 */
		String imgKey = BusinessConfig.sListPosterDefaultImg;
		int layoutId = R.layout.portal_item_program0;

		/**
		 * The host handed to every ItemHolder. It supplies the image key and layout, the rank
		 * badges, and the focus and click behaviour.
		 */
		ProgramAdapter.AdapterHost adapterHost = new ProgramAdapter.SimpleAdapterHost(){

			@Override
			public String getImgKey(int position) {
				return LineAdapter.this.imgKey;
			}

			// With V3 collection, each focus gain replaces the pending MSG_FOCUS_STAY with one
			// delayed by sFocusedStayTime, and losing focus cancels it.
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				ItemHolder holder = (ItemHolder)v.getTag();
				if(hasFocus) {
					updatePageInfo();
					if(BusinessConfig.sEnableCollectV3) {
						searchActivity.uiHandler.removeMessages(SearchActivity.MSG_FOCUS_STAY);
						Message message = searchActivity.uiHandler.obtainMessage(SearchActivity.MSG_FOCUS_STAY, holder.data);
						searchActivity.uiHandler.sendMessageDelayed(message, BusinessConfig.sFocusedStayTime);
					}
				} else {
					if(BusinessConfig.sEnableCollectV3) {
						searchActivity.uiHandler.removeMessages(SearchActivity.MSG_FOCUS_STAY);
					}
				}
			}

			@Override
			public int getItemLayoutId() {
				return LineAdapter.this.layoutId;
			}

			@Override
			public void bindData(ItemHolder holder, int position) {
				String keyword = selectedKeyword == null ? SearchProgramAdapter.this.keyword : selectedKeyword.hot_keyword;
				int id = 0;
				// The first three ranks each get their own badge background, and every later rank
				// shares the fourth. The badge shows only for the rank list, where there is no
				// keyword.
				switch(position) {
				case  0:
					id = R.drawable.portal_biao_bg1;
					break;
				case  1:
					id = R.drawable.portal_biao_bg2;
					break;
				case  2:
					id = R.drawable.portal_biao_bg3;
					break;
				default:
					id = R.drawable.portal_biao_bg4;
				}

				if(holder.homedProgramView != null) {
					if(TextUtils.isEmpty(keyword)) {
						holder.homedProgramView.setRank(id, String.valueOf(position + 1));
					} else {
						holder.homedProgramView.setRank(null, null);
					}
				} else if(holder.rank != null)  {
					if(TextUtils.isEmpty(keyword)) {
						holder.rank.setVisibility(View.VISIBLE);
						holder.rank.setText(String.valueOf(position + 1));
						holder.rank.setBackgroundResource(id);
					} else {
						holder.rank.setVisibility(View.INVISIBLE);
					}
				}
			}

			@Override
			public boolean bindImage() {
				return !isNameOnly();
			}

			// Reports the click through V3, V2 or the older helper, then records the program in
			// both histories, then flushes any pending exposure. Items from the data-source path
			// are opened directly, and that consumes the click.
			@Override
			public boolean onClick(View v) {
				Log.d(TAG, "LineAdapter onClick");
				// the v is the itemHolder view
				ItemHolder holder = (ItemHolder)v.getTag();
				if(holder.data != null){
					if(BusinessConfig.sEnableCollectV3) {
						Program data = holder.data;
						trackSearch("1", data);
					} else if(BusinessConfig.sEnableCollectV2) {
						List<T> items = SearchProgramAdapter.this.items;
						StringBuilder programids = new StringBuilder();
						// The V2 window takes up to 6 items before the clicked one and 5 after it,
						// and prgidx is the 1-based place inside it. Index 10 gives items 4 to 15
						// and prgidx 7; index 2 gives items 0 to 7 and prgidx 3.
						int prgidx = items.indexOf(holder.data);
						items = items.subList(Math.max(0, prgidx - 6), Math.min(items.size(), prgidx + 6));
						prgidx = prgidx - Math.max(0, prgidx - 6) + 1;
						for(T item : items) {
							if(item instanceof Program) {
								if(programids.length() > 0) {
									programids.append('|');
								}
								programids.append(((Program) item).id);
							} else if(item instanceof BaseMediaItem) {
								if(programids.length() > 0) {
									programids.append('|');
								}
								programids.append(((BaseMediaItem) item).id);
							}
						}
						String collectKeyWord = null;
						// A typed keyword wins. Without one, the selected hot keyword is used, and
						// otherwise nothing.
						if(TextUtils.isEmpty(SearchProgramAdapter.this.keyword)) {
							if (selectedKeyword != null) {
								collectKeyWord = selectedKeyword.hot_keyword;
							}
						} else {
							collectKeyWord = SearchProgramAdapter.this.keyword;
						}
						String keywordFrom;
						if(BusinessConfig.sSearchHotKeywords == 1) {
							keywordFrom = (onClickHotKeyWord ? "2" : "1");
						} else {
							keywordFrom = (hasLocalSearches() ? "3" : "1");
						}
						boolean hasDelayMsg = searchActivity.uiHandler.hasMessages(SearchActivity.MSG_TRACK_SEARCH);
						Log.d(TAG, "onClick: collectKeyWord = " + collectKeyWord + ", keywordFrom = " + keywordFrom
								+ " ,enableTrackDelay = " + enableTrackDelay
								+ " ,hasDelayMsg = " + hasDelayMsg);
						// A delayed search report still waiting is sent right away, so it arrives
						// before the click report.
						if(TextUtils.equals("1", enableTrackDelay) && hasDelayMsg) {
							searchActivity.uiHandler.removeMessages(SearchActivity.MSG_TRACK_SEARCH);
							Log.d(TAG, "onClick hasDelayMsg = " + searchActivity.uiHandler.hasMessages(SearchActivity.MSG_TRACK_SEARCH));
							AppICHelper.SearchAction searchAction = buildSearchAction(collectKeyWord, keywordFrom,
									programids + "", prgidx + "", null, false);
							AppICHelper.me.trackSearchAction(searchAction);
						}
						AppICHelper.SearchAction searchAction = buildSearchAction(collectKeyWord, keywordFrom,
								programids + "", prgidx + "", holder.data, true);
						AppICHelper.me.trackSearchAction(searchAction);
						onClickHotKeyWord = false;
					} else {
						ICHelper.helper.reportSearch(String.valueOf(searchActivity.current.id), keyword, 
							String.valueOf(holder.data.id));
					}
					
					// Local history records the program name, not the search keyword.
					localSearchHistory.addRecord(holder.data.name);
					searchActivity.addSearchRecord(holder.data, keyword);

					boolean hasMessages = searchActivity.uiHandler.hasMessages(SearchActivity.MSG_TRACK_EXPOSURE);
					Log.d(TAG, "onClick hasMessages = " + hasMessages);
					// A pending MSG_TRACK_EXPOSURE is cancelled and reported right away, starting
					// at the offset of the line being shown.
					if(hasMessages) {
						searchActivity.uiHandler.removeMessages(SearchActivity.MSG_TRACK_EXPOSURE);
						List<T> programList = LineAdapter.this.getItems();
						boolean hasLineItems = lineItems != null;
						int displaySize = LineAdapter.this.getDisplaySize();
						int position = searchActivity.contentPager.getCurrentItem();
						Log.d(TAG, "onClick hasLineItems = " + hasLineItems + ", displaySize = "
								+ displaySize + ", position = " + position);
						// In line mode, the offset is the current pager position times the line
						// size.
						if (hasLineItems) {
							LineAdapter.this.offset = position * displaySize;
						} else {
							LineAdapter.this.offset = LineAdapter.this.getOffset();
						}
						Log.d(TAG, "onClick offset = " + LineAdapter.this.offset + ", programList.size = " + programList.size());
						AppICHelper.me.trackProgramsExposure((List) programList, LineAdapter.this.offset);
					}
				}else if(holder.mediaItem != null){
					searchActivity.uniDS.openItem(searchActivity, holder.mediaItem);
					return true;
				}
				return super.onClick(v);
			}
		};

		/**
		 * An offset of -1 skips setOffset; ResultLineItem passes it and then calls setItems with
		 * its own list.
		 */
		public LineAdapter(int displaySize, int offset) {
			super(displaySize);
			setOrientation(ORIENTATION_HORIZONTAL);
			setEnableLoop(false);
			if(offset >= 0)
				setOffset(displaySize, offset);
		}

		/**
		 * Points items at the outer adapter's list reference before moving the window, so this
		 * line reflects later additions to that list.
		 */
		public void setOffset(int displaySize, int offset) {
			this.displaySize = displaySize;
			items = SearchProgramAdapter.this.items;
			super.setOffset(offset);
		}

		/**
		 * Name-only mode uses view mode 4 with a 10dp name inset and half the focus zoom. The
		 * normal mode clears both and shows a transparent name background until focused.
		 */
		@Override
		public void bindData(View convertView, int position) {
			T data = getItem(position);
			ItemHolder holder = (ItemHolder)convertView.getTag();
			//TODO, 海报模板
			if(holder.homedProgramView != null) {
				if(isNameOnly()) {
					holder.homedProgramView.mode = 4;
					holder.homedProgramView.mNameLeftOffset = SysUtils.dp2px(10);
					if(getTheme().primaryFocusGradient != null) {
						holder.homedProgramView.setNameBackgroundDrawable(ResUtils.getDrawableList(
								getTheme().getPosterFocusDrawable(0), new ColorDrawable(getTheme().commonItemBgColor)));
					} else {
						holder.homedProgramView.setNameBackgroundColor(ResUtils.getColorList(getTheme().posterFocusColor, 
								getTheme().commonItemBgColor));
					}
				} else {
					holder.homedProgramView.mode = 0;
					holder.homedProgramView.mNameLeftOffset = 0;
					if(getTheme().primaryFocusGradient != null) {
						holder.homedProgramView.setNameBackgroundDrawable(ResUtils.getDrawableList(
								getTheme().getPosterFocusDrawable(0), new ColorDrawable(0)));
					} else {
						holder.homedProgramView.setNameBackgroundColor(ResUtils.getColorList(getTheme().posterFocusColor, 
								0));
					}
				}
				holder.homedProgramView.mNameHighlightColor = getTheme().primaryTextHighlightColor;
			}
			if(data instanceof Program) {
				// The full items list is attached to the holder together with the item index.
				holder.bindData((Program)data, toItemIndex(position));
				holder.dataList = (List<Program>) items;
			} else if(data instanceof BaseMediaItem) {
				holder.bindData((BaseMediaItem)data, toItemIndex(position));
			}
			if(holder.homedProgramView != null) {
				if(isNameOnly()){
					holder.homedProgramView.setDrawable(null, null);
					FocusConfig config = new FocusConfig(R.drawable.portal_focus_rect).zoom(adapterHost.getTheme().posterFocusZoom / 2.0f);
					holder.homedProgramView.setTag(R.id.tag_focus_type, config);
				}else {
					FocusConfig config = new FocusConfig(R.drawable.portal_focus_rect).zoom(adapterHost.getTheme().posterFocusZoom);
					holder.homedProgramView.setTag(R.id.tag_focus_type, config);
				}
			}

		}

		@Override
		public View createView(ViewGroup parent, int position) {
			View view = LayoutInflater.from(parent.getContext()).inflate(adapterHost.getItemLayoutId(), parent, false);

			FocusConfig config = new FocusConfig(R.drawable.portal_focus_rect).zoom(adapterHost.getTheme().posterFocusZoom);
			view.setTag(R.id.tag_focus_type, config);
			view.setTag(new ItemHolder(imgFetcher, adapterHost, view));

			return view;
		}


		@Override
		public boolean onUnhandledDirection(int direction) {
			return false;
		}

		@Override
		public int getXSpace() {
			return searchActivity.layout == 2 ? SysUtils.dp2px(30) : dp20;
		}

		/**
		 * Collects the getCount() items reachable through getItem, which is the window this line
		 * shows.
		 */
		public List<T> getItems() {
			int count = getCount();
			List<T> programs = new ArrayList<>();
			for(int i = 0; i < count; i++){
				programs.add(getItem(i));
			}
			return programs;
		}
	}
	
	/**
	 * One entry of a content-type chooser; type 0 is "all".
	 */
	static class ContentTypeItem {
		public ContentTypeItem(long type, long count) {
			this.contentType = type;
			this.count = count;
		}
		public long contentType;
		public long count;
		
		/**
		 * Cached page width used by TypeAdapter. It stays 0 until first measured.
		 */
		public float width;
		
		public String getName() {
			return contentType == 0 ? StringConfig.sPortalWhole : BusinessConfig.sContentTypeMap.get(String.valueOf(contentType));
		}
	}	
	
	/**
	 * Vertical, non-looping grid of up to 10 types. With sSearchFilter on, only entries whose name
	 * equals the label name are kept, and that can remove the "all" entry too.
	 */
	class ContentTypesAdapter extends ArrayLoopWeightGridAdapter<ContentTypeItem> implements View.OnFocusChangeListener {

		public ContentTypesAdapter(List<ContentTypeItem> items) {
			super(10);
			setOrientation(ORIENTATION_VERTICAL);
			setEnableLoop(false);
			//过滤热门关键字中的标签
			if(BusinessConfig.sSearchFilter && !Objects.equals(label.name, "默认栏目树")){
				//从所有返回值中安照标签的类型获取相应关键字
				List<ContentTypeItem> temp =new ArrayList<>();
				for (ContentTypeItem item : items){
					if (item.getName().equals(label.name)){
						temp.add(item);
					}
				}
				setItems(temp);
			}else {
				setItems(items);
			}
		}
		
		@Override
		public void bindData(View convertView, int position) {
			ContentTypeItem item = getItem(position);
			TextView textView = (TextView)convertView;
			String name = item.contentType == 0 ? StringConfig.sPortalWhole : BusinessConfig.sContentTypeMap.get(String.valueOf(item.contentType));
			// Counts above 99 are shown as 99+.
			textView.setText(name + "(" + (item.count > 99 ? "99+" : String.valueOf(item.count)) + ")");
			textView.setSelected(item.contentType == contentType);
			textView.setTag(item);
		}

		@Override
		public View createView(ViewGroup parent, int position) {
			TextView tv = createTextView(parent, 10);
			tv.setFocusable(true);
			tv.setOnFocusChangeListener(this);
			
			return tv;
		}

		/**
		 * Focusing a different type starts a new search at once. notifyDataSetChanged comes first
		 * so the selected state moves, then the pager returns to 0 and page 0 reloads with the new
		 * contentType.
		 */
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			ContentTypeItem item = (ContentTypeItem)v.getTag();
			if(hasFocus && item.contentType != contentType) {
				onClickHotKeyWord = false;
				contentType = item.contentType;
				Log.d(TAG, "onFocusChange search for contentType " + contentType);
				notifyDataSetChanged();
				searchActivity.contentPager.setCurrentItem(0, false);
				SearchProgramAdapter.this.clear();
				loader.reset();
				imgFetcher.clearTasks();

				loader.requestPage(0, 3);
			}
		}

		/**
		 * Up and down are consumed at the edges, and left hands focus to the result pager.
		 */
		@Override
		public boolean onUnhandledDirection(int direction) {
			if(!super.onUnhandledDirection(direction)) {
				if(direction == View.FOCUS_DOWN || direction == View.FOCUS_UP) {
					return  true;
				}
				if(direction == View.FOCUS_LEFT) {
					return searchActivity.contentPager.requestFocus(direction);
				}
			} else {
				return true;
			}
			return false;
		}
		
	}

	/**
	 * One-line horizontal chooser that scrolls by shifting offset one entry at a time, instead of
	 * letting the view scroll.
	 */
	class ContentTypesHAdapter extends FlowAdapterLayout.FlowAdapter
		implements View.OnClickListener, WeightGridLayout.OnUnhandledFocusDirectionListener, View.OnFocusChangeListener {
		List<ContentTypeItem> items;
		int lineHeight = SysUtils.dp2px(44);

		public ContentTypesHAdapter(List<ContentTypeItem> items) {
			this.items = items;
		}
		/**
		 * Applies the same label-name filter as ContentTypesAdapter before notifying.
		 */
		public void setItems(List<ContentTypeItem> items){
		    //过滤热门关键字中的标签
			if(BusinessConfig.sSearchFilter && !Objects.equals(label.name, "默认栏目树")){
				//从所有返回值中安照标签的类型获取相应关键字
				List<ContentTypeItem> temp =new ArrayList<>();
				for (ContentTypeItem item : items){
					if (item.getName().equals(label.name)){
						temp.add(item);
					}
				}
                this.items =temp;
			}else {
				this.items = items;
			}
			notifyDataSetChanged();
		}
		@Override
		public int getMaxLines() {
			return 1;
		}

		@Override
		public int getLineHeight() {
			return lineHeight;
		}
		
		/**
		 * Only entries from offset onward are laid out, so getItem adds offset back.
		 */
		@Override
		public int getCount() {
			return items.size() - offset;
		}

		int getRealCount() {
			return items.size();
		}

		@Override
		public ContentTypeItem getItem(int position) {
			return items.get(offset + position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		int offset = 0;
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null) {
				convertView = createTextView(parent, 25);
				if(getTheme().useRoundedButton) {
					convertView.setBackgroundDrawable(ResUtils.getDrawableList(
									getTheme().getPrimaryFocusDrawable(StbApp.dp2px(22))
									, getTheme().getPrimarySelectedDrawable(StbApp.dp2px(22)), new ColorDrawable(0)));
					FocusConfig focusConfig = new FocusConfig("rrect_r22");
					convertView.setTag(R.id.tag_focus_type, focusConfig);
				}
			}
			TextView tv = (TextView)convertView;
			ContentTypeItem item = getItem(position);
			String name = item.contentType == 0 ? StringConfig.sPortalWhole : BusinessConfig.sContentTypeMap.get(String.valueOf(item.contentType));
			tv.setText(name + "(" + (item.count > 99 ? "99+" : String.valueOf(item.count)) + ")");
			tv.setSelected(item.contentType == contentType);
			tv.setTag(item);
			tv.setOnFocusChangeListener(this);
			
			return convertView;
		}

		@Override
		public void onClick(View v) {
		}

		/**
		 * Left shifts the window back while offset > 0. Right shifts it forward while entries
		 * remain beyond displayedItemNum. After rebinding, the focused view holds a different
		 * type, so the focus change is fired again in a post to search for it. Right is always
		 * consumed.
		 */
		@Override
		public boolean onUnhandledDirection(int direction) {
			if(direction == View.FOCUS_LEFT) {
				if(offset > 0) {
					offset--;

					notifyDataSetChanged();
					contentTypeHList.post(new Runnable() {
						@Override
						public void run() {
							View v = contentTypeHList.findFocus();
							if(v != null)
								onFocusChange(v, true);
						}
					});
					return true;
				}
			} else if(direction == View.FOCUS_RIGHT) {
				if(offset + displayedItemNum < getRealCount()) {
					offset ++;
					notifyDataSetChanged();
					contentTypeHList.post(new Runnable() {
						@Override
						public void run() {
							View v = contentTypeHList.findFocus();
							if(v != null)
								onFocusChange(v, true);
						}
					});
				}
				return true;
			}
			return false;
		}

		/**
		 * Reached directly by focus and again from onUnhandledDirection after the window shifts. A
		 * search starts only when the focused type differs from contentType.
		 */
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			//FIXME REFACTOR, share with contentType row
			if(hasFocus) {
				onClickHotKeyWord = false;
				ContentTypeItem item = (ContentTypeItem)v.getTag();
				if(item.contentType != contentType) {
					contentType = item.contentType;
					Log.d(TAG, "onFocusChange search for contentTypeH " + contentType);
					notifyDataSetChanged();
					searchActivity.contentPager.setCurrentItem(0, false);
					clear();
					loader.reset();
					imgFetcher.clearTasks();

					loader.requestPage(0, 3);
				}
			}
		}
		
	}	

	/**
	 * Positions: 0 is the title, 1 is the switch entry, and 2 is "all" plus the keyword when one
	 * was typed. The rest are keywords starting from offset.
	 */
	class HotKeywordAdapter extends FlowAdapterLayout.FlowAdapter
		implements View.OnClickListener,View.OnFocusChangeListener, WeightGridLayout.OnUnhandledFocusDirectionListener {
		
		int offset = 0;
		/**
		 * The flow uses 40dp lines, with half of that as the gap between them.
		 */
		int dp36 = StbApp.dp2px(40);
		List<RespHotKeyword.HotKeyword> hotKeywords;
		/**
		 * Cached from the keyword when the list is set. It decides whether the "all" entry exists.
		 */
		boolean isEmptyKeyword;
		
		public HotKeywordAdapter(List<RespHotKeyword.HotKeyword> hotKeywords) {
			this.hotKeywords = hotKeywords;
			isEmptyKeyword = TextUtils.isEmpty(SearchProgramAdapter.this.keyword);
		}
		
		public void setHotKeywords(List<RespHotKeyword.HotKeyword> hotKeywords) {
			this.hotKeywords = hotKeywords;
			isEmptyKeyword = TextUtils.isEmpty(SearchProgramAdapter.this.keyword);
			notifyDataSetChanged();
		}
		
		/**
		 * With 40 keywords, offset 10 and a typed keyword this is 3 + 30 = 33, and nothing at all
		 * once offset reaches the end.
		 */
		@Override
		public int getCount() {
			if(hotKeywords != null) {
				int size = hotKeywords.size() - offset;
				if(size > 0) {
					return (isEmptyKeyword ? 2 : 3) + size;
				}
			}
			return 0;
		}

		/**
		 * Position 3 with offset 10 and a typed keyword maps to index 3 - 3 + 10 = 10.
		 */
		@Override
		public RespHotKeyword.HotKeyword getItem(int position) {
			return hotKeywords.get(position - (isEmptyKeyword ? 2 : 3) + offset);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null) {
				convertView = createView(parent, position);
			}
			TextView tv = (TextView)convertView;
			if(position == 0) {
				tv.setFocusable(false);
				tv.setText(StringConfig.sPortalHotWord);
				tv.setTextColor(Color.WHITE);
				tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getTheme().textDp32);
			} else if(position == 1) {
				tv.setFocusable(true);
				tv.setTextColor(ResUtils.getColorList(getTheme().primaryTextFocusColor, getTheme().primaryTextColor, getTheme().searchHotKeywordTextColor));
				tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getTheme().textDp24);
				tv.setText(StaticResources.buildIconText(tv.getResources().getString(R.string.iconfont_switch) + " ", TextUtils.isEmpty(keyword) ?
						StringConfig.sPortalSwitchBatch : StringConfig.sPortalSwitchNext));
				tv.setTag("switch");
			} else if(position == 2 && !isEmptyKeyword) {
				tv.setFocusable(true);
				tv.setTextColor(ResUtils.getColorList(getTheme().primaryTextFocusColor, getTheme().primaryTextColor, getTheme().searchHotKeywordTextColor));
				tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getTheme().textDp24);
				tv.setText(StringConfig.sPortalWhole + keyword);			
				
				tv.setSelected(selectedKeyword == null);
				tv.setTag("all");
			} else {
				tv.setFocusable(true);
				tv.setTextColor(ResUtils.getColorList(getTheme().primaryTextFocusColor, getTheme().primaryTextColor, getTheme().searchHotKeywordTextColor));
				tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getTheme().textDp24);
				RespHotKeyword.HotKeyword item = getItem(position);

				tv.setSelected(item == selectedKeyword);
				// The matching part is colored only when the entry is neither focused nor
				// selected. onFocusChange switches it back and forth.
				setKeywordText(item, tv, !(tv.hasFocus() || tv.isSelected()));		
				
				tv.setTag(item);
			}
			return convertView;
		}
		
		public View createView(ViewGroup parent, int position) {
			TextView tv = new TextView(parent.getContext());
			tv.setGravity(Gravity.CENTER_VERTICAL);
			tv.setSingleLine();
			int dp14 = StbApp.dp2px(14);
			tv.setPadding(dp14, 0, dp14, 0);
			tv.setBackgroundDrawable(ResUtils.getDrawableList(getTheme().getPrimaryFocusDrawable(0)
					, getTheme().getPrimarySelectedDrawable(0), new ColorDrawable(0)));
			tv.setOnClickListener(this);
			tv.setOnFocusChangeListener(this);
			
			return tv;
		}

		@Override
		public int getMaxLines() {
			return BusinessConfig.sSearchHotKeywordsLines;
		}

		@Override
		public int getLineHeight() {
			return dp36;
		}

		@Override
		public int getYSpace() {
			return dp36 / 2;
		}

		@Override
		public int getXSpace() {
			return dp20;
		}

		/**
		 * The switch entry advances by one batch when more than 30 preloaded keywords remain past
		 * it. Otherwise it fetches the next server page (40 loaded gives page 1) if the total says
		 * more exist. Failing that it shows what is left, and else wraps back to offset 0.
		 */
		@Override
		public void onClick(View v) {
			Log.d(TAG, "HotKeywordAdapter onClick");
			// click the hot keyword text
			onClickHotKeyWord = true;
			if(v.getTag() instanceof RespHotKeyword.HotKeyword) {
				RespHotKeyword.HotKeyword hotKeyword = (RespHotKeyword.HotKeyword)v.getTag();
				setHotKeyword(hotKeyword);
			} else if(v.getTag() instanceof String) {
				if("all".equals(v.getTag())) {
					if(selectedKeyword != null) {
						//restore to default
						setHotKeyword(null);
					}
				} else {
					//switch recommend list
					int displayed = flowAdapterLayout.getChildCount() - 2;
					int offset = adapter.offset;
					if(hotKeywords.size() - offset - displayed > 30) {
						//if there are more preloaded data
						adapter.offset += displayed;
						adapter.notifyDataSetChanged();
						reloadFlowHeight();
					} else {
						if(totalKeyword > hotKeywords.size()) {
							//load more and show
							getHotKeywords(hotKeywords.size() / 40);
						} else if(hotKeywords.size() - offset - displayed > 0) {
							adapter.offset += displayed;
							adapter.notifyDataSetChanged();
							reloadFlowHeight();
						} else {
							adapter.offset = 0;
							adapter.notifyDataSetChanged();
							reloadFlowHeight();
						}
					}
				}					
			}
		}
		
		/**
		 * Besides selecting the keyword, this hides the grid, restores the 80dp right padding and
		 * refreshes the flow's selected state before reloading page 0.
		 */
		public void setHotKeyword(RespHotKeyword.HotKeyword hotKeyword) {
			contentTypeCounts = null;
			contentTypeGrid.setVisibility(View.GONE);
			selectedKeyword = hotKeyword;
			iseEmptyRecommend = false;

			View v = searchActivity.contentPager;
			v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), SysUtils.dp2px(80), v.getPaddingBottom());

			notifyDataSetChanged();
			loader.reset();
			loader.requestPage(0, 3);
		}

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if(v.getTag() instanceof RespHotKeyword.HotKeyword) {
				RespHotKeyword.HotKeyword hotKeyword = (RespHotKeyword.HotKeyword)v.getTag();
				TextView tv = (TextView) v;
				boolean colorfy = !(hasFocus || v.isSelected());
				Log.d(TAG, "HotKeywordAdapter onFocusChange hot_keyword = " + hotKeyword.hot_keyword);
				setKeywordText(hotKeyword, tv, colorfy);
			}
		}
		
		/**
		 * When colorfy is set, SpanUtils builds the text of hot_keyword with matching_word colored
		 * in the theme's match color.
		 */
		public void setKeywordText(RespHotKeyword.HotKeyword hotKeyword, TextView tv, boolean colorfy) {
			if(colorfy) {
				SpannableStringBuilder ssb = new SpannableStringBuilder();
				
				SpanUtils.append(ssb, hotKeyword.hot_keyword, hotKeyword.matching_word, new ForegroundColorSpan(
						getTheme().searchHotKeywordTextMatchColor), SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
				tv.setText(ssb);
			} else {
				tv.setText(hotKeyword.hot_keyword);
			}
		}

		/**
		 * Right moves focus into the content-type grid, but only while it is visible.
		 */
		@Override
		public boolean onUnhandledDirection(int direction) {
			if(direction == View.FOCUS_RIGHT) {
				if(contentTypeGrid.getVisibility() == View.VISIBLE)
					return contentTypeGrid.requestFocus(direction);
			}
			return false;
		}
	}
	
	/**
	 * History entries in at most two 40dp lines, reading localSearches directly.
	 */
	class LocalHistoryAdapter extends FlowAdapterLayout.FlowAdapter implements View.OnClickListener {
		int dp40 = SysUtils.dp2px(40);
		int dp10 = SysUtils.dp2px(10);

		@Override
		public int getMaxLines() {
			return 2;
		}

		@Override
		public int getLineHeight() {
			return dp40;
		}

		@Override
		public int getXSpace() {
			return dp10;
		}

		@Override
		public int getYSpace() {
			return dp10;
		}

		@Override
		public int getCount() {
			return localSearches.size();
		}

		@Override
		public LocalSearchHistory.SearchItem getItem(int position) {
			return localSearches.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null) {
				convertView = createView(parent);
			}
			LocalSearchHistory.SearchItem data = getItem(position);
			TextView textView = (TextView)convertView;
			textView.setText(data.name);
			convertView.setTag(data);
			return convertView;
		}

		public View createView(ViewGroup parent) {
			//TODO CACHE AND RESUE
			TextView tv = new TextView(parent.getContext());
			tv.setGravity(Gravity.CENTER_VERTICAL);
			tv.setSingleLine();
			int dp14 = StbApp.dp2px(14);
			tv.setPadding(dp14, 0, dp14, 0);
			ThemeManager.Theme theme = getTheme();
			GradientDrawable normal = StaticResources.buildRoundRect(theme.commonItemBgColor, 0);
			if(BusinessConfig.sButtonFrame == 1) {
				normal.setStroke(1, 0x80A0A0A0);
			}
			tv.setBackgroundDrawable(ResUtils.getDrawableList(theme.getPrimaryFocusDrawable(0)
					, normal));
			tv.setTextColor(ResUtils.getColorList(theme.primaryTextFocusColor, theme.primaryTextColor
					, theme.searchHotKeywordTextColor));
			tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.textDp24);
			tv.setTypeface(theme.primaryTypeface);
			tv.setFocusable(true);
			tv.setOnClickListener(this);
			return tv;
		}

		/**
		 * Makes the entry's name the keyword and starts a fresh query through getHotKeywords,
		 * which reinstalls the loader. With a keyword set, hasLocalSearches turns false and the
		 * history page drops out.
		 */
		@Override
		public void onClick(View v) {
			Log.d(TAG, "LocalHistoryAdapter onClick");
			onClickHotKeyWord = false;
			LocalSearchHistory.SearchItem data = (LocalSearchHistory.SearchItem) v.getTag();
			clear();
			keyword = data.name;
			contentTypeCounts = null;
			loader.reset();
			imgFetcher.clearTasks();
			getHotKeywords(0);
			searchActivity.contentPager.post(new Runnable() {
				@Override
				public void run() {
					searchActivity.contentPager.requestFocus();
				}
			});
		}
	}

	/*
	 * 新结构
	 */

	public class ResultLineItem {
		/**
		 * Items on this line, either 2 for first-list results or 3 for second-list results.
		 */
		public List<T> items;
		/**
		 * 10 or 11 mark the header line (11 when more than one type count exists), 12 and 15 plain
		 * lines, 13 the last first-list line with a more button, 14 the second-list header, and 16
		 * its last line.
		 */
		public int type;
		/**
		 * Page width as a fraction of mPagerHeight, set by calcHeight.
		 */
		public float width;
		public String desc;
		public String title;
		public int displaySize;
		/**
		 * Set by the first loadNextPage call so the more button fetches only once.
		 */
		boolean loaded = false;
		TextPaint paint = new TextPaint();
		
		/**
		 * Fixed pixel heights over 720; type 12, for example, gives 265 / 720, about 0.37. Types
		 * outside 10 to 16 keep width 0.
		 */
		public void calcHeight() {
			switch(type) {
			case 10:
				width = 361.0f / mPagerHeight;
				break;
			case 11:
				width = 417.0f / mPagerHeight;
				break;
			case 12:
				width = 265.0f / mPagerHeight;
				break;
				
			case 13:
				width = 353.0f / mPagerHeight;
				break;
			case 14:
				width = 258.0f / mPagerHeight;
				break;
			case 15:
				width = 214.0f / mPagerHeight;
				break;
			case 16:
				width = 304.0f / mPagerHeight;
				break;
			}
		}
		
		public View createView(ViewGroup container, int position) {
            //TODO use better layout for 15,16,10,14
			LayoutInflater inflater = LayoutInflater.from(container.getContext());

			// Types up to 13 use the result layout. Types 14 to 16 use the plain grid page.
			int layoutId = this.type <= 13 ? R.layout.portal_search_item_result : R.layout.portal_list_item_grid2;

			View v = inflater.inflate(layoutId, container, false);
			v.setTag(position);

			View endLine = v.findViewById(R.id.end_line);
			if (endLine != null) {
				TextView endLineTextView = (TextView) endLine.findViewById(R.id.end_line_text);
				endLineTextView.setText(StringConfig.textWithIconFont(StringConfig.sEndLineHint));
			}

			TextView label = (TextView) v.findViewById(R.id.label);
			ThemeManager.Theme theme = getTheme();
			label.setTypeface(theme.primaryTypeface);
			// Three-per-line rows use the smaller title size, and two-per-line rows get 12dp of
			// bottom padding.
			label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, displaySize == 3 ? theme.textDp24 : theme.textDp32);

			v.setPadding(v.getPaddingLeft(), SysUtils.dp2px(20), v.getPaddingRight(),
					SysUtils.dp2px(displaySize == 2 ? 12 : 0));

			if(type == 10 || type == 11 || type == 14) {
				label.setText(title);
				label.setVisibility(View.VISIBLE);
			} else {
				label.setVisibility(View.GONE);
			}
			
			if(type == 11) {
				ViewPager2 pager = (ViewPager2)v.findViewById(R.id.pager);
				paint.setTextSize(SysUtils.dp2px(theme.textDp24));

				pager.setVisibility(View.VISIBLE);
			}

			// The more button runs loadNextPage on the loader's pool, because the request is
			// synchronous. bindData tags the button with its line item.
			if(type == 13) {
				Button more = (Button)v.findViewById(R.id.btn_more);
				ThemeWidgetBuilder.setBgStyle(more, theme, null, SysUtils.dp2px(24));
				ThemeWidgetBuilder.setDefaultTextStyle(theme, more, theme.textDp24);
				more.setText("展示更多");
				more.setVisibility(View.VISIBLE);
				more.setTag(R.id.tag_focus_type, new FocusConfig("").noFocusFrame(true));
				more.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						loader.runInPool(new Runnable() {
							@Override
							public void run() {
								try {
									loadNextPage((ResultLineItem) v.getTag());
								} catch (Exception e) {
									Log.w(TAG, e);
								}
							}
						});
					}
				});
			}
			
			if(endLine != null) {
				endLine.setVisibility(type == 16 ? View.VISIBLE : View.GONE);
			}

			return v;
		}
		
		/**
		 * page = loadedOriginal / 6, so 6 loaded gives page 1. With loadMore 0, it asks page 0 for
		 * max(200, totalOriginal) items and skips the first 6 already shown; otherwise it asks for
		 * 6. The new lines go right after this line, which becomes type 12 so its button goes
		 * away.
		 */
		private void loadNextPage(final ResultLineItem item) {
			int index = lineItems.indexOf(item);
			Log.d(TAG, "loadNextPage index=" + index
					+ ", loadedOriginal = " + loadedOriginal
					+ ", totalOriginal=" + totalOriginal + ", loaded=" + item.loaded);
			if(index != -1 && !item.loaded) {
				final int page = loadedOriginal / 6;
				item.loaded = true;
				Log.d(TAG, "loadNextPage page = " + page);
				
				//TODO as same as PageLoadingHelper 
				// The version is read before the request and compared on the UI thread, so a
				// setLabel that runs in between discards the result.
				final int reqVer = loadingVer.get();
				RequestParams param = HomedDataManager.getRequestParams();
				String url = HomedAPI.SEARCH_SEARCH_BY_KEYWORD;
				fillSearchParams(searchActivity.loadMore == 0 ? 0 : page, keyword, param);
				param.put("listtype", "0");
				if(searchActivity.loadMore == 0) {
					param.put("pagenum","" + Math.max(200, totalOriginal));
				} else {
					param.put("pagenum","6");
				}
				sHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
				sHelper.setRootUrl(url);
				final RespProgramList resp = sHelper
						.callServiceSync(searchActivity, param, RespProgramList.class);
				if(resp.list != null) {
					final List<ResultLineItem> items = toLineItemList(true, page, searchActivity.loadMore == 0
							? (List<T>)resp.list.subList(6, resp.list.size()) : (List<T>)resp.list);
					// Counts every returned item, including the 6 skipped when loadMore is 0.
					loadedOriginal += resp.list.size();
					final String fKeyword = keyword;
					searchActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if(reqVer != loadingVer.get()) {
								Log.d(TAG, "drop loadNextPage for version change");
								return; 
							}

							// The rows are inserted only if the keyword has not changed while the
							// request ran.
							if(TextUtils.equals(fKeyword, keyword)) {
								item.type = 12;
								item.calcHeight();
								lineItems.addAll(index + 1, items);
								int size = itemInfos.size();
								for(int i = index; i < size; ++i)
									itemInfos.removeAt(i);
								notifyDataSetChanged();
								Log.d(TAG, "loadNextPage notify result");
								searchActivity.contentPager.post(new Runnable() {
									@Override
									public void run() {
										searchActivity.contentPager.setCurrentItem(index + 1, false);
										searchActivity.contentPager.requestFocus();
										Log.d(TAG, "loadNextPage final focus = " + searchActivity.getCurrentFocus());
									}
								});
							}
						}
					});
				}

			}
		}

		/**
		 * Header lines show desc. Type 11 builds a new TypeAdapter only while the pager lacks
		 * focus, so a rebind does not reset it while the user is moving through it. Three-per-line
		 * rows use the horizontal poster key; the others use the media item layout.
		 */
		public void bindData(View page, int position) {
			ThemeManager.Theme theme = getTheme();
			if(type == 10 || type == 11) {
				Log.d(TAG, "bindData desc=" + desc + ", title=" + title);
				TextView desc = (TextView) page.findViewById(R.id.desc);
				ThemeWidgetBuilder.setDefaultTextStyle(theme, desc, theme.textDp24);
				desc.setText(this.desc);
				desc.setVisibility(View.VISIBLE);
				
				if(type == 11) {
					ViewPager2 pager = (ViewPager2) page.findViewById(R.id.pager);

					paint.setTextSize(SysUtils.dp2px(theme.textDp24));
					if(!pager.hasFocus()) {
						TypeAdapter adapter = new TypeAdapter();
						adapter.setItems(contentTypeCounts);
						adapter.pager = pager;
						pager.setAdapter(adapter);
					}
				}
			}

			WeightGridLayout grid = (WeightGridLayout) page.findViewById(R.id.grid);
			LineAdapter adapter = (LineAdapter) grid.getAdapter();
			if (adapter != null) {
				adapter.setItems(items);
			} else {
				adapter = new LineAdapter(displaySize, -1);
				if (displaySize == 3) {
					adapter.imgKey = BusinessConfig.sListPosterDefaultHorizontalImg;
				} else {
					adapter.layoutId = R.layout.portal_item_program_media;
				}
				adapter.setItems(items);
				grid.setAdapter(adapter);
			}

			Button more = (Button) page.findViewById(R.id.btn_more);
			if (more != null)
				more.setTag(ResultLineItem.this);
		}
		
		/**
		 * Horizontal type chooser inside a header row. Each page is sized to its text.
		 */
		class TypeAdapter extends ArrayPagerAdapter<ContentTypeItem> implements View.OnFocusChangeListener {
			ViewPager2 pager;
			float pw = SysUtils.dp2px(882.0f);

			@Override
			public void bindData(View page, int position) {
				TextView textView = (TextView)page;
				ContentTypeItem item = getItem(position);
				textView.setText(item.getName());
				textView.setSelected(item.contentType == contentType);
				textView.setTag(item);
			}

			@Override
			public View createView(ViewGroup container, int position) {
				ThemeManager.Theme theme = getTheme();
				TextView textView = new TextView(container.getContext());
				textView.setGravity(Gravity.CENTER);
				textView.setSingleLine();
				ThemeWidgetBuilder.setDefaultTextStyle(theme, textView, theme.textDp24);
				textView.setFocusable(true);
				textView.setTextColor(theme.getTextColorList(true));
				
				ThemeManager.ButtonItem item = new ThemeManager.ButtonItem();
				ThemeWidgetBuilder.setBgStyle(textView, theme, item, SysUtils.dp2px(24), 0);
				textView.setOnFocusChangeListener(this);
				
				return textView;
			}
			
			@Override
			public float getPageWidth(int position) {
				ContentTypeItem item = getItem(position);
				if(item.width > 0)
					return item.width;
				String text = item.getName();
				// Text width plus 32dp over 882dp. At density 1, a text 100 pixels wide gives 132
				// / 882, about 0.15.
				item.width = (paint.measureText(text) + SysUtils.dp2px(32)) / pw;
				Log.d(TAG, "getPageWidth " + text + ", width = " + item.width
						+ ", textSize=" + paint.getTextSize());
				return item.width;
			}

			/**
			 * Focusing a different type rebinds the chooser so the selection moves, then reloads
			 * page 0, which in turn rebuilds every line.
			 */
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus) {
					ContentTypeItem item = (ContentTypeItem)v.getTag();
					if(item.contentType != contentType) {
						contentType = item.contentType;
						Log.d(TAG, "onFocusChange search for contentTypeR " + contentType);
						pager.rebindDataSet();
						loader.reset();
						imgFetcher.clearTasks();

						loader.requestPage(0, 3);
					}
				}
			}
			
		}
	}

	/**
	 * Splits the list into lines of 2 (original) or 3 (second list). Five originals on page 0 with
	 * totalOriginal 12 give a header line, a type 12 line, and a single-item type 13 line.
	 */
	private List<ResultLineItem> toLineItemList(boolean original, int page, List<T> list) {
		List<ResultLineItem> lines = new ArrayList<ResultLineItem>();

		ResultLineItem item = null;

		int line_size = original ? 2 : 3;
		Log.d(TAG, "page = " + page + ", line_size=" + line_size + ", list=" + list.size());
		T p;
		for(int i = 0; i < list.size(); ++i) {
			p = list.get(i);
			if(item == null) {
				item = new ResultLineItem();
				item.items = new ArrayList<>();
				item.displaySize = line_size;
				item.type = original ? 12 : 15;
				if(original) {
					if(page == 0 && lines.isEmpty()) {
						item.type = contentTypeCounts != null && contentTypeCounts.size() > 1
								? 11 : 10;
						item.title = "搜索结果";
						item.desc = "关于\"" + keyword + "\"的推荐内容";
					}
					if((searchActivity.loadMore == 0 && page == 0 || searchActivity.loadMore > 0)
							&& lines.size() > 0 && list.size() < totalOriginal && i >= list.size() - line_size) {
						item.type = 13;
					}
				} else {
					if(page == 0 && lines.isEmpty()) {
						item.type = 14;
						item.title = "更多结果"; 
					} else if(page * 20 + lines.size() * 3 + line_size >= total - totalOriginal) {
						item.type = 16;
					}
				}
				item.calcHeight();
				Log.d(TAG, "i = " + i + ", line_size=" + line_size
						+ ", type=" + item.type + ", lines=" + lines.size());
			}
			
			item.items.add(p);
			if(item.items.size() == line_size) {
				lines.add(item);
				item = null;
			}
		}
		// A leftover partial line is still added, so 5 items at 2 per line give 3 lines.
		if(item != null)
			lines.add(item);
		
		return lines;
	}

	//推荐曝光采集
	private void trackRecommendDisplay(List<Program> data){
		if(BusinessConfig.sEnableCollectV2) {
			AppICHelper.RecommendAction action = new AppICHelper.RecommendAction();
			if (data != null && !data.isEmpty()){
				Program program = data.get(0);
				action.method = "3"; //3表示推荐曝光
				action.sceneId = "1";
				action.startIdx = "0";
				action.resultType = program.type + "";
				action.result = program.id + "";//content ID
				action.prgidx = "0";
				action.series_id = program.series_id + "";
				action.series_name = program.name;
				action.scene ="S3";
				action.resultScene = AppICHelper.me.getSceneByProgramType(program.type);
				action.programids = AppICHelper.me.getProgramids(data);
			}
			AppICHelper.me.currentAction.recommend = action.method;
			AppICHelper.me.trackRecommendAction(action);
		}
	}

	/**
	 * columnId falls back to "0" without a current label. searchType is "4" unless hot keywords
	 * mode 1 is on, where it is "1" after a hot-keyword click and "0" otherwise.
	 */
	private void trackSearch(String type, Program data) {
		String columnId = "0";
		if (searchActivity.current != null) {
			columnId = searchActivity.current.id + "";
		}
		String collectKeyword = null;
		String searchType = "4";
		if (!TextUtils.isEmpty(keyword)) {
			collectKeyword = keyword;
		} else if (selectedKeyword != null) {
			collectKeyword = selectedKeyword.hot_keyword;
		}
		if (BusinessConfig.sSearchHotKeywords == 1) {
			searchType = (onClickHotKeyWord ? "1" : "0");
		}
		Log.d(TAG, "trackSearch columnId = " + columnId + ", searchType = " + searchType
				+ ", collectKeyword=" + collectKeyword + ", columnId=" + columnId + ", type=" + type);
		V3TrackHelper.SearchTrackInfo searchTrackInfo = V3TrackHelper.me.getSearchTrackInfo(
				searchType, type, collectKeyword, columnId, 0, data);
		V3TrackHelper.me.trackSearch(searchTrackInfo);
	}

}
