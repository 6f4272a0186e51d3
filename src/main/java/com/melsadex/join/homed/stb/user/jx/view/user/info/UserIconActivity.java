/*
 * Grid screen for choosing the user's icon. onCreate passes the user and the icon type from the
 * intent to the presenter, which calls back showIconList, showIconType and showPage. Focusing an
 * icon reports it to the presenter as the selection. Clicking an icon hands it to the presenter,
 * which can ask for confirmation through showUserDialog; confirming calls setUserIcon. The
 * presenter also decides what Back does, and it ends the screen with doFinish, or with
 * doFinishResult and the chosen icon's url.
 */
package com.melsadex.join.homed.stb.user.jx.view.user.info;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.melsadex.android.net.imgcache.SharedImageFetcher;
import cn.melsadex.android.widget.ArrayLoopWeightGridAdapter;
import cn.melsadex.android.widget.WeightGridLayout;

import com.melsadex.join.homed.lib.data.account.RespIconList;
import com.melsadex.join.homed.lib.data.account.User;
import com.melsadex.join.homed.stb.user.jx.MVPBaseActivity;
import com.melsadex.join.homed.stb.user.jx.Presenter;
import com.melsadex.join.homed.stb.user.jx.constants.Constants;
import com.melsadex.join.homed.stb.user.jx.contract.user.info.UserIconContract;
import com.melsadex.join.homed.stb.user.jx.presenter.user.info.UserIconPresenter;
import com.melsadex.join.homed.stb.user.utils.ToastHelper;
import com.melsadex.join.homed.stb.util.DialogUtils;
import com.melsadex.join.ui.user.R;

import java.util.List;

/**
 * The icons to pick the user's icon from (extra "extra_type": "0" system, "1" home); OK on one asks to confirm, the
 * new icon's url goes back as "extra_icon_url".
 */
@Presenter(UserIconPresenter.class)
public class UserIconActivity extends MVPBaseActivity<UserIconContract.View, UserIconContract.Presenter> implements UserIconContract.View {
    /**
     * Read with getStringExtra, so the type must be put as a String.
     */
    public static final String EXTRA_TYPE = "extra_type";
    /**
     * The User, read back as a Serializable.
     */
    public static final String EXTRA_USER = "extra_user";
    public static final String EXTRA_ICON_URL = "extra_icon_url";

    private WeightGridLayout mGrid;
    private TextView mTypeTv;
    private TextView mPageTv;
    private TextView mTotalPageTv;

    /**
     * type goes in under EXTRA_TYPE as a String; the result comes back under requestCode.
     */
    public static void startActivityForResult(Activity context, String type, User user, int requestCode) {
        Intent intent = new Intent(context, UserIconActivity.class);
        intent.putExtra(EXTRA_TYPE, type);
        intent.putExtra(EXTRA_USER, user);
        context.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_activity_user_icon);
        mGrid = (WeightGridLayout) findViewById(R.id.grid_user_icon);
        mTypeTv = (TextView) findViewById(R.id.user_icon_type_tv);
        mPageTv = (TextView) findViewById(R.id.current_page_tv);
        mTotalPageTv = (TextView) findViewById(R.id.total_page_tv);
        // The user goes to the presenter before the type.
        getPresenter().setUser((User) getIntent().getSerializableExtra(EXTRA_USER));
        getPresenter().setIconType(getIntent().getStringExtra(EXTRA_TYPE));
    }

    /**
     * super is not called, so Back does not close the screen by itself; the presenter ends it
     * through doFinish or doFinishResult, or leaves it open.
     */
    @Override
    public void onBackPressed() {
        getPresenter().onBack();
    }

    @Override
    public void showTips(ToastHelper.ToastLevel level, String message) {
        ToastHelper.showToast(getApplicationContext(), level, message);
    }

    @Override
    public void showPage(int current, int total) {
        // current is shown as given, while total goes through the R.string.page format.
        mPageTv.setText(String.valueOf(current));
        mTotalPageTv.setText(String.format(getString(R.string.page), total));
    }

    @Override
    public void doFinishResult(String icon) {
        // RESULT_OK with the url under EXTRA_ICON_URL; doFinish leaves with no result, which the
        // caller sees as RESULT_CANCELED.
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_ICON_URL, icon));
        finish();
    }

    @Override
    public void doFinish() {
        finish();
    }

    @Override
    public void showIconList(List<RespIconList.Icon> data) {
        // Builds a new adapter on each call, so each list replaces the grid's content.
        mGrid.setAdapter(new IconAdapter(data));
    }

    @Override
    public void showUserDialog() {
        // The title comes from user_modify_icon, and the second line is the type text currently
        // shown in mTypeTv.
        DialogUtils.showTwoLinesSelectDialog(this, getString(R.string.user_modify_icon), mTypeTv.getText(), new DialogUtils.OnSelectListener() {
            @Override
            public void onConfirm() {
                getPresenter().setUserIcon();
            }

            // Cancel only closes the dialog, and nothing changes.
            @Override
            public void onCancel() {
            }
        });
    }

    @Override
    public void showIconType(String userType) {
        mTypeTv.setText(userType);
    }

    /**
     * The icons, a row of Constants.USER_ICON_SHOW_NUM_PER_ROW, two rows shown.
     */
    class IconAdapter extends ArrayLoopWeightGridAdapter<RespIconList.Icon> {

        IconAdapter(List<RespIconList.Icon> icons) {
            // The adapter holds USER_ICON_SHOW_NUM_PER_ROW times 2 cells, matching the two lines
            // set below.
            super(Constants.USER_ICON_SHOW_NUM_PER_ROW * 2);
            setLineSize(2);
            setEnableLoop(false);
            setItems(icons);
        }

        @Override
        public View createView(ViewGroup parent, int position) {
            ImageView view = new ImageView(parent.getContext());
            // Focusable so that the focus can land on each icon and the focus listener below
            // fires.
            view.setFocusable(true);
            view.setScaleType(ImageView.ScaleType.FIT_CENTER);
            return view;
        }

        @Override
        public void bindData(View view, final int position) {
            final RespIconList.Icon icon = getItem(position);
            SharedImageFetcher.getSharedFetcher(UserIconActivity.this).loadImage(icon.getIconUrl(), (ImageView) view);
            view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        // The presenter gets toItemIndex(position) rather than the raw cell
                        // position, together with the icon.
                        getPresenter().setSelected(toItemIndex(position), icon);
                    }
                }
            });
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicking only reports the icon; whether a confirmation shows is left to the
                    // presenter.
                    getPresenter().showSetIconDialog(icon);
                }
            });
        }
    }
}
