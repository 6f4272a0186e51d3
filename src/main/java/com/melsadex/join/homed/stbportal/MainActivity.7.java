package com.melsadex.join.homed.stbportal;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager2;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import cn.melsadex.android.LogHelper;
import cn.melsadex.android.net.http.RequestParams;
import cn.melsadex.android.net.imgcache.ImageFetcher;
import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.widget.FlowAdapterLayout;
import cn.melsadex.android.widget.SelectorRelativeLayout;
import com.melsadex.join.homed.lib.data.HomedAPI;
import com.melsadex.join.homed.lib.data.account.User;
import com.melsadex.join.homed.lib.data.ad.widget.TextAdView3;
import com.melsadex.join.homed.lib.data.homed.ProgramType;
import com.melsadex.join.homed.lib.data.recommend.RecommendSubList;
import com.melsadex.join.homed.lib.data.recommend.RespRecommendList;
import com.melsadex.join.homed.lib.data.userlabel.RespLabelList;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.ClientActivity;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.domain.BaseTreeNavMediaDataSource;
import com.melsadex.join.homed.stb.otto.OttoDongleState;
import com.melsadex.join.homed.stb.otto.OttoNetworkSate;
import com.melsadex.join.homed.stb.playlist.PlaylistManager;
import com.melsadex.join.homed.stb.voice.iflytek.BaseVoiceControlFragment;
import com.melsadex.join.homed.stbportal.domain.MenuEntry;
import com.melsadex.join.homed.stbportal.ui.SharedDvbPlayerHolder;
import com.melsadex.join.homed.stbportal.ui.widget.ItemHolder;
import com.melsadex.join.protocol.a7.ServiceHelper;
import com.melsadex.xiri.XiriScene;
import com.squareup.otto.Subscribe;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Portal home screen. It builds the title and content pagers from menuList, keeps the top user
 * list in step with the household, and reacts to logout, network and dongle events posted on the
 * bus.
 */
public class MainActivity extends ClientActivity implements View.OnClickListener, BaseVoiceControlFragment.IDynamicVoiceCommands, SharedDvbPlayerHolder.ISharedDvbPlayerHolder, BaseTreeNavMediaDataSource.ITreeNavMediaCallback {
    static final String TAG = MainActivity.class.getSimpleName() + "_portal";

    int launchLabelPosition;
    long launchLabelId;
    String launchOriginalLabelId;

    /**
     * A user-list entry that is not a plain account: either a local action (drawable plus intent)
     * or a user label (combo item). The transient fields are left out of Java serialization.
     */
    public static class ExtUser extends User {

        public ExtUser(Drawable d, String name, Intent action) {
            nick_name = name;
            _drawable = d;
            _intent = action;
        }

        public ExtUser(RespLabelList.ComboItem cItem) {
            nick_name = cItem.name;
            if (cItem.posterlist != null) {
                icon_url = new HashMap<>();
                // Only the 140x140 poster is stored, because that is the only key bindTopUserList
                // reads from icon_url.
                icon_url.put("140x140", cItem.posterlist.getUrl(true, "140x140"));
            }
            _userLabel = cItem;
        }

        public transient Drawable _drawable;
        public transient Intent _intent;

        public transient RespLabelList.ComboItem _userLabel;
    }

    public boolean alwaysHideTitle;
    ImageView btnUpic;
    Button btnUname;
    private TextAdView3 bottomTextAd;

    FlowAdapterLayout topUserList;
    TopUserListAdapter topUserListAdapter;
    public ViewPager2 contentLayout;
    public ViewPager2 titlePager;
    public View rightWrap;
    public View extContentHolder;
    public ImageFetcher imgFetcher;
    SelectorRelativeLayout rootLayout;
    int defaultMenuItem;
    ProgramType displayRoot;
    OttoDongleState state;
    public boolean windowFocused;

    Map<String, MenuEntry> menuMap = new HashMap<String, MenuEntry>();
    public List<MenuEntry> menuList;
    ServiceHelper sHelper = ServiceHelper.createOneHelper();
    public String themeId;
    public boolean isDefaultHome = true;
    protected BaseTreeNavMediaDataSource mUniDS;

