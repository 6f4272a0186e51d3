/*
 * Builds the search page in code, with the typed text and keyboard on the left and the result
 * pager on the right. The keyboard reports each change of the typed text through onInputChange,
 * which shows the text and re-labels the adapter with the current column. moveFocusToResult hands
 * focus to the pager. Other components call the public helpers to add fixed request parameters, to
 * record an opened result on the server and to schedule tracking reports. Tracking goes through
 * uiHandler so that delayed reports can be replaced or dropped, and onDestroy clears pending
 * messages and the record helper's callbacks.
 */
package com.melsadex.join.homed.search;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.VerticalViewPager2;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.melsadex.android.net.http.RequestParams;
import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.widget.FlowAdapterLayout;
import cn.melsadex.android.widget.WeightGridLayout;

import com.melsadex.join.homed.lib.data.BaseResponse;
import com.melsadex.join.homed.lib.data.HomedAPI;
import com.melsadex.join.homed.lib.data.homed.Program;
import com.melsadex.join.homed.lib.data.homed.ProgramType;
import com.melsadex.join.homed.stb.AppICHelper;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.ClientActivity;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.R;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.domain.BaseTreeNavMediaDataSource;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.protocol.a7.ServiceHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The search page ("search"): the on-screen keyboard on the left, the results, hot keywords, ranks and local
 * history in a pager on the right (SearchProgramAdapter). Extras: "label" (the column searched in), "keyword".
 */
public class SearchActivity extends ClientActivity implements KeyboardLayout.OnKeyboardActionListener {
    /**
     * uiHandler message codes. obj carries a Program, an AppICHelper.SearchAction, or a
     * List<Program> with the page in arg1.
     */
    static final int MSG_FOCUS_STAY = 1;
    static final int MSG_TRACK_SEARCH = 2;
    static final int MSG_TRACK_EXPOSURE = 3;

    /** Result layout: 0 posters with the content types on the right, 1 lines with the types on top, 2 names. */
    public int layout = BusinessConfig.sSearchLayout;
    /** 0 loads every result at once, otherwise page by page. */
    public int loadMore = BusinessConfig.sSearchLoadMore;
    /**
     * The column searched in stays root unless the "label" extra names a child found under root.
     */
    public ProgramType current = StbApp.root;
    public ThemeManager.Theme theme = ThemeManager.mainTheme;
    /** An outside data source that answers the searches instead of Homed, or null. */
    public BaseTreeNavMediaDataSource uniDS;
    public LocalSearchHistory localSearchHistory;
    /** The result lines one below the other: the adapter's page widths are heights, in shares of 720 dp. */
    public VerticalViewPager2 contentPager;
    public FlowAdapterLayout contentTypeHList;
    KeyboardLayout keyboard;
    /** The text typed on the keyboard. */
    TextView input;
    /**
     * One helper is reused for every record request, and its callback handler is cleared in
     * onDestroy.
     */
    private final ServiceHelper recordHelper = ServiceHelper.createOneHelper();
    SearchProgramAdapter<Object> adapter;

