/*
 * Runs a two-pane list screen: a category column on the left (child program types, channel groups
 * or the last few days) and a vertically paged grid on the right showing programs, channels or
 * replay events. The program-type tree comes from the event bus or from StbApp.root. Together with
 * the intent extras, it picks mChannelFlag (0 programs, 1 channels, 2 events) and builds the
 * category list in initTypeList. Choosing a category posts MSG_SWITCH_TYPE_DELAY to mHandler,
 * which either starts an asynchronous ServiceHelper load or, once data is cached, calls showResult
 * after a minimum loading delay; showResult creates or reuses the matching pager adapter. Loaded
 * pages are cached per label in mData, mEventData, mChannelData and mFilterData, later pages are
 * preloaded, and cached items are appended to the adapter as focus nears the last page. Filter
 * choices from FilterViewDialog start server queries keyed by a rising mFilterKey, while the
 * tariff choice is applied locally.
 */
package com.melsadex.join.topway.homed.search.jx.list;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemProperties;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.FocusFinder;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.melsadex.android.LogHelper;
import cn.melsadex.android.net.http.RequestParams;
import cn.melsadex.android.net.imgcache.BaseImageFetchTask;
import cn.melsadex.android.net.imgcache.ImageFetcher;
import cn.melsadex.android.net.imgcache.SharedImageFetcher;
import cn.melsadex.android.otto.OttoUtils;
import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.util.StringUtils;
import cn.melsadex.android.util.ViewGroupSelector;
import cn.melsadex.android.widget.SelectorRelativeLayout;

import com.melsadex.google.gson.Gson;
import com.melsadex.join.homed.lib.data.HomedAPI;
import com.melsadex.join.homed.lib.data.filter.FilterInfo;
import com.melsadex.join.homed.lib.data.filter.ItemType;
import com.melsadex.join.homed.lib.data.filter.RespKeyWordsList;
import com.melsadex.join.homed.lib.data.homed.Program;
import com.melsadex.join.homed.lib.data.homed.ProgramType;
import com.melsadex.join.homed.lib.data.search.RespProgramList;
import com.melsadex.join.homed.lib.data.homed.RespProgramTypeList;
import com.melsadex.join.homed.lib.data.media.Channel;
import com.melsadex.join.homed.lib.data.media.Event;
import com.melsadex.join.homed.lib.data.media.Group;
import com.melsadex.join.homed.lib.data.media.RespChannelList;
import com.melsadex.join.homed.lib.data.media.RespEventList;
import com.melsadex.join.homed.lib.data.recommend.RespRecommendList;
import com.melsadex.join.homed.stb.AppICHelper;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.ClientActivity;
import com.melsadex.join.homed.stb.EntryRouter;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.PosterSizeConfig;
import com.melsadex.join.homed.stb.R;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.StringConfig;
import com.melsadex.join.homed.stb.domain.ListType;
import com.melsadex.join.homed.stb.util.AnimUtils;
import com.melsadex.join.homed.stb.util.DateUtil;
import com.melsadex.join.homed.stb.util.FocusSelector;
import com.melsadex.join.homed.stb.util.TimeHelper;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.homed.stbportal.ui.TopTitleWidget;
import com.melsadex.join.protocol.a7.ServiceHelper;
import com.melsadex.join.topway.homed.live.Messager;
import com.melsadex.join.topway.homed.search.jx.filter.FilterHelper;
import com.melsadex.join.topway.homed.search.jx.filter.FilterView;
import com.melsadex.join.topway.homed.search.jx.filter.FilterViewDialog;
import com.melsadex.join.topway.homed.search.jx.filter.FilterViewLayout;
import com.melsadex.join.topway.homed.search.jx.utils.ViewPagerProgramIdManager;
import com.melsadex.join.topway.homed.search.widget.CustomGridView;
import com.melsadex.join.topway.homed.search.widget.VerticalViewPager;
import com.melsadex.join.topway.homed.vod.BasePlayerActivity;
import com.melsadex.join.topway.homed.widget.ArrayLoopWeightGridAdapter;
import cn.melsadex.android.widget.WeightGridLayout;
import com.squareup.otto.Subscribe;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Single screen that handles its own menu clicks (search, filter, type toggle, clear filter, sort
 * order) through onClick. All other state changes flow through mHandler messages and the
 * ServiceHelper response callbacks.
 */
public class MainListActivity extends ClientActivity implements View.OnClickListener {

    public static final String TAG = MainListActivity.class.getSimpleName();

    /**
     * 响应成功, 更新界面
     */
    public static final int MSG_DATA_LOADED_SUCCESS = 0;
    /**
     * 请求失败
     */
    public static final int MSG_DATA_LOADED_FAILED = 1;
    /**
     * 延时切换榜单类型(加载数据)
     */
    public static final int MSG_SWITCH_TYPE_DELAY = 2;
    /**
     * 初始化类型列表
     */
    public static final int MSG_INIT_TYPE_LIST = 3;
    /**
     * 预加载完成, 刷新页码
     */
    public static final int MSG_PRELOAD_COMPLETE_REFRESH = 4;
    /**
     * 恢复图片加载
     */
    public static final int MSG_START_LOADING_IMAGE = 5;

    /**
     * 加载动画时长
     */
    public static final int DURATION_LOADING = 450;

    /**
     * Intent extra keys read in loadIntenExtraParams. The label and child label are read with
     * getLongExtra, so both the int values put by launch and long values are accepted.
     */
    public static final String EXTRA_NAME_LABEL = "label";
    public static final String EXTRA_NAME_LABEL_NAME = "label_name";
    public static final String EXTRA_NAME_CHILD_LABEL = "child_label";
    public static final String EXTRA_NAME_CHILD_LABELS = "child_labels";
    public static final String EXTRA_NAME_CHANNEL_ID = "channel_id";
    public static final String EXTRA_NAME_CHANNEL_NAME = "channel_name";

    /**
     * true - 显示竖屏海报推荐位
     */
    public static final String EXTRA_SHOW_IP_VIEW = "show_ip_view";

    /**
     * Push extras: when is_btv_push is true, mBtvPush is set and the id, date, time and name are
     * used to pick the initial date category and event focus.
     */
    public static final String EXTRA_BTV_PUSH = "is_btv_push";
    public static final String EXTRA_BTV_PROGRAM_ID = "btv_program_id";
    public static final String EXTRA_BTV_START_TIME = "btv_start_time";
    public static final String EXTRA_BTV_START_DATE = "btv_start_date";
    public static final String EXTRA_BTV_NAME = "btv_name";

    /**
     * One-shot extras passed to ListChannelDateEventPagerAdapter in showResult and reset to zero
     * or null right after they are handed over, so they apply only to the first display.
     */
    public static final String EXTRA_START_TIME = "start_time";
    public static final String EXTRA_EVENT_NAME = "event_name";
    public static final String EXTRA_RANGE_START = "range_start";
    public static final String EXTRA_RANGE_END = "range_end";
    public static final String EXTRA_UNI_CHNLS = "uni_chnls";
    public static final String EXTRA_SOURCE = "source"; // 外部调用来源
    public static final String EXTRA_FUZZ_START = "fuzz_start";

    /**
     * Passes -1 as the child label; initTypeList only looks for a child label when it is greater
     * than zero, so -1 means no child category is preselected.
     */
    public static void launch(Context ctx, int label) {
        int subLabel = -1;
        launch(ctx, label, subLabel);
    }

    /**
     * Written from each intent's extras in loadIntenExtraParams; being static, the last value
     * stays readable after this activity instance ends.
     */
    public static String source;

    /**
     * The intent comes from EntryRouter and carries FLAG_ACTIVITY_NEW_TASK so it can be started
     * from a non-Activity Context; the label extras are ints, which getLongExtra widens to long.
     */
    public static void launch(Context ctx, int label, int subLabel) {
        Intent intent = EntryRouter.getBtvList();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(EXTRA_NAME_LABEL, label);
        intent.putExtra(EXTRA_NAME_CHILD_LABEL, subLabel);
        ctx.startActivity(intent);
    }

    /**
     * 切换类型的时间
     */
    private long mTime;

    /**
     * 榜单切换后 Label
     */
    private String mLabel;
    /**
     * 榜单切换后 Label Name
     */
    private String mLabelName;

    /**
     * 外部 Label
     */
    private long mExtraTypeLable;
    /**
     * Label name and the pipe-separated child label list from the caller; initTypeList turns the
     * first matching entry of the list into mExtraChildTypeLable and sets it to 0 once focused, so
     * later rebuilds do not jump back.
     */
    private String mExtraTypeLableName;
    private long mExtraChildTypeLable;
    private String mExtraChildTypeLables;
    /**
     * When greater than zero (and the item layout type is not 2), the screen opens in event mode
     * for this channel; getEventData sends no request while it is zero or negative.
     */
    private long mChannelId;
    private String mChannelName;
    /**
     * 是否显示IP推荐位, 界面跳转不重新初始化 ProgramAdapter，但是与第一个 TYPE 绑定
     */
    private boolean showIPView = false;

    /**
     * 背景图片
     */
    private ImageView bgImgView;
    /**
     * UI - 抖动动画
     */
    private ValueAnimator anim;

    /**
     * mListFocus frames menu text items, mItemFocus frames grid items and mClearFocus frames views
     * tagged "clear"; in the simple style (sBtvListStyle 1) the list and item frames share one
     * drawable.
     */
    private Drawable mListFocus;
    private Drawable mItemFocus;
    private Drawable mClearFocus;
    private ImageFetcher mImageFetcher;

    /**
     * Root layout whose FocusSelector draws the frame for everything outside the result pager.
     */
    private SelectorRelativeLayout mRlContent;
    private TopTitleWidget mTopTitleWidget;

    /**
     * UI - 标题
     */
    private TextView mTvTitle;
    /**
     * UI - 副标题
     */
    private TextView mTvSubTitle;
    /**
     * UI - 页码
     */
    private TextView mTvPage;
    /**
     * UI - 焦点
     */
    private TextView mTvFocusControl;
    /**
     * UI - 结果列表
     */
    VerticalViewPager mResultPager;
    /**
     * UI - 榜单类型
     */
    private WeightGridLayout mTypeList;
    /**
     * Menu buttons; mFilter.isSelected() marks filter mode for the left-key handling in
     * onKeyListener.
     */
    private View mSearch;
    private View mFilter;
    private ViewGroup mBtvSortOrder;

    /**
     * 回看 Type - 海报
     */
    private FrameLayout mLBType;
    /**
     * Text views inside the type toggle; initTypeList shows the channel text in program mode (flag
     * 0) and the event text otherwise.
     */
    private TextView mLBTvEvent;
    private TextView mLBTvChannel;
    /**
     * UI - 榜单底部下箭头
     */
    private ImageView mArrowDown;
    /**
     * UI - 底部 Item
     */
    private RelativeLayout mLlFooter;
    /**
     * UI - 没有对应筛选的结果
     */
    private LinearLayout mLlNoResult;
    /**
     * UI - 清除筛选
     */
    private TextView mTvClearFilter;

    /**
     * 榜单 Data
     */
    private List<Program> mAdapterData;
    /**
     * Program cache per label. getPrograms returns the stored list object itself, so later pages
     * appended to it in getListData grow the cache in place.
     */
    private Map<String, List<Program>> mData; // label, program

    /**
     * 类型 Data
     */
    public List<ListType> mTypeData;
    /**
     * Filtered programs keyed by the decimal string of a filter key; only the entry for the
     * current mFilterKey is displayed.
     */
    private Map<String, List<Program>> mFilterData; // filter key, program
    /**
     * At most one top recommendation per label, used as the first header item, as the background
     * poster and as the first category icon.
     */
    private Map<String, Program> mRecommendData; // label, program
    /**
     * Channels per group label, filled by loadChannelGroups from the full channel list or by
     * getChannelProgram for a single label.
     */
    private Map<String, List<Channel>> mChannelData; // label, channel

    /**
     * 筛选，排序
     */
    private FilterHelper.FilterSelected mFilterSelected;
    /**
     * UI - 筛选对话框
     */
    private FilterViewDialog mFilterDialog;

    /**
     * 当前选中类型
     */
    private int mListIndex;
    /**
     * Flag -  切换标签 标识
     */
    boolean mRefresh;

    /**
     * 当前节目类型{@link ProgramType type} 外部参数传入
     */
    private ProgramType mProgramType;
    /**
     * Channel groups from the last getAllChannels response; the Back handler rebuilds the category
     * list from them when no program type is set.
     */
    private List<Group> mChannelGroups;

    /**
     * Formats the MM-dd part of every date category name except today's.
     */
    private SimpleDateFormat format = new SimpleDateFormat("MM-dd", Locale.CHINA);

    /**
     * Back from event mode to the channel list happens only when this is 0; pushed entries (1)
     * leave the Back key to the default handling.
     */
    private int mMode = 0; // 0: 默认, 1: 推送进入

    /**
     * 当前筛选条件 Key
     */
    private int mFilterKey = 0;

    /**
     * 频道标识
     */
    private int mChannelFlag = 0; // 0: 正常标签, 1: 频道, 2: 回看

    /**
     * At most one adapter of each kind is kept; mChannelFlag decides which one showResult and
     * updatePager use, and switching mode clears and nulls the others so they are rebuilt.
     */
    private ListTypeAdapter mTypeAdapter;
    private ListProgramPagerAdapter mProgramAdapter;
    private ListChannelPagerAdapter mChannelAdapter;
    private ListEventPagerAdapter mEventAdapter;

    /**
     * mPage is 0-based and updated from grid focus; mTotalPage is the page count shown in the
     * indicator; mPageNum is the base server page size that getListData may reduce by 3.
     */
    private int mPage; // 第一页页码为0 <br>
    private int mTotalPage;
    private int mPageNum = 20; // 分页

    /**
     * Updated by the pager scroll listener; while false, Back in the grid jumps to the first page
     * instead of leaving the screen.
     */
    private boolean isViewPagerOnTop = true;

    /**
     * Makes the back-to-top hint appear only on the first scroll away from the top; reset when the
     * top is reached again or a new result is shown.
     */
    protected boolean hasShowBackToTop = false;

    /**
     * Shared service helper: each request sets the serializer and root URL just before
     * callServiceAsync, so the URL must be set again for every call.
     */
    private ServiceHelper mHelper;
    /**
     * Guards unregistering from the bus in onPause so it happens only after a matching register.
     */
    private boolean isRegisterBus = false;
    /**
     * 筛选情况下做本地筛选
     */
    private boolean isFilter = false;
    /**
     * 背景图是否在竖屏海报下
     */
    private boolean isLoadedIPBackground = false;

    /**
     * Registered in onCreate and removed in onDestroy, so exactly one of the two selectors draws a
     * frame at a time.
     */
    private ViewTreeObserver.OnGlobalFocusChangeListener globalFocusChangeListener = new ViewTreeObserver.OnGlobalFocusChangeListener() {
        @Override
        public void onGlobalFocusChanged(View oldFocus, View newFocus) {
            // 焦点在结果列表内时只绘制列表的焦点框，否则只绘制外层的焦点框
            if (mResultPager.hasFocus()) {
                ((FocusSelector) mResultPager.getViewGroupSelector()).setDrawSelector(true);
                ((FocusSelector) mRlContent.getViewGroupSelector()).setDrawSelector(false);
            } else {
                ((FocusSelector) mRlContent.getViewGroupSelector()).setDrawSelector(true);
                ((FocusSelector) mResultPager.getViewGroupSelector()).setDrawSelector(false);
            }
        }
    };

    /**
     * Up or down with no focus target inside the pager shakes the focused child (+1 for up, -1 for
     * down) and consumes the key; left and right fall through to normal handling.
     */
    private VerticalViewPager.OnUnhandledFocusDirectionListener onUnhandledFocusDirectionListener = new VerticalViewPager.OnUnhandledFocusDirectionListener() {
        @Override
        public boolean onUnhandledDirection(View focusedChild, int direction) {
            if (direction == View.FOCUS_UP || direction == View.FOCUS_DOWN) {
                // shake-bouncing effect
                int v = direction == View.FOCUS_UP ? 1 : -1;
                anim = AnimUtils.startShakeAnimator(anim, mResultPager, focusedChild, v, false);
                return true;
            }
            return false;
        }
    };