    @Subscribe
    public void onLogout(StbApp.OttoUserLogout e) {

        // Logout is handled only on the default home. The adapters are cleared only while a login
        // device id is set, and a failure there is logged so the handler still finishes.
        if (isDefaultHome) {
            PortalOfflineDataLoader.loadRootProgramType();
            Log.d(TAG, "onLogout sLoginDeviceId " + BusinessConfig.sLoginDeviceId);
            if (BusinessConfig.sLoginDeviceId > 0) {
                try {
                    displayRoot = null;

                    topUserList.setAdapter(null);
                    titlePager.setAdapter(null);
                    contentLayout.setAdapter(null);
                } catch (Exception ex) {
                    Log.w(TAG, ex);
                }
            }
        }
    }

    @Subscribe
    public void onOfflineData(PortalOfflineDataLoader.OfflineData ev) {
        if (isDefaultHome) {
            ThemeManager.loadDefaultTheme();
            // Runs before onRootType so that the content built from the offline data uses this
            // screen width setting.
            StbApp.fakeScreenSWDP(this, 1280);

            onRootType(ev.offlineProgramType);
        }
    }

    public ThemeManager.Theme currentTheme = ThemeManager.mainTheme;
    Boolean showContentFocusResult = null;
    boolean pendingShowContent = false;

    public boolean paused = false;

    public boolean isHasModeInUserList(List<User> user_list, RespLabelList.ComboItem ci) {
        LogHelper.i(TAG + " isHasModeInUserList :" + (ci != null ? ci.id : null));
        boolean isHasMode = false;
        if (user_list != null) {
            for (User user : StbApp.sHome.user_list) {

                // Entries match when the string form of userlabel_id equals ci.id. ci must be
                // non-null whenever the list is non-null.
                if (String.valueOf(user.userlabel_id).equals(ci.id)) {
                    isHasMode = true;
                    break;
                }
            }
        } else {
            LogHelper.i(TAG + " isHasModeInUserList user_list is null");
        }
        return isHasMode;
    }

    public String getFromComboItemToUserName(List<User> user_list, RespLabelList.ComboItem ci) {
        LogHelper.i(TAG + " getFromComboItemToUserName :" + (ci != null ? ci.id : null));
        String user_name = null;
        if (user_list != null) {
            for (User user : StbApp.sHome.user_list) {

                if (String.valueOf(user.userlabel_id).equals(ci.id)) {
                    user_name = user.user_name;
                    break;
                }
            }
        } else {
            LogHelper.i(TAG + " getFromComboItemToUserName user_list is null");
        }
        LogHelper.i(TAG + " getFromComboItemToUserName user_name is :" + user_name);
        return user_name;
    }

    @Override
    public void fillDynamicCommands(XiriScene scene, Map<String, View> commandMap) {
        Object _f = getCurrentFragment();
        if (_f instanceof Fragment) {
            View root = ((Fragment) _f).getView();
            ItemHolder.fillViewCommands(root, scene, commandMap);
        }

    }

    @Override
    public Object onDataMessage(int what, Object... extra) {
        switch (what) {
            case 1: // data ready
                Log.d(TAG, "onDataMessage data ready " + mUniDS);
                // Cleared before the menu is regenerated. Message codes other than 1 are ignored
                // and return null.
                displayRoot = null;

                generateMenuContent();
                break;
        }
        return null;
    }