    public Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_FOCUS_STAY:
                    // Objects other than a Program are ignored.
                    if (msg.obj instanceof Program) {
                        AppICHelper.me.trackPageInfo((Program) msg.obj, 0, "search");
                    }
                    break;
                case MSG_TRACK_SEARCH:
                    AppICHelper.me.trackSearchAction((AppICHelper.SearchAction) msg.obj);
                    break;
                case MSG_TRACK_EXPOSURE:
                    // trackLabelSelectedPagePrograms posts this message with a List<Program>,
                    // which makes the unchecked cast hold for that sender.
                    List<Program> programs = (List<Program>) msg.obj;
                    AppICHelper.me.trackProgramsExposure(programs, msg.arg1);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The label may be stored as a long or an int. The int read, defaulting to 0, serves as
        // the default of the long read, so either form is picked up.
        long label = getIntent().getLongExtra("label", getIntent().getIntExtra("label", 0));
        // A label of 0, or one not found under root, leaves current at its initial value.
        if (label != 0 && StbApp.root != null && StbApp.root.findChild(label) != null) {
            current = StbApp.root.findChild(label);
        }
        localSearchHistory = new LocalSearchHistory(this);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout left = new LinearLayout(this);
        left.setOrientation(LinearLayout.VERTICAL);
        input = new TextView(this);
        input.setSingleLine(true);
        input.setTextColor(theme.primaryTextColor);
        input.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.textDp32);
        // The input line is fixed at 60 dp, and the keyboard below takes the remaining height
        // through zero height and weight 1.
        left.addView(input, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, SysUtils.dp2px(60)));
        keyboard = new KeyboardLayout(this);
        keyboard.applyTheme(theme);
        keyboard.setListener(this);
        left.addView(keyboard, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        // The left column is fixed at 420 dp, and the right column takes the rest of the width
        // through weight 1.
        root.addView(left, new LinearLayout.LayoutParams(SysUtils.dp2px(420), ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout right = new LinearLayout(this);
        right.setOrientation(LinearLayout.VERTICAL);
        contentTypeHList = new FlowAdapterLayout(this);
        contentTypeHList.setVisibility(View.GONE);
        right.addView(contentTypeHList, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        FrameLayout results = new FrameLayout(this);
        contentPager = new VerticalViewPager2(this);
        // Keeps two pages on each side of the shown page alive.
        contentPager.setOffscreenPageLimit(2);
        results.addView(contentPager, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        WeightGridLayout contentTypes = new WeightGridLayout(this);
        // The id lets this list be found by id. It starts hidden and overlays the right 200 dp of
        // the results through gravity END.
        contentTypes.setId(R.id.content_type_list);
        contentTypes.setVisibility(View.GONE);
        FrameLayout.LayoutParams typesParams = new FrameLayout.LayoutParams(SysUtils.dp2px(200), ViewGroup.LayoutParams.MATCH_PARENT);
        typesParams.gravity = android.view.Gravity.END;
        results.addView(contentTypes, typesParams);
        right.addView(results, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(right, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        setContentView(root);

        String keyword = getIntent().getStringExtra("keyword");
        // A missing keyword becomes "", so the adapter is never given null.
        adapter = new SearchProgramAdapter<>(this, current, keyword == null ? "" : keyword, 0);
        contentPager.setAdapter(adapter);
        // A null or empty keyword leaves the keyboard as it is.
        if (!TextUtils.isEmpty(keyword)) {
            keyboard.append(keyword);
        }
        keyboard.requestFocus();
    }

    /**
     * Another search while the page is open: the keyword given replaces what was typed.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the intent makes later getIntent calls see the new extras.
        setIntent(intent);
        String keyword = intent.getStringExtra("keyword");
        // Clearing the buffer first makes the new keyword replace the typed text rather than
        // extend it, and a missing keyword leaves the buffer empty.
        keyboard.inputBuf.setLength(0);
        keyboard.append(keyword == null ? "" : keyword);
    }

    @Override
    public void onInputChange(String text) {
        input.setText(text);
        // Every change, including one to empty text, re-queries the adapter for the current
        // column.
        adapter.setLabel(current, text, 0);
    }

    @Override
    public void moveFocusToResult() {
        contentPager.requestFocus();
    }

    /**
     * Parameters every search request of this page carries.
     */
    public void addFixedParams(RequestParams params) {
        // providerid is added only when it is configured as a non-empty string.
        if (!TextUtils.isEmpty(BusinessConfig.sSearchProviderId)) {
            params.put("providerid", BusinessConfig.sSearchProviderId);
        }
    }

    /**
     * The user opened program, found with keyword: the search goes to the user's search history on the server.
     */
    public void addSearchRecord(Object program, String keyword) {
        // programid is added only for a Program, and any other object sends the keyword alone.
        RequestParams params = HomedDataManager.getRequestParams();
        params.put("keyword", keyword);
        if (program instanceof Program) {
            params.put("programid", String.valueOf(((Program) program).id));
        }
        // The URL is set on the shared helper before each call. The response class is BaseResponse
        // and no callback is given, so the reply is not handled here.
        recordHelper.setRootUrl(HomedAPI.HISTORY_ADD_SEARCH_RECORD);
        recordHelper.callServiceAsync(this, params, BaseResponse.class, null);
    }

    /**
     * Reports the programs of the results shown, once they stayed on screen a moment.
     */
    public void trackLabelSelectedPagePrograms(int page) {
        // Dropping the pending report means quick page changes produce one report, for the last
        // page shown, once the delay has passed.
        uiHandler.removeMessages(MSG_TRACK_EXPOSURE);
        List<Program> programs = new ArrayList<>();
        // Every Program item of the adapter is collected and other items are skipped. The page
        // number travels separately in arg1.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getItem(i) instanceof Program) {
                programs.add((Program) adapter.getItem(i));
            }
        }
        Message msg = uiHandler.obtainMessage(MSG_TRACK_EXPOSURE, page, 0, programs);
        uiHandler.sendMessageDelayed(msg, BusinessConfig.sPortalFocusKeepTimes);
    }

    @Override
    protected void onDestroy() {
        // A null token removes every pending message, so no tracking runs after the page is gone.
        uiHandler.removeCallbacksAndMessages(null);
        recordHelper.clearCallbackHandler();
        super.onDestroy();
    }
}
