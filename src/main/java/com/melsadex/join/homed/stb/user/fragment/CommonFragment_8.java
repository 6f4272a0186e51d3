/*
 * Shows the user's channel list for editing in a WeightGridLayout. On each resume, updateDisplay
 * takes "channelList" from the first content item's data map, and showChannels builds a new
 * ChannelLvAdapter on it, hands the adapter to the provider and keeps its items in mChannelList.
 * The adapter's edit callbacks (top, lock, show, favorite, move) are forwarded by position to
 * CommonDataProvider_8, and onPause saves through the provider when its modified flag is set. With
 * no content, the grid and its heading are hidden and the no-data text appears after a two-second
 * delay on mUiHandler.
 */
package com.melsadex.join.homed.stb.user.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.melsadex.android.widget.SelectorRelativeLayout;
import cn.melsadex.android.widget.WeightGridLayout;

import com.melsadex.join.homed.stb.user.jx.adapter.ChannelLvAdapter;
import com.melsadex.join.homed.stb.user.basedata.SuperDataProviderFragment;
import com.melsadex.join.homed.stb.user.data.CommonDataProvider_8;
import com.melsadex.join.homed.stb.user.jx.bean.EditChannel;
import com.melsadex.join.homed.stb.user.listener.OnChannelClickListener;
import com.melsadex.join.ui.user.R;

import java.util.List;
import java.util.Map;

public class CommonFragment_8 extends SuperCommonBaseFragment {
	private final static String TAG = "CommonFragment_8";
	public static final String EXTRA_USER_ID = "extra_user_id";
	private SelectorRelativeLayout mSelector;
	private WeightGridLayout mChannelLv;
	private TextView no_data;
	private TextView user_my_channel_tv;
	/**
	 * Items returned by the adapter after showChannels has run.
	 */
	private List<EditChannel> mChannelList;
	private int currentPosition;

	private ChannelLvAdapter mChannelAdapter;

	/**
	 * =================================common fragment layout 8==========================
	 **/

	private OnChannelClickListener onChannelClickListener = new OnChannelClickListener() {
		
		@Override
		public void onSwap(int position) {

		}

		@Override
		public void onTop(int position) {
			((CommonDataProvider_8) dataProvider).setTop(position);
		}

		@Override
		public void saveMoveData(List<EditChannel> data) {
			((CommonDataProvider_8) dataProvider).saveMoveData(data);
		}

		@Override
		public void onLock(int position) {
			((CommonDataProvider_8) dataProvider).setLock(position);
		}

		@Override
		public void onShow(int position) {
			((CommonDataProvider_8) dataProvider).setShow(position);
		}

		@Override
		public void onFavorite(int position) {
			((CommonDataProvider_8) dataProvider).setFavorite(position);
		}

		@Override
		public void onSelected(int position) {
			// position is zero-based, so selecting the first channel of 20 passes 1 and 20 to
			// setPageInfo.
			setPageInfo(position + 1, realCount, true);
		}
	};
	/**
	 * Size of the channel list as received; no padding is added here.
	 */
	private int realCount;
	/**
	 * Pending task that shows the no-data text, kept so that a later refresh can cancel it.
	 */
	Runnable mRunnable;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.user_fragment_common_8, null);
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
		if (dataProvider.currentContentList == null
				|| dataProvider.currentContentList.size() <= 0) {
			user_my_channel_tv.setVisibility(View.GONE);
			mChannelLv.setVisibility(View.GONE);
			// Cancels the previous pending task before posting a new one, so repeated empty
			// refreshes queue only the latest.
			mUiHandler.removeCallbacks(mRunnable);
			mRunnable = new Runnable() {
				
				@Override
				public void run() {
					no_data.setVisibility(View.VISIBLE);
				}
			};
			// The no-data text appears after 2000 ms unless a refresh with data removes the task
			// first.
			mUiHandler.postDelayed(mRunnable, 2000);

		} else {
			SuperDataProviderFragment.BaseContentItem item = dataProvider.currentContentList.get(0);
			CommonDataProvider_8.ContentItem_8 item8 = (CommonDataProvider_8.ContentItem_8) item;
			Map<String, Object> data_map = item8.data_map;
			// Returning here leaves every view's visibility unchanged.
			if (data_map == null) {
				return;
			}
			if (data_map.get("channelList") != null) {
				user_my_channel_tv.setVisibility(View.VISIBLE);
				mChannelLv.setVisibility(View.VISIBLE);
				mUiHandler.removeCallbacks(mRunnable);
				no_data.setVisibility(View.GONE);
				// The list from data_map goes to the adapter as it is, with no copy made here.
				List<EditChannel> channelList = (List<EditChannel>) data_map.get("channelList");
				realCount = channelList.size();
				mChannelList = showChannels(channelList);
			}
		}
	}

	/**
	 * Returns null and keeps the current adapter when list is null. Otherwise it builds a new
	 * adapter on each call, registers it with the provider through offerAdapter, and returns the
	 * adapter's items.
	 */
	public List<EditChannel> showChannels(List<EditChannel> list) {
		if (list == null)
			return null;
		mChannelAdapter = new ChannelLvAdapter(list);
		mChannelAdapter.setOnChannelClickListener(onChannelClickListener);
		mChannelLv.setFocusOnSelectedChildFirst(true);
		mChannelLv.setPopulateOptimization(true);
		mChannelLv.setDrawDividerOnParentEdge(false);
		mChannelLv.setDivider(getResources().getDrawable(R.drawable.divider_line_drawable),null);
		mChannelLv.setAdapter(mChannelAdapter);

		((CommonDataProvider_8) dataProvider).offerAdapter(mChannelAdapter);
		return mChannelAdapter.getItems();
	}

	private void initView(View rootView) {
		mSelector = (SelectorRelativeLayout) rootView.findViewById(R.id.selector_layout);
		mChannelLv = (WeightGridLayout) rootView.findViewById(R.id.user_channel_lv);
		no_data = (TextView) rootView.findViewById(R.id.no_data);
		user_my_channel_tv = (TextView) rootView.findViewById(R.id.user_my_channel_tv);
	}

	@Override
	public void onPause() {
		super.onPause();
		CommonDataProvider_8 provider_8 = (CommonDataProvider_8) dataProvider;
		// Saves only when the provider's modified flag is set and an adapter exists: saveData runs
		// first, then the personal list is updated from the adapter's current items.
		if (provider_8.modified && mChannelAdapter != null) {
			provider_8.saveData();
			provider_8.updatePersonalList(mChannelAdapter.getItems());
		}
	}

	@Override
	public void onDestroy() {
		// Clears the adapter's listener so that it no longer forwards edits to the provider
		// through this fragment.
		if (mChannelAdapter != null) {
			mChannelAdapter.setOnChannelClickListener(null);
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Scroll handling applies to every key except a right press made while the grid lacks
		// focus. Up or down is consumed when scrollToTop or scrollToBottom returns true; every
		// other case goes to the superclass.
		if (keyCode != KeyEvent.KEYCODE_DPAD_RIGHT || mChannelLv.hasFocus() || mChannelLv == null) {
			if (mChannelAdapter != null) {
				if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
					if (mChannelAdapter.scrollToTop()) {
						return true;
					}
				}

				if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
					if (mChannelAdapter.scrollToBottom()) {
						return true;
					}
				}
			}
		}

		return super.onKeyDown(keyCode, event);
	}
}
