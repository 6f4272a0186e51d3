/*
 * Lets the viewer choose and order portal columns on a TV screen. The top row holds the columns
 * that are shown: a paged row, or a grid seven cells wide in style 2. A vertical bottom pager
 * lists every column, and clicking one there adds it to the top row or removes it. Worker threads
 * call updateModeTypeList twice for each user or mode: favorite "1" fills the top adapters and ""
 * fills the bottom one, and both are set on the UI thread. Clicks and D-pad keys reorder the
 * adapters' item lists and fill hidePrograms, which saveColumnData turns into an index map for
 * HomedAPI.SYSTEM_SET; reset sends an empty map and fetches again.
 * BusinessConfig.sPortalManagementStyle picks the layout and selectors, and decides whether edits
 * save at once (styles other than 1) or only through the save dialog on BACK (style 1).
 */
package com.melsadex.join.homed.stbportal;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.view.VerticalViewPager2;
import android.support.v4.view.ViewPager2;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.melsadex.android.LogHelper;
import cn.melsadex.android.net.http.AsyncHttpClient;
import cn.melsadex.android.net.http.RequestParams;
import cn.melsadex.android.net.imgcache.ImageFetcher;
import cn.melsadex.android.net.imgcache.SharedImageFetcher;
import cn.melsadex.android.otto.OttoUtils;
import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.util.HttpUtils;
import cn.melsadex.android.util.ViewGroupSelector;
import cn.melsadex.android.widget.ArrayLoopWeightGridAdapter;
import cn.melsadex.android.widget.CircleImageView;
import cn.melsadex.android.widget.SelectorRelativeLayout;
import cn.melsadex.android.widget.WeightGridLayout;

import com.melsadex.google.gson.Gson;
import com.melsadex.google.gson.GsonBuilder;
import com.melsadex.join.homed.lib.data.BaseRequest;
import com.melsadex.join.homed.lib.data.BaseResponse;
import com.melsadex.join.homed.lib.data.HomedAPI;
import com.melsadex.join.homed.lib.data.account.User;
import com.melsadex.join.homed.lib.data.homed.ProgramType;
import com.melsadex.join.homed.lib.data.homed.ProgramTypeGroup;
import com.melsadex.join.homed.lib.data.homed.RespProgramTypeList;
import com.melsadex.join.homed.lib.data.userlabel.RespLabelList;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.ClientActivity;
import com.melsadex.join.homed.stb.EntryRouter;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.R;
import com.melsadex.join.homed.stb.StaticResources;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.StringConfig;
import com.melsadex.join.homed.stb.account.admin.AccountAdminManager;
import com.melsadex.join.homed.stb.playlist.PlaylistManager;
import com.melsadex.join.homed.stb.util.DialogUtils;
import cn.melsadex.android.res.ResUtils;
import com.melsadex.join.homed.stbportal.ui.BaseMediaLayout;
import com.melsadex.join.homed.stbportal.ui.TopTitleWidget;
import com.melsadex.join.protocol.a7.LogcatUtils;
import com.melsadex.join.protocol.a7.ServiceHelper;
import com.melsadex.join.topway.homed.live.Messager;
import cn.melsadex.android.widget.ArrayPagerAdapter;
import com.squareup.otto.Subscribe;

