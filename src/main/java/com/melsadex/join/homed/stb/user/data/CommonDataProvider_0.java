/*
 * Gives the name/value list pages a shared base: a row type that can carry a drawable on each side
 * of its value, and a lifecycle that reloads the page. On each resume it clears the callbacks of
 * its own sHelper and then asks the subclass for the menu list and then the content list, so the
 * page is fetched again whenever it comes back into view.
 */
package com.melsadex.join.homed.stb.user.data;

import android.graphics.drawable.Drawable;

import com.melsadex.join.homed.stb.user.basedata.SuperDataProviderFragment;
import com.melsadex.join.protocol.a7.ServiceHelper;

/**
 * Base of the name/value list pages (card CommonFragment_0).
 */
public class CommonDataProvider_0 extends SuperDataProviderFragment {
    protected ServiceHelper sHelper = ServiceHelper.createOneHelper();

    public static class ContentItem_0 extends BaseContentItem {
        /** Drawables beside the value. */
        public Drawable left;
        public Drawable right;

        public ContentItem_0() {
        }

        /**
         * The one name fills both contentName and contentTitleName. The left and right drawables
         * stay null until a caller sets them.
         */
        public ContentItem_0(String name, String value) {
            this.contentName = name;
            this.contentTitleName = name;
            this.contentValueOne = value;
        }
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
