/*
 * Shows a user's common-use items as a vertical paged list and acts as the view half of a
 * presenter contract, with CommonUsePresenter named in the annotation. The presenter pushes data
 * and state in through setFavoritePager, notifyDataChange, setDeleteMode, setTotalPage and
 * scrollToTop. The fragment passes page changes, bottom scrolling, key presses and item clicks
 * back to it. The changed flag is shared between the delete actions and onDestroyView, which posts
 * a delayed channel-source-changed event when anything was deleted. setFavoritePager must run
 * before setDeleteMode, because only it creates the adapter.
 */
package com.melsadex.join.homed.stb.user.jx.view;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.melsadex.android.Log;
import cn.melsadex.android.otto.OttoUtils;

import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.StringConfig;
import com.melsadex.join.homed.stb.user.jx.Presenter;
import com.melsadex.join.homed.stb.user.jx.adapter.CommonUsePageAdapter;
import com.melsadex.join.homed.stb.user.jx.bean.CommonUseItem;
import com.melsadex.join.homed.stb.user.jx.contract.CommonUseContract;
import com.melsadex.join.homed.stb.user.listener.OnFocusListener;
import com.melsadex.join.homed.stb.user.listener.OnItemClickListener;
import com.melsadex.join.homed.stb.user.listener.OnItemKeyListener;
import com.melsadex.join.homed.stb.user.jx.listener.OnItemLongClickListener;
import com.melsadex.join.homed.stb.user.jx.presenter.CommonUsePresenter;
import android.support.v4.view.VerticalViewPager2;
import com.melsadex.join.homed.stb.util.AnimUtils;
import com.melsadex.join.topway.homed.live.datasource.homed.HomedDataSourceManager;
import com.melsadex.join.ui.user.R;

import java.util.List;

