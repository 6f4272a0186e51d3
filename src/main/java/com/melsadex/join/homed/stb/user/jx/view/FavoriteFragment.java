/*
 * Shows the user's favorite channels as a vertical pager of items driven by remote-control keys,
 * and hands clicks, key presses and page changes to the presenter named in the annotation. The
 * presenter delivers the list through setFavoritePager, which builds the adapter and connects the
 * three listener fields. After that, the presenter drives the view through notifyDataChange,
 * setTotalPage, setDeleteMode and the tip methods. The changed flag is set by delete actions and
 * by clicks in delete mode. When the view is destroyed, a set flag posts a delayed
 * channel-source-changed event.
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
import com.melsadex.join.homed.stb.user.jx.adapter.FavoritePagerAdapter;
import com.melsadex.join.homed.stb.user.jx.bean.FavoriteItem;
import com.melsadex.join.homed.stb.user.jx.contract.FavoriteContract;
import com.melsadex.join.homed.stb.user.listener.OnFocusListener;
import com.melsadex.join.homed.stb.user.listener.OnItemClickListener;
import com.melsadex.join.homed.stb.user.listener.OnItemKeyListener;
import com.melsadex.join.homed.stb.user.jx.listener.OnItemLongClickListener;
import com.melsadex.join.homed.stb.user.jx.presenter.FavoritePresenter;
import android.support.v4.view.VerticalViewPager2;
import com.melsadex.join.homed.stb.util.AnimUtils;
import com.melsadex.join.topway.homed.live.datasource.homed.HomedDataSourceManager;
import com.melsadex.join.ui.user.R;

import java.util.List;

@Presenter(FavoritePresenter.class)
public class FavoriteFragment extends CommonFragment<FavoriteContract.View, FavoriteContract.Presenter> implements FavoriteContract.View {

    private FavoritePagerAdapter mPagerAdapter;
    private VerticalViewPager2 favoriteVp;
    /**
     * Set by onDelete, onDeleteAll and by clicks in delete mode; onDestroyView reads it and then
     * resets it to false.
     */
    private boolean changed = false;
    /**
     * Only onDelete sets this; once it is true, every later item click also sets changed.
     */
    private boolean deleteMode = false;
    /**
     * The same list given to the adapter, kept so focus changes can turn an item into its 1-based
     * position in the whole list.
     */
    private List<FavoriteItem> favoriteItemList;
    private OnFocusListener<FavoriteItem> mFocusListener = new OnFocusListener<FavoriteItem>() {
        @Override
        public void onFocus(int position, FavoriteItem favoriteItem) {
            if (favoriteItemList != null && favoriteItemList.size() > 0) {
                // The counter shows the item's position in the full list, not its page: the third
                // item has index 2 and shows "3". An item missing from the list gives indexOf -1
                // and shows "0".
                setCurrentPage(String.valueOf(favoriteItemList.indexOf(favoriteItem) + 1));
            }
        }
    };
    /**
     * Typed as the plain click listener but built as the long-click subtype, so the adapter gets
     * both callbacks from one object.
     */
    private OnItemClickListener<FavoriteItem> mClickListener = new OnItemLongClickListener<FavoriteItem>() {

        @Override
        public void OnItemLongClick(FavoriteItem favoriteItem) {
            // A long press is handled exactly like the MENU key, through the presenter's key path.
            getPresenter().onKey(KeyEvent.KEYCODE_MENU);
        }

        @Override
        public void OnItemClick(FavoriteItem favoriteItem) {
            // Clicks made while deleting count as a change to the list, so leaving the screen will
            // post the refresh event.
            if (deleteMode) {
                changed = true;
            }
            Log.d(TAG, "OnItemClick: ");
            getPresenter().onItemClick(favoriteItem);
        }
    };
    private OnItemKeyListener<FavoriteItem> mKeyListener = new OnItemKeyListener<FavoriteItem>() {
        @Override
        public boolean onRight(View v, int position, FavoriteItem favoriteItem) {
            // RIGHT on the last item shakes the focused view horizontally instead of moving.
            // Otherwise the pager jumps to the page holding the next item. The key is consumed in
            // both cases.
            if (getPresenter().isLastOne(favoriteItem)) {
                anim = AnimUtils.startShakeAnimator(anim, getHostView(), v, -1, true);
            } else {
                favoriteVp.setCurrentItem(mPagerAdapter.getNextPage(favoriteItem));
            }
            return true;
        }

        @Override
        public boolean onDown(View v, int position, FavoriteItem favoriteItem) {
            // DOWN on the last page shakes vertically and consumes the key. On any other page it
            // returns false, so normal focus movement or page scrolling continues.
            if (getPresenter().isLastPage()) {
                anim =
                        AnimUtils.startShakeAnimator(anim, getHostView(), v, 1,
                                false);
                return true;
            }
            return false;
        }

    };

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                       Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.user_common_fragment_layout, null);
        initView(view, "喜爱频道");
        return view;
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    @Override
    public void initView(View view, String title) {
        super.initView(view, title);

        // Message and image shown while the list is empty.
        setNoDataRes(StringConfig.sNoFavChannel, R.drawable.user_tips_no_favorite);

        setDeleteAllTips(getResources().getString(R.string.user_tips_delete_all_favorite));

        // vp
        favoriteVp = getVerticalViewPager();

        favoriteVp.setOnPageChangeListener(new VerticalViewPager2.OnPageChangeListener() {
            @Override public void onPageScrolled(int position, float positionOffset,
                                                 int positionOffsetPixels) {

            }

            // The presenter always learns the new page. The counter is updated from the page index
            // only when sUserCountType is 0; in other modes the focus listener updates it by item
            // position.
            @Override public void onPageSelected(int position) {
                getPresenter().setPage(position);
                if (BusinessConfig.sUserCountType == 0) {
                    setCurrentPage(String.valueOf(position + 1));
                }
            }

            @Override public void onPageScrollStateChanged(int state) {
            }
        });

        favoriteVp.setOnScrollListener(new VerticalViewPager2.OnScrollListener() {
            @Override public void scrollToTop(boolean scrollToTop) {

            }

            // Reaching the bottom shows the footer tips and tells the presenter, which can use it
            // for its own paging.
            @Override public void scrollToBottom(boolean scrollToBottom) {
                showFooterTips(scrollToBottom);
                getPresenter().setBottom(scrollToBottom);
            }
        });
    }

    /**
     * Each call replaces the adapter but reuses the same listener objects. The pager is given to
     * the adapter before it is attached with setAdapter.
     */
    @Override public void setFavoritePager(List<FavoriteItem> favoriteItems, int currentPage) {
        this.favoriteItemList = favoriteItems;
        mPagerAdapter = new FavoritePagerAdapter(getActivity(), favoriteItems);
        mPagerAdapter.setOnItemClickListener(mClickListener);
        mPagerAdapter.setOnItemKeyListener(mKeyListener);
        mPagerAdapter.setOnFocusListener(mFocusListener);
        mPagerAdapter.setViewPager(favoriteVp);
        favoriteVp.setAdapter(mPagerAdapter);
    }

    @Override public void onDestroyView() {
        Log.d(TAG, "onDestroyView " + FavoriteFragment.this + ", changed = " + changed);
        if (changed) {
            // Posts the source-changed event on the UI thread 2 * 1000L = 2000 ms later, so the
            // channel data is reloaded after a delete.
            OttoUtils.postDelayedOnUiThread(new HomedDataSourceManager.OttoHomedChannelSourceChanged(), 2 * 1000L);
        }
        changed = false;
        if (favoriteVp != null) {
            // Detaching the adapter before super releases the pager's pages along with the view.
            favoriteVp.setAdapter(null);
        }
        super.onDestroyView();
    }

    @Override public void notifyDataChange(int totalCount) {
        // The presenter may report a count before setFavoritePager has created the adapter.
        if (mPagerAdapter != null) {
            mPagerAdapter.notifyPagerChange(totalCount);
        }
    }

    @Override public void showTipNoData(boolean show) {
        showNoDataTips(show);
    }

    @Override public void onDelete() {
        Log.d(TAG, "onDelete: ");
        getPresenter().setDeleteMode(true);
        deleteMode = true;
        changed = true;
    }

    @Override public void onDeleteAll() {
        getPresenter().deleteAll();
        changed = true;
    }

    @Override public void setDeleteMode(boolean on) {
        // Expects setFavoritePager to have created the adapter first.
        mPagerAdapter.setDeleteMode(on);
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        // BACK always goes to the presenter and returns its result. Other keys reach the base
        // class only if the presenter does not consume them.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                return getPresenter().onBackPress();
            default:
                if (getPresenter() != null && getPresenter().onKey(keyCode)) {
                    return true;
                }
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override public void setTipsInfo(boolean isDeleteMode) {
        setHeaderTipsInfo(isDeleteMode);
    }

    @Override public void setTotalPage(int currentPage, int totalPage) {
        // getString needs an attached fragment. The total is formatted through the R.string.page
        // pattern, and the current page is shown as is.
        if (isAdded()) {
            setPage(String.valueOf(currentPage),
                    String.format(getString(R.string.page), totalPage));
        }
    }

    @Override public void scrollToTop() {
        // Resets the counter to "1" along with the pager, because jumping to page 0 may not fire
        // the focus listener.
        setCurrentPage(String.valueOf(1));
        favoriteVp.setCurrentItem(0);
    }

    @Override public boolean focusable() {
        // The view accepts focus only while the presenter holds data.
        return getPresenter().hasData();
    }

    @Override public void afterClear() {
        hideFocus();
    }

    @Override public void showDialogDelete() {
        showDialog();
    }

    @Override
    public void updateData() {
        getPresenter().getFavoriteList();
    }

    @Override
    public void onHidden() {
        // Returns early if no presenter has been attached yet.
        if (getPresenter() == null) return;
        getPresenter().onFragmentHide();
    }
}
