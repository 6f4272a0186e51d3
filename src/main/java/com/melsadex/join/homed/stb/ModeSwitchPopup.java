/*
 * Shows a grid of the logged-in account's users plus switchable mode entries, and switches the
 * device to whichever one is picked. The static open calls can refresh the home's user list first,
 * then start the hosted "mode_switch" entry with the grid size in intent extras. onCreateView
 * merges users from StbApp.sHome with combo items from StbApp.sUserLabels, drops duplicates, sorts
 * them and binds them to ItemAdapter. Focus moves currentMode and redraws the description and
 * launch bar, while a click runs switchUserOrMode behind a child-lock check. ButtonItemDialog then
 * covers the screen until a matching ProgramType event arrives or 10 seconds pass.
 */
package com.melsadex.join.homed.stb;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewPager2;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.melsadex.android.fragment.BaseFragment;
import cn.melsadex.android.net.http.RequestParams;
import cn.melsadex.android.net.imgcache.ImageFetcher;
import cn.melsadex.android.net.imgcache.SharedImageFetcher;
import cn.melsadex.android.otto.OttoUtils;
import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.widget.ArrayLoopWeightGridAdapter;
import cn.melsadex.android.widget.SelectorFrameLayout;
import cn.melsadex.android.widget.WeightGridLayout;

