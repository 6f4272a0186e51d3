/*
 * Shows a video portal navigation panel: a column title flanked by the names of the previous and
 * next sibling columns, and a vertical grid of items taken from the holder activity's data
 * provider. updateDisplay reads the provider's active tree item, sibling list and combined item
 * list, reuses or rebuilds an ItemAdapter, then posts a focus request to the grid. Every key press
 * and every cell focus gain restarts a five-second timer whose message pops the provider's
 * navigation stack, and onPause cancels it. Left and right keys switch tree item, focusing a cell
 * sets the active media item, and clicking a cell opens it on the holder's video surface.
 */
package com.melsadex.join.homed.stb.videoportal;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.melsadex.android.fragment.BaseFragment;
import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.res.ResUtils;
import cn.melsadex.android.util.WeakRefHandler;
import cn.melsadex.android.widget.ArrayLoopWeightGridAdapter;
import cn.melsadex.android.widget.WeightGridLayout;

import com.melsadex.join.homed.stb.domain.BaseItem;
import com.melsadex.join.homed.stb.domain.BaseMediaItem;
import com.melsadex.join.homed.stb.domain.BaseTreeItem;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.ui.ext.R;

import java.util.List;

public class NaviFragment extends BaseFragment<VideoPortalActivity> {
	public String TAG = getClass().getSimpleName();
	private WeightGridLayout grid;
	private TextView columnTitle;
	private TextView prevColumnTitle;
	private TextView nextColumnTitle;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.videoportal_frag_navi, container, false);
		initViews(view);
		return view;
	}
	
	private void initViews(View view){
		grid = (WeightGridLayout) view.findViewById(R.id.grid);
		grid.setPopulateOptimization(true);
		grid.setFocusOnSelectedChildFirst(true);
		grid.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
		columnTitle = (TextView) view.findViewById(R.id.column_title);
		prevColumnTitle = (TextView) view.findViewById(R.id.prev_column_title);
		nextColumnTitle = (TextView) view.findViewById(R.id.next_column_title);
		
		View bgShadow = view.findViewById(R.id.bg_shadow);
		// Shadow fades from fully transparent on the left to nearly opaque black on the right.
		int[] bgShadowColors = {0x00000000, 0x99000000, 0xCC000000, 0xDD000000, 0xEE000000};
		GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, bgShadowColors);
		bgShadow.setBackgroundDrawable(gradientDrawable);
		
		
		// One drawable serves as both the horizontal and the vertical grid divider;
		// drawCustomDivider gives it one-pixel bounds before each draw.
		int[] deviderColors = {0xEE000000, 0xEECCCCCC};
		GradientDrawable verGradientDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, deviderColors);
		grid.setDivider(verGradientDrawable, verGradientDrawable);
		
		int[] dividerColors = {0xEE000000, 0xEECCCCCC};
		GradientDrawable dividerGradientDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, dividerColors);
		View divider = view.findViewById(R.id.divider);
		divider.setBackgroundDrawable(dividerGradientDrawable);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	static final int MSG_POP_STACK = 1;
	/**
	 * Only MSG_POP_STACK does work, but returning true marks every message as handled.
	 */
	Handler.Callback callback = new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_POP_STACK:
				getHolder().dataProvider.popNavStack();
				break;

			default:
				break;
			}
			return true;
		}
	};
	protected Handler uiHandler = new WeakRefHandler(callback);
	
	/**
	 * Removing the pending message first keeps at most one pop queued, so the stack is popped 5000
	 * ms after the latest call rather than after the first.
	 */
	void resetPopDelay(){
		uiHandler.removeMessages(MSG_POP_STACK);
		uiHandler.sendEmptyMessageDelayed(MSG_POP_STACK, 5000);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		updateDisplay();
	}
	
	@Override
	public void onPause() {
		// Clears every pending message so no navigation pop fires while the fragment is paused.
		uiHandler.removeCallbacksAndMessages(null);
		super.onPause();
	}
	
	@Override
	public void updateDisplay() {
		super.updateDisplay();
		final DataProviderFragment dataProvider = getHolder().dataProvider;
		BaseTreeItem activeItem = dataProvider.activeTreeItem;
		// Title styling and updateMenuDisplay need a non-null active tree item, since
		// updateMenuDisplay reads its name.
		if(activeItem != null){
			ThemeManager.Theme theme = ThemeManager.mainTheme;
			columnTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.textDp32);
			columnTitle.setTextColor(theme.primaryTextHighlightColor);
			
			prevColumnTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.textDp30);
			prevColumnTitle.setTextColor(0xFF999999);
			nextColumnTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.textDp30);
			nextColumnTitle.setTextColor(0xFF999999);
			
			updateMenuDisplay(dataProvider, activeItem);
		}
		
		if(dataProvider.currentCombinedList != null){
			View focus = grid.findFocus();
			// True when the grid's focused view is not a media item, or when the active media item
			// is not in the current list; in that case the active item is not used to position the
			// list.
			boolean focus2ActiveItem = !(focus != null && focus.getTag() instanceof BaseMediaItem) || !dataProvider.currentCombinedList.contains(dataProvider.activeMediaItem);
			int lineCount = 1;
			// Tree items of type 1 show four columns; all others show a single column.
			if( activeItem != null && activeItem.type == 1 )
			{
				lineCount = 4;
			}
			ItemAdapter adapter = (ItemAdapter) grid.getAdapter();
			// A new adapter is created only when none exists or its column count differs from the
			// one just chosen.
			if(adapter == null || lineCount != adapter.getLineSize()){
				adapter = new ItemAdapter(9);
				grid.setAdapter(adapter);
			}
			// An empty list leaves the grid unfocusable.
			grid.setFocusable(dataProvider.currentCombinedList.size() > 0);
			BaseMediaItem item = null;
			// A selected media item takes precedence over the active one when positioning the
			// list.
			if(dataProvider.selectedMediaItem != null){
				item = dataProvider.selectedMediaItem;
			} else {
				item = focus2ActiveItem ? null : dataProvider.activeMediaItem;
			}
			adapter.setItems(dataProvider.currentCombinedList, item, lineCount);
			
			// Deferred so the request runs after the adapter change has been queued; focus is
			// taken only when the fragment's view lacks focus or the grid itself, not a child,
			// holds it.
			grid.post(new Runnable() {
				
				@Override
				public void run() {
					if(dataProvider.activeMediaItem != null)
						Log.d(TAG, "activeMediaItem = " + dataProvider.activeMediaItem.name);
					Log.d(TAG, "current focus=" + getActivity().getCurrentFocus());
					if(getView() != null && (!getView().hasFocus() || grid.isFocused())){
						grid.requestFocus();
					}
				}
			});
			
		}
	}
	
	public void updateMenuDisplay(DataProviderFragment dataProvider, BaseTreeItem activeItem)
	{
		columnTitle.setText(activeItem.name);
		List<BaseTreeItem> menuList = dataProvider.currentTreeItemList;
		// Without a sibling list the title may span 10 ems; with one it is held to 4 to leave room
		// for the neighbours.
		columnTitle.setMaxEms(menuList == null ? 10 : 4);
		if(menuList != null && menuList.size() > 1){
			int index = menuList.indexOf(activeItem);
			
			// Wraps to the previous sibling: with index 0 and size 5, (0 + 5 - 1) % 5 = 4, the
			// last item, and the next is (0 + 1) % 5 = 1.
			int on = (index + menuList.size() - 1) % menuList.size();
			Log.d(TAG, "updateDisplay index = " + index + ", size=" + menuList.size() + ", left = " + on);
			prevColumnTitle.setText(menuList.get(on).name);
			nextColumnTitle.setText(menuList.get((index + 1) % menuList.size()).name);
		} else {
			prevColumnTitle.setText("");
			nextColumnTitle.setText("");
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		resetPopDelay();
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// BACK is consumed only when the provider actually popped a level; otherwise it falls
			// through to the base class.
			if(getHolder().dataProvider.popNavStack()){
				return true;
			}
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
		case KeyEvent.KEYCODE_DPAD_LEFT:
			final DataProviderFragment dataProvider = getHolder().dataProvider;
			// Right moves +1 and left -1; titles refresh only when the provider reports a change,
			// yet both keys are always consumed.
			if(dataProvider.changeTreeItem(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : -1)){
				if(dataProvider.activeTreeItem != null)
					updateMenuDisplay(dataProvider, dataProvider.activeTreeItem);
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Vertical, non-looping adapter whose pages hold nine rows of lineSize columns, and which
	 * handles focus and clicks for every cell it creates.
	 */
	class ItemAdapter extends ArrayLoopWeightGridAdapter<BaseItem> implements View.OnFocusChangeListener, View.OnClickListener{

		public ItemAdapter(int displaySize) {
			super(displaySize);
			setOrientation(ORIENTATION_VERTICAL);
			setEnableLoop(false);
			// Reserves 40dp at the trailing edge; drawCustomDivider subtracts the same padding
			// from the width when placing column lines.
			edgeItemPadding[1] = SysUtils.dp2px(40);
		}
		
		public void setItems(List<BaseItem> items, BaseMediaItem focusItem, int lineSize){
			// Compared by reference, so only a different list object resets the offset; a focus
			// item is placed at displaySize - 1, and a -1 result switches to
			// setNextPopulateFlag(1).
			if(items != this.items){
				this.items = items;
				offset = 0;
				if(focusItem != null && setOffsetForItem(focusItem, getDisplaySize() - 1) == -1){
					grid.setNextPopulateFlag(1);
				} else {
					grid.setPopulateFocusOffset(-getDisplaySize());
				}
			}
			if(this.lineSize != lineSize){
				this.lineSize = lineSize;
				// Nine rows per page, so four columns give 36 cells.
				displaySize = this.lineSize * 9;
			}
			notifyDataSetChanged();
		}

		@Override
		public void bindData(View view, int position) {
			BaseItem item = getItem(position);
			TextView title = ((TextView) view.findViewById(R.id.title));
			title.setText(item.name);
			DataProviderFragment dataProvider = getHolder().dataProvider;
			
			ThemeManager.Theme theme = ThemeManager.mainTheme;
			view.setBackgroundDrawable(ResUtils.getDrawableList(theme.primaryFocusColor, 0));
			
			title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.textDp28);
			title.setTextColor(ResUtils.getColorList(theme.primaryTextFocusColor, theme.primaryTextHighlightColor, theme.primaryTextColor));

			
			TextView info = ((TextView) view.findViewById(R.id.info));
			info.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.textDp20);
			info.setTextColor(ResUtils.getColorList(theme.primaryTextFocusColor, theme.primaryTextHighlightColor, theme.primaryTextColor));
			if(item instanceof BaseMediaItem){
				info.setText(((BaseMediaItem)item).info);
			} else {
				info.setText(null);
			}
			
			LinearLayout titelWrap = (LinearLayout) view.findViewById(R.id.title_wrap);
			// A single column right-aligns titles with 10dp left padding; several columns centre
			// them.
			titelWrap.setGravity(lineSize == 1 ? Gravity.RIGHT : Gravity.CENTER_HORIZONTAL);
			titelWrap.setPadding(lineSize == 1 ? SysUtils.dp2px(10) : 0, 0, 0, 0);
			
			// A cell shows as selected for either the active or the selected media item, and the
			// tag carries the item to the focus and click handlers.
			view.setSelected(item == dataProvider.activeMediaItem || item == dataProvider.selectedMediaItem);
			view.setTag(item);
		}

		@Override
		public View createView(ViewGroup parent, int position) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.videoportal_item_media, parent, false);
			view.setOnFocusChangeListener(this);
			view.setOnClickListener(this);
			return view;
		}
		
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			TextView info = ((TextView) v.findViewById(R.id.info));
			// The info line appears only on the focused cell, only when it has text, and only in
			// the single-column layout.
			info.setVisibility(hasFocus && !TextUtils.isEmpty(info.getText()) && lineSize == 1 ? View.VISIBLE : View.GONE);
			if(hasFocus){
				resetPopDelay();
				final BaseItem item = (BaseItem) v.getTag();
				// All cells are rebound only when the provider reports true, so the selected state
				// moves to the newly focused item.
				if(item instanceof BaseMediaItem && getHolder().dataProvider.setActiveMediaItem((BaseMediaItem)item)){
					notifyDataSetChanged();
				}
			}
		}

		@Override
		public void onClick(View v) {
			BaseItem item = (BaseItem) v.getTag();
			// The holder's video surface is passed so the provider can open the item on it.
			getHolder().dataProvider.openItem(item, getHolder().videoSurface);
		}
		
		@Override
		public boolean drawCustomDivider(WeightGridLayout grid, Canvas canvas,
				Drawable hDivider, Drawable vDivider) {
			int width = grid.getWidth();
			int height = grid.getHeight();
			
			
			if(lineSize > 1){
				
				for (int i = 1; i < lineSize; i++) {
					// With width 1000px, padding 80px and four columns, lines fall at x = 230, 460
					// and 690.
					int pos = (width - edgeItemPadding[1]) * i / lineSize;
					vDivider.setBounds(pos, 0, pos + 1, height);
					vDivider.draw(canvas);
				}
			}
			
			for (int i = 1; i < 9; i++) {
				// Integer division happens first: a height of 905 gives 100, so eight lines fall
				// at y = 100 through 800.
				int pos = height / 9 * i;
				hDivider.setBounds(0, pos, width, pos + 1);
				hDivider.draw(canvas);
			}
			return true;
		}
		
	}
}
