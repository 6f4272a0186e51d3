/*
 * Displays the user's purchased package records in a horizontal scrolling list, or a no-data
 * message in its place. Each time the screen resumes, it asks the presenter for bought records,
 * and the presenter answers through showSetMeal or showNoDataTips. The first showSetMeal call
 * builds the adapter. Before that, it may fetch a gateway due date and rewrite the expiry of
 * records whose target name contains "VIP". The adapter field also acts as a built-once flag, so
 * later deliveries of results leave the list as it is.
 */
package com.melsadex.join.homed.stb.user.jx.view.user.setmeal;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import cn.melsadex.android.widget.SelectorRelativeLayout;

import com.melsadex.join.homed.lib.data.account.RespGateway;
import com.melsadex.join.homed.lib.data.feemanager.RespBoughtRecord;
import com.melsadex.join.homed.stb.EntryRouter;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.StringConfig;
import com.melsadex.join.homed.stb.product.ProductPackageMaganger;
import com.melsadex.join.homed.stb.user.jx.MVPBaseActivity;
import com.melsadex.join.homed.stb.user.jx.Presenter;
import com.melsadex.join.homed.stb.user.jx.adapter.SetMealAdapter;
import com.melsadex.join.homed.stb.user.jx.contract.user.setmeal.SetMealContract;
import com.melsadex.join.homed.stb.user.jx.presenter.user.setmeal.SetMealPresenter;
import com.melsadex.join.homed.stb.user.jx.widget.HScrollView;
import com.melsadex.join.homed.stb.user.utils.DateUtils;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.ui.user.R;

import java.util.ArrayList;
import java.util.List;

@Presenter(value = SetMealPresenter.class)
public class SetMealActivity extends MVPBaseActivity<SetMealContract.View, SetMealContract.Presenter> implements SetMealContract.View {
    public static final String TAG = SetMealActivity.class.getSimpleName();

    private SelectorRelativeLayout mSelector;
    private HScrollView mScrollView;
    private TextView noDataTv;

    private Context mContext;
    private SetMealAdapter setMealAdapter;

    /**
     * Builds the intent through EntryRouter's hosted entry and starts it with the caller's
     * context; no extras are passed.
     */
    public static final void startActivity(Context context) {
        Intent intent = EntryRouter.getHostedEntry(SetMealActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_activity_set_meal);
        mContext = this;
        initView();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, not just on creation, so returning to the screen requests the
        // records again. Only the first delivered result reaches the list, because of the adapter
        // check in showSetMeal.
        getPresenter().getBoughtRecords();
    }

    private void initView() {
        mScrollView = findViewById(R.id.horizontal_sv);
        mScrollView.setVerticalSpace(StbApp.dp2px(30));
        mScrollView.setPadding(StbApp.dp2px(20));
        mScrollView.setFocusable(false);

        mSelector = findViewById(R.id.selector_layout);
        mSelector.setSelector(ThemeManager.mainTheme.getFocusDrawable("main"));
        mSelector.getViewGroupSelector().setFocusZoom(0.1f);
        mSelector.getViewGroupSelector().enableSelectorAnimation(true);

        TextView set_meal_tips = findViewById(R.id.set_meal_tips);
        set_meal_tips.setText(StringConfig.sAutoBuyHint);

        noDataTv = findViewById(R.id.no_set_meal_tips);
        noDataTv.setText(StringConfig.sNoneSetMeal);
    }

    @Override
    public void showSetMeal(List<RespBoughtRecord.Record> packageInfos) {
        // Only the first call builds an adapter. When the due-date path is taken, the field stays
        // null until the asynchronous callback runs.
        if (setMealAdapter == null) {
            // When the operator op returns a value, VIP expiry is taken from the gateway due date
            Object needCheckDueDate = StbApp.sApp.mOpApp.commonOp(118);
            if (needCheckDueDate != null) {
                ProductPackageMaganger.getInstance().getDueTime(new ProductPackageMaganger.CheckOrderDueTimeCallBack() {
                    @Override
                    public void orderDueTimeCallBack(RespGateway respGateway) {
                        String dueTime = null;
                        // If any level of the gateway response is missing, dueTime stays null, and
                        // the branch below uses the records unchanged.
                        if (respGateway != null && respGateway.sdp_ret != null && respGateway.sdp_ret.dueDate != null) {
                            dueTime = respGateway.sdp_ret.dueDate;
                        }
                        List<RespBoughtRecord.Record> mPackageList = new ArrayList<>();
                        mPackageList.clear();
                        if (!TextUtils.isEmpty(dueTime)) {
                            for (int i = 0; i < packageInfos.size(); i++) {
                                RespBoughtRecord.Record record = packageInfos.get(i);
                                // This is a case-sensitive substring match. Matching records are
                                // changed in place, so the same objects inside packageInfos also
                                // carry the new expiry.
                                if (record.target_name.contains("VIP")) {
                                    // Stores the result of DateUtils.getDueTime(dueTime, -1)
                                    // divided by 1000 with integer division, so the remainder is
                                    // dropped. For example, a return of 86400999 becomes 86400.
                                    record.expired_time = DateUtils.getDueTime(dueTime,-1) / 1000;
                                }
                                mPackageList.add(record);
                            }
                            Log.d(TAG, "orderDueTimeCallBack: dueTime = " + dueTime);
                            setMealAdapter = new SetMealAdapter(mPackageList, mContext);

                        } else {
                            setMealAdapter = new SetMealAdapter(packageInfos, mContext);
                        }
                        mScrollView.setAdapter(setMealAdapter);
                        // Selecting the first item is posted to the view's queue, so it runs after
                        // the current pass, once the adapter set just above has been taken in.
                        mScrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                mScrollView.setSelectItem(0);
                            }
                        });
                    }
                });
            } else {
                // Same as the callback's fallback branch, except that it passes this as the
                // context, which is the same object as mContext.
                setMealAdapter = new SetMealAdapter(packageInfos, this);
                mScrollView.setAdapter(setMealAdapter);
                mScrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        mScrollView.setSelectItem(0);
                    }
                });
            }

        }
    }


    @Override
    public void showNoDataTips(boolean needGone) {
        // True shows the message and hides the list, and false does the reverse; the two views are
        // always given opposite visibility.
        mScrollView.setVisibility(needGone ? View.GONE : View.VISIBLE);
        noDataTv.setVisibility(needGone ? View.VISIBLE : View.GONE);
    }

}
