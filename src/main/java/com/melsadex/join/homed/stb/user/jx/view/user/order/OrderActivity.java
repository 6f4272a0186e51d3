/*
 * Shows a user's order history: a menu of months on the left and that month's orders on the right,
 * with a current/total position, recharge and payment totals, and a delete mode. Selecting a month
 * posts a delayed message through a handler that debounces scrolling, then asks the presenter for
 * that month's orders and animates the menu row. The presenter pushes results back through the
 * show* and onDelete callbacks. Key handling moves focus between the two lists and lets the
 * presenter intercept menu and back. Deleting goes through a choice dialog and, for clearing
 * everything, a second confirmation.
 */
package com.melsadex.join.homed.stb.user.jx.view.user.order;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import cn.melsadex.android.widget.SelectorRelativeLayout;

import com.melsadex.join.homed.lib.data.feemanager.OrderItem;
import com.melsadex.join.homed.stb.StringConfig;
import com.melsadex.join.homed.stb.domain.MenuLabel;
import com.melsadex.join.homed.stb.user.jx.MVPBaseActivity;
import com.melsadex.join.homed.stb.user.jx.Presenter;
import com.melsadex.join.homed.stb.user.jx.adapter.MenuAdpater;
import com.melsadex.join.homed.stb.user.jx.adapter.OrderLvAdapter;
import com.melsadex.join.homed.stb.user.jx.contract.user.order.OrderContract;
import com.melsadex.join.homed.stb.user.listener.OnItemClickListener;
import com.melsadex.join.homed.stb.user.jx.presenter.user.order.OrderPresenter;
import com.melsadex.join.homed.stb.user.jx.utils.WeakRefrenceHandler;
import com.melsadex.join.homed.stb.user.jx.widget.FocusListView;
import com.melsadex.join.homed.stb.util.DialogUtils;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.ui.user.R;

import java.util.List;

@Presenter(OrderPresenter.class)
public class OrderActivity extends MVPBaseActivity<OrderContract.View, OrderContract.Presenter> implements OrderContract.View {

    private SelectorRelativeLayout mSelector;
    private FocusListView menuLv;
    private FocusListView mOrderLv;
    private View headerLayout;
    private View mOrderBottomLayout;
    private Drawable menuFocus;
    private Drawable listFocus;
    private MenuAdpater mMenuAdpater;
    public static final int MSG_REQUEST_ORDER = 1;
    public static final int DELAY = 300;
    private TextView mPageTv;
    private TextView mTotalPageTv;
    private TextView mOrderSumTv;
    private OrderLvAdapter mOrderAdapter;
    private View mOrderHeaderLayout;
    private View mNoOrdersLayout;
    private SelectorRelativeLayout orderSelector;
    private TextView mSubTitleTv;
    private TextView mTitleTv;
    private TextView mHeaderTipsTv;
    public static final String EXTRA_USER_ID = "extra_user_id";

