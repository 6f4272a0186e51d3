/*
 * Base of the meal-hall providers. It holds mMenuList, the meal labels a subclass builds its menu
 * from. On each resume it clears sHelper's callbacks and reloads the menu list, then the content
 * list.
 */
package com.melsadex.join.homed.stb.user.data;

import com.melsadex.join.homed.stb.domain.MenuLabel;

import java.util.List;

import com.melsadex.join.homed.stb.user.basedata.SuperDataProviderFragment;
import com.melsadex.join.protocol.a7.ServiceHelper;

/**
 * Base of the meal-hall pages: a menu of meal labels.
 */
public class CommonDataProvider_19 extends SuperDataProviderFragment {
    protected ServiceHelper sHelper = ServiceHelper.createOneHelper();

    /**
     * Stays null until a subclass fills it.
     */
    protected List<MenuLabel> mMenuList;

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
