/*
 * Builds the child-lock settings page shown in the right-hand content pane. Each content rebuild
 * re-reads the restriction state from AccountAdminManager, turns it into text rows, and makes sure
 * a parent password exists before the page is redrawn. The lock switch, time lock and payment rows
 * all come from the same restriction object, so a row's value text is only as current as the
 * moment the list was last rebuilt. Clicking any row opens CommonActivity with that row's name.
 */
package com.melsadex.join.homed.stb.user.data.homed;

import android.text.TextUtils;
import android.util.Log;

import com.melsadex.join.homed.lib.data.BaseResponse;
import com.melsadex.join.homed.lib.data.account.admin.RespRestrict;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.account.admin.AccountAdminManager;
import com.melsadex.join.homed.stb.user.CommonActivity;
import com.melsadex.join.homed.stb.user.basedata.SuperDataProviderFragment;
import com.melsadex.join.homed.stb.user.data.CommonDataProvider_0;
import com.melsadex.join.homed.stb.util.SharedPreferencesManager;
import com.melsadex.join.protocol.a7.ServiceHelper;
import com.melsadex.join.topway.homed.live.Messager;

public class HomedChildLockDataProvider extends CommonDataProvider_0 {
    @Override
    public void getCurrentMenuList() {
        super.getCurrentMenuList();
    }

    @Override
    public void getCurrentContentList() {
        super.getCurrentContentList();
        // The rows are plain text, so the picture flag is cleared before the list is rebuilt.
        hasPic = false;
        generateChildLockRightMenu();
    }


    @Override
    public void clickRightMenu(SuperDataProviderFragment.BaseContentItem baseContentItem) {
        super.clickRightMenu(baseContentItem);
        String menuName = baseContentItem.contentName;
        // The row's display name is passed on as-is, so renaming a row label here changes what the
        // started activity receives.
        CommonActivity.startActivity(mActivity, 3, menuName);
    }

    /**
     * Rows are added in a fixed order: lock switch, time lock, password lock, then the payment row
     * only when sUserLiLinSetting is false.
     */
    private void generateChildLockRightMenu() {
        currentContentList.clear();
        String time_show=getTimeDisplay();
        String input_psw="";
        Log.d(TAG, "time show:" + time_show + " ,mode :" + getState());
        // getTimeDisplay can return null, for example when the time lock mode is neither 1 nor 2,
        // so null is turned into an empty value before it goes into a row.
        if (TextUtils.isEmpty(time_show)) {
            time_show="";
        }
        currentContentList.add(new ContentItem_0("童锁开关", getState() ? "开启" : "关闭"));
        currentContentList.add(new ContentItem_0("时间锁定",time_show));
        currentContentList.add(new ContentItem_0("密码锁定", input_psw));

        // Runs on every rebuild, but it only sends a request when no parent password is stored
        // locally.
        setDefaultParentPsw();
        if (!BusinessConfig.sUserLiLinSetting) {
            // When the lock is off, the payment row always reads as closed, whatever the
            // expense-limit switch holds.
            if (!getState()) {
                currentContentList.add(new ContentItem_0("支付设置", "关闭"));
            } else {
                currentContentList.add(new ContentItem_0("支付设置", getPayState() ? "开启" : "关闭"));
            }
        }
        // Removing any pending message 2 before sending a new one lets rapid rebuilds end in a
        // single content refresh.
        uiHandler.removeMessages(2);
        uiHandler.sendEmptyMessage(2);
    }

    public void setDefaultParentPsw() {
        final SharedPreferencesManager
                mSharedPreferencesManager=SharedPreferencesManager.getInstance(mActivity);
        // An empty or missing "parent_psw" preference is taken to mean that no password has been
        // set yet.
        if (TextUtils.isEmpty(mSharedPreferencesManager.
                getValueString("parent_psw"))) {
            AccountAdminManager.get().pwd(1, "111111", null, null, new ServiceHelper.ResponseHandlerT<BaseResponse>() {
                @Override
                public void onResponse(boolean success, BaseResponse result) {
                    if (result != null && result.isSuccess()) {
                        Log.d("HomedChildLock", "设置默认密码为:111111");
                        // The local copy is written only after the server accepts the default, so
                        // a failed request leaves the preference empty and the next rebuild tries
                        // again.
                        mSharedPreferencesManager.putValueString("parent_psw", "111111");
                    }else{
                        Log.d("HomedChildLock", "设置默认密码失败");
                    }
                }
            });
            // This notice is shown as soon as the request is sent, before its response arrives, so
            // it appears even when setting the default fails.
            Messager.show("童锁默认密码为111111，使用前请修改密码", 3000);
        }else {
            Log.d("HomedChildLock", "onCreate: 密码已存在");
        }
    }

    /**
     * Minutes are turned into hour and minute text, for example 90 gives "1小时30分", 45 gives "45分钟"
     * and 120 gives "2小时". Zero or a negative value gives null.
     */
    public String getCustomDuration(int duration) {
        if (duration > 0) {
            int hour = duration / 60;
            int min = duration % 60;
            StringBuilder sb = new StringBuilder();
            if (hour > 0) {
                sb.append(hour);
                sb.append("小时");
            }
            if (min > 0) {
                sb.append(min);
                sb.append(hour > 0 ? "分" : "分钟");
            }

            return sb.toString();

        }
        return null;

    }

    /**
     * Returns an empty string when the lock is off, a duration when work_time._switch is 1, and a
     * period display when it is 2.
     */
    public String getTimeDisplay() {
        if (!getState()) {
            return "";
        }
        RespRestrict restrict = AccountAdminManager.get().getState();
        if (restrict.work_time._switch == 1) {
            return getCustomDuration(restrict.work_time.duration);
        } else if (restrict.work_time._switch == 2) {
            return AccountAdminManager.get().getWorkPeriodDisplay(AccountAdminManager.get().getWorkPeriod());
        }
        return null;
    }

    private boolean getState() {
        RespRestrict restrict = AccountAdminManager.get().getState();
        // A missing restriction object counts as the lock being off.
        return restrict != null && restrict.mode != 0;
    }
    private boolean getPayState() {
        RespRestrict restrict = AccountAdminManager.get().getState();
        if(restrict.expense_limit!=null&&restrict.expense_limit.size()>0){
            // Only the first expense-limit entry decides the payment state.
            return restrict.expense_limit.get(0)._switch!= 0;
        }
        return false;
    }

}
