/*
 * Lets the user pick a portal and applies it to their account. The portal list is fetched once,
 * cached in mPortals and handed to the UI as one ContentItem_12. Choosing a portal runs
 * switch_portal, then getStyleList when no styles are cached for that portal, then adjustInfo,
 * then relogin, which signs the same user in again and opens the home screen. The shared onPost
 * flag drops a second switch while one is in flight, and each step that ends the flow clears it.
 * Both fetches set the shared service helper's root URL just before their async call.
 */
package com.melsadex.join.homed.stb.user.data.homed;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import cn.melsadex.android.net.http.RequestParams;

import com.melsadex.join.homed.lib.data.HomedAPI;
import com.melsadex.join.homed.lib.data.HomedConf;
import com.melsadex.join.homed.lib.data.application.portal.RespPortalList;
import com.melsadex.join.homed.lib.data.application.portal.RespPortalStyleList;
import com.melsadex.join.homed.stb.EntryRouter;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.user.data.CommonDataProvider_12;
import com.melsadex.join.homed.stb.user.network.Network;
import com.melsadex.join.homed.stb.user.network.OnResponseListener;
import com.melsadex.join.homed.stb.user.utils.ToastHelper;
import com.melsadex.join.protocol.a7.ServiceHelper;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class HomedPortalDataProvider extends CommonDataProvider_12 {

    private static final String TAG = HomedPortalDataProvider.class.getSimpleName();

    /**
     * Portals from the last successful list fetch. It is null until then, and
     * getCurrentContentList uses it as a cache instead of fetching again.
     */
    public List<RespPortalList.Portal> mPortals;
    /**
     * Styles from the most recent style fetch, replaced wholesale each time; this class reads only
     * element 0.
     */
    public List<RespPortalStyleList.PortalStyle> mStyleList;
    /** The portal whose styles mStyleList holds. */
    private int mStylePortalId;

    @Override
    public void getCurrentContentList() {
        super.getCurrentContentList();
        // With portals cached, the item is rebuilt from them at once; otherwise the fetch's
        // callback adds it later.
        if (mPortals != null) {
            ContentItem_12 item_12 = new ContentItem_12(mPortals, true);
            currentContentList.add(item_12);
            // Dropping any queued message 2 before sending one means several quick updates cause
            // one handler run, not one per update.
            uiHandler.removeMessages(2);
            uiHandler.sendEmptyMessage(2);
        } else {
            getPortalList();
        }

    }

    @Override
    public void getCurrentMenuList() {
        super.getCurrentMenuList();
        Log.d(TAG, "getCurrentMenuList: ");
    }

    @Override
    public void switch_portal(RespPortalList.Portal current_focused_portal) {
        // A switch already in progress makes this call a no-op. onPost stays true until adjustInfo
        // or getStyleList reports back, or the JSON build fails.
        if (onPost) {
            Log.d(TAG, "操作太快了?");
            return;
        } else {
            Log.d(TAG, "going to switch data");
            onPost = true;
        }
        int portalId = current_focused_portal.portal_id;
        // The first style cached for this portal is used. With none cached for it, they are
        // fetched for this portal first, and that callback calls adjustInfo.
        if (mStyleList != null && mStyleList.size() > 0 && mStylePortalId == portalId) {
            adjustInfo(portalId, mStyleList.get(0).style_id);
        } else {
            getStyleList(portalId);
        }
    }

    /**
     * Posts the chosen portal and style for the current user as JSON. Either id may be null and is
     * then left out; for example adjustInfo(3, null) sends accesstoken, userid and portalid only.
     */
    public void adjustInfo(final Integer portalId, Integer style_id) {
        String url = HomedAPI.ACCOUNT_USER_ADJUST_INFO;
        JSONObject params = new JSONObject();

        Log.d(TAG, "adjustInfo");
        try {
            params.put("accesstoken", HomedDataManager.getToken());
            params.put("userid", String.valueOf(HomedDataManager.getUserId()));
            if (portalId != null)
                params.put("portalid", portalId);
            if (style_id != null)
                params.put("styleid", style_id);

            Network.post(mActivity, url, params, new OnResponseListener() {

                @Override
                public void onSuccess() {
                    Log.d(TAG, "adjustInfo success");
                    onPost = false;
                    Log.d(TAG, "user id:" + HomedDataManager.getUserId());
                    // Relogin is skipped when the user id's string form is empty.
                    if (TextUtils.isEmpty(String.valueOf(HomedDataManager.getUserId())))
                        return;
                    Log.d(TAG, "relogin");
                    relogin();

                }

                @Override
                public void onFailed(Exception e) {
                    onPost = false;
                    Log.d(TAG, "adjustInfo failed");
                }
            });

        } catch (JSONException e) {
            // No request was sent, so no callback will run; onPost has to be cleared here or later
            // switches would be refused.
            e.printStackTrace();
            onPost = false;
            ToastHelper.showToast(mActivity, ToastHelper.ToastLevel.TOAST_LEVEL_ERROR, "portal更换失败");
        }

    }

    /**
     * Waits 300 ms on the UI handler, then switches to the current login's user name again and
     * opens the activity EntryRouter.getRealHome returns.
     */
    private void relogin() {
        // 重新登录
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                StbApp.sApp.switchUser(StbApp.currentLogin.user_name, null);
                // 跳到首页
                Intent home = EntryRouter.getRealHome();
                startActivity(home);
            }
        }, 300);
    }

    /**
     * Fetches up to 100 styles of one portal, page 1 only. On success it caches them with their
     * portal id and applies the first one through adjustInfo.
     */
    public void getStyleList(final int portalId) {
        Log.d(TAG, "getStyleList");
        RequestParams params = new RequestParams();
        params.put("accesstoken", HomedDataManager.getToken());
        params.put("portalid", String.valueOf(portalId));
        params.put("pageidx", "1");
        params.put("pagenum", "100");
        String url = HomedConf.HOST_SLAVE + "/application/portalstyle/get_list";
        // setRootUrl changes the shared helper, so it must run right before the call that depends
        // on it.
        Network.getServiceHelper().setRootUrl(url);
        Network.getServiceHelper().callServiceAsync(
                mActivity, params, RespPortalStyleList.class,
                new ServiceHelper.ResponseHandlerT<RespPortalStyleList>() {

                    @Override
                    public void onResponse(boolean success, RespPortalStyleList result) {
                        if (success) {
                            Log.d(TAG, "11111111");
                            if (result != null && result.isSuccess()) {
                                Log.d(TAG, "222222");
                                mStyleList = result.style_list;
                                mStylePortalId = portalId;
                                onPost = false;
                                // An empty style list ends the switch here without adjusting
                                // anything; onPost is already clear.
                                if (mStyleList != null && mStyleList.size() > 0) {
                                    Log.d(TAG, "3333333");
                                    adjustInfo(portalId, mStyleList.get(0).style_id);
                                }
                            }
                        }

                        // Covers transport failure, a null body and a server-side failure alike,
                        // so a failed fetch never leaves onPost set.
                        if (!success || result == null || !result.isSuccess()) {
                            onPost = false;
                        }
                        // Posted in every outcome, so the UI refreshes whether or not styles
                        // arrived.
                        uiHandler.removeMessages(2);
                        uiHandler.sendEmptyMessage(2);
                    }
                });

    }

    /**
     * Fetches the first 60 portals. Only a successful response with a non-null list fills mPortals
     * and adds the item, but message 2 is sent either way.
     */
    private void getPortalList() {
        RequestParams params = new RequestParams();
        params.put("accesstoken", HomedDataManager.getToken());
        params.put("pageidx", "1");
        params.put("pagenum", "60");
        String url = HomedConf.HOST_SLAVE + "/application/portal/get_list";
        Network.getServiceHelper().setRootUrl(url);
        Network.getServiceHelper().callServiceAsync(
                mActivity, params, RespPortalList.class,
                new ServiceHelper.ResponseHandlerT<RespPortalList>() {

                    @Override
                    public void onResponse(boolean success, RespPortalList result) {
                        if (success) {
                            if (result != null && result.isSuccess() && result.list != null) {
                                mPortals = result.list;
                                ContentItem_12 item_12 = new ContentItem_12(mPortals, true);
                                currentContentList.add(item_12);
                            }
                        }

                        uiHandler.removeMessages(2);
                        uiHandler.sendEmptyMessage(2);
                    }
                });
    }
}
