/*
 * Shows the user's common-use channel list in a vertical pager driven by CommonUsePresenter, with
 * the same listener and adapter wiring as the history view. It also tracks whether a delete may
 * have altered the channel set. Entering delete mode, delete-all, or any item click while in
 * delete mode sets changed. onDestroyView then posts a channel-source-changed event on the UI
 * thread after 2000 ms and clears the flag. setFavoritePager must run before setDeleteMode, and
 * initView before setFavoritePager.
 */
package com.melsadex.join.homed.stb.user.jx.view;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.melsadex.android.Log;
import cn.melsadex.android.otto.OttoUtils;

import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.StringConfig;
import com.melsadex.join.homed.stb.user.jx.Presenter;
import com.melsadex.join.homed.stb.user.jx.adapter.CommonUsePageAdapter;
import com.melsadex.join.homed.stb.user.jx.bean.CommonUseItem;
import com.melsadex.join.homed.stb.user.jx.contract.CommonUseContract;
import com.melsadex.join.homed.stb.user.listener.OnFocusListener;
import com.melsadex.join.homed.stb.user.listener.OnItemClickListener;
import com.melsadex.join.homed.stb.user.listener.OnItemKeyListener;
import com.melsadex.join.homed.stb.user.jx.listener.OnItemLongClickListener;
import com.melsadex.join.homed.stb.user.jx.presenter.CommonUsePresenter;
import android.support.v4.view.VerticalViewPager2;
import com.melsadex.join.homed.stb.util.AnimUtils;
import com.melsadex.join.topway.homed.live.datasource.homed.HomedDataSourceManager;
import com.melsadex.join.ui.user.R;

import java.util.List;

@Presenter(CommonUsePresenter.class)
public class MyTVsFragment extends CommonFragment<CommonUseContract.View, CommonUseContract.Presenter> implements CommonUseContract.View {
	/**
	 * True when a delete may have altered the list. It is read and reset only in onDestroyView.
	 */
	private boolean changed = false;
	/**
	 * Set true in onDelete and never cleared in this class. After delete mode has been entered
	 * once, later clicks also mark changed.
	 */
	private boolean deleteMode = false;
	private VerticalViewPager2 favoriteVp;
	private CommonUsePageAdapter mPagerAdapter;
	/**
	 * Null until setFavoritePager, and it is the same list object the presenter passed in.
	 */
	private List<CommonUseItem> favoriteItemList;
	
	private OnFocusListener<CommonUseItem> mFocusListener = new OnFocusListener<CommonUseItem>() {
		@Override
		public void onFocus(int position, CommonUseItem t) {
			// The null and size checks skip the label until data arrives. Otherwise the label
			// shows a 1-based position, so index 0 shows "1".
			if (favoriteItemList != null && favoriteItemList.size() > 0){
				setCurrentPage(String.valueOf(favoriteItemList.indexOf(t) + 1));
			}
		}
	};
	
	private OnItemClickListener<CommonUseItem> mClickListener = new OnItemLongClickListener<CommonUseItem>() {
		@Override
		public void OnItemLongClick(CommonUseItem t) {
			getPresenter().onKey(KeyEvent.KEYCODE_MENU);
		}
		@Override
		public void OnItemClick(CommonUseItem favoriteItem) {
			// A click in delete mode may remove a channel, so it marks the list as changed before
			// the presenter handles it.
			if (deleteMode){
				changed = true;
			}
			Log.d(TAG, "OnItemClick: ");
			getPresenter().onItemClick(favoriteItem);
		}
	};
	
	private OnItemKeyListener<CommonUseItem> mKeyListener = new OnItemKeyListener<CommonUseItem>() {
		@Override
		public boolean onRight(View v, int pos, CommonUseItem t) {
			// Right on the last item shakes instead of moving. Otherwise the pager jumps to the
			// adapter's page for the next item. The key is consumed in both cases.
			if (getPresenter().isLastOne(t)){
				anim = AnimUtils.startShakeAnimator(anim, getHostView(), v, -1, true);
			} else {
				favoriteVp.setCurrentItem(mPagerAdapter.getNextPage(t));
			}
			return true;
		}
		@Override
		public boolean onDown(View v, int pos, CommonUseItem t) {
			// Only on the last page is Down consumed with a shake. Elsewhere false lets normal
			// focus movement go on.
			if (getPresenter().isLastPage()){
				anim = AnimUtils.startShakeAnimator(anim, getHostView(), v, 1, false);
				return true;
			}
			return false;
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.user_common_fragment_layout, null);
		// The title comes from the inherited menuTitle field rather than a literal.
		initView(view, menuTitle);
		return view;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}
	
