/*
 * Template for the user-centre lists: a subclass's load fetches the items and hands them to
 * loaded, which refreshes mItems and calls the show hooks. A click opens an item, or deletes it in
 * delete mode, and deleteAll removes every item. Both kinds of delete run through the subclass's
 * delete, and then afterDelete runs once the server confirms through post. mPage is zero-based and
 * is shown as mPage + 1.
 */
package com.melsadex.join.homed.stb.user.jx.presenter;

import android.view.KeyEvent;

import cn.melsadex.android.net.http.RequestParams;

import com.melsadex.join.homed.lib.data.BaseResponse;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.user.jx.BasePresenter;
import com.melsadex.join.homed.stb.user.jx.contract.CommonView;
import com.melsadex.join.homed.stb.user.network.Network;
import com.melsadex.join.protocol.a7.ServiceHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The common part of the user-centre lists (history, collections, favourite channels, follows, bookings, common
 * use): the items from the server, their pages, MENU for the delete dialog, delete mode in which a click deletes,
 * delete all, and BACK leaving delete mode.
 */
public abstract class ListPresenter<V extends CommonView, T> extends BasePresenter<V> {
    /**
     * Items per page, used only for the page count; e.g. 25 items make 3 pages.
     */
    protected static final int PER_PAGE = 10;
    /**
     * Subclasses read this list to build their views; loaded and the delete callbacks refill or
     * shrink it.
     */
    protected final List<T> mItems = new ArrayList<>();
    protected boolean mDeleteMode;
    /**
     * Set from outside through setBottom and only reported back by isLastPage.
     */
    private boolean mBottom;
    private int mPage;

    /** Loads the items and hands them to loaded. */
    protected abstract void load();

    /** Shows a fresh list. */
    protected abstract void showItems();

    /** The list lost items: the pages are redrawn. */
    protected abstract void showChanged();

    protected abstract void showDeleteMode(boolean deleteMode);

    protected abstract void showNoData(boolean noData);

    protected abstract void showTotalPage(int currentPage, int totalPage);

    protected abstract void open(T item);

    /** Deletes items on the server (all of them when all is set); done runs when it did. */
    protected abstract void delete(List<T> items, boolean all, Runnable done);

    /**
     * showNoData always runs, with true for a null or empty list, while showItems and the page
     * count run only when there are items.
     */
    protected void loaded(List<T> items) {
        mItems.clear();
        if (items != null) {
            mItems.addAll(items);
        }
        showNoData(mItems.isEmpty());
        if (!mItems.isEmpty()) {
            showItems();
            // The page index from before is kept, e.g. index 1 shows as "2 of 3".
            showTotalPage(mPage + 1, getTotalPage());
        }
    }

    protected int getTotalPage() {
        // Ceiling division: 25 items give (25 + 9) / 10 = 3, 20 give 2, and none give 0.
        return (mItems.size() + PER_PAGE - 1) / PER_PAGE;
    }

    /**
     * Posts params to url and runs done when the server took it.
     */
    protected void post(String url, RequestParams params, final Runnable done) {
        ServiceHelper helper = Network.getServiceHelper();
        helper.setRootUrl(url);
        helper.callServiceAsync(getContext(), params, BaseResponse.class, new ServiceHelper.ResponseHandlerT<BaseResponse>() {
            @Override
            public void onResponse(boolean success, BaseResponse result) {
                // On any failure done never runs, so the local lists keep the items the server
                // still has.
                if (success && result != null && result.isSuccess()) {
                    done.run();
                }
            }
        });
    }

    protected RequestParams listParams() {
        RequestParams params = HomedDataManager.getRequestParams();
        // Only the first page, of up to 100 items, is requested, so no more than 100 items are
        // ever loaded.
        params.put("pageidx", "1");
        params.put("pagenum", "100");
        return params;
    }

    public boolean isLastOne(T item) {
        // Compares the last item with equals, and returns false when the list is empty.
        return !mItems.isEmpty() && mItems.get(mItems.size() - 1).equals(item);
    }

    public boolean hasData() {
        return !mItems.isEmpty();
    }

    public boolean isLastPage() {
        return mBottom;
    }

    public void setBottom(boolean bottom) {
        mBottom = bottom;
    }

    /**
     * page is zero-based, and the indicator shows it one higher.
     */
    public void setPage(int page) {
        mPage = page;
        showTotalPage(page + 1, getTotalPage());
    }

    public void setDeleteMode(boolean deleteMode) {
        mDeleteMode = deleteMode;
        showDeleteMode(deleteMode);
    }

    /**
     * Returns true when BACK was used to leave delete mode, so the caller should not handle that
     * key further.
     */
    public boolean onBackPress() {
        if (mDeleteMode) {
            setDeleteMode(false);
            return true;
        }
        return false;
    }

    public boolean onKey(int keyCode) {
        // MENU opens the delete dialog only when there are items and delete mode is off; otherwise
        // the key is left to the caller.
        if (keyCode == KeyEvent.KEYCODE_MENU && hasData() && !mDeleteMode) {
            getView().showDialogDelete();
            return true;
        }
        return false;
    }

    public void onFragmentHide() {
        if (mDeleteMode) {
            setDeleteMode(false);
        }
    }

    public void onItemClick(final T item) {
        if (!mDeleteMode) {
            open(item);
            return;
        }
        List<T> one = new ArrayList<>();
        one.add(item);
        delete(one, false, new Runnable() {
            @Override
            public void run() {
                // The item is removed by equals, and only after the server has confirmed.
                mItems.remove(item);
                afterDelete();
            }
        });
    }

    public void deleteAll() {
        // A copy is passed, so delete works on a snapshot of the items while mItems is cleared
        // later in the callback.
        delete(new ArrayList<>(mItems), true, new Runnable() {
            @Override
            public void run() {
                mItems.clear();
                afterDelete();
            }
        });
    }

    private void afterDelete() {
        // An empty list ends delete mode and shows the no-data tips.
        if (mItems.isEmpty()) {
            setDeleteMode(false);
            showNoData(true);
            getView().afterClear();
        } else {
            showChanged();
            // The shown page is clamped: at index 2 (page 3) with 20 items left it shows "2 of 2",
            // while mPage itself stays unchanged.
            showTotalPage(Math.min(mPage + 1, getTotalPage()), getTotalPage());
        }
    }
}
