/*
 * Shows followed items in a vertical pager, with the same adapter, key and page wiring as the
 * favorites screen. The presenter named in the annotation supplies the list through setFollowPager
 * and then drives paging, delete mode and tips through the view methods. Unlike the favorites
 * screen, it keeps no change flag and posts no event when the view is destroyed.
 */
package com.melsadex.join.homed.stb.user.jx.view;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.StringConfig;
import com.melsadex.join.homed.stb.user.jx.Presenter;
import com.melsadex.join.homed.stb.user.jx.adapter.FollowPagerAdapter;
import com.melsadex.join.homed.stb.user.jx.bean.FavoriteItem;
import com.melsadex.join.homed.stb.user.jx.contract.FollowContract;
import com.melsadex.join.homed.stb.user.listener.OnFocusListener;
import com.melsadex.join.homed.stb.user.listener.OnItemClickListener;
import com.melsadex.join.homed.stb.user.listener.OnItemKeyListener;
import com.melsadex.join.homed.stb.user.jx.listener.OnItemLongClickListener;
import com.melsadex.join.homed.stb.user.jx.presenter.FollowPresenter;
import android.support.v4.view.VerticalViewPager2;
import com.melsadex.join.homed.stb.util.AnimUtils;
import com.melsadex.join.ui.user.R;

import java.util.List;

@Presenter(FollowPresenter.class)
public class FollowFragment extends CommonFragment<FollowContract.View, FollowContract.Presenter> implements FollowContract.View {

