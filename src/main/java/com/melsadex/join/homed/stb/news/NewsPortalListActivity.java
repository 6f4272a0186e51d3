/*
 * Runs a three-column news browser for a set-top box: the first grid lists the child labels of a
 * column chosen by intent extra, the second grid pages in the programs of the focused label, and
 * the third grid shows either the focused program's series episodes or recommendations. Moving
 * focus drives the loading: focusing a label calls showL2, which gives list2 a List2Adapter fed by
 * a ProgramPageLoader, and the loader's first page selects its first program through
 * showVideoContent, which requests the list3 content. The fields current, currentL2 and
 * newsContent hold the selection, and asynchronous replies compare their program or label against
 * these by identity so that stale replies are dropped. handleIntent needs StbApp.root; when root
 * is still null, the Otto ProgramType event registered in onCreate retries it.
 */
package com.melsadex.join.homed.stb.news;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.melsadex.android.LogHelper;
import cn.melsadex.android.fragment.FragmentHelper;
import cn.melsadex.android.net.http.RequestParams;
import cn.melsadex.android.net.imgcache.ImageFetcher;
import cn.melsadex.android.net.imgcache.SharedImageFetcher;
import cn.melsadex.android.otto.OttoUtils;
import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.res.ResUtils;
import cn.melsadex.android.util.PageLoadingHelper;
import cn.melsadex.android.util.ViewGroupSelector;
import cn.melsadex.android.util.WeakRefHandler;
import cn.melsadex.android.widget.ArrayLoopWeightGridAdapter;
import cn.melsadex.android.widget.SelectorRelativeLayout;
import cn.melsadex.android.widget.WeightGridLayout;

import com.melsadex.join.homed.lib.data.HomedAPI;
import com.melsadex.join.homed.lib.data.homed.Program;
import com.melsadex.join.homed.lib.data.homed.ProgramType;
import com.melsadex.join.homed.lib.data.homed.RespProgramList;
import com.melsadex.join.homed.lib.data.homed.RespProgramTypeList;
import com.melsadex.join.homed.lib.data.media.SeriesInfo;
import com.melsadex.join.homed.lib.data.recommend.RespRecommendList;
import com.melsadex.join.homed.stb.AppICHelper;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.ClientHolderActivity;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.PosterSizeConfig;
import com.melsadex.join.homed.stb.R;
import com.melsadex.join.homed.stb.StaticResources;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.analytics.AnalyticsManager;
import com.melsadex.join.homed.stb.util.DetailUtils;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.homed.stbportal.ThemeSelectorHelper;
import com.melsadex.join.homed.stbportal.ui.BgImgView;
import com.melsadex.join.homed.stbportal.ui.TitleItemWrapper;
import com.melsadex.join.protocol.a7.ServiceHelper;
import com.melsadex.join.topway.homed.live.Messager;
import com.melsadex.join.topway.homed.vod.ICHelper;
import com.melsadex.join.topway.homed.vod.VodBussinessUtils;
import com.squareup.otto.Subscribe;

import java.lang.ref.SoftReference;
import java.util.List;

public class NewsPortalListActivity extends ClientHolderActivity {
	static final String TAG = NewsPortalListActivity.class.getSimpleName();

	/**
	 * Intent extras: EXTRA_LABEL is the id of the column looked up under StbApp.root, and
	 * EXTRA_LABEL_L2 optionally names the child label to preselect; both read as -1 when absent,
	 * and only positive ids take effect.
	 */
	public static final String EXTRA_LABEL = "label";
	public static final String EXTRA_LABEL_L2 = "label_l2";

	/**
	 * Column whose children fill list1; set by handleIntent or by the type-list reply in
	 * updateTypeList.
	 */
	protected ProgramType current;
	protected long initL2;
	/**
	 * Label whose programs fill list2, compared by reference in LabelAdapter.bindData and
	 * ProgramPageLoader.onDataUpdate.
	 */
	public ProgramType currentL2;
	/**
	 * One helper is shared by the type-list, recommendation and series requests; each caller sets
	 * its own root URL and serializer just before calling, because the previous call left them
	 * changed.
	 */
	ServiceHelper sHelper = ServiceHelper.createOneHelper();

