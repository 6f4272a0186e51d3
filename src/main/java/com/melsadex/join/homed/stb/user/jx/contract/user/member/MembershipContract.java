/*
 * Pairs the member list view, which shows a page of members and the page counters, with its
 * presenter, which loads the list, handles clicks and works out the page from the focused member.
 */
package com.melsadex.join.homed.stb.user.jx.contract.user.member;

import com.melsadex.join.homed.stb.user.jx.IBasePresenter;
import com.melsadex.join.homed.stb.user.jx.IBaseView;
import com.melsadex.join.homed.stb.user.jx.bean.Member;

import java.util.List;

/**
 * The members of the home, in pages.
 */
public interface MembershipContract {

    interface View extends IBaseView {
        void showMemberList(List<Member> members);

        void showTotalPage(int totalPage);

        void showCurrentPage(int currentPage);
    }

    interface Presenter extends IBasePresenter<View> {
        void getMemberList();

        void onMemberClick(Member member);

        /**
         * Shows the page of the focused member.
         */
        void caculatePage(Member member);
    }
}