	@Override
	public void initView(View view, String menuTitle) {
		super.initView(view, menuTitle);
		setNoDataRes(StringConfig.sNoFavChannel, R.drawable.user_tips_no_favorite);
		Log.d(TAG, "initView  menuTitle = " + this.menuTitle);
		favoriteVp = getVerticalViewPager();
		favoriteVp.setOnPageChangeListener(new VerticalViewPager2.OnPageChangeListener() {
			@Override
			public void onPageSelected(int pos) {
				getPresenter().setPage(pos);
				// The page label follows the pager only with count type 0. Otherwise the focus
				// listener sets item positions.
				if (BusinessConfig.sUserCountType == 0){
					setCurrentPage(String.valueOf(pos + 1));
				}
			}
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
			@Override
			public void onPageScrollStateChanged(int state) {}
		});
		
		favoriteVp.setOnScrollListener(new VerticalViewPager2.OnScrollListener() {
			@Override
			public void scrollToTop(boolean isFirstPage) {
			}
			@Override
			public void scrollToBottom(boolean isLastPage) {
				MyTVsFragment.this.showFooterTips(isLastPage);
				getPresenter().setBottom(isLastPage);
			}
		});
	}

	@Override
	public void setFavoritePager(List<CommonUseItem> favoriteItems, int currentPage) {
		// A new adapter is built on every call, bound to favoriteVp before being set as its
		// adapter.
		favoriteItemList = favoriteItems;
		mPagerAdapter = new CommonUsePageAdapter(getActivity(), favoriteItems);
		mPagerAdapter.setOnItemClickListener(mClickListener);
		mPagerAdapter.setOnItemKeyListener(mKeyListener);
		mPagerAdapter.setOnFocusListener(mFocusListener);
		mPagerAdapter.setViewPager(favoriteVp);
		favoriteVp.setAdapter(mPagerAdapter);
	}

	@Override
	public void onDestroyView() {
		Log.d(TAG, "onDestroyView " + this + ", changed = " + changed);
		// Other listeners are told the channel source changed only if a delete may have happened,
		// and only after a 2000 ms delay. The flag is then reset so a later view starts clean.
		if (changed){
			OttoUtils.postDelayedOnUiThread(new HomedDataSourceManager.OttoHomedChannelSourceChanged(), 2000);
		}
		changed = false;
		if (favoriteVp != null) {
			favoriteVp.setAdapter(null);
		}
		super.onDestroyView();
	}
	
	@Override
	public void notifyDataChange(int nextPage) {
		if (mPagerAdapter != null)
			mPagerAdapter.notifyPagerChange(nextPage);
	}

	@Override
	public void showTipNoData(boolean showNoData) {
		showNoDataTips(showNoData);
	}
	
	@Override
	public void onDelete() {
		Log.d(TAG, "onDelete: ");
		getPresenter().setDeleteMode(true);
		deleteMode = true;
		changed = true;
	}

	@Override
	public void onDeleteAll() {
		getPresenter().deleteAll();
		changed = true;
	}

	@Override
	public void setDeleteMode(boolean isDeleteMode) {
		// mPagerAdapter is used without a null check, so this requires setFavoritePager to have
		// run first.
		mPagerAdapter.setDeleteMode(isDeleteMode);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode){
		case KeyEvent.KEYCODE_BACK:
			// BACK is decided only by the presenter. Other keys go to the base class when the
			// presenter is missing or declines them.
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
	public void setTipsInfo(boolean clearAllable) {
		setHeaderTipsInfo(clearAllable);
	}
	
	@Override
	public void setTotalPage(int currentPage, int totalPage) {
		// getString needs the fragment attached to an activity, so page text is set only while it
		// is added.
		if (isAdded())
			setPage(String.valueOf(currentPage), String.format(getString(R.string.page), totalPage));
	}
	
	@Override
	public void scrollToTop() {
		setCurrentPage(String.valueOf(1));
		favoriteVp.setCurrentItem(0);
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
		// The title is handed to the presenter before the list is fetched, so the fetch runs with
		// the current title.
		getPresenter().setTitle(menuTitle);
		getPresenter().getFavoriteList();
	}
	
	@Override
	public void onHidden() {
		if (getPresenter() == null){
			return;
		}
		getPresenter().onFragmentHide();
	}

}