	WeightGridLayout list1;
	ImageView list1_arrow_down;
	WeightGridLayout list2;
	ImageView list2_arrow;
	WeightGridLayout list3;
	ImageView list3_arrow_down;
	/**
	 * Program whose related items fill list3; reply handlers compare their request's program
	 * against it to drop replies that arrive after focus has moved.
	 */
	Program newsContent;
	ImageFetcher imageFetcher;
	List2Adapter adapter;
	TextView columnTitle;
	TextView timeView;
	BgImgView bgImgView;

	ThemeManager.Theme theme;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Order matters: initSelector reads the grids that initViews looks up, and imageFetcher
		// must exist before handleIntent reaches showLabelList, which loads the background with
		// it.
		super.onCreate(savedInstanceState);

		setContentView(R.layout.portal_activity_list_new);
		initViews();
		initSelector();
		imageFetcher = SharedImageFetcher.getNewFetcher(this, 3);
		handleIntent(getIntent());
		// Registered last, so onProgramType can retry a handleIntent that found no StbApp.root
		// yet.
		OttoUtils.getBus().register(this);
	}

	@Override
	protected FragmentHelper createFragmentHelper() {
		return null;
	}

	private void initViews() {
		bgImgView = (BgImgView) findViewById(R.id.bg_img);
		columnTitle = (TextView) findViewById(R.id.column_title);
		timeView = (TextView) findViewById(R.id.search);
		list1 = (WeightGridLayout) findViewById(R.id.list1);
		list1.setFocusOnSelectedChildFirst(true);
		list2 = (WeightGridLayout) findViewById(R.id.list2);
		list2.setFocusOnSelectedChildFirst(true);
		list3 = (WeightGridLayout) findViewById(R.id.list3);
		list3.setFocusOnSelectedChildFirst(true);
		list2_arrow = (ImageView) findViewById(R.id.list2_arrow);
		list1_arrow_down = (ImageView) findViewById(R.id.list1_down_arrow);
		list3_arrow_down = (ImageView) findViewById(R.id.event_down_arrow);

		// The root selector host is wrapped so that selector drawables still come from the themed
		// host while getSelectorView always returns null.
		SelectorRelativeLayout root = (SelectorRelativeLayout) findViewById(R.id.root);
		ViewGroupSelector vgs = root.getViewGroupSelector();
		ThemeManager.Theme theme = ThemeManager.mainTheme;
		ThemeSelectorHelper.setupSelector(vgs, theme);

		final ViewGroupSelector.ISelectorHost vHost = vgs.getSelectorHost();
		vgs.setSelectorHost(new ViewGroupSelector.ISelectorHost() {

			@Override
			public View getSelectorView(ViewGroup host) {
				return null;
			}

			@Override
			public Drawable getSelector(View focus) {
				return vHost.getSelector(focus);
			}
		});

	}

	private void initSelector() {
		// Each grid gets its own focus drawable; list2 and list3 draw it beneath their items
		// instead of on top.
		ViewGroupSelector vgs = list1.getViewGroupSelector();
		vgs.setMultiSelectorTransitionEnabled(true);
		vgs.setSelector(getResources().getDrawable(R.drawable.focus_rrect_h44));

		vgs = list2.getViewGroupSelector();
		vgs.setMultiSelectorTransitionEnabled(true);
		vgs.setSelector(getResources().getDrawable(R.drawable.live_wx_focus5));
		vgs.setDrawSelectorOnTop(false);

		vgs = list3.getViewGroupSelector();
		vgs.setMultiSelectorTransitionEnabled(true);
		vgs.setSelector(getResources().getDrawable(R.drawable.live_wx_focus5));
		vgs.setDrawSelectorOnTop(false);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// Resume-only intents keep the current screen; any other intent resets the flag so that
		// the Otto event can retry if root is not ready.
		if (intent.getBooleanExtra("_client_resume", false)) {
			return;
		}

		newIntentHandled = false;
		handleIntent(intent);
	}

	@Override
	protected void onPause() {
		// Analytics closing here pairs with openColumn in handleIntent and updateTypeList.
		if (current != null) {

			AnalyticsManager.sMe.closeColumn(current);

		}
		uiHanlder.removeCallbacksAndMessages(null);
		// With V2 collection, action 27 is tracked on leaving, mirroring action 26 tracked when
		// the column opens.
		if(BusinessConfig.sEnableCollectV2 && current != null){
			AppICHelper.Action action = AppICHelper.me.setColumAction(27,
					1, current.id, (int) current.id,
					"3", current, 0,
					"1", "0131");
			AppICHelper.me.trackColumAction(action);
		}

		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Undoes the bus registration and stops the fetcher created in onCreate.
		OttoUtils.getBus().unregister(this);
		sHelper.clearCallbackHandler();
		imageFetcher.stopFetcher();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// D-pad right moves focus list1 to list2 to list3 and left moves it back; right from list3
		// or left from list1 falls through to the default handling.
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			if (list1 != null && list1.hasFocus()) {
				list2.requestFocus();
				return true;
			}
			if (list2 != null && list2.hasFocus()) {
				list3.requestFocus();
				return true;
			}
			break;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			if (list3 != null && list3.hasFocus()) {
				list2.requestFocus();
				return true;
			}
			if (list2 != null && list2.hasFocus()) {
				list1.requestFocus();
				return true;
			}
			break;
		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Subscribe
	public void onProgramType(ProgramType root) {
		// Runs handleIntent with the activity's own intent only until one attempt has succeeded,
		// so later root events do not reload the screen.
		if (root != null && !newIntentHandled) {
			handleIntent(getIntent());
		}
	}

	/**
	 * Becomes true only once handleIntent has run with a non-null StbApp.root.
	 */
	private boolean newIntentHandled = false;

	private void handleIntent(Intent intent) {
		Log.d(TAG, "handleIntent intent=" + intent.toUri(0));
		// Without root nothing is reset and the flag stays false, leaving the work to
		// onProgramType.
		if (StbApp.root != null) {
			sHelper.clearCallbackHandler();
			current = null;
			newsContent = null;
			currentL2 = null;
			long labelId = -1;
			if (intent.hasExtra(EXTRA_LABEL)) {
				labelId = intent.getLongExtra(EXTRA_LABEL, -1);
				current = StbApp.root.findChild(labelId);
				initL2 = intent.getLongExtra(EXTRA_LABEL_L2, -1);
			}
			// Three outcomes: a known column with children is shown at once; a positive id without
			// local children is fetched from the server; anything else, for example a missing
			// extra giving -1, ends in onError and finishes the activity.
			if (current != null && current.children != null && current.children.size() > 0) {
				theme = ThemeManager.getFor(current);
				if(BusinessConfig.sEnableCollectV2){
					AppICHelper.Action action = AppICHelper.me.setColumAction(26,
							1, current.id, (int) current.id,
							"3", current, 0,
							"1", "0131");
					AppICHelper.me.trackColumAction(action);
				}else{
					ICHelper.helper.reportColumApp(26, 1, current.id, "3");
				}
				AnalyticsManager.sMe.openColumn(current);
				showLabelList();
			} else if (labelId > 0) {
				updateTypeList(labelId);
			} else {
				onError("invalid label param");
			}
			newIntentHandled = true;
		}

	}

	/**
	 * Requests the label's type tree one level deep; additive_sort is added only when the user
	 * profile is on.
	 */
	void updateTypeList(long labelId) {
		String url = HomedAPI.HOMED_PROGRAM_TYPE_GET_LIST;
		RequestParams params = HomedDataManager.getRequestParams();
		params.put("label", String.valueOf(labelId));
		params.put("depth", "1");
		if (StbApp.isUserprofileOn()) {
			params.put("additive_sort", "2");
		}

		sHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
		sHelper.setRootUrl(url);
		sHelper.callServiceAsync(this, params, RespProgramTypeList.class,
				new ServiceHelper.ResponseHandlerT<RespProgramTypeList>() {
					@Override
					public void onResponse(boolean success, RespProgramTypeList result) {
						if (result == null || !result.isSuccess() || result.type_list == null
								|| result.type_list.size() <= 0) {
							NewsPortalListActivity.this.onError("fail to update program type");
							return;
						}

						// Only the first returned type is used. A locally found but childless
						// column borrows its children and gets parent links set again; with no
						// local column, the returned type becomes current.
						ProgramType pt = result.type_list.get(0);
						if (current != null) {
							if (current.children == null || current.children.size() == 0) {
								current.children = pt.children;
							}
							ProgramType.setParentRefs(current);
						} else {
							current = pt;
						}

						if (current != null) {
							theme = ThemeManager.getFor(current);
							if(BusinessConfig.sEnableCollectV2){
								AppICHelper.Action action = AppICHelper.me.setColumAction(26,
										1, current.id, (int) current.id,
										"3", current, 0,
										"1", "0131");
								AppICHelper.me.trackColumAction(action);
							}else{
								ICHelper.helper.reportColumApp(26, 1, current.id, "3");
							}
							AnalyticsManager.sMe.openColumn(current);
							showLabelList();
						} else {
							NewsPortalListActivity.this.onError("fail to update program type");
						}

					}

				});

	}

	/**
	 * Consumes every message without acting on it; the handler built from it is only cleared in
	 * onPause.
	 */
	Handler.Callback uiCallback = new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			int what = msg.what;
			return true;
		}
	};

	private void showLabelList() {

		// Requires current with children and theme already set by the caller. The label grid shows
		// nine rows at a time.
		columnTitle.setText(current.name);
		bgImgView.loadForTheme(null, imageFetcher, theme);
		LabelAdapter adapter = new LabelAdapter(9, current.children);
		// A preselected child is scrolled into view and loaded into list2 before the adapter is
		// attached, so the first bind already marks it selected.
		if (initL2 > 0) {
			ProgramType l2 = current.findChild(initL2);
			if (l2 != null) {
				adapter.setOffsetForItem(l2);
				showL2(l2);
			}
		}
		list1.setAdapter(adapter);
		list1.requestFocus();
	}

	/**
	 * Non-looping vertical list of child labels; focus, not click, switches the program list.
	 */
	class LabelAdapter extends ArrayLoopWeightGridAdapter<ProgramType> implements View.OnClickListener,
			View.OnFocusChangeListener {

		public LabelAdapter(int displaySize, List<ProgramType> items) {
			super(displaySize);
			setOrientation(ArrayLoopWeightGridAdapter.ORIENTATION_VERTICAL);
			setEnableLoop(false);
			setItems(items);
		}

		@Override
		public void bindData(View page, int position) {
			TitleItemWrapper v = (TitleItemWrapper) page;
			ProgramType entry = getItem(position);
			ImageView img = (ImageView) page.findViewById(R.id.image);
			TextView textView = (TextView) page.findViewById(R.id.text);
			textView.setMaxEms(5);
			textView.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
			textView.setLayoutParams(textView.getLayoutParams());
			img.setVisibility(View.INVISIBLE);
			textView.setVisibility(View.VISIBLE);
			// Styling is reapplied on every bind because the row views are reused.
			textView.setTypeface(theme.primaryTypeface);
			textView.setSingleLine();
			textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.textDp24);
			textView.setTextColor(ResUtils.getColorList(theme.primaryTextFocusColor,
					theme.primaryTextSelectedColor, theme.primaryTextColor));
			v.setBottomTag(null);
			v.setBackgroundDrawable(ResUtils.getDrawableList(
					theme.getPrimaryFocusDrawable(StbApp.dp2px(22)),
					StaticResources.buildRoundRect(theme.commonItemBgColor, StbApp.dp2px(22)),
					new ColorDrawable(Color.TRANSPARENT)));
			textView.setText(entry.name);
			// Tag is read back by onFocusChange to know which label the row shows.
			page.setSelected(entry == currentL2);
			page.setTag(entry);
			// The down arrow shows while rows remain below the window: with 12 labels and 9 shown,
			// offset 0 gives 9 < 12 and shows it, while offset 3 gives 12 < 12 and hides it.
			list1_arrow_down.setVisibility((offset + getDisplaySize() < items.size()) ? View.VISIBLE
					: View.INVISIBLE);
		}

		@Override
		public View createView(ViewGroup parent, int position) {
			TitleItemWrapper v = (TitleItemWrapper) LayoutInflater.from(parent.getContext())
					.inflate(R.layout.portal_item_title, parent, false);
			v.setLineColor(0);
			v.setFocusable(true);
			v.setOnClickListener(this);
			v.setOnFocusChangeListener(this);
			return v;
		}

		@Override
		public void onClick(View v) {

		}

		@Override
		public void onFocusChange(View v, boolean hasFocus) {

			TextView textView = (TextView) v.findViewById(R.id.text);
			textView.setSelected(hasFocus);

			// Focusing a different label loads its programs, then rebinds the rows so the selected
			// mark moves to it.
			if (hasFocus) {
				ProgramType programType = (ProgramType) v.getTag();
				if (programType != currentL2) {
					showL2(programType);
					notifyDataSetChanged();
				}
			}

		}

		@Override
		public int getYSpace() {
			return dp25;
		}

		@Override
		public boolean onUnhandledDirection(int direction) {
			// At the right edge focus jumps to the program list.
			if (direction == View.FOCUS_RIGHT) {
				list2.requestFocus();
				return true;
			}
			return super.onUnhandledDirection(direction);
		}
	}

	void showL2(ProgramType programType) {
		// The identity check keeps refocusing the same label from rebuilding the adapter and
		// restarting its page loads.
		if (currentL2 != programType) {
			currentL2 = programType;
			adapter = new List2Adapter(9, currentL2);
			list2.setAdapter(adapter);
		}
	}

	/**
	 * Vertical, non-looping program list of nine rows; its items come only from ProgramPageLoader
	 * through addAll, never from setItems.
	 */
	class List2Adapter extends ArrayLoopWeightGridAdapter<Program> implements View.OnClickListener,
			View.OnFocusChangeListener {

		public List2Adapter(int displaySize, ProgramType type) {
			super(displaySize);
			setOrientation(ArrayLoopWeightGridAdapter.ORIENTATION_VERTICAL);
			setEnableLoop(false);
			ProgramPageLoader helper = new ProgramPageLoader(type, this);
			setPageLoadingHelper(helper);
		}

		@Override
		public void bindData(View convertView, int position) {
			TextView textView = (TextView) convertView;

			Program data = getItem(position);
			textView.setText(data.name);
			// The selected row also places list2_arrow level with the row's top.
			if (data == newsContent) {
				convertView.setSelected(true);
				list2_arrow.setTranslationY(convertView.getTop());
			} else {
				convertView.setSelected(false);
			}

			textView.setSelected(data == newsContent);
			convertView.setTag(data);
			LogHelper.i("NewsAdapter bind name :" + data.name);
		}

		@Override
		public View createView(ViewGroup parent, int position) {
			TextView textView = new TextView(parent.getContext());
			textView.setMaxLines(1);
			textView.setPadding(dp10, dp10, dp10, dp10);
			textView.setGravity(Gravity.CENTER_VERTICAL);
			textView.setFocusable(true);
			textView.setOnClickListener(this);
			textView.setOnFocusChangeListener(this);

			textView.setTypeface(theme.primaryTypeface);
			textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.textDp24);
			textView.setTextColor(ResUtils.getColorList(theme.primaryTextFocusColor,
					theme.primaryTextColor));
			textView.setBackgroundDrawable(ResUtils.getDrawableList(
					theme.getPrimaryFocusDrawable(StbApp.dp2px(0)),
					StaticResources.buildRoundRect(theme.commonItemBgColor, StbApp.dp2px(0)),
					new ColorDrawable(Color.TRANSPARENT)));
			return textView;
		}

		@Override
		public void onClick(View v) {
			Program data = (Program) v.getTag();
			launch(data);
		}

		public void launch(Program data) {
			// For content type 1104 with the news implementation enabled, the whole loaded list is
			// handed over as a playlist positioned at data before launching.
			if (data.content_type == 1104L
					&& BusinessConfig.sNewsImpl) {
				VodBussinessUtils.setPlaylist(items,data);
			}
			HomedDataManager.launch(NewsPortalListActivity.this, data);
		}

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			final Program data = (Program) v.getTag();
			// Focus selects the program: list3 is reloaded for it, the arrow follows the row, and
			// the rows rebind to move the selected mark.
			if (hasFocus) {
				LogHelper.i("NewsAdapter bind name :" + data.name + " ,newsContent :"
						+ newsContent);
				if (data != null && data != newsContent) {
					showVideoContent(data);
					list2_arrow.setTranslationY(v.getTop());
					notifyDataSetChanged();
				}
			}

		}

		@Override
		public int getYSpace() {
			return dp20;
		}

		@Override
		public boolean onUnhandledDirection(int direction) {
			// At the left edge focus returns to the label list.
			if (direction == View.FOCUS_LEFT) {
				list1.requestFocus();
				return true;
			}
			return super.onUnhandledDirection(direction);
		}

	}

	/**
	 * Ten-row, non-looping list of a fixed item set with the same launch rules as list2; it has no
	 * focus listener, so focusing here changes nothing else.
	 */
	class List3Adapter extends ArrayLoopWeightGridAdapter<Program> implements View.OnClickListener {

		public List3Adapter(List<Program> items) {
			super(10);
			setOrientation(ArrayLoopWeightGridAdapter.ORIENTATION_VERTICAL);
			setEnableLoop(false);

			setItems(items);
		}

		@Override
		public int getXSpace() {
			return dp10;
		}

		@Override
		public void bindData(View convertView, int position) {
			TextView textView = (TextView) convertView;

			Program data = getItem(position);
			textView.setText(data.name);
			convertView.setTag(data);

			// Same visibility rule as list1's arrow: it shows while offset plus ten is below the
			// item count.
			list3_arrow_down.setVisibility((offset + getDisplaySize() < items.size()) ? View.VISIBLE
					: View.INVISIBLE);
		}

		@Override
		public View createView(ViewGroup parent, int position) {
			TextView textView = new TextView(parent.getContext());
			textView.setMaxLines(1);
			textView.setPadding(dp10, dp10, dp10, dp10);
			textView.setGravity(Gravity.CENTER_VERTICAL);
			textView.setFocusable(true);
			textView.setOnClickListener(this);

			textView.setTypeface(theme.primaryTypeface);
			textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.textDp24);
			textView.setTextColor(ResUtils.getColorList(theme.primaryTextFocusColor,
					theme.primaryTextColor));
			textView.setBackgroundDrawable(ResUtils.getDrawableList(
					theme.getPrimaryFocusDrawable(StbApp.dp2px(0)),
					StaticResources.buildRoundRect(theme.commonItemBgColor, StbApp.dp2px(0)),
					new ColorDrawable(Color.TRANSPARENT)));

			return textView;
		}

		@Override
		public void onClick(View v) {
			Program data = (Program) v.getTag();
			launch(data);
		}

		public void launch(Program data) {
			if (data.content_type == 1104L && BusinessConfig.sNewsImpl) {
				VodBussinessUtils.setPlaylist(items,data);
			}
			HomedDataManager.launch(NewsPortalListActivity.this, data);
		}
	}

	/**
	 * 获取视频关联的视频推荐
	 */
	private void getVideoRecommends(final Program program) {
		// Two request modes: by label, which needs currentL2 and asks for the first page of ten,
		// or by program id for ten items; both add the default list poster size.
		String url = HomedAPI.RECOMMEND_GET_RECOMMEND_BY_ID;
		RequestParams req = HomedDataManager.getRequestParams();
		if (BusinessConfig.sNewsListLabelRecommend) {
			url = HomedAPI.RECOMMEND_GET_RECOMMEND_BY_LABEL;
			if (currentL2 == null) {
				return;
			}
			req.put("label", String.valueOf(currentL2.id));
			req.put("pageidx", "1");
			req.put("pagenum", "10");
		} else {
			req.put("id", String.valueOf(program.id));
			req.put("num", "10");
		}
		req.put("postersize", PosterSizeConfig.map(BusinessConfig.sListPosterDefaultImg));

		// This is the shared helper, so the URL set here stays in place for whatever call uses
		// sHelper next.
		ServiceHelper sh = sHelper;
		sh.setRootUrl(url);
		sh.setSerializerType(ServiceHelper.SerializerType.JSON);
		sh.callServiceAsync(this, req, RespRecommendList.class,
				new ServiceHelper.ResponseHandlerT<RespRecommendList>() {
					@Override
					public void onResponse(boolean success, RespRecommendList result) {
						// A reply for a program that is no longer selected is ignored.
						if (program != newsContent) {
							return;
						}
						// A null reply, a missing list or a nonzero ret clears list3 so the
						// previous program's items do not remain; an exception while merging is
						// printed and list3 is left unchanged.
						try {
							if (result == null || result.recommend_list == null
									|| result.ret != 0) {
								list3.setAdapter(null);
								return;
							}

							List<Program> results = result.getMergedList();

							list3.setAdapter(new List3Adapter(results));

						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				});

	}

	public void onError(String msg) {
		Log.d(TAG, "onError " + msg);
		// The tip is shown for 3 * 1000 ms after finish is requested.
		finish();
		Messager.show(getResources().getString(R.string.column_error_tips), 3 * 1000);
	}

	void showVideoContent(Program program) {
		LogHelper.i(TAG + " showVideoContent program :" + program.name + "--series_id :"
				+ program.series_id + " ,newsContent :"
				+ ((newsContent != null) ? newsContent.name : null));

		// Selecting the same program again does nothing. A positive series_id loads the series
		// episodes; otherwise recommendations are loaded; each path fills list3 only when its
		// reply arrives.
		if (newsContent != program) {
			newsContent = program;
			if (Long.valueOf(newsContent.series_id) > 0) {
				getSeriesInfo(newsContent);
				return;
			}
			getVideoRecommends(newsContent);
		}
	}

	private void getSeriesInfo(final Program program) {
		sHelper.setRootUrl(HomedAPI.MEDIA_SERIES_GET_INFO);
		// Parameters start from a fresh RequestParams plus the common fields rather than
		// getRequestParams; page 1 with up to sSeriesInfoReqMaxNum entries.
		RequestParams requestParams = new RequestParams();
		HomedDataManager.fillCommonParams(requestParams);
		requestParams.put("seriesid", "" + program.series_id);
		requestParams.put("pageidx", "1");
		requestParams.put("pagenum", "" + BusinessConfig.sSeriesInfoReqMaxNum);
		requestParams.put("isdesc", "0");
		// idx_type 2 or 3 adds asc=0 on top of isdesc=0.
		if (program.idx_type == 2 || program.idx_type == 3) {
			requestParams.put("asc", "0");
		}

		sHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
		sHelper.callServiceAsync(this, requestParams, SeriesInfo.class,
				new ServiceHelper.ResponseHandlerT<SeriesInfo>() {

					@Override
					public void onResponse(boolean success, SeriesInfo result) {
						Log.d(TAG, "getSeriesInfo result = " + result);
						// A reply for a program that is no longer selected is ignored.
						if (program != newsContent) {
							return;
						}
						// Only a successful reply with ret 0 and a non-empty video list fills
						// list3; any other reply clears it.
						if (success && result != null && result.ret == 0 && result.video_list != null
								&& result.video_list.size() > 0) {

							list3.setAdapter(new List3Adapter(DetailUtils.toProgramList(result,
									"" + program.series_id)));
						} else {

							list3.setAdapter(null);
						}
					}
				}, new ServiceHelper.UpdateHandler<SeriesInfo>() {

					// Updates delivered through this handler are ignored; only the first response
					// fills list3.
					@Override
					public void onUpdateResponse(SeriesInfo result) {

					}
				});
	}

	/**
	 * Field initializers run in textual order, so uiCallback, declared above, already exists when
	 * uiHanlder wraps it.
	 */
	int dp20 = SysUtils.dp2px(20);
	int dp25 = SysUtils.dp2px(25);
	Handler uiHanlder = new WeakRefHandler(uiCallback);
	int dp10 = SysUtils.dp2px(10);

	/**
	 * Pages a label's programs into list2. Each loader has its own helper so paging does not
	 * disturb sHelper, and it holds the adapter only softly.
	 */
	class ProgramPageLoader extends PageLoadingHelper<Program> {
		/**
		 * Page size sent to the server; syncGetPageData also uses it in the stop check against
		 * total.
		 */
		int pagenum = 10;
		Integer total;
		ServiceHelper serviceHelper = ServiceHelper.createOneHelper();
		ProgramType programType;
		SoftReference<ArrayLoopWeightGridAdapter<Program>> adapterRef;

		public ProgramPageLoader(ProgramType pt, ArrayLoopWeightGridAdapter<Program> adapter) {
			programType = pt;
			adapterRef = new SoftReference<ArrayLoopWeightGridAdapter<Program>>(adapter);
			serviceHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
		}

		@Override
		public List<Program> syncGetPageData(int page) throws Exception {
			// With total known, a page past the end returns null: for total 25, page 3 gives 30 >=
			// 25 and stops.
			if (total != null && pagenum * page >= total) {
				return null;
			}

			serviceHelper.setRootUrl(HomedAPI.HOMED_PROGRAM_GET_LIST);
			RequestParams params = HomedDataManager.getRequestParams();
			params.put("label", String.valueOf(programType.id));
			params.put("pageidx", String.valueOf(page + 1));
			params.put("pagenum", String.valueOf(pagenum));
			if (StbApp.isUserprofileOn()) {
				params.put("additive_sort", "2");
			}

			// Runs synchronously with the application context and returns the reply's list as is.
			RespProgramList resp = serviceHelper.callServiceSync(getApplication(), params,
					RespProgramList.class);

			return resp.list;
		}

		@Override
		public void onDataUpdate(int page, List<Program> list) {
			ArrayLoopWeightGridAdapter<Program> adapter = adapterRef.get();
			LogHelper.i(TAG + " onDataUpdate list :" + ((list != null) ? list.size() : null));
			if (adapter != null && list != null && list.size() > 0) {
				// The first page of the label still shown in list2 selects its first program for
				// list3 before the items are appended; pages of a label that has lost focus are
				// appended without touching list3.
				if (page == 0 && programType == currentL2) {
					showVideoContent(list.get(0));
				}
				adapter.addAll(list);
			} else if (page == 0 && programType == currentL2) {
				// An empty first page or a collected adapter of the current label clears list3
				// as well.
				list3.setAdapter(null);
			}
		}
	}
}
