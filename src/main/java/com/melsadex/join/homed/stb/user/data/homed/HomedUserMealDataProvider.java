/*
 * Shows the packages the user bought, using SetMealPresenter, which is created and attached once
 * and asked for records on every load. The presenter answers through showSetMeal, which turns each
 * record into a row of its name and expiry date. It can also call showNoDataTips, which replaces
 * the rows with a no-data tip when asked to.
 */
package com.melsadex.join.homed.stb.user.data.homed;

import com.melsadex.join.homed.lib.data.feemanager.RespBoughtRecord;
import com.melsadex.join.homed.stb.user.data.CommonDataProvider_0;
import com.melsadex.join.homed.stb.user.jx.contract.user.setmeal.SetMealContract;
import com.melsadex.join.homed.stb.user.jx.presenter.user.setmeal.SetMealPresenter;
import com.melsadex.join.homed.stb.user.utils.DateUtils;
import com.melsadex.join.ui.user.R;

import java.util.List;

/**
 * 我的套餐: the packages the user bought and when each runs out, as SetMealPresenter loads them from the fee manager.
 */
public class HomedUserMealDataProvider extends CommonDataProvider_0 implements SetMealContract.View {
    private SetMealPresenter presenter;

    @Override
    public void getCurrentContentList() {
        super.getCurrentContentList();
        hasPic = false;
        if (presenter == null) {
            presenter = new SetMealPresenter();
            presenter.attachView(this, mActivity);
        }
        presenter.getBoughtRecords();
    }

    @Override
    public void showSetMeal(List<RespBoughtRecord.Record> packageInfos) {
        currentContentList.clear();
        for (RespBoughtRecord.Record record : packageInfos) {
            // target_name is used unless it is null, in which case program_name is shown.
            // expired_time is multiplied by 1000L, treating it as seconds; for example, 86400
            // becomes 86400000 ms before formatting.
            currentContentList.add(new ContentItem_0(record.target_name != null ? record.target_name : record.program_name,
                    String.format("%s到期", DateUtils.toY_M_D(record.expired_time * 1000L))));
        }
        uiHandler.removeMessages(2);
        uiHandler.sendEmptyMessage(2);
    }

    @Override
    public void showNoDataTips(boolean needGone) {
        // If needGone is false, the current rows are left as they are.
        if (needGone) {
            currentContentList.clear();
            currentContentList.add(new ContentItem_0(mActivity.getString(R.string.user_set_meal_no_data_tips), ""));
            uiHandler.removeMessages(2);
            uiHandler.sendEmptyMessage(2);
        }
    }
}
