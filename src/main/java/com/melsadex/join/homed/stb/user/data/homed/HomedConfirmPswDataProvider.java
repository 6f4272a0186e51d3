/*
 * Handles the last step of changing the child-lock password: it collects the confirmation entry
 * and submits the change. On resume it reads the old and new passwords that the sibling providers
 * stored under keys 1036 and 1037 in parentData.dataMap, so those pages must have been filled in
 * first. modify checks the inputs in order and sends the change request only when every check
 * passes. On success it goes to the real home screen.
 */
package com.melsadex.join.homed.stb.user.data.homed;

import android.content.Intent;
import android.text.TextUtils;

import com.melsadex.join.homed.lib.data.BaseResponse;
import com.melsadex.join.homed.stb.EntryRouter;
import com.melsadex.join.homed.stb.account.admin.AccountAdminManager;
import com.melsadex.join.homed.stb.domain.MenuLabel;
import com.melsadex.join.homed.stb.user.basedata.SuperDataProviderFragment;
import com.melsadex.join.homed.stb.user.data.CommonDataProvider_3;
import com.melsadex.join.protocol.a7.ServiceHelper;
import com.melsadex.join.topway.homed.live.Messager;

import java.util.ArrayList;
import java.util.List;

public class HomedConfirmPswDataProvider extends CommonDataProvider_3 {
    /**
     * Copied from the original-password provider in onResume, not typed on this page.
     */
    String old_psw;
    /**
     * Copied from the new-password provider in onResume and compared with the confirmation entry.
     */
    String new_psw;
    private List<MenuLabel> mMenuList;

    @Override
    public void getCurrentMenuList() {
        if (mMenuList == null) {
            mMenuList = new ArrayList<>();
        }
        mMenuList.clear();

        // The menu is replaced by the list from the inherited generatePswSetMenu, so the list
        // cleared above is not the one that is used.
        mMenuList = generatePswSetMenu();

        currentMenuItemList.clear();
        for (MenuLabel menulabel : mMenuList) {
            SuperDataProviderFragment.BaseUserMenuItem item = new SuperDataProviderFragment.BaseUserMenuItem(menulabel);
            // Every password-step menu item carries the same page title.
            item.topTitleName = "儿童锁设置";
            currentMenuItemList.add(item);
        }

        uiHandler.removeMessages(1);
        uiHandler.sendEmptyMessage(1);
    }

    @Override
    public void getCurrentContentList() {
        super.getCurrentContentList();
        currentContentList.clear();
        // The single row is a confirmation input limited to 6 characters.
        currentContentList.add(new ContentItem_3("确认密码", "", 4).maxValue(6));

        uiHandler.removeMessages(2);
        uiHandler.sendEmptyMessage(2);

    }

    @Override
    public void onResume() {
        super.onResume();

        // Keys 1036 and 1037 are the same ids the password menu gives to the original and new
        // password steps.
        if (parentData.dataMap.get(1036) != null) {
            old_psw = ((HomedOriginPswDataProvider) parentData.dataMap.get(1036)).old_psw;
        }
        if (parentData.dataMap.get(1037) != null) {
            new_psw = ((HomedNewPswDataProvider) parentData.dataMap.get(1037)).new_psw;
        }
    }

    private void gotoHome() {
        // 跳转首页
        Intent home=EntryRouter.getRealHome();
        startActivity(home);
    }

    @Override
    public void modify(String value, String nameId) {
        super.modify(value, nameId);
        // Checks run in a fixed order, so only the first failing rule shows a message. A missing
        // old password is reported before any problem with the new one.
        if (TextUtils.isEmpty(old_psw)) {
            Messager.show("请输入原始密码", 3000);
            return;
        }
        // value is the confirmation entry and must match new_psw, which the request sends.
        if (TextUtils.isEmpty(value) || TextUtils.isEmpty(new_psw)) {
            Messager.show("请输入新密码", 3000);
            return;
        }
        if (!value.equals(new_psw)) {
            Messager.show("两次输入的密码不一致", 3000);
            return;
        }
        // Stops a change that would set the same password again, before any request is sent.
        if (old_psw.equals(new_psw)) {
            Messager.show("初始密码不能与新密码相同！", 4000);
            return;
        }
        // The arguments are the new password first and the old one second. Type 1 is the same type
        // used when the default parent password is set.
        AccountAdminManager.get().pwd(1, new_psw, old_psw, null, new ServiceHelper.ResponseHandlerT<BaseResponse>() {
            @Override
            public void onResponse(boolean success, BaseResponse result) {
                if (result != null && result.isSuccess()) {
                    Messager.show("密码修改成功", 3000);
                    gotoHome();
                }else{
                    Messager.show("密码修改失败", 3000);
                }
            }
        });
    }
}
