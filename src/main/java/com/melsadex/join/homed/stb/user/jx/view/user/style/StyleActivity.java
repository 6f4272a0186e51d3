/*
 * Lets the user browse portal styles one page at a time and confirm a choice with the centre key.
 * The launching intent carries a portal id and a user id, which are handed to the presenter on
 * every resume. The presenter then drives the view through the show methods and reLogin. Page
 * changes are reported back to the presenter so it knows which style is current.
 */
package com.melsadex.join.homed.stb.user.jx.view.user.style;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.melsadex.android.reflect.SysUtils;

import com.melsadex.join.homed.lib.data.application.portal.RespPortalStyleList;
import com.melsadex.join.homed.stb.EntryRouter;
import com.melsadex.join.homed.stb.StaticResources;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.StringConfig;
import com.melsadex.join.homed.stb.user.jx.MVPBaseActivity;
import com.melsadex.join.homed.stb.user.jx.Presenter;
import com.melsadex.join.homed.stb.user.jx.adapter.StylePagerAdapter;
import com.melsadex.join.homed.stb.user.jx.contract.user.style.StyleContract;
import com.melsadex.join.homed.stb.user.jx.presenter.user.style.StylePresenter;
import com.melsadex.join.homed.stb.user.utils.ToastHelper;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.ui.user.R;

import java.util.List;

@Presenter(value = StylePresenter.class)
public class StyleActivity extends MVPBaseActivity<StyleContract.View, StyleContract.Presenter>  implements StyleContract.View{
    public static final String EXTRA_PORTAL_ID ="portal_id";
    public static final String EXTRA_USER_ID = "extra_user_id";
    private ViewPager mPager;
    private ImageView mLeftIv;
    private ImageView mRightIv;
    private TextView mStyleNameTv;

    private TextView noDataTv;
    private View mStyleInfoView;

    private StylePagerAdapter mStylePagerAdapter;

    /**
     * Both extras are read back in handleIntent. The portal id is stored as an int, so the reader
     * must use getIntExtra.
     */
    public static final void startActivity(Context context,int portalId,String userId){
        Intent intent =EntryRouter.getHostedEntry(StyleActivity.class);
        intent.putExtra(EXTRA_PORTAL_ID,portalId);
        intent.putExtra(EXTRA_USER_ID,userId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_activity_style);
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The intent values are sent to the presenter again on each resume, not only once at
        // creation.
        handleIntent();
    }

    private void initView(){
        mPager = findViewById(R.id.style_vp);
        // Keeps one page on each side of the current one alive.
        mPager.setOffscreenPageLimit(1);
        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                // The pager index is the only page state passed along; the presenter receives it,
                // and this view never reads it back.
                getPresenter().setCurrentPage(i);
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
        mLeftIv = findViewById(R.id.style_pre_iv);
        mRightIv = findViewById(R.id.style_next_iv);
        mStyleNameTv = findViewById(R.id.style_name_tv);

        noDataTv = findViewById(R.id.no_style_tv);
        noDataTv.setText(StringConfig.sNoPortalStyle);
        mStyleInfoView = findViewById(R.id.style_info_layout);
        mStyleInfoView.setBackground(StaticResources.buildRoundRect(ThemeManager.mainTheme.primaryFocusColor, SysUtils.dp2px(10)));
    }

    private void handleIntent() {
        if (getIntent() != null) {
             // A missing portal id arrives as -1 and a missing user id arrives as null; both are
             // passed on without checks.
             int portalId = getIntent().getIntExtra(EXTRA_PORTAL_ID, -1);
             getPresenter().setPortalId(portalId);
            String userId = getIntent().getStringExtra(EXTRA_USER_ID);
            getPresenter().setUserId(userId);
        }
    }


    @Override
    public void showStylePager(List<RespPortalStyleList.PortalStyle> styles) {
        // Each call replaces the adapter with a new one over the given list.
        mStylePagerAdapter = new StylePagerAdapter(this, styles);
        mPager.setAdapter(mStylePagerAdapter);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode){
            case KeyEvent.KEYCODE_DPAD_CENTER:
                // The key is still passed to super afterwards, so confirming does not consume the
                // event.
                getPresenter().confirm();
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void showArrow(boolean hasLeft, boolean hasRight) {
        mLeftIv.setVisibility(hasLeft ? View.VISIBLE : View.GONE);
        mRightIv.setVisibility(hasRight ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showStyleName(String name) {
        mStyleNameTv.setText(name);
    }

    @Override
    public void showTips(ToastHelper.ToastLevel level, String tips) {
        ToastHelper.showToast(getApplicationContext(),level,tips);
    }


    @Override
    public void showEmptyView() {
        noDataTv.setVisibility(View.VISIBLE);
        // Hides the style details and shows the message; nothing in this class makes the details
        // visible again.
        mStyleInfoView.setVisibility(View.GONE);
    }

    @Override
    public void reLogin() {
        // Waits 300 ms on the pager's handler, then switches to the currently logged-in user name
        // with a null second argument and opens the real home entry.
        mPager.postDelayed(new Runnable() {
            @Override
            public void run() {
                StbApp.sApp.switchUser(StbApp.currentLogin.user_name, null);
                Intent home = EntryRouter.getRealHome();
                startActivity(home);
            }
        }, 300);
    }


}