    public void getAllMenuRecommends() {
        String url = HomedAPI.RECOOMEND_GET_TOP_RECOMMEND;
        RequestParams params = HomedDataManager.getRequestParams();
        params.put("datatype", "2");
        StringBuilder sLabels = new StringBuilder();
        StringBuilder sCounts = new StringBuilder();
        int i = 0;
        // Only the first four menu entries are examined, including those with no label, so at most
        // four labels are requested. The label and count strings stay aligned by index: labels
        // "12|34" go with counts "8|8".
        for (MenuEntry entry : menuList) {
            if (entry.label != null) {
                if (sLabels.length() > 0) {
                    sLabels.append("|");
                    sCounts.append("|");
                }
                sCounts.append(String.valueOf(PortalConfig.getL1RecommendSize(entry.label)));
                sLabels.append(entry.label.id);
            }
            i++;
            if (i > 3)
                break;
        }
        Log.d(TAG, "getAllRecommend label=" + sLabels + ", count=" + i);
        // With no labels there is nothing to fetch, so the content is shown at once with no top
        // programs.
        if (sLabels.length() == 0) {
            showContent();
            return;
        }
        params.put("label", sLabels.toString());
        params.put("num", sCounts.toString());

        sHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
        sHelper.setRootUrl(url);
        sHelper.setUseCache(true);
        sHelper.setHeaders(StbApp.sApp.getCacheHeader());
        sHelper.callServiceAsync(this, params, RespRecommendList.class, new ServiceHelper.ResponseHandlerT<RespRecommendList>() {
            @Override
            public void onResponse(boolean success, RespRecommendList resp) {
                if (success && resp.ret == 0 && resp.recommend_list != null) {
                    for (RecommendSubList rsl : resp.recommend_list) {
                        // Results are matched back by label key. Labels not in menuMap are
                        // skipped.
                        MenuEntry entry = menuMap.get(rsl.label);
                        if (entry != null) {
                            entry.setTopPrograms(rsl.list);
                        }
                    }

                    showContent();
                } else {
                    showError("failed to get recommends");
                    // On failure, message 6 is re-armed 15 s later. Any earlier pending one is
                    // removed first, so only one retry is ever queued.
                    uiHandler.removeMessages(6);
                    uiHandler.sendEmptyMessageDelayed(6, 15000);
                }
            }
        });
    }

