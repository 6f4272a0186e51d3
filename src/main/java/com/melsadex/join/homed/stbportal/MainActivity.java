/*
 * Runs a set-top-box portal screen: a strip of column titles (titlePager) above a pager of column
 * pages (contentLayout), with a top bar for search, settings, household users, clock, weather and
 * device state. A column tree reaches onRootType from the bus, from StbApp.root, from
 * updateTypeList for a single label, or from a third-party data source through onDataMessage.
 * generateMenuContent turns that tree into menuList, and showContent binds TitleAdapter and
 * ContentAdapter to it and picks the first page. After that, each title selection runs
 * showMenuContent, applyTheme, the background switch and the reports, and each content page change
 * moves the title pager to match. The default home and label portals opened by intent share this
 * code, split mostly by isDefaultHome and getTarget; lifecycle methods arm and cancel the handler
 * timers, bus and broadcast registrations, so their call order matters.
 */
package com.melsadex.join.homed.stbportal;

import android.app.Dialog;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.view.ViewPager2;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import cn.melsadex.android.LogHelper;
import cn.melsadex.android.otto.OttoUtils;
import com.melsadex.join.homed.lib.data.homed.Program;
import com.melsadex.join.homed.lib.data.homed.ProgramType;
import com.melsadex.join.homed.stb.AppICHelper;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.ClientActivity;
import com.melsadex.join.homed.stb.EntryRouter;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.HostActivity;
import com.melsadex.join.homed.stb.R;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.StringConfig;
import com.melsadex.join.homed.stb.V3TrackHelper;
import com.melsadex.join.homed.stb.domain.BaseTreeNavMediaDataSource;
import com.melsadex.join.homed.stb.otto.OttoDongleState;
import com.melsadex.join.homed.stb.otto.OttoGenericState;
import com.melsadex.join.homed.stb.playlist.PlaylistManager;
import com.melsadex.join.homed.stb.util.DialogUtils;
import com.melsadex.join.homed.stb.util.LocalIntentUtils;
import com.melsadex.join.homed.stb.util.TimeHelper;
import com.melsadex.join.homed.stb.voice.iflytek.BaseVoiceControlFragment;
import com.melsadex.join.homed.stbportal.domain.LineEntry;
import com.melsadex.join.homed.stbportal.domain.MenuEntry;
import com.melsadex.join.homed.stbportal.ui.SharedDvbPlayerHolder;
import com.melsadex.join.topway.homed.live.Messager;
import com.melsadex.join.topway.homed.vod.ICHelper;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextPaint;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Scroller;
import cn.melsadex.android.net.imgcache.IDrawableHost;
import cn.melsadex.android.net.imgcache.ImageFetcher;
import cn.melsadex.android.net.imgcache.SharedImageFetcher;
import cn.melsadex.android.util.KeySequenceDetector;
import cn.melsadex.android.widget.FlowAdapterLayout;
import cn.melsadex.android.widget.ScrollTextViewX;
import cn.melsadex.android.widget.SelectorRelativeLayout;
import com.ralletro.RalleTro;
import com.melsadex.join.homed.stb.DeviceCompatibilityUtils;
import com.melsadex.join.homed.stb.settings.HomedSettingsActivity;
import com.melsadex.join.homed.stbportal.ui.BgImgView;
import com.melsadex.join.homed.stbportal.ui.FragmentFactory;
import com.melsadex.join.homed.stbportal.ui.TitleWrapper;
import com.melsadex.join.homed.stbportal.ui.TopTitleWidget;
import com.squareup.otto.Produce;
import ipanel.join.configuration.IFocusFinder;
import ipanel.join.configuration.JoinFocusFinder;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Stack;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.widget.RelativeLayout;
import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.res.ResUtils;
import cn.melsadex.android.util.ThreadUtils;
import com.melsadex.join.homed.lib.data.ad.AdListResp;
import com.melsadex.join.homed.lib.data.ad.widget.TextAdLoader;
import com.melsadex.join.homed.stb.StaticResources;
import com.melsadex.join.topway.homed.widget.RoundedImageView;
import android.graphics.Paint;
import android.widget.LinearLayout;
import cn.melsadex.android.graphics.drawable.DrawableCompat;
import cn.melsadex.android.util.ColorFilterGenerator;
import com.melsadex.join.homed.lib.data.account.User;
import com.melsadex.join.homed.stb.util.CollectHelperUtils;
import com.melsadex.join.homed.stb.view.ReorderableLinearLayout;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import android.util.SparseArray;
import cn.melsadex.android.util.ViewGroupSelector;
import com.melsadex.join.homed.stb.keys.KeyConfigManager;
import com.melsadex.join.homed.stb.otto.OttoMuteState;
import com.melsadex.join.homed.stbportal.domain.FocusConfig;
import com.melsadex.join.homed.stbportal.ui.BaseMenuFragment;
import android.support.v4.view.PagerAdapter;
import cn.melsadex.android.net.http.RequestParams;
import com.melsadex.join.homed.lib.data.HomedAPI;
import com.melsadex.join.homed.lib.data.account.Home;
import com.melsadex.join.homed.lib.data.homed.RespProgramTypeList;
import com.melsadex.join.homed.lib.data.userlabel.RespLabelList;
import com.melsadex.join.protocol.a7.ServiceHelper;
import com.squareup.otto.Subscribe;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import android.app.Fragment;
import com.melsadex.join.homed.lib.data.ad.widget.TextAdView3;
import com.melsadex.join.homed.lib.data.recommend.RecommendSubList;
import com.melsadex.join.homed.lib.data.recommend.RespRecommendList;
import com.melsadex.join.homed.stb.otto.OttoNetworkSate;
import com.melsadex.join.homed.stbportal.ui.widget.ItemHolder;
import com.melsadex.xiri.XiriScene;
import java.text.ParseException;
import cn.melsadex.android.util.ScreenUtils;
import com.melsadex.join.homed.lib.data.application.weather.CityWeather;
import com.melsadex.join.homed.lib.data.application.weather.RespWeatherList2;
import com.melsadex.join.homed.lib.data.application.weather.Weather2;
import com.melsadex.join.homed.stb.otto.OttoIOTSensorInfo;
import cn.melsadex.android.net.imgcache.BaseImageFetchTask;
import cn.melsadex.android.net.imgcache.ImageWorker;
import com.melsadex.join.homed.lib.data.homed.ProgramTypeGroup;
import com.melsadex.join.homed.stb.domain.BaseTreeItem;
import com.melsadex.join.homed.stbportal.ui.widget.BaseLine;
import java.util.Collections;
import java.util.Comparator;
import android.content.IntentFilter;
import cn.melsadex.android.Func;
import cn.melsadex.android.util.StringUtils;
import com.melsadex.join.homed.stb.analytics.AnalyticsManager;
import java.io.File;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import cn.melsadex.android.net.imgcache.ImageFetchListener;
import cn.melsadex.android.net.imgcache.ImageFetchListenerExt;
import cn.melsadex.android.net.imgcache.StateListImageFetchTask;
import cn.melsadex.android.widget.ArrayPagerAdapter;
import com.melsadex.join.homed.stb.account.admin.AccountAdminManager;
import com.melsadex.join.homed.stb.drawable.BottomLineDrawable;
import com.melsadex.join.homed.stbportal.ui.LiveVideoPlayHelper;
import com.melsadex.join.homed.stbportal.ui.TitleItemWrapper;
import android.widget.PopupWindow;
import com.melsadex.join.homed.stb.voice.TalkbackPlayer;
import com.melsadex.join.homed.lib.data.config.tag.RespTagList;
import com.melsadex.join.homed.stb.PosterSizeConfig;
import com.melsadex.join.homed.stbportal.ui.IconTextView;
import com.melsadex.join.topway.homed.widget.CornerImgTextView;
import android.view.Gravity;
import cn.melsadex.android.widget.WeightGridLayout;
import com.melsadex.join.homed.stb.user.utils.ToastHelper;

/**
 * Portal home screen. All work that has to wait or repeat goes through uiHandler as numbered
 * messages. Tracking reports are built from the current label, line and program. It builds the
 * title and content pagers from menuList, keeps the top user list in step with the household, and
 * reacts to logout, network and dongle events posted on the bus.
 */
