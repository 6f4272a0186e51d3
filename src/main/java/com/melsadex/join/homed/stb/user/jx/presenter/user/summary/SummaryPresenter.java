/*
 * Fills the summary screen from two independent requests. getSummary reads the slave host's
 * statistics service and works out the hours watched and the preferred kind from the durations of
 * each kind. getRecommend asks for recommended programmes. needRequestRecommend, whose state is
 * kept per presenter, lets the caller request recommendations on its first call only.
 */
package com.melsadex.join.homed.stb.user.jx.presenter.user.summary;

import cn.melsadex.android.net.http.RequestParams;

import com.melsadex.join.homed.lib.data.HomedAPI;
import com.melsadex.join.homed.lib.data.HomedConf;
import com.melsadex.join.homed.lib.data.homed.RespProgramList;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.user.jx.BasePresenter;
import com.melsadex.join.homed.stb.user.jx.bean.RespSummary;
import com.melsadex.join.homed.stb.user.jx.contract.user.summary.SummaryContract;
import com.melsadex.join.homed.stb.user.network.Network;
import com.melsadex.join.homed.stb.user.utils.DateUtils;
import com.melsadex.join.protocol.a7.ServiceHelper;

import java.util.Date;

/**
 * The user's viewing summary (programmes watched, hours, the most watched kind) and the programmes recommended to
 * the user; loaded once a screen.
 */
public class SummaryPresenter extends BasePresenter<SummaryContract.View> implements SummaryContract.Presenter {
    /** The statistics service of the slave host (HomedAPI names none). */
    static final String SUMMARY_PATH = "/statistic/user/get_summary";
    /**
     * Set by the first needRequestRecommend call and never cleared.
     */
    private boolean mRequested;

    @Override
    public boolean needRequestRecommend() {
        // True on the first call only; every later call returns false.
        boolean need = !mRequested;
        mRequested = true;
        return need;
    }

    @Override
    public void getSummary() {
        ServiceHelper helper = Network.getServiceHelper();
        helper.setRootUrl(HomedConf.HOST_SLAVE + SUMMARY_PATH);
        helper.callServiceAsync(getContext(), HomedDataManager.getRequestParams(), RespSummary.class, new ServiceHelper.ResponseHandlerT<RespSummary>() {
            @Override
            public void onResponse(boolean success, RespSummary result) {
                // On any failure the view is left untouched, including the date line.
                if (!success || result == null || result.summary_info == null || result.summary_info.watch_info == null) {
                    return;
                }
                RespSummary.WatchInfo watch = result.summary_info.watch_info;
                // The date and the hour of now, formatted by DateUtils, as the time the summary
                // stands at.
                getView().showDeadLine(DateUtils.formatter_ymd.format(new Date()), DateUtils.formatter_h.format(new Date()));
                int seconds = 0;
                String preference = null;
                int longest = -1;
                if (watch.preference_info != null && watch.preference_info.program_infos != null) {
                    for (RespSummary.ProgramInfo info : watch.preference_info.program_infos) {
                        seconds += info.duration;
                        // The comparison is strict, so on a tie the earlier entry keeps the
                        // preference: durations 1200, 3000, 3000 give 7200 s in total and the
                        // second entry's kind.
                        if (info.duration > longest) {
                            longest = info.duration;
                            // The subtype names the kind when it is present; otherwise the content
                            // type does.
                            preference = info.subtype != null ? info.subtype : info.contenttype;
                        }
                    }
                }
                // Whole hours, rounded down: 7200 s gives 2 and 5399 s gives 1.
                getView().showHour(seconds / 3600);
                // Shows 0 when the server sent no video info.
                getView().showWatchNum(watch.video_info != null ? watch.video_info.num : 0);
                // With no entries, the preference line is left as it was.
                if (preference != null) {
                    getView().showPreference(preference);
                }
            }
        });
    }

    @Override
    public void getRecommend() {
        RequestParams params = HomedDataManager.getRequestParams();
        // Asks for at most 12 programmes.
        params.put("num", "12");
        ServiceHelper helper = Network.getServiceHelper();
        helper.setRootUrl(HomedAPI.RECOMMEND_GET_RECOMMEND_BY_USER);
        helper.callServiceAsync(getContext(), params, RespProgramList.class, new ServiceHelper.ResponseHandlerT<RespProgramList>() {
            @Override
            public void onResponse(boolean success, RespProgramList result) {
                // A failure shows nothing, but an empty list is still passed on.
                if (success && result != null && result.list != null) {
                    getView().showRecommendList(result.list);
                }
            }
        });
    }
}
