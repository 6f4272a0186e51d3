/*
 * Shows the results of a voice search as a vertically paged grid of programs and opens the one the
 * user picks. Each onResume clears the adapter and reads the current intent. A "raw_data" extra is
 * parsed directly; otherwise the "keywords" extra is read as a JSON array of slot objects and sent
 * to one of two search services, chosen by the "voice_search_type" option. Every path that gets a
 * non-empty list posts MSG_DATA_LOADED_SUCCESS to mHandler, whose showResult builds the pager
 * adapter. listData keeps the full result list for updatePager and openVideoByXiaoWei, and two
 * FocusSelectors, switched by a global focus listener, draw the focus frame either on list items
 * or on the rest of the page.
 */
package com.melsadex.xiaowei.view.view;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.melsadex.android.net.http.RequestParams;
import cn.melsadex.android.net.imgcache.ImageFetcher;
import cn.melsadex.android.net.imgcache.SharedImageFetcher;
import cn.melsadex.android.util.ViewGroupSelector;
import cn.melsadex.android.widget.SelectorRelativeLayout;

import com.melsadex.join.homed.lib.data.HomedConf;
import com.melsadex.join.homed.lib.data.homed.Program;
import com.melsadex.join.homed.lib.data.search.RespProgramList;
import com.melsadex.join.homed.stb.AppICHelper;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.ClientActivity;
import com.melsadex.join.homed.stb.EntryRouter;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.R;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.util.AnimUtils;
import com.melsadex.join.homed.stb.util.FocusSelector;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.protocol.a7.ServiceHelper;
import com.melsadex.join.topway.homed.live.Messager;
import com.melsadex.join.topway.homed.search.jx.list.ListPagerAdapter;
import com.melsadex.join.topway.homed.search.jx.list.ListProgramPagerAdapter;
import com.melsadex.join.topway.homed.search.widget.GradientFrameLayout;
import com.melsadex.join.topway.homed.search.widget.VerticalViewPager;
import com.melsadex.join.topway.homed.vod.VideoPlayerActivity;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 小维语音搜索结果页 */
public class XiaoweiSearchActivity extends ClientActivity {

    private static final String TAG = XiaoweiSearchActivity.class.getSimpleName();
    /**
     * Root layout that owns the page-level FocusSelector; the result pager has its own selector,
     * and only one of the two draws at a time.
     */
    private SelectorRelativeLayout xiaowei_search_root;
    private ImageView xiaowei_search_bg;
    private FrameLayout xiaowei_search_left_list;
    private GradientFrameLayout ipanel_search;
    private GradientFrameLayout ipanel_all;

    private View fill;
    private LinearLayout search_introduction;
    private TextView xiaowei_search_keyword;
    private TextView page_num;
    private TextView xiaowei_hint;
    private VerticalViewPager xiaowei_search_result_list;
    private LinearLayout search_no_result;
    private RelativeLayout mLlFooter;


    /**
     * Updated by the pager's scroll listener: true while the pager reports it is scrolled to its
     * top.
     */
    private boolean isViewPagerOnTop = true;
    private static final int columnNum = 5;
    /**
     * Created empty in initData.
     */
    private SparseArray<List<Program>> programs;

    private ValueAnimator anim;

    private Drawable mListFocus;
    /**
     * Theme "main" focus drawable, used as the default selector of both FocusSelectors.
     */
    private Drawable mItemFocus; // 移动的可伸缩焦点
    private Drawable mClearFocus; // 未使用

    private ServiceHelper mHelper;
    private int mTotalPage;
    private ImageFetcher mImageFetcher;
    private ListProgramPagerAdapter mProgramAdapter;
    /**
     * Zero-based index of the pager page that last gained focus; reset to 0 by showResult and used
     * by updatePager and updatePageNum.
     */
    private int mPage;

    /**
     * What codes for mHandler: 1 shows a loaded result list, 5 resumes image loading, 2 opens a
     * result chosen by voice.
     */
    public static final int MSG_DATA_LOADED_SUCCESS = 1;
    public static final int MSG_START_LOADING_IMAGE = 5;
    public static final int MSG_OPEN_ITEM_BY_XIAOWEI = 2;

