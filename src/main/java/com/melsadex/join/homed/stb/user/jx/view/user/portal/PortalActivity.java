/*
 * Lets the user pick a portal page for a given user and then re-enter the home screen. The user id
 * arrives as an intent extra and is handed to the presenter. The presenter drives the screen
 * through the view callbacks: the portal list and starting page, the left/right arrows and the
 * portal name. Page changes go back to the presenter, and the remote's center key asks it to
 * confirm. When it calls relogin, the activity switches to the current login user and starts the
 * real home entry after a short delay.
 */
package com.melsadex.join.homed.stb.user.jx.view.user.portal;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.melsadex.android.reflect.SysUtils;

import com.melsadex.join.homed.lib.data.application.portal.RespPortalList;
import com.melsadex.join.homed.stb.EntryRouter;
import com.melsadex.join.homed.stb.StaticResources;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.user.jx.MVPBaseActivity;
import com.melsadex.join.homed.stb.user.jx.Presenter;
import com.melsadex.join.homed.stb.user.jx.adapter.PortalPagerAdapter;
import com.melsadex.join.homed.stb.user.jx.contract.user.portal.PortalContract;
import com.melsadex.join.homed.stb.user.jx.presenter.user.portal.PortalPresenter;
import com.melsadex.join.homed.stb.user.utils.ToastHelper;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.ui.user.R;

import java.util.List;

@Presenter(PortalPresenter.class)
public class PortalActivity extends MVPBaseActivity<PortalContract.View, PortalContract.Presenter> implements PortalContract.View {
    /**
     * Key under which startActivity stores the user id and handleIntent reads it back.
     */
    public static final String EXTRA_USER_ID = "extra_user_id";

    private ViewPager mPager;

    private ImageView mLeftIv, mRightIv;
    private TextView mPortalNameTv;

    private PortalPagerAdapter mPagerAdapter;
    private RelativeLayout portal_choose_layout;

    /**
     * Builds the launch intent from EntryRouter's hosted entry for this class. A null userid is
     * stored as-is and later reaches the presenter as null.
     */
    public static final void startActivity(Context context, String userid) {
        Intent intent = EntryRouter.getHostedEntry(PortalActivity.class);
        intent.putExtra(EXTRA_USER_ID, userid);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_activity_portal);
        // initView runs first so mPager and the text and arrow views are assigned before the
        // presenter gets the user id and can call the show methods.
        initView();
        handleIntent();
    }

    private void initView() {
        mPager = (ViewPager) findViewById(R.id.portal_vp);
        // Keeps one page on each side of the current page alive in the pager.
        mPager.setOffscreenPageLimit(1);
        // Only page selection matters here: each newly selected index is pushed to the presenter
        // through setCurrentPage.
        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                getPresenter().setCurrentPage(i);
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        portal_choose_layout = (RelativeLayout) findViewById(R.id.portal_choose_layout);
        // With no main theme the layout keeps the background from its XML. Otherwise it gets a
        // rounded rectangle in the primary focus color, with a 10dp radius converted to pixels.
        if(ThemeManager.mainTheme!=null){
            portal_choose_layout.setBackground(StaticResources.buildRoundRect(ThemeManager.mainTheme.primaryFocusColor, SysUtils.dp2px(10)));
        }
        mLeftIv = (ImageView) findViewById(R.id.portal_pre_iv);
        mRightIv = (ImageView) findViewById(R.id.portal_next_iv);
        mPortalNameTv = (TextView) findViewById(R.id.portal_name_tv);
    }

    private void handleIntent() {
        if (getIntent() != null) {
            String userid = getIntent().getStringExtra(EXTRA_USER_ID);

            getPresenter().setUserId(userid);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Only DPAD_CENTER gets extra handling, and every key, center included, still goes on to
        // the default onKeyDown.
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
                getPresenter().confirm();
                break;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void showPortalPager(List<RespPortalList.Portal> portalList, int lastSelectPage) {
        // Each call replaces the adapter. The page is set without smooth scrolling, so
        // lastSelectPage 2 shows the third portal at once.
        mPagerAdapter = new PortalPagerAdapter(this, portalList);
        mPager.setAdapter(mPagerAdapter);
        mPager.setCurrentItem(lastSelectPage, false);
    }

    @Override
    public void showArrow(boolean left, boolean right) {
        // GONE also removes the arrow's space from the layout, not just its image.
        mLeftIv.setVisibility(left ? View.VISIBLE : View.GONE);
        mRightIv.setVisibility(right ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showPortalName(String name) {
        mPortalNameTv.setText(name);
    }

    @Override
    public void showTips(ToastHelper.ToastLevel level, String msg) {
        ToastHelper.showToast(getApplicationContext(), level, msg);
    }

    @Override
    public void relogin() {
        // Posted on the pager with a 300 ms delay. It switches the app to the current login's
        // user_name, passing null as the second argument, then starts the real home intent; this
        // activity is not finished here.
        mPager.postDelayed(new Runnable() {
            @Override
            public void run() {
                StbApp.sApp.switchUser(StbApp.currentLogin.user_name, null);

                Intent intent = EntryRouter.getRealHome();

                startActivity(intent);
            }
        }, 300);
    }
}
