/*
 * Base of the pages that list home members, each with a bind toggle. ContentItem_15 copies a
 * User's name and id. A click on a member row calls bindOrUnbind and then reloads the content
 * list, so the new state is redrawn. Here isBinded always answers false and bindOrUnbind does
 * nothing, so subclasses supply both. Resume clears sHelper's callbacks and reloads both lists.
 */
package com.melsadex.join.homed.stb.user.data;

import android.app.Activity;

import com.melsadex.join.homed.lib.data.account.User;

import com.melsadex.join.homed.stb.user.basedata.SuperDataProviderFragment;
import com.melsadex.join.protocol.a7.ServiceHelper;

/**
 * Base of the pages that bind something to each member of the home.
 */
public class CommonDataProvider_15 extends SuperDataProviderFragment {
    protected ServiceHelper sHelper = ServiceHelper.createOneHelper();

    public static class ContentItem_15 extends BaseContentItem {
        public String user_name;
        public long user_id;
        public User user;

        public ContentItem_15(User user) {
            this.user = user;
            this.user_name = user.user_name;
            this.user_id = user.user_id;
            // The nick name is shown when set, otherwise the account name. A user with nick_name
            // null is listed by user_name.
            this.contentName = user.nick_name != null ? user.nick_name : user.user_name;
        }
    }

    public boolean isBinded(ContentItem_15 item) {
        return false;
    }

    public void bindOrUnbind(ContentItem_15 item, Activity activity) {
    }

    @Override
    public void clickRightMenu(BaseContentItem baseContentItem) {
        // Rows of any other type are ignored and cause no reload.
        if (baseContentItem instanceof ContentItem_15) {
            bindOrUnbind((ContentItem_15) baseContentItem, mActivity);
            getCurrentContentList();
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