    //语音:搜索
    String keyWords;
    /**
     * Holds the "keywords" extra, then the slot array text once a request has been sent.
     */
    private String jsonString;
    /**
     * Set to true in onCreate and cleared the first time showResult opens a single result by
     * itself, so that happens at most once per activity instance, even across later onResume
     * calls.
     */
    private boolean isFirstOpenActivity;
    /**
     * Called by the adapter when an item gains or loses focus; it keeps the page counter current
     * and loads more items as focus nears the end.
     */
    private ListPagerAdapter.OnFocusChangedListener onFocusChangedListener = new ListPagerAdapter.OnFocusChangedListener() {

        @Override
        public void onFocusChanged(View v, boolean hasFocus, int page, int position) {
            ListPagerAdapter<?> mAdapter = (ListPagerAdapter<?>) xiaowei_search_result_list.getAdapter();
            if (mAdapter != null) {
                int totalPage = mAdapter.getCount();
                Log.d(TAG, "totalPage:" + totalPage);
                if (hasFocus) {
                    mPage = page;
                    // Loads more items once focus reaches one of the last two pages, e.g. with 8
                    // pages, focusing page 6 or 7 calls updatePager.
                    if (page >= totalPage - 2) {
                        updatePager();
                    }
                    page_num.setVisibility(View.VISIBLE);
                    // mTotalPage is the adapter count taken in showResult, not the totalPage read
                    // above.
                    updatePageNum(mPage, mTotalPage);
                }
            }
        }
    };


    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        Log.d(TAG, "oncreate");
        setContentView(R.layout.xiaowei_search_result_layout);
        // Views must be bound before initData, which attaches selectors and listeners to them.
        initViews();
        initData();
        // Registered after initData because the listener casts and toggles the selectors that
        // initData installs.
        getWindow().getDecorView().getViewTreeObserver().addOnGlobalFocusChangeListener(globalFocusChangeListener);
        isFirstOpenActivity = true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.d(TAG, "onNewIntent " + intent.toUri(0));
        super.onNewIntent(intent);
        // Replaces the stored intent so the onResume that follows reads the new extras and runs
        // the new search.
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        String my_tag = TAG;
        Log.d(my_tag, "onResume");
        // Lets image loading continue after a pause caused by scrolling.
        if (mImageFetcher != null) {
            mImageFetcher.setPauseWork(false);
        }

