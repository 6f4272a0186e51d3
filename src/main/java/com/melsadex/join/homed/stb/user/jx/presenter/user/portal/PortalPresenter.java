/*
 * Shows the available portals one per page, starting on the user's current portal, and switches
 * the user to the one on screen. setUserId loads the list and opens the matching page, and
 * setCurrentPage tracks which portal is shown. confirm first fetches that portal's styles. adjust
 * then posts the portal and its first style as the user's settings, after which the view signs in
 * again. mPosting blocks a second confirm until the post ends.
 */
package com.melsadex.join.homed.stb.user.jx.presenter.user.portal;

import cn.melsadex.android.net.http.RequestParams;

import com.melsadex.join.homed.lib.data.HomedAPI;
import com.melsadex.join.homed.lib.data.application.portal.RespPortalList;
import com.melsadex.join.homed.lib.data.application.portal.RespPortalStyleList;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.user.jx.BasePresenter;
import com.melsadex.join.homed.stb.user.jx.contract.user.portal.PortalContract;
import com.melsadex.join.homed.stb.user.network.Network;
import com.melsadex.join.homed.stb.user.network.OnResponseListener;
import com.melsadex.join.homed.stb.user.utils.ToastHelper;
import com.melsadex.join.protocol.a7.ServiceHelper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Lists the portals, one a page; confirming sets the page's portal (with its first style) as the user's and signs in
 * again.
 */
public class PortalPresenter extends BasePresenter<PortalContract.View> implements PortalContract.Presenter {
    /**
     * User whose portal is changed; sent in the adjust request.
     */
    private String mUserId;
    /**
     * Loaded portals; null until the list call succeeds, and setCurrentPage and confirm do nothing
     * before that.
     */
    private List<RespPortalList.Portal> mPortals;
    /**
     * Index of the portal on screen.
     */
    private int mPage;
    /**
     * True from confirm until the adjust post finishes, whether it succeeds or fails.
     */
    private boolean mPosting;

    @Override
    public void setUserId(String userId) {
        mUserId = userId;
        RequestParams params = HomedDataManager.getRequestParams();
        params.put("pageidx", "1");
        // One request of up to 60 portals; later pages are not fetched.
        params.put("pagenum", "60");
        ServiceHelper helper = Network.getServiceHelper();
        helper.setRootUrl(HomedAPI.APPLICATION_PORTAL_GET_LIST);
        helper.callServiceAsync(getContext(), params, RespPortalList.class, new ServiceHelper.ResponseHandlerT<RespPortalList>() {
            @Override
            public void onResponse(boolean success, RespPortalList result) {
                if (!success || result == null || !result.isSuccess() || result.list == null) {
                    return;
                }
                mPortals = result.list;
                int current = 0;
                // With no signed-in user, -1 is used as the id to look for.
                int portalId = StbApp.currentUser != null ? StbApp.currentUser.portal_id : -1;
                // The loop keeps the last match; with no match it stays on page 0.
                for (int i = 0; i < mPortals.size(); i++) {
                    if (mPortals.get(i).portal_id == portalId) {
                        current = i;
                    }
                }
                getView().showPortalPager(mPortals, current);
                // The view is given the start page, and then the name and arrows are set for it.
                setCurrentPage(current);
            }
        });
    }

    @Override
    public void setCurrentPage(int page) {
        // Out-of-range pages are ignored, so an overshoot from the pager cannot move mPage.
        if (mPortals == null || page < 0 || page >= mPortals.size()) {
            return;
        }
        mPage = page;
        getView().showPortalName(mPortals.get(page).portal_name);
        // Each arrow shows only when there is a neighbour on that side: with three portals, page 0
        // gives (false, true) and page 2 gives (true, false).
        getView().showArrow(page > 0, page < mPortals.size() - 1);
    }

    @Override
    public void confirm() {
        if (mPortals == null || mPortals.isEmpty() || mPosting) {
            return;
        }
        mPosting = true;
        // The portal id is captured now, so paging during the request does not change which portal
        // is saved.
        final int portalId = mPortals.get(mPage).portal_id;
        RequestParams params = HomedDataManager.getRequestParams();
        params.put("portalid", String.valueOf(portalId));
        params.put("pageidx", "1");
        params.put("pagenum", "100");
        ServiceHelper helper = Network.getServiceHelper();
        helper.setRootUrl(HomedAPI.APPLICATION_PORTALSTYLE_GET_LIST);
        helper.callServiceAsync(getContext(), params, RespPortalStyleList.class, new ServiceHelper.ResponseHandlerT<RespPortalStyleList>() {
            @Override
            public void onResponse(boolean success, RespPortalStyleList result) {
                // Only the first style is used; with no styles or a failed call, styleId stays
                // null and the portal is still saved.
                Integer styleId = success && result != null && result.style_list != null && !result.style_list.isEmpty()
                        ? result.style_list.get(0).style_id : null;
                adjust(portalId, styleId);
            }
        });
    }

    private void adjust(int portalId, Integer styleId) {
        JSONObject params = new JSONObject();
        try {
            params.put("accesstoken", HomedDataManager.getToken());
            params.put("userid", mUserId);
            params.put("portalid", portalId);
            // styleid is left out when no style was found.
            if (styleId != null) {
                params.put("styleid", styleId);
            }
        } catch (JSONException e) {
            // mPosting is reset on every way out, or confirm would stay blocked.
            mPosting = false;
            return;
        }
        Network.post(getContext(), HomedAPI.ACCOUNT_USER_ADJUST_INFO, params, new OnResponseListener() {
            @Override
            public void onSuccess() {
                mPosting = false;
                // After a successful change, the view is asked to sign in again.
                getView().relogin();
            }

            @Override
            public void onFailed(Exception e) {
                mPosting = false;
                getView().showTips(ToastHelper.ToastLevel.TOAST_LEVEL_ERROR, "portal更换失败");
            }
        });
    }
}
