/*
 * Builds the password settings list for the logged-in user and routes clicks to the password
 * pages. Two boot-password rows always appear, and their enabled state is read from the current
 * user's verify_passwd. A super user also gets two channel-lock rows, whose state comes from the
 * wardship manager. Clicking a row opens CommonActivity page 5 with a title picked from the row's
 * name, plus the row's strategyId.
 */
package com.melsadex.join.homed.stb.user.data.homed;

import android.util.Log;

import com.melsadex.join.homed.lib.data.account.User;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.user.CommonActivity;
import com.melsadex.join.homed.stb.user.basedata.SuperDataProviderFragment;
import com.melsadex.join.homed.stb.user.constants.Constants;
import com.melsadex.join.homed.stb.user.data.CommonDataProvider_0;
import com.melsadex.join.homed.stb.user.jx.view.user.channel.WardshipManagerInterface;

public class HomedPswDataProvider extends CommonDataProvider_0 {
    /**
     * Whether the boot password is on. It keeps its previous value (false at first) when no
     * current user is found in StbApp.sHome.
     */
    private boolean isUsePsw;

    @Override
    public void getCurrentContentList() {
        super.getCurrentContentList();
        currentContentList.clear();
        User mUser = null;
        if (StbApp.sHome != null) {
            if (StbApp.currentLogin != null) {
                String currentUserUName = StbApp.currentLogin.user_name;
                mUser = StbApp.sHome.findByUName(currentUserUName);
                if (mUser != null) {
                    // Only a verify_passwd of 1 counts as enabled; any other value shows 否.
                    if (mUser.verify_passwd == 1) {
                        isUsePsw = true;
                    } else {
                        isUsePsw = false;
                    }
                }
            }
        }


            ContentItem_0 item_01 = new ContentItem_0("启用开机密码", isUsePsw ? "是" : "否");
            item_01.strategyId = Constants.ROOT_PWD_SETTING;
            currentContentList.add(item_01);
            ContentItem_0 item_02 = new ContentItem_0("修改开机密码", "设置新的登录密码");
            item_02.strategyId = Constants.ROOT_PWD_SETTING;
            currentContentList.add(item_02);
                // Channel-lock rows appear only for a user whose is_super_user is 1.
                if (StbApp.currentLogin != null) {
                    if (StbApp.currentLogin.is_super_user == 1){
                        ContentItem_0 item_1 = new ContentItem_0("修改频道锁定密码", "设置新的加锁密码");
                        // Without a wardship manager the lock is shown as off.
                        boolean isChnlLocked = false;
                        WardshipManagerInterface wardshipManager = HomedDataManager.getWardshipManager();
                        if (wardshipManager != null) {
                            isChnlLocked = wardshipManager.isPwdEnable();
                            Log.d(TAG, "verify isChnlLocked :" + isChnlLocked);
                        }
                        ContentItem_0 item_2 = new ContentItem_0("启用频道锁定密码", isChnlLocked ? "是" : "否");
                        // Both channel rows carry one strategyId, as the two boot rows share
                        // theirs. clickRightMenu forwards it, and since both enable rows map to
                        // the same title, the strategyId is what tells them apart.
                        item_1.strategyId = Constants.CHANNEL_LOCKED_PWD_SETTING;
                        item_2.strategyId = Constants.CHANNEL_LOCKED_PWD_SETTING;
                        currentContentList.add(item_1);
                        currentContentList.add(item_2);
                    }
            }

        uiHandler.removeMessages(2);
        uiHandler.sendEmptyMessage(2);

    }

    @Override
    public void clickRightMenu(SuperDataProviderFragment.BaseContentItem baseContentItem) {
        super.clickRightMenu(baseContentItem);
        String name = null;
        String contentName = baseContentItem.contentName;
        // Example: 修改频道锁定密码 maps to 频道加锁 while 修改开机密码 maps to 原始密码. Any unmatched name also falls
        // back to 原始密码.
        if (contentName.equals("启用开机密码") || contentName.equals("启用频道锁定密码")) {
            name = "启用密码";
        } else if (contentName.equals("修改开机密码")) {
            name = "原始密码";
        } else if (contentName.equals("修改频道锁定密码")) {
            name = "频道加锁";
        }
        if (name == null) {
            name = "原始密码";
        }
        CommonActivity.startActivity(mActivity, 5, name,
                baseContentItem.strategyId);

    }

}
