package com.melsadex.join.homed.stb.user.jx.contract.user.summary;

import com.melsadex.join.homed.lib.data.homed.Program;
import com.melsadex.join.homed.stb.user.jx.IBasePresenter;
import com.melsadex.join.homed.stb.user.jx.IBaseView;

import java.util.List;

/**
 * The user's viewing summary (hours, programmes watched, preference) and recommendations from it.
 */
public interface SummaryContract {

    interface View extends IBaseView {
        void showDeadLine(String dataStr, String time);

        void showHour(int hour);

        void showWatchNum(int watchNum);

        void showRecommendList(List<Program> items);

        void showPreference(String preference);
    }

    interface Presenter extends IBasePresenter<View> {
        /**
         * Whether the summary is to be (re)loaded now.
         */
        boolean needRequestRecommend();

        void getSummary();

        void getRecommend();
    }
}
