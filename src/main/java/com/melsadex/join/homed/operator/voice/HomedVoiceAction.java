/*
 * Carries out voice-assistant actions on the set-top box. It turns a JSON action into a hint, an
 * intent URI or spoken text; opens live channels; focuses or clicks views by a registered name;
 * books and cancels EPG events; and shows full-screen dialogs (a QR code, a horizontal program
 * strip, a vertical pager of menu lines). Two static fields are shared: viewCache, set through
 * setViewCache and read by focusByName and clickByName, and sDlgRef, the last dialog shown, which
 * each show method dismisses before building its own. For the vertical pager, the JSON is parsed
 * into MenuLineEntry items (the grouped shape first, then a flat list), an adapter renders one
 * line per entry, and a page listener moves the content by calculateYTranslation for the selected
 * entry.
 */
package com.melsadex.join.homed.operator.voice;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.support.v4.view.VerticalViewPager2;
import android.support.v4.view.ViewPager2;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.widget.ArrayPagerAdapter;

import com.google.zxing.WriterException;
import com.melsadex.google.gson.annotations.SerializedName;
import com.melsadex.join.homed.lib.data.homed.Program;
import com.melsadex.join.homed.operator.VGateVoiceHandler;
import com.melsadex.join.homed.operator.VoiceControlManager;
import com.melsadex.join.homed.qrcode.QRCodeEncoder;
import com.melsadex.join.homed.stb.BaseDialog;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.EntryRouter;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.R;
import com.melsadex.join.homed.stb.StaticResources;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.StringConfig;
import com.melsadex.join.homed.stb.util.DialogUtils;
import com.melsadex.join.homed.stb.util.LayoutBuilder;
import com.melsadex.join.homed.stb.util.LocalIntentUtils;
import com.melsadex.join.homed.stb.util.TimeHelper;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.homed.stbportal.ThemeSelectorHelper;
import com.melsadex.join.homed.stbportal.ui.BaseMediaLayout;
import com.melsadex.join.homed.stbportal.ui.widget.ProgramAdapter;
import com.melsadex.join.topway.homed.live.LiveApp;
import com.melsadex.join.topway.homed.live.datasource.AbsChannel;
import com.melsadex.join.topway.homed.live.datasource.AbsEPGEvent;
import com.melsadex.join.topway.homed.live.datasource.BussinessDataSource;
import com.melsadex.join.topway.homed.live.datasource.ChannelDataSource;
import com.melsadex.join.topway.homed.live.datasource.DataSourceManager;
import com.melsadex.join.topway.homed.live.datasource.homed.BookEPGEvent;
import com.melsadex.join.topway.homed.vod.ui.homed.BaseMenuLine;
import com.melsadex.join.topway.homed.vod.ui.homed.MenuLineEntry;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * Every member is static, and the two static fields carry state from one call to the next.
 */
public class HomedVoiceAction {
    static final String TAG = HomedVoiceAction.class.getSimpleName();

    /**
     * Maps names to views and is supplied by setViewCache. Until it is set, name lookups fall
     * through to the not-found hint. A weak reference can be cleared at any time, so each lookup
     * must check get() for null.
     */
    private static Map<String, WeakReference<View>> viewCache;
    /**
     * Holds the dialog from the most recent showQRDialog, showMediaListDlg or
     * showVerticalPagerDlg. Each of these dismisses it first if it is still showing, so at most
     * one of these dialogs stays on screen.
     */
    private static WeakReference<Dialog> sDlgRef;

    /**
     * Parses the text and passes the object to the overload below. Any Throwable, including
     * malformed JSON, is logged and returns false, so true means parsing and dispatch both
     * finished.
     */
    public static boolean handle(String actionData) {
        try {
            JSONObject actionObj = new JSONObject(actionData);
            return handle(actionObj);
        } catch (Throwable e) {
            Log.w(TAG, "failed to handle " + actionData, e);
        }

        return false;
    }

    /**
     * optString gives "" for a missing key, so none of the four keys is required. The react branch
     * takes priority: when it matches, intent_info is ignored even if it is set. The spoken text
     * plays whichever branch ran. Returns true whenever it completes.
     */
    public static boolean handle(JSONObject actionObj) throws JSONException {
        String action = actionObj.optString("action");
        String intentInfo = actionObj.optString("intent_info");
        String messageInfo = actionObj.optString("content_info");
        String vuiText = actionObj.optString("voice_url");

        // The hint shown is the fixed "unsupported" text, not content_info itself. content_info
        // only has to be non-empty for this branch to be chosen.
        if ("react".equals(action) && !TextUtils.isEmpty(messageInfo)) {
            AIVoiceHandler.sMe.updateHint(StringConfig.getExtString("voice.unknown", "暂不支持你的问题"));
        } else if (!TextUtils.isEmpty(intentInfo)) {
            // The URI is run against whatever activity is current, which may be null.
            LocalIntentUtils.evalFunc(StbApp.sApp, Uri.parse(intentInfo), StbApp.sApp.getCurrentActivity());
        }

        if (!TextUtils.isEmpty(vuiText)) VGateVoiceHandler.playTTS(vuiText);

        return true;
    }

