/*
 * Base for vertical pagers whose pages are grids: it splits items into pages of numColumn items,
 * sizes each page as a fraction of the pager's inner height and builds every page as a
 * CustomGridView. Subclasses bind each grid to a GridAdapter, which holds that page's items as an
 * array along with the page index. Posters load through the shared ImageFetcher with a placeholder
 * and a fade-in. Focus and key events reach outside code through the two listener interfaces,
 * which add the page and position.
 */
package com.melsadex.join.topway.homed.search.jx.list;

import android.animation.ValueAnimator;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.DecelerateInterpolator;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import cn.melsadex.android.net.imgcache.BaseImageFetchTask;
import cn.melsadex.android.net.imgcache.ImageFetchListener;
import cn.melsadex.android.net.imgcache.ImageFetcher;

import com.melsadex.join.homed.stb.StaticResources;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.topway.homed.search.widget.CustomGridView;
import com.melsadex.join.topway.homed.search.widget.VerticalViewPager;
import com.melsadex.join.ui.ext.R;

import java.util.Collection;

public abstract class ListPagerAdapter<T> extends HeaderPagerAdapter<T> {

	/**
	 * Resolves to the runtime subclass name, so logs from this shared code name the concrete
	 * adapter.
	 */
	protected final String TAG = getClass().getSimpleName();
	protected OnFocusChangedListener onFocusChangedListener = null;
	protected OnKeyListener onKeyListener = null;
	protected ImageFetcher mFetcher;
	protected VerticalViewPager mPager;
	protected boolean isLandPoster;//是否横图
	protected long label;
	protected String labelName;
	protected int numColumn;
	/**
	 * Placeholder poster, read once at construction from StaticResources.
	 */
	protected Drawable defaultPoster;
	protected Handler mHandler = new Handler();


	public ListPagerAdapter(VerticalViewPager pager, Collection<T> datas,
			ImageFetcher fetcher, int numColumn, long label, boolean isLandPoster) {
		this.setItems(datas);
		// Items per page equals the column count, so each page is exactly one grid row.
		this.setItemsPerPage(numColumn);
		this.numColumn = numColumn;
		mFetcher = fetcher;
		mPager = pager;
		this.label = label;
		this.isLandPoster = isLandPoster;
		defaultPoster = StaticResources.getPosterDefault();
	}

	public void setLabel(long label) {
		this.label = label;
	}

	public void setLabelName(String labelName) {
		this.labelName = labelName;
	}

	public void setOnFocusChangedListener(
			OnFocusChangedListener onFocusChangedListener) {
		this.onFocusChangedListener = onFocusChangedListener;
	}

	public void setOnKeyListener(OnKeyListener onKeyListener) {
		this.onKeyListener = onKeyListener;
	}

	public int getNumColumn(){
		return this.numColumn;
	}
	@Override
	public float getPageWidth(int position) {
		// Width is a fraction of the inner height because the pager runs vertically; e.g. if
		// dp2px(246) is 369 and the inner height is 738, each page is 0.5 and two rows show.
		int ph = mPager.getMeasuredHeight() - mPager.getPaddingTop()
				- mPager.getPaddingBottom();
		Log.d(TAG, "getPageWidth -> Pager height = " + ph);
		// Landscape posters take precedence over header rows.
		if (isLandPoster)
			return StbApp.dp2px(160) * 1.0f / ph;
		// item view type 1 with header type 0 uses the smaller height
		if (isHasHeader() && 1 == getItemViewType(position)) {
			if (getHeaderType() == 0)
				return StbApp.dp2px(260) * 1.0f / ph;
			return StbApp.dp2px(525) * 1.0f / ph;
		} else
			return StbApp.dp2px(246) * 1.0f / ph;
	}

	@Override
	public View createView(ViewGroup container, int position) {
		CustomGridView grid = new CustomGridView(container.getContext());
		grid.setClipChildren(false);
		grid.setNumColumns(this.numColumn);
		grid.setHorizontalSpacing(StbApp.dp2px(20));//横向间距20
		grid.setVerticalScrollBarEnabled(false);
		grid.setSelector(container.getContext().getResources().getDrawable(R.drawable.transparent_background));
		// Lets items inside the grid take focus before the grid itself does.
		grid.setDescendantFocusability(CustomGridView.FOCUS_AFTER_DESCENDANTS);
		return grid;
	}

	/**
	 * The overloads default the resize to 250 and the placeholder to none.
	 */
	protected void loadImage(String url, ImageView v) {
		loadImage(url, v, 250);
	}

	protected void loadImage(String url, ImageView v, Drawable bitmap) {
		loadImage(url, v, bitmap, 250);
	}

	protected void loadImage(String url, ImageView v, int resize)
	{
		loadImage(url, v, null, resize);
	}
	protected void loadImage(String url, ImageView v, Drawable bitmap, int resize) {
		final BaseImageFetchTask task = mFetcher.getBaseTask(url);
		// The placeholder goes on the background so the fetched image draws over it.
		if (bitmap != null)
			v.setBackgroundDrawable(bitmap);
		final ImageView iv = v;
		task.setListener(new ImageFetchListener() {
			@Override
			public void OnComplete(int result_code) {

				// Only code 0 fades the image in, over 300ms.
				if (result_code == 0) {
					AlphaAnimation fadeImage = new AlphaAnimation(0, 1);
					fadeImage.setDuration(300);
					fadeImage.setInterpolator(new DecelerateInterpolator());
					iv.startAnimation(fadeImage);
				}
			}
		});

		// A resize of 0 or less leaves the task's size as it was.
		if (resize > 0) {
			task.setSize(resize);
		}

		mFetcher.loadImage(task, v);
	}

	public abstract static class GridAdapter<T> extends BaseAdapter implements View.OnClickListener, View.OnFocusChangeListener, View.OnKeyListener {

		/**
		 * This page's items; may be null, and the count is then 0.
		 */
		private T[] data;
		protected int page;
		protected ValueAnimator anim;

		public GridAdapter(T[] data, int page) {
			this.data = data;
			this.page = page;
		}

		/**
		 * Replaces the items and the page index, then notifyDataSetChanged makes the grid rebind
		 * its views.
		 */
		public void setData(T[] data, int page) {
			this.data = data;
			this.page = page;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			if (data == null || data.length <= 0) {
				return 0;
			}
			return data.length;
		}

		@Override
		public T getItem(int position) {
			// Positions at or past the count give null instead of indexing out of the array.
			if (data == null || data.length <= 0
					|| position >= getCount()) {
				return null;
			}
			return data[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

	}

	/**
	 * Adds the page index and the position within the page so a listener can locate the item
	 * across pages.
	 */
	public static interface OnFocusChangedListener {
		public void onFocusChanged(View v, boolean hasFocus, int page, int position);
	}

	/**
	 * Returning true consumes the key; SearchGridAdapter.onKey passes this value back to the view.
	 */
	public static interface OnKeyListener {
		public boolean onKey(View v, int keyCode, KeyEvent event, int page, int position);
	}

}
