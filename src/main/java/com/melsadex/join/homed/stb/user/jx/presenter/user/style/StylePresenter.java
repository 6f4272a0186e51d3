/*
 * Loads the styles of a portal and lets the user page through them and pick one. setUserId reads
 * the portal id when it is called and starts the request, so a later setPortalId does not change
 * that request. The callback stores the list and shows the first page. setCurrentPage and confirm
 * both work on the stored list and do nothing until it has arrived. confirm posts the current
 * page's style for the stored user id, and on success the view signs in again.
 */
package com.melsadex.join.homed.stb.user.jx.presenter.user.style;

import cn.melsadex.android.net.http.RequestParams;

import com.melsadex.join.homed.lib.data.HomedAPI;
import com.melsadex.join.homed.lib.data.application.portal.RespPortalStyleList;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.user.jx.BasePresenter;
import com.melsadex.join.homed.stb.user.jx.contract.user.style.StyleContract;
import com.melsadex.join.homed.stb.user.network.Network;
import com.melsadex.join.homed.stb.user.network.OnResponseListener;
import com.melsadex.join.homed.stb.user.utils.ToastHelper;
import com.melsadex.join.protocol.a7.ServiceHelper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Lists the styles of the user's portal, one a page; confirming sets the page's style as the user's and signs in
 * again.
 */
public class StylePresenter extends BasePresenter<StyleContract.View> implements StyleContract.Presenter {
    private String mUserId;
    /**
     * -1 means no portal was set, and setUserId then falls back to the signed-in user's portal.
     */
    private int mPortalId = -1;
    private List<RespPortalStyleList.PortalStyle> mStyles;
    /**
     * Index into mStyles of the page on show; it stays 0 until a page is set.
     */
    private int mPage;

    @Override
    public void setPortalId(int portalId) {
        mPortalId = portalId;
    }

    @Override
    public void setUserId(String userId) {
        mUserId = userId;
        // An explicit portal id wins; otherwise the signed-in user's is used, and 0 when no user
        // is signed in.
        int portalId = mPortalId >= 0 ? mPortalId : (StbApp.currentUser != null ? StbApp.currentUser.portal_id : 0);
        RequestParams params = HomedDataManager.getRequestParams();
        params.put("portalid", String.valueOf(portalId));
        params.put("pageidx", "1");
        params.put("pagenum", "100");
        ServiceHelper helper = Network.getServiceHelper();
        helper.setRootUrl(HomedAPI.APPLICATION_PORTALSTYLE_GET_LIST);
        helper.callServiceAsync(getContext(), params, RespPortalStyleList.class, new ServiceHelper.ResponseHandlerT<RespPortalStyleList>() {
            @Override
            public void onResponse(boolean success, RespPortalStyleList result) {
                // Any failure or an empty list shows the empty view and leaves mStyles as it was.
                if (!success || result == null || result.style_list == null || result.style_list.isEmpty()) {
                    getView().showEmptyView();
                    return;
                }
                mStyles = result.style_list;
                getView().showStylePager(mStyles);
                setCurrentPage(0);
            }
        });
    }

    @Override
    public void setCurrentPage(int page) {
        // Out-of-range pages are ignored and the current page is kept; before the list arrives,
        // every call is ignored.
        if (mStyles == null || page < 0 || page >= mStyles.size()) {
            return;
        }
        mPage = page;
        getView().showStyleName(mStyles.get(page).style_name);
        // The left arrow shows unless this is the first page, the right unless it is the last:
        // with 3 styles, page 2 gives (true, false).
        getView().showArrow(page > 0, page < mStyles.size() - 1);
    }

    @Override
    public void confirm() {
        if (mStyles == null) {
            return;
        }
        JSONObject params = new JSONObject();
        try {
            params.put("accesstoken", HomedDataManager.getToken());
            params.put("userid", mUserId);
            // Uses mPage, so without any setCurrentPage call the first style is sent.
            params.put("styleid", mStyles.get(mPage).style_id);
        } catch (JSONException e) {
            // If a value cannot be put, the style change is dropped without a tip.
            return;
        }
        Network.post(getContext(), HomedAPI.ACCOUNT_USER_ADJUST_INFO, params, new OnResponseListener() {
            @Override
            public void onSuccess() {
                getView().reLogin();
            }

            @Override
            public void onFailed(Exception e) {
                getView().showTips(ToastHelper.ToastLevel.TOAST_LEVEL_ERROR, e.getMessage());
            }
        });
    }
}
