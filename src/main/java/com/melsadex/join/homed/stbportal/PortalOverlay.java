/*
 * Shows a full-screen translucent dialog holding a clock and one horizontal content line, built
 * from the patch wall data for the activity's current root label. The constructor inflates the
 * overlay and calls updatePatchWallData. Its async response goes to show, which parses the label's
 * layout template and rebuilds the line inside root. toggleDisplay opens or closes the dialog. On
 * opening it binds the latest entry to the line, and centerLine then shifts the line sideways. The
 * clock and the line's activation run only while the dialog is showing, and dismissal stops both.
 */
package com.melsadex.join.homed.stbportal;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.melsadex.android.net.http.RequestParams;
import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.util.WeakRefHandler;
import cn.melsadex.android.widget.SelectorRelativeLayout;

import com.melsadex.join.homed.lib.data.HomedAPI;
import com.melsadex.join.homed.lib.data.homed.ProgramType;
import com.melsadex.join.homed.lib.data.patchwall.RespPatchwalList;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.PosterSizeConfig;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.util.TimeHelper;
import com.melsadex.join.homed.stbportal.domain.LayoutTemplate;
import com.melsadex.join.homed.stbportal.domain.LineEntry;
import com.melsadex.join.homed.stbportal.domain.MenuEntry;
import com.melsadex.join.homed.stbportal.ui.BaseMenuFragment;
import com.melsadex.join.homed.stbportal.ui.widget.BaseLine;
import com.melsadex.join.protocol.a7.ServiceHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import tvkit.item.R;

public class PortalOverlay {
    static final String TAG = PortalOverlay.class.getSimpleName();
    private MainActivity activity;
    /**
     * Root label whose id and poster drive the request and the backdrop. It is refreshed from
     * activity.displayRoot on each updatePatchWallData call.
     */
    public ProgramType label;
    /**
     * Current line view, replaced by show on each successful response and null until the first one
     * arrives.
     */
    public BaseLine line;
    /**
     * Guards updatePatchWallData so that only one request runs at a time. It is cleared in the
     * response handler, or at once when there is no label.
     */
    private boolean isUpdatingPatchWall;
    private TextView text;
    public ViewGroup root;