    private void showContent() {
        // While paused, the build is deferred. pendingShowContent records that it is still owed.
        if (paused) {
            pendingShowContent = true;
            return;
        }
        pendingShowContent = false;
        onContentReachTop(true);

        int page = 0;
        int labelPageInRequest = -1;
        int firstFocusInNavigation = -1;

        ViewGroup.LayoutParams lp = titlePager.getLayoutParams();
        lp.width = (int) SysUtils.dp2px(getTitleWidth());
        // The pager is rebuilt below, so a pending title refresh (message 15) would be redundant.
        uiHandler.removeMessages(15);
        titlePager.setLayoutParams(lp);

        Log.d(TAG, "showContent: menuList size = " + (this.menuList != null ? this.menuList.size()+"" : "0"));
        if (menuList != null && menuList.size() == 1)
            collectLabelData(menuList.get(0));

        // From here on menuList is used without a null check, so it must be set before showContent
        // runs. The title stays visible unless this is a playlist account, or there is exactly one
        // menu entry and the default-home title display setting is off.
        if (!PlaylistManager.isPlaylistAccount() && ((isDefaultHome && BusinessConfig.sPortalTitleDisplay != 0) || menuList.size() != 1)) {
            alwaysHideTitle = false;
            titlePager.setVisibility(View.VISIBLE);
        } else {
            currentTheme = ThemeManager.mainTheme;
            if (themeId != null) {
                currentTheme = ThemeManager.getTheme(themeId);
            }
            applyTheme(currentTheme);
            boolean hideTitle = true;
            if (!isDefaultHome) {
                Object themeTitleDisplay = currentTheme.getThemedConfig("sPortalTitleDisplay");
                if (themeTitleDisplay != null) {
                    // The themed value may be a number or a string. It is parsed as a double and
                    // truncated, so "0", 0 and 0.5 all hide the title while "1.0" shows it. A
                    // non-numeric string throws.
                    hideTitle = Double.valueOf(String.valueOf(themeTitleDisplay)).intValue() == 0;
                }

                Log.d(TAG, "themed titleDisplay = " + themeTitleDisplay + ", hideTitle = " + hideTitle + ", class=" + (themeTitleDisplay != null ? themeTitleDisplay.getClass() : null));
            }
            titlePager.setVisibility(hideTitle ? View.GONE : View.VISIBLE);
            alwaysHideTitle = hideTitle;
        }

        int lp0 = launchLabelPosition != 0 ? launchLabelPosition : PortalConfig.getInitLabelPosition();
        Log.d(TAG, "showContent initialLp = " + lp0 + ", launchLabelId = " + launchLabelId + ", launchOriginalLabelId = " + launchOriginalLabelId);
        for (int i = 0, cnt = menuList.size(); i < cnt; i++) {
            ProgramType type = menuList.get(i).label;
            if (type == null)
                continue;

            if (type.focus == 1 && firstFocusInNavigation < 0) {
                firstFocusInNavigation = i;
            }

            // A label match by id or original id is kept for the last matching entry.
            if ((launchLabelId != 0 && launchLabelId == type.id) || (!TextUtils.isEmpty(launchOriginalLabelId) && TextUtils.equals(launchOriginalLabelId, type.original_id))) {
                labelPageInRequest = i;
            }

            // The configured label position picks the page. An explicitly requested position also
            // counts as a requested label, unless an id match already came first.
            if (type.labelPosition == lp0 && page == 0) {
                if (launchLabelPosition != 0 && labelPageInRequest < 0)
                    labelPageInRequest = i;
                page = i;
            }
        }

        String sdCard = SysUtils.getAppOrSysProp("sys.label.position");
        int labelPosition = -1;
        // The property is honoured only when it is all digits, so an empty value or a negative one
        // leaves the navigation focus as found.
        if (!TextUtils.isEmpty(sdCard) && TextUtils.isDigitsOnly(sdCard))
            labelPosition = Integer.parseInt(sdCard);

        Log.d(TAG, "showContent labelPosition = " + labelPosition + ", position = " + sdCard + ", focusPage = " + firstFocusInNavigation);

        if(labelPosition >= 0)
            firstFocusInNavigation = labelPosition;

        // a requested label wins over the navigation focus
        if (labelPageInRequest != -1)
            page = labelPageInRequest;
        else if (firstFocusInNavigation != -1)
            page = firstFocusInNavigation;

        Log.d(TAG, "showContent lastPage = " + page + ", focusPage = " + firstFocusInNavigation + ", launchPage=" + labelPageInRequest);

        TitleAdapter titleAdapter = new TitleAdapter(menuList);
        titlePager.setAdapter(titleAdapter, page);
        contentLayout.setAdapter(new ContentAdapter(), page);
        if (page >= 0) {
            Log.d(TAG, "showContent title childview count = " + titlePager.getChildCount() + ", current=" + titlePager.getCurrentView());
            final int toItem = page;
            contentLayout.setCurrentItem(toItem, false);
            titlePager.setCurrentItem(toItem, false);

            // Posted so it runs after the new adapters are attached. The listener is called
            // directly so the selection side effects run for the initial page.
            contentLayout.post(new Runnable() {
                @Override
                public void run() {

                    contentLayout.setVisibility(View.VISIBLE);
                    if (extContentHolder != null)
                        extContentHolder.setVisibility(View.VISIBLE);
                    contentLayout.forceLayout();
                    contentLayout.requestLayout();

                    PagerAdapter adapter = contentLayout.getAdapter();
                    if (adapter != null) {
                        Log.d(TAG, "showContent notify content data set changed");
                        adapter.notifyDataSetChanged();
                    }
                    pageListener.onPageSelected(toItem);


                    Rect visRect = new Rect();
                    contentLayout.getGlobalVisibleRect(visRect);
                    Log.d(TAG, "showContent content alpha = " + contentLayout.getAlpha() + ", visibility = " + contentLayout.getVisibility() + ", scrollX = " + contentLayout.getScrollX() + ", scrollY = " + contentLayout.getScrollY() + ", visRect = " + visRect);

                }
            });

        } else {
            pageListener.onPageSelected(0);
        }

        showContentFocusResult = titlePager.getVisibility() == View.VISIBLE && BusinessConfig.sPortalFocusInTitle
                ? titlePager.requestFocus()
                : contentLayout.requestFocus(View.FOCUS_DOWN, null);
        // Focus counts as taken only if the window itself has focus.
        showContentFocusResult = showContentFocusResult && windowFocused;

        // When focus starts in the content, the theme follows the title entry currently shown.
        if (isDefaultHome && !BusinessConfig.sPortalFocusInTitle) {
            View vTitle = titlePager.getCurrentView();
            Log.d(TAG, "contentFocus titleCurrent = " + vTitle);
            if (vTitle != null) {
                MenuEntry entry = (MenuEntry) vTitle.getTag();
                if (entry != null) {
                    Log.d(TAG, "contentFocus apply theme for entry " + entry);
                    applyTheme(ThemeManager.getFor(entry.label));
                }
            }
        }

        centerTitlePager();

        // Launch parameters are one-shot. Clearing them makes a later rebuild fall back to the
        // configured position.
        launchLabelPosition = 0;
        launchLabelId = 0;
        launchOriginalLabelId = null;
        defaultMenuItem = page != -1 ? page : titlePager.getCurrentItem();
        StbApp.sApp.mOpApp.maybeNotifyBootAnimationEnd();

        // The default home and each theme look up their own bottom ad button. A missing button
        // hides the holder.
        String buttonKey = isDefaultHome ? "bottom_text_ad_portal" : "bottom_text_ad_" + themeId;
        ThemeManager.ButtonItem buttonItem = ThemeManager.getButton(buttonKey);
        Log.d(TAG, "bottomTextAd buttonItem= " + buttonItem);
        if (buttonItem == null) {
            if (bottomTextAd != null)
                ((View) bottomTextAd.getParent()).setVisibility(View.GONE);
        } else {
            // The bottom ad must never take D-pad focus.
            buttonItem.focusable = false;
            if (bottomTextAd != null) {
                ((View) bottomTextAd.getParent()).setVisibility(View.VISIBLE);
            } else {
                // Created once and then reused. Visibility is always toggled on its parent holder,
                // which ButtonBuilder creates around it.
                bottomTextAd = new TextAdView3(this);
                View adHolder = new ThemeWidgetBuilder.ButtonBuilder(this, currentTheme)
                        .addImage(null)
                        .addText(bottomTextAd, currentTheme.textDp24).layout;
                RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(-1, -2);
                rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                rootLayout.addView(adHolder, rlp);
                bottomTextAd.getLayoutParams().width = -1;
            }

            ThemeWidgetBuilder.setButtonStyle((View) bottomTextAd.getParent(), currentTheme, buttonItem, 0);
            // An ad tag takes priority over static text. Only the static text is scrolled.
            if (!TextUtils.isEmpty(buttonItem.tag)) {
                bottomTextAd.setAdUri(StbApp.sApp.mOpApp.getAdUrl(buttonItem.tag, null));
            } else if (!TextUtils.isEmpty(buttonItem.text)) {
                bottomTextAd.setText(buttonItem.text);
                bottomTextAd.setSpeed(2f);
                bottomTextAd.startScroll(-1);
            }
            Log.d(TAG, "bottomTextAd = " + bottomTextAd.getText());
        }

        Log.d(TAG, "showContent titlePager requestFocus result=" + showContentFocusResult + ", currentFocus=" + getCurrentFocus());
    }