    /**
     * Replaces the whole map. Passing null turns every name lookup into the not-found hint.
     */
    public static void setViewCache(Map<String, WeakReference<View>> viewCache) {
        HomedVoiceAction.viewCache = viewCache;
    }

    /**
     * Looks up the channel by id first and falls back to the name. Either way, the live activity
     * starts with the found channel's own id, so a match by name still opens by id. The hint is
     * shown only when both lookups fail.
     */
    public static void openLiveChannel(String channelId, String channelName) {
        ChannelDataSource channelSrc = LiveApp.getInstance().dataSourceManager.getChannelSource();
        AbsChannel c = channelSrc.getChannelByID(channelId);
        if (c == null)
            c = channelSrc.getChannelByName(channelName);

        if (c != null) {
            HomedDataManager.startLiveActivityByChannelId(StbApp.sApp, c.getChannelId());
        } else
            AIVoiceHandler.sMe.updateHint("没有找到 " + channelName);
    }

    /** 改变某个item的焦点 */
    public static void focusByName(String focusTargetName) {
        // Any missing step falls through to the hint: a null map, an unknown name, or a reference
        // whose view was collected.
        if (viewCache != null) {
            WeakReference<View> view = viewCache.get(focusTargetName);
            if (view != null) {
                View v = view.get();
                if (v != null) {
                    v.requestFocus();
                    return;
                }
            }
        }
        AIVoiceHandler.sMe.updateHint("没有找到 " + focusTargetName);
    }

    /** 点击某个item */
    public static void clickByName(String targetName) {
        if (viewCache != null) {
            WeakReference<View> view = viewCache.get(targetName);
            if (view != null) {
                View v = view.get();
                if (v != null) {
                    // The view gets focus before the click only when it is focusable and not in
                    // touch mode, so a remote-driven screen also moves its highlight to the
                    // clicked item.
                    if (!v.isInTouchMode()) {
                        if (v.isFocusable())
                            v.requestFocus();
                    }
                    Log.d(TAG,"clickByName name = " + targetName + ";view = " + v);
                    v.performClick();
                    return;
                }
            }
        }
        AIVoiceHandler.sMe.updateHint("没有找到 " + targetName);
    }

    public static void openMediaByNum(String numStr) {
        VoiceControlManager.openSpecifyProgramID(numStr);
    }


    /**
     * startTime is multiplied by 1000 before both the lookup and the delete, for example 1200
     * becomes 1200000. bookEvent passes its times on unscaled.
     */
    public static void cancelBookEvent(long startTime) {
        startTime *= 1000;

        DataSourceManager dataSource = LiveApp.getInstance().dataSourceManager;
        BussinessDataSource businessSrc = dataSource.getBusinessSource();

        AbsEPGEvent e = businessSrc.getBookedEvent(startTime);
        if (e == null) {
            AIVoiceHandler.sMe.updateHint("没有找到预约的节目");
            return;
        }

        // The name is built before the delete, so the hint can still describe the event after it
        // is removed.
        final String displayName = TimeHelper.getDetailTime_e(e.getStartTime()) + " " + e.getName();
        boolean success = businessSrc.deleteBookedEvent(startTime);
        AIVoiceHandler.sMe.updateHint(displayName + (success ? " 取消预约成功" : " 取消预约失败"));
    }

