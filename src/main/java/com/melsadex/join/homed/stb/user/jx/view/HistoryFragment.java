/*
 * Shows the viewer's watch history as a vertically paged list whose data and state are held by
 * HistoryPresenter, bound through the @Presenter annotation. The presenter hands over three lists
 * through setHistoryPage. These are flattened into historyItemList for the position label, and a
 * fresh HistoryPagerAdapter is built and wired to the click, key and focus listeners. Page
 * selection and scroll-to-bottom events from the pager are passed back to the presenter. Remote
 * keys go to the presenter first. initView must have run before setHistoryPage, because the
 * adapter is bound to mHistoryVp.
 */
package com.melsadex.join.homed.stb.user.jx.view;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.melsadex.android.reflect.SysUtils;

import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.StringConfig;
import com.melsadex.join.homed.stb.user.jx.Presenter;
import com.melsadex.join.homed.stb.user.jx.adapter.HistoryPagerAdapter;
import com.melsadex.join.homed.stb.user.jx.bean.HistoryItem;
import com.melsadex.join.homed.stb.user.jx.contract.HistoryContract;
import com.melsadex.join.homed.stb.user.listener.OnFocusListener;
import com.melsadex.join.homed.stb.user.listener.OnItemClickListener;
import com.melsadex.join.homed.stb.user.listener.OnItemKeyListener;
import com.melsadex.join.homed.stb.user.jx.listener.OnItemLongClickListener;
import com.melsadex.join.homed.stb.user.jx.presenter.HistoryPresenter;
import android.support.v4.view.VerticalViewPager2;
import com.melsadex.join.homed.stb.util.AnimUtils;
import com.melsadex.join.ui.user.R;

import java.util.ArrayList;
import java.util.List;

@Presenter(HistoryPresenter.class)
public class HistoryFragment extends CommonFragment<HistoryContract.View, HistoryContract.Presenter> implements HistoryContract.View {
	private VerticalViewPager2 mHistoryVp;
	private HistoryPagerAdapter mPagerAdapter;
	
	/**
	 * Turns the focused item into a 1-based position in the flattened list, so the third item
	 * shows "3". The size check skips the label while no history has been loaded.
	 */
	private OnFocusListener<HistoryItem> mFoucsListener = new OnFocusListener<HistoryItem>() {
		@Override
		public void onFocus(int position, HistoryItem t) {
			if (historyItemList.size() > 0){
				int currentPosition = historyItemList.indexOf(t);
				setCurrentPage(String.valueOf(currentPosition + 1));
			}
		}
	};
	
	/**
	 * Declared as a plain click listener but built as a long-click one, so the adapter can also
	 * report long presses. A long press is treated exactly like the remote's MENU key.
	 */
	private OnItemClickListener<HistoryItem> mClickListener = new OnItemLongClickListener<HistoryItem>() {
		@Override
		public void OnItemLongClick(HistoryItem t) {
			getPresenter().onKey(KeyEvent.KEYCODE_MENU);
		}
		@Override
		public void OnItemClick(HistoryItem history){
			getPresenter().onItemClick(history);
		}
	};
	
