/*
 * Shows a grid of menu labels for a user screen and reports its page position to the host
 * UserActivity. Grid clicks reach the presenter only when the weight-scale feature flag is on;
 * otherwise a warning toast is shown. The presenter fills the grid through showMenuList and is
 * asked to refresh user info when the fragment resumes visible or becomes unhidden. Most user-info
 * and payment callbacks from the two implemented contracts are left empty.
 */
package com.melsadex.join.homed.stb.user.jx.view;

import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.util.ViewGroupSelector;
import cn.melsadex.android.widget.SelectorRelativeLayout;

import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.domain.MenuLabel;
import com.melsadex.join.homed.stb.user.jx.FragmentExtendListener;
import com.melsadex.join.homed.stb.user.jx.Presenter;
import com.melsadex.join.homed.stb.user.jx.UserActivity;
import com.melsadex.join.homed.stb.user.jx.adapter.UserSettingGridAdapter;
import com.melsadex.join.homed.stb.user.jx.contract.RechargeContract;
import com.melsadex.join.homed.stb.user.jx.contract.UserContract;
import com.melsadex.join.homed.stb.user.jx.presenter.WeightScalePresenter;
import com.melsadex.join.homed.stb.user.utils.ToastHelper;
import com.melsadex.join.homed.stb.user.jx.widget.FocusGridView;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.ui.user.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 实现布局加载
 */
@Presenter(WeightScalePresenter.class)
public class WeightScaleFragment extends BaseFragment<UserContract.View, UserContract.Presenter>
        implements UserContract.View, RechargeContract.View, FragmentExtendListener {
    public final static String TAG = WeightScaleFragment.class.getSimpleName();
    private FocusGridView mSelectGv;
    private SelectorRelativeLayout mSelector;
    private List<MenuLabel> mMenuLables;
    /**
     * The theme is read once when the fragment is created, and the selector host uses it for every
     * focus highlight.
     */
    final ThemeManager.Theme theme = ThemeManager.mainTheme;
    /**
     * Built only by the first showMenuList call and kept for the fragment's lifetime.
     */
    UserSettingGridAdapter adapter;
    @Override
    public android.view.View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        // Inflated with no parent, so layout params come from the layout file alone.
        View view = inflater.inflate(R.layout.user_fragment_common_10, null);
        initView(view);
        return view;
    }

    @Override
    public void onViewCreated(android.view.View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    private void initView(View view) {
        mSelectGv = (FocusGridView) view.findViewById(R.id.select_gv);
        mSelectGv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, android.view.View view, int i, long l) {
                // The flag is read on each click, so it takes effect without rebuilding the grid.
                if(BusinessConfig.sEnableUserWeightScale){
                    getPresenter().onItemClick(mMenuLables.get(i));
                }else {
                    ToastHelper.showToast(getActivity().getBaseContext(), ToastHelper.ToastLevel.TOAST_LEVEL_WARNING, "‘我的健康’开发中");
                }
            }
        });
        mSelectGv.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, android.view.View view, int i, long l) {
                // Passing false limits the update to when the fragment is visible.
                setPageInfo(false);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // The grid's own selector is made transparent, so the focus highlight comes from the
        // surrounding selector layout.
        mSelectGv.setSelector(new ColorDrawable(0));

        mSelector = (SelectorRelativeLayout) view.findViewById(R.id.recharge_layout);
        mSelector.setSelector(new ColorDrawable(0));
        mSelector.setPadding(SysUtils.dp2px(50), SysUtils.dp2px(20), SysUtils.dp2px(50), SysUtils.dp2px(20));
        mSelector.getViewGroupSelector().setSelectorHost(new ViewGroupSelector.ISelectorHost() {
            @Override
            public android.view.View getSelectorView(ViewGroup parent) {
                // The highlight follows whichever child currently has focus, not the grid's
                // selected row.
                return parent.findFocus();
            }

            @Override
            public Drawable getSelector(android.view.View selectedView) {
                // Returns null when there is no theme or no "main" focus drawable, leaving the
                // layout without a highlight.
                if (theme != null) {
                    Drawable d = theme.getFocusDrawable("main");
                    if (d != null)
                        return d;
                }
                return null;
            }
        });
        // Starts empty until the presenter delivers labels through showMenuList.
        mMenuLables = new ArrayList<>();
    }

    @Override
    public void showUserInfo(String rank, String name, String expire, String headIcon) {

    }

    @Override
    public void showUserBalance(int couponCount, int actionCount, float telBalance) {

    }

    @Override
    public void showCaCard(String caCard) {

    }

    @Override
    public void showTips(ToastHelper.ToastLevel level, String msg) {
        ToastHelper.showToast(getActivity(), level, msg);
    }


    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume: step1");
        // A resume while hidden skips the refresh; onHiddenChanged does it when the fragment is
        // shown.
        if(!isHidden()){
            Log.d(TAG, "onResume: step2");
            getPresenter().updateUserInfo(false);
        }

    }

    @Override
    public void setTitle(String title) {
        super.setTitle(title);
        // Passing true forces the counter update even before the fragment reports visible.
        setPageInfo(true);
    }

    public void setPageInfo(boolean must) {
        // Only a UserActivity host has a page-info display, so any other host gets nothing.
        if(!(getActivity() instanceof UserActivity))
            return;

        if(isVisible() || must) {
            UserActivity activity = (UserActivity) getActivity();
            // Five items fill a page: selected position 7 gives page 2, and with 12 items the
            // count is (12+4)/5 = 3. A position of -1 (nothing selected) gives page 1.
            int pageIndex = (mSelectGv.getSelectedItemPosition() / 5) + 1;
            int pageCount = (mSelectGv.getCount() + 4) / 5;

            // An empty grid clears the counter instead of showing "1/0".
            if (0 != mSelectGv.getCount()) {
                if(BusinessConfig.sUserCountType == 0) {
                    activity.setPageInfo(pageIndex + "/" + pageCount);
                } else {
                    // Outside count mode 0 the counter is per item: position 7 of 12 shows "8/12",
                    // and no selection shows "1/12".
                    activity.setPageInfo(((mSelectGv.getSelectedItemPosition() != -1) ? (1 + mSelectGv.getSelectedItemPosition()) : 1) + "/" + mSelectGv.getCount());
                }
            } else {
                activity.setPageInfo("");
            }
        }
    }

    @Override
    public void onCreateOrderSuccess(String qrcode) {

    }

    @Override
    public void onPause() {
        super.onPause();

    }


    @Override
    public void onCreateOrderFailed(Exception e) {

    }

    @Override
    public void onPaySuccess(int count, Bitmap bitmap) {

    }

    @Override
    public void onPayFailed(Exception e) {

    }

    @Override
    public void showRankIcon(int rank) {

    }

    @Override
    public boolean focusable() {
        // Always focusable, even before the menu list arrives.
        return true;
    }

    @Override
    public void showMenuList(List<MenuLabel> menuLables) {
        Log.d(TAG, "showMenuList: ");
        mMenuLables = menuLables;
        // Later calls only replace the field that click handling reads; the adapter made on the
        // first call is kept.
        if(adapter ==null) {
            adapter = new UserSettingGridAdapter(getActivity(), mMenuLables);
            mSelectGv.setAdapter(adapter);
        }

    }
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!isHidden())
            getPresenter().updateUserInfo(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
