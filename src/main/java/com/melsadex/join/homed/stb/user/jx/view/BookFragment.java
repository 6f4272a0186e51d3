/*
 * Shows the user's booked programs as a vertically paged list, passes every user action to a
 * presenter, and draws what the presenter sends back. The presenter calls setBookPager with
 * today's and future bookings. These are joined into one list for the position counter and handed
 * to a new pager adapter wired to the focus, key and click listeners. Page changes, bottom
 * scrolling, deletion and key presses go back to the presenter, which replies through methods such
 * as setTotalPage, setDeleteMode and notifyPagerChange. initView must run, as onCreateView does,
 * before anything touches the pager field.
 */
package com.melsadex.join.homed.stb.user.jx.view;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.StringConfig;
import com.melsadex.join.homed.stb.user.jx.Presenter;
import com.melsadex.join.homed.stb.user.jx.adapter.BookPagerAdapter;
import com.melsadex.join.homed.stb.user.jx.contract.BookContract;
import com.melsadex.join.homed.stb.user.listener.OnFocusListener;
import com.melsadex.join.homed.stb.user.listener.OnItemClickListener;
import com.melsadex.join.homed.stb.user.listener.OnItemKeyListener;
import com.melsadex.join.homed.stb.user.jx.listener.OnItemLongClickListener;
import com.melsadex.join.homed.stb.user.jx.presenter.BookPresenter;
import android.support.v4.view.VerticalViewPager2;
import com.melsadex.join.homed.stb.util.AnimUtils;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.topway.homed.live.datasource.AbsEPGEvent;
import com.melsadex.join.ui.user.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 节目预约
 */
@Presenter(BookPresenter.class)
public class BookFragment extends CommonFragment<BookContract.View, BookContract.Presenter> implements BookContract.View {

