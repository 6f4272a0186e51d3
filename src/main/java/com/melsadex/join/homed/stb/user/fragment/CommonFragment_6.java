/*
 * Shows a paged list of orders. On each resume, updateDisplay reads the first content item from
 * the shared dataProvider and fills the three title views from it. It then copies the "orderList"
 * entry of the item's data map, pads the copy with placeholder rows to a multiple of nine, and
 * gives it to the adapter of the FocusListView. realCount keeps the number of real orders before
 * padding, and the page indicator and onKeyDown use it. initView must run from onCreateView first,
 * because updateDisplay and onKeyDown write to the views it looks up.
 */
package com.melsadex.join.homed.stb.user.fragment;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.melsadex.android.widget.SelectorRelativeLayout;

import com.melsadex.join.homed.lib.data.account.Device;
import com.melsadex.join.homed.lib.data.feemanager.OrderItem;
import com.melsadex.join.homed.stb.user.jx.adapter.OrderLvAdapter;
import com.melsadex.join.homed.stb.user.basedata.SuperDataProviderFragment;
import com.melsadex.join.homed.stb.user.data.CommonDataProvider_6;
import com.melsadex.join.homed.stb.user.listener.OnFocusListener;
import com.melsadex.join.homed.stb.user.listener.OnItemClickListener;
import com.melsadex.join.homed.stb.user.jx.widget.FocusListView;
import com.melsadex.join.homed.stb.util.DialogUtils;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.ui.user.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CommonFragment_6 extends SuperCommonBaseFragment {
	public static final String TAG = CommonFragment_6.class.getSimpleName();
	/**
	 * Zero-based row index taken from the focus listener's flag and passed to setPageInfo.
	 */
	private int currentPosition;
	private SelectorRelativeLayout mSelector;
	private Drawable listFocus;
	private OrderLvAdapter mOrderAdapter;
	private FocusListView mOrderLv;
	private List<OrderItem> orderList;
	private TextView noData;
	private LinearLayout layoutTop;
	private TextView left_title;
	private TextView center_title;
	private Drawable menuFocus;
	private TextView right_title;
	final ThemeManager.Theme theme = ThemeManager.mainTheme;

	/**=================================common fragment layout 6==========================**/
	private OnItemClickListener<Device> mClickListener = new OnItemClickListener<Device>() {

		@Override
		public void OnItemClick(Device item) {

		}
	};
	private OnFocusListener<Device> mFocusListener = new OnFocusListener<Device>() {

		@Override
		public void onFocus(int flag, Device item) {
			Toast.makeText(getActivity().getBaseContext(), flag + "", Toast.LENGTH_SHORT).show();
			currentPosition = flag;
			setPageInfo(currentPosition, realCount, true);
		}

	};
	/**
	 * Number of real orders, set in updateDisplay before matchData pads the list, so placeholder
	 * rows are never counted in the page total or the down-key bound.
	 */
	private int realCount;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.user_fragment_common_6_user, null);

		initView(rootView);

		return rootView;
	}


	@Override
	public void onResume() {
		super.onResume();
		updateDisplay();
	}



	@SuppressWarnings("unchecked")
	@Override
	public void updateDisplay() {
		super.updateDisplay();
		Log.d(TAG, "updateDisplay: dataProvider = " + dataProvider);
		// dataProvider is checked before its list is read. layoutTop is null until initView has
		// run, and the inner check then skips the visibility changes.
		if (dataProvider == null || dataProvider.currentContentList == null
				|| dataProvider.currentContentList.size() <= 0 ) {
			// 无数据时显示空提示
			if (layoutTop!=null) {
				layoutTop.setVisibility(View.INVISIBLE);
				noData.setVisibility(View.VISIBLE);
			}
			return;
		}
		
		// Only the first content item is used, and the cast throws ClassCastException if the
		// provider holds a different item type.
		SuperDataProviderFragment.BaseContentItem item = dataProvider.currentContentList.get(0);
		CommonDataProvider_6.ContentItem_6 item6 = (CommonDataProvider_6.ContentItem_6) item;
		Log.d(TAG, "title:"+item6.center_title);
		left_title.setText(item6.left_title);
		right_title.setText(item6.right_title);
		center_title.setText(item6.center_title);
		Map<String, Object> data_map = item6.data_map;

		// Returning here leaves layoutTop and noData with whatever visibility they already had.
		if (data_map == null) {
			return;
		}
		if (data_map.get("orderList")!=null) {
			if (mOrderAdapter == null) {
				mOrderAdapter = new OrderLvAdapter(getActivity());
			}
			this.orderList = new ArrayList<OrderItem>((List<OrderItem>) data_map.get("orderList"));
			Log.d("CommonDataProvider_6", "finally show order list");
			// Taken before padding: 12 orders give realCount 12 and a padded list of 18 rows.
			realCount=orderList.size();
			// matchData appends to the list object it receives, which here is a copy of the one
			// held in data_map.
			orderList = matchData(orderList);	
			// The adapter is created once and reused, but it is set on the list again on every
			// refresh.
			mOrderLv.setAdapter(mOrderAdapter);
			mOrderAdapter.refreshData(orderList);
		
			// Selecting position 0 returns the list to its first row after each refresh.
			if (orderList != null && !orderList.isEmpty()) {
				mOrderLv.setSelection(0);
			}
		}
		// Also reached when the map has no "orderList", so the top layout then shows only the
		// titles.
		layoutTop.setVisibility(View.VISIBLE);
		noData.setVisibility(View.GONE);
	}


	// 用无效条目补齐列表，每页9条
	private List<OrderItem> matchData(List<OrderItem> list){
		// i is 9 minus the remainder, so it ranges from 1 to 9. For example, 12 items add 9-3=6
		// rows (18 in all), 18 items add a full page of 9 (27 in all), and an empty list becomes 9
		// placeholders.
		int i=9-(list.size()%9);
		for (int j = 0; j < i; j++) {
			OrderItem item=new OrderItem();
			// Placeholder rows set only this description; every other field stays as the
			// no-argument constructor leaves it.
			item.order_desc="无效";
			list.add(item);
		}
		return list;
	}



	private void initView(View rootView) {
		// The selector layout draws the main theme's focus drawable.
		menuFocus = ThemeManager.mainTheme.getFocusDrawable("main");
		listFocus = getResources().getDrawable(R.drawable.user_grid_item_focus_corner);
		layoutTop=(LinearLayout) rootView.findViewById(R.id.ll_user_order);
		noData = (TextView) rootView.findViewById(R.id.no_data);

		
		mSelector = (SelectorRelativeLayout) rootView.findViewById(R.id.selector_layout);
		mSelector.setSelector(menuFocus);
		left_title=(TextView) rootView.findViewById(R.id.left_title);
		center_title=(TextView) rootView.findViewById(R.id.center_title);
		right_title=(TextView) rootView.findViewById(R.id.right_title);

		mOrderLv=(FocusListView) rootView.findViewById(R.id.order_lv);
		// Lets focus enter the row views, which is what the hasFocus checks in onKeyDown rely on.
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
		Log.d(TAG, "onkeyd:" + keyCode);
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			// Right moves focus into the list through FocusListView's own requestChildFocus.
			mOrderLv.requestChildFocus();
			break;
		case KeyEvent.KEYCODE_DPAD_DOWN: {
			if (orderList != null && !orderList.isEmpty()) {
				// the last order (the padding rows after it take no focus); getChildAt counts visible
				// children only.
				View view = mOrderLv.getChildAt(realCount - 1);
				if (view != null && view.hasFocus()) {
					return true;
				}
			}
			break;
		}
		case KeyEvent.KEYCODE_DPAD_UP: {
			if (orderList != null && !orderList.isEmpty()) {
				View view = mOrderLv.getChildAt(0);
				if (view != null && view.hasFocus()) {
					return true;
				}
			}
			break;
		}
		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}




	private void showDeleteAllDialog(String str) {
		DialogUtils.showTwoLinesSelectDialog(getActivity(), getString(R.string.tips_confirm_clear), str,
				new DialogUtils.OnSelectListener() {

					@Override
					public void onConfirm() {
					
					}

					@Override
					public void onCancel() {
						
					}
				});
	}



	@Override
	public void onPause() {
		super.onPause();
		// Hides the empty prompt on pause; the next resume runs updateDisplay, which sets it
		// again.
		noData.setVisibility(View.GONE);
	}

}
