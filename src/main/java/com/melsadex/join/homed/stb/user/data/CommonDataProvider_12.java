/*
 * Base of the providers behind the portal and bought-film grids. Its row type, ContentItem_12,
 * carries a map of named lists and a flag that says whether the top picture shows. switch_portal
 * does nothing here and is the hook a subclass overrides when the user chooses a portal. On resume
 * the provider clears sHelper's callbacks and reloads the menu list, then the content list.
 */
package com.melsadex.join.homed.stb.user.data;

import com.melsadex.join.homed.lib.data.application.portal.RespPortalList;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.melsadex.join.homed.stb.user.basedata.SuperDataProviderFragment;
import com.melsadex.join.protocol.a7.ServiceHelper;

/**
 * Base of the portal and bought-film grids (card CommonFragment_12): the first item's data_map holds "portal" or
 * "singleFilms".
 */
public class CommonDataProvider_12 extends SuperDataProviderFragment {
    protected ServiceHelper sHelper = ServiceHelper.createOneHelper();

    public static class ContentItem_12 extends BaseContentItem {
        public Map<String, Object> data_map = new HashMap<>();
        public boolean showTopPic;

        public ContentItem_12(List<RespPortalList.Portal> portals, boolean showTopPic) {
            // Only the "portal" key is filled here. The map starts out empty, so a grid of bought
            // films must put its own entry into data_map.
            data_map.put("portal", portals);
            this.showTopPic = showTopPic;
        }
    }

    /**
     * The user chose portal.
     */
    public void switch_portal(RespPortalList.Portal portal) {
    }

    @Override
    public void onDestroy() {
        sHelper.clearCallbackHandler();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        sHelper.clearCallbackHandler();
        getCurrentMenuList();
        getCurrentContentList();
    }
}