    /**
     * FLAG_ACTIVITY_NO_HISTORY keeps this activity off the back stack once the user navigates away
     * from it.
     */
    public static final void startActivity(Context context, String userId) {
        Intent intent = new Intent(context, OrderActivity.class);
        intent.putExtra(EXTRA_USER_ID, userId);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        context.startActivity(intent);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_activity_order);
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The user id is re-read on every resume; if the extra is missing, null is passed to the
        // presenter unchanged.
        handleIntent();
    }

    private void initView() {
        menuLv = (FocusListView) findViewById(R.id.menu_lv);
        menuLv.setItemsCanFocus(true);
        // Each selection cancels any pending MSG_REQUEST_ORDER before posting a new one DELAY ms
        // later. For example, moving across three months within 300 ms loads only the last month.
        menuLv.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                mHandler.removeMessages(MSG_REQUEST_ORDER);
                Message message = mHandler.obtainMessage();
                message.what = MSG_REQUEST_ORDER;
                message.arg1 = position;
                mHandler.sendMessageDelayed(message, DELAY);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // The menu uses the rounded focus drawable and the order list uses the main one, each on
        // its own selector layout.
        menuFocus = ThemeManager.mainTheme.getFocusDrawable("rrect_r24");
        listFocus = ThemeManager.mainTheme.getFocusDrawable("main");
        mSelector = (SelectorRelativeLayout) findViewById(R.id.selector_layout);
        mSelector.setSelector(menuFocus);

        orderSelector = (SelectorRelativeLayout) findViewById(R.id.order_selector);
        orderSelector.setSelector(listFocus);
        TextView no_shopping_record = (TextView) findViewById(R.id.no_shopping_record);
        no_shopping_record.setText(StringConfig.sNoShoppingRecord);
        mOrderHeaderLayout = findViewById(R.id.order_lv_header_layout);
        mNoOrdersLayout = findViewById(R.id.no_order_layout);
        mOrderLv = (FocusListView) findViewById(R.id.order_lv);
        mOrderLv.setItemsCanFocus(true);
        mOrderLv.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Shows the selected row as a 1-based number: the third row, position 2, displays
                // "3".
                mPageTv.setText(String.valueOf(position+1));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        headerLayout = findViewById(R.id.header_tips_layout);
        mOrderBottomLayout = findViewById(R.id.order_bottom_layout);
        mTitleTv = (TextView) findViewById(R.id.title_tv);
        mSubTitleTv = (TextView) findViewById(R.id.sub_title_tv);
        mPageTv = (TextView) findViewById(R.id.current_page_tv);
        mTotalPageTv = (TextView) findViewById(R.id.total_page_tv);
        mOrderSumTv = (TextView) findViewById(R.id.order_sum_tv);
        // Placeholder total until the presenter calls showOrderSum.
        mOrderSumTv.setText(StringConfig.sTotalStatistic0);
        mHeaderTipsTv = (TextView) findViewById(R.id.tips_tv);
        StringConfig.setHtmlText(mHeaderTipsTv, StringConfig.sUserMenuHint);
    }

    /**
     * Reads the month position from arg1. Menu selections only happen after showMonthList has set
     * mMenuAdpater, so the adapter exists by the time this message runs.
     */
    private WeakRefrenceHandler mHandler = new WeakRefrenceHandler(this) {
        @Override
        public void handleMessages(Message msg) {
            switch (msg.what) {

                case MSG_REQUEST_ORDER:
                    int position = msg.arg1;
                    getPresenter().getOrder(position);
                    mMenuAdpater.startAnimOnFocus(position, menuLv);
                    break;
            }
        }
    };

    private OnItemClickListener<OrderItem> mClickListener = new OnItemClickListener<OrderItem>() {

        @Override
        public void OnItemClick(OrderItem item) {
            getPresenter().onItemCilck(item);
        }

    };

    private void handleIntent() {
        if(getIntent() != null){
            String userId = getIntent().getStringExtra(EXTRA_USER_ID);
            getPresenter().setUserId(userId);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Up is always consumed, so focus cannot leave the lists upward. Menu and back go to the
        // presenter first and reach the default handling only when it declines them. Right is
        // consumed without moving when the presenter reports the list is not focusable; otherwise
        // focus moves to the orders and the menu row stays highlighted. Left clears that highlight
        // and returns focus to the menu.
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP :{
                return true;
            }
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_BACK:{
                boolean dealed = getPresenter().onKey(keyCode);
                if(dealed){
                    return true;
                }
                break;
            }
            case KeyEvent.KEYCODE_DPAD_RIGHT :{
                if(!getPresenter().focusable()){
                    return true;
                }
                mOrderLv.requestChildFocus();
                mMenuAdpater.setBackgroundSelected(true);
                break;
            }
            case KeyEvent.KEYCODE_DPAD_LEFT :{
                mMenuAdpater.setBackgroundSelected(false);
                menuLv.requestChildFocus();
                break;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void showOrders(List<OrderItem> itemList) {
        // The adapter is built once and reused. The selection resets to the first row only when
        // there are orders, so an empty or null list leaves the selection untouched.
        if(mOrderAdapter == null){
            mOrderAdapter = new OrderLvAdapter(this);
            mOrderAdapter.setOnItemClickListener(mClickListener);
            mOrderLv.setAdapter(mOrderAdapter);
        }
        mOrderAdapter.refreshData(itemList);
        if(itemList != null && !itemList.isEmpty()){
            mOrderLv.setSelection(0);
        }
    }

    @Override
    public void showPage(int totalPage) {
        // Fills the page format resource with the total count.
        mTotalPageTv.setText(String.format(getResources().getString(R.string.page),totalPage));
    }

    @Override
    public void showOrderSum(float recharge, float pay) {
        // Formats the recharge and payment totals, in that order, into the configured template.
        mOrderSumTv.setText(String.format(StringConfig.sTotalStatisticFloat,recharge,pay));
    }

    @Override
    public void showMonthList(List<MenuLabel> menuList) {
        // A new menu adapter replaces any previous one on each call.
        mMenuAdpater = new MenuAdpater(this, menuList);
        menuLv.setAdapter(mMenuAdpater);
    }

    @Override
    public void showNoOrdersLayout(boolean show) {
        // When show is true, the bottom bar, the header tips and the list header are hidden and
        // the no-orders layout is shown; false reverses all four.
        mOrderBottomLayout.setVisibility(show ? View.GONE : View.VISIBLE);
        headerLayout.setVisibility(show ? View.GONE : View.VISIBLE);
        mOrderHeaderLayout.setVisibility(show ? View.GONE : View.VISIBLE);
        mNoOrdersLayout.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showTitleMonth(String month) {
        mSubTitleTv.setText(month);
    }

    @Override
    public void showTitle(){
        mTitleTv.setText(R.string.user_my_order);
    }

    @Override
    public void showDeleteDialog(final String month) {
        // The month is inserted into the confirmation text, which is used only if the clear-all
        // option is chosen.
        final String tips = String.format("全部 [%s] 的记录吗？",month);
        // The left choice deletes through presenter.delete straight away; the right choice opens a
        // second confirmation before anything is cleared.
        DialogUtils.showLeftAndRightDialog(this,
                this.getResources().getDrawable(R.drawable.user_delete_icon_selector),
                this.getResources().getDrawable(R.drawable.user_delete_all_icon_selector),
                StringConfig.sDelSingleContent, StringConfig.sClearAllContent,
                new DialogUtils.OnLeftOrRightClickLienter() {
                    @Override
                    public void onRightClick() {
                        showDeleteAllDialog(tips);
                    }

                    @Override
                    public void onLeftClick() {
                        getPresenter().delete();
                    }

                    @Override
                    public void onDismiss(DialogInterface dialog) {

                    }
                }
        );
    }

    /**
     * deleteAll runs only on confirm; cancelling does nothing.
     */
    private void showDeleteAllDialog(String tips) {
        DialogUtils.showTwoLinesSelectDialog(this, getString(R.string.tips_confirm_clear),
                tips, new DialogUtils.OnSelectListener() {
                    @Override
                    public void onConfirm() {
                        getPresenter().deleteAll();
                    }

                    @Override
                    public void onCancel() {

                    }
                });
    }

    @Override
    public void onDelete(boolean canDel){
        // The adapter is null until orders have been shown once, so delete mode is skipped then;
        // the header hint still switches between the exit-delete hint and the normal menu hint.
        if (mOrderAdapter != null)
            mOrderAdapter.setDeleteMode(canDel, mOrderLv);
        StringConfig.setHtmlText(mHeaderTipsTv,
                canDel ? StringConfig.sUserExitDeleteHint : StringConfig.sUserMenuHint);
    }

    @Override
    public int getSelectedMonthPosition() {
        // Lets the presenter learn which month is current; ListView returns INVALID_POSITION (-1)
        // when no row is selected.
        return menuLv.getSelectedItemPosition();
    }
}
