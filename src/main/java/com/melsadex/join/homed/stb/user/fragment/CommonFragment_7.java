/*
 * Lists the devices logged in to an account and lets the user force one off. On each resume,
 * updateDisplay copies the "deviceList" entry of the first content item's data map, pads it with
 * marker devices to a multiple of nine, and gives it to a MultiDeviceLvAdapter wired to this
 * fragment's listeners. A click asks the provider, cast to CommonDataProvider_7, to force that
 * device's logout. A focus change stores the row index in currentPosition and updates the page
 * indicator against totalCount, the unpadded size. onKeyDown uses these two fields to keep focus
 * off padding rows. The static startActivity opens CommonActivity with home and user ids once a
 * child-lock check passes.
 */
package com.melsadex.join.homed.stb.user.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import cn.melsadex.android.widget.SelectorRelativeLayout;

import com.melsadex.join.homed.lib.data.account.Device;
import com.melsadex.join.homed.stb.EntryRouter;
import com.melsadex.join.homed.stb.account.admin.AccountAdminManager;
import com.melsadex.join.homed.stb.user.CommonActivity;
import com.melsadex.join.homed.stb.user.jx.adapter.MultiDeviceLvAdapter;
import com.melsadex.join.homed.stb.user.basedata.SuperDataProviderFragment;
import com.melsadex.join.homed.stb.user.data.CommonDataProvider_7;
import com.melsadex.join.homed.stb.user.listener.OnFocusListener;
import com.melsadex.join.homed.stb.user.listener.OnItemClickListener;
import com.melsadex.join.ui.user.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CommonFragment_7 extends SuperCommonBaseFragment {
	public static final String TAG = CommonFragment_7.class.getSimpleName();

	/**
	 * Intent extra keys filled by startActivity.
	 */
	public static final String EXTRA_USER_ID = "extra_user_id";
	public static final String EXTRA_HOME_ID = "extra_home_id";

	/**
	 * Adapter index of the focused row as reported by the focus callback; onKeyDown compares it
	 * with totalCount.
	 */
	private int currentPosition;
	/**
	 * Number of real devices before matchData pads the list.
	 */
	private int totalCount;

	private SelectorRelativeLayout selectorLayout;

	public static
	final void startActivity(final Context context, final String home_id, final String user_id) {
		// The activity starts only from the verify callback, and only when it reports true; a
		// failed check does nothing.
		AccountAdminManager.get().verifyChildLockPwd(2,
				new AccountAdminManager.VerifyResult() {
					@Override
					public void onVerifyResult(boolean verify) {
						if (!verify) {
							return;
						}
						Intent intent = EntryRouter.getHostedEntry(CommonActivity.class);
						intent.putExtra(EXTRA_HOME_ID, home_id);
						intent.putExtra(EXTRA_USER_ID, user_id);

						context.startActivity(intent);
					}
				});
	}
	

	/**=================================common fragment layout 7==========================**/


	public static final String UPDATE_MULTIDEVICE_LIST = "update_multidevice_list";
	private MultiDeviceLvAdapter mDeviceAdapter;
	private ListView mDeviceLv;
	
	/**
	 * Only logs the action it receives; registerUpdateBroadcast attaches it to
	 * UPDATE_MULTIDEVICE_LIST.
	 */
	private BroadcastReceiver updateDevicesReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG,"onReceive "+intent.getAction());
		}

	};

	



	private OnItemClickListener<Device> mClickListener = new OnItemClickListener<Device>() {

		@Override
		public void OnItemClick(Device item) {
			//强制踢下线
			((CommonDataProvider_7)dataProvider).forceLogout(item);
		}
	};
	private OnFocusListener<Device> mFocusListener = new OnFocusListener<Device>() {

		@Override
		public void onFocus(int flag, Device item) {
			currentPosition = flag;
			// flag is zero-based, so focusing the third of 5 devices passes 3 and 5 to
			// setPageInfo.
			setPageInfo(currentPosition+1, totalCount, true);
		}

	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.user_fragment_common_7, null);
		initView(rootView);

		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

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
		// With a null or empty content list the method changes nothing, so the list keeps its
		// previous rows.
		if (dataProvider.currentContentList != null && dataProvider.currentContentList.size() > 0) {
			SuperDataProviderFragment.BaseContentItem item = dataProvider.currentContentList.get(0);
			CommonDataProvider_7.ContentItem_7 item7 = (CommonDataProvider_7.ContentItem_7) item;
			Map<String, Object> data_map = item7.data_map;
			if (data_map==null) {
				return;
			}
			if (data_map.get("deviceList")!=null) {
				if (mDeviceAdapter == null) {
					mDeviceAdapter = new MultiDeviceLvAdapter(getActivity());
				}
				
				// The listeners and the adapter are set again on every refresh; the adapter object
				// is created only once.
				mDeviceAdapter.setOnItemClickListener(mClickListener);
				mDeviceAdapter.setOnItemFocusListener(mFocusListener);
				mDeviceLv.setAdapter(mDeviceAdapter);
				// Copying keeps the padding rows out of the list stored in data_map.
				List<Device> deviceList = new ArrayList<Device>((List<Device>) data_map.get("deviceList"));
				// For example, 4 devices give totalCount 4 and a padded list of 9.
				totalCount=deviceList.size();
				Log.d(TAG, "updateDisplay: devices before size = " + deviceList.size());
				deviceList=matchData(deviceList);
				Log.d(TAG, "updateDisplay: devices after size = " + deviceList.size());
				mDeviceAdapter.refreshData(deviceList);
			}
		}
	}
	
	private List<Device> matchData(List<Device> list){
		// Same arithmetic as the order list: 10 devices add 9-1=8 markers, giving 18 rows, and an
		// exact multiple of nine gains a full extra page.
		int i=9-(list.size()%9);
		for (int j = 0; j < i; j++) {
			Device device = new Device(); //补齐用的空数据，手动设置type=100作为标记
			device.device_type=100;
			list.add(device);
		}
		return list;
	}

	private void initView(View rootView) {
		
		mDeviceLv = (ListView) rootView.findViewById(R.id.user_multi_device_lv);
		// The empty view shows only while the adapter has no items.
		mDeviceLv.setEmptyView(rootView.findViewById(R.id.no_device_layout));
		mDeviceLv.setItemsCanFocus(true);

		selectorLayout = (SelectorRelativeLayout) rootView.findViewById(R.id.selector_layout);
	}
	
	//注册刷新列表界面通知
		private void registerUpdateBroadcast(){
			// Registers updateDevicesReceiver on the hosting activity for UPDATE_MULTIDEVICE_LIST.
			IntentFilter filter = new IntentFilter();
			filter.addAction(UPDATE_MULTIDEVICE_LIST);
			getActivity().registerReceiver(updateDevicesReceiver, filter);
		}

	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.d(TAG,"onKeyDown: keycode ="+keyCode+" ,currentPosition = "+currentPosition+" ,totalCount ="+totalCount);
		if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
			if (mDeviceLv != null && mDeviceLv.getChildCount() > 0 && !mDeviceLv.hasFocus() ) {
				mDeviceLv.getChildAt(0).requestFocus();
				return true;
			}
		}
		if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
			// For example, with totalCount 4, down while index 3 is focused keeps focus on that
			// row.
			if (currentPosition==(totalCount-1)) {
				// getChildAt counts visible children, so the adapter position is offset by the
				// first visible position.
				View view = mDeviceLv.getChildAt(currentPosition - mDeviceLv.getFirstVisiblePosition());
				if (view != null) {
					view.requestFocus();
				}
				return true;
			}
		}else {
			if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
				if (currentPosition==0) {
					return true;
				}
			}
			
		}
		return super.onKeyDown(keyCode, event);
	}

}
