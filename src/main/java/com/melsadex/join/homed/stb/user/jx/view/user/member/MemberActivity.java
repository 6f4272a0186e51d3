/*
 * Shows one member user's profile, counters, device line and a grid of menu actions, and lets that
 * member be unlinked. The user id arrives as an intent extra and is handed to the presenter in
 * onCreate. onResume then asks the presenter to refresh, and the presenter fills the views through
 * the show* callbacks. Each grid item either launches its own intent URI or falls back to the
 * presenter by item type. Unlinking runs as a chain: button click, presenter,
 * showCancelRelevanceDialog, confirm, presenter, onCancelRelevanceSuccess.
 */
package com.melsadex.join.homed.stb.user.jx.view.user.member;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.melsadex.android.LogHelper;
import cn.melsadex.android.net.imgcache.SharedImageFetcher;
import cn.melsadex.android.util.ViewGroupSelector;
import cn.melsadex.android.widget.CircleImageView;
import cn.melsadex.android.widget.SelectorRelativeLayout;

import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.EntryRouter;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.domain.MenuLabel;
import com.melsadex.join.homed.stb.user.jx.MVPBaseActivity;
import com.melsadex.join.homed.stb.user.jx.Presenter;
import com.melsadex.join.homed.stb.user.jx.adapter.UserManageGridAdapter;
import com.melsadex.join.homed.stb.user.jx.contract.user.member.MemberContract;
import com.melsadex.join.homed.stb.user.jx.presenter.member.MemberPresenter;
import com.melsadex.join.homed.stb.user.utils.ToastHelper;
import com.melsadex.join.homed.stb.user.jx.widget.FocusGridView;
import com.melsadex.join.homed.stb.util.DialogUtils;
import com.melsadex.join.homed.stb.util.LocalIntentUtils;
import com.melsadex.join.ui.user.R;

import java.util.ArrayList;

@Presenter(MemberPresenter.class)
public class MemberActivity extends MVPBaseActivity<MemberContract.View, MemberContract.Presenter> implements MemberContract.View {

    /**
     * Intent extra key for the member's user id, written by startActivity and read back in
     * handleIntent.
     */
    public static final String EXTRA_USER_ID = "extra_user_id";

    private SelectorRelativeLayout mSelector;

    private CircleImageView iconIv;
    private ImageView rankIv;
    private TextView nickNameTv;
    private TextView userNameTv;
    private TextView caCardTv;

    private TextView mCancelRelevanceTv;
    private TextView rankTv;
    private TextView growUpTv;
    private TextView integrationTv;
    /**
     * Filled once in initMenu and shared by the grid adapter and the click listener, so a clicked
     * position indexes the same list the adapter shows.
     */
    private ArrayList<MenuLabel> mMenuLables;

    private FocusGridView mSelectGv;


    /**
     * Rank codes that showRankIcon maps to badge drawables; any other value hides the badge.
     */
    private final static int RANK_LOW = 1;
    private final static int RANK_MIDDLE = 2;
    private final static int RANK_HIGH = 3;

    /**
     * Builds the host entry intent for this screen and attaches the user id under EXTRA_USER_ID.
     */
    public final static void startActivity(Context context, String userId) {
        final Intent intent = EntryRouter.getHostedEntry(MemberActivity.class);
        intent.putExtra(MemberActivity.EXTRA_USER_ID, userId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_activity_member);
        // initView runs before handleIntent so every view exists before the presenter gets a user
        // id and can call back into the show methods.
        initView();
        handleIntent();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, after onCreate has set the user id, so data changed on other
        // screens shows again on return.
        getPresenter().updateUserInfo();
    }

    private void initView() {
        // Must run before the adapter is built, because the adapter and the click listener both
        // read mMenuLables.
        initMenu();
        mSelectGv = (FocusGridView) findViewById(R.id.select_gv);
        mSelectGv.setAdapter(new UserManageGridAdapter(this, mMenuLables));
        mSelectGv.requestFocus();
        mSelectGv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                try {
                    LogHelper.i("MemberActivity onItemClick clickIntent : " + (mMenuLables.get(position) != null ? mMenuLables.get(position).clickIntent : null));
                    // A label with a non-empty clickIntent is launched as a URI and the method
                    // returns; if launching throws, control falls through to the presenter's
                    // type-based handling instead.
                    if (!TextUtils.isEmpty(mMenuLables.get(position).clickIntent)) {
                        try {
                            LocalIntentUtils.runIntentUri(view.getContext(), Uri.parse(mMenuLables.get(position).clickIntent), view.getContext());
                            return;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    getPresenter().onItemClick(mMenuLables.get(position).getType());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        nickNameTv = (TextView) findViewById(R.id.user_nick_name_tv);
        userNameTv = (TextView) findViewById(R.id.user_name_tv);

        caCardTv = (TextView) findViewById(R.id.user_ca_card_tv);
        rankTv = (TextView) findViewById(R.id.user_rank_tv);
        iconIv = (CircleImageView) findViewById(R.id.user_icon_iv);
        mCancelRelevanceTv = (TextView) findViewById(R.id.unbind_tv);
        mCancelRelevanceTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getPresenter().onCancelRelevanceClick();
            }
        });
        growUpTv = (TextView) findViewById(R.id.grup_up_tv);
        integrationTv = (TextView) findViewById(R.id.integration_tv);
        rankIv = (ImageView) findViewById(R.id.user_icon_rank_iv);
        // Hides the whole parent container of the growth counter; INVISIBLE keeps its layout
        // space, so the rest of the layout does not shift.
        if(BusinessConfig.sUserHideExtInfo) {
            ((View)growUpTv.getParent()).setVisibility(View.INVISIBLE);
        }
        mSelector = (SelectorRelativeLayout) findViewById(R.id.recharge_layout);
        mSelector.setSelector(getResources().getDrawable(R.drawable.search_f1));
        // The focus selector follows the currently focused view but draws a drawable only while
        // the unbind button has focus; every other view gets null.
        mSelector.getViewGroupSelector().setSelectorHost(new ViewGroupSelector.ISelectorHost() {

            @Override
            public View getSelectorView(ViewGroup host) {
                return getCurrentFocus();
            }

            @Override
            public Drawable getSelector(View focus) {
                int viewId = focus.getId();
                if(viewId == R.id.unbind_tv) {
                    return getResources().getDrawable(R.drawable.search_f1);
                }
                return null;
            }
        });
    }

