/*
 * Lists the user's orders in a FocusListView driven by OrderPresenter. Each onResume sets the
 * presenter's user id from HomedDataManager and asks for all orders. The presenter answers through
 * showOrders, which creates the adapter once and refreshes it after that. Deleting goes through a
 * two-choice dialog: delete one, or delete all after a second confirmation dialog. Remote keys are
 * filtered in onKeyDown before the base class sees them.
 */
package com.melsadex.join.homed.stb.user.jx.view;

import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import cn.melsadex.android.widget.SelectorRelativeLayout;

import com.melsadex.join.homed.lib.data.feemanager.OrderItem;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.domain.MenuLabel;
import com.melsadex.join.homed.stb.user.jx.Presenter;
import com.melsadex.join.homed.stb.user.jx.adapter.OrderLvAdapter2;
import com.melsadex.join.homed.stb.user.jx.contract.user.order.OrderContract;
import com.melsadex.join.homed.stb.user.listener.OnItemClickListener;
import com.melsadex.join.homed.stb.user.jx.listener.OnItemLongClickListener;
import com.melsadex.join.homed.stb.user.jx.presenter.user.order.OrderPresenter;
import com.melsadex.join.homed.stb.user.jx.widget.FocusListView;
import com.melsadex.join.homed.stb.util.DialogUtils;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.ui.user.R;

import java.util.List;

@Presenter(OrderPresenter.class)
public class OrderFragment extends BaseFragment<OrderContract.View, OrderContract.Presenter> 
	implements OrderContract.View, View.OnClickListener, View.OnKeyListener, View.OnFocusChangeListener {
	public static final String TAG = OrderFragment.class.getSimpleName();
	final ThemeManager.Theme theme = ThemeManager.mainTheme;
	private SelectorRelativeLayout mSelector;
	private FocusListView mOrderLv;
	private Drawable menuFocus;
	private Drawable listFocus;
	private OrderLvAdapter2 mOrderAdapter;
	
	/**
	 * A long press is treated like the MENU key, and a plain click hands the order to the
	 * presenter.
	 */
	private OnItemClickListener<OrderItem> mClickListener = new OnItemLongClickListener<OrderItem>() {
		@Override
		public void OnItemLongClick(OrderItem t) {
			getPresenter().onKey(KeyEvent.KEYCODE_MENU);
		}
		@Override
		public void OnItemClick(OrderItem t) {
			getPresenter().onItemCilck(t);
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.user_fragment_common_6, null);
		initView(view);
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The user id is read again on every resume, and orders are reloaded each time.
		getPresenter().setUserId(String.valueOf(HomedDataManager.getUserId()));
		getPresenter().getAllOrder();
	}
	
	private void initView(View view){
		menuFocus = getResources().getDrawable(R.drawable.search_f1);
		listFocus = getResources().getDrawable(R.drawable.user_grid_item_focus_corner);
		mSelector = (SelectorRelativeLayout) view.findViewById(R.id.selector_layout);
		mSelector.setSelector(menuFocus);
		
		mOrderLv = (FocusListView) view.findViewById(R.id.order_lv);
		// Lets views inside list rows take focus, not just whole rows.
		mOrderLv.setItemsCanFocus(true);
		mOrderLv.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode){
		// BACK and MENU go to the presenter first and reach the base class only if it declines.
		case KeyEvent.KEYCODE_BACK:
		case KeyEvent.KEYCODE_MENU:
			boolean handled = getPresenter().onKey(keyCode);
			if (handled){
				return true;
			}
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			// When the presenter reports nothing focusable, Right is swallowed so focus stays put.
			// Otherwise the list is asked to focus a child and the key still reaches the base
			// class.
			if (!getPresenter().focusable()){
				return true;
			}
			mOrderLv.requestChildFocus();
			break;
		case KeyEvent.KEYCODE_DPAD_UP:
			// Up is always consumed, so focus cannot leave upward from here.
			return true;
		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Returning false leaves every key to normal dispatch.
		return false;
	}

	@Override
	public boolean focusable() {
		return true;
	}

	@Override
	public void showTitle() {
		
	}

	@Override
	public void showTitleMonth(String month) {
		
	}

	@Override
	public void showOrders(List<OrderItem> orders) {
		// Created and attached only on the first call, and later calls just refresh the data. The
		// first row is selected only when there are orders, so with 5 orders row 0 is selected and
		// a null or empty list leaves selection alone.
		if (mOrderAdapter == null){
			mOrderAdapter = new OrderLvAdapter2(getActivity());
			mOrderAdapter.setOnItemClickListener(mClickListener);
			mOrderLv.setAdapter(mOrderAdapter);
		}
		mOrderAdapter.refreshData(orders);
		if (orders != null && !orders.isEmpty()){
			mOrderLv.setSelection(0);
		}
	}

	@Override
	public void showNoOrdersLayout(boolean isEmpty) {
		
	}

	@Override
	public void showOrderSum(float recharge, float pay) {
		
	}

	@Override
	public void onDelete(boolean isDeleteMode) {
		// Ignored until the first showOrders has created the adapter. The list view is passed so
		// the adapter can update its rows.
		if (mOrderAdapter != null)
			mOrderAdapter.setDeleteMode(isDeleteMode, mOrderLv);
	}

	@Override
	public void showDeleteDialog(final String month) {
		// The month is placed into the confirmation text shown if the user picks delete-all.
		final String tips = String.format("全部 [%s] 的记录吗？", month);
		// Left deletes through the presenter at once. Right opens a second confirmation before
		// anything is deleted.
		DialogUtils.showLeftAndRightDialog(getActivity(), 
				R.drawable.user_delete_icon_selector, 
				R.drawable.user_delete_all_icon_selector, 
				getString(R.string.tips_delete),
				getString(R.string.tips_delete_all), 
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
			public void onDismiss(DialogInterface dialogInterface) {}
		});
	}

	private void showDeleteAllDialog(String tips) {
		DialogUtils.showTwoLinesSelectDialog(getActivity(), 
				getString(R.string.tips_confirm_clear),	tips, 
					new DialogUtils.OnSelectListener() {
			@Override
			public void onConfirm() {
				getPresenter().deleteAll();
			}
			@Override
			public void onCancel() {}
		});
	}

	@Override
	public void showPage(int totalPage) {
		
	}

	@Override
	public int getSelectedMonthPosition() {
		// Always reports the first month position.
		return 0;
	}

	@Override
	public void showMonthList(List<MenuLabel> months) {
		
	}
}
