/*
 * Shows a horizontal pager of tab titles above a grid of programs, where focusing a tab loads that
 * tab's program list into the grid. The tab list arrives through showItems, which builds one
 * TabEntry per program; TitleAdapter binds each title, and its focus handler calls showTab.
 * showTab fills the grid at once if the program already holds its list. Otherwise it fetches the
 * list from the subject service (type 21) or the recommend service, and re-enters itself when the
 * response still matches the current tab. The shared field current links the tab pager, the async
 * callbacks, processItems and exposureTask. Exposure tracking is posted with a delay and only
 * while the line is active.
 */
package com.melsadex.join.homed.stbportal.ui.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager2;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.melsadex.android.net.http.RequestParams;
import cn.melsadex.android.net.imgcache.BaseImageFetchTask;
import cn.melsadex.android.net.imgcache.ImageFetchListener;
import cn.melsadex.android.net.imgcache.ImageFetchListenerExt;
import cn.melsadex.android.net.imgcache.ImageWorker;
import cn.melsadex.android.net.imgcache.StateListImageFetchTask;
import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.res.ResUtils;
import cn.melsadex.android.util.ViewGroupSelector;
import cn.melsadex.android.widget.ArrayLoopWeightGridAdapter;
import cn.melsadex.android.widget.ArrayPagerAdapter;

import com.melsadex.join.homed.lib.data.HomedAPI;
import com.melsadex.join.homed.lib.data.homed.Program;
import com.melsadex.join.homed.lib.data.patchwall.RespPatchwalList;
import com.melsadex.join.homed.lib.data.recommend.RespRecommendList;
import com.melsadex.join.homed.lib.data.subject.RespSubjectProgramList;
import com.melsadex.join.homed.lib.data.subject.SubjectItemsRequest;
import com.melsadex.join.homed.stb.AppICHelper;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.EntryRouter;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.PosterSizeConfig;
import com.melsadex.join.homed.stb.R;
import com.melsadex.join.homed.stb.StaticResources;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.util.TimeHelper;
import com.melsadex.join.homed.stbportal.PortalConfig;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.homed.stbportal.ThemeSelectorHelper;
import com.melsadex.join.homed.stbportal.domain.FocusConfig;
import com.melsadex.join.homed.stbportal.domain.LineEntry;
import com.melsadex.join.homed.stbportal.domain.SpecialAction;
import com.melsadex.join.homed.stbportal.ui.TitleItemWrapper;
import com.melsadex.join.protocol.a7.ServiceHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * A layout line with two nested views: hPagerView holds the tab titles and hGridView holds the
 * programs of the focused tab.
 */
public class TabGridLine extends AbsLayoutLine {
	/**
	 * One helper serves both the subject request and the recommend request, so each request sets
	 * the root URL and serializer again before it calls. releaseBitmaps clears its callback
	 * handler.
	 */
	protected ServiceHelper sHelper = ServiceHelper.createOneHelper();
	/**
	 * The tab whose content is shown or being loaded. Async callbacks compare their program
	 * against it, so a response for a tab that has lost focus is not shown.
	 */
	protected Program current;

	public TabGridLine(Context context) {
		super(context);
	}

	public TabGridLine(Context context, int layout) {
		super(context, layout);
	}

	@Override
	protected void inflateLayout(int layout) {
		// Sets 74dp of horizontal padding on both sides before the layout is inflated into this
		// view.
		setPadding(StbApp.dp2px(74), 0, StbApp.dp2px(74), 0);
		LayoutInflater.from(getContext()).inflate(layout, this, true);
	}

