/*
 * Fetches the members of the current device's home from the account server, hands them to a paged
 * view, and opens a member's page on click. getMemberList replaces the cached list, and
 * caculatePage then searches it to find which page a focused member is on. Until the first reply
 * arrives, the list is empty. Paging uses the adapter's COLUMNS as the page size.
 */
package com.melsadex.join.homed.stb.user.jx.presenter.member;

import cn.melsadex.android.net.http.RequestParams;

import com.melsadex.join.homed.lib.data.HomedAPI;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.user.jx.BasePresenter;
import com.melsadex.join.homed.stb.user.jx.adapter.MemberPagerAdapter;
import com.melsadex.join.homed.stb.user.jx.bean.Member;
import com.melsadex.join.homed.stb.user.jx.bean.MemberList;
import com.melsadex.join.homed.stb.user.jx.contract.user.member.MembershipContract;
import com.melsadex.join.homed.stb.user.jx.view.user.member.MemberActivity;
import com.melsadex.join.homed.stb.user.network.Network;
import com.melsadex.join.homed.stb.user.utils.PageUtils;
import com.melsadex.join.protocol.a7.ServiceHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the members of the home from the account server and opens the one clicked.
 */
public class MembershipPresenter extends BasePresenter<MembershipContract.View> implements MembershipContract.Presenter {
    /**
     * Cached member list; replaced as a whole on each successful load and never null.
     */
    private List<Member> mMembers = new ArrayList<>();

    @Override
    public void getMemberList() {
        RequestParams params = HomedDataManager.getRequestParams();
        params.put("deviceno", HomedDataManager.getDeviceNo());
        params.put("devicetype", String.valueOf(HomedDataManager.getDeviceType()));
        params.put("pageidx", "1");
        // One request of up to 100 members; no further pages are fetched.
        params.put("pagenum", "100");
        ServiceHelper helper = Network.getServiceHelper();
        helper.setRootUrl(HomedAPI.ACCOUNT_USER_GET_LIST);
        helper.callServiceAsync(getContext(), params, MemberList.class, new ServiceHelper.ResponseHandlerT<MemberList>() {
            @Override
            public void onResponse(boolean success, MemberList result) {
                if (!success || result == null || !result.isSuccess()) {
                    return;
                }
                // A successful reply without a list is treated as a home with no members.
                mMembers = result.user_list != null ? result.user_list : new ArrayList<Member>();
                getView().showMemberList(mMembers);
                getView().showTotalPage(PageUtils.caculatePage(mMembers.size(), MemberPagerAdapter.COLUMNS));
                // Page 0 stands for an empty list; otherwise the view starts on page 1.
                getView().showCurrentPage(mMembers.isEmpty() ? 0 : 1);
            }
        });
    }

    @Override
    public void onMemberClick(Member member) {
        // The member's id is passed on as a string.
        MemberActivity.startActivity(getContext(), String.valueOf(member.getUser_id()));
    }

    @Override
    public void caculatePage(Member member) {
        // The lookup uses Member.equals, and a member not in the loaded list leaves the page
        // number unchanged. Pages are 1-based: if COLUMNS were 4, index 9 would give 9 / 4 + 1 =
        // 3.
        int index = mMembers.indexOf(member);
        if (index >= 0) {
            getView().showCurrentPage(index / MemberPagerAdapter.COLUMNS + 1);
        }
    }
}
