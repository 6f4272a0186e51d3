/*
 * Shows which home the selected user belongs to. The user comes from the parent menu, which must
 * be a HomedMenuUserInfo. Only the name of the first entry in the user's home list is shown.
 * Editing does not change anything; it only shows a toast.
 */
package com.melsadex.join.homed.stb.user.data.homed;

import com.melsadex.join.homed.lib.data.account.User;
import com.melsadex.join.homed.stb.domain.MenuLabel;
import com.melsadex.join.homed.stb.user.data.CommonDataProvider_2;
import com.melsadex.join.homed.stb.user.data.menu.HomedMenuUserInfo;
import com.melsadex.join.homed.stb.user.utils.ToastHelper;
import com.melsadex.join.ui.user.R;

import java.util.List;

public class HomedHomeLinkDataProvider extends CommonDataProvider_2 {
    private List<MenuLabel> mMenuList;

    private User mUser;

    @Override
    public void getCurrentContentList() {
        super.getCurrentContentList();

        // With no parent or no user, nothing is added and no refresh message is sent.
        if (parentData != null) {
            mUser = ((HomedMenuUserInfo) parentData).user;
            if (mUser != null) {
                currentContentList.add(new ContentItem_2("关联家庭",
                        mUser.home_list.get(0).home_name, false));
                uiHandler.removeMessages(2);
                uiHandler.sendEmptyMessage(2);
            }
        }
    }

    @Override
    public void modify(String value, String nameId) {
        // The entered value is not used. The user only sees a success-level toast built from a
        // string resource.
        super.modify(value, nameId);

        ToastHelper.showToast(mActivity, ToastHelper.ToastLevel.TOAST_LEVEL_SUCCESS,
                mActivity.getString(R.string.user_tips_interface_developing));
    }
}