@Presenter(CommonUsePresenter.class)
public class UtilityToolsFragment extends CommonFragment<CommonUseContract.View, CommonUseContract.Presenter>
        implements CommonUseContract.View {
    private VerticalViewPager2 favoriteVp;
    private CommonUsePageAdapter mPagerAdapter;
    /**
     * Holds the same list that is given to the adapter, so a focused item's index maps to its
     * 1-based position in the counter.
     */
    private List<CommonUseItem> favoriteItemList;

    /**
     * Set by onDelete, onDeleteAll and item clicks in delete mode, and read once in onDestroyView
     * to decide whether other screens are told the channel source changed.
     */
    private boolean changed = false;
    /**
     * Set only by onDelete; while it is true, every item click also marks the data as changed.
     */
    private boolean deleteMode = false;


    private OnFocusListener<CommonUseItem> mFocusListener = new OnFocusListener<CommonUseItem>() {
        @Override
        public void onFocus(final int position, final CommonUseItem item) {
            if (null != favoriteItemList && favoriteItemList.size() > 0) {
                // indexOf gives a 0-based index, so the item at index 4 shows "5"; an item missing
                // from the list gives -1 and shows "0".
                setCurrentPage(String.valueOf(favoriteItemList.indexOf(item) + 1));
            }
        }
    };


    @Override
    public android.view.View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.user_common_fragment_layout, null);
        // menuTitle is inherited and must already be set here, because initView receives it as the
        // title.
        initView(view, menuTitle);
        return view;
    }

    @Override
    public void onViewCreated(android.view.View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void initView(View view, final String title) {
        super.initView(view, title);
        setNoDataRes(StringConfig.sNoFavChannel, R.drawable.user_tips_no_favorite);
        Log.d(TAG, "initView "+" menuTitle = "+menuTitle);
        // The pager is created by the superclass layout handling; this fragment only attaches
        // listeners and an adapter to it.
        favoriteVp = getVerticalViewPager();
        favoriteVp.setOnPageChangeListener(new VerticalViewPager2.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                // The presenter is told the new page on every change, whatever the counter mode.
                getPresenter().setPage(i);
                // In count mode 0 the counter shows pages, so selecting page index 2 displays "3";
                // in other modes the focus listener updates the counter per item.
                if (BusinessConfig.sUserCountType == 0)
                    setCurrentPage(String.valueOf(i + 1));
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        favoriteVp.setOnScrollListener(new VerticalViewPager2.OnScrollListener() {
            @Override
            public void scrollToTop(boolean isTop) {

            }

            @Override
            public void scrollToBottom(boolean isBottom) {
                // Footer tips and the presenter's bottom state are updated together, so the
                // presenter can tell when no further page exists.
                showFooterTips(isBottom);
                getPresenter().setBottom(isBottom);
            }
        });
    }


    @Override
    public void setFavoritePager(List<CommonUseItem> favoriteItems, int lastFocusPage) {
        favoriteItemList = favoriteItems;
        // A new adapter is built on each call; listeners are attached before setAdapter so the
        // first pages bind with them in place.
        mPagerAdapter = new CommonUsePageAdapter(getActivity(), favoriteItems);
        mPagerAdapter.setOnItemClickListener(mClickListener);
        mPagerAdapter.setOnItemKeyListener(mKeyListener);
        mPagerAdapter.setOnFocusListener(mFocusListener);
        mPagerAdapter.setViewPager(favoriteVp);
        favoriteVp.setAdapter(mPagerAdapter);
    }

    @Override
    public void onDestroyView() {
        Log.d(TAG, "onDestroyView " + this + ", changed = " + changed);
        // The event is posted 2000 ms later on the UI thread, so it is delivered after this view
        // has gone.
        if (changed)
            OttoUtils.postDelayedOnUiThread(new HomedDataSourceManager.OttoHomedChannelSourceChanged(), 2000);
        // Clearing the flag stops a later onDestroyView from posting the same event again.
        changed = false;
        if (null != favoriteVp)
            favoriteVp.setAdapter(null);
        super.onDestroyView();
    }


    @Override
    public void notifyDataChange(int position) {
        // The adapter is null until the presenter first calls setFavoritePager, so earlier change
        // notices are ignored.
        if (mPagerAdapter != null) {
            mPagerAdapter.notifyPagerChange(position);
        }
    }

    @Override
    public void showTipNoData(boolean show) {
        showNoDataTips(show);
    }

    @Override
    public void onDelete() {
        Log.d(TAG, "onDelete: ");
        getPresenter().setDeleteMode(true);
        deleteMode = true;
        changed = true;
    }

    @Override
    public void onDeleteAll() {
        getPresenter().deleteAll();
        changed = true;

    }

    @Override
    public void setDeleteMode(boolean isDeleteMode) {
        // Assumes setFavoritePager has already created the adapter; a null adapter here would
        // throw.
        mPagerAdapter.setDeleteMode(isDeleteMode);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back is always decided by the presenter, and its result is returned without
                // reaching the superclass.
                return getPresenter().onBackPress();
            default:
                // Other keys go to the superclass only if the presenter is missing or returns
                // false.
                if (getPresenter() != null && getPresenter().onKey(keyCode))
                    return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void setTipsInfo(boolean isDeleteMode) {
        setHeaderTipsInfo(isDeleteMode);
    }

    @Override
    public void setTotalPage(int index, int pageCount) {
        // getString needs an attached fragment, so page updates that arrive after detaching are
        // dropped.
        if (isAdded())
            setPage(String.valueOf(index), String.format(getString(R.string.page), pageCount));
    }

    @Override
    public void scrollToTop() {
        setCurrentPage(String.valueOf(1));
        favoriteVp.setCurrentItem(0);
    }

    @Override
    public boolean focusable() {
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
        // The title is set before the list request, so the presenter has it when the data comes
        // back.
        getPresenter().setTitle(menuTitle);
        getPresenter().getFavoriteList();

    }


    @Override
    public void onHidden() {
        // onHidden can be called before a presenter exists, so the call is skipped then.
        if (getPresenter() == null)
            return;
        getPresenter().onFragmentHide();
    }



    /**
     * Declared as a click listener but built as a long-click listener; a long press is turned into
     * a MENU key for the presenter.
     */
    private OnItemClickListener<CommonUseItem> mClickListener = new OnItemLongClickListener<CommonUseItem>() {
        @Override
        public void OnItemLongClick(CommonUseItem item) {
            getPresenter().onKey(KeyEvent.KEYCODE_MENU);
        }

        @Override
        public void OnItemClick(final CommonUseItem favoriteItem) {
            if (deleteMode)
                changed = true;
            Log.d(TAG, "OnItemClick: ");
            getPresenter().onItemClick(favoriteItem);
        }


    };

    private OnItemKeyListener<CommonUseItem> mKeyListener = new OnItemKeyListener<CommonUseItem>() {

        @Override
        public boolean onRight(View contentView, int pos, CommonUseItem item) {
            // On the last item the row shakes sideways (-1, horizontal) instead of moving;
            // otherwise the adapter works out the page that holds the next item.
            if (getPresenter().isLastOne(item)) {
                // shake horizontally at the last item
                anim = AnimUtils.startShakeAnimator(anim, getHostView(), contentView, -1, true);
            } else
                favoriteVp.setCurrentItem(mPagerAdapter.getNextPage(item));
            // Right presses are always consumed, so the default focus search never moves focus off
            // the list.
            return true;
        }

        @Override
        public boolean onDown(final View v, final int pos, final CommonUseItem entity) {
            // On the last page a down press shakes the row vertically and is consumed; elsewhere
            // false lets normal paging go on.
            if (getPresenter().isLastPage()) {
                // shake vertically on the last page
                anim = AnimUtils.startShakeAnimator(anim, getHostView(), v, 1, false);
                return true;
            }
            return false;
        }
    };

}
