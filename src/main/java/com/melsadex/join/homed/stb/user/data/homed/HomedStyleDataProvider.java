/*
 * Reuses the portal card flow of HomedPortalDataProvider to pick a style. It requests the styles
 * of the current login's portal and wraps each one as a Portal so that ContentItem_12 can show it.
 * A choice arrives through switch_portal, which sends the style id through the inherited
 * adjustInfo. The inherited onPost flag makes a second choice return early while one is pending.
 */
package com.melsadex.join.homed.stb.user.data.homed;

import cn.melsadex.android.net.http.RequestParams;

import com.melsadex.join.homed.lib.data.HomedAPI;
import com.melsadex.join.homed.lib.data.application.portal.RespPortalList;
import com.melsadex.join.homed.lib.data.application.portal.RespPortalStyleList;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.user.network.Network;
import com.melsadex.join.protocol.a7.ServiceHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 风格选择: the styles of the user's portal, shown as the portal card (CommonFragment_12) shows portals; the chosen
 * one becomes the user's style, then the user signs in again (as a portal switch does).
 */
public class HomedStyleDataProvider extends HomedPortalDataProvider {

    @Override
    public void getCurrentContentList() {
        // super is not called here, so only the style request below fills the list.
        RequestParams params = HomedDataManager.getRequestParams();
        params.put("portalid", String.valueOf(StbApp.currentLogin.portal_id));
        params.put("pageidx", "1");
        // A single page of up to 100 styles is requested; any further styles are not shown.
        params.put("pagenum", "100");
        ServiceHelper helper = Network.getServiceHelper();
        helper.setRootUrl(HomedAPI.APPLICATION_PORTALSTYLE_GET_LIST);
        helper.callServiceAsync(mActivity, params, RespPortalStyleList.class, new ServiceHelper.ResponseHandlerT<RespPortalStyleList>() {
            @Override
            public void onResponse(boolean success, RespPortalStyleList result) {
                // The list is cleared before the reply is checked, so a failed or empty reply
                // still posts a refresh, with no card.
                currentContentList.clear();
                if (success && result != null && result.isSuccess() && result.style_list != null && !result.style_list.isEmpty()) {
                    List<RespPortalList.Portal> styles = new ArrayList<>();
                    for (RespPortalStyleList.PortalStyle style : result.style_list) {
                        RespPortalList.Portal item = new RespPortalList.Portal();
                        // The style id is stored in portal_id, which switch_portal reads back.
                        item.portal_id = style.style_id;
                        item.portal_name = style.style_name;
                        item.thumb_url = style.thumb_url;
                        styles.add(item);
                    }
                    currentContentList.add(new ContentItem_12(styles, true));
                }
                uiHandler.removeMessages(2);
                uiHandler.sendEmptyMessage(2);
            }
        });
    }

    /**
     * The chosen style (its id is in portal_id).
     */
    @Override
    public void switch_portal(RespPortalList.Portal style) {
        if (onPost) {
            return;
        }
        // The flag is set before the call, so a second click made during the request returns at
        // the check above.
        onPost = true;
        adjustInfo(null, style.portal_id);
    }
}