    /**
     * Drives on-demand paging past the preloaded pages and pauses image loading while pages
     * scroll.
     */
    private VerticalViewPager.OnPageChangeListener onPageChangeListener = new VerticalViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {

            // nextPageIdx is set only when getListData stopped its automatic chain after page 4. A
            // fetch starts once the selected page is within three of the total: with 10 pages,
            // page 7 gives 10 > 10 (no fetch), page 8 gives 11 > 10 (fetch).
            if (nextPageIdx != null && listType != null) {
                if (position + 3 > mTotalPage) {

                    // Fetched off screen; getListData appends the result to the cached list and
                    // posts MSG_PRELOAD_COMPLETE_REFRESH to update the page count.
                    getListData(nextPageIdx, listType, false);
                }
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // 0: 滚动停止
            if (state == 0) {

                // Images resume 300 ms after scrolling stops and are paused at any other state, so
                // quickly passed pages do not start fetches.
                mHandler.sendEmptyMessageDelayed(MSG_START_LOADING_IMAGE, 300);
            } else {
                mImageFetcher.setPauseWork(true);
            }
        }
    };

    /**
     * Next server page still to fetch for listType; null means none pending. Cleared at the start
     * of each getListData call and when the category changes.
     */
    Integer nextPageIdx = null;

    /**
     * 筛选
     */
    private FilterViewLayout.OnClickListener onFilterClickListener = new FilterViewLayout.OnClickListener() {
        // typeId values match the FilterItem ids built in setFilterData: -1 sort, 1 subtype, 2
        // country, 3 years, -2 tariff. The chosen value replaces that dimension in
        // mFilterSelected.
        @Override
        public void onClick(int typeId, int position, boolean isSelected, ItemType value) {
            switch (typeId) {
                case -1:
                    mFilterSelected.sortby = value;
                    break;
                case 2:
                    mFilterSelected.country = value;
                    break;
                case 1:
                    mFilterSelected.subtype = value;
                    break;
                case 3:
                    mFilterSelected.years = value;
                    break;
                case -2:
                    mFilterSelected.free = value;
                    break;
            }
            // Subtitle shows the sort name followed by every dimension whose id is positive; the
            // "All" entries have id -1 and are left out. Example: sort Newest plus one country
            // gives "Newest | <country>".
            StringBuffer sb = new StringBuffer();
            sb.append(mFilterSelected.sortby.name);
            if (mFilterSelected.subtype.id > 0)
                sb.append(" | " + mFilterSelected.subtype.name);
            if (mFilterSelected.country.id > 0)
                sb.append(" | " + mFilterSelected.country.name);
            if (mFilterSelected.years.id > 0)
                sb.append(" | " + mFilterSelected.years.name);
            if (mFilterSelected.free.id > 0)
                sb.append(" | " + mFilterSelected.free.name);
            mTvSubTitle.setText(sb.toString());
            // The tariff is not sent to the server, so changing it only re-filters the list
            // already fetched under the current key. Any other change raises mFilterKey and starts
            // a new query from page 1, so responses from the older query are kept under their old
            // key and are not displayed.
            if (typeId == -2) {
                getFilterLocal(mFilterKey);
            } else {
                mFilterKey++;
                getFilterProgram(1, mFilterKey, true);
            }
        }
    };