    @Subscribe
    public void onNetStateChange(OttoNetworkSate state) {
        Log.d(TAG, "reloadData state = " + state.connected + ", type=" + state.type);
        reloadData(state);
        if (currentTheme != null && currentTheme.portalEnableNetstateIcon)
            updateNetStateImage(state);

        uiHandler.removeMessages(15);
        // Once connected, the title pager is refreshed 3 s later, and only if it already has an
        // adapter. Each network event restarts that delay.
        if (titlePager.getAdapter() != null && state.connected) {
            Log.d(TAG, "schedule refresh titlePager in 3s on " + state);
            uiHandler.sendEmptyMessageDelayed(15, 3000);
        }

        // A weather refresh is brought forward to 1 s only if one is already pending. None is
        // started otherwise.
        if (state.connected && uiHandler.hasMessages(3)) {
            Log.d(TAG, "schedule refresh weather data in 1 second on net connected");
            uiHandler.removeMessages(3);
            uiHandler.sendEmptyMessageDelayed(3, 1000);
        }
    }

    @Subscribe
    public void onDongleStateChange(OttoDongleState state) {
        // The state is kept even when the views are not ready, so it is still available to later
        // code.
        this.state = state;
        if (rightWrap == null)
            return;
        maybeUpdateRcState(state);
        maybeUpdateOtherState(state);
        maybeUpdateEarphoneState(state);

        View v = rightWrap.findViewWithTag("dongle_state");
        Log.d(TAG, "onDongleStateChange view = " + v + ", state = " + state.state);
        if (v == null)
            return;

        v.setVisibility(View.VISIBLE);
        // The button style comes from the theme entry "dongle_state_" plus the state value.
        ThemeManager.ButtonItem item = ThemeManager.getButton("dongle_state_" + state.state);
        ThemeWidgetBuilder.setButtonStyle(v, currentTheme, item, 0);
        ThemeWidgetBuilder.setButtonText(v, item);

    }