	@Override
	protected void init() {
		super.init();
	}
	/**
	 * Width in dp that tab page widths are divided by. setLineEntry recomputes it as 1132 minus
	 * the grid x size on each side.
	 */
	float titleWidth = 1132;
	/**
	 * Focus-config key that createView gives every tab view. For example, a line of type 142 gets
	 * "title_focus_mode_42", and the key falls back to "rrect_r22" when there is no line entry.
	 */
	String titleTabFMapId = null;
	TextPaint titlePaint;
	float tabTextSize;
	int tabTextSelectedColor;
	int tabTextFocusColor;
	/**
	 * Width-by-height string such as "200x80", taken from the first segment of defaultImgKey. It
	 * stays null until a key with at least two segments is seen.
	 */
	String tabImgSize;
	@Override
	public void setLineEntry(LineEntry entry) {
		// The paint is kept between calls, and showItems uses it to measure tab names.
		if(titlePaint == null) {
			titlePaint = new TextPaint();
		}
		// Text size and the two colours are read again from the current theme on every call,
		// before the superclass applies the entry.
		tabTextSize = getTabTextSize(getTheme());
		tabTextSelectedColor = getTabTextSelectedColor();
		tabTextFocusColor = getFocusColor();
		// The size is set in pixels, so measureText in showItems returns pixels, and showItems
		// divides by density to get back to dp.
		titlePaint.setTextSize(StbApp.dp2px(tabTextSize));
		titlePaint.setTypeface(getTheme().primaryTypeface);
		super.setLineEntry(entry);
		if(lineConfig != null){
			// With defaultImgKey "200x80|246x138", tabImgSize becomes "200x80" and defaultImgKey
			// becomes "246x138", leaving the remaining key for the grid items. A single-segment
			// key is left untouched. Because the key is rewritten, the null check keeps the strip
			// from happening twice.
			if (tabImgSize == null && !TextUtils.isEmpty(lineConfig.defaultImgKey)){
				String[] keys = lineConfig.defaultImgKey.split("\\|");
				if (keys.length >= 2){
					tabImgSize = keys[0];
					lineConfig.defaultImgKey = lineConfig.defaultImgKey.replace(tabImgSize + "|",  "");
					Log.d(TAG,"setLineEntry tabImgSize = " + tabImgSize + ",lineConfig.defaultImgKey:" + lineConfig.defaultImgKey);
				}
			}
			if(absAdapterLayout != null) {
				MarginLayoutParams lp =  (MarginLayoutParams) absAdapterLayout.getLayoutParams();
				lp.topMargin = 0;
			}
			// The grid x size doubles as an extra inset in dp; a missing value counts as 0.
			int xExt = lineConfig.xSize != null ? lineConfig.xSize : 0;
			Log.d(TAG, "xExt = "+xExt+", xSize = "+lineConfig.xSize);
			if(hPagerView != null) {
				ViewGroupSelector vgs = hPagerView.getViewGroupSelector();
				ThemeSelectorHelper.setupSelector(vgs, getTheme());
				// When tab images are configured, the pager height is set to the H part of the
				// size string. It is used as a raw pixel value, so "200x80" gives a height of 80.
				if (!TextUtils.isEmpty(tabImgSize)){
					String [] wh = tabImgSize.split("x");
					if(wh.length == 2) {
						int h = Integer.parseInt(wh[1]);
						MarginLayoutParams hlp =  (MarginLayoutParams) hPagerView.getLayoutParams();
						hlp.height = h;
					}
				}
				// A missing option gives a margin of 2. A value that cannot be parsed is logged
				// and leaves the pager's margin as it was.
				String extShow = BusinessConfig.getExtOption("ext.design.grid.tab.pageMargin");
				if(extShow != null) {
					try{
						int pageMargin = Integer.parseInt(extShow);
						hPagerView.setPageMargin(pageMargin);
					}catch(Exception e){
						e.printStackTrace();
					}
				}else{
					hPagerView.setPageMargin(2);
				}
				// The value "1" removes the divider drawable. Any other value, including an absent
				// one, draws vertical_divider between pages.
				extShow = BusinessConfig.getExtOption("ext.design.grid.tab.showdivider");

				if(TextUtils.equals(extShow, "1")) {
					hPagerView.setPageMarginDrawable(null);
				}else{
					hPagerView.setPageMarginDrawable(getResources().getDrawable(R.drawable.vertical_divider));
				}

				// The selector may draw outside the pager by these offsets. With xExt 0 and a
				// visible title the rect is (-3, -50, -73, -50) dp. Without a title, the left
				// offset widens to -73 dp as well.
				vgs.setClipHostChildren(true);
				Log.d(TAG, titleView != null ? "getVisibility = "+titleView.getVisibility() : "titleView is null");
				if(titleView != null && titleView.getVisibility() != View.GONE) {
					vgs.setClipHostChildrenOffset(new Rect(SysUtils.dp2px(-3-xExt), SysUtils.dp2px(-50), SysUtils.dp2px(-73-xExt), SysUtils.dp2px(-50)));
				} else {
					vgs.setClipHostChildrenOffset(new Rect(SysUtils.dp2px(-73-xExt), SysUtils.dp2px(-50), SysUtils.dp2px(-73-xExt), SysUtils.dp2px(-50)));
				}
			}
			// For example, xExt 6 gives a titleWidth of 1132 - 6 - 6 = 1120.
			titleWidth = 1132 - xExt - xExt;
			Log.d(TAG, "titleWidth = "+titleWidth+", childPositions = "+lineConfig.childPositions);
		}
		// isBtvChannelSubject becomes true when the block's sub_abstract contains the fixed marker
		// text. Nothing here sets it back to false, so it stays true for this instance.
		if(lineEntry != null) {
			String tamplateAbs = "";
			if (lineEntry.blockItem != null && lineEntry.blockItem.sub_abstract != null){
				tamplateAbs = lineEntry.blockItem.sub_abstract;
			}
			if (!TextUtils.isEmpty(tamplateAbs) && tamplateAbs.contains("回看")){
				isBtvChannelSubject = true;
			}
			// The key is derived from the line type minus 100.
			titleTabFMapId = "title_focus_mode_"+(lineEntry.type-100);
			Log.d(TAG, "type = " + lineEntry.type
					+ (lineEntry.template != null ? ", cycle = "+lineEntry.template.cycle : "template is null")
					+ (lineEntry.lineConfig == null || lineEntry.lineConfig.template == null ? ", lineConfig.template is null" : ", lineConfig.cycle = " + lineEntry.lineConfig.template.cycle)
					+ ",isBtvChannelSubject:" + isBtvChannelSubject);
		} else {
			titleTabFMapId = "rrect_r22";
		}
		Log.d(TAG, "titleFMapId = "+titleTabFMapId);
	}
	@Override
	public void refreshLineEntry() {
		Log.d(TAG, "refreshLineEntry lineConfig= "+lineConfig);
		// Repeats the one-time size strip from setLineEntry, so a refresh that brings a new config
		// still separates the tab image size, and then reapplies the theme selector after the
		// superclass refresh.
		if(lineConfig != null && tabImgSize == null && !TextUtils.isEmpty(lineConfig.defaultImgKey)){
			String[] keys = lineConfig.defaultImgKey.split("\\|");
			if (keys.length >= 2){
				tabImgSize = keys[0];
				lineConfig.defaultImgKey = lineConfig.defaultImgKey.replace(tabImgSize + "|",  "");
			}
		}
		super.refreshLineEntry();
		if (hPagerView != null) {
			ViewGroupSelector vgs = hPagerView.getViewGroupSelector();
			ThemeSelectorHelper.setupSelector(vgs, getTheme());
		}
	}

