package com.melsadex.join.homed.stbportal;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager2;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import cn.melsadex.android.LogHelper;
import cn.melsadex.android.net.http.RequestParams;
import cn.melsadex.android.net.imgcache.SharedImageFetcher;
import com.melsadex.join.homed.lib.data.HomedAPI;
import com.melsadex.join.homed.lib.data.account.Home;
import com.melsadex.join.homed.lib.data.account.User;
import com.melsadex.join.homed.lib.data.homed.ProgramType;
import com.melsadex.join.homed.lib.data.homed.RespProgramTypeList;
import com.melsadex.join.homed.lib.data.userlabel.RespLabelList;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.ClientActivity;
import com.melsadex.join.homed.stb.EntryRouter;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.StringConfig;
import com.melsadex.join.homed.stb.domain.BaseTreeNavMediaDataSource;
import com.melsadex.join.homed.stb.playlist.PlaylistManager;
import com.melsadex.join.homed.stb.util.LocalIntentUtils;
import com.melsadex.join.homed.stb.voice.iflytek.BaseVoiceControlFragment;
import com.melsadex.join.homed.stbportal.domain.MenuEntry;
import com.melsadex.join.homed.stbportal.ui.BaseMenuFragment;
import com.melsadex.join.homed.stbportal.ui.FragmentFactory;
import com.melsadex.join.homed.stbportal.ui.SharedDvbPlayerHolder;
import com.melsadex.join.protocol.a7.ServiceHelper;
import com.melsadex.join.topway.homed.live.Messager;
import com.squareup.otto.Subscribe;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class MainActivity extends ClientActivity
		implements View.OnClickListener, BaseVoiceControlFragment.IDynamicVoiceCommands, SharedDvbPlayerHolder.ISharedDvbPlayerHolder, BaseTreeNavMediaDataSource.ITreeNavMediaCallback {
	static OttoPortalIdleState portalIdleState;
	static final String TAG = MainActivity.class.getSimpleName()+"_portal";

	public ThemeManager.Theme currentTheme = ThemeManager.mainTheme;
	ThemeManager.Theme lastTheme;
	ProgramType displayRoot;
	public List<MenuEntry> menuList;
	Map<String, MenuEntry> menuMap = new HashMap<>();
	ServiceHelper sHelper = ServiceHelper.createOneHelper();
	public MenuEntry currentMenuEntry;
	TextPaint titlePaint;
	public View extContentHolder;
	protected BaseTreeNavMediaDataSource mUniDS;

	public ViewPager2 contentLayout;
	public ViewPager2 titlePager;
	int defaultMenuItem;
	/**
	 * root type
	 */
	public long rootLabel;
	public String rootStrId;

	public boolean isDefaultHome = true;
	public boolean isTop = true;
	public PortalOverlay portalOverlay;

	public String themeId;
	long launchLabelId;
	int launchLabelPosition;
	String launchOriginalLabelId;
	public JSONObject extraParams;
	public List<String> childLabelIds;
	public int extWidth;

	public boolean paused = false;

	boolean stopped = false;
	boolean visible = false;

	long updateTime;

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		ThemeManager.syncTheme();
		Log.d(TAG, "onNewIntent intent=" + intent.toUri(0));
		// Intents marked "_client_resume" change nothing beyond the theme sync above.
		if (intent.getBooleanExtra("_client_resume", false)) {
			return;
		}
		Log.d(TAG, "portal_update_type_list = " + BusinessConfig.getExtIntOption("portal_update_type_list", 1));
		// Setting the option to 0 turns off all label and menu handling for new intents.
		if (BusinessConfig.getExtIntOption("portal_update_type_list", 1) == 0) {
			return;
		}
		if (isDefaultHome && displayRoot != null && StbApp.isLogin() && !StbApp.sIsOfflineLogin) {
			// The type list is refreshed only when the last update is older than the configured
			// interval and the intent does not ask to focus a label.
			long delta = SystemClock.elapsedRealtime() - StbApp.sApp.lastTypeListUpdateTime;
			StbApp.sApp.refreshLoginIfFailed();
			Log.d(TAG, "try to update root program type delta = " + delta + ", interval = "
					+ BusinessConfig.sPortalResumeCheckInterval);
			if (!intent.hasExtra("focus_label") && currentMenuEntry != null
					&& delta > BusinessConfig.sPortalResumeCheckInterval) {
				StbApp.sApp.updateTypeList(false);
			}
			Object fragment = getCurrentFragment();
			Log.d(TAG, "onNewIntent currentFragment = " + fragment);
			if (fragment instanceof BaseMenuFragment) {
				((BaseMenuFragment) fragment).onActivityNewIntent();
			}
		}
		PortalSharedStates.setActiveEntry(null);
		int lp = LocalIntentUtils.getIntExtra(intent, "label_position", 0);
		launchLabelId = LocalIntentUtils.getLongExtra(intent, "focus_label", 0L);
		launchOriginalLabelId = getIntent().getStringExtra("original_focus_label");
		loadExtraParams(intent);
		Log.d(TAG, "onNewIntent lp=" + lp + ", isDefaultHome = " + isDefaultHome + ", launchOriginalLabelId = "
				+ launchOriginalLabelId);
		if (!isDefaultHome) {
			String themeId = intent.getStringExtra("theme");
			if (!TextUtils.isEmpty(themeId)) {
				this.themeId = themeId;
				currentTheme = ThemeManager.getTheme(themeId);
			}
			long label = LocalIntentUtils.getLongExtra(intent, "label", 0L);
			String rootStr = getIntent().getStringExtra("originalid");
			String children = intent.getStringExtra("children");
			if (children != null) {
				// A comma list such as "12,34" becomes ["12", "34"]. The list is fixed in size.
				childLabelIds = Arrays.asList(children.split(","));
			} else {
				childLabelIds = null;
			}
			Log.d(TAG, "onNewIntent rootLabel=" + rootLabel + ", label=" + label);
			// a different root label reloads the whole menu tree
			if ((label != rootLabel || !TextUtils.equals(rootStr, rootStrId)) && displayRoot != null) {
				rootLabel = label;
				rootStrId = rootStr;
				displayRoot = null;
				onRootType(StbApp.root);
				return;
			}
		}
		// With neither a position nor a label to focus, the intent either opens the hosted video
		// portal or returns to the default menu item.
		if (lp == 0 && launchLabelId == 0L) {
			if (BusinessConfig.sAppUINewPerform && isDefaultHome) {
				Log.d(TAG, "onNewIntent visible:" + visible);
				if (visible) {
					Intent videoPortal = EntryRouter.getHostedEntry("home_video_portal");
					// "-1" is sent as the label when no menu entry is current.
					videoPortal.putExtra("label", getCurrentMenuEntry() != null ? getCurrentMenuEntry().id : "-1");
					videoPortal.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(videoPortal);
				}
				return;
			}
			if (isDefaultHome && currentMenuEntry != null && BusinessConfig.sPortalNewIntentStrategy == 1) {
				Log.d(TAG, "onNewIntent to default position " + defaultMenuItem + " ,sPortalFocusDefaultInTitle :"
						+ BusinessConfig.sPortalFocusDefaultInTitle);
				// While the activity is hidden, the content is made invisible and the title pager
				// jumps without animation. The old page then never shows, and the posted task
				// makes the content visible again.
				if (!visible && titlePager.getVisibility() == View.VISIBLE) {
					Log.d(TAG, "hide contentLayout first");
					contentLayout.setVisibility(View.INVISIBLE);
					if (extContentHolder != null) {
						extContentHolder.setVisibility(View.INVISIBLE);
					}
					titlePager.setCurrentItem(defaultMenuItem, false);
				}
				switchToMenuPosition(defaultMenuItem, BusinessConfig.sPortalFocusDefaultInTitle);
			}
			return;
		}
		if (currentMenuEntry != null) {
			Log.d(TAG, "onNewIntent currentMenuEntry = " + currentMenuEntry.name + ", labelPosition="
					+ (currentMenuEntry.label != null ? currentMenuEntry.label.labelPosition : "0"));
			// The && terms bind tighter than the || terms. The menu is searched only when the
			// current entry fails to match the requested position, label id or original id.
			if (currentMenuEntry.label == null || lp > 0 && currentMenuEntry.label.labelPosition != lp
					|| launchLabelId > 0L && currentMenuEntry.label.id != launchLabelId
					|| !TextUtils.isEmpty(launchOriginalLabelId)
					&& !TextUtils.equals(launchOriginalLabelId, currentMenuEntry.label.original_id)) {
				for (int i = 0; i < menuList.size(); i++) {
					MenuEntry menuEntry = menuList.get(i);
					// look for the label among the entries of a fold menu first
					if (menuEntry.isFoldMenu && menuEntry.foldMenuEntries != null
							&& !menuEntry.foldMenuEntries.isEmpty()) {
						boolean handled = false;
						for (int j = 0; j < menuEntry.foldMenuEntries.size(); j++) {
							MenuEntry fold = menuEntry.foldMenuEntries.get(j);
							if (fold.label != null && (fold.label.id == launchLabelId
									|| !TextUtils.isEmpty(launchOriginalLabelId)
									&& TextUtils.equals(launchOriginalLabelId, fold.label.original_id))) {
								Log.d(TAG, "onNewIntent to item index = " + i + ", " + menuEntry.name + ", j= " + j
										+ ", " + fold.name);
								switchToMenuPosition(i, true, j);
								handled = true;
								break;
							}
						}
						if (handled) {
							Log.d(TAG, "onNewIntent break " + i);
							break;
						}
					}
					Log.d(TAG, "onNewIntent " + i);
					// lp must be positive to match by position, so a missing "label_position"
					// extra (0) never selects an entry by position.
					if (menuEntry.label != null && (lp > 0 && menuEntry.label.labelPosition == lp
							|| menuEntry.label.id == launchLabelId || !TextUtils.isEmpty(launchOriginalLabelId)
							&& TextUtils.equals(launchOriginalLabelId, menuEntry.label.original_id))) {
						Log.d(TAG, "onNewIntent to item index =" + i + ", " + menuEntry.name);
						switchToMenuPosition(i);
						break;
					}
				}
			}
			// The launch targets are cleared after one use, so a later new intent without them
			// does not jump again.
			launchLabelId = 0L;
			launchOriginalLabelId = null;
		} else {
			// Before any menu exists, the requested position is stored for when the menu is built.
			launchLabelPosition = lp;
		}
	}

	private void switchToMenuPosition(int position) {
		switchToMenuPosition(position, true);
	}

	private void switchToMenuPosition(int position, boolean sPortalFocusDefaultInTitle) {
		switchToMenuPosition(position, sPortalFocusDefaultInTitle, -1);
	}

	private void switchToMenuPosition(final int position, final boolean sPortalFocusDefaultInTitle, final int foldPosition) {
		forceToTop();
		if (titlePager.getVisibility() == View.VISIBLE) {
			// The posted task compares this captured root with displayRoot when it runs, and skips
			// the jump if a new menu tree was set up in the meantime.
			final ProgramType lastRoot = displayRoot;
			Runnable task = new Runnable() {
				@Override
				public void run() {
					// Visibility is restored before the root check, so content hidden by
					// onNewIntent is shown again even when the jump itself is skipped.
					contentLayout.setVisibility(View.VISIBLE);
					if (extContentHolder != null) {
						extContentHolder.setVisibility(View.VISIBLE);
					}
					if (lastRoot != displayRoot) {
						Log.d(TAG, "switchToMenuPosition skip display root changed");
						return;
					}
					Log.d(TAG, "switchToMenuPosition position = " + position);
					titlePager.requestFocus();
					titlePager.setCurrentItem(position, false);
					boolean wasVisible = contentLayout.getVisibility() == View.VISIBLE;
					forceToTop();
					if (!sPortalFocusDefaultInTitle) {
						if (!wasVisible) {
							Log.i(TAG, " switchToMenuPosition FOCUS_DOWN");
							contentLayout.requestFocus(View.FOCUS_DOWN, null);
						} else {
							// When the content was already visible, moving focus down waits 100 ms
							// after the page change.
							contentLayout.postDelayed(new Runnable() {
								@Override
								public void run() {
									Log.i(TAG, " switchToMenuPosition FOCUS_DOWN");
									contentLayout.requestFocus(View.FOCUS_DOWN, null);
								}
							}, 100L);
						}
					}
					Log.i(TAG, " switchToMenuPosition foldPosition = " + foldPosition);
					if (foldPosition >= 0) {
						PagerAdapter adapter = titlePager.getAdapter();
						Log.i(TAG, " switchToMenuPosition adapter = " + adapter);
						if (adapter instanceof TitleAdapter) {
							TitleAdapter titleAdapter = (TitleAdapter) adapter;
							Log.i(TAG, " switchToMenuPosition foldMenuView = " + titleAdapter.foldMenuView);
							if (titleAdapter.foldMenuView != null) {
								final ViewPager2 foldPager = (ViewPager2) titleAdapter.foldMenuView.findViewWithTag("fold_pager");
								Log.i(TAG, " switchToMenuPosition foldPager2 = " + foldPager);
								if (foldPager != null) {
									foldPager.requestFocus();
									foldPager.post(new Runnable() {
										@Override
										public void run() {
											Log.i(TAG, "switchToMenuPosition run setCurrentItem");
											foldPager.setCurrentItem(foldPosition, false);
										}
									});
								}
							}
						}
					}
				}
			};
			// wait a little longer while the content pager has no pages yet
			if (contentLayout.getChildCount() == 0) {
				titlePager.postDelayed(task, 50L);
			} else {
				titlePager.post(task);
			}
		}
	}

	/**
	 * Scrolls the current fragment back and reports the top state, so a menu switch starts from
	 * the top.
	 */
	private void forceToTop() {
		fragmentBackToTop();
		if (!isTop) {
			onContentReachTop(true);
		}
	}

	@Override
	protected void onStop() {
		Log.d(TAG, "onStop this="+this);
		if (portalOverlay != null) {
			if (portalOverlay.isShowing) {
				portalOverlay.toggleDisplay();
			}
		}
		// All pending uiHandler callbacks and messages are dropped, including the delayed message
		// posted after a menu rebuild.
		uiHandler.removeCallbacksAndMessages(null);
		super.onStop();
		stopped = true;
		visible = false;
	}

	public void generateMenuContent() {
		setupPortalInfo();
		ProgramType root = displayRoot;
		clearPreloadDrawable();
		updateTime = SystemClock.elapsedRealtime();
		portalIdleState.state = 2;
		if (isDefaultHome) {
			FragmentFactory.clearCache();
		}
		menuMap.clear();

		titlePaint.setTypeface(ThemeManager.mainTheme.primaryTypeface);
		titlePaint.setTextSize(StbApp.dp2px(ThemeManager.mainTheme.textDp28));

		menuList = generateMenuList(root);
		currentMenuEntry = null;

		// An empty tree shows the error, but the steps below still run on the empty list.
		if (menuList.isEmpty()) {
			showError("栏目树数据为空");
		} else {

			Set<String> ids = new HashSet<>();
			Iterator<MenuEntry> iterator = menuList.iterator();
			while (iterator.hasNext()) {
				MenuEntry menu = iterator.next();
				// The first entry with a given id is kept, and later duplicates are removed from
				// menuList itself.
				if (ids.contains(menu.id)) {
					Log.d(TAG,"remove duplicate menu entry "+menu);
					iterator.remove();
				}
				ids.add(menu.id);
			}
		}
		// When patch wall is forced by configuration, the loop below is skipped, so menuMap stays
		// empty after the clear above.
		boolean hasPatchWall = BusinessConfig.sPortalPatchWallEnableItemLayout || BusinessConfig.sPortalHomedLayout == 1;
		if (!hasPatchWall) {
			for (MenuEntry me : menuList) {
				menuMap.put(me.id, me);
				if (BusinessConfig.sPortalEnablePatchWall && !hasPatchWall && me.label != null
						&& !TextUtils.isEmpty(me.label.layout_ids)) {
					hasPatchWall = true;
				}
			}
		}
		boolean hasContent = contentLayout.getAdapter() != null;
		Log.d(TAG, "onRootType hasPatchWall = " + hasPatchWall+" ,hasContent :"+hasContent);
		if(hasContent) {
			SharedImageFetcher.trimMemoryCache(.5f);
		}
		// Playlist accounts, a shared data source, patch wall layouts and offline roots show
		// content right away. Other menus fetch their recommendations first.
		if (PlaylistManager.isPlaylistAccount() || mUniDS != null || hasPatchWall || (root != null && root._isOffline_)) {
			showContent();
		} else if (menuList.size() > 0) {
			getAllMenuRecommends();
		}
		// Removing the pending message first means repeated rebuilds within 200 ms post only one
		// message.
		uiHandler.removeMessages(3);
		uiHandler.sendEmptyMessageDelayed(3, 200L);

		if(StbApp.sHome!=null&&StbApp.sHome.user_list!=null)
			bindTopUserList();

		toggleTopUserList(false);
		// A pending theme is applied once and then cleared.
		if (lastTheme != null && currentTheme != null) {
			ThemeManager.Theme theme = lastTheme;
			lastTheme = null;
			applyTheme(theme);
		}
		bindUserInfo();
		resetPlaylistEnterTimer();
		if (isDefaultHome && BusinessConfig.sPortalOverlay == 1 && root != null && !root._isOffline_) {
			if (portalOverlay == null) {
				portalOverlay = new PortalOverlay(this);
			} else {
				portalOverlay.updatePatchWallData();
			}
		}
	}

	@Subscribe
	public void onFileCacheComplete(FileCacheManager.OttoFileCacheComplete e) {

		Log.d(TAG, "onFileCacheComplete");
		if (currentTheme != null) {
			bindTitleWidget(currentTheme);
			bindTopRight(currentTheme);
			uiHandler.sendEmptyMessage(15);
			if (!paused) {
				setupBgMusic();
			}
		}
	}

	@Subscribe
	public void onUserInfo(User mUser) {
		Log.d(TAG, "onUserInfo = " + mUser+", show_name="+mUser.show_name);
		bindUserInfo();
		if(BusinessConfig.sUserDisplayName == 1)
		bindTopUserList();

		if (currentTheme != null) {
			bindTitleWidget(currentTheme);
			bindTopRight(currentTheme);
		}
	}

	@Subscribe
	public void onUserList(Home home) {
		Log.d(TAG, "onUserList = " + home);
		bindTopUserList();
	}

	@Subscribe
	public void onAutoSwitchUser(StbApp.AutoSwitchLogin al) {

		if(!isDefaultHome){
			return;
		}
		Log.d(TAG, "onAutoSwitchUser = " + (al != null ? al.isAutoSwitchLogin : null));
		if (null != al && al.isAutoSwitchLogin) {
			final String userName = getFromComboItemToUserName(StbApp.sHome.user_list,al.item);

			StbApp.sApp.switchUser(userName, null);
			Messager.show(StringConfig.sSwitchingUserData , 2000);
		}
	}

	@Subscribe
	public void onUserLabels(RespLabelList labels) {

		Log.d(TAG, "onUserLabels = " + labels+" user_list.size :"+(StbApp.sHome!=null?StbApp.sHome.user_list.size():null)+" ,sUserModeResList :"+BusinessConfig.sUserModeResList);
		bindTopUserList();
		bindUserInfo();
	}

	@Subscribe
	public void onRootType(ProgramType root) {
		Log.d(TAG, "onRootType = " + root);
		// With a shared data source, only offline roots are handled, and only when its option 1 is
		// set.
		if (mUniDS != null) {
			if (!root._isOffline_ || mUniDS.getOption(1) == null)
				return;
		}
		// A configured sub-root uses the child already in the tree only if that child has children
		// and no extra params are set. Otherwise the list is fetched from the server.
		if(rootLabel > 0 || !TextUtils.isEmpty(rootStrId) || extraParams != null) {
			ProgramType lookForChild = null;
			if (rootLabel > 0) {
				lookForChild = root.findChild(rootLabel);
			}
			if(extraParams != null || lookForChild == null || lookForChild.children == null || lookForChild.children.size() == 0) {
				updateTypeList(rootLabel, rootStrId, lookForChild);
				return;
			} else {
				root = lookForChild;
			}
		}
		// The same root within the configured valid time is not rebuilt.
		if (root == displayRoot && SystemClock.elapsedRealtime() - updateTime < BusinessConfig.sPortalDataValidTime) {
			return;
		} else if (root != null && root.children != null) {
			if (!root._isOffline_) {
				if (!ThemeManager.isOnlineTheme) {
					ThemeManager.reloadThemeFromUrl();
				}
			}
			displayRoot = root;
			generateMenuContent();
		}
	}

	void updateTypeList(long rootLabel, String rootStrId, final ProgramType current) {
		final String url = HomedAPI.HOMED_PROGRAM_TYPE_GET_LIST;
		RequestParams params = HomedDataManager.getRequestParams();
		// "label" is sent when positive or when there is no string id, so a request with neither
		// sends label 0.
		if (rootLabel > 0 || rootStrId == null) {
			params.put("label", String.valueOf(rootLabel));
		}
		params.put("depth", "1");
		if (rootStrId != null) {
			params.put("originalid", rootStrId);
		}
		addExtraParams(params);
		if(StbApp.isUserprofileOn())
			params.put("additive_sort","2");
		sHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
		sHelper.setRootUrl(url);

		sHelper.callServiceAsync(this, params,
				RespProgramTypeList.class, new ServiceHelper.ResponseHandlerT<RespProgramTypeList>() {

					@Override
					public void onResponse(boolean ok, RespProgramTypeList result) {
						if (result != null && result.isSuccess() && result.type_list != null
								&& result.type_list.size() > 0) {
							final ProgramType type = result.type_list.get(0);
							if (current != null) {
								// The fetched list covers one level below the node, as requested
								// with depth 1.
								current._depth_loaded_ = 1;

								LogHelper.i(TAG + " updateTypeList --0:"+current.children);
								// Existing children are kept so their object references stay the
								// same.
								if (current.children == null || current.children.size() == 0) {
									current.children = type.children;
								} else {
									// keep the existing children, only fill in their sub-levels
									for(ProgramType child:current.children){
										ProgramType  result2 = type.findChild(child.id);
										if (result2 != null) {
											child.children = result2.children;
										}
									}
								}
								// Parent references are rebuilt after children were replaced.
								ProgramType.setParentRefs(current);
								displayRoot = current;
							} else {
								LogHelper.i(TAG + " updateTypeList --1:");
								displayRoot = type;
							}
							generateMenuContent();
						} else {
							// A failed fetch shows an error only outside the default home.
							if(!isDefaultHome) {
								showError("栏目数据异常");
							}
						}
					}
				});
	}

	public void addExtraParams(RequestParams params) {
		if (extraParams != null) {
			for (Iterator<String> i = extraParams.keys(); i.hasNext();) {
				String keyStr = i.next();
				params.put(keyStr, extraParams.optString(keyStr));
			}
		}
		// For example, extWidth 0 sends "1280x720" and extWidth 1920 sends "1920x720". The height
		// is always 720.
		params.put("layoutfilter", (extWidth > 0 ? extWidth : 1280) + "x720");
	}

}
