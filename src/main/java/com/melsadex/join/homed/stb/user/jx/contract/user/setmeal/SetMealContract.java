/*
 * Pairs the bought-packages screen with its presenter: getBoughtRecords fetches the records, and
 * the view then gets either the list of bought records through showSetMeal or a call that sets its
 * no-data tips.
 */
package com.melsadex.join.homed.stb.user.jx.contract.user.setmeal;

import com.melsadex.join.homed.lib.data.feemanager.RespBoughtRecord;
import com.melsadex.join.homed.stb.user.jx.IBasePresenter;
import com.melsadex.join.homed.stb.user.jx.IBaseView;

import java.util.List;

/**
 * The packages the user bought.
 */
public interface SetMealContract {

    interface View extends IBaseView {
        void showSetMeal(List<RespBoughtRecord.Record> packageInfos);

        void showNoDataTips(boolean needGone);
    }

    interface Presenter extends IBasePresenter<View> {
        void getBoughtRecords();
    }
}