import ipanel.join.configuration.JoinFocusFinder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ColumnManagementActivity extends ClientActivity {
	static String TAG = ColumnManagementActivity.class.getSimpleName();
	ImageFetcher imgFetcher;
	ThemeManager.Theme theme;
	ViewTreeObserver.OnGlobalFocusChangeListener mGlobalFocusChangeListener;

	VerticalViewPager2 bottomPager;
	ViewPager2 topPager;
	ViewPager2 modePager;
	/**
	 * Set after a save or reset succeeds, or after any local edit in style 1. onStop reloads the
	 * app's type list while it is true, and BACK in style 1 prompts to save while it is true and
	 * restored is false.
	 */
	boolean changed = false;
	/**
	 * topAdapter is only built in styles other than 2 and topGridAdapter only in style 2, so the
	 * other one stays null; code that reads them branches on the same style value.
	 */
	TopAdapter topAdapter;
	TopGridLineAdapter topGridAdapter;
	TextView info0;
	TextView info1_tips;
	TextView info1_reset;
	TextView bottomInfo;
	Gson gson;
	View pager2Scrollbar;
	View pager12Scrollbar;
	TextView topInfo;
	WeightGridLayout topGrid;
	ViewGroup root;
	/**
	 * page0 and pager0Adapter are only set up in style 1, where page0 shows a non-editable
	 * TopAdapter that keeps only the fixed columns.
	 */
	ViewPager2 page0;
	SelectorRelativeLayout info0Wrapper;
	TopAdapter pager0Adapter;

	Handler mHandler = new Handler();
	/**
	 * True after a successful reset until the next successful save or local edit in style 1.
	 * While it is true, BACK in style 1 skips the save prompt.
	 */
	boolean restored = false;
	/**
	 * Shared spacing: 16dp in style 1 and 10dp otherwise. It is used as the pagers' page margin
	 * and as the grid cells' x and y spacing.
	 */
	int dp10 = SysUtils.dp2px(BusinessConfig.sPortalManagementStyle == 1 ? 16 : 10);
	int editMode = 0;//0:浏览模式 1:编辑模式
	/**
	 * Label id of the mode card in focus. It keys hideProgramMaps and is the outer key of the
	 * saved column map whenever curUser is an ExtUser.
	 */
	String curModeLabelId = StbApp.currentLogin.userlabel_id;
	/**
	 * onCreate replaces this with the matching home user, and every focus on a mode pager card
	 * replaces it again; reset and saveColumnData branch on whether it is an ExtUser.
	 */
	User curUser = StbApp.currentUser;
	String lastModeLabelId = null;
	/**
	 * Working list of columns removed from the top row for the current user or mode. Each bottom
	 * click stores this same list object into one of the two maps below, so later edits show
	 * through until a focus change swaps in another list.
	 */
	List<ProgramType> hidePrograms = new ArrayList<>();
	/**
	 * hideProgramMaps is keyed by mode label id (ExtUser cards) and hideUserProgramMaps by user id
	 * (plain users). saveColumnData sends every entry under the current key with idx 0, and a
	 * successful reset drops that key.
	 */
	Map<String, List<ProgramType>> hideProgramMaps = new HashMap<String, List<ProgramType>>();
	Map<Long, List<ProgramType>> hideUserProgramMaps = new HashMap<Long, List<ProgramType>>();
	User lastUser;
	private Dialog mSaveColumnDialog;
	/**
	 * Set in onCreate before the fetch thread starts, so every adapter built from its results sees
	 * the final value. While it is false, isFoldProgramType returns false and no fold maps are
	 * made.
	 */
	boolean isRealFoldStyle;//是否需要分组折叠

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.portal_activity_column_management);
		theme = ThemeManager.mainTheme;

		LogHelper.i(TAG + " posterFocusZoom " + theme.posterFocusZoom);

		imgFetcher = SharedImageFetcher.getNewFetcher(this, 2);
		gson = new GsonBuilder().create();
		OttoUtils.getBus().register(this);

		initView();
		initSelector();

		String foldStyle = BusinessConfig.getExtOption("portal.fold.style");
		// Folding is on when the option is missing or "0"; any other value turns it off.
		isRealFoldStyle = (TextUtils.isEmpty(foldStyle) || TextUtils.equals(foldStyle, "0"));
		Log.d(TAG, "onCreate foldStyle = " + foldStyle + ", isRealFoldStyle = " + isRealFoldStyle);

		// Both fetches run one after the other on one worker thread: first the top list (favorite
		// "1"), then the full list (""). Each one posts its own adapter to the UI thread, so the
		// two rows can appear at different moments.
		new Thread(new Runnable() {
			@Override
			public void run() {
				updateModeTypeList("" + StbApp.currentLogin.user_id, StbApp.currentLogin.userlabel_id, "1");
				updateModeTypeList("" + StbApp.currentLogin.user_id, StbApp.currentLogin.userlabel_id, "");
			}
		}).start();
		int index = 0;

		// Finds the logged-in user's place in the home user list so that a super user's mode pager
		// opens on that card. index stays 0 and curUser keeps StbApp.currentUser when sHome is
		// null or no user matches.
		if (StbApp.sHome != null && StbApp.sHome.user_list.size() > 0) {
			for (int i = 0; i < StbApp.sHome.user_list.size(); i++) {
				if (StbApp.currentLogin.user_id  == StbApp.sHome.user_list.get(i).user_id) {
					index = i;
					curUser = StbApp.sHome.user_list.get(i);
					break;
				}
			}
		}
		// Initial focus goes to the mode pager when label switching is on. Otherwise it goes to
		// root in style 1 and to topPager in the other styles.
		if (BusinessConfig.sEnableUserLabelSwitch) {
			modePager.setAdapter(new UserModeAdapter());
			if (StbApp.currentLogin.is_super_user == 1) {
				Log.d(TAG, "showContent index = " + index);
				if (index > 0)
					modePager.setCurrentItem(index);

			}
			modePager.requestFocus();
		} else {
			if (BusinessConfig.sPortalManagementStyle == 1)
				root.requestFocus();
			else
				topPager.requestFocus();
		}

	}

	@Override
	protected void onDestroy() {
		// Unregisters from the bus before super.onDestroy. The focus listener is only added in
		// style 1, so it is null, and nothing is removed, in the other styles.
		OttoUtils.getBus().unregister(this);
		super.onDestroy();
		if (mGlobalFocusChangeListener != null) {
			topPager.getViewTreeObserver().removeOnGlobalFocusChangeListener(mGlobalFocusChangeListener);
		}
	}

	/**
	 * Sets up the ViewGroupSelector that draws the focus highlight for each focus container. Style
	 * 1 uses a transparent drawable with the theme's zoom, so the focused item is marked by zoom
	 * instead of a frame; the other styles draw portal_focus_rect. One ISelectorHost is shared by
	 * every container and highlights the host's focused descendant.
	 */
	private void initSelector() {
		ViewGroupSelector vgs = topPager.getViewGroupSelector();
		Drawable selector = null;
		if (BusinessConfig.sPortalManagementStyle == 1) {
			vgs.setFocusZoom(theme.posterFocusZoom);
			selector = getResources().getDrawable(com.melsadex.join.ui.ext.R.drawable.transparent_background);
			vgs.setSelector(selector);
		} else {
			vgs.setSelector(getResources().getDrawable(R.drawable.portal_focus_rect));
		}
		ViewGroupSelector.ISelectorHost selectorHost = new ViewGroupSelector.ISelectorHost() {
			@Override
			public View getSelectorView(ViewGroup host) {
				return host.findFocus();
			}

			@Override
			public Drawable getSelector(View focus) {
				if (theme != null && !theme.noFocusFrameForText) {
					Drawable img = theme.getFocusDrawable("main");
					if (null != img && BusinessConfig.sPortalManagementStyle != 1)
						return img;
				}
				return null;
			}
		};
		vgs.setSelectorHost(selectorHost);

		vgs = bottomPager.getViewGroupSelector();
		LogHelper.i(TAG," sPortalManagementStyle = " + BusinessConfig.sPortalManagementStyle);
		// In style 1 the bottom pager also brings the focused cell to the front and clips it to
		// the host, widened by the given offset rect. The other styles only clip.
		if (BusinessConfig.sPortalManagementStyle == 1) {
			vgs.setFocusZoom(theme.posterFocusZoom);
			vgs.setSelector(selector);
			vgs.setBringFocusToFront(true);
			vgs.setClipHostChildren(true);
			vgs.setClipHostChildrenOffset(new Rect(-15,-9,-15,-9));
		} else {
			vgs.setSelector(getResources().getDrawable(R.drawable.portal_focus_rect));
			vgs.setClipHostChildren(true);
		}
		vgs.setSelectorHost(selectorHost);

		// The grid selector is only set up in style 2, the only style that shows topGrid.
		if (BusinessConfig.sPortalManagementStyle == 2) {
			vgs = topGrid.getViewGroupSelector();
			vgs.setFocusZoom(theme.posterFocusZoom);
			vgs.setSelector(getResources().getDrawable(R.drawable.portal_focus_rect));
			vgs.setSelector(selector);
			vgs.setClipHostChildren(false);
			vgs.setSelectorHost(selectorHost);
		}
		// The mode pager exists only when label switching is on; its view is looked up under the
		// same flag in initView.
		if (BusinessConfig.sEnableUserLabelSwitch) {
			vgs = modePager.getViewGroupSelector();
			if (BusinessConfig.sPortalManagementStyle == 1) {
				vgs.setFocusZoom(theme.posterFocusZoom);
				vgs.setSelector(selector);
			} else {
				vgs.setSelector(getResources().getDrawable(R.drawable.portal_focus_rect));
			}
			vgs.setSelectorHost(selectorHost);
			vgs.setClipHostChildren(true);
		}
	}

	/**
	 * Looks up the views and sizes them for the active style. The style 1 block at the end also
	 * builds the restore button, the fixed-column row page0, the title widget and the
	 * hint-swapping focus listener.
	 */
	private void initView() {
		root = findViewById(R.id.root);
		theme.setBackground(root, null);
		TextView title = findViewById(tvkit.item.R.id.title);
		title.setTypeface(theme.primaryTypeface);
		StringConfig.setHtmlText(title, StringConfig.sColumnMgmntTitle);

		topInfo = findViewById(R.id.info1);
		info1_tips = findViewById(R.id.info1_tips);
		info1_reset = findViewById(R.id.info1_reset);
		info1_reset.setTypeface(theme.primaryTypeface);
		info1_tips.setTypeface(theme.primaryTypeface);
		topInfo.setTypeface(theme.primaryTypeface);
		info1_reset.setText(StringConfig.textWithIconFont(StringConfig.sResetIxt));
		if (theme.posterCornerRaiusDp > 0) {
			info1_reset.setBackgroundDrawable(ResUtils.getDrawableList(StaticResources.buildRoundRect(theme.primaryFocusColor,
							SysUtils.dp2px(theme.posterCornerRaiusDp)),
					StaticResources.buildRoundRect(theme.commonItemBgColor,
							SysUtils.dp2px(theme.posterCornerRaiusDp))));
		} else {
			info1_reset.setBackgroundDrawable(ResUtils.getDrawableList(theme.primaryFocusColor,
					theme.commonItemBgColor));
		}
		info1_tips.setText(StringConfig.sAdjustColumnPosition1);
		bottomInfo = findViewById(R.id.info2);
		bottomInfo.setTypeface(theme.primaryTypeface);
		bottomInfo.setText(StringConfig.textWithIconFont(StringConfig.sAddOrRemove));

		bottomPager = findViewById(R.id.pager2);
		if (BusinessConfig.sEnableUserLabelSwitch) {
			modePager = findViewById(R.id.user_pager1);
			modePager.setPageMargin(dp10);
			modePager.setVisibility(View.VISIBLE);
		}
		topPager = findViewById(R.id.pager1);
		topPager.setPageMargin(dp10);
		FrameLayout pager12Wrapper = findViewById(R.id.pager12_wrapper);
		topGrid = findViewById(R.id.grid);
		topGrid.setPopulateOptimization(true);
		pager12Scrollbar = findViewById(R.id.pager12_scrollbar);
		pager2Scrollbar = findViewById(R.id.pager2_scrollbar);
		FrameLayout pager2Wrapper = findViewById(R.id.pager2_wrapper);
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) pager2Wrapper.getLayoutParams();
		FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) bottomPager.getLayoutParams();
		// Style 2 shows the grid wrapper and its scrollbar instead of topPager, tightens the
		// margins, and makes the bottom area 210dp high with the mode pager or 312dp without it.
		// Its page listener moves the bottom scrollbar as pages change.
		if (BusinessConfig.sPortalManagementStyle == 2) {
			LinearLayout.MarginLayoutParams lp = (LinearLayout.MarginLayoutParams) bottomInfo.getLayoutParams();
			lp.topMargin = SysUtils.dp2px(22);

			lp = (LinearLayout.MarginLayoutParams) title.getLayoutParams();
			lp.topMargin = SysUtils.dp2px(2);

			View wrapper = findViewById(R.id.info_wrapper);
			lp = (LinearLayout.MarginLayoutParams) wrapper.getLayoutParams();
			lp.topMargin = SysUtils.dp2px(-10);

			root.setPadding(SysUtils.dp2px(72), 0, SysUtils.dp2px(66), 0);

			pager12Wrapper.setVisibility(View.VISIBLE);
			topPager.setVisibility(View.GONE);

			layoutParams.height = SysUtils.dp2px(BusinessConfig.sEnableUserLabelSwitch ? 210 : 312);
			flp.height = SysUtils.dp2px(BusinessConfig.sEnableUserLabelSwitch ? 210 : 312);

			bottomPager.setOnPageChangeListener(new VerticalViewPager2.OnPageChangeListener() {
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				}

				@Override
				public void onPageSelected(int position) {
					// bottomPager only ever gets a BottomAdapter in this class, so the cast holds
					// once an adapter is set.
					BottomAdapter adapter = (BottomAdapter) bottomPager.getAdapter();
					LogHelper.i(TAG + " onPageSelected position = " + position);
					adapter.updateBottomScrollbar(position);
				}

				@Override
				public void onPageScrollStateChanged(int state) {
				}
			});
		} else {
			// In the other styles the grid wrapper is hidden, topPager is shown, and the bottom
			// area is 252dp high with the mode pager or 256dp without it.
			pager12Wrapper.setVisibility(View.GONE);
			topPager.setVisibility(View.VISIBLE);

			layoutParams.height = SysUtils.dp2px(BusinessConfig.sEnableUserLabelSwitch ? 252 : 256);
			flp.height = SysUtils.dp2px(BusinessConfig.sEnableUserLabelSwitch ? 252 : 256);
		}


		pager2Wrapper.setLayoutParams(layoutParams);
		bottomPager.setLayoutParams(flp);
		bottomPager.setPageMargin(dp10);

		// The reset text button asks for confirmation and then calls reset(); cancel changes
		// nothing. Style 1 hides this button and adds a themed restore button that opens
		// showSaveOrResetColumnDialog(false) instead.
		info1_reset.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LogHelper.i(TAG + " reset onclick ");
				DialogUtils.showTwoLinesSelectDialog(ColumnManagementActivity.this,
						"确定恢复栏目默认状态?", "确定后将清除该模式所有设置", new DialogUtils.OnSelectListener() {
							@Override
							public void onConfirm() {
								reset();
							}

							@Override
							public void onCancel() {

							}
						});

			}
		});

		if (BusinessConfig.sPortalManagementStyle == 1) {			
			info0Wrapper = findViewById(R.id.info0_wrapper);
			ThemeSelectorHelper.setupSelector(info0Wrapper.getViewGroupSelector(), theme, true);
			View btn = ThemeWidgetBuilder.buildButton(this, theme, theme.textDp22);
			// The restore button takes its look and text from the theme entry
			// "column_management_restore"; when the entry is missing, the fixed fallback text is
			// shown.
			ThemeManager.ButtonItem item = ThemeManager.getButton("column_management_restore");
			LogHelper.i(TAG + (item == null ? "item is null" : "focus = " + item.focus + ";icon_focus = " + item.icon_focus + ";icon = " + item.icon + ";text = " + item.text));
			ThemeWidgetBuilder.setButtonStyle(btn, theme, item, SysUtils.dp2px(22));
			TextView name = btn.findViewById(R.id.name);
			StringConfig.setHtmlText(name, item == null ? "恢复默认" : item.text);
			btn.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					LogHelper.i(TAG + " reset onclick ");
					showSaveOrResetColumnDialog(false);				
				}
			});
			// Places the restore button to the end of info0, vertically centred, inside
			// info0Wrapper.
			RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			layoutParams1.addRule(RelativeLayout.CENTER_VERTICAL);
			layoutParams1.addRule(RelativeLayout.END_OF, R.id.info0);
			layoutParams1.leftMargin = SysUtils.dp2px(10);
			info0Wrapper.addView(btn, layoutParams1);

			info0 = findViewById(R.id.info0);
			ThemeWidgetBuilder.setDefaultTextStyle(theme, info0, theme.textDp24);
			StringConfig.setHtmlText(info0, StringConfig.sColumnMgmntHint0_2);
			info0.setVisibility(View.VISIBLE);

			page0 = findViewById(R.id.pager0);
			page0.setVisibility(View.VISIBLE);
			page0.setPageMargin(dp10);
			
			title.setVisibility(View.GONE);	
			info1_reset.setVisibility(View.GONE);
			root.setPadding(SysUtils.dp2px(54), 0, SysUtils.dp2px(54), 0);
			
			TopTitleWidget titleWidget = findViewById(R.id.top_title);	  			
			titleWidget.setVisibility(View.VISIBLE);
			ThemeManager.TitleLine titleLine = ThemeManager.getTitleLine("column_mgnt");
			LogHelper.i(TAG + " titleLine " + titleLine);
			titleWidget.bindData(theme, ThemeManager.sImageFetcher, titleLine);
			
			// In style 1 topPager is a single 74dp row, which matches the 74dp item size that
			// BottomAdapter.getPageWidth uses in this style.
			LinearLayout.MarginLayoutParams lp = (LinearLayout.MarginLayoutParams) topPager.getLayoutParams();
			lp.height = SysUtils.dp2px(74);
			
			View wrapper = findViewById(R.id.info_wrapper);
			lp = (LinearLayout.MarginLayoutParams) wrapper.getLayoutParams();
			lp.topMargin = SysUtils.dp2px(27);
			
			
			lp = (LinearLayout.MarginLayoutParams) bottomInfo.getLayoutParams();
			ThemeWidgetBuilder.setDefaultTextStyle(theme, bottomInfo, theme.textDp24);

			lp.topMargin = SysUtils.dp2px(32);

			// Swaps the three hint texts according to which row holds focus: page0, topPager or
			// bottomPager. It is a global focus listener on topPager's tree, so it runs on focus
			// moves in any of the rows; onDestroy removes it.
			topPager.getViewTreeObserver().addOnGlobalFocusChangeListener(mGlobalFocusChangeListener = new ViewTreeObserver.OnGlobalFocusChangeListener() {

				@Override
				public void onGlobalFocusChanged(View oldFocus, View newFocus) {
					if (page0.hasFocus()) {
						StringConfig.setHtmlText(info0, StringConfig.sColumnMgmntHint0_2);
						StringConfig.setHtmlText(info1_tips, StringConfig.sAdjustColumnPosition1_1);
						StringConfig.setHtmlText(bottomInfo,  StringConfig.sAddOrRemove_1);
					} else if (topPager.hasFocus()) {
						StringConfig.setHtmlText(info0, StringConfig.sColumnMgmntHint0_1);
						StringConfig.setHtmlText(info1_tips, StringConfig.sAdjustColumnPosition2_1);
						StringConfig.setHtmlText(bottomInfo,  StringConfig.sAddOrRemove_1);
					} else if (bottomPager.hasFocus()) {
						StringConfig.setHtmlText(info0, StringConfig.sColumnMgmntHint0_1);
						StringConfig.setHtmlText(info1_tips, StringConfig.sAdjustColumnPosition1_1);
						StringConfig.setHtmlText(bottomInfo, StringConfig.sAddOrRemove_2);
					}
				}
			});
		}
	}

	/**
	 * Key handling at the activity level. Style 1 adds row bridging and the save prompt; every key
	 * that is not consumed goes to JoinFocusFinder and then to super.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		LogHelper.i(TAG + " onKeyDown keyCode " + keyCode + ";changed = " + changed + ";restored = " + restored);
		if (BusinessConfig.sPortalManagementStyle == 1) {
			if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
				// UP is consumed while focus is in the info bar at the top, so focus cannot leave
				// it upward.
				if (info0Wrapper.hasFocus()) {
					return true;
				} else if (bottomPager.hasFocus() && topPager.getChildCount() <= 0) {
					page0.requestFocus();
					return true;
				}
			} else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
				if (page0.hasFocus() && topPager.getChildCount() <= 0) {
					bottomPager.requestFocus();
					return true;
				}
			} else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {				
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_BACK) {
				// Style 1 saves only through this dialog. BACK with unsaved edits prompts, but
				// after a successful reset with no later edit, restored lets BACK fall through.
				if (changed && !restored) {
					showSaveOrResetColumnDialog(true);
					return true;
				}
			}
		}

		// JoinFocusFinder gets the first chance to move focus inside root; super.onKeyDown runs
		// only when it declines.
		if (JoinFocusFinder.getInstance().searchFocus(root, event)) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Sends a save request whose column map is empty, which clears this user's or mode's settings.
	 * With label switching on or HomedAPI.sVersion at least 132608, the body is {labelKey: {}},
	 * keyed by curModeLabelId for a mode card or by the user's label id otherwise. Without either,
	 * column stays an empty flat map. A failed response changes nothing.
	 */
	public void reset() {
		String url = HomedAPI.SYSTEM_SET;
		SetRequest request = new SetRequest();
		request.accesstoken = HomedDataManager.getToken();
		if (BusinessConfig.sEnableUserLabelSwitch || HomedAPI.sVersion >= 132608) {
			LinkedHashMap<String, ColumnItem> maps = new LinkedHashMap<>();
			if (curUser instanceof MainActivity.ExtUser) {
				((Map) request.column).put(curModeLabelId, maps);
			} else {
				((Map) request.column).put(curUser.userlabel_id, maps);
			}
		}

		ServiceHelper sHelper = ServiceHelper.getHelper();
		sHelper.setRootUrl(url);
		sHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
		sHelper.callServiceAsync(this, request, BaseResponse.class, new ServiceHelper.ResponseHandlerT<BaseResponse>() {
			@Override
			public void onResponse(boolean success, BaseResponse result) {
				LogHelper.i(TAG + " success :" + success + " ,curUser :" + curUser + " ,result :" + result);
				// On success the change is flagged for onStop, restored lets BACK skip the prompt,
				// and the hidden list for the current key is dropped so the next save sends no idx
				// 0 entries.
				if (result != null && result.isSuccess()) {
					changed = true;
					restored = true;
					hidePrograms = new ArrayList<>();
					if (curUser instanceof MainActivity.ExtUser) {
						hideProgramMaps.remove(curModeLabelId);
					} else {
						hideUserProgramMaps.remove(curUser.user_id);
					}
					// Waits 500 ms on the main handler, then fetches both lists again on a new
					// worker thread for the same label key, which rebuilds the top and bottom
					// adapters.
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							new Thread(new Runnable() {
								@Override
								public void run() {
									updateModeTypeList("" + StbApp.currentLogin.user_id, curUser instanceof MainActivity.ExtUser ? curModeLabelId : String.valueOf(curUser.userlabel_id), "1");
									updateModeTypeList("" + StbApp.currentLogin.user_id, curUser instanceof MainActivity.ExtUser ? curModeLabelId : String.valueOf(curUser.userlabel_id), "");
								}
							}).start();
						}
					}, 500);
				}
			}
		});
	}

	/**
	 * Builds the column map from the current adapters and sends it to HomedAPI.SYSTEM_SET. Shown
	 * columns get 1-based positions in display order, each fold main is followed by its folded
	 * children, and hidden columns get 0. For example, style 1 with fixed [A], top row [B (folding
	 * C), D] and hidden [E] sends A:1, B:2, C:3, D:4, E:0. The LinkedHashMap keeps that insertion
	 * order.
	 */
	void saveColumnData(final boolean finishAfterCallback) {
		String url = HomedAPI.SYSTEM_SET;
		SetRequest request = new SetRequest();
		request.accesstoken = HomedDataManager.getToken();
		if (curUser != null)
			request.userid = "" + curUser.user_id;
		int idx = 1;
		LogHelper.i(TAG + " saveColumnData sEnableUserLabelSwitch = " + BusinessConfig.sEnableUserLabelSwitch + ";HomedAPI.sVersion = " + HomedAPI.sVersion);
		// Same condition as in reset: the map is nested under a label key. Otherwise the else
		// branch sends a flat id-to-item map with no fold children and no hidden entries.
		if (BusinessConfig.sEnableUserLabelSwitch || HomedAPI.sVersion >= 132608) {
			LinkedHashMap<String, ColumnItem> maps = new LinkedHashMap<>();
			// Only style 1 keeps fixed columns outside the editable row, so they are numbered
			// first. Style 1 then also goes through the else branch below and numbers topAdapter's
			// items.
			if (BusinessConfig.sPortalManagementStyle == 1) {
				for (ProgramType pt : topAdapter.fixedItems) {
					maps.put(String.valueOf(pt.id), new ColumnItem(idx++));
				}
			}
			if (BusinessConfig.sPortalManagementStyle == 2) {
				for (ProgramType pt : topGridAdapter.getItems()) {
					maps.put(String.valueOf(pt.id), new ColumnItem(idx++));

					if (topGridAdapter.foldGroupMap != null) {
						List<ProgramType> foldList = topGridAdapter.foldGroupMap.get(pt.id);
						if (foldList != null && foldList.size() > 0) {
							LogHelper.i(TAG, "saveColumnData1 name = " + pt.name + "; id = " + pt.id);
							for (ProgramType child : foldList) {
								maps.put(String.valueOf(child.id), new ColumnItem(idx++));
							}
						}
					}
				}
			} else {
				for (ProgramType pt : topAdapter.getItems()) {
					maps.put(String.valueOf(pt.id), new ColumnItem(idx++));

					if (topAdapter.foldGroupMap != null) {
						List<ProgramType> foldList = topAdapter.foldGroupMap.get(pt.id);
						if (foldList != null && foldList.size() > 0) {
							LogHelper.i(TAG, "saveColumnData2 name = " + pt.name + "; id = " + pt.id);
							for (ProgramType child : foldList) {
								maps.put(String.valueOf(child.id), new ColumnItem(idx++));
							}
						}
					}
				}
			}

			// Only the hidden list stored under the current key (mode label id or user id) is
			// sent. A hidden id that was already put keeps its place in the map but its value
			// becomes idx 0.
			if (curUser instanceof MainActivity.ExtUser) {
				for (String key : hideProgramMaps.keySet()) {
					if (curModeLabelId.equals(key)) {
						List<ProgramType> programTypes = hideProgramMaps.get(key);
						for (ProgramType pt : programTypes) {
							LogHelper.i(TAG + " saveColumnData pt :" + pt.name);
							maps.put(String.valueOf(pt.id), new ColumnItem(0));
						}
					}
				}
			} else if (curUser instanceof User) {
				for (long key : hideUserProgramMaps.keySet()) {
					if (curUser.user_id == key) {
						List<ProgramType> programTypes = hideUserProgramMaps.get(key);
						for (ProgramType pt : programTypes) {
							LogHelper.i(TAG + " saveColumnData pt--1 :" + pt.name);
							maps.put(String.valueOf(pt.id), new ColumnItem(0));
						}
					}
				}
			}
			if (curUser instanceof MainActivity.ExtUser) {
				((Map) request.column).put(curModeLabelId, maps);
			} else {
				((Map) request.column).put(curUser.userlabel_id, maps);
			}
		} else {
			for (ProgramType pt : topAdapter.getItems()) {
				((Map) request.column).put(String.valueOf(pt.id), new ColumnItem(idx++));
			}
		}

		ServiceHelper sHelper = ServiceHelper.getHelper();
		sHelper.setRootUrl(url);
		sHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
		// Success flags the change and clears restored. In style 1 with finishAfterCallback the
		// activity finishes in this callback whether the request succeeded or not, so the dialog's
		// save button closes the screen only after the reply arrives.
		sHelper.callServiceAsync(this, request, BaseResponse.class, new ServiceHelper.ResponseHandlerT<BaseResponse>() {
			@Override
			public void onResponse(boolean success, BaseResponse result) {
				LogHelper.i(TAG + " saveColumnData success : " + success);
				if (result != null && result.isSuccess()) {
					changed = true;
					restored = false;
				}
				if (BusinessConfig.sPortalManagementStyle == 1) {
					if (finishAfterCallback) {
						finish();
					}
				}
			}
		});
	}

	/**
	 * Wraps each label combination from StbApp.sUserLabels as an ExtUser card. The list is empty
	 * when the labels or their comb_list are null.
	 */
	public List<User> getModeUsers() {
		List<User> users = new ArrayList<>();
		if (StbApp.sUserLabels != null && StbApp.sUserLabels.comb_list != null) {
			for (RespLabelList.ComboItem item : StbApp.sUserLabels.comb_list) {
				users.add(new MainActivity.ExtUser(item));
			}
		}
		LogHelper.i(TAG + " getModeUsers users.size :" + users.size());
		return users;
	}

	/**
	 * Request body for the save and reset calls. column is typed Object, but it starts as a
	 * LinkedHashMap on both paths, so callers cast it to Map and the JSON keeps insertion order.
	 * Only saveColumnData sets userid.
	 */
	public static class SetRequest extends BaseRequest {
		public String userid;
		public Object column = new LinkedHashMap<>();

		public SetRequest() {
			if (BusinessConfig.sEnableUserLabelSwitch) {
				column = new LinkedHashMap<String, ColumnItem>();
			}
		}
	}

	/**
	 * One column's entry in the saved map. idx is the 1-based display position, or 0 for a hidden
	 * column; the code here never sets islock, so it stays false.
	 */
	public static class ColumnItem {
		public boolean islock;
		public int idx;

		public ColumnItem(int idx) {
			this.idx = idx;
		}
	}

	/**
	 * Bus event that rebuilds rows from a type tree posted elsewhere. favorite "1" replaces the
	 * top row (and page0 in style 1) and anything else replaces the bottom pager, as
	 * updateModeTypeList does, but without moving focus.
	 */
	@Subscribe
	public void onRootType(StbApp.ExtraProgramType root) {
		Log.d(TAG, "onRootType = " + (root != null ? root.favorite : null));
		if (root != null && "1".equals(root.favorite)) {
			if (BusinessConfig.sPortalManagementStyle == 2) {
				topGrid.setAdapter(topGridAdapter = new TopGridLineAdapter(root.root));
			} else {
				topPager.setAdapter(topAdapter = new TopAdapter(root.root, true));
			}
			if (BusinessConfig.sPortalManagementStyle == 1) {
				page0.setAdapter(pager0Adapter = new TopAdapter(root.root, false));
			}
		} else {
			bottomPager.setAdapter(new BottomAdapter(root.root));
		}
	}

	/**
	 * Convenience overloads. The User form sends both the user id and the label id; the label-only
	 * form sends no userid parameter.
	 */
	public synchronized void updateModeTypeList(User user, final String favorite) {
		updateModeTypeList("" + user.user_id, "" + user.userlabel_id, favorite);
	}

	public synchronized void updateModeTypeList(String userLabelId, final String favorite) {
		updateModeTypeList(null, userLabelId, favorite);
	}

	/**
	 * Fetches one type list on the calling thread and hands the result to the UI thread. It is
	 * synchronized, so the pairs of calls started by onCreate, reset and focus changes run one at
	 * a time on this activity. Any exception while fetching or parsing is only logged, and the
	 * adapters stay as they were.
	 */
	public synchronized void updateModeTypeList(String user_id, String userLabelId, final String favorite) {

		try {
			Log.d(TAG, "updateModeTypeList userLabelId :" + userLabelId);

			HttpUtils.RequestContext options = new HttpUtils.RequestContext();
			options.useCache = true;
			String url = HomedAPI.HOMED_PROGRAM_TYPE_GET_LIST;
			RequestParams params = HomedDataManager.getRequestParams();
			// favorite is only sent when BusinessConfig.sPortalEnableManagement is set; otherwise
			// the "1" and "" calls send the same query and get the same list.
			params.put("label", "0");
			if (user_id != null)
				params.put("userid", user_id);
			params.put("role", userLabelId);
			params.put("depth", "1");
			if (BusinessConfig.sPortalEnableManagement) {
				params.put("favorite", favorite);
			}
			params.put("additive_sort", "2");

			Log.d(TAG, "updateModeTypeList parse typelist url :" + AsyncHttpClient.getUrlWithQueryString(url, params));
			String resp = null;
			try {
				// On IOException resp stays null, and the method ends in the outer catch without
				// posting anything.
				resp = HttpUtils.syncGet(options, AsyncHttpClient.getUrlWithQueryString(url, params), StbApp.sApp.getCacheHeader(), null, null);
			} catch (IOException e) {
				e.printStackTrace();
			}

			Log.d(TAG, "updateModeTypeList parse typelist length=" + resp.length() + "--" + resp);
			LogcatUtils.splitAndLog(TAG, "request resp = " + resp);
			final long start = SystemClock.elapsedRealtime();
			final RespProgramTypeList typeList = gson.fromJson(resp, RespProgramTypeList.class);
			Log.d(TAG, "updateModeTypeList parse typelist end used time " + (SystemClock.elapsedRealtime() - start) + "ms");

			ProgramType root = null;
			// A usable root needs a successful response, a non-empty type_list and children under
			// its first entry; otherwise nothing is posted and the current adapters stay.
			if (typeList.isSuccess() && typeList.type_list.size() > 0) {
				Log.d(TAG, "updateModeTypeList typelist");

				root = typeList.type_list.get(0);
				if (root.children == null || root.children.size() == 0) {
					Log.d(TAG, "updateModeTypeList invalid type list, no children");
					root = null;
				}
			}
			final ProgramType finalRoot = root;
			// Adapters and views are only changed on the UI thread; favorite "1" feeds the top row
			// (grid in style 2, pager otherwise) and any other value feeds the bottom pager.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (finalRoot != null) {
						if ("1".equals(favorite)) {
							if (BusinessConfig.sPortalManagementStyle == 2) {
								topGrid.setAdapter(topGridAdapter = new TopGridLineAdapter(finalRoot));
							} else {
								topPager.setAdapter(topAdapter = new TopAdapter(finalRoot, true));
							}
							if (BusinessConfig.sPortalManagementStyle == 1) {
								page0.setAdapter(pager0Adapter = new TopAdapter(finalRoot, false));
								// Posted so that it runs after the current UI message; it then
								// sets page0's zoom selector and moves focus to page0, which is
								// the starting row in style 1.
								page0.post(new Runnable() {
									@Override
									public void run() {
										ViewGroupSelector vgs = page0.getViewGroupSelector();
										vgs.setFocusZoom(theme.posterFocusZoom);
										vgs.setSelector(getResources().getDrawable(com.melsadex.join.ui.ext.R.drawable.transparent_background));
										page0.requestFocus();
										Log.d(TAG, "runOnUiThread requestFocus");
									}
								});
							}
						} else {
							bottomPager.setAdapter(new BottomAdapter(finalRoot));
						}
					}
				}
			});

		} catch (Exception e) {
			Log.w(TAG, e);
		}
	}

	/**
	 * Returns the top row's own object with the same id, or the given object when no top item
	 * matches. The two lists come from separate parses, so objects for the same column differ, and
	 * remove and the hidden list must use the top row's instance.
	 */
	public ProgramType getTopAdapterItem(ProgramType data) {
		if (BusinessConfig.sPortalManagementStyle == 2) {
			for (ProgramType pt : topGridAdapter.getItems()) {
				if (pt.id == data.id) {
					return pt;
				}
			}
		} else {
			for (ProgramType pt : topAdapter.getItems()) {
				if (pt.id == data.id) {
					return pt;
				}
			}
		}

		return data;
	}

	/**
	 * When anything changed, asks the app to reload its type list so that other screens pick up
	 * the new column order.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		Log.d(TAG, "onStop changed = " + changed);
		if (changed) {
			StbApp.sApp.updateTypeList();
		}
	}

	/**
	 * Bottom list of every column, seven per page. Each page is a WeightGridLayout line filled by
	 * a BottomLineAdapter, and the pager scrolls vertically.
	 */
	class BottomAdapter extends ArrayPagerAdapter<ProgramType> {
		/**
		 * Total travel of the bottom scrollbar (150dp); offsets is the share of it for each page.
		 */
		public int totalOffsets = StbApp.dp2px(150);
		Map<Long, List<ProgramType>> foldGroupMap;
		public float offsets;

		public BottomAdapter(ProgramType root) {
			setItemsPerPage(BusinessConfig.sPortalManagementStyle == 1 ? 7 : 7);

			// The fold map is created only when folding is on and the root has groups, which is
			// also the only case in which isFoldProgramType writes into the map.
			if (isRealFoldStyle && root.group_list != null && root.group_list.size() > 0) {
				foldGroupMap = new HashMap<>();
			}

			// Three filters, each of which also drops columns folded under a group main: one drops
			// columns whose labelPosition is above the configured maximum, style 1 drops fixed
			// columns (page0 shows them), and otherwise all columns are kept.
			if (BusinessConfig.sIsShowBottomColumnManageLabelPosition) {
				List<ProgramType> sortList = new ArrayList<>();
				for (ProgramType pt : root.children) {
					if (pt.labelPosition > BusinessConfig.sPortalMaxLabelPosition) {
						continue;
					}
					boolean isFoldProgramType = isFoldProgramType(root, pt, foldGroupMap);
					if (isFoldProgramType) {
						LogHelper.i(TAG, "bottom0 fold name = " + pt.name + ", id = " + pt.id);
						continue;
					}
					sortList.add(pt);
				}
				setItems(sortList);
			} else if (BusinessConfig.sPortalManagementStyle == 1) {
				List<ProgramType> sortList = new ArrayList<>();
				for (ProgramType pt : root.children) {
					if (pt.fixed == 1) {
						continue;
					}
					boolean isFoldProgramType = isFoldProgramType(root, pt, foldGroupMap);
					if (isFoldProgramType) {
						LogHelper.i(TAG, "bottom1 fold name = " + pt.name + ", id = " + pt.id);
						continue;
					}
					sortList.add(pt);
				}
				setItems(sortList);
			} else {
				List<ProgramType> sortList = new ArrayList<>();
				for (ProgramType pt : root.children) {
					boolean isFoldProgramType = isFoldProgramType(root, pt, foldGroupMap);
					if (isFoldProgramType) {
						LogHelper.i(TAG, "bottom2 fold name = " + pt.name + ", id = " + pt.id);
						continue;
					}
					sortList.add(pt);
				}
				setItems(sortList);
			}
			// Style 2 shows the scrollbar only beyond three pages. offsets divides the 150dp
			// travel over the gaps between pages; for example, getCount() of 5 gives 150/4 =
			// 37.5dp per page.
			if (BusinessConfig.sPortalManagementStyle == 2) {
				int totalPage = this.getCount();
				if (totalPage > 3) {
					pager2Scrollbar.setVisibility(View.VISIBLE);
				} else {
					pager2Scrollbar.setVisibility(View.GONE);
				}
				this.offsets = totalOffsets * 1.0f / (totalPage - 1);
				LogHelper.i(TAG + " BottomAdapter offsets :" + this.offsets + ";totalPage = " + totalPage + ";totalOffsets = " + totalOffsets);
			}
		}

		@Override
		public void bindData(View page, int position) {
			List<ProgramType> list = getItemsForPage(position);

			WeightGridLayout gridLayout = (WeightGridLayout) page;
			BottomLineAdapter adapter = (BottomLineAdapter) gridLayout.getAdapter();
			if (adapter == null) {
				gridLayout.setAdapter(adapter = new BottomLineAdapter());
			}
			adapter.setItems(list);
		}

		@Override
		public View createView(ViewGroup container, int position) {
			WeightGridLayout weightGridLayout = new WeightGridLayout(container.getContext());
			return weightGridLayout;
		}

		/**
		 * Divides the row height (74dp in style 1, 60dp otherwise) by the pager height, which is
		 * 256dp, or with label switching 210dp in style 2 and 282dp in the other styles.
		 */
		@Override
		public float getPageWidth(int position) {
			int height = SysUtils.dp2px(256);
			if (BusinessConfig.sEnableUserLabelSwitch) {
				if (BusinessConfig.sPortalManagementStyle == 2)
					height = SysUtils.dp2px(210);
				else
					height = SysUtils.dp2px(282);
			}
			return SysUtils.dp2px(BusinessConfig.sPortalManagementStyle == 1 ? 74.0f : 60.0f) / height;
		}

		/**
		 * The first and last pages pin the scrollbar to the ends of its travel; pages in between
		 * move it by position * offsets, for example 2 * 37.5 = 75dp.
		 */
		public void updateBottomScrollbar(int position) {
			float translationY;
			if (position == 0) {
				translationY = 0;
			} else if (position == getCount() - 1) {
				translationY = totalOffsets;
			} else {
				translationY = position * this.offsets;
			}
			LogHelper.i(TAG + " updateBottomScrollbar translationY = " + translationY + ",position = " + position);
			pager2Scrollbar.setTranslationY(translationY);
		}
	}

	/**
	 * One line of up to seven column cells, laid out horizontally without looping and spaced dp10
	 * apart. A click adds a column to the top row or removes it from there.
	 */
	class BottomLineAdapter extends ArrayLoopWeightGridAdapter<ProgramType> implements View.OnClickListener, View.OnFocusChangeListener {

		public BottomLineAdapter() {
			super(7);
			setEnableLoop(false);
			setOrientation(ORIENTATION_HORIZONTAL);
		}

		@Override
		public int getXSpace() {
			return dp10;
		}

		@Override
		public void bindData(View page, int position) {
			ProgramType data = getItem(position);
			TextView name = page.findViewById(R.id.name);
			name.setText(data.name);
			name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.textDp24);
			name.setTypeface(theme.primaryTypeface);
			name.setTextColor(ResUtils.getColorList(theme.primaryTextFocusColor, theme.primaryTextColor));

			ImageView lock = page.findViewById(R.id.icon_right_corner);
			if (data.fixed == 1) {
				Drawable img_lock_normal = theme.syncGetImgOrGradient("icon_column_management_lock_normal");
				Log.d(TAG, "img_lock_normal = " + img_lock_normal);
				if (img_lock_normal != null) {
					Drawable img_lock_focus = theme.syncGetImgOrGradient("icon_column_management_lock_focus");
					Log.d(TAG, "img_lock_focus = " + img_lock_focus);
					if (img_lock_focus != null) {
						lock.setImageDrawable(ResUtils.getDrawableList(img_lock_focus, img_lock_normal));
					} else {
						lock.setImageDrawable(img_lock_normal);
					}
				} else {
					lock.setImageDrawable(StaticResources.buildIconList(16,
							theme.primaryTextFocusColor,
							theme.primaryTextColor, 16, getString(com.melsadex.join.ui.user.R.string.iconfont_lock)));
				}
			} else if (topAdapter != null && topAdapter.contains(data)) {
				Drawable img_right_normal = theme.syncGetImgOrGradient("icon_column_management_right_normal");
				Log.d(TAG, "img_right_normal = " + img_right_normal);
				if (img_right_normal != null) {
					Drawable img_right_focus = theme.syncGetImgOrGradient("icon_column_management_right_focus");
					Log.d(TAG, "img_right_focus = " + img_right_focus);
					if (img_right_focus != null) {
						lock.setImageDrawable(ResUtils.getDrawableList(img_right_focus, img_right_normal));
					} else {
						lock.setImageDrawable(img_right_normal);
					}
				} else {
					lock.setImageDrawable(StaticResources.buildIconList(16,
							theme.primaryTextFocusColor,
							theme.primaryTextColor, 16, getString(com.melsadex.join.ui.user.R.string.iconfont_circle_check_mark)));
				}
			} else if (topGridAdapter != null && topGridAdapter.contains(data)) {
				Drawable img_right_normal = theme.syncGetImgOrGradient("icon_column_management_right_normal");
				Log.d(TAG, "img_right_normal = " + img_right_normal);
				if (img_right_normal != null) {
					Drawable img_right_focus = theme.syncGetImgOrGradient("icon_column_management_right_focus");
					Log.d(TAG, "img_right_focus = " + img_right_focus);
					if (img_right_focus != null) {
						lock.setImageDrawable(ResUtils.getDrawableList(img_right_focus, img_right_normal));
					} else {
						lock.setImageDrawable(img_right_normal);
					}
				} else {
					lock.setImageDrawable(StaticResources.buildIconList(16,
							theme.primaryTextFocusColor,
							theme.primaryTextColor, 16, getString(com.melsadex.join.ui.user.R.string.iconfont_circle_check_mark)));
				}
			} else {
				lock.setImageDrawable(null);
			}

			page.setTag(data);
		}

		@Override
		public View createView(ViewGroup parent, int position) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.portal_item_column_mgt_1, parent, false);
			view.setBackgroundDrawable(theme.getStateListBgDrawable(SysUtils.dp2px(theme.posterCornerRaiusDp), false));
			view.setOnClickListener(this);
			view.setOnFocusChangeListener(this);
			return view;
		}

		/**
		 * Toggles whether the clicked column is in the top row. Fixed columns are ignored. Adding
		 * removes the column from the hidden list; removing adds it there.
		 */
		@Override
		public void onClick(View v) {
			ProgramType pt = (ProgramType) v.getTag();
			if (pt.fixed == 1) {
				return;
			}
			ProgramType item = getTopAdapterItem(pt);
			if (BusinessConfig.sPortalManagementStyle == 2) {
				if (!topGridAdapter.contains(pt)) {
					topGridAdapter.add(pt);

					LogHelper.i(TAG + " remove pt hidePrograms.contains(item) :" + hidePrograms.contains(item) + "---" + item.name + " ,hidePrograms.size--0 :" + hidePrograms.size());
					// Drops only the first hidden entry that matches by name or by id.
					Iterator<ProgramType> iterator = hidePrograms.iterator();
					while (iterator.hasNext()) {
						ProgramType programType = iterator.next();
						if (programType.name.equals(item.name) || programType.id == item.id) {
							iterator.remove();
							break;
						}
					}

					LogHelper.i(TAG + " remove pt hidePrograms.contains(item) :" + hidePrograms.contains(item) + "---" + item.name + " ,hidePrograms.size--1 :" + hidePrograms.size());

				} else {
					// The grid never loses its last column.
					if (topGridAdapter.getItems().size() == 1 && BusinessConfig.sPortalManagementStyle != 1) {
						LogHelper.i(TAG + " remove pt fail");
						return;
					}
					topGridAdapter.remove(item);
					hidePrograms.add(item);
					LogHelper.i(TAG + " remove pt :" + item.name + "-----,curModeLabelId :" + curModeLabelId);
				}
			} else {
				LogHelper.i(TAG + " remove pt topAdapter.size :" + topAdapter.getItems().size());
				if (!topAdapter.contains(pt)) {
					topAdapter.add(pt);
					if (BusinessConfig.sPortalManagementStyle != 1) {
						if (pager0Adapter != null) {
							pager0Adapter.add(item);
						}
					}

					LogHelper.i(TAG + " remove pt hidePrograms.contains(item) :" + hidePrograms.contains(item) + "---" + item.name + " ,hidePrograms.size--0 :" + hidePrograms.size());
					Iterator<ProgramType> iterator = hidePrograms.iterator();
					while (iterator.hasNext()) {
						ProgramType programType = iterator.next();
						if (programType.name.equals(item.name) || programType.id == item.id) {
							iterator.remove();
							break;
						}
					}

					LogHelper.i(TAG + " remove pt hidePrograms.contains(item) :" + hidePrograms.contains(item) + "---" + item.name + " ,hidePrograms.size--1 :" + hidePrograms.size());

				} else {
					// Outside style 1 the top row keeps at least one column. In style 1 it may
					// become empty, a case onKeyDown bridges by jumping between page0 and the
					// bottom pager.
					if (topAdapter.getItems().size() == 1 && BusinessConfig.sPortalManagementStyle != 1) {
						LogHelper.i(TAG + " remove pt fail");
						return;
					}
					if (BusinessConfig.sPortalManagementStyle == 1) {
						// In style 1 the row goes back to its first page before the column is
						// removed.
						if (topPager.getCurrentItem() != 0) {
							topPager.setCurrentItem(0);
						}
					}
					topAdapter.remove(item);
					if (BusinessConfig.sPortalManagementStyle != 1) {
						if (pager0Adapter != null) {
							pager0Adapter.remove(item);
						}
					}
					hidePrograms.add(item);
					LogHelper.i(TAG + " remove pt :" + item.name + "-----,curModeLabelId :" + curModeLabelId);
				}
			}
			
			// Stores the working list under the current mode label or user id, so that
			// saveColumnData and a later focus change find it.
			if (curUser instanceof MainActivity.ExtUser) {
				hideProgramMaps.put(curModeLabelId, hidePrograms);
			} else {
				hideUserProgramMaps.put(curUser.user_id, hidePrograms);
			}

			// Rebinding this line refreshes its check marks. Outside style 1 the change is saved
			// at once; style 1 only flags it for the save prompt on BACK.
			notifyDataSetChanged();
			if (BusinessConfig.sPortalManagementStyle != 1) {
				saveColumnData(false);
			} else {
				changed = true;
				restored = false;
			}
		}

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// Mirrors the cell's focus into the selected state of its name text.
			if (hasFocus) {
				v.findViewById(R.id.name).setSelected(true);
			} else {
				v.findViewById(R.id.name).setSelected(false);
			}
		}
	}

	/**
	 * Paged row of columns for the top area in styles other than 2, and for page0 in style 1. In
	 * editable form a click toggles editMode, and in edit mode LEFT and RIGHT move the focused
	 * column.
	 */
	class TopAdapter extends ArrayPagerAdapter<ProgramType> implements View.OnClickListener, View.OnFocusChangeListener, View.OnKeyListener, ViewPager2.FastRebind {
		/**
		 * Fixed columns held back from the editable row in style 1; saveColumnData numbers them
		 * ahead of the row.
		 */
		public List<ProgramType> fixedItems = new ArrayList<>();
		public boolean editable;
		Map<Long, List<ProgramType>> foldGroupMap;

		/**
		 * editable is true for topPager and false for page0. Items are sorted by columnidx
		 * ascending, so columnidx values 3, 1, 2 come out as 1, 2, 3.
		 */
		public TopAdapter(ProgramType root, boolean editable) {
			this.editable = editable;

			List<ProgramType> sortList = new ArrayList<>();
			fixedItems.clear();

			// Fold groups are recorded here; saveColumnData reads the editable row's.
			if (isRealFoldStyle && root.group_list != null && root.group_list.size() > 0) {
				foldGroupMap = new HashMap<>();
			}

			for (ProgramType pt : root.children) {
				// In style 1 the editable row moves fixed columns into fixedItems instead of
				// showing them.
				if (editable && BusinessConfig.sPortalManagementStyle == 1 && pt.fixed == 1) {
					fixedItems.add(pt);
					continue;
				}

				// Drops non-fixed columns with columnidx of 10000 or more once the user has set
				// columns; the non-editable style 1 row also drops every non-fixed column, so
				// page0 shows only fixed ones.
				if ((pt.fixed == 0 && StbApp.hasUserSetColumns() && pt.columnidx >= 10000)
						|| (!editable && BusinessConfig.sPortalManagementStyle == 1 && pt.fixed == 0)) {
					continue;
				}

				boolean isFoldProgramType = isFoldProgramType(root, pt, foldGroupMap);
				if (isFoldProgramType) {
					LogHelper.i(TAG, "top fold name = " + pt.name + ", id = " + pt.id);
					continue;
				}

				sortList.add(pt);
			}

			Collections.sort(sortList, new Comparator<ProgramType>() {
				@Override
				public int compare(ProgramType lhs, ProgramType rhs) {
					return Long.compare(lhs.columnidx, rhs.columnidx);
				}
			});

			setItems(sortList);
		}

		@Override
		public float getPageWidth(int position) {
			// The style value is compared with a float literal, which matches style 1 exactly;
			// style 1 gets a slightly narrower page.
			if (BusinessConfig.sPortalManagementStyle == 1.0f)
				return 0.13114335f;
			return 0.13380282f;
		}

		@Override
		public void bindData(View page, int position) {
			ProgramType data = getItem(position);
			TextView name = page.findViewById(R.id.name);
			name.setText(data.name);
			name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.textDp24);
			name.setTypeface(theme.primaryTypeface);
			name.setTextColor(ResUtils.getColorList(theme.primaryTextFocusColor, theme.primaryTextColor));

			ImageView lock = page.findViewById(R.id.icon_right_corner);
			if (data.fixed == 1) {
				Drawable img_normal = theme.syncGetImgOrGradient("icon_column_management_lock_normal");
				Log.d(TAG, "img_normal = " + img_normal);
				if (img_normal != null) {
					Drawable img_focus = theme.syncGetImgOrGradient("icon_column_management_lock_focus");
					Log.d(TAG, "img_focus = " + img_focus);
					if (img_focus != null) {
						lock.setImageDrawable(ResUtils.getDrawableList(img_focus, img_normal));
					} else {
						lock.setImageDrawable(img_normal);
					}
				} else {
					lock.setImageDrawable(StaticResources.buildIconList(16,
							theme.primaryTextFocusColor,
							theme.primaryTextColor, 16, getString(com.melsadex.join.ui.user.R.string.iconfont_lock)));
				}
			} else {
				lock.setImageDrawable(null);
			}
			LogHelper.i(TAG + " TopAdapter bindData :" + data.name);
			page.setTag(data);
		}

		/**
		 * The right arrow shows unless topPager reports its last page. The left arrow needs a
		 * previous item, and with fixed.column.editable at 0 that item must also not be fixed.
		 */
		void toggleArrow(View view, boolean showArrow) {
			ImageView right = view.findViewById(R.id.icon_right);
			ImageView left = view.findViewById(R.id.icon_left);

			ProgramType data = (ProgramType) view.getTag();
			int index = items.indexOf(data);
			if (BusinessConfig.getExtIntOption("fixed.column.editable", 0) == 0)
				left.setVisibility(showArrow && index > 0 && items.get(index - 1).fixed == 0 ? View.VISIBLE : View.GONE);
			else
				left.setVisibility(showArrow && index > 0 ? View.VISIBLE : View.GONE);
			right.setVisibility(showArrow && !topPager.isLastPage() ? View.VISIBLE : View.GONE);
		}

		@Override
		public View createView(ViewGroup container, int position) {
			View view = LayoutInflater.from(container.getContext()).inflate(R.layout.portal_item_column_mgt_1, container, false);
			view.setBackgroundDrawable(theme.getStateListBgDrawable(SysUtils.dp2px(theme.posterCornerRaiusDp), false));

			ImageView left = view.findViewById(R.id.icon_left);
			left.setImageResource(com.melsadex.join.ui.ext.R.drawable.portal_arrow_down2);
			left.setRotation(90);

			ImageView right = view.findViewById(R.id.icon_right);
			right.setImageResource(com.melsadex.join.ui.ext.R.drawable.portal_arrow_down2);
			right.setRotation(-90);

			view.setOnClickListener(this);
			view.setOnFocusChangeListener(this);
			view.setOnKeyListener(this);

			return view;
		}

		/**
		 * Matches by id, because the top and bottom lists hold different objects for the same
		 * column.
		 */
		public boolean contains(ProgramType data) {
			for (ProgramType pt : items) {
				if (pt.id == data.id) return true;
			}
			return false;
		}

		public List<ProgramType> getItems() {
			return items;
		}

		/**
		 * With fixed.column.editable at 0, clicks on fixed columns and on the non-editable row are
		 * ignored; with any other value every click toggles editMode. Outside style 1, leaving
		 * edit mode refreshes the hint, hides the arrows and saves; style 1 only flags the change.
		 */
		@Override
		public void onClick(View v) {
			ProgramType data = (ProgramType) v.getTag();
			LogHelper.i(TAG + " TopAdapter onClick data.fixed :" + data.fixed + ";editable = " + editable + ";editMode = " + editMode);
			if (BusinessConfig.getExtIntOption("fixed.column.editable", 0) == 0)
				if (data.fixed == 1 || !editable) {
					return;
				}
			editMode = editMode == 0 ? 1 : 0;
			LogHelper.i(TAG + " TopAdapter onClick pager0Adapter = " + pager0Adapter + ";editMode = " + editMode);
			if (BusinessConfig.sPortalManagementStyle != 1) {
				StringConfig.setHtmlText(info1_tips, editMode == 0 ? (StringConfig.sAdjustColumnPosition1) : (StringConfig.sAdjustColumnPosition2));
				if (editMode == 0) {
					if (pager0Adapter != null) {
						List<ProgramType> list = new ArrayList<>(fixedItems);
						list.addAll(items);
						pager0Adapter.setItems(list);
					}
				}
				notifyDataSetChanged();
				toggleArrow(v, editMode == 1);
				if (editMode == 0) saveColumnData(false);
			} else {
				changed = true;
				restored = false;
			}
		}

		/**
		 * In edit mode the arrows follow focus. The update is posted to topPager so that it runs
		 * after the current focus dispatch, and it is skipped in style 1.
		 */
		@Override
		public void onFocusChange(final View v, final boolean hasFocus) {
			if (editMode == 1) {
				topPager.post(new Runnable() {
					@Override
					public void run() {
						if (BusinessConfig.sPortalManagementStyle != 1)
							toggleArrow(v, hasFocus);
					}
				});
			}
		}

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			LogHelper.i(TAG + " TopAdapter onKey getAction : " + event.getAction() + ",keyCode = " + keyCode + ",editMode = " + editMode);

			// Only key-down events in edit mode are handled, and items are reordered in place.
			// Every path except BACK and the consumed UP/DOWN returns false, so the key still goes
			// on to the default handling after a swap.
			if (editMode == 1 && event.getAction() == KeyEvent.ACTION_DOWN) {
				ProgramType data = (ProgramType) v.getTag();
				int index = items.indexOf(data);
				LogHelper.i(TAG, " TopAdapter onKey index : " + index + ",fixed = " + data.fixed);
				switch (keyCode) {
					// BACK in edit mode opens the save dialog in style 1; otherwise it clicks the
					// cell, which leaves edit mode and saves.
					case KeyEvent.KEYCODE_BACK: {
						if (BusinessConfig.sPortalManagementStyle == 1) {
							showSaveOrResetColumnDialog(true);
						} else {
							v.performClick();
						}
						return true;
					}
					// Outside style 1, UP and DOWN are consumed in edit mode, so focus cannot
					// leave the row while a column is being moved.
					case KeyEvent.KEYCODE_DPAD_UP: {
						if (BusinessConfig.sPortalManagementStyle != 1) {
							return true;
						}
						break;
					}
					case KeyEvent.KEYCODE_DPAD_DOWN: {
						if (BusinessConfig.sPortalManagementStyle != 1) {
							return true;
						}
						break;
					}
					case KeyEvent.KEYCODE_DPAD_LEFT: {
						if (index > 0) {
							LogHelper.i(TAG, "fixed.column.editable = " + BusinessConfig.getExtIntOption("fixed.column.editable", 0));
							// With fixed.column.editable at 0, a column cannot move left past a
							// fixed one outside style 1; rebindDataSet redraws the row in its new
							// order.
							if (BusinessConfig.getExtIntOption("fixed.column.editable", 0) == 0 && items.get(index - 1).fixed == 1 && BusinessConfig.sPortalManagementStyle != 1) {
								return true;
							}
							Collections.swap(items, index, index - 1);
							topPager.rebindDataSet();
						}
						break;
					}
					case KeyEvent.KEYCODE_DPAD_RIGHT: {
						if (index < items.size() - 1) {
							Collections.swap(items, index, index + 1);
							topPager.rebindDataSet();
						}
						break;
					}

				}
			}
			return false;
		}

	}

	/**
	 * Top grid used in style 2: 21 cells are visible, seven per line, in three lines, paged
	 * vertically. The inherited offset scrolls by whole lines, totalPage counts lines, and
	 * calculatePageAndScrollRange must run after any change to the number of items.
	 */
	class TopGridLineAdapter extends ArrayLoopWeightGridAdapter<ProgramType> implements View.OnClickListener, View.OnFocusChangeListener, View.OnKeyListener {
		public List<ProgramType> fixedItems = new ArrayList<>();
		/**
		 * Scrollbar travel of 140dp, divided over the gaps between lines into offsets.
		 */
		int totalOffsets = StbApp.dp2px(140);
		int totalPage;
		float offsets;
		Map<Long, List<ProgramType>> foldGroupMap;

		public TopGridLineAdapter(ProgramType root) {
			super(21);
			setLineSize(7);
			setOrientation(ORIENTATION_VERTICAL);

			List<ProgramType> sortList = new ArrayList<>();
			fixedItems.clear();

			if (isRealFoldStyle && root.group_list != null && root.group_list.size() > 0) {
				foldGroupMap = new HashMap<>();
			}

			for (ProgramType pt : root.children) {
				if (pt.fixed == 0 && StbApp.hasUserSetColumns() && pt.columnidx >= 10000) {
					continue;
				}

				boolean isFoldProgramType = isFoldProgramType(root, pt, foldGroupMap);
				if (isFoldProgramType) {
					LogHelper.i(TAG, "fold name = " + pt.name + ", id = " + pt.id);
					continue;
				}

				sortList.add(pt);
			}

			Collections.sort(sortList, new Comparator<ProgramType>() {
				@Override
				public int compare(ProgramType lhs, ProgramType rhs) {
					return Long.compare(lhs.columnidx, rhs.columnidx);
				}
			});
			setItems(sortList);
			calculatePageAndScrollRange();
			setEnableLoop(false);
		}

		/**
		 * When an add creates a new line and there are more than three lines, scrolls one line
		 * down. For example, 21 items plus one give 4 lines, so offset moves from 0 to 7.
		 */
		@Override
		public void addAll(Collection<ProgramType> items) {
			int lastPage = totalPage;
			super.addAll(items);
			calculatePageAndScrollRange();
			LogHelper.i(TAG + " addAll lastPage = " + lastPage + ",totalPage = " + totalPage + ",offset = " + offset);
			if (totalPage > lastPage && totalPage > 3) {
				offset += lineSize;
				notifyDataSetChanged();
			}
		}

		@Override
		public int getXSpace() {
			return dp10;
		}

		@Override
		public int getYSpace() {
			return dp10;
		}

		/**
		 * Also tags the cell with its item index (item_position); onFocusChange reads it to work
		 * out the cell's line for the scrollbar.
		 */
		@Override
		public void bindData(View page, int position) {
			ProgramType data = getItem(position);
			TextView name = page.findViewById(R.id.name);
			name.setText(data.name);
			name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.textDp24);
			name.setTypeface(theme.primaryTypeface);
			name.setTextColor(ResUtils.getColorList(theme.primaryTextFocusColor, theme.primaryTextColor));

			ImageView lock = page.findViewById(R.id.icon_right_corner);
			if (data.fixed == 1) {
				Drawable img_lock_normal = theme.syncGetImgOrGradient("icon_column_management_lock_normal");
				Log.d(TAG, "img_lock_normal = " + img_lock_normal);
				if (img_lock_normal != null) {
					Drawable img_lock_focus = theme.syncGetImgOrGradient("icon_column_management_lock_focus");
					Log.d(TAG, "img_lock_focus = " + img_lock_focus);
					if (img_lock_focus != null) {
						lock.setImageDrawable(ResUtils.getDrawableList(img_lock_focus, img_lock_normal));
					} else {
						lock.setImageDrawable(img_lock_normal);
					}
				} else {
					lock.setImageDrawable(StaticResources.buildIconList(16,
							theme.primaryTextFocusColor,
							theme.primaryTextColor, 16, getString(com.melsadex.join.ui.user.R.string.iconfont_lock)));
				}
			} else {
				lock.setImageDrawable(null);
			}

			page.setTag(data);
			page.setTag(R.id.item_position, toItemIndex(position));
		}

		/**
		 * All four arrows reuse one down-pointing drawable, rotated 90 degrees for left, -90 for
		 * right and 180 for up.
		 */
		@Override
		public View createView(ViewGroup parent, int position) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.portal_item_column_mgt_2, parent, false);
			view.setBackgroundDrawable(theme.getStateListBgDrawable(SysUtils.dp2px(theme.posterCornerRaiusDp), false));

			ImageView left = view.findViewById(R.id.icon_left);
			left.setImageResource(com.melsadex.join.ui.ext.R.drawable.portal_arrow_down2);
			left.setRotation(90);

			ImageView right = view.findViewById(R.id.icon_right);
			right.setImageResource(com.melsadex.join.ui.ext.R.drawable.portal_arrow_down2);
			right.setRotation(-90);

			ImageView top = view.findViewById(R.id.icon_top);
			top.setImageResource(com.melsadex.join.ui.ext.R.drawable.portal_arrow_down2);
			top.setRotation(180);

			ImageView bottom = view.findViewById(R.id.icon_bottom);
			bottom.setImageResource(com.melsadex.join.ui.ext.R.drawable.portal_arrow_down2);

			view.setOnClickListener(this);
			view.setOnFocusChangeListener(this);

			return view;
		}

		/**
		 * Fixed columns cannot enter edit mode. Each click on another cell toggles editMode and
		 * redraws; leaving edit mode saves at once.
		 */
		@Override
		public void onClick(View v) {
			ProgramType data = (ProgramType) v.getTag();
			LogHelper.i(TAG + " TopGridLineAdapter onClick data.fixed :" + data.fixed + ";editMode = " + editMode);
			if (data.fixed == 1) {
				return;
			}
			editMode = editMode == 0 ? 1 : 0;
			LogHelper.i(TAG + " TopGridLineAdapter onClick editMode = " + editMode);
			if (BusinessConfig.sPortalManagementStyle != 1) {
				StringConfig.setHtmlText(info1_tips, editMode == 0 ? (StringConfig.sAdjustColumnPosition1) : (StringConfig.sAdjustColumnPosition2));
				notifyDataSetChanged();
				toggleArrow(v, editMode == 1);
				if (editMode == 0) {
					saveColumnData(false);
				}
			}
		}

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			LogHelper.i(TAG + " TopGridLineAdapter onKey getAction : " + event.getAction() + ",keyCode = " + keyCode);
			if (editMode == 1 && event.getAction() == KeyEvent.ACTION_UP) {
				ProgramType data = (ProgramType) v.getTag();
				int index = items.indexOf(data);
				LogHelper.i(TAG + " TopGridLineAdapter onKey index : " + index + ",items.size = " + items.size());
				switch (keyCode) {
					case KeyEvent.KEYCODE_BACK: {
						v.performClick();
						return true;
					}
					case KeyEvent.KEYCODE_DPAD_DOWN: {
						if (index - lineSize >= 0) {
							Collections.swap(items, index, index - lineSize);
							notifyDataSetChanged();
						}
						break;
					}
					case KeyEvent.KEYCODE_DPAD_UP: {
						if (index + lineSize < items.size()) {
							Collections.swap(items, index, index + lineSize);
							notifyDataSetChanged();
						}
						break;
					}
					case KeyEvent.KEYCODE_DPAD_LEFT: {
						if (index >= 0) {
							if (items.get(index).fixed == 1) {
								return true;
							}
							Collections.swap(items, index + 1, index);
							notifyDataSetChanged();
							return true;
						}
						break;
					}
					case KeyEvent.KEYCODE_DPAD_RIGHT: {
						if (index <= items.size() - 1) {
							Collections.swap(items, index, index - 1);
							notifyDataSetChanged();
							return true;
						}
						break;
					}
				}
			}
			return false;
		}

		/**
		 * Moves the focused column in edit mode, but only when the focused view is a direct child
		 * of topGrid. After a move the event still goes to super.onDispatchKey, which carries out
		 * the default handling.
		 */
		@Override
		public boolean onDispatchKey(KeyEvent event) {
			View current = getCurrentFocus();
			LogHelper.i(TAG + " TopGridLineAdapter onDispatchKey getAction : " + event.getAction() + ",getKeyCode = " + event.getKeyCode() + ",offset = " + offset);
			if (current == null || current.getParent() != topGrid) {
				return super.onDispatchKey(event);
			}

			if (editMode == 1 && event.getAction() == KeyEvent.ACTION_DOWN) {
				ProgramType data = (ProgramType) current.getTag();
				int index = items.indexOf(data);
				LogHelper.i(TAG + " TopGridLineAdapter onDispatchKey index : " + index + ",items.size = " + items.size());
				switch (event.getKeyCode()) {
					case KeyEvent.KEYCODE_BACK: {
						current.performClick();
						return true;
					}
					// UP moves the column one line up unless that cell is fixed or the column is
					// already on the first line. Operate style 0 swaps the two cells; style 1
					// removes the column and inserts it a line earlier, shifting the cells in
					// between by one.
					case KeyEvent.KEYCODE_DPAD_UP: {
						if (index - lineSize >= 0) {
							if (items.get(index - lineSize).fixed == 1) {
								return true;
							}
							if (BusinessConfig.sPortalManagementOperateStyle == 0) {
								Collections.swap(items, index, index - lineSize);
							} else if (BusinessConfig.sPortalManagementOperateStyle == 1) {
								items.remove(index);
								items.add(index - lineSize, data);
							}
							notifyDataSetChanged();
						} else {
							return true;
						}
						break;
					}
					// With 16 items, lineSize 7 and 3 lines: limitStart = 16-1-7 = 8 and limitEnd
					// = 14. Indices up to 8 have a cell below them and move normally. Indices 9 to
					// 13 are consumed in operate style 0 and moved to the end in style 1; 14 and
					// 15, on the last line, are consumed.
					case KeyEvent.KEYCODE_DPAD_DOWN: {
						if (lineSize + index <= items.size() - 1) {
							if (BusinessConfig.sPortalManagementOperateStyle == 0) {
								Collections.swap(items, index, lineSize + index);
							} else if (BusinessConfig.sPortalManagementOperateStyle == 1) {
								items.remove(index);
								items.add(lineSize + index, data);
							}
							notifyDataSetChanged();
						} else {
							int limitStart = items.size() - 1 - lineSize;
							int limitEnd = lineSize * (totalPage - 1);
							LogHelper.i(TAG + " TopGridLineAdapter onDispatchKey index : " + index + ",limitStart = " + limitStart + ",limitEnd = " + limitEnd);
							if (index > limitStart && index < limitEnd) {
								LogHelper.i(TAG + " TopGridLineAdapter onDispatchKey sPortalManagementOperateStyle : " + BusinessConfig.sPortalManagementOperateStyle);
								if (BusinessConfig.sPortalManagementOperateStyle == 0) {
									return true;
								} else if (BusinessConfig.sPortalManagementOperateStyle == 1) {
									ProgramType type = items.remove(index);
									items.add(data);
									notifyDataSetChanged();
								}
							} else if (index >= limitEnd) {
								return true;
							}
						}
						break;
					}
					// LEFT and RIGHT move the column within its line only. index % lineSize is 0
					// on the first column (for example index 7), and (index + 1) % lineSize is 0
					// on the last. LEFT stops at a fixed neighbour, and RIGHT stops at the last
					// item.
					case KeyEvent.KEYCODE_DPAD_LEFT: {
						if ((index % lineSize) != 0) {
							if (items.get(index - 1).fixed == 1) {
								return true;
							}
							Collections.swap(items, index, index - 1);
							notifyDataSetChanged();
						}
						break;
					}
					case KeyEvent.KEYCODE_DPAD_RIGHT: {
						if (((index + 1) % lineSize) != 0) {
							if (index >= items.size() - 1) {
								return true;
							}
							Collections.swap(items, index, index + 1);
							notifyDataSetChanged();
						}
						break;
					}
				}
			}
			return super.onDispatchKey(event);
		}

		/**
		 * The arrows shown match the moves onDispatchKey allows. For example, with 16 items in
		 * operate style 1, limitEnd = 7 * 2 = 14, so cells 0 to 13 show a bottom arrow and cells
		 * 14 and 15 do not.
		 */
		void toggleArrow(View view, boolean showArrow) {
			ImageView right = view.findViewById(R.id.icon_right);
			ImageView left = view.findViewById(R.id.icon_left);
			ImageView top = view.findViewById(R.id.icon_top);
			ImageView bottom = view.findViewById(R.id.icon_bottom);
			ProgramType data = (ProgramType) view.getTag();
			int index = items.indexOf(data);
			LogHelper.i(TAG + " toggleArrow index : " + index + ",items.size = " + items.size());
			left.setVisibility(showArrow && (index % lineSize) != 0 && index > 0 && items.get(index - 1).fixed == 0 ? View.VISIBLE : View.GONE);
			right.setVisibility(showArrow && (index + 1) % lineSize != 0 && (index != items.size() - 1) ? View.VISIBLE : View.GONE);
			top.setVisibility(showArrow && (index >= lineSize) && (items.get(index - lineSize).fixed == 0) ? View.VISIBLE : View.GONE);

			if (BusinessConfig.sPortalManagementOperateStyle == 0) {
				bottom.setVisibility(showArrow && index + lineSize <= items.size() - 1 ? View.VISIBLE : View.GONE);
			} else if (BusinessConfig.sPortalManagementOperateStyle == 1) {
				int limitEnd = lineSize * (totalPage - 1);
				bottom.setVisibility(showArrow && (index < limitEnd) ? View.VISIBLE : View.GONE);
			}
		}

		public List<ProgramType> getItems() {
			return items;
		}

		/**
		 * When the removal drops a line and the grid is scrolled at least one line, it scrolls
		 * back up one line so that the view does not point past the end.
		 */
		public void remove(ProgramType item) {
			LogHelper.i(TAG + " remove offset = " + offset);
			if (items.remove(item)) {
				int lastPage = totalPage;
				calculatePageAndScrollRange();
				LogHelper.i(TAG + " remove lastPage = " + lastPage + ",totalPage = " + totalPage + ",offset = " + offset);
				if (offset >= lineSize && lastPage > totalPage) {
					offset -= lineSize;
				}
				notifyDataSetChanged();
			}
		}

		public boolean contains(ProgramType data) {
			for (ProgramType pt : items) {
				if (pt.id == data.id) return true;
			}
			return false;
		}

		public void updateTopGridScrollbar(int position) {
			float translationY;
			if (position == 0) {
				translationY = 0;
			} else if (position == totalPage - 1) {
				translationY = totalOffsets;
			} else {
				translationY = position * this.offsets;
			}
			LogHelper.i(TAG + " updateTopGridScrollbar translationY = " + translationY + ",position = " + position);
			pager12Scrollbar.setTranslationY(translationY);

		}

		/**
		 * Line count by ceiling division: 14 items give 2 lines and 15 give 3. The scrollbar shows
		 * beyond three lines. offsets = 140dp / (totalPage - 1), for example 70dp for 3 lines.
		 */
		private void calculatePageAndScrollRange() {
			totalPage = items.size() % lineSize == 0 ? items.size() / lineSize : items.size() / lineSize + 1;
			if (totalPage > 3) {
				pager12Scrollbar.setVisibility(View.VISIBLE);
			} else {
				pager12Scrollbar.setVisibility(View.GONE);
			}
			offsets = totalOffsets * 1.0f / (totalPage - 1);
			LogHelper.i(TAG + " calculatePageAndScrollRange offsets :" + offsets + ";totalPage = " + totalPage + ";totalOffsets = " + totalOffsets + ";offset = " + offset);
		}

		@Override
		public void onFocusChange(final View v, final boolean hasFocus) {
			if (editMode == 1) {
				topGrid.post(new Runnable() {
					@Override
					public void run() {
						if (BusinessConfig.sPortalManagementStyle != 1)
							toggleArrow(v, hasFocus);
					}
				});
			}
			if (hasFocus) {
				v.setSelected(true);
				int position = (Integer) v.getTag(R.id.item_position);
				int page = position / lineSize;
				LogHelper.i(TAG + " TopGridLineAdapter onFocusChange position :" + position + ",page = " + page);
				updateTopGridScrollbar(page);
			} else {
				v.setSelected(false);
			}
		}
	}

	/**
	 * Cards in the mode pager. When the home has exactly one user, the cards are label modes from
	 * getModeUsers. Otherwise a super user gets every home user and anyone else gets only their
	 * own entry. Focusing a card switches the column lists to that user or mode.
	 */
	class UserModeAdapter extends ArrayPagerAdapter<User> implements View.OnClickListener, View.OnFocusChangeListener {

		public UserModeAdapter() {
			if (StbApp.sHome != null && StbApp.sHome.user_list.size() == 1) {
				setItems(getModeUsers());
			} else {
				List<User> users = new ArrayList<>();
				if (StbApp.currentLogin.is_super_user != 1) {
					for (int i = 0; i < StbApp.sHome.user_list.size(); i++) {
						if (StbApp.sHome.user_list.get(i).user_id == StbApp.currentLogin.user_id) {
							users.add(StbApp.sHome.user_list.get(i));
							break;
						}
					}
				} else {
					users.addAll(StbApp.sHome.user_list);
				}
				setItems(users);
			}
		}

		/**
		 * An ExtUser with an icon map loads its 140x140 image, one without a map shows its own
		 * drawable, and a plain user always loads the 140x140 image.
		 */
		@Override
		public void bindData(View page, int position) {
			User data = getItem(position);
			TextView name = page.findViewById(R.id.name);
			CircleImageView icon = page.findViewById(tvkit.item.R.id.icon);

			name.setTextColor(cn.melsadex.android.res.ResUtils.getColorList(theme.primaryTextFocusColor, theme.primaryTextColor));
			page.setBackgroundDrawable(cn.melsadex.android.res.ResUtils.getDrawableList(theme.primaryFocusColor, 0));
			name.setTypeface(theme.primaryTypeface);
			name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.textDp24);
			if (data instanceof MainActivity.ExtUser) {
				MainActivity.ExtUser extUser = (MainActivity.ExtUser) data;
				if (extUser.icon_url != null) {
					imgFetcher.loadImage(data.icon_url.get("140x140"), icon);
				} else {
					icon.setImageDrawable(extUser._drawable);
				}
				name.setText(data.nick_name);
				LogHelper.i(TAG + "UserModeAdapter  bindData :" + data.nick_name);
			} else {
				imgFetcher.loadImage(data.icon_url.get("140x140"), icon);
				name.setText(data.nick_name);
			}
			page.setTag(data);
		}

		@Override
		public View createView(ViewGroup container, int position) {
			View view = LayoutInflater.from(container.getContext()).inflate(R.layout.portal_item_mode_user_lite, container, false);
			view.setOnClickListener(this);
			view.setOnFocusChangeListener(this);
			return view;
		}

		@Override
		public float getPageWidth(int position) {
			return 0.13380282f;
		}

		@Override
		public void onClick(View v) {
			LogHelper.i(TAG + "UserModeAdapter onClick");
			final User user = (User) v.getTag();
			if (BusinessConfig.sEnableUserLabelSwitch) {
				return;
			}
			if (user.user_id == HomedDataManager.getUserId()) {
				if (!PlaylistManager.isPlaylistAccount()) {
					Intent ua = EntryRouter.getUserCenter();
					ua.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(ua);
				}
			} else {

				AccountAdminManager.VerifyResult action = new AccountAdminManager.VerifyResult() {
					@Override
					public void onVerifyResult(boolean result) {
						if (result) {
							if (user instanceof MainActivity.ExtUser) {
								final MainActivity.ExtUser extUser = (MainActivity.ExtUser) user;
								if (extUser._intent != null) {
									startActivity(extUser._intent);
								} else if (extUser._userLabel != null) {
									StbApp.sApp.switchUserMode(extUser._userLabel);
									new Thread(new Runnable() {
										@Override
										public void run() {
											updateModeTypeList(extUser._userLabel.id, "1");
											updateModeTypeList(extUser._userLabel.id, "");
										}
									}).start();
									Messager.show(StringConfig.sSwitchingUserData, 2000);
								}
							} else if (user.user_id == -1) {
								startActivity(EntryRouter.getThemeIntent("face_login"));
							} else if (user.user_id == -2) {
								Intent qr = EntryRouter.getThemeIntent("qr_code");
								if (qr != null) {
									startActivity(qr);
								}
							} else {
								StbApp.sApp.switchUser(user.user_name, null);
								Messager.show(StringConfig.sSwitchingUserData, 2000);
							}
						}
					}
				};

				if (PlaylistManager.isPlaylistAccount()) {
					PlaylistManager.verifyAdult(action);
				} else {
					AccountAdminManager.get().verifyChildLockPwd(2, action);
				}
			}
		}

		/**
		 * Only gaining focus matters: curUser becomes the card's user, and when the label id or
		 * user id differs from the previous one, the hidden list is swapped and both lists are
		 * fetched again for the new key. When the map holds any entry, hidePrograms switches to
		 * the list stored for the new key, or to a fresh list if none is stored and the current
		 * one is not empty.
		 */
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			final User user = (User) v.getTag();
			if (hasFocus) {
				LogHelper.i(TAG + " UserModeAdapter onFocusChange hasFocus :" + hasFocus);
				lastUser = curUser;
				curUser = user;
				if (user instanceof MainActivity.ExtUser) {
					lastModeLabelId = curModeLabelId;
					curModeLabelId = ((MainActivity.ExtUser) user)._userLabel.id;
					LogHelper.i(TAG + " UserModeAdapter :" + curModeLabelId.equals(lastModeLabelId));
					if (!curModeLabelId.equals(lastModeLabelId)) {
						if (hideProgramMaps != null && hideProgramMaps.keySet().size() > 0) {
							if (hideProgramMaps.get(curModeLabelId) != null) {
								hidePrograms = hideProgramMaps.get(curModeLabelId);
							} else {
								if (hidePrograms != null && hidePrograms.size() > 0) {
									hidePrograms = new ArrayList<>();
								}
							}
						}
						new Thread(new Runnable() {
							@Override
							public void run() {
								updateModeTypeList("" + StbApp.currentLogin.user_id, curModeLabelId, "1");
								updateModeTypeList("" + StbApp.currentLogin.user_id, curModeLabelId, "");
							}
						}).start();
					}
					// The header shows the mode's nick name with the mode suffix added unless it
					// already ends with it; a plain user's name gets the user suffix.
					MainActivity.ExtUser extUser = (MainActivity.ExtUser) user;
					info1_tips.setText(StringConfig.textWithIconFont(StringConfig.sAdjustColumnByKey));
					if (extUser.nick_name.endsWith("模式")) {
						topInfo.setText(extUser.nick_name);
					} else {
						topInfo.setText(extUser.nick_name + "模式");
					}

				} else {
					LogHelper.i(TAG + " UserModeAdapter onFocusChange :" + user.nick_name + ",curUser.user_id:" + curUser.user_id + ",lastUser.user_id :" + lastUser.user_id);
					if (curUser.user_id != lastUser.user_id) {
						if (hideUserProgramMaps != null && hideUserProgramMaps.keySet().size() > 0) {
							if (hideUserProgramMaps.get(curUser.user_id) != null) {
								hidePrograms = hideUserProgramMaps.get(curUser.user_id);
							} else {
								if (hidePrograms != null && hidePrograms.size() > 0) {
									hidePrograms = new ArrayList<>();
								}
							}
						}
						new Thread(new Runnable() {
							@Override
							public void run() {
								updateModeTypeList(user, "1");
								updateModeTypeList(user, "");
							}
						}).start();
					}
					info1_tips.setText(StringConfig.textWithIconFont(StringConfig.sAdjustColumnByKey));
					topInfo.setText(user.nick_name + "用户");
				}
			}

		}
	}

	/**
	 * Shows one save-or-reset dialog, closing any that is already showing. With save true, confirm
	 * saves and the save callback finishes the activity, while cancel finishes without saving.
	 * With save false, confirm resets and cancel only closes.
	 */
	private void showSaveOrResetColumnDialog(final boolean save) {
		if (mSaveColumnDialog != null && mSaveColumnDialog.isShowing()) {
			Log.d(TAG, "dismissDialog");
			mSaveColumnDialog.dismiss();
			mSaveColumnDialog = null;
		}

		Log.d(TAG, "showSaveOrResetColumnDialog");
		mSaveColumnDialog = new Dialog(ColumnManagementActivity.this, R.style.dialog);
		mSaveColumnDialog.setContentView(R.layout.dialog_save_column);

		ThemeManager.Theme theme = ThemeManager.mainTheme;

		BaseMediaLayout content = mSaveColumnDialog.findViewById(tvkit.item.R.id.content);
		content.enableHardwareLayer = false;
		int radius = SysUtils.dp2px(5);
		content.setRadius(radius);
		View topLine = mSaveColumnDialog.findViewById(R.id.top_line);
		topLine.setBackgroundDrawable(theme.getPrimaryFocusDrawable(0));

		TextView title = mSaveColumnDialog.findViewById(tvkit.item.R.id.title);
		title.setText(save ? "是否保存对桌面的调整？":"确定恢复栏目默认状态？");
		ThemeWidgetBuilder.setDefaultTextStyle(theme, title, theme.textDp24);

		Button confirm = mSaveColumnDialog.findViewById(R.id.dialog_save_column_btn_confirm);
		Button cancel = mSaveColumnDialog.findViewById(R.id.dialog_save_column_btn_cancel);
		confirm.setText(save ? "保存":"恢复");
		cancel.setText(save ? "不保存":"取消");

		ThemeWidgetBuilder.setDefaultTextStyle(theme, confirm, theme.textDp28);
		ThemeWidgetBuilder.setDefaultTextStyle(theme, cancel, theme.textDp28);

		ThemeWidgetBuilder.setBgStyle(confirm, theme, null, radius, 0);
		ThemeWidgetBuilder.setBgStyle(cancel, theme, null, radius, 0);

		confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(TAG, "showSaveOrResetColumnDialog onClick confirm save = " + save);
				if (save)
					saveColumnData(true);
				else
					reset();

				mSaveColumnDialog.dismiss();
			}
		});

		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(TAG, "showSaveOrResetColumnDialog onClick cancel");
				mSaveColumnDialog.dismiss();
				if (save)
					finish();
			}
		});

		mSaveColumnDialog.show();

		mSaveColumnDialog.getWindow().setDimAmount(0.8f);
	}

	/**
	 * Reports whether pt is folded under some group's main column and so should be left out of a
	 * row. When pt is itself a group main, the other children listed in that group are appended to
	 * foldMap under pt's id. For example, a group with main 5 and labels "5","7","9" gives pt 5 ->
	 * false with foldMap {5: [7, 9]}, and pt 7 -> true. foldMap is only touched when group_list is
	 * not empty, which is exactly when the adapters create it.
	 */
	private boolean isFoldProgramType(ProgramType root, ProgramType pt, Map<Long, List<ProgramType>> foldMap) {
		if (!isRealFoldStyle) {
			return false;
		}
		boolean contains = false;
		if (root != null && pt != null && root.group_list != null && root.group_list.size() > 0) {
			for (int i = 0; i < root.group_list.size(); i++) {
				ProgramTypeGroup group = root.group_list.get(i);
				List<String> labelList = group.getLabelList();
				//分组主节点单独处理，将该组的其余节点加入折叠列表
				if (pt.id == group.main_id) {
					List<ProgramType> foldList = foldMap.get(pt.id);
					if (foldList == null) {
						foldList = new ArrayList<>();
						foldMap.put(pt.id, foldList);
					}
					for (String labelId : labelList) {
						long id = Long.parseLong(labelId);
						ProgramType matchingChild = findChildById(root.children, id);
						if (matchingChild != null && matchingChild.id != group.main_id) {
							foldList.add(matchingChild);
						}
					}
				} else if (labelList != null) {
					contains = labelList.contains(String.valueOf(pt.id));
					if (contains) {
						break;
					}
				}
			}
		}
		LogHelper.i(TAG, "isFoldProgramType " + (pt != null ? ("name = " + pt.name + ", id = " + pt.id) : "pt is null") + ", contains = " + contains);
		return contains;
	}

	/**
	 * Linear search that returns the first child with the given id, or null when none matches.
	 */
	private ProgramType findChildById(List<ProgramType> children, long id) {
		for (ProgramType child : children) {
			if (child.id == id) {
				return child;
			}
		}
		return null;
	}
}