    private void bindTopUserList() {
        LogHelper.i(TAG + " bindTopUserList");
        // The list is shown only on the default home with user display enabled. Otherwise it is
        // cleared.
        if (BusinessConfig.sPortalUserDisplay == 0 || !isDefaultHome) {
            topUserListAdapter = null;
            topUserList.setAdapter(null);
            return;
        }
        List<User> dataList = new ArrayList<User>();

        // Label-switch mode applies only when the household has exactly one user. The user's combo
        // items become the entries, the current label goes to the front and it takes the current
        // user id.
        if (BusinessConfig.sEnableUserLabelSwitch && StbApp.sHome != null && StbApp.sHome.user_list.size() == 1) {
            if (StbApp.sUserLabels != null && StbApp.sUserLabels.comb_list != null) {

                for (RespLabelList.ComboItem ci : StbApp.sUserLabels.comb_list) {
                    LogHelper.i(TAG + " bindTopUserList item.id :" + (ci.id) + "-----" + (StbApp.currentLogin.userlabel_id) + "---" + (ci.id.equals(StbApp.currentLogin.userlabel_id)) + "----" + (ci.posterlist));
                    if (ci.id.equals(StbApp.currentLogin.userlabel_id)) {
                        btnUname.setText(ci.name);
                        if (ci.posterlist != null) {
                            LogHelper.i(TAG + " bindTopUserList item.poster_list :" + ci.posterlist.getUrl(true, "140x140"));
                            imgFetcher.loadImage(ci.posterlist.getUrl(true, "140x140"), btnUpic);
                        } else {
                            btnUpic.setImageDrawable(null);
                        }
                        ExtUser u = new ExtUser(ci);
                        dataList.add(0, u);
                        u.user_id = HomedDataManager.getUserId();
                    } else {
                        dataList.add(new ExtUser(ci));
                    }
                }
            }
        } else if (StbApp.sHome != null) {
            Object avatarPath = null;
            User curUser = StbApp.currentUser;
            if (curUser != null) {
                // A non-null result from commonOp replaces the user's display name as the button
                // text.
                avatarPath = StbApp.sApp.mOpApp.commonOp(53, curUser);
                if (avatarPath == null)
                    btnUname.setText(curUser.getDisplayName(BusinessConfig.sUserDisplayName));
                else
                    btnUname.setText((String) avatarPath);

                if (curUser.icon_url != null) {
                    imgFetcher.loadImage(curUser.icon_url.get("140x140"), btnUpic);
                }
            }

            // Every entry takes the current user's show_name. The current user is moved to the
            // front, and other users are added only when direct style change is off.
            for (User u : StbApp.sHome.user_list) {
                if (curUser != null)
                    u.show_name = curUser.show_name;
                if (u.user_id != HomedDataManager.getUserId()) {
                    if (!BusinessConfig.sPortalDirectStyleChange)
                        dataList.add(u);
                } else {
                    dataList.add(0, u);
                }
            }

            if (BusinessConfig.sEnableUserLabelSwitch && StbApp.sUserLabels != null && StbApp.sUserLabels.comb_list != null) {
                for (RespLabelList.ComboItem ci : StbApp.sUserLabels.comb_list) {
                    // Label combos already tied to a household user are not listed a second time.
                    if (!isHasModeInUserList(StbApp.sHome.user_list, ci)) {
                        ExtUser u = new ExtUser(ci);
                        dataList.add(u);
                    }
                }
            }
        }
        StbApp.sApp.mOpApp.portalUserListAddOptions(dataList);
        LogHelper.i(TAG + " bindTopUserList users.size():" + dataList.size());
        // An empty list leaves no adapter at all rather than an empty one.
        if (dataList.size() > 0) {
            topUserList.setAdapter(topUserListAdapter = new TopUserListAdapter(dataList));
        } else {
            topUserListAdapter = null;
            topUserList.setAdapter(null);
        }
    }

}