    private ListPagerAdapter.OnKeyListener onKeyListener = new ListPagerAdapter.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event, int page, int position) {
            // Only key-down events are acted on; key-up always returns false so the pager handles
            // it normally.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                        // Back while the grid is scrolled down returns to the first page and
                        // consumes the key; at the top it falls through and may leave the screen.
                        if (!isViewPagerOnTop) {

                            mResultPager.setCurrentItem(0);
                            isViewPagerOnTop = true;
                            return true;
                        }
                        break;
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                        // Left from the first column goes to the filter button while filter mode
                        // is active, otherwise to the currently selected category at mListIndex.
                        if (position == 0) {
                            if (mFilter.isSelected()) {
                                mFilter.requestFocus();
                            } else {
                                mTypeList.requestFocusByPosition(mListIndex);
                            }
                            return true;

                        }
                        break;
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        ListPagerAdapter<?> mAdapter = (ListPagerAdapter<?>) mResultPager.getAdapter();
                        //当前最后一列，向右后自动跳转下一页
                        if (page < mAdapter.getCount() - 1) {
                            // Right on the last item of a page that is not the last page moves one
                            // page down. Header pages (view type 1) hold getHeaderDataNum items,
                            // other pages hold getNumColumn items.
                            if (mAdapter.isHasHeader() && 1 == mAdapter.getItemViewType(page)) {
                                if (position == mAdapter.getHeaderDataNum() - 1) {
                                    mResultPager.setCurrentItem(page + 1);
                                    return true;
                                }
                            } else if (position == mAdapter.getNumColumn() - 1) {
                                mResultPager.setCurrentItem(page + 1);
                                return true;
                            }
                        } else { //最后一页最后焦点在当前图片才向右摇晃
                            // On the last page, right shakes only when focus is on the page's last
                            // item. Example without header: 23 items and 5 columns give (23-1)%5 =
                            // 2. With a 2-item header and 23 items: (23-2-1)%5 = 0.
                            int count = mAdapter.getItemCount();
                            if (mAdapter.isHasHeader()) {
                                if (count > mAdapter.getHeaderDataNum()) {
                                    if (position == (count - mAdapter.getHeaderDataNum() - 1) % mAdapter.getNumColumn()) {
                                        anim = AnimUtils.startShakeAnimator(anim, mResultPager, v, -1, true);
                                        return true;
                                    }
                                } else {
                                    // When every item fits in the header page, the last item is at
                                    // index count-1 of that page.
                                    if (position == mAdapter.getItemCount() - 1) {
                                        anim = AnimUtils.startShakeAnimator(anim, mResultPager, v, -1, true);
                                        return true;
                                    }
                                }
                            } else {
                                if (position == (count - 1) % mAdapter.getNumColumn()) {
                                    anim = AnimUtils.startShakeAnimator(anim, mRlContent, v, -1, true);
                                    return true;
                                }
                            }
                        }
                        break;
                }
            }
            return false;
        }
    };

    private ListPagerAdapter.OnFocusChangedListener onFocusChangedListener = new ListPagerAdapter.OnFocusChangedListener() {

        @Override
        public void onFocusChanged(View v, boolean hasFocus, int page, int position) {
            // Keeps mPage and the page indicator in step with grid focus. When focus reaches the
            // second-to-last page or later (page >= count-2), updatePager appends cached items the
            // adapter does not yet hold.
            ListPagerAdapter<?> mAdapter = (ListPagerAdapter<?>) mResultPager.getAdapter();
            if (mAdapter != null) {

                int totalPage = mAdapter.getCount();
                if (hasFocus) {
                    mPage = page;
                    //获取焦点行数到了最后一页的第一页。才去动态请求更多数据。
                    if (page >= totalPage - 2) {
                        // 补充下一页数据
                        updatePager();
                    }
                    mTvPage.setVisibility(View.VISIBLE);

                    updatePage(mPage, mTotalPage);

                }
            }
        }
    };

    /**
     * 界面初化
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // init reads the intent extras into fields before the bus is registered and the type tree
        // is processed, since onProgramTypeRoot depends on them; findViews must run first because
        // init configures the views it finds.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_main_activity);
        Log.i(TAG, "onCreate");


        // Initialize Fetcher Work.
        mImageFetcher = SharedImageFetcher.getNewFetcher(this, 3);

        findViews();

        setOnClickListenser();

        init();


        // The simple style hides the background, titles and search button, resizes the menu and
        // pager with fixed dp values and shows the themed title bar when one is defined for
        // "btv_list". The other style puts the theme background on bgImgView and hides the title
        // bar.
        if (BusinessConfig.sBtvListStyle == 1) {
            bgImgView.setVisibility(View.GONE);
            mTvTitle.setVisibility(View.GONE);
            mTvSubTitle.setVisibility(View.GONE);
            mSearch.setVisibility(View.GONE);

            FrameLayout listMenu = (FrameLayout) findViewById(R.id.list_list_menu);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) listMenu.getLayoutParams();
            lp.width = SysUtils.dp2px(216);
            lp.topMargin = SysUtils.dp2px(72);
            lp.rightMargin = 0;
            listMenu.setLayoutParams(lp);

            LinearLayout list_wrapper = (LinearLayout) findViewById(R.id.list_list_wrapper);
            list_wrapper.setPadding(0, 0, 0, 0);
            LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) mTypeList.getLayoutParams();
            mTypeList.setPadding(0, SysUtils.dp2px(16), 0, SysUtils.dp2px(16));
            mTypeList.setBackgroundDrawable(getResources().getDrawable(R.drawable.white_8));

            lp = (RelativeLayout.LayoutParams) mResultPager.getLayoutParams();
            lp.topMargin = SysUtils.dp2px(72);
            lp.leftMargin = SysUtils.dp2px(210);
            mResultPager.setLayoutParams(lp);
            mResultPager.setPadding(SysUtils.dp2px(6), 0, SysUtils.dp2px(20), 0);

            ThemeManager.mainTheme.setBackground((View) mRlContent.getParent(), null);
            ThemeManager.TitleLine titleLine = ThemeManager.getTitleLine("btv_list");
            Log.i(TAG, "onCreate titleLine = " + titleLine);
            if (titleLine != null) {
                mTopTitleWidget.setVisibility(View.VISIBLE);
                StbApp.sApp.mOpApp.commonOp(156, titleLine);
                mTopTitleWidget.bindData(ThemeManager.mainTheme, mImageFetcher, titleLine);
            }
        } else {
            mTopTitleWidget.setVisibility(View.GONE);
            ThemeManager.mainTheme.setBackground(bgImgView, null);
        }
        // Registered here and unregistered in onPause; while registered, every ProgramType root
        // posted on the bus rebuilds the screen through onProgramTypeRoot.
        OttoUtils.getBus().register(this);
        isRegisterBus = true;
        // The tree is posted once at start-up: a page opened later builds from the one StbApp holds.
        if (StbApp.root != null) {
            onProgramTypeRoot(StbApp.root);
        }
        // Lets maybePutExtra act once on the next onResume after a new intent.
        mHasNewIntent = true;
        // Listener that decides which FocusSelector draws; removed again in onDestroy.
        getWindow().getDecorView().getViewTreeObserver().addOnGlobalFocusChangeListener(globalFocusChangeListener);
        MainListVoiceFragment f = new MainListVoiceFragment();
        f.attachTo(this);

    }

    /**
     * Pending handler messages and service callbacks are dropped first, so responses for the
     * previous intent cannot update the screen built from the new one.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.i(TAG, "onNewIntent " + intent);
        mHandler.removeCallbacksAndMessages(null);
        mHelper.clearCallbackHandler();
        setIntent(intent);

        // An intent marked "_client_resume" keeps the current screen untouched.
        boolean ignore = intent.getBooleanExtra("_client_resume", false);
        if (ignore) {
            Log.i(TAG, "onNewIntent return");
            return;
        }
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            loadIntenExtraParams(bundle);

            // Adapters are cleared and set to null so showResult builds fresh ones for the new
            // content.
            if (mProgramAdapter != null) {
                mProgramAdapter.clear();
                mProgramAdapter = null;
            }
            if (mChannelAdapter != null) {
                mChannelAdapter.clear();
                mChannelAdapter = null;
            }
            if (mEventAdapter != null) {
                mEventAdapter.clear();
                mEventAdapter = null;
            }
            // Until the type tree rebuilds the list, the category list shows the single empty
            // entry from getTypes(true, null).
            if (mTypeAdapter != null) {
                List<ListType> types = getTypes(true, null);
                mTypeAdapter.setItems(types);
            }

            // Resetting the mode and emptying mLabel makes the first selection afterwards count as
            // a new label, so it loads data instead of returning early.
            mChannelFlag = 0;
            mLabel = "";

            // Registering again lets the next ProgramType root rebuild the screen from the new
            // extras; the one StbApp holds does so at once.
            OttoUtils.getBus().register(this);
            isRegisterBus = true;
            // StbApp.root, when present, is applied at once with the new extras.
            if (StbApp.root != null) {
                onProgramTypeRoot(StbApp.root);
            }
            mHasNewIntent = true;
        }
    }

    /**
     * Clears the program, event and channel caches first so nothing from the previous label can
     * show. Missing keys read as 0, null or false; the push flag also sets mMode (1 for push, 0
     * otherwise).
     */
    private void loadIntenExtraParams(Bundle bundle) {
        mData.clear();
        mEventData.clear();
        mChannelData.clear();

        mExtraTypeLable = getLongExtra(bundle, EXTRA_NAME_LABEL);
        mExtraTypeLableName = bundle.getString(EXTRA_NAME_LABEL_NAME);
        mExtraChildTypeLable = getLongExtra(bundle, EXTRA_NAME_CHILD_LABEL);
        mExtraChildTypeLables = bundle.getString(EXTRA_NAME_CHILD_LABELS);
        mChannelId = bundle.getLong(EXTRA_NAME_CHANNEL_ID);
        mChannelName = bundle.getString(EXTRA_NAME_CHANNEL_NAME);

        showIPView = bundle.getBoolean(EXTRA_SHOW_IP_VIEW);

        mBtvPush = bundle.getBoolean(EXTRA_BTV_PUSH, false);
        mBtvProgramId = bundle.getString(EXTRA_BTV_PROGRAM_ID);
        mBtvStartDate = bundle.getString(EXTRA_BTV_START_DATE);
        mBtvStartTime = bundle.getString(EXTRA_BTV_START_TIME);
        mBtvName = bundle.getString(EXTRA_BTV_NAME);
        initStartTime = bundle.getLong(EXTRA_START_TIME);
        initEventName = bundle.getString(EXTRA_EVENT_NAME);
        initRangeStart = bundle.getLong(EXTRA_RANGE_START);
        initRangeEnd = bundle.getLong(EXTRA_RANGE_END);
        initUniChnls = bundle.getString(EXTRA_UNI_CHNLS);
        initFuzzStart = bundle.getString(EXTRA_FUZZ_START);
        source = bundle.getString(EXTRA_SOURCE);
        mMode = mBtvPush ? 1 : 0;
    }

    /**
     * Accepts any Number (the int put by launch or a long) and returns 0 for a missing key or
     * another type, which the callers treat as "no label".
     */
    private static long getLongExtra(Bundle bundle, String key) {
        Object value = bundle.get(key);
        return value instanceof Number ? ((Number) value).longValue() : 0L;
    }

    /**
     * True after onCreate or a handled onNewIntent; maybePutExtra turns it back to false.
     */
    private boolean mHasNewIntent = false;

    /**
     * Acts only on the first resume after a new intent. When the ext option autofill.operate is 1
     * and the intent has no "operate" extra, it adds operate=removeFocusData, which onResume then
     * uses to clear the stored focus memory.
     */
    private void maybePutExtra() {

        Intent intent = getIntent();
        Log.i(TAG, "maybePutExtra intent = " + intent + ", mHasNewIntent = " + mHasNewIntent);
        if (mHasNewIntent) {
            mHasNewIntent = false;
        } else {
            return;
        }
        final String A_OPERATE = "operate";
        int autofill = BusinessConfig.getExtIntOption("autofill.operate", 0);
        Log.i(TAG, "maybePutExtra autofill = " + autofill);
        if (intent != null && !intent.hasExtra(A_OPERATE) && autofill == 1) {
            intent.putExtra(A_OPERATE, "removeFocusData");
        }
        Log.i(TAG, "maybePutExtra " + (intent != null ? "intent = " + intent.toUri(0) : "intent = null"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Must run before the operate check below so an extra it adds is seen on this same resume.
        maybePutExtra();
        Log.i(TAG, "onResume getIntent() = " + getIntent());
        // With operate=removeFocusData, no pending switchTo and focus memory enabled, the stored
        // channel type, event type, program id and channel id are cleared, so the next
        // initTypeList starts from defaults.
        if(getIntent() != null && getIntent().hasExtra("operate")) {
            String operate = getIntent().getStringExtra("operate");
            String mSwitchTo = ViewPagerProgramIdManager.getInstance().getSwitchTo();
            Log.d(TAG, "onResume: operate = " + operate + " ,switchTo = " + mSwitchTo);
            if (!TextUtils.isEmpty(operate) && "removeFocusData".equals(operate) && TextUtils.isEmpty(mSwitchTo)) {
                if (BusinessConfig.enableSearchPageFocusedMemory) {
                    ViewPagerProgramIdManager.getInstance().setEventListType(null);
                    ViewPagerProgramIdManager.getInstance().setChannelListType(null);
                    ViewPagerProgramIdManager.getInstance().setProgramId(null);
                    ViewPagerProgramIdManager.getInstance().setChannelId(-1);
                    getIntent().removeExtra("removeFocusData");
                }
            }
        }
        // switchTo is cleared on every resume so it affects only the resume right after it was
        // set.
        ViewPagerProgramIdManager.getInstance().setSwitchTo(null);
        if (mImageFetcher != null) {

            mImageFetcher.setPauseWork(false);
        }

        //从回放回来，焦点定位在当前播放事件上
        String backProgramId = ViewPagerProgramIdManager.getInstance().getProgramId();
        Log.d(TAG, "onResume: backProgramId = " + backProgramId);
        // On return from playback, the stored program id briefly turns on mBtvPush so
        // handleInitialEventFocus focuses that event in globalEvents. The id is then emptied and
        // the push flag turned off again.
        if (!TextUtils.isEmpty(backProgramId) && BusinessConfig.enableSearchPageFocusedMemory) {
            mBtvPush = true;
            mBtvProgramId = backProgramId;
            handleInitialEventFocus(globalEvents);
            ViewPagerProgramIdManager.getInstance().setProgramId("");
            mBtvPush = false;
        }

    }

    /**
     * Clearing the intent makes later getIntent() calls return null; isChannel, isValid and
     * loadProgramType check for that.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Log.i(TAG, "onPause");
        Messager.hide();
        setIntent(null);
        if (mImageFetcher != null) {

            mImageFetcher.setPauseWork(true);
        }
        // While paused, posted type trees are not received; onNewIntent registers again.
        if (isRegisterBus) {
            OttoUtils.getBus().unregister(this);
            isRegisterBus = false;
        }

        // close dialog
        if (mFilterDialog != null && mFilterDialog.isShowing()) {
            mFilterDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {

        // Removing messages first stops delayed switches and image-resume messages from running on
        // a destroyed screen.
        mHandler.removeCallbacksAndMessages(null);
        getWindow().getDecorView().getViewTreeObserver().removeOnGlobalFocusChangeListener(globalFocusChangeListener);
        if (mImageFetcher != null) {

            mImageFetcher.stopFetcher();
        }
        // Detaching the adapter releases the pager's pages before the activity goes away.
        if (mResultPager != null) {
            mResultPager.setAdapter(null);
        }
        super.onDestroy();
    }

    /**
     * Binds every view. The optional hide-search variant replaces the title area with a fixed
     * title text, hides the page indicator and changes the pager padding.
     */
    private void findViews() {
        mRlContent = (SelectorRelativeLayout) findViewById(R.id.list_activity_root);
        mTopTitleWidget = (TopTitleWidget) findViewById(R.id.rl_title_wrapper);
        bgImgView = (ImageView) findViewById(R.id.activity_background);
        mTvTitle = (TextView) findViewById(R.id.list_result_title);
        mTvSubTitle = (TextView) findViewById(R.id.list_result_title_sub);
        mTvPage = (TextView) findViewById(R.id.list_result_page);
        mResultPager = (VerticalViewPager) findViewById(R.id.list_result_list);
        mTypeList = (WeightGridLayout) findViewById(R.id.list_menu_list);
        mSearch = findViewById(R.id.list_menu_search);
        mFilter = findViewById(R.id.list_menu_filter);
        mBtvSortOrder = (ViewGroup) findViewById(com.melsadex.join.ui.user.R.id.order_item_layout);
        mLBType = (FrameLayout) findViewById(R.id.list_menu_type);
        mLBTvEvent = (TextView) findViewById(R.id.list_menu_type_event);
        mLBTvChannel = (TextView) findViewById(R.id.list_menu_type_channel);

        mArrowDown = (ImageView) findViewById(R.id.list_menu_arrow_down);
        mLlFooter = (RelativeLayout) findViewById(com.melsadex.join.ui.user.R.id.list_footer_container);
        mLlNoResult = (LinearLayout) findViewById(R.id.list_no_result);
        TextView tvResult = (TextView) findViewById(R.id.no_match_result);
        tvResult.setText(StringConfig.sNoMatchFilterResult);
        mTvClearFilter = (TextView) findViewById(R.id.btn_clear_filter);
        mTvFocusControl = (TextView) findViewById(R.id.focus_control);

        TextView mTvFooterContent = (TextView) mLlFooter.findViewById(R.id.end_line_text);
        mTvFooterContent.setText(StringConfig.textWithIconFont(StringConfig.sEndLineHint));

        if (BusinessConfig.sListBtvHideSearch) {
            mSearch.setVisibility(View.GONE);
            TextView title = (TextView) findViewById(tvkit.item.R.id.title);
            title.setVisibility(View.VISIBLE);
            title.setText("电视回看");

            mTvTitle.setVisibility(View.GONE);
            mTvSubTitle.setVisibility(View.GONE);
            mTvPage.setVisibility(View.GONE);
            mResultPager.setPadding(SysUtils.dp2px(20), SysUtils.dp2px(50), SysUtils.dp2px(20), SysUtils.dp2px(20));
        }
    }

    /**
     * Each clickable menu view also gets a ShakeAnimator key listener bound to mRlContent with its
     * own four-value int array; the sort button is wired only when the layout contains it.
     */
    private void setOnClickListenser() {
        mSearch.setOnClickListener(this);
        mSearch.setOnKeyListener(new AnimUtils.ShakeAnimator(mRlContent, new int[]{
                1,
                1,
                0,
                0
        }));
        mFilter.setOnClickListener(this);
        mFilter.setOnKeyListener(new AnimUtils.ShakeAnimator(mRlContent, new int[]{
                1,
                0,
                0,
                0
        }));
        mLBType.setOnClickListener(this);
        mLBType.setOnKeyListener(new AnimUtils.ShakeAnimator(mRlContent, new int[]{1, 0, 0, 0}));
        mTvClearFilter.setOnClickListener(this);
        mTvClearFilter.setOnKeyListener(new AnimUtils.ShakeAnimator(mRlContent, new int[]{
                0,
                1,
                1,
                1
        }));
        if (mBtvSortOrder != null) {
            mBtvSortOrder.setOnClickListener(this);
            mBtvSortOrder.setOnKeyListener(new AnimUtils.ShakeAnimator(mRlContent, new int[]{
                    1,
                    0,
                    0,
                    0
            }));
        }
    }

    /**
     * Caches are created before loadIntenExtraParams runs at the end, since that method clears
     * them. Two FocusSelectors are set up: one on the root for the menu and one on the pager for
     * the grid, each choosing its drawable and zoom from the focused view.
     */
    private void init() {
        mFilterSelected = new FilterHelper.FilterSelected();
        mData = new HashMap<>();
        mEventData = new HashMap<>();
        mFilterData = new HashMap<>();
        mChannelData = new HashMap<>();
        mRecommendData = new HashMap<>();
        mTypeData = new ArrayList<>();
        mHelper = ServiceHelper.getHelper();

        ThemeManager.Theme theme = ThemeManager.mainTheme;
        Log.i(TAG, "init theme.id = " + theme.id + ";sBtvListStyle = " + BusinessConfig.sBtvListStyle);

        // In the simple style the frame's corner radius follows the theme poster radius only when
        // poster focus zoom is enabled, otherwise it has square corners.
        boolean isSimple = BusinessConfig.sBtvListStyle == 1;
        if (isSimple) {
            mItemFocus = mListFocus = ThemeManager.mainTheme.getPrimaryFocusDrawable(theme.posterFocusZoom > 0 ? SysUtils.dp2px(theme.posterCornerRaiusDp) : 0.0f);
        } else {
            mListFocus = theme.getFocusDrawable("rrect_r24");
            mItemFocus = theme.getFocusDrawable("main");
        }
        mClearFocus = theme.getFocusDrawable("rrect_r24");

        // Root selector: drawn over content except in the simple style, animates 200 ms between
        // positions, and has its own movement disabled.
        FocusSelector fs = new FocusSelector(mRlContent);
        fs.setSelector(mItemFocus);
        fs.enableSelectorAnimation(true);
        fs.setSelectorAnimDuration(200);
        fs.setDrawSelectorOnTop(BusinessConfig.sBtvListStyle != 1);
        fs.disableSelectorMovement(true);

        // Choice per focused view: a TextView tagged "null" gets no frame, one tagged "clear" gets
        // mClearFocus, any other TextView gets mListFocus with no zoom; children of the type
        // toggle get no frame; other views get mListFocus, zoomed by 0.05 only in the simple
        // style; with nothing focused, mItemFocus.
        fs.setSelectorHost(new ViewGroupSelector.ISelectorHost() {

            @Override
            public View getSelectorView(ViewGroup g) {
                return getCurrentFocus();
            }

            @Override
            public Drawable getSelector(View v) {
                if (getCurrentFocus() != null) {
                    if (getCurrentFocus() instanceof TextView) {
                        mRlContent.getViewGroupSelector().setFocusZoom(0f);
                        if (getCurrentFocus().getTag() instanceof String) {
                            String tag = (String) getCurrentFocus().getTag();
                            if ("null".equals(tag)) {
                                return null;
                            } else if ("clear".equals(tag)) {
                                return mClearFocus;
                            }
                        }
                        return mListFocus;
                    }
                    if (getCurrentFocus().getParent() != null && ((View) getCurrentFocus().getParent()).getId() == R.id.list_menu_type) {
                        return null;
                    }
                    mRlContent.getViewGroupSelector().setFocusZoom(BusinessConfig.sBtvListStyle == 1 ? 0.05f : 0f);

                    return mListFocus;
                } else {
                    mRlContent.getViewGroupSelector().setFocusZoom(0f);
                    return mItemFocus;
                }
            }
        });
        mRlContent.setViewGroupSelector(fs);

        /**viewPager初始化设置*/
        mResultPager.setOffscreenPageLimit(1);
        // Pages are kept one beyond the visible one; scroll duration, margin and reserved height
        // are fixed dp and ms values.
        mResultPager.setPageScrollDuration(240);
        mResultPager.setPageMargin(StbApp.dp2px(4));
        mResultPager.setReservedHeight(StbApp.dp2px(100));
        mResultPager.setOnUnhandledFocusDirectionListener(onUnhandledFocusDirectionListener);
        mResultPager.setOnPageChangeListener(onPageChangeListener);
        mResultPager.setFocusable(false);

        // Grid selector: starts without drawing; the global focus listener turns it on only while
        // the pager holds focus.
        final FocusSelector vfs = new FocusSelector(mResultPager);
        vfs.setSelector(mItemFocus);
        vfs.enableSelectorAnimation(true);
        vfs.setSelectorAnimDuration(200);
        vfs.setDrawSelectorOnTop(BusinessConfig.sBtvListStyle != 1);
        vfs.setDrawSelector(false);
        vfs.disableSelectorMovement(true);

        vfs.setSelectorHost(new ViewGroupSelector.ISelectorHost() {

            @Override
            public View getSelectorView(ViewGroup g) {
                return getCurrentFocus();
            }

            @Override
            public Drawable getSelector(View v) {
                // For grid items (not the pager itself, and not the date-event adapter), zoom
                // depends on the item tag: header1 0.04, header2 0.07, event 0.03, any other 0.1.
                if (v != mResultPager && !(mResultPager.getAdapter() instanceof ListChannelDateEventPagerAdapter)) {
                    if (getCurrentFocus() != null) {
                        vfs.setFocusZoom(0.1f);
                        Object tag = getCurrentFocus().getTag();
                        if (tag instanceof String) {

                            if ("header1".equals(tag)) {
                                vfs.setFocusZoom(0.04f);
                            } else if ("header2".equals(tag)) {
                                vfs.setFocusZoom(0.07f);
                            } else if ("event".equals(tag)) {
                                vfs.setFocusZoom(0.03f);
                            }
                        }
                        return mItemFocus;
                    } else {
                        return null;
                    }
                } else {
                    // The pager itself, or the date-event adapter, gets a frame only in the simple
                    // style.
                    if (BusinessConfig.sBtvListStyle == 1) {
                        vfs.setFocusZoom(0.05f);
                        return mListFocus;
                    } else {
                        vfs.setFocusZoom(0.0f);
                        return null;
                    }
                }
            }
        });

        mResultPager.setViewGroupSelector(vfs);
        // The first scroll away from the top shows the back-to-top hint for 3000 ms, once, unless
        // another message is already showing; reaching the top hides it and re-arms it. The footer
        // is shown only at the bottom.
        mResultPager.setOnScrollListener(new VerticalViewPager.OnScrollListener() {
            @Override
            public void scrollToTop(boolean onTop) {
                isViewPagerOnTop = onTop;
                if (isViewPagerOnTop) {
                    //当页面滚动到最顶部取消”回到顶部“操作提示
                    Messager.hide();
                    hasShowBackToTop = false;
                }
                if (!isViewPagerOnTop && !hasShowBackToTop && !Messager.getInstance(getApplicationContext()).isShowing()) {
                    //第一次下一页弹出”回到顶部“操作提示，之后不再弹出
                    Messager.show(null, null, 4, 3000);
                    hasShowBackToTop = true;
                }
            }

            @Override
            public void scrollToBottom(boolean onBottom) {
                if (onBottom) {
                    mLlFooter.setVisibility(View.VISIBLE);
                } else {
                    mLlFooter.setVisibility(View.GONE);
                }
            }
        });

        // Extras are read last, after all maps exist.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            loadIntenExtraParams(bundle);
        }
    }

    /**
     * Rebuilds the dialog from scratch. Cancelling it returns focus to the clear-filter button
     * when the no-result panel is visible, otherwise to the filter button. The filter options load
     * asynchronously for the type's content type, and setFilterData fills the dialog when they
     * arrive.
     */
    private void newFilterDialog() {
        if (mFilterDialog != null) {
            mFilterDialog.dismiss();
            mFilterDialog = null;
        }
        mFilterDialog = new FilterViewDialog(this);
        mFilterDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mTvFocusControl.setVisibility(View.GONE);
                if (mLlNoResult.getVisibility() == View.VISIBLE) {
                    mTvClearFilter.requestFocus();
                    mLlNoResult.setPadding(0, 0, 0, StbApp.dp2px(60));
                } else {
                    mFilter.requestFocus();
                }
            }
        });
        if (mProgramType != null && mProgramType.program_property != null) {
            getFilterList(mProgramType.program_property.content_type, 0);
        }
    }

    /**
     * Init Program Type List.
     *
     * @param types
     */
    private void initTypeList(List<ListType> types) {
        Log.d(TAG, "initTypeList mExtraChildTypeLable = " + mExtraChildTypeLable + ", mTypeAdapter=" + mTypeAdapter + " ,mExtraChildTypeLables :" + mExtraChildTypeLables);
        // Eight visible rows by default, plus one for each hidden element (type toggle, search
        // button); for example both hidden gives 10. The simple style fixes the count at 7, but
        // only when the adapter is first created.
        int displaySize = 8;
        if (mLBType.getVisibility() == View.VISIBLE) {
            if (mChannelFlag == 0) {
                mLBTvChannel.setVisibility(View.VISIBLE);
                mLBTvEvent.setVisibility(View.GONE);
            } else {
                mLBTvChannel.setVisibility(View.GONE);
                mLBTvEvent.setVisibility(View.VISIBLE);
            }
        } else {
            displaySize++;
        }

        if (mSearch.getVisibility() == View.GONE) {
            displaySize++;
        }

        mArrowDown.setVisibility(View.INVISIBLE);
        // The adapter and its listeners are created once; later calls only replace the items.
        if (mTypeAdapter == null) {

            mTypeList.setVisibility(View.VISIBLE);
            mTypeList.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
            if (BusinessConfig.sBtvListStyle == 1) {
                displaySize = 7;
            }
            mTypeAdapter = new ListTypeAdapter(mRlContent, displaySize, types,
                    ArrayLoopWeightGridAdapter.ORIENTATION_VERTICAL);
            mTypeAdapter.setOnItemSelectListener(new ListTypeAdapter.OnItemSelectListener<ListType>() {
                @Override
                public void onSelected(final int position, int offset, View v, final ListType data) {
                    // Runs on every focus move in the category list, including moves caused by
                    // requestFocusByPosition below.
                    Log.d(TAG, "onSelected curLabel:" + mLabel + ", nextLabel:" + data.getLabelStr() + ", mRefresh:" + mRefresh + ", name:" + data.getName());
                    // 100 ms later the chosen type is stored for focus memory: type 0 (program
                    // child or channel group) as the channel list type, clearing the event type;
                    // type 1 (date) as the event list type. initTypeList reads these to restore
                    // the selection.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(TAG, "onSelected data typ = " + data.getType());
                            if (data.getType() == 0) {

                                ViewPagerProgramIdManager.getInstance().setChannelListType(data);
                                ViewPagerProgramIdManager.getInstance().setEventListType(null);
                            } else if (data.getType() == 1) {

                                ViewPagerProgramIdManager.getInstance().setEventListType(data);
                            }
                        }
                    }, 100);
                    // Selecting the label already shown does nothing unless mRefresh asks for a
                    // reload (set by filter mode, sort toggling and focus restore); mRefresh is
                    // then cleared.
                    if (StringUtils.compare(mLabel, data.getLabelStr()) == 0) {
                        if (!mRefresh) {
                            return;
                        }
                    }
                    // Drops deferred paging for the previous label, then pauses and clears pending
                    // image tasks so its posters stop loading.
                    listType = null;
                    nextPageIdx = null;
                    mImageFetcher.setPauseWork(true);
                    mImageFetcher.clearTasks();
                    mRefresh = false;
                    Log.d(TAG, "dev test time onSelected");
                    mLabel = data.getLabelStr();
                    mLabelName = data.getName();
                    // Leaving filter mode resets the selection, the filter cache and key, rebuilds
                    // the dialog and restores the type title.
                    if (isFilter) {
                        isFilter = false;
                        mFilterSelected.clear();
                        mFilter.setSelected(false);

                        mFilterData.clear();
                        mFilterKey = 0;
                        newFilterDialog();
                        setTitleText(mProgramType.name);
                    }

                    // Date categories (type 1) show the part from "(" onward at 0.75 size, so
                    // "今天(weekday)" shows the weekday smaller.
                    if (data.getType() == 0) {
                        mTvSubTitle.setText(data.getName());
                    } else {
                        String text = data.getName();
                        int index = text.indexOf("(");
                        SpannableString style = new SpannableString(text);
                        RelativeSizeSpan sizeSpan = new RelativeSizeSpan(0.75f);
                        style.setSpan(sizeSpan, index, text.length(),
                                Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                        mTvSubTitle.setText(style);
                    }

                    // When channels come from the program list, a channel-based label not yet
                    // cached is fetched here; the switch message below waits for it.
                    if (BusinessConfig.sBtvListUseProgramList && mChannelFlag > 0 && !mChannelData.containsKey("" + mLabel)) {

                        getChannelProgram(mLabel);
                    }
                    // Right key stays disabled until showResult finishes.
                    mEnableRightKeyCode = false;
                    mListIndex = position;
                    // The switch runs 100 ms later and any earlier pending switch is removed, so
                    // scrolling quickly through categories loads only the last one. arg1 0 marks
                    // the first step of the switch sequence in mHandler.
                    Message msg = Message.obtain();
                    msg.what = MSG_SWITCH_TYPE_DELAY;
                    msg.obj = data;
                    msg.arg1 = 0;
                    mHandler.removeMessages(MSG_SWITCH_TYPE_DELAY);
                    mHandler.sendMessageDelayed(msg, 100);
                    mTime = System.currentTimeMillis();
                }

            });
            // The down arrow is shown only while the adapter reports last as true.
            mTypeAdapter.setOnEdgeListener(new ListTypeAdapter.OnEdgeListener() {
                @Override
                public void onUpdate(boolean first, boolean last) {
                    if (!last) {

                        mArrowDown.setVisibility(View.INVISIBLE);
                    } else {

                        mArrowDown.setVisibility(View.VISIBLE);
                    }
                }
            });
            mTypeList.setAdapter(mTypeAdapter);
        } else {
            mTypeAdapter.setItems(types);
        }

        // The first entry of the "|" list that is all digits and equals a type's label wins, in
        // list order. Example: "12|15" with both present picks 12.
        if (!TextUtils.isEmpty(mExtraChildTypeLables)) {
            String[] labelList = mExtraChildTypeLables.split("\\|");
            if (types != null) {
                int size = types.size();
                outer:
                for (int i = 0; i < labelList.length; i++) {
                    if (TextUtils.isDigitsOnly(labelList[i])) {
                        for (int j = 0; j < size; j++) {
                            ListType childType = types.get(j);
                            if (TextUtils.equals(labelList[i], childType.labelStr)) {
                                mExtraChildTypeLable = Long.parseLong(childType.labelStr);
                                break outer;
                            }
                        }
                    }
                }
            }
        }

        LogHelper.i(TAG + " initTypeList mExtraChildTypeLable :" + mExtraChildTypeLable + " ,mExtraChildTypeLables :" + mExtraChildTypeLables);
        // An index past the visible rows scrolls the list by offset = i+1-displaySize and focuses
        // the visible row. Example: i = 10 with 8 rows gives offset 3 and focus at row 7.
        if (mExtraChildTypeLable > 0 && types != null) {
            int size = types.size();
            for (int i = 0; i < size; i++) {
                LogHelper.i(TAG + " initTypeList mExtraChildTypeLable :" + mExtraChildTypeLable + " , label :" + types.get(i).labelStr);
                if (TextUtils.equals("" + mExtraChildTypeLable, types.get(i).labelStr)) {
                    int offset = 0;
                    if (i + 1 > mTypeAdapter.getDisplaySize()) {
                        offset = i + 1 - mTypeAdapter.getDisplaySize();
                        mTypeAdapter.changeOffset(offset);
                    }
                    mTypeList.requestFocusByPosition(i - offset);
                    mExtraChildTypeLable = 0;
                    return;
                }
            }
        } else {

            // Without a child label, the stored selection is restored, but only when the first
            // type has the same kind (0 for channels, 1 for dates) and focus memory is enabled.
            // mRefresh forces a reload even if the label is unchanged.
            ListType mChannelBackType = ViewPagerProgramIdManager.getInstance().getChannelListType();
            ListType mEventBackType = ViewPagerProgramIdManager.getInstance().getEventListType();
            Log.d(TAG, "initTypeList: channelListType = " + mChannelBackType + " ,eventListType = " + mEventBackType);
            if (mChannelBackType != null && types != null && types.size() > 0 && types.get(0).getType() == 0 && BusinessConfig.enableSearchPageFocusedMemory) {
                int size = types.size();
                String backChildChannelType = mChannelBackType.labelStr;
                Log.d(TAG, "initTypeList: backChildChannelType = " + backChildChannelType);
                for (int i = 0; i < size; i++) {
                    if (TextUtils.equals(backChildChannelType, types.get(i).labelStr)) {
                        int offset = 0;
                        if (i + 1 > mTypeAdapter.getDisplaySize()) {
                            offset = i + 1 - mTypeAdapter.getDisplaySize();
                            mTypeAdapter.changeOffset(offset);
                        }
                        mRefresh = true;
                        mTypeList.requestFocusByPosition(i - offset);
                        return;
                    }
                }
            } else if (mEventBackType != null && types != null && types.size() > 0 && types.get(0).getType() == 1 && BusinessConfig.enableSearchPageFocusedMemory) {
                int size = types.size();
                String backChildEventType = mEventBackType.labelStr;
                Log.d(TAG, "initTypeList: backChildEventType = " + backChildEventType);
                for (int i = 0; i < size; i++) {
                    if (TextUtils.equals(backChildEventType, types.get(i).labelStr)) {
                        int offset = 0;
                        if (i + 1 > mTypeAdapter.getDisplaySize()) {
                            offset = i + 1 - mTypeAdapter.getDisplaySize();
                            mTypeAdapter.changeOffset(offset);
                        }
                        mRefresh = true;
                        mTypeList.requestFocusByPosition(i - offset);
                        return;
                    }
                }
            } else {//No Child Type backage

                Log.d(TAG, "initTypeList: handleInitialEventDateType = " + handleInitialEventDateType(types));
                // With no restored selection, a pushed start date picks its day; otherwise the
                // first row is focused.
                if (!handleInitialEventDateType(types)) {
                    Log.d(TAG, "requestFocusByPosition  = " + mTypeList.requestFocusByPosition(0));
                    mTypeList.requestFocusByPosition(0);//default
                }
            }
        }
    }

    /**
     * 切换标签后，显示数据
     *
     * @param type
     */
    private void showResult(ListType type) {
        // Shows the cached data for type, but only if type is still the selected label, so late
        // results for an earlier category are ignored.
        String label = type.getLabelStr();
        String labelName = type.getName();

        Log.d(TAG, "showResult mLabel:" + mLabel + ", label:" + label + " ,mlabelName :" + mLabelName);

        isViewPagerOnTop = true;
        if (StringUtils.compare(mLabel, label) != 0) {
            return;
        }
        // Empty data for the current mode hides the pager and page indicator and clears the
        // adapter of that mode.
        if (mChannelFlag == 0 && mAdapterData.size() == 0) {
            Log.d(TAG, "mChannelFlag:" + mChannelFlag + ", size:" + mAdapterData.size());
            if (mProgramAdapter != null) {

                mProgramAdapter.clear();
            }
            mResultPager.setVisibility(View.GONE);
            mTvPage.setVisibility(View.GONE);
            return;
        }
        if (mChannelFlag == 1 && getChannels(mLabel).size() == 0) {
            Log.d(TAG, "mChannelFlag:" + mChannelFlag + ", size:" + getChannels(mLabel).size());

            if (mChannelAdapter != null)
                mChannelAdapter.clear();
            mResultPager.setVisibility(View.GONE);
            mTvPage.setVisibility(View.GONE);
            return;
        }
        if (mChannelFlag == 2 && getEvents(mLabel).size() == 0) {

            if (mEventAdapter != null)
                mEventAdapter.clear();
            mResultPager.setVisibility(View.GONE);
            mTvPage.setVisibility(View.GONE);
            return;
        }
        // A new result starts on page 0 with the footer hidden and the back-to-top hint re-armed.
        mPage = 0;
        isLoadedIPBackground = false;
        hasShowBackToTop = false;
        mLlFooter.setVisibility(View.GONE);
        mResultPager.setVisibility(View.VISIBLE);
        mTvPage.setVisibility(View.VISIBLE);
        // Five columns by default and four for landscape posters (lookback, channel or news
        // types); an existing adapter with another column count is discarded and rebuilt.
        int numColumn = 5;
        if (mChannelFlag == 0) {
            if (isLandPoster()) {
                numColumn = 4;
            }
            if (mProgramAdapter != null) {
                if (numColumn != mProgramAdapter.getNumColumn()) {
                    mProgramAdapter = null;
                }
            }
            mLlNoResult.setVisibility(View.INVISIBLE);
            List<Program> temps = new ArrayList<Program>();
            temps.addAll(mAdapterData);
            // Displayed items are a copy of mAdapterData, so inserting the header item does not
            // change the cache.
            if (!isFilter) {

                Program recommendProgram = mRecommendData.get(type.getLabelStr());
                // The first category with the recommend view needs its recommendation. When it is
                // missing, loadRecommend fetches it and calls showResult again on success.
                // Otherwise its recommend_1.jpg poster becomes the background and it is inserted
                // as the first item.
                if (type.getPosition() == 0 && showIPView) {
                    if (recommendProgram == null) {
                        loadRecommend(type);
                        return;
                    }
                    BaseImageFetchTask task = mImageFetcher.getBaseTask(recommendProgram.poster_list.dir + "recommend_1.jpg");
                    task.setLoadingBitmap(BitmapFactory.decodeResource(getResources(), com.melsadex.join.ui.user.R.drawable.vod_list_bg));
                    mImageFetcher.loadImage(task, bgImgView);
                    isLoadedIPBackground = true;
                    temps.add(0, recommendProgram);
                }
            }
            // Any other result resets the background to the default list image.
            if (!isLoadedIPBackground) {
                bgImgView.setImageResource(com.melsadex.join.ui.user.R.drawable.vod_list_bg);
            }
            // The same two flags are passed whether the adapter is reused or created: the second
            // is true for portrait, unfiltered lists; the third is 0 for the first category with
            // the recommend view and 1 otherwise.
            if (mProgramAdapter != null && mResultPager.getAdapter() instanceof ListProgramPagerAdapter) {
                mResultPager.setCurrentItem(0);
                mProgramAdapter.setLabel(type.getLabel());
                mProgramAdapter.setLabelName(labelName);
                mProgramAdapter.setItems(temps, (!isLandPoster() && !isFilter), (type.getPosition() == 0 && showIPView) ? 0 : 1);
                Log.d(TAG, "dev test time showResult notify");
            } else {
                mProgramAdapter = new ListProgramPagerAdapter(mResultPager, temps, mImageFetcher, numColumn, type.getLabel(), isLandPoster(), (!isLandPoster() && !isFilter), (type.getPosition() == 0 && showIPView) ? 0 : 1);
                mProgramAdapter.setLabel(type.getLabel());
                mProgramAdapter.setLabelName(labelName);
                mProgramAdapter.setOnFocusChangedListener(onFocusChangedListener);
                mProgramAdapter.setOnKeyListener(onKeyListener);
                mResultPager.setAdapter(mProgramAdapter);
                Log.d(TAG, "dev test time showResult new Adapter2");
            }

            // Initial page count from the adapter; updatePreloadUI recomputes it as more pages are
            // cached.
            mTotalPage = mProgramAdapter.getCount();
        } else if (mChannelFlag == 1) {
            // Item layout type 2 uses a date-event adapter fed by the one-shot init* extras and
            // channel id/name, which are reset right after so later displays in this mode start
            // plain; the page indicator is hidden.
            if (BusinessConfig.sListBtvEventItemLayoutType == 2) {
                mTvPage.setVisibility(View.INVISIBLE);
                ListChannelDateEventPagerAdapter adapter;
                if (initStartTime > 0 || !TextUtils.isEmpty(initEventName)) {
                    adapter = new ListChannelDateEventPagerAdapter(mHelper, getChannels(label), mChannelId, initEventName, initStartTime, mLabel, mLabelName);
                } else {

                    adapter = new ListChannelDateEventPagerAdapter(mHelper, getChannels(label), mChannelId, mLabel, mLabelName);
                }
                adapter.initChannelName = mChannelName;
                adapter.initRangeStart = initRangeStart;
                adapter.initRangeEnd = initRangeEnd;
                adapter.fuzzStart = initFuzzStart;
                if (initUniChnls != null) {

                    adapter.initChannelId = initUniChnls;
                }
                Log.d(TAG, "fuzz_start = " + adapter.fuzzStart);
                mResultPager.setAdapter(adapter);
                initStartTime = 0;
                initRangeStart = 0;
                initRangeEnd = 0;
                initEventName = null;
                initUniChnls = null;
                initFuzzStart = null;
                mChannelId = 0;
                mChannelName = null;
            } else {

                if (isLandPoster()) {
                    numColumn = 4;
                }
                if (mChannelAdapter != null) {
                    if (numColumn != mChannelAdapter.getNumColumn()) {
                        mChannelAdapter = null;
                    }
                }
                mLlNoResult.setVisibility(View.INVISIBLE);
                // The channel adapter is reused only while it is the pager's adapter; otherwise a
                // new one is made with click handling.
                if (mChannelAdapter != null && mResultPager.getAdapter() instanceof ListChannelPagerAdapter) {

                    mResultPager.setCurrentItem(0);
                    mChannelAdapter.setLabel(type.getLabel());
                    mChannelAdapter.setLabelName(labelName);
                    mChannelAdapter.setItems(getChannels(label));
                    Log.d(TAG, "dev test time showResult notify");
                } else {

                    mChannelAdapter = new ListChannelPagerAdapter(mImageFetcher, mResultPager, getChannels(label), type.getLabel());
                    mChannelAdapter.setLabel(type.getLabel());
                    mChannelAdapter.setLabelName(labelName);
                    mChannelAdapter.setOnFocusChangedListener(onFocusChangedListener);
                    mChannelAdapter.setOnKeyListener(onKeyListener);
                    // Clicking a channel switches to event mode for it: the sort button appears,
                    // the title becomes the channel name, the adapter is dropped, and the channel
                    // id is stored for focus memory. The date categories are then rebuilt, and
                    // their selection loads the events.
                    mChannelAdapter.setOnClickListener(new ListChannelPagerAdapter.OnClickListener() {
                        @Override
                        public boolean onClick(View v, int position, Channel data) {

                            Log.d(TAG, "进入频道下回看列表，channelId = " + data.chnl_id);
                            mChannelFlag = 2;
                            setBtvSortOrder(true);
                            setTitleText(data.chnl_name);
                            mResultPager.setAdapter(null);
                            mChannelId = data.chnl_id;
                            mChannelAdapter.clear();
                            mChannelAdapter = null;
                            ViewPagerProgramIdManager.getInstance().setChannelId(mChannelId);
                            initTypeList(mTypeData = getTypes(false, null));
                            return true;
                        }
                    });
                    mResultPager.setAdapter(mChannelAdapter);
                    Log.d(TAG, "dev test time showResult new Adapter1");

                    // Turning on the push flag lets handleInitialChannelsFocus restore the
                    // remembered channel; that method turns the flag off again after scanning a
                    // non-empty list.
                    mBtvPush = true;
                    handleInitialChannelsFocus(getChannels(label));
                }

                mTotalPage = mChannelAdapter.getCount();
            }
        } else {
            // Event mode: items use 2 columns for item layout type 1 and 4 otherwise.
            mLlNoResult.setVisibility(View.INVISIBLE);
            List<Event> events = getEvents(label);
            if (mEventAdapter != null && mResultPager.getAdapter() instanceof ListEventPagerAdapter) {
                mResultPager.setCurrentItem(0);

                mEventAdapter.setLabel(type.getLabel());
                mEventAdapter.setLabelName(labelName);
                mEventAdapter.setItems(events);
                Log.d(TAG, "dev test time showResult notify");
            } else {
                mEventAdapter = new ListEventPagerAdapter(mResultPager, events, mImageFetcher, BusinessConfig.sListBtvEventItemLayoutType == 1 ? 2 : 4, type.getLabel(), true);
                mEventAdapter.setLabel(type.getLabel());
                mEventAdapter.setLabelName(labelName);
                mEventAdapter.setOnFocusChangedListener(onFocusChangedListener);
                mEventAdapter.setOnKeyListener(onKeyListener);
                mResultPager.setAdapter(mEventAdapter);
                Log.d(TAG, "dev test time showResult new Adapter3");
            }

            // Kept for the resume focus restore and for openVideoByXiaoWei.
            globalEvents = events;
            handleInitialEventFocus(events);
            mTotalPage = mEventAdapter.getCount();
            mBtvPush = false;
        }

        // Poster loading resumes 160 ms after the new page is in place.
        mHandler.sendEmptyMessageDelayed(MSG_START_LOADING_IMAGE, 160);

        updatePage(mPage, mTotalPage);
        mEnableRightKeyCode = true;
    }

    /**
     * Events last shown in event mode; listType is the category of the last getListData call,
     * paired with nextPageIdx for on-demand paging.
     */
    List<Event> globalEvents;
    ListType listType;

    /**
     * Runs on the main looper, so every step handled here touches views on the UI thread even when
     * posted from a response callback.
     */
    Handler mHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case MSG_DATA_LOADED_SUCCESS://响应成功，更新界面
                {

                    ListType type = (ListType) msg.obj;
                    // Results are held until DURATION_LOADING has passed since the selection.
                    // Example: a response 200 ms after mTime is reposted with a 250 ms delay.
                    int elapsed = (int) (System.currentTimeMillis() - mTime);
                    Log.i(TAG, "MSG_DATA_LOADED_SUCCESS label = " + type.getLabelStr() + "; elapsed = " + elapsed);
                    if (elapsed >= MainListActivity.DURATION_LOADING) {
                        showResult(type);
                    } else {
                        Message msg1 = Message.obtain();
                        msg1.what = msg.what;
                        msg1.obj = msg.obj;
                        mHandler.sendMessageDelayed(msg1,
                                MainListActivity.DURATION_LOADING - elapsed);
                    }
                }
                break;
                case MSG_DATA_LOADED_FAILED://响应失败
                {
                    loadFailed();
                }
                break;
                // Two-step switch keyed by arg1. At step 0, uncached program or event data starts
                // a load whose response posts MSG_DATA_LOADED_SUCCESS. Cached data instead updates
                // the page count and reposts with arg1+1 after 450 ms. Any later step calls
                // showResult.
                case MSG_SWITCH_TYPE_DELAY:
                    int msgstep = msg.arg1;
                    final ListType type = (ListType) msg.obj;
                    String label = type.getLabelStr();
                    // In channel mode the step is held at 0 while no channel data exists and arg1
                    // is under 20. Each pass reposts with arg1+1 every 450 ms, so it waits about 9
                    // s at most before showing whatever is there.
                    if (mChannelFlag == 1 && mChannelData.size() == 0 && msgstep < 20)
                        msgstep = 0;
                    if (msgstep == 0) {

                        Log.d(TAG, "getData mChannelFlag = " + mChannelFlag + ", label = " + type.getLabel() + ", step=" + msg.arg1);
                        if (mChannelFlag == 0) {
                            // Program data is taken straight from the cache; a miss starts page 1
                            // with on-screen display.
                            List<Program> tmpList = getPrograms(label);
                            if (tmpList.size() == 0) {
                                Log.d(TAG, "getData Program Type:" + type.getName());
                                getListData(1, type, true);
                                return;
                            }
                            mAdapterData = tmpList;
                        } else if (mChannelFlag == 1) {

                            Log.d(TAG, "getData Channel Type:" + type.getName());
                        } else {
                            List<Event> tmpList = getEvents(label);
                            if (tmpList.size() == 0) {
                                Log.d(TAG, "getData Event Type:" + type.getName());
                                getEventData(1, type, true);
                                return;
                            }
                        }
                        updatePreloadUI(type);
                        mHandler.removeMessages(msg.what);
                        Message m = Message.obtain();
                        m.what = msg.what;
                        m.obj = msg.obj;
                        m.arg1 = msg.arg1 + 1;
                        mHandler.sendMessageDelayed(m, MainListActivity.DURATION_LOADING);
                    } else {

                        showResult(type);
                    }
                    break;
                // Rebuilds the filter dialog and the category list from the children of
                // mProgramType.
                case MSG_INIT_TYPE_LIST:
                    Log.d(TAG, "handler msg initTypeList");
                    newFilterDialog();
                    initTypeList(mTypeData = getTypes(false, mProgramType));
                    break;

                // Preload refreshes are applied only when they belong to the current label.
                case MSG_PRELOAD_COMPLETE_REFRESH: {
                    ListType type1 = (ListType) msg.obj;
                    if (type1.getLabelStr().equals(mLabel)) {
                        updatePreloadUI(type1);
                    }
                }
                break;
                case MSG_START_LOADING_IMAGE:
                    mImageFetcher.setPauseWork(false);
                    break;
            }
        }
    };

    /**
     * Cleared when a category is chosen and set again at the end of showResult; onKeyDown swallows
     * right keys in date-event mode while it is false.
     */
    private boolean mEnableRightKeyCode = true;

    /**
     * index counts from 1 over the last shown events; values above the count are clamped to the
     * last event.
     */
    public void openVideoByXiaoWei(int index) {

        if (globalEvents == null || globalEvents.size() == 0) {
            return;
        }
        if (index > globalEvents.size()) {
            index = globalEvents.size();
        }

        Event e = globalEvents.get(index - 1);

        if (BusinessConfig.sEnableCollectV2) {
            AppICHelper.me.playPa = 33;
        }
        BasePlayerActivity.start(this, "" + e.event_id, "4",
                e.event_name, "" + e.series_id, e.event_idx, "" + e.chnl_id,
                e.idx_type);
    }

    /**
     * Moves focus into the pager first, then scrolls three steps in the chosen direction.
     */
    public void turnPage(boolean nextPage) {
        if (!mResultPager.hasFocus()) {

            mResultPager.requestFocus();
        }
        if (nextPage) {
            mResultPager.arrowScroll(View.FOCUS_DOWN);
            mResultPager.arrowScroll(View.FOCUS_DOWN);
            mResultPager.arrowScroll(View.FOCUS_DOWN);
        } else {
            mResultPager.arrowScroll(View.FOCUS_UP);
            mResultPager.arrowScroll(View.FOCUS_UP);
            mResultPager.arrowScroll(View.FOCUS_UP);
        }
    }

    /**
     * Focuses the first category whose name (at least 8 characters) has its first five characters,
     * or characters 6–7, contained in condition. For a date name in the MM-dd(XY) form, these are
     * the date and a two-character weekday. "今天(..)" names are shorter and never match.
     */
    public void selectFilter(String condition) {
        if (TextUtils.isEmpty(condition)) {
            return;
        }
        if (mTypeData != null && mTypeData.size() > 0) {
            for (int i = 0; i < mTypeData.size(); i++) {
                String name = mTypeData.get(i).getName();
                if (name.length() >= 8 && (condition.contains(name.substring(0, 5)) || condition.contains(name.substring(6, 8)))) {
                    mTypeList.getChildAt(i).requestFocus();
                    return;
                }
            }
        }
    }

    /**
     * 根据push的事件，来设置对应焦点
     */
    //回播数据，还按照时间来切换焦点
    private boolean mBtvPush;
    /**
     * Push fields that handleInitialEventDateType and isMatchingEvent use to pick the initial date
     * category and event.
     */
    private String mBtvProgramId;
    private String mBtvStartTime;
    private String mBtvStartDate;
    private String mBtvName;

    /**
     * Does nothing unless mBtvPush is set. Finds the first matching event and focuses it, assuming
     * four items per row.
     */
    private void handleInitialEventFocus(List<Event> events) {
        Log.d(TAG, "handleInitialEventFocus: mBtvPush = " + mBtvPush);
        if (!mBtvPush) return;
        if (events != null && events.size() > 0) {
            int itemSize = events.size();
            for (int i = 0; i < itemSize; i++) {
                if (isMatchingEvent(events.get(i))) {
                    // 找到，设置相应焦点
                    final int line = i / 4;
                    final int offset = i - (line * 4);
                    Log.d(TAG, "handleInitialEventFocus line=" + line + ", offset=" + offset + ", i=" + i);

                    // Row and column come from i with four per row. Example: i = 9 gives page 2,
                    // column 1. The page is set without animation, and the child whose
                    // item_position tag equals the column is focused after the next layout pass.
                    mResultPager.setCurrentItem(line, false);
                    mResultPager.post(new Runnable() {
                        @Override
                        public void run() {
                            View view = mResultPager.getCurrentView();
                            if (view instanceof CustomGridView) {
                                CustomGridView grid = (CustomGridView) view;
                                int childCount = grid.getChildCount();
                                for (int i = 0; i < childCount; i++) {
                                    Object tag = grid.getChildAt(i).getTag(R.id.item_position);
                                    if (offset == ((Integer) tag).intValue()) {
                                        grid.getChildAt(i).requestFocus();
                                        return;
                                    }
                                }
                            }
                        }
                    });
                    break;
                }
            }
            // The push flag is consumed after any scan of a non-empty list, matched or not.
            mBtvPush = false;
        }
    }

    /**
     * Same placement as handleInitialEventFocus for channels, but only with focus memory enabled.
     * After focusing, it resets the stored channel id to -1 so the restore happens once.
     */
    private void handleInitialChannelsFocus(List<Channel> channels) {
        Log.d(TAG, "handleInitialChannelsFocus: mBtvPush = " + mBtvPush);
        if (!mBtvPush) return;
        if (channels != null && channels.size() > 0) {
            int itemSize = channels.size();
            for (int i = 0; i < itemSize; i++) {
                if (isMatchingChannel(channels.get(i)) && BusinessConfig.enableSearchPageFocusedMemory) {
                    // 找到，设置相应焦点
                    final int line = i / 4;
                    final int offset = i - (line * 4);
                    Log.d(TAG, "handleInitialChannelsFocus line=" + line + ", offset=" + offset + ", i=" + i);
                    mResultPager.setCurrentItem(line, false);

                    mResultPager.post(new Runnable() {
                        @Override
                        public void run() {
                            View view = mResultPager.getCurrentView();
                            if (view instanceof CustomGridView) {
                                CustomGridView grid = (CustomGridView) view;
                                int childCount = grid.getChildCount();
                                for (int i = 0; i < childCount; i++) {
                                    Object tag = grid.getChildAt(i).getTag(R.id.item_position);
                                    if (offset == ((Integer) tag).intValue()) {
                                        grid.getChildAt(i).requestFocus();
                                        // reset to default
                                        ViewPagerProgramIdManager.getInstance().setChannelId(-1);
                                        return;
                                    }
                                }
                            }
                        }
                    });
                    break;
                }
            }
            mBtvPush = false;
        }
    }

    // return true if the event matches the pushed id, start time or name
    private boolean isMatchingEvent(Event event) {
        // The pushed event id is checked first, then the start time, then an exact name match.
        if (!TextUtils.isEmpty(mBtvProgramId) && mBtvProgramId.equals(String.valueOf(event.event_id))) {
            return true;
        }
        // Matches on hour and minute only; event start_time is in seconds, hence ×1000. A start
        // time that fails to parse is skipped and the name check still runs.
        if (!TextUtils.isEmpty(mBtvStartTime)) {
            Date date;
            try {
                date = TimeHelper.formatter_b.parse(mBtvStartTime);
                if (DateUtil.isSameHourMinute(date.getTime(), event.start_time * 1000L)) {
                    return true;
                }
            } catch (ParseException e) {
            }
        }
        if (!TextUtils.isEmpty(mBtvName) && mBtvName.equals(event.event_name)) {
            return true;
        }
        return false;
    }

    private boolean isMatchingChannel(Channel channels) {
        long channelId = ViewPagerProgramIdManager.getInstance().getChannelId();
        Log.d(TAG, "handleInitialChannelsFocus isMatchingChannel focusChannelId = " + channelId);
        // A stored id of -1 means no remembered channel.
        if (channelId != -1) {
            if (channels.chnl_id == channelId)
                return true;
        }
        return false;
    }

    /**
     * 只做更新预加载完成的页面
     *
     * @param type
     */
    private void updatePreloadUI(ListType type) {
        // Recomputes the page count from the cached size without touching the adapter.
        String label = type.getLabelStr();
        int numColumn = 0;
        int dataSize = 0;
        if (mChannelFlag == 0) {
            if (mProgramAdapter != null) {
                numColumn = mProgramAdapter.getNumColumn();
                dataSize = mAdapterData.size();

                if (numColumn > 0 && dataSize > 0) {
                    // With a header page: ceil((size - headerNum) / columns) + 1. Example: 43
                    // items, 3 in the header, 5 columns gives 8 + 1 = 9. Without a header: ceil(43
                    // / 5) = 9.
                    if (mProgramAdapter.isHasHeader()) {
                        mTotalPage = (int) (Math.ceil((dataSize - mProgramAdapter.getHeaderDataNum()) * 1.0 / numColumn) + 1);
                    } else {
                        mTotalPage = (int) Math.ceil(dataSize * 1.0 / numColumn);
                    }
                }
            }
        } else if (mChannelFlag == 1) {

            if (mChannelAdapter != null) {
                numColumn = mChannelAdapter.getNumColumn();
                dataSize = getChannels(label).size();
                if (numColumn > 0 && dataSize > 0) {
                    mTotalPage = (int) Math.ceil(dataSize * 1.0 / numColumn);
                }
            }
        } else {
            if (mEventAdapter != null) {
                numColumn = mEventAdapter.getNumColumn();
                dataSize = getEvents(label).size();
                if (numColumn > 0 && dataSize > 0) {
                    mTotalPage = (int) Math.ceil(dataSize * 1.0 / numColumn);
                }
            }
        }
        if (label == mLabel && numColumn > 0 && dataSize > 0) {
            updatePage(mPage, mTotalPage);
        }
    }

    /**
     * Appends cached items beyond the adapter's current count, then returns to mPage because
     * changing the adapter data can move the pager.
     */
    private void updatePager() {
        List<Program> data;

        if (mChannelFlag == 2) {
            List<Event> tmpList = getEvents(mLabel);
            int showSize = mEventAdapter.getItemCount();
            if (tmpList != null && tmpList.size() > showSize) {
                List<Event> newList = new ArrayList<Event>();

                for (int i = showSize; i < tmpList.size(); i++) {
                    newList.add(tmpList.get(i));
                }
                mEventAdapter.addAll(newList);
                mResultPager.setCurrentItem(mPage);
            }
        } else if (mChannelFlag == 1) {

            List<Channel> tmpList = getChannels(mLabel);
            int showSize = mChannelAdapter.getItemCount();
            if (tmpList != null && tmpList.size() > showSize) {
                List<Channel> newList = new ArrayList<Channel>();

                for (int i = showSize; i < tmpList.size(); i++) {
                    newList.add(tmpList.get(i));
                }
                mChannelAdapter.addAll(newList);
                mResultPager.setCurrentItem(mPage);
            }
        } else {

            // In filter mode, appended items are filtered again by the tariff choice: id 1 keeps
            // is_free 1, any other positive id keeps is_free 0, and a non-positive id keeps all.
            if (isFilter) {
                data = getFilters(mFilterKey);
            } else {
                data = getPrograms(mLabel);
            }
            if (mProgramAdapter == null) {
                return;
            }

            int showSize = mProgramAdapter.getItemCount();
            if (data != null && data.size() > showSize) {
                List<Program> newList = new ArrayList<Program>();
                for (int i = showSize; i < data.size(); i++) {
                    if (isFilter) {
                        if (mFilterSelected.free.id <= 0) {
                            newList.add(data.get(i));
                        } else if (mFilterSelected.free.id == 1) {
                            if (data.get(i).is_free == 1) {
                                newList.add(data.get(i));
                            }
                        } else {
                            if (data.get(i).is_free == 0) {
                                newList.add(data.get(i));
                            }
                        }
                    } else {

                        newList.add(data.get(i));
                    }
                }
                mProgramAdapter.addAll(newList);
                mResultPager.setCurrentItem(mPage);
            }
        }
    }

    /**
     * 刷新页码
     *
     * @param pageIndex
     * @param totalPageIndex
     */
    private void updatePage(int pageIndex, int totalPageIndex) {
        // Writes "current/total行" with a 1-based current row drawn in white. Example: page 0 of 9
        // gives "1/9行". Does nothing while the indicator is not visible.
        if (mTvPage.getVisibility() == View.VISIBLE) {
            String page = (pageIndex + 1) + "/" + totalPageIndex + "行";
            int index = page.indexOf("/");
            SpannableString style = new SpannableString(page);
            ForegroundColorSpan span = new ForegroundColorSpan(getResources().getColor(dradelor.sdk.support.ad.R.color.white));
            style.setSpan(span, 0, index, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            mTvPage.setText(style);
        }
    }

    /**
     * 加载失败
     */
    private void loadFailed() {
        // Hides the grid and drops any pending push focus.
        Log.d(TAG, "Rank data loadFailed!");
        mResultPager.setVisibility(View.GONE);
        mBtvPush = false;
    }

    /**
     * Filter: opens the dialog only once it exists, sets filter mode and mRefresh so choosing a
     * category afterwards leaves filter mode, clears the category selection, and parks focus on a
     * hidden control while the dialog is shown.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.list_menu_search) {
            HomedDataManager.openSearchHomeActivity(this);
        } else if (id == R.id.list_menu_filter) {
            if (mFilterDialog != null) {
                mRefresh = true;
                isFilter = true;
                mFilterDialog.show();
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mFilterDialog.requestFocus(0);
                    }
                }, 10);
                mFilter.setSelected(true);
                mTypeAdapter.cancelSelected();
                mLlNoResult.setPadding(0, 0, 0, StbApp.dp2px(160));
                mTvFocusControl.setVisibility(View.VISIBLE);
                mTvFocusControl.requestFocus();
                // 标题显示为筛选
                setTitleText("筛选");
            }
        } else if (id == R.id.list_menu_type) {
            // The type toggle needs a known type. It switches between the channel label (flag 1)
            // and the replay label (flag 0), found by configured id, else by label position, and
            // for the channel label else by content type.
            if (mProgramType == null) {
                return;
            }

            mMode = 0;
            // 回看
            if (isLookback()) {
                if (BusinessConfig.sBtvChannelLabelId > 0)
                    mProgramType = StbApp.root.findChild(BusinessConfig.sBtvChannelLabelId);
                else
                    mProgramType = StbApp.root.findDirectChildByLabelPosition(HomedDataManager.getBtvChannelLabelPosition());
                if (mProgramType == null) {
                    mProgramType = StbApp.root.findDirectChildByContenType(1001L);
                }
                mFilter.setVisibility(View.GONE);
                setTitleText(isLookback() ? StringConfig.sListBtvTypeTitle : StringConfig.sListBtvChannelTitle);
                mChannelFlag = 1;
            }
            // 切换至事件
            else {

                if (BusinessConfig.sBtvLabelId > 0)
                    mProgramType = StbApp.root.findChild(BusinessConfig.sBtvLabelId);
                else
                    mProgramType = StbApp.root.findDirectChildByLabelPosition(HomedDataManager.getBtvLabelPosition());
                mFilter.setVisibility(View.GONE);
                setTitleText(isLookback() ? StringConfig.sListBtvTypeTitle : StringConfig.sListBtvChannelTitle);
                mChannelFlag = 0;
            }

            Log.d(TAG, "btv switch to programType " + mProgramType);
            // A found type rebuilds the categories; otherwise the grid and category list are
            // hidden.
            if (mProgramType != null) {

                initTypeList(mTypeData = getTypes(false, mProgramType));
            } else {
                mResultPager.setVisibility(View.INVISIBLE);
                mTypeList.setVisibility(View.GONE);
            }
        } else if (id == R.id.btn_clear_filter) {

            // Focusing the first category runs onSelected, which leaves filter mode and reloads.
            mTypeList.requestFocusByPosition(0);
            mLlNoResult.setVisibility(View.INVISIBLE);
        } else if (id == com.melsadex.join.ui.user.R.id.order_item_layout) {
            // The sort tag flips between "0" and "1". The event cache is cleared, the pager
            // detached and mRefresh set, so rebuilding the same categories reloads the events in
            // the new order.
            mBtvSortOrder.setTag("1".equals(mBtvSortOrder.getTag()) ? "0" : "1");
            setBtvSortOrder(true);

            if (mEventData != null) {

                mEventData.clear();
                mResultPager.setAdapter(null);
                mRefresh = true;
                initTypeList(mTypeData);
            }
        }
    }

    /**
     * Only when the sort view exists and sListBtvSort is 1. The tag "1" shows the reverse label
     * and icon, any other tag the normal ones.
     */
    public void setBtvSortOrder(boolean isShow) {
        if (mBtvSortOrder != null && BusinessConfig.sListBtvSort == 1) {
            mBtvSortOrder.setVisibility(isShow ? View.VISIBLE : View.GONE);

            if (isShow) {
                boolean isReverse = "1".equals(mBtvSortOrder.getTag());
                TextView vt = (TextView) mBtvSortOrder.getChildAt(0);
                vt.setText(isReverse ? "倒序" : "正序");
                Drawable drawable = ThemeManager.mainTheme.syncGetImgOrGradient("btv_event_order_" + (isReverse ? "1" : "0"));
                vt.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
            }
        }
    }

    /**
     * Only logs the result; focus handling stays with the default dispatch.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean bValue = super.dispatchKeyEvent(event);
        Log.d(TAG, "dispatchKeyEvent focus = " + getCurrentFocus() + ", result = " + bValue);
        return bValue;
    }

    /**
     * Back in event mode entered from the channel list returns to the channel groups instead of
     * leaving. Without a program type, the groups are rebuilt from mChannelGroups.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        View current = getCurrentFocus();
        Log.i(TAG, "current = " + current);
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (mChannelFlag == 2 && mMode == 0) {
                    if (mEventAdapter != null) {
                        mEventAdapter.clear();
                        mEventAdapter = null;
                    }
                    mChannelId = 0;
                    mEventData.clear();
                    mChannelFlag = 1;
                    setBtvSortOrder(false);

                    setTitleText(isLookback() ? StringConfig.sListBtvTypeTitle : StringConfig.sListBtvChannelTitle);


                    if (mProgramType == null && mChannelGroups != null) {
                        Log.d(TAG, "load channel groups");
                        mTypeData = new ArrayList<ListType>();
                        for (Group group : mChannelGroups) {
                            mTypeData.add(new ListType(group.group_name, group.group_id, 0));
                        }
                        initTypeList(mTypeData);
                    } else
                        initTypeList(mTypeData = getTypes(false, mProgramType));

                    return true;
                }
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                // In the date-event view, left from inside the pager always goes to the selected
                // category.
                if (mResultPager.getAdapter() instanceof ListChannelDateEventPagerAdapter && mResultPager.hasFocus()) {
                    mTypeList.requestFocusByPosition(mListIndex);
                    return true;
                }
                // When the next left target sits in the category grid and the filter button can
                // take focus, the filter button gets it and the key is consumed.
                View nextFocus = FocusFinder.getInstance().findNextFocus(mRlContent, getCurrentFocus(), View.FOCUS_LEFT);
                if (nextFocus != null && nextFocus.getParent() instanceof WeightGridLayout) {
                    if (mFilter.requestFocus()) {
                        return true;
                    }
                }
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                // In the date-event view, right is swallowed while loading; from outside the pager
                // it goes to the adapter's channel list when present.
                if (mResultPager.getAdapter() instanceof ListChannelDateEventPagerAdapter) {
                    if (!mEnableRightKeyCode) return true;
                    if (!mResultPager.hasFocus()) {
                        ListChannelDateEventPagerAdapter adapter = (ListChannelDateEventPagerAdapter) mResultPager.getAdapter();
                        if (adapter.chnlList != null) {
                            adapter.chnlList.requestFocus();
                            return true;
                        }
                    }
                }
                break;
            default:
                break;
        }

        // Unconsumed keys go to the default handling and then to maybeFinishActivity.
        boolean ret = super.onKeyDown(keyCode, event);
        Log.d(TAG, "onKeyDown ret = " + ret + ", for " + event);
        maybeFinishActivity(keyCode);

        return ret;
    }

    /**
     * With ext option back.exit 1 and no host activity, Back always finishes the screen; a
     * "_target_" extra is removed from the intent first.
     */
    private void maybeFinishActivity(int keyCode) {
        Activity host = getHostActivity();
        int backExit = BusinessConfig.getExtIntOption("back.exit", 0);
        Log.d(TAG, "maybeFinishActivity backExit = " + backExit + ", host = " + host);
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (backExit == 1 && host == null) {
                Intent intent = getIntent();
                final String TARGET = "_target_";
                boolean hasTarget = intent != null && intent.hasExtra(TARGET);
                Log.d(TAG, "maybeFinishActivity hasTarget = " + hasTarget);
                if (hasTarget) {
                    intent.removeExtra(TARGET);
                    Log.d(TAG, "maybeFinishActivity intent = " + intent.toUri(0));
                }
                finish();
            }
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean ret = super.onKeyUp(keyCode, event);
        Log.d(TAG, "onKeyUp ret = " + ret + ", for " + event);
        return ret;
    }

    /**
     * Requests up to 100 filter definitions for the content type. Only the first entry's
     * filter_info is used, and only when the list is non-empty.
     */
    private void getFilterList(final long type, final int subType) {
        FilterHelper.ReqFilterList req = new FilterHelper.ReqFilterList();
        req.accesstoken = HomedDataManager.getToken();
        req.pageidx = 1;
        req.pagenum = 100;
        req.contenttype = type;

        mHelper = ServiceHelper.getHelper();
        mHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
        mHelper.setRootUrl(HomedAPI.CONFIG_FILTER_GET_LIST);

        mHelper.callServiceAsync(this, req, RespKeyWordsList.class,
                new ServiceHelper.ResponseHandlerT<RespKeyWordsList>() {

                    @Override
                    public void onResponse(boolean success, RespKeyWordsList resp) {
                        Log.d(TAG, "getFilterList resp = " + new Gson().toJson(resp));
                        if (resp != null && resp.list != null && resp.list.size() > 0) {
                            setFilterData(resp.list.get(0).filter_info);
                        }
                    }
                });
    }

    /**
     * Ignored outside filter mode. An on-screen request first clears the filter cache and cancels
     * outstanding service tasks, so only the new query's pages arrive.
     */
    private void getFilterProgram(final int pageIdx, final long key, final boolean isShowOnScreen) {
        if (!isFilter) {
            return;
        }
        if (isShowOnScreen) {
            mFilterData.clear();
            mHelper.cancelAllTasks();
        }
        StringBuffer req = new StringBuffer();
        // The JSON is built by hand: subtype, country and years are sent only when their id is
        // positive. The tariff is never sent; it is applied locally.
        req.append("{\"accesstoken\":\"" + HomedDataManager.getToken() + "\"");
        req.append(",\"label\":\"" + String.valueOf(mProgramType.id) + "\"");
        req.append(",\"pageidx\":" + pageIdx);
        req.append(",\"pagenum\":" + mPageNum);
        req.append(",\"asc\":0");
        req.append(",\"sortby\":" + mFilterSelected.sortby.id);
        req.append(",\"postersize\":\"" + PosterSizeConfig.mapReqs(BusinessConfig.sListPosterDefaultImg, BusinessConfig.sListPosterDefaultHorizontalImg) + "\"");
        if (mFilterSelected.subtype.id > 0) {
            req.append(",\"subtype\":\"" + String.valueOf(mFilterSelected.subtype.id) + "\"");
        }
        if (mFilterSelected.country.id > 0) {
            req.append(",\"country\":\"" + String.valueOf(mFilterSelected.country.id) + "\"");
        }
        if (mFilterSelected.years.id > 0) {
            req.append(",\"years\":\"" + String.valueOf(mFilterSelected.years.id) + "\"");
        }
        req.append("}");
        mHelper = ServiceHelper.getHelper();
        mHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
        mHelper.setRootUrl(HomedAPI.FILTER_FILTER);

        ServiceHelper.ResponseHandlerT<RespProgramList> handler = new ServiceHelper.ResponseHandlerT<RespProgramList>() {

            @Override
            public void onResponse(boolean success, RespProgramList result) {
                // A response arriving after filter mode ended is dropped.
                if (!isFilter) {
                    return;
                }
                if (result != null && result.ret == 0) {
                    Log.d(TAG, "getFilterProgram resp = " + new Gson().toJson(result));
                    ListType type = new ListType();
                    type.setType(2);
                    type.labelStr = mLabel;
                    if (result.list != null) {
                        // The first page is stored under key and later pages appended to it, with
                        // a page-count refresh. The displayed list is always read from the current
                        // mFilterKey, so pages of an older key do not replace what is shown.
                        List<Program> list = getFilters(key);

                        if (list.size() > 0) {
                            list.addAll(result.list);
                            Message msg = Message.obtain();
                            msg.what = MSG_PRELOAD_COMPLETE_REFRESH;
                            msg.obj = type;
                            mHandler.sendMessage(msg);
                        } else {
                            mFilterData.put("" + key, result.list);
                        }
                        mAdapterData = getFilters(mFilterKey);
                        Log.d(TAG, "label size = " + result.list.size());
                        Log.d(TAG, "dev test time getFilterProgram Loaded mPageIdx：" + pageIdx);
                        // Every non-empty page chains the next one, with no page limit, unlike
                        // getListData's automatic stop after page 4.
                        if (result.list.size() > 0) {
                            //预加载下一页
                            Log.d(TAG, "预加载：页数" + pageIdx + ",label:" + mLabel);
                            getFilterProgram(pageIdx + 1, key, false);
                        }
                    } else {
                        Log.i(TAG, "getFilterProgram onResponse label = " + mLabel + "; pageidx = " + pageIdx + "; ret_msg = " + result.ret_msg);
                    }
                    if (isShowOnScreen) {
                        if (mAdapterData.size() == 0) {
                            mLlNoResult.setVisibility(View.VISIBLE);
                            mTvPage.setVisibility(View.INVISIBLE);
                        }

                        // With a tariff chosen, getFilterLocal filters and posts the result
                        // itself. Otherwise a type marked 2 carrying mLabel is posted, so
                        // showResult's label check passes.
                        if (mFilterSelected.free.id > 0) {
                            getFilterLocal(key);
                        } else {
                            Message msg = Message.obtain();
                            msg.what = MSG_DATA_LOADED_SUCCESS;
                            msg.obj = type;
                            mHandler.sendMessage(msg);

                        }
                    }

                } else {
                    if (isShowOnScreen) {
                        mHandler.sendEmptyMessage(MSG_DATA_LOADED_FAILED);
                    }
                }
            }
        };
        mHelper.callServiceAsync(this, req.toString(), RespProgramList.class, handler);
    }

    /**
     * Seeds the cache from the label's program list when nothing is cached and the selection is
     * the default (sort 4, no subtype, country or years). Tariff 1 keeps is_purchased 1, tariff 2
     * keeps is_purchased 0, and any other value keeps everything.
     */
    private void getFilterLocal(long key) {
        if ((mFilterData == null || mFilterData.size() == 0) && mFilterSelected.sortby.id == 4 && mFilterSelected.subtype.id <= 0 && mFilterSelected.country.id <= 0 && mFilterSelected.years.id <= 0) {
            mFilterData.put("" + key, getPrograms(mLabel));
        }
        if (getFilters(key).size() == 0) {
            mAdapterData = getFilters(key);
        } else {
            switch ((int) mFilterSelected.free.id) {
                case 1:
                    mAdapterData = new ArrayList<Program>();
                    for (Program p : getFilters(key)) {
                        if (p.is_purchased == 1) {
                            mAdapterData.add(p);
                        }
                    }
                    break;
                case 2:
                    mAdapterData = new ArrayList<Program>();
                    for (Program p : getFilters(key)) {
                        if (p.is_purchased == 0) {
                            mAdapterData.add(p);
                        }
                    }
                    break;
                default:
                    mAdapterData = getFilters(key);
                    break;
            }
        }
        if (mAdapterData.size() == 0) {
            mLlNoResult.setVisibility(View.VISIBLE);
            mTvPage.setVisibility(View.INVISIBLE);
        }
        // The posted type is marked 3 and carries mLabel so showResult accepts it.
        ListType type = new ListType();
        type.setType(3);
        type.labelStr = mLabel;
        Message msg = Message.obtain();
        msg.what = MSG_DATA_LOADED_SUCCESS;
        msg.obj = type;
        mHandler.sendMessage(msg);
    }

    /**
     * Needs at least two filter entries, and entry 0 is skipped. Builds the sort row (ids 4, 1,
     * 3), one row per known type (1 subtype, 2 area, 3 time) with "All" (-1) inserted first into
     * the received list, and the tariff row (-1, 1 free, 2 pay). It resets the sort and tariff
     * choices.
     */
    private void setFilterData(List<FilterInfo> list) {
        if (list == null || list.size() <= 1) {
            return;
        }
        List<FilterView.FilterItem> filteritems = new ArrayList<FilterView.FilterItem>();
        FilterView.FilterItem fi;
        List<ItemType> filterItems = new ArrayList<ItemType>();

        filterItems.add(new ItemType(4, StringConfig.sPortalSearchNewest));
        filterItems.add(new ItemType(1, StringConfig.sPortalSearchHottest));
        filterItems.add(new ItemType(3, StringConfig.sPortalSearchGood));
        fi = new FilterView.FilterItem(-1, StringConfig.sPortalSearchSort, filterItems);
        mFilterSelected.sortby = new ItemType(4, StringConfig.sPortalSearchNewest);
        filteritems.add(fi);

        for (int i = 1; i < list.size(); i++) {
            FilterInfo filter = list.get(i);
            int type = (int) filter.type.id;
            filter.items.add(0, new ItemType(-1, StringConfig.sPortalSearchAll));
            switch (type) {
                case 2:
                    fi = new FilterView.FilterItem(type, StringConfig.sPortalSearchArea, filter.items);
                    filteritems.add(fi);
                    break;
                case 1:
                    fi = new FilterView.FilterItem(type, StringConfig.sPortalSearchType, filter.items);
                    filteritems.add(fi);
                    break;
                case 3:
                    fi = new FilterView.FilterItem(type, StringConfig.sPortalSearchTime, filter.items);
                    filteritems.add(fi);
                    break;
                default:
                    break;
            }
        }
        filterItems = new ArrayList<ItemType>();
        filterItems.add(new ItemType(-1, StringConfig.sPortalSearchAll));
        filterItems.add(new ItemType(1, StringConfig.sPortalSearchFree));
        filterItems.add(new ItemType(2, StringConfig.sPortalSearchPay));
        fi = new FilterView.FilterItem(-2, StringConfig.sPortalSearchTariff, filterItems);
        mFilterSelected.free = new ItemType(-1, StringConfig.sPortalSearchAll);
        filteritems.add(fi);

        mFilterDialog.setItems(filteritems, onFilterClickListener);
    }

    /**
     * Landscape posters (four columns) are used for the replay, channel and news types.
     */
    public boolean isLandPoster() {
        return isLookback() || isChannel() || isNews();
    }

    /**
     * Matched by configured label id when positive, otherwise by the configured label position.
     */
    private boolean isLookback() {

        if (mProgramType == null) {
            return false;
        }
        if (BusinessConfig.sBtvLabelId > 0)
            return BusinessConfig.sBtvLabelId == mProgramType.id;
        else
            return HomedDataManager.getBtvLabelPosition() == mProgramType.labelPosition;
    }

    /**
     * A "btv_list" target makes the screen a channel list regardless of type; otherwise it matches
     * by configured channel label id, else by label position.
     */
    private boolean isChannel() {
        if ("btv_list".equals(getIntent() != null ? getIntent().getStringExtra("_target_") : null)) {
            return true;
        }
        if (mProgramType == null) {
            return false;
        }
        if (BusinessConfig.sBtvChannelLabelId > 0)
            return BusinessConfig.sBtvChannelLabelId == mProgramType.id;
        else
            return HomedDataManager.getBtvChannelLabelPosition() == mProgramType.labelPosition;
    }

    /**
     * News is recognised only by a fixed label position.
     */
    private boolean isNews() {

        if (mProgramType == null) {
            return false;
        }
        return 8 == mProgramType.labelPosition;
    }

    /**
     * Resolves mProgramType by extra label id, then by extra label name. The channel type is used
     * when a channel id was given, or when the target is "btv_list" with no label at all. If the
     * resolved type has no children, its subtree is fetched by label in updateTypeList; otherwise
     * the screen is built at once by loadProgramType. The root is also kept in StbApp.root.
     */
    @Subscribe
    public void onProgramTypeRoot(ProgramType root) {
        Log.d(TAG, "onProgramTypeRoot root = " + root);
        if (root != null) {

            mProgramType = null;
            StbApp.root = root;
            Log.d(TAG, "onProgramTypeRoot mExtraTypeLable = " + mExtraTypeLable + ", mExtraTypeLableName = " + mExtraTypeLableName + ", mChannelId = " + mChannelId + ", mChannelName = " + mChannelName);
            Log.d(TAG, "btvChannelLP=" + HomedDataManager.getBtvChannelLabelPosition());
            if (mExtraTypeLable > 0) {
                mProgramType = root.findChild(mExtraTypeLable);
            }

            if (!TextUtils.isEmpty(mExtraTypeLableName) && mProgramType == null) {

                mProgramType = root.findChild(mExtraTypeLableName);
            }

            if (mChannelId > 0 || (mProgramType == null && mExtraTypeLable == 0 && TextUtils.isEmpty(mExtraTypeLableName)
                    && "btv_list".equals(getIntent().getStringExtra("_target_")))) {

                if (BusinessConfig.sBtvChannelLabelId > 0) {
                    mProgramType = root.findChild(BusinessConfig.sBtvChannelLabelId);
                    // If the configured channel label is missing from the tree and no label was
                    // passed, that id is used as the label to fetch.
                    if (mProgramType == null && mExtraTypeLable == 0) {
                        mExtraTypeLable = BusinessConfig.sBtvChannelLabelId;
                    }
                } else {
                    mProgramType = root.findDirectChildByLabelPosition(HomedDataManager
                            .getBtvChannelLabelPosition());
                }
                Log.d(TAG, "sBtvChannelLabelId = " + BusinessConfig.sBtvChannelLabelId + ", mProgramType = " + mProgramType);
                if (mProgramType == null) {
                    mProgramType = root.findDirectChildByContenType(1001L);
                }
            }

            if (mProgramType == null || mProgramType.children == null || mProgramType.children.size() == 0) {

                long label = mExtraTypeLable;
                Log.d(TAG, "failed to find programType, label = " + label);
                if (label == 0 && mProgramType != null) {

                    label = mProgramType.id;
                }
                if (label > 0) {

                    updateTypeList(label);
                } else {

                    loadProgramType();
                }
            } else {

                loadProgramType();
            }
        }
    }

    /**
     * Chooses mode, title and which menu buttons show from mProgramType and the extras, then
     * either builds the categories directly or posts MSG_INIT_TYPE_LIST. The type toggle is shown
     * only when hasTypeBaseBtv is true.
     */
    public void loadProgramType() {
        mFilter.setVisibility(View.VISIBLE);

        if (mProgramType != null) {

            int btvLP = HomedDataManager.getBtvLabelPosition();
            // 是否包含回看的 TypeList
            boolean hasTypeBaseBtv = (btvLP > 0 && StbApp.root
                    .findDirectChildByLabelPosition(btvLP) != null) || (BusinessConfig.sBtvLabelId > 0) ? true : false;

            Log.d(TAG, "onProgramTypeRoot programType:" + mProgramType.name + ", channelId:" + mChannelId + ", hasTypeBaseBtv=" + hasTypeBaseBtv);

            // A given channel id (outside item layout type 2) opens event mode for that channel,
            // with date categories and the sort button.
            if (mChannelId > 0 && BusinessConfig.sListBtvEventItemLayoutType != 2) {
                if (!BusinessConfig.sBtvListUseProgramList) {

                    getAllChannels();
                }
                mLBType.setVisibility(hasTypeBaseBtv ? View.VISIBLE : View.GONE);
                mFilter.setVisibility(View.GONE);
                mChannelFlag = 2;
                setBtvSortOrder(true);

                setTitleText(mChannelName);
                initTypeList(mTypeData = getTypes(false, null));
            } else {
                // Replay and channel types load all channels unless channels come from the program
                // list. Only the channel type switches to flag 1, and the filter button is hidden
                // for both.
                if (isLookback() || isChannel()) {
                    if (!BusinessConfig.sBtvListUseProgramList) {

                        getAllChannels();
                    }
                    mLBType.setVisibility(hasTypeBaseBtv ? View.VISIBLE : View.GONE);
                    if (isChannel()) {

                        mChannelFlag = 1;
                    }
                    mFilter.setVisibility(View.GONE);
                    setTitleText(isLookback() ? StringConfig.sListBtvTypeTitle : StringConfig.sListBtvChannelTitle);
                } else {

                    mLBType.setVisibility(View.GONE);
                    setTitleText(mProgramType.name);
                }

                if (mProgramType.children != null) {
                    Log.d(TAG, "onProgramTypeRoot programType size:" + mProgramType.children.size());
                }

                // A "btv_list" target with no child types skips the category build here;
                // getAllChannels builds the groups when its response arrives.
                if ("btv_list".equals(getIntent() != null ? getIntent().getStringExtra("_target_") : null) && (mProgramType.children == null || mProgramType.children.size() == 0)) {
                    Log.d(TAG, "");
                } else {

                    mHandler.sendEmptyMessage(MSG_INIT_TYPE_LIST);
                }
            }

        } else {

            // Without a program type, only a "btv_list" target without program-list channels shows
            // anything: event mode when both channel id and name were given (and item layout type
            // is not 2), otherwise all channels grouped.
            if ("btv_list".equals(getIntent() != null ? getIntent().getStringExtra("_target_") : null) && !BusinessConfig.sBtvListUseProgramList) {
                mLBType.setVisibility(View.GONE);
                mFilter.setVisibility(View.GONE);
                if (mChannelId > 0 && !TextUtils.isEmpty(mChannelName)
                        && BusinessConfig.sListBtvEventItemLayoutType != 2) {
                    Log.d(TAG, "btv_list without programType show channel data");
                    mChannelFlag = 2;
                    setBtvSortOrder(true);

                    setTitleText(mChannelName);
                    initTypeList(mTypeData = getTypes(false, null));
                } else {
                    getAllChannels();

                    mChannelFlag = 1;
                    setTitleText(isLookback() ? StringConfig.sListBtvTypeTitle : StringConfig.sListBtvChannelTitle);
                }
            } else {
                Log.d(TAG, "sListBtvEventItemLayoutType = " + BusinessConfig.sListBtvEventItemLayoutType
                        + ", sBtvListUseProgramList = " + BusinessConfig.sBtvListUseProgramList);
            }
            Log.e(TAG, "programType is null");
        }
    }

    /**
     * 按 label 重新请求类型树
     *
     * @param labelId
     */
    private void updateTypeList(long labelId) {
        // Fetches the type subtree one level deep for labelId. mProgramType is replaced only when
        // the returned type has children. loadProgramType runs after any successful non-empty
        // response and nothing runs on failure.
        Log.d(TAG, "updateTypeList labelId=" + labelId);
        String url = HomedAPI.HOMED_PROGRAM_TYPE_GET_LIST;
        RequestParams params = HomedDataManager.getRequestParams();
        params.put("label", String.valueOf(labelId));
        params.put("depth", "1");
        if (StbApp.isUserprofileOn()) {
            params.put("additive_sort", "2");
        }
        mHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
        mHelper.setRootUrl(url);
        mHelper.callServiceAsync(this, params, RespProgramTypeList.class,
                new ServiceHelper.ResponseHandlerT<RespProgramTypeList>() {
                    @Override
                    public void onResponse(boolean success, RespProgramTypeList result) {
                        if (result != null && result.isSuccess() && result.type_list != null && result.type_list.size() > 0) {
                            ProgramType current = result.type_list.get(0);
                            if (current != null && current.children != null && current.children.size() > 0) {
                                mProgramType = current;
                            }
                            loadProgramType();
                        }
                    }
                });
    }

    /**
     * For a push with a start date, focuses the first date category on the same day, scrolling the
     * list by the same offset rule as initTypeList. Returns false when there is no push, no date,
     * no match or a parse failure.
     */
    private boolean handleInitialEventDateType(List<ListType> typeList) {
        Log.d(TAG, "mBtvPush=" + mBtvPush + ", mBtvStartDate=" + mBtvStartDate);
        if (mBtvPush && !TextUtils.isEmpty(mBtvStartDate)) {
            Date date;
            try {
                date = TimeHelper.formatter_i.parse(mBtvStartDate);
                int itemSize = typeList.size();
                for (int i = 0; i < itemSize; i++) {
                    ListType listType = typeList.get(i);
                    if (DateUtil.isSameDay(date.getTime(), listType.getStartTime() * 1000L)) {
                        Log.d(TAG, "handleInitialEventDateType matching date =" + listType.getName());
                        int offset = 0;
                        if (i + 1 > mTypeAdapter.getDisplaySize()) {
                            offset = i + 1 - mTypeAdapter.getDisplaySize();
                            mTypeAdapter.changeOffset(offset);
                        }
                        mTypeList.requestFocusByPosition(i - offset);
                        return true;
                    }
                }
            } catch (ParseException e) {
                Log.w(TAG, e);
            }
        }
        return false;
    }

    /**
     * Every title gets the configured separator appended.
     */
    private void setTitleText(CharSequence text) {

        mTvTitle.setText(text + StringConfig.sListTitleSeparator);
    }

    /**
     * Search mode yields one empty entry. A null type yields sBtvDateRange days counting back from
     * today. Otherwise it yields the type's children that pass isValid.
     */
    public List<ListType> getTypes(boolean isSearch, ProgramType programType) {
        List<ListType> result = new ArrayList<>();
        if (isSearch) {
            result.add(new ListType("", 0));
        } else {
            if (programType == null) {
                // Day i gets position i, label i+1, type 1 and the start of that day in seconds.
                // Example: a range of 3 gives today, yesterday and the day before with labels 1,
                // 2, 3.
                Calendar c = TimeHelper.currentCal();
                for (int i = 0; i < BusinessConfig.sBtvDateRange; i++) {
                    if (i > 0) c.add(Calendar.DATE, -1);
                    int day = c.get(Calendar.DAY_OF_WEEK);
                    ListType type = new ListType();
                    String weekDay = StringConfig.sWeekTwoWords[day - 1];
                    if (i == 0) {
                        type.setName(String.format("今天(%s)", weekDay));
                    } else {
                        type.setName(String.format("%s(%s)", format.format(c.getTime()), weekDay));
                    }
                    type.setPosition(i);
                    type.setStartTime(TimeHelper.startWithDay(-i) / 1000);
                    type.setType(1);
                    type.setLabel(i + 1);
                    result.add(type);
                }
            } else {
                // 子类型
                if (programType.children != null) {
                    int i = 0;
                    for (ProgramType child : programType.children) {
                        ListType type = new ListType(child.name, "" + child.id, 0);
                        // Positions are numbered only over kept children, so blocked groups leave
                        // no gaps. The first kept child gets the recommend icon when one is cached
                        // under the parent's id.
                        if (!isValid(type)) {
                            continue;
                        }
                        if (i == 0 && mRecommendData.get("" + programType.id) != null) {
                            type.setIconUrl(mRecommendData.get("" + programType.id).poster_list.dir + "recommend_6.jpg");
                        }
                        type.setPosition(i++);
                        result.add(type);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Blocking applies only to the "btv_list" target. The set is built once from the
     * comma-separated ext option btv_list.block_groups and kept for this instance.
     */
    private boolean isValid(ListType lt) {
        String target = getIntent() != null ? getIntent().getStringExtra("_target_") : null;
        if ("btv_list".equals(target)) {
            if (blockedNames == null) {
                blockedNames = new HashSet<String>();
                String block = BusinessConfig.getExtOption("btv_list.block_groups");
                if (!TextUtils.isEmpty(block)) {
                    blockedNames.addAll(Arrays.asList(block.split(",")));
                }
            }
            return !blockedNames.contains(lt.getName());
        } else {
            return true;
        }
    }

    /**
     * Lazily filled by isValid; null until the first check with the "btv_list" target.
     */
    Set<String> blockedNames;

    /**
     * 加载推荐数据
     *
     * @param type
     */
    protected void loadRecommend(final ListType type) {
        // Fetches one top recommendation for mProgramType. On success it caches it under the
        // category label, runs showResult again (which now finds it) and sets the first category's
        // icon.
        Log.d(TAG, "loadRecommend");
        RequestParams req = HomedDataManager.getRequestParams();
        String url = HomedAPI.RECOOMEND_GET_TOP_RECOMMEND;
        req.put("label", String.valueOf(mProgramType.id));
        req.put("num", String.valueOf(1));
        mHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
        mHelper.setRootUrl(url);
        mHelper.callServiceAsync(this, req, RespRecommendList.class,
                new ServiceHelper.ResponseHandlerT<RespRecommendList>() {
                    @Override
                    public void onResponse(boolean success, RespRecommendList result) {
                        if (result != null && result.ret == 0
                                && result.getMergedList() != null && result.getMergedList().size() > 0) {
                            mRecommendData.put(type.getLabelStr(), result.getMergedList().get(0));
                            showResult(type);
                            mTypeData.get(0).setIconUrl(result.getMergedList().get(0).poster_list.dir + "recommend_6.jpg");
                            mTypeAdapter.setItems(mTypeData);
                        }
                    }
                });
    }


    /**
     * 加载数据
     *
     * @param pageIdx 页码
     * @param type
     */
    private void getListData(final int pageIdx, final ListType type, final boolean isShowOnScreen) {

        // Loads one page of programs for the category, sorted by 4. The page size is 20, or 17 for
        // portrait lists outside the first recommend category.
        LogHelper.d(TAG, "list label = " + type.getLabelStr());
        Log.d(TAG, "dev test time getListData pageidx：" + pageIdx);
        // A new request drops any deferred page; the response sets it again when the automatic
        // chain stops.
        nextPageIdx = null;
        listType = type;
        int pageNum = mPageNum;
        if ((type.getPosition() > 0 || !showIPView) && !isLandPoster()) {
            pageNum -= 3;
        }
        RequestParams req = HomedDataManager.getRequestParams();
        String url = HomedAPI.HOMED_PROGRAM_GET_LIST;
        req.put("label", "" + type.getLabelStr());
        req.put("pageidx", String.valueOf(pageIdx));
        req.put("pagenum", "" + pageNum);
        req.put("postersize", PosterSizeConfig.mapReqs(BusinessConfig.sListPosterDefaultImg, BusinessConfig.sListPosterDefaultHorizontalImg, "320x400"));
        req.put("sortby", "4");
        if (StbApp.isUserprofileOn()) {
            req.put("additive_sort", "2");
        }
        mHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
        mHelper.setRootUrl(url);
        mHelper.callServiceAsync(this, req, RespProgramList.class,
                new ServiceHelper.ResponseHandlerT<RespProgramList>() {
                    @Override
                    public void onResponse(boolean success, RespProgramList result) {
                        Log.i(TAG, "onResponse label = " + type.getLabelStr() + ";" +
                                "success = " + success + ";result = " + result);
                        if (result != null && result.ret == 0) {
                            if (result.list != null) {
                                List<Program> list = getPrograms(type.getLabelStr());

                                //回放事件过滤
                                if (BusinessConfig.sBtvEventFilterRegex != null && isLookback()) {
                                    // For the replay type, programs whose name fully matches the
                                    // configured regex are removed before caching.
                                    Pattern p = Pattern.compile(BusinessConfig.sBtvEventFilterRegex);
                                    for (Iterator<Program> it = result.list.iterator(); it.hasNext(); ) {
                                        Program event = it.next();
                                        if (event.name != null && p.matcher(event.name).matches()) {
                                            Log.d(TAG, "remove invalid event by pattern " + event.name);
                                            it.remove();
                                        }
                                    }
                                }

                                // The first page is stored as the cache entry. Later pages are
                                // appended to that same list and trigger a page-count refresh.
                                if (list != null && list.size() > 0) {
                                    list.addAll(result.list);
                                    Message msg = Message.obtain();
                                    msg.what = MSG_PRELOAD_COMPLETE_REFRESH;
                                    msg.obj = type;
                                    mHandler.sendMessage(msg);
                                } else {
                                    mData.put(type.getLabelStr(), result.list);
                                }
                                Log.d(TAG, "label size = " + result.list.size());
                                Log.d(TAG, "dev test time getListData Loaded mPageIdx：" + pageIdx);
                                if (result.list.size() > 0) {
                                    //预加载下一页
                                    if (pageIdx < 4) {
                                        Log.d(TAG, "预加载：页数" + pageIdx + ",label:" + type.getLabelStr());
                                        // Pages 1 to 4 are chained automatically as long as each
                                        // is non-empty. From page 5 on, nextPageIdx is set and
                                        // onPageSelected fetches the rest as the user nears the
                                        // end.
                                        getListData(pageIdx + 1, type, false);
                                    } else {
                                        //剩下的页在翻页时再加载
                                        nextPageIdx = pageIdx + 1;
                                    }
                                }
                            } else {
                                Log.i(TAG, "onResponse label = " + type.getLabelStr() + "; pageidx = " + pageIdx + "; ret_msg = " + result.ret_msg);
                            }
                            // Only the request started by the selection updates mAdapterData and
                            // posts the result; chained preloads do not.
                            if (isShowOnScreen) {
                                mAdapterData = getPrograms(type.getLabelStr());

                                Message msg = Message.obtain();
                                msg.what = MSG_DATA_LOADED_SUCCESS;
                                msg.obj = type;
                                mHandler.sendMessage(msg);
                            }
                        } else {
                            if (isShowOnScreen) {
                                mHandler.sendEmptyMessage(MSG_DATA_LOADED_FAILED);
                            }
                        }
                    }
                });
    }

    /**
     * Replay events per date label for the current channel; cleared when the channel or sort order
     * changes.
     */
    private Map<String, List<Event>> mEventData;

    /**
     * 加载数据
     *
     * @param pageIdx 页码
     * @param type
     */
    private void getEventData(final int pageIdx, final ListType type, final boolean isShowOnScreen) {

        // Loads up to 300 events per page for mChannelId within the category's day.
        LogHelper.d(TAG, "list channelId = " + mChannelId);
        if (mChannelId <= 0) {
            return;
        }
        Log.d(TAG, "dev test time getEventData pageidx：" + pageIdx);
        String url = HomedAPI.MEDIA_EVENT_GET_LIST;
        RequestParams req = HomedDataManager.getRequestParams();
        req.put("chnlid", "" + mChannelId);
        req.put("starttime", "" + type.getStartTime());
        // The window covers one day: start to start + 86399 seconds. Example: a day starting at
        // 1000 ends at 87399.
        req.put("endtime", "" + (type.getStartTime() + 24 * 60 * 60 - 1));
        req.put("repat", "1");
        req.put("pageidx", "" + pageIdx);
        req.put("pagenum", "" + 300);
        req.put("postersize", PosterSizeConfig.mapReqs(BusinessConfig.sListPosterDefaultImg, BusinessConfig.sListPosterDefaultHorizontalImg));
        req.put("sortby", "4");
        req.put("vcontrol", "2");

        mHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
        mHelper.setRootUrl(url);
        mHelper.callServiceAsync(this, req, RespEventList.class,
                new ServiceHelper.ResponseHandlerT<RespEventList>() {
                    @Override
                    public void onResponse(boolean success, RespEventList result) {
                        Log.i(TAG, "onResponse channelId = " + mChannelId + ";" +
                                "success = " + success + ";result = " + result);
                        if (result != null && result.ret == 0) {
                            if (result.event_list != null) {
                                List<Event> list = new ArrayList<>();

                                Pattern p = null;
                                if (BusinessConfig.sBtvEventFilterRegex != null) {
                                    p = Pattern.compile(BusinessConfig.sBtvEventFilterRegex);
                                }
                                for (int i = 0; i < result.event_list.size(); i++) {
                                    Event e = result.event_list.get(i);
                                    // Each event is stamped with the channel id, events matching
                                    // the regex are dropped, and only events that have already
                                    // ended are kept.
                                    e.chnl_id = mChannelId;
                                    if (p != null) {
                                        if (e.event_name != null && p.matcher(e.event_name).matches()) {
                                            Log.d(TAG, "remove invalid event by pattern " + e.event_name);
                                            continue;
                                        }
                                    }
                                    if (e.end_time * 1000L < TimeHelper.currentTime()) {
                                        list.add(e);
                                    }
                                }
                                // Each page is reversed when the sort button shows tag "1", or,
                                // when the button is hidden, when the configured list is reversed.
                                if (mBtvSortOrder.getVisibility() == View.VISIBLE) {
                                    if ("1".equals(mBtvSortOrder.getTag())) {
                                        Collections.reverse(list);
                                    }
                                } else {
                                    if (BusinessConfig.sIsBtvListReverse) {
                                        Collections.reverse(list);
                                    }
                                }
                                List<Event> data = getEvents(type.getLabelStr());
                                if (data != null && data.size() > 0) {
                                    // With the configured reverse order, later pages are inserted
                                    // in front of the cached list, otherwise appended; both
                                    // trigger a page-count refresh.
                                    if (BusinessConfig.sIsBtvListReverse) {
                                        data.addAll(0, list);
                                    } else {
                                        data.addAll(list);
                                    }

                                    Message msg1 = Message.obtain();
                                    msg1.what = MSG_PRELOAD_COMPLETE_REFRESH;
                                    msg1.obj = type;
                                    mHandler.sendMessage(msg1);
                                } else {

                                    mEventData.put(type.getLabelStr(), list);
                                }
                                Log.d(TAG, "channelId size = " + list.size());
                                Log.d(TAG, "dev test time getListData Loaded mPageIdx：" + pageIdx);
                                // Pages keep chaining while the server returns any events, even if
                                // all were filtered out.
                                if (result.event_list.size() > 0) {
                                    //预加载下一页
                                    Log.d(TAG, "预加载：页数" + pageIdx + ",channelId:" + mChannelId);
                                    getEventData(pageIdx + 1, type, false);
                                }
                            } else {
                                Log.i(TAG, "onResponse channelId = " + mChannelId + "; pageidx = " + pageIdx + "; ret_msg = " + result.ret_msg);
                            }
                            if (isShowOnScreen) {
                                Message msg = Message.obtain();
                                msg.what = MSG_DATA_LOADED_SUCCESS;
                                msg.obj = type;
                                mHandler.sendMessage(msg);
                            }
                        } else {
                            if (isShowOnScreen) {
                                mHandler.sendEmptyMessage(MSG_DATA_LOADED_FAILED);
                            }
                        }
                    }
                });
    }

    /**
     * 获取 指定 Label 的 Program 数据
     *
     * @param label Label
     * @return 对应 label 的 Program 数据 list
     */
    private List<Program> getPrograms(String label) {
        // Returns the cached list itself, so callers can append to it. A miss returns a new empty
        // list that is not stored, which is why loaders put the first page into the map
        // explicitly.
        List<Program> list = null;
        if (mData != null) {

            list = mData.get(label);
        }
        if (list != null) {

            return list;
        }
        return new ArrayList<Program>();
    }

    /**
     * Same lookup for filter results, keyed by the decimal string of the key.
     */
    private List<Program> getFilters(long key) {
        List<Program> list = null;
        if (mFilterData != null) {

            list = mFilterData.get("" + key);
        }
        if (list != null) {
            return list;
        }
        return new ArrayList<Program>();
    }

    /**
     * Same lookup for events; a miss gives an unstored empty list.
     */
    private List<Event> getEvents(String label) {
        List<Event> list = null;
        if (mEventData != null) {

            list = mEventData.get(label);
        }
        if (list != null) {
            return list;
        }
        return new ArrayList<Event>();
    }

    /**
     * Same lookup for channels; loadChannelGroups relies on the returned list object being the
     * stored one.
     */
    private List<Channel> getChannels(String label) {
        List<Channel> list = null;
        if (mChannelData != null) {

            list = mChannelData.get(label);
        }
        if (list != null) {
            return list;
        }
        return new ArrayList<Channel>();
    }

    /**
     * Treats up to 400 programs under label as channels, skipping hidden ones, and stores them
     * under the label.
     */
    private void getChannelProgram(final String label) {
        RequestParams req = HomedDataManager.getRequestParams();
        String url = HomedAPI.HOMED_PROGRAM_GET_LIST;
        req.put("label", "" + label);
        req.put("pageidx", "1");
        req.put("pagenum", "400");
        req.put("postersize", PosterSizeConfig.mapReqs(BusinessConfig.sListPosterDefaultImg, BusinessConfig.sListPosterDefaultHorizontalImg, "320x400"));
        if (StbApp.isUserprofileOn()) {
            req.put("additive_sort", "2");
        }
        mHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
        mHelper.setRootUrl(url);
        mHelper.callServiceAsync(this, req, RespProgramList.class,
                new ServiceHelper.ResponseHandlerT<RespProgramList>() {
                    @Override
                    public void onResponse(boolean success, RespProgramList result) {
                        if (result != null && result.isSuccess()) {
                            if (result.list != null) {
                                List<Channel> tmpList = new ArrayList<>();
                                for (Program program : result.list) {
                                    if (program.is_hide == 1) {
                                        Log.d(TAG, "skip hided channel name=" + program.name + ", id=" + program.id);
                                    } else {
                                        tmpList.add(new Channel(program));
                                    }
                                }

                                Log.d(TAG, "getChannelProgram label =" + label + ", channel count=" + tmpList.size());

                                mChannelData.put("" + label, tmpList);
                            }
                        }
                    }
                });
    }

    /**
     * Requests the configured number of channels. Hidden channels are skipped, and so are channels
     * without playback unless sLiveShiftBtvSupport is 2. The area code property is read only for
     * the log.
     */
    private void getAllChannels() {
        Log.d(TAG, "getAllChannels");
        String url = HomedAPI.MEDIA_CHANNEL_GET_LIST;
        RequestParams params = HomedDataManager.getRequestParams();
        params.put("pageidx", "1");
        params.put("pagenum", String.valueOf(BusinessConfig.sLiveHomedChannels));
        if (BusinessConfig.sLiveHomedChannelTypes != null)
            params.put("chnltype", BusinessConfig.sLiveHomedChannelTypes);
        mHelper.setRootUrl(url);
        mHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
        mHelper.callServiceAsync(this, params, RespChannelList.class,
                new ServiceHelper.ResponseHandlerT<RespChannelList>() {
                    @Override
                    public void onResponse(boolean success, RespChannelList resp) {
                        if (resp != null && resp.ret == 0) {
                            List<Channel> tmpList = new ArrayList<>();
                            String key = "sys.cacard.areacode";
                            String areaCode = SystemProperties.get(key);
                            Log.d(TAG, key + "=" + areaCode);
                            for (Channel ch : resp.chnl_list) {
                                if (ch.is_hide == 1) {
                                    Log.d(TAG, "skip hided channel name=" + ch.chnl_name + ", id=" + ch.chnl_id);
                                } else if (ch.support_playback == 0 && BusinessConfig.sLiveShiftBtvSupport != 2) {
                                    Log.d(TAG, "skip unsupport_playback channel name=" + ch.chnl_name + ", id=" + ch.chnl_id);
                                } else {
                                    Log.d(TAG, "getAllChannels chnl_name=" + ch.chnl_name + ", chnl_num=" + ch.chnl_num + "serviceId=" + ch.getServiceId());
                                    tmpList.add(ch);
                                }
                            }

                            if (tmpList.size() > 0) {
                                loadChannelGroups(tmpList);
                                List<Group> groups = resp.group_list;
                                // Configured fixed groups replace the server groups. Groups become
                                // the category list only when the program type has no children,
                                // and blocked names are skipped.
                                if (BusinessConfig.sLiveFixedGroups != null)
                                    groups = BusinessConfig.sLiveFixedGroups;
                                if (mProgramType == null || mProgramType.children == null || mProgramType.children.size() == 0) {
                                    if (groups != null) {

                                        mChannelGroups = groups;
                                        mProgramType = null;
                                        mTypeData = new ArrayList<>();
                                        for (Group group : groups) {
                                            ListType type = new ListType(group.group_name, group.group_id, 0);
                                            if (!isValid(type)) {
                                                continue;
                                            }
                                            Log.d(TAG, "add channel group " + group.group_name + "/" + group.group_id);
                                            mTypeData.add(type);
                                        }
                                        initTypeList(mTypeData);
                                    }
                                }
                            }
                        } else {
                            Log.d(TAG, "getAllChannels failed");
                        }
                    }
                });
    }

    /**
     * Rebuilds mChannelData, indexing each channel under every distinct non-empty tag from label
     * and sub_type joined with "|". Example: label "3|5" and sub_type "5" give the tags {3, 5},
     * each added once. Channels with neither field are skipped.
     */
    private void loadChannelGroups(List<Channel> chnls) {
        mChannelData.clear();

        for (final Channel ch : chnls) {
            if (TextUtils.isEmpty(ch.label) && TextUtils.isEmpty(ch.sub_type)) {
                Log.d(TAG, "loadChannelGroups empty group label and sub_type for " + ch.chnl_name);
                continue;
            }
            String[] tags = (ch.label + "|" + ch.sub_type).split("\\|");
            Set<String> set = new HashSet<String>(Arrays.asList(tags));
            for (String label : set) {
                if (TextUtils.isEmpty(label))
                    continue;
                List<Channel> list = getChannels(label);
                // A new list from getChannels is stored on first use; later adds go into that same
                // stored object.
                if (list.size() == 0) {

                    mChannelData.put(label, list);
                }
                list.add(ch);
            }
        }

        Log.d(TAG, "loadChannelGroups end");
    }

    /**
     * One-shot values from the extras, consumed and reset by showResult's date-event branch.
     */
    private long initStartTime;
    private String initEventName;
    private long initRangeStart;
    private long initRangeEnd;
    private String initUniChnls;
    private String initFuzzStart;
}