    /**
     * 竖直方向ViewPager2
     */
    private VerticalViewPager2 bookVp;
    /**
     * Rebuilt on every setBookPager call, so it stays null until the first list arrives; the null
     * checks in notifyPagerChange and setDeleteMode depend on that.
     */
    private BookPagerAdapter mPagerAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.user_common_fragment_layout, null);
        // initView fills bookVp and attaches its listeners here, so the pager exists before the
        // presenter can deliver data.
        initView(view, "节目预约");
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Writes the focused booking's 1-based place in the combined list to the counter, so the third
     * event shows "3". An item that is not in the list gives indexOf -1 and so shows "0".
     */
    private OnFocusListener<AbsEPGEvent> mFoucsListener = new OnFocusListener<AbsEPGEvent>() {
        @Override
        public void onFocus(int position, AbsEPGEvent item) {
            if (eventOrderedList.size() > 0) {
                int currentPosition = eventOrderedList.indexOf(item);
                setCurrentPage(String.valueOf(currentPosition + 1));
            }
        }
    };
    /**
     * Declared as a plain click listener but built as the long-click subtype; a long press is
     * passed to the presenter as a MENU key press.
     */
    private OnItemClickListener<AbsEPGEvent> mClickListener = new OnItemLongClickListener<AbsEPGEvent>() {
        @Override
        public void OnItemLongClick(AbsEPGEvent item) {
            getPresenter().onKey(KeyEvent.KEYCODE_MENU);
        }

        @Override
        public void OnItemClick(AbsEPGEvent item) {
            getPresenter().onItemClick(item);
        }
    };

    private OnItemKeyListener<AbsEPGEvent> mKeyListener = new OnItemKeyListener<AbsEPGEvent>() {
        @Override
        public boolean onRight(View view, int position, AbsEPGEvent item) {
            // At the last booking, right shakes the focused view instead of moving; otherwise the
            // pager jumps to the page the adapter gives for the next item. The animator that comes
            // back is kept in anim and passed to the next shake call. Returning true consumes the
            // key either way.
            if (getPresenter().isLastOne(item)) {
                anim = AnimUtils.startShakeAnimator(anim, getHostView(), view, -1, true);
            } else {
                bookVp.setCurrentItem(mPagerAdapter.getNextPage(item));
            }
            return true;
        }

        @Override
        public boolean onDown(View view, int position, AbsEPGEvent item) {
            // On the last page, down only shakes the view and is consumed; elsewhere false lets
            // the pager handle the move.
            if (getPresenter().isLastPage()) {
                anim = AnimUtils.startShakeAnimator(anim, getHostView(), view, 1, false);
                return true;
            }
            return false;
        }
    };

    @Override
    public void initView(View view, String title) {
        super.initView(view, title);
        setNoDataRes(StringConfig.sNoBookProgram, R.drawable.user_tips_no_book);
        setSelector(ThemeManager.mainTheme.getFocusDrawable("main"));
        setDeleteAllTips(getString(R.string.user_tips_delete_all_book));

        bookVp = getVerticalViewPager();
        bookVp.setOnPageChangeListener(new VerticalViewPager2.OnPageChangeListener() {
            @Override
            public void onPageSelected(int index) {
                // When sUserCountType is 0 the counter follows pages, so page index 2 shows "3";
                // the presenter is told the page in every case.
                if (BusinessConfig.sUserCountType == 0) {
                    setCurrentPage(String.valueOf(index + 1));
                }
                getPresenter().setPage(index);
            }
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }
            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });
        bookVp.setOnScrollListener(new VerticalViewPager2.OnScrollListener() {
            @Override
            public void scrollToTop(boolean isTop) {
            }

            @Override
            public void scrollToBottom(boolean bottom) {
                // Tells the presenter whether the end is reached and toggles the footer tips with
                // the same flag.
                getPresenter().setBottom(bottom);
                showFooterTips(bottom);
            }
        });
    }

    /**
     * Today's events followed by future ones, in that order; only the focus listener reads it, to
     * find a position.
     */
    private List<AbsEPGEvent> eventOrderedList = new ArrayList<>();

    @Override
    public void setBookPager(List<AbsEPGEvent> todayOrdereds, List<AbsEPGEvent> futureOrdereds) {
        // When the external option is 1 and either nobody or that fixed account is logged in, only
        // the no-data tip shows and the page counters are hidden. The earlier adapter and list
        // stay as they were.
        if (BusinessConfig.getExtIntOption("default_user_no_history", 0) == 1 && (StbApp.currentLogin == null || StbApp.currentLogin.user_name.equals("InternalUser13"))) {
            showTipNoData(true);
            currentPgTv.setVisibility(View.GONE);
            totalPgTv.setVisibility(View.GONE);
            return;
        }
        eventOrderedList.clear();
        eventOrderedList.addAll(todayOrdereds);
        eventOrderedList.addAll(futureOrdereds);
        Log.d(TAG, "setBookPager: eventOrderedList = " + eventOrderedList.size());
        // Listeners are attached before setAdapter, so the first bound items already report focus,
        // keys and clicks.
        mPagerAdapter = new BookPagerAdapter(getActivity(), todayOrdereds, futureOrdereds);
        mPagerAdapter.setViewPager(bookVp);
        mPagerAdapter.setOnFocusListener(mFoucsListener);
        mPagerAdapter.setOnItemKeyListener(mKeyListener);
        mPagerAdapter.setOnItemClickListener(mClickListener);
        bookVp.setAdapter(mPagerAdapter);
    }

    @Override
    public void notifyPagerChange() {
        if (mPagerAdapter != null) {
            mPagerAdapter.notifyPagerChange();
        }
    }

    /**
     * 显示没有数据
     *
     * @param noData
     */
    @Override
    public void showTipNoData(boolean noData) {
        showNoDataTips(noData);
    }

    @Override
    public void setTipsInfo(boolean isDeleteShow) {
        setHeaderTipsInfo(isDeleteShow);
    }

    /**
     * 设置显示删除模式
     *
     * @param isDeleteMode
     */
    @Override
    public void setDeleteMode(boolean isDeleteMode) {
        if (mPagerAdapter != null) {
            mPagerAdapter.setDeleteMode(isDeleteMode);
        }
    }

    @Override
    public void setTotalPage(int currentPage, int totalpage) {
        // getString needs the fragment attached to its activity, so an update that arrives while
        // detached is dropped.
        if (isAdded()) {
            setPage(String.valueOf(currentPage), String.format(getString(R.string.page), totalpage));
        }
    }

    @Override
    public void onDelete() {
        getPresenter().setDeleteMode(true);
    }

    @Override
    public void onDeleteAll() {
        getPresenter().deleteAll();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back always goes to the presenter, whose answer decides whether the key is
                // consumed; other keys go to the presenter first and then fall back to the parent
                // class.
                return getPresenter().onBackPress();
            default:
                if (getPresenter() != null && getPresenter().onKey(keyCode)) {
                    return true;
                }
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void scrollToTop() {
        // Sets the counter to "1" along with the pager, because the page-change callback writes
        // the counter only when sUserCountType is 0.
        setCurrentPage(String.valueOf(1));
        bookVp.setCurrentItem(0);
    }

    @Override
    public boolean focusable() {
        // The fragment takes focus only while the presenter reports bookings.
        return getPresenter().hasData();
    }


    @Override
    public void afterClear() {
        hideFocus();
    }

    @Override
    public void showDialogDelete() {
        showDialog();
    }

    @Override
    public void updateData() {
        getPresenter().getBookedEventList();
    }

    @Override
    public void onHidden() {
        // Hiding can happen before the presenter exists; the call is skipped then.
        if (getPresenter() == null) {
            return;
        }
        getPresenter().onFragmentHide();
    }
}