    /** 预约节目单 */
    public static boolean bookEvent(String channelIdentity, String eventId, String eventName, long startTime, long endTime) {
        DataSourceManager dataSource = LiveApp.getInstance().dataSourceManager;
        final BussinessDataSource businessSrc = dataSource.getBusinessSource();
        ChannelDataSource channelSrc = dataSource.getChannelSource();

        AbsChannel c = channelSrc.getChannelByID(channelIdentity);
        if (c == null) {
            AIVoiceHandler.sMe.updateHint("预约的频道 " + channelIdentity + " 不存在");
            return false;
        }

        final BookEPGEvent e = new BookEPGEvent(channelIdentity, c.getServiceId(), eventId, eventName, startTime, endTime);
        final String displayName = TimeHelper.getDetailTime_e(e.getStartTime()) + " " + eventName;

        // A repeat booking is the same channel with the same start time, and nothing new is
        // created for it.
        if (businessSrc.isEventBooked(c.getChannelId(), e.getStartTime())) {
            AIVoiceHandler.sMe.updateHint(displayName + " 已经预约过了");
            return false;
        }

        AbsEPGEvent book;
        // The lookup uses only the start time, so a booking on any channel at that time counts as
        // a clash.
        book = businessSrc.getBookedEvent(e.getStartTime());

        // On a clash the user is asked through a dialog. If there is no current activity it
        // returns false with no hint at all.
        if (book != null) {
            final Activity act = StbApp.sApp.getCurrentActivity();
            if (act == null)
                return false;

            AbsChannel bookChannel = channelSrc.getChannelByID(book.getChannelId());
            String msg;
            if (bookChannel != null)
                msg = bookChannel.getChannelName() + " - " + book.getName();
            else
                msg = book.getName();

            // sAlreadyBooked is a format string that takes the clashing booking's channel and
            // event name, or only the event name when its channel is unknown.
            msg = String.format(StringConfig.sAlreadyBooked, msg);

            final AbsChannel channel = c;
            DialogUtils.DialogClickListener click_listener = new DialogUtils.DialogClickListener() {
                @Override
                public void onClickYes() {
                    // "Yes" books the new event and reports through the hint. "No" does nothing,
                    // so the earlier booking is left as it is.
                    boolean bookSuccess = businessSrc.bookEvent(channel, e);
                    // The failure hint uses the bare event name, while the success hint uses the
                    // time-prefixed displayName.
                    AIVoiceHandler.sMe.updateHint( bookSuccess ? displayName + " 预约成功" : eventName + " 预约失败");
                }

                @Override
                public void onClickNo() {
                }
            };
            DialogUtils.showDialog(act, msg, click_listener);
            return false;
        }

        boolean bookSuccess = businessSrc.bookEvent(c, e);
        AIVoiceHandler.sMe.updateHint( bookSuccess ? displayName + " 预约成功" : eventName + " 预约失败");
        return bookSuccess;
    }

    /**
     * Builds a dark 0xcc000000 scrim with a centred, rounded card 448 wide. The card holds the QR
     * bitmap and a message below it. Any earlier voice dialog is closed first.
     */
    public static void showQRDialog(String content, String message) {
        if (sDlgRef != null) {
            Dialog dlg = sDlgRef.get();
            if (dlg != null && dlg.isShowing())
                dlg.dismiss();
        }

        Context ctx = StbApp.sApp;
        // The dialog is created from the application context, not an activity, and dlgId gives it
        // the "voice_qr_dlg" identifier.
        BaseDialog dlg = new BaseDialog(ctx, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen).dlgId("voice_qr_dlg");
        StbApp.maybeSetWindowGlobal(dlg.getWindow());

        LayoutBuilder layout = new LayoutBuilder(ctx, FrameLayout.class).bg(new ColorDrawable(0xcc000000));
        LayoutBuilder inner_layout = layout.add(BaseMediaLayout.class)
                .bg(new ColorDrawable(0xff282834))
                .layout(448, WRAP_CONTENT).padding(16,20,16,20).layoutGravity(Gravity.CENTER);
        BaseMediaLayout inner = (BaseMediaLayout) inner_layout.getView();
        inner.setRadius(SysUtils.dp2px(8));
        LayoutBuilder content_layout = inner_layout.add(LinearLayout.class).layout(MATCH_PARENT, WRAP_CONTENT)
                .orientation(LinearLayout.VERTICAL);

        // The bitmap is 416 wide, which is the 448 card width less 16 padding on each side (448 -
        // 2*16 = 416).
        QRCodeEncoder qrCodeEncoder = new QRCodeEncoder(content, SysUtils.dp2px(416));
        try {
            content_layout.addImage(ImageView.class).drawable(new BitmapDrawable(StbApp.sApp.getResources(), qrCodeEncoder.encodeAsBitmap()))
                    .layout(MATCH_PARENT, WRAP_CONTENT);
        } catch (WriterException e) {
            // An encoding failure is rethrown unchecked, so no dialog is shown and sDlgRef keeps
            // its old value.
            throw new RuntimeException(e);
        }

        ThemeManager.Theme theme = ThemeManager.mainTheme;
        content_layout.addText(TextView.class).text(message).size(theme.textDp24).color(theme.primaryTextColor)
                .layout(MATCH_PARENT, WRAP_CONTENT).gravity(Gravity.CENTER).margin(0,0,10,0);
        dlg.setContentView(layout.getView());
        // Uses a 60 countdown, longer than the 20 and 30 of the list dialogs.
        dlg.countDown(60, false).resettable(true).show();

        // Stored only after show, so the next show call can find it and dismiss it.
        sDlgRef = new WeakReference<>(dlg);
    }