	/**
	 * Read by showTab for the local channel group override and by host.onClick for opening channel
	 * items.
	 */
	boolean isBtvChannelSubject = false;
	@Override
	protected void showItems(List<Program> list) {
		Log.d(TAG, "showItems list = "+list);
		if(list != null) {
			float density = getResources().getDisplayMetrics().density;
			TitleAdapter adapter = (TitleAdapter) hPagerView.getAdapter();
			List<TabEntry> tabList = new ArrayList<TabEntry>(list.size());
			for(Program p: list) {
				TabEntry entry = new TabEntry();
				entry.media = p;
				entry.pageWidth = Math.max(BusinessConfig.sPortalL1ItemMinWidth, 
						(p.name == null ? BusinessConfig.sPortalL1ItemSpace : titlePaint.measureText(p.name) / density + BusinessConfig.sPortalL1ItemSpace)) / titleWidth;
				if (!TextUtils.isEmpty(tabImgSize)){
					String titlImgUrl = null;
					if (p.poster != null){
						titlImgUrl = p.poster.default_;
					}
					if (TextUtils.isEmpty(titlImgUrl) && p.poster_list != null) {
						String [] imgKeys = new String[]{tabImgSize};
						String[] imgKey = PosterSizeConfig.mapArray(p.type, imgKeys);
						titlImgUrl = entry.media.poster_list.getUrl(imgKey);
					}
					if (!TextUtils.isEmpty(titlImgUrl)){
						String [] wh = tabImgSize.split("x");
						if(wh.length == 2) {
							int w = Integer.parseInt(wh[0]);
							entry.pageWidth = (float)w/StbApp.dp2px(titleWidth);
						}
					}
				}
				tabList.add(entry);
			}
			// Stores the raw tab list on the line entry, which must be non-null when a list
			// arrives.
			lineEntry.nList = list;
			if(adapter == null) {
				hPagerView.setAdapter(new TitleAdapter(tabList));
			}else {
				// When the tab count is unchanged, the items go in through the two-argument
				// setItems with false, followed by rebindDataSet. Otherwise the one-argument form
				// is used.
				if (list.size() == adapter.getCount()) {
					adapter.setItems(tabList, false);
					hPagerView.rebindDataSet();
				}else{
					adapter.setItems(tabList);
				}
			}
			// Posted so it runs after the pager has produced its pages. The current page's tag is
			// the TabEntry set in bindData, and showTab on it loads the first tab's content.
			hPagerView.post(new Runnable() {
				@Override
				public void run() {
					View view = hPagerView.getCurrentView();
					if(view != null) {
						showTab(((TabEntry)view.getTag()).media);
					}
				}});
		}else {
			// A null list removes the tab pager's adapter.
			hPagerView.setAdapter(null);
		}
	}
	@Override
	public void releaseBitmaps() {
		// Clears the shared helper's callback handler before the superclass releases bitmaps and
		// the tab adapter is removed.
		sHelper.clearCallbackHandler();
		super.releaseBitmaps();
		hPagerView.setAdapter(null);
	}
	@Override
	protected void processItems(List<Program> list) {
		// After the superclass processes the list, a trailing SpecialAction that has a block item
		// gets a new block item. Its sub_id is the current tab's id, and its poster dir comes from
		// that tab. current must therefore be set whenever the list ends with such an item,
		// because its id is read without a check.
		super.processItems(list);
		if(!list.isEmpty()) {
			Program last = list.get(list.size() - 1);
			if(last instanceof SpecialAction) {
				SpecialAction more = (SpecialAction) last;
				if(more._blockItem != null) {
					more._blockItem = new RespPatchwalList.BlockItem();
					more._blockItem.sub_id = current.id;
					if(current.poster_list != null) {
						more._posterDir = current.poster_list.dir;
					}
					Log.d(TAG, "hook more to item " + current.name+"/"+current.id);
				}
			}
		}
	}
	protected void showTab(Program program) {
		current = program;
		// A pending exposure report for the previous tab is cancelled first.
		hPagerView.removeCallbacks(exposureTask);
		if(program == null) {
			// A null program clears the tab pager's adapter and stops.
			hPagerView.setAdapter(null);
			return;
		}
		// Rebinding updates each tab's selected state, since bindData marks the page whose program
		// equals current.
		hPagerView.rebindDataSet();
		Log.d(TAG, "showTab " + program.name);
		// A loaded program_list is shown at once. The fetch branches below store the list on the
		// program and call showTab again, which then takes this branch.
		if(program.program_list != null) {
			Log.d(TAG, "show subject items"+program.name + " total = " + program.total);
			// The tab's total is copied into the block's element total only when it is positive.
			if (program.total > 0 && lineEntry.blockItem != null){
				lineEntry.blockItem.elementtotal = program.total;
			}
			showContentItems(program.program_list);
			Log.d(TAG, "showTab execute exposure task name = " + program.name + ",isActive = " + isActive);
			// Exposure is posted only while the line is active; onLineActive posts it when the
			// line becomes active later.
			if(isActive) {
				hPagerView.postDelayed(exposureTask, BusinessConfig.sPageBobCollectDuration);
			}
		} else {
			if(program.type == 21) {
				// On a channel-subject line, a type 21 tab whose name contains the fixed
				// local-channel text gets its id replaced by the configured group id. The
				// replacement is permanent and applies only when that option is set.
				if (isBtvChannelSubject && program.name != null && program.name.contains("本地频道")){
					String localChannelGroupId = BusinessConfig.getExtOption("ext.btv.localChannelGroupId");
					if (!TextUtils.isEmpty(localChannelGroupId)){
						program.id = Long.parseLong(localChannelGroupId);
					}
				}
				getSubjectItems(program.id, new ServiceHelper.ResponseHandlerT<RespSubjectProgramList>(){
					@Override
					public void onResponse(boolean success, RespSubjectProgramList result) {
						Log.d(TAG, "showTab onResponse name = " + program.name + ",isActive = " + isActive + (result != null ? ",list = " + result.list : ""));
						// A non-empty result is cached on the program together with its total. An
						// empty or failed result shows the empty state, and program_list stays
						// null, so the next focus on the tab fetches again.
						if(result != null && result.list != null && !result.list.isEmpty()) {
							program.program_list = result.list;
							program.total = result.total;
							if(current == program) {
								showTab(program);
							}
						} else {
							if(current == program) {
								showEmpty();
							}
						}
					}});
			} else {
				Log.d(TAG, "invalid subject "+program.name +", type="+program.type);
				// Other tab types ask the recommend service for up to maxItemNum items by the
				// tab's id. A provider id is added only when one is configured.
				sHelper.setRootUrl(HomedAPI.RECOMMEND_GET_RECOMMEND_BY_ID);
				sHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
				RequestParams req = HomedDataManager.getRequestParams();
				req.put("id", ""+program.id);
				req.put("num", "" + lineConfig.maxItemNum);
				if(!TextUtils.isEmpty(BusinessConfig.sVodRecommendProviderId)) {
					req.put("providerid", BusinessConfig.sVodRecommendProviderId);
				}
				req.put("isdesc", "0");
				sHelper.callServiceAsync(getContext(), req, RespRecommendList.class, new ServiceHelper.ResponseHandlerT<RespRecommendList>(){
					@Override
					public void onResponse(boolean success, RespRecommendList result) {
						Log.d(TAG, "showTab onResponse name = " + program.name + ",isActive = " + isActive + (result != null ? ",recommend_list = " + result.recommend_list : ""));
						// A response without recommend_list leaves program_list null and shows
						// nothing: no empty state is drawn on this path.
						if(result != null && result.recommend_list != null) {
							program.program_list = result.getMergedList();
							if(current == program) {
								showTab(program);
							}
						}
					}});
			}
		}
	}
	/**
	 * Requests page 1 of the subject with maxItemNum items, with caching on and the app's cache
	 * headers. Option subject.get equal to 1 sends plain request parameters. Any other value sends
	 * a typed SubjectItemsRequest that carries the access token. Both calls use the application
	 * context.
	 */
	public void getSubjectItems(long subjectId, ServiceHelper.ResponseHandlerT<RespSubjectProgramList> cb) {
		sHelper.setRootUrl(HomedAPI.SUBJECT_PROGRAM_GET_LIST);
		sHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
		sHelper.setUseCache(true);
		sHelper.setHeaders(StbApp.sApp.getCacheHeader());
		int extSubjectGet = BusinessConfig.getExtNumOption("subject.get", Integer.valueOf(0)).intValue();
		if(extSubjectGet == 1) {
			RequestParams params = HomedDataManager.getRequestParams();
			params.put("subjectid", "" + subjectId);
			params.put("pageidx", "1");
			params.put("pagenum", "" + lineConfig.maxItemNum);
			sHelper.callServiceAsync(StbApp.sApp, params, RespSubjectProgramList.class, cb);
		} else {
			SubjectItemsRequest request = new SubjectItemsRequest();
			request.accesstoken = HomedDataManager.getToken();
			request.subjectid = ""+subjectId;
			request.pageidx = 1;
			request.pagenum = lineConfig.maxItemNum;
			sHelper.callServiceAsync(StbApp.sApp, request, RespSubjectProgramList.class, cb);
		}
	}
	/**
	 * Reports exposure for the first itemCount programs of the current tab. For example, with 20
	 * programs and itemCount 8 it reports items 0 to 7, and a shorter list is reported whole.
	 */
	Runnable exposureTask = new Runnable(){
		@Override
		public void run() {
			Log.d(TAG, "exposureTask "+ (current != null ? "name = " + current.name + ", program_list = " + current.program_list  : "current is null"));
			if(current != null && current.program_list != null) {
				Log.d(TAG, "exposureTask size = " + current.program_list.size() + ", itemCount = " + lineConfig.itemCount);
				List<Program> list;
				if(current.program_list.size() > lineConfig.itemCount) {
					list = current.program_list.subList(0, lineConfig.itemCount);
				}else {
					list = current.program_list;
				}
				trackProgramExposure(list);
			}
		}};
	@Override
	protected void onDetachedFromWindow() {
		// Cancels the delayed exposure report so it does not run after the view leaves the window.
		hPagerView.removeCallbacks(exposureTask);
		super.onDetachedFromWindow();
		Log.d(TAG, "onDetachedFromWindow removeCallbacks");
	}
	
