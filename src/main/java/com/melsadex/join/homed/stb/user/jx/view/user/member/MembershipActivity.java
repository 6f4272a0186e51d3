/*
 * Lists member accounts in a vertical pager behind a child-lock password check. startActivity
 * launches the screen only after the check succeeds. Each resume requests the member list, and the
 * presenter delivers it to showMemberList, which builds a fresh adapter wired to a focus listener
 * and a click listener. A focused item goes to presenter.caculatePage and a clicked item to
 * presenter.onMemberClick, while showTotalPage and showCurrentPage fill the page labels.
 */
package com.melsadex.join.homed.stb.user.jx.view.user.member;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.VerticalViewPager2;
import android.view.View;
import android.widget.TextView;

import cn.melsadex.android.widget.SelectorRelativeLayout;

import com.melsadex.join.homed.stb.EntryRouter;
import com.melsadex.join.homed.stb.account.admin.AccountAdminManager;
import com.melsadex.join.homed.stb.user.jx.MVPBaseActivity;
import com.melsadex.join.homed.stb.user.jx.Presenter;
import com.melsadex.join.homed.stb.user.jx.adapter.MemberPagerAdapter;
import com.melsadex.join.homed.stb.user.jx.bean.Member;
import com.melsadex.join.homed.stb.user.jx.contract.user.member.MembershipContract;
import com.melsadex.join.homed.stb.user.listener.OnFocusListener;
import com.melsadex.join.homed.stb.user.listener.OnItemClickListener;
import com.melsadex.join.homed.stb.user.jx.presenter.member.MembershipPresenter;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.ui.user.R;

import java.util.List;

@Presenter(MembershipPresenter.class)
public class MembershipActivity extends MVPBaseActivity<MembershipContract.View, MembershipContract.Presenter> implements MembershipContract.View {
    
    private SelectorRelativeLayout mSelector;
    private VerticalViewPager2 mMemberVp;
    private MemberPagerAdapter mMemberAdapter;
    private TextView mPageTv;
    private TextView mTotalPageTv;
    
    /**
     * Forwards the clicked member to the presenter unchanged.
     */
    private OnItemClickListener<Member> mItemClickListener = new OnItemClickListener<Member>() {
        @Override
        public void OnItemClick(Member item) {
            getPresenter().onMemberClick(item);
        }
    };
    
    /**
     * Only the member is passed on; the position argument is ignored, so the page is worked out
     * from the item.
     */
    private OnFocusListener<Member> mFocusListener = new OnFocusListener<Member>() {
        @Override
        public void onFocus(int position, Member item) {
            getPresenter().caculatePage(item);
        }
    };
    
    
    public final static void startActivity(final Context context) {
        // The intent is created and started only inside the callback and only when the result is
        // true; a failed or cancelled check launches nothing.
        AccountAdminManager.get().verifyChildLockPwd(2, new AccountAdminManager.VerifyResult() {
            @Override
            public void onVerifyResult(boolean result) {
                if(!result) {
                    return;
                }
                final Intent intent = EntryRouter.getHostedEntry(MembershipActivity.class);
                context.startActivity(intent);
            }
        });
        
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_activity_membership);
        initView();
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every resume so changes made on screens opened from here appear on return.
        getPresenter().getMemberList();
    }
    
    private void initView() {
        mSelector = (SelectorRelativeLayout) findViewById(R.id.selector_layout);
        // Uses the theme's main focus drawable, a 0.1 focus zoom and animated moves between
        // focused views.
        mSelector.getViewGroupSelector().setSelector(ThemeManager.mainTheme.getFocusDrawable("main"));
        mSelector.getViewGroupSelector().setFocusZoom(0.1f);
        mSelector.getViewGroupSelector().enableSelectorAnimation(true);
        mMemberVp = (VerticalViewPager2) findViewById(R.id.member_viewpager);
        // Keeps one page on each side of the current page alive.
        mMemberVp.setOffscreenPageLimit(1);
        mMemberVp.setOnPageChangeListener(new VerticalViewPager2.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        mPageTv = (TextView) findViewById(R.id.current_page_tv);
        mTotalPageTv = (TextView) findViewById(R.id.total_page_tv);
    }


    @Override
    public void showMemberList(List<Member> members) {
        mMemberVp.setVisibility(View.VISIBLE);
        // Every call replaces the previous adapter with a new one, and both listeners are attached
        // before setAdapter so the first page's items are already wired.
        mMemberAdapter = new MemberPagerAdapter(this, members);
        mMemberAdapter.setOnFocusListener(mFocusListener);
        mMemberAdapter.setOnItemClickListener(mItemClickListener);
        mMemberVp.setAdapter(mMemberAdapter);
    }

    @Override
    public void showTotalPage(int totalPage) {
        // Inserts the page count into the page string resource; for example, 3 produces that
        // template with 3 substituted.
        mTotalPageTv.setText(String.format(getString(R.string.page), totalPage));
    }

    @Override
    public void showCurrentPage(int currentPage) {
        // Shows the bare page number, which the total label beside it complements.
        mPageTv.setText(String.valueOf(currentPage));
    }
}