        // Drops the old results before a new search starts, so a repeated search does not show
        // stale items.
        if (mProgramAdapter != null) {
            mProgramAdapter.clear();
        }
        // 直接传入的搜索数据优先展示
        String raw_search_data = getIntent().getStringExtra("raw_data");
        // A non-empty raw payload skips the network, and the keyword request below is not made.
        if (!TextUtils.isEmpty(raw_search_data)) {
            showResultByRaw(raw_search_data);
            return;
        }
        jsonString = getIntent().getStringExtra("keywords");
        Log.d(my_tag, "keywords: " + jsonString);
        JSONArray jsonArray = null;
        try {
            // A keywords extra that is missing or not a JSON array throws here and lands in the
            // catch, so no search runs and the screen keeps whatever it shows.
            jsonArray = new JSONArray(jsonString);
            String search_type = BusinessConfig.getExtOption("voice_search_type", "0");
            Log.d(my_tag, "voice_search_type: " + search_type);
            // Option value "1" selects the keyword service that takes a single search word; any
            // other value, including the default "0", uses the multi-field search.
            if (search_type.equals("1")) {
                startRequestLocalByKeyWord(jsonArray);
            } else {
                startRequest(jsonArray);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses an already fetched result list given as JSON and hands it to mHandler exactly as a
     * network response would be.
     */
    private void showResultByRaw(String raw_data) {

        try {
            RespProgramList searchresult = HomedDataManager.gson.fromJson(raw_data, RespProgramList.class);
            // An empty list still goes to mHandler, where showResult returns early, so the
            // no-result panel is not shown on this path.
            Log.d(TAG, "searchresult:" + searchresult.list.size());
            listData = searchresult.list;
            Message msg = mHandler.obtainMessage(MSG_DATA_LOADED_SUCCESS,
                    searchresult.list);
            // Removes any queued load message first so only the newest list is shown.
            mHandler.removeMessages(MSG_DATA_LOADED_SUCCESS);
            mHandler.sendMessage(msg);

        }catch (Throwable t){
            Log.w(TAG, "failed to parse " + raw_data);
            Messager.show("搜索数据异常", 5000);
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
        // Drops queued messages, including a delayed image-resume or a pending list display;
        // onResume starts a fresh search, so nothing is lost.
        mHandler.removeCallbacksAndMessages(null);
        SharedImageFetcher.clearMemoryCache();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        if (mImageFetcher != null) {
            // Shuts down the fetcher created in initData.
            mImageFetcher.stopFetcher();
        }
    }

    /**
     * Sends the multi-field search: each non-empty slot value becomes a URL query parameter, and
     * the spoken values are joined into keyWords for the hint line.
     */
    public void startRequest(JSONArray slots) {
        Log.d(TAG, "startRequest");
        // With no slots there is no request, and the screen is left unchanged.
        if (slots == null || slots.length() <= 0)
            return;

        String T_NUMBER = getValueFromArray(slots, "T.NUMBER");
        String search_class = getValueFromArray(slots, "search_class");
        String star_name = getValueFromArray(slots, "star_name");
        String title = getValueFromArray(slots, "title");
        String area = getValueFromArray(slots, "area");
        String time = getValueFromArray(slots, "time");
        String movie_type = getValueFromArray(slots, "user_movie_type");
        String user_movie_rank = getValueFromArray(slots, "user_movie_rank");
        String alahttp = HomedConf.HOST_SLAVE + "/bs/?debug=false&searchType=1";

        StringBuilder value = new StringBuilder();

        // The star name is sent twice, as the free-text searchText and as the person filter.
        value.append(fillParam("searchText", star_name));

        value.append(fillParam("name", title));
        value.append(fillParam("person", star_name));
        value.append(fillParam("category", search_class));
        value.append(fillParam("startyear", time));
        value.append(fillParam("area", area));
        value.append(fillParam("season", T_NUMBER));
        value.append(fillParam("modifier", movie_type));
        // Always asks for the first 40 results, starting at index 1.
        value.append("&startindex=1&count=40");
        // keyWords joins time, star name, rank, title, area, type and class in that order, each
        // non-empty value after a space except time; e.g. empty time, star "A" and title "B" give
        // " A B".
        keyWords = time;
        if (TextUtils.isEmpty(time)) {
            keyWords = "";
        }
        if (TextUtils.isEmpty(star_name)) {
            keyWords = keyWords + "";
        } else {
            keyWords = keyWords + " " + star_name;
        }
        if (TextUtils.isEmpty(user_movie_rank)) {
            keyWords = keyWords + "";
        } else {
            keyWords = keyWords + " " + user_movie_rank;
        }
        if (TextUtils.isEmpty(title)) {
            keyWords = keyWords + "";
        } else {
            keyWords = keyWords + " " + title;
        }
        if (TextUtils.isEmpty(area)) {
            keyWords = keyWords + "";
        } else {
            keyWords = keyWords + " " + area;
        }
        if (TextUtils.isEmpty(movie_type)) {
            keyWords = keyWords + "";
        } else {
            keyWords = keyWords + " " + movie_type;
        }
        if (TextUtils.isEmpty(search_class)) {
            keyWords = keyWords + "";
        } else {
            keyWords = keyWords + " " + search_class;
        }
        GlobalSearchRequest request = new GlobalSearchRequest();
        // Without a logged-in user the access token is sent as an empty string.
        request.setAccesstoken(StbApp.currentLogin != null ? StbApp.currentLogin.access_token : "");
        request.setVer(1.1);
        // The helper is shared, so serializer type and root URL are set again before every call;
        // the query string is appended to the root URL.
        mHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
        mHelper.setRootUrl(alahttp + value.toString());
        mHelper.callServiceAsync(this, request, RespProgramList.class,
                new ServiceHelper.ResponseHandlerT<RespProgramList>() {
                    @Override
                    public void onResponse(boolean success,
                                           RespProgramList result) {
                        Log.d(TAG, "success:" + success + "--result not null:" + (result != null));
                        // Only ret 0 with a non-empty list counts as a hit; any other outcome
                        // shows the no-result panel.
                        if (success && result != null
                                && result.ret == 0) {
                            if (result.list != null && result.list.size() > 0) {
                                Log.d(TAG, "searchresult:" + result.list.size());
                                listData = result.list;
                                Message msg = mHandler.obtainMessage(MSG_DATA_LOADED_SUCCESS,
                                        result.list);
                                mHandler.removeMessages(MSG_DATA_LOADED_SUCCESS);
                                mHandler.sendMessage(msg);
                            } else {//：无结果
                                search_no_result.setVisibility(View.VISIBLE);
                            }
                        } else {//：无结果
                            search_no_result.setVisibility(View.VISIBLE);
                        }
                        // On no result, the keyword line stays visible so the user sees what was
                        // searched, while the list, page number and hint are hidden.
                        if (search_no_result.getVisibility() == View.VISIBLE) {
                            search_introduction.setVisibility(View.VISIBLE);
                            xiaowei_search_keyword.setVisibility(View.VISIBLE);
                            setKeyWordText(keyWords);
                            xiaowei_hint.setVisibility(View.GONE);
                            xiaowei_search_result_list.setVisibility(View.GONE);
                            page_num.setVisibility(View.GONE);
                        }
                    }
                });
        // Runs right after the asynchronous call is queued, before the response arrives.
        jsonString = slots.toString();
        return;
    }

    /**
     * Searches by one keyword chosen from the slots, with fixed paging and filter parameters, and
     * handles the response the same way startRequest does.
     */
    public void startRequestLocalByKeyWord(JSONArray slots) {
        String my_tag = TAG;
        Log.d(my_tag, "startRequestLocalByKeyWord");
        if (slots == null || slots.length() <= 0)
            return;

        // T.NUMBER, user_movie_type and user_movie_rank are read but their values are not used by
        // this request.
        getValueFromArray(slots, "T.NUMBER");
        String search_class = getValueFromArray(slots, "search_class");
        String star_name = getValueFromArray(slots, "star_name");
        String title = getValueFromArray(slots, "title");
        String area = getValueFromArray(slots, "area");
        String time = getValueFromArray(slots, "time");
        getValueFromArray(slots, "user_movie_type");
        getValueFromArray(slots, "user_movie_rank");
        String alahttp = "http://172.16.26.155:13160/search/search_by_keyword";

        // Only the title feeds the hint text here, with a leading space, or empty when there is no
        // title.
        keyWords = TextUtils.isEmpty(title) ? "" : " " + title;
        //按标题、明星、地区、时间、分类的优先级选取一个搜索词
        String searchWord = "";
        // getValueFromArray returns "" rather than null for a missing slot, so these isEmpty calls
        // are only safe because of that; e.g. slots with only area "Y" and time "Z" give "Y".
        if (!title.isEmpty()) {
            searchWord = title;
        } else if (!star_name.isEmpty()) {
            searchWord = star_name;
        } else if (!area.isEmpty()) {
            searchWord = area;
        } else if (!time.isEmpty()) {
            searchWord = time;
        } else if (!search_class.isEmpty()) {
            searchWord = search_class;
        }
        RequestParams params = HomedDataManager.getRequestParams();
        String access_token = (StbApp.currentLogin != null) ? StbApp.currentLogin.access_token : "";

        params.put("accesstoken", access_token);
        params.put("keyword", searchWord);
        // Requests the first page of 20 results.
        params.put("pageidx", "1");
        params.put("pagenum", "20");
        params.put("type", "2|3|98");
        params.put("matchingtype", "2");
        params.put("providerid", "19");
        params.put("label", "68478");
        Log.d(my_tag, "startRequestLocalByKeyWord requestParams==" + params);
        mHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
        // Uses a fixed service address instead of the HomedConf host used by startRequest.
        mHelper.setRootUrl(alahttp);
        mHelper.callServiceAsync(this, params, RespProgramList.class,
                new ServiceHelper.ResponseHandlerT<RespProgramList>() {
                    @Override
                    public void onResponse(boolean success,
                                           RespProgramList result) {
                        Log.d(TAG, "startRequestLocalByKeyWord success:" + success + "--result not null:" + (result != null));
                        if (success && result != null
                                && result.ret == 0) {
                            if (result.list != null && result.list.size() > 0) {
                                Log.d(TAG, "startRequestLocalByKeyWord searchresult:" + result.list.size());
                                listData = result.list;
                                Message msg = mHandler.obtainMessage(MSG_DATA_LOADED_SUCCESS,
                                        result.list);
                                mHandler.removeMessages(MSG_DATA_LOADED_SUCCESS);
                                mHandler.sendMessage(msg);
                            } else {//：无结果
                                search_no_result.setVisibility(View.VISIBLE);
                            }
                        } else {//：无结果
                            search_no_result.setVisibility(View.VISIBLE);
                        }
                        if (search_no_result.getVisibility() == View.VISIBLE) {
                            search_introduction.setVisibility(View.VISIBLE);
                            xiaowei_search_keyword.setVisibility(View.VISIBLE);
                            setKeyWordText(keyWords);
                            xiaowei_hint.setVisibility(View.GONE);
                            xiaowei_search_result_list.setVisibility(View.GONE);
                            page_num.setVisibility(View.GONE);
                        }
                    }
                });
        jsonString = slots.toString();
        return;
    }


    /**
     * Builds one "&key=value" query fragment with the value URL-encoded, or returns "" for an
     * empty value so absent slots add nothing to the URL.
     */
    private String fillParam(String key, String value) {
        if (TextUtils.isEmpty(value))
            return "";
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("&").append(key).append("=").append(encodeStr(value));
        return stringBuilder.toString();
    }

    private String encodeStr(String str) {
        if (!TextUtils.isEmpty(str))
            return URLEncoder.encode(str);
        return "";
    }

    /**
     * Returns the string value of key from the first object in the array that has that key, e.g.
     * [{"title":"X"},{"area":"Y"}] with "area" gives "Y"; returns "" when the array is null or
     * empty, no object has the key, or a JSONException is thrown.
     */
    private String getValueFromArray(JSONArray jsonArray, String key) {
        String str = "";
        if (jsonArray == null || jsonArray.length() == 0)
            return str;
        try {
            for (int i = 0; ; i++) {
                if (i >= jsonArray.length())
                    break;
                // Each element is assumed to be a JSON object.
                JSONObject child = (JSONObject) jsonArray.get(i);
                if (child.has(key))
                    return child.getString(key);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return str;
    }


    private void initViews() {
        xiaowei_search_root = (SelectorRelativeLayout) findViewById(R.id.xiaowei_search_id);
        xiaowei_search_bg = (ImageView) findViewById(R.id.xiaowei_search_bg);
        xiaowei_search_left_list = (FrameLayout) findViewById(R.id.xiaowei_search_left_list);
        ipanel_search = (GradientFrameLayout) findViewById(R.id.ipanel_search);
        ipanel_all = (GradientFrameLayout) findViewById(R.id.ipanel_all);
        fill = findViewById(com.rn_android.lib.R.id.fill);

        search_introduction = (LinearLayout) findViewById(R.id.search_introduction);
        xiaowei_search_keyword = (TextView) findViewById(R.id.xiaowei_search_keyword);
        page_num = (TextView) findViewById(R.id.page_num);
        xiaowei_hint = (TextView) findViewById(R.id.xiaowei_hint);
        xiaowei_search_result_list = (VerticalViewPager) findViewById(R.id.xiaowei_search_result_list);

        search_no_result = (LinearLayout) findViewById(R.id.search_no_result);
        mLlFooter = (RelativeLayout) findViewById(com.melsadex.join.ui.user.R.id.list_footer_container);
        // Clicking the search panel opens the regular search screen as a new task.
        ipanel_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = EntryRouter.getSearch();
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
        // Focus starts on the search panel, so before results arrive the page-level selector is
        // the one drawn.
        ipanel_search.requestFocus();
    }

    private void initData() {
        programs = new SparseArray<List<Program>>();
        mHelper = ServiceHelper.getHelper();
        // The fetcher loads posters for the pager adapter; it is paused while the pager scrolls
        // and resumed through MSG_START_LOADING_IMAGE.
        mImageFetcher = SharedImageFetcher.getNewFetcher(this, 5);

        mListFocus = ThemeManager.mainTheme.getFocusDrawable("rrect_r24");
        mItemFocus = ThemeManager.mainTheme.getFocusDrawable("main");
        mClearFocus = ThemeManager.mainTheme.getFocusDrawable("rrect_r24");

        FocusSelector fs = new FocusSelector(xiaowei_search_root);
        fs.setSelector(mItemFocus);
        fs.setDrawSelectorOnTop(true);
        // Page-level frame: it follows the focused view without zoom and uses the rounded-rect
        // drawable, except that it draws nothing for the result pager itself or for a focused
        // TextView tagged "null".
        fs.setSelectorHost(new ViewGroupSelector.ISelectorHost() {

            @Override
            public View getSelectorView(ViewGroup viewgroup) {
                return getCurrentFocus();
            }

            @Override
            public Drawable getSelector(View view) {

                if (getCurrentFocus() != null) {
                    // The pager is skipped because its own selector draws the item frame.
                    if (view == xiaowei_search_result_list) {
                        return null;
                    } else if (getCurrentFocus() instanceof TextView) {
                        xiaowei_search_root.getViewGroupSelector().setFocusZoom(0.0f);
                        if (getCurrentFocus().getTag() instanceof String) {
                            String tag = (String) getCurrentFocus().getTag();
                            if ("null".equals(tag)) {
                                return null;
                            } else if ("clear".equals(tag)) {
                                return ThemeManager.mainTheme.getFocusDrawable("rrect_r24"); //圆角
                            }
                        }
                        return ThemeManager.mainTheme.getFocusDrawable("rrect_r24"); //圆角
                    } else {
                        xiaowei_search_root.getViewGroupSelector().setFocusZoom(0.0f);
                        return ThemeManager.mainTheme.getFocusDrawable("rrect_r24"); //圆角
                    }
                }
                xiaowei_search_root.getViewGroupSelector().setFocusZoom(0.0f);
                return ThemeManager.mainTheme.getFocusDrawable("rrect_r24"); //圆角
            }

        });
        xiaowei_search_root.setViewGroupSelector(fs);

        // Keeps one page on each side of the current one in memory; the reserved height and page
        // margin are set in dp and converted to pixels.
        xiaowei_search_result_list.setOffscreenPageLimit(1);
        xiaowei_search_result_list.setPageScrollDuration(240);
        xiaowei_search_result_list.setPageMargin(StbApp.dp2px(27));
        xiaowei_search_result_list.setReservedHeight(StbApp.dp2px(100));
        xiaowei_search_result_list.setOnUnhandledFocusDirectionListener(onUnhandledFocusDirectionListener);
        xiaowei_search_result_list.setOnPageChangeListener(onPageChangeListener);

        // Item-level frame inside the pager: it animates over 200 ms between items and starts with
        // drawing off until the global focus listener turns it on.
        FocusSelector fs_list = new FocusSelector(xiaowei_search_result_list);
        fs_list.setSelector(mItemFocus);
        fs_list.enableSelectorAnimation(true);
        fs_list.setSelectorAnimDuration(200);
        fs_list.setDrawSelectorOnTop(true);
        fs_list.setDrawSelector(false);
        fs_list.setSelectorHost(new ViewGroupSelector.ISelectorHost() {

            @Override
            public View getSelectorView(ViewGroup viewgroup) {
                return getCurrentFocus();
            }

            @Override
            public Drawable getSelector(View view) {

                if (getCurrentFocus() != null) {
                    // Focused items grow by 10 percent by default; views tagged "header1" or
                    // "header2" grow by 4 or 7 percent.
                    fs_list.setFocusZoom(0.1f);
                     {
                        Object tag = getCurrentFocus().getTag();

                        if (tag instanceof String) {
                            if ("header1".equals(tag))
                                fs_list.setFocusZoom(0.04f);
                            else if ("header2".equals(tag))
                                fs_list.setFocusZoom(0.07f);
                        }
                    }

                    return ThemeManager.mainTheme.getFocusDrawable("main");
                }

                // With nothing focused this selector draws no frame.
                return null;
            }
        });
        xiaowei_search_result_list.setViewGroupSelector(fs_list);
        xiaowei_search_result_list.setOnScrollListener(new VerticalViewPager.OnScrollListener() {

            @Override
            public void scrollToTop(boolean scrollToTop) {
                isViewPagerOnTop = scrollToTop;
            }

            @Override
            public void scrollToBottom(boolean scrollToBottom) {
                // The footer shows only while the pager reports it has reached the bottom.
                if (scrollToBottom) {
                    mLlFooter.setVisibility(View.VISIBLE);
                } else {
                    mLlFooter.setVisibility(View.GONE);
                }
            }
        });
    }


    /**
     * Switches drawing between the two selectors on every focus change so one frame is visible:
     * the item selector while focus is inside the pager, and the page selector otherwise.
     */
    private ViewTreeObserver.OnGlobalFocusChangeListener globalFocusChangeListener = new ViewTreeObserver.OnGlobalFocusChangeListener() {

        @Override
        public void onGlobalFocusChanged(View oldFocus, View newFocus) {
            if (xiaowei_search_result_list.hasFocus()) {
                ((FocusSelector) xiaowei_search_result_list.getViewGroupSelector()).setDrawSelector(true);
                ((FocusSelector) xiaowei_search_root.getViewGroupSelector()).setDrawSelector(false);
            } else {
                ((FocusSelector) xiaowei_search_root.getViewGroupSelector()).setDrawSelector(true);
                ((FocusSelector) xiaowei_search_result_list.getViewGroupSelector()).setDrawSelector(false);
            }
        }

    };


    /**
     * Appends to the adapter every item of listData beyond the count it already shows, then
     * returns to the focused page; e.g. 40 results with 20 shown adds items 20 to 39, and if all
     * are shown nothing changes.
     */
    private void updatePager() {
        // Copies listData so the adapter never gets the shared list itself; this needs a non-null
        // listData and an adapter, both set before results reach the pager.
        List<Program> data = new ArrayList<>(listData);

        int showSize = mProgramAdapter.getItemCount();
        if (data.size() > showSize) {
            List<Program> list = new ArrayList<>();
            for (int i = showSize; i < data.size(); ++i)
                list.add(data.get(i));

            Log.d(TAG, "showSize: " + showSize);
            mProgramAdapter.addAll(list);
            // Adding items can move the pager, so the page that had focus is selected again.
            xiaowei_search_result_list.setCurrentItem(mPage);
        }
    }

    /**
     * Writes the counter as one-based page over total pages followed by "行" and colors the part
     * before the slash white, e.g. page 2 of 8 gives "3/8行" with "3" in white; nothing is written
     * while the counter is hidden.
     */
    private void updatePageNum(int currentpage, int totalpage) {
        if (page_num.getVisibility() == View.VISIBLE) {
            String pageStr = (currentpage + 1) + "/" + totalpage + "行";
            int indexNum = pageStr.indexOf("/");
            SpannableString textSize = new SpannableString(pageStr);
            textSize.setSpan(new ForegroundColorSpan(getResources().getColor(dradelor.sdk.support.ad.R.color.white)), 0, indexNum, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            page_num.setText(textSize);
        }
    }


    /**
     * Fills the hint with the keyword text; an empty keyword leaves the previous text in place.
     */
    private void setKeyWordText(String keyWordStr) {
        if (TextUtils.isEmpty(keyWordStr)) {
            return;
        }
        String textStr = "为您找到 " + keyWordStr + " 的相关影片";
        SpannableString textSize = new SpannableString(textStr);
        int indexNum = 4 + keyWordStr.length();
        // The orange span runs from index 4 to index 5 plus the keyword length, exclusive.
        textSize.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.xiaowei_search_orange)), 4, indexNum + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        xiaowei_search_keyword.setText(textSize);
    }

    /**
     * Bound to the main looper so the network callbacks can post results here for view updates.
     */
    Handler mHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_DATA_LOADED_SUCCESS:
                    search_no_result.setVisibility(View.GONE);
                    // The list comes from the loaders or showResultByRaw as the message object.
                    List<Program> list = (List<Program>) msg.obj;
                    showResult(list);
                    break;
                case MSG_START_LOADING_IMAGE:
                    mImageFetcher.setPauseWork(false);
                    break;

                case MSG_OPEN_ITEM_BY_XIAOWEI:
                    // Opens the sixth result, or the last one if there are fewer than six.
                    openVideoByXiaoWei(6);
                    break;
                default:
                    break;
            }
        }

    };

    private VerticalViewPager.OnPageChangeListener onPageChangeListener = new VerticalViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
        }

