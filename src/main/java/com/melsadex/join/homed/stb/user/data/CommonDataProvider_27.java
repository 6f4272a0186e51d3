/*
 * Base of the scan-code login provider, holding only a ServiceHelper. It clears that helper's
 * callbacks on destroy and on every resume, and a resume then reloads the menu list and then the
 * content list.
 */
package com.melsadex.join.homed.stb.user.data;


import com.melsadex.join.homed.stb.user.basedata.SuperDataProviderFragment;
import com.melsadex.join.protocol.a7.ServiceHelper;

/**
 * Base of the scan-code login page.
 */
public class CommonDataProvider_27 extends SuperDataProviderFragment {
    protected ServiceHelper sHelper = ServiceHelper.createOneHelper();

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