	@Override
	public void onLineActive(boolean active) {
		super.onLineActive(active);
		Log.d(TAG, "onLineActive active = "+active);
		// Removing before posting keeps at most one report pending. Becoming inactive only cancels
		// it.
		hPagerView.removeCallbacks(exposureTask);
		if(active) {
			hPagerView.postDelayed(exposureTask, BusinessConfig.sPageBobCollectDuration);
			Log.d(TAG, "onLineActive postDelayed");
		}
	}
	/**
	 * pageWidth is the fraction of the pager width that getPageWidth returns for this tab.
	 */
	public static class TabEntry{
		public float pageWidth;
		public Program media;
	}
	/**
	 * Adapter for the tab pager. Its pages are TitleItemWrapper views, and it handles their clicks
	 * and focus changes itself.
	 */
	public class TitleAdapter extends ArrayPagerAdapter<TabEntry> implements View.OnClickListener, ViewPager2.FastRebind, View.OnFocusChangeListener {
		public TitleAdapter(List<TabEntry> menuList) {
			setItems(menuList);
		}
		@Override
		public void bindData(View page, int position) {
			TitleItemWrapper v = (TitleItemWrapper) page;
			TabEntry entry = getItem(position);

			ImageView img = (ImageView) page.findViewById(tvkit.item.R.id.image);
			TextView textView = (TextView)page.findViewById(tvkit.item.R.id.text);
			// Each bind starts text-only, and the image branches below decide whether the image
			// replaces the text.
			img.setVisibility(View.INVISIBLE);
			textView.setVisibility(View.VISIBLE);
			ThemeManager.Theme theme = getTheme();
			textView.setTypeface(theme.primaryTypeface, BusinessConfig.sPortalL1TextStyle);
			// The size in dp is the theme's focus zoom for the current focus state times
			// tabTextSize.
			textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.getTextFocusZoom(v.hasFocus()) * tabTextSize);
			v.setLineColor(theme.isImageFocus() ? Color.TRANSPARENT : theme.primaryFocusColor);
			textView.setTextColor(ResUtils.getColorList(theme.portalL1PrimaryTextFocusColor, tabTextSelectedColor, theme.portalL1PrimaryTextColor));
			// Three background modes are tried in order. An underline tag replaces the background,
			// or a label_bg tag replaces it when one is applied. Otherwise a state list is used: a
			// rounded gradient with a 22dp radius, or primaryBgColor.
			if(theme.portalL1LabelBottomTag) { //title的焦点下划线
				Log.d(TAG, "bindData 1");
				v.setBackgroundDrawable(null);
				StaticResources.setTagForHost("label_underline", v, null);
			}else if(StaticResources.setTagForHost("label_bg", v, "bg")) {
				v.setBackgroundDrawable(null);
				Log.d(TAG, "bindData 2");
			}else{
				if (theme.useRoundedButton){ //title焦点是个圆角按钮
					Log.d(TAG, "bindData 3");
					v.setBottomTag(null);
					v.setBackgroundDrawable(ResUtils.getDrawableList(
							theme.getGradientDrawable(tabTextFocusColor, StbApp.dp2px(22), theme.primaryFocusGradient), 
							new ColorDrawable(Color.TRANSPARENT)));
				}else{
					Log.d(TAG, "bindData 4");
					v.setBottomTag(null);
					v.setBackgroundDrawable(ResUtils.getDrawableList(theme.primaryBgColor, theme.primaryBgColor, Color.TRANSPARENT));
				}
			}
			textView.setText(entry.media.name);

			String titlImgUrl = null;
			String focusUrl = null;
			String selectUrl = null;
			if(entry.media.poster != null) {
				titlImgUrl = entry.media.poster.default_;
				focusUrl = entry.media.poster.focus;
				selectUrl = entry.media.poster.select;
			}

			// Without a direct poster URL, the tab image comes from poster_list, using tabImgSize
			// mapped for the program's type.
			if(TextUtils.isEmpty(titlImgUrl) && entry.media.poster_list != null && !TextUtils.isEmpty(tabImgSize)){
				String [] imgKeys = new String[]{tabImgSize};
				String[] imgKey = PosterSizeConfig.mapArray(entry.media.type, imgKeys);
				Log.d(TAG, "TitleAdapter imgKey=" + imgKey.toString());
				titlImgUrl = entry.media.poster_list.getUrl(imgKey);
			}

