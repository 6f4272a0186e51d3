/*
 * Shows recent use from the history list endpoint through ListPresenter. mItems is handed straight
 * to the view, and deletes go to the history delete endpoint by program id. Here getFavoriteList
 * starts that history load.
 */
package com.melsadex.join.homed.stb.user.jx.presenter;

import cn.melsadex.android.net.http.RequestParams;

import com.melsadex.join.homed.lib.data.HomedAPI;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.user.jx.bean.CommonUseItem;
import com.melsadex.join.homed.stb.user.jx.bean.RespCommonUseList;
import com.melsadex.join.homed.stb.user.jx.contract.CommonUseContract;
import com.melsadex.join.homed.stb.user.network.Network;
import com.melsadex.join.protocol.a7.ServiceHelper;

import java.util.List;

/**
 * What the user watched and used last (channels, programmes, apps), from the history on the server, under the
 * title of the page that shows it.
 */
public class CommonUsePresenter extends ListPresenter<CommonUseContract.View, CommonUseItem> implements CommonUseContract.Presenter {
    private String mTitle;

    @Override
    public void setTitle(String title) {
        mTitle = title;
    }

    @Override
    public void getFavoriteList() {
        load();
    }

    @Override
    protected void load() {
        ServiceHelper helper = Network.getServiceHelper();
        helper.setRootUrl(HomedAPI.HISTORY_GET_LIST);
        helper.callServiceAsync(getContext(), listParams(), RespCommonUseList.class, new ServiceHelper.ResponseHandlerT<RespCommonUseList>() {
            @Override
            public void onResponse(boolean success, RespCommonUseList result) {
                // A failure or a null result reaches loaded as null, so the no-data tips are
                // shown.
                loaded(success && result != null ? result.list : null);
            }
        });
    }

    @Override
    protected void showItems() {
        getView().setFavoritePager(mItems, 0);
    }

    @Override
    protected void showChanged() {
        // The view gets the remaining count, e.g. 7 after one of 8 items was deleted, and redraws
        // from the same mItems list it already holds.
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
    protected void open(CommonUseItem item) {
        HomedDataManager.launch(getContext(), item);
    }

    @Override
    protected void delete(List<CommonUseItem> items, boolean all, Runnable done) {
        // The item.id values are joined with commas into one programid parameter, so a single
        // request removes one item or all of them.
        StringBuilder ids = new StringBuilder();
        for (CommonUseItem item : items) {
            ids.append(ids.length() > 0 ? "," : "").append(item.id);
        }
        RequestParams params = HomedDataManager.getRequestParams();
        params.put("programid", ids.toString());
        // Only after the server reports success does done remove the items locally.
        post(HomedAPI.HISTORY_DELETE, params, done);
    }
}