    private void initMenu() {
        mMenuLables = new ArrayList<>();
        // The operator app object fills the list in place.
        StbApp.sApp.mOpApp.userCreateUserMemberMenuList(mMenuLables);
    }

    private void handleIntent() {
        if (getIntent() != null) {
            // A missing extra gives a null user id, which is passed to the presenter unchanged.
            String userId = getIntent().getStringExtra(EXTRA_USER_ID);
            getPresenter().setUserId(userId);
        }
    }

    @Override
    public void showUserInfo(String nickName, String userName, String rank, String iconUrl) {
        nickNameTv.setText(nickName);
        userNameTv.setText(String.format(getString(R.string.user_name), userName));
        rankTv.setText(String.format(getString(R.string.user_rank), rank));
        // A null or empty icon URL shows the placeholder; otherwise the shared fetcher loads the
        // image into the circle view.
        if (TextUtils.isEmpty(iconUrl)) {
            iconIv.setImageResource(R.drawable.user_icon_place_holder);
        } else {
            SharedImageFetcher.getSharedFetcher(this).loadImage(iconUrl, iconIv);
        }
    }

    @Override
    public void showUserBalance(int growUp, int integration) {
        growUpTv.setText(String.valueOf(growUp));
        integrationTv.setText(String.valueOf(integration));
    }

    @Override
    public void showCaCard(String caCard) {
        // Device type 2 formats the value with the CA card string resource; any other type shows
        // it after a hard-coded label.
        if (HomedDataManager.getDeviceType() == 2) {
            caCardTv.setText(String.format(getString(R.string.user_ca_card), caCard));
        } else {
            if(TextUtils.isEmpty("")) {
                caCardTv.setText("MAC地址：" + caCard);
            } else {
                caCardTv.setText("设备ID： " + caCard);
            }
        }
    }

    @Override
    public void showTips(ToastHelper.ToastLevel level, String tips) {
        ToastHelper.showToast(getApplicationContext(), level, tips);
    }

    @Override
    public void showRankIcon(int rank) {
        // Starts at the low badge so resId always holds a valid drawable when the range check
        // below passes.
        int resId = R.drawable.user_icon_rank_low;
        switch (rank) {
            case RANK_LOW:
                resId = R.drawable.user_icon_rank_low;
                break;
            case RANK_MIDDLE:
                resId = R.drawable.user_icon_rank_middle;
                break;
            case RANK_HIGH:
                resId = R.drawable.user_icon_rank_high;
                break;
            default:
                rankIv.setVisibility(View.GONE);
                break;
        }
        // Out-of-range ranks end INVISIBLE, overriding the GONE set by the switch default, so the
        // badge keeps its space. For example, rank 0 or 4 hides it, while rank 2 shows the middle
        // icon.
        if(rank < RANK_LOW || rank > RANK_HIGH) {
            rankIv.setVisibility(View.INVISIBLE);
        } else {
            rankIv.setImageResource(resId);
            rankIv.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCancelRelevanceSuccess() {
        // Disables the unbind button and dims it to half opacity so the unlink cannot be triggered
        // again.
        mCancelRelevanceTv.setFocusable(false);
        mCancelRelevanceTv.setEnabled(false);
        mCancelRelevanceTv.setAlpha(0.5f);
        // After a 2000 ms delay the app-wide user list is reloaded; the Handler uses the looper of
        // the thread that calls this method.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                StbApp.sApp.getUserList();
            }
        }, 2000);
    }

    @Override
    public void showCancelRelevanceDialog(String username, String homename) {
        String name = String.format("用户 %s", username);
        SpannableString usernameSS = new SpannableString(name);
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.parseColor("#0099EE"));
        // The span starts at index 2, skipping the format's two-character prefix. For username abc
        // the string has length 6, so indices 2 to 5, the separating space plus abc, are colored.
        // INCLUSIVE_EXCLUSIVE extends the color to text inserted at its start but not at its end.
        usernameSS.setSpan(colorSpan, 2, name.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        String home = String.format("与 %s 的关联吗", homename);
        DialogUtils.showSelectThreeLinesDialog(this, "您确定要解除", usernameSS, home, new DialogUtils.OnSelectListener() {
            @Override
            public void onConfirm() {
                // Confirming asks the presenter to unlink; the presenter then reports through
                // onCancelRelevanceSuccess, while cancel does nothing.
                getPresenter().cancelRelevance();
            }

            @Override
            public void onCancel() {

            }
        });
    }
}