    /**
     * show reads this to decide whether to bind a new line right away or leave binding to
     * toggleDisplay.
     */
    public boolean isShowing = false;
    private SimpleDateFormat hour = new SimpleDateFormat("HH:mm");
    private SimpleDateFormat day = new SimpleDateFormat("yyyy.MM.dd EEEE");
    /**
     * Redraws the clock as the white hour followed by the date, then reschedules itself for the
     * next whole minute. At 12:07:45 the delay is (60 - 45) * 1000 = 15000 ms, so the next tick
     * lands at 12:08:00.
     */
    private Handler.Callback callback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            Calendar c = TimeHelper.currentCal();
            Date date = new Date(c.getTimeInMillis());
            text.setText(Html.fromHtml("<font color='#FFFFFF'>" + hour.format(date) + "</font> " + day.format(date)));
            int sec = c.get(Calendar.SECOND);
            uiHandler.sendEmptyMessageDelayed(0, (60 - sec) * 1000);
            return true;
        }
    };
    /**
     * Ticks run on the main looper because the callback updates a TextView. toggleDisplay starts
     * them and the dismiss listener removes them.
     */
    private Handler uiHandler = new WeakRefHandler(Looper.getMainLooper(), callback);

    public SelectorRelativeLayout wrap;

    /**
     * The first child of wrap is the container that later receives the line. The data request
     * starts at once, so the line can be built before the first toggle.
     */
    public PortalOverlay(MainActivity activity) {
        this.activity = activity;
        wrap = (SelectorRelativeLayout) LayoutInflater.from(activity)
                .inflate(com.melsadex.join.homed.stb.R.layout.portal_layout_overlay, null);
        root = (ViewGroup) wrap.getChildAt(0);
        text = (TextView) root.findViewById(tvkit.item.R.id.text);
        updatePatchWallData();
    }

    /**
     * Created on the first display and then reused; wrap is set as its content only once.
     */
    private Dialog dialog;

    /**
     * Closes the overlay when it is showing. Otherwise it creates or reuses the dialog, sets the
     * backdrop and starts the clock, then activates the line if one exists.
     */
    public void toggleDisplay() {
        Log.d(TAG, "toggleDisplay isShowing = " + isShowing);
        if (isShowing) {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            isShowing = false;
        } else {
            if (dialog == null) {
                dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
                // Runs on every dismissal path, including the back key, so isShowing, the clock
                // and the line's bitmaps are reset even when toggleDisplay did not close the
                // dialog.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        uiHandler.removeCallbacksAndMessages(null);
                        if (line != null) {
                            line.setActivated(false);
                            line.releaseBitmaps();
                        }
                        isShowing = false;
                    }
                });
                dialog.setContentView(wrap);
            }

            // Reset on every show, so a backdrop from an earlier label does not linger when the
            // new label has no poster URL.
            wrap.setBackgroundDrawable(new ColorDrawable(0xE8000000));
            if (label != null && label.poster_list != null) {
                String url = label.poster_list.getUrl(PosterSizeConfig.map("1920x1080"));
                Log.d(TAG, label.name + " bg poster " + url);
                if (!TextUtils.isEmpty(url))
                    activity.imgFetcher.loadImage(url, wrap);
            }

            dialog.show();
            // Theme selector and text styling are read from activity.currentTheme at each open, so
            // a theme change takes effect on the next display.
            ThemeSelectorHelper.setupSelector(wrap.getViewGroupSelector(), activity.currentTheme);
            text.setTextColor(0xFF888888);
            float px24 = activity.currentTheme.textDp24;
            text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, px24);
            // First tick runs immediately; later ticks align to minute boundaries.
            uiHandler.sendEmptyMessage(0);
            isShowing = true;

            // Binding here covers a line that was built while the overlay was hidden, since show
            // binds only when isShowing is true.
            if (line != null) {
                // The block's layout may have come with a column page after the line was built.
                if (entry.lineConfig.childPositions == null) {
                    // Recomputes pageHeight from the layout that is now available and resizes the
                    // line to match.
                    PortalConfig.calcHeight(entry);
                    line.getLayoutParams().height = (int) (SysUtils.dp2px(648.0F) * entry.pageHeight);
                }
                line.doSetLineEntry(entry);
                line.setActivated(true);
                centerLine();
            }
        }
    }

    /**
     * Centers the visible content of the line inside root, leaving a margin of dp2px(148) split
     * evenly on both sides. It is posted so that it runs after layout, when child edges are known.
     * Visible direct children, and the children of visible ViewGroup children, add their left and
     * right edges to min and max. Example: w = 1000, min = 20 and max = 820 give a span of 800 and
     * a translation of ((1000 - 800) >> 1) - 20 + dp2px(74) = 80 + dp2px(74). When the content is
     * at least as wide as w, or max stays 0, the translation is left unchanged.
     */
    private void centerLine() {
        line.post(new Runnable() {
            @Override
            public void run() {
                int min = Integer.MAX_VALUE;
                int max = 0;

                int childCount = line.getChildCount();
                int checkedViews = 0;
                for (int i = 0; i < childCount; i++) {
                    View child = line.getChildAt(i);
                    if (child.getVisibility() != View.VISIBLE)
                        continue;
                    if (child instanceof ViewGroup) {
                        int grandCount = ((ViewGroup) child).getChildCount();
                        for (int j = 0; j < grandCount; j++) {
                            View grand = ((ViewGroup) child).getChildAt(j);
                            min = Math.min(child.getLeft() + grand.getLeft(), min);
                            max = Math.max(child.getLeft() + grand.getRight(), max);
                            checkedViews++;
                        }
                        continue;
                    }
                    Log.d(TAG, "checking " + child);
                    min = Math.min(child.getLeft(), min);
                    max = Math.max(child.getRight(), max);
                    checkedViews++;
                }

                int w = root.getWidth() - SysUtils.dp2px(148);

                if (max > 0 && w > 0 && w > max - min) {
                    line.setTranslationX(((w - max + min) >> 1) - min + SysUtils.dp2px(74));
                }

                Log.d(TAG, "centerLine count=" + childCount + ", checkedViews=" + checkedViews
                        + ", min=" + min + ", max=" + max
                        + ", tx=" + line.getTranslationX() + " ,w :" + w);
                // Focus moves to the line after positioning, so key navigation starts inside it.
                line.requestFocus();
            }
        });
    }

    /**
     * Requests page 1, holding one entry, of the patch wall list for the current root label. The
     * params and ServiceHelper settings are applied to the activity's helper right before the
     * call. Only the first block of a successful, non-empty response reaches show; any other
     * response just clears the in-flight flag.
     */
    public void updatePatchWallData() {
        if (isUpdatingPatchWall) {
            return;
        }
        isUpdatingPatchWall = true;

        label = activity.displayRoot;
        if (label == null) {
            Log.d(TAG, "updatePatchWallData invalid label");
            isUpdatingPatchWall = false;
            return;
        }

        String url = HomedAPI.HOMED_PATCHWALL_GET_LIST;
        RequestParams params = HomedDataManager.getRequestParams();
        params.put("pageidx", String.valueOf(1));
        params.put("pagenum", String.valueOf(1));
        // ver, originalid and additive_sort are added only when the layout setting, the label's
        // original id or user profiles call for them.
        if (BusinessConfig.sPortalHomedLayout == 1) {
            params.put("ver", "1");
        }
        params.put("label", String.valueOf(label.id));
        if (label.original_id != null) {
            params.put("originalid", label.original_id);
        }
        if (StbApp.isUserprofileOn()) {
            params.put("additive_sort", "2");
        }

        ServiceHelper sHelper = activity.sHelper;
        sHelper.setRootUrl(url);
        sHelper.setUseCache(true);
        sHelper.setHeaders(StbApp.sApp.getCacheHeader());
        sHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
        sHelper.callServiceAsync(activity, params, RespPatchwalList.class,
                new ServiceHelper.ResponseHandlerT<RespPatchwalList>() {
                    @Override
                    public void onResponse(boolean isOnline, RespPatchwalList o) {
                        if (o != null && o.isSuccess() && o.type_list != null && o.type_list.size() > 0) {
                            RespPatchwalList.BlockList item = o.type_list.get(0);
                            PortalOverlay.this.show(item);
                        }
                        isUpdatingPatchWall = false;
                        Log.d(TAG, "updatePatchWallData end ");
                    }
                });
    }

    private LineEntry entry;

    /**
     * Rebuilds the line from the first block item, using the first layout template in the root
     * label's layout_ids JSON. The line type is the template's layout id plus 100, and a null
     * title counts as 0, which hides the title. The old line is deactivated and removed before the
     * new one is added with a height of dp2px(648) times the entry's pageHeight. A failure while
     * parsing the template is logged and returns before the current line is touched.
     */
    private void show(RespPatchwalList.BlockList item) {
        if (item != null && item.block_list != null && item.block_list.size() > 0) {
            RespPatchwalList.BlockItem blockItem = item.block_list.get(0);

            try {
                String json = activity.displayRoot.layout_ids;
                Log.d(TAG, "show root layout_ids=" + json);

                if (TextUtils.isEmpty(json)) {
                    Log.d(TAG, "show skip for invalid layout_ids");
                    return;
                }

                LayoutTemplate template;
                BaseMenuFragment.LayoutData layouts = HomedDataManager.gson.fromJson(json, BaseMenuFragment.LayoutData.class);
                template = layouts.list.get(0);
                ThemeManager.PortalLine pd = new ThemeManager.PortalLine();
                pd.type = template.getLayoutId() + 100;
                pd.name = blockItem.sub_name;
                if (template.title == null)
                    template.title = 0;
                pd.hideTitle = template.title == 0;

                LineEntry entry = new LineEntry(new MenuEntry("", 0), pd);
                entry.template = template;
                entry.blockItem = blockItem;
                entry.setData(blockItem.list);
                PortalConfig.calcHeight(entry);

                if (line != null) {
                    line.setActivated(false);
                    root.removeView(line);
                }

                line = PortalConfig.createLine(root, entry);
                line.fallbackTheme = activity.currentTheme;
                line.setImageFetcher(activity.imgFetcher);
                // Kept beside the line so toggleDisplay can rebind it when the overlay opens
                // later.
                this.entry = entry;
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        (int) (SysUtils.dp2px(648.0F) * entry.pageHeight));

                root.addView(line, params);

                // When the overlay is hidden, toggleDisplay binds the entry later instead.
                if (isShowing) {
                    line.doSetLineEntry(entry);
                    line.setActivated(true);
                    centerLine();
                }
            } catch (Exception e) {
                Log.w(TAG, e);
            }
        }
    }
}