    private FollowPagerAdapter mPagerAdapter;
    /**
     * The list given to the adapter, kept so a focused item can be shown by its 1-based position.
     */
    private List<FavoriteItem> followList;
    private VerticalViewPager2 followVp;
    private OnFocusListener<FavoriteItem> mFocusListener = new OnFocusListener<FavoriteItem>() {
        @Override
        public void onFocus(int position, FavoriteItem favoriteItem) {
            if (followList != null) {
                // Unlike the favorites screen, an empty list is not skipped, so an item not in it
                // shows "0" (indexOf -1 plus 1).
                setCurrentPage(String.valueOf(followList.indexOf(favoriteItem) + 1));
            }
        }
    };
    /**
     * Built as the long-click subtype so a single listener object delivers both short and long
     * presses.
     */
    private OnItemClickListener<FavoriteItem> mClickListener = new OnItemLongClickListener<FavoriteItem>() {
        @Override
        public void OnItemLongClick(FavoriteItem favoriteItem) {
            // A long press acts as the MENU key, reusing the presenter's key handling.
            getPresenter().onKey(KeyEvent.KEYCODE_MENU);
        }

        @Override
        public void OnItemClick(FavoriteItem favoriteItem) {
            getPresenter().onItemClick(favoriteItem);
        }
    };
    private OnItemKeyListener<FavoriteItem> mKeyListener = new OnItemKeyListener<FavoriteItem>() {
        @Override
        public boolean onRight(View v, int position, FavoriteItem favoriteItem) {
            // RIGHT on the last item shakes the view in place; otherwise focus moves to the page
            // holding the next item. The key is always consumed.
            if (getPresenter().isLastOne(favoriteItem)) {
                anim = AnimUtils.startShakeAnimator(anim, getHostView(), v, -1, true);
            } else {
                followVp.setCurrentItem(mPagerAdapter.getNextPage(favoriteItem));
            }
            return true;
        }

        @Override
        public boolean onDown(View v, int position, FavoriteItem favoriteItem) {
            // DOWN on the last page is consumed with a vertical shake; elsewhere it falls through
            // to normal focus movement.
            if (getPresenter().isLastPage()) {
                anim = AnimUtils.startShakeAnimator(anim, getHostView(), v, 1, false);
                return true;
            }
            return false;
        }

    };

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                       Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.user_common_fragment_layout, null);
        initView(view, "明星关注");
        return view;
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    @Override
    public void initView(View view, String title) {
        super.initView(view, title);

        // Message and image shown when nothing is followed.
        setNoDataRes(StringConfig.sNoFollowStar, R.drawable.user_tips_no_follow);

        followVp = getVerticalViewPager();

        followVp.setOnPageChangeListener(new VerticalViewPager2.OnPageChangeListener() {
            @Override public void onPageScrolled(int position, float positionOffset,
                                                 int positionOffsetPixels) {

            }

            @Override public void onPageSelected(int position) {
                getPresenter().setPage(position);
                // The page counter follows the page index only when sUserCountType is 0. Otherwise
                // the focus listener sets it from the item position.
                if (BusinessConfig.sUserCountType == 0)
                    setCurrentPage(String.valueOf(position + 1));
            }

            @Override public void onPageScrollStateChanged(int state) {
            }
        });

        followVp.setOnScrollListener(new VerticalViewPager2.OnScrollListener() {
            @Override public void scrollToTop(boolean scrollToTop) {

            }

            @Override public void scrollToBottom(boolean scrollToBottom) {
                // Footer tips and the presenter's bottom flag both follow the bottom-reached
                // state.
                showFooterTips(scrollToBottom);
                getPresenter().setBottom(scrollToBottom);
            }
        });
    }

    /**
     * A new adapter replaces any previous one. The pager and listeners are set on it before it is
     * attached.
     */
    @Override public void setFollowPager(List<FavoriteItem> favoriteItems) {
        followList = favoriteItems;
        mPagerAdapter = new FollowPagerAdapter(getActivity(), favoriteItems);
        mPagerAdapter.setViewPager(followVp);
        mPagerAdapter.setOnItemClickListener(mClickListener);
        mPagerAdapter.setOnItemKeyListener(mKeyListener);
        mPagerAdapter.setOnFocusListener(mFocusListener);
        followVp.setAdapter(mPagerAdapter);
    }

    @Override public void onDestroyView() {
        if (followVp != null) {
            // Clears the adapter before the base class tears the view down.
            followVp.setAdapter(null);
        }
        super.onDestroyView();
    }

    @Override public void notifyPagerChange(int totalCount) {
        // Ignored until setFollowPager has created an adapter.
        if (mPagerAdapter != null) {
            mPagerAdapter.notifyPagerChange(totalCount);
        }
    }

    @Override public void showTipNoData(boolean show) {
        showNoDataTips(show);
    }

    @Override public void setTipsInfo(boolean isDeleteMode) {
        setHeaderTipsInfo(isDeleteMode);
    }

    @Override public void setDeleteMode(boolean on) {
        // Guarded, so it can be called before the list arrives.
        if (mPagerAdapter != null) {
            mPagerAdapter.setDeleteMode(on);
        }
    }

    @Override public void setTotalPage(int currentPage, int totalPage) {
        // Formats the total only while attached, because getString needs a context.
        if (isAdded()) {
            setPage(String.valueOf(currentPage),
                    String.format(getString(R.string.page), totalPage));
        }
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        // BACK is decided solely by the presenter; other keys go to the presenter first and then
        // to the base class.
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

    @Override public void onDelete() {
        // Only the presenter's mode changes here; it later calls setDeleteMode and setTipsInfo on
        // this view.
        getPresenter().setDeleteMode(true);
    }

    @Override public void onDeleteAll() {
        getPresenter().deleteAll();
    }

    @Override public boolean focusable() {
        return getPresenter().hasData();
    }

    @Override public void afterClear() {
        hideFocus();
    }

    @Override public void showDialogDelete() {
        showDialog();
    }

    @Override public void scrollToTop() {
        // Sets the counter to "1" and shows the first page.
        setCurrentPage(String.valueOf(1));
        followVp.setCurrentItem(0);
    }

    @Override
    public void updateData() {
        getPresenter().getFollowList();
    }
    @Override
    public void onHidden() {
        // Skips the call when no presenter is attached.
        if (getPresenter() == null) return;
        getPresenter().onFragmentHide();
    }

}
