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

/**
 * Portal home screen. All work that has to wait or repeat goes through uiHandler as numbered
 * messages. Tracking reports are built from the current label, line and program.
 */
public class MainActivity extends ClientActivity implements View.OnClickListener, BaseVoiceControlFragment.IDynamicVoiceCommands,
        SharedDvbPlayerHolder.ISharedDvbPlayerHolder, BaseTreeNavMediaDataSource.ITreeNavMediaCallback {
    //默认首页
    public boolean isDefaultHome = true;

    private boolean lastLabelCollected = false;
    private boolean labelToContent = false;
    private MenuEntry collectLastMenuEntry;
    //只是记录,子标签跟着父标签走
    private MenuEntry foldMenuEntry;
    public MenuEntry currentMenuEntry;
    /**
     * Static, so every instance shares one idle state. It must be set before message 5 arrives,
     * because that case reads it without a null check.
     */
    static OttoPortalIdleState portalIdleState;

    static final String TAG = MainActivity.class.getSimpleName() + "_portal";

    /**
     * Bound to the main looper, so every case runs on the UI thread and can touch views and fields
     * without locking.
     */
    public Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // refresh the clock and date, then again at the next full minute
                case 2: {
                    Calendar cal = TimeHelper.currentCal();
                    SimpleDateFormat sdf = new SimpleDateFormat(currentTheme.portalTimeFormat);
                    // The clock text is written here only when commonOp(92) returns null. Any
                    // non-null result leaves timeView untouched. The date and the next tick still
                    // go ahead.
                    if (StbApp.sApp.mOpApp.commonOp(92, MainActivity.this) == null) {
                        String timeStr = sdf.format(new Date(cal.getTimeInMillis()));
                        String timeStyle = currentTheme.getExtOption("time_style");
                        if (!TextUtils.isEmpty(timeStyle)) {
                            StringConfig.setHtmlText(timeView, String.format(timeStyle, timeStr));
                        } else {
                            timeView.setText(timeStr);
                        }
                    }

                    // The date view is optional. Without a view tagged "date", or without a
                    // portal.date.format option, only the clock is updated.
                    View t = rightWrap.findViewWithTag("date");
                    if (t != null) {
                        String format = currentTheme.getExtOption("portal.date.format");
                        if (!TextUtils.isEmpty(format)) {
                            TextView nameView = (TextView) t.findViewById(R.id.name);
                            sdf = new SimpleDateFormat(format, Locale.getDefault());
                            StringConfig.setHtmlText(nameView, sdf.format(new Date()));
                        }
                    }
                    int s = cal.get(Calendar.SECOND);
                    // Aims at the next full minute. At second 45 the delay is (60 - 45) * 1000 =
                    // 15000 ms. At second 0 it is a full 60000 ms.
                    this.sendEmptyMessageDelayed(2, (60 - s) * 1000);
                    break;
                }
                // weather refresh
                case 3:
                    getWeatherData();
                    break;
                // content scroll state changed
                case 5: {
                    int state = msg.arg1;
                    Log.d(TAG, "MSG set content state = " + state);
                    if (BusinessConfig.sMinMemoryMode) {
                        // In minimum memory mode a collection is requested on every scroll state
                        // change, and image preloading below is skipped.
                        Runtime.getRuntime().gc();
                    }

                    // The idle state is posted only when it changes, so repeated messages with the
                    // same state send nothing.
                    if (portalIdleState.state != state) {
                        portalIdleState.state = state;
                        OttoUtils.postNowOnUi(portalIdleState);
                    }
                    // idle
                    if (state == 0) {
                        if (!BusinessConfig.sMinMemoryMode) {
                            preloadBgImgs();
                        }

                        sharedDvbPlayerHolder.adjustPosition();
                    }
                    break;
                }
                // reload portal data
                case 6:
                    reloadData(StbApp.netState);
                    break;
                // enter playlist mode for playlist accounts
                case 7:
                    if (isDefaultHome && PlaylistManager.isPlaylistAccount()){
                        PlaylistManager.enterPlaylist(MainActivity.this);
                    }
                    break;
                // portal still empty: fall back to offline data or live
                case 10:
                    // Acts only on the default home, and only while there is no display root and
                    // the tree data source is missing or has no items.
                    if (isDefaultHome &&displayRoot == null && (mUniDS == null || mUniDS.mTreeItemList == null || mUniDS.mTreeItemList.size() == 0)) {
                        Log.d(TAG, "portal load data timeout");
                        if (StbApp.sApp.mOpApp.commonOp(125, this, null) == null) {
                            PortalOfflineDataLoader.loadRootProgramType();
                            // The jump to live needs all of these: empty action 1, no offline
                            // folder configured, and a DVB player.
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
                    // Runs only when no data has loaded, or only offline data. Once mUniDS exists,
                    // the timeout does nothing.
                    if (displayRoot == null || displayRoot._isOffline_) {
                        if (mUniDS != null) {
                            break;
                        }

                        if (StbApp.isLogin()) {
                            Log.w(TAG, "PortalLoadData timeout for userId:" + StbApp.currentLogin.user_id);
                        }
                        Log.i(TAG, "MSG_LOAD_DATA_TIMEOUT isLogin = " + StbApp.isLogin() + ", sHomeRetCode = " + StbApp.sHomeRetCode);
                        // A non-null commonOp(152) result stops all timeout handling, but only on
                        // the default home.
                        if (isDefaultHome && StbApp.sApp.mOpApp.commonOp(152, displayRoot) != null) {
                            Log.d(TAG, "MSG_LOAD_DATA_TIMEOUT block by operator");
                            return;
                        }
                        if (displayRoot != null) {
                            Log.d(TAG, "MSG_LOAD_DATA_TIMEOUT block by offline data");
                            return;
                        }
                        // The no-user dialog needs all of these: default home, no third-party
                        // backend, not logged in, return code 9101, and a configured message.
                        // Otherwise the no-data path below may run instead.
                        if (isDefaultHome && StbApp.sApp.mThirdPartyBackend == null && !StbApp.isLogin() && StbApp.sHomeRetCode == 9101
                                && !TextUtils.isEmpty(StringConfig.sPortalNoUserMsg)) {
                            Dialog dlg = DialogUtils.getConfirmDlg(MainActivity.this, null, StringConfig.sPortalNoUserMsg, "\u786e\u5b9a", new DialogUtils.OnDialogResultListener() {
                                @Override
                                public void onDialogResult(boolean confirm) {
                                    // Confirming closes the host only when the portal is not the
                                    // default home.
                                    if (!HomedDataManager.isDefaultHome()) {
                                        HostActivity.getHostActivity().finish();
                                    }
                                }
                            });
                            dlg.show();
                        } else if (!TextUtils.isEmpty(StringConfig.sPortalNoDataMsg)) {
                            // A per-target option, the target followed by ".load_data_timeout",
                            // can replace the no-data toast with an intent URI. Still, this branch
                            // runs only if sPortalNoDataMsg is set.
                            String key = getTarget() + ".load_data_timeout";
                            String action = BusinessConfig.getExtOption(key);
                            Log.d(TAG, "sExtOptions." + key + " = " + action);
                            if (!TextUtils.isEmpty(action)) {
                                try {
                                    // A bad URI is only logged. In that case no toast is shown
                                    // either.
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
                    // The hint shows only while the content pager has focus and has recorded an
                    // arrow direction. -1 means none.
                    if (contentLayout.hasFocus() && contentLayout.lastArrowDirection != -1) {
                        String msg1 = msg.arg1 == KeyEvent.KEYCODE_DPAD_LEFT ? StringConfig.sPortalLeftMsg : StringConfig.sPortalRightMsg;
                        Messager.show(msg1, 3000);
                    }
                    break;
                }
                // label page view tracking
                case 14: {
                    MenuEntry menuEntry = (MenuEntry) msg.obj;
                    if (BusinessConfig.sEnableCollectV3) {
                        // indexOf gives -1 for an entry not in menuList, and that is then reported
                        // as line "-1".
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
                        // Falls back to the numeric label id when original_id is empty.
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
                // 16 and 18 report the same label switch. Only 16 also sets lastLabelCollected.
                case 18: {
                    MenuEntry entry = (MenuEntry) msg.obj;
                    int isLeave = msg.arg1;
                    Log.d(TAG, "label switch isLeaveLabel = " + isLeave + " ,isFoldMenu = " +
                            (entry != null ? entry.isFoldMenu : null) + " ,foldMenuEntry = " + foldMenuEntry);
                    long enterLabelID = 0;
                    String name = "";
                    try {
                        // Entries inside a fold menu are reported under the fold entry itself, not
                        // their own id.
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
                    // A zero id or an empty name means the current column from HomedDataManager is
                    // reported instead.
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
                    // A leave event reuses the stored start time, so start and end cover the stay
                    // on the label. With no start recorded (0), or on an enter event, the start is
                    // now.
                    if (isLeave != 0 && lastLabelStartTime != 0) {
                        st = lastLabelStartTime;
                    } else {
                        st = System.currentTimeMillis();
                    }
                    act.startTime = TimeHelper.getDetailTime(st);
                    act.endTime = isLeave == 1 ? TimeHelper.getDetailTime(System.currentTimeMillis()) : "";
                    act.navigateName = "";
                    act.isLeave = isLeave;
                    act.hostId = "home_label_move";

                    // Reset after every report, enter or leave, so the next leave is measured from
                    // this event.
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
                    labelToContent = false;
                    String pos = null;
                    // msg.obj must be a non-null Program, because getExtendJson is called on it
                    // right away.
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
                    JSONObject json = program.getExtendJson();
                    if (json != null) {
                        appId = json.optString("APPID");
                        appName = json.optString("APPName");
                    }
                    Log.d(TAG, "program switch isLeave = " + isLeave + " ,lineEntry = " + lineEntry + " ,appId = " + appId
                            + " ,appName = " + appName + " ,collectLastMenuEntry = " + collectLastMenuEntry);
                    String labelName = null;
                    // A leave event is credited to the label saved at the previous program report,
                    // not the label focused now.
                    if (isLeave == 1 && collectLastMenuEntry != null && collectLastMenuEntry.label != null) {
                        moveLabelId = collectLastMenuEntry.label.id;
                        labelName = collectLastMenuEntry.label.name;
                    }

                    // Label fallback order: saved entry, then current menu entry, then the current
                    // column from HomedDataManager.
                    if ((moveLabelId == 0 || TextUtils.isEmpty(labelName)) && lineEntry != null && lineEntry.label != null) {
                        moveLabelId = lineEntry.label.id;
                        labelName = lineEntry.label.name;
                    }


                    Log.d(TAG, "program switch moveLabelId = " + moveLabelId + " ,moveLabelName = " + labelName);
                    if (moveLabelId == 0 || TextUtils.isEmpty(labelName)) {
                        moveLabelId = HomedDataManager.getColumnID(MainActivity.this);
                        labelName = HomedDataManager.getColumnName(MainActivity.this);

                    }

                    if (!TextUtils.isEmpty(subjectId)) {
                        moveSubjectId = subjectId;
                    }

                    if (!TextUtils.isEmpty(subjectName)) {
                        moveSubjectName = subjectName;
                    }

                    // The program's parent overrides subject values from the bundle. The block
                    // item is used only if id or name is still empty after that.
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
                    if (program != null) {
                        pos = program.position;
                        Log.d(TAG, "program switch parent = " + program.parent);
                        // Position fallback order: the program's own position, then its parent's,
                        // then subject_position from the bundle.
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
                    // Same timing rule as the label switch, but using lastProgramStartTime.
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

                    lastProgramStartTime = System.currentTimeMillis();
                    // Saved so that the next leave event reports the label this program was
                    // entered from.
                    collectLastMenuEntry = lineEntry;
                    AppICHelper.me.trackColumAction(action);
                }
                break;
                // reset theme
                case 19:
                    // With no theme id set, the main theme is reset to the default id.
                    String resetThemeId = themeId != null ? themeId : ThemeManager.defaultThemeId;
                    Log.d(TAG, "MSG_RESET_THEME themeId = " + themeId + ", currentTheme.id = " + currentTheme.id
                            + ", mainTheme.id = " + ThemeManager.mainTheme.id + ", resetThemeId = " + resetThemeId
                            + ", currentMenuEntry = " + currentMenuEntry);
                    ThemeManager.setMainTheme(resetThemeId);
                    break;
                // reset corner icon
                case 20:
                    ThemeManager.sCornerIconUrl = null;
                    ThemeManager.sCornerIconLocation = null;
                    break;
                // report exposure once the title has kept focus long enough, otherwise check again in a second
                case 12: {
                    MenuEntry menuEntry = (MenuEntry) msg.obj;
                    long currentTime = SystemClock.elapsedRealtime();
                    LogHelper.i(TAG+" MSG_KEEP_TIMEOUT_REPORT currentTime :"+currentTime+" ,focusTitleKeepTime :"+focusTitleKeepTime);
                    // focusTitleKeepTime must come from elapsedRealtime to match this clock. For
                    // example, with a 2000 ms threshold and focus set 1500 ms ago, the check
                    // repeats in 1000 ms.
                    if (currentTime - focusTitleKeepTime >= BusinessConfig.sPortalFocusKeepTimes) {
                        LineEntry lineEntry =  getCurrentLineEntry();
                        LogHelper.i(TAG+" MSG_KEEP_TIMEOUT_REPORT currentLineEntry :"
                                +(lineEntry==null?null:lineEntry.label == null?"":lineEntry.label.name)+" ,menuEntry :"+menuEntry);
                        // With V2 collection and a special report level of 0 or more, only the
                        // line exposure is reported and the column action is skipped.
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
                                // The line entry's type is used when there is one, otherwise the
                                // menu entry's.
                                int type = lineEntry != null?((int) lineEntry.type):menuEntry.type;
                                ICHelper.helper.reportColumApp(26, 1,
                                        menuEntry.label.id, 1, subId, type, "1");

                                if (BusinessConfig.sSpecialReportLevel >= 0
                                        && BusinessConfig.sEnableV1SpecialReport) {
                                    AppICHelper.me.trackLineEntryExposure(lineEntry, msg.arg1);
                                }
                            }
                        }
                    } else {
                        // A fresh copy carries the same entry and arg1. The message being handled
                        // cannot be sent again, because Android recycles it after dispatch. This
                        // repeats every second until the focus threshold is met.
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
                    // The pager is rebound only after an adapter has been set.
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
     * Null means no theme was set, and message 19 then falls back to the default theme.
     */
    public String themeId; // The set theme id.
    public View rightWrap;
    TextView timeView;
    public ViewPager2 contentLayout = null;
    public ViewPager2 titlePager = null;

    public List<MenuEntry> menuList;

    protected BaseTreeNavMediaDataSource mUniDS;
    public SharedDvbPlayerHolder sharedDvbPlayerHolder;

    /**
     * Compared against SystemClock.elapsedRealtime in message 12, not wall-clock time.
     */
    public long focusTitleKeepTime = 0;
    /**
     * Wall-clock start of the current label stay. 0 means none has been recorded yet.
     */
    protected long lastLabelStartTime = 0;
    protected long lastProgramStartTime = 0;
    ProgramType displayRoot;
    OttoDongleState state;

}
