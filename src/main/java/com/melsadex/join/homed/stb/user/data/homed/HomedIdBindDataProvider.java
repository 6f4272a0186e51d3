/*
 * Shows one row for each external account type in ACCOUNTS, each marked bound or unbound.
 * getCurrentContentList asks for the user's info asynchronously. Only a successful reply with a
 * non-null user and ret 0 rebuilds the rows and posts message 2; any other reply leaves the
 * earlier rows as they were. isBound scans the user's bind list for an entry of the given type.
 */
package com.melsadex.join.homed.stb.user.data.homed;

import com.melsadex.join.homed.lib.data.HomedAPI;
import com.melsadex.join.homed.lib.data.account.User;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.user.data.CommonDataProvider_0;
import com.melsadex.join.homed.stb.user.network.Network;
import com.melsadex.join.protocol.a7.ServiceHelper;

/**
 * 账号绑定: whether the user's account is bound to a QQ, WeChat or Weibo account (the user's bind list, types 1 to 3).
 */
public class HomedIdBindDataProvider extends CommonDataProvider_0 {
    static final String[] ACCOUNTS = {"QQ", "微信", "微博"};

    @Override
    public void getCurrentContentList() {
        super.getCurrentContentList();
        hasPic = false;
        ServiceHelper helper = Network.getServiceHelper();
        helper.setRootUrl(HomedAPI.ACCOUNT_USER_GET_INFO);
        helper.callServiceAsync(mActivity, HomedDataManager.getRequestParams(), User.class, new ServiceHelper.ResponseHandlerT<User>() {
            @Override
            public void onResponse(boolean success, User user) {
                if (success && user != null && user.ret == 0) {
                    currentContentList.clear();
                    for (int i = 0; i < ACCOUNTS.length; i++) {
                        // Row i is looked up as bind type i + 1, so "QQ" checks type 1, "微信" type
                        // 2 and "微博" type 3. The order of ACCOUNTS therefore fixes the type each
                        // row reads.
                        currentContentList.add(new ContentItem_0(ACCOUNTS[i], isBound(user, i + 1) ? "已绑定" : "未绑定"));
                    }
                    uiHandler.removeMessages(2);
                    uiHandler.sendEmptyMessage(2);
                }
            }
        });
    }

    static boolean isBound(User user, int type) {
        // A null bind list counts as unbound for every type. The first match returns true, so
        // duplicate entries of one type change nothing.
        if (user.bindlist != null) {
            for (User.AccountBinding binding : user.bindlist) {
                if (binding.type == type) {
                    return true;
                }
            }
        }
        return false;
    }
}