			boolean hasFocusUrl = false;
			if(!TextUtils.isEmpty(titlImgUrl)){
				textView.setVisibility(View.VISIBLE);
				img.setVisibility(View.VISIBLE);
				hasFocusUrl = !TextUtils.isEmpty(focusUrl);
				// With only a default URL, one image task is used. The text hides when the load
				// state becomes 1 or the load succeeds, and a non-zero status brings the text back
				// and hides the image.
				if (TextUtils.isEmpty(focusUrl) && TextUtils.isEmpty(selectUrl)){ /* single img as tab item*/
					BaseImageFetchTask task = imgFetcher.getBaseTask(titlImgUrl);
					task.setBitmapDensity(getResources().getDisplayMetrics().densityDpi);
					task.setListener(new ImageFetchListenerExt(){
						@Override
						public void onLoadStateChange(int state) {
							Log.d(TAG, "onLoadStateChange2 state = "+state);
							if(state == 1) {
								textView.setVisibility(View.INVISIBLE);
							}
						}
	
						@Override
						public void OnComplete(int status) {
							Log.d(TAG, "OnComplete2 status = "+status);
							if(status != 0) {
								textView.setVisibility(View.VISIBLE);
								img.setVisibility(View.INVISIBLE);
							} else {
								// On success the drawable is read only to log its size.
								Drawable drawable = img.getDrawable();
								Log.d(TAG, "title img drawable = " + drawable + ", bounds = " + drawable.getBounds()
										+ ", w="+drawable.getIntrinsicWidth()+", h="+drawable.getIntrinsicHeight());
								textView.setVisibility(View.INVISIBLE);
							}
						}}
					);
					imgFetcher.loadImage(task, img);
				}else{
					Log.d(TAG, "FoldTitleAdapter focusUrl=" + focusUrl + ", normalUrl=" + titlImgUrl);
					//if show tab image,remove the lineColor and selectorEmpty.
					if (!TextUtils.isEmpty(focusUrl)){
						v.setBottomTag(null);
						v.setBackgroundDrawable(null);
					}
					StateListImageFetchTask task = imgFetcher.getTask();
					// State URLs are added in the order focused, selected, then the default URL
					// with an empty state set.
					if(!TextUtils.isEmpty(focusUrl)){ task.addStateUrl(new int[]{android.R.attr.state_focused}, focusUrl); }
					if(!TextUtils.isEmpty(selectUrl)){ task.addStateUrl(new int[]{android.R.attr.state_selected}, selectUrl); }
					task.addStateUrl(new int[0], titlImgUrl);
					task.setListener(new ImageFetchListener(){
						@Override
						public void OnComplete(int status) {
							Log.d(TAG, "OnComplete status = "+status);
							if(status != 0) {
								textView.setVisibility(View.VISIBLE);
								img.setVisibility(View.INVISIBLE);
							} else {
								textView.setVisibility(View.INVISIBLE);
							}
						}});
					imgFetcher.loadImage(task, img);
				}
			} else {
				// Without any image URL, the image view is released and only the text shows.
				ImageWorker.releaseImageView(img);
				textView.setVisibility(View.VISIBLE);
			}
			// A focus config is attached only when the view has none. It uses the image focus key
			// if a focus URL exists, and null otherwise.
			if(v.getTag(R.id.tag_focus_type) == null) {
				FocusConfig fConfig = null;
				Log.d(TAG, "bindData hasFocusUrl = " + hasFocusUrl + ", entry = " + entry);
				if(hasFocusUrl) {
					fConfig = new FocusConfig("rrect_r22_img");
				}
				v.setTag(R.id.tag_focus_type, fConfig);
			}

			// The selected state marks the current tab. The tag is read by onClick, onFocusChange
			// and the runnable posted in showItems.
			page.setSelected(entry.media == current);
			page.setTag(entry);

			Log.d(TAG, "bindData getId = " + v.getId() + ", position = " + position);
			// The first page gets a generated id if it has none, and its next-left focus is set to
			// itself, so pressing left stays on it. The last page sends right focus to the title
			// id, and other pages keep default focus search.
			if (position == 0){
				if (page.getId() == View.NO_ID){
					int id = View.generateViewId();
					Log.d(TAG, "bindData id = " + id);
					page.setId(id);
				}
				Log.d(TAG, "bindData getId2 = " + page.getId());
				page.setNextFocusLeftId(v.getId());
			}else{
				page.setNextFocusLeftId(View.NO_ID);
			}
			page.setNextFocusRightId(position == getCount() - 1 ? tvkit.item.R.id.title : View.NO_ID);
		}

		@Override
		public View createView(ViewGroup container, int position) {
			// Every new tab view is focusable, routes clicks and focus to this adapter, and starts
			// with the line's title focus key.
			TitleItemWrapper v = (TitleItemWrapper) LayoutInflater.from(container.getContext()).inflate(R.layout.portal_item_title, container, false);
			v.setFocusable(true);
			v.setFocusableInTouchMode(true);//是否支持触控模式,
			v.setOnClickListener(this);
			v.setOnFocusChangeListener(this);
			FocusConfig fConfig = new FocusConfig(titleTabFMapId); //映射key 置成员变量，
			v.setTag(R.id.tag_focus_type, fConfig);
			return v;
		}

		@Override
		public float getPageWidth(int position) {
			return getItem(position).pageWidth;
		}
		
		@Override
		public void onClick(View v) {
			// A click launches the tab's program only when the option "tab_click_" plus the line
			// type is "1".
			String opt = BusinessConfig.getExtOption("tab_click_"+lineConfig.type);
			if ("1".equals(opt)){
				TabEntry entry = (TabEntry) v.getTag();
				HomedDataManager.launch(getContext(), entry.media);
			}
		}

