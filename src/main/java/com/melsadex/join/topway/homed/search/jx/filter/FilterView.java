/*
 * Builds one horizontal filter row: a caption, a thin divider, a scrolling list of option chips
 * and a right arrow shown while more options lie past the right end. setItems binds a FilterItem
 * and a click listener. The inner adapter keeps a selected flag per option and reports each change
 * to the listener along with the row's typeId. In exclusion mode, clicking a new option clears the
 * previous one; otherwise options toggle on their own. Left or right presses with nowhere to go
 * shake the view given to setSelectorView.
 */
package com.melsadex.join.topway.homed.search.jx.filter;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.melsadex.join.homed.lib.data.filter.ItemType;
import com.melsadex.join.homed.stb.R;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.util.AnimUtils;
import cn.melsadex.android.res.ResUtils;
import com.melsadex.join.topway.homed.widget.SimpleAdapterView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FilterView extends FrameLayout {

	// SortBy
	public static final int TYPE_SORT = -1;

	// payfilter
	public static final int TYPE_PAY = -2;

	private SimpleAdapterView mList;
	private TextView mTvName;
	private FilterItemAdapter mAdapter;
	private ImageView mImgArrow;
	private FilterItem mFilterItem;
	/**
	 * Receives every selection change; it stays null until setItems is called.
	 */
	private FilterViewLayout.OnClickListener onClickListener = null;
	private ViewGroup mSelectorView;

	public FilterView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	public FilterView(Context context) {
		this(context, null);
	}

	public FilterView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	private void init() {
		// Children are placed by fixed margins inside this padding: the caption at the left, the
		// divider at 80dp, the list from 85dp to 28dp short of the right edge, and the arrow at
		// the right.
		setPadding(StbApp.dp2px(50), 0, StbApp.dp2px(20), 0);
		setClipToPadding(false);

		mTvName = new TextView(getContext());
		LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER_VERTICAL;
		mTvName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
		mTvName.setTextColor(Color.parseColor("#80FFFFFF"));
		mTvName.setPadding(StbApp.dp2px(15), 0, StbApp.dp2px(15), 0);
		mTvName.setGravity(Gravity.CENTER);
		mTvName.setLayoutParams(lp);
		addView(mTvName);

		View mDiv = new View(getContext());
		mDiv.setBackgroundColor(Color.parseColor("#80FFFFFF"));
		lp = new LayoutParams(1, StbApp.dp2px(20));
		lp.gravity = Gravity.CENTER_VERTICAL;
		lp.setMargins(StbApp.dp2px(80), 0, 0, 0);
		mDiv.setLayoutParams(lp);
		addView(mDiv);

		mList = new SimpleAdapterView(getContext());
		lp = new LayoutParams(LayoutParams.MATCH_PARENT, StbApp.dp2px(60));
		lp.setMargins(StbApp.dp2px(85), 0, StbApp.dp2px(28), 0);
		lp.gravity = Gravity.CENTER_VERTICAL;
		mList.setLayoutParams(lp);
		mList.setPadding(StbApp.dp2px(20), StbApp.dp2px(10), StbApp.dp2px(20), StbApp.dp2px(10));
		mList.setItemSpace(StbApp.dp2px(15));
		mList.setClipToPadding(false);

		mList.setOnScrollListener(new SimpleAdapterView.OnScrollListener() {

			@Override
			public void scrollToBottom(boolean atBottom) {
				// The arrow shows only while the list can still scroll toward its end.
				if (!atBottom) {
					mImgArrow.setVisibility(View.VISIBLE);
				} else {
					mImgArrow.setVisibility(View.GONE);
				}
			}

			@Override
			public void scrollToTop(boolean atTop) {
			}
		});

		mList.setOnUnhandledFocusDirectionListener(new SimpleAdapterView.OnUnhandledFocusDirectionListener() {

			@Override
			public boolean onUnhandledDirection(View focused, int direction) {
				if (mSelectorView != null) {
					// Only left and right shake the selector, with offsetX +1 for left and -1 for
					// right, and the key is consumed; other directions, or a missing selector
					// view, fall through.
					if (direction == View.FOCUS_LEFT || direction == View.FOCUS_RIGHT) {
						int offsetX = direction == View.FOCUS_LEFT ? 1 : -1;
						// The previous animator is passed in and the returned one is kept, so
						// repeated shakes share the anim field.
						anim = AnimUtils.startShakeAnimator(anim, mSelectorView, focused, offsetX, true);
						return true;
					}
				}
				return false;
			}
		});
		addView(mList);

		mImgArrow = new ImageView(getContext());
		lp = new LayoutParams(StbApp.dp2px(30), StbApp.dp2px(30));
		lp.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
		mImgArrow.setLayoutParams(lp);
		mImgArrow.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		mImgArrow.setImageResource(R.drawable.filter_arrow_right);
		mImgArrow.setVisibility(View.GONE);
		addView(mImgArrow);
	}

	public void setItems(FilterItem filterItem, FilterViewLayout.OnClickListener onClickListener) {
		this.onClickListener = onClickListener;
		mFilterItem = filterItem;
		mTvName.setText(filterItem.name);

		// Null or empty data leaves the list untouched, so a reused row keeps its old items; the
		// adapter is created once and later refreshed in place.
		if (filterItem.data != null && filterItem.data.size() > 0) {
			if (mAdapter != null) {
				mAdapter.setItems(filterItem.isSelected, filterItem.exclusion, filterItem.data);
			} else {
				mAdapter = new FilterItemAdapter(filterItem.isSelected, filterItem.exclusion, filterItem.data);
				mList.setAdapter(mAdapter);
			}
		}
	}

	public void defaultClick() {
		// Only the sort row fires a default click, reporting option 0 as selected, so data must be
		// non-empty. A non-null listener means setItems already ran, so mFilterItem is set.
		if (onClickListener != null && mFilterItem.typeId == TYPE_SORT) {
			onClickListener.onClick(mFilterItem.typeId, 0, true, mFilterItem.data.get(0));
		}
	}

	public int getTypeId() {
		if (mFilterItem != null) {
			return mFilterItem.typeId;
		}
		return 0;
	}

	/**
	 * Focus goes to the first attached child whatever position is passed; the result is false when
	 * the list has no children.
	 */
	public boolean requestChildFocus(int position) {
		if (mList.getChildCount() > 0) {
			return mList.getChildAt(0).requestFocus();
		}
		return false;
	}

	public void setSelectorView(ViewGroup selectorView) {
		mSelectorView = selectorView;
	}

	public static class FilterItem {
		public int typeId;
		public String name;
		public List<ItemType> data;
		/**
		 * The defaults give single-choice behaviour with the first option preselected.
		 */
		public boolean exclusion = true;
		public boolean isSelected = true;

		public FilterItem(int typeId, String name, List<ItemType> data) {
			this.typeId = typeId;
			this.name = name;
			this.data = data;
		}
	}

	private ValueAnimator anim;

	public class FilterItemAdapter extends BaseAdapter implements View.OnClickListener, View.OnFocusChangeListener {
		/**
		 * Selected flags parallel to data by index; the array grows in setItems but never shrinks.
		 */
		boolean[] selectedArr;
		boolean isExclusion;
		/**
		 * In exclusion mode, the row currently shown as selected; a click on another row clears
		 * it.
		 */
		View selectedView; 

		List<ItemType> data = new ArrayList<ItemType>();

		public FilterItemAdapter(boolean isDefaultSelected, boolean isExclusion, List<ItemType> data) {
			this.data = data;
			this.selectedArr = new boolean[data.size()];
			this.isExclusion = isExclusion;
			// Writing index 0 needs non-empty data, which the view's setItems checks before
			// creating the adapter.
			if (isDefaultSelected) {
				selectedArr[0] = true;
			}
		}

		public void setItems(boolean isDefaultSelected, boolean isExclusion, List<ItemType> data1) {
			// Existing selections are kept. Only index 0 may be set, and the array grows when the
			// new list is longer.
			if (data1.size() > selectedArr.length) {
				selectedArr = Arrays.copyOf(selectedArr, data1.size());
			}
			if (isDefaultSelected) {
				selectedArr[0] = true;
			}
			this.isExclusion = isExclusion;
			
			this.data = data1;
			notifyDataSetChanged();
		}

		@Override
		public void onClick(View v) {
			ViewHolder vh = (ViewHolder) v.getTag();
			int position = (Integer) v.getTag(R.id.item_position);
			// The text view's selected state follows its row, because setSelected on the row
			// passes down to its children; isOn is the state this click asks for.
			boolean isOn = !vh.tv.isSelected();
			// In exclusion mode a click on an already selected option does nothing, so it cannot
			// be deselected. Example: option 2 is selected and option 4 is clicked, so isOn is
			// true, selectedArr[4] becomes true and the listener gets (typeId, 4, true, item 4).
			if ((isOn && isExclusion) || !isExclusion) {
				selectedArr[position] = isOn;
				v.setSelected(selectedArr[position]);
				if (onClickListener != null) {
					onClickListener.onClick(mFilterItem.typeId, position, isOn, getItem(position));
				}
			}
			// Continuing the example: option 2's row is unselected, selectedArr[2] is cleared and
			// option 4's row becomes selectedView.
			if (isExclusion && isOn) {
				if (selectedView != null) {
					selectedView.setSelected(false);
					int ot = (Integer) selectedView.getTag(R.id.item_position);
					selectedArr[ot] = false;
				}
				selectedView = v;
			}
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public ItemType getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vh = null;
			if (convertView == null) {
				vh = new ViewHolder();
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_type_filter, parent,
						false);
				vh.bg = (TextView) convertView.findViewById(R.id.background);
				vh.tv = (TextView) convertView.findViewById(tvkit.item.R.id.text);
				vh.tv.setTextColor(ResUtils.getColorList(Color.WHITE, -1, Color.parseColor("#89BCFE")));
				convertView.setBackgroundResource(R.drawable.rank_type_item_text_selector);
				convertView.setClickable(true);
				convertView.setFocusable(true);
				convertView.setOnClickListener(this);
				convertView.setOnFocusChangeListener(this);
				
				// Key listeners are attached only when a row is inflated, and they capture
				// mSelectorView at that moment, so setSelectorView must be called before the first
				// layout; recycled rows keep their listener.
				switch (mFilterItem.typeId) {
				case TYPE_SORT:
					convertView.setOnKeyListener(new AnimUtils.ShakeAnimator(mSelectorView, new int[] { 0, 1, 0, 0 }));
					break;
				case TYPE_PAY:
					convertView.setOnKeyListener(new AnimUtils.ShakeAnimator(mSelectorView, new int[] { 0, 0, 0, 1 }));
					break;
				
				default:
					break;
				}
				
				convertView.setTag(vh); 
			} else {
				vh = (ViewHolder) convertView.getTag();
			}

			// Selection comes back from selectedArr because rows are recycled; in exclusion mode
			// the bound row becomes selectedView so a later click can clear it.
			if (selectedArr[position]) {
				convertView.setSelected(true);
				if(isExclusion){
					selectedView = convertView;
				}
			} else {
				convertView.setSelected(false);
			}
			vh.tv.setText(getItem(position).name);
			// onClick reads this position to index selectedArr and the data.
			convertView.setTag(R.id.item_position, position);
			return convertView;
		}

		public class ViewHolder {
			TextView tv;
			TextView bg;
		}

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			ViewHolder vh = (ViewHolder) v.getTag();
			// The focus background fades in over 240 ms on focus and fades out when focus leaves.
			if (hasFocus) {
				vh.bg.setVisibility(View.VISIBLE);
				Animation anim = new AlphaAnimation(0, 1);
				anim.setDuration(240);
				vh.bg.setAnimation(anim);
				anim.startNow();
			} else {
				vh.bg.setVisibility(View.INVISIBLE);
				Animation anim = new AlphaAnimation(1, 0);
				anim.setDuration(240);
				vh.bg.setAnimation(anim);
				anim.startNow();
			}
		}
	}
}
