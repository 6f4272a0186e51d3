/*
 * Common-use list page: it binds the presenter's item list into a page adapter on the base class's
 * vertical pager and routes pager, focus, click and key events to the presenter. The presenter
 * answers through the contract methods here to set page counters, tips, delete mode and the empty
 * state. Deletions, and clicks made in delete mode, set a flag that makes onDestroyView post a
 * delayed channel-source-changed event. Data is requested in updateData, which the base runs 300
 * ms after the page is shown again.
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
public class CommonUseFragment extends CommonFragment<CommonUseContract.View, CommonUseContract.Presenter> implements CommonUseContract.View {

    private VerticalViewPager2 favoriteVp;
    private CommonUsePageAdapter mPagerAdapter;
    private List<CommonUseItem> favoriteItemList;
    /**
     * Set by delete actions and consumed, then cleared, in onDestroyView.
     */
    private boolean changed = false;
    /**
     * Only onDelete sets this; the setDeleteMode callback changes the adapter, not this field.
     */
    private boolean deleteMode = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; the fragment manager attaches the returned view.
        View rootView = inflater.inflate(R.layout.user_common_fragment_layout, null);
        initView(rootView, menuTitle);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    @Override
    public void initView(View view, String title) {
        super.initView(view, title);
        // Set before any showNoDataTips call, which reads these values when it inflates.
        setNoDataRes(StringConfig.sNoFavChannel, R.drawable.user_tips_no_favorite);
        Log.d(TAG, "initView  menuTitle = " + menuTitle);
        favoriteVp = getVerticalViewPager();

        favoriteVp.setOnPageChangeListener(new VerticalViewPager2.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                getPresenter().setPage(position);
                // Only when sUserCountType is 0 does the counter follow the page, with position 0
                // shown as "1"; otherwise the focus listener sets it from the item index.
                if (BusinessConfig.sUserCountType == 0)
                    setCurrentPage(String.valueOf(position + 1));
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        favoriteVp.setOnScrollListener(new VerticalViewPager2.OnScrollListener() {
            @Override
            public void scrollToTop(boolean top) {

            }

            @Override
            public void scrollToBottom(boolean bottom) {
                // The footer appears only at the bottom, and the presenter is told the same state.
                showFooterTips(bottom);
                getPresenter().setBottom(bottom);
            }
        });
    }

    private OnFocusListener<CommonUseItem> mFocusListener = new OnFocusListener<CommonUseItem>() {
        @Override
        public void onFocus(int pos, CommonUseItem data) {
            if (favoriteItemList != null && favoriteItemList.size() > 0) {
                // The counter is the item's list index plus one, so the item at index 4 shows "5";
                // an item missing from the list shows "0".
                setCurrentPage(String.valueOf(favoriteItemList.indexOf(data) + 1));
            }
        }
    };

    /**
     * The field is typed as a plain click listener but holds a long-click one. A long press sends
     * key code 0x52 to the presenter's onKey, the same path onKeyDown uses for real keys.
     */
    private OnItemClickListener<CommonUseItem> mClickListener = new OnItemLongClickListener<CommonUseItem>() {
        @Override
        public void OnItemLongClick(CommonUseItem data) {
            getPresenter().onKey(0x52);
        }

        @Override
        public void OnItemClick(CommonUseItem data) {
            // A click in delete mode counts as a change for onDestroyView.
            if (deleteMode) {
                changed = true;
            }
            Log.d(TAG, "OnItemClick: ");
            getPresenter().onItemClick(data);
        }
    };

    private OnItemKeyListener<CommonUseItem> mKeyListener = new OnItemKeyListener<CommonUseItem>() {
        @Override
        public boolean onRight(View view, int pos, CommonUseItem data) {
            // Right on the presenter's last item shakes the view; otherwise the pager jumps to the
            // page the adapter reports after this item.
            if (getPresenter().isLastOne(data)) {
                anim = AnimUtils.startShakeAnimator(anim, getHostView(), view, -1, true);
            } else {
                favoriteVp.setCurrentItem(mPagerAdapter.getNextPage(data));
            }
            return true;
        }

        @Override
        public boolean onDown(View view, int pos, CommonUseItem data) {
            // Down on the last page shakes and consumes the key; returning false elsewhere leaves
            // focus movement to the default handling.
            if (getPresenter().isLastPage()) {
                anim = AnimUtils.startShakeAnimator(anim, getHostView(), view, 1, false);
                return true;
            }
            return false;
        }
    };

    @Override
    public void setFavoritePager(List<CommonUseItem> data, int curPos) {
        this.favoriteItemList = data;
        // Builds a new adapter for each list and attaches all three listeners before handing it to
        // the pager.
        mPagerAdapter = new CommonUsePageAdapter(getActivity(), data);
        mPagerAdapter.setOnItemClickListener(mClickListener);
        mPagerAdapter.setOnItemKeyListener(mKeyListener);
        mPagerAdapter.setOnFocusListener(mFocusListener);
        mPagerAdapter.setViewPager(favoriteVp);
        favoriteVp.setAdapter(mPagerAdapter);
    }

    @Override
    public void onDestroyView() {
        Log.d(TAG, "onDestroyView " + this + ", changed = " + changed);
        // Posts the change event 2000 ms later; clearing the flag stops a later view of the same
        // fragment from posting it again.
        if (changed) {
            OttoUtils.postDelayedOnUiThread(new HomedDataSourceManager.OttoHomedChannelSourceChanged(), 2000);
        }
        changed = false;
        // Detaching the adapter lets the pager drop the adapter's pages along with this view.
        if (favoriteVp != null)
            favoriteVp.setAdapter(null);
        super.onDestroyView();
    }

    @Override
    public void notifyDataChange(int deleteNum) {
        // The adapter exists only after setFavoritePager, so changes that arrive earlier are
        // ignored.
        if (mPagerAdapter != null) {
            mPagerAdapter.notifyPagerChange(deleteNum);
        }
    }

    @Override
    public void showTipNoData(boolean visible) {
        showNoDataTips(visible);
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
    public void setDeleteMode(boolean deleteMode) {
        // No null check here: setFavoritePager must already have created the adapter.
        mPagerAdapter.setDeleteMode(deleteMode);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back always goes to the presenter, and its result is returned without reaching
                // the base handler.
                return getPresenter().onBackPress();
        }
        // Other keys go to the presenter first; anything it leaves falls through to the base,
        // which swallows DPAD_UP.
        if (null != getPresenter() && getPresenter().onKey(keyCode))
            return true;
        return super.onKeyDown(keyCode, keyEvent);
    }

    @Override
    public void setTipsInfo(boolean deleteMode) {
        setHeaderTipsInfo(deleteMode);
    }

    @Override
    public void setTotalPage(int total, int perPage) {
        // getString needs an attached fragment, hence the isAdded guard. total fills the current
        // counter and perPage is formatted into the page string.
        if (isAdded())
            setPage(String.valueOf(total), String.format(getString(R.string.page), perPage));
    }

    @Override
    public void scrollToTop() {
        // Resets both the counter and the pager to the first page.
        setCurrentPage(String.valueOf(1));
        favoriteVp.setCurrentItem(0);
    }

    @Override
    public boolean focusable() {
        // The page takes focus only while the presenter reports data.
        return getPresenter().hasData();
    }

    @Override
    public void afterClear() {
        // Parks focus on the empty-state text after a clear.
        hideFocus();
    }

    @Override
    public void showDialogDelete() {
        showDialog();
    }

    @Override
    public void updateData() {
        // The title is handed over before the list request.
        getPresenter().setTitle(menuTitle);
        getPresenter().getFavoriteList();
    }

    @Override
    public void onHidden() {
        // Hiding may happen before a presenter exists, so the call is skipped then.
        if (getPresenter() == null) return;
        getPresenter().onFragmentHide();
    }
}