import com.melsadex.join.homed.lib.data.HomedAPI;
import com.melsadex.join.homed.lib.data.account.Home;
import com.melsadex.join.homed.lib.data.account.RespAddUser;
import com.melsadex.join.homed.lib.data.account.User;
import com.melsadex.join.homed.lib.data.homed.ProgramType;
import com.melsadex.join.homed.lib.data.userlabel.RespLabelList;
import com.melsadex.join.homed.stb.account.admin.AccountAdminManager;
import com.melsadex.join.homed.stb.util.APNGImageProcessor;
import com.melsadex.join.homed.stb.util.LayoutBuilder;
import com.melsadex.join.homed.stb.util.SharedPreferencesManager;
import com.melsadex.join.homed.stbportal.PortalModeSwitchActivity;
import com.melsadex.join.homed.stbportal.PortalModeUtils;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.homed.stbportal.ThemeManager.ButtonItem;
import com.melsadex.join.homed.stbportal.ThemeSelectorHelper;
import com.melsadex.join.homed.stbportal.ThemeWidgetBuilder;
import com.melsadex.join.protocol.a7.ServiceHelper;
import com.melsadex.join.topway.homed.live.Messager;
import com.melsadex.join.topway.homed.widget.CornerImgTextView;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ModeSwitchPopup extends BaseFragment {
	static String TAG = ModeSwitchPopup.class.getSimpleName();
	/**
	 * Wraps either a real User or a not-yet-created mode combo item, so both kinds can share one
	 * grid. Exactly one of user and mode is set, depending on the constructor used. active is set
	 * only in onCreateView, for the logged-in user.
	 */
	public static class UserOrMode{
		public String id;
		public String mode_id;
		public boolean active;
		public User user;
		public RespLabelList.ComboItem mode;
		public String mode_name;
		
		public UserOrMode(User user) {
			// For users the id is the user label id as text, so it can be compared with combo item
			// ids when removing duplicates.
			id = String.valueOf(user.userlabel_id);
			mode_id = user.mode_id;
			mode_name = user.mode_name;
			this.user = user;
		}
		
		public UserOrMode(RespLabelList.ComboItem item) {
			id = item.id;
			mode_id = item.mode_id;
			mode_name=item.name;
			mode = item;
		}

		/**
		 * Falls back to the raw id when neither a user nor a combo item is attached.
		 */
		public String getName() {
			if(user != null)
				return user.getDisplayName();
			else if(mode != null)
				return mode.name;
			else 
				return id;
		}
	}
	
	/**
	 * Defaults of 3 columns and -1 width and height, which onCreateView reads as "keep the
	 * layout's size", with looping off.
	 */
	public static void open(){
		open(3, -1, -1, false);
	}
	
	/**
	 * Does nothing when nobody is logged in. When the refresh option is nonzero, it first requests
	 * page 1 of the user list (16 per page) and then opens the popup whatever the result, so a
	 * failed request still opens with the cached StbApp.sHome.
	 */
	public static void open(final int num, final int width, final int height, boolean loop){
		if(!StbApp.isLogin())
			return;
		int refresh = BusinessConfig.getExtIntOption("mode_switch_refresh_user_list");
Log.d(TAG, "mode_switch_refresh_user_list = " + refresh);
		if(refresh != 0){
			ServiceHelper sHelper = StbApp.sApp.sHelper;
			String url = HomedAPI.ACCOUNT_USER_GET_LIST;		
			RequestParams req = new RequestParams(); 
			req.put("deviceno", HomedDataManager.getDeviceNo());
			req.put("devicetype", HomedDataManager.getDeviceType() + "");
			req.put("pageidx", "1");
			req.put("pagenum", "16");
			// The shared ServiceHelper is reconfigured here, so its root URL and serializer must
			// be set before each call.
			sHelper.setRootUrl(url);
			sHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
			sHelper.callServiceAsync(StbApp.sApp, req, Home.class, (succ, result) -> {
				// The cached home is replaced only on a successful response.
				if(result!=null && result.isSuccess())
					StbApp.sHome = result;
				openDirectly(num, width, height, loop);
			});
		}else 
			openDirectly(num, width, height, loop);
	}
	
	/**
	 * Opens the popup without refreshing, with the values onCreateView reads back. NEW_TASK is
	 * added because the intent is started from the application object rather than an activity.
	 */
	public static void openDirectly(final int num, final int width, final int height, boolean loop){
		Intent intent = EntryRouter.getHostedEntry("mode_switch");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("num", num);
		intent.putExtra("width", width);
		intent.putExtra("height", height);
		intent.putExtra("loop", loop);
	    StbApp.sApp.startActivity(intent);
	}

	/**
	 * Looks up a themed label first by the login's mode id, then by its user label id. Without one
	 * it uses mode_name, and without that it returns the key string itself. When nobody is logged
	 * in it returns a fixed label.
	 */
	public static String currentModeName(){
        if(StbApp.isLogin()){
        	String idTag = "mode_img_" + StbApp.currentLogin.mode_id;
        	ButtonItem item = ThemeManager.getButton(idTag, "mode_img_" + StbApp.currentLogin.userlabel_id);
			if(item != null) {
				Log.d(TAG, "currentModeName text = " + item.text);
				return item.text;
			}
        	
			Log.d(TAG, "currentModeName mode_name = " + StbApp.currentLogin.mode_name + ", key = " + "mode_img_" + StbApp.currentLogin.userlabel_id);
        	return !TextUtils.isEmpty(StbApp.currentLogin.mode_name)?StbApp.currentLogin.mode_name:
					   "mode_img_" + StbApp.currentLogin.userlabel_id;
        }else{
        	return "切换模式";
        }
	}
	
	/**
	 * Shows the full-screen waiting dialog for a mode, looking up the theme button by
	 * mode_enter_<mode_id> and then mode_enter_<id>. Returns null when there is no such button or
	 * no host activity, so callers must check for null before dismissing.
	 */
	public static Dialog showSwitchWaiting(String mode_id, String id) {
		ButtonItem item = ThemeManager.getButton("mode_enter_" + mode_id, "mode_enter_" + id);
		Log.d(TAG, "showSwitchWaiting id=" + id + ", item=" + item);
		HostActivity host = HostActivity.getHostActivity();
		if(item != null && host != null) {
			Dialog dlg = new ButtonItemDialog(host, item, id);
			dlg.show();
			return dlg;
		}else
			return null;
	}
	
	/**
	 * Set in onCreateView and used by every later theming call, including those from the adapter.
	 */
	ThemeManager.Theme theme;
	/**
	 * Created per fragment and stopped in onDestroy.
	 */
	ImageFetcher imageFetcher;
	WeightGridLayout grid;
	TextView descView;
	SelectorFrameLayout bottomLine;
	TextView hint;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.portal_frag_mode_switch, null);
		
		Activity activity = getActivity();
		Intent intent = activity.getIntent();
		// Defaults match those of open(): 3 columns, no size override, no loop.
		final int num = intent.getIntExtra("num", 3);
		final int width = intent.getIntExtra("width", -1);
		final int height = intent.getIntExtra("height", -1);
		boolean loop = intent.getBooleanExtra("loop", false);			
		
		descView = root.findViewById(R.id.desc);
		
		grid = root.findViewById(R.id.grid);
		grid.setFocusOnSelectedChildFirst(true);

		bottomLine = root.findViewById(R.id.bottom_wrap);
		hint = root.findViewById(R.id.hint);
		hint.setVisibility(BusinessConfig.getExtIntOption("mode.switch.hint", 0) == 1?View.VISIBLE:View.GONE);
		
		// theme is assigned inline here, and must be set before setDefaultTextStyle and updateDesc
		// read it.
		ThemeSelectorHelper.setupSelector(grid.getViewGroupSelector(), theme = ThemeManager.mainTheme, Boolean.TRUE);
		imageFetcher = SharedImageFetcher.getNewFetcher(inflater.getContext(), 2);

		ThemeWidgetBuilder.setDefaultTextStyle(theme, descView, theme.textDp24);
		
		// existing holds ids and existing_mode_ids holds mode ids of listed users, so combo items
		// that duplicate a user can be skipped below.
		List<UserOrMode> list = new ArrayList<>();
		Set<String> existing = new HashSet<>();
		Set<String> existing_mode_ids = new HashSet<>();
		UserOrMode current = null;
		if(StbApp.sHome != null && StbApp.sHome.user_list != null) {
			for(User user : StbApp.sHome.user_list) {
				Log.d(TAG, "add user " + user.user_name + ", " + user.nick_name + ", userlabel = " + user.userlabel_id + ", mode_id=" + user.mode_id);
				UserOrMode item = new UserOrMode(user);
				// The current user is matched by user name. If several entries matched, the last
				// one would become current, but each of them is marked active.
				if(user.user_name.equals(StbApp.currentLogin.user_name)) {
					current = item;
					item.active = true;
				}
				list.add(item);
				existing.add(item.id);
				if(!TextUtils.isEmpty(item.mode_id))
					existing_mode_ids.add(item.mode_id);
			}
		}
		// Mode entries are offered only to a super user, or when the mode.switch.create option is
		// nonzero.
		boolean allowAddModeUser = 1 == StbApp.currentLogin.is_super_user 
				|| BusinessConfig.getExtNumOption("mode.switch.create", Integer.valueOf(0)).intValue() != 0;
		Log.d(TAG, "is_super_user = " + StbApp.currentLogin.is_super_user 
				+ ", sEnableUserLabelSwitch = " + BusinessConfig.sEnableUserLabelSwitch
				+ ", allowAddModeUser=" + allowAddModeUser);
		if(allowAddModeUser && BusinessConfig.sEnableUserLabelSwitch && StbApp.sUserLabels != null && StbApp.sUserLabels.comb_list != null) {
			for(RespLabelList.ComboItem item : StbApp.sUserLabels.comb_list) {
				// A combo item is skipped if a user already has its id or its mode id. For
				// example, with a user of label 12 and mode 2, items with id 12 and items with
				// mode_id 2 are both left out.
				if(existing.contains(item.id)) {
					Log.d(TAG, "skip exist mode " + item.id + "/" + item.name);
				}else if(existing_mode_ids.contains(item.mode_id)) {
					Log.d(TAG, "skip exist for mode_id " + item.mode_id + ", " + item.id + "/" + item.name);
				}else{
					Log.d(TAG, "add user mode " + item.name + ", userlabel = " + item.id);
					list.add(new UserOrMode(item));
				}
			}
		}
		// With nothing to show, a message is displayed and the view is returned with no adapter
		// and currentMode left null.
		if(list.isEmpty()) {
			Log.w(TAG, "Failed to get mode list");
			Messager.show("模式数据异常", 3000);
			return root;
		}if(BusinessConfig.sModeSwitchOrder != null) {
			// Orders items by their position in sModeSwitchOrder, matching by id first and then by
			// mode_id, and puts unlisted items at the end. For order ["2","12"], mode 2 ranks 0,
			// id 12 ranks 1 and anything else ranks 2. Collections.sort is stable, so unlisted
			// items keep their original order.
			Collections.sort(list, new Comparator<UserOrMode>() {
				@Override
				public int compare(UserOrMode lhs, UserOrMode rhs) {
					int l = BusinessConfig.sModeSwitchOrder.indexOf(lhs.id);
					if(l == -1 && lhs.mode_id != null )
						l = BusinessConfig.sModeSwitchOrder.indexOf(lhs.mode_id);
					int r = BusinessConfig.sModeSwitchOrder.indexOf(rhs.id);
					if(r == -1 && rhs.mode_id != null )
						r = BusinessConfig.sModeSwitchOrder.indexOf(rhs.mode_id);
 					if(l == -1) l = BusinessConfig.sModeSwitchOrder.size();
 					if(r == -1) r = BusinessConfig.sModeSwitchOrder.size();
					return Integer.compare(l, r);
				}
			});
		}
		
		Log.d(TAG, "current = " + current + ", num = " + num + ", loop = " + loop + ", width = " + width + ", height = " + height);

		// If the logged-in user is not in the list, the first entry is treated as current for the
		// description and selection.
		if(current == null)
			current = list.get(0);
		currentMode = current;
		updateDesc(current);

		ItemAdapter adapter = new ItemAdapter(num, loop, list);
		// Centering on the current item is needed only when the list is longer than the visible
		// columns.
		if(list.size() > num)
			adapter.setOffsetCenterItem(current);
		
		grid.setAdapter(adapter);

		// Width and height arrive in dp and are applied only when positive.
		if(width > 0){
			grid.getLayoutParams().width = SysUtils.dp2px(width);
		}
		if(height > 0){
			grid.getLayoutParams().height = SysUtils.dp2px(height);
		}
		return root;
	}
	
	/**
	 * Redraws the description for an item from the theme button for mode_desc_<mode_id>, falling
	 * back to mode_desc_<id>. Without a button, the key string itself is shown. The launch bar
	 * below is rebuilt from scratch and shown only when a mode_launch button exists for the item.
	 */
	public void updateDesc(UserOrMode item) {
		String defDesc = "mode_desc_" + item.id;
		ButtonItem buttonItem = ThemeManager.getButton("mode_desc_" + item.mode_id, defDesc);
		ThemeWidgetBuilder.setTextStyle(theme, buttonItem, descView);
		ThemeWidgetBuilder.setBgStyle(descView, theme, buttonItem, 0);
		StringConfig.setHtmlText(descView, buttonItem==null?defDesc:buttonItem.text);

		if(bottomLine != null) {
			buttonItem = ThemeManager.getButton("mode_launch_" + item.mode_id, "mode_launch_" + item.id);
			if(buttonItem != null) {
				// Old children are cleared first, because this runs on every focus change and
				// would otherwise stack duplicate rows.
				bottomLine.removeAllViewsInLayout();
				bottomLine.setVisibility(View.VISIBLE);
				bottomLine.setBackgroundColor(theme.commonItemBgColor);
				ThemeSelectorHelper.setupSelector(bottomLine.getViewGroupSelector(), theme);
				Activity activity = getActivity();
				LayoutBuilder lb = new LayoutBuilder(activity, bottomLine,LinearLayout.class, true)
					.layout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).layoutGravity(Gravity.CENTER)
					.gravity(Gravity.CENTER_VERTICAL);
				ThemeWidgetBuilder.setLayoutBounds(buttonItem, lb.getView());

				lb.addText(TextView.class).text(StringConfig.getExtString("mode_launch_label", "您可以选择开机页面呈现")).size(theme.textDp22)
					.color(Color.WHITE).padding(0, 0, 40, 0);

				View btnHome = ThemeWidgetBuilder.buildButton(activity, theme, theme.textDp24);
				// Per-mode system property that stores the launch target: "0" means the full home
				// page and "1" means live channels. Each button's selected state mirrors the
				// stored value.
				final String lKey = "mode_" + item.mode_id + ".launch_to";
				ThemeWidgetBuilder.setButtonStyle(btnHome, theme, buttonItem, 0);
				TextView text = btnHome.findViewById(R.id.name);
				text.setText(StringConfig.getExtString("mode_launch_home","全功能主页面"));
				btnHome.setSelected("0".equals(SysUtils.getSysSpProp(lKey)));
				// Stores the choice before acting. If the focused entry is already active, only
				// the launch target is synced and the popup closes; otherwise a full switch is
				// made. The handler acts on currentMode, which onFocusChange sets to the same item
				// before calling updateDesc.
				lb.add(btnHome, true).layout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).margin(0, 20, 0, 0).click((v) -> {
					trackData(item, 0);
					SysUtils.setSysSpProp(lKey, "0");
					if(currentMode.active){
						StbApp.sApp.syncModeLaunchTo();
						getActivity().finish();
					}else{
						switchUserOrMode(currentMode);
					}
				});

				View btnLive = ThemeWidgetBuilder.buildButton(activity, theme, theme.textDp24);
				ThemeWidgetBuilder.setButtonStyle(btnLive, theme, buttonItem, 0);
				TextView text1 = btnLive.findViewById(R.id.name);
				text1.setText(StringConfig.getExtString("mode_launch_live","直播频道"));
				btnLive.setSelected("1".equals(SysUtils.getSysSpProp(lKey)));
				lb.add(btnLive, true).layout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).click((v) -> {
					trackData(item, 1);
					SysUtils.setSysSpProp(lKey, "1");
					if(currentMode.active){
						StbApp.sApp.syncModeLaunchTo();
						getActivity().finish();
					}else{
						switchUserOrMode(currentMode);
					}
				});
			}else{
				bottomLine.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Tracks launch-button clicks only for modes "1" and "2". launchSet is true when that mode's
	 * launch_to is "0". StbApp.currentLogin.mode_id must be non-null, because equals is called on
	 * it.
	 */
	private void trackData(UserOrMode item, int switchType) {
		boolean modeSwitch = !(StbApp.currentLogin.mode_id.equals(item.mode_id));
		Log.d(TAG, "mode_id = " + item.mode_id +" ,switchType = " + switchType +  " ,modeSwitch = " + modeSwitch + " cModeId=" + StbApp.currentLogin.mode_id);
		if("1".equals(item.mode_id)){
			boolean launchSet = "0".equals(SysUtils.getSysSpProp("mode_1.launch_to"));
			Log.d(TAG, "trackData: 1launchSet = " + launchSet);
			trackSwitchResult(launchSet,switchType,modeSwitch,item);
		}else if("2".equals(item.mode_id)) {
			boolean launchSet = "0".equals(SysUtils.getSysSpProp("mode_2.launch_to"));
			Log.d(TAG, "trackData: 2launchSet = " + launchSet);
			trackSwitchResult(launchSet,switchType,modeSwitch,item);
		}
	}

	/**
	 * A mode event is sent only when the mode changes. A page event is sent only when the button
	 * pressed differs from the stored target: the live button (1) when the target is home, or the
	 * home button (0) otherwise. For example, in mode 1 with target "0", pressing live from mode 2
	 * sends live_new_mode_1 and then live_new_mode.
	 */
	private void trackSwitchResult(boolean launchSet
			, int switchType,boolean modeSwitch,UserOrMode item) {
		Log.d(TAG, "trackSwitchResult: launchSet =" + launchSet + " ,switchType = " + switchType +  " ,modeSwitch = " + modeSwitch);
		if (modeSwitch) {
			if ("1".equals(item.mode_id)) {
				AppICHelper.me.trackSwitchMode("live_new_mode_1");
			} else if ("2".equals(item.mode_id)) {
				AppICHelper.me.trackSwitchMode("live_new_mode_2");
			} else {
				AppICHelper.me.trackSwitchMode("live_new_mode_3");
			}
		}
		if(launchSet){
			if(switchType == 1){
				String trackMsg = "live_current_mode";
				if(modeSwitch){
					trackMsg = "live_new_mode";
				}
				AppICHelper.me.trackSwitchPage(trackMsg);
			}
		}else{
			if(switchType == 0) {
				String trackMsg = "launcher_current_mode";
				if (modeSwitch) {
					trackMsg = "launcher_new_mode";
				}
				AppICHelper.me.trackSwitchPage(trackMsg);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Focus goes back to the grid on each resume so the remote's keys reach the items.
		if(!grid.hasFocus())
			grid.requestFocus();
	}


	@Override 
	public void onDestroy(){
		// The adapter is detached before the fetcher stops, so no binding uses a stopped fetcher.
		grid.setAdapter(null);
		imageFetcher.stopFetcher();
		super.onDestroy();
	}

	/**
	 * Holds the last item passed to switchUserOrMode so that switchUserOrModeWithoutVerify can
	 * replay it; only that method clears it.
	 */
	static UserOrMode temp = null;
	/**
	 * Finds a target by display text. The first combo item whose name contains the text is taken,
	 * then a user is searched for. A user matches the combo item by mode id when both have one,
	 * otherwise by user label id against the item id. Failing that, a user matches when its
	 * mode_name or nick_name contains the text. A matched user is preferred over the bare combo
	 * item.
	 */
	public static void switchUserOrMode(String name) {
		User matchUser = null;
		RespLabelList.ComboItem matchItem = null;
		if(StbApp.sUserLabels != null && StbApp.sUserLabels.comb_list != null) {
			for (RespLabelList.ComboItem item : StbApp.sUserLabels.comb_list) {
				if (item.name.contains(name)) {
					matchItem = item;
					Log.d(TAG, "matching comboItem " + item.name + ", id=" + item.id + ", mode_id = " + item.mode_id);
					break;
				}
			}
		}
		if(StbApp.sHome != null && StbApp.sHome.user_list != null) {
			for(User user: StbApp.sHome.user_list) {
				if(matchItem != null
						&& ((!TextUtils.isEmpty(user.mode_id) && !TextUtils.isEmpty(matchItem.mode_id))
							? TextUtils.equals(user.mode_id, matchItem.mode_id)
							: TextUtils.equals("" + user.userlabel_id, matchItem.id))){
					matchUser = user;
					break;
				}else if((user.mode_name != null && user.mode_name.contains(name)
						|| (user.nick_name != null && user.nick_name.contains(name)))){
					matchUser = user;
					break;
				}
			}
		}
		if(matchUser == null && matchItem == null) {
			Log.d(TAG, "switchUserOrMode no matching user or mode for " + name);
			return;
		}
		if(matchUser != null) {
			Log.d(TAG, "matching user = " + matchUser.user_name + ", nick =" + matchUser.nick_name);
			switchUserOrMode(new UserOrMode(matchUser));
		}else{
			switchUserOrMode(new UserOrMode(matchItem));
		}
	}
	
	/**
	 * Remembers the item, then runs the switch only after the child-lock check (type 2) reports
	 * success. It does nothing without a current activity, and a failed check does nothing.
	 */
	public static void switchUserOrMode(UserOrMode item) {
		temp = item;
		Activity activity = StbApp.sApp.getCurrentActivity();
		if(activity == null) {
			Log.d(TAG, "switchUserOrMode no current activity");
			return;
		}
		Log.d(TAG,"switchUserOrMode activity = " + activity);

		AccountAdminManager.VerifyResult action = result -> {
			if(!result)
				return;

			if(item.user != null) {
				StbApp.sApp.mOpApp.commonOp(187);
				StbApp.sApp.switchUser(item.user.user_name, null);
				// The dialog is not kept here; it closes itself on timeout, on losing focus, or on
				// the ProgramType event.
				showSwitchWaiting(item.mode_id, item.id);
				String firstOpen = SharedPreferencesManager.getInstance(activity).getFirstChildMode();
				Log.d(TAG,"firstOpen =  " + firstOpen + " mode_id = " + item.mode_id);
				// The first-child-mode flag is written only once, the first time mode "3" is
				// entered.
				if("3".equals(item.mode_id) && TextUtils.isEmpty(firstOpen)){
					SharedPreferencesManager.getInstance(activity).saveFirstChildMode("true");
				}
				// After 150 ms, if the last hosted entry is not "home", the real home is started;
				// otherwise the current activity is finished.
				StbApp.sApp.uiHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						String lastId = HostActivity.getLastId();
						Log.d(TAG, "onVerifyResult lastId " + lastId);
						if (!TextUtils.equals(lastId, "home")) {
							Intent intent = EntryRouter.getRealHome();
							StbApp.sApp.startActivity(intent);
							
							// The time-limit page opens only when the option is 1, the mode is "3"
							// and the admin state's mode is nonzero. Any exception from that
							// lookup is only logged.
							if(BusinessConfig.getExtIntOption("set.time.limit.after.switch", 0) == 1
									&& item.mode_id.equals("3")){
								try{
									if(AccountAdminManager.get().getState().mode != 0) {
										intent = EntryRouter.getHostedEntry("time_limit_set");
										intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										StbApp.sApp.startActivity(intent);
									}
								}catch (Exception e){
									Log.d(TAG,e.toString());
								}
							}
						} else {
							activity.finish();
						}
					}
				}, 150);


				
			}else if(item.mode != null) {
				if(BusinessConfig.sUserModeResList == null) {
					Messager.show("Missing theme config sUserModeResList", 3000);
					return;
				}
				
				// With creation disabled, picking a mode entry opens PortalModeSwitchActivity
				// instead of creating a user.
				if(BusinessConfig.getExtNumOption("mode.switch.create", Integer.valueOf(0)).intValue() == 0) {
					Intent intent = EntryRouter.getThemeIntent(PortalModeSwitchActivity.class);
					activity.startActivity(intent);
					activity.finish();
				}else {
					final Dialog dlg = showSwitchWaiting(item.mode_id, item.id);
					// The new user name is the auto prefix plus a random part plus the mode id
					// when there is one. The nick name falls back to the style name for the id.
					String username = PortalModeUtils.getAutoModeUserName();
					String niceName = TextUtils.isEmpty(item.mode_name)?PortalModeUtils.getModeStyleNiceName(item.id):item.mode_name;
					String fullUsername = PortalModeUtils.getRandomNum();
					if(!TextUtils.isEmpty(item.mode_id))
						fullUsername += item.mode_id;
					// Icon keys are the mode id and the id, or only the id when there is no mode
					// id. Both must be numeric strings, or parseInt throws NumberFormatException.
					int[] keys;
					if(TextUtils.isEmpty(item.mode_id))
						keys = new int[]{Integer.parseInt(item.id)};
					else
						keys = new int[]{Integer.parseInt(item.mode_id), Integer.parseInt(item.id)};
					Log.d(TAG,"userIcon keys = " + Arrays.toString(keys));
					int userIcon = PortalModeUtils.getUserIconId(keys);
					StbApp.sApp.addModeUser(item.mode, username + fullUsername, niceName, userIcon, new StbApp.AddModeUserImp() {
						@Override
						public void onRegisterResult(boolean isSuccess, RespAddUser result) {
							Log.d(TAG, " addModeUser  onRegisterResult isSuccess :" + isSuccess + " ,result :" + result);
							// On failure the waiting dialog is closed, if shown, before the error
							// toast. On success the same home-or-finish navigation as for users
							// runs, but without the delay.
							if (!isSuccess) {
								if (dlg != null && dlg.isShowing())
									dlg.dismiss();
								Messager.show("创建用户失败", 5000);
							} else {
								String lastId = HostActivity.getLastId();
								Log.d(TAG, "onVerifyResult lastId " + lastId);
								if (!TextUtils.equals(lastId, "home")) {
									Intent intent = EntryRouter.getRealHome();
									StbApp.sApp.startActivity(intent);
								} else {
									activity.finish();
								}
							}
						}

						@Override
						public void inVaildUsername() {
							if (dlg != null && dlg.isShowing())
								dlg.dismiss();
							Messager.show("无效的用户名", 5000);

						}
					});
				}
			}

		};
		
		AccountAdminManager.get().verifyChildLockPwd(2, action);
	}
	
	/**
	 * Replays the item stored by switchUserOrMode without the child-lock check. Unlike the
	 * verified path, it skips commonOp and the admin-state check before the time-limit page. temp
	 * is cleared only when the method reaches the end; the early returns leave it set.
	 */
	public static void switchUserOrModeWithoutVerify(){
		if(temp == null)
			return;
		UserOrMode item = temp;
		Activity activity = StbApp.sApp.getCurrentActivity();
		if(activity == null) {
			Log.d(TAG, "switchUserOrMode no current activity");
			return;
		}
		Log.d(TAG,"switchUserOrMode activity = " + activity);
		
				if(item.user != null) {
					StbApp.sApp.switchUser(item.user.user_name, null);
					showSwitchWaiting(item.mode_id, item.id);
					String firstOpen = SharedPreferencesManager.getInstance(activity).getFirstChildMode();
					Log.d(TAG,"firstOpen =  " + firstOpen + " mode_id = " + item.mode_id);
					if("3".equals(item.mode_id) && TextUtils.isEmpty(firstOpen)){
						SharedPreferencesManager.getInstance(activity).saveFirstChildMode("true");
					}


					StbApp.sApp.uiHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							String lastId = HostActivity.getLastId();
							Log.d(TAG, "onVerifyResult lastId " + lastId);
							if (!TextUtils.equals(lastId, "home")) {
								Intent intent = EntryRouter.getRealHome();
								StbApp.sApp.startActivity(intent);

								if(BusinessConfig.getExtIntOption("set.time.limit.after.switch", 0) == 1
										&& item.mode_id.equals("3")){
									try {
										intent = EntryRouter.getHostedEntry("time_limit_set");
										intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										StbApp.sApp.startActivity(intent);
									}catch (Exception e){
										Log.d(TAG,e.toString());
									}
								}
							} else {
								activity.finish();
							}
						}
					},150);
				}else if(item.mode != null) {
					if(BusinessConfig.sUserModeResList == null) {
						Messager.show("Missing theme config sUserModeResList", 3000);
						return;
					}

					if(BusinessConfig.getExtNumOption("mode.switch.create", Integer.valueOf(0)).intValue() == 0) {
						Intent intent = EntryRouter.getThemeIntent(PortalModeSwitchActivity.class);
						activity.startActivity(intent);
						activity.finish();
					}else {
						final Dialog dlg = showSwitchWaiting(item.mode_id, item.id);
						String username = PortalModeUtils.getAutoModeUserName();
						String niceName = TextUtils.isEmpty(item.mode_name)?PortalModeUtils.getModeStyleNiceName(item.id):item.mode_name;
						String fullUsername = PortalModeUtils.getRandomNum();
						if(!TextUtils.isEmpty(item.mode_id))
							fullUsername += item.mode_id;
						int[] keys;
						if(TextUtils.isEmpty(item.mode_id))
							keys = new int[]{Integer.parseInt(item.id)};
						else
							keys = new int[]{Integer.parseInt(item.mode_id), Integer.parseInt(item.id)};
						Log.d(TAG,"userIcon keys = " + Arrays.toString(keys));
						int userIcon = PortalModeUtils.getUserIconId(keys);
						StbApp.sApp.addModeUser(item.mode, username + fullUsername, niceName, userIcon, new StbApp.AddModeUserImp() {
							@Override
							public void onRegisterResult(boolean isSuccess, RespAddUser result) {
								Log.d(TAG, " addModeUser  onRegisterResult isSuccess :" + isSuccess + " ,result :" + result);
								if (!isSuccess) {
									if (dlg != null && dlg.isShowing())
										dlg.dismiss();
									Messager.show("创建用户失败", 5000);
								} else {
									String lastId = HostActivity.getLastId();
									Log.d(TAG, "onVerifyResult lastId " + lastId);
									if (!TextUtils.equals(lastId, "home")) {
										Intent intent = EntryRouter.getRealHome();
										StbApp.sApp.startActivity(intent);
									} else {
										activity.finish();
									}
								}
							}

							@Override
							public void inVaildUsername() {
								if (dlg != null && dlg.isShowing())
									dlg.dismiss();
								Messager.show("无效的用户名", 5000);

							}
						});
					}
				}

		temp = null;
	}
	
	/**
	 * Backs the grid with a fixed column count and optional looping. Each page is a
	 * CornerImgTextView that carries its UserOrMode as a tag, and the same adapter listens for
	 * focus and clicks on every page.
	 */
	class ItemAdapter extends ArrayLoopWeightGridAdapter<UserOrMode> implements View.OnFocusChangeListener, View.OnClickListener, ViewPager2.FastRebind{

		public ItemAdapter(int num, boolean loop, List<UserOrMode> btns) {
			super(num);
			setEnableLoop(loop);
			setItems(btns);
		}
		
		@Override
		public int getXSpace() {
			// Horizontal gap between grid items, 32 dp.
			return SysUtils.dp2px(32);
		}

		@Override
		public void bindData(View page, int position) {
			UserOrMode item = getItem(position);
			String key = "mode_img_" + item.id;
			ButtonItem buttonItem = ThemeManager.getButton("mode_img_" + item.mode_id, key);

			ThemeWidgetBuilder.setBgStyle(page, theme, buttonItem, theme.posterCornerRaiusDp);

			CornerImgTextView text = (CornerImgTextView)page;
			ThemeWidgetBuilder.setTextStyle(theme, buttonItem, text);
			if(buttonItem != null){
				Drawable icon = ThemeWidgetBuilder.getStateListDrawable(theme, buttonItem.icon_focus, buttonItem.icon_select, buttonItem.icon);
				text.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
				if(icon != null){
					int h = (int)(SysUtils.dp2px(112) - icon.getIntrinsicHeight() - text.getPaint().getTextSize() * 1.1F);
					page.setPadding(0, h/2, 0, h/2);
				}else {
					page.setPadding(0, 0, 0, 0);
				}
			}

			// The "rb" corner badge is drawn only on the active entry.
			ButtonItem tag_rb = ThemeManager.getButton("mode_img_rb");
			if(item.active && tag_rb != null){
				text.setDrawable("rb", ThemeWidgetBuilder.getStateListDrawable(theme, tag_rb.icon_focus, tag_rb.icon_select, tag_rb.icon));
			}else{
				text.setDrawable("rb", null);
			}
			// Without a theme button, the text is the entry's name with its lookup key on a second
			// line.
			StringConfig.setHtmlText(text, buttonItem==null?item.getName() + "\n" + key: buttonItem.text);
			page.setTag(item);
			// Selection follows currentMode by reference, so onFocusChange rebinds the pages to
			// move the highlight.
			page.setSelected(item == currentMode);
		}
		
		@Override
		public View createView(ViewGroup container, int position) {
			CornerImgTextView btn = new CornerImgTextView(container.getContext());
			ThemeWidgetBuilder.setDefaultTextStyle(theme, btn, theme.textDp24);
			btn.setFocusable(true);
			btn.setGravity(Gravity.CENTER);
			btn.setOnFocusChangeListener(this);
			btn.setOnClickListener(this);
			
			return btn;
		}

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if(hasFocus) {
				UserOrMode item = (UserOrMode)v.getTag();
				if(currentMode != item) {
					currentMode = item;
					updateDesc(item);
					grid.rebindDataSet();
				}
			}
		}

		@Override
		public void onClick(View v) {
			UserOrMode item = (UserOrMode)v.getTag();
			if(item.active) {
				getActivity().finish();
				return;
			}
			boolean modeSwitch = !(StbApp.currentLogin.mode_id.equals(item.mode_id));
			if (modeSwitch){
				AppICHelper.me.trackSwitchMode("live_new_mode_" + item.mode_id);
			}
			switchUserOrMode(item);
		}

	}

	/**
	 * The focused entry. It is set in onCreateView and by onFocusChange, and read by the launch
	 * buttons and bindData.
	 */
	UserOrMode currentMode;
	
	/**
	 * Full-screen, non-cancelable waiting screen shown during a switch. It closes after 10 seconds
	 * with a timeout message, when its window loses focus, or shortly after a ProgramType event
	 * for the expected user label.
	 */
	public static class ButtonItemDialog extends Dialog {
		Handler uiHandler = new Handler(Looper.getMainLooper());

		RelativeLayout content;
		String userlabelId;

		public ButtonItemDialog(Context context, ButtonItem buttonItem, String userlabelId) {
			super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
			ThemeManager.Theme theme = ThemeManager.mainTheme;
			this.userlabelId = userlabelId;


			content = new RelativeLayout(context);
			View btn = ThemeWidgetBuilder.buildButton(getContext(), theme, theme.textDp24);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.CENTER_IN_PARENT);
			content.addView(btn, lp);
			if(buttonItem != null){
				// Changes the passed button item itself, so the shown button takes no focus.
				buttonItem.focusable = false;
				buttonItem._flags = 1;
			}
			ThemeWidgetBuilder.setButtonStyle(btn, theme, buttonItem, 0);

			TextView text = btn.findViewById(R.id.name);
			if(buttonItem != null && buttonItem.text != null)
				StringConfig.setHtmlText(text, buttonItem.text);

			setContentView(content);
			ImageFetcher fetcher = SharedImageFetcher.getSharedFetcher(context);
			APNGImageProcessor.addTo(fetcher);
			// Uses the item's tag as an image or gradient when present, otherwise the theme's
			// default background.
			if(buttonItem != null && buttonItem.tag != null)
				content.setBackgroundDrawable(theme.syncGetImgOrGradient(buttonItem.tag));
			else
				theme.setBackground(content, fetcher);
			setCancelable(false);

			if(buttonItem != null) {
				ImageView ico = btn.findViewById(R.id.icon);
				ThemeWidgetBuilder.loadAnimationImage(theme, fetcher, ico, buttonItem.icon);
			}
			uiHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					dismiss();
					Messager.show(StringConfig.sModeSwitchTimeout, 3000);
				}
			}, 10000);
		}
		
		@Override
		public void onWindowFocusChanged (boolean hasFocus) {
			super.onWindowFocusChanged(hasFocus);
			if(!hasFocus)
				dismiss();
		}
		
		@Override
		protected void onStart() {
			super.onStart();
Log.d(TAG, "onStart");
			OttoUtils.registerOnUiThread(this);
		}
		
		@Subscribe
		public void onProgramType(ProgramType root){
			if(StbApp.currentLogin == null)
				return;
			Log.d(TAG, "onProgramType " + root + ", userlabelId = " + userlabelId + ", currentLabel = " + StbApp.currentLogin.userlabel_id);
			if(!TextUtils.equals(userlabelId, StbApp.currentLogin.userlabel_id)) {
				Log.d(TAG, "onProgramType ignore callback from wrong userLabelId");
				return;
			}
			uiHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					dismiss();
					Messager.show(String.format(StringConfig.sModeSwitchSuccessMsg, currentModeName()), 3000);
				}
			}, BusinessConfig.getExtNumOption("portal.modeswitch.delay", Integer.valueOf(500)).intValue());
		}
		
		@Override
		protected void onStop() {
Log.d(TAG, "onStop");
			// Pending timeout and success callbacks are removed so they cannot dismiss or toast
			// after the dialog stops.
			uiHandler.removeCallbacksAndMessages(null);
			OttoUtils.unregister(this);
			super.onStop();
		}
	}
}
