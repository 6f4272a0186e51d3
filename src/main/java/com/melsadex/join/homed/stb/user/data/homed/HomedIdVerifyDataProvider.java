/*
 * Shows one child-lock row whose value is 开启 when the cached state in AccountAdminManager has a
 * non-zero mode, and toggles the lock on click. Turning the lock on sends mode 2 at once. Turning
 * it off first runs the child-lock password check and sends mode 0 only if the check passes. After
 * the server accepts a change, the row is rebuilt by reading the state again; a rejected change
 * shows a 设置失败 toast.
 */
package com.melsadex.join.homed.stb.user.data.homed;

import com.melsadex.join.homed.lib.data.BaseResponse;
import com.melsadex.join.homed.stb.account.admin.AccountAdminManager;
import com.melsadex.join.homed.stb.user.data.CommonDataProvider_0;
import com.melsadex.join.homed.stb.user.utils.ToastHelper;
import com.melsadex.join.protocol.a7.ServiceHelper;

/**
 * 童锁开关: turns the child lock (child mode 2) on, or, after the child-lock password, off.
 */
public class HomedIdVerifyDataProvider extends CommonDataProvider_0 {

    @Override
    public void getCurrentContentList() {
        super.getCurrentContentList();
        hasPic = false;
        currentContentList.clear();
        currentContentList.add(new ContentItem_0("童锁开关", isLocked() ? "开启" : "关闭"));
        // Drops any queued message 2 before posting one, so back-to-back refreshes leave a single
        // pending message for the UI handler.
        uiHandler.removeMessages(2);
        uiHandler.sendEmptyMessage(2);
    }

    @Override
    public void clickRightMenu(BaseContentItem baseContentItem) {
        super.clickRightMenu(baseContentItem);
        // With the lock off, turning it on needs no password.
        if (!isLocked()) {
            setMode(2);
            return;
        }
        // Turning the lock off needs the password.
        AccountAdminManager.get().verifyChildLockOffPwd(2, new AccountAdminManager.VerifyResult() {
            @Override
            public void onVerifyResult(boolean result) {
                // A false result leaves the mode as it was and shows no toast.
                if (result) {
                    setMode(0);
                }
            }
        });
    }

    private void setMode(int mode) {
        AccountAdminManager.get().setMode(mode, null, new ServiceHelper.ResponseHandlerT<BaseResponse>() {
            @Override
            public void onResponse(boolean success, BaseResponse response) {
                // A null response counts as a failure, the same as a response that is not
                // successful.
                if (response != null && response.isSuccess()) {
                    getCurrentContentList();
                } else {
                    ToastHelper.showToast(mActivity, ToastHelper.ToastLevel.TOAST_LEVEL_ERROR, "设置失败");
                }
            }
        });
    }

    private boolean isLocked() {
        // A null state reads as unlocked, so the row shows 关闭 and a click tries to set mode 2.
        return AccountAdminManager.get().getState() != null && AccountAdminManager.get().getState().mode != 0;
    }
}