	/**
	 * Right on the presenter's last item shakes the host view instead of moving, and otherwise
	 * jumps the pager to the page the adapter computes for the next item. Either way the key is
	 * consumed. Down on the last page shakes and consumes. On other pages it returns false so
	 * normal focus movement continues.
	 */
	private OnItemKeyListener<HistoryItem> mKeyListener = new OnItemKeyListener<HistoryItem>() {
		public boolean onRight(View v, int pos, HistoryItem t){
			if (getPresenter().isLastOne(t)){
				anim = AnimUtils.startShakeAnimator(anim, getHostView(), v, -1, true);
			} else {
				mHistoryVp.setCurrentItem(mPagerAdapter.getNextPage(t));
			}
			return true;
		}
		@Override
		public boolean onDown(View v, int pos, HistoryItem t) {
			if (getPresenter().isLastPage()){
				anim = AnimUtils.startShakeAnimator(anim, getHostView(), v, 1, false);
				return true;
			}
			return false;
		}
	};
	/**
	 * Holds today, week and earlier entries in that order, matching the adapter's display order,
	 * so indexOf gives the on-screen position. It starts empty rather than null.
	 */
	private List<HistoryItem> historyItemList = new ArrayList<>();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with a null root, so the container's layout params are not applied to the root
		// view.
		View view = inflater.inflate(R.layout.user_common_fragment_layout, null);
		initView(view, "观看历史");
		return view;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}
	
	@Override
	public void initView(View view, String menuTitle) {
		super.initView(view, menuTitle);
		setNoDataRes(StringConfig.sNoWatchHistory, R.drawable.user_tips_no_history);
		setDeleteAllTips(getResources().getString(R.string.user_tips_delete_all_history));
		mHistoryVp = getVerticalViewPager();
		mHistoryVp.setOnPageChangeListener(new VerticalViewPager2.OnPageChangeListener() {
			@Override
			public void onPageSelected(int pos) {
				// With count type 0 the label counts pages (pos 0 shows "1"). Otherwise only the
				// focus listener updates it, with item positions. The presenter always learns the
				// page.
				if (BusinessConfig.sUserCountType == 0){
					setCurrentPage(String.valueOf(pos + 1));
				}
				getPresenter().setPage(pos);
			}
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
			@Override
			public void onPageScrollStateChanged(int state) {}
		});
		mHistoryVp.setOnScrollListener(new VerticalViewPager2.OnScrollListener() {
			@Override
			public void scrollToTop(boolean isFirstPage) {}
			@Override
			public void scrollToBottom(boolean isLastPage) {
				// The footer tip and the presenter's bottom flag are updated together, so both
				// agree on whether the last page is reached.
				showFooterTips(isLastPage);
				getPresenter().setBottom(isLastPage);
			}
		});
		// When top key tips are hidden, clipping is turned off on the pager and its parent so
		// children can draw outside their bounds.
		if (!BusinessConfig.sIsShowUserListTopKeyTips){
			mHistoryVp.setClipChildren(false);
			((ViewGroup) mHistoryVp.getParent()).setClipChildren(false);
		}
		// Touch-screen scroll mode is enabled only when the system product model equals this exact
		// string.
		if ("XDH-0F-A1".equals(SysUtils.getSystemProperty("ro.product.model"))){
			mHistoryVp.setTouchScreenScrollMode(true);
		}
	}
	
	@Override
	public void setPageNumber(int currentPage, int totalPage) {
		// getString needs the fragment attached to an activity, so page text is set only while it
		// is added. The total is formatted through the page string resource.
		if (isAdded())
			setPage(String.valueOf(currentPage), String.format(getString(R.string.page), totalPage));
	}

	@Override
	public void showTipNoData(boolean showNoData) {
		showNoDataTips(showNoData);
	}

	@Override
	public void setDeleteMode(boolean isDeleteMode) {
		// The adapter does not exist until the first setHistoryPage, so earlier calls are ignored.
		if (mPagerAdapter != null)
			mPagerAdapter.setDeleteMode(isDeleteMode);
	}

	@Override
	public void setTipsInfo(boolean clearAllable) {
		setHeaderTipsInfo(clearAllable);
	}

	@Override
	public void setHistoryPage(List<HistoryItem> todayHistory, List<HistoryItem> weekHistory, List<HistoryItem> earlierHistory) {
		Log.d(TAG, "setHistoryPage " + System.currentTimeMillis());
		// When the external option is 1 and there is no login or the login has this exact user
		// name, the empty state is forced and both page counters are hidden. It returns before the
		// list or adapter is touched, so any earlier data stays.
		if (BusinessConfig.getExtIntOption("default_user_no_history",0) == 1 &&
				(StbApp.currentLogin == null || StbApp.currentLogin.user_name.equals("InternalUser13") )){
			showTipNoData(true);
			currentPgTv.setVisibility(View.GONE);
			totalPgTv.setVisibility(View.GONE);
			return;
		}
		
		historyItemList.clear();
		historyItemList.addAll(todayHistory);
		historyItemList.addAll(weekHistory);
		historyItemList.addAll(earlierHistory);
		
		// A new adapter is created on every call rather than updating the old one. setViewPager
		// precedes setAdapter so the adapter knows its pager when it is attached.
		mPagerAdapter = new HistoryPagerAdapter(getActivity());
		mPagerAdapter.setData(todayHistory, weekHistory, earlierHistory);
		mPagerAdapter.setOnItemClickListener(mClickListener);
		mPagerAdapter.setOnItemKeyListener(mKeyListener);
		mPagerAdapter.setOnFocusListener(mFoucsListener);
		mPagerAdapter.setViewPager(mHistoryVp);
		mHistoryVp.setAdapter(mPagerAdapter);
	}

	@Override
	public void onDestroyView() {
		if (mHistoryVp != null) {
			// Detaching the adapter drops the pager's link to it before the view hierarchy goes
			// away.
			mHistoryVp.setAdapter(null);
		}
		super.onDestroyView();
	}
	
	@Override
	public void notifyDataChange() {
		if (mPagerAdapter != null)
			mPagerAdapter.notifyPagerChange();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode){
		// BACK is decided only by the presenter, with no null check. Other keys try the presenter
		// if present and fall through to the base class when it does not handle them.
		case KeyEvent.KEYCODE_BACK:
			return getPresenter().onBackPress();
		default:
			if (getPresenter() != null && getPresenter().onKey(keyCode)){
				return true;
			}
			break;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onDelete() {
		getPresenter().setDeleteMode(true);
	}

	@Override
	public void onDeleteAll() {
		getPresenter().deleteAll();
	}
	
	@Override
	public void scrollToTop() {
		// Resets the label and the pager together, so the label never shows a stale page after
		// returning to the top.
		setCurrentPage(String.valueOf(1));
		mHistoryVp.setCurrentItem(0);
	}
	
	@Override
	public boolean focusable() {
		return getPresenter().hasData();
	}
	
	@Override
	public void afterClear() {
		hideFocus();
	}
	
	@Override
	public void showDialogDelete() {
		showDialog();
	}
	
	@Override
	public void updateData() {
		getPresenter().getVodHistoryList();
	}
	
	@Override
	public void onHidden() {
		if (getPresenter() == null){
			return;
		}
		getPresenter().onFragmentHide();
	}

}
