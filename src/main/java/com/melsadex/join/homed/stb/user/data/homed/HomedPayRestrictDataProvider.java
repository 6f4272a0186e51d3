/*
 * Shows one 支付设置 row and toggles the pay restriction kept in the cached state of
 * AccountAdminManager. The row reads 开启 only while the lock mode is non-zero and the switch of the
 * first expense limit is non-zero. A click with the lock off shows a warning. With the restriction
 * off, a click sends switch 1 at once; with it on, a click asks for the child-lock password and
 * sends switch 0 only if the check passes. Each accepted change rebuilds the row by reading the
 * state again.
 */
package com.melsadex.join.homed.stb.user.data.homed;

import com.melsadex.join.homed.lib.data.BaseResponse;
import com.melsadex.join.homed.lib.data.account.admin.RespRestrict;
import com.melsadex.join.homed.stb.account.admin.AccountAdminManager;
import com.melsadex.join.homed.stb.user.data.CommonDataProvider_0;
import com.melsadex.join.homed.stb.user.utils.ToastHelper;
import com.melsadex.join.protocol.a7.ServiceHelper;

import java.util.ArrayList;

/**
 * 支付设置 of the child lock: whether paying is restricted (expense limit of type 1). Lifting it needs the
 * child-lock password; it can be set only while the lock is on.
 */
public class HomedPayRestrictDataProvider extends CommonDataProvider_0 {

    @Override
    public void getCurrentContentList() {
        super.getCurrentContentList();
        hasPic = false;
        currentContentList.clear();
        // isLocked is checked first, so isRestricted is reached only when the state is non-null.
        currentContentList.add(new ContentItem_0("支付设置", isLocked() && isRestricted() ? "开启" : "关闭"));
        uiHandler.removeMessages(2);
        uiHandler.sendEmptyMessage(2);
    }

    @Override
    public void clickRightMenu(BaseContentItem baseContentItem) {
        super.clickRightMenu(baseContentItem);
        // clickRightMenu keeps the same order: the lock check comes before isRestricted reads the
        // state.
        if (!isLocked()) {
            ToastHelper.showToast(mActivity, ToastHelper.ToastLevel.TOAST_LEVEL_WARNING, "请先开启童锁");
            return;
        }
        if (!isRestricted()) {
            setRestricted(true);
            return;
        }
        AccountAdminManager.get().verifyChildLockOffPwd(2, new AccountAdminManager.VerifyResult() {
            @Override
            public void onVerifyResult(boolean result) {
                if (result) {
                    setRestricted(false);
                }
            }
        });
    }

    private void setRestricted(boolean restricted) {
        // The request carries a single expense limit of type 1, with switch 1 to restrict paying
        // and 0 to lift the restriction.
        RespRestrict.RequestPayLimit param = new RespRestrict.RequestPayLimit();
        RespRestrict.ExpenseLimit limit = new RespRestrict.ExpenseLimit();
        limit.type = 1;
        limit._switch = restricted ? 1 : 0;
        param.expenselimit = new ArrayList<>();
        param.expenselimit.add(limit);
        AccountAdminManager.get().payLimit(param, new ServiceHelper.ResponseHandlerT<BaseResponse>() {
            @Override
            public void onResponse(boolean success, BaseResponse response) {
                if (response != null && response.isSuccess()) {
                    getCurrentContentList();
                } else {
                    ToastHelper.showToast(mActivity, ToastHelper.ToastLevel.TOAST_LEVEL_ERROR, "设置失败");
                }
            }
        });
    }

    private boolean isLocked() {
        RespRestrict restrict = AccountAdminManager.get().getState();
        return restrict != null && restrict.mode != 0;
    }

    private boolean isRestricted() {
        RespRestrict restrict = AccountAdminManager.get().getState();
        // Only the first entry of expense_limit is read; a null or empty list means unrestricted.
        return restrict.expense_limit != null && restrict.expense_limit.size() > 0 && restrict.expense_limit.get(0)._switch != 0;
    }
}
