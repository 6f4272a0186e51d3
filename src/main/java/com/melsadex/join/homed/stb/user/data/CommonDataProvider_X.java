/*
 * Supplies data for a page whose ContentItemX entries carry a ready-made View rather than text
 * values. Its ServiceHelper is protected, so subclasses can use it. The callback handler is
 * cleared on resume, before the menu and content lists are requested, and again on destroy.
 */
package com.melsadex.join.homed.stb.user.data;

import android.os.Bundle;
import android.view.View;

import com.melsadex.join.homed.stb.user.basedata.SuperDataProviderFragment;
import com.melsadex.join.protocol.a7.ServiceHelper;

public class CommonDataProvider_X extends SuperDataProviderFragment{
    protected ServiceHelper sHelper = ServiceHelper.createOneHelper();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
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

    public static class ContentItemX extends BaseContentItem {
        public View itemView;
    }
}