    /**
     * Passes the raw JSON string on unparsed to the hosted "xiaowei_search" entry.
     * FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the application
     * context, not from an activity.
     */
    public static void showMediaList(String mediaIds) {
        Intent startIntent = EntryRouter.getHostedEntry("xiaowei_search");
        startIntent.putExtra("raw_data", mediaIds);
        startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        StbApp.sApp.startActivity(startIntent);
    }

    /**
     * Shows nothing when the app is not on top, or when the parsed list is null or empty. The old
     * dialog is dismissed only after these checks pass, so a failed call leaves it open.
     */
    public static void showMediaListDlg(String mediaIds) {
        if (!StbApp.isOnTop())
            return;

        // RespProgramList accepts the programs under either "list" or "results". Malformed JSON is
        // not caught here and reaches the caller.
        RespProgramList programList = HomedDataManager.gson.fromJson(mediaIds, RespProgramList.class);
        if (programList == null || programList.list == null || programList.list.isEmpty()) {
            Log.i(TAG, "showMediaList no media list");
            return;
        }

        if (sDlgRef != null) {
            Dialog dlg = sDlgRef.get();
            if (dlg != null && dlg.isShowing())
                dlg.dismiss();
        }

        BaseDialog dlg = new BaseDialog(StbApp.sApp, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen).dlgId("ai_media_list");
        dlg.dispatchDialogGlobalKeyEvent = true;
        StbApp.maybeSetWindowGlobal(dlg.getWindow());

        LayoutBuilder root_layout = new LayoutBuilder(StbApp.sApp, FrameLayout.class);
        // A 500-high gradient, from transparent down to 0xcc000000, sits at the bottom behind the
        // 300-high program strip.
        root_layout.add(View.class).layout(MATCH_PARENT, 500).layoutGravity(Gravity.BOTTOM)
                .bg(StaticResources.buildRoundRect(new int[]{0, 0x30000000, 0xa0000000, 0xcc000000}, GradientDrawable.Orientation.TOP_BOTTOM, 0));

        ViewPager2 vp = new ViewPager2(StbApp.sApp);
        vp.setPageMargin(SysUtils.dp2px(20));

        vp.setAdapter(new ProgramAdapter(ThemeManager.sImageFetcher, new ProgramAdapter.SimpleAdapterHost() {
            @Override
            public int getItemLayoutId() {
                return R.layout.portal_item_program0;
            }

            @Override
            public boolean onClick(View view) {

                // The dialog is dismissed before the default host handling runs, so it closes
                // whatever that click then does.
                dlg.dismiss();
                return super.onClick(view);
            }

            @Override
            public String getImgKey(int position) {
                // Every position uses the same default poster key.
                return BusinessConfig.sListPosterDefaultImg;
            }

            @Override
            public float getPageWidth(int position) {
                // Each page takes 0.125 of the pager width, so eight posters fit across.
                return 0.125f;
            }
        }, programList.list));
        ThemeSelectorHelper.setupSelector(vp.getViewGroupSelector(), ThemeManager.mainTheme);

        root_layout.add(vp, true).layout(MATCH_PARENT, 300).layoutGravity(Gravity.BOTTOM)
                .clip(false, false).padding(74, 30, 74, 30);
        dlg.setContentView(root_layout.getView());
        dlg.countDown(20, false).resettable(true).show();
        // Focus is requested after show, so remote-control keys go to the pager at once.
        vp.requestFocus();

        sDlgRef = new WeakReference<>(dlg);
    }

    public static class RespProgramList {
        public int total;
        /**
         * Gson fills list from either the "list" or the "results" key.
         */
        @SerializedName(alternate = "results", value = "list")
        public List<Program> list;
    }

    /**
     * 显示垂直分页列表对话框，使用默认提示文字"推荐内容"
     * 调用方式：HomedVoiceAction.showVerticalPagerDlg("content");
     * @param mediaIds JSON格式的节目列表数据
     */
    public static void showVerticalPagerDlg(String mediaIds) {
        showVerticalPagerDlg(mediaIds, "推荐内容");
    }