		@Override
		public void onFocusChange(View view, boolean hasFocus) {
			ThemeManager.Theme theme = getTheme();
			TextView textView = (TextView)view.findViewById(tvkit.item.R.id.text);
			TabEntry entry = (TabEntry)view.getTag();
			// Text is resized for the new focus state.
			textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.getTextFocusZoom(hasFocus) * tabTextSize);
			if (hasFocus) {//Title元素焦点点

				Log.d(TAG, " focused");
				// Focus gain reports a column action with isLeave 0, and focus loss reports one
				// with isLeave 1. collectColumnData pairs them through lastStartTime.
				collectColumnData(entry, 0);
			}else{ //Title元素失焦点

				Log.d(TAG, "lose focus");
				collectColumnData(entry , 1);
			}
			// Only gaining focus switches the grid content to this tab.
			if(hasFocus) {
				hPagerView.postInvalidate();
				Log.d(TAG, "onFocusChange: entry name = " + entry.media.name);
				showTab(entry.media);
			}
		}
	}

	/**
	 * Hides the text title while the title image is visible.
	 */
	@Override
	protected void updateTitleImgDisplay() {
		super.updateTitleImgDisplay();
		Log.d(TAG, "updateTitleImgDisplay " + (titleImgView != null ? "getVisibility = "+titleImgView.getVisibility() : "titleImgView is null") );
		if(titleImgView != null && titleImgView.getVisibility() == View.VISIBLE) {
			if(titleView != null) {
				titleView.setVisibility(View.GONE);
			}
		}
	}

	protected void showContentItems(List<Program> list) {
		// Drops as many leading items as childPositions has entries. With 3 positions and 10
		// items, items 3 to 9 remain; with 10 items or fewer, the list becomes empty.
		if(lineConfig.childPositions != null && !lineConfig.childPositions.isEmpty()) {
			if(list.size() > lineConfig.childPositions.size()) {
				list = list.subList(lineConfig.childPositions.size(), list.size());
			}else{
				list = new ArrayList<Program>();
			}
		}
		boolean scrollToDisplayMore = false;
		// With a positive maxItemNum, the list goes through setupMore and is then cut to
		// maxItemNum items.
		if(lineConfig.maxItemNum > 0  ) {
			list = PortalConfig.setupMore(lineEntry, list, lineConfig.maxItemNum, lineConfig.maxItemNum);
			if(list.size() > lineConfig.maxItemNum) {
				list = list.subList(0, lineConfig.maxItemNum);
			}
		}
		ProgramGridArrayAdapter adapter = (ProgramGridArrayAdapter) hGridView.getAdapter();
		Log.d(TAG, "showContentItems adapter = "+adapter
				+", size = "+list.size()
				+", adapterCount=" + (adapter != null ? adapter.getCount() : 0)
				+", title = "+lineEntry.title);
		// The grid adapter is created once. Scroll mode is decided at that moment from template
		// cycle 2, and later calls only replace items.
		if(adapter == null) {
			if((lineEntry.template != null && lineEntry.template.cycle == 2)) {
				scrollToDisplayMore = true;
			}
			Log.d(TAG, "showContentItems "
					+ (lineEntry.template != null ? ", cycle = "+lineEntry.template.cycle : "template is null")
					+ ", enableScrollToDisplayMore = "+scrollToDisplayMore
					+ ", title = "+lineEntry.title);
			final boolean scrollEnabled = scrollToDisplayMore;
			adapter = new ProgramGridArrayAdapter(imgFetcher, getHost(), list){
				@Override
				public boolean onUnhandledDirection(int direction) {
					if(scrollEnabled) {
						Log.d(TabGridLine.this.TAG, "scroll onUnhandledDirection direction = "+direction+", title = "+TabGridLine.this.lineEntry.title);
						// A positive lineSize scrolls by the display size. Otherwise it scrolls by
						// lineSize itself. Vertical moves shift by the grid x size.
						int horizontalOffSize;
						if(lineSize > 0) {
							horizontalOffSize = getDisplaySize();
						}else {
							horizontalOffSize =lineSize;
						}
						switch(direction) {
						case View.FOCUS_LEFT:
							if(orientation == ORIENTATION_HORIZONTAL) {
								return changeOffset(-1 * horizontalOffSize);
							}
							break;
						case View.FOCUS_UP:
							if(orientation == ORIENTATION_VERTICAL) {
								return changeOffset(-1 * TabGridLine.this.host.getGridXSize());
							}
							break;
						case View.FOCUS_RIGHT:
							if(orientation == ORIENTATION_HORIZONTAL) {
								return changeOffset(horizontalOffSize);
							}
							break;
						case View.FOCUS_DOWN:
							if(orientation == ORIENTATION_VERTICAL) {
								return changeOffset(TabGridLine.this.host.getGridXSize());
							}
						}
					}
					// Directions that do not match the orientation, and adapters without scroll
					// mode, fall through to the superclass.
					Log.d(TabGridLine.this.TAG, "super onUnhandledDirection direction = "+direction+", title = "+TabGridLine.this.lineEntry.title);
					return super.onUnhandledDirection(direction);
				}
			};
			hGridView.setAdapter(adapter);
			// Scroll mode lays items out horizontally, with the grid y size as the line size.
			if(scrollToDisplayMore){
				adapter.setOrientation(ArrayLoopWeightGridAdapter.ORIENTATION_HORIZONTAL);
				adapter.setLineSize(host.getGridYSize());
				Log.d(TAG, "showContentItems update orientation and line size "+host.getGridYSize() +", title = "+lineEntry.title);
			}
		} else {
			adapter.setItems(list);
		}
	}
	/**
	 * Time of the last column report, shared by successive collectColumnData calls.
	 */
	protected long lastStartTime = 0;
	protected void trackProgramExposure(List<Program> list) {
		Log.d(TAG, "trackProgramExposure sSpecialReportLevel = "+BusinessConfig.sSpecialReportLevel);
		// Reports only when the special report level is at least 1. Each program's _subject_id_ is
		// overwritten with the block id, and its index in the list is passed along.
		if(BusinessConfig.sSpecialReportLevel >= 1) {
			String columnId = null;
			String blockId = null;
			boolean isSubMenuProgram = false;
			
			if(lineEntry != null) {
				columnId = AppICHelper.me.getColumnId(lineEntry);
				isSubMenuProgram =  AppICHelper.me.isSubMenuProgram(lineEntry);
				
				if(lineEntry.blockItem != null) {
					blockId = ""+lineEntry.blockItem.sub_id;
				}
			}
			Log.d(TAG, "trackProgramExposure columnId = "+columnId+", blockId = "+blockId+", isSubMenuProgram = "+isSubMenuProgram+", size = "+list.size());
			for(int i = 0; i < list.size(); i++) {
				Program program = list.get(i);
				program._subject_id_ = blockId;
				AppICHelper.me.trackLineEntryElement(program, i, columnId, "0", isSubMenuProgram);
			}
		}
	}
	private void collectColumnData(TabEntry entry, int isLeave) {
		// Builds one column action for the focused tab. The tab's id, name and position are also
		// kept in the label fields.
		AppICHelper.Action action = AppICHelper.me.setColumAction(40, 1, 0L, 0, "0", null, 0, "1", "0131");
		((AppICHelper.ColunmAction)action).columName = HomedDataManager.getColumnName(getContext());
		((AppICHelper.ColunmAction)action).columId = HomedDataManager.getColumnID(getContext());
		labelSubjectId = entry.media.id+"";
		labelSubjectName = entry.media.name;
		labelPosition = entry.media.position;
		Log.d(TAG, "collectColumnData: labelPosition = " + labelPosition);
		((AppICHelper.ColunmAction)action).subjectId = labelSubjectId;
		((AppICHelper.ColunmAction)action).subjectName = labelSubjectName;
		((AppICHelper.ColunmAction)action).menuID = HomedDataManager.getColumnID(getContext())+"";
		((AppICHelper.ColunmAction)action).menuName = HomedDataManager.getColumnName(getContext());
		((AppICHelper.ColunmAction)action).operateType = "0";
		((AppICHelper.ColunmAction)action).elementPos = labelPosition;//ep
		((AppICHelper.ColunmAction)action).drainageMode = "1";
		// Gaining focus starts the interval now. Losing focus reuses the previous call's time, or
		// now if none was recorded, and sets an end time. Focus at 1000 and loss at 4000 give
		// start 1000 and end 4000. Every call then resets lastStartTime.
		long collectStartTime = (isLeave == 0 || lastStartTime == 0) ? System.currentTimeMillis(): lastStartTime;
		((AppICHelper.ColunmAction)action).startTime = TimeHelper.getDetailTime(collectStartTime);
		((AppICHelper.ColunmAction)action).endTime =  (isLeave == 1 ? TimeHelper.getDetailTime(System.currentTimeMillis()) : "");
		lastStartTime = System.currentTimeMillis();
		((AppICHelper.ColunmAction)action).navigateName = "";
		((AppICHelper.ColunmAction)action).isLeave = isLeave;
		AppICHelper.me.trackColumAction(action);
	}

	@Override
	public ProgramAdapter.AdapterHost getHost() {
		return host;
	}
	/**
	 * Host for the content grid. Each size, space and image key comes from lineConfig when set,
	 * and falls back to the base host otherwise.
	 */
	protected ProgramAdapter.AdapterHost host = new BaseLine.BaseLineAdapterHost() {
		@Override
		public int getItemLayoutId() {
			return R.layout.portal_item_program0;
		}
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// The title update is posted so it runs after the focus change has finished.
			v.post(new Runnable(){
				@Override
				public void run() {
					updateTitleDisplay();
				}});
		}
		
		@Override
		public int getGridXSize() {
			if(lineConfig != null && lineConfig.xSize != null) {
				return lineConfig.xSize;
			}
			return super.getGridXSize();
		}
		@Override
		public int getGridYSize() {
			if(lineConfig != null && lineConfig.ySize != null) {
				return lineConfig.ySize;
			}
			return super.getGridYSize();
		}
		@Override
		public int getGridChildXSize(int position) {
			// Per-child sizes are indexed by position. Positions beyond the array fall back to the
			// base host.
			if(lineConfig != null && lineConfig.childXSize != null && position < lineConfig.childXSize.length) {
				return lineConfig.childXSize[position];
			}
			return super.getGridChildXSize(position);
		}
		@Override
		public int getGridChildYSize(int position) {
			if(lineConfig != null && lineConfig.childYSize != null && position < lineConfig.childYSize.length) {
				return lineConfig.childYSize[position];
			}
			return super.getGridChildXSize(position);
		}
		@Override
		public String getImgKey(int position) {
			// A per-position key wins over defaultImgKey, which setLineEntry has already stripped
			// of the tab image size.
			if(lineConfig != null && lineConfig.imgKeys != null && position < lineConfig.imgKeys.length) {
				return lineConfig.imgKeys[position];
			}
			if(lineConfig != null && lineConfig.defaultImgKey != null) {
				return lineConfig.defaultImgKey;
			}
			return super.getImgKey(position);
		}
		@Override
		public int getGridXSpace() {
			if(lineConfig != null && lineConfig.xSpace != null) {
				// Spaces are configured in dp and returned in pixels.
				return SysUtils.dp2px(lineConfig.xSpace);
			}
			return super.getGridXSpace();
		}
		@Override
		public int getGridYSpace() {
			if(lineConfig != null && lineConfig.ySpace != null) {
				return SysUtils.dp2px(lineConfig.ySpace);
			}
			return super.getGridXSpace();
		}
		@Override
		public void onItemInit(ItemHolder holder) {
			// Configures each program view once from lineConfig and the line's live-poster
			// setting.
			holder.mUseLivePoster = isLivePosterLine();
			Log.d(TAG, "onItemInit mUseLivePoster = " + holder.mUseLivePoster);
			if(holder.homedProgramView != null) {
				holder.homedProgramView.mChannelPresentAsName = (holder.mUseLivePoster == 0);
				holder.homedProgramView.mLivePoster = isLivePosterLine();
				if(lineConfig.mode != null) {
					holder.homedProgramView.mode = lineConfig.mode;
				}
				if(lineConfig != null) {
					// On type 442, option "ext.design.342.item.show" picks the name style. "1"
					// uses mode 3 with the template's medianame, and "2" hides the name. "3" hides
					// the name when the item has a poster URL; otherwise it switches to mode 3 and
					// shows the name. This writes template.medianame, which all items share.
					if(lineConfig != null && lineEntry !=null && lineEntry.type == 442){
						String extShow = BusinessConfig.getExtOption("ext.design.342.item.show");
						ProgramGridArrayAdapter adapter = (ProgramGridArrayAdapter) hGridView.getAdapter();
						Object data = null;
						if (adapter != null){
							data = adapter.getItem(holder.position);
						}
						Log.d(TAG, "onItemInit extShow = " + extShow + ",data:" + data);
						if (extShow != null){
							if (TextUtils.equals(extShow, "1")){
								holder.homedProgramView.mode = 3;
								if(lineEntry.template != null) {
									holder.homedProgramView.setMedianame(lineEntry.template.medianame);
								}
							}else if (TextUtils.equals(extShow, "2")){
								holder.homedProgramView.setMedianame(0);
							}else if (TextUtils.equals(extShow, "3") && data != null && data instanceof Program){
								Program program = (Program) data;
								String[] imgKeys = lineConfig.defaultImgKey.split("\\|");
								String[] imgKey = PosterSizeConfig.mapArray(program.type, imgKeys);
								String poster2 = holder.getPosterUrl(program, imgKey);
								// A live item of type 1 without a live poster uses its icon font
								// as the poster instead.
								if (program.type == 1 && holder.homedProgramView.mLivePoster == 0 && program.poster_list != null){
									poster2 = PosterSizeConfig.maybeHookFontIcon(program.poster_list.icon_font);
								}
								Log.d(TAG, "onItemInit poster2 = " + poster2 + ",holder.data" + program.name);
								if (!TextUtils.isEmpty(poster2)){
									holder.homedProgramView.setMedianame(0);
									if(lineEntry.template != null) {
										lineEntry.template.medianame = 0;
									}
								}else{
									holder.homedProgramView.mode = 3;
									if(lineEntry.template != null) {
										lineEntry.template.medianame = 1;
										holder.homedProgramView.setMedianame(lineEntry.template.medianame);
									}
								}
							}
						}
					}
					if(lineConfig.posterTopOffset != null) {
						holder.homedProgramView.mPosterTopOffset = SysUtils.dp2px(lineConfig.posterTopOffset);
					}
					if(lineConfig.nameOnPoster != null) {
						holder.homedProgramView.setNameOnPoster(lineConfig.nameOnPoster);
					}
					if(lineConfig.nameHeight != null) {
						holder.homedProgramView.setNameHeight(lineConfig.nameHeight);
					}
					if(lineConfig.hideInfo != null) {
						holder.homedProgramView.mHideInfo = lineConfig.hideInfo;
					}
					if(lineConfig.cornerRadius != null) {
						holder.homedProgramView.mCornerRadius = lineConfig.cornerRadius;
					}
					if(lineConfig.nameOutsideFocusRect != null) {
						holder.homedProgramView.mNameOutsideFocusRect = lineConfig.nameOutsideFocusRect;
					}
					
					// A focus key attaches a focus config with the theme's poster zoom. The corner
					// radius is then converted to pixels, overriding the raw value set above.
					if(lineConfig.focusKey != null) {
						FocusConfig cfg = new FocusConfig(lineConfig.focusKey)
								.zoom(getTheme().posterFocusZoom);
						holder.rootView.setTag(R.id.tag_focus_type, cfg);
						if(lineConfig.cornerRadius != null) {
							holder.homedProgramView.mCornerRadius = SysUtils.dp2px(lineConfig.cornerRadius);
						}
					}
				}
			}
		}
		@Override
		public void bindData(ItemHolder holder, int position) {
			super.bindData(holder, position);
			// When the template decides name display, mode 0 with a null or zero nameHeight puts
			// the name on the poster only when shown and nameHeight is 0. Other modes keep the
			// name off the poster and toggle medianame.
			if(lineConfig != null && lineEntry.template != null && lineEntry.template.medianame != null) {
				boolean show = lineEntry.template.showName(holder.data, true);
				if(holder.homedProgramView.mode == 0) {
					if(lineConfig.nameHeight == null || lineConfig.nameHeight == 0) {
						if (show) {
							holder.homedProgramView.setNameOnPoster(lineConfig.nameHeight != null);
						}else{
							holder.homedProgramView.setNameOnPoster(false, 0);
						}
					}
				}else {
					holder.homedProgramView.setNameOnPoster(false, 0);
					holder.homedProgramView.setMedianame(show ? 1 : 0);
				}
			}
			FocusConfig fConfig = (FocusConfig) holder.rootView.getTag(R.id.tag_focus_type);
			// Children at least half the grid width get half the theme zoom. For example, a child
			// of x size 2 in a grid of x size 4 passes, since 4 >= 4.
			if(fConfig != null && getGridChildXSize(position)*2 >= getGridXSize()) {
				fConfig.zoom = getTheme().posterFocusZoom / 2f;
			}
			
			// In left-right-to-next-line mode 1, each item's id is its position, and the last
			// item's right focus points to itself.
			if(holder.rootView != null && BusinessConfig.sLeftRightToNextLineMode == 1) {
				holder.rootView.setId(position);
				int count = hGridView.getAdapter().getCount();
				holder.rootView.setNextFocusRightId(position == count - 1 ? position : View.NO_ID);
			}
		}
		
		@Override
		public boolean onClick(View view) {

			ItemHolder holder = (ItemHolder) view.getTag();
			// Special items are handled first. On channel-subject lines, other clicks open the
			// channel list for live items.
			boolean special = openSpeicalItem(view, (ItemHolder) view.getTag());
			if (!special && isBtvChannelSubject){ //如果是属于BTV频道组类型。
				return openBtvChannelSubject(view, holder);
			}
			return special;
		}
		@Override
		public boolean onUnhandledDirection(int direction) {
			Log.d(TAG, "onUnhandledDirection direction = "+direction);
			return super.onUnhandledDirection(direction);
		}
		@Override
		public boolean loopItems() {
			return super.loopItems();
		}
	};
	String labelPosition;
	String labelSubjectId;
	String labelSubjectName;

	private boolean openBtvChannelSubject(View view, ItemHolder holder) {
		// Only items of type 1 open the channel list. The channel name and id go in as extras, and
		// the new-task flag lets the view's context start the activity.
		if (holder != null && holder.data != null && holder.data.type == 1){

			Intent backIntent = EntryRouter.getBtvList();
			backIntent.putExtra("is_btv_push", true);
			backIntent.putExtra("channel_name", holder.data.name);
			backIntent.putExtra("channel_id", holder.data.id);
			backIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getContext().startActivity(backIntent);
			return true;
		}
		return false;
	}

	/**
	 * The theme option "focus_color" wins when it parses. An empty or unparsable value falls back
	 * to the theme's primary focus colour.
	 */
	private int getFocusColor(){
		String focusColor = getTheme().getExtOption("focus_color");
		Log.d(TAG, "getFocusColor focusColor = " + focusColor);
		int tintColor = 0;
		if (!TextUtils.isEmpty(focusColor)){
			try {
				tintColor = Color.parseColor(focusColor);
			} catch (Exception e){
				Log.d(TAG, "getFocusColor e = " + e);
				tintColor = getTheme().primaryFocusColor;
			}
		}else{
			tintColor = getTheme().primaryFocusColor;
		}
		Log.d(TAG, "tintColor = " + tintColor);
		return tintColor;
	}

	/**
	 * The theme option "tab_text_selected_color" wins when it parses. Otherwise the portal's
	 * primary selected text colour is used.
	 */
	private int getTabTextSelectedColor(){
		String selectedColor = getTheme().getExtOption("tab_text_selected_color");
		Log.d(TAG, "getTabTextSelectedColor selectedColor = " + selectedColor);
		int tintColor = 0;
		if (!TextUtils.isEmpty(selectedColor)){
			try {
				tintColor = Color.parseColor(selectedColor);
			} catch (Exception e){
				Log.d(TAG, "getTabTextSelectedColor e = " + e);
				tintColor = getTheme().portalL1PrimaryTextSelectedColor;
			}
		}else{
			tintColor = getTheme().portalL1PrimaryTextSelectedColor;
		}
		Log.d(TAG, "getTabTextSelectedColor tintColor = " + tintColor);
		return tintColor;
	}

	/**
	 * The theme option "tab.text.size" in dp wins when it parses. An unparsable value gives
	 * textDp16, and an absent one gives textDp22.
	 */
	private float getTabTextSize(ThemeManager.Theme theme){
		String val = theme.getExtOption("tab.text.size");
		Log.d(TAG, "getTabTextSize val = " + val);
		float textSize = 0;
		if (!TextUtils.isEmpty(val)){
			try {
				textSize = Float.parseFloat(val);
			} catch (NumberFormatException e){
				Log.d(TAG, "getTabTextSize e = " + e);
				textSize = theme.textDp16;
			}
		}else{
			textSize = theme.textDp22;
		}
		Log.d(TAG, "getTabTextSize textSize = " + textSize);
		return textSize;
	}
}
