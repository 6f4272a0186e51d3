/*
 * Builds one content card that combines a viewing summary with a recommendation list, both
 * delivered by a SummaryPresenter through the SummaryContract.View callbacks.
 * getCurrentContentList creates and attaches the presenter on the first call, then requests the
 * summary and the recommendations. Each callback stores its value and calls show. show builds the
 * card only once showDeadLine has fired and a recommendation list is set, and then posts it to the
 * UI handler as message 2.
 */
package com.melsadex.join.homed.stb.user.data.homed;

import com.melsadex.join.homed.lib.data.homed.Program;
import com.melsadex.join.homed.stb.user.data.CommonDataProvider_9;
import com.melsadex.join.homed.stb.user.jx.contract.user.summary.SummaryContract;
import com.melsadex.join.homed.stb.user.jx.presenter.user.summary.SummaryPresenter;

import java.util.List;

/**
 * 收看统计: the user's viewing hours, number of programmes watched and favourite kind, and programmes recommended to
 * the user (CommonFragment_9), as SummaryPresenter loads them.
 */
public class HomedWatchSummaryDataProvider extends CommonDataProvider_9 implements SummaryContract.View {
    /**
     * Created on the first load and reused by every later reload.
     */
    private SummaryPresenter presenter;
    /**
     * Set only by showDeadLine. It gates show together with programs being non-null.
     */
    private boolean summaryLoaded;
    private int hours;
    private int watchTimes;
    private String preference;
    private List<Program> programs;

    @Override
    public void getCurrentContentList() {
        super.getCurrentContentList();
        if (presenter == null) {
            presenter = new SummaryPresenter();
            presenter.attachView(this, mActivity);
        }
        presenter.getSummary();
        presenter.getRecommend();
    }

    @Override
    public void showDeadLine(String dataStr, String time) {
        // Both arguments are ignored. The call only marks the summary as arrived.
        summaryLoaded = true;
        show();
    }

    @Override
    public void showHour(int hour) {
        hours = hour;
        show();
    }

    @Override
    public void showWatchNum(int watchNum) {
        watchTimes = watchNum;
        show();
    }

    @Override
    public void showPreference(String preference) {
        this.preference = preference;
        show();
    }

    @Override
    public void showRecommendList(List<Program> items) {
        programs = items;
        show();
    }

    /**
     * The card, once both the summary and the recommendations are in.
     */
    private void show() {
        // If the recommendations arrive before showDeadLine, nothing is shown yet. After both have
        // arrived, each later callback (hour, watch count, preference) rebuilds the card with the
        // current values. Fields are not reset on reload, so earlier values stay until new ones
        // replace them.
        if (!summaryLoaded || programs == null) {
            return;
        }
        ContentItem_9 item = new ContentItem_9(programs);
        item.data_map.put("hours", hours);
        item.data_map.put("watch_times", watchTimes);
        if (preference != null) {
            item.data_map.put("preference", preference);
        }
        currentContentList.clear();
        currentContentList.add(item);
        // Removing a pending message 2 first merges several quick callbacks into a single refresh.
        uiHandler.removeMessages(2);
        uiHandler.sendEmptyMessage(2);
    }
}