    /**
     * 显示垂直分页列表对话框（支持自定义提示文字）
     * @param mediaIds JSON格式的节目列表数据
     * @param hintText 提示文字（为空时使用"推荐内容"）
     */
    public static void showVerticalPagerDlg(String mediaIds, String hintText) {
        Log.d(TAG, "showVerticalPagerDlg called with content length: " + (mediaIds != null ? mediaIds.length() : 0) + ", hintText: " + hintText);

        if (!StbApp.isOnTop()) {
            Log.w(TAG, "showVerticalPagerDlg: StbApp is not on top, returning");
            return;
        }

        // 解析内容并生成菜单条目
        final List<MenuLineEntry> menuEntries = parseContentAndGenerateEntries(mediaIds);
        Log.d(TAG, "showVerticalPagerDlg: final menuEntries count=" + (menuEntries != null ? menuEntries.size() : 0));

        if (menuEntries == null || menuEntries.isEmpty()) {
            Log.i(TAG, "showVerticalPagerDlg no program list");
            return;
        }

        Log.d(TAG, "showVerticalPagerDlg: creating dialog with " + menuEntries.size() + " menu entries");

        if (sDlgRef != null) {
            Dialog dlg = sDlgRef.get();
            if (dlg != null && dlg.isShowing()) {
                Log.d(TAG, "showVerticalPagerDlg: dismissing existing dialog");
                dlg.dismiss();
            }
        }

        Log.d(TAG, "showVerticalPagerDlg: creating new BaseDialog");
        BaseDialog dlg = new BaseDialog(StbApp.sApp, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen).dlgId("ai_vertical_pager_dlg");
        dlg.dispatchDialogGlobalKeyEvent = true;
        StbApp.maybeSetWindowGlobal(dlg.getWindow());

        // 创建根布局
        final LayoutBuilder root_layout = new LayoutBuilder(StbApp.sApp, FrameLayout.class);
        // A full-screen gradient backdrop. The content is a separate bottom-aligned child of the
        // same FrameLayout, so it is drawn over the backdrop.
        root_layout.add(LinearLayout.class)
                .layout(MATCH_PARENT, MATCH_PARENT)
                .orientation(LinearLayout.VERTICAL)
                .bg(StaticResources.buildRoundRect(new int[]{0, 0x30000000, 0xa0000000, 0xcc000000}, GradientDrawable.Orientation.TOP_BOTTOM, 0));
        ThemeManager.Theme theme = ThemeManager.mainTheme;

        // 创建VerticalViewPager2
        Log.d(TAG, "showVerticalPagerDlg: creating VerticalViewPager2");
        VerticalViewPager2 verticalPager = new VerticalViewPager2(StbApp.sApp);
        verticalPager.setFocusItemOffset(0); // 当前项不偏移

        // 创建适配器并设置数据
        Log.d(TAG, "showVerticalPagerDlg: creating VerticalPagerAdapter with " + menuEntries.size() + " entries");
        // The adapter keeps the dialog, so a click inside any line can close it.
        VerticalPagerAdapter adapter = new VerticalPagerAdapter(menuEntries, dlg);
        verticalPager.setAdapter(adapter);

        // 创建底部内容布局
        LayoutBuilder content_builder = root_layout.add(FrameLayout.class)
                .layout(MATCH_PARENT, WRAP_CONTENT)
                .layoutGravity(Gravity.BOTTOM);
        // inner holds both the hint text and the pager. It is the view that gets translated, so
        // the two move together.
        final LinearLayout inner = content_builder.add(LinearLayout.class)
                .layout(MATCH_PARENT, WRAP_CONTENT)
                .orientation(LinearLayout.VERTICAL)
                .getView();
        LayoutBuilder inner_builder = new LayoutBuilder(StbApp.sApp, inner);
        // A null or empty hint falls back to the default text.
        final TextView text_view = inner_builder.addText(TextView.class)
                .text(hintText != null && !hintText.isEmpty() ? hintText : "推荐内容")
                .size(theme.textDp18)
                .color(theme.primaryTextColor)
                .layout(WRAP_CONTENT, WRAP_CONTENT)
                .margin(26, 0, 0, 10)
                .getView();
        // 将垂直ViewPager添加到内容布局
        inner_builder.add(verticalPager, true)
                .layout(MATCH_PARENT, 330)
                .padding(0, 0, 0, 0)
                .clip(false, false);

        // 设置初始偏移量
        int initialTranslation = calculateYTranslation(menuEntries, 0);
        inner.setTranslationY(initialTranslation);

        // 添加页面变化监听器，根据当前页面项目的高度因子调整偏移
        verticalPager.setOnPageChangeListener(new VerticalViewPager2.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // 滚动过程中不做处理
            }

            @Override
            public void onPageSelected(int position) {
                // 当页面选中时，根据当前项目的高度因子调整偏移
                int yTranslation = calculateYTranslation(menuEntries, position);
                inner.setTranslationY(yTranslation);
                Log.d(TAG, "onPageSelected: position=" + position + ", translation=" + yTranslation);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // 滚动状态变化时不做处理
            }
        });

        Log.d(TAG, "showVerticalPagerDlg: setting content view and showing dialog");
        dlg.setContentView(root_layout.getView());
        // Uses a 30 countdown. Focus is then requested on the pager so remote-control keys go to
        // it.
        dlg.countDown(30, false).resettable(true).show();
        verticalPager.requestFocus();

        sDlgRef = new WeakReference<>(dlg);
        Log.d(TAG, "showVerticalPagerDlg: dialog shown successfully");
    }

    /**
     * 解析内容并生成菜单条目
     * 支持以下格式：
     * 1. GroupedProgramList结构：{"groups": [...]}
     * 2. RespProgramList结构：{"list": [...]} 或 {"results": [...]}
     */
    private static List<MenuLineEntry> parseContentAndGenerateEntries(String content) {
        Log.d(TAG, "parseContentAndGenerateEntries: parsing content length=" + (content != null ? content.length() : 0));

        // 优先尝试解析为GroupedProgramList结构
        Log.d(TAG, "parseContentAndGenerateEntries: trying to parse as GroupedProgramList");
        try {
            GroupedProgramList groupedData = HomedDataManager.gson.fromJson(content, GroupedProgramList.class);
            Log.d(TAG, "parseContentAndGenerateEntries: parsed GroupedProgramList, groups=" + (groupedData != null && groupedData.groups != null ? groupedData.groups.size() : "null"));
            if (groupedData != null && groupedData.groups != null && !groupedData.groups.isEmpty()) {
                Log.d(TAG, "parseContentAndGenerateEntries: generating menu entries from groups");
                List<MenuLineEntry> entries = generateMenuEntriesFromGroups(groupedData.groups);
                Log.d(TAG, "parseContentAndGenerateEntries: generated " + (entries != null ? entries.size() : 0) + " menu entries from groups");
                if (entries != null && !entries.isEmpty()) {
                    return entries;
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "parseContentAndGenerateEntries: failed to parse as GroupedProgramList", e);
        }

        // 尝试解析为RespProgramList结构
        Log.d(TAG, "parseContentAndGenerateEntries: trying RespProgramList fallback");
        try {
            RespProgramList programList = HomedDataManager.gson.fromJson(content, RespProgramList.class);
            Log.d(TAG, "parseContentAndGenerateEntries: parsed RespProgramList, list=" + (programList != null && programList.list != null ? programList.list.size() : "null"));
            if (programList != null && programList.list != null && !programList.list.isEmpty()) {
                Log.d(TAG, "parseContentAndGenerateEntries: generating menu entries from programs");
                List<MenuLineEntry> entries = generateMenuEntriesFromPrograms(programList.list);
                Log.d(TAG, "parseContentAndGenerateEntries: generated " + (entries != null ? entries.size() : 0) + " menu entries from programs");
                return entries;
            }
        } catch (Exception e) {
            Log.e(TAG, "parseContentAndGenerateEntries: failed to parse RespProgramList", e);
        }

        Log.w(TAG, "parseContentAndGenerateEntries: no valid entries found");
        return null;
    }

    /**
     * 从Program列表生成菜单条目
     */
    private static List<MenuLineEntry> generateMenuEntriesFromPrograms(List<Program> programs) {
        Log.d(TAG, "generateMenuEntriesFromPrograms called with " + (programs != null ? programs.size() : 0) + " programs");
        List<MenuLineEntry> entries = new ArrayList<>();
        if (programs != null && programs.size() > 0) {
            // 简化处理，直接使用S8场景标签
            Log.d(TAG, "generateMenuEntriesFromPrograms: processing scene tags for " + programs.size() + " programs");
            // Scene tags are processed on the list in place before it is wrapped in the entry.
            StaticResources.processSceneTags("S8", programs);

            MenuLineEntry entry = new MenuLineEntry(2, "推荐节目", programs);
            entry.padding = 26;
            entry.heightFactor = 0.757575757575757575f;
            entries.add(entry);
            Log.d(TAG, "generateMenuEntriesFromPrograms: created entry with type=2, label=推荐节目");
        } else {
            Log.w(TAG, "generateMenuEntriesFromPrograms: programs list is null or empty");
        }
        Log.d(TAG, "generateMenuEntriesFromPrograms returning " + entries.size() + " entries");
        return entries;
    }

    /**
     * 根据当前页面项目的高度因子计算垂直偏移量
     */
    private static int calculateYTranslation(List<MenuLineEntry> menuEntries, int currentPage) {
        if (menuEntries == null || menuEntries.isEmpty() || currentPage >= menuEntries.size()) {
            return -SysUtils.dp2px(40);  // 默认偏移
        }

        MenuLineEntry currentEntry = menuEntries.get(currentPage);
        // Example for a type-2 entry: (1 - 0.75757575) * 330 = 80.0000…, cast to int gives 80, and
        // 80 - 40 = 40, so the content moves down dp2px(40). A factor of 0.94545454 gives 18 - 40
        // = -22, so it moves up instead.
        float heightFactor = currentEntry.heightFactor;

        // 剩余空间 = 内容区域(330dp) * (1 - heightFactor)，再上移40dp
        int yTranslation = SysUtils.dp2px((int)((1.0f - heightFactor) * 330) - 40);

        Log.d(TAG, "calculateYTranslation: page=" + currentPage + ", heightFactor=" + heightFactor + ", translation=" + yTranslation);
        return yTranslation;
    }

    /**
     * 从GroupedProgramList的groups生成菜单条目
     */
    private static List<MenuLineEntry> generateMenuEntriesFromGroups(List<ProgramGroup> groups) {
        Log.d(TAG, "generateMenuEntriesFromGroups called with " + (groups != null ? groups.size() : 0) + " groups");
        List<MenuLineEntry> entries = new ArrayList<>();
        if (groups != null) {
            for (int i = 0; i < groups.size(); i++) {
                ProgramGroup group = groups.get(i);
                Log.d(TAG, "generateMenuEntriesFromGroups: processing group " + i + ", label=" + group.label + ", entryType=" + group.entryType + ", list size=" + (group.list != null ? group.list.size() : 0));
                if (group.list != null && group.list.size() > 0) {
                    Log.d(TAG, "generateMenuEntriesFromGroups: processing scene tags for group " + i);
                    // Tags are applied to group.list even when the entry ends up using data.
                    StaticResources.processSceneTags("S8", group.list);

                    int entryType = group.entryType > 0 ? group.entryType : 2;
                    String label = group.label != null ? group.label : "内容";

                    Log.d(TAG, "generateMenuEntriesFromGroups: creating entry for group " + i +
                          ", final entryType=" + entryType + ", final label=" + label);

                    MenuLineEntry entry = new MenuLineEntry(
                            entryType,
                            label,
                            group.data != null ? group.data : group.list); // 使用data字段，如果为空则使用list字段
                    entry.padding = 26;

                    // 设置每种类型的特定高度因子
                    switch (entryType) {
                        case 2: // VIDEO_LIST_QI
                            entry.heightFactor = 0.75757575f;
                            Log.d(TAG, "generateMenuEntriesFromGroups: VIDEO_LIST_QI heightFactor=" + entry.heightFactor);
                            break;
                        case 1: // VIDEO_LIST_JI，根据节目数量确定高度
                            // With 10 or fewer programs the line takes about 125 of the 330
                            // height. With 11 or more it takes about 180.
                            entry.heightFactor = group.list.size() <= 10 ? 0.37878788f : 0.54545456f;
                            Log.d(TAG, "generateMenuEntriesFromGroups: VIDEO_LIST_JI heightFactor=" + entry.heightFactor);
                            break;
                        case 7: // IMG_AD
                            // About 114 of the 330 height.
                            entry.heightFactor = 0.34545454f;
                            Log.d(TAG, "generateMenuEntriesFromGroups: IMG_AD heightFactor=" + entry.heightFactor);
                            break;
                        case 5: // PROGRAM_LIST_H
                            // About 312 of the 330 height, so only a little space is left, and the
                            // translation works out negative.
                            entry.heightFactor = 0.94545454f;
                            Log.d(TAG, "generateMenuEntriesFromGroups: PROGRAM_LIST_H heightFactor=" + entry.heightFactor);
                            break;
                        case 4: // VIDEO_LIST_TEXT，根据节目数量确定高度
                            // With 9 or fewer programs the line takes about 265 of the 330 height.
                            // With 10 or more it takes about 320.
                            entry.heightFactor = group.list.size() <= 9 ? 0.8030303f : 0.969697f;
                            Log.d(TAG, "generateMenuEntriesFromGroups: VIDEO_LIST_TEXT heightFactor=" + entry.heightFactor);
                            break;
                        default:
                            entry.heightFactor = 0.75757575757575757575757575f; // 默认高度因子
                            Log.d(TAG, "generateMenuEntriesFromGroups: default heightFactor=" + entry.heightFactor);
                            break;
                    }

                    entries.add(entry);
                    Log.d(TAG, "generateMenuEntriesFromGroups: added entry " + entries.size() + " for group " + i);
                } else {
                    Log.w(TAG, "generateMenuEntriesFromGroups: group " + i + " has null or empty list");
                }
            }
        } else {
            Log.w(TAG, "generateMenuEntriesFromGroups: groups list is null");
        }
        Log.d(TAG, "generateMenuEntriesFromGroups returning " + entries.size() + " entries");
        return entries;
    }

    /**
     * 支持的数据结构定义
     */
    public static class GroupedProgramList {
        public int total;
        public List<ProgramGroup> groups;
    }

    /**
     * Gson builds groups through the no-argument constructor, so data is only what the JSON holds.
     * For an Object field that is Gson's generic maps and lists.
     */
    public static class ProgramGroup {
        public String type;
        public String label;       // 分类标签
        public int entryType;      // 条目类型
        public List<Program> list; // 节目列表
        public Object data;        // 动态数据对象

        // 构造函数
        public ProgramGroup() {
        }

        /**
         * data starts as the same list object as list, so an entry built from this group gets the
         * program list.
         */
        public ProgramGroup(String label, int entryType, List<Program> list) {
            this.label = label;
            this.entryType = entryType;
            this.list = list;
            this.data = list; // 默认data字段也使用list数据
        }
    }

    /**
     * VerticalPagerAdapter - 垂直分页适配器
     * 使用MenuLineEntry和BaseMenuLine来渲染不同类型的内容
     */
    private static class VerticalPagerAdapter extends ArrayPagerAdapter<MenuLineEntry> implements ViewPager2.FastRebind {
        /**
         * The dialog is closed when any item in any line is clicked. It may be null, and the click
         * handler checks for that.
         */
        private BaseDialog dialog;

        public VerticalPagerAdapter(List<MenuLineEntry> items, BaseDialog dialog) {
            setItems(items);
            this.dialog = dialog;
        }

        @Override
        protected void onViewDetached(View view) {
            // Bitmaps are released when a line leaves the pager, so rebinding later has to fetch
            // the images again.
            if (view instanceof BaseMenuLine) {
                ((BaseMenuLine) view).releaseBitmaps();
            }
        }

        @Override
        public void bindData(View page, int position) {
            BaseMenuLine v = (BaseMenuLine) page;
            MenuLineEntry line = getItem(position);
            // The entry records its position before it is handed to the line. The tag lets other
            // code get the entry back from the page view.
            line.bindPosition = position;
            v.setLineEntry(line);
            v.setTag(line);
        }

        @Override
        public int getPageType(int position) {
            MenuLineEntry entry = getItem(position);
            // Each entry type maps to its own page type, so a line built for one type is not
            // rebound to an entry of another type.
            return entry.type; // 不同类型不同布局
        }

        @Override
        public View createView(ViewGroup container, int position) {
            // The line is created from the entry at this position, and its class depends on the
            // entry's type.
            BaseMenuLine v = MenuLineEntry.createLine(container, getItem(position));
            v.setImageFetcher(ThemeManager.sImageFetcher);
            // A click in any line only dismisses the dialog and returns false. Unlike
            // showMediaListDlg, it does not pass on to the default SimpleAdapterHost handling.
            v.setDelegateHost(new ProgramAdapter.SimpleAdapterHost() {
                @Override
                public boolean onClick(View view) {
                    Log.d(TAG, "VerticalPagerAdapter delegateHost onClick called");
                    // 点击后关闭 dialog
                    if (dialog != null) {
                        Log.d(TAG, "VerticalPagerAdapter dismissing dialog");
                        dialog.dismiss();
                    } else {
                        Log.w(TAG, "VerticalPagerAdapter dialog is null");
                    }
                    return false;
                }
            });
            return v;
        }

        @Override
        public float getPageWidth(int position) {
            // 返回项目的高度因子（高度百分比）
            MenuLineEntry entry = getItem(position);
            // The same heightFactor that sets the line's share of the pager is what
            // calculateYTranslation reads. Changing it moves both the page size and the content
            // offset.
            return entry.heightFactor;
        }
    }
}
