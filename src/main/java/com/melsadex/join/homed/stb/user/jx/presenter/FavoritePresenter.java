/*
 * Loads the favourites of function "0", limited to type "1", through ListPresenter and hands
 * mItems to the view. A delete cancels the comma-joined ids under the same function, so the list
 * request and the cancel request address one favourites set.
 */
package com.melsadex.join.homed.stb.user.jx.presenter;

import cn.melsadex.android.net.http.RequestParams;

import com.melsadex.join.homed.lib.data.HomedAPI;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.user.jx.bean.FavoriteItem;
import com.melsadex.join.homed.stb.user.jx.bean.RespFavoriteList;
import com.melsadex.join.homed.stb.user.jx.contract.FavoriteContract;
import com.melsadex.join.homed.stb.user.network.Network;
import com.melsadex.join.protocol.a7.ServiceHelper;

import java.util.List;

/**
 * The user's favourite channels (favourites of function 0).
 */
public class FavoritePresenter extends ListPresenter<FavoriteContract.View, FavoriteItem> implements FavoriteContract.Presenter {
    /**
     * This is a constant, so both the list request and the cancel request always send function 0.
     */
    private final String mFunction = "0";

    @Override
    public void getFavoriteList() {
        load();
    }

    @Override
    protected void load() {
        RequestParams params = listParams();
        if (mFunction != null) {
            params.put("function", mFunction);
        }
        // the channels among them
        params.put("type", "1");
        ServiceHelper helper = Network.getServiceHelper();
        helper.setRootUrl(HomedAPI.FAVORITE_GET_LIST);
        helper.callServiceAsync(getContext(), params, RespFavoriteList.class, new ServiceHelper.ResponseHandlerT<RespFavoriteList>() {
            @Override
            public void onResponse(boolean success, RespFavoriteList result) {
                // A failed call gives loaded null, which it turns into an empty list and the
                // no-data tips.
                loaded(success && result != null ? result.favorite_list : null);
            }
        });
    }

    @Override
    protected void showItems() {
        getView().setFavoritePager(mItems, 0);
    }

    @Override
    protected void showChanged() {
        // Passes the remaining size, e.g. 4 after deleting one of 5; the view reads the items from
        // the mItems list it already holds.
        getView().notifyDataChange(mItems.size());
    }

    @Override
    protected void showDeleteMode(boolean deleteMode) {
        getView().setDeleteMode(deleteMode);
        getView().setTipsInfo(deleteMode);
    }

    @Override
    protected void showNoData(boolean noData) {
        getView().showTipNoData(noData);
    }

    @Override
    protected void showTotalPage(int currentPage, int totalPage) {
        getView().setTotalPage(currentPage, totalPage);
    }

    @Override
    protected void open(FavoriteItem item) {
        HomedDataManager.launch(getContext(), item);
    }

    @Override
    protected void delete(List<FavoriteItem> items, boolean all, Runnable done) {
        StringBuilder ids = new StringBuilder();
        for (FavoriteItem item : items) {
            // Joins the ids with commas, e.g. 21 and 40 become "21,40".
            ids.append(ids.length() > 0 ? "," : "").append(item.id);
        }
        RequestParams params = HomedDataManager.getRequestParams();
        params.put("id", ids.toString());
        if (mFunction != null) {
            params.put("function", mFunction);
        }
        // done runs only on a successful response, so items are removed locally only once the
        // server has cancelled them.
        post(HomedAPI.FAVORITE_CANCEL, params, done);
    }
}