@SuppressWarnings("deprecation")
public class MainActivity extends ClientActivity implements View.OnClickListener, BaseVoiceControlFragment.IDynamicVoiceCommands,
        SharedDvbPlayerHolder.ISharedDvbPlayerHolder, BaseTreeNavMediaDataSource.ITreeNavMediaCallback {
    //默认首页
    public boolean isDefaultHome = true;

    /**
     * Becomes true once message 16 has sent the enter report for the focused label, and false
     * again whenever a title gains focus. A leave report (message 18) is sent on focus loss only
     * while it is true, and a DOWN press from the titles skips sending a second enter report while
     * it is true.
     */
    private boolean lastLabelCollected = false;
    /**
     * Set by a DOWN press on the titles and cleared by the next program report (message 17). While
     * it is set, a title losing focus sends no leave report, because the focus went into the
     * content of the same label rather than to another label.
     */
    private boolean labelToContent = false;
    /**
     * Entry recorded by each program report (message 17). The next leave report for a program
     * (isLeave 1) takes its label id and name from here, so the leave is filed under the label
     * where the stay began even if the title has changed since.
     */
    private MenuEntry collectLastMenuEntry;
    //只是记录,子标签跟着父标签走
    private MenuEntry foldMenuEntry;
    /**
     * Entry whose page is showing. showMenuContent sets it and generateMenuContent clears it
     * before a rebuild. setColorFilters, the scroll message, onNewIntent and several reports read
     * it, so it can be null until the first title selection after a rebuild.
     */
    public MenuEntry currentMenuEntry;
    /**
     * Static, so every instance shares one idle state. The first onCreate creates it with state 2
     * and registers its producer; onResume points its activityRef at the running instance; message
     * 5 stores the content scroll state (0 means idle); showMenuContent and generateMenuContent
     * set 2 while a page change is pending.
     */
    static OttoPortalIdleState portalIdleState;

    /**
     * Log tag for every message in this class, the class name with a _portal suffix.
     */
    static final String TAG = MainActivity.class.getSimpleName() + "_portal";

    /**
     * Main-looper handler; each case is chosen by msg.what. onStop and onDestroy drop every
     * pending message, so repeating timers such as the clock (2) and the weather refresh (3) must
     * be re-armed, which onStart does for both.
     */
    public Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // refresh the clock and date, then again at the next full minute
                case 2: {
                    // Redraws the clock from TimeHelper's calendar in the theme's
                    // portalTimeFormat. A non-null result from operator hook 92 skips the clock
                    // text update; the date and the next tick below still run.
                    Calendar cal = TimeHelper.currentCal();
                    SimpleDateFormat sdf = new SimpleDateFormat(currentTheme.portalTimeFormat);
                    if (StbApp.sApp.mOpApp.commonOp(92, MainActivity.this) == null) {
                        String timeStr = sdf.format(new Date(cal.getTimeInMillis()));
                        String timeStyle = currentTheme.getExtOption("time_style");
                        // The theme option time_style is a format string with one %s around the
                        // time text, shown as HTML; without it the plain text is set on the view.
                        if (!TextUtils.isEmpty(timeStyle)) {
                            StringConfig.setHtmlText(timeView, String.format(timeStyle, timeStr));
                        } else {
                            timeView.setText(timeStr);
                        }
                    }

                    // The date shows only when a view tagged date exists in the right bar and the
                    // option portal.date.format is set; it is formatted with the default locale
                    // and set as HTML into that view's name child.
                    View t = rightWrap.findViewWithTag("date");
                    if (t != null) {
                        String format = currentTheme.getExtOption("portal.date.format");
                        if (!TextUtils.isEmpty(format)) {
                            TextView nameView = (TextView) t.findViewById(R.id.name);
                            sdf = new SimpleDateFormat(format, Locale.getDefault());
                            StringConfig.setHtmlText(nameView, sdf.format(new Date()));
                        }
                    }
                    // Re-arms at the next whole minute: at 10:15:42 s is 42, so the next tick
                    // comes after (60 - 42) * 1000 = 18000 ms, at 10:16:00. A time change
                    // broadcast, onStart and applyTheme remove and resend this message for an
                    // immediate redraw.
                    int s = cal.get(Calendar.SECOND);
                    this.sendEmptyMessageDelayed(2, (60 - s) * 1000);
                    break;
                }
                // weather refresh
                case 3:
                    // Weather refresh, sent 200 ms after each rebuild, 30 minutes after each
                    // reply, and re-armed by onStart and network changes.
                    getWeatherData();
                    break;
                // content scroll state changed
                case 5: {
                    // arg1 is the content pager scroll state from contentPageChangeListener, or 0
                    // from the delayed idle message queued by showMenuContent and onResume once a
                    // page change has settled.
                    int state = msg.arg1;
                    Log.d(TAG, "MSG set content state = " + state);
                    // In minimum memory mode each scroll state change also asks the runtime to
                    // collect garbage.
                    if (BusinessConfig.sMinMemoryMode) {
                        Runtime.getRuntime().gc();
                    }

                    // Bus subscribers hear only real changes of the shared idle state; repeats of
                    // the same state are not posted again.
                    if (portalIdleState.state != state) {
                        portalIdleState.state = state;
                        OttoUtils.postNowOnUi(portalIdleState);
                    }
                    // idle
                    if (state == 0) {
                        // Once the pager is idle, the neighbouring titles' backgrounds are fetched
                        // ahead (skipped in minimum memory mode), and the shared player holder is
                        // told to adjust its position to the page now in place.
                        if (!BusinessConfig.sMinMemoryMode) {
                            preloadBgImgs();
                        }

                        sharedDvbPlayerHolder.adjustPosition();
                    }
                    break;
                }
                // reload portal data
                case 6:
                    // Posted 15 seconds after a failed recommendation request; reloadData rebuilds
                    // only on the default home while nothing is shown, the network is up and
                    // StbApp.root holds a tree.
                    reloadData(StbApp.netState);
                    break;
                // enter playlist mode for playlist accounts
                case 7:
                    // Armed by resetPlaylistEnterTimer 15 seconds after the last key, rebuild or
                    // resume; only a default home signed in with a playlist account leaves for the
                    // playlist.
                    if (isDefaultHome && PlaylistManager.isPlaylistAccount()){
                        PlaylistManager.enterPlaylist(MainActivity.this);
                    }
                    break;
                // portal still empty: fall back to offline data or live
                case 10:
                    // Runs only on the default home when no tree is shown and the third-party
                    // source has no items; a non-null result from operator hook 125 stops the
                    // whole fallback.
                    if (isDefaultHome &&displayRoot == null && (mUniDS == null || mUniDS.mTreeItemList == null || mUniDS.mTreeItemList.size() == 0)) {
                        Log.d(TAG, "portal load data timeout");
                        if (StbApp.sApp.mOpApp.commonOp(125, this, null) == null) {
                            // Starts loading the offline column tree, whose result comes back
                            // through onOfflineData. When the configured empty action is 1, no
                            // offline folder is set and the player is a DVB player, the live
                            // screen is also opened.
                            PortalOfflineDataLoader.loadRootProgramType();
                            if (BusinessConfig.sPortalEmptyAction == 1) {
                                if (TextUtils.isEmpty(BusinessConfig.sPortalOfflineFolder)) {
                                    if (HomedDataManager.isDvbPlayer()) {
                                        Log.d(TAG, "portal is empty goto live");
                                        startActivity(EntryRouter.getLive());
                                    }
                                }
                            }
                        }
                    }
                    break;
                // load data timeout
                case 11: {
                    // Load timeout: only an empty or offline tree counts as not loaded, and a
                    // portal with a third-party source ignores the timeout entirely.
                    if (displayRoot == null || displayRoot._isOffline_) {
                        if (mUniDS != null) {
                            break;
                        }

                        if (StbApp.isLogin()) {
                            Log.w(TAG, "PortalLoadData timeout for userId:" + StbApp.currentLogin.user_id);
                        }
                        Log.i(TAG, "MSG_LOAD_DATA_TIMEOUT isLogin = " + StbApp.isLogin() + ", sHomeRetCode = " + StbApp.sHomeRetCode);
                        // Operator hook 152 may claim the timeout on the default home, and an
                        // offline tree already on screen also ends it, so the dialog or toast
                        // below appears only when nothing at all is shown.
                        if (isDefaultHome && StbApp.sApp.mOpApp.commonOp(152, displayRoot) != null) {
                            Log.d(TAG, "MSG_LOAD_DATA_TIMEOUT block by operator");
                            return;
                        }
                        if (displayRoot != null) {
                            Log.d(TAG, "MSG_LOAD_DATA_TIMEOUT block by offline data");
                            return;
                        }
                        // The no-user dialog needs the default home, no third-party backend, no
                        // login, a home return code of 9101 and a configured message. Confirming
                        // it closes the host activity unless HomedDataManager reports the app as
                        // the device's default home.
                        if (isDefaultHome && StbApp.sApp.mThirdPartyBackend == null && !StbApp.isLogin() && StbApp.sHomeRetCode == 9101
                                && !TextUtils.isEmpty(StringConfig.sPortalNoUserMsg)) {
                            Dialog dlg = DialogUtils.getConfirmDlg(MainActivity.this, null, StringConfig.sPortalNoUserMsg, "\u786e\u5b9a", new DialogUtils.OnDialogResultListener() {
                                @Override
                                public void onDialogResult(boolean confirm) {
                                    if (!HomedDataManager.isDefaultHome()) {
                                        HostActivity.getHostActivity().finish();
                                    }
                                }
                            });
                            dlg.show();
                        } else if (!TextUtils.isEmpty(StringConfig.sPortalNoDataMsg)) {
                            // Otherwise a target-specific action may replace the no-data toast: on
                            // the default home the option key is home.load_data_timeout, and its
                            // value is run as an intent URI, with parse or launch failures only
                            // logged.
                            String key = getTarget() + ".load_data_timeout";
                            String action = BusinessConfig.getExtOption(key);
                            Log.d(TAG, "sExtOptions." + key + " = " + action);
                            if (!TextUtils.isEmpty(action)) {
                                try {
                                    LocalIntentUtils.runIntentUri(MainActivity.this, Uri.parse(action), MainActivity.this);
                                } catch (Exception e) {
                                    Log.w(TAG, "failed to parse " + action, e);
                                }
                            } else {
                                Messager.show(StringConfig.sPortalNoDataMsg, 3000);
                            }
                        }
                    }
                    break;
                }
                // hint about further content to the left or right
                case 13: {
                    // Queued 500 ms after a left or right press in the content when
                    // sPortalContentArrowSwitch is 2. The hint shows only if the content still has
                    // focus and the pager recorded an arrow direction; arg1 holds the key code and
                    // picks the left or right message.
                    if (contentLayout.hasFocus() && contentLayout.lastArrowDirection != -1) {
                        String msg1 = msg.arg1 == KeyEvent.KEYCODE_DPAD_LEFT ? StringConfig.sPortalLeftMsg : StringConfig.sPortalRightMsg;
                        Messager.show(msg1, 3000);
                    }
                    break;
                }
                // label page view tracking
                case 14: {
                    // Label page view report, queued by collectLabelData after
                    // sPageBobCollectDuration. A newer title selection removes the pending message
                    // first, so only a label kept that long is reported.
                    MenuEntry menuEntry = (MenuEntry) msg.obj;
                    if (BusinessConfig.sEnableCollectV3) {
                        // With V3 collection the page is identified by the entry's index in
                        // menuList and the label's original id; otherwise an AppICHelper page
                        // action is built, and the current portal id and name are stored on
                        // AppICHelper for later reports.
                        int line = menuList.indexOf(menuEntry);
                        V3TrackHelper.PageTrackInfo info = V3TrackHelper.me.getPageTrackInfo("0", line + "", menuEntry.label.original_id + "", "", "", "", menuEntry, "MS001", "SS200");
                        V3TrackHelper.me.trackPage(info);
                    } else {
                        AppICHelper.PageInfoAction action = new AppICHelper.PageInfoAction();
                        action.ColumnId = menuEntry.label.original_id;
                        action.lableId = menuEntry.id;
                        action.onClickType = "0";
                        action.Recommed = "1";
                        action.BlockId = "0";
                        action.ElementType = "12";
                        action.PageURL =MainActivity.class.getName();
                        action.ElementId = TextUtils.isEmpty(menuEntry.label.original_id) ? menuEntry.label.id + "" : menuEntry.label.original_id;
                        action.ElementName = menuEntry.name;
                        AppICHelper.me.currentPortalId = menuEntry.id;
                        AppICHelper.me.currentPortalName = menuEntry.name;
                        Log.d(TAG, "MSG_COLLECT_LABEL_DATA original_id = " + menuEntry.label.original_id + " ,id = " + menuEntry.id + " ,label.id = "
                                + menuEntry.label.id + " name = " + menuEntry.name + " ,type = " + menuEntry.type);
                        AppICHelper.me.trackPageInfo(0, 0L, 0L, "0", menuEntry.type + "", 0L, 0, 0,
                                menuEntry.id, HomedDataManager.getCurrentPageName(), null, null, null, 0L, action);
                    }
                }
                break;
                // label switch tracking (16 also marks the last label as collected)
                case 16:
                case 18: {
                    // 16 reports entering a label (arg1 0) and 18 reports leaving it (arg1 1).
                    // Both build the same column action with host id home_label_move; they differ
                    // in the time fields, and only 16 sets lastLabelCollected.
                    MenuEntry entry = (MenuEntry) msg.obj;
                    int isLeave = msg.arg1;
                    Log.d(TAG, "label switch isLeaveLabel = " + isLeave + " ,isFoldMenu = " +
                            (entry != null ? entry.isFoldMenu : null) + " ,foldMenuEntry = " + foldMenuEntry);
                    long enterLabelID = 0;
                    String name = "";
                    try {
                        // For an entry inside a fold menu the entry stored in foldMenuEntry is
                        // reported instead of the message's entry, taking its id and name.
                        if (entry != null && entry.isFoldMenu && foldMenuEntry != null) {
                            enterLabelID = TextUtils.isEmpty(foldMenuEntry.id) ? 0 : Long.parseLong(foldMenuEntry.id);
                            name = foldMenuEntry.name;
                        } else {
                            enterLabelID = entry != null ? (TextUtils.isEmpty(entry.id) ? 0 : Long.parseLong(entry.id)) : 0;
                            name = entry != null ? entry.name : "";
                        }
                    } catch (NumberFormatException e) {
                        Log.w(TAG, "invalid label id");
                    }

                    Log.d(TAG, "label switch labelId = " + enterLabelID + " ,labelName = " + name);
                    // Either a zero id or an empty name replaces both with HomedDataManager's
                    // current column, so the id and the name always come from the same source.
                    if (enterLabelID == 0 || TextUtils.isEmpty(name)) {
                        enterLabelID = HomedDataManager.getColumnID(MainActivity.this);
                        name = HomedDataManager.getColumnName(MainActivity.this);

                    }

                    Log.d(TAG, "label switch labelId = " + enterLabelID + " ,labelName = " + name);
                    AppICHelper.Action action = AppICHelper.me.setColumAction(40, 1
                            , 0L, 0, "1", Long.valueOf(enterLabelID),
                            1, "4", "0131");

                    AppICHelper.ColunmAction act = (AppICHelper.ColunmAction) action;
                    act.drainageMode = "1";
                    act.columId = enterLabelID;
                    act.columName = name;
                    act.menuID = enterLabelID + "";
                    act.menuName = name;
                    act.subjectId = null;
                    act.subjectName = null;
                    act.operateType = "0";

                    Log.d(TAG, "label move lastLabelStartTime = " + lastLabelStartTime);
                    long st = 0;
                    // A leave report starts at lastLabelStartTime so its record spans the whole
                    // stay; an enter report, or a leave with no start recorded yet, starts now.
                    // Example: entered at t and left at t + 8 s gives start t and end t + 8 s.
                    if (isLeave != 0 && lastLabelStartTime != 0) {
                        st = lastLabelStartTime;
                    } else {
                        st = System.currentTimeMillis();
                    }
                    act.startTime = TimeHelper.getDetailTime(st);
                    // Only leave reports (isLeave 1) carry an end time; enter reports send an
                    // empty string.
                    act.endTime = isLeave == 1 ? TimeHelper.getDetailTime(System.currentTimeMillis()) : "";
                    act.navigateName = "";
                    act.isLeave = isLeave;
                    act.hostId = "home_label_move";

                    // The start time is reset after every report, so the next leave measures from
                    // this enter or leave.
                    lastLabelStartTime = System.currentTimeMillis();
                    AppICHelper.me.trackColumAction(action);
                    if (msg.what == 16) {
                        Log.d(TAG, "label move lastLabelCollected set true");
                        lastLabelCollected = true;
                    }
                }
                break;
                // program switch tracking
                case 17: {
                    // Program focus report; clearing labelToContent here lets the next title focus
                    // loss send its leave report again.
                    labelToContent = false;
                    String pos = null;
                    Program program = (Program) msg.obj;
                    MenuEntry lineEntry = getCurrentMenuEntry();
                    LineEntry blockEntry = getCurrentLineEntry();

                    long moveLabelId = 0;
                    String moveSubjectId = null;
                    String moveSubjectName = null;
                    int isLeave = msg.arg1;
                    String parentPos = msg.getData().getString("subject_position");
                    String subjectId = msg.getData().getString("subject_id");
                    String subjectName = msg.getData().getString("subject_name");
                    String appId = null;
                    String appName = null;
                    // APPID and APPName come from the program's extended JSON when it has one, so
                    // application items report their own app id and name.
                    JSONObject json = program.getExtendJson();
                    if (json != null) {
                        appId = json.optString("APPID");
                        appName = json.optString("APPName");
                    }
                    Log.d(TAG, "program switch isLeave = " + isLeave + " ,lineEntry = " + lineEntry + " ,appId = " + appId
                            + " ,appName = " + appName + " ,collectLastMenuEntry = " + collectLastMenuEntry);
                    String labelName = null;
                    // A leave report files the program under the label recorded by the previous
                    // program report; an enter report, or a missing label, falls back to the
                    // current menu entry and then to HomedDataManager's column.
                    if (isLeave == 1 && collectLastMenuEntry != null && collectLastMenuEntry.label != null) {
                        moveLabelId = collectLastMenuEntry.label.id;
                        labelName = collectLastMenuEntry.label.name;
                    }

                    if ((moveLabelId == 0 || TextUtils.isEmpty(labelName)) && lineEntry != null && lineEntry.label != null) {
                        moveLabelId = lineEntry.label.id;
                        labelName = lineEntry.label.name;
                    }


                    Log.d(TAG, "program switch moveLabelId = " + moveLabelId + " ,moveLabelName = " + labelName);
                    if (moveLabelId == 0 || TextUtils.isEmpty(labelName)) {
                        moveLabelId = HomedDataManager.getColumnID(MainActivity.this);
                        labelName = HomedDataManager.getColumnName(MainActivity.this);

                    }

                    // Subject id and name are chosen by rising priority: the bundle values carried
                    // in the message, then the program's parent, then, if either is still empty,
                    // the current line's block item.
                    if (!TextUtils.isEmpty(subjectId)) {
                        moveSubjectId = subjectId;
                    }

                    if (!TextUtils.isEmpty(subjectName)) {
                        moveSubjectName = subjectName;
                    }

                    if (program.parent != null) {
                        moveSubjectId = "" + program.parent.id;
                        moveSubjectName = program.parent.name;
                    }
                    if ((TextUtils.isEmpty(moveSubjectId) || TextUtils.isEmpty(moveSubjectName)) &&
                            (blockEntry != null && blockEntry.blockItem != null)) {
                       moveSubjectId = "" + blockEntry.blockItem.sub_id;
                       moveSubjectName = blockEntry.blockItem.sub_name;
                    }
                    AppICHelper.Action action = AppICHelper.me.setColumAction(40, 1
                            , moveLabelId, 0, "1", "",
                            1, "4", "0131");

                    AppICHelper.ColunmAction act = (AppICHelper.ColunmAction) action;
                    act.programId = program.series_id+"";
                    act.programName = program.name;
                    act.drainageMode = "1";
                    act.columId = moveLabelId;
                    act.columName = labelName;
                    act.menuID = moveLabelId + "";
                    act.menuName = labelName;
                    act.subjectId = moveSubjectId;
                    act.subjectName = moveSubjectName;
                    // The reported position falls back from the program's own position to its
                    // parent's, and then to the bundle's subject_position.
                    if (program != null) {
                        pos = program.position;
                        Log.d(TAG, "program switch parent = " + program.parent);
                        if (TextUtils.isEmpty(pos) && program.parent != null) {
                            pos = program.parent.position;
                        }
                        Log.d(TAG, "program switch parent position =  " + pos);
                        if (TextUtils.isEmpty(pos)) {
                            pos = parentPos;
                        }
                        Log.d(TAG, "program switch bundlePosition =  " + pos);
                    }
                    Log.d(TAG, "program switch pos = " + pos);
                    act.elementPos = pos;
                    act.operateType = "0";
                    long st = 0;
                    // Start time follows the same rule as the label reports, using
                    // lastProgramStartTime.
                    if (isLeave != 0 && lastProgramStartTime != 0) {
                        st = lastProgramStartTime;
                    } else {
                        st = System.currentTimeMillis();
                    }
                    act.startTime = TimeHelper.getDetailTime(st);
                    act.endTime = isLeave == 1 ? TimeHelper.getDetailTime(System.currentTimeMillis()) : "";
                    act.navigateName = "";
                    act.isLeave = isLeave;
                    act.appid = appId;
                    act.appName = appName;
                    act.programType = program.type;
                    act.hostId = "home_program_move";

                    // The timer and collectLastMenuEntry are both updated before the report is
                    // sent, so the next leave report uses this program's label and start.
                    lastProgramStartTime = System.currentTimeMillis();
                    collectLastMenuEntry = lineEntry;
                    AppICHelper.me.trackColumAction(action);
                }
                break;
                // reset theme
                case 19:
                    // Scheduled by setupPortalInfo for the end of a dated theme period; it
                    // restores this instance's themeId or, when none is set,
                    // ThemeManager.defaultThemeId as the main theme.
                    String resetThemeId = themeId != null ? themeId : ThemeManager.defaultThemeId;
                    Log.d(TAG, "MSG_RESET_THEME themeId = " + themeId + ", currentTheme.id = " + currentTheme.id
                            + ", mainTheme.id = " + ThemeManager.mainTheme.id + ", resetThemeId = " + resetThemeId
                            + ", currentMenuEntry = " + currentMenuEntry);
                    ThemeManager.setMainTheme(resetThemeId);
                    break;
                // reset corner icon
                case 20:
                    // Scheduled by setupPortalInfo for the end of the corner picture period;
                    // clearing the URL and location ends the corner icon.
                    ThemeManager.sCornerIconUrl = null;
                    ThemeManager.sCornerIconLocation = null;
                    break;
                // report exposure once the title has kept focus long enough, otherwise check again in a second
                case 12: {
                    // focusTitleKeepTime is reset by each title selection. If it moved since this
                    // message was queued, less than sPortalFocusKeepTimes has passed, and the
                    // check repeats each second until the title has kept focus that long; only
                    // then is the exposure reported.
                    MenuEntry menuEntry = (MenuEntry) msg.obj;
                    long currentTime = SystemClock.elapsedRealtime();
                    LogHelper.i(TAG+" MSG_KEEP_TIMEOUT_REPORT currentTime :"+currentTime+" ,focusTitleKeepTime :"+focusTitleKeepTime);
                    if (currentTime - focusTitleKeepTime >= BusinessConfig.sPortalFocusKeepTimes) {
                        LineEntry lineEntry =  getCurrentLineEntry();
                        LogHelper.i(TAG+" MSG_KEEP_TIMEOUT_REPORT currentLineEntry :"
                                +(lineEntry==null?null:lineEntry.label == null?"":lineEntry.label.name)+" ,menuEntry :"+menuEntry);
                        // With V2 collection and a non-negative special report level only the line
                        // exposure is reported; otherwise a V2 column action or a V1 ICHelper
                        // column report is sent for the label, carrying the line's subject id when
                        // a block item exists.
                        if (BusinessConfig.sEnableCollectV2
                                && (BusinessConfig.sSpecialReportLevel >= 0)) {
                            AppICHelper.me.trackLineEntryExposure(lineEntry, msg.arg1);
                            break;
                        }

                        if (menuEntry != null && menuEntry.label != null) {
                            if (BusinessConfig.sEnableCollectV2) {
                                AppICHelper.Action action = AppICHelper.me.setColumAction(40, 1,
                                        menuEntry.label.id, (int) (lineEntry!=null&&lineEntry.blockItem != null ? lineEntry.blockItem.sub_id : 0), "1", menuEntry.label, 1,
                                        "4", "0131"
                                );
                                AppICHelper.me.trackColumAction(action);
                            } else {
                                long subId = 0;
                                if (lineEntry != null && lineEntry.blockItem != null) {
                                    subId = lineEntry.blockItem.sub_id;
                                }
                                // The reported type is the current line's type when a line exists,
                                // else the menu entry's type.
                                int type = lineEntry != null?lineEntry.type:menuEntry.type;
                                ICHelper.helper.reportColumApp(26, 1,
                                        menuEntry.label.id, 1, subId, type, "1");

                                // V1 also sends the line exposure only when both the special
                                // report level and sEnableV1SpecialReport allow it.
                                if (BusinessConfig.sSpecialReportLevel >= 0
                                        && BusinessConfig.sEnableV1SpecialReport) {
                                    AppICHelper.me.trackLineEntryExposure(lineEntry, msg.arg1);
                                }
                            }
                        }
                    } else {
                        // A fresh message is built because the one being handled is recycled by
                        // the looper after handleMessage returns; obj and arg1 carry over.
                        Message newMsg = new Message();
                        newMsg.what = 12;
                        newMsg.obj = menuEntry;
                        newMsg.arg1 = msg.arg1;
                        uiHandler.sendMessageDelayed(newMsg, 1000);
                    }
                    break;
                }
                // refresh title pager
                case 15: {
                    // Rebinds the title views in place, for example after cached theme files
                    // arrive or 3 seconds after the network comes back; nothing happens before the
                    // title pager has an adapter.
                    if (titlePager.getAdapter() != null) {
                        Log.d(TAG, "refresh titlePager");
                        titlePager.rebindDataSet();
                    }
                    break;
                }
            }
        }
    };

    // Theme
    public ThemeManager.Theme currentTheme = ThemeManager.mainTheme;
    /**
     * Theme requested by intent for a non-default portal, defaulting to patchwall in onCreate;
     * null on the default home, which follows the main theme. onThemeChange, onResume and the
     * reset message prefer it over the main theme.
     */
    public String themeId; // The set theme id.
    /**
     * Right bar holding weather, clock, network and device state views; bindTopRight finds and
     * rebuilds its children by tag, and the dongle handlers look views up in it by tag.
     */
    public View rightWrap;
    TextView timeView;
    /**
     * Content pager; its current item indexes menuList modulo menuList.size, and
     * getCurrentFragment finds the page fragment by that reduced index.
     */
    public ViewPager2 contentLayout = null;
    /**
     * Title pager; selecting an item runs pageListener, which shows the matching content page and
     * restarts the reports.
     */
    public ViewPager2 titlePager = null;

    /**
     * Set to false by LiveVideoPlayHelper once the first portal video has started.
     */
    public boolean firstPlay = true;

    /**
     * Selecting a title shows its column: content page, background, scroll message and reports.
     */
    ViewPager2.OnPageChangeListener pageListener = new ViewPager2.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // Guards against pages selected before menuList exists or after a rebuild produced an
            // empty list.
            if (menuList == null || menuList.isEmpty()) {
                return;
            }
            // Positions are reduced modulo the list size, so a position of 7 with 5 entries shows
            // entry 2.
            MenuEntry entry = menuList.get(position % menuList.size());
            Log.d(TAG, "title onPageSelected position = " + position + ", entry = " + entry.name);
            // The column is shown before the selection and page reports run, so both see the new
            // currentMenuEntry.
            showMenuContent(entry, position, true);
            setItemSelection();
            collectLabelData(entry);
            // Restarts the exposure timer: only the latest title gets message 12, which arrives
            // sPortalFocusKeepTimes later with the position in arg1.
            focusTitleKeepTime = SystemClock.elapsedRealtime();
            uiHandler.removeMessages(12);
            uiHandler.sendMessageDelayed(uiHandler.obtainMessage(12, position, 0, entry), BusinessConfig.sPortalFocusKeepTimes);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    /**
     * Paging the content moves the title along; scroll states go to message 5.
     */
    ViewPager2.OnPageChangeListener contentPageChangeListener = new ViewPager2.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // Only a differing item is set, which keeps the title and content listeners from
            // re-triggering each other without end.
            if (titlePager.getCurrentItem() != position) {
                titlePager.setCurrentItem(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Only the newest scroll state stays queued; message 5 then updates the shared idle
            // state and, once idle, preloads backgrounds.
            uiHandler.removeMessages(5);
            uiHandler.sendMessage(uiHandler.obtainMessage(5, state, 0));
        }
    };

    /**
     * Generic service states drive the top-right button tagged with the service name, the same way
     * as the dongle states: shown for a state above 0, styled by the button "name_state".
     */
    Object ottoGeneric = new Object() {
        @Subscribe
        public void onGenericState(OttoGenericState e) {
            // A null event or a right bar not yet built leaves nothing to update; the view is
            // found by the event's service name as its tag.
            View view = rightWrap == null || e == null ? null : rightWrap.findViewWithTag(e.serviceName);
            if (view == null) {
                return;
            }
            view.setVisibility(e.state > 0 ? View.VISIBLE : View.GONE);
            ThemeManager.ButtonItem item = ThemeManager.getButton(e.serviceName + "_" + e.state);
            ThemeWidgetBuilder.setButtonStyle(view, currentTheme, item, 0.f);
            ThemeWidgetBuilder.setButtonText(view, item);
        }
    };

    /**
     * Title list built by generateMenuList with duplicate ids removed; both adapters and most
     * handlers index it, and a rebuild replaces it as a whole rather than changing it in place.
     */
    public List<MenuEntry> menuList;

    /**
     * Third-party data source, created in onCreate only when StbApp has a third-party backend.
     * While it exists, onRootType accepts only offline trees and only when its option 1 is null,
     * and generateMenuList builds the titles from its tree items.
     */
    protected BaseTreeNavMediaDataSource mUniDS;
    public SharedDvbPlayerHolder sharedDvbPlayerHolder;

    /**
     * elapsedRealtime at the latest title selection; message 12 compares it with the current time
     * to decide whether the title kept focus long enough.
     */
    public long focusTitleKeepTime = 0;
    /**
     * Wall-clock start of the current label stay, used as the start time of leave reports from
     * messages 16 and 18.
     */
    protected long lastLabelStartTime = 0;
    /**
     * Wall-clock start of the current program focus, used as the start time of leave reports from
     * message 17.
     */
    protected long lastProgramStartTime = 0;
    /**
     * Column tree on screen; null means nothing loaded, which reloadData, onNewIntent, onResume
     * and the load timeouts test. Setting it to null before calling onRootType forces a rebuild
     * past the valid-time check.
     */
    ProgramType displayRoot;
    /**
     * Last dongle event, stored even while the right bar is missing, so bindTopRight can replay it
     * after rebuilding the bar.
     */
    OttoDongleState state;
    /**
     * Registered once together with the static idle state; as a producer it hands the current
     * OttoPortalIdleState to each new subscriber when that subscriber registers.
     */
    static Object portalStateObj = new Object(){
        @Produce
        public OttoPortalIdleState getPortalIdleState() {
            return portalIdleState;
        }
    };
    /**
     * JSON object from the intent's params extra; addExtraParams copies each key as a string into
     * label requests, and a non-null value makes onRootType always fetch the label tree through
     * updateTypeList.
     */
    public JSONObject extraParams;

    public BgImgView bgImgView;
    public ImageFetcher imgFetcher;

    SelectorRelativeLayout rootLayout;
    TopTitleWidget titleWidget;
    TextView weatherView;
    View topBgView;
    public View topWrap, scrollMsgIcon;
    View topShadowView;
    FlowAdapterLayout topUserList;
    TitleWrapper titleWrap;
    public View extContentHolder;
    View btnLine;
    Button btnSearch, btnSettings, btnUserCenter, btnUname;
    ImageView btnUpic, logoView;
    ImageView netStateView, rankView;
    public ScrollTextViewX scrollMsg;
    /**
     * Label id the portal was opened for (the label extra); above 0 it restricts the tree to that
     * label's children or triggers a fetch of that label.
     */
    public long rootLabel;
    /**
     * Original id form of the root label, from the originalid extra; also sent to updateTypeList
     * and compared in onNewIntent.
     */
    public String rootStrId;
    /**
     * Theme last applied by applyTheme, which returns early when asked for the same object;
     * generateMenuContent clears it to force a re-apply after a rebuild.
     */
    ThemeManager.Theme lastTheme;
    /**
     * Backgrounds of the neighbouring titles fetched by preloadBgImgs, so showMenuContent can
     * switch to them at once.
     */
    Drawable preloadLeft, preloadRight;
    /**
     * Paint used only to measure title text widths in calcWidth and generateMenuList; its size and
     * typeface follow the main theme and applyTheme.
     */
    TextPaint titlePaint;
    /**
     * Label requested by the focus_label, original_focus_label and label_position extras;
     * showContent prefers it when picking the first page and then clears all three.
     */
    long launchLabelId;
    int launchLabelPosition;
    String launchOriginalLabelId;

    /**
     * Label ids from the children extra, split at commas; they both filter and order the titles of
     * a label portal.
     */
    public List<String> childLabelIds;

    protected AudioManager mAudioManager;
    public KeySequenceDetector mKeySeqDetector;

    /**
     * Set when a line supplied its own background image; showMenuContent then skips the label
     * background once and clears the flag.
     */
    public boolean linePwImageLoaded = false;

    /**
     * Follows onPause, onHostPaused and onResume; showContent defers itself while it is true, and
     * showMenuContent skips the idle-state updates.
     */
    public boolean paused = false;
    boolean stopped = false;
    /**
     * True between onStart or onResume and onStop or detach; onNewIntent uses it to decide whether
     * the portal is on screen.
     */
    boolean visible = false;

    /**
     * Registered in onResume and removed in onPause; a system time change redraws the clock at
     * once instead of waiting for the next minute tick.
     */
    BroadcastReceiver timeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "timeReceiver onReceive " + intent.toUri(0));
            uiHandler.removeMessages(2);
            uiHandler.sendEmptyMessage(2);
        }
    };

    @Override
    public SharedDvbPlayerHolder getSharedDvbPlayerHolder() {
        return sharedDvbPlayerHolder;
    }

    /**
     * Reads the intent to choose between the default home and a label portal, builds views and
     * selectors, creates the shared idle state once, sets up the data source and launch targets,
     * then registers for bus events; a label portal whose tree already sits in StbApp.root builds
     * its menu right away.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        StbApp.sApp.mOpApp.onHomeCreate(this);
        String target = getIntent().getStringExtra("_target_");
        Log.d(TAG, "onCreate this=" + this + ", savedInstanceState=" + savedInstanceState);
        // Any target other than home makes this a label portal with its own theme, patchwall
        // unless the intent names one; the default home may instead switch the main theme from the
        // theme extra.
        if (!TextUtils.isEmpty(target) && !"home".equalsIgnoreCase(target)) {
            isDefaultHome = false;
            themeId = getIntent().getStringExtra("theme");
            if (TextUtils.isEmpty(themeId)) themeId = "patchwall";
            currentTheme = ThemeManager.getTheme(themeId);
        }
        if (isDefaultHome) {
            String theme = getIntent().getStringExtra("theme");
            if (!TextUtils.isEmpty(theme)) {
                ThemeManager.setMainTheme(theme);
            }
        }
        // The root label and original id restrict the tree; the children extra lists the allowed
        // labels, for example 10,20,30.
        rootLabel = LocalIntentUtils.getLongExtra(getIntent(), "label", 0L);
        rootStrId = getIntent().getStringExtra("originalid");

        String child = getIntent().getStringExtra("children");
        if (child != null) {
            childLabelIds = Arrays.asList(child.split(","));
        }

        // The four-MENU pattern that opens settings exists only on the default home, and
        // applyTheme may replace it with configured sequences; the detector's auto-clear delay is
        // 1500 ms.
        mKeySeqDetector = new KeySequenceDetector(5, mKeySeqListener);
        if (isDefaultHome) {
            mKeySeqDetector.addPattern(
                    "settings",
                    new int[]{
                            KeyEvent.KEYCODE_MENU,
                            KeyEvent.KEYCODE_MENU,
                            KeyEvent.KEYCODE_MENU,
                            KeyEvent.KEYCODE_MENU,
                    });
        }
        mKeySeqDetector.setAutoClearDelay(1500);

        Log.d(TAG, "onCreate 0 isDefaultHome " + isDefaultHome);
        setContentView(R.layout.portal_activity_main);
        Log.d(TAG, "onCreate 1");
        imgFetcher = SharedImageFetcher.getNewFetcher(this, 2);
        rootLayout = (SelectorRelativeLayout) findViewById(R.id.root);
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        Log.d(TAG, "onCreate initView");
        initViews();
        initSelector();
        // The shared video holder wraps the layout's video_holder view; message 5 adjusts it when
        // the content is idle and onDestroy releases it.
        sharedDvbPlayerHolder = new SharedDvbPlayerHolder((ViewGroup) findViewById(R.id.video_holder));
        if (isDefaultHome) {
            Log.d(TAG, "onCreate isHisiStb = " + DeviceCompatibilityUtils.isHisiStb() + ", board=" + android.os.Build.BOARD);
            if (savedInstanceState == null) {
                if (HomedDataManager.isSystemUser() && DeviceCompatibilityUtils.isHisiStb()) {
                    HisiBootFocusFixer.showInvisibleSysAlert(getApplicationContext());
                }
            }
            // The default home uses the main theme's background, a label portal its own theme's.
            loadThemeBg(ThemeManager.mainTheme);
        } else {
            loadThemeBg(currentTheme);
        }
        // Only the first instance creates the idle state and registers its producer; later
        // instances reuse both.
        if (portalIdleState == null) {
            portalIdleState = new OttoPortalIdleState(2);
            portalIdleState.activityRef = new WeakReference<>(this);
            OttoUtils.getBus().register(portalStateObj);
        }
        Log.d(TAG, "onCreate intent=" + getIntent().toUri(0));
        // With a third-party backend the data source id comes from ds_id, home when absent; the
        // source reports back through onDataMessage.
        if (StbApp.sApp.mThirdPartyBackend != null) {
            String dsId = getIntent().getStringExtra("ds_id");
            if (dsId == null) dsId = "home";
            mUniDS = StbApp.sApp.mThirdPartyBackend.createDataSource(dsId, this);
            if (mUniDS != null) {
                mUniDS.addCallback(this);
                mUniDS.initData(this);
            }
        }
        // Launch targets and extra params are read only on a fresh start; a recreated activity
        // with saved state keeps none of them.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            launchLabelPosition = LocalIntentUtils.getIntExtra(intent, "label_position", 0);
            launchLabelId = LocalIntentUtils.getLongExtra(intent, "focus_label", 0L);
            launchOriginalLabelId = getIntent().getStringExtra("original_focus_label");
            loadExtraParams(getIntent());
        }
        // Registered after the views exist, since the bus handlers touch them.
        OttoUtils.getBus().register(this);
        OttoUtils.getBus().register(ottoGeneric);
        // StbApp posts the column tree once, when it loads it: a portal opened later for a label
        // (the default home reloads through reloadData) builds from the tree StbApp holds.
        if (!isDefaultHome && StbApp.root != null) {
            onRootType(StbApp.root);
        }

        PortalVoiceControlFragment voiceControlFragment = new PortalVoiceControlFragment();
        voiceControlFragment.attachTo(this);
        Log.d(TAG, "onCreate end");
    }

    /**
     * An empty or invalid params string leaves extraParams as it was, so a value from an earlier
     * intent stays in effect.
     */
    private void loadExtraParams(Intent intent) {
        String extra = intent.getStringExtra("params");
        if (!TextUtils.isEmpty(extra)) {
            try {
                extraParams = new JSONObject(extra);
            } catch (Exception e) {
                // ignore
            }
        }
    }

    @Override
    public void onTrimMemory(int level) {
        Log.d(TAG, "onTrimMemory level = " + level);
        super.onTrimMemory(level);
        // At RUNNING_CRITICAL or above, the default home with kept portal bitmaps releases
        // fragment resources; while not resumed, the default home also clears the fragment cache
        // at critical levels, and the level is passed on for a library trim.
        if (isDefaultHome && BusinessConfig.sKeepPortalBitmaps && level >= TRIM_MEMORY_RUNNING_CRITICAL) {
            FragmentFactory.releaseResources();
        }
        if (!_mResumed) {
            if (isDefaultHome && level >= TRIM_MEMORY_RUNNING_CRITICAL) {
                FragmentFactory.clearCache();
            }
            Log.d(TAG, "onTrimMemory2 level = " + level);
            RalleTro.trimMemory(level);
        }
    }

    /**
     * Drops the title adapter and every pending message before releasing views, images, the player
     * and the fetcher, so no queued message reaches a released object; bus subscriptions are
     * removed last.
     */
    protected void onDestroy() {
        Log.d(TAG, "onDestroy " + this);

        if (titlePager != null) {
            titlePager.setAdapter(null);
        }
        uiHandler.removeCallbacksAndMessages(null);

        bgImgView.clearDrawables();
        sharedDvbPlayerHolder.release();

        imgFetcher.stopFetcher();

        OttoUtils.getBus().unregister(ottoGeneric);
        OttoUtils.getBus().unregister(this);

        super.onDestroy();
    }

    /**
     * Receives the name of a detected key sequence; only settings is handled here, opening the
     * settings screen.
     */
    KeySequenceDetector.OnKeySequenceListener mKeySeqListener = new KeySequenceDetector.OnKeySequenceListener() {

        @Override
        public void onKeySequence(String name) {
            if ("settings".equals(name)) {
                HomedSettingsActivity.start(MainActivity.this);
            }
        }
    };

    protected void onSaveInstanceState(Bundle outState) {
        // Instance state is deliberately not saved.
    }

    /**
     * Moves the selected state, and fake bold text when the theme asks for it, from the previously
     * selected title view to the title pager's current view; the view is kept in mLastSelected for
     * the next call.
     */
    public void setItemSelection() {
        ThemeManager.Theme theme = lastTheme;
        if (theme == null) theme = ThemeManager.mainTheme;
        if (mLastSelected != null) {
            mLastSelected.setSelected(false);
            if (theme.portalTitleTextBold) {
                TextView tv = (TextView) mLastSelected.findViewById(tvkit.item.R.id.text);
                if (tv != null) {
                    TextPaint tp = tv.getPaint();
                    tp.setFakeBoldText(false);
                }
            }
            mLastSelected = null;
        }
        View v = titlePager.getCurrentView();
        if (v != null) {
            if (theme.portalTitleTextBold) {
                TextView tv = (TextView) v.findViewById(tvkit.item.R.id.text);
                if (tv != null) {
                    TextPaint tp = tv.getPaint();
                    tp.setFakeBoldText(true);
                }
            }
            v.setSelected(true);
        }
        mLastSelected = v;
    }
    /**
     * Scratch rectangle reused by searchFocus for coordinate mapping.
     */
    Rect mTempRect = new Rect();
    /**
     * Focus finder used by searchFocus in place of the platform's.
     */
    IFocusFinder focusFinder = JoinFocusFinder.getInstance();
    /**
     * Title view holding the selected state; null means none yet, which onResume fixes 100 ms
     * later.
     */
    View mLastSelected;

    /**
     * Looks up views and sets pager behaviour; both pagers' listeners are attached here, so the
     * adapters set later in showContent fire them.
     */
    private void initViews() {
        titleWidget = (TopTitleWidget) findViewById(R.id.title_widget);
        bgImgView = (BgImgView) findViewById(R.id.bg_img);
        logoView = (ImageView) findViewById(R.id.logo);
        topBgView = findViewById(R.id.top_bg);
        topWrap = findViewById(com.melsadex.join.ui.user.R.id.top_wrap);
        scrollMsgIcon = findViewById(com.melsadex.join.ui.ext.R.id.scroll_msg_icon);
        topShadowView = findViewById(R.id.top_shadow);
        topUserList = (FlowAdapterLayout) topWrap.findViewById(R.id.user_list);
        titleWrap = (TitleWrapper) findViewById(com.melsadex.join.ui.user.R.id.title_wrap);
        titlePager = (ViewPager2) findViewById(tvkit.item.R.id.title);
        titlePager.setPageScrollDuration(500);
        titlePager.setKeyRepeatDelayLimit(200);
        titlePager.setMaxPageFlingDuration(375);
        // The title pager keeps no saved state and scrolls to its start on first layout.
        titlePager.disableSaveState = true;
        titlePager.firstLayoutScrollToBegin = true;
        Scroller scroller = new Scroller(this, new AccelerateDecelerateInterpolator());
        titlePager.setScroller(scroller);

        titlePaint = new TextPaint();
        titlePaint.setTextSize(StbApp.dp2px(28));
        scrollMsg = (ScrollTextViewX) findViewById(R.id.scroll_msg);
        scrollMsg.setText(StringConfig.sPlentyProgMeetDemand);
        // Marquee spacing comes from portal.marquee.space in dp, 80 when unset.
        scrollMsg.textSpace = StbApp.dp2px(BusinessConfig.getExtNumOption("portal.marquee.space", Integer.valueOf(80)).intValue());
        scrollMsg.setFromBegin(true);
        scrollMsg.getPaint().setAntiAlias(true);
        scrollMsg.setTextColor(0xFFFFFFFF);
        scrollMsg.setTextSize(StbApp.dp2px(20));
        scrollMsg.clearOnPause = 1;
        contentLayout = (ViewPager2) findViewById(tvkit.item.R.id.content);
        extContentHolder = findViewById(R.id.ext_holder);
        // Content paging needs focus and an idle pager, and every page gets a fixed height of 648
        // dp, which bindTopRight may change.
        contentLayout.useJoinFocusFinder = true;
        contentLayout.allowNoneFocusPaging = false;
        contentLayout.allowNoneIdlePaging = false;
        contentLayout.mChildFixedHeight = StbApp.dp2px(648);
        contentLayout.setScrollResistence(0.5f);
        contentLayout.setInterPageFocusMode(-1);
        contentLayout.setOnPageChangeListener(contentPageChangeListener);
        contentLayout.setPageScrollDuration(500);
        // The offscreen page count is configurable; onPause lowers it to 1 and onResume restores
        // it.
        contentLayout.setOffscreenPageLimit(BusinessConfig.sPortalOffscreenLimit);
        contentLayout.setMaxPageFlingDuration(375);
        scroller = new Scroller(this, new AccelerateDecelerateInterpolator());
        contentLayout.setScroller(scroller);
        titlePager.setOnPageChangeListener(pageListener);
        // The title pager does not use a focus finder of its own; UP from content reaches it
        // through searchFocus and onKeyDown.
        titlePager.useFocusFinder = false;

        rightWrap = findViewById(R.id.right_wrap);
        weatherView = (TextView) rightWrap.findViewById(R.id.weather);
        timeView = (TextView) rightWrap.findViewById(tvkit.item.R.id.time);
        netStateView = (ImageView) rightWrap.findViewById(R.id.net_state);
        rankView = (ImageView) rightWrap.findViewById(R.id.rank_icon);

        btnLine = findViewById(R.id.btn_line);

        btnSearch = (Button) btnLine.findViewById(R.id.btn_search);
        btnSearch.setOnClickListener(this);

        btnSettings = (Button) btnLine.findViewById(R.id.btn_settings);
        btnSettings.setOnClickListener(this);
        btnUserCenter = (Button) btnLine.findViewById(R.id.btn_user_center);
        btnUserCenter.setOnClickListener(this);

        btnUname = (Button) topWrap.findViewById(R.id.btn_uname);
        btnUname.setOnClickListener(this);

        btnUpic = (ImageView) topWrap.findViewById(R.id.btn_upic);
        btnUpic.setOnClickListener(this);

        boolean supportLargeBg = BusinessConfig.sPortalSupportLargeBg;
        Log.d(TAG, "initView supportLargeBg = " + supportLargeBg);
        bgImgView.setLargeBgSupport(supportLargeBg);
    }

    /**
     * Scroll offsets pushed while the background scrolls with the content; resetBgOffset empties
     * it and scrolls the view back to 0.
     */
    public Stack<Integer> bgOffsetStack = new Stack<>();

    public void resetBgOffset() {
        Log.d(TAG, "resetBgOffset 1 scrollY = " + bgImgView.getScrollY() + ", size = " + bgOffsetStack.size());
        bgImgView.scrollTo(0, 0);
        bgOffsetStack.clear();
        Log.d(TAG, "resetBgOffset 2 scrollY = " + bgImgView.getScrollY() + ", size = " + bgOffsetStack.size());
    }

    /**
     * Receives the two preloaded backgrounds; the tag set by preloadBgImgs picks the slot, and any
     * tag other than left goes to the right slot.
     */
    IDrawableHost bgPreloadHost = new IDrawableHost(){

        @Override
        public Drawable getDrawable(String tag) {
            return "left".equals(tag) ? preloadLeft : preloadRight;
        }

        @Override
        public void setDrawable(String tag, Drawable dw) {
            if ("left".equals(tag)){
                preloadLeft = dw;
            } else {
                preloadRight = dw;
            }
        }

        @Override
        public Resources getResources() {
            return MainActivity.this.getResources();
        }
    };
    /**
     * 0 makes title text grow with focus by the theme's focus zoom; other values keep a fixed
     * size.
     */
    private int textFocusZoomStyle;
    TopUserListAdapter topUserListAdapter;
    /**
     * True while the content is scrolled to its top; onContentReachTop changes it, and the top
     * bar, scroll message and titles follow it.
     */
    public boolean isTop = true;
    /**
     * lastBgUrl is the label background on screen; pendingCurrentUrl is one chosen by
     * showMenuContent but not yet loaded, which preloadBgImgs loads once scrolling stops.
     */
    public String lastBgUrl,pendingCurrentUrl;
    /**
     * Feeds text ads into the scroll message on the default home; created once, stopped and
     * dropped when no ad id is configured.
     */
    TextAdLoader textAdLoader;

    /**
     * Applies a theme to the top bar, buttons, titles and scroll message. Only main-thread calls
     * with a theme other than lastTheme do anything; it ends by restarting the clock, rebinding
     * the user list, resetting key sequences and text ads.
     */
    public void applyTheme(ThemeManager.Theme t) {
        if (!ThreadUtils.isMainThread()) {
            Log.w(TAG, "applyTheme from wrong thread ignored", new RuntimeException());
            return;
        }
        if (t == lastTheme) {
            return;
        }

        // Title spacing, focus zoom and text zoom style are read from extended options each time;
        // a zoom of 0 leaves the selector's zoom unchanged.
        int titlePageMargin = BusinessConfig.getExtIntOption("portal.title.page.margin", 0);
        int pageMarginPx = StbApp.dp2px(titlePageMargin);
        float focusZoomMax = BusinessConfig.getExtNumOption("portal.title.focus.zoom", 0).floatValue();
        textFocusZoomStyle = BusinessConfig.getExtIntOption("portal.title.text.focus.zoom", 0);
        Log.d(TAG, "applyTheme id=" + t.id + ", isImageFocus= " + t.isImageFocus() + ", portalLabelBg= " + BusinessConfig.sPortalLabelBackground + ", titlePageMargin = " + titlePageMargin + ", pageMargin = " + pageMarginPx + ", getPageMargin = " + titlePager.getPageMargin()+
                ", focusZoom = " + focusZoomMax + ", textFocusZoomStyle = " + textFocusZoomStyle + ", thread=" + Thread.currentThread() + ", this=" + this);
        if (focusZoomMax > 0) {
            titlePager.getViewGroupSelector().setFocusZoom(focusZoomMax);
        }
        lastTheme = t;
        titlePager.setFocusItemOffset(BusinessConfig.sPortalLabelFocusOffset);
        if (titlePager.getPageMargin() != pageMarginPx)
            titlePager.setPageMargin(pageMarginPx);

        // The right logo is optional in the layout. When a logo image exists, the user list sits
        // left of it with no right padding. Without one, the list is aligned to the right edge
        // instead, with 73dp of padding.
        ImageView rightLogo = (ImageView) findViewById(R.id.right_layout);
        if (rightLogo != null) {
            ThemeManager.ImageItem ii = t.getImgFile("portal_logo_right");
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) topUserList.getLayoutParams();
            RelativeLayout.LayoutParams lpif = (RelativeLayout.LayoutParams) rightLogo.getLayoutParams();
            if (ii != null && ii.margin != null) {
                ThemeWidgetBuilder.setMargin(lpif, ii.margin);
            } else {
                ThemeWidgetBuilder.setMargin(lpif, 0, 0, 73, 10);
            }
            if (ii != null) {
                t.loadImage(rightLogo, ii, imgFetcher);
                lpif.leftMargin = SysUtils.dp2px(5);
                lp.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                lp.addRule(RelativeLayout.LEFT_OF, rightLogo.getId());
                topUserList.setPadding(topUserList.getPaddingLeft(), topUserList.getPaddingTop(), 0, topUserList.getPaddingBottom());
            } else {
                lpif.leftMargin = 0;
                rightLogo.setImageDrawable(null);
                lp.removeRule(RelativeLayout.LEFT_OF);
                // the list then ends at the right edge, where the clock and the weather are (it hides them while shown),
                // and leaves the left of the bar to the buttons (搜索)
                lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                topUserList.setPadding(topUserList.getPaddingLeft(), topUserList.getPaddingTop(), SysUtils.dp2px(73), topUserList.getPaddingBottom());
            }
        }
        // Title widget and right bar are bound first, so their views exist when focus order and
        // visibility are set below.
        bindTitleWidget(t);
        bindTopRight(t);

        // Arrow switching of content: any positive value lets focus move between pages, and 2 also
        // turns on the special paging type.
        contentLayout.setInterPageFocusMode(BusinessConfig.sPortalContentArrowSwitch > 0 ? 1 : -1);
        contentLayout.specialPagingType = BusinessConfig.sPortalContentArrowSwitch == 2 ? 1 : 0;

        // Rounded title buttons get 8 dp of top and bottom padding on the title pager; other
        // themes get none.
        if (t.useRoundedButton) {
            int m = StbApp.dp2px(8);
            titlePager.setPadding(0, m, 0, m);
        } else {
            titlePager.setPadding(0, 0, 0, 0);
        }

        // Logo order: the theme's image with its own margins or the default margins, else the
        // built-in logo on the default home when portal.left.logo is 1 (its default), else no
        // logo.
        if (t.portalLogoImage != null) {
            t.loadImage(logoView, t.portalLogoImage, imgFetcher);
            ViewGroup.MarginLayoutParams rlp = (ViewGroup.MarginLayoutParams) logoView.getLayoutParams();
            if (t.portalLogoImage.margin != null) {
                ThemeWidgetBuilder.setMargin(rlp, t.portalLogoImage.margin);
            } else {
                ThemeWidgetBuilder.setMargin(rlp, 73, 0, 0, 10);
            }
            logoView.setLayoutParams(rlp);
        } else if (isDefaultHome && 1 == BusinessConfig.getExtIntOption("portal.left.logo", 1)) {
            logoView.setImageResource(R.drawable.portal_logo1);
        } else {
            logoView.setImageDrawable(null);
        }

        topBgView.setBackgroundDrawable(new ColorDrawable(t.portalTopBgColor));
        btnUname.setTextColor(ResUtils.getColorList(t.primaryTextFocusColor, t.primaryTextColor));
        btnUname.setBackgroundDrawable(ResUtils.getDrawableList(t.primaryFocusColor, 0));
        btnUname.setTypeface(t.primaryTypeface);
        btnUname.setTextSize(TypedValue.COMPLEX_UNIT_DIP, t.textDp24);

        // The top user button style is looked up by the fixed and plain names and, when found,
        // sets the name button's text style and padding.
        ThemeManager.ButtonItem topUserIcon = ThemeManager.getButton("portal_top_user_fixed", "portal_top_user");
        if (topUserIcon != null) {
            ThemeWidgetBuilder.setTextStyle(t, topUserIcon, btnUname);
            ThemeWidgetBuilder.setPadding(btnUname, topUserIcon);
        }

        weatherView.setTypeface(t.primaryTypeface);
        weatherView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, t.textDp24);
        timeView.setTypeface(t.primaryTypeface);
        timeView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, t.textDp24);
        titlePaint.setTextSize(StbApp.dp2px(t.textDp28));
        titlePaint.setTypeface(t.primaryTypeface);

        if (btnUpic instanceof RoundedImageView) {
            ((RoundedImageView) btnUpic).setRadius(SysUtils.dp2px(BusinessConfig.sPortalUserIconCorner));
        }
        btnUpic.setBackgroundDrawable(ResUtils.getDrawableList(t.primaryFocusColor, 0));
        titleWrap.setBottomLineColor(t.isImageFocus() ? 0 : t.primaryFocusColor);
        scrollMsg.getPaint().setTypeface(t.primaryTypeface);
        scrollMsg.setTextSize(TypedValue.COMPLEX_UNIT_DIP, t.textDp24);
        scrollMsg.scrollStrategy = BusinessConfig.sPortalScrollMsgStrategy;
        scrollMsg.refreshDelta = BusinessConfig.sPortalScrollMsgRefresh;
        scrollMsg.setSpeed(BusinessConfig.sPortalScrollMsgSpeed);

        if (TextUtils.isEmpty(t.portalScrollMessage)) {
            scrollMsg.setText(StringConfig.sPlentyProgMeetDemand);
        } else {
            scrollMsg.setText(t.portalScrollMessage);
        }
        updateScrollMsgIcon();

        // Background tracking is reset, so the next showMenuContent loads the label background
        // again even when its URL is unchanged.
        loadThemeBg(t);
        lastBgUrl = null;
        pendingCurrentUrl = null;

        btnSearch.setTypeface(t.primaryTypeface);
        Log.d(TAG, "applyTheme:  sPortalSearch" + StringConfig.sPortalSearch);
        btnSearch.setText(StringConfig.sPortalSearch);
        btnSearch.setBackgroundDrawable(ResUtils.getDrawableList(t.getPrimaryFocusDrawable(0), new ColorDrawable(Color.TRANSPARENT)));
        btnSearch.setTextColor(ResUtils.getColorList(t.primaryTextFocusColor, t.primaryTextColor));
        btnSearch.setTextSize(TypedValue.COMPLEX_UNIT_DIP, t.textDp24);
        btnSettings.setTypeface(t.primaryTypeface);
        btnSettings.setBackgroundDrawable(ResUtils.getDrawableList(t.getPrimaryFocusDrawable(0), new ColorDrawable(Color.TRANSPARENT)));
        btnSettings.setTextColor(ResUtils.getColorList(t.primaryTextFocusColor, t.primaryTextColor));
        btnSettings.setTextSize(TypedValue.COMPLEX_UNIT_DIP, t.textDp24);

        btnUserCenter.setTypeface(t.primaryTypeface);
        btnUserCenter.setBackgroundDrawable(ResUtils.getDrawableList(t.getPrimaryFocusDrawable(0), new ColorDrawable(Color.TRANSPARENT)));
        btnUserCenter.setTextColor(ResUtils.getColorList(t.primaryTextFocusColor, t.primaryTextColor));
        btnUserCenter.setTextSize(TypedValue.COMPLEX_UNIT_DIP, t.textDp24);

        // Image-focus themes that frame text move the top buttons down by a top margin; other
        // themes use a top padding instead, as handleTopEdgeView does.
        if (t.isImageFocus() && !t.noFocusFrameForText) {
            handleTopEdgeView(btnSearch, true);
            handleTopEdgeView(btnSettings, true);
            handleTopEdgeView(btnUserCenter, true);
            handleTopEdgeView(btnUpic, true);
            handleTopEdgeView(btnUname, true);
        } else {
            handleTopEdgeView(btnSearch, false);
            handleTopEdgeView(btnSettings, false);
            handleTopEdgeView(btnUserCenter, false);
            handleTopEdgeView(btnUpic, false);
            handleTopEdgeView(btnUname, false);
        }

        // A theme with a search focus id gives the top buttons shared backgrounds: they start
        // empty and are set when the top_btn_bg resource arrives, each button getting its own
        // clone.
        if (t.portalSearchFocusId != null) {
            handleTopEdgeView(btnSearch, true);
            handleTopEdgeView(btnSettings, true);
            handleTopEdgeView(btnUserCenter, true);
            btnSearch.setBackgroundDrawable(null);
            btnSettings.setBackgroundDrawable(null);
            btnUserCenter.setBackgroundDrawable(null);
            btnUname.setBackgroundDrawable(null);

            StaticResources.setTagForHost("top_btn_bg", new IDrawableHost() {
                @Override
                public Drawable getDrawable(String source) {
                    return null;
                }

                @Override
                public void setDrawable(String source, Drawable d) {
                    if (d != null) {
                        btnSearch.setBackgroundDrawable(ResUtils.getDrawableList(new ColorDrawable(Color.TRANSPARENT), StaticResources.clone(d)));
                        btnSettings.setBackgroundDrawable(ResUtils.getDrawableList(new ColorDrawable(Color.TRANSPARENT), StaticResources.clone(d)));
                        btnUserCenter.setBackgroundDrawable(ResUtils.getDrawableList(new ColorDrawable(Color.TRANSPARENT), StaticResources.clone(d)));
                        btnUname.setBackgroundDrawable(StaticResources.clone(d));
                    }
                }

                @Override
                public Resources getResources() {
                    return null;
                }
            }, null);
        }

        // Hiding the marquee also hides its parent; showing it restores the parent, but the text
        // only while the content is at its top.
        if (hideScrollMsg(t)) {
            ((View) scrollMsg.getParent()).setVisibility(View.GONE);
            scrollMsg.setVisibility(View.GONE);
        } else {
            ((View) scrollMsg.getParent()).setVisibility(View.VISIBLE);
            Log.d(TAG, "applyTheme isTop=" + isTop);
            if (isTop) {
                scrollMsg.setVisibility(View.VISIBLE);
            }
        }

        // Without user info, the right-side settings and user center buttons follow their own
        // flags and the user name, picture and list are hidden; otherwise the user center hides
        // and settings sits beside search when sPortalLeftSettingsBtn is set.
        if (t.portalNoUserInfo) {
            btnSettings.setVisibility(BusinessConfig.sPortalRightSettingsBtn ? View.VISIBLE : View.GONE);
            btnUserCenter.setVisibility(BusinessConfig.sPortalRightUserCenterBtn ? View.VISIBLE : View.GONE);
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)btnSettings.getLayoutParams();
            // Settings gets 10 dp on the left only when the user center button is absent.
            if(! BusinessConfig.sPortalRightUserCenterBtn) {
                layoutParams.leftMargin = SysUtils.dp2px(10);
            }else{
                layoutParams.leftMargin = 0;
            }
            btnSettings.setLayoutParams(layoutParams);
            btnSearch.setNextFocusLeftId(btnUserCenter.getId());
            btnUname.setVisibility(View.GONE);
            btnUpic.setVisibility(View.GONE);
            topUserList.setVisibility(View.GONE);
        } else {
            btnUserCenter.setVisibility(View.GONE);
            if (BusinessConfig.sPortalLeftSettingsBtn) {
                btnSettings.setVisibility(View.VISIBLE);
                btnSettings.setNextFocusRightId(0);
                btnSearch.setNextFocusRightId(btnSettings.getId());
            } else {
                btnSettings.setVisibility(View.GONE);
                btnSearch.setNextFocusRightId(btnUpic.getId());
            }

            // Search pointing left to itself keeps LEFT from leaving it.
            btnSearch.setNextFocusLeftId(btnSearch.getId());

            // A null result from operator hook 89 lets the name and, when enabled, the picture
            // show; INVISIBLE keeps the picture's space in the layout.
            if (StbApp.sApp.mOpApp.commonOp(89, this) == null) {
                btnUname.setVisibility(View.VISIBLE);
                if (BusinessConfig.sPortalIsShowUserIcon)
                    btnUpic.setVisibility(View.VISIBLE);
                else {
                    btnUpic.setVisibility(View.INVISIBLE);
                }
            }
        }

        // Buttons sit left of the right bar when the theme wants search on the right, else right
        // of the logo; a rule value of 0 removes the other rule.
        RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) btnLine.getLayoutParams();
        if (t.portalSearchBtnRight) {
            rlp.addRule(RelativeLayout.RIGHT_OF, 0);
            rlp.addRule(RelativeLayout.LEFT_OF, R.id.right_wrap);
        } else {
            rlp.addRule(RelativeLayout.LEFT_OF, 0);
            rlp.addRule(RelativeLayout.RIGHT_OF, R.id.logo);
        }
        Log.d(TAG, "applyTheme portalEnableNetstateIcon=" + t.portalEnableNetstateIcon);
        ThemeManager.TitleLine tli = ThemeManager.getTitleLine(getTarget() + "_right", null);
        // The network icon shows StbApp.netState at once; its 4 dp left padding is set only when
        // no right title line styles it.
        if (t.portalEnableNetstateIcon) {
            netStateView.setVisibility(View.VISIBLE);
            updateNetStateImage(StbApp.netState);
            if (tli == null)
                netStateView.setPadding(StbApp.dp2px(4), 0, 0, 0);
        } else {
            netStateView.setVisibility(View.INVISIBLE);
            netStateView.setImageDrawable(null);
            if (tli == null) {
                netStateView.setPadding(0, 0, 0, 0);
            }
        }

        // Search is hidden on the default home when display is 0 or a playlist account is signed
        // in; otherwise the theme's own sPortalSearchDisplay value decides.
        if (isDefaultHome && (BusinessConfig.sPortalSearchDisplay == 0 || PlaylistManager.isPlaylistAccount())) {
            btnSearch.setVisibility(View.GONE);// 播放单下面默认隐藏搜索按钮(不显示跑马灯搜索)
        } else {
            int n = t.getThemedNumberConfig("sPortalSearchDisplay", BusinessConfig.sPortalSearchDisplay).intValue();
            btnSearch.setVisibility(n != 0 ? View.VISIBLE : View.GONE);
        }

        // Icons are set after visibility is final, because setLeftIcon skips buttons that are not
        // visible.
        setLeftIcon(btnSearch, t, R.drawable.portal_icon_search1);
        setLeftIcon(btnUserCenter, t, R.drawable.portal_icon_user);
        setLeftIcon(btnSettings, t, R.drawable.portal_icon_settings);

        if (isDefaultHome) {
            StbApp.sApp.mOpApp.portalApplyTheme(this, t);
        }
        StbApp.sApp.mOpApp.commonOp(86, this, isDefaultHome);

        // The clock is redrawn at once so it takes the new typeface and format.
        uiHandler.removeMessages(2);
        this.uiHandler.sendEmptyMessage(2);

        if (topUserListAdapter != null) {
            topUserListAdapter.notifyDataSetChanged();
        }
        // Configured sequences replace every pattern, including the default four-MENU one, on the
        // default home.
        if (isDefaultHome && BusinessConfig.sPortalKeySequenceList != null) {
            mKeySeqDetector.clearPatterns();
            for (KeySequenceDetector.SequenceItem item : BusinessConfig.sPortalKeySequenceList) {
                Log.d(TAG, "add pattern " + item.id + ", keys=" + Arrays.toString(item.keys) + ", intent=" + item.intent);
                mKeySeqDetector.addPattern(item);
            }
        }
        // Text ads feed the marquee only on the default home while it is visible and an ad id is
        // configured; the loader polls hourly, and operator hook 49 may hand it a custom data
        // loader.
        if (isDefaultHome && scrollMsg.getVisibility() == View.VISIBLE) {
            if (!TextUtils.isEmpty(BusinessConfig.sHomedAdIdPortalText)) {
                if (textAdLoader == null) {
                    textAdLoader = new TextAdLoader(new TextAdLoader.ITextHost() {
                        @Override
                        public void showEntry(AdListResp.AdItem mEntry) {
                            scrollMsg.setText(mEntry.fly);
                            updateScrollMsgIcon();
                            scrollMsg.startScroll(-1);
                        }

                        @Override
                        public void hideText() {
                            // When an ad cannot be shown, the theme or default message returns if
                            // sPortalScrollLoadedFailToShowDefault is set; otherwise the marquee
                            // stops and hides.
                            if (BusinessConfig.sPortalScrollLoadedFailToShowDefault) {
                                if (TextUtils.isEmpty(t.portalScrollMessage)) {
                                    scrollMsg.setText(StringConfig.sPlentyProgMeetDemand);
                                } else {
                                    scrollMsg.setText(t.portalScrollMessage);
                                }
                                updateScrollMsgIcon();
                            } else {
                                scrollMsg.pauseScroll();
                                scrollMsg.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public boolean canShowText() {
                            return scrollMsg.getVisibility() == View.VISIBLE;
                        }
                    });
                }
                textAdLoader.setDataPollingDelay((int) DateUtils.HOUR_IN_MILLIS);
                Object result = StbApp.sApp.mOpApp.commonOp(49, textAdLoader);
                if (result instanceof TextAdLoader.ICustomAdDataLoader) {
                    textAdLoader.customAdDataLoader = (TextAdLoader.ICustomAdDataLoader) result;
                }

                String url = StbApp.sApp.mOpApp.getAdUrl(BusinessConfig.sHomedAdIdPortalText, null);

                // No ad URL stops the loader instead of leaving an older URL running.
                if(TextUtils.isEmpty(url)){
                    textAdLoader.stopAd();
                }else {
                    textAdLoader.setAdUri(url);
                }

            } else if (textAdLoader != null) {
                textAdLoader.stopAd();
                textAdLoader = null;
            }
        }
        // Without a label list the filter applies to the whole portal here; with one,
        // showMenuContent applies it per label.
        if(TextUtils.isEmpty(BusinessConfig.sPortalColorFilterLabels))
            setColorFilters();
        Log.d(TAG, "applyTheme end");
    }

    /**
     * Binds the title widget for this target and applies its optional scroll item: tag fs removes
     * the left and right anchoring of the marquee, and text color, size and margins override the
     * marquee's own.
     */
    public void bindTitleWidget(ThemeManager.Theme t) {
        if (titleWidget != null) {
            String target = getTarget();
            ThemeManager.TitleLine tli = ThemeManager.getTitleLine(target, null);
            titleWidget.bindData(t, imgFetcher, tli);
            if (tli != null && tli.other_views != null) {
                ThemeManager.ButtonItem scrollItem = tli.other_views.get("scroll");
                if (scrollItem != null) {
                    View scrollWrap = (View) scrollMsg.getParent();
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) scrollWrap.getLayoutParams();
                    if ("fs".equals(scrollItem.tag)) {
                        lp.removeRule(RelativeLayout.LEFT_OF);
                        lp.removeRule(RelativeLayout.RIGHT_OF);
                    }
                    if (!TextUtils.isEmpty(scrollItem.text_color)) {
                        scrollMsg.setTextColor(ThemeManager.parseColor(scrollItem.text_color));
                    }
                    if (scrollItem.text_size > 0) {
                        scrollMsg.setTextSize(SysUtils.dp2px(scrollItem.text_size));
                    }
                    ThemeWidgetBuilder.setMargin((ViewGroup.MarginLayoutParams) scrollWrap.getLayoutParams(), scrollItem.margin);
                }
            }
        }
    }

    /**
     * The marquee icon is INVISIBLE, keeping its space, whenever the marquee text is empty.
     */
    private void updateScrollMsgIcon() {
        if (scrollMsgIcon!=null) {
            scrollMsgIcon.setVisibility(TextUtils.isEmpty(scrollMsg.getText())? View.INVISIBLE : View.VISIBLE);
        }
    }

	/**
	 * Applies the configured color matrix as a hardware layer paint, either on the root layout and
	 * background (type 1) or on their parent; a list in sPortalColorFilterLabels limits it to
	 * those labels.
	 */
	private void setColorFilters() {
		if (!isDefaultHome) return;
		boolean isMatchingLabel = true;
		Log.d(TAG, "setColorFilters sPortalColorFilterLabels = " + BusinessConfig.sPortalColorFilterLabels +
				", sPortalColorFilter = "+ BusinessConfig.sPortalColorFilter);
		if (!TextUtils.isEmpty(BusinessConfig.sPortalColorFilterLabels)) {
			List<String> list = Arrays.asList(BusinessConfig.sPortalColorFilterLabels.split(","));
			isMatchingLabel = currentMenuEntry != null && currentMenuEntry.label != null
					&& list.contains(currentMenuEntry.label.id + "");
			Log.d(TAG, "setColorFilters isMatchingLabel = " + isMatchingLabel + ", list =" + list);
		}
		// At least four numbers are needed, passed in order to ColorFilterGenerator.adjustColor;
		// fewer, or a non-matching label, remove all three layers.
		if (isMatchingLabel && BusinessConfig.sPortalColorFilter != null && BusinessConfig.sPortalColorFilter.size() >= 4) {
			Paint backgroundPaint = new Paint();
			backgroundPaint.setColorFilter(ColorFilterGenerator.adjustColor(BusinessConfig.sPortalColorFilter.get(0).floatValue(),
					BusinessConfig.sPortalColorFilter.get(1).floatValue(), BusinessConfig.sPortalColorFilter.get(2).floatValue(),
					BusinessConfig.sPortalColorFilter.get(3).floatValue()));
			if (BusinessConfig.sPortalColorFilterType == 1) {
				rootLayout.setLayerType(View.LAYER_TYPE_HARDWARE, backgroundPaint);
				bgImgView.setLayerType(View.LAYER_TYPE_HARDWARE, backgroundPaint);
				((View) rootLayout.getParent()).setLayerType(View.LAYER_TYPE_NONE, null);
			} else {
				((View) rootLayout.getParent()).setLayerType(View.LAYER_TYPE_HARDWARE, backgroundPaint);
				rootLayout.setLayerType(View.LAYER_TYPE_NONE, null);
				bgImgView.setLayerType(View.LAYER_TYPE_NONE, null);
			}
		} else {
			// The video hole is cleared before the layers are dropped, because syncVideoHole acts
			// only while the root layout has a hardware layer.
			syncVideoHole(null);
			View v = (View) rootLayout.getParent();
			if (v.getLayerType() == View.LAYER_TYPE_HARDWARE)
				v.setLayerType(View.LAYER_TYPE_NONE, null);
			rootLayout.setLayerType(View.LAYER_TYPE_NONE, null);
			bgImgView.setLayerType(View.LAYER_TYPE_NONE, null);
		}
	}

	/**
	 * Loads the theme's portal_bg image or, without one, the theme's default background; the load
	 * is synchronous only when the view has no drawable yet.
	 */
	public void loadThemeBg(ThemeManager.Theme theme) {
		ThemeManager.ImageItem bgItem = theme.getImgFile("portal_bg");
		boolean syncBg = bgImgView.getDrawable(null) == null;
		if (bgItem != null) {
			Log.d(TAG, "load portal_bg " + bgItem.url + ", sync = " + syncBg);
			theme.setImageItem(bgItem, bgImgView, null, imgFetcher, syncBg);
		} else {
			Log.d(TAG, "load theme default bg sync = " + syncBg);
			theme.setBackgroundHost(bgImgView, imgFetcher, syncBg);
		}
	}

	/**
	 * home on the default portal, otherwise the _target_ extra; it prefixes title line, option, ad
	 * and music keys.
	 */
	private String getTarget() {
		return isDefaultHome ? "home" : getIntent().getStringExtra("_target_");
	}

	/**
	 * @return true if the scroll message should be hidden
	 */
	public boolean hideScrollMsg(ThemeManager.Theme theme) {
		// Rules in order: without a theme only label portals hide it; search on the right always
		// hides it; the default home follows portalNoMarquee; a label portal also hides it while
		// using the main theme.
		if (theme == null) return !isDefaultHome;
		if (theme.portalSearchBtnRight) {
			Log.w(TAG, "portalSearchBtnRight true conflict with portalNoMarquee, marquee is disabled");
			return true;
		}
		if (isDefaultHome) return theme.portalNoMarquee;
		return theme == ThemeManager.mainTheme || theme.portalNoMarquee;
	}

	/**
	 * Lays out the right bar from the <target>_right title line: margins, top bar height and, if
	 * that height changes, the content page height; then rebuilds its children in the line's
	 * order, styling built-in views and building buttons for other tags.
	 */
	public void bindTopRight(ThemeManager.Theme theme) {
		ThemeManager.TitleLine titleRightLine = ThemeManager.getTitleLine(getTarget() + "_right", null);
		ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) rightWrap.getLayoutParams();
		if (titleRightLine != null && titleRightLine.margin != null)
			ThemeWidgetBuilder.setMargin(lp, titleRightLine.margin);
		else {
			ThemeWidgetBuilder.setMargin(lp, 0, 0, 73, 10);
		}
		lp = (ViewGroup.MarginLayoutParams) topWrap.getLayoutParams();
		// 72 dp is the top bar height unless the line's top_wrap item gives bounds.
		lp.height = SysUtils.dp2px(72);
		if (titleRightLine != null) {
			ThemeManager.ButtonItem topItem = titleRightLine.getOtherView("top_wrap");
			if (topItem != null && topItem.bounds != null) {
				// Example: a 90 dp top bar gives pages of 720 - 90 = 630 dp, padding of max(15,
				// min(30, 45)) = 30 dp around the title clip and a content parent margin of -(90
				// dp + 10 dp); a height under 10 dp drops the extra 10 dp.
				int rawHeight = topItem.bounds.height();
				lp.height = SysUtils.dp2px(rawHeight);
				int newHeight = SysUtils.dp2px(720 - rawHeight);
				if (newHeight != contentLayout.mChildFixedHeight) {
					contentLayout.setPadding(0, lp.height, 0, 0);
					View title_clip = findViewById(R.id.title_clip);
					if (title_clip != null) {
						int pad = SysUtils.dp2px(Math.max(15, Math.min(30, rawHeight / 2)));
						title_clip.setPadding(0, pad, 0, pad);
						Log.d(TAG, "update top_wrap title_clip padding = " + pad);
					}
					View contentLayoutParent = (View) contentLayout.getParent();
					ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) contentLayoutParent.getLayoutParams();
					mlp.topMargin = -lp.height - SysUtils.dp2px(rawHeight < 10 ? 0 : 10);
					contentLayoutParent.setLayoutParams(mlp);
					Log.d(TAG, "update top_wrap contentParent.topMargin = " + mlp.topMargin +
							", height = " + lp.height + ", childFixedHeight = " +
							contentLayout.mChildFixedHeight + ", newHeight = " + newHeight);
					contentLayout.mChildFixedHeight = newHeight;
					// re-set the adapter so the pager measures its children with the new fixed height
					if (contentLayout.getAdapter() != null)
						contentLayout.setAdapter(new ContentAdapter(),
								contentLayout.getCurrentItem());
				}
			}
		}

		// Views that exist in the layout and are styled in place; other tags get full button
		// styling, and three of these have held references used when the tag lookup fails.
		Set<String> localTags =
				new HashSet<>(Arrays.asList("rank_icon", "net_state", "weather", "time"));

		Log.d(TAG, "bindTopRight " + rightWrap + ", titleLIne=" + titleRightLine);
		if (titleRightLine != null && titleRightLine.left_btns != null
				&& rightWrap instanceof ReorderableLinearLayout) {
			ReorderableLinearLayout wrap = (ReorderableLinearLayout) rightWrap;
			wrap.setClipChildren(false);
			List<View> views = new ArrayList<>(titleRightLine.left_btns.size());
			for (ThemeManager.ButtonItem item : titleRightLine.left_btns) {
				View view = rightWrap.findViewWithTag(item.tag);
				Log.d(TAG, "bindTopRight tag=" + item.tag +
						", focusable=" + item.focusable +
						", contains=" + localTags.contains(item.tag) + ", view=" + view);
				if (view == null) {
					//fall back to the held view references
					if (TextUtils.equals(item.tag, "net_state") && netStateView != null)
						view = netStateView;
					else if (TextUtils.equals(item.tag, "time") && timeView != null)
						view = timeView;
					else if (TextUtils.equals(item.tag, "weather") && weatherView != null)
						view = weatherView;
				}
				// A built-in view without its own background keeps its type and only gets text
				// style, padding and margins.
				if (localTags.contains(item.tag) && item.bg == null && view != null) {
					if (view instanceof TextView) {
						ThemeWidgetBuilder.setTextStyle(theme, item, (TextView) view);
						ThemeWidgetBuilder.setPadding(view, item);
					}
					if (item.margin != null)
						ThemeWidgetBuilder.setMargin((ViewGroup.MarginLayoutParams) view.getLayoutParams(), item.margin);
				} else {
					// A missing view is built as a themed button; visibility 0 hides it, any other
					// value shows it.
					if (view == null) {
						view = ThemeWidgetBuilder.buildButton(this, theme, theme.textDp24);
					}
					view.setVisibility(item.visibility == 0 ? View.GONE : View.VISIBLE);
					view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
					view.setTag(item.tag);
					if (view instanceof TextView) {
						ThemeWidgetBuilder.setTextStyle(theme, item, (TextView) view);
						ThemeWidgetBuilder.setBgStyle(
								view, theme, item, 0);
					}
					else {
						ThemeWidgetBuilder.setButtonStyle(
								view, theme, item, 0);
						ThemeWidgetBuilder.setButtonText(view, item);
					}
					if (item.margin != null)
						ThemeWidgetBuilder.setLayoutBounds(item, view);
					// Focusable items report focus gain (0), loss (1) and clicks, and run their
					// intent on click with failures logged.
					if (item.focusable) {
						final ThemeManager.ButtonItem fItem = item;
						Log.d(TAG, "tag=" + item.tag + ", intent=" + item.intent);
						view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
							@Override
							public void onFocusChange(View view, boolean b) {
								if (b) CollectHelperUtils.collectTopBtnWidget(item, "0", 0, MainActivity.this);
								else CollectHelperUtils.collectTopBtnWidget(item, "0", 1, MainActivity.this);
							}
						});
						view.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								try {
									CollectHelperUtils.collectTopBtnWidget(item, "1", 0, MainActivity.this);
									if (!TextUtils.isEmpty(fItem.intent))
										LocalIntentUtils.runIntentUri(MainActivity.this, Uri.parse(fItem.intent), MainActivity.this);
								} catch (Exception e) {
									Log.w(TAG, "failed to exe " + fItem.intent, e);
								}
							}
						});
					}
				}
				Log.d(TAG, "View with tag " + item.tag + ", view=" + view + ", view.getParent()=" + view.getParent());
				views.add(view);
			}
			Log.d(TAG, "rightWrap btns=" + titleRightLine.left_btns.size() + ", views=" +
					views.size() + ", hasFocus = " + rightWrap.hasFocus());

			// When focus is inside the bar, the bar itself holds focus while the children are
			// replaced and then hands it back to a child, so focus stays in the right bar.
			if (rightWrap.hasFocus()) {
				rightWrap.setFocusable(true);
				wrap.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
				rightWrap.requestFocus();
				wrap.resetViews(views);
				wrap.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
				rightWrap.setFocusable(false);
				rightWrap.requestFocus();
			}
			else wrap.resetViews(views);
			// The last dongle state is replayed onto the new views; with none, the dongle view
			// stays hidden. Generic service states are then subscribed on the UI thread.
			if (state != null) onDongleStateChange(state);
			else {
				View view = rightWrap.findViewWithTag("dongle_state");
				if (view != null) view.setVisibility(View.GONE);
			}
			OttoUtils.registerOnUiThread(ottoGeneric);
		}
	}


	/**
	 * Tints the icon with the theme's focus and normal text colors; buttons that are not visible
	 * are left unchanged.
	 */
	private void setLeftIcon(TextView btn, ThemeManager.Theme theme, int iconRes) {
		if (btn.getVisibility() != View.VISIBLE)
			return;
		Drawable icon = getResources().getDrawable(iconRes);
		icon = DrawableCompat.wrap(icon);
		DrawableCompat.setTintList(icon, ResUtils.getColorList(theme.primaryTextFocusColor, theme.primaryTextColor));
		btn.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
	}

	/**
	 * Shows the signed-in user's name, picture and rank on the default home; with user display off
	 * or on a label portal both name and picture are cleared.
	 */
	public void bindUserInfo() {
		if (BusinessConfig.sPortalUserDisplay == 0 || !isDefaultHome) {
			btnUname.setText(null);
			btnUpic.setImageDrawable(null);
			return;
		}

		// With user-label switching and a single household user, bindTopUserList sets the name and
		// picture from the active label instead, so nothing is done here.
		if (BusinessConfig.sEnableUserLabelSwitch && StbApp.sHome != null && StbApp.sHome.user_list.size() == 1)
			return;
		User user = StbApp.currentUser;
		Log.d(TAG, "bindUserInfo user=" + user);

		if (user != null) {
			// The login's user id is copied onto the user before operator hook 53 may supply a
			// display name.
			if (StbApp.currentLogin != null)
				user.user_id = StbApp.currentLogin.user_id;
			Object retObj = StbApp.sApp.mOpApp.commonOp(53, new Object[]{user});
			if (retObj == null) btnUname.setText(user.getDisplayName(BusinessConfig.sUserDisplayName));
			else btnUname.setText((String) retObj);
			// An icon tag or icon override replaces the picture and sets a fixed caption;
			// otherwise the 140x140 icon loads only when the theme shows user info.
			if (user._iconTagOverride != null) {
				StaticResources.setTagForView(user._iconTagOverride, btnUpic);
				btnUname.setText("个人中心");
			}
			else if (user._iconOverride != null) {
				btnUpic.setImageDrawable(user._iconOverride);
				btnUname.setText("个人中心");
			}
			else if (lastTheme != null && !lastTheme.portalNoUserInfo && user.icon_url != null)
				imgFetcher.loadImage(user.icon_url.get("140x140"), btnUpic);
			// The rank icon shows only when a rank_<rank_id> resource can be set on it.
			if (BusinessConfig.sPortalEnableRankView)
				rankView.setVisibility(StaticResources.setTagForView("rank_" + user.rank_id, rankView) ?
						View.VISIBLE : View.GONE);
			else
				rankView.setVisibility(View.GONE);
		}
	}

	/**
	 * @param v       target view
	 * @param isUpPic if true set a fixed top margin, otherwise clear the top margin and use a fixed top padding
	 */
	public void handleTopEdgeView(View v, boolean isUpPic) {
		ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
		if (isUpPic) {
			lp.topMargin = StbApp.dp2px(27);
			v.setPadding(v.getPaddingLeft(), v.getPaddingBottom(), v.getPaddingRight(), v.getPaddingBottom());
		} else {
			int dp32 = StbApp.dp2px(31);
			lp.topMargin = 0;
			v.setPadding(v.getPaddingLeft(), dp32, v.getPaddingRight(), v.getPaddingBottom());
		}
	}

    public PortalOverlay portalOverlay;
    /**
     * Focused view at the last key down; onKeyUp compares it with the focus after the key to
     * detect an arrow that moved nothing.
     */
    public View keyDownFocus;
    /**
     * Shakes the focused area when an arrow key finds no target.
     */
    AnimUtils.ShakeAnimator shaker;

    /**
     * Focus drawables by resource id, used by the old-style selector path.
     */
    SparseArray<Drawable> focusDrawableMap = new SparseArray<>();

    ViewGroupSelector rootSelector;

    /**
     * One mute event object reused for each post.
     */
    OttoMuteState ottoMuteState = new OttoMuteState();
    /**
     * elapsedRealtime of the last weather request; onStart re-arms the 30-minute refresh from it.
     */
    long lastWeatherUpdateTime;

    /**
     * Sets up two selectors: the root one draws frames for the top bar and other focus outside the
     * content, the title pager's draws the title frames; both take drawables from the current
     * theme through each view's FocusConfig tag.
     */
    private void initSelector() {

        focusDrawableMap.append(R.drawable.portal_focus_rect, getResources().getDrawable(R.drawable.portal_focus_rect));
        rootSelector = rootLayout.getViewGroupSelector();
        rootSelector.setSelector(focusDrawableMap.get(R.drawable.portal_focus_rect));
        rootSelector.setMultiSelectorTransitionEnabled(true);
        rootSelector.setDrawSelectorOnTop(false);
        rootSelector.disableSelectorMovement(true);
        rootSelector.enableSelectorAnimation(true);
        rootSelector.setSelectorHost(new ViewGroupSelector.BaseSelectorHost() {

            Rect padding;

            @Override
            public void getPadding(Drawable selector, Rect out) {
                if (padding != null)
                    out.set(padding);
                else
                    super.getPadding(selector, out);
            }

            @Override
            public View getSelectorView(ViewGroup group) {
                // A focus owned by a nested selector, or any focus inside the content, gets no
                // root frame, so no frame is drawn twice.
                View f = group.findFocus();
                if (f != null) {
                    ViewGroupSelector vgs = ViewGroupSelector.getParentSelector(f);
                    if (vgs != null && vgs.getHost() != group)
                        return null;
                }
                // the content area draws its own focus, don't catch it.
                if (contentLayout.hasFocus())
                    return null;

                return group.findFocus();
            }

            @Override
            public Drawable getSelector(View v) {
                // padding is reset on each call and getPadding returns what the last getSelector
                // chose, so the selector must call them in that order.
                padding = null;
                // is search box or user list has focus
                if ((v.getParent() == btnLine || v.getParent() == topUserList) && currentTheme != null && currentTheme.portalSearchFocusId != null) {
                    Drawable ret = currentTheme.getFocusDrawable(currentTheme.portalSearchFocusId);
                    if (ret != null) {
                        padding = currentTheme.getFocusPadding(currentTheme.portalSearchFocusId);
                        return ret;
                    }
                }

                // is custom view has focus ?
                if (currentTheme != null && !currentTheme.noFocusFrameForText) {
                    FocusConfig fConfig = (FocusConfig) v.getTag(R.id.tag_focus_type);
                    if (fConfig != null && fConfig.fMapId != null) {
                        Drawable ret = currentTheme.getFocusDrawable(fConfig.fMapId);
                        if (ret != null) {
                            padding = currentTheme.getFocusPadding(fConfig.fMapId);
                            return ret;
                        }
                    }
                    Drawable ret = currentTheme.getFocusDrawable("main");
                    if (ret != null) {
                        padding = currentTheme.getFocusPadding("main");
                        return ret;
                    }
                }

                // not found drawable, use old style
                FocusConfig fConfig = (FocusConfig) v.getTag(R.id.tag_focus_type);
                if (fConfig != null) {
                    rootSelector.enableSelectorAnimation(!titlePager.hasFocus());
                    if (titlePager.hasFocus())
                        rootSelector.resetSelector();
                    rootSelector.setDrawSelectorOnTop(fConfig.onTop);

                    return focusDrawableMap.get(fConfig.drawableId);
                }

                return null;
            }
        });

        rootSelector.setFocusTranslator(new ViewGroupSelector.IFocusTranslator() {
            Rect subFocs = new Rect();

            @Override
            public void translateView(View v, boolean focusChanged, float progress) {
                FocusConfig fConfig = (FocusConfig) v.getTag(R.id.tag_focus_type);
                if (fConfig == null)
                    return;
                float focusZoom = fConfig.zoom;
                if (focusZoom == 0)
                    return;
                // Scales the view by 1 + zoom * progress: zoom 0.1 at progress 0.5 gives 1.05.
                float calcZoom = 1 + focusZoom * progress;
                v.setScaleX(calcZoom);
                v.setScaleY(calcZoom);
            }

            @Override
            public void translateSelector(Rect selectorBounds, View fromView) {
                FocusConfig fConfig = (FocusConfig) fromView.getTag(R.id.tag_focus_type);
                if (fConfig == null)
                    return;
                float focusZoom = fConfig.zoom;
                if (focusZoom == 0)
                    return;
                // Grows the selector by the zoomed part of the view's size: a 200 x 100 focus rect
                // with zoom 0.1 widens by 20 px (10 per side) and grows 10 px taller (5 per side).
                fromView.getFocusedRect(subFocs);
                int w = (int) (subFocs.width() * focusZoom);
                int h = (int) (subFocs.height() * focusZoom);
                selectorBounds.left -= w / 2;
                selectorBounds.right += w / 2;
                selectorBounds.top -= h / 2;
                selectorBounds.bottom += h / 2;
            }
        });

        ViewGroupSelector vgs = titlePager.getViewGroupSelector();
        vgs.loadingSelectorRefreshDelay = 1000;
        vgs.setMultiSelectorTransitionEnabled(true);
        // Placeholder selector; the host below supplies the real frame for each view.
        vgs.setSelector(new ColorDrawable(0)); // set a dummy one
        vgs.setDrawSelectorOnTop(false);
        vgs.disableSelectorMovement(true);
        vgs.enableSelectorAnimation(true);
        vgs.setSelectorHost(new ViewGroupSelector.ISelectorHost() {
            @Override
            public View getSelectorView(ViewGroup parent) {
                return parent.findFocus();
            }

            @Override
            public Drawable getSelector(View v) {
                // Title frames: none when FocusConfig says so, else its map id, then rrect_r22 for
                // rounded themes, then main.
                if (currentTheme != null) {
                    FocusConfig fConfig = (FocusConfig) v.getTag(R.id.tag_focus_type);
                    if (fConfig != null) {
                        if (fConfig.noFocusFrame)
                            return null;
                        if (fConfig.fMapId != null) {
                            Drawable ret = currentTheme.getFocusDrawable(fConfig.fMapId);
                            if (ret != null)
                                return ret;
                        }
                    }

                    if (currentTheme.useRoundedButton) {
                        Drawable ret = currentTheme.getFocusDrawable("rrect_r22");
                        if (ret != null)
                            return ret;
                    }
                    Drawable ret = currentTheme.getFocusDrawable("main");
                    if (ret != null)
                        return ret;
                }

                return null;
            }
        });
        shaker = new AnimUtils.ShakeAnimator(new int[]{1, 1, 1, 1});
    }

    /**
     * Key routing: the content fragment sees keys first, then DOWN from the titles sends reports
     * and fragment focus, then arrow cases for the top bar, titles and content, then menu, volume
     * and digit keys, and finally searchFocus before the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d(TAG, "onKeyDown keyCode = " + keyCode);
        if (contentLayout.hasFocus()) {
            Object currentFragment = getCurrentFragment();
            if (currentFragment instanceof View.OnKeyListener) {
                if (((View.OnKeyListener) currentFragment).onKey(getCurrentFocus(), keyCode, event)) {
                    Log.d(TAG, "onKeyDown keyCode = " + keyCode + ", consumed by " + currentFragment);
                    return true;
                }
            }
        }

        // request collecting label data

        if (titlePager.hasFocus() && keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            Log.d(TAG, "onKeyDown: collect label data lastLabelCollected = " + lastLabelCollected
                    + " ,foldMenuEntry = " + foldMenuEntry);
            // DOWN from the titles marks the move into content and, unless already sent, sends the
            // label enter report at once for the fold entry or the current entry.
            labelToContent = true;

            uiHandler.removeMessages(16);
            Message msg = new Message();
            if (foldMenuEntry != null)
                msg.obj = foldMenuEntry;
            else
                msg.obj = getCurrentMenuEntry();


            msg.arg1 = 0;
            msg.what = 16;
            // Sent only once per label stay, because message 16 sets lastLabelCollected.
            if (!lastLabelCollected) {
                uiHandler.sendMessage(msg);
            }

            Object currentFragment = getCurrentFragment();
            if (currentFragment instanceof FragmentFactory.IPortalFragmentFocus) {
                if (((FragmentFactory.IPortalFragmentFocus) currentFragment).focusForKey(event)) {
                    Log.d(TAG, "onKeyDown keyCode = " + keyCode + ", consumed by " + currentFragment + " for focusForKey");
                    return true;
                }
            }
        }
        // Kept for onKeyUp to detect a key that did not move focus.
        keyDownFocus = getCurrentFocus();
        View focus = getCurrentFocus();
        // Snap distance of 50 dp converted to pixels with the screen density.
        int deltaY = (int) (50 * getResources().getDisplayMetrics().density);

        switch (keyCode) {
            // A LEFT or RIGHT reaching here on the titles was not used by the views; it is
            // consumed, and with arrow looping and more than one title the pager wraps to the
            // other end.
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (titlePager.hasFocus()) {
                    if (BusinessConfig.sPortalL1ArrowLoop && menuList != null && menuList.size() > 1) {
                        titlePager.setCurrentItem(menuList.size() - 1);
                    }
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                // RIGHT from search may open the hidden user list.
                if (btnSearch.hasFocus() && topUserListAdapter != null && topUserList.getVisibility() != View.VISIBLE) {
                    if (toggleTopUserList(true))
                        return true;
                }
                if (titlePager.hasFocus()) {
                    if (BusinessConfig.sPortalL1ArrowLoop && menuList != null && menuList.size() > 1) {
                        titlePager.setCurrentItem(0);
                    }
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                // UP from the titles opens the user list when the theme shows user info.
                if (titlePager != null && titlePager.hasFocus() && lastTheme != null && !lastTheme.portalNoUserInfo && topUserListAdapter != null) {
                    toggleTopUserList(true);
                    return true;
                }
                focus = getCurrentFocus();
                if (focus != null) {
                    if (titlePager != null && !titlePager.hasFocus() && titlePager.getVisibility() == View.VISIBLE) {
                        int[] xy = new int[2];
                        focus.getLocationOnScreen(xy);
                        int y0 = xy[1];
                        titlePager.getLocationOnScreen(xy);
                        // Snap to titles: focus whose top is at most deltaY below the title
                        // bottom, or overlaps it by less than half deltaY, moves to the titles. At
                        // 50 dp and density 1.5, deltaY is 75 px, so delta must lie in (-37, 75].
                        int delta = y0 - xy[1] - titlePager.getHeight();
                        if (delta > -deltaY / 2 && delta <= deltaY) {
                            if (!titlePager.hasFocus()) {
                                titlePager.requestFocus();
                                return true;
                            }
                        }
                    }
                }

                // With titles hidden, UP from content goes to the user list.
                if (titlePager != null && titlePager.getVisibility() != View.VISIBLE) {
                    if (contentLayout.hasFocus()) {
                        // go to manager btn
                        if (!lastTheme.portalNoUserInfo && topUserListAdapter != null) {
                            if (toggleTopUserList(true))
                                return true;
                        }
                    }
                }
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                // DOWN from the top bar goes to the titles if shown and focusable, else into
                // content, closing the user list either way.
                if (topWrap.hasFocus()) {
                    if (titlePager != null && titlePager.hasFocusable() && titlePager.getVisibility() == View.VISIBLE) {
                        titlePager.requestFocus();
                        toggleTopUserList(false);
                    } else if (contentLayout.hasFocusable()) {
                        contentLayout.requestFocus();
                        toggleTopUserList(false);
                    }
                    return true;
                }

                if (focus != null) {
                    if (titlePager != null && !titlePager.hasFocus() && titlePager.getVisibility() == View.VISIBLE) {
                        int[] xy = new int[2];
                        focus.getLocationOnScreen(xy);
                        int y0 = xy[1];
                        titlePager.getLocationOnScreen(xy);
                        // DOWN from a focus above the titles' top edge goes to the titles.
                        if (xy[1] >= y0) {
                            titlePager.requestFocus();
                            return true;
                        }
                    }
                }
                break;

            case KeyEvent.KEYCODE_MENU:
                // MENU: a configured key action wins; otherwise the new UI returns to the current
                // title, a smart TV without login opens settings, else the user list shows unless
                // disabled.
                if (KeyConfigManager.get().executeMappedKeyAction(this, 0, event)) {
                    LogHelper.i("onKeyDown execute config event");
                    return true;
                }
                Log.d(TAG, "onKeyDown sAppUINewPerform = " + BusinessConfig.sAppUINewPerform + ";sDisableKeyFuncShowUserList = "
                        + BusinessConfig.sDisableKeyFuncShowUserList);
                if (BusinessConfig.sAppUINewPerform && isDefaultHome && currentMenuEntry != null) {
                    switchToMenuPosition(titlePager.getCurrentItem());
                    return true;
                } else if (!StbApp.isLogin() && HomedDataManager.isSmarttv()) {
                    HomedSettingsActivity.start(this);
                    break;
                } else if (!BusinessConfig.sDisableKeyFuncShowUserList) {
                    keyFuncShowUserList();
                }
                break;
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN: {
                // In the new UI without the system volume UI, a volume key first unmutes music and
                // posts the mute state; the volume change itself goes on to the default handling.
                if (BusinessConfig.sAppUINewPerform) {
                    if (BusinessConfig.sUseSystemVolumeUI) {
                        return false;
                    }
                    boolean isMute = getMute();
                    if (isMute) {
                        SysUtils.setMute(mAudioManager, AudioManager.STREAM_MUSIC, false);
                        ottoMuteState.mute = false;
                        OttoUtils.getBus().post(ottoMuteState);
                    }
                }
            }
            break;
            case KeyEvent.KEYCODE_MUTE:
            case KeyEvent.KEYCODE_VOLUME_MUTE: {
                // Mute toggles music mute and posts the resulting state.
                if (BusinessConfig.sAppUINewPerform) {
                    if (BusinessConfig.sUseSystemVolumeUI) {
                        return false;
                    }
                    SysUtils.setMute(mAudioManager, AudioManager.STREAM_MUSIC, !getMute());
                    ottoMuteState.mute = getMute();
                    OttoUtils.getBus().post(ottoMuteState);
                }
            }
            break;
        }

        // Digit keys go to a menu fragment, whose answer is final.
        if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
            Object currentFragment = getCurrentFragment();
            if (currentFragment instanceof BaseMenuFragment) {
                return ((BaseMenuFragment) currentFragment).onNumberKey(keyCode - KeyEvent.KEYCODE_0);
            }
        }
        // Unless a non-menu fragment in content has focus, the portal's own focus search handles
        // arrows and tab before the default.
        if (!(contentLayout.hasFocus() && !(getCurrentFragment() instanceof BaseMenuFragment))) {
            // unless a non-menu fragment in the content has focus, let the search move the focus
            if (searchFocus(event))
                return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Scrolls the current fragment back to its top, then shows the style chooser or the user list.
     */
    public void keyFuncShowUserList() {
        boolean backToTop = fragmentBackToTop();
        Log.d(TAG, "keyFuncShowUserList backToTop = " + backToTop);
        if (BusinessConfig.sPortalDirectStyleChange) {
            PortalStyleChooseDialog dialog = new PortalStyleChooseDialog(this);
            dialog.show();
        } else {
            toggleTopUserList(true);
        }
    }

    /**
     * Shows or hides with focus moved to the list when shown.
     */
    private boolean toggleTopUserList(boolean bShow) {
        return toggleTopUserList(bShow, true);
    }

    /**
     * Shows or hides the top user list, on the default home only. Showing hides marquee, user
     * name, picture, weather, clock, network icon and right bar and returns true; hiding restores
     * them and returns false. Operator hook 70 may take over either way and supplies the result.
     */
    public boolean toggleTopUserList(boolean bShow, final boolean isTopListHasFocus) {
        if (!isDefaultHome)
            return false;
        Log.d(TAG, "toggleTopUserList show=" + bShow);
        ThemeManager.Theme theme = lastTheme;
        if (theme == null) {
            theme = ThemeManager.mainTheme;
        }

        Log.d(TAG, "toggleTopUserList portalNoUserInfo=" + theme.portalNoUserInfo);
        if (bShow && !theme.portalNoUserInfo) {

            // the operator app may handle the top wrap itself
            Object r = StbApp.sApp.mOpApp.commonOp(70, this, true, theme);
            if (r != null) {
                if (topUserListAdapter != null)
                    topUserListAdapter.setOffset(0);
                // Focus moves after layout, and the shake is cancelled first so it does not act on
                // the list.
                topUserList.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isTopListHasFocus) {
                            shaker.cancel();
                            topUserList.requestFocus();
                        }
                    }
                });

                return ((Boolean) r).booleanValue();
            }

            ((View) scrollMsg.getParent()).setVisibility(View.GONE);
            scrollMsg.setVisibility(View.GONE);

            btnUname.setVisibility(View.INVISIBLE);
            btnUpic.setVisibility(View.INVISIBLE);
            weatherView.setVisibility(View.INVISIBLE);
            timeView.setVisibility(View.INVISIBLE);
            netStateView.setVisibility(View.INVISIBLE);
            rightWrap.setVisibility(View.INVISIBLE);

            if (topUserListAdapter != null)
                topUserListAdapter.setOffset(0);
            topUserList.setVisibility(View.VISIBLE);
            topUserList.post(new Runnable() {
                @Override
                public void run() {
                    if (isTopListHasFocus) {
                        shaker.cancel();
                        topUserList.requestFocus();
                    }
                }
            });
            return true;
        } else {
            Object r = StbApp.sApp.mOpApp.commonOp(70, this, false, theme);
            if (r != null) {
                return ((Boolean) r).booleanValue();
            }

            // The marquee comes back only when the theme shows it and content is at its top.
            if (!hideScrollMsg(theme)) {
                ((View) scrollMsg.getParent()).setVisibility(View.VISIBLE);
                Log.d(TAG, "toggleTopUserList isTop=" + isTop);
                if (isTop)
                    scrollMsg.setVisibility(View.VISIBLE);
            }
            topUserList.setVisibility(View.GONE);
            if (!theme.portalNoUserInfo) {
                btnUname.setVisibility(View.VISIBLE);
                if (BusinessConfig.sPortalIsShowUserIcon)
                    btnUpic.setVisibility(View.VISIBLE);
                else
                    btnUpic.setVisibility(View.INVISIBLE);
            }
            weatherView.setVisibility(View.VISIBLE);
            timeView.setVisibility(View.VISIBLE);
            rightWrap.setVisibility(View.VISIBLE);
            if (theme.portalEnableNetstateIcon)
                netStateView.setVisibility(View.VISIBLE);
            return false;
        }
    }

    // when an arrow key did not move the focus, show the overlay or shake
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // For arrow keys whose focus did not move: on the default home with overlay mode 1, UP
        // opens the overlay; otherwise the titles, the content page's first child or the root is
        // shaken, or the host of the nearest nested selector.
        if (keyCode >= KeyEvent.KEYCODE_DPAD_UP && keyCode <= KeyEvent.KEYCODE_DPAD_RIGHT) {
            View focus = getCurrentFocus();
            if (focus == keyDownFocus && keyDownFocus != null) {
                if (isDefaultHome && keyCode == KeyEvent.KEYCODE_DPAD_UP && BusinessConfig.sPortalOverlay == 1) {
                    if (portalOverlay != null && portalOverlay.line != null && !portalOverlay.isShowing) {
                        portalOverlay.toggleDisplay();
                        return true;
                    }
                }

                View cView = contentLayout.getCurrentView();
                if (cView instanceof ViewGroup)
                    cView = ((ViewGroup) cView).getChildAt(0);
                View parent = (titlePager.hasFocus()) ? titlePager : ((contentLayout.hasFocus()) ? cView : rootLayout);
                ViewGroupSelector vgs = ViewGroupSelector.getParentSelector(focus);
                if (vgs != null)
                    parent = vgs.getHost();
                shaker.onKey(parent, focus, keyCode, event.getAction());
            }
        }
        keyDownFocus = null;
        Log.d(TAG, "onKeyUp keyCode = " + keyCode);

        return super.onKeyUp(keyCode, event);
    }

    /**
     * Redraws the clock and, if weather was fetched before, re-arms its refresh for what remains
     * of 30 minutes: 10 minutes after the last fetch, the next comes in 20; more than 30 minutes
     * gives 0.
     */
    @Override
    protected void onStart() {
        Log.d(TAG, "onStart this=" + this);
        super.onStart();

        if (currentTheme != null) {
            uiHandler.removeMessages(2);
            uiHandler.sendEmptyMessage(2);
        }
        if (lastWeatherUpdateTime > 0) {
            long dt = SystemClock.elapsedRealtime() - lastWeatherUpdateTime;
            uiHandler.removeMessages(3);
            uiHandler.sendEmptyMessageDelayed(3, Math.max(0, 1800000 - dt));
        }

        stopped = false;
        visible = true;
        Log.d(TAG, "onStart end");
    }
	/**
	 * Menu id to entry, filled by generateMenuContent only when no patch wall layout is assumed;
	 * recommendation results are matched to entries through it, and onResume tests its size.
	 */
	Map<String, MenuEntry> menuMap = new HashMap<>();
	/**
	 * One service helper for every request; URL and serializer are set just before each call.
	 */
	ServiceHelper sHelper = ServiceHelper.createOneHelper();
	/**
	 * Page shown first after showContent; back and new-intent handling return to it.
	 */
	int defaultMenuItem;
	/**
	 * Screen width override in dp; 0 means 1280 for the title width and the layout filter.
	 */
	public int extWidth;

	/**
	 * When menu content was last generated; onRootType ignores the same root within
	 * sPortalDataValidTime of it.
	 */
	long updateTime;

	/**
	 * Handles a repeated launch: maybe refreshes the tree, reads new launch targets, rebuilds a
	 * label portal for a new root label, and then moves to the requested or default label.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		ThemeManager.syncTheme();
		Log.d(TAG, "onNewIntent intent=" + intent.toUri(0));
		// A plain client resume, and portal_update_type_list set to 0, both stop here.
		if (intent.getBooleanExtra("_client_resume", false)) {
			return;
		}
		Log.d(TAG, "portal_update_type_list = " + BusinessConfig.getExtIntOption("portal_update_type_list", 1));
		if (BusinessConfig.getExtIntOption("portal_update_type_list", 1) == 0) {
			return;
		}
		// The default home refreshes the tree when signed in online and sPortalResumeCheckInterval
		// has passed since the last update, unless the intent targets a label; a menu fragment is
		// told of the new intent.
		if (isDefaultHome && displayRoot != null && StbApp.isLogin() && !StbApp.sIsOfflineLogin) {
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
		launchOriginalLabelId = intent.getStringExtra("original_focus_label");
		loadExtraParams(intent);
		Log.d(TAG, "onNewIntent lp=" + lp + ", isDefaultHome = " + isDefaultHome + ", launchOriginalLabelId = "
				+ launchOriginalLabelId);
		// A label portal picks up a new theme and child list, and a different root label or
		// original id rebuilds the menu from StbApp.root.
		if (!isDefaultHome) {
			String themeId = intent.getStringExtra("theme");
			if (!TextUtils.isEmpty(themeId)) {
				this.themeId = themeId;
				currentTheme = ThemeManager.getTheme(themeId);
			}
			long label = LocalIntentUtils.getLongExtra(intent, "label", 0L);
			String rootStr = intent.getStringExtra("originalid");
			String children = intent.getStringExtra("children");
			if (children != null) {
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
		// No label requested: the new UI opens the video portal on top when visible; strategy 1
		// returns to the default title, first hiding content while invisible so it reappears only
		// when the switch task runs.
		if (lp == 0 && launchLabelId == 0L) {
			if (BusinessConfig.sAppUINewPerform && isDefaultHome) {
				Log.d(TAG, "onNewIntent visible:" + visible);
				if (visible) {
					Intent videoPortal = EntryRouter.getHostedEntry("home_video_portal");
					videoPortal.putExtra("label", getCurrentMenuEntry() != null ? getCurrentMenuEntry().id : "-1");
					videoPortal.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(videoPortal);
				}
				return;
			}
			if (isDefaultHome && currentMenuEntry != null && BusinessConfig.sPortalNewIntentStrategy == 1) {
				Log.d(TAG, "onNewIntent to default position " + defaultMenuItem + " ,sPortalFocusDefaultInTitle :"
						+ BusinessConfig.sPortalFocusDefaultInTitle);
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
			// A move is needed when the current entry has no label or differs from a requested
			// position, id or original id.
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
						// A match inside a fold menu ends the search.
						if (handled) {
							Log.d(TAG, "onNewIntent break " + i);
							break;
						}
					}
					Log.d(TAG, "onNewIntent " + i);
					// Top-level match by label position, id or original id; the first match wins.
					if (menuEntry.label != null && (lp > 0 && menuEntry.label.labelPosition == lp
							|| menuEntry.label.id == launchLabelId || !TextUtils.isEmpty(launchOriginalLabelId)
							&& TextUtils.equals(launchOriginalLabelId, menuEntry.label.original_id))) {
						Log.d(TAG, "onNewIntent to item index =" + i + ", " + menuEntry.name);
						switchToMenuPosition(i);
						break;
					}
				}
			}
			// Targets are consumed here; with no menu yet the position is kept for showContent.
			launchLabelId = 0L;
			launchOriginalLabelId = null;
		} else {
			launchLabelPosition = lp;
		}
	}

	/**
	 * Switches with focus left in the titles.
	 */
	private void switchToMenuPosition(int position) {
		switchToMenuPosition(position, true);
	}

	private void switchToMenuPosition(int position, boolean sPortalFocusDefaultInTitle) {
		switchToMenuPosition(position, sPortalFocusDefaultInTitle, -1);
	}

	/**
	 * Scrolls content to top, then after layout (50 ms when the content pager has no pages yet)
	 * selects the title at position, optionally moves focus into content after 100 ms, and for
	 * foldPosition of 0 or more selects that item in the expanded fold pager.
	 */
	private void switchToMenuPosition(final int position, final boolean sPortalFocusDefaultInTitle, final int foldPosition) {
		forceToTop();
		if (titlePager.getVisibility() == View.VISIBLE) {
			final ProgramType lastRoot = displayRoot;
			Runnable task = new Runnable() {
				@Override
				public void run() {
					contentLayout.setVisibility(View.VISIBLE);
					if (extContentHolder != null) {
						extContentHolder.setVisibility(View.VISIBLE);
					}
					// A tree rebuilt before the task runs makes the stored position meaningless,
					// so the task stops after making content visible.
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
	 * Returns the fragment and the top area to the top state.
	 */
	private void forceToTop() {
		fragmentBackToTop();
		if (!isTop) {
			onContentReachTop(true);
		}
	}

	/**
	 * Closes the overlay and drops all handler messages, including clock and weather, which
	 * onStart re-arms.
	 */
	@Override
	protected void onStop() {
		Log.d(TAG, "onStop this="+this);
		if (portalOverlay != null) {
			if (portalOverlay.isShowing) {
				portalOverlay.toggleDisplay();
			}
		}
		uiHandler.removeCallbacksAndMessages(null);
		super.onStop();
		stopped = true;
		visible = false;
	}

	/**
	 * Rebuilds everything from displayRoot: portal info, menu list, then either shows content at
	 * once or first fetches recommendations, and finally weather, user list, theme, user info,
	 * playlist timer and overlay.
	 */
	public void generateMenuContent() {
		setupPortalInfo();
		ProgramType root = displayRoot;
		clearPreloadDrawable();
		updateTime = SystemClock.elapsedRealtime();
		// The idle state is marked busy without posting; the next idle scroll state posts the
		// change.
		portalIdleState.state = 2;
		if (isDefaultHome) {
			FragmentFactory.clearCache();
		}
		menuMap.clear();

		titlePaint.setTypeface(ThemeManager.mainTheme.primaryTypeface);
		titlePaint.setTextSize(StbApp.dp2px(ThemeManager.mainTheme.textDp28));

		menuList = generateMenuList(root);
		currentMenuEntry = null;

		if (menuList.isEmpty()) {
			showError("栏目树数据为空");
		} else {

			// Duplicates by id are dropped keeping the first: ids A, B, A become A, B.
			Set<String> ids = new HashSet<>();
			Iterator<MenuEntry> iterator = menuList.iterator();
			while (iterator.hasNext()) {
				MenuEntry menu = iterator.next();
				if (ids.contains(menu.id)) {
					Log.d(TAG,"remove duplicate menu entry "+menu);
					iterator.remove();
				}
				ids.add(menu.id);
			}
		}
		// Patch wall layout is assumed when enabled globally; otherwise any label with layout ids
		// enables it when sPortalEnablePatchWall is set.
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
		// An existing adapter means this is a rebuild, so half the image memory cache is trimmed
		// first.
		if(hasContent) {
			SharedImageFetcher.trimMemoryCache(.5f);
		}
		// Playlist accounts, third-party sources, patch walls and offline trees need no top
		// recommendations.
		if (PlaylistManager.isPlaylistAccount() || mUniDS != null || hasPatchWall || (root != null && root._isOffline_)) {
			showContent();
		} else if (menuList.size() > 0) {
			getAllMenuRecommends();
		}
		// Weather is fetched 200 ms after each rebuild.
		uiHandler.removeMessages(3);
		uiHandler.sendEmptyMessageDelayed(3, 200L);

		if(StbApp.sHome!=null&&StbApp.sHome.user_list!=null)
			bindTopUserList();

		toggleTopUserList(false);
		// lastTheme is cleared so applyTheme does not skip the same theme.
		if (lastTheme != null && currentTheme != null) {
			ThemeManager.Theme theme = lastTheme;
			lastTheme = null;
			applyTheme(theme);
		}
		bindUserInfo();
		resetPlaylistEnterTimer();
		// The overlay is created once on the default home with an online tree and refreshed on
		// later rebuilds.
		if (isDefaultHome && BusinessConfig.sPortalOverlay == 1 && root != null && !root._isOffline_) {
			if (portalOverlay == null) {
				portalOverlay = new PortalOverlay(this);
			} else {
				portalOverlay.updatePatchWallData();
			}
		}
	}

	/**
	 * Cached theme files arrived: rebind the title widget and right bar, rebind the titles, and
	 * start background music unless paused.
	 */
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

	/**
	 * Refreshes user info, the user list when names use display mode 1, and the title widget and
	 * right bar.
	 */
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

	/**
	 * On the default home, switches to the household user whose label matches the item.
	 */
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

	/**
	 * Entry point for every tree: filters by third-party source and root label, skips a recent
	 * identical root, loads the online theme, then rebuilds.
	 */
	@Subscribe
	public void onRootType(ProgramType root) {
		Log.d(TAG, "onRootType = " + root);
		// With a third-party source only offline trees pass, and only when the source's option 1
		// is null.
		if (mUniDS != null) {
			if (!root._isOffline_ || mUniDS.getOption(1) == null)
				return;
		}
		// For a root label the matching child is used when it has children; with no children, with
		// only an original id, or with extra params, the label is fetched through updateTypeList.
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
		// The same root within the valid time is ignored, and a root without children is ignored
		// too.
		if (root == displayRoot && SystemClock.elapsedRealtime() - updateTime < BusinessConfig.sPortalDataValidTime) {
			return;
		} else if (root != null && root.children != null) {
			if (!root._isOffline_) {
				// Online data loads the online theme once when it is not loaded.
				if (!ThemeManager.isOnlineTheme) {
					ThemeManager.reloadThemeFromUrl();
				}
			}
			displayRoot = root;
			generateMenuContent();
		}
	}

	/**
	 * Requests one level of the label's tree; the result either fills current's children or
	 * replaces displayRoot, then rebuilds.
	 */
	void updateTypeList(long rootLabel, String rootStrId, final ProgramType current) {
		final String url = HomedAPI.HOMED_PROGRAM_TYPE_GET_LIST;
		RequestParams params = HomedDataManager.getRequestParams();
		// label is sent when positive, or as 0 when no original id exists either.
		if (rootLabel > 0 || rootStrId == null) {
			params.put("label", String.valueOf(rootLabel));
		}
		params.put("depth", "1");
		if (rootStrId != null) {
			params.put("originalid", rootStrId);
		}
		addExtraParams(params);
		// With user profiles on, additive_sort 2 is sent.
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
							// A known node keeps its children when present and only gets their
							// sub-levels; an empty node takes the new children. Parent references
							// are reset before the node becomes displayRoot.
							if (current != null) {
								current._depth_loaded_ = 1;

								LogHelper.i(TAG + " updateTypeList --0:"+current.children);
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
								ProgramType.setParentRefs(current);
								displayRoot = current;
							} else {
								LogHelper.i(TAG + " updateTypeList --1:");
								displayRoot = type;
							}
							generateMenuContent();
						} else {
							// Only label portals show the error and close.
							if(!isDefaultHome) {
								showError("栏目数据异常");
							}
						}
					}
				});
	}

	/**
	 * Copies extra params as strings and always sets layoutfilter to <width>x720: 1280x720 without
	 * an override, 1920x720 with extWidth 1920.
	 */
	public void addExtraParams(RequestParams params) {
		if (extraParams != null) {
			for (Iterator<String> i = extraParams.keys(); i.hasNext();) {
				String keyStr = i.next();
				params.put(keyStr, extraParams.optString(keyStr));
			}
		}
		params.put("layoutfilter", (extWidth > 0 ? extWidth : 1280) + "x720");
	}

    /**
     * User subclass for list entries that are not household accounts: an action with icon and
     * intent, or a user label (mode) with its 140x140 poster.
     */
    public static class ExtUser extends User {

        public ExtUser(Drawable drawable, String nick_name, Intent intent) {
            this.nick_name = nick_name;
            this._drawable = drawable;
            this._intent = intent;
        }

        public ExtUser(RespLabelList.ComboItem userLabel) {
            this.nick_name = userLabel.name;
            if (userLabel.posterlist != null) {
                this.icon_url = new HashMap<String, String>();
                this.icon_url.put("140x140", userLabel.posterlist.getUrl(true, "140x140"));
            }
            this._userLabel = userLabel;
        }

        /**
         * Transient, so these display-only fields are not serialized with the user.
         */
        public transient Drawable _drawable;
        public transient Intent _intent;

        public transient RespLabelList.ComboItem _userLabel;
    }

    /**
     * True when the titles stay hidden for a single-entry or playlist portal; onContentFullScreen
     * and onContentReachTop keep them hidden.
     */
    public boolean alwaysHideTitle;
    private TextAdView3 bottomTextAd;
    /**
     * Last window focus state; showContent's focus result counts only while the window is focused.
     */
    public boolean windowFocused;

    /**
     * On logout the default home loads the offline tree and, for device logins, drops the current
     * tree and all three adapters.
     */
    @Subscribe
    public void onLogout(StbApp.OttoUserLogout e) {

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

    /**
     * Offline tree ready: the default home loads the default theme, treats the screen as 1280 dp
     * wide and builds from it.
     */
    @Subscribe
    public void onOfflineData(PortalOfflineDataLoader.OfflineData ev) {
        if (isDefaultHome) {
            ThemeManager.loadDefaultTheme();
            StbApp.fakeScreenSWDP(this, 1280);

            onRootType(ev.offlineProgramType);
        }
    }
    /**
     * null until showContent runs; false when its focus request failed or the window lacked focus,
     * which onWindowFocusChanged retries.
     */
    Boolean showContentFocusResult = null;
    /**
     * Set when showContent was called while paused; onResume runs it then.
     */
    boolean pendingShowContent = false;

    /**
     * True when a user in StbApp.sHome.user_list has a userlabel_id whose string form equals
     * ci.id, so 12 matches "12"; a null list argument gives false.
     */
    public boolean isHasModeInUserList(List<User> user_list, RespLabelList.ComboItem ci) {
        LogHelper.i(TAG + " isHasModeInUserList :" + (ci != null ? ci.id : null));
        boolean isHasMode = false;
        if (user_list != null) {
            for (User user : StbApp.sHome.user_list) {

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

    /**
     * Returns the user_name of the first user found the same way, or null.
     */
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

    /**
     * Voice commands come from the current fragment's view.
     */
    @Override
    public void fillDynamicCommands(XiriScene scene, Map<String, View> commandMap) {
        Object _f = getCurrentFragment();
        if (_f instanceof Fragment) {
            View root = ((Fragment) _f).getView();
            ItemHolder.fillViewCommands(root, scene, commandMap);
        }

    }

    /**
     * Message 1 from the data source clears displayRoot and rebuilds the menu from its items.
     */
    @Override
    public Object onDataMessage(int what, Object... extra) {
        switch (what) {
            case 1: // data ready
                Log.d(TAG, "onDataMessage data ready " + mUniDS);
                displayRoot = null;

                generateMenuContent();
                break;
        }
        return null;
    }

    /**
     * Requests top recommendations for the first four menu entries; entries without a label are
     * skipped but still counted. Labels and counts are joined by |, for example label 101|102 with
     * num 8|6.
     */
    public void getAllMenuRecommends() {
        String url = HomedAPI.RECOOMEND_GET_TOP_RECOMMEND;
        RequestParams params = HomedDataManager.getRequestParams();
        params.put("datatype", "2");
        StringBuilder sLabels = new StringBuilder();
        StringBuilder sCounts = new StringBuilder();
        int i = 0;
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
        // No labelled entry: content shows without recommendations.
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
                // Results attach to entries by label id through menuMap; a failure shows the error
                // and retries through message 6 after 15 seconds.
                if (success && resp.ret == 0 && resp.recommend_list != null) {
                    for (RecommendSubList rsl : resp.recommend_list) {
                        MenuEntry entry = menuMap.get(rsl.label);
                        if (entry != null) {
                            entry.setTopPrograms(rsl.list);
                        }
                    }

                    showContent();
                } else {
                    showError("failed to get recommends");
                    uiHandler.removeMessages(6);
                    uiHandler.sendEmptyMessageDelayed(6, 15000);
                }
            }
        });
    }

    /**
     * Binds title and content adapters to menuList, picks the first page, shows content after
     * layout, places focus, applies the theme, centers the titles and sets up the bottom text ad.
     */
    private void showContent() {
        // Deferred while paused; onResume calls it again.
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
        // Title width in dp from getTitleWidth.
        lp.width = (int) SysUtils.dp2px(getTitleWidth());
        uiHandler.removeMessages(15);
        titlePager.setLayoutParams(lp);

        Log.d(TAG, "showContent: menuList size = " + (this.menuList != null ? this.menuList.size()+"" : "0"));
        // A single entry is reported here, since no title selection will report it.
        if (menuList != null && menuList.size() == 1)
            collectLabelData(menuList.get(0));

        // Titles show unless a playlist account is signed in, or the list has one entry while the
        // default home's title display is 0 or this is a label portal; a label portal may still
        // show them through its theme's sPortalTitleDisplay.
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
                    hideTitle = Double.valueOf(String.valueOf(themeTitleDisplay)).intValue() == 0;
                }

                Log.d(TAG, "themed titleDisplay = " + themeTitleDisplay + ", hideTitle = " + hideTitle + ", class=" + (themeTitleDisplay != null ? themeTitleDisplay.getClass() : null));
            }
            titlePager.setVisibility(hideTitle ? View.GONE : View.VISIBLE);
            alwaysHideTitle = hideTitle;
        }

        // Page choice: a requested label id or original id, or a launch position, wins; then the
        // sys.label.position property or the first label with focus 1; else the first label at the
        // initial position, else 0.
        int lp0 = launchLabelPosition != 0 ? launchLabelPosition : PortalConfig.getInitLabelPosition();
        Log.d(TAG, "showContent initialLp = " + lp0 + ", launchLabelId = " + launchLabelId + ", launchOriginalLabelId = " + launchOriginalLabelId);
        for (int i = 0, cnt = menuList.size(); i < cnt; i++) {
            ProgramType type = menuList.get(i).label;
            if (type == null)
                continue;

            if (type.focus == 1 && firstFocusInNavigation < 0) {
                firstFocusInNavigation = i;
            }

            if ((launchLabelId != 0 && launchLabelId == type.id) || (!TextUtils.isEmpty(launchOriginalLabelId) && TextUtils.equals(launchOriginalLabelId, type.original_id))) {
                labelPageInRequest = i;
            }

            if (type.labelPosition == lp0 && page == 0) {
                if (launchLabelPosition != 0 && labelPageInRequest < 0)
                    labelPageInRequest = i;
                page = i;
            }
        }

        String sdCard = SysUtils.getAppOrSysProp("sys.label.position");
        int labelPosition = -1;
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

        // Both pagers start at the same page; the title pager's listener runs showMenuContent.
        TitleAdapter titleAdapter = new TitleAdapter(menuList);
        titlePager.setAdapter(titleAdapter, page);
        contentLayout.setAdapter(new ContentAdapter(), page);
        if (page >= 0) {
            Log.d(TAG, "showContent title childview count = " + titlePager.getChildCount() + ", current=" + titlePager.getCurrentView());
            final int toItem = page;
            contentLayout.setCurrentItem(toItem, false);
            titlePager.setCurrentItem(toItem, false);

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
                    // The title listener is called directly so the first page is shown, reported
                    // and themed even if no page change event fires.
                    pageListener.onPageSelected(toItem);


                    Rect visRect = new Rect();
                    contentLayout.getGlobalVisibleRect(visRect);
                    Log.d(TAG, "showContent content alpha = " + contentLayout.getAlpha() + ", visibility = " + contentLayout.getVisibility() + ", scrollX = " + contentLayout.getScrollX() + ", scrollY = " + contentLayout.getScrollY() + ", visRect = " + visRect);

                }
            });

        } else {
            pageListener.onPageSelected(0);
        }

        // Focus goes to the titles when visible and configured, else into content; the result
        // counts only with window focus, and onWindowFocusChanged retries a failure.
        showContentFocusResult = titlePager.getVisibility() == View.VISIBLE && BusinessConfig.sPortalFocusInTitle
                ? titlePager.requestFocus()
                : contentLayout.requestFocus(View.FOCUS_DOWN, null);
        showContentFocusResult = showContentFocusResult && windowFocused;

        // When focus starts in content on the default home, the current title's label theme is
        // applied directly, since no title focus change will apply it.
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

        // Launch targets are consumed so later rebuilds start from the defaults.
        launchLabelPosition = 0;
        launchLabelId = 0;
        launchOriginalLabelId = null;
        defaultMenuItem = page != -1 ? page : titlePager.getCurrentItem();
        StbApp.sApp.mOpApp.maybeNotifyBootAnimationEnd();

        // Bottom text ad from button item bottom_text_ad_portal or bottom_text_ad_<themeId>:
        // created once at the bottom of the root layout, fed from an ad URL when the item has a
        // tag, else scrolling its fixed text.
        String buttonKey = isDefaultHome ? "bottom_text_ad_portal" : "bottom_text_ad_" + themeId;
        ThemeManager.ButtonItem buttonItem = ThemeManager.getButton(buttonKey);
        Log.d(TAG, "bottomTextAd buttonItem= " + buttonItem);
        if (buttonItem == null) {
            if (bottomTextAd != null)
                ((View) bottomTextAd.getParent()).setVisibility(View.GONE);
        } else {
            buttonItem.focusable = false;
            if (bottomTextAd != null) {
                ((View) bottomTextAd.getParent()).setVisibility(View.VISIBLE);
            } else {
                bottomTextAd = new TextAdView3(this);
                View adHolder = new ThemeWidgetBuilder.ButtonBuilder(this, currentTheme)
                        .addImage(null)
                        .addText(bottomTextAd, currentTheme.textDp24).layout;
                RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                rootLayout.addView(adHolder, rlp);
                bottomTextAd.getLayoutParams().width = -1;
            }

            ThemeWidgetBuilder.setButtonStyle((View) bottomTextAd.getParent(), currentTheme, buttonItem, 0);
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

    /**
     * Rebuilds if nothing is shown, updates the network icon, and on connection rebinds the titles
     * after 3 s and brings a pending weather refresh forward to 1 s.
     */
    @Subscribe
    public void onNetStateChange(OttoNetworkSate state) {
        Log.d(TAG, "reloadData state = " + state.connected + ", type=" + state.type);
        reloadData(state);
        if (currentTheme != null && currentTheme.portalEnableNetstateIcon)
            updateNetStateImage(state);

        uiHandler.removeMessages(15);
        if (titlePager.getAdapter() != null && state.connected) {
            Log.d(TAG, "schedule refresh titlePager in 3s on " + state);
            uiHandler.sendEmptyMessageDelayed(15, 3000);
        }

        if (state.connected && uiHandler.hasMessages(3)) {
            Log.d(TAG, "schedule refresh weather data in 1 second on net connected");
            uiHandler.removeMessages(3);
            uiHandler.sendEmptyMessageDelayed(3, 1000);
        }
    }

    /**
     * Updates the rc, other and earphone indicators and the dongle view, styled by
     * dongle_state_<state>.
     */
    @Subscribe
    public void onDongleStateChange(OttoDongleState state) {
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
        ThemeManager.ButtonItem item = ThemeManager.getButton("dongle_state_" + state.state);
        ThemeWidgetBuilder.setButtonStyle(v, currentTheme, item, 0);
        ThemeWidgetBuilder.setButtonText(v, item);

    }

    /**
     * Builds the top user list: for a single user with label switching, the active label first and
     * other labels after; otherwise the current user first, then other users and labels with no
     * matching user. Operator code may add entries, and an empty list drops the adapter.
     */
    private void bindTopUserList() {
        LogHelper.i(TAG + " bindTopUserList");
        if (BusinessConfig.sPortalUserDisplay == 0 || !isDefaultHome) {
            topUserListAdapter = null;
            topUserList.setAdapter(null);
            return;
        }
        List<User> dataList = new ArrayList<User>();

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
                avatarPath = StbApp.sApp.mOpApp.commonOp(53, curUser);
                if (avatarPath == null)
                    btnUname.setText(curUser.getDisplayName(BusinessConfig.sUserDisplayName));
                else
                    btnUname.setText((String) avatarPath);

                if (curUser.icon_url != null) {
                    imgFetcher.loadImage(curUser.icon_url.get("140x140"), btnUpic);
                }
            }

            for (User u : StbApp.sHome.user_list) {
                if (curUser != null)
                    u.show_name = curUser.show_name;
                // Other users are left out in direct style change mode.
                if (u.user_id != HomedDataManager.getUserId()) {
                    if (!BusinessConfig.sPortalDirectStyleChange)
                        dataList.add(u);
                } else {
                    dataList.add(0, u);
                }
            }

            if (BusinessConfig.sEnableUserLabelSwitch && StbApp.sUserLabels != null && StbApp.sUserLabels.comb_list != null) {
                for (RespLabelList.ComboItem ci : StbApp.sUserLabels.comb_list) {
                    if (!isHasModeInUserList(StbApp.sHome.user_list, ci)) {
                        ExtUser u = new ExtUser(ci);
                        dataList.add(u);
                    }
                }
            }
        }
        StbApp.sApp.mOpApp.portalUserListAddOptions(dataList);
        LogHelper.i(TAG + " bindTopUserList users.size():" + dataList.size());
        if (dataList.size() > 0) {
            topUserList.setAdapter(topUserListAdapter = new TopUserListAdapter(dataList));
        } else {
            topUserListAdapter = null;
            topUserList.setAdapter(null);
        }
    }
    /**
     * Back-to-top hint already shown for this scroll; reset when content returns to the top.
     */
    public boolean backToTopHintShowed = false;
    /**
     * Scroll type last applied by onContentReachTop; a change re-lays out the shadow.
     */
    public int lastDownScrollType = 0;

    private void maybeUpdateRcState(OttoDongleState e) {
        View rcStateView = rightWrap.findViewWithTag("rc_state");
        Log.d(TAG, "onDongleStateChange rc view = " + rcStateView + ", rcState = " + e.rcState);
        if (null == rcStateView) {
            return;
        }
        rcStateView.setVisibility(View.VISIBLE);
        ThemeManager.ButtonItem item = null;
        // Low battery style needs not charging and battery 1 to 20: state 1 with battery 15 gives
        // rc_state_1_low; otherwise rc_state_1_<charge> or rc_state_1.
        if (e.rcCharge == 0 && 0 < e.rcBattery && e.rcBattery <= 20) {
            item = ThemeManager.getButton("rc_state_" + e.rcState + "_low");
        }
        if (null == item) {
            item = ThemeManager.getButton("rc_state_" + e.rcState + "_" + e.rcCharge, "rc_state_" + e.rcState);
        }
        ThemeWidgetBuilder.setButtonStyle(rcStateView, currentTheme, item, 0.f);
        ThemeWidgetBuilder.setButtonText(rcStateView, item);
    }

    private void maybeUpdateOtherState(OttoDongleState e) {
        View otherStateView = rightWrap.findViewWithTag("other_state");
        Log.d(TAG, "onDongleStateChange other view = " + otherStateView + ", otherState = " + e.otherState);
        if (null == otherStateView) {
            return;
        }
        // Shown only for state 1, styled by other_state_<state>.
        otherStateView.setVisibility(e.otherState==1 ? View.VISIBLE : View.GONE);
        ThemeManager.ButtonItem item = ThemeManager.getButton("other_state_" + e.otherState);
        ThemeWidgetBuilder.setButtonStyle(otherStateView, currentTheme, item, 0.f);
        ThemeWidgetBuilder.setButtonText(otherStateView, item);
    }
    private void maybeUpdateEarphoneState(OttoDongleState e) {
        View earphoneStateView = rightWrap.findViewWithTag("earphone_state");
        Log.d(TAG, "onDongleStateChange earphone view = " + earphoneStateView + ", earphoneState = " + e.earphoneState);
        if (null == earphoneStateView) {
            return;
        }
        earphoneStateView.setVisibility(e.earphoneState==1 ? View.VISIBLE : View.GONE);
        ThemeManager.ButtonItem item = ThemeManager.getButton("earphone_state_" + e.earphoneState);
        ThemeWidgetBuilder.setButtonStyle(earphoneStateView, currentTheme, item, 0.f);
        ThemeWidgetBuilder.setButtonText(earphoneStateView, item);
    }

    /**
     * Picks the network icon: a button item portal_net_on_<type>_<device> or portal_net_on_<type>
     * when connected, else portal_net_on or portal_net_off; without a button, a theme image by the
     * same names, else a built-in icon.
     */
    private void updateNetStateImage(OttoNetworkSate otto) {
        ThemeManager.ImageItem item = null;
        ThemeManager.ButtonItem button = null;
        if (otto.connected) {
            button = ThemeManager.getButton("portal_net_on_" + otto.type + "_" + otto.device, "portal_net_on_" + otto.type);
            item = currentTheme.getFirstImgFile("portal_net_on_" + otto.type + "_" + otto.device, "portal_net_on_" + otto.type);
        }
        if (null == button)
            button = ThemeManager.getButton(otto.connected ? "portal_net_on" : "portal_net_off");

        if (null != button) {
            Log.d(TAG, "updateNetStateImage connected = " + otto.connected + ", type = " + otto.type + ", device = " + otto.device);
            ThemeWidgetBuilder.setBgStyle(netStateView, currentTheme, button, 0.f);
            ThemeWidgetBuilder.setBtnIcon(currentTheme, button, netStateView);
            ThemeWidgetBuilder.setLayoutBounds(button, netStateView);
            // A focusable button with an intent makes the icon clickable; otherwise any earlier
            // click listener is removed.
            if (button.focusable && button.intent != null) {
                ThemeManager.ButtonItem finalButton = button;
                netStateView.setOnClickListener(v -> {
                    try {
                        LocalIntentUtils.runIntentUri(MainActivity.this, Uri.parse(finalButton.intent), MainActivity.this);
                    } catch (Exception e) {
                        Log.d(TAG, "invalid intent " + finalButton.intent);
                    }
                });
            } else {
                netStateView.setOnClickListener(null);
            }
        } else {
            if (null == item) {
                String netId = otto.connected ? "portal_net_on" : "portal_net_off";
                item = currentTheme.getImgFile(netId);
            }
            Log.d(TAG, "updateNetStateImage connected = " + otto.connected + ", type = " + otto.type + ", device = " + otto.device + (item == null ? ", item is null" : ", item.url = " + item.url));
            if (null != item) {
                currentTheme.loadImage(netStateView, item, ThemeManager.sImageFetcher);
            } else {
                // fall back to default res
                netStateView.setImageResource(otto.connected ? R.drawable.portal_ic_net_on : R.drawable.portal_ic_net_off);
            }
        }
    }
    /**
     * Rebuilds only on the default home, when connected, with a tree in StbApp.root and nothing
     * shown.
     */
    protected void reloadData(OttoNetworkSate otto) {
        Log.d(TAG, "reloadData displayRoot=" + displayRoot);
        if (!otto.connected || null == StbApp.root || null != displayRoot || !isDefaultHome)
            return;
        onRootType(StbApp.root);
    }

    /**
     * Main theme changed: key sequences are reset, a named theme still wins, and without a data
     * error the menu is rebuilt from StbApp.root.
     */
    @Subscribe
    public void onThemeChange(ThemeManager.OttoMainThemeChanged e) {
        Log.d(TAG, "onThemeChange theme=" + e.main.id + ", isImageFocus=" + e.main.isImageFocus());
        currentTheme = e.main;
        baseCommonKeyEventHandler.setupKeySequences(this, getTarget());
        if (null != themeId)
            currentTheme = ThemeManager.getTheme(themeId);
        if (null != StbApp.root && !StbApp.sPortalDataError) {
            displayRoot = null;
            if (null != StbApp.currentUser)
                StbApp.sApp.mOpApp.onUserInfo(StbApp.currentUser);
            onRootType(StbApp.root);
        }
    }
    /**
     * Reads portal_info from the root: durations in seconds become milliseconds (stayDuration 60
     * gives 60000, likewise cycleTime), navigationHiddenFlag 0 or 1 maps to scroll type 1 or 2,
     * and dated theme and corner picture periods start and end through messages 19 and 20.
     */
    private void setupPortalInfo() {
        ThemeManager.sCornerIconUrl = null;
        ThemeManager.sCornerIconLocation = null;
        uiHandler.removeMessages(19);
        uiHandler.removeMessages(20);
        if (null == StbApp.root || null == StbApp.root.portal_info) {
            Log.d(TAG, "setupPortalInfo end");
            return;
        }
        String stayDuration = StbApp.root.portal_info.stayDuration;
        Log.d(TAG, "setupPortalInfo " + StbApp.root.portal_info + " ,stayDuration = " + stayDuration);
        if (!TextUtils.isEmpty(stayDuration)) {
            BusinessConfig.sEnablePortalAutoToLiveTime = Integer.parseInt(stayDuration) * 1000L;
        }
        String cycleTime = StbApp.root.portal_info.cycleTime;
        if (!TextUtils.isEmpty(cycleTime)) {
            Log.d(TAG, "setupPortalInfo cycleTime = " + cycleTime);
            BusinessConfig.sPortalResumeCheckInterval = Integer.parseInt(cycleTime) * 1000;
        }
        String navigationHiddenFlag = StbApp.root.portal_info.navigationHiddenFlag;
        if (!TextUtils.isEmpty(navigationHiddenFlag)) {
            int v = Integer.parseInt(navigationHiddenFlag);
            if (0 == v) {
                BusinessConfig.sPortalDownScrollType = 1;
            } else if (1 == v) {
                BusinessConfig.sPortalDownScrollType = 2;
            }
        }
        Log.d(TAG, "setupPortalInfo sPortalDownScrollType = " + BusinessConfig.sPortalDownScrollType + ", navigationHiddenFlag = " + navigationHiddenFlag);

        // Missing dates stay -1, so a missing end date makes current < endTime false and no period
        // starts.
        long current = System.currentTimeMillis();
        long startTime = -1;
        long endTime = -1;
        String displayStyle = StbApp.root.portal_info.displayStyle;
        String startDate = StbApp.root.portal_info.startDate;
        String endDate = StbApp.root.portal_info.endDate;
        if (!TextUtils.isEmpty(startDate)) {
            try {
                startTime = TimeHelper.formatter_i.parse(startDate).getTime();
            } catch (ParseException e) {
                Log.w(TAG, "setupPortalInfo failed parse startDate = " + startDate);
            }
        }
        if (!TextUtils.isEmpty(endDate)) {
            try {
                endTime = TimeHelper.formatter_i.parse(endDate).getTime();
            } catch (ParseException e) {
                Log.w(TAG, "setupPortalInfo failed parse endDate = " + endDate);
            }
        }
        long delta = endTime - current;
        Log.d(TAG, "setupPortalInfo startTime = " + startTime + ", current = " + current + ", endTime = " + endTime + ", delta = " + delta);
        // Within the period the dated theme becomes main and current, and message 19 after the
        // remaining delta restores it.
        if (current >= startTime && current < endTime) {
            if (!TextUtils.isEmpty(displayStyle)) {
                ThemeManager.Theme theme = ThemeManager.getTheme(displayStyle);
                Log.d(TAG, "setupPortalInfo themeId = " + themeId + ", currentTheme.id = " + currentTheme.id + ", theme = " + theme + ", sPortalColorFilter = " + BusinessConfig.sPortalColorFilter);
                if (null != theme) {
                    if (null != theme.themedConfig) {
                        Log.d(TAG, "setupPortalInfo sPortalColorFilter = " + theme.themedConfig.get("sPortalColorFilter"));
                    }
                    ThemeManager.setMainTheme(displayStyle);
                    Log.d(TAG, "setupPortalInfo applyTheme = " + theme.id + ", sPortalColorFilter = " + BusinessConfig.sPortalColorFilter);
                    currentTheme = theme;
                    applyTheme(theme);
                    uiHandler.sendEmptyMessageDelayed(19, delta);
                }
            }
        }
        String themeImageUrl = StbApp.root.portal_info.themeImageUrl;
        String cornerPictureStartDate = StbApp.root.portal_info.cornerPictureStartDate;
        String cornerPictureEndDate = StbApp.root.portal_info.cornerPictureEndDate;
        String cornerPictureUrl = StbApp.root.portal_info.cornerPictureUrl;
        String cornerPicturePosition = StbApp.root.portal_info.cornerPicturePosition;

        if (!TextUtils.isEmpty(cornerPictureStartDate)) {
            try {
                startTime = TimeHelper.formatter_i.parse(cornerPictureStartDate).getTime();
            } catch (ParseException e) {
                Log.w(TAG, "setupPortalInfo failed parse cornerPictureStartDate = " + cornerPictureStartDate);
            }
        }
        if (!TextUtils.isEmpty(cornerPictureEndDate)) {
            try {
                endTime = TimeHelper.formatter_i.parse(cornerPictureEndDate).getTime();
            } catch (ParseException e) {
                Log.w(TAG, "setupPortalInfo failed parse cornerPictureEndDate = " + cornerPictureEndDate);
            }
        }
        delta = endTime - current;
        Log.d(TAG, "setupPortalInfo startTime2 = " + startTime + ", current = " + current + ", endTime2 = " + endTime + ", delta2 = " + delta);
        // Within its period the corner picture is set until message 20 clears it.
        if (current >= startTime && current < endTime) {
            if (!TextUtils.isEmpty(cornerPictureUrl)) {
                ThemeManager.sCornerIconUrl = cornerPictureUrl;
                ThemeManager.sCornerIconLocation = cornerPicturePosition;
                uiHandler.sendEmptyMessageDelayed(20, delta);
            }
        }
        Log.d(TAG, "setupPortalInfo end");
    }

    /**
     * Uses the configured scroll type.
     */
    public void onContentReachTop(boolean isTop) {
        onContentReachTop(BusinessConfig.sPortalDownScrollType, isTop, -1);
    }

    /**
     * Full screen hides titles and shadow and leaves the top layout; leaving full screen restores
     * titles unless they always hide. The back-to-top hint is suppressed either way.
     */
    public void onContentFullScreen(boolean fullscreen) {
        backToTopHintShowed = true;
        if (fullscreen) {
            onContentReachTop(0, false, -1);
            topShadowView.setVisibility(View.GONE);
            titlePager.setVisibility(View.GONE);
        } else {
            if (!alwaysHideTitle)
                titlePager.setVisibility(View.VISIBLE);
            onContentReachTop(BusinessConfig.sPortalDownScrollType, true, -1);
        }
    }

    public void onContentReachTop(boolean isTop, int position) {
        onContentReachTop(BusinessConfig.sPortalDownScrollType, isTop, position);
    }

    /**
     * Lays out the top area for the scroll type and the content's top state, shows the back-to-top
     * hint past its position, and toggles marquee, shadow, top bar and titles when isTop changes;
     * type 0 keeps the content's top margin at 0.
     */
    public void onContentReachTop(int downScrollType, boolean isTop, int position) {
        if (downScrollType!=lastDownScrollType) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) topShadowView.getLayoutParams();
            // Shadow height is 212 dp for type 1 and 152 dp otherwise; type 2 makes it a 1 px
            // divider at the content's top edge, which with 648 dp pages is 72 dp minus 1 px.
            lp.height = SysUtils.dp2px(downScrollType==1 ? 212 : 152);
            if (downScrollType==2) {
                lp.height = 1;
                lp.topMargin = SysUtils.dp2px(720)-contentLayout.mChildFixedHeight-1;
                topShadowView.setBackgroundDrawable(currentTheme.getGradientDrawable("portal_top_divider"));
                topShadowView.setVisibility(isTop?View.GONE:View.VISIBLE);
            } else {
                lp.topMargin = 0;
                topShadowView.setBackgroundDrawable(null);
            }
            if (downScrollType==0) {
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) contentLayout.getLayoutParams();
                mlp.topMargin = 0;
                contentLayout.setLayoutParams(mlp);
            }
        }
        if (downScrollType == 1 || downScrollType == 2) {
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) contentLayout.getLayoutParams();
            // base is the page height minus the screen height: 648 dp pages give -72 dp, so
            // leaving the top moves content up 72 dp for type 1, or 22 dp for type 2.
            int base = contentLayout.mChildFixedHeight - SysUtils.dp2px(720);
            int newTop;
            if (isTop)
                newTop = 0;
            else if (downScrollType==2)
                newTop = SysUtils.dp2px(50)+base;
            else
                newTop = base;
            Log.d(TAG, "onContentReachTop scrollType = " + downScrollType + ", isTop = " + isTop + ", base = " + base + ", newTop = " + newTop);
            if (newTop != mlp.topMargin) {
                mlp.topMargin = newTop;
                contentLayout.forceLayout();
                contentLayout.setLayoutParams(mlp);
            }
            if (downScrollType==2) {
                ViewGroup titleParent = (ViewGroup) titleWrap.getParent();
                titleParent.invalidate();
            }
            if (downScrollType == 1) {
                if (null == topShadowView.getBackground())
                    topShadowView.setBackgroundResource(R.drawable.portal_top_part_shadow);
                topShadowView.setVisibility(isTop ? View.GONE : View.VISIBLE);
                // Type 1 keeps the top layout for the rest of the method, so only the shadow
                // reflects the scroll.
                isTop = true;
            }
        }
        lastDownScrollType = downScrollType;
        Log.d(TAG, "onContentReachTop isTop=" + isTop + ", position=" + position);
        // The hint shows once per scroll when content leaves the top at or past
        // sPortalShowBackToTopHintPos; returning to the top resets it.
        if (!isTop && position >= BusinessConfig.sPortalShowBackToTopHintPos) {
            if (!backToTopHintShowed) {
                Messager.show(StringConfig.textWithIconFont(StringConfig.sBackToTopHint), 3000);
                backToTopHintShowed = true;
            }
        } else
            backToTopHintShowed = false;
        // Nothing more is done when the top state is unchanged.
        if (this.isTop == isTop)
            return;
        this.isTop = isTop;
        Log.d(TAG, "onContentReachTop hideScrollMsg=" + hideScrollMsg(currentTheme));
        if (downScrollType == 2) {
            contentLayout.setClipChildren(!isTop);
            contentLayout.setClipToPadding(!isTop);
            if (!hideScrollMsg(currentTheme))
                scrollMsg.setVisibility(View.VISIBLE);
            topShadowView.setVisibility(isTop ? View.GONE : View.VISIBLE);
            topBgView.setVisibility(View.VISIBLE);
        } else if (isTop) {
            contentLayout.setClipChildren(false);
            contentLayout.setClipToPadding(false);
            if (!hideScrollMsg(currentTheme))
                scrollMsg.setVisibility(View.VISIBLE);
            topShadowView.setVisibility(View.GONE);
            topBgView.setVisibility(View.VISIBLE);
        } else {
            contentLayout.setClipChildren(true);
            contentLayout.setClipToPadding(true);
            scrollMsg.setVisibility(View.GONE);
            if (null != lastTheme && lastTheme.useRoundedButton) {
                contentLayout.setClipChildren(false);
                contentLayout.setClipToPadding(false);
                if (null == topShadowView.getBackground())
                    topShadowView.setBackgroundResource(R.drawable.portal_top_part_shadow);
                topShadowView.setVisibility(View.VISIBLE);
            }
            topBgView.setVisibility(View.INVISIBLE);
        }
        if (downScrollType == 2) {
            titlePager.setVisibility(isTop && !alwaysHideTitle ? View.VISIBLE : View.GONE);
            titlePager.forceLayout();
            titlePager.requestLayout();
            ViewGroup titleParent = (ViewGroup) titleWrap.getParent();
            titleParent.forceLayout();
            titleParent.requestLayout();
            titleParent.postInvalidateDelayed(50);
            titleParent.postInvalidateDelayed(150);
            titleParent.postInvalidateDelayed(300);
        }
        // Top bar and title padding change only while titles are visible.
        if (titlePager.getVisibility() != View.VISIBLE)
            return;
        if (isTop)
            topWrap.setVisibility(View.VISIBLE);
        else
            topWrap.setVisibility(View.GONE);
        titleWrap.setPadding(0, 0, isTop ? 0 : StbApp.dp2px(17), 0);
        ViewGroup titleParent = (ViewGroup) titleWrap.getParent();
        titleParent.forceLayout();
        titleParent.requestLayout();
    }

    /**
     * Title width in dp: with extWidth the margins around the default width are kept, e.g.
     * sPortalTitleWidth 1000 and extWidth 1920 give 1920 - 280 = 1640.
     */
    protected float getTitleWidth() {
        float titleWidth = BusinessConfig.sPortalTitleWidth;
        if (extWidth > 0)
            titleWidth = extWidth - (1280f - BusinessConfig.sPortalTitleWidth);
        return titleWidth;
    }

    /**
     * Centers titles whose pageWidth fractions sum to at most 1 by shifting the pager by half the
     * free width: total 0.6 of 1000 dp shifts by dp2px(200). Align 1, or a wider total, leaves it
     * unshifted.
     */
    protected void centerTitlePager() {
        int align = BusinessConfig.sPortalTitleAlign;
        if (!isDefaultHome && null != currentTheme) {
            Object alignObj = currentTheme.getThemedConfig("sPortalTitleAlign");
            if (null != alignObj)
                align = Double.valueOf(String.valueOf(alignObj)).intValue();
        }
        if (align == 1) {
            titlePager.setTranslationX(0);
            return;
        }
        float totalWidth = 0;
        boolean keepFoldMenuExpand = 1 == BusinessConfig.getExtIntOption("portal.keep.fold.menu.expand", 0);
        Log.d(TAG, "centerTitlePager keepFoldMenuExpand = " + keepFoldMenuExpand);
        for (MenuEntry e : menuList) {
            if (e.keepExpand && e.isFoldMenu && e.foldPageWidth > 0)
                totalWidth += e.foldPageWidth;
            else
                totalWidth += e.pageWidth;
        }
        Log.d(TAG, "centerTitlePager total = " + totalWidth);
        if (totalWidth > 1)
            titlePager.setTranslationX(0);
        else
            titlePager.setTranslationX(StbApp.dp2px((int) (getTitleWidth()*(1-totalWidth) / 2)));
    }

    /**
     * Selects the first title whose label position PortalConfig.isLabelIP accepts.
     */
    public void moveToIpColumn() {
        if (null == menuList) {
            return;
        }
        for (int i = 0; i < menuList.size(); i++) {
            MenuEntry e = menuList.get(i);
            if (null != e.label && PortalConfig.isLabelIP(e.label.labelPosition)) {
                titlePager.setCurrentItem(i);
                return;
            }
        }
    }
    public String sensorTemp;
    CityWeather weatherData;

    /**
     * Weather request body, sent as JSON through sHelper.
     */
    class WeatherReq {
        public String accesstoken;
        public String[] code;    // 城市的编码
        public String[] type;
        public int resource;
    }

    /**
     * Runs only signed in with weather enabled; codes come from portal.weather.code_types, split
     * at |, each passed to getCityCode, or from the default city. The reply refreshes the text,
     * and another request follows 30 minutes later whatever the outcome.
     */
    public void getWeatherData() {
        Log.d(TAG, "getWeatherData sPortalEnableWeather = " + BusinessConfig.sPortalEnableWeather);
        if (!StbApp.isLogin()) return;
        if (!BusinessConfig.sPortalEnableWeather) return;
        lastWeatherUpdateTime = SystemClock.elapsedRealtime();
        String url = HomedAPI.APPLICATION_WEATHER_GET_FORECAST;
        WeatherReq params = new WeatherReq();
        params.accesstoken = HomedDataManager.getToken();
        String types = BusinessConfig.getExtOption("portal.weather.code_types");
        if (!TextUtils.isEmpty(types)) {
            String[] array = types.split("\\|");
            params.code = new String[array.length];
            for (int i = 0; i < array.length; i++)
                params.code[i] = HomedDataManager.getCityCode(Integer.parseInt(array[i]));
        } else
            params.code = new String[]{HomedDataManager.getCityCode()};
        params.type = new String[]{"1", "3"};
        params.resource = 1;
        sHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
        sHelper.setRootUrl(url);
        sHelper.callServiceAsync(this, params, RespWeatherList2.class,
                new ServiceHelper.ResponseHandlerT<RespWeatherList2>() {
                    @Override
                    public void onResponse(boolean success, RespWeatherList2 result) {
                        if (success && result.ret == 0 && result.info_list != null && result.info_list.size() > 0) {
                            weatherData = result.info_list.get(0);
                            updateWeatherDisplay();
                        }
                        // refresh the weather again in 30 minutes
                        uiHandler.removeMessages(3);
                        uiHandler.sendEmptyMessageDelayed(3, 30 * 60 * 1000);
                    }
                });
    }

    /**
     * An IoT temperature is rounded to whole degrees (23.6 becomes 24) and shown with the weather;
     * unparsable or absent values are logged.
     */
    @Subscribe
    public void onIOTSensorInfo(OttoIOTSensorInfo data) {
        if (null == data) return;
        if (null == data.data) return;
        String temperature = data.data.optString("temperature");
        if (temperature != null) {
            try {
                sensorTemp = String.format(Locale.ROOT, "%.0f",
                        Double.parseDouble(temperature));
                if (BusinessConfig.sPortalEnableWeather) updateWeatherDisplay();
            } catch (Exception ex) {
                Log.w(TAG, ex);
            }
        }
    }

    /**
     * With a hardware layer the background gets a hole over the view's window rectangle, or none
     * for null; for the two player types checked, the video frame is shown or hidden along with
     * it.
     */
    public void syncVideoHole(final View holeView) {
        if (rootLayout.getLayerType() != View.LAYER_TYPE_HARDWARE) return;
        Log.d(TAG, "syncVideoHole " + holeView);
        if (holeView == null)
            bgImgView.setHole(null);
        else {
            int x = ScreenUtils.getLeftInWindow(holeView);
            int y = ScreenUtils.getTopInWindow(holeView);
            bgImgView.setHole(new Rect(x, y, x + holeView.getWidth(), y + holeView.getHeight()));
        }
        if (HomedDataManager.isCtcPlayer() || HomedDataManager.isDvbPlayer()) {
            View vf = findViewById(R.id.video_frame);
            if (vf != null) {
                View sv = vf.findViewById(R.id.video);
                if (sv != null) {
                    if (holeView == null)
                        vf.setVisibility(View.GONE);
                    else {
                        vf.setVisibility(View.VISIBLE);
                        sv.setVisibility(View.VISIBLE);
                    }
                    Log.d(TAG, "syncVideoHole set surface for ctc " + sv);
                }
            }
        }
    }

    /**
     * Operator hook 54 may take over; otherwise builds an HTML line of city (unless disabled),
     * styled condition, sensor temperature and either the forecast range when portal.weather_temp
     * is 1 or the current temperature.
     */
    private void updateWeatherDisplay() {
        if (StbApp.sApp.mOpApp.commonOp(54, weatherData, this) != null) return;
        StringBuffer str = new StringBuffer();
        CityWeather data = weatherData;
        if (!BusinessConfig.sPortalWeatherNoCity && data != null)
            str.append(data.city_name);
        String weatherImgUrl = "";
        if (data != null && data.weather_info != null
                && data.weather_info.size() > 0) {
            Weather2 weather = data.weather_info.get(0);
            if (weather.resource_condition !=null){
                LogHelper.i(TAG + " updateWeatherDisplay resource_condition :" + weather.resource_condition);
                Weather2.WeatherImgInfo WeatherImgInfo = HomedDataManager.gson.fromJson(weather.resource_condition, Weather2.WeatherImgInfo.class);
                if (WeatherImgInfo != null && WeatherImgInfo.logolist.size()>0){
                    Weather2.ImgInfo imgInfo = WeatherImgInfo.logolist.get(0);
                    weatherImgUrl = imgInfo.path + imgInfo.size;
                }
            }
            if (str.length() > 0) str.append(" ");
            str.append(toStyledText("weather_style", weather.condition));
            if (!TextUtils.isEmpty(sensorTemp))
                addSensorTemp(str, true);
            if (BusinessConfig.getExtIntOption("portal.weather_temp") == 1
                    && data.forecast_info != null
                    && data.forecast_info.size() > 0) {
                CityWeather.Forecast forecast = data.forecast_info.get(0);
                wrapTemp(str, forecast.temp_night, forecast.temp_day);
            } else {
                wrapTemp(str, weather.temp);
            }
        } else if (!TextUtils.isEmpty(sensorTemp))
            addSensorTemp(str, false);
        LogHelper.i(TAG + " updateWeatherDisplay " + str.toString());
        StringConfig.setHtmlText(weatherView, str.toString());
        LogHelper.i(TAG + " updateWeatherDisplay weatherImgUrl :" + weatherImgUrl);
    }

    /**
     * Appends a range: min 18 and max 28 give " 18~28℃", each number wrapped in a font tag when
     * getTempColor returns a color; the tilde passes through weather_style.
     */
    public void wrapTemp(StringBuffer str, String min, String max) {
        String color = getTempColor(min);
        if (color != null) {
            str.append("<font xcolor='");
            str.append(color);
            str.append("'>");
        }
        if (str.length() > 0) {
            str.append(" ");
            str.append(min);
            if (color != null)
                str.append("</font>");
            if (!TextUtils.isEmpty(max))
                str.append(toStyledText("weather_style", "~"));
            color = getTempColor(max);
            if (color != null) {
                str.append("<font xcolor='");
                str.append(color);
                str.append("'>");
            }
            str.append(max);
            str.append("℃");
            if (color != null)
                str.append("</font>");
        }
    }

    /**
     * Appends one temperature with ℃, colored the same way as the range.
     */
    public void wrapTemp(StringBuffer str, String temp) {
        String color = getTempColor(temp);
        if (color != null) {
            str.append("<font xcolor='");
            str.append(color);
            str.append("'>");
        }
        if (str.length() > 0) str.append(" ");
        str.append(temp);
        str.append("℃");
        if (color != null)
            str.append("</font>");
    }

    /**
     * Adds the indoor sensor temperature with its styled prefix and, when outdoor data follows, a
     * styled suffix before that data.
     */
    public void addSensorTemp(StringBuffer str, boolean hasOut) {
        if (hasOut) str.append(" ");
        str.append(toStyledText("temperature_style", "室"));
        wrapTemp(str, sensorTemp);
        if (hasOut)
            str.append(toStyledText("temperature_style", " 外"));
    }

    /**
     * A theme option is a format string with one %s; without it the text passes unchanged.
     */
    String toStyledText(String style, String text) {
        String fmt = currentTheme.getExtOption(style);
        if (!TextUtils.isEmpty(fmt))
            return String.format(fmt, text);
        return text;
    }

    /**
     * Theme level colors for temp win; otherwise with sEnableWeatherTempColor one fixed color
     * above 26 and another below 10, none between, and null for non-numbers: 30 gives the first,
     * 10 gives none.
     */
    protected String getTempColor(String tempss) {
        try {
            int temp = Integer.parseInt(tempss);
            String color = currentTheme.getLevelColor("temp", temp);
            if (!TextUtils.isEmpty(color))
                return color;
            if (BusinessConfig.sEnableWeatherTempColor) {
                if (temp > 26)
                    return "#FB6F61";
                else if (temp < 10)
                    return "#2785F2";
            }
            return null;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * The default home marks a data error, drops the tree and loads offline data unless operator
     * hook 125 handles it; a label portal shows the message and finishes after 2 seconds.
     */
    protected void showError(String msg) {
        Log.d(TAG, "showError " + msg);
        if (isDefaultHome) {
            StbApp.sPortalDataError = true;
            displayRoot = null;
            if (StbApp.sApp.mOpApp.commonOp(125, this, msg) != null) return;
            PortalOfflineDataLoader.loadRootProgramType();
        } else {
            Messager.show(msg, 3000);
            uiHandler.postDelayed(new Runnable() {
                public void run() {
                    finish();
                }
            }, 2000);
        }
    }

	/**
	 * Tree item from a third-party source; generateMenuList takes its program type or its name and
	 * type, plus its fragment class.
	 */
	public static class PortalTreeItem extends BaseTreeItem {
		public String getTitleImgUrl() {
			return null;
		}

		public String getBgImgUrl() {
			return null;
		}

		public String contentFragmentCls;
		public ProgramType programType;
	}
	/**
	 * Builds titles from the third-party source, as a single playlist entry, or from the tree's
	 * children with fixed menus, sorting, fold groups, More and management entries. Widths are
	 * computed as each entry is added.
	 */
	private List<MenuEntry> generateMenuList(ProgramType root) {
		Log.d(TAG, "generateMenuList currentTheme = " + currentTheme.id
				+ ", portalMaxL1Labels = " + currentTheme.portalMaxL1Labels);
		Log.d(TAG, "generateMenuList sPortalMaxLabelPosition = " + BusinessConfig.sPortalMaxLabelPosition + ", sPortalMinLabelPosition" + BusinessConfig.sPortalMinLabelPosition);
		Log.d(TAG, "generateMenuList isDefaultHome = " + isDefaultHome + ", rootLabel = " + rootLabel );
		List<MenuEntry> out = new ArrayList<>();
		// Third-party items become entries unless the root is offline and option 1 is set; entries
		// with invalid label positions are dropped.
		if (mUniDS != null && (root == null || !root._isOffline_ || mUniDS.getOption(1) == null)) {
			for (BaseTreeItem item : mUniDS.mTreeItemList) {
				Log.d(TAG, "BaseTreeItem item.id=" + item.id);
				MenuEntry me;
				if (item instanceof PortalTreeItem) {
					PortalTreeItem pti = (PortalTreeItem) item;
					if (pti.programType == null) {
						Log.d(TAG, "portalTreeItem.programType  == null ,item.id=" + item.id);
						me = new MenuEntry(pti.name, pti.type);
						me.id = item.id;
					} else {
						if (!PortalConfig.isLabelPositionValid(pti.programType.labelPosition)) {
							Log.d(TAG, "ignore ProgramType " + pti.programType.name + ", lp=" + pti.programType.labelPosition);
							continue;
						}
						me = new MenuEntry(pti.programType);
					}
					me.fragmentCls = pti.contentFragmentCls;
					me.portalTreeItem = pti;
				} else {
					Log.d(TAG, "item not PortalTreeItem item.id=" + item.id);
					me = new MenuEntry(item.name, item.type);
					me.id = item.id;
				}
				me.setTag(null, item);

				out.add(calcWidth(me));
			}
			return out;
		}
		if (isDefaultHome && PlaylistManager.isPlaylistAccount()) {
			out.add(calcWidth(new MenuEntry("Playlist", 7)));
			return out;
		}
		List<ProgramType> more = new ArrayList<>();
		List<ProgramType> children;
		// A copy of the children, so fixed menus and the root can be added without changing the
		// tree.
		if (root.children == null) {
			children = new ArrayList<>();
		} else {
			children = new ArrayList<>(root.children);
		}
		// The default home starts with a type 1 entry unless the mytv column config disables it,
		// adds fixed menus, and sorts by columnidx unless portal.label.sort is not 1.
		if (isDefaultHome) {
			ThemeManager.PortalColumnConfig mytv = ThemeManager.mainTheme.getColumnConfig("mytv");
			if (mytv == null || !mytv.disabled) {
				out.add(calcWidth(new MenuEntry("\u6211\u7684\u7535\u89c6", 1)));
			}
			if (BusinessConfig.sPortalFixedMenus != null)
			children.addAll(BusinessConfig.sPortalFixedMenus);
			if (BusinessConfig.getExtNumOption("portal.label.sort", 1).intValue() == 1) {
				Collections.sort(children, new Comparator<ProgramType>() {
					@Override
					public int compare(ProgramType pt1, ProgramType pt2) {
						return Long.compare(pt1.columnidx, pt2.columnidx);
					}
				});
			}
		} else {
			if (children.size() == 0) {
				children.add(root);
			}
		}
		String foldStyle = BusinessConfig.getExtOption("portal.fold.style");
		boolean keepFoldMenuExpand = 1 == BusinessConfig.getExtIntOption("portal.keep.fold.menu.expand", 0);
		Log.d(TAG, "generateMenuList foldStyle = " + foldStyle + ", keepFoldMenuExpand = " + keepFoldMenuExpand);
		for (ProgramType pt : children) {
			// Label portals keep only listed children and place each at its list index once
			// earlier ones exist: list 30,10,20 with children 10,20,30 yields 30,10,20.
			if (!isDefaultHome || rootLabel > 0) {
				if (childLabelIds == null || childLabelIds.contains(String.valueOf(pt.id))) {
					final int index = childLabelIds == null ? -1 : childLabelIds.indexOf(String.valueOf(pt.id));
					if (index >= 0 && index < out.size()) {
						out.add(index, calcWidth(new MenuEntry(pt)));
					} else {
						out.add(calcWidth(new MenuEntry(pt)));
					}
				}
			} else if (!BusinessConfig.sPortalEnableManagement || pt.fixed != 0 || pt.columnidx < 10000 || !StbApp.hasUserSetColumns() || BusinessConfig.sPortalLabelId > 0) {
				if (PortalConfig.isLabelPositionValid(pt.labelPosition)) {
					// Beyond portalMaxL1Labels, valid children go to the More entry.
					if (out.size() < currentTheme.portalMaxL1Labels) {
						boolean skip = false;
						Log.d(TAG, "generateMenuList group_list = " + root.group_list);
						if (root.group_list != null && !root.group_list.isEmpty()) {
							for (ProgramTypeGroup ptg : root.group_list) {
								List<String> labelList = ptg.getLabelList();
								if (labelList == null || labelList.isEmpty()) {
									Log.d(TAG, "generateMenuList labelList is empty group_name = " + ptg.group_name + ", group.main_id = " + ptg.main_id);
									continue;
								}
								boolean keepExpand = false;
								// A group without a main id expands at its first label; other
								// members of a matching group are skipped, and only the main entry
								// becomes a fold menu.
								if (ptg.main_id == 0 && TextUtils.equals(labelList.get(0), String.valueOf(pt.id))) {
									keepExpand = true;
								}
								if (pt.id != ptg.main_id) {
									if (!keepExpand) {
										skip = labelList.contains(String.valueOf(pt.id));
										Log.d(TAG, "generateMenuList name = " + pt.name + ", id = " + pt.id + ", contains = " + skip);
										if (skip) {
											break;
										}
										continue;
									}
								}
								MenuEntry menuEntry = new MenuEntry(pt);
								menuEntry.isFoldMenu = true;
								menuEntry.keepExpand = keepExpand | keepFoldMenuExpand;
								Log.d(TAG, "generateMenuList name = " + pt.name + ", pt.id == group.main_id , " + keepExpand);
								out.add(calcWidth(menuEntry));
								// A fold style other than 0 lists the group's members right after
								// the fold entry, with its colors; otherwise they nest in
								// foldMenuEntries.
								if (!TextUtils.isEmpty(foldStyle) && !TextUtils.equals(foldStyle, "0")) {
									// fold style: the group's children are listed after the fold entry
									for (String label : labelList) {
										long id = Long.parseLong(label);
										ProgramType p = findChildById(root.children, id);
										if (p != null && p.id != ptg.main_id) {
											p.portalL1TextColor = pt.portalL1TextColor;
											p.portalL1TextFocusColor = pt.portalL1TextFocusColor;
											p.portalL1BgFocusColorStart = pt.portalL1BgFocusColorStart;
											p.portalL1BgFocusColorEnd = pt.portalL1BgFocusColorEnd;
											MenuEntry entry = new MenuEntry(p);
											entry.isFoldMenu = true;
											Log.d(TAG, "generateMenuList name = " + pt.name + ", child name = " + p.name
													+ ", portalL1TextColor = " + p.portalL1TextColor + ", portalL1TextFocusColor = " + p.portalL1TextFocusColor
													+ ", portalL1BgFocusColorStart = " + p.portalL1BgFocusColorStart + ", portalL1BgFocusColorEnd = " + p.portalL1BgFocusColorEnd);
											out.add(calcWidth(entry));
										}
									}
								} else {
									menuEntry.foldMenuEntries = new ArrayList<>();
									final float density = getResources().getDisplayMetrics().density;
									Log.d(TAG, "generateMenuList name = " + pt.name + ", density = " + density);
									// foldWidth sums member widths in dp: image items use
									// marginandroid or the IP item width, text items max(min
									// width, text width / density + space). Two 100 dp texts with
									// 40 dp space give 280 dp; foldPageWidth is that over the
									// title width.
									float foldWidth = 0f;
									for (String label : labelList) {
										long id = Long.parseLong(label);
										ProgramType p = findChildById(root.children, id);
										if (p != null) {
											MenuEntry entry = new MenuEntry(p);
											entry.isFoldMenu = true;
											menuEntry.foldMenuEntries.add(entry);
											if (entry.type == 4) {
												if (entry.label != null && entry.label.marginandroid > 0) {
													foldWidth += entry.label.marginandroid;
												} else {
													foldWidth += entry.isWidePoster() ? BusinessConfig.sPortalL1IPItemWidthWide : BusinessConfig.sPortalL1IPItemWidth;
												}
											} else {
												float w = (p.name == null) ? BusinessConfig.sPortalL1ItemSpace : titlePaint.measureText(p.name) / density + BusinessConfig.sPortalL1ItemSpace;
												foldWidth += Math.max(BusinessConfig.sPortalL1ItemMinWidth, w);
											}
											Log.d(TAG, "generateMenuList name = " + pt.name + ", matchingChild.name = "  + p.name + ", foldWidth = " + foldWidth);
										}
									}
									float width = getTitleWidth();
									menuEntry.foldWidth = foldWidth;
									menuEntry.foldPageWidth = foldWidth / width;
									Log.d(TAG,"generateMenuList name = " + pt.name + ", foldWidth = " + foldWidth + ", foldPageWidth = " + menuEntry.foldPageWidth);
								}
								skip = true;
								break;
							}
						}
						if (!skip) {
							Log.d(TAG, "generateMenuList add name = " + pt.name + ", id = " + pt.id);
							out.add(calcWidth(new MenuEntry(pt)));
						}
					} else {
						more.add(pt);
					}
					Log.d(TAG, "generateMenuList add valid ProgramType " + pt.name + ", lp=" + pt.labelPosition + ", id=" + pt.id);
				} else {
					Log.d(TAG, "generateMenuList ignore ProgramType for invalid labelPosition or disabled " + pt.name + ", lp=" + pt.labelPosition + ", id=" + pt.id);
				}
				continue;
			} else {
				Log.d(TAG, "generateMenuList ignore ProgramType for invalid columnidx " + pt.name + ", " + pt.columnidx);
			}
		}
		// A listed root label is added as its own title at the end.
		if (!isDefaultHome || rootLabel > 0) {
			if (childLabelIds != null && childLabelIds.contains("" + root.id)) {
				Log.d(TAG, "Add root to the menu list " + root.name);
				out.add(calcWidth(new MenuEntry(root)));
			}
		}
		if (isDefaultHome) {
			// Overflow goes into a More entry (type 5); operator hook 6 may adjust the final list.
			if (more.size() > 0 && BusinessConfig.sPortalEnableMore) {
				ProgramType ptMore = new ProgramType();
				ptMore.children = more;
				MenuEntry me = calcWidth(new MenuEntry(StringConfig.sPortalMore, 5));
				me.label = ptMore;
				out.add(me);
			}

			if (BusinessConfig.sPortalEnableManagement
					&& BusinessConfig.sPortalShowManagement) {
				out.add(calcWidth(new MenuEntry(StringConfig.sPortalColumnMgnt, 6)));
			}

			StbApp.sApp.mOpApp.commonOp(6, this,
										out, children);

		}
		return out;
	}

	/**
	 * First child with the id, or null.
	 */
	private ProgramType findChildById(List<ProgramType> children, long id) {
		for (ProgramType p : children) {
			if (p.id == id) {
				return p;
			}
		}
		return null;
	}

	/**
	 * Sets pageWidth as a fraction of width: image items (type 4) use marginandroid or the IP item
	 * width, e.g. 200 / 1000 = 0.2; text uses max(min width, measured width / density + space +
	 * letter spacing). A 4-letter name with spacing 5 adds 15 dp.
	 */
	public MenuEntry calcWidth(MenuEntry me) {
		float width = getTitleWidth();
		return calcWidth(me, width);
	}
	public MenuEntry calcWidth(MenuEntry me, float width) {
		// The fragment class option is read on each call and replaces any class set before it.
		me.fragmentCls = BusinessConfig.getExtOption("portal_frag_" + me.id);
		float density = getResources().getDisplayMetrics().density;
		if (me.type == 4) {
			if (me.label != null && me.label.marginandroid > 0) {
				me.pageWidth = me.label.marginandroid / width;
			} else {
				me.pageWidth = (me.isWidePoster() ? BusinessConfig.sPortalL1IPItemWidthWide : BusinessConfig.sPortalL1IPItemWidth) / width;
			}
		} else {
			float period = BusinessConfig.getExtNumOption("portal.title.text.space", 0).floatValue();
			float space = (me.name != null && me.name.length() > 0) ? (me.name.length() - 1) * period : 0f;
			me.pageWidth = Math.max(BusinessConfig.sPortalL1ItemMinWidth, (me.name == null) ? BusinessConfig.sPortalL1ItemSpace : titlePaint.measureText(me.name) / density
					+ BusinessConfig.sPortalL1ItemSpace + space) / width;
			Log.d(TAG, "calcWidth pageWidth = " + me.pageWidth + ", menuEntry = " + me + ", measureText = " + (me.name == null ? 0f : titlePaint.measureText(me.name)) +
																	", totalTextSpace = " + space + ", textSpace = " + period);
		}
		return me;
	}

	String urlLeft;
	String urlRigth;

	/**
	 * Returns both preloaded bitmaps for reuse and forgets their URLs.
	 */
	void clearPreloadDrawable() {
		ImageWorker.reuseBitmap(preloadLeft);
		ImageWorker.reuseBitmap(preloadRight);
		preloadLeft = null;
		preloadRight = null;
		urlLeft = null;
		urlRigth = null;
	}

	/**
	 * Returns a finished preloaded drawable for url, or null.
	 */
	protected Drawable getPreloadDrawable(String url) {
		if (urlLeft != null && urlLeft.equals(url) && isValidDrawable(preloadLeft)) {
			return preloadLeft;
		}
		if (urlRigth != null && urlRigth.equals(url) && isValidDrawable(preloadRight)) {
			return preloadRight;
		}
		return null;
	}

	/**
	 * Loading placeholders do not count as ready.
	 */
	protected boolean isValidDrawable(Drawable workingDrawable) {
		return workingDrawable != null && !(workingDrawable instanceof ImageWorker.AsyncDrawable);
	}

	/**
	 * For image-focus themes, loads the pending background and preloads the next (right) and
	 * previous (left) titles' backgrounds, wrapping around: with 5 titles at 0 these are titles 1
	 * and 4. One title preloads none, two only the right one.
	 */
	private void preloadBgImgs() {
		if(lastTheme!=null&&(lastTheme.isImageFocus())){
			Log.d(TAG, "preloadBgImgs pendingUrl=" + pendingCurrentUrl);
			if (!TextUtils.isEmpty(pendingCurrentUrl)) {
				bgImgView.loadForTheme(pendingCurrentUrl, imgFetcher, lastTheme, "portal_bg");
				lastBgUrl = pendingCurrentUrl;
			}

			int pos = menuList.indexOf(currentMenuEntry);
			int size = menuList.size();
			if (size <= 1) {
				return;
			}
			String url1 = menuList.get((pos + 1) % size).getBgImgUrl();
			Log.d(TAG, "preloadBgImgs url1=" + url1);
			if (url1 != null) {
				urlRigth = url1;
				BaseImageFetchTask task1 = imgFetcher.getBaseTask(url1);
				task1.setBitmapConfig(BusinessConfig.getNoAlphaConfig());
				task1.setDrawableHostType("right");
				imgFetcher.loadDrawable(task1, bgPreloadHost);
			}
			if (size <= 2) {
				return;
			}
			String url2 = menuList.get((size + pos - 1) % size).getBgImgUrl();
			Log.d(TAG, "preloadBgImgs url2=" + url2);
			if (url2 != null) {
				urlLeft = url2;
				BaseImageFetchTask task2 = imgFetcher.getBaseTask(url2);
				task2.setBitmapConfig(BusinessConfig.getNoAlphaConfig());
				task2.setDrawableHostType("left");
				imgFetcher.loadDrawable(task2, bgPreloadHost);
			}
		}
	}
	/**
	 * Keys go to the active line when the root is transparent, reset the playlist and auto-to-live
	 * timers on key down, feed the key sequence detector, and queue the arrow hint message.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		Log.d(TAG, "dispatchKeyEvent: focus=" + getCurrentFocus());
		if (rootLayout.getAlpha() == 0) {
			Object o = getCurrentFragment();
			if (o instanceof BaseMenuFragment) {
				BaseLine line = ((BaseMenuFragment) o).getActiveLine();
				Log.d(TAG, "content hide, dispatch keyEvent to active line: " + line);
				if (line != null && line.dispatchKeyEvent(event)) {
					return true;
				}
			}
		}
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			resetPlaylistEnterTimer();
		}
		// Virtual key events are not fed to the detector.
		if (mKeySeqDetector != null
				&& event.getAction() == KeyEvent.ACTION_DOWN
				&& !KeyConfigManager.isVKeyEvent(event)) {
			mKeySeqDetector.onKeyDown(event.getKeyCode());
		}
		Log.d(TAG, "dispatchKeyEvent: isDefaultHome = " + isDefaultHome);
		if(isDefaultHome && event.getAction() == KeyEvent.ACTION_DOWN){
			resetAutoToLive();
		}
		// left/right in the content area posts a delayed arrow-switch message
		if(BusinessConfig.sPortalContentArrowSwitch==2)
		{
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				uiHandler.removeMessages(13);
				if(contentLayout.hasFocus()){
					if(event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT
							|| event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT ) {
						Message message = uiHandler.obtainMessage(13, event.getKeyCode(), 0);
						uiHandler.sendMessageDelayed(message,
								500L);
					}
				}
			}
		}

		return super.dispatchKeyEvent(event);
	}
	public void resetAutoToLive()
	{
		// The pending MSG_BOOT_TO_LIVE is cleared before re-arming. Type 1 always re-arms with true;
		// otherwise true is passed only when the current line has a play template and an active
		// live id exists.
		StbApp.sApp.uiHandler.removeMessages(StbApp.MSG_BOOT_TO_LIVE);
		if(BusinessConfig.sPortalAutoToLiveType == 1)
		{
			StbApp.sApp.reSetAutoToLive(true);
			return;
		}
		LineEntry lineEntry = getCurrentLineEntry();
		if(lineEntry == null || lineEntry.template == null || lineEntry.template.play == null)
		{
			StbApp.sApp.reSetAutoToLive(false);
			Log.d(TAG,"dispatchKeyEvent: step3");
		}
		else
		{
			if(!TextUtils.isEmpty(StbApp.sPortalActiveLiveUniId))
			{
				StbApp.sApp.reSetAutoToLive(true);
				Log.d(TAG, "dispatchKeyEvent: reset auto to live for id:" + StbApp.sPortalActiveLiveUniId);
			}
			else
			{
				StbApp.sApp.reSetAutoToLive(false);
				Log.d(TAG,"dispatchKeyEvent: step2");
			}
		}
	}
	/**
	 * A playlist account on the default home enters the playlist after 15 seconds without keys.
	 */
	private void resetPlaylistEnterTimer() {
		if (isDefaultHome) {
			uiHandler.removeMessages(7);
			if (!PlaylistManager.isPlaylistAccount()) {
				return;
			}
			uiHandler.sendEmptyMessageDelayed(7, 15000L);
		}
	}

    /**
     * Content index reduced modulo the list size, compared with the selected title to know whether
     * a page change is pending.
     */
    private int realContentIndex;

    /**
     * Marks paused and forwards onHostPaused to a fragment that accepts named calls.
     */
    @Override
    public void onHostPaused() {
        Log.d(TAG, "onHostPaused");
        paused = true;
        Object f = getCurrentFragment();
        if(f instanceof Func){
            ((Func) f).call("onHostPaused");
        }
    }

    /**
     * Mute by stream state, or with mute type 1 by a music volume of 0.
     */
    public boolean getMute() {
        boolean isMute = SysUtils.isStreamMute(mAudioManager,AudioManager.STREAM_MUSIC);
        if(BusinessConfig.sSystemMuteType == 1) {
            int vloume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            LogHelper.i("isMute type volume = "+vloume);
            isMute = vloume == 0;
        }else{
            LogHelper.i("isMute "+isMute);
        }
        return  isMute;
    }

    /**
     * When focus returns after showContent failed to place it, re-lays out content and retries; a
     * title view is made focusable in touch mode if needed, content is retried after layout, and a
     * menu fragment is asked to rebind.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Log.d(TAG, "onWindowFocusChanged hasFocus = "+hasFocus +", showContentFocusResult="+showContentFocusResult
                    +", getCurrentFocus="+getCurrentFocus());
        super.onWindowFocusChanged(hasFocus);
        if(hasFocus&&showContentFocusResult!=null&&!showContentFocusResult){
            contentLayout.forceLayout();
            contentLayout.requestLayout();
            showContentFocusResult =  titlePager.getVisibility()==View.VISIBLE ? (titlePager.requestFocus() && BusinessConfig.sPortalFocusInTitle ) :
                    contentLayout.requestFocus(View.FOCUS_DOWN, null) ;
            Log.d(TAG, "showContentFocusResult = " + showContentFocusResult+", sPortalFocusInTitle = "+
                    (BusinessConfig.sPortalFocusInTitle));
            if( !showContentFocusResult ){
                if(titlePager.getVisibility()==View.VISIBLE&& BusinessConfig.sPortalFocusInTitle){
                    View pupItem= titlePager.getCurrentView();
                    if(pupItem!=null){
                        pupItem.setFocusableInTouchMode(true);
                        showContentFocusResult = pupItem.requestFocus() ;
                        Log.d(TAG, "onWindowFocusChanged set focus to "+pupItem +", result="+showContentFocusResult);
                    }
                }else{
                    contentLayout.post(new Runnable(){
                        @Override
                        public void run() {
                            showContentFocusResult = contentLayout.requestFocus(View.FOCUS_DOWN, null);
                            Log.d(TAG, "onWindowFocusChanged, try again request focus on content result ="+showContentFocusResult);
                        }
                    });
                }
            }
            Log.d(TAG, "onWindowFocusChanged currentFocus = " + getCurrentFocus()+", title="+titlePager+", content="+contentLayout);
            Object f = getCurrentFragment();
            if(f instanceof BaseMenuFragment){
                BaseMenuFragment bf = (BaseMenuFragment)f;
                // message 1 asks the fragment to rebind its data
                if(!bf.uiHandler.hasMessages(1)){
                    Log.d(TAG, "onWindowFocus try to rebind current fragment");
                    bf.uiHandler.sendEmptyMessage(1);
                }
            }
        }
        windowFocused = hasFocus;
    }

    /**
     * Shows entry's page: closes analytics for the old column, marks a pending switch, moves
     * content, applies label filters, switches the background, updates the marquee and opens
     * analytics for the new column.
     */
    public void showMenuContent(MenuEntry entry,int vIndex/*content virtual index*/,boolean smooth){
        if(currentMenuEntry!=null&&currentMenuEntry.label!=null){
            AnalyticsManager.sMe.closeColumn(currentMenuEntry.label);
        }
        long start = SystemClock.elapsedRealtime();
        int labelIndex = menuList.indexOf(entry);
        realContentIndex = menuList.size()>0 ? contentLayout.getCurrentItem()%menuList.size(): labelIndex;
        if(!paused){
            uiHandler.removeMessages(5);
            // A switch to another page marks the idle state busy and posts it; a delayed message 5
            // marks it idle again after at least 50 ms.
            if(labelIndex != realContentIndex && portalIdleState.state != 2){
                Log.d(TAG, "showMenuContent MSG set content state to 2");
                portalIdleState.state = 2;
                OttoUtils.getBus().post(portalIdleState);
            }
            if(portalIdleState.state != 0){
                Message msg = uiHandler.obtainMessage(5,0,0);
                uiHandler.sendMessageDelayed(msg, Math.max(BusinessConfig.sPortalL1SwitchDelay, 50));
            }
            Log.d(TAG, "showMenuContent entry="+entry.name+", labelPosition="
                    +(entry.label!=null ? String.valueOf(entry.label.labelPosition) : "0")
                    +" usedTime1="+(SystemClock.elapsedRealtime()-start));
        }
        // Content moves unless arrow switching is on while content has focus and is scrolling.
        if (BusinessConfig.sPortalContentArrowSwitch == 0 || (!contentLayout.hasFocus()
                || contentLayout.getScrollState() == 0)) {
            contentLayout.setCurrentItem(vIndex,smooth);
        }

        currentMenuEntry = entry;

        if(!TextUtils.isEmpty(BusinessConfig.sPortalColorFilterLabels)){
            setColorFilters();
        }


        if(isDefaultHome&& HomedDataManager.showVGateTag()&&BusinessConfig.sVgateVODQamTest){
            HomedDataManager.forceIPQAM = entry.label!=null&&entry.label.labelPosition == PortalConfig.labelMovie;
        }

        Log.d(TAG, "showMenuContent entry="+entry.name +" usedTime2="+(SystemClock.elapsedRealtime()-start));
        // Image-focus themes: a line background wins once; an unchanged URL does nothing; a
        // preloaded drawable switches at once; an empty URL loads the theme default; anything else
        // waits for the idle preload.
        if (lastTheme!=null &&lastTheme.isImageFocus() )
        {
            if(linePwImageLoaded){
                Log.d(TAG, "line pwImage loaded, skip label bg image");
                lastBgUrl = "linePwImage";
                linePwImageLoaded = false;
            }else{
                String url = entry.getBgImgUrl();
                Log.d(TAG, "showMenuContent bg image for entry="+entry.name +", url="+url);
                if(StringUtils.compare(url,lastBgUrl)==0){
                    Log.d(TAG, "showMenuContent bg image url not changed, skip");
                    pendingCurrentUrl = null;
                }else{
                    Drawable d =  getPreloadDrawable(url);
                    pendingCurrentUrl = null;
                    if(d!=null){
                        bgImgView.switchWorkDrawable(d);
                        lastBgUrl = url;
                    }else if(TextUtils.isEmpty(url)){
                        lastBgUrl = null;
                        bgImgView.loadForTheme(url,imgFetcher,lastTheme,"portal_bg");
                    }else{
                        pendingCurrentUrl = url;
                    }
                }
            }

		}

        if(scrollMsg.getVisibility()==View.VISIBLE&& TextUtils.isEmpty(BusinessConfig.sHomedAdIdPortalText)){
            // A page built from a column tree it already had (a portal opened later) shows its
            // first column before its theme is applied.
            String msg = lastTheme == null || TextUtils.isEmpty(lastTheme.portalScrollMessage) ? StringConfig.sPlentyProgMeetDemand: lastTheme.portalScrollMessage;
            // Marquee text priority: label message, then root message, then theme or default
            // message; an unchanged text keeps scrolling.
            if( ( displayRoot!=null &&  !TextUtils.isEmpty(displayRoot.message)) ){
                msg = displayRoot.message;
            }
            if( currentMenuEntry.label!=null&& !TextUtils.isEmpty(currentMenuEntry.label.message)){
                msg = currentMenuEntry.label.message;
            }
            if( StringUtils.compare(scrollMsg.getText(),msg)!=0){
                Log.d(TAG, "scrollMsg to "+msg +", old = "+scrollMsg.getText());
                scrollMsg.setText(msg);

                updateScrollMsgIcon();
                scrollMsg.startScroll(-1);
            }
        }

        if (entry.label != null) {


            // V1 reports the column here; V2 reports through message 12.
            if (!BusinessConfig.sEnableCollectV2) {
                ICHelper.helper.reportColumApp(26, 1, entry.label.id, "1");
            }

            AnalyticsManager.sMe.openColumn(entry.label);
        }

        Log.d(TAG, "showMenuContent end entry="+entry.name +" usedTime2="+(SystemClock.elapsedRealtime()-start));

    }

    public MenuEntry getCurrentMenuEntry(){
        return currentMenuEntry;
    }

    /**
     * Index of the focused line in a menu fragment, 0 otherwise.
     */
    public int getCurrentLineEntryIndex(){
        Object f = getCurrentFragment();
        int selected = 0;
        if(f instanceof BaseMenuFragment){
            BaseMenuFragment bf = (BaseMenuFragment)f;
            selected = bf.getCurrentLineEntryIndex();
        }
        return selected;
    }

    public LineEntry getCurrentLineEntry(){
        Object f = getCurrentFragment();
        LineEntry  entry = null;
        if(f instanceof BaseMenuFragment){
            BaseMenuFragment bf = (BaseMenuFragment)f;
            entry = bf.getCurrentLineEntry();
        }
        return entry;
    }

    // voice command: open the n-th program of the current line
    public void openVideoByXiaoFei(int index) {
        // Opens the index-th program of the current line, counting from 1 and capped at the list
        // size: index 8 of 5 opens the fifth.
        if(getCurrentLineEntry()!=null&& getCurrentLineEntry().data!=null){
            List<Program> list = new ArrayList<Program>( (List)getCurrentLineEntry().data);
            Log.i(TAG, " openVideoByXiaoWei num :"+index+" ,list.size() :"+list.size());
            int pos = index<=list.size()? index : list.size();
            Program program = list.get(pos-1);
            if(BusinessConfig.sEnableCollectV2){
                AppICHelper.me.playPa = 33;
            }
            HomedDataManager.launch(MainActivity.this ,  program);
        }
    }


    /**
     * Back: the new UI opens the video portal; otherwise closes the overlay, moves from content to
     * titles or scrolls to top, returns to the default title, may open live, and finally exits by
     * the configured strategy.
     */
    @Override
    public void onBackPressed() {
      if(BusinessConfig.sAppUINewPerform && isDefaultHome){
          Intent intent =  EntryRouter.getHostedEntry("home_video_portal");
          intent.putExtra("label" , getCurrentMenuEntry()!=null? getCurrentMenuEntry().id :"" );
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          startActivity(intent);
          return;
      }
        // Exit is allowed on label portals, with setting 2, or with setting 1 when not the
        // device's default home.
        boolean exit = !isDefaultHome||BusinessConfig.sPortalBackToExit==2 || (BusinessConfig.sPortalBackToExit==1&&!HomedDataManager.isDefaultHome())  ;
        Log.d(TAG, "onBackPressed allow Exit = "+exit +", sPortalBackToExit = "+BusinessConfig.sPortalBackToExit);
        boolean sConsume = false;
        if(portalOverlay!=null&&portalOverlay.isShowing){
            portalOverlay.toggleDisplay();
            return;
        }
        if(contentLayout.hasFocus()){
            if(titlePager.getVisibility() == View.VISIBLE) {
                titlePager.requestFocus();
                sConsume = true;
            }
            if(fragmentBackToTop()){
                sConsume = true;
                if( BusinessConfig.sPortalDownScrollType == 2){
                    titlePager.post(()->{
                        if(titlePager.getVisibility() == View.VISIBLE){
                            titlePager.requestFocus();
                        }
                    });
                }
            }
        }
        if( !sConsume && isDefaultHome && !exit ) {
            if( titlePager.hasFocus()&&currentMenuEntry!=null){
                Log.d(TAG, "onBackPressed to default position "+defaultMenuItem+" ,sPortalFocusDefaultInTitle :"+BusinessConfig.sPortalFocusDefaultInTitle);
                switchToMenuPosition(defaultMenuItem,BusinessConfig.sPortalFocusDefaultInTitle);
            }
            sConsume = true;
        }
        if(!sConsume&&isDefaultHome&&BusinessConfig.sPortalBackToExit==2){
            Intent backeHome = EntryRouter.getLive();
            backeHome.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(backeHome);
            sConsume = true;
        }

        // Strategy 1 finishes the host unless operator hook 205 handles it; other strategies move
        // the task back.
        if(!sConsume) {
            Log.d(TAG, "onBackPressed do exit");
            if (isDefaultHome) {
                int type = BusinessConfig.getExtIntOption("portal.back.to.exit.strategy",0);
                Log.d(TAG, "onBackPressed exitStrategy = " + type);
                if(type ==1){
                    if ( StbApp.sApp.mOpApp.commonOp(205)==null ) {
                        getHostActivity().finish();
                    }
                }else{
                    getHostActivity().moveTaskToBack(true);
                }
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * True when the current portal fragment scrolled back to its top.
     */
    protected boolean fragmentBackToTop(){
        Object f = getCurrentFragment();
        if(f instanceof FragmentFactory.IPortalFragment){
            FragmentFactory.IPortalFragment fm = (FragmentFactory.IPortalFragment)f;
            return fm.backToTop();
        }

        return false;
    }

    /**
     * Plays music_<target> from the file cache; a missing or uncached file passes null.
     */
    private void setupBgMusic(){
        if(currentTheme==null)return;
        ThemeManager.ImageItem musicItem = currentTheme.getImgFile("music_" +getTarget());
        String path = null;
        if(musicItem!=null){
            File f = ThemeManager.fileCacheManager.getCacheFile(musicItem.url);
            if(f.exists()){
                path = f.getAbsolutePath();
            }
        }
        BgMusicPlay.sMe.setDataSource(path);
        BgMusicPlay.sMe.setActive(true);
    }

    /**
     * Stops ads and marquee, lowers offscreen pages to 1, frees preloads, flushes the HTTP cache,
     * removes the playlist, load-timeout and exposure messages, and unregisters the time receiver
     * registered in onResume.
     */
    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        paused = true;
        clearPreloadDrawable();
        contentLayout.setOffscreenPageLimit(1);
        if(textAdLoader!=null){
            textAdLoader.stopAd();
        }
        if( bottomTextAd!=null){
            bottomTextAd.pauseScroll();
        }
        scrollMsg.pauseScroll();
        Messager.hide();
        super.onPause();
        StbApp.sApp.reSetAutoToLive(false);
        SharedImageFetcher.flushHttpCache();
        uiHandler.removeMessages(7);
        uiHandler.removeMessages(10);
        uiHandler.removeMessages(11);
        uiHandler.removeMessages(12);
        unregisterReceiver(timeReceiver);
        if(isDefaultHome){
            StbApp.sApp.mOpApp.onHomePause(this);
        }
        BgMusicPlay.sMe.setActive(false);
    }

    /**
     * Closes the overlay, notifies the fragment, clears the fragment cache in minimum memory mode
     * and stops the auto-to-live timer for type 1.
     */
    @Override
    public void onClientActivityDetached() {
        Log.d(TAG, "onClientActivityDetached");
        if(portalOverlay!=null&&portalOverlay.isShowing){
            portalOverlay.toggleDisplay();
        }
        Object f = getCurrentFragment();
        if(f instanceof FragmentFactory.IPortalFragment){
            FragmentFactory.IPortalFragment pf = (FragmentFactory.IPortalFragment)f;
            pf.onClientActivityDetached();
        }
        if ( isDefaultHome&&BusinessConfig.sMinMemoryMode) {
            FragmentFactory.clearCache();
        }
        visible = false;
        if(isDefaultHome){
            if(BusinessConfig.sPortalAutoToLiveType==1){
                StbApp.sApp.reSetAutoToLive(false);
            }
        }
    }

    /**
     * Restarts what onPause stopped, replays deferred content, fixes the selection, re-fetches
     * recommendations if titles are empty, and on the default home arms the offline fallback and
     * load timeouts.
     */
    @Override
    protected void onResume() {
        Log.d(TAG, "onResume currentFocus = " + getCurrentFocus()+", getScrollX = "+titlePager.getScrollX());
        if (BusinessConfig.getExtIntOption("portal_reset_focus", 0) == 1) {
            contentLayout.requestFocus();
        }

        visible = true;
        // A page opened inside the host's window after that window took the focus (a sub-portal
        // opened from the home) is told of no focus change: it is told here, once it is laid out,
        // so that the focus goes where showContent meant it to.
        if (!windowFocused) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!windowFocused && !paused && hasWindowFocus()) {
                        onWindowFocusChanged(true);
                    }
                }
            });
        }

        portalIdleState.activityRef =  new WeakReference<MainActivity>(MainActivity.this);
        contentLayout.setOffscreenPageLimit(BusinessConfig.sPortalOffscreenLimit);
        super.onResume();
        // The value before resuming picks the timeout: 6000 ms on a first start with network, else
        // 5000 ms, unless portal.load_timeout is set.
        boolean  oldPaused = paused;
          paused = false;
        if( pendingShowContent  ){
            uiHandler.post(new Runnable(){
                @Override
                public void run() {
                    Log.d(TAG, "onResume pendingShowContent showContent");
                    showContent();
                }
            });
        }
        scrollMsg.startScroll(-1);

        if(bottomTextAd!=null){
            bottomTextAd.resumeScroll();
        }
        if(textAdLoader!=null){
            textAdLoader.sendUpdateMsg();
        }
        if(mLastSelected==null){
            uiHandler.postDelayed(new Runnable(){
                @Override
                public void run() {
                    Log.d(TAG, "onResume mLastSelected="+mLastSelected +", childCount="+titlePager.getChildCount() +", current item="+titlePager.getCurrentItem());
                    if(lastTheme==null){
                        applyTheme(ThemeManager.getTheme(themeId));
                    }
                    if (mLastSelected == null) {
                        setItemSelection();
                    }
                }
            },100);
        }
        if((!BusinessConfig.sPortalEnablePatchWall) && displayRoot!=null&&menuMap.size()>0&&titlePager.getChildCount()==0){
            Log.d(TAG, "try to get recommends");
            getAllMenuRecommends();
        }

        if(portalIdleState.state !=0 && currentMenuEntry!=null){
            uiHandler.removeMessages(5);
            Message msg = uiHandler.obtainMessage(5,0,0);
            uiHandler.sendMessageDelayed(msg, 100);
        }
        if(isDefaultHome&&(displayRoot==null||!StbApp.isLogin()) ){
            // Offline fallback after sLoadOfflineDataMsgDelayMillis seconds (3 gives 3000 ms), or
            // 5000 ms when 0; without a host it runs at once and no load timeout is armed.
            long delay = BusinessConfig.sLoadOfflineDataMsgDelayMillis >0?BusinessConfig.sLoadOfflineDataMsgDelayMillis *1000L:5000L;
            Log.d(TAG, "[onResume] sLoadOfflineDataMsgDelayMillis = "+BusinessConfig.sLoadOfflineDataMsgDelayMillis+",wasPaused = "+oldPaused
                +",connected = "+StbApp.netState.connected);
            if(TextUtils.isEmpty( HomedDataManager.getHost() ) ){
                Log.d(TAG, "try load offline data for empty host");
                uiHandler.sendEmptyMessage(10);
            }else{
                uiHandler.sendEmptyMessageDelayed(10, delay);
                int delayTime = BusinessConfig.getExtIntOption("portal.load_timeout", !oldPaused && StbApp.netState.connected ? 6000 :5000);
                Log.i(TAG, "schedule MSG_LOAD_DATA_TIMEOUT in "+ delayTime);
                uiHandler.sendEmptyMessageDelayed(11, delayTime);
            }
        }
        resetPlaylistEnterTimer();
        registerReceiver(timeReceiver,new IntentFilter(Intent.ACTION_TIME_CHANGED));
        Log.d(TAG, "onResume end");

        if(isDefaultHome||BusinessConfig.sPortalResumeCustom){
            StbApp.sApp.mOpApp.onHomeResume(this);
            StbApp.sApp.mOpApp.commonOp(14, BusinessConfig.sIOTSceneIdHome);
            if(BusinessConfig.sPortalAutoToLiveType==1){
                StbApp.sApp.reSetAutoToLive(true);
            }
        }
        if( BusinessConfig.sAppUINewPerform && getMute() ){
            ottoMuteState.mute = true;
            OttoUtils.getBus().post(ottoMuteState);
        }
        setupBgMusic();
    }

    /**
     * Forwards page changes to a menu fragment.
     */
    public void changeVPagePosition(int direction) {
        Object fr = getCurrentFragment();
        if (fr instanceof BaseMenuFragment) {
            BaseMenuFragment holder = (BaseMenuFragment) fr;
            holder.changePagePosition(direction);
        }
    }

    /**
     * Fragment tag from the content id and page index modulo menu size: item 7 of 5 uses index 2;
     * the platform fragment manager is searched, then getSupportFragmentByTag.
     */
    public Object getCurrentFragment() {
        int id = contentLayout.getCurrentItem();
        if (menuList != null && menuList.size() > 0) id %= menuList.size();
        String tag = FragmentPagerAdapter.makeFragmentName(tvkit.item.R.id.content, id);
        Object frame = getFragmentManager().findFragmentByTag(tag);
        if (frame == null) {
            frame = getSupportFragmentByTag(tag);
        }
        return frame;
    }

    public void openActiveVideo() {
        LiveVideoPlayHelper holder = PortalSharedStates.getActivePlayer();
        Log.d(TAG, "openActiveVideo player = " + holder);
        if (holder != null && holder.p1 != null) holder.p1.performClick();
    }


    // 收集菜单标签数据
    private void collectLabelData(MenuEntry menuEntry) {
        Log.d(TAG, "collectLabelData: label="+ menuEntry.label);
        if (menuEntry.label==null) {
            return;
        }

        // 延迟配置的时长后收集，期间再次切换则重新计时
        uiHandler.removeMessages(14);
        Message msg = new Message();
        msg.obj = menuEntry;
        msg.what = 14;
        uiHandler.sendMessageDelayed(msg, BusinessConfig.sPageBobCollectDuration);
    }


    /**
     * Top bar clicks; offline launch may intercept user center and search without login;
     * exceptions are logged.
     */
    @Override
    public void onClick(View v) {
        try {
            switch (v.getId()) {
                case R.id.btn_uname:
                    Intent selfCenter = EntryRouter.getUserCenter();
                    selfCenter.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(selfCenter);
                    break;
                case R.id.btn_user_center:
                    if (!StbApp.isLogin() && StbApp.sApp.mOpApp.offlineLaunch(this, v)) return;
                    Intent userCenter = EntryRouter.getUserCenter();
                    userCenter.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(userCenter);
                    break;
                case R.id.btn_search:
                    if (!StbApp.isLogin() && StbApp.sApp.mOpApp.offlineLaunch(this, v))
                        return;
                    // Search opens settings when the smart-TV checks hold without login, search
                    // when logged in, else settings.
                    boolean skipSet = HomedDataManager.isSmarttv() && HomedDataManager.isIpanelEnv() && !StbApp.isThirdPartyLogin();

                    if (!StbApp.isLogin() && skipSet) {
                        HomedSettingsActivity.start(this);
                    } else if (StbApp.isLogin() || StbApp.isThirdPartyLogin()) {
                        Intent search = EntryRouter.getSearch();
                        search.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        // The default home may fix a search label; label portals pass their root
                        // label and name.
                        if (isDefaultHome) {
                            if (BusinessConfig.sPortalSearchLabel != 0) {
                                search.putExtra("label", BusinessConfig.sPortalSearchLabel);
                                search.putExtra("showColumn", true);
                            }
                        } else {//非默认首页
                            if (rootLabel > 0 && displayRoot != null) {
                                search.putExtra("label", rootLabel);
                                search.putExtra("label_name", displayRoot.name);
                            }
                        }
                        startActivity(search);
                    } else {
                        EntryRouter.openSettings(this);
                    }
                    break;
                case R.id.btn_settings:
                    EntryRouter.openSettings(this);
                    break;
                case R.id.btn_upic: {
                    Intent intent = EntryRouter.getThemeIntent("user_list");
                    if (intent != null) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                }
                break;
            }
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    /**
     * Focus search for arrows and tab: LEFT and RIGHT cannot leave the top bar or content, UP from
     * content targets the title, and the focused rectangle is passed in the target's coordinates.
     */
    protected boolean searchFocus(KeyEvent event) {
        ViewGroup mView = findViewById(android.R.id.content);
        if (event.getAction()!= KeyEvent.ACTION_DOWN) {
            return false;
        }
        int nextDirection = 0;
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_UP:
                if (event.hasNoModifiers()) {
                    nextDirection = View.FOCUS_UP;
                }
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (event.hasNoModifiers()) {
                    nextDirection = View.FOCUS_DOWN;
                }
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (event.hasNoModifiers()) {
                    nextDirection = View.FOCUS_LEFT;
                }
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (event.hasNoModifiers()) {
                    nextDirection = View.FOCUS_RIGHT;
                }
                break;
            case KeyEvent.KEYCODE_TAB:
                if (event.hasNoModifiers()) {
                    nextDirection = View.FOCUS_FORWARD;
                } else if (event.hasModifiers(KeyEvent.META_SHIFT_ON)) {
                    nextDirection = View.FOCUS_BACKWARD;
                }
                break;
        }
        if (nextDirection != 0) {
            View currentFocused = mView.findFocus();
            if (currentFocused != null) {
                View v = focusFinder.findNextFocus(mView, currentFocused, nextDirection);
                if (v != null && v != currentFocused) {
                    // left/right moves may not leave the top bar or the content pager
                    boolean consumed = false;
                    if (nextDirection == View.FOCUS_LEFT || nextDirection == View.FOCUS_RIGHT) {
                        if (topWrap.hasFocus() && !ScreenUtils.isSubChild(topWrap, v)) {
                            consumed = true;
                            Log.d(TAG, "left right lock prevent to " + v);
                        } else if (contentLayout.hasFocus() && !ScreenUtils.isSubChild(contentLayout, v)) {
                            consumed = true;
                            Log.d(TAG, "left right lock prevent to " + v);
                        }
                    }
                    if (consumed) return true;
                    // UP from a page goes to its own column's title (as UP close under the titles
                    // does), not to whichever title lies above the focus: the title strip is
                    // moved to its centre by a translation the focus search does not see, and
                    // another title would show another column's page.
                    if (nextDirection == View.FOCUS_UP && contentLayout.hasFocus()
                            && ScreenUtils.isSubChild(titlePager, v) && titlePager.requestFocus()) {
                        return true;
                    }

                    // The focused rectangle is mapped from the current view to the root and into
                    // the target view's coordinates.
                    currentFocused.getFocusedRect(mTempRect);
                    mView.offsetDescendantRectToMyCoords(currentFocused, mTempRect);
                    mView.offsetRectIntoDescendantCoords(v, mTempRect);
                    if (v.requestFocus(nextDirection, mTempRect)) {
                        v.playSoundEffect(SoundEffectConstants.getContantForFocusDirection(nextDirection));
                        return true;
                    }
                }
                // With no target, the move is offered to the views as unhandled.
                if (mView.dispatchUnhandledMove(currentFocused, nextDirection)) {
                    return true;
                }
            } else {
                // Without focus, the finder searches from nothing.
                View v = focusFinder.findNextFocus(mView, currentFocused, nextDirection);
                if (v != null && v.requestFocus(nextDirection)) {
                    return true;
                }
            }
        }
        return false;
    }



    /**
     * Sets V3 tracking fields: main scene MS001, current column and line subject ids (empty
     * without), recommend and trigger scene; screen status only when given.
     */
    public void setTrackInfo(String sub, String from, String recommend, String triggerScene) {
        V3TrackHelper.me.setTrackInfo("main_scene", "MS001");
        V3TrackHelper.me.setTrackInfo("sub_scene", sub);
        V3TrackHelper.me.setTrackInfo("column_id", currentMenuEntry != null ? currentMenuEntry.id : "");
        LineEntry entry = getCurrentLineEntry();
        if (entry == null || entry.blockItem == null) {
            V3TrackHelper.me.setTrackInfo("subject_id", "");
        } else {
            V3TrackHelper.me.setTrackInfo("subject_id", entry.blockItem.sub_id);
        }
        V3TrackHelper.me.setTrackInfo("recommend", recommend);
        if (!TextUtils.isEmpty(from)) V3TrackHelper.me.setTrackInfo("screen_status", from);
        V3TrackHelper.me.setTrackInfo("trigger_scene", triggerScene);
    }


    /**
     * Adapter for a fold menu's sub-titles inside an expanded title; focus on a sub-title applies
     * its theme, records it on the main entry, refreshes content and background, and reports like
     * a title.
     */
    public class FoldTitleAdapter extends ArrayPagerAdapter<MenuEntry>
            implements View.OnClickListener, ViewPager2.FastRebind, View.OnFocusChangeListener {
        public MenuEntry current;
        MenuEntry mainEntry;
        String labelStyle = BusinessConfig.getExtOption("portal.fold.label_style");
        Drawable foldBgFocus;
        Drawable foldBgSelect;
        View foldView;

        /**
         * Starts with the focused fold background on the fold view.
         */
        public FoldTitleAdapter(List<MenuEntry> data, MenuEntry main, TitleItemWrapper foldView, Drawable bgFocus, Drawable bgSelect) {
            Log.d(TAG, "FoldTitleAdapter labelStyle = " + labelStyle + ", foldBgFocus = " + bgFocus);
            this.foldView = foldView;
            this.foldBgFocus = bgFocus;
            this.foldBgSelect = bgSelect;
            foldView.setBackgroundDrawable(bgFocus);
            mainEntry = main;
            setItems(data);
        }


        @Override
        public float getPageWidth(int position) {
            MenuEntry entry = getItem(position);
            return entry.pageWidth;
        }

        @Override
        public View createView(ViewGroup container, int position) {
            TitleItemWrapper view = (TitleItemWrapper) LayoutInflater.from(container.getContext()).inflate(R.layout.portal_item_title, container, false);
            view.setFocusable(true);
            view.setOnClickListener(this);
            view.setOnFocusChangeListener(this);
            return view;
        }

        /**
         * Clicks open the menu when enabled; type 6 asks for the child lock password before column
         * management.
         */
        @Override
        public void onClick(View v) {
            Log.d(TAG, "onClick sPortalEnableMenuOnClick = " + BusinessConfig.sPortalEnableMenuOnClick + ", getTag = " + v.getTag());
            if (!BusinessConfig.sPortalEnableMenuOnClick) return;
            MenuEntry entry = (MenuEntry) v.getTag();

            int position = 0;
            if (menuList != null) {
                position = menuList.indexOf(entry);
            }
            AppICHelper.me.trackMenuClick(entry, position);
            if (entry.type == 6){
                AccountAdminManager.get().verifyChildLockPwd(2, new AccountAdminManager.VerifyResult() {
                    @Override
                    public void onVerifyResult(boolean ret_pwd) {
                        if (!ret_pwd)
                            return;
                        Intent intent = EntryRouter.getHostedEntry(ColumnManagementActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                });
            }else {
                PortalConfig.openMenu(v.getContext(), entry, -1);
            }
        }

        /**
         * Binds a sub-title: hides the corner tag, themes the text, builds backgrounds under label
         * style 1, loads title images (a state list for focus and selected URLs), and sets a
         * FocusConfig once.
         */
        @Override
        public void bindData(View view, int position) {
            TitleItemWrapper host = (TitleItemWrapper) view;
            MenuEntry entry = getItem(position);
            ImageView img = (ImageView) view.findViewById(tvkit.item.R.id.image);
            TextView txt = (TextView) view.findViewById(tvkit.item.R.id.text);
            TextView cornView  = (TextView)view.findViewWithTag("corner_tag");
            if (null != cornView) {
                Log.d(TAG, "FoldTitleAdapter bindData getVisibility = " + cornView.getVisibility());
                if (cornView.getVisibility() == View.VISIBLE) {
                    cornView.setVisibility(View.GONE);
                }
            }
            img.setVisibility(View.INVISIBLE);

            txt.setVisibility(View.VISIBLE);
            ThemeManager.Theme theme = ThemeManager.getFor(entry.label, themeId);
            txt.setTypeface(theme.primaryTypeface, BusinessConfig.sPortalL1TextStyle);
            txt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textFocusZoomStyle == 0 ? theme.getTextFocusZoom(host.hasFocus()) * theme.textDp28_portal_label : theme.textDp28_portal_label);
            txt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.getTextFocusZoom(host.hasFocus()) * theme.textDp28_portal_label);
            host.setLineColor(theme.isImageFocus() ? android.graphics.Color.TRANSPARENT : theme.primaryFocusColor);
            ColorStateList textColor = ResUtils.getColorList(
                    theme.portalL1PrimaryTextFocusColor,
                    theme.portalL1PrimaryTextSelectedColor,
                    theme.portalL1PrimaryTextColor);
            txt.setTextColor(textColor);
            // Label style 1 backgrounds: the entry's focus drawable with a bottom line in the
            // label color or the theme's select image; else underline tag, label_bg tag, rounded
            // theme drawables, or plain background color.
            if (TextUtils.equals("1", labelStyle)) {
                Drawable focus = entry.getFocusDrawable(StbApp.dp2px(22));
                if (focus!=null) {
                    host.setBottomTag(null);
                    Drawable selected = null;
                    if (entry.label != null && !TextUtils.isEmpty(entry.label.portalL1TextColor)) {
                        float strokeWidth = BusinessConfig.getExtNumOption("portal.title.stroke.width", 2).floatValue();
                        int lineGap = BusinessConfig.getExtIntOption("portal.title.bottom.line.gap", 30);
                        int lineStyle = BusinessConfig.getExtIntOption("portal.title.bottom.line.style", 0);
                        Log.d(TAG, "bindData " + entry + ", strokeWidth = " + strokeWidth + ", lineGap = " + lineGap + ", lineStyle = " + lineStyle + " - " + StbApp.dp2px(strokeWidth));
                        selected = new BottomLineDrawable(Color.parseColor(entry.changeColor(entry.label.portalL1TextColor)),
                                StbApp.dp2px(strokeWidth), StbApp.dp2px(lineGap), lineStyle);
                    } else {
                        selected = currentTheme.syncGetImgOrGradient("portal_label_bg_select", currentTheme.getPrimarySelectedDrawable(StbApp.dp2px(22)));
                    }

                    Log.d(TAG, "bindData " + entry + (entry.label != null ? ", portalL1TextColor = " + entry.label.portalL1TextColor : ", entry.label is null") + ", selected = " + selected);
                    Drawable lisb = ResUtils.getDrawableList(
                            focus,
                            selected,
                            new ColorDrawable(0));
                    host.setBackgroundDrawable(lisb);
                }else if (theme.portalL1LabelBottomTag){
                    host.setBackgroundDrawable(null);
                    StaticResources.setTagForHost(theme,"label_underline",host,null);

                } else if (StaticResources.setTagForHost("label_bg",host,"bg")){
                    host.setBackgroundDrawable(null);

                }else if(theme.useRoundedButton){
                    host.setBottomTag(null);
                    Drawable lisb = ResUtils.getDrawableList(
                            currentTheme.syncGetImgOrGradient("portal_label_bg_focus",currentTheme.getPrimaryFocusDrawable(StbApp.dp2px(22))),
                            currentTheme.syncGetImgOrGradient("portal_label_bg_select", currentTheme.getPrimarySelectedDrawable(StbApp.dp2px(22))),
                            new ColorDrawable(0));
                    host.setBackgroundDrawable(lisb);
                }else {
                    host.setBottomTag(null);
                    Drawable lisb = ResUtils.getDrawableList(
                            theme.primaryBgColor,
                            theme.primaryBgColor,
                            0);
                    host.setBackgroundDrawable(lisb);
                }
            }
            String url = entry.getTitleImgUrl();
            if (TextUtils.isEmpty(BusinessConfig.sPortalL1TextTemplate)) {
                txt.setText(entry.name);
            } else {
                StringConfig.setHtmlText(txt, String.format(BusinessConfig.sPortalL1TextTemplate, entry.name));
            }
            boolean hasFocusGif = false;
            if (url != null) {
                txt.setVisibility(View.VISIBLE);
                img.setVisibility(View.VISIBLE);

                String urlFocus = entry.getTitleImgUrl(BusinessConfig.getExtIntOption("title_focus_img_id", 2));
                String urlSelected = entry.getTitleImgUrl(3);
                hasFocusGif = !TextUtils.isEmpty(urlFocus);
                if (TextUtils.isEmpty(urlFocus) && TextUtils.isEmpty(urlSelected)) {
                    BaseImageFetchTask task = imgFetcher.getBaseTask(url);
                    task.setBitmapDensity(getResources().getDisplayMetrics().densityDpi);
                    task.setListener(new ImageFetchListenerExt() {
                        @Override
                        public void onLoadStateChange(int state) {
                            Log.d(TAG, "onLoadStateChange2 state = " + state);
                            if (state == 1) {
                                txt.setVisibility(View.INVISIBLE);
                            }
                        }

                        @Override
                        public void OnComplete(int status) {
                            Log.d(TAG, "OnComplete2 status = " + status);
                            if (status != 0) {
                                txt.setVisibility(View.VISIBLE);
                                img.setVisibility(View.INVISIBLE);
                            } else {
                                Drawable drawable = img.getDrawable();
                                Log.d(TAG, "title img drawable = " + drawable + ", bounds = " + drawable.getBounds() + ", w=" + drawable.getIntrinsicWidth() + ", h=" + drawable.getIntrinsicHeight());

                                txt.setVisibility(View.INVISIBLE);
                            }
                        }
                    });
                    imgFetcher.loadImage(task, img);
                } else {
                    Log.d(TAG, "FoldTitleAdapter focusUrl=" + urlFocus + ", normalUrl=" + url);
                    if (!TextUtils.isEmpty(urlFocus)) {
                        entry.displayType = 1;
                        host.setBottomTag(null);
                        host.setBackgroundDrawable(null);
                    }
                    StateListImageFetchTask task = imgFetcher.getTask();
                    if (!TextUtils.isEmpty(urlFocus))
                        task.addStateUrl(new int[]{android.R.attr.state_focused}, urlFocus);
                    if (!TextUtils.isEmpty(urlSelected))
                        task.addStateUrl(new int[]{android.R.attr.state_selected}, urlSelected);
                    task.addStateUrl(new int[]{}, url);
                    task.setListener(new ImageFetchListener() {
                        @Override
                        public void OnComplete(int status) {
                            Log.d(TAG, "OnComplete status = " + status);
                            if (status != 0) {
                                txt.setVisibility(View.VISIBLE);
                                img.setVisibility(View.INVISIBLE);
                            } else {
                                txt.setVisibility(View.INVISIBLE);
                            }
                        }
                    });
                    imgFetcher.loadImage(task, img);
                }
            } else {
                ImageWorker.releaseImageView(img);
                txt.setVisibility(View.VISIBLE);
            }

            // FocusConfig is set once per view: focus image URLs use rrect_r22_img, and unless
            // style 1 the frame is off.
            if (host.getTag(R.id.tag_focus_type) == null) {
                FocusConfig fConfig = null;
                Log.d(TAG, "bindData hasFocusUrl = " + hasFocusGif + ", entry = " + entry);
                if (hasFocusGif) fConfig = new FocusConfig("rrect_r22_img");
                if (!TextUtils.equals("1", labelStyle)) {
                    if (fConfig == null) fConfig = new FocusConfig("rrect_r22");
                    fConfig.noFocusFrame = true;
                }

                host.setTag(R.id.tag_focus_type, fConfig);
            }

            // Selected when it is the current sub-entry; the last item's right focus points to the
            // title pager id.
            view.setSelected(current == entry);
            view.setTag(entry);
            view.setNextFocusLeftId(position != 0 ? -1 : 0);
            view.setNextFocusRightId(position == getCount() - 1 ? tvkit.item.R.id.title : -1);
        }

        /**
         * Focus gained: theme, backgrounds, TTS, and a new current entry updates the main entry,
         * content and background; focus lost: the fold background becomes selected during key
         * moves, else selection clears. Reports follow the title rules.
         */
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            Log.d(TAG, "FoldTitleAdapter onFocusChange hasFocus = " + hasFocus + ", mainEntry = "
                    + mainEntry + ",isSelected = " + v.isSelected() + ", current = " + getCurrentFocus()
                    + ", keyDownFocus = " + keyDownFocus);
            TitleItemWrapper vv = (TitleItemWrapper) v;
            final MenuEntry entry = (MenuEntry) v.getTag();
            final ThemeManager.Theme info = ThemeManager.getFor(entry.label, MainActivity.this.themeId);
            TextView text = (TextView) vv.findViewById(tvkit.item.R.id.text);
            ImageView imageView = (ImageView) vv.findViewById(tvkit.item.R.id.image);
            text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (textFocusZoomStyle == 0) ? info.getTextFocusZoom(vv.hasFocus()) * info.textDp28_portal_label : info.textDp28_portal_label);
            Drawable bgFocus = null;
            if (hasFocus) {
                currentTheme = info;
                StbApp.sApp.mOpApp.commonOp(147, entry, "fold_title");
                text.setTextColor(entry.getColorList(info));
                if ((entry.displayType != 1) && android.text.TextUtils.equals("1", labelStyle)) {
                    if (null != (bgFocus = entry.getFocusDrawable(StbApp.dp2px(22)))) {
                        vv.setBottomTag(null);
                        Drawable bgSelect = null;
                        if (entry.label == null || android.text.TextUtils.isEmpty(entry.label.portalL1TextColor)) {
                            bgSelect = currentTheme.syncGetImgOrGradient("portal_label_bg_select", currentTheme.getPrimarySelectedDrawable(StbApp.dp2px(22)));
                        } else {// bottom line under the label in the label's own text color
                            float strokeWidth = BusinessConfig.getExtNumOption("portal.title.stroke.width", 2).floatValue();
                            int lineGap = BusinessConfig.getExtIntOption("portal.title.bottom.line.gap", 30);
                            int lineStyle = BusinessConfig.getExtIntOption("portal.title.bottom.line.style", 0);
                            Log.d(TAG, "FoldTitleAdapter onFocusChange " + entry + ", strokeWidth = " + strokeWidth + ", lineGap = " + lineGap + ", lineStyle = " + lineStyle + " - " + StbApp.dp2px(strokeWidth));
                            bgSelect = new BottomLineDrawable(Color.parseColor(entry.changeColor(entry.label.portalL1TextColor)), StbApp.dp2px(strokeWidth), StbApp.dp2px(lineGap), lineStyle);
                        }
                        Log.d(TAG, "FoldTitleAdapter onFocusChange " + entry + ((entry.label != null) ? (", portalL1TextColor = " + entry.label.portalL1TextColor) : ", entry.label is null") + ", selected = " + bgSelect);
                        vv.setBackgroundDrawable(ResUtils.getDrawableList(bgFocus, bgSelect, new ColorDrawable(0)));
                    } else if (info.portalL1LabelBottomTag) {
                        vv.setBackgroundDrawable(null);
                        StaticResources.setTagForHost(info, "label_underline", vv, null);
                    } else if (StaticResources.setTagForHost(info, "label_bg", vv, "bg")) {
                        vv.setBackgroundDrawable(null);
                    } else if (info.useRoundedButton) {
                        vv.setBottomTag(null);
                        vv.setBackgroundDrawable(ResUtils.getDrawableList(currentTheme.syncGetImgOrGradient("portal_label_bg_focus", currentTheme.getPrimaryFocusDrawable(StbApp.dp2px(22))), currentTheme.syncGetImgOrGradient("portal_label_bg_select", currentTheme.getPrimarySelectedDrawable(StbApp.dp2px(22))), new ColorDrawable(0)));
                    } else {
                        vv.setBottomTag(null);
                        vv.setBackgroundDrawable(ResUtils.getDrawableList(info.primaryBgColor, info.primaryBgColor, 0));
                    }
                }
                Log.d(TAG, "FoldTitleAdapter onFocusChange id =" + info.id + ", entry = " + entry.name + "/" + entry.id);
                applyTheme(info);
                if (entry.label != null && !TextUtils.isEmpty(entry.label.tts)) {
                    TalkbackPlayer.sMe.play(entry.label.tts);
                }
                titleWrap.invalidate();
                if (foldView != null) {
                    foldView.setBackgroundDrawable(foldBgFocus);
                }

                if (current == entry) {
                    Log.d(TAG, "FoldTitleAdapter onFocusChange same entry");
                } else {// switched to another second-level entry
                    current = entry;
                    if (foldView != null) {
                        ViewPager2 foldTab = (ViewPager2) foldView.findViewWithTag("fold_pager");
                        Log.d(TAG, "FoldTitleAdapter onFocusChange foldTitle = " + foldTab);
                        if (foldTab != null) {
                            foldTab.postInvalidate();
                            foldTab.rebindDataSet();
                        }
                    }

                    if (mainEntry != null) {
                        // remember the selected fold entry on the main menu entry
                        mainEntry.currentFoldMenuEntry = current;
                        mainEntry.currentFoldLabel = current.label;
                        final PagerAdapter contentAdapter = contentLayout.getAdapter();
                        Log.d(TAG, "FoldTitleAdapter onFocusChange currentFoldMenuEntry = " + mainEntry.currentFoldMenuEntry + ", contentAdapter = " + contentAdapter);
                        if (contentAdapter != null)
                        {
                            contentAdapter.notifyDataSetChanged();
                        }

                        String bgImgUrl = entry.getBgImgUrl();
                        Log.d(TAG, "FoldTitleAdapter onFocusChange bgImgUrl2 = " + bgImgUrl + ", pending = " + pendingCurrentUrl + ",lastBgUrl = " + lastBgUrl);
                        // The background reloads unless the URL equals the pending one; null
                        // always reloads.
                        if (bgImgUrl == null || !android.text.TextUtils.equals(bgImgUrl, pendingCurrentUrl)) {
                            bgImgView.loadForTheme(bgImgUrl, imgFetcher, info, "portal_bg");
                            pendingCurrentUrl = null;
                            if (!android.text.TextUtils.isEmpty(bgImgUrl))
                                lastBgUrl = bgImgUrl;
                            else {
                                lastBgUrl = null;
                            }
                        }
                    }
                }
            } else if (foldView != null) {
                boolean focus = foldView.hasFocus();
                Log.d(TAG, "FoldTitleAdapter onFocusChange focus = " + focus + ", vv.isSelected() = " + vv.isSelected() + ", keyDownFocus = " + keyDownFocus);
                if (vv.isSelected()) {
                    // A key move keeps the sub-entry selected; losing focus otherwise clears it.
                    if (keyDownFocus != null) {
                        foldView.setBackgroundDrawable(foldBgSelect);
                    } else {
                        current = null;
                        vv.setSelected(false);
                    }
                }
            }

            if (!hasFocus) {
                Log.d(TAG, "lose focus fold lastLabelCollected = " + lastLabelCollected + " ,labelToContent = " + labelToContent + " ,entry = " + entry);
                if (MainActivity.this.lastLabelCollected && !MainActivity.this.labelToContent) {
                    Message sendMsg = new Message();
                    sendMsg.obj = entry;
                    sendMsg.arg1 = 1;
                    sendMsg.what = 18;
                    uiHandler.sendMessage(sendMsg);
                }
                return;
            }

            Log.d(TAG, "get focus start collect fold label data");
            lastLabelCollected = false;

            // collect the label data once the focus has stayed long enough
            Message sendMsg = new Message();
            sendMsg.obj = entry;
            sendMsg.arg1 = 0;
            sendMsg.what = 16;
            uiHandler.removeMessages(16);
            uiHandler.sendMessageDelayed(sendMsg, BusinessConfig.sPortalFocusKeepTimes);
            // foldMenuEntry is set 200 ms later.
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    foldMenuEntry = entry;
                }
            }, 200);
        }
    }

    /**
     * Adapter for top-level titles: binds text, images, corner tags and fold pagers; focus expands
     * or folds groups, applies themes, shows popup hints and sends label reports.
     */
    public class TitleAdapter extends ArrayPagerAdapter<MenuEntry> implements View.OnClickListener, ViewPager2.FastRebind, View.OnFocusChangeListener {
        boolean keepFoldMenuExpand = 1 == BusinessConfig.getExtIntOption("portal.keep.fold.menu.expand", 0);//保持自动展开折叠菜单

        public TitleAdapter(List<MenuEntry> items) {
            super();

            setItems(items);
        }

        /**
         * Popup hint state for the focused title; removed on focus loss.
         */
        PopupWindow popupHint = null;
        Runnable popupRunnable;

        Runnable popupDismissRunnable;

        /**
         * Expanded title view; folded again when another title gains focus.
         */
        View foldMenuView;

        Drawable popupDrawable = null;

        /**
         * Binds a title: themed text, optional kept fold, backgrounds, title images with width
         * updates, corner tags, fold pager rebind and FocusConfig.
         */
        @Override
        public void bindData(View portal_item_title, int position) {
            TitleItemWrapper v = (TitleItemWrapper) portal_item_title;
            final MenuEntry entry = getItem(position);
            ImageView magicImg = v.findViewById(tvkit.item.R.id.image);
            final TextView textView = v.findViewById(tvkit.item.R.id.text);
            StbApp.sApp.mOpApp.commonOp(101, portal_item_title, entry, titlePager);

            magicImg.setVisibility(View.INVISIBLE);
            textView.setVisibility(View.INVISIBLE);
            ThemeManager.Theme theme = ThemeManager.getFor(entry.label, themeId);
            textView.setTypeface(theme.primaryTypeface, BusinessConfig.sPortalL1TextStyle);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
                    textFocusZoomStyle == 0 ? theme.getTextFocusZoom(v.hasFocus()) * theme.textDp28_portal_label : theme.textDp28_portal_label);
            v.setLineColor(theme.isImageFocus() ? 0 : theme.primaryFocusColor);
            textView.setTextColor(entry.getColorList(theme));

            // keepExpand entries expand at bind without taking focus.
            if (entry.keepExpand) {
                expandMenuGroup(entry, v);
            }

            boolean hasFocusUrl = false;
            // An expanded entry shows its fold pager, so backgrounds and images are skipped.
            if (!entry.isExpanding) {
                Drawable focus = entry.getFocusDrawable(StbApp.dp2px(22));
                if (focus != null) {
                    v.setBottomTag(null);
                    Drawable selectBg;
                    if (entry.label != null && !TextUtils.isEmpty(entry.label.portalL1TextColor)) {
                        //根据菜单主标题portalL1TextColor的配置，增加下划线
                        float strokeWidth = BusinessConfig.getExtNumOption("portal.title.stroke.width", 2).floatValue();
                        int strokeGap = BusinessConfig.getExtIntOption("portal.title.bottom.line.gap", 30);
                        int lineStyle = BusinessConfig.getExtIntOption("portal.title.bottom.line.style", 0);
                        Log.d(TAG, "bindData " + entry + ", strokeWidth = " + strokeWidth + ", lineGap = " + strokeGap +
                                ", lineStyle = " + lineStyle + " - " + StbApp.dp2px(strokeWidth));
                        selectBg = new BottomLineDrawable(Color.parseColor(entry.changeColor(entry.label.portalL1TextColor)), StbApp.dp2px(strokeWidth), StbApp.dp2px(strokeGap), lineStyle);
                    } else {
                        selectBg = currentTheme.syncGetImgOrGradient("portal_label_bg_select", currentTheme.getPrimarySelectedDrawable(StbApp.dp2px(22)));
                    }
                    Log.d(TAG, "bindData " + entry +
                            (entry.label != null ? ", portalL1TextColor = " + entry.label.portalL1TextColor : ", entry.label is null") +
                            ", selected = " + selectBg);
                    v.setBackgroundDrawable(ResUtils.getDrawableList(focus, selectBg, new ColorDrawable(Color.TRANSPARENT)));
                } else {
                    if (theme.portalL1LabelBottomTag) {
                        v.setBackgroundDrawable(null);
                        StaticResources.setTagForHost(theme, "label_underline", v, null);
                    } else {
                        if (StaticResources.setTagForHost(theme, "label_bg", v, "bg")) {
                            v.setBackgroundDrawable(null);
                        } else {
                            if (theme.useRoundedButton) {
                                v.setBottomTag(null);
                                v.setBackgroundDrawable(ResUtils.getDrawableList(
                                        currentTheme.syncGetImgOrGradient("portal_label_bg_focus", currentTheme.getPrimaryFocusDrawable(StbApp.dp2px(22))),
                                        currentTheme.syncGetImgOrGradient("portal_label_bg_select", currentTheme.getPrimarySelectedDrawable(StbApp.dp2px(22))),
                                        new ColorDrawable(Color.TRANSPARENT)));
                            } else {
                                v.setBottomTag(null);
                                v.setBackgroundDrawable(ResUtils.getDrawableList(currentTheme.primaryBgColor, currentTheme.primaryBgColor, Color.TRANSPARENT));
                            }
                        }
                    }
                }
                String titlImgUrl = entry.getTitleImgUrl();
                if (TextUtils.isEmpty(BusinessConfig.sPortalL1TextTemplate)) {
                    textView.setText(entry.name);
                } else {
                    StringConfig.setHtmlText(textView, String.format(BusinessConfig.sPortalL1TextTemplate, entry.name));
                }
                if (titlImgUrl != null) {
                    Log.d(TAG, "load img for " + entry.name + ": " + titlImgUrl);
                    textView.setVisibility(View.VISIBLE);
                    magicImg.setVisibility(View.VISIBLE);
                    // Image ids: focus from title_focus_img_id (2 by default), selected 3.
                    int imgIdFromOptionKey = BusinessConfig.getExtIntOption("title_focus_img_id", 2);
                    String focusUrl = entry.getTitleImgUrl(imgIdFromOptionKey);
                    String selectUrl = entry.getTitleImgUrl(3);
                    hasFocusUrl = !TextUtils.isEmpty(focusUrl);
                    if (TextUtils.isEmpty(focusUrl) && TextUtils.isEmpty(selectUrl)) {
                        BaseImageFetchTask mTask = imgFetcher.getBaseTask(titlImgUrl);
                        IconTextView.setTaskDensity(mTask, 1920);
                        mTask.setListener(new ImageFetchListenerExt() {
                            @Override
                            public void onLoadStateChange(int state) {
                                Log.d(TAG, "onLoadStateChange state = " + state);
                                if(state==1){
                                    // hide the text while the title image is loading
                                    textView.setVisibility(View.INVISIBLE);
                                    entry.currentDisplayType = 1;
                                }
                            }

                            @Override
                            public void OnComplete(int state) {
                                Log.d(TAG, "OnComplete2 status = " + state + ", isExpanding = " + entry.isExpanding + ", entry = " + entry);
                                if (state != 0) {
                                    textView.setVisibility(entry.isExpanding ? View.INVISIBLE : View.VISIBLE);
                                    magicImg.setVisibility(View.INVISIBLE);
                                    entry.currentDisplayType = 0;
                                } else {
                                    Drawable logo = magicImg.getDrawable();
                                    Log.d(TAG, "title img drawable = " + logo + ", bounds = " + logo.getBounds() + ", w=" + logo.getIntrinsicWidth() + ", h=" + logo.getIntrinsicHeight());

                                    textView.setVisibility(View.INVISIBLE);

                                    magicImg.setVisibility(entry.isExpanding ? View.INVISIBLE : View.VISIBLE);
                                    entry.currentDisplayType = 1;
                                    updatePageWidthByDrawable(entry, magicImg);
                                }
                            }
                        });
                        imgFetcher.loadImage(mTask, magicImg);
                    } else {
                        Log.d(TAG, "focusUrl=" + focusUrl + ", normalUrl=" + titlImgUrl + ",selectUrl = " + selectUrl);
                        if (!TextUtils.isEmpty(focusUrl)) {
                            entry.displayType = 1;
                            v.setBottomTag(null);
                            if (focus == null) {
                                v.setBackgroundDrawable(null);
                            }
                        }
                        StateListImageFetchTask mTask = imgFetcher.getTask();
                        IconTextView.setTaskDensity(mTask, 1920);

                        if (!TextUtils.isEmpty(focusUrl)) {
                            mTask.addStateUrl(new int[]{android.R.attr.state_focused}, focusUrl);
                        }
                        if (!TextUtils.isEmpty(selectUrl)) {
                            mTask.addStateUrl(new int[]{android.R.attr.state_selected}, selectUrl);
                        }

                        // Fold poster style 1 replaces the normal image with the group's poster
                        // when the group's main id matches.
                        if (BusinessConfig.getExtIntOption("fold_title_poster_style", 0) == 1 &&
                                StbApp.root.group_list != null) {
                            for (ProgramTypeGroup ptg : StbApp.root.group_list) {
                                Log.d(TAG, "TitleAdapter: ptg.main_id = " + ptg.main_id + ", entryTag.id = " + entry.id);
                                Log.d(TAG, "TitleAdapter: ptg.poster_list = " + ptg.poster_list);
                                if (ptg.main_id == Long.parseLong(entry.id)) {
                                    if (ptg.poster_list != null) {
                                        String posterUrl = ptg.poster_list.getUrlFull(false, "_1", PosterSizeConfig.map("column_android"));
                                        if (posterUrl != null && !posterUrl.isEmpty())
                                            titlImgUrl = posterUrl;
                                    }
                                }
                            }
                        }
                        mTask.addStateUrl(new int[0], titlImgUrl);
                        mTask.setListener(new ImageFetchListener() {
                            @Override
                            public void OnComplete(int state) {
                                Log.d(TAG, "OnComplete status = " + state + ", isExpanding = " + entry.isExpanding + ", entry = " + entry);
                                if (state != 0) {
                                    textView.setVisibility(entry.isExpanding ? View.INVISIBLE : View.VISIBLE);
                                    magicImg.setVisibility(View.INVISIBLE);
                                    entry.currentDisplayType = 0;
                                } else {
                                    textView.setVisibility(View.INVISIBLE);
                                    magicImg.setVisibility(entry.isExpanding ? View.INVISIBLE : View.VISIBLE);
                                    entry.currentDisplayType = 1;
                                    updatePageWidthByDrawable(entry, magicImg);
                                }
                            }
                        });
                        imgFetcher.loadImage(mTask, magicImg);
                    }
                } else {
                    ImageWorker.releaseImageView(magicImg);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            // Corner tags for positions 1 to 4 go to lt, lb, rt and rb; without tags or a
            // CornerImgTextView the tag hides.
            TextView titleTag = v.findViewWithTag("corner_tag");
            do {
                if (entry == null || entry.label == null || entry.label.tag_list == null ||
                        entry.label.tag_list.size() <= 0 || !(titleTag instanceof CornerImgTextView)) {
                    Log.d(TAG, "no tag " + entry);
                    if (titleTag != null) {
                        titleTag.setVisibility(View.GONE);
                    }
                    break;
                }
                ViewGroup.MarginLayoutParams mp = (ViewGroup.MarginLayoutParams) titleTag.getLayoutParams();
                ThemeManager.ButtonItem menuTagItem = ThemeManager.getButton("portal_menu_tag");
                if (menuTagItem != null) {
                    Log.d(TAG, "bindData margin = " + menuTagItem.margin + ", bounds = " + menuTagItem.bounds);
                    if (menuTagItem.bounds != null) {
                        Log.d(TAG, "bindData width() = " + menuTagItem.bounds.width() + ", height() = " + menuTagItem.bounds.height() + ", right = " + menuTagItem.bounds.right + ", bottom = " + menuTagItem.bounds.bottom);
                        // Negative bounds are layout constants used as is, such as -1 for
                        // MATCH_PARENT; positive sizes are in dp.
                        if (menuTagItem.bounds.right < 0) {
                            mp.width = menuTagItem.bounds.right;
                        } else {
                            mp.width = SysUtils.dp2px(menuTagItem.bounds.width());
                        }
                        if (menuTagItem.bounds.bottom < 0) {
                            mp.height = menuTagItem.bounds.bottom;
                        } else {
                            mp.height = SysUtils.dp2px(menuTagItem.bounds.height());
                        }

                    }
                    if (menuTagItem.margin != null) {
                        ThemeWidgetBuilder.setMargin(mp, menuTagItem.margin);
                    }
                    titleTag.setLayoutParams(mp);
                }
                CornerImgTextView titleText = (CornerImgTextView) titleTag;
                RespTagList.TagItem tagItem = entry.label.getTagItemByPosition(1);
                handleTag(tagItem, titleText, "lt", theme);
                tagItem = entry.label.getTagItemByPosition(2);
                handleTag(tagItem, titleText, "lb", theme);
                tagItem = entry.label.getTagItemByPosition(3);
                handleTag(tagItem, titleText, "rt", theme);
                tagItem = entry.label.getTagItemByPosition(4);
                handleTag(tagItem, titleText, "rb", theme);
                titleText.setVisibility(View.VISIBLE);
            } while (false);

            ViewPager2 foldTitle = v.findViewWithTag("fold_pager");
            if (foldTitle != null && foldTitle.getVisibility() == View.VISIBLE) {
                Log.d(TAG, "foldTitle.rebindDataSet");
                foldTitle.rebindDataSet();
            }

            // Titles with a focus image use rrect_r22_img frames.
            v.setTag(R.id.tag_focus_type, hasFocusUrl ? new FocusConfig("rrect_r22_img") : null);
            portal_item_title.setTag(entry);
            portal_item_title.setNextFocusLeftId(position == 0 ? 0 : -1);
            portal_item_title.setNextFocusRightId(position == getCount() - 1 ? tvkit.item.R.id.title : -1);
        }

        /**
         * For marginandroid -2 the title width follows the loaded image once: 300 px at density
         * 1.5 is 200 dp, over a 1000 dp strip a pageWidth of 0.2; the adapter then re-lays out.
         */
        private void updatePageWidthByDrawable(MenuEntry entry, ImageView magicImg) {
            Log.d(TAG, "updatePageWidthByDrawable entry = " + entry +
                    ", hasCalcPageWidthByDrawable = " + entry.hasCalcPageWidthByDrawable +
                    (entry.label != null ? ", marginandroid = " + entry.label.marginandroid : "entry.label is null") +
                    ", pageWidth = " + entry.pageWidth);
            magicImg.setScaleType((entry.label != null && entry.label.marginandroid == -2) ? ImageView.ScaleType.FIT_XY : ImageView.ScaleType.FIT_CENTER);
            if (entry.label != null && entry.label.marginandroid == -2 && !entry.hasCalcPageWidthByDrawable) {
                entry.hasCalcPageWidthByDrawable = true;
                Drawable drawable = magicImg.getDrawable();
                int width;
                if (drawable != null) {
                    width = drawable.getIntrinsicWidth();
                } else {
                    width = -1;
                }
                Log.d(TAG, "updatePageWidthByDrawable intrinsicWidth = " + width);
                if (width > 0) {
                    float density = getResources().getDisplayMetrics().density;
                    entry.pageWidth = width / density / getTitleWidth();
                    Log.d(TAG, "updatePageWidthByDrawable new pageWidth = " + entry.pageWidth + ",entry = " + entry + ",density = " + density);
                    notifyDataSetChanged();
                }
            }
        }

        /**
         * Loads a tag image into a corner slot unless already loaded; a missing tag clears the
         * slot.
         */
        private void handleTag(RespTagList.TagItem tagItem, CornerImgTextView titleText, String position, ThemeManager.Theme theme) {
            Log.d(TAG, "handleTag drawableType = " + position + ", tagItem = " + tagItem);
            if (tagItem != null) {
                Drawable drawable = titleText.getDrawable(position);
                if (!ImageWorker.isLoadedDrawable(drawable)) {
                    StaticResources.checkPosterList(tagItem);
                    String hole = !TextUtils.isEmpty(tagItem.corner_mark_image) ? tagItem.corner_mark_image : tagItem.poster_list.getUrl(true, new String[]{PosterSizeConfig.map("android")});
                    BaseImageFetchTask mTask = imgFetcher.getBaseTask(hole);
                    IconTextView.setTaskDensity(mTask, 1920);
                    mTask.setDrawableHostType(position);
                    imgFetcher.loadDrawable(mTask, titleText);
                }
            } else {
                titleText.setDrawable( position,null);
            }
        }

        /**
         * Releases title images and corner drawables as views leave.
         */
        @Override
        protected void onViewDetached(View view) {
            Log.d(TAG, "onViewDetached getParent = " + view.getParent() + ", view = " + view);
            ImageView menuTagImg = view.findViewById(tvkit.item.R.id.image);
            ImageFetcher.releaseImageView(menuTagImg);
            TextView titleTag = view.findViewWithTag("corner_tag");
            if (titleTag instanceof CornerImgTextView) {
                CornerImgTextView titleText = (CornerImgTextView) titleTag;
                ImageWorker.releaseDrawableHost(titleText, "lt");
                ImageWorker.releaseDrawableHost(titleText, "lb");
                ImageWorker.releaseDrawableHost(titleText, "rt");
                ImageWorker.releaseDrawableHost(titleText, "rb");
            }
            super.onViewDetached(view);
        }

        @Override
        public View createView(ViewGroup parent, int viewType) {
            TitleItemWrapper v = (TitleItemWrapper) LayoutInflater.from(parent.getContext()).inflate(R.layout.portal_item_title, parent, false);
            v.setFocusable(true);
            v.setFocusableInTouchMode(true);
            v.setOnClickListener(this);
            v.setOnFocusChangeListener(this);
            return v;
        }

        /**
         * Expanded or kept fold menus use the fold width.
         */
        @Override
        public float getPageWidth(int position) {
            MenuEntry entry = getItem(position);
            if (entry.keepExpand && entry.isFoldMenu && entry.foldPageWidth > 0) {
                return entry.foldPageWidth;
            } else if (entry.isExpanding && entry.foldPageWidth > 0) {
                return entry.foldPageWidth;
            } else {
                return entry.pageWidth;
            }
        }

        /**
         * Clicks open the menu when enabled; management (type 6) asks for the child lock password
         * only when the login's nick name matches a fixed value.
         */
        @Override
        public void onClick(View v) {
            if (!BusinessConfig.sPortalEnableMenuOnClick)
                return;
            MenuEntry entry = (MenuEntry) v.getTag();
            int position = menuList == null ? 0 : menuList.indexOf(entry);
            AppICHelper.me.trackMenuClick(entry, position);
            if (entry.type == 6) {
                if (StbApp.currentLogin.nick_name.equals("儿童")) {
                    AccountAdminManager.get().verifyChildLockPwd(2, new AccountAdminManager.VerifyResult() {
                        @Override
                        public void onVerifyResult(boolean result) {
                            if (!result) return;
                            Intent intent = EntryRouter.getHostedEntry(ColumnManagementActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                    });
                }
            } else {
                PortalConfig.openMenu(v.getContext(), entry, -1L);
            }
        }

        /**
         * Focus gain: fold the other group, expand this one or focus its kept fold pager, close
         * the user list, style and theme, speak TTS, show the hint and return to top. Focus loss:
         * fold and dismiss the hint. Non-fold entries start or end label reports.
         */
        @Override
        public void onFocusChange(View anchorView, boolean hasFocus) {
            TitleItemWrapper titleItemWrapper = (TitleItemWrapper) anchorView;
            final MenuEntry entry = (MenuEntry) titleItemWrapper.getTag();
            ThemeManager.Theme theme = ThemeManager.getFor(entry.label, themeId);
            TextView tv = (TextView) titleItemWrapper.findViewById(tvkit.item.R.id.text);
            ImageView iv = (ImageView) titleItemWrapper.findViewById(tvkit.item.R.id.image);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
                    textFocusZoomStyle == 0 ? theme.getTextFocusZoom(titleItemWrapper.hasFocus()) * theme.textDp28_portal_label : theme.textDp28_portal_label);
            if (hasFocus) {
                Log.d(TAG, "onFocusChange = " + foldMenuView + ", keepFoldMenuExpand = " + keepFoldMenuExpand + ", keepExpand = " + entry.keepExpand + ", v = " + titleItemWrapper);
                boolean invalided = false;
                if(foldMenuGroup(titleItemWrapper)) {
                    invalided = true;
                }
                if(!entry.keepExpand) {
                    if(expandMenuGroup(entry, titleItemWrapper)) {
                        invalided = true;
                    }
                } else {
                    ViewPager2 foldTitle = (ViewPager2) titleItemWrapper.findViewWithTag("fold_pager");
                    Log.d(TAG, "onFocusChange foldTitle = " + foldTitle + ", entry.isExpanding = " + entry.isExpanding);
                    // With looping and no key focus, a fold to the right of the current title
                    // starts at its first sub-title, one to the left at its last.
                    if (foldTitle != null && entry.isExpanding) {
                        if(BusinessConfig.sPortalL1ArrowLoop && keyDownFocus == null) {
                            int position = 0;
                            if(currentMenuEntry != null) {
                                int pos1 = menuList.indexOf(currentMenuEntry);
                                int pos2 = menuList.indexOf(entry);
                                position = pos2 > pos1 ? 0 : foldTitle.getAdapter().getCount() - 1;
                            }
                            foldTitle.setCurrentItem(position);
                        }
                        foldTitle.requestFocus();
                    }
                }
                if(invalided) {
                    notifyDataSetChanged();
                }
                if(topUserList.getVisibility() == View.VISIBLE) {
                    toggleTopUserList(false);
                }

                currentTheme = theme;
                tv.setTextColor(entry.getColorList(theme));
                if (entry.displayType != 1 && !entry.isExpanding) {
                    Drawable bg = entry.getFocusDrawable(StbApp.dp2px(22));
                    if (bg != null) {
                        titleItemWrapper.setBottomTag(null);
                        Drawable bgSelected;
                        if(entry.label != null && !TextUtils.isEmpty(entry.label.portalL1TextColor)) {
                            Number widthValue = BusinessConfig.getExtNumOption("portal.title.stroke.width", 2);
                            float strokeWidth = widthValue.floatValue();
                            int bottomLineGap = BusinessConfig.getExtIntOption("portal.title.bottom.line.gap", 30);
                            int lineStyle = BusinessConfig.getExtIntOption("portal.title.bottom.line.style", 0);
                            Log.d(TAG, "onFocusChange " + entry + ", strokeWidth = " + strokeWidth + ", lineGap = " + bottomLineGap + ", lineStyle = " + lineStyle + " - " + StbApp.dp2px(strokeWidth));
                            bgSelected = new BottomLineDrawable(Color.parseColor(entry.changeColor(entry.label.portalL1TextColor)),
                                    StbApp.dp2px(strokeWidth),
                                    StbApp.dp2px(bottomLineGap),
                                    lineStyle);
                        } else {
                            bgSelected = currentTheme.syncGetImgOrGradient("portal_label_bg_select", currentTheme.getPrimarySelectedDrawable(StbApp.dp2px(22)));
                        }
                        Log.d(TAG, "onFocusChange " + entry + (entry.label != null ? ", portalL1TextColor = " + entry.label.portalL1TextColor : ", entry.label is null") + ", selected = " + bgSelected);
                        titleItemWrapper.setBackgroundDrawable(ResUtils.getDrawableList(
                            bg,
                            bgSelected,
                            new ColorDrawable(Color.TRANSPARENT)));
                    } else if(theme.portalL1LabelBottomTag) {
                        titleItemWrapper.setBackgroundDrawable(null);
                        StaticResources.setTagForHost(theme, "label_underline", titleItemWrapper, null);
                    } else if(StaticResources.setTagForHost(theme, "label_bg", titleItemWrapper, "bg")) {
                        titleItemWrapper.setBackgroundDrawable(null);
                    } else if(theme.useRoundedButton) {
                        titleItemWrapper.setBottomTag(null);
                        titleItemWrapper.setBackgroundDrawable(ResUtils.getDrawableList(
                                currentTheme.syncGetImgOrGradient("portal_label_bg_focus", currentTheme.getPrimaryFocusDrawable(StbApp.dp2px(22))),
                                currentTheme.syncGetImgOrGradient("portal_label_bg_select", currentTheme.getPrimarySelectedDrawable(StbApp.dp2px(22))),
                                new ColorDrawable(Color.TRANSPARENT)));
                    } else {
                        titleItemWrapper.setBottomTag(null);
                        titleItemWrapper.setBackgroundDrawable(ResUtils.getDrawableList(theme.primaryBgColor, theme.primaryBgColor, Color.TRANSPARENT));
                    }
                }
                Log.d(TAG, "onFocusChange id =" + theme.id + ", entry = " + entry.name + "/" + entry.id);
                applyTheme(theme);
                if (entry.label != null && !TextUtils.isEmpty(entry.label.tts)) {
                    TalkbackPlayer.sMe.play(entry.label.tts);
                }
                titleWrap.invalidate();
                removePopupRunnable();
                // A title not yet laid out waits 100 ms for its hint.
                if (anchorView.getHeight() == 0) {
                    final ThemeManager.Theme finalTheme = theme;
                    uiHandler.postDelayed(popupRunnable = new Runnable() {
                        @Override
                        public void run() {
                            showPopupHint(anchorView, entry, finalTheme);
                        }
                    }, 100);
                } else {
                    showPopupHint(anchorView, entry, theme);
                }
                if (!isTop) {
                    onContentReachTop(true);
                }
            } else {
                foldMenuGroup(titleItemWrapper);
                titleWrap.postInvalidate();
                removePopupRunnable();
                if (popupHint != null) {
                    popupHint.dismiss();
                    popupHint = null;
                }
                if(popupDrawable != null) {
                    popupDrawable.setCallback(null);
                    ImageWorker.reuseBitmap(popupDrawable);
                    popupDrawable = null;
                }
            }
            if (mLastSelected != null) {
                mLastSelected.invalidate();
            }
            Log.d(TAG, "onFocusChange lastLabelCollected = " + lastLabelCollected);
            if (!entry.isFoldMenu) {
                if (hasFocus) {
                    Log.d(TAG, "get focus start collect label data");
                    foldMenuEntry = null;
                    lastLabelCollected = false;
                    uiHandler.removeMessages(16);
                    Message msg = new Message();
                    msg.obj = entry;
                    msg.arg1 = 0;
                    msg.what = 16;
                    uiHandler.sendMessageDelayed(msg, BusinessConfig.sPortalFocusKeepTimes);
                } else {
                    Log.d(TAG, "lose focus lastLabelCollected = " + lastLabelCollected);
                    if(lastLabelCollected && !labelToContent) {
                        Message msg = new Message();
                        msg.obj = entry;
                        msg.arg1 = 1;
                        msg.what = 18;
                        uiHandler.sendMessage(msg);
                    }
                }
            }
        }

        private void removePopupRunnable() {
            if (popupRunnable != null) {
                uiHandler.removeCallbacks(popupRunnable);
                popupRunnable = null;
            }
            if (popupDismissRunnable != null) {
                uiHandler.removeCallbacks(popupDismissRunnable);
                popupDismissRunnable = null;
            }
        }

        /**
         * Hint image by theme: the management hint at the right, or portal_column_hint_<id> with
         * margin offsets and gravity; auto-dismiss after portal.column.hint.duration seconds when
         * positive.
         */
        private void showPopupHint(View anchorView, MenuEntry entry, ThemeManager.Theme theme) {
            ThemeManager.ImageItem item;
            Drawable hint;
            ImageView imageView;
            if (entry.type == 6) {
                item = theme.getImgFile("portal_column_mgnt_hint");
                if (item != null) {
                    hint = theme.syncGetImageItem(item);
                    imageView = new ImageView(anchorView.getContext());
                    imageView.setImageDrawable(hint);
                    popupDrawable = hint;
                    popupHint = new PopupWindow(imageView, hint.getIntrinsicWidth(), hint.getIntrinsicHeight());
                    popupHint.showAsDropDown(anchorView, SysUtils.dp2px(15), -anchorView.getHeight() - SysUtils.dp2px(20), Gravity.RIGHT);
                }
            } else {
                item = theme.getImgFile("portal_column_hint_" + entry.id);
                if (item != null) {
                    hint = theme.syncGetImageItem(item);
                    imageView = new ImageView(anchorView.getContext());
                    imageView.setImageDrawable(hint);
                    popupDrawable = hint;
                    popupHint = new PopupWindow(imageView, hint.getIntrinsicWidth(), hint.getIntrinsicHeight());
                    int x = 0;
                    int y = -anchorView.getHeight();
                    if (item.margin != null) {
                        x += SysUtils.dp2px(item.margin.left);
                        y += SysUtils.dp2px(item.margin.top);
                    }
                    popupHint.showAsDropDown(anchorView, x, y, item.gravity);
                }
            }
            Number durationValue = BusinessConfig.getExtNumOption("portal.column.hint.duration", -1);
            long duration = durationValue.longValue();
            Log.d(TAG, "showPopupHint hintDuration = " + duration + (popupHint != null ? ", isShowing = " + popupHint.isShowing() : ", popupHint is null"));
            if (popupHint != null && popupHint.isShowing() && duration > 0) {
                uiHandler.postDelayed(popupDismissRunnable = new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "showPopupHint delay dismiss");
                        if (popupHint != null) {
                            popupHint.dismiss();
                            popupHint = null;
                        }
                    }
                }, duration * 1000);
            }
        }

        /**
         * Folds the previously expanded title unless it is the given view, restoring its text or
         * image; returns true when views changed.
         */
        private boolean foldMenuGroup(TitleItemWrapper titleItemWrapper) {
            boolean invalided = false;
            if (foldMenuView != null && foldMenuView != titleItemWrapper) {
                MenuEntry entryTag = (MenuEntry) foldMenuView.getTag();
                Log.d(TAG, "foldMenuGroup " + (entryTag == null ? "entryTag is null" : "entryTag = " + entryTag + ", isFoldMenu = " + entryTag.isFoldMenu));
                if (entryTag.isFoldMenu && entryTag.foldMenuEntries != null && entryTag.foldMenuEntries.size() > 0) {
                    ViewPager2 foldTitle = (ViewPager2) foldMenuView.findViewWithTag("fold_pager");
                    TextView tv = (TextView) foldMenuView.findViewById(tvkit.item.R.id.text);
                    ImageView iv = (ImageView) foldMenuView.findViewById(tvkit.item.R.id.image);
                    foldTitle.setVisibility(View.GONE);
                    Log.d(TAG, "foldMenuGroup currentDisplayType = " + entryTag.currentDisplayType);
                    if(entryTag.currentDisplayType == 0) {
                        tv.setVisibility(View.VISIBLE);
                    } else {
                        iv.setVisibility(View.VISIBLE);
                        int style = BusinessConfig.getExtIntOption("fold_title_poster_style", 0);
                        if(style == 1 && StbApp.root.group_list != null) {
                            for (ProgramTypeGroup group : StbApp.root.group_list) {
                                Log.d(TAG, "foldMenuGroup: ptg.main_id = " + group.main_id + ", entryTag.id = " + entryTag.id);
                                Log.d(TAG, "foldMenuGroup: ptg.poster_list = " + group.poster_list);
                                if (group.main_id == Long.parseLong(entryTag.id) && group.poster_list != null) {
                                    String url = group.poster_list.getUrlFull(false, "_1", PosterSizeConfig.map("column_android"));
                                    if (url != null && !url.isEmpty()) {
                                        StateListImageFetchTask task = imgFetcher.getTask();
                                        IconTextView.setTaskDensity(task, 1920);
                                        task.addStateUrl(new int[]{}, url);
                                        imgFetcher.loadImage(task, iv);
                                    }
                                }
                            }
                        }
                    }
                    Log.d(TAG, "foldMenuGroup getVisibility =" + tv.getVisibility() + ", entry = " + entryTag.name + "/" + foldTitle.getVisibility() + ", image.getVisibility = " + iv.getVisibility());
                    entryTag.isExpanding = false;
                    foldTitle.setCurrentItem(0);
                    foldMenuView.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    invalided = true;
                }
                foldMenuView = null;
            }
            return invalided;
        }

        /**
         * Expands a fold entry: creates the fold pager adapter once, with sub widths relative to
         * the fold width and fold backgrounds, optional group poster backgrounds, then hides the
         * title text and image.
         */
        private boolean expandMenuGroup(final MenuEntry entry, TitleItemWrapper titleItemWrapper) {
            boolean invalided = false;
            if (entry.isFoldMenu && entry.foldMenuEntries != null && entry.foldMenuEntries.size() > 0) {
                TextView tv = (TextView) titleItemWrapper.findViewById(tvkit.item.R.id.text);
                ImageView iv = (ImageView) titleItemWrapper.findViewById(tvkit.item.R.id.image);
                final ViewPager2 foldTitle = (ViewPager2) titleItemWrapper.findViewWithTag("fold_pager");
                if (foldTitle != null) {
                    Log.d(TAG, "expandMenuGroup setFoldTitleAdapter");
                    FoldTitleAdapter adapter = (FoldTitleAdapter) foldTitle.getAdapter();
                    if (adapter == null) {
                        Log.d(TAG, "expandMenuGroup foldWidth1 = " + entry.foldWidth);
                        for (MenuEntry menuEntry : entry.foldMenuEntries) {
                            // Sub-title widths are fractions of the fold width, not of the strip.
                            menuEntry = calcWidth(menuEntry, entry.foldWidth);
                            Log.d(TAG, "expandMenuGroup pageWidth = " + menuEntry.pageWidth + ", name = " + menuEntry.name);
                        }

                        Drawable foldBgFocus = getFoldMenuBg(entry, currentTheme, "portal_fold_label_bg_focus");
                        Drawable foldBgSelect = getFoldMenuBg(entry, currentTheme, "portal_fold_label_bg_select");
                        final FoldTitleAdapter adt = new FoldTitleAdapter(entry.foldMenuEntries, entry, titleItemWrapper, foldBgFocus, foldBgSelect);
                        int style = BusinessConfig.getExtIntOption("portal_fold_label_bg_style", 0);
                        if (style == 1 && StbApp.root.group_list != null && !StbApp.root.group_list.isEmpty()) {
                            for (ProgramTypeGroup ptg : StbApp.root.group_list) {
                                List<String> labelList = ptg.getLabelList();
                                if(labelList == null || labelList.isEmpty()) {
                                    Log.d(TAG, "expandMenuGroup labelList is empty group_name = " + ptg.group_name + ", ptg.main_id = " + ptg.main_id);
                                    continue;
                                }
                                Log.d(TAG, "expandMenuGroup main_id = " + ptg.main_id + ", id = " + entry.id + ", poster_list = " + ptg.poster_list);
                                // a group matches by its main id, or, without one, by its first label
                                if (ptg.poster_list != null && (ptg.main_id == Long.parseLong(entry.id) || (ptg.main_id == 0 && TextUtils.equals(ptg.getLabelList().get(0), String.valueOf(entry.id))))) {
                                    String foldBgUrl = ptg.poster_list.getUrlFull(false, "_1", PosterSizeConfig.map("column_android"));
                                    Drawable foldBgFocus1 = currentTheme.getDrawable(String.valueOf(entry.id));
                                    Log.d(TAG, "expandMenuGroup foldBgUrl = " + foldBgUrl + ", foldBgFocus = " + foldBgFocus1);
                                    if (foldBgFocus1 != null) {
                                        titleItemWrapper.setBackgroundDrawable(foldBgFocus1);
                                        adt.foldBgFocus = foldBgFocus1;
                                        adt.foldBgSelect = foldBgFocus1;
                                        break;
                                    }
                                    if(!TextUtils.isEmpty(foldBgUrl)) {
                                        BaseImageFetchTask task = ThemeManager.sImageFetcher.getBaseTask(foldBgUrl);
                                        task.setDrawableHostType(String.valueOf(entry.id));
                                        IconTextView.setTaskDensity(task, 1920);
                                        ImageFetchListener listener = new ImageFetchListener() {
                                            @Override
                                            public void OnComplete(int rst) {
                                                Log.d(TAG, "expandMenuGroup OnComplete main_id = " + ptg.main_id + ", id = " + entry.id + ", status = " + rst);
                                                if (rst == 0) {
                                                    Drawable bg = task.getDrawable(currentTheme);
                                                    Log.d(TAG, "expandMenuGroup OnComplete bg = " + bg + ", id = " + entry.id);
                                                    if (bg != null) {
                                                        titleItemWrapper.setBackgroundDrawable(bg);
                                                        adt.foldBgFocus = bg;
                                                        adt.foldBgSelect = bg;
                                                    }
                                                }
                                            }
                                        };
                                        task.setListener(listener);
                                        ThemeManager.sImageFetcher.loadDrawable(task, currentTheme);
                                    }
                                    break;
                                }
                            }
                        }
                        foldTitle.setFocusItemOffset(-3);
                        foldTitle.setAdapter(adt);
                    }
                }
                foldTitle.setVisibility(View.VISIBLE);
                tv.setVisibility(View.INVISIBLE);
                iv.setVisibility(View.INVISIBLE);
                // Only non-kept groups become foldMenuView and take focus.
                if(!entry.keepExpand) {
                    foldMenuView = titleItemWrapper;
                    foldTitle.requestFocus();
                }
                entry.isExpanding = true;
                titleItemWrapper.setBottomTag(null);
                invalided = true;

                int style = BusinessConfig.getExtIntOption("fold_title_poster_style", 0);
                if(style == 1) {
                    StateListImageFetchTask task = imgFetcher.getTask();
                    String titlImgUrl = entry.getTitleImgUrl();
                    task.addStateUrl(new int[]{}, titlImgUrl);
                    imgFetcher.loadImage(task, iv);
                }
            }
            return invalided;
        }

		// Looks up the background by theme and entry, then by entry, then by key alone
		private Drawable getFoldMenuBg(MenuEntry entry, ThemeManager.Theme theme, String rendundBtnIconBgKey) {
			// Example: theme blue and entry 12 try blue_12_<key>, then 12_<key>, then <key>.
			String bgKey = theme.id + "_" + entry.id + "_" + rendundBtnIconBgKey;
			Drawable drawable = theme.syncGetImgOrGradient(bgKey);
			if (drawable != null) {
				return drawable;
			}
			bgKey = entry.id + "_" + rendundBtnIconBgKey;
			drawable = theme.syncGetImgOrGradient(bgKey);
			if (drawable != null) {
				return drawable;
			}
			return theme.syncGetImgOrGradient(rendundBtnIconBgKey);
		}
    }

    /**
     * User entry for adding a member, showing only an icon.
     */
    public static class SpecialExtUserAction extends User {
        public SpecialExtUserAction(String userName, long userId, Drawable userIconDrawable) {
            this(userName, userId, userIconDrawable, null, null);
        }

        public SpecialExtUserAction(String userName, long userId, Drawable userIconDrawable, ThemeManager.ImageItem pwdInput, String focusTint) {
            user_name = userName;
            user_id = userId;
            this._iconDrawable = userIconDrawable;
        }

        public transient Drawable _iconDrawable;
    }

	/**
	 * Content pages, one per menu entry; fragment ids repeat modulo the list size.
	 */
	class ContentAdapter extends FragmentPagerAdapter {
		public ContentAdapter() {
			super(MainActivity.this);
		}

		@Override
		public Object getItem(int position) {
			MenuEntry entry = menuList.get(position % getRealCount());
			// Label portals create new fragments; the default home reuses cached ones.
			if (!isDefaultHome) {
				return FragmentFactory.createFragment(entry);
			}
			return FragmentFactory.getFragment(entry);
		}

		@Override
		public long getItemId(int position) {
			if (getRealCount() > 0) {
				return super.getItemId(position) % getRealCount();
			}
			return position;
		}

		public int getRealCount() {
			return menuList.size();
		}

		@Override
		public int getCount() {
			int size = getRealCount();
			return size;
		}

		/**
		 * Updates the current entry's content height in dp from the fixed page height (648 dp by
		 * default) and forces a rebuild of fold pages belonging to the current title's group.
		 */
		@Override
		public int getItemPosition(Object object) {
			Log.d(TAG, "getItemPosition object = " + object);
			int position = titlePager.getCurrentItem();
			MenuEntry currentMenu = menuList.get(position % menuList.size());
			currentMenu.contentHeight = (int) (contentLayout.mChildFixedHeight / getResources().getDisplayMetrics().density);
			Log.d(TAG, "getItemPosition contentHeight = " + currentMenu.contentHeight);

			if (object instanceof FragmentFactory.IPortalFragment) {
				FragmentFactory.IPortalFragment fragment = (FragmentFactory.IPortalFragment) object;
				MenuEntry entry = fragment.getMenuEntry();
				int index = findMenuEntry(currentMenu, entry);
				Log.d(TAG, "getItemPosition entry = " + entry + ", isFoldMenu = " + entry.isFoldMenu + ", currentMenu = "
						+ currentMenu + ", index = " + index + ", position = " + position);
				if (entry.isFoldMenu && index != -1) {
					// POSITION_NONE: the page is rebuilt
					return -2;
				}
			}
			return super.getItemPosition(object);
		}

		int findMenuEntry(MenuEntry currentMenu, MenuEntry target) {
			if (currentMenu != null && currentMenu.foldMenuEntries != null) {
				for (int i = 0; i < currentMenu.foldMenuEntries.size(); i++) {
					MenuEntry menuEntry = currentMenu.foldMenuEntries.get(i);
					if (TextUtils.equals(menuEntry.id, target.id)
							&& TextUtils.equals(menuEntry.name, target.name)) {
						return i;
					}
				}
			}
			return -1;
		}
	}

	/**
	 * Top user list adapter showing one line from offset; arrows scroll by one at the edges.
	 */
	public class TopUserListAdapter extends FlowAdapterLayout.FlowAdapter implements View.OnClickListener,
			WeightGridLayout.OnUnhandledFocusDirectionListener {
		List<User> items;
		int offset = 0;

		public TopUserListAdapter(List<User> list) {
			items = list;
			allowLastHalfDisplayedChild = true;
		}

		@Override
		public int getMaxLines() {
			return 1;
		}

		public void setOffset(int offset) {
			if (this.offset != offset) {
				this.offset = offset;
				notifyDataSetChanged();
			}
		}

		/**
		 * Line height from the image-focus or normal configuration.
		 */
		@Override
		public int getLineHeight() {
			ThemeManager.Theme theme;
			if (lastTheme != null) {
				theme = lastTheme;
			} else {
				theme = ThemeManager.mainTheme;
			}
			boolean isImageFocus = theme.isImageFocus() && !theme.noFocusFrameForText;
			return StbApp.dp2px(isImageFocus ? BusinessConfig.sPortalTopUserListImageFocusLineHeight
					: BusinessConfig.sPortalTopUserListLineHeight);
		}

		@Override
		public int getCount() {
			return items.size() - offset;
		}

		int getRealCount() {
			return items.size();
		}

		@Override
		public User getItem(int position) {
			return items.get(offset + position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public int getXSpace() {
			return StbApp.dp2px(BusinessConfig.sPortalTopUserListXSpace);
		}

		/**
		 * Binds a user view: themed text, background unless operator hook 87 customises it, and
		 * icon and name by entry kind.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final View finalView;
			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.portal_item_user_lite, null);
			}
			User data = getItem(position);
			final TextView textview = (TextView) convertView.findViewById(R.id.name);
			ImageView icon = (ImageView) convertView.findViewById(tvkit.item.R.id.icon);

			ThemeManager.Theme theme;
			if (lastTheme != null) {
				theme = lastTheme;
			} else {
				theme = ThemeManager.mainTheme;
			}
			if (!BusinessConfig.sPortalIsShowUserIcon) {
				icon.setVisibility(View.GONE);
			} else {
				icon.setVisibility(View.VISIBLE);
				if (icon instanceof RoundedImageView) {
					((RoundedImageView) icon).setRadius(SysUtils.dp2px(BusinessConfig.sPortalUserIconCorner));
				}
			}

			textview.setTextColor(ResUtils.getColorList(theme.primaryTextFocusColor, theme.primaryTextColor));
			textview.setTypeface(theme.primaryTypeface);
			textview.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.textDp24);

			ThemeManager.ButtonItem button = ThemeManager.getButton("portal_top_user");
			if (button != null) {
				ThemeWidgetBuilder.setTextStyle(theme, button, textview);
				ThemeWidgetBuilder.setPadding(textview, button);
			}

			finalView = convertView;

			// A non-null result means the item view was already customised elsewhere
			Object ext_data = StbApp.sApp.mOpApp.commonOp(87, this, convertView, position);
			if (ext_data == null) {
				if (theme.portalSearchFocusId != null) {
					StaticResources.setTagForHost("top_btn_bg", new IDrawableHost() {

						@Override
						public Drawable getDrawable(String tag) {
							return null;
						}

						@Override
						public void setDrawable(String tag, Drawable drawable) {
							if (drawable != null) {
								finalView.setBackgroundDrawable(ResUtils.getDrawableList(new ColorDrawable(0),
										StaticResources.clone(drawable)));
							} else {
								finalView.setBackgroundDrawable(null);
							}
						}

						@Override
						public Resources getResources() {
							return null;
						}

					}, null);
				} else {
					convertView.setBackgroundDrawable(ResUtils.getDrawableList(theme.getPrimaryFocusDrawable(0),
							new ColorDrawable(0)));
				}
			}

			if (data instanceof ExtUser) {
				ExtUser extUser = (ExtUser) data;
				if (extUser.icon_url != null) {
					imgFetcher.loadImage(data.icon_url.get("140x140"), icon);
				} else {
					icon.setImageDrawable(extUser._drawable);
				}
				textview.setText(data.getDisplayName(BusinessConfig.sUserDisplayName));
			} else if (data instanceof SpecialExtUserAction) {
				SpecialExtUserAction extUser = (SpecialExtUserAction) data;
				icon.setImageDrawable(extUser._iconDrawable);
				textview.setText("新建成员");
			} else if (data.user_id == -2) {
				icon.setImageDrawable(StaticResources.buildIcon(32, 32, Color.parseColor("#FFFFFF"), 30,
						getString(R.string.iconfont_qr_scan), Color.parseColor("#78aa46")));
				textview.setText(StringConfig.sPortalCode);
			} else if (data._iconTagOverride != null) {
				StaticResources.setTagForView(data._iconTagOverride, icon);
				textview.setText("个人中心");
			} else if (data._iconOverride != null) {
				icon.setImageDrawable(data._iconOverride);
				textview.setText("个人中心");
			} else {
				if (data.icon_url != null) {
					imgFetcher.loadImage(data.icon_url.get("140x140"), icon);
				} else {
					ImageWorker.releaseImageView(icon);
				}
				Object nameOverride = StbApp.sApp.mOpApp.commonOp(53, data);
				if (nameOverride == null) {
					textview.setText(data.getDisplayName(BusinessConfig.sUserDisplayName));
				} else {
					textview.setText((String) nameOverride);
				}
			}

			convertView.setTag(data);
			convertView.setOnClickListener(this);
			return convertView;
		}

		/**
		 * LEFT scrolls back one while offset > 0; RIGHT scrolls while items remain: 6 users with 4
		 * shown allow offsets 1 and 2, then the area shakes, unless operator hook 72 returns
		 * non-null, which leaves the key unhandled.
		 */
		@Override
		public boolean onUnhandledDirection(int direction) {
			if (direction == View.FOCUS_LEFT && offset > 0) {
				offset--;
				notifyDataSetChanged();
				return true;
			}
			if (direction == View.FOCUS_RIGHT) {
				Log.d("FlowAdapter", "direction right offset=" + this.offset + ", displayNum=" + this.displayedItemNum
						+ ", total=" + this.getRealCount());
				if (this.offset + this.displayedItemNum < this.getRealCount()) {
					this.offset++;
					notifyDataSetChanged();
					return true;
				} else {
					Object ext = StbApp.sApp.mOpApp.commonOp(72, MainActivity.this);
					if (ext != null) {
						return false;
					}
					// End of the list: shake the focused area
					View view;
					if (contentLayout.hasFocus()) {
						view = contentLayout.getCurrentView();
					} else {
						view = rootLayout;
					}
					view = titlePager.hasFocus() ? titlePager : view;
					shaker.onKey(view, getCurrentFocus(), KeyEvent.KEYCODE_DPAD_RIGHT, 1);
					return true;
				}
			}
			return false;
		}

		/**
		 * Clicks: add-member needs a super user; the current user opens the user center; others
		 * run after child lock or adult verification, then launch an intent, switch mode, face
		 * login, QR code, or switch user.
		 */
		@Override
		public void onClick(View view) {
			final User user = (User) view.getTag();
			if (user instanceof SpecialExtUserAction) {
				if (StbApp.currentLogin.is_super_user == 0) {
					ToastHelper.showToast(getApplicationContext(), ToastHelper.ToastLevel.TOAST_LEVEL_ERROR,
							"对不起，您没有权限，请联系管理员！");
				} else {
					Intent intent = EntryRouter.getThemeIntent(PortalModeSwitchActivity.class);
					startActivity(intent);
				}
				return;
			}

			if (user.user_id == HomedDataManager.getUserId()) {
				if (!PlaylistManager.isPlaylistAccount()) {
					Intent ua = EntryRouter.getUserCenter();
					ua.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					MainActivity.this.startActivity(ua);
				}
			} else {
				AccountAdminManager.VerifyResult action = new AccountAdminManager.VerifyResult() {

					@Override
					public void onVerifyResult(boolean ok) {
						if (ok) {
							Log.d(TAG, "33333333");
							if (user instanceof ExtUser) {
								ExtUser extUser = (ExtUser) user;
								if (StbApp.sApp.mOpApp.commonOp(88, extUser) == null) {
									if (extUser._intent != null) {
										startActivity(extUser._intent);
									} else if (extUser._userLabel != null) {
										StbApp.sApp.switchUserMode(extUser._userLabel);
										Messager.show(StringConfig.sSwitchingUserData, 2000);
									}
								}
							} else if (user.user_id == -1) {
								startActivity(EntryRouter.getThemeIntent("face_login"));
							} else if (user.user_id == -2) {
								Intent qrCode = EntryRouter.getThemeIntent("qr_code");
								if (qrCode != null) {
									startActivity(qrCode);
								}
							} else {
								Log.d(TAG, "88888888888");
								if (BusinessConfig.sEnableUserLabelSwitch) {
									pendingCurrentUrl = null;
								}
								if (StbApp.sApp.mOpApp.commonOp(184, user) == null) {
									StbApp.sApp.switchUser(user.user_name, null);
									Messager.show(StringConfig.sSwitchingUserData, 2000);
								}
							}
						}
					}
				};

				if (PlaylistManager.isPlaylistAccount()) {
					Log.d(TAG, "999999999");
					PlaylistManager.verifyAdult(action);
				} else {
					Log.d(TAG, "1010101010101");
					// jl_verify.lock 1 skips the password.
					if (BusinessConfig.getExtIntOption("jl_verify.lock", 0) == 1) {
						action.onVerifyResult(true);
					} else {
						AccountAdminManager.get().verifyChildLockPwd(2, action);
					}
				}
			}
		}
	}

}