        @Override
        public void onPageScrollStateChanged(int status) {
            // State 0 means the pager is idle; image loading resumes 300 ms after scrolling stops,
            // and a new stop restarts that delay, so quick page flips do not load images for pages
            // passed by.
            if (status == 0) {
                mHandler.removeMessages(MSG_START_LOADING_IMAGE);
                mHandler.sendEmptyMessageDelayed(MSG_START_LOADING_IMAGE, 300);
            } else {
                // Any active scroll state pauses image loading.
                mImageFetcher.setPauseWork(true);
            }
        }
    };


    /**
     * When focus cannot move up or down out of the pager, it shakes in that direction instead and
     * consumes the key; left and right are passed on.
     */
    private VerticalViewPager.OnUnhandledFocusDirectionListener onUnhandledFocusDirectionListener = new VerticalViewPager.OnUnhandledFocusDirectionListener() {

        @Override
        public boolean onUnhandledDirection(View view, int direction) {
            if (direction == View.FOCUS_UP || direction == View.FOCUS_DOWN) {
                // Up shakes with offset 1 and down with -1; the previous animator is passed in so
                // AnimUtils can reuse or replace it.
                int offset = direction == View.FOCUS_UP ? 1 : -1;
                anim = AnimUtils.startShakeAnimator(anim, xiaowei_search_result_list, view, offset, false);
                return true;
            }
            return false;
        }
    };
    /**
     * Full list from the last successful load, shared by updatePager and openVideoByXiaoWei.
     */
    List<Program> listData = null;


    /**
     * Opens a result by its one-based position, capped at the list size, e.g. position 6 with 3
     * results opens the third; an empty or unloaded list does nothing.
     */
    public void openVideoByXiaoWei(int choiceindex) {
        if (null != listData && listData.size() > 0) {
            if (choiceindex > listData.size()) {
                choiceindex = listData.size();
            }
            HomedDataManager.launch(this, listData.get(choiceindex - 1));
        }
    }

    //翻页
    public void turnPage(boolean isFoward) {
        Log.d("xiaoduvoice", "next page:" + isFoward);
        if (!xiaowei_search_result_list.hasFocus()) {
            xiaowei_search_result_list.requestFocus();
        }

        if (isFoward) {
            xiaowei_search_result_list.arrowScroll(View.FOCUS_DOWN);
            xiaowei_search_result_list.arrowScroll(View.FOCUS_DOWN);
            xiaowei_search_result_list.arrowScroll(View.FOCUS_DOWN);
        } else {
            xiaowei_search_result_list.arrowScroll(View.FOCUS_UP);
        }

    }


    /**
     * Rebuilds the pager from a fresh result list and resets the counter to the first page; an
     * empty or null list changes nothing.
     */
    private void showResult(List<Program> list) {
        if (list == null || list.size() == 0) {
            return;
        }
        Log.d(TAG, "showResult list size:" + list.size());
        mPage = 0;
        mLlFooter.setVisibility(View.GONE);
        xiaowei_search_result_list.setVisibility(View.VISIBLE);
        page_num.setVisibility(View.VISIBLE);
        // Grid adapter built over the full list, with 5 columns, the shared image fetcher and a
        // label of 0.
        mProgramAdapter = new ListProgramPagerAdapter(xiaowei_search_result_list, list, mImageFetcher, 5, 0, false, false, 1);
        mProgramAdapter.setLabel(0);
        mProgramAdapter.setOnFocusChangedListener(onFocusChangedListener);
        // The total page count is read once here from the adapter.
        mTotalPage = mProgramAdapter.getCount();
        xiaowei_search_result_list.setAdapter(mProgramAdapter);
        setKeyWordText(keyWords);
        search_introduction.setVisibility(View.VISIBLE);
        xiaowei_search_keyword.setVisibility(View.VISIBLE);
        xiaowei_hint.setVisibility(View.VISIBLE);

        mHandler.removeMessages(MSG_START_LOADING_IMAGE);
        // Image loading resumes 10 ms after the adapter is attached, cancelling any earlier queued
        // resume.
        mHandler.sendEmptyMessageDelayed(MSG_START_LOADING_IMAGE, 10);

        updatePageNum(mPage, mTotalPage);
        // A single result on the first load opens that program directly instead of showing the
        // list.
        if (list.size() == 1 && isFirstOpenActivity) {
            isFirstOpenActivity = false;
            launchFirstView();
        } else {
            // Posted so focus is requested after the pager has laid out its new pages.
            xiaowei_search_result_list.post(() -> xiaowei_search_result_list.requestFocus());
        }
    }

    /**
     * Opens the first item of the first pager page; does nothing if there is no adapter or that
     * slot is empty.
     */
    private void launchFirstView() {
        String my_tag = TAG;
        Log.d(my_tag, "launchFirstView enter");
        if (mProgramAdapter == null) {
            return;
        }
        Program p = mProgramAdapter.getPageData(0)[0];
        if (p == null) {
            return;
        }
        Log.d(my_tag, "launchFirstView p.name==" + p.name);
        // Program types 2 and 4 clear the player's remembered label before the launch.
        if (p.type == 2 || p.type == 4) {
            VideoPlayerActivity.sLastLabel = "0";
            VideoPlayerActivity.sLastLabelName = null;
        }
        // With the collect-v2 option on, playPa is set to 13 before the launch.
        if (BusinessConfig.sEnableCollectV2) {
            AppICHelper.me.playPa = 13;
        }
        HomedDataManager.launch(this, p);
    }

    /**
     * Maps a content-type name to a numeric category code by substring, checking in the order
     * below so the first match wins, e.g. "电视剧集" gives "1100"; null, empty or unmatched input
     * gives "".
     */
    private static String mapContentType(String content_type) {
        if (content_type == null || "".equals(content_type)) {
            return "";
        }
        StringBuilder content_type_code = new StringBuilder();
        if (content_type.contains("电影")) {
            content_type_code.append(1101);
        } else if (content_type.contains("电视剧")) {
            content_type_code.append(1100);
        } else if (content_type.contains("综艺")) {
            content_type_code.append(1102);
        } else if (content_type.contains("音乐")) {
            content_type_code.append(1103);
        } else if (content_type.contains("新闻")) {
            content_type_code.append(1104);
        } else if (content_type.contains("动漫") || content_type.contains("动画") || content_type.contains("卡通")) {
            content_type_code.append(1105);
        } else if (content_type.contains("教育")) {
            content_type_code.append(1107);
        } else if (content_type.contains("游戏")) {
            content_type_code.append(1110);
        } else if (content_type.contains("明星")) {
            content_type_code.append(1112);
        } else if (content_type.contains("应用")) {
            content_type_code.append(1113);
        } else if (content_type.contains("商务")) {
            content_type_code.append(1200);
        } else if (content_type.contains("旅游")) {
            content_type_code.append(1300);
        }
        Log.d(TAG, "content_type:" + content_type_code.toString());
        return content_type_code.toString();
    }


}
