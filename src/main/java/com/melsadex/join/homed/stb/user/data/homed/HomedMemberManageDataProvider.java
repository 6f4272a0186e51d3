/*
 * Lists the home's members with their icons, followed by an add tile, and takes its data from
 * MembershipPresenter. getCurrentContentList creates and attaches the presenter once, then asks it
 * for the members. The presenter answers through showMemberList, which rebuilds the rows and keeps
 * the members so a later click can be matched back by user id. The add tile is an item named
 * CommonFragment_0.NO_DATA_FLAG, and a click on it opens page type 1029 instead of a member.
 */
package com.melsadex.join.homed.stb.user.data.homed;

import com.melsadex.join.homed.stb.user.CommonActivity;
import com.melsadex.join.homed.stb.user.data.CommonDataProvider_0;
import com.melsadex.join.homed.stb.user.fragment.CommonFragment_0;
import com.melsadex.join.homed.stb.user.jx.bean.Member;
import com.melsadex.join.homed.stb.user.jx.contract.user.member.MembershipContract;
import com.melsadex.join.homed.stb.user.jx.presenter.member.MembershipPresenter;

import java.util.List;

/**
 * 成员管理: the members of the home with their icons (MembershipPresenter loads them), then the tile that adds one.
 * A member opens the member's page, the tile the page that adds a member (type 1029).
 */
public class HomedMemberManageDataProvider extends CommonDataProvider_0 implements MembershipContract.View {
    private MembershipPresenter presenter;
    private List<Member> members;

    @Override
    public void getCurrentContentList() {
        super.getCurrentContentList();
        hasPic = true;
        // The presenter is built and attached only on the first load; later loads only repeat the
        // member request.
        if (presenter == null) {
            presenter = new MembershipPresenter();
            presenter.attachView(this, mActivity);
        }
        presenter.getMemberList();
    }

    @Override
    public void showMemberList(List<Member> members) {
        this.members = members;
        currentContentList.clear();
        for (Member member : members) {
            // A show_name of 2 selects the nickname; any other value shows the user name.
            ContentItem_0 item = new ContentItem_0(member.getShow_name() == 2 ? member.getNick_name() : member.getUser_name(), null);
            item.contentPicUrl = member.getIconUrl();
            // The user id as a string is the key that clickRightMenu uses to find the member
            // again.
            item.ID = String.valueOf(member.getUser_id());
            currentContentList.add(item);
        }
        // The add tile is always the last item, even when the member list is empty.
        currentContentList.add(new ContentItem_0(CommonFragment_0.NO_DATA_FLAG, null));
        uiHandler.removeMessages(2);
        uiHandler.sendEmptyMessage(2);
    }

    @Override
    public void showTotalPage(int totalPage) {
    }

    @Override
    public void showCurrentPage(int currentPage) {
    }

    @Override
    public void clickRightMenu(BaseContentItem baseContentItem) {
        super.clickRightMenu(baseContentItem);
        // This check runs before the member loop because the add tile's ID matches no member.
        if (CommonFragment_0.NO_DATA_FLAG.equals(baseContentItem.contentName)) {
            CommonActivity.startActivity(mActivity, 1029, "添加成员");
            return;
        }
        // Every member whose id matches is passed to the presenter, so duplicate ids would produce
        // more than one member click.
        for (Member member : members) {
            if (String.valueOf(member.getUser_id()).equals(baseContentItem.ID)) {
                presenter.onMemberClick(member);
            }
        }
    }
}
